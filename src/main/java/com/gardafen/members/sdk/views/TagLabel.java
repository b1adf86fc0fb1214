/*
 * Draws one line of white text over a rounded rectangle whose color is set by setColor and starts
 * transparent. setText stores the text and resizes the view's existing layout params to fit it.
 * onDraw paints the background first and then the text. Height and text baseline follow the system
 * font scale, and onConfigurationChanged re-reads that scale and remeasures.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.TDFonts;

/**
 * Draws a short text label on a rounded, colored background.
 */
public final class TagLabel extends View {
    private Paint paintLabel, paintBackground;
    private float density, backgroundRadius, sidePadding;
    private float height, labelYPos;
    private String label;
    private RectF backgroundRect = new RectF();
    private Context context;

    public TagLabel(Context context) {
        super(context);
        init(context);
    }

    public TagLabel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void setHeight() {
        // Height and baseline scale with the system font scale times density; e.g. font scale 1.3
        // at density 2 gives a height of 39 px and a baseline at about 29 px.
        float fontScale = Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1);

        fontScale *= getResources().getDisplayMetrics().density;

        height = 15.0f * fontScale;
        labelYPos = 11.15f * fontScale;
    }

    private void init(Context context) {
        this.context = context;
        density = getResources().getDisplayMetrics().density;
        setHeight();

        sidePadding = 4.0f * density;
        backgroundRadius = 4.0f * density;

        paintLabel = new Paint();
        paintLabel.setAntiAlias(true);
        paintLabel.setColor(0xffffffff); // White
        setTextSize();

        // setLetterSpacing exists only from API 21 and takes ems, so density 2 gives 0.08.
        if (Build.VERSION.SDK_INT >= 21) {
            paintLabel.setLetterSpacing(density / 25.0f);
        }

        paintBackground = new Paint();
        paintBackground.setAntiAlias(true);
        paintBackground.setColor(0x00000000); // Transparent
    }

    private void setTextSize() {
        TDFont.setFont(paintLabel, TDFonts.tagLabelFont());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until measureText runs, the rectangle is empty and no background shows.
        canvas.drawRoundRect(backgroundRect, backgroundRadius, backgroundRadius, paintBackground);

        if (label != null) {
            // x is the left side padding and y is the baseline computed in setHeight.
            canvas.drawText(label, sidePadding, labelYPos, paintLabel);
        }
    }

    /**
     * Sets the label text and resizes the view to fit it. Null is ignored.
     * @param label
     */
    public void setText(String label) {
        if (label == null) {
            return;
        }

        this.label = label;
        measureText();

        invalidate();
    }

    /**
     * The view must already have layout params, because they are resized in place and a new
     * layout is requested. The width is the text width plus side padding on both ends.
     */
    private void measureText() {
        Rect backgroundSize = new Rect();
        paintLabel.getTextBounds(label, 0, label.length(), backgroundSize);

        ViewGroup.LayoutParams params = getLayoutParams();
        // E.g. text 30 px wide at density 2 gives 8 + 8 + 30 = 46 px, and the background rectangle
        // is set to the same rounded size.
        params.width = Math.round(sidePadding * 2 + paintLabel.measureText(label));
        params.height = Math.round(height);
        backgroundRect.set(0, 0, params.width, params.height);
        requestLayout();
    }

    public void setColor(int color) {
        paintBackground.setColor(color);
        invalidate();
    }

    public void onConfigurationChanged() {
        // measureText reads the label, so nothing is recomputed until text has been set.
        if (label == null) {
            return;
        }

        // Only height, baseline and font are refreshed; the density-based padding, radius and
        // letter spacing keep their values from init.
        setHeight();
        setTextSize();
        measureText();

        invalidate();
    }
}
