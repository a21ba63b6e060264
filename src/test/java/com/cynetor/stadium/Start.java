package com.cynetor.stadium;

import android.net.Uri;

import org.junit.Test;

/**
 * The README's start command: opens the app as a user does (with the deep link given as
 * -Dstart.uri), turns the main looper through the start and prints what the screen shows.
 * Not one of the tests: Surefire runs it only when asked for by name.
 */
public class Start extends AppRun {

    @Test
    public void run() {
        String uri = System.getProperty("start.uri");
        String environment = System.getProperty("start.environment", "Local");
        if (!environment.isEmpty())
            chooseEnvironment();
        launch(uri != null && !uri.isEmpty() ? Uri.parse(uri) : null);
        long until = System.currentTimeMillis() + Long.getLong("start.millis", 6000);
        waitFor("the start", () -> System.currentTimeMillis() > until);
        System.out.println("=== " + topPanel().getClass().getSimpleName() + " ===");
        System.out.println(screen());
    }
}
