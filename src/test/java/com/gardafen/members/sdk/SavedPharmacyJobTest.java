package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.backend.BackendModel.Pharmacy;
import com.gardafen.members.sdk.controllers.NewPharmacyViewController;
import com.gardafen.members.sdk.controllers.PharmacyDetailViewController;
import com.gardafen.members.sdk.controllers.PharmacyListViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FooterIconButton;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The member's saved pharmacies from the account settings: several are kept, one is removed, one is added from a search and one by hand. */
public class SavedPharmacyJobTest extends JobTestBase {

    static {
        // as in PharmacyJobTest: a spinner tells its listener of a new selection once, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /** Account settings, then My pharmacies; returns the saved list. */
    private BaseViewController savedList(MainActivity activity) {
        activity.navigationController.getTopController().fields.get("pharmaciesButton").performClick();
        settleUntil(() -> shows(activity, PharmacyListViewController.class));
        return activity.navigationController.getTopController();
    }

    @Test
    public void oneOfTheSavedPharmaciesShowsItsDetailsAndIsRemoved() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        Pharmacy main = backend.addPharmacy("Main Street Pharmacy", "1 Main St", "Springfield", "IL", "62701", "2175550100", 39.80, -89.65);
        Pharmacy lakeside = backend.addPharmacy("Lakeside Drugs", "9 Lake Rd", "Chicago", "IL", "60601", "3125550100", 41.88, -87.62);
        ada.pharmacies.addAll(Arrays.asList(main, lakeside));
        MainActivity activity = opened(gardafen::accountSettings);
        BaseViewController list = savedList(activity);
        assertTrue(shownTexts(activity).containsAll(Arrays.asList("Main Street Pharmacy", "Lakeside Drugs")));

        findViews(list.getRootView(), TableRow.class).get(1).performClick();
        settleUntil(() -> shows(activity, PharmacyDetailViewController.class));

        // the row's pharmacy fills the fields; without a fax number the fax button is left out
        BaseViewController detail = activity.navigationController.getTopController();
        String texts = shownTexts(activity).toString();
        assertTrue(texts, texts.contains("Lakeside Drugs") && texts.contains("9 Lake Rd"));
        assertTrue(texts, texts.contains("(312) 555-0100"));
        assertNull(detail.fields.get("pharmacy_fax_button"));

        // removing it: the backend keeps the other one, and the list below drops the row and shows again
        detail.fields.get("removeButton").performClick();
        idleUntil(() -> ada.pharmacies.size() == 1);
        settleUntil(() -> shows(activity, PharmacyListViewController.class));
        assertEquals(Arrays.asList(main), ada.pharmacies);
        assertEquals(list, activity.navigationController.getTopController());
        assertEquals(1, findViews(list.getRootView(), TableRow.class).size());
        assertTrue(shownTexts(activity).contains("Main Street Pharmacy"));
        assertFalse(shownTexts(activity).contains("Lakeside Drugs"));
    }

    @Test
    public void aPharmacyFoundBySearchAndOneEnteredByHandAreBothSaved() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        Pharmacy main = backend.addPharmacy("Main Street Pharmacy", "1 Main St", "Springfield", "IL", "62701", "2175550100", 39.80, -89.65);
        List<String> errors = new ArrayList<>();
        gardafen.setOnErrorEventListener((message, allowExit) -> errors.add(message));
        MainActivity activity = opened(gardafen::accountSettings);
        BaseViewController list = savedList(activity);

        // Add a Pharmacy: its search finds one by zip code; the chosen row is saved, and the list reloads from the answer
        List<TableRow> found = PharmacyJobTest.searchByZip(activity,
                EventsJobTest.clickable(findView(list.getRootView(), FooterIconButton.class), "Add a Pharmacy"), "62701");
        found.get(0).performClick();
        idleUntil(() -> ada.pharmacies.size() == 1);
        settleUntil(() -> !activity.navigationController.showingModalScreen());
        assertEquals(main, ada.pharmacies.get(0));
        assertTrue(shownTexts(activity).contains("Main Street Pharmacy"));

        // a second one, entered by hand from the results' footer link
        PharmacyJobTest.searchByZip(activity, EventsJobTest.clickable(findView(list.getRootView(), FooterIconButton.class), "Add a Pharmacy"), "62701");
        BaseViewController results = PharmacyJobTest.top(activity);
        EventsJobTest.clickable(findView(results.getRootView(), FooterIconButton.class), "Enter a pharmacy yourself").performClick();
        settleUntil(() -> PharmacyJobTest.top(activity) instanceof NewPharmacyViewController);
        BaseViewController form = PharmacyJobTest.top(activity);
        String[][] values = {{"pharmacy_nm", "Corner Drugs"}, {"address_line1", "5 Oak Ave"}, {"city", "Peoria"},
                {"state_province", "IL"}, {"postal", "61602"}, {"phone_number", "309555"}};
        for (String[] v : values) {
            ((FormTextFieldContainer) form.fields.get(v[0])).editTextView.setText(v[1]);
        }

        // the backend's error keeps the form open
        form.fields.get("saveButton").performClick();
        idleUntil(() -> !errors.isEmpty());
        settle(1);
        assertEquals("Enter a 10-digit phone number.", errors.get(errors.size() - 1));
        assertEquals(form, PharmacyJobTest.top(activity));

        // once saved, both are kept and listed, and the form closes
        ((FormTextFieldContainer) form.fields.get("phone_number")).editTextView.setText("3095550100");
        form.fields.get("saveButton").performClick();
        idleUntil(() -> ada.pharmacies.size() == 2);
        settleUntil(() -> !activity.navigationController.showingModalScreen());
        assertEquals("Corner Drugs", ada.pharmacies.get(1).name);
        assertEquals(list, activity.navigationController.getTopController());
        assertTrue(shownTexts(activity).containsAll(Arrays.asList("Main Street Pharmacy", "Corner Drugs")));
    }
}
