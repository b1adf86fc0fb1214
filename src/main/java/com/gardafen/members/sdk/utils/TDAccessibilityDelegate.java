package com.gardafen.members.sdk.utils;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.gardafen.members.sdk.ApiInstance;

/**
 * Accessibility delegate for image buttons whose content description is the full spoken text,
 * such as the navigation bar's menu button ("Menu Button. Double tap to open menu." plus the
 * unread count). When TalkBack moves focus to the button, the description is read fresh and
 * announced in place of the default focus event. Other events, TalkBack off and automated test
 * runs keep the default handling.
 */
public final class TDAccessibilityDelegate extends View.AccessibilityDelegate {

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
                && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            CharSequence description = host.getContentDescription();
            if (description != null && description.length() > 0) {
                host.announceForAccessibility(description);
                return;
            }
        }
        super.sendAccessibilityEvent(host, eventType);
    }
}
