/*
 * Checks renewal of the session token. tokenRefresh replaces ApiInstance.gardafenAPI.jwt with a
 * new token for the same member, and sign-in schedules an alarm aimed at JWTRefreshReceiver.
 * JWTRefreshService is then driven directly through onHandleIntent, with
 * ApiInstance.lastRequestTime set to values that should and should not lead to a refresh.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.gardafen.members.sdk.api.JWT;
import com.gardafen.members.sdk.utils.JWTRefreshReceiver;
import com.gardafen.members.sdk.utils.JWTRefreshService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;

/** The session token is renewed, on demand and by the refresh alarm that sign-in sets. */
public class TokenRefreshJobTest extends JobTestBase {

    @Test
    public void tokenRefreshGetsANewToken() {
        login("token-ada", "Ada", "Lovelace");
        // The old JWT object is kept so the wait can detect the replacement by identity, since the
        // refresh completes off the test thread.
        JWT first = ApiInstance.gardafenAPI.jwt;
        gardafen.tokenRefresh();
        idleUntil(() -> ApiInstance.gardafenAPI.jwt != first);
        assertNotEquals(first.token, ApiInstance.gardafenAPI.jwt.token);
        assertEquals(first.domainId, ApiInstance.currentUser.getMemberID());

        // the new token is honoured: the member's data can still be read
        RawDataJobTest.ArrayOutcome consults = new RawDataJobTest.ArrayOutcome();
        // The consults read with the new token come back as an empty array, so the backend accepts
        // it.
        gardafen.getConsults(consults);
        idleUntil(() -> consults.said != null);
        assertEquals("[]", String.valueOf(consults.said));
    }

    @Test
    public void signInSetsTheRefreshAlarmAndTheServiceRefreshesOnlyAnActiveSession() throws Exception {
        login("token-ada", "Ada", "Lovelace");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // sign-in sets the alarm on its own thread after telling the host
        idleUntil(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The trigger is 20 * 60 * 1000 = 1,200,000 ms of elapsed real time after now; exact
        // equality holds only while the Robolectric clock stands still between scheduling and this
        // line.
        assertEquals(SystemClock.elapsedRealtime() + 20 * 60 * 1000, alarm.getTriggerAtMs());
        assertEquals(JWTRefreshReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // on API 26+ the receiver starts no service
        alarms.fireAlarm(alarm);
        idleUntil(() -> true);
        assertNull(shadowOf(app).getNextStartedService());
        // Firing the alarm removes it from the schedule, and with no new sign-in nothing replaces
        // it.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // onHandleIntent is protected in IntentService, so it is reached by reflection on a
        // service that has been created.
        JWTRefreshService service = Robolectric.buildService(JWTRefreshService.class).create().get();
        Method handle = JWTRefreshService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        JWT first = ApiInstance.gardafenAPI.jwt;
        // With lastRequestTime at -1 the service leaves the same JWT object in place.
        ApiInstance.lastRequestTime = -1;
        handle.invoke(service, new Intent());
        assertSame(first, ApiInstance.gardafenAPI.jwt);
        // A last request seven hours ago, 7 * 3600 * 1000 = 25,200,000 ms, also leaves the token
        // alone.
        ApiInstance.lastRequestTime = System.currentTimeMillis() - 7 * 3600 * 1000L;
        handle.invoke(service, new Intent());
        assertSame(first, ApiInstance.gardafenAPI.jwt);

        // A request just now counts as an active session: the token changes and exactly one new
        // alarm is scheduled.
        ApiInstance.lastRequestTime = System.currentTimeMillis();
        handle.invoke(service, new Intent());
        assertNotEquals(first.token, ApiInstance.gardafenAPI.jwt.token);
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
