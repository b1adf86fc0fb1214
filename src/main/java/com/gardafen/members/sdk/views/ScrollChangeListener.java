package com.gardafen.members.sdk.views;

/**
 * Told each time a ScreenScrollView's scroll position changes; the listener reads the position
 * from the scroll view itself.
 */
public interface ScrollChangeListener {

    void onScroll();
}
