/*
 * Shows a menu that lets the user pick a location to use when their own can't be found. The rows
 * are their assigned seat's aisle point of interest, the last saved location, or a point chosen on
 * a map panel. The constructor's filter bits decide which rows buildContent adds. Each row carries
 * a Tag value, and onClick dispatches on it. A chosen location goes to the Listener, or, when
 * there is none, the panel pops itself. Picking a seat goes through a ProfileSeatPanel popup,
 * which reports back through m_SeatListener.
 */
package com.cynetor.stadium.ui.explore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrorio.meridian.editor.Placemark;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Meridian;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.ui.profile.ProfileSeatPanel;
import com.cynetor.stadium.utils.Drawables;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

@SuppressLint("ViewConstructor")
public class ExploreQueryLocationPanel extends ContentPanel
                                       implements View.OnClickListener,
                                                  ExploreMapsPanel.Listener {

    /**
     * The argument's type depends on the route: an aisle point of interest for the seat, the saved
     * location for the last point, a Placemark from the map, or null for Cancel and Back.
     */
    public interface Listener {
        void didQueryLocation(Object location);
    }

    /**
     * These values are set as view tags on the rows and the Cancel label and are read back in
     * onClick. Unknwon is used when a clicked view has no Integer tag, and no switch case matches
     * it, so such a click does nothing.
     */
    public static class Tag {
        public static final int MySeat = 0;
        public static final int LastPOI = 1;
        public static final int SelectPOI = 2;
        public static final int Cancel = 3;
        public static final int Unknwon = -1;
    }

    /**
     * A white, clickable menu row with a title on the left and a "next" indicator on the right,
     * vertically centred.
     */
    public static class LineItem extends BaseView {
        protected int m_OuterGutterX = 10;
        protected int m_OuterGutterY = 15;

        protected ImageView m_Indicator;
        protected TextView m_Title;

        public LineItem(Context context, String title, int tag, View.OnClickListener listener) {
            super(context);
            setBackgroundColor(0xffffffff);
            m_Title = Utils.Label.create(this, title, 24, 0xff595959, 6);
            m_Indicator = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
            setTag(tag);
            setOnClickListener(listener);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // The title may use the width minus a left and a right gutter. The height is two
            // vertical gutters plus the taller of the title and the indicator.
            int titleW = Math.max(contentWidth - Screen.ddpX(m_OuterGutterX) * 2, 0);
            m_Title.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
            m_Indicator.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
            setMeasuredDimension(contentWidth, Screen.ddpY(m_OuterGutterY) * 2 + Math.max(m_Title.getMeasuredHeight(), m_Indicator.getMeasuredHeight()));
        }

        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int x = 0, y = 0, w = contentWidth, h = contentHeight;
            int gutter = Screen.ddpX(m_OuterGutterX);
            x += gutter;
            // The title loses three gutters plus the indicator's width: one on the left, one
            // between title and indicator, and one on the right. For example, if ddpX(10) is 10
            // pixels, the width is 300 and the indicator is 8 wide, then w = 262, the title spans
            // 10–272 and the indicator spans 282–290.
            w -= (gutter * 3 + m_Indicator.getMeasuredWidth());
            w = Math.max(w, 0);

            // Title
            gutter = m_Title.getMeasuredHeight();
            m_Title.layout(x, y + ((h - gutter) / 2), x + w, y + ((h - gutter) / 2) + gutter);

            // Indicator
            gutter = m_Indicator.getMeasuredHeight();
            // The indicator's left edge is one gutter past the title's right edge, x + w.
            int indicatorX = x + w + Screen.ddpX(m_OuterGutterX);
            m_Indicator.layout(indicatorX, y + ((h - gutter) / 2), indicatorX + m_Indicator.getMeasuredWidth(), y + ((h - gutter) / 2) + gutter);
        }
    }

    protected LinearLayout m_Content;

    /**
     * A bitmask from the constructor: bit 1 adds the seat row, and bit 2 adds the saved-location
     * and map rows.
     */
    protected int m_AllowedTypes;

    protected Listener m_Listener;

    /**
     * Handles the seat-picking popup that opens when the seat row is tapped and no seat with an
     * aisle is set yet.
     */
    ProfileSeatPanel.Listener m_SeatListener = new ProfileSeatPanel.Listener() {
        @Override
        protected void onSave(ProfileSeatPanel panel) {
            MainActivity.getInstance().getMainFrame().closePopupPanel();

            Seat seat = Stadium.getInstance().getSeat();
            if ((seat != null) && (seat.getAisleUuid() != null)) {
                // The popup is opened only from the MySeat branch, which first checks that
                // m_Listener is non-null. The result is delivered only if the saved seat now has
                // an aisle.
                m_Listener.didQueryLocation(Stadium.getInstance().getAislePOI(seat.getAisleUuid()));
            }
        }

        @Override
        protected void onComplete(ProfileSeatPanel panel) {
            MainActivity.getInstance().getMainFrame().closePopupPanel();
        }
    };

    /**
     * Without a listener, every choice except the map row simply pops this panel.
     */
    public ExploreQueryLocationPanel(Context context, int filters) {
        super(context);

        m_AllowedTypes = filters;
        m_Listener = null;

        buildContent();
    }

    public ExploreQueryLocationPanel(Context context, int filters, Listener listener) {
        this(context, filters);

        m_Listener = listener;
    }

    @Override
    public void activate() {
        super.activate();

    }

    @Override
    public void deactivate() {
        super.deactivate();

    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0, y = 0, w = contentWidth, h = contentHeight;

        // The content fills the whole panel, so it is measured with EXACTLY in both directions
        // before layout.
        m_Content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        m_Content.layout(x, y, x + w, y + h);
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        int action = (((tag != null) && (tag instanceof Integer)) ? (Integer) tag : Tag.Unknwon);

        Seat seat;

        switch (action) {
        case Tag.MySeat:
            if (m_Listener != null) {
                seat = Stadium.getInstance().getSeat();
                if ((seat != null) && (seat.getAisleUuid() != null)) {
                    m_Listener.didQueryLocation(Stadium.getInstance().getAislePOI(seat.getAisleUuid()));
                }
                else {
                    String instr = "Select your seat to be used as your current location";
                    // No usable seat is stored, so the user is asked to pick one first. The result
                    // arrives later through m_SeatListener.onSave.
                    MainActivity.getInstance().getMainFrame().showPopupPanel(new ProfileSeatPanel(getContext(), instr, "explore", m_SeatListener));
                }
            }
            else {
                popContentPanel();
            }
            break;

        case Tag.LastPOI:
            if (m_Listener != null) {
                // This can pass null if no location has been saved. The row itself is only built
                // when a saved location exists.
                m_Listener.didQueryLocation(Meridian.getInstance().getSavedLocation());
            }
            else {
                popContentPanel();
            }
            break;

        case Tag.SelectPOI:
            // The map panel calls back didSelectPOI on this panel.
            pushContentPanel(new ExploreMapsPanel(getContext(), this));
            break;

        case Tag.Cancel:
            if (m_Listener != null) {
                m_Listener.didQueryLocation(null);
            }
            else {
                popContentPanel();
            }
            break;
        }
    }

    @Override
    public void didSelectPOI(Placemark poi) {
        // Saving the pick means the "Use …" row for the last point of interest appears the next
        // time this panel is built.
        Meridian.getInstance().setSavedLocation(new Meridian.Location(poi));

        if (m_Listener != null) {
            m_Listener.didQueryLocation(poi);
        }
        else {
            popContentPanel();
        }
    }

    @Override
    public boolean onBackPressed() {
        // With a listener, Back is reported as a cancel (null) before the default back handling
        // runs.
        if (m_Listener != null) {
            m_Listener.didQueryLocation(null);
        }

        return super.onBackPressed();
    }

    protected void buildContent() {
        int xgutter = Screen.ddpX(10);
        int ygutter = Screen.ddpX(15);
        View lastItem;

        // Content
        m_Content = new LinearLayout(getContext());
        m_Content.setOrientation(LinearLayout.VERTICAL);
        m_Content.setPadding(xgutter, Screen.ddpX(30), xgutter, 0);
        addView(m_Content);

        // Instructions
        Utils.Label.create(m_Content, "Unable to determine your location.", 24, 0xff191919, 6, 3, true);
        m_Content.addView(new ListItem.Spacing(getContext(), 15));

        // We need some menu options
        TextView tv;
        tv = Utils.Label.create(m_Content, "Select your location", 24, 0xffffffff, 6, 3, true);
        tv.setPadding(xgutter, ygutter, xgutter, ygutter);
        Drawables.setHorizontalGradient(tv, 0xff555555, 0xff1d1f21, 5, Drawables.Rounding.TOP);
        // The header counts as the last item until an entry follows it
        lastItem = tv;

        // My Seat
        if ((m_AllowedTypes & 1) != 0) {
            // The row text shows the seat's short form only when an aisle is set, matching the
            // check onClick makes before using the seat.
            Seat seat = Stadium.getInstance().getSeat();
            String info = "Select Seat";
            if ((seat != null) && (seat.getAisleUuid() != null)) {
                info = String.format("My Seat: %s", seat.toShortString());
            }
            lastItem = new LineItem(getContext(), info, Tag.MySeat, this);
            m_Content.addView(lastItem);
        }

        // Last POI
        if ((m_AllowedTypes & 2) != 0) {
            // The spacing of 2 before this row and 3 before the map row separate them from
            // whatever row comes before.
            if (Meridian.getInstance().getSavedLocation() != null) {
                String info = String.format("Use %s", Meridian.getInstance().getSavedLocation().getPlacemark().getName());
                if (lastItem != null) {
                    m_Content.addView(new ListItem.Spacing(getContext(), 2));
                }
                lastItem = new LineItem(getContext(), info, Tag.LastPOI, this);
                m_Content.addView(lastItem);
            }

            // POI
            if (lastItem != null) {
                m_Content.addView(new ListItem.Spacing(getContext(), 3));
            }
            lastItem = new LineItem(getContext(), "Select a Point of Interest", Tag.SelectPOI, this);
            m_Content.addView(lastItem);
        }

        // lastItem is the header or the last row added, so only the bottom of the list gets
        // rounded corners. If neither filter bit is set, the header gets them.
        if (lastItem != null) {
            Drawables.setRounded(lastItem, 0xffffffff, 5, Drawables.Rounding.BOTTOM);
        }

        // Cancel
        m_Content.addView(new ListItem.Spacing(getContext(), 10));
        tv = Utils.Label.create(m_Content, "Cancel", 24, 0xffffffff, 6, Gravity.CENTER, true);
        tv.setPadding(xgutter, ygutter, xgutter, ygutter);
        Drawables.setHorizontalGradient(tv, 0xff2996c7, 0xff0d87bf, 5, Drawables.Rounding.ALL);

        // Cancel is a plain label rather than a LineItem, so its tag and click handler are set
        // here by hand.
        tv.setTag(Tag.Cancel);
        tv.setOnClickListener(this);
    }
}
