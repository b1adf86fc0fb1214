/*
 * Walks the drug-allergy flow against the in-test backend. The member's medical info opens, and
 * the Drug choice in the add-allergy dialog leads to the search screen. That screen fills its
 * adapter only from the third typed character and refuses Next until a result row is clicked. The
 * add screen's reaction and the history's save then put a second allergy on the member. Navigation
 * and searches finish on later looper turns, so each step waits with idleUntil or settle before
 * checking.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.sdk.controllers.AddAllergyViewController;
import com.gardafen.members.sdk.controllers.SearchAllergyViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.FormTextLabelTextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A drug allergy is found by the allergy search (from 3 characters) and chosen before the add screen opens. */
public class AllergySearchJobTest extends JobTestBase {

    @Test
    public void allergySearchListsAllergensAndNeedsAChosenResult() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        // The member starts with one allergy, so the one added through the search is expected at
        // index 1.
        backend.addAllergy(ada, "Peanuts", "Hives");
        backend.addAllergen("Penicillin", "70618");
        // This drug name also starts with "pen", yet the search lists one result, so the search
        // reads only the allergen catalog.
        backend.addDrug("Penicillin V 250 MG", "00093-1172");
        List<String> errors = new ArrayList<>();
        // Error banners are collected in order, so the newest message is always the list's last
        // entry.
        gardafen.setOnErrorEventListener((message, allowExit) -> errors.add(message));
        MainActivity activity = opened(gardafen::medicalInfo);
        BaseViewController history = activity.navigationController.getTopController();

        // a drug allergy is searched; other kinds are typed in
        findView(history.fields.get("addAllergyLink"), FormTextLabelTextView.class).performClick();
        EventsJobTest.clickable(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Drug").performClick();
        idleUntil(() -> activity.navigationController.getTopController() instanceof SearchAllergyViewController);
        SearchAllergyViewController search = (SearchAllergyViewController) activity.navigationController.getTopController();
        FormTextFieldContainer field = (FormTextFieldContainer) search.fields.get("searchField");

        // two characters search nothing; three list the allergy catalog's matches
        field.editTextView.setText("pe");
        // One settle lets any pending search finish before asserting that two characters produced
        // no rows.
        settle(1);
        assertEquals(0, search.searchResultsAdapter.getCount());
        field.editTextView.setText("pen");
        idleUntil(() -> search.searchResultsAdapter.getCount() > 0);
        assertEquals(1, search.searchResultsAdapter.getCount());
        assertEquals("Penicillin", search.getTextForIndex(0));

        // Next needs a chosen result; the chosen allergen (name and code) is what the history saves
        search.fields.get("nextButton").performClick();
        assertEquals("Please select a result from the list", errors.get(errors.size() - 1));
        // Clicking the adapter's first row view selects that result, which is what lets the second
        // Next pass.
        search.searchResultsAdapter.getView(0, null, null).performClick();
        settle(1);
        search.fields.get("nextButton").performClick();
        idleUntil(() -> activity.navigationController.getTopController() instanceof AddAllergyViewController);
        settle(1);
        BaseViewController add = activity.navigationController.getTopController();
        ((FormTextFieldContainer) add.fields.get("allergy_reaction")).editTextView.setText("Rash");
        add.fields.get("addButton").performClick();
        settle(1);
        // The add screen returns to the very history controller captured earlier, and only its
        // save sends the allergy to the backend.
        idleUntil(() -> activity.navigationController.getTopController() == history);
        history.fields.get("saveButton").performClick();
        idleUntil(() -> ada.allergies.size() == 2);
        assertEquals("Penicillin", ada.allergies.get(1).reactant);
        assertEquals("70618", ada.allergies.get(1).code);
        assertEquals("Drug", ada.allergies.get(1).type);
        settle(1);
    }
}
