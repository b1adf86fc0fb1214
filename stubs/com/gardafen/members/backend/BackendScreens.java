// Stand-in for the SDK's backend, which can't be had here: builds the screen JSON of the local backend from its records.
package com.gardafen.members.backend;

import com.gardafen.members.backend.BackendModel.Allergy;
import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.backend.BackendModel.Doctor;
import com.gardafen.members.backend.BackendModel.Image;
import com.gardafen.members.backend.BackendModel.Medication;
import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.backend.BackendModel.Message;
import com.gardafen.members.backend.BackendModel.Pharmacy;
import com.gardafen.members.backend.BackendModel.Provider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Screen JSON in the shape ScreenParser reads (name, identifier, title, osController.iOS, progress,
 * params, data, fields, action, conditionals, hiddenFields, childScreens). Controller names and
 * field types are ones the SDK maps.
 */
final class BackendScreens {

    private BackendScreens() {
    }

    // ---- JSON helpers

    /** An object from key/value pairs; a null value leaves the key out. */
    static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return o;
    }

    static JSONArray arr(Object... items) {
        JSONArray a = new JSONArray();
        for (Object item : items) {
            a.put(item);
        }
        return a;
    }

    /** UTC time in the format the SDK parses, e.g. "2015-09-16T14:50:00Z". */
    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static JSONObject screen(String name, String controller, String title) throws JSONException {
        return obj("name", name, "identifier", name, "title", title, "osController", obj("iOS", controller));
    }

    static JSONObject field(String name, String type, String title) throws JSONException {
        return obj("name", name, "type", type, "title", title);
    }

    static JSONObject action(String type, String value, JSONObject data) throws JSONException {
        return obj("type", type, "value", value, "data", data);
    }

    static JSONObject button(String name, String type, String title, JSONObject action) throws JSONException {
        return field(name, type, title).put("action", action);
    }

    // ---- dashboard

    static JSONObject dashboard(Member m, List<Consult> upcoming, JSONObject videoAuth, int unread) throws JSONException {
        JSONObject top = screen("DashboardTopCard", "DetailViewController", "")
                .put("params", "TDScreenOptionIsCard|TDScreenOptionIsTopCard")
                .put("fields", arr(
                        field("greeting", "text", "Hi, " + m.firstName),
                        field("upcomingCount", "text", upcoming.size() == 1 ? "You have 1 upcoming visit."
                                : "You have " + upcoming.size() + " upcoming visits."),
                        button("requestConsultButton", "callToActionButton", "Request a visit",
                                action("url", "screens/request_consult/start", null))));
        JSONArray children = arr(top);
        for (Consult c : upcoming) {
            children.put(upcomingConsult(c, videoAuth.getJSONObject("" + c.id)));
        }
        children.put(screen("DashboardLinks", "DetailViewController", "")
                .put("params", "TDScreenOptionIsCard")
                .put("fields", arr(
                        button("messageCenterButton", "button", unread == 0 ? "Message center"
                                : "Message center (" + unread + " unread)", action("url", "screens/message_center", null)),
                        button("medicalInfoButton", "button", "Medical info", action("url", "screens/medical_info", null)),
                        button("pastVisitsButton", "button", "Past visits", action("url", "screens/consultations", null)),
                        button("imageUploadButton", "button", "Upload images", action("url", "screens/image_upload_info", null)),
                        button("accountSettingsButton", "button", "Account settings", action("url", "screens/account_settings", null)),
                        button("kinsaButton", "button", "Thermometer readings", action("url", "screens/kinsa", null)),
                        button("visitHistoryButton", "button", "Visit history", action("url", "screens/visit_history", null)),
                        button("healthSummaryButton", "button", "Health summary", action("url", "screens/health_summary", null)))));
        return screen("MyGardafen", "MyGardafenViewController", "Home")
                .put("params", "TDScreenOptionIsHome")
                .put("childScreens", children);
    }

    static JSONObject mainMenu(String brand) throws JSONException {
        return screen("MainMenu", "MenuViewController", brand).put("fields", arr(
                button("homeMenuButton", "menuButton", "Home", action("url", "screens/dashboard", null)),
                button("requestMenuButton", "menuButton", "Request a visit", action("url", "screens/request_consult/start", null)),
                button("messagesMenuButton", "menuButton", "Message center", action("url", "screens/message_center", null)),
                button("medicalMenuButton", "menuButton", "Medical info", action("url", "screens/medical_info", null)),
                button("imagesMenuButton", "menuButton", "Upload images", action("url", "screens/image_upload_info", null)),
                button("settingsMenuButton", "menuButton", "Account settings", action("url", "screens/account_settings", null)),
                button("logoutMenuButton", "menuButton", "Log out", action("selector", "logout", null))));
    }

    /** Hidden fields and data that UpcomingConsultViewController and VideoRoomViewController read. */
    private static JSONObject withVisit(JSONObject s, Consult c, JSONObject videoAuth) throws JSONException {
        return s.put("hiddenFields", obj("consult_id", "" + c.id, "first_name", c.member.firstName,
                        "member_id", "" + c.member.memberId))
                .put("data", obj("video_auth_details", obj("" + c.id, videoAuth)))
                .put("childScreens", arr(screen("VideoRoomTips", "DetailViewController", "").put("fields", arr(
                        field("tipTitle", "text", statusText(c)),
                        field("tipText", "text", messageText(c))))));
    }

    static JSONObject upcomingConsult(Consult c, JSONObject videoAuth) throws JSONException {
        JSONObject s = screen("UpcomingConsult", "UpcomingConsultViewController", "Upcoming visit")
                .put("identifier", "UpcomingConsult" + c.id)
                .put("params", "TDScreenOptionIsCard")
                .put("fields", arr(
                        field("visitTitle", "text", "Visit #" + c.id + ": " + c.reason),
                        field("when", "text", "Scheduled for " + c.scheduledDt).put("text", c.scheduledDt),
                        field("startVideoCaption", "text", ""),
                        button("start_video", "callToActionButton", "Begin video visit",
                                action("url", "screens/video_room", obj("consult_id", "" + c.id))),
                        button("calendarButton", "button", "Add to calendar", action("calendar", "", obj("consult_id", c.id,
                                "consult_type", "Video", "patient_name", c.member.fullName(), "scheduled_dt", c.scheduledDt))),
                        button("summaryButton", "button", "Visit summary (PDF)",
                                action("document", "documents/visit_summary", obj("consult_id", "" + c.id)))));
        return withVisit(s, c, videoAuth);
    }

    static JSONObject videoRoom(Consult c, JSONObject videoAuth) throws JSONException {
        JSONObject room = withVisit(screen("VideoConsultRoom", "VideoRoomViewController", "Video visit"), c, videoAuth);
        // The waiting room's status line, which VideoRoomViewController fills from consult_status.
        room.getJSONArray("childScreens").getJSONObject(0).getJSONArray("fields").put(field("consultStateText", "text", ""));
        return room;
    }

    static String statusText(Consult c) {
        switch (c.status) {
            case "Started": return "Your visit has started";
            case "Completed": return "Your visit is complete";
            case "Cancelled": return "Your visit was cancelled";
            case "Locked": return "Your provider is reviewing your request";
            default: return "Waiting for your provider";
        }
    }

    static String messageText(Consult c) {
        switch (c.status) {
            case "Started": return c.providerName.isEmpty() ? "Your provider has joined." : c.providerName + " has joined.";
            case "Completed": return "Thank you for your visit.";
            case "Cancelled": return "Please request a new visit if you still need care.";
            default: return "Your provider will join you shortly.";
        }
    }

    // ---- registration

    static JSONObject registrationLookup(JSONObject stepData) throws JSONException {
        JSONObject search = field("company", "formTextField", "Employer or health plan").put("params", "TDFieldOptionSearch");
        return screen("ActivationLookup", "EmployerSearchViewController", "Find your employer").put("fields", arr(
                field("lookupIntro", "text", "Type at least 3 letters of your employer's name."),
                search,
                button("nextButton", "callToActionButton", "Next", action("url", "screens/sdk/registration", stepData))));
    }

    static JSONObject registrationAccount(Member m, JSONObject stepData) throws JSONException {
        JSONObject action = action("url", "screens/sdk/registration", stepData).put("needsValidation", true);
        return screen("ActivationAccount", "ActivationAccountViewController", "Create your account").put("fields", arr(
                field("accountIntro", "text", "Welcome, " + m.firstName + ". Choose a username to finish."),
                field("username", "formTextField", "Username").put("params", "TDFieldOptionAsyncValidation"),
                field("email", "formTextField", "Email"),
                button("signUpButton", "callToActionButton", "Sign me up", action)));
    }

    static JSONObject allSet(Member m) throws JSONException {
        return screen("AllSet", "AllSetViewController", "")
                .put("fields", arr(field("allSetTitle", "text", "You're all set, " + m.firstName + "!")))
                .put("action", action("pop_flow", "", null));
    }

    // ---- request a visit

    /** The state picker (ConsultSearchViewController): its search field must be named "term". */
    static JSONObject consultState(List<String> states) throws JSONException {
        return screen("ConsultationState", "ConsultSearchViewController", "Where are you?")
                .put("data", obj("states", new JSONArray(states)))
                .put("fields", arr(
                        field("term", "formTextField", "State").put("params", "TDFieldOptionSearch"),
                        button("nextButton", "callToActionButton", "Next",
                                action("url", "screens/request_consult/start", obj("step", "state")))));
    }

    static JSONObject consultRequest(Member m, String tomorrow) throws JSONException {
        JSONObject now = action("url", "screens/request_consult/start", obj("step", "submit", "mode", "OND")).put("needsValidation", true);
        JSONObject later = action("url", "screens/request_consult/start",
                obj("step", "submit", "mode", "SCH", "request_dt", tomorrow)).put("needsValidation", true);
        return screen("ConsultationRequest", "DetailViewController", "Request a visit").put("fields", arr(
                field("requestIntro", "text", "Request a visit for " + m.fullName()),
                field("reason", "formTextField", "Reason for visit"),
                field("pharmacy", "formTextLabel", "Pharmacy").put("text", m.pharmacy == null ? "None chosen" : pharmacyView(m.pharmacy)),
                button("pharmacyMapButton", "button", "See it on a map", action("map", m.pharmacy == null ? "" : pharmacyView(m.pharmacy), null))
                        .put("params", m.pharmacy == null ? "TDFieldOptionIgnore" : null),
                button("choosePharmacyButton", "button", "Choose a pharmacy", action("modal_screen", "PharmacySearch", null)),
                button("skinVisitButton", "button", "Request a skin visit",
                        action("url", "screens/request_consult/start", obj("step", "derm"))),
                button("bhVisitButton", "button", "Request a behavioral health visit",
                        action("url", "screens/request_consult/start", obj("step", "bh"))),
                field("medications", "text", BackendVisitScreens.medicationsText(m)),
                button("historyButton", "button", "Review your medical history",
                        action("url", "screens/request_consult/start", obj("step", "history"))),
                button("requestNowButton", "callToActionButton", "Talk to a doctor now", now),
                button("scheduleButton", "callToActionButton", "Schedule for tomorrow morning", later)));
    }

    /**
     * Intake of a skin visit (ConsultationDermIntakeViewController): the link opens the treatment
     * search, whose chosen treatment's details (AddTreatment) become a treatment row sent with the request.
     */
    static JSONObject dermIntake(String tomorrow) throws JSONException {
        JSONObject submit = action("url", "screens/request_consult/start",
                obj("step", "submit", "mode", "SCH", "request_dt", tomorrow, "specialty", "Dermatology")).put("needsValidation", true);
        return screen("ConsultationDermIntake", "ConsultationDermIntakeViewController", "Skin visit").put("progress", 60)
                .put("fields", arr(
                        field("reason", "formTextField", "What's going on with your skin?"),
                        field("treatmentsTitle", "text", "Treatments you have tried"),
                        field("addTreatmentLink", "text", "Add a treatment").put("action", action("modal_screen", "SearchTreatmentModal", null)),
                        button("submitButton", "callToActionButton", "Request the visit", submit)));
    }

    static JSONObject addTreatment() throws JSONException {
        return screen("AddTreatment", "AddTreatmentViewController", "Treatment details").put("progress", 2)
                .put("fields", arr(
                        field("treatment_name", "formTextField", "Treatment"),
                        field("treatment_how_often", "formTextField", "How often"),
                        field("still_using", "cellWithSwitch", "I still use it")))
                .put("footerFields", arr(field("addButton", "callToActionButton", "Add")));
    }

    static String pharmacyView(Pharmacy p) {
        return p.name + "\n" + p.address1 + "\n" + p.city + ", " + p.state + " " + p.zip;
    }

    /** A pharmacy in the saved-pharmacy shape PharmacyListViewController reads. */
    static JSONObject savedPharmacy(Pharmacy p) throws JSONException {
        return obj("pharmacy_nm", p.name, "pharmacy_id", "" + p.id, "ncpdp_id", p.ncpdpId,
                "twenty_four_hour_flg", p.open24h ? "Y" : "N",
                "address", obj("address_line1", p.address1, "address_line2", "", "city", p.city,
                        "state_province", p.state, "postal", p.zip),
                "work_phone", obj("area_code", p.phone.substring(0, 3), "phone_number", p.phone.substring(3)));
    }

    /** The member's saved pharmacies, each as savedPharmacy gives it. */
    static JSONArray savedPharmacies(Member m) throws JSONException {
        JSONArray list = arr();
        for (Pharmacy p : m.pharmacies) {
            list.put(savedPharmacy(p));
        }
        return list;
    }

    /** The search by zip code, city and state, or current location, that pushes the results screen. */
    private static JSONObject withSearchFields(JSONObject screen) throws JSONException {
        JSONObject searchBy = field("searchBy", "formTextField", "Search by")
                .put("options", arr("Zip Code", "City/State", "Current Location"));
        return screen.put("fields", arr(searchBy, button("searchButton", "callToActionButton", "Search",
                        action("selector", "pushMapScreen:", null))))
                .put("conditionals", arr(
                        obj("fieldName", "searchBy", "type", "equal", "value", "Zip Code",
                                "fields", arr(field("zipCode", "formTextField", "Zip code"))),
                        obj("fieldName", "searchBy", "type", "equal", "value", "City/State",
                                "fields", arr(field("city", "formTextField", "City"), field("state", "formTextField", "State")))));
    }

    /** Shown as a modal over the visit request; the member's saved pharmacies are its recent ones. */
    static JSONObject pharmacySearch(Member m) throws JSONException {
        return withSearchFields(screen("PharmacySearch", "PharmacySearchViewController", "Choose a pharmacy").put("progress", -1))
                .put("data", obj("pharmacies", savedPharmacies(m)))
                .put("action", choosePharmacy());
    }

    /** A chosen row replaces the action's data with the row, so the step rides in the path. */
    static JSONObject choosePharmacy() throws JSONException {
        return action("url", "screens/request_consult/start?step=pharmacy", null).put("needsValidation", true);
    }

    /**
     * Results of a pharmacy search (PharmacyMapViewController) as a list and on its map; choosing a
     * row, or a marker's pharmacy from its detail (PharmacyMapDetailViewController), sends it with
     * the given action. The footer link leads to entering a pharmacy by hand.
     */
    static JSONObject pharmacyResults(JSONObject choose) throws JSONException {
        return screen("PharmacyMapScreen", "PharmacyMapViewController", "Pharmacies found").put("progress", 70)
                .put("data", obj("footer_text", "Enter a pharmacy yourself"))
                .put("fields", arr(field("pharmacyMap", "mapViewField", "")))
                .put("childScreens", arr(screen("PharmacyMapDetail", "PharmacyMapDetailViewController", "")
                        .put("fields", arr(field("selectButton", "callToActionButton", "Choose this pharmacy")))))
                .put("action", choose);
    }

    /** Payment for a visit (PaymentScreenViewController): the paypalButton's action finishes the request once paid. */
    static JSONObject payment(String cost, JSONObject stepData) throws JSONException {
        return screen("ConsultationPayment", "PaymentScreenViewController", "Payment").put("fields", arr(
                field("paymentIntro", "text", "Your visit costs $" + cost + "."),
                field("cost", "formTextLabel", "Cost").put("text", cost),
                button("paypalButton", "callToActionButton", "Pay with PayPal",
                        action("url", "screens/request_consult/start", stepData)),
                button("cardButton", "button", "Pay by card",
                        action("url", "screens/request_consult/start", new JSONObject(stepData.toString()).put("card", "1")))));
    }

    /**
     * Contact step (ConsultationContactInfo) of a member without a phone on file; it sends the
     * request on, the step data riding in the request the screen was opened with.
     */
    static JSONObject consultContact(Member m) throws JSONException {
        return screen("ConsultationContactInfo", "ConsultationContactInfo", "How can we reach you?").put("progress", 80)
                .put("fields", arr(
                        field("phone_number", "formTextField", "Phone number"),
                        field("email", "formTextField", "Email for visit reminders").put("text", m.email == null ? "" : m.email),
                        field("email_notification_other", "formTextField", "Also remind (email)").put("params", "TDFieldOptionIsOptional"),
                        button("submitButton", "callToActionButton", "Submit request",
                                action("url", "screens/request_consult/start", obj("step", "submit")).put("needsValidation", true))));
    }

    /**
     * Providers to choose from (ProviderListViewController); a row sends the request on with the
     * provider as selectedData. The filter screen's choices come back as selected_filters through
     * refresh_action, which answers with this screen again.
     */
    static JSONObject providerList(List<Provider> providers) throws JSONException {
        JSONArray rows = arr();
        for (Provider pr : providers) {
            rows.put(obj("provider_id", "" + pr.id, "cell_data", obj("title", pr.name,
                    "subtitle", pr.specialty + (pr.acceptsVideo ? ", video visits" : ""))));
        }
        JSONObject next = action("url", "screens/request_consult/start", null);
        return screen("ConsultationProviders", "ProviderListViewController", "Choose a provider").put("progress", 90)
                .put("params", "TDScreenOptionPullToRefresh")
                .put("data", obj("list_data", rows, "refresh_action", next))
                .put("fields", arr(button("filterButton", "button", "Filter", action("modal_screen", "ProviderFilters", null))))
                .put("action", next);
    }

    /**
     * Providers with profiles (NewProviderListViewController): each entry's cell_data fills the
     * provider cell, and its profile_action opens the provider's profile.
     */
    static JSONObject providerProfileList(List<Provider> providers) throws JSONException {
        JSONArray rows = arr();
        for (Provider pr : providers) {
            rows.put(obj("provider_id", "" + pr.id, "cell_data", obj("title", pr.name, "subtitle", "Specialties: " + pr.specialty,
                    "location", pr.location, "language", pr.languages, "accepts_video", pr.acceptsVideo),
                    "profile_action", action("url", "screens/request_consult/start?profile=1", null)));
        }
        return providerList(providers).put("osController", obj("iOS", "NewProviderListViewController"))
                .put("data", obj("list_data", rows, "refresh_action", action("url", "screens/request_consult/start", null)));
    }

    static JSONObject providerProfile(Provider pr) throws JSONException {
        return screen("ProviderProfile", "DetailViewController", pr.name).put("progress", 95).put("fields", arr(
                field("profileName", "text", pr.name),
                field("profileSpecialty", "text", pr.specialty),
                field("profileLanguages", "text", "Speaks " + pr.languages)));
    }

    static JSONObject providerFilters() throws JSONException {
        return screen("ProviderFilters", "FilterViewController", "Filter providers")
                .put("data", obj("filter_data", arr()))
                .put("fields", arr(
                        field("accepts_video", "cellWithSwitch", "Offers video visits").put("options", yesNo("Yes", "No", false)),
                        field("saveButton", "callToActionButton", "Apply")));
    }

    /** Optional photos for a general medical visit (ConsultationImagesPcp); the step rides in the request it opens with. */
    static JSONObject consultImages() throws JSONException {
        return screen("ConsultationImagesPcp", "ConsultationImagesPcp", "Add photos").put("progress", 85).put("fields", arr(
                field("imagesIntro", "text", "Photos help your provider. You can go on without them."),
                field("attached_images", "photoPicker", "Add a photo"),
                button("nextButton", "callToActionButton", "Next",
                        action("url", "screens/request_consult/start", obj("images_step", "done")))));
    }

    /** The member's visits (ConsultationListViewController); a row opens ConsultationDetail with the row as selectedData. */
    static JSONObject consultationList(List<Consult> visits) throws JSONException {
        JSONArray rows = arr();
        for (Consult c : visits) {
            int space = c.providerName.lastIndexOf(' ');
            rows.put(obj("consultation_id", c.id, "specialty_name", c.specialty, "diagnosis_name", c.diagnosis,
                    "excuse_note_present", false, "member_first_name", c.member.firstName, "member_last_name", c.member.lastName,
                    "provider_first_name", space < 0 ? c.providerName : c.providerName.substring(0, space),
                    "provider_last_name", space < 0 ? "" : c.providerName.substring(space + 1),
                    "time_zone", "UTC", "request_date", c.scheduledDt, "prescriptions", new JSONArray(c.prescriptions)));
        }
        return screen("ConsultationList", "ConsultationListViewController", "Past visits")
                .put("data", obj("consultations", rows))
                .put("action", action("screen", "ConsultationDetail", null));
    }

    static JSONObject consultationDetail() throws JSONException {
        return screen("ConsultationDetail", "ConsultationDetailViewController", "Visit details").put("progress", 1).put("fields", arr(
                field("consult_specialty", "text", ""),
                field("consult_date", "formTextLabel", "Date"),
                field("consult_patient", "formTextLabel", "Patient"),
                field("consult_doctor", "formTextLabel", "Provider"),
                field("consult_diagnosis", "formTextLabel", "Diagnosis"),
                field("consult_prescriptions", "formTextLabel", "Prescriptions")));
    }

    static JSONObject consultSuccess(Consult c) throws JSONException {
        JSONObject s = screen("ConsultationSuccess", "ConsultationSuccessViewController", "Visit requested").put("fields", arr(
                field("successTitle", "text", "Your visit #" + c.id + " has been requested."),
                field("successWhen", "text", c.mode.equals("OND") ? "A provider will call you shortly." : "Scheduled for " + c.scheduledDt),
                button("caseDetailsButton", "button", "Case details",
                        action("url", "screens/request_consult/start", obj("step", "case", "consult_id", "" + c.id))),
                button("doneButton", "callToActionButton", "Done", action("url", "screens/dashboard", null))));
        if (c.mode.equals("OND")) {
            s.put("action", action("url", "screens/dashboard", obj("start_onDemand_consult_id", "" + c.id)));
        }
        return s;
    }

    // ---- message center

    static JSONObject messageCenter(List<Consult> threads, List<List<Message>> messages) throws JSONException {
        JSONArray rows = arr();
        for (int i = 0; i < threads.size(); i++) {
            Consult c = threads.get(i);
            List<Message> thread = messages.get(i);
            Message last = thread.get(thread.size() - 1);
            int unread = 0;
            for (Message msg : thread) {
                unread += msg.read ? 0 : 1;
            }
            // The keys TDMessage reads for an inbox row.
            rows.put(obj("consultation_id", "" + c.id, "message_id", "" + last.id, "subject", "Visit #" + c.id + ": " + c.reason,
                    "latest_message", last.body, "latest_message_sender", last.sender, "updated_at", last.updatedAt,
                    "viewed", unread == 0, "thread_count", "" + thread.size()));
        }
        return screen("MessageCenter", "MessageCenterListViewController", "Message center")
                .put("data", obj("list_data", rows))
                .put("action", action("url", "screens/message_center/thread_details_for_consult", null));
    }

    static JSONObject messageThread(Consult c, List<Message> thread) throws JSONException {
        JSONArray rows = arr();
        for (Message msg : thread) {
            rows.put(obj("message_id", msg.id, "sender_name", msg.sender, "body", msg.body, "updated_at", msg.updatedAt, "html", false));
        }
        // The header MessageCenterDetailViewController reads from its "messageHeaderView" field; its
        // action rows open the reply screen.
        JSONObject header = field("messageHeaderView", "messageHeaderView", "").put("data", obj(
                "header_title", "Visit #" + c.id, "header_subtitle", c.reason,
                "header_action_fields", arr(obj("name", "replyAction", "title", "Reply", "textColor", "green",
                        "action", action("screen", "MessageCenterReply", null)))));
        return screen("MessageCenterDetail", "MessageCenterDetailViewController", "Visit #" + c.id)
                .put("hiddenFields", obj("consult_id", "" + c.id))
                .put("fields", arr(header))
                .put("data", obj("list_data", rows));
    }

    static JSONObject messageReply(Consult c) throws JSONException {
        return screen("MessageCenterReply", "MessageCenterReplyViewController", "Reply")
                .put("progress", 1)
                .put("hiddenFields", obj("consult_id", "" + c.id))
                .put("fields", arr(
                        field("reply_body", "formTextField", "Your message"),
                        button("sendButton", "callToActionButton", "Send",
                                action("url", "screens/message_center/thread_details_for_consult", obj("reply", "1"))
                                        .put("needsValidation", true))));
    }

    // ---- account settings

    static JSONObject settings(Member m) throws JSONException {
        return screen("SettingsLanding", "SettingsLandingViewController", "Account settings").put("fields", arr(
                field("memberName", "text", m.fullName()),
                field("memberEmail", "text", m.email == null ? "" : m.email),
                button("profileButton", "settingsButton", "Profile", action("screen", "AccountProfile", null)),
                button("helpButton", "settingsButton", "Help center", action("screen", "HelpCenter", null)),
                button("pharmaciesButton", "settingsButton", "My pharmacies", action("screen", "PharmacyList", null)),
                button("billingButton", "settingsButton", "Billing", action("screen", "AccountBilling", null)),
                button("invoicesButton", "settingsButton", "Invoices", action("screen", "AccountInvoices", null)),
                button("securityButton", "settingsButton", "Password", action("screen", "AccountSecurity", null)),
                button("contactPreferencesButton", "settingsButton", "Contact preferences", action("screen", "AccountContactPreferences", null)),
                button("emergencyContactButton", "settingsButton", "Emergency contact", action("screen", "AccountEmergencyContact", null)),
                button("consentersButton", "settingsButton", "Authorized consenters", action("screen", "AccountAuthorizedConsenters", null)),
                button("locationNotificationsButton", "settingsButton", "Location notifications", action("screen", "LocationNotifications", null)),
                button("pinTouchIdButton", "settingsButton", "PIN", action("screen", "PinTouchIDSettings", null)),
                field("versionLabel", "text", ""),
                button("logoutButton", "button", "Log out", action("selector", "logout", null))));
    }

    static JSONObject profile(Member m) throws JSONException {
        // A step of the settings flow (progress above 0), so the screen is pushed over the settings, not a new flow.
        return screen("AccountProfile", "AccountProfileEditViewController", "Profile").put("progress", 1).put("fields", arr(
                field("first_nm", "formTextField", "First name").put("text", m.firstName),
                field("last_nm", "formTextField", "Last name").put("text", m.lastName),
                field("email", "formTextField", "Email").put("text", m.email == null ? "" : m.email),
                // AccountProfileEditViewController sends each phone as phone_faxes.<n>.area_code and .phone_number.
                field("phone_faxes.0.phone_number", "formTextField", "Phone").put("params", "TDFieldOptionPhoneNumber")
                        .put("text", BackendSettingsScreens.phoneText(m.phone)),
                field("phone_faxes.1.phone_number", "formTextField", "Mobile phone")
                        .put("params", "TDFieldOptionPhoneNumber|TDFieldOptionIsOptional").put("text", BackendSettingsScreens.phoneText(m.mobilePhone)),
                field("hearing_impaired", "formCheckboxContainer", "").put("params", "TDFieldOptionIsOptional").put("options", arr(
                        obj("name", "hearing_impaired", "value", "Y", "text", "I am deaf or hard of hearing", "selected", m.hearingImpaired))),
                button("saveButton", "callToActionButton", "Save",
                        action("url", "screens/account_settings", obj("save_profile", "1")).put("needsValidation", true))));
    }

    /** report_a_problem is what HelpCenterSettingsViewController offers as email choices. */
    static JSONObject helpCenter(String email) throws JSONException {
        return screen("HelpCenter", "HelpCenterSettingsViewController", "Help center").put("progress", 1)
                .put("data", obj("report_a_problem", obj("title", "Report a problem", "email_options", arr(
                        obj("title", "Something isn't working", "recipient", email, "subject", "App problem",
                                "body", "Please describe what happened:"),
                        obj("title", "Billing question", "recipient", email, "subject", "Billing", "body", "")))))
                .put("fields", arr(button("reportAProblemButton", "settingsButton", "Report a problem", null)));
    }

    /** Saved pharmacies (PharmacyListViewController); a row opens PharmacyDetail with the row as selectedData. */
    static JSONObject pharmacyList(Member m) throws JSONException {
        return screen("PharmacyList", "PharmacyListViewController", "My pharmacies").put("progress", 1)
                .put("data", obj("pharmacies", savedPharmacies(m)))
                .put("action", action("screen", "PharmacyDetail", null));
    }

    /**
     * Search for a pharmacy to save (PharmacySearchViewController, shown as a modal over the saved
     * list); the footer link of its results opens PharmacyNewManual.
     */
    static JSONObject pharmacyAddSearch() throws JSONException {
        return withSearchFields(screen("PharmacyAddSearch", "PharmacySearchViewController", "Add a pharmacy").put("progress", -1));
    }

    /** Keys of the fields of a pharmacy entered by hand: name, address line, city, state, zip code, phone. */
    static final String[] NEW_PHARMACY_KEYS = {"pharmacy_nm", "address_line1", "city", "state_province", "postal", "phone_number"};

    /** The fields of a pharmacy entered by hand under the given keys, and its save button. */
    static JSONArray pharmacyForm(String[] keys, String save) throws JSONException {
        String[] titles = {"Name", "Address", "City", "State", "Zip code", "Phone"};
        JSONArray fields = arr();
        for (int i = 0; i < keys.length; i++) {
            fields.put(field(keys[i], "formTextField", titles[i]));
        }
        return fields.put(field("saveButton", "callToActionButton", save));
    }

    /** A pharmacy entered by hand (NewPharmacyViewController); the answer lists the saved pharmacies. */
    static JSONObject pharmacyNewManual() throws JSONException {
        return screen("PharmacyNewManual", "NewPharmacyViewController", "Enter a pharmacy").put("progress", 1)
                .put("fields", pharmacyForm(NEW_PHARMACY_KEYS, "Save"))
                .put("action", action("url", "screens/account_settings?add_pharmacy=1", null));
    }

    /** A saved pharmacy (PharmacyDetailViewController); its action, carrying the pharmacy, removes it. */
    static JSONObject pharmacyDetail() throws JSONException {
        return screen("PharmacyDetail", "PharmacyDetailViewController", "Pharmacy").put("progress", 2)
                .put("fields", arr(
                        field("pharmacy_name", "formTextLabel", "Name"),
                        field("pharmacy_address", "formTextLabel", "Address"),
                        button("pharmacy_phone_button", "button", "", action("call", "", null)),
                        button("pharmacy_fax_button", "button", "", null),
                        field("removeButton", "callToActionButton", "Remove pharmacy")))
                .put("action", action("url", "screens/account_settings?remove_pharmacy=1", null));
    }

    // ---- medical info

    private static JSONArray yesNo(String yes, String no, boolean active) throws JSONException {
        return arr(obj("text", yes, "name", "Y", "value", "Y", "selected", active),
                obj("text", no, "name", "N", "value", "N", "selected", !active));
    }

    static JSONObject medicalHistory(Member m) throws JSONException {
        JSONArray fields = arr(field("medicationsTitle", "text", "Medications"));
        for (int i = 0; i < m.medications.size(); i++) {
            Medication med = m.medications.get(i);
            fields.put(field("medical_history.medications." + i + ".actively_taking_flg", "cellWithSubtitle", med.name)
                    .put("text", med.dosage)
                    .put("params", "TDFieldOptionIsMedicine" + (med.active ? "" : "|TDFieldOptionIsInactive"))
                    .put("options", yesNo("Currently taking", "Not currently taking", med.active)));
        }
        fields.put(field("addMedicineLink", "text", "Add medication"));
        fields.put(field("allergiesTitle", "text", "Allergies"));
        for (int i = 0; i < m.allergies.size(); i++) {
            Allergy a = m.allergies.get(i);
            fields.put(field("medical_history.allergies." + i + ".current_allergy_flg", "cellWithSubtitle", a.reactant)
                    .put("text", a.reaction)
                    .put("params", "TDFieldOptionIsAllergy" + (a.active ? "" : "|TDFieldOptionIsInactive"))
                    .put("options", yesNo("Still allergic", "No longer allergic", a.active)));
        }
        fields.put(field("addAllergyLink", "text", "Add allergy"));
        fields.put(field("doctorsTitle", "text", "Doctors"));
        for (Doctor d : m.doctors) {
            fields.put(field("doctor_" + d.id, "text", "Dr. " + d.firstName + " " + d.lastName + ", " + d.specialty + " " + d.phone));
        }
        fields.put(button("doctorsButton", "button", "My doctors", action("screen", "DoctorsList", null)));
        fields.put(button("saveButton", "callToActionButton", "Save", action("url", "screens/medical_info", obj("save", "1"))));
        return screen("MyMedicalHistory", "MedicalHistoryViewController", "Medical info").put("fields", fields);
    }

    /**
     * The member's doctors in the shape DoctorsListViewController reads (screen_data.doctors); a
     * row opens DoctorDetail, the footer DoctorNew, and the button the doctors of the member's visits.
     */
    static JSONObject doctorsList(Member m) throws JSONException {
        return screen("DoctorsList", "DoctorsListViewController", "My doctors").put("progress", 1)
                .put("data", obj("doctors", BackendMedicalScreens.doctors(m.doctors)))
                .put("fields", arr(button("visitDoctorsButton", "button", "Doctors from my visits",
                        action("modal_screen", "DoctorsListEHR", null))))
                .put("action", action("screen", "DoctorDetail", null));
    }

    static JSONObject searchModal(String name, String controller, String title, String next) throws JSONException {
        return screen(name, controller, title)
                .put("progress", 1)
                .put("fields", arr(field("searchField", "formTextField", title).put("params", "TDFieldOptionSearch")))
                .put("footerFields", arr(field("nextButton", "callToActionButton", "Next")))
                .put("action", action("screen", next, null));
    }

    static JSONObject addMedication() throws JSONException {
        return screen("AddMedication", "AddMedicationViewController", "Add medication").put("progress", 2).put("fields", arr(
                field("medication_dosage", "formTextField", "Dosage"),
                field("medication_frequency", "formTextField", "How often"),
                field("statusQuestion", "cellWithSwitch", "I'm currently taking this"),
                field("addButton", "callToActionButton", "Add")));
    }

    static JSONObject addAllergy() throws JSONException {
        return screen("AddAllergyOther", "AddAllergyViewController", "Add allergy").put("progress", 2).put("fields", arr(
                field("allergy_reactantName", "formTextField", "Allergic to"),
                field("allergy_reaction", "formTextField", "Reaction"),
                field("statusQuestion", "cellWithSwitch", "I'm still allergic"),
                field("addButton", "callToActionButton", "Add")));
    }

    /** Details of a drug allergy chosen in the allergy search, which names the reactant. */
    static JSONObject addDrugAllergy() throws JSONException {
        return screen("AddAllergyDrug", "AddAllergyViewController", "Add allergy").put("progress", 2).put("fields", arr(
                field("allergy_reaction", "formTextField", "Reaction"),
                field("statusQuestion", "cellWithSwitch", "I'm still allergic"),
                field("addButton", "callToActionButton", "Add")));
    }

    // ---- thermometer readings

    static JSONObject kinsa(Member m) throws JSONException {
        return screen("KinsaReadings", "KinsaViewController", "Thermometer readings").put("fields", arr(
                field("savedReadings", "text", m.kinsaReadings.size() == 1 ? "1 set of readings sent."
                        : m.kinsaReadings.size() + " sets of readings sent."),
                field("kinsa_help_text", "text", "Import the readings of your Kinsa thermometer."),
                field("kinsa_data_text", "htmlTextField", ""),
                field("get_kinsa_data_button", "callToActionButton", "Get Kinsa data"),
                field("delete_kinsa_data_button", "button", "Delete Kinsa data"),
                button("sendReadingsButton", "callToActionButton", "Send readings",
                        action("url", "screens/kinsa", obj("save", "1")))));
    }

    // ---- images

    static JSONObject imageUploadInfo(Member m) throws JSONException {
        return screen("ImageUploadInfo", "ImageUploadInfoViewController", "Upload images").put("fields", arr(
                field("imagesCount", "text", m.images.size() == 1 ? "You have uploaded 1 image."
                        : "You have uploaded " + m.images.size() + " images."),
                button("viewImagesButton", "button", "View my images",
                        action("url", "screens/image_upload_info", obj("list", "images"))),
                field("addImageButton", "callToActionButton", "Add an image")));
    }

    static JSONObject photoModal() throws JSONException {
        return screen("PhotoModal", "PhotoModalViewController", "Describe your image")
                .put("progress", -1)
                .put("fields", arr(
                        field("photoPreview", "formImage", ""),
                        field("photoName", "formTextField", "Description"),
                        button("addToConsultButton", "callToActionButton", "Upload", action("selector", "addPhotoToConsult", null))))
                .put("action", action("url", "photo_uploads?reply=screens", null));
    }

    static JSONObject imageUploadComplete() throws JSONException {
        return screen("ImageUploadComplete", "DetailViewController", "Upload complete").put("fields", arr(
                field("completeTitle", "text", "Your image was uploaded."),
                button("viewImagesButton", "button", "View my images",
                        action("url", "screens/image_upload_info", obj("list", "images"))),
                button("doneButton", "callToActionButton", "Done", action("pop_flow", "", null))));
    }

    /** The member's images in the shape ImagesListViewController reads (screen_data.images). */
    static JSONObject imagesList(Member m) throws JSONException {
        JSONArray images = arr();
        for (Image img : m.images) {
            images.put(obj("description", img.title, "created_at", img.createdAt, "member_id", m.memberId,
                    "member_attachment_id", img.id));
        }
        return screen("ImagesList", "ImagesListViewController", "My images").put("progress", -1)
                .put("data", obj("images", images));
    }
}
