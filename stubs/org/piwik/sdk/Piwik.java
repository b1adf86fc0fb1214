// Stand-in for the Piwik analytics SDK, which no registry serves: one instance per process that makes trackers.
package org.piwik.sdk;

import android.content.Context;

public final class Piwik {

    private static Piwik instance;

    private Piwik() {
    }

    public static synchronized Piwik getInstance(Context context) {
        if (instance == null) {
            instance = new Piwik();
        }
        return instance;
    }

    public Tracker newTracker(TrackerConfig config) {
        return new Tracker(config);
    }
}
