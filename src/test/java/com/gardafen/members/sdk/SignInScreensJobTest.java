/*
 * Drives the sign-in side of the SDK through MainActivity against the test backend: password
 * sign-in with Remember me, the activation-code screen and its links, the agreement checkbox, the
 * server switcher hidden behind the logo, and password-reset links delivered as intents. The
 * private helpers type into form fields by name, tap labelled views, read the error banner and
 * wait for a given controller to be on top of the navigation stack. Each test chains them so that
 * every step starts only once the screen it needs is showing. Sign-in state is read from
 * Gardafen.isLoggedIn and from ApiInstance, which the tests treat as process-wide static state.
 */
package com.gardafen.members.sdk;

import static com.gardafen.members.sdk.ScreenEngineJobTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.backend.GardafenBackend;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.ActivationAccountViewController;
import com.gardafen.members.sdk.controllers.AgreementViewController;
import com.gardafen.members.sdk.controllers.DetailViewController;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.controllers.SettingsLandingViewController;
import com.gardafen.members.sdk.controllers.SwitchServerViewController;
import com.gardafen.members.sdk.controllers.registration.HaveCodeViewController;
import com.gardafen.members.sdk.controllers.registration.LoginViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Signing in with a password, activating with a code, the server switcher and the password-reset link. */
public class SignInScreensJobTest extends JobTestBase {

    /**
     * Looks the field up among the current top controller's fields and casts it to
     * FormTextFieldContainer, so it only works while the screen that owns the field is on top; a
     * name that screen lacks, or a field that is not a text container, fails the test with an
     * exception rather than typing nothing.
     */
    private static void type(MainActivity activity, String field, String text) {
        ((FormTextFieldContainer) activity.navigationController.getTopController().fields.get(field)).editTextView.setText(text);
    }

    /**
     * The assertion repeats the check that settleUntil waited on, so a timeout fails here with the
     * simple class name of whatever controller is on top, which shows which screen the flow
     * actually reached.
     */
    private static void showsOnTop(MainActivity activity, Class<?> controller) {
        settleUntil(() -> shows(activity, controller));
        assertTrue(activity.navigationController.getTopController().getClass().getSimpleName(), shows(activity, controller));
    }

    /**
     * Returns the banner's text only once it is visible; callers call hideError before the next
     * attempt so that a later call does not return at once with the previous message.
     */
    private static String shownError(MainActivity activity) {
        settleUntil(() -> activity.errorView.getVisibility() == View.VISIBLE);
        return activity.errorView.getText().toString();
    }

    /**
     * Reaches the settings from the dashboard's Account settings entry, then follows the same
     * sign-out path as a test that opened the settings directly.
     */
    private void logOut(MainActivity activity) {
        tap(activity, "Account settings");
        signOutFromSettings(activity);
    }

    /**
     * Log out asks for confirmation first: Sign Out is tapped only after its text is shown, and
     * the flow must end on the login screen.
     */
    private void signOutFromSettings(MainActivity activity) {
        showsOnTop(activity, SettingsLandingViewController.class);
        tap(activity, "Log out");
        settleUntil(() -> shownTexts(activity).contains("Sign Out"));
        tap(activity, "Sign Out");
        showsOnTop(activity, LoginViewController.class);
    }

    /** An unregistered member with an activation code starts registration: the code screen shows. */
    private MainActivity activationScreen(Member member) {
        // The code is issued before registrationWithToken runs, so the backend already holds a
        // code for this member when the flow starts.
        backend.issueActivationCode(member);
        MainActivity activity = opened(l -> gardafen.registrationWithToken(member.ssoToken, l));
        showsOnTop(activity, HaveCodeViewController.class);
        return activity;
    }

    /** Ada, logged in with her SSO token, opens the dashboard; the activity's controller can deliver new intents. */
    private ActivityController<MainActivity> dashboard() {
        // The dashboard outcome is awaited and checked for "ok" before the activity's controller
        // is taken, so a failed dashboard call stops the test here and not at a later intent.
        login("token-ada", "Ada", "Lovelace");
        Outcome outcome = new Outcome();
        gardafen.dashboard(outcome);
        assertEquals("ok", await(outcome));
        ActivityController<MainActivity> controller = launchedController();
        settle(1);
        return controller;
    }

    @Test
    public void memberSignsInWithPasswordAndIsRemembered() {
        // the host opens the settings alone; Log out there shows the sign-in screen
        login("token-ada", "Ada", "Lovelace");
        // The password set on the backend's member record is what sign-in is checked against; the
        // first attempt below uses a different one on purpose to get the error.
        Member ada = backend.member("token-ada");
        ada.password = "analytical-engine";
        MainActivity activity = opened(gardafen::accountSettings);
        signOutFromSettings(activity);
        assertFalse(Gardafen.isLoggedIn());

        // A wrong password shows the backend's message and leaves nobody logged in.
        type(activity, "username", "ada.lovelace");
        type(activity, "password", "difference-engine");
        tap(activity, "Sign in");
        assertEquals("The username or password is incorrect.", shownError(activity));
        assertFalse(Gardafen.isLoggedIn());

        activity.hideError();
        type(activity, "password", "analytical-engine");
        // Remember me is ticked before Sign in; the end of the test checks its effect on the next
        // login screen through the remember_user checkbox and the filled-in username.
        tap(activity, "Remember me");
        tap(activity, "Sign in");
        showsOnTop(activity, MyGardafenViewController.class);
        assertTrue(Gardafen.isLoggedIn());
        // The session token's domainId and the current user's member ID both equal Ada's backend
        // memberId, so the API client and the cached user belong to the same member.
        assertEquals(ada.memberId, ApiInstance.gardafenAPI.jwt.domainId);
        assertEquals(ada.memberId, ApiInstance.currentUser.getMemberID());

        // the host opens the dashboard again; after the next logout the username is filled in
        activity = opened(gardafen::dashboard);
        logOut(activity);
        // The login screen shown after this logout is a new top controller, so its fields are
        // fetched again rather than reusing the earlier screen.
        FormTextFieldContainer username = (FormTextFieldContainer) activity.navigationController.getTopController().fields.get("username");
        assertEquals("ada.lovelace", username.getFieldValue());
        assertTrue(((FormCheckboxContainer) activity.navigationController.getTopController().fields.get("remember_user")).getCheckbox().isChecked());
    }

    @Test
    public void codeScreenOpensTheHealthCardAndLoginScreens() {
        // Grace is unregistered, so registration with her token opens the code screen.
        MainActivity activity = activationScreen(backend.addUnregisteredMember("token-grace", "Grace", "Hopper"));
        tap(activity, "Scan your health card");
        showsOnTop(activity, DetailViewController.class);
        // The health-card screen is a generic DetailViewController, so its screenData name is what
        // identifies it; its text uses the member's first name.
        assertEquals("ActivationScanHealthCard", activity.navigationController.getTopController().screenData.name);
        assertTrue(shownTexts(activity).contains("Grace, your activation code is printed on the back of your health card."));
        tap(activity, "Type the code");
        showsOnTop(activity, HaveCodeViewController.class);

        tap(activity, "I already have an account");
        showsOnTop(activity, LoginViewController.class);
        // The code screen reached from the login screen is the one named ActivationCallType.
        tap(activity, "I have an activation code");
        showsOnTop(activity, HaveCodeViewController.class);
        assertEquals("ActivationCallType", activity.navigationController.getTopController().screenData.name);
    }

    @Test
    public void acceptingTheAgreementTicksItsBoxAndTheCodeActivates() {
        Member grace = backend.addUnregisteredMember("token-grace", "Grace", "Hopper");
        MainActivity activity = activationScreen(grace);
        // The code screen is held here so its terms_of_service field can still be read while the
        // agreement modal is presented above it.
        BaseViewController codeScreen = activity.navigationController.getTopController();
        type(activity, "activation_code", grace.activationCode);
        // Activating with the agreement box unticked is refused with the agreement message.
        tap(activity, "Activate");
        assertEquals("Please confirm that you agree to the Terms and Conditions and Privacy Policy in order to continue.",
                shownError(activity));
        activity.hideError();

        // the link in the box's label opens the agreement's page; Accept ticks the box
        FormCheckboxContainer terms = (FormCheckboxContainer) codeScreen.fields.get("terms_of_service");
        // The label is found by its exact text; the loop keeps the last match, and with no match
        // label stays null and the next line fails. The first ClickableSpan in that text is then
        // clicked directly, as a tap on the link would be.
        TextView label = null;
        for (TextView each : findViews(terms, TextView.class)) label = each.getText().toString().equals("I agree to the Terms of Use") ? each : label;
        ((Spanned) label.getText()).getSpans(0, label.length(), ClickableSpan.class)[0].onClick(label);
        settleUntil(() -> activity.navigationController.presentedViewController instanceof AgreementViewController);
        WebView page = activity.findViewById(R.id.modal_webview);
        // The modal's web view loads the agreement page from the backend's
        // /agreements/terms_of_use path; the Robolectric shadow reports the last URL handed to it.
        assertEquals(backend.baseUrl() + "/agreements/terms_of_use", shadowOf(page).getLastLoadedUrl());
        assertEquals("Terms of Use", ((TextView) activity.findViewById(R.id.modal_webview_title)).getText().toString());
        // The done button acts as Accept; after settling, the box on the code screen is ticked.
        activity.findViewById(R.id.modal_webview_done_button).performClick();
        settle(2);
        assertTrue(terms.getCheckbox().isChecked());

        // With the box ticked, Activate succeeds: the backend clears the member's activation code
        // and records the terms as accepted.
        tap(activity, "Activate");
        showsOnTop(activity, ActivationAccountViewController.class);
        assertNull(grace.activationCode);
        assertTrue(grace.termsAccepted);
    }

    @Test
    public void fourTapsOnTheLogoSwitchTheServerOfTheNextApiClient() throws Exception {
        // A second backend is started with the same API key so the switcher has a real other
        // server to point at; the finally block stops it whatever happens.
        GardafenBackend other = new GardafenBackend(API_KEY);
        try {
            String otherUrl = other.start();
            // Ada is added only to the other backend here, so the token login at the end succeeds
            // only if the SDK talks to that server.
            other.addMember("token-ada", "Ada", "Lovelace");
            MainActivity activity = activationScreen(backend.addUnregisteredMember("token-grace", "Grace", "Hopper"));
            tap(activity, "I already have an account");
            showsOnTop(activity, LoginViewController.class);
            View logo = activity.navigationController.getTopController().fields.get("gardafenLogo");
            // Four ACTION_UP events, with down time and event time both set to now, are dispatched
            // straight to the logo view; they are what presents the switcher modal.
            for (int i = 0; i < 4; i++) {
                logo.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
            settleUntil(() -> activity.navigationController.presentedViewController instanceof SwitchServerViewController);
            // The switcher shows the server in use, which is still the main backend's URL.
            assertTrue(shownTexts(activity).contains("Current Server: " + backend.baseUrl()));
            // Other reveals the other_server field, which belongs to the presented modal and so is
            // read from presentedViewController and not from the top controller.
            tap(activity, "Other");
            ((FormTextFieldContainer) activity.navigationController.presentedViewController.fields.get("other_server")).editTextView.setText(otherUrl);
            tap(activity, "Switch");
            // Switch closes the modal and stores the chosen URL under the PREF_SERVER preference.
            settleUntil(() -> !activity.navigationController.showingModalScreen());
            assertEquals(otherUrl, ApiInstance.getPref(ApiInstance.PREF_SERVER, null));

            // the host starts again with its own URL: the SDK's new API client uses the chosen server
            clearStatic(GardafenAPI.class, "instance");
            // Clearing the GardafenAPI singleton and setting tasBaseUrl back to the main backend
            // acts as a fresh start of the host; after loginWithToken builds a new client,
            // tasBaseUrl holds the stored server instead.
            GardafenAPI.tasBaseUrl = backend.baseUrl();
            gardafen.setTestApiKey(API_KEY);
            Outcome outcome = new Outcome();
            gardafen.loginWithToken("token-ada", outcome);
            assertEquals("ok", await(outcome));
            assertEquals(otherUrl, GardafenAPI.tasBaseUrl);
        } finally {
            // Runs even when an assertion fails, so the second backend does not outlive the test.
            other.stop();
        }
    }

    @Test
    public void resetLinkLogsOutAndSetsANewPassword() throws Exception {
        ActivityController<MainActivity> controller = dashboard();
        MainActivity activity = controller.get();
        Member ada = backend.member("token-ada");

        // a link whose token the backend never issued: the member is logged out and told
        String link = backend.passwordResetLink(ada);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link.replaceAll("token=.*", "token=not-issued"))));
        assertEquals("This password reset link is not valid or has expired.", shownError(activity));
        // The invalid link logs the member out and leaves the login screen on top.
        assertFalse(Gardafen.isLoggedIn());
        assertTrue(activity.navigationController.getTopController() instanceof LoginViewController);

        activity.hideError();
        // The real link opens the reset screen, recognised by its screenData name, which addresses
        // the member by username.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        settleUntil(() -> "AuthorizationForgotPasswordReset".equals(activity.navigationController.getTopController().screenData.name));
        assertTrue(shownTexts(activity).contains("Choose a new password for ada.lovelace."));
        type(activity, "password", "analytical-engine");
        // Saving both stores the new password on the backend and logs the member in.
        tap(activity, "Save and log in");
        showsOnTop(activity, MyGardafenViewController.class);
        assertEquals("analytical-engine", ada.password);
        assertTrue(Gardafen.isLoggedIn());
        assertEquals(ada.memberId, ApiInstance.currentUser.getMemberID());
    }
}
