package com.cynetor.stadium.ui.scanner.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Http;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.CyneTorLog;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans a paper ticket or parking pass: the camera's preview frames are decoded with ZXing until
 * a code is read, the code is validated with the ticket server, and the listener hears the
 * ticket (ticketFound, null when it could not be verified) or that the code is unknown
 * (ticketNotFound).
 */
public class ZXingScannerPanel extends ContentPanel implements Camera.PreviewCallback, SurfaceHolder.Callback
{
    public interface Listener
    {
        void ticketFound(Tickets.Ticket ticket, String code);

        void ticketNotFound(String code);
    }

    protected static final int CameraPermissionRequest = 0x5ca;

    protected int m_TicketType;
    protected Listener m_Listener;

    protected SurfaceView m_PreviewView;
    protected View[] m_ShadeViews;
    protected TextView m_InfoLabel;
    protected ProgressBar m_Progress;

    protected Camera m_Camera;
    protected int m_PreviewWidth;
    protected int m_PreviewHeight;
    protected boolean m_SurfaceReady = false;
    protected MultiFormatReader m_Reader = new MultiFormatReader();
    /** The code read from the camera; frames are ignored once it is set. */
    protected String m_Code;
    protected Http.JsonRequest m_Request;

    public ZXingScannerPanel(Context context, int ticketType, Listener listener)
    {
        super(context, 0xFF000000);
        m_TicketType = ticketType;
        m_Listener = listener;

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        m_Reader.setHints(hints);

        m_HeaderBar = HeaderBar.create(this, (ticketType == Tickets.Ticket.Type.Park) ? "Scan Parking Pass" : "Scan Ticket");

        m_PreviewView = new SurfaceView(getContext());
        m_PreviewView.getHolder().addCallback(this);
        addView(m_PreviewView);

        // Shades around the viewfinder: top, bottom, left, right
        m_ShadeViews = new View[] {
                Utils.Layer.create(this, 0x99000000),
                Utils.Layer.create(this, 0x99000000),
                Utils.Layer.create(this, 0x99000000),
                Utils.Layer.create(this, 0x99000000)
        };

        m_InfoLabel = Utils.Label.create(this, "Place the barcode inside the frame", 22, 0xFFFFFFFF, 6, Gravity.CENTER, true);
        m_Progress = Utils.Progress.create(this, View.GONE);

        // The header bar stays above the preview surface.
        m_HeaderBar.bringToFront();
    }

    @Override
    public void activate()
    {
        super.activate();
        openCamera();
    }

    @Override
    public void deactivate()
    {
        super.deactivate();
        closeCamera();
        if (m_Request != null) {
            m_Request.cancel();
            m_Request = null;
            // The code was not verified; scan again when the panel is activated.
            m_Code = null;
            m_Progress.setVisibility(View.GONE);
            m_InfoLabel.setText("Place the barcode inside the frame");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        closeCamera();
    }

    /**
     * Also retries after the camera permission dialog.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (m_Activated)
            openCamera();
    }

    @Override
    protected void doLayout(int contentWidth, int contentHeight)
    {
        int w = contentWidth;
        int h = contentHeight;

        int headerBarHeight = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        m_HeaderBar.layout(0, 0, w, headerBarHeight);

        int top = headerBarHeight;
        int previewH = Math.max(h - top, 0);
        m_PreviewView.layout(0, top, w, top + previewH);

        // Viewfinder: 4/5 of the width, 3/5 of that high, centred in the preview.
        int frameW = w * 4 / 5;
        int frameH = frameW * 3 / 5;
        int frameX = (w - frameW) / 2;
        int frameY = top + Math.max(previewH - frameH, 0) / 2;
        m_ShadeViews[0].layout(0, top, w, frameY);
        m_ShadeViews[1].layout(0, frameY + frameH, w, top + previewH);
        m_ShadeViews[2].layout(0, frameY, frameX, frameY + frameH);
        m_ShadeViews[3].layout(frameX + frameW, frameY, w, frameY + frameH);

        m_InfoLabel.measure(MeasureSpec.makeMeasureSpec(frameW, MeasureSpec.AT_MOST), 0);
        int labelW = m_InfoLabel.getMeasuredWidth();
        int labelH = m_InfoLabel.getMeasuredHeight();
        int labelX = (w - labelW) / 2;
        int labelY = frameY + frameH + Screen.ddpY(20);
        m_InfoLabel.layout(labelX, labelY, labelX + labelW, labelY + labelH);

        m_Progress.measure(0, 0);
        int progressW = m_Progress.getMeasuredWidth() * 2;
        int progressH = m_Progress.getMeasuredHeight() * 2;
        int progressX = (w - progressW) / 2;
        int progressY = frameY + (frameH - progressH) / 2;
        m_Progress.layout(progressX, progressY, progressX + progressW, progressY + progressH);
    }

    // Camera
    // ---------------------------------------------------------------------------------------

    protected void openCamera()
    {
        if (m_Camera != null || m_Code != null)
            return;

        try {
            m_Camera = Camera.open();
        } catch (RuntimeException e) {
            CyneTorLog.e(this, "Camera.open: " + e);
            m_Camera = null;
        }
        if (m_Camera == null) {
            // Without the permission granted at run time the camera will not open; ask for it and
            // retry in onResume.
            Activity activity = MainActivity.getInstance();
            if (activity != null && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                activity.requestPermissions(new String[] { Manifest.permission.CAMERA }, CameraPermissionRequest);
            else
                m_InfoLabel.setText("The camera is not available.");
            return;
        }

        Camera.Parameters parameters = m_Camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        m_PreviewWidth = (size != null) ? size.width : 0;
        m_PreviewHeight = (size != null) ? size.height : 0;
        // The sensor is landscape; the panel is portrait.
        m_Camera.setDisplayOrientation(90);
        m_Camera.setPreviewCallback(this);
        startPreview();
    }

    protected void startPreview()
    {
        if (m_Camera != null && m_SurfaceReady) {
            try {
                m_Camera.setPreviewDisplay(m_PreviewView.getHolder());
                m_Camera.startPreview();
            } catch (IOException e) {
                CyneTorLog.e(this, "startPreview: " + e);
            }
        }
    }

    protected void closeCamera()
    {
        if (m_Camera != null) {
            m_Camera.setPreviewCallback(null);
            m_Camera.stopPreview();
            m_Camera.release();
            m_Camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        m_SurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        m_SurfaceReady = false;
        if (m_Camera != null)
            m_Camera.stopPreview();
    }

    /**
     * Each preview frame (NV21, the preview size) is decoded until one holds a code.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        if (m_Code != null || data == null)
            return;

        String code = decode(data, m_PreviewWidth, m_PreviewHeight);
        if (code != null) {
            m_Code = code;
            closeCamera();
            validate(code);
        }
    }

    /**
     * The text of the barcode in the frame's luminance plane, or null. A frame that finds nothing
     * is tried again turned a quarter, since the preview is landscape and a ticket's bars may run
     * either way.
     */
    protected String decode(byte[] data, int width, int height)
    {
        if (width <= 0 || height <= 0 || data.length < width * height)
            return null;

        Result result = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
        if (result == null) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    rotated[x * height + (height - 1 - y)] = data[y * width + x];
            result = decode(new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false));
        }
        return (result != null) ? result.getText() : null;
    }

    protected Result decode(LuminanceSource source)
    {
        try {
            return m_Reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            m_Reader.reset();
        }
    }

    // Validation
    // ---------------------------------------------------------------------------------------

    /**
     * Sends the code to the ticket server's validation, as a game ticket or a parking pass.
     */
    protected void validate(final String code)
    {
        String url = Tickets.getValidationUrl();
        if (url == null) {
            didValidate(code, Http.NoResponse, null);
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("barcode", code);
            body.put("type", (m_TicketType == Tickets.Ticket.Type.Park) ? "PARKING" : "GAME");
        } catch (JSONException e) {
            return;
        }

        m_InfoLabel.setText("Verifying...");
        m_Progress.setVisibility(View.VISIBLE);
        doLayout();

        m_Request = new Http.JsonRequest(url, body.toString(), User.getInstance().getUserAuthProvider(),
                new Response.Listener<Http.ObjectQueryResponse>()
                {
                    @Override
                    public void onResponse(Http.ObjectQueryResponse response)
                    {
                        m_Request = null;
                        didValidate(code, response.getResponseCode(), response.getObject());
                    }
                });
        Requests.getInstance().getQueue().add(m_Request);
    }

    /**
     * 200/201 carry the ticket (itself, or under "response" as the tickets list has it); 404 and
     * 422 mean the code is unknown; anything else could not be verified.
     */
    protected void didValidate(String code, int responseCode, JSONObject object)
    {
        m_Progress.setVisibility(View.GONE);

        if (m_Listener == null) {
            popContentPanel();
            return;
        }

        if (responseCode == 200 || responseCode == 201) {
            JSONObject jticket = (object != null && object.optJSONObject("response") != null) ? object.optJSONObject("response") : object;
            m_Listener.ticketFound(Tickets.Ticket.create(jticket), code);
        } else if (responseCode == 404 || responseCode == 422) {
            m_Listener.ticketNotFound(code);
        } else {
            m_Listener.ticketFound(null, code);
        }
    }
}
