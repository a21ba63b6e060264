/*
 * Renders one game play as a card. A darkened, centre-cropped background image fills the view,
 * with a play button centred near the upper third. Below the button are the title, flanked by next
 * and previous arrows, then an info line and a description. The height is always 0.88 of the
 * width. setHighlight stores the play, tags the play button with it so the play can be read from
 * the View given to the constructor's listener, and fills the texts through update. Arrow
 * visibility is set by setNextAvailable and setPrevAvailable and read back by the matching
 * getters.
 */
package com.cynetor.stadium.ui.shared;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.ui.controls.ImageButtonControl;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

public class HighlightView extends BaseView  {

    protected Game.Play m_Highlight;

    protected float m_ContentHeightRatio = 0.88f;
    protected int m_OuterGutterX = 30;
    protected int m_InnerGutterX = 10;
    protected int m_InnerGutterY = 5;

    protected int m_PlayButtonSize = 90;


    protected ImageControl m_BackImageView;
    protected ImageButtonControl m_PlayButton;
    protected ImageView m_NextArrowView;
    protected ImageView m_PrevArrowView;

    protected TextView m_TitleView;
    protected TextView m_InfoView;
    protected TextView m_DescriptionView;


    public HighlightView(Context context, View.OnClickListener listner) {
        super(context);

        m_BackImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
        m_BackImageView.makeDarker();
        m_PlayButton = ImageButtonControl.create(this, R.drawable.video_play_button_b_64x64, null);
        m_NextArrowView = Utils.Icon.create(this, R.drawable.next_indicator_g_10x19);
        m_PrevArrowView = Utils.Icon.create(this, R.drawable.prev_indicator_g_10x19);

        m_TitleView = Utils.Label.create(this, "", 32, Color.WHITE, 24);
        m_InfoView = Utils.Label.create(this, "", 20, 0xFFBFBFBF, 6, true);
        m_DescriptionView = Utils.Label.create(this, "", 20, 0xFFF2F2F2, 6, true);

        m_PlayButton.setOnClickListener(listner);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Example: an offered width of 1000 px gives a height of round(880.0)=880.
        int contentHeight = Math.round(contentWidth * m_ContentHeightRatio);

        setMeasuredDimension(contentWidth, contentHeight);
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight) {
        int x  = 0;
        int y  = 0;
        int w  = contentWidth;
        int h  = contentHeight;

        //
        // Layout back image view
        //

        m_BackImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        m_BackImageView.layout(x, y,x + w, y + h);

        //
        // Layout play button
        //

        int playButtonWidth = Screen.ddpX(m_PlayButtonSize);
        int playButtonHeight = Screen.ddpY(m_PlayButtonSize);
        int playButtonLeft = x + (w - playButtonWidth) / 2;
        // The button sits one third of the way down the free vertical space. Example: h=880 and a
        // 270 px button give a top of 610/3=203.
        int playButtonTop = y + (h - playButtonHeight) / 3;
        m_PlayButton.layout(playButtonLeft, playButtonTop, playButtonLeft + playButtonWidth, playButtonTop + playButtonHeight);

        //
        // Margins
        //

        x = x + Screen.ddpX(m_OuterGutterX);
        w = Math.max(w - Screen.ddpX(m_OuterGutterX) * 2, 0);
        // The remaining height must be computed before y moves below the button. Example:
        // 880-(203+270)=407 px remain for the text.
        h = Math.max(y + h - (playButtonTop + playButtonHeight), 0);
        y = playButtonTop + playButtonHeight;
        h = Math.max(h - Screen.ddpY(m_InnerGutterY), 0);

        //
        // Title
        //

        m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        int titleHeight = m_TitleView.getMeasuredHeight();
        m_TitleView.layout(x, y, x + w, y + titleHeight);

        // Next icon

        m_NextArrowView.measure(0, 0);
        int nextArrowWidth = m_NextArrowView.getMeasuredWidth();
        int nextArrowHeight = m_NextArrowView.getMeasuredHeight();

        // Centres the arrow inside the right outer gutter. Example: a 90 px gutter and a 30 px
        // arrow put it 30 px past the text's right edge.
        int nextArrowLeft = x + w + (Screen.ddpX(m_OuterGutterX) - nextArrowWidth) / 2;
        int nextArrowTop = y + (titleHeight - nextArrowHeight) / 2;
        m_NextArrowView.layout(nextArrowLeft, nextArrowTop, nextArrowLeft + nextArrowWidth, nextArrowTop + nextArrowHeight);

        // Previous icon

        m_PrevArrowView.measure(0, 0);
        int prevArrowWidth = m_PrevArrowView.getMeasuredWidth();
        int prevArrowHeight = m_PrevArrowView.getMeasuredHeight();

        // Mirrors the next arrow, centring this one inside the left outer gutter.
        int prevArrowLeft = x - prevArrowWidth - (Screen.ddpX(m_OuterGutterX) - prevArrowWidth) / 2;
        int prevArrowTop = y + (titleHeight - prevArrowHeight) / 2;
        m_PrevArrowView.layout(prevArrowLeft, prevArrowTop, prevArrowLeft + prevArrowWidth, prevArrowTop + prevArrowHeight);

        //
        // Info
        //

        y = y + titleHeight + Screen.ddpY(m_InnerGutterY);
        h = Math.max(h - titleHeight - Screen.ddpY(m_InnerGutterY), 0);

        m_InfoView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 0);
        int infoHeight = m_InfoView.getMeasuredHeight();
        m_InfoView.layout(x, y, x + w, y + infoHeight);

        //
        // Description
        //

        y = y + infoHeight + Screen.ddpY(m_InnerGutterY);
        h = Math.max(h - infoHeight - Screen.ddpY(m_InnerGutterY), 0);

        // Limits the description to the height left after the title and info lines.
        m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        m_DescriptionView.layout(x, y, x + w, y + m_DescriptionView.getMeasuredHeight());
    }

    public void activate() {
    }

    public void deactivate() {
    }

    public Game.Play getHighlight() {
        return m_Highlight;
    }

    public void setHighlight(Game.Play highlight) {
        m_Highlight = highlight;

        m_PlayButton.setTag(highlight);

        update();
    }

    public boolean isNextAvailable() {
        return (m_NextArrowView.getVisibility() == VISIBLE);
    }

    public void setNextAvailable(boolean value) {
        m_NextArrowView.setVisibility(value ? VISIBLE : INVISIBLE);
    }

    public boolean isPrevAvailable() {
        return (m_PrevArrowView.getVisibility() == VISIBLE);
    }

    public void setPrevAvailable(boolean value) {
        m_PrevArrowView.setVisibility(value ? VISIBLE : INVISIBLE);
    }

    protected void update() {
        String info;

        if (m_Highlight != null) {
            m_BackImageView.update(m_Highlight.getImage());
            m_TitleView.setText(m_Highlight.getTitle());

            // Info text is built only when both down and yardline are present. Example: down 3,
            // yardline 50, clock 2:00, quarter 2 give "3 at 50", a newline, then "2:00 Q2".
            if (m_Highlight.getDown() != null && m_Highlight.getYardline() != null) {
                info = "" + m_Highlight.getDown() + " at " + m_Highlight.getYardline() + "\n";

                if (m_Highlight.getClock() != null) {
                    info = info + m_Highlight.getClock();
                    info = info + " ";
                }

                long q = m_Highlight.getQuarter();
                // Quarters outside 1 to 4 are left out of the info line.
                if (q > 0 && q < 5) {
                    info = info + "Q" + q;
                }

                m_InfoView.setText(info);
            }
            else {
                // A null text clears the info line when the down or yardline is missing.
                m_InfoView.setText(null);
            }


            // Prefer the description, fall back to the raw one

            if (m_Highlight.getDescription() != null && m_Highlight.getDescription().length() > 0)
                m_DescriptionView.setText(m_Highlight.getDescription());
            else
                m_DescriptionView.setText(m_Highlight.getRawDescription());
        }
        else {
            // A null highlight clears the image and every text, so the view stays blank.
            m_BackImageView.update(null);
            m_TitleView.setText("");
            m_InfoView.setText("");
            m_DescriptionView.setText("");
        }

        doLayout();
    }
}
