package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Background image of a screen. It takes the full width it is given and sets its own height from
 * the image's aspect ratio, so the image is never cropped or letterboxed; for example a 750x500
 * image at a width of 1080 px is 720 px tall. With doNotSetSize the layout params alone decide the
 * size.
 */
public final class ScreenBackgroundImageView extends ImageView {

    public boolean doNotSetSize;

    public ScreenBackgroundImageView(Context context) {
        super(context);
    }

    public ScreenBackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScreenBackgroundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Without an image, or without a width to work from, the normal measuring applies.
        if (doNotSetSize || drawable == null || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0 || width == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int height = Math.round((float) width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
        setMeasuredDimension(width, height);
    }
}
