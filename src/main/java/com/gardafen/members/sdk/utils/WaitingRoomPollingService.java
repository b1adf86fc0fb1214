/*
 * Polls the server for one consultation's status on a background thread and reports each result
 * through a local broadcast of CONSULT_STATUS_INTENT. The worker started in onCreate loops until
 * onDestroy clears shouldRun or the loop calls stopSelf and returns. It does so on missing session
 * data or API key, on a Completed or Cancelled status, or after more than two hours without a
 * running video consult. Between polls it sleeps 7 seconds in the foreground, 20 in the background
 * and 60 after a failed request. A status change seen in the background is recorded in
 * waitingRoomAction and, outside the SDK, shown as a notification.
 */
package com.gardafen.members.sdk.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;

import org.json.JSONObject;

/**
 * Service polling the consult status for the waiting room
 */
public final class WaitingRoomPollingService extends Service {

    /**
     * Written by onDestroy on the main thread and read by the worker, hence volatile. The worker
     * sees the change only at the top of its next pass, after any current request and sleep
     * finish.
     */
    private volatile boolean shouldRun = true;

    public static final String CONSULT_STATUS_INTENT = "consult_status_intent";
    public static final String CONSULT_STATUS_REQUESTED = "Requested";
    public static final String CONSULT_STATUS_STARTED = "Started";
    public static final String CONSULT_STATUS_COMPLETED = "Completed";
    public static final String CONSULT_STATUS_CANCELLED = "Cancelled";
    public static final String CONSULT_STATUS_LOCKED = "Locked";

    public static final String INTENT_EXTRA_MEMBER_ID = "member_id";
    public static final String INTENT_EXTRA_CONSULTATION_ID = "consultation_id";
    public static final String INTENT_EXTRA_CONSULT_STATUS = "consult_status";
    public static final String INTENT_EXTRA_STATUS_TEXT = "status_text";

    private static final int INIT_POLLING_DELAY_FOREGROUND = 7 * 1000; // milliseconds
    private static final int INIT_POLLING_DELAY_BACKGROUND = 20 * 1000; // milliseconds
    private static final int RUN_DURATION_LIMIT = 2 * 60 * 60 * 1000; // milliseconds, 2 hours

    // consultation id awaiting action, -1 if none
    public static int waitingRoomAction = -1;

    private Thread worker = new Thread(new Runnable() {
        @Override
        public void run() {
            while (shouldRun) {
                // Default to the background interval; it is shortened below only when a response
                // arrived and the user is in the foreground.
                int delay = INIT_POLLING_DELAY_BACKGROUND;

                if (ApiInstance.data == null) {
                    stopSelf();
                    return;
                }

                Logger.TDLogI(this, "WaitingRoomPollingService polling: ApiInstance.videoConsultRunning: " + ApiInstance.videoConsultRunning);

                if (ApiInstance.apiKey == null) {
                    stopSelf();
                    return;
                }
                ApiInstance.gardafenAPI = GardafenAPI.getInstance(getApplicationContext(), ApiInstance.apiKey);

                // With no stored id, the default -1 gives consultID "-1". In the SDK, a
                // pollingConsultId other than -1 overrides the stored id.
                String consultID = "" + ApiInstance.getPref("pref_consult_id", -1l);

                // in the SDK the consult id to poll may be set explicitly
                if (Misc.isSdk() && ApiInstance.pollingConsultId != -1) {
                    consultID = "" + ApiInstance.pollingConsultId;
                }

                Logger.TDLogI(this, "WaitingRoomPollingService polling for consult_id: " + consultID);

                JSONObject responseObject;
                GardafenAPI gardafenAPI = ApiInstance.gardafenAPI;
                if (gardafenAPI != null) {
                    responseObject = gardafenAPI.getConsultStatus(consultID);
                } else {
                    stopSelf();
                    return;
                }

                Logger.TDLogI(this, "WaitingRoomPollingService response: " + responseObject);
                if (responseObject == null) {
                    // A null response means no status could be read, so the next try waits 60
                    // seconds and no broadcast is sent.
                    delay = 60000;
                } else {
                    if (ApiInstance.videoConsultRunning || MainActivity.isMainActResumed) {
                        delay = INIT_POLLING_DELAY_FOREGROUND;
                    }

                    Intent intent = new Intent(CONSULT_STATUS_INTENT);

                    // optString returns "" and optInt returns 0 for missing keys, so consultStatus
                    // is never null and the comparisons below cannot throw.
                    String consultStatus = responseObject.optString("consult_status");
                    String statusText = responseObject.optString("status_text");
                    String message_text = responseObject.optString("message_text");
                    int cId = responseObject.optInt("consultation_id");
                    Logger.TDLogI(this, "WaitingRoomPollingService consultStatus: " + consultStatus);

                    intent.putExtra(INTENT_EXTRA_STATUS_TEXT, statusText);
                    intent.putExtra(INTENT_EXTRA_CONSULTATION_ID, cId);
                    intent.putExtra(INTENT_EXTRA_MEMBER_ID, responseObject.optInt("member_id"));
                    intent.putExtra(INTENT_EXTRA_CONSULT_STATUS, consultStatus);

                    // send notification if polling in background
                    if (!ApiInstance.videoConsultRunning && !MainActivity.isMainActResumed &&
                            !consultStatus.equalsIgnoreCase(CONSULT_STATUS_REQUESTED) &&
                            !consultStatus.equalsIgnoreCase(ApiInstance.getPref("pref_consult_status", ""))) {

                        // Completed and Cancelled end polling below, so only statuses that still
                        // need action are recorded as the pending consultation.
                        if (!consultStatus.equalsIgnoreCase(CONSULT_STATUS_CANCELLED) && !consultStatus.equalsIgnoreCase(CONSULT_STATUS_COMPLETED)) {
                            waitingRoomAction = cId;
                        }

                        // send notification if not SDK
                        if (!Misc.isSdk()) {
                            Logger.TDLogI(this, "WaitingRoomPollingService setting notification...");

                            String message = message_text;
                            if (message.isEmpty()) {
                                message = statusText;
                            }

                            try {
                                Class<?> activityClass = Class.forName("com.gardafen.members.AppMainActivity");
                                String title = getString(R.string.gardafen_app_name);
                                Notification notification =
                                        ApiInstance.activityHelper.createNotification(title, message,
                                                getApplicationContext(), activityClass, null, false, "NOTIFICATION_CHANNEL_ID_GENERAL");

                                NotificationManager notificationManager =
                                        (NotificationManager) WaitingRoomPollingService.this.getSystemService(Context.NOTIFICATION_SERVICE);

                                // A fixed id means each new status notification replaces the
                                // previous one instead of stacking.
                                int notificationId = 1;
                                notificationManager.notify(notificationId, notification);
                            } catch (Exception ignored) {
                                // the notification is optional
                            }
                            // The status is stored after the try, so each status is notified at
                            // most once even if building the notification failed. This store
                            // happens only outside the SDK.
                            ApiInstance.setPref("pref_consult_status", consultStatus);
                        }
                    }

                    // Broadcast on every successful poll, including the final Completed or
                    // Cancelled status before the thread stops.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                    if (consultStatus.equalsIgnoreCase(CONSULT_STATUS_COMPLETED) || consultStatus.equalsIgnoreCase(CONSULT_STATUS_CANCELLED)) {
                        stopSelf();
                        return;
                    }
                }

                // Prevent polling forever...
                if (ApiInstance.videoConsultRunning) {
                    // While a video consult runs, the start time keeps moving forward, so the
                    // two-hour limit counts from the last pass that saw a consult running.
                    ApiInstance.setPref("pref_waiting_room_polling_start", System.currentTimeMillis());
                } else {
                    // Example: a start stored at T and a poll at T + 7,300,000 ms gives about
                    // 121.7 minutes, over the 7,200,000 ms limit. If no start was stored, the
                    // default 0 puts elapsed far over the limit.
                    long elapsed = System.currentTimeMillis() - ApiInstance.getPref("pref_waiting_room_polling_start", 0l);
                    Logger.TDLogI(this, "WaitingRoomPollingService: polling for " + elapsed / 1000f / 60f + " minutes");

                    if (elapsed > RUN_DURATION_LIMIT) {
                        Logger.TDLogI(this, "WaitingRoomPollingService stopped polling over time limit");
                        stopSelf();
                        return;
                    }
                }

                try {
                    // An interrupted sleep is ignored, and the loop simply rechecks shouldRun.
                    Thread.sleep(delay);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }, "td__waitingRoomPolling");

    @Override
    public void onCreate() {
        worker.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed. A
        // recreated service runs onCreate again and starts a new worker.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only signals the loop; the worker thread is not interrupted and finishes its current
        // pass first.
        shouldRun = false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
