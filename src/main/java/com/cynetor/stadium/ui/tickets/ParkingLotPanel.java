/*
 * Full-screen panel that shows a zoomable parking map below a header bar. The named constructor
 * builds the map URL from the lot name and the configured content base URL. The image is loaded
 * into the control only on activate, and layout gives the control all the space below the header.
 */
package com.cynetor.stadium.ui.tickets;

import android.content.Context;
import android.view.View;

import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.ui.controls.ZoomableImageControl;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;

public class ParkingLotPanel extends ContentPanel {

  protected ZoomableImageControl m_ImageControl;

  /**
   * Stays null when there is no name, no config or no base URL, and is passed to update as is.
   */
  protected String m_ImageUrl = null;
  protected String m_Name;

  public ParkingLotPanel(Context context) {
    super(context);
    create();
  }

  public ParkingLotPanel(Context context, String name) {
    super(context);
    m_Name = name;
    Configs.Config config;
    if (Configs.getInstance() != null && (config = Configs.getInstance().getConfig()) != null) {
      String baseUrl = config.getContentBaseUrl();
      if (name != null && baseUrl != null) {
        // Spaces in the name become underscores. For "Lot A" this gives baseUrl +
        // "parking_map_lot_a.webp".
        // Lowercasing covers only the file name; the base URL is kept as configured.
        m_ImageUrl = baseUrl + ("parking_map_" + name.replace(" ", "_") + ".webp").toLowerCase();
      } else {
        m_ImageUrl = null;
      }
    }

    create();
  }

  /**
   * Shared by both constructors and run after m_ImageUrl is set.
   */
  protected void create() {
    this.setBackgroundColor(m_BackgroundColor);

    m_HeaderBar = HeaderBar.create(this, "Parking Lot Directions");

    m_ImageControl = new ZoomableImageControl(getContext());
    this.addView(m_ImageControl);
  }

  @Override
  public void activate() {
    super.activate();

    // The image loads after the base activation, then the panel is laid out again at its current
    // size.
    m_ImageControl.update(m_ImageUrl);
    this.doLayout(getWidth(), getHeight());
  }

  @Override
  public void deactivate() {
    super.deactivate();
  }

  @Override
  protected void doLayout(int contentWidth, int contentHeight) {
    int x = 0;
    int y = 0;
    int w = contentWidth;
    int h = contentHeight;

    // Adding y has no effect because y is 0 here. The leftover height is clamped to zero, so a
    // header taller than the panel gives the image control no height.
    int headerBarH = y + Screen.ddpY(m_HeaderBar.m_ContentHeight);
    m_HeaderBar.layout(x, y, x + w, y + headerBarH);

    y += headerBarH;
    h = Math.max(h - headerBarH, 0);

    int parkingX = x;
    int parkingY = y;
    int parkingW = w;
    int parkingH = h;
    // The image control fills the remaining area exactly.
    m_ImageControl.measure(
        MeasureSpec.makeMeasureSpec(parkingW, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(parkingH, MeasureSpec.EXACTLY));

    m_ImageControl.layout(parkingX, parkingY, parkingX + parkingW, parkingY + parkingH);
  }
}
