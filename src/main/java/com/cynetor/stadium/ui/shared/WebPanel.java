package com.cynetor.stadium.ui.shared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Tracker;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.explore.ExploreMapsPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import org.json.JSONObject;

public class WebPanel extends ContentPanel {

    private WebView webView;
    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    public WebPanel(Context context, Object data) {
        super(context);

        // Any non-JSONObject data leaves the panel empty with m_HeaderBar null, which doLayout
        // checks before touching the views.
        JSONObject content = null;
        if (data != null && data instanceof JSONObject) {
            content = (JSONObject) data;
        }

        if (content != null) {

            // Both keys are optional: a null title means the page's own title is shown after
            // loading, and a null url means nothing is loaded.
            final String url = Utils.JSON.optString (content, "url", null);
            final String title = Utils.JSON.optString (content, "title", null);

            WidgetHeaderBar headerBar = HeaderBar.create(this, "");
            headerBar.backBtnListener = new OnClickListener (){
                @Override
                public void onClick (View view) {
                    // The header back button first steps back through web history; only when none
                    // is left does it hide the keyboard and close the owning content panel.
                    if (! webViewConsumedBackPress()) {
                        if (((WidgetHeaderBar) m_HeaderBar).getContentPanel() != null) {
                            Utils.Keyboard.hide(view);
                            ((WidgetHeaderBar) m_HeaderBar).getContentPanel ().closePanel ();
                        }
                    }
                }
            };
            m_HeaderBar = headerBar;

            webView = new WebView(context);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    CyneTorLog.e (this, description + failingUrl);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith ("cynetor://")) {
                        int pos = url.indexOf ("=");
                        if (pos > 0) {
                            String qrCode = url.substring (pos+1);
                            if (qrCode != null) {
                                Tracker.getInstance ().trackUser (qrCode);
                                Tracker.UserLocationInfo location = Tracker.getInstance().getCurrentTrackUserData();

                                if (location != null && location.getMapId() != null && !location.getMapId ().equals ("")) {
                                    pushContentPanel(new ExploreMapsPanel (getContext (), location));
                                }
                            }
                        }
                    }else {
                        // Every other URL is loaded into this same WebView, and returning true for
                        // all URLs keeps navigation inside the panel.
                        view.loadUrl(url);
                    }
                    return true;
                }

                @Override
                public void onPageFinished (WebView view, String url) {
                    // A configured title takes priority over the page's own title, and the header
                    // text is reset on each finished page.
                    final String pageTitle = view.getTitle ();
                    ((WidgetHeaderBar)m_HeaderBar).getTitleView ().setText (title != null ? title : pageTitle);
                    // May be LoadStarted could be better ?
                    Analytics.getInstance().send(
                            Analytics.Categories.NOTIFICATIONS,
                            Analytics.Actions.INVOKE_WEB_PANEL,
                            new Analytics.Property[]{new Analytics.Property(Analytics.Properties.URL, url)}
                    );
                }
            });
            webView.setWebChromeClient (new WebChromeClient () {
                @Override
                public void onProgressChanged(WebView view, int newProgress){
                    super.onProgressChanged(view, newProgress);
                    CyneTorLog.i(this, "Progress: "+newProgress);
                    // The spinner shows for any progress below 100 and hides at 100.
                    progressBar.setVisibility(newProgress < 100 ? VISIBLE : GONE);
                }

                @Override
                public boolean onConsoleMessage (ConsoleMessage consoleMessage) {
                    CyneTorLog.i (this, consoleMessage.toString());
                    return super.onConsoleMessage (consoleMessage);
                }
            });
            addView(webView);

            // The progress bar is created before loadUrl, so onProgressChanged has a bar to
            // update.
            progressBar = Utils.Progress.create(this, 0, android.R.attr.progressBarStyleInverse);

            if (url != null) {
                Tracker.getInstance ().unTrackUser ();
                webView.loadUrl(url);
            }
        }
    }

    @Override
    protected void doLayout (int width, int height) {
        super.doLayout (width, height);
        if (m_HeaderBar == null)
            return; // no page data: nothing was built

        int pad = 0;
        int x = pad;
        int y = pad;
        int w = width;
        int h = height;

        // The header takes the top strip and the WebView fills the rest, e.g. height 800 with a
        // 100px header puts the WebView at y=100 with height 700, clamped to 0 if the header is
        // taller.
        int headerHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout (x, y, x + w, y + headerHeight);
        y += headerHeight;
        h -= headerHeight;
        h = Math.max(h, 0);

        webView.layout(x, y, x + w, y + h);

        // The bar is measured at its natural size and centred over the WebView area, not over the
        // whole panel.
        progressBar.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int pw = progressBar.getMeasuredWidth();
        int ph = progressBar.getMeasuredHeight();
        int px = x + (w - pw) / 2;
        int py = y + (h - ph) / 2;
        progressBar.layout(px, py, px + pw, py + ph);
    }

    private boolean webViewConsumedBackPress () {
        boolean consumed = false;
        if (webView != null) {
            if (webView.canGoBack ()) {
                // Loading is stopped before going back, so the pending page does not finish over
                // the previous one.
                webView.stopLoading ();
                webView.goBack ();
                consumed = true;
            }
        }
        return consumed;
    }

    @Override
    public boolean onBackPressed () {
        // The system back key uses the same order as the header button: web history first, then
        // the base panel's handling.
        boolean navigationConsumed = webViewConsumedBackPress ();
        if (! navigationConsumed) {
            navigationConsumed = super.onBackPressed ();
        }

        return navigationConsumed;
    }
}
