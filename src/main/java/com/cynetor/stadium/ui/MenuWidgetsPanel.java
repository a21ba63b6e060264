/*
 * Shows the "menu" content panel from the current configuration as a scrolling list of widgets. It
 * rebuilds the list whenever the configuration is updated. The config listener is attached only
 * between activate and deactivate. buildContent turns each typed JSON entry into an activated
 * widget and lays out the result once.
 */
package com.cynetor.stadium.ui;

import android.content.Context;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.controls.widgets.WidgetHelper;
import com.cynetor.stadium.ui.shared.WidgetsPanel;
import com.cynetor.stadium.ui.shared.WidgetsScrollPanel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuWidgetsPanel extends WidgetsScrollPanel {

	protected Configs.Listener m_ConfigsListener = new Configs.Listener() {
		// Reads the menu section again on each update; with no config loaded, the content becomes
		// null before initContent rebuilds.
		@Override
		public void onConfigsUpdated() {
			Configs.Config config = Configs.getInstance().getConfig();
			contentData = (null != config ? config.getContentPanel("menu") : null);
			initContent();
		}
	};

	public MenuWidgetsPanel(Context context, JSONObject contentData,
			WidgetsPanel.WidgetsPanelListener widgetsPanelListener) {
		super(context, contentData, widgetsPanelListener);
	}

	//
	// life cycle
	//
	@Override
	public void activate() {
		super.activate();

		if (Configs.getInstance() != null)
			Configs.getInstance().addListener(m_ConfigsListener);
	}

	@Override
	public void deactivate() {
		super.deactivate();

		if (Configs.getInstance() != null)
			Configs.getInstance().removeListener(m_ConfigsListener);
	}

	@Override
	protected void buildContent(JSONArray contentWidgets, String contentUrl) {

		JSONObject obj;

		// parse scrollWidget, then build views
		for (int i = 0; i < contentWidgets.length(); i++) {

			// Entries that are not objects are skipped. An entry with no "type" string throws
			// JSONException, which skips only that entry. Widgets that WidgetHelper cannot create
			// are left out, and each created widget is activated before it is added.
			obj = contentWidgets.optJSONObject(i);
			if (null != obj) {
				try {
					String type = obj.getString("type");
					if (null != type) {

						// create widget by type
						Widget widget = WidgetHelper.createWidget(getContext(), obj, contentUrl, widgetListener);
						if (null != widget) {// widget is recognized,

							// activate widget, then add views
							widget.activate();
							contentView.addView(widget);

						}
					}
				} catch (JSONException e) {
				}
			}
		}

		// Layout runs once after the loop, even when no widgets were added.
		doLayout();
	}

	//
	// factory
	//
	public static MenuWidgetsPanel create(Context context, WidgetsPanel.WidgetsPanelListener widgetsPanelListener) {
		// Same lookup as the config listener: with no config loaded, the panel is built with null
		// content data.
		Configs.Config config = Configs.getInstance().getConfig();
		JSONObject object = (null != config ? config.getContentPanel("menu") : null);

		return new MenuWidgetsPanel(context, object, widgetsPanelListener);
  	}

}
