// Stand-in for the OpenTok video service SDK, whose core no registry serves: a local publisher of camera video and audio.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    private final String name;
    private final BaseVideoCapturer capturer;
    private BaseVideoRenderer renderer;
    private PublisherListener publisherListener;
    private boolean publishVideo = true;
    private boolean publishAudio = true;
    private boolean captureInitialized;
    private boolean capturing;
    private boolean destroyed;

    /** Set while published: the session and the stream it publishes. */
    Session session;
    Stream stream;

    /**
     * capturer may be null: the publisher then has no camera (its stream still has video).
     */
    protected PublisherKit(Context context, String name, BaseVideoCapturer capturer) {
        this.name = name;
        this.capturer = capturer;
        this.renderer = new ViewRenderer(context);
        if (capturer != null) {
            capturer.publisher = this;
        }
    }

    public String getName() {
        return name;
    }

    public void setRenderer(BaseVideoRenderer renderer) {
        this.renderer = renderer;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    /** The renderer's view: the local preview. */
    public View getView() {
        return renderer.getView();
    }

    public void setPublisherListener(PublisherListener listener) {
        this.publisherListener = listener;
    }

    PublisherListener getPublisherListener() {
        return publisherListener;
    }

    public Session getSession() {
        return session;
    }

    public Stream getStream() {
        return stream;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    /**
     * Switches the published video on or off; the renderer and the subscribers of the stream are
     * told.
     */
    public void setPublishVideo(boolean publishVideo) {
        if (this.publishVideo == publishVideo) {
            return;
        }
        this.publishVideo = publishVideo;
        renderer.onVideoPropertiesChanged(publishVideo);
        Session s = session;
        if (s != null) {
            s.publishedVideoChanged(this, publishVideo);
        }
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
        Stream st = stream;
        if (st != null) {
            st.hasAudio = publishAudio;
        }
    }

    void startCapture() {
        if (capturer == null || capturing || destroyed) {
            return;
        }
        if (!captureInitialized) {
            capturer.init();
            captureInitialized = true;
        }
        capturer.startCapture();
        capturing = true;
    }

    void stopCapture() {
        if (capturer == null || !capturing) {
            return;
        }
        capturer.stopCapture();
        capturing = false;
    }

    /**
     * Stops the camera and releases the capturer. Unpublish first to end the stream.
     */
    public void destroy() {
        if (destroyed) {
            return;
        }
        stopCapture();
        if (capturer != null && captureInitialized) {
            capturer.destroy();
        }
        destroyed = true;
    }
}
