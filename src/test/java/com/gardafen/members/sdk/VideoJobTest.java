/*
 * Runs video visits end to end against the test backend: startVideo launches MainActivity, whose
 * room joins the consult's OpenTok session and starts WaitingRoomPollingService. The first test
 * plays the provider with its own session and ends the visit through the backend's status; the
 * others check what the host's listener hears on failure and that demo mode makes a visit for a
 * member with none. Each outcome is read as a "ok" or "fail code message" string.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.sdk.controllers.VideoRoomViewController;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.opentok.android.Publisher;
import com.opentok.android.Session;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A member starts the video visit of a consult; the provider joins; the visit ends when the backend says Completed. */
public class VideoJobTest extends JobTestBase {

    @Test
    public void videoVisitRunsUntilTheConsultIsCompleted() {
        // Camera and microphone are granted beforehand so the room starts without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        Consult visit = backend.addConsult(ada, "Sore throat", "Requested", null);

        Outcome outcome = new Outcome();
        // The consult's id is cast to int for startVideo; the activity is launched before the
        // outcome is awaited.
        gardafen.startVideo((int) visit.id, outcome);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        MainActivity activity = launched();
        assertEquals("ok", await(outcome));
        assertTrue(activity.videoRoomViewController instanceof VideoRoomViewController);

        // the provider joins the same session and publishes; the member's room shows the provider's video
        Session provider = new Session(app, backend.videoApiKey, backend.videoSessionId(visit));
        provider.connect("provider-token");
        provider.publish(new Publisher(app, "provider", null));
        idleUntil(() -> visit.videoLog.contains("SUBSCRIBER_CONNECTED"));
        assertTrue(visit.videoLog.toString(), visit.videoLog.contains("PUBLISHER_STREAM_CREATED"));
        ViewGroup room = activity.findViewById(R.id.gardafen_video_room_container);
        // The room container's second child holds one view once the member subscribes to the
        // provider's stream.
        assertEquals(1, ((ViewGroup) room.getChildAt(1)).getChildCount());

        // the provider ends the visit; the polling service hears Completed and the room closes
        backend.setConsultStatus(visit.id, "Completed");
        Intent polling = shadowOf(app).getNextStartedService();
        assertNotNull(polling);
        assertEquals(WaitingRoomPollingService.class.getName(), polling.getComponent().getClassName());
        // The service is built from the very intent the SDK started and given one start command,
        // during which it reads Completed.
        Robolectric.buildService(WaitingRoomPollingService.class, polling).create().startCommand(0, 1);
        idleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
        // The outcome still reads "ok" after the room closes, and the running flag is cleared.
        assertEquals("ok", outcome.said);
        assertFalse(ApiInstance.videoConsultRunning);
    }

    /** What reaches the host when a visit can't start: the backend's reason, or -1 when the member refuses the camera. */
    @Test
    public void failuresReachTheHostsListener() {
        login("token-ada", "Ada", "Lovelace");
        Outcome none = new Outcome();
        gardafen.startVideo(none);
        // Without a consult id and with no upcoming visit, the backend's 422 and its message reach
        // the listener.
        assertEquals("fail 422 You have no upcoming visit.", await(none));

        Consult visit = backend.addConsult(backend.member("token-ada"), "Rash", "Requested", null);
        Outcome refused = new Outcome();
        gardafen.startVideo((int) visit.id, refused);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        MainActivity activity = launched();
        // The activity asks for the permissions with request code 56789; answering that request
        // with both permissions denied is reported as -1 with an empty message, and the activity
        // finishes.
        assertEquals(56789, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(56789, new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("fail -1 ", await(refused));
        assertTrue(activity.isFinishing());
    }

    /** Demo mode (off the production endpoint) opens a demo visit for a member who has none. */
    @Test
    public void demoModeOpensADemoVisit() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        login("token-ada", "Ada", "Lovelace");
        // Demo mode is switched off in finally so it cannot leak into other tests.
        gardafen.setVideoDemoMode(true);
        try {
            Outcome outcome = new Outcome();
            gardafen.startVideo(outcome);
            idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            launched();
            assertEquals("ok", await(outcome));
            // The visit demo mode made is stored on the backend as the member's first consult.
            Consult demo = backend.consults(backend.member("token-ada")).get(0);
            assertEquals("Demo visit", demo.reason);
        } finally {
            gardafen.setVideoDemoMode(false);
        }
    }
}
