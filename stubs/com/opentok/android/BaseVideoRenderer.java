// Stand-in for the OpenTok video service SDK, whose core no registry serves: base of a renderer that shows a publisher's or subscriber's video in a View.
package com.opentok.android;

import android.view.View;

import java.nio.ByteBuffer;

public abstract class BaseVideoRenderer {

    /** Style key: how the video is scaled into the view; values STYLE_VIDEO_FILL or STYLE_VIDEO_FIT. */
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";
    public static final String STYLE_VIDEO_FIT = "STYLE_VIDEO_FIT";

    /**
     * One video frame as its capturer provided it (called on the capturer's thread).
     */
    public abstract void onFrame(Frame frame);

    public abstract void setStyle(String key, String value);

    /**
     * Called when the video of the renderer's publisher is switched on or off.
     */
    public abstract void onVideoPropertiesChanged(boolean videoEnabled);

    public abstract View getView();

    /** Called by Session.onPause. */
    public abstract void onPause();

    /** Called by Session.onResume. */
    public abstract void onResume();

    public static final class Frame {
        private final byte[] data;
        private final int format;
        private final int width;
        private final int height;
        private final int rotation;
        private final boolean mirroredX;

        Frame(byte[] data, int format, int width, int height, int rotation, boolean mirroredX) {
            this.data = data;
            this.format = format;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.mirroredX = mirroredX;
        }

        /** The pixel data, in getFormat() (a BaseVideoCapturer format). */
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(data).asReadOnlyBuffer();
        }

        public int getFormat() {
            return format;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /** Clockwise rotation in degrees that shows the frame upright. */
        public int getRotation() {
            return rotation;
        }

        public boolean isMirroredX() {
            return mirroredX;
        }
    }
}
