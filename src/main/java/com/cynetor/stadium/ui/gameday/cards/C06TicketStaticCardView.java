/*
 * Shows the tickets held for one event as a game-day card. With exactly one ticket it shows a QR
 * code over a tinted background image and a seat strip below; with several it shows a red circle
 * holding the count instead. Under the image sit either home and guest team names around "VS" or a
 * single event name, then a date and time line and the gate opening times. updateContent sets the
 * text, visibility and m_InnerGutterY from the ticket list and the first ticket's event, and
 * layoutContent places the views from those values. activate and deactivate add and remove the
 * listener that reruns updateContent whenever Tickets or GameEvents report a change.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.data.stadium.Sections;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.ui.controls.DashControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.gameday.CardView;
import com.cynetor.stadium.ui.tickets.TicketDetailPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;

public class C06TicketStaticCardView extends CardView {
    /**
     * Vertical gap in dp between the team row, description and gates text; updateContent sets 8
     * for several tickets and 2 otherwise, and it stays 0 until the first updateContent.
     */
    protected int m_InnerGutterY;
    protected TextView m_QuantityView; //ticket count and "TICKET"/"TICKETS" on the second line
    protected TextView m_EventView; //event name for non-NFL events
    protected TextView m_HomeTeamView, m_VSView, m_GuestTeamView; //NFL game case
    protected TextView m_DescriptionView, m_GatesOpenView;
    protected TicketDetailPanel.QRCodeView m_QRCodeView;
    protected View m_SeatSplitter;
    protected SeatView m_SeatView;
    /**
     * May be null, which updateContent treats as zero tickets.
     */
    protected Tickets.List m_Tickets;
    protected ImageView m_BackImageView;
    protected View m_BackImageLayer, m_QuantityIcon;
    public C06TicketStaticCardView(Context a_Context) {
        super(a_Context, 6);

        m_BackImageView = Utils.Icon.create(this, R.drawable.ticket_detail_top, ImageView.ScaleType.CENTER_CROP);
        m_BackImageLayer = Utils.Layer.create(this, 0xa0c0c0c0);
        m_QRCodeView = TicketDetailPanel.QRCodeView.create(this);

        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(0xffaa0000);

        m_QuantityIcon = Utils.Layer.create(this, circle);
        m_QuantityView = Utils.Label.create(this, "",32, Color.WHITE, 18, Gravity.CENTER, true);

        m_EventView = Utils.Label.create(this, "", Screen.isSmall() ? 19 : 24, 0xff191919, 18, Gravity.CENTER, true);
        m_HomeTeamView = Utils.Label.create(this, "", Screen.isSmall() ? 19 : 24, 0xff191919, 18);
        m_VSView = Utils.Label.create(this, "VS", Screen.isSmall() ? 19 : 24, 0xffaa0000, 18);
        m_GuestTeamView = Utils.Label.create(this, "", Screen.isSmall() ? 19 : 24, 0xff191919, 18);
        m_DescriptionView = Utils.Label.create(this, "", Screen.isSmall() ? 17 : 22, 0xff191919, 18, true);
        m_GatesOpenView = Utils.Label.create(this, "", Screen.isSmall() ? 15 : 20, 0xff595959, 6, Gravity.CENTER, true);

        m_SeatSplitter = Utils.Splitter.create(this, 0xffa5acaf);
        m_SeatView = SeatView.create(this);

        infoButton.bringToFront(); //Way up front on top of the Views
        // Tapping the quantity circle fires the same listener as the info button.
        m_QuantityIcon.setOnClickListener(infoClickListener);
    }
    /**
     * Only stores the list; no text or visibility is set until updateContent runs, which activate
     * does.
     */
    public C06TicketStaticCardView(Context a_Context, Tickets.List a_Tickets) {
        this(a_Context);
        m_Tickets = a_Tickets;

    }
    static public CardView createInstance(Context a_Context, Object a_SourceItem) {
        // Any source item that is not a Tickets.List becomes null, which the card shows as zero
        // tickets: no QR code, no seat strip and no count circle.
        Tickets.List s = a_SourceItem != null && a_SourceItem instanceof Tickets.List ? (Tickets.List) a_SourceItem : null;



        return new C06TicketStaticCardView(a_Context, s);
    }
    @Override
    protected void layoutContent(int a_Left, int a_Top, int a_Width, int a_Height) {
        // Splits the area from the bottom up: seat strip and splitter, then the background image,
        // then the text block centered in what is left.
        super.layoutContent(a_Left, a_Top, a_Width, a_Height);

        int pGapX = Screen.ddpX(6), pGapY = Screen.ddpY(6);
        int l = a_Left, w = a_Width, t = a_Top, h = a_Height;

        {
            int hc = h;
            // With the seat strip shown, it takes the bottom 20% of the height and the splitter
            // sits just above it. For example h=500 gives a 100px strip at 400..500, a splitter at
            // least 1px tall at 399..400, and 399px left for the rest. Without the strip, only a
            // pGapY margin is removed from the bottom.
            if (m_SeatView.getVisibility() == View.VISIBLE) {
                hc = (int)(h*0.20);
                m_SeatView.layout(l, t+h-hc, l+w, t+h-hc+hc);
                hc = Math.max(h-hc, 0);

                int dh = Math.max(Screen.ddpY(1), 1);
                m_SeatSplitter.layout(l, t+hc-dh, l + w, t+hc);
                hc = Math.max(hc-dh, 0);
            } else {
                hc = Math.max(hc-pGapY, 0);
            }
            h = hc;
        }

        // Insets left and right by pGapX and the top by pGapY; the bottom margin was already taken
        // above.
        l += pGapX; w = Math.max(w - 2*pGapX, 0);
        t += pGapY; h = Math.max(h - pGapY, 0);
        // The background image is 88% as tall as the inset width, e.g. w=300 gives backH=264.
        int backH = Math.round(w*0.88f);
        m_BackImageView.layout(l, t, l+w, t+backH);
        m_BackImageLayer.layout(l, t, l+w, t+backH);

        {
            //QRCode view
            int qs = Math.min(w, backH); //To keep ratio, we measure with the same size
            // The QR square is 3/5 of the smaller side of the image area, e.g. min(300, 264)=264
            // gives 158, measured EXACTLY and centered in the image.
            qs = qs*3/5;
            int wc, hc;
            m_QRCodeView.measure(MeasureSpec.makeMeasureSpec(qs, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(qs, MeasureSpec.EXACTLY));
            wc = m_QRCodeView.getMeasuredWidth();
            hc = m_QRCodeView.getMeasuredHeight();
            int li = l+(w-wc)/2;
            int ti = t+(backH-hc)/2;
            m_QRCodeView.layout(li, ti, li+wc, ti+hc);

            //Quantity icon
            qs = Math.min(w, backH);
            qs = qs*3/5;
            int a = l+(w-qs)/2;
            int b = t+(backH-qs)/2;
            m_QuantityIcon.layout(a, b, a+qs, b+qs);

            //Quantity Text
            m_QuantityView.measure(0, 0);
            hc = m_QuantityView.getMeasuredHeight();
            wc = m_QuantityView.getMeasuredWidth();
            a += (qs-wc)/2;
            b += (qs-hc)/2;
            m_QuantityView.layout(a, b, a+wc, b+hc);
        }

        // Everything below the image is left for the text block.
        t += backH; h = Math.max(h-backH, 0);


        // Measured at exactly the full width so its centered text spans the card.
        m_EventView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        int eventW = m_EventView.getMeasuredWidth(), eventH = m_EventView.getMeasuredHeight();

        m_HomeTeamView.measure(0, 0);
        int homeTeamW = m_HomeTeamView.getMeasuredWidth(), homeTeamH = m_HomeTeamView.getMeasuredHeight();

        m_VSView.measure(0, 0);
        int vsW = m_VSView.getMeasuredWidth(), vsH = m_VSView.getMeasuredHeight();

        m_GuestTeamView.measure(0, 0);
        int guestTeamW = m_GuestTeamView.getMeasuredWidth(), guestTeamH = m_GuestTeamView.getMeasuredHeight();

        // Limited to the available width so long descriptions wrap instead of overflowing.
        m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        int dW = m_DescriptionView.getMeasuredWidth(), dH = m_DescriptionView.getMeasuredHeight();

        m_GatesOpenView.measure(0, 0);

        int gH = m_GatesOpenView.getMeasuredHeight(), gW = m_GatesOpenView.getMeasuredWidth();



        int innerGapY = Screen.ddpY(m_InnerGutterY);
        int innerGapX = Screen.ddpX(5);

        // The team row takes the height of the tallest of home, guest and VS. The labels are
        // measured whatever their visibility, so this row reserves space even for non-NFL events.
        // The row, the description and the gates text are stacked with innerGapY between them and
        // centered vertically in h.
        int tAreaH = Math.max(Math.max(homeTeamH, guestTeamH), vsH);
        int totalH = tAreaH + innerGapY + dH + innerGapY + gH;
        int ti = t + (h-totalH)/2;
        // VS is centered horizontally, with the home team to its left and the guest team to its
        // right, each innerGapX away. The event label starts at the VS top so it takes the team
        // row's place.
        int vsX = l + (w-vsW)/2, vsY = ti+(tAreaH-vsH)/2;
        m_VSView.layout(vsX, vsY, vsX+vsW, vsY+vsH);
        m_EventView.layout(l, vsY, l + eventW, vsY+eventH);
        int homeX = vsX - innerGapX - homeTeamW, homeY = ti+(tAreaH-homeTeamH)/2;
        m_HomeTeamView.layout(homeX, homeY, homeX+homeTeamW, homeY+homeTeamH);
        int guestX = vsX + vsW + innerGapX, guestY = ti+(tAreaH-guestTeamH)/2;
        m_GuestTeamView.layout(guestX, guestY, guestX+guestTeamW, guestY+guestTeamH);
        ti += tAreaH + innerGapY;

        int di = l + (w-dW)/2;
        m_DescriptionView.layout(di, ti, di + dW, ti+dH);
        ti += dH + innerGapY;
        int gi = l + (w-gW)/2;
        m_GatesOpenView.layout(gi, ti, gi + gW, ti+gH);
    }
    /**
     * Kept in a field so that deactivate can remove the same instance that activate added.
     */
    protected DataActivity.Listener m_DataListner = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {
            updateContent();
        }
    };
    @Override
    public void activate() {
        super.activate();
        m_QRCodeView.activate();
        Tickets.getInstance().addListener(m_DataListner);
        GameEvents.getInstance().addListener(m_DataListner);
        updateContent();
    }
    @Override
    public void deactivate() {
        super.deactivate();
        m_QRCodeView.deactivate();
        Tickets.getInstance().removeListener(m_DataListner);
        GameEvents.getInstance().removeListener(m_DataListner);
    }
    /**
     * The event comes from the first ticket, and the QR code and seat come only when there is
     * exactly one ticket. For example, three tickets give "3\nTICKETS", the circle shown, no QR
     * code or seat strip, and a gutter of 8. Zero tickets give no event, so the text fields keep
     * their earlier values, the event label stays visible and the team labels are hidden.
     */
    protected void updateContent() {
        int ticketsCount = m_Tickets != null?m_Tickets.size():0;
        GameEvents.GameEvent gameEvent = ticketsCount > 0?m_Tickets.get(0).getGameEvent():null;
        Tickets.Ticket ticket = ticketsCount == 1 ? m_Tickets.get(0) : null;
        Seat seat = ticket != null ? ticket.getSeat() : null;
        String qrCode = null, qrCodeWarnings = null;
        if (ticket != null) {
            qrCode = ticket.getQRCodeData();
            qrCodeWarnings = ticket.getQRCodeWarning();
        }
        // Passing nulls clears the QR code whenever there is not exactly one ticket.
        m_QRCodeView.setQRBarcode(qrCode, qrCodeWarnings);
        // "TICKET" only for a count of exactly 1, otherwise "TICKETS", including 0.
        m_QuantityView.setText(String.format("%d\n%s", ticketsCount, ticketsCount != 1 ? "TICKETS" : "TICKET"));
        if (gameEvent != null) {

            String s = "";

            // The premium gates line comes first, and the general line is added after a newline;
            // if both are null the text is empty.
            if (gameEvent.getPremiumGatesOpen() != null) {
                s = "Premium Gates Open: " + gameEvent.getPremiumGatesOpen();
            }

            if(gameEvent.getGatesOpen() != null) {
                if (!s.equals("")) {
                    s += "\n";
                }
                s += "Gates Open: " + gameEvent.getGatesOpen();
            }
            m_GatesOpenView.setText(s);

            if (gameEvent.isNFL()) {
                m_HomeTeamView.setText(gameEvent.getHomeTeam() != null ? gameEvent.getHomeTeam().getName() : null);
                m_GuestTeamView.setText(gameEvent.getAwayTeam() != null ? gameEvent.getAwayTeam().getName() : null);
                // The NFL description reads "short name - date @ time".
                String ds = String.format("%s - %s @ %s", gameEvent.getShortName(), gameEvent.getDateString(), gameEvent.getTimeString());
                m_DescriptionView.setText(ds);

            } else {
                m_EventView.setText(gameEvent.getEventName());
                // With both date and time it reads "date @ time", with only a time "@time" with no
                // space, and otherwise the date alone, which may be null.
                if (gameEvent.getDateString() != null && gameEvent.getTimeString() != null) {
                    m_DescriptionView.setText(String.format("%s @ %s", gameEvent.getDateString(), gameEvent.getTimeString()));
                } else if (gameEvent.getTimeString() != null) {
                    m_DescriptionView.setText("@" + gameEvent.getTimeString());
                } else {
                    m_DescriptionView.setText(gameEvent.getDateString());
                }
            }
        }
        // A null seat, for zero or several tickets, clears the strip's values.
        m_SeatView.setSeat(seat, true);
        m_EventView.setVisibility(gameEvent != null && gameEvent.isNFL() ? View.GONE : View.VISIBLE);
        m_HomeTeamView.setVisibility(gameEvent != null && gameEvent.isNFL() ? View.VISIBLE : View.GONE);
        m_VSView.setVisibility(gameEvent != null && gameEvent.isNFL() ? View.VISIBLE : View.GONE);
        m_GuestTeamView.setVisibility(gameEvent != null && gameEvent.isNFL() ? View.VISIBLE : View.GONE);
        m_SeatView.setVisibility(ticketsCount == 1 ? View.VISIBLE : View.GONE);
        m_SeatSplitter.setVisibility(ticketsCount == 1 ? View.VISIBLE : View.GONE);
        m_QRCodeView.setVisibility(ticketsCount == 1 ? View.VISIBLE : View.GONE);
        m_QuantityIcon.setVisibility(ticketsCount > 1 ? View.VISIBLE : View.GONE);
        m_QuantityView.setVisibility(ticketsCount > 1 ? View.VISIBLE : View.GONE);
        // Read only by layoutContent, so the new gutter applies at the next layout pass.
        m_InnerGutterY = ticketsCount > 1 ? 8 : 2;

    }
    /**
     * Returns a one-element list holding the valid tickets for the next event, or null if there
     * are none or the config turns the ticket card off. A missing Configs instance or config
     * leaves the card enabled.
     */
    static public ArrayList<?> getAvailableSourceItems() {
        GameEvents.GameEvent gameEvent = GameEvents.getInstance().getNextEvent();
        Tickets.List tickets = Tickets.getInstance().getTicketsList(1, gameEvent, Tickets.Ticket.TicketState.VALID);
        ArrayList<Object> result = null;
        boolean hasTicketCard = true;
        if (Configs.getInstance() != null){
            Configs.Config config = Configs.getInstance().getConfig();
            if (config != null) {
                hasTicketCard = config.isHasTicketCard();
            }
        }

        if (hasTicketCard && tickets != null && tickets.size() > 0) {
            result = new ArrayList<Object>();
            result.add(tickets);
        }
        return result;
    }
    /**
     * A strip of Section, Row and Seat columns, each a title over a value, separated by vertical
     * dash lines; for a suite seat the Row column and the second dash are left out.
     */
    static public class SeatView extends BaseView{
        protected TextView m_SectionTitleView;
        protected TextView m_SectionValueView;
        protected DashControl m_DashControl1;
        protected TextView m_RowTitleView;
        protected TextView m_RowValueView;
        protected DashControl m_DashControl2;
        protected TextView m_SeatTitleView;
        protected TextView m_SeatValueView;


        protected Seat m_Seat;
        /**
         * Passed through Utils.AppView.getViewHeight before conversion to pixels in onMeasure.
         */
        protected int m_ContentH = 60; //in dpixels

        public SeatView(Context context) {
            super(context);
            m_SectionTitleView = Utils.Label.create(this, "Section", 24, 0xffaa0000, 6, Gravity.CENTER);
            m_SectionValueView = Utils.Label.create(this, "", 36, 0xff191919, 18, Gravity.CENTER);
            m_DashControl1 = DashControl.create(this, 0xffa5acaf, Screen.ddpY(8), Screen.ddpY(4));
            m_RowTitleView = Utils.Label.create(this, "Row", 24, 0xffaa0000, 6, Gravity.CENTER);
            m_RowValueView = Utils.Label.create(this, "", 36, 0xff191919, 18, Gravity.CENTER);
            m_DashControl2 = DashControl.create(this, 0xffa5acaf, Screen.ddpY(8), Screen.ddpY(4));
            m_SeatTitleView = Utils.Label.create(this, "Seat", 24, 0xffaa0000, 6, Gravity.CENTER);
            m_SeatValueView = Utils.Label.create(this, "", 36, 0xff191919, 18, Gravity.CENTER);
        }
        static public SeatView create(ViewGroup a_Parent) {
            SeatView v = new SeatView(a_Parent.getContext());
            a_Parent.addView(v);
            return v;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            // Takes whatever width the parent offers, but a height fixed by m_ContentH whatever
            // the height spec says.
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));
            this.setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int a_Width, int a_Height) {

            int left = 0;
            int top = 0;
            int width = a_Width;
            int height = a_Height;
            m_SectionTitleView.measure(0, 0);
            int sectionTitleW = m_SectionTitleView.getMeasuredWidth(), sectionTitleH = m_SectionTitleView.getMeasuredHeight();
            m_SectionValueView.measure(0, 0);
            int sectionValueW = m_SectionValueView.getMeasuredWidth(), sectionValueH = m_SectionValueView.getMeasuredHeight();

            m_RowTitleView.measure(0, 0);
            int rowTitleW = m_RowTitleView.getMeasuredWidth(), rowTitleH = m_RowTitleView.getMeasuredHeight();
            m_RowValueView.measure(0, 0);
            int rowValueW = m_RowValueView.getMeasuredWidth(), rowValueH = m_RowValueView.getMeasuredHeight();
            m_SeatTitleView.measure(0, 0);
            int seatTitleW = m_SeatTitleView.getMeasuredWidth(), seatTitleH = m_SeatTitleView.getMeasuredHeight();
            m_SeatValueView.measure(0, 0);
            int seatValueW = m_SeatValueView.getMeasuredWidth(), seatValueH = m_SeatValueView.getMeasuredHeight();

            // Titles and values form two rows, each as tall as its tallest label, and the pair is
            // centered vertically.
            int titleH = Math.max(Math.max(sectionTitleH, rowTitleH), seatTitleH);
            int valueH = Math.max(Math.max(sectionValueH, rowValueH), seatValueH);
            int innerGapY = Screen.ddpX(5);
            int titleYi = top + (height-titleH-innerGapY-valueH)/2;
            int valueYi = titleYi+titleH+innerGapY;

            // Each column is as wide as the wider of its title and value.
            int sectionW = Math.max(sectionTitleW, sectionValueW);
            int rowW = Math.max(rowTitleW, rowValueW);
            int seatW = Math.max(seatTitleW, seatValueW);
            Sections sections = Stadium.getInstance().getSections();
            // A seat counts as a suite only when both the stadium sections and a seat are known.
            boolean bSuite = sections == null?false:
                                m_Seat != null?Stadium.getInstance().getSections().isSuiteSeat(m_Seat):false;

            // The free width is split into equal gaps before, between and after the columns: four
            // gaps for three columns, three for two. For example width=400 with columns of 80, 60
            // and 60 leaves 200, so each gap is 50.
            int gap = !bSuite?Math.max(width -  sectionW - rowW - seatW, 0)/4: Math.max(width -  sectionW  - seatW, 0)/3;
            int dw = Math.max(Screen.ddpX(1), 1);
            int xi = left + gap;
            m_SectionTitleView.layout(xi, titleYi, xi + sectionW, titleYi + titleH);
            m_SectionValueView.layout(xi, valueYi, xi + sectionW, valueYi + valueH);
            xi += sectionW;
            // Each dash, at least 1px wide and full height, is centered in the gap after its
            // column.
            int dxi = xi + (gap - dw)/2;
            m_DashControl1.layout(dxi, top, dxi + dw, top + height);
            xi += gap;

            if (!bSuite) {
                m_RowTitleView.layout(xi, titleYi, xi + rowW, titleYi + titleH);
                m_RowValueView.layout(xi, valueYi, xi + rowW, valueYi + valueH);
                xi += rowW;
                dxi = xi + (gap - dw)/2;
                m_DashControl2.layout(dxi, top, dxi + dw, top + height);
                xi += gap;
            }
            m_SeatTitleView.layout(xi, titleYi, xi + seatW, titleYi + titleH);
            m_SeatValueView.layout(xi, valueYi, xi + seatW, valueYi + valueH);
            xi += seatW + gap;
        }

        public Seat getSeat() {return m_Seat;}
        public void setSeat(Seat a_Seat, boolean a_HideTitlesIfNotLarge) {
            // Updates titles, values and Row visibility for the given seat and then re-lays out at
            // the current size. The title reads "Section/Suite" when the sections are unknown.
            m_Seat = a_Seat;
            // A NullPointerException during these updates stops them part way and is ignored, so
            // the layout call below still runs.
            try {
                Sections sections = Stadium.getInstance().getSections();
                boolean bSuite = sections == null?false:
                        m_Seat != null?sections.isSuiteSeat(m_Seat):false;

                String sectionTxt = sections == null?"Section/Suite":!bSuite?"Section":"Suite";
                m_SectionTitleView.setText(sectionTxt);
                // Row hides for suites, matching the two-column layout chosen in doLayout.
                m_RowTitleView.setVisibility(!bSuite ? View.VISIBLE: View.GONE);
                m_RowValueView.setVisibility(!bSuite ? View.VISIBLE: View.GONE);
                m_DashControl2.setVisibility(!bSuite ? View.VISIBLE: View.GONE);
                m_SectionValueView.setText(a_Seat != null ? a_Seat.getSection() : null);
                m_RowValueView.setText(a_Seat != null ? a_Seat.getRow() : null);
                m_SeatValueView.setText(a_Seat != null ? a_Seat.getSeat() : null);
                // This only ever hides the titles; setSeat never makes the Section or Seat titles
                // visible again.
                if (a_HideTitlesIfNotLarge && !Screen.isLarge()) {
                    m_SectionTitleView.setVisibility(View.GONE);
                    m_RowTitleView.setVisibility(View.GONE);
                    m_SeatTitleView.setVisibility(View.GONE);
                }
            } catch (NullPointerException npe) {

            }

            // Called directly so the new text widths take effect at once; before the view has a
            // size the width is 0, so every gap comes out as 0.
            doLayout(getWidth(), getHeight());
        }
    }
}
