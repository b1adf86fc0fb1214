/*
 * Walks a logged-in member through the state picker and the request form, checking what the fake
 * backend stores. Next on the picker refuses to go on until a row is selected. After filtering
 * with a term and selecting Ohio, the member's state is saved and the ConsultationRequest screen
 * follows. Submitting a reason leads to the success screen, and the stored consult has mode SCH.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.sdk.controllers.ConsultSearchViewController;
import com.gardafen.members.sdk.controllers.ConsultationSuccessViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** A member requests a visit: the state picker, then the request form, each step through the screen's url action. */
public class RequestConsultJobTest extends JobTestBase {

    @Test
    public void memberPicksStateAndRequestsAVisit() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        backend.addServiceState("OH");
        List<String> errors = new ArrayList<>();
        gardafen.setOnErrorEventListener((message, allowExit) -> errors.add(message));
        MainActivity activity = opened(gardafen::requestConsult);
        ConsultSearchViewController picker = (ConsultSearchViewController) activity.navigationController.getTopController();

        // the picker offers Current Location and the states the screen allows; Next needs one
        assertEquals(2, picker.searchResultsAdapter.getCount());
        picker.fields.get("nextButton").performClick();
        // The single validation error comes with a "1 of 1:" prefix.
        assertEquals("1 of 1: Please select a state from the list", errors.get(errors.size() - 1));
        ((FormTextFieldContainer) picker.fields.get("term")).editTextView.setText("oh");
        // Idling the main looper lets the typed term filter the adapter before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 is expected to show the full name Ohio, while the value saved below is the code
        // OH.
        assertEquals("Ohio", ((org.json.JSONObject) picker.searchResultsAdapter.getItem(1)).optString("text"));
        picker.onRowSelected(1);
        picker.fields.get("nextButton").performClick();
        idleUntil(() -> "ConsultationRequest".equals(activity.navigationController.getTopController().screenData.name));
        // The state is saved on the member as soon as Next is accepted, before the request form is
        // submitted.
        assertEquals("OH", ada.state);

        BaseViewController request = activity.navigationController.getTopController();
        ((FormTextFieldContainer) request.fields.get("reason")).editTextView.setText("Sore throat");
        request.fields.get("scheduleButton").performClick();
        idleUntil(() -> activity.navigationController.getTopController() instanceof ConsultationSuccessViewController);
        List<Consult> visits = backend.consults(ada);
        assertEquals(1, visits.size());
        assertEquals("Sore throat", visits.get(0).reason);
        assertEquals("SCH", visits.get(0).mode);
        // The success text includes the new consult's backend id, so it is built from the answer
        // rather than fixed.
        assertTrue(shownTexts(activity).contains("Your visit #" + visits.get(0).id + " has been requested."));
    }
}
