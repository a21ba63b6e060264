/*
 * Draws a one-row scoreboard: visiting team on the left and home team on the right. Each side has
 * a timeouts icon, logo, score and possession marker placed inward from its edge, and the title,
 * with an optional clock under it, goes in the middle. update stores the score JSON. updateIcons
 * then loads both logos from the game event named in it, and updateOnGameChanged fills scores,
 * title, clock, timeouts and possession. updateOnGameChanged prefers the live game summary over
 * the JSON. doLayout only places an item whose visibility is VISIBLE, so those updates decide what
 * appears.
 */
package com.cynetor.stadium.ui.shared;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreView extends BaseView {
	private TextView titleLabel;

	private Widget.ImageWidget visitingTimeoutsIcon;
	private ImageControl visitingLogoIcon;
	private TextView visitingScoreLabel;
	private Widget.ImageWidget visitingPossessionIcon;

	private TextView clockLabel;
	private Widget.ImageWidget clockLayerIcon;

	private Widget.ImageWidget homeTimeoutsIcon;
	private ImageControl homeLogoIcon;
	private TextView homeScoreLabel;
	private Widget.ImageWidget homePossessionIcon;
	private JSONObject scoreData;

	public ScoreView(Context context) {
		super(context);

		titleLabel = Utils.Label.create(this,"", 16, 0xff191919, 6, Gravity.CENTER,true);
		titleLabel.setMaxLines(2);

		clockLayerIcon = new Widget.ImageWidget(context);
		addView(clockLayerIcon);

		clockLabel = Utils.Label.create(this,"", 12, 0xff595959, 6);

		visitingTimeoutsIcon =  new Widget.ImageWidget(context);
		addView(visitingTimeoutsIcon);

		visitingLogoIcon = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
		visitingScoreLabel = Utils.Label.create(this,"", 20, 0xff191919, 18, Gravity.LEFT);
		visitingPossessionIcon = new Widget.ImageWidget(context);
		addView(visitingPossessionIcon);

		homeTimeoutsIcon = new Widget.ImageWidget(context);
		addView(homeTimeoutsIcon);

		homeLogoIcon = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
		homeScoreLabel = Utils.Label.create(this,"", 20, 0xff191919, 18, Gravity.RIGHT);
		homePossessionIcon = new Widget.ImageWidget(context);
		addView(homePossessionIcon);
	}

	/******************************************************************************/
	/* Measurement and Layout                                                     */

	@Override
	protected void doLayout(int displayWidth, int displayHeight) {
		int spaceX = Screen.ddpX(4);
		int spaceY = Screen.ddpY(2);

		int x = spaceX;
		int y = 0;
		// w starts as the width inside the side margins and shrinks as each side item is placed;
		// what is left becomes the title width. Both values are clamped at 0 for tiny views.
		int w = Math.max(displayWidth - (2 * spaceX), 0);
		int h = Math.max(displayHeight - (2 * spaceY), 0);

		// Half the display height is the line that every item is centred on vertically.
		int hw = displayHeight/2;
		// left and right are cursors moving inward from the visiting and home edges.
		int left = spaceX;
		int right = displayWidth - spaceX;

		int vW = 0;
		int vH = 0;
		//
		// Timeouts
		//
		if (visitingTimeoutsIcon.getVisibility() == View.VISIBLE) {
			// measure(0,0) uses UNSPECIFIED in both axes, so the icon reports its natural size.
			visitingTimeoutsIcon.measure(0,0);
			vW = visitingTimeoutsIcon.getMeasuredWidth();
			vH = visitingTimeoutsIcon.getMeasuredHeight();
			x = left;
			y = hw - (vH/2);
			visitingTimeoutsIcon.layout(x, y, x + vW, y + vH);

			left += vW;
		}

		if (homeTimeoutsIcon.getVisibility() == View.VISIBLE) {
			homeTimeoutsIcon.measure(0,0);
			vW = homeTimeoutsIcon.getMeasuredWidth();
			vH = homeTimeoutsIcon.getMeasuredHeight();
			right -= vW;
			x = right;
			y = hw - (vH/2);
			homeTimeoutsIcon.layout(x, y, x + vW, y + vH);
		}

		//
		// Logos
		//
		int logoFitSizeDefault	= (int)(h - (h * 0.30));
		int gutter				= (int)(logoFitSizeDefault * 0.33);

		int logoFitSize			= logoFitSizeDefault;
		int logoHeightMax		= logoFitSizeDefault / 2;

		if (visitingLogoIcon.getVisibility() == View.VISIBLE) {
			left = spaceX + gutter;
			x = left;
			y = hw - (logoHeightMax);

			visitingLogoIcon.layout(x, y, x + logoFitSize, y + logoFitSize);
			w -= (logoFitSize + gutter);
			left += logoFitSize;
		}

		if (homeLogoIcon.getVisibility() == View.VISIBLE) {
			// The home logo's left edge is set so its right edge sits one gutter in from the right
			// margin.
			right = displayWidth - spaceX - gutter - logoFitSize;
			x = right;
			y = hw - (logoHeightMax);

			homeLogoIcon.layout(x, y, x + logoFitSize, y + logoFitSize);
			w -= (logoFitSize + gutter);
		}

		//
		// Scores
		//
		int scoreW				= (int)(displayWidth * 0.1);
		int scoreHSpacing		= (2*spaceX);

		if (visitingScoreLabel.getVisibility() == View.VISIBLE) {
			visitingScoreLabel.measure(0,0);
			vH = visitingScoreLabel.getMeasuredHeight();
			left += scoreHSpacing;
			x = left;
			y = hw - (vH/2);
			visitingScoreLabel.layout(x, y, x + scoreW, y + vH);

			w -= (scoreW + scoreHSpacing);
			left += scoreW;
		}

		if (homeScoreLabel.getVisibility() == View.VISIBLE) {
			homeScoreLabel.measure(0,0);
			vH = homeScoreLabel.getMeasuredHeight();
			right -= (scoreHSpacing + scoreW);
			x = right;
			y = hw - (vH/2);
			homeScoreLabel.layout(x, y, x + scoreW, y + vH);

			w -= (scoreW + scoreHSpacing);
		}

		//
		// Possession
		//
		if (visitingPossessionIcon.getVisibility() == View.VISIBLE) {
			visitingPossessionIcon.measure(0,0);
			vW = visitingPossessionIcon.getMeasuredWidth();
			// Three extra dp are added to the icon's width, and that padded width is what w and
			// the cursor lose.
			vW += Screen.ddpX(3);
			vH = visitingPossessionIcon.getMeasuredHeight();
			x = left;
			y = hw - (vH/2);
			visitingPossessionIcon.layout(x, y, x + vW, y + vH);

			w -= vW;
			left += vW;
		}

		if (homePossessionIcon.getVisibility() == View.VISIBLE) {
			homePossessionIcon.measure(0,0);
			vW = homePossessionIcon.getMeasuredWidth();
			vW += Screen.ddpX(3);
			vH = homePossessionIcon.getMeasuredHeight();
			right -= vW;
			x = right;
			y = hw - (vH/2);
			homePossessionIcon.layout(x, y, x + vW, y + vH);

			w -= vW;
		}

		//
		// Title
		//
		titleLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
		int mH = titleLabel.getMeasuredHeight();
		x = left;
		y = hw - (mH/2);

		// The clock background is measured even when hidden so that lW and lH are set before the
		// visibility check.
		clockLayerIcon.measure(0,0);
		int lW = clockLayerIcon.getMeasuredWidth();
		int lH = clockLayerIcon.getMeasuredHeight();

		if (clockLayerIcon.getVisibility() == View.VISIBLE && clockLabel.getVisibility() == View.VISIBLE) {
			x = (displayWidth/2) - (lW/2);                    // Center horizontally
			// Puts the title (mH) above the layer (lH) so the pair is centred on hw. With hw 50,
			// mH 20 and lH 30, the layer top is 50 + 25 - 30 = 45. The title then starts at 25,
			// and the pair spans 25 to 75.
			y = hw + ((lH + mH)/2) - lH;                // Center under title

			clockLayerIcon.layout(x, y, x + lW, y + lH);
			int layerY = y;

			y -= mH;

			clockLabel.measure(0,0);
			int cW = clockLabel.getMeasuredWidth();
			int cH = clockLabel.getMeasuredHeight();

			// The clock text is centred inside its background layer on both axes.
			int cX = (lW/2) + x - (cW/2);        // Center horizontally
			int cY = (lH/2) + layerY - (cH/2);   // Center vertically

			clockLabel.layout(cX, cY, cX + cW, cY + cH);
		}

		// Without a clock, y is still hw - mH/2 from above, so the title alone is centred.
		titleLabel.layout(left, y, left + w, y + mH);
	}

	/******************************************************************************/

	public void updateIcons() {
		if (scoreData != null) {
			try {
				// getString throws when event_uuid is missing; the catch below then leaves the
				// logos unchanged.
				String eventUuid = scoreData.getString("event_uuid");
				GameEvents.GameEvent event = GameEvents.getInstance().getEvent(eventUuid);

				// Logos change only when the events store knows this event.
				if (event != null) {
					String visitingLogoUrl = event.getUrlAwayTeamLogo();
					String homeLogoUrl = event.getUrlHomeTeamLogo();

					visitingLogoIcon.update(visitingLogoUrl);
					homeLogoIcon.update(homeLogoUrl);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void updateOnGameChanged() {
		if(scoreData != null) {
			try {
				// baseUrl stays null when no config is loaded.
				String baseUrl = null;
				Configs.Config configs = Configs.getInstance().getConfig();
				if (configs != null) {
					baseUrl = configs.getContentBaseUrl();
				}

				String title = null;
				String clock = null;
				String homeScore = null;
				String visitingScore = null;

				boolean homePossesion = false;
				boolean visitingPossesion = false;

				JSONObject homePossesionData = null;
				JSONObject visitingPossesionData = null;

				JSONObject homeTeamTimeoutsData = null;
				JSONObject visitingTeamTimeoutsData = null;

				Game.GameSummary2 summary2 = Game.getInstance().getSummary2();
				// getJSONObject throws if "home" or "visiting" is absent, so no label or icon is
				// touched in that case.
				JSONObject homedata = scoreData.getJSONObject("home");
				JSONObject alldata = scoreData.getJSONObject("visiting");

				// With live summary data, scores, timeouts and possession come from it. Without
				// it, only title and clock come from the JSON: scores stay null, possession false
				// and timeouts data null.
				if (summary2 != null && summary2.hasData()) {
					Game.GameTeamSummary2 homeSummary2 = summary2.getHomeTeamSummary();
					// An empty summary score falls back to the JSON "score".
					if (homeSummary2.getScore().length() > 0) {
						homeScore = homeSummary2.getScore();
					} else {
						homeScore = homedata.optString("score");
					}

					JSONArray jsonTimeout = homedata.optJSONArray("timeouts");
					// The timeouts count indexes the JSON array: a count of 2 with 4 entries uses
					// entry 2. A count of 0, or one past the array's end, leaves the data null.
					if (jsonTimeout != null && homeSummary2.getTimeouts() > 0 && homeSummary2.getTimeouts() < jsonTimeout.length()) {
						homeTeamTimeoutsData = (JSONObject) jsonTimeout.get(homeSummary2.getTimeouts());
					}

					homePossesion = homeSummary2.isPossession();
					homePossesionData = homedata.optJSONObject("possesion");

					Game.GameTeamSummary2 visitingSummary2 = summary2.getVisitingTeamSummary();
					if (visitingSummary2.getScore().length() > 0) {
						visitingScore = visitingSummary2.getScore();
					} else {
						visitingScore = alldata.optString("score");
					}

					jsonTimeout = alldata.optJSONArray("timeouts");
					if (jsonTimeout != null && visitingSummary2.getTimeouts() > 0 && visitingSummary2.getTimeouts() < jsonTimeout.length()) {
						visitingTeamTimeoutsData = (JSONObject) jsonTimeout.get(visitingSummary2.getTimeouts());
					}

					visitingPossesion = visitingSummary2.isPossession();
					visitingPossesionData = alldata.optJSONObject("possesion");

					title = summary2.getTitle();
					clock = summary2.getClock();
				} else {
					title = Utils.JSON.optString(scoreData,"title",null);
					clock = Utils.JSON.optString(scoreData,"clock",null);
				}

				visitingScoreLabel.setText(visitingScore);
				// INVISIBLE keeps the icon out of doLayout, which only places VISIBLE items.
				visitingPossessionIcon.setVisibility(visitingPossesion ? View.VISIBLE : View.INVISIBLE);
				if (visitingPossesion) {
					visitingPossessionIcon.setData(visitingPossesionData, baseUrl,320,568,null);
					visitingPossessionIcon.update();
				}

				visitingTimeoutsIcon.setData(visitingTeamTimeoutsData, baseUrl, 320, 568, null);
				visitingTimeoutsIcon.update();

				titleLabel.setText(title);
				clockLabel.setText(clock);

				// The clock and its background are shown only for a non-empty clock, and doLayout
				// places them only when both are visible.
				boolean hasClock = (clock != null && clock.length() > 0);
				clockLayerIcon.setVisibility(hasClock ? View.VISIBLE : View.GONE);
				clockLabel.setVisibility(hasClock ? View.VISIBLE : View.GONE);

				homeScoreLabel.setText(homeScore);
				homePossessionIcon.setVisibility(homePossesion ? View.VISIBLE : View.INVISIBLE);

				if (homePossesion) {
					homePossessionIcon.setData(homePossesionData, baseUrl,320,568,null);
					homePossessionIcon.update();
				}

				homeTimeoutsIcon.setData(homeTeamTimeoutsData, baseUrl, 320, 568, null);
				homeTimeoutsIcon.update();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void update(JSONObject data) {
		// The data is stored first because both updates read scoreData. Logos come from the event,
		// and everything else from the summary or the JSON.
		this.scoreData = data;
		updateIcons();
		updateOnGameChanged();
	}
}
