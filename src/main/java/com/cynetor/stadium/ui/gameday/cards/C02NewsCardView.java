/*
 * Shows the newest news item as a full-card image, or a status message while there is no news list
 * yet. activate seeds the list from the News singleton's cache. onCardDidShow, and onResume while
 * the card is shown, send a search request to the environment's cluster host. didLoad replaces the
 * list, and updateContentList redraws from its first item. deactivate cancels a pending request.
 * The info button appears only when that first item has back-side text, and tapping it opens a
 * back view for the same item.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.News;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.OAuth;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.ImageControl;
import com.cynetor.stadium.ui.gameday.CardView;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONObject;

public class C02NewsCardView extends CardView {
    //-----------------------------------------------------------
    public C02NewsCardView(Context context)
    {
        // Card type number 2 is handed to CardView.
        super(context, 2);
        // Field initializers run after the super call and before this line, so this moves the info
        // button after any children those initializers added and keeps it drawn above them.
        infoButton.bringToFront();
    }

    //-----------------------------------------------------------
    public static CardView createInstance(Context context, Object sourceItem)
    {
        // we don't use source item in news case.
        return new C02NewsCardView(context);
    }

    //-----------------------------------------------------------
    @Override
    protected void layoutContent(int x, int y, int w, int h)
    {
        super.layoutContent(x, y, w, h);

        // Screen.ddpX and ddpY scale the padding. The Math.max clamps keep sizes at zero or more
        // when the card is smaller than twice the padding; for example, w 300 with padding 6 gives
        // contentWidth 288.
        int paddingLeft = Screen.ddpX(6);
        int left = x + paddingLeft;
        int contentWidth = Math.max(w - paddingLeft * 2, 0);
        int topPadding = Screen.ddpY(6);
        int top = y + topPadding;
        int contentHeight = Math.max(h - topPadding * 2, 0);

        // The multiplication happens before the integer division, so 288 gives 288*4/5 = 230.
        int maxWidth = contentWidth * 4/5; // take 4/5
        // AT_MOST lets the label wrap within 4/5 of the width. A height spec of 0 is UNSPECIFIED,
        // so the label takes its natural height for that width.
        m_StatusView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), 0);
        int statusWidth = m_StatusView.getMeasuredWidth();
        int statusHeight = m_StatusView.getMeasuredHeight();
        // The label is centred both ways inside the content area.
        int statusLeft = left + (contentWidth - statusWidth)/2;
        int statusTop = top + (contentHeight - statusHeight)/2;
        m_StatusView.layout(statusLeft, statusTop, statusLeft + statusWidth, statusTop + statusHeight);
        // The image always fills the whole padded content area, behind the label.
        m_ImageView.layout(left, top, left + contentWidth, top + contentHeight);

        // progress is centered above the text layer, which takes the lower third of the inner area
        int outerPaddingX = Screen.ddpX(10);
        int innerWidth = Math.max(contentWidth - outerPaddingX * 2, 0);
        int outerPaddingY = Screen.ddpY(10);
        int innerHeight = Math.max(contentHeight - outerPaddingY * 2, 0);
        // With contentHeight 288 and a padding of 10, innerHeight is 268 and the text layer is
        // round(88.44) = 88.
        int textLayerHeight = Math.round(innerHeight * 0.33f);

        // A spec of 0 in both directions is UNSPECIFIED, so the spinner reports its natural size.
        m_LoadProgress.measure(0, 0);
        int progressWidth = m_LoadProgress.getMeasuredWidth();
        int progressHeight = m_LoadProgress.getMeasuredHeight();

        int progressX = left + outerPaddingX + (innerWidth - progressWidth)/2;
        // Continuing the example with a spinner 48 high: (268 - 88 - 48)/2 = 66 below the inner
        // top. The clamp stops the spinner from rising above the inner top when there is no room.
        int progressY = top + outerPaddingY + Math.max(innerHeight - textLayerHeight - progressHeight, 0)/2;
        m_LoadProgress.layout(progressX, progressY, progressX + progressWidth, progressY + progressHeight);
    }

    //-----------------------------------------------------------
    @Override
    public void activate()
    {
        super.activate();

        // If News has no instance, the current list is kept and nothing is redrawn.
        if (News.getInstance() != null) {
            m_News = News.getInstance().getList();
            updateContentList();
        }
    }

    //-----------------------------------------------------------
    @Override
    public void deactivate()
    {
        super.deactivate();

        // A cancelled Volley request does not deliver its response, so didLoad will not touch the
        // card after it is deactivated.
        if (m_Request != null) {
            m_Request.cancel();
            m_Request = null;
        }
    }

    //-----------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
        // Only refetch when the card is on screen; hidden cards wait for onCardDidShow.
        if (cardShown) {
            refetchContent();
        }
    }

    //-----------------------------------------------------------
    @Override
    public void onPanelDidShow()
    {
        super.onPanelDidShow();
    }

    //-----------------------------------------------------------
    @Override
    public void onCardDidShow()
    {
        super.onCardDidShow();
        refetchContent();
    }

    //-----------------------------------------------------------
    protected void refetchContent()
    {
        // Both the environment's cluster host and the user's OAuth provider are required. If
        // either is missing, no request is made and the list stays as it was.
        final Environments.Environment env = Environments.getInstance().getEnvironment();
        String host = env != null ? env.getESClusterHost() : null;
        final OAuth user = User.getInstance().getUserAuthProvider();

        if (host != null && user != null) {
            // The host is joined without a separator, so it is expected to end with a slash. The
            // query asks for up to 100 hits sorted by updated_at.
            String url = String.format("%snews_card/levis/_search?size=100&sort=updated_at", host);
            m_Request = new Http.JsonRequest(url, user, new Response.Listener<Http.ObjectQueryResponse>() {
                @Override
                public void onResponse(Http.ObjectQueryResponse response) {
                    didLoad(response);
                }
            });
            Requests.getInstance().getQueue().add(m_Request);
        }
    }

    //-----------------------------------------------------------
    protected void didLoad(Http.ObjectQueryResponse response)
    {
        // Cleared first so that deactivate has nothing left to cancel once the response has
        // arrived.
        m_Request = null;
        // Only a 200 response replaces the list. Any other code leaves the previous news and image
        // in place.
        if (response.getResponseCode() == 200) {
            JSONObject dataObj = response != null ? response.getObject() : null;
            m_News = News.List.fromJSON(dataObj);
            updateContentList();
        }
    }

    //-----------------------------------------------------------
    protected void updateContentList()
    {
        News.NewsItem newsItem = null;
        // A null list means nothing has loaded yet. An empty but non-null list leaves the image
        // and info button as they were.
        if (m_News == null) {
            m_StatusView.setText("Waiting for the first piece of news to be published");
            infoButton.setVisibility(View.GONE);
        }

        else {
            // Only the first item of the list is displayed.
            m_StatusView.setText(null);
            if (m_News.size() > 0) {
                newsItem = m_News.get(0);
            }
            if (newsItem != null) {
                m_ImageView.update(newsItem.getFrontImageUrl());
                // The back side counts as present when any of title, subtitle or content is
                // non-empty.
                boolean hasBack = (newsItem.getBackTitle() != null && newsItem.getBackTitle().length() > 0) ||
                                  (newsItem.getBackSubTitle() != null && newsItem.getBackSubTitle().length() > 0) ||
                                  (newsItem.getBackContent() != null && newsItem.getBackContent().length() > 0);
                infoButton.setVisibility(hasBack ? View.VISIBLE : View.GONE);
            }
        }
    }

    //-----------------------------------------------------------
    @Override
    protected void didInfo()
    {
        Environments.Environment env = Environments.getInstance().getEnvironment();
        // The popup needs a named environment and a loaded list. It opens for item 0, the same
        // item that updateContentList shows on the front.
        if (env != null && env.getName() != null && m_News != null) {
            News.NewsItem newsItem = null;
            if (m_News.size() > 0) {
                newsItem = m_News.get(0);
            }
            if (newsItem != null) {
                m_ContentStack.showPopupPanel(new C02NewsBackView(getContext(), newsItem));
            }
        }
    }

    /**
     * The request in flight, set by refetchContent and cleared by didLoad or deactivate.
     */
    protected Http.JsonRequest m_Request = null;
    /**
     * The last list taken from the News cache or from a 200 response; null until one arrives.
     */
    protected News.List m_News = null;
    protected ImageControl m_ImageView = ImageControl.create(this, ImageView.ScaleType.CENTER_CROP);
    protected TextView m_StatusView = Utils.Label.create(this, "", 20, 0xFF000000, 6, Gravity.CENTER, true);
    /**
     * The spinner is created with GONE visibility.
     */
    protected ProgressBar m_LoadProgress = Utils.Progress.create(this, View.GONE);

}
