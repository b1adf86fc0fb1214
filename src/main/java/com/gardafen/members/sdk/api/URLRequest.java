package com.gardafen.members.sdk.api;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The parameters a screen sends with its next request. GardafenAPI posts params as the JSON body
 * (or as the query string of a GET), so values are plain objects, maps and lists.
 */
public final class URLRequest {

    public HashMap<String, Object> params = new HashMap<>();

    /**
     * A shallow copy: the map is new, its values are shared.
     */
    public URLRequest copy() {
        URLRequest request = new URLRequest();
        request.params.putAll(params);
        return request;
    }

    /**
     * Adds every entry of the object, replacing params with the same key. Nested objects and
     * arrays become maps and lists. A null object adds nothing.
     */
    public void populateParams(JSONObject json) {
        if (json == null) {
            return;
        }
        try {
            params.putAll(JSON.toMap(json));
        } catch (Exception e) {
            Logger.TDLogE(this, " populateParams error: " + e.getMessage());
        }
    }

    /**
     * Adds the screen's hidden fields (name to text), then the value of every field view of the
     * controller. A view whose value is a map (checkbox options, photo lists, agreements) adds
     * the map's entries; any other value is sent under the field name. Views without a value
     * (labels, buttons, dividers) add nothing.
     */
    public void addParamsFromBaseViewController(BaseViewController controller) {
        for (Field hiddenField : controller.screenData.hiddenFields) {
            if (hiddenField.name != null && hiddenField.text != null) {
                params.put(hiddenField.name, hiddenField.text);
            }
        }

        for (Map.Entry<String, View> entry : controller.fields.entrySet()) {
            View view = entry.getValue();
            if (!(view instanceof FieldValueHandler)) {
                continue;
            }
            Object value = ((FieldValueHandler) view).getFieldValue();
            if (value == null) {
                continue;
            }
            if (value instanceof Map) {
                for (Map.Entry<?, ?> item : ((Map<?, ?>) value).entrySet()) {
                    if (item.getKey() != null && item.getValue() != null) {
                        params.put(item.getKey().toString(), item.getValue());
                    }
                }
            } else {
                params.put(entry.getKey(), value);
            }
        }
    }
}
