/*
 * Builds a horizontal row of equally wide text segments, one per field option, and tracks which
 * option is selected. The constructor sizes the row from the field's padding and the screen
 * density, adds one weight-1 TextView per option, and colors each by its option's initial selected
 * flag. Clicking a segment recolors every child, records the option at the same index and notifies
 * the one registered listener, while getFieldValue reports that option's value. Child order must
 * match the order of field.options, because selectSegment maps a child index straight to an option
 * index.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

/**
 * Displays multiple CTAs horizontally on screen.
 *
 * CTAs should fill up the entire width of the screen and be the same size.
 *
 * Example of the segmented control with two visible CTAs:
 *
 *                     _______ _______
 *                    |       |       |
 *                    |   1   |   2   |
 *                    |_______|_______|
 *
 * This control only handles updating the styling of each CTA and will not perform any
 * actions of clicks on the CTAs.
 *
 */
public final class SegmentedControlField extends LinearLayout implements FieldValueHandler {

    private Field field;
    /**
     * Stays null until an option is flagged selected in the constructor or a segment is clicked,
     * in which case getFieldValue returns null.
     */
    private FieldOption selectedOption;
    private Context context;
    private SelectionChangeListener listener;

    public interface SelectionChangeListener {
        public void onSelected();
    }

    public SegmentedControlField(Context context, Field field) {
        super(context);

        this.field = field;
        this.context = context;
        // Gives the field a back-reference to this view.
        field.view = this;

        float density = getResources().getDisplayMetrics().density;
        // 10dp in pixels, e.g. 20px at density 2.0; it is added into the top margin set below.
        field.topMargin = Math.round(10 * density);

        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // Footer fields span the full width with no side margins.
        if (field.isFooter()) horizontalMargin = 0;

        int height = Math.round(30 * density);
        // The weight sum equals the option count, so each weight-1 segment gets an equal share,
        // e.g. a third of the width each with three options.
        setWeightSum(field.options.size());

        LayoutParams linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        linearLayoutParams.setMargins(horizontalMargin,Math.round(field.padding.top * density) + field.topMargin, horizontalMargin , Math.round(field.padding.bottom * density));
        setLayoutParams(linearLayoutParams);

        for (int i=0; i < field.options.size(); i++) {
            final FieldOption fieldOption = field.options.get(i);

            TextView fieldOptionTextView = new TextView(context);
            // Zero width with weight 1 makes the layout split space by weight rather than by text
            // length.
            LayoutParams fieldOptionLayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            fieldOptionLayoutParams.weight = 1;
            fieldOptionTextView.setLayoutParams(fieldOptionLayoutParams);

            fieldOptionTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            setTextSize(fieldOptionTextView);

            fieldOptionTextView.setTextColor(Color.WHITE);
            fieldOptionTextView.setText(fieldOption.text);

            // A final copy of the loop index, so each click listener selects its own segment.
            final int index = i;

            fieldOptionTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSegment(index);
                }
            });

            // If several options are flagged selected, the last one becomes selectedOption, while
            // each flagged one is colored as selected.
            if (fieldOption.selected) {
                selectedOption = fieldOption;
            }

            setBackgroundColor(fieldOptionTextView, fieldOption.selected);
            this.addView(fieldOptionTextView);
        }
    }

    private void setTextSize(TextView textView) {
        TDFont tdFont = TDFonts.callToActionButtonFont();
        TDFont.setFont(textView, tdFont);
    }

    /**
     * Unselected segments use secondary gray and the selected one uses the field's color, passed
     * to ColorUtils together with a highlight color derived from it.
     */
    private void setBackgroundColor(View view, boolean selected) {
        int color = getResources().getColor(R.color.secondaryGrayColor);
        if (selected) color = ColorUtils.colorForColorString(context, field.color);
        ColorUtils.setButtonBackground(view, color, ColorUtils.getHighlightColor(color), false);
    }

    /**
     * Recolors all children so only the one at index looks selected, then takes the option at that
     * same index.
     */
    private void selectSegment(int index) {
        for (int i=0; i < getChildCount(); i++) {
            View view = (View)getChildAt(i);
            setBackgroundColor(view, i == index);
        }

        selectedOption = field.options.get(index);

        if (listener != null) {
            listener.onSelected();
        }
    }

    /**
     * Only one listener is held; a new call replaces the previous one.
     */
    public void setOnSelectionChangeListener(SelectionChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setFieldValue(Object selectedValue) {

    }

    @Override
    public String getFieldValue() {
        if (selectedOption == null) return null;
        return selectedOption.value;
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_bottom_padding);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {
        // Reapplies the call-to-action font to every TextView child.
        for (int i=0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof TextView) setTextSize((TextView) view);
        }
    }
}
