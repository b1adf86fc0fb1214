/*
 * A vertical container that rolls open when first laid out: it records its natural height on the
 * first non-zero measure, then animates its reported height, child scale and child alpha from 0 to
 * full over 200ms. The listener hears once when the height is known and once when expansion ends.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

public final class DropdownOptionsLayout extends LinearLayout {

    /**
     * Natural height captured before the animation starts.
     */
    int height;
    /**
     * Progress from 0 to 1; multiplies the reported height and sets child scale and alpha.
     */
    float animatedValue;
    boolean initiated;
    private LayoutActionsListener listener;

    public DropdownOptionsLayout(Context context) {
        super(context);

        this.setOrientation(LinearLayout.VERTICAL);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // After the start, the measured height is the natural height scaled by progress, e.g. 300
        // at 0.5 reports 150; starting progress is 0, so the first pass reports zero height.
        if (initiated) {
            setMeasuredDimension(getMeasuredWidth(), Math.round(height * animatedValue));
        } else {
            height = getMeasuredHeight();

            // A zero natural height keeps waiting for a later measure pass before starting.
            if (height != 0) {
                startRollOut();
            }
        }
    }

    public void setOnLayoutActionsListener(LayoutActionsListener listener) {
        this.listener = listener;
    }

    private void startRollOut() {

        // Set before requestLayout so the next measure uses the animated height instead of
        // re-capturing it.
        initiated = true;

        this.requestLayout();

        if (listener != null) {
            listener.onMeasured();
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedValue = (float) animation.getAnimatedValue();
                // Each frame updates the children, then re-measures so the container height
                // follows.
                refreshChildViews();
                requestLayout();
            }
        });

        animator.start();

        animator.addListener(new ValueAnimator.AnimatorListener() {

            public void onAnimationEnd(Animator animation) {
                // Hardware layers are removed once the animation has finished.
                for (int i = 0; i < getChildCount(); i++) {
                    View view = DropdownOptionsLayout.this.getChildAt(i);
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                if (DropdownOptionsLayout.this.listener != null) {
                    DropdownOptionsLayout.this.listener.onExpanded();
                }
            }

            public void onAnimationCancel(Animator animation) {}

            public void onAnimationRepeat(Animator animation) {}

            public void onAnimationStart(Animator animation) {
                for (int i = 0; i < getChildCount(); i++) {
                    View view = DropdownOptionsLayout.this.getChildAt(i);
                    // Puts each child on a hardware layer while the scale and alpha change.
                    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            }
        });
    }

    private void refreshChildViews() {
        for (int i = 0; i < this.getChildCount(); i++) {
            View view = this.getChildAt(i);
            view.setScaleY(animatedValue);
            view.setAlpha(animatedValue);
        }
    }

    public interface LayoutActionsListener {

        void onMeasured();

        void onExpanded();
    }
}
