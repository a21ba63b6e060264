package com.cynetor.stadium.ui.guestservices;

import android.content.Context;

import com.cynetor.stadium.ui.shared.ConfigWidgetsScrollPanel;
import com.cynetor.stadium.ui.shared.WidgetsPanel;

/**
 * Guest services home, built from the config's "guest_services" content panel. Its widgets' actions
 * (dial, text, email, other apps, report a problem) go to the panel listener.
 */
public class GuestServicesHomeWidgetsPanel extends ConfigWidgetsScrollPanel
{
    public GuestServicesHomeWidgetsPanel(Context context, WidgetsPanel.WidgetsPanelListener widgetsPanelListener)
    {
        super(context, "guest_services", widgetsPanelListener);
    }

    public static GuestServicesHomeWidgetsPanel create(Context context, WidgetsPanel.WidgetsPanelListener widgetsPanelListener)
    {
        return new GuestServicesHomeWidgetsPanel(context, widgetsPanelListener);
    }
}
