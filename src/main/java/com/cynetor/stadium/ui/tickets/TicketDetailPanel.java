/*
 * Shows one ticket or parking pass and lets the user transfer it or cancel a pending transfer. The
 * panel keeps the barcode and, on activation and on each Tickets change, re-reads the current
 * ticket from Tickets; updateTicket then runs updateContent, which sets every label, the QR image
 * and which buttons show. Transfer and cancel each send one JSON request, with m_Request allowing
 * only one at a time. Each response handler updates the captured ticket's transfer status, asks
 * Tickets to refresh and redraws the panel. The QR bitmap exists only between activate and
 * deactivate.
 */
package com.cynetor.stadium.ui.tickets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.controls.ButtonControl;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ListItem;
import com.cynetor.stadium.ui.gameday.cards.C06TicketStaticCardView;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ticket or parking pass: its code as a QR image, the event, the seat (or lot) and the
 * transfer actions the ticket allows (transfer, or cancel a pending transfer).
 */
public class TicketDetailPanel extends ContentPanel
{
    /**
     * OuterGutterX goes through Screen.ddpX for the column's side padding; the Y values are the
     * heights handed to ListItem.Spacing.create.
     */
    protected static final int OuterGutterX = 20;
    protected static final int OuterGutterY = 20;
    protected static final int InnerGutterY = 10;

    protected Tickets.Ticket m_Ticket;
    /**
     * Null until updateTicket takes it from the ticket when the panel was not given one.
     */
    protected GameEvents.GameEvent m_GameEvent;
    /** Barcode from a command param; the ticket is looked up once Tickets has its list. */
    protected String m_Barcode;

    protected ScrollView m_ContentScrollView;
    protected LinearLayout m_ContentLayoutView;
    protected TicketImageView m_ImageView;
    protected TextView m_EventView;
    protected TextView m_DateView;
    protected TextView m_GatesView;
    protected C06TicketStaticCardView.SeatView m_SeatView;
    protected TextView m_LotView;
    protected TextView m_BarcodeView;
    protected TextView m_StateView;
    protected TextView m_StatusLabel;
    protected ButtonControl m_TransferButton;
    protected ButtonControl m_CancelTransferButton;

    /**
     * Set when a transfer or cancel request is queued and cleared by its response handler or by
     * deactivate; while it is non-null, sendTransfer and sendCancelTransfer return without
     * sending.
     */
    protected Http.JsonRequest m_Request;

    public TicketDetailPanel(Context context, Tickets.Ticket ticket, GameEvents.GameEvent gameEvent)
    {
        super(context);
        m_Ticket = ticket;
        m_GameEvent = gameEvent;
        // Kept apart from the ticket so updateTicket can fetch the current copy from Tickets after
        // a reload.
        m_Barcode = (ticket != null) ? ticket.getBarcode() : null;
        create();
    }

    /**
     * Command 40: the param is a JSONObject with the ticket's "barcode", or a Tickets.Ticket.
     */
    public TicketDetailPanel(Context context, Object param)
    {
        super(context);
        // Any other param, or a JSONObject without "barcode", leaves both ticket and barcode null,
        // and the panel shows "Loading..." or "Ticket not found".
        if (param instanceof Tickets.Ticket) {
            m_Ticket = (Tickets.Ticket) param;
            m_Barcode = m_Ticket.getBarcode();
        } else if (param instanceof JSONObject) {
            m_Barcode = Utils.JSON.optString((JSONObject) param, "barcode", null);
        }
        create();
    }

    protected void create()
    {
        // The views are added to the column top to bottom in the order created here, and
        // updateContent hides the ones a ticket does not use.
        m_HeaderBar = HeaderBar.create(this, "Ticket");

        m_ContentScrollView = new ScrollView(getContext());
        m_ContentLayoutView = new LinearLayout(getContext());
        m_ContentLayoutView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        m_ContentLayoutView.setOrientation(LinearLayout.VERTICAL);
        // The scroll view fills the area under the header bar, and this column inside it is
        // measured at its natural height in doLayout.
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);
        m_ContentScrollView.addView(m_ContentLayoutView);
        addView(m_ContentScrollView);

        m_ImageView = new TicketImageView(getContext());
        m_ContentLayoutView.addView(m_ImageView);

        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        // Only this inner column is padded, so the ticket image above it runs edge to edge.
        ll.setPadding(Screen.ddpX(OuterGutterX), 0, Screen.ddpX(OuterGutterX), 0);
        m_ContentLayoutView.addView(ll);

        ListItem.Spacing.create(ll, InnerGutterY);
        m_EventView = Utils.Label.create(ll, "", 24, 0xFF191919, 18, Gravity.CENTER, true);
        m_DateView = Utils.Label.create(ll, "", 20, 0xFF191919, 6, Gravity.CENTER, true);
        m_GatesView = Utils.Label.create(ll, "", 18, 0xFF595959, 6, Gravity.CENTER, true);
        ListItem.Spacing.create(ll, InnerGutterY);

        m_SeatView = C06TicketStaticCardView.SeatView.create(ll);
        m_LotView = Utils.Label.create(ll, "", 28, 0xFF191919, 18, Gravity.CENTER, true);

        ListItem.Spacing.create(ll, InnerGutterY);
        m_BarcodeView = Utils.Label.create(ll, "", 18, 0xFF595959, 6, Gravity.CENTER, true);
        m_StateView = Utils.Label.create(ll, "", 20, 0xFFAA0000, 18, Gravity.CENTER, true);
        ListItem.Spacing.create(ll, OuterGutterY);

        m_TransferButton = ButtonControl.create(ll, "Transfer", m_TransferClickListener);
        m_CancelTransferButton = ButtonControl.create(ll, "Cancel Transfer", m_CancelTransferClickListener);
        ListItem.Spacing.create(ll, InnerGutterY);
        m_StatusLabel = Utils.Label.create(ll, "", 18, 0xFFBFBFBF, 6, Gravity.CENTER, true);
        ListItem.Spacing.create(ll, OuterGutterY);
    }

    @Override
    public void activate()
    {
        super.activate();
        // The QR view is activated before updateTicket runs, so the setQRBarcode call inside
        // updateContent can build the bitmap straight away.
        m_ImageView.m_QRCodeView.activate();
        if (Tickets.getInstance() != null)
            Tickets.getInstance().addListener(m_TicketsListener);
        updateTicket();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        m_ImageView.m_QRCodeView.deactivate();
        if (Tickets.getInstance() != null)
            Tickets.getInstance().removeListener(m_TicketsListener);
        // Dropping the request also clears the m_Request guard, so a transfer or cancel can be
        // sent after the panel is shown again.
        if (m_Request != null) {
            m_Request.cancel();
            m_Request = null;
        }
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int x = 0, y = 0;
        int w = contentWidth, h = contentHeight;

        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(x, y, x + w, y + headerBarHeight);
        y += headerBarHeight;
        h = Math.max(h - headerBarHeight, 0);

        m_ContentScrollView.layout(x, y, x + w, y + h);
        // A height spec of 0 is UNSPECIFIED mode, so the column takes its full content height and
        // the scroll view scrolls over anything past h.
        m_ContentLayoutView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
        m_ContentLayoutView.layout(0, 0, w, m_ContentLayoutView.getMeasuredHeight());
    }

    /**
     * Takes the current copy of the ticket from Tickets (a reload replaces the objects), then
     * refreshes the views.
     */
    protected void updateTicket()
    {
        Tickets tickets = Tickets.getInstance();
        // When the lookup finds nothing, for example while Tickets is still loading, the previous
        // m_Ticket is kept.
        Tickets.Ticket current = (tickets != null && m_Barcode != null) ? tickets.getTicket(m_Barcode) : null;
        if (current != null)
            m_Ticket = current;
        // The event is taken only once, and only when the panel was not built with one.
        if (m_Ticket != null && m_GameEvent == null)
            m_GameEvent = m_Ticket.getGameEvent();
        updateContent();
    }

    protected void updateContent()
    {
        Tickets.Ticket ticket = m_Ticket;
        GameEvents.GameEvent event = m_GameEvent;
        // Parking is true only for a non-null ticket, so the parking branches below can call
        // ticket methods without a null check.
        boolean parking = (ticket != null) && (ticket.getType() == Tickets.Ticket.Type.Park);

        m_HeaderBar.getTitleView().setText(parking ? "Parking Pass" : "Ticket");

        // QR code: the ticket's QR data, or its barcode when it has none.
        String qrData = null;
        String qrWarning = null;
        if (ticket != null) {
            // With neither QR data nor a display barcode, qrData is null and the QR view shows no
            // image.
            qrData = (ticket.getQRCodeData() != null) ? ticket.getQRCodeData() : ticket.getDisplayBarcode();
            qrWarning = ticket.getQRCodeWarning();
        }
        m_ImageView.m_QRCodeView.setQRBarcode(qrData, qrWarning);
        m_ImageView.m_BackImageView.setImageResource(parking
                ? Tickets.Ticket.ParkingLotType.getHeadingImageId(ticket.getParkingLotType())
                : R.drawable.ticket_detail_top);

        // Event
        String eventText = (ticket != null) ? ticket.getEventName() : null;
        String dateText = (ticket != null) ? ticket.getEventDate() : null;
        String gatesText = null;
        if (event != null) {
            // An NFL event with both teams shows "Home VS Away". Otherwise the event's own name
            // replaces the ticket's name.
            if (event.isNFL() && event.getHomeTeam() != null && event.getAwayTeam() != null)
                eventText = event.getHomeTeam().getName() + " VS " + event.getAwayTeam().getName();
            else
                eventText = event.getEventName();

            // With a date string D and a time string T this gives "D @ T". With only D it gives D,
            // and with no date the ticket's own date text stays.
            if (event.getDateString() != null && event.getTimeString() != null)
                dateText = String.format("%s @ %s", event.getDateString(), event.getTimeString());
            else if (event.getDateString() != null)
                dateText = event.getDateString();

            // Parking passes show when the lots open, and tickets show when the gates open. With
            // no time, the line is hidden.
            String open = parking ? event.getLotsOpen() : event.getGatesOpen();
            if (open != null)
                gatesText = (parking ? "Lots Open: " : "Gates Open: ") + open;
        }
        m_EventView.setText(eventText);
        m_DateView.setText(dateText);
        m_GatesView.setText(gatesText);
        m_GatesView.setVisibility(gatesText != null ? View.VISIBLE : View.GONE);

        // Seat for game tickets, lot for parking passes
        m_SeatView.setSeat(ticket != null ? ticket.getSeat() : null, false);
        // The seat row shows only for a game ticket that has a seat; the lot row below is its
        // parking counterpart.
        m_SeatView.setVisibility(!parking && ticket != null && ticket.getSeat() != null ? View.VISIBLE : View.GONE);
        String lotText = null;
        if (parking) {
            lotText = ticket.getParkingLotDisplayName();
            // The built name is used only when there is no display name. A lot name "North" with
            // section "B" gives "North Lot B".
            if (lotText == null || lotText.length() == 0) {
                lotText = ticket.getParkingLotName() + " Lot";
                if (ticket.getParkingLotSection() != null)
                    lotText += " " + ticket.getParkingLotSection();
            }
        }
        m_LotView.setText(lotText);
        m_LotView.setVisibility(lotText != null ? View.VISIBLE : View.GONE);

        m_BarcodeView.setText((ticket != null && ticket.getDisplayBarcode() != null) ? ticket.getDisplayBarcode() : "");

        // State
        String stateText = null;
        // The checks run in order, so a pending transfer is reported before the ticket state. A
        // VALID ticket with no transfer gets no state line.
        if (ticket == null) {
            stateText = (Tickets.getInstance() != null && Tickets.getInstance().getStatus() == Tickets.Status.Loading)
                    ? "Loading..." : "Ticket not found";
        } else if (ticket.isTransfering()) {
            stateText = "Transfer Pending";
        } else if (ticket.getTicketState() == Tickets.Ticket.TicketState.PENDING) {
            stateText = "Pending Verification";
        } else if (ticket.getTicketState() == Tickets.Ticket.TicketState.DISABLED) {
            stateText = "Refunded or Transferred";
        }
        m_StateView.setText(stateText);
        m_StateView.setVisibility(stateText != null ? View.VISIBLE : View.GONE);

        // Actions
        boolean transferring = (ticket != null) && ticket.isTransfering();
        // Transfer needs a non-null, transferrable, VALID ticket with no transfer in progress.
        // Cancel needs a transfer in progress with a known batch number, which sendCancelTransfer
        // posts. So the two buttons never show together.
        boolean canTransfer = (ticket != null) && !transferring && ticket.isTransferrable()
                && ticket.getTicketState() == Tickets.Ticket.TicketState.VALID;
        m_TransferButton.setTitle(parking ? "Transfer Parking Pass" : "Transfer Ticket");
        m_TransferButton.setVisibility(canTransfer ? View.VISIBLE : View.GONE);
        m_CancelTransferButton.setVisibility(transferring && ticket.getActiveTransferBatch() != null ? View.VISIBLE : View.GONE);

        // Visibility changes can change the column height, so the layout is requested and also run
        // at once.
        requestLayout();
        doLayout();
    }

    protected void setStatus(String status, int color)
    {
        m_StatusLabel.setText(status);
        m_StatusLabel.setTextColor(color);
    }

    // Transfer
    // ---------------------------------------------------------------------------------------

    protected void showTransferPanel()
    {
        // With no ticket, the transfer panel is given type 1.
        final int ticketType = (m_Ticket != null) ? m_Ticket.getType() : 1;
        pushContentPanel(new TicketsTransferPanel(getContext(), ticketType, new TicketsTransferPanel.Listener()
        {
            @Override
            protected void onCancel(TicketsTransferPanel panel)
            {
                // A valid Transfer tap also ends here; getSuccess tells it from a cancel.
                if (panel.getSuccess())
                    sendTransfer(panel.getEmail(), panel.getName());
                // onComplete runs after a cancel as well as after a successful Transfer tap, and
                // after sendTransfer has queued its request.
                onComplete(panel);
            }
        }));
    }

    protected static String getTransferUrl()
    {
        Environments.Environment env = Environments.getInstance().getEnvironment();
        String host = (env != null) ? env.getAccessHost() : null;
        // The host is joined to the path with no separator, so a host ending in "/" gives host +
        // "tickets/invite.json". A null or empty host gives null, and sendTransfer then does
        // nothing.
        return (Utils.Str.Lenght(host) > 0) ? String.format("%stickets/invite.json", host) : null;
    }

    protected void sendTransfer(final String email, final String name)
    {
        // The ticket is captured now, so the response is applied to the ticket the request was
        // sent for, even if updateTicket swaps m_Ticket meanwhile.
        final Tickets.Ticket ticket = m_Ticket;
        String url = getTransferUrl();
        if (ticket == null || url == null || m_Request != null)
            return;

        JSONObject body = new JSONObject();
        try {
            body.put("barcode", ticket.getBarcode());
            body.put("event_uuid", ticket.getEventUuid());
            body.put("email", email);
            body.put("name", name);
        } catch (JSONException e) {
            // If the body cannot be built, nothing is sent and m_Request stays null.
            return;
        }

        setStatus("Processing...", 0xFFBFBFBF);
        // The request is stored before it is queued, so the guard above blocks a second tap until
        // didTransfer or deactivate clears it.
        m_Request = new Http.JsonRequest(url, body.toString(), User.getInstance().getUserAuthProvider(),
                new Response.Listener<Http.ObjectQueryResponse>()
                {
                    @Override
                    public void onResponse(Http.ObjectQueryResponse response)
                    {
                        didTransfer(response, ticket, email);
                    }
                });
        Requests.getInstance().getQueue().add(m_Request);
    }

    protected void didTransfer(Http.ObjectQueryResponse response, Tickets.Ticket ticket, String email)
    {
        // Cleared first, so another request can be sent whatever the outcome.
        m_Request = null;
        int code = response.getResponseCode();
        // Both 200 and 201 count as success here, while didCancelTransfer accepts only 200.
        boolean ok = (code == 200) || (code == 201);

        // Sent for every response, failed ones included, with the HTTP code as a property.
        Analytics.getInstance().send(Analytics.Categories.TICKETS, Analytics.Actions.TICKET_TRANSFER_INITIATED,
                new Analytics.Property[] {
                        new Analytics.Property(Analytics.Properties.TICKET_EMAIL, Tickets.getInstance().getTMUserEmail()),
                        new Analytics.Property(Analytics.Properties.TICKET_TRANSFER_EMAIL, email),
                        new Analytics.Property(Analytics.Properties.TICKET_BARCODE, ticket.getBarcode()),
                        new Analytics.Property(Analytics.Properties.TICKET_RESPONSE_CODE, code) });

        if (ok) {
            setStatus("", 0xFFBFBFBF);
            String batch = Utils.JSON.optString(response.getObject(), "ticket_batch_number", null);
            // Marks the captured ticket with transfer status "I" and the batch number from the
            // response, which the cancel request needs later. The refresh then reloads the list
            // from the server.
            ticket.setTransferStatus("I", batch);
            Tickets.getInstance().refreshTickets();
            alert("Transfer sent to " + email + ".");
        } else {
            setStatus(errorText("Transfer failed", response), Color.RED);
        }
        // Redraws on both paths, so the state line and buttons match the new transfer status, or
        // stay as they were after a failure.
        updateContent();
    }

    protected void confirmCancelTransfer()
    {
        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage("Are you sure that you want to cancel this transfer?");
        messageAlert.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // "No" only closes the dialog.
                dialog.cancel();
            }
        });
        messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // The dialog closes before the request is sent; sendCancelTransfer shows its
                // progress in the status label.
                dialog.cancel();
                sendCancelTransfer();
            }
        });
        messageAlert.show();
    }

    protected void sendCancelTransfer()
    {
        final Tickets.Ticket ticket = m_Ticket;
        String url = Tickets.getCancelUrl();
        // Needs the batch number saved by a transfer. Without it, or while another request is
        // pending, nothing is sent.
        if (ticket == null || ticket.getActiveTransferBatch() == null || url == null || m_Request != null)
            return;

        final String batch = ticket.getActiveTransferBatch();
        // JSONObject.quote adds the quotes and escapes the text, so batch abc gives
        // {"ticket_batch_number":"abc"}.
        String body = String.format("{\"ticket_batch_number\":%s}", JSONObject.quote(batch));

        setStatus("Processing...", 0xFFBFBFBF);
        m_Request = new Http.JsonRequest(url, body, User.getInstance().getUserAuthProvider(),
                new Response.Listener<Http.ObjectQueryResponse>()
                {
                    @Override
                    public void onResponse(Http.ObjectQueryResponse response)
                    {
                        didCancelTransfer(response, ticket, batch);
                    }
                });
        Requests.getInstance().getQueue().add(m_Request);
    }

    protected void didCancelTransfer(Http.ObjectQueryResponse response, Tickets.Ticket ticket, String batch)
    {
        m_Request = null;
        int code = response.getResponseCode();

        Analytics.getInstance().send(Analytics.Categories.TICKETS, Analytics.Actions.TICKET_TRANSFER_CANCELLED,
                new Analytics.Property[] {
                        new Analytics.Property(Analytics.Properties.TICKET_EMAIL, Tickets.getInstance().getTMUserEmail()),
                        new Analytics.Property(Analytics.Properties.TICKET_ACTIVE_BATCH, batch),
                        new Analytics.Property(Analytics.Properties.TICKET_RESPONSE_CODE, code) });

        if (code == 200) {
            setStatus("", 0xFFBFBFBF);
            // Clears the transfer status and batch on the captured ticket, so updateContent shows
            // the Transfer button again if the ticket allows it.
            ticket.setTransferStatus(null, null);
            Tickets.getInstance().refreshTickets();
        } else {
            setStatus(errorText("Cancel failed", response), Color.RED);
        }
        updateContent();
    }

    /** "<prefix> (code): <server errors>" for a failed response. */
    protected static String errorText(String prefix, Http.ObjectQueryResponse response)
    {
        // A 403 response whose "errors" is "Denied" gives "Transfer failed (403): Denied". With no
        // "errors", only "Transfer failed (403)" is shown.
        String text = prefix + " (" + response.getResponseCode() + ")";
        String errors = Utils.JSON.optString(response.getObject(), "errors", null);
        return (errors != null) ? text + ": " + errors : text;
    }

    protected void alert(String message)
    {
        AlertDialog messageAlert = new AlertDialog.Builder(getContext()).create();
        messageAlert.setTitle(getResources().getString(R.string.app_name));
        messageAlert.setMessage(message);
        // A null listener means "OK" only closes the dialog.
        messageAlert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
        messageAlert.show();
    }

    // Events
    // ---------------------------------------------------------------------------------------

    protected View.OnClickListener m_TransferClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The transfer panel is pushed on top; its listener calls sendTransfer when the user
            // confirms.
            showTransferPanel();
        }
    };

    protected View.OnClickListener m_CancelTransferClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            confirmCancelTransfer();
        }
    };

    /** Kept in a field: Tickets holds its listeners weakly. */
    protected Tickets.Listener m_TicketsListener = new Tickets.Listener()
    {
        @Override
        public void onStatusChanged()
        {
            // Both callbacks re-read the ticket by barcode, so the ticket passed to
            // onTicketChanged is not used itself.
            updateTicket();
        }

        @Override
        public void onTicketChanged(Tickets.Ticket ticket)
        {
            updateTicket();
        }
    };

    // Views
    // ---------------------------------------------------------------------------------------

    /**
     * The ticket artwork with the QR code centred on it; height 0.88 of the width, the QR code
     * 3/5 of that.
     */
    protected static class TicketImageView extends BaseView
    {
        protected ImageView m_BackImageView;
        protected View m_BackImageLayer;
        protected QRCodeView m_QRCodeView;

        public TicketImageView(Context context)
        {
            super(context);
            m_BackImageView = Utils.Icon.create(this, R.drawable.ticket_detail_top, ImageView.ScaleType.CENTER_CROP);
            // Added after the artwork, so this translucent layer is drawn over it and under the QR
            // view.
            m_BackImageLayer = Utils.Layer.create(this, 0xa0c0c0c0);
            m_QRCodeView = QRCodeView.create(this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // The height spec is ignored: width 500 gives height 440.
            setMeasuredDimension(w, Math.round(w * 0.88f));
        }

        @Override
        protected void doLayout(int w, int h)
        {
            m_BackImageView.layout(0, 0, w, h);
            m_BackImageLayer.layout(0, 0, w, h);

            // For 500 × 440, qs = 440 * 3 / 5 = 264, centred at x = 118 and y = 88.
            int qs = Math.min(w, h) * 3 / 5;
            m_QRCodeView.measure(MeasureSpec.makeMeasureSpec(qs, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(qs, MeasureSpec.EXACTLY));
            int qw = m_QRCodeView.getMeasuredWidth();
            int qh = m_QRCodeView.getMeasuredHeight();
            int x = (w - qw) / 2;
            int y = (h - qh) / 2;
            m_QRCodeView.layout(x, y, x + qw, y + qh);
        }
    }

    /**
     * A QR image of a ticket's or order's code on white, with the code's warning text (if any)
     * under it. The image is made while the view is active and dropped when it deactivates.
     */
    public static class QRCodeView extends BaseView
    {
        /** Design size handed to Utils.Image.createQRBitmap; the image view scales it. */
        protected static final int QRSize = 168;

        protected ImageView m_ImageView;
        protected TextView m_WarningView;
        protected String m_Data;
        protected String m_Warning;
        protected Bitmap m_Bitmap;
        /**
         * False until activate and again after deactivate; while false, no bitmap is made.
         */
        protected boolean m_Active = false;

        public QRCodeView(Context context)
        {
            super(context);
            setBackgroundColor(Color.WHITE);
            m_ImageView = Utils.Icon.create(this, ImageView.ScaleType.FIT_CENTER);
            m_WarningView = Utils.Label.create(this, "", 16, 0xFFAA0000, 6, Gravity.CENTER, true);
            m_WarningView.setVisibility(View.GONE);
        }

        public static QRCodeView create(ViewGroup parent)
        {
            QRCodeView view = new QRCodeView(parent.getContext());
            parent.addView(view);
            return view;
        }

        public void activate()
        {
            m_Active = true;
            updateImage();
        }

        public void deactivate()
        {
            // The bitmap is released, and m_Data is kept, so the next activate rebuilds the same
            // image.
            m_Active = false;
            m_ImageView.setImageDrawable(null);
            m_Bitmap = null;
        }

        /**
         * data is the text to encode (null shows no image); warning is shown under the code.
         */
        public void setQRBarcode(String data, String warning)
        {
            // The image is cleared only when the data text changes, so the same data reuses its
            // bitmap. The warning is always replaced.
            if (!Utils.Str.equals(m_Data, data)) {
                m_Data = data;
                m_Bitmap = null;
                m_ImageView.setImageDrawable(null);
            }
            m_Warning = warning;
            m_WarningView.setText(warning);
            m_WarningView.setVisibility(Utils.Str.Lenght(warning) > 0 ? View.VISIBLE : View.GONE);
            updateImage();
            doLayout();
        }

        protected void updateImage()
        {
            // A null result from createQRBitmap leaves m_Bitmap null, so the next call tries
            // again.
            if (m_Active && m_Bitmap == null && m_Data != null) {
                m_Bitmap = Utils.Image.createQRBitmap(m_Data, QRSize);
                if (m_Bitmap != null) {
                    // Unfiltered scaling keeps the modules sharp.
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), m_Bitmap);
                    drawable.setFilterBitmap(false);
                    m_ImageView.setImageDrawable(drawable);
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            // With no height bound the view is square, and otherwise it takes the height it is
            // given.
            int h = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) ? w : MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(w, h);
        }

        @Override
        protected void doLayout(int w, int h)
        {
            int pad = Screen.ddpX(6);
            int warnH = 0;
            if (m_WarningView.getVisibility() == View.VISIBLE) {
                // The warning is measured at most the padded width and its own height, then put at
                // the bottom edge. warnH then adds one pad so the code stays above it.
                m_WarningView.measure(MeasureSpec.makeMeasureSpec(Math.max(w - pad * 2, 0), MeasureSpec.AT_MOST), 0);
                int ww = m_WarningView.getMeasuredWidth();
                warnH = m_WarningView.getMeasuredHeight();
                int wx = (w - ww) / 2;
                m_WarningView.layout(wx, h - pad - warnH, wx + ww, h - pad);
                warnH += pad;
            }
            // The code is a square filling what is left minus padding. Without a warning, w = h =
            // 264 and a pad of 6 px give qs = 252 at x = 6, y = 6.
            int qs = Math.max(Math.min(w, h - warnH) - pad * 2, 0);
            int x = (w - qs) / 2;
            int y = pad;
            m_ImageView.layout(x, y, x + qs, y + qs);
        }
    }
}
