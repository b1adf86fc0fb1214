package com.gardafen.members.sdk.utils;

import android.view.MotionEvent;

import java.util.LinkedList;

/**
 * One touch position with the time it was recorded. Views and controllers keep a LinkedList of
 * recent events (oldest first) to measure how fast a drag moves or to count quick taps.
 */
public final class TouchEvent {

    /**
     * Events older than this are dropped by removeEventsOverLimit(LinkedList), so the velocity
     * follows the last part of a gesture only.
     */
    private static final long EVENT_AGE_LIMIT_MS = 100;

    /**
     * The velocity is reported in dp per this many milliseconds.
     */
    private static final float VELOCITY_TIME_UNIT_MS = 100f;

    /**
     * Implemented by whoever owns a list of events. It removes the events it no longer needs; a
     * new TouchEvent calls it before it is added, so the list never grows without bound.
     */
    public interface TouchEventHandler {
        void removeEventsOverLimit();
    }

    public final float x;
    public final float y;
    public final long time;

    public TouchEvent(float x, float y, TouchEventHandler handler) {
        this.x = x;
        this.y = y;
        this.time = System.currentTimeMillis();
        if (handler != null) {
            handler.removeEventsOverLimit();
        }
    }

    /**
     * Removes from the front of events every event older than 100 ms.
     */
    public static void removeEventsOverLimit(LinkedList<TouchEvent> events) {
        long originTime = System.currentTimeMillis() - EVENT_AGE_LIMIT_MS;
        while (events.peekFirst() != null && events.peekFirst().time < originTime) {
            events.pollFirst();
        }
    }

    /**
     * Records event in events and returns the horizontal velocity of the gesture over the kept
     * events (at most the last 100 ms), in dp per 100 ms; positive means moving right. A down
     * event starts a new gesture, so the older events are cleared first. Returns null when fewer
     * than two events are kept or no time has passed between the first and the last one; callers
     * then keep their last value. For example, 60 px in 50 ms at density 2 gives 30 dp per 50 ms,
     * that is 60.
     */
    public static Float calculateGestureVelocity(MotionEvent event, LinkedList<TouchEvent> events,
                                                 TouchEventHandler handler, float density) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            events.clear();
        }
        // Raw coordinates, so a view that moves with the drag does not change the measure.
        events.add(new TouchEvent(event.getRawX(), event.getRawY(), handler));

        if (events.size() < 2) {
            return null;
        }
        TouchEvent first = events.getFirst();
        TouchEvent last = events.getLast();
        long elapsed = last.time - first.time;
        if (elapsed <= 0 || density <= 0) {
            return null;
        }
        float distanceDp = (last.x - first.x) / density;
        return distanceDp / elapsed * VELOCITY_TIME_UNIT_MS;
    }
}
