/*
 * Drives the visit request from a logged-in member through the provider list, against a fake
 * backend that each test fills with providers first. Both tests open the request screen, type a
 * reason and tap Schedule. The first test then narrows the list with the modal filter screen and
 * taps the remaining row to create the consult. The second checks what a provider cell shows and
 * where its profile link leads. The helpers read the list's rows and the presented filter screen
 * from the live view tree and navigation controller, so each step waits and settles before it
 * asserts.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.backend.BackendModel.Provider;
import com.gardafen.members.sdk.controllers.FilterViewController;
import com.gardafen.members.sdk.controllers.NewProviderListViewController;
import com.gardafen.members.sdk.controllers.ProviderListViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.rows.BHProviderCellView;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.junit.Test;

import java.util.List;

/** The visit request asks for a provider; the filter screen narrows the list, a row makes the request, a profile cell opens the profile. */
public class ProviderChoiceJobTest extends JobTestBase {

    @Test
    public void filtersNarrowTheProviderListAndARowRequestsTheVisit() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        // The two providers differ in the third argument, and the video filter below is expected
        // to keep only Jane Doe, who is added with true.
        backend.addProvider("Jane Doe", "Family Medicine", true);
        backend.addProvider("John Roe", "Internal Medicine", false);
        MainActivity activity = opened(gardafen::requestConsult);
        BaseViewController request = activity.navigationController.getTopController();
        ((FormTextFieldContainer) request.fields.get("reason")).editTextView.setText("Sore throat");
        request.fields.get("scheduleButton").performClick();
        // With these two providers the Schedule tap leads to ProviderListViewController; the
        // second test, with one provider, expects NewProviderListViewController instead.
        idleUntil(() -> activity.navigationController.getTopController() instanceof ProviderListViewController);
        settle(1);
        BaseViewController list = activity.navigationController.getTopController();
        assertEquals(2, rows(list).size());

        // video visits only: the list is fetched again with the chosen filters
        FilterViewController filters = openFilters(activity, list);
        ((FormCellWithSwitch) filters.fields.get("accepts_video")).setChecked(true);
        filters.fields.get("saveButton").performClick();
        // Both conditions are needed because the list is fetched again after Save; waiting only
        // for the modal to close could still count the two old rows.
        idleUntil(() -> !activity.navigationController.showingModalScreen() && rows(list).size() == 1);
        settle(1);
        assertEquals(1, rows(list).size());
        assertTrue(shownTexts(activity).contains("Jane Doe"));

        // the filter screen opens again with the filters chosen last time
        filters = openFilters(activity, list);
        // The switch comes back on, so the filter screen keeps the filters saved last time between
        // openings.
        assertTrue(((FormCellWithSwitch) filters.fields.get("accepts_video")).isOn());
        // Back closes the filter screen without saving, so the list keeps its single row for the
        // tap below.
        activity.onBackPressed();
        idleUntil(() -> !activity.navigationController.showingModalScreen());
        settle(1);

        // The only row left is Jane Doe's; tapping it creates the consult with the reason typed at
        // the start.
        rows(list).get(0).performClick();
        idleUntil(() -> !backend.consults(ada).isEmpty());
        settle(1);
        Consult c = backend.consults(ada).get(0);
        assertEquals("Jane Doe", c.providerName);
        assertEquals("Sore throat", c.reason);
    }

    @Test
    public void providerCellsShowTheProfileAndViewProfileOpensIt() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        Provider jane = backend.addProvider("Jane Doe", "Psychiatry", true);
        jane.location = "Springfield, IL";
        jane.languages = "English, Spanish";
        MainActivity activity = opened(gardafen::requestConsult);
        BaseViewController request = activity.navigationController.getTopController();
        ((FormTextFieldContainer) request.fields.get("reason")).editTextView.setText("Trouble sleeping");
        request.fields.get("scheduleButton").performClick();
        idleUntil(() -> activity.navigationController.getTopController() instanceof NewProviderListViewController);
        settle(1);

        // the provider cell shows the profile's location and languages
        List<BHProviderCellView> cells = findViews(activity.navigationController.getTopController().getRootView(), BHProviderCellView.class);
        assertEquals(1, cells.size());
        List<String> texts = shownTexts(activity);
        assertTrue(texts.toString(), texts.contains("Springfield, IL") && texts.contains("English, Spanish"));

        // "view profile" runs the entry's profile action for that provider, without requesting the visit
        cells.get(0).findViewById(R.id.bh_row_profile).performClick();
        // The profile screen has no controller class of its own to test for, so the wait matches
        // on the screen's name instead.
        idleUntil(() -> "ProviderProfile".equals(activity.navigationController.getTopController().screenData.name));
        settle(1);
        assertTrue(shownTexts(activity).contains("Speaks English, Spanish"));
        // No consult exists afterwards, so opening the profile did not send a request.
        assertTrue(backend.consults(ada).isEmpty());
    }

    /**
     * Taps the list's filterButton, waits until the navigation controller presents a
     * FilterViewController, and returns it; the list passed in must be the screen currently shown.
     */
    private static FilterViewController openFilters(MainActivity activity, BaseViewController list) {
        list.fields.get("filterButton").performClick();
        idleUntil(() -> activity.navigationController.presentedViewController instanceof FilterViewController);
        settle(1);
        return (FilterViewController) activity.navigationController.presentedViewController;
    }

    /**
     * Searches the list's view tree on every call, so the count always reflects the latest reload,
     * e.g. 2 before the filter is saved and 1 after.
     */
    private static List<TableRow> rows(BaseViewController list) {
        return findViews(list.getRootView(), TableRow.class);
    }
}
