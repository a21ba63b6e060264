package com.cynetor.stadium.ui.explore;

import android.content.Context;

import com.cynetor.stadium.ui.shared.ConfigWidgetsScrollPanel;
import com.cynetor.stadium.ui.shared.WidgetsPanel;

/**
 * Explore home, built from the config's "explore" content panel. Its widgets' actions (top picks,
 * stadium maps, points of interest, users) go to the panel listener.
 */
public class ExploreHomeWidgetsPanel extends ConfigWidgetsScrollPanel
{
    public ExploreHomeWidgetsPanel(Context context, WidgetsPanel.WidgetsPanelListener widgetsPanelListener)
    {
        super(context, "explore", widgetsPanelListener);
    }

    public static ExploreHomeWidgetsPanel create(Context context, WidgetsPanel.WidgetsPanelListener widgetsPanelListener)
    {
        return new ExploreHomeWidgetsPanel(context, widgetsPanelListener);
    }
}
