/*
 * Base for panels built from a JSON content description: a "heading" object sets up the header
 * bar, and a "content" object gives a background colour and a "data" array of widget entries. Each
 * activate rebuilds everything through initContent. initContent clears the old content, resolves a
 * base URL, sets up the header, applies the background, then calls buildContent. Subclasses supply
 * the container through setBackColor, clearContent and buildContent. The widget actions they wire
 * to widgetListener reach the panel's WidgetsPanelListener. The static create methods look up the
 * description by content source name in Configs and always build a WidgetsScrollPanel.
 */
package com.cynetor.stadium.ui.shared;

import android.content.Context;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

abstract public class WidgetsPanel extends ContentPanel {

    public interface WidgetsPanelListener {
        void onWidgetsPanelAction (WidgetsPanel panel, Widget widget, String actionName, Object actionData);
    }

    protected WidgetsPanelListener widgetsPanelListener;
    protected JSONObject contentData;

    /**
     * Shared by every widget a subclass creates; actions are dropped when no panel listener is
     * set.
     */
    protected Widget.ActionListener widgetListener = new Widget.ActionListener() {
        @Override
        public void onAction(Widget widget, Widget.WidgetAction action) {
            if (widgetsPanelListener != null) {
                String actionName = action.m_Name;
                JSONObject actionData = action.m_Params;

                // Actions without a name are not forwarded to the listener
                if (actionName != null) {
                    WidgetsPanel.this.widgetsPanelListener.onWidgetsPanelAction (
                            WidgetsPanel.this, widget, actionName, actionData);
                }
            }
        }
    };

    public WidgetsPanel (Context context, JSONObject contentData, WidgetsPanelListener widgetsPanelListener) {
        super(context);

        this.contentData = contentData;
        // The header starts with an empty title and is filled from the "heading" data when
        // initContent runs.
        m_HeaderBar = HeaderBar.create(this, "");
        this.widgetsPanelListener = widgetsPanelListener;
    }

    @Override
    protected void doLayout (int width, int height) {
        super.doLayout(width, height);

        int pd = 0;

        int x = pd;
        int y = pd;
        int w = width;

        int hdrHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout (x, y, x + w, y + hdrHeight);
    }

    @Override
    public void activate() {
        super.activate();

        // Content is cleared and rebuilt on every activation, not only the first.
        initContent();
    }

    @Override
    public void deactivate() {
        super.deactivate();

    }

    protected void initHeaderBar (JSONObject headingData, String baseUrl) {
        initHeaderBar(m_HeaderBar, headingData, baseUrl);
    }

    /**
     * The heading rules, shared with FragmentsPanel.
     */
    public static void initHeaderBar (HeaderBar headerBar, JSONObject headingData, String baseUrl) {
        if (headingData == null) {
            // Without heading data the header keeps a zero content height, so subclasses start
            // their content at the top.
            headerBar.m_ContentHeight = 0;
        }
        else {
            // Any non-null heading requires the bar to be a WidgetHeaderBar; "title",
            // "title-icon", "left" and "right" are each applied only when present.
            WidgetHeaderBar widgetHeaderBar = (WidgetHeaderBar) headerBar;

            JSONObject jdata = headingData.optJSONObject("title");
            if (jdata != null) {
                widgetHeaderBar.initTitleText(jdata);
            }

            jdata = headingData.optJSONObject("title-icon");
            if (jdata != null) {
                widgetHeaderBar.initTitleIcon (jdata, baseUrl);
            }

            jdata = headingData.optJSONObject("left");
            if (jdata != null) {
                widgetHeaderBar.initLeftButton(jdata, baseUrl);
            }

            jdata = headingData.optJSONObject("right");
            if (jdata != null) {
                widgetHeaderBar.initRightButton(jdata, baseUrl);
            }

            // Determine our content height
            jdata = headingData.optJSONObject("size");
            if (jdata != null) {
                // The "h" value is truncated to an int, e.g. 48.6 becomes 48, and a "size" object
                // without "h" gives 0.
                headerBar.m_ContentHeight = (int) Utils.JSON.optDouble(jdata, "h", 0.0);
            }
            else {
                // With a heading but no "size", the header gets a default content height of 70.
                headerBar.m_ContentHeight = 70;
            }
        }
        // Raised in every case so the header is drawn above the content view added after it.
        headerBar.bringToFront();
    }

    protected abstract void setBackColor (int color);
    protected abstract void clearContent ();
    protected abstract void buildContent (JSONArray contentList, String baseUrl);

    protected void initContent() {
        clearContent ();

        if (contentData != null) {
            // The current background stays in use unless "content.back.color" is given, and no
            // colour is applied at all when "content" is absent.
            int backColor = m_BackgroundColor;
            String baseUrl = contentData.optString("content_base_url", null);
            if (baseUrl == null) {
                // A panel's own "content_base_url" wins; otherwise the global config's base URL is
                // used, and it stays null if there is no config.
                baseUrl = Configs.getInstance() != null && Configs.getInstance().getConfig() != null ? Configs.getInstance().getConfig().getContentBaseUrl() : null;
            }

            JSONObject jdata = contentData.optJSONObject("heading");
            initHeaderBar(jdata, baseUrl);
            jdata = contentData.optJSONObject("content");
            if (jdata != null) {
                JSONObject attr = jdata.optJSONObject ("back");
                if (attr != null) {
                    backColor = Utils.Colors.getColor (attr.optString("color"));
                }
                setBackColor (backColor);

                JSONArray dataList = jdata.optJSONArray("data");
                // Widgets are built only when both the data array and a base URL exist; otherwise
                // the content area stays empty after clearing.
                if (dataList != null && baseUrl != null) {
                    buildContent(dataList, baseUrl);
                }
            }
        }
    }

    /**
     * Returns null unless range is a JSONObject. A content source missing from the config still
     * yields a panel, just with null content data.
     */
    public static WidgetsPanel create (Context context, Object range, WidgetsPanelListener widgetsPanelListener) {
        WidgetsPanel widgetsPanel = null;
        if (range instanceof JSONObject) {
            String contentSourceName = ((JSONObject) range).optString("content_source");
            JSONObject contentData = null;
            Configs.Config config = Configs.getInstance ().getConfig();
            if (config != null) {
                contentData = config.getContentPanel (contentSourceName);
            }

            // Both factories build the scroll variant, never a WidgetsListPanel.
            widgetsPanel = new WidgetsScrollPanel(context, contentData, widgetsPanelListener);
        }

        return widgetsPanel;
    }

    public static WidgetsPanel create(Context context, String contentSourceName, WidgetsPanelListener widgetsPanelListener) {
        JSONObject contentData = null;
        Configs.Config config = Configs.getInstance().getConfig();
        if (config != null) {
            contentData = config.getContentPanel (contentSourceName);
        }

        return new WidgetsScrollPanel(context, contentData, widgetsPanelListener);
    }

}
