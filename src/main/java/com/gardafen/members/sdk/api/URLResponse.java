package com.gardafen.members.sdk.api;

import android.content.Context;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.ScreenParser;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A successful reply of the screen API, split into its parts. The envelope keys are:
 * "screens" (array of screen JSON), "actions" (array of action JSON), "hidden_fields" (object
 * of name to string), "errors" (array of strings; a single "error" string counts too), "member",
 * "authentication" and "data" (objects), and "show_screens" (boolean, true when absent).
 * An "authentication" object is stored as the API client's credentials as the reply is read.
 * The screens are parsed and stored in ApiInstance.data as the reply is read, so actions that
 * name them by identifier find them later.
 */
public final class URLResponse {

    /** The whole reply as received. */
    public JSONObject responseJSON;

    public ArrayList<Screen> responseScreens = new ArrayList<>();

    public ArrayList<Action> responseActions = new ArrayList<>();

    /** Sent back with the next request of the screen; null when the reply has none. */
    public JSONObject responseHiddenFields;

    public ArrayList<Error> responseErrors = new ArrayList<>();

    public JSONObject responseMember;

    public JSONObject responseAuthentication;

    /** Never null; an empty object when the reply has no "data". */
    public JSONObject responseData;

    /**
     * The view whose spinner runs while the reply is handled. It starts empty, so get() returns
     * null when no view started the request.
     */
    public SoftReference<IndicatorViewActions> sender = new SoftReference<>(null);

    private boolean showScreens;

    private String url;

    /**
     * context may be null (SDK calls made before any activity exists); the screens' app version
     * then comes from the application context.
     */
    public URLResponse(Context context, JSONObject json) {
        responseJSON = json;

        // screens
        JSONArray screens = json.optJSONArray("screens");
        if (screens != null) {
            int version = appVersion(context);
            for (int i = 0; i < screens.length(); i++) {
                JSONObject screenJson = screens.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (screenJson != null) {
                    responseScreens.add(ScreenParser.parseScreenJson(screenJson, null, version));
                }
            }
        }
        if (!responseScreens.isEmpty()) {
            ApiInstance.data.saveScreens(responseScreens);
        }

        // actions, parsed like a screen's action
        JSONArray actions = json.optJSONArray("actions");
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                JSONObject actionJson = actions.optJSONObject(i);
                if (actionJson != null) {
                    responseActions.add(new Action(actionJson));
                }
            }
        }

        responseHiddenFields = json.optJSONObject("hidden_fields");

        // errors: every non-empty string of "errors", then a single "error"
        JSONArray errors = json.optJSONArray("errors");
        if (errors != null) {
            for (int i = 0; i < errors.length(); i++) {
                String errorString = errors.optString(i);
                if (!errorString.isEmpty()) {
                    responseErrors.add(new Error(0, errorString));
                }
            }
        }
        String error = json.optString("error");
        if (!error.isEmpty()) {
            responseErrors.add(new Error(0, error));
        }

        responseMember = json.optJSONObject("member");
        responseAuthentication = json.optJSONObject("authentication");
        // A reply that signs the member in hands its credentials to the API client.
        if (responseAuthentication != null) {
            ApiInstance.gardafenAPI.saveCredential(responseAuthentication);
        }

        responseData = json.optJSONObject("data");
        if (responseData == null) {
            responseData = new JSONObject();
        }

        showScreens = json.optBoolean("show_screens", true);
    }

    public boolean hasScreens() {
        return !responseScreens.isEmpty();
    }

    public boolean hasActions() {
        return !responseActions.isEmpty();
    }

    public boolean hasError() {
        return !responseErrors.isEmpty();
    }

    public boolean hasMember() {
        return responseMember != null;
    }

    public boolean hasAuthentication() {
        return responseAuthentication != null;
    }

    public boolean hasHiddenFields() {
        return responseHiddenFields != null && responseHiddenFields.length() > 0;
    }

    /**
     * True when the first returned screen is to be shown: "show_screens" is not false and there is
     * at least one screen, so callers may take responseScreens.get(0).
     */
    public boolean shouldShowScreens() {
        return showScreens && hasScreens();
    }

    /**
     * The path the request was posted to; null unless the caller set it.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The version code of the app, stored on each screen as appVersion; 0 when it can't be read.
     */
    private static int appVersion(Context context) {
        Context ctx = context != null ? context : ApiInstance.appContext;
        if (ctx == null) {
            return 0;
        }
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
