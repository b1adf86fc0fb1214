package com.gardafen.members.sdk.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gardafen.members.backend.GardafenBackend;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.JobTestBase.Outcome;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.GardafenAPI;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.gardafen.members.sdk.JobTestBase.await;
import static com.gardafen.members.sdk.JobTestBase.idleUntil;
import static com.gardafen.members.sdk.JobTestBase.shownTexts;
import static org.robolectric.Shadows.shadowOf;

/**
 * An example host, run inside Robolectric: it starts the backend's stand-in on 127.0.0.1, points the
 * SDK at it, logs a member in with a token, opens the dashboard and prints what the SDK shows.
 * Start it with `mvn -q test-compile exec:exec@start` (main below) or `mvn test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartExample {

    static final String API_KEY = "example-api-key";

    @Test
    public void start() throws Exception {
        GardafenBackend backend = new GardafenBackend(API_KEY);
        backend.addMember("token-ada", "Ada", "Lovelace");
        try {
            // The host points the SDK at its backend, sets its key and logs the member in.
            GardafenAPI.tasBaseUrl = backend.start();
            Application app = RuntimeEnvironment.getApplication();
            Gardafen gardafen = Gardafen.getInstance(app);
            gardafen.setTestApiKey(API_KEY);

            Outcome refused = new Outcome();
            gardafen.loginWithToken("token-unknown", refused);
            System.out.println("login with an unknown token: " + await(refused));
            assertEquals("fail 0 Member not valid.", refused.said);

            Outcome login = new Outcome();
            gardafen.loginWithToken("token-ada", login);
            System.out.println("login with token-ada: " + await(login));
            assertEquals("ok", login.said);

            Outcome dashboard = new Outcome();
            gardafen.dashboard(dashboard);
            assertEquals("ok", await(dashboard));

            // The SDK starts its MainActivity; Robolectric plays the system and creates it.
            Intent[] next = new Intent[1];
            idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
            Intent started = next[0];
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            List<String> shown = shownTexts(activity);
            System.out.println("The SDK shows:");
            for (String text : shown) System.out.println("  " + text);
            assertTrue(String.join("|", shown).contains("Ada"));
        } finally {
            backend.stop();
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartExample.class);
        result.getFailures().forEach(f -> System.out.println("FAILURE " + f + "\n" + f.getTrace()));
        System.out.println("StartExample: " + result.getRunCount() + " run, " + result.getFailureCount() + " failed");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
