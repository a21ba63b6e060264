/*
 * Keeps the stadium data the app shows: four vendor lists (food or merchandise, pickup or
 * delivery), points of interest, orders and sections, each fetched as JSON from the stadium host
 * through the shared Volley queue using the signed-in user's auth provider. activate() restores
 * the saved seat, subscribes to User and Game events and starts every load. Each loader reports
 * through one shared listener that recomputes the combined status, copies POI locations into
 * loaded vendor stands and tells UI listeners what changed. Orders are polled on a timer, and a
 * seat change persists the seat and reloads the delivery vendors, whose request depends on the
 * seat's aisle.
 */
package com.cynetor.stadium.data.stadium;

import android.content.Context;
import android.os.SystemClock;

import com.android.volley.Response;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

// To provide stadium specific information to the application.
// This source needs to talk to Stadium Event System(ES) and receive stadium data from it.
public class Stadium extends DataActivity
{
    /**
     * Set by initInstance and reset by clearInstance; VendorsData.getSeatAisle and getVendor(int,
     * int) read it, so they expect an instance to exist.
     */
    protected static Stadium g_Instance = null;

    /**
     * A status of 0 means nothing is loaded yet, as Data.load checks. The values are ordered so
     * that a status greater than Loading means the load finished, either Succeeded or Failed,
     * which is how OrdersData.updatePollTimer tests it.
     */
    public static class Status extends DataActivity.Status
    {
        public static final int Loading = 1;
        public static final int Succeeded = 2;
        public static final int Failed = 3;
    }

    /**
     * The strings passed to notifyListenersOnUiThread in this class match these method names, so
     * renaming a callback must be matched at each of those calls.
     */
    public static class Listener extends DataActivity.Listener
    {
        public void onSeatChanged() { /* Empty implementation */ }
        public void onOrdersChanged() { /* Empty implementation */ }
        public void onVendorsChanged() { /* Empty implementation */ }
    }

    @Override protected Class<Listener> getListenerClass() { return Listener.class; }

    /**
     * Restored from Settings in activate and replaced by setSeat; delivery vendors cannot load
     * until this seat has an aisle.
     */
    protected Seat m_Seat;

    protected POIData m_POIData;
    protected SectionsData m_SectionsData;
    /**
     * Each vendor list is loaded separately because its request URL carries its own product type
     * and service type.
     */
    protected VendorsData m_PickupFoodVendorsData;
    protected VendorsData m_PickupMerchVendorsData;
    protected VendorsData m_DeliveryFoodVendorsData;
    protected VendorsData m_DeliveryMerchVendorsData;
    protected OrdersData m_OrdersData;

    /**
     * When an auth provider appears, load() starts only the loaders that are still unloaded and
     * idle. When it goes away, every loader is emptied.
     */
    protected User.Listener m_UserListener = new User.Listener() {
        @Override
        public void onStatusChanged() {
            if(User.getInstance().getUserAuthProvider() != null)
                load();
            else
            {
                // Data.clear resets the status directly rather than through setStatus, so no
                // status callback fires. That is why the vendor, order and overall status
                // notifications below are sent by hand.
                clear();
                // Force to notify listeners of onVendorsChanged and onOrdersChanged which
                // is used to reset all sub fragments which are used to display stadium data from ES.
                notifyListenersOnUiThread("onVendorsChanged");
                notifyListenersOnUiThread("onOrdersChanged");

                // Notify listeners so that all data used for UI display is reloaded.
                notifyStatusChange();
            }
        }
    };

    /**
     * An order update from the game triggers a full reload of the orders. A socket status change
     * recomputes the poll interval, because orders are polled every 10 seconds while the socket
     * status is not 2.
     */
    protected Game.Listener m_GameListner = new Game.Listener()
    {
        @Override
        public void onOrdersUpdated()
        {
            m_OrdersData.refresh();
        }

        @Override
        public void onSocketStatusChanged()
        {
            m_OrdersData.updatePollTimer();
        }
    };

    /**
     * The one listener shared by all seven loaders. It sends status changes and content changes to
     * the matching methods of this class.
     */
    protected Data.Listener m_DataListner = new Data.Listener() {
        @Override
        public void onStatusChanged(Data data) {
            onDataStatusChanged(data);
        }

        @Override
        public void onDataChanged(Data data)
        {
            onDataContentChanged(data);
        }
    };
    /**
     * Holds the seat report request until its response arrives; doResponse resets it.
     */
    protected Http.StatusRequest m_SeatRequest = null;

    /**
     * Every loader, so load, refresh, clear and updateStatus can treat them alike. It is a
     * HashSet, so the order in which requests are issued is not fixed.
     */
    protected Set<Data> m_DataSet = new HashSet<>();

    /**
     * Only builds the loaders; no request is made until activate calls load.
     */
    public Stadium(Context context)
    {
        super(context);

        // Product type: 1 = food, 2 = merchandise. Vendor type: 1 = pickup, 2 = delivery.
        m_PickupFoodVendorsData = new VendorsData(1, 1, m_DataListner);
        m_DataSet.add(m_PickupFoodVendorsData);
        m_DeliveryFoodVendorsData = new VendorsData(1, 2, m_DataListner);
        m_DataSet.add(m_DeliveryFoodVendorsData);
        m_PickupMerchVendorsData = new VendorsData(2, 1, m_DataListner);
        m_DataSet.add(m_PickupMerchVendorsData);
        m_DeliveryMerchVendorsData = new VendorsData(2, 2, m_DataListner);
        m_DataSet.add(m_DeliveryMerchVendorsData);

        m_POIData = new POIData(m_DataListner);
        m_DataSet.add(m_POIData);

        // OrdersData needs the context to run its poll timer callback on the UI thread.
        m_OrdersData = new OrdersData(getContext(), m_DataListner);
        m_DataSet.add(m_OrdersData);

        m_SectionsData = new SectionsData(m_DataListner);
        m_DataSet.add(m_SectionsData);
    }

    @Override
    public void activate()
    {
        super.activate();

        // The seat must be restored before load() runs, because VendorsData.canLoad refuses
        // delivery vendors without a seat aisle.
        m_Seat = Seat.fromJSONString(Settings.getInstance().getUserStadiumSeat());

        User.getInstance().addListener(m_UserListener);
        Game.getInstance().addListener(m_GameListner);

        // A user status change can also call load(); the second call starts nothing for loaders
        // that are already loading or loaded.
        load();
    }

    @Override
    public void deactivate()
    {
        // Only unsubscribes; the loaded data stays in place.
        super.deactivate();

        User.getInstance().removeListener(m_UserListener);
        Game.getInstance().removeListener(m_GameListner);
    }

    @Override
    public void refresh()
    {
        // Only this activity's own state is cleared here. Each loader's refresh clears itself only
        // when it can load again, so a loader that cannot reload keeps its previous data and
        // status.
        super.clear();

        for(Data data : m_DataSet)
            data.refresh();
    }

    @Override
    public void clear()
    {
        // Each loader returns to status 0 without notifying. POIData keeps its last list, as its
        // clear override shows.
        super.clear();

        for(Data data : m_DataSet)
            data.clear();
    }

    public Seat getSeat() { return m_Seat; }

    /**
     * Saves the seat as JSON, or null when it is removed, then reloads or empties only the
     * delivery vendor lists (vendor type 2), since their URL includes the seat aisle.
     */
    public void setSeat(Seat seat)
    {
        m_Seat = seat;
        Settings.getInstance().setUserStadiumSeat(m_Seat != null ? m_Seat.toJSONString() : null);

        notifyListenersOnUiThread("onSeatChanged");

        // Currently, only delivery vendors depend on seat information.
        // We need to notify Stand.List of available vendors on delivery tab.
        for(Data data : m_DataSet)
        {
            VendorsData vendorsData =  (data instanceof VendorsData) ? (VendorsData)data : null;
            if (vendorsData != null)
            {
                if (vendorsData.getVendorType() == 2)
                {
                    // If the new seat has no aisle, canLoad fails and refresh does nothing, so the
                    // old delivery list stays in place.
                    if(m_Seat != null)
                    {
                        vendorsData.refresh();
                    }
                    else
                    {
                        vendorsData.clear();
                        // clear() does not notify, so the delivery tab is told explicitly that its
                        // list is now empty.
                        notifyListenersOnUiThread("onVendorsChanged");
                    }
                }
            }
        }
    }

    /**
     * Same as setSeat(Seat), except that a non-null seat is first reported to the server with the
     * given event uuid and name, which is sent as seat_type.
     */
    public void setSeat(Seat seat, String event_uuid, String name)
    {
        m_Seat = seat;

        if(m_Seat != null)
            sendSeatToServer(event_uuid, m_Seat.getSeatUuid(), name);

        Settings.getInstance().setUserStadiumSeat(m_Seat != null ? m_Seat.toJSONString() : null);

        notifyListenersOnUiThread("onSeatChanged");
        // Currently, only delivery vendors depend on seat information.
        // We need to notify Stand.List of available vendors on delivery tab.
        for(Data data : m_DataSet)
        {
            VendorsData vendorsData =  (data instanceof VendorsData) ? (VendorsData)data : null;
            if (vendorsData != null)
            {
                if (vendorsData.getVendorType() == 2)
                {
                    if(m_Seat != null)
                    {
                        vendorsData.refresh();
                    }
                    else
                    {
                        vendorsData.clear();
                        notifyListenersOnUiThread("onVendorsChanged");
                    }
                }
            }
        }
    }
    /**
     * The JSON body is built by plain string formatting. The request is posted with the user's
     * report-seat URL and auth provider, and its result is only used to reset m_SeatRequest.
     */
    protected void sendSeatToServer(final String event_uuid, final String seat_uuid, final String name) {

        // Reports the selected seat to the server.
        final User user = User.getInstance();
        if (user != null) {

            String params = String.format("{\"event_uuid\":\"%s\", \"seat_uuid\":\"%s\", \"seat_type\":\"%s\"}",
                    event_uuid, seat_uuid, name);
            m_SeatRequest = new Http.StatusRequest(
                    user.getReportSeatUrl(),
                    params,
                    user.getUserAuthProvider(),
                    new Response.Listener<Integer>() {
                        @Override
                        public void onResponse(Integer response) {
                            doResponse(response);
                        }
                    }
            );

            // Requests are queued without waiting; a later call replaces m_SeatRequest with the
            // new request.
            Requests.getInstance().getQueue().add(m_SeatRequest);
        }
    }
    /**
     * The response code is not examined; finishing the request only forgets it.
     */
    public void doResponse(int response)
    {
        m_SeatRequest = null;
    }

    protected void load()
    {
        // Data.load itself checks that the status is 0, that no request is pending and that
        // canLoad holds, so repeated calls never issue a second request for the same loader.
        for(Data data : m_DataSet)
            data.load();
    }

    /**
     * The overall status is recomputed first, so listeners see the new state before any vendor or
     * order notification. POI locations are merged whichever arrives first: a vendor list that
     * finishes after the POI is patched on its own, and a POI list that finishes later patches
     * every vendor list that has already succeeded.
     */
    protected void onDataStatusChanged(Data data)
    {
        updateStatus();

        if(data.getStatus() == Status.Succeeded)
        {
            if(data.getType() == Data.Type.Vendor)
            {
                // To apply stand location data to vendors.
                if(m_POIData.getStatus() == Status.Succeeded)
                    applyVendorPOI((VendorsData)data);
            }
            else if(data.getType() == Data.Type.POI)
            {
                // Once POI(stand location data) is updated,
                // stand area data must be set to all loaded vendor data.
                for(Data dt : m_DataSet)
                {
                    VendorsData vendorsData =  (dt instanceof VendorsData) ? (VendorsData)dt : null;
                    if(vendorsData != null && vendorsData.getStatus() == Status.Succeeded)
                        applyVendorPOI(vendorsData);
                }
            }
            else if(data.getType() == Data.Type.Order)
                notifyListenersOnUiThread("onOrdersChanged");
        }
    }

    protected void onDataContentChanged(Data data)
    {
        // Content changes come from OrdersData.addOrder and updateOrder, so only orders are
        // checked here.
        if(data.getType() == Data.Type.Order)
            notifyListenersOnUiThread("onOrdersChanged");
    }

    /**
     * Matches each stand to its POI by stand uuid and applies the location to it. The list is
     * re-sorted only when at least one stand matched. onVendorsChanged is sent even when either
     * list is missing.
     */
    protected void applyVendorPOI(VendorsData vendorsData)
    {
        boolean updated = false;

        Stand.List list = vendorsData.getList();
        POI.List poiList = m_POIData.getList();
        if(list != null && poiList != null)
        {
            for(Stand stand : vendorsData.getList())
            {
                POI poi = poiList.getStandPOI(stand.getStandUuid());
                if(poi != null)
                {
                    stand.apply(poi);
                    updated = true;
                }
            }
        }

        // updated can only be true when list was non-null, so the sort never runs on a null list.
        if(updated)
            list.sortByCategoryAndSection();

        notifyListenersOnUiThread("onVendorsChanged");
    }

    /**
     * Counts loader states and picks Failed over Loading over Succeeded. For example, with 1
     * failed, 2 loading and 4 succeeded it is Failed; with 0 failed, 1 loading and 6 succeeded it
     * is Loading. Loaders still at 0, such as delivery vendors without a seat, count for nothing.
     * If every loader is 0, the status is left as it was.
     */
    protected void updateStatus()
    {
        int loadings = 0;
        int succeeds = 0;
        int fails = 0;
        for(Data data : m_DataSet)
        {
            switch (data.getStatus())
            {
                case Status.Failed:
                    fails ++;
                    break;

                case Status.Loading:
                    loadings ++;
                    break;

                case Status.Succeeded:
                    succeeds ++;
                    break;
            }
        }

        if(fails > 0)
            setStatus(Status.Failed);
        else
        {
            if(loadings > 0)
                setStatus(Status.Loading);
            else if(succeeds > 0)
                setStatus(Status.Succeeded);
        }
    }

    /**
     * These accessors return null while the matching list is not loaded or has been cleared.
     */
    public Stand.List getMerchDeliveryVendors() { return m_DeliveryMerchVendorsData.getList(); }
    public int getMerchDeliveryVendorsStatus() { return m_DeliveryMerchVendorsData.getStatus(); }
    public void refreshMerchDeliveryVendors() { m_DeliveryMerchVendorsData.refresh(); }

    public Stand.List getMerchPickupVendors() { return m_PickupMerchVendorsData.getList(); }
    public int getMerchPickupVendorsStatus() { return m_PickupMerchVendorsData.getStatus(); }
    public void refreshMerchPickupVendors() { m_PickupMerchVendorsData.refresh(); }

    public Stand.List getFoodDeliveryVendors() { return m_DeliveryFoodVendorsData.getList(); }
    public int getFoodDeliveryVendorsStatus() { return m_DeliveryFoodVendorsData.getStatus(); }
    public void refreshFoodDeliveryVendors() { m_DeliveryFoodVendorsData.refresh(); }

    public Stand.List getFoodPickupVendors() { return m_PickupFoodVendorsData.getList(); }
    public int getFoodPickupVendorsStatus() { return m_PickupFoodVendorsData.getStatus(); }
    public void refreshFoodPickupVendors() { m_PickupFoodVendorsData.refresh(); }

    /**
     * Returns the first stand of the list chosen by product type and vendor type (1 or 2 each),
     * read through the static instance. An unknown type, a missing list or an empty list gives
     * null.
     */
    public Stand getVendor(int productType, int vendorType)
    {
        Stand.List vendors = null;

        if(productType == 1)
        {
            if (vendorType == 1)
                vendors = Stadium.getInstance().getFoodPickupVendors();
            else if (vendorType == 2)
                vendors = Stadium.getInstance().getFoodDeliveryVendors();
        }
        else if(productType == 2)
        {
            if (vendorType == 1)
                vendors = Stadium.getInstance().getMerchPickupVendors();
            else if (vendorType == 2)
                vendors = Stadium.getInstance().getMerchDeliveryVendors();
        }

        return (vendors != null && vendors.size() > 0) ? vendors.get(0) : null;
    }

    /**
     * Looks only at the pickup lists and matches stands by POI meridian id. A null meridianId
     * never matches, because equals(null) is false.
     */
    public Stand getPickupVendor(int productType, String meridianId)
    {
        Stand.List vendors = null;

        if(productType == 1)
            vendors = getFoodPickupVendors();
        else if(productType == 2)
            vendors = getMerchPickupVendors();

        if(null != vendors)
        {
            for (Stand stand : vendors)
                if (stand.getPOIMeridianId() != null && stand.getPOIMeridianId().equals(meridianId))
                    return stand;
        }

        return null;
    }

    /**
     * Each inner else belongs to the inner vendorType test, so any vendorType other than 1 selects
     * the delivery list for product types 1 and 2. Any other product type leaves vendors null and
     * the result is null.
     */
    public Stand getVendor(String uuid, int type, int vendorType)
    {
        if(uuid != null)
        {
            Stand.List vendors = null;
            if(type == 1)
                if(vendorType == 1)
                    vendors = getFoodPickupVendors();
                else
                    vendors = getFoodDeliveryVendors();
            else if(type == 2)
                if(vendorType == 1)
                    vendors = getMerchPickupVendors();
                else
                    vendors = getMerchDeliveryVendors();

            if(vendors != null) {
                for (Stand vendor : vendors) {
                    String vendorUuid = vendor.getStandUuid();
                    if (vendorUuid != null && vendorUuid.equals(uuid))
                        return vendor;
                }
            }
        }

        return null;
    }

    /**
     * Searches food pickup, food delivery, merchandise pickup and then merchandise delivery,
     * returning the first stand whose uuid matches. A uuid found in several lists therefore
     * resolves to the earliest of them.
     */
    public Stand getVendor(String uuid)
    {
        if(uuid != null)
        {
            Stand.List vendors = getFoodPickupVendors();
            if(vendors != null)
                for (Stand vendor : vendors)
                {
                    String vendorUuid = vendor.getStandUuid();
                    if (vendorUuid != null && vendorUuid.equals(uuid)) {
                        return vendor;
                    }
                }

            vendors = getFoodDeliveryVendors();
            if(vendors != null)
                for (Stand vendor : vendors)
                    if (vendor.getStandUuid() != null && vendor.getStandUuid().equals(uuid))
                        return vendor;

            vendors = getMerchPickupVendors();
            if(vendors != null)
                for (Stand vendor : vendors)
                    if (vendor.getStandUuid() != null && vendor.getStandUuid().equals(uuid))
                        return vendor;

            vendors = getMerchDeliveryVendors();
            if(vendors != null)
                for (Stand vendor : vendors)
                    if (vendor.getStandUuid() != null && vendor.getStandUuid().equals(uuid))
                        return vendor;
        }

        return null;
    }


    public Stand getVendor(Order order)
    {
        // Uses the order's stand uuid, product type and vendor type to find the stand in the right
        // list.
        return order == null ? null : getVendor(order.getStandUuid(), order.getProductType(), order.getVendorType());
    }

    public Order.List getOrders() { return m_OrdersData.getList(); }

    /**
     * Filters the loaded orders with Order.isToday against the midnight date from Utils.DateTime.
     * It always returns a new list, which is empty when no orders are loaded.
     */
    public Order.List getTodayOrders()
    {
        Date today = Utils.DateTime.midnightDate();

        Order.List orders = getOrders();
        Order.List todayOrders = new Order.List();

        if(orders != null)
        {
            for(Order order : orders)
                if(order.isToday(today))
                    todayOrders.addOrder(order);
        }

        return todayOrders;
    }

    public int getOrdersStatus() { return m_OrdersData.getStatus(); }

    public void addOrder(Order order)
    {
        // The order is shown at once: it is inserted at the front, listeners are notified and the
        // poll timer is recomputed, with no reload.
        m_OrdersData.addOrder(order);
    }

    public void updateOrder(Order order) { m_OrdersData.updateOrder(order); }

    public void refreshOrders() { m_OrdersData.refresh(); }

    /**
     * Returns null for a null uuid or when no orders are loaded, instead of throwing.
     */
    public Order getOrder(String orderUuid)
    {
        return orderUuid == null || m_OrdersData == null || m_OrdersData.getList() == null
                ? null
                : m_OrdersData.getList().getOrder(orderUuid);
    }

    public Sections getSections()
    {
        return m_SectionsData.getSections();
    }

    public int getSectionsStatus() { return m_SectionsData.getStatus(); }

    public POI getStandPOI(String standUuid)
    {
        // POIData keeps its list through clear, so this can still answer while the POIs are
        // reloading.
        return standUuid == null || m_POIData == null || m_POIData.getList() == null
                ? null
                : m_POIData.getList().getStandPOI(standUuid);
    }

    public POI getAislePOI(String aisleUuid)
    {
        return aisleUuid == null || m_POIData == null || m_POIData.getList() == null
                ? null
                : m_POIData.getList().getAislePOI(aisleUuid);
    }

    public int getPOIStatus() { return m_POIData.getStatus(); }

    public void refreshPOI() { m_POIData.refresh(); }

    /**
     * Replaces the instance returned by getInstance with a new, inactive one; activate must be
     * called before it loads anything.
     */
    public static Stadium initInstance(Context context)
    {
        g_Instance = new Stadium(context);

        return g_Instance;
    }

    public static void clearInstance()
    {
        g_Instance = null;
    }

    public static Stadium getInstance() { return g_Instance; }

    /**
     * One remote dataset with a status lifecycle: 0 (not loaded), Loading when a request is
     * queued, then Succeeded or Failed depending on whether doLoad produced an object. clear
     * returns the status to 0 without notifying. Subclasses supply the URL and the parsing.
     */
    private static abstract class Data
    {
        public static class Listener
        {
            public void onStatusChanged(Data data) { /* Nothing to do */ }
            public void onDataChanged(Data data) { /* Nothing to do */ }
        }

        protected enum Type { Vendor, POI, Order, Section }

        protected Type m_Type;
        protected Listener m_Listener;
        protected int m_Status;

        protected Data(Type type, Listener listener)
        {
            m_Type = type;
            m_Listener = listener;
        }

        public void load()
        {
            // Status 0 means not loaded yet.
            if(m_Status == 0 && m_Request == null && canLoad())
            {
                // The request uses the URL from the subclass and the current auth provider, and
                // its response is handed to didLoad.
                m_Request = new Http.JsonRequest(getUrl(), User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
                    @Override
                    public void onResponse(Http.ObjectQueryResponse response) {
                        didLoad(response);
                    }
                });

                Requests.getInstance().getQueue().add(m_Request);

                // The status changes to Loading only after the request is queued, and this
                // triggers the shared listener and therefore updateStatus.
                setStatus(Status.Loading);
            }
        }

        protected void didLoad(Http.ObjectQueryResponse response)
        {
            m_Request = null;

            // doLoad returning null is the failure signal; any non-null object counts as success.
            m_Data = doLoad(response);

            setStatus(m_Data != null ? Status.Succeeded : Status.Failed);
        }

        public void refresh()
        {
            // Without an environment host or an auth provider nothing is cleared, so the current
            // data and status are kept.
            if(canLoad())
            {
                clear();
                load();
            }
        }

        protected void clear()
        {
            // The pending request is cancelled and forgotten, so that load can issue a new one.
            if(m_Request != null)
            {
                m_Request.cancel();
                m_Request = null;
            }

            m_Status = 0;
            m_Data = null;
        }

        public Type getType() { return m_Type; }
        public int getStatus() { return m_Status; }

        protected void setStatus(int status)
        {
            // The listener fires only on a real change, so for example a second failure in a row
            // sends no callback.
            if(m_Status != status)
            {
                m_Status = status;
                if(m_Listener != null)
                    m_Listener.onStatusChanged(this);
            }
        }

        /**
         * Requires both a stadium host in the current environment and a signed-in auth provider.
         * POIData also checks this, even though its URL uses a different base.
         */
        protected boolean canLoad()
        {
            Environments.Environment environment = Environments.getInstance().getEnvironment();
            return  environment != null && environment.getStadiumHost() != null && User.getInstance().getUserAuthProvider() != null;
        }

        protected boolean isLoading()
        {
            return m_Request != null;
        }

        protected abstract String getUrl();
        protected abstract Object doLoad(Http.ObjectQueryResponse response);

        /**
         * Held as Object; each subclass's getter checks the type with instanceof and returns null
         * otherwise.
         */
        protected Object m_Data;
        protected Http.JsonRequest m_Request;
    }

    // Returns a list of available vendors that can serve the assigned folk seat on
    // the assigned place such as Stadium/Arena even though we assume all sub classes
    // of Stand are around this Stadium/Arena.
    private static class VendorsData extends Data
    {
        protected int m_VendorType;
        protected int m_ProductType;

        public VendorsData(int productType, int vendorType, Listener listener)
        {
            super(Type.Vendor, listener);

            m_VendorType = vendorType;
            m_ProductType = productType;
        }

        public int getProductType() { return m_ProductType; }
        public int getVendorType() { return m_VendorType; }

        public Stand.List getList() { return m_Data != null && m_Data instanceof Stand.List ? (Stand.List)m_Data : null; }

        /**
         * Delivery vendors (type 2) also need the seat's aisle; pickup vendors only need the base
         * conditions.
         */
        @Override
        public boolean canLoad() { return super.canLoad() && (m_VendorType != 2 || getSeatAisle() != null); }

        @Override
        protected String getUrl()
        {
            Environments.Environment environment = Environments.getInstance().getEnvironment();
            String host = environment != null ? environment.getStadiumHost() : null;

            // Delivery vendors are requested for the aisle of the selected seat.
            String aisle = m_VendorType == 2
                    ? String.format("&aisle=%s", getSeatAisle())
                    : "";

            return String.format("%sstands.json?product_type=%s&service_type=%s%s&exclude_menu=true",
                    host, Product.Type.toString(m_ProductType), Stand.Type.toString(m_VendorType), aisle);
        }

        @Override
        protected Object doLoad(Http.ObjectQueryResponse response)
        {
            return Stand.List.fromJSON(response.getList());
        }

        /**
         * Reads the seat through the static instance, so it is null when there is no seat or the
         * seat has no aisle.
         */
        public String getSeatAisle()
        {
            Seat seat = Stadium.getInstance().getSeat();

            return seat != null ? seat.getAisle() : null;
        }
    }

    // Loads the points of interest (stand and aisle locations) of the stadium.
    private static class POIData extends Data
    {
        public POIData(Listener listener)
        {
            super(Type.POI, listener);
        }

        public POI.List getList() { return m_Data != null && m_Data instanceof POI.List ? (POI.List)m_Data : null; }

        @Override
        protected String getUrl()
        {
            Environments.Environment environment = Environments.getInstance().getEnvironment();

            // If using ES cluster is not supported for this environment,
            // activation of this subscription should be skipped.
            if(environment != null && environment.getESClusterHost() != null)
            {
                return environment.getPoiBaseUrl() + "?size=1000&fields=name,description,active,crowdedness,express_crowdedness,stand_uuid,aisle_uuid,x,y";
            }
            else
                return null;
        }

        @Override
        protected Object doLoad(Http.ObjectQueryResponse response)
        {
            return POI.List.fromJSON(response.getObject());
        }

        /**
         * Unlike the base class, a response that parses to null keeps the previous list, so a
         * reload after an earlier success still ends as Succeeded.
         */
        @Override
        protected void didLoad(Http.ObjectQueryResponse response)
        {
            m_Request = null;

            POI.List data = (POI.List)doLoad(response);

            if(data != null)
                m_Data = data;

            setStatus(m_Data != null ? Status.Succeeded : Status.Failed);
        }

        /**
         * Unlike the base class, m_Data is kept, so stand and aisle lookups keep working while the
         * POIs reload.
         */
        @Override
        protected void clear()
        {
            if(m_Request != null)
            {
                m_Request.cancel();
                m_Request = null;
            }

            m_Status = 0;
        }
    }

    private static class SectionsData extends Data
    {
        public SectionsData(Listener listener)
        {
            super(Type.Section, listener);
        }

        public Sections getSections() { return m_Data != null && m_Data instanceof Sections ? (Sections)m_Data : null; }

        @Override
        protected String getUrl()
        {
            Environments.Environment environment = Environments.getInstance().getEnvironment();

            // Sections come from host plus "sections.json"; the host must end with a separator, as
            // for vendors.
            return String.format("%ssections.json", environment != null ? environment.getStadiumHost() : null);
        }

        @Override
        protected Object doLoad(Http.ObjectQueryResponse response)
        {
            return Sections.fromJSON(response.getList());
        }
    }

    // Loads orders and polls them on a timer while orders are pending or opened,
    // the socket is not connected or the last load failed.
    private static class OrdersData extends Data
    {
        /**
         * Interval in ms used while the socket status is not 2 or the last load failed. The two
         * below are the interval while assigned orders are pending and the interval while orders
         * are open.
         */
        protected final long m_PollInterval = 10 * 1000;
        protected final long m_PendingInterval = 4 * 1000;
        protected final long m_IdleInterval = 60 * 1000;
        /**
         * Deadline on the elapsedRealtime clock for the next reload; 0 means no reload is
         * scheduled.
         */
        protected long m_PollTime;
        /**
         * A one-second ticker that checks m_PollTime. It exists only while some poll interval
         * applies.
         */
        protected Timer m_PollTimer;

        protected Context m_Context;

        public OrdersData(Context context, Listener listener)
        {
            super(Type.Order, listener);

            m_Context = context;
        }

        public Order.List getList() { return m_Data != null && m_Data instanceof Order.List ? (Order.List)m_Data : null; }

        @Override
        protected String getUrl()
        {
            Environments.Environment environment = Environments.getInstance().getEnvironment();

            return String.format("%sv2/orders",
                    environment != null ? environment.getStadiumHost() : null);
        }

        @Override
        protected void didLoad(Http.ObjectQueryResponse response)
        {
            // The status is updated first so that updatePollTimer sees Succeeded or Failed and not
            // Loading.
            super.didLoad(response);

            updatePollTimer();
        }

        @Override
        protected Object doLoad(Http.ObjectQueryResponse response)
        {
            return Order.List.fromJSON(response.getList());
        }

        @Override
        protected void clear()
        {
            super.clear();

            clearPollTimer();
        }

        void addOrder(Order order)
        {
            Order.List list = getList();
            // An order can be added before the first load finishes; a new list is created for it
            // and later loads replace it.
            if(list == null)
            {
                list = new Order.List();
                m_Data = list;
            }

            list.add(0, order);

            // onDataChanged is routed to onDataContentChanged, which sends onOrdersChanged to the
            // UI.
            if(m_Listener != null)
                m_Listener.onDataChanged(this);

            updatePollTimer();
        }

        public void updateOrder(Order order)
        {
            Order.List list = getList();
            if(list != null)
            {
                // The stored copy is found by order uuid, removed and replaced by the new order at
                // the front of the list.
                Order orderForRemove = list.getOrder(order.getOrderUuid());
                CyneTorLog.d(this, "orderForRemove" + orderForRemove);
                list.remove(orderForRemove);
                list.add(0, order);
            }
            else
            {
                // The list is expected to exist here.
                CyneTorLog.d(this,"(Unexpected case)Stadium.UpdateOrder.getList == Null: This was causing an Exception : m_Data != null =" + (m_Data != null));
            }

            // Listeners are notified and the poll timer is recomputed even when no list existed.
            if (m_Listener != null)
                m_Listener.onDataChanged(this);

            updatePollTimer();
        }

        /**
         * Picks the shortest interval that applies, but only after a load has finished (status
         * above Loading); otherwise the timer is cleared. Example: with pending assigned orders
         * and a socket status that is not 2, time is first 4000, then min(10000, 4000), which
         * stays 4000. With only open orders and status 2 it is 60000. With no conditions, time
         * stays 0 and polling stops.
         */
        public void updatePollTimer()
        {
            long time = 0;

            if(Status.Loading < getStatus())
            {
                Order.List list = getList();
                if(list != null && list.hasPendingAssignedOrders())
                    time = 0 < time ? Math.min(m_PendingInterval, time) : m_PendingInterval;

                if(list != null && list.hasOpenedOrders())
                    time = 0 < time ? Math.min(m_IdleInterval, time) : m_IdleInterval;

                // Poll more often while the socket is not connected or the last load failed.
                if(Game.getInstance().getSocketStatus() != 2 || getStatus() == Status.Failed)
                    time = 0 < time ? Math.min(m_PollInterval, time) : m_PollInterval;
            }

            // The TimerTask runs on the Timer's own thread, so each tick is moved to the UI thread
            // before it touches order state. Ticks are one second apart, so a reload can start up
            // to about a second after its deadline.
            if(0 < time)
            {
                if (m_PollTimer == null)
                {
                    CyneTorLog.d(this, "Setup refresh timer");
                    m_PollTimer = new Timer();
                    // Checks every second whether the poll time has passed.
                    m_PollTimer.schedule(
                            new TimerTask()
                            {
                                @Override
                                public void run()
                                {
                                    Utils.Thread.runOnUiThread(m_Context, new Runnable() {
                                        @Override
                                        public void run() {
                                            onPollTimer();
                                        }
                                    });
                                }
                            },
                            1000,
                            1000);
                }

                // An earlier deadline is never pushed back. For example, if a reload is due in 3 s
                // and a 10 s interval is computed, the deadline stays 3 s away.
                long pollTime = SystemClock.elapsedRealtime() + time;
                if(0 < m_PollTime)
                    pollTime = Math.min(m_PollTime, pollTime);

                m_PollTime = pollTime;
            }
            else
                clearPollTimer();
        }

        /**
         * Once the deadline has passed, it is reset and the orders are refreshed unless a request
         * is already in flight. refresh clears the timer, and didLoad sets it up again. If refresh
         * cannot load, the timer keeps ticking with no deadline until updatePollTimer runs again.
         */
        protected void onPollTimer()
        {
            if(0 < m_PollTime && m_PollTime < SystemClock.elapsedRealtime())
            {
                CyneTorLog.d(this, "on refresh timer");

                m_PollTime = 0;

                if (!isLoading())
                    refresh();
            }
        }

        /**
         * m_PollTime is reset only when a timer existed; without a timer no deadline is pending
         * anyway.
         */
        protected void clearPollTimer()
        {
            if(m_PollTimer != null)
            {
                CyneTorLog.d(this, "Clear refresh timer");

                m_PollTimer.cancel();
                m_PollTimer = null;
                m_PollTime = 0;
            }
        }
    }
}
