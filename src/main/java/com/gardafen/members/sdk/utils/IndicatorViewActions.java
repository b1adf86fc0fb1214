package com.gardafen.members.sdk.utils;

/**
 * A view that shows its own activity indicator while the request it started runs, such as a call
 * to action button.
 */
public interface IndicatorViewActions {

    void startActivityIndicatorView();

    void stopActivityIndicatorView();
}
