package com.gardafen.members.sdk.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.gardafen.members.sdk.views.BoldClickableSpan;

/**
 * LinkMovementMethod that shows a BoldClickableSpan as pressed while a finger is on it. The click
 * fires on release, and only when the finger is still on the span it went down on.
 */
public final class LinkTouchMovementMethod extends LinkMovementMethod {

    private BoldClickableSpan pressedSpan;

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            pressedSpan = getPressedSpan(textView, spannable, event);
            if (pressedSpan != null) {
                pressedSpan.setPressed(true);
                Selection.setSelection(spannable, spannable.getSpanStart(pressedSpan), spannable.getSpanEnd(pressedSpan));
                textView.invalidate();
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Sliding off the link releases it, so lifting the finger elsewhere does not click.
            BoldClickableSpan touchedSpan = getPressedSpan(textView, spannable, event);
            if (pressedSpan != null && touchedSpan != pressedSpan) {
                releasePressedSpan(textView, spannable);
            }
        } else {
            if (pressedSpan != null) {
                BoldClickableSpan span = pressedSpan;
                releasePressedSpan(textView, spannable);
                if (action == MotionEvent.ACTION_UP) {
                    span.onClick(textView);
                }
                return true;
            }
            Selection.removeSelection(spannable);
        }

        // Touches that started on a BoldClickableSpan are handled here; the rest, including other
        // ClickableSpans, get the default link handling.
        if (pressedSpan != null) {
            return true;
        }
        return super.onTouchEvent(textView, spannable, event);
    }

    private void releasePressedSpan(TextView textView, Spannable spannable) {
        pressedSpan.setPressed(false);
        pressedSpan = null;
        Selection.removeSelection(spannable);
        textView.invalidate();
    }

    /**
     * Returns the BoldClickableSpan under the touch point, or null. Touches beyond the end of a
     * line do not count as touching the last character.
     */
    private BoldClickableSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {
        int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
        int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();

        Layout layout = textView.getLayout();
        if (layout == null) {
            return null;
        }
        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);

        BoldClickableSpan[] spans = spannable.getSpans(offset, offset, BoldClickableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
