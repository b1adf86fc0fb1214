package com.gardafen.members.sdk.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.MenuViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.MenuButton;
import com.gardafen.members.sdk.views.ScreenScrollView;

/**
 * The side menu that slides in from the left over the screen. Its layout (gardafen_main_menu) is
 * a container (main_menu) as wide as the menu plus an overshoot, holding the background (cfl,
 * main_menu_background, showing the current screen behind the menu) and the container of the menu
 * screen (menu_content_container). Open, the container sits one overshoot left of the screen edge,
 * so the overshoot stays hidden and only covers the gap while the opening animation overshoots;
 * closed, it sits its full width left. Positions given to dragMenu and returned by
 * getDraggedMenuPos run from -menu width (closed) to 0 (open).
 */
public final class MenuHandler {

    private static final int SHOW_DURATION = 350;
    private static final int HIDE_DURATION = 250;

    public boolean menuIsOpen;
    public boolean menuIsAnimating;
    /**
     * Set by dragMenu; the gesture that drags the menu clears it when the finger lifts.
     */
    public boolean menuIsDragged;
    /**
     * Set while a screen push resets the menu, so the rest of a drag begun before it is dropped.
     */
    public boolean menuWasReset;
    /**
     * Scroll view of the screen on top, which the menu background shows and whose scrolling is
     * blocked while the menu is open.
     */
    public ScreenScrollView currentScrollView;

    public View menuContainer;
    public ContentRelativeLayout cfl;
    public ViewGroup menuContentContainer;

    private final MainActivity mainActivity;
    private MenuViewController menuController;
    private ValueAnimator animator;
    private int menuWidth;
    private int menuOvershoot;

    public MenuHandler(MainActivity mainActivity, ViewGroup activityRoot) {
        this.mainActivity = mainActivity;

        // The menu goes right above the screens, so the PIN block, errors and alerts stay above
        // it.
        View menuView = LayoutInflater.from(mainActivity).inflate(R.layout.gardafen_main_menu, activityRoot, false);
        View screens = activityRoot.findViewById(R.id.gardafen_main_layout_container);
        int index = (screens != null && screens.getParent() == activityRoot) ? activityRoot.indexOfChild(screens) + 1 : -1;
        activityRoot.addView(menuView, index);

        menuContainer = menuView.findViewById(R.id.main_menu);
        if (menuContainer == null) {
            menuContainer = menuView;
        }
        cfl = (ContentRelativeLayout) menuView.findViewById(R.id.main_menu_background);
        menuContentContainer = (ViewGroup) menuView.findViewById(R.id.menu_content_container);

        // The background shows whichever screen is on top when it is drawn.
        cfl.setContentSource(new ContentRelativeLayout.ContentSource() {
            @Override
            public View getContentView() {
                return currentScrollView;
            }
        });

        readDimensions();
        setMenuHidden();
    }

    private void readDimensions() {
        menuWidth = mainActivity.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width);
        menuOvershoot = mainActivity.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_overshoot);
    }

    private float openTranslation() {
        return -menuOvershoot;
    }

    private float closedTranslation() {
        return -(menuWidth + menuOvershoot);
    }

    public void setMenuController(MenuViewController menuController) {
        this.menuController = menuController;
    }

    public MenuViewController getMenuController() {
        return menuController;
    }

    /**
     * Slides the menu open from wherever it is. Returns false, doing nothing, while the menu is
     * already animating.
     */
    public boolean showMenu() {
        if (menuIsAnimating) {
            return false;
        }
        blockScrolling(true);
        menuContainer.setVisibility(View.VISIBLE);
        animateTo(openTranslation(), SHOW_DURATION, new OvershootInterpolator(1f), new Runnable() {
            @Override
            public void run() {
                menuIsOpen = true;
                if (menuController != null) {
                    menuController.focusFirstMenuButton();
                }
            }
        });
        return true;
    }

    /**
     * Slides the menu closed, then runs postAction (which may be null). A closed menu runs it at
     * once.
     */
    public void hideMenu(final MainActivity.MenuPostAction postAction) {
        if (!menuIsOpen && !menuIsAnimating && menuContainer.getTranslationX() <= closedTranslation()) {
            if (postAction != null) {
                postAction.run();
            }
            return;
        }
        animateTo(closedTranslation(), HIDE_DURATION, new DecelerateInterpolator(), new Runnable() {
            @Override
            public void run() {
                menuIsOpen = false;
                blockScrolling(false);
                if (postAction != null) {
                    postAction.run();
                }
            }
        });
    }

    /**
     * Closes the menu at once, without animation and without running any pending post action.
     */
    public void setMenuHidden() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        menuIsAnimating = false;
        menuIsOpen = false;
        menuIsDragged = false;
        menuContainer.setTranslationX(closedTranslation());
        blockScrolling(false);
    }

    /**
     * Follows a drag: pos 0 is open and -menu width is closed; values beyond are held at the ends.
     */
    public void dragMenu(float pos) {
        if (menuIsAnimating) {
            return;
        }
        menuIsDragged = true;
        blockScrolling(true);
        menuContainer.setVisibility(View.VISIBLE);
        float clamped = Math.max(-menuWidth, Math.min(0, pos));
        menuContainer.setTranslationX(openTranslation() + clamped);
    }

    /**
     * The menu's position in dragMenu's terms, from -menu width (closed) to 0 (open).
     */
    public float getDraggedMenuPos() {
        return menuContainer.getTranslationX() - openTranslation();
    }

    /**
     * Marks the menu button whose screen action leads to this screen as the active one. Screens
     * no menu button leads to leave the marks as they are.
     */
    public void handleMenuButtons(String screenName) {
        if (menuController == null || menuController.screenItemsContainer == null || screenName == null) {
            return;
        }
        ViewGroup container = menuController.screenItemsContainer;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (!(child instanceof MenuButton)) {
                continue;
            }
            Field field = ((MenuButton) child).getField();
            if (field.action != null && field.action.value != null && field.action.value.equalsIgnoreCase(screenName)) {
                menuController.setMenuButtonActive(child);
                return;
            }
        }
    }

    /**
     * After a change of font scale: the menu screen is refreshed and the menu put back in its
     * place for the current size.
     */
    public void onConfigurationChanged() {
        readDimensions();
        if (menuController != null) {
            menuController.onConfigurationChanged();
        }
        if (!menuIsAnimating) {
            menuContainer.setTranslationX(menuIsOpen ? openTranslation() : closedTranslation());
        }
    }

    private void animateTo(float target, int duration, android.animation.TimeInterpolator interpolator, final Runnable onEnd) {
        if (animator != null) {
            animator.removeAllListeners();
            animator.cancel();
        }
        menuIsAnimating = true;
        animator = ValueAnimator.ofFloat(menuContainer.getTranslationX(), target);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                menuContainer.setTranslationX((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                menuIsAnimating = false;
                onEnd.run();
            }
        });
        animator.start();
    }

    /**
     * The screen below does not scroll while the menu is open or being dragged.
     */
    private void blockScrolling(boolean block) {
        if (currentScrollView != null) {
            currentScrollView.scrollingBlockedByMenu = block;
        }
    }
}
