/*
 * Builds a message summary from a JSON object: it reads the consultation id, subject, message id
 * and viewed flag, plus an optional latest message and thread count, and parses the update time.
 * The update time is shown by age: time of day if it is on today's local date, the weekday name if
 * it is within the last seven days, otherwise month/day/two-digit year. If a required key is
 * missing, parsing stops and the JSONException is logged. Fields not yet reached keep their
 * defaults, and null input leaves every field at its default.
 */
package com.gardafen.members.sdk.data;

import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Holds data for GardafenMessages
 */
public final class TDMessage {
    public JSONObject rawData; //The raw data

    public String updatedAt = ""; //Date in raw format
    public DateTime updatedAtClean; //The date object created from the raw format
    public String updatedAtCleanStr; //The date in clean string format
    public String latestMessage = ""; //The body of the last message
    public String subject = ""; //The subject of the message
    public String consultationID = ""; //The consultation id
    public boolean viewed = false; //If the message is viewed
    public String messageID = ""; //The message ID
    public int numThreads = 0;

    public TDMessage(JSONObject obj)
    {
        if (obj != null)
        {
            try
            {
                rawData = obj;
                consultationID = rawData.getString("consultation_id");
                updatedAt = rawData.getString("updated_at");
                updatedAtClean = Misc.dateTimeFromRawFormatMCV2(updatedAt);

                DateTime now = new DateTime();
                // The check compares calendar dates, not a 24-hour window, so a message from late
                // yesterday falls through to the weekday branch.
                if (now.toLocalDate().equals(updatedAtClean.toLocalDate())) {
                    updatedAtCleanStr = sameDayDateFormat();
                } else if (now.minusDays(7).isBefore(updatedAtClean)) {
                    updatedAtCleanStr = sameWeekDateFormat();
                }else {
                    updatedAtCleanStr = shortDateFormat();
                }

                latestMessage = rawData.optString("latest_message");
                subject = rawData.getString("subject");
                messageID = rawData.getString("message_id");
                viewed = rawData.getBoolean("viewed");
                // The count is read as a string and parsed, so a value that is not a number leaves
                // numThreads at 0 instead of aborting the whole parse.
                if(rawData.has("thread_count")){
                    try {
                        numThreads = Integer.parseInt(rawData.getString("thread_count"));
                    }catch(NumberFormatException err){
                        // keep the default thread count
                    }
                }
            }
            catch (JSONException e)
            {
                Logger.TDLogE(this, "Error parsing TD Message " + e.getMessage());
            }
        }
    }

    @Override
    public String toString() {
        return "TDMessage{" +
                "rawData=" + rawData +
                ", subject='" + subject + '\'' +
                ", latestMessage='" + latestMessage + '\'' +
                '}';
    }

    private String shortDateFormat() {
        StringBuilder builder = new StringBuilder();
        // Month and day are zero-padded: month 3, day 5 gives "03/05/" followed by the last two
        // characters of the year text.
        if (updatedAtClean.getMonthOfYear() < 10) {
            builder.append("0");
        }
        builder.append(updatedAtClean.getMonthOfYear());
        builder.append("/");

        if (updatedAtClean.getDayOfMonth() < 10) {
            builder.append("0");
        }
        builder.append(updatedAtClean.getDayOfMonth());
        builder.append("/");
        builder.append(updatedAtClean.year().getAsShortText().substring(2));

        return builder.toString();

    }

    /**
     * Converts to a 12-hour clock: hour 0 becomes 12 AM, 12 stays 12 PM, 13:05 becomes "1:05 PM",
     * and a single-digit minute gets a leading zero.
     */
    private String sameDayDateFormat() {
        int hour = updatedAtClean.getHourOfDay();
        String meridiem;
        if (updatedAtClean.getHourOfDay() > 11) {
            hour = hour - 12;
            meridiem = "PM";
        } else {
            meridiem = "AM";
        }

        if (hour == 0) {
            hour = 12;
        }

        String minutes = String.valueOf(updatedAtClean.getMinuteOfHour());
        if (minutes.length() == 1) {
            minutes = "0" + minutes;
        }

        return hour + ":" + minutes + " " + meridiem;
    }

    private String sameWeekDateFormat() {
        // Joda-Time gives the full day name in the default locale.
        return updatedAtClean.dayOfWeek().getAsText();
    }
}
