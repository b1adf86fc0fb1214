package com.gardafen.members.sdk.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.MenuViewController;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.MenuButton;

/**
 * Keeps the message center's unread indicators in step with the number of unread messages: the
 * dot on the navigation bar's menu button and the count badge of the menu buttons that have one
 * (TDFieldOptionNewMessageIndicator).
 */
public final class MCIndicatorsHelper {

    private final MainActivity mainActivity;
    private int currentUnreadMessages;

    public MCIndicatorsHelper(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Shows the indicators for this many unread messages; 0 or less hides them.
     */
    public void setUnreadMessages(int unreadMessages) {
        currentUnreadMessages = Math.max(0, unreadMessages);
        boolean show = currentUnreadMessages > 0;

        if (mainActivity.navigationController != null) {
            ImageView dot = mainActivity.navigationController.menuButtonNewMessagesIndicator;
            // The menu button, and with it the dot, is not used in SDK mode.
            if (dot != null) {
                dot.setVisibility(show && !Misc.isSdk() ? View.VISIBLE : View.GONE);
            }
        }

        MenuViewController menuController = mainActivity.menuHandler == null ? null : mainActivity.menuHandler.getMenuController();
        if (menuController == null || menuController.screenItemsContainer == null) {
            return;
        }
        ViewGroup container = menuController.screenItemsContainer;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (!(child instanceof MenuButton)) {
                continue;
            }
            FormTextLabelTextView badge = ((MenuButton) child).getNewMessageIndicator();
            if (badge == null) {
                continue;
            }
            badge.setText(String.valueOf(currentUnreadMessages));
            // MenuButton reads the count back from the badge when its description says "unread".
            badge.setContentDescription(currentUnreadMessages + (currentUnreadMessages == 1 ? " unread message" : " unread messages"));
            badge.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isNewMessageIndicatorShowing() {
        if (mainActivity.navigationController == null) {
            return false;
        }
        ImageView dot = mainActivity.navigationController.menuButtonNewMessagesIndicator;
        return dot != null && dot.getVisibility() == View.VISIBLE;
    }

    public int getCurrentUnreadMessages() {
        return currentUnreadMessages;
    }

    /**
     * Hides every indicator, as at logout.
     */
    public void resetMessageIndicators() {
        setUnreadMessages(0);
    }
}
