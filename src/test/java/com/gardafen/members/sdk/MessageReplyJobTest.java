package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.backend.BackendModel.Message;
import com.gardafen.members.sdk.controllers.MessageCenterDetailViewController;
import com.gardafen.members.sdk.controllers.MessageCenterReplyViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J11: the member replies in a visit's thread; the reply screen stays on an error and closes once sent. */
public class MessageReplyJobTest extends JobTestBase {

    @Test
    public void replyStaysOpenOnAnErrorAndClosesOnceSent() throws Exception {
        login("token-ada", "Ada", "Lovelace");
        Consult c = backend.addConsult(backend.member("token-ada"), "Rash", "Completed", null);
        backend.addMessage(c, "Dr. Who", "Send us a photo.");
        List<String> errors = new ArrayList<>();
        gardafen.setOnErrorEventListener((message, allowExit) -> errors.add(message));
        Outcome outcome = new Outcome();
        gardafen.message(new JSONObject().put("consult_id", "" + c.id), outcome);
        assertEquals("ok", await(outcome));
        MainActivity activity = launched();
        BaseViewController thread = activity.navigationController.getTopController();
        assertTrue(thread instanceof MessageCenterDetailViewController);

        thread.fields.get("replyButton").performClick();
        idleUntil(() -> activity.navigationController.presentedViewController instanceof MessageCenterReplyViewController);
        settle();
        BaseViewController reply = activity.navigationController.presentedViewController;

        // an empty reply: the backend's error is shown and the reply stays open
        reply.fields.get("sendButton").performClick();
        idleUntil(() -> !errors.isEmpty());
        settle();
        assertEquals("Please write a message.", errors.get(errors.size() - 1));
        assertTrue(activity.navigationController.presentedViewController == reply);

        // a sent reply closes the screen and the thread shows it
        ((FormTextFieldContainer) reply.fields.get("body")).editTextView.setText("Here it is.");
        reply.fields.get("sendButton").performClick();
        idleUntil(() -> backend.messages(c).size() == 2);
        idleUntil(() -> !activity.navigationController.showingModalScreen());
        settle();
        Message sent = backend.messages(c).get(1);
        assertEquals("Ada Lovelace", sent.sender);
        assertEquals("Here it is.", sent.body);
        assertEquals(null, activity.navigationController.presentedViewController);
        assertTrue(shownTexts(activity).toString(), shownTexts(activity).contains("Here it is."));
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
