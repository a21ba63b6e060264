/*
 * Lets the user choose when a transit trip happens before moving on to choosing a destination. A
 * segmented picker selects Leave Now, Depart At or Arrive By (indexes 0, 1, 2), and a date/time
 * picker made of two spinners supplies the moment for the last two. activate loads both pickers
 * from the route spec, and the picker listeners keep type and time consistent through set.
 * Continue writes the choice back into the same spec and pushes NavDestinationsPanel with it.
 * activate reads m_RouteSpec, so the spec is expected to be supplied through the two-argument
 * constructor.
 */
package com.cynetor.stadium.ui.navigation;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynetor.stadium.data.Navigation;
import com.cynetor.stadium.ui.controls.RoundedCornerControl;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.controls.RoundedTextButtonControl;
import com.cynetor.stadium.ui.controls.SpinnerControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Navigation transit times panel.
 *
 */
public class NavTransitTimesPanel extends NavPanel
{
    /**
     * Scrolls the vertical form, whose size and position are set by hand in doLayoutContent.
     */
    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    protected TimeTypePickerView m_TypePicker;
    protected DateTimePickerView m_DatePicker;

    /**
     * Route description read in activate and written by Continue; the same object is handed to the
     * next panel.
     */
    protected Navigation.RouteSpec m_RouteSpec;

    /**
     * Constructor.
     */
    public NavTransitTimesPanel(Context context)
    {
        super(context);

        // Builds a scroll view holding one vertical layout whose children go top to bottom:
        // heading, type picker, date/time picker and Continue button, separated by spacers.
        m_ContentScrollView = new ScrollView(getContext());

        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        m_ContentLayoutView.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
        m_ContentLayer.addView(m_ContentScrollView);

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 50));

        Utils.Label.create(m_ContentLayoutView, "Select Time", 24, 0xFF191919, 6);
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 15));

        // The order of these titles fixes the type codes used throughout: 0 Leave Now, 1 Depart
        // At, 2 Arrive By.
        m_ContentLayoutView.addView(m_TypePicker = new TimeTypePickerView(getContext(), new String[]
        {
            "Leave Now",
            "Depart At",
            "Arrive By"
        }, m_TypeListener));

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 15));

        m_ContentLayoutView.addView(m_DatePicker = new DateTimePickerView(getContext(), m_DateListener));

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        m_ContentLayoutView.addView(new RoundedTextButtonControl(getContext(), "Continue",
                24, 0xFFFFFFFF, 0xFF0180B3, m_ContinueClickListenet));

        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 35));
    }

    /**
     * Constructor.
     */
    public NavTransitTimesPanel(Context context, Navigation.RouteSpec routeSpec)
    {
        // Runs the full view setup first, then stores the spec that activate and Continue rely on.
        this(context);

        m_RouteSpec = routeSpec;
    }

    @Override
    protected void doLayoutContent(int x, int y, int w, int h)
    {
        super.doLayoutContent(x, y, w, h);

        // The scroll view fills the content area, and the inner layout is measured at exactly that
        // width with an unspecified height (spec 0). It therefore takes its full natural height,
        // and the scroll view scrolls any overflow.
        m_ContentScrollView.layout(0, 0, w, h);
        m_ContentLayoutView.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                0);

        int measured_h = m_ContentLayoutView.getMeasuredHeight();
        m_ContentLayoutView.layout(0, 0, w, measured_h);
    }

    @Override
    public void activate()
    {
        // After the parent's activation, the pickers are restored from the spec, so returning to
        // this panel shows the stored type and time.
        super.activate();
        set(m_RouteSpec.getTransiteTimeType(), m_RouteSpec.getTransiteTime());
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
    }

    /**
     * @param type Date/time picker type.
     */
    public void set(int type)
    {
        set(type, m_DatePicker.getValue());
    }

    /**
     * @param type Date/time picker type.
     * @param time Date/time value.
     */
    public void set(int type, long time)
    {
        // Selecting a new type fires m_TypeListener, which re-enters set(type) with the picker's
        // current value. That nested call finishes before the value below is applied, so the time
        // passed here wins.
        m_TypePicker.setSelected(type);
        // Only types 1 and 2 show the date picker with the given time. Any other value, including
        // -1, is treated as Leave Now: the picker is reset to the current moment and hidden with
        // INVISIBLE rather than GONE, so it keeps its space and the layout does not shift.
        if (type == 1 // Depart At.
         || type == 2) // Arrive By.
        {
            m_DatePicker.setValue(time);
            m_DatePicker.setVisibility(VISIBLE);
        }
        else // Leave Now.
        {
            m_DatePicker.setValue(new Date().getTime());
            m_DatePicker.setVisibility(INVISIBLE);
        }
    }

    /**
     * Continue button click listener.
     */
    protected View.OnClickListener m_ContinueClickListenet = new View.OnClickListener()
    {
       @Override
        public void onClick(View v)
        {
            // The type comes from the picker, not the spec, because the spec is written only here.
            int transiteTimeType = m_TypePicker.getSelected();
            if (transiteTimeType == 1
             || transiteTimeType == 2)
            {
                m_RouteSpec.setTransiteTimeType(transiteTimeType);
                m_RouteSpec.setTransiteTime(m_DatePicker.getValue());
            }
            else
            {
                // Leaving now is stored as departing at the current time.
                m_RouteSpec.setTransiteTimeType(1);
                m_RouteSpec.setTransiteTime(new Date().getTime());
            }

            // The same spec object is passed on, so the destinations panel sees the time just
            // stored.
            pushContentPanel(new NavDestinationsPanel(getContext(), m_RouteSpec));
        }
    };

    /**
     * Time type picker listener.
     */
    protected TimeTypePickerView.Listener m_TypeListener = new TimeTypePickerView.Listener()
    {
        // Each type change runs set with the picker's current date/time, which shows or hides the
        // date picker and, for Leave Now, resets it to now.
        @Override
        public void onChanged(TimeTypePickerView view)
        {
            set(view.getSelected());
        }
    };

    /**
     * Date/time picker listener; switches "Leave Now" to "Depart At".
     */
    protected DateTimePickerView.Listener m_DateListener = new DateTimePickerView.Listener()
    {
        @Override
        public void onChanged(DateTimePickerView view)
        {
            // Changing the date while Leave Now (0) is selected turns the choice into Depart At
            // (1); setSelected then notifies m_TypeListener, which makes the picker visible.
            if (m_TypePicker.getSelected() == 0)
            {
                m_TypePicker.setSelected(1);
            }
        }
    };

    /**
     * Time type picker view.
     */
    protected static class TimeTypePickerView extends BaseView
    {
        /**
         * Parallel arrays, one background layer and one label per title, indexed by segment
         * number.
         */
        protected RoundedCornerControl[] m_Layers;
        protected TextView[] m_Titles;

        /**
         * -1 means no segment is selected, and updateSelected then colours every segment as
         * normal.
         */
        protected int m_Selected = -1;

        protected int m_NormalTextColor = 0xFFFFFFFF;
        protected int m_NormalBackColor = 0xFF777777;

        protected int m_SelectedTextColor = 0xFFFFFFFF;
        protected int m_SelectedBackColor = 0xFF0180B3;

        protected Listener m_Listener;

        /**
         * Constructor.
         */
        public TimeTypePickerView(Context context, String[] titles)
        {
            super(context);

            // Each background layer is tagged with its index, which the click listener reads to
            // know which segment was hit.
            m_Layers = new RoundedCornerControl[titles.length];
            m_Titles = new TextView[titles.length];
            for (int index = 0; index < titles.length; ++index)
            {
                m_Layers[index] = RoundedCornerControl.create(this, Screen.ddpX(3), m_NormalBackColor);
                m_Titles[index] = Utils.Label.create(this, titles[index], 18, m_NormalTextColor, 6, Gravity.CENTER);

                m_Layers[index].setTag(index);
                m_Layers[index].setOnClickListener(m_SegmentClinkListener);

                // Corners depend on position: with several titles the first rounds left, the last
                // rounds right and the middle ones stay square, while a single title rounds all
                // corners.
                if (index == 0 && index + 1 < titles.length)
                {
                    m_Layers[index].setCorners(RoundedCornerControl.Rounding.LEFT);
                }
                else if (index + 1 == titles.length && index > 0)
                {
                    m_Layers[index].setCorners(RoundedCornerControl.Rounding.RIGHT);
                }
                else
                {
                    m_Layers[index].setCorners(1 < titles.length ? RoundedCornerControl.Rounding.NONE : RoundedCornerControl.Rounding.ALL);
                }
            }
            // Applies the initial colours; with m_Selected at -1, all segments start as normal.
            updateSelected();
        }

        /**
         * Constructor.
         */
        public TimeTypePickerView(Context context, String[] titles, Listener listener)
        {
            this(context, titles);

            setListener(listener);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height is fixed by the app's view-height helper and ignores the height spec; width
            // takes whatever size the parent offers.
            int height = Screen.ddpY(Utils.AppView.getViewHeight(50 + 10));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void doLayout(int width, int height)
        {
            int x = 0;
            int y = 0;
            int w = width;
            int h = height;

            int gutterX = Screen.ddpX(1);
            int paddingX = Screen.ddpX(10);
            int paddingY = Screen.ddpX(5);

            // Segments share the width minus one gutter between each pair. For example, w = 300
            // with three titles and a gutter of 1 gives (300 - 2) / 3 = 99, placing segments at x
            // = 0, 100 and 200. Zero titles gives zero width instead of dividing by zero.
            int detailW = m_Titles.length > 0 ? (w - Math.max(m_Titles.length - 1, 0) * gutterX) / m_Titles.length : 0;
            int detail_x = x;

            int detailTextW = Math.max(detailW - paddingX * 2, 0);
            int detailTextH = Math.max(h - paddingY * 2, 0);
            for (int index = 0; index < m_Titles.length; ++index)
            {
                m_Layers[index].layout(detail_x, y, detail_x + detailW, y + h);
                m_Titles[index].measure(
                    MeasureSpec.makeMeasureSpec(detailTextW, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(detailTextH, MeasureSpec.AT_MOST));
                int title_h = m_Titles[index].getMeasuredHeight();
                int title_w = m_Titles[index].getMeasuredWidth();
                // Each title is measured within its segment less padding and then centered in that
                // segment.
                int title_x = detail_x + (detailW - title_w) / 2;
                int title_y = y + (h - title_h) / 2;

                m_Titles[index].layout(title_x, title_y, title_x + title_w, title_y + title_h);

                detail_x += detailW + gutterX;
            }
        }

        /**
         * Updates selected control.
         */
        protected void updateSelected()
        {
            // Repaints each segment in selected or normal colours; only the index equal to
            // m_Selected gets the highlight.
            for (int index = 0; index < m_Titles.length; ++index)
            {
                m_Titles[index].setTextColor(m_Selected == index ? m_SelectedTextColor : m_NormalTextColor);
                m_Layers[index].setBackColor(m_Selected == index ? m_SelectedBackColor : m_NormalBackColor);
                m_Layers[index].invalidate();
            }

            invalidate();
        }

        /**
         * @return Selected item index.
         */
        public int getSelected()
        {
            return m_Selected;
        }

        /**
         * @param value Select item index.
         */
        public void setSelected(int value)
        {
            setSelected(value, false);
        }

        /**
         * @param value Select item index.
         * @param fromClickEvents Unused; the listener is notified on every change.
         */
        protected void setSelected(int value, boolean fromClickEvents)
        {
            // Only a real change updates colours and notifies. Re-selecting the current segment,
            // as the type listener's nested set call does, therefore does not recurse.
            if (m_Selected != value)
            {
                m_Selected = value;

                updateSelected();

                if (m_Listener != null)
                    m_Listener.onChanged(this);
            }
        }

        /**
         * @return {@link Listener} instance.
         */
        public Listener getListener()
        {
            return m_Listener;
        }

        /**
         * @param value {@link Listener} instance.
         */
        public void setListener(Listener value)
        {
            m_Listener = value;
        }

        /**
         * Time type picker view listener.
         */
        public static class Listener
        {
            /**
             * Default does nothing; callers override it to react.
             */
            public void onChanged(TimeTypePickerView view)
            {
            }
        }

        /**
         * Segment click listener.
         */
        protected View.OnClickListener m_SegmentClinkListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A view without an Integer tag yields -1, which clears the selection.
                int segment = -1;
                if (v.getTag() != null && (v.getTag() instanceof Integer))
                    segment = (Integer)v.getTag();

                setSelected(segment, true);
            }
        };
    }

    /**
     * Date time picker view.
     */
    protected static class DateTimePickerView extends BaseView
    {
        /**
         * Optional frame; when present, doLayout stretches it over the view and insets the
         * spinners inside it.
         */
        RoundedRectControl m_BackPanel = null;
        protected Spinner m_DateSpinner, m_TimeSpinner;
        /**
         * The value is split into local midnight (m_Date) and milliseconds since that midnight
         * (m_Time); getValue returns their sum.
         */
        protected long m_Date, m_Time;
        protected Listener m_Listener;

        protected ArrayList<Entry> m_DateEntries, m_TimeEntries;

        /**
         * 30 minutes, or 1,800,000 ms; the spacing between time spinner entries.
         */
        protected static final long m_TimeStep = 30/*minutes*/ * 60 * 1000/*milliseconds*/;

        /**
         * Spinner entry.
         */
        protected static class Entry
        {
            /**
             * Title is what the spinner shows through toString; Value is the milliseconds it
             * stands for.
             */
            protected String Title;
            protected long Value;

            /**
             * Constructor.
             */
            Entry(String title, long value)
            {
                Title = title;
                Value = value;
            }

            /**
             * @return String representation of the instance.
             */
            public String toString()
            {
                return Title;
            }
        }

        /**
         * Constructor.
         */
        public DateTimePickerView(Context context)
        {
            super(context);

            // The date spinner lists the eight day entries, and each spinner reports user choices
            // through its own listener, which keeps m_Date or m_Time in step.
            m_DateSpinner = new SpinnerControl(getContext(), m_DateListner);
            ArrayAdapter<Entry> dateAdapter = new ArrayAdapter<Entry>(getContext(), android.R.layout.simple_spinner_item, m_DateEntries = buildDateEntries());
            dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_DateSpinner.setAdapter(dateAdapter);
            addView(m_DateSpinner);

            buildTimeEntries();

            m_TimeSpinner = new SpinnerControl(getContext(), m_TimeListner);
            // The time spinner shows the 48 half-hour entries from buildTimeEntries.
            ArrayAdapter<Entry> timeAdapter = new ArrayAdapter<Entry>(getContext(), android.R.layout.simple_spinner_item, m_TimeEntries = buildTimeEntries());
            timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_TimeSpinner.setAdapter(timeAdapter);
            addView(m_TimeSpinner);
        }

        /**
         * Constructor.
         */
        public DateTimePickerView(Context context, Listener listener)
        {
            this(context);

            setListener(listener);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = Screen.ddpY(Utils.AppView.getViewHeight(50 + 10));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void doLayout(int width, int height)
        {
            int x = 0;
            int y = 0;
            int w = width;
            int h = height;

            // With a back panel, it fills the whole view and the spinners are inset by five units
            // on each side; without one, the spinners use the full area.
            if (m_BackPanel != null)
            {
                m_BackPanel.layout(x, y, x + w, y + h);

                int paddingX = Screen.ddpX(5);
                int paddingY = Screen.ddpY(5);

                x += paddingX;
                y += paddingY;
                w = Math.max(w - paddingX * 2, 0);
                h = Math.max(h - paddingY * 2, 0);
            }

            int gutterX = Screen.ddpX(3);
            // The spinners split the remaining width equally around one gutter. For w = 303 and a
            // gutter of 3, each is 150 wide, and the time spinner starts at x + 153.
            int detailW = Math.max(w - gutterX, 0) / 2;
            int detail_x = x;

            m_DateSpinner.measure(
                MeasureSpec.makeMeasureSpec(detailW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            m_TimeSpinner.measure(
                MeasureSpec.makeMeasureSpec(detailW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

            // detail_x advances inside the call, so the time spinner starts after the date spinner
            // plus the gutter.
            m_DateSpinner.layout(detail_x, y, detail_x += detailW, y + h);
            detail_x += gutterX;
            m_TimeSpinner.layout(detail_x, y, detail_x += detailW, y + h);
        }

        /**
         * @return Date/time.
         */
        public long getValue()
        {
            // The sum keeps the exact minutes passed to setValue, not the half-hour shown in the
            // time spinner.
            return m_Date + m_Time;
        }

        /**
         * @param value Date and time synchronously.
         */
        public void setValue(long value)
        {
            // Skipped when equal, so re-applying the current value leaves the spinners untouched.
            if (getValue() != value)
            {
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTime(new Date(value));

                // Date.
                GregorianCalendar date = new GregorianCalendar(
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE),
                        0, 0, 0);

                // m_Date is the local midnight of that day, and m_Time is the remainder, clamped
                // at zero; for example, 14:47 gives m_Time = 53,220,000 ms.
                m_Date = date.getTime().getTime();

                // Time.
                m_Time = Math.max(calendar.getTime().getTime() - m_Date, 0);

                updateValue();
            }
        }

        /**
         * Updates the spinners' selection from the date/time value.
         */
        protected void updateValue()
        {
            int index;

            // Picks the first entry at or after m_Date, so a past day maps to Today and m_Date
            // moves to that entry's value. Beyond the last entry the index is -1 and m_Date stays
            // as it was.
            index = getDateEntryIndex(m_Date);
            if (index >= 0)
                m_Date = m_DateEntries.get(index).Value;
            // Passing false selects without animation.
            m_DateSpinner.setSelection(index, false);

            // The time is floored to the 30-minute step before lookup: 53,220,000 / 1,800,000 =
            // 29, giving 52,200,000 ms, the 14:30 entry at index 29. m_Time itself keeps its exact
            // value.
            index = getTimeEntryIndex(m_Time / m_TimeStep * m_TimeStep);
            m_TimeSpinner.setSelection(index, false);
        }

        /**
         * @return {@link Listener} instance.
         */
        public Listener getListener()
        {
            return m_Listener;
        }

        /**
         * @param value {@link Listener} instance.
         */
        public void setListener(Listener value)
        {
            m_Listener = value;
        }

        /**
         * @return Date entries.
         */
        protected ArrayList<Entry> buildDateEntries()
        {
            // Builds eight entries, each a local midnight: Today, Tomorrow, then days 2 through 7
            // labelled by formatDate. Each starts from today's midnight and uses add(DATE, n), so
            // the calendar handles month and year rollover.
            ArrayList<Entry> entries = new ArrayList<Entry>();

            GregorianCalendar now = new GregorianCalendar();

            // Today.
            GregorianCalendar todayDate = new GregorianCalendar(
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DATE),
                    0, 0, 0);

            entries.add(new Entry("Today", todayDate.getTime().getTime()));

            // Tomorrow.
            GregorianCalendar tomorrowDate = new GregorianCalendar(
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DATE),
                    0, 0, 0);
            tomorrowDate.add(Calendar.DATE, 1);

            entries.add(new Entry("Tomorrow", tomorrowDate.getTime().getTime()));

            // +n days up to a week.
            for (int day = 2; day <= 7; ++day)
            {
                GregorianCalendar otherDate = new GregorianCalendar(
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DATE),
                        0, 0, 0);
                otherDate.add(Calendar.DATE, day);

                entries.add(new Entry(formatDate(otherDate.getTime().getTime()), otherDate.getTime().getTime()));
            }

            return entries;
        }

        /**
         * @param value Date value.
         * @return Index of the entry.
         */
        protected int getDateEntryIndex(long value)
        {
            int index;
            for (index = 0; index < m_DateEntries.size(); ++index)
            {
                // Entries ascend, so the first one not below value is the smallest entry at or
                // after it; -1 means value lies past the last entry.
                if (value <= m_DateEntries.get(index).Value)
                {
                    return index;
                }
            }
            return -1;
        }

        /**
         * @param value Time value.
         * @return Index of the entry.
         */
        protected int getTimeEntryIndex(long value)
        {
            int index;
            for (index = 0; index < m_TimeEntries.size(); ++index)
            {
                // Same search over the ascending time entries; a value already on the 30-minute
                // grid finds its exact entry.
                if (value <= m_TimeEntries.get(index).Value)
                {
                    return index;
                }
            }
            return -1;
        }

        /**
         * @return Time entries.
         */
        protected ArrayList<Entry> buildTimeEntries()
        {
            ArrayList<Entry> entries = new ArrayList<Entry>();

            // Values run from 0 to 84,600,000 ms in 30-minute steps: 48 entries, from midnight to
            // 23:30.
            for (long value = 0; value < 24 * 60 * 60 * 1000; value += m_TimeStep)
                entries.add(new Entry(formatTime(value), value));

            return entries;
        }

        /**
         * @param time Date time value.
         * @return Formatted date string.
         */
        protected static String formatDate(long time)
        {
            return Utils.Str.formatDate(new Date(time), "EEE MM/d");
        }

        /**
         * @param value Time value.
         * @return Formatted time string.
         */
        protected static String formatTime(long value)
        {
            // Splits milliseconds into hours and minutes within one day; for example, 5,400,000 ms
            // is 90 minutes, which is hour 1 and minute 30. These are set on a calendar for the
            // current day, formatted with pattern h:mma and lowercased.
            long minutes = value / (60 * 1000) % (24 * 60);
            long hours = minutes / 60;
            minutes -= hours * 60;

            GregorianCalendar calendar = new GregorianCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, (int)hours);
            calendar.set(Calendar.MINUTE, (int)minutes);

            return Utils.Str.formatDate(calendar.getTime(), "h:mma").toLowerCase();
        }

        /**
         * Date/time picker view listener.
         */
        public static class Listener
        {
            /**
             * Date/time selection listener.
             */
            public void onChanged(DateTimePickerView view)
            {
            }
        }

        /**
         * Date spinner selection listener.
         */
        protected AdapterView.OnItemSelectedListener m_DateListner = new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> view, View selectedView, int position, long rowId)
            {
                // Only an in-range position whose day differs from m_Date updates it and notifies,
                // so selecting the day already held raises no change event.
                if (position >= 0 && position < m_DateEntries.size())
                {
                    long value = m_DateEntries.get(position).Value;
                    if (m_Date != value)
                    {
                        m_Date = value;

                        if (m_Listener != null)
                            m_Listener.onChanged(DateTimePickerView.this);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> view)
            {
            }
        };

        /**
         * Time spinner selection listener.
         */
        protected AdapterView.OnItemSelectedListener m_TimeListner = new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> view, View selectedView, int position, long rowId)
            {
                // Same rule as the date spinner: only an in-range, different value updates m_Time
                // and notifies; m_Time is compared at the spinner's step, as updateValue shows it.
                if (position >= 0 && position < m_TimeEntries.size())
                {
                    long value = m_TimeEntries.get(position).Value;
                    if (m_Time / m_TimeStep * m_TimeStep != value)
                    {
                        m_Time = value;

                        if (m_Listener != null)
                            m_Listener.onChanged(DateTimePickerView.this);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> view)
            {
            }
        };
    }
}
