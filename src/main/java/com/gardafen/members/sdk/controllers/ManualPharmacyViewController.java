/*
 * Adds two steps to the base field validation, and only when the base check reports no error. It
 * rejects a state/province entry that differs from the "state" parameter already in the request.
 * Otherwise it builds a multi-line display text for the manually entered pharmacy from the form
 * fields and stores it in the request parameters as "pharmacy_view". The returned message is
 * whatever the base validation returned, unless the state check fails.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

/**
 * @suppress
 */
public final class ManualPharmacyViewController extends BaseViewController {


    @Override
    public String validateFieldCompletion(Field field) {
        String msg = super.validateFieldCompletion(field);

        // A non-null message is an error from the base check, and it is returned unchanged without
        // these extra steps.
        if (msg == null) {

            // check if in same state
            View stateViewTmp = this.fields.get("manual_pharmacy.address.state_province");
            if (stateViewTmp != null && stateViewTmp instanceof FormTextFieldContainer) {

                String provinceVal = ((FormTextFieldContainer) stateViewTmp).getFieldValue();
                // The match is exact and case-sensitive against the parameter's string form; with
                // no "state" parameter the check is skipped.
                Object saveStateVal = this.urlRequest.params.get("state");

                if (saveStateVal != null && !provinceVal.equals(saveStateVal.toString())) {
                    // Returning here leaves "pharmacy_view" unset or at its previous value.
                    return "1 of 1: The pharmacy you select must be in the same state as your visit.";
                }
            }

            // Empty defaults make a missing field yield a blank segment instead of "null" in the
            // text.
            String pharmacyName = "";
            String phone = "";
            String address_line1 = "";
            String city = "";
            String state = "";
            String zip = "";

            View pharm = this.fields.get("manual_pharmacy.pharmacy_nm");
            if (pharm != null && pharm instanceof FormTextFieldContainer) {
                pharmacyName = ((FormTextFieldContainer) pharm).text;
            }

            View pharmPhone = this.fields.get("manual_pharmacy.phone.phone_number");
            if (pharmPhone != null && pharmPhone instanceof FormTextFieldContainer) {
                phone = ((FormTextFieldContainer) pharmPhone).text;
            }

            View address_line1View = this.fields.get("manual_pharmacy.address.address_line1");
            if (address_line1View != null && address_line1View instanceof FormTextFieldContainer) {
                address_line1 = ((FormTextFieldContainer) address_line1View).text;
            }

            View cityView = this.fields.get("manual_pharmacy.address.city");
            if (cityView != null && cityView instanceof FormTextFieldContainer) {
                city = ((FormTextFieldContainer) cityView).text;
            }

            View stateProvinceView = this.fields.get("manual_pharmacy.address.state_province");
            if (stateProvinceView != null && stateProvinceView instanceof FormTextFieldContainer) {
                state = ((FormTextFieldContainer) stateProvinceView).text;
            }

            View postalView = this.fields.get("manual_pharmacy.address.postal");
            if (postalView != null && postalView instanceof FormTextFieldContainer) {
                zip = ((FormTextFieldContainer) postalView).text;
            }

            // A 9-digit postal code is cut to its first 5 digits; other lengths pass unchanged.
            // Example: "10 Oak St", "Aurora", "CO", "800121234" gives "10 Oak St\nAurora, CO
            // 80012".
            String address = address_line1 + "\n" + city + ", " + state + " " + (zip.length() == 9 ? zip.substring(0, 5) : zip);
            String pharmacyView = pharmacyName + "\n" + address + "\n" + phone;

            // Overwritten on every successful validation, so the value reflects the latest field
            // contents.
            this.urlRequest.params.put("pharmacy_view", pharmacyView);
        }

        return msg;
    }
}
