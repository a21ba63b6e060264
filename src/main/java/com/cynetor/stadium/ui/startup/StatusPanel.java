/*
 * Startup screen that shows a splash image, a centered status message, an optional upgrade button
 * and a progress label with a progress bar. Every text setter goes through setContent, which
 * updates the texts, switches each child's visibility and lays the panel out again. doLayout
 * places each child by hand from the content size, and the upgrade button sits just below the
 * status label. onOrientationChanged picks the landscape or portrait splash bitmap, and initialize
 * also calls it once at the end. Taps on the upgrade button go to the Listener's onUpgrade when a
 * listener is set.
 */
package com.cynetor.stadium.ui.startup;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynetor.stadium.App;
import com.cynetor.stadium.BuildConfig;
import com.cynetor.stadium.R;
import com.cynetor.stadium.ui.controls.RoundedTextButtonControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

public class StatusPanel extends ContentPanel {

  /**
   * Callback for upgrade button taps. With no listener set, taps do nothing.
   */
  public interface Listener {
    void onUpgrade();
  }

  public ImageView m_IconView = null;
  public TextView m_StatusLabel = null;
  public TextView m_ProgressLabel = null;
  public ProgressBar m_ProgressBar = null;
  public RoundedTextButtonControl m_UpgradeBtn = null;

  /**
   * Read only when the button is clicked, so it can be set or replaced at any time after
   * construction.
   */
  protected Listener m_Listener = null;

  public StatusPanel(Context context) {
    super(context);
    initialize();
  }

  /**
   * Creates the children as icon, status label, progress label, progress bar and upgrade button,
   * then loads the splash bitmap that matches the current orientation.
   */
  protected void initialize() {

    m_IconView = Utils.Icon.create(this, ImageView.ScaleType.FIT_XY);

    // Light gray is the default; two build targets use a darker gray instead.
    int statusLabelColor = 0xffBFBFBF;
    if (BuildConfig.APP_TARGET == App.AppTarget.DISNEY ||
        BuildConfig.APP_TARGET == App.AppTarget.LIVE_NATION) {
      statusLabelColor = 0xff595959;
    }
    m_StatusLabel = Utils.Label.create(this, "", 22, statusLabelColor, 16, Gravity.CENTER, true);

    m_ProgressLabel = Utils.Label.create(this, "", 18, 0xffBFBFBF, 16, Gravity.CENTER, false);
    m_ProgressBar = Utils.Progress.create(this, 8);

    // The title starts empty; setContent sets the title and whether the button is visible.
    m_UpgradeBtn = new RoundedTextButtonControl(getContext(), "", 24, 0xffffffff, 0xff0180b3, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (m_Listener != null) {
          m_Listener.onUpgrade();
        }
      }
    });
    this.addView(m_UpgradeBtn);

    onOrientationChanged();
  }

  @Override
  protected void doLayout(int contentWidth, int contentHeight) {
    int x = 0;
    int y = 0;
    int w = contentWidth;
    int h = contentHeight;

    // The splash image extends up under the system status bar
    m_IconView.measure(
        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)

    );
    // The image is measured at h but laid out from minus the bar height down to h, so it is
    // bar-height taller than measured; FIT_XY stretches the bitmap to the laid-out box.
    m_IconView.layout(x, -getSystemStatusBarHeight(), x + w, y + h);

    // The label may use at most 4/5 of each dimension and is then centered by its measured size.
    // For example, w = 1000 gives an 800 limit, and a 600-wide label gets statusX = 200.
    int statusW = w * 4 / 5;
    int statusH = h * 4 / 5;
    int statusWidthSpec = MeasureSpec.makeMeasureSpec(statusW, MeasureSpec.AT_MOST);
    int statusHeightSpec = MeasureSpec.makeMeasureSpec(statusH, MeasureSpec.AT_MOST);
    m_StatusLabel.measure(statusWidthSpec, statusHeightSpec);
    statusW = m_StatusLabel.getMeasuredWidth();
    statusH = m_StatusLabel.getMeasuredHeight();
    int statusX = (w - statusW) / 2;
    int statusY = (h - statusH) / 2;
    m_StatusLabel.layout(statusX, statusY, statusX + statusW, statusY + statusH);


    // The width spans the content minus 25 ddp on each side; a height spec of 0 is UNSPECIFIED, so
    // the button picks its own height. Its top follows the status label's bottom, so it moves when
    // the status text changes height.
    int btnW = w - (Screen.ddpX(25) * 2);
    int btnH;
    m_UpgradeBtn.measure(MeasureSpec.makeMeasureSpec(btnW, MeasureSpec.EXACTLY), 0);
    btnW = m_UpgradeBtn.getMeasuredWidth();
    btnH = m_UpgradeBtn.getMeasuredHeight();
    int btnX = Screen.ddpX(25);
    int btnY = statusY + statusH + Screen.ddpX(25);
    m_UpgradeBtn.layout(btnX, btnY, btnX + btnW, btnY + btnH);


    // The label reuses the status label's width limit and is pinned near the bottom. With
    // progressH = 30, y is h - 40 in landscape and h - 45 in portrait.
    m_ProgressLabel.measure(statusWidthSpec, 0);
    int progressW = m_ProgressLabel.getMeasuredWidth();
    int progressH = m_ProgressLabel.getMeasuredHeight();
    int progressX = (w - progressW) / 2;
    int progressY = h - (m_Orientation == Configuration.ORIENTATION_LANDSCAPE ? progressH * 4 / 3 : progressH * 3 / 2);
    m_ProgressLabel.layout(progressX, progressY, progressX + progressW, progressY + progressH);

    // The bar is measured at its natural size and drawn at twice that size, centered horizontally.
    // A 40x40 bar becomes 80x80 with its top at h/2 + 80.
    m_ProgressBar.measure(0, 0);
    int progBarW = m_ProgressBar.getMeasuredWidth() * 2;
    int progBarH = m_ProgressBar.getMeasuredHeight() * 2;
    int progBarX = (w - progBarW) / 2;
    int progBarY = h / 2 + progBarH;
    m_ProgressBar.layout(progBarX, progBarY, progBarX + progBarW, progBarY + progBarH);
  }

  @Override
  public void onOrientationChanged() {
    int resId = (this.m_Orientation == Configuration.ORIENTATION_LANDSCAPE
            ? R.drawable.app_splash_landscape
            : R.drawable.app_splash_portrait
    );

    // If decoding returns null, the previous bitmap stays in place.
    Bitmap image = Utils.Image.decodeBitmapFromResource(getResources(), resId);
    if (image != null) {
      m_IconView.setImageBitmap(image);
    }
  }

  public void setStatusContent(String statusText) {
    setContent(statusText, null, null);
  }

  public void setStatusContent(String statusText, String buttonText) {
    setContent(statusText, buttonText, null);
  }

  /**
   * Clears the status text, so the splash image becomes visible and the button is hidden.
   */
  public void setProgressContent(String progressText) {
    setContent(null, null, progressText);
  }

  public void setListener(Listener listener) {
    m_Listener = listener;
  }

  /**
   * Each call resets all three areas. A null button or progress text hides that control, while the
   * status label just receives the null text. The splash shows only when statusText is null. The
   * no-argument doLayout then re-runs layout.
   */
  public void setContent(String statusText, String buttonText, String progressText) {
    m_StatusLabel.setText(statusText);
    m_ProgressLabel.setText(progressText);
    m_ProgressBar.setVisibility(progressText != null ? View.VISIBLE : View.GONE);
    m_IconView.setVisibility(statusText != null ? View.GONE : View.VISIBLE);
    m_UpgradeBtn.setTitle(buttonText);
    m_UpgradeBtn.setVisibility(buttonText == null ? View.GONE : View.VISIBLE);
    doLayout();
  }

  /**
   * First tries the platform's status_bar_height dimension. If that is missing or zero, it uses
   * the top of the hosting Activity's visible display frame. It returns 0 when both fail or the
   * context is not an Activity.
   */
  protected int getSystemStatusBarHeight() {
    int statusBarHeight = 0;

    if (statusBarHeight == 0) {
      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (resourceId > 0) {
        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
      }
    }

    if (statusBarHeight == 0) {
      Context context = this.getContext();
      Activity parentActivity = null;
      if (context != null && context instanceof Activity) {
        parentActivity = (Activity)context;
      }

      if (parentActivity != null) {
        Rect rectangle = new Rect();
        Window window = parentActivity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        statusBarHeight = rectangle.top;
      }
    }
    return statusBarHeight;
  }

}
