/*
 * Shows the selected item's title and a down arrow in a rounded box. A tap opens a ListPopupWindow
 * listing every item. Dropdown owns the popup, and it reports the chosen Item to the listener
 * without changing the selection itself. The listener has to call setSelectedItem to show a
 * choice. The title label is sized to the space left of the arrow, and the popup is dismissed when
 * the control leaves its window.
 */
package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.utils.Drawables;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A box showing the selected item's title with a down arrow; a tap opens the item list below it
 * and a choice is reported to the listener (which decides whether to select it).
 */
public class ComboBoxControl extends BaseView implements View.OnClickListener
{
    /**
     * Holds at most one open popup at a time in m_Popup.
     */
    public static class Dropdown
    {
        public interface Listener
        {
            void onItemSelected(ComboBoxControl control, Item item);
        }

        /**
         * A title and the value it stands for.
         */
        public static class Item
        {
            protected String m_Title;
            protected Object m_Data;

            public Item(String title, Object data)
            {
                m_Title = title;
                m_Data = data;
            }

            public String getTitle()
            {
                return m_Title;
            }

            /**
             * The value as an int; 0 when it is not a number.
             */
            public int intData()
            {
                // Null data and non-numeric data both give 0.
                return (m_Data instanceof Number) ? ((Number) m_Data).intValue() : 0;
            }

            @Override
            public String toString()
            {
                // The ArrayAdapter in show() uses each item's toString() as its row text, so a
                // null title gives an empty row.
                return m_Title != null ? m_Title : "";
            }
        }

        public static class Items extends ArrayList<Item>
        {
            private static final long serialVersionUID = 1L;

            public Items(Item... items)
            {
                // The ArrayList constructor copies the array's elements, so later changes to the
                // list leave the array alone. No arguments give an empty list.
                super(Arrays.asList(items));
            }

            /**
             * The first item whose int value is value, or null.
             */
            public Item find(int value)
            {
                for (Item item : this)
                {
                    // The instanceof test stops items with non-numeric data from matching 0
                    // through intData()'s fallback.
                    if (item.m_Data instanceof Number && item.intData() == value)
                        return item;
                }
                return null;
            }
        }

        protected ListPopupWindow m_Popup;

        /**
         * Opens the list under the anchor; a tap on an entry closes it and reports the item.
         */
        public void show(final ComboBoxControl anchor, final Items items, final Listener listener)
        {
            // Closes any popup still open, so repeated taps never stack popups.
            dismiss();

            m_Popup = new ListPopupWindow(anchor.getContext());
            m_Popup.setAnchorView(anchor);
            m_Popup.setModal(true);
            m_Popup.setAdapter(new ArrayAdapter<Item>(anchor.getContext(), android.R.layout.simple_list_item_1, items));
            m_Popup.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The popup closes before the listener runs. The box text stays as it was
                    // until the listener calls setSelectedItem.
                    dismiss();
                    // Guards against a position that falls outside the list.
                    if (listener != null && position >= 0 && position < items.size())
                        listener.onItemSelected(anchor, items.get(position));
                }
            });
            m_Popup.show();
        }

        public void dismiss()
        {
            if (m_Popup != null)
            {
                m_Popup.dismiss();
                m_Popup = null;
            }
        }
    }

    public int m_ContentH = 70;
    protected int m_PaddingX = 15;

    protected Dropdown.Items m_Items;
    protected Dropdown.Listener m_Listener;
    protected Dropdown.Item m_SelectedItem;
    protected Dropdown m_Dropdown = new Dropdown();

    protected TextView m_TitleView;
    protected TextView m_ArrowView;

    public ComboBoxControl(Context context, Dropdown.Items items, Dropdown.Listener listener)
    {
        super(context);

        // A null list becomes an empty one, so getItems() and show() never see null.
        m_Items = items != null ? items : new Dropdown.Items();
        m_Listener = listener;

        Drawables.setRounded(this, 0xFFE2E4E5, 5);
        m_TitleView = Utils.Label.create(this, "", 22, 0xFF191919, 6);
        m_ArrowView = Utils.Label.create(this, "\u25BC", 18, 0xFF7F7F7F, 6, Gravity.CENTER);
        setOnClickListener(this);
    }

    public static ComboBoxControl create(ViewGroup parent, Dropdown.Items items, Dropdown.Listener listener)
    {
        ComboBoxControl control = new ComboBoxControl(parent.getContext(), items, listener);
        parent.addView(control);
        return control;
    }

    public Dropdown.Items getItems()
    {
        return m_Items;
    }

    /**
     * Shows the item's title; null shows nothing.
     */
    public void setSelectedItem(Dropdown.Item item)
    {
        m_SelectedItem = item;
        m_TitleView.setText(item != null ? item.getTitle() : "");
        doLayout();
    }

    @Override
    public void onClick(View view)
    {
        // The current m_Items is passed on each tap, so items added through getItems() appear the
        // next time the list opens.
        m_Dropdown.show(this, m_Items, m_Listener);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The popup is dismissed so it does not stay anchored to a view that is no longer
        // attached.
        m_Dropdown.dismiss();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Under AT_MOST or EXACTLY the box takes the whole offered width.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
        {
            m_TitleView.measure(0, 0);
            m_ArrowView.measure(0, 0);
            // Three paddings: left of the title, between title and arrow, and right of the arrow,
            // as doLayout places them.
            width = m_TitleView.getMeasuredWidth() + m_ArrowView.getMeasuredWidth() + Screen.ddpX(m_PaddingX) * 3;
        }
        int height = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
                ? MeasureSpec.getSize(heightMeasureSpec)
                : Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void doLayout(int width, int height)
    {
        int paddingX = Screen.ddpX(m_PaddingX);

        // Measured unspecified first to learn its natural width, then again at that width and full
        // height, so the centre gravity centres the arrow vertically.
        m_ArrowView.measure(0, 0);
        int arrowW = m_ArrowView.getMeasuredWidth();
        int arrowX = width - paddingX - arrowW;
        m_ArrowView.measure(MeasureSpec.makeMeasureSpec(arrowW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        m_ArrowView.layout(arrowX, 0, arrowX + arrowW, height);

        // For width 300, padding 15 and a 20 px arrow: arrowX is 265 and titleW is 235. The title
        // runs from 15 to 250, leaving a 15 px gap before the arrow.
        int titleW = Math.max(arrowX - paddingX * 2, 0);
        m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        m_TitleView.layout(paddingX, 0, paddingX + titleW, height);
    }
}
