/*
 * Exercises how controllers run Action objects, both through buttons found by their text and
 * through handleAction called directly with JSON. Actions post to the fake backend and then push,
 * pop or present screens on the navigation controller; the tests check the screen count, the top
 * controller's class and the texts shown. Error answers reach activity.errorView, and an expired
 * session ends with no current user. tap is package-visible and static so other job tests can
 * reuse it.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.controllers.SettingsLandingViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.json.JSONObject;
import org.junit.Test;

/** The screen engine runs the actions that screens and answers carry. */
public class ScreenEngineJobTest extends JobTestBase {

    /**
     * Every test here starts from Ada's dashboard, so login and opening are shared.
     */
    private MainActivity dashboard() {
        login("token-ada", "Ada", "Lovelace");
        return opened(gardafen::dashboard);
    }

    /**
     * The second handleAction argument is passed as null; two settle rounds let the resulting
     * screen or alert appear before the caller checks it.
     */
    private static void run(BaseViewController controller, String actionJson) throws Exception {
        controller.handleAction(new Action(new JSONObject(actionJson)), null);
        settle(2);
    }

    /**
     * The final assert turns an unmet wait into a failure of this check.
     */
    private static void showsOnTop(MainActivity activity, Class<?> controller) {
        idleUntil(() -> controller.isInstance(activity.navigationController.getTopController()));
        settle(2);
        assertTrue(controller.isInstance(activity.navigationController.getTopController()));
    }

    /** A url action posts and pushes the answer; a screen action pushes a known screen; an answer's pop_screen returns; modal_screen. */
    @Test
    public void actionsPushPopAndShowScreens() throws Exception {
        MainActivity activity = dashboard();
        tap(activity, "Account settings");
        showsOnTop(activity, SettingsLandingViewController.class);
        assertTrue(shownTexts(activity).contains("ada.lovelace@example.com"));
        tap(activity, "Profile");
        // Profile pushes a second screen, so the count goes from 1 to 2.
        idleUntil(() -> activity.navigationController.getScreensCount() == 2);
        settle(2);

        // the answer to Save refreshes the settings below and pops back to them
        BaseViewController profile = activity.navigationController.getTopController();
        ((FormTextFieldContainer) profile.fields.get("email")).editTextView.setText("ada@lovelace.example");
        tap(activity, "Save");
        showsOnTop(activity, SettingsLandingViewController.class);
        // The count is back to 1 because the Save answer popped the profile; the settings below it
        // now show the new email.
        assertEquals(1, activity.navigationController.getScreensCount());
        assertTrue(shownTexts(activity).toString(), shownTexts(activity).contains("ada@lovelace.example"));

        // modal_screen presents AccountProfile above the settings instead of pushing it; "Last
        // name" is one of that screen's labels.
        run(activity.navigationController.getTopController(), "{\"type\":\"modal_screen\",\"value\":\"AccountProfile\"}");
        assertTrue(activity.navigationController.showingModalScreen());
        assertTrue(shownTexts(activity).contains("Last name"));
    }

    /** The backend's error shows in the banner; a 401 logs the member out. */
    @Test
    public void answersWithErrorsReachTheBanner() throws Exception {
        MainActivity activity = dashboard();
        tap(activity, "Account settings");
        showsOnTop(activity, SettingsLandingViewController.class);
        tap(activity, "Profile");
        idleUntil(() -> activity.navigationController.getScreensCount() == 2);
        settle(2);
        BaseViewController profile = activity.navigationController.getTopController();
        ((FormTextFieldContainer) profile.fields.get("email")).editTextView.setText("ada-at-example");
        tap(activity, "Save");
        idleUntil(() -> activity.errorView.getVisibility() == View.VISIBLE);
        assertEquals("Enter a valid email address.", activity.errorView.getText().toString());

        // the profile screen closes after its answer; open it again
        backend.expireSessions();
        // Hiding the banner first means the text read below is the new message, not the earlier
        // email error.
        activity.hideError();
        settle(2);
        tap(activity, "Profile");
        idleUntil(() -> activity.navigationController.getScreensCount() == 2);
        settle(2);
        tap(activity, "Save");
        // Waiting on currentUser rather than on the banner ensures the logout has happened before
        // both checks run.
        idleUntil(() -> ApiInstance.currentUser == null);
        assertEquals("Your session has expired. Please log in again.", activity.errorView.getText().toString());
        assertFalse(Gardafen.isLoggedIn());
    }

    /** alert shows the server's message; alert_url's button posts the action and pushes the answer. */
    @Test
    public void alertsShowAndTheirButtonsPost() throws Exception {
        MainActivity activity = dashboard();
        BaseViewController home = activity.navigationController.getTopController();
        run(home, "{\"type\":\"alert\",\"value\":\"The pharmacy is closed.\"}");
        assertTrue(shownTexts(activity).contains("The pharmacy is closed."));
        // "Okay" is the plain alert's button; the loop waits until the message is gone.
        tap(activity, "Okay");
        idleUntil(() -> !shownTexts(activity).contains("The pharmacy is closed."));
        assertFalse(shownTexts(activity).contains("The pharmacy is closed."));

        // alert_url takes its title, message and button title from data; the button posts value
        // and pushes the answer.
        run(home, "{\"type\":\"alert_url\",\"value\":\"screens/account_settings\",\"data\":"
                + "{\"alert_title\":\"Your account\",\"alert_message\":\"Open your settings?\",\"button_title\":\"Open\"}}");
        assertTrue(shownTexts(activity).contains("Open your settings?"));
        tap(activity, "Open");
        showsOnTop(activity, SettingsLandingViewController.class);
    }

    /** Taps the clickable view that shows the text (or holds the text view that does). */
    static void tap(MainActivity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text + ": " + shownTexts(activity), view);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Depth-first search in child order that skips any view not VISIBLE together with its subtree;
     * it returns the first TextView whose whole text equals the given text, ignoring case.
     */
    private static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equalsIgnoreCase(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
