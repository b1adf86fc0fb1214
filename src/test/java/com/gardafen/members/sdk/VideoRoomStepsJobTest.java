/*
 * Checks the waiting room inside the video room. enterRoom signs Ada in, starts the video visit of
 * a new requested consult and returns the room's activity; the tests then follow the status line
 * as WaitingRoomPollingService reads the backend, and open and close the help modal. The status
 * line is reached through the room's first child screen and its consultStateText field.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The video room's waiting room shows the visit's status as it changes; its help button opens the help for the visit. */
public class VideoRoomStepsJobTest extends JobTestBase {

    /**
     * Set by enterRoom; the tests use its id to change the status on the backend and to check the
     * help text.
     */
    private Consult visit;

    /** The member starts the video visit of a requested consult; returns the room's activity. */
    private MainActivity enterRoom() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        login("token-ada", "Ada", "Lovelace");
        visit = backend.addConsult(backend.member("token-ada"), "Sore throat", "Requested", null);
        Outcome outcome = new Outcome();
        gardafen.startVideo((int) visit.id, outcome);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        MainActivity activity = launched();
        assertEquals("ok", await(outcome));
        return activity;
    }

    @Test
    public void waitingRoomShowsTheVisitsStatusAsItChanges() {
        MainActivity activity = enterRoom();
        // statusLine gives null until the status view exists and is attached, so this wait covers
        // the room being built.
        settleUntil(() -> statusLine(activity) != null);
        TextView status = statusLine(activity);
        assertEquals("Loading your visit status...", status.getText().toString());

        // the polling service reports the status, then the provider starts reviewing the request
        Robolectric.buildService(WaitingRoomPollingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The polling service runs from the intent the SDK started; the first status it reads is
        // shown as Waiting for your provider.
        idleUntil(() -> status.getText().toString().equals("Waiting for your provider"));
        assertEquals("Waiting for your provider", status.getText().toString());
        // Locked on the backend is shown as the provider reviewing the request.
        backend.setConsultStatus(visit.id, "Locked");
        idleUntil(() -> status.getText().toString().equals("Your provider is reviewing your request"));
        assertEquals("Your provider is reviewing your request", status.getText().toString());
    }

    /**
     * Returns the status view only once it is a TextView attached to the window, so callers can
     * wait on a non-null result.
     */
    private static TextView statusLine(MainActivity activity) {
        View line = activity.videoRoomViewController.screenData.childScreens.get(0).fieldForFieldName("consultStateText").view;
        return line instanceof TextView && line.isAttachedToWindow() ? (TextView) line : null;
    }

    @Test
    public void helpButtonOpensTheHelpForTheVisit() {
        MainActivity activity = enterRoom();
        // findViewsWithText adds to the same list on each try, so the list stays empty until a
        // view with this content description exists.
        ArrayList<View> help = new ArrayList<>();
        settleUntil(() -> {
            activity.getWindow().getDecorView().findViewsWithText(help, "Help button. Double tap to activate.", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !help.isEmpty();
        });
        help.get(0).performClick();
        settleUntil(() -> activity.navigationController.presentedViewController != null);
        assertEquals("ConsultationHelpModal", activity.navigationController.presentedViewController.screenData.name);
        List<String> texts = shownTexts(activity);
        // The help text names the visit's id and the backend's display phone number.
        assertTrue(texts.toString(), texts.contains("Help with visit #" + visit.id) && texts.contains("Call " + backend.displayPhone));

        // back to the visit
        activity.navigationController.presentedViewController.fields.get("closeButton").performClick();
        // Closing the help returns to the visit with no modal showing.
        settleUntil(() -> !activity.navigationController.showingModalScreen());
        assertFalse(activity.navigationController.showingModalScreen());
    }
}
