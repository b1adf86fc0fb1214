package com.gardafen.members.sdk.data.rows;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

import org.json.JSONObject;

/**
 * Header row of a sectioned list: the section title as nameLabel and its subtitle as subLabel.
 */
public final class SectionTableRowData extends TableRowData {

    public SectionTableRowData(String sectionTitle, String sectionSubtitle, JSONObject rawData, BaseViewController controller) {
        super(sectionTitle, sectionSubtitle, rawData, controller);
    }
}
