package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.data.Action;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The host hears the SDK's error banners and the screens' tracking events. */
public class EventsJobTest extends JobTestBase {

    @Test
    public void hostHearsErrorsAndTrackingEvents() throws Exception {
        List<String> errors = new ArrayList<>();
        List<HashMap<String, String>> events = new ArrayList<>();
        gardafen.setOnErrorEventListener((info, allowExit) -> errors.add(info + " " + allowExit));
        gardafen.setOnTrackingEventListener(events::add);
        login("token-ada", "Ada", "Lovelace");
        MainActivity activity = opened(gardafen::dashboard);

        // the screen sends a tracking event: the host gets its type and name
        activity.navigationController.getTopController().handleAction(new Action(
                new JSONObject("{\"type\":\"trackEvent\",\"value\":\"home_viewed\",\"data\":{\"label\":\"top\"}}")), null);
        assertEquals(1, events.size());
        assertEquals("event", events.get(0).get("type"));
        assertEquals("home_viewed", events.get(0).get("name"));

        // the backend can't be reached when the member taps a button: the banner's message reaches the host
        backend.stop();
        clickable(activity.getWindow().getDecorView(), "Medical info").performClick();
        idleUntil(() -> !errors.isEmpty());
        assertEquals(List.of(GardafenAPI.DEFAULT_NETWORK_ERROR + " true"), errors);
    }

    /** The clickable view that shows the text, or holds the text view that does. */
    static View clickable(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = clickable(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found.isClickable() || !root.isClickable() ? found : root;
            }
        }
        return null;
    }
}
