/*
 * Sets up the settings landing screen and its dialogs. During setup it retitles the PIN field by
 * fingerprint support, may append a demo mode field in non-production builds, lets the parent
 * build the views, then binds the demo and rate buttons and writes the version label. isDemoMode
 * mirrors the "demo_mode_enabled" preference; the demo dialog flips both and calls
 * updateDemoButton to refresh the ON/OFF label. The rate dialog turns each choice into an Action
 * passed to handleAction.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.SettingsButton;

public final class SettingsLandingViewController extends BaseViewController {

    private Field pinTid;       //keeps track of pinTouchIdButton
    /**
     * View built for the demo mode field, found by name after the parent setup; null when that
     * field is absent or not a SettingsButton, in which case updateDemoButton does nothing.
     */
    private SettingsButton demoModeButton;
    /**
     * In-memory copy of the demo mode preference, read during setup and flipped by the dialog
     * toggle.
     */
    private boolean isDemoMode;

    /**
     * Sets up the SettingsLandingViewController's screen with the given data
     *
     * @param screen_ Screen object containing the data to setup the screen with
     */
    @Override
    public void setupScreenWithData(Screen screen_) {
        pinTid = Field.getFieldByName(screen_.fields, "pinTouchIdButton");   //keep track of this field separately since we need to keep changing it
        if (pinTid != null) {
            if (Misc.canUseFingerprintSI(activity)) {
                pinTid.title = "Fingerprint & PIN";
            } else {
                pinTid.title = "PIN";
            }
        }

        Field demoModeField = Field.getFieldByName(screen_.fields, "demoModeButton");
        // The demo field is added only when the screen data does not already define one, the build
        // is not marked production and Misc.isBestDoctors is false; the stored preference is read
        // first so the label starts in the saved state.
        if (demoModeField == null && !mainAct.getResources().getBoolean(R.bool.isProduction) && !Misc.isBestDoctors(mainAct)) {
            isDemoMode = ApiInstance.getPref("demo_mode_enabled", false);
            addDemoModeButton();
        }

        super.setupScreenWithData(screen_);

        // The parent setup fills the fields map with views by field name; the demo button is kept
        // only when its view is a SettingsButton.
        if (fields.containsKey("demoModeButton") && fields.get("demoModeButton") instanceof SettingsButton) {
            demoModeButton = (SettingsButton) fields.get("demoModeButton");
        }

        // update the demo mode button
        updateDemoButton();

        // Set version information
        View view_ = fields.get("versionLabel");
        if (view_ != null && view_ instanceof FormTextLabelTextView) {
            String extraInfo = "";

            // Build code and server URL are appended only outside production and outside SDK mode,
            // giving "Version <name> (<code>) - <server URL>"; otherwise the label is just
            // "Version <name>".
            if (!mainAct.getResources().getBoolean(R.bool.isProduction) && !Misc.isSdk()) {
                extraInfo = " (" + activity.getBuildVersionCode() + ") - " + GardafenAPI.tasBaseUrl;
            }

            ((FormTextLabelTextView) view_).setText("Version " + activity.getBuildVersionName(mainAct) + extraInfo);
        }

        // Get a reference to any sort of "Rate Gardafen"-like button.
        Field rateButtonField = Field.getFieldByName(screen_.fields, "rateButton");
        // The listener is attached only when the rate field has a SettingsButton view.
        if (rateButtonField != null && rateButtonField.view != null && rateButtonField.view instanceof SettingsButton) {
            rateButtonField.setOnActionListener(new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field_) {
                    rateGardafenButtonPressed();
                }
            });
        }
    }

    private void updateDemoButton() {

        if (demoModeButton == null) {
            return;
        }

        // The click handler is reassigned on every refresh, so calling this after each toggle
        // keeps the button bound to demoModeButtonPressed.
        demoModeButton.getField().clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field_) {
                demoModeButtonPressed();
            }
        };

        int color = ColorUtils.colorForColorString(mainAct, "lightGray");
        // Both states use the same light gray colour; only the text changes.
        if (isDemoMode) {
            demoModeButton.updateRightLabel("ON", color, true);
        } else {
            demoModeButton.updateRightLabel("OFF", color, true);
        }
    }

    private void addDemoModeButton() {
        // The last-field marker moves from the current last field to the new demo field, so only
        // the new field carries it; with no fields there is nothing to clear.
        if (screenData.fields.size() > 0) {
            Field lastField = screenData.fields.get(screenData.fields.size() - 1);

            if (lastField != null) {
                if (lastField.params.contains("TDFieldOptionIsLast")) {
                    lastField.params.remove("TDFieldOptionIsLast");
                }
            }
        }

        Field demoModeField = new Field();
        demoModeField.params.add("TDFieldOptionIsLast");
        demoModeField.name = "demoModeButton";
        demoModeField.title = "Demo Mode";
        demoModeField.type = "settingsButton";

        // The new field points back at the screen data it is appended to.
        demoModeField.screen = screenData;
        screenData.fields.add(demoModeField);
    }

    private void demoModeButtonPressed () {

        Dialog dialog_ = mainAct.createOptionsDialog();
        dialog_.show();

        TextView title_ = (TextView) dialog_.findViewById(R.id.dialog_title);

        // The dialog shows the current server and signed-in username; with no current user the
        // username is empty.
        String serverInfo = "Server: " + GardafenAPI.tasBaseUrl;
        String username = "";

        if (ApiInstance.data.currentUser() != null) {
            username = ApiInstance.data.currentUser().getUsername();
        }

        // Final copy so the share click listener can capture it.
        final String fUserName = username;

        title_.setText("Share the below params with someone using the Video Demo App.\n\n" + serverInfo + "\nUsername: " + username);
        title_.setGravity(Gravity.CENTER_HORIZONTAL);

        // The toggle label names the opposite of the current state: "Turn ON" while demo mode is
        // off.
        String demoLabel = "Turn " + (!isDemoMode ? "ON" : "OFF");

        TextView cancelButton = (TextView) dialog_.findViewById(R.id.dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainAct.dismissOptionsDialog();
            }
        });

        RadioGroup radioGroup = (RadioGroup) dialog_.findViewById(R.id.dialog_radio_group);

        RadioButton demoModeToggle = Misc.createRadioButton(mainAct);
        demoModeToggle.setText(demoLabel);
        demoModeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();

                // Set the pref here.
                isDemoMode = !isDemoMode;
                // The flipped value is stored so the next setup reads it back, then the settings
                // row label is refreshed.
                ApiInstance.setPref("demo_mode_enabled", isDemoMode);
                updateDemoButton();
            }
        });
        radioGroup.addView(demoModeToggle);

        RadioButton sendToButton = Misc.createRadioButton(mainAct);
        sendToButton.setText("Send Demo Credentials");
        sendToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss the options dialog
                mainAct.dismissOptionsDialog();

                // The deep link carries the server and the username, with the username URL-encoded
                // through Uri.encode.
                String deepLink = "teladocdemo://demo/?server=" + GardafenAPI.tasBaseUrl + "&username=" + Uri.encode(fUserName);

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, deepLink);
                // The system chooser lets the user pick any app that accepts plain text.
                mainAct.startActivity(Intent.createChooser(shareIntent, "Send Demo Credentials"));
            }
        });
        radioGroup.addView(sendToButton);
    }

    @Override
    public void onActivityResumed() {
        // Parent resume handling runs first, then the screen is refreshed from its current data.
        super.onActivityResumed();

        // update view to reflect TouchID/FingerprintSI
        update(screenData);
    }

    /**
     * Presents a dialog to the user, asking for whether they'd like to go to the App Store, or send
     * the user to the "Q&A" page about why the user hasn't rated Gardafen.
     */
    private void rateGardafenButtonPressed() {
        final Dialog dialog_ = mainAct.createOptionsDialog();
        dialog_.show();

        final TextView title_ = (TextView) dialog_.findViewById(R.id.dialog_title);
        title_.setText("Are you loving " + ApiInstance.activityHelper.getDisplayBrand() + "?");

        TDFont.setFont(title_, TDFonts.mediumFont().withMediumBodySize(mainAct));

        TextView cancelButton = (TextView) dialog_.findViewById(R.id.dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainAct.dismissOptionsDialog();
            }
        });

        RadioGroup radioGroup = (RadioGroup) dialog_.findViewById(R.id.dialog_radio_group);

        // Each of the three options dismisses the dialog before dispatching its Action through
        // handleAction: the first with type "gardafenAppStore", the other two as screen actions
        // naming SettingsRateQuestions and SettingsRateNotReally.
        RadioButton visushcFemale = Misc.createRadioButton(mainAct);
        visushcFemale.setText("Love it!");
        visushcFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();
                final Action readyForTreatmentAction = new Action();
                readyForTreatmentAction.type = "gardafenAppStore";
                readyForTreatmentAction.value = "";
                handleAction(readyForTreatmentAction, null);
            }
        });
        radioGroup.addView(visushcFemale);

        RadioButton visushcMale = Misc.createRadioButton(mainAct);
        visushcMale.setText("I have questions");
        visushcMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();
                final Action settingsAction = new Action();
                settingsAction.type = "screen";
                settingsAction.value = "SettingsRateQuestions";
                handleAction(settingsAction, null);
            }
        });
        radioGroup.addView(visushcMale);

        RadioButton other = Misc.createRadioButton(mainAct);
        other.setText("Not really");
        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();
                final Action settingsAction = new Action();
                settingsAction.type = "screen";
                settingsAction.value = "SettingsRateNotReally";
                handleAction(settingsAction, null);
            }
        });
        radioGroup.addView(other);
    }
}
