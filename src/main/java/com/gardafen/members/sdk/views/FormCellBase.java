/*
 * Lays out form cells as RelativeLayouts bound to one Field. The constructor records the activity,
 * the screen density and the field, and links the field back to this view through field.view.
 * Subclasses call the protected builders to work out the cell's margins from the field's padding
 * and option flags, to add the title label, and to draw grey separator lines above and below.
 * addBottomBorder aligns to the title label's id, so addTitleLabel must run first. addTitleLabel
 * places the title left of checkButton only if a subclass has already created that button.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

public abstract class FormCellBase extends RelativeLayout implements FieldValueHandler {

    /**
     * Display density used to turn the field's padding values into pixels.
     */
    protected float density;
    protected MainActivity mainAct;
    protected Field field;
    protected View bottomBorder;
    protected TextView titleLabel;
    public ImageView checkButton;

    public FormCellBase(MainActivity mainAct, Field field) {
        super(mainAct);

        density = mainAct.getResources().getDisplayMetrics().density;
        this.mainAct = mainAct;
        this.field = field;
        // Gives the field a reference back to the cell that displays it.
        field.view = this;
    }

    /**
     * Adds a full-width line of the general separator thickness. It has no position rules, so it
     * sits at the layout's top left.
     */
    protected void addTopBorder() {
        final View topBorder = new View(mainAct);
        final LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.gardafen_general_separator));
        topBorder.setLayoutParams(params);
        topBorder.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        addView(topBorder);
    }

    protected void addBottomBorder() {
        bottomBorder = new View(mainAct);
        bottomBorder.setId(R.id.cell_bottom_border);
        final LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.gardafen_general_separator));
        // The bottom edge is aligned to the title label, so titleLabel must already exist when
        // this runs.
        params.addRule(ALIGN_BOTTOM, titleLabel.getId());
        bottomBorder.setLayoutParams(params);
        bottomBorder.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        addView(bottomBorder);
    }

    /**
     * Builds LinearLayout margins for the cell from field.padding scaled by density, plus a
     * horizontal margin. For example, with padding.left 8 and density 2.0, the left margin is 16
     * pixels plus the horizontal margin. The indent option doubles that horizontal margin, and a
     * footer sets it to zero.
     */
    protected void setLayoutParams() {

        int marginHorizontal = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // The bottom margin is the scaled bottom padding less one separator thickness.
        int marginBottom = Math.round(field.padding.bottom * density) - getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);

        if (field.params.contains("TDFieldOptionIndent"))
            marginHorizontal *= 2;

        if (field.isFooter()) {
            marginHorizontal = 0;
        }

        // In a conditional switch the vertical spacing is replaced. The top margin becomes zero
        // unless the field is marked first in its dropdown, and the bottom margin becomes the
        // fixed text-field vertical margin instead of the padding-based value.
        if (field.params.contains("TDFieldOptionDropdownConditionalSwitch")) {
            if (!field.params.contains("TDFieldOptionDropdownFirst"))
                field.topMargin = 0;
            else
                field.topMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);
            marginBottom = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);
        }

        final LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int leftMargin = Math.round(field.padding.left * density);
        int topMargin = Math.round(field.padding.top * density);
        int rightMargin = Math.round(field.padding.right * density);

        leftMargin += marginHorizontal;
        rightMargin += marginHorizontal;
        // field.topMargin is already in pixels, so it is added without density scaling; it may
        // have been set just above.
        topMargin += field.topMargin;

        params.setMargins(leftMargin, topMargin, rightMargin, marginBottom);
        setLayoutParams(params);
    }

    protected void addTitleLabel() {

        titleLabel = new TextView(mainAct);
        titleLabel.setMinimumHeight(mainAct.pixDimen(R.dimen.gardafen_cell_height));

        // The title takes the space left of the check button when one exists, or keeps 20 dp free
        // on the right otherwise.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        if (checkButton != null)  // Some cell types have no check icon
            params.addRule(RelativeLayout.LEFT_OF, checkButton.getId());
        else
            params.rightMargin = Math.round(20 * density);
        final int padding = getResources().getDimensionPixelSize(R.dimen.gardafen_cell_title_padding);
        titleLabel.setPadding(padding, padding, padding, padding);
        titleLabel.setEllipsize(TextUtils.TruncateAt.END);
        // The check cell's button, separator and bottom border all align to this id.
        titleLabel.setId(R.id.cell_check_title_label);
        titleLabel.setLayoutParams(params);
        setTextSize();
        titleLabel.setTextColor(Color.BLACK);
        titleLabel.setGravity(Gravity.CENTER_VERTICAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            titleLabel.setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));
        addView(titleLabel);
    }

    private void setTextSize() {
        TDFont.setFont(titleLabel, TDFonts.fieldBodyFont());
    }

    /**
     * Return the bottom margin of a cell.
     *
     * @return the bottom margin of a cell
     */
    @Override
    public int getBottomMargin() {
        // Only a field marked as last reports extra bottom spacing; every other field reports
        // zero.
        if (field.params.contains("TDFieldOptionIsLast"))
            return getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_bottom_padding);
        return 0;
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {
        // Reapplies the field body font to the title label.
        setTextSize();
    }
}
