/*
 * Shows a form field as a slider, with an optional bold title label stacked above it in a vertical
 * layout. The field's view reference points at this container rather than at the inner slider.
 * String option values are turned into slider progress in proportion to the option's position, and
 * the option labels are drawn on this container's canvas by the slider. When the measured size
 * changes, the font and margins are applied again and the slider is told to reconfigure.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

public final class FormSlider extends LinearLayout implements FieldValueHandler {

    private Field field;
    private TDSlider sliderView;
    private FormTextLabel labelView;

    //region Initialization

    public FormSlider(Activity context, Field field) {
        super(context);
        this.field = field;
        this.field.view = this;
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams();
        sliderView = new TDSlider(context, field);
        // The content description, built from the field name, is only set during automated
        // testing.
        if (ApiInstance.isAutomatedTesting) {
            sliderView.setContentDescription("_Slider_" + field.name);
        }
        this.field.view = this;
        addView(sliderView);
        setTitle();
        // LinearLayout skips onDraw by default; turning this off lets onDraw paint the slider's
        // option labels.
        setWillNotDraw(false);
        this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a real size change triggers the rework. The stored size starts at 0, so the
                // first layout with a non-zero size also triggers it.
                if(width != getMeasuredWidth() || height != getMeasuredHeight()) {
                    onConfigurationChanged();
                    width = getMeasuredWidth();
                    height = getMeasuredHeight();
                }
            }
        });
    }

    /**
     * Last measured size seen by the layout listener; both start at 0.
     */
    private int width,height;

    //endregion

    //region View Setters

    private void setTitle() {

        //return if field does not contain title
        if (field.title == null || field.title.isEmpty())
            return;

        // The label exists only when the title is non-empty, so setTextSize and
        // onConfigurationChanged must handle a null label.
        labelView = new FormTextLabel(getContext(), field);

        //Check if Option contain text Alignment
        if(field.params.contains("TDFieldOptionTextAlignCenter")) {
            labelView.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        labelView.label.setTextColor(Color.BLACK);

        // apply the bold title font
        setTextSize();

        // Index 0 puts the title above the slider, which was added first.
        addView(labelView, 0);

        this.field.view = this;
    }

    /**
     * Set the label text size
     */
    private void setTextSize() {
        if (labelView == null || labelView.label == null)
            return;

        TDFont.setFont(labelView.label, TDFonts.boldFont());
    }

    public void animateSliderToProgress(final int progress) {
        sliderView.animateToSteppedProgress(progress);
    }

    //endregion

    //region Layout
    /**
     * Set the layout params for this view
     */
    protected void setLayoutParams() {
        // set our main margin here
        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

        // Footer fields drop the general margin. Padding is in dp and is scaled by density; for
        // example, left padding 10 at density 2 gives 20 px plus the margin.
        if (field.isFooter())
            horizontalMargin = 0;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The bottom margin gets an extra 5 dp, which is 15 px at density 3.
        params.setMargins(
                horizontalMargin + Math.round(field.padding.left * ApiInstance.density),
                Math.round(field.padding.top * ApiInstance.density) + field.topMargin,
                horizontalMargin + Math.round(field.padding.right * ApiInstance.density),
                Math.round(field.padding.bottom * ApiInstance.density) + Math.round(5 * ApiInstance.density));

        setLayoutParams(params);
    }

    //endregion

    //region Getters and Setters

    @Override
    public Object getFieldValue() {
        return sliderView.getFieldValue();
    }

    @Override
    public void setFieldValue(Object value) {
        // Values that are not Strings are ignored, so the slider keeps its current progress.
        if (value instanceof String) {
            setCheckOnForOptionValue((String)value);
        }
    }

    public void setCheckOnForOptionValue(String value) {
        // With fewer than two options the divisor below would be 0, so nothing is set.
        if (field.options.size() < 2)
            return;

        for (int i = 0; i < field.options.size(); i++) {
            FieldOption option = field.options.get(i);

            if (option.value.equals(value)) {
                int index = field.options.indexOf(option);
                // Maps the option index onto the slider range. For example, with 5 options and
                // slider max 100, index 2 gives 2/4*100 = 50. With 4 options and max 10, index 1
                // gives 3.33, which rounds to 3.
                float max = field.options.size()-1;
                float newIndex = index/max *sliderView.getMax();
                int sliderIndex = Math.round((float)newIndex);
                sliderView.valueInitialized = true;
                sliderView.setProgress(sliderIndex);
                break;
            }
        }
    }

    @Override
    public int getBottomMargin() {
        // The cast works because setLayoutParams always installs LinearLayout params on this view.
        LinearLayout.LayoutParams params = (LayoutParams)getLayoutParams();
        return params.bottomMargin;
    }

    @Override
    public Field getField() {
        return field;
    }

    //endregion

    //region Drawing & Errors

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sliderView != null) {
            // The slider's top offset places its labels relative to where the slider sits below
            // the title.
            sliderView.drawSeekbarLabels(field, canvas, sliderView.getTop());
        }
    }

    public boolean isValid() {
        return sliderView.isValid();
    }

    public void setErrorStatus() {
        sliderView.setErrorStatus();
        sliderView.invalidate();
    }

    //endregion

    //region Configuration Changes

    @Override
    public void onConfigurationChanged() {
        // Font and margins depend on density and resources, so both are recomputed before the
        // slider updates itself.
        setTextSize();
        setLayoutParams();

        if (sliderView != null) {
            sliderView.onConfigurationChanged();
        }
    }

    //endregion
}
