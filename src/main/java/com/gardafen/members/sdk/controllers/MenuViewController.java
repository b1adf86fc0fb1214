/*
 * Sets up the side menu screen: it marks the first menu button active and appends a hidden close
 * control for TalkBack users. A tap on a menu button hides the menu first and runs the base action
 * handling only once hiding finishes; other fields are handled at once. setMenuButtonActive marks
 * only the given button active, and focusFirstMenuButton shows the close control and focuses the
 * first menu button when TalkBack is on.
 */
package com.gardafen.members.sdk.controllers;

import android.graphics.Color;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.MenuButton;

/**
 * Controller for the menu screen and its menu buttons.
 */

public final class MenuViewController extends BaseViewController {

    /**
     * Close control for screen reader users; it is created during setup, so focusFirstMenuButton
     * checks it for null.
     */
    private TextView closeMenuButton;

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);

        // Base setup runs first, so the container already holds the menu buttons scanned here.
        setFirstMenuButtonActive();

        closeMenuButton = new TextView(activity);
        closeMenuButton.setText("Close Menu button. Double tap to activate.");
        closeMenuButton.setTextColor(Color.WHITE);
        closeMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the menu with an empty follow-up action.
                mainAct.menuHandler.hideMenu(new MainActivity.MenuPostAction() {
                    @Override
                    public void run() {

                    }
                });
            }
        });

        // hidden close button, only shown for TalkBack users
        closeMenuButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        // Starts GONE and is added after the menu buttons; focusFirstMenuButton makes it visible.
        closeMenuButton.setVisibility(View.GONE);
        screenItemsContainer.addView(closeMenuButton);
    }

    private void setFirstMenuButtonActive() {
        for(int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View child = screenItemsContainer.getChildAt(i);
            if (child instanceof MenuButton) {
                MenuButton button = (MenuButton) child;
                button.setActive(true);
                break;
            }
        }
    }

    /* For menu buttons the menu is hidden first and the action is handled afterwards.
     */
    @Override
    public void handleAction(final Action action, final Field field) {
        boolean isMenuButton = false;

        if (field != null) {
            if (field.view != null) {
                if (field.view instanceof MenuButton) {
                    isMenuButton = true;

                    // Tracking needs an installed helper and a non-empty title.
                    if(ApiInstance.activityHelper != null && !field.title.isEmpty()){
                        ApiInstance.activityHelper.trackEvent(field.title, "Menu", "");
                    }

                    // Base handling runs in the post-action, so the action takes effect only after
                    // the menu is hidden; MenuViewController.super reaches the base method from
                    // inside the anonymous class.
                    mainAct.menuHandler.hideMenu(new MainActivity.MenuPostAction() {
                        @Override
                        public void run() {

                            MenuViewController.super.handleAction(action, field);

                        }
                    });
                }
            }
        }

        // Menu buttons were already passed to the post-action, so this check keeps them from being
        // handled twice.
        if(!isMenuButton) {
            super.handleAction(action, field);
        }
    }

    /* Marks the given menu button as "active" and all other menu buttons as inactive.
     */
    public void setMenuButtonActive(View view) {
        // Example: with buttons A, B and C and view B, only B becomes active; a view that is not
        // one of them leaves every button inactive.
        for(int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View child = screenItemsContainer.getChildAt(i);
            if (child instanceof MenuButton) {
                if(child == view)
                    ((MenuButton) child).setActive(true);
                else
                    ((MenuButton) child).setActive(false);
            }
        }
    }

    public void focusFirstMenuButton() {
        // Nothing happens unless TalkBack is on.
        if(ApiInstance.isTalkbackEnabled()) {
            if(closeMenuButton != null) {
                closeMenuButton.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
                View child = screenItemsContainer.getChildAt(i);
                if (child instanceof MenuButton) {
                    // Only the first MenuButton receives the focus event.
                    child.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    break;
                }
            }
        }
    }
}
