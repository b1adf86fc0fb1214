/*
 * Shows one doctor taken from a list: "selectedData" inside "screen_data" is turned into a Doctor
 * by DoctorsListViewController.getDoctorFromJson, and its name, specialty, phone, fax and primary
 * flag are written into named fields before the base setup builds the views. Afterward the primary
 * checkbox view is disabled, so that flag is shown but cannot be changed here. The whole
 * "screen_data" object also replaces the data of the screen's action.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormCheckboxContainer;

import org.json.JSONObject;

public final class DoctorDetailViewController extends BaseViewController {

    /**
     * Kept as a field because its view exists only after the parent setup has run.
     */
    private Field docPrChbx;
    private JSONObject selectedRow;

    @Override
    public void setupScreenWithData(Screen screen) {

        Object screenDataObject = screen.data.get("screen_data");
        if (screenDataObject instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) screenDataObject;
            if (jsonObject != null) {
                selectedRow = jsonObject.optJSONObject("selectedData");
                if (screenData.action != null) {
                    screenData.action.data = jsonObject;
                }
            }
        }

        if (selectedRow != null) {

            Doctor doc = DoctorsListViewController.getDoctorFromJson(mainAct, selectedRow);

            Field nameField = Field.getFieldByName(screen.fields, "doctor_name");
            if (nameField != null) {
                nameField.text = doc.fullName;
            }

            Field specField = Field.getFieldByName(screen.fields, "doctor_specialty");
            if (specField != null) {
                // An empty specialty is shown as "None".
                specField.text = doc.speciality.isEmpty() ? "None" : doc.speciality;
            }

            Field phoneButton = Field.getFieldByName(screen.fields, "doctor_phone_button");
            if (phoneButton != null) {
                // The title appends the extension, so a number X with extension "12" shows "X
                // +12", while the action value gets the number alone.
                if (doc.extensionPhoneNumber.isEmpty()) {
                    phoneButton.title = doc.formattedPhoneNumber;
                } else {
                    phoneButton.title = doc.formattedPhoneNumber + " +" + doc.extensionPhoneNumber;
                }

                if (phoneButton.action != null) {
                    phoneButton.action.value = doc.formattedPhoneNumber;
                }
            }

            Field faxButton = Field.getFieldByName(screen.fields, "doctor_fax_button");
            if (faxButton != null) {
                // With no fax number, the fax button is marked ignored instead of being given a
                // title.
                if (!doc.formattedFaxNumber.isEmpty()) {

                    if (doc.extensionFaxNumber.isEmpty()) {
                        faxButton.title = doc.formattedFaxNumber;
                    } else {
                        faxButton.title = doc.formattedFaxNumber + " +" + doc.extensionFaxNumber;
                    }
                } else {
                    //mark the fax button as ignored if there is no fax number
                    faxButton.params.add("TDFieldOptionIgnore");
                }
            }

            docPrChbx = Field.getFieldByName(screen.fields, "makePrimaryCheckbox");
            if (docPrChbx != null && docPrChbx.options.size() > 0) {
                // Only the first option carries the doctor's primary flag.
                docPrChbx.options.get(0).selected = doc.isPrimary;
            }

        }


        super.setupScreenWithData(screen);

        // This runs after the parent setup because only then does the field have a view; the view
        // is assumed to be a FormCheckboxContainer.
        if (docPrChbx != null && docPrChbx.view != null) {
            FormCheckboxContainer checkboxView = (FormCheckboxContainer) docPrChbx.view;
            checkboxView.getCheckbox().setEnabled(false);
        }

    }

}
