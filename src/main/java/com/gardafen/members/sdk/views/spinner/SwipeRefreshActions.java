package com.gardafen.members.sdk.views.spinner;

import android.view.ViewGroup;

/**
 * What controllers need from the pull-to-refresh view of a screen layout (the view with id
 * gardafen_screen_swipe_refresh), whatever view class implements it.
 */
public interface SwipeRefreshActions {

    /**
     * The runnable runs on the UI thread each time the user pulls far enough to refresh.
     */
    void setOnRefreshListener(Runnable onRefresh);

    /**
     * A disabled view ignores pulls; a refresh already showing is left as it is.
     */
    void setRefreshEnabled(boolean enabled);

    boolean isRefreshEnabled();

    /**
     * Shows or hides the refresh indicator, without calling the refresh listener.
     */
    void setRefreshing(boolean refreshing);

    boolean isRefreshing();

    /**
     * The view's own layout params, so its top margin can follow the navigation bar; the caller
     * hands them back through setMarginLayoutParams to apply a change.
     */
    ViewGroup.MarginLayoutParams getMarginLayoutParams();

    void setMarginLayoutParams(ViewGroup.MarginLayoutParams params);

    /**
     * Switches the indicator to colors that stand out on a dark screen, such as the home screen's
     * card images.
     */
    void setBackgroundDark();
}
