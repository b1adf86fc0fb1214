/*
 * Shows a state picker for a consult: states come from an asset file, the allowed ones are
 * narrowed by the "states" array in the screen data, and a "Current Location" pseudo-entry stays
 * at the top of the results as the user types. Choosing that entry, or opening the screen with an
 * empty field, goes through mainAct.locationHandler for permission and the last known location.
 * The location is reverse-geocoded on a background thread, and the first address's admin area is
 * matched against allStates on the main handler. On a match the field shows "State (current
 * location)" and selectionParams is set. When the request is built, the suffix is stripped and the
 * matching state's "value" is sent as "state". The fields filteredArray, allowedStates, allStates
 * and the global ApiInstance.userInteractionEnabled are shared between UI callbacks and the
 * geocoding runnable; that flag is set to false before geocoding and back to true on each outcome
 * the thread handles.
 */
package com.gardafen.members.sdk.controllers;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.NonNull;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConsultSearchViewController extends SearchViewController {
    // List of states a user can select from the screen data.
    private ArrayList<JSONObject> allowedStates = new ArrayList<>();
    // List of states regardless of if they can be selected via the state list or not. This is
    // used to validate states entered by the user manually, or through reverse geo-coding.
    private ArrayList<JSONObject> allStates = new ArrayList<>();

    /***
     * Suffix appended to the state name when it was determined from the current location.
     */
    private final String FORMATTED_CURRENT_LOCATION_SUFFIX = " (current location)";

    /***
     * Removes the "Current Location" entries after the first position from the results,
     * clears the search field and stops its loading indicator.
     */
    private Runnable clearCurrentLocationInputAction = new Runnable() {
        @Override
        public void run() {
            Logger.TDLogI(this, " running clearCurrentLocationInputAction ");
            // Scanning starts at index 1, so the pseudo-entry at position 0 is kept.
            if (filteredArray.size() > 1) {
                // Remove any current location object following the first entry.
                for (int i = 1; i < filteredArray.size(); i++) {
                    JSONObject object = filteredArray.get(i);
                    if (object.optString("text").equals("Current Location")) {
                        filteredArray.remove(i);
                    }
                }
            }

            // Resetting the text drops the "Current Location" label, so an empty field is what the
            // user sees after a failed or refused location lookup.
            searchField.setTextValue("");
            searchField.stopLoading();
            searchField.getCloseButton().setVisibility(View.GONE);
        }
    };

    /**
     * Given to getLastLocation together with clearCurrentLocationInputAction; it shows the spinner
     * and hides the close button while location work runs.
     */
    private Runnable searchFieldStartLoading = new Runnable() {
        @Override
        public void run() {
            searchField.startLoading();
            searchField.getCloseButton().setVisibility(View.GONE);
        }
    };

    @Override
    public void setupScreenWithData(final Screen data) {
        super.setupScreenWithData(data);

        // Runs before filteredArray is filled below, because that list is copied from
        // allowedStates.
        setAllowedStatesList();

        if (searchField != null) {
            searchField.setLeftIconDrawable(R.drawable.icn_location, Math.round(11.5f *
                    ApiInstance.density), 0);
        }

        if (allowedStates == null) {
            return;
        }

        filteredArray.clear();
        JSONObject currentLoc = new JSONObject();
        try {
            currentLoc.put("text", "Current Location");
            currentLoc.put("value", "Current Location");
        } catch (Exception ignored) {

        }

        // The pseudo-entry is stored in allowedStates itself, so every copy into filteredArray
        // includes it; reloadData removes all such entries before adding one again, so it never
        // appears twice.
        allowedStates.add(0, currentLoc);

        filteredArray.addAll(allowedStates);
        searchResultsAdapter.notifyDataSetChanged();
    }

    private void setAllowedStatesList() {
        // Create the allowed states list.
        ArrayList<?> allowedStatesList = null;
        // Expects screenData.data to hold a "screen_data" JSONObject with a "states" JSONArray of
        // state values; any other shape is logged and leaves allowedStatesList null.
        Object stateObj = screenData.data.get("screen_data");
        if (stateObj != null && stateObj instanceof JSONObject) {
            JSONObject screenDataObj = (JSONObject) stateObj;
            Object statesObj = screenDataObj.opt("states");
            if (statesObj instanceof JSONArray) {
                try {
                    allowedStatesList = JSON.toList((JSONArray) statesObj);
                } catch (Exception error) {
                    Logger.TDLogE(this, " error retrieving allowed states list: Unexpected format:" +
                            " " + error.getMessage());
                }
            } else {
                Logger.TDLogE(this, " error retrieving allowed states list: " +
                        "States list array for found in screen.data: " + screenDataObj);
            }
        } else {
            Logger.TDLogE(this, " error retrieving allowed states list: No screen data");
        }

        // Every state from the assets goes into the comprehensive list; the allowed list is
        // filtered by the states given in the screen data.
        try {
            // Any failure while loading or parsing the asset is swallowed, so allowedStates may
            // end up empty or partly filled.
            JSONArray stateStringsJson =
                    new JSONArray(Misc.loadFileFromAssets(mainAct, "gardafen_sdk/state_strings" +
                            ".txt"));
            allowedStates.clear();
            // When allowedStatesList is null, nothing is excluded and every asset state becomes
            // allowed; otherwise an entry stays only if its "value" string appears in the screen's
            // list, e.g. a value absent from "states" is logged and skipped.
            for (int i = 0; i < stateStringsJson.length(); i++) {
                JSONObject stateObject = stateStringsJson.getJSONObject(i);
                if (stateObject != null) {
                    // Add to the comprehensive list of states.
                    allStates.add(stateObject);

                    // Add to the allowed list.
                    if (allowedStatesList != null && !allowedStatesList.contains(stateObject.optString("value"))) {
                        // Exclude since it's not included in the allowed list.
                        Logger.TDLogW(this, " excluding: " + stateObject.optString("value") + " " +
                                "from states list");
                    } else {
                        allowedStates.add(stateObject);
                    }
                }
            }
        }
        catch (Exception ignored) { }
    }

    /**
     * Linear search on the exact, case-sensitive "text"; returns the first match, or null when
     * none matches.
     */
    private JSONObject getStateObjectByName(String stateName, ArrayList<JSONObject> stateList) {
        for (int i = 0; i < stateList.size(); i++) {
            JSONObject object = stateList.get(i);
            if (object.optString("text").equals(stateName)) {
                return object;
            }
        }

        return null;
    }

    @Override
    public URLRequest buildURLRequest() {
        URLRequest req = super.buildURLRequest();
        String searchString = searchField.editTextView.getText().toString();

        // If the search string carries the current location suffix, strip it so the state
        // name itself can be matched.
        if (searchString.contains(FORMATTED_CURRENT_LOCATION_SUFFIX)) {
            // Remove the " (current location)" from the string.
            searchString = searchString.replace(FORMATTED_CURRENT_LOCATION_SUFFIX, "");

            // If there is a term in the req params and it contains the " (current location)" suffix, replace it.
            if (req.params != null && req.params.containsKey("term") && ((String) req.params.get(
                    "term")).contains(FORMATTED_CURRENT_LOCATION_SUFFIX)) {

                // Once we've removed the suffix include the modified version as the term.
                req.params.put("term", searchString);
            }
        }

        // Matches against allStates, not only the allowed ones, so a geocoded state still sends
        // its "value". For example "Ohio (current location)" becomes "Ohio", and the entry whose
        // text equals it ignoring case supplies the "state" param. If none matches, no "state" is
        // added; if several match, the last one wins.
        for (JSONObject stateObject : allStates) {
            if (stateObject.optString("text").equalsIgnoreCase(searchString)) {
                req.params.put("state", stateObject.optString("value"));
            }
        }

        return req;
    }

    @Override
    public String validateFieldCompletion(Field field) {
        // Fixed at one, giving the prefix "1 of 1: " on the message below.
        int numFields = 1;

        if ((searchField.getField().name != null) && searchField.getField().name.equals("term")) {

            String fieldText = searchField.getFieldValue();
            boolean validState = false;

            // Comparison ignores case and uses allowedStates, which also holds the "Current
            // Location" pseudo-entry after setup.
            for (JSONObject stateObj : allowedStates) {
                if (stateObj.optString("text").equalsIgnoreCase(fieldText)) {
                    validState = true;
                    break;
                }
            }

            // Text carrying the suffix came from geocoding, so it is accepted even when that state
            // is not in the allowed list.
            if (!validState && !fieldText.contains(FORMATTED_CURRENT_LOCATION_SUFFIX)) {
                return numFields + " of " + numFields + ": Please select a state from the list";
            }
        }

        return super.validateFieldCompletion(field);
    }

    @Override
    public void handleAction(Action actionData, final Field field) {
        // If the search field is empty or still shows "Current Location", show the validation error instead of proceeding.
        if (
                field != null &&
                        (
                                (searchField.getFieldValue() == null) ||
                                        (searchField.getFieldValue().isEmpty()) ||
                                        (searchField.getFieldValue().equals("Current Location"))
                        )
                ) {
            // The action never proceeds for an empty field or the bare "Current Location" label;
            // an error is shown only if validation returns one.
            String errorMessage = validateFieldCompletion(field);
            if (errorMessage != null) {
                mainAct.showError(errorMessage);
            }
            return;
        }

        super.handleAction(actionData, field);
    }

    @Override
    public void reloadData(String filterStr) {
        filteredArray.clear();
        JSONObject currentLoc = new JSONObject();
        try {
            currentLoc.put("text", "Current Location");
            currentLoc.put("value", "Current Location");

            // Iterating backwards lets removal by index skip no entries.
            for (int i = allowedStates.size() - 1; i >= 0; i--) {
                if (allowedStates.get(i).optString("text").equals("Current Location")) {
                    allowedStates.remove(i);
                }
            }
        } catch (Exception ignored) {

        }

        // An empty filter shows the pseudo-entry followed by every allowed state.
        if (filterStr.length() == 0) {
            if (!allowedStates.contains(currentLoc) && !filteredArray.contains(currentLoc)) {
                allowedStates.add(0, currentLoc);
            }

            filteredArray.addAll(allowedStates);
        } else {
            // Here allowedStates no longer holds the pseudo-entry; the filter adds its own at
            // position 0.
            filterSearchResultsWithTerm(filterStr);
        }

        searchResultsAdapter.notifyDataSetChanged();

        // The subclass list is rebuilt and the adapter notified before the superclass reload runs.
        super.reloadData(filterStr);
    }

    private void filterSearchResultsWithTerm(String filterStr) {
        // The term is cleared for the bare label, and for an exact allowed state name while the
        // keyboard is closed, so the whole list is shown. For example, after "Ohio" fills the
        // field, reopening lists all states, but typing "Ohio" lists only entries whose text
        // contains "ohio".
        String term = filterStr.replace(FORMATTED_CURRENT_LOCATION_SUFFIX, "");
        if (term.equals("Current Location") || (isStateName(term) && !activity.keyboardOpen)) {
            term = "";
        }

        JSONObject currentLoc = new JSONObject();
        try {
            currentLoc.put("text", "Current Location");
            currentLoc.put("value", "Current Location");

            filteredArray.add(0, currentLoc);
        } catch (Exception ignored) {

        }

        for (JSONObject object : allowedStates) {
            // Case-insensitive substring match with English lowercasing, so "new" matches every
            // state whose text contains "new" anywhere.
            if (object.optString("text").toLowerCase(Locale.ENGLISH).contains(term.toLowerCase(Locale.ENGLISH))) {
                filteredArray.add(object);
            }
        }

        // Keeps only the first "Current Location" entry in the results.
        if (filteredArray.size() > 1) {
            for (int i = 1; i < filteredArray.size(); i++) {
                JSONObject object = filteredArray.get(i);
                if (object.optString("text").equals("Current Location")) {
                    filteredArray.remove(i);
                }
            }
        }
    }

    /**
     * Exact match ignoring case against allowedStates; it is also true for "Current Location"
     * while the pseudo-entry is in that list.
     */
    public boolean isStateName(String stateName) {
        // Loop through the known state list.
        for (JSONObject obj : allowedStates) {
            String possibleState = obj.optString("text");
            // If one matches return true.
            if (stateName.toLowerCase(Locale.ENGLISH).equals(possibleState.toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }
        // Otherwise return false.
        return false;
    }

    @Override
    public String getTextForIndex(int index) {
        // Row labels come from the filtered list, so index is a position in filteredArray.
        return filteredArray.get(index).optString("text");
    }

    @Override
    public void onStart() {
        super.onStart();

        boolean searchFieldValueExists = (
                (searchField.getFieldValue() != null) &&
                        !searchField.getFieldValue().isEmpty()
        );

        Logger.TDLogI(this, " onStart, searchFieldValueExists: " + searchFieldValueExists);

        final ConsultSearchViewController thisController = this;

        // Only an empty field is pre-filled with "Current Location" and triggers a location fetch;
        // a saved or typed value is left alone.
        if (!searchFieldValueExists) {
            mainAct.locationHandler.isAppReadyToUseLocation(new Runnable() {
                @Override
                public void run() {
                    searchField.setTextValue("Current Location");
                    mainAct.locationHandler.getLastLocation(
                            thisController,
                            clearCurrentLocationInputAction, searchFieldStartLoading);
                }
            }, null);
        }
    }

    @Override
    public void onRowSelected(int indexPath) {
        String searchText = filteredArray.get(indexPath).optString("text");
        searchField.setTextValue(searchText);

        // Matching on lowercase "current location" catches the pseudo-entry. In that case
        // selectionParams is left unchanged until geocoding sets it; any other row's JSON becomes
        // the selection at once.
        if (searchText.toLowerCase(Locale.ENGLISH).contains("current location")) {
            mainAct.locationHandler.performLocationChecks(clearCurrentLocationInputAction, this);

        } else {
            selectionParams = filteredArray.get(indexPath);
        }

        // Both branches end editing and hide the results list.
        searchField.stopEditing();
        hideResultsView();
    }

    @Override
    public void onLocationPermissionGranted() {
        Logger.TDLogI(this, " location permission granted");
        // Uses the same callbacks as onStart, so the field clears on failure and shows a spinner
        // while loading.
        mainAct.locationHandler.getLastLocation(this,
                clearCurrentLocationInputAction, searchFieldStartLoading);
    }

    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        Logger.TDLogE(this, " location permissions DENIED");
        // On denial the field is cleared instead of keeping the "Current Location" label.
        clearCurrentLocationInputAction.run();
    }

    @Override
    public void onLocationReceived(@NonNull Location lastLocation) {
        super.onLocationReceived(lastLocation);

        Logger.TDLogI(this, " onLocationReceived: " + lastLocation);
        // The spinner is restarted because reverse geocoding can take a while after the location
        // arrives.
        searchField.startLoading();
        searchField.getCloseButton().setVisibility(View.GONE);

        runCurrentLocationGeocoder(lastLocation);
    }

    /////////////////////////////////////////////////////////////
    //
    // Automatic population of current location name.
    //
    /////////////////////////////////////////////////////////////

    public void runCurrentLocationGeocoder(final Location lastLocation) {
        searchField.leftIcon.setAdjustViewBounds(false);

        // Reverse geocode on a background thread.
        final Thread reverseGeoCodingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Set the global flag
                ApiInstance.userInteractionEnabled = false;

                // This is re-checked on the worker thread: if the user has typed something other
                // than the label, geocoding is skipped and the field is cleared.
                if (searchField.text.isEmpty() || searchField.editTextView.getText().toString().contains("Current Location")) {
                    // The field is empty or shows "Current Location": determine the state
                    // from the latitude and longitude.

                    final Geocoder geocoder = new Geocoder(mainAct);

                    // Make sure we support reverse geocoding
                    if (Geocoder.isPresent()) {
                        // The lookup asks for up to 10 addresses, but only the first one's admin
                        // area is used. Results are handled through mainAct.getHandler() because
                        // they update views.
                        try {
                            // Call reverse geocoding
                            final List<Address> addressList =
                                    geocoder.getFromLocation(
                                            lastLocation.getLatitude(),
                                            lastLocation.getLongitude(),
                                            10
                                    );

                            // Parse data
                            mainAct.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    boolean stateFound = false;
                                    if (addressList != null && addressList.size() > 0) {
                                        String state = addressList.get(0).getAdminArea();
                                        for (int i = 0; i < allStates.size(); i++) {
                                            JSONObject currObject = allStates.get(i);

                                            // The loop compares the trimmed area ignoring case,
                                            // but getStateObjectByName uses the raw string and an
                                            // exact match. If the geocoder returns different
                                            // casing or spacing, the lookup yields null,
                                            // selectionParams stays unchanged, and the field still
                                            // shows the geocoder's string.
                                            if (state != null && currObject.optString("text").equalsIgnoreCase(state.trim())) {
                                                // Set this listing as the selected location.
                                                JSONObject object = getStateObjectByName(state, allStates);
                                                if (object != null) {
                                                    selectionParams = object;
                                                }

                                                Logger.TDLogI(this, " CurrentLocationGeocoder complete " + state);

                                                // Update the field with the results.
                                                formatCurrentLocationTextInField(searchField,
                                                        state);
                                                searchField.getCloseButton().setVisibility(View.GONE);
                                                searchField.stopLoadingOnly();

                                                // Set the global flag
                                                ApiInstance.userInteractionEnabled = true;

                                                stateFound = true;
                                                break;
                                            }
                                        }
                                    }
                                    // No address, no admin area, or no matching state leaves the
                                    // field cleared.
                                    if (!stateFound) {
                                        // Set the global flag
                                        ApiInstance.userInteractionEnabled = true;

                                        // stop the loading icon
                                        clearCurrentLocationInputAction.run();
                                    }
                                }
                            });

                        } catch (IOException error) {
                            // This path runs on the worker thread, so the clearing runnable is
                            // posted to the main handler rather than run directly.
                            Logger.TDLogE(this, " CurrentLocationGeocoder error: " + error.getMessage());

                            // Set the global flag
                            ApiInstance.userInteractionEnabled = true;

                            // stop the loading icon
                            mainAct.getHandler().post(clearCurrentLocationInputAction);
                        }
                    } else {
                        // Set the global flag
                        ApiInstance.userInteractionEnabled = true;

                        // stop the loading icon
                        mainAct.getHandler().post(clearCurrentLocationInputAction);
                    }
                } else {
                    // Set the global flag
                    ApiInstance.userInteractionEnabled = true;

                    // stop the loading icon
                    mainAct.getHandler().post(clearCurrentLocationInputAction);
                }
            }
        }, "td__ConsultSearchViewController_runCurrentLocationGeocoder");

        // Execute and forget
        reverseGeoCodingThread.start();
    }

    // Text view used when the current location option has been selected.
    private void formatCurrentLocationTextInField(FormTextFieldContainer searchField, String
            stateStr) {
        // For example, "Ohio" becomes "Ohio (current location)": characters 0 to 4 are bold, and 4
        // to 23 (the 19-character suffix) are light italic.
        SpannableStringBuilder textValue = new SpannableStringBuilder(stateStr);
        int stateEnd = textValue.length();
        textValue.append(FORMATTED_CURRENT_LOCATION_SUFFIX);
        textValue.setSpan(
                new CustomTypefaceSpan(TDFonts.fieldBodyFont().inBold().getTypeface()),
                0,
                stateEnd,
                0
        );
        textValue.setSpan(
                new CustomTypefaceSpan(TDFonts.fieldBodyFont().inLight().inItalics().getTypeface()),
                stateEnd,
                textValue.length(),
                0
        );
        // setTextValue gets the plain string, then the styled copy is set on editTextView last.
        searchField.setTextValue(textValue.toString());
        searchField.editTextView.setText(textValue);
    }

    @Override
    public void applySavedValueToFieldView(final Field field) {
        // Only search-option fields with a FormTextFieldContainer view are handled here; all
        // others use the superclass behaviour.
        if (!field.params.contains("TDFieldOptionSearch")
                || !(field.view instanceof FormTextFieldContainer)) {
            super.applySavedValueToFieldView(field);
            return;
        }

        // Set the text with special formatting if we are just saying "current location"
        FormTextFieldContainer fieldView = ((FormTextFieldContainer) field.view);
        Object savedValue = savedFieldValueForFieldName(field.name, screenData.name);
        // A saved value that is not a String leaves the view untouched. A saved string with the
        // suffix is restyled, so a restored geocoded state looks the same as when it was first
        // shown.
        if (savedValue instanceof String) {
            String savedString = (String)savedValue;
            if (savedString.contains(FORMATTED_CURRENT_LOCATION_SUFFIX)) {
                String state = savedString.replace(FORMATTED_CURRENT_LOCATION_SUFFIX, "");
                formatCurrentLocationTextInField(fieldView, state);
            } else {
                fieldView.setTextValue(savedString);
            }
        }
    }

    @Override
    public String locationAlertTitle() {
        return "Talk to a doctor faster.";
    }
}
