/*
 * Shows a summary of a food order and walks the user through reporting a delivery problem, one
 * screen at a time. Each step clears m_ContentLayoutView and rebuilds it. Most button handlers end
 * the flow by storing a code in m_Result and calling Listener.onComplete, which the owner reads
 * back through getResult. On the build target checked against BuildConfig.APP_TARGET, the flow
 * instead asks where the user is and posts a rush request built as a JSON string. When that
 * request answers, the panel marks the order, refreshes the stadium's orders, closes itself and
 * opens the game day panel. The nested list item views draw the order's lines and its total.
 */
package com.cynetor.stadium.ui.food;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Tracker;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.data.stadium.Stand;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.ui.shared.CategoryView;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONObject;

public class FoodOrderProblemPrePanel extends ContentPanel {
	// Constants
	protected static final int	m_OuterGutterX					= 20;
	protected static final int	m_OuterGutterY					= 20;
	
	// Members
	protected Listener					m_Listener						= null;
	/**
	 * Starts at -1, the same value as Result.Cancel. Back, and "No" on the third step, never
	 * change it, so the owner then reads Cancel.
	 */
	protected int								m_Result								= -1;
	protected ScrollView				m_ContentScrollView;
	protected LinearLayout			m_ContentLayoutView;
	protected Order							m_Order;
	/**
	 * Non-null while a cancel request is in flight. cancelOrder refuses to send a second one while
	 * it is set, and it is cleared in didLoad and in deactivate.
	 */
	private Http.JsonRequest		cancelOrderRequest;
	/**
	 * Created only in the build-target branch of showStepNo2. sendOrder reads its text, so the
	 * rush request depends on that step having run first.
	 */
	private	EditText					locationEditText;
	
	// Result Constants
	public static class Result {
		public static final int		Cancel		= -1;
		public static final int		Modify		= 0;
		public static final int		Resend		= 1;
    public static final int   Seat      = 2;
	}
	
	// Listener Definition
	public static class Listener {
		protected void onDone(final FoodOrderProblemPrePanel panel) {
			this.onComplete(panel);
		}
		protected void onCancel(final FoodOrderProblemPrePanel panel) {
			this.onComplete(panel);
		}
		protected void onComplete(final FoodOrderProblemPrePanel panel) {
			panel.popContentPanel();
		}
	};
	
	// Main Constructor
	private FoodOrderProblemPrePanel(final Context context) {
		super(context);
		
		// Init
		m_HeaderBar = ContentPanel.HeaderBar.create(this, "");
		
		m_ContentLayoutView = new LinearLayout(getContext());
		m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
		m_ContentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY), Screen.ddpX(m_OuterGutterX), Screen.ddpY(m_OuterGutterY));
		m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
		
		m_ContentScrollView = new ScrollView(getContext());
		m_ContentScrollView.addView(m_ContentLayoutView);
		
		this.addView(m_ContentScrollView);
	}
  /**
   * Stores the order and listener and sets the header title. The body is not built here but in
   * activate, through buildContentList.
   */
  public FoodOrderProblemPrePanel(final Context context, final Order order, final Listener listener) {
		this(context);
		
		// Init
		m_Order = order;
		
		((WidgetHeaderBar)m_HeaderBar).getTitleView().setText("Delivery Problem");
		
		this.setListener(listener);
	}
	
	@Override
	public void activate() {
		super.activate();
		
		// buildContentList only appends views, so each activation adds its rows to whatever the
		// layout already holds.
		this.buildContentList();
	}
	
	@Override
	public void deactivate() {
		super.deactivate();
		
		// Cancelling the pending request stops its response from reaching didLoad after the panel
		// has left the screen. Nulling it lets a later cancelOrder send again.
		if (cancelOrderRequest != null) {
			cancelOrderRequest.cancel();
			cancelOrderRequest = null;
		}
	}
	
	@Override
	protected void doLayout(final int pContentWidth, final int pContentHeight) {
		// Stacks the header bar on top and gives the scroll view the rest of the height, clamped
		// at zero. For example, a content height of 800 and a header of 100 put the scroll view at
		// y=100 with a height of 700.
		int x = 0;
		int y = 0;
		final int w = pContentWidth;
		int h = pContentHeight;
		
		if (m_HeaderBar != null) {
			final int hH = Screen.ddpY(m_HeaderBar.m_ContentHeight);
			
			m_HeaderBar.layout(x, y, x + w, y + hH);
			y += hH;
			h = Math.max(h - hH, 0);
		}
		
		m_ContentScrollView.layout(x, y, x + w, y + h);
		// A height spec of 0 is MeasureSpec.UNSPECIFIED, so the inner layout takes its full
		// natural height at the exact width. The scroll view then scrolls whatever does not fit.
		m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
		m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
	}
	
	
	public Listener getListener() {
		return m_Listener;
	}
	public void setListener(final Listener listener) {
		m_Listener = listener;
	}
	public int getResult() {
		return m_Result;
	}

	/**
	 * Builds the first step from top to bottom: the confirmation row, regular items, a splitter,
	 * special items, the total, the two problem buttons, and a returns note for product type 2.
	 * The order block is skipped when m_Order is null, but the buttons are always added.
	 */
	protected void buildContentList() {
		// Init
		m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));		

		
		if (m_Order != null) {
			ConfirmationView	confView = new ConfirmationView(getContext());			
			// Stays null when the order has no submission result, so the confirmation row shows no
			// number.
			String orderId = null;
			if(m_Order.getSubmissionResult() != null) {
				orderId = m_Order.getSubmissionResult().getOrderNumber(); 
			}
			confView.update("CONFIRMATION #", orderId);
			m_ContentLayoutView.addView(confView);

			// Cart Items
			for (final Order.Item item : m_Order.getItems()) {
				// Items go through two passes, so regular items always sit above the splitter and
				// special-type items below it, whatever their order in the list.
				if (!item.isSpecialType())          		
					m_ContentLayoutView.addView(new ProductListItemView(getContext(), item));
			}
		
			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10, 0xFFFFFFFF));
			m_ContentLayoutView.addView(new ListItem.Splitter(getContext(), 0xFFE2E4E5, 1));
			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10, 0xFFFFFFFF));
			
			for (final Order.Item item : m_Order.getItems()) {
				if (item.isSpecialType())         		
					m_ContentLayoutView.addView(new ProductListItemView(getContext(), item));
			}														
			
			// The total row is only added when the order has at least one item.
			if (m_Order.getItems().size() > 0) {
				m_ContentLayoutView.addView(new TotalListItemView(getContext(), m_Order));
			}
			
			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));
		}
				
		m_ContentLayoutView.addView(new ButtonControl(getContext(), "Items Missing or Damaged", m_YesClickListener));	
		m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));	
		m_ContentLayoutView.addView(new ButtonControl(getContext(), "Order Not Received", m_NoClickListener));
		
		m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 40));		
		// Guards m_Order again, because the buttons above are added even without an order.
		if(m_Order != null && m_Order.getProductType() == 2) {
		  Utils.Label.create(m_ContentLayoutView, "For Returns or Exchanges", 24, 0xFF191919, 18, true);
      m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 5));
		  String retExchTxt = "If you need to return or exchange your order, visit the team store at Example Arena.";
		  Utils.Label.create(m_ContentLayoutView, retExchTxt, 24, 0xFF595959, 6, true);
		  m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));	
		}
	
		
		this.doLayout();
	}
	
	
	
	/**
	 * "Items Missing or Damaged" ends the flow at once with Result.Modify.
	 */
	protected View.OnClickListener	m_YesClickListener			= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			m_Result = FoodOrderProblemPrePanel.Result.Modify;
			
			// Call On Complete
			if (m_Listener != null) {
				m_Listener.onComplete(FoodOrderProblemPrePanel.this);
			}
		}
	};
	
	/**
	 * "Order Not Received" always moves to step two. The build-target choice of content is made
	 * inside showStepNo2.
	 */
	protected View.OnClickListener	m_NoClickListener			= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(BuildConfig.APP_TARGET == App.AppTarget.DISNEY) {
				FoodOrderProblemPrePanel.this.showStepNo2();
			} 
			else {
				FoodOrderProblemPrePanel.this.showStepNo2();
			}
		}
	};

	/**
	 * Replaces the first step. On the build target it shows a four-line text field for describing
	 * the user's location and one OK button. Otherwise it shows the delivery seat and asks Yes or
	 * No.
	 */
	protected void showStepNo2() {
		// Init
		m_ContentLayoutView.removeAllViews();
		
		if(BuildConfig.APP_TARGET == App.AppTarget.DISNEY) {

			Utils.Label.create(m_ContentLayoutView, "We attempted to deliver this order, but couldn\u2019t find you.\nPlease describe where you are.", 24, 0xFF595959, 6, Gravity.CENTER_HORIZONTAL, true);
			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
			// This is the only place locationEditText is assigned, and m_Yes2ClickListener and
			// sendOrder both read it.
			locationEditText = Utils.Edit.create(m_ContentLayoutView, "", 24,  0xFF191919, 6, 51);
			locationEditText.setLines(4);
			locationEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));						
			m_ContentLayoutView.addView(new ButtonControl(getContext(), "OK", m_Yes2ClickListener));


		}
		else {
			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));	
			Utils.Label.create(m_ContentLayoutView, "We delivered this order to:", 24, 0xFF595959, 6, Gravity.CENTER_HORIZONTAL, true);
			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
			
			// An order without a seat shows an empty line here rather than failing.
			String seat = (m_Order.getSeat() != null) ? m_Order.getSeat().toString(): "";
			Utils.Label.create(m_ContentLayoutView, seat, 24, 0xFF000000, 6, Gravity.CENTER_HORIZONTAL, true);			
			
			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
			Utils.Label.create(m_ContentLayoutView, "Was this the correct location?", 24, 0xFF595959, 6, Gravity.CENTER_HORIZONTAL, true);
			
			
			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));			
			m_ContentLayoutView.addView(new ButtonControl(getContext(), "Yes", m_Yes2ClickListener));
			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 5));	
			m_ContentLayoutView.addView(new ButtonControl(getContext(), "No", m_No2ClickListener));	
			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));	
		}
		
		this.doLayout();
	}
	
	
	
	/**
	 * On the build target it hides the keyboard and will not move on while the field is empty,
	 * showing an alert instead. The alert's OK has a null listener, so it only dismisses. With
	 * text entered, or on other targets, it goes to step three.
	 */
	protected View.OnClickListener	m_Yes2ClickListener		= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(BuildConfig.APP_TARGET == App.AppTarget.DISNEY) {
		    Utils.Keyboard.hide(locationEditText);
				if(locationEditText.getText().length() == 0) {
					AlertDialog messageAlert = new AlertDialog.Builder(FoodOrderProblemPrePanel.this.getContext()).create();
					messageAlert.setTitle(getResources().getString(R.string.app_name));
					messageAlert.setMessage("Please describe where you are");
					
					messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
					messageAlert.show();
				}
				else {
					FoodOrderProblemPrePanel.this.showStepNo3();
				}
			}
			else {
				FoodOrderProblemPrePanel.this.showStepNo3();
			}
		}
	};
	/**
	 * A "No" on the delivery location ends the flow with Result.Seat.
	 */
	protected View.OnClickListener	m_No2ClickListener		= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			m_Result = FoodOrderProblemPrePanel.Result.Seat;
			
			// Call On Complete
			if (m_Listener != null) {
				m_Listener.onComplete(FoodOrderProblemPrePanel.this);
			}			
		}
	};	
	
	/**
	 * Wired to nothing in the views built here. promptCancelOrder is reached only through it.
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
    	FoodOrderProblemPrePanel.this.promptCancelOrder();
    }
	};	
	/**
	 * Used by the build-target OK button in showStepNo3 to start the rush confirmation.
	 */
	private View.OnClickListener rushClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
    	FoodOrderProblemPrePanel.this.promptRushOrder();
    }
	};		

	/**
	 * Third step. The build target offers one OK that leads to the rush dialog and request. Other
	 * targets offer Yes, which ends the flow with Result.Resend, or No.
	 */
	protected void showStepNo3() {
		// Init
		m_ContentLayoutView.removeAllViews();
		
		
		if(BuildConfig.APP_TARGET == App.AppTarget.DISNEY) {			
			Utils.Label.create(m_ContentLayoutView, "Would you like us to rush a delivery of this missing order to you?", 24, 0xFF595959, 6, Gravity.CENTER_HORIZONTAL, true);			
			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));			
			m_ContentLayoutView.addView(new ButtonControl(getContext(), "OK", rushClickListener));									  		      
		}
		else {
			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));			
			Utils.Label.create(m_ContentLayoutView, "Would you like us to rush a delivery of this missing order to you?", 24, 0xFF595959, 6, true);			
			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));			
			m_ContentLayoutView.addView(new ButtonControl(getContext(), "Yes", m_Yes3ClickListener));
			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 5));	
			m_ContentLayoutView.addView(new ButtonControl(getContext(), "No", m_No3ClickListener));	
			m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));	
		}
		
		this.doLayout();
	}
	
	
	
	
	protected View.OnClickListener	m_Yes3ClickListener		= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			m_Result = FoodOrderProblemPrePanel.Result.Resend;
			
			// Call On Complete
			if (m_Listener != null) {
				m_Listener.onComplete(FoodOrderProblemPrePanel.this);
			}			
		}
	};
	/**
	 * Ends the flow without setting m_Result, so the owner reads its earlier value, -1 (Cancel) on
	 * this path.
	 */
	protected View.OnClickListener	m_No3ClickListener		= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Call On Complete
			if (m_Listener != null) {
				m_Listener.onComplete(FoodOrderProblemPrePanel.this);
			}			
		}
	};		
	
	/**
	 * With a listener, back ends the flow through onComplete with whatever m_Result holds. Without
	 * one, the base panel handles it.
	 */
	@Override
	public boolean onBackPressed() {
		boolean				handled	= false;
		
		if (m_Listener != null) {
			m_Listener.onComplete(FoodOrderProblemPrePanel.this);
			handled = true;
		} else {
			handled = super.onBackPressed();
		}
		
		return handled;
	}

	// =========================================================================
	// MARK: Query Methods
	// =========================================================================
	private void promptCancelOrder() {
		
		// Asks for confirmation first. Only the positive button goes on to cancelOrder, after
		// dismissing the dialog.
		AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
		messageAlert.setTitle(getResources().getString(R.string.app_name));
		messageAlert.setMessage("Are you sure that you want to cancel this order?");
		
		messageAlert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",  
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id){
						dialog.cancel();
					}
				});
		messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				cancelOrder();
			}
		});
		messageAlert.show();
	}
	
	/**
	 * Returns early, sending nothing, if a cancel is already in flight or if there is no stadium
	 * host or no auth provider. The user gets no message in those cases.
	 */
	private void cancelOrder() {
		if (cancelOrderRequest != null) {
			return;
		}

		Environments.Environment env = Environments.getInstance().getEnvironment();
		String stadiumHost = (env != null) ? env.getStadiumHost() : null;
		OAuth auth = User.getInstance().getUserAuthProvider();
		
		if(stadiumHost == null || auth == null) {
			return;
		}			

		// The host is joined directly to "v2/orders/", so it must already end with a slash.
		String urlStr = stadiumHost +"v2/orders/"+ m_Order.getOrderUuid() +"/cancel.json";	
		
		cancelOrderRequest = new Http.JsonRequest(urlStr, Request.Method.POST, User.getInstance().getUserAuthProvider(),
			new Response.Listener<Http.ObjectQueryResponse>() {
					@Override
					public void onResponse(Http.ObjectQueryResponse response) {
						didLoad(response);
					}
		});
		
		// The request is kept in cancelOrderRequest before it is queued, so deactivate can still
		// cancel it.
		Requests.getInstance().getQueue().add(cancelOrderRequest);
	}
	
	/**
	 * Handles the cancel response. It clears the in-flight marker first so another cancel can be
	 * sent. Only HTTP 200 marks the order cancelled and refreshes orders, but the panel closes and
	 * the game day panel opens for any code.
	 */
	protected void didLoad(final Http.ObjectQueryResponse response) {

		cancelOrderRequest = null;
		
		if(response.getResponseCode() == 200) {
			m_Order.setOrderCancelled();
			
			Stadium.getInstance().refreshOrders();
		}
		
		this.closePanel();

	// Show
		MainActivity.getInstance().getMainFrame().getMainPanel().showGameDayPanel(5, m_Order);
	}	

	// =============================================================================================
	// MARK: Rush Order
	// =============================================================================================
	private void promptRushOrder() {
				
		// The rush dialog's OK both dismisses the dialog and starts rushOrder. Because the dialog
		// cannot be cancelled, reaching this dialog always ends in the request being sent.
		AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
		messageAlert.setTitle(getResources().getString(R.string.app_name));
		// Neither the back key nor touching outside dismisses the dialog. OK is its only button,
		// and it triggers the rush.
		messageAlert.setCancelable(false);
		messageAlert.setCanceledOnTouchOutside(false);
		messageAlert.setMessage("We\u2019ve sent notice of your problem to the kitchen.");
			
		
		messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK",  
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FoodOrderProblemPrePanel.this.rushOrder();						
					}
				});
		messageAlert.show();			
		
	}		

	
	
	/**
	 * Builds the order_menu_items entries as JSON object text with a ", " after each. The last two
	 * characters are then cut. For example, two items give "{A}, {B}, ", which becomes "{A}, {B}".
	 * Items without a menu item UUID are skipped. If none qualify, nothing is sent, and the panel
	 * stays on step three.
	 */
	protected void rushOrder() {
		StringBuilder builder = new StringBuilder();

		// Build LineItems
		if (m_Order != null) {
			for (final Order.Item item : m_Order.getItems()) {
				if (item.getMenuItemUuid() != null) {
					builder.append("{" + "\"menu_item_uuid\": \"" + item.getMenuItemUuid() + "\", " + "\"quantity\": " + item.getQuantity() + "}");
					builder.append(", ");
				}
			}
		}

		if (builder.length() > 0) {
			String orderItems = builder.substring(0, builder.length() - 2);
			sendOrder(orderItems);
		}
	}

	/**
	 * Posts the rush request to "{host}v2/orders/{uuid}/rush.json", with the body built by string
	 * concatenation. The stand UUID comes from the first food delivery vendor, or stays empty if
	 * there are none.
	 */
	private void sendOrder(String orderItemsJson) {
		Environments.Environment env = Environments.getInstance().getEnvironment();
		String stadiumHost = (env != null) ? env.getStadiumHost() : null;

		String urlStr = String.format("%sv2/orders/%s/rush.json", stadiumHost, m_Order.getOrderUuid());

		String reason = "Order not received";
		String standUUID = "";
		
		Stand.List	standList = Stadium.getInstance().getFoodDeliveryVendors();
		if(standList != null && standList.size() > 0) {
			Stand stand = standList.get(0);      
			standUUID = stand.getStandUuid();
		}
		String locationData = null;
		int vendorType = m_Order.getVendorType();
		Configs.StandSettings standSettings = Configs.getInstance().getConfig().getStandSettings();
		// Location data is only attached for vendor type 2. If both settings are on, the tracker
		// location is assigned last and replaces the seat.
		if(vendorType == 2) {
			
			if(standSettings.isUsesSeatLocation()){				
				Seat seat = Stadium.getInstance().getSeat();
				JSONObject seatJson = (seat != null) ? seat.toJSON(): null;
				
				if(seatJson != null) {
					locationData = "\"seat\": " + seatJson.toString();
				}
			}
			if(standSettings.isUsesMeridianLocation()){
        JSONObject currLocation = Tracker.getInstance().getCurrentLocation();
        if(currLocation != null) {
      	  locationData = "\"location\": " + currLocation.toString();
        }
			}
		}

	
		// Stays null when the field is empty, and is otherwise the escaped text.
		String problemDesc = null;
		if(locationEditText.getText().length() > 0) {
		  // Escape the typed text so it stays a single JSON string value
		  String quotedDesc = JSONObject.quote(locationEditText.getText().toString());
		  // JSONObject.quote returns the text wrapped in quotes with its special characters
		  // escaped. Cutting the first and last characters leaves only the escaped body, which
		  // then sits inside the body's own quotes. For example, Gate "B" becomes Gate \"B\".
		  problemDesc = quotedDesc.substring(1, quotedDesc.length() - 1);
		}

		// Except for the description, the values are placed between quotes as they are, so the
		// body is valid JSON only while those values contain no quote or backslash characters.
		String cancelOrder = "{"
              + "\"reason\":\"" + reason+"\",\"stand_menu_uuid\":\"" + m_Order.getStandMenuUuid()+"\","
					    + "\"stand_uuid\":\"" + standUUID +"\","
							+ "\"order_menu_items\":["+orderItemsJson+"],"
							+ ((locationData != null) ? locationData + "," : "")
							+ "\"email\":\"" + m_Order.getEmail()+ "\","
							+ "\"user_location_description\":\"" + problemDesc +"\""
							+ "}";

		// Passed to the queue with the request: a timeout value of 10000 and zero retries, so a
		// failed rush is not resent automatically.
		int TIMEOUT = 10000;
		int RETRYS = 0; 
		Requests.getInstance().getQueue().add(
		new FoodOrderTicketPanel.OrderRequest(urlStr, cancelOrder, User.getInstance().getUserAuthProvider(),
			new Response.Listener<FoodOrderTicketPanel.OrderResponse>() {
				@Override
				public void onResponse(FoodOrderTicketPanel.OrderResponse response){
					onReportProblemComplete(response);
				}
			}), TIMEOUT, RETRYS);

	}

	/**
	 * Both 200 and 201 count as success, marking the problem reported and refreshing orders. The
	 * panel closes and the game day panel opens whatever the code was.
	 */
	private void onReportProblemComplete(final FoodOrderTicketPanel.OrderResponse response) {

		final int code = response.getResponseCode();
		if ((code == 200) || (code == 201)) {
			m_Order.setOrderProblemReported();
		
			Stadium.getInstance().refreshOrders();		
		}
		closePanel();

		MainActivity.getInstance().getMainFrame().getMainPanel().showGameDayPanel(5, m_Order);

		}
	
	
	
	/**
	 * Category row with the order number drawn on its right, centred vertically.
	 */
	private class ConfirmationView extends CategoryView {

		// Members
		protected TextView		m_ConfView;

		// Main Constructor
		public ConfirmationView(final Context context) {
			super(context);

			// Init
			m_OuterGutterX = 0;
			// These override CategoryView's gutters, so the number sits 10 units in from the right
			// edge with no outer gutter.
			m_InnerGutterX = 10;

			// Number View
			m_ConfView = Utils.Label.create(this, "", 20, 0xFFFFFFFF, 18, false);
		}
		
		// Measure/Layout
		@Override
		protected void doLayout(final int pContentWidth, final int pContentHeight) {
			// Super
			super.doLayout(pContentWidth, pContentHeight);

			// Layout Content
			final int		w			= pContentWidth;
			final int		h			= pContentHeight;
			int						x;
			int						y;
			int						cW;
			int						cH;
			int					ogX		= Screen.ddpX(m_OuterGutterX);
			int					igX		= Screen.ddpX(m_InnerGutterX);

			// Number
			m_ConfView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			cW = m_ConfView.getMeasuredWidth();
			cH = m_ConfView.getMeasuredHeight();
			
			// Right-aligns the number. For example, with w=400, ogX=0, igX=10 and a 120-wide
			// label, x=270.
			x = w - ogX - igX - cW;
			y = (h / 2) - (cH / 2);
			m_ConfView.layout(x, y, x + cW, y + cH);
		}

		// Update Method(s)
		public void		update(final String categoryName, final String conTxt) {
			// Super
			super.update(categoryName);

			// Number 
			m_ConfView.setText(conTxt);
		}
	}
	
	/**
	 * Row with the "Total" label on the left and the order's total price on the right, both
	 * centred vertically.
	 */
	public static class TotalListItemView extends ListItemView {
		// Members
		protected TextView		m_TotalView				= null;
		protected TextView		m_PriceView				= null;
		protected Order			m_Order						= null;
		
		// Main Constructor
		public TotalListItemView(final Context context, final Order order) {
			super(context);
			
			// Init
			m_Order = order;
			
			this.create();
			this.update();
		}
		
		// Create
		protected void create() {
			m_TotalView = Utils.Label.create(this, Html.fromHtml("<b>Total</b> (including delivery)"), 17, 0xFF595959, 8);
			m_PriceView = Utils.Label.create(this, "", 17, 0xFF191919, 16);
		}
		
		// Measure/Layout
		@Override
		protected void doLayout(final int pContentWidth, final int pContentHeight) {
			// Super
			super.doLayout(pContentWidth, pContentHeight);
			
			// Constants
			final int		ogX		= Screen.ddpX(m_OuterGutterX);
			final int		igX		= Screen.ddpX(m_InnerGutterX);
			
			final int		h			= pContentHeight;
			int					x			= ogX + igX;
			int 				y;
			int					tW, tH;
			int					pW, pH;
			
			// Total
			m_TotalView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			tW = m_TotalView.getMeasuredWidth();
			tH = m_TotalView.getMeasuredHeight();
			
			m_PriceView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			pW = m_PriceView.getMeasuredWidth();
			pH = m_PriceView.getMeasuredHeight();


			y = (h - tH) / 2;
			m_TotalView.layout(x, y, x + tW, y + tH);
			
			// The price's right edge sits ogX + igX in from the row's right edge, the mirror of
			// the label's left inset.
			x = pContentWidth - ogX - igX - pW;
			y = (h - pH) / 2;
			m_PriceView.layout(x, y, x + pW, y + pH);
			
		}
		
		// Update
		protected void update()	{
			// Text is null when there is no order, which leaves the label empty.
			m_PriceView.setText((m_Order != null) ? Utils.Str.formatPrice(m_Order.getTotalPrice()) : null);
		}
	}

	
	/**
	 * One order line: the name on the left, a "price (quantity)" label right-aligned at the end of
	 * the name column, and the line total at the far right.
	 */
	public static class ProductListItemView extends ListItemView {
		// Constants
		protected static int					m_QuantityW							= 60;
		
		// Members
		protected TextView						m_PriceQuantityView					= null;
		protected TextView						m_TitleView							= null;
		protected TextView						m_TotalPriceView					= null;

		
		// Referenced Members
		protected Order.Item						m_OrderItem					= null;
		
		// Main Constructor
		public ProductListItemView(final Context context, final Order.Item orderItem) {
			super(context);
			
			// Init
			m_OrderItem = orderItem;
			
			this.create();
			this.update();
		}
		
		// Create
		protected void		create() {
			m_PriceQuantityView = Utils.Label.create(this, "", 17, 0xFF595959, 8, 5);
			m_TitleView = Utils.Label.create(this, "", 17, 0xFF191919, 8);
			m_TotalPriceView = Utils.Label.create(this, "", 17, 0xFF595959, 6);
			
		}
		
		// Measure/Layout
		@Override
		protected void doLayout(final int pContentWidth, final int pContentHeight) {
			// Super
			super.doLayout(pContentWidth, pContentHeight);
			
			// Constants
			final int		ogX					= Screen.ddpX(m_OuterGutterX);
			final int		igX					= Screen.ddpX(m_InnerGutterX);
			
			// Members
			final int		w					= pContentWidth - (ogX * 2);
			final double	tW					= 0.55;
			// The name column is 55% of the width inside the outer gutters. The name may wrap
			// within it because its width spec is AT_MOST.
			final int		mTW					= (int) (w * tW);
			int				tTW, tTH;
			int				x, y;
			int				pW, pH;
			int				pQW, pQH;
			
			// Title
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(mTW, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
			tTW = m_TitleView.getMeasuredWidth();
			tTH = m_TitleView.getMeasuredHeight();
			
			x = ogX + igX;
			y = (pContentHeight - tTH) / 2;
			
			m_TitleView.layout(x, y, x + tTW, y + tTH);
			
			
			// Quantity
			m_PriceQuantityView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			pQW = m_PriceQuantityView.getMeasuredWidth();
			pQH = m_PriceQuantityView.getMeasuredHeight();
			
			// Right-aligns the price/quantity label at the name column's end plus three inner
			// gutters. For example, with ogX=0, w=400 and igX=10, the column is 220 and the label
			// ends at x=250.
			x = ogX + mTW + (igX * 3) - pQW;
			y = (pContentHeight - pQH) / 2;
			
			m_PriceQuantityView.layout(x, y, x + pQW, y + pQH);
			

			// Total Price
			m_TotalPriceView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			pW = m_TotalPriceView.getMeasuredWidth();
			pH = m_TotalPriceView.getMeasuredHeight();
			
			x = pContentWidth - (ogX + igX + pW);
			y = (pContentHeight - pH) / 2;
			
			m_TotalPriceView.layout(x, y, x + pW, y + pH);
		}
		
		// Update
		protected void	update()	{
			// Members
			final int	quantity	= (m_OrderItem != null) ? m_OrderItem.getQuantity() : 0;
			final float	price		= (m_OrderItem != null) ? m_OrderItem.getPrice() : 0.0f;
			String				priceQuantityStr;
			float				totalPrice;
			// Price Quantity
			if (m_OrderItem != null && !m_OrderItem.isSpecialType() && quantity > 0 && 0.0f < price) {
				priceQuantityStr = String.format("%s (%s)", Utils.Str.formatPrice(price), String.valueOf(quantity));
			} else {
				priceQuantityStr = "";
			}
			
			m_PriceQuantityView.setText(priceQuantityStr);
			
			// Title
			m_TitleView.setText((m_OrderItem != null) ? m_OrderItem.getName() : null);
			
			// Total Price
			totalPrice = (quantity * price);
			m_TotalPriceView.setText(Utils.Str.formatPrice(totalPrice));
		}
	}
	


	/**
	 * Thin horizontal line that fades from the row's background colour to grey and back. Its
	 * height is fixed at m_SplitterHeight, not taken from the width ratio.
	 */
	private static class SplitterListItemView extends ListItemView {
		// Members
		protected View				m_TopSplitterView								= null;

		// Dimensions
		protected int					m_SplitterHeight								= 2;

		// Constructors
		public SplitterListItemView(final Context context) {
			super(context);
			
			// Init
			m_TopSplitterView = Utils.Splitter.create(this, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { m_BackgroundColor, 0xFF777777, m_BackgroundColor }));
		}
		
		// Measure/Layout
		@Override
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
			// Members
			final int		w				= MeasureSpec.getSize(widthMeasureSpec);

			// Dimensions
			this.setMeasuredDimension(w, Screen.ddpY(m_SplitterHeight));
		}

		@Override
		protected void doLayout(final int pContentWidth, final int pContentHeight) {
			// Super
			super.doLayout(pContentWidth, pContentHeight);
			
			// Members
			final int	w		= pContentWidth;
			final int	h		= pContentHeight;
			final int	lW		= w;
			final int	lH		= Screen.ddpY(m_SplitterHeight);
			int					x		= 0;
			// Centres the line vertically. Its height matches the measured height, so y works out
			// to 0.
			int					y		= (h - lH) / 2;
			
			// Left
			m_TopSplitterView.layout(x, y, x + lW, y + lH);
		}
	}	
	
	/**
	 * Base row for the items above. It draws a white background pane inset by the outer gutter,
	 * and its height follows its width.
	 */
	public static class ListItemView extends BaseView {
		// Members
		protected View				m_BgPaneView			= null;
		
		// Dimensions
		protected int				m_BackgroundColor			= 0xFFE2E4E5;
		protected int				m_OuterGutterX				= 0;
		protected int				m_InnerGutterX				= 10;
		
		protected double			m_ContentRatio				= 0.10;
		
		// Constructors
		public ListItemView(final Context context) {
			super(context);
			
			// Background Pane View
			m_BgPaneView = Utils.Splitter.create(this, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF }));
		}
		
		// Measure/Layout
		@Override
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
			// Constants
			final int			w						= MeasureSpec.getSize(widthMeasureSpec);
			
			// Height is the given width times m_ContentRatio. For example, a width of 720 gives a
			// height of 72.
			this.setMeasuredDimension(w, (int) (w * m_ContentRatio));
		}
		
		@Override
		protected void doLayout(final int pContentWidth, final int pContentHeight) {
			// Super
			super.doLayout(pContentWidth, pContentHeight);
			
			// Bg
			int		ogX		= Screen.ddpX(m_OuterGutterX);
			int		cW		= pContentWidth - (ogX * 2);
			int		cH		= pContentHeight;
			
			int		bX		= ogX;
			int		bY		= 0;
			
			m_BgPaneView.layout(bX, bY, bX + cW, bY + cH);
			
		}
		
		
		/**
		 * Empty here, and no class in this file overrides this or updateSeat.
		 */
		public void updateCart() {
			
		}
		
		public void updateSeat() {
			
		}
		
	}
}
