/*
 * Drives the thermometer readings screen from the dashboard in three phases. With no thermometer
 * app installed, the tap shows an error. With the app registered, the tap starts it with an intent
 * naming the action a reply must use. A reply on that action, delivered to MainActivity while it
 * is stopped, fills the screen, and sending posts the readings to the backend unchanged.
 * launchedController is used instead of launched so the test can drive the activity's life cycle.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.gardafen.members.backend.BackendModel.Member;
import com.gardafen.members.sdk.controllers.KinsaViewController;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Thermometer readings from the Kinsa app reach the screen and are sent as kinsa_data. */
public class KinsaJobTest extends JobTestBase {

    @Test
    public void readingsFromKinsaAreShownAndSent() {
        login("token-ada", "Ada", "Lovelace");
        Member ada = backend.member("token-ada");
        Outcome outcome = new Outcome();
        gardafen.dashboard(outcome);
        assertEquals("ok", await(outcome));
        ActivityController<MainActivity> controller = launchedController();
        MainActivity activity = controller.get();
        ScreenEngineJobTest.tap(activity, "Thermometer readings");
        idleUntil(() -> activity.navigationController.getTopController() instanceof KinsaViewController);
        settle(2);

        // no Kinsa app on the device: the screen says so
        shadowOf(app).checkActivities(true);
        // With checkActivities on, Robolectric throws when no activity resolves a started intent,
        // which is how a missing app looks to the SDK.
        ScreenEngineJobTest.tap(activity, "Get Kinsa data");
        settle(2);
        assertEquals("Error: Unable to open Kinsa app", activity.errorView.getText().toString());

        // with the Kinsa app installed the SDK hands it the action to answer with
        PackageInfo kinsa = new PackageInfo();
        kinsa.packageName = app.getString(R.string.kinsa_package_name);
        kinsa.versionName = "5.4.0";
        shadowOf(app.getPackageManager()).installPackage(kinsa);
        // An installed package alone is not enough: a share activity with a filter for the request
        // action and the default category must exist for the start to resolve.
        ComponentName share = new ComponentName(kinsa.packageName, kinsa.packageName + ".ShareActivity");
        IntentFilter request = new IntentFilter(app.getString(R.string.kinsa_request_intent_action));
        request.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, request);
        ScreenEngineJobTest.tap(activity, "Get Kinsa data");
        settle(2);
        // The intent the SDK started; its action extra names the action the reply must carry.
        Intent handed = shadowOf(activity).getNextStartedActivity();

        // the Kinsa app, in front of the SDK, answers with the readings on that action, which reaches MainActivity
        String readings = "{\"entries\":[{\"degreesCelsius\":37.5,\"timestamp\":\"2030-03-04T15:00:00Z\"}]}";
        Intent answer = new Intent(handed.getStringExtra("action")).putExtra("temps.list", readings);
        // The reply must resolve to MainActivity, and that activity must be exported, or the other
        // app could not deliver it.
        ActivityInfo receiver = app.getPackageManager().resolveActivity(answer, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals(MainActivity.class.getName(), receiver.name);
        assertTrue(receiver.exported);
        // Stopping before newIntent and restarting afterwards mimics the other app having been in
        // front while it answered.
        controller.pause().stop();
        controller.newIntent(answer.setClassName(receiver.packageName, receiver.name));
        controller.restart().resume();
        settle(2);
        View shown = activity.navigationController.getTopController().fields.get("kinsa_data_text");
        assertEquals(View.VISIBLE, shown.getVisibility());

        ScreenEngineJobTest.tap(activity, "Send readings");
        idleUntil(() -> !ada.kinsaReadings.isEmpty());
        // The readings reach the backend as the very JSON string the reply carried.
        assertEquals(readings, ada.kinsaReadings.get(0));
    }
}
