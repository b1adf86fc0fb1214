/*
 * Gives a host app one singleton entry point that configures shared static state and opens
 * server-driven screens. getInstance must run first: it stores the application context and lets
 * init fill ApiInstance with preferences, typefaces and data holders. A key setter must follow,
 * because the network methods return early while ApiInstance.gardafenAPI is null. Each screen
 * method then runs on a new worker thread. It clears ApiInstance.data.screens, posts params built
 * from the current user to one path, stores the reply in ApiInstance.sdkUrlResponse and starts
 * MainActivity, posting callbacks through a Handler made on the caller's thread. loginWithToken
 * fills the jwt, currentUser and regStatus that the other calls read, and arms the refresh alarm
 * that tokenRefresh re-arms after each success.
 */
package com.gardafen.members.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.ColorInt;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.View;

import com.gardafen.members.sdk.api.Error;
import com.gardafen.members.sdk.api.JWT;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.DataManager;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.JWTRefreshReceiver;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main SDK class used as the api to all the logic.
 */
public final class Gardafen {

    /**
     * Intent extra key for the geofence data payload.
     */
    public static final String GARDAFEN_INTENT_GEOFENCE_PAYLOAD = "gardafen_intent_geofence_payload";

    /**
     * Created lazily by the synchronized getInstance, so two threads racing on the first call
     * still get one object.
     */
    private static Gardafen instance;
    /**
     * Set only by the constructor from getInstance, which passes the application context, so it is
     * never an Activity taken from the caller.
     */
    private Context context;
    /**
     * Stays null until loginWithToken or logout assigns it, so getRegistrationStatus can return
     * null on a fresh instance.
     */
    private TDRegistrationStatus regStatus;
    /**
     * Holds the token passed to loginWithToken until a login succeeds or logout runs. While it is
     * set, dashboard sends it as sso_token, or hands it to registration when the member still
     * needs to register.
     */
    private String loginTokenString;

    /**
     * Private so that getInstance is the only way to create the object and init always runs after
     * it.
     */
    private Gardafen(Context context) {
        this.context = context;
    }

    /**
     * Returns the singleton, creating and initialising it on first use
     */
    public static synchronized Gardafen getInstance(Context context) {
        // Only the first call uses its context argument; later calls return the existing instance
        // and ignore the context they pass.
        if (Gardafen.instance == null) {
            // The application context is stored rather than the caller's context, so the singleton
            // does not hold on to an Activity.
            Gardafen.instance = new Gardafen(context.getApplicationContext());
            // Runs after the constructor, so ApiInstance.data and the preferences exist before any
            // screen method clears data.screens.
            Gardafen.init(context.getApplicationContext());
        }
        return Gardafen.instance;
    }

    /**
     * @param apiKey test api key
     * @param deployEnvironment the selected deployment environment for testing
     */
    @SuppressWarnings("unused")
    public void setTestApiKey(String apiKey, String deployEnvironment) {
        // Passes devEnv false, so the host pattern is chosen from the stage name alone.
        setTestApiKey(apiKey, deployEnvironment, false);
    }

    /**
     * Selects the endpoint for the given environment and sets the test api key
     *
     * @param apiKey test api key
     * @param deployEnvironment environment
     * @param devEnv use the dev endpoint pattern
     */
    @SuppressWarnings("WeakerAccess")
    public void setTestApiKey(String apiKey, String deployEnvironment, boolean devEnv) {

        // A null or empty environment leaves GardafenAPI.tasBaseUrl as it is, but the key is still
        // applied at the end.
        if (deployEnvironment != null && !deployEnvironment.isEmpty()) {
            // Normalises the name by lowercasing it and removing everything except a to z and 0 to
            // 9, so "QA-2 " becomes "qa2" and " Sales" becomes "sales".
            String stage = deployEnvironment.toLowerCase().replaceAll("[^a-z0-9]", "");

            // If nothing survives normalisation, for example with "--", the base URL is left
            // unchanged.
            if (!stage.isEmpty()) {
                if (devEnv) {
                    // devEnv takes precedence over every stage name, including "sales", and puts
                    // the stage into the dev host pattern.
                    GardafenAPI.tasBaseUrl = "https://" + stage + "-mobile-api.dev.us3.sdkvendor.example";
                } else if (stage.equals("sales")) {
                    // Exact match after normalisation, so "SALES" and "sa-les" both choose this
                    // fixed host.
                    GardafenAPI.tasBaseUrl = "https://mobile-sales.sdkvendor.example";
                } else {
                    // Every other stage name is inserted into the general host pattern.
                    GardafenAPI.tasBaseUrl = "https://mobile-api-" + stage + ".sdkvendor.example";
                }
            }
        }
        // Applies the key even when no URL was changed. useProductionEndpoint is not touched here,
        // so it keeps any true value set earlier by setApiKey.
        setTestApiKey(apiKey);
    }

    /**
     * Set a custom set of colors for the sdk controls
     *
     * @param primaryColor color to override current primary color (nil for existing behaviour)
     * @param secondaryColor color to override current secondary color (nil for existing behaviour)
     * @param tertiaryColor color to override current tertiary color (nil for existing behaviour)
     * @param errorColor color to override current error color (nil for existing behaviour)
     */
    public void setColors(@ColorInt @Nullable Integer primaryColor, @ColorInt @Nullable Integer secondaryColor, @ColorInt @Nullable Integer tertiaryColor, @ColorInt @Nullable Integer errorColor) {
        // Every call overwrites all four colors, so a null argument resets that color to null even
        // if an earlier call had set it.
        ApiInstance.primaryColor = primaryColor;
        ApiInstance.secondaryColor = secondaryColor;
        ApiInstance.tertiaryColor = tertiaryColor;
        ApiInstance.errorColor = errorColor;
    }

    /**
     * @param apiKey test api key
     */
    @SuppressWarnings("WeakerAccess")
    public void setTestApiKey(String apiKey) {
        // A null key is ignored, and the previous key and API object stay in place.
        if (apiKey == null) {
            return;
        }
        // The key is stored before the API object is built, so it is kept even if the context
        // check below fails.
        ApiInstance.apiKey = apiKey;
        // Replaces the shared API object with one for this key. Without it, the screen and login
        // methods return early.
        if (this.context != null) { ApiInstance.gardafenAPI = GardafenAPI.getInstance(this.context, apiKey); }
    }

    /**
     * @param apiKey provided apiKey used for SDK authentication against the production endpoint
     */
    public void setApiKey(String apiKey) {
        // A null key leaves the current configuration untouched, including the endpoint flag.
        if (apiKey == null) {
            return;
        }
        ApiInstance.apiKey = apiKey;
        // The flag is never reset to false in this class. After this call isVideoDemoModeActive
        // returns false whatever demo flag is set.
        GardafenAPI.useProductionEndpoint = true;
        if (this.context != null) { ApiInstance.gardafenAPI = GardafenAPI.getInstance(this.context, apiKey); }
    }

    /**
     * Sets the demo mode state (true or false)
     * @param enabled is demo mode enabled
     */
    @SuppressWarnings("unused")
    public void setVideoDemoMode(boolean enabled) {
        // Only the flag is stored; it takes effect only while useProductionEndpoint is false.
        ApiInstance.sdkDemoModeEnabled = enabled;
    }

    /**
     * @return bool indicatic video demo mode
     */
    @SuppressWarnings("unused")
    public boolean isVideoDemoModeActive() {
        // Both conditions must hold. With setApiKey called earlier, enabling demo mode has no
        // effect here.
        return !GardafenAPI.useProductionEndpoint && ApiInstance.sdkDemoModeEnabled;
    }

    /**
     * Starts a video with a one click token
     *
     * @param onClickToken The one click token retrieved by the partner
     * @param listener can receive success or failure
     */
    public void startVideo(final String onClickToken, final OnCompleteListener listener) {
        // -1 marks that no consult id was given, so no consult_id is sent unless demo mode adds
        // one.
        startVideo(-1, onClickToken, listener);
    }

    /**
     * Starts a video for the current member
     * must be logged in to use this method
     * @param listener can receive success or failure
     */
    public void startVideo(final OnCompleteListener listener) {
        // Passes neither a token nor a consult id, so the request relies on the logged-in member
        // id alone.
        startVideo(-1, null, listener);
    }

    /**
     * Starts a video with consult id
     *
     * @param listener can receive success or failure
     * @param consultId to be used in the call
     */
    public void startVideo(final int consultId, final OnCompleteListener listener) {
        // Passing -1 here behaves like the listener-only overload.
        startVideo(consultId, null, listener);
    }

    /**
     * Starts a video
     *
     * @param consultId scheduled consult id or default consult for current member
     * @param onClickToken one-click token retrieved by the partner
     * @param listener can receive success or failure
     */
    private void startVideo(final int consultId, final String onClickToken, final OnCompleteListener listener) {
        // Logs and returns without calling the listener when the SDK is not configured.
        if (this.context == null || ApiInstance.gardafenAPI == null) { Logger.TDLogE(this, "Error"); return; }

        // Created on the calling thread, so failures posted to it run on that thread. The calling
        // thread must have a Looper, such as the main thread, or the constructor throws.
        final Handler handler = new Handler();
        if (consultId != -1) {
            // Set on the calling thread before the worker starts. With -1 the previous
            // pollingConsultId is kept rather than cleared.
            ApiInstance.pollingConsultId = consultId;
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Drops screens from any earlier flow before the new response is stored.
                ApiInstance.data.screens.clear();
                // Stored globally rather than posted to. On success this method itself posts
                // nothing; only the failure paths call the listener directly.
                ApiInstance.sdkOnCompleteListener = listener;

                // All screen calls share this thread name.
                Thread.currentThread().setName("td__sdk_start_call");

                HashMap<String, Object> params = new HashMap<>();
                // The one-click token is sent only when given. With the member-only overloads it
                // is absent.
                if (onClickToken != null) {
                    params.put("one_click_token", onClickToken);
                }
                // In demo mode consult_id is forced to "-2", replacing any consultId passed in,
                // and the username is added when one is known.
                if (isVideoDemoModeActive()) {
                    params.put("consult_id", "-2");
                    if (ApiInstance.currentUser != null && ApiInstance.currentUser.getUsername() != null) {
                        params.put("user_nm", ApiInstance.currentUser.getUsername());
                    }
                } else if (consultId != -1) {
                    // Sent as a string, so consult 42 becomes "42".
                    params.put("consult_id", consultId + "");
                }
                // A member id of 0 counts as unknown. The request still goes out without
                // logged_in_member_id, and only an error is logged.
                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != 0) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                }

                // Blocks this worker thread until the call finishes. first reports success; second
                // is cast to JSONObject on success and to Error on failure.
                final Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/video_room", params, false);
                if (result.first) {
                    // Replaces the shared response that MainActivity will read, so a later screen
                    // call overwrites it.
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    // A successful reply without screens is reported as failure code 0 with an
                    // empty message, and no activity is started.
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                        return;
                    }
                    // FLAG_ACTIVITY_NEW_TASK is needed because the stored context is not an
                    // Activity, and Android rejects startActivity from such a context without it.
                    final Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    if (context instanceof Activity) {
                        ((Activity) context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }

                } else {
                    if (listener != null) {
                        // Captured as final so the posted runnable can read the code and message
                        // after this thread moves on.
                        final Error error = ((Error) result.second);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        })).start();
    }

    /**
     * Logs out of the sdk and removes any authentications
     */
    @SuppressWarnings("unused")
    public void logout() {
        // Without an API object nothing is cleared, including regStatus and the stored token.
        if (ApiInstance.gardafenAPI == null) { return; }
        // Resets to Unknown rather than null, so getRegistrationStatus reports Unknown after a
        // logout.
        regStatus = TDRegistrationStatus.TDRegistrationStatusUnknown;
        loginTokenString = null;
        // Clearing the user alone makes isLoggedIn return false, whatever jwt or credentials hold.
        ApiInstance.currentUser = null;
        // Drops the token so later calls go out without it. The refresh alarm is not touched here.
        ApiInstance.gardafenAPI.jwt = null;
    }

    /**
     * Gets consults
     *
     * @param listener can receive success or failure
     */
    public void getConsults(final OnCompleteWithJSONArrayListener listener) {
        // Logs and returns without calling the listener when no API object exists.
        if (ApiInstance.gardafenAPI == null) { Logger.TDLogE(this, "Error"); return; }

        // Callbacks are delivered on the thread that called getConsults, which needs a Looper.
        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName("td__sdk_start_call");

                HashMap<String, Object> params = new HashMap<>();
                // As in the screen methods, member id 0 is left out and only logged.
                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != 0) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                }

                // A GET with the same params map. Unlike the screen methods it does not clear
                // data.screens or start an activity.
                final Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "/members_consultations", params, false);
                // With no listener the result is discarded, after the request has already been
                // made.
                if (listener == null) { return; }
                // Success also needs an array body. A successful reply with an object body is
                // reported through onFailure.
                if (result.first && result.second instanceof JSONArray) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess((JSONArray) result.second);
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The failure message is always empty, so any Error code and text from
                            // the call are not passed on.
                            listener.onFailure("");
                        }
                    });
                }
            }
        })).start();
    }

    /**
     * Indicates whether the SDK believes a user has logged/signed in.
     */
    public static boolean isLoggedIn() {
        // All three parts must hold. After a successful loginWithToken the jwt and user are set,
        // so this is true. After logout currentUser is null, so this is false even if credentials
        // remain.
        return ApiInstance.gardafenAPI != null && ApiInstance.currentUser != null && (ApiInstance.gardafenAPI.jwt != null || ApiInstance.gardafenAPI.credentials != null);
    }

    /**
     * Request a consultation using data already known to the SDK
     */
    public void requestConsult(final OnCompleteListener listener) {
        // Logs and returns without notifying the listener when the SDK is not configured.
        if (ApiInstance.gardafenAPI == null) { Logger.TDLogE(this, "Error"); return; }

        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared on the worker before the request, so an old flow's screens cannot mix
                // with the new response.
                ApiInstance.data.screens.clear();

                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();
                // The member id is the only parameter. Without a known user the request goes out
                // empty.
                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != 0) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                }
                // Blocks the worker thread; the result holds a JSONObject or an Error as in the
                // other screen methods.
                final Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/request_consult/start", params, false);
                if (result.first) {
                    // Becomes the shared response that the launched activity reads.
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    // No screens means failure code 0 with an empty message, and the activity is
                    // not launched.
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                        return;
                    }

                    // onSuccess is posted before MainActivity starts. Being queued, it may run
                    // before or after the activity appears.
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                    }

                    // Launch steps match the other screen methods; the new-task flag is needed for
                    // the non-Activity context.
                    final Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    if (context instanceof Activity) {
                        ((Activity)context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }

                } else {
                    // Only an unsuccessful call reaches here, so second is cast to Error.
                    if (listener != null) {
                        final Error error = (Error) result.second;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        })).start();
    }

    /**
     * Gets messages for the current user if any
     *
     * @param listener can receive success or failure
     */
    @SuppressWarnings("unused")
    public void getMessages(final OnCompleteWithJSONArrayListener listener) {
        // Same guard as getConsults: no API object means a logged error and no callback.
        if (ApiInstance.gardafenAPI == null) { Logger.TDLogE(this, "Error"); return; }

        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Shares the thread name used by the screen methods.
                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();
                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != 0) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                }
                // A GET that does not touch data.screens or start an activity.
                final Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.GET, "/members_messages", params, false);
                // Only an array body counts as success; any other body or a failed call goes to
                // onFailure.
                if (result.first && result.second instanceof JSONArray) {
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess((JSONArray) result.second);
                            }
                        });
                    }
                } else {
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The failure message is always empty, as in getConsults.
                                listener.onFailure("");
                            }
                        });
                    }
                }
            }
        })).start();
    }

    /**
     * Indicates whether the SDK believes a user needs registration
     */
    private boolean needsRegistration() {
        // True only after loginWithToken saw a valid token with registered false. A null regStatus
        // gives false.
        return regStatus == TDRegistrationStatus.TDRegistrationStatusNotRegistered;
    }

    /**
     * Returns the status of newly received tokens
     */
    public TDRegistrationStatus getRegistrationStatus() {
        // Null until a login attempt or logout sets it; afterwards one of the four
        // TDRegistrationStatus values.
        return regStatus;
    }

    /**
     * Open the standard dashboard
     *
     * @param listener can receive event callbacks
     */
    public void dashboard(final OnCompleteListener listener) {
        // Opens the dashboard without extra options.
        dashboard(null, listener);
    }

    /**
     * Open the standard dashboard
     *
     * @param options can specify one or more options for the dashboard call
     * @param listener can receive event callbacks
     */
    public void dashboard(final HashMap<String, Object> options, final OnCompleteListener listener) {
        // Logs and returns without calling the listener when no API object exists.
        if (ApiInstance.gardafenAPI == null) { Logger.TDLogE(this, "Error"); return; }

        // An unregistered member goes through registration first, then on to the dashboard
        if (!isLoggedIn() && needsRegistration()) {
            // If the member needs registration but no token is stored, nothing happens and the
            // listener is never called.
            if (loginTokenString != null) {
                // Runs registration with post_registration_path set to the dashboard path, so
                // registration can continue there.
                registrationWithToken(loginTokenString, "/screens/dashboard", listener);
            }
            // Returns in both cases, so the normal dashboard request below is never made for a
            // member who still needs registration.
            return;
        }

        // Callbacks arrive on the thread that called dashboard.
        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Clears old screens on the worker before requesting the dashboard.
                ApiInstance.data.screens.clear();

                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();
                if (options != null) {
                    // Options go in first, so the fixed keys written below replace any option with
                    // the same name. An option "sso_token" is replaced only while a token is
                    // stored.
                    params.putAll(options);
                }
                // Sent as a boolean, read from regStatus at the time the worker runs.
                params.put("needs_registration", needsRegistration());
                if (loginTokenString != null) {
                    // Present only while a login token is stored, which is until a login succeeds
                    // or logout runs.
                    params.put("sso_token", loginTokenString);
                }
                // Overrides any logged_in_member_id passed in options when the member id is known.
                // Otherwise the option value is kept.
                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != 0) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                }
                // Blocks the worker until the dashboard reply arrives.
                final Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/dashboard", params, false);
                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    // A reply without screens gives failure code 0 and no activity.
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                        return;
                    }

                    // Queued before the activity starts, so its order relative to the launch is
                    // not fixed.
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                    }

                    // Same launch as the other screen methods.
                    final Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    if (context instanceof Activity) {
                        ((Activity)context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }

                } else {
                    // Failure passes the Error code and text to the listener.
                    if (listener != null) {
                        final Error error = (Error) result.second;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        })).start();
    }

    /**
     * Show the thread_details for a specific consult
     */
    @SuppressWarnings("unused")
    public void message(final JSONObject data, final OnCompleteListener listener) {
        // Logs and returns without calling the listener when no API object exists.
        if (ApiInstance.gardafenAPI == null) { Logger.TDLogE(this, "Error"); return; }

        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Clears earlier screens before requesting thread details.
                ApiInstance.data.screens.clear();

                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();
                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != 0) {
                    // is_modal is added only together with a known member id.
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                    params.put("is_modal", true);
                } else {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                }
                // A JSONException while converting data is printed and the request still goes out
                // without those fields.
                try {
                    // Merged after the member fields, so entries from data with the same names
                    // replace logged_in_member_id and is_modal.
                    params.putAll(JSON.toMap(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Blocks the worker until the thread details reply arrives.
                final Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/sdk/message_center/thread_details_for_consult", params, false);
                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    // No screens in a successful reply is treated as failure code 0.
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                        return;
                    }

                    // Success is posted before the activity launch, as in the other screen
                    // methods.
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                    }

                    // Launches MainActivity with the new-task flag because the context is not an
                    // Activity.
                    final Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    if (context instanceof Activity) {
                        ((Activity)context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }

                } else {
                    // Reports the Error code and text from the failed call.
                    if (listener != null) {
                        final Error error = (Error) result.second;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        })).start();
    }

    /**
     * Show Account Settings
     *
     * @param listener can receive success or failure
     */
    @SuppressWarnings("unused")
    public void accountSettings(final OnCompleteListener listener) {
        // Logs and returns without notifying the listener when the SDK is not configured.
        if (ApiInstance.gardafenAPI == null) { Logger.TDLogE(this, "Error"); return; }

        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Clears earlier screens before the account settings request.
                ApiInstance.data.screens.clear();
                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();
                // Member id 0 or no user means the request goes out without logged_in_member_id.
                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != 0) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                }
                // Blocks the worker until the account settings reply arrives.
                final Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/account_settings", params, false);
                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    // A successful reply without screens is reported as code 0 with an empty
                    // message.
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                        return;
                    }

                    // Posted to the caller's thread before the activity is started.
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                    }

                    // Same new-task launch as the other screen methods.
                    final Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    if (context instanceof Activity) {
                        ((Activity)context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }

                } else {
                    // Failure details come from the Error in the result.
                    if (listener != null) {
                        final Error error = (Error) result.second;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        })).start();
    }

    /**
     * Shows the medical info screen
     *
     * @param listener can receive success or failure
     */
    @SuppressWarnings("unused")
    public void medicalInfo(final OnCompleteListener listener) {
        // Same configuration guard as the other screen methods.
        if (ApiInstance.gardafenAPI == null) { Logger.TDLogE(this, "Error"); return; }

        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Earlier screens are dropped before the medical info request.
                ApiInstance.data.screens.clear();

                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();
                // Sends the member id only when it is known and nonzero.
                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != 0) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                }
                // Blocks the worker until the medical info reply arrives.
                final Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/medical_info", params, false);
                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    // No screens means failure code 0 and no launch.
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                        return;
                    }
                    // onSuccess is queued before the launch.
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                    }

                    // Launch needs the new-task flag for the application context.
                    final Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    if (context instanceof Activity) {
                        ((Activity)context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }

                } else {
                    // Passes the Error code and message to the listener.
                    if (listener != null) {
                        final Error error = (Error) result.second;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        })).start();
    }

    /**
     * Opens the message center screen
     *
     * @param listener can receive success or failure
     */
    @SuppressWarnings("unused")
    public void messageCenter(final OnCompleteListener listener) {
        // Logs and returns with no callback when unconfigured.
        if (ApiInstance.gardafenAPI == null) { Logger.TDLogE(this, "Error"); return; }

        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Clears earlier screens first.
                ApiInstance.data.screens.clear();

                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();
                // Member id rule as in the other screen methods.
                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != 0) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                }
                // Blocks the worker until the message center reply arrives.
                final Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/message_center", params, false);
                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    // A reply without screens counts as failure code 0.
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                        return;
                    }

                    // Success is posted before the activity starts.
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                    }

                    // Same launch sequence.
                    final Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    if (context instanceof Activity) {
                        ((Activity)context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }

                } else {
                    // Failure forwards the Error fields.
                    if (listener != null) {
                        final Error error = (Error) result.second;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });                    }
                }
            }
        })).start();
    }

    /**
     * Opens the image upload screen
     *
     * @param listener can receive success or failure
     */
    @SuppressWarnings("unused")
    public void imageUpload(final OnCompleteListener listener) {
        // Same guard as the other screen methods.
        if (ApiInstance.gardafenAPI == null) { Logger.TDLogE(this, "Error"); return; }

        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Clears earlier screens before the upload info request.
                ApiInstance.data.screens.clear();
                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();
                // Member id is sent only when known.
                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != 0) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                }
                // Blocks the worker until the image upload info reply arrives.
                final Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/image_upload_info", params, false);
                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    // No screens gives failure code 0 and skips the launch.
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                        return;
                    }

                    // Success is queued before the launch.
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                    }

                    // Same new-task launch.
                    final Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    if (context instanceof Activity) {
                        ((Activity)context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }

                } else {
                    // The Error is read before the listener check here, but the listener still
                    // decides whether anything is posted.
                    final Error error = (Error) result.second;
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        })).start();
    }

    /**
     * Take user through authenticatiopn and registration
     * @param loginTokenString provided token used for SDK authentication
     * @param listener can receive success or failure
     */
    @SuppressWarnings("unused")
    public void registrationWithToken(final String loginTokenString, final OnCompleteListener listener) {
        // Passes no post-registration path, so the request carries no post_registration_path.
        registrationWithToken(loginTokenString, null, listener);
    }

    /**
     * @param loginTokenString provided token used for SDK authentication
     * @param postRegPath screen path
     * @param listener receives success or failure
     */
    @SuppressWarnings("unused")
    private void registrationWithToken(final String loginTokenString, final String postRegPath, final OnCompleteListener listener) {
        // Also reached from dashboard with the dashboard path. Without an API object it logs and
        // returns with no callback.
        if (ApiInstance.gardafenAPI == null) { Logger.TDLogE(this, "Error"); return; }

        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Clears earlier screens before the registration request.
                ApiInstance.data.screens.clear();
                Thread.currentThread().setName("td__sdk_start_call");
                HashMap<String, Object> params = new HashMap<>();
                // The token is put in unconditionally, so whatever the caller passed is sent as
                // sso_token.
                params.put("sso_token", loginTokenString);
                // The member id is added only when known. Before a successful login there is
                // usually no current user.
                if (ApiInstance.currentUser != null && ApiInstance.currentUser.getMemberID() != 0) {
                    params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                } else {
                    Logger.TDLogE(this, "error setting 'logged_in_member_id'");
                }
                // A null or empty path is left out, so the public overload never sends it.
                if (postRegPath != null && !postRegPath.isEmpty()) {
                    params.put("post_registration_path", postRegPath);
                }
                // Blocks the worker until the registration reply arrives.
                final Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/screens/sdk/registration", params, false);
                if (result.first) {
                    ApiInstance.sdkUrlResponse = new URLResponse(null, (JSONObject) result.second);

                    // A successful reply without screens gives failure code 0 and no activity.
                    if (!ApiInstance.sdkUrlResponse.hasScreens()) {
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure(0, "");
                                }
                            });
                        }
                        return;
                    }

                    // Success is queued before MainActivity starts.
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                    }

                    // Registration screens open in MainActivity like every other flow here.
                    final Intent intent = new Intent(context, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    if (context instanceof Activity) {
                        ((Activity)context).overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
                    }

                } else {
                    // Failure passes the Error code and text when a listener exists.
                    final Error error = (Error) result.second;
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }

                }
            }
        })).start();
    }

    /**
     * Sets the height of the top margin for a Header layout
     * @param heightInPixels top margin height
     * @param layoutResourceId child layout to be added to the top margin
     */
    public void setCustomHeader(int heightInPixels, @LayoutRes int layoutResourceId) {
        // The two-argument form always hides the SDK header, overwriting any earlier choice.
        ApiInstance.headerHeight = heightInPixels;
        ApiInstance.headerResId = layoutResourceId;
        SDKHelper.hideGardafenHeader = true;
    }

    /**
     * Sets the height of the top margin for a Header layout
     * @param heightInPixels top margin height
     * @param layoutResourceId child layout to be added to the top margin
     * @param hideTDHeader hides or shows the SDK header in SDK screens
     */
    public void setCustomHeader(int heightInPixels, @LayoutRes int layoutResourceId, boolean hideTDHeader) {
        // Same size and layout values as the shorter overload.
        ApiInstance.headerHeight = heightInPixels;
        ApiInstance.headerResId = layoutResourceId;
        // Lets the caller keep the SDK header visible alongside the custom layout.
        SDKHelper.hideGardafenHeader = hideTDHeader;
    }

    /**
     * Null clears the listener. One listener is kept at a time, and a later call replaces it.
     */
    public void setProgressStatusListener(@Nullable ProgressStatusListener _progressStatusListener) {
        SDKHelper.progressStatusListener = _progressStatusListener;
    }

    /**
     *
     * @param typefaces Typeface array index values
     *                  0: EffraLight
     *                  1: EffraLightItalic
     *                  2: EffraRegular
     *                  3: EffraRegularItalic
     *                  4: EffraMedium
     *                  5: EffraMediumItalic
     *                  6: EffraBold
     *                  7: EffraBlodItalic
     */
    public void setTypefaces(@Nullable Typeface[] typefaces) {
        // A null array keeps every current typeface.
        if (typefaces == null) {return;}
        // An array shorter than 8 is ignored entirely. Entries past index 7 are ignored.
        if (typefaces.length < 8) {return;}

        // Each slot is replaced only when its entry is non-null. An array with only index 2 set
        // changes EFFRA_REGULAR and keeps the other seven.
        if (typefaces[0] != null) {ApiInstance.EFFRA_LIGHT = typefaces[0];}
        if (typefaces[1] != null) {ApiInstance.EFFRA_LIGHT_ITALIC = typefaces[1];}
        if (typefaces[2] != null) {ApiInstance.EFFRA_REGULAR = typefaces[2];}
        if (typefaces[3] != null) {ApiInstance.EFFRA_REGULAR_ITALIC = typefaces[3];}
        if (typefaces[4] != null) {ApiInstance.EFFRA_MEDIUM = typefaces[4];}
        if (typefaces[5] != null) {ApiInstance.EFFRA_MEDIUM_ITALIC = typefaces[5];}
        if (typefaces[6] != null) {ApiInstance.EFFRA_BOLD = typefaces[6];}
        if (typefaces[7] != null) {ApiInstance.EFFRA_BOLD_ITALIC = typefaces[7];}
    }

    /**
     * Sets the event listener for notifications delivered from Geofence events
     * @param _geofenceEventListener the geofence event listener to receive geo events
     */
    public void setOnGeofenceEventListener(OnGeofenceEventListener _geofenceEventListener) {
        // Stored in a static field shared by the process, so it stays set for later instances. A
        // later call replaces it.
        SDKHelper.geofenceEventListener = _geofenceEventListener;
    }

    /**
     * Sets the event listener for non-fatal error events
     * @param _errorEventListener the listener to receive error events
     */
    @SuppressWarnings("unused")
    public void setOnErrorEventListener(ErrorEventListener _errorEventListener) {
        // Same static storage; only the most recent listener is kept.
        SDKHelper.errorEventListener = _errorEventListener;
    }

    /**
     * Sets the geo tracking event listener to receive ui notifications
     * @param _trackingEventListener the tracking listener to receive events
     */
    public void setOnTrackingEventListener(TrackingEventListener _trackingEventListener) {
        // Replaces any earlier tracking listener.
        SDKHelper.trackingEventListener = _trackingEventListener;
    }

    /**
     * fetch the display brand name
     * @return display brand
     */
    @SuppressWarnings("unused")
    public static String getDisplayBrand() {
        // Static, so it can be read before getInstance. Stays null until a login reply carries a
        // non-empty display_brand.
        return SDKHelper.displayBrand;
    }

    /**
     * fetch the display phone
     * @return display phone number
     */
    @SuppressWarnings("unused")
    public static String getDisplayPhone() {
        // Null until a login reply has a non-empty display_contact_phone. Later logins without it
        // keep the old value.
        return SDKHelper.displayPhone;
    }

    /**
     * fetch the display email
     * @return display email
     */
    @SuppressWarnings("unused")
    public static String getDisplayEmail() {
        // Updated only from a non-empty display_email in a login reply.
        return SDKHelper.displayEmail;
    }

    /**
     * fetch the tracking event listener
     * @return tracking event listener
     */
    public static TrackingEventListener getTrackingEventListener() {
        // Returns whatever setOnTrackingEventListener stored last, possibly null.
        return SDKHelper.trackingEventListener;
    }

    /**
     * fetch the geofence event listener
     * @return geofence event listener
     */
    public static OnGeofenceEventListener getGeofenceEventListener() {
        // Returns the last geofence listener set, or null.
        return SDKHelper.geofenceEventListener;
    }

    /**
     * fetch the error event listener
     * @return error event listener
     */
    @SuppressWarnings("unused")
    public static ErrorEventListener getErrorEventListener() {
        // Returns the last error listener set, or null.
        return SDKHelper.errorEventListener;
    }

    /**
     * fetch the hide flag of the SDK header
     * @return hide flag of the SDK header
     */
    public static boolean hideGardafenHeader() {
        // False until setCustomHeader runs. The two-argument setCustomHeader sets it to true.
        return SDKHelper.hideGardafenHeader;
    }

    /**
     * fetch the circluar indicator progress listener
     * @return progress status listener
     */
    public static ProgressStatusListener getProgressStatusListener() {
        // Null until setProgressStatusListener stores one.
        return SDKHelper.progressStatusListener;
    }

    /**
     * Perform login with sso token
     * @param _loginTokenString SDK control token
     * @param listener To be notified of any success possibilities
     */
    public void loginWithToken(final String _loginTokenString, final OnCompleteListener listener) {
        // Stored before the guard, so even when the call returns early the token stays available
        // for dashboard to send or register with.
        this.loginTokenString = _loginTokenString;
        // An unconfigured SDK returns silently, and the listener is never called.
        if (this.context == null || ApiInstance.gardafenAPI == null) { return; }

        // Callbacks go to the thread that called loginWithToken.
        final Handler handler = new Handler();
        // The params map is built on the calling thread from the token just stored.
        HashMap<String, Object> params = new HashMap<>();
        params.put("sso_token", loginTokenString);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks the worker. A successful call can still lack authentication, which the
                // catch below handles.
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "authentication/token_login", params, false);
                if (result.first) {
                    try {
                        JSONObject json = (JSONObject) result.second;
                        // optString returns an empty string for a missing key, so a reply without
                        // a brand keeps the previous one.
                        String dispBrand = json.optString("display_brand");
                        if (!dispBrand.isEmpty()) {
                            SDKHelper.displayBrand = dispBrand;
                        }

                        String dispPhone = json.optString("display_contact_phone");
                        if (!dispPhone.isEmpty()) {
                            SDKHelper.displayPhone = dispPhone;
                        }
                        String dispEmail = json.optString("display_email");
                        if (!dispEmail.isEmpty()) {
                            SDKHelper.displayEmail = dispEmail;
                        }

                        // getJSONObject throws when authentication is absent. That sends a reply
                        // without authentication into the catch, which reads its valid and
                        // registered flags instead.
                        JSONObject authentication = json.getJSONObject("authentication");
                        // The jwt is set before the user is built. If a later step throws, the
                        // catch clears it again.
                        ApiInstance.gardafenAPI.jwt = new JWT(authentication);

                        JSONObject userInfo = new JSONObject();
                        // optInt gives 0 for a missing key, and 0 is left out, so userInfo may end
                        // up with neither id.
                        int personId = authentication.optInt("person_id");
                        if(personId != 0) {
                            userInfo.put("person_id", personId);
                        }

                        // domain_id from the authentication is stored under member_id, the value
                        // the screen calls send as logged_in_member_id.
                        int memberId = authentication.optInt("domain_id");
                        if(memberId != 0) {
                            userInfo.put("member_id", memberId);
                        }

                        // A member object, when present, is passed to JSON.addAll together with
                        // userInfo before the user is created.
                        if(json.has("member")){
                            JSONObject member = json.getJSONObject("member");
                            JSON.addAll(member, userInfo);
                        }

                        // Stored in milliseconds since the epoch at the moment login succeeded.
                        ApiInstance.lastRequestTime = System.currentTimeMillis();
                        // The user built from userInfo becomes the current user and makes
                        // isLoggedIn true together with the jwt.
                        ApiInstance.currentUser = User.createUserWithData(userInfo);
                    } catch (Exception e) {
                        // Clears any jwt set above, so a half-finished login does not count as
                        // logged in.
                        ApiInstance.gardafenAPI.jwt = null;
                        // optBoolean defaults to false, so a missing valid flag means NotValid and
                        // a missing registered flag means NotRegistered.
                        final boolean isValid = ((JSONObject) result.second).optBoolean("valid");
                        final boolean isRegistered = ((JSONObject) result.second).optBoolean("registered");
                        // Example: valid true and registered false gives NotRegistered, which lets
                        // dashboard start registration with the stored token.
                        if (!isValid) {
                            regStatus = TDRegistrationStatus.TDRegistrationStatusNotValid;
                        } else if (!isRegistered) {
                            regStatus = TDRegistrationStatus.TDRegistrationStatusNotRegistered;
                        } else {
                            regStatus = TDRegistrationStatus.TDRegistrationStatusUnknown;
                        }
                        if (listener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Unknown, reached when both flags are true, gets an empty
                                    // message.
                                    String message = "";
                                    if (regStatus == TDRegistrationStatus.TDRegistrationStatusNotValid) {
                                        message = "Member not valid.";
                                    } else if (regStatus == TDRegistrationStatus.TDRegistrationStatusNotRegistered) {
                                        message = "Member not registered.";
                                    }
                                    // Every failure from this branch uses code 0; the status is
                                    // then available through getRegistrationStatus.
                                    listener.onFailure(0, message);
                                }
                            });
                        }
                        // Logged after the callback is queued. The return skips the success steps
                        // and the refresh timer.
                        Logger.TDLogE(this, "loginWithToken: Error: " + e.getMessage());
                        return;
                    }
                    // Registered and a cleared token mean later dashboard calls neither send
                    // sso_token nor try registration.
                    regStatus = TDRegistrationStatus.TDRegistrationStatusRegistered;
                    loginTokenString = null;
                    // onSuccess is queued before the refresh timer and geo work run.
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                    }

                    // start the token refresh alarm
                    setJDTRefreshTimer();

                    // geo campaigns are only retrieved when location permission is granted
                    if (LocationHandler.locationPermissionGranted(context)) {
                        // Created once and then reused on later logins.
                        if (ApiInstance.activityHelper == null) {
                            ApiInstance.activityHelper = new ActivityHelper();
                        }

                        // Each successful login replaces any earlier downloader before fetching
                        // geo campaigns.
                        ApiInstance.backgroundDownloader = new BackgroundDownloader(null);
                        ApiInstance.backgroundDownloader.retrieveGeoCampaigns();
                    } else {
                        Logger.TDLogE(this, "Cannot retrieve geoCampaigns - app does not have location permission");
                    }

                    // Logged after the timer and any geo download have started.
                    Logger.TDLogI(this, "loginWithToken: Jdt token received");
                } else {
                    // A failed call clears the jwt and sets Unknown, but keeps loginTokenString
                    // for a later dashboard call.
                    ApiInstance.gardafenAPI.jwt = null;
                    regStatus = TDRegistrationStatus.TDRegistrationStatusUnknown;
                    // Logs the Error object as it was returned.
                    Logger.TDLogE(this, "loginWithToken Error, response: " + result.second);
                    // Cast for use in the posted failure callback.
                    final Error error = (Error) result.second;
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        })).start();
    }

    /**
     * schedules a JDT refresh broadcast 20 minutes from now
     */
    public void setJDTRefreshTimer() {

        // Without a context no alarm is scheduled.
        if (context == null) { return; }

        Logger.TDLogI(this, "setting JDT refresh timer");

        // An explicit intent to JWTRefreshReceiver, broadcast when the alarm fires.
        Intent refreshJDTIntent = new Intent(context, JWTRefreshReceiver.class);
        // Request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent on every call, so a
        // new alarm replaces the pending one rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, refreshJDTIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Obtained through the stored application context.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 1000 * 60 * 20 = 1,200,000 ms. elapsedRealtime counts from boot, including sleep, so
        // wall-clock changes do not shift the alarm.
        long nextPending = SystemClock.elapsedRealtime() + (1000L * 60 * 20); // 20 minutes
        // The wakeup type can wake the device. Since API 19, set() lets the system deliver the
        // alarm later than requested.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextPending, pendingIntent);
    }

    /**
     * placeholder for alert messages from Geo Notification Campaigns; does nothing
     * @param alert one of the TDAlert cases
     * @param title alert title
     * @param message alert message
     * @param positiveLabel positive button title
     * @param negativeLabel negative button title
     * @param neutralLabel neutral button title
     */
    @SuppressWarnings("unused")
    private void setAlertMessage(TDAlert alert, String title, String message, String positiveLabel, String negativeLabel, String neutralLabel) {
    }

    /**
     * Initialise the sdk
     * @param appContext application context
     */
    private static void init(Context appContext) {
        // Normalises again, so a context passed in still resolves to the application context.
        final Context context = appContext.getApplicationContext();
        // Without a context init does nothing, and the later screen calls would find
        // ApiInstance.data unset.
        if (context == null) { return; }

        // Created only once; later inits keep the existing data and its screens list.
        if (ApiInstance.data == null) { ApiInstance.data = new Data(); }
        // Uses the default shared preferences, and the editor is created from them right after.
        ApiInstance.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ApiInstance.prefsEditor = ApiInstance.prefs.edit();
        // The same application context is kept on ApiInstance for use elsewhere.
        ApiInstance.appContext = context;
        // Runs after the context is stored; setTypefaces can later replace any of these faces.
        ApiInstance.populateTypefaces();

        // Read from a boolean resource, so the value is fixed by the build's resources rather than
        // by setApiKey.
        ApiInstance.isProduction  = context.getResources().getBoolean(R.bool.isProduction);
        // Obtains the shared DataManager through its own getInstance.
        ApiInstance.dataManager = DataManager.getInstance();
    }

    /**
     * renews the jwt token
     */
    public void tokenRefresh() {

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Posts with no params. Unlike the other calls, this method has no check for a
                // missing API object.
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "authentication/token_refresh", null, false);
                if (result.first) {
                    try {
                        JSONObject json = (JSONObject) result.second;
                        // A reply without authentication throws, and the catch clears the jwt.
                        JSONObject authentication = json.getJSONObject("authentication");
                        ApiInstance.gardafenAPI.jwt = new JWT(authentication);
                        // A Member domain replaces currentUser with a new User holding only the
                        // jwt's domainId. Other domains keep the current user. A null domain
                        // throws into the catch.
                        if (ApiInstance.gardafenAPI.jwt.domain.equals("Member")) {
                            ApiInstance.currentUser = new User();
                            ApiInstance.currentUser.setMemberID(ApiInstance.gardafenAPI.jwt.domainId);
                        }

                        Logger.TDLogI(this, "successfully refreshed JDT");
                        // Re-arms the 20-minute alarm only after a successful refresh, so each
                        // success schedules the next attempt.
                        setJDTRefreshTimer();
                    } catch (Exception e) {
                        // Clears the jwt and schedules nothing more. isLoggedIn can still be true
                        // through credentials.
                        ApiInstance.gardafenAPI.jwt = null;
                        Logger.TDLogE(this, "tokenRefresh: Error: " + e.getMessage());
                    }
                } else {
                    // A failed call also clears the jwt without rescheduling.
                    ApiInstance.gardafenAPI.jwt = null;
                    Logger.TDLogE(this, "tokenRefresh: Error: " + result.second);
                }
            }
        })).start();
    }

    /**
     * triggered by external apps who want to dismiss the sdk
     */
    public void exit() {
        // Read once into a local, so the check and the finish below act on the same static
        // reference.
        final Activity activity = MainActivity.mainActivity;
        // Nothing happens when no main activity is recorded or it is already finishing.
        if (activity == null || activity.isFinishing()) { return ;}

        // Finishes the activity, then applies the shared fade transition.
        MainActivity.mainActivity.finish();
        MainActivity.mainActivity.overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
    }

    /**
     * pass back button clicks to the main activity for handling
     */
    @SuppressWarnings("unused")
    public void onBackPressed() {
        // Does nothing when no main activity is recorded.
        if (MainActivity.mainActivity == null) { return; }

        // Forwards the press, so the activity's own back handling decides what happens.
        MainActivity.mainActivity.onBackPressed();
    }

    /**
     * Get the version of the sdk
     * @return the sdk version in string
     */
    @SuppressWarnings("unused")
    public String getVersion() {
        // Returns an empty string rather than null when no context is stored.
        if (this.context == null) { return ""; }
        // Read from a string resource, so the value comes from the packaged resources.
        return this.context.getString(R.string.SDK_VERSION);
    }

    /**
     * registers a push messaging token with the backend
     * @param notifToken always the fircebase token
     * @param listener triggered on completion
     */
    @SuppressWarnings("unused")
    private void registerPushMessagingToken(final String notifToken, final OnCompleteListener listener) {
        // Same guard as the other network calls: logs and returns with no callback.
        if (this.context == null || ApiInstance.gardafenAPI == null) { Logger.TDLogE(this, "Error"); return; }

        // Callbacks are delivered to the calling thread.
        final Handler handler = new Handler();
        (new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> params = new HashMap<>();
                // The token is sent under the key "FirebaseToken", even if null.
                params.put("FirebaseToken", notifToken);

                // Blocks the worker. Success needs only first to be true, and the reply body is
                // not read.
                Pair<Boolean, Object> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/push/register", params, false);
                if (result.first) {
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                    }
                } else {
                    if (listener != null) {
                        // Failure forwards the Error fields, as the screen methods do.
                        final Error error = (Error) result.second;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(error.code, error.errorString);
                            }
                        });
                    }
                }
            }
        }, "td__sdk_register_push_messaging_token")).start();
    }

    /**
     * authenication status
     */
    public enum TDRegistrationStatus {
        /**
         * Set by logout, by a failed login call, and when a login reply lacks authentication but
         * reports valid and registered.
         */
        TDRegistrationStatusUnknown,
        /**
         * Set when a login reply has valid true and registered false. It is the only value that
         * makes needsRegistration true.
         */
        TDRegistrationStatusNotRegistered,
        /**
         * Set when a login reply lacks authentication and valid is false or missing.
         */
        TDRegistrationStatusNotValid,
        /**
         * Set only after a login reply has been fully processed.
         */
        TDRegistrationStatusRegistered,
    }

    /**
     * alert types
     */
    public enum TDAlert {
        /**
         * The one alert case, taken only by the empty setAlertMessage.
         */
        TDAlertLocationServicesDisabled
    }

    /**
     * This callback is fired when a geofence event is triggered
     */
    public interface OnGeofenceEventListener {
        /**
         * Receives an untyped HashMap, so handlers must cast its keys and values themselves.
         */
        void onEvent(final HashMap event);
    }

    /**
     * listener for non-fatal errors
     */
    public interface ErrorEventListener {
        /**
         * allowExit goes with the error text to the listener.
         */
        void onError(final String errorInfo, final boolean allowExit);
    }

    /**
     * callback for success and error resoponse during the progress of various
     * sdk events
     */
    public interface OnCompleteListener {
        /**
         * executed when success response received
         */
        void onSuccess();

        /**
         * executed when error response received
         *
         * @param code error code
         * @param errorMessage error message
         */
        void onFailure(int code, String errorMessage);
    }

    /**
     * callback for success and result response during the progress of various
     * sdk events
     */
    public interface OnCompleteWithResultListener {
        /**
         * executed when success result received
         *
         * @param result Boolean result from sdk function
         */
        void onSuccess(boolean result);

        /**
         * executed when failure result received
         */
        void onFailure();
    }

    /**
     * Callback for success response during the progress of various sdk events.
     */
    public interface OnCompleteWithJSONObjectListener {
        /**
         * Called when response was successful.
         *
         * @param result JSON response by sdk function
         */
        void onSuccess(JSONObject result);

        /**
         * Called when response was unsuccessful.
         *
         * @param message error message
         */
        void onFailure(String message);
    }

    /**
     * callback for success and error resoponse during the progress of various
     * sdk events
     */
    public interface OnCompleteWithJSONArrayListener {
        /**
         * Called when response was successful.
         *
         * @param result JSON response by sdk function
         */
        void onSuccess(final JSONArray result);

        /**
         * Called when response was unsuccessful.
         *
         * @param message error message
         */
        void onFailure(final String message);
    }

    /**
     * listener for geo tracking events
     *
     */
    public interface TrackingEventListener {
        /**
         * Keys and values are strings, unlike the untyped geofence event map.
         */
        void onTrackingEvent(final HashMap<String, String> event);
    }

    /**
     * listener for progress status changes of a view
     */
    public interface ProgressStatusListener {
        /**
         * Receives the view together with a float array of progress values.
         */
        void onChange(final View view, final float[] progressInfo);
    }

    /**
     * Static holder for display strings, listeners and the header flag. Instance setters write
     * here and static getters read here, so values outlive any instance and can be read before
     * getInstance.
     */
    private static class SDKHelper {
        /**
         * Static display brand
         */
        private static String displayBrand;

        /**
         * Static display phone
         */
        private static String displayPhone;

        /**
         * Static display email
         */
        private static String displayEmail;

        /**
         * Static listener for the geofence events
         */
        private static OnGeofenceEventListener geofenceEventListener;

        /**
         * Static listener for error events
         */
        private static ErrorEventListener errorEventListener;

        /**
         * Static trackingEventListener
         */
        private static TrackingEventListener trackingEventListener;

        /**
         * Static control for whether header is shown or not
         */
        private static boolean hideGardafenHeader = false;

        /**
         * Static listener for progress status changes
         */
        private static ProgressStatusListener progressStatusListener = null;
    }

}
