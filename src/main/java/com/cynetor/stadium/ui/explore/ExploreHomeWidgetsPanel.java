package com.cynetor.stadium.ui.explore;

import android.content.Context;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.ui.shared.WidgetsPanel;
import com.cynetor.stadium.ui.shared.WidgetsScrollPanel;

import org.json.JSONObject;

/**
 * Explore home, built from the config's "explore" content panel. Its widgets' actions (top picks,
 * stadium maps, points of interest, users) go to the panel listener.
 */
public class ExploreHomeWidgetsPanel extends WidgetsScrollPanel
{
    /**
     * A configs update re-reads the content panel and rebuilds the widgets.
     */
    protected Configs.Listener configsListener = new Configs.Listener()
    {
        @Override
        public void onConfigsUpdated()
        {
            Configs.Config config = Configs.getInstance().getConfig();
            contentData = (config != null) ? config.getContentPanel("explore") : null;
            initContent();
        }
    };

    public ExploreHomeWidgetsPanel(Context context, JSONObject contentData, WidgetsPanel.WidgetsPanelListener widgetsPanelListener)
    {
        super(context, contentData, widgetsPanelListener);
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

    /**
     * With no config loaded, the panel is built with null content.
     */
    public static ExploreHomeWidgetsPanel create(Context context, WidgetsPanel.WidgetsPanelListener widgetsPanelListener)
    {
        Configs.Config config = Configs.getInstance().getConfig();
        JSONObject contentData = (config != null) ? config.getContentPanel("explore") : null;
        return new ExploreHomeWidgetsPanel(context, contentData, widgetsPanelListener);
    }
}
