package com.gardafen.members.sdk.controllers;

import android.os.AsyncTask;
import android.util.Pair;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searchable list of drugs (screen "SearchMedicationModal"). Typing runs the EHR drug search; the
 * chosen result is handed to the details screen named by the screen's action, which receives the
 * result's "name" and "id" in its screen data and the same delegate as this screen.
 */
public class SearchMedicationViewController extends SearchViewController {

    /** Searches start from this many typed characters. */
    private static final int MIN_SEARCH_LENGTH = 3;

    /** The search in flight, if any. */
    protected AsyncTask<String, Void, Pair<String, JSONObject>> searchTask;

    /**
     * Path of the EHR search this screen runs. GardafenAPI keys its "cancel the previous search"
     * bookkeeping on this exact string.
     */
    protected String searchPath() {
        return "ehr/drug_search";
    }

    /**
     * Key of the results array in the search response.
     */
    protected String resultsKey() {
        return "drugs";
    }

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);

        Field nextField = Field.getFieldByName(screen.footerFields, "nextButton");
        if (nextField != null) {
            nextField.setOnActionListener(new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    pushDetailsScreen();
                }
            });
        }
    }

    @Override
    public void reloadData(String text) {
        super.reloadData(text);
        // Any edit drops the previous selection, so a result has to be picked again.
        selectionParams = null;

        // Under three characters no request is sent and the list is emptied.
        if (text.length() >= MIN_SEARCH_LENGTH) {
            searchTask = new SearchEHRItemTask();
            searchTask.execute(text);
        } else {
            filteredArray.clear();
            searchResultsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getTextForIndex(int index) {
        String text = "";

        // An out-of-range index or a missing "name" gives an empty string instead of throwing.
        try {
            text = filteredArray.get(index).optString("name");
        } catch (Exception e) {
        }

        return text;
    }

    /**
     * Opens the details screen for the chosen result. Nothing is opened until a result has been
     * picked from the list.
     */
    private void pushDetailsScreen() {
        Misc.hideSoftKeyboard(mainAct);

        if (selectionParams == null) {
            mainAct.showError("Please select a result from the list");
            return;
        }
        if (screenData.action == null) {
            return;
        }

        // The result's JSON is merged into the details screen's screen_data.
        BaseViewController controller = Screen.loadScreenByIdentifier(activity, screenData.action.value,
                buildURLRequest(), urlResponse, selectionParams);
        if (controller == null) {
            return;
        }

        // The details screen reports to the same delegate as this screen.
        controller.screenData.delegate = screenData.delegate;
        navigationController.pushViewController(controller, true);
    }

    /**
     * Runs the EHR search off the UI thread; searchField shows its loading state until the result
     * arrives.
     */
    private class SearchEHRItemTask extends AsyncTask<String, Void, Pair<String, JSONObject>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            searchField.startLoading();
        }

        @Override
        protected Pair<String, JSONObject> doInBackground(String... params) {
            Thread.currentThread().setName("td__SearchEHRItemTask");
            return ApiInstance.gardafenAPI.searchEHRItem(mainAct, params[0], searchPath());
        }

        @Override
        protected void onPostExecute(Pair<String, JSONObject> result) {
            super.onPostExecute(result);
            searchField.stopLoading();

            // A failed search, or the reply to a term that is no longer in the field, leaves the
            // list as it is.
            if (result.first == null || result.second == null
                    || !result.first.equals(searchField.editTextView.getText().toString())) {
                return;
            }

            // The results replace the list; a missing array empties it.
            filteredArray.clear();
            JSONArray items = result.second.optJSONArray(resultsKey());
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        filteredArray.add(item);
                    }
                }
            }
            searchResultsAdapter.notifyDataSetChanged();
        }
    }
}
