package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.utils.JSON;

import org.json.JSONObject;

/**
 * Provider list with the provider cell (BHProviderCellView): photo, capabilities, location,
 * language and a "view profile" button. Each list data entry's "cell_data" holds "title",
 * "subtitle" (lines such as "Title: ...", "Specialties: ...", "Cost: ..."), "image", "location",
 * "language" and the flags "accepts_video", "can_prescribe", "is_psychiatrist" and
 * "not_accepting_new_patients". Filtering and choosing work as in ProviderListViewController.
 */
public final class NewProviderListViewController extends ProviderListViewController {

    @Override
    public void setDataRows() {
        // A null array leaves the previous rows in place, as in ListViewController.
        if (recentDataArray == null) {
            return;
        }
        tableRows.clear();

        for (int i = 0; i < recentDataArray.length(); i++) {
            JSONObject dataJson = recentDataArray.optJSONObject(i);
            if (dataJson == null) {
                continue;
            }
            JSONObject cellData = dataJson.optJSONObject("cell_data");
            if (cellData == null) {
                continue;
            }

            ProviderTableRowData row = new ProviderTableRowData(cellData.optString("title"),
                    cellData.optString("subtitle"), dataJson, this);
            row.profileImage = cellData.optString("image");
            row.locationSubtitle = cellData.optString("location");
            row.graySubtitle = cellData.optString("language");
            row.bhAcceptsVideo = cellData.optBoolean("accepts_video");
            row.bhCanPrescribe = cellData.optBoolean("can_prescribe");
            row.bhIsPsychiatrist = cellData.optBoolean("is_psychiatrist");
            row.bhNotAcceptingNewPatients = cellData.optBoolean("not_accepting_new_patients");
            tableRows.add(row);
        }
    }

    /**
     * "View profile" on a provider cell runs the entry's "profile_action" with that provider as
     * the selected data.
     */
    @Override
    public void openDetailView(JSONObject rowData) {
        if (rowData == null) {
            return;
        }
        JSONObject actionJson = rowData.optJSONObject("profile_action");
        if (actionJson == null) {
            return;
        }

        try {
            selectedData.clear();
            selectedData = JSON.toMap(rowData);
        } catch (Exception ignored) {
        }
        handleAction(new Action(actionJson), null);
    }
}
