/*
 * Shows a field's title as a text label, with an optional tinted icon beside it, inside a
 * horizontal layout. The title can come from markdown, HTML or plain text. Touches are turned into
 * a pressed highlight and then into a click that goes to the field's click listener. For Talkback,
 * focus and click events become a spoken phrase built from the field's accessibility label, title,
 * links and actions.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.FormFields;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

public final class FormTextLabel extends LinearLayout implements FieldValueHandler {

    private Field field;
    public FormTextLabelTextView label;
    public ImageView image;
    /**
     * Kept so the colour can be restored after the pressed highlight, which swaps in a derived
     * highlight colour.
     */
    private int labelColor = Color.BLACK;


    //region Initialization

    public FormTextLabel(Context context, Field field) {
        super(context);
        this.field = field;
        this.field.view = this;

        // Single-line and same-line fields get RelativeLayout params, so they expect a
        // RelativeLayout parent. The right option pins them to the parent's right edge.
        if (field.params.contains("TDFieldOptionSingleLine") || field.params.contains("TDFieldOptionSameLine")) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (field.params.contains("TDFieldOptionRight")) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            setLayoutParams(params);
        }

        label = new FormTextLabelTextView(context, this.field);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        label.setLayoutParams(params);

        // Markdown is checked first, so it wins when both the markdown and HTML options are
        // present.
        if (field.params.contains("TDFieldOptionMarkdown")) {
            Misc.setTextWithMarkdown(context, label, field.title);
        } else if (field.params.contains("TDFieldOptionHTML")) {
            label.setText(Html.fromHtml(field.title));
        } else {
            label.setText(field.title);
        }

        setTextSize();

        // An empty textColor leaves the label black.
        if (field.textColor.isEmpty() == false) {
            labelColor = ColorUtils.colorForColorString(context, field.textColor);
            label.setTextColor(labelColor);
        }
        label.setDefaultKerning();
        addView(label);

        if (!field.image.isEmpty()) {
            // The icon is looked up by resource name; if nothing is found, the result is null and
            // no icon is added.
            image = FormFields.getImageViewForResourceName(context, field.image);
            if (image != null) {
                image.setColorFilter(ColorUtils.colorForColorString(context, field.color));
                addView(image);
                // The params are read after addView, which supplies LinearLayout params when the
                // view has none.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)image.getLayoutParams();
                layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_normal_padding);
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                if (field.params.contains("TDFieldOptionAdjustIcon")) {
                    // Replaces the normal left margin with a different dimension and adds a 1 dp
                    // top offset.
                    adjustIconInLabel();
                }
            }
        }

        // Runs through callOnClick from onTouchEvent on finger up. Without a click listener on the
        // field it does nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (field.clickActionListener != null) {
                    field.clickActionListener.onFieldClicked(field);
                }
            }
        });

        this.field.view = this;

        // Footer labels without an icon get equal top and bottom padding.
        if (field.isFooter() && field.image.isEmpty()) {
            int paddingVertical = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_label_bottom_padding);
            setPadding(0, paddingVertical, 0, paddingVertical);
        }
    }

    public void adjustIconInLabel() {
        if (image != null && image.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)image.getLayoutParams();
            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_mh_left_padding);
            // For example, 1 dp at density 2.625 rounds to 3 px.
            layoutParams.topMargin = Math.round(1*getResources().getDisplayMetrics().density);
        }
    }

    //endregion

    //region Getters and Setters

    @Override
    public String getFieldValue() {
        // Empty text gives null. Otherwise every "$" is removed, so "$12.50" becomes "12.50".
        if (field.text.isEmpty())
            return null;

        return field.text.replace("$", "");
    }

    @Override
    public void setFieldValue(Object value) {

    }

    @Override
    public int getBottomMargin() {
        // Comes from a fixed dimension, not from this view's layout params.
        return getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_label_bottom_padding);
    }

    @Override
    public Field getField() {
        return field;
    }

    //endregion

    //region Touch Handling

    public boolean onTouchEvent(MotionEvent event, boolean callPerformClick) {
        // Without a click listener the default touch handling applies and the highlight never
        // shows.
        if (field.clickActionListener == null) {
            return super.onTouchEvent(event);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // Down and move keep the highlight on; up and cancel clear it. Only up combined with
            // callPerformClick fires the click.
            setPressedState(true);
        } else {
            setPressedState(false);
        }

        if (event.getAction() == MotionEvent.ACTION_UP && callPerformClick) {
            callOnClick();
        }

        // Returning true consumes the whole gesture, so this view keeps receiving the later move
        // and up events.
        return true;
    }

    //endregion

    //region Drawing

    /**
     * Set the label text size
     */
    private void setTextSize() {
        // Both header options use the header font. The full header option also pulls the text up
        // by 6 dp, which is -12 px at density 2. Any other option lets the text view size itself.
        TDFont font = TDFonts.fieldHeaderFont();

        if (field.params.contains("TDFieldOptionFontHeader")) {
            TDFont.setFont(label, font);
            label.setPadding(0, -Math.round(6*getResources().getDisplayMetrics().density), 0, 0);
        } else if(field.params.contains("TDFieldOptionFontMediumHeader")) {
            TDFont.setFont(label, font);
        } else {
            label.onConfigurationChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Regular touches always allow the click on finger up.
        return onTouchEvent(event, true);
    }

    private void setPressedState(boolean pressed) {
        // While pressed, the icon drops to 45% opacity and the text takes a highlight colour
        // derived from labelColor.
        if (pressed) {
            if (image != null)
                image.setAlpha(0.45f);
            label.setTextColor(ColorUtils.getHighlightColor(labelColor));
        } else {
            if (image != null)
                image.setAlpha(1f);
            label.setTextColor(labelColor);
        }
    }

    //endregion

    //region Configuration Changes

    @Override
    public void onConfigurationChanged() {
        setTextSize();
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // Only focus and click events, with Talkback on and outside automated testing, get a
        // custom phrase; any other event goes through normally.
        if ((eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED || eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) && field != null && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {

            String visibleText = "";

            // The spoken name is picked in this order: accessibility label, title, on-screen text,
            // then field name. A non-null empty string ends the search early.
            if (field.accessibilityLabel != null) {
                visibleText = field.accessibilityLabel;
            } else if (field.title != null) {
                visibleText = field.title;
            } else if (label.getText() != null) {
                visibleText = label.getText().toString();
            } else if (field.name != null) {
                visibleText = field.name;
            }

            if (visibleText.isEmpty() && this.field.view instanceof FormTextLabelTextView) {
                visibleText = ((FormTextLabelTextView)this.field.view).getText().toString();
            }

            // Let's provide meta data to labels with links
            if (field.title != null && field.links != null && field.links.size() > 0) {
                // A single link whose text matches the whole label, ignoring case, makes the label
                // act as one link. Any other link setup points the user to the links menu.
                if (field.links.size() == 1 && field.links.get(0).string.equalsIgnoreCase(label.getText().toString())) { // This should be a link
                    visibleText += ". Double tap to activate.";
                } else {
                    visibleText += ". Double tap and hold for links menu.";
                }
                // Let's provide meta data to labels with actions
            } else if (field != null && (field.action != null || field.clickActionListener != null)) {
                visibleText += ". Double tap to activate.";
            }

            // The phrase is announced in place of the event, so the default event for these two
            // types is never sent.
            announceForAccessibility(visibleText);
        } else {
            super.sendAccessibilityEvent(eventType);
        }
    }

    //endregion
}
