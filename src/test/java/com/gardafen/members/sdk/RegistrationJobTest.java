/*
 * Follows an unregistered member from a refused token login, through employer search and account
 * creation, to a logged-in state. The error listener collects every message the SDK reports, and
 * the test reads the latest one after each refused step. Each stage ends with a controller of a
 * known class on top of the navigation controller, and the test waits for it before going on. The
 * second test checks that registering with an unknown token only reports a failure and starts no
 * activity.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.gardafen.members.sdk.controllers.ActivationAccountViewController;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.controllers.registration.EmployerSearchViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** An unregistered member opens the dashboard, registers through the screens and ends up logged in. */
public class RegistrationJobTest extends JobTestBase {

    /**
     * JUnit builds a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> errors = new ArrayList<>();

    @Test
    public void unregisteredMemberRegistersAndIsLoggedIn() {
        backend.addEmployer("Acme Rockets");
        backend.addUnregisteredMember("token-grace", "Grace", "Hopper");
        gardafen.setOnErrorEventListener((message, allowExit) -> errors.add(message));
        Outcome login = new Outcome();
        gardafen.loginWithToken("token-grace", login);
        // Although login is refused, the dashboard call below still succeeds and shows the
        // employer search as its first screen.
        assertEquals("fail 0 Member not registered.", await(login));

        Outcome opened = new Outcome();
        gardafen.dashboard(opened);
        assertEquals("ok", await(opened));
        MainActivity activity = launched();
        EmployerSearchViewController lookup = (EmployerSearchViewController) activity.navigationController.getTopController();

        // registrations_search: results only from 3 characters; Next needs a chosen result
        type(lookup, "company", "Ac");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, lookup.searchResultsAdapter.getCount());
        type(lookup, "company", "rock");
        idleUntil(() -> lookup.searchResultsAdapter.getCount() == 1);
        // With a result listed but no row selected, Next only reports the error and stays on the
        // search.
        lookup.fields.get("nextButton").performClick();
        assertEquals("A valid company name must be selected", errors.get(errors.size() - 1));
        lookup.onRowSelected(0);
        lookup.fields.get("nextButton").performClick();
        idleUntil(() -> activity.navigationController.getTopController() instanceof ActivationAccountViewController);
        assertEquals("Acme Rockets", backend.member("token-grace").employer);

        // field_validation: a taken username is refused, a free one enables Sign me up
        BaseViewController account = activity.navigationController.getTopController();
        View signUp = account.fields.get("signUpButton");
        // Ada is added before typing, so the username "ada.lovelace" is answered as taken.
        backend.addMember("token-ada", "Ada", "Lovelace");
        type(account, "username", "ada.lovelace");
        // 800 ms of main-looper time lets delayed work run before the test waits for the check's
        // answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        idleUntil(() -> errors.contains("This username is already taken."));
        assertFalse(signUp.isEnabled());
        type(account, "username", "grace.h");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        idleUntil(signUp::isEnabled);
        type(account, "email", "grace@example.com");
        signUp.performClick();
        idleUntil(() -> activity.navigationController.getTopController() instanceof MyGardafenViewController);
        // The backend marks Grace as registered once the MyGardafen screen shows.
        assertTrue(backend.member("token-grace").registered);

        // the member is now logged in: the next member call is answered
        assertTrue(Gardafen.isLoggedIn());
        Outcome again = new Outcome();
        gardafen.dashboard(again);
        assertEquals("ok", await(again));
    }

    @Test
    public void registrationWithAnUnknownTokenTellsTheHost() {
        Outcome outcome = new Outcome();
        gardafen.registrationWithToken("token-nobody", outcome);
        // The failure code here is 422, while a refused loginWithToken reports 0.
        assertEquals("fail 422 Member not valid.", await(outcome));
        // No activity was started, so the refusal reaches only the host's listener.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
