/*
 * Lays out one list entry in a FrameLayout as a marker and text. The marker sits in a fixed-width
 * box at the left edge with its text aligned right, and the text starts after that box. The text
 * view is built from a new Field that carries the option's text and links, together with the
 * controller. updateLayout rebuilds both boxes' params and must run again after the marker text or
 * font changes.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;

public final class ListItemView extends FrameLayout {

    /**
     * Package-private so ListView can swap the marker text, fonts and colors.
     */
    FormTextLabelTextView listItemIcon;
    FormTextLabelTextView listItemText;

    public ListItemView(@NonNull Context context, FieldOption fieldOption, BaseViewController baseViewController) {
        super(context);

        this.listItemIcon = new FormTextLabelTextView(getContext());
        // A bullet is the default marker, and ListView may replace it with a number.
        this.listItemIcon.setText("\u2022");
        this.addView(this.listItemIcon);

        Field field = new Field();
        field.title = fieldOption.text;
        field.links = fieldOption.links;

        this.listItemText = new FormTextLabelTextView(context, field, baseViewController);
        this.addView(this.listItemText);

        this.updateLayout();
    }

    public void updateLayout() {
        LayoutParams listItemTextLayoutParams = new LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        // Widths are in dp: at density 2 the text starts at (30 + 10) × 2 = 80px and the marker
        // box is 60px wide.
        listItemTextLayoutParams.leftMargin = Math.round(this.getResources().getDisplayMetrics().density *
            (this.iconWidth() + this.listItemPadding()));
        this.listItemText.setLayoutParams(listItemTextLayoutParams);
        LayoutParams listItemIconLayoutParams = new LayoutParams(
            Math.round(this.getResources().getDisplayMetrics().density * iconWidth()),
            LayoutParams.WRAP_CONTENT);
        this.listItemIcon.setLayoutParams(listItemIconLayoutParams);
        this.listItemIcon.setGravity(Gravity.RIGHT);

        //Adjust for smaller bullet point icon
        if (this.listItemIcon.getText().equals("\u2022")) {
            // Only the bullet loses 3dp, so at density 2 it gets a 54px box, while numbered
            // markers keep the full 60px.
            this.listItemIcon.getLayoutParams().width -= Math.round(this.getResources().getDisplayMetrics().density * 3);
        }
    }

    /**
     * Both sizes are dp values that updateLayout multiplies by display density.
     */
    public float iconWidth() {
        return 30;
    }

    public float listItemPadding() {
        return 10;
    }
}
