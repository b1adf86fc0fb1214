/*
 * Drives the account settings screens end to end against the test backend. One test opens the
 * settings landing and checks the version text. It then edits the profile's first name, a second
 * phone and the hearing impaired box, saves, and reopens the form to read the values back. The
 * other test follows the help center's report-a-problem choice and inspects the email chooser
 * intent the activity starts.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.sdk.controllers.AccountProfileEditViewController;
import com.gardafen.members.sdk.controllers.HelpCenterSettingsViewController;
import com.gardafen.members.sdk.controllers.SettingsLandingViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


/** The account settings screen with the SDK's version, and a profile edit (name, phones, hearing impaired) saved to the backend. */
public class AccountSettingsJobTest extends JobTestBase {

    @Test
    public void settingsShowTheVersionAndSaveAProfileEdit() {
        login("token-ada", "Ada", "Lovelace");
        // Keeps the backend's own record of the member, so the asserts after the save read what
        // the backend stored rather than what the screen shows.
        Member ada = backend.member("token-ada");
        MainActivity activity = opened(gardafen::accountSettings);
        BaseViewController settings = activity.navigationController.getTopController();
        assertTrue(settings instanceof SettingsLandingViewController);
        assertTrue(shownTexts(activity).contains("Version 1.0.0"));

        settings.fields.get("profileButton").performClick();
        // Clicking only starts the navigation, so the test settles the UI until the profile edit
        // controller is on top.
        settleUntil(() -> shows(activity, AccountProfileEditViewController.class));
        BaseViewController profile = activity.navigationController.getTopController();
        assertEquals("Ada", ((FormTextFieldContainer) profile.fields.get("first_nm")).editTextView.getText().toString());
        // The stored phone is shown formatted, so the field reads "(217) 555-0123".
        assertEquals("(217) 555-0123", ((FormTextFieldContainer) profile.fields.get("phone_faxes.0.phone_number")).editTextView.getText().toString());
        ((FormTextFieldContainer) profile.fields.get("first_nm")).editTextView.setText("Augusta");
        ((FormTextFieldContainer) profile.fields.get("phone_faxes.1.phone_number")).editTextView.setText("3125550199");
        ((FormCheckboxContainer) profile.fields.get("hearing_impaired")).optionFields.get("hearing_impaired").performClick();
        // The save goes to the backend, and the form closes only after the backend answers.
        profile.fields.get("saveButton").performClick();
        // Waits for both the landing screen and the new full name, because the landing shows the
        // name only after its data is refreshed.
        settleUntil(() -> shows(activity, SettingsLandingViewController.class) && shownTexts(activity).contains("Augusta Lovelace"));
        assertEquals("Augusta", ada.firstName);
        assertEquals("3125550199", ada.mobilePhone);
        assertTrue(ada.hearingImpaired);
        // After the save the edit screen has been popped, and the same landing controller is back
        // on top.
        assertTrue(activity.navigationController.getTopController() instanceof SettingsLandingViewController);
        assertTrue(shownTexts(activity).contains("Augusta Lovelace"));

        // the phones and hearing_impaired are shown again
        settings.fields.get("profileButton").performClick();
        settleUntil(() -> shows(activity, AccountProfileEditViewController.class));
        profile = activity.navigationController.getTopController();
        // The digits typed as "3125550199" are stored bare and come back formatted as "(312)
        // 555-0199".
        assertEquals("(312) 555-0199", ((FormTextFieldContainer) profile.fields.get("phone_faxes.1.phone_number")).editTextView.getText().toString());
        assertTrue(((FormCheckboxContainer) profile.fields.get("hearing_impaired")).optionFields.get("hearing_impaired").isChecked());
    }

    @Test
    public void helpCenterReportsAProblemByEmail() {
        login("token-ada", "Ada", "Lovelace");
        MainActivity activity = opened(gardafen::accountSettings);

        // Each step opens the next screen through a named button of the controller on top.
        activity.navigationController.getTopController().fields.get("helpButton").performClick();
        settleUntil(() -> shows(activity, HelpCenterSettingsViewController.class));
        activity.navigationController.getTopController().fields.get("reportAProblemButton").performClick();
        // The report-a-problem choice opens a dialog with a radio group, and tapping its first
        // option starts the email.
        RadioGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_radio_group);
        ((RadioButton) choices.getChildAt(0)).performClick();

        // The activity starts a chooser, and the real email intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The scheme-specific part of the SENDTO data is the address, which must be the backend's
        // display email.
        assertEquals(backend.displayEmail, email.getData().getSchemeSpecificPart());
        assertEquals("App problem", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
