// Stand-in for the Piwik analytics SDK, which no registry serves: builds a screen or event hit and hands it to a Tracker.
package org.piwik.sdk.extra;

import org.piwik.sdk.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TrackHelper {

    private final Map<String, String> params = new LinkedHashMap<>();

    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    /**
     * Custom dimension id (1-based) with its value.
     */
    public TrackHelper dimension(int id, String value) {
        params.put("dimension" + id, value);
        return this;
    }

    public Screen screen(String path) {
        params.put("screen", path);
        return new Screen();
    }

    public EventBuilder event(String category, String action) {
        params.put("category", category);
        params.put("action", action);
        return new EventBuilder();
    }

    public final class Screen {
        private Screen() {
        }

        public void with(Tracker tracker) {
            tracker.track(new LinkedHashMap<>(params));
        }
    }

    public final class EventBuilder {
        private EventBuilder() {
        }

        public EventBuilder name(String name) {
            params.put("name", name);
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(new LinkedHashMap<>(params));
        }
    }
}
