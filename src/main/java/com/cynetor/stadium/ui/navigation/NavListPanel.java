/*
 * Shows a navigation panel's content as a ListView fed by a ListViewAdapter holding m_ContentList,
 * the list of row data items. Each data item builds its own row view through create and reports a
 * row type through getType: 2 for headings and 3 for entry cards. update then fills that row from
 * the item. The panel is given to DisplayDataList as its listener, and EntryListItemView installs
 * the listener it receives on the whole row, so a tap reaches onClick and then onEntry with the
 * row view, whose tag is the item's tag. Both row classes size themselves from their text.
 */
package com.cynetor.stadium.ui.navigation;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.core.ListViewAdapter;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

/**
 * Navigation panel whose content is a list of headings and tappable entries. A tapped entry row
 * is handed to onEntry; subclasses fill m_ContentList and tell m_ListAdaptor.
 */
public class NavListPanel extends NavPanel implements View.OnClickListener
{
    /**
     * Horizontal inset in unscaled units, used on each side by both row classes; being static, the
     * nested static rows can read it.
     */
    protected static final int m_OuterGutterX = 20;

    /**
     * Built at field initialisation with this panel as its listener, before the constructor body
     * runs.
     */
    protected ListViewAdapter.DisplayDataList m_ContentList = new ListViewAdapter.DisplayDataList(this);
    protected ListViewAdapter m_ListAdaptor;
    protected ListView m_ListView;

    public NavListPanel(Context context)
    {
        super(context);

        m_ListAdaptor = new ListViewAdapter(getContext(), 5);

        m_ListView = new ListView(getContext());
        m_ListView.setBackgroundColor(m_BackgroundColor);
        m_ListView.setAdapter(m_ListAdaptor);
        // No dividers are drawn; rows sit flush against each other.
        m_ListView.setDividerHeight(0);
        m_ContentLayer.addView(m_ListView);

        // The adapter keeps this list, so rows added later show after notifyDataSetChanged.
        m_ListAdaptor.Update(m_ContentList);
    }

    @Override
    protected void doLayoutContent(int x, int y, int w, int h)
    {
        super.doLayoutContent(x, y, w, h);

        // The list lives in the content layer, so it is placed in the layer's own coordinates.
        m_ListView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        // The height spec is AT_MOST h, but the list is always laid out to fill the whole content
        // area.
        m_ListView.layout(0, 0, w, h);
    }

    @Override
    public void onClick(View view)
    {
        // Every row that uses this panel as its click listener ends up here.
        onEntry(view);
    }

    /**
     * Called with the tapped row view; its tag holds the entry's value.
     */
    protected void onEntry(View view)
    {
    }

    //------------------------------------------------------------------------
    // Rows
    //------------------------------------------------------------------------

    public static class HeadingListItemView extends ListViewAdapter.ListItemView
    {
        /**
         * Vertical gap, in unscaled units, added once above and once below the title.
         */
        protected int m_InnerGutterY = 5;
        protected TextView m_TitleView;

        public HeadingListItemView(Context context)
        {
            super(context);

            m_TitleView = Utils.Label.create(this, "", 24, 0xFF191919, 6, true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // If ddpX(20) is 40 px, a 360 px row leaves 360 - 80 = 280 px for the text; a row
            // narrower than both gutters gets 0.
            int textW = Math.max(w - Screen.ddpX(m_OuterGutterX) * 2, 0);

            // The row is as tall as the wrapped text plus a small gap above and below.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY), 0);
            // The height depends on the current text, so it changes when update sets a new title,
            // size or font.
            int h = m_TitleView.getMeasuredHeight() + Screen.ddpY(m_InnerGutterY) * 2;

            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h)
        {
            int x = Screen.ddpX(m_OuterGutterX);
            int textW = Math.max(w - x * 2, 0);

            m_TitleView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.EXACTLY), 0);
            int textH = m_TitleView.getMeasuredHeight();
            // With the height from onMeasure, this puts the text exactly one gap below the top.
            int y = (h - textH) / 2;
            m_TitleView.layout(x, y, x + textW, y + textH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            // Null or other item types are ignored and the row keeps its previous content.
            if (data != null && data instanceof Item)
            {
                Item item = (Item) data;

                m_TitleView.setText(item.m_Text);
                m_TitleView.setTextColor(item.m_Color);
                m_TitleView.setGravity(item.m_Gravity);
                Utils.Label.setTextSize(m_TitleView, item.m_Size);
                Utils.Label.setFontStyle(m_TitleView, item.m_Font);

                // Needed because a new text, size or font can change the row's height.
                requestLayout();
            }
        }

        /**
         * Heading data: the text plus size, colour, font and gravity, which update applies to the
         * label.
         */
        public static class Item extends ListViewAdapter.BaseDataType
        {
            public String m_Text;
            public int m_Size, m_Color, m_Font, m_Gravity;

            public Item(String text, int size, int color, int font, int gravity)
            {
                m_Text = text;
                m_Size = size;
                m_Color = color;
                m_Font = font;
                m_Gravity = gravity;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
            {
                return new HeadingListItemView(context);
            }

            @Override
            public int getType()
            {
                // Headings report 2 and entries report 3, so the two kinds of row have distinct
                // types.
                return 2;
            }
        }
    }

    /**
     * A white card with an icon, a title, an optional description and an arrow. The item's tag
     * becomes the view's tag.
     */
    public static class EntryListItemView extends ListViewAdapter.ListItemView
    {
        protected int m_BackPanelRadius = 5;
        /**
         * Minimum row height in unscaled units; it passes through Utils.AppView.getViewHeight and
         * then ddpY.
         */
        protected int m_ContentH = 90;
        protected int m_InnerGutterX = 15;
        protected int m_InnerGutterY = 10;

        protected View m_BackPanel;
        protected ImageView m_IconView;
        protected TextView m_TitleView;
        protected TextView m_DescriptionView;
        protected ImageView m_ArrowView;

        public EntryListItemView(Context context, OnClickListener listener)
        {
            super(context);

            // The whole row is clickable, and the listener receives this view, whose tag update
            // sets.
            setOnClickListener(listener);

            m_BackPanel = RoundedRectControl.create(this, m_BackPanelRadius, 0xFFFFFFFF);
            m_IconView = Utils.Icon.create(this, ImageView.ScaleType.FIT_CENTER);
            m_TitleView = Utils.Label.create(this, "", 24, 0xFF191919, 16, true);
            m_DescriptionView = Utils.Label.create(this, "", 18, 0xFF7F7F7F, 6, true);
            m_ArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_08x13);
        }

        /**
         * Width left for the title and description: the row minus two outer gutters, four inner
         * gutters, the 45-unit icon and the arrow. At one pixel per unit with a 10 px arrow, a 360
         * px row gives 360 - 40 - 60 - 45 - 10 = 205. The four inner gutters sit before the icon,
         * after the icon, before the arrow and after the arrow.
         */
        protected int getTextWidth(int w)
        {
            // A 0 spec is UNSPECIFIED, so the arrow reports its drawable's natural size.
            m_ArrowView.measure(0, 0);
            int innerX = Screen.ddpX(m_InnerGutterX);
            int iconW = Screen.ddpX(45);
            return Math.max(w - Screen.ddpX(m_OuterGutterX) * 2 - innerX * 4 - iconW - m_ArrowView.getMeasuredWidth(), 0);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int textW = getTextWidth(w);

            // AT_MOST lets short titles measure narrower, although doLayout still gives them the
            // full text width.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
            int textH = m_TitleView.getMeasuredHeight();
            if (m_DescriptionView.getVisibility() == View.VISIBLE)
            {
                m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
                textH += m_DescriptionView.getMeasuredHeight();
            }

            // At least the fixed row height; a long description makes the card taller.
            int h = Math.max(Screen.ddpY(Utils.AppView.getViewHeight(m_ContentH)), textH + Screen.ddpY(m_InnerGutterY) * 2);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h)
        {
            int outerX = Screen.ddpX(m_OuterGutterX);
            int innerX = Screen.ddpX(m_InnerGutterX);
            int x = outerX;
            int cardW = Math.max(w - outerX * 2, 0);

            // The card spans the full row height, so this code leaves no vertical space between
            // cards.
            m_BackPanel.layout(x, 0, x + cardW, h);

            // Icon in a fixed square so titles line up whatever the drawable's size.
            int iconS = Screen.ddpX(45);
            x += innerX;
            m_IconView.layout(x, (h - iconS) / 2, x + iconS, (h - iconS) / 2 + iconS);
            x += iconS + innerX;

            m_ArrowView.measure(0, 0);
            int arrowW = m_ArrowView.getMeasuredWidth();
            int arrowH = m_ArrowView.getMeasuredHeight();
            // Right-aligned one inner gutter in from the card's right edge.
            int arrowX = outerX + cardW - innerX - arrowW;
            m_ArrowView.layout(arrowX, (h - arrowH) / 2, arrowX + arrowW, (h - arrowH) / 2 + arrowH);

            int textW = getTextWidth(w);
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
            int titleH = m_TitleView.getMeasuredHeight();
            int descrH = 0;
            if (m_DescriptionView.getVisibility() == View.VISIBLE)
            {
                m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
                descrH = m_DescriptionView.getMeasuredHeight();
            }

            // Title and description are centred together as one block.
            int y = (h - titleH - descrH) / 2;
            m_TitleView.layout(x, y, x + textW, y + titleH);
            y += titleH;
            // When the description is GONE, descrH is 0 and it is laid out with zero height.
            m_DescriptionView.layout(x, y, x + textW, y + descrH);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data)
        {
            if (data != null && data instanceof Item)
            {
                Item item = (Item) data;

                m_TitleView.setText(item.m_Title);
                m_DescriptionView.setText(item.m_Description);
                // The description is hidden when its length is 0, so the title is then centred
                // alone.
                m_DescriptionView.setVisibility(Utils.Str.Lenght(item.m_Description) > 0 ? View.VISIBLE : View.GONE);
                m_IconView.setImageResource(item.m_IconId);
                // onEntry reads this tag to tell which entry was tapped.
                setTag(item.m_Tag);

                requestLayout();
            }
        }

        public static class Item extends ListViewAdapter.BaseDataType
        {
            public String m_Title;
            public String m_Description;
            public int m_IconId;
            public Object m_Tag;

            public Item(String title, int iconId, Object tag)
            {
                // Entry without a description; it passes null, which update treats as having no
                // description.
                this(title, null, iconId, tag);
            }

            public Item(String title, String description, int iconId, Object tag)
            {
                m_Title = title;
                m_Description = description;
                m_IconId = iconId;
                m_Tag = tag;
            }

            @Override
            public ListViewAdapter.ListItemView create(Context context, OnClickListener listener)
            {
                return new EntryListItemView(context, listener);
            }

            @Override
            public int getType()
            {
                // Entry rows report type 3, apart from the heading rows' type 2.
                return 3;
            }
        }
    }
}
