/*
 * Opens the past-visits list from the dashboard and compares the detail screens of two consults. A
 * completed consult with provider, diagnosis and a prescription must show all of them. For a
 * cancelled consult with none of these, the provider, diagnosis and prescriptions fields must be
 * missing from the controller's fields map, not just left empty, and the first consult's text must
 * not show up there.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.sdk.controllers.ConsultationDetailViewController;
import com.gardafen.members.sdk.controllers.ConsultationListViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.junit.Test;

import java.util.List;

/** The member's past visits from the home screen; a row opens the visit's details. */
public class ConsultationDetailJobTest extends JobTestBase {

    @Test
    public void aVisitRowShowsItsDetailsAndHidesWhatTheVisitLacks() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        Consult flu = backend.addConsult(ada, "Fever", "Completed", "2026-03-02T15:30:00Z");
        // These three fields are set only on the first consult, so their fields should be built
        // only on its detail screen.
        flu.providerName = "Jane Doe";
        flu.diagnosis = "Influenza";
        flu.prescriptions.add("Oseltamivir 75 MG");
        backend.addConsult(ada, "Rash", "Cancelled", "2026-04-01T10:00:00Z");
        MainActivity activity = opened(gardafen::dashboard);

        EventsJobTest.clickable(activity.getWindow().getDecorView(), "Past visits").performClick();
        idleUntil(() -> activity.navigationController.getTopController() instanceof ConsultationListViewController);
        settle(1);
        BaseViewController list = activity.navigationController.getTopController();
        assertTrue(list instanceof ConsultationListViewController);

        // the row's consult fills the detail screen's fields
        rows(activity).get(0).performClick();
        idleUntil(() -> activity.navigationController.getTopController() instanceof ConsultationDetailViewController);
        settle(1);
        BaseViewController detail = activity.navigationController.getTopController();
        String texts = shownTexts(activity).toString();
        // The member's full name is expected on the detail screen, along with the visit's data.
        assertTrue(texts, texts.contains("General Medical") && texts.contains("Ada Lovelace") && texts.contains("Jane Doe")
                && texts.contains("Influenza") && texts.contains("- Oseltamivir 75 MG"));

        // a visit without provider, diagnosis or prescriptions: those fields are left out
        activity.onBackPressed();
        settle(1);
        idleUntil(() -> activity.navigationController.getTopController() == list);
        rows(activity).get(1).performClick();
        // The wait also requires a controller other than the first detail screen, so it ends only
        // once the second consult's screen is on top.
        idleUntil(() -> activity.navigationController.getTopController() instanceof ConsultationDetailViewController
                && activity.navigationController.getTopController() != detail);
        settle(1);
        BaseViewController rash = activity.navigationController.getTopController();
        // A null entry means the controller never built that field for this consult.
        assertNull(rash.fields.get("consult_doctor"));
        assertNull(rash.fields.get("consult_diagnosis"));
        assertNull(rash.fields.get("consult_prescriptions"));
        texts = shownTexts(activity).toString();
        assertTrue(texts, texts.contains("Ada Lovelace"));
        assertFalse(texts, texts.contains("Jane Doe") || texts.contains("Influenza"));
    }

    /**
     * Collects every TableRow under the top controller's root view, in the order the search meets
     * them.
     */
    private static List<TableRow> rows(MainActivity activity) {
        return findViews(activity.navigationController.getTopController().getRootView(), TableRow.class);
    }
}
