/*
 * Shows a game-day card for the next event's parking passes. It draws a background picture chosen
 * by lot type, then either a QR code for a single pass or a circled count for several, along with
 * the lot, event time and lots-open text, and two buttons to store and find a parking spot.
 * getAvailableSourceItems gathers the valid tickets into one source item, and createInstance turns
 * that item into the card. updateContent rebuilds every shown value; it runs on construction, on
 * activate, and whenever the Tickets or GameEvents singletons notify the listener registered
 * between activate and deactivate. The two buttons share one JSON string in Settings: markSpot
 * writes it from the current location and findSpot reads it back to open navigation.
 */
package com.cynetor.stadium.ui.gameday.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Meridian;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.stadium.Seat;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.controls.RoundedTextButtonControl;
import com.cynetor.stadium.ui.explore.ExploreStadiumNavigatePanel;
import com.cynetor.stadium.ui.gameday.CardView;
import com.cynetor.stadium.ui.tickets.TicketDetailPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class C09ParkingStaticCardView extends CardView {

    /**
     * One listener instance is kept so that deactivate removes exactly the object activate added;
     * each notification re-runs updateContent.
     */
    protected DataActivity.Listener m_DataListner;

    /**
     * Tickets shown by the card; null until the two-argument constructor assigns it, and
     * updateContent treats null as zero passes.
     */
    protected Tickets.List m_Tickets;
    protected ImageView m_BackImageView;

    protected TicketDetailPanel.QRCodeView m_QRCodeView;

    protected TextView m_DescriptionView;
    protected View m_QuantityIcon;
    protected TextView m_QuantityView;
    protected TextView m_LotView;
    protected TextView m_OpenLotsView;

    protected RoundedTextButtonControl m_SetSpotBtn;
    protected RoundedTextButtonControl m_FindSpotBtn;

    /**
     * Returns new instance of the Card View
     * @param context
     * @param sourceItem
     * @return
     */
    public static CardView createInstance(Context context, Object sourceItem) {
        // Any source that is not a Tickets.List, including null, yields a card with no tickets.
        Tickets.List tickets = (sourceItem != null && sourceItem instanceof Tickets.List ? (Tickets.List)sourceItem : null);
        return new C09ParkingStaticCardView(context, tickets);
    }

    /**
     * Returns null if there are no available source items for this card
     * @return
     */
    public static ArrayList<?> getAvailableSourceItems() {
        GameEvents.GameEvent event = GameEvents.getInstance().getNextEvent();
        Tickets.List tickets = Tickets.getInstance().getTicketsList(2,
                event, Tickets.Ticket.TicketState.VALID);
        // Returns null rather than an empty list when there are no matching tickets; otherwise the
        // whole list becomes a single source item, so one card covers all passes.
        ArrayList<Object> result = null;
        if (tickets != null && tickets.size() > 0) {
            result = new ArrayList<>();
            result.add(tickets);
        }
        return result;
    }

    /**
     * Constructs new instance of the card view
     * @param context
     */
    public C09ParkingStaticCardView(Context context) {
        super(context, 9);

        m_DataListner = new DataActivity.Listener() {
            @Override
            public void onStatusChanged() {
                updateContent();
            }
        };

        m_BackImageView = Utils.Icon.create(this, ImageView.ScaleType.CENTER_CROP);

        m_QRCodeView = TicketDetailPanel.QRCodeView.create(this);

        // White circle behind the pass count, shown in place of the QR code when there are several
        // passes.
        ShapeDrawable quantityCircleDrowable = new ShapeDrawable(new OvalShape());
        quantityCircleDrowable.getPaint().setColor(Color.WHITE);
        m_QuantityIcon = Utils.Layer.create(this, quantityCircleDrowable);
        m_QuantityView = Utils.Label.create(this, "", 32, 0xFF191919, 18, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, true);

        String btnTitle = "Mark My Spot";
        m_SetSpotBtn = new RoundedTextButtonControl(context,
                btnTitle, !Screen.isSmall() ? 24 : 17, Color.WHITE, 0xFF0180B3, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        markSpot();
                    }
                });
        // Button content height is 60 on regular screens and 30 on small ones, matching the
        // smaller text size chosen above.
        m_SetSpotBtn.m_ContentH = !Screen.isSmall() ? 60 : 30;
        addView(m_SetSpotBtn);

        btnTitle = "Find My Spot";
        m_FindSpotBtn = new RoundedTextButtonControl(context,
                btnTitle, !Screen.isSmall() ? 24 : 17, Color.WHITE, 0xFF0180B3, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findSpot();
            }
        });
        m_FindSpotBtn.m_ContentH = !Screen.isSmall() ? 60 : 30;
        addView(m_FindSpotBtn);

        m_LotView = Utils.Label.create(this, "", !Screen.isSmall() ? 32 : 23, Color.WHITE, 18);
        m_DescriptionView = Utils.Label.create(this, "", !Screen.isSmall() ? 24 : 17, Color.WHITE, 18, true);
        m_OpenLotsView = Utils.Label.create(this, "", !Screen.isSmall() ? 20 : 16, Color.WHITE, 6, true);

        // Raises the inherited info button above the views added in this constructor so it stays
        // visible and tappable.
        infoButton.bringToFront();

        // Tapping the count badge does the same as tapping the info button.
        m_QuantityIcon.setOnClickListener(infoClickListener);

        // When reached through the two-argument constructor, m_Tickets is still unassigned here,
        // so the tickets appear only after a later updateContent, such as the one in activate.
        updateContent();
    }

    /**
     * Constructs new instance of the card view
     * @param context
     */
    public C09ParkingStaticCardView(Context context, Tickets.List tickets) {
        this(context);
        m_Tickets = tickets;
    }

    @Override
    protected void layoutContent(int x, int y, int w, int h) {
        super.layoutContent(x, y, w, h);

        // The pane is inset by a gutter on each side; the buttons stack at its bottom, the
        // background image fills the rest, and the QR code or badge plus three labels are centered
        // over the image.
        int paneGutterX = Screen.ddpX(6);
        int paneX = x + paneGutterX;
        int paneW = Math.max(w - paneGutterX * 2, 0);
        int paneGutterY = Screen.ddpY(6);
        int paneY = y + paneGutterY;
        int paneH = Math.max(h - paneGutterY * 2, 0);

        int innerGutterY = paneGutterY;

        int buttonW = paneW - paneGutterX * 2;

        // measure(0, 0) passes UNSPECIFIED specs, so each button reports its natural height.
        m_SetSpotBtn.measure(0, 0);
        int ssBtnH = m_SetSpotBtn.getMeasuredHeight();
        m_FindSpotBtn.measure(0, 0);
        int fsBtnH = m_FindSpotBtn.getMeasuredHeight();
        int buttonsHeight = ssBtnH + fsBtnH + innerGutterY;

        int backImageH = paneH - buttonsHeight;
        m_BackImageView.layout(paneX, paneY, paneX + paneW, paneY + backImageH);

        int buttonsY = paneY + backImageH + innerGutterY;

        // Example: paneW 300, paneH 500 and 120 px of buttons give backImageH 380; the smallest
        // side is 300, so qrSize becomes 180 and the code sits 60 px in from the pane's left edge.
        int qrSize = Math.min(paneW, Math.min(paneH, backImageH));
        qrSize = qrSize * 3/5;
        int qrCodeSize = qrSize;
        m_QRCodeView.measure(View.MeasureSpec.makeMeasureSpec(qrCodeSize, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(qrCodeSize, View.MeasureSpec.EXACTLY));

        // Uses the size the view reports after measuring rather than assuming the requested
        // square.
        qrCodeSize = m_QRCodeView.getMeasuredWidth();
        int qrCodeH = m_QRCodeView.getMeasuredHeight();
        int qrCodeX = paneX + (paneW - qrCodeSize) / 2;
        // The top offset is a quarter of the horizontal spare space; with the numbers above the
        // code starts 30 px below the pane top.
        int qrCodeY = paneY + (paneW - qrCodeSize) / 4;
        m_QRCodeView.layout(qrCodeX, qrCodeY, qrCodeX + qrCodeSize, qrCodeY + qrCodeH);

        // The badge uses the same size formula but half the spare width as its top offset, 60 px
        // in the example, so it forms a centered square.
        int qSize = Math.min(paneW, Math.min(paneH, backImageH));
        qSize = qSize * 3/5;
        int qLeft = paneX + (paneW - qSize) / 2;
        int qTop = paneY + (paneW - qSize) / 2;
        m_QuantityIcon.layout(qLeft, qTop, qLeft + qSize, qTop + qSize);
        m_QuantityView.measure(0, 0);
        int qtySize = m_QuantityView.getMeasuredWidth();
        int qtyHeight = m_QuantityView.getMeasuredHeight();
        // Centers the count text inside the circle, both horizontally and vertically.
        int qtyLeft = qLeft + (qSize - qtySize) / 2;
        int qtyTop = qTop + (qSize - qtyHeight) / 2;
        m_QuantityView.layout(qtyLeft, qtyTop, qtyLeft + qtySize, qtyTop + qtyHeight);

        m_LotView.measure(0, 0);
        int lotSize = m_LotView.getMeasuredWidth();
        int lotHeight = m_LotView.getMeasuredHeight();
        // The description is limited to the pane width with AT_MOST so it cannot extend past the
        // pane.
        m_DescriptionView.measure(View.MeasureSpec.makeMeasureSpec(paneW, View.MeasureSpec.AT_MOST), 0);
        int descrptionSize = m_DescriptionView.getMeasuredWidth();
        int descriptionHeight = m_DescriptionView.getMeasuredHeight();
        m_OpenLotsView.measure(0, 0);
        int openLotsHeight = m_OpenLotsView.getMeasuredHeight();
        int openLotSize = m_OpenLotsView.getMeasuredWidth();

        int infoTex2GutterY = Screen.ddpY(0);

        // The labels are stacked below the QR code's measured bounds even when that view is GONE,
        // so their position does not depend on whether the code or the badge is showing.
        paneY = qrCodeY + qrCodeH + innerGutterY;
        int lotLeft = paneX + (paneW - lotSize) / 2;
        m_LotView.layout(lotLeft, paneY, lotLeft + lotSize, paneY + lotHeight);
        paneY += lotHeight + infoTex2GutterY;
        int descriptionLeft = paneX + (paneW - descrptionSize) / 2;
        m_DescriptionView.layout(descriptionLeft, paneY, descriptionLeft + descrptionSize, paneY + descriptionHeight);
        paneY += descriptionHeight + infoTex2GutterY;
        int openLotLeft = paneX + (paneW - openLotSize) / 2;
        m_OpenLotsView.layout(openLotLeft, paneY, openLotLeft + openLotSize, paneY + openLotsHeight);

        // Buttons get an extra gutter on each side; buttonW is paneW minus both gutters, so they
        // are centered, with ddpY(2) between them.
        int btnX = paneX + paneGutterX;
        int btnY = buttonsY;
        m_SetSpotBtn.layout(btnX, btnY, btnX + buttonW, btnY + ssBtnH);
        btnY += ssBtnH + Screen.ddpY(2);
        m_FindSpotBtn.layout(btnX, btnY, btnX + buttonW, btnY + fsBtnH);
    }

    /**
     * Listens for window activation
     */
    @Override
    public void activate() {
        super.activate();

        m_QRCodeView.activate();
        // Registers on both data sources and refreshes, since data may have changed while the card
        // was inactive.
        Tickets.getInstance().addListener(m_DataListner);
        GameEvents.getInstance().addListener(m_DataListner);

        updateContent();
    }

    /**
     * Listens for window deactivation
     */
    @Override
    public void deactivate() {
        super.deactivate();

        m_QRCodeView.deactivate();
        // Removes the same listener from both sources so an inactive card receives no updates.
        Tickets.getInstance().removeListener(m_DataListner);
        GameEvents.getInstance().removeListener(m_DataListner);
    }

    protected void updateContent() {
        // The pass count picks the display mode: exactly 1 shows the QR code, more than 1 shows
        // the count badge, and 0 shows neither.
        int qtyTix = (m_Tickets != null ? m_Tickets.size() : 0);
        GameEvents.GameEvent event = (qtyTix > 0 ? m_Tickets.get(0).getGameEvent() : null);
        // Seat, lot and QR details are read only when there is exactly one pass.
        Tickets.Ticket ticket = (qtyTix == 1 ? m_Tickets.get(0) : null);
        Seat seat = (ticket != null ? ticket.getSeat() : null);

        String lotName = (ticket != null ? ticket.getParkingLotName() : null);
        String lotSection = (ticket != null ? ticket.getParkingLotSection() : null);
        String lot = null;
        // Prefers "<name> Lot <section>", so "North" and "B" give "North Lot B"; otherwise falls
        // back to the seat section, and otherwise null clears the label.
        if (lotName != null && lotSection != null) {
            lot = String.format("%s Lot %s", lotName, lotSection);
        } else if (seat != null) {
            lot = seat.getSection();
        }
        // Settles on the type shared by all tickets and ignores tickets of type 0; [0,3,3] gives
        // 3, while [3,4] resets to 0 at the first mismatch, and 0 selects whatever image
        // getCardImageId returns for that value.
        int lotType = 0;
        if (m_Tickets != null) {
            for (Tickets.Ticket item : m_Tickets) {
                if (item.getParkingLotType() != 0) {
                    if (lotType == 0) {
                        lotType = item.getParkingLotType();
                    } else if (lotType != item.getParkingLotType()) {
                        lotType = 0;
                        break;
                    }
                }
            }
        }
        int imgResId = Tickets.Ticket.ParkingLotType.getCardImageId(lotType);
        m_BackImageView.setImageResource(imgResId);

        String qrCodeData = null;
        String qrCodeWarn = null;
        if (ticket != null) {
            qrCodeData = ticket.getQRCodeData();
            qrCodeWarn = ticket.getQRCodeWarning();
        }
        // Without exactly one ticket the QR view receives nulls, and it is hidden below anyway.
        m_QRCodeView.setQRBarcode(qrCodeData, qrCodeWarn);
        // Count text is two lines: 3 gives "3\nPASSES", 1 gives "1\nPASS", and 0 gives
        // "0\nPASSES".
        m_QuantityView.setText(String.format("%d\n%s", qtyTix, qtyTix != 1 ? "PASSES" : "PASS"));

        m_LotView.setText(lot);

        // Without an event, the lots-open and description labels keep whatever text they held
        // before.
        if (event != null) {
            String str = "";
            if (event.getLotsOpen() != null) {
                str = "Lots Open: " + event.getLotsOpen();
            }
            m_OpenLotsView.setText(str);

            // NFL events show short name and time; others use "date @ time", then "@time", then
            // the date alone, which may be null.
            if (event.isNFL()) {
                str = String.format("%s @ %s", event.getShortName(), event.getTimeString());
                m_DescriptionView.setText(str);
            } else {
                if (event.getDateString() != null && event.getTimeString() != null) {
                    m_DescriptionView.setText(String.format("%s @ %s", event.getDateString(), event.getTimeString()));
                } else if (event.getTimeString() != null) {
                    m_DescriptionView.setText("@" + event.getTimeString());
                } else {
                    m_DescriptionView.setText(event.getDateString());
                }
            }
        }

        m_QRCodeView.setVisibility(qtyTix == 1 ? VISIBLE : GONE);
        m_QuantityIcon.setVisibility(qtyTix > 1 ? VISIBLE : GONE);
        m_QuantityView.setVisibility(qtyTix > 1 ? VISIBLE : GONE);

        // Only the button color changes when no spot is stored; findSpot itself returns without
        // action in that case.
        boolean disableFindSpotBtn = Settings.getInstance().getParkSpot() == null;
        int btnColor = disableFindSpotBtn ? 0xFF6A6A6A :  0xFF0180B3;
        m_FindSpotBtn.setBackColor(btnColor);
    }

    private void markSpot() {
        // The failure text is replaced only when Settings returns a non-null spot after storing.
        String message = "Cannot store your parking spot at this time.";
        MeridianLocation location = Meridian.getInstance().getLocation();
        if (location != null) {
            try {
                // The map id under "key" and the point under "x" and "y" form the format findSpot
                // parses back.
                JSONObject obj = new JSONObject();
                obj.put("key", location.getMap().getId());
                obj.put("x", location.getPoint().x);
                obj.put("y", location.getPoint().y);
                Settings.getInstance().setParkSpot(JSONObjectInstrumentation.toString(obj));

                if (Settings.getInstance().getParkSpot() != null) {
                    message = "Your parking spot has been stored.";
                }

            } catch (JSONException e) {
                // When building the JSON fails or there is no location, any previously stored spot
                // is cleared, so the Find button turns grey.
                Settings.getInstance().setParkSpot(null);
            }
        } else {
            Settings.getInstance().setParkSpot(null);
        }

        // Refreshes before showing the dialog so the Find button color already reflects the new
        // state.
        updateContent();

        showMarkSpotMessage(message);

    }

    private void showMarkSpotMessage(String msg) {
        // A null message shows nothing; markSpot always passes a non-null one.
        if (msg != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.getContext());
            String title = "Levi's\u00ae Stadium";

            alert.setTitle(title);
            alert.setMessage(msg);

            // The OK button only dismisses the dialog.
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.show();
        }
    }

    private void findSpot() {
        String info = Settings.getInstance().getParkSpot();
        if (info != null) {
            try {
                // optString and optDouble do not throw on missing keys: a missing "key" yields an
                // empty string and a missing coordinate yields NaN.
                JSONObject obj = JSONObjectInstrumentation.init(info);

                com.valrorio.meridian.editor.EditorKey key = Meridian.getInstance().mapKeyForIdentifier(obj.optString("key"));
                float x = (float) obj.optDouble("x");
                float y = (float) obj.optDouble("y");
                PointF point = new PointF(x, y);
                MeridianLocation destination = new MeridianLocation();
                destination.setMap(key);
                destination.setPoint(point);

                // If there is no main panel, nothing happens; otherwise the game-day panel is
                // hidden and a navigation panel to the stored point is pushed onto the content
                // stack.
                MainPanel mainPanel = MainActivity.getInstance().getMainFrame().getMainPanel();
                if (mainPanel != null) {
                    Context context = this.getContext();
                    ExploreStadiumNavigatePanel explorePanel = new ExploreStadiumNavigatePanel(context, null, destination,
                            65535);

                    mainPanel.hideGameDayPanel();
                    mainPanel.getContentPanelStack().push(explorePanel);
                }
            } catch (JSONException e) {
                // can't get location coordinates
            }
        }
    }
}
