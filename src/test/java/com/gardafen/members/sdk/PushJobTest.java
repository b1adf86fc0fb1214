/*
 * Passes push payloads to a running MainActivity through processPushMessage and checks the screen
 * each one leads to. The first payload asks for an alert and takes the alert's title, button title
 * and target url from its JSON; tapping that button opens the account settings. The second payload
 * gives a mobile_url and the visit's oneClickToken, and the test follows the fake backend's video
 * log until the publisher stream is created.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.sdk.controllers.VideoRoomViewController;

import com.gardafen.members.sdk.controllers.SettingsLandingViewController;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

/** The host hands a push message to the running SDK; its alert's button runs the pushed action. */
public class PushJobTest extends JobTestBase {

    @Test
    public void pushAlertOpensTheScreenItNames() throws Exception {
        login("token-ada", "Ada", "Lovelace");
        MainActivity activity = opened(gardafen::dashboard);

        // should_show_alert is sent as the string "1"; value names the screen url that the alert's
        // "Review" button opens.
        activity.processPushMessage("Please check your contact details.", new JSONObject()
                .put("push_notification_id", 77).put("should_show_alert", "1").put("alert_title", "Account")
                .put("action", "url").put("value", "screens/account_settings").put("action_button_title", "Review"));
        // One second of main-looper time lets the alert appear before the shown texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shownTexts(activity).contains("Please check your contact details."));

        // This reuses ScreenEngineJobTest's tap, which clicks the nearest clickable ancestor of
        // the view showing "Review".
        ScreenEngineJobTest.tap(activity, "Review");
        idleUntil(() -> activity.navigationController.getTopController() instanceof SettingsLandingViewController);
        assertTrue(activity.navigationController.getTopController() instanceof SettingsLandingViewController);
    }

    /** A push with the one-click video link opens the video room of its visit in the running SDK. */
    @Test
    public void oneClickVideoPushOpensTheVideoRoom() throws Exception {
        // Camera and microphone are granted before anything opens, so the video room already has
        // them when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        login("token-ada", "Ada", "Lovelace");
        Consult visit = backend.addConsult(backend.member("token-ada"), "Cough", "Requested", null);
        MainActivity activity = opened(gardafen::dashboard);

        activity.processPushMessage("Your provider is ready.", new JSONObject()
                .put("action", "url").put("mobile_url", "screens/one_click_video").put("token", visit.oneClickToken));
        idleUntil(() -> activity.navigationController.getTopController() instanceof VideoRoomViewController);
        // After the room is on top, two seconds of looper time pass; then the test waits for the
        // publisher event and checks that the session connected too, printing the whole log if it
        // did not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleUntil(() -> visit.videoLog.contains("PUBLISHER_STREAM_CREATED"));
        assertTrue(visit.videoLog.toString(), visit.videoLog.contains("SESSION_SESSION_CONNECTED"));
    }
}
