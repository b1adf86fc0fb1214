/*
 * Runs an employer lookup as the user types and shows the matching company tags in the search
 * results list. Each edit goes through reloadData, which clears any earlier selection and either
 * starts a background lookup (three or more characters) or empties the list. The background task
 * fills filteredArray from the response's "tags" array and refreshes the adapter, and
 * getTextForIndex reads each row's "tag_name". handleAction refuses to continue while no result
 * has been picked.
 */
package com.gardafen.members.sdk.controllers.registration;

import android.os.AsyncTask;
import android.util.Pair;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.SearchViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclass for SearchViewController used on employer search screens
 *
 */
public final class EmployerSearchViewController extends SearchViewController {
    /**
     * Performs the company lookup off the UI thread; the search field's loading indicator is shown
     * before the request and hidden when it finishes, whatever the outcome.
     */
    private class LookupCompanyTask extends AsyncTask<String, Void, Pair<Boolean, JSONObject>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            searchField.startLoading();
        }

        @Override
        protected Pair<Boolean, JSONObject> doInBackground(String... params) {
            Thread.currentThread().setName("td__LookupCompanyTask");
            return ApiInstance.gardafenAPI.lookupCompanyByTag(mainAct, params[0]);
        }

        @Override
        protected void onPostExecute(Pair<Boolean, JSONObject> result) {
            super.onPostExecute(result);
            searchField.stopLoading();

            // check they haven't backspaced and made it < 3 while loading
            if (!result.first || searchField.editTextView.getText().length() < 3) {
                return;
            }

            // A successful response replaces the whole list rather than appending to it, so
            // results from an earlier query never mix with the new ones.
            try {
                JSONArray tags = result.second.getJSONArray("tags");
                filteredArray.clear();
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject obj = tags.getJSONObject(i);
                    filteredArray.add(obj);
                }
                searchResultsAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                // Any parse failure, such as a missing "tags" key or a null payload, empties the
                // list so stale matches are not left on screen.
                filteredArray.clear();
                searchResultsAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void reloadData(String text) {
        super.reloadData(text);
        // Every edit drops the previous pick, so handleAction rejects continuing until a fresh
        // result is chosen.
        selectionParams = null;
        // For example, "ac" clears the list without a request, while "acm" starts a lookup.
        if (text.length() >= 3) {
            LookupCompanyTask task = new LookupCompanyTask();
            task.execute(text);
        } else {
            filteredArray.clear();
            searchResultsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getTextForIndex(int index) {
        String text = "";

        try {
            // An out-of-range index is caught and yields "", and a row without "tag_name" also
            // gives "" through optString.
            text = filteredArray.get(index).optString("tag_name");
        } catch (Exception e) {
        }

        return text;
    }

    @Override
    public void handleAction(Action action, Field field) {
        // The action is blocked in two cases with no selection: a URL action triggered from a
        // field, or, on the ActivationLookup screen, an action whose value refers to
        // registrations_search_results.
        if ((field != null && action.type.equals("url") && selectionParams == null)||
                (screenData.name.equals("ActivationLookup") && selectionParams == null && action.value.contains("registrations_search_results"))) {
            mainAct.showError("A valid company name must be selected");
        } else {
            super.handleAction(action, field);
        }
    }
}
