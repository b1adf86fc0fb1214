/*
 * Works out which appointment dates and times a field's action allows. Every limit comes from the
 * field's action data, with built-in defaults. allowedScheduleDelay, getMinHour, getMinMinute and
 * getMaxHour feed minDate, which gives the earliest allowed moment. maxDate gives the latest, one
 * year ahead. isValidDate checks a chosen time against both bounds, and timesStringArray builds
 * the half-hour time labels between the minimum and maximum hours.
 */
package com.gardafen.members.sdk.utils;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class CalendarUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Twelve-hour time with an AM/PM marker, for example "09:30 AM", used to parse time strings.
     */
    private static final String TIME_FORMAT = "hh:mm aa";

    ActivityBase activity;
    BaseViewController controller;

    Field field;

    public CalendarUtils(ActivityBase activity, BaseViewController controller, Field field) {
        this.field = field;
        this.controller = controller;
        this.activity = activity;
    }

    /**
     * Returns the minimum lead time in milliseconds. It uses allow_schedule_delay seconds when
     * that value is an Integer, for example 7200 gives 7,200,000. A value of any other type gives
     * the three-day default of 259,200,000 ms, and a missing action or action data gives 0.
     */
    public long allowedScheduleDelay () {
        if (field.action != null && field.action.data != null) {
            if (field.action.data.has("allow_schedule_delay")) {
                int seconds = 0;
                try {
                    seconds = (Integer) field.action.data.get("allow_schedule_delay");
                } catch (Exception e) {
                    return 60*60*24*3*1000; //three days
                }
                return seconds*1000L; // miliseconds
            } else {
                return 60*60*24*3*1000; // three days by default
            }
        }
        return 0;
    }

    /**
     * max_hour is read as a whole-hour string and parsed, defaulting to 18 when the key is absent.
     * A value such as "18.5" makes parseInt throw. Without action data the limit is 24.
     */
    public int getMaxHour () {

        if (field.action != null && field.action.data != null) {
            return Integer.parseInt(field.action.data.optString("max_hour", "18"));
        }
        return 24;
    }

    /**
     * Returns 30 when the min_hour text contains "30" or ".5", for example "8.5" or "8:30", and 0
     * otherwise.
     */
    public int getMinMinute () {

        if (field != null) {
            if (field.action != null && field.action.data != null) {
                if (field.action.data.optString("min_hour", "0").contains("30") || field.action.data.optString("min_hour", "0").contains(".5")) {
                    return 30;
                }
            }
        }

        return 0;
    }

    /**
     * Keeps only the whole-hour part of min_hour, so "8.5" becomes 8. A result of 0, including the
     * default when there is no action data, becomes 9.
     */
    public int getMinHour () {
        int minHour = 0;

        if (field != null) {
            if (field.action != null && field.action.data != null) {

                String minHourString = field.action.data.optString("min_hour", "0");
                if (minHourString.contains(".")) {
                    minHourString = minHourString.split("\\.")[0]; //round down
                }

                minHour = Integer.parseInt(minHourString);


            }
        }

        if (minHour == 0) {
            minHour = 9;
        }

        return minHour;
    }

    /**
     * Starts from now plus the allowed delay. The move to the next day, at the minimum hour and
     * minute, depends on the current time, not on the delayed time. It happens if now is past the
     * maximum hour, or if a target is given and its time of day is earlier than now's. Example: at
     * 19:10 with max 18, min 9 and a 3-day delay, the result is the day after the delayed date at
     * 09:00.
     */
    public Date minDate (GregorianCalendar targetDate) {

        GregorianCalendar minimumDate = new GregorianCalendar();
        GregorianCalendar tomorrow = new GregorianCalendar();


        Date twoDays = new Date(minimumDate.getTimeInMillis() + this.allowedScheduleDelay());
        GregorianCalendar twoDaysGreg = new GregorianCalendar();
        twoDaysGreg.setTime(twoDays);

        tomorrow.setTime(twoDays);

        boolean needsIncrement = false;

        if (tomorrow.before(twoDaysGreg)) {
            needsIncrement = true;
        } else {

            //if you went past the end time for today, you can't trigger a call for today either.
            if (minimumDate.get(Calendar.HOUR_OF_DAY) > getMaxHour()) {
                needsIncrement = true;
            } else if (minimumDate.get(Calendar.HOUR_OF_DAY) == getMaxHour() && minimumDate.get(Calendar.MINUTE) > 0) {
                needsIncrement = true;
            }

        }

        if (targetDate != null) {

            if (minimumDate.get(Calendar.HOUR_OF_DAY) > targetDate.get(Calendar.HOUR_OF_DAY) || (minimumDate.get(Calendar.HOUR_OF_DAY) == targetDate.get(Calendar.HOUR_OF_DAY) && minimumDate.get(Calendar.MINUTE) > targetDate.get(Calendar.MINUTE))) {
                needsIncrement = true;
            }
        }

        if (needsIncrement) {
            // Setting DAY_OF_YEAR to one past the delayed day relies on GregorianCalendar's
            // default lenient mode, which rolls a value past the year's last day over into January
            // of the next year.
            tomorrow.set(Calendar.DAY_OF_YEAR, twoDaysGreg.get(Calendar.DAY_OF_YEAR) + 1);
            tomorrow.set(Calendar.HOUR_OF_DAY, this.getMinHour());
            tomorrow.set(Calendar.MINUTE, this.getMinMinute());
        }


        // Seconds and milliseconds are zeroed so that the result matches targets normalised the
        // same way in isValidDate.
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);


        return tomorrow.getTime();

    }

    /**
     * Returns the current time plus 365 days, with seconds and milliseconds cleared. It is the
     * upper bound used by isValidDate.
     */
    public Date maxDate () {
        GregorianCalendar currentDate = new GregorianCalendar();

        currentDate.getTimeInMillis();
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);
        Date thirtyDays = new Date(currentDate.getTimeInMillis() + 60*60*24*365*1000L);

        return thirtyDays;
    }

    /**
     * Lists every half hour from the minimum time to the maximum hour, inclusive. With min 9, min
     * minute 0 and max 18, that gives 19 labels from "9:00 AM" to "6:00 PM". Half steps are exact
     * in float, so the 0.5 comparison holds. Hour 12 shows as "12:00 PM", and a min_hour of "8.5"
     * starts at "8:30 AM".
     */
    public String[] timesStringArray () {
        ArrayList<String> array = new ArrayList<>();
        float start = this.getMinHour();
        float end = this.getMaxHour();

        if (getMinMinute() != 0) {
            start += 0.5;
        }

        while (start <= end) {

            String format = " AM";

            if (start >= 12) {
                format = " PM";
            }

            int intValue = (int) start;



            int hour = intValue % 12;
            if (hour == 0) {
                hour = 12;
            }

            String str = hour + ":" + (start-intValue == 0.5 ? "30": "00") + format; //change if start has .5 added to it
            array.add(str);

            start += 0.5;
        }

        String[] arr = array.toArray(new String[array.size()]);
        return arr;
    }

    /**
     * Changes the caller's targetDate by zeroing its seconds and milliseconds. Both bounds are
     * inclusive. When now is true, minDate gets no target, so the time-of-day comparison against
     * the target is skipped. Otherwise minimumDate is passed to minDate as the time to compare.
     */
    public boolean isValidDate (GregorianCalendar minimumDate, GregorianCalendar targetDate, boolean now) {
        targetDate.set(Calendar.SECOND, 0);
        targetDate.set(Calendar.MILLISECOND, 0);

        boolean validDate = false;

        if (now) {
            validDate = (targetDate.getTimeInMillis() >= this.minDate(null).getTime() && targetDate.getTimeInMillis() <= this.maxDate().getTime());
        } else {
            validDate = (targetDate.getTimeInMillis() >= this.minDate(minimumDate).getTime() && targetDate.getTimeInMillis() <= this.maxDate().getTime());
        }

        return validDate;
    }

    /**
     * Parses a "hh:mm aa" string in the US locale. SimpleDateFormat fills in the epoch date for
     * the missing date fields, so only the time of day in the result is meaningful. Any parse
     * failure returns null.
     */
    public GregorianCalendar getTimeFromString(String stringDate) {
        SimpleDateFormat formatter = new SimpleDateFormat(TIME_FORMAT, Locale.US);

        try {
            Date date = formatter.parse(stringDate);

            GregorianCalendar gregorianCalendar = new GregorianCalendar();

            gregorianCalendar.setTimeInMillis(date.getTime());
            return gregorianCalendar;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Prefers the controller's time zone ID and falls back to the device default when that ID is
     * null or empty.
     */
    public String getTimeZone() {
        String timeZone = controller.getTimeZone();
        if (timeZone == null || timeZone.isEmpty()) {
            timeZone = TimeZone.getDefault().getID();
        }

        return timeZone;
    }

}
