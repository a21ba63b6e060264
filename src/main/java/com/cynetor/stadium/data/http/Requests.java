/*
 * Builds and owns the app's single Volley request queue, an in-memory bitmap cache and the
 * ImageLoader that reads from that cache. initInstance constructs all of them from a Context and
 * stores the result in a static field. The lifecycle callbacks then start and stop the queue, and
 * onLowMemory empties the bitmap cache. clearInstance cancels every pending request and stops the
 * queue before dropping the instance. The queue imposes its own retry policy on each request added
 * through it.
 */
package com.cynetor.stadium.data.http;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.cynetor.stadium.data.AppActivity;
import com.cynetor.stadium.utils.Screen;

import java.io.File;

public class Requests implements AppActivity
{
    private static final int m_ThreadPoolSize = 8;

    private StadiumRequestQueue m_Queue;
    private BitmapLruCache m_Cache;
    private ImageLoader m_ImageLoader;

    public StadiumRequestQueue getQueue( )
    {
        return m_Queue;
    }

    public ImageLoader getImageLoader( )
    {
        return m_ImageLoader;
    }

    public BitmapLruCache getImageCache( )
    {
        return m_Cache;
    }

    private Requests( Context context )
    {
        HttpStack stack;
        File cacheDir;
        File cacheSubDir;

        cacheDir = context.getCacheDir();
        cacheSubDir = new File( cacheDir, "cynetor" );
        // API 9 and later use HttpURLConnection through HurlStack. Older versions use
        // AndroidHttpClient with a package/versionCode user agent, and keep the fallback agent if
        // the package lookup fails.
        if ( Build.VERSION.SDK_INT >= 9 )
        {
            stack = new HurlStack( );
        }
        else
        {
            String userAgent = "volley/0";

            try
            {
                String packageNameStr = context.getPackageName( );
                PackageInfo info = context.getPackageManager().getPackageInfo( packageNameStr, 0 );
                userAgent = packageNameStr + "/" +info.versionCode;
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }

            AndroidHttpClient client = AndroidHttpClient.newInstance(userAgent);
            stack = new HttpClientStack(client);
        }

        Network network = new BasicNetwork( stack );
        int memCacheSize;
        int diskCacheSize;
        DiskBasedCache diskCache;

        // Sizes are in bytes. For a 1080x1920 screen, 4 * 1080 * 1920 * 3 = 24,883,200 for memory,
        // and four times that, 99,532,800, on disk.
        memCacheSize = 4 * Screen.width( ) * Screen.height( ) * 3; // 4 bytes per pixel, three screens' worth.
        diskCacheSize = 4 * memCacheSize;
        diskCache = new DiskBasedCache( cacheSubDir, diskCacheSize );
        // The queue is created but not started here; requests added before onStart wait until
        // start is called.
        m_Queue = new StadiumRequestQueue( diskCache, network, m_ThreadPoolSize);
        m_Cache = new BitmapLruCache( memCacheSize );
        m_ImageLoader = new ImageLoader( m_Queue, m_Cache );
    }

    public void activate( )
    {
        // no-op
    }

    public void deactivate( )
    {
        // no-op
    }

    public void clear( )
    {
        // no-op
    }

    public void refresh( )
    {
        // no-op
    }

    public void onStart( )
    {
        m_Queue.start();
    }

    public void onStop( )
    {
        m_Queue.stop( );
    }

    public void onPause( )
    {
        // no-op
    }

    public void onResume( )
    {
        // no-op
    }

    public void onLowMemory( )
    {
        lowMemory( );
    }

    protected static Requests g_Instance = null;

    /**
     * Each call builds a new instance and overwrites the static one without terminating the
     * previous queue.
     */
    public static Requests initInstance( Context context )
    {
        g_Instance = new Requests( context );
        return g_Instance;
    }

    public static void clearInstance( )
    {
        // Requires a prior initInstance; with no instance this dereferences null.
        g_Instance.terminate( );
        g_Instance = null;
    }

    public static Requests getInstance( )
    {
        return g_Instance;
    }

    public void lowMemory( )
    {
        // Only the memory bitmap cache is emptied; the disk cache used by the queue is left as it
        // is.
        m_Cache.evictAll( );
    }

    private void terminate( )
    {
        // A filter that accepts every request cancels all queued and in-flight requests before the
        // dispatchers are stopped.
        m_Queue.cancelAll( new RequestQueue.RequestFilter()
                {
                    public boolean apply( Request<?> request )
                    {
                        return true;
                    }
                } );
        m_Queue.stop( );
    }

    public static class StadiumRequestQueue extends RequestQueue
    {
        public static final int DEFAULT_TIMEOUT_MS = 10000;
        public static final int DEFAULT_MAX_RETRIES = 0;
        public static final float DEFAULT_BACKOFF_MULT = 1f;

        public StadiumRequestQueue( Cache cache, Network network, int threadPoolSize )
        {
            super(cache, network, threadPoolSize);
        }

        @Override
        public <T> Request<T> add( Request<T> request )
        {
            // Replaces whatever retry policy the caller set with a 10 s timeout and no retries, so
            // a timed-out request fails straight to its error listener.
            request.setRetryPolicy( new DefaultRetryPolicy( DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT ) );
            return super.add( request );
        }

        public <T> Request<T> add( Request<T> request, int timeout, int maxRetries )
        {
            request.setRetryPolicy( new DefaultRetryPolicy( timeout, maxRetries, DEFAULT_BACKOFF_MULT ) );
            // Calls the superclass add directly so the one-argument override does not overwrite
            // this policy.
            return super.add( request );
        }
    }

    /**
     * Because sizeOf reports bytes, the limit given to the constructor is a byte budget, and least
     * recently used bitmaps are evicted once it is exceeded.
     */
    public static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache
    {

        public BitmapLruCache( int bytes )
        {
            super(bytes);
        }

        @Override
        protected int sizeOf( String key, Bitmap value )
        {
            return getBitmapSize( value );
        }

        @Override
        public Bitmap getBitmap( String url )
        {
            return get( url );
        }

        @Override
        public void putBitmap( String url, Bitmap bitmap )
        {
            put( url, bitmap );
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private int getBitmapSize(Bitmap bitmap)
        {
                // Newer APIs report the allocation size, which can exceed the visible pixel data
                // when a bitmap's buffer is reused. The last fallback computes the pixel size by
                // hand: a 100x100 ARGB_8888 bitmap has 400 row bytes, giving 40,000.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    return bitmap.getAllocationByteCount();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                {
                   return bitmap.getByteCount();
                }

               return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }
}
