package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The error banner of the activity layout. TDTextView gives it the brand typeface; unlike other
 * TDTextViews it keeps the default accessibility focus event, so TalkBack reads the error text and
 * the "Double tap to dismiss." content description that ActivityBase sets.
 */
public final class ErrorView extends TDTextView {

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
