/*
 * Shows an upcoming video consult and gates its start button by time. Setup lets the parent build
 * the views, finds the "start_video" button, disables it, then reads the consult id from the
 * hidden fields. When an id is found, setupUpcomingConsult parses the "when" field and enables the
 * button from ten minutes before the start, and the video auth details for that id are looked up
 * in the screen data. Button text and the caption under it change together, with the caption
 * worded around getPatientTitle.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormTextLabelContainer;
import com.gardafen.members.sdk.views.FormTextLabelTextView;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.json.JSONObject;

public class UpcomingConsultViewController extends BaseViewController {
    /**
     * Consult id from the hidden "consult_id" field, or -1 when there is none.
     */
    public long consultId;
    /**
     * Video auth entry for consultId, or null when the screen data has none.
     */
    public JSONObject videoAuthDetails;
    private CallToActionButton startConsultButton;

    @Override
    public void setupScreenWithData(Screen screen_) {
        // Views must exist before the start button can be looked up in fields.
        super.setupScreenWithData(screen_);

        View view_ = fields.get("start_video");
        if (view_ != null && view_ instanceof CallToActionButton) {
            startConsultButton = (CallToActionButton) view_;
        }

        if (startConsultButton != null) {
            // The button starts disabled, so it stays disabled when no consult id is found or the
            // "when" field is missing or fails to parse.
            disableStartConsultButton();
        }

        consultId = getConsultIdFromHiddenFields();
        Logger.TDLogI(this, "consult_id: " + consultId);

        if (consultId != -1) {
            setupUpcomingConsult();
            videoAuthDetails = getVideoAuthDetails(consultId);
        }
    }

    protected JSONObject getVideoAuthDetails(long consultId_) {
        videoAuthDetails = null;

        // Reads screen_data.video_auth_details.<id>, keyed by the id as a string, e.g. id 1234
        // reads key "1234"; any missing level leaves the result null, and the field is updated as
        // well as returned.
        Object obj_ = screenData.data.get("screen_data");
        if (obj_ != null && obj_ instanceof JSONObject) {
            JSONObject obj2_ = ((JSONObject)obj_).optJSONObject("video_auth_details");
            if (obj2_ != null) {
                videoAuthDetails = obj2_.optJSONObject("" + consultId_);
            }
        }

        return videoAuthDetails;
    }

    protected int getConsultIdFromHiddenFields() {
        int consultId_ = -1;
        // Every hidden field is checked, so if consult_id appears twice the last one wins; the int
        // result widens into the long field.
        for (Field field_ : screenData.hiddenFields) {
            if (field_.name.equals("consult_id")) {
                consultId_ = Misc.parseInt(field_.text);
            }
        }

        return consultId_;
    }

    private void setupUpcomingConsult() {
        DateTime dt = null;
        Field whenField = Field.getFieldByName(screenData.fields, "when");
        if (whenField == null) {
            return;
        }

        try {
            dt = Misc.dateFromPlusRawFormat(whenField.text);
        } catch (Exception e) {
            return;
        }

        if ((dt != null) && (consultId != -1)) {
            long now = System.currentTimeMillis();
            DateTime dtime = new DateTime(now);
            // Whole minutes from now until the start, negative once the start time has passed.
            int mins = Minutes.minutesBetween(dtime, dt).getMinutes();

            // If the consult is more than 10 minutes away, disable the needed buttons,
            // and show helper labels. Otherwise, enable.
            if ((mins - 10) > 0) {
                // E.g. 25 minutes away gives 15 > 0, so disabled; 7 minutes away or 3 minutes past
                // both enable.
                disableStartConsultButton();
            } else if (mins > 0) {
                enableStartConsultButton();
            } else {
                // mins <= 0: the consult is due now or overdue.
                enableStartConsultButton();
            }
        } else if ((dt == null) && (consultId != -1)) {
            // A null parse result still enables the button, unlike a missing field or a parse
            // exception, which return with it disabled.
            enableStartConsultButton();
        }
    }

    private void enableStartConsultButton() {
        if (startConsultButton != null) {
            startConsultButton.setEnabled(true);
            startConsultButton.setText("Begin video visit");
        }
        Field startVideoLabelField = Field.getFieldByName(screenData.fields, "startVideoCaption");
        if (startVideoLabelField != null && startVideoLabelField.view != null) {
            // The patient title is lowercased, so "your" stays "your" and a first name becomes all
            // lower case.
            String text = getPatientTitle().toLowerCase(Locale.ENGLISH) + " consult is scheduled to begin in 10 minutes.";
            View textLabel = startVideoLabelField.view;
            if (textLabel instanceof FormTextLabelContainer) {
                ((FormTextLabelContainer) textLabel).setText(text);
            } else if (textLabel instanceof FormTextLabelTextView) {
                ((FormTextLabelTextView) textLabel).setText(text);
            }
        }
    }

    private void disableStartConsultButton() {
        if (startConsultButton != null) {
            startConsultButton.setEnabled(false);
            startConsultButton.setText("Pending video visit");
        }
        Field startVideoLabelField = Field.getFieldByName(screenData.fields, "startVideoCaption");
        if (startVideoLabelField != null && startVideoLabelField.view != null) {
            // Here the title is used as is, e.g. "enter your video visit".
            String text = "You will be able to enter " + getPatientTitle() + " video visit 10 minutes before it's scheduled to start.";
            View textLabel = startVideoLabelField.view;
            if (textLabel instanceof FormTextLabelContainer) {
                ((FormTextLabelContainer) textLabel).setText(text);
            } else if (textLabel instanceof FormTextLabelTextView) {
                ((FormTextLabelTextView) textLabel).setText(text);
            }
        }
    }

    private String getPatientTitle() {
        String patient = "";

        // Get the title for the patient.
        String firstName = null;
        Field firstNameField = Field.getFieldByName(screenData.hiddenFields, "first_name");
        if (firstNameField != null) {
            firstName = firstNameField.text;
        }

        // Determine if the patient/consult is 'your' or '[firstname]'s.
        Field hiddenMemberIdField = Field.getFieldByName(screenData.hiddenFields, "member_id");
        // Without a member_id hidden field the title stays empty.
        if (hiddenMemberIdField != null) {
            int consultMemberId = Misc.parseInt(hiddenMemberIdField.text);
            // "your" is used when the current user's member ID matches or no first name
            // exists. Otherwise the first name plus "'s" is used.
            if (((ApiInstance.currentUser != null) && (ApiInstance.currentUser.getMemberID() == consultMemberId)) || firstName == null) {
                patient = "your";
            } else {
                patient = firstName + "'s";
            }
        }

        return patient;
    }
}
