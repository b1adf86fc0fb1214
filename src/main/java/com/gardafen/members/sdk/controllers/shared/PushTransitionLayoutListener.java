/*
 * Starts a push transition once the new screen has been laid out. On a layout change it records
 * the scroll bounds of the top two controllers on the NavigationController stack and asks the top
 * one for its entering views. When those exist, it detaches itself, hides the root view and, on
 * the next handler turn, sets up the exiting and entering views. It then runs a linear 0 to 100
 * ValueAnimator whose value the NavigationController reads to redraw each frame. When the
 * animation ends, the push is completed and the sender's activity indicator, if any, is stopped.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.gardafen.members.sdk.utils.IndicatorViewActions;

class PushTransitionLayoutListener implements View.OnLayoutChangeListener {
    final NavigationController navigationController;
    final View screenRootView;
    final BaseViewController toController;
    /**
     * Optional; when null, no indicator is stopped at the end.
     */
    final IndicatorViewActions sender;

    PushTransitionLayoutListener(NavigationController navigationController, View screenRootView, BaseViewController toController, IndicatorViewActions sender) {
        this.navigationController = navigationController;
        this.screenRootView = screenRootView;
        this.toController = toController;
        this.sender = sender;
    }

    /**
     * The stack must hold at least two controllers: the top one is the screen being pushed, and
     * the one at index size minus 2 is the screen being left.
     */
    public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        this.navigationController.controllers.peek().screenItemsContainer.getHitRect(navigationController.controllers.peek().scrollBounds);
        final BaseViewController controller = navigationController.controllers.get(navigationController.controllers.size() - 2);
        controller.screenItemsContainer.getHitRect(navigationController.controllers.get(navigationController.controllers.size() - 2).scrollBounds);
        navigationController.enteringViews = navigationController.controllers.peek().getEnteringPushOrderedViews();
        // While the top controller returns null, the listener stays attached and tries again on
        // the next layout pass.
        if (navigationController.enteringViews != null) {
            screenRootView.removeOnLayoutChangeListener(PushTransitionLayoutListener.this);
            // Alpha 0 keeps the root view hidden in its plain layout until the posted runnable has
            // arranged the transition views and restored alpha 1.
            screenRootView.setAlpha(0.0f);
            navigationController.activity.getHandler().post(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             screenRootView.setAlpha(1.0f);

                                                             navigationController.exitingViews = controller.getOrderedViews();

                                                             // The duration is computed before the animator reads
                                                             // transitionDuration, and both view sets are
                                                             // prepared before the first update frame refreshes
                                                             // them.
                                                             navigationController.calcTransitionDuration();
                                                             navigationController.setExitingViews(true);
                                                             navigationController.setEnteringViews(true);
                                                             navigationController.setViewsInTransition(controller, toController);

                                                             toController.getRootScrollView().disableScroll();
                                                             controller.getRootScrollView().disableScroll();

                                                             if (toController.backgroundImage != null) {
                                                                 toController.backgroundImage.setVisibility(View.INVISIBLE);
                                                             }

                                                             // The animated value runs from 0 to 100 in equal
                                                             // steps over transitionDuration, so halfway through,
                                                             // each update stores about 50 in transitionAnimValue
                                                             // before the views and background are refreshed.
                                                             ValueAnimator propertyAnim = ValueAnimator.ofFloat(new float[]{0.0f, 100.0f});
                                                             propertyAnim.setInterpolator(new LinearInterpolator());
                                                             propertyAnim.setDuration(navigationController.transitionDuration);
                                                             propertyAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                                 @Override
                                                                 public void onAnimationUpdate(ValueAnimator animation) {
                                                                     navigationController.transitionAnimValue = (Float) animation.getAnimatedValue();
                                                                     navigationController.refreshViewsInPushTransition();
                                                                     navigationController.refreshScreenBackgroundInTransition(controller, toController);
                                                                 }
                                                             });

                                                             controller.onStartPopTransition();
                                                             toController.onStartPushTransition();
                                                             propertyAnim.start();

                                                             propertyAnim.addListener(new Animator.AnimatorListener() {
                                                                 public void onAnimationCancel(Animator animator) {
                                                                 }

                                                                 public void onAnimationRepeat(Animator animator) {
                                                                 }

                                                                 public void onAnimationStart(Animator animator) {
                                                                 }

                                                                 // completePushScreen receives the controller being
                                                                 // left, not the new one.
                                                                 public void onAnimationEnd(Animator animator) {
                                                                     navigationController.completePushScreen(controller);
                                                                     if (sender != null) {
                                                                         IndicatorViewActions actions = sender;
                                                                         actions.stopActivityIndicatorView();
                                                                     }
                                                                 }
                                                             });
                                                         }
            });
        }
    }
}
