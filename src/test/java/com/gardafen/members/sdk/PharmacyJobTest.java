package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.gardafen.members.backend.BackendModel.Pharmacy;
import com.gardafen.members.sdk.controllers.ConsultSearchViewController;
import com.gardafen.members.sdk.controllers.PharmacyMapViewController;
import com.gardafen.members.sdk.controllers.PharmacySearchViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J13: during a visit request the member searches pharmacies by zip code and chooses one from the results. */
public class PharmacyJobTest extends JobTestBase {

    static {
        // a spinner tells its listener of a new selection once, as on a device; Robolectric's own
        // spinner calls it on every setSelection, which the dropdown's listener itself makes
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    private static void rows(View view, List<TableRow> out) {
        if (view instanceof TableRow) out.add((TableRow) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) rows(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** From the visit request screen: Choose a pharmacy, search by zip code; returns the rows of the results screen. */
    private static List<TableRow> searchByZip(MainActivity activity, String zipCode) {
        activity.navigationController.getTopController().fields.get("choosePharmacyButton").performClick();
        idleUntil(() -> activity.navigationController.getTopController() instanceof PharmacySearchViewController);
        PharmacySearchViewController search = (PharmacySearchViewController) activity.navigationController.getTopController();
        FormTextFieldContainer searchBy = (FormTextFieldContainer) search.fields.get("searchBy");
        searchBy.dropDown.setSelection(searchBy.dropDownItems.indexOf("Zip Code"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the zip field slides in
        ((FormTextFieldContainer) search.fields.get("zipCode")).editTextView.setText(zipCode);
        // erx/pharmacy/search, then the results screen lists what the backend found
        search.fields.get("searchButton").performClick();
        idleUntil(() -> activity.navigationController.getTopController() instanceof PharmacyMapViewController);
        List<TableRow> found = new ArrayList<>();
        rows(activity.navigationController.getTopController().getRootView(), found);
        return found;
    }

    @Test
    public void memberFindsAndChoosesAPharmacy() {
        login("token-ada", "Ada", "Lovelace");
        Pharmacy near = backend.addPharmacy("Main Street Pharmacy", "1 Main St", "Springfield", "IL", "62701", "2175550100", 39.80, -89.65);
        backend.addPharmacy("Lakeside Drugs", "9 Lake Rd", "Chicago", "IL", "60601", "3125550100", 41.88, -87.62);
        Outcome outcome = new Outcome();
        gardafen.requestConsult(outcome);
        assertEquals("ok", await(outcome));
        MainActivity activity = launched();

        List<TableRow> found = searchByZip(activity, "62701");
        assertEquals(1, found.size());
        assertTrue(shownTexts(activity).contains("Main Street Pharmacy"));

        // choosing the row posts it through the screen's url action
        found.get(0).performClick();
        idleUntil(() -> backend.member("token-ada").pharmacy != null);
        assertEquals(near, backend.member("token-ada").pharmacy);
    }

    @Test
    public void aPharmacyOutsideTheVisitsStateIsRefused() {
        login("token-ada", "Ada", "Lovelace");
        backend.addServiceState("OH");
        backend.addPharmacy("Main Street Pharmacy", "1 Main St", "Springfield", "IL", "62701", "2175550100", 39.80, -89.65);
        List<String> errors = new ArrayList<>();
        gardafen.setOnErrorEventListener((message, allowExit) -> errors.add(message));
        Outcome outcome = new Outcome();
        gardafen.requestConsult(outcome);
        assertEquals("ok", await(outcome));
        MainActivity activity = launched();
        ConsultSearchViewController picker = (ConsultSearchViewController) activity.navigationController.getTopController();
        picker.onRowSelected(1); // Ohio
        picker.fields.get("nextButton").performClick();
        idleUntil(() -> "ConsultationRequest".equals(activity.navigationController.getTopController().screenData.name));

        searchByZip(activity, "62701").get(0).performClick();
        assertEquals("1 of 1: The pharmacy you select must be in the same state as your visit.", errors.get(errors.size() - 1));
        assertEquals(null, backend.member("token-ada").pharmacy);
    }
}
