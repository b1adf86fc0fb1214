/*
 * Edit form for an existing doctor. setupScreenWithData prefills the fields from "selectedData"
 * and stores the parsed Doctor in doc, and onStart adds the doctor's ids to urlRequest.
 * buildURLRequest then adds the specialty id, formats phone and fax, and attaches their record
 * ids. actionSuccessCompletion updates the DoctorsListViewController on the navigation stack.
 * buildURLRequest reads doc without a null check, so it depends on setupScreenWithData having set
 * it first.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Doctor;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;

import org.json.JSONObject;

public final class DoctorEditViewController extends BaseViewController {

    /**
     * Raw JSON of the doctor being edited, handed to the list's removeDoctor when the completed
     * request was not an edit.
     */
    private JSONObject selectedDoctor;
    private Doctor doc;

    @Override
    public void setupScreenWithData(Screen screen) {

        Object screenDataObject = screen.data.get("screen_data");
        if (screenDataObject instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) screenDataObject;
            selectedDoctor = jsonObject.optJSONObject("selectedData");

            // doc is built from "selectedData" and reused by onStart and buildURLRequest.
            doc = DoctorsListViewController.getDoctorFromJson(mainAct, selectedDoctor);

            Field firstNameField = Field.getFieldByName(screen.fields, "first_nm");
            if (firstNameField != null) {
                firstNameField.text = doc.firstName;
            }

            Field lastNameField = Field.getFieldByName(screen.fields, "last_nm");
            if (lastNameField != null) {
                lastNameField.text = doc.lastName;
            }

            Field specField = Field.getFieldByName(screen.fields, "provider_specialties.0.provider_taxonomy_cd");
            if (specField != null) {
                if (doc.specialities.size() > 0) {
                    // Each option is selected only if its trimmed text matches the last specialty
                    // ignoring case, so " cardiology " matches "Cardiology"; options with null
                    // text keep their previous state.
                    for (FieldOption fieldOption : specField.options) {
                        String fieldText = fieldOption.text;
                        String docText = doc.specialities.getLast().getSpecialtyName();
                        if (fieldText != null && docText != null) {
                            if (fieldText.trim().equalsIgnoreCase(docText.trim())) {
                                fieldOption.selected = true;
                            } else {
                                fieldOption.selected = false;
                            }
                        }
                    }
                }
            }

            // Index 0 of phone_faxes holds the phone and index 1 the fax, the same prefixes
            // buildURLRequest formats.
            Field phoneField = Field.getFieldByName(screen.fields, "phone_faxes.0.phone_number");
            if (phoneField != null) {
                phoneField.text = doc.formattedPhoneNumber;
            }

            Field faxField = Field.getFieldByName(screen.fields, "phone_faxes.1.phone_number");
            if (faxField != null) {
                faxField.text = doc.formattedFaxNumber;
            }

            Field phoneExtField = Field.getFieldByName(screen.fields, "phone_faxes.0.extension");
            if (phoneExtField != null) {
                phoneExtField.text = doc.extensionPhoneNumber;
            }

            Field faxExtField = Field.getFieldByName(screen.fields, "phone_faxes.1.extension");
            if (faxExtField != null) {
                faxExtField.text = doc.extensionFaxNumber;
            }

            Field primaryCheckbox = Field.getFieldByName(screen.fields, "pcp_flg");
            if (primaryCheckbox != null && primaryCheckbox.options.size() > 0) {
                primaryCheckbox.options.get(0).selected = doc.isPrimary;
            }
        }

        super.setupScreenWithData(screen);
    }

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);

        // Only the first DoctorsListViewController on the stack is updated; the loop then stops.
        for (final BaseViewController viewController : navigationController.controllers) {

            if (viewController instanceof DoctorsListViewController) {
                DoctorsListViewController doctorsList = (DoctorsListViewController)viewController;
                // A response URL containing "edit" reloads the list with the response and pops
                // back to it; any other URL removes the selected doctor from the list.
                if (response.getUrl() != null && response.getUrl().contains("edit")) {
                    doctorsList.reloadWithData(response.responseJSON);

                    // The pop is posted 100 ms later on the main handler and targets the list
                    // screen by its name.
                    mainAct.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mainAct.navigationController.popScreen(true,
                                    false, viewController.screenData.name);
                        }
                    }, 100);
                } else {
                    doctorsList.removeDoctor(selectedDoctor);
                }
                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The ids are added only when setup produced a doctor.
        if (null != doc) {
            urlRequest.params.put("provider_id", doc.providerId);
            urlRequest.params.put("member_provider_relation_id", doc.memberProviderRelationId);
        }
    }

    @Override
    public URLRequest buildURLRequest() {
        URLRequest request = super.buildURLRequest();

        // The specialty id is added only when the form sent a specialty and the doctor has at
        // least one on record.
        if (request.params.containsKey("provider_specialties.0.provider_taxonomy_cd")) {
            //primary speciality part
            if (doc.specialities != null && doc.specialities.size() > 0) {
                request.params.put("provider_specialties.0.provider_specialty_id", doc.primarySpecialityID);
            }
        }

        // The phone is always formatted, with the flag set to false, and its record id is attached
        // only when non-empty.
        request = Misc.formatPhoneForURLRequest(request, "phone_faxes.0.", false);
        if ((doc.phoneNumberID != null) && (doc.phoneNumberID.isEmpty() == false)) {
            request.params.put("phone_faxes.0.party_phone_fax_id", doc.phoneNumberID);
        }

        // The fax is formatted, and its record id attached, only when a non-empty fax number was
        // entered.
        if (request.params.get("phone_faxes.1.phone_number") != null
                && !((String)request.params.get("phone_faxes.1.phone_number")).isEmpty()) {
            request = Misc.formatPhoneForURLRequest(request, "phone_faxes.1.");
            if ((doc.faxNumberID != null) && (doc.faxNumberID.isEmpty() == false)) {
                request.params.put("phone_faxes.1.party_phone_fax_id", doc.faxNumberID);
            }
        }

        return request;
    }

}
