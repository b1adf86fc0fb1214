/*
 * Tests the medical history screens opened by gardafen.medicalInfo: medications and allergies
 * added through their search and detail forms and then saved, and the doctors list with its
 * detail, edit, add and visit-doctor screens. Each test seeds the backend, opens the history and
 * moves between screens by clicking named fields or found views. settleUntil with shows waits for
 * a screen to be on top with its transition ended. The checks read both the backend's member
 * records and the texts on screen after each reload. addFirstResult, myDoctors and doctorDetail
 * bundle the navigation steps that several tests share.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.backend.BackendModel.Doctor;
import com.gardafen.members.backend.BackendModel.Medication;
import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.sdk.controllers.AddAllergyViewController;
import com.gardafen.members.sdk.controllers.AddMedicationViewController;
import com.gardafen.members.sdk.controllers.DoctorDetailViewController;
import com.gardafen.members.sdk.controllers.DoctorEditViewController;
import com.gardafen.members.sdk.controllers.DoctorNewViewController;
import com.gardafen.members.sdk.controllers.DoctorsListEHRViewController;
import com.gardafen.members.sdk.controllers.DoctorsListViewController;
import com.gardafen.members.sdk.controllers.MedicalHistoryViewController;
import com.gardafen.members.sdk.controllers.SearchMedicationViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FooterIconButton;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The member's medical history: medications and allergies added and saved; doctors viewed, edited, added and removed. */
public class MedicalInfoJobTest extends JobTestBase {

    static {
        // as in PharmacyJobTest: a spinner (the doctor's specialty) tells its listener of a new selection once, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** Chooses the drug search's first result and adds it, taken "1 capsule", "Twice a day"; back on the history. */
    private static void addFirstResult(MainActivity activity, SearchMedicationViewController search) {
        // Builds and clicks the first result's row to select it; nextButton then moves on to the
        // dosage form.
        search.searchResultsAdapter.getView(0, null, null).performClick();
        search.fields.get("nextButton").performClick();
        settleUntil(() -> shows(activity, AddMedicationViewController.class));
        BaseViewController add = activity.navigationController.getTopController();
        ((FormTextFieldContainer) add.fields.get("medication_dosage")).editTextView.setText("1 capsule");
        ((FormTextFieldContainer) add.fields.get("medication_frequency")).editTextView.setText("Twice a day");
        // Adding pops back to the history, which is waited for so the caller sees the new row.
        add.fields.get("addButton").performClick();
        settleUntil(() -> shows(activity, MedicalHistoryViewController.class));
    }

    @Test
    public void medicalInfoShowsTheHistoryAndSavesAnAddedMedication() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        // Seeds one medication, allergy and doctor on file, plus a drug for the search to find.
        backend.addMedication(ada, "Lisinopril 10 MG", "00172-3759", "1 tablet, daily");
        backend.addAllergy(ada, "Peanuts", "Hives");
        backend.addDoctor(ada, "Jane", "Doe", "Cardiology", "2175550123");
        backend.addDrug("Amoxicillin 500 MG", "00093-3109");
        MainActivity activity = opened(gardafen::medicalInfo);
        BaseViewController history = activity.navigationController.getTopController();
        assertTrue(history instanceof MedicalHistoryViewController);
        // toString joins the shown texts with commas, so each contains below checks a single
        // view's text, name and detail on two lines.
        String texts = shownTexts(activity).toString();
        // The full text list is the failure message.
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
        // Dropping the results is immediate: no looper run is needed before the count is zero.
        assertEquals(0, search.searchResultsAdapter.getCount());
        // Typed again to fetch the results that addFirstResult needs.
        searchField.editTextView.setText("amox");
        idleUntil(() -> search.searchResultsAdapter.getCount() > 0);
        addFirstResult(activity, search);
        // the new row follows the add link
        assertTrue(shownTexts(activity).toString().contains("Add medication, AMOXICILLIN 500 MG\n1 capsule, twice a day"));
        history.fields.get("saveButton").performClick();
        // Waits for two medications: the one already on file plus the added one.
        idleUntil(() -> ada.medications.size() == 2);
        Medication added = ada.medications.get(1);
        assertEquals("Amoxicillin 500 MG", added.name);
        assertEquals("00093-3109", added.code);
        // Worked example: dosage 1 capsule and frequency Twice a day are stored together as "1
        // capsule, Twice a day".
        assertEquals("1 capsule, Twice a day", added.dosage);
    }

    @Test
    public void aFirstMedicationAndAllergyAreSavedAndShownAgain() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        backend.addDrug("Amoxicillin 500 MG", "00093-3109");
        MainActivity activity = opened(gardafen::medicalInfo);
        BaseViewController history = activity.navigationController.getTopController();

        // with no rows on file the history sends its new rows without a prefix (".0.drug_nm", ".0.reactant")
        history.fields.get("addMedicineLink").performClick();
        settleUntil(() -> shows(activity, SearchMedicationViewController.class));
        SearchMedicationViewController search = (SearchMedicationViewController) activity.navigationController.getTopController();
        ((FormTextFieldContainer) search.fields.get("searchField")).editTextView.setText("amox");
        idleUntil(() -> search.searchResultsAdapter.getCount() > 0);
        addFirstResult(activity, search);

        // The click is sent to the label view found inside the add link, not to the link
        // container.
        findView(history.fields.get("addAllergyLink"), FormTextLabelTextView.class).performClick();
        // The allergy kind is chosen in a dialog; Food/Other leads to the reactant and reaction
        // form.
        EventsJobTest.clickable(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Food/Other").performClick();
        settleUntil(() -> shows(activity, AddAllergyViewController.class));
        BaseViewController allergy = activity.navigationController.getTopController();
        ((FormTextFieldContainer) allergy.fields.get("allergy_reactantName")).editTextView.setText("Peanuts");
        ((FormTextFieldContainer) allergy.fields.get("allergy_reaction")).editTextView.setText("Hives");
        allergy.fields.get("addButton").performClick();
        settleUntil(() -> shows(activity, MedicalHistoryViewController.class));

        // both are stored, and the history is built again from them
        history.fields.get("saveButton").performClick();
        // Waits for one of each, since the member had none on file.
        idleUntil(() -> ada.medications.size() == 1 && ada.allergies.size() == 1);
        assertEquals("Amoxicillin 500 MG", ada.medications.get(0).name);
        assertEquals("1 capsule, Twice a day", ada.medications.get(0).dosage);
        assertEquals("Peanuts", ada.allergies.get(0).reactant);
        assertEquals("Hives", ada.allergies.get(0).reaction);
        // The history rebuilds from the stored rows after saving, so this waits for the reloaded
        // texts.
        settleUntil(() -> shownTexts(activity).toString().contains("AMOXICILLIN 500 MG\n1 capsule, Twice a day"));
        assertTrue(shownTexts(activity).toString().contains("PEANUTS\nHives"));
    }

    /** Medical info, then My doctors; returns the activity. */
    private MainActivity myDoctors() {
        // The doctors list is opened from the history screen, so Back later returns there.
        MainActivity activity = opened(gardafen::medicalInfo);
        activity.navigationController.getTopController().fields.get("doctorsButton").performClick();
        settleUntil(() -> shows(activity, DoctorsListViewController.class));
        return activity;
    }

    /** On My doctors: the given row's detail. */
    private BaseViewController doctorDetail(MainActivity activity, int row) {
        // Rows are found in view-tree order under the list, so row 0 is the first doctor shown.
        findViews(activity.navigationController.getTopController().getRootView(), TableRow.class).get(row).performClick();
        settleUntil(() -> shows(activity, DoctorDetailViewController.class));
        return activity.navigationController.getTopController();
    }

    @Test
    public void aDoctorIsViewedEditedAndRemoved() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        // Keeps the backend's record so the edits can be checked on it directly.
        Doctor jane = backend.addDoctor(ada, "Jane", "Doe", "Cardiology", "2175550123");
        backend.addDoctor(ada, "Sam", "Lee", "Dermatology", "3095550100");
        MainActivity activity = myDoctors();
        BaseViewController list = activity.navigationController.getTopController();
        assertTrue(shownTexts(activity).contains("Jane Doe"));
        // Worked example: the stored phone 2175550123 is shown as (217) 555-0123 below the
        // specialty.
        assertTrue(shownTexts(activity).contains("Cardiology \n(217) 555-0123"));

        // a row opens the doctor's details, whose Edit opens the form filled from them
        BaseViewController detail = doctorDetail(activity, 0);
        String texts = shownTexts(activity).toString();
        assertTrue(texts, texts.contains("Jane Doe") && texts.contains("Cardiology") && texts.contains("(217) 555-0123"));
        detail.fields.get("editButton").performClick();
        settleUntil(() -> shows(activity, DoctorEditViewController.class));
        BaseViewController edit = activity.navigationController.getTopController();
        // The edit form opens filled from the doctor's details.
        assertEquals("Doe", ((FormTextFieldContainer) edit.fields.get("last_nm")).getFieldValue());
        assertEquals("Cardiology", ((FormTextFieldContainer) edit.fields.get("provider_specialties.0.provider_taxonomy_cd")).getFieldValue());

        // saved: stored, and the list reloads with it and shows again
        ((FormTextFieldContainer) edit.fields.get("last_nm")).editTextView.setText("Smith");
        ((FormTextFieldContainer) edit.fields.get("phone_faxes.1.phone_number")).editTextView.setText("(217) 555-0199");
        ((FormCheckboxContainer) edit.fields.get("pcp_flg")).getCheckbox().performClick();
        edit.fields.get("saveButton").performClick();
        idleUntil(() -> jane.lastName.equals("Smith"));
        assertEquals("2175550123", jane.phone);
        assertEquals("2175550199", jane.fax);
        assertTrue(jane.primary);
        settleUntil(() -> shows(activity, DoctorsListViewController.class));
        // After saving, the same list controller is back on top; it is not a new list screen.
        assertEquals(list, activity.navigationController.getTopController());
        assertTrue(shownTexts(activity).toString(), shownTexts(activity).contains("Jane Smith"));
        assertTrue(shownTexts(activity).toString().contains("Primary Care Physician"));

        // removed from its form: the list drops the row
        doctorDetail(activity, 0).fields.get("editButton").performClick();
        settleUntil(() -> shows(activity, DoctorEditViewController.class));
        activity.navigationController.getTopController().fields.get("removeButton").performClick();
        // Removal is waited for in the backend before the list is checked, leaving only the second
        // doctor.
        idleUntil(() -> ada.doctors.size() == 1);
        settleUntil(() -> shows(activity, DoctorsListViewController.class));
        assertEquals("Lee", ada.doctors.get(0).lastName);
        // The list was reloaded in place: one row remains.
        assertEquals(1, findViews(list.getRootView(), TableRow.class).size());
        assertFalse(shownTexts(activity).contains("Jane Smith"));

        // the list is a step of medical info, not a modal: Back returns there
        activity.onBackPressed();
        settleUntil(() -> shows(activity, MedicalHistoryViewController.class));
        // Back stays within the SDK instead of finishing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void doctorsAreAddedByHandAndFromTheMembersVisits() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        // The visit's provider must be known to the backend for the visits list to offer it.
        backend.addProvider("Sam Lee", "Dermatology", true);
        // The member's completed visit with that provider is what the visit doctors list shows.
        backend.addConsult(ada, "Rash", "Completed", null).providerName = "Sam Lee";
        MainActivity activity = myDoctors();
        BaseViewController list = activity.navigationController.getTopController();

        // Add a Doctor: the form is a modal; the list reloads with its answer
        EventsJobTest.clickable(findView(list.getRootView(), FooterIconButton.class), "Add a Doctor").performClick();
        // The form is presented as a modal, so the test waits for the topmost screen to be the
        // new-doctor form.
        settleUntil(() -> PharmacyJobTest.top(activity) instanceof DoctorNewViewController);
        BaseViewController form = PharmacyJobTest.top(activity);
        ((FormTextFieldContainer) form.fields.get("first_nm")).editTextView.setText("Jane");
        ((FormTextFieldContainer) form.fields.get("last_nm")).editTextView.setText("Doe");
        ((FormTextFieldContainer) form.fields.get("phone_faxes.0.phone_number")).editTextView.setText("217-555-0123");
        form.fields.get("saveButton").performClick();
        // Waits for the stored doctor, then for the modal to close before checking the reloaded
        // list.
        idleUntil(() -> ada.doctors.size() == 1);
        settleUntil(() -> !activity.navigationController.showingModalScreen());
        // No specialty was entered, and the doctor is stored as Family Medicine; the dashed phone
        // is stored as digits.
        assertEquals("Family Medicine", ada.doctors.get(0).specialty);
        assertEquals("2175550123", ada.doctors.get(0).phone);
        assertTrue(shownTexts(activity).contains("Jane Doe"));

        // the doctors of the member's visits (a modal): a row adds its doctor
        list.fields.get("visitDoctorsButton").performClick();
        settleUntil(() -> PharmacyJobTest.top(activity) instanceof DoctorsListEHRViewController);
        BaseViewController visits = PharmacyJobTest.top(activity);
        List<TableRow> rows = findViews(visits.getRootView(), TableRow.class);
        // One row: the single visit's provider.
        assertEquals(1, rows.size());
        rows.get(0).performClick();
        // Tapping the row adds that doctor directly, with no form in between.
        idleUntil(() -> ada.doctors.size() == 2);
        settleUntil(() -> !activity.navigationController.showingModalScreen() && shownTexts(activity).contains("Sam Lee"));
        // The added doctor takes the specialty from the provider record, and the earlier doctor
        // stays listed.
        assertEquals("Dermatology", ada.doctors.get(1).specialty);
        assertTrue(shownTexts(activity).contains("Jane Doe"));
    }
}
