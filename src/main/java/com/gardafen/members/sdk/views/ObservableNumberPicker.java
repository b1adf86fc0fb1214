package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.TDFonts;

/**
 * NumberPicker that reports a choice once the wheel has come to rest, rather than on every value
 * passed while scrolling or flinging. setPosition moves the wheel without reporting. Its entries
 * are drawn in the date picker font.
 */
public final class ObservableNumberPicker extends NumberPicker {

    public interface NumberPickerActionListener {
        /**
         * The wheel stopped on a value other than the one it had before; read it with getValue().
         */
        void onValueSelected();
    }

    private NumberPickerActionListener numberPickerActionListener;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private boolean valueChangedWhileScrolling;
    private int valueAtScrollStart;

    public ObservableNumberPicker(Context context) {
        super(context);
        init();
    }

    public ObservableNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ObservableNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        applyFont();

        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // A change during a drag or fling is reported when the wheel stops.
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    notifyValueSelected();
                } else {
                    valueChangedWhileScrolling = true;
                }
            }
        });

        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int state) {
                if (scrollState == SCROLL_STATE_IDLE && state != SCROLL_STATE_IDLE) {
                    valueAtScrollStart = getValue();
                }
                scrollState = state;
                if (state == SCROLL_STATE_IDLE && valueChangedWhileScrolling) {
                    valueChangedWhileScrolling = false;
                    if (getValue() != valueAtScrollStart) {
                        notifyValueSelected();
                    }
                }
            }
        });
    }

    public void setOnNumberPickerActionListener(NumberPickerActionListener listener) {
        this.numberPickerActionListener = listener;
    }

    /**
     * Shows the entry at this index. Unlike a user's choice, it is not reported to the listener.
     */
    public void setPosition(int position) {
        setValue(position);
    }

    /**
     * Applies the date picker font again, for example after the font scale changed.
     */
    public void onConfigurationChanged() {
        applyFont();
    }

    private void applyFont() {
        if (ApiInstance.getContext() == null) {
            return;
        }
        TDFont font = TDFonts.datePickerFont();

        // The entry being edited is a child EditText; the other entries are drawn with the wheel's
        // own paint.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                TDFont.setFont((EditText) child, font);
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            setTextSize(font.getSize());
        }
        // The wheel's paint has no public setter for its typeface. If it cannot be reached, the
        // wheel keeps the face it started with.
        try {
            java.lang.reflect.Field paintField = NumberPicker.class.getDeclaredField("mSelectorWheelPaint");
            paintField.setAccessible(true);
            Paint wheelPaint = (Paint) paintField.get(this);
            TDFont.setFont(wheelPaint, font);
        } catch (Exception e) {
        }
        invalidate();
    }

    private void notifyValueSelected() {
        if (numberPickerActionListener != null) {
            numberPickerActionListener.onValueSelected();
        }
    }
}
