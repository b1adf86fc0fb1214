package com.gardafen.members.sdk.utils.geofence;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.data.geofencing.TDGeofence;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Registers the geofences of the stored campaigns with the play services geofencing API, nearest
 * first, and turns their transitions into campaign notifications. The system delivers
 * transitions to GeofenceTransitionReceiver, which the manifest must declare.
 */
public class GeofenceHandler {

    /**
     * The geofencing API allows 100 geofences per app.
     */
    public static final int MAX_MONITORED_GEOFENCES = 100;

    private static final double METERS_PER_MILE = 1609.344;

    // Intent extras read by MainActivity when a geofence notification is opened
    public static final String EXTRA_NOTIFICATION_NAME = "intent_geofence_notification_name";
    public static final String EXTRA_LABEL = "intent_geofence_label";

    /**
     * Replaces the monitored geofences with those of the stored campaigns nearest to the given
     * location. A campaign's radius (in miles, when positive) limits its geofences to those within
     * it. Nothing happens without a location, while campaigns are still being fetched (the fetch
     * calls back here when done), or without location permission.
     */
    public void setGeofences(Location location) {
        if (location == null || ApiInstance.data == null || ApiInstance.appContext == null) {
            return;
        }
        if (BackgroundDownloader.fetchingGeofencesInProgress) {
            return;
        }

        List<TDGeofence> candidates = new ArrayList<>();
        float[] distance = new float[1];
        List<GeoCampaign> campaigns = ApiInstance.data.getGeoCampaigns();
        if (campaigns != null) {
            for (GeoCampaign campaign : campaigns) {
                for (TDGeofence geofence : campaign.geofences) {
                    if (Double.isNaN(geofence.latitude) || Double.isNaN(geofence.longitude)
                            || Double.isNaN(geofence.radius) || geofence.radius <= 0) {
                        continue;
                    }
                    Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                            geofence.latitude, geofence.longitude, distance);
                    geofence.distMiles = (float) (distance[0] / METERS_PER_MILE);

                    if (campaign.radius > 0 && geofence.distMiles > campaign.radius) {
                        continue;
                    }
                    candidates.add(geofence);
                }
            }
        }

        // TDGeofence sorts by distMiles, nearest first.
        Collections.sort(candidates);
        if (candidates.size() > MAX_MONITORED_GEOFENCES) {
            candidates = candidates.subList(0, MAX_MONITORED_GEOFENCES);
        }

        final GeofencingClient client = LocationServices.getGeofencingClient(ApiInstance.appContext);
        final PendingIntent pendingIntent = getTransitionPendingIntent(ApiInstance.appContext);
        final List<Geofence> geofences = new ArrayList<>();
        for (TDGeofence geofence : candidates) {
            geofences.add(buildGeofence(geofence));
        }

        Logger.TDLogI(this, "setGeofences, monitoring " + geofences.size() + " geofences");

        // The old set goes first; the new one is added when the removal is done, whatever its
        // result.
        client.removeGeofences(pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (geofences.isEmpty()) {
                    return;
                }
                GeofencingRequest request = new GeofencingRequest.Builder()
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                        .addGeofences(geofences)
                        .build();
                try {
                    client.addGeofences(request, pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (!task.isSuccessful()) {
                                Logger.TDLogE(GeofenceHandler.this, "setGeofences, adding geofences failed: "
                                        + (task.getException() == null ? "" : task.getException().getMessage()));
                            }
                        }
                    });
                } catch (SecurityException e) {
                    Logger.TDLogE(GeofenceHandler.this, "setGeofences, no location permission: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The geofence's id is its request id. A geofence with a dwell delay (in seconds) fires after
     * the user stayed inside that long; others fire on entering.
     */
    private static Geofence buildGeofence(TDGeofence geofence) {
        Geofence.Builder builder = new Geofence.Builder()
                .setRequestId(geofence.id)
                .setCircularRegion(geofence.latitude, geofence.longitude, (float) geofence.radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE);

        if (geofence.transitionType != 0) {
            builder.setTransitionTypes(geofence.transitionType);
        } else if (geofence.delay > 0) {
            builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL);
        } else {
            builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);
        }
        if (geofence.delay > 0) {
            builder.setLoiteringDelay(geofence.delay * 1000);
        }
        return builder.build();
    }

    private static PendingIntent getTransitionPendingIntent(Context context) {
        Intent intent = new Intent(context, GeofenceTransitionReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // The geofencing service adds the event to the intent, so it must stay mutable.
        if (Build.VERSION.SDK_INT >= 31) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * Receives geofence transitions. For each triggered geofence whose campaign has a
     * notification, the host's geofence event listener gets the event when one is set; otherwise
     * the notification is posted, and opening it runs the notification's action in MainActivity.
     */
    public static class GeofenceTransitionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            if (event == null || event.hasError()) {
                Logger.TDLogE(GeofenceHandler.class, "geofence event error: " + (event == null ? "none" : event.getErrorCode()));
                return;
            }
            int transition = event.getGeofenceTransition();
            if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
                return;
            }
            // After a restart of the process the stored campaigns may not be loaded.
            if (ApiInstance.data == null || event.getTriggeringGeofences() == null) {
                return;
            }

            for (Geofence triggered : event.getTriggeringGeofences()) {
                TDGeofence geofence = ApiInstance.data.getGeofenceById(triggered.getRequestId());
                if (geofence == null) {
                    continue;
                }
                Notification notification = getNotification(geofence);
                if (notification == null) {
                    continue;
                }
                Logger.TDLogI(GeofenceHandler.class, "geofence triggered: " + geofence.name + ", notification: " + notification.name);
                deliver(context, geofence, notification);
            }
        }

        /**
         * The geofence's own notification when it names one, else the first of its campaign.
         */
        private static Notification getNotification(TDGeofence geofence) {
            Notification notification = null;
            if (geofence.notificationName != null && !geofence.notificationName.isEmpty()) {
                notification = ApiInstance.data.getNotificationByName(geofence.notificationName);
            }
            GeoCampaign campaign = geofence.campaign;
            if (notification == null && campaign != null) {
                List<Notification> notifications = campaign.notifications;
                // A campaign loaded from the database has its notifications there only.
                if ((notifications == null || notifications.isEmpty()) && !Misc.isSdk()) {
                    notifications = campaign.dbNotifications();
                }
                if (notifications != null && !notifications.isEmpty()) {
                    notification = notifications.get(0);
                }
            }
            return notification;
        }

        private static void deliver(Context context, TDGeofence geofence, Notification notification) {
            Gardafen.OnGeofenceEventListener listener = Gardafen.getGeofenceEventListener();
            if (listener != null) {
                HashMap<String, Object> eventData = new HashMap<>();
                eventData.put("notification_name", notification.name);
                eventData.put("title", notification.title);
                eventData.put("message", notification.message);
                eventData.put("type", notification.type);
                eventData.put("label", geofence.name);
                eventData.put("campaign", geofence.campaign == null ? "" : geofence.campaign.name);
                listener.onEvent(eventData);
                return;
            }

            if (ApiInstance.activityHelper == null) {
                return;
            }
            HashMap<String, String> pushData = new HashMap<>();
            pushData.put(EXTRA_NOTIFICATION_NAME, notification.name);
            pushData.put(EXTRA_LABEL, geofence.name);

            android.app.Notification systemNotification = ApiInstance.activityHelper.createNotification(
                    notification.title, notification.message, context, MainActivity.class, pushData, false,
                    "NOTIFICATION_CHANNEL_ID_GENERAL");
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && systemNotification != null) {
                // One notification per campaign notification; a repeat replaces the earlier one.
                manager.notify(notification.name == null ? 0 : notification.name.hashCode(), systemNotification);
            }
        }
    }
}
