/*
 * Shows the back of an order card: a header title and subtitle from BackView above a scrolling
 * ListView of order details. The constructor that takes an Order sets the labels and then calls
 * create(), which builds display rows into m_ContentList and hands them to the adapter. Each
 * nested row class pairs a private Item data class, which reports a type number and creates its
 * view, with a ListItemView that measures and places its labels inside a horizontal gutter.
 * layoutContent places the list below the header height once BackView has laid out its own
 * content.
 */
package com.cynetor.stadium.ui.gameday;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

public class OrderBackView extends BackView implements View.OnClickListener {
	/**
	 * Gutter in design units that every row view converts through Screen.ddpX on both sides.
	 */
	protected static int m_OuterGutterX = 20;

	protected ListViewAdapter m_ListAdaptor 					= null;
	/**
	 * Collects the rows built by create() before they are passed to the adapter's Update.
	 */
	protected ListViewAdapter.DisplayDataList m_ContentList 	= new ListViewAdapter.DisplayDataList(this);
	protected ListView m_ListView								= null;
	
	protected Order m_Order = null;

	public OrderBackView(Context context, int cardType){
		super(context, cardType);
	}

	public OrderBackView(Context context, Order order, int cardType){
		this(context, cardType);
		
		m_Order = order;
		
		// Stand name, a space, then the service type name, or empty when there is no stand name; a
		// stand with no service type still gets a trailing space.
		m_TitleLabel.setText((m_Order.getStandName() != null) ? (m_Order.getStandName() + " " + ((m_Order.getServiceTypeDisplayName() != null) ? m_Order.getServiceTypeDisplayName() : "")) : "");
		m_SubTitle.setText("Order Details");
		
		create();
	}

	protected void create(){

		m_ListAdaptor = new ListViewAdapter(getContext(), 9);
		m_ListView = new ListView(getContext());
		m_ListView.setAdapter(m_ListAdaptor);
		// Zero divider height leaves the spacing rows as the only separation between entries.
		m_ListView.setDividerHeight(0);
		
		this.addView(m_ListView);
		
		// fill the list with the order's entries
		ListViewAdapter.DisplayDataList data = m_ContentList;
		
		data.add(new ListViewAdapter.SpacingListItemView.Item(25));
		
		// order number
		if(m_Order.getSubmissionResult() != null && m_Order.getSubmissionResult().getOrderNumber() != null){
			data.add(new EntryListItemView.Item("Order#:", m_Order.getSubmissionResult().getOrderNumber()));
		} else if(m_Order.getSubmissionResult() != null && m_Order.getSubmissionResult().getConfirmNumber() != null){
			// sanitize confirmation number to only show last group of digits if has a dash
			String conf = m_Order.getSubmissionResult().getConfirmNumber();
			// Keeps everything after the last dash: "ab-123" becomes "123". With
			// no dash the whole string is kept.
			int pos = conf.lastIndexOf("-");
			if(pos >= 0){
				conf = conf.substring(pos + 1);
			}
			
			data.add(new EntryListItemView.Item("Order#:", conf));
		} else {
			data.add(new EntryListItemView.Item("Order#:", "NA"));
		}
	
		// payment
		data.add(new ListViewAdapter.SpacingListItemView.Item(5));
		// Shows the card's last four characters after a "****" mask, or "NA" when unknown.
		data.add(new EntryListItemView.Item("Payment:", m_Order.getLastFour() != null ? ("****" + m_Order.getLastFour()) : "NA"));
		
		// The first non-null timestamp in this order decides the status: voided, refunded,
		// settled, authorized; with none set the status row is left out.
		String payState = null;
		if(m_Order.getPaymentVoidedAt() != null) payState = "Voided";
		else if(m_Order.getPaymentRefundedAt() != null) payState = "Refunded";
		else if(m_Order.getPaymentSettledAt() != null) payState = "Completed";
		else if(m_Order.getPaymentAuthorizedAt() != null) payState = "Authorized";
		
		if(payState != null){
			data.add(new ListViewAdapter.SpacingListItemView.Item(5));
			data.add(new EntryListItemView.Item("Payment Status", payState));
		}
	
		// total yards
		if(m_Order.getTotalInYards() > 0){
			data.add(new ListViewAdapter.SpacingListItemView.Item(5));
			data.add(new EntryListItemView.Item("Yards", String.valueOf(m_Order.getTotalInYards())));
		}
		
		data.add(new ListViewAdapter.SpacingListItemView.Item(10));
		
		// Only orders whose vendor type is 2 get this notice row.
		if(m_Order.getVendorType() == 2){
			data.add(new DetailListItemView.Item("We will notify you when your order is on it's way. Make sure you are at your seat and are prepared to show your order number."));
			data.add(new ListViewAdapter.SpacingListItemView.Item(10));
		}
		
		// some details from the order
		data.add(new EntryListItemView.Item("Order Detail", ""));

		// order detail
		data.add(new ListViewAdapter.SpacingListItemView.Item(5));
				
		if(m_Order != null){

			// order items
			for(Order.Item item : m_Order.getItems()){
				// Special-type items pass a quantity of 0, so their row shows no quantity text and
				// the price without multiplying.
				data.add(new OrderItemListItemView.Item(item.getName(), item.isSpecialType() == true ? 0 : item.getQuantity(), item.getPrice()));
				data.add(new ListViewAdapter.SpacingListItemView.Item(5));
			}
		
			// order total
			data.add(new ListViewAdapter.SpacingListItemView.Item(5));
			// The total is formatted here and shown by its row after a bold "Total: " prefix.
			data.add(new TotalListItemView.Item(Utils.Str.formatPrice(m_Order.getTotalPrice())));
		}
		
		data.add(new ListViewAdapter.SpacingListItemView.Item(25));

		// update the listview
		m_ListAdaptor.Update(data);

	}
	
	@Override
	protected void layoutContent(int x, int y, int w, int h){
		// BackView lays out its own content first; the list then sits inset by the gutter on each
		// side, starting at the header height and shortened by it.
		super.layoutContent(x, y, w, h);
		
		int headerBarHeight = m_HeaderHeight;
		
		int outerGutterX	= Screen.ddpX(20);
		
		x += outerGutterX;
		w = Math.max(w - (2 * outerGutterX), 0);
		h -= headerBarHeight;
		
		// place the listview
		m_ListView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
		m_ListView.layout(x, headerBarHeight, x + w, headerBarHeight + h);
	}
	

	/**
	 * Row with a title label in the left two thirds and a value label in the right third.
	 */
	public static class EntryListItemView extends ListViewAdapter.ListItemView {
		protected TextView m_TitleView = null;
		protected TextView m_ValueView = null;
		
		public EntryListItemView(Context context) {
			super(context);

			m_TitleView = Utils.Label.create(this, "", 18, Color.WHITE, 6, 19, true);
			m_ValueView = Utils.Label.create(this, "", 18, Color.WHITE, 6, 21, true);

		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
			int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			
			int w = Math.max(contentWidth - (2 * outerGutterX), 0);
			// Integer division: w = 301 gives a 200 px title column and a 100 px value column,
			// leaving 1 px unused.
			int maxTitleW = w / 3 * 2;
			int maxValueW = w / 3;
			
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(maxTitleW, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
			m_ValueView.measure(MeasureSpec.makeMeasureSpec(maxValueW, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
			
			// Row height follows the title label only.
			int contentHeight = m_TitleView.getMeasuredHeight();
			
			setMeasuredDimension(contentWidth, contentHeight);
		}

		@Override
		protected void doLayout(int contentWidth, int contentHeight){
			int x = 0;
			int y = 0;
			int w = contentWidth;
			
			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			
			x += outerGutterX;
			w = Math.max(w - (2 * outerGutterX), 0);
			
			int maxTitleW = w / 3 * 2;
			int maxValueW = w / 3;
			
			// Layout measures EXACTLY so each label fills its whole column and the value starts
			// right after the title's width.
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(maxTitleW, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
			
			int titleW = m_TitleView.getMeasuredWidth();
			int titleH = m_TitleView.getMeasuredHeight();

			m_TitleView.layout(x, y, x + titleW, y + titleH);
			
			x += titleW;
			
			m_ValueView.measure(MeasureSpec.makeMeasureSpec(maxValueW, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
			
			int valueW = m_ValueView.getMeasuredWidth();
			int valueH = m_ValueView.getMeasuredHeight();
			
			m_ValueView.layout(x, y, x + valueW, y + valueH);
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data){
			// Null or mismatched data leaves the row unchanged; otherwise the labels get new text
			// and are laid out again at the current size.
			if(data == null) return;
			if(!(data instanceof Item)) return;
			
			Item item = (Item)data;

			m_TitleView.setText(item.m_Title);
			m_ValueView.setText(item.m_Value);
			
			doLayout(getWidth(), getHeight());
		}
							
		private static class Item extends ListViewAdapter.BaseDataType {
			public String m_Title = null;
			public String m_Value = null;
			
			public Item(String title, String value){
				m_Title = title;
				m_Value = value;
			}
			
			@Override
		   public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener){
				return new EntryListItemView(context);
			}

			/**
			 * Each row class here returns its own type number, 3 to 6.
			 */
			@Override
			public int getType(){ return 3; }
		}
	}

	/**
	 * Row showing a single block of text across the full inner width.
	 */
	public static class DetailListItemView extends ListViewAdapter.ListItemView {
		protected TextView m_TitleView = null;
		
		public DetailListItemView(Context context) {
			super(context);

			m_TitleView = Utils.Label.create(this, "", 18, Color.WHITE, 6, 19, true);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
			int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			
			int w = Math.max(contentWidth - (2 * outerGutterX), 0);
			int maxTitleW = w;
			
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(maxTitleW, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
			
			int contentHeight = m_TitleView.getMeasuredHeight();
			
			setMeasuredDimension(contentWidth, contentHeight);
		}

		@Override
		protected void doLayout(int contentWidth, int contentHeight){
			int x = 0;
			int y = 0;
			int w = contentWidth;
			
			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			
			x += outerGutterX;
			w = Math.max(w - (2 * outerGutterX), 0);
			
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
			
			int titleW = m_TitleView.getMeasuredWidth();
			int titleH = m_TitleView.getMeasuredHeight();

			m_TitleView.layout(x, y, x + titleW, y + titleH);
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data){
			if(data == null) return;
			if(!(data instanceof Item)) return;
			
			Item item = (Item)data;

			m_TitleView.setText(item.m_Title);
			
			doLayout(getWidth(), getHeight());
		}
							
		private static class Item extends ListViewAdapter.BaseDataType {
			public String m_Title = null;
			
			public Item(String title){
				m_Title = title;
			}
			
			@Override
		   public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener){
				return new DetailListItemView(context);
			}

			@Override
			public int getType(){ return 4; }
		}
	}

	/**
	 * Row with the item title on the left and the quantity text and price on the right.
	 */
	public static class OrderItemListItemView extends ListViewAdapter.ListItemView {
		protected TextView m_QtyView = null;
		protected TextView m_TitleView = null;
		protected TextView m_PriceView = null;
		
		public OrderItemListItemView(Context context) {
			super(context);

			m_QtyView = Utils.Label.create(this, "", 18, Color.WHITE, 6, 21);
			m_TitleView = Utils.Label.create(this, "", 18, Color.WHITE, 6, 19);
			m_PriceView = Utils.Label.create(this, "", 18, Color.WHITE, 6, 21);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
			int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
			
			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			
			// Height comes from the title measured across the whole inner width.
			int w = Math.max(contentWidth - outerGutterX * 2, 0);
			
			// title
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
			int contentHeight = m_TitleView.getMeasuredHeight();
			
			setMeasuredDimension(contentWidth, contentHeight);
		}

		@Override
		protected void doLayout(int contentWidth, int contentHeight){
			int x = 0;
			int y = 0;
			int w = contentWidth;
			
			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			
			x += outerGutterX;
			w = Math.max(w - (2 * outerGutterX), 0);
			
			// gap is half of one tenth of the inner width: w = 400 gives partW 40 and gap 20, and
			// the price's right edge sits that far in from the row's full width.
			int partW = w / 10;
			int gap = partW / 2;

			// qty lays out after price is placed
			
			// price
			m_PriceView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int priceW = m_PriceView.getMeasuredWidth();
			int priceH = m_PriceView.getMeasuredHeight();
			
			int priceX = contentWidth - gap - priceW;
			int priceY = y;
			
			m_PriceView.layout(priceX, priceY, priceX + priceW, priceY + priceH);

			// qty
			m_QtyView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int qtyW = m_QtyView.getMeasuredWidth();
			int qtyH = m_QtyView.getMeasuredHeight();
			
			// Quantity text sits 5 px left of the price; with empty text its width is zero.
			int qtyX = priceX - qtyW - 5;
			int qtyY = y;
			
			m_QtyView.layout(qtyX, qtyY, qtyX + qtyW, qtyY + qtyH);
			
			// title
			int maxTitleW = qtyX - x;
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(maxTitleW, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
			int titleW = m_TitleView.getMeasuredWidth();
			int titleH = m_TitleView.getMeasuredHeight();
			
			m_TitleView.layout(x, y, x + titleW, y + titleH);
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data){
			if(data == null) return;
			if(!(data instanceof Item)) return;
			
			Item item = (Item)data;
			
			String qty = "";
			float fullPrice = item.m_Price;
		
			// Only quantities above 1 show "unit price (count) " and a multiplied price: a 2.5
			// price with quantity 3 shows the formatted 2.5 followed by " (3) " and a price of
			// 7.5.
			if(item.m_Qty > 1){
				qty = String.format("%s (%d) ", Utils.Str.formatPrice(item.m_Price), item.m_Qty);
				fullPrice = item.m_Price * item.m_Qty;
			}

			m_TitleView.setText(item.m_Title);
			m_QtyView.setText(qty);
			m_PriceView.setText(Utils.Str.formatPrice(fullPrice));
			
			doLayout(getWidth(), getHeight());
		}
							
		private static class Item extends ListViewAdapter.BaseDataType {
			public String m_Title;
			public int m_Qty;
			public float m_Price;
			
			public Item(String title, int qty, float price){
				m_Title = title;
				m_Qty = qty;
				m_Price = price;
			}
			
			@Override
		   public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener){
				return new OrderItemListItemView(context);
			}

			@Override
			public int getType(){ return 5; }
		}
	}

	/**
	 * Row showing the formatted order total after a bold "Total: " label.
	 */
	public static class TotalListItemView extends ListViewAdapter.ListItemView {
		protected TextView m_TitleView = null;
		
		public TotalListItemView(Context context) {
			super(context);

			m_TitleView = Utils.Label.create(this, "", 20, Color.WHITE, 6, 21, true);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
			int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			
			int w = Math.max(contentWidth - (2 * outerGutterX), 0);
			int maxTitleW = w;
			
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(maxTitleW, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
			
			int contentHeight = m_TitleView.getMeasuredHeight();
			
			setMeasuredDimension(contentWidth, contentHeight);
		}

		@Override
		protected void doLayout(int contentWidth, int contentHeight){
			int x = 0;
			int y = 0;
			int w = contentWidth;
			
			int outerGutterX = Screen.ddpX(m_OuterGutterX);
			
			x += outerGutterX;
			w = Math.max(w - (2 * outerGutterX), 0);
			
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
			
			int titleW = m_TitleView.getMeasuredWidth();
			int titleH = m_TitleView.getMeasuredHeight();

			m_TitleView.layout(x, y, x + titleW, y + titleH);
		}

		@Override
		public void update(ListViewAdapter.BaseDataType data){
			if(data == null) return;
			if(!(data instanceof Item)) return;
			
			Item item = (Item)data;

			// Html.fromHtml renders the b tag so only the "Total: " label is bold.
			m_TitleView.setText(Html.fromHtml("<b>Total: </b>" + item.m_Title));
			
			doLayout(getWidth(), getHeight());
		}
							
		private static class Item extends ListViewAdapter.BaseDataType {
			public String m_Title = null;
			
			public Item(String title){
				m_Title = title;
			}
			
			@Override
		   public ListViewAdapter.ListItemView create(Context context, View.OnClickListener listener){
				return new TotalListItemView(context);
			}

			@Override
			public int getType(){ return 6; }
		}
	}
		
	/**
	 * Click handler for this view's rows; it takes no action.
	 */
	@Override
	public void onClick(View v) {
	}
}
