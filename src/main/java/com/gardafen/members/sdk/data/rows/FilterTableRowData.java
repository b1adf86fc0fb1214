package com.gardafen.members.sdk.data.rows;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.rows.FilterRowView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Row of a filter list: one filter of "filter_data" with its options (in rawData), the header it
 * is grouped under and the options already selected.
 */
public final class FilterTableRowData extends TableRowData {

    public String headerTitle;

    // The option titles chosen before; null when nothing is preselected.
    public ArrayList<String> selectedFilter;

    // The view built for this row, set when the list lays its rows out.
    public FilterRowView filterRowView;

    public FilterTableRowData(String nameLabel, String subLabel, JSONObject rawData, BaseViewController controller) {
        super(nameLabel, subLabel, rawData, controller);
    }
}
