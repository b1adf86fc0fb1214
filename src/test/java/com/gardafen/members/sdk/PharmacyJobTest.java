package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.gardafen.members.backend.BackendModel.Pharmacy;
import com.gardafen.members.sdk.controllers.ConsultSearchViewController;
import com.gardafen.members.sdk.controllers.ManualPharmacyViewController;
import com.gardafen.members.sdk.controllers.PharmacyMapViewController;
import com.gardafen.members.sdk.controllers.PharmacySearchViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.views.FooterIconButton;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.MapViewField;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** During a visit request the member searches pharmacies by zip code and chooses one from the results, or enters one by hand. */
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

    /** The controller on top: the modal's, while one is shown. */
    static BaseViewController top(MainActivity activity) {
        NavigationController main = activity.navigationController;
        return main.presentedViewController == null ? main.getTopController() : main.presentedViewController.navigationController.getTopController();
    }

    /** Opens a pharmacy search (a modal) with the given view, searches by zip code; returns the rows of the results screen. */
    static List<TableRow> searchByZip(MainActivity activity, View opener, String zipCode) {
        opener.performClick();
        settleUntil(() -> top(activity) instanceof PharmacySearchViewController);
        PharmacySearchViewController search = (PharmacySearchViewController) top(activity);
        FormTextFieldContainer searchBy = (FormTextFieldContainer) search.fields.get("searchBy");
        searchBy.dropDown.setSelection(searchBy.dropDownItems.indexOf("Zip Code"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the zip field slides in
        ((FormTextFieldContainer) search.fields.get("zipCode")).editTextView.setText(zipCode);
        // erx/pharmacy/search, then the results screen lists what the backend found
        search.fields.get("searchButton").performClick();
        settleUntil(() -> top(activity) instanceof PharmacyMapViewController);
        List<TableRow> found = new ArrayList<>();
        rows(top(activity).getRootView(), found);
        return found;
    }

    /** Starts a visit request, the SDK's errors going to the list; returns its activity. */
    private MainActivity requestVisit(List<String> errors) {
        gardafen.setOnErrorEventListener((message, allowExit) -> errors.add(message));
        return opened(gardafen::requestConsult);
    }

    @Test
    public void memberFindsAndChoosesAPharmacy() {
        login("token-ada", "Ada", "Lovelace");
        Pharmacy near = backend.addPharmacy("Main Street Pharmacy", "1 Main St", "Springfield", "IL", "62701", "2175550100", 39.80, -89.65);
        backend.addPharmacy("Lakeside Drugs", "9 Lake Rd", "Chicago", "IL", "60601", "3125550100", 41.88, -87.62);
        MainActivity activity = opened(gardafen::requestConsult);

        List<TableRow> found = searchByZip(activity, activity.navigationController.getTopController().fields.get("choosePharmacyButton"), "62701");
        assertEquals(1, found.size());
        assertTrue(shownTexts(activity).contains("Main Street Pharmacy"));

        // choosing the row posts it through the screen's url action; the search closes on the visit, which shows it
        found.get(0).performClick();
        idleUntil(() -> backend.member("token-ada").pharmacy != null);
        assertEquals(near, backend.member("token-ada").pharmacy);
        settleUntil(() -> !activity.navigationController.showingModalScreen() && shownTexts(activity).toString().contains("Main Street Pharmacy"));
        assertEquals("ConsultationRequest", top(activity).screenData.name);
        assertTrue(shownTexts(activity).toString(), shownTexts(activity).toString().contains("Main Street Pharmacy\n1 Main St"));
    }

    @Test
    public void resultsHaveAMapAndAPharmacyEnteredByHandIsChosen() {
        login("token-ada", "Ada", "Lovelace");
        backend.addPharmacy("Main Street Pharmacy", "1 Main St", "Springfield", "IL", "62701", "2175550100", 39.80, -89.65);
        List<String> errors = new ArrayList<>();
        MainActivity activity = requestVisit(errors);
        BaseViewController request = activity.navigationController.getTopController();

        // the results' map view is built; without Play services Google Maps never hands it a map to draw markers on
        searchByZip(activity, request.fields.get("choosePharmacyButton"), "62701");
        BaseViewController results = top(activity);
        assertTrue(results.fields.get("pharmacyMap") instanceof MapViewField);

        // the results' footer link opens the form for a pharmacy entered by hand
        EventsJobTest.clickable(findView(results.getRootView(), FooterIconButton.class), "Enter a pharmacy yourself").performClick();
        settleUntil(() -> top(activity) instanceof ManualPharmacyViewController);
        BaseViewController form = top(activity);
        String[][] values = {{"pharmacy_nm", "Corner Drugs"}, {"address.address_line1", "5 Oak Ave"}, {"address.city", "Peoria"},
                {"address.state_province", "IL"}, {"address.postal", "61602"}, {"phone.phone_number", "309555"}};
        for (String[] v : values) {
            ((FormTextFieldContainer) form.fields.get("manual_pharmacy." + v[0])).editTextView.setText(v[1]);
        }
        form.fields.get("saveButton").performClick();
        idleUntil(() -> !errors.isEmpty());
        assertEquals("Enter a 10-digit phone number.", errors.get(errors.size() - 1));
        assertEquals(form, top(activity));

        ((FormTextFieldContainer) form.fields.get("manual_pharmacy.phone.phone_number")).editTextView.setText("3095550100");
        form.fields.get("saveButton").performClick();
        idleUntil(() -> backend.member("token-ada").pharmacy != null);
        assertEquals("Corner Drugs", backend.member("token-ada").pharmacy.name);
        settleUntil(() -> !activity.navigationController.showingModalScreen() && shownTexts(activity).toString().contains("Corner Drugs"));
        assertEquals(request, top(activity));

        // the chosen pharmacy's map link: the map action (MapScreen) needs Google Maps, which Play services would bring
        request.fields.get("pharmacyMapButton").performClick();
        settle(1);
        assertEquals("Google Maps Not Found.", errors.get(errors.size() - 1));
    }

    @Test
    public void aPharmacyOutsideTheVisitsStateIsRefused() {
        login("token-ada", "Ada", "Lovelace");
        backend.addServiceState("OH");
        backend.addPharmacy("Main Street Pharmacy", "1 Main St", "Springfield", "IL", "62701", "2175550100", 39.80, -89.65);
        List<String> errors = new ArrayList<>();
        MainActivity activity = requestVisit(errors);
        ConsultSearchViewController picker = (ConsultSearchViewController) activity.navigationController.getTopController();
        picker.onRowSelected(1); // Ohio
        picker.fields.get("nextButton").performClick();
        idleUntil(() -> "ConsultationRequest".equals(activity.navigationController.getTopController().screenData.name));

        searchByZip(activity, activity.navigationController.getTopController().fields.get("choosePharmacyButton"), "62701").get(0).performClick();
        assertEquals("1 of 1: The pharmacy you select must be in the same state as your visit.", errors.get(errors.size() - 1));
        assertEquals(null, backend.member("token-ada").pharmacy);
    }
}
