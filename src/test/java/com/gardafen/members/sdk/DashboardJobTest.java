package com.gardafen.members.sdk;

import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.controllers.MyGardafenViewController;

import org.junit.Test;

/** A logged-in member opens the dashboard; the SDK shows it through the controller that the screen names. */
public class DashboardJobTest extends JobTestBase {

    @Test
    public void dashboardShowsTheMembersHome() {
        login("token-ada", "Ada", "Lovelace");
        MainActivity activity = opened(gardafen::dashboard);
        assertTrue(activity.navigationController.getTopController() instanceof MyGardafenViewController);
        assertTrue(shownTexts(activity).contains("Hi, Ada"));
    }
}
