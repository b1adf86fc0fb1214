/*
 * Builds one section row per JSON object in recentDataArray, titled from its section_title and
 * section_subtitle keys.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.data.rows.SectionTableRowData;

import org.json.JSONObject;

public final class SectionedListViewController extends ListViewController {
    /**
     * Constructs the table rows display
     */
    @Override
    public void setDataRows() {
        if (recentDataArray == null)
            return;

        // Rows are rebuilt from scratch; null data leaves existing rows untouched.
        tableRows.clear();

        for (int i = 0; i < recentDataArray.length(); i++) {
            JSONObject section_ = recentDataArray.optJSONObject(i);
            // Non-object entries are skipped.
            if (section_ == null) continue;
            SectionTableRowData rowData = new SectionTableRowData(section_.optString("section_title"), section_.optString("section_subtitle"),
                    section_, this);
            tableRows.add(rowData);
        }
    }
}
