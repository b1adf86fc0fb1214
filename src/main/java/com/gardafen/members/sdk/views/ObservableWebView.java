package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

/**
 * WebView that reports once when the reader has reached the end of its content. The end counts
 * as reached when the web view cannot scroll further down and its bottom edge is on screen, so it
 * works both when the web view scrolls itself and when a scrolling parent moves it.
 */
public final class ObservableWebView extends WebView {

    public interface ScrollCallback {
        void onBottomReached();
    }

    private ScrollCallback scrollCallback;
    private boolean bottomReported;
    private final Rect visibleRect = new Rect();

    private final ViewTreeObserver.OnScrollChangedListener parentScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            checkBottomReached();
        }
    };

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the callback and arms it again; it fires at most once per call.
     */
    public void setScrollCallback(ScrollCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
        this.bottomReported = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(parentScrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(parentScrollListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        checkBottomReached();
    }

    private void checkBottomReached() {
        if (scrollCallback == null || bottomReported) {
            return;
        }
        // Own content still below the fold.
        if (canScrollVertically(1)) {
            return;
        }
        // The last pixel row of the view must be visible inside its scrolling parents.
        if (!getLocalVisibleRect(visibleRect) || visibleRect.bottom < getHeight()) {
            return;
        }
        bottomReported = true;
        scrollCallback.onBottomReached();
    }
}
