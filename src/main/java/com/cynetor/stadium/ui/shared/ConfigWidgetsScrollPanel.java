/*
 * Keeps a widgets scroll panel in step with one named content panel of the current config. The
 * constructor builds it from that panel as found at creation. While the panel is active, a config
 * update looks the panel up again by name and rebuilds the content.
 */
package com.cynetor.stadium.ui.shared;

import android.content.Context;

import com.cynetor.stadium.data.Configs;

import org.json.JSONObject;

/**
 * Widgets built from one of the config's content panels, rebuilt when the config is updated.
 */
public class ConfigWidgetsScrollPanel extends WidgetsScrollPanel
{
    protected String m_PanelName;

    protected Configs.Listener configsListener = new Configs.Listener()
    {
        @Override
        public void onConfigsUpdated()
        {
            // Looked up by name again, not kept, because the update may bring a different config
            // object; null when no config is loaded.
            contentData = getContentPanel(m_PanelName);
            initContent();
        }
    };

    public ConfigWidgetsScrollPanel(Context context, String panelName, WidgetsPanel.WidgetsPanelListener widgetsPanelListener)
    {
        super(context, getContentPanel(panelName), widgetsPanelListener);
        // Set after super returns, so it is null while the superclass constructor runs; only the
        // update listener reads it.
        m_PanelName = panelName;
    }

    /**
     * Null with no config loaded; the panel is then built empty.
     */
    protected static JSONObject getContentPanel(String panelName)
    {
        Configs.Config config = Configs.getInstance().getConfig();
        return (config != null) ? config.getContentPanel(panelName) : null;
    }

    @Override
    public void activate()
    {
        super.activate();
        if (Configs.getInstance() != null)
        {
            Configs.getInstance().addListener(configsListener);
        }
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        if (Configs.getInstance() != null)
        {
            Configs.getInstance().removeListener(configsListener);
        }
    }
}
