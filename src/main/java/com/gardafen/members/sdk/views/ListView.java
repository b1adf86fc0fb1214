/*
 * Renders a field as a vertical list: an optional title followed by one ListItemView per field
 * option. The field params "TDFieldOptionBold" and "TDFieldOptionNumber" switch on bold text and
 * numbered markers, and the field's text color tints both markers and text. onConfigurationChanged
 * reapplies fonts and spacing to the existing children instead of rebuilding them. The list holds
 * no value: getFieldValue returns null and setFieldValue ignores its input.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;

public final class ListView extends LinearLayout implements FieldValueHandler {
    private Field field;
    private LinearLayout.LayoutParams layoutParams;

    /**
     * Keeps each created item view alongside the layout's own children.
     */
    private ArrayList listItems = new ArrayList();
    private FormTextLabelTextView titleTextField;

    public ListView(Context context, Field field, BaseViewController baseViewController) {
        super(context);
        this.field = field;
        this.field.view = this;

        this.setOrientation(LinearLayout.VERTICAL);

        this.layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // The margins come only from the field, so they are set before any child is added.
        this.applyLayoutParams();

        // The title is built only when the field has one; otherwise titleTextField stays null,
        // which onConfigurationChanged checks.
        if (!this.field.title.isEmpty()) {
            this.titleTextField = new FormTextLabelTextView(context);
            this.addView(this.titleTextField);
            this.titleTextField.setText(field.title);

            if (this.field.params.contains("TDFieldOptionBold")) {
                TDFont.setFont(this.titleTextField, TDFonts.boldFont());
            }

            if (!this.field.textColor.isEmpty()) {
                this.titleTextField.setTextColor(ColorUtils.colorForColorString(context, this.field.textColor));
            }
        }

        for (final FieldOption option : field.options) {
            ListItemView item = new ListItemView(context, option, baseViewController);

            if (field.params.contains("TDFieldOptionBold")) {
                TDFont.setFont(item.listItemText, TDFonts.boldFont());
                // The font change alters the text's measurement, so the item's layout is rebuilt.
                item.updateLayout();
            }

            if (field.params.contains("TDFieldOptionNumber")) {
                // Markers count from 1, so the third option shows "3.", and that text also skips
                // the bullet narrowing in updateLayout.
                item.listItemIcon.setText(String.format("%d.", field.options.indexOf(option) + 1));
                item.updateLayout();
            }

            if (!field.textColor.isEmpty()) {
                item.listItemIcon.setTextColor(ColorUtils.colorForColorString(context, field.textColor));
                item.listItemText.setTextColor(ColorUtils.colorForColorString(context, field.textColor));
            }

            this.addView(item);

            // The item had no params of its own, so LinearLayout.addView gave it LinearLayout
            // params, which makes this cast hold. The top margin spaces each item from the one
            // above.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)item.getLayoutParams();
            layoutParams.topMargin = this.getResources().getDimensionPixelSize(R.dimen.gardafen_list_item_view_bottom_padding);

            this.listItems.add(item);
        }
    }

    @Override
    public Field getField() {
        return this.field;
    }

    @Override
    public int getBottomMargin() {
        // This list asks for bottom spacing from a dimen, unlike the other fields here, which
        // return 0.
        return this.getResources().getDimensionPixelSize(R.dimen.gardafen_list_view_bottom_padding);
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object fValue) {
    }

    @Override
    public void onConfigurationChanged() {
        if (this.titleTextField != null) {
            if (this.field.params.contains("TDFieldOptionBold")) {
                TDFont.setFont(this.titleTextField, TDFonts.boldFont());
            }
            else {
                TDFont.setFont(this.titleTextField, TDFonts.fieldTitleLabelFont());
            }
        }

        // Walks the actual children and skips the title, which is not a ListItemView.
        for (int iItem = 0; iItem < this.getChildCount(); iItem++) {
            View item = this.getChildAt(iItem);

            if (!(item instanceof ListItemView)) {
                continue;
            }

            ListItemView listItemView = (ListItemView)item;
            if (listItemView.listItemText != null) {
                if (this.field.params.contains("TDFieldOptionBold")) {
                    TDFont.setFont(listItemView.listItemText, TDFonts.boldFont());
                } else {
                    // Non-bold text is left to refresh its own font for the new configuration.
                    listItemView.listItemText.onConfigurationChanged();
                }

                ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) listItemView.getLayoutParams();
                layoutParams.topMargin = this.getResources().getDimensionPixelSize(R.dimen.gardafen_list_item_view_bottom_padding);
                // Resets the item's spacing and then rebuilds its marker and text geometry for the
                // new density.
                listItemView.setLayoutParams(layoutParams);
                listItemView.updateLayout();
            }
        }
    }

    private void applyLayoutParams() {
        // Horizontal margin plus the field's own padding on each side
        int padding = this.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // At density 3 with padding.left 4 and a 16px margin, the left margin is 16 + 12 = 28px.
        this.layoutParams.setMargins(
                padding + Math.round(ApiInstance.density * this.field.padding.left),
                Math.round(ApiInstance.density * this.field.padding.top),
                padding + Math.round(ApiInstance.density * this.field.padding.right),
                Math.round(ApiInstance.density * this.field.padding.bottom));

        this.setLayoutParams(this.layoutParams);
    }
}
