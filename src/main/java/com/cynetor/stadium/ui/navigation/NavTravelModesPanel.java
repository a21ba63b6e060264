/*
 * Shows the travel modes as one step of building a route; a tap stores the chosen mode in the
 * shared route spec and pushes the next panel. Each activation fills the list through
 * buildContent. onEntry gets the tapped view and reads the mode from its Integer tag. A transit
 * route with no time set goes through the time panel first, and every other mode goes straight to
 * the destination panel, which receives the same RouteSpec object.
 */
package com.cynetor.stadium.ui.navigation;

import android.content.Context;
import android.view.View;

import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Navigation;
import com.cynetor.stadium.ui.core.ListViewAdapter;

public class NavTravelModesPanel extends NavListPanel {

    /**
     * The route being built across the navigation panels; only the two-argument constructor sets
     * it, and onEntry sets a mode on it before passing it on.
     */
    protected Navigation.RouteSpec		m_RouteSpec;

    //------------------------------------------------------------------------

    public NavTravelModesPanel(Context context) {
        super(context);
    }

    public NavTravelModesPanel(Context context, Navigation.RouteSpec spec) {
        super(context);

        m_RouteSpec = spec;
    }

    //------------------------------------------------------------------------

    @Override public void activate() {
        super.activate();

        buildContent();
    }

    @Override public void deactivate() {
        super.deactivate();
    }

    //------------------------------------------------------------------------

    private void buildContent() {

        // Build the list

        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(50));
        m_ContentList.add(new HeadingListItemView.Item("Select Travel Mode", 24, 0xFF191919, 6, 1));
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(20));
        // The Integer given to each entry is the mode value that onEntry expects in the tapped
        // view's tag; the values are not in display order (Walk carries 3, Bicycle 4).
        m_ContentList.add(new EntryListItemView.Item("Drive", R.drawable.navigation_mode_drive, Integer.valueOf(1)));
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(5));
        m_ContentList.add(new EntryListItemView.Item("Public Transit", R.drawable.navigation_mode_public_transport, Integer.valueOf(2)));
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(5));
        m_ContentList.add(new EntryListItemView.Item("Bicycle", R.drawable.navigation_mode_cycle, Integer.valueOf(4)));
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(5));
        m_ContentList.add(new EntryListItemView.Item("Walk", R.drawable.navigation_mode_walk, Integer.valueOf(3)));
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(20));

        // Tells the adapter its backing list changed, so the ListView shows the newly added rows.
        m_ListAdaptor.notifyDataSetChanged();
    }

    //------------------------------------------------------------------------

    @Override
    protected void onEntry(View view) {
        EntryListItemView liv = (view != null && view instanceof EntryListItemView) ? (EntryListItemView)view : null;
        // Any view that is not an EntryListItemView with an Integer tag yields 0, which the check
        // below treats as no selection, so such taps do nothing.
        int mode = (liv != null && liv.getTag() != null && liv.getTag() instanceof Integer) ? (int)liv.getTag() : 0;

        // Forward to the next panel in the process

        if (mode != 0) {
            // The mode is set first because the branch below reads it back through getTravelMode.
            m_RouteSpec.setTravelMode(mode);

            // Transit without a set time goes through an additional panel for specifying it.

            if (m_RouteSpec.getTravelMode() == Navigation.TravelMode.Transit &&
                m_RouteSpec.getTransiteTime() == 0) {
                // A transit time of 0 counts as unset, so the time panel is inserted before the
                // destinations.
                pushContentPanel(new NavTransitTimesPanel(getContext(), m_RouteSpec));
            }

            else {
                pushContentPanel(new NavDestinationsPanel(getContext(), m_RouteSpec));
            }
        }
    }

    //========================================================================
}
