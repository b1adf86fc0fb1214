/*
 * Tests the location campaigns that the SDK fetches after a login with fine location granted. The
 * first test checks what ApiInstance.data holds after the download. It then calls
 * GeofenceHandler.setGeofences with the member's position and reads the outcome from the log,
 * since registering with Play services fails under Robolectric. The second test feeds a geofence
 * entry to the SDK's transition receiver and taps the notification it posts. It then checks that
 * the notification's action opens the visit request screen in the running MainActivity.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.gardafen.members.backend.BackendModel.Campaign;
import com.gardafen.members.backend.BackendModel.CampaignNotification;
import com.gardafen.members.backend.BackendModel.Place;
import com.gardafen.members.sdk.data.geofencing.GeoCampaign;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.geofence.GeofenceHandler;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** After a login with location permission the SDK downloads the location campaigns and their geofences. */
public class LocationCampaignJobTest extends JobTestBase {

    @Test
    public void loginWithLocationPermissionStoresTheCampaigns() {
        // Granted before login, since the campaign download follows a login only with this
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Campaign flu = backend.addCampaign("Flu season", 25);
        flu.notifications.add(new CampaignNotification("flu-near-pharmacy", "Flu shots", "Get your flu shot nearby.", "screens/request_consult/start"));
        flu.geofences.add(new Place("Main St Pharmacy", 39.78, -89.65, 150));
        flu.geofences.add(new Place("Oak Ave Pharmacy", 39.80, -89.64, 200));
        // This place is over two degrees from the first in both latitude and longitude, about 180
        // miles, so only the first two places count as near the member.
        flu.geofences.add(new Place("Lake Shore Pharmacy", 41.88, -87.62, 200));

        login("token-ada", "Ada", "Lovelace");
        // Waits both for the campaigns to be stored and for the background geofence download to
        // have finished, so the geofence lists are complete.
        idleUntil(() -> !ApiInstance.data.getGeoCampaigns().isEmpty() && !BackgroundDownloader.fetchingGeofencesInProgress);

        List<GeoCampaign> stored = ApiInstance.data.getGeoCampaigns();
        assertEquals(1, stored.size());
        GeoCampaign campaign = stored.get(0);
        assertEquals("Flu season", campaign.name);
        assertEquals(25, campaign.radius, 0);
        assertEquals(3, campaign.geofences.size());
        // Geofences keep the order the backend gave them, so index 1 is the second place added.
        assertEquals("Oak Ave Pharmacy", campaign.geofences.get(1).name);
        assertEquals(-89.64, campaign.geofences.get(1).longitude, 1e-9);
        Notification notice = campaign.notifications.get(0);
        assertEquals("Get your flu shot nearby.", notice.message);
        assertEquals("screens/request_consult/start", notice.action.value);

        // the geofences within the campaign's radius of the member are chosen; registering them needs Google Play services,
        // which Robolectric lacks: the geofencing client refuses
        Location here = new Location("test");
        here.setLatitude(39.78);
        here.setLongitude(-89.65);
        // The member stands exactly on the first place.
        new GeofenceHandler().setGeofences(here);
        // Registration fails asynchronously, so the test waits for that log line before checking
        // the others.
        idleUntil(() -> logged("setGeofences, adding geofences failed"));
        // Two of the three geofences are chosen; the far one is left out.
        assertTrue(logged("setGeofences, monitoring 2 geofences"));
        assertTrue(logged("LocationServices.API is not available on this device"));
        // Play services finds its own resources (its R classes), as on a device without the service
        assertFalse(logged("Google Play services resources were not found"));
        // Worked example: the first place is the member's own spot, 0 miles. The second is 0.02
        // degrees north (about 1.38 miles) and 0.01 degrees east (about 0.53 miles at this
        // latitude). That makes about 1.48 miles in all, within the 0.05 tolerance of 1.45.
        assertEquals(0, campaign.geofences.get(0).distMiles, 0.01);
        assertEquals(1.45, campaign.geofences.get(1).distMiles, 0.05);
    }

    /** The notification that a geofence's entry posts, tapped, runs its campaign notification's action in the SDK. */
    @Test
    public void tappedGeofenceNotificationRunsItsAction() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Campaign flu = backend.addCampaign("Flu season", 25);
        flu.notifications.add(new CampaignNotification("flu-near-pharmacy", "Flu shots", "Get your flu shot nearby.", "screens/request_consult/start"));
        flu.geofences.add(new Place("Main St Pharmacy", 39.78, -89.65, 150));
        login("token-ada", "Ada", "Lovelace");
        Outcome outcome = new Outcome();
        gardafen.dashboard(outcome);
        assertEquals("ok", await(outcome));
        // The dashboard launch keeps a MainActivity running, so the tapped notification's intent
        // can be handed to it.
        ActivityController<MainActivity> running = launchedController();
        idleUntil(() -> !ApiInstance.data.getGeoCampaigns().isEmpty() && !BackgroundDownloader.fetchingGeofencesInProgress);

        // Play services hands the entry of the monitored geofence to the SDK's transition receiver
        Geofence entered = new Geofence.Builder().setRequestId(ApiInstance.data.getGeoCampaigns().get(0).geofences.get(0).id)
                .setCircularRegion(39.78, -89.65, 150).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        ArrayList<byte[]> triggering = new ArrayList<>();
        // Play services carries triggering geofences as serialized parcelables, so the receiver
        // reads them back as it would on a device.
        triggering.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) entered));
        // These extra keys are the ones a geofence transition intent carries and that Play
        // services' event parser reads.
        app.sendBroadcast(new Intent(app, GeofenceHandler.GeofenceTransitionReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", triggering));
        // Idling the main looper delivers the broadcast, so the notification is posted before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        android.app.Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Flu shots", shadowOf(posted).getContentTitle().toString());
        // the member taps it: the system hands its intent to the running MainActivity
        posted.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        running.newIntent(tapped);
        // The action screens/request_consult/start is expected to end on the ConsultationRequest
        // screen; settleUntil lets the transition's delayed steps run first.
        settleUntil(() -> "ConsultationRequest".equals(running.get().navigationController.getTopController().screenData.name));
        assertEquals("ConsultationRequest", running.get().navigationController.getTopController().screenData.name);
    }

    /**
     * True if any message Robolectric's log captured during this test contains the text.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }
}
