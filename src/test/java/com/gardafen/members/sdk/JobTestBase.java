package com.gardafen.members.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.backend.GardafenBackend;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh SDK, as a host's first call would, pointed at its own backend stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class JobTestBase {

    protected static final String API_KEY = "example-api-key";

    protected GardafenBackend backend;
    protected Application app;
    protected Gardafen gardafen;

    /** What a host's listener heard: "ok" or "fail <code> <message>". */
    public static class Outcome implements Gardafen.OnCompleteListener {
        public volatile String said;
        public void onSuccess() { said = "ok"; }
        public void onFailure(int code, String message) { said = "fail " + code + " " + message; }
    }

    @Before
    public void startSdk() throws Exception {
        // the SDK keeps its state in statics: start each test from a host's first call
        clearStatic(Gardafen.class, "instance");
        clearStatic(GardafenAPI.class, "instance");
        GardafenAPI.useProductionEndpoint = false;
        ApiInstance.data = null;
        ApiInstance.currentUser = null;
        ApiInstance.gardafenAPI = null;
        // a request the last test left in flight never ends, so its lock on input would stay
        ApiInstance.userInteractionEnabled = true;
        backend = new GardafenBackend(API_KEY);
        GardafenAPI.tasBaseUrl = backend.start();
        app = RuntimeEnvironment.getApplication();
        gardafen = Gardafen.getInstance(app);
        gardafen.setTestApiKey(API_KEY);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds (network calls run on their own threads). */
    public static void idleUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen's animations and delayed steps run for that many seconds of the main looper's clock. */
    public static void settle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }

    /** Like idleUntil, but lets the main looper's clock run too, for screen transitions and delayed posts. */
    public static void settleUntil(java.util.function.BooleanSupplier done) {
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            return done.getAsBoolean();
        });
    }

    /** The screen on top has the given controller and its transition has ended. */
    public static boolean shows(MainActivity activity, Class<?> controller) {
        return controller.isInstance(activity.navigationController.getTopController()) && !activity.navigationController.isAnimating;
    }

    /**
     * Types the text into the screen's text field of that name, as a member would: what it held is
     * cleared first (a phone field's formatter would otherwise work on the old and new digits together).
     */
    public static void type(BaseViewController screen, String field, String text) {
        ((FormTextFieldContainer) screen.fields.get(field)).editTextView.setText("");
        ((FormTextFieldContainer) screen.fields.get(field)).editTextView.setText(text);
    }

    public static String await(Outcome outcome) {
        idleUntil(() -> outcome.said != null);
        return outcome.said;
    }

    /** Logs a member that the backend knows in through Gardafen.loginWithToken. */
    protected void login(String token, String firstName, String lastName) {
        backend.addMember(token, firstName, lastName);
        Outcome outcome = new Outcome();
        gardafen.loginWithToken(token, outcome);
        assertEquals("ok", await(outcome));
    }

    /** The host makes that launch call (e.g. gardafen::dashboard), which succeeds; returns the MainActivity that it started. */
    protected MainActivity opened(java.util.function.Consumer<Gardafen.OnCompleteListener> launchCall) {
        Outcome outcome = new Outcome();
        launchCall.accept(outcome);
        assertEquals("ok", await(outcome));
        return launched();
    }

    /** The SDK started its MainActivity after a launch call: create it as the system would. */
    protected MainActivity launched() {
        return launchedController().get();
    }

    /** As launched(), with the controller through which the system drives the activity's life. */
    protected ActivityController<MainActivity> launchedController() {
        // the SDK's thread starts the activity right after it posts the listener's call
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        Intent started = next[0];
        assertNotNull("the SDK started no activity", started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Texts of the visible text views below the activity's window, in order. */
    public static List<String> shownTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), out);
        return out;
    }

    /** The first view of the given type at or below view, or null. */
    public static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every view of the given type at or below view, in order. */
    public static <T extends View> List<T> findViews(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(findViews(((ViewGroup) view).getChildAt(i), type));
        }
        return out;
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
