/*
 * Extends the generic list row with provider display data: a profile image, four bh-prefixed
 * boolean flags that start false, and gray and location subtitles that start null until the row's
 * builder sets them.
 */
package com.gardafen.members.sdk.data.rows;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;

import org.json.JSONObject;

public final class ProviderTableRowData extends TableRowData {
    public String profileImage;
    public boolean bhIsPsychiatrist = false;
    public boolean bhAcceptsVideo = false;
    public boolean bhNotAcceptingNewPatients = false;
    public boolean bhCanPrescribe = false;
    public String graySubtitle = null;
    public String locationSubtitle = null;


    /**
     * Passes straight to the plain-string base constructor, so the subject check and the
     * accessibility label lookup there also apply to provider rows.
     */
    public ProviderTableRowData(String nameLabel, String subLabel, JSONObject rawData, BaseViewController controller) {
        super(nameLabel, subLabel, rawData, controller);
    }
}
