/*
 * A form field view with a label and one photo taker item whose height is two thirds of its
 * computed width. The view stores no value: getFieldValue returns null and setFieldValue ignores
 * its argument. It keeps track of the active taker item, can enable or disable every item, and
 * passes a scanned image to the controller through its tag.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.FieldValueHandler;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public final class FormPhotoTaker extends LinearLayout implements FieldValueHandler {

    Field                       field;
    BaseViewController          controller;
    private FormTextLabel textLabel;
    private ArrayList<FormPhotoTakerItem> takerItems;
    private FormPhotoTakerItem activePhotoTakerItem;

    public FormPhotoTaker(Activity activity, BaseViewController controller, Field field) {
        super(activity);

        this.field      = field;
        this.controller = controller;

        float scale = this.getResources().getDisplayMetrics().density;
        Resources resources = this.getResources();

        this.setOrientation(VERTICAL);

        int screenWidth  = resources.getDisplayMetrics().widthPixels;
        // The left padding is used on both sides. For example, a 1080 px wide screen with padding
        // 16 at density 3 gives 1080 - 96 = 984, and a height of 656.
        float takerViewWidth = screenWidth - field.padding.left * 2 * scale;
        int takerViewHeight = Math.round(takerViewWidth * 2 / 3);

        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int leftMargin = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        if (field.isFooter()) leftMargin = 0;

        p.setMargins(leftMargin   + Math.round(field.padding.left   * scale),
                field.topMargin + Math.round(field.padding.top    * scale),
                leftMargin   + Math.round(field.padding.right  * scale),
                Math.round(field.padding.bottom * scale));
        this.setLayoutParams(p);

        textLabel = new FormTextLabel(activity, field);
        addView(textLabel);

        takerItems = new ArrayList<>();

        // The loop builds a single item. activePhotoTakerItem ends up as the last item built, and
        // takerItems holds every item for enable and disable.
        int numberOfItems = 1;

        // Add the photo taker
        for (int i = 0; i < numberOfItems; i++) {
            activePhotoTakerItem = new FormPhotoTakerItem(activity, field, this);
            this.addView(activePhotoTakerItem);

            takerItems.add(activePhotoTakerItem);

            LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, takerViewHeight);
            activePhotoTakerItem.setLayoutParams(p2);
            this.field.view = this;
        }
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public Field getField() {
        return field;
    }

    public FormPhotoTakerItem getActivePhotoTakerItem() {
        return activePhotoTakerItem;
    }

    public void setActivePhotoTakerItem(FormPhotoTakerItem item) {
        activePhotoTakerItem = item;
    }

    /**
     * The image is stored as the controller's tag, and nothing happens when no controller was
     * given.
     */
    public void setScannedCardOnController(Object image) {
        if (controller != null) {
            controller.setTag(image);
        }
    }

    public void enableTakerItems() {
        if (takerItems.size() > 0) {
            for (FormPhotoTakerItem takerItem : takerItems) {
                takerItem.enable();
            }
        }
    }

    public void disableTakerItems() {
        if (takerItems.size() > 0) {
            for (FormPhotoTakerItem takerItem : takerItems) {
                takerItem.disable();
            }
        }
    }

    @Override
    public void onConfigurationChanged() {

    }
}
