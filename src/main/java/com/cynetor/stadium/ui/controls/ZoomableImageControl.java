/*
 * Lets the user pinch, double-tap and drag an image, all expressed through one Matrix applied with
 * ImageView's MATRIX scale type. resetZoom builds the fit-and-centre matrix whenever the drawable
 * or the view size changes. Pinches and double taps go through zoomBy, which clamps the zoom,
 * while drags post translations. Both paths then call applyMatrix, which corrects the translation
 * so the image cannot drift off the view.
 */
package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An ImageControl the user can zoom (pinch, double tap) and pan. The image starts fitted inside
 * the view; zoom runs from that fit to m_MaxZoom times it.
 */
public class ZoomableImageControl extends ImageControl
{
    protected float m_MaxZoom = 4.0f;

    protected Matrix m_Matrix = new Matrix();
    protected float m_FitScale = 1.0f;
    /**
     * Zoom relative to the fitted scale: 1 is the fit and m_MaxZoom is the upper limit.
     */
    protected float m_Zoom = 1.0f;
    protected ScaleGestureDetector m_ScaleDetector;
    protected GestureDetector m_GestureDetector;

    public ZoomableImageControl(Context context)
    {
        super(context);

        // setImageMatrix only takes effect under the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);

        m_ScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        m_GestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Claiming the down event lets the detector go on to report scrolls and double
                // taps.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // The detector's distances are the previous position minus the current one, so
                // they are negated to move the image with the finger.
                m_Matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                // A double tap on a zoomed image returns it to the fit; on the fitted image it
                // doubles the zoom around the tap point.
                if (m_Zoom > 1.0f)
                    resetZoom();
                else
                    zoomBy(2.0f, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The scale detector sees every event, but the gesture detector is kept out while a pinch
        // runs so two-finger movement is not also taken as a drag. Returning true keeps the whole
        // gesture coming to this view.
        m_ScaleDetector.onTouchEvent(event);
        if (!m_ScaleDetector.isInProgress())
            m_GestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Fits the image inside the view, centred.
     */
    protected void resetZoom()
    {
        // Called from ImageView's constructor, before the fields are set.
        if (m_Matrix == null)
            return;

        Drawable drawable = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        m_Matrix.reset();
        m_Zoom = 1.0f;
        if (drawable != null && vw > 0 && vh > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
        {
            int dw = drawable.getIntrinsicWidth();
            int dh = drawable.getIntrinsicHeight();
            // The smaller ratio fits the whole image. A 2000x1000 drawable in a 1000x1000 view
            // gets scale 0.5, shows as 1000x500, and is shifted down by (1000 - 500) / 2 = 250.
            m_FitScale = Math.min((float) vw / dw, (float) vh / dh);
            m_Matrix.postScale(m_FitScale, m_FitScale);
            m_Matrix.postTranslate((vw - dw * m_FitScale) / 2, (vh - dh * m_FitScale) / 2);
        }
        setImageMatrix(m_Matrix);
    }

    protected void zoomBy(float factor, float focusX, float focusY)
    {
        // The zoom is clamped to the range from 1 to m_MaxZoom, and the factor is recomputed from
        // what was allowed, so the matrix scale stays equal to the fit scale times m_Zoom. At zoom
        // 3.5, a factor of 2 yields 4 and is applied as 4 / 3.5.
        float zoom = Math.max(1.0f, Math.min(m_Zoom * factor, m_MaxZoom));
        factor = zoom / m_Zoom;
        m_Zoom = zoom;
        m_Matrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /**
     * Keeps the image over the view: centred on an axis where it is smaller, edge to edge where
     * it is larger.
     */
    protected void applyMatrix()
    {
        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Maps the drawable's bounds through the matrix to find where the image now sits in
            // view coordinates.
            m_Matrix.mapRect(rect);
            int vw = getWidth();
            int vh = getHeight();
            float dx = 0;
            float dy = 0;

            // In a 1000-pixel view, an 800-wide image at left 300 moves by 100 - 300 = -200 to be
            // centred. A 1400-wide image at left 50 moves by -50, so its left edge meets the
            // view's edge.
            if (rect.width() <= vw)
                dx = (vw - rect.width()) / 2 - rect.left;
            else if (rect.left > 0)
                dx = -rect.left;
            else if (rect.right < vw)
                dx = vw - rect.right;

            if (rect.height() <= vh)
                dy = (vh - rect.height()) / 2 - rect.top;
            else if (rect.top > 0)
                dy = -rect.top;
            else if (rect.bottom < vh)
                dy = vh - rect.bottom;

            m_Matrix.postTranslate(dx, dy);
        }
        setImageMatrix(m_Matrix);
    }
}
