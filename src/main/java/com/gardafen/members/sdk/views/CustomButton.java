/*
 * A tappable form button made of an optional tinted drawable icon and an optional bold title. It
 * registers itself as the field's view and forwards each tap on the icon or title to the field's
 * click-action listener. Width, alignment and margins come from the field's params and padding. As
 * a field value handler it carries no value.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

public final class CustomButton extends LinearLayout implements FieldValueHandler {

    /**
     * A field without a clickActionListener ignores taps.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (field.clickActionListener == null) {
            } else {
                field.clickActionListener.onFieldClicked(field);
            }
        }
    };
    private FormTextLabelTextView labelView;
    private Field field;

    public CustomButton(Activity activity, Field field) {
        super(activity);

        this.field = field;
        field.view = this;

        Resources resources = getResources();
        int marginLeft = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        int marginRight = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        int width = LayoutParams.WRAP_CONTENT;
        float percentWidth = 0;

        // Footer buttons drop their left base margin.
        if (field.isFooter()) {
            marginLeft = 0;
        }

        // A calendar button on API levels below 17 returns before layout params or children are
        // set, leaving an empty view.
        if (field != null && field.name != null && field.name.equals("calendarButton") && Build.VERSION.SDK_INT < 17) {
            return;
        }

        // Fractional sizes use a zero width and let the weight decide
        for (String param : field.params) {

            // When several size params are present the last one in the list wins; for example
            // ThirdSize gives width 0 with weight 0.333, and the parent's weights split the row.
            if (param.equals("TDFieldOptionHalfSize")) {
                width = 0;
                marginLeft = 0;
                marginRight = 0;
                percentWidth = 0.5f;
            } else if (param.equals("TDFieldOptionTwoThirdsSize")) {
                width = 0;
                marginLeft = 0;
                marginRight = 0;
                percentWidth = 2f / 3f;
            } else if (param.equals("TDFieldOptionThirdSize")) {
                width = 0;
                marginLeft = 0;
                marginRight = 0;
                percentWidth = 1f / 3f;
            }
        }

        float density = getResources().getDisplayMetrics().density;

        LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        params.weight = percentWidth;

        // Alignment precedence is Center, then Right, then Left.
        if (field.params.contains("TDFieldOptionCenter")) {
            params.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (field.params.contains("TDFieldOptionRight")) {
            params.gravity = Gravity.RIGHT;
        } else if (field.params.contains("TDFieldOptionLeft")) {
            params.gravity = Gravity.LEFT;
        }

        // Padding is in dp and converted with density, then added to the base margin; e.g.
        // padding.left 8 at density 2 adds 16px.
        params.setMargins(
                marginLeft + Math.round(field.padding.left * density),
                Math.round(field.padding.top * density) + field.topMargin,
                marginRight + Math.round(field.padding.right * density),
                Math.round(field.padding.bottom * density));

        setLayoutParams(params);

        if (!field.image.isEmpty()) {
            ImageView imageView = new ImageView(activity);
            imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            // An image name such as "Icon-Star" becomes "icon_star" and is looked up as a drawable
            // in the app's package.
            String imageName = field.image.toLowerCase().replace("-", "_");
            int resourceId = activity.getResources().getIdentifier(imageName, "drawable", activity.getPackageName());

            // A lookup result of 0 means no such drawable, so the icon stays blank but is still
            // added.
            if (resourceId != 0) {
                imageView.setImageResource(resourceId);
            }

            if (!field.color.isEmpty()) {
                imageView.setColorFilter(ColorUtils.colorForColorString(activity, field.color));
            } else {
                imageView.setColorFilter(Color.BLACK);
            }

            imageView.setOnClickListener(clickListener);

            // Hidden from accessibility so the title carries the spoken label.
            imageView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

            addView(imageView);
        }

        if (!field.title.isEmpty()) {
            labelView = new FormTextLabelTextView(activity, this.field);
            labelView.setText(field.title);
            labelView.setDefaultKerning();
            labelView.setOnClickListener(clickListener);
            addView(labelView);

            LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // 10dp gap between icon and title.
            labelParams.leftMargin = Math.round(density * 10);
            labelParams.gravity = Gravity.CENTER_VERTICAL;
            labelView.setLayoutParams(labelParams);
        }

        setTextSize();
    }

    private void setTextSize() {
        // Read into a local because the title view exists only when the field has a title.
        FormTextLabelTextView labelView = this.labelView;
        if (labelView != null) {
            TDFont.setFont(labelView, TDFonts.fieldBodyFont().inBold());
        }
    }

    public Field getField() {
        return field;
    }

    public void setFieldValue(Object value) {
    }

    public Object getFieldValue() {
        return null;
    }

    public int getBottomMargin() {
        return 0;
    }

    public void onConfigurationChanged() {
        this.setTextSize();
    }
}
