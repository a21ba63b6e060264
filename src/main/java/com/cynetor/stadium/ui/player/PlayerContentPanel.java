/*
 * Plays a video panel in one of two modes: the video feeds of a game play, fetched over HTTP when
 * they are missing, or a single stream from a URL or the game's live feed. Content marked
 * geo-blocked plays only while the location type is known. activate() records the host window's
 * fullscreen, keep-screen-on and orientation settings, switches to sensor rotation, and then
 * either starts playback or shows a restriction notice. deactivate() cancels any pending request,
 * stops the controls timer, cleans up the video and puts the recorded settings back. The nested
 * PlayerControls overlay holds a Done button, camera buttons, a tap-to-switch grid and a
 * PlayerControlBar; it polls the video every 100 ms and fades out in landscape.
 */
package com.cynetor.stadium.ui.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.GameStats;
import com.cynetor.stadium.data.Meridian;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.controls.GameCameraControl;
import com.cynetor.stadium.ui.controls.RoundedRectControl;
import com.cynetor.stadium.ui.controls.VideoBase;
import com.cynetor.stadium.ui.core.BaseView;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.utils.Screen;
import com.cynetor.stadium.utils.Utils;
import com.cynetor.stadium.utils.CyneTorLog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Receives fetched play details as a response listener, play/pause and completion events from the
 * video, and orientation and game-day animation callbacks from the main panel.
 */
public class PlayerContentPanel extends ContentPanel implements Response.Listener<Game.Play>, VideoBase.Listener, MainPanel.OrientationClient, MainPanel.GameDayStateListner {
    /**
     * When true, playback requires the location type to be something other than UNKNOWN. This is
     * checked on activate and again on every location change.
     */
    protected boolean m_GeoBlocked = false;
    /**
     * Stream URL used when there is no play with videos. playAllowed sets it from m_Url or from
     * the game's live URL.
     */
    protected String m_LiveVideo = null;
    protected GameStats.Score m_Score = null;
    protected Game.Play m_Play = null;
    protected String m_Url = null;

    /**
     * The play-details request in flight. A non-null value means loading, which hides the header
     * bar and stops a second request from being queued.
     */
    protected Request<?> m_Request = null;
    /**
     * Re-checks the geo gate on every location-type change, so a blocked panel starts playing once
     * the location becomes known, and stops again if it is lost. It is registered only between
     * activate and deactivate.
     */
    protected Meridian.Listener m_MeridianListener = new Meridian.Listener() {
        @Override
        public void onLocationTypeChanged() {
            if (m_GeoBlocked && Meridian.getInstance().getLocationType() == Meridian.LocationType.UNKNOWN) {
                playNoAllowed();
            }
            else {
                playAllowed();
            }
        }
    };
    protected View.OnClickListener m_DoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closePanel();
        }
    };

    protected VideoBase m_Video;
    protected PlayerControls m_Controls;
    protected LinearLayout m_ErrorView;

    /**
     * Builds the header and the video, but m_Controls stays null here, so each constructor below
     * adds its own PlayerControls after calling this one. VideoBase.create may return null, and
     * later code checks m_Video before using it.
     */
    public PlayerContentPanel(Context context) {
        super(context);

        m_BackgroundColor = Color.BLACK;
        setBackgroundColor(m_BackgroundColor);

        m_HeaderBar = HeaderBar.create(this, "Media Player");
        m_Video = VideoBase.create(getContext());
        if (m_Video != null) {
            m_Video.setListener(this);
            addView(m_Video);
        }

        m_ErrorView = null;
    }

    /**
     * The score and play constructors always geo-block, and always create non-live controls, which
     * include the seek and play bar.
     */
    public PlayerContentPanel(Context context, GameStats.Score score) {
        this(context);
        m_Score = score;
        m_GeoBlocked = true;
        addView(m_Controls = new PlayerControls(getContext(), m_Video, false, m_DoneClickListener));
    }

    public PlayerContentPanel(Context context, Game.Play play) {
        this(context);
        m_Play = play;
        m_GeoBlocked = true;
        addView(m_Controls = new PlayerControls(getContext(), m_Video, false, m_DoneClickListener));
    }

    /**
     * The controls receive the geo flag as their isLive argument, so a geo-blocked URL panel gets
     * no control bar.
     */
    public PlayerContentPanel(Context context, String url, boolean geoBlocked) {
        this(context);
        m_Url = url;
        m_GeoBlocked = geoBlocked;
        addView(m_Controls = new PlayerControls(getContext(), m_Video, geoBlocked, m_DoneClickListener));
    }

    /**
     * Builds a panel from a JSON payload, or returns null when no URL can be resolved. A direct
     * "video_url" starts unblocked, while a URL looked up by "video_type" starts blocked. An
     * explicit "live" value overrides either default; for example, {"video_type":"x","live":false}
     * with a known type yields an unblocked panel.
     */
    public static PlayerContentPanel create(Context context, Object data) {
        PlayerContentPanel cp = null;
        String url = null;
        boolean geoBlock = false;

        if (data != null && data instanceof JSONObject) {
            JSONObject jso = (JSONObject) data;

            url = Utils.JSON.optString(jso, "video_url", null);
            if (url == null) {
                // Blocked from all but live
                geoBlock = true;

                String video_type = Utils.JSON.optString(jso, "video_type", null);
                if (video_type != null) {
                    url = Game.getInstance().getVideoUrl(video_type);
                }
            }

            // We allow override
            geoBlock = Utils.JSON.optBoolean(jso, "live", geoBlock);

        }

        // Null or non-JSON data, or a type the game cannot resolve, leaves url null, so null is
        // returned.
        if (url != null) {
            cp = new PlayerContentPanel(context, url, geoBlock);
        }
        return cp;
    }

    /**
     * Uses the same URL resolution as create without building a panel, so callers can check in
     * advance. Null JSON gives false.
     */
    public static boolean canPlay(JSONObject json) {
        boolean res = false;
        String url = null;

        if (json != null) {

            url = Utils.JSON.optString(json, "video_url", null);
            if (url == null) {

                String video_type = Utils.JSON.optString(json, "video_type", null);
                if (video_type != null) {
                    url = Game.getInstance().getVideoUrl(video_type);
                }
            }

            res = (url != null);
        }

        return res;
    }

    // Members for fullscreen handling
    protected boolean m_SystemBarVisible;
    /**
     * True when keep-screen-on was off at activation, which means this panel added the flag and
     * must clear it again on restore.
     */
    protected boolean m_ScreenUnLocked;
    protected boolean m_OrientationEnabled;
    protected int m_RequestedOrientation;
    /**
     * Records whether playback was running when the game-day panel began covering this one, so
     * playback can resume afterwards.
     */
    protected boolean m_WasPlaying;

    @Override
    public void activate() {
        super.activate();
        Meridian.getInstance().addListener(m_MeridianListener);
        // Restarts the 100 ms polling that deactivate stopped. startTimer ignores the call if the
        // timer is already running, which covers the first activate after construction.
        if (m_Controls != null) {
            m_Controls.startTimer();
        }

        MainActivity activity = MainActivity.getInstance();

        WindowManager.LayoutParams params = activity.getWindow().getAttributes();

        // The window flags and orientation must be read before initOrientation changes them,
        // because restoreOrientation puts back exactly these values.
        m_SystemBarVisible = ( params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN ) == 0;
        m_ScreenUnLocked = ( params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ) == 0;

        m_OrientationEnabled = activity.getEnableOrientation();
        m_RequestedOrientation = activity.getRequestedOrientation();

        initOrientation();

        // Geo gate: blocked content plays only once the location type is known.
        if (m_GeoBlocked && Meridian.getInstance().getLocationType() == Meridian.LocationType.UNKNOWN) {
            playNoAllowed();
        }
        else {
            playAllowed();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void deactivate() {
        super.deactivate();
        Meridian.getInstance().removeListener(m_MeridianListener);

        // Cancelling the pending request keeps onResponse from starting playback after the panel
        // is gone. Clearing the field also lets the next activate queue a fresh request.
        if (m_Request != null) {
            m_Request.cancel();
            m_Request = null;
        }
        if (m_Controls != null) {
            m_Controls.stopTimer();
        }

        if (m_Video != null) {
            m_Video.onDeactivate();
            m_Video.doCleanUp();
        }

        restoreOrientation();
    }

    /**
     * Unlocks sensor rotation for the player, keeps the screen on if it was not already, and
     * applies the fullscreen and header state for the current orientation.
     */
    protected void initOrientation() {
        MainActivity activity = MainActivity.getInstance();

        // Keep the screen on
        if (m_ScreenUnLocked) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
        activity.setEnableOrientation(true);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        updateContentOrientation();
    }

    /**
     * Undoes initOrientation and updateContentOrientation using the values recorded on activate.
     * Flags that were already set before activation are left alone; for example, a window that was
     * fullscreen beforehand stays fullscreen.
     */
    @SuppressLint("NewApi")
    protected void restoreOrientation() {
        MainActivity activity = MainActivity.getInstance();

        int removeFlags = 0;

        // Restore our hiding the system bar
        if(m_SystemBarVisible) {
            removeFlags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }

        // Restore the screen locking
        if ( m_ScreenUnLocked ) {
            removeFlags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }

        if ( removeFlags != 0 ) {
            activity.getWindow().clearFlags(removeFlags);
        }

        // The system UI visibility call is guarded by an API level check, matching the one in
        // updateContentOrientation.
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT ) {
            setSystemUiVisibility(0);
        }

        activity.setEnableOrientation(m_OrientationEnabled);
        activity.setRequestedOrientation(m_RequestedOrientation);
    }

    @Override
    public boolean getWantsFullScreen() {
        return true;
    }

    @Override
    public void willAnimateGameDayPanel(boolean isTo) {
        if ( isTo ) {
            if (m_Controls != null && m_Controls.m_Bar != null) {
                m_WasPlaying = m_Controls.m_Bar.isPlaying() && (m_ErrorView == null);
                if ( m_WasPlaying ) {
                    m_Controls.m_Bar.pause();
                }
            }
            restoreOrientation();
        }
    }

    @Override
    public void didAnimateGameDayPanel(boolean isTo) {
        // On return from the game-day panel, orientation handling is applied again, and playback
        // resumes only if it was running before.
        if (!isTo) {
            initOrientation();

            if (m_Controls != null && m_Controls.m_Bar != null && m_WasPlaying) {
                m_Controls.m_Bar.play();
            }
        }
    }

    /**
     * Removes any restriction notice. It then loads play details when a play or score was given,
     * and otherwise starts the URL stream or the game's live stream.
     */
    private void playAllowed() {
        if (m_ErrorView != null) {
            removeView(m_ErrorView);
            m_ErrorView = null;
            doLayout();
        }
        if (m_Play != null || m_Score != null) {
            loadPlayInfo();
        }
        else {
            if (m_Url != null) {
                m_LiveVideo = m_Url;
            }
            else {
                m_LiveVideo = Game.getInstance().getLiveVideoUrl();
            }
            initPlayInfo();
        }
    }

    /**
     * Stops and cleans up the video, then covers the panel with a full-size white notice. Any
     * earlier notice is removed first, so repeated location changes replace it rather than
     * stacking views.
     */
    private void playNoAllowed() {
        if (m_Video != null) {
            m_Video.onDeactivate();
            m_Video.doCleanUp();
        }
        if (m_ErrorView != null) {
            removeView(m_ErrorView);
        }
        m_ErrorView = new LinearLayout(getContext());
        m_ErrorView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        m_ErrorView.setOrientation(LinearLayout.VERTICAL);
        m_ErrorView.setBackgroundColor(Color.WHITE);
        m_ErrorView.setGravity(Gravity.CENTER);

        addView(m_ErrorView);

        LinearLayout l = new LinearLayout(getContext());
        l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(Screen.ddpX(20), 0, Screen.ddpX(20), 0);
        m_ErrorView.addView(l);

        String msg = "We are unable to confirm that you are at the stadium, this video is restricted to be played only at Example Arena.\n\n\n\n\nNote: Location Services need to be enabled or Bluetooth (v4) turned ON for restricted videos to play.";
        Utils.Label.create(l, msg, 20, Color.BLACK, 6, Gravity.CENTER, true);

        doLayout();
    }

    /**
     * A score always needs its play fetched by guid. A play is fetched only when it has no videos
     * yet; otherwise playback starts at once. The pending-request check prevents duplicate queue
     * entries when activate runs again before the response arrives.
     */
    protected void loadPlayInfo() {
        if (m_Score != null) {
            if (m_Request == null) {
                String url = Game.Play.getUrl(m_Score.getPlayGuid());
                Game.Play.Request request = new Game.Play.Request(url, this);
                Requests.getInstance().getQueue().add(m_Request = request);
            }

            // Hides the header while loading and shows the centered spinner.
            updateContentVisibility();
            showProgress(true);
        }
        else if (m_Play.getVideos().size() == 0) {
            if (m_Request == null) {
                String url = m_Play.getUrl();
                Game.Play.Request request = new Game.Play.Request(url, this);
                Requests.getInstance().getQueue().add(m_Request = request);
            }

            updateContentVisibility();
            showProgress(true);
        }
        else {
            initPlayInfo();
        }
    }

    @Override
    public void onResponse(Game.Play play) {
        m_Request = null;
        m_Play = play;

        showProgress(false);
        updateContentVisibility();
        initPlayInfo();
    }

    /**
     * A play with videos takes priority over the live URL. When neither exists, or the video view
     * could not be created, nothing plays and only a debug line is logged.
     */
    protected void initPlayInfo() {
        if (((m_Play == null || m_Play.getVideos().size() <= 0) && m_LiveVideo == null) || m_Video == null) {
            CyneTorLog.d(this, "No Video");
        }
        else {
            if (m_Play != null && m_Play.getVideos().size() > 0) {
                Game.VideoFeeds videos = m_Play.getVideos();

                m_Video.setPlayGuid(m_Play.getGuid());
                m_Video.play(videos);

                // Camera buttons and the multi-view grid are set up only for plays with more than
                // one feed. The feed index is read from the video after play() is called, so it
                // reflects whichever feed the video chose.
                if (videos.size() > 1) {
                    int idx = m_Video.getFeedIndex();
                    Game.VideoFeed feed = videos.get(idx);

                    m_Controls.setIsMulti(feed.isMulti());
                    m_Controls.setCameras(videos.size(), idx);
                }
            }
            else if (m_LiveVideo != null && m_LiveVideo.length() > 0) {
                // A URL panel uses the URL itself as its play guid, and the game's live stream
                // uses a fixed tag.
                if (m_Url != null) {
                    m_Video.setPlayGuid(m_Url);
                }
                else {
                    m_Video.setPlayGuid("LiveVideo");
                }
                m_Video.play(m_LiveVideo);
            }
        }
    }

    /**
     * Landscape uses the headerless fullscreen layout and other orientations use the header
     * layout. After that, the progress bar is drawn at twice its measured size, centered in the
     * panel.
     */
    @Override
    protected void doLayout(int cw, int ch) {
        if ( isFullScreenMode() ) {
            doLayoutFullScreen(cw, ch);
        }
        else {
            doLayoutDefault(cw, ch);
        }

        if (m_ProgressBar != null) {
            m_ProgressBar.measure(0, 0);

            // For a 48×48 spinner in a 1080×1920 panel, this gives a 96×96 box at x 492, y 912.
            int scale = 2;
            int w = scale * m_ProgressBar.getMeasuredWidth();
            int h = scale * m_ProgressBar.getMeasuredHeight();
            int x = (cw - w) / 2;
            int y = (ch - h) / 2;

            m_ProgressBar.layout(x, y, x + w, y + h);
        }
    }

    protected void doLayoutDefault(int cw, int ch) {
        int ht = Screen.ddpY(m_HeaderBar.m_ContentHeight);
        int x = 0;
        int y = 0;

        m_HeaderBar.layout(x, y, x + cw, y + ht);
        y += ht;
        ch = Math.max(ch - ht, 0);

        // Fits the video at 16:9, width first. With cw 1080 and 1770 px left under a 150 px
        // header, vh is 607 and the video sits at y 150 + (1770 - 607) / 2 = 731. The width is
        // derived from the height only when that height does not fit.
        int vw = cw;
        int vh = (vw * 9) / 16;
        if (ch < vh) {
            vh = ch;
            vw = (vh * 16) / 9;
        }

        // Center the video
        int vx = (cw - vw) / 2;
        int vy = y + (ch - vh) / 2;

        if (m_Video != null) {
            m_Video.layout(vx, vy, vx + vw, vy + vh);
        }
        // The controls and the notice cover the whole area under the header, not just the video.
        m_Controls.layout(x, y, x + cw, y + ch);

        if (m_ErrorView != null) {
            // The notice is measured at the exact size before layout, so its centered message is
            // arranged for this area.
            m_ErrorView.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));
            m_ErrorView.layout(x, y, x + cw, y + ch);
        }
    }

    /**
     * Uses the same 16:9 fit over the whole panel. In a 1920×1000 panel, a width of 1920 would
     * need a height of 1080, so vh becomes 1000, vw 1777, and x is (1920 - 1777) / 2 = 71.
     */
    protected void doLayoutFullScreen(int cw, int ch) {
        int vw = cw;
        int vh = (vw * 9) / 16;
        if ( ch < vh) {
            vh = ch;
            vw = (vh * 16) / 9;
        }

        // Center the video
        int x = (cw - vw) / 2;
        int y = (ch - vh) / 2;

        if (m_Video != null) {
            m_Video.layout(x, y, x + vw, y + vh);
        }
        m_Controls.layout(0, 0, cw, ch);

        if (m_ErrorView != null) {
            m_ErrorView.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));
            m_ErrorView.layout(0, 0, cw, ch);
        }

        // Just set it to zero for the switch between flat and fullscreen
        m_HeaderBar.layout( 0, 0, 0, 0 );
    }

    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();
        // Re-applies the fullscreen flags, the controls mode and header visibility after the base
        // class handles the change.
        updateContentOrientation();
    }

    protected boolean isFullScreenMode() {
        // Only landscape counts as fullscreen; every other orientation uses the header layout.
        return m_Orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    protected boolean isLoading() {
        return m_Request != null;
    }

    @SuppressLint("NewApi")
    protected void updateContentOrientation() {
        // In landscape, the controls switch to fading mode and system UI is dimmed to low profile.
        // The window fullscreen flag is toggled only if the bar was visible at activation, so a
        // fullscreen state that existed beforehand is left as it was.
        boolean isFullScreenMode = isFullScreenMode();

        m_Controls.setFullscreen(isFullScreenMode);

        if ( m_SystemBarVisible ) {
            // Rebind our full screen option
            if (isFullScreenMode) {
                MainActivity.getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                MainActivity.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT ) {
            setSystemUiVisibility(isFullScreenMode ? SYSTEM_UI_FLAG_LOW_PROFILE : 0);
        }

        setBackgroundColor(isFullScreenMode() ? Color.BLACK : m_BackgroundColor);

        updateContentVisibility();
    }

    protected void updateContentVisibility() {
        boolean isFullScreenMode = isFullScreenMode();
        boolean isLoading = isLoading();

        // The header is hidden in fullscreen and while a play is loading.
        int headerBarVis = isFullScreenMode || isLoading ? View.GONE : View.VISIBLE;

        m_HeaderBar.setVisibility(headerBarVis);
    }

    protected ProgressBar m_ProgressBar;

    /**
     * Showing twice adds only one spinner, and hiding when none is shown does nothing. Adding
     * triggers a layout so the new spinner gets positioned.
     */
    protected void showProgress(boolean show) {
        if (show && m_ProgressBar == null) {
            addView(m_ProgressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall));
            doLayout();
        }
        else if (!show && m_ProgressBar != null) {
            removeView(m_ProgressBar);
            m_ProgressBar = null;
        }
    }

    @Override
    public void onPlayPause(boolean isPaused) {
        // Forwards the video's reported paused state so the bar's button glyph tracks the player.
        // Live controls have no bar, so nothing happens there.
        if (m_Controls != null && m_Controls.m_Bar != null) {
            m_Controls.m_Bar.onPlayPause(isPaused);
        }
    }

    @Override
    public void onComplete() {
        closePanel();
    }

    /**
     * Bottom strip with a play/pause button, elapsed time, a seek bar and the total duration.
     * Position and duration are pulled from the video by processPosition; only the paused state is
     * pushed in, through onPlayPause.
     */
    public static class PlayerControlBar extends BaseView implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
        protected boolean m_IsPaused = true;
        /**
         * Last shown length and position in whole seconds. The initial -1 forces the first update
         * to write both labels.
         */
        protected long m_Length = -1;
        protected long m_Position = -1;
        /**
         * Glyph strings used as the button text. The pause glyph shows while playing and the play
         * glyph while paused.
         */
        protected String m_PlayString = "\uF04B";
        protected String m_PauseString = "\uF04C";

        protected VideoBase m_Video;
        protected SeekBar m_Seek;
        protected TextView m_PlayPause;
        protected TextView m_Time;
        protected TextView m_Duration;

        public PlayerControlBar(Context context, VideoBase video) {
            super(context);

            setBackgroundColor(0xCC2E3326);
            m_Video = video;

            m_Seek = new SeekBar(context);
            addView(m_Seek);
            ShapeDrawable sd = new ShapeDrawable(new OvalShape());
            sd.getPaint().setColor(Color.WHITE);
            sd.setIntrinsicHeight(Screen.ddpX(30));
            sd.setIntrinsicWidth(Screen.ddpX(30));
            m_Seek.setThumb(sd);
            // The seek range is a fixed 0 to 10000 scale, mapped to milliseconds against the video
            // duration.
            m_Seek.setMax(10000);
            m_Seek.setOnSeekBarChangeListener(this);

            m_PlayPause = Utils.Label.create(this, m_PauseString, 24, Color.WHITE, 1, Gravity.CENTER);
            m_Time = Utils.Label.create(this, "", 24, Color.WHITE, 6, Gravity.CENTER);
            m_Duration = Utils.Label.create(this, "", 24, Color.WHITE, 6, Gravity.CENTER);

            m_PlayPause.setOnClickListener(this);
        }

        @Override
        protected void doLayout(int cw, int ch) {
            int s = MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY);
            m_PlayPause.measure(s, s);
            m_Time.measure(s, s);
            m_Duration.measure(s, s);

            int x = cw - ch;
            m_Duration.layout(x, 0, x + ch, ch);
            x = 0;
            m_PlayPause.layout(x, 0, x + ch, ch);
            x += ch;
            m_Time.layout(x, 0, x + ch, ch);

            x += ch;
            int w = cw - ch - x;
            m_Seek.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);
            int h = m_Seek.getMeasuredHeight();
            int y = (ch - h) / 2;
            m_Seek.layout(x, y, x + w, y + h);
        }

        @Override
        public void onClick(View v) {
            // Only the play/pause label registers this listener. It asks the video to toggle, and
            // the label text changes later, when the video reports back through onPlayPause.
            if (v instanceof TextView) {
                if (m_IsPaused) {
                    m_Video.play();
                }
                else {
                    m_Video.pause();
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, so the setProgress calls from processPosition do not loop back
            // into a seek. Progress 2500 on a 200000 ms video seeks to 50000 ms; the long cast
            // keeps the product from overflowing an int.
            if (fromUser) {
                long ms = ((long) progress * m_Video.getDuration()) / 10000;
                m_Video.seekTo((int) ms);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        public boolean isPaused() {
            return m_IsPaused;
        }

        public boolean isPlaying() {
            return !m_IsPaused;
        }

        public void pause() {
            // pause and play act only when the state would change, based on the last state the
            // video reported.
            if ( !m_IsPaused ) {
                m_Video.pause();
            }
        }

        public void play() {
            if ( m_IsPaused ) {
                m_Video.play();
            }
        }

        public void onPlayPause(boolean isPaused) {
            // The text is set only on an actual change of state.
            if (m_IsPaused != isPaused) {
                m_IsPaused = isPaused;
                m_PlayPause.setText(isPaused ? m_PlayString : m_PauseString);
            }
        }

        /**
         * Runs every 100 ms from the controls timer, on the UI thread. A label is rewritten only
         * when its whole-second value changes, rather than on every tick.
         */
        public void processPosition() {
            if (m_Video != null) {
                long dur = m_Video.getDuration();
                long pos = m_Video.getCurrentPosition();

                if (m_Length != dur / 1000) {
                    m_Length = dur / 1000;
                    m_Duration.setText(getTimeString(dur));
                }

                if (m_Position != pos / 1000) {
                    m_Position = pos / 1000;
                    m_Time.setText(getTimeString(pos));
                }

                // The button and seek bar are shown once the video reports a position or a
                // duration; nothing here hides them again.
                if (pos > 0 && m_PlayPause.getVisibility() == View.GONE) {
                    m_PlayPause.setVisibility(View.VISIBLE);
                }

                if (dur > 0) {
                    // Converts the position to the 0 to 10000 scale, reusing dur for the result;
                    // for example, 30000 ms of 120000 ms becomes 2500. The positive check also
                    // avoids dividing by zero.
                    dur = (10000 * pos) / dur;

                    if (m_Seek.getVisibility() == View.GONE) {
                        m_Seek.setVisibility(View.VISIBLE);
                    }
                }

                m_Seek.setProgress((int) dur);
            }
        }

        @SuppressLint("DefaultLocale")
        protected static String getTimeString(long ms) {
            String ret = "";
            if (ms > 0) {
                ms /= 1000;
                if (ms > (60 * 60)) {
                    ret = String.format("%d:%02d:%02d", ms / (60 * 60), (ms / 60) % 60, ms % 60);
                }
                else {
                    ret = String.format("%d:%02d", ms / 60, ms % 60);
                }
            }
            return ret;
        }
    }

    /**
     * Overlay on top of the video. Its content layer holds the Done button, camera buttons, the
     * multi-camera grid and, unless live, the control bar. In fullscreen the content fades out 5 s
     * after the last tap, and a tap fades it back in.
     */
    public static class PlayerControls extends BaseView implements View.OnClickListener, Animation.AnimationListener {
        protected VideoBase m_Video;
        protected boolean m_isLive;
        protected PlayerControlBar m_Bar;
        protected BaseView m_Content;
        protected MultiCameraChooser m_MultiCameraChooser;

        /**
         * Transparent touch target over a multi-view feed; tapping a tile switches to the camera
         * shown in that tile.
         */
        private static class MultiCameraChooser extends View {
            protected PlayerControls m_Controls;

            public MultiCameraChooser(Context context, PlayerControls controls) {
                super(context);
                m_Controls = controls;
            }

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouchEvent(MotionEvent event) {
                VideoBase video = m_Controls.getVideo();
                Game.VideoFeeds feeds;

                int action = event.getAction();
                // Acts on touch-down only, and the event still goes on to the base handler.
                if (action == MotionEvent.ACTION_DOWN && video.getFeeds() != null) {
                    feeds = video.getFeeds();
                    int idx = video.getFeedIndex();
                    int cam = 0;

                    // A tap switches feeds only when the current feed index is inside the feed
                    // list. It then maps the tapped link's guid back to a feed index.
                    if (idx >= 0 && idx < feeds.size()) {
                        Game.VideoLinks links = feeds.get(idx).getVideoLinks();
                        String guid = null;

                        if (links.size() > 0) {
                            // Smallest square grid that holds all the links
                            int sz;
                            // Finds the smallest square grid, at least 2×2, that holds every link:
                            // up to 4 links give 2, and 5 to 9 links give 3.
                            for (sz = 2; sz * sz < links.size(); ++sz) {
                                ;
                            }

                            int w = getWidth() / sz;
                            int h = getHeight() / sz;
                            // Computes the tapped column and row, clamped to the last cell. In a
                            // 900 px wide view with a 3×3 grid, x 650 falls in column 2. A cell
                            // past the last link, such as cell 8 with 5 links, selects nothing.
                            int col = (int) Math.min(event.getX() / w, sz - 1);
                            int row = (int) Math.min(event.getY() / h, sz - 1);

                            idx = cam + col + row * sz;
                            if (idx < links.size()) {
                                guid = links.get(idx).getGuid();
                            }
                        }

                        // Matches the tapped link's guid to a feed guid, ignoring case. With no
                        // match, idx stays -1 and no switch happens.
                        idx = -1;
                        if (guid != null) {
                            cam = 0;
                            for (Game.VideoFeed feed : feeds) {
                                if (Utils.Str.equalsIgnoringCase(feed.getGuid(), guid)) {
                                    idx = cam;
                                    break;
                                }
                                ++cam;
                            }
                        }
                        if (idx >= 0) {
                            // Passes false so the new feed continues from the current position.
                            m_Controls.cameraSelected(idx, false);
                        }
                    }
                }

                return super.onTouchEvent(event);
            }
        }

        public VideoBase getVideo() {
            return m_Video;
        }

        protected TextView m_Done;
        protected RoundedRectControl m_DoneBack;
        protected GameCameraControl[] m_Cameras;
        protected boolean m_IsFullScreen;
        protected AlphaAnimation m_Animation;
        protected long m_NextFade;
        protected Timer m_Timer;

        /**
         * Builds the overlay, hides the grid until a multi feed is set, and starts the polling
         * timer, with the first fade due 5 s from now.
         */
        public PlayerControls(Context context, VideoBase video, boolean isLive, final OnClickListener doneListener) {
            super(context);

            m_Video = video;
            m_isLive = isLive;
            addView(m_Content = new BaseView(context));
            m_Content.setOnClickListener(this);

            m_MultiCameraChooser = new MultiCameraChooser(context, this);
            m_Content.addView(m_MultiCameraChooser);

            m_DoneBack = RoundedRectControl.create(m_Content, 5, 0xFF2996C7, 0xFF0D87BF);
            m_DoneBack.setOnClickListener(doneListener);
            m_Done = Utils.Label.create(m_Content, "Done", 24, Color.WHITE, 6, Gravity.LEFT);

            setIsMulti(false);

            // Live controls get no bar, so m_Bar can be null everywhere it is used.
            if (!isLive) {
                m_Content.addView(m_Bar = new PlayerControlBar(context, video));
            }

            m_IsFullScreen = false;
            m_Animation = null;

            m_Content.setOnClickListener(this);
            setOnClickListener(this);

            m_NextFade = SystemClock.elapsedRealtime() + 5000;
            startTimer();
        }

        /**
         * Schedules processTimer every 100 ms, starting after 100 ms, and posts each tick to the
         * UI thread because timer tasks run on a background thread. A call while the timer is
         * already running is ignored.
         */
        private void startTimer() {
            if (m_Timer != null) {
                return;
            }
            m_Timer = new Timer();
            m_Timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Stops posting once stopTimer has cleared the field, although a post already
                    // queued still runs.
                    if (m_Timer != null)
                        Utils.Thread.runOnUiThread(getContext(), new Runnable() {
                            @Override
                            public void run() {
                                processTimer();
                            }
                        });
                }
            }, 100, 100);
        }

        /**
         * Cancels and clears the timer, which lets startTimer create a new one later.
         */
        private void stopTimer() {
            if (m_Timer != null) {
                m_Timer.cancel();
                m_Timer = null;
            }
        }

        public void setFullscreen(boolean isFullScreen) {
            // Leaving fullscreen fades hidden controls back in, since they auto-hide only in
            // fullscreen.
            m_IsFullScreen = isFullScreen;
            if (!m_IsFullScreen && m_Content.getVisibility() != View.VISIBLE) {
                toggle();
            }
        }

        @Override
        protected void doLayout(int cw, int ch) {
            m_Content.layout(0, 0, cw, ch);

            // The bar height is a seventh of the shorter side: 1920×1080 gives 154 px. In
            // fullscreen the bar sits flush at the bottom; otherwise it is lifted by a third of
            // its height, 51 px here.
            int m = Math.min(cw, ch) / 7;

            if (m_Bar != null) {
                if ( m_IsFullScreen ) {
                    m_Bar.layout(0, ch - m, cw, ch);
                }
                else {
                    m_Bar.layout(0, ch - m - m / 3, cw, ch - m / 3);
                }
            }

            // The grid copies the video's bounds, so it relies on the parent laying out the video
            // before the controls, as both panel layouts do. Outside fullscreen, its top and
            // bottom are moved up by 70 scaled units.
            if (m_MultiCameraChooser.getVisibility() == View.VISIBLE) {
                int offset = Screen.ddpY( 70 );
                int l = m_Video.getLeft();
                int t;

                if ( m_IsFullScreen ) {
                    t = m_Video.getTop();
                }
                else {
                    t = m_Video.getTop() - offset;
                }
                int r = m_Video.getRight();
                int b;
                if ( m_IsFullScreen ) {
                    b = m_Video.getBottom();
                }
                else {
                    b = m_Video.getBottom() - offset;
                }
                m_MultiCameraChooser.layout(l, t, r, b);
            }

            // Done button: the label is padded by its own height s, and the background is inset
            // from the corner by half the background's height.
            m_Done.measure(0, 0);
            int s = m_Done.getMeasuredHeight();

            m_DoneBack.measure(MeasureSpec.makeMeasureSpec(m_Done.getMeasuredWidth() + s, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(m_Done.getMeasuredHeight() + s, MeasureSpec.EXACTLY));
            int y = m_DoneBack.getMeasuredHeight() / 2;
            int x = m_DoneBack.getMeasuredHeight() / 2;

            int yb = y;
            m_DoneBack.layout(x, y, x + m_DoneBack.getMeasuredWidth(), y + m_DoneBack.getMeasuredHeight());

            x += s / 2;
            y += s / 2;

            m_Done.layout(x, y, x + m_Done.getMeasuredWidth(), y + m_Done.getMeasuredHeight());

            // Camera buttons start one and a half label widths to the right of the label. When the
            // next button would pass the right edge, they wrap back to that starting column on a
            // new row. Buttons and rows have 10% gaps.
            if (m_Cameras != null) {
                y = yb;
                x += 3 * m_Done.getWidth() / 2;
                int tmp = x;
                for (GameCameraControl cam : m_Cameras) {
                    cam.measure(0, 0);
                    cam.layout(x, y, x + cam.getMeasuredWidth(), y + cam.getMeasuredHeight());
                    x += cam.getMeasuredWidth() * 11 / 10;
                    if (x + (cam.getMeasuredWidth() * 11 / 10) > cw) {
                        x = tmp;
                        y += cam.getMeasuredHeight() * 11 / 10;
                    }
                }
            }
        }

        public void setIsMulti(boolean isMulti) {
            m_MultiCameraChooser.setVisibility(isMulti ? View.VISIBLE : View.GONE);
        }

        /**
         * Rebuilds the buttons only when the count changes; with the same count, the existing
         * buttons and their selection are kept. A count of zero removes them all. Titles come from
         * the video's feeds, which initPlayInfo sets by calling play first.
         */
        public void setCameras(int count, int idx) {
            if (m_Cameras == null || m_Cameras.length != count) {
                if (m_Cameras != null) {
                    for (GameCameraControl cam : m_Cameras) {
                        m_Content.removeView(cam);
                    }
                    m_Cameras = null;
                }

                if (count > 0) {
                    m_Cameras = new GameCameraControl[count];

                    for (int idx1 = 0; idx1 < count; ++idx1) {
                        String title = m_Video.getFeeds().get(idx1).getName();
                        GameCameraControl cam = new GameCameraControl(getContext(), title);

                        // Button numbers start at 1, while idx starts at 0.
                        cam.setCamera(idx1 + 1);
                        cam.setSelected(idx1 == idx);
                        cam.setOnClickListener(this);

                        m_Content.addView(cam);
                        m_Cameras[idx1] = cam;
                    }
                }

                doLayout();
            }
        }

        /**
         * Starts a one-second fade toward the opposite visibility; the actual visibility change
         * happens in onAnimationEnd. Calls made while a fade is running are ignored.
         */
        public void toggle() {
            if (m_Animation == null) {
                if (m_Content.getVisibility() == View.GONE) {
                    m_Animation = new AlphaAnimation(0, 1);
                }
                else {
                    m_Animation = new AlphaAnimation(1, 0);
                }

                m_Animation.setAnimationListener(this);
                m_Animation.setDuration(1000);
                m_Content.startAnimation(m_Animation);
            }
        }

        @Override
        public void onClick(View view) {
            // A camera button switches feeds from the start, and tapping the already-selected one
            // does nothing. Any other tap counts only in fullscreen, where it pushes the next
            // auto-fade 5 s away and toggles visibility.
            if (view instanceof GameCameraControl) {
                GameCameraControl other = (GameCameraControl) view;
                int idx = 0;

                for (GameCameraControl cam : m_Cameras) {
                    if (cam == other && !cam.getSelected()) {
                        cameraSelected(idx, true);
                        break;
                    }
                    ++idx;
                }
            }
            else if (m_IsFullScreen) {
                m_NextFade = SystemClock.elapsedRealtime() + 5000;
                toggle();
            }
        }

        /**
         * Marks the chosen button and saves it as the default camera. It then shows the grid for
         * multi feeds and restarts playback on that feed, either from 0 or from the current
         * position.
         */
        private void cameraSelected(int idx, boolean fromStart) {
            updateSelectedCamera(idx);
            Game.VideoFeed feed = m_Video.getFeeds().get(idx);

            if (feed != null) {
                Settings.getInstance().setDefaultCamera(idx);
                setIsMulti(feed.isMulti());
                m_Video.setFeedIndex(idx);
                m_Video.play(feed.getVideoUrl(), fromStart ? 0 : m_Video.getCurrentPosition());
            }
        }

        private void updateSelectedCamera(int selectedIdx) {
            if (m_Cameras != null) {
                int idx = 0;

                for (GameCameraControl cam : m_Cameras) {
                    cam.setSelected(idx++ == selectedIdx);
                }
            }
        }

        protected void processTimer() {
            // On each tick, refreshes the bar, and in fullscreen hides visible content once the
            // fade deadline has passed. Only taps move the deadline, so after an auto-hide it
            // takes a tap to show the content again.
            if (m_Bar != null) {
                m_Bar.processPosition();
            }

            if (m_IsFullScreen && m_NextFade < SystemClock.elapsedRealtime() &&
                    m_Content.getVisibility() == View.VISIBLE) {
                toggle();
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @SuppressLint("NewApi")
        @Override
        public void onAnimationEnd(Animation animation) {
            // Clearing the animation re-enables toggle. Switching visibility only here keeps the
            // content visible for the whole fade-out.
            m_Animation = null;
            m_Content.setVisibility(m_Content.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    protected OnClickListener m_CloseClickListener;


    // Item Type values
    public static class ItemType {
        /**
         * Integer item-type codes, with Unknown as -1 and the other types numbered from 0.
         */
        public static final int Unknown = -1;
        public static final int Details = 0;
        public static final int Description = 1;
        public static final int Players = 2;
        public static final int PenaltyOrInjury = 3;
        public static final int SolidSplitter = 4;
        public static final int ShadowSolidSplitter = 5;
        public static final int Count = 7;
    }
}
