/*
 * Tests the steps the backend inserts into a visit request: the contact step, the images step and
 * the skin intake with its treatment search. Each test logs a member in and opens the request
 * screen. It then drives the screens by clicking views looked up by name in a controller's fields
 * map. After each action it waits with idleUntil and lets transitions finish with settle. Last, it
 * checks the consult the backend recorded for that member. contactStep is shared by the two
 * contact tests and leaves the phone number typed but not submitted.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.sdk.controllers.AddTreatmentViewController;
import com.gardafen.members.sdk.controllers.ConsultationContactInfo;
import com.gardafen.members.sdk.controllers.ConsultationDermIntakeViewController;
import com.gardafen.members.sdk.controllers.ConsultationImagesPcp;
import com.gardafen.members.sdk.controllers.SearchTreatmentViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.junit.Test;

import java.util.List;

/** Steps of the visit request that the backend adds to the flow. */
public class IntakeControllersJobTest extends JobTestBase {

    /** Requests a visit with the given button of the request screen; returns the contact step it leads to. */
    private BaseViewController contactStep(Member m, String requestButton) {
        // The member starts with no phone on file, so the number typed on the contact step is what
        // the backend ends up storing; the on-demand test checks that it arrives as digits only.
        m.phone = null;
        // opened asserts that the launch call reported success and builds the MainActivity it
        // started; the request screen is then the top controller.
        MainActivity activity = opened(gardafen::requestConsult);
        BaseViewController request = activity.navigationController.getTopController();
        ((FormTextFieldContainer) request.fields.get("reason")).editTextView.setText("Sore throat");
        // The button chosen decides the visit's mode and, with it, which fields the contact step
        // shows.
        request.fields.get(requestButton).performClick();
        // idleUntil gives up after 20 seconds without failing, so the instanceof assertion below
        // is what fails if the contact step never appears; settle(1) first lets its transition
        // finish.
        idleUntil(() -> activity.navigationController.getTopController() instanceof ConsultationContactInfo);
        settle(1);
        BaseViewController contact = activity.navigationController.getTopController();
        assertTrue(contact instanceof ConsultationContactInfo);
        ((FormTextFieldContainer) contact.fields.get("phone_number")).editTextView.setText("217-555-0199");
        return contact;
    }

    @Test
    public void contactStepOfAnOnDemandVisitLeavesOutTheReminderEmail() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        BaseViewController contact = contactStep(ada, "requestNowButton");
        // An on-demand visit has no email fields at all, so looking them up by name yields null.
        assertNull(contact.fields.get("email"));
        assertNull(contact.fields.get("email_notification_other"));

        contact.fields.get("submitButton").performClick();
        // Submitting runs on another thread: the loop waits until the backend has recorded a visit
        // for this member before reading it.
        idleUntil(() -> !backend.consults(ada).isEmpty());
        settle(1);
        Consult c = backend.consults(ada).get(0);
        // The mode follows the button: requestNowButton gives OND here, and scheduleButton gives
        // SCH in the next test.
        assertEquals("OND", c.mode);
        assertEquals("Sore throat", c.reason);
        assertEquals("2175550199", ada.phone);
        // With no email field on the screen, the request carries no notification email.
        assertNull(c.notificationEmail);
    }

    @Test
    public void contactStepOfAScheduledVisitSendsTheReminderEmail() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        BaseViewController contact = contactStep(ada, "scheduleButton");
        assertNotNull(contact.fields.get("email_notification_other"));
        // The scheduled visit's email field is filled in advance with the member's email on file,
        // and that address comes back as the visit's notification email.
        assertEquals(ada.email, ((FormTextFieldContainer) contact.fields.get("email")).editTextView.getText().toString());

        contact.fields.get("submitButton").performClick();
        idleUntil(() -> !backend.consults(ada).isEmpty());
        settle(1);
        List<Consult> visits = backend.consults(ada);
        assertEquals("SCH", visits.get(0).mode);
        assertEquals(ada.email, visits.get(0).notificationEmail);
    }

    @Test
    public void imagesStepOfAGeneralVisitIsPassedWithoutAPhoto() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        // Makes the backend ask for images, which puts the images step between the request screen
        // and the visit.
        backend.askForImages = true;
        MainActivity activity = opened(gardafen::requestConsult);
        BaseViewController request = activity.navigationController.getTopController();
        ((FormTextFieldContainer) request.fields.get("reason")).editTextView.setText("Sore throat");
        request.fields.get("scheduleButton").performClick();
        idleUntil(() -> activity.navigationController.getTopController() instanceof ConsultationImagesPcp);
        settle(1);

        // no photo: the request leaves attached_images out (an empty list would be refused) and the visit is made
        activity.navigationController.getTopController().fields.get("nextButton").performClick();
        idleUntil(() -> !backend.consults(ada).isEmpty());
        settle(1);
        Consult c = backend.consults(ada).get(0);
        assertEquals("Sore throat", c.reason);
        // The visit is stored with an empty image list rather than being refused.
        assertTrue(c.images.isEmpty());
    }

    @Test
    public void treatmentEnteredOnTheSkinIntakeBecomesARowSentWithTheRequest() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        // Seeds the drug that the treatment search should find for the query hydro.
        backend.addDrug("Hydrocortisone 1% cream", "00168-0015");
        MainActivity activity = opened(gardafen::requestConsult);
        // The skin visit button leads to the dermatology intake instead of the general request
        // screen.
        activity.navigationController.getTopController().fields.get("skinVisitButton").performClick();
        idleUntil(() -> activity.navigationController.getTopController() instanceof ConsultationDermIntakeViewController);
        settle(1);
        BaseViewController intake = activity.navigationController.getTopController();
        ((FormTextFieldContainer) intake.fields.get("reason")).editTextView.setText("Itchy rash");

        // the treatment search, then its details
        intake.fields.get("addTreatmentLink").performClick();
        // The treatment search opens as a modal, so it is read from presentedViewController, not
        // from the top of the stack.
        idleUntil(() -> activity.navigationController.presentedViewController instanceof SearchTreatmentViewController);
        settle(1);
        SearchTreatmentViewController search = (SearchTreatmentViewController) activity.navigationController.presentedViewController;
        ((FormTextFieldContainer) search.fields.get("searchField")).editTextView.setText("hydro");
        // Results arrive from the backend on another thread; the first row's view is then built
        // and clicked to select it.
        idleUntil(() -> search.searchResultsAdapter.getCount() > 0);
        search.searchResultsAdapter.getView(0, null, null).performClick();
        settle(1);
        search.fields.get("nextButton").performClick();
        // The details step is pushed on the search's own navigation controller, inside the modal.
        idleUntil(() -> search.navigationController.getTopController() instanceof AddTreatmentViewController);
        settle(1);
        BaseViewController details = search.navigationController.getTopController();
        ((FormTextFieldContainer) details.fields.get("treatment_how_often")).editTextView.setText("Twice a day");
        details.fields.get("addButton").performClick();
        // Adding closes the whole modal and returns to the intake, which is waited for before
        // reading its texts.
        idleUntil(() -> !activity.navigationController.showingModalScreen());
        settle(1);

        // the intake shows the treatment as a row: its name, then the other values
        List<String> texts = shownTexts(activity);
        // If the link text were missing, indexOf gives -1 and get(0) would be compared instead;
        // the failure message prints all shown texts to make that visible.
        int link = texts.indexOf("Add a treatment");
        // Worked example: the row shows the drug name uppercased, a newline, then the frequency
        // typed on the details step.
        assertEquals(texts.toString(), "HYDROCORTISONE 1% CREAM\nTwice a day", texts.get(link + 1));
        // The intake also registers the new row as a field keyed by its zero-based index,
        // treatments.0 for the first.
        assertTrue(intake.fields.containsKey("treatments.0"));
        intake.fields.get("submitButton").performClick();
        idleUntil(() -> !backend.consults(ada).isEmpty());
        settle(1);
        Consult c = backend.consults(ada).get(0);
        assertEquals("Dermatology", c.specialty);
        // A skin intake visit is stored under Dermatology, and each treatment is sent as its name
        // in the drug's own case and its frequency, joined by a comma.
        assertEquals(List.of("Hydrocortisone 1% cream, Twice a day"), c.treatments);
    }
}
