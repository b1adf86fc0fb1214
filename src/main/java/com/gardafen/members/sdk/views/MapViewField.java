/*
 * Wraps a Google Maps MapView as a form field that fills its parent, with the standard horizontal
 * margin dimen on all four sides. Its value is the field's text, or null when that text is null or
 * empty. setFieldValue and onConfigurationChanged do nothing.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.maps.MapView;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.FieldValueHandler;

public final class MapViewField extends MapView implements FieldValueHandler {
    private Field field;

    public MapViewField(final Activity activity, final Field field) {
        super(activity);

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // One dimen supplies all four margins, so the map is inset evenly on every side.
        int margin = this.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

        layoutParams.setMargins(
                margin,
                margin,
                margin,
                margin);

        this.setLayoutParams(layoutParams);

        this.field = field;
        // Links the field back to this view.
        this.field.view = this;
    }

    @Override
    public Field getField() {
        return this.field;
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public Object getFieldValue() {
        // Both a null and an empty text give null, so callers never see an empty string.
        if (this.field.text == null || this.field.text.isEmpty()) {
            return null;
        }
        else {
            return this.field.text;
        }
    }

    @Override
    public void setFieldValue(Object fieldValue) {

    }

    @Override
    public void onConfigurationChanged() {

    }
}
