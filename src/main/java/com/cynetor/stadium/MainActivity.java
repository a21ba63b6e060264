/*
 * Builds the data sources, drives them through the activity lifecycle and shows the start-up
 * frame. initData creates every source, activates them in list order and then listens to
 * Environments. Each environment status change runs start(), which, once the environment has
 * loaded, begins the config load and the login if neither has begun. showMainFrame builds a frame
 * from the launch link and push text, then checks connectivity and calls start(). restart tears
 * down the frame and the sources and builds both again. Lifecycle, back and key events go to the
 * sources, the frame and the flavor service in a fixed order.
 */
package com.cynetor.stadium;

import android.support.v4.app.FragmentActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.AppActivity;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.Connectivity;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.EventActivity;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.GameServer;
import com.cynetor.stadium.data.Meridian;
import com.cynetor.stadium.data.Navigation;
import com.cynetor.stadium.data.News;
import com.cynetor.stadium.data.ParkingLots;
import com.cynetor.stadium.data.ParkingLotsOrders;
import com.cynetor.stadium.data.Settings;
import com.cynetor.stadium.data.Tickets;
import com.cynetor.stadium.data.Tracker;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.data.stadium.Stadium;
import com.cynetor.stadium.flavors.FlavorServiceImpl;
import com.cynetor.stadium.ui.MainFrame;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.utils.CyneTorLog;
import com.cynetor.stadium.utils.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one activity. It creates the data sources, drives their lifecycle, shows the MainFrame
 * (the start-up panel stack) and hands the activity's events on to it.
 */
public class MainActivity extends FragmentActivity {

    /**
     * onActivityResult compares the returned request code with getId(), so each constant needs its
     * own id.
     */
    public enum ActivityRequestCode {
        PROFILE_PICTURE_SELECT(1);

        private final int m_Id;

        ActivityRequestCode(int id) {
            m_Id = id;
        }

        public int getId() {
            return m_Id;
        }
    }

    /** Extra of the launch intent that carries a push payload. */
    public static final String EXTRA_GCM_MESSAGE = "gcm_message";

    /**
     * Cleared in onDestroy only while it still points at the activity being destroyed, so an older
     * instance that finishes late leaves a newer one in place.
     */
    protected static MainActivity g_Instance = null;

    // Attributes
    protected MainFrame m_MainFrame;
    /**
     * Kept in creation order: lifecycle calls walk it front to back, and clearData deactivates it
     * back to front.
     */
    protected List<AppActivity> m_Activities = new ArrayList<>();
    /**
     * Raised after a picture has been picked and the app restarted; it stays true until
     * setPicSet() is called.
     */
    protected boolean m_PicSet = false;
    /**
     * While false, dispatchTouchEvent swallows every touch before any view sees it.
     */
    protected boolean m_EnableUI = true;
    protected boolean m_EnableOrientation = true;

    // The start-up chain: a loaded environment logs the device in. The data sources that follow
    // listen to the user themselves.
    protected DataActivity.Listener m_StartListener = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {
            // start() returns unless the environment has Succeeded, so every other status change
            // does nothing.
            start();
        }
    };

    public static MainActivity getInstance() {
        return g_Instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initData, so getInstance() already returns this activity while the sources
        // are created and activated.
        g_Instance = this;

        initData();
        FlavorServiceImpl.getInstance().onCreate(this, savedInstanceState);

        Intent intent = getIntent();
        // The intent may be null, so the link and the push text are each passed on as null in that
        // case.
        showMainFrame(intent != null ? intent.getData() : null, intent != null ? intent.getStringExtra(EXTRA_GCM_MESSAGE) : null);
    }

    /**
     * Settings and Device come first because the sources read them; Environments, for example,
     * keeps its chosen name in Settings. Requests leads the list since Connectivity and
     * Environments send requests through its queue as soon as they are activated. Every source is
     * created before any is activated, so an activate() that looks up another source, as
     * Environments does with Game, finds it even when that source comes later in the list.
     */
    protected void initData() {
        Settings.initInstance(this);
        Device.initInstance(this);
        m_Activities.clear();
        m_Activities.add(Requests.initInstance(this));
        m_Activities.add(Connectivity.initInstance(this));
        m_Activities.add(Environments.initInstance(this));
        m_Activities.add(Analytics.initInstance(this));
        m_Activities.add(User.initInstance(this));
        m_Activities.add(Game.initInstance(this));
        m_Activities.add(GameEvents.initInstance(this));
        m_Activities.add(Navigation.Data.initInstance(this));
        m_Activities.add(News.initInstance(this));
        m_Activities.add(Configs.initInstance(this));
        m_Activities.add(Meridian.initInstance(this));
        m_Activities.add(Tickets.initInstance(this));
        m_Activities.add(Stadium.initInstance(this));
        m_Activities.add(ParkingLots.initInstance(this));
        m_Activities.add(ParkingLotsOrders.initInstance(this));
        m_Activities.add(EventActivity.initInstance(this));
        m_Activities.add(Tracker.initInstance(this));
        m_Activities.add(GameServer.initInstance(this));

        for (AppActivity activity : m_Activities)
            activity.activate();

        // Registered after activation: the environment load that activate() starts answers later,
        // and that status change then runs start().
        Environments.getInstance().addListener(m_StartListener);
    }

    protected void clearData() {
        Environments.getInstance().removeListener(m_StartListener);
        for (int i = m_Activities.size() - 1; i >= 0; i--)
            m_Activities.get(i).deactivate();
        Device.clearInstance();
    }

    protected void start() {
        // Runs on each environment change and from showMainFrame, so it may run many times; the
        // status checks start the config load and the login only while their status is still 0.
        if (Environments.getInstance().getStatus() != Environments.Status.Succeeded)
            return;
        // The start-up waits for the config before the login (MainFrame.updateContent).
        if (Configs.getInstance().getStatus() == 0)
            Configs.getInstance().load();
        if (User.getInstance().getStatus() == 0)
            User.getInstance().login();
    }

    protected void showMainFrame(Uri launchUri, String gcmMessage) {
        m_MainFrame = new MainFrame(this, launchUri, gcmMessage);
        setContentView(m_MainFrame);
        m_MainFrame.activate();
        // Returns at once if the check started on activation is still running; otherwise the
        // network is checked again.
        Connectivity.getInstance().verify();
        // Covers an environment that had already loaded before this frame existed, since the
        // listener only fires on later changes.
        start();
    }

    public MainFrame getMainFrame() {
        return m_MainFrame;
    }

    /**
     * Starts again from the splash with new data sources, as after signing out.
     */
    public void restart() {
        // The frame stops first, so it no longer uses the sources that clearData is about to
        // deactivate.
        if (m_MainFrame != null)
            m_MainFrame.deactivate();
        clearData();
        initData();
        // The new sources missed the onStart the activity already went through, so it is delivered
        // to them here.
        for (AppActivity activity : m_Activities)
            activity.onStart();
        showMainFrame(null, null);
    }

    /**
     * The environment changed on the server: load it again and start over.
     */
    public void resetEnvironment() {
        // The new Environments instance holds no settings, so its activate() loads them from
        // scratch.
        restart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String gcmMessage = intent.getStringExtra(EXTRA_GCM_MESSAGE);
        MainPanel mainPanel = m_MainFrame != null ? m_MainFrame.getMainPanel() : null;
        // A link rebuilds the frame; a push alone goes to the shown main panel and is not kept
        // when there is no panel.
        if (intent.getData() != null) {
            // A link opened while the app runs: the frame starts again with it, as at launch.
            if (m_MainFrame != null) {
                m_MainFrame.deactivate();
                m_MainFrame.clear();
            }
            showMainFrame(intent.getData(), gcmMessage);
        } else if (gcmMessage != null && mainPanel != null)
            mainPanel.setGCMMessage(gcmMessage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ActivityRequestCode.PROFILE_PICTURE_SELECT.getId() && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            Settings.getInstance().setProfilePic(getPicturePath(data.getData()));
            // The main panel opens the profile once the frame is shown again.
            m_PicSet = true;
            // The flag is raised before restart(), so it is already true when the rebuilt frame
            // reads it.
            restart();
        }
    }

    protected String getPicturePath(Uri uri) {
        // The URI path is the fallback when the query yields no cursor, no row or a null in the
        // MediaStore DATA column; otherwise that column's file path wins. The cursor is closed
        // either way.
        String path = uri.getPath();
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null)
                path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }

    public boolean getPicSet() {
        return m_PicSet;
    }

    /** Marks the picked picture as handled. */
    public void setPicSet() {
        m_PicSet = false;
    }

    public void setEnableUI(boolean enable) {
        m_EnableUI = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true reports the touch as handled, so it never reaches the views.
        return m_EnableUI ? super.dispatchTouchEvent(ev) : true;
    }

    public void setEnableOrientation(boolean enable) {
        m_EnableOrientation = enable;
    }

    public boolean getEnableOrientation() {
        return m_EnableOrientation;
    }

    public boolean isBLESupported() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public void updatePlayServices(int status) {
        CyneTorLog.w(this, "Google Play services status " + status);
    }

    // Activity lifecycle

    @Override
    protected void onStart() {
        super.onStart();
        // Start and resume run outward in: super first, then the sources, the frame and the flavor
        // service; pause and stop run in reverse, with super last.
        for (AppActivity activity : m_Activities)
            activity.onStart();
        FlavorServiceImpl.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        FlavorServiceImpl.getInstance().onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (AppActivity activity : m_Activities)
            activity.onResume();
        if (m_MainFrame != null)
            m_MainFrame.onResume();
        FlavorServiceImpl.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        if (m_MainFrame != null)
            m_MainFrame.onPause();
        for (AppActivity activity : m_Activities)
            activity.onPause();
        FlavorServiceImpl.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (AppActivity activity : m_Activities)
            activity.onStop();
        FlavorServiceImpl.getInstance().onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (m_MainFrame != null)
            m_MainFrame.deactivate();
        clearData();
        FlavorServiceImpl.getInstance().onDestroy(this);
        if (g_Instance == this)
            g_Instance = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (AppActivity activity : m_Activities)
            activity.onLowMemory();
        if (m_MainFrame != null)
            m_MainFrame.onLowMemory();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (m_MainFrame != null)
            m_MainFrame.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The frame gets the first chance; the default back behaviour runs only when there is no
        // frame or the frame did not handle the press.
        if (m_MainFrame == null || !m_MainFrame.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (m_MainFrame != null && m_MainFrame.onKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }
}
