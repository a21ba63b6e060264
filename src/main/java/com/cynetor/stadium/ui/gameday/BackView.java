package com.cynetor.stadium.ui.gameday;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.controls.ImageButtonControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

/**
 * Back face of a game-day card, shown as a popup over the cards. A header band at the top holds a
 * title, a subtitle and the close button at its right end; subclasses place their content in
 * layoutContent, below m_HeaderHeight.
 */
public class BackView extends ContentPanel {
	protected static final int outerGutterX = 20;
	protected static final int headerHeight = 80;
	protected static final int closeButtonSize = 44;

	protected int m_CardType;

	protected TextView m_TitleLabel;
	protected TextView m_SubTitle;
	protected ImageButtonControl m_CloseButton;

	// Pixel sizes, set on every layout before layoutContent runs.
	protected int m_HeaderHeight = Screen.ddpY(headerHeight);
	protected int m_CloseButtonHeight = Screen.ddpY(closeButtonSize);

	public BackView(Context context, int cardType) {
		super(context, 0xF2191919);
		m_CardType = cardType;

		m_TitleLabel = Utils.Label.create(this, "", 24, Color.WHITE, 18, Gravity.LEFT, true);
		m_SubTitle = Utils.Label.create(this, "", 20, 0xFFBFBFBF, 6, Gravity.LEFT, true);

		m_CloseButton = ImageButtonControl.create(this, R.drawable.welcome_popover_close_button, new OnClickListener() {
			@Override
			public void onClick(View v) {
				closePanel();
			}
		});
	}

	public int getCardType() {
		return m_CardType;
	}

	@Override
	protected void doLayout(int width, int height) {
		m_HeaderHeight = Screen.ddpY(headerHeight);
		m_CloseButtonHeight = Screen.ddpY(closeButtonSize);

		// The header starts at the top edge; only the sides get a gutter.
		int x = Screen.ddpX(outerGutterX);
		int y = 0;
		int w = Math.max(width - 2 * x, 0);
		int h = height;

		int closeX = x + w - m_CloseButtonHeight;
		int closeY = y + (m_HeaderHeight - m_CloseButtonHeight) / 2;
		m_CloseButton.measure(MeasureSpec.makeMeasureSpec(m_CloseButtonHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(m_CloseButtonHeight, MeasureSpec.EXACTLY));
		m_CloseButton.layout(closeX, closeY, closeX + m_CloseButtonHeight, closeY + m_CloseButtonHeight);

		layoutContent(x, y, w, h);
	}

	/**
	 * Places the title and subtitle in the header band, left of the close button.
	 */
	protected void layoutContent(int x, int y, int w, int h) {
		int textW = Math.max(w - m_CloseButtonHeight, 0);
		boolean hasSubTitle = m_SubTitle.getText().length() > 0;

		m_TitleLabel.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
		int titleH = m_TitleLabel.getMeasuredHeight();

		m_SubTitle.measure(MeasureSpec.makeMeasureSpec(textW, MeasureSpec.AT_MOST), 0);
		int subTitleH = hasSubTitle ? m_SubTitle.getMeasuredHeight() : 0;

		int gapY = hasSubTitle ? Screen.ddpY(4) : 0;
		int itemY = y + (m_HeaderHeight - titleH - gapY - subTitleH) / 2;

		m_TitleLabel.layout(x, itemY, x + textW, itemY + titleH);
		itemY += titleH + gapY;
		m_SubTitle.layout(x, itemY, x + textW, itemY + subTitleH);
	}
}
