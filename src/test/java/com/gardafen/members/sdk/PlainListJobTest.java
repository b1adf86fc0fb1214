/*
 * Checks two dashboard lists against data seeded into the backend for one member. The visit
 * history lists a completed visit, and tapping its row opens that visit's messages. After
 * returning Home, the health summary shows a medication, a doctor, and a section with nothing on
 * file. Screens are reached by tapping their visible text.
 */
package com.gardafen.members.sdk;

import static com.gardafen.members.sdk.ScreenEngineJobTest.tap;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.controllers.MessageCenterDetailViewController;
import com.gardafen.members.sdk.controllers.SectionedListViewController;

import org.junit.Test;

import java.util.List;

/** The dashboard's plain lists: the member's visits (ListViewController) and health summary (SectionedListViewController). */
public class PlainListJobTest extends JobTestBase {

    @Test
    public void visitsAndHealthSummaryAreListed() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        Consult visit = backend.addConsult(ada, "Sore throat", "Completed", "2030-03-04T15:00:00Z");
        backend.addMessage(visit, "Dr. Grace Hopper", "Drink warm tea.");
        backend.addMedication(ada, "Aspirin", "0001", "81 mg, daily");
        backend.addDoctor(ada, "Grace", "Hopper", "Family medicine", "2175550100");
        MainActivity activity = opened(gardafen::dashboard);

        // a row of the visit list opens the visit's messages
        tap(activity, "Visit history");
        settleUntil(() -> shows(activity, ListViewController.class));
        // A visit row's subtitle is its status and its time string as stored, joined by a comma.
        assertTrue(shownTexts(activity).contains("Completed, 2030-03-04T15:00:00Z"));
        tap(activity, "Visit #" + visit.id + ": Sore throat");
        settleUntil(() -> shows(activity, MessageCenterDetailViewController.class));
        assertTrue(shownTexts(activity).contains("Drink warm tea."));

        // Home returns to the dashboard, and the next wait holds until its Health summary entry is
        // shown.
        tap(activity, "Home");
        settleUntil(() -> shownTexts(activity).contains("Health summary"));
        tap(activity, "Health summary");
        settleUntil(() -> shows(activity, SectionedListViewController.class));
        List<String> shown = shownTexts(activity);
        // A medication shows its name with its dosage in parentheses.
        assertTrue(shown.toString(), shown.contains("Aspirin (81 mg, daily)"));
        assertTrue(shown.contains("None on file"));
        // A doctor shows as "Dr.", the full name and the specialty; the phone number is not part
        // of the text.
        assertTrue(shown.contains("Dr. Grace Hopper, Family medicine"));
    }
}
