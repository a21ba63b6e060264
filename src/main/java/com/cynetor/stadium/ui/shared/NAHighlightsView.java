/*
 * Shows a background image filling the view with a line of text centred over it, with the height
 * set by a width ratio. One constructor uses a local icon and the fixed 0.6 ratio. The other
 * builds an image widget from JSON data against the configured content base URL and takes its
 * height ratio from that widget. doLayout stretches whichever image exists over the full area and
 * centres the text vertically.
 */
package com.cynetor.stadium.ui.shared;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONObject;

public class NAHighlightsView extends BaseView {
    /**
     * Default used by the icon constructor; the JSON constructor replaces it with the widget's own
     * ratio.
     */
    private float m_ContentHeightRatio = 0.6f;
    protected ImageView m_BackImageView;
    protected Widget.ImageWidget m_BackImageWidget;
    protected TextView m_DescriptionView;

    /******************************************************************************/

    public NAHighlightsView(Context context,String text,int backIcon) {
        super(context);

        // Only this constructor sets m_BackImageView, which doLayout then prefers over the widget.
        m_BackImageView = Utils.Icon.create(this, backIcon, ImageView.ScaleType.CENTER_CROP);
        m_DescriptionView = Utils.Label.create(this,text,20, Color.BLACK,6,Gravity.CENTER,true);
        m_DescriptionView.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);
        update(text);
    }

    public NAHighlightsView(Context context,String text,JSONObject JSONData) {
        super(context);

        Configs configs = Configs.getInstance();

        // Falls back to an empty base URL when either the configs instance or its config is
        // missing.
        String baseUrl = "";
        if (configs != null && configs.getConfig() != null) {
            baseUrl = configs.getConfig().getContentBaseUrl();
        }

        m_BackImageWidget = new Widget.ImageWidget(context);
        m_BackImageWidget.setData(JSONData, baseUrl, 320,568, null);
        addView(m_BackImageWidget);
        // The ratio is read after setData, so it reflects the data just given to the widget.
        m_ContentHeightRatio = (float)m_BackImageWidget.getSizeRatioH();
        m_BackImageWidget.update();

        m_DescriptionView = Utils.Label.create(this,text,20, Color.BLACK,6,Gravity.CENTER,true);
        m_DescriptionView.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);
        update(text);
    }

    /******************************************************************************/
    /* Measurement and Layout                                                     */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth	= MeasureSpec.getSize(widthMeasureSpec);
        int contentHeight	= Math.round(contentWidth * m_ContentHeightRatio);
        setMeasuredDimension(contentWidth, contentHeight);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x = 0;
        int y = 0;
        int w = contentWidth;
        int h = contentHeight;

        //
        // Image
        //
        View vw = null;
        // The icon takes priority. Whichever image exists is stretched over the full content area,
        // under the label added after it.
        if (m_BackImageView != null) {
            vw = m_BackImageView;
        } else {
            vw = m_BackImageWidget;
        }
        if (vw != null) {
            vw.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            vw.layout(x, y, x + w, y + h);
        }

        // The label is forced to the content width. A height spec of 0 is UNSPECIFIED, so the
        // label takes its natural height.
        m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        int dW = m_DescriptionView.getMeasuredWidth();
        int dH = m_DescriptionView.getMeasuredHeight();
        x = 0;
        // Centred vertically: with contentHeight 300 and label height 60, y = 150 - 30 = 120.
        y = (contentHeight/2) - (dH/2);
        m_DescriptionView.layout(x, y, x + dW, y + dH);
    }

    public void update(String text) {
        m_DescriptionView.setText(text);
        // Relayout is needed because new text can wrap to a different height.
        doLayout();
    }
    /******************************************************************************/

    public float getHeightRatio() {
        // Exposes the ratio that onMeasure uses, so callers can work out the height for a given
        // width.
        return m_ContentHeightRatio;
    }
}
