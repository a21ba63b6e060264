package com.cynetor.stadium.ui.navigation;

import android.content.Context;
import android.view.View;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Navigation;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.tickets.ParkingLotPanel;

import java.util.ArrayList;

/************************
 *  *****************
 *  NavDestinationsPanel
 *
 *  Stadium navigation destinations list panel
 *
 */
public class NavDestinationsPanel extends NavListPanel
{
    //	****************************
    //	Construction
    //
    public NavDestinationsPanel(Context context)
    {
        super(context);
    }
    public NavDestinationsPanel(Context context, Navigation.RouteSpec routeSpec)
    {
        // Chaining to the single-argument constructor runs the base setup first; a panel built
        // without a route spec keeps m_RouteSpec null and shows an error instead of a list.
        this(context);

        m_RouteSpec = routeSpec;
    }


    //	****************************
    //	Interface
    //
    @Override
    public void activate()
    {
        // Registration here is paired with the removal in deactivate, so status changes only
        // refresh the panel while it is active.
        super.activate();

        //listen for stadium navigation data change
        Navigation.Data.getInstance().addListener(m_NavigationListener);
    }
    @Override
    public void deactivate()
    {
        super.deactivate();

        //stop listening for stadium navigation data change
        Navigation.Data.getInstance().removeListener(m_NavigationListener);
    }



    //	****************************
    //	Implementation
    //
    @Override
    public void onPanelDidPush()
    {
        super.onPanelDidPush();

        //load the stadium navigation data if not loaded (status 2)
        if (Navigation.Data.getInstance().getStatus() != Navigation.Data.Status.Succeeded)
        {
            // Loading is started only when data is not already available; the listener's
            // onStatusChanged then calls updateContent again.
            Navigation.Data.getInstance().load();
        }

        // This runs right away, so the panel shows a progress indicator, an error or already
        // loaded data before any status change arrives.
        updateContent();
    }

    protected void updateContent()
    {
        // A null error text clears the status line; any status other than 1, 2 or 3 leaves no
        // progress, no error and no content.
        String errorText = null;
        boolean progress = false;

        ArrayList<Navigation.Destinations> categoryList = null;

        //setup what to display based on stadium navigation data status
        if (Navigation.Data.getInstance().getStatus() == Navigation.Data.Status.Loading)
        {
            //data is being loaded
            progress = true;
        }
        else if (Navigation.Data.getInstance().getStatus() == Navigation.Data.Status.Failed)
        {
            //data load failed
            errorText = "Failed to load stadium data";

            //analytics logging
            NavPanel.logAnalytics(m_RouteSpec, errorText, -1);
        }
        else if (m_RouteSpec == null)
        {
            //no route spec to filter destinations by
            errorText = "Something went wrong";
        }
        else if (Navigation.Data.getInstance().getStatus() == Navigation.Data.Status.Succeeded)
        {
            //data is available

            //build collection of categorized destinations
            categoryList = new ArrayList<Navigation.Destinations>();

            //collector for uncategorized destinations
            Navigation.Destinations uncateogrizedList = new Navigation.Destinations();

            //get all stadium destinations
            com.cynetor.stadium.data.Navigation.StadiumData stadiumData = Navigation.Data.getInstance().getStadiumData();
            // With no stadium data or no destinations, the list stays empty and the travel mode
            // error below is shown.
            if (stadiumData != null && stadiumData.getDestinations() != null)
            {
                for (Navigation.Destination dest : stadiumData.getDestinations())
                {
                    //filter out items not aligned with specified travel mode
                    if (dest.hasTravelMode(m_RouteSpec.getTravelMode()) == false)
                    {
                        //not aligned
                        continue;
                    }

                    //lookup the destinations collection in the categories list
                    Navigation.Destinations destCategoryList = null;
                    // Grouping is case-insensitive, so "Food" and "food" share one collection,
                    // titled by whichever destination came first.
                    if (dest.getCategory() != null)
                    {
                        //has category

                        //lookup in categories list
                        for (Navigation.Destinations destinations : categoryList)
                        {
                            // Every collection in categoryList gets its first destination right
                            // after creation, and the uncategorized collection is added only after
                            // this loop, so get(0) has a non-null category here.
                            if (destinations.get(0).getCategory().equalsIgnoreCase(dest.getCategory()) == true)
                            {
                                //found
                                destCategoryList = destinations;
                                break;
                            }
                        }

                        //check if found
                        if (destCategoryList == null)
                        {
                            //not found

                            //create the category collection
                            destCategoryList = new Navigation.Destinations();

                            //save new category collection in list
                            categoryList.add(destCategoryList);
                        }
                    }
                    else
                    {
                        //uncategorized
                        destCategoryList = uncateogrizedList;
                    }

                    //add the destination to the category collection
                    destCategoryList.add(dest);
                }
            }

            //add the uncategorized collection to the collections if it has items
            if (uncateogrizedList.size() > 0)
            {
                // The uncategorized collection always goes last; categories keep the order in
                // which they first appear in the stadium data.
                categoryList.add(uncateogrizedList);
            }

            //check whther there are any destinations
            if (categoryList.size() == 0)
            {
                errorText = "There are not available stadium destinations for this travel mode";

                //analytics logging
                NavPanel.logAnalytics(m_RouteSpec, "Destinations list NA for this travel mode.", -1);
            }
        }

        //configure ui components
        showProgress(progress);
        showStatus(errorText);

        //build the content
        if (categoryList != null && categoryList.size() > 0)
        {
            buildContent(categoryList);
        }
    }
    /**
     * Rows are appended to m_ContentList; each category adds a 20 spacing row and a heading, then
     * a 5 spacing row before each destination.
     */
    protected void buildContent(ArrayList<Navigation.Destinations> categoryList)
    {
        //drop rows from any earlier build
        m_ContentList.clear();
        //add spacing from top - backgropund color
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(50));

        //add top heading
        m_ContentList.add(new HeadingListItemView.Item("Select Destination", 24, 0xFF191919, 6, 1));

        //list destination categories
        for (Navigation.Destinations destinations : categoryList)
        {
            //add spacing from top - backgropund color
            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(20));

            //add category title
            m_ContentList.add(new HeadingListItemView.Item(destinations.get(0).getCategory(), 20, 0xFF595959, 6, 3));

            //list category destinations
            for (Navigation.Destination destination : destinations)
            {
                //add space between rows
                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(5));

                //add the destination
                m_ContentList.add(new EntryListItemView.Item(destination.getName(), destination.getDescription(), R.drawable.explore_home_icon_parking, destination));
            }
        }

        //add spacing at end
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(20));

        // The adapter must be told after the list changes, or the ListView keeps showing the old
        // rows.
        m_ListAdaptor.notifyDataSetChanged();

        doLayout();
    }



    //	****************************
    //	Event Handling
    //
    @Override
    protected void onEntry(View view)
    {
        //check if a row item was tapped
        EntryListItemView entryView = null;
        if (view != null && view instanceof EntryListItemView)
        {
            //row item tapped
            entryView = (EntryListItemView) view;
        }

        //get the tapped item from the row view
        Navigation.Destination destination = null;
        // Only a row tagged with a Destination yields a destination; any other tap leaves it null.
        if (entryView != null && entryView.getTag() != null && entryView.getTag() instanceof Navigation.Destination)
        {
            destination = (Navigation.Destination)entryView.getTag();
        }

        //destination selected
        m_RouteSpec.setDestination(destination);

        //check if the travel mode is parking (mode 1)
        if (m_RouteSpec != null && m_RouteSpec.getTravelMode() == Navigation.TravelMode.Drive)
        {
            //travel mode is parking

            //show parking lot locations panel
            MainActivity.getInstance().getMainFrame().showPopupPanel(new ParkingLotPanel(getContext(), destination.getName()));
        }
        else
        {
            //travel mode is not parking

            //show exist routes
            pushContentPanel(new NavRoutesPanel(getContext(), m_RouteSpec));
        }
    }



    //	****************************
    //	Members
    //
    protected Navigation.RouteSpec m_RouteSpec;

    //stadium navigation data listener
    protected Navigation.Data.Listener m_NavigationListener = new Navigation.Data.Listener()
    {
        //********************
        //Interface

        @Override
        public void onStatusChanged()
        {
            //refresh the panel content
            updateContent();
        }
    };
}
