// Stand-in for the OpenTok video service SDK, whose core no registry serves: base of a camera capturer that feeds frames to its publisher.
package com.opentok.android;

public abstract class BaseVideoCapturer {

    /** Frame formats for provideByteArrayFrame. */
    public static final int NV21 = 1;
    public static final int ARGB = 2;

    /** The publisher this capturer was given to; set by its constructor. */
    PublisherKit publisher;

    /** Prepares the camera; called once before the first startCapture. */
    public abstract void init();

    /** Starts delivering frames; called when the publisher is published. */
    public abstract void startCapture();

    /** Stops delivering frames; called when the publisher is unpublished or destroyed. */
    public abstract void stopCapture();

    /** Releases the camera; called when the publisher is destroyed. */
    public abstract void destroy();

    /**
     * Hands one captured frame to the publisher's renderer (the local preview).
     */
    public void provideByteArrayFrame(byte[] data, int format, int width, int height, int rotation, boolean mirrorX) {
        PublisherKit p = publisher;
        if (p != null) {
            p.getRenderer().onFrame(new BaseVideoRenderer.Frame(data, format, width, height, rotation, mirrorX));
        }
    }
}
