package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;

/**
 * Green check shown in a text field's status box when its value passed async validation. It
 * starts in whatever visibility the owner sets; reveal() shows it with a short pop.
 */
public final class DoneIcon extends ImageView {

    private static final int REVEAL_DURATION = 300;

    public DoneIcon(Context context) {
        super(context);

        setImageResource(R.drawable.icn_ok);
        setColorFilter(ColorUtils.lightGreenColor(context));
        setScaleType(ScaleType.CENTER_INSIDE);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Makes the icon visible, scaling it up from nothing with a slight overshoot.
     */
    public void reveal() {
        animate().cancel();
        setScaleX(0f);
        setScaleY(0f);
        setAlpha(0f);
        setVisibility(VISIBLE);
        animate().scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(REVEAL_DURATION)
                .setInterpolator(new OvershootInterpolator())
                .start();
    }
}
