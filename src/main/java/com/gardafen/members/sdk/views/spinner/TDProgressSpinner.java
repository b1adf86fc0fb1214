package com.gardafen.members.sdk.views.spinner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.ColorUtils;

/**
 * Indeterminate progress spinner: an arc that turns and grows and shrinks while the view is
 * shown. Its size comes from the layout params, or gardafen_general_spinner_size when they wrap.
 * The color is the brand light blue until setColorScheme matches it to a field.
 */
public final class TDProgressSpinner extends View {

    // one turn of the arc
    private static final long ROTATION_PERIOD = 1000;
    // one grow and shrink of the arc
    private static final long SWEEP_PERIOD = 1500;
    private static final float MIN_SWEEP = 30f;
    private static final float MAX_SWEEP = 270f;

    private final Paint arcPaint = new Paint();
    private final RectF arcBounds = new RectF();
    private int defaultSize;
    private long startTime;

    public TDProgressSpinner(Context context) {
        super(context);
        init(context);
    }

    public TDProgressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TDProgressSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        defaultSize = context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ColorUtils.lightBlueColor(context));
        startTime = AnimationUtils.currentAnimationTimeMillis();
        setContentDescription("Loading");
    }

    /**
     * Matches the spinner to the field it sits on: the field's text color when it has one (the
     * color of the label and icon it stands in for), else white on a dark field color and the
     * field color itself on a light one.
     */
    public void setColorScheme(Field field) {
        int color;
        if (field == null) {
            color = ColorUtils.lightBlueColor(getContext());
        } else if (field.textColor != null && !field.textColor.isEmpty()) {
            color = ColorUtils.colorForColorString(getContext(), field.textColor);
        } else {
            int background = ColorUtils.colorForColorString(getContext(), field.color);
            // Perceived brightness 0..255; for example lightBlue 0x29ABE2 gives about 143.
            int brightness = (Color.red(background) * 299 + Color.green(background) * 587 + Color.blue(background) * 114) / 1000;
            color = brightness > 186 ? ColorUtils.lightBlueColor(getContext()) : Color.WHITE;
        }
        arcPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Each showing starts from the short arc.
        if (visibility == VISIBLE) {
            startTime = AnimationUtils.currentAnimationTimeMillis();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        // The stroke is a tenth of the size, at least one pixel: 4 px for a 40 px spinner.
        float stroke = Math.max(1f, size / 10f);
        arcPaint.setStrokeWidth(stroke);

        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f + stroke / 2f;
        arcBounds.set(left, top, left + size - stroke, top + size - stroke);

        long elapsed = AnimationUtils.currentAnimationTimeMillis() - startTime;
        float rotation = (elapsed % ROTATION_PERIOD) * 360f / ROTATION_PERIOD;
        // The sweep follows a cosine from MIN_SWEEP up to MAX_SWEEP and back.
        double phase = (elapsed % SWEEP_PERIOD) * 2 * Math.PI / SWEEP_PERIOD;
        float sweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * (float) (1 - Math.cos(phase)) / 2f;

        canvas.drawArc(arcBounds, rotation - 90f, sweep, false, arcPaint);

        // Keep turning while on screen; a hidden or detached view stops asking for frames.
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
