package com.cynetor.stadium;

import com.cynetor.stadium.ui.MainPanel;
import com.cynetor.stadium.ui.startup.StatusPanel;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The start-up jobs (shared/JOBS.md 1 to 10), from MainActivity against the backend replacement. */
public class StartTest extends AppRun {

    @Test
    public void startShowsTheStatusPanelThenTheMainPanel() {
        chooseEnvironment();
        launch(null);
        assertTrue(activity.getMainFrame().getTopPanel() instanceof StatusPanel);
        waitFor("the main panel", () -> activity.getMainFrame().getTopPanel() instanceof MainPanel);
        waitForText("Welcome");
    }
}
