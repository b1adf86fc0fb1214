package com.gardafen.members.sdk.views;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.utils.ColorUtils;

/**
 * Clickable link text drawn in bold and without an underline. Subclasses supply onClick. While
 * LinkTouchMovementMethod reports the span as pressed, a highlight of the link color is drawn
 * behind it.
 */
public abstract class BoldClickableSpan extends ClickableSpan {

    /**
     * Link color; null keeps the paint's own link color.
     */
    private Integer color;
    private boolean pressed;

    public BoldClickableSpan() {
        super();
    }

    public BoldClickableSpan(int color) {
        super();
        this.color = color;
    }

    /**
     * Called by LinkTouchMovementMethod on touch down and release. The text view must be
     * invalidated afterwards for the highlight to change.
     */
    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        int linkColor = color != null ? color : ds.linkColor;
        ds.setColor(linkColor);
        ds.setUnderlineText(false);

        // The brand bold face when the fonts are loaded, otherwise the bold style of the current
        // face.
        if (ApiInstance.EFFRA_BOLD != null) {
            ds.setTypeface(ApiInstance.EFFRA_BOLD);
        } else {
            ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD));
        }

        // A pressed link gets a light tint of its own color, for example 0x330000FF for blue.
        ds.bgColor = pressed ? (ColorUtils.getHighlightColor(linkColor) & 0x00FFFFFF) | 0x33000000 : 0;
    }
}
