package com.gardafen.members.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;

/**
 * Layout helpers for the field views of a screen.
 */
public final class FormFields {

    /**
     * The top margin for a field appended to container, see getFieldTopMargin(ViewGroup, int).
     */
    public static int getFieldTopMargin(ViewGroup container) {
        return getFieldTopMargin(container, container.getChildCount());
    }

    /**
     * The top margin for a field inserted into container at position (-1 means at the end). The
     * spacing below a field belongs to that field, so this is the bottom margin of the view before
     * position: a FieldValueHandler reports its own, a row of several fields (tagged with
     * container_key) the largest of its fields, and any other view the standard field margin. The
     * first view of a container gets 0.
     */
    public static int getFieldTopMargin(ViewGroup container, int position) {
        if (position < 0 || position > container.getChildCount()) {
            position = container.getChildCount();
        }
        if (position == 0) {
            return 0;
        }
        View previous = container.getChildAt(position - 1);
        if (previous instanceof FieldValueHandler) {
            return ((FieldValueHandler) previous).getBottomMargin();
        }
        if (previous instanceof ViewGroup && previous.getTag(R.id.container_key) != null) {
            ViewGroup row = (ViewGroup) previous;
            int margin = 0;
            boolean found = false;
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                if (child instanceof FieldValueHandler) {
                    margin = Math.max(margin, ((FieldValueHandler) child).getBottomMargin());
                    found = true;
                }
            }
            if (found) {
                return margin;
            }
        }
        return container.getResources().getDimensionPixelSize(R.dimen.gardafen_field_vertical_margin);
    }

    /**
     * An ImageView showing the drawable named by imageName, without layout params, or null when no
     * drawable has that name.
     */
    public static ImageView getImageViewForResourceName(Context context, String imageName) {
        int resId = Misc.getImageResourceId(context, imageName);
        if (resId == 0) {
            return null;
        }
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resId);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return imageView;
    }

    /**
     * The icon in front of a bar field: the drawable named by field.image, vertically centered in
     * a wrap-content LinearLayout slot, or null when no drawable has that name.
     */
    public static ImageView getBarImageViewForResourceName(Activity activity, Field field) {
        ImageView imageView = getImageViewForResourceName(activity, field.image);
        if (imageView == null) {
            return null;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.CENTER_VERTICAL;
        imageView.setLayoutParams(params);
        return imageView;
    }
}
