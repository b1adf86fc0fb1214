/*
 * Runs network downloads one at a time on a single background HandlerThread, which it starts in
 * its constructor. Each public method posts a Runnable to that thread's Handler. The Runnable
 * makes a synchronous POST through ApiInstance.gardafenAPI, then either hands a URLResponse to the
 * caller's callback or writes geofence campaign data through ApiInstance.data. Because all work
 * shares one Looper, posted tasks run in the order they were posted and never overlap with each
 * other. Callbacks run on this background thread, not on the main thread. The static
 * fetchingGeofencesInProgress flag lets other code see whether a campaign sync is under way.
 */
package com.gardafen.members.sdk.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import com.activeandroid.DatabaseHelper;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class that downloads API assets on a background thread and reports results through callbacks.
 */
public final class BackgroundDownloader extends HandlerThread {

    /**
     * Receives a parsed response only after a successful call. On failure the callback is not
     * invoked at all, so callers must not wait on it.
     */
    public static interface OnCompleteTask {
        void onComplete(URLResponse response);
    }
    /**
     * Created lazily from this thread's Looper and reused by every post.
     */
    private Handler handler;

    private ActivityBase activity;
    /**
     * Volatile so that threads reading it see the value written by the download thread.
     * retrieveGeoCampaigns sets it after the user check and clears it in each of its handled
     * outcomes.
     */
    public static volatile boolean fetchingGeofencesInProgress = false;

    public BackgroundDownloader(ActivityBase activity) {
        // The second argument is the thread priority passed to HandlerThread.
        super("td__background_downloader", 1);
        this.activity = activity;

        // start() has to come before getHandler(), because HandlerThread.getLooper() returns null
        // for a thread that has not been started. Once the thread is started, getLooper() waits
        // until the Looper is ready, so the handler is normally created here.
        start();
        getHandler();
    }

    /**
     * Returns null only when no Looper is available, for example after the thread has quit. Each
     * public method then returns without doing anything, and the caller is not told.
     */
    private Handler getHandler() {
        if (handler != null) {
            return handler;
        }

        Looper looper = getLooper();
        if (looper != null) {
            handler = new Handler(looper);
            return handler;
        }

        return null;
    }


    public void callBackgroundDownload(final OnCompleteTask onCompleteTask) {

        Handler handler = getHandler();
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                // The call has no POST body. On success, the time of the last screens retrieval is
                // saved as a millisecond timestamp before the callback runs, so the timestamp is
                // recorded even if the callback throws.
                Pair<Boolean, Object> res = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "screens/background_download", null, false);
                if (res.first) {
                    ApiInstance.setPref("pref_last_screens_retrieval", System.currentTimeMillis());

                    //process our data
                    URLResponse urlResponse = new URLResponse(activity, (JSONObject) res.second);
                    onCompleteTask.onComplete(urlResponse);
                    Logger.TDLogI(this, " successfully received initial screens");
                } else {
                    Logger.TDLogE(this, " error retrieving initial screens");

                }

            }
        });

    }

    /**
     * Syncs geofence campaigns with the server. For each campaign it decides whether to refetch
     * its geofences, rebuilds the campaign's notifications, and saves or updates the stored copy.
     * Afterwards it deletes stored campaigns that the server no longer lists and asks the activity
     * helper to prepare geofences. Without a logged-in user it returns before touching the
     * in-progress flag.
     */
    public void retrieveGeoCampaigns() {

        Handler handler = getHandler();
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                User user = ApiInstance.currentUser;
                if (user == null) {
                    return; // Currently not logged in the app.
                }

                int loggedInMemberId = user.getMemberID();
                BackgroundDownloader.fetchingGeofencesInProgress = true;


                HashMap<String, Object> postData = new HashMap<>();
                postData.put("logged_in_member_id", loggedInMemberId);

                Pair<Boolean, Object> res = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "campaigns", postData, false);
                if (res.first) {
                    if (res.second instanceof JSONObject) {

                        try {

                            // A missing "campaigns" array throws a JSONException here. That skips
                            // the whole loop, so no inactive campaigns are deleted and
                            // prepareGeofences is not called.
                            JSONArray campaignsNode = ((JSONObject)res.second).getJSONArray("campaigns");
                            // Collects the name of every campaign the server returned, whether or
                            // not it was refetched, so that only campaigns missing from this list
                            // are deleted afterwards.
                            ArrayList<String> activeCampaigns = new ArrayList<>();

                            // Iterate over the available campaigns.
                            Logger.TDLogI(this, "retrieveGeofences, campaigns available: " + campaignsNode.length());

                            for (int j = 0; j < campaignsNode.length(); j++) {

                                GeoCampaign campaign = new GeoCampaign();
                                JSONObject campaignNode = campaignsNode.getJSONObject(j);

                                campaign.name = campaignNode.optString("name");
                                campaign.updatedDate = campaignNode.optLong("updated_date");
                                campaign.radius = campaignNode.optDouble("radius");


                                Logger.TDLogI(this, "retrieveGeofences, fetched campaign: " + campaign.name + ", updated: " + campaign.updatedDate);

                                GeoCampaign existingCampaign = ApiInstance.data.getGeoCampaignByName(campaign.name);

                                boolean needUpdate = true;
                                if (existingCampaign != null) {
                                    Logger.TDLogI(this, "retrieveGeofences, retrieved existing campaign: " + campaign.name + ", geofences: " + existingCampaign.geofences.size() + ", notifications: " + existingCampaign.notifications.size());

                                    // Compares the server's updated date with the time this device
                                    // last fetched the campaign. For example, updated 900 and
                                    // lastFetched 1000 gives -100, so the download is skipped. An
                                    // interval of 0 or more still refetches.
                                    long interval = campaign.updatedDate - existingCampaign.lastFetchedDate;
                                    if (interval < 0) { // Last updated date is lower than the download time of existing campaign.
                                        // We can handle that situation by skipping geofences download for this campaign only.
                                        needUpdate = false;
                                    }
                                }


                                // This override runs after the date check, so it wins over a skip
                                // decided above. upgradedFrom is -1 when the database was not
                                // upgraded, and that value does not force a refetch.
                                if (Misc.isSdk() || (DatabaseHelper.upgradedFrom != -1 && DatabaseHelper.upgradedFrom < 5)) {
                                    needUpdate = true; // SDK builds and databases upgraded from before version 5 always refetch.
                                }


                                boolean fetchedGeofences = false;
                                if (needUpdate == false) {
                                    // When the download is skipped, only the last-fetched time is
                                    // carried over to the new object. The stored campaign is
                                    // refreshed later through the existing-campaign branch.
                                    campaign.lastFetchedDate = existingCampaign.lastFetchedDate;
                                } else {
                                    HashMap<String,Object> campaignFetchPostData = new HashMap<>();
                                    campaignFetchPostData.put("campaign", campaign.name);

                                    Pair<Boolean,Object> geoFenceFetchRes = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "geofences", campaignFetchPostData, false);
                                    if (geoFenceFetchRes.first && geoFenceFetchRes.second instanceof  JSONObject) {
                                        JSONArray geofenceNodes = ((JSONObject) geoFenceFetchRes.second).optJSONArray("geofences");

                                        // An empty or missing geofence list leaves
                                        // fetchedGeofences false and lastFetchedDate unset, so the
                                        // campaign is not replaced. An existing campaign then only
                                        // gets its date and notifications refreshed.
                                        if (geofenceNodes != null && geofenceNodes.length() > 0) {
                                            // Parse out the fetched geofences.
                                            campaign.geofences.clear();
                                            // The fetch time is taken from the device clock. It is
                                            // the value later compared against the server's
                                            // updated date.
                                            campaign.lastFetchedDate = System.currentTimeMillis();
                                            try {
                                                for (int k = 0; k < geofenceNodes.length(); k++) {
                                                    JSONObject geofenceNode = geofenceNodes.getJSONObject(k);

                                                    // Each geofence uses the short keys "t", "l", "n"
                                                    // and "r" for name, latitude, longitude and radius.
                                                    // optDouble returns NaN for a missing coordinate or
                                                    // radius. Each new geofence gets a random UUID from
                                                    // the TDGeofence constructor.
                                                    String name = geofenceNode.optString("t");
                                                    double latitude = geofenceNode.optDouble("l");
                                                    double longitude = geofenceNode.optDouble("n");
                                                    double radius = geofenceNode.optDouble("r");

                                                    campaign.geofences.add(new TDGeofence(campaign, name, latitude, longitude, radius));
                                                    fetchedGeofences = true;
                                                }
                                            }
                                            catch (Exception e) {
                                                // Geofences parsed before the failing entry stay in
                                                // the list, and fetchedGeofences may already be
                                                // true, so those entries are still saved below.
                                                Logger.TDLogE(this, "retrieveGeofences error parsing geofence data for campaign : " + campaign.name);
                                            }

                                        }
                                    }
                                }


                                // Add notifications to the campaign after fetching the geofences.
                                List<Notification> notifications = new ArrayList<>();
                                // A missing notifications list leaves this campaign with no
                                // notifications, and processing continues with the next one.
                                JSONArray notificationNodes = campaignNode.optJSONArray("notifications");

                                // The null check in the loop condition replaces a separate guard.
                                // A malformed entry throws a JSONException from getJSONObject, and
                                // that aborts the whole campaign loop through the outer catch.
                                for (int i = 0; notificationNodes != null && i < notificationNodes.length(); i++) {
                                    JSONObject notificationNode = notificationNodes.getJSONObject(i);

                                    String name = notificationNode.optString("name");
                                    String title = notificationNode.optString("title");
                                    String message = notificationNode.optString("message");
                                    String type = notificationNode.optString("type");
                                    int delay = notificationNode.optInt("delay");
                                    int weekLimit = notificationNode.optInt("week_limit");
                                    int minRepeatDelay = notificationNode.optInt("minimum_repeat_delay");
                                    String titleDynamic = notificationNode.optString("title_dynamic");
                                    String messageDynamic = notificationNode.optString("message_dynamic");

                                    Notification notification = new Notification(campaign, name, title, message, type, delay, weekLimit, minRepeatDelay, titleDynamic, messageDynamic);
                                    JSONObject notificationAction = notificationNode.optJSONObject("action");

                                    // The action and the notification refer to each other, so code
                                    // that starts from either one can reach the other.
                                    if (notificationAction != null) {
                                        Action action = new Action(notificationAction);
                                        action.notification = notification;
                                        notification.action = action;
                                    }

                                    notifications.add(notification);
                                }

                                // Check if we're updating an existing campaign or adding a new one.
                                if (needUpdate && fetchedGeofences) {
                                    // The old campaign is deleted before the new one is saved, so
                                    // one campaign name is never stored twice.
                                    if (existingCampaign != null) {
                                        ApiInstance.data.deleteGeoCampaign(existingCampaign);
                                    }

                                    // Add new campaign data to the database.
                                    campaign.notifications = notifications;
                                    ApiInstance.data.saveGeoCampaign(campaign);

                                } else if (existingCampaign != null) {
                                    // No new geofences were stored, so only refresh the updated date and notifications of the existing campaign.
                                    existingCampaign.updatedDate = campaign.updatedDate;

                                    ApiInstance.data.updateGeoCampaign(existingCampaign, notifications);
                                }


                                // Added even when nothing was saved for a new campaign, so that
                                // campaign is listed as active without being stored.
                                activeCampaigns.add(campaign.name);
                            }


                            // Removes stored campaigns whose names are not in the active list. It
                            // runs only after every campaign has been handled.
                            ApiInstance.data.deleteInactiveGeoCampaigns(activeCampaigns);

                            // The flag is cleared before prepareGeofences runs, so code that it
                            // calls sees the sync as finished.
                            BackgroundDownloader.fetchingGeofencesInProgress = false;
                            ApiInstance.activityHelper.prepareGeofences();

                        } catch (JSONException e) {
                            BackgroundDownloader.fetchingGeofencesInProgress = false;
                            Logger.TDLogE(this, "retrieveGeofences error fetching data " + e.getMessage());
                        }
                    } else {
                        // A successful call whose body is not a JSON object is treated like a
                        // failed call.
                        BackgroundDownloader.fetchingGeofencesInProgress = false;
                        Logger.TDLogE(this, "retrieveGeofences error fetching data ");
                    }

                } else {

                    BackgroundDownloader.fetchingGeofencesInProgress = false;
                    Logger.TDLogE(this, "retrieveGeofences error fetching data ");
                }

            }
        });

    }

    /**
     * Same flow as callBackgroundDownload, but it needs a logged-in user and sends that user's
     * member ID. Without a user it returns silently and the callback is never invoked.
     */
    public void callLoggedInBackgroundDownload(final OnCompleteTask onCompleteTask) {

        Handler handler = getHandler();
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                User user = ApiInstance.currentUser;
                if (user == null) {
                    return; // Currently not logged in the app.
                }

                int loggedInMemberId = user.getMemberID();
                HashMap<String, Object> postData = new HashMap<>();

                // The demo mode flag is sent only on non-production builds, and only when the
                // stored preference is on. Production builds never send it.
                if (!activity.getResources().getBoolean(R.bool.isProduction) && ApiInstance.getPref("demo_mode_enabled", false)) {
                    postData.put("demo_mode_enabled", "1");
                }

                postData.put("logged_in_member_id", loggedInMemberId);

                Pair<Boolean, Object> res = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "screens/logged_in_background_download", postData, false);
                if (res.first) {
                    // Stored under a separate preference key from the logged-out download, so the
                    // two retrieval times are tracked independently.
                    ApiInstance.setPref("pref_last_screens_logged_in__retrieval", System.currentTimeMillis());

                    //process our data
                    URLResponse urlResponse = new URLResponse(activity, (JSONObject) res.second);
                    onCompleteTask.onComplete(urlResponse);
                    Logger.TDLogI(this, " successfully received initial logged in screens");


                } else {
                    Logger.TDLogE(this, "Failed to get logged in screens");

                }

            }
        });

    }

}
