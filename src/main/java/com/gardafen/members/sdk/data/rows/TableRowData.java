/*
 * Holds the display data for one list row, taken either from a raw JSON object or from a
 * TDMessage. Every constructor takes the brand color from the controller's screen bar color and
 * reads an optional accessibility label from the JSON. The constructors differ in what else they
 * derive. The message-cell constructor also reads the viewed, expanded, thumbnail and sender
 * values and parses action fields out of the JSON, while the others keep only labels and raw data.
 * Most flags are public and are meant to be set by the caller after construction.
 */
package com.gardafen.members.sdk.data.rows;

import android.text.Spannable;
import android.text.SpannableString;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDMessage;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.ScreenParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TableRowData {
    /**
     * These identifiers start at -1 until a caller assigns them.
     */
    public int memberID = -1;
    public int attachmentID = -1;
    public int storedImageID = -1;
    public int storedImageID2 = -1;
    public String nameLabel;
    public Spannable subLabel;
    public Spannable subLabelLower;
    public String rightLabel;
    public JSONObject rawData;
    public boolean isBranded;

    // Display times in 24hr format; default is 12hr.
    public boolean is24hr;


    public Action cellAction;
    public boolean enabled = true;
    public boolean viewed = false;
    public boolean disableEllipsize = false;
    public boolean hideBottomDivider = false;

    public boolean hideFromPrinting = false;

    public String messageSenderLabel;
    public TDMessage tdMessage;


    public boolean useHTMLBody = false;
    public boolean showCarrot = true;
    public boolean expanded = false;


    public String brandColor;
    public String thumbnail;


    public boolean useMessageCell = false;
    public boolean doNotAddView = false;
    public boolean useMessageHeaderExtraCell = false;


    public ArrayList<Field> messageActionFields = new ArrayList<>();


    public int rowIndex = -1; // -1 is default, index of this row in the list of data models;
    public String accessibilityLabel;

    /**
     * rawData must be either a TDMessage or a JSONObject; any other type fails on the cast.
     * subLabelLower must not be null, because its text is read before any other check.
     */
    public TableRowData(String nameLabel, Spannable  subLabel, Spannable subLabelLower, Object rawData, boolean useMessageCell, BaseViewController controller) {
        this.nameLabel = nameLabel;
        this.brandColor = controller.screenData.barColor;

        // The incoming subLabel is wrapped in a new SpannableString, so this row holds a separate
        // object from the one the caller passed in.
        this.subLabel = new SpannableString(subLabel);

        // For a message, the JSON comes from the message's own rawData, and the message is kept in
        // tdMessage as well, so later code can use either one.
        if (rawData instanceof TDMessage) {
            this.rawData = ((TDMessage)rawData).rawData;
            this.tdMessage = (TDMessage)rawData;
        }
        else {
            this.rawData = (JSONObject) rawData;
        }


        this.useMessageCell = useMessageCell;

        // An empty lower label becomes a single space, so "" is stored as " ". A label that is
        // already non-empty is kept as it is.
        if (subLabelLower.toString().isEmpty()) {
            subLabelLower = new SpannableString(" ");
        }

        // Falls back to "Gardafen" only when the key is absent.
        this.messageSenderLabel = this.rawData.optString("latest_message_sender", "Gardafen");
        this.subLabelLower = subLabelLower;


        // optBoolean and optString give false and "" when a key is missing, so a row without these
        // keys shows as not viewed, collapsed, and with an empty thumbnail.
        this.viewed = this.rawData.optBoolean("viewed", false);
        this.expanded = this.rawData.optBoolean("expanded", false);
        this.thumbnail = this.rawData.optString("thumbnail");


        // The list is cleared before parsing, so it holds only fields from this row's JSON. A
        // JSONException is logged and construction still finishes, and the accessibility label is
        // still read afterwards.
        if (this.rawData.has("message_action_fields")) {

            messageActionFields.clear();

            try {
                JSONArray jsonActionFields = this.rawData.getJSONArray("message_action_fields");
                ScreenParser.parseFields(messageActionFields, jsonActionFields, false, controller.screenData, null);
            } catch (JSONException e) {
                Logger.TDLogE(this, "Failed to parse action fields.");
            }
        }


        checkAccessibilityLabel(this.rawData);


    }

    /**
     * The Spannable is stored as passed, without a copy, and the message-related fields keep their
     * defaults.
     */
    public TableRowData(String nameLabel, Spannable subLabel, JSONObject rawData, BaseViewController controller) {
        this.nameLabel = nameLabel;
        this.subLabel = subLabel;
        this.rawData = rawData;
        this.brandColor = controller.screenData.barColor;
        checkAccessibilityLabel(this.rawData);
    }


    public TableRowData(String nameLabel, String subLabel, JSONObject rawData, BaseViewController controller) {

        this.nameLabel = nameLabel;
        this.subLabel = new SpannableString(subLabel);
        this.rawData = rawData;
        this.brandColor = controller.screenData.barColor;


        // A subject that contains the doctor-note phrase anywhere switches the row to the message
        // cell layout. A missing subject reads as "" and leaves the default layout.
        String messageSubject = rawData.optString("subject", "");
        if (messageSubject.contains("A note from your doctor:")) {
            this.useMessageCell = true;
        }

        checkAccessibilityLabel(this.rawData);

    }

    /**
     * Only the raw data, brand color and accessibility label are set; the name and sub labels stay
     * null.
     */
    public TableRowData(JSONObject rawData, BaseViewController controller) {
        this.rawData = rawData;
        this.brandColor = controller.screenData.barColor;

        checkAccessibilityLabel(this.rawData);

    }

    /**
     * The label is read only when cell_data holds an accessibility object. If that object has no
     * "label" key, getString throws, the trace is printed, and accessibilityLabel keeps its
     * earlier value, which is null during construction.
     */
    private void checkAccessibilityLabel(JSONObject rawData) {
        if (rawData.has("cell_data")) {

            try {
                JSONObject celldata = rawData.getJSONObject("cell_data");

                if (celldata.has("accessibility")) {
                    this.accessibilityLabel = celldata.getJSONObject("accessibility").getString("label");
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Never returns null: an unset label is returned as "", so callers can hand the result
     * straight to view code.
     */
    public String getAccessibilityLabel() {
        if (this.accessibilityLabel == null) {
            return "";
        }
        else {
            return this.accessibilityLabel;
        }
    }

    @Override
    public String toString() {
        return "TableRowData{" +
                "useHTMLBody=" + useHTMLBody +
                ", nameLabel='" + nameLabel + '\'' +
                ", rawData=" + rawData +
                ", messageSenderLabel='" + messageSenderLabel + '\'' +
                ", useMessageCell=" + useMessageCell +
                ", useMessageHeaderExtraCell=" + useMessageHeaderExtraCell +
                ", subLabel=" + subLabel +
                ", subLabelLower=" + subLabelLower +
                '}';
    }
}
