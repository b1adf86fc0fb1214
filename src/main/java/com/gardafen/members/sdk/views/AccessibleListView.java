/*
 * Makes TalkBack read a list choice by name. When TalkBack is on and automated testing is off, it
 * stores the text of the child that last took accessibility focus. On a click it announces that
 * text, and it drops focus events whose text differs from the stored text.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import com.gardafen.members.sdk.ApiInstance;

public class AccessibleListView extends ListView {

    String correctFocus;
    String lastFocus = "";

    public AccessibleListView(Context context) {
        super(context);
    }

    public AccessibleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccessibleListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean requestSendAccessibilityEvent(View child,
                                                 AccessibilityEvent event) {

        if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {

                // The click event's own text is not used. The announcement names whatever last
                // received accessibility focus in this list.
                correctFocus = lastFocus;


                // getText() is a List, so toString() wraps it in brackets. For example, ["Home"]
                // becomes "[Home]", the brackets are stripped, and TalkBack says "Home selected."
                announceForAccessibility(correctFocus.replace("[", "").replace("]", "") + " selected.");
            } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                lastFocus = event.getText().toString();
            }
        }
        return super.requestSendAccessibilityEvent(child, event);
    }

    @Override
    public boolean onRequestSendAccessibilityEvent(View child, AccessibilityEvent event) {

        if (ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            // The overridden requestSendAccessibilityEvent stores lastFocus before super runs this
            // check, so a child's own focus event matches and passes. A focus event whose text
            // differs from lastFocus is not propagated.
            if (!event.getText().toString().equals(lastFocus) && event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                return false;
            }
        }
        return super.onRequestSendAccessibilityEvent(child, event);
    }
}
