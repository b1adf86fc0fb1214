package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.gardafen.members.sdk.utils.Misc;

/**
 * CheckedTextView of the dropdown and single choice rows, with the typeface handling of
 * TDTextView.
 */
public final class TDCheckedTextView extends CheckedTextView {

    public TDCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Misc.manageTextViewTypeface(context, this, attrs);
    }
}
