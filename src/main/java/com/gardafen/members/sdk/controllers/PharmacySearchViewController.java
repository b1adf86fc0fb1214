/*
 * Runs a pharmacy search screen on top of the list controller: a "searchBy" drop-down picks a
 * mode, and a zip code, city/state or current-location search is posted to "erx/pharmacy/search"
 * on a background task. A successful search fills the pharmacies list from the returned JSON
 * array. preparePharmaciesList then builds table rows from that list, or from recentPharmacies
 * when it is empty, and a map screen is pushed with the results. Recent mode reads its pharmacies
 * from the screen's own "screen_data" and makes no network call. searchType is set on each
 * drop-down change and decides which search handleInput, doSearch and the task run, and whether
 * the footer shows. When a row is chosen, validateFieldCompletion checks the pharmacy's state
 * against the URL state, and addParamsToUrlRequest adds the pharmacy id and a formatted text block
 * to the request.
 */
package com.gardafen.members.sdk.controllers;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;

import com.gardafen.members.sdk.ActivityHelper;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.Error;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.ListViewAction;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.NonNull;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Performs the following searches for pharmacies
 * <pre>
 * Current location - Searches via current location with a default 5 mile radius.
 * Zipcode - searches via zipcode with a default 5 mile radius.
 * City/State - searches via city with a default 5 mile radius.
 * Recent Pharmacies - shows the recent pharmacies provided with the screen data.
 * </pre>
 */
public class PharmacySearchViewController extends ListViewController {

    private static final String CURRENT_LOCATION = "Current Location";
    /**
     * Results of the latest successful search. While this list is non-empty it takes precedence
     * over recentPharmacies when rows are built.
     */
    private ArrayList<Pharmacy> pharmacies = new ArrayList<>();
    /** The list of recent pharmacies */
    public ArrayList<Pharmacy> recentPharmacies = new ArrayList<>();

    /**
     * Copied from the URL "state" parameter in onStart. It is the address for location searches
     * and the default state for city and zip searches.
     */
    private String currentState = "";
    /**
     * Captured by searchByCity just before the task starts, then joined with the state in
     * getSearchParamsByCity.
     */
    private String selectedCity = "";
    /**
     * Starts as NO_SELECTION, so handleInput and doSearch start no search until a mode is picked
     * in the drop-down.
     */
    private SEARCH_TYPE searchType = SEARCH_TYPE.NO_SELECTION;

    /**
     * Set once any search task finishes, whether it succeeded or failed. Together with a
     * non-recent mode it makes the table footer visible.
     */
    private boolean didSearch;

    /**
     * Stays null when the screen has no "searchBy" field or its view is another type; that
     * disables dropDownItemSelected and changes how isRecentData decides.
     */
    private FormTextFieldContainer searchByContainer;

    /**
     * Copies the URL "state" into each conditional field named "state", lets the superclass set up
     * the screen, then keeps the drop-down view and registers a row impression listener.
     */
    @Override
    public void setupScreenWithData(Screen screen) {

        // Prefill the state field from the URL parameters
        for (Conditional conditional : screen.conditionals) {
            // This loop runs before the superclass call, so the field text is already set when
            // that call processes the screen.
            for (Field f : conditional.fields) {
                if (f.name.equals("state")) {
                    // The field keeps the screen's own text when the URL carries no state.
                    if (urlRequest.params.containsKey("state")) {
                        f.text = urlRequest.params.get("state").toString();
                    }
                }
            }
        }

        super.setupScreenWithData(screen);

        // The lookup comes after the superclass setup, and the view is checked for null and type
        // before it is kept.
        Field searchByField = Field.getFieldByName(screen.fields, "searchBy");
        if (searchByField != null && searchByField.view != null && searchByField.view instanceof FormTextFieldContainer) {
            searchByContainer = (FormTextFieldContainer)searchByField.view;
        }

        // Each displayed row sends one fixed "Branded Pharmacy" event whatever the row holds. No
        // event is sent when no activity helper is set.
        rootScrollView.setTableRowImpressionsListener(
                new ScreenScrollView.TableRowImpressionsListener() {
                    @Override
                    public void onRowDisplayed(TableRow row) {
                        ActivityHelper activityHelper = ApiInstance.activityHelper;
                        if(activityHelper != null){
                            activityHelper.trackEvent("Branded Pharmacy",
                                    "PharmacySearch", "cvs");
                        }

                    }
                }
        );

    }

    /**
     * Compares the loaded pharmacy count with numberOfRows. In recent mode with recent data the
     * recent list counts, otherwise the search results do. For example, 25 results against 20 rows
     * gives true, and 20 against 20 gives false.
     */
    @Override
    public boolean hasMoreResults() {
        int dataSize;

        if (isRecentData() && recentPharmacies.size() != 0) {
            dataSize = recentPharmacies.size();
        }
        else {
            dataSize = pharmacies.size() != 0 ? pharmacies.size() : 0;
        }

        return dataSize > numberOfRows;
    }

    /**
     * Adds the selected pharmacy's id and a printable text block to the request, after the
     * superclass params.
     */
    @Override
    public void addParamsToUrlRequest(URLRequest urlRequest){

        super.addParamsToUrlRequest(urlRequest);

        // Id precedence: an "ids|NCPDPID" key wins whatever its value, then a non-empty string
        // "ncpdp_id", and otherwise "pharmacy_id" is sent as it stands.
        if (selectedData.containsKey("ids|NCPDPID")) {
            urlRequest.params.put("ncpdp_id", selectedData.get("ids|NCPDPID"));
        } else if (selectedData.containsKey("ncpdp_id") && (selectedData.get("ncpdp_id") instanceof String) && !((String) selectedData.get("ncpdp_id")).isEmpty()) {
            urlRequest.params.put("ncpdp_id", selectedData.get("ncpdp_id"));
        } else {
            urlRequest.params.put("pharmacy_id", selectedData.get("pharmacy_id"));
        }

        // Any value that is not a String is treated as absent and leaves the empty default. The
        // same rule holds for the phone and address parts below.
        String pharmacyName = "";
        if (selectedData.get("StoreName") instanceof String) {
            pharmacyName = selectedData.get("StoreName").toString();
        }

        String primaryPhone = "";
        if (selectedData.get("PrimaryPhone") instanceof String) {
            primaryPhone = selectedData.get("PrimaryPhone").toString();
        }

        // Only a 10-character phone is formatted, so "5551234567" becomes "(555) 123-4567". Any
        // other length, including 11 digits with a leading 1, drops the phone entirely.
        if (primaryPhone.length() == 10) {
            primaryPhone = String.format("(%s) %s-%s", primaryPhone.substring(0,3),primaryPhone.substring(3,6),primaryPhone.substring(6, primaryPhone.length()));
        }
        else {
            primaryPhone = "";
        }

        String line1 = "";
        String line2 = "";
        String city = "";
        String state = "";
        String zip = "";

        if (selectedData.get("Address|AddressLine1") instanceof String) {
            line1 = selectedData.get("Address|AddressLine1").toString();
        }

        if (selectedData.get("Address|AddressLine2") instanceof String) {
            line2 = selectedData.get("Address|AddressLine2").toString();
        }

        if (selectedData.get("Address|City") instanceof String) {
            city = selectedData.get("Address|City").toString();
        }

        if (selectedData.get("Address|State") instanceof String) {
            state = selectedData.get("Address|State").toString();
        }

        if (selectedData.get("Address|ZipCode") instanceof String) {
            zip = selectedData.get("Address|ZipCode").toString();
        }

        // The address is built piece by piece so missing parts leave no blank lines. For example,
        // line1 "1 Main St", no line2, city "Springfield", state "IL" and zip "627011234" give "1
        // Main St\nSpringfield, IL 62701".
        String address = "";

        if (!line1.isEmpty()) {
            address += line1 + "\n";
        }

        if (!line2.isEmpty()) {
            address += line2 + "\n";
        }

        if (!city.isEmpty()) {
            address += city + ",";
        }

        if (!state.isEmpty()) {
            address += " " + state;
        }

        if (!zip.isEmpty()) {
            // A 9-character zip is cut to its first five characters. Other lengths are sent
            // unchanged, so "62701-1234" keeps all ten characters.
            zip = zip.length() == 9 ? zip.substring(0,5) : zip;
            address += " " + zip;
        }

        // Even when the phone is empty, the trailing newline before it is still added.
        String pharmacyView = pharmacyName + "\n" + address + "\n" + primaryPhone;

        urlRequest.params.put("pharmacy_view", pharmacyView);
    }

    /**
     * Reads the "pharmacies" array from the screen's "screen_data" object and converts each entry
     * through PharmacyDetailViewController.setPharmacyInfo and JSON.toJSON. Returns null when
     * "screen_data" is missing or not a JSONObject. Returns an empty array when that object has no
     * "pharmacies" array.
     */
    @Override
    public JSONArray getListData() {
        if (screenData.data.containsKey("screen_data")) {
            // This local shadows the screenData field, which is why the right side reads it
            // through this.
            Object screenData = this.screenData.data.get("screen_data");
            if (screenData instanceof JSONObject) {
                JSONArray dataArray = ((JSONObject)screenData).optJSONArray("pharmacies");
                JSONArray recentPharmaciesJsonArray = new JSONArray();
                if (dataArray != null) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject pharmacyJsonObj = dataArray.optJSONObject(i);

                        if (null != pharmacyJsonObj) {
                            HashMap<String, Object> pharmacyInfo = PharmacyDetailViewController.setPharmacyInfo(pharmacyJsonObj);
                            // An entry whose conversion throws is dropped without notice, so the
                            // result can be shorter than the source array.
                            try {
                                recentPharmaciesJsonArray.put(JSON.toJSON(pharmacyInfo));
                            } catch (Exception ignored) {}
                        }
                    }
                }
                return recentPharmaciesJsonArray;
            }
        }
        return null;
    }

    /**
     * Rebuilds recentPharmacies from recentDataArray and then rebuilds the rows. If search results
     * are held, the rows still come from those results.
     */
    @Override
    public void setDataRows() {
        //Sets data to the local pharmacies list and its view
        setPharmaciesList(recentDataArray, recentPharmacies);
        //sets data to the TableRows
        preparePharmaciesList();
    }

    /**
     * Sets data to the local pharmacies JSONArray and its view
     */
    public static void setPharmaciesList(JSONArray pharmaciesJsonDataArray,
                                         @NonNull ArrayList<Pharmacy> pharmaciesViewList) {
        // The target list is cleared first, so a null array leaves it empty rather than unchanged.
        pharmaciesViewList.clear();
        if (null == pharmaciesJsonDataArray) {
            return;
        }
        // Entries that are not JSON objects are skipped, so indexes in the list may not match
        // indexes in the array.
        for (int i = 0, arraySize = pharmaciesJsonDataArray.length() ; i < arraySize; i++) {
            JSONObject pharmacyJsonObj = pharmaciesJsonDataArray.optJSONObject(i);

            if (null != pharmacyJsonObj) {
                Pharmacy viewPharmacy = createPharmacyFromJson(pharmacyJsonObj);
                pharmaciesViewList.add(viewPharmacy);
            }
        }
    }

    /**
     * Sets data to the TableRows
     */
    public void preparePharmaciesList() {
        // Recent pharmacies are shown only while no search results are held.
        ArrayList<Pharmacy> pharmaciesLocal = recentPharmacies;
        if (!pharmacies.isEmpty()) {
            pharmaciesLocal = pharmacies;
        }

        // Rows are rebuilt from scratch on each call, so calling it again does not duplicate rows.
        tableRows.clear();
        for (Pharmacy pharmacyInList : pharmaciesLocal) {
            TableRowData dataRow = new TableRowData(pharmacyInList.storeName,
                                                    pharmacyInList.addressString,
                                                    pharmacyInList.rawData,
                                                    this);

            // The distance label appears only when the source had a non-empty "distance"; for
            // example "2.4" shows as "2.4 mi".
            if (!pharmacyInList.distance.isEmpty()) {
                dataRow.rightLabel = getPharmacyDistanceString(pharmacyInList.distance);
            }

            // isBranded needs an exact match with one fixed brand value. is24hr needs the raw
            // "twenty_four_hour_flg" to be exactly "Y".
            dataRow.isBranded = !pharmacyInList.isBranded.isEmpty()
                    && pharmacyInList.isBranded.equals("cvs");
            dataRow.is24hr = pharmacyInList.rawData.optString("twenty_four_hour_flg").equals("Y");

            tableRows.add(dataRow);
        }
    }

    /**
     * The value is used as given, with no rounding or unit conversion.
     */
    public static String getPharmacyDistanceString(String distance) {
        return distance + " mi";
    }

    /**
     * The footer shows only after a search has finished in a non-recent mode. INVISIBLE keeps its
     * layout space, unlike GONE.
     */
    @Override
    public void updateTableFooter(){
        if (didSearch && searchType != SEARCH_TYPE.RECENT) {
            tableFooterView.setVisibility(View.VISIBLE);
        }
        else {
            tableFooterView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs when the drop-down is emptied. It drops both lists and all rows and hides the
     * drop-down's left icon before clearing the table.
     */
    private void resetResults(FormTextFieldContainer container) {
        recentPharmacies.clear();
        pharmacies.clear();
        tableRows.clear();
        container.leftIcon.setVisibility(View.GONE);

        clearTable();
    }

    /**
     * Only the searchBy drop-down is handled. maxRows goes back to 20 and searchType is updated
     * first. A non-empty value that matches no mode keeps the previous searchType.
     */
    @Override
    public void dropDownItemSelected(FormTextFieldContainer dropDown, String itemSelected) {

        if (searchByContainer != null && dropDown == searchByContainer) {
            maxRows = 20; // reset back to 20 pharmacies

            if (searchByContainer.getFieldValue().equals("Current Location")) {
                searchType = SEARCH_TYPE.CURRENT_LOCATION;
            }
            else if (searchByContainer.getFieldValue().equals("Zip Code")) {
                searchType = SEARCH_TYPE.ZIPCODE;
            }
            else if (searchByContainer.getFieldValue().equals("City/State")) {
                searchType = SEARCH_TYPE.CITYSTATE;
            }
            else if (searchByContainer.getFieldValue().equals("Recent Pharmacies")) {
                searchType = SEARCH_TYPE.RECENT;
            }
            else if (searchByContainer.getFieldValue().isEmpty()) {
                searchType = SEARCH_TYPE.NO_SELECTION;
            }

            // During a navigation animation the method returns here, so only searchType changes
            // and the table, icons and footer stay as they were.
            if (navigationController.isAnimating) {
                return;
            }

            clearTable();

            // Zip, city and location modes only set icons here; their searches start later from
            // handleInput or invokeSelector. Recent mode reloads its rows at once.
            if (searchByContainer.getFieldValue().equals("Current Location")) {
                onCurrentLocationSelected(dropDown);
            }
            else if (searchByContainer.getFieldValue().equals("Zip Code")) {
                onZipCodeSelected(dropDown);
            }
            else if (searchByContainer.getFieldValue().equals("City/State")) {
                onCitySelected(dropDown);
            }
            else if (searchByContainer.getFieldValue().equals("Recent Pharmacies")) {
                resetRecent();
            }
            else if (searchByContainer.getFieldValue().isEmpty()) {
                resetResults(dropDown);
            }

            // Runs last so the footer reflects the searchType just chosen.
            updateTableFooter();
        }
    }

    /**
     * Puts the location icon on the drop-down and the radius icon on the current-location radius
     * field. Offsets scale with density: at 2.0 they are 20 px and -8 px.
     */
    private void onCurrentLocationSelected(FormTextFieldContainer dropDown) {
        if (dropDown != null) {
            dropDown.setLeftIconDrawable(R.drawable.icn_location_1, Math.round(ApiInstance.density*10.0f), -Math.round(ApiInstance.density*4.0f));
        }

        for (Field f : screenData.fields) {
            if (f.name.equals("currentLocation.radius") && f.view != null && f.view instanceof FormTextFieldContainer) {
                FormTextFieldContainer searchBy = (FormTextFieldContainer)f.view;
                searchBy.setLeftIconDrawable(R.drawable.icn_radius, Math.round(ApiInstance.density*10.0f), -Math.round(ApiInstance.density*4.0f));
            }
        }
    }

    /**
     * Search results are cleared first so preparePharmaciesList falls back to recentPharmacies,
     * which is then refilled from the screen data and redrawn.
     */
    private void resetRecent() {
        pharmacies.clear();
        recentPharmacies.clear();
        recentDataArray = getListData();
        setDataRows();
        reloadTable();
    }

    /**
     * Hides the drop-down's icon and puts the radius icon on the "city.radius" field.
     */
    private void onCitySelected(FormTextFieldContainer dropDown) {
        dropDown.leftIcon.setVisibility(View.GONE);

        for (Field f : screenData.fields) {
            if (f.name.equals("city.radius") && f.view != null && f.view instanceof FormTextFieldContainer) {
                FormTextFieldContainer searchBy = (FormTextFieldContainer)f.view;
                searchBy.setLeftIconDrawable(R.drawable.icn_radius, Math.round(ApiInstance.density*10.0f), -Math.round(ApiInstance.density*4.0f));
            }
        }
    }

    /**
     * Runs the superclass handling, then a zip or city search in those modes. Other modes start
     * nothing here, and the method returns true in every case.
     */
    @Override
    public boolean handleInput(FormTextFieldContainer container) {
        super.handleInput(container);

        switch (searchType) {
            case ZIPCODE:
                searchByZipCode();
                break;
            case CITYSTATE:
                searchByCity();
                break;
            default:

        }
        return true;
    }

    /**
     * validateFieldCompletion shows any error itself, so a failed check just returns here.
     */
    private void searchByCity() {
        String fullError = validateFieldCompletion(null);
        if (fullError != null) {
            return;
        }

        if (Misc.isNetworkAvailable(mainAct)) {
            // When no "city" view of the right type exists, nothing happens and no message is
            // shown.
            View view = fields.get("city");
            if (view != null && view instanceof FormTextFieldContainer) {
                FormTextFieldContainer city = (FormTextFieldContainer)view;
                // An empty city returns without any message. Text with any digit, such as "Route
                // 66", is rejected. With TalkBack on, the message gets a "1 of 1:" prefix.
                if (city.text.isEmpty()) {
                    return;
                } else if (city.text.matches(".*\\d+.*")) {
                    String message = ApiInstance.isTalkbackEnabled() ?
                            "1 of 1: City field can not accept numbers. Please spell out all words."
                            : "City field can not accept numbers. Please spell out all words.";
                    mainAct.showError(message);
                    return;
                }
                // The row limit and city are set before the task starts, because
                // getSearchParamsByCity reads selectedCity while the params are built.
                maxRows = 20;
                selectedCity = city.text;
                new SearchPharmaciesTask().execute(getSearchParamsByCity());
            }
        }
        else {
            displayNoInternetError();
        }
    }

    /**
     * Uses the same validation and network check as the city search. The zip text is not checked
     * here, so a missing field sends an empty zip.
     */
    private void searchByZipCode() {
        String fullError = validateFieldCompletion(null);
        if (fullError != null) {
            return;
        }

        if (Misc.isNetworkAvailable(mainAct)) {
            maxRows = 20;
            new SearchPharmaciesTask().execute(getSearchParamsByZip());
        }
        else {
            displayNoInternetError();
        }
    }

    /**
     * Hides the drop-down's icon and puts the radius icon on the "zipcode.radius" field.
     */
    private void onZipCodeSelected(FormTextFieldContainer dropDown) {
        dropDown.leftIcon.setVisibility(View.GONE);

        for (Field f : screenData.fields) {
            if (f.name.equals("zipcode.radius") && f.view != null && f.view instanceof FormTextFieldContainer) {
                FormTextFieldContainer searchBy = (FormTextFieldContainer)f.view;
                searchBy.setLeftIconDrawable(R.drawable.icn_radius, Math.round(ApiInstance.density*10.0f), -Math.round(ApiInstance.density*4.0f));
            }
        }
    }

    /**
     * Clears any selected row so validateFieldCompletion takes the branch with no row.
     * currentState keeps its old value when the URL state is missing or not a String.
     */
    @Override
    public void onStart() {
        super.onStart();

        selectedRow = null;

        if (urlRequest.params.get("state") instanceof String) {
            currentState = (String) urlRequest.params.get("state");
        }
    }

    /**
     * Finds the radius field for the mode by its lower-cased name and parses its value. Returns 5
     * when no field matches or the value does not parse as an integer, such as "1.5 miles". If
     * several fields match, the last one wins.
     */
    private int getSearchRadius (SEARCH_TYPE searchType) {
        String radiusFieldName = "";
        switch(searchType) {
            case ZIPCODE:
                radiusFieldName = "zipcode.radius";
                break;
            case CITYSTATE:
                radiusFieldName = "city.radius";
                break;
            case CURRENT_LOCATION:
                radiusFieldName = "currentlocation.radius";
                break;
            default:

        }
        int searchRadius = 5;
        for (Field f : screenData.fields) {
            if (f.name.toLowerCase().equals(radiusFieldName) && f.view != null && f.view instanceof FormTextFieldContainer) {
                FormTextFieldContainer radius = (FormTextFieldContainer)f.view;
                // The value is lower-cased and the unit suffix removed: "10 Miles" becomes "10
                // miles", then "10", then 10.
                String searchString = radius.getFieldValue().toLowerCase().replace(" miles", "").toLowerCase().replace(" meters", "");
                try {
                    searchRadius = Integer.parseInt(searchString);
                } catch (NumberFormatException nfe) {
                    Logger.TDLogE(this, " Search radius format exception");
                    // fall back to the default radius
                    searchRadius = 5;
                }
            }
        }
        return searchRadius;
    }

    /**
     * Sends "city,state" with no space, such as "Springfield,IL". All values are strings, and
     * "Results" is fixed at "100".
     */
    private HashMap getSearchParamsByCity() {
        HashMap pharmacySearch = new HashMap<>();
        pharmacySearch.put("ForConsult", "true");
        String state = currentState;

        // The state field replaces the URL state only when a delegate is set and that field exists
        // with the right view type.
        if (screenData.delegate != null) {
        /*
        When a delegate is set, the value of the state field, if present,
        is used instead of the state provided in the URL.
        */
            View v = fields.get("state");
            if (v != null && v instanceof FormTextFieldContainer) {
                FormTextFieldContainer selectedState = (FormTextFieldContainer)v;
                state = selectedState.getFieldValue();
            }
        }

        pharmacySearch.put("Address", selectedCity + "," + state);
        pharmacySearch.put("SearchRadius", "" + getSearchRadius(SEARCH_TYPE.CITYSTATE));
        pharmacySearch.put("Results", "100");
        return pharmacySearch;
    }

    /**
     * Returns null when no location has been fetched. In that case the task's own check, made in
     * current-location mode, returns a failure before params are read.
     */
    private HashMap getSearchParamsByLocation() {
        Location location = mainAct.locationHandler.getLastFetchedLocation();
        Logger.TDLogI(this," getSearchParamsByLocation: " + location);
        if (location == null) {
            return null;
        }

        HashMap pharmacySearch = new HashMap<>();
        pharmacySearch.put("ForConsult", "true");
        // Only the URL state goes in "Address"; the position itself goes in the coordinate keys as
        // decimal strings.
        pharmacySearch.put("Address", currentState);
        pharmacySearch.put("Address|Latitude", "" + location.getLatitude());
        pharmacySearch.put("Address|Longitude", "" + location.getLongitude());
        pharmacySearch.put("SearchRadius", "" + getSearchRadius(SEARCH_TYPE.CURRENT_LOCATION));
        pharmacySearch.put("Results", "100");
        return pharmacySearch;
    }

    /**
     * Without a delegate, "Address" is "," plus the state, such as ",IL", with an empty city. With
     * a delegate, no "Address" key is sent at all.
     */
    private HashMap getSearchParamsByZip() {
        HashMap pharmacySearch = new HashMap<>();
        pharmacySearch.put("ForConsult", "true");

        if (screenData.delegate == null) {
        /*
            Without a delegate, the state provided in the URL is sent as the address.
        */
            pharmacySearch.put("Address", "," + currentState);
        }

        String zipcode = null;
        View v = fields.get("zipCode");
        if (v != null && v instanceof FormTextFieldContainer) {
            FormTextFieldContainer zipCode = (FormTextFieldContainer) v;
            // Hyphens are removed, so "62701-1234" becomes "627011234".
            zipcode = zipCode.getFieldValue().replace("-", "");
        }

        pharmacySearch.put("Address|ZipCode", zipcode == null ? "" : zipcode);
        pharmacySearch.put("SearchRadius", "" + getSearchRadius(SEARCH_TYPE.ZIPCODE));
        pharmacySearch.put("Results", "100");
        return pharmacySearch;
    }

    /**
     * Maps flat keys such as "Address|City" onto a Pharmacy with optString, which gives "" for a
     * missing key, and keeps the JSON in rawData for later use.
     */
    public static Pharmacy createPharmacyFromJson(JSONObject jsonObject) {
        Pharmacy pharmacy = new Pharmacy();
        pharmacy.rawData = jsonObject;
        pharmacy.storeName = jsonObject.optString("StoreName");
        pharmacy.addressLine1 = jsonObject.optString("Address|AddressLine1");
        pharmacy.addressLine2 = jsonObject.optString("Address|AddressLine2");
        pharmacy.state = jsonObject.optString("Address|State");
        pharmacy.zip = jsonObject.optString("Address|ZipCode");
        pharmacy.primaryPhone = jsonObject.optString("PrimaryPhone");
        pharmacy.ncpdp_id = jsonObject.optString("ids|NCPDPID");
        pharmacy.pharmacy_id = jsonObject.optString("id");
        pharmacy.distance = jsonObject.optString("distance");
        pharmacy.city = jsonObject.optString("Address|City");
        pharmacy.isBranded = jsonObject.optString("isBranded");
        String latString = jsonObject.optString("Address|Latitude");
        String lngString = jsonObject.optString("Address|Longitude");

        // Latitude is parsed first, so a bad latitude leaves both values unset, while a bad
        // longitude leaves only the latitude set.
        try {
            pharmacy.lat = Double.parseDouble(latString);
            pharmacy.lng = Double.parseDouble(lngString);
        } catch (NumberFormatException nfe) {
            //Encountered number format exception parsing pharmacy latitudes and longitudes
        }

        // The separators are always added and "Address|AddressLine2" is left out, so empty parts
        // still give text such as "\n,  ".
        String addressString = pharmacy.addressLine1 + "\n" +
                pharmacy.city + ", " +
                pharmacy.state + " " +
                pharmacy.zip;

        pharmacy.addressString.append(addressString);
        return pharmacy;
    }

    /**
     * With a ListViewAction delegate it opens "PharmacyNewManual" and passes that delegate on;
     * otherwise it opens "PharmacyAddManually" with no delegate. Nothing is pushed if loading
     * returns null.
     */
    @Override
    public void onFooterButtonTapped() {
        if (screenData.delegate != null && screenData.delegate instanceof ListViewAction) {
            NewPharmacyViewController pharmacyViewController = (NewPharmacyViewController) Screen.loadScreenByName(activity, "PharmacyNewManual");
            if (pharmacyViewController != null) {
                pharmacyViewController.screenData.delegate = this.screenData.delegate;
                navigationController.pushViewController(pharmacyViewController, true);
            }
        }
        else {
            BaseViewController pharmacyViewController = Screen.loadScreenByName(activity, "PharmacyAddManually");
            if (pharmacyViewController != null) {
                navigationController.pushViewController(pharmacyViewController, true);
            }
        }
    }

    /**
     * True when the drop-down text is exactly "Recent Pharmacies". With no drop-down, true when
     * recentDataArray has entries. A drop-down showing any other mode gives false whatever data is
     * held.
     */
    @Override
    public boolean isRecentData() {
        if ((searchByContainer != null) && searchByContainer.text.equals("Recent Pharmacies")) {
            return true;
        }
        else {
            return searchByContainer == null && recentDataArray != null && recentDataArray.length() > 0;
        }
    }

    /**
     * An empty string here, the same as footerAddText below.
     */
    @Override
    public String footerHeaderText() {
        return "";
    }

    @Override
    public String footerAddText() {
        return "";
    }

    /**
     * Runs one search. onPreExecute and onPostExecute run on the UI thread and doInBackground off
     * it. The pair's first value marks success; its second is a JSONArray on success, or an Error
     * or null on failure.
     */
    protected class SearchPharmaciesTask extends AsyncTask<HashMap, Void, Pair<Boolean, ?>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoading();
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(HashMap... params) {

            // The name only marks the thread in logs and debuggers.
            Thread.currentThread().setName("td__SearchPharmaciesTask");

            // searchType is read when the task runs, not when it was created, so a mode change in
            // between counts.
            if (searchType == SEARCH_TYPE.CURRENT_LOCATION && mainAct.locationHandler.getLastFetchedLocation() == null) {
                return new Pair<>(false, null);
            }

            HashMap searchParams = new HashMap();
            HashMap pharmacySearch = params[0];

            searchParams.put("PharmacySearch", pharmacySearch);
            User currentUser = ApiInstance.currentUser;

            // The member id is sent only when someone is logged in.
            if (currentUser != null) {
                searchParams.put("logged_in_member_id", currentUser.getMemberID());
            }

            Pair<Boolean, ?> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "erx/pharmacy/search", searchParams, false);

            // A successful call passes the raw array on, and onPostExecute replaces both lists
            // with the new results. A missing or empty "Pharmacies" array counts as a failure and
            // leaves the old lists in place.
            if (result.first) {
                JSONObject jsonObject = (JSONObject) result.second;
                JSONArray pharmacies = jsonObject.optJSONArray("Pharmacies");
                if (pharmacies == null || pharmacies.length() == 0) {
                    return new Pair<>(false, null);
                }

                return new Pair<>(true, pharmacies);
            }
            else {
                // Only zip mode passes the API's own failure result on, so its Error message can
                // be shown. Other modes end with the generic "No pharmacies found".
                if (searchType == SEARCH_TYPE.ZIPCODE) {
                    return result;
                }
            }
            return new Pair<>(false, null);
        }

        @Override
        protected void onPostExecute(Pair<Boolean, ?> result) {
            super.onPostExecute(result);
            // Set before the branch so the footer also appears after a failed search.
            didSearch = true;
            updateTableFooter();
            if (result.first) {
                // Both lists are replaced with the new results, and dataArray becomes the raw array.
                JSONArray pharmacies = (JSONArray) result.second;
                int arraySize = pharmacies.length();
                // dataArray keeps the raw response array, while the pharmacies list holds only the
                // entries that were JSON objects.
                PharmacySearchViewController.this.dataArray = pharmacies;
                PharmacySearchViewController.this.pharmacies.clear();
                PharmacySearchViewController.this.recentPharmacies.clear();

                for (int i = 0; i < arraySize; i++) {
                    JSONObject pharmacyJsonObj = pharmacies.optJSONObject(i);

                    if (null != pharmacyJsonObj) {
                        Pharmacy pharmacy = createPharmacyFromJson(pharmacyJsonObj);
                        PharmacySearchViewController.this.pharmacies.add(pharmacy);
                    }
                }

                // In recent or no-selection mode the lists are replaced but the rows are not
                // rebuilt and no map is pushed.
                if (searchType != SEARCH_TYPE.RECENT && searchType != SEARCH_TYPE.NO_SELECTION) {
                    preparePharmaciesList();

                    // Rows can be empty even for a non-empty array when no entry is a JSON object.
                    // The map screen is pushed in that case too.
                    if (tableRows.size() == 0) {
                        mainAct.showError("No pharmacies found");
                    }

                    PharmacySearchViewController.this.pushMapScreen();
                }
            }
            else if (result.second instanceof Error) {
                Error error = (Error) result.second;
                mainAct.showError(error.errorString);
            }
            else {
                mainAct.showError("No pharmacies found");
            }

            // Reached on every path, so the button spinners always stop when the task ends.
            stopLoading();
        }
    }

    /**
     * Gives the map screen this screen's request, response, delegate and the current pharmacies
     * list under "pharmacies_list_data". Nothing happens if the screen cannot be loaded.
     */
    private void pushMapScreen() {
        PharmacyMapViewController pharmacyViewController = (PharmacyMapViewController) Screen.loadScreenByName(activity, "PharmacyMapScreen");
        if (pharmacyViewController != null) {
            pharmacyViewController.urlRequest = this.urlRequest;
            pharmacyViewController.urlResponse = this.urlResponse;
            pharmacyViewController.screenData.data.put("pharmacies_list_data", pharmacies);
            pharmacyViewController.screenData.delegate = this.screenData.delegate;
            navigationController.pushViewController(pharmacyViewController, true);
        }
    }

    /**
     * With a selected row, the superclass check runs first and then the pharmacy's state is
     * compared with the URL state. Without a row, only the superclass check runs. In both branches
     * a superclass error is shown before it is returned.
     */
    @Override
    public String validateFieldCompletion(Field field) {
        if (selectedRow != null)
        {
            String fullError = super.validateFieldCompletion(field);
            if (fullError != null) {
                mainAct.showError(fullError);
                return fullError;
            }

            Object state = urlRequest.params.get("state");
            if (state != null && state instanceof String) {
                // The pharmacy state is read from the raw JSON stored in the row's tag under
                // table_row_key.
                String pharmacyState = ((TableRowData)selectedRow.getTag(R.id.table_row_key)).rawData.optString("Address|State");
                if (pharmacyState != null) {
                    String userState = (String) state;

                    // The comparison ignores case, so "il" matches "IL". On a mismatch the row's
                    // spinner stops, the selection is cleared and the message is returned without
                    // being shown here.
                    if (!userState.toLowerCase(Locale.ENGLISH).equals(pharmacyState.toLowerCase(Locale.ENGLISH))) {
                        stopRowActivityIndicatorView(selectedRow);
                        selectedRow = null;
                        return "1 of 1: The pharmacy you select must be in the same state as your visit.";
                    }
                }
            }

            // A row that passes gets its spinner started; the completion callbacks below stop it.
            startRowActivityIndicatorView(selectedRow);
            return null;
        }
        else {
            String fullError = super.validateFieldCompletion(field);
            if (fullError != null) {
                mainAct.showError(fullError);
                return fullError;
            }
        }
        return null;
    }

    /**
     * Stops the row spinner, then, with a ListViewAction delegate, passes the response JSON to it
     * and closes the modal before the superclass completion runs.
     */
    @Override
    public void actionSuccessCompletion(URLResponse urlResponse){
        if (selectedRow != null) {
            stopRowActivityIndicatorView(selectedRow);
        }
        if (screenData.delegate != null && screenData.delegate instanceof ListViewAction) {
            ListViewAction delegate = (ListViewAction)screenData.delegate;
            delegate.reloadWithData(urlResponse.responseJSON);
            mainAct.navigationController.hideModalScreen(true);
        }
        super.actionSuccessCompletion(urlResponse);
    }

    /**
     * Stops the row spinner before the superclass handles the error.
     */
    @Override
    public void actionFailureCompletion(Error error){
        if (selectedRow != null) {
            stopRowActivityIndicatorView(selectedRow);
        }
        super.actionFailureCompletion(error);
    }

    /**
     * The "pushMapScreen:" tag starts a search in the current mode rather than opening the map;
     * the task pushes the map after a successful search.
     */
    @Override
    public void invokeSelector(String tag) {
        if (tag.equals("pushMapScreen:")) {
            doSearch();
        }
        else {
            super.invokeSelector(tag);
        }
    }

    /**
     * Zip and city search at once. Location mode hands the location handler a runnable that stops
     * the spinners, with this controller as listener; the location search itself starts in
     * onLocationReceived. Other modes do nothing.
     */
    private void doSearch() {
        Logger.TDLogI(this, " doSearch(): " + searchType);
        switch(searchType) {
            case ZIPCODE:
                searchByZipCode();
                break;
            case CITYSTATE:
                searchByCity();
                break;
            case CURRENT_LOCATION:
                mainAct.locationHandler.performLocationChecks(new Runnable() {
                    @Override
                    public void run() {
                        stopLoading();
                    }
                }, this);
                break;
            default:

        }
    }

    /**
     * Starts a location search when the network is up, otherwise shows the no-internet error.
     */
    @Override
    public void onLocationReceived(@NonNull Location location) {
        super.onLocationReceived(location);
        Logger.TDLogI(this, " onLocationReceived: " + location);

        if (Misc.isNetworkAvailable(mainAct)) {
            new SearchPharmaciesTask().execute(getSearchParamsByLocation());
        }
        else {
            displayNoInternetError();
        }
    }

    /**
     * Text for the location permission alert.
     */
    @Override
    public String locationAlertMessage() {
        return "Allowing location services will make it easier to find your local pharmacy.";
    }

    /**
     * Asks the location handler for the last location, passing this controller, a runnable that
     * stops the spinners and one that starts them.
     */
    @Override
    public void onLocationPermissionGranted() {
        Logger.TDLogI(this, " onLocationPermissionGranted()");
        mainAct.locationHandler.getLastLocation(this, new Runnable() {
            @Override
            public void run() {
                stopLoading();
            }
        }, new Runnable() {
            @Override
            public void run() {
                startLoading();
            }
        });
    }


    /**
     * Stops the spinners so the screen does not stay in a loading state after a denial.
     */
    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        Logger.TDLogI(this, " step4 location permissions DENIED");
        stopLoading();
    }

    /**
     * Starts the spinner on each CallToActionButton that is a direct child of
     * screenItemsContainer; buttons nested deeper are not reached.
     */
    private void startLoading() {
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View view = screenItemsContainer.getChildAt(i);

            if (view instanceof CallToActionButton) {
                CallToActionButton searchButton = (CallToActionButton)view;
                searchButton.startActivityIndicatorView();
            }
        }
    }

    /**
     * The counterpart of startLoading: it stops the same direct-child buttons.
     */
    private void stopLoading() {
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View view = screenItemsContainer.getChildAt(i);

            if (view instanceof CallToActionButton) {
                CallToActionButton searchButton = (CallToActionButton)view;
                searchButton.stopActivityIndicatorView();
            }
        }
    }

    /**
     * Search modes chosen from the drop-down. Only ZIPCODE, CITYSTATE and CURRENT_LOCATION lead to
     * a network search.
     */
    private enum SEARCH_TYPE {

        NO_SELECTION,

        RECENT,

        CURRENT_LOCATION,

        ZIPCODE,

        CITYSTATE
    }
}
