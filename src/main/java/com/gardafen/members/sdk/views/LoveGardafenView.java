/*
 * Shows a centered tagline as three children in a horizontal row: a "People" label, a heart image,
 * and the display brand followed by "!". The row's margins are the field's padding scaled by
 * screen density, with field.topMargin added unscaled. The row carries one content description for
 * the whole phrase. Both labels get the header font at construction and again on configuration
 * change. It holds no value: getFieldValue returns null and setFieldValue ignores its input.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

public final class LoveGardafenView extends LinearLayout implements FieldValueHandler {
    protected Activity activity;
    protected Field field;

    private TextView peopleLabel;
    private TextView gardafenLabel;

    public LoveGardafenView(Activity activity, Field field) {
        super(activity);
        this.activity = activity;

        this.field = field;
        this.field.view = this;

        // Density comes from this view's display metrics and is used for every dp value below.
        float density = this.getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        // The row is centered horizontally inside its parent LinearLayout.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(
                Math.round(field.padding.left * density),
                field.topMargin + Math.round(field.padding.top * density),
                Math.round(field.padding.right * density),
                Math.round(field.padding.bottom * density));

        this.setLayoutParams(layoutParams);
        this.setOrientation(HORIZONTAL);
        // Aligns the children to the bottom edge; the heart's 8.5dp bottom margin lifts it off
        // that edge.
        this.setGravity(Gravity.BOTTOM);

        this.peopleLabel = new TextView(activity);
        this.peopleLabel.setTextColor(Color.BLACK);
        this.peopleLabel.setText("People");
        // setLetterSpacing is available only from API 21, so older devices keep the default
        // spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.peopleLabel.setLetterSpacing(Misc.getDefaultLetterSpacing(this.getContext()));
        }
        this.addView(this.peopleLabel);
        this.setLabelFor(this.peopleLabel.getId());

        ImageView heartImageView = new ImageView(activity);

        LinearLayout.LayoutParams heartLayoutParams = new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        // At density 3 these margins are 45px, 33px and Math.round(25.5) = 26px.
        heartLayoutParams.leftMargin = Math.round(15 * density);
        heartLayoutParams.rightMargin = Math.round(11 * density);
        heartLayoutParams.bottomMargin = Math.round(8.5f * density);
        heartImageView.setLayoutParams(heartLayoutParams);
        heartImageView.setScaleType(ImageView.ScaleType.CENTER);
        heartImageView.setImageResource(R.drawable.icn_heart);

        this.addView(heartImageView);
        this.setLabelFor(heartImageView.getId());


        this.gardafenLabel = new TextView(activity);
        this.gardafenLabel.setTextColor(Color.BLACK);
        // The brand text comes from ApiInstance.activityHelper and is also used in the content
        // description below.
        this.gardafenLabel.setText(ApiInstance.activityHelper.getDisplayBrand() + "!");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.gardafenLabel.setLetterSpacing(
                    Misc.getDefaultLetterSpacing(this.getContext()));
        }
        this.addView(this.gardafenLabel);
        this.setLabelFor(this.gardafenLabel.getId());

        this.setTextSize();

        // Screen readers announce the whole row as one phrase instead of reading the three
        // children separately.
        this.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        this.setContentDescription("People Love " + ApiInstance.activityHelper.getDisplayBrand() + "!");
    }

    private void setTextSize() {
        // Both labels get the same header font, so they match in size.
        TDFont.setFont(this.gardafenLabel, TDFonts.fieldHeaderFont());
        TDFont.setFont(this.peopleLabel, TDFonts.fieldHeaderFont());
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
    public String getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object fieldValue) {

    }

    @Override
    public void onConfigurationChanged() {
        this.setTextSize();
    }
}
