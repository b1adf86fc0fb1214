/*
 * Calls getConsults and getMessages with a listener that stores whichever callback it receives,
 * then polls until something is stored. With a logged-in member, the arrays hold the one visit and
 * one message the fake backend was given. Without a session, both calls end in onFailure.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;

import com.gardafen.members.backend.BackendModel;

import org.json.JSONArray;
import org.junit.Test;

/** The host reads the member's visits and messages as raw JSON. */
public class RawDataJobTest extends JobTestBase {

    /** What a host's array listener heard: the array, or "fail <message>". */
    static class ArrayOutcome implements Gardafen.OnCompleteWithJSONArrayListener {
        /**
         * Null means no answer yet, and both callbacks store a non-null value; the field is
         * volatile so a value written from a callback thread is seen by the polling in await.
         */
        volatile Object said;
        public void onSuccess(JSONArray result) { said = result; }
        public void onFailure(String message) { said = "fail " + message; }
    }

    /**
     * Returns the JSONArray on success or the "fail ..." string on failure; callers either cast
     * the result or compare it as text.
     */
    private Object await(ArrayOutcome outcome) {
        idleUntil(() -> outcome.said != null);
        return outcome.said;
    }

    @Test
    public void hostGetsConsultsAndMessages() throws Exception {
        login("token-ada", "Ada", "Lovelace");
        BackendModel.Consult visit = backend.addConsult(backend.member("token-ada"), "Sore throat", "Completed", null);
        backend.addMessage(visit, "Dr. Who", "Rest and fluids.");

        ArrayOutcome consults = new ArrayOutcome();
        gardafen.getConsults(consults);
        // If the call had failed, this cast would throw instead of reaching the length check.
        JSONArray visits = (JSONArray) await(consults);
        assertEquals(1, visits.length());
        assertEquals("Sore throat", visits.getJSONObject(0).getString("reason"));

        ArrayOutcome messages = new ArrayOutcome();
        gardafen.getMessages(messages);
        JSONArray list = (JSONArray) await(messages);
        assertEquals(1, list.length());
        assertEquals("Rest and fluids.", list.getJSONObject(0).getString("body"));
    }

    @Test
    public void answerThatIsNoArrayFails() {
        // without a session the backend answers with an error object
        ArrayOutcome consults = new ArrayOutcome();
        // This test logs nobody in, so both calls run without a member session.
        gardafen.getConsults(consults);
        assertEquals("fail ", await(consults));
        ArrayOutcome messages = new ArrayOutcome();
        gardafen.getMessages(messages);
        assertEquals("fail ", await(messages));
    }
}
