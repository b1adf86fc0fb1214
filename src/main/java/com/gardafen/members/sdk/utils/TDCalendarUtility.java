/*
 * Adds a consultation visit as an event to the device's primary calendar, once the user has given
 * in-app consent and, on API 23 and above, both runtime calendar permissions. Call init first: it
 * stores the timezone and the activity that every later step relies on. It then chooses between
 * the consent alert, the system permission request, or simply posting the completion action. The
 * completion action usually calls createCalendarEventWithConsultation. That method looks for an
 * existing event with a derived ID, finds the primary calendar, and inserts the event plus an
 * optional 15-minute reminder through the ContentResolver. It reports the outcome in alerts, which
 * are skipped while the PIN screen is showing. The static needsSDKPermission flag is shared by
 * both permission checks. When it is false, those checks skip the runtime grant test.
 */
package com.gardafen.members.sdk.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.PinScreenViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONObject;

final public class TDCalendarUtility {

    /**
     * Calendar columns read by getDefaultCalendarID; their order must match the PROJECTION_*
     * indices below, since rows are read by position (ID at 0, primary flag at 4).
     */
    public static final String[] EVENT_PROJECTION_17 = new String[] {
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
            CalendarContract.Calendars.OWNER_ACCOUNT,                 // 3
            CalendarContract.Calendars.IS_PRIMARY                     // 4
    };

    // The indices for the projection array
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;
    /**
     * The primary flag is read as a string and compared with "1".
     */
    private static final int PROJECTION_IS_PRIMARY = 4;
    /**
     * Package-private and static, so one value applies to every instance. When false,
     * hasFullPermission and hasSDKWritePermission no longer test the runtime grants.
     */
    static boolean needsSDKPermission = true;

    /**
     * Static check that needs no init. It returns false whenever the consent preference is unset.
     * With consent, it returns true if needsSDKPermission is false or the API level is 22 or
     * lower. Otherwise it returns true only if both WRITE_CALENDAR and READ_CALENDAR are granted.
     */
    @SuppressLint("NewApi")
    public static boolean hasFullPermission(MainActivity mainAct) {
        if (ApiInstance.getPref("pref_calendar_allowed",false)){
            if (needsSDKPermission) {
                // On API 22 and lower, permissions are granted at install time, and
                // checkSelfPermission only exists from API 23, hence the NewApi suppression.
                if (android.os.Build.VERSION.SDK_INT <= 22) {
                    return true;
                }

                if (mainAct.checkSelfPermission(android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                        mainAct.checkSelfPermission(android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                        needsSDKPermission) {
                    return true;
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Set by init from the view controller; used only to format the scheduled time in the success
     * alert text.
     */
    private String timezone;

    /**
     * Set by init; the instance methods dereference it, so calling them before init fails with a
     * NullPointerException (hasSDKWritePermission avoids this only when needsSDKPermission is
     * false).
     */
    MainActivity mainAct;

    /**
     * Reads the timezone and casts the controller's activity to MainActivity, which fails if it is
     * another type. Then exactly one of three paths runs, and only the last one posts
     * completionAction immediately.
     */
    public void init (final BaseViewController vc, final Runnable completionAction) {

       timezone = vc.getTimeZone();
       mainAct =(MainActivity) vc.activity;

       // Without stored consent, the in-app alert is shown first. The runtime request comes only
       // after the user taps Okay, through calendarPromptAccepted.
       if (!ApiInstance.getPref("pref_calendar_allowed",false)) {

           askForCalendarPermission(mainAct, completionAction);

       } else if (!hasSDKWritePermission() && needsSDKPermission) { // make sure we have both permissions first

           showCalendarPermission(completionAction);

       } else {
           // The action is queued on the activity's handler instead of being called inline; a null
           // action is simply skipped.
           if (completionAction!=null)
               mainAct.getHandler().post(completionAction);
       }
    }

    /**
     * Instance version of the runtime check without the consent preference; on API 23 and above it
     * needs mainAct from init.
     */
    @SuppressLint("NewApi")
    public boolean hasSDKWritePermission() {
        if (!needsSDKPermission)
            return true;
        if (android.os.Build.VERSION.SDK_INT <= 22) {
            return true;
        }

        if (mainAct.checkSelfPermission(android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                mainAct.checkSelfPermission(android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing when both permissions are already held, so completionAction is not run on that
     * path. Callers check hasSDKWritePermission before calling. The result callback is registered
     * before the request so it is in place when the result arrives.
     */
    @SuppressLint("NewApi")
    public void showCalendarPermission(final Runnable completionAction) {
        if (!hasSDKWritePermission()) {
                // show API version 23 and higher permission request. This API doesn't exists in Android SDK 22 or less : Build.VERSION_CODES.M

            mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {

                @Override
                public void onPermissionRequestResult(int requestCode, String[] permissions,
                                                      int[] grantResults) {
                    // Cleared on every result, including failures, undoing the flag set just
                    // before the request.
                    mainAct.doNotShowPinPrompt = false;

                    // Two results are expected, one per requested permission. Another request code
                    // or a different length, such as an empty array, shows the settings error and
                    // drops completionAction.
                    if ( (requestCode != TDRequestCodes.CALENDAR_REQUEST_CODE)
                            || (grantResults.length != 2)) {
                        presentFailureAlertWithTitle(permissionError());
                        return;
                    }

                    // Both must be granted; granting only one still counts as a failure.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                            grantResults[1] == PackageManager.PERMISSION_GRANTED ) {
                        if (completionAction!=null)
                            mainAct.getHandler().post(completionAction);
                    } else {
                        presentFailureAlertWithTitle(permissionError());
                    }
                }
            });

            // Set before the system dialog appears and cleared in the callback above.
            mainAct.doNotShowPinPrompt = true;

            // Results arrive in this order, WRITE at index 0 and READ at index 1, which is what
            // the grantResults checks assume.
            mainAct.requestPermissions(new String[]{
                            android.Manifest.permission.WRITE_CALENDAR,
                            android.Manifest.permission.READ_CALENDAR},
                    TDRequestCodes.CALENDAR_REQUEST_CODE);

        }
    }

    /**
     * Dismisses any current alert and shows the consent alert. Okay leads to
     * calendarPromptAccepted, which uses the field mainAct that init sets to the same activity.
     * "Not now" does nothing, so the preference stays false and completionAction is never run.
     */
    public void askForCalendarPermission (final MainActivity mainAct , final Runnable completionAction) {

        mainAct.dismissAlertView(false);

        ArrayList<Field> actionButtons = new ArrayList<>();
        Field resetPinButton = new Field();
        resetPinButton.title = "Okay";
        resetPinButton.color = "purple";
        resetPinButton.image = "icn-ok";
        resetPinButton.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                calendarPromptAccepted(completionAction);
            }
        };
        actionButtons.add(resetPinButton);

        mainAct.showAlertView("Put this on your calendar",
                "Don't Forget",
                "Enable calendar access to remind you of your visit",
                "Not now", actionButtons,
                false, new ActivityBase.AlertViewAction() {
                    @Override
                    public void onAlertViewDismissed() {
                        // do nothing
                    }
                });
    }

    /**
     * Shows a failure only when consent was never given. If consent exists but a permission or a
     * primary calendar is missing, the user sees no alert.
     */
    public void calendarPromptRejected () {
        if (!ApiInstance.getPref("pref_calendar_allowed",false)) {
           presentFailureAlertWithTitle("Visit could not be saved to your calendar. Please grant us permission to do so.");
        }
    }

    /**
     * Saves consent before anything else so that later hasFullPermission calls pass the preference
     * test. It then either requests runtime permission or posts the completion directly.
     */
    public void calendarPromptAccepted (final Runnable completionAction) {

        ApiInstance.setPref("pref_calendar_allowed",true);

        mainAct.dismissAlertView(true);

        if (!hasSDKWritePermission()) {
            showCalendarPermission(completionAction);
        } else {
            // we have permission, run the completion action
            if (completionAction!=null)
                mainAct.getHandler().post(completionAction);
        }
    }

    /**
     * Returns without showing anything while the PIN prompt is showing or the PIN screen is on
     * top, so the message is lost, not deferred. A null subtitle becomes "Success".
     */
    public void presentSuccessAlertWithTitle(String title, String subtitle) {
        if (mainAct.pinPromptShowing || (mainAct.navigationController.getTopController() instanceof PinScreenViewController)) {
            // skip the alert while the pin screen prompt is showing
            return;
        }

        if (subtitle==null) subtitle = "Success";

        ArrayList<Field> actionButtons = new ArrayList<>();
        Field resetPinButton = new Field();
        resetPinButton.title = "OKAY";
        resetPinButton.color = "purple";
        resetPinButton.image = "icn-ok";
        resetPinButton.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);
            }

        };
        actionButtons.add(resetPinButton);

        mainAct.showAlertView(title, null, subtitle,null, actionButtons, false, null);
    }

    /**
     * Suppressed under the same PIN screen conditions as the success alert; shows a single gray
     * OKAY button that dismisses it.
     */
    public void presentFailureAlertWithTitle(String title) {

        if (mainAct.pinPromptShowing || (mainAct.navigationController.getTopController() instanceof PinScreenViewController)) {
            // skip the alert while the pin screen prompt is showing
            return;
        }

        ArrayList<Field> actionButtons = new ArrayList<>();
        Field resetPinButton = new Field();
        resetPinButton.title = "OKAY";
        resetPinButton.color = "gray";
        resetPinButton.image = "icn-close-white";
        resetPinButton.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);
            }

        };
        actionButtons.add(resetPinButton);

        mainAct.showAlertView(title, "Failure", null,null, actionButtons, false, null);
    }

    /**
     * optInt gives 0 for a missing consult_id, and optString gives an empty string for a missing
     * type or name, so the event is still built from partial data.
     */
    public void createCalendarEventWithConsultation(JSONObject consultation) {
        final int consultationID = consultation.optInt("consult_id");
        String consultationType = consultation.optString("consult_type");
        String patientName = consultation.optString("patient_name");
        final String title = ApiInstance.activityHelper.getDisplayBrand()+" "+consultationType+" Visit";
        // The calendar event stores only this short description; the longer eventDesc below
        // appears only in the success alert.
        String description = ApiInstance.activityHelper.getDisplayBrand()+" Visit #"+consultationID;
        Calendar cal;
        Calendar endCal;
        boolean shouldAddAlertViewReminder = false;

        String rawScheduledDt = consultation.optString("scheduled_dt");
        // When parsing yields null, the event is placed at the current time and gets no reminder.
        DateTime scheduledDt = Misc.dateFromPlusRawFormat(rawScheduledDt);

        if (scheduledDt == null){
            scheduledDt = new DateTime(Calendar.getInstance().getTimeInMillis());
            shouldAddAlertViewReminder = false;
        } else {
            shouldAddAlertViewReminder = true;
        }

        // The end time is fixed at 30 minutes after the start, i.e. 1,800,000 ms: a 14:00 start
        // gives a 14:30 end.
        cal = convertUTCDateTimeToLocalDate(scheduledDt);
        endCal = Calendar.getInstance();
        endCal.setTimeInMillis(cal.getTimeInMillis() + 30*60*1000); // assume 30 minute appointment

        String eventDesc = consultationType + "\nVisit #" + consultationID + " for " + patientName + "\n" +
                Misc.fullDateTimeFormatWithTimeZonePlus(timezone, rawScheduledDt);

        // For example, consultation 42 gives "428362", and a missing ID gives "08362". The same
        // string is used for the duplicate lookup and as the inserted _ID.
        String eventID = consultationID+"8362"; // event id is the consultation id with a fixed suffix

        // The duplicate check runs before the permission check. A failed query counts as "not
        // present".
        boolean exists = isEventInCal(mainAct , eventID);
        if (exists) {
            mainAct.dismissAlertView(true);
            presentFailureAlertWithTitle("Visit already saved to calendar");

        } else if (!hasFullPermission(mainAct) || (getDefaultCalendarID(mainAct) == -1)) {

            // Reached when permissions are missing or no primary calendar is found (-1).
            calendarPromptRejected();

        } else {

            try {
                Uri uri = null;
                long eventID1 = -1;
                ContentResolver cr = mainAct.getContentResolver();
                ContentValues values = new ContentValues();

                values.put(CalendarContract.Events.DTSTART, cal.getTimeInMillis());
                values.put(CalendarContract.Events.DTEND, endCal.getTimeInMillis());
                values.put(CalendarContract.Events.TITLE, title);
                values.put(CalendarContract.Events._ID, eventID);
                values.put(CalendarContract.Events.DESCRIPTION, description);
                // Queries the calendars a second time to get the same primary ID for the event
                // row.
                values.put(CalendarContract.Events.CALENDAR_ID, getDefaultCalendarID(mainAct));
                // Uses the device's default timezone ID, the same zone
                // convertUTCDateTimeToLocalDate works in.
                values.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());

                // The returned URI ends with the new row's ID, which the reminder needs.
                uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

                // get the event ID that is the last element in the Uri
                if (uri != null && uri.getLastPathSegment() != null) {
                    // A non-numeric segment throws NumberFormatException, which the catch below
                    // reports as a save failure.
                    eventID1 = Long.parseLong(uri.getLastPathSegment());
                } else {
                    eventID1 = -1;
                }

                if (eventID1 != -1) {

                    // The success alert follows whether or not a reminder row was inserted.
                    if (shouldAddAlertViewReminder) {
                        // add a 15 minute alert reminder

                        values = new ContentValues();
                        values.put(CalendarContract.Reminders.MINUTES, 15);
                        values.put(CalendarContract.Reminders.EVENT_ID, eventID1);
                        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

                        uri = cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
                    }

                    presentSuccessAlertWithTitle("Visit event was added", eventDesc);
                } else {
                    presentFailureAlertWithTitle("Visit could not be saved to calendar");
                }
            } catch (Exception ex) {

                // Any exception from the provider or from parsing is logged and reported with the
                // same failure message.
                ex.printStackTrace();

                presentFailureAlertWithTitle("Visit could not be saved to calendar");
            }
        }
    }

    /**
     * Looks up the events provider by _ID and returns true only when at least one row matches. The
     * cursor is closed in finally, and any exception, such as a denied permission, gives false.
     */
    public boolean isEventInCal(Context context, String eventiID){

        try {
            Cursor cur = null;
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.parse("content://com.android.calendar/events");
            String[] selection = new String[] { CalendarContract.Events._ID };
            String where = CalendarContract.Events._ID + " = ? ";
            String[] selectionArgs = new String[] {eventiID};
            cur = cr.query(uri, selection, where, selectionArgs, null);

            if (cur !=null) {
                try {
                    if (cur.getCount()>0 && cur.moveToFirst())
                        return true;
                } finally {
                    cur.close();
                }
            }

        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Scans every calendar and keeps the last one whose primary flag is "1". It returns -1 when
     * none is primary, when the API is below 17, or when the query fails before any match. A null
     * primary flag throws, which ends the scan with the ID found so far.
     */
    public static int getDefaultCalendarID(MainActivity context) {
        int id = -1;
        if (Build.VERSION.SDK_INT >= 17) {
            Cursor cur = null;
            ContentResolver cr = context.getContentResolver();
            Uri uri = CalendarContract.Calendars.CONTENT_URI;

            try {
                cur = cr.query(uri, EVENT_PROJECTION_17, null, null, null);
                while (cur.moveToNext()) {
                    long calID = 0;
                    String isPrimary = null;

                    // Get the field values
                    calID = cur.getLong(PROJECTION_ID_INDEX);
                    isPrimary = cur.getString(PROJECTION_IS_PRIMARY);

                    if (isPrimary.equals("1"))
                        id = (int) calID;

                }
                cur.close();
            } catch (Exception e) {
                // keep the id found so far
            }
        }
        return id;
    }

    /**
     * Copies the DateTime's wall-clock fields into a device-default Calendar, then shifts by the
     * zone offset. Seconds and milliseconds keep the current time's values, because set does not
     * touch them. For example, 14:00 on a device at UTC+1 becomes 15:00 outside daylight time, or
     * 16:00 when one hour of daylight saving applies.
     */
    private Calendar convertUTCDateTimeToLocalDate(DateTime utcDateTime) {

        DateTime dt = utcDateTime;
        if (dt == null)
            dt = new DateTime(Calendar.getInstance().getTimeInMillis());

        Calendar localDate = Calendar.getInstance();
        // Joda months run 1–12 while Calendar months start at 0, hence the minus one.
        localDate.set(dt.getYear(), dt.getMonthOfYear() - 1, dt.getDayOfMonth(), dt.getHourOfDay(), dt.getMinuteOfHour());
        // The daylight-time test uses the instant built from the copied fields, before any shift.
        if (localDate.getTimeZone().inDaylightTime(localDate.getTime())){
            localDate.setTime(new Date(localDate.getTime().getTime()+
                    localDate.getTimeZone().getRawOffset()+
                    localDate.getTimeZone().getDSTSavings()));
        } else {
            localDate.setTime(new Date(localDate.getTime().getTime()+
                    localDate.getTimeZone().getRawOffset()));
        }
        return localDate;
    }

    /**
     * Opens this app's page in system settings as a new task.
     */
    private void goToSettings() {
        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + mainAct.getPackageName()));
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainAct.startActivity(myAppSettings);
    }

    /**
     * Shared message for denied or mismatched permission results.
     */
    private String permissionError() {
        return "Visit could not be saved to your calendar. Please grant us permission to do so in settings.";
    }
}
