package com.gardafen.members.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.gardafen.members.sdk.utils.CreditCardScanInfo;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.geofence.GeofenceHandler;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Default hooks for the SDK. Most methods here do nothing, or return false, null or an empty
 * string.
 */
public class ActivityHelper {

    protected GeofenceHandler geofenceHandler;

    // Each notification takes the next request code, so no two share a PendingIntent.
    private static final AtomicInteger notificationRequestCode = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Builds a notification that opens activityClass when tapped. With playSound the device starts
     * vibrating as soon as this method runs, not when the notification is posted.
     */
    public Notification createNotification(String title, String text, Context context, Class<?> activityClass, Map<String, String> pushData, boolean playSound, String channelID){

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icn_stat)
                .setContentText(text)
                .setContentTitle(title);

        if (playSound){
            mBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/phone_ring"));
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null){
                // The first value is a delay, then on and off times in ms alternate: a 100 ms
                // wait, then six 1500 ms buzzes with 2500 ms gaps, about 21.6 s in all. A repeat
                // index of -1 plays the pattern once.
                long pattern[] = {100, 1500, 2500, 1500, 2500, 1500, 2500, 1500, 2500, 1500, 2500, 1500};
                v.vibrate(pattern, -1);
            }
        }

        if (Build.VERSION.SDK_INT >= 16){
            mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        if (Build.VERSION.SDK_INT >= 21){
            mBuilder.setCategory(NotificationCompat.CATEGORY_ALARM);
        }

        if (Build.VERSION.SDK_INT >= 26){
            // With no channel given, none is set, even on Android 8 and up.
            if (channelID != null){
                mBuilder.setChannelId(channelID);
            }
        }

        // Creates an explicit intent for an Activity in your app
        Intent intent = new Intent();

        if (pushData != null) {
            addPushData(intent, pushData);
        }

        intent.setClass(context, activityClass);
        // A distinct request code per call gives each notification its own PendingIntent, so a
        // newer notification does not replace the extras of an older one still shown.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        context,
                        notificationRequestCode.incrementAndGet(),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);

        return mBuilder.build();
    }

    public void addPushData(Intent intent, Map<String, String> pushData){
        //add the push data as extras
        for (Map.Entry<String, String> entry : pushData.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
    }

    public void clearGeofences(){
        //code to clear the geofences from the FusedLocationApi
    }

    public boolean useCrashlytics(){
        return false;
        //add your crashlytics code here.
    }

    public String getDisplayBrand(){
        // A null from Gardafen becomes "", so callers never get null. The phone and email getters
        // below follow the same rule.
        return Gardafen.getDisplayBrand() == null ? "" : Gardafen.getDisplayBrand();
        //Change to return string value here.
    }

    public String getDisplayPhone(){
        return Gardafen.getDisplayPhone() == null ? "" : Gardafen.getDisplayPhone();
        //Change to return string value here.
    }

    public String getDisplayEmail(){
        return Gardafen.getDisplayEmail() == null ? "" : Gardafen.getDisplayEmail();
        //Change to return string value here.
    }

    public void runCardIOIntent(MainActivity mainActivity){
        //Do nothing here, implement in your app if using the cardIO library.
    }

    public boolean canReadCardWithCardIO(){
        return false;
        //Change to return to true here, and create an implementation using the cardIO library in your app.
    }

    public CreditCardScanInfo getCreditCardInfo(Intent data){
        return null;
        //Change to return required info in intent here, and create an implementation using the cardIO library in your app.
    }

    public void prepareGeofences(){
        if (geofenceHandler == null){
            geofenceHandler = new GeofenceHandler();
        }
        // NoSuchMethodError is caught when the location library present at runtime lacks this
        // call. Geofences are then skipped without any error.
        try {
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(ApiInstance.appContext);
            final Task<Location> locationTask = fusedLocationClient.getLastLocation();
            locationTask.addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    // A successful task can still hold a null location when none is known, and
                    // that null is passed on as is.
                    if (locationTask.isSuccessful()){
                        onLastLocationReceived(locationTask.getResult());
                    }
                }
            });
        } catch (NoSuchMethodError e){
            //do nothing
        }
    }

    public void registerDeviceInfoForPush(){
        //code to send any device info to your app backend
    }

    public void markPushNotificationOpened(int pushNoticeId){
        //code to send back the notification id to your app backend, for marking as opened.
    }

    public void initData(Context context){

    }

    /**
     * This can be called without prepareGeofences having run, so the handler is created here as
     * well.
     */
    public void onLastLocationReceived(Location location){
        if (geofenceHandler == null){
            geofenceHandler = new GeofenceHandler();
        }
        geofenceHandler.setGeofences(location);
    }

    public void trackEvent(String event, String category, String label){
        Logger.TDLogI(ApiInstance.class, " analytics event: "+event+", category: "+category+", label: "+label);
        ApiInstance.trackPiwikEvent(event, category, label);
    }

    /**
     * This only logs. No event is sent anywhere.
     */
    public void trackAppsFlyerEvent(String event, String category, String label){
        Logger.TDLogI(ApiInstance.class, " App Flyer analytics event: "+event+", category: "+category+", label: "+label);
    }

    public void trackScreen(String screenName){
        ApiInstance.trackPiwikScreen(screenName);
    }
}
