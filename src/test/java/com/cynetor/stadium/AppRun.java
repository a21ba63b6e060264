package com.cynetor.stadium;

import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynetor.stadium.data.GameServer;
import com.cynetor.stadium.data.http.Requests;
import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.core.ContentPanel;
import com.cynetor.stadium.ui.core.ContentPanelStack;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.Gateway;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user does: MainActivity from its launch intent, against the backend
 * replacement on this machine, with the main looper turned until what a step waits for shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

    protected static Backend backend;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        if (backend == null)
            backend = Backend.startAll(Backend.defaultDataDir(), 0, 0, 0);
        System.setProperty("stadium.backend", backend.getUrl());
        System.setProperty("meridian.base_uri", backend.getUrl() + "meridian");
        System.setProperty("meridian.location", "5001,620,400");
        // Each test is its own device: a phone has an ANDROID_ID, and the login names the device by it.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
    }

    /** Ends the app, so its data sources stop before the next test starts; cards are declined again. */
    @After
    public void closeApp() {
        Gateway.ACCEPT_CARDS = false;
        if (controller == null || activity.isDestroyed())
            return;
        // On a device, closing the Bluetooth server socket ends the game server's blocked accept;
        // Robolectric's socket ends it only when the thread is interrupted.
        final GameServer server = GameServer.getInstance();
        Thread unblock = new Thread(() -> {
            while (server != null && server.isAlive()) {
                server.interrupt();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        unblock.start();
        // Answers still on their way belong to this app; the next test's app must not get them.
        Requests.getInstance().getQueue().cancelAll(request -> true);
        controller.pause().stop().destroy();
        unblock.interrupt();
    }

    /** Chooses the backend's environment, as the environment panel stores it. */
    protected void chooseEnvironment() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("environment", "Local").commit();
    }

    /** Opens the app, with a deep link when uri is not null. */
    protected MainActivity launch(Uri uri) {
        // The device's battery state, which a phone always has as a sticky broadcast.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (uri != null)
            intent.setAction(Intent.ACTION_VIEW).setData(uri);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Chooses the environment, opens the app and waits for the main panel. */
    protected MainActivity start() {
        chooseEnvironment();
        launch(null);
        waitFor("the main panel", () -> activity.getMainFrame().getMainPanel() != null);
        return activity;
    }

    /** Turns the main looper (and its clock, for animations) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what + "; the screen shows: " + screenOf(MainActivity.getInstance()));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void waitForText(String text) {
        waitFor("\"" + text + "\"", () -> screen().contains(text));
    }

    /** Also waits for the slide to end: the stacks drop pushes and pops while they animate. */
    protected void waitForPanel(Class<? extends ContentPanel> panelClass) {
        waitFor(panelClass.getSimpleName(), () -> panelClass.isInstance(topPanel()) && !animating());
    }

    /** Waits until no panel stack animates (a stack drops pushes and pops while it does). */
    protected void settle() {
        waitFor("the panels to stand still", () -> !animating());
    }

    protected boolean animating() {
        MainPanel mainPanel = activity.getMainFrame().getMainPanel();
        return activity.getMainFrame().animating() || (mainPanel != null && mainPanel.getContentPanelStack().animating());
    }

    /** The panel a user sees in front: a popup, else the top of the innermost stack. */
    protected ContentPanel topPanel() {
        return topPanelOf(activity);
    }

    public static ContentPanel topPanelOf(MainActivity activity) {
        ContentPanelStack stack = activity.getMainFrame();
        ContentPanel top = null;
        while (stack != null) {
            ContentPanel popup = stack.getPopupPanel();
            ContentPanel panel = popup != null ? popup : stack.getTopPanel();
            if (panel == null)
                break;
            top = panel;
            if (popup == null && panel instanceof MainPanel)
                stack = ((MainPanel) panel).getContentPanelStack();
            else
                stack = (popup == null && panel instanceof ContentPanelStack) ? (ContentPanelStack) panel : null;
        }
        return top;
    }

    /** The texts of the visible views of the panel in front, one a line. */
    protected String screen() {
        return screenOf(activity);
    }

    public static String screenOf(MainActivity activity) {
        if (activity == null || activity.getMainFrame() == null)
            return "";
        ContentPanel top = topPanelOf(activity);
        List<String> texts = new ArrayList<>();
        collectTexts(top != null ? top : activity.getMainFrame(), texts);
        return String.join("\n", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTexts(group.getChildAt(i), texts);
        }
    }

    /** Clicks the visible view that shows the text, or its nearest clickable parent. */
    protected void click(String text) {
        View view = findText(topPanel(), text);
        if (view == null)
            fail("no \"" + text + "\" on the screen: " + screen());
        while (view != null && !view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
    }

    protected static View findText(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Runs a main panel command, as its menu entries and widgets do. */
    protected void command(int command, Object param) {
        activity.getMainFrame().getMainPanel().setCommand(command, param, null, false);
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
    }
}
