/*
 * Turns a JSON array of pharmacy records into Pharmacy objects and then into table rows for a list
 * screen. setDataRows parses recentDataArray into pharmaciesList through the static
 * setPharmaciesList and getPharmacyFromJson, then rebuilds tableRows from that list. The source
 * array is the "pharmacies" array inside the screen's "screen_data" object. removePharmacy takes a
 * pharmacy out of pharmaciesList, rebuilds the rows and reloads the table. The footer button opens
 * the "PharmacyAddSearch" screen with this controller as its delegate.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Context;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Misc;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PharmacyListViewController extends ListViewController {

    /**
     * Parsed pharmacies behind the rows. setPharmaciesList fills it, removePharmacy shrinks it,
     * and hasMoreResults compares its size with numberOfRows.
     */
    ArrayList<Pharmacy> pharmaciesList = new ArrayList<>();

    @Override public void setDataRows() {
        // The list must be parsed first, because setRowsFromPharmacies reads only pharmaciesList
        // and never the JSON.
        setPharmaciesList(mainAct, recentDataArray, pharmaciesList);
        setRowsFromPharmacies();
    }

    /** Replaces tableRows with one row per pharmacy in pharmaciesList. */
    private void setRowsFromPharmacies() {
        // Clearing first lets this run again after a removal without leaving duplicate rows.
        tableRows.clear();
        for (Pharmacy pharmacy : pharmaciesList) {
            TableRowData data =
                    new TableRowData(pharmacy.storeName, pharmacy.addressString, pharmacy.rawData, this);
            data.is24hr = pharmacy.is24hr;
            // Under automated testing no label is built, so rows keep whatever accessibilityLabel
            // TableRowData starts with.
            if (!ApiInstance.isAutomatedTesting) {
                // Reads data.rightLabel as the distance text, so this has to come after the
                // TableRowData is constructed.
                String accLabel = pharmacy.storeName
                        + ", "
                        + pharmacy.addressString
                        + ". "
                        + "Distance: "
                        + data.rightLabel;
                if (data.is24hr) {
                    accLabel = accLabel + ". " + "Twenty four hour location.";
                }
                data.accessibilityLabel = accLabel;
            }
            tableRows.add(data);
        }
    }

    /**
     * Static so a caller can fill any list. The passed list is always cleared first, a null array
     * leaves it empty, and entries that are not JSON objects are skipped because optJSONObject
     * returns null for them.
     */
    public static void setPharmaciesList(Context ctx, JSONArray recentDataArray, ArrayList<Pharmacy> pharmaciesList) {
        pharmaciesList.clear();
        if (recentDataArray == null) return;
        for (int i =0; i < recentDataArray.length(); i++) {
            JSONObject pharmDict = recentDataArray.optJSONObject(i);
            if (pharmDict != null) {
                Pharmacy pharmacy = getPharmacyFromJson(ctx, pharmDict);
                pharmaciesList.add(pharmacy);
            }
        }
    }

    /**
     * Missing keys become empty strings through optString. Without an "address" object the address
     * fields keep Pharmacy's defaults, and those defaults still go into the address string below.
     */
    public static Pharmacy getPharmacyFromJson(Context ctx, JSONObject pharmDict) {
        Pharmacy pharmacy = new Pharmacy();
        pharmacy.rawData = pharmDict;

        // store name
        pharmacy.storeName = pharmDict.optString("pharmacy_nm");

        // address
        JSONObject addressDict = pharmDict.optJSONObject("address");
        if (addressDict != null) {
            pharmacy.addressLine1 = addressDict.optString("address_line1");
            pharmacy.addressLine2 = addressDict.optString("address_line2");
            pharmacy.city = addressDict.optString("city");
            pharmacy.state = addressDict.optString("state_province");
            pharmacy.zip = addressDict.optString("postal");
        }
        // addressLine2 is left out. For example "12 Main St", "Reno", "NV", "89501" gives "12 Main
        // St\nReno, NV 89501".
        pharmacy.addressStringRaw = pharmacy.addressLine1 + "\n" + pharmacy.city + ", " + pharmacy.state + " " + pharmacy.zip;
        pharmacy.addressString.append(pharmacy.addressStringRaw);

        // Only an exact "Y" marks a 24 hour location; "y" or a missing key give false.
        pharmacy.is24hr = pharmDict.optString("twenty_four_hour_flg").equals("Y");


        // work phone number
        JSONObject workPhoneDict = pharmDict.optJSONObject("work_phone");
        if (workPhoneDict != null) {
            String areaCode = workPhoneDict.optString("area_code");
            String phoneNumber = workPhoneDict.optString("phone_number");
            pharmacy.primaryPhone = areaCode + phoneNumber;
            // area code + phone number
            if (!pharmacy.primaryPhone.isEmpty() && phoneNumber.length() > 4) {
                pharmacy.formattedPhoneNumber = "("+areaCode+") "+phoneNumber.substring(0, 3)+"-"
                        + phoneNumber.substring(3, phoneNumber.length());
            }
        }
        JSONObject workFaxDict = pharmDict.optJSONObject("work_fax");
        if (workFaxDict != null) {
            String areaCode = workFaxDict.optString("area_code");
            String phoneNumber = workFaxDict.optString("phone_number");
            String faxNumber = areaCode + phoneNumber;
            // area code + phone number
            if (!faxNumber.isEmpty() && phoneNumber.length() > 4) {
                pharmacy.formattedFaxNumber = "("+areaCode+") "+phoneNumber.substring(0, 3)+"-"
                        + phoneNumber.substring(3, phoneNumber.length());
            }
        }

        // ncpdp id and pharmacy id
        pharmacy.ncpdp_id = pharmDict.optString("ncpdp_id");
        pharmacy.pharmacy_id = pharmDict.optString("pharmacy_id");
        return pharmacy;
    }

    /**
     * The custom titles apply only to the screen named "PharmacyList"; any other name falls back
     * to the parent's titles.
     */
    @Override public String listTitle(boolean emptyState) {
        if (screenData.name.equals("PharmacyList")) {
            if (emptyState) return "You have no saved pharmacies";
            return "Your pharmacies";
        }
        return super.listTitle(emptyState);
    }

    /**
     * A String "footer_text" in the screen data wins; any other value or a missing key gives the
     * default label.
     */
    @Override public String footerAddText() {
        Object footerObj = Misc.screenDataObject(screenData, "footer_text");
        if (footerObj instanceof String) {
            return (String) footerObj;
        }
        return "Add a Pharmacy";
    }

    /**
     * Returns null when "screen_data" is missing, is not a JSONObject, or has no "pharmacies"
     * array.
     */
    @Override public JSONArray getListData() {
        if (screenData.data.containsKey("screen_data")) {
            Object dataObj = screenData.data.get("screen_data");
            if (dataObj instanceof JSONObject) {
                return ((JSONObject)dataObj).optJSONArray("pharmacies");
            }
        }
        return null;
    }

    @Override public boolean hasMoreResults() {
        return pharmaciesList.size() > numberOfRows;
    }

    /**
     * Does nothing if the add screen is not defined. It shares this controller's urlRequest with
     * the new controller.
     */
    @Override public void onFooterButtonTapped() {
        Screen screen = ApiInstance.data.getScreenByName("PharmacyAddSearch");
        if (screen == null) return;
        screen.delegate = this;
        BaseViewController vc = mainAct.getControllerForName(screen.osController);
        vc.screenData = screen;
        vc.urlRequest = urlRequest;
        navigationController.showModalScreen(vc, null);
    }

    public void removePharmacy(JSONObject pharmDict) {
        // Refreshes recentDataArray from the screen data before matching.
        recentDataArray = getListData();
        if (pharmDict != null) {
            String ncpdp_id = pharmDict.optString("ncpdp_id");
            String pharmNewid = pharmDict.optString("pharmacy_id");
            for (Pharmacy pharmacy : pharmaciesList) {
                // A match on either id counts, ignoring case. Only the first match is removed.
                if (pharmacy.ncpdp_id.equalsIgnoreCase(ncpdp_id) || pharmacy.pharmacy_id.equalsIgnoreCase(pharmNewid)) {
                    pharmaciesList.remove(pharmacy);

                    setRowsFromPharmacies();
                    // Passes a callback that pops the screen with this controller's screen name.
                    reloadTable(new Runnable() {
                        @Override public void run() {
                            mainAct.navigationController.popScreen(true, false, screenData.name);
                        }
                    });
                    // Leaving the loop right after remove avoids the
                    // ConcurrentModificationException that the for-each iterator would throw on
                    // its next step.
                    break;
                }
            }
            // This check also runs when nothing matched, so an already empty list shows the
            // empty-state header.
            if (pharmaciesList.size() == 0) {
                header.setText(listTitle(true));
            }
        }
    }
}
