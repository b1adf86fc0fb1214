package com.gardafen.members.sdk.utils;

import org.json.JSONObject;

/**
 * A list screen that a modal or a following screen can refresh with the data of its response.
 */
public interface ListViewAction {

    void reloadWithData(JSONObject responseData);
}
