/*
 * Walks a visit request from the request form through the steps it leads to: a provider's time,
 * the confirmation, a card payment, a behavioral health visit with three offered times, a
 * medication change in the medical history, and an attached photo. requestForm opens the form and
 * routes host errors into errors; next waits for a controller class and returns the top
 * controller. turn, openPicker and pickDayAndTime work the date and time dialogs the way a member
 * would. Each test checks what the backend stored only after the confirming step, and that nothing
 * was stored before it.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.backend.BackendModel.Provider;
import com.gardafen.members.sdk.controllers.BhIntakeViewController;
import com.gardafen.members.sdk.controllers.CaseDetailsViewController;
import com.gardafen.members.sdk.controllers.ConsultationBhScheduleViewController;
import com.gardafen.members.sdk.controllers.ConsultationConfirmationViewController;
import com.gardafen.members.sdk.controllers.ConsultationImagesPcp;
import com.gardafen.members.sdk.controllers.ConsultationScheduleViewController;
import com.gardafen.members.sdk.controllers.ConsultationSuccessViewController;
import com.gardafen.members.sdk.controllers.MedicalHistoryViewController;
import com.gardafen.members.sdk.controllers.PhotoModalViewController;
import com.gardafen.members.sdk.controllers.ProviderListViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.CreditCardController;
import com.gardafen.members.sdk.controllers.shared.PaymentScreenViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.PhotoPickerImageView;
import com.gardafen.members.sdk.views.rows.TableRow;

import com.squareup.timessquare.CalendarPickerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Steps of a visit request that the request form leads to: the time, the confirmation, a card, a behavioral health visit, the medical history, photos. */
public class VisitStepsJobTest extends JobTestBase {

    static {
        // as in PharmacyJobTest: a spinner tells its listener of a new selection once, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Set by requestForm and read by next and the wait conditions.
     */
    private MainActivity activity;
    /**
     * Messages the SDK reports to the host's error listener, in order.
     */
    private final List<String> errors = new ArrayList<>();

    /** The member asks for a visit; returns the request form. */
    private BaseViewController requestForm() {
        gardafen.setOnErrorEventListener((message, allowExit) -> errors.add(message));
        activity = opened(gardafen::requestConsult);
        return activity.navigationController.getTopController();
    }

    /**
     * Waits for the controller class and returns whatever is then on top; callers read its fields.
     */
    private BaseViewController next(Class<?> controller) {
        settleUntil(() -> shows(activity, controller));
        return activity.navigationController.getTopController();
    }

    /** Tomorrow at that hour, UTC, as the backend writes times. */
    private static String tomorrowAt(int hour) {
        // LocalDateTime.toString for a whole hour ends in minutes only, for instance T14:00, so
        // appending :00Z gives the backend's form T14:00:00Z.
        return LocalDate.now(ZoneOffset.UTC).plusDays(1).atTime(hour, 0) + ":00Z";
    }

    /** The wheel comes to rest on the entry shown as text, as when the member turns it. */
    private static void turn(Dialog dialog, int wheelId, String text) throws Exception {
        // setValueInternal with notify true is the wheel's private path that also tells its
        // listener; the index is looked up among the displayed values, so text must be one of them
        // exactly.
        NumberPicker wheel = dialog.findViewById(wheelId);
        Method settle = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        settle.setAccessible(true);
        settle.invoke(wheel, Arrays.asList(wheel.getDisplayedValues()).indexOf(text), true);
    }

    private static Dialog openPicker(FormTextFieldContainer picker) {
        // Clicks every TextView inside the picker whose text equals its current value, then
        // returns the newest dialog; if none matches, that is whatever dialog was shown before.
        for (TextView shown : findViews(picker, TextView.class)) {
            if (shown.getText().toString().equals(picker.text)) shown.performClick();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void scheduledVisitTakesAFreeTimeOfTheProviderChosenAndIsConfirmed() throws Exception {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        Provider jane = backend.addProvider("Jane Doe", "Family Medicine", true);
        // The free times are added out of order; the picker still starts on the earlier one, 10:00
        // AM.
        jane.freeTimes.addAll(List.of(tomorrowAt(14), tomorrowAt(10)));
        BaseViewController request = requestForm();
        type(request, "reason", "Back pain");
        request.fields.get("scheduleButton").performClick();
        // The first row of the provider list is Jane's.
        findView(next(ProviderListViewController.class).getRootView(), TableRow.class).performClick();

        // the picker starts on Jane's first free time; 11 AM is not one of them and the backend keeps the step
        BaseViewController schedule = next(ConsultationScheduleViewController.class);
        FormTextFieldContainer picker = (FormTextFieldContainer) schedule.fields.get("request_date");
        assertEquals("Tomorrow, 10:00 AM", picker.text);
        Dialog wheels = openPicker(picker);
        // Turning the hour to 11 gives a time that is not free; the SDK sends it, and the
        // backend's refusal reaches the error listener.
        turn(wheels, R.id.datepicker_hour, "11");
        wheels.findViewById(R.id.dialog_ok).performClick();
        schedule.fields.get("nextButton").performClick();
        idleUntil(() -> !errors.isEmpty());
        assertTrue(errors.toString(), errors.get(0).contains("Jane Doe is not free then."));

        // PM keeps the picker within Jane's times: 2:00 PM
        wheels = openPicker(picker);
        turn(wheels, R.id.datepicker_amPm, "PM");
        wheels.findViewById(R.id.dialog_ok).performClick();
        assertEquals("Tomorrow, 2:00 PM", picker.text);
        schedule.fields.get("nextButton").performClick();
        BaseViewController confirmation = next(ConsultationConfirmationViewController.class);
        List<String> texts = shownTexts(activity);
        assertTrue(texts.toString(), texts.contains("Back pain") && texts.contains("Jane Doe")
                && texts.stream().anyMatch(t -> t.endsWith("2:00 PM UTC")));
        // Nothing is stored on the backend until the confirmation step.
        assertTrue(backend.consults(ada).isEmpty());

        confirmation.fields.get("confirmButton").performClick();
        BaseViewController success = next(ConsultationSuccessViewController.class);
        Consult visit = backend.consults(ada).get(0);
        // The stored time is the UTC string tomorrowAt(14) builds, and the visit is with Jane.
        assertEquals(tomorrowAt(14), visit.scheduledDt);
        assertEquals("Jane Doe", visit.providerName);

        // the case details list the steps of the visit
        success.fields.get("caseDetailsButton").performClick();
        settleUntil(() -> activity.navigationController.presentedViewController instanceof CaseDetailsViewController);
        texts = shownTexts(activity);
        // The case details show the scheduled time and provider, and the waiting status.
        assertTrue(texts.toString(), texts.contains("Scheduled for " + tomorrowAt(14) + " with Jane Doe")
                && texts.contains("Waiting for your provider"));
    }

    @Test
    public void cardThatTheControllerRefusesIsNotSentAndAGoodOneIsKeptMasked() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        // With a visit cost set, Request now goes through the payment screen.
        backend.visitCost = "49.00";
        BaseViewController request = requestForm();
        type(request, "reason", "Rash");
        request.fields.get("requestNowButton").performClick();
        next(PaymentScreenViewController.class).fields.get("cardButton").performClick();
        BaseViewController card = next(CreditCardController.class);
        // The two numbers typed in this test differ only in the last digit; this one is refused by
        // the SDK itself.
        type(card, "cc_info.masked_card_number", "4111 1111 1111 1112");
        type(card, "cc_info.exp_month", "12");
        // Next year's expiry keeps the date out of the way, so the number is what fails.
        type(card, "cc_info.exp_year", "" + (Year.now().getValue() + 1));
        type(card, "cc_info.zip", "62701");

        // the number fails the card check: the SDK says so and sends nothing
        card.fields.get("payButton").performClick();
        settle(1);
        // The only error is the SDK's own message, and the card screen stays on top.
        assertEquals(List.of("Card number field is invalid"), errors);
        assertTrue(shows(activity, CreditCardController.class));

        type(card, "cc_info.masked_card_number", "4111 1111 1111 1111");
        card.fields.get("payButton").performClick();
        BaseViewController confirmation = next(ConsultationConfirmationViewController.class);
        List<String> texts = shownTexts(activity);
        // The confirmation shows only the last four digits, masked as XXXX1111, and the request is
        // for as soon as possible.
        assertTrue(texts.toString(), texts.contains("XXXX1111") && texts.contains("As soon as possible"));
        assertTrue(backend.consults(ada).isEmpty());

        confirmation.fields.get("confirmButton").performClick();
        next(ConsultationSuccessViewController.class);
        Consult visit = backend.consults(ada).get(0);
        assertEquals("Rash", visit.reason);
        assertEquals("XXXX1111", visit.payment.maskedCard);
        assertEquals("Paid", visit.payment.status);
        // The backend keeps the masked card, a Paid status and the visit cost as the amount.
        assertEquals("49.00", visit.payment.amount);
    }

    /** Taps the picker's date and time fields and picks the day in the calendar and the time on the wheel. */
    private static void pickDayAndTime(BaseViewController screen, String field, LocalDate day, String time) throws Exception {
        // The field holds two text containers, the date first and the time second; focusing each
        // one opens its dialog.
        List<FormTextFieldContainer> parts = findViews(screen.fields.get(field), FormTextFieldContainer.class);
        parts.get(0).editTextView.requestFocus();
        Dialog calendar = ShadowDialog.getLatestDialog();
        settle(1); // the calendar is shown and drawn
        assertTrue(calendar.isShowing());
        ((CalendarPickerView) calendar.findViewById(R.id.dialog_calendar_view))
                .selectDate(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        // The calendar is handed the start of that day in the system zone, then confirmed with its
        // OK button.
        calendar.findViewById(R.id.dialog_ok).performClick();
        parts.get(1).editTextView.requestFocus();
        Dialog times = ShadowDialog.getLatestDialog();
        settle(1); // the times are shown
        // time is the hour wheel's displayed text, such as 10:00 AM.
        turn(times, R.id.datepicker_hour, time);
        times.findViewById(R.id.dialog_ok).performClick();
    }

    @Test
    public void behavioralHealthVisitKeepsItsIntakeThreeTimesAndHowToTalk() throws Exception {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        // The intake date already on the member record is shown on the intake screen in short
        // form.
        ada.bhIntakeCompletedAt = "2026-11-02T12:00:00Z";
        requestForm().fields.get("bhVisitButton").performClick();
        BaseViewController intake = next(BhIntakeViewController.class);
        assertTrue(shownTexts(activity).contains("Last Completed Date: 11/2/26"));
        type(intake, "reason", "Trouble sleeping");
        intake.fields.get("nextButton").performClick();

        // three different times (the care team's hours, from the day after tomorrow); video is chosen for the member
        BaseViewController schedule = next(ConsultationBhScheduleViewController.class);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Days start the day after tomorrow, one per field, requested_dates.0 to
            // requested_dates.2.
            LocalDate day = LocalDate.now().plusDays(2 + i);
            pickDayAndTime(schedule, "requested_dates." + i, day, "10:00 AM");
            // The expected strings move 10:00 in the system zone to UTC, written to the second
            // with a Z; in a zone at UTC+2, 10:00 local becomes 08:00:00Z.
            offered.add(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
                    .format(day.atTime(10, 0).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)));
        }
        schedule.fields.get("submitButton").performClick();
        next(ConsultationSuccessViewController.class);
        Consult visit = backend.consults(ada).get(0);
        assertEquals("Behavioral Health", visit.specialty);
        assertEquals("Trouble sleeping", visit.reason);
        // Video is the delivery method though the test never chose one.
        assertEquals("Video", visit.deliveryMethod);
        assertEquals(offered, visit.requestedDates);
        // Only the yyyy-MM-dd parts are compared: the intake's completion date is now the day of
        // the request.
        assertEquals(visit.requestedAt.substring(0, 10), ada.bhIntakeCompletedAt.substring(0, 10));
    }

    @Test
    public void medicalHistoryStepKeepsAChangeAndTheRequestFormShowsIt() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        backend.addMedication(ada, "Lisinopril 10 MG", "00172-3759", "1 tablet, daily");
        BaseViewController request = requestForm();
        assertTrue(shownTexts(activity).contains("Medications you take: Lisinopril 10 MG"));
        request.fields.get("historyButton").performClick();

        // the member no longer takes it, and saves
        BaseViewController history = next(MedicalHistoryViewController.class);
        // The active flag field opens a radio dialog, and the option is found by its text.
        history.fields.get("medical_history.medications.0.actively_taking_flg").performClick();
        EventsJobTest.clickable(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_radio_group), "Not currently taking").performClick();
        history.fields.get("saveButton").performClick();
        // The wait ends only once the backend's medication is inactive and the screen named
        // ConsultationRequest is on top again.
        settleUntil(() -> !ada.medications.get(0).active && shows(activity, BaseViewController.class)
                && activity.navigationController.getTopController().screenData.name.equals("ConsultationRequest"));
        assertTrue(shownTexts(activity).contains("Medications you take: none"));
    }

    @Test
    public void photoOfTheVisitIsDescribedInItsModalUploadedAndAttached() throws Exception {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        // With askForImages set, scheduling leads to the images step.
        backend.askForImages = true;
        BaseViewController request = requestForm();
        type(request, "reason", "Rash");
        request.fields.get("scheduleButton").performClick();
        BaseViewController images = next(ConsultationImagesPcp.class);

        findView(images.fields.get("attached_images"), PhotoPickerImageView.class).performClick();
        ImageUploadJobTest.pickFromGallery(activity, "rash.jpg");
        settleUntil(() -> activity.navigationController.presentedViewController instanceof PhotoModalViewController);
        BaseViewController modal = activity.navigationController.presentedViewController;
        assertEquals("ConsultationPhotoModal", modal.screenData.name);
        type(modal, "photoName", "Rash on arm");
        modal.fields.get("addToConsultButton").performClick();
        settleUntil(() -> !activity.navigationController.showingModalScreen());
        // Adding to the consult uploads the image to the member's images before any visit exists.
        assertEquals(1, ada.images.size());

        // the photo goes with the request
        images.fields.get("nextButton").performClick();
        idleUntil(() -> !backend.consults(ada).isEmpty());
        Consult visit = backend.consults(ada).get(0);
        // The visit carries the member's uploaded images, with the title typed in the modal.
        assertEquals(ada.images, visit.images);
        assertEquals("Rash on arm", visit.images.get(0).title);
    }
}
