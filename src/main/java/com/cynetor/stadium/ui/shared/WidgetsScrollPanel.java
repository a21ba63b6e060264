/*
 * A WidgetsPanel that stacks its widgets vertically in a LinearLayout inside a ScrollView. Each
 * entry with a "type" is turned into a Widget view by WidgetHelper.createWidget and added in array
 * order. Panel activation and deactivation are passed on to every child Widget. clearContent
 * deactivates the widgets before removing them.
 */
package com.cynetor.stadium.ui.shared;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cynetor.stadium.ui.controls.widgets.Widget;
import com.cynetor.stadium.ui.controls.widgets.WidgetHelper;
import com.cynetor.stadium.utils.Screen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetsScrollPanel extends WidgetsPanel {

  protected ScrollView scrollView;
  protected LinearLayout contentView;

  public WidgetsScrollPanel (Context context, JSONObject contentData, WidgetsPanelListener widgetsPanelListener) {
        super (context, contentData, widgetsPanelListener);

    scrollView = new ScrollView (getContext());
    contentView = new LinearLayout (getContext());
    contentView.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    contentView.setOrientation(LinearLayout.VERTICAL);
    contentView.setPadding(0, 0, 0, 0);
    scrollView.addView (contentView);
    addView(scrollView);
  }

  @Override
  protected void doLayout (int width, int height) {
        super.doLayout(width, height);

    int pd = 0;
    int x = pd;
    int y = pd;
    int w = width;
    int h = height;

    int hdrHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
    y += hdrHeight;
    h -= hdrHeight;
    h = Math.max(h, 0);

    // The column is measured at the exact width with unspecified height, so it gets its full
    // natural height and the ScrollView can scroll past the visible area.
    contentView.measure (View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    // The column sits at 0,0 in the ScrollView's own coordinates, while the ScrollView itself is
    // placed below the header.
    contentView.layout(0, 0, w, contentView.getMeasuredHeight());
    scrollView.layout(x, y, x + w, y + h);
  }

  @Override
  public void activate() {
    super.activate ();

    // super.activate rebuilds the content first, so the widgets activated here are the freshly
    // built ones.
    for (int i=0; i<contentView.getChildCount(); i++) {
      View item = contentView.getChildAt (i);
      if (item instanceof Widget)
        ((Widget)item).activate ();
    }
  }

  @Override
  public void deactivate() {
    super.deactivate ();

    for (int i=0; i<contentView.getChildCount(); i++) {
      View item = contentView.getChildAt (i);
      if (item instanceof Widget)
        ((Widget)item).deactivate ();
    }
  }

  @Override
  protected void setBackColor (int color) {
    setBackgroundColor (color);
    contentView.setBackgroundColor (color);
  }

  @Override
  protected void clearContent () {
    // Each widget is deactivated before removal, so widgets leaving on a rebuild get the same
    // deactivate call as on panel deactivation.
    for (int i=0; i<contentView.getChildCount(); i++) {
      View item = contentView.getChildAt (i);
      if (item instanceof Widget) {
        ((Widget)item).deactivate ();
      }
    }
    contentView.removeAllViews ();
  }

  @Override
  protected void buildContent (JSONArray dataList, String baseUrl) {
    for (int i=0; i<dataList.length(); i++) {
      JSONObject data = dataList.optJSONObject(i);
      if (data != null) {
        try {
          String type = data.getString("type");
          if (type != null) {
            // Entries without "type" are skipped through the JSONException, and a null result from
            // createWidget is not added.
            Widget widget = WidgetHelper.createWidget (getContext(), data, baseUrl, this.widgetListener);
            if (widget != null) {
              contentView.addView(widget);
            }
          }
        }
        catch (JSONException e) {

        }
      }
    }
    doLayout ();
  }
}
