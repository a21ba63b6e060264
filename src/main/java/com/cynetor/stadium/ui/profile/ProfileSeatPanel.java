/*
 * Collects a seat location in two steps: the user types a section or suite, and Continue checks it
 * against the stadium's sections and requests that section's rows and seats over HTTP. The JSON
 * reply fills a row-to-seats map, which backs two spinners; Save hands the chosen seat to Stadium
 * together with the next event's id and a reason string. State shared by the handlers is the
 * m_Seat being edited, the m_SectionRowsMap from the last reply, and the m_ContentRows and
 * m_ContentSeats lists that the spinner adapters read. Selecting a row rebuilds the seat list, and
 * setMode switches which controls show for the current step.
 */
package com.cynetor.stadium.ui.profile;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.data.stadium.Sections;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.controls.SpinnerControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileSeatPanel extends ContentPanel 
{

    // -- Classes
    public static enum Mode {
        /**
         * UNKNOWN is the starting value of m_Mode, so the constructor's setMode(SECTION_SUITE)
         * passes the equality check and sets up visibility.
         */
        UNKNOWN,
        SECTION_SUITE, 
        ROW_SEAT
    }
    
    /**
     * Maps a row label to the seats in that row, in the order they arrive in the reply; buildRows
     * sorts the labels again for display.
     */
    public static class RowsDataMap extends LinkedHashMap<String, SeatDataMap> {
        private static final long serialVersionUID = 1L;
        public RowsDataMap() {
            super();
        }
    }
    
    /**
     * Maps a seat label to its data within one row; a repeated seat label in the same row replaces
     * the earlier entry, because put overwrites it.
     */
    public static class SeatDataMap extends LinkedHashMap<String, SeatData> {
        private static final long serialVersionUID = 1L;
        public SeatDataMap() {
            super();
        }
    }
    
    /**
     * Holds one seat's fields as strings from the rows reply; when the seat spinner selects it,
     * the seat listener copies all four fields into m_Seat.
     */
    public static class SeatData {
        
        protected String m_Seat = null;
        protected String m_Aisle = null;
        protected String m_AisleUuid = null;
        protected String m_SeatUuid = null;
        
        SeatData(String seat, String aisle, String aisle_uuid, String seat_uuid) {
            m_Seat = seat;
            m_Aisle = aisle;
            m_AisleUuid = aisle_uuid;
            m_SeatUuid = seat_uuid;
        }
        
        public String getSeat() {
            return m_Seat;
        }

        public String getAisle() {
            return m_Aisle;
        }
        
        public String getAisleUuid() {
            return m_AisleUuid;
        }
        
        public String getSeatUuid() {
            return m_SeatUuid;
        }
    }
    
    /**
     * Base spinner entry; title fills the left label of CategoryItemView, and each subclass
     * supplies the right-hand value.
     */
    private class DataItem {
        public String title = null;
        
        public DataItem(String title) {
            this.title = title;
        }
    }

    private class SeatItem extends DataItem {
        public SeatData seatData;
        
        public SeatItem(String title, SeatData seatData) {
            super(title);
            this.seatData = seatData;
        }
    }
    
    private class RowItem extends DataItem {
        public String row = null;
        
        public RowItem(String title, String row) {
            super(title);
            this.row = row;
        }
    }
    
    /**
     * Keeps the same list object it was given, so clearing and refilling m_ContentRows or
     * m_ContentSeats and then calling notifyDataSetChanged is enough to refresh the spinner.
     */
    private class SpinnerArrayAdapter extends ArrayAdapter<DataItem> { 
        private List<DataItem> m_Data = null;
        public SpinnerArrayAdapter(Context context, int textViewResourceId,  List<DataItem> objects) { 
            super(context, textViewResourceId, objects); 
            m_Data = objects;
        }
         
        /**
         * The closed spinner and its drop-down list both use the same CategoryItemView layout.
         */
        @Override 
        public View getDropDownView(int position, View convertView,ViewGroup parent) { 
            return getCustomView(position, convertView, parent); 
        } 
     
        @Override 
        public View getView(int position, View convertView, ViewGroup parent) { 
            return getCustomView(position, convertView, parent); 
        }
     
        /**
         * A convertView is reused only when it is a CategoryItemView, and a new one is built only
         * when no convertView is passed; a position outside the list leaves the item null.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            DataItem contentItem = null;
            if (position >= 0 && position < m_Data.size()) {
                contentItem = m_Data.get(position);
            }
            CategoryItemView listItemView = null;
            if (convertView != null) {
                try {
                    listItemView = (convertView instanceof CategoryItemView) ? (CategoryItemView)convertView : null;
                } catch (Exception e) {
                }
            }
            else {
                listItemView = new CategoryItemView(getContext());
            }
            if (listItemView != null) {
                listItemView.update(contentItem);
            }
            return listItemView;
        }
    }    

    /**
     * Default callbacks for the host: onSave and onCancel both fall through to onComplete, which
     * pops this panel, so subclasses override only what they need. onBackPressed calls onComplete
     * directly, the header back button calls onCancel, and Save calls onSave.
     */
    public static class Listener {
        
        protected void onSave(ProfileSeatPanel view) {
            onComplete(view);
        }
        
        protected void onCancel(ProfileSeatPanel view) {
            onComplete(view);
        }
        
        protected void onComplete(ProfileSeatPanel view) {
            view.popContentPanel();
        }
    }
    
    /**
     * A one-line entry with the title on the left and the value on the right, framed by four
     * one-pixel splitter views that serve as borders; an optional progress spinner can take the
     * value's place.
     */
    public static class CategoryItemView extends BaseView {
       
        public View m_ContentPaneView = null;
        public View m_TopSplitterView = null;
        public View m_BottomSplitterView = null;
        public View m_LeftSplitterView = null;
        public View m_RightSplitterView = null;
        public TextView m_TitleView = null;
        public TextView m_ValueView = null;
        public ProgressBar m_ProgressView = null;
        public int m_Id = 0;
        public boolean m_Selected = false;
        public boolean m_ValueEnabled = true;
        public int m_GutterX = 25;
        public int m_SplitterSize = 1;
        public int m_ContentHeight = 50;
        
        /**
         * The views are added in creation order, so the content pane sits beneath the splitters
         * and labels.
         */
        public CategoryItemView(Context context) {
            super(context);
            
            // Create the Views.
            m_ContentPaneView = Utils.Splitter.create(this);
            m_TopSplitterView = Utils.Splitter.create(this);
            m_BottomSplitterView = Utils.Splitter.create(this);
            m_LeftSplitterView = Utils.Splitter.create(this);
            m_RightSplitterView = Utils.Splitter.create(this);
            m_TitleView = Utils.Label.create(this, "", 24, 0xff7f7f7f, 16);
            m_ValueView = Utils.Label.create(this, "", 24, 0xff191919, 16);
                        
            update();            
        }
        
        /**
         * Takes the full width offered and a fixed height derived from m_ContentHeight through the
         * screen scaling helpers, whatever the text size.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int contentHeight = Screen.ddpY(Utils.AppView.getViewHeight(m_ContentHeight));
            setMeasuredDimension(contentWidth, contentHeight);
        }

        /**
         * Lays out right to left: borders first, then the content is inset by the gutter on both
         * sides, the progress spinner is placed at the right edge, the value to its left, and the
         * title gets what width remains. Example with the gutter scaling to 25 and a width of 400:
         * the inset width is 350 from x 25; a value 100 wide spans 275 to 375, leaving 350 - 100 -
         * 25 = 225 for the title.
         */
        @Override
        protected void doLayout(int contentWidth, int contentHeight) {
            int gutterW = Screen.ddpX(m_GutterX);
            // Kept at least one pixel so borders stay visible even when scaling rounds the size
            // down to zero.
            int splitterW = Math.max(1, Screen.ddpX(m_SplitterSize));
            int splitterH = Math.max(1, Screen.ddpY(m_SplitterSize));
            int x = 0;
            int y = 0;
            int w = contentWidth;
            int h = contentHeight;
            m_ContentPaneView.layout(x, y, x + w, y + h);
            m_TopSplitterView.layout(x, y, x + w, y + splitterH);
            m_BottomSplitterView.layout(x, y + h - splitterH, x + w, y + h);
            m_LeftSplitterView.layout(x, y, x + splitterW, y + h);
            m_RightSplitterView.layout(x + w - splitterW, y, x + w, y + h);
            // Inset the content bounds.
            x = x + gutterW;
            w = Math.max(w - (gutterW * 2), 0);
            
            if (m_ProgressView != null) {
                // A square two thirds of the row height, centered vertically; for h = 60 it is 40
                // wide and starts at y 10.
                int progressSize = h * 2 / 3; // 2/3 the height.
                m_ProgressView.measure(
                        MeasureSpec.makeMeasureSpec(progressSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(progressSize, MeasureSpec.EXACTLY));
                int controlX = x + w - progressSize;
                int controlY = y + ((h - progressSize) / 2);
                m_ProgressView.layout(controlX, controlY, controlX + progressSize, controlY + progressSize);
                w = Math.max(w - progressSize - gutterW, 0);
            }
            // The value label is GONE while progress is shown, so the progress spinner and the
            // value never compete for the right edge.
            if (m_ValueView.getVisibility() == VISIBLE) {
                // Value.
                m_ValueView.measure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                        MeasureSpec.UNSPECIFIED);
                int controlW = m_ValueView.getMeasuredWidth();
                int controlH = m_ValueView.getMeasuredHeight();
                int controlX = x + w - controlW;
                int controlY = y + ((h - controlH) / 2);
                m_ValueView.layout(controlX, controlY, controlX + controlW, controlY + controlH);
                // An empty value measures zero wide and then takes no gutter, so the title can use
                // the full remaining width.
                if (controlW > 0) {
                    w = Math.max(w - controlW - gutterW, 0);
                }
            }
            // Title.
            m_TitleView.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                    MeasureSpec.UNSPECIFIED);
            int controlH = m_TitleView.getMeasuredHeight();
            int controlY = y + ((h - controlH) / 2);
            m_TitleView.layout(x, controlY, x + w, controlY + controlH);
        }

        @Override
        public int getId() {
            return m_Id;
        }
        
        public void setValue(String value) {
            m_ValueView.setText(value);
            doLayout();
        }
        
        public boolean getSelected() {
            return m_Selected;
        }
        
        @Override
        public void setSelected(boolean value) {
            if (m_Selected != value) {
                m_Selected = value;
                update();
            }
        }
        public boolean getValueEnabled() {
            return m_ValueEnabled;
        }
        
        public void setValueEnabled(boolean value) {
            if (m_ValueEnabled != value) {
                m_ValueEnabled = value;
                update();
            }
        }
        
        /**
         * Empty hook that the constructor, setSelected and setValueEnabled call after their state
         * changes.
         */
        protected void update() {
            
        }

        public boolean getProgress() {
            return (m_ProgressView != null);
        }

        /**
         * Swaps the value label for a progress spinner and back, acting only when the requested
         * state differs from the current one, so repeated calls add no extra views.
         */
        public void setProgress(boolean progress) {
            boolean createProgress = (progress && m_ProgressView == null);
            boolean destroyProgress = (progress == false && m_ProgressView != null);

            if (createProgress) {
                m_ProgressView = Utils.Progress.create(this);
                m_ValueView.setVisibility(GONE);
                doLayout();
            }
            else if (destroyProgress) {
                removeView(m_ProgressView);
                m_ProgressView = null;
                m_ValueView.setVisibility(VISIBLE);
                doLayout();
            }
        }

        /**
         * A RowItem shows its row label and a SeatItem shows its seat label, or an empty string
         * without seat data; any other item shows no value.
         */
        protected void update(DataItem di) {
            m_TitleView.setText(di.title);
            String value = "";
            if (di instanceof RowItem) {
                value = ((RowItem)di).row;
            }
            else if (di instanceof SeatItem) {
                SeatData sd = ((SeatItem)di).seatData;
                value = (sd != null) ? sd.m_Seat : "";
            }
            m_ValueView.setText(value);
            doLayout();
        }
    }    

    /**
     * Picks the starting seat in priority order: the stadium's current seat, then the first seat
     * found on a valid ticket for the next event, else an empty Seat, so m_Seat is set once the
     * constructor ends.
     */
    public ProfileSeatPanel(Context context) {
        super(context);

        // Load the current seat, or the seat of a valid ticket for the next event.
        if (m_Seat == null && Stadium.getInstance().getSeat() != null) {
            m_Seat = new Seat(Stadium.getInstance().getSeat());
        } 
        if (m_Seat == null) {
            GameEvents.GameEvent ge = GameEvents.getInstance().getNextEvent();
            // Without a next event no tickets are looked up, and the loop below is skipped.
            Tickets.List tickets = (ge != null) ? Tickets.getInstance().getTicketsList(1, ge, Tickets.Ticket.TicketState.VALID) : null;
            if (tickets != null) {
                for (Tickets.Ticket t : tickets) {
                    Seat s = t.getSeat();
                    if (s != null) {
                        m_Seat = new Seat(s);
                        // A ticket's seat may carry no level, so the level is looked up from the
                        // section when sections are loaded.
                        Sections sections = Stadium.getInstance().getSections();
                        if (sections != null && m_Seat.getSection() != null) {
                            m_Seat.setLevel(sections.getSectionLevel(m_Seat.getSection()));
                        }
                        break;
                    }
                }
            }
        }
        if (m_Seat == null) {
            m_Seat = new Seat();
        }

        // The map and both lists must exist before the adapters below are built on them and before
        // setMode runs.
        m_SectionRowsMap = new RowsDataMap();
        m_ContentRows = new ArrayList<DataItem>();
        m_ContentSeats = new ArrayList<DataItem>();

        // Background
        setBackgroundColor(m_BackgroundColor);
        
        // Header bar
        m_HeaderBar = HeaderBar.create(this, "Seat Location");
        ((WidgetHeaderBar)m_HeaderBar).backBtnListener = new CancelListener();
        
        // Create the content layout.
        m_ContentScrollView = new ScrollView(getContext());
        // The brace block only groups the setup of the content layout; it adds no scope that
        // matters.
        m_ContentLayoutView = new LinearLayout(getContext()); {
            m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
            m_ContentLayoutView.setPadding(Screen.ddpX(m_OuterGutterX), 0, Screen.ddpX(m_OuterGutterX), 0);
            m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
            
            m_ContentScrollView.addView(m_ContentLayoutView);
        }
        // The scroll view holds a single vertical layout, and every control below is added to that
        // layout in display order.
        addView(m_ContentScrollView);
            // Spacing at top.
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
            // Heading Label.
            m_HeadingText = Utils.Label.create(m_ContentLayoutView, "", 22, 0xff191919, 6, true);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), m_InnerGutterY));
            // Section Label.
            m_SectionText = Utils.Label.create(m_ContentLayoutView, "Please enter a section or suite", 20, 0xff191919, 6);
            // Prefills the section field with the starting seat's section, so a returning user can
            // press Continue at once.
            String section = (m_Seat != null) ? m_Seat.getSection() : null;
            m_SectionEditText = Utils.Edit.create(m_ContentLayoutView, section, 24, 0xff191919, 16, Gravity.CENTER_VERTICAL|Gravity.LEFT);
            m_SectionEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            // Enables Continue only while the field has text, and clears any loaded rows when the
            // field is emptied.
            m_SectionEditText.addTextChangedListener(m_TextWatcher);
            // SectionErrorText.
            m_SectionErrorText = Utils.Label.create(m_ContentLayoutView, 
                    "Not a valid section or suite.", 
                    18, 0xffff0000, 16);
            m_SectionErrorText.setVisibility(GONE);
            // Rows Spinner.
            m_Rows = new SpinnerControl(getContext(), m_OnRowSelectedListener);
            // Both adapters share the view layout, but each reads its own list, m_ContentRows or
            // m_ContentSeats.
            m_RowsAdapter = new SpinnerArrayAdapter(getContext(), android.R.layout.simple_spinner_item, m_ContentRows);
            m_RowsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_Rows.setAdapter(m_RowsAdapter);
            m_ContentLayoutView.addView(m_Rows);
            // Seats Spinner.
            m_Seats = new SpinnerControl(getContext(), m_OnSeatSelectedListener);
            m_SeatsAdapter = new SpinnerArrayAdapter(getContext(), android.R.layout.simple_spinner_item, m_ContentSeats);
            m_SeatsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_Seats.setAdapter(m_SeatsAdapter);
            m_ContentLayoutView.addView(m_Seats);
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), m_InnerGutterY));
            // Continue button.
            m_ContinueButtonView = new ButtonControl(getContext(), "Continue", m_ContinueClickListener);
            m_ContentLayoutView.addView(m_ContinueButtonView);
            // Save button.
            m_SaveButtonView = new ButtonControl(getContext(), "Save Seat Location", m_SaveClickListener);
            m_ContentLayoutView.addView(m_SaveButtonView);
            // Spacing below the buttons.
            m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 10));
        
        // Rows progress bar.
        m_RowsProgressBar = Utils.Progress.create(m_ContentLayoutView);
        // The rows progress bar sits at the bottom of the layout; updateRowsViewProgress alone
        // sets whether it shows.
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), m_InnerGutterY));
        // Runs last because it changes the visibility of views created above.
        setMode(Mode.SECTION_SUITE);
    }
    
    /**
     * The reason is kept for Save, which passes it to Stadium.setSeat, or "unknown" when it is
     * empty.
     */
    public ProfileSeatPanel(Context context, String headingText, String reason) {
        this(context);
        m_HeadingText.setText(headingText);
        m_Reason = reason;
    }
    
    public ProfileSeatPanel(Context context, String headingText, String reason, Listener listener) {
        this(context, headingText, reason);
        setListener(listener);
    }

    /**
     * Refreshes visibility, status and progress each time the panel is shown, since the stadium
     * sections may have loaded in the meantime.
     */
    @Override
    public void activate() {
        super.activate();
        update();
    }
    
    /**
     * Cancels a pending rows request when the panel is hidden; the no-argument overload leaves the
     * rows progress bar as it is.
     */
    @Override
    public void deactivate() {
        super.deactivate();
        cancelLoadSectionRows();
    }
    
    /**
     * The header bar takes its scaled height at the top and the scroll view takes the rest; the
     * status label and full-panel progress bar are centered over the whole panel, on top of the
     * content.
     */
    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;
        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        
        // Header bar
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;
        h = Math.max(h - headerBarHeight, 0);
        
        // Content.
        m_ContentScrollView.layout(x, y, x + w, y + h);
        // A measure spec of 0 is UNSPECIFIED, so the layout takes its natural height and the
        // scroll view can scroll when that exceeds the space.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
        
        // Status label (if visible).
        if (m_StatusLabel != null) {
            // The status text wraps at four fifths of the panel width; for a width of 500 it is at
            // most 400 wide.
            m_StatusLabel.measure(
                    MeasureSpec.makeMeasureSpec((contentWidth * 4 / 5), MeasureSpec.AT_MOST),
                    MeasureSpec.UNSPECIFIED);
            int statusWidth = m_StatusLabel.getMeasuredWidth();
            int statusHeight = m_StatusLabel.getMeasuredHeight();
            int statusX = (contentWidth - statusWidth) / 2;
            int statusY = (contentHeight - statusHeight) / 2;
            m_StatusLabel.layout(statusX, statusY, statusX + statusWidth, statusY + statusHeight);
        }
        
        // Progress bar (if visible).
        if (m_ProgressBar != null) {
            m_ProgressBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            // Drawn at twice its measured size; a 48 by 48 bar becomes 96 by 96, centered on the
            // panel.
            int progressBarWidth = m_ProgressBar.getMeasuredWidth() * 2;
            int progressBarHeight = m_ProgressBar.getMeasuredHeight() * 2;
            int progressBarX = (contentWidth - progressBarWidth) / 2;
            int progressBarY = (contentHeight - progressBarHeight) / 2;
            m_ProgressBar.layout(progressBarX, progressBarY, progressBarX + progressBarWidth, progressBarY + progressBarHeight);
        }
    }

    public Listener getListener() {
        return m_Listener;
    }
    
    public void setListener(Listener listener) {
        m_Listener = listener;
    }
    
    /**
     * Setting the current mode again does nothing. SECTION_SUITE shows the section prompt, field
     * and Continue; ROW_SEAT shows the two spinners and Save; the heading and error label are left
     * unchanged.
     */
    private void setMode(Mode mode) {
        if (mode == m_Mode) {
            return;
        }
        m_Mode = mode;
        // Set the view visibility for the appropriate mode.
        m_SectionText.setVisibility(m_Mode == Mode.SECTION_SUITE ? View.VISIBLE : View.GONE);
        m_SectionEditText.setVisibility(m_Mode == Mode.SECTION_SUITE ? View.VISIBLE : View.GONE);
        m_ContinueButtonView.setVisibility(m_Mode == Mode.SECTION_SUITE ? View.VISIBLE : View.GONE) ;
        m_Rows.setVisibility(m_Mode == Mode.ROW_SEAT ? View.VISIBLE : View.GONE);
        m_Seats.setVisibility(m_Mode == Mode.ROW_SEAT ? View.VISIBLE : View.GONE);
        m_SaveButtonView.setVisibility(m_Mode == Mode.ROW_SEAT ? View.VISIBLE : View.GONE);
        // Misc.
        updateRowsViewProgress();
        // The rows progress bar is refreshed because it shows only while the mode is
        // SECTION_SUITE.
        doLayout();
    }
    
    /**
     * Back from the row and seat step returns to the section step and consumes the event;
     * otherwise the listener completes the panel, or the base class handles it when no listener is
     * set.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = true;
        if (m_Mode == Mode.ROW_SEAT) {
            setMode(Mode.SECTION_SUITE);
        }
        else if (m_Listener != null) {
            m_Listener.onComplete(this);
        }
        else {
            result = super.onBackPressed();
        }
        return result;
    }

    /**
     * Rebuilds the row list from the current map; with an empty map the spinner is left empty,
     * which is the section-only case.
     */
    private void buildRows() {
        m_ContentRows.clear();
        // The saved row's index is looked up when a row is set, with 0 as the fallback.
        int selectedRowIndex = 0; // assume first position if not specified.
        if (!isSeatLocationSectionOnly()) {
            Set<String> rows = m_SectionRowsMap.keySet();
            for (String row : rows) {
                RowItem ri = new RowItem("Select Row", row);
                m_ContentRows.add(ri);
            }
            String row = m_Seat.getRow();
            if (row != null) {
                selectedRowIndex = getSelectedRowIndex(row);
            }
        }
        // Sorting uses the mixed numeric and text order of m_DataItemComparator.
        Collections.sort(m_ContentRows, m_DataItemComparator);
        m_RowsAdapter.notifyDataSetChanged();
        // Setting the selection normally lets the spinner report it through
        // m_OnRowSelectedListener, which builds the seat list for that row, also when new rows
        // keep the old position.
        m_Rows.setSelectionReported(selectedRowIndex);
    }
    
    /**
     * Linear scan of the row list; a row that is not found yields 0, the first entry.
     */
    private int getSelectedRowIndex(String row) {
        int result = 0;
        for (int i = 0; i < m_ContentRows.size(); ++i) {
            RowItem ri = (RowItem)m_ContentRows.get(i);
            String r = ri.row;
            if (r.equals(row)) {
                result = i;
                break;
            }
        }
        return result;
    }
    
    /**
     * Fills the seat spinner for the row at rowPosition and selects the saved seat if present.
     */
    private void buildSeats(int rowPosition) {
        m_ContentSeats.clear();
        int selectedIndex = 0;  // assume first position if not specified.
        RowItem ri = (RowItem)m_ContentRows.get(rowPosition);
        String selectedRow = ri.row;
        if (selectedRow != null) {
            // Every row key in the map has a seat map, because didLoadSectionRows stores a row
            // only together with its seats.
            SeatDataMap seats = m_SectionRowsMap.get(selectedRow);
            Set<String> seatKeys = seats.keySet();
            for (String key : seatKeys) {
                SeatData sd = seats.get(key);
                SeatItem si = new SeatItem("Select Seat", sd);
                m_ContentSeats.add(si);
            }
            // Sorted before the saved seat is looked up, so the index matches the order the
            // spinner shows.
            Collections.sort(m_ContentSeats, m_DataItemComparator);
            m_SeatsAdapter.notifyDataSetChanged();
            String seat = m_Seat.getSeat();
            if (seat != null) {
                selectedIndex = getSelectedSeatIndex(seat);
            }
            // The previously saved seat is preselected if it exists in this row. Otherwise the
            // first seat in sorted order is selected, and reported also at the old position.
            m_Seats.setSelectionReported(selectedIndex);
        }
    }
    
    /**
     * Same fallback as the row lookup: a seat not in this row yields index 0.
     */
    private int getSelectedSeatIndex(String seat) {
        int result = 0;
        for (int i = 0; i < m_ContentSeats.size(); ++i) {
            SeatItem si = (SeatItem)m_ContentSeats.get(i);
            String s = si.seatData.m_Seat;
            if (s.equals(seat)) {
                result = i;
                break;
            }
        }
        return result;
    }
    
    // Numeric values sort first in numeric order, then the rest alphabetically.
    protected Comparator<DataItem> m_DataItemComparator = new Comparator<DataItem>() {
        // Two items of different kinds leave both strings empty and compare as equal, and a null
        // label on either side also gives 0.
        @Override
        public int compare(DataItem dt1, DataItem dt2) {

            String s1 = "";
            String s2 = "";
            if (dt1 instanceof RowItem && dt2 instanceof RowItem) {
                s1 = ((RowItem)dt1).row;
                s2 = ((RowItem)dt2).row;
            }
            else if (dt1 instanceof SeatItem && dt2 instanceof SeatItem) {
                s1 = ((SeatItem)dt1).seatData.m_Seat;
                s2 = ((SeatItem)dt2).seatData.m_Seat;
            }
            int result = 0;
            if (s1 != null && s2 != null) {
                Integer i1 = null;
                Integer i2 = null;
                try {
                    i1 = Integer.valueOf(s1);
                } catch (Exception e) {
                }
                try {
                    i2 = Integer.valueOf(s2);
                } catch (Exception e) {
                }
                // Example: "9" comes before "10" by numeric order, "9" comes before "A" because
                // numbers rank first, and "AA" comes before "B" by String.compareTo.
                if (i1 != null && i2 != null) {
                    result = i1.compareTo(i2);
                }
                else if (i1 != null) {
                    result = -1;
                }
                else if (i2 != null) {
                    result = 1;
                }
                else {
                    result = s1.compareTo(s2);
                }
            }
            return result;
        }
        
    };
    
    /**
     * Called from activate; refreshes content visibility, then the status message and progress
     * bar, then the layout.
     */
    protected void update() {
        if (m_Seat.getSection() != null && m_SectionRowsRequest == null) {
        }
        updateContent();
        updateProgress();
        doLayout();
    }
    
    /**
     * The whole form stays hidden until the stadium sections are available, since Continue needs
     * them to check the entered section.
     */
    protected void updateContent() {
        Sections sections = Stadium.getInstance().getSections();
        if (sections != null) {
            m_ContentLayoutView.setVisibility(View.VISIBLE);
            // This only disables Continue; the text watcher enables it again once the field has
            // text.
            if (!isSeatLocationComplete()) {
                enableContinue(false);
            }
        }
        else {
            m_ContentLayoutView.setVisibility(View.GONE);
        }
    }
    
    /**
     * A sections status of 3 shows the connection message, a status of 1 shows the centered
     * progress bar, and any other value removes both.
     */
    protected void updateProgress() {
        String msg = null;
        int status = Stadium.getInstance().getSectionsStatus();
        if (status == 3) {
            msg = "Sorry, unable to connect to the server. Please check your connection. (sections)";
        }
        // Handle the status label (usually error messages).
        if (msg != null && m_StatusLabel == null) {
            // The label is created on the first message, changed in place after that, and removed
            // when no message remains.
            int fontSize = (Screen.isTablet()) ? 28 : 22;
            m_StatusLabel = Utils.Label.create(this, msg, fontSize, 0xff191919, 18, 
                                               Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, true);
        }
        else if (msg != null && m_StatusLabel != null) {
            m_StatusLabel.setText(msg);
        }
        else if (msg == null && m_StatusLabel != null) {
            removeView(m_StatusLabel);
            m_StatusLabel = null;
        }
        
        // Progress bar.
        boolean progress = (status == 1);
        
        // Like the rows progress bar, the full-panel bar is only created or removed on a change,
        // so repeated updates add no views.
        boolean createProgress = (progress && m_ProgressBar == null);
        boolean destroyProgress = (progress == false && m_ProgressBar != null);
        if (createProgress) {
            m_ProgressBar = Utils.Progress.create(this);
        }
        else if (destroyProgress) {
            removeView(m_ProgressBar);
            m_ProgressBar = null;
        }
    }
    
    /**
     * Complete means a section is set and either both a row and a seat are set or no rows are
     * loaded. Example: section "101" with an empty map counts as complete without a row.
     */
    protected boolean isSeatLocationComplete() {
        return m_Seat.getSection() != null && 
                ((m_Seat.getRow() != null && m_Seat.getSeat() != null) ||
                isSeatLocationSectionOnly());
    }

    /**
     * The map is empty before any load, after a failed load and after clearing, so all of these
     * count as section-only.
     */
    protected boolean isSeatLocationSectionOnly() {
        return m_SectionRowsMap.size() == 0;
    }
    
    protected void enableContinue(boolean enabled) {
        m_ContinueButtonView.setButtonEnabled(enabled);
    }
    
    protected void enableSectionErrorLabel(boolean enabled) {
        m_SectionErrorText.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Needs a stadium host, a section and a user auth provider; if any is missing, no request is
     * made and nothing changes on screen.
     */
    protected void loadSectionRows() {

        // Get the stadium host.
        Environments.Environment env = Environments.getInstance().getEnvironment();
        String stadiumHost = (env != null) ? env.getStadiumHost() : null;

        // Loading the rows and seats.
        if (stadiumHost != null && m_Seat.getSection() != null && User.getInstance().getUserAuthProvider() != null) {
            // Cancel the existing request.
            cancelLoadSectionRows();
            // Create the new request to load the rows and seats.
            String url = null;
            if (stadiumHost != null && m_Seat.getSection() != null) {
                // The section goes straight after the host with no separator added, so the host
                // must already end where "seats.json" can follow.
                url = String.format("%sseats.json?section=%s", stadiumHost, m_Seat.getSection());
            }
            // The reply goes to didLoadSectionRows; only one request is kept, because the previous
            // one was cancelled just above.
            m_SectionRowsRequest = new Http.JsonRequest(
                    url, 
                    User.getInstance().getUserAuthProvider(),
                    new Response.Listener<Http.ObjectQueryResponse>() {
                        @Override
                        public void onResponse(Http.ObjectQueryResponse response) {
                            didLoadSectionRows(response);
                        }
                    }
            );
    
            // Make the request.
            Requests.getInstance().getQueue().add(m_SectionRowsRequest);
            
            // Update the progress indicator.
            updateRowsViewProgress();
        }
    }
    
    /**
     * Clears the pending request first, so the later progress update sees no load in progress.
     */
    protected void didLoadSectionRows(Http.ObjectQueryResponse response) {
        
        // We're no longer loading.
        m_SectionRowsRequest = null;

        // Only a 200 reply is parsed; any other code empties the rows and shows the section error
        // while staying on the section step.
        if (response.getResponseCode() == 200) { // Success.
            // Refresh the data.
            m_SectionRowsMap.clear();
            // Expects a list of objects, each with a "row" label and a "seats" array whose entries
            // carry seat, aisle, aisle_uuid and seat_uuid.
            JSONArray jsonList = response.getList();
            int rowsCount = (jsonList != null) ? jsonList.length() : 0;
            for (int iRow = 0; iRow < rowsCount; ++iRow) {
                JSONObject rowEntry = jsonList.optJSONObject(iRow);
                // A missing entry or a missing seats array causes that row to be skipped instead
                // of stored without seats.
                String row = (rowEntry != null) ? rowEntry.optString("row") : null;
                JSONArray rowSeats = (rowEntry != null) ? rowEntry.optJSONArray("seats") : null;    
                if (row != null && rowSeats != null) {
                    SeatDataMap seatMap = new SeatDataMap();
                    for (int iSeat = 0; iSeat < rowSeats.length(); ++iSeat) {
                        JSONObject seatEntry = rowSeats.optJSONObject(iSeat);
                        String seat = (seatEntry != null) ? seatEntry.optString("seat") : null;
                        if (seat != null) {
                            String aisle = seatEntry.optString("aisle");
                            String aisle_uuid = seatEntry.optString("aisle_uuid");
                            String seat_uuid = seatEntry.optString("seat_uuid");
                            SeatData sd = new SeatData(seat, aisle, aisle_uuid, seat_uuid);
                            // Seats are keyed by their label, so a label repeated within one row
                            // keeps only the last entry.
                            seatMap.put(seat, sd);
                        }
                    }
                    // After the loop the rows are built before switching to ROW_SEAT, so the
                    // spinners already hold data when they become visible.
                    m_SectionRowsMap.put(row, seatMap);                    
                }
            }
            
            // Build the rows.
            buildRows();

            // Change the mode.
            setMode(Mode.ROW_SEAT);
        }
        else {
            // An error occurred.
            clearSectionRows();

            // Enable the error label.
            enableSectionErrorLabel(true);
            
            // Update the layout.
            doLayout();
        }
    }
    
    /**
     * Used on deactivate, where no progress update is needed.
     */
    protected void cancelLoadSectionRows() {
        cancelLoadSectionRows(false);
    }
    
    /**
     * Cancels and forgets the pending request; the progress bar is refreshed only when asked, as
     * the clear handler does.
     */
    protected void cancelLoadSectionRows(boolean updateProgress) {
        if (m_SectionRowsRequest != null) {
            // Cancel the previous request.
            m_SectionRowsRequest.cancel();
            m_SectionRowsRequest = null;
            if (updateProgress) {
                updateRowsViewProgress();
            }
        }
    }
 
    /**
     * Leaves the panel in the section-only state, so isSeatLocationComplete then depends only on
     * the section.
     */
    protected void clearSectionRows() {
        // Clear the rows and seats.
        m_ContentRows.clear();
        // The adapters are notified after their lists are cleared so the spinners do not show
        // stale entries.
        m_ContentSeats.clear();
        m_RowsAdapter.notifyDataSetChanged();
        m_SeatsAdapter.notifyDataSetChanged();
        // Clear the section data.
        m_SectionRowsMap.clear();
    }
    
    /**
     * The progress bar shows only while a rows request is pending and the section step is still
     * visible.
     */
    protected void updateRowsViewProgress() {
        
        // Check if we're loading.
        boolean progress = (m_SectionRowsRequest != null && m_Mode == Mode.SECTION_SUITE);
        
        // Show/hide the progress bar.
        m_RowsProgressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Handles the header back button in the same order as onBackPressed, except that it reports
     * onCancel and falls back to closePanel.
     */
    public class CancelListener implements OnClickListener {

        protected CancelListener() {
        }
        
        @Override
        public void onClick(View v) {
            if (m_Mode == Mode.ROW_SEAT) {
                setMode(Mode.SECTION_SUITE);
            }
            else if (m_Listener != null) {
                m_Listener.onCancel(ProfileSeatPanel.this);
            }
            else {
                closePanel();
            }
            // The early return has no effect here; all three branches end the method.
            return;
        }
    }
    
    // -- Callback Handlers
    protected TextWatcher m_TextWatcher = new TextWatcher() {
        
        // Only onTextChanged acts; the other two callbacks are required by TextWatcher and do
        // nothing.
        @Override
        public void afterTextChanged(Editable s) {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        // Any edit that leaves text enables Continue, and emptying the field also drops the loaded
        // rows and seats.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean hasText = (s != null && s.length() > 0);
            enableContinue(hasText);
            if (!hasText) {
                clearSectionRows();
            }
        }
    };
    
    /**
     * Runs when a row is selected, including selections set by buildRows.
     */
    protected AdapterView.OnItemSelectedListener m_OnRowSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Remember the selected row.
            buildSeats(position);
            // buildSeats runs before the row is stored and reads the seat already in m_Seat, so a
            // saved seat is preselected when the row matches.
            RowItem ri = (RowItem)m_ContentRows.get(position);
            m_Seat.setRow(ri.row);
            
            // Layout.
            doLayout();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
    /**
     * Copies the chosen seat's four fields into m_Seat; the level and section set by Continue stay
     * as they are.
     */
    protected AdapterView.OnItemSelectedListener m_OnSeatSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Remember the selected seat.
            SeatItem si = (SeatItem)m_ContentSeats.get(position);
            SeatData sd = si.seatData;
            m_Seat.setSeat(sd.m_Seat);
            m_Seat.setAisle(sd.m_Aisle);
            m_Seat.setAisleUuid(sd.m_AisleUuid);
            m_Seat.setSeatUuid(sd.m_SeatUuid);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
    /**
     * Checks the typed section and starts loading its rows; the keyboard is hidden whatever the
     * outcome, including an empty field or sections not yet loaded.
     */
    protected OnClickListener m_ContinueClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Make sure the text entry is not empty.
            if (m_SectionEditText.getText().length() > 0) {
                // Check if the text exists in our list of sections.
                Sections sections = Stadium.getInstance().getSections();
                if (sections != null) {
                    String section = m_SectionEditText.getText().toString();
                    // A section counts as valid only if it has a level, so the level lookup
                    // doubles as the validity check.
                    String level = sections.getSectionLevel(section);
                    if (level != null) {
                        // Found a matching section. Another section drops the old row and seat.
                        if (!section.equals(m_Seat.getSection())) {
                            // Keeping the same section keeps the old row and seat, so the spinners
                            // can preselect them after the load.
                            m_Seat.clear();
                        }
                        m_Seat.setLevel(level);
                        m_Seat.setSection(section);
                        
                        // Load the section - this is an asynchronous operation.
                        loadSectionRows();
                        // Clear the section error, if set.
                        enableSectionErrorLabel(false);
                        // Update the layout.
                        doLayout();
                    }
                    else {
                        // Section not found.
                        clearSectionRows();
                        // Enable the section error label.
                        enableSectionErrorLabel(true);
                        // Update the layout.
                        doLayout();
                    }
                }
            }

            // Hide the keyboard.
            Utils.Keyboard.hide(m_ContinueButtonView);
        }
    };
    
    /**
     * Does nothing until the location is complete, so Save cannot store a section with rows loaded
     * but no row or seat chosen.
     */
    protected OnClickListener m_SaveClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (isSeatLocationComplete()) {
                // Save the seat.
                String event_uuid = "";
                // Without a next event the event id stays an empty string.
                if (GameEvents.getInstance() != null) {
                    GameEvents.GameEvent ge = GameEvents.getInstance().getNextEvent();
                    if (ge != null) {
                        event_uuid = ge.getEventUUID();
                    }
                }
                // An empty or null reason is sent as "unknown".
                String reason_name = "unknown";
                if (m_Reason != null && m_Reason.length() > 0) {
                    reason_name = m_Reason;
                }
                // Passes m_Seat itself; it is the same object this panel keeps editing.
                Stadium.getInstance().setSeat(m_Seat, event_uuid, reason_name);
                
                // Inform the UI.
                if (m_Listener != null) {
                    // With no listener the panel closes itself as a popup instead of popping.
                    m_Listener.onSave(ProfileSeatPanel.this);
                }
                else {
                    closePopupPanel();
                }
            }
        }
    };
    
    /**
     * Clears the stored seat in Stadium and the local seat and rows, then cancels any load with a
     * progress refresh so the rows progress bar hides.
     */
    protected OnClickListener m_ClearClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clear the user selection.
            Stadium.getInstance().setSeat(null);

            // Clear the local selection.
            m_Seat.clear();
            m_SectionRowsMap.clear();

            // Cancel any previous load, updating the progress.
            cancelLoadSectionRows(true);
        }
    };

    // Data
    public static final int CategoryListItemH = 50;
    /**
     * Starts as UNKNOWN so the first setMode call always applies.
     */
    protected Mode m_Mode = Mode.UNKNOWN;
    protected TextView m_HeadingText = null;
    protected TextView m_SectionText = null;
    protected TextView m_SectionErrorText  = null;
    protected EditText m_SectionEditText = null;
    protected ButtonControl m_ContinueButtonView = null;
    protected LinearLayout m_ContentLayoutView = null;
    protected ScrollView m_ContentScrollView = null;
    
    protected SpinnerControl m_Rows = null;
    protected SpinnerControl m_Seats = null;
    protected ProgressBar m_RowsProgressBar = null;
    /**
     * The status label and full-panel progress bar are null when not shown; layout and update code
     * check for null before using them.
     */
    protected TextView m_StatusLabel = null;
    protected ProgressBar m_ProgressBar = null;
    
    protected RowsDataMap m_SectionRowsMap = null;
    /**
     * Non-null exactly while a rows request is pending; updateRowsViewProgress reads it to decide
     * whether to show progress.
     */
    protected Http.JsonRequest m_SectionRowsRequest = null;
    /**
     * Set by the constructor and then edited in place by Continue, the spinners and the clear
     * handler.
     */
    protected Seat m_Seat = null;
    protected SpinnerArrayAdapter m_RowsAdapter = null;
    protected SpinnerArrayAdapter m_SeatsAdapter = null;
    /**
     * The same list objects are held by the spinner adapters, so they are only cleared and
     * refilled, never replaced.
     */
    protected ArrayList<DataItem> m_ContentRows = null;
    protected ArrayList<DataItem> m_ContentSeats = null;
    protected Listener m_Listener = null;
    protected ButtonControl m_SaveButtonView;
    
    /**
     * Unscaled values, converted with Screen.ddpX or passed as spacing when the layout is built.
     */
    public int m_OuterGutterX = 20;
    public int m_InnerGutterY = 20;
    
    /**
     * Set by the heading constructor; it stays empty otherwise, which Save reports as "unknown".
     */
    protected String m_Reason = "";
    
}
