// Stand-in for the OpenTok video service SDK, whose core no registry serves: a stream one client publishes to its session.
package com.opentok.android;

import java.util.ArrayList;
import java.util.List;

public final class Stream {

    private final String streamId;
    private final Connection connection;
    private final String name;
    boolean hasVideo;
    boolean hasAudio;
    final PublisherKit publisher;
    final List<SubscriberKit> subscribers = new ArrayList<>();

    Stream(String streamId, Connection connection, PublisherKit publisher) {
        this.streamId = streamId;
        this.connection = connection;
        this.publisher = publisher;
        this.name = publisher.getName();
        this.hasVideo = publisher.getPublishVideo();
        this.hasAudio = publisher.getPublishAudio();
    }

    public String getName() {
        return name;
    }
}
