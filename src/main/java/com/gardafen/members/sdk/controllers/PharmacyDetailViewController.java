package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Details of one saved pharmacy, opened from a row of the pharmacy list. The row's pharmacy
 * arrives as "selectedData" in the screen data. The screen's action (removing the pharmacy) carries
 * the screen data; when it succeeds, the pharmacy is taken out of the list below, which then shows
 * again.
 */
public final class PharmacyDetailViewController extends BaseViewController {

    private JSONObject selectedPharmacy;

    /**
     * Converts a saved pharmacy ({pharmacy_nm, address{address_line1, address_line2, city,
     * state_province, postal}, work_phone{area_code, phone_number}, twenty_four_hour_flg, ncpdp_id,
     * pharmacy_id}) into the keys of a pharmacy search result, so saved and found pharmacies can
     * be listed and sent alike. The ids keep their saved names ("ncpdp_id", "pharmacy_id").
     */
    public static HashMap<String, Object> setPharmacyInfo(JSONObject pharmacyJson) {
        HashMap<String, Object> pharmacyInfo = new HashMap<>();

        pharmacyInfo.put("StoreName", pharmacyJson.optString("pharmacy_nm"));

        JSONObject address = pharmacyJson.optJSONObject("address");
        if (address != null) {
            pharmacyInfo.put("Address|AddressLine1", address.optString("address_line1"));
            pharmacyInfo.put("Address|AddressLine2", address.optString("address_line2"));
            pharmacyInfo.put("Address|City", address.optString("city"));
            pharmacyInfo.put("Address|State", address.optString("state_province"));
            pharmacyInfo.put("Address|ZipCode", address.optString("postal"));
        }

        // area code + phone number, e.g. "217" and "5550100" give "2175550100"
        JSONObject workPhone = pharmacyJson.optJSONObject("work_phone");
        if (workPhone != null) {
            pharmacyInfo.put("PrimaryPhone", workPhone.optString("area_code") + workPhone.optString("phone_number"));
        }

        pharmacyInfo.put("twenty_four_hour_flg", pharmacyJson.optString("twenty_four_hour_flg"));
        pharmacyInfo.put("ncpdp_id", pharmacyJson.optString("ncpdp_id"));
        pharmacyInfo.put("pharmacy_id", pharmacyJson.optString("pharmacy_id"));

        return pharmacyInfo;
    }

    @Override
    public void setupScreenWithData(Screen screen) {

        // The action's data is replaced by the whole screen_data object, so the action carries
        // the pharmacy.
        Object screenDataObject = screen.data.get("screen_data");
        if (screenDataObject instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) screenDataObject;
            selectedPharmacy = jsonObject.optJSONObject("selectedData");
            if (screen.action != null) {
                screen.action.data = jsonObject;
            }
        }

        if (selectedPharmacy != null) {
            Pharmacy pharmacy = PharmacyListViewController.getPharmacyFromJson(mainAct, selectedPharmacy);

            Field nameField = Field.getFieldByName(screen.fields, "pharmacy_name");
            if (nameField != null) {
                nameField.text = pharmacy.storeName;
            }

            Field addressField = Field.getFieldByName(screen.fields, "pharmacy_address");
            if (addressField != null) {
                addressField.text = pharmacy.addressStringRaw;
            }

            Field phoneButton = Field.getFieldByName(screen.fields, "pharmacy_phone_button");
            if (phoneButton != null) {
                // Without a phone number the button is not shown. The call action dials the
                // number.
                if (pharmacy.formattedPhoneNumber.isEmpty()) {
                    phoneButton.params.add("TDFieldOptionIgnore");
                } else {
                    phoneButton.title = pharmacy.formattedPhoneNumber;
                    if (phoneButton.action != null) {
                        phoneButton.action.value = pharmacy.formattedPhoneNumber;
                    }
                }
            }

            Field faxButton = Field.getFieldByName(screen.fields, "pharmacy_fax_button");
            if (faxButton != null) {
                if (pharmacy.formattedFaxNumber.isEmpty()) {
                    faxButton.params.add("TDFieldOptionIgnore");
                } else {
                    faxButton.title = pharmacy.formattedFaxNumber;
                }
            }
        }

        super.setupScreenWithData(screen);
    }

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);

        if (response.hasError() || selectedPharmacy == null) {
            return;
        }

        // Only the first PharmacyListViewController on the stack is updated; it reloads and pops
        // back to itself.
        for (BaseViewController viewController : navigationController.controllers) {
            if (viewController instanceof PharmacyListViewController) {
                ((PharmacyListViewController) viewController).removePharmacy(selectedPharmacy);
                break;
            }
        }
    }
}
