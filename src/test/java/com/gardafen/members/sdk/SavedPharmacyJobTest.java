package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.sdk.controllers.NewPharmacyViewController;
import com.gardafen.members.sdk.controllers.PharmacyDetailViewController;
import com.gardafen.members.sdk.controllers.PharmacyListViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.views.FooterIconButton;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** J13/J15: the member's saved pharmacy from the account settings: its details, removing it, adding one by hand. */
public class SavedPharmacyJobTest extends JobTestBase {

    @Test
    public void savedPharmacyShowsItsDetailsAndIsRemovedFromTheList() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        ada.pharmacy = backend.addPharmacy("Main Street Pharmacy", "1 Main St", "Springfield", "IL", "62701", "2175550100", 39.80, -89.65);
        Outcome outcome = new Outcome();
        gardafen.accountSettings(outcome);
        assertEquals("ok", await(outcome));
        MainActivity activity = launched();

        activity.navigationController.getTopController().fields.get("pharmaciesButton").performClick();
        idleUntil(() -> activity.navigationController.getTopController() instanceof PharmacyListViewController);
        settle(1);
        BaseViewController list = activity.navigationController.getTopController();
        findView(list.getRootView(), TableRow.class).performClick();
        idleUntil(() -> activity.navigationController.getTopController() instanceof PharmacyDetailViewController);
        settle(1);

        // the row's pharmacy fills the fields; without a fax number the fax button is left out
        BaseViewController detail = activity.navigationController.getTopController();
        String texts = shownTexts(activity).toString();
        assertTrue(texts, texts.contains("Main Street Pharmacy") && texts.contains("1 Main St"));
        assertTrue(texts, texts.contains("(217) 555-0100"));
        assertNull(detail.fields.get("pharmacy_fax_button"));

        // removing it: the backend forgets it, and the list below drops the row and shows again
        detail.fields.get("removeButton").performClick();
        idleUntil(() -> ada.pharmacy == null);
        idleUntil(() -> activity.navigationController.getTopController() == list);
        settle(1);
        assertEquals(list, activity.navigationController.getTopController());
        assertNull(findView(list.getRootView(), TableRow.class));
        assertTrue(shownTexts(activity).contains("You have no saved pharmacies"));
    }

    @Test
    public void pharmacyEnteredByHandStaysOnAnErrorAndOnceSavedIsListed() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        List<String> errors = new ArrayList<>();
        gardafen.setOnErrorEventListener((message, allowExit) -> errors.add(message));
        Outcome outcome = new Outcome();
        gardafen.accountSettings(outcome);
        assertEquals("ok", await(outcome));
        MainActivity activity = launched();
        activity.navigationController.getTopController().fields.get("pharmaciesButton").performClick();
        idleUntil(() -> activity.navigationController.getTopController() instanceof PharmacyListViewController);
        settle(1);
        BaseViewController list = activity.navigationController.getTopController();

        // Add a Pharmacy, then enter it by hand
        EventsJobTest.clickable(findView(list.getRootView(), FooterIconButton.class), "Add a Pharmacy").performClick();
        idleUntil(() -> activity.navigationController.presentedViewController != null);
        settle(1);
        NavigationController modal = activity.navigationController.presentedViewController.navigationController;
        EventsJobTest.clickable(findView(modal.getTopController().getRootView(), FooterIconButton.class), "Enter it yourself").performClick();
        idleUntil(() -> modal.getTopController() instanceof NewPharmacyViewController);
        settle(1);
        BaseViewController form = modal.getTopController();
        String[][] values = {{"pharmacy_nm", "Corner Drugs"}, {"address_line1", "5 Oak Ave"}, {"city", "Peoria"},
                {"state_province", "IL"}, {"postal", "61602"}, {"phone_number", "309555"}};
        for (String[] v : values) {
            ((FormTextFieldContainer) form.fields.get(v[0])).editTextView.setText(v[1]);
        }

        // the backend's error keeps the form open
        form.fields.get("saveButton").performClick();
        idleUntil(() -> !errors.isEmpty());
        settle(1);
        assertTrue(errors.toString(), errors.get(errors.size() - 1).contains("Enter a 10-digit phone number."));
        assertEquals(form, modal.getTopController());
        assertTrue(activity.navigationController.showingModalScreen());

        // once saved, the list below reloads from the answer and the form closes
        ((FormTextFieldContainer) form.fields.get("phone_number")).editTextView.setText("3095550100");
        form.fields.get("saveButton").performClick();
        idleUntil(() -> ada.pharmacy != null);
        idleUntil(() -> !activity.navigationController.showingModalScreen());
        settle(1);
        assertEquals("Corner Drugs", ada.pharmacy.name);
        assertEquals(list, activity.navigationController.getTopController());
        assertTrue(shownTexts(activity).contains("Corner Drugs"));
    }
}
