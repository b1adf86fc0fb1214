/*
 * Holds the SDK's process-wide state in public static fields: app context, shared preferences and
 * editor, current user, colors, typefaces and a Piwik tracker. The preference helpers read and
 * write boolean, string and long values; if prefs or prefsEditor is unset, reads return the
 * caller's default and writes do nothing. Each screen or event hit is built with TrackHelper,
 * carrying custom dimensions for user id, platform, a device-settings summary and package name,
 * and is sent through the tracker that getTracker creates on first use. appContext must be set
 * before populateTypefaces or any tracking call, because those read it directly.
 */
package com.gardafen.members.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.Tracker;
import org.piwik.sdk.TrackerConfig;
import org.piwik.sdk.extra.TrackHelper;

public final class ApiInstance {

    public static final String PREF_LOCATION_ALLOWED = "pref_location_allowed";
    public static final String PREF_ALERT_VIEW = "pref_alert_view";
    public static final String PREF_CALENDAR_ACCESS_ALLOWED = "pref_calendar_allowed";
    public static final String PREF_DID_LOG_IN = "pref_did_log_in";
    public static final String PREF_LAST_PROCESSED_CONSULT_STATUS = "pref_consult_status";
    public static final String PREF_LAST_OPENED_CONSULT_ID = "pref_consult_id";
    public static final String PREF_APP_LOCKOUT = "pref_app_lockout";
    public static final String PREF_SERVER = "pref_server";
    public static final String PREF_MONITORING_LOCATION_ENABLED = "pref_monitoring_location_enabled";
    public static final String PREF_LAST_SCREENS_RETRIEVAL = "pref_last_screens_retrieval";
    public static final String PREF_DEMO_MODE_ENABLED = "demo_mode_enabled";
    public static final String PREF_WAITING_ROOM_POLLING_START = "pref_waiting_room_polling_start";
    public static final String PREF_LAST_SCREENS_LOGGED_IN_RETRIEVAL = "pref_last_screens_logged_in__retrieval";

    /**
     * Created once by getTracker and reused by every later tracking call; stays null while
     * creation fails.
     */
    @SuppressLint("StaticFieldLeak")
    public static Tracker piwikTracker;
    public static Gardafen.OnCompleteListener sdkOnCompleteListener;
    static URLResponse sdkUrlResponse;
    public static ActivityHelper activityHelper;
    public static View headerView;
    static Integer headerResId;
    static int headerHeight;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    public static float lastNavLevel = -1;
    public static GardafenAPI gardafenAPI;
    public static DataManager dataManager;
    public static BackgroundDownloader backgroundDownloader;
    public static User currentUser;
    public static boolean sdkDemoModeEnabled;
    public int screenHeight;
    public static String apiKey;
    public static long lastRequestTime = -1L;
    public static boolean videoConsultRunning;
    public static boolean userInteractionEnabled = true;
    public static float density;
    public static float scaledDensity;
    public static boolean isRootedDevice;
    public static int pollingConsultId = -1;
    public static boolean isAutomatedTesting;
    public static boolean isProduction;

    /**
     * Set by the constructor, so getApiInstance returns the most recently constructed object,
     * including one made directly with new.
     */
    private static ApiInstance apiInstance;
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    public static Integer primaryColor;
    public static Integer secondaryColor;
    public static Integer tertiaryColor;
    public static Integer errorColor;
    public static Data data;


    public static Typeface EFFRA_LIGHT;
    public static Typeface EFFRA_LIGHT_ITALIC;
    public static Typeface EFFRA_REGULAR;
    public static Typeface EFFRA_REGULAR_ITALIC;
    public static Typeface EFFRA_MEDIUM;
    public static Typeface EFFRA_MEDIUM_ITALIC;
    public static Typeface EFFRA_BOLD;
    public static Typeface EFFRA_BOLD_ITALIC;

    /**
     * Each construction replaces the shared instance that getApiInstance hands out.
     */
    public ApiInstance(){
        apiInstance = this;
    }

    /**
     * Loads each of the eight fonts from the app assets only while its field is still null, so
     * repeated calls reuse the loaded typefaces. appContext must already be set.
     */
    public static void populateTypefaces(){
        if (EFFRA_LIGHT == null){
            EFFRA_LIGHT = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light.ttf");
        }
        if (EFFRA_LIGHT_ITALIC == null){
            EFFRA_LIGHT_ITALIC = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light Italic.ttf");
        }
        if (EFFRA_REGULAR == null){
            EFFRA_REGULAR = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra.ttf");
        }
        if (EFFRA_REGULAR_ITALIC == null){
            EFFRA_REGULAR_ITALIC = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Italic.ttf");
        }
        if (EFFRA_MEDIUM == null){
            EFFRA_MEDIUM = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium.ttf");
        }
        if (EFFRA_MEDIUM_ITALIC == null){
            EFFRA_MEDIUM_ITALIC = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium Italic.ttf");
        }
        if (EFFRA_BOLD == null){
            EFFRA_BOLD = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold.ttf");
        }
        if (EFFRA_BOLD_ITALIC == null){
            EFFRA_BOLD_ITALIC = Typeface.createFromAsset(appContext.getAssets(), "gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold Italic.ttf");
        }
    }

    /**
     * commit writes to disk synchronously on every call. Before prefsEditor is assigned, the value
     * is dropped without any error.
     */
    public static void setPref(String key, boolean value){
        if (prefsEditor == null) return;
        prefsEditor.putBoolean(key, value).commit();
    }

    /**
     * With prefs unset, this returns defaultValue, so a read made before setup behaves like a read
     * of a missing key.
     */
    public static boolean getPref(String key, boolean defaultValue){
        return prefs != null ? prefs.getBoolean(key, defaultValue) : defaultValue;
    }

    public static void setPref(String key, String value){
        if (prefsEditor == null) return;
        prefsEditor.putString(key, value).commit();
    }

    public static String getPref(String key, String defaultValue){
        return prefs != null ? prefs.getString(key, defaultValue) : defaultValue;
    }

    /**
     * Stores long values such as timestamps, under the same null-editor rule as the other setters.
     */
    public static void setPref(String key, long value){
        if (prefsEditor == null) return;
        prefsEditor.putLong(key, value).commit();
    }

    public static long getPref(String key, long defaultValue){
        return prefs != null ? prefs.getLong(key, defaultValue) : defaultValue;
    }

    /**
     * Removes the key and commits at once; does nothing while prefsEditor is null.
     */
    public static void removePref(String key){
        if (prefsEditor == null) return;
        prefsEditor.remove(key).commit();
    }

    /**
     * Sends nothing when no tracker can be built. Dimension 1 is added only for a known user, and
     * dimensions 2 to 4 are sent on every hit.
     */
    public static void trackPiwikScreen(String screen){
        Tracker tracker = getTracker();
        if (tracker != null){

            // A userID of -1 or 0 counts as no signed-in user, so the hit goes without the user
            // dimension.
            if (currentUser != null && currentUser.userID != -1 && currentUser.userID != 0){
                TrackHelper.track().dimension(1, currentUser.userID+"")
                        .dimension(2, "android")
                        .dimension(3, getDeviceSettings())
                        .dimension(4, appContext.getPackageName())
                        .screen(screen)
                        .with(tracker);
            } else {
                TrackHelper.track()
                        .dimension(2, "android")
                        .dimension(3, getDeviceSettings())
                        .dimension(4, appContext.getPackageName())
                        .screen(screen)
                        .with(tracker);
            }
        }
    }

    /**
     * Touch exploration being on is used as the sign that a screen reader is active. Returns false
     * while appContext is null.
     */
    public static boolean isTalkbackEnabled() {
        boolean isTalkbackEnabled = false;
        if (appContext != null){
            AccessibilityManager am = (AccessibilityManager) appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
            isTalkbackEnabled = am.isTouchExplorationEnabled();
        }
        return isTalkbackEnabled;
    }

    /**
     * Builds a sorted, comma-separated summary of device and user settings. Example: a PIN set
     * without fingerprint, location permission granted, not rooted, no screen reader,
     * scaledDensity 3.3 and density 3.0 give "font_size_1.10, location, pin".
     */
    public static String getDeviceSettings(){
        ArrayList<String> settings = new ArrayList<>();

        boolean locationAllowed = getPref(PREF_LOCATION_ALLOWED, false);
        boolean monitoringEnabled = getPref(PREF_MONITORING_LOCATION_ENABLED, false);

        // Both flags default to false, so geofencing is listed only when both have been stored as
        // true.
        if (locationAllowed && monitoringEnabled){
            settings.add("geofencing");
        }

        // Fingerprint is checked only inside the PIN branch, so it never appears without "pin".
        if (currentUser != null && currentUser.pin != null){
            settings.add("pin");
            if (currentUser.getFingerprintSI()){
                settings.add("fingerprint");
            }
        }

        if (LocationHandler.locationPermissionGranted(appContext)){
            settings.add("location");
        }

        if (isRootedDevice){
            settings.add("root");
        }

        if (isTalkbackEnabled()){
            settings.add("voice_assistant");
        }

        // The ratio of scaled to plain density reflects the user's font scale, for example 1.0 at
        // default size. The decimal separator follows the default locale. If density is still 0,
        // the text becomes NaN or Infinity.
        settings.add("font_size_"+String.format("%.2f", (scaledDensity/density)));

        // Sorting makes the same set of settings always yield the same string, whatever order the
        // checks added them in.
        Collections.sort(settings);
        // ArrayList.toString wraps the items in brackets, and only those two bracket characters
        // are removed.
        return settings.toString().replace("[", "").replace("]","");
    }

    /**
     * Follows the same dimension rules as trackPiwikScreen, but sends an event with category and
     * action, and the label is used as the event name.
     */
    public static void trackPiwikEvent(String event, String category, String label){
        data.currentUser();
        Tracker tracker = getTracker();
        if (tracker != null){

            if (currentUser != null && currentUser.userID != -1 && currentUser.userID != 0){
                TrackHelper.track().dimension(1, currentUser.userID+"")
                        .dimension(2, "android")
                        .dimension(3, getDeviceSettings())
                        .dimension(4, appContext.getPackageName())
                        .event(category, event)
                        .name(label)
                        .with(tracker);

            } else {
                TrackHelper.track()
                        .dimension(2, "android")
                        .dimension(3, getDeviceSettings())
                        .dimension(4, appContext.getPackageName())
                        .event(category, event)
                        .name(label)
                        .with(tracker);

            }
        }
    }

    /**
     * Sends queued hits right away instead of waiting for the tracker's own schedule. It may
     * create the tracker first.
     */
    public static void dispatchPiwikEvents(){
        Tracker tracker = getTracker();
        if (tracker != null){
            tracker.dispatch();
        }
    }

    /**
     * synchronized so that callers racing on first use create a single tracker. Any exception,
     * including a null appContext, is logged and null is returned. Because piwikTracker stays null
     * after a failure, the next call tries again.
     */
    private synchronized static Tracker getTracker() {

        if (piwikTracker != null){
            return piwikTracker;
        }
        try {

            // The Piwik endpoint sits under the same base URL as the API.
            String piwikURL = GardafenAPI.tasBaseUrl +"/piwik";
            int siteId = appContext.getResources().getInteger(R.integer.piwik_site_id);

            Logger.TDLogI(ApiInstance.class, "setting piwik , url:"+piwikURL+" ,siteId: "+siteId);
            piwikTracker = Piwik.getInstance(appContext).newTracker(new TrackerConfig(piwikURL, siteId, "Android Tracker"));
            return piwikTracker;
        } catch (Exception ex){
            Logger.TDLogE(ApiInstance.class, "Piwik url is malformed: "+ex);
        }
        return null;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Creates an instance only when none has been constructed yet.
     */
    public static ApiInstance getApiInstance(){
        if (apiInstance == null){
            apiInstance = new ApiInstance();
        }
        return apiInstance;
    }

}
