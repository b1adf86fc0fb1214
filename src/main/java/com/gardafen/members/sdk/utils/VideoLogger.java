/*
 * Reports video-session events to the Gardafen API from a dedicated background thread, so callers
 * never wait on the network. Each public log method passes a fixed status code to
 * performAPICallWithLogCode. That method pairs the code with the conference JWT given at
 * construction and posts a POST to "/video/log" onto this thread's Handler. The thread is started
 * in the constructor, and the Handler is created lazily on its Looper and then cached, so events
 * are sent one at a time in the order they were logged.
 */
package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.GardafenAPI;

import java.util.HashMap;

/**
 * Class for logging video events via the Gardafen API
 */
public final class VideoLogger extends HandlerThread {

    // log status codes
    private static final String kSessionArchiveStartedCode = "SESSION_ARCHIVE_STARTED";
    private static final String kSessionArchiveStoppedCode = "SESSION_ARCHIVE_STOPPED";
    private static final String kSessionConnectionCreatedCode = "SESSION_CONNECTION_CREATED";
    private static final String kSessionConnectionDestroyedCode = "SESSION_CONNECTION_DESTROYED";
    private static final String kSessionConnectedCode = "SESSION_SESSION_CONNECTED";
    private static final String kSessionDisconnectedCode = "SESSION_SESSION_DISCONNECTED";
    private static final String kSessionReconnectedCode = "SESSION_SESSION_RECONNECTED";
    private static final String kSessionReconnectingCode = "SESSION_SESSION_RECONNECTING";
    private static final String kSessionStreamCreatedCode = "SESSION_STREAM_CREATED";
    private static final String kSessionStreamDestroyedCode = "SESSION_STREAM_DESTROYED";
    private static final String kSessionErrorCode = "SESSION_ERROR";
    private static final String kPublisherStreamCreatedCode = "PUBLISHER_STREAM_CREATED";
    private static final String kPublisherStreamDestroyedCode = "PUBLISHER_STREAM_DESTROYED";
    private static final String kPublisherErrorCode = "PUBLISHER_ERROR";
    private static final String kSubscriberConnectedCode = "SUBSCRIBER_CONNECTED";
    private static final String kSubscriberDisconnectedCode = "SUBSCRIBER_DISCONNECTED";
    private static final String kSubscriberReconnectedCode = "SUBSCRIBER_RECONNECTED";
    private static final String kSubscriberVideoDisabledCode = "SUBSCRIBER_VIDEO_DISABLED";
    private static final String kSubscriberVideoDisableWarningCode = "SUBSCRIBER_VIDEO_DISABLE_WARNING";
    private static final String kSubscriberVideoDisableWarningLiftedCode = "SUBSCRIBER_VIDEO_DISABLE_WARNING_LIFTED";
    private static final String kSubscriberVideoEnabledCode = "SUBSCRIBER_VIDEO_ENABLED";
    private static final String kSubscriberErrorCode = "SUBSCRIBER_ERROR";

    // log dictionary keys
    private static final String kLogCodeDictKey = "log_status_cd";
    private static final String kJwtDictKey = "jwt";

    /**
     * Cached Handler bound to this thread's Looper. It is null until getHandler first succeeds,
     * after which every post goes through this same instance.
     */
    private Handler handler;

    /**
     * Sent as the "jwt" value with every event. It is copied into each request's map at log time,
     * on the caller's thread.
     */
    private String conferenceJWT = "";

    public VideoLogger(Context context, String conferenceJWT) {
        super("td__VideoLogger");

        this.conferenceJWT = conferenceJWT;

        // The thread must be running before getLooper can return a Looper. Calling getHandler
        // right after creates the cached Handler, so the first log call does not have to.
        start();
        getHandler();
    }

    /**
     * Returns the cached Handler, or builds one on this thread's Looper the first time a Looper is
     * available. Returns null when no Looper can be obtained, and the caller then drops the event.
     */
    private Handler getHandler() {
        Handler handler = this.handler;
        if (handler != null) {
            return handler;
        }
        // HandlerThread.getLooper blocks until the started thread has prepared its Looper, and
        // returns null if the thread is not alive.
        Looper looper = this.getLooper();
        if (looper != null) {
            handler = new Handler(looper);
            this.handler = handler;
            return handler;
        }
        return null;
    }

    // Session
    public void logSessionArchiveStarted() {
        performAPICallWithLogCode(kSessionArchiveStartedCode);
    }

    public void logSessionArchiveStopped() {
        performAPICallWithLogCode(kSessionArchiveStoppedCode);
    }

    public void logSessionConnectionCreated() {
        performAPICallWithLogCode(kSessionConnectionCreatedCode);
    }

    public void logSessionConnectionDestroyed() {
        performAPICallWithLogCode(kSessionConnectionDestroyedCode);
    }

    public void logSessionConnected() {
        performAPICallWithLogCode(kSessionConnectedCode);
    }

    public void logSessionDisconnected() {
        performAPICallWithLogCode(kSessionDisconnectedCode);
    }

    public void logSessionReconnected() {
        performAPICallWithLogCode(kSessionReconnectedCode);
    }

    public void logSessionReconnecting() {
        performAPICallWithLogCode(kSessionReconnectingCode);
    }

    public void logSessionStreamCreated() {
        performAPICallWithLogCode(kSessionStreamCreatedCode);
    }

    public void logSessionStreamDestroyed() {
        performAPICallWithLogCode(kSessionStreamDestroyedCode);
    }

    public void logSessionError() {
        performAPICallWithLogCode(kSessionErrorCode);
    }

    // Publisher
    public void logPublisherStreamCreated() {
        performAPICallWithLogCode(kPublisherStreamCreatedCode);
    }

    public void logPublisherStreamDestroyed() {
        performAPICallWithLogCode(kPublisherStreamDestroyedCode);
    }

    public void logPublisherError() {
        performAPICallWithLogCode(kPublisherErrorCode);
    }

    // Subscriber
    public void logSubscriberConnected() {
        performAPICallWithLogCode(kSubscriberConnectedCode);
    }

    public void logSubscriberDisconnected() {
        performAPICallWithLogCode(kSubscriberDisconnectedCode);
    }

    public void logSubscriberReconnected() {
        performAPICallWithLogCode(kSubscriberReconnectedCode);
    }

    public void logSubscriberVideoDisabled() {
        performAPICallWithLogCode(kSubscriberVideoDisabledCode);
    }

    public void logSubscriberVideoDisableWarning() {
        performAPICallWithLogCode(kSubscriberVideoDisableWarningCode);
    }

    public void logSubscriberVideoDisableWarningLifted() {
        performAPICallWithLogCode(kSubscriberVideoDisableWarningLiftedCode);
    }

    public void logSubscriberVideoEnabled() {
        performAPICallWithLogCode(kSubscriberVideoEnabledCode);
    }

    public void logSubscriberError() {
        performAPICallWithLogCode(kSubscriberErrorCode);
    }

    /**
     * Null or empty codes are ignored. For example, logSessionError builds {"log_status_cd":
     * "SESSION_ERROR", "jwt": conferenceJWT} and queues the request; the call returns before the
     * request is made.
     */
    private void performAPICallWithLogCode(final String logCode) {
        if (logCode != null && !logCode.isEmpty()) {
            Handler handler = getHandler();
            if (handler == null) {
                return;
            }
            // The map is filled before posting and captured by the Runnable, so the worker thread
            // reads only values fixed at log time.
            final HashMap postParams = new HashMap<>();
            postParams.put(kLogCodeDictKey, logCode);
            postParams.put(kJwtDictKey, conferenceJWT);

            handler.post(new Runnable() { public void run() {
                // ApiInstance.gardafenAPI is read when the Runnable runs, not when the event was
                // logged. If it is null at that moment, the event is discarded without retry.
                GardafenAPI gardafenAPI = ApiInstance.gardafenAPI;
                if (gardafenAPI != null) {
                    gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "/video/log", postParams, false);
                }
            }});
        }
    }
}
