/*
 * Draws a check box as a rounded, stroked square that holds either a check mark or an error dot.
 * All geometry is fixed in dp at construction. The border color follows the enabled state, and
 * setChecked animates the check mark's opacity, which onDraw applies on every frame. When error
 * status is set, the dot replaces the check mark whatever the checked state.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.gardafen.members.sdk.utils.ColorUtils;

/**
 * A check box with a tintable rounded border and an animated check mark.
 */
public final class TintableCheckBox extends CompoundButton {
    private Paint borderPaint, checkPaint, errorPaint;
    private Path checkMark;
    private RectF border;
    private int color, checkPaintAlpha, size;
    private boolean errorStatus;
    private float borderRadius, errorRadius;
    /**
     * The running fade, kept so that a later setChecked can cancel it.
     */
    private ValueAnimator anim;

    public TintableCheckBox(Context context, String color) {
        super(context);

        borderPaint = new Paint();
        checkPaint = new Paint();
        checkMark = new Path();
        errorPaint = new Paint();

        // An empty color string falls back to the named light blue.
        if (color.isEmpty()) {
            this.color = ColorUtils.colorForColorString(getContext(), "lightBlue");
        } else {
            this.color = ColorUtils.colorForColorString(getContext(), color);
        }

        float density = getResources().getDisplayMetrics().density;

        // The check mark points are in dp and lie inside the 25 dp box.
        checkMark.moveTo(8.75f * density, 13.6f * density);
        checkMark.lineTo(11.9f * density, 16.1f * density);
        checkMark.lineTo(16.63f * density, 9.5f * density);

        borderRadius = 3f * density;

        final float borderStrokeWidth = 1.8f * density;
        size = Math.round(25f * density);
        final int handleBuffer =  Math.round(12.5f * density);
        // Insetting by half the stroke keeps the whole stroke inside the view; e.g. at density 2
        // the stroke is 3.6 px, the box 50 px, and the border runs from 1.8 to 48.2.
        final float globalOffset = borderStrokeWidth / 2;

        errorRadius = 5f * density;

        // The width adds 12.5 dp beyond the square, so at density 2 the view is 75 by 50 px while
        // the box uses only the left 50.
        setLayoutParams(new ViewGroup.LayoutParams(size + handleBuffer, size));
        border = new RectF(
                globalOffset,
                globalOffset,
                size - globalOffset,
                size - globalOffset
        );

        borderPaint.setStrokeWidth(borderStrokeWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);

        checkPaint.setStrokeWidth(2.75f * density);
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setAntiAlias(true);
        checkPaint.setStrokeCap(Paint.Cap.ROUND);
        checkPaint.setStrokeJoin(Paint.Join.ROUND);

        errorPaint.setColor(ColorUtils.errorYellowColor(context));
        errorPaint.setAntiAlias(true);

        setBorderPaintColor();
    }

    public boolean getErrorStatus() {
        return errorStatus;
    }

    /**
     * Use this to mark an error in the form of a yellow dot, as opposed to a check, in the box.
     * @param errorStatus
     */
    public void setErrorStatus(boolean errorStatus) {
        this.errorStatus = errorStatus;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The alpha is applied on each draw because setColor in setBorderPaintColor resets the
        // paint to opaque.
        checkPaint.setAlpha(checkPaintAlpha);
        canvas.drawRoundRect(border, borderRadius, borderRadius, borderPaint);

        if (errorStatus) {
            // The dot is centred in the square, not in the wider view.
            canvas.drawCircle(size / 2f, size / 2f, errorRadius, errorPaint);
        } else {
            canvas.drawPath(checkMark, checkPaint);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setBorderPaintColor();
    }

    private void setBorderPaintColor() {
        if (isEnabled()) {
            borderPaint.setColor(color);
            checkPaint.setColor(0xff000000); // Black
        } else {
            borderPaint.setColor(0xffb3b3b3); // Light gray
            checkPaint.setColor(0xff666666); // Dark gray
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // Called from the super constructor before the paints exist
        if (checkPaint == null) {
            checkPaintAlpha = !checked ? 0 : 255;
            return;
        }

        // Cancelling first stops two animators from writing checkPaintAlpha at once.
        if (anim != null && anim.isRunning()) {
            anim.cancel();
        }

        // Checking fades the mark from 0 to 255 over 150 ms and unchecking from 255 to 0; the fade
        // starts even when the state has not changed.
        anim = ValueAnimator.ofInt(!checked ? 255 : 0, !checked ? 0 : 255);
        anim.setDuration(150);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                checkPaintAlpha = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });

        anim.start();
    }
}
