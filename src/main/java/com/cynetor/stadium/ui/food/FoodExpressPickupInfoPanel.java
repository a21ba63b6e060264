/*
 * Shows an "Express Pickup" header, an instructions image loaded from a URL, a centred label and a
 * Continue button. The result goes out through a Listener: Continue calls onComplete, while the
 * header back button and the system back both call onCancel. The default Listener closes the panel
 * in both cases, so a caller overrides only the outcome it needs. With no listener, the click
 * handlers close the panel themselves and system back falls through to the base class. Layout
 * fills from the bottom up: the button, then the label, then the image in whatever height is left.
 */
package com.cynetor.stadium.ui.food;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

/**
 * Shown before an Express Pickup cart: the stand's pickup instructions image with a Continue
 * button. Continue reports onComplete; back reports onCancel.
 */
public class FoodExpressPickupInfoPanel extends ContentPanel
{
    /**
     * Gutters in design pixels, converted in doLayout.
     */
    protected static final int OuterGutterX = 20;
    protected static final int OuterGutterY = 20;

    protected Listener m_Listener;
    protected ImageControl m_ImageControl;
    protected TextView m_InfoLabel;
    protected ButtonControl m_ContinueButton;

    /**
     * Both outcomes close the panel unless overridden.
     */
    public static class Listener
    {
        /**
         * Overrides that want the panel closed as well must still call closePanel or super.
         */
        protected void onComplete(FoodExpressPickupInfoPanel panel)
        {
            panel.closePanel();
        }

        protected void onCancel(FoodExpressPickupInfoPanel panel)
        {
            panel.closePanel();
        }
    }

    public FoodExpressPickupInfoPanel(Context context, String imageUrl, Listener listener)
    {
        super(context);
        // May be null; each handler checks it and falls back to closing the panel.
        m_Listener = listener;

        WidgetHeaderBar headerBar = HeaderBar.create(this, "Express Pickup");
        // The header back button goes through the same cancel path as system back, so both report
        // onCancel.
        headerBar.backBtnListener = m_CancelClickListener;
        m_HeaderBar = headerBar;

        // FIT_CENTER keeps the image's aspect ratio inside whatever box doLayout gives it.
        m_ImageControl = ImageControl.create(this, ImageView.ScaleType.FIT_CENTER);
        m_ImageControl.update(imageUrl);

        m_InfoLabel = Utils.Label.create(this, "Pick up your order at the Express Pickup window when it is ready.", 20, 0xFF595959, 6, Gravity.CENTER, true);

        m_ContinueButton = ButtonControl.create(this, "Continue", m_ContinueClickListener);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int x = 0, y = 0;
        int w = contentWidth, h = contentHeight;

        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;

        int gutterX = Screen.ddpX(OuterGutterX);
        int gutterY = Screen.ddpY(OuterGutterY);
        int innerW = Math.max(w - gutterX * 2, 0);

        // Button at the bottom, the label above it, the image in what is left.
        m_ContinueButton.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.EXACTLY), 0);
        int buttonH = m_ContinueButton.getMeasuredHeight();
        // The button's bottom edge sits one gutter above the bottom of the content.
        int buttonY = h - gutterY - buttonH;
        m_ContinueButton.layout(gutterX, buttonY, gutterX + innerW, buttonY + buttonH);

        // AT_MOST lets the label be narrower than innerW so it can be centred. For example, w =
        // 400 and labelW = 300 gives labelX = 50.
        m_InfoLabel.measure(MeasureSpec.makeMeasureSpec(innerW, MeasureSpec.AT_MOST), 0);
        int labelW = m_InfoLabel.getMeasuredWidth();
        int labelH = m_InfoLabel.getMeasuredHeight();
        int labelY = buttonY - gutterY - labelH;
        int labelX = (w - labelW) / 2;
        m_InfoLabel.layout(labelX, labelY, labelX + labelW, labelY + labelH);

        int imageY = y + gutterY;
        // The image fills the gap from one gutter below the header to one gutter above the label.
        // For example, imageY = 120, labelY = 200 and gutterY = 20 give 60. The result is clamped
        // to 0 when the button and label use up the height.
        int imageH = Math.max(labelY - gutterY - imageY, 0);
        m_ImageControl.layout(gutterX, imageY, gutterX + innerW, imageY + imageH);
    }

    @Override
    public boolean onBackPressed()
    {
        // Returning true marks back as handled, so the base class does not also act on it.
        if (m_Listener != null) {
            m_Listener.onCancel(this);
            return true;
        }
        return super.onBackPressed();
    }

    protected View.OnClickListener m_ContinueClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Without a listener, Continue closes the panel, as the default Listener would.
            if (m_Listener != null)
                m_Listener.onComplete(FoodExpressPickupInfoPanel.this);
            else
                closePanel();
        }
    };

    protected View.OnClickListener m_CancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (m_Listener != null)
                m_Listener.onCancel(FoodExpressPickupInfoPanel.this);
            else
                closePanel();
        }
    };
}
