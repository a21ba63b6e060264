/*
 * Shows a food stand's ordering screen: it finds a stand, loads that stand's menus over HTTP, then
 * fills a list with a tout image, a stand info row, products grouped by category, an order summary
 * and an optional directions row. activate registers the cart listener and calls ensureContent,
 * which starts the stand and menus requests it still needs; their callbacks store the results and
 * call ensureContent or updateContent again. updateContent then shows a loading text, a status
 * message or the built list. One Cart per panel holds the selected menu, stand and quantities, and
 * the header bar and list rows all read from it. deactivate cancels any pending request, and back
 * navigation may ask before dropping a selection.
 */
package com.cynetor.stadium.ui.food;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.Cart;
import com.cynetor.stadium.data.stadium.Menu;
import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.data.stadium.POI;
import com.cynetor.stadium.data.stadium.Product;
import com.cynetor.stadium.data.stadium.ProductGroup;
import com.cynetor.stadium.data.stadium.ProductInfo;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.data.stadium.Stand;
import com.cynetor.stadium.ui.controls.CartButtonControl;
import com.cynetor.stadium.ui.controls.CornerTriangleControl;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.controls.LoadingControl;
import com.cynetor.stadium.ui.controls.RoundedCornerControl;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.ui.explore.ExploreStadiumNavigatePanel;
import com.cynetor.stadium.ui.profile.ProfileSeatPanel;
import com.cynetor.stadium.utils.Drawables;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel that drives the request chain and list building, and also serves as the click target that
 * routes row taps by their view tag.
 */
public class MenuPanel extends ContentPanel
	implements  View.OnClickListener
{

    /**
     * Pending stand lookup. It is non-null only between sending and didLoadStands or deactivate.
     * ensureContent reads null as "not pending", and updateContent reads non-null as "show the
     * stand loading text".
     */
    private Http.JsonRequest standsRequest;
    /**
     * Pending stand-menus request, with the same life cycle as standsRequest: it is set when
     * queued and cleared in didLoadStandMenu or deactivate.
     */
    private Http.JsonRequest menusRequest;
    /**
     * Cart total quantity taken right after an order being edited is copied into the cart.
     * onBackPressed compares the current total against it to tell whether the order was changed.
     */
    private int updateOrderItems;
	/**
	 * Row data for the list. It is rebuilt from scratch by buildMenuProductsContent or
	 * buildMenusListContent and handed to m_ListAdaptor.Update.
	 */
	protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
	private Stand stand;
	/**
	 * Empty until a 200 menus response carries a stand_menus array, and cleared when that request
	 * fails. An empty list together with a null menu is what lets ensureContent send the menus
	 * request.
	 */
	private Menu.List menus = new Menu.List();
	/**
	 * Selected menu. When it is null but menus is not empty, buildContent lists the menus instead
	 * of products. When it is set at construction, no menus request is ever sent.
	 */
	private Menu menu;
	/**
	 * Stand uuid from the caller, or copied from stand in the constructor. It counts as "stand
	 * known" even while stand is still null.
	 */
	private String standUuid;
	/**
	 * Preferred menu to select once the menus arrive; it is checked before every other selection
	 * rule in didLoadStandMenu.
	 */
	private String standMenuUuid;
	/**
	 * Existing order being edited. Its stand menu uuid helps pick the menu, its items are copied
	 * into the cart in buildContent, and it changes when onBackPressed asks for confirmation.
	 */
	private Order updateOrder;
	/**
	 * Walk distance handed to the stand info row; a value of 0 hides the walk time there.
	 */
	protected long distance;
	/**
	 * Created fresh in the constructor for each panel, including panels pushed from the menus
	 * list. It is shared with the row views and with the product, cart and checkout panels pushed
	 * from here.
	 */
	protected Cart cart;
	protected FoodMenuHeaderBar m_HeaderBar;
	protected ListViewAdapter m_ListAdaptor;
	protected ListView m_ListView;
	protected TextView m_StatusLabel;
	protected LoadingControl loadingControl;
	/**
	 * 0 means not given. ensureContent starts a stand lookup only when both serviceType and
	 * productType are nonzero and no stand or uuid is known. Type 1 is handled as Express Pickup
	 * and type 2 as in-seat delivery.
	 */
	private int serviceType;
	private int productType;
	/**
	 * Set after the first buildContent that has a menu, whether or not an alert was shown, so the
	 * warning check runs once per panel.
	 */
	private boolean warningReported;
	/**
	 * Set once a seat has been saved from the confirmSeat popup, so ensureContent does not open
	 * that popup again.
	 */
	private boolean seatConfirmed;
	
	/**
	 * Tags set on row views. onClick opens navigation for DIRECTION and the orders panel for
	 * ORDERS.
	 */
	public static enum Tag
	{
	    UNKNOWN,ORDERS, DIRECTION
	}

    /**
     * True once the user has accepted losing the selection, and also set by buildMenusListContent.
     * isOrderLossConfirmed reads it to skip the back prompt.
     */
    private boolean mConfirmOrderLoss = false;

	/**
	 * All of the short constructors delegate to the full one, passing null and 0 for each value
	 * they don't take. Those zeros mean "unset" to ensureContent and getContentServiceType.
	 */
	public MenuPanel(Context context, Stand stand)
	{
	    this(context, stand, null, null, null, null, 0, 0, 0);
	}
	
	public MenuPanel(Context context, Stand stand, Order updateOrder)
	{
        this(context, stand, null, null, null, updateOrder, 0, 0, 0);
	}
	
	public MenuPanel(Context context, Stand stand, long distance)
	{
        this(context, stand, null, null, null, null, distance, 0, 0);
	}
	
	/**
	 * The full constructor takes serviceType before productType, so the arguments are passed in
	 * that order here, the reverse of this constructor's own parameter list.
	 */
	public MenuPanel(Context context, int productType, int serviceType)
	{
        this(context, null, null, null, null, null, 0, serviceType, productType);
	}
	
    public MenuPanel(Context context, Stand stand, Menu menu)
    {
        this(context, stand, menu, null, null, null, 0, 0, 0);
    }
    
    /**
     * Builds a panel from deep-link style JSON. It returns null when data is not a JSONObject. The
     * panel starts with no stand or menu, so everything is loaded on the first activate.
     */
    public static MenuPanel createMenuPanel(Context context, Object data)
    {
        MenuPanel panel = null;
        JSONObject jsonData = data != null && data instanceof JSONObject ? (JSONObject)data : null;
        if (jsonData != null)
        {
            String standUuid = Utils.JSON.optString(jsonData, "stand_uuid", null);
            String menuUuid = Utils.JSON.optString(jsonData, "stand_menu_uuid", null);
            int serviceType = Stand.Type.fromString(jsonData.optString("service_type"));
            int productType = Product.Type.fromString(jsonData.optString("product_type"));
            // stand_uuid and stand_menu_uuid become standUuid and standMenuUuid. With no stand
            // uuid, ensureContent falls back to looking up a stand by the two types.
            panel = new MenuPanel(context, null, null, standUuid, menuUuid, null, 0, serviceType, productType);
        }
        return panel;
    }
    
	/**
	 * Stores the inputs and builds the views. Field initializers such as m_ContentList and the
	 * click listeners have already run after super(context), so create() can pass them on.
	 */
	public MenuPanel(Context context, Stand stand, Menu menu, String standUuid, String menuUuid, Order updateOrder, long distance, int serviceType, int productType)
	{
		super(context);
		
		this.stand = stand;
		this.menu = menu;
		this.standUuid = standUuid;
		// A caller-given uuid wins. The stand's own uuid is used only when none is passed.
		if (standUuid == null && this.stand != null)
		{
		    this.standUuid = this.stand.getStandUuid();
		}
		this.standMenuUuid = menuUuid;
		this.updateOrder = updateOrder;
		this.distance = distance;
		this.cart = new Cart();
		this.serviceType = serviceType;
		this.productType = productType;
		
		// Builds the child views only. Loading waits for activate, so a panel that is never shown
		// sends no request.
		create();
	}
	
	/**
	 * Creates the header bar, with the cart button wired to m_CartButtonListner and the back
	 * button to m_CancelClickListener, then the list, the status label and the loading control.
	 * The visibility of the last three is switched by the build methods.
	 */
	private void create()
	{
        m_HeaderBar = new FoodMenuHeaderBar(this, m_CartButtonListner);
        m_HeaderBar.backBtnListener = m_CancelClickListener;
        addView(m_HeaderBar);
		
        m_ListAdaptor = new ListViewAdapter(getContext(), 10);
        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        addView(m_ListView);
        
        m_StatusLabel = Utils.Label.create(this, "", 22, 0xFF191919, 16, 3, true);
        
        loadingControl = LoadingControl.create(this, "");
	}
	
	/**
	 * Header at the top at its scaled content height, with the list filling the rest. The status
	 * label is centred in the full panel height, header included. The loading control gets the
	 * reduced height but starts at y 0. Example: h 1000 with a 100 px header puts the list at 100
	 * to 1000 and the loading control at 0 to 900.
	 */
	@Override
	protected void doLayout(int w, int h)
	{
	    int contentHeight = h;
	    int x = 0, y = 0;
	    int headerBarH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
	    
	    m_HeaderBar.layout(x, y, x + w, y + headerBarH);
	    y += headerBarH;
	    // Clamped at 0 so a panel shorter than the header gives the list no negative height.
	    h = Math.max(h - headerBarH, 0);
	    
        // Integer.MIN_VALUE is an AT_MOST spec of size 0. The following layout call fixes the
        // list's bounds to the remaining area anyway.
        m_ListView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), Integer.MIN_VALUE);
        m_ListView.layout(0, y, w, y + h);
        
        // center the status label in the panel
        if (m_StatusLabel != null)
        {
            // The label may wrap at four fifths of the width: at w 1000 it is at most 800 wide and
            // then centred at x 100 or more.
            m_StatusLabel.measure(MeasureSpec.makeMeasureSpec((w * 4 / 5), MeasureSpec.AT_MOST), 0);
            int labelW = m_StatusLabel.getMeasuredWidth();
            int labelH = m_StatusLabel.getMeasuredHeight();
            int labelX = (w - labelW) / 2;
            int labelY = (contentHeight - labelH) / 2;
            m_StatusLabel.layout(labelX, labelY, labelX + labelW, labelY + labelH);
        }

        loadingControl.measure(0, 0);
        // Unlike the list, the loading control is measured with unspecified sizes and then forced
        // to the given bounds.
        loadingControl.layout(0, 0, w, h);
        
	}
	
	/**
	 * The cart listener is registered only while the panel is active, so cart changes made in
	 * pushed panels reach it once it is active again.
	 */
	@Override
	public void activate()
	{
		super.activate();

		// Added before ensureContent so the header refresh that follows any load already has the
		// listener in place.
		cart.addListener(m_CartListener);

		ensureContent();
	}

	/**
	 * Cancels both pending requests and clears their fields. Because ensureContent treats null as
	 * "not pending", the next activate sends any request whose result is still missing.
	 */
	@Override
	public void deactivate()
	{
		super.deactivate();

		cart.removeListener(m_CartListener);

		if (standsRequest != null)
		{
		    standsRequest.cancel();
		    // Clearing the field matters as much as the cancel: a stale non-null value would block
		    // every later stand lookup and keep the loading text on screen.
		    standsRequest = null;
		}

        if (menusRequest != null)
        {
            menusRequest.cancel();
            menusRequest = null;
        }

	}
	
	/**
	 * Runs on activate and after each response that loaded something. Each stage starts only when its result is
	 * still missing and no request for it is pending, so repeated calls never send a second copy
	 * of a request. It always ends by refreshing the visible content.
	 */
	private void ensureContent()
	{
	    // ensure content stand
	    if (stand == null && standUuid == null && serviceType != 0 && productType != 0 && standsRequest == null)
	    {
	        // Reached only when nothing identifies a stand and both types are set. Type 1 queries
	        // by product and service type alone. Any other nonzero type goes to the seat-based
	        // branch, which sends a request only for type 2.
	        if (serviceType == 1)
	        {
	            // get the express pickup stand list for the product type.
	            String stadiumHost = Environments.getInstance().getEnvironment().getStadiumHost();
	            // The stadium host is joined directly before "v3/", so the stored host must end
	            // with its own separator. exclude_menu=true asks for stands only, and the menus
	            // come from the second request.
	            String standUrl = String.format("%sv3/stands.json?product_type=%s&service_type=%s&exclude_menu=true",
	                                            stadiumHost, Product.Type.toString(productType), Stand.Type.toString(serviceType));
	            // The request is stored in standsRequest before it is queued, so the updateContent
	            // call at the end of this method already sees it pending and shows the loading
	            // text.
	            standsRequest = new Http.JsonRequest(standUrl,
	                                                 User.getInstance().getUserAuthProvider(),
	                                                 new Response.Listener<Http.ObjectQueryResponse>()
                {
                    @Override
                    public void onResponse(final Http.ObjectQueryResponse response)
                    {
                        didLoadStands(response);
                    }
                });
                // Sent through the shared request queue. The listener calls didLoadStands, which
                // clears standsRequest before using the result.
                Requests.getInstance().getQueue().add(standsRequest);    
	        }
	        // perform in seat delivery case
	        else
	        {
    	        // In-seat lookup needs a stored seat with an aisle. Without one, the seat is asked
    	        // for once; no request is sent and stand stays unset, which updateContent reports as
    	        // in-seat delivery not available.
    	        String aisle = null;
    	        // The seat comes from the stadium's stored profile data. Without a seat, aisle
    	        // stays null and the lookup below is skipped.
    	        Seat seat = Stadium.getInstance().getSeat();
    	        if (seat != null)
    	        {
    	            aisle = seat.getAisle();
    	        }
        	    // Same request as the pickup case plus the seat's aisle. For a nonzero serviceType
        	    // other than 1 or 2, neither this branch nor the seat prompt runs, and
        	    // updateContent ends with an empty list.
        	    if (serviceType == 2 && aisle != null)
        	    {
        	        // get the in-seat delivery stand list for the seat's aisle
                    String stadiumHost = Environments.getInstance().getEnvironment().getStadiumHost();
                    String standUrl = String.format("%sv3/stands.json?product_type=%s&service_type=%s&aisle=%s&exclude_menu=true",
                                                    stadiumHost, Product.Type.toString(productType), Stand.Type.toString(serviceType), aisle);
                    
                    standsRequest = new Http.JsonRequest(standUrl,
                                                         User.getInstance().getUserAuthProvider(),
                                                         new Response.Listener<Http.ObjectQueryResponse>()
                    {
                        @Override
                        public void onResponse(final Http.ObjectQueryResponse response)
                        {
                            didLoadStands(response);
                        }
                    });
                    Requests.getInstance().getQueue().add(standsRequest);    
        	    }
        	    else if (serviceType == 2 && !seatConfirmed)
        	    {
        	        // Opens the seat popup. Its onSave sets seatConfirmed and calls ensureContent
        	        // again, which then finds the saved seat's aisle.
        	        confirmSeat();
        	    }
            }
	    }
	    
	    // stand known.  get the content stand menu and list of menus.
	    String standFilterUuid = getContentStandUuid();
	    // Runs once a stand uuid is known and nothing is loaded or pending. After a failed load,
	    // menus is emptied and menu stays null, so the next ensureContent (for example, on the
	    // next activate) sends the request again.
	    if (standFilterUuid != null && menus.size() == 0 && menu == null && menusRequest == null)
	    {
            String stadiumHost = Environments.getInstance().getEnvironment().getStadiumHost();
            String menuUrl = String.format("%sv3/stands/%s/stand_menus.json", stadiumHost, standFilterUuid);
            
            menusRequest = new Http.JsonRequest(menuUrl,
                                                 User.getInstance().getUserAuthProvider(),
                                                 new Response.Listener<Http.ObjectQueryResponse>()
            {
                @Override
                public void onResponse(final Http.ObjectQueryResponse response)
                {
                    didLoadStandMenu(response);
                }
            });
            Requests.getInstance().getQueue().add(menusRequest);    
	    }
	    
	    // Always runs, even right after queuing a request, so the screen shows the matching
	    // loading text at once.
	    updateContent();
	}

	/**
	 * Handles the stand lookup: stores the first stand returned, if there is one, then either
	 * continues to the menus request or shows the resulting status.
	 */
	private void didLoadStands(Http.ObjectQueryResponse response)
	{
	    // Cleared first so that ensureContent and updateContent below no longer see a pending
	    // lookup.
	    standsRequest = null;

        // An empty or unparsable list leaves stand null, since this lookup only runs while stand
        // is null.
        Stand.List stands = Stand.List.fromJSON(response.getList());
        if (stands != null && stands.size() > 0)
        {
            // use the first stand
            stand = stands.get(0);
        }
        
        // With no stand found the lookup is not sent again; the status reports it not available.
        if (stand != null)
            ensureContent();
        else
            updateContent();
	}
	
	/**
	 * On a 200 response it fills stand (if still unset) and menus, then picks one menu in priority
	 * order: explicit menu uuid, the edited order's menu uuid, the content service type, then the
	 * only menu. Example: menus A (type 1) and B (type 2) with serviceType 2 and no uuids selects
	 * B. With two menus and no match, menu stays null and the menus list is shown.
	 */
	private void didLoadStandMenu(Http.ObjectQueryResponse response)
	{
	    // Cleared before any further call so that ensureContent may resend later and updateContent
	    // stops showing "Loading Stand Menu".
	    menusRequest = null;

	    // check for success
	    if (response.getResponseCode() == 200)
	    {
        	// get the base stand object in the response.
        	JSONObject obj = response.getObject();
		    if (stand == null)
		    {
		        // the stand was not provided, build it from the response
        		stand = Stand.fromJSON(obj);
		    }
        		
        	// build the menus list
        	JSONArray menuArray = obj != null ? obj.optJSONArray("stand_menus") : null;
        	if (menuArray != null)
        	{
        		// A 200 response without a stand_menus array keeps the previous, necessarily
        		// empty, list, because the request only runs while menus is empty.
        		menus = Menu.List.fromJSON(menuArray);
        	}
            // pick the menu with the requested stand menu uuid
            if (menu == null && standMenuUuid != null)
            {
                // The loop variable shadows the field menu, so the match is stored through
                // this.menu. Once it is set, the later selection blocks are skipped because the
                // field is no longer null.
                for (Menu menu : menus)
                {
                    if (menu.getStandMenuUuid().equals(standMenuUuid))
                    {
                        this.menu = menu;
                        break;
                    }
                }
            }
            
            // pick the menu of the order being updated
            if (menu == null && updateOrder != null && updateOrder.getStandMenuUuid() != null)
            {
                for (Menu menu : menus)
                {
                    if (menu.getStandMenuUuid().equals(updateOrder.getStandMenuUuid()))
                    {
                        this.menu = menu;
                        break;
                    }
                }
            }

        	// With menu still null here, getContentServiceType returns the constructor type or
        	// else the stand's own service type, for example 2 for a stand that was built from the
        	// response.
        	int serviceType = getContentServiceType();
            // pick the menu with the content service type
            if (menu == null && serviceType != 0)
            {
                for (Menu menu : menus)
                {
                	if (menu.getServiceType() == serviceType)
                	{
                		this.menu = menu;
                		break;
                	}
                }
            }
            // default the menu to the only one in the list
            if (menu == null && menus.size() == 1)
            {
                // Applied only when exactly one menu exists. With several menus and no rule
                // matching, the panel shows them all for the user to pick.
                menu = menus.get(0);
            }
	    }
	    // if the menu failed to load make sure nothing is cached
	    else
	    {
	    	// Emptied so updateContent reports the connection message. menu is necessarily null
	    	// here, because the request is sent only while menu is null.
	    	menus.clear();
	    }
	    
	    // With no menu loaded the request is not sent again; the status reports it.
	    if (menus.size() > 0 || menu != null)
	        ensureContent();
	    else
	        updateContent();
	}
	
	/**
	 * Picks one screen in this order: stand lookup pending, menus request pending, nothing
	 * identifying a stand, no menu data, otherwise the menu content. Example: a type 2 panel whose
	 * seat has no aisle has no request pending and no stand, so it shows "In-seat delivery is not
	 * available for your seat".
	 */
	private void updateContent()
	{
	    String standStatusText = null;
	    String standLoadingText = null;
	    
	    // The service type decides which loading or status wording is used. A type other than 1 or
	    // 2 sets no text in the first and third cases and falls through to buildContent.
	    int serviceType = getContentServiceType();
	    
	    // display loading stands status
	    if (standsRequest != null)
	    {
	        if (serviceType == 1)
	        {
	            standLoadingText = "Looking for Express Pickup stands near you";
	        }
            else if (serviceType == 2)
            {
                standLoadingText = "Looking for In-seat delivery stand for your seat";
            }
	    }
	    else if (menusRequest != null)
	    {
	        standLoadingText = "Loading Stand Menu";
	    }
	    // Report some error message, update content later 
	    else if (stand == null && standUuid == null && menu == null)
	    {
	        // Reached after an empty stand lookup, or for type 2 when no seat aisle is stored,
	        // since no request is then pending.
	        if (serviceType == 1)
	        {
	            standStatusText = "Express Pickup not available";
	        }
    	    else if (serviceType == 2)
    	    {
    	        standStatusText = "In-seat delivery is not available for your seat";
    	    }
	    }
	    else if (menus.size() == 0 && menu == null)
	    {
            // A stand is known but neither a menu list nor a selected menu exists: the menus
            // request finished without usable data.
            standStatusText = "Sorry, unable to connect to the server. Please check your connection. (menu)";
	    }
	    
	    // display status only
	    if (standStatusText != null)
	    {
	        buildStatusContent(standStatusText);
	    }
	    // display loading status
	    else if (standLoadingText != null)
	    {
	        buildLoadingContent(standLoadingText);
	    }
	    // display the menu content
	    else
	    {
	        buildContent();
	    }

        // Every path ends with a relayout so the newly visible control gets its bounds.
        doLayout();
	}

	/**
	 * Hides the list and the status label and shows the spinner control with the given text.
	 */
	private void buildLoadingContent(String statusStr)
	{
        m_ListView.setVisibility(View.GONE);
        m_StatusLabel.setVisibility(View.GONE);
        
        loadingControl.setText(statusStr);
        loadingControl.setVisibility(View.VISIBLE);

	    doLayout();
	}
	
	/**
	 * Hides the list and the spinner and shows only the centred message.
	 */
	private void buildStatusContent(String statusStr)
	{
        m_ListView.setVisibility(View.GONE);
        loadingControl.setVisibility(View.GONE);
        
        m_StatusLabel.setText(statusStr);
        m_StatusLabel.setVisibility(View.VISIBLE);
        
        doLayout();
	}
	
	/**
	 * Shows the list, gives the cart the current menu and stand, copies in the edited order's
	 * items, then fills the rows for either a single menu or the menu list.
	 */
	private void buildContent()
	{
        loadingControl.setVisibility(View.GONE);
	    m_StatusLabel.setVisibility(View.GONE);
        m_ListView.setVisibility(View.VISIBLE);

        // setup the cart content
        cart.setMenu(menu);
        cart.setStand(stand);
        
        // The order's items are copied in again each time this runs, and updateOrderItems is
        // retaken from the cart right after, so it is the baseline onBackPressed compares against.
        if (updateOrder !=null)
        {
        	cart.setOrderContent(updateOrder);
        	updateOrderItems = cart.getTotalQuantity();
        }
        // update the header view after adding the products of a previous order to the cart
        updateHeaderView();
        
	    // need to setup the selected menu or all of the menus
	    if (menu != null)
	    {
	        // A selected menu wins over the menu list. With neither, clearContent leaves the list
	        // empty.
	        buildMenuProductsContent();
	    }
	    else if (menus.size() > 0)
	    {
	        buildMenusListContent();
	    }
	    // didnt load anything
	    else
	    {
	        clearContent();
	    }
	    
	    // warn once if the menu is not available or has long lines
	    if (menu != null && !warningReported)
	    {
            // The alert title is the app name. The message is chosen by priority: disabled orders,
            // the menu's own wait warning, then the fixed long-line text for express stands.
            String alertTitle = getResources().getString(R.string.app_name);;
            String alertMsg = null;
            
            // orders are disabled for the menu
            if (!menu.isOrdersEnabled())
            {
                // A menu with orders disabled shows its disabled message. The increment buttons in
                // the product rows are hidden in that state as well.
                alertMsg = menu.getDisabledMessage();
            }
            else if (menu.isShowWaitWarn())
            {
                alertMsg = menu.getWaitWarnMessage();
            }
            else if (stand.getServiceType() == 1 && menu.isExpressWaitWarn())
            {
                alertMsg = "The Express Pickup line for this stand is long. Ordering is not advised at this time.";
            }

            // No dialog is shown when none of the three conditions hold, but warningReported is
            // still set below.
            if (alertMsg != null)
            {
                // Show dialog box
                AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
                messageAlert.setTitle(alertTitle);
                messageAlert.setMessage(alertMsg);
                // The null listener means OK only dismisses the dialog, which AlertDialog does on
                // any button press.
                messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
                messageAlert.show();
            }
            
            warningReported = true;
	    }
        // Pushes the rebuilt rows to the adapter. The rows read the cart as it is at that moment.
        m_ListAdaptor.Update(m_ContentList);
        doLayout();
	}
	
	/**
	 * Builds the product list of the selected menu, grouped by category.
	 */
	private void buildMenuProductsContent()
	{
        // Old rows are dropped so that repeated builds don't append duplicates.
        m_ContentList.clear();

        // add the primary tout for the menu
        addTout();

        // add the content for the menu's content ordering
        int serviceType = getContentServiceType();
        
        // Uses the content service type, so a type passed to the constructor wins over the menu's
        // and the stand's own types.
        m_ContentList.add(new PrimaryToutInfoListItemView.Item(serviceType, stand, menu, cart, distance));

        ProductGroup.List menuProductGroups = null;
        if (menu != null)
        {
            // get the list of food products
            menuProductGroups = menu.getProductGroups();
        }

        if (menuProductGroups != null)
        {
            // Create Structure, Category(String) -> Item List (Products)
            Map<String, ProductGroup.List> categoryTypesMap = new LinkedHashMap<String, ProductGroup.List>();
            
            // Collects products into categories, skipping products that are unavailable, that are
            // service fees, that are alcohol on a menu with alcohol disabled, or that have no
            // category. A LinkedHashMap keeps categories in order of first appearance, and each
            // category keeps menu order: Burger(Food), Beer(Drinks), Fries(Food) gives FOOD with
            // Burger and Fries, then DRINKS with Beer.
            for (ProductGroup product : menuProductGroups)
            {
                ProductInfo info = product.getProductInfo();

                //Filters for Categories
                if (!product.isInventoryStateAvailable() || info.isServiceFee())
                {
                	continue;
                }
                // cart.getMenu() is the same menu that buildContent set just before calling this
                // method.
                if (!cart.getMenu().isAlcoholEnabled() && info.isAlcohol())
                {
                	continue;
                }
                
                String currentCategory = info.getCategoryString();

                if (currentCategory == null)
                {
                    // Category null Skip this Product in Menu Products Content List
                    continue;
                }

                // Check for Category Type, add or append to the Category
                ProductGroup.List prodList = categoryTypesMap.get(currentCategory);
                if (prodList == null)
                {
                    prodList = new ProductGroup.List();
                    categoryTypesMap.put(currentCategory, prodList);
                }

                prodList.add(product);
            }
            
            // Walks the categories in insertion order, so the list follows the menu's own product
            // order.
            Iterator<Map.Entry<String, ProductGroup.List>> iterator = categoryTypesMap.entrySet().iterator();
            
            while (iterator.hasNext())
            {
                Map.Entry<String, ProductGroup.List> categoryEntry = iterator.next();
                String categoryType = categoryEntry.getKey();
                ProductGroup.List categoryProducts = categoryEntry.getValue();
                boolean addedCategoryHeading = false;
                // add all the items with the current category
                for (ProductGroup product : categoryProducts)
                {

                    // The first product of each category gets a 25-unit gap and an upper-cased
                    // heading. Each later product gets only a 2-unit gap, which shows as a thin
                    // divider between rows.
                    if (!addedCategoryHeading)
                    {
                        addedCategoryHeading = true;
                        
                        // The gap rows take the panel background colour so they blend with it.
                        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25, getBackgroundColor()));
                        m_ContentList.add(new CategoryListItemView.Item(categoryType.toUpperCase()));
                    }
                    else
                    {
                        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(2, getBackgroundColor()));
                    }
                    
                    m_ContentList.add(new FoodProductListItemView.Item(cart, product));
                }

            }
            
            // Action Items for Food Menu
            int listSize = categoryTypesMap.size();
            // When the filters remove every product, no order summary or checkout row is added.
            if ( listSize > 0)
            {

                // (Fill View) : Adding Order Summary
                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25, getBackgroundColor()));
                
                m_ContentList.add(new OrderSummaryListItemView.Item(cart, m_CartButtonListner));
                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(10, getBackgroundColor()));
            }

            // (Fill View) : Direction Button for the stand
            m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25, getBackgroundColor()));
            // The directions row needs a stand whose service type is 1 and a POI registered for
            // its uuid. The 25-unit gap above it is added either way.
            POI poi = Stadium.getInstance().getStandPOI(stand.getStandUuid());
            if (stand.getServiceType() == 1 && poi != null)
            {
                m_ContentList.add(new FoodMenuDirectionListItemView.Item(Tag.DIRECTION, "Get Directions", R.drawable.directions_button_45x45));
                m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(35, getBackgroundColor()));
            }
        }
	}
	
	/**
	 * Lists every menu of the stand under the tout, so the user can pick one. Each row is tagged
	 * with its Menu, and onClick opens it in a new MenuPanel.
	 */
	private void buildMenusListContent()
	{
        m_ContentList.clear();

        // add the primary tout for the stand.
        addTout();
        
        // While the menus list is showing, the selection counts as already accepted, so the guest
        // back check does not prompt.
        mConfirmOrderLoss = true;
        // The info row is always given service type 1 here, so its express layout is used even for
        // a delivery stand.
        m_ContentList.add(new PrimaryToutInfoListItemView.Item(1, stand, menu, cart, distance));
        m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(25));

        // iterate all the menus for this stand an add to the list
        for (Menu cMenu : menus)
        {
            m_ContentList.add(new MenuListItemView.Item(stand, cMenu));
        }
        
		m_ContentList.add(new ListViewAdapter.SpacingListItemView.Item(35));
	}
	
	/**
	 * Adds the top image row. The image and its height ratio come, in order, from an express
	 * stand's order image, the in-seat delivery image from config, the selected menu's tout spec,
	 * or the stand's tout spec.
	 */
	private void addTout()
	{
	    String startingImageURL = null;
	    double heightRatio = 0;
	    if (stand != null && stand.getServiceType() == 1)
	    {
            startingImageURL = stand.getOrderImageUrl();
            // 5/8 of the width: a 400 px wide row is 250 px tall.
            heightRatio = 5.0 / 8.0;
	    }
        else if (stand != null && stand.getServiceType() == 2)
        {
            // Delivery stands share one config image spec looked up by key, rather than an image
            // of their own.
            Configs.ConfigImageSpec imageSpec = Configs.getInstance().getConfig().getImageSpec("food_home_inseat_delivery_tout");
            startingImageURL = imageSpec.getAbsoluteUrl();
            heightRatio = imageSpec.getHeightRatio();
        }
	    else if (menu != null)
	    {
	        Configs.ConfigImageSpec imageSpec = menu.getToutImageSpec();
	        startingImageURL = imageSpec.getAbsoluteUrl();
	        heightRatio = imageSpec.getHeightRatio();
	    }
	    else
	    {
	        // Reached with no menu and a stand that is neither type 1 nor type 2. In this case
	        // stand must be non-null.
	        Configs.ConfigImageSpec imageSpec = stand.getToutImageSpec();
	        startingImageURL = imageSpec.getAbsoluteUrl();
	        heightRatio = imageSpec.getHeightRatio();
	    }
	    PrimaryToutListItemView.Item toutInfo = new PrimaryToutListItemView.Item(startingImageURL, heightRatio);
	    m_ContentList.add(toutInfo);
	}
	
	/**
	 * Empties the list and refreshes the adapter; used when there is neither a menu nor a menu
	 * list to show.
	 */
	private void clearContent()
	{
	    m_ContentList.clear();
	    m_ListAdaptor.Update(m_ContentList);
	    doLayout();
	}
	
	/**
	 * Returns the first nonzero of: the constructor type, the selected menu's type, the stand's
	 * type; 0 if none is set. Example: a panel opened with a type 2 stand returns 2 until a type 1
	 * menu is selected, then 1.
	 */
	private int getContentServiceType()
	{
	    int serviceType = 0;
	    // see if the passed in has definition
	    if (this.serviceType != 0)
	    {
	        serviceType = this.serviceType;
	    }
	    // look for stand menu
	    else if (menu != null && menu.getServiceType() != 0)
	    {
	        serviceType = menu.getServiceType();
	    }
	    // look for stand object
        else if (stand != null && stand.getServiceType() != 0)
        {
            serviceType = stand.getServiceType();
        }
	    return serviceType;
	}
	
	/**
	 * Returns the stand's uuid, else the edited order's stand uuid when that order carries a stand
	 * menu uuid, else the constructor's uuid. ensureContent treats null as "stand not known yet".
	 */
	private String getContentStandUuid()
	{
        String standUuid = null;
        
        if (stand != null && stand.getStandUuid() != null)
        {
            standUuid = stand.getStandUuid();
        }
        else if (updateOrder != null && updateOrder.getStandMenuUuid() != null)
        {
            standUuid =updateOrder.getStandUuid();
        }
        else
        {
            standUuid = this.standUuid;
        }
        return standUuid;
	}
	
	/**
	 * Returns the menu header bar, which holds the back button and the cart total button.
	 */
	@Override
	public ContentPanel.HeaderBar getHeaderBar()
	{
		return m_HeaderBar;
	}

	/**
	 * Asks the user to confirm a seat for delivery in a popup. Saving with a seat resumes loading.
	 * Saving without a seat, or finishing without saving, leaves this panel. If the saved seat has
	 * no aisle, seatConfirmed stops a second prompt and the not-available status is shown.
	 */
	private void confirmSeat()
	{
	    String headingText = "Please confirm your seat location for Delivery.";
	    // "food_delivery" is passed through to the seat panel unchanged; the heading text is what
	    // the user sees.
	    MainActivity.getInstance().getMainFrame().showPopupPanel(new ProfileSeatPanel(getContext(), headingText, "food_delivery", new ProfileSeatPanel.Listener()
	    {
	        @Override
	        protected void onSave(ProfileSeatPanel profileSeatPanel)
	        {
	            MainActivity.getInstance().getMainFrame().closePopupPanel();
	            // no seat was saved, leave the menu
	            if (Stadium.getInstance().getSeat() == null)
	            {
	                // Still no seat after saving, so delivery can't be offered and the panel
	                // removes itself.
	                MenuPanel.this.popContentPanel();
	            }
	            else
	            {
	                // Set before ensureContent so that if the seat still lacks an aisle, the
	                // prompt is not opened again.
	                seatConfirmed = true;
	                ensureContent();
	            }
	        }

	        @Override
	        protected void onComplete(ProfileSeatPanel profileSeatPanel)
	        {
	            // Finishing the popup without a save also leaves the menu.
	            MainActivity.getInstance().getMainFrame().closePopupPanel();
	            MenuPanel.this.popContentPanel();
	        }
	    }));
	}
	
    /**
     * Shared by the header cart button and the order summary checkout button. Taps on an empty
     * cart do nothing. For the DISNEY build target a charge notice comes first. Then delivery goes
     * straight to the cart, and any other service type first shows the pickup info popup.
     */
    View.OnClickListener m_CartButtonListner = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            if (!cart.isEmpty())
            {
                if (BuildConfig.APP_TARGET == App.AppTarget.DISNEY)
                    preProcessCart();
                else
                    processCart();
            }
        }

        // Shows the charge notice; only its OK button continues to processCart.
        private void preProcessCart()
        {
            AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
            messageAlert.setTitle(getResources().getString(R.string.app_name));
            // Outside touches can't dismiss the dialog, but the back key still can, and then
            // processCart is not called.
            messageAlert.setCanceledOnTouchOutside(false);
            messageAlert.setMessage("You will not be charged until your order is received.");
            messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    processCart();
                }
            });
            messageAlert.show();

        }

        private void processCart()
        {
            // Type 2 (delivery) skips the pickup instructions popup.
            if (getContentServiceType() == 2)
            {
                showCart();
            }
            else
            {
                showExpressPickupInfo();
            }
            
        }
    };
    
    /**
     * Header back button: it runs the same checks as system back and closes the panel itself when
     * onBackPressed did not consume the event.
     */
    protected OnClickListener m_CancelClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            if (!onBackPressed())
            {
                closePanel();
            }
        }
    };

	/**
	 * Called when a product quantity changes, for example from the row +/- buttons. It refreshes
	 * the header total, the rows and the summary, then relayouts because rows can change size.
	 */
	private Cart.Listener m_CartListener = new Cart.Listener()
	{
		@Override
		public void onProductQuantityChanged(Product product)
		{
			// Updates the cart button's price and hides it when the cart becomes empty.
			updateHeaderView();
			m_ListAdaptor.Update(m_ContentList);
			updateOrderSummaryView();
			
			// Providing Relayout on Cart update for product adding/removal 
			doLayout();
		}
	};
    
    /**
     * Header bar whose only visible content is a centred cart total button. The title is hidden,
     * and the button's colour depends on the build target.
     */
    protected static class FoodMenuHeaderBar extends WidgetHeaderBar
    {
        protected int m_OuterGutterX = 10;
        /**
         * Top and bottom margins are each this fraction of the bar height.
         */
        protected double outerGutterYRatio = 0.10;
        
        private CartButtonControl cartButton;
        
        public FoodMenuHeaderBar(ContentPanel contentPanel, OnClickListener cartBtnListener)
        {
            super(contentPanel.getContext());
            
            m_ContentPanel = contentPanel;

            // Black by default; the DISNEY target uses its own dark colour instead.
            int bgColor = 0xFF000000;
            if (BuildConfig.APP_TARGET == App.AppTarget.DISNEY)
                bgColor = 0xFF003333;

            int textColor = 0xFFFFFFFF;
            cartButton = new CartButtonControl(getContext(), bgColor, textColor, 5, cartBtnListener);
            addView(cartButton);
            // Starts hidden, because update shows it only once the cart has items.
            cartButton.setVisibility(View.GONE);
            
            m_TitleView.setVisibility(View.GONE);
        }
        
        /**
         * Centres the cart button horizontally. Its height is the bar height minus both margins
         * and its width is its own measured width. Example: h 100 gives 10 px margins and an 80 px
         * tall button at y 10.
         */
        @Override
        protected void doLayout(int w, int h)
        {
            super.doLayout(w, h);
            
            int outliner = (int) (outerGutterYRatio * h);
            h = h - 2 * outliner;
            
            cartButton.measure(0, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            
            int cbW = cartButton.getMeasuredWidth();
            int cbH = cartButton.getMeasuredHeight();
            
            int x, y;
            x = w / 2 - cbW / 2;
            y = outliner;
            
            cartButton.layout(x, y, x + cbW, y + cbH);
        }

        /**
         * Shows the formatted cart total and hides the button for an empty cart, then relayouts
         * because the price text width changes the centring.
         */
        public void update(Cart cart)
        {
            cartButton.update(Utils.Str.formatPrice(cart.getTotalPrice()));
            cartButton.setVisibility(cart.isEmpty() ? View.GONE : View.VISIBLE);
            doLayout();
        }
    }
	
	/**
	 * Mirrors the cart into the header bar; it is called after order items are loaded, on each
	 * quantity change and after clearing.
	 */
	protected void updateHeaderView()
	{
		m_HeaderBar.update(cart);
	}
	
	/**
	 * Routes row taps by view tag: a ProductGroup opens a product editor, a Menu opens a new panel
	 * for that menu, and a Tag opens directions or the orders list.
	 */
	@Override
	public void onClick(View v)
	{
		Object tag = v.getTag();

		if (tag instanceof ProductGroup)
		{
		    ProductGroup productGroup = (ProductGroup)tag;
		    Product.List products = productGroup.getProductVariants();

		    // Product editors are opened only when the cart already has a menu, which buildContent
		    // guarantees before rows exist.
		    if (cart != null && cart.getMenu() != null)
		    {
			// A single variant with modifiers opens that product directly. Everything else opens
			// the group panel: several variants, or one variant with no modifiers.
			if (products.size() == 1 && productGroup.getProductInfo().getProductModifiers().size() != 0)
			{
			    Product product = products.get(0);
			    // The product panel shares this cart and edited order. If it reports failure, the
			    // whole cart is cleared.
			    pushContentPanel(new FoodProductPanel(getContext(), cart, product, updateOrder, new FoodProductPanel.Listener()
			    {
                                @Override
                                protected void onFailed(FoodProductPanel contentPanel)
                                {
                                    clearCart();
                                }
			    }));
			}
			else
			{
			    // The group panel likewise shares this cart and edited order, and it also clears
			    // the cart on failure.
			    pushContentPanel(new FoodProductGroupPanel(getContext(), cart, productGroup, updateOrder, new FoodProductGroupPanel.Listener()
			    {
			        @Override
			        protected void onFailed(FoodProductGroupPanel contentPanel)
			        {
			            clearCart();
			        }
			    }));
			}
		    }
		}
		else if (tag instanceof Menu)
		{
		    Menu menu = (Menu)tag;
		    if (menu != null && stand != null)
		    {
                // The pushed panel gets the same stand and the chosen menu but builds its own new
                // Cart. Because menu is set, it sends no menus request.
                pushContentPanel(new MenuPanel(getContext(), stand, menu));
		    }
		}
		else if (tag instanceof Tag )
		{
		    Tag tags = (Tag )tag;
		    if (tags == Tag.DIRECTION)
		    {
		        // The POI is looked up by the stand's uuid at tap time; no screen opens if none is
		        // found.
		        POI poi = Stadium.getInstance().getStandPOI(this.stand.getStandUuid());
		        if (poi != null)
		        {
		            // The navigation panel gets the stand's POI and no start point.
		            pushContentPanel(new ExploreStadiumNavigatePanel(getContext(), null, poi , 0xFFFF));
		        }
		    }
		    else if (tags == Tag.ORDERS)
		    {
		        // Opens the orders list with false as its flag.
		        pushContentPanel(new FoodOrdersPanel(getContext(), false));
		    }
		    
		}
	}
	

	
    /**
     * Returns true when a confirmation dialog was shown instead of leaving. Example: editing an
     * order loaded with 3 items and now holding 4 prompts, while holding 3 again does not, since
     * only the total quantity is compared.
     */
    @Override
	public boolean onBackPressed()
    {
        boolean consumed = true;
        
        // isGuest is always true here, so a new order with a non-empty cart and no accepted loss
        // prompts first.
        if (isGuest() && !isOrderLossConfirmed() && updateOrder == null)
        {
            preBack();
        }
        else if (updateOrder!= null && updateOrderItems != cart.getTotalQuantity())
        {
            // An edited order prompts only when its total quantity differs from the baseline taken
            // in buildContent.
            preBack();
        }
        else
        {
            // Nothing to lose: the base panel handles back, and false tells the header listener to
            // close the panel.
            super.onBackPressed();
            consumed = false;
        }
        
        return consumed;
    }


    /**
     * Asks whether to drop the current selection. OK marks the loss accepted and closes the panel;
     * NO keeps the panel and clears the acceptance flag.
     */
    private void preBack()
    {
        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        // Outside touches are ignored so the user must choose, although the back key still
        // dismisses without either action.
        messageAlert.setCanceledOnTouchOutside(false);
        messageAlert.setMessage("You will lose your current order selection. Proceed?");
        messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                // Set before closePanel so isOrderLossConfirmed already reports true while the
                // panel closes.
                mConfirmOrderLoss = true;
                closePanel();
            }
        });

        messageAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "NO", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                // This also clears the true set by buildMenusListContent, so the next back press
                // prompts again.
                mConfirmOrderLoss = false;
            }
        });
        messageAlert.show();

    }
    
    /**
     * Always true in this class; subclasses can override this protected hook to change the back
     * check.
     */
    protected boolean isGuest()
    {
        return true;
    }
    
    /**
     * True with no cart, an empty cart, or an accepted loss. Any of these lets back proceed
     * without a prompt.
     */
    protected boolean isOrderLossConfirmed()
    {
        return cart == null || cart.isEmpty() || mConfirmOrderLoss;
    }
    
    /**
     * Empties the cart and refreshes the header and rows. Pushed panels call it through their
     * onFailed callbacks.
     */
    protected void clearCart()
    {
        cart.clearAll();
        updateHeaderView();
        updateOrderSummaryView();
        doLayout();            
    }
    
    /**
     * Shows the pickup instructions image for the cart's stand in a popup. Finishing it opens the
     * cart, and cancelling just closes it.
     */
    protected void showExpressPickupInfo()
    {
        Environments.Environment env = Environments.getInstance().getEnvironment();
        String urlStr = String.format("%sorder/%s.webp", env.getImageServerHost(), cart.getStand().getStandUuid());
        
        MainActivity.getInstance().getMainFrame().showPopupPanel(new FoodExpressPickupInfoPanel(getContext(), urlStr, new FoodExpressPickupInfoPanel.Listener(){
            @Override
            protected void onComplete(FoodExpressPickupInfoPanel linkPanel)
            {
                MainActivity.getInstance().getMainFrame().closePopupPanel();
                // The popup is closed before the cart panel is pushed, so the cart appears on the
                // main content stack.
                showCart();
            }
            
            @Override
            protected void onCancel(FoodExpressPickupInfoPanel linkPanel)
            {
                MainActivity.getInstance().getMainFrame().closePopupPanel();
            }
        }));
    }
	
	protected void showCart()
	{
        // The cart panel works on the same cart and edited order, so items changed there appear
        // here when this panel is active again.
        pushContentPanel(new FoodCartPanel(getContext(), cart, updateOrder, new FoodCartPanel.Listener()
        {
            @Override
            protected void onFailed(FoodCartPanel cartPanel)
            {
                // On failure the cart panel is popped first and the emptied cart is then shown
                // here.
                cartPanel.popContentPanel();
                clearCart();
            }
        }));
	}

	/**
	 * Rebuilds the rows from the same data, so the summary row reads the cart's current totals.
	 */
	private void updateOrderSummaryView()
	{
        m_ListAdaptor.Update(m_ContentList);
	}
	
	
    /**
     * Row showing an order count drawn over an icon, a title and an arrow. Its tag is the Tag it
     * was created with, so taps reach onClick.
     */
    public static class OrdersEntryListItemView extends ListViewAdapter.ListItemView
    {
        protected int m_BackPanelRadius = 5;
        protected int m_ContentH = 75;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;

        protected RoundedRectControl m_BackPanel;
        protected ImageView m_IconView;
        protected TextView m_TitleView;
        protected TextView m_CountView;
        protected ImageView m_ArrowView;

        protected int m_OrdersCount;
        
        public OrdersEntryListItemView(Context context, Tag tag, int count, OnClickListener listener)
        {
            super(context);
            
            // The count also sets the height: with 0 orders, onMeasure returns 0 and the row
            // collapses.
            m_OrdersCount = count;
            
            m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, 0xFFFFFFFF);
            
            m_IconView = Utils.Icon.create(this, R.drawable.orders_count_45x45);

            m_TitleView = Utils.Label.create(this, "Today's Orders", 24, 0xFF191919, 16, true);
            m_CountView = Utils.Label.create(this, String.valueOf(m_OrdersCount), 12, 0xFFAA0000, 16);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
            setTag(tag);
            setOnClickListener(listener);
        }

        public void setTitle(String textMain)
        {
            m_TitleView.setText(textMain);

            doLayout(getWidth(), getHeight());
        }

        public void setTitle(String textTitle, String textSubTitle)
        {
            // The subtitle follows the title directly and is shown in grey, through HTML font
            // markup.
            Spanned text = Html.fromHtml(textTitle + "<font color='#6A6A6A'>" + textSubTitle + "</font>");

            m_TitleView.setText(text);

            doLayout(getWidth(), getHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            // Example: count 0 gives height 0; otherwise it is the scaled app view height for 75.
            int contentH = Screen.ddpY(m_OrdersCount > 0 ? Utils.AppView.getViewHeight(m_ContentH) : 0);

            setMeasuredDimension(contentW, contentH);
        }

        /**
         * Insets the white back panel by the outer gutter on both sides and centres the icon
         * vertically at its left. The count sits centred on the icon, the title between icon and
         * arrow, and the arrow after the title area.
         */
        @Override
        protected void doLayout(int w, int h)
        {
            int x = 0, y = 0;
            x += Screen.ddpX(m_OuterGutterX);
            w = Math.max(w - 2 * Screen.ddpX(m_OuterGutterX), 0);
            m_BackPanel.layout(x, y, x + w, y + h);

            m_IconView.measure(0, 0);
            int iconH = m_IconView.getMeasuredHeight();
            int iconW = m_IconView.getMeasuredWidth();

            int iconX = x;
            int iconY = y + (h - iconH) / 2;

            m_IconView.layout(iconX, iconY, iconX + iconW, iconY + iconH);

            m_CountView.measure(0, 0);
            int cW = m_CountView.getMeasuredWidth();
            int cH = m_CountView.getMeasuredHeight();
            
            // The count is centred over the icon, so the number appears inside the icon graphic.
            int cX = iconX + (iconW - cW) /2;
            int cY = iconY + (iconH - cH) /2;
            m_CountView.layout(cX, cY, cX + cW, cY + cH);
            
            m_ArrowView.measure(0, 0);
            int arrowW = m_ArrowView.getMeasuredWidth();
            int arrowH = m_ArrowView.getMeasuredHeight();

            int textGutterX = Screen.ddpX(m_InnerGutterX);
            // Example: inner width 600, icon 45, gutter 15 twice, arrow 8 gives a 517 px title
            // area, clamped at 0.
            int textW = Math.max(w - iconW - textGutterX - arrowW - textGutterX, 0);

            m_TitleView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
            int textH = m_TitleView.getMeasuredHeight();

            int textX = x + iconW + textGutterX;
            int textY = y + (h - textH) / 2;

            m_TitleView.layout(textX, textY, textX + textW, textY + textH);
            
            // The arrow starts where the title area ends, which keeps it at the right edge
            // whatever the text length.
            textX += textW;
            
            int arrowY = y + (h - arrowH) /2;
            m_ArrowView.layout(textX, arrowY, textX + arrowW, arrowY + arrowH);
            
        }

        /**
         * Reused views get a new count and tag. The measured height is taken from the count the
         * next time the row is measured.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if (data != null && data instanceof Item)
            {
                Item item = (Item) data;
                m_OrdersCount = item.m_Count;
                m_CountView.setText(String.valueOf(m_OrdersCount));
                setTag(item.m_Tag);
                doLayout();
            }
        }

        /**
         * Row data for an orders entry. getType returns 8; each row data class in this file
         * returns its own number.
         */
        private static class Item extends ListViewAdapter.BaseDataType
        {
            public Tag m_Tag;
            public int m_Count;

            public Item(Tag tag, int count)
            {
                m_Tag = tag;
                m_Count = count;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
            {
                return new OrdersEntryListItemView(context, m_Tag, m_Count, listener);
            }

            @Override
            public int getType()
            {
                return 8;
            }
        }

    }
    
	/**
	 * Menu row: a cropped image block whose height follows the menu's list image ratio, with a
	 * crowd dot and wait text near the bottom. Its tag is the Menu, so a tap makes onClick open
	 * it.
	 */
	public static class MenuListItemView extends ListViewAdapter.ListItemView
	{
        private ImageControl imageControl;
        /**
         * Default ratio before any image spec arrives; update replaces it with the menu image's
         * own ratio.
         */
        private double heightRatio = 0.7;
 
        protected TextView m_CrowdViewExpress;
        protected ImageView m_IconDotViewExpress;
		
		
		public MenuListItemView(Context context, OnClickListener listener)
		{
            super(context, listener);
            
            // Registered directly on the row so that taps anywhere on the image reach the listener
            // with the Menu tag.
            setOnClickListener(listener);
			
			setBackgroundColor(0xFF777777);
            imageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
        
    		m_CrowdViewExpress = Utils.Label.create(this, "", 16, 0xFF777777, 6);
    		m_IconDotViewExpress = Utils.Icon.create(this);
		}
	
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentW = MeasureSpec.getSize(widthMeasureSpec);

            // Example: a 400 px wide row with ratio 0.7 is 280 px tall.
            int contentH = (int) (contentW * heightRatio);

            setMeasuredDimension(contentW, contentH);
        }

        @Override
        protected void doLayout(int w, int h)
        {
        	int x = 0;
        	int y = 0;
        	int imageW = w;
        	int imageH = h;
        	
            imageControl.measure(MeasureSpec.makeMeasureSpec(imageW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageH, MeasureSpec.EXACTLY));
            imageControl.layout(x, y, x+imageW, y+imageH);

            int esrIconH = Screen.ddpY(22);
            int esrIconW = Screen.ddpX(22);
            
            // The dot sits one third of the way across the free width and 1.8 icon heights above
            // the bottom. Example: w 400, h 280, icon 44 px gives x 118 and y 201, with the wait
            // text just to its right.
            int esrIconX = (w - esrIconW) / 3,
                esrIconY = h - (int) (1.8 * esrIconH);
            
            m_IconDotViewExpress.layout(esrIconX, esrIconY, esrIconX+esrIconW, esrIconY+esrIconH);

            m_CrowdViewExpress.measure(0, 0);
            int sidePadding = Screen.ddpX(3);
            int esrH = m_CrowdViewExpress.getMeasuredHeight();
            int esrW = m_CrowdViewExpress.getMeasuredWidth();

            // Three scaled pixels separate the dot from the wait text.
            int esrX = esrIconX + esrIconW + sidePadding;
            int esrY = esrIconY + (esrIconH-esrH)/2;
            m_CrowdViewExpress.layout(esrX, esrY, esrX+esrW, esrY+esrH);
            

        }
			
        /**
         * Loads the menu's list image and shows its crowd level and wait time. The tag is set to
         * the menu so taps open it.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        { 

        	if(data instanceof Item)
        	{
        		Item item = (Item)data;
            	Stand menuStand = item.stand;
            	Menu menu = item.menu;
            	
           		if (menu != null)
        		{
            		Configs.ConfigImageSpec imageSpec = menu.getListBlockImageSpec();
            		if (imageSpec != null)
            		{
            			heightRatio = imageSpec.getHeightRatio();
            			String toutUrl = imageSpec.getAbsoluteUrl();
            			imageControl.update(toutUrl);   
            		}
        		}
            	// Crowdedness 1 maps to green, 2 to yellow and 3 to red; any other value falls
            	// back to green.
            	int crowdedness = menu.getCrowdedness();
            	int crowdIcon = R.drawable.crowd_green;
        		switch (crowdedness) 
    	    	{
    	    	case 1: 
    	    	{
    	    	    crowdIcon = R.drawable.crowd_green;
    	    		break;
    	    	}   	  
    	    	
    	    	case 2: 
    	    	{
    	    	    crowdIcon = R.drawable.crowd_yellow;
    	    		break;
    	    	}
    	    	
    	    	case 3: 
    	    	{
    	    		crowdIcon = R.drawable.crowd_red;
    	    		break;
    	    	}
 
    	    	default:
    	    	{
    	    		crowdIcon = R.drawable.crowd_green;
    	    		break;
    	    	}
    	    	
 
    	    	}
        		m_IconDotViewExpress.setImageResource(crowdIcon);
        		// Example: a wait time of 12 gives "12-minutes wait". This row always uses the
        		// plural form.
        		String waith= ( menu.getWaitTime()+"-minutes wait");
        		m_CrowdViewExpress.setText(waith);
        		m_CrowdViewExpress.setVisibility(View.VISIBLE);
        		setTag(menu);
                doLayout();
        	}
            
        }
        
        /**
         * Row data for one menu of a stand; getType returns 9.
         */
        private static class Item extends ListViewAdapter.BaseDataType
        {
        	public Stand stand;
           	public Menu menu;
        	
        	public Item(Stand stand, Menu menu)
        	{
        		this.stand = stand;
        		this.menu = menu;
        	}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new MenuListItemView(context, listener);
			}
			
			@Override
			public int getType()
			{
				return 9;
			}     
        }


      
	}
	

	   /**
	    * Checkout row: a white pane with a service description, a total line (label, item count,
	    * price) and a checkout button, with a ribbon image below the pane. The measured height is
	    * the scaled content height plus the ribbon height.
	    */
	   public static class OrderSummaryListItemView extends ListViewAdapter.ListItemView
	    {
	        public View m_InteriorPaneView = null;
	        protected TextView m_DescriptionView = null;
	        protected TextView m_TotalView = null;
	        protected TextView m_TotalValueView = null;
	        protected TextView m_TotalPriceView = null;
	        protected TextView m_CheckoutView = null;
	        protected RoundedRectControl m_ChechoutButton = null;
	        public ImageView m_RibbonImageView = null;

	        protected int m_ChechoutButtonRadius = 5;
	        protected int m_OuterGutterX = 10;
	        protected int m_InnerGutterX = 10;
	        protected int m_InnerGutterY = 10;
	        protected int m_ContentHeight = 200;
	        protected int m_buttonHeight = 50;
	        protected int m_RibbonHeight = 36;
	        

	        public OrderSummaryListItemView(Context context)
	        {
	            super(context);

	            // Order summary
	            m_InteriorPaneView = Utils.Layer.create(this, 0xFFFFFFFF);
	            Drawables.setRounded(m_InteriorPaneView, 0xFFFFFFFF, 5);
	            m_DescriptionView = Utils.Label.create(this, "", 16, 0xFF191919, 16, true);
	            m_DescriptionView.setMaxLines(2);
	            m_TotalView = Utils.Label.create(this, "", 18, 0xFF191919, 18, false);
	            m_TotalValueView = Utils.Label.create(this, "", 16, 0xFF595959, 16, false);
	            m_TotalPriceView = Utils.Label.create(this, "", 18, 0xFF191919, 18, false);

	            // Checkout Button
	            m_ChechoutButton = RoundedRectControl.create(this, m_ChechoutButtonRadius, 0xFF0180B3);
	            m_CheckoutView = Utils.Label.create(this, "Checkout", 20, 0xFFFFFFFF, 6, false);
	            m_RibbonImageView = Utils.Icon.create(this, R.drawable.ribbon, ImageView.ScaleType.CENTER);
	        }

	        @Override
	        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	        {
	            int contentW = MeasureSpec.getSize(widthMeasureSpec);
	            int contentH = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));
	            // The ribbon height is added on top of the content height so the pane itself keeps
	            // its full size.
	            setMeasuredDimension(contentW, contentH + Screen.ddpY(m_RibbonHeight));
	        }

	        @Override
	        protected void doLayout(int w, int h)
	        {
	            int x, y;
	            int ItemW, ItemH;

	            int outerGutterX = Screen.ddpX(m_OuterGutterX);
	            int innerGutterX = Screen.ddpX(m_InnerGutterX);
	            int innerGutterY = Screen.ddpY(m_InnerGutterY);
	            int ribbonH = Screen.ddpY(m_RibbonHeight);

	            // Interior Pane
	            x = outerGutterX;
	            y = 0;
	            ItemW = Math.max(w - 2 * outerGutterX, 0);
	            
	            // The pane stops above the ribbon strip at the bottom of the row.
	            ItemH = h - ribbonH;
	            m_InteriorPaneView.layout(x, y, x + ItemW, y + ItemH);

	            // Description
	            x += innerGutterX;
	            y += innerGutterY;
	            // The description width, the pane width minus both inner gutters, is reused as the
	            // exact checkout button width below.
	            int descriptionW = ItemW - innerGutterX * 2;
	            int descriptionH = 0;
	            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(descriptionW, MeasureSpec.AT_MOST), 0);
	            ItemW = m_DescriptionView.getMeasuredWidth();
	            ItemH = m_DescriptionView.getMeasuredHeight();
	            m_DescriptionView.layout(x, y, x + ItemW, y + ItemH);

	            // Two gutters of space are left between the description and the total line.
	            y += ItemH + innerGutterY * 2;

	            // Total
	            int totalY = y;
	            m_TotalView.measure(0, 0);
	            ItemW = m_TotalView.getMeasuredWidth();
	            ItemH = m_TotalView.getMeasuredHeight();
	            m_TotalView.layout(x, y, x + ItemW, y + ItemH);

	            // item count, bottom aligned with the total label
	            x = x + ItemW + Screen.ddpX(5);
	            y += ItemH;
	            m_TotalValueView.measure(0, 0);
	            ItemW = m_TotalValueView.getMeasuredWidth();
	            ItemH = m_TotalValueView.getMeasuredHeight();
	            // Laid out upward from y, so the count's bottom edge lines up with the bottom of
	            // the "Total" label.
	            m_TotalValueView.layout(x, y - ItemH, x + ItemW, y);

	            // total price, right aligned
	            m_TotalPriceView.measure(0, 0);
	            ItemW = m_TotalPriceView.getMeasuredWidth();
	            ItemH = m_TotalPriceView.getMeasuredHeight();
	            // Right aligned to the pane's inner edge, and top aligned with "Total" through
	            // totalY.
	            x = w - outerGutterX - innerGutterX - ItemW;
	            m_TotalPriceView.layout(x, totalY, x + ItemW, totalY + ItemH);

	            // Checkout Button
	            ItemH = Screen.ddpY(m_buttonHeight);
	            // The button is forced to the description width and a scaled height of 50.
	            m_ChechoutButton.measure(
	                    MeasureSpec.makeMeasureSpec(descriptionW, MeasureSpec.EXACTLY),
	                    MeasureSpec.makeMeasureSpec(ItemH,MeasureSpec.EXACTLY));
	            int buttonW = m_ChechoutButton.getMeasuredWidth();
	            int buttonH = m_ChechoutButton.getMeasuredHeight();
	            x = outerGutterX + innerGutterX;
	            // The button is placed from the bottom: one inner gutter above the ribbon strip.
	            y = h - innerGutterY - buttonH - ribbonH;
	            m_ChechoutButton.layout(x, y, x + buttonW, y + buttonH);

	            m_CheckoutView.measure(MeasureSpec.makeMeasureSpec(buttonW, MeasureSpec.AT_MOST), 0);
	            descriptionW = m_CheckoutView.getMeasuredWidth();
	            descriptionH = m_CheckoutView.getMeasuredHeight();
	            // Centres the "Checkout" label inside the button on both axes.
	            m_CheckoutView.layout(x + buttonW/2-descriptionW/2, y + buttonH/2-descriptionH/2,
	                    x + buttonW/2-descriptionW/2 + descriptionW, y + buttonH/2-descriptionH/2 +descriptionH);

	            // Ribbon Image
	            x = outerGutterX;
	            ItemW = Math.max(w - 2 * outerGutterX, 0);
	            ItemH = ribbonH;
	            // The ribbon spans the pane width at the very bottom, half an inner gutter above
	            // the row's edge.
	            y = h - ItemH - innerGutterY / 2;
	            m_RibbonImageView.layout(x, y, x + ItemW, y + ItemH);
	        }

	        @Override
	        public void update(ListViewAdapter.BaseDataType data)
	        {
	            // Fills the row from the cart. For an empty cart the total texts are cleared and
	            // the button is greyed, although the listener is still attached and itself ignores
	            // empty carts.
	            boolean canCheckout = false;
	            String titleString = null;

	            if (data instanceof Item)
	            {
	                Item item = (Item) data;
	                Cart cart = item.m_Cart;
	                // canCheckout needs a non-empty cart. It drives every total text and the
	                // button colour below.
	                canCheckout = cart != null && !cart.isEmpty();

	                Menu menu = cart.getMenu();
	                int serviceType = menu != null ? menu.getServiceType() : 0;

	                if (serviceType == 2)
	                {
	                    titleString = "In-Seat Delivery is delivered to your seat.";
	                }
	                else if (serviceType == 1)
	                {
	                    titleString =  "Express Pickup orders are prepared when you walk up to the express line.";
	                }

	                m_DescriptionView.setText(titleString);
	                // Texts are cleared instead of hidden, so the labels keep their views but show
	                // nothing.
	                m_TotalView.setText(canCheckout ? "Total" : null);
	                int quantity = cart.getTotalQuantity();
	                String strLabel = "item";
	                // Example: 1 gives "1 item" and 3 gives "3 items"; 0 would also read "items",
	                // but an empty cart shows no count.
	                if (quantity != 1)
	                {
	                    strLabel = "items";
	                }
	                m_TotalValueView.setText(canCheckout ? String.format("%d %s", quantity, strLabel) : null);
	                m_TotalPriceView.setText(canCheckout ? Utils.Str.formatPrice(cart.getTotalPrice()) : null);

	                m_ChechoutButton.setBackColor(canCheckout ? 0xFF0180B3 : 0xFFA5ACAF);
	                // The checkout listener is m_CartButtonListner from the panel, the same one
	                // the header cart button uses.
	                m_ChechoutButton.setOnClickListener(item.m_CheckoutListener);
	                doLayout();
	            }
	        }

	        /**
	         * Row data for the summary; getType returns 5. The row's own click listener is not
	         * used; only the cart's checkout listener is.
	         */
	        private static class Item extends ListViewAdapter.BaseDataType
	        {
	            public Cart m_Cart;
	            public OnClickListener m_CheckoutListener;

	            public Item(Cart cart, OnClickListener checkoutListener)
	            {
	                m_Cart = cart;
	                m_CheckoutListener = checkoutListener;
	            }

	            @Override
	            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
	            {
	                return new OrderSummaryListItemView(context);
	            }

	            @Override
	            public int getType()
	            {
	                return 5;
	            }
	        }

	    }
	 
	/**
	 * Category heading row: a bar with rounded top corners, inset by the outer gutter, with the
	 * upper-cased category name vertically centred.
	 */
	public static class CategoryListItemView extends ListViewAdapter.ListItemView
	{
	  	protected View m_BackPanel;
		protected TextView m_TitleView = null;
		
		protected int m_BackPanelRadius = 5;
		protected int m_ContentHeight = 60;
		protected int m_OuterGutterX = 10;
		protected int m_InnerGutterX = 20;

	    
		public CategoryListItemView(Context context)
		{
			super(context);
	
			// Background
	        m_BackPanel = new View(context);
	        
	        // The DISNEY target uses a flat teal bar; other targets get a dark two-tone gradient.
	        if (BuildConfig.APP_TARGET == App.AppTarget.DISNEY)
	        {
	        	Drawables.setHorizontalGradient(m_BackPanel, 0xFF2F8C8C, 0xFF2F8C8C, 5, Drawables.Rounding.TOP);
	        } 
	        else 
	        {
	        	Drawables.setHorizontalGradient(m_BackPanel, 0xFF292B2E, 0xFF212124, 5, Drawables.Rounding.TOP);
	        }
	       
	        addView(m_BackPanel);
	        
			m_TitleView = Utils.Label.create(this, "", 20, 0xFFffffff, 18, false); 
		}
		
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            // A fixed scaled height of 60 before app view scaling, regardless of text length.
            setMeasuredDimension(contentW, Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight)));
        }
		
        @Override
        protected void doLayout(int w, int h)
        {
            int x = 0;
            int y = 0;
            
            x += Screen.ddpX(m_OuterGutterX);
            w = Math.max(w - 2 * Screen.ddpX(m_OuterGutterX), 0);
            
            m_BackPanel.layout(x, y, x + w, y + h);           

            int titleGutterX = Screen.ddpX(m_InnerGutterX);
            // The title may use the bar width minus the left gutter and is clamped at 0 for narrow
            // rows.
            int titleW = Math.max(w - titleGutterX, 0);
            
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
            int titleH = m_TitleView.getMeasuredHeight();

            int titleX = x + titleGutterX;
            int titleY = y + (h - titleH) / 2;
            
            m_TitleView.layout(titleX, titleY, titleX + titleW, titleY + titleH);
        }
	
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            // Only the category text changes on reuse; the styling stays as built in the
            // constructor.
            if (data instanceof Item)
            {
                m_TitleView.setText(((Item) data).m_CategoryType);
                doLayout();
            }
        }
        
        private static class Item extends ListViewAdapter.BaseDataType
        {
        	public String m_CategoryType;
        	
        	public Item(String categoryType)
        	{
        		m_CategoryType = categoryType;
        	}
			
			@Override
			public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
			{
				return new CategoryListItemView(context);
			}
			
			@Override
			public int getType()
			{
				return 4;
			}
        }
	}

    /**
     * Product row: a square image on the left, with title, description and price beside it, add
     * and remove buttons at the bottom, an arrow at the right and a red "N ADDED" badge in the top
     * right corner. Tapping the row itself goes to the panel's onClick with the ProductGroup tag.
     */
    public static class FoodProductListItemView extends ListViewAdapter.ListItemView
    {
        protected Cart m_Cart;
        protected ProductGroup m_Product;

        public View m_InteriorPaneView = null;
        public ImageControl m_ProductImageView = null;
        protected RoundedCornerControl m_CountBackPanel = null;
        protected TextView m_CountView = null;
        protected CornerTriangleControl m_CountEdges = null;
        protected TextView m_TitleView = null;
        protected TextView m_DescriptionView = null;
        protected TextView m_PriceView = null;
        protected ImageView m_ArrowView = null;
        protected ImageView m_CartIncButton = null;
        protected ImageView m_CartDecButton = null;

        protected int m_CountLabelWidth = 60;
        protected int m_Rounding = 3;
        protected int m_InnerGutterX = 10;
        protected int m_InnerGutterY = 10;
        protected int m_OuterGutterX = 10;

        /**
         * Row height as a fraction of width: a 400 px wide row is 176 px tall.
         */
        protected double m_HeightRatio = 0.44;

        public FoodProductListItemView(Context context, OnClickListener listener)
        {
            super(context, listener);
            
            setOnClickListener(listener);

            m_InteriorPaneView = Utils.Layer.create(this, 0xFFFFFFFF);
            m_ProductImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
            m_CountBackPanel = RoundedCornerControl.create(this, m_Rounding, 0xFFFF0000);
            m_CountBackPanel.setGradientColors(0xFFBA0000, 0xFF870000);
            m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT);
            m_CountEdges = CornerTriangleControl.create(this, 0xFF44080A, 0, CornerTriangleControl.Corners.BOTTOM_RIGHT);
            m_CountView = Utils.Label.create(this, "", 16, 0xFFFFFFFF, 16);
            m_TitleView = Utils.Label.create(this, "", 20, 0xFF191919, 16, true);
            m_TitleView.setMaxLines(2);
            m_DescriptionView = Utils.Label.create(this, "", 16, 0xFF7F7F7F, 6, true);
            m_DescriptionView.setMaxLines(3);
            m_PriceView = Utils.Label.create(this, "", 18, 0xFF7F7F7F, 6);
            m_CartIncButton = Utils.Icon.create(this, R.drawable.cart_add_button, m_ButtonListener);
            m_CartDecButton = Utils.Icon.create(this, R.drawable.cart_remove_button, m_ButtonListener);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int newHeight = (int) (w * m_HeightRatio);
            setMeasuredDimension(w, newHeight);
        }

        @Override
        protected void doLayout(int w, int h)
        {
            // The row height doubles as the image width, so the image is square: a 176 px tall row
            // gets a 176 px image.
            super.doLayout(w, h);

            int x, y;
            
            int avgInnerGutter = Screen.ddpX(m_InnerGutterX);
            int avgInnerGutterY = Screen.ddpY(m_InnerGutterY);
            int outerGutter = Screen.ddpX(m_OuterGutterX);
            
            int contentW = w;
            x = outerGutter;
            y = 0;
            w = Math.max(contentW - 2 * outerGutter, 0);
            
            // Half the row height caps the measured heights of the title, description and price
            // labels.
            int cartOpsHeight = h / 2; 
            int imageW = h;
            int xForControlOps = x + imageW + avgInnerGutter;
            m_InteriorPaneView.layout(x, y, x + w, y + h);
            m_ProductImageView.layout(x, y, x + imageW, y + h);
            
            // Title
            int titleW = w - imageW - 2 * avgInnerGutter;
            // The text column starts one gutter right of the image and ends one gutter before the
            // pane edge.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
                    cartOpsHeight, MeasureSpec.AT_MOST));
            int textW = m_TitleView.getMeasuredWidth();
            int textH = m_TitleView.getMeasuredHeight();
            // The title starts two gutters from the top, and the description follows it after half
            // a gutter.
            int titleY = 2 * avgInnerGutterY;
            m_TitleView.layout(xForControlOps, titleY, xForControlOps + textW, titleY + textH);
            
            // Description
            m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
                    cartOpsHeight, MeasureSpec.AT_MOST));
            titleY += (avgInnerGutterY/2 + textH);
            textH = m_DescriptionView.getMeasuredHeight();
            textW = m_DescriptionView.getMeasuredWidth();
            m_DescriptionView.layout(xForControlOps, titleY, xForControlOps + textW, titleY + textH);

            // Controls for INC / DEC
            m_CartIncButton.measure(0, 0);            
            int buttonW = m_CartIncButton.getMeasuredWidth();
            int buttonH = m_CartIncButton.getMeasuredHeight();
            int buttonX = xForControlOps;
            // The buttons sit one gutter above the bottom, with the remove button to the right of
            // the add button.
            int controlY = h - (buttonH + avgInnerGutterY);
            m_CartIncButton.layout(buttonX, controlY, buttonX + buttonW, controlY + buttonH);
            
            m_CartDecButton.measure(0, 0);
            buttonX += buttonW + avgInnerGutter;
            buttonW = m_CartDecButton.getMeasuredWidth();
            buttonH = m_CartDecButton.getMeasuredHeight();
            m_CartDecButton.layout(buttonX, controlY, buttonX + buttonW, controlY + buttonH);
                        
            // Arrow box for basic Product
            m_ArrowView.measure(0, 0);
            int arrowW = m_ArrowView.getMeasuredWidth();
            int arrowH = m_ArrowView.getMeasuredHeight();            
            int arrowY = controlY;
            // The arrow lines up with the buttons vertically and with the pane's inner right edge
            // horizontally.
            int arrowX = contentW - outerGutter - avgInnerGutter - arrowW; 
            m_ArrowView.layout(arrowX, arrowY, arrowX + arrowW, arrowY + arrowH);

            // Displaying Price above the controls
            x = xForControlOps;
            m_PriceView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
                    cartOpsHeight, MeasureSpec.AT_MOST));
            textH = m_PriceView.getMeasuredHeight();
            textW = m_PriceView.getMeasuredWidth();
            // The price sits one gutter above the button row, so its place depends on the row
            // height, not on the text above it.
            y = controlY - (avgInnerGutterY * 1 + textH);
            m_PriceView.layout(x, y, x + textW, y + textH);

            // count of the added products, in the top right corner
            int rounding = Screen.ddpX(m_Rounding);
            m_CountView.measure(0, 0);
            textW = m_CountView.getMeasuredWidth();
            int txtH = m_CountView.getMeasuredHeight();
            int triangleH = txtH / 4;
            // The badge text is pushed right by the triangle height so the red back panel, which
            // extends one rounding beyond the text on every side, reaches the pane corner.
            x = contentW - outerGutter - textW - rounding + triangleH;
            y = 0;
            m_CountView.layout(x, y, x + textW, y + txtH);
            // With y 0, the back panel starts one rounding above the row's top edge.
            m_CountBackPanel.layout(x - rounding, y - rounding, x + textW+ rounding, y  + txtH + rounding);
            
            // The triangle is a quarter of the badge text height and sits under and to the left of
            // the badge.
            m_CountEdges.setTriangleHeight(triangleH);
            m_CountEdges.layout(x - rounding - triangleH, y-rounding, x + textW+ rounding, y  + txtH + triangleH + rounding);
      }
        
        /**
         * Add and remove act only on groups with exactly one variant. They read the product's
         * current quantity, change it by one and store it in the cart. For groups with several
         * variants the taps do nothing here.
         */
        View.OnClickListener m_ButtonListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (m_Cart != null && m_Product != null && m_Product.getProductVariants().size() == 1)
                {
                    Product product = m_Product.getProductVariants().get(0);
                    int quantity = m_Cart.getQuantityForProduct(product);
                    if (v == m_CartIncButton)
                    {
                        quantity += 1;
                    }
                    else if (v == m_CartDecButton)
                    {
                        quantity -= 1;
                    }
                    // The new quantity is written back through the cart rather than kept in the
                    // row, so the header and summary can read it.
                    m_Cart.setProductQuantity(product, quantity);
                    updateCart();
                    doLayout();
                }
            }
        };

        /**
         * Recomputes the badge and button visibility from the cart: remove and badge appear only
         * when the quantity is above 0, and add is hidden when the alcohol limit is reached or the
         * menu has orders disabled. Example: quantity 2 shows "2 ADDED".
         */
        public void updateCart()
        {
            Product product = null;
                    
            // A single variant counts only its own quantity; for larger groups all variants are
            // summed through getQuantityForProductGroup.
            if (m_Product.getProductVariants().size() ==1)
            {
                product = m_Product.getProductVariants().get(0);
            }
            
            int quantity = 0;
            if (product != null)
            {
                quantity = m_Cart.getQuantityForProduct(product);
            }
            else
            {
                quantity = m_Cart.getQuantityForProductGroup(m_Product);
            }
            
            boolean canAdd = true;
            m_HeightRatio = canAdd ? 0.44 : 0.37;
            m_CartIncButton.setVisibility(m_Product != null && canAdd ? View.VISIBLE : View.GONE);
            // The remove button shows only once something is in the cart, so it starts hidden for
            // a new row.
            m_CartDecButton.setVisibility(m_Product != null && quantity > 0 && canAdd ? View.VISIBLE : View.GONE);
            m_CountEdges.setVisibility(m_Product != null && quantity > 0 ? View.VISIBLE : View.GONE);            
            m_CountBackPanel.setVisibility(m_Product != null && quantity > 0 ? View.VISIBLE : View.GONE);
            m_CountView.setVisibility(m_Product != null && quantity > 0 ? View.VISIBLE : View.GONE);
            m_CountView.setText(m_Product != null && quantity > 0 ? String.valueOf(quantity)+" ADDED" : null);
            
            // hide the increment button when the alcohol limit is reached or orders are disabled
            ProductInfo productInfo = m_Product.getProductInfo();
            // The add button is hidden only for alcohol products once the cart reports its alcohol
            // limit reached.
            boolean alchoholLimitReached = m_Product != null &&  m_Cart != null && productInfo.isAlcohol() && m_Cart.isAlcoholLimitReached();
            Menu menu = m_Cart.getMenu();
            // With no menu in the cart, ordersEnabled is false and the add button is hidden.
            boolean ordersEnabled = menu != null ? menu.isOrdersEnabled() : false;

            boolean showButton = !alchoholLimitReached && ordersEnabled && canAdd;
            m_CartIncButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
        }
        /**
         * Binds a product group: the first list image, the single variant's name if it has one
         * (else the group name), the price and the cart state. The tag is the group, so onClick
         * can open its editor.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if (data instanceof Item)
            {
                Item item = (Item) data;
                m_Product = item.m_ProductGroup;
                m_Cart = item.m_Cart;
                setTag(m_Product);
                String imageUrl = null;
                
                ProductInfo productInfo = m_Product.getProductInfo();
                // A group with no list images passes a null URL to the image control.
                if (m_Product != null && productInfo.getListImageUrls().size() > 0)
                {
                    imageUrl = productInfo.getListImageUrls().get(0);
                }
                
                m_ProductImageView.update(imageUrl);
                
                Product  product = null;
                String title = "";
                // Only single-variant groups use a variant's name; groups with several variants
                // show the group's shared name.
                if (m_Product.getProductVariants().size() ==1)
                {
                    product = m_Product.getProductVariants().get(0);
                }
                if (product != null && product.getName() != null)
                {
                    title = product.getName();
                }
                else
                {
                    title = m_Product.getProductInfo().getName();
                }

                float price = 0;
                
                // The group's default price wins when above 0. Otherwise a single variant's price
                // is used. Example: default 0 and a variant at 5.5 shows the formatted 5.5.
                if (m_Product.getProductInfo().getDefaultPrice() > 0.00)
                {
                    price = m_Product.getProductInfo().getDefaultPrice();
                }
                else if (product != null)
                {
                    price = product.getPrice();
                }
                
                String description = productInfo.getDescription();
                // A price of 0, for example a multi-variant group with no default price, shows no
                // price text.
                String priceText = price > 0 ? Utils.Str.formatPrice(price) : null;

                m_TitleView.setText(title);
                m_DescriptionView.setText(description);
                m_PriceView.setText(priceText);
                updateCart();
                doLayout();
            }
        }
        
        /**
         * Row data pairing a product group with the cart; getType returns 3.
         */
        private static class Item extends ListViewAdapter.BaseDataType
        {
            public ProductGroup m_ProductGroup;
            public Cart m_Cart;

            public Item(Cart cart, ProductGroup productGroup)
            {
                m_ProductGroup = productGroup;
                m_Cart = cart;
            }
            
            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
            {
                return new FoodProductListItemView(context, listener);
            }
            
            @Override
            public int getType()
            {
                return 3;
            }
        }
    }
    
    /**
     * Top image row whose height follows the ratio given by addTout. The image is cropped to fill
     * the row.
     */
    public static class PrimaryToutListItemView extends ListViewAdapter.ListItemView
    {
        protected ImageControl m_ImageControl;
        protected TextView m_EstMinutes;
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;
        protected int m_InnerGutterY = 3;

        protected int m_InfoElementsHeight = 0;
        /**
         * 5/8 until update sets the item's own ratio.
         */
        protected double m_HeightRatio = 5.0 / 8.0;
        protected double m_OuterGutterXRatio = 0.0735;
        protected double m_OuterGutterYRatio = 0.122;
        
        public PrimaryToutListItemView(Context context)
        {
            super(context);
            
            setBackgroundColor(0xFF777777);
            m_ImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
            
            m_EstMinutes = Utils.Label.create(this, "", 17,0xFFFFFFFF,  6);            
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            // Example: a 400 px wide row with ratio 0.625 is 250 px tall.
            int contentH = (int) (contentW * m_HeightRatio);

            setMeasuredDimension(contentW, contentH);
        }

        @Override
        protected void doLayout(int w, int h)
        {
            int x = 0;
            int y = 0;
            int imageW = w;
            int imageH = h;

            m_ImageControl.measure(MeasureSpec.makeMeasureSpec(imageW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageH, MeasureSpec.EXACTLY));
            m_ImageControl.layout(x, y, x + imageW, y + imageH);
            
            // The minutes label is inset 7.35% of the width from the left and sits 12.2% of the
            // height above the bottom. Example: w 400 gives a 29 px inset.
            int outerGutterX = (int) (w * m_OuterGutterXRatio);
            x += outerGutterX;
            int outerGutterY = (int) (h * m_OuterGutterYRatio);
            m_EstMinutes.measure(0, 0);
            int estH = m_EstMinutes.getMeasuredHeight();
            int estW = m_EstMinutes.getMeasuredWidth();
            
            y = h - outerGutterY - estH;
            m_EstMinutes.layout(x, y, x+estW, y+estH);
        }
            
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if (data instanceof Item)
            {
                Item item = (Item) data;               
                String url = item.url;
                // The new ratio takes effect the next time the row is measured.
                m_HeightRatio = item.heightRatio;

                m_ImageControl.update(url);

                doLayout();
            }
        }
        
        /**
         * Row data with the image URL and height ratio chosen in addTout; getType returns 2.
         */
        public static class Item extends ListViewAdapter.BaseDataType
        {
            String url;
            double heightRatio;
           
            public Item(String url, double heightRatio)
            {
                this.url = url;
                this.heightRatio = heightRatio;
            }
            
            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
            {
                return new PrimaryToutListItemView(context);
            }
            
            @Override
            public int getType()
            {
                return 2;
            }
        }
    }
    
    /**
     * Stand info band under the tout. For service type 1 it shows the location, the express and
     * walkup line crowding and the walk time. For type 2 it shows the wait time with a crowd dot.
     * Its height comes from m_ContentHeight, which update sets.
     */
    public static class PrimaryToutInfoListItemView extends ListViewAdapter.ListItemView
    {
        protected RoundedCornerControl m_CountBackPanel;
        protected TextView m_LocatedView;
        protected TextView m_DescriptionViewWalkup;
        protected TextView m_CrowdViewWalkup;

        protected TextView m_DescriptionViewExpress;
        protected TextView m_CrowdViewExpress;
        protected ImageView m_IconDotViewExpress;
        protected ImageView m_IconDotViewWalkup;
        protected ImageView m_WalkManView;
        protected TextView m_TimeValueView;
        protected TextView m_TimeLabelView;
        
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;
        protected int m_InnerGutterY = 3;
        protected int m_BackPanelRadius = 5;
        protected TextView estTextView, mDirectionsText;
        protected ImageView estDotIcon;
        protected ImageControl mGetDirectionsView;
        
        public PrimaryToutInfoListItemView(Context context, OnClickListener listener)
        {
            super(context, listener);
            
            setBackgroundColor(0xFF777777);
            
            // The white back panel uses the same two-corner rounding as the product count badge.
            m_CountBackPanel = RoundedCornerControl.create(this, m_BackPanelRadius, 0xFFFFFFFF);
            m_LocatedView = Utils.Label.create(this, "", 16,0xFF777777, 6, 3, true);
            
            m_DescriptionViewExpress = Utils.Label.create(this, "", 16, 0xFF777777, 6, true);
            m_CrowdViewExpress = Utils.Label.create(this, "", 16,0xFF777777,  6);
            m_IconDotViewExpress = Utils.Icon.create(this);

            m_DescriptionViewWalkup = Utils.Label.create(this, "", 16, 0xFF777777, 6, true);
            m_CrowdViewWalkup = Utils.Label.create(this, "", 16,0xFF777777,  6);
            m_IconDotViewWalkup = Utils.Icon.create(this);
            
            m_WalkManView = Utils.Icon.create(this, R.drawable.walk_icon, ImageView.ScaleType.FIT_CENTER);
            m_TimeValueView = Utils.Label.create(this, "", 20,0xFF777777, 16);
            m_TimeLabelView = Utils.Label.create(this, "min", 19,0xFF777777, 16);
            
            m_CountBackPanel.setCorners(RoundedCornerControl.Rounding.BOTTOM_LEFT | RoundedCornerControl.Rounding.TOP_RIGHT);
            
            // estimated wait for in-seat delivery
            estTextView = Utils.Label.create(this, "", 16,0xFF777777,  6);
            // The dot and text for the in-seat wait estimate, filled only for type 2 rows.
            estDotIcon = Utils.Icon.create(this);
            
            mDirectionsText = Utils.Label.create(this, "Get Directions", 16, 0xFF777777, 6);
            
            // The directions pin image comes from the content base URL in config, with the file
            // name appended.
            Configs.Config config = Configs.getInstance().getConfig();
            String url = config != null ? config.getContentBaseUrl() : null;
            
            url =   url + "disney_map_pin_icon.webp";
            CyneTorLog.d(this,"url: " + url );
            mGetDirectionsView = new ImageControl(getContext());
            mGetDirectionsView.setUrl(url);
            // Both the pin and its text carry the DIRECTION tag and use the row's click listener,
            // so a tag-dispatching listener such as the panel's onClick opens directions.
            mGetDirectionsView.setTag(Tag.DIRECTION);
            mDirectionsText.setTag(Tag.DIRECTION);
            mDirectionsText.setOnClickListener(m_Listener);
            mGetDirectionsView.setOnClickListener(m_Listener);
            addView(mGetDirectionsView);
        }
        
        private View.OnClickListener mDirrectionsClickListener = new View.OnClickListener() {
 
            @Override
            public void onClick(View v)
            {
            }
        };

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            // The height comes from m_ContentHeight, which update sets to 45 for both service
            // types.
            int contentH = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));           
            setMeasuredDimension(contentW, contentH);
        }

        @Override
        protected void doLayout(int w, int h)
        {
            int x = 0;
            int y = 0;
            
            // The back panel covers the whole row.
            m_CountBackPanel.layout(x, y, x + w, y + h);
            
            // text dimensions
            int locatedW, locatedH;
            m_LocatedView.measure(0, 0);
            locatedW = m_LocatedView.getMeasuredWidth();
            locatedH = m_LocatedView.getMeasuredHeight();
            
            int txtWalkP3W, txtWalkP3H;
            m_DescriptionViewExpress.measure(0, 0);
            txtWalkP3W = m_DescriptionViewExpress.getMeasuredWidth();
            txtWalkP3H = m_DescriptionViewExpress.getMeasuredHeight();
            
            int txtWalkP2W, txtWalkP2H;
            m_DescriptionViewWalkup.measure(0, 0);
            txtWalkP2W = m_DescriptionViewWalkup.getMeasuredWidth();
            txtWalkP2H = m_DescriptionViewWalkup.getMeasuredHeight();
            
            m_IconDotViewExpress.measure(0, 0);
            m_CrowdViewExpress.measure(0, 0);
            
            // both crowdedness rows use the walkup dot and text sizes
            int iconP2_W, iconP2_H;
            m_IconDotViewWalkup.measure(0, 0);
            iconP2_W = m_IconDotViewWalkup.getMeasuredWidth();
            iconP2_H = m_IconDotViewWalkup.getMeasuredHeight();
            
            int txtP2_W, txtP2_H;
            m_CrowdViewWalkup.measure(0, 0);
            txtP2_W = m_CrowdViewWalkup.getMeasuredWidth();
            txtP2_H = m_CrowdViewWalkup.getMeasuredHeight();
            
            int txtMinW, txtMinH;
            m_TimeLabelView.measure(0, 0);
            txtMinW = m_TimeLabelView.getMeasuredWidth();
            txtMinH = m_TimeLabelView.getMeasuredHeight();
            
            int txtMinValW, txtMinValH;
            m_TimeValueView.measure(0, 0);
            txtMinValW = m_TimeValueView.getMeasuredWidth();
            txtMinValH = m_TimeValueView.getMeasuredHeight();
            
            
            int avgInnerGutter = Screen.ddpX(m_InnerGutterX);
            x += avgInnerGutter;
            
            // Total height of the location, description and crowd dot lines, used to centre the
            // block and to size the walk icon.
            int totalInfoHeight = locatedH + txtWalkP3H + iconP2_H;
            
            // iconSpace is the top of the block when the block is centred: h 90 with a 60 px block
            // gives 15.
            y += h/2-totalInfoHeight/2;
            int iconSpace = y;
            // The location line itself is centred on its own height, so the lines below it start
            // from the middle of the row.
            y = (h-locatedH)/2;            
            m_LocatedView.layout(x, y, x + locatedW, y + locatedH);
                        
            // service descriptions under the location
            y += locatedH;
            m_DescriptionViewExpress.layout(x, y, x + txtWalkP3W, y + txtWalkP3H);
            
            // The walkup column starts one third of the row width from the express column.
            int walkupX = x + w / 3;
            m_DescriptionViewWalkup.layout(walkupX, y, walkupX + txtWalkP2W, y + txtWalkP2H);
            
            // no space under an empty "Express" text
            if (txtWalkP3W <= 0)
            {
                txtWalkP3H = 0;
            }
            y += Screen.ddpY(m_InnerGutterY) + txtWalkP3H;

            // express line, options: short, moderate, long
            x += Screen.ddpX(5) + iconP2_W;
            // The crowd text is moved right past its dot plus a 5 px gap; the dot is laid out
            // afterwards at the original x.
            m_CrowdViewExpress.layout(x, y, x + txtP2_W, y + txtP2_H);
            
            x -= Screen.ddpX(5) + iconP2_W;
            y += (txtP2_H - iconP2_H) /2;
            m_IconDotViewExpress.layout(x, y, x + iconP2_W, y + iconP2_H);
            
            // walkup line
            x = walkupX;
            x += Screen.ddpX(5) + iconP2_W;
            m_CrowdViewWalkup.layout(x, y, x + txtP2_W, y + txtP2_H);
            
            // The minutes label is bottom aligned with the walkup crowd text.
            int minY = y - (txtMinH - txtP2_H);
            x -= Screen.ddpX(5) + iconP2_W;
            y += (txtP2_H - iconP2_H) /2;
            m_IconDotViewWalkup.layout(x, y, x + iconP2_W, y + iconP2_H);
            
            // The minutes label is right aligned to the inner gutter, and the value is placed 3 px
            // to its left.
            int minX = w - avgInnerGutter - txtMinW;
            m_TimeLabelView.layout(minX, minY, minX+txtMinW, minY+txtMinH);
            
            // position the minutes value before the minutes label
            minX -= Screen.ddpX(3) + txtMinValW;
            m_TimeValueView.layout(minX, minY, minX+txtMinValW, minY+txtMinValH);
            
            // position the walk man over the other two.
            int _Gap = Screen.ddpX(3);
            int manImgX, manImgY, manImgW, manImgH;
            
            // The walk icon spans the value, the gap and the label, and its height runs from
            // iconSpace down by the block height minus iconSpace.
            manImgW = _Gap + txtMinW + txtMinValW;
            manImgH = totalInfoHeight - iconSpace;
            manImgY = iconSpace;
            manImgX = minX;
            
            m_WalkManView.layout(manImgX, manImgY, manImgX + manImgW, manImgY + manImgH);
            
            estDotIcon.measure(0, 0);
            int esrIconW = estDotIcon.getMeasuredWidth();
            int estIconH = estDotIcon.getMeasuredHeight();
            
            // The in-seat estimate row is vertically centred at the left gutter, with half an icon
            // width between the dot and the text.
            int esrIconX = avgInnerGutter,
                esrIconY = h/2-estIconH/2;
            estDotIcon.layout(esrIconX, esrIconY, esrIconX+esrIconW, esrIconY+estIconH);
                
            int sidePadding = esrIconW/2;

            int esrX = esrIconX + esrIconW + sidePadding;
            estTextView.measure(0, 0);
                
            int estTH = estTextView.getMeasuredHeight();
            int estTW = estTextView.getMeasuredWidth();
                
            int esrY = h/2 - estTH/2;

            estTextView.layout(esrX, esrY, esrX+estTW, esrY+estTH);
            
        }

        /**
         * Fills the band for the row's service type and reloads the directions image. Rows of
         * other types keep the texts they were given when first built.
         */
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if (data instanceof Item)
            {
                Item item = (Item) data;
                
                long distance = item.m_Distance;
                        Menu menu = item.menu;
                        Cart cart = item.m_Cart;
                        Stand stand = item.m_Stand;
                // Uses the row's service type, which buildMenusListContent always sets to 1. The
                // stand's own type then decides whether express and walkup details or a delivery
                // wait text appear.
                if(item.serviceType == 1)
                {
                    m_ContentHeight = 45;
                    int drawableId;
                    // Example: section "112" gives "Located near section 112". Without a section,
                    // a fixed location text is shown.
                    String maxText = stand.getSection() != null ? "Located near section "+stand.getSection() : "Located past Echo Lake near \nStar Tours";  
                    m_LocatedView.setText(maxText);
                    m_LocatedView.setVisibility(View.VISIBLE);
                    // express line crowdedness
                    switch (stand.getExpressCrowdedness())
                    {
                        case 1:
                            drawableId = R.drawable.crowd_green;
                            maxText = "Short Line";
                            break;
                        case 2:
                            drawableId = R.drawable.crowd_yellow;
                            maxText = "Moderate Line";
                            break;
                        case 3:
                            drawableId = R.drawable.crowd_red;
                            maxText = "Long Line";
                            break;
                        default:
                            drawableId = R.drawable.crowd_green;
                            maxText = "Short Line";
                            break;

                    }
                    // Example: a delivery stand with a cart menu wait time of 20 gives "20 Minute
                    // Delivery"; otherwise the text is empty.
                    String deliveryText = stand.getServiceType() == 2 && cart != null && cart.getMenu() != null
                            ? cart.getMenu().getWaitTime() + " Minute Delivery" : "";
                    
                    // Express stands show a grey "Express" caption; delivery stands show the
                    // delivery text in white.
                    m_DescriptionViewExpress.setText(stand.getServiceType() == 1? "Express" : deliveryText);
                    m_DescriptionViewExpress.setTextColor(stand.getServiceType() == 1? 0xFF777777 : 0xFFFFFFFF);
                    
                    m_CrowdViewExpress.setText(stand.getServiceType() == 1? maxText : null);
                    m_CrowdViewExpress.setVisibility(stand.getServiceType() == 1? View.VISIBLE : View.GONE);
                    
                    m_IconDotViewExpress.setImageResource(drawableId);
                    m_IconDotViewExpress.setVisibility(stand.getServiceType() == 1? View.VISIBLE : View.GONE);
                    

                    // walkup line crowdedness
                    switch (stand.getWalkupCrowdedness())
                    {
                        case 1:
                            drawableId = R.drawable.crowd_green;
                            maxText = "Short Line";
                            break;
                        case 2:
                            drawableId = R.drawable.crowd_yellow;
                            maxText = "Moderate Line";
                            break;
                        case 3:
                            drawableId = R.drawable.crowd_red;
                            maxText = "Long Line";
                            break;
                        default:
                            drawableId = R.drawable.crowd_green;
                            maxText = "Short Line";
                            break;

                    }
                    
                    // The walkup column is filled only for express stands; for others its text is
                    // cleared and its dot and line are hidden.
                    m_DescriptionViewWalkup.setText(stand.getServiceType() == 1? "Walkup" : null);
                    m_CrowdViewWalkup.setText(stand.getServiceType() == 1? maxText : null);
                    m_CrowdViewWalkup.setVisibility(stand.getServiceType() == 1? View.VISIBLE : View.GONE);

                    m_IconDotViewWalkup.setImageResource(drawableId);
                    m_IconDotViewWalkup.setVisibility(stand.getServiceType() == 1? View.VISIBLE : View.GONE);
                    
                    // minutes
                    long distanceMins = distance;
                    // The walk time text comes from the distance value. A distance of 0 hides the
                    // value, the "min" label and the walker icon.
                    m_TimeValueView.setText(Utils.DateTime.getWalkMins(distanceMins));
                    m_TimeValueView.setVisibility(distanceMins == 0 ? View.GONE : View.VISIBLE);
                    m_TimeLabelView.setVisibility(distanceMins == 0 ? View.GONE : View.VISIBLE);
                    m_WalkManView.setVisibility(distanceMins == 0 ? View.GONE : View.VISIBLE);
                }
                else if(item.serviceType == 2)
                {
                    m_ContentHeight = 45;
                    
                    // Example: a wait of 1 gives "1-minute wait" and 15 gives "15-minutes wait",
                    // with the number enlarged and bold.
                    int waitTime = menu.getWaitTime();
                    String minLabel = waitTime == 1 ? "-minute wait" : "-minutes wait";
                    String str = "<big><b>" + waitTime + "</b></big> <b>" + minLabel + "</b>";
                    Spanned spanned = Html.fromHtml(str);
                    int drawableId = R.drawable.crowd_green;
                    
                    // Same mapping as the menu rows: 1 green, 2 yellow, 3 red, anything else
                    // green.
                    switch (menu.getCrowdedness())
                    {
                        case 1: drawableId = R.drawable.crowd_green; break;
                        case 2: drawableId = R.drawable.crowd_yellow; break;
                        case 3: drawableId = R.drawable.crowd_red; break;
                        default: drawableId = R.drawable.crowd_green; break;
                    }
                    
                    estTextView.setText(spanned);
                    estDotIcon.setImageResource(drawableId);
                    
                    estTextView.setVisibility(View.VISIBLE);
                    estDotIcon.setVisibility(View.VISIBLE);
                    
                    // Delivery has no walk time, so the walker icon and the minute texts are
                    // hidden.
                    m_WalkManView.setVisibility(View.GONE);
                    m_TimeValueView.setVisibility(View.GONE);
                    m_TimeLabelView.setVisibility(View.GONE);
                }
                
                // Reloads the directions pin on every update, whatever the service type.
                mGetDirectionsView.update();
                
                doLayout();
            }
        }
        
        /**
         * Row data holding the service type, stand, menu, cart and distance for the info band;
         * getType returns 7.
         */
        protected static class Item extends ListViewAdapter.BaseDataType
        {
            public Stand m_Stand;
            public Menu menu;
            public Cart m_Cart;
            public long m_Distance;
            public int serviceType;
           
            public Item(int serviceType, Stand stand, Menu menu, Cart cart, long distance)
            {
                m_Stand = stand;
                this.menu = menu;
                m_Cart = cart;
                m_Distance = distance;
                this.serviceType = serviceType;
            }
            
            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
            {
                return new PrimaryToutInfoListItemView(context, listener);
            }
            
            @Override
            public int getType()
            {
                return 7;
            }
        }
    }
    
    /**
     * Directions row on a rounded white card. The title, icon and tag come from the item, so with
     * the DIRECTION tag a tap makes onClick open navigation to the stand.
     */
    public static class FoodMenuDirectionListItemView extends ListItem.DirectionListItemView
    {
        public FoodMenuDirectionListItemView(Context context, OnClickListener listener)
        {
            super(context, listener, 20, 0xFF191919, 24, 0xFF6A6A6A);
            // Restyles the base row's back view as a white card with rounded corners.
            Drawables.setRounded(m_BackView, 0xffffffff, 5);
        }
        
        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if (data instanceof Item)
            {
                Item item = (Item) data;
                m_TitleView.setText(item.m_Title);
                m_DirectionIcon.setImageResource(item.m_IconId);
                // Setting the tag on reuse keeps the row's tap pointed at the Tag its current item
                // carries.
                setTag(item.m_Tag);
                doLayout();
            }
        }
        
        private static class Item extends ListViewAdapter.BaseDataType
        {
            public String m_Title;
            public int m_IconId;
            public Tag m_Tag;
            
            public Item(Tag tag, String title, int iconId)
            {
                m_Title = title;
                m_IconId = iconId;
                m_Tag = tag;
            }
            
            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
            {
                return new FoodMenuDirectionListItemView(context, listener);
            }
            
            @Override
            public int getType()
            {
                return 6;
            }
        }
        
    }

}
