// Stand-in for the Piwik analytics SDK, which no registry serves: keeps each tracked screen or event in memory; dispatch sends nothing.
package org.piwik.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Tracker {

    private final TrackerConfig config;
    private final List<Map<String, String>> tracked = new ArrayList<>();
    private int dispatchCount;

    Tracker(TrackerConfig config) {
        this.config = config;
    }

    public TrackerConfig getConfig() {
        return config;
    }

    /**
     * Records one hit: its parameters, e.g. "screen" or "category"/"action"/"name", and
     * "dimension1".. for custom dimensions.
     */
    public synchronized void track(Map<String, String> hit) {
        tracked.add(Collections.unmodifiableMap(hit));
    }

    /**
     * There is no analytics service behind the stand-in: nothing is sent, only the call is counted.
     */
    public synchronized void dispatch() {
        dispatchCount++;
    }
}
