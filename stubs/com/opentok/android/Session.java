// Stand-in for the OpenTok video service SDK, whose core no registry serves: a video session with no network. Sessions with the
// same session id in one process see each other's connections and streams, so a second Session can stand for the other party.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public interface ReconnectionListener {
        void onReconnecting(Session session);

        void onReconnected(Session session);
    }

    public interface ArchiveListener {
        void onArchiveStarted(Session session, String id, String name);

        void onArchiveStopped(Session session, String id);
    }

    /** The connected sessions of this process by session id; guards all shared session state. */
    static final Map<String, List<Session>> REGISTRY = new HashMap<>();

    private final String sessionId;
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private ReconnectionListener reconnectionListener;
    private ArchiveListener archiveListener;
    private Connection connection;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();

    /**
     * The context and apiKey are ignored here, unlike the OpenTok SDK, which uses the API key to
     * identify the project; in this stub the session id only picks the group of in-process
     * sessions in REGISTRY.
     */
    public Session(Context context, String apiKey, String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * The listener is stored but this stub never calls it, unlike the OpenTok SDK, which reports
     * reconnection attempts after the network drops.
     */
    public void setReconnectionListener(ReconnectionListener listener) {
        this.reconnectionListener = listener;
    }

    /**
     * Stored but never called in this stub, whereas the OpenTok SDK reports when an archive of the
     * session starts and stops.
     */
    public void setArchiveListener(ArchiveListener listener) {
        this.archiveListener = listener;
    }

    /**
     * Joins the session (on the main looper): reports onConnected, then the connections and
     * streams already in it; the sessions already connected get onConnectionCreated.
     */
    public void connect(String token) {
        // The token is never read, so any string joins, unlike the OpenTok SDK, which
        // authenticates the client with it against the service.
        post(new Runnable() {
            @Override
            public void run() {
                List<Session> others;
                synchronized (REGISTRY) {
                    if (connection != null) {
                        return;
                    }
                    connection = new Connection(UUID.randomUUID().toString());
                    List<Session> sessions = REGISTRY.get(sessionId);
                    if (sessions == null) {
                        sessions = new ArrayList<>();
                        REGISTRY.put(sessionId, sessions);
                    }
                    others = new ArrayList<>(sessions);
                    sessions.add(Session.this);
                }
                if (sessionListener != null) {
                    sessionListener.onConnected(Session.this);
                }
                for (Session other : others) {
                    if (other.connectionListener != null) {
                        other.connectionListener.onConnectionCreated(other, connection);
                    }
                    if (connectionListener != null) {
                        connectionListener.onConnectionCreated(Session.this, other.connection);
                    }
                    if (sessionListener != null) {
                        for (Stream stream : other.streams()) {
                            sessionListener.onStreamReceived(Session.this, stream);
                        }
                    }
                }
            }
        });
    }

    /**
     * Leaves the session (on the main looper): this session's streams end, the other sessions get
     * onStreamDropped and onConnectionDestroyed, and this one onDisconnected.
     */
    public void disconnect() {
        post(new Runnable() {
            @Override
            public void run() {
                Connection gone;
                List<PublisherKit> published;
                synchronized (REGISTRY) {
                    if (connection == null) {
                        return;
                    }
                    published = new ArrayList<>(publishers);
                }
                for (PublisherKit publisher : published) {
                    endStream(publisher);
                }
                List<Session> others;
                synchronized (REGISTRY) {
                    gone = connection;
                    connection = null;
                    subscribers.clear();
                    List<Session> sessions = REGISTRY.get(sessionId);
                    sessions.remove(Session.this);
                    if (sessions.isEmpty()) {
                        REGISTRY.remove(sessionId);
                    }
                    others = new ArrayList<>(sessions);
                }
                for (Session other : others) {
                    if (other.connectionListener != null) {
                        other.connectionListener.onConnectionDestroyed(other, gone);
                    }
                }
                if (sessionListener != null) {
                    sessionListener.onDisconnected(Session.this);
                }
            }
        });
    }

    /**
     * Publishes the publisher's camera (on the main looper): the capture starts, the publisher
     * gets onStreamCreated and the other sessions onStreamReceived.
     */
    public void publish(final PublisherKit publisher) {
        post(new Runnable() {
            @Override
            public void run() {
                Stream stream;
                List<Session> others;
                synchronized (REGISTRY) {
                    if (connection == null) {
                        stream = null;
                        others = null;
                    } else {
                        stream = new Stream(UUID.randomUUID().toString(), connection, publisher);
                        publisher.session = Session.this;
                        publisher.stream = stream;
                        publishers.add(publisher);
                        others = othersLocked();
                    }
                }
                PublisherKit.PublisherListener listener = publisher.getPublisherListener();
                if (stream == null) {
                    if (listener != null) {
                        listener.onError(publisher, new OpentokError(OpentokError.ErrorCode.SessionDisconnected,
                                "The session is not connected"));
                    }
                    return;
                }
                publisher.startCapture();
                if (listener != null) {
                    listener.onStreamCreated(publisher, stream);
                }
                for (Session other : others) {
                    if (other.sessionListener != null) {
                        other.sessionListener.onStreamReceived(other, stream);
                    }
                }
            }
        });
    }

    /**
     * Ends the publisher's stream (on the main looper): the capture stops, the publisher gets
     * onStreamDestroyed and the other sessions onStreamDropped.
     */
    public void unpublish(final PublisherKit publisher) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (REGISTRY) {
                    if (!publishers.contains(publisher)) {
                        return;
                    }
                }
                endStream(publisher);
            }
        });
    }

    private void endStream(PublisherKit publisher) {
        Stream stream;
        List<Session> others;
        synchronized (REGISTRY) {
            stream = publisher.stream;
            publishers.remove(publisher);
            publisher.session = null;
            publisher.stream = null;
            stream.subscribers.clear();
            others = othersLocked();
        }
        publisher.stopCapture();
        PublisherKit.PublisherListener listener = publisher.getPublisherListener();
        if (listener != null) {
            listener.onStreamDestroyed(publisher, stream);
        }
        for (Session other : others) {
            if (other.sessionListener != null) {
                other.sessionListener.onStreamDropped(other, stream);
            }
        }
    }

    /**
     * Subscribes to another session's stream (on the main looper): the subscriber gets
     * onConnected and, when the stream has video, onVideoDataReceived.
     */
    public void subscribe(final SubscriberKit subscriber) {
        subscriber.session = this;
        post(new Runnable() {
            @Override
            public void run() {
                boolean connected;
                boolean hasVideo;
                synchronized (REGISTRY) {
                    connected = connection != null;
                    hasVideo = subscriber.getStream().hasVideo;
                    if (connected) {
                        subscribers.add(subscriber);
                        subscriber.getStream().subscribers.add(subscriber);
                    }
                }
                SubscriberKit.SubscriberListener listener = subscriber.getSubscriberListener();
                if (!connected) {
                    if (listener != null) {
                        listener.onError(subscriber, new OpentokError(OpentokError.ErrorCode.SessionDisconnected,
                                "The session is not connected"));
                    }
                    return;
                }
                if (listener != null) {
                    listener.onConnected(subscriber);
                }
                SubscriberKit.VideoListener videoListener = subscriber.getVideoListener();
                if (hasVideo && videoListener != null) {
                    videoListener.onVideoDataReceived(subscriber);
                }
            }
        });
    }

    public void unsubscribe(final SubscriberKit subscriber) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (REGISTRY) {
                    subscribers.remove(subscriber);
                    subscriber.getStream().subscribers.remove(subscriber);
                }
            }
        });
    }

    /** Pauses the renderers of this session's publishers and subscribers. */
    public void onPause() {
        for (BaseVideoRenderer renderer : renderers()) {
            renderer.onPause();
        }
    }

    /** Resumes the renderers of this session's publishers and subscribers. */
    public void onResume() {
        for (BaseVideoRenderer renderer : renderers()) {
            renderer.onResume();
        }
    }

    private List<BaseVideoRenderer> renderers() {
        List<BaseVideoRenderer> renderers = new ArrayList<>();
        synchronized (REGISTRY) {
            for (PublisherKit p : publishers) {
                renderers.add(p.getRenderer());
            }
            for (SubscriberKit s : subscribers) {
                renderers.add(s.getRenderer());
            }
        }
        return renderers;
    }

    /**
     * Tells the subscribers of the publisher's stream (on the main looper) that its video was
     * switched on or off.
     */
    void publishedVideoChanged(final PublisherKit publisher, final boolean enabled) {
        post(new Runnable() {
            @Override
            public void run() {
                List<SubscriberKit> watching;
                synchronized (REGISTRY) {
                    Stream stream = publisher.stream;
                    if (stream == null) {
                        return;
                    }
                    stream.hasVideo = enabled;
                    watching = new ArrayList<>(stream.subscribers);
                }
                for (SubscriberKit s : watching) {
                    SubscriberKit.VideoListener listener = s.getVideoListener();
                    if (listener == null) {
                        continue;
                    }
                    if (enabled) {
                        listener.onVideoEnabled(s, "publishVideo");
                    } else {
                        listener.onVideoDisabled(s, "publishVideo");
                    }
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private List<Stream> streams() {
        List<Stream> streams = new ArrayList<>();
        synchronized (REGISTRY) {
            for (PublisherKit p : publishers) {
                streams.add(p.stream);
            }
        }
        return streams;
    }

    private List<Session> othersLocked() {
        List<Session> others = new ArrayList<>(REGISTRY.get(sessionId));
        others.remove(this);
        return others;
    }
}
