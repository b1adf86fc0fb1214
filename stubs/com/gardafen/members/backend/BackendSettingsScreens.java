// Stand-in for the SDK's backend, which can't be had here: builds the account settings screens that the settings landing opens.
package com.gardafen.members.backend;

import static com.gardafen.members.backend.BackendScreens.action;
import static com.gardafen.members.backend.BackendScreens.arr;
import static com.gardafen.members.backend.BackendScreens.button;
import static com.gardafen.members.backend.BackendScreens.field;
import static com.gardafen.members.backend.BackendScreens.obj;
import static com.gardafen.members.backend.BackendScreens.screen;

import com.gardafen.members.backend.BackendModel.Card;
import com.gardafen.members.backend.BackendModel.Consenter;
import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.backend.BackendModel.EmergencyContact;
import com.gardafen.members.backend.BackendModel.Member;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Screens of the account settings (billing, invoices, password, contact preferences, emergency
 * contact, authorized consenters, location notifications, PIN), with the field names and screen
 * data that their controllers read. Saves post to screens/account_settings/&lt;part&gt;.
 */
final class BackendSettingsScreens {

    private BackendSettingsScreens() {
    }

    /** Ten digits as the phone fields show them, e.g. "(217) 555-0100"; "" for none. */
    static String phoneText(String digits) {
        if (digits == null || digits.length() != 10) {
            return "";
        }
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    /** Options of a cellWithSwitch: the switch sends "Y" when on and "N" when off. */
    private static JSONArray onOff() throws JSONException {
        return arr(obj("name", "Y", "value", "Y", "text", "On"), obj("name", "N", "value", "N", "text", "Off"));
    }

    private static JSONObject save(String name, String title, String part) throws JSONException {
        return button(name, "callToActionButton", title,
                action("url", "screens/account_settings/" + part, null).put("needsValidation", true));
    }

    private static JSONObject phoneField(String name, String title, String digits) throws JSONException {
        return field(name, "formTextField", title).put("params", "TDFieldOptionPhoneNumber").put("text", phoneText(digits));
    }

    // ---- billing

    /**
     * The card on file (AccountBillingEditViewController): the masked card is shown, and a new one
     * is entered in the fields that the controller binds (masked_card_number, exp_month, exp_year, zip...).
     */
    static JSONObject billing(Member m) throws JSONException {
        Card c = m.card;
        return screen("AccountBilling", "AccountBillingEditViewController", "Billing").put("progress", 1).put("fields", arr(
                field("cardOnFile", "text", c == null ? "No card on file."
                        : "Card on file: " + c.maskedNumber + ", expires " + c.expMonth + "/" + c.expYear),
                field("first_nm", "formTextField", "First name").put("text", c == null ? m.firstName : c.firstName),
                field("last_nm", "formTextField", "Last name").put("text", c == null ? m.lastName : c.lastName),
                field("masked_card_number", "formTextField", "Card number").put("params", "TDFieldOptionCreditCard"),
                field("exp_month", "formTextField", "Expiration month").put("params", "TDFieldOptionMonth"),
                field("exp_year", "formTextField", "Expiration year").put("params", "TDFieldOptionYear"),
                field("address1", "formTextField", "Billing address").put("text", c == null ? "" : c.address1),
                field("address2", "formTextField", "Apartment, suite").put("params", "TDFieldOptionIsOptional")
                        .put("text", c == null ? "" : c.address2),
                field("city", "formTextField", "City").put("text", c == null ? "" : c.city),
                field("state", "formTextField", "State").put("text", c == null ? "" : c.state),
                field("zip", "formTextField", "Zip code").put("params", "TDFieldOptionZipCode").put("text", c == null ? "" : c.zip),
                save("saveButton", "Save card", "billing")));
    }

    /** The member's invoices in the shape AccountInvoicesListViewController reads (screen_data.invoices). */
    static JSONObject invoices(List<Consult> billed) throws JSONException {
        JSONArray invoices = arr();
        for (Consult c : billed) {
            String amount = c.payment == null ? "0.00" : c.payment.amount;
            invoices.put(obj("invoice_id", c.id, "consultation_id", c.id, "amount", amount, "invoice_items", arr(
                    obj("description", "Visit #" + c.id + ": " + c.reason + ", $" + amount, "created_at", c.scheduledDt, "amount", amount))));
        }
        return screen("AccountInvoices", "AccountInvoicesListViewController", "Invoices").put("progress", 1)
                .put("data", obj("invoices", invoices));
    }

    // ---- password, contact preferences, emergency contact

    /**
     * AccountSecurityEditViewController: the password group (old_password, password,
     * password_confirmation, passwordButton) or the security answer (verification_response,
     * questionButton); the controller sends only the group of the button tapped.
     */
    static JSONObject security() throws JSONException {
        return screen("AccountSecurity", "AccountSecurityEditViewController", "Password and security").put("progress", 1).put("fields", arr(
                field("old_password", "formTextField", "Current password").put("params", "TDFieldOptionPassword"),
                field("password", "formTextField", "New password").put("params", "TDFieldOptionPassword"),
                field("password_confirmation", "formTextField", "Confirm new password").put("params", "TDFieldOptionPassword"),
                save("passwordButton", "Change password", "security"),
                field("securityQuestion", "text", "Security question: what was the name of your first school?"),
                field("verification_response", "formTextField", "Your answer"),
                save("questionButton", "Save answer", "security")));
    }

    static JSONObject contactPreferences(Member m) throws JSONException {
        return screen("AccountContactPreferences", "AccountContactPreferencesViewController", "Contact preferences").put("progress", 1)
                .put("fields", arr(
                        field("email_reminders", "cellWithSwitch", "Visit reminders by email")
                                .put("text", m.emailReminders ? "Y" : "N").put("options", onOff()),
                        field("text_reminders", "cellWithSwitch", "Visit reminders by text message")
                                .put("text", m.textReminders ? "Y" : "N").put("options", onOff()),
                        save("saveButton", "Save", "contact_preferences")));
    }

    /** AccountEmergencyContactEditViewController sends phone_number as area_code and phone_number. */
    static JSONObject emergencyContact(Member m) throws JSONException {
        EmergencyContact e = m.emergencyContact;
        return screen("AccountEmergencyContact", "AccountEmergencyContactEditViewController", "Emergency contact").put("progress", 1)
                .put("fields", arr(
                        field("first_nm", "formTextField", "First name").put("text", e == null ? "" : e.firstName),
                        field("last_nm", "formTextField", "Last name").put("text", e == null ? "" : e.lastName),
                        field("relationship", "formTextField", "Relationship").put("text", e == null ? "" : e.relationship),
                        phoneField("phone_number", "Phone number", e == null ? null : e.phone),
                        save("saveButton", "Save", "emergency_contact")));
    }

    // ---- authorized consenters

    /**
     * The member's consenters (AuthorizedConsentersListViewController reads
     * screen_data.authorized_consenters); a row opens AccountAuthorizedConsenterEdit with the row
     * as selectedData, and the list's footer opens AccountAuthorizedConsenterNew.
     */
    static JSONObject authorizedConsenters(Member m) throws JSONException {
        JSONArray consenters = arr();
        for (Consenter c : m.consenters) {
            consenters.put(obj("non_member_id", c.id, "first_nm", c.firstName, "last_nm", c.lastName, "home_phone", phoneText(c.phone)));
        }
        return screen("AccountAuthorizedConsenters", "AuthorizedConsentersListViewController", "Authorized consenters")
                .put("progress", 1)
                .put("data", obj("authorized_consenters", consenters))
                .put("action", action("screen", "AccountAuthorizedConsenterEdit", null));
    }

    static JSONObject authorizedConsenterNew() throws JSONException {
        return screen("AccountAuthorizedConsenterNew", "AuthorizedConsenterNewViewController", "Add an authorized consenter")
                .put("progress", -1)
                .put("fields", arr(
                        field("first_nm", "formTextField", "First name"),
                        field("last_nm", "formTextField", "Last name"),
                        phoneField("phone_number", "Phone number", null),
                        save("saveButton", "Add", "authorized_consenters")));
    }

    /** AuthorizedConsenterEditViewController fills the fields and non_member_id from screen_data.selectedData. */
    static JSONObject authorizedConsenterEdit() throws JSONException {
        return screen("AccountAuthorizedConsenterEdit", "AuthorizedConsenterEditViewController", "Authorized consenter")
                .put("progress", 2)
                .put("fields", arr(
                        field("first_nm", "formTextField", "First name"),
                        field("last_nm", "formTextField", "Last name"),
                        phoneField("phone_number", "Phone number", null),
                        save("saveButton", "Save", "authorized_consenters"),
                        button("removeButton", "button", "Remove",
                                action("url", "screens/account_settings/authorized_consenters", obj("remove", "1")))));
    }

    // ---- location notifications and PIN

    /** LocationNotificationsViewController's switch (locationAlertsSwitch) is kept on the device. */
    static JSONObject locationNotifications() throws JSONException {
        return screen("LocationNotifications", "LocationNotificationsViewController", "Location notifications").put("progress", 1)
                .put("fields", arr(
                        field("locationAlertsSwitch", "cellWithSwitch", "Notify me near places where I can get care").put("options", onOff()),
                        field("locationAlertsText", "text", "We use your location only to tell you about care nearby.")));
    }

    /**
     * PinTouchIDSettingsViewController: pinSwitch, fingerprintSwitch (shown by the controller when
     * the device can use it) and changePinButton; the PIN is kept on the device.
     */
    static JSONObject pinSettings() throws JSONException {
        return screen("PinTouchIDSettings", "PinTouchIDSettingsViewController", "PIN").put("progress", 1).put("fields", arr(
                field("pinSwitch", "cellWithSwitch", "Sign in with a PIN").put("options", onOff()),
                field("fingerprintSwitch", "cellWithSwitch", "Sign in with a fingerprint").put("options", onOff())
                        .put("params", "TDFieldOptionIgnore"),
                button("changePinButton", "settingsButton", "Change PIN", null)));
    }

    /** The PIN pad that PinTouchIDSettingsViewController shows (PinScreenViewController needs welcomeHeader and pinInstructions). */
    static JSONObject settingsPinScreen() throws JSONException {
        return screen("SettingsPinScreen", "PinScreenViewController", "PIN").put("progress", -1).put("fields", arr(
                field("welcomeHeader", "text", "Enter your PIN"),
                field("pinInstructions", "text", "Type the four digits of your PIN")));
    }
}
