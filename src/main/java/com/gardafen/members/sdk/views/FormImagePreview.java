/*
 * Shows an image inside a form: a bundled drawable named by the field, and optionally a file image
 * that is loaded once the view knows its width. Unless the field's action data gives an
 * image_size, the view is square, as tall as it is wide. The file image can arrive before or after
 * the first measure pass, and whichever of setPreviewImage and onMeasure sees both a path and a
 * width loads it. It returns no value for the form.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Graphics;
import com.gardafen.members.sdk.utils.Logger;

import java.io.File;

public final class FormImagePreview extends ImageView implements FieldValueHandler {

    private Field field;
    /**
     * File path of the image to load, set through setPreviewImage.
     */
    String previewImage;
    /**
     * Becomes true only after Graphics.setImageWithOrientation reports success, so a failed load
     * is tried again on a later measure or path update.
     */
    boolean imageSet;
    /**
     * Width from the latest measure pass; it stays 0 until then.
     */
    int width;
    private boolean fixedSize;

    public FormImagePreview(Context context, final Field field) {
        super(context);
        this.field = field;
        field.view = this;

        setScaleType(ImageView.ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int margin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);



        Resources resources = context.getResources();
        // The drawable name is lowercased and hyphens become underscores before the lookup; a
        // result of 0 means no such drawable and no image is set.
        String fixedString = field.image.toLowerCase().replace("-", "_");
        final int resourceId = resources.getIdentifier(fixedString, "drawable", context.getPackageName());

        if (resourceId != 0) {
            setImageResource(resourceId);
        }

        float density = getResources().getDisplayMetrics().density;
        // image_size looks like "{120,80}": the braces are removed and the two numbers become
        // width and height in dp, shown with fit-center. A wrong count of parts or a non-number is
        // logged, and the default full-width, wrap-content, center-crop layout stays in place.
        if (field.action != null && field.action.data != null && !field.action.data.optString("image_size").isEmpty()) {
            // Let's fix the size of the image from API
            String imageSize = field.action.data.optString("image_size");
            try {
                String temp = imageSize.replace("{", "");
                temp = temp.replace("}", "");
                String[] imageSizeInfo = temp.split(",");
                if (imageSizeInfo.length != 2) {
                    throw new Exception();
                }
                float imageWidth = Float.parseFloat(imageSizeInfo[0]);
                float imageHeight = Float.parseFloat(imageSizeInfo[1]);
                params = new LinearLayout.LayoutParams(Math.round(density * imageWidth),Math.round(density * imageHeight));
                setScaleType(ImageView.ScaleType.FIT_CENTER);
                fixedSize = true;
            } catch (Exception e) {
                Logger.TDLogE(this, " error parsing image_size: " + imageSize + " | " +  e.getMessage());
            }
        }


        // Footer images get no horizontal margin, only the field padding.
        if (field.isFooter()) {
            margin = 0;
        }

        // The top margin is 10 dp on top of the field's top padding.
        int topMargin = Math.round(10 * density);
        params.setMargins(
            Math.round(field.padding.left * density) + margin,
            Math.round(field.padding.top * density) + topMargin,
            Math.round(field.padding.right * density) + margin,
            Math.round(field.padding.bottom * density));
        setLayoutParams(params);
    }

    public void setPreviewImage(String previewImage) {
        this.previewImage = previewImage;
        // The file loads right away only if a measure pass has already given a width; otherwise
        // onMeasure loads it.
        if (!imageSet && width > 0) {
            setImage();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Force a square size unless image_size gave one
        width = getMeasuredWidth();
        int myDimensions = width;
        // The height is forced to equal the width only when image_size did not set a size.
        if (!fixedSize) {
            // The height is forced to equal the width only when image_size did not set a size.
            setMeasuredDimension(myDimensions, myDimensions);
        }
        // The first pass with a non-zero width loads a waiting file image.
        if (!imageSet && width > 0) {
            setImage();
        }
    }

    private void setImage() {
        // A missing path or a file that does not exist leaves imageSet false, so the load is tried
        // again on a later call.
        if (previewImage == null) {
            return;
        }
        File img = new File(previewImage);
        if (!img.exists()) {
            return;
        }
        imageSet = Graphics.setImageWithOrientation(width, previewImage, this);
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_image_bottom_padding);
    }

    @Override
    public Object getFieldValue() {
        // No value is added to the form; setting a value does nothing.
        return null;
    }

    @Override
    public void onConfigurationChanged() {

    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public Field getField() {
        return field;
    }

}
