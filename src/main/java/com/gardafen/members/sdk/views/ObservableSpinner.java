package com.gardafen.members.sdk.views;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Spinner;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.data.Field;

/**
 * Spinner that reports open and close to a listener, opens when it gains focus, and gives TalkBack
 * custom hints. A locked field never opens.
 */
@SuppressWarnings("unused")
public final class ObservableSpinner extends Spinner {

    private boolean mOpenInitiated = false;

    private OnSpinnerEventsListener mListener;
    private ActivityBase activity;

    private Field field;

    public ObservableSpinner(ActivityBase context, int mode, Field field) {
        super(context, mode);
        this.activity = context;
        this.field = field;

        setFocusable(true);
        setFocusableInTouchMode(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    // Open the dropdown when the spinner gains focus
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Returns without calling super, so a locked spinner doesn't process the focus change at
        // all.
        if(field.params.contains("TDFieldOptionLocked")) {   // Disable dropdown opening and focus if locked
            return;
        }

        if (focused) {
            // Focus reached by keyboard or next-field navigation opens the dropdown through
            // performClick, which also fires onSpinnerOpened.
            performClick(); // open dropdown
        }
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public boolean performClick() {
        // PERFORM CLICK IS CALLED WHEN A SPINNER IS CLICKED OR TAPPED. USE IT TO DETECT WHEN THE SPINNER IS BEING OPENED
        if(field.params.contains("TDFieldOptionLocked")) {   // Disable dropdown opening and focus if locked
            return false;
        }

        // Spinner has no close callback. Whoever sees the dropdown close must call
        // performClosedEvent to clear this flag and notify the listener.
        mOpenInitiated = true;
        if(mListener != null){
            mListener.onSpinnerOpened();
        }

        // Hide errors when we perform a click so that it's easier
        // to complete forms without being blocked by error messages.
        activity.hideError();

        return super.performClick();
    }


    // **********************************
    // Properties
    // **********************************

    /**
     * Register for a callback to be invoked when the spinner is opened or closed.
     */
    public void setSpinnerEventsListener(OnSpinnerEventsListener onSpinnerEventsListener) {
        this.mListener = onSpinnerEventsListener;
    }


    // **********************************
    // Methods
    // **********************************

    /**
     * Propagate the closed Spinner event to the listener from outside.
     */
    public void performClosedEvent() {
        mOpenInitiated = false;
        if(mListener != null){
            mListener.onSpinnerClosed();
        }
    }

    /**
     * A boolean flag indicating that the Spinner triggered an open event.
     * @return true for opened Spinner
     */
    public boolean hasBeenOpened(){
        return mOpenInitiated;
    }

    public void forceCloseDropdown() {
        onDetachedFromWindow();
    }


    // **********************************
    // MARK: - Accessibility
    // **********************************

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        boolean result = super.performAccessibilityAction(action, arguments);
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            // TalkBack scroll forward and back move the selection by one item.
            if (getSelectedItemPosition() + 1 < getCount()) {
                setSelection(getSelectedItemPosition() + 1);
            }
        } else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            if (getSelectedItemPosition() > 0) {
                setSelection(getSelectedItemPosition() - 1);
            }
        } else if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
            // Announce how to change the selection shortly after gaining accessibility focus
            activity.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (field.title == null || field.title.isEmpty()) {
                        announceForAccessibility("Double tap to change dropdown selection.");
                    } else {
                        announceForAccessibility("Double tap to change " + field.title + " dropdown selection.");
                    }
                }
            }, 100);

            // Reports the focus action as not handled, whatever super returned.
            return false;
        }
        return result;
    }


    @SuppressWarnings("deprecation")
    @Override
    public void sendAccessibilityEvent(int eventType) {
        if (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            // don't announce the view is selected, it's more accurate to say
            // "\fieldTitle\ dropdown. \selected value\. Double tap to change fieldTitle dropdown selection"
        } else {
            super.sendAccessibilityEvent(eventType);
        }
    }


    // **********************************
    // MARK: - Internal Classes/Interfaces
    // **********************************

    /**
     * <p>Interface definition for a callback to be invoked when an open or close Spinner event occurs.</p>
     */
    public interface OnSpinnerEventsListener {

        void onSpinnerOpened();

        void onSpinnerClosed();
    }
}
