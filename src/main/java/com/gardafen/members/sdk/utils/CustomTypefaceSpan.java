package com.gardafen.members.sdk.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that draws its text in a given Typeface, such as one of the brand fonts from TDFonts,
 * keeping the text size of the view. A null typeface leaves the text unchanged.
 */
public final class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint);
    }

    private void applyTypeface(Paint paint) {
        if (typeface == null) {
            return;
        }
        paint.setTypeface(typeface);
    }
}
