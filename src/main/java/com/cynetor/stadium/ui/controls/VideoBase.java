package com.cynetor.stadium.ui.controls;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.utils.CyneTorLog;

/**
 * The video view of the player: plays a url (or one feed of a play's camera feeds) through the
 * platform MediaPlayer onto a SurfaceView, kept at the video's aspect ratio inside the view.
 * The listener hears when playback starts or pauses and when the video has played to its end.
 */
public class VideoBase extends BaseView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener
{
    public interface Listener
    {
        void onPlayPause(boolean isPaused);

        void onComplete();
    }

    protected Listener m_Listener;
    protected SurfaceView m_SurfaceView;
    protected SurfaceHolder m_Holder;

    protected MediaPlayer m_Player;
    protected boolean m_Prepared;
    protected boolean m_PlayWhenPrepared;
    protected int m_StartPosition;
    protected int m_VideoWidth;
    protected int m_VideoHeight;

    protected String m_Url;
    protected String m_PlayGuid;
    protected Game.VideoFeeds m_Feeds;
    protected int m_FeedIndex;

    public VideoBase(Context context)
    {
        super(context);

        m_SurfaceView = new SurfaceView(context);
        m_Holder = m_SurfaceView.getHolder();
        m_Holder.addCallback(this);
        addView(m_SurfaceView);
    }

    public static VideoBase create(Context context)
    {
        return new VideoBase(context);
    }

    public void setListener(Listener listener)
    {
        m_Listener = listener;
    }

    /**
     * Names what is playing (a play's guid, or the live url), for the log.
     */
    public void setPlayGuid(String guid)
    {
        m_PlayGuid = guid;
    }

    public Game.VideoFeeds getFeeds()
    {
        return m_Feeds;
    }

    public int getFeedIndex()
    {
        return m_FeedIndex;
    }

    public void setFeedIndex(int index)
    {
        m_FeedIndex = index;
    }

    /**
     * Plays one of the feeds from the start: the user's default camera when it is one of them,
     * otherwise the first.
     */
    public void play(Game.VideoFeeds feeds)
    {
        m_Feeds = feeds;
        if (feeds == null || feeds.isEmpty())
            return;

        int index = (Settings.getInstance() != null) ? Settings.getInstance().getDefaultCamera() : -1;
        if (index < 0 || index >= feeds.size())
            index = 0;
        m_FeedIndex = index;

        play(feeds.get(index).getVideoUrl(), 0);
    }

    public void play(String url)
    {
        play(url, 0);
    }

    /**
     * Starts url at position (ms), replacing whatever was playing.
     */
    public void play(String url, int position)
    {
        releasePlayer();

        m_Url = url;
        m_StartPosition = Math.max(position, 0);
        m_PlayWhenPrepared = true;
        if (url == null || url.length() == 0)
            return;

        CyneTorLog.d(this, "play " + m_PlayGuid + ": " + url);
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnVideoSizeChangedListener(this);
        m_Player = player;
        try
        {
            player.setDataSource(url);
            if (m_Holder.getSurface() != null && m_Holder.getSurface().isValid())
                player.setDisplay(m_Holder);
            player.prepareAsync();
        }
        catch (Exception e)
        {
            CyneTorLog.e(this, "Cannot play " + url + ": " + e);
            releasePlayer();
        }
    }

    /**
     * Resumes (or starts, once prepared) the current video.
     */
    public void play()
    {
        m_PlayWhenPrepared = true;
        if (m_Player != null && m_Prepared && !m_Player.isPlaying())
        {
            m_Player.start();
            notifyPlayPause(false);
        }
        else if (m_Player == null && m_Url != null)
        {
            play(m_Url, m_StartPosition);
        }
    }

    public void pause()
    {
        m_PlayWhenPrepared = false;
        if (m_Player != null && m_Prepared && m_Player.isPlaying())
        {
            m_Player.pause();
            notifyPlayPause(true);
        }
    }

    public void seekTo(int position)
    {
        if (m_Player != null && m_Prepared)
            m_Player.seekTo(position);
        else
            m_StartPosition = position;
    }

    /**
     * In ms; 0 until the video is prepared.
     */
    public int getDuration()
    {
        return (m_Player != null && m_Prepared) ? Math.max(m_Player.getDuration(), 0) : 0;
    }

    /**
     * In ms; before the video is prepared, the position it will start at.
     */
    public int getCurrentPosition()
    {
        return (m_Player != null && m_Prepared) ? m_Player.getCurrentPosition() : m_StartPosition;
    }

    /**
     * The panel goes away: playback stops where it is.
     */
    public void onDeactivate()
    {
        if (m_Player != null && m_Prepared)
            m_StartPosition = m_Player.getCurrentPosition();
        pause();
    }

    /**
     * Frees the media player; play(...) builds a new one.
     */
    public void doCleanUp()
    {
        releasePlayer();
        m_VideoWidth = 0;
        m_VideoHeight = 0;
    }

    protected void releasePlayer()
    {
        if (m_Player != null)
        {
            MediaPlayer player = m_Player;
            m_Player = null;
            m_Prepared = false;
            try
            {
                player.reset();
            }
            catch (IllegalStateException e)
            {
                // released below either way
            }
            player.release();
        }
    }

    protected void notifyPlayPause(boolean isPaused)
    {
        if (m_Listener != null)
            m_Listener.onPlayPause(isPaused);
    }

    // MediaPlayer callbacks

    @Override
    public void onPrepared(MediaPlayer player)
    {
        if (player != m_Player)
            return;

        m_Prepared = true;
        if (m_StartPosition > 0)
            player.seekTo(m_StartPosition);
        if (m_PlayWhenPrepared)
        {
            player.start();
            notifyPlayPause(false);
        }
        else
        {
            notifyPlayPause(true);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player)
    {
        if (player != m_Player)
            return;

        m_StartPosition = 0;
        notifyPlayPause(true);
        if (m_Listener != null)
            m_Listener.onComplete();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra)
    {
        CyneTorLog.e(this, "Playback error " + what + "/" + extra + " for " + m_Url);
        if (player == m_Player)
        {
            releasePlayer();
            notifyPlayPause(true);
        }
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height)
    {
        m_VideoWidth = width;
        m_VideoHeight = height;
        doLayout();
    }

    // Surface callbacks

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        if (m_Player != null)
            m_Player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (m_Player != null)
            m_Player.setDisplay(null);
    }

    @Override
    protected void doLayout(int width, int height)
    {
        // Fits the video's aspect ratio inside the view, centred; fills the view until the
        // video size is known.
        int w = width;
        int h = height;
        if (m_VideoWidth > 0 && m_VideoHeight > 0 && width > 0 && height > 0)
        {
            if ((long) m_VideoWidth * height > (long) m_VideoHeight * width)
                h = (int) ((long) width * m_VideoHeight / m_VideoWidth);
            else
                w = (int) ((long) height * m_VideoWidth / m_VideoHeight);
        }
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        m_SurfaceView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        m_SurfaceView.layout(x, y, x + w, y + h);
    }
}
