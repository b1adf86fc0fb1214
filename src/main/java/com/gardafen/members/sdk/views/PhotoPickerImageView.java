/*
 * An add-photo tile that shows a white add icon on a solid background until a bitmap is set, then
 * shows the bitmap cropped to fill. It keeps itself square. It gives press feedback by tinting the
 * image when a preview is shown, or by switching to a highlight background when none is shown. Its
 * content description changes to match whichever state it is in.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;

public final class PhotoPickerImageView extends ImageView {

    int highlightColor;
    int color;
    boolean previewImageSet;

    public PhotoPickerImageView(Context context, boolean addMarginForPadding, int imageSpinnerBkgndColor) {
        super(context);

        // Width 0 with weight 1 makes the tile take its share of the row width by weight;
        // onMeasure replaces the 200 pixel height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 200);

        lp.weight = 1;
        // A 20dp right gap, e.g. 40 pixels at density 2.
        if (addMarginForPadding) lp.rightMargin = Math.round(20 * getResources().getDisplayMetrics().density);
        setLayoutParams(lp);

        color= imageSpinnerBkgndColor;
        highlightColor = ColorUtils.getHighlightColor(color);
        setBackgroundColor(color);

        resetPreviewPhoto();

        setContentDescription("Add Photo Button. Double tap to activate.");
    }


    // **********************************
    // Methods
    // **********************************

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is forced to the measured width, so the tile stays square.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (previewImageSet) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                // Down and move put a translucent white filter over the preview; up, cancel and
                // every other action clear it with a fully transparent one.
                setColorFilter(0x50FFFFFF);
            } else {
                setColorFilter(0x00FFFFFF);
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                setBackgroundColor(highlightColor);
            } else {
                setBackgroundColor(color);
            }
        }
        // The super call keeps normal click handling working.
        return super.onTouchEvent(event);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setScaleType(ScaleType.CENTER_CROP);  // CENTER_CROP may crop the image so it fits inside the dimension of the container. Not distorted
        super.setImageBitmap(bitmap);

        previewImageSet = true;
        setContentDescription("Add Photo Button, populated. Double tap to edit.");
    }

    public void resetPreviewPhoto() {
        // Uses setImageResource rather than setImageBitmap, so the preview flag is cleared, not
        // set.
        setImageResource(R.drawable.icn_add_photo_white);
        setScaleType(ScaleType.CENTER_INSIDE);  // CENTER_INSIDE keeps the whole image inside the container. Not distorted
        previewImageSet = false;

        setContentDescription("Add Photo Button. Double tap to activate.");
    }

    public boolean isPreviewImageSet() {
        return previewImageSet;
    }
}
