// Stand-in for the OpenTok video service SDK, whose core no registry serves: a subscriber to another client's stream.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    public interface StreamListener {
        void onReconnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);
    }

    private final Stream stream;
    private final BaseVideoRenderer renderer;
    private SubscriberListener subscriberListener;
    private VideoListener videoListener;
    private StreamListener streamListener;

    /** The session that subscribed this subscriber. */
    Session session;

    protected SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        this.renderer = new ViewRenderer(context);
    }

    public Stream getStream() {
        return stream;
    }

    public Session getSession() {
        return session;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    /** A plain view; the stand-in draws no remote video. */
    public View getView() {
        return renderer.getView();
    }

    public void setStyle(String key, String value) {
        renderer.setStyle(key, value);
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.subscriberListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    /**
     * The stream listener is stored but never called by this stub, unlike the OpenTok SDK, which
     * reports when a subscribed stream drops and reconnects.
     */
    public void setStreamListener(StreamListener listener) {
        this.streamListener = listener;
    }

    SubscriberListener getSubscriberListener() {
        return subscriberListener;
    }

    VideoListener getVideoListener() {
        return videoListener;
    }

    /**
     * Stops receiving the stream's events.
     */
    public void destroy() {
        synchronized (Session.REGISTRY) {
            stream.subscribers.remove(this);
        }
    }
}
