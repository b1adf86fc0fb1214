package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.gardafen.members.sdk.R;

/**
 * Row of page dots under a carousel, centered in the view. Each dot has an activeness from 0 to
 * 1: the current page's dot is drawn in the full dot color and the others at INACTIVE_ALPHA, with
 * dots in between while a page is being dragged.
 */
public final class PageIndicatorView extends View {

    private static final float INACTIVE_ALPHA = 0.35f;

    private int dotSize;
    private int dotSpace;
    private int dotColor = Color.WHITE;
    private float[] activeness = new float[0];
    private final Paint dotPaint = new Paint();

    public PageIndicatorView(Context context) {
        super(context);

        dotSize = context.getResources().getDimensionPixelSize(R.dimen.gardafen_page_indicator_dot_size);
        dotSpace = context.getResources().getDimensionPixelSize(R.dimen.gardafen_page_indicator_dot_space);
        dotPaint.setAntiAlias(true);

        // The dots only mirror the carousel position, which the carousel itself announces.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Sets the number of dots, with the first page current.
     */
    public void setPagesCount(int count) {
        activeness = new float[Math.max(count, 0)];
        if (activeness.length > 0) {
            activeness[0] = 1f;
        }
        requestLayout();
        invalidate();
    }

    public void setDotColor(int color) {
        dotColor = color;
        invalidate();
    }

    /**
     * Takes one activeness value per page, 0 to 1. A shorter array leaves the remaining dots
     * inactive; extra values are ignored.
     */
    public void onPageScrolled(float[] pageActiveness) {
        for (int i = 0; i < activeness.length; i++) {
            float value = (pageActiveness != null && i < pageActiveness.length) ? pageActiveness[i] : 0f;
            activeness[i] = Math.max(0f, Math.min(1f, value));
        }
        invalidate();
    }

    private int getDotsWidth() {
        if (activeness.length == 0) {
            return 0;
        }
        return activeness.length * dotSize + (activeness.length - 1) * dotSpace;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getDotsWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(dotSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float radius = dotSize / 2f;
        // For example, 3 dots of 8 px with 8 px spaces are 40 px wide; in a 1080 px view the first
        // center is at 520 + 4 = 524.
        float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - getDotsWidth()) / 2f + radius;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < activeness.length; i++) {
            float alpha = INACTIVE_ALPHA + (1f - INACTIVE_ALPHA) * activeness[i];
            dotPaint.setColor(dotColor);
            dotPaint.setAlpha(Math.round(Color.alpha(dotColor) * alpha));
            canvas.drawCircle(startX + i * (dotSize + dotSpace), centerY, radius, dotPaint);
        }
    }
}
