/*
 * A plain coloured horizontal line used as a form field, filling the row width. Its thickness in
 * dp is read from the field text, and its margins come from the base horizontal margin plus the
 * field's padding. It carries no value and has nothing to redo on configuration change.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;

public final class Divider extends View implements FieldValueHandler {

    private Field field;

    public Divider(ActivityBase activity, Field field) {
        super(activity);

        this.field = field;

        if (!field.color.isEmpty()) {
            setBackgroundColor(ColorUtils.colorForColorString(activity, field.color));
        } else {
            setBackgroundColor(Color.BLACK);
        }

        // Thickness in dp comes from the field text; 1dp when it is not a number
        float height = 1;
        float density = getResources().getDisplayMetrics().density;
        // A result of -1 is the fallback case; e.g. text "3" at density 2 gives 6px, while
        // non-numeric text at density 2 gives 2px.
        int thickness = Misc.parseInt(field.text);
        height = thickness == -1 ? Math.round(height * density) : Math.round(thickness * density);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) height);

        int marginLeft = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        int marginRight = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

        // Edge-to-edge dividers drop only the base margin; field padding still applies.
        if (field.params.contains("TDFieldOptionEdgeToEdge")) {
            marginLeft = 0;
            marginRight = 0;
        }

        params.setMargins(
                marginLeft + Math.round(field.padding.left * density),
                Math.round(field.padding.top * density) + field.topMargin,
                marginRight + Math.round(field.padding.right * density),
                Math.round(field.padding.bottom * density));

        setLayoutParams(params);
    }

    public Field getField() {
        return field;
    }

    public Object getFieldValue() {
        return null;
    }

    public void setFieldValue(Object value) {}

    public int getBottomMargin() {
        return 0;
    }

    public void onConfigurationChanged() {}


}
