/*
 * Builds a scrolling panel of widgets from JSON content and adds two custom widgets: an order
 * counter that takes up no space while there are no orders, and a list of food vendors. The static
 * create method looks up the panel's JSON by its content source, and buildContent turns each entry
 * into a widget. The vendor list loads stands from the stadium server when it is activated. For
 * express pickup, it then runs batched Meridian local searches to order the stands, waiting at
 * most ten seconds before grouping them by category into list rows. Stadium and Configs listeners
 * are added in activate and removed in deactivate, so data only refreshes while the panel or
 * widget is active.
 */
package com.cynetor.stadium.ui.food;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.search.LocalSearch;
import com.valrorio.meridian.search.LocalSearchResponse;
import com.valrorio.meridian.search.LocalSearchResult;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Meridian;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.data.stadium.POI;
import com.cynetor.stadium.data.stadium.Product;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.data.stadium.Stand;
import com.cynetor.stadium.ui.controls.LoadingControl;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.controls.widgets.WidgetHelper;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.shared.WidgetsPanel;
import com.cynetor.stadium.ui.shared.WidgetsScrollPanel;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The panel rebuilds itself whenever the shared configuration changes, but only between activate
 * and deactivate.
 */
public class VendorsWidgetsPanel extends WidgetsScrollPanel
{

    /**
     * Calls initContent again so the widgets are rebuilt from the updated configuration; activate
     * adds this listener and deactivate removes it.
     */
    protected Configs.Listener configsListener = new Configs.Listener()
    {
        @Override
        public void onConfigsUpdated()
        {
            initContent();
        }
    };

    public VendorsWidgetsPanel(Context context, JSONObject contentData, WidgetsPanel.WidgetsPanelListener widgetsPanelListener)
    {
        super(context, contentData, widgetsPanelListener);
    }

    @Override
    public void activate()
    {
        super.activate();
        // The listener is added only when a Configs instance exists; otherwise the panel works
        // without config updates.
        if (Configs.getInstance() != null)
        {
            Configs.getInstance().addListener(configsListener);
        }
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        if (Configs.getInstance() != null)
        {
            Configs.getInstance().removeListener(configsListener);
        }
    }

    @Override
    protected void buildContent(JSONArray contentData, String contextUrl)
    {
        // Each entry becomes at most one widget, and widgets are added in array order, so the JSON
        // order sets the on-screen order.
        for (int i = 0; i < contentData.length(); i++)
        {
            JSONObject obj = contentData.optJSONObject(i);
            try
            {
                if (obj != null)
                {
                    // getString throws JSONException when "type" is missing, and the catch below
                    // then skips only this entry; the loop goes on with the next one.
                    String type = obj.getString("type");
                    if (type != null)
                    {
                        Widget widget = null;
                        // These two types get this file's own widgets; any other type falls
                        // through to WidgetHelper below.
                        if (type.equals("command_orders"))
                        {
                            widget = new CommandOrdersWidget(getContext());
                            widget.setData(obj, contextUrl, 320.0, 568.0, widgetListener);
                        }
                        else if (type.equals("vendors_list"))
                        {
                            widget = new VendorsListWidget(getContext());
                            widget.setData(obj, contextUrl, 320.0, 568.0, widgetListener);
                        }

                        // Types that neither branch handles go to the shared widget factory; a
                        // null result from it is simply not added.
                        if (widget == null)
                        {
                            widget = WidgetHelper.createWidget(getContext(), obj, contextUrl, widgetListener);
                        }

                        if (widget != null)
                        {
                            contentView.addView(widget);
                        }
                    }
                }
            }
            catch (JSONException e)
            {
            }
        }
        // Layout runs once, after all widgets are added, rather than once per widget.
        doLayout();
    }

    /**
     * A command widget that draws the order count over its left icon. It hides the label and the
     * icon, and measures itself as zero size, while there are no orders.
     */
    private class CommandOrdersWidget extends Widget.CommandWidget
    {
        private Widget.TextWidget quantityLabel;
        private boolean todayOnly;
        /**
         * Starts at -1 so the first count (zero or more) always differs from it, which forces
         * updateOrdersCount to run on the first check.
         */
        private int ordersCount = -1;

        public CommandOrdersWidget(Context context)
        {
            super(context);

            quantityLabel = new Widget.TextWidget(context);
            addView(quantityLabel);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // With zero orders, or before the first check (-1), the widget is measured 0x0 and so
            // takes no room in the panel.
            if (ordersCount > 0)
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
            {
                setMeasuredDimension(0, 0);
            }
        }

        @Override
        protected void layoutInFrame(int x, int y, int w, int h)
        {
            super.layoutInFrame(x, y, w, h);

            // Specs of 0 are UNSPECIFIED, so the label is measured at its natural size before it
            // is centred.
            quantityLabel.measure(0, 0);
            int qw = quantityLabel.getMeasuredWidth();
            int qh = quantityLabel.getMeasuredHeight();

            int iw = leftIconView.getMeasuredWidth();
            int ih = leftIconView.getMeasuredHeight();

            // Centres the label on the icon: for an icon 40 wide and a label 16 wide, qx is the
            // icon's left edge plus 20 - 8 = 12; qy is worked out the same way from the heights.
            int qx = leftIconView.getLeft() + ((iw / 2) - (qw / 2));
            int qy = leftIconView.getTop() + ((ih / 2) - (qh / 2));

            quantityLabel.layout(qx, qy, qx + qw, qy + qh);
        }

        @Override
        public void setData(JSONObject data, String contextUrl, double refWidth, double refHeight, ActionListener listener)
        {
            super.setData(data, contextUrl, refWidth, refHeight, listener);

            // The count label takes its style from the "quantity" sub-object; the text itself is
            // set later by updateOrdersCount.
            JSONObject quantityWidgetData = data.optJSONObject("quantity");
            quantityLabel.setData(quantityWidgetData, contextUrl, refWidth, refHeight, listener);

            // optBoolean yields false when "today_only" is absent, so by default all orders are
            // counted, not only today's.
            todayOnly = data.optBoolean("today_only");
        }

        @Override
        public void activate()
        {
            // Listen for changes that might affect us
            Stadium.getInstance().addListener(stListener);
            checkOrdersCount();
        }

        @Override
        public void deactivate()
        {
            Stadium.getInstance().removeListener(stListener);
        }



        private Stadium.Listener stListener = new Stadium.Listener()
        {
            @Override
            public void onOrdersChanged()
            {
                checkOrdersCount();
            }
        };

        /**
         * Reads today's or all orders depending on todayOnly and treats a null list as zero. It
         * only redraws when the count changes: going from 3 to 3 does nothing, going from 3 to 0
         * hides the label and icon.
         */
        private void checkOrdersCount()
        {
            // Figure out the count
            int count = 0;
            Order.List orders = (todayOnly)?Stadium.getInstance().getTodayOrders():Stadium.getInstance().getOrders();
            if (orders != null)
            {
                count = orders.size();
            }

            if (count != ordersCount)
            {
                ordersCount = count;
                updateOrdersCount();
            }
        }

        private void updateOrdersCount()
        {
            String quantitytText = null;
            // The text stays null at zero, so no "0" is ever shown.
            if (ordersCount > 0)
            {
                quantitytText = String.format("%d", ordersCount);
            }

            // Set the label
            quantityLabel.setText(quantitytText);

            quantityLabel.setVisibility((ordersCount > 0)?View.VISIBLE:View.GONE);
            leftIconView.setVisibility((ordersCount > 0)?View.VISIBLE:View.GONE);

            // Layout is redone because onMeasure switches between full size and 0x0 depending on
            // ordersCount.
            doLayout();
        }

    }

    /**
     * Returns null unless contentData is a JSONObject. optString gives "" when "content_source" is
     * missing, and a null config leaves contentPanel null when the panel is built.
     */
    public static VendorsWidgetsPanel create(Context context, WidgetsPanel.WidgetsPanelListener widgetsPanelListener, Object contentData)
    {
        VendorsWidgetsPanel result = null;

        if (contentData instanceof JSONObject)
        {
            JSONObject json = (JSONObject)contentData;
            String contentSource = json.optString("content_source");
            JSONObject contentPanel = null;
            Configs.Config config = Configs.getInstance().getConfig();
            if (config != null)
            {
                contentPanel = config.getContentPanel(contentSource);
            }
            result = new VendorsWidgetsPanel(context, contentPanel, widgetsPanelListener);
        }

        return result;
    }

    /**
     * Lists vendors for one service type. Express pickup stands are fetched once, then sorted
     * through Meridian search and grouped by category. In-seat delivery stands are fetched for the
     * current seat's aisle and fetched again when the aisle changes. A loader with a status
     * message takes the place of the list while anything is still loading.
     */
    private class VendorsListWidget extends Widget implements View.OnClickListener, LocalSearch.LocalSearchListener
    {
        private ListViewAdapter listAdaptor;
        private TextView statusLabel;
        private ListView listView;
        private LoadingControl loadingControl;
        private ListViewAdapter.DisplayDataList contentList = new ListViewAdapter.DisplayDataList(this);
        // 1: express pickup, 2: in-seat delivery
        private int serviceType;
        /**
         * Replaced wholesale by each stands response. While it is empty and no request is pending,
         * ensureData will request the stands again.
         */
        private Stand.List stands = new Stand.List();
        protected int pickupsCount = 0;
        /**
         * Meridian searches still in flight. While non-empty, updateContent shows the pickup
         * loading message and loadMRPickupContent starts no new searches.
         */
        protected List<LocalSearch> meridianSearches = new ArrayList<LocalSearch>();
        private int productType;
        protected Timer waitTimer;
        /**
         * Counts search responses against meridianSearches.size(), so it must be reset before a
         * new batch starts.
         */
        protected int responseCount;
        /**
         * Category groups built from stands. Once non-empty, loadMRPickupContent only rebuilds
         * rows and starts no new search.
         */
        protected List<FoodHomePanel.SectionList> sectionsList = new ArrayList<FoodHomePanel.SectionList>();
        protected Object location;
        protected boolean noLocationConfirmed;
        protected final int MERIDIAN_ITEMS_FOR_REQUEST = 55;
        /**
         * Collects results from every search batch so that buildPickupSortedData can sort all
         * pickup stands together.
         */
        protected List<LocalSearchResult> result = new ArrayList<LocalSearchResult>();

        public VendorsListWidget(Context context)
        {
            super(context);

            listAdaptor = new ListViewAdapter(getContext(), 9);
            listView = new ListView(getContext());
            listView.setBackgroundColor(VendorsWidgetsPanel.this.m_BackgroundColor);
            listView.setAdapter(listAdaptor);
            listView.setDividerHeight(0);
            addView(listView);

            statusLabel = Utils.Label.create(this, "", 24, 0xff191919, 6, Gravity.CENTER, true);
            loadingControl = LoadingControl.create(this, "");
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // The list reports the total height of its rows, so the panel's own scroll view does
            // the scrolling instead of the ListView.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = super.getMeasuredWidth();
            int gutterX = (int)(width * m_GutterX);
            int listViewHeight = 0;
            // Each row is built and measured at the width minus both gutters; the height spec of 0
            // is UNSPECIFIED, so each row takes its natural height.
            for (int i = 0; i < listAdaptor.getCount(); i++)
            {
                View view = listAdaptor.getView(i, null, listView);
                view.measure(View.MeasureSpec.makeMeasureSpec(width - (2 * gutterX), View.MeasureSpec.AT_MOST), 0);
                int itemHeight = view.getMeasuredHeight();
                listViewHeight += itemHeight;
            }

            // With no rows, for example while the loader is showing, the height falls back to 45%
            // of the width: 1000 wide gives 450 high.
            int height = (listViewHeight > 0) ? listViewHeight : (int)(width * 0.45);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void layoutInFrame(int x, int y, int w, int h)
        {
            // The list is sized to exactly the frame width, with the frame height as its maximum.
            int wms = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY);
            int hms = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST);
            listView.measure(wms, hms);
            listView.layout(x, y, x + w, y + h);

            if (statusLabel != null)
            {
                // The status label may use at most four fifths of the width (800 of 1000) and is
                // centred from w and h alone.
                statusLabel.measure(View.MeasureSpec.makeMeasureSpec((4 * w) / 5, View.MeasureSpec.AT_MOST), 0);
                int width = statusLabel.getMeasuredWidth();
                int height = statusLabel.getMeasuredHeight();
                int statusX = (w - width) / 2;
                int statusY = (h - height) / 2;
                statusLabel.layout(statusX, statusY, statusX + width, statusY + height);
            }

            // Loading
            loadingControl.measure(0, 0);
            // The loader covers the whole widget, so it sits over the empty list while a message
            // shows.
            loadingControl.layout(0, 0, w, h);
        }

        @Override
        public void setData(JSONObject data, String contextUrl, double refWidth, double refHeight, ActionListener listener)
        {
            super.setData(data, contextUrl, refWidth, refHeight, listener);

            // serviceType selects the branches below: 1 is express pickup, 2 is in-seat delivery.
            // Any other value loads nothing.
            this.serviceType = Stand.Type.fromString(data.optString("service_type"));
            this.productType = Product.Type.fromString(data.optString("product_type"));
        }

        @Override
        public void activate()
        {
            // Listen for changes that might affect us
            Stadium.getInstance().addListener(seatListener);
            ensureData();
        }

        @Override
        public void deactivate()
        {
            // A cancelled Volley request does not deliver its response. Clearing the pending
            // request and the aisle lets the next ensureData request again: delivery always does,
            // pickup only if no stands were loaded.
            Stadium.getInstance().removeListener(seatListener);
            if (standsRequest != null)
            {
                standsRequest.cancel();
                standsRequest = null;
                standsAisle = null;
            }
        }

        /**
         * A seat change can move the user to a new aisle, which only matters for delivery, where
         * the stands depend on the aisle.
         */
        private Stadium.Listener seatListener = new Stadium.Listener()
        {
            @Override
            public void onSeatChanged()
            {
                ensureData();
            }
        };

        private Http.JsonRequest standsRequest;
        private String standsAisle;
        /**
         * Starts at most one stands request and always ends in updateContent, which shows a
         * loading message or the rows to match the current state.
         */
        private void ensureData()
        {
            if (serviceType == 1)
            {
                // Pickup stands do not depend on the seat, so they are requested only while none
                // are loaded and none are pending.
                if (standsRequest == null && stands.size() == 0)
                {
                    String stadiumHost = Environments.getInstance().getEnvironment().getStadiumHost();
                    // Builds the stands URL from the environment's stadium host, the product and
                    // service types, and exclude_menu=true.
                    String path = String.format("%sv3/stands.json?product_type=%s&service_type=%s&exclude_menu=true", stadiumHost, Product.Type.toString(productType), Stand.Type.toString(1));
                    standsRequest = new Http.JsonRequest(path, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>()
                    {
                        @Override
                        public void onResponse(Http.ObjectQueryResponse response)
                        {
                            didLoadStands(response);
                        }
                    });
                    Requests.getInstance().getQueue().add(standsRequest);
                }
            }
            else if (serviceType == 2)
            {
                String aisle = null;
                Seat seat = Stadium.getInstance().getSeat();
                if (seat != null)
                {
                    aisle = seat.getAisle();
                }

                // Requests again when the aisle changes or nothing is loaded yet. For example,
                // stands loaded for aisle "A" followed by a move to "B" starts a new request. With
                // no seat or no aisle, no request is made.
                if (aisle != null && (!aisle.equals(standsAisle) || (standsRequest == null && stands.size() == 0)))
                {
                    if (standsRequest != null)
                    {
                        // Cancelling the old request stops a late response for the previous aisle
                        // from replacing the stands for the new one.
                        standsRequest.cancel();
                    }
                    standsAisle = aisle;
                    String stadiumHost = Environments.getInstance().getEnvironment().getStadiumHost();
                    String path = String.format("%sv3/stands.json?product_type=%s&service_type=%s&aisle=%s&exclude_menu=true", stadiumHost, Product.Type.toString(productType), Stand.Type.toString(2), aisle);
                    standsRequest = new Http.JsonRequest(path, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>()
                    {
                        @Override
                        public void onResponse(Http.ObjectQueryResponse response)
                        {
                            didLoadStands(response);
                        }
                    });
                    Requests.getInstance().getQueue().add(standsRequest);
                }
            }

            // Update
            updateContent();
        }

        /**
         * Clears the pending marker first so that updateContent no longer shows the request's
         * loading text. For pickup, loadMRPickupContent is called before updateContent, so any
         * searches it starts turn into the "Looking for…" message.
         */
        private void didLoadStands(Http.ObjectQueryResponse response)
        {
            standsRequest = null;
            stands = Stand.List.fromJSON(response.getList());
            if (serviceType == 1)
            {
                loadMRPickupContent();
            }

            // Update
            updateContent();
        }

        /**
         * Chooses what to show, in this order: a pending stands request, then pending Meridian
         * searches, then pickup with no stands ("not available"); otherwise the rows. Delivery
         * with no stands still builds rows: a heading and spacing.
         */
        private void updateContent()
        {
            // Update the content list
            String loadingText = null;

            if (standsRequest != null)
            {
                if (serviceType == 1)
                {
                    loadingText = "Looking for Express Pickup stands near you";
                }
                else if (serviceType == 2)
                {
                    loadingText = "Looking for In-Seat Delivery stands";
                }
            }
            else if (meridianSearches.size() > 0)
            {
                loadingText = "Looking for Express Pickup stands near you";
            }
            else if (stands.size() == 0 && serviceType == 1)
            {
                loadingText = "Express Pickup not available";
            }

            if (loadingText != null)
            {
                buildLoadingContent(loadingText);
            }
            else
            {
                buildContent();
            }
            doLayout();
        }

        /**
         * Rebuilds every row from scratch rather than updating rows in place. The outer panel is
         * laid out again because the list's measured height follows its rows.
         */
        private void buildContent()
        {
            clearLoadingContent();
            contentList.clear();

            if (serviceType == 1)
            {
                buildPickupContent();
            }
            else if (serviceType == 2)
            {
                buildDeliveryContent();
            }

            listAdaptor.Update(contentList);

            VendorsWidgetsPanel.this.doLayout();
        }

        /**
         * Adds a fixed header and explanation, then, for each section, a heading, one row per
         * vendor that has a stand, and spacing. Sections missing a name or a vendor list are
         * skipped.
         */
        private void buildPickupContent()
        {
            contentList.add(new FoodHomePanel.TextListItemView.Item("EXPRESS PICKUP", 24, 0xff1d1f21, 18));
            String explanation = "Prepared fresh when you come to pickup!";
            contentList.add(new FoodHomePanel.TextListItemView.Item(explanation, 18, 0xff777777, 6));
            contentList.add(new ListViewAdapter.SpacingListItemView.Item(5));

            for (FoodHomePanel.SectionList sectionlist : sectionsList)
            {
                if (sectionlist != null && sectionlist.m_Section != null && sectionlist.m_Vendors != null)
                {
                    String section = sectionlist.m_Section;
                    List<FoodHomePanel.MeridianVendor> vendors = sectionlist.m_Vendors;
                    contentList.add(new HeadingItem(section));
                    int counter = 0;
                    for (int vendorIndex = 0; vendorIndex < vendors.size(); vendorIndex++)
                    {
                        FoodHomePanel.MeridianVendor meridianVendor = vendors.get(vendorIndex);
                        if (meridianVendor.m_Stand != null)
                        {
                            // counter also counts vendors that are skipped for having no stand, so
                            // the flag marks only the vendor at the last index: with 3 vendors,
                            // the one at index 2.
                            boolean isLastelementInSection = (counter == vendors.size() - 1);
                            PickupItem currentItem = new PickupItem(meridianVendor, isLastelementInSection, productType);
                            contentList.add(currentItem);
                            contentList.add(new ListViewAdapter.SpacingListItemView.Item(2));
                        }
                        counter++;
                    }
                    contentList.add(new ListViewAdapter.SpacingListItemView.Item(15));
                }
            }
        }

        private void buildDeliveryContent()
        {
            // Delivery rows follow the server's stand order under a single heading, with no
            // grouping or sorting.
            contentList.add(new HeadingItem("In-Seat"));
            for (Stand stand : stands)
            {
                contentList.add(new DeliveryItem(stand));
            }
            contentList.add(new ListViewAdapter.SpacingListItemView.Item(20));
        }

        /**
         * Empties the adapter so the loader is drawn over a blank list.
         */
        private void clearListContent()
        {
            contentList.clear();
            listAdaptor.Update(contentList);
            doLayout();
        }

        /**
         * Only hides the loader; the rows are left untouched.
         */
        private void clearLoadingContent()
        {
            loadingControl.setVisibility(View.GONE);
        }

        private void buildLoadingContent(String message)
        {
            // The rows are cleared before the loader is shown, so old rows never appear under a
            // loading message.
            clearListContent();

            loadingControl.setText(message);
            loadingControl.setVisibility(View.VISIBLE);

            doLayout();
        }

        //Meridian Pickups

        private void loadMRPickupContent()
        {
            // Does nothing while searches are in flight. If stands is null or sections already
            // exist, it only rebuilds the rows. Otherwise, with a location, it starts one search
            // per batch of stand ids; without one, it groups the stands unsorted.
            if (meridianSearches.size() <= 0)
            {
                if (stands != null && sectionsList.isEmpty() == true)
                {
                    MeridianLocation location = getLocation();
                    if (location != null)
                    {
                        LocalSearch.Builder builder = new LocalSearch.Builder();
                        builder.setApp(Meridian.getInstance().getAppKey());
                        builder.setListener(this);
                        builder.setLocation(location);
                        // Every search in the batch shares this builder's app key, listener,
                        // location and transport type; only the query changes between them.
                        builder.setTransportType((Settings.getInstance().getUseAccessible()) ? TransportType.ACCESSIBLE : TransportType.WALKING);
                        // Reset before the batch because onSearchComplete compares this count with
                        // the number of searches started.
                        responseCount = 0;

                        // If no stand has a Meridian id, the list is empty and no search starts.
                        // updateContent in didLoadStands then builds a pickup list with only its
                        // header.
                        List<String> queries = constructMRQueries();

                        for (String stringQuery : queries)
                        {
                            builder.setQuery(stringQuery);
                            LocalSearch mSearch = builder.build();
                            meridianSearches.add(mSearch);
                            mSearch.start();
                            // startTimer creates a timer only when none exists, so calling it once
                            // per query still leaves a single ten-second deadline for the whole
                            // batch.
                            startTimer();
                        }
                    }
                    else
                    {
                        buildPickupUnsortedData();
                    }
                }
                else
                {
                    buildContent();
                }
            }
        }

        /**
         * Joins "id:<meridian id>" terms with " OR " and cuts a new query after 55 ids or at the
         * last stand. For 120 stands that all have ids, this gives three queries of 55, 55 and 10
         * ids. Stands without an id are left out.
         */
        private List<String> constructMRQueries()
        {
            List<String> queries = new ArrayList<String>();
            int addedVendorsCount = 0;
            StringBuilder query = new StringBuilder();

            for (int standCounter = 0; standCounter < stands.size(); standCounter++)
            {
                Stand stand = stands.get(standCounter);
                if (stand.getPOIMeridianId() != null)
                {
                    if (query.length() > 0)
                    {
                        query.append(" OR ");
                    }
                    query.append("id:").append(stand.getPOIMeridianId());
                    addedVendorsCount++;
                }
                // The length check stops an empty query from being added when the last stands have
                // no id or a batch has just been cut.
                if ((addedVendorsCount >= 55 || standCounter == stands.size() - 1) && query.length() > 0)
                {
                    queries.add(query.toString());
                    query.setLength(0);
                    addedVendorsCount = 0;
                }
            }

            CyneTorLog.d(this, String.format("Meridian doing %d queries", queries.size()));
            return queries;
        }

        /**
         * Each response adds its results to the shared list. When the count reaches the number of
         * searches (the third response out of three), the pending list is cleared, the deadline is
         * stopped and the sorted sections are built once.
         */
        @Override
        public void onSearchComplete(LocalSearchResponse localSearchResponse)
        {
            responseCount++;
            CyneTorLog.d(this, String.format("Got response %d of %d", responseCount, meridianSearches.size()));
            if (responseCount >= meridianSearches.size())
            {
                meridianSearches.clear();
            }

              /*Construct the result list containing responses to all the queries
                to struct all the pickup stands in one shot */
            if (localSearchResponse.getResults() != null)
            {
                result.addAll(localSearchResponse.getResults());
            }

            if (meridianSearches.size() == 0)
            {
                CyneTorLog.d(this, String.format("Got All responses %d", responseCount));
                stopTimer();
                buildPickupSortedData();
            }
        }

        /**
         * Any error cancels every search still in flight and falls back to grouping the stands by
         * category, without distances.
         */
        @Override
        public void onSearchError(Throwable throwable)
        {
            CyneTorLog.d(this, String.format("Got meridian response error %d of %d", responseCount, meridianSearches.size()));
            responseCount = 0;
            for (LocalSearch meridianSearch : meridianSearches)
            {
                meridianSearch.cancel();
            }
            meridianSearches.clear();
            buildPickupUnsortedData();
        }

        /**
         * Runs when the ten-second deadline passes. If searches are still pending, it stops
         * waiting and sorts with whatever results have arrived; if they all finished already, it
         * only clears the timer.
         */
        protected void checkMeridianResponse()
        {
            stopTimer();
            if (meridianSearches.size() > 0)
            {
                CyneTorLog.d(this, String.format("Got All responses %d", responseCount));
                meridianSearches.clear();
                buildPickupSortedData();
            }
        }

        protected void startTimer()
        {
            if (waitTimer == null)
            {
                waitTimer = new Timer();
                waitTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // java.util.Timer fires on a background thread, so the check is posted to
                        // the UI thread before it touches views or the list state.
                        Utils.Thread.runOnUiThread(getContext(), new Runnable() {
                            @Override
                            public void run() {
                                checkMeridianResponse();
                            }
                        });
                    }
                }, 10000L);
            }
        }

        protected void stopTimer()
        {
            if (waitTimer != null)
            {
                waitTimer.cancel();
                waitTimer = null;
            }
        }

        /**
         * Picks the first location found: Meridian's live location, then the POI for the seat's
         * aisle, then a saved location. It converts search results, POIs and placemarks to a
         * MeridianLocation; any other type gives null.
         */
        private MeridianLocation getLocation()
        {
            Object oLocation = Meridian.getInstance().getLocation();
            if (oLocation == null)
            {
                Seat seat = Stadium.getInstance().getSeat();
                if (seat != null)
                {
                    oLocation = Stadium.getInstance().getAislePOI(seat.getAisleUuid());
                }
            }
            if (oLocation == null)
            {
                oLocation = Meridian.getInstance().getSavedLocation();
            }

            Placemark location = null;

            if (oLocation instanceof LocalSearchResult)
            {
                LocalSearchResult result = (LocalSearchResult) oLocation;
                location = result.getPlacemark();
            }
            else if (oLocation instanceof POI)
            {
                return new Meridian.Location((POI) oLocation);
            }
            else if (oLocation instanceof MeridianLocation)
            {
                return (MeridianLocation) oLocation;

            }
            else if (oLocation instanceof Placemark)
            {
                location = (Placemark) oLocation;
            }

            if (location != null)
            {
                return new Meridian.Location(location);
            }

            return null;
        }

        /**
         * Used when there is no location or a search failed. Stands keep the server's order, each
         * is filed under its category or "Express Pickup Stands", and the vendors carry no search
         * result.
         */
        private void buildPickupUnsortedData()
        {
            sectionsList.clear();

            for (Stand stand : stands)
            {
                if (stand != null)
                {
                    FoodHomePanel.MeridianVendor mv = new FoodHomePanel.MeridianVendor(stand, null);
                    String sectionName = "";
                    if (stand.getCategory() != null && (stand.getCategory().equals("") == false))
                    {
                        sectionName = stand.getCategory();
                    }
                    else
                    {
                        sectionName = "Express Pickup Stands";
                    }
                    // A section is created the first time its name appears, so sections appear in
                    // order of their first stand.
                    FoodHomePanel.SectionList sectionList = getSectionList(sectionName);
                    if (sectionList == null)
                    {
                        sectionList = new FoodHomePanel.SectionList(sectionName);
                        sectionsList.add(sectionList);
                    }
                    sectionList.addVendor(mv);
                }
            }

            buildContent();
        }

        /**
         * Matches each search result back to a stand by the placemark key's id, sorts the vendors
         * with the comparator, then groups them by category. Results that match no stand are
         * dropped when grouping. Sections appear in the order of their first vendor after sorting.
         */
        private void buildPickupSortedData()
        {
            sectionsList.clear();

            List<FoodHomePanel.MeridianVendor> allVendors = new ArrayList<FoodHomePanel.MeridianVendor>();

            List<LocalSearchResult> results = result;

            for (LocalSearchResult localSearchResult : results)
            {
                Stand stand = stands.getStand(1, localSearchResult.getPlacemark().getKey().getId());
                FoodHomePanel.MeridianVendor mv = new FoodHomePanel.MeridianVendor(stand, localSearchResult);
                allVendors.add(mv);
            }

            // The sort runs before grouping, so vendors within each section keep the comparator's
            // order.
            Collections.sort(allVendors, new FoodHomePanel.MerdidianVendorComparator());

            for (FoodHomePanel.MeridianVendor meridianVendor : allVendors)
            {
                Stand stand = meridianVendor.m_Stand;
                if (stand != null)
                {
                    String sectionName = "";
                    if (stand.getCategory() != null &&  (stand.getCategory().equals("") == false))
                    {
                        sectionName = stand.getCategory();
                    }
                    else
                    {
                        sectionName = "Express Pickup Stands";
                    }

                    FoodHomePanel.SectionList sectionList = getSectionList(sectionName);
                    if (sectionList == null)
                    {
                        sectionList = new FoodHomePanel.SectionList(sectionName);
                        sectionsList.add(sectionList);
                    }
                    sectionList.addVendor(meridianVendor);
                }
            }

            buildContent();
        }

        /**
         * Finds a section by exact name with a linear scan; returns null when none matches or the
         * name is null.
         */
        private FoodHomePanel.SectionList getSectionList(String section)
        {
            if (section != null)
            {
                for (FoodHomePanel.SectionList list : sectionsList)
                {
                    if (list.m_Section != null)
                    {
                        if (list.m_Section.equals(section))
                        {
                            return list;
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Opens a menu panel based on the tag of the clicked row. A pickup vendor passes its stand
         * and the search result's time, which is 0 when the stands were grouped without search. A
         * delivery stand opens that stand's menu; any other delivery click opens a menu for the
         * product and service type.
         */
        @Override
        public void onClick(View v)
        {
            Object tag = v.getTag();
            if (serviceType == 1)
            {
                if (tag instanceof FoodHomePanel.MeridianVendor)
                {
                    FoodHomePanel.MeridianVendor mv = (FoodHomePanel.MeridianVendor)tag;
                    Stand stand = mv.m_Stand;
                    LocalSearchResult lsr = mv.m_LocalSearchResult;
                    long time = 0;
                    if (lsr != null)
                    {
                        time = lsr.getTime();
                    }
                    VendorsWidgetsPanel.this.pushContentPanel(new MenuPanel(getContext(), stand, time));
                }
            }
            else if (serviceType == 2)
            {
                if (tag instanceof Stand)
                {
                    Stand stand = (Stand) tag;
                    MenuPanel menuPanel = new MenuPanel(getContext(), stand);
                    VendorsWidgetsPanel.this.pushContentPanel(menuPanel);
                }
                else
                {
                    MenuPanel menuPanel = new MenuPanel(getContext(), productType, serviceType);
                    VendorsWidgetsPanel.this.pushContentPanel(menuPanel);
                }
            }
        }
    }

    /**
     * A heading row whose view has no outer horizontal gutter, so it lines up with the list's
     * edge.
     */
    public static class HeadingItem extends FoodHomePanel.HeadingListItemView.Item
    {
        public HeadingItem(String title)
        {
            super(title);
        }

        @Override
        public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener)
        {
            return new HeadingView(context, m_Title);
        }
    }

    private static class HeadingView extends FoodHomePanel.HeadingListItemView
    {
        public HeadingView(Context context, String headingText)
        {
            super(context, headingText);

            m_OuterGutterX = 0;
        }
    }

    /**
     * Keeps the stand so that the row view can tag itself with it; onClick reads that tag.
     */
    public static class DeliveryItem extends FoodHomePanel.StandDeliveryListItemView.Item
    {
        Stand stand;
        public DeliveryItem(Stand stand)
        {
            super(0, stand);
            this.stand = stand;
        }

        @Override
        public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener)
        {
            return new DeliveryVendorView(context, 0, clickListener);
        }
    }

    private static class DeliveryVendorView extends FoodHomePanel.StandDeliveryListItemView
    {
        public DeliveryVendorView(Context context, int index, View.OnClickListener clickListener)
        {
            super(context, index, clickListener);

            m_OuterGutterX = 0;
        }

        /**
         * The cast expects every item given to this view to be a DeliveryItem. The tag is set on
         * each update, so a recycled view always points to the stand it currently shows.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            super.update(data);

            DeliveryItem vid = (DeliveryItem)data;
            setTag(vid.stand);
        }
    }

    /**
     * A pickup row item that creates PickupVendorView for its row.
     */
    public static class PickupItem extends FoodHomePanel.StandPickupListItemView.Item
    {
        public PickupItem(FoodHomePanel.MeridianVendor meridianVendor, boolean isLastItem, int productType)
        {
            super(meridianVendor, isLastItem, productType);
        }

        @Override
        public ListViewAdapter.ListItemView create(Context context, View.OnClickListener clickListener)
        {
            return new PickupVendorView(context, clickListener);
        }
    }

    /**
     * A pickup row view with no outer horizontal gutter, like the heading and delivery rows.
     */
    private static class PickupVendorView extends FoodHomePanel.StandPickupListItemView
    {
        public PickupVendorView(Context context, View.OnClickListener clickListener)
        {
            super(context, clickListener);

            m_OuterGutterX = 0;
        }
    }

}
