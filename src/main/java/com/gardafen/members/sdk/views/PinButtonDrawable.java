/*
 * Draws a circular PIN keypad button by hand. It paints an optional ring one density pixel wide
 * and an optional centered text label. While the pressed state is present it also paints a filled
 * disc that blends 30% of the color into white. draw finds the pressed state by scanning getState.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.graphics.ColorUtils;

import com.gardafen.members.sdk.utils.TDFonts;

public final class PinButtonDrawable extends StateListDrawable {

    public int color = Color.BLACK;
    private boolean drawBorder = true;
    private Paint borderPaint;
    private Paint solidPaint = new Paint();
    private Paint textPaint = new Paint();
    private Rect textBounds = new Rect();
    private String text;
    private float textWidth;
    private float density;  // pixel density (i.e. mdpi: 1, hdpi: 1.5, xhdpi: 2, xxhdpi: 3, and so forth)

    public PinButtonDrawable(Context context, int color, String text){
        addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0));
        density = context.getResources().getDisplayMetrics().density;

        this.color = color;
        textPaint.setColor(color);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(TDFonts.lightFont().getTypeface());

        this.text = text;
    }

    public PinButtonDrawable(Context context, int color, boolean drawBorder){
        // This constructor passes no text, so setTextSize does nothing and draw skips the label.
        this(context, color, null);
        this.drawBorder = drawBorder;
    }


    // **********************************
    // Methods
    // **********************************

    @Override
    public void draw(Canvas canvas) {
        if (drawBorder && borderPaint == null) setBorderPaint();
        // Paints are set up lazily on the first draw; solidPaint's anti-alias flag doubles as the
        // marker that this has happened.
        if (!solidPaint.isAntiAlias()) setSolidPaint();
        // Only the width is used, so the circle assumes square bounds; the radius shrinks by half
        // a density pixel so a ring one density pixel wide stays inside them.
        int bounds = getBounds().width();

        if (isPressed()) {
            solidPaint.setColor(ColorUtils.blendARGB(Color.WHITE, color, 0.3f));
            canvas.drawCircle(bounds / 2f, bounds / 2f, (bounds / 2f) - (density/2), solidPaint);
        }

        if (drawBorder) {
            // The border and the pressed fill read the public color field on every draw, while the
            // text paint keeps the color given at construction.
            borderPaint.setColor(color);
            canvas.drawCircle(bounds / 2f, bounds / 2f, (bounds / 2f) - (density/2), borderPaint);
        }

        // The baseline centers the text vertically: width 100 and text height 40 give y 70.
        // textWidth and textBounds stay zero until setTextSize runs.
        if (text != null) canvas.drawText(text, (bounds - textWidth) / 2, bounds - (bounds - textBounds.height()) / 2f, textPaint);
    }

    private boolean isPressed(){
        boolean pressed = false;
        for(int i=0; i< getState().length; i++) {
            if (getState()[i] == android.R.attr.state_pressed) {
                pressed = true;
                break;
            }
        }
        return pressed;
    }

    private void setSolidPaint() {
        solidPaint.setAntiAlias(true);
    }

    private void setBorderPaint() {
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
    }

    public void setTextSize(float textSize) {
        if (text == null) return;

        textPaint.setTextSize(textSize);

        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        textWidth = textPaint.measureText(text);

        invalidateSelf(); // force redraw
    }
}
