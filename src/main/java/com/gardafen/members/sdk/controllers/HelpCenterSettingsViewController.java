/*
 * Connects the report-a-problem button to a dialog that lists the email options from screen_data's
 * report_a_problem object. The data is read when the button is tapped, and any missing piece makes
 * the tap do nothing. Picking an option opens an email chooser addressed to that option's
 * recipient and then closes the dialog.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HelpCenterSettingsViewController extends BaseViewController {

    @Override
    public void setupScreenWithData(Screen data) {
        // The parent setup runs first; the button is then looked up by name among the screen's
        // fields.
        super.setupScreenWithData(data);

        // set report a problem button listener
        Field reportButton = Field.getFieldByName(data.fields, "reportAProblemButton");
        if (reportButton != null) {
            reportButton.setOnActionListener(new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    // get needed options for "reportAProblem"
                    Object screenDataValue = screenData.data.get("screen_data");
                    // These checks run at tap time, so the button stays silent until screen_data
                    // holds report_a_problem with an email_options array.
                    if (screenDataValue == null || !(screenDataValue instanceof JSONObject))
                        return;
                    JSONObject reportData = ((JSONObject)screenDataValue).optJSONObject("report_a_problem");
                    if (reportData == null)
                        return;
                    final String title = reportData.optString("title");
                    final JSONArray emailOptions = reportData.optJSONArray("email_options");
                    if (emailOptions == null)
                        return;
                    // create options dialog box
                    final Dialog dialog = mainAct.createOptionsDialog();
                    // The dialog is shown before its title, cancel and radio-group views are
                    // looked up and filled in.
                    dialog.show();
                    TextView titleTV = dialog.findViewById(R.id.dialog_title);
                    titleTV.setText(title);
                    TextView cancelTV = dialog.findViewById(R.id.dialog_cancel);
                    cancelTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {mainAct.dismissOptionsDialog();
                        }
                    });
                    RadioGroup radioGroup = dialog.findViewById(R.id.dialog_radio_group);
                    // one radio button per email option
                    for (int i = 0; i < emailOptions.length(); i++) {
                        // Entries that are not JSON objects get no button.
                        final JSONObject option = emailOptions.optJSONObject(i);
                        if (option == null)
                            continue;
                        RadioButton button = Misc.createRadioButton(activity);
                        button.setText(option.optString("title"));
                        button.setTextColor(mainAct.getResources().getColor(R.color.dialog_button_text));
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String recipient = option.optString("recipient");
                                // An empty recipient falls back to the display email from
                                // activityHelper, and an empty subject to "Report a Problem". The
                                // body may stay empty.
                                if (recipient.isEmpty()) {
                                    // let's use default email
                                    recipient = ApiInstance.activityHelper.getDisplayEmail();
                                }
                                String subject = option.optString("subject");
                                // set default email subject
                                if (subject.isEmpty())
                                    subject = "Report a Problem";
                                String body = option.optString("body");

                                // create the send intent
                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",recipient, null));
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                                mainAct.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                                // dismiss dialog
                                mainAct.dismissOptionsDialog();
                            }
                        });
                        radioGroup.addView(button);
                    }
                }
            });
        }
    }
}
