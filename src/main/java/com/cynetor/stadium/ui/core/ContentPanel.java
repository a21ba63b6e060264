/*
 * Provides the base screen view that lives in a ContentPanelStack, plus the header bars and header
 * buttons drawn at its top. Each navigation call (push, pop, popups, close) is passed to the
 * panel's stack and silently does nothing while no stack is set. The lifecycle, push/pop and
 * resource hooks are empty here so subclasses can override only what they need. Header bars keep a
 * back-reference to their owning panel, so their back listeners can close it, and menu listeners
 * reach the main panel through MainActivity. StaticHeaderBar loads fixed button images from the
 * content base URL, while WidgetHeaderBar styles itself from the "heading" item of the loaded
 * config.
 */
package com.cynetor.stadium.ui.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONObject;

public class ContentPanel extends BaseView
{
    /**
     * Set by subclasses or callers; the static HeaderBar.create helpers add a bar to the panel but
     * do not store it in this field.
     */
    protected HeaderBar		m_HeaderBar		= null;
    /**
     * Stack that owns this panel; every navigation method below checks it for null first, so a
     * panel that is not in a stack ignores those calls.
     */
    protected ContentPanelStack m_ContentStack  = null;

    protected boolean m_Activated 		        = false;
    /**
     * Cached orientation value from Screen.Orientation, read once at construction and changed only
     * through setOrientation.
     */
    protected int m_Orientation			        = 0;
    protected int m_BackgroundColor             = 0x00000000;

    public ContentPanel(Context context)
    {
        super(context);
        // The one-argument constructor uses a fixed opaque background, while the two-argument form
        // lets the caller choose one, which may be transparent.
        m_BackgroundColor = 0xffe2e4e5;
        m_Orientation = Screen.Orientation.currentOrientaton(getContext());
        setBackgroundColor(m_BackgroundColor);
    }

    public ContentPanel(Context context, int backColor)
    {
        super(context);
        m_BackgroundColor = backColor;
        m_Orientation = Screen.Orientation.currentOrientaton(getContext());
        setBackgroundColor(m_BackgroundColor);
    }

    public void activate()
    {
        m_Activated = true;
    }

    public void deactivate()
    {
        m_Activated = false;
    }

    public boolean activated()
    {
        return (m_Activated);
    }

    public int getBackgroundColor()
    {
        return (m_BackgroundColor);
    }

    public int getOrientation()
    {
        return (m_Orientation);
    }

    /**
     * Updates the cached orientation only when the new value differs and passes
     * Screen.Orientation.validOrientaton, and only then calls onOrientationChanged, so repeated or
     * invalid values never trigger the hook.
     */
    public void setOrientation(int orientation)
    {
        if (m_Orientation != orientation)
        {
            if (Screen.Orientation.validOrientaton(orientation))
            {
                m_Orientation = orientation;
                onOrientationChanged();
            }
        }
    }

    public void onOrientationChanged()
    {

    }

    public HeaderBar getHeaderBar()
    {
        return m_HeaderBar;
    }

    public void onPause()
    {
    }

    public void onResume()
    {
    }

    public void onLowMemory()
    {

    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {

    }

    /**
     * Returning false reports the key as unhandled, so Android passes it on to other handlers.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return (false);
    }

    /**
     * False means the panel did not consume the back press; subclasses return true to keep it.
     */
    public boolean onBackPressed()
    {
        return (false);
    }

    /**
     * Returning true consumes every touch, so touches on an empty area of the panel do not reach
     * views behind it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        //Stub (should be implemented in inheritance classes)
        return (true);
    }

    public ContentPanelStack getContentPanelStack()
    {
        return (m_ContentStack);
    }

    /**
     * Asks the stack which panel is below this one; returns null when the panel has no stack.
     */
    public ContentPanel getParentPanel()
    {
        return (m_ContentStack != null ? m_ContentStack.getParentPanel(this) : null);
    }

    public void pushContentPanel(ContentPanel panel)
    {
        if (m_ContentStack != null)
            m_ContentStack.push(panel);
    }

    /**
     * The After and Before variants place the new panel relative to this panel's position in the
     * stack instead of on top.
     */
    public void pushContentPanelAfterSelf(ContentPanel panel)
    {
        if (m_ContentStack != null)
            m_ContentStack.pushAfter(panel, this);
    }

    public void pushContentPanelBeforeSelf(ContentPanel panel)
    {
        if (m_ContentStack != null)
            m_ContentStack.pushBefore(panel, this);
    }

    public void popContentPanel()
    {
        if (m_ContentStack != null)
            m_ContentStack.pop();
    }

    /**
     * Removes this particular panel from the stack, unlike popContentPanel, which pops whatever
     * panel is on top.
     */
    public void popSelfContentPanel()
    {
        if (m_ContentStack != null)
            m_ContentStack.pop(this);
    }

    public void popContentPanelsToSelf()
    {
        if (m_ContentStack != null)
            m_ContentStack.popTo(this);
    }

    /**
     * Pops back to the panel just below this one. For example, with 4 panels and this one at index
     * 2, previousIndex is 1; since 1 is at least 0 and below 3, popTo(1, true) runs. When this
     * panel is at index 0, previousIndex is -1 and nothing happens.
     */
    public void popContentPanelsToPrevious()
    {
        if (m_ContentStack != null)
        {
            int panelIndex = m_ContentStack.getPanelIndex(this);
            int panelsCount = m_ContentStack.getPanelCount();
            int previousIndex = panelIndex - 1;

            if (previousIndex >= 0 && previousIndex < panelsCount - 1)
                m_ContentStack.popTo(previousIndex, true);
        }
    }

    public void showPopupPanel(ContentPanel popupPanel)
    {
        if (m_ContentStack != null)
            m_ContentStack.showPopupPanel(popupPanel);
    }

    public void closePopupPanel()
    {
        if (m_ContentStack != null)
            m_ContentStack.closePopupPanel();
    }

    /**
     * Shared by the back listeners: an open popup is closed first, and only when no popup is shown
     * is the top panel popped.
     */
    public void closePanel()
    {
        if (m_ContentStack != null)
        {
            if (m_ContentStack.getPopupPanel() != null)
                closePopupPanel();
            else
                popContentPanel();
        }
    }

    /**
     * The prevPanel overloads and the no-argument overloads are separate empty hooks; a subclass
     * must override whichever ones its stack calls.
     */
    public void onPanelWillPush(ContentPanel prevPanel)
    {

    }

    public void onPanelDidPush(ContentPanel prevPanel)
    {

    }

    public void onPanelWillPop(ContentPanel prevPanel)
    {

    }

    public void onPanelDidPop(ContentPanel prevPanel)
    {

    }

    public void onPanelWillPush()
    {

    }

    public void onPanelDidPush()
    {

    }

    public void onPanelWillPop()
    {

    }

    public void onPanelDidPop()
    {

    }

    public void onPanelWillPopUp()
    {

    }

    public void onPanelDidPopUp()
    {

    }

    public void onPanelWillPopOut()
    {

    }

    public void onPanelDidPopOut()
    {

    }

    public void clearUIResources()
    {

    }

    public void createUIResources()
    {

    }
    /**
     * Returns the runtime subclass's simple name, so every subclass reports its own class name
     * unless it overrides this.
     */
    public String getAnalyticsPanelName()
    {
        return (getClass().getSimpleName());
    }

    /**
     * Header with a 4-sided border, a left and a right image button whose images come from URLs,
     * and a centred title.
     */
    public static class StaticHeaderBar extends HeaderBar
    {
        public final int borderColor = 0xFF1D1F21;
        public final int backgroundColor = 0xFFFFFFFF;

        protected ImageControl leftImage;
        /**
         * Height-to-width factor for the left image; it stays 0 until initLeftButton is called,
         * and then the laid-out image height is 0.
         */
        protected double leftImageRatio;

        protected ImageControl rightImage;
        protected double rightImageRatio;

        protected View[] m_Borders;

        /**
         * Transparent square layers that take the clicks, so the tap target is the full bar height
         * rather than just the small image.
         */
        protected View leftClickableArea;
        protected View rightClickableArea;

        public StaticHeaderBar(Context context)
        {
            super(context);

            m_TitleView.setTextColor(0xffac000f);
            setBackgroundColor(0xffffffff);

            leftClickableArea = Utils.Layer.create(this);
            leftImage = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);

            rightClickableArea = Utils.Layer.create(this);
            rightImage = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);

            // Four one-pixel-density splitters: left, right, top and bottom edges, in the order
            // doLayout positions them.
            m_Borders = new View[] {
                    Utils.Splitter.create(this, 0xff1D1F21),
                    Utils.Splitter.create(this, 0xff1D1F21),
                    Utils.Splitter.create(this, 0xff1D1F21),
                    Utils.Splitter.create(this, 0xff1D1F21)
            };
        }

        @Override
        protected void doLayout(int width, int height)
        {
            super.doLayout(width, height);

            int l = 0;
            int t = 0;

            int w = width;
            int h = height;

            // One density-scaled pixel per border, clamped so a zero or negative conversion gives
            // no border instead of inverted bounds.
            int borderW = Math.max(Screen.ddpX(1), 0);
            int borderH = Math.max(Screen.ddpY(1), 0);

            m_Borders[0].layout(l, t, l + borderW, t + h);
            m_Borders[1].layout(l + w - borderW, t, l + w, t + h);
            m_Borders[2].layout(l, t, l + w, t + borderH);
            m_Borders[3].layout(l, t + h - borderH, l + w, t + h);

            l += borderW;
            w = Math.max(w - borderW * 2, 0);
            t += borderH;
            h = Math.max(h  - borderH * 2, 0);

            // The clickable squares use the full bar height, not the inset height, so they overlap
            // the top and bottom borders.
            int dim = height;

            leftClickableArea.layout(l,t,l + dim,t + dim);
            rightClickableArea.layout(l + w - dim,t,l + w,t + dim);

            // Each image is 26.5% of the bar height wide, and its height comes from the button's
            // ratio. For example, with a height of 100 the width is 26; with the left ratio 0.875
            // the height is 22. Both are centred in the 100-pixel left square at (37, 39).
            int menuW = (int)(height * 0.265);
            int menuH = (int)(menuW * leftImageRatio);


            l = (dim / 2) - (menuW / 2);
            t = (dim/ 2) - (menuH / 2);
            leftImage.layout(l, t, l + menuW, t + menuH);

            menuW = (int)(height * 0.265);
            menuH = (int)(menuW * rightImageRatio);
            // The right image is centred in the rightmost square measured from the full width. At
            // a height of 100 with ratio 1.43, it is 26x37 and starts at width-63.
            l = width - ((dim/ 2) + (menuW / 2));
            t = (dim/ 2) - (menuH / 2);

            rightImage.layout(l, t , l + menuW , t + menuH);;

            // menuW here is the right image's width, which the left image shares, so the title may
            // use the inner width minus two image widths.
            int titleW = w - (menuW * 2);
            int titleH = h;

            m_TitleView.measure(
                    View.MeasureSpec.makeMeasureSpec(titleW, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(titleH, View.MeasureSpec.AT_MOST));

            titleW = m_TitleView.getMeasuredWidth();
            titleH = m_TitleView.getMeasuredHeight();

            // After measuring with AT_MOST limits, the title is centred on the whole bar rather
            // than on the inset area.
            l = (width/2) - (titleW / 2);
            t = (height / 2) - (titleH / 2);

            m_TitleView.layout(l, t, l + titleW, t + titleH);
        }

        /**
         * The ratio is stored rather than applied, so the new image size takes effect on the next
         * doLayout.
         */
        public void initLeftButton(View.OnClickListener listener, String imageUrl, double ratio)
        {
            leftClickableArea.setOnClickListener(listener);
            leftImage.update(imageUrl);
            leftImageRatio = ratio;
        }

        public void  initRightButton(View.OnClickListener listener, String imageUrl, double ratio)
        {
            rightClickableArea.setOnClickListener(listener);
            rightImage.update(imageUrl);
            rightImageRatio = ratio;
        }

        /**
         * Menu action: hides the keyboard, then opens the main panel's menu, but only if the
         * activity, main frame and main panel all exist.
         */
        public static class MenuListener implements View.OnClickListener
        {
            private StaticHeaderBar headerBar;

            public MenuListener(StaticHeaderBar hBar)
            {
                headerBar = hBar;
            }

            @Override
            public void onClick(View v)
            {
                Utils.Keyboard.hide(headerBar.rightImage);
                if (MainActivity.getInstance() != null &&
                        MainActivity.getInstance().getMainFrame() != null &&
                        MainActivity.getInstance().getMainFrame().getMainPanel() != null)
                {
                    MainActivity.getInstance().getMainFrame().getMainPanel().setMenuOn(true);
                }
            }
        }

        /**
         * Back action: only acts when the bar is linked to a content panel, and then hides the
         * keyboard and calls closePanel, which prefers closing a popup.
         */
        public static class BackListener implements View.OnClickListener
        {
            private StaticHeaderBar headerBar;

            public BackListener(StaticHeaderBar hBar)
            {
                headerBar = hBar;
            }

            @Override
            public void onClick(View v)
            {
                if (headerBar.m_ContentPanel != null)
                {
                    Utils.Keyboard.hide(headerBar.leftImage);
                    headerBar.m_ContentPanel.closePanel();
                }
            }
        }

    }

    /**
     * Header whose colours and default menu and back icons come from the config's "heading" item.
     * Its side buttons can be fixed to config-driven actions, and the default back and menu
     * setters then leave them untouched.
     */
    public static class WidgetHeaderBar extends HeaderBar
    {
        public HeaderBtn leftBtn;
        public HeaderBtn rightBtn;
        protected Widget.ImageWidget titleIcon;

        public static final int m_BorderColor               	= 0xff1D1F21;
        public static final int m_BorderSize                	= 1;
        /**
         * Static and non-final, so changing it affects every bar that reads it; it is not applied
         * in the constructor.
         */
        public static int m_BackgroundColor = 0xff1D1F21;

        protected Widget.ImageWidget menuButton, backButton;
        /**
         * Instance initializers run right after the HeaderBar constructor returns, so these
         * splitters are created before the buttons added in the constructor body.
         */
        protected View[] m_Borders      = {
                Utils.Splitter.create(this, m_BorderColor),
                Utils.Splitter.create(this, m_BorderColor),
                Utils.Splitter.create(this, m_BorderColor),
                Utils.Splitter.create(this, m_BorderColor)
        };

        /**
         * Set by the JSON-driven initLeftButton and initRightButton; once true, the default back
         * and menu setters and clearRightButton leave that side alone.
         */
        private boolean leftInitializedFromConfig;
        private boolean rightInitializedFromConfig;

        public WidgetHeaderBar(Context context)
        {
            super(context);

            leftBtn = new HeaderBtn(context);
            addView(leftBtn);

            rightBtn = new HeaderBtn(context);
            addView(rightBtn);



            menuButton = new Widget.ImageWidget(context);
            backButton = new Widget.ImageWidget(context);

            // All styling is skipped when no config is loaded, leaving the HeaderBar defaults and
            // menu and back widgets with no data.
            if (Configs.getInstance() != null && Configs.getInstance().getConfig() != null) {
                Configs.Config config = Configs.getInstance().getConfig();
                String envUrl = config.getContentBaseUrl();


                JSONObject headingData = config.getContentBasePanelItem("heading");
                if (headingData != null) {

                    JSONObject backData = headingData.optJSONObject("back");
                    if (backData != null) {
                        int bgColor = Utils.Colors.getColor(backData.optString("color"));
                        setBackgroundColor(bgColor);
                    }

                    JSONObject textData = headingData.optJSONObject("title");
                    if (textData != null) {
                        int textColor = Utils.Colors.getColor(textData.optString("color"));
                        // A colour that resolves to 0 falls back to opaque white, so a missing or
                        // unparsable title colour does not give invisible text.
                        if (textColor == 0) {
                            textColor = 0xffFFFFFF;
                        }
                        m_TitleView.setTextColor(textColor);
                    }


                    JSONObject imageMenuBtn = headingData.optJSONObject("menu-icon");
                    if (imageMenuBtn != null) {
                        menuButton.setData(imageMenuBtn, envUrl, 320, 568, null);
                        menuButton.update();
                    }


                    JSONObject imageBackBtn = headingData.optJSONObject("back-icon");
                    if (imageBackBtn != null) {
                        backButton.setData(imageBackBtn, envUrl, 320, 568, null);
                        backButton.update();
                    }
                }
            }
        }

        @Override
        protected void doLayout(int width, int height)
        {
            super.doLayout(width, height);

            int l = 0;
            int t = 0;
            int w = width;
            int h = height;

            // The inner area is the bar minus one scaled border on each side. For example, at
            // 400x70 with 1-pixel borders, it is l=1, t=1, w=398, h=68.
            int borderW = Math.max(Screen.ddpX(m_BorderSize), 0);
            int borderH = Math.max(Screen.ddpY(m_BorderSize), 0);

            m_Borders[0].layout(l, t, l + borderW, t + h);
            m_Borders[1].layout(l + w - borderW, t, l + w, t + h);
            m_Borders[2].layout(l, t, l + w, t + borderH);
            m_Borders[3].layout(l, t + h - borderH, l + w, t + h);

            l += borderW;
            w = Math.max(w - borderW * 2, 0);
            t += borderH;
            h = Math.max(h  - borderH * 2, 0);

            int dim = height;
            // Hidden buttons are not repositioned. The visible ones are squares the size of the
            // full bar height: with the numbers above, the left one spans 1 to 71 and the right
            // one spans 329 to 399.
            if (leftBtn.getVisibility() == View.VISIBLE) {
                leftBtn.layout(l, t, l + dim, t + dim);
            }
            if (rightBtn.getVisibility() == View.VISIBLE) {
                rightBtn.layout(l + w - dim, t, l + w, t + dim);
            }

            // The title always reserves both button squares, even when a button is hidden. In the
            // example the title gets l=71, w=258, and it is centred vertically within h.
            l += dim;
            w = Math.max(w - dim * 2, 0);

            m_TitleView.measure(
                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));

            int th = m_TitleView.getMeasuredHeight();
            t += (h - th) / 2;
            m_TitleView.layout(l, t, l + w, t + th);

            if (titleIcon != null) {
                // Measure specs of 0 are UNSPECIFIED, so the icon gets its natural size and is
                // then centred on the whole bar, over the title text.
                titleIcon.measure(0, 0);
                dim = width;
                int titleIconW = titleIcon.getMeasuredWidth();
                int titleIconH = titleIcon.getMeasuredHeight();

                l = (dim/2) - (titleIconW / 2);
                t = (height / 2) - (titleIconH /2 );

                titleIcon.layout(l, t, l + titleIconW , t + titleIconH );
            }
        }

        /**
         * The back and menu setters reuse the shared backButton and menuButton widgets built in
         * the constructor. The menu variants also require the config to report a menu panel.
         */
        public void initLeftBackButton() {
            if (!leftInitializedFromConfig) {
                leftBtn.setVisibility(View.VISIBLE);
                leftBtn.setImageWidget(backButton, backBtnListener);
            }
        }

        public void initLeftMenuButton() {
            if (!leftInitializedFromConfig &&
                    Configs.getInstance() != null &&
                    Configs.getInstance().getConfig() != null &&
                    Configs.getInstance().getConfig().isHasMenuPanel()) {
                leftBtn.setVisibility(View.VISIBLE);
                leftBtn.setImageWidget(menuButton, menuBtnListener);
            }
        }

        public void initRightMenuButton() {
            if (!rightInitializedFromConfig &&
                    Configs.getInstance() != null &&
        Configs.getInstance().getConfig() != null &&
        Configs.getInstance().getConfig().isHasMenuPanel()) {
                rightBtn.setVisibility(View.VISIBLE);
                rightBtn.setImageWidget(menuButton, menuBtnListener);
            }
        }


        public void initRightBackButton() {
            if (!rightInitializedFromConfig) {
                rightBtn.setVisibility(View.VISIBLE);
                rightBtn.setImageWidget(backButton, backBtnListener);
            }
        }

        /**
         * Hides the right button and removes its child, unless config owns that side; clearBtn
         * does not remove the click listener already set on the button.
         */
        public void clearRightButton() {
            if (!rightInitializedFromConfig) {
                rightBtn.setVisibility(View.GONE);
                rightBtn.clearBtn();
            }
        }

        /**
         * A null title, or one with no "text" key, sets an empty title, because optString returns
         * an empty string for a missing key.
         */
        public void initTitleText(JSONObject title) {
            String titleText = "";
            if (title != null) {
                titleText = title.optString("text");
            }
            m_TitleView.setText(titleText);
        }

        /**
         * Each call creates and adds another icon widget. The tap-counting listener is attached
         * only for one specific app target.
         */
        public void initTitleIcon(JSONObject titleIconData, String envUrl) {
            titleIcon = new Widget.ImageWidget(getContext());
            if (BuildConfig.APP_TARGET == App.AppTarget.DISNEY) {
                titleIcon.setOnClickListener(new UIConfigSpecialModeListener());
            }
            addView(titleIcon);
            titleIcon.setData(titleIconData, envUrl, 320, 568, null);
            titleIcon.update();
        }

        /**
         * The flag is set before the icon check, so a config entry without an icon still blocks
         * later default buttons. With no "action", the listener is null, and setImageWidget then
         * keeps whatever click listener the button already had.
         */
        public void initLeftButton(JSONObject data, String envUrl) {
            leftInitializedFromConfig = true;
            JSONObject icon = data.optJSONObject("icon");
            JSONObject actions = data.optJSONObject("action");

            if (icon != null) {
                Widget.ImageWidget leftImage = new Widget.ImageWidget(getContext());
                leftImage.setData(icon, envUrl, 320, 568, null);
                leftImage.update();

                ActionsListener listener = null;
                if (actions != null) {
                    String actionName = actions.optString("name");
                    listener = new ActionsListener(actionName);
                }

                leftBtn.setVisibility(View.VISIBLE);
                leftBtn.setImageWidget(leftImage, listener);
            }
        }

        public void initRightButton(JSONObject data, String envUrl) {
            rightInitializedFromConfig = true;
            JSONObject icon = data.optJSONObject("icon");
            JSONObject actions = data.optJSONObject("action");

            if (icon != null) {
                Widget.ImageWidget rightImage = new Widget.ImageWidget(getContext());
                rightImage.setData(icon, envUrl, 320, 568, null);
                rightImage.update();

                ActionsListener listener = null;
                if (actions != null) {
                    String actionName = actions.optString("name");
                    listener = new ActionsListener(actionName);
                }

                rightBtn.setVisibility(View.VISIBLE);
                rightBtn.setImageWidget(rightImage, listener);
            }
        }





        /**
         * Sends the configured action name to the main panel; unlike the menu listener, it does
         * not null-check the activity, frame or main panel.
         */
        private class ActionsListener implements View.OnClickListener {
            private String actionName;

            private ActionsListener(String actionName) {
                this.actionName = actionName;
            }

            @Override
            public void onClick(View view) {
                MainPanel mainPanel = MainActivity.getInstance().getMainFrame().getMainPanel();
                mainPanel.processCommandAction(actionName, null, null);
            }
        }

        public Widget.ImageWidget getMenuButton() {
            return this.menuButton;
        }

        public Widget.ImageWidget getBackButton() {
            return this.backButton;
        }

        @Override
        public TextView getTitleView() {
            return this.m_TitleView;
        }

        public View[] getBorders() {
            return this.m_Borders;
        }

        public ContentPanel getContentPanel()
        {
            return m_ContentPanel;
        }

        public void setContentPanel(ContentPanel contentPanel)
        {
            m_ContentPanel = contentPanel;
        }

        /**
         * Same behaviour as StaticHeaderBar.BackListener, but it hides the keyboard using this
         * bar's back widget.
         */
        public View.OnClickListener backBtnListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (m_ContentPanel != null) {
                    Utils.Keyboard.hide(backButton);
                    m_ContentPanel.closePanel();
                }
            }
        };

        public View.OnClickListener menuBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.Keyboard.hide(menuButton);
                if (MainActivity.getInstance() != null &&
                        MainActivity.getInstance().getMainFrame() != null &&
                        MainActivity.getInstance().getMainFrame().getMainPanel() != null) {
                    MainActivity.getInstance().getMainFrame().getMainPanel().setMenuOn(true);
                }
            }
        };
    }

    /*
     * Use in Disney to user can see UI config settings
     */
    private static class UIConfigSpecialModeListener implements View.OnClickListener {

        /**
         * Counts taps within a window that starts at the first tap of a run; lastClickTime is not
         * moved on each tap.
         */
        private int clickCount = 0;
        private long lastClickTime = 0;
        private final int CLICK_COUNT = 7;
        private final int CLICK_DURATION_TIMEOUT = 7*1000;


        /**
         * Example: taps at 0 s through 6 s count 1 to 7, and the seventh sends SwitchMode and
         * resets. A tap more than 7000 ms after the run began restarts the count and the window,
         * and then counts as tap 1.
         */
        @Override
        public void onClick(View v) {
            if (clickCount == 0) {
                lastClickTime = System.currentTimeMillis();
                clickCount++;
            } else {
                if (System.currentTimeMillis() - lastClickTime > CLICK_DURATION_TIMEOUT) {
                    clickCount = 0;
                    lastClickTime = System.currentTimeMillis();
                }
                processValidClick();
            }
        }

        private void processValidClick() {
            clickCount++;
            if (clickCount == CLICK_COUNT) {
                clickCount = 0;
                lastClickTime = System.currentTimeMillis();
                MainActivity.getInstance().getMainFrame().getMainPanel().setCommand(MainPanel.CommandEntry.SwitchMode);
            }
        }
    }

    /**
     * Base header holding the title label and a link to its content panel; the static factories
     * build the concrete bars and add them to the panel.
     */
    public static class HeaderBar extends BaseView
    {
        public static final int HEADER_BAR_HEIGHT        = 70;
        protected ContentPanel 	m_ContentPanel = null;
        protected TextView 		m_TitleView;
        /**
         * Nominal header height (70) that callers can read or override; this class does not apply
         * it to its own size.
         */
        public int 				m_ContentHeight = HEADER_BAR_HEIGHT;
        /**
         * Read when each bar is constructed, so changing it only affects bars created afterwards.
         */
        public static int         m_TitleColor = 0xfff2f2f2;

        public HeaderBar(Context context)
        {
            super(context);
            m_TitleView = Utils.Label.create(this, "", 24, m_TitleColor,
                    Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, Typeface.BOLD);
        }

        public TextView getTitleView()
        {
            return m_TitleView;
        }

        /**
         * Links the bar to the panel before adding it, so the back listener can close that panel.
         */
        public static WidgetHeaderBar create(ContentPanel contentPanel, String title)
        {
            WidgetHeaderBar hbar = new WidgetHeaderBar(contentPanel.getContext());
            hbar.m_ContentPanel = contentPanel;
            contentPanel.addView(hbar);

            hbar.m_TitleView.setText(title);
            return hbar;
        }

        public static StaticHeaderBar createStatic(ContentPanel contentPanel, String title)
        {
            // Expects Configs.getInstance() and its config to be present. The right button gets
            // the back action and the left button the menu action, each with its own height ratio.
            String baseUrl = Configs.getInstance().getConfig().getContentBaseUrl();

            String rightImageUrl = baseUrl + "panel_live_nation_back_button.webp";
            double rightRatio = 1.43;

            String leftImageUrl = baseUrl + "panel_live_nation_menu_button.webp";
            double leftRatio = 0.875;

            StaticHeaderBar hbar = new StaticHeaderBar(contentPanel.getContext());
            hbar.m_ContentPanel = contentPanel;
            hbar.initLeftButton(new StaticHeaderBar.MenuListener(hbar), leftImageUrl, leftRatio);
            hbar.initRightButton(new StaticHeaderBar.BackListener(hbar) , rightImageUrl, rightRatio);
            contentPanel.addView(hbar);

            hbar.m_TitleView.setText(title);
            return hbar;
        }

        /**
         * Builds a bar with only the left menu button and no title; the right image is never given
         * a URL, and its ratio of 0 lays it out with 0 height.
         */
        public static StaticHeaderBar createStaticMenu(ContentPanel contentPanel)
        {
            StaticHeaderBar hbar = new StaticHeaderBar(contentPanel.getContext());
            hbar.m_ContentPanel = contentPanel;

            String baseUrl = Configs.getInstance().getConfig().getContentBaseUrl();

            String leftImageUrl = baseUrl + "panel_live_nation_menu_button.webp";
            double leftRatio = 0.875;

            hbar.initLeftButton(new StaticHeaderBar.MenuListener(hbar), leftImageUrl, leftRatio);
            contentPanel.addView(hbar);

            return hbar;
        }
    }

    /**
     * Square button container that centres one child image at its natural size. The constructor is
     * private, so only the header code in this class creates these buttons.
     */
    public static class HeaderBtn extends BaseView {
        Widget.ImageWidget imageWidget;
        ImageControl imageControl;

        private HeaderBtn(Context context) {
            super(context);
        }

        @Override
        protected void doLayout(int width, int height) {
            super.doLayout(width, height);

            // An image widget takes priority; the image control is laid out only when no widget is
            // set.
            if (imageWidget != null) {
                imageWidget.measure(0, 0);
                int btnW = imageWidget.getMeasuredWidth();
                int btnH = imageWidget.getMeasuredHeight();

                int l = (width / 2) - (btnW/2);
                int t = (height / 2) - (btnH / 2);

                imageWidget.layout(l , t, l + btnW, t + btnH);

            } else if(imageControl != null) {
                imageControl.measure(0, 0);
                int btnW = imageControl.getMeasuredWidth();
                int btnH = imageControl.getMeasuredHeight();

                int l = (width / 2) - (btnW/2);
                int t = (height / 2) - (btnH / 2);

                imageControl.layout(l , t, l + btnW, t + btnH);
            }
        }

        /**
         * Clears the old child first so at most one image is held. A null listener leaves the
         * previous click listener in place.
         */
        public void setImageWidget(Widget.ImageWidget imageWidget, View.OnClickListener listener) {
            clearBtn();
            if (listener != null) {
                setOnClickListener(listener);
            }
            this.imageWidget = imageWidget;
            addView(this.imageWidget);
            doLayout();

        }

        public void setImageControl(ImageControl imageControl, View.OnClickListener listener) {
            clearBtn();
            if (listener != null) {
                setOnClickListener(listener);
            }
            this.imageControl = imageControl;
            addView(this.imageControl);
            // Unlike setImageWidget, this starts the control's image load here, since the control
            // is passed in without having been updated.
            this.imageControl.update();
            doLayout();
        }

        /**
         * Removes the child views and forgets both references; the click listener set on this
         * button remains.
         */
        public void clearBtn() {
            removeAllViews();
            imageWidget = null;
            imageControl = null;

        }
    }

}
