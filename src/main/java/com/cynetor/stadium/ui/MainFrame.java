/*
 * Runs app startup on top of a stack of content panels. It listens to the connectivity,
 * environments, user, configs, game socket and game event sources, and each change re-runs
 * updateContent. updateContent checks their statuses in a fixed order and shows one of: a progress
 * panel, a status message, the environment picker, the offline panel or the main panel. activate
 * registers the listeners and starts the optional splash timer; deactivate unregisters them and
 * cancels the timer. Once the main panel is reached, a pending launch URI, or failing that the
 * PICSet flag, becomes a main-panel command.
 */
package com.cynetor.stadium.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cynetor.stadium.MainActivity;
import com.cynetor.stadium.R;
import com.cynetor.stadium.data.Analytics;
import com.cynetor.stadium.data.Configs;
import com.cynetor.stadium.data.Connectivity;
import com.cynetor.stadium.data.DataActivity;
import com.cynetor.stadium.data.Environments;
import com.cynetor.stadium.data.Game;
import com.cynetor.stadium.data.GameEvents;
import com.cynetor.stadium.data.OfflineData;
import com.cynetor.stadium.data.User;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ContentPanelStack;
import com.cynetor.stadium.ui.startup.EnvironmentsPanel;
import com.cynetor.stadium.ui.startup.OfflinePanel;
import com.cynetor.stadium.ui.startup.StatusPanel;
import com.cynetor.stadium.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class MainFrame extends ContentPanelStack {

    //STATIC LISTENER
    protected static ContentPanelStack.Listener m_ContentPanelStackListener = new ContentPanelStack.Listener() {
        // Pushing and popping panels need no extra handling here; only popups change the header or
        // analytics.
        @Override
        public void didPushPanel(ContentPanel cPanel) {
        }

        @Override
        public void didPopPanel(ContentPanel cPanel) {
        }

        @Override
        public void didShowPopupPanel(ContentPanel cPanel) {
            // For a popup, a widget header bar is reset to a back button with no right button. The
            // current analytics page name is saved before the popup's own page view is sent, so
            // the earlier page can be reported again when the popup hides.
            if (null != cPanel) {
                ContentPanel.HeaderBar headerBar = cPanel.getHeaderBar();
                if (null != headerBar && headerBar instanceof ContentPanel.WidgetHeaderBar) {

                    ContentPanel.WidgetHeaderBar wHeaderBar = (ContentPanel.WidgetHeaderBar) headerBar;

                    wHeaderBar.initLeftBackButton();
                    wHeaderBar.clearRightButton();
                }

                // Stored in a static field shared by every MainFrame, because the listener itself
                // is static.
                m_lastPageName = Analytics.getInstance().getPageName();
                Analytics.getInstance().sendLyfecyclePageView(cPanel.getAnalyticsPanelName());
            }
        }

        @Override
        public void didHidePopupPanel(ContentPanel cPanel) {
            // Re-sends the page that was active before the popup, skipped when nothing was saved
            // (null or empty).
            if (null != m_lastPageName && !m_lastPageName.equals("")) {
                Analytics.getInstance().sendLyfecyclePageView(m_lastPageName);
            }
        }
    };

    /**
     * The empty starting value is read by didHidePopupPanel as "no page to restore".
     */
    private static String m_lastPageName = "";

    /**
     * Handed to MainPanel only when showMainPanel has to create a new one.
     */
    protected String m_GCMMessage;
    /**
     * Pending launch URI. It is processed after the main panel is shown, then set to null so it
     * runs only once.
     */
    protected Uri m_LaunchUri = null;

    //
    // DataActivity.Listener
    //
    DataActivity.Listener m_DataActivityListener = new DataActivity.Listener() {
        // A status change in connectivity, environments, user, game events or configs re-runs the
        // whole startup decision.
        @Override
        public void onStatusChanged() {
            MainFrame.this.updateContent();
        }
    };

    Game.Listener m_GameActivityListner = new Game.Listener() {
        // The game source reports socket changes through its own listener type, but they lead to
        // the same re-evaluation.
        @Override
        public void onSocketStatusChanged() {
            MainFrame.this.updateContent();
        }
    };

    //
    // PICSet Hide App Background Image Support
    //
    private boolean m_AppBackgroundImageCleared;


    //
    // Constructor
    //
    public MainFrame(Context context) {
        // Starts with a StatusPanel as the root, so something is shown before any data status is
        // known.
        super(context, m_ContentPanelStackListener);
        ContentPanel statusPanel = new StatusPanel(getContext());
        init(statusPanel);
    }

    public MainFrame(Context context, Uri launchUrl, String gcmMessage) {
        this(context);

        // Only this constructor enables the splash: 3000 ms keeps the progress screen up for at
        // least three seconds after activate. The one-argument constructor leaves the value at 0,
        // which skips the splash entirely.
        m_SplashTime = 3000;

        m_LaunchUri = launchUrl;
        m_GCMMessage = gcmMessage;
    }

    /**
     * Splash length in milliseconds. 0 means no splash; it is set to 0 when the splash ends or the
     * frame is deactivated.
     */
    protected long m_SplashTime;
    /**
     * Time of the last activate call; updateContent adds m_SplashTime to it to tell whether the
     * splash period is over.
     */
    protected long m_StartTime;
    /**
     * Non-null only while the splash is pending. updateContent takes the splash branch only while
     * this is set and m_SplashTime is positive.
     */
    protected Timer m_StartSplashTimer;

    //
    // operations
    //
    EnvironmentsPanel.Listener m_EnvironmentsPanelListener = new EnvironmentsPanel.Listener() {
        // Records the chosen name. updateContent keeps showing the environments panel for as long
        // as the name is null.
        public void onEnvironmentSelected(String environmentName) {
            Environments.getInstance().setEnvironmentName(environmentName);
        }
    };

    StatusPanel.Listener m_StatusPanelListener = new StatusPanel.Listener() {
        // Opens the environment's store URL with a view intent and logs that a browser was
        // invoked.
        public void onUpgrade() {
            String url = Environments.getInstance().getEnvironment().getPlayStoreUrl();

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(intent);

            // Analytics: Send event notifications : invoke google play
            Analytics.getInstance().send(Analytics.Categories.NOTIFICATIONS, Analytics.Actions.INVOKE_BROWSER,
                    new Analytics.Property[]{new Analytics.Property(Analytics.Properties.URL, url)});
        }
    };

    /**
     * Each data singleton is null-checked before a listener is added, and deactivate removes the
     * same listeners from the same sources.
     */
    public void activate() {
        super.activate();

        if (Connectivity.getInstance() != null)
            Connectivity.getInstance().addListener(m_DataActivityListener);

        if (Environments.getInstance() != null)
            Environments.getInstance().addListener(m_DataActivityListener);

        if (User.getInstance() != null)
            User.getInstance().addListener(m_DataActivityListener);

        if (Game.getInstance() != null)
            Game.getInstance().addListener(m_GameActivityListner);

        if (GameEvents.getInstance() != null)
            GameEvents.getInstance().addListener(m_DataActivityListener);

        if (Configs.getInstance() != null)
            Configs.getInstance().addListener(m_DataActivityListener);


        // The start time is recorded on every activation, even when no splash is scheduled.
        m_StartTime = System.currentTimeMillis();
        // With a 3000 ms splash the timer fires after three seconds on a background thread. The
        // work is then posted to the UI thread, where the timer is dropped, the splash is turned
        // off and the content is re-evaluated so the main panel can appear.
        if (0 < m_SplashTime) {

            Analytics.getInstance().sendLyfecyclePageView("Splash");

            m_StartSplashTimer = new Timer();
            m_StartSplashTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // If there is no activity when the timer fires, nothing is posted and
                    // m_SplashTime stays positive.
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                            public void run() {

                                killSplashTimer();
                                m_SplashTime = 0;// do not show splash anymore
                                MainFrame.this.updateContent();
                            }
                        });
                    }

                }
            }, m_SplashTime);
        }
    }

    /**
     * Mirrors activate: it removes the same listeners, turns off the splash and cancels any
     * pending timer so it cannot fire afterward.
     */
    public void deactivate() {
        super.deactivate();

        if (Connectivity.getInstance() != null)
            Connectivity.getInstance().removeListener(m_DataActivityListener);

        if (Environments.getInstance() != null)
            Environments.getInstance().removeListener(m_DataActivityListener);

        if (User.getInstance() != null)
            User.getInstance().removeListener(m_DataActivityListener);

        if (Game.getInstance() != null)
            Game.getInstance().removeListener(m_GameActivityListner);

        if (GameEvents.getInstance() != null)
            GameEvents.getInstance().removeListener(m_DataActivityListener);

        if (Configs.getInstance() != null)
            Configs.getInstance().removeListener(m_DataActivityListener);


        m_SplashTime = 0;
        m_StartTime = 0;
        killSplashTimer();
    }

    /**
     * Cancels and drops the timer. With no timer it does nothing, so repeated calls are harmless.
     */
    protected void killSplashTimer() {
        if (m_StartSplashTimer != null) {
            m_StartSplashTimer.cancel();
            m_StartSplashTimer = null;
        }
    }


    /**
     * Always reports the back press as handled. When there is nothing left to pop, the app is
     * moved to the background instead of the activity being closed.
     */
    public boolean onBackPressed() {
        boolean popped = super.onBackPressed();
        if (!popped) {
            this.showExit();
        }
        return true;
    }

    public void showExit() {
        // One-shot timer that cancels itself after 100 ms and then moves the task to the back on
        // the UI thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                MainActivity.getInstance().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        MainActivity.getInstance().moveTaskToBack(true);
                    }
                });
            }
        }, 100);
    }

    /**
     * Checks run from the outermost dependency inward: connectivity, environment name and status,
     * required app version, configs (only while the root is a status panel), user, and finally
     * game socket and game events while the splash is pending. The first source that is not ready
     * decides what is shown. Status 0 or 1 shows a progress panel, 3 (and 4 where it is handled)
     * shows a message, and any other value moves on to the next check.
     */
    protected void updateContent() {

        // app startup logic +++
        switch (Connectivity.getInstance().getStatus()) {
            case 0: {
                showProgressPanel("");
            }
            break;

            case 1: {
                showProgressPanel("Checking Internet connection...");
            }
            break;

            case 3: {
                // No network: the stored tickets and passes, when there are any.
                if (OfflineData.getInstance().hasData())
                    showOfflinePanel();
                else
                    showStatusPanel("System unavailable\nPlease check your network connection");
            }
            break;

            case 4: {
                showStatusPanel("Unable to reach service, check your internet connection and try again");
            }
            break;

            // Connectivity is in any other state, so the environment checks come next.
            default: {
                // Environments
                // environment name
                if (null == Environments.getInstance().getEnvironmentName()) {
                    // No environment has been chosen yet. Killing the splash timer here also means
                    // a later pass will skip the splash branch and go straight to the main panel.
                    showEnvironmentsPanel();
                    killSplashTimer();
                } else {
                    switch (Environments.getInstance().getStatus()) {
                        case 0: {
                            showProgressPanel("");
                        }
                        break;

                        case 1: {
                            showProgressPanel("Loading environment...");
                        }
                        break;

                        case 3: {
                            showStatusPanel("Unable to reach service, check your internet connection and try again");
                        }
                        break;

                        default: {
                            // required version
                            String requiredVersion = Environments.getInstance().getEnvironment().getRequiredVersion();
                            String appVersion = getContext().getResources().getString(R.string.app_version);

                            // A positive result from compareVersion(appVersion, requiredVersion)
                            // blocks startup with the upgrade message, and the button is wired to
                            // m_StatusPanelListener.
                            if (Utils.Str.compareVersion(appVersion, requiredVersion) > 0) {
                                String appName = this.getResources().getString(R.string.app_name);
                                String error = String.format("This %s app version %s requires an upgrade to Version %s or later.", appName, appVersion, requiredVersion);
                                String button = Environments.getInstance().getEnvironment().getUpgrateButtonText();

                                showStatusPanel(error, button);

                                killSplashTimer();
                            } else {
                                // Configs are waited for only while the root panel is still a
                                // status panel. return is needed in each case, because break would
                                // leave only this inner switch and carry on into the user checks.
                                if (isShowingStatusPanel()) {
                                    switch (Configs.getInstance().getStatus()) {
                                        case 0: {
                                            showProgressPanel("");
                                            return;
                                        }

                                        case 1: {
                                            showProgressPanel("Loading configuration...");
                                            return;
                                        }

                                        case 3:
                                            showStatusPanel("Unable to reach service, check your internet connection and try again (config)");
                                            return;

                                    }
                                }

                                // User
                                switch (User.getInstance().getStatus()) {
                                    case 0: {
                                        showProgressPanel("");
                                    }
                                    break;

                                    case 1: {
                                        showProgressPanel("Authenticating...");
                                    }
                                    break;

                                    case 3: {
                                        showStatusPanel("Authentication failed");
                                    }
                                    break;

                                    case 4: {
                                        showStatusPanel("Authentication failed");
                                    }
                                    break;

                                    default: {

                                        // splash screen and loading screen
                                        if (0 < m_SplashTime && m_StartSplashTimer != null) {

                                            switch (Game.getInstance().getSocketStatus()) {
                                                case 0: {
                                                    showProgressPanel("");
                                                }
                                                break;

                                                case 1: {
                                                    showProgressPanel("Connecting to game server...");
                                                }
                                                break;

                                                case 3: {
                                                    showStatusPanel("Failed to connect game server");
                                                }
                                                break;

                                                default: {
                                                    switch (GameEvents.getInstance().getStatus()) {
                                                        case 0: {
                                                            showProgressPanel("");
                                                        }
                                                        break;

                                                        case 1: {
                                                            showProgressPanel("Loading game data...");
                                                        }
                                                        break;

                                                        case 3: {
                                                            showStatusPanel("Failed to load game data");
                                                        }
                                                        break;

                                                        default: {

                                                            long timeNow = System.currentTimeMillis();
                                                            // Everything is ready but the splash has not run out
                                                            // (for example 1200 ms into a 3000 ms splash), so
                                                            // the progress panel stays up and the timer callback
                                                            // will run this method again. The break leaves this
                                                            // inner switch, and nothing else runs before the
                                                            // method returns. Without a timer, control falls
                                                            // through to the main panel.
                                                            if (0 < m_SplashTime && timeNow < m_StartTime + m_SplashTime) {
                                                                showProgressPanel("");
                                                                if (m_StartSplashTimer != null)
                                                                    break;
                                                            }

                                                            showMainPanel();
                                                            clearActivityBackgroundImage();

                                                            // LaunchUri case
                                                            if (m_LaunchUri != null) {
                                                                processLaunchUri(m_LaunchUri);
                                                                m_LaunchUri = null;
                                                            } else {
                                                                // PICSet
                                                                if (MainActivity.getInstance().getPicSet()) {
                                                                    MainActivity.getInstance().setPicSet();
                                                                    processPicSet();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {

                                            // The same finishing steps as the splash path: show
                                            // the main panel, clear the window background image
                                            // once, then handle a launch URI or, failing that,
                                            // PICSet.
                                            showMainPanel();
                                            clearActivityBackgroundImage();

                                            // LaunchUri case
                                            if (m_LaunchUri != null) {
                                                processLaunchUri(m_LaunchUri);
                                                m_LaunchUri = null;
                                            } else {
                                                // PICSet
                                                if (MainActivity.getInstance().getPicSet()) {
                                                    MainActivity.getInstance().setPicSet();
                                                    processPicSet();
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            break;
        }
        // app startup logic ---		
    }


    /**
     * Replaces the stack with the environments panel unless it is already the root, so repeated
     * updates do not rebuild it.
     */
    protected void showEnvironmentsPanel() {

        boolean showPanel = true;

        ContentPanel rootPanel = getRootPanel();
        if (null != rootPanel) {
            if (rootPanel instanceof EnvironmentsPanel)
                showPanel = false;
        }

        if (showPanel) {
            ContentPanel envPanel = new EnvironmentsPanel(getContext(), m_EnvironmentsPanelListener);
            init(envPanel);
        }
    }

    /**
     * Reuses the top panel when it is a StatusPanel, so repeated progress updates change its text
     * instead of stacking new panels. Otherwise a new status panel is pushed.
     */
    protected void showProgressPanel(String statusMessage) {

        ContentPanel contentPanel = getTopPanel();
        if (null != contentPanel && contentPanel instanceof StatusPanel) {
            StatusPanel statusPanel = (StatusPanel) contentPanel;
            statusPanel.setProgressContent(statusMessage);
        } else {
            // if status panel is not pushed, push it
            StatusPanel statusPanel = new StatusPanel(getContext());
            statusPanel.setProgressContent(statusMessage);
            push(statusPanel, false);
        }
    }

    /**
     * The offline panel becomes the new root only when it is not already the root, the same way as
     * showEnvironmentsPanel.
     */
    protected void showOfflinePanel() {

        boolean showPanel = true;

        ContentPanel rootPanel = getRootPanel();
        if (null != rootPanel) {
            if (rootPanel instanceof OfflinePanel)
                showPanel = false;
        }

        if (showPanel) {
            ContentPanel statusPanel = new OfflinePanel(getContext());
            init(statusPanel);
        }
    }


    /**
     * A null upgrade text means a plain message with no upgrade button.
     */
    protected void showStatusPanel(String statusMessage) {
        showStatusPanel(statusMessage, null);
    }

    /**
     * When upgrade text is given, the panel gets the upgrade listener so its button opens the
     * store URL. The top panel is reused if it is a StatusPanel; otherwise a new one is pushed.
     */
    protected void showStatusPanel(String statusMessage, String upgradeActionText) {
        ContentPanel contentPanel = getTopPanel();
        if (null != contentPanel && contentPanel instanceof StatusPanel) {
            StatusPanel statusPanel = (StatusPanel) contentPanel;
            if (null != upgradeActionText) {
                statusPanel.setListener(m_StatusPanelListener);
                statusPanel.setStatusContent(statusMessage, upgradeActionText);
            } else {
                statusPanel.setStatusContent(statusMessage);
            }
        } else {
            // if status panel is not pushed, push it
            StatusPanel statusPanel = new StatusPanel(getContext());
            if (null != upgradeActionText) {
                statusPanel.setListener(m_StatusPanelListener);
                statusPanel.setStatusContent(statusMessage, upgradeActionText);
            } else {
                statusPanel.setStatusContent(statusMessage);
            }
            push(statusPanel, false);
        }
    }

    /**
     * Searches the panel list in index order for the first MainPanel and pops back to it. A new
     * MainPanel, given the stored message, is created as root only when none is found.
     */
    protected void showMainPanel() {

        MainPanel mainPanel = null;

        for (int i = 0; i < m_PanelList.size(); i++) {
            ContentPanel cPanel = m_PanelList.get(i);
            if (cPanel instanceof MainPanel) {
                mainPanel = (MainPanel) cPanel;
                break;
            }
        }

        if (null != mainPanel) {
            popTo(mainPanel, false);
        } else {
            ContentPanel contentPanel = new MainPanel(getContext(), m_GCMMessage);
            init(contentPanel);
        }
    }

    /**
     * Turns the URI host into a main-panel command by comparing it, ignoring case, with four
     * string resources. For example, a host equal to the launch_host_parking text selects
     * CommandEntry.Parking. A missing or unknown host leaves command at 0, and then nothing is
     * done.
     */
    protected void processLaunchUri(Uri launchUrl) {

        String host = null;
        if (null != launchUrl)
            host = launchUrl.getHost();

        int command = 0;
        if (null != host) {

            // Parallel arrays: hosts[i] goes with commands[i], so both must keep the same length
            // and order.
            int[] hosts = new int[]{R.string.launch_host_tickets, R.string.launch_host_parking, R.string.launch_host_profile,
                    R.string.launch_host_web};
            // main panel commands matching the hosts above
            int[] commands = new int[]{MainPanel.CommandEntry.Tickets, MainPanel.CommandEntry.Parking, MainPanel.CommandEntry.Profile, MainPanel.CommandEntry.Experience};

            // get string host
            for (int i = 0; i < hosts.length; i++) {

                // If a resource lookup fails, that entry is skipped and the loop tries the next
                // host.
                try {
                    String hostString = getContext().getResources().getString(hosts[i]);
                    if (hostString.equalsIgnoreCase(host)) {
                        command = commands[i];
                        break;
                    }
                } catch (Exception e) {
                    // Suppress
                }
            }
        }

        // process host
        if (0 != command) {

            // Acts only when the root panel is a MainPanel, and passes the URI along with the
            // command.
            MainPanel mainPanel = getMainPanel();
            if (null != mainPanel) {
                mainPanel.setCommand(command, launchUrl, null, false);
            }
        }
    }

    /**
     * Opens the Profile command, but only when the root panel is a MainPanel.
     */
    protected void processPicSet() {

        // PICSet: show content panel
        MainPanel mainPanel = getMainPanel();
        if (null != mainPanel) {
            mainPanel.setCommand(MainPanel.CommandEntry.Profile, false);
        }
    }

    //
    // clear app background image
    //
    protected void clearActivityBackgroundImage() {
        // Runs once per frame: the root view's background image is replaced by the plain
        // background color, and the flag stops later calls from doing it again.
        if (!m_AppBackgroundImageCleared) {
            View rootView = getRootView();
            rootView.setBackgroundColor(m_BackgroundColor);
            m_AppBackgroundImageCleared = true;
        }
    }

    //
    // main Panels
    //		
    public MainPanel getMainPanel() {
        // Returns the root panel only when it is a MainPanel, otherwise null. A MainPanel deeper
        // in the stack is not returned.
        ContentPanel cPanel = getRootPanel();
        if (null != cPanel) {
            if (cPanel instanceof MainPanel) {
                cPanel = (MainPanel) cPanel;
            } else {
                cPanel = null;
            }
        }
        return (MainPanel) cPanel;
    }

    //
    // whether the root panel is a status panel
    //
    private boolean isShowingStatusPanel() {
        // Looks at the root, not the top panel. Status and progress panels pushed above another
        // root do not count, so this is true while a StatusPanel, such as the one set in the
        // constructor, is still the root.
        ContentPanel cPanel = getRootPanel();
        return cPanel != null && cPanel instanceof StatusPanel;
    }
}
