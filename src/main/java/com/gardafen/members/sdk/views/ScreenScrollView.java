package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Scroll View used to display screen content.
 */
public final class ScreenScrollView extends ScrollView {

    private boolean scrollPosChanged;
    private boolean scrollingAllowed = true;
    public boolean scrollingBlockedByMenu;
    private ScrollChangeListener scrollChangeListener;
    private List<ScrollChangeListener> scrollChangeListeners = new ArrayList<>();
    private ArrayList<TableRow> lastVisibleBrandedTableRows = new ArrayList<>();
    private ArrayList<TableRow> visibleBrandedTableRows = new ArrayList<>();
    private TableRowImpressionsListener tableRowImpressionsListener;
    private Rect scrollBounds = new Rect();
    private ScreenScrollView thisScrollView;
    /**
     * -1 means no scroll position has been sampled yet; the frame callback uses it to tell its
     * first frame from later ones.
     */
    int currentScrollPos = -1;

    /**
     * Polls getScrollY once per frame after the finger lifts, until two frames in a row report the
     * same position, then updates the menu. For example, readings of 100, 140 and 140 settle on
     * the third frame.
     */
    private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {

        @Override
        public void doFrame(long frameTimeNanos) {
            // The first frame only records the position, because there is nothing yet to compare
            // it with.
            if (currentScrollPos == -1) {
                currentScrollPos = getScrollY();
                Choreographer.getInstance().postFrameCallback(frameCallback);
                return;
            }

            // Once the scroll position has settled, update the menu; otherwise check again next frame.
            if (Math.abs(getScrollY() - currentScrollPos) < 1) {
                // Reset so the next ACTION_UP starts a new sampling run instead of comparing
                // against a stale position.
                currentScrollPos = -1;
                updateMenuBackground();
            } else {
                currentScrollPos = getScrollY();
                Choreographer.getInstance().postFrameCallback(frameCallback);
            }
        }
    };

    /**
     * Override constructors with standard implementation.
     */

    public ScreenScrollView(Context context) {
        super(context);
        // This stored reference is what updateMenuBackground compares with the menu handler's
        // current scroll view.
        thisScrollView = this;
    }


    public ScreenScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thisScrollView = this;
    }


    public ScreenScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        thisScrollView = this;
    }



    /**
     * Intercepts touches and determines if scrolling should begin.
     *
     * @param ev The motion event.
     * @return True if the event was handled, false otherwise.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While scrolling is disabled or blocked, touches go on to the children. Clearing
        // scrollPosChanged makes stopScroll do nothing.
        if (!scrollingAllowed || scrollingBlockedByMenu) {
            scrollPosChanged = false;
            return false;
        }

        scrollPosChanged = true;
        // When started dragging, mark the event as handled.
        return super.onInterceptTouchEvent(ev);
    }

    public interface TableRowImpressionsListener {
        public void onRowDisplayed(TableRow tableRow);
    }

    /**
     * Set the scroll change listener.
     */
    public void setOnScrollChangeListener(ScrollChangeListener scrollChangeListener) {
        this.scrollChangeListener = scrollChangeListener;
    }

    public void addOnScrollChangeListener(ScrollChangeListener scrollChangeListener) {
        try {
            // Duplicate adds are ignored, so each listener is notified once per scroll change.
            if (!scrollChangeListeners.contains(scrollChangeListener)) {
                scrollChangeListeners.add(scrollChangeListener);
            }
        } catch (Exception e) {

        }

    }

    public void removeOnScrollChangeListener(ScrollChangeListener scrollChangeListener) {
        try {
            if (scrollChangeListeners.contains(scrollChangeListener)) {
                scrollChangeListeners.remove(scrollChangeListener);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Set the listener that will be notified when branded rows are displayed on screen.
     */
    public void setTableRowImpressionsListener(
            TableRowImpressionsListener tableRowImpressionsListener) {
        this.tableRowImpressionsListener = tableRowImpressionsListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollChangeListener != null) {
            // Notify the listener that scrolling has occurred.
            scrollChangeListener.onScroll();
        }

        // Listeners must not add or remove list listeners from inside onScroll, since the list is
        // being iterated here.
        for (ScrollChangeListener scl : scrollChangeListeners) {
            scl.onScroll();
        }

        // Check if any branded rows are now on screen.
        checkBrandedImpressions();
    }

    /**
     * Check all rows and gather branded rows that are visible on screen.
     */
    public void checkBrandedImpressions() {
        // A branded row is reported only when it goes from not visible to visible. A row that
        // stays visible across scroll events is not reported again, while one that leaves and
        // returns is reported a second time.
        if (tableRowImpressionsListener == null) {
            // No listener set so stop checking.
            return;
        }

        // Get every row that is part of this view.
        ArrayList<TableRow> rows = getAllRows(this);

        // Add branded rows to the visibleBrandedRows list.
        visibleBrandedTableRows.clear();

        for (int i=0;i<rows.size();i++) {
            TableRow tableRow = rows.get(i);

            // getGlobalVisibleRect returns false when no part of the row is on screen. The rect is
            // reused to avoid an allocation on every scroll event.
            if (!tableRow.getGlobalVisibleRect(scrollBounds)) {
                // Row is not visible on screen so do nothing.
                continue;
            }

            Object tag = tableRow.getTag(R.id.table_row_key);
            if (tag != null && tag instanceof TableRowData) {
                TableRowData tableRowData = (TableRowData) tag;
                if (tableRowData.isBranded) {
                    // Row is visible and branded so add it to the list.
                    visibleBrandedTableRows.add(tableRow);
                }
            }
        }

        // Notify the listener that each new branded row is displayed on screen.
        for (int i=0;i<visibleBrandedTableRows.size();i++) {
            TableRow tableRow = visibleBrandedTableRows.get(i);
            if (!lastVisibleBrandedTableRows.contains(tableRow)) {
                // New branded row, so notify the listener.
                tableRowImpressionsListener.onRowDisplayed(tableRow);
            }
        }

        // Replace lastVisibleBrandedRows with new visible rows.
        lastVisibleBrandedTableRows.clear();
        // Keeping a copy rather than sharing the list lets visibleBrandedTableRows be cleared on
        // the next pass without losing this state.
        lastVisibleBrandedTableRows.addAll(visibleBrandedTableRows);
    }

    /**
     * Retrieve all rows currently used in this screen.
     * @param viewGroup The parent view.
     * @return The list of all rows.
     */
    private ArrayList<TableRow> getAllRows(ViewGroup viewGroup) {
        // Depth-first search that does not descend into a TableRow, so rows nested inside another
        // row are never collected.
        ArrayList<TableRow> rows = new ArrayList<>();
        for (int i=0;i<viewGroup.getChildCount();i++) {
            View view = viewGroup.getChildAt(i);

            if (view instanceof TableRow) {
                rows.add((TableRow) view);
            } else if (view instanceof ViewGroup) {
                rows.addAll(getAllRows((ViewGroup) view));
            }
        }

        return rows;
    }

    private void updateMenuBackground() {
        if (getContext() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getContext();
            // Only the scroll view the menu handler is currently tracking may change the menu
            // background.
            if (mainActivity.menuHandler.currentScrollView == thisScrollView) {
                mainActivity.updateMenuBackground();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollingAllowed || scrollingBlockedByMenu) {
            scrollPosChanged = false;
            return false;
        }

        scrollPosChanged = true;

        // A fling can keep scrolling after the finger lifts, so polling starts here rather than
        // the menu being updated at once.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            currentScrollPos = -1;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }

        // Allow scrolling using touches.
        return super.onTouchEvent(ev);
    }

    private void forwardTouchEvent(MotionEvent ev, ViewGroup parentView) {
        for (int i=0;i<parentView.getChildCount();i++) {
            View view = parentView.getChildAt(i);
            if (view instanceof Carousel) {
                Carousel carousel = (Carousel) view;
                if (carousel.isDragging) {
                    carousel.dispatchTouchEvent(ev);
                }
            } else if (view instanceof ViewGroup) {
                forwardTouchEvent(ev, (ViewGroup) view);
            }
        }
    }

    /**
     * Acts only if the last touch took the scrolling path. The block it sets is not cleared by
     * enableScroll, only by writing the public field.
     */
    public void stopScroll() {
        if (scrollPosChanged) {
            smoothScrollTo(0, getScrollY());
            scrollingBlockedByMenu = true;
        }
    }

    public void enableScroll() {
        scrollingAllowed = true;
    }

    public void disableScroll() {
        scrollingAllowed = false;
    }
}
