/*
 * Shows the food or merchandise ordering home screen as a scrolling list of pickup stands and
 * in-seat delivery stands. On activate, the panel registers stadium listeners and, depending on
 * the service type, asks the user to confirm a seat. ensureData then issues HTTP requests for the
 * stands. Loaded pickup stands are matched against batched Meridian local searches to get walking
 * times, sorted and grouped into category sections. updateContent chooses between a loading
 * overlay, a status message and the full list by checking pending requests and loaded data. Nested
 * ListItemView classes draw each row, and onClick routes row tags to orders, the delivery menu, a
 * stand's menu or expanding the pickup list.
 */
package com.cynetor.stadium.ui.food;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.directions.TransportType;
import com.valrorio.meridian.search.LocalSearch;
import com.valrorio.meridian.search.LocalSearchResponse;
import com.valrorio.meridian.search.LocalSearchResult;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.DataActivity;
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
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.controls.LoadingControl;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.core.ListViewAdapter.BaseDataType;
import com.cynetor.stadium.ui.core.ListViewAdapter.ListItemView;
import com.cynetor.stadium.ui.core.ListViewAdapter.SpacingListItemView;
import com.cynetor.stadium.ui.profile.ProfileSeatPanel;
import com.cynetor.stadium.utils.Drawables;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Panel that owns the list, the status label and the loading overlay, and acts as click listener
 * for every row and as listener for its own Meridian searches.
 */
public class FoodHomePanel extends ContentPanel implements View.OnClickListener,  LocalSearch.LocalSearchListener  {
    
    /**
     * Receives m_ContentList through Update whenever the rows are rebuilt or cleared.
     */
    protected ListViewAdapter m_ListAdaptor;
    /**
     * Row data for the list, rebuilt from scratch by buildContent and emptied by clearContent;
     * each entry's create method builds the view for that row.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
    
    /**
     * Pickup vendors grouped by category, in order of each category's first appearance; filled by
     * buildUnsortedData or buildSortedData, and a non-empty list tells loadMRContent that grouping
     * is already done.
     */
    protected List<SectionList> m_SectionsList = new ArrayList<SectionList>();

    /**
     * While false, addPickupVendors stops after three pickup rows and adds a "more" row;
     * openAllStands sets it to true and nothing in this panel sets it back.
     */
    protected boolean m_IsPickupsOpen = false;
    /**
     * Total pickup vendors used for the "more" row: set to the raw stand count by
     * getActiveVendors, or to the count of matched vendors by buildSortedData.
     */
    protected int m_PickupsCount = 0;
    
    protected ListView m_ListView;
    protected TextView m_StatusLabel;
    protected LoadingControl m_LoadingControl;
    
    /**
     * Meridian searches still outstanding; a non-empty list means a search round is in progress,
     * and it is emptied when all responses arrive, on timeout, on error or on deactivate.
     */
    protected List<LocalSearch> m_MeridianSearches = new ArrayList<LocalSearch>();
    /**
     * Results gathered across all batches of the current search round; cleared when loadMRContent
     * starts a new round.
     */
    protected List<LocalSearchResult> m_Result = new ArrayList<LocalSearchResult>();
    /**
     * Upper bound on the number of "id:" terms joined into one Meridian query by
     * constructMRQueries.
     */
    final protected int MERIDIAN_ITEMS_FOR_REQUEST = 55;
    
    /**
     * 1 selects food and drink in every text and URL choice here; any other value selects
     * merchandise.
     */
    protected int m_ProductType = 0;
    /**
     * 0 shows both pickup and delivery, 1 pickup only, 2 delivery only, as tested in ensureData,
     * updateContent and buildContent.
     */
    protected int m_ServiceType = 0;

    /**
     * Non-null only while a pickup stands request is in flight; updateContent treats that as
     * loading and ensureData will not start a second one.
     */
    private Http.JsonRequest pickupStandsRequest;
    /**
     * Pickup stands from the last response; ensureData requests them only while this is empty.
     */
    private Stand.List pickupStands = new Stand.List();
    
    /**
     * Non-null only while a delivery stands request is in flight; cleared by its callback or by
     * deactivate.
     */
    private Http.JsonRequest deliveryStandsRequest;
    /**
     * Delivery stands for the seat's aisle; processDeliveryVendor empties it to force a fresh
     * lookup.
     */
    private Stand.List deliveryStands = new Stand.List();
    
    /**
     * Single-shot timeout for a Meridian search round; null when no timeout is pending.
     */
    protected Timer m_WaitTimer;
    /**
     * Number of search responses received in the current round, compared against
     * m_MeridianSearches.size() in onSearchComplete.
     */
    protected int m_ResponseCount;
    
    protected Object m_Location;

    /**
     * Set once a seat exists after the delivery confirmation popup is saved; while false,
     * delivery() asks for confirmation first.
     */
    protected boolean m_DeliverySeatConfirmed;
    /**
     * Set by processDeliveryVendor so that the next delivery stands response opens the delivery
     * menu instead of only refreshing the list.
     */
    protected boolean m_WaitingDeliveryVendorsSuccess;
    
    /**
     * A seat change reruns ensureData so the stands, and the delivery lookup that depends on the
     * aisle, follow the new seat.
     */
    protected DataActivity.Listener m_SeatListener = new Stadium.Listener() {
        @Override 
        public void onSeatChanged() {
            ensureData();
        }
    };
    
    /**
     * Reruns updateContent so the "Today's Orders" row picks up the new count from Stadium.
     */
    Stadium.Listener m_StadiumListener = new Stadium.Listener() {
        @Override
        public void onOrdersChanged() {
            updateContent();
        }
    };
    
    /**
     * Leaves both types at 0, so the panel shows the merchandise header with both pickup and
     * delivery sections.
     */
    public FoodHomePanel(Context context) {
        super(context);
        
        create();
    }

    /**
     * productType and panelType are stored before create() because create reads m_ProductType to
     * choose the header title.
     */
    public FoodHomePanel(Context context,int productType, int panelType) {
        super(context);
        m_ProductType = productType;
        m_ServiceType = panelType;
        
        create();
    }
    
    /**
     * Builds the child views once; the list receives content later through m_ListAdaptor.Update.
     */
    public void create() {
        
        m_HeaderBar = HeaderBar.create(this, m_ProductType == 1 ? "Food & Drink" : "Merchandise");

        m_ListAdaptor = new ListViewAdapter(getContext(), 9);
        
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        m_ListView.setDividerHeight(0);
        this.addView(m_ListView);
        
        m_StatusLabel = Utils.Label.create(this, "", 24, 0xFF191919, 6, Gravity.CENTER, true);
        
        m_LoadingControl = LoadingControl.create(this, "");
    }
    
    /**
     * Places the header at the top and the list below it. The status label is centred in the whole
     * content area rather than below the header, and the loading control gets the list's height
     * from the top edge.
     */
    @Override
    protected void doLayout(int contentWidth, int contentHeight) {

        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;

        // Clamped so a header taller than the panel gives the list zero height instead of a
        // negative one.
        h = Math.max(h - headerBarHeight, 0);

        m_ListView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        m_ListView.layout(x, y, x + w, y + h);

        if (m_StatusLabel != null) {
            // The status label may use at most four fifths of the width; for a 1000 px wide panel
            // that is 800 px, and it wraps within that width.
            m_StatusLabel.measure(MeasureSpec.makeMeasureSpec(contentWidth * 4  / 5, MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            int statusLabelWidth = m_StatusLabel.getMeasuredWidth();
            int statusLabelHeight = m_StatusLabel.getMeasuredHeight();
            int statusLabelX = (contentWidth - statusLabelWidth) / 2;
            int statusLabelY = (contentHeight - statusLabelHeight) / 2;
            
            m_StatusLabel.layout(statusLabelX,  statusLabelY, statusLabelX + statusLabelWidth, statusLabelY + statusLabelHeight);
        }
        
        m_LoadingControl.measure(0, 0);
        m_LoadingControl.layout(0, 0, w, h);
    }
    
    /**
     * Listeners are registered before confirmSeat, which may call ensureData straight away, so
     * seat and order changes during loading are seen.
     */
    @Override
    public void activate() {
        super.activate();
        
        Stadium.getInstance().addListener(m_StadiumListener);
        Stadium.getInstance().addListener(m_SeatListener);
        
        confirmSeat();
    }
    
    /**
     * Service type 1 asks for a seat only when none is set and loads data once the popup is saved
     * or completed; with a seat already set it loads at once. Types 0 and 2 always show the popup,
     * and their callbacks never call ensureData themselves. onSave closes this panel if there is
     * still no seat, and onComplete always closes it.
     */
    protected void confirmSeat() {
    	if(m_ServiceType == 1){
    		if (Stadium.getInstance().getSeat() == null) {
				// Heading reads "Express Pickup" for food and "MerchandisePickup" for other
				// products, since no space is added before "Pickup".
				String headingText = "Please confirm your seat location for "+ (m_ProductType == 1 ? "Express" : "Merchandise") + "Pickup stands near you.";
				
				ProfileSeatPanel seatPanel = new ProfileSeatPanel(getContext(), headingText,m_ProductType == 1 ? "food_express": "merchandise_express", new ProfileSeatPanel.Listener() {
		            
	                @Override 
	                protected void onSave(ProfileSeatPanel sender) {
                        // The popup is closed before loading so the loading overlay on this panel
                        // becomes visible.
                        MainActivity.getInstance().getMainFrame().closePopupPanel();
                        
                        ensureData();
	                }
	                
	                @Override
	                protected void onComplete(ProfileSeatPanel sender) {
                        MainActivity.getInstance().getMainFrame().closePopupPanel();
                        
                        ensureData();
	                }
	            });
	            
	            MainActivity.getInstance().getMainFrame().showPopupPanel(seatPanel);
			} else {
				ensureData();
			}
    	} else if (m_ServiceType == 2 || m_ServiceType == 0) {
    		String headingText = "Please confirm your seat location.";
				
			ProfileSeatPanel seatPanel = new ProfileSeatPanel(getContext(), headingText,m_ProductType == 1 ? "food_express": "merchandise_express", new ProfileSeatPanel.Listener() {
	            
                @Override 
                protected void onSave(ProfileSeatPanel sender) {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                    // Saving without a seat leaves nothing to show, so the panel is closed
                    // together with the popup.
                    if (Stadium.getInstance().getSeat() == null) {                    	
                    	closePanel();
                    }
                }
                
                @Override
                protected void onComplete(ProfileSeatPanel sender) {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                    // Completing the popup for these service types leaves the panel rather than
                    // returning to it.
                    closePanel();
                }
            });
            
            MainActivity.getInstance().getMainFrame().showPopupPanel(seatPanel);
    	} 
    }
    
    /**
     * Undoes activate and stops all pending work. The request fields are nulled after cancelling
     * so a later ensureData can start fresh requests, while already loaded stands are kept for
     * reuse.
     */
    @Override
    public void deactivate() {
        super.deactivate();

        Stadium.getInstance().removeListener(m_StadiumListener);
        Stadium.getInstance().removeListener(m_SeatListener);

    	if (pickupStandsRequest != null) {
    		pickupStandsRequest.cancel();
    		pickupStandsRequest = null;
    	}
    	
    	if (deliveryStandsRequest != null) {
            deliveryStandsRequest.cancel();
            deliveryStandsRequest = null;
        }
    	
    	// Cancelling the searches and emptying the list makes a later loadMRContent start a new
    	// round instead of returning early.
    	for (LocalSearch search : m_MeridianSearches) {
    	    search.cancel();
        }
    	m_MeridianSearches.clear();
    	stopTimer();
    }

    /**
     * Pickup stands are fetched only when none are loaded and none are in flight. If they are
     * loaded but not grouped yet, for example after deactivate cancelled the searches, grouping
     * restarts through loadMRContent. Delivery stands are refetched on every call for type 2. For
     * type 0 they are fetched only when the seat has an aisle and no delivery stands are loaded or
     * in flight. updateContent then shows whichever state results.
     */
    private void ensureData() {    
        
    	if((m_ServiceType == 1 || m_ServiceType == 0) 
    	    && pickupStandsRequest == null 
    	    && pickupStands.size() == 0) {
    		
            String rootUrl = Environments.getInstance().getEnvironment().getStadiumHost();
            // The host string is placed directly before "v3/" with no separator, so any needed
            // slash comes from the host value; service type 1 is passed to Stand.Type for pickup.
            String sUrl = String.format("%sv3/stands.json?product_type=%s&service_type=%s&exclude_menu=true", rootUrl, Product.Type.toString(m_ProductType), Stand.Type.toString(1));

        	pickupStandsRequest = new Http.JsonRequest(sUrl, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
    	        @Override
    	        public void onResponse(Http.ObjectQueryResponse response) {
    	        	didLoadPickupStands(response);
    	        }
    		});
        	// The response arrives later through didLoadPickupStands; until then
        	// pickupStandsRequest stays non-null and updateContent shows the loading text.
        	Requests.getInstance().getQueue().add(pickupStandsRequest);
        } else if ((m_ServiceType == 1 || m_ServiceType == 0)
            && pickupStandsRequest == null
            && m_SectionsList.isEmpty()) {
            // Stands are already loaded but no sections were built, so only the Meridian sorting
            // step is repeated.
            loadMRContent();
        }
    	
        Seat seat = Stadium.getInstance().getSeat();
        // Stays null when there is no seat, which blocks the type 0 delivery request below.
        String aile = null;
        if(seat != null){
        	aile = seat.getAisle();
        }
       
        if(m_ServiceType == 2
            || (m_ServiceType == 0
            && aile != null
            && deliveryStandsRequest == null 
            && deliveryStands.size() == 0)) {
        	
        	String rootUrl = Environments.getInstance().getEnvironment().getStadiumHost();
            String sUrl = String.format("%sv3/stands.json?product_type=%s&service_type=%s&aisle=%s&exclude_menu=true", rootUrl,Product.Type.toString(m_ProductType), Stand.Type.toString(2), aile);

            // Any older request is cancelled so only the response for the current aisle can reach
            // didLoadDeliveryStands.
            if (deliveryStandsRequest != null) {
                deliveryStandsRequest.cancel();
            }
            deliveryStandsRequest = new Http.JsonRequest(sUrl, User.getInstance().getUserAuthProvider(), new Response.Listener<Http.ObjectQueryResponse>() {
                @Override
                public void onResponse(Http.ObjectQueryResponse response) {
                    didLoadDeliveryStands(response);
                }
            }); 
            Requests.getInstance().getQueue().add(deliveryStandsRequest);            
        }
        
        updateContent();

    }
    
    /**
     * The request marker is cleared first so loadMRContent and updateContent no longer see a
     * pickup load in progress. updateContent runs after loadMRContent so, if searches were just
     * started, it shows the loading text for them.
     */
    private void didLoadPickupStands(Http.ObjectQueryResponse response) {
    	pickupStandsRequest = null;
        pickupStands = Stand.List.fromJSON(response.getList());
        
        loadMRContent();
        updateContent();
    }
    
    /**
     * Clears the marker and stores the stands before updateContent so the list and the status
     * reflect the response.
     */
    private void didLoadDeliveryStands(Http.ObjectQueryResponse response) {
    	deliveryStandsRequest = null;
        deliveryStands = Stand.List.fromJSON(response.getList());
        updateContent();
        // The flag is reset before opening the menu so a later refresh of delivery stands does not
        // open it a second time.
        if (m_WaitingDeliveryVendorsSuccess) {
            m_WaitingDeliveryVendorsSuccess = false;
            didDeliveryVendorsSucceeded();
        }
    }
    
    /**
     * The checks run in a fixed priority: pending pickup request, pending Meridian searches,
     * pending delivery request, no pickup stands, then no delivery stands. Only the first match
     * applies. For example, type 0 with pickup stands grouped and an empty delivery list shows
     * "In-seat delivery is not available for your seat". Type 0 with no pickup stands shows the
     * pickup message even when delivery stands exist.
     */
    private void updateContent() {
        String statusText = null;
        String loadingText = null;

        boolean loadPickup = m_ServiceType == 0 || m_ServiceType == 1 ? true:false;
        boolean loadDelivery = m_ServiceType == 0 || m_ServiceType == 2 ? true:false;

        if (pickupStandsRequest != null) {
            loadingText = "Looking for Express Pickup stands near you";
        } else if (m_MeridianSearches.size() > 0){
            loadingText = "Looking for Express Pickup stands near you";
        } else if (deliveryStandsRequest != null) {
            loadingText = "Looking for In-Seat Delivery stands";
        } else if (pickupStands.size() == 0 && loadPickup) {
            statusText = "Express Pickup not available";
        } else if (deliveryStands.size() == 0 && loadDelivery) {
            statusText = "In-seat delivery is not available for your seat";
        }

        if (statusText != null) {
            buildStatusContent(statusText);
        } else if (loadingText != null) {
            buildLoadingContent(loadingText);
        } else {
            buildContent();
        }

        doLayout();
    }
    
    /**
     * Hides the overlay and the status label but keeps the list rows; used when real content is
     * about to be shown.
     */
    private void clearLoadingContent() {
        m_LoadingControl.setVisibility(View.GONE);
        m_StatusLabel.setVisibility(View.GONE);
    }

    /**
     * Empties the rows and pushes the empty list to the adapter so no stale rows remain under the
     * overlay or the status label.
     */
    private void clearContent() {
        m_StatusLabel.setVisibility(View.GONE);
        m_ContentList.clear();
        m_ListAdaptor.Update(m_ContentList);

        doLayout();
    }
    
    /**
     * Shows the loading overlay over an emptied list; the status label stays hidden because
     * clearContent hid it.
     */
    private void buildLoadingContent(String text){

        clearContent();

        m_LoadingControl.setText(text);
        m_LoadingControl.setVisibility(View.VISIBLE);
        
        doLayout();
    }
    
    /**
     * Shows only the centred status message: rows are emptied and the overlay is hidden.
     */
    private void buildStatusContent(String statusText) {

        clearContent();

        m_LoadingControl.setVisibility(View.GONE);

        m_StatusLabel.setText(statusText);
        m_StatusLabel.setVisibility(View.VISIBLE);

        doLayout();
    }
    
    /**
     * Rebuilds every row in a fixed order: the header image, the orders entry, the pickup section,
     * the delivery section and trailing spacing. It is also called directly by loadMRContent,
     * buildUnsortedData, buildSortedData and openAllStands, so it does not itself check for
     * pending requests.
     */
    private void buildContent() {

        clearLoadingContent();

        m_ContentList.clear();
        m_ContentList.add(new FoodPrimaryToutListItemView.Item(Tag.Unknwon));
        m_ContentList.add(new SpacingListItemView.Item(15));
        
        Order.List orders = Stadium.getInstance().getOrders();
        int ordersCount = 0;
        if (orders != null) {
            // With no orders object the count stays 0, and the orders row then measures to zero
            // height.
            ordersCount = orders.getTodayCount();
        }
        
        m_ContentList.add(new OrdersEntryListItemView.Item(Tag.Orders, ordersCount));
        m_ContentList.add(new SpacingListItemView.Item(15));
       	
        if (m_ServiceType == 0 || m_ServiceType == 1) {
        	addPickupVendors();
        }

        if (m_ServiceType == 0 || m_ServiceType == 2) {
        	addDeliveryVendors();
        }
        
        m_ContentList.add(new SpacingListItemView.Item(25));
        m_ListAdaptor.Update(m_ContentList);
        doLayout();
    }
    
    /**
     * Adds the pickup header texts, then one heading per section followed by its vendors. Vendors
     * without a stand are skipped but still counted for the last-row test. When the list is
     * collapsed and more than three vendors exist, the third added vendor is followed by a "more"
     * row and the method returns at once. Later sections and the spacing after the current section
     * are then left out.
     */
    private void addPickupVendors() {
    	 m_ContentList.add(new TextListItemView.Item(m_ProductType == 1 ? "EXPRESS PICKUP" : "MERCHANDISE PICKUP", 24, 0xFF1D1F21, 18));
         m_ContentList.add(new TextListItemView.Item(m_ProductType == 1 ? "Prepared fresh when you come to pickup!" : "Come pick it up!", 18, 0xFF777777, 6));
         m_ContentList.add(new SpacingListItemView.Item(5));
             
         int addedVendors = 0;
         
         for (SectionList sectionList : m_SectionsList) {
         	if (sectionList != null && sectionList.m_Section != null && sectionList.m_Vendors!= null) {
         		String sectionTitle = sectionList.m_Section;
         		List<MeridianVendor> vendors = sectionList.m_Vendors;

         		m_ContentList.add(new HeadingListItemView.Item(sectionTitle));
         		int counter = 0;
         		for (int i = 0; i < vendors.size(); i++) {
         			
         			MeridianVendor meridianVendor = vendors.get(i);
         			if(meridianVendor.m_Stand != null){
         				// counter counts every vendor in the section, skipped ones included, so
         				// the row in the final position is the last one; in a section of four, the
         				// vendor at counter 3 gets the rounded bottom.
         				boolean isLast = counter == vendors.size() -1;
         				StandPickupListItemView.Item currentItem = new StandPickupListItemView.Item(meridianVendor, isLast, m_ProductType);
         				m_ContentList.add(currentItem);
         				m_ContentList.add(new SpacingListItemView.Item(2));

         				addedVendors++;
         				// addedVendors counts across all sections. With m_PickupsCount at 8, the
         				// third row is followed by a row offering 5 more, and that third row gets
         				// rounded corners.
         				if (!m_IsPickupsOpen && addedVendors == 3 && m_PickupsCount > 3) {
         					m_ContentList.add(new MoreListItemView.Item(Tag.MoreStands, m_PickupsCount - 3, m_ProductType));
         					currentItem.m_IsRounding = true;
         					return;
         				}
         			}
         			counter++;

         		}
         		m_ContentList.add(new SpacingListItemView.Item(15));
         	}
         }
    }
    
    /**
     * Adds a heading plus one row per delivery stand, or only the heading when none are loaded;
     * every row carries Tag.InSeat, so tapping any of them calls delivery().
     */
    private void addDeliveryVendors() {
    	m_ContentList.add(new HeadingListItemView.Item("In-Seat"));
        for (Stand stand : deliveryStands) {
        	m_ContentList.add(new StandDeliveryListItemView.Item(Tag.InSeat, stand));
        }
    }
    
    /* Meridian stuff */
    private void loadMRContent() {
        // A search round is already running; its completion, error or timeout will build the
        // sections.
        if(m_MeridianSearches.size() > 0){
            return;
        }
        
        // Sections already built mean sorting is done, so only the rows are rebuilt.
        if(pickupStands == null || !m_SectionsList.isEmpty()){
 
           buildContent();
           return;
        } 
        
        // Without any location, walking times cannot be looked up, so stands are grouped in the
        // order the server returned them.
        MeridianLocation location = getLocation();
        if (location == null) {
            List<Stand> stands = getActiveVendors();
            buildUnsortedData(stands);
        } else {
            LocalSearch.Builder builder = new LocalSearch.Builder();
            builder.setApp(Meridian.getInstance().getAppKey());
            builder.setListener(this);
            builder.setLocation(location);
            // The accessibility setting picks accessible routing over walking for the times
            // returned.
            builder.setTransportType(Settings.getInstance().getUseAccessible() ? TransportType.ACCESSIBLE : TransportType.WALKING);
            // Counters and results are reset before any search starts so responses from this round
            // are counted from zero.
            m_ResponseCount = 0;
            m_Result.clear();
            List<String> queries = constructMRQueries();

            // Each search is recorded before it is started. startTimer runs on every pass, but its
            // null check leaves a single 10 second timeout for the whole round.
            for (String query : queries) {
                builder.setQuery(query);
                LocalSearch request = builder.build();
                m_MeridianSearches.add(request);
                request.start();
                startTimer();
            }
        }
        
    }
    
    /**
     * Returns every loaded pickup stand unchanged and records their count for the "more" row,
     * since no search results are available to filter or order them.
     */
    private List<Stand> getActiveVendors() {
        List<Stand> stands = pickupStands;
        m_PickupsCount = stands.size();
        
        return stands;
    }

    /**
     * Runs when the 10 second timeout fires on the UI thread. If searches are still outstanding,
     * it stops waiting and builds the sections from the results gathered so far. The searches are
     * not cancelled here, so a late onSearchComplete finds the list empty, adds its results and
     * calls buildSortedData once more.
     */
    protected void checkMeridianResponse() {        
        stopTimer();
        if (m_MeridianSearches.size() > 0) {
            CyneTorLog.d(this,String.format("Got All responses %d",m_ResponseCount));
            m_MeridianSearches.clear();
            buildSortedData();
        }
    }

    /**
     * Schedules one timeout only if none is pending. The TimerTask runs on the Timer's background
     * thread and posts checkMeridianResponse to the UI thread because it touches views.
     */
    protected void startTimer(){
        if(m_WaitTimer == null){
            m_WaitTimer = new Timer();
            m_WaitTimer.schedule(new TimerTask() {
                
                @Override
                public void run() {
                    Utils.Thread.runOnUiThread(getContext(), new Runnable() {
                        
                        @Override
                        public void run() {
                            checkMeridianResponse();
                        }
                    });
                }
            }, 10000);
        }
    }
    
    /**
     * Cancels the pending timeout and nulls the field so the next round can schedule a new one.
     */
    protected void stopTimer() {
        if(m_WaitTimer != null){
            m_WaitTimer.cancel();
            m_WaitTimer = null;
        }
    }
    
    /**
     * Joins the Meridian ids of the pickup stands into batched OR queries; stands without an id
     * are left out. With no stands at all, the loop never runs and an empty list is returned, so
     * no search starts. If stands exist but none has an id, the last index still adds one empty
     * query because the list of queries is empty at that point.
     */
    private List<String> constructMRQueries() {
        List<String> queries = new ArrayList<String>();
        
        // Each query has the form: id:<meridian id> OR id:<meridian id> ...
        int addedVendorsCount = 0;
        StringBuilder query = new StringBuilder();
        
        for (int i = 0; i < pickupStands.size(); i++) {
        	Stand stand = pickupStands.get(i);
        	if (stand.getPOIMeridianId() != null) {
                // " OR " goes only between terms, so a batch of ids 7 and 9 reads "id:7 OR id:9".
                if (query.length() > 0) {
                    query.append(" OR ");
                }
            	query.append("id:").append(stand.getPOIMeridianId());
                addedVendorsCount += 1;
            }
            // A batch is flushed once it holds MERIDIAN_ITEMS_FOR_REQUEST ids or at the last
            // stand, so the final partial batch is still sent. With 120 stands that all have ids,
            // this gives three queries of 55, 55 and 10 ids. An empty batch after a full one is not
            // sent, since an empty query matches every placemark.
            if (((addedVendorsCount >= MERIDIAN_ITEMS_FOR_REQUEST) || (i == pickupStands.size() - 1)) && (query.length() > 0 || queries.isEmpty())) {
                queries.add(query.toString());
                query.setLength(0);
                addedVendorsCount = 0;
        	}
        }
        CyneTorLog.d(this,String.format("Meridian doing %d queries", queries.size()));
       
        
        return queries;
    }

    /**
     * Counts each response, and once the count reaches the number of searches it empties the list;
     * that empty list is the signal that the round is complete. With three batch queries, the
     * third response stops the timeout and builds the sorted sections from all accumulated
     * results. A response whose result list is null still counts towards completion.
     */
    @Override
    public void onSearchComplete(LocalSearchResponse response) {
        m_ResponseCount++;
        
        CyneTorLog.d(this,String.format("Got response %d of %d",m_ResponseCount,m_MeridianSearches.size()));
        
        if(m_ResponseCount >= m_MeridianSearches.size()){
            m_MeridianSearches.clear();
        }
        
        if (response.getResults() != null) {
            m_Result.addAll(response.getResults());
        }
        
        if (m_MeridianSearches.size() == 0) {
            
            CyneTorLog.d(this,String.format("Got All responses %d",m_ResponseCount));

            stopTimer();
            buildSortedData();
        }
    }

    /**
     * One failed batch abandons the whole round: the others are cancelled and the stands fall back
     * to server order without walking times. The timeout is left scheduled, but when it fires
     * checkMeridianResponse finds no searches and only stops the timer.
     */
    @Override
    public void onSearchError(Throwable error) {
        CyneTorLog.d(this,String.format("Got meridian response error %d of %d",m_ResponseCount,m_MeridianSearches.size()));
        m_ResponseCount = 0;
        
        for (LocalSearch search : m_MeridianSearches) {
            search.cancel();
        }
        
        m_MeridianSearches.clear();
        List<Stand> stands = getActiveVendors();


        buildUnsortedData(stands);
    }


    /**
     * Groups stands by category, or by a product-type fallback name when the category is null or
     * empty, keeping server order within each section. For food, stands A("Grill"), B("") and
     * C("Grill") give "Grill" with A and C, then "Express Pickup Stands" with B. Null stands are
     * skipped.
     */
    private void buildUnsortedData(List<Stand> stands) {
        m_SectionsList.clear();
        
        for (Stand stand : stands) {
            
            if (stand != null) {
                MeridianVendor  mv = new MeridianVendor(stand,null);
                String category = null;
                
                if(stand.getCategory()!= null && !stand.getCategory().equals("") ){
                	category = stand.getCategory(); 
                }else if (m_ProductType == 1) {
                	category = "Express Pickup Stands";
                } else {
                	category = "Merchandise Pickup Stands";
                }
                
                SectionList sectionList = getSectionList(category);
                
                if(sectionList == null){
                	sectionList = new SectionList(category);
                	m_SectionsList.add(sectionList);
                }
                
                sectionList.addVendor(mv);
            }
        }

        buildContent();
    }
    
    /**
     * Pairs every search result with the pickup stand whose Meridian id matches its placemark,
     * sorts the pairs, and groups them by category. Results with no matching stand are dropped
     * here, and m_PickupsCount counts only the kept ones. Because sorting happens first, each
     * section keeps the sorted order, and sections appear in the order of their first sorted
     * stand.
     */
    private void buildSortedData () { 
        m_SectionsList.clear();
        m_PickupsCount = 0;
        List<MeridianVendor> allVendors = new ArrayList<FoodHomePanel.MeridianVendor>();
        
        for (LocalSearchResult lsr : m_Result) {
            
            Stand stand = pickupStands.getStand(m_ProductType, lsr.getPlacemark().getKey().getId());
            
            MeridianVendor mv = new MeridianVendor(stand, lsr);
            allVendors.add(mv);
        }
        
        // Orders by walking time, or by section and name when both times are zero; vendors without
        // a stand sort to the end before being dropped below.
        Collections.sort(allVendors, new MerdidianVendorComparator());
        
        for(MeridianVendor meridianVendor : allVendors){
            
            Stand stand = meridianVendor.m_Stand;
            
            if (stand != null) {
                        
                String category = null;
                if (stand.getCategory() != null && !stand.getCategory().equals("") ) {
                    category = stand.getCategory();
                } else if (m_ProductType == 1) {
                    category = "Express Pickup Stands";
                } else {
                    category = "Merchandise Pickup Stands";
                }
                
                SectionList sectionList = getSectionList(category);
                if(sectionList == null){
                    sectionList = new SectionList(category);
                    m_SectionsList.add(sectionList);
                }
                
                sectionList.addVendor(meridianVendor);
                m_PickupsCount++;
            }
        }
        buildContent();
    }
    

    /**
     * Linear search by exact, case-sensitive title; returns null for a null title or when no
     * section matches, which makes callers create a new section.
     */
    private SectionList getSectionList(String section) {
        if(section != null){
            for(SectionList sectionList : m_SectionsList){
                if(sectionList.m_Section != null && sectionList.m_Section.equals(section)){
                    return sectionList;
                }
            }
        }
        return null;
    }
    /**
     * Chooses the first available source: the live Meridian location, then the POI of the seat's
     * aisle, then the saved Meridian location. The result is converted by its runtime type: a
     * search result or a Placemark is wrapped from its placemark, a POI is wrapped directly, and a
     * MeridianLocation is returned as is. Any other type, or nothing found, gives null, which
     * makes loadMRContent skip the search.
     */
    private MeridianLocation getLocation() {
        Object location = Meridian.getInstance().getLocation();
        
        if (location == null) {
            Seat seat = Stadium.getInstance().getSeat();
            if(seat != null){
                location = Stadium.getInstance().getAislePOI(seat.getAisleUuid());

            }
            
            if (location == null) {
                location = Meridian.getInstance().getSavedLocation();
            }
            
        }
        
        Placemark placemark = null;
        
        if (location instanceof LocalSearchResult) {
            placemark = ((LocalSearchResult) location).getPlacemark();
        }else if(location instanceof POI){
            return new Meridian.Location(((POI) location));
        }else if (location instanceof MeridianLocation) {
            return (MeridianLocation) location;
        }
        else if (location instanceof Placemark){
            placemark = (Placemark) location;
        }

        if (placemark != null) {
            return new Meridian.Location(placemark);
        } else {
            return null;
        }
    }
    
    /**
     * Pickup rows carry their MeridianVendor as tag and open that stand's menu, passing the
     * walking time or 0 when the stand came from the unsorted path. Other rows carry an Integer
     * tag from Tag. The header image's Tag.Unknwon falls into the default case and does nothing.
     */
    @Override
    public void onClick(View view) {
        Object oTag = view.getTag();
        if (oTag instanceof MeridianVendor) {
        	MeridianVendor mv = (MeridianVendor)oTag;
            Stand stand = mv.m_Stand;
            LocalSearchResult lsr = mv.m_LocalSearchResult;
        	long time = lsr != null ? lsr.getTime() : 0;
        	
            pushContentPanel(new MenuPanel(getContext(), stand, time));
        } else if (oTag instanceof Integer){
            switch ((Integer)oTag) {
                case Tag.Orders:
                    orders();
                    break;
                case Tag.InSeat:
                    delivery();
                    break;
                case Tag.MoreStands:
                    openAllStands();
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * Opens the orders list on top of this panel; the meaning of the false flag belongs to
     * FoodOrdersPanel.
     */
    protected void orders() {
        pushContentPanel(new FoodOrdersPanel(getContext(), false));
    }


    /**
     * Rebuilds from the existing sections without refetching, so all pickup vendors appear and the
     * "more" row is gone.
     */
    protected void openAllStands() {
        m_IsPickupsOpen = true;
        buildContent();
    }
    
    /**
     * The first delivery tap requires a seat confirmation. Saving marks delivery as confirmed only
     * if a seat now exists and continues to the menu lookup either way. Completing just closes the
     * popup without opening a menu. Once confirmed, later taps go straight to
     * processDeliveryVendor.
     */
    protected void delivery() {
        if (!m_DeliverySeatConfirmed) {
            String title = "Before you order, please confirm your seat location for delivery!";
            MainActivity.getInstance().getMainFrame().showPopupPanel(new ProfileSeatPanel(getContext(), title, m_ProductType == 1 ? "food_delivery": "merchandise_delivery", new ProfileSeatPanel.Listener() {
                @Override 
                protected void onSave(ProfileSeatPanel sender) {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                    
                    m_DeliverySeatConfirmed = Stadium.getInstance().getSeat() != null;
                    processDeliveryVendor();
                }
                
                @Override
                protected void onComplete(ProfileSeatPanel sender) {
                    MainActivity.getInstance().getMainFrame().closePopupPanel();
                }
            }));
        } else {
            processDeliveryVendor();
        }
    }
    
    protected void processDeliveryVendor() {
        // The delivery stands are looked up again for the confirmed seat's aisle; the menu opens
        // once they have loaded.
        deliveryStands.clear();
        // Emptying the list lets the type 0 branch of ensureData issue a new request, and the flag
        // routes that response to didDeliveryVendorsSucceeded. If a delivery request was already
        // in flight, ensureData starts none for type 0, and the flag waits for that existing
        // response.
        m_WaitingDeliveryVendorsSuccess = true;
        ensureData();
        // No request was started, as for service type 1 or a seat without an aisle, so the result
        // is decided now from the empty list and the not-available alert appears.
        if (deliveryStandsRequest == null) {
            m_WaitingDeliveryVendorsSuccess = false;
            didDeliveryVendorsSucceeded();
        }
    }
    
    /**
     * Opens the menu of the first delivery stand with a walking time of 0, or shows the
     * not-available alert when the list is null or empty.
     */
    protected void didDeliveryVendorsSucceeded() {
        
        Stand deliveryStand = null;
        
        if (deliveryStands != null && deliveryStands.size() > 0) {
            deliveryStand = deliveryStands.get(0);
        }
        
        if (deliveryStand != null) {
            pushContentPanel(new MenuPanel(getContext(), deliveryStand, 0));
        } else {
            showNotAvailableDeliveryMessage();
        }
    }

    /**
     * The OK listener has an empty body; the dialog closes on the button press by itself, so the
     * alert is informational only.
     */
    protected void showNotAvailableDeliveryMessage() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        String title = String.format("In-seat delivery is not available for your seat");
        alert.setTitle(title);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }
    
    /**
     * Returns the content stack to this panel without animation. Vendor type 1 maps to card type 4
     * and vendor type 2 to card type 5, and only those two show a game day panel. A null order or
     * any other vendor type just returns to this panel.
     */
    public void orderComplete(Order order) {
        
        getContentPanelStack().popTo(this, false);
        
        int cardType = 0;
        int vendorType = order != null ? order.getVendorType() : 0;
        
        switch (vendorType) {
            case 1:
                cardType = 4;
                break;
            case 2:
                cardType = 5;
                break;
        }
        
        if (cardType != 0) {
            MainActivity.getInstance().getMainFrame().getMainPanel().showGameDayPanel(cardType, order);
        }
    }
    
    /**
     * Opens a stand's menu directly when pOIInfo is a JSON object whose "stand_uuid" resolves to a
     * vendor of this product type with service type 1. Otherwise it returns a pickup-only home
     * panel. When pOIInfo is not JSON, the lookup is done with a null uuid.
     */
    public static ContentPanel createPickupInitialPanel(Context context, int productType, Object pOIInfo) {
    	JSONObject jsonObject = null;
    	String standUuid = null;
    	
    	if(pOIInfo != null && pOIInfo instanceof JSONObject){
    		jsonObject = (JSONObject) pOIInfo;
    	}
    
    	if(jsonObject != null){
    		standUuid = Utils.JSON.optString(jsonObject, "stand_uuid", null);
    	}
    	
    	Stand testStand = Stadium.getInstance().getVendor(standUuid, productType, 1);
    	if(testStand != null) {
    		return new MenuPanel(context, testStand, 0);
    	} else {
    		return new FoodHomePanel(context, productType, 1);
    	}
    }
    
    
    /**
     * Integer tags set on rows and dispatched by onClick; pickup stand rows use a MeridianVendor
     * tag instead.
     */
    public static class Tag {
        public static final int Unknwon = 0;
        public static final int Orders = 1;
        public static final int InSeat = 2;
        public static final int MoreStands = 3;
    }
    
    /* Classes that hold vendors and classes that hold section lists */
	
	public static class MeridianVendor {
        /**
         * The stand is null when buildSortedData finds no stand for a result, and the search
         * result is null for vendors built by buildUnsortedData; each reader checks for the case
         * it can meet.
         */
        Stand m_Stand;
        LocalSearchResult m_LocalSearchResult;
        
        public MeridianVendor(Stand stand,LocalSearchResult lsr) {
            m_Stand = stand;
            m_LocalSearchResult = lsr;
        }
        
    }
    
    /**
     * One titled section of vendors, kept in the order addVendor receives them.
     */
    public static class SectionList {
        List<MeridianVendor> m_Vendors;
        String m_Section;
        
        public SectionList(String section) {
            m_Vendors = new ArrayList<FoodHomePanel.MeridianVendor>();
            m_Section = section;
        }

        public void addVendor(MeridianVendor vendor) {
            m_Vendors.add(vendor);
        }
    }
    
    /**
     * Puts complete vendors before incomplete ones. When both walking times are zero it orders by
     * numeric section and then name, otherwise by time ascending. Only one zero time still uses
     * the time rule: times 120 and 0 place the zero-time vendor first.
     */
    public static class MerdidianVendorComparator implements Comparator<MeridianVendor> {

        @Override
        public int compare(MeridianVendor lhs, MeridianVendor rhs) {
            
            int result = 0;
            
            // A null vendor compares equal to everything, so it stays wherever the sort leaves it.
            if(lhs == null || rhs == null){
                return result;
            }
            
            Stand v1 = lhs.m_Stand;
            Stand v2 = rhs.m_Stand;
            
            LocalSearchResult lsr1 = lhs.m_LocalSearchResult;
            LocalSearchResult lsr2 = rhs.m_LocalSearchResult;
            
            // A vendor with no stand or no search result sorts after every complete vendor.
            boolean missing1 = v1 == null || lsr1 == null;
            boolean missing2 = v2 == null || lsr2 == null;
            if (missing1 || missing2) {
                return missing1 == missing2 ? 0 : (missing1 ? 1 : -1);
            }
            
            long time1 = lsr1.getTime();
            long time2 = lsr2.getTime();
               
            if ( time1 == 0 && time2 == 0) {
                return compareByPOISectionAndName(v1, v2);
            } else {
                return compareByTime(time1, time2);
            }
        }
        
        /**
         * Ascending, so the smaller time, such as 60 before 300, comes first.
         */
        private int compareByTime(long time1, long time2) {
            
            if (time1 == time2) {
                return 0;
            }
            
            return time1 > time2 ?  1 : -1;
        }
        
        /**
         * Sections are compared as integers, so "9" sorts before "10", unlike string order. A null
         * or non-numeric section counts as 0 because Integer.parseInt throws NumberFormatException
         * for both, so such stands come before section 1. Equal sections fall through to the
         * display name.
         */
        private int compareByPOISectionAndName (Stand v1, Stand v2) {
            Integer poiSection1 = 0;
            Integer poiSection2 = 0;

            try {
            	// Each section is parsed on its own, so a non-numeric one stays 0 without
            	// affecting the other.
            	poiSection1 = Integer.parseInt(v1.getSection());
            } catch (NumberFormatException e) {
                // Non-numeric sections keep the default of 0
            }
            try {
            	poiSection2 = Integer.parseInt(v2.getSection());
            } catch (NumberFormatException e) {
                // Non-numeric sections keep the default of 0
            }
     
            // equals compares the boxed values; == on Integer objects would compare references for
            // values outside the small cached range.
            if(poiSection1.equals(poiSection2)) {
                return compareByName(v1, v2);
            }
            
            return poiSection1 > poiSection2 ? 1 : -1;
        }
        
        /**
         * String.compareTo orders by character code, so uppercase names sort before lowercase
         * ones; if either name is null the pair counts as equal.
         */
        private int compareByName(Stand v1, Stand v2) { 
            
            String name1 = v1.getDisplayName();
            String name2 = v2.getDisplayName();
            
            if (name1 != null && name2 != null) {
                return name1.compareTo(name2);
            }
            
            return 0;
        }
    }
    
    /**
     * Full-width header image whose height follows the configured image's ratio; the tag comes
     * from update, not from the constructor.
     */
    public static class FoodPrimaryToutListItemView extends ListItemView {

        protected ImageControl m_BackImageView;
        protected boolean loaded;
        
        public FoodPrimaryToutListItemView(Context context, int tag, OnClickListener listener) {
            super(context);
            
            Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("food_home_express_pickup_tout");
            m_BackImageView = ImageControl.create(this, ScaleType.CENTER_CROP, imageSpec);
        }
        
        /**
         * Height is width times the image's height ratio, rounded; a 1080 px width with a ratio of
         * 0.5 gives 540 px.
         */
        @Override 
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
  
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = (int)Math.round(contentWidth * m_BackImageView.getHeightRatio());
            
            setMeasuredDimension(contentWidth, contentHeight);
        }
        
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {

            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;
            
            m_BackImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_BackImageView.layout(x, y, x + w, y + h);
        }
        
        protected void updateToutImage() {
            
            m_BackImageView.update();
        }

        /**
         * The loaded flag makes the tag and image load happen once per view instance, so later
         * update calls leave the image untouched.
         */
        @Override
        public void update(BaseDataType data) {
            
            if (!loaded && data != null && data instanceof Item) {
                Item item = (Item)data;
                
                setTag(item.m_Tag);
                
                updateToutImage();
                
                loaded = true;
            }
        }
        
        /**
         * Each row Item class in this panel returns its own getType value, from 2 here to 8 for
         * the "more" row.
         */
        private static class Item extends BaseDataType {
    
            public int m_Tag;
            
            public Item(int tag) {
                super();
                
                m_Tag = tag;
            }
            
            @Override
            public ListItemView create(Context context, OnClickListener listener) {
                return new FoodPrimaryToutListItemView(context, m_Tag, listener);
            }
            
            @Override
            public int getType() {
                return 2;
            }
        }
    }
    
    /**
     * Rounded white row with an orders icon, the count drawn over the icon, a title and an arrow.
     * It measures to zero height when there are no orders.
     */
    public static class OrdersEntryListItemView extends ListItemView {

        protected int m_BackPanelRadius = 5;
        
        protected int m_ContentH = 75;
        
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;

        protected int m_OrdersCount;
        
        protected RoundedRectControl m_BackPanel;
        protected ImageView m_IconView;
        protected TextView m_TitleView;
        protected TextView m_CountView;
        protected ImageView m_ArrowView;
        
        /**
         * The count is stored before onMeasure can run, because it decides whether the row has any
         * height.
         */
        public OrdersEntryListItemView(Context context, int tag, int ordersCount, OnClickListener listner) {
            super(context);

            m_OrdersCount = ordersCount;
            
            m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, 0xFFFFFFFF);
            m_IconView = Utils.Icon.create(this, R.drawable.orders_count_45x45);
            m_TitleView = Utils.Label.create(this, "Today's Orders", 24, 0xFF191919, 16, true);
            m_CountView = Utils.Label.create(this, String.valueOf(m_OrdersCount), 12, 0xFFAA0000, 16);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
            
            setTag(tag);
            setOnClickListener(listner);
        }

        /**
         * Relayouts with the current size because a new title can change the measured title
         * height.
         */
        public void setTitle(String title) {
            
            m_TitleView.setText(title);
            doLayout(getWidth(), getHeight());
        }
        
        public void setTitle(String title, String subtitle) {
            
            // The subtitle is appended in grey through HTML markup, so both strings are parsed as
            // HTML.
            Spanned titleText = Html.fromHtml(title + "<font color='#6A6A6A'>" + subtitle + "</font>");
            m_TitleView.setText(titleText);
            doLayout(getWidth(), getHeight());
        }
        
        @Override 
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
  
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = 0;
            // A count of 0 gives zero height, which hides the row while keeping it in the list.
            if (m_OrdersCount > 0) {
                contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
            }
            
            setMeasuredDimension(contentWidth, contentHeight);
        }
        
        /**
         * The icon sits at the left gutter with the count centred over it, and the title fills
         * what the icon, two inner gutters and the arrow leave. For example, w 1000 with icon 45,
         * gutter 15 and arrow 8 gives a 917 px title. The arrow follows directly after the title.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {

            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;
            
            int outerGutterX = Screen.ddpX(m_OuterGutterX); 
            int innerGutterX = Screen.ddpX(m_InnerGutterX); 

            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            m_BackPanel.layout(x, y, x + w, y + h);
            
            m_IconView.measure(0, 0);
            int iconViewH = m_IconView.getMeasuredHeight();
            int iconViewW = m_IconView.getMeasuredWidth();
            
            int iconViewX = x;
            int iconViewY = y + (h - iconViewH) / 2;
            m_IconView.layout(iconViewX, iconViewY, iconViewX + iconViewW, iconViewY + iconViewH);
            
            m_CountView.measure(0, 0);
            int countViewW = m_CountView.getMeasuredWidth();
            int countViewH = m_CountView.getMeasuredHeight();
        
            int countViewX = iconViewX + (iconViewW - countViewW) / 2;
            int countViewY = iconViewY + (iconViewH - countViewH) / 2;
            m_CountView.layout(countViewX, countViewY, countViewX + countViewW, countViewY + countViewH);
            
            m_ArrowView.measure(0, 0);
            int arrowViewW = m_ArrowView.getMeasuredWidth();
            int arrowViewH = m_ArrowView.getMeasuredHeight();
            
            int titleViewW = Math.max(w - iconViewW - innerGutterX - arrowViewW - innerGutterX, 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleViewW, MeasureSpec.AT_MOST), 0);
            int titleViewH = m_TitleView.getMeasuredHeight();
            
            int titleViewX = x + iconViewW + innerGutterX;
            int titleViewY = y + (h - titleViewH) / 2;
            m_TitleView.layout(titleViewX, titleViewY, titleViewX + titleViewW, titleViewY + titleViewH);
            
            int arrowViewX = titleViewX + titleViewW;
            int arrowViewY = y + (h - arrowViewH) / 2;
            m_ArrowView.layout(arrowViewX, arrowViewY, arrowViewX + arrowViewW, arrowViewY + arrowViewH);
        }

        /**
         * Takes the count and tag from the item and relayouts; the height decided in onMeasure is
         * not recalculated here.
         */
        @Override
        public void update(BaseDataType data) {
            
            if (data != null && data instanceof Item) {
                Item item = (Item)data;
                
                m_OrdersCount = item.m_Count;
                m_CountView.setText(String.valueOf(m_OrdersCount));
                
                setTag(item.m_Tag);
                
                doLayout();
            }
        }
        
        private static class Item extends BaseDataType {
    
            public int m_Tag;
            public int m_Count;
            
            public Item(int tag, int count) {
                super();
                
                m_Tag = tag;
                m_Count = count;
            }
           
            @Override
            public ListItemView create(Context context, OnClickListener listener) {
                return new OrdersEntryListItemView(context, m_Tag, m_Count, listener);
            }
            
            @Override
            public int getType() {
                return 3;
            }
        }
    }
    
    /**
     * Single text row centred within side gutters, as tall as its wrapped text.
     */
    public static class TextListItemView extends ListItemView {

        protected int m_OuterGutterX = 10;
        protected TextView m_TitleView;
        
        public TextListItemView(Context context, String title, int textSize, int textColor, int fontStyle) {
            super(context);
            m_TitleView = Utils.Label.create(this, title, textSize, textColor, fontStyle, Gravity.CENTER, true);
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);

            // Text may wrap within the width minus both gutters, clamped at 0 for very narrow
            // rows.
            int w = Math.max(contentWidth - Screen.ddpX(m_OuterGutterX) * 2, 0);
            
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            
            int contentHeight = m_TitleView.getMeasuredHeight();
            
            setMeasuredDimension(contentWidth, contentHeight);
        }
        
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {

            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;
            
            int titleW = m_TitleView.getMeasuredWidth();
            int titleH = m_TitleView.getMeasuredHeight();
            
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            
            // Centres the measured text between the gutters and never starts it left of the
            // gutter; w 1000, gutter 10 and text 400 give x = 10 + (980 − 400) / 2 = 300.
            x = outerGutterX + Math.max(((Math.max(w - outerGutterX * 2, 0) - titleW) / 2), 0);
            y = Math.max(((h - titleH) / 2), 0);
            
            m_TitleView.layout(x, y, x + titleW, y + titleH);
        }

        /**
         * All four attributes come from the item, so the row shows that item's text and style
         * whatever values it was built with.
         */
        @Override
        public void update(BaseDataType data) {
            
            if (data != null && data instanceof Item) {
                Item item = (Item)data;
                
               m_TitleView.setText(item.m_Title);
               m_TitleView.setTextColor(item.m_Color);
               Utils.Label.setTextSize(m_TitleView, item.m_Size);
               Utils.Label.setFontStyle(m_TitleView, item.m_FontStyle);
            }
        }
        
        public static class Item extends BaseDataType {
    
            public String m_Title;
            public int m_Size;
            public int m_Color;
            public int m_FontStyle;
            
            public Item(String title, int size, int color, int fontStyle) {
                super();
                
                m_Title = title;
                m_Size = size;
                m_Color = color;
                m_FontStyle = fontStyle;
            }
           
            @Override
            public ListItemView create(Context context, OnClickListener listener) {
                return new TextListItemView(context, m_Title, m_Size, m_Color, m_FontStyle);
            }
            
            @Override
            public int getType() {
                return 4;
            }
        }
    }
    
    /**
     * Dark gradient band rounded at the top, with a white left-aligned title shown in uppercase.
     */
    public static class HeadingListItemView extends ListItemView {

        protected int m_BackPanelRadius = 5;
        
        protected int m_ContentH = 60;
        
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 20;

        protected View m_BackPanel;
        protected TextView m_TitleView;
        
        public HeadingListItemView(Context context, String title) {
            super(context);
            
            m_BackPanel = new View(context);
            Drawables.setHorizontalGradient(m_BackPanel, 0xFF292B2E, 0xFF212124, m_BackPanelRadius, Drawables.Rounding.TOP);
            addView(m_BackPanel);
            
            m_TitleView = Utils.Label.create(this, title, 22, 0xFFFFFFFF, 16, Gravity.CENTER);
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

            setMeasuredDimension(contentWidth, contentHeight);
        }
        
        /**
         * Title starts one inner gutter inside the band and is vertically centred; it may be
         * measured up to the full band width.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {

            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;
            
            int outerGutterX = Screen.ddpX(m_OuterGutterX); 
            int innerGutterX = Screen.ddpX(m_InnerGutterX); 

            x += outerGutterX;
            w = Math.max(w - outerGutterX * 2, 0);

            m_BackPanel.layout(x, y, x + w, y + h);
            
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int titleViewW = m_TitleView.getMeasuredWidth();
            int titleViewH = m_TitleView.getMeasuredHeight();
            
            int titleViewX = x + innerGutterX;
            int titleViewY = y + (h - titleViewH) / 2;
            m_TitleView.layout(titleViewX, titleViewY, titleViewX + titleViewW, titleViewY + titleViewH);
        }
        
        /**
         * toUpperCase without a Locale uses the device default locale, which is the lint warning
         * being suppressed.
         */
        @Override
        @SuppressLint("DefaultLocale")
        public void update(BaseDataType data) {
            
            if (data != null && data instanceof Item) {
                Item item = (Item)data;
           
                String title = item.m_Title != null ? item.m_Title.toUpperCase() : null;
                m_TitleView.setText(title);
            }
        }
        
        public static class Item extends BaseDataType {
    
            public String m_Title;
            
            public Item(String title) {
                super();
           
                m_Title = title;
            }
           
            @Override
            public ListItemView create(Context context, OnClickListener listener) {
                return new HeadingListItemView(context, m_Title);
            }
            
            @Override
            public int getType() {
                return 5;
            }
        }
    }
    
    /**
     * Stand card with a full-size image and a lower info band. The band shows the name, the
     * section, express and walkup crowd indicators, and the walking time with a walking icon.
     */
    public static class StandPickupListItemView extends ListItemView {

        protected Stand m_Stand;
        
        protected int m_BackPanelRadius = 5;
        
        protected int m_ContentH = 235;
        
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;    
        protected int m_InnerGutterY = 3;  
        
        /**
         * Share of the row height given to the bottom info band; a 235 px row gives a band of
         * about 92 px.
         */
        protected double m_InfoElementsHeightRatio = 0.393;
       
        protected int m_IconSize = 16;

        protected View m_BackPanel;
        protected ImageControl m_ImageControl;
        protected TextView m_TitleView;
        protected TextView m_LocatedView;
        protected TextView m_DescriptionViewExpress;
        protected TextView m_CrowdViewExpress;
        protected ImageView m_ArrowView;
        protected ImageView m_IconDotViewExpress;
        protected TextView m_DescriptionViewWalkup;
        protected TextView m_CrowdViewWalkup;
        protected ImageView m_IconDotViewWalkup; 
        protected ImageView m_WalkManView;
        protected TextView m_TimeValueView;
        protected TextView m_TimeLabelView;
               
        public StandPickupListItemView(Context context, OnClickListener listner) {
            super(context);
            
            m_BackPanel = Utils.Layer.create(this, 0xFFE2E4E5);
            m_ImageControl = ImageControl.create(this, ScaleType.CENTER_CROP);
            m_TitleView = Utils.Label.create(this, "", 22, 0xFF1D1F21, 16);
            m_LocatedView = Utils.Label.create(this, "", 20, 0xFF777777, 6);
            m_DescriptionViewExpress = Utils.Label.create(this, "", 16, 0xFF777777, 6);
            m_CrowdViewExpress = Utils.Label.create(this, "", 16, 0xFF777777, 6);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
            m_IconDotViewExpress = Utils.Icon.create(this);
            m_DescriptionViewWalkup = Utils.Label.create(this, "", 16, 0xFF777777, 6);
            m_CrowdViewWalkup = Utils.Label.create(this, "", 16, 0xFF777777, 6);
            m_IconDotViewWalkup = Utils.Icon.create(this);

            m_WalkManView = Utils.Icon.create(this, R.drawable.walk_icon, ScaleType.FIT_CENTER);
            m_TimeValueView = Utils.Label.create(this, "", 20, 0xFF777777, 16);
            m_TimeLabelView = Utils.Label.create(this, "min", 19, 0xFF777777, 16);
            
            setOnClickListener(listner);
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
            
            setMeasuredDimension(contentWidth, contentHeight);
        }
        
        /**
         * The image fills the card, and the info block is vertically centred inside the bottom
         * band. The walkup column starts one third of the card width to the right, and the arrow
         * and time are right-aligned within the band.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {

            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;
            
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            
            x += outerGutterX;
            
            w = Math.max(w - outerGutterX * 2, 0);
            
            m_BackPanel.layout(x, y, x + w, y + h);
   
            m_ImageControl.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_ImageControl.layout(x, y, x + w, y + h);
            
            x += innerGutterX;
            
            m_TitleView.measure(0, 0);
            int handViewW = m_TitleView.getMeasuredWidth();
            int handViewH = m_TitleView.getMeasuredHeight();
            
            m_LocatedView.measure(0, 0);
            int locViewW = m_LocatedView.getMeasuredWidth();
            int locViewH = m_LocatedView.getMeasuredHeight();
            
            m_DescriptionViewExpress.measure(0, 0);
            int dViewEW = m_DescriptionViewExpress.getMeasuredWidth();
            int dViewEH = m_DescriptionViewExpress.getMeasuredHeight();
            
            m_DescriptionViewWalkup.measure(0, 0);
            int dViewWW = m_DescriptionViewWalkup.getMeasuredWidth();
            int dViewWH = m_DescriptionViewWalkup.getMeasuredHeight();
            
            m_IconDotViewExpress.measure(0, 0);

            m_CrowdViewExpress.measure(0, 0);

            m_IconDotViewWalkup.measure(0, 0);
            int iconViewWW = m_IconDotViewWalkup.getMeasuredWidth();
            int iconViewWH = m_IconDotViewWalkup.getMeasuredHeight();
            
            m_CrowdViewWalkup.measure(0, 0);
            int cViewWW = m_CrowdViewWalkup.getMeasuredWidth();
            int cViewWH = m_CrowdViewWalkup.getMeasuredHeight();
            
            m_ArrowView.measure(0, 0);
            int arrowW = m_ArrowView.getMeasuredWidth();
            int arrowH = m_ArrowView.getMeasuredHeight();

            m_TimeLabelView.measure(0, 0);
            int timeLabelW = m_TimeLabelView.getMeasuredWidth();
            int timeLabelH = m_TimeLabelView.getMeasuredHeight();
            
            m_TimeValueView.measure(0, 0);
            int timeValueViewW = m_TimeValueView.getMeasuredWidth();
            int timeValueViewH = m_TimeValueView.getMeasuredHeight();
            
            int infoElementsViewH = (int)(contentHeight * m_InfoElementsHeightRatio);
            
            // Total height of the stacked info lines, used to centre them in the band. A 500 px
            // row has a 196 px band, so a 120 px block starts at 500 − 196 + (98 − 60) = 342.
            int realInfoViewH = Screen.ddpY(7) + handViewH + dViewEH + Screen.ddpY(m_InnerGutterY) + iconViewWH;
            
            y = h - infoElementsViewH + (infoElementsViewH / 2 - realInfoViewH / 2);
            // The walking icon starts below where the time label would sit if placed at the
            // block's top line.
            int manY = y + timeLabelH;
            
            m_TitleView.layout(x, y, x + handViewW, y + handViewH);
            
            x += Screen.ddpX(3) + handViewW;
            
            // The section text is bottom-aligned with the name, placed just right of it.
            int locatedY = y + (handViewH - locViewH);
            m_LocatedView.layout(x, locatedY, x + locViewW, locatedY + locViewH);
            
            x -= Screen.ddpX(3) + handViewW;
            y += Math.max(handViewH, locViewH) + Screen.ddpY(7);
            m_DescriptionViewExpress.layout(x, y, x + dViewEW, y + dViewEH);
  
            int wedthKind = x + w / 3;
            m_DescriptionViewWalkup.layout(wedthKind, y, wedthKind + dViewWW, y + dViewWH);
            
            // The express description's height is added only when it has width, so empty text does
            // not leave a gap.
            y += Screen.ddpY(m_InnerGutterY) + (dViewEW > 0 ? dViewEH : 0);
            // The express crowd text reuses the walkup dot's width and the walkup crowd text's
            // size for its position.
            x += Screen.ddpX(5) + iconViewWW;
            m_CrowdViewExpress.layout(x, y, x + cViewWW, y + cViewWH);

            x -= Screen.ddpX(5) + iconViewWW;
            int dotY = y + (cViewWH - iconViewWH) / 2;
            m_IconDotViewExpress.layout(x, dotY, x + iconViewWW, dotY + iconViewWH);
            
            
            x = wedthKind;
            x += Screen.ddpX(5) + iconViewWW;
            m_CrowdViewWalkup.layout(x, y, x + cViewWW, y + cViewWH);
                 
            // Top of the time label, chosen so its bottom lines up with the bottom of the crowd
            // text row.
            int timMasY = y - (timeLabelH - cViewWH);
            x -= Screen.ddpX(5) + iconViewWW;
            y += (cViewWH - iconViewWH) / 2;
            m_IconDotViewWalkup.layout(x, y, x + iconViewWW, y + iconViewWH);
            
            // Arrow sits at the right inner gutter, vertically centred in the band.
            x = contentWidth - outerGutterX - innerGutterX - arrowW;
            y = h - infoElementsViewH;
            int aroowY = infoElementsViewH / 2 + y - arrowH / 2;
            
            m_ArrowView.layout(x, aroowY, x + arrowW, aroowY + arrowH);
            
            // Time label goes one inner gutter left of the arrow, with the value 3 dp left of the
            // label.
            x =  x - innerGutterX - timeLabelW;
            y = timMasY;
            m_TimeLabelView.layout(x, y, x + timeLabelW, y + timeLabelH);
            
            x = x - Screen.ddpX(3) - timeValueViewW;
            m_TimeValueView.layout(x, y, x + timeValueViewW, y + timeValueViewH);
            
            // The walking icon spans the combined width of value and label and fills the height
            // from manY down to the time label.
            int dyY = x;
            int dyX = Screen.ddpX(3) + timeLabelW + timeValueViewW;
            int dyH = y - manY;
            
            m_WalkManView.layout(dyY, manY, dyY + dyX, manY + dyH);
        }

        /**
         * Expects a vendor with a non-null stand; addPickupVendors only adds such vendors.
         */
        @Override
        public void update(BaseDataType data) {
            
            if (data != null && data instanceof Item) {
                Item item = (Item)data;
                MeridianVendor mv = item.m_MeridianVendor;

                    m_Stand = mv.m_Stand;
                    
                    // The vendor becomes the tag so onClick can open this stand's menu with its
                    // walking time.
                    setTag(mv);
                                

                    // Only rows marked for rounding get bottom corners: the last of a section, or
                    // the third row before a "more" row.
                    int backRadius =  item.m_IsRounding ? m_BackPanelRadius : 0 ;
                    Drawables.setRounded(m_BackPanel, 0xFFE2E4E5, backRadius, Drawables.Rounding.BOTTOM);
                    m_ImageControl.setRounding(backRadius);
                    
                    m_ImageControl.update(m_Stand.getStandImageUrl());
             
                    int crowdImage = R.drawable.crowd_green;
                    String crowdText  = "Short Line";
                  
                    // 1 maps to green "Short Line", 2 to yellow "Moderate Line" and 3 to red "Long
                    // Line"; any other value shows as short. The express value below uses the same
                    // mapping.
                    switch (m_Stand.getWalkupCrowdedness()) {
                    case 1:
                        crowdImage = R.drawable.crowd_green;
                        crowdText  = "Short Line";
                        break;
                    case 2:
                        crowdImage = R.drawable.crowd_yellow;
                        crowdText = "Moderate Line";
                        break;
                    case 3:
                        crowdImage = R.drawable.crowd_red;
                        crowdText = "Long Line";
                        break;
                    default:
                        crowdImage = R.drawable.crowd_green;
                        crowdText = "Short Line";
                        break;
                    }
                    
                    // The section line stays empty when the stand has no section.
                    String sec = "";
                    if(m_Stand.getSection() != null)
                    	sec = "located near section "+m_Stand.getSection();
                    
                    m_LocatedView.setText(sec);
                    m_TitleView.setText(Html.fromHtml("<b>" + m_Stand.getDisplayName() + "</b>"));
                    
                    m_IconDotViewWalkup.setImageResource(crowdImage);
                    m_DescriptionViewWalkup.setText("Walkup");
                    m_CrowdViewWalkup.setText(crowdText);
                    
                    switch (m_Stand.getExpressCrowdedness()) {
                    case 1:
                        crowdImage = R.drawable.crowd_green;
                        crowdText  = "Short Line";
                        break;
                    case 2:
                        crowdImage = R.drawable.crowd_yellow;
                        crowdText = "Moderate Line";
                        break;
                    case 3:
                        crowdImage = R.drawable.crowd_red;
                        crowdText = "Long Line";
                        break;
                    default:
                        crowdImage = R.drawable.crowd_green;
                        crowdText = "Short Line";
                        break;
                    }
                    m_IconDotViewExpress.setImageResource(crowdImage);
                    m_DescriptionViewExpress.setText(item.productType == 1 ? "Express Pickup" : "Merchandise Pickup");
                    m_CrowdViewExpress.setText(crowdText);

                    // Stands built without search results have time 0, which hides the walking
                    // time, label and icon.
                    LocalSearchResult lsr = mv.m_LocalSearchResult;
                    long time = lsr != null ? lsr.getTime() : 0;
                    m_TimeValueView.setText(Utils.DateTime.getWalkMins(time));
                    m_TimeValueView.setVisibility(time == 0 ? View.GONE : View.VISIBLE);
                    m_TimeLabelView.setVisibility(time == 0 ? View.GONE : View.VISIBLE);
                    m_WalkManView.setVisibility(time == 0 ? View.GONE : View.VISIBLE);
            }
        }
        
        /**
         * Row data for one pickup stand; isRounding and productType are decided by
         * addPickupVendors.
         */
        public static class Item extends BaseDataType {
    
            public MeridianVendor m_MeridianVendor;
            public boolean m_IsRounding;
            public int productType;

            public Item(MeridianVendor mv, boolean isRounding, int productType) {
                super();
                
                m_MeridianVendor = mv;
                m_IsRounding = isRounding;
                this.productType = productType;
            }
           
            @Override
            public ListItemView create(Context context, OnClickListener listener) {
                return new StandPickupListItemView(context, listener);
            }
            
            @Override
            public int getType() {
                return 6;
            }
        }        
    }
    
    /**
     * Delivery card showing a configured image and an arrow, with its height tied to its inner
     * width.
     */
    public static class StandDeliveryListItemView extends ListItemView {

        protected boolean loaded;
        protected int m_BackPanelRadius = 5;
        
        protected double m_ContentHRatio = 0.61;
        
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;    
        

        protected View m_BackPanel;
        protected ImageControl m_ImageControl;
        protected TextView m_TitleView;
        protected TextView m_DescriptionView;
        protected ImageView m_ArrowView;
        
        public StandDeliveryListItemView(Context context, int tag, OnClickListener listner) {
            super(context);
            
            m_BackPanel = Utils.Layer.create(this, 0xFFE2E4E5);
            m_ImageControl = ImageControl.create(this, ScaleType.CENTER_CROP);
            
            m_TitleView = Utils.Label.create(this, "", 22, 0xFF191919, 18);
            m_DescriptionView = Utils.Label.create(this, "", 16, 0xFF191919, 16, true);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
            
            setTag(tag);
            setOnClickListener(listner);
        }
        
        /**
         * Height is 0.61 of the width inside the gutters; an inner width of 1000 px gives 610 px.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            
            int w = Math.max(contentWidth - outerGutterX * 2, 0);
            int contentHeight = (int)(w * m_ContentHRatio);
            
            setMeasuredDimension(contentWidth, contentHeight);
        }
        
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {

            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;
            
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            
            x += outerGutterX;
            
            w = Math.max(w - outerGutterX * 2, 0);
            
            m_BackPanel.layout(x, y, x + w, y + h);
            
            m_ImageControl.measure(0, 0);
            m_ImageControl.layout(x, y, x + w, y + h);
            
            m_ArrowView.measure(0, 0);
            int arrowW = m_ArrowView.getMeasuredWidth();
            int arrowH = m_ArrowView.getMeasuredHeight();
            
            int innerGutterX = Screen.ddpX(m_InnerGutterX); 
            w -= innerGutterX;
            
            int positionH = Math.max(w - arrowW - innerGutterX, 0);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(positionH, MeasureSpec.AT_MOST), 0);
            int positionW = m_TitleView.getMeasuredHeight();
            
            int dW = w / 4 * 3;
            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(dW, MeasureSpec.AT_MOST), 0);
            int dH = m_DescriptionView.getMeasuredHeight();
            
            x += innerGutterX;
            y += outerGutterX * 2;
            m_TitleView.layout(x, y, x + positionH, y + positionW);
            m_DescriptionView.layout(x, y + positionW, x + dW, y + positionW + dH);
            
            x += positionH;
            y = (int) (contentHeight - contentHeight * 0.11 - arrowH / 2);
            m_ArrowView.layout(x, y, x + arrowW, y + arrowH);
        }

        /**
         * The loaded flag sets the tag and loads the configured delivery image only once per view
         * instance.
         */
        @Override
        public void update(BaseDataType data) {
            
            if (data != null && data instanceof Item) {
                Item item = (Item)data;
                
                if(!loaded){

                    setTag(item.m_Tag);
                    
                    Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("food_home_inseat_delivery_tout");
                    m_ImageControl.update(imageSpec.getAbsoluteUrl());
                    loaded = true;
                }
            }
        }
        
        /**
         * Row data for one delivery row; only the tag reaches the view.
         */
        public static class Item extends BaseDataType {
    
            public int m_Tag;
            public Stand stand;
            
            public Item(int tag, Stand stand) {
                super();
                m_Tag = tag;
            }
           
            @Override
            public ListItemView create(Context context, OnClickListener listener) {
                return new StandDeliveryListItemView(context, m_Tag, listener);
            }
            
            @Override
            public int getType() {
                return 7;
            }
        }
    }
    
    /**
     * Rounded white row with a plus icon and a count of hidden pickup stands; tapping it calls
     * openAllStands through Tag.MoreStands.
     */
    public static class MoreListItemView extends ListItemView {

        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;    
        protected int m_ContentHeight = 60;
        
        protected View m_BackPanel;
        protected ImageView m_PlusBtnImage;
        protected TextView m_TitleView;
        
        public MoreListItemView(Context context, OnClickListener listener) {
            super(context, listener);
            
            setOnClickListener(listener);
            
            m_BackPanel = Utils.Layer.create(this, 0xFFFFFFFF);
            Drawables.setRounded(m_BackPanel, 0xFFFFFFFF, 5);
            
            m_PlusBtnImage = Utils.Icon.create(this, R.drawable.button_cart_entry_plus_enabled);
             m_TitleView = Utils.Label.create(this, "", 22, 0xFF191919, 16, Gravity.CENTER, true);
        }
        
        /**
         * Fixed 60-unit height scaled by Screen.ddpY, without the getViewHeight adjustment the
         * other fixed rows use.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(m_ContentHeight);
            
            setMeasuredDimension(contentWidth, contentHeight);
        }
        
        
        /**
         * The plus icon sits one inner gutter in and is vertically centred, and the title follows
         * one gutter after it. The title may use the card width minus three gutters and the icon:
         * 1000 px with 15 px gutters and a 40 px icon leaves 915 px.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {

            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;
            
            int outerGutterX = Screen.ddpX(m_OuterGutterX);
            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            
            x += outerGutterX;
            
            w = Math.max(w - outerGutterX * 2, 0);
            
            m_BackPanel.layout(x, y, x + w, y + h);
        
            x += innerGutterX;
            
            m_PlusBtnImage.measure(0, 0);
            int btnW = m_PlusBtnImage.getMeasuredWidth();
            int btnH = m_PlusBtnImage.getMeasuredHeight();
            
            y = h / 2 - btnH / 2;
            m_PlusBtnImage.layout(x, y, x+ btnW, y + btnH);
            
            x += innerGutterX + btnW;
            
            int handViewW = w - (innerGutterX * 3 + btnW);
            
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(handViewW, MeasureSpec.AT_MOST), 0);
            int titleViewW = m_TitleView.getMeasuredWidth();
            int titleViewH = m_TitleView.getMeasuredHeight();
            
            y = h / 2 - titleViewH / 2;
            m_TitleView.layout(x, y, x+ titleViewW, y + titleViewH);
            
        }
        
        /**
         * Builds the text from the count, such as "5 more Express Pickup stands available" for
         * food, and relayouts because the text width changes.
         */
        @Override
        public void update(BaseDataType data) {
            
            if (data != null && data instanceof Item) {
                Item item = (Item)data;
                
                
                m_TitleView.setText(item.m_StandsCount + (item.productType == 1 ? " more Express Pickup stands available" :  " more Merchandise Pickup stands available"));
                setTag(item.m_Tag);
                
                doLayout();
            }
        }
        
        /**
         * Carries the number of hidden stands as m_PickupsCount minus the three shown.
         */
        private static class Item extends BaseDataType {
    
            public int m_Tag;
            public int m_StandsCount;
            public int productType;
            
            public Item(int tag, int standsCount, int productType) {
                super();
                
                m_Tag = tag;
                m_StandsCount = standsCount;
                this.productType = productType;
            }
            
            @Override
            public ListItemView create(Context context, OnClickListener listener) {
                return new MoreListItemView(context, listener);
            }
            
            @Override
            public int getType() {
                return 8;
            }
        }
    }
    
    /**
     * Loading, succeeded and failed codes added to the DataActivity.Status values.
     */
    public static class Status extends DataActivity.Status {
        public static final int Loading = 1;
        public static final int Succeeded = 2;
        public static final int Failed = 3;
    }
}
