/*
 * Shows a game-day card that tracks one in-seat delivery order, with its progress, order number
 * and seat, as a portrait card or as a landscape view with an enlarged number. The stadium
 * listener re-fetches the order by uuid whenever orders change. updateContent then maps the order
 * state to texts, colours and visibilities, and updateOrientationContent plus doLayout place the
 * views for the current orientation. While the order is en route the card unlocks sensor rotation;
 * other states, hiding and deactivation force portrait again. A nested StatusControl draws the
 * three-step progress track, and a repeating timer rechecks when the report-problem button may
 * appear.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.stadium.Order;
import com.cynetor.stadium.data.stadium.Product;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.data.stadium.Sections;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.controls.RoundedTextButtonControl;
import com.cynetor.stadium.ui.food.FoodOrderTicketPanel;
import com.cynetor.stadium.ui.food.FoodOrdersPanel;
import com.cynetor.stadium.ui.gameday.CardView;
import com.cynetor.stadium.ui.shared.WebPanel;
import com.cynetor.stadium.utils.Font;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class C05DeliveryStaticCardView extends CardView implements MainPanel.OrientationClient {

    /**
     * Order shown by this card. It is null when none was given, and it becomes null once the
     * stadium's order list no longer holds an order with the same uuid.
     */
    protected Order                             m_Order;
    protected ImageView                         m_BackImageView;
    /**
     * Translucent rounded overlay over the whole card, shown only while the order is en route
     * (status 2 in updateContent).
     */
    protected RoundedRectControl                m_CompleteLayer;
    /**
     * Solid layer over the image area, shown only in landscape so the white number and seat labels
     * stand out.
     */
    protected View                              m_LandscapeLayerView;
    /**
     * White lower panel holding the seat and instruction text in portrait; hidden in landscape
     * together with the splitter.
     */
    protected View                              m_BottomLayer;
    protected View                              m_BottomSplitter;
    protected TextView                          m_TitleLabel;
    /**
     * Status1 holds the step title and Status2 the outcome message. updateContent always sets one
     * of them and leaves the other null, so both share the same slot in the portrait layout.
     */
    protected TextView                          m_Status1Label;
    protected TextView                          m_Status2Label;
    /**
     * Shows the submission's order number. It is visible only while the order is en route, and its
     * text grows to size 190 in landscape.
     */
    protected TextView                          m_NumberLabel;
    protected StatusControl                     m_StatusControl;
    protected TextView                          m_RotateLabel;
    protected TextView                          m_SeatLabel;
    protected TextView                          m_InstructionLabel;
    protected RoundedTextButtonControl          m_ReportProblemBtn;
	protected RoundedTextButtonControl			m_SurveyBtn;

    /**
     * Registered in activate and removed in deactivate, so order changes refresh the card only
     * while it is active.
     */
    protected Stadium.Listener                  m_StadiumListner   = new Stadium.Listener() {

        @Override
        public void onOrdersChanged() {
            updateOrder();
        }
    };

    /**
     * True when the window lacked FLAG_FULLSCREEN as the en-route state was entered. Only then
     * does updateOrientationContent toggle that flag, so a window that was already fullscreen is
     * left as it was.
     */
    protected boolean                           m_SystemBarVisible;
    /**
     * Period of the report-problem recheck: 10 * 60 * 1000 = 600000 ms, used both as the first
     * delay and as the repeat interval.
     */
    private final int                  REPORT_PROBLEM_UPDATE_TIME = 10 * 60 * 1000;
    /**
     * Non-null only while the button is hidden but may still become visible. It is cancelled once
     * the button shows, can no longer show, or the card deactivates.
     */
    private Timer                                       reportProblemTimer; // timer that will check if report a problem button is visible

    // *** Construction Methods ***

    public C05DeliveryStaticCardView(Context context) {
        super(context, 5);

        // Added as the first child, so every view created after it draws over the background
        // image.
        m_BackImageView = Utils.Icon.create(this, R.drawable.delivery_card_bg);

        m_CompleteLayer = RoundedRectControl.create(this, 10, 0xAA1742D9);

        m_LandscapeLayerView = Utils.Layer.create(this, 0xFF2552ED);
        m_BottomLayer = Utils.Layer.create(this, 0xFFFFFFFF);
        m_BottomSplitter = Utils.Splitter.create(this, 0xFFA5ACAF);

        // Each label picks the larger size unless Screen reports a small screen; the same pattern
        // sets most sizes in this class.
        m_TitleLabel = Utils.Label.create(this, "In-Seat Delivery", (!Screen.isSmall()) ? 24 : 18, 0xFF191919, 6);
        m_Status1Label = Utils.Label.create(this, "", (!Screen.isSmall()) ? 56 : 35, 0xFF191919, 18, Gravity.CENTER, true);
        m_Status2Label = Utils.Label.create(this, "", (!Screen.isSmall()) ? 28 : 22, 0xFF191919, 18, Gravity.CENTER, true);
        m_NumberLabel = Utils.Label.create(this, "", (!Screen.isSmall()) ? 76 : 40, 0xFFFFFFFF, 18); // "12345"
        m_StatusControl = StatusControl.create(this);
        m_RotateLabel = Utils.Label.create(this, "(rotate to expand)", (!Screen.isSmall()) ? 20 : 17, 0xFF191919, 6);
        m_SeatLabel = Utils.Label.create(this, "", (!Screen.isSmall()) ? 28 : 18, 0xFF191919, 18);
        m_InstructionLabel = Utils.Label.create(this, "Please be at your seat and have your order number ready." , (!Screen.isSmall()) ? 20 : 14, 0xFF7F7F7F, 6, Gravity.CENTER, true);

        // Hides the game-day panel and then pushes an order ticket panel for the current order
        // onto the content stack, passing true as its third argument.
        m_ReportProblemBtn = new RoundedTextButtonControl(context, "Report a Problem", (!Screen.isSmall()) ? 24 : 17, Color.WHITE, 0xFF0180B3, new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
                FoodOrderTicketPanel orderPanel = new FoodOrderTicketPanel(getContext(), m_Order, true);
                MainActivity.getInstance().getMainFrame().getMainPanel().getContentPanelStack().push(orderPanel);
            }
        });
        // Gives the button a fixed content height, which its measured height in
        // layoutPortraitContent follows.
        m_ReportProblemBtn.m_ContentH = (!Screen.isSmall()) ? 60 : 40;
        addView(m_ReportProblemBtn);
		
		m_SurveyBtn = new RoundedTextButtonControl(context, "Take Survey", (!Screen.isSmall()) ? 24 : 17, Color.WHITE, 0xFF0180B3, new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
				// WebPanel takes its parameters as JSON, so the survey URL is wrapped under the
				// key "url". A JSONException is only printed, and the game-day panel stays hidden
				// with no web panel pushed.
				try {
					JSONObject param = new JSONObject();
					param.put("url", m_Order.getSurveyUrl());
					WebPanel webPanel = new WebPanel(getContext(), param);
					MainActivity.getInstance().getMainFrame().getMainPanel().getContentPanelStack().push(webPanel);
				} catch (JSONException e) {
					e.printStackTrace();
				}

            }
        });
        m_SurveyBtn.m_ContentH = (!Screen.isSmall()) ? 60 : 40;
        addView(m_SurveyBtn);

        // Moves the inherited info button to the end of the child list so it is drawn above every
        // view added in this constructor.
        infoButton.bringToFront();
    }

    /**
     * this(context) builds every view first, so m_Order is still null during construction; the
     * labels are filled later, when activate calls updateContent.
     */
    public C05DeliveryStaticCardView(Context context, Order order) {
        this(context);
        m_Order = order;
    }

    // *** CardView Methods ***

    @Override
    protected void layoutContent(int left, int top, int width, int height) {
        // The base class lays out its own parts first; this card then places its children for the
        // current orientation.
        super.layoutContent(left, top, width, height);

        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
            layoutLandscapeContent(left, top, width, height);
        else
            layoutPortraitContent(left, top, width, height);

    }

    protected void layoutLandscapeContent(int left, int top, int width, int height) {
        // The image area keeps a 0.66 aspect ratio. For example, a width of 1000 gives h = 660 for
        // both the background and the landscape layer.
        int h = Math.round(width * 0.66f);

        m_BackImageView.layout(0, 0, width, h);
        m_LandscapeLayerView.layout(0, 0, width, h);

        // Uses a 10dp vertical margin; rh is the usable height between the margins, clamped to 0
        // when the card is shorter than both margins.
        int my = Screen.ddpY(10);
        int rh = Math.max(height - my * 2, 0);
        int sty = top + my;

        m_Status1Label.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
        int stw = m_Status1Label.getMeasuredWidth();
        int sth = m_Status1Label.getMeasuredHeight();
        int stx = width / 2 - stw / 2;
        m_Status1Label.layout(stx, sty, stx + stw, sty + sth);

        m_SeatLabel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
        int sw = m_SeatLabel.getMeasuredWidth();
        int sh = m_SeatLabel.getMeasuredHeight();
        int sx = width / 2 - sw / 2;
        // Pins the seat label to the bottom of the usable area, while the status title sits at its
        // top.
        int sy = my + rh - sh;
        m_SeatLabel.layout(sx, sy, sx + sw, sy + sh);

        // Centres the number in the gap between title and seat. With height 600, my 10, sth 80, sh
        // 40 and nh 200: rh = 580, ns = 460, ny = 10 + 80 + 230 - 100 = 220.
        int ns = rh - sth - sh;
        m_NumberLabel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
        int nw = m_NumberLabel.getMeasuredWidth();
        int nh = m_NumberLabel.getMeasuredHeight();
        int nx = width / 2 - nw / 2;
        int ny = my + sth + ns / 2 - nh / 2;
        m_NumberLabel.layout(nx, ny, nx + nw, ny + nh);
    }

    /**
     * Splits the card into an image band of height width*0.66 centred vertically, with the title
     * and status above the progress track, and a white bottom panel that fills what is left below
     * the band.
     */
    protected void layoutPortraitContent(int left, int top, int width, int height) {
        int dx = Screen.ddpX(6);
        int dy = Screen.ddpY(6);
        int mx = Screen.ddpX(10);

        // Example: width 600 and height 1000 give h = 396 and y = 302, so the band starts at top +
        // 302, and the bottom panel starts at ry = top + 698 with rh = 302.
        int h = Math.round(width * 0.66f);
        int y = Math.max((height - h) / 2, 0);
        int sy = top + y;

        m_BackImageView.layout(left, sy, left + width, sy + h);
        m_CompleteLayer.layout(left, top, left + width, top + height - dy);
        int ry = top + y + h;
        int rh = height - y - h;
        m_BottomLayer.layout(left, ry, left + width, ry + rh - dy);
        // Keeps the splitter at least one pixel tall even when 1dp rounds down to 0.
        int s = Math.max(Screen.ddpY(1), 1);
        m_BottomSplitter.layout(left, ry, left + width, ry + s);

        int rx = left + dx + mx;
        int rw = Math.max(width - (dx + mx) * 2, 0);
        int sh;
        m_StatusControl.measure(MeasureSpec.makeMeasureSpec(rw, MeasureSpec.AT_MOST), 0);
        sh = m_StatusControl.getMeasuredHeight();
        int sw = m_StatusControl.getMeasuredWidth();
        // Puts the progress track two thirds of the way down the image's free height. For h = 396
        // and a track height of 40, sofs = 356 * 2 / 3 = 237.
        int sofs = Math.max(h - sh, 0) * 2 / 3;
        sy = sofs + top + y;
        int sx = rx + (rw - sw) / 2;
        m_StatusControl.layout(sx, sy, sx + sw, sy + sh);

        int top_y = 0;

        m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(rw, MeasureSpec.AT_MOST), 0);
        int th = m_TitleLabel.getMeasuredHeight();
        int tw = m_TitleLabel.getMeasuredWidth();
        int tx = rx + (rw - tw) / 2;

        m_Status1Label.measure(MeasureSpec.makeMeasureSpec(rw, MeasureSpec.AT_MOST), 0);
        int s1h = m_Status1Label.getMeasuredHeight();
        int s1w = m_Status1Label.getMeasuredWidth();
        int s1x = rx + (rw - s1w) / 2;

        int dyd = !Screen.isSmall() ? Screen.ddpY(20) : Screen.ddpY(8);

        // The title and status block is centred vertically in the space between the card top and
        // the progress track (y + sofs).
        int ctent_h = th + dyd + s1h;
        int ctent_y = top + (y + sofs - ctent_h) / 2;
        m_TitleLabel.layout(tx, ctent_y, tx + tw, ctent_y + th);
        top_y = ctent_y + th + dyd;

        m_Status2Label.measure(MeasureSpec.makeMeasureSpec(rw, MeasureSpec.AT_MOST), 0);
        int s2h = m_Status2Label.getMeasuredHeight();
        int s2w = m_Status2Label.getMeasuredWidth();
        int s2x = rx + (rw - s2w) / 2;

        // Both labels get the same origin, because only one of them carries text for any order
        // state.
        m_Status2Label.layout(s2x, top_y, s2x + s2w, top_y + s2h);
        m_Status1Label.layout(s1x, top_y, s1x + s1w, top_y + s1h);
        top_y = top_y + s1h;

        m_RotateLabel.measure(MeasureSpec.makeMeasureSpec(rw, MeasureSpec.AT_MOST), 0);
        int ovh = m_RotateLabel.getMeasuredHeight();
        int ovw = m_RotateLabel.getMeasuredWidth();
        // The rotate hint sits just above the bottom panel, 15dp higher on larger screens.
        int ovy = ry - (!Screen.isSmall() ? Screen.ddpY(15) : 0) - ovh;
        int ovx = rx + (rw - ovw) / 2;
        m_RotateLabel.layout(ovx, ovy, ovx + ovw, ovy + ovh);

        // Buttons stack upward from 10dp above the bottom panel: Report a Problem goes lowest, and
        // Take Survey goes above it with a 2dp gap when both are visible.
        int remainingHeight = ry - Screen.ddpY(10);
        if(m_ReportProblemBtn.getVisibility() == VISIBLE) {
            // Measured with unspecified specs, so the height comes from the button itself; the
            // width is then forced to the full content width rw.
            m_ReportProblemBtn.measure(0, 0);
            int btnHeight = m_ReportProblemBtn.getMeasuredHeight();
            int btnY = remainingHeight - btnHeight;
            remainingHeight -= btnHeight + Screen.ddpY(2);
            m_ReportProblemBtn.layout(rx, btnY, rx + rw, btnY + btnHeight);
        }
        if(m_SurveyBtn.getVisibility() == VISIBLE) {
            m_SurveyBtn.measure(0, 0);
            int btnHeight = m_SurveyBtn.getMeasuredHeight();
            int btnY = remainingHeight - btnHeight;
            m_SurveyBtn.layout(rx, btnY, rx + rw, btnY + btnHeight);
        }

        m_NumberLabel.measure(MeasureSpec.makeMeasureSpec(rw, MeasureSpec.AT_MOST), 0);

        int nh = m_NumberLabel.getMeasuredHeight();
        int nw = m_NumberLabel.getMeasuredWidth();

        int ntent_h = Math.max(ovy - top_y, 0);
        // Puts the number one eighth of the way into the free space between the status text and
        // the rotate hint, not in its middle.
        int ny = top_y + (ntent_h - nh) / 8;
        int nx = rx + (rw - nw) / 2;
        m_NumberLabel.layout(nx, ny, nx + nw, ny + nh);

        m_SeatLabel.measure(MeasureSpec.makeMeasureSpec(rw, MeasureSpec.AT_MOST), 0);
        int seath = m_SeatLabel.getMeasuredHeight();
        int seatw = m_SeatLabel.getMeasuredWidth();
        int seatx = rx + (rw - seatw) / 2;

        m_InstructionLabel.measure(MeasureSpec.makeMeasureSpec(rw, MeasureSpec.AT_MOST), 0);
        int ih = m_InstructionLabel.getMeasuredHeight();
        int iw = m_InstructionLabel.getMeasuredWidth();
        int ix = rx + (rw - iw) / 2;

        // The seat and instruction block, with a 10dp gap between them, is centred vertically in
        // the bottom panel of height rh.
        int md = Screen.ddpY(10);
        int dh = seath + md + ih;
        ry = ry + (rh - dh) / 2;

        m_SeatLabel.layout(seatx, ry, seatx + seatw, ry + seath);
        ry += seath + md;
        m_InstructionLabel.layout(ix, ry, ix + iw, ry + ih);
        ry += ih;
    }

    /**
     * Registers for order changes, then refreshes content and layout, so a card built by
     * createInstance shows its order as soon as it becomes active.
     */
    @Override
    public void activate() {
        super.activate();
        Stadium.getInstance().addListener(m_StadiumListner);
        updateContent();
        doLayout();
    }

    /**
     * Stops order updates and the report-problem timer, then turns rotation off and returns the
     * activity to portrait, so the landscape view never outlives the card.
     */
    @Override
    public void deactivate() {
        super.deactivate();
        Stadium.getInstance().removeListener(m_StadiumListner);
        if (reportProblemTimer != null) {
            reportProblemTimer.cancel();
            reportProblemTimer = null;
        }
        
        MainActivity.getInstance().setEnableOrientation(false);
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
    }
    
    /**
     * Asks for full screen only in landscape. This reads the inherited m_Orientation field,
     * whereas the rest of the class reads getOrientation().
     */
    @Override
	public boolean getWantsFullScreen() {
		return m_Orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
    
    /**
     * In landscape, back only requests portrait and is reported as handled; in portrait, the base
     * class decides.
     */
    @Override
    public boolean onBackPressed() {
        boolean res;
        
       	if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
       	    MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
       	    res = true;
        } else
        	res = super.onBackPressed();
       	
       	return res;
    }

    /**
     * When the card appears with an order in the Assigned state, it enables sensor rotation so the
     * user can turn the device for the large number; any other state locks portrait.
     */
    @Override
    public void onCardDidShow() {
        super.onCardDidShow();
        if (m_Order != null) {
            if (m_Order.getOrderState() == Order.State.Assigned) {
                int i = MainActivity.getInstance().getWindow().getAttributes().flags;
                // Records whether the window lacked FLAG_FULLSCREEN, which
                // updateOrientationContent later uses to decide whether to toggle that flag.
                m_SystemBarVisible = (i & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
                MainActivity.getInstance().setEnableOrientation(true);
                MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                i = 0;
                if (m_SystemBarVisible)
                    i |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                if (i != 0)
                    MainActivity.getInstance().getWindow().clearFlags(i);
                // System UI visibility flags exist only from Honeycomb on; 0 resets them to the
                // default visible state.
                if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                    int u = 0;
                    setSystemUiVisibility(u);
                }
            } else {
                MainActivity.getInstance().setEnableOrientation(false);
                MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Hiding the card always drops back to a portrait lock, whatever the order state.
     */
    @Override
    public void onCardDidHide() {
        super.onCardDidHide();
        MainActivity.getInstance().setEnableOrientation(false);
        MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Sets the per-orientation visibilities, colours and sizes, and updates both buttons before
     * deciding on the progress track, because the track visibility reads the buttons' visibility.
     */
    private void updateOrientationContent() {
        boolean landscape_orient = getOrientation() == Configuration.ORIENTATION_LANDSCAPE;

        infoButton.setVisibility((!landscape_orient) ? VISIBLE : GONE);
        m_BottomLayer.setVisibility((!landscape_orient) ? VISIBLE : GONE);
        m_BottomSplitter.setVisibility((!landscape_orient) ? VISIBLE : GONE);
        m_TitleLabel.setVisibility((!landscape_orient) ? VISIBLE : GONE);
        int state = -1;
        if (m_Order != null)
            state = m_Order.getOrderState();
        m_InstructionLabel.setVisibility(!landscape_orient ? VISIBLE : GONE);
        m_LandscapeLayerView.setVisibility(landscape_orient ? VISIBLE : GONE);
        m_SeatLabel.setTextColor(landscape_orient ? 0xFFFFFFFF : 0xFF191919);
        // Landscape shows the number at 190; portrait uses the same screen-dependent size as the
        // constructor.
        m_NumberLabel.setTextSize(landscape_orient ? 190 : (!Screen.isSmall()) ? 76 : 40);
        updateReportProblemButton();
        updateSurveyButton();
        // The track shows only in portrait, only when the order state value is at most 5 (or there
        // is no order, giving -1), and only when neither button is visible. This overrides the
        // visibility set in updateContent.
        boolean status_visible = !landscape_orient && state <= 5 && !(m_ReportProblemBtn.getVisibility() == VISIBLE || m_SurveyBtn.getVisibility() == VISIBLE);
        m_StatusControl.setVisibility(status_visible ? VISIBLE : GONE);
        // The fullscreen flag follows the orientation only when the bar was visible as en-route
        // began: it is added in landscape and cleared in portrait.
        if (m_SystemBarVisible) {
            if (landscape_orient)
                MainActivity.getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else
                MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Landscape dims the system bars with low-profile mode; portrait clears all system UI
        // flags.
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            int u;
            if (landscape_orient)
                u = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            else
                u = 0;
            setSystemUiVisibility(u);
        }
    }

    /**
     * Shows the button only in portrait with an order that canReportProblem. When the button is
     * hidden but could appear later, it keeps one repeating timer that calls this method again.
     */
    private void updateReportProblemButton() {
        boolean show_button = false;

        boolean is_portrait = getOrientation() == Configuration.ORIENTATION_PORTRAIT;
        if(is_portrait && m_Order != null) {
            show_button = m_Order.canReportProblem();

            // The button can still appear later only while no problem has been reported and the
            // order has a time at which reporting becomes visible.
            boolean can_show_in_future = m_Order.getOrderState() != Order.State.ProblemReported && m_Order.getReportProblemVisibleAt() != null; // it's not reported yet & it can be shown in future
            // Once the button shows, or can never show, the recheck is no longer needed, so any
            // running timer is stopped.
            if (!can_show_in_future || show_button) {
                if(reportProblemTimer != null) {
                    reportProblemTimer.cancel();
                    reportProblemTimer = null;
                }
            } else if(reportProblemTimer == null) {
                // Created only when no timer exists, so repeated calls never stack up several
                // timers.
                reportProblemTimer = new Timer();
                reportProblemTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's background thread, so the view update is
                        // posted to the UI thread.
                        Utils.Thread.runOnUiThread(getContext(), new Runnable() {
                            @Override
                            public void run() {
                                updateReportProblemButton();
                            }
                        });
                    }
                }, REPORT_PROBLEM_UPDATE_TIME, REPORT_PROBLEM_UPDATE_TIME);
            }
        }

        m_ReportProblemBtn.setVisibility(show_button ? VISIBLE : GONE);
    }

	/**
	 * Shows the survey button only in portrait when the order has a non-null survey URL.
	 */
	private void updateSurveyButton(){
		boolean show_button = false;

		boolean is_portrait = getOrientation() == Configuration.ORIENTATION_PORTRAIT;
		if(is_portrait && m_Order != null && m_Order.getSurveyUrl() != null) {
			show_button = true;
		}
		m_SurveyBtn.setVisibility(show_button ? VISIBLE : GONE);

	}

    /**
     * Visibilities are updated before doLayout because layoutPortraitContent places the buttons
     * only when they are VISIBLE.
     */
    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();
        updateOrientationContent();
        doLayout();
    }

    /**
     * Replaces the held order with the list's current copy of the same uuid. If the list is
     * missing or no longer holds it, m_Order becomes null and updateContent leaves the views
     * unchanged.
     */
    protected void updateOrder() {
        Order.List orders = Stadium.getInstance().getOrders();
        m_Order = ((m_Order != null) && (orders != null)) ? orders.getOrder(m_Order.getOrderUuid()) : null;
        updateContent();
    }

    /**
     * Maps the order state to a step title and track index (0 received, 1 prepared, 2 en route) or
     * to a final message. It then applies colours and the rotation policy, and finishes with
     * updateOrientationContent and doLayout.
     */
    protected void updateContent() {
        if (m_Order != null) {
            String title = null;
            String message = null;
            int status = -1;
            // Inserts "food " into messages for food products, e.g. "Your food order was
            // delivered" against "Your order was delivered".
            String order_type_message = m_Order.getProductType() == Product.Type.Food ? "food " : "";
            // States with a title leave message null, and states with a message keep status at -1
            // so no track circle is active; unlisted states set neither.
            switch (m_Order.getOrderState()) {
                case Order.State.Incomplete:
                case Order.State.Queued:
                case Order.State.Submitting:
                case Order.State.Submitted:
                case Order.State.Processing:
                    title = "Order\nReceived";
                    status = 0;
                    break;
                case Order.State.Bumped:
                    title = "Being\nPrepared";
                    status = 1;
                    break;
                case Order.State.Assigned:
                    title = "En Route";
                    status = 2;
                    break;
                case Order.State.Completed:
                    message = String.format("Your %sorder was delivered", order_type_message);
                    break;
                case Order.State.DeliveryFailed:
                    message = String.format("Your %sorder delivery failed", order_type_message);
                    break;
                case Order.State.SubmissionFailed:
                    message = String.format("Your %sorder submission failed", order_type_message);
                    break;
                case Order.State.PaymentFailed:
                    message = String.format("Your %sorder payment failed", order_type_message);
                    break;
                case Order.State.OrderCancelled:
                    message = String.format("Your %sorder was canceled", order_type_message);
                    break;
                case Order.State.ProblemReported:
                    message = String.format("Your %sorder problem was reported", order_type_message);
                    break;
                default:
                    break;
            }

            // complete is true only for Assigned (status 2), which shows the overlay, the number
            // and the rotate hint with white text.
            boolean complete = status == 2;
            // Orders whose state value is 7 or higher get the smaller status text size below.
            boolean finished =  7 <= m_Order.getOrderState();
            boolean can_report_problem = m_Order.canReportProblem();

            String number = null;
            // The number stays null until a submission result exists, so the label is empty before
            // the order is submitted.
            if (m_Order.getSubmissionResult() != null) {
                number = m_Order.getSubmissionResult().getOrderNumber();
            }

            String seat = null;
            Seat s = null;
            if (m_Order.getSeat() != null) {
                s = m_Order.getSeat();
            }
            // Uses the "Seat:" prefix only when sections are loaded and the seat is not a suite
            // seat; if sections are null it falls back to "Suite:".
            if (s != null) {
                Sections sections = Stadium.getInstance().getSections();
                if ((sections != null) && !sections.isSuiteSeat(s))
                    seat = String.format("Seat:    %s", s.toShortString("    |    "));
                else
                    seat = String.format("Suite:   %s", s.toShortString("    |    "));
            }

            m_Status1Label.setText(title);
            m_Status2Label.setText(message);
            m_StatusControl.setCurrentState(status);
            m_NumberLabel.setText(number);
            m_SeatLabel.setText(seat);
            m_CompleteLayer.setVisibility(complete ? VISIBLE : GONE);
            m_NumberLabel.setVisibility(complete ? VISIBLE : GONE);
            m_RotateLabel.setVisibility(complete ? VISIBLE : GONE);
            // This first guess at the track visibility is recomputed by updateOrientationContent
            // at the end of this method.
            m_StatusControl.setVisibility(!complete && !can_report_problem ? VISIBLE : GONE);
            // The report button turns red while the order is en route and is blue otherwise.
            m_ReportProblemBtn.setBackColor(complete ? 0xFFAA0000 : 0xFF0180B3);
            m_TitleLabel.setTextColor(complete ? 0xFFFFFFFF : 0xFF191919);
            m_Status1Label.setTextColor(complete ? 0xFFFFFFFF : 0xFF191919);
            m_NumberLabel.setTextColor(complete ? 0xFFFFFFFF : 0xFF191919);
            m_RotateLabel.setTextColor(complete ? 0xFFFFFFFF : 0xFF191919);

            // Finished orders show their text smaller; for example, on a large screen 56 drops to
            // 24.
            int status_text_size = (!Screen.isSmall()) ? 56 : 35;
            if (finished)
                status_text_size = (!Screen.isSmall())? 24 : 20;
            Utils.Label.setTextSize(m_Status1Label, status_text_size);

            // Mirrors onCardDidShow: only an en-route order on a shown panel unlocks sensor
            // rotation, so a state change while the card is visible takes effect at once.
            if (status == 2 && panelShown) {
                int i = MainActivity.getInstance().getWindow().getAttributes().flags;
                m_SystemBarVisible = (i & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
                MainActivity.getInstance().setEnableOrientation(true);
                MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                i = 0;
                if (m_SystemBarVisible)
                    i |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                if (i != 0)
                    MainActivity.getInstance().getWindow().clearFlags(i);
                if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                    int u = 0;
                    setSystemUiVisibility(u);
                }
            } else {
                MainActivity.getInstance().setEnableOrientation(false);
                MainActivity.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // Runs after the texts are set so that layout measures the new content.
            updateOrientationContent();
            doLayout();
        }
    }

    /**
     * Asks whether to view order details. OK hides the game-day panel and pushes the food orders
     * list; NO only closes the dialog.
     */
    private void showOnOrderFailedMessage() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        String title = String.format("Order Failed");

        alert.setTitle(title);
        alert.setMessage("Would you like to see order details?");

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                MainPanel mainPanel = MainActivity.getInstance().getMainFrame().getMainPanel();
                mainPanel.hideGameDayPanel();
                mainPanel.pushContentPanelToStack(new FoodOrdersPanel(getContext()));
            }
        });

        alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    @Override
    protected void didInfo() {
        // Shows the back view for this card's order as a popup on the card's content stack.
        m_ContentStack.showPopupPanel(new C05DeliveryBackView(getContext(), m_Order));
    }

    // *** CardView Overriden Methods ***

    public static ArrayList<?> getAvailableSourceItems() {
        // Returns null when the stadium has no order list yet; otherwise it returns the orders the
        // list selects for delivery cards.
        Order.List orders = Stadium.getInstance().getOrders();
        return orders != null ? orders.getDeliveryCardOrders() : null;
    }

    /**
     * A source item that is not an Order yields a card with a null order, which updateContent then
     * leaves blank.
     */
    public static CardView createInstance(Context context, Object sourceItem) {
        Order order = sourceItem != null && sourceItem instanceof Order ? (Order)sourceItem : null;
        return new C05DeliveryStaticCardView(context, order);
    }

    /**
     * Matches on order uuid, so a refreshed copy of the same order still maps to this card; a
     * missing uuid on either side never matches.
     */
    @Override
    public boolean isSourceOf(Object sourceItem) {
        Order order = sourceItem != null && sourceItem instanceof Order ?  (Order)sourceItem : null;
        return order != null && order.getOrderUuid() != null && m_Order != null && m_Order.getOrderUuid() != null && m_Order.getOrderUuid().equals(order.getOrderUuid());
    }

    // *** StatusControl Class ***

    public static class StatusControl extends View {

        /**
         * Number of steps drawn; onDraw, onMeasure and buildStateTexts all size themselves from
         * it.
         */
        protected int          m_StatesCount  = 3;
        /**
         * Index of the last active step; -1 leaves every circle and line inactive.
         */
        protected int          m_CurrentState = -1;
        protected String[]     m_StateTexts;
        /**
         * m_D1 is the outer circle diameter, m_D2 the inner white circle diameter and m_LineH the
         * connector thickness, all in units scaled by Screen.
         */
        public int             m_D1           = (!Screen.isSmall()) ? 40 : 20;
        public int             m_D2           = (!Screen.isSmall()) ? 25 : 17;
        public int             m_LineH           = (!Screen.isSmall()) ? 12 : 10;
        public int             m_ActiveColor  = 0xFF2552ED;
        public int             m_InactiveColor= 0xFFA5ACAF;
        public int             m_InnerColor   = 0xFFFFFFFF;
        public int             m_TextColor    = 0xFF000000;
        public int             m_TextSize     = (!Screen.isSmall()) ? 20 : 17;
        /**
         * Style code passed to Font.create for the step numbers.
         */
        public int             m_TextStyle    = 18;

        protected Paint        m_Paint;
        protected Paint        m_TextPaint;
        protected Rect         m_TextBounds;

        /**
         * The paints and the bounds rect are created once here and reused on every draw.
         */
        public StatusControl(Context context) {
            super(context);
            m_Paint = new Paint();
            m_Paint.setStyle(Paint.Style.FILL);
            m_TextPaint = createTextPaint(m_TextSize, m_TextStyle);
            m_TextBounds = new Rect();
            buildStateTexts();
        }

        public int getCurrentState() {
            return m_CurrentState;
        }

        /**
         * Redraws only when the index actually changes.
         */
        public void setCurrentState(int value) {
            if (m_CurrentState != value) {
                m_CurrentState = value;
                invalidate();
            }
        }

        /**
         * Lays out the circles evenly across the width with connectors between them. Active steps
         * get a white inner circle and their number; inactive steps are plain grey discs.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float d1 = Screen.ddpY(m_D1);
            float r1 = d1 / 2f;
            float d2 = Screen.ddpY(m_D2);
            float r2 = d2 / 2f;
            float lineH = Screen.ddpY(m_LineH);
            int i;
            // vw is the gap between circles. With 3 states, w 300 and d1 40: vw = 180 / 2 = 90 and
            // sw = 300, so the centres fall at 20, 150 and 280. With one state the gap is 0.
            float vw = (1 < m_StatesCount) ? Math.max(w - m_StatesCount * d1, 0) / (m_StatesCount - 1) : 0;
            float sw = m_StatesCount * d1 + Math.max(m_StatesCount - 1, 0) * vw;
            // vh is the outer ring thickness; connectors reach vh into each outer circle so that
            // they meet the inner circles.
            float vh = (d1 - d2) / 2f;
            float sx = (w - sw) / 2f;
            float sy = h / 2f;
            boolean active;

            for (i = 0; i < m_StatesCount; i++) {
                // Draws the connector to the next circle before the circle, so the circles cover
                // the line ends. With the example values it spans 32.5 to 137.5.
                if (i + 1 < m_StatesCount) {
                    float lx = sx + d1 - vh;
                    float ly = sy - lineH / 2f;
                    active = i < m_CurrentState;
                    m_Paint.setColor(active ? m_ActiveColor : m_InactiveColor);
                    canvas.drawRect(lx, ly, lx + vw + vh *2, ly + lineH, m_Paint);
                }
                float cx = sx + r1;
                active = i <= m_CurrentState;
                m_Paint.setColor(active ? m_ActiveColor : m_InactiveColor);
                canvas.drawCircle(cx, sy, r1, m_Paint);
                if (active) {
                    m_Paint.setColor(m_InnerColor);
                    canvas.drawCircle(cx, sy, r2, m_Paint);
                    String s = m_StateTexts[i];
                    m_TextPaint.getTextBounds(s, 0, s.length(), m_TextBounds);
                    // Centres the number horizontally on the circle, and vertically by placing the
                    // baseline half the text bounds height below the centre.
                    canvas.drawText(s, cx - (float)m_TextBounds.width() / 2f, sy + (float)m_TextBounds.height() / 2f, m_TextPaint);
                }
                // Moves to the next circle's left edge: one diameter plus one gap.
                sx = sx + d1 + vw;
            }
        }

        /**
         * Size depends only on the state count and diameter: count * d1 plus (count - 1) gaps of
         * d1, so 3 states with d1 40 give 200 by 40. The specs passed in are not consulted.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int d1 = Screen.ddpX(m_D1);
            int w = m_StatesCount * d1 + Math.max(m_StatesCount - 1, 0) * d1;
            setMeasuredDimension(w, d1);
        }

        /**
         * Creates an anti-aliased paint with the screen-scaled size and the style's typeface.
         */
        protected Paint createTextPaint(int textSize, int textStyle) {
            Paint res = new Paint(Paint.ANTI_ALIAS_FLAG);
            res.setTextSize(Screen.ddpY(textSize));
            res.setTypeface(Font.create(textStyle));
            return res;
        }

        /**
         * Labels the steps "1" up to m_StatesCount; onDraw indexes this array by step.
         */
        protected void buildStateTexts() {
            m_StateTexts = new String[m_StatesCount];
            for (int i = 0; i < m_StatesCount; i++)
                m_StateTexts[i] = String.format("%d", i + 1);
        }

        /**
         * Builds the control and adds it to the given layout in one step, as the Utils factories
         * do for the labels.
         */
        public static StatusControl create(ViewGroup layout) {
            StatusControl res = new StatusControl(layout.getContext());
            layout.addView(res);
            return res;
        }
    }

}
