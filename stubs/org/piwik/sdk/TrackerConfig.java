// Stand-in for the Piwik analytics SDK, which no registry serves: where a tracker would report (nothing is sent).
package org.piwik.sdk;

import java.net.MalformedURLException;
import java.net.URL;

public final class TrackerConfig {

    private final URL apiUrl;
    private final int siteId;
    private final String trackerName;

    /**
     * Throws IllegalArgumentException when apiUrl is not a URL.
     */
    public TrackerConfig(String apiUrl, int siteId, String trackerName) {
        try {
            this.apiUrl = new URL(apiUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        this.siteId = siteId;
        this.trackerName = trackerName;
    }
}
