/*
 * Runs a filter form shown as a modal: on/off switches plus rows of filter options, with save and
 * reset actions. setupScreenWithData loads any stored choices from screen_data into
 * selectedFilters and uses them to set the switches. setDataRows uses the same map to preselect
 * option rows. Save rebuilds the map from the switch values, merges in the options chosen in each
 * row and hands the result to the modal delegate before going back. Reset asks for confirmation
 * first and passes null to the delegate.
 */
package com.gardafen.members.sdk.controllers;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.ModalDelegateAction;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.rows.FilterRowView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FilterViewController extends ListViewController {
    public static final String SELECTED_FILTERS_KEY = "selected_filters";
    public static final String PRESELECTED_FILTERS_KEY = "preselected_filters_dict";

    /**
     * Lets the anonymous listeners below pass this controller to the delegate.
     */
    private final FilterViewController filterViewController = this;
    /**
     * Maps a filter name to either the string "Y" from a switch or a list of option strings from a
     * filter row.
     */
    private HashMap<String, Object> selectedFilters = new HashMap<>();
    /**
     * Set while checkDuplicateOptions runs, so any call made during its loop returns at once.
     */
    private boolean duplicateLockout = false;


    @Override
    public void setupScreenWithData(Screen data) {

        // will contain selected filters by user
        Object screenData = data.data.get("screen_data");
        if (screenData != null && screenData instanceof JSONObject) {
            JSONObject screenJSONData = (JSONObject)screenData;

            // get selected filters
            JSONObject jsonSelectedFilters = screenJSONData.optJSONObject(SELECTED_FILTERS_KEY);
            if (jsonSelectedFilters != null) {
                // If the conversion throws, selectedFilters keeps its earlier contents.
                try {
                    //noinspection unchecked
                    selectedFilters = (HashMap<String, Object>)JSON.toMap(jsonSelectedFilters);
                } catch (Exception ignored) {
                }
                // Once read, the key is removed from the screen JSON, so a later setup on the same
                // data does not load it again and keeps the current map.
                screenJSONData.remove(SELECTED_FILTERS_KEY);
            }
        }
        
        // tweak layout constraints
        for (int i = 0; i < data.fields.size(); i++) {
            Field field = data.fields.get(i);
            if (field == null)
                continue;
            if (field.name.equals("featuresHeading"))
                field.padding.top = 10;
            else if (field.name.equals("filterByHeading")) {
                field.padding.top = 11;
                field.padding.bottom = - 16;
            }
        }

        super.setupScreenWithData(data);

        // set the switches
        for (String key: this.fields.keySet()) {
            View view = this.fields.get(key);
            if (view instanceof FormCellWithSwitch) {
                FormCellWithSwitch formCell = (FormCellWithSwitch)view;
                Object value = selectedFilters.get(key);
                // A switch is checked only when its stored value is the string "Y"; lists, "N" or
                // no entry leave it off.
                if (value != null && value instanceof String && (value).equals("Y"))
                    formCell.setChecked(true);
                else
                    formCell.setChecked(false);
            }
        }
        // set save button listener
        View saveButton = fields.get("saveButton");
        if (saveButton != null && saveButton instanceof FieldValueHandler) {
            Field field = ((FieldValueHandler)saveButton).getField();
            field.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    saveButtonTapped();
                }
            };
            // also fix margins
            ViewGroup.LayoutParams params = saveButton.getLayoutParams();
            if (params != null && params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)params;
                // Values are scaled by screen density; at density 2.0 the top margin shrinks by 65
                // px and the bottom grows by 7 px.
                marginLayoutParams.topMargin -= Math.round(32.5f * ApiInstance.density);
                marginLayoutParams.bottomMargin += Math.round(3.5f * ApiInstance.density);
            }
        }

        // set reset button listener
        View resetButton = fields.get("resetButton");
        if (resetButton != null && resetButton instanceof FieldValueHandler) {
            Field field = ((FieldValueHandler)resetButton).getField();
            field.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    resetButtonTapped();
                }
            };
        }
    }

    /**
     * Shows a confirmation alert with one "Reset" action; cancelling leaves everything as it is.
     */
    private void resetButtonTapped()
    {
        ArrayList<Field> actions = new ArrayList<Field>();

        final Field field = new Field();
        field.title = "Reset";
        field.color = this.navigationController.getTopController().screenData.barColor;
        // Falls back to "purple" when the top screen's bar colour is empty or "white".
        if (field.color.isEmpty() || field.color.equals("white"))
            field.color = "purple";

        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field f) {
                // The delegate is called and the screen closed only after the alert has been
                // dismissed.
                mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
                    @Override
                    public void onAlertViewDismissed() {
                        // fire modal dismissal
                        if (screenData.modalDelegate != null && screenData.modalDelegate instanceof ModalDelegateAction) {
                            updateSelectedFilter();
                            ((ModalDelegateAction) screenData.modalDelegate).onModalDismissed(filterViewController, null);
                        }

                        // pop the view after alert closing animation finished
                        FilterViewController.this.mainAct.onBackPressed();
                    }
                });
            }
        };
        actions.add(field);

        mainAct.showAlertView("Are you sure?", null, null, this.activity.getResources().getString(android.R.string.cancel), actions, false, null);
    }

    // updates current selected filter by user
    private void updateSelectedFilter() {
        // parse options to determine which ones are selected
        for (TableRowData row: this.tableRows) {
            if (row.rawData == null) {
                continue;
            }

            // selected filter name (key)
            String key = row.rawData.optString("filter_name");
            if (key.isEmpty()) {
                continue;
            }

            // array of selected options
            JSONArray optionsList = row.rawData.optJSONArray("filter_options");
            if (optionsList == null) {
                continue;
            }

            // parse options
            Pair<ArrayList<String>, ?> pairs = FilterRowView.getSelectedOptions(optionsList);

            // add selected filters
            if (pairs.first.size() > 0) {
                if (selectedFilters.containsKey(key)) {
                    Object object = selectedFilters.get(key);
                    // An existing string value is replaced by a list holding that string, followed
                    // by the selected options.
                    if (object instanceof String) {
                        // For example, {"gender": "Y"} with "Female" selected becomes {"gender":
                        // ["Y", "Female"]}.
                        ArrayList<String> newList = new ArrayList<>();
                        newList.add((String)object);
                        newList.addAll(pairs.first);
                        selectedFilters.put(key, newList);
                    }
                    else if (object instanceof ArrayList) {
                        // The stored list is extended in place and options are appended as they
                        // come. This can be the same list that setDataRows gave a row as its
                        // selectedFilter.
                        ArrayList<String> newList = (ArrayList<String>)object;
                        for (String filter: pairs.first) {
                            newList.add(filter);
                        }
                        selectedFilters.put(key, newList);
                    }
                }
                else {
                    selectedFilters.put(key, pairs.first);
                }
            }
        }
    }

    private void saveButtonTapped()
    {
        // The map is rebuilt from scratch, so earlier choices that are no longer set drop out.
        selectedFilters.clear();

        for (String key : this.fields.keySet()) {
            if (this.fields.get(key) instanceof FieldValueHandler) {
                Object obj = ((FieldValueHandler)this.fields.get(key)).getFieldValue();
                // Only string values other than "N" are kept, each under the field's key in the
                // fields map.
                if (obj == null || !(obj instanceof String) || ((String)obj).equals("N"))
                    continue;
                selectedFilters.put(key, obj);
            }
        }

        // Row options are merged in and the delegate is told only when a ModalDelegateAction is
        // attached; the screen is closed either way.
        if (screenData.modalDelegate != null && screenData.modalDelegate instanceof ModalDelegateAction) {
            updateSelectedFilter();
            ((ModalDelegateAction)screenData.modalDelegate).onModalDismissed(this, this.selectedFilters);
        }
        this.mainAct.onBackPressed();
    }

    @Override
    public JSONArray getListData() {
        Object screenData = this.screenData.data.get("screen_data");
        if (screenData == null || !(screenData instanceof JSONObject)) {
            return null;
        }

        // Returns null unless screen_data is a JSONObject holding filter_data.
        return ((JSONObject)screenData).optJSONArray("filter_data");
    }

    @Override
    public void setDataRows() {
        super.setDataRows();

        // If recentDataArray is still null after the parent's setup, the rows the parent built are
        // left in place.
        if (recentDataArray == null) {
            return;
        }

        tableRows.clear();
        for (int i = 0; i < recentDataArray.length(); i++) {
            JSONObject obj = recentDataArray.optJSONObject(i);
            if (obj == null) {
                continue;
            }

            // will create a new filter row
            FilterTableRowData row = new FilterTableRowData("test", "test", obj, this);
            row.headerTitle = obj.optString("filter_header");

            // check if we have a preselected filter
            String key = obj.optString("filter_name");
            // Only list values preselect options; a "Y" string from a switch is not applied to a
            // row.
            if (!key.isEmpty() && selectedFilters.get(key) instanceof ArrayList) {
                row.selectedFilter = (ArrayList<String>)selectedFilters.get(key);
            }
            this.tableRows.add(row);
        }
    }

    /**
     * When an option is tapped, clicks the view stored under the same headerText in every other
     * filter row that has one. Rows whose header label reads the same as the option's text are
     * left alone. Returns without effect when there are no filter rows, the header text is empty
     * or the option is null.
     */
    public void checkDuplicateOptions(String headerText, TextView option)
    {
        if (filterRows.size() <= 0 || duplicateLockout)
            return;
        if (headerText.isEmpty() || option == null)
            return;

        duplicateLockout = true;
        for (FilterTableRowData FilterTableRowData: filterRows) {
            if (FilterTableRowData.filterRowView == null || !FilterTableRowData.filterRowView.optionsMap.containsKey(headerText))
                continue;
            if (FilterTableRowData.filterRowView.headerLabel != null &&
                    !FilterTableRowData.filterRowView.headerLabel.getText().toString().equals(option.getText().toString())) {
                View sameOptionRow = FilterTableRowData.filterRowView.optionsMap.get(headerText);
                // The click can lead back here; the lockout keeps it from starting another pass.
                sameOptionRow.callOnClick();
            }
        }
        duplicateLockout = false;
    }
}
