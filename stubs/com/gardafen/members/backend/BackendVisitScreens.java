// Stand-in for the SDK's backend, which can't be had here: screen JSON of the visit request's own steps, the video room's help and the in-visit photo.
package com.gardafen.members.backend;

import static com.gardafen.members.backend.BackendScreens.action;
import static com.gardafen.members.backend.BackendScreens.arr;
import static com.gardafen.members.backend.BackendScreens.button;
import static com.gardafen.members.backend.BackendScreens.field;
import static com.gardafen.members.backend.BackendScreens.obj;
import static com.gardafen.members.backend.BackendScreens.screen;

import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.backend.BackendModel.Medication;
import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.backend.BackendModel.Provider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps of a visit request beyond the request form (time, confirmation, card, behavioral health
 * intake and schedule, medical history, case details), in the shape BackendScreens builds.
 */
final class BackendVisitScreens {

    private BackendVisitScreens() {
    }

    private static JSONObject next(Object... stepData) throws JSONException {
        return action("url", "screens/request_consult/start", obj(stepData)).put("needsValidation", true);
    }

    /** What the request form says about the medications the member takes. */
    static String medicationsText(Member m) {
        List<String> taken = new ArrayList<>();
        for (Medication med : m.medications) {
            if (med.active) {
                taken.add(med.name);
            }
        }
        return "Medications you take: " + (taken.isEmpty() ? "none" : String.join(", ", taken));
    }

    /**
     * The member's medical history as a step of the request (MedicalHistoryViewController): Save
     * keeps it and the step closes over the request form, which the answer refreshes.
     */
    static JSONObject consultMedicalHistory(Member m) throws JSONException {
        JSONObject s = BackendScreens.medicalHistory(m);
        JSONArray fields = arr();
        for (int i = 0; i < s.getJSONArray("fields").length(); i++) {
            JSONObject f = s.getJSONArray("fields").getJSONObject(i);
            if (f.getString("name").equals("saveButton")) {
                f.put("action", action("url", "screens/request_consult/start", obj("step", "history", "save", "1")));
            }
            if (!f.getString("name").equals("doctorsButton")) {
                fields.put(f);
            }
        }
        return s.put("name", "ConsultationMedicalHistory").put("identifier", "ConsultationMedicalHistory")
                .put("title", "Your medical history").put("progress", 55).put("fields", fields);
    }

    /**
     * The time of a scheduled visit (ConsultationScheduleViewController). Its picker offers today
     * and tomorrow between the earliest and the latest of the provider's offered times (UTC), and
     * starts on the first of them; the backend takes only one of the offered times.
     */
    static JSONObject consultSchedule(Provider pr, List<String> offered, int leadSeconds) throws JSONException {
        int first = hour(offered.get(0));
        int last = first;
        List<String> shown = new ArrayList<>();
        for (String time : offered) {
            first = Math.min(first, hour(time));
            last = Math.max(last, hour(time));
            shown.add(time.substring(5, 10) + " " + time.substring(11, 16));
        }
        String free = pr.name + " is free at (UTC, month-day hour): " + String.join(", ", shown);
        JSONObject picker = field("request_date", "formTextField", "Time of your visit")
                .put("params", "TDFieldOptionDatePicker").put("text", offered.get(0))
                .put("action", action("", "", obj("minHour", first, "maxHour", last, "schedule_delay", leadSeconds,
                        "instruction_text", free)));
        return screen("ConsultationSchedule", "ConsultationScheduleViewController", "Choose a time").put("progress", 92)
                .put("hiddenFields", obj("schedule_delay", "" + leadSeconds, "time_zone", "UTC"))
                .put("fields", arr(field("freeTimes", "text", free), picker,
                        button("nextButton", "callToActionButton", "Next", next("step", "submit"))));
    }

    private static int hour(String time) {
        return Integer.parseInt(time.substring(11, 13));
    }

    /**
     * What will be sent (ConsultationConfirmationViewController): the labels are filled from the
     * request the step opens with; Send request makes the visit.
     */
    static JSONObject consultConfirmation(Member m, Provider chosen, String cost) throws JSONException {
        return screen("ConsultationConfirmation", "ConsultationConfirmationViewController", "Confirm your request")
                .put("progress", 96)
                .put("hiddenFields", obj("cost", cost == null ? "0" : cost, "time_zone", "UTC"))
                .put("fields", arr(
                        field("reason", "formTextLabel", "Reason"),
                        field("request_date", "formTextLabel", "When").put("params", "TDFieldOptionConvertFullDate"),
                        field("provider_name", "formTextLabel", "Provider").put("text", chosen == null ? "Next available" : chosen.name),
                        field("number", "formTextLabel", "Phone").put("text", m.phone == null ? "" : m.phone),
                        field("cc_info.masked_card_number", "formTextLabel", "Payment"),
                        button("confirmButton", "callToActionButton", "Send request", next("step", "submit", "confirmed", "1"))));
    }

    /** Card payment of a visit (CreditCardController); the card rides with the request to its confirmation. */
    static JSONObject creditCard(Member m, String cost) throws JSONException {
        return screen("ConsultationCard", "CreditCardController", "Pay by card").put("progress", 85)
                .put("fields", arr(
                        field("cardIntro", "text", "Your visit costs $" + cost + "."),
                        field("cc_info.first_nm", "formTextField", "First name").put("text", m.firstName),
                        field("cc_info.last_nm", "formTextField", "Last name").put("text", m.lastName),
                        field("cc_info.masked_card_number", "formTextField", "Card number").put("params", "TDFieldOptionCreditCard"),
                        field("cc_info.exp_month", "formTextField", "Month (MM)").put("params", "TDFieldOptionMonth"),
                        field("cc_info.exp_year", "formTextField", "Year (YYYY)").put("params", "TDFieldOptionYear"),
                        field("cc_info.zip", "formTextField", "Billing zip code"),
                        button("payButton", "callToActionButton", "Pay $" + cost, next("step", "submit", "card", "1"))));
    }

    /** Intake of a behavioral health visit (BhIntakeViewController), with the date it was last completed. */
    static JSONObject bhIntake(Member m) throws JSONException {
        JSONObject last = field("last_completed_field", "text", "You have not completed this intake before.");
        if (m.bhIntakeCompletedAt != null) {
            last.put("title", "Intake completed before").put("data", obj("completed_at_date", m.bhIntakeCompletedAt));
        }
        return screen("BhIntake", "BhIntakeViewController", "Behavioral health").put("progress", 40)
                .put("fields", arr(
                        field("bhIntro", "text", "A behavioral health visit for " + m.fullName()),
                        last,
                        field("reason", "formTextField", "What would you like help with?"),
                        button("nextButton", "callToActionButton", "Next", next("step", "bh_schedule"))));
    }

    /**
     * Three times the member could talk, and how (ConsultationBhScheduleViewController); the
     * pickers offer the care team's hours, 9:00 to 17:00, from the next day on.
     */
    static JSONObject bhSchedule() throws JSONException {
        JSONArray fields = arr(field("scheduleIntro", "text", "When could you talk? Offer three different times."),
                field("communication_method", "formTextField", "How would you like to talk?").put("options", arr(
                        obj("text", "Video", "name", "Video", "value", "Video", "selected", false),
                        obj("text", "Phone", "name", "Phone", "value", "Phone", "selected", false))));
        String[] titles = {"First choice", "Second choice", "Third choice"};
        for (int i = 0; i < titles.length; i++) {
            fields.put(field("requested_dates." + i, "formDateTimePicker", titles[i])
                    .put("action", action("", "", obj("min_hour", "9", "max_hour", "17", "allow_schedule_delay", 24 * 3600))));
        }
        fields.put(button("submitButton", "callToActionButton", "Request the visit",
                next("step", "submit", "mode", "SCH", "specialty", "Behavioral Health")));
        return screen("ConsultationBhSchedule", "ConsultationBhScheduleViewController", "Your times").put("progress", 70)
                .put("data", obj("alternative_time_error_text", "Choose three different times."))
                .put("fields", fields);
    }

    /** Where a visit stands (CaseDetailsViewController): a bullet per step, the steps reached in green. */
    static JSONObject caseDetails(Consult c) throws JSONException {
        String when = c.mode.equals("OND") ? "A provider will call you" : "Scheduled for " + c.scheduledDt
                + (c.providerName.isEmpty() ? "" : " with " + c.providerName);
        boolean started = !c.status.equals("Requested") && !c.status.equals("Locked");
        return screen("CaseDetails", "CaseDetailsViewController", "Visit #" + c.id).put("progress", -1)
                .put("fields", arr(
                        field("caseTitle", "text", "Visit #" + c.id + ": " + c.reason),
                        bullet("1", "Requested", true).put("data", obj("formattedStatusChangeDate", c.requestedAt)),
                        bullet("2", when, true),
                        bullet("3", BackendScreens.statusText(c), started)));
    }

    private static JSONObject bullet(String number, String text, boolean reached) throws JSONException {
        return field("step" + number, "formBullet", number).put("text", text).put("color", reached ? "green" : "lightGray");
    }

    /** The video room's help (a modal over the room); its call button calls the care team. */
    static JSONObject helpModal(Consult c, String phone, String email) throws JSONException {
        return screen("ConsultationHelpModal", "DetailViewController", "Help").put("progress", -1)
                .put("fields", arr(
                        field("helpTitle", "text", "Help with visit #" + c.id),
                        field("helpText", "text", "Trouble with video or sound? Call us at " + phone
                                + " and give your visit number, or write to " + email + "."),
                        button("callButton", "button", "Call " + phone, action("call", phone, null)),
                        button("closeButton", "callToActionButton", "Back to my visit", action("pop_flow", "", null))));
    }

    /** A photo taken or picked in a visit's photo field, described and uploaded (PhotoModalViewController). */
    static JSONObject consultPhotoModal() throws JSONException {
        return BackendScreens.photoModal().put("name", "ConsultationPhotoModal").put("identifier", "ConsultationPhotoModal")
                .put("action", action("url", "photo_uploads", null));
    }
}
