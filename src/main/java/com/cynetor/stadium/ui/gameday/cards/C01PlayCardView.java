/*
 * Shows one card for a single play from the current game's recent-plays list, chosen by its index
 * there; index 0 is labelled as the last play. While the card is active it listens to Game, and
 * each change either refreshes at once if the panel is shown or sets m_NeedsUpdate so that
 * onPanelDidShow refreshes later. updateContent picks the play at m_PlayIndex. applyContent fills
 * the image, the flag icons, the title, the down and yardline text and the description, then calls
 * checkPlayReady, which may arm a Timer that re-checks on the UI thread once the video delay has
 * passed. layoutContent stacks a Game Center strip at the bottom, a splitter above it, then the
 * 16:9 image with its overlays and the text lines below that.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.ui.controls.ImageButtonControl;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.controls.TextIndicatorControl;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.ui.gamecenter.GameCenterPlayByPlayPanel;
import com.cynetor.stadium.ui.gameday.CardView;
import com.cynetor.stadium.ui.player.PlayerContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class C01PlayCardView extends CardView
{
	/**
	 * Image height as a fraction of the content width: a width of 320 gives Math.round(180.0) =
	 * 180.
	 */
	public static final float m_VideoImageRatio = 9.0f / 16;
	public static final int m_ContentInnerGutterY = 25;
	public static final int m_SplitterH = 1;
	/**
	 * Size before Screen.ddpX/ddpY scaling.
	 */
	public static final int m_PlayButtonSize = 50;
	
	/**
	 * Registered in activate and removed in deactivate. Both callbacks set m_PlayInProgress, which
	 * getStatusText reads, and defer the refresh while the panel is not shown.
	 */
	Game.Listener m_GameDataListner = new Game.Listener()
	{
		@Override
		public void onRecentPlaysChanged()
		{
			CyneTorLog.d(this, "PlayCard recent plays changed");
			// A new recent-plays list ends the in-progress state, so the index-0 card returns to
			// "LAST PLAY".
			m_PlayInProgress = false;
			if (panelShown)
				updateContent();
			else
				m_NeedsUpdate = true;
		}
		@Override
		public void onPlayInProgress()
		{
			m_PlayInProgress = true;
			if (panelShown)
				updateContent();
			else
				m_NeedsUpdate = true;
		}
	};
	
	protected View.OnClickListener m_GameCenterClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The game-day panel is hidden before the play-by-play panel is pushed onto the
			// content stack.
			MainActivity.getInstance().getMainFrame().getMainPanel().hideGameDayPanel();
			MainActivity.getInstance().getMainFrame().getMainPanel().getContentPanelStack().push(new GameCenterPlayByPlayPanel(getContext()));
		}		
	};
	
	protected View.OnClickListener m_PlayListner = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// With no play loaded (empty list or index out of range), a click does nothing.
			if (m_Play != null)
				MainActivity.getInstance().getMainFrame().showPopupPanel(new PlayerContentPanel(getContext(), m_Play));
		}		
	};
	
	/**
	 * Position in the recent-plays list; createInstance passes -1 for a non-Integer source item,
	 * and updateContent then finds no play.
	 */
	protected int m_PlayIndex = 0;
	protected Game.Play m_Play = null;
	protected boolean m_PlayInProgress = false;
	protected boolean m_NeedsUpdate = false;
	/**
	 * At most one timer is pending, because checkPlayReady cancels and clears it before deciding
	 * again.
	 */
	protected Timer m_PlayDelayTimer;
	
	protected ImageControl m_VideoImageControl;
	protected ImageView m_FlagImageView1, m_FlagImageView2, m_FlagImageView3, m_FlagImageView4;
	protected ImageButtonControl m_PlayButton;
	
	protected TextIndicatorControl m_StatusIndicatorControl;
	protected TextView m_TitleView, m_InfoHighlightView, m_DescriptionView;
	protected View m_SplitterView, m_GameCenterLayer;
	protected TextView m_GameCenterText;

	public C01PlayCardView(Context context)
	{
		super(context, 1);

		m_VideoImageControl = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP, -1907483);
		m_VideoImageControl.setRetryCount(3);
		m_FlagImageView1 = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
		m_FlagImageView2 = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
		m_FlagImageView3 = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
		m_FlagImageView4 = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);
		m_PlayButton = ImageButtonControl.create(this, R.drawable.video_play_button_t_40x40, m_PlayListner);
		
		// The label is built detached from the card and then wrapped by TextIndicatorControl,
		// which is what gets added to this card.
		TextView indicatorTextView = Utils.Label.create(getContext(), "", Screen.isSmall() ? 15 : 24, -855310, 18, Gravity.CENTER, false);
		m_StatusIndicatorControl = TextIndicatorControl.create(this, indicatorTextView, -5636096);
		m_TitleView = Utils.Label.create(this, "", Screen.isSmall() ? 22 : 28, -10921639, 18, true);
		m_InfoHighlightView = Utils.Label.create(this, "", Screen.isSmall() ? 19 : 22, -10921639, 18, 19);
		m_DescriptionView = Utils.Label.create(this, "", Screen.isSmall() ? 17 : 18, -8421505, 6, true);
		m_SplitterView = ListItem.Splitter.create(this, -5919569, m_SplitterH);
		m_GameCenterLayer = Utils.Layer.create(this, m_GameCenterClickListener);
		m_GameCenterText = Utils.Label.create(this, "Go to Play by Play", Screen.isSmall() ? 18 : 20, -8421505, 6);
	}
	
	public C01PlayCardView(Context context, int playIndex)
	{
		this(context);
		
		m_PlayIndex = playIndex;
		
		// Set here so the label has text before the first updateContent; m_PlayInProgress is still
		// false, so index 0 shows "LAST PLAY".
		m_StatusIndicatorControl.setText(getStatusText());
	}
	
	@Override
	protected void layoutContent(int x, int y, int w, int h)
	{
		super.layoutContent(x, y, w, h);

		// Game Center Layer
		int paddingX = Screen.ddpX(6);
		x += paddingX;
		// Clamped so a narrow card never yields a negative width.
		w = Math.max(w - (paddingX * 2), 0);
		
		int innerGutterX = (int) (w * 0.03);
		int gameCenterLayerH = 40;
		if (Screen.isMedium())
			gameCenterLayerH = 50;
		else if (Screen.isLarge())
			gameCenterLayerH = 80;
		gameCenterLayerH = Screen.ddpY(gameCenterLayerH);
		// The strip is anchored to the bottom of the content rect, and the remaining content
		// height is reduced by its height below.
		int Y = y + h - gameCenterLayerH;
		int gameCenterW = Math.max(w - (innerGutterX * 2), 0);
		m_GameCenterLayer.layout(x + innerGutterX, Y, x + innerGutterX + gameCenterW, Y + gameCenterLayerH);

		m_GameCenterText.measure(MeasureSpec.makeMeasureSpec(gameCenterW, MeasureSpec.EXACTLY), 0);
		int gameCenterTextH = m_GameCenterText.getMeasuredHeight();
		// Centers the text vertically in the strip: a 40 px strip with 20 px text gives an offset
		// of 10.
		int gameCenterTextY = Y + (gameCenterLayerH - gameCenterTextH) / 2;
		m_GameCenterText.layout(x + innerGutterX, gameCenterTextY, x + innerGutterX + gameCenterW, gameCenterTextY + gameCenterTextH);
		
		// Content
		h = Math.max(h - gameCenterLayerH, 0);

		// Splitter View
		int borderX = Screen.ddpX(2);
		// The splitter spans the back panel's width less a 2 dp border on each side, not the
		// padded content width.
		int splitterX = backPanel.getLeft() + borderX;
		int splitterW = backPanel.getWidth() - (borderX * 2);
		m_SplitterView.measure(MeasureSpec.makeMeasureSpec(splitterW, MeasureSpec.EXACTLY), 0);

		int splitterH = m_SplitterView.getMeasuredHeight();
		Y = y + h - splitterH;
		m_SplitterView.layout(splitterX, Y, splitterX + splitterW, Y + splitterH);

		// Content rect
		h = Math.max(h - splitterH, splitterH);
		int paddingY = Screen.ddpY(6);
		Y = y + paddingY;
		h = Math.max(h - paddingY, 0);

		// Video image
		int videoImageH = Math.round((float) w * m_VideoImageRatio);
		// The image takes the full padded width: w = 320 gives a height of 180.
		m_VideoImageControl.layout(x, Y, x + w, Y + videoImageH);
		int flagImageW = Screen.ddpX(39);
		int flagImageH = Screen.ddpY(39);
		
		// The four flags sit in a row inset from the image's top-left corner. Each is laid out
		// even while hidden, and applyContent fills them from the left.
		int flagImagePosX = x + paddingX;
		int flagImagePosY = Y + paddingY;
		m_FlagImageView1.layout(flagImagePosX, flagImagePosY, flagImagePosX + flagImageW, flagImagePosY + flagImageH);
		flagImagePosX += flagImageW;
		m_FlagImageView2.layout(flagImagePosX, flagImagePosY, flagImagePosX + flagImageW, flagImagePosY + flagImageH);
		flagImagePosX += flagImageW;
		m_FlagImageView3.layout(flagImagePosX, flagImagePosY, flagImagePosX + flagImageW, flagImagePosY + flagImageH);
		flagImagePosX += flagImageW;
		m_FlagImageView4.layout(flagImagePosX, flagImagePosY, flagImagePosX + flagImageW, flagImagePosY + flagImageH);
		
		int videoPlayButtonSizeW = Screen.ddpX(m_PlayButtonSize);
		int videoPlayButtonSizeH = Screen.ddpY(m_PlayButtonSize);
		// Centers the play button on the image.
		int videoPlayButtonPosX = x + (w - videoPlayButtonSizeW) / 2;
		int videoPlayButtonPosY = Y + (videoImageH - videoPlayButtonSizeH) / 2;
		m_PlayButton.layout(videoPlayButtonPosX, videoPlayButtonPosY, videoPlayButtonPosX + videoPlayButtonSizeW, videoPlayButtonPosY + videoPlayButtonSizeH);

		// Measure the text views
		m_StatusIndicatorControl.measure(MeasureSpec.makeMeasureSpec((int) (w * 0.85), MeasureSpec.AT_MOST), 0);

		// The indicator is capped at 85% of the width and sits on the bottom-left edge of the
		// image.
		int statusTextIndicatorControlW = m_StatusIndicatorControl.getMeasuredWidth();
		int statusTextIndicatorControlH = m_StatusIndicatorControl.getMeasuredHeight();
		int statusTextIndicatorControlY = Y + videoImageH - statusTextIndicatorControlH;
		m_StatusIndicatorControl.layout(x, statusTextIndicatorControlY, x + statusTextIndicatorControlW, statusTextIndicatorControlY + statusTextIndicatorControlH);

		// The gutter is 1% of the remaining height: h = 500 gives 5 px between text lines.
		int innerGutterY = (int) (h * 0.01);
		Y += (videoImageH + innerGutterY);

		// The text block gets double the horizontal gutter on each side: w = 300 gives a gutter of
		// 9, doubled to 18, so x moves by 18 and w becomes 264.
		innerGutterX *= 2;
		x += innerGutterX;
		w = Math.max(w - innerGutterX * 2, 0);

		int textH = 0;
		// An empty title is not measured, and textH stays 0, so only the gutter is added before
		// the info line.
		if (m_TitleView.getText().length() > 0)
		{
			m_TitleView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
			textH = m_TitleView.getMeasuredHeight();
			m_TitleView.layout(x, Y, x + w, Y + textH);
		}
		Y += (textH + innerGutterY);

		m_InfoHighlightView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
		textH = m_InfoHighlightView.getMeasuredHeight();
		m_InfoHighlightView.layout(x, Y, x + w, Y + textH);
		Y += (textH + innerGutterY);

		m_DescriptionView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
		textH = m_DescriptionView.getMeasuredHeight();
		m_DescriptionView.layout(x, Y, x + w, Y + textH);
	}
	
	@Override
	public void activate()
	{
		super.activate();
		// Registering here means game changes reach the card only while it is active; the refresh
		// also catches changes made while it was inactive.
		Game.getInstance().addListener(m_GameDataListner);
		if (panelShown)
			updateContent();
		else
			m_NeedsUpdate = true;		
	}
	
	@Override
	public void deactivate()
	{
		super.deactivate();
		// After this the card receives no game updates until the next activate.
		Game.getInstance().removeListener(m_GameDataListner);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (panelShown)
			updateContent();
		else
			m_NeedsUpdate = true;
	}
	
	@Override
	public void onPanelDidShow()
	{
		super.onPanelDidShow();
		// Runs a refresh deferred while the panel was hidden, then clears the flag so the refresh
		// happens only once.
		if (panelShown && m_NeedsUpdate)
		{			
			updateContent();
			m_NeedsUpdate = false;
		}
	}
	
	/**
	 * Decides whether the play button is visible. When the first video is not yet ready, it hides
	 * the button and schedules itself to run again at the ready time.
	 */
	protected void checkPlayReady()
	{
		if (m_PlayDelayTimer != null)
		{
			m_PlayDelayTimer.cancel();
			m_PlayDelayTimer = null;
		}
		
		// Without a play, a guid or any video there is nothing to open, so the button stays
		// hidden.
		if (m_Play == null || m_Play.getGuid() == null || m_Play.getVideos().size() <= 0)
		{
			m_PlayButton.setVisibility(View.GONE);
			return;
		}
		
		// If play is still being bufferd for viewing, most likely delay some seconds
		// then show play button
		Game.VideoFeed video = m_Play.getVideos().get(0);
		// The play time plus the first video's delay, times 1000, is compared with
		// System.currentTimeMillis. For example, a time of 1000 and a delay of 30 mean a ready
		// time of 1,030,000 ms, and the button stays hidden before then.
		if (m_Play.getTime() > 0 && video.getDelay() > 0 && System.currentTimeMillis() < (m_Play.getTime() + video.getDelay()) * 1000L)
		{
			if (m_PlayDelayTimer == null)
			{
				m_PlayDelayTimer = new Timer();
				TimerTask timerTask = new TimerTask()
				{
					@Override
					public void run()
					{
						// TimerTask runs on the Timer's own thread, so the re-check is posted to
						// the UI thread before it touches views.
						Utils.Thread.runOnUiThread(getContext(), new Runnable()
						{
							@Override
							public void run()
							{
								checkPlayReady();
							}
						});
					}
				};
				// The wait is the ready time minus now, which is positive because the condition
				// above held.
				m_PlayDelayTimer.schedule(timerTask, (m_Play.getTime() + video.getDelay()) * 1000L - System.currentTimeMillis());
			}
			m_PlayButton.setVisibility(View.GONE);
		}
		else
		{
			m_PlayButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reloads the play at m_PlayIndex and repaints the card only when needed.
	 */
	protected void updateContent()
	{
		Game.Plays recentPlays = Game.getInstance().getRecentPlays();
		// A null list or an out-of-range index gives a null play, which applyContent renders as an
		// empty card.
		Game.Play play = (recentPlays != null && 0 <= m_PlayIndex && m_PlayIndex < recentPlays.size()) ? recentPlays.get(m_PlayIndex) : null;
		// Plays are compared by guid; a null guid on either side counts as a different play.
		boolean samePlay = m_Play != null && m_Play.getGuid() != null && play != null && play.getGuid() != null && m_Play.getGuid().equals(play.getGuid());
		
		m_Play = play;
		// Index 0 is always reapplied, even for the same play, so that in-progress status changes
		// appear; other indices repaint only when their play changes.
		if (m_PlayIndex == 0 || !samePlay)
		{
			applyContent();
		}
		
		// A shown card that receives a different play fades its image in over 3 seconds.
		if (cardShown && !samePlay)
		{
			Animation anim = new AlphaAnimation(0, 1);
			anim.setDuration(3000);
			anim.setInterpolator(new AccelerateInterpolator());
			m_VideoImageControl.startAnimation(anim);
		}
	}
	
	/**
	 * Pushes m_Play, or empty values when it is null, into every child view.
	 */
	@SuppressLint("DefaultLocale")
	protected void applyContent()
	{
		m_VideoImageControl.update(m_Play != null ? m_Play.getImage() : null);

		// All flags are hidden first and then shown in the fixed order penalty, injury, challenge,
		// review, so the visible ones pack to the left without gaps; four views cover the four
		// conditions.
		m_FlagImageView1.setVisibility(View.GONE);
		m_FlagImageView2.setVisibility(View.GONE);
		m_FlagImageView3.setVisibility(View.GONE);
		m_FlagImageView4.setVisibility(View.GONE);
		
		ImageView[] flagViews = new ImageView[]{m_FlagImageView1, m_FlagImageView2, m_FlagImageView3, m_FlagImageView4};
		int i = 0;
		
		if (m_Play != null)
		{
			if (m_Play.getHasPenalty())
			{
				flagViews[i].setImageResource(R.drawable.play_flag_penalty);
				flagViews[i].setVisibility(View.VISIBLE);
				i++;
			}
			if (m_Play.getHasInjury()) 
			{
				flagViews[i].setImageResource(R.drawable.play_flag_injury);
				flagViews[i].setVisibility(View.VISIBLE);
				i++;
			}
			if (m_Play.getHasChallenge()) 
			{
				flagViews[i].setImageResource(R.drawable.play_flag_challenge);
				flagViews[i].setVisibility(View.VISIBLE);
				i++;
			}
			if (m_Play.getHasReview()) 
			{
				flagViews[i].setImageResource(R.drawable.play_flag_review);
				flagViews[i].setVisibility(View.VISIBLE);
			}
		}
		
		checkPlayReady();
		
		// Status Text
		m_StatusIndicatorControl.setText(getStatusText());
		// With no play, the status label is hidden.
		m_StatusIndicatorControl.setVisibility(m_Play != null ? View.VISIBLE : View.GONE);

		// Play Title and Yard
		String title = "";
		String typeAbbr = m_Play != null ? m_Play.getTitle() : null;
		if (Utils.Str.Lenght(typeAbbr) > 0)
			title += typeAbbr.toUpperCase();
		// Title example: a title of "pass" with -1 yards becomes "PASS -1YD", and 12 yards alone
		// become "+12YDS". Zero or null yards add nothing.
		int yards = (m_Play != null && m_Play.getYardsGained() != null) ? m_Play.getYardsGained() : 0;
		if (yards != 0)
		{
			if (title.length() > 0)
				title += " ";
			title += String.format("%+d", yards);
			title += (Math.abs(yards) == 1) ? "YD" : "YDS";
		}
		m_TitleView.setText(title);
		m_TitleView.setVisibility(Utils.Str.Lenght(title) > 0 ? View.VISIBLE : View.GONE);
		
		// Info Text
		String infoHighlitedText = m_Play != null ? m_Play.getDown() : null;
		String infoNormalText = m_Play != null ? m_Play.getYardline() : null;
		// Down and yardline are joined by a space; when one is missing, the other stands alone.
		String infoText = infoHighlitedText != null ? infoHighlitedText : "";
		if (infoNormalText != null)
			infoText += (infoText.length() > 0 ? " " : "") + infoNormalText;
		m_InfoHighlightView.setText(infoText);

		// Description
		String details = m_Play != null ? m_Play.getDescription() : null;
		// Falls back to the raw description when the description is null or empty.
		if (details == null || details.length() == 0)
			details = m_Play != null ? m_Play.getRawDescription() : null;
		m_DescriptionView.setText(details);
		m_DescriptionView.setVisibility(Utils.Str.Lenght(details) > 0 ? View.VISIBLE : View.GONE);
		
		// Called after the text and visibility changes because layoutContent sizes the views from
		// their current text.
		doLayout();
	}

	/**
	 * Index 0 depends on m_PlayInProgress. Index 4 gives "LAST 5TH PLAY", and a negative index
	 * returns null.
	 */
	@SuppressLint("DefaultLocale")
	protected String getStatusText()
	{
		String text = null;
		
		if (m_PlayIndex == 0)
			text = m_PlayInProgress ? "PLAY IN PROGRESS" : "LAST PLAY";
		else if (m_PlayIndex == 1)
			text = "PREVIOUS PLAY";
		else if (m_PlayIndex == 2)
			text = "LAST 3RD PLAY";
		else if (2 < m_PlayIndex)
			text = String.format("LAST %dTH PLAY", (m_PlayIndex + 1));
		
		return text;
	}
	
	/**
	 * Returns null when there are no recent plays, otherwise [0] or [0, 1], so there are at most
	 * two play cards.
	 */
	public static ArrayList<?> getAvailableSourceItems()
	{
		ArrayList<Object> sourcItems = null;
		
		Game.Plays recentPlays = Game.getInstance().getRecentPlays();
		int count = recentPlays != null ? recentPlays.size() : 0;
		
		if (count > 0)
		{
			sourcItems = new ArrayList<Object>();
			sourcItems.add(0);
			if (1 < count)
				sourcItems.add(1);
		}
		
		return sourcItems;
	}
	
	public static CardView createInstance(Context context, Object sourceItem)
	{
		// Any non-Integer item, including null, becomes index -1.
		int playIndex = ((sourceItem != null && sourceItem instanceof Integer) ? (Integer) sourceItem : -1);
		return new C01PlayCardView(context, playIndex);
	}
	
	@Override
	public boolean isSourceOf(Object sourceItem)
	{
		// Uses the same mapping as createInstance, so a card built from a non-Integer item matches
		// any other non-Integer item.
		int playIndex = ((sourceItem != null && sourceItem instanceof Integer) ? (Integer) sourceItem : -1);
		return m_PlayIndex == playIndex;
	}
}
