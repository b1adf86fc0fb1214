/*
 * Adapts the support library's pull-to-refresh layout to the SwipeRefreshActions interface, so
 * controllers work through that interface alone. Each constructor applies the stop position and
 * the light-blue-on-white colors, and setBackgroundDark swaps in the dark scheme. The other
 * methods forward to the matching SwipeRefreshLayout or View calls.
 */
package com.gardafen.members.sdk.views.spinner;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;

/**
 * Pull-to-refresh container of the screen layouts (id gardafen_screen_swipe_refresh). The
 * indicator stops at gardafen_swipe_refresh_end_pos and is the brand light blue on white, or white
 * on dark gray after setBackgroundDark.
 */
public final class TDSwipeRefreshLayout extends SwipeRefreshLayout implements SwipeRefreshActions {

    public TDSwipeRefreshLayout(Context context) {
        super(context);
        init(context);
    }

    public TDSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The false argument turns off the indicator's scale animation, and the stop position is
        // converted to pixels from the dimension resource.
        setProgressViewEndTarget(false, context.getResources().getDimensionPixelSize(R.dimen.gardafen_swipe_refresh_end_pos));
        setColorSchemeColors(ColorUtils.lightBlueColor(context));
        setProgressBackgroundColorSchemeColor(Color.WHITE);
    }

    @Override
    public void setOnRefreshListener(final Runnable onRefresh) {
        // A null Runnable clears the listener instead of wrapping null, so a later pull never
        // calls run on null.
        setOnRefreshListener(onRefresh == null ? null : new OnRefreshListener() {
            @Override
            public void onRefresh() {
                onRefresh.run();
            }
        });
    }

    @Override
    public void setRefreshEnabled(boolean enabled) {
        // Maps to the plain View enabled flag, which SwipeRefreshLayout checks before it reacts to
        // a pull.
        setEnabled(enabled);
    }

    @Override
    public boolean isRefreshEnabled() {
        return isEnabled();
    }

    @Override
    public ViewGroup.MarginLayoutParams getMarginLayoutParams() {
        // The cast assumes the parent gave this view margin-capable layout params; other params
        // would throw ClassCastException.
        return (ViewGroup.MarginLayoutParams) getLayoutParams();
    }

    @Override
    public void setMarginLayoutParams(ViewGroup.MarginLayoutParams params) {
        setLayoutParams(params);
    }

    @Override
    public void setBackgroundDark() {
        setColorSchemeColors(Color.WHITE);
        setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.darkGrayColor));
    }
}
