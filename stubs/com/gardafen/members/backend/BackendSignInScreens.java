// Stand-in for the SDK's backend, which can't be had here: builds the sign-in, activation and plain list screens of the local backend.
package com.gardafen.members.backend;

import static com.gardafen.members.backend.BackendScreens.action;
import static com.gardafen.members.backend.BackendScreens.arr;
import static com.gardafen.members.backend.BackendScreens.button;
import static com.gardafen.members.backend.BackendScreens.field;
import static com.gardafen.members.backend.BackendScreens.obj;
import static com.gardafen.members.backend.BackendScreens.screen;

import com.gardafen.members.backend.BackendModel.Allergy;
import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.backend.BackendModel.Doctor;
import com.gardafen.members.backend.BackendModel.Medication;
import com.gardafen.members.backend.BackendModel.Member;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen JSON of signing in with a password (LoginViewController), activating with a code
 * (HaveCodeViewController), the server switcher, the password reset and the plain lists of the
 * dashboard. The sign-in screens are kept on logout ("saveScreen"), as MainActivity shows
 * AuthorizationLogin then.
 */
final class BackendSignInScreens {

    private BackendSignInScreens() {
    }

    // ---- sign-in

    /**
     * withActivation: the screen toggles to ActivationCallType (served with it). A remembered
     * username is the username field's text with "Remember me" ticked, as LoginViewController
     * fills in its own (a screen's "data" reaches it only under "screen_data").
     */
    static JSONObject login(boolean withActivation, String rememberedUsername) throws JSONException {
        JSONArray fields = arr(
                field("gardafenLogo", "image", "").put("image", "gardafen_logo"),
                field("username", "formTextField", "Username").put("params", "TDFieldOptionAutoCorrectNone")
                        .put("text", rememberedUsername),
                field("password", "formTextField", "Password").put("params", "TDFieldOptionPassword"),
                field("remember_user", "formCheckboxContainer", "").put("params", "TDFieldOptionIsOptional")
                        .put("options", arr(obj("name", "remember_user", "text", "Remember me", "selected", rememberedUsername != null))),
                button("nextButton", "callToActionButton", "Sign in",
                        action("url", "authentication/login", null).put("needsValidation", true)));
        if (withActivation) {
            fields.put(button("activateButton", "button", "I have an activation code", action("selector", "toggleLoginActivate", null)));
        }
        return screen("AuthorizationLogin", "LoginViewController", "Log in").put("saveScreen", true).put("fields", fields);
    }

    /** The server switcher the login screen's logo opens: this server, or another one typed in. */
    static JSONObject serverSwitcher(String currentUrl) throws JSONException {
        return screen("ServerSwitcher", "SwitchServerViewController", "Server").put("saveScreen", true).put("fields", arr(
                field("currentServer", "text", ""),
                field("environment", "segmentControlField", "Server").put("options", arr(
                        obj("text", "This server", "value", currentUrl, "selected", true),
                        obj("text", "Other", "value", "Other"))),
                field("other_server", "formTextField", "Other server URL").put("params", "TDFieldOptionIsOptional"),
                button("switchButton", "callToActionButton", "Switch", action("selector", "switchServer", null))));
    }

    /** The reset-link screen (LoginViewController); the reset token rides as a hidden field. */
    static JSONObject passwordReset(Member m, String resetToken) throws JSONException {
        return screen("AuthorizationForgotPasswordReset", "LoginViewController", "Reset your password")
                .put("hiddenFields", obj("reset_token", resetToken))
                .put("fields", arr(
                        field("resetIntro", "text", "Choose a new password for " + m.userName + "."),
                        field("password", "formTextField", "New password").put("params", "TDFieldOptionPassword"),
                        button("nextButton", "callToActionButton", "Save and log in",
                                action("url", "screens/authentication/reset_password", null).put("needsValidation", true))));
    }

    // ---- activation

    /**
     * The code screen (HaveCodeViewController): the code and the Terms of Use, whose link opens
     * the agreement (AgreementViewController) at termsUrl; its selectors open the health card
     * screen and the login screen.
     */
    static JSONObject activation(Member m, JSONObject stepData, String termsUrl) throws JSONException {
        JSONObject terms = field("terms_of_service", "formCheckboxContainer", "").put("params", "TDFieldOptionIsAgreement")
                .put("options", arr(obj("name", "terms_of_service", "text", "I agree to the Terms of Use",
                        "links", arr(obj("string", "Terms of Use", "url", termsUrl)))))
                .put("action", action("agreement", "terms_of_service",
                        obj("file_url", termsUrl, "agreement_name", "Terms of Use", "agreement_id", 1)));
        return screen("ActivationCallType", "HaveCodeViewController", "Activate your account").put("saveScreen", true).put("fields", arr(
                field("activationIntro", "text", "Welcome, " + m.firstName + ". Enter the activation code we sent you."),
                field("activation_code", "formTextField", "Activation code"),
                terms,
                button("activateButton", "callToActionButton", "Activate",
                        action("url", "screens/sdk/registration", stepData).put("needsValidation", true)),
                button("scanHealthCardButton", "button", "Scan your health card", action("selector", "didPressScanHealthIDCardButton", null)),
                button("loginButton", "button", "I already have an account", action("selector", "toggleLoginActivate", null))));
    }

    static JSONObject scanHealthCard(Member m) throws JSONException {
        return screen("ActivationScanHealthCard", "DetailViewController", "Your health card").put("progress", 1).put("saveScreen", true).put("fields", arr(
                field("scanIntro", "text", m.firstName + ", your activation code is printed on the back of your health card."),
                button("typeCodeButton", "callToActionButton", "Type the code", action("pop_screen", "", null))));
    }

    /** The document at the agreement's file_url. */
    static String termsOfUse(String brand) {
        return "<html><head><title>Terms of Use</title></head><body><h1>" + brand + " Terms of Use</h1>"
                + "<p>Visits are for care that is not an emergency. Call 911 in an emergency.</p></body></html>";
    }

    // ---- plain lists of the dashboard

    /** The member's visits (ListViewController); a row opens the visit's messages with the row as selectedData. */
    static JSONObject visitHistory(List<Consult> visits) throws JSONException {
        JSONArray rows = arr();
        for (Consult c : visits) {
            rows.put(obj("consult_id", "" + c.id, "cell_data", obj("title", "Visit #" + c.id + ": " + c.reason,
                    "subtitle", c.status + ", " + c.scheduledDt)));
        }
        return screen("VisitHistory", "ListViewController", "Visit history")
                .put("data", obj("list_data", rows))
                .put("fields", arr(field("empty_list_message", "text", "You have no visits yet.")))
                .put("action", action("url", "screens/message_center/thread_details_for_consult", null));
    }

    /** The member's medications, allergies and doctors, a section each (SectionedListViewController). */
    static JSONObject healthSummary(Member m) throws JSONException {
        List<String> medications = new ArrayList<>();
        for (Medication med : m.medications) {
            medications.add(med.name + (med.active ? " (" + med.dosage + ")" : " (stopped)"));
        }
        List<String> allergies = new ArrayList<>();
        for (Allergy a : m.allergies) {
            allergies.add(a.reactant + ": " + a.reaction);
        }
        List<String> doctors = new ArrayList<>();
        for (Doctor d : m.doctors) {
            doctors.add("Dr. " + d.firstName + " " + d.lastName + ", " + d.specialty);
        }
        return screen("HealthSummary", "SectionedListViewController", "Health summary")
                .put("data", obj("list_data", arr(section("Medications", medications), section("Allergies", allergies),
                        section("Doctors", doctors))));
    }

    private static JSONObject section(String title, List<String> items) throws JSONException {
        return obj("section_title", title, "section_subtitle", items.isEmpty() ? "None on file" : String.join("\n", items));
    }
}
