/*
 * Runs the SDK's message center against the test backend. In the first test, a logged-in member
 * has one completed visit with one message. The member opens the inbox, taps into that thread, is
 * refused an empty reply, and then sends a real one. The second test calls the message entry point
 * with a visit id: first an id the backend lacks, whose failure comes back through the listener as
 * text, and then a real id, which opens directly on the thread. Each test logs in first because
 * the backend looks members up by token. After each tap, the test waits for the expected screen
 * before it asserts anything.
 */
package com.gardafen.members.sdk;

import android.view.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.backend.BackendModel.Message;
import com.gardafen.members.sdk.controllers.MessageCenterDetailViewController;
import com.gardafen.members.sdk.controllers.MessageCenterListViewController;
import com.gardafen.members.sdk.controllers.MessageCenterReplyViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.rows.MessageCenterInboxCellView;
import com.gardafen.members.sdk.views.rows.MessageHeaderExtraOptionsCellView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** The member's message threads, one thread opened from the inbox or by its visit, and a reply. */
public class MessageCenterJobTest extends JobTestBase {

    @Test
    public void inboxListsThreadsATapOpensTheThreadAndTheMemberReplies() {
        login("token-ada", "Ada", "Lovelace");
        Consult c = backend.addConsult(backend.member("token-ada"), "Sore throat", "Completed", null);
        Message msg = backend.addMessage(c, "Dr. Who", "Take rest and fluids.");
        MainActivity activity = opened(gardafen::messageCenter);
        assertTrue(activity.navigationController.getTopController() instanceof MessageCenterListViewController);
        List<String> inbox = shownTexts(activity);
        // The inbox title joins the visit id and its reason, so visit 1 reads "Visit #1: Sore
        // throat". Passing the whole list as the message makes a failure show every text on
        // screen.
        assertTrue(inbox.toString(), inbox.contains("Visit #" + c.id + ": Sore throat"));
        assertTrue(inbox.contains("Take rest and fluids."));

        // Only one thread exists, so the first inbox cell found is this visit's.
        findView(activity.getWindow().getDecorView(), MessageCenterInboxCellView.class).performClick();
        settleUntil(() -> shows(activity, MessageCenterDetailViewController.class));
        assertTrue(activity.navigationController.getTopController() instanceof MessageCenterDetailViewController);
        List<String> thread = shownTexts(activity);
        assertTrue(thread.toString(), thread.contains("Visit #" + c.id) && thread.contains("Dr. Who"));
        // Opening the thread marks the doctor's message as read in the backend.
        assertTrue(msg.read);

        findView(activity.getWindow().getDecorView(), MessageHeaderExtraOptionsCellView.class).performClick();
        settleUntil(() -> shows(activity, MessageCenterReplyViewController.class));
        BaseViewController reply = activity.navigationController.getTopController();
        // an empty reply is held back with an error, and the reply screen stays
        reply.fields.get("sendButton").performClick();
        settleUntil(() -> activity.errorView.getVisibility() == View.VISIBLE);
        assertEquals("Your message field is missing", activity.errorView.getText().toString());
        // This is an identity check: the same reply controller must still be on top, not a new
        // one.
        assertTrue(activity.navigationController.getTopController() == reply);
        ((FormTextFieldContainer) reply.fields.get("reply_body")).editTextView.setText("Thank you, doctor.");
        reply.fields.get("sendButton").performClick();
        settleUntil(() -> shows(activity, MessageCenterDetailViewController.class));
        // Index 1 is the reply after the doctor's message at 0, and its sender is the member's
        // first and last name.
        assertEquals("Ada Lovelace", backend.messages(c).get(1).sender);
        assertTrue(shownTexts(activity).contains("Thank you, doctor."));
    }

    @Test
    public void messageOpensTheThreadOfAVisitOrReportsTheBackendsError() throws Exception {
        login("token-ada", "Ada", "Lovelace");
        Outcome unknown = new Outcome();
        // No visit with this id was added, so the backend answers 404.
        gardafen.message(new JSONObject().put("consult_id", "999999"), unknown);
        // await gives the outcome as text: "fail", the status and the backend's message.
        assertEquals("fail 404 Visit not found.", await(unknown));

        Consult c = backend.addConsult(backend.member("token-ada"), "Rash", "Completed", null);
        backend.addMessage(c, "Dr. Who", "Send us a photo.");
        JSONObject visit = new JSONObject().put("consult_id", "" + c.id);
        MainActivity activity = opened(l -> gardafen.message(visit, l));
        assertTrue(activity.navigationController.getTopController() instanceof MessageCenterDetailViewController);
        assertTrue(shownTexts(activity).contains("Send us a photo."));
    }
}
