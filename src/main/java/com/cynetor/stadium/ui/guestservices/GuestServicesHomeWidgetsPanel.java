package com.cynetor.stadium.ui.guestservices;

import android.content.Context;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.ui.shared.WidgetsPanel;
import com.cynetor.stadium.ui.shared.WidgetsScrollPanel;

import org.json.JSONObject;

/**
 * Guest services home, built from the config's "guest_services" content panel. Its widgets' actions
 * (dial, text, email, other apps, report a problem) go to the panel listener.
 */
public class GuestServicesHomeWidgetsPanel extends WidgetsScrollPanel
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
            contentData = (config != null) ? config.getContentPanel("guest_services") : null;
            initContent();
        }
    };

    public GuestServicesHomeWidgetsPanel(Context context, JSONObject contentData, WidgetsPanel.WidgetsPanelListener widgetsPanelListener)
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
    public static GuestServicesHomeWidgetsPanel create(Context context, WidgetsPanel.WidgetsPanelListener widgetsPanelListener)
    {
        Configs.Config config = Configs.getInstance().getConfig();
        JSONObject contentData = (config != null) ? config.getContentPanel("guest_services") : null;
        return new GuestServicesHomeWidgetsPanel(context, contentData, widgetsPanelListener);
    }
}
