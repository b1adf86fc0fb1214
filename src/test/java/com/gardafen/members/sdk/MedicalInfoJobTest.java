package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.backend.BackendModel.Medication;
import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.sdk.controllers.AddMedicationViewController;
import com.gardafen.members.sdk.controllers.DoctorsListViewController;
import com.gardafen.members.sdk.controllers.MedicalHistoryViewController;
import com.gardafen.members.sdk.controllers.SearchMedicationViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.junit.Test;

/** J14: the member's medical history; a medication found by the drug search is added and saved. */
public class MedicalInfoJobTest extends JobTestBase {

    @Test
    public void medicalInfoShowsTheHistoryAndSavesAnAddedMedication() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        backend.addMedication(ada, "Lisinopril 10 MG", "00172-3759", "1 tablet, daily");
        backend.addAllergy(ada, "Peanuts", "Hives");
        backend.addDoctor(ada, "Jane", "Doe", "Cardiology", "2175550123");
        backend.addDrug("Amoxicillin 500 MG", "00093-3109");
        Outcome outcome = new Outcome();
        gardafen.medicalInfo(outcome);
        assertEquals("ok", await(outcome));

        MainActivity activity = launched();
        BaseViewController history = activity.navigationController.getTopController();
        assertTrue(history instanceof MedicalHistoryViewController);
        String texts = shownTexts(activity).toString();
        assertTrue(texts, texts.contains("LISINOPRIL 10 MG\n1 tablet, daily") && texts.contains("PEANUTS\nHives")
                && texts.contains("Dr. Jane Doe, Cardiology 2175550123"));

        history.fields.get("addMedicineLink").performClick();
        settleUntil(() -> shows(activity, SearchMedicationViewController.class));
        SearchMedicationViewController search = (SearchMedicationViewController) activity.navigationController.getTopController();
        FormTextFieldContainer searchField = (FormTextFieldContainer) search.fields.get("searchField");
        searchField.editTextView.setText("amox");
        idleUntil(() -> search.searchResultsAdapter.getCount() > 0);
        // under three characters the results are dropped and nothing is searched
        searchField.editTextView.setText("am");
        assertEquals(0, search.searchResultsAdapter.getCount());
        searchField.editTextView.setText("amox");
        idleUntil(() -> search.searchResultsAdapter.getCount() > 0);
        search.searchResultsAdapter.getView(0, null, null).performClick();
        search.fields.get("nextButton").performClick();
        settleUntil(() -> shows(activity, AddMedicationViewController.class));
        BaseViewController add = activity.navigationController.getTopController();
        ((FormTextFieldContainer) add.fields.get("medication_dosage")).editTextView.setText("1 capsule");
        ((FormTextFieldContainer) add.fields.get("medication_frequency")).editTextView.setText("Twice a day");
        add.fields.get("addButton").performClick();
        settleUntil(() -> shows(activity, MedicalHistoryViewController.class));
        // the new row follows the add link
        assertTrue(shownTexts(activity).toString().contains("Add medication, AMOXICILLIN 500 MG\n1 capsule, twice a day"));
        history.fields.get("saveButton").performClick();
        idleUntil(() -> ada.medications.size() == 2);
        Medication added = ada.medications.get(1);
        assertEquals("Amoxicillin 500 MG", added.name);
        assertEquals("00093-3109", added.code);
        assertEquals("1 capsule, Twice a day", added.dosage);
    }

    @Test
    public void doctorsListShowsTheMembersDoctors() {
        login("token-ada", "Ada", "Lovelace");
        backend.addDoctor(backend.member("token-ada"), "Jane", "Doe", "Cardiology", "2175550123");
        Outcome outcome = new Outcome();
        gardafen.medicalInfo(outcome);
        assertEquals("ok", await(outcome));
        MainActivity activity = launched();

        activity.navigationController.getTopController().fields.get("doctorsButton").performClick();
        settleUntil(() -> shows(activity, DoctorsListViewController.class));
        assertTrue(activity.navigationController.getTopController() instanceof DoctorsListViewController);
        assertTrue(shownTexts(activity).contains("Jane Doe"));
        assertTrue(shownTexts(activity).contains("Cardiology \n(217) 555-0123"));
    }
}
