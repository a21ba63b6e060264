package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.utils.CyneTorLog;
import com.cynetor.stadium.utils.Drawables;

/**
 * An image view that loads its url through the Volley image loader (and its bitmap cache). A
 * failed load is tried again up to the retry count, each time after the retry wait (seconds),
 * with the retry url when one was given.
 */
public class ImageControl extends ImageView
{
    protected static final int DEFAULT_RETRY_WAIT_TIME = 1;

    protected String m_Url;
    protected String m_RetryUrl;
    protected double m_HeightRatio;

    protected int m_RetryCount = 0;
    protected int m_RetryWaitTime = DEFAULT_RETRY_WAIT_TIME;
    protected int m_RetriesLeft;

    protected ImageLoader.ImageContainer m_Container;
    protected String m_LoadedUrl;
    protected Runnable m_RetryRunnable;

    protected int m_Rounding;
    protected Path m_ClipPath;

    public ImageControl(Context context)
    {
        super(context);
    }

    public static ImageControl create(ViewGroup parent)
    {
        ImageControl control = new ImageControl(parent.getContext());
        parent.addView(control);
        return control;
    }

    public static ImageControl create(ViewGroup parent, ScaleType scaleType)
    {
        ImageControl control = create(parent);
        control.setScaleType(scaleType);
        return control;
    }

    /**
     * backColor shows while there is no image.
     */
    public static ImageControl create(ViewGroup parent, ScaleType scaleType, int backColor)
    {
        ImageControl control = create(parent, scaleType);
        control.setBackgroundColor(backColor);
        return control;
    }

    /**
     * The spec gives the url (loaded by update()) and the height ratio.
     */
    public static ImageControl create(ViewGroup parent, ScaleType scaleType, Configs.ConfigImageSpec imageSpec)
    {
        ImageControl control = create(parent, scaleType);
        if (imageSpec != null)
        {
            control.m_HeightRatio = imageSpec.getHeightRatio();
            control.setUrl(imageSpec.getAbsoluteUrl());
        }
        return control;
    }

    /**
     * Height over width of the image spec given at creation; 0 without one.
     */
    public double getHeightRatio()
    {
        return m_HeightRatio;
    }

    public void setUrl(String url)
    {
        m_Url = url;
        m_RetryUrl = url;
    }

    public void setRetryCount(int count)
    {
        m_RetryCount = count;
    }

    /**
     * The wait before each retry, in seconds.
     */
    public void setRetryWaitTime(int seconds)
    {
        m_RetryWaitTime = seconds;
    }

    public void update(String url)
    {
        setUrl(url);
        update();
    }

    public void update(String url, String retryUrl)
    {
        m_Url = url;
        m_RetryUrl = retryUrl;
        update();
    }

    /**
     * Loads the current url. Nothing is requested again while the same url is loading or shown.
     * A null or empty url clears the image.
     */
    public void update()
    {
        if (m_Url == null || m_Url.length() == 0)
        {
            cancel();
            m_LoadedUrl = null;
            setImageDrawable(null);
            return;
        }

        if (m_Url.equals(m_LoadedUrl))
            return;
        if (m_Container != null && m_Url.equals(m_Container.getRequestUrl()))
            return;

        cancel();
        m_RetriesLeft = m_RetryCount;
        load(m_Url);
    }

    /**
     * Shows the bitmap instead of any url.
     */
    public void setBitmap(Bitmap bitmap)
    {
        cancel();
        m_LoadedUrl = null;
        setImageBitmap(bitmap);
    }

    /**
     * Darkens the image, for controls that carry text or a play button on top.
     */
    public void makeDarker()
    {
        setColorFilter(Color.argb(0x66, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Rounds the bottom corners of the image (design units), to match a panel rounded at the
     * bottom; 0 turns it off.
     */
    public void setRounding(int rounding)
    {
        m_Rounding = rounding;
        m_ClipPath = null;
        invalidate();
    }

    protected void load(final String url)
    {
        Requests requests = Requests.getInstance();
        if (requests == null)
            return;

        setImageDrawable(null);
        ImageLoader.ImageContainer container = requests.getImageLoader().get(url, new ImageLoader.ImageListener()
        {
            @Override
            public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate)
            {
                // A cached bitmap comes at once, inside get(); otherwise the loaded one comes
                // later (an immediate answer without a bitmap only says the load started).
                Bitmap bitmap = container.getBitmap();
                if (bitmap != null)
                {
                    m_Container = null;
                    m_LoadedUrl = m_Url;
                    setImageBitmap(bitmap);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                m_Container = null;
                CyneTorLog.w(ImageControl.this, "Image load failed: " + url);
                scheduleRetry();
            }
        });
        m_Container = (container.getBitmap() == null) ? container : null;
    }

    protected void scheduleRetry()
    {
        if (m_RetriesLeft <= 0)
            return;
        m_RetriesLeft--;

        final String retryUrl = (m_RetryUrl != null && m_RetryUrl.length() > 0) ? m_RetryUrl : m_Url;
        if (retryUrl == null)
            return;

        m_RetryRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                m_RetryRunnable = null;
                load(retryUrl);
            }
        };
        postDelayed(m_RetryRunnable, Math.max(m_RetryWaitTime, 0) * 1000L);
    }

    protected void cancel()
    {
        if (m_RetryRunnable != null)
        {
            removeCallbacks(m_RetryRunnable);
            m_RetryRunnable = null;
        }
        if (m_Container != null)
        {
            ImageLoader.ImageContainer container = m_Container;
            m_Container = null;
            container.cancelRequest();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        m_ClipPath = null;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (m_Rounding > 0)
        {
            if (m_ClipPath == null)
            {
                m_ClipPath = new Path();
                m_ClipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()),
                        Drawables.createRoundings(m_Rounding, Drawables.Rounding.BOTTOM), Path.Direction.CW);
            }
            canvas.save();
            canvas.clipPath(m_ClipPath);
            super.onDraw(canvas);
            canvas.restore();
        }
        else
        {
            super.onDraw(canvas);
        }
    }
}
