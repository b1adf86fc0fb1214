/*
 * Lets the user fetch temperature readings from the Kinsa thermometer app, shows them as an HTML
 * list, and attaches them to outgoing requests. The readings are a JSON string in the static
 * kinsaData field, and this class never fills it, only clears it. setupScreenWithData finds up to
 * four views by field key, calls refreshFields and wires the two buttons. refreshFields switches
 * the views between a default state (no data) and a data state, and it runs again on every resume.
 * openKinsaApp checks the installed app's version, then sends an intent for data. onStop clears
 * the data, and addParamsToUrlRequest sends whatever data is present.
 */
package com.gardafen.members.sdk.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.HTMLTextField;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public final class KinsaViewController extends BaseViewController {

    /**
     * Static, so every instance shares it. When it is non-null, refreshFields shows the data
     * state, and the text is read as a JSON object with an "entries" array. This class only ever
     * sets it to null: on stop, on confirmed delete, and on parse failure.
     */
    public static String kinsaData;
    /**
     * Null until the get button is first clicked. setFieldsDefault skips restoring the label while
     * it is null, so the label it restores is the one captured at click time.
     */
    private String defaultGetKinsaButtonTitle;
    /**
     * Each of these views is null when the screen has no field under its key, which is why every
     * use checks first.
     */
    private View getKinsaDataButton;
    private View deleteKinsaDataButton;
    private View kinsaDataTextField;
    private View kinsaHelpTextField;

    @Override
    public void setupScreenWithData(Screen data) {
        super.setupScreenWithData(data);
        // Views are looked up by key before refreshFields, so the first refresh already sees
        // whichever of them exist.
        deleteKinsaDataButton = fields.get("delete_kinsa_data_button");
        getKinsaDataButton = fields.get("get_kinsa_data_button");
        kinsaDataTextField = fields.get("kinsa_data_text");
        kinsaHelpTextField = fields.get("kinsa_help_text");
        refreshFields();

        if (getKinsaDataButton != null) {
            getKinsaDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title is taken from the button's Field, not from its visible text, so a
                    // label later replaced with the retrieve-again text is not captured as the
                    // default.
                    if (getKinsaDataButton instanceof FieldValueHandler) {
                        Field kinsaButtonField = ((FieldValueHandler)getKinsaDataButton).getField();
                        if (kinsaButtonField != null) {
                            defaultGetKinsaButtonTitle = kinsaButtonField.title;
                        }
                    }
                    // The spinner runs for a fixed 500 ms, whether or not the other app actually
                    // opens.
                    if (getKinsaDataButton instanceof CallToActionButton) {
                        CallToActionButton ctaButton = (CallToActionButton)getKinsaDataButton;
                        ctaButton.startActivityIndicatorView();
                        getKinsaDataButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CallToActionButton ctaButton = (CallToActionButton)getKinsaDataButton;
                                ctaButton.stopActivityIndicatorView();
                            }
                        }, 500);
                    }
                    openKinsaApp();
                }
            });
        }
        if (deleteKinsaDataButton != null) {
            deleteKinsaDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteKinsaDataConfirmationDialog();
                }
            });
        }
    }

    /**
     * Builds a one-button confirmation alert plus a platform Cancel button. The action colour
     * comes from the get button's Field, or else from the top controller's bar colour. On confirm,
     * the data is cleared and the views are refreshed only after the alert has finished
     * dismissing.
     */
    private void showDeleteKinsaDataConfirmationDialog() {
        ArrayList<Field> actionButtons = new ArrayList<>();
        Field deleteKinsaDataButtonField = new Field();
        deleteKinsaDataButtonField.title = getDeleteKinsaDataAlertButton();
        String buttonColor = null;
        if (getKinsaDataButton instanceof FieldValueHandler) {
            Field kinsaButtonField = ((FieldValueHandler)getKinsaDataButton).getField();
            if (kinsaButtonField != null) {
                buttonColor = kinsaButtonField.color;
            }
        }
        if (buttonColor == null) {
            buttonColor = navigationController.getTopController().screenData.barColor;
        }
        deleteKinsaDataButtonField.color = buttonColor;
        deleteKinsaDataButtonField.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
                    @Override
                    public void onAlertViewDismissed() {
                        kinsaData = null;
                        refreshFields();
                    }
                });
            }
        };
        actionButtons.add(deleteKinsaDataButtonField);
        activity.showAlertView(getDeleteKinsaDataAlertTitle(), null,
                null, activity.getResources().getString(android.R.string.cancel), actionButtons, false, null);
    }

    /**
     * A value placed in kinsaData while another activity was in front becomes visible when this
     * screen resumes.
     */
    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        refreshFields();
    }

    /**
     * With no data, the default state is shown; otherwise the delete button and data list appear,
     * the help text is hidden and the get button is relabelled.
     */
    private void refreshFields() {
        if (kinsaData == null) {
            setFieldsDefault();
        } else {
            if (deleteKinsaDataButton != null) {
                deleteKinsaDataButton.setVisibility(View.VISIBLE);
            }
            if (kinsaDataTextField != null) {
                displayKinsaData();
            }
            if (kinsaHelpTextField != null) {
                kinsaHelpTextField.setVisibility(View.GONE);
            }
            if (getKinsaDataButton != null && getKinsaDataButton instanceof CallToActionButton) {
                ((CallToActionButton)getKinsaDataButton).setText(getRetrieveDataAgainString());
            }
        }
    }

    /**
     * Default state: delete button and data list hidden, help text shown, and the captured default
     * label restored if one exists.
     */
    private void setFieldsDefault() {
        if (deleteKinsaDataButton != null) {
            deleteKinsaDataButton.setVisibility(View.GONE);
        }
        if (kinsaDataTextField != null) {
            kinsaDataTextField.setVisibility(View.GONE);
        }
        if (kinsaHelpTextField != null) {
            kinsaHelpTextField.setVisibility(View.VISIBLE);
        }
        if (getKinsaDataButton != null && getKinsaDataButton instanceof CallToActionButton && defaultGetKinsaButtonTitle != null) {
            ((CallToActionButton)getKinsaDataButton).setText(defaultGetKinsaButtonTitle);
        }
    }

    /**
     * The label getters share one pattern: the value comes from the "screen_data" JSONObject in
     * screenData.data. optString returns "" for a missing key, and an empty result falls back to
     * the built-in text, as does a missing or non-JSONObject screen_data.
     */
    private String getRetrieveDataAgainString() {
        String str = "Retrieve Kinsa data again";
        Object screenDataString = screenData.data.get("screen_data");
        if (screenDataString != null && screenDataString instanceof JSONObject) {
            JSONObject obj = (JSONObject)screenDataString;
            str = obj.optString("update_kinsa_data_text");
            if (str.isEmpty()) {
                str = "Retrieve Kinsa data again";
            }
        }
        return str;
    }

    private String getDeleteKinsaDataAlertTitle() {
        String str = "Are you sure?";
        Object screenDataString = screenData.data.get("screen_data");
        if (screenDataString != null && screenDataString instanceof JSONObject) {
            JSONObject obj = (JSONObject)screenDataString;
            str = obj.optString("delete_kinsa_data_alert_title");
            if (str.isEmpty()) {
                str = "Are you sure?";
            }
        }
        return str;
    }

    private String getDeleteKinsaDataAlertButton() {
        String str = "Delete Kinsa Data";
        Object screenDataString = screenData.data.get("screen_data");
        if (screenDataString != null && screenDataString instanceof JSONObject) {
            JSONObject obj = (JSONObject)screenDataString;
            str = obj.optString("delete_kinsa_data_alert_button");
            if (str.isEmpty()) {
                str = "Delete Kinsa Data";
            }
        }
        return str;
    }

    private String getUpdateKinsaAppAlertTitle() {
        String str = "Kinsa needs to be updated";
        Object screenDataString = screenData.data.get("screen_data");
        if (screenDataString != null && screenDataString instanceof JSONObject) {
            JSONObject obj = (JSONObject)screenDataString;
            str = obj.optString("update_kinsa_app_alert_title");
            if (str.isEmpty()) {
                str = "Kinsa needs to be updated";
            }
        }
        return str;
    }

    /**
     * Unlike the other getters, the fallback is built after the lookup, so both a missing and an
     * empty configured message get the text that names the display brand.
     */
    private String getUpdateKinsaAppAlertMessage() {
        String str = "";
        Object screenDataString = screenData.data.get("screen_data");
        if (screenDataString != null && screenDataString instanceof JSONObject) {
            JSONObject obj = (JSONObject)screenDataString;
            str = obj.optString("update_kinsa_app_alert_message");
        }
        if (str.isEmpty()) {
            str = "Please update the Kinsa app so it's compatible with the " + ApiInstance.activityHelper.getDisplayBrand() + " app";
        }
        return str;
    }

    private String getUpdateKinsaAppAlertButton() {
        String str = "Update Kinsa App";
        Object screenDataString = screenData.data.get("screen_data");
        if (screenDataString != null && screenDataString instanceof JSONObject) {
            JSONObject obj = (JSONObject)screenDataString;
            str = obj.optString("update_kinsa_app_alert_button");
            if (str.isEmpty()) {
                str = "Update Kinsa App";
            }
        }
        return str;
    }

    private String getUpdateKinsaAppAlertCancelButton() {
        String str = "Not Now";
        Object screenDataString = screenData.data.get("screen_data");
        if (screenDataString != null && screenDataString instanceof JSONObject) {
            JSONObject obj = (JSONObject)screenDataString;
            str = obj.optString("update_kinsa_app_alert_cancel_button");
            if (str.isEmpty()) {
                str = "Not Now";
            }
        }
        return str;
    }

    @Override
    public void onStop() {
        // Leaving the screen discards any fetched readings, so they are not sent by later
        // requests.
        kinsaData = null;
    }

    /**
     * Renders the readings into the text field. An empty entries array is thrown as an exception
     * so it takes the same error path as bad JSON.
     */
    private void displayKinsaData() {
        String kinsaDataHtml = "";
        try {
            JSONArray entries = (new JSONObject(kinsaData)).getJSONArray("entries");
            ArrayList<KinsaEntry> parsedEntries = new ArrayList<>();
            if (entries.length() == 0) {
                throw new Exception("no kinsa entries");
            }
            parseKinsaEntries(entries, parsedEntries);
            kinsaDataHtml += "<b>Kinsa Data:</b><ul>";

            // Shows at most the first nine entries, newest first. With 5 entries, all 5 are listed
            // and neither branch below adds anything.
            int i = 0;
            while (true) {
                if (i >= 9 || i == parsedEntries.size()) {
                    break;
                }
                KinsaEntry entry = parsedEntries.get(i);
                kinsaDataHtml += "<li>" + entry.degreesFormatted + "&deg;&nbsp;-&nbsp;" + entry.formattedTimestamp + "</li>";
                i++;
            }
            // With exactly 10 entries the tenth is listed too. With 12 entries, nine are listed
            // and then "3 more entries since" the date of the oldest one, which is last after the
            // sort.
            if (parsedEntries.size() == 10) {
                KinsaEntry entry = parsedEntries.get(9);
                kinsaDataHtml += "<li>" + entry.degreesFormatted + "&deg;&nbsp;-&nbsp;" + entry.formattedTimestamp + "</li>";
            } else if (parsedEntries.size() > 10) {
                kinsaDataHtml += "<li>" + (parsedEntries.size() - 9) + " more entries since " + parsedEntries.get(parsedEntries.size() - 1).timestamp.toString(DateTimeFormat.forPattern("MM/dd/YY")) + "</li>";
            }
            kinsaDataHtml += "</ul>";
            ((HTMLTextField)kinsaDataTextField).setHtmlData(kinsaDataHtml);
            kinsaDataTextField.post(new Runnable() {
                @Override
                public void run() {
                    kinsaDataTextField.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            Logger.TDLogE(this, "Unable to load Kinsa data: " + e.getMessage());
            activity.showError("Error: Unable to load Kinsa data");
            kinsaData = null;
            kinsaDataTextField.post(new Runnable() {
                @Override
                public void run() {
                    setFieldsDefault();
                }
            });
        }
    }

    /**
     * Converts each reading from Celsius to Fahrenheit: 37.0 becomes 37.0 × 1.8 + 32 = 98.6,
     * formatted as "98.6" with one decimal in the default locale. The timestamp string is parsed
     * by Joda DateTime. Any malformed entry throws and aborts the whole parse.
     */
    private void parseKinsaEntries(JSONArray entries, ArrayList<KinsaEntry> parsedEntries) throws Exception {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            double degreesC = entry.getDouble("degreesCelsius");
            double degreesF = (degreesC * 1.8d) + 32.0d;
            DateTime timestamp = new DateTime(entry.getString("timestamp"));
            parsedEntries.add(new KinsaEntry(String.format("%.1f", degreesF), timestamp, timestamp.toString(DateTimeFormat.forPattern("MM/dd/YY h:mm aa"))));
        }
        // Sorting uses KinsaEntry.compareTo, which orders newest first.
        Collections.sort(parsedEntries);
    }

    /**
     * Checks the installed app's version before requesting data. If the version check throws (for
     * example, the package is not installed), the error is only logged and updateRequired stays
     * false. The intent is then still sent, and a missing app ends in the
     * ActivityNotFoundException branch.
     */
    private void openKinsaApp() {
        boolean updateRequired = false;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getResources().getString(R.string.kinsa_package_name), 1);
            // keep only digits and dots of the installed version name
            String filteredVersion = "";
            for (int i = 0; i < pInfo.versionName.length(); i++) {
                char currChar = pInfo.versionName.charAt(i);
                // Each character is tested on its own against a digit-or-dot pattern, so
                // "5.3.1-beta" becomes "5.3.1".
                if (Character.toString(currChar).matches("^[0-9]|[.]")) {
                    filteredVersion = filteredVersion + currChar+ "";
                }
            }
            // A positive result is treated as the installed version being older than 5.4.0, which
            // blocks the request and shows the update alert.
            int comp = Misc.versionCompare("5.4.0", filteredVersion);
            if (comp > 0) {
                updateRequired = true;
            }
            Logger.TDLogI(this, "kinsa app version: " + filteredVersion + ", is outdated: " + updateRequired);
        } catch (Exception e) {
            Logger.TDLogE(this, "error checking kinsa app version " + e.getMessage());
        }
        if (updateRequired) {
            showKinsaNeedsUpdateError();
            return;
        }
        // Every "com." is removed from this app's package name, so "com.example.app" gives
        // "example.app.intent.action.DATA_RECEIVED". This string is passed as the "action" extra.
        String actionBody = activity.getPackageName().replace("com.", "") + ".intent.action.DATA_RECEIVED";
        Intent i = new Intent(activity.getResources().getString(R.string.kinsa_request_intent_action));
        i.putExtra("version", "1.0");
        i.putExtra("action", actionBody);
        try {
            activity.startActivity(i);
            // Set only when startActivity returned without throwing.
            mainAct.doNotShowPinPrompt = true;
        } catch (ActivityNotFoundException e) {
            activity.showError("Error: Unable to open Kinsa app");
        }
    }

    /**
     * Mirrors the delete confirmation, with the same colour fallback. Confirming opens the store
     * listing for the Kinsa package once the alert has dismissed.
     */
    private void showKinsaNeedsUpdateError() {
        ArrayList<Field> actionButtons = new ArrayList<>();
        Field updateKinsaAppButtonField = new Field();
        updateKinsaAppButtonField.title = getUpdateKinsaAppAlertButton();
        String buttonColor = null;
        if (getKinsaDataButton instanceof FieldValueHandler) {
            Field kinsaButtonField = ((FieldValueHandler)getKinsaDataButton).getField();
            if (kinsaButtonField != null) {
                buttonColor = kinsaButtonField.color;
            }
        }
        if (buttonColor == null) {
            buttonColor = navigationController.getTopController().screenData.barColor;
        }
        updateKinsaAppButtonField.color = buttonColor;
        updateKinsaAppButtonField.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
                    @Override
                    public void onAlertViewDismissed() {
                        Misc.launchPlayStore(activity, activity.getResources().getString(R.string.kinsa_package_name));
                    }
                });
            }
        };
        actionButtons.add(updateKinsaAppButtonField);
        activity.showAlertView(getUpdateKinsaAppAlertTitle(), null,
                getUpdateKinsaAppAlertMessage(), getUpdateKinsaAppAlertCancelButton(), actionButtons, false, null);
    }

    @Override
    public void addParamsToUrlRequest(URLRequest request) {
        super.addParamsToUrlRequest(request);
        if (kinsaData != null && !kinsaData.isEmpty()) {
            request.params.put("kinsa_data", kinsaData);
        }
    }

    /**
     * One parsed reading: the formatted Fahrenheit value, the parsed time, and the display text of
     * that time.
     */
    private class KinsaEntry implements Comparable {
        String degreesFormatted;
        DateTime timestamp;
        String formattedTimestamp;

        KinsaEntry(String degreesFormatter, DateTime timestamp, String formattedTimestamp) {
            this.degreesFormatted = degreesFormatter;
            this.timestamp = timestamp;
            this.formattedTimestamp = formattedTimestamp;
        }

        @Override
        public int compareTo(Object other) {
            DateTime otherTime = ((KinsaEntry)other).timestamp;
            return otherTime.compareTo(this.timestamp);
        }
    }
}
