/*
 * Runs the screens reached from the account settings landing against the test backend and checks
 * that each save is stored and shown again. Small helpers open a screen by button name, read a
 * field's text, and save and wait for the screen below. Every error the SDK reports is collected
 * through the error listener, and refusal tests assert on the latest message. The card scan goes
 * through a replacement activity helper, and the PIN tests tap the pad shown modally on top of
 * settings.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.sdk.controllers.AccountBillingEditViewController;
import com.gardafen.members.sdk.controllers.AccountContactPreferencesViewController;
import com.gardafen.members.sdk.controllers.AccountEmergencyContactEditViewController;
import com.gardafen.members.sdk.controllers.AccountInvoicesListViewController;
import com.gardafen.members.sdk.controllers.AccountSecurityEditViewController;
import com.gardafen.members.sdk.controllers.AuthorizedConsenterEditViewController;
import com.gardafen.members.sdk.controllers.AuthorizedConsenterNewViewController;
import com.gardafen.members.sdk.controllers.AuthorizedConsentersListViewController;
import com.gardafen.members.sdk.controllers.LocationNotificationsViewController;
import com.gardafen.members.sdk.controllers.PinTouchIDSettingsViewController;
import com.gardafen.members.sdk.controllers.SettingsLandingViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.CreditCardScanInfo;
import com.gardafen.members.sdk.views.FooterIconButton;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.rows.TableRow;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The account settings screens that the settings landing opens; each save is stored by the backend and
 * shown again. The location switch and the PIN are kept on the device; the PIN lock itself runs only outside SDK mode.
 */
public class AccountSettingsScreensJobTest extends JobTestBase {

    /**
     * Messages reported by the SDK, kept in order; tests read the last one to see which check
     * refused the input.
     */
    private final List<String> errors = new ArrayList<>();

    /** Opens the account settings of the member logged in. */
    private MainActivity settings() {
        // The listener is set before the screen opens so that no message from the first screen is
        // missed; the allowExit flag is ignored.
        gardafen.setOnErrorEventListener((message, allowExit) -> errors.add(message));
        return opened(gardafen::accountSettings);
    }

    /** Taps a button of the screen on top and waits for the screen it opens. */
    private static BaseViewController open(MainActivity activity, String button, Class<?> controller) {
        activity.navigationController.getTopController().fields.get(button).performClick();
        // The click only starts the navigation, so the UI is settled until the given controller
        // class is on top.
        settleUntil(() -> shows(activity, controller));
        return activity.navigationController.getTopController();
    }

    /** Clears the field and types the text, as a member would (a full phone field takes no more digits). */
    private static String shown(BaseViewController screen, String field) {
        // Reads a text field's current content without changing it.
        return ((FormTextFieldContainer) screen.fields.get(field)).editTextView.getText().toString();
    }

    /** Saves with the button and waits for the backend's answer to close the screen. */
    private static void saveAndClose(MainActivity activity, BaseViewController screen, String button, Class<?> below) {
        screen.fields.get(button).performClick();
        // The screen below appears only once the save has been accepted and the form closes.
        settleUntil(() -> shows(activity, below));
    }

    @Test
    public void cardOnFileIsKeptMaskedAndInvoicesListTheMembersVisits() {
        // A second member has a completed visit that must not appear in the logged-in member's
        // invoices.
        Member grace = backend.addMember("token-grace", "Grace", "Hopper");
        backend.addConsult(grace, "Back pain", "Completed", "2024-02-01T10:00:00Z");
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        long held = backend.addConsult(ada, "Sore throat", "Completed", "2024-03-05T14:00:00Z").id;
        // A visit still requested has no invoice yet, so it must not be listed.
        backend.addConsult(ada, "Rash", "Requested", null);
        MainActivity activity = settings();

        // invoices: the visit held, not the one still requested nor another member's
        open(activity, "invoicesButton", AccountInvoicesListViewController.class);
        String invoices = shownTexts(activity).toString();
        // The invoice line is built from the visit id and reason, for example "Visit #7: Sore
        // throat, $0.00" when the id is 7.
        assertTrue(invoices, invoices.contains("Visit #" + held + ": Sore throat, $0.00"));
        assertTrue(invoices, !invoices.contains("Rash") && !invoices.contains("Back pain"));
        activity.onBackPressed();
        settleUntil(() -> shows(activity, SettingsLandingViewController.class));

        // a card scan goes through the host's ActivityHelper hooks: the SDK offers its SCAN CARD button only with card.io
        // on the class path (Misc.doesHaveCardIO), so the host's hook is started here as that button would; the scan's
        // result (request 67890) fills the number and expiry
        int year = Calendar.getInstance().get(Calendar.YEAR) + 3;
        ApiInstance.activityHelper = new ActivityHelper() {
            @Override
            public void runCardIOIntent(MainActivity mainActivity) {
                mainActivity.startActivityForResult(new Intent("scan-card"), 67890);
            }

            @Override
            public CreditCardScanInfo getCreditCardInfo(Intent data) {
                CreditCardScanInfo scan = new CreditCardScanInfo();
                // The number comes from the result's "number" extra, and the month is fixed at 4,
                // which the form shows as "04".
                scan.formattedCardNumber = data.getStringExtra("number");
                scan.isExpiryValid = true;
                scan.expiryMonth = 4;
                scan.expiryYear = year;
                return scan;
            }
        };
        BaseViewController billing = open(activity, "billingButton", AccountBillingEditViewController.class);
        assertTrue(shownTexts(activity).contains("No card on file."));
        // The hook is run by hand, then the intent it started is answered with RESULT_OK and a
        // card number.
        ApiInstance.activityHelper.runCardIOIntent(activity);
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("number", "4111111111111111"));
        // The scanned number is shown in groups of four digits.
        assertEquals("4111 1111 1111 1111", shown(billing, "masked_card_number"));
        assertEquals("04", shown(billing, "exp_month"));
        type(billing, "address1", "12 Analytical St");
        type(billing, "city", "London");
        type(billing, "state", "IL");
        type(billing, "zip", "62701");
        saveAndClose(activity, billing, "saveButton", SettingsLandingViewController.class);
        // The backend keeps only the last four digits, masked as XXXX1111, and the expiry year as
        // a string.
        assertEquals("XXXX1111", ada.card.maskedNumber);
        assertEquals("" + year, ada.card.expYear);

        billing = open(activity, "billingButton", AccountBillingEditViewController.class);
        // On reopening, the billing screen shows the stored card's masked number and expiry
        // instead of the scan.
        assertTrue(shownTexts(activity).toString(), shownTexts(activity).contains("Card on file: XXXX1111, expires 04/" + year));
        assertEquals("12 Analytical St", shown(billing, "address1"));
    }

    @Test
    public void cardWithAWrongNumberOrPastItsExpiryIsRefused() {
        login("token-ada", "Ada", "Lovelace");
        MainActivity activity = settings();
        BaseViewController billing = open(activity, "billingButton", AccountBillingEditViewController.class);
        // This number differs only in its last digit from the one accepted at the second try, and
        // the card number check refuses it.
        type(billing, "masked_card_number", "4111111111111112");
        type(billing, "exp_month", "01");
        type(billing, "exp_year", "2020");
        type(billing, "address1", "12 Analytical St");
        type(billing, "city", "London");
        type(billing, "state", "IL");
        type(billing, "zip", "62701");
        billing.fields.get("saveButton").performClick();
        settle(1);
        // The number is checked before the expiry, so the first save reports only the number.
        assertEquals("Card number field is invalid", errors.get(errors.size() - 1));

        type(billing, "masked_card_number", "4111111111111111");
        billing.fields.get("saveButton").performClick();
        settle(1);
        // With a valid number, the 2020 expiry is what refuses the save next.
        assertEquals("Your credit card is expired.", errors.get(errors.size() - 1));
        assertTrue(shows(activity, AccountBillingEditViewController.class));
        // Neither refused save reached the backend's card record.
        assertNull(backend.member("token-ada").card);
    }

    /** Ada, whose password is "first-Secret1", opens the password screen and types a new one, "second-Secret2", and its confirmation. */
    private MainActivity typeNewPassword(String confirmation) {
        login("token-ada", "Ada", "Lovelace");
        // The current password is set straight on the backend record, which is what the old
        // password field is checked against.
        backend.member("token-ada").password = "first-Secret1";
        MainActivity activity = settings();
        BaseViewController security = open(activity, "securityButton", AccountSecurityEditViewController.class);
        type(security, "old_password", "first-Secret1");
        type(security, "password", "second-Secret2");
        type(security, "password_confirmation", confirmation);
        return activity;
    }

    @Test
    public void passwordContactPreferencesAndEmergencyContactAreSavedAndShownAgain() {
        MainActivity activity = typeNewPassword("second-Secret2");
        Member ada = backend.member("token-ada");
        // On the security screen the password button saves the new password and closes the screen.
        saveAndClose(activity, activity.navigationController.getTopController(), "passwordButton", SettingsLandingViewController.class);
        assertEquals("second-Secret2", ada.password);

        BaseViewController preferences = open(activity, "contactPreferencesButton", AccountContactPreferencesViewController.class);
        ((FormCellWithSwitch) preferences.fields.get("email_reminders")).setChecked(false);
        ((FormCellWithSwitch) preferences.fields.get("text_reminders")).setChecked(true);
        saveAndClose(activity, preferences, "saveButton", SettingsLandingViewController.class);
        assertTrue(ada.textReminders && !ada.emailReminders);
        preferences = open(activity, "contactPreferencesButton", AccountContactPreferencesViewController.class);
        assertTrue(((FormCellWithSwitch) preferences.fields.get("text_reminders")).isChecked());
        assertFalse(((FormCellWithSwitch) preferences.fields.get("email_reminders")).isChecked());
        // Back leaves the reopened preferences without saving.
        activity.onBackPressed();
        settleUntil(() -> shows(activity, SettingsLandingViewController.class));

        BaseViewController contact = open(activity, "emergencyContactButton", AccountEmergencyContactEditViewController.class);
        type(contact, "first_nm", "Charles");
        type(contact, "last_nm", "Babbage");
        type(contact, "relationship", "Friend");
        // Typed as bare digits; the reopened form shows them formatted as "(217) 555-0188".
        type(contact, "phone_number", "2175550188");
        saveAndClose(activity, contact, "saveButton", SettingsLandingViewController.class);
        assertEquals("2175550188", ada.emergencyContact.phone);
        contact = open(activity, "emergencyContactButton", AccountEmergencyContactEditViewController.class);
        assertEquals("Babbage", shown(contact, "last_nm"));
        assertEquals("(217) 555-0188", shown(contact, "phone_number"));
    }

    @Test
    public void passwordTypedTwiceDifferentlyOrAWrongCurrentOneIsRefused() {
        MainActivity activity = typeNewPassword("second-Secret3");
        BaseViewController security = activity.navigationController.getTopController();
        // A confirmation that differs from the new password is refused, and the error is reported
        // for the test to read.
        security.fields.get("passwordButton").performClick();
        settle(1);
        assertEquals("Password Confirmation does not match Password", errors.get(errors.size() - 1));

        // the backend checks the current password
        type(security, "old_password", "first-Secret9");
        type(security, "password_confirmation", "second-Secret2");
        security.fields.get("passwordButton").performClick();
        // idleUntil waits for that message to arrive before the screen and record are checked.
        idleUntil(() -> errors.contains("Your current password is not correct."));
        settle(1);
        assertTrue(shows(activity, AccountSecurityEditViewController.class));
        // The refused change leaves the stored password as it was.
        assertEquals("first-Secret1", backend.member("token-ada").password);
    }

    @Test
    public void anEmptySecurityAnswerIsNotSent() {
        login("token-ada", "Ada", "Lovelace");
        MainActivity activity = settings();
        BaseViewController security = open(activity, "securityButton", AccountSecurityEditViewController.class);
        // With the answer left empty the question is not saved; the error is reported and the
        // screen stays.
        security.fields.get("questionButton").performClick();
        settle(1);
        assertEquals("Your answer field is missing", errors.get(errors.size() - 1));
        assertTrue(shows(activity, AccountSecurityEditViewController.class));
    }

    /** Opens the form of the list's footer, "Add an authorized consenter", and fills it in. */
    private static BaseViewController addConsenter(MainActivity activity, BaseViewController list, String phone) {
        // The footer button is found by its text, so a change to its label breaks this lookup.
        EventsJobTest.clickable(findView(list.getRootView(), FooterIconButton.class), "Add an authorized consenter").performClick();
        settleUntil(() -> activity.navigationController.showingModalScreen());
        // The new-consenter form opens in a modal with its own navigation controller, and the form
        // is that controller's top screen.
        BaseViewController form = activity.navigationController.presentedViewController.navigationController.getTopController();
        assertTrue(form instanceof AuthorizedConsenterNewViewController);
        type(form, "first_nm", "Charles");
        type(form, "last_nm", "Babbage");
        type(form, "phone_number", phone);
        form.fields.get("saveButton").performClick();
        // The form is returned so a caller can check that it is still the one shown after a
        // refusal.
        return form;
    }

    @Test
    public void consentersAreAddedChangedAndRemoved() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        MainActivity activity = settings();
        BaseViewController list = open(activity, "consentersButton", AuthorizedConsentersListViewController.class);

        addConsenter(activity, list, "2175550100");
        // The modal closes once the backend has stored the consenter.
        settleUntil(() -> !activity.navigationController.showingModalScreen());
        assertEquals("Babbage", ada.consenters.get(0).lastName);
        assertTrue(shownTexts(activity).containsAll(List.of("Charles Babbage", "(217) 555-0100")));

        // a row opens the consenter to change
        findView(list.getRootView(), TableRow.class).performClick();
        settleUntil(() -> shows(activity, AuthorizedConsenterEditViewController.class));
        BaseViewController edit = activity.navigationController.getTopController();
        assertEquals("(217) 555-0100", shown(edit, "phone_number"));
        type(edit, "last_nm", "Darwin");
        type(edit, "phone_number", "3095550111");
        saveAndClose(activity, edit, "saveButton", AuthorizedConsentersListViewController.class);
        assertEquals("3095550111", ada.consenters.get(0).phone);
        assertTrue(shownTexts(activity).containsAll(List.of("Charles Darwin", "(309) 555-0111")));

        // and to remove
        findView(list.getRootView(), TableRow.class).performClick();
        settleUntil(() -> shows(activity, AuthorizedConsenterEditViewController.class));
        // The edit screen's remove button deletes the consenter and returns to the list.
        saveAndClose(activity, activity.navigationController.getTopController(), "removeButton", AuthorizedConsentersListViewController.class);
        assertTrue(ada.consenters.isEmpty());
        // With no consenters left, the list has no row to find.
        assertNull(findView(list.getRootView(), TableRow.class));
    }

    @Test
    public void consenterWithAShortPhoneNumberIsNotAdded() {
        login("token-ada", "Ada", "Lovelace");
        MainActivity activity = settings();
        BaseViewController list = open(activity, "consentersButton", AuthorizedConsentersListViewController.class);
        // Six digits are too few for a phone number, so the form is refused.
        BaseViewController form = addConsenter(activity, list, "217555");
        settle(1);
        assertEquals("Phone number field is invalid", errors.get(errors.size() - 1));
        // The modal still shows the same form, so the member can correct the number.
        assertEquals(form, activity.navigationController.presentedViewController.navigationController.getTopController());
        assertTrue(backend.member("token-ada").consenters.isEmpty());
    }

    /**
     * Indexed by digit, so PIN_KEYS[3] is the id of the 3 key.
     */
    private static final int[] PIN_KEYS = {R.id.pin_numpad_0, R.id.pin_numpad_1, R.id.pin_numpad_2, R.id.pin_numpad_3,
            R.id.pin_numpad_4, R.id.pin_numpad_5, R.id.pin_numpad_6, R.id.pin_numpad_7, R.id.pin_numpad_8, R.id.pin_numpad_9};

    /** Taps the digits on the PIN pad that is shown over the settings. */
    private static void typePin(MainActivity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            // The pad is looked up again for each digit, so each tap reaches whichever pad screen
            // is on top at that moment.
            BaseViewController pad = activity.navigationController.presentedViewController.navigationController.getTopController();
            // digit - '0' turns the character into its index, so '7' gives 7; any character other
            // than a digit would fall outside the array.
            pad.getRootView().findViewById(PIN_KEYS[digit - '0']).performClick();
            settle(1);
        }
    }

    @Test
    public void locationSwitchAndPinAreSetOnTheDevice() {
        login("token-ada", "Ada", "Lovelace");
        MainActivity activity = settings();
        BaseViewController location = open(activity, "locationNotificationsButton", LocationNotificationsViewController.class);
        FormCellWithSwitch alerts = (FormCellWithSwitch) location.fields.get("locationAlertsSwitch");
        assertFalse(alerts.isChecked());
        alerts.setChecked(true);
        settle(1);
        // turning it on checks for Google Play services, which this JVM lacks: the switch goes back off and their dialog says so
        assertFalse(alerts.isChecked());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("without Google Play services"));
        activity.onBackPressed();
        settleUntil(() -> shows(activity, SettingsLandingViewController.class));

        BaseViewController pinSettings = open(activity, "pinTouchIdButton", PinTouchIDSettingsViewController.class);
        FormCellWithSwitch pinSwitch = (FormCellWithSwitch) pinSettings.fields.get("pinSwitch");
        pinSwitch.setChecked(true);
        // Turning the switch on presents the PIN pad modally over the settings.
        settleUntil(() -> activity.navigationController.showingModalScreen());
        typePin(activity, "1234");
        // After four digits the pad asks for the same PIN a second time.
        assertTrue(shownTexts(activity).contains("Type your PIN again to confirm"));
        typePin(activity, "1234");
        settleUntil(() -> !activity.navigationController.showingModalScreen());
        // The PIN is stored on the device's current user, not sent to the backend.
        assertEquals("1234", ApiInstance.data.currentUser().pin);
        assertTrue(pinSwitch.isChecked());

        // changing it asks for the PIN first
        pinSettings.fields.get("changePinButton").performClick();
        settleUntil(() -> activity.navigationController.showingModalScreen());
        // The current PIN must be typed first; the new one is then typed twice.
        typePin(activity, "1234");
        assertTrue(shownTexts(activity).contains("Please enter your new PIN"));
        typePin(activity, "5678");
        typePin(activity, "5678");
        settleUntil(() -> !activity.navigationController.showingModalScreen());
        assertEquals("5678", ApiInstance.data.currentUser().pin);
    }

    @Test
    public void pinConfirmedWithOtherDigitsIsNotSet() {
        login("token-ada", "Ada", "Lovelace");
        MainActivity activity = settings();
        BaseViewController pinSettings = open(activity, "pinTouchIdButton", PinTouchIDSettingsViewController.class);
        ((FormCellWithSwitch) pinSettings.fields.get("pinSwitch")).setChecked(true);
        settleUntil(() -> activity.navigationController.showingModalScreen());
        typePin(activity, "1234");
        // A confirmation with other digits is refused, and the pad stays shown to start again.
        typePin(activity, "4321");
        assertTrue(shownTexts(activity).contains("Please try setting your PIN again"));
        assertTrue(activity.navigationController.showingModalScreen());
        // No PIN is stored after the mismatch.
        assertNull(ApiInstance.data.currentUser().pin);
    }
}
