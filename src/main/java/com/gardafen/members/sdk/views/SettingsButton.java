/*
 * Turns a call-to-action button into a settings-list row with a black title, a light-gray-tinted
 * icon, an optional status label from the first option's text and a right label created on demand.
 * When the previous field's view is also a SettingsButton and that field is not marked last, the
 * previous button loses its bottom rounding and this one its top rounding, so the rows join into
 * one group. It uses members inherited from CallToActionButton: layoutParams, label, icon and
 * context. setTextSize styles whichever labels exist, so it runs again after each label is created
 * and on configuration changes.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

public final class SettingsButton extends CallToActionButton {

    private TextView statusLabel;
    private TextView rightLabel;
    private boolean noTopCorners;
    private boolean noBottomCorners;
    private Field field;

    public SettingsButton(Context context, Field field) {
        super(context, field);

        this.field = field;
        // A null field leaves only the parent constructor's setup.
        if (field == null) return;

        int separatorHeight = getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        if (field.isFooter()) horizontalMargin = 0;

        // The top margin subtracts one separator height so the row overlaps the one above, e.g. a
        // 1px separator with zero padding and topMargin gives -1px; side padding is added in dp
        // times ApiInstance.density.
        layoutParams.setMargins(
                horizontalMargin + Math.round(field.padding.left * ApiInstance.density),
                -separatorHeight + Math.round(field.padding.top * ApiInstance.density) + field.topMargin,
                horizontalMargin + Math.round(field.padding.right * ApiInstance.density),
                Math.round(field.padding.bottom * ApiInstance.density)
        );

        setLayoutParams(layoutParams);

        // Set before it is used to tint the icon below.
        field.textColor = "lightGray";

        if (!field.title.isEmpty()) {

            label.setText(field.title);
            label.setTextColor(Color.BLACK);
            setTextSize();

            if (ApiInstance.isAutomatedTesting) {
                // Format is prefix, field name, a bar and the uppercased title, e.g. name alerts
                // and title Push give _CallToActionButton_alerts|PUSH.
                setContentDescription("_CallToActionButton_" + field.name + "|" + field.title.toUpperCase());
            }
        }

        icon.setColorFilter(ColorUtils.colorForColorString(context, field.textColor));
        setBackgroundResource(R.drawable.settings_cta_button);

        // The pair's first item is cast to a Field and its second to a View.
        Pair pair = Misc.getPreviousField(field);

        // shouldStackBelowView checks the previous view is a SettingsButton, which the cast on the
        // next line needs.
        if (shouldStackBelowView((Field) pair.first, (View) pair.second)) {
            ((SettingsButton)pair.second).removeBotCorners();
            removeTopCorners();
        }

        // Only the first option is used; empty text returns from the constructor with no status
        // label.
        if (field.options.size() > 0) {
            FieldOption option = field.options.get(0);
            if (option.text.isEmpty()) return;

            statusLabel = new TextView(context);
            statusLabel.setBackgroundColor(Color.CYAN);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.CENTER_VERTICAL);
            rlp.rightMargin = Math.round(10 * ApiInstance.density);
            rlp.addRule(RelativeLayout.LEFT_OF, icon.getId());
            statusLabel.setLayoutParams(rlp);

            statusLabel.setText(option.text);
            statusLabel.setTextColor(getResources().getColor(R.color.lightGreenColor));
            // Runs after statusLabel is assigned, so it gets the bold body font.
            setTextSize();
            addView(statusLabel);
        }
    }

    private void removeTopCorners() {
        noTopCorners = true;
        setButtonBackground();
    }

    private void removeBotCorners() {
        noBottomCorners = true;
        setButtonBackground();
    }

    /**
     * Both corner sets removed gives no rounding, only top removed keeps bottom rounding, only
     * bottom removed keeps top rounding, and neither keeps the full rounded drawable.
     */
    private void setButtonBackground() {
        if (noTopCorners) {
            setBackgroundResource(R.drawable.settings_cta_button_bottom_rounding);
            if (noBottomCorners) setBackgroundResource(R.drawable.settings_cta_button_no_rounding);
        } else if (noBottomCorners) {
            setBackgroundResource(R.drawable.settings_cta_button_top_rounding);
        } else setBackgroundResource(R.drawable.settings_cta_button);
    }

    @Override
    public int getBottomMargin() {
        // Only the last row of a group gets bottom padding; others return 0 so stacked rows touch.
        if (field.params.contains("TDFieldOptionIsLast")) {
            return getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_bottom_padding);
        } else return 0;
    }

    @Override
    public void onConfigurationChanged() {
        setTextSize();
    }

    private void setTextSize() {
        if (rightLabel != null) {
            TDFont font = TDFonts.fieldBodyFont();
            TDFont.setFont(rightLabel, font);
        }

        if (label != null) {
            TDFont tdFont = TDFonts.fieldBodyFont();
            TDFont.setFont(label, tdFont);
        }

        if (statusLabel != null) {
            TDFont tdFont = TDFonts.fieldBodyFont();
            TDFont.setFont(statusLabel, tdFont.inBold());
        }
    }

    /**
     * Creates the right label once; later calls only change its text, color and weight, bold when
     * selected and light otherwise.
     */
    public void updateRightLabel(String text, int textColor, boolean isSelected) {
        if (rightLabel == null) {
            rightLabel = new TextView(context);

            RelativeLayout.LayoutParams rightLabelParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            rightLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);

            // Placed left of the icon when one exists.
            if (icon != null) rightLabelParams.addRule(RelativeLayout.LEFT_OF, icon.getId());

            float density = getResources().getDisplayMetrics().density;
            rightLabelParams.setMargins(0, 0, Math.round(density * 10), 0);

            rightLabel.setLayoutParams(rightLabelParams);

            addView(rightLabel);
            // Applies the body font to the new label before the typeface below overrides its
            // weight.
            setTextSize();
        }

        rightLabel.setText(text);
        rightLabel.setTextColor(textColor);

        TDFont tdFont = TDFonts.fieldBodyFont();

        if (isSelected) rightLabel.setTypeface(tdFont.inBold().getTypeface());
        else rightLabel.setTypeface(tdFont.inLight().getTypeface());
    }

    /**
     * Stacks only below another SettingsButton whose field is not flagged as last in its group.
     */
    private boolean shouldStackBelowView(Field hostField, View hostView) {
        return hostView instanceof SettingsButton && !hostField.params.contains("TDFieldOptionIsLast");
    }
}
