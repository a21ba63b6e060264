/*
 * Groups small views used to build stacked forms and list rows: fixed-height spacers, divider
 * lines, and three row types built on ListViewAdapter.ListItemView. Each row places its children
 * itself in doLayout, using design units scaled through Screen. The image row and the form header
 * also compute their own height in onMeasure from an image's aspect ratio. The header shares one
 * routine between measuring and placing.
 */
package com.cynetor.stadium.ui.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

/**
 * Small shared views for stacked layouts and list rows.
 */
public class ListItem {

    /**
     * Fills the offered width and is `height` design units tall; for vertical LinearLayouts.
     */
    public static class Spacing extends View {
        protected int m_Height;

        public Spacing(Context context, int height) {
            // Transparent by default, so the spacer only takes up space.
            this(context, height, 0x00000000);
        }

        public Spacing(Context context, int height, int color) {
            super(context);
            m_Height = height;
            setBackgroundColor(color);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the offered width whatever the spec mode, and a height fixed in design units.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Screen.ddpY(m_Height));
        }

        public static Spacing create(ViewGroup parent, int height) {
            Spacing spacing = new Spacing(parent.getContext(), height);
            parent.addView(spacing);
            return spacing;
        }
    }

    /**
     * A coloured line `height` design units thick (never thinner than one pixel).
     */
    public static class Splitter extends View {
        protected int m_Height;

        public Splitter(Context context, int color, int height) {
            super(context);
            m_Height = height;
            setBackgroundColor(color);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The one-pixel floor keeps a thin line visible where scaling would round it to 0.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Math.max(Screen.ddpY(m_Height), 1));
        }

        public static Splitter create(ViewGroup parent, int color, int height) {
            Splitter splitter = new Splitter(parent.getContext(), color, height);
            parent.addView(splitter);
            return splitter;
        }
    }

    /**
     * Row with an icon, a title and a detail text on the right, over a back view that subclasses
     * style. The whole row is clickable.
     */
    public static class DirectionListItemView extends ListViewAdapter.ListItemView {
        /**
         * Design units: the inset of the back view, the gaps inside it, and the icon's side.
         */
        protected int m_OuterGutterX = 10;
        protected int m_InnerGutterX = 15;
        protected int m_IconSize = 45;

        protected View m_BackView;
        protected ImageView m_DirectionIcon;
        protected TextView m_TitleView;
        protected TextView m_DetailView;

        public DirectionListItemView(Context context, View.OnClickListener listener, int titleSize, int titleColor, int detailSize, int detailColor) {
            super(context, 75, listener);

            m_BackView = Utils.Layer.create(this);
            m_DirectionIcon = Utils.Icon.create(this, ImageView.ScaleType.CENTER_INSIDE);
            m_TitleView = Utils.Label.create(this, "", titleSize, titleColor, 16, true);
            m_DetailView = Utils.Label.create(this, "", detailSize, detailColor, 6);

            setOnClickListener(listener);
        }

        @Override
        protected void doLayout(int width, int height) {
            // The back view is inset from both row edges; everything else sits a further inner
            // gutter inside it.
            int x = Screen.ddpX(m_OuterGutterX);
            int w = Math.max(width - 2 * x, 0);
            int y = 0;
            int h = height;

            m_BackView.layout(x, y, x + w, y + h);

            int innerGutterX = Screen.ddpX(m_InnerGutterX);
            x += innerGutterX;
            w = Math.max(w - 2 * innerGutterX, 0);

            int iconW = Screen.ddpX(m_IconSize);
            // The icon size is scaled separately on each axis, so it is square in design units but
            // not necessarily in pixels.
            int iconH = Screen.ddpY(m_IconSize);
            int iconY = y + (h - iconH) / 2;
            m_DirectionIcon.measure(MeasureSpec.makeMeasureSpec(iconW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconH, MeasureSpec.EXACTLY));
            m_DirectionIcon.layout(x, iconY, x + iconW, iconY + iconH);

            x += iconW + innerGutterX;
            w = Math.max(w - iconW - innerGutterX, 0);

            // The detail keeps its natural width at the right; the title wraps in what is left.
            m_DetailView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
            int detailW = m_DetailView.getMeasuredWidth();
            int detailH = m_DetailView.getMeasuredHeight();
            // The detail is right-aligned in the content area and centred vertically.
            int detailX = x + w - detailW;
            int detailY = y + (h - detailH) / 2;
            m_DetailView.layout(detailX, detailY, detailX + detailW, detailY + detailH);

            // The title gets what is left after the detail, plus one gap only if the detail has
            // any width. With 500 pixels left, a 120-wide detail and a 15-pixel gap, the title may
            // use 365.
            int titleW = Math.max(w - detailW - (detailW > 0 ? innerGutterX : 0), 0);
            // AT_MOST lets the title wrap within that width; it is then centred vertically on its
            // own height.
            m_TitleView.measure(MeasureSpec.makeMeasureSpec(titleW, MeasureSpec.AT_MOST), 0);
            int titleH = m_TitleView.getMeasuredHeight();
            int titleY = y + (h - titleH) / 2;
            m_TitleView.layout(x, titleY, x + titleW, titleY + titleH);
        }
    }

    /**
     * A full-width image button row. The item's id becomes the row's tag (an Integer), so the
     * click listener can tell entries apart.
     */
    public static class ExploreMapEntryListItemView extends ListViewAdapter.ListItemView {
        /**
         * Design units of inset on each side of the image.
         */
        protected int m_OuterGutterX = 10;

        protected ImageView m_IconView;

        public ExploreMapEntryListItemView(Context context, View.OnClickListener listener) {
            super(context, listener);

            m_IconView = Utils.Icon.create(this, ImageView.ScaleType.FIT_CENTER);
            setOnClickListener(listener);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            int imageW = Math.max(contentW - 2 * Screen.ddpX(m_OuterGutterX), 0);

            // The height follows the image's aspect ratio at the row's width.
            int contentH = 0;
            Drawable drawable = m_IconView.getDrawable();
            // With 1000 pixels for the image and a 500x200 drawable, the row is 1000 * 200 / 500 =
            // 400 high. Without a drawable, or with no intrinsic width, the row measures 0 high.
            if (drawable != null && drawable.getIntrinsicWidth() > 0) {
                contentH = Math.round(imageW * (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
            }

            setMeasuredDimension(contentW, contentH);
        }

        @Override
        protected void doLayout(int width, int height) {
            int x = Screen.ddpX(m_OuterGutterX);
            int w = Math.max(width - 2 * x, 0);

            // The image is given exactly the measured box, and FIT_CENTER scales it inside that
            // box.
            m_IconView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            m_IconView.layout(x, 0, x + w, height);
        }

        @Override
        public void update(ListViewAdapter.BaseDataType data) {
            if (data instanceof Item) {
                Item item = (Item) data;
                m_IconView.setImageResource(item.m_IconId);
                // The int id is boxed into an Integer tag. requestLayout is needed because a new
                // image can change the row's height.
                setTag(item.m_Id);
                requestLayout();
            }
        }

        public static class Item extends ListViewAdapter.BaseDataType {
            /**
             * m_Id ends up as the row's tag; m_IconId is the drawable resource the row shows.
             */
            public int m_Id;
            public int m_IconId;

            public Item(int id, int iconId) {
                m_Id = id;
                m_IconId = iconId;
            }

            @Override
            public ListViewAdapter.ListItemInterface create(Context context, View.OnClickListener listener) {
                return new ExploreMapEntryListItemView(context, listener);
            }

            @Override
            public int getType() {
                return 2;
            }
        }
    }

    /**
     * Top of a form: the config's tout image at full width (height from its ratio), then two
     * centred lines of text. An empty line takes no space.
     */
    public static class LinkTopListItemView extends ListViewAdapter.ListItemView {
        /**
         * Design units: the side inset of the labels, the gap above the first and below the last
         * shown label, and the gap between the two labels.
         */
        protected int m_OuterGutterX = 20;
        protected int m_OuterGutterY = 20;
        protected int m_InnerGutterY = 5;

        protected ImageControl m_ImageControl;
        protected TextView m_LabelDescr1;
        protected TextView m_LabelDescr2;

        public LinkTopListItemView(Context context, CharSequence detail1, CharSequence detail2, Configs.ConfigImageSpec imageSpec) {
            super(context);

            m_ImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, imageSpec);
            m_ImageControl.update();

            m_LabelDescr1 = Utils.Label.create(this, "", 20, 0xFF191919, 18, Gravity.CENTER, true);
            m_LabelDescr2 = Utils.Label.create(this, "", 18, 0xFF595959, 6, Gravity.CENTER, true);

            setDetail1Text(detail1);
            setDetail2Text(detail2);
        }

        public void setDetail1Text(CharSequence text) {
            setLabelText(m_LabelDescr1, text);
        }

        public void setDetail2Text(CharSequence text) {
            setLabelText(m_LabelDescr2, text);
        }

        protected void setLabelText(TextView label, CharSequence text) {
            label.setText(text);
            // An empty or null text hides the label with GONE, so layoutItems skips both the label
            // and its gaps.
            label.setVisibility(text != null && text.length() > 0 ? VISIBLE : GONE);
            requestLayout();
        }

        /**
         * Lays the views out from the top for the given width and returns the height used.
         */
        protected int layoutItems(int width, boolean place) {
            // The image spans the full width, with a height from the control's ratio: width 1000
            // at ratio 0.5 gives 500.
            int imageH = (int) Math.round(width * m_ImageControl.getHeightRatio());
            if (place) {
                m_ImageControl.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageH, MeasureSpec.EXACTLY));
                m_ImageControl.layout(0, 0, width, imageH);
            }

            int y = imageH;
            int x = Screen.ddpX(m_OuterGutterX);
            int w = Math.max(width - 2 * x, 0);
            boolean hasText = false;

            for (TextView label : new TextView[]{m_LabelDescr1, m_LabelDescr2}) {
                if (label.getVisibility() == GONE) {
                    continue;
                }
                // The first shown label is preceded by the outer gutter and the second by the
                // inner gutter.
                y += (hasText ? Screen.ddpY(m_InnerGutterY) : Screen.ddpY(m_OuterGutterY));
                // An exact width lets the centred text wrap across the inset width, while the
                // height is left free.
                label.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int labelH = label.getMeasuredHeight();
                if (place) {
                    label.layout(x, y, x + w, y + labelH);
                }
                y += labelH;
                hasText = true;
            }

            // The closing gutter is added only when some label is shown. With a 500-pixel image,
            // gutters of 20 and 5, and labels 30 and 25 high, the total is 500 + 20 + 30 + 5 + 25
            // + 20 = 600. With both texts empty, it is just 500.
            if (hasText) {
                y += Screen.ddpY(m_OuterGutterY);
            }
            return y;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int contentW = MeasureSpec.getSize(widthMeasureSpec);
            // The same routine run without placing gives the height, so the measured height
            // matches what doLayout places.
            setMeasuredDimension(contentW, layoutItems(contentW, false));
        }

        @Override
        protected void doLayout(int width, int height) {
            layoutItems(width, true);
        }

        public static LinkTopListItemView create(ViewGroup parent, CharSequence detail1, CharSequence detail2, Configs.ConfigImageSpec imageSpec) {
            LinkTopListItemView view = new LinkTopListItemView(parent.getContext(), detail1, detail2, imageSpec);
            parent.addView(view);
            return view;
        }
    }
}
