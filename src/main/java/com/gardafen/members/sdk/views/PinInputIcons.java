/*
 * Draws four PIN entry dots in a row, each backed by a Circle that holds its radius, fill opacity
 * and current animator. fillInCirclesFromBegining plays a two-stage animation on one dot. It grows
 * the dot from the passive to the active radius while fading its fill in, then shrinks it back
 * with the fill left opaque. clearCircle and clearCircles reset dots without animation. The view
 * measures itself from the active dot size so a grown dot always fits, and for TalkBack it builds
 * its description from the pin lengths the controller reports.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.PinScreenViewController;

import java.util.ArrayList;

public final class PinInputIcons extends View {

    // **********************************
    // Constants
    // **********************************
    public static final int ANIM_DURATION_GROW   = 75;
    /**
     * Animation lengths in milliseconds for the grow and shrink stages.
     */
    public static final int ANIM_DURATION_SHRINK = 150;


    // **********************************
    // Properties
    // **********************************
    private Context context;
    private int dotSizeActive; // active dot size
    private int dotSizePassive; // dot size for the inactive dots
    private int dotSpace;  // space between circles
    private float dotStroke;  // border thickness
    private Paint donutPaint = new Paint();
    private Paint fillPaint  = new Paint();
    /**
     * Always exactly four entries, created in the constructor; the resize methods index them 0 to
     * 3 directly.
     */
    private ArrayList<Circle> circles = new ArrayList<>();

    private PinScreenViewController controller;

    public PinInputIcons(Context context, int color, PinScreenViewController controller) {
        super(context);
        this.context = context;
        this.controller = controller;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        setLayoutParams(lp);

        dotSizePassive = context.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_size);
        // For example, a 10 pixel passive dot gives an active dot of 18 pixels.
        dotSizeActive = Math.round(dotSizePassive * 1.8f);  // 1.8 * passive
        dotSpace = context.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_space);
        float dotR = (dotSizePassive / 2f);

        fillPaint.setAntiAlias(true);
        fillPaint.setColor(color);

        donutPaint.setAntiAlias(true);
        donutPaint.setStyle(Paint.Style.STROKE);
        dotStroke = context.getResources().getDimension(R.dimen.gardafen_general_separator);
        donutPaint.setStrokeWidth(dotStroke);

        donutPaint.setColor(color);

        // New circles start at the passive radius with alpha 0, so every dot begins empty and
        // shows only its ring.
        for (int a=0; a < 4; a++) {
            circles.add(new Circle(dotR));
        }

        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    // **********************************
    // Methods
    // **********************************

    public void setSizeXL(){
        // Switches to the larger dimensions, sets the measured size again and puts every dot back
        // at the passive radius; fill opacity and any animators are not touched.
        dotSizePassive = context.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_size_xl);
        dotSizeActive =  Math.round(dotSizePassive * 1.8f);  // 1.8 * passive
        dotSpace = context.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_space_xl);

        setViewDimension();

        float dotR = (dotSizePassive / 2f);

        for (int a=0; a < 4; a++) {
            circles.get(a).radius = dotR;
        }
    }

    public void setSizeNormal(){
        // Same as setSizeXL, but with the regular dimensions.
        dotSizePassive = context.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_size);
        dotSizeActive = Math.round(dotSizePassive * 1.8f);  // 1.8 * passive
        dotSpace = context.getResources().getDimensionPixelSize(R.dimen.gardafen_pin_input_dot_space);

        setViewDimension();

        float dotR = (dotSizePassive / 2f);

        for (int a=0; a < 4; a++) {
            circles.get(a).radius = dotR;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        setViewDimension();
    }

    /**
     * Example: active size 18, space 10 and stroke 1 give width 18*4 + 10*3 + 2 = 104 and height
     * 18 + 2 = 20.
     */
    private void setViewDimension() {
        // Use the active dot size to calculate the measured dimension of the view
        setMeasuredDimension(
              (dotSizeActive * circles.size()) + (dotSpace * (circles.size() - 1)) + (Math.round(dotStroke * 2)),
              dotSizeActive + Math.round(dotStroke * 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each dot sits in a slot of active size plus spacing, vertically centered on the active
        // size; the ring is inset by half the stroke so its outer edge lands on c.radius.
        for(int i = 0; i < circles.size(); i++) {
            Circle c = circles.get(i);

            // b is the x position of the center of the current circle
            float b = ((dotSizeActive + dotSpace) * i) + (dotSizeActive / 2f);
            // the donut will always be drawn at its max size
            canvas.drawCircle(b, dotSizeActive / 2f, c.radius - (dotStroke / 2f), donutPaint);
            // the fill will be animating in 2 stages:
            // 1 - grow + fill up circle
            // 2 - shrink to donut size back (stage 2 happens only after stage 1 ends)
            fillPaint.setAlpha(Math.round(c.alpha * 255));
            // At alpha 0 the fill is fully transparent, leaving only the ring visible.
            canvas.drawCircle(b, dotSizeActive / 2f, c.radius, fillPaint);
        }
    }


    /**
     * Stops any running animation, keeps dots before circleCount filled and empties the rest at
     * passive radius; clearCircle(2) leaves dots 0 and 1 filled and dots 2 and 3 empty. Filled
     * dots keep whatever radius they had.
     */
    public void clearCircle(int circleCount)
    {
        for(int i = 0; i < circles.size(); i++) {
            Circle c = circles.get(i);
            if (c.anim != null && c.anim.isRunning()) {
                c.anim.cancel();
            }
            if (circleCount > i) {
                c.alpha = 1f;
            } else {
                c.radius = dotSizePassive / 2f;
                c.alpha = 0f;
            }
        }
        invalidate();
    }


    /**
     * Hides only the fills; radii and animators are not touched.
     */
    public void clearCircles() {
        for(Circle c : circles) {
            c.alpha = 0f;
        }
        invalidate();
    }

    public void fillInCirclesFromBegining(int circleCount) {
        // circleCount is the zero-based dot index and must be 0 to 3, or get throws
        // IndexOutOfBoundsException.
        final Circle circle = circles.get(circleCount);

        // Animator.cancel also delivers onAnimationEnd; cancelling the grow stage resets the
        // radius and skips the shrink stage.
        if (circle.anim != null && circle.anim.isRunning()) {
            circle.anim.cancel();
        }
        // Grow stage: the radius runs from half the passive size to half the active size while
        // alpha follows the animated fraction from 0 to 1.
        circle.anim = ValueAnimator.ofFloat(dotSizePassive/2f, dotSizeActive/2f);
        circle.anim.setDuration(ANIM_DURATION_GROW);
        circle.anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                circle.radius = (Float) valueAnimator.getAnimatedValue();
                circle.alpha = valueAnimator.getAnimatedFraction();
                invalidate();
            }
        } );
        circle.anim.start();
        // Each grow animator gets its own listener, so the cancelled flag belongs to that stage
        // alone.
        circle.anim.addListener(new Animator.AnimatorListener() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                circle.radius = dotSizePassive/2f;
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                // The shrink stage replaces circle.anim so a later cancel reaches it; alpha stays
                // at 1, so the dot ends filled at passive size.
                circle.anim = ValueAnimator.ofFloat(dotSizeActive/2f, dotSizePassive/2f);
                circle.anim.setDuration(ANIM_DURATION_SHRINK);
                circle.anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        circle.radius = (Float) valueAnimator.getAnimatedValue();
                        invalidate();
                    }
                });
                circle.anim.start();
            }
        });
    }


    @SuppressLint("GetContentDescriptionOverride")
    @Override
    public CharSequence getContentDescription() {
        // Lengths 1 to 3 describe the pin field, e.g. 2 gives Pin field, 2 of 4 values entered.
        // From 4 digits on, the confirmation count is described while it is under 4. A length of 0
        // or a full confirmation falls back to Pin field.
        if (!ApiInstance.isAutomatedTesting && ApiInstance.isTalkbackEnabled()) {
            if (controller.getPinNumberLength() > 0 && controller.getPinNumberLength() < 4) {
                return "Pin field, " + controller.getPinNumberLength() + " of 4 values entered";
            } else if (controller.getPinNumberLength() > 3 && controller.getPinConfirmationNumberLength() < 4) {
                return "Pin confirmation field, " + controller.getPinConfirmationNumberLength() + " of 4 values entered";
            } else {
                return "Pin field";
            }
        } else {
            return super.getContentDescription();
        }
    }


    // **********************************
    // MARK: - Internal Classes/Interfaces
    // **********************************

    private class Circle {
        float radius;
        float alpha;
        ValueAnimator anim;

        public Circle(float radius) {
            this.radius = radius;
        }
    }
}
