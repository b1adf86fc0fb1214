/*
 * Builds a horizontal row of tappable tabs from the field's "field_data" JSON object. The
 * constructor sets the row's size and margins and reads the tab width and spacing settings into
 * fields. It then walks the "tabs" array, adding one vertical icon-over-label column per tab and a
 * fixed-width spacer between neighbours. Each column's click opens that tab's URL through the
 * controller. As a FieldValueHandler it carries no value: getters return null or zero and setters
 * do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts tab fields from JSON into a horizontally-oriented list of
 * buttons, each with a label, icon, and URL.
 */
public final class TabBar extends LinearLayout implements FieldValueHandler {
    /**
     * Spacer width and label top margin, both in dp; -1 is the default before parsing and is
     * replaced once field_data is an object.
     */
    private int spacing = -1;
    private int labelTopSpacing = -1;
    /**
     * Tab column width in dp, or WRAP_CONTENT so that each column sizes to its own content.
     */
    private int tabWidth = LayoutParams.WRAP_CONTENT;
    private float density;
    private Field field;
    private Context context;
    private BaseViewController controller;

    public TabBar(Context context, Field field, BaseViewController controller) {
        super(context);

        this.field = field;
        this.context = context;
        this.controller = controller;

        density = getResources().getDisplayMetrics().density;

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );

        // Padding values are dp and are scaled by density, while topMargin is added to the top
        // unscaled; e.g. padding.top 10 at density 2 with topMargin 4 gives a 24 px top margin.
        params.setMargins(
                Math.round(field.padding.left * density),
                Math.round(field.padding.top * density) + field.topMargin,
                Math.round(field.padding.right * density),
                Math.round(field.padding.bottom * density)
        );

        setLayoutParams(params);

        setGravity(Gravity.CENTER_HORIZONTAL);

        Object fieldData = field.data.get("field_data");

        // The instanceof test also fails for null, so field_data that is missing or not an object
        // leaves the bar empty.
        if (fieldData != null && fieldData instanceof JSONObject) {
            JSONObject JSONData = (JSONObject) fieldData;

            // optInt returns 0 for a missing key, so once field_data is an object the two spacing
            // values replace their initial defaults with 0 for any absent key; tab width keeps wrap content.
            tabWidth = JSONData.optInt("tab_width", LayoutParams.WRAP_CONTENT);
            spacing = JSONData.optInt("tab_spacing");
            labelTopSpacing = JSONData.optInt("label_top_spacing");

            JSONArray tabs = JSONData.optJSONArray("tabs");

            if (tabs != null) {
                // Tabs are added in array order, left to right, because the bar keeps
                // LinearLayout's default horizontal orientation.
                for (int i = 0; i < tabs.length(); i++) {
                    addTabView(tabs.optJSONObject(i));
                    // A spacer goes only between neighbours: three tabs with tab_spacing 8 give
                    // tab, spacer, tab, spacer, tab, and a spacing of 0 adds none.
                    if (spacing != 0 && i != tabs.length() - 1) {
                        addSpacerView();
                    }
                }
            }
        }
    }

    /**
     * The width is the spacing converted from dp, e.g. 8 at density 2.5 gives 20 px; the height
     * fills the bar.
     */
    private void addSpacerView() {
        View spacerView = new View(context);

        spacerView.setLayoutParams(new LayoutParams(
                Math.round(spacing * density),
                LayoutParams.MATCH_PARENT
        ));

        addView(spacerView);
    }

    private void addTabView(final JSONObject tab) {
        // optJSONObject returns null for an array entry that is not an object, and such an entry
        // adds no column.
        if (tab == null) {
            return;
        }

        final LinearLayout linearLayout = new LinearLayout(context);

        linearLayout.setOrientation(VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // WRAP_CONTENT is a negative constant, so it is passed through unscaled; any other width
        // is in dp, e.g. 80 at density 2 gives 160 px.
        LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                tabWidth == LayoutParams.WRAP_CONTENT ? LayoutParams.WRAP_CONTENT : Math.round(tabWidth * density),
                LayoutParams.WRAP_CONTENT
        );
        linearLayout.setLayoutParams(linearLayoutParams);
        addView(linearLayout);

        final TextView label = new TextView(context);
        LayoutParams params = (new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        ));

        // After parsing, a missing label_top_spacing is 0, so a zero margin is applied unless the
        // JSON explicitly gives -1.
        if (labelTopSpacing != -1) {
            params.topMargin = Math.round(density * labelTopSpacing);
        }

        label.setLayoutParams(params);

        label.setGravity(Gravity.CENTER_HORIZONTAL);
        // The label starts from the shared tag label font and switches to its bold variant when
        // the field's params contain the bold option.
        TDFont font = TDFonts.tagLabelFont();

        if (field.params.contains("TDFieldOptionBold")) {
            font = font.inBold();
        }
        TDFont.setFont(label, font);

        label.setText(tab.optString("title"));
        label.setTextColor(0xff21213b);

        linearLayout.addView(label);

        final ImageView icon = new ImageView(context);

        // Name, size and tint are each optional: an unknown name, a zero or missing dimension, or
        // an empty tint leaves the ImageView's default for that aspect.
        setTabIconImage(icon, tab.optString("icon"));
        setTabIconSize(icon, tab.optInt("icon_width"), tab.optInt("icon_height"));
        setTabIconTint(icon, tab.optString("icon_tint"));

        // Icon goes above the label
        linearLayout.addView(icon, 0);

        // The tab object is captured, so the URL is read from it at click time.
        linearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.openUrl(tab.optString("url"));
            }
        });
    }

    private void setTabIconTint(ImageView icon, String tint) {
        // optString returns an empty string for a missing key, so an absent tint skips the color
        // filter.
        if (tint.isEmpty()) {
            return;
        }

        icon.setColorFilter(ColorUtils.colorForColorString(context, tint));
    }

    private void setTabIconSize(ImageView icon, int width, int height) {
        // Both dp dimensions must be non-zero; otherwise the icon keeps whatever layout params
        // addView gives it.
        if (width == 0 || height == 0) {
            return;
        }

        LinearLayout.LayoutParams params = new LayoutParams(
                Math.round(width * density),
                Math.round(height * density)
        );

        icon.setLayoutParams(params);
    }

    private void setTabIconImage(ImageView icon, String icon_name) {
        // A resource id of 0 means the name matched nothing, and the icon is left without an
        // image.
        int id = Misc.getImageResourceId(context, icon_name);
        if (id != 0) {
            icon.setImageResource(id);
        }
    }

    @Override
    public Field getField() {
        return field;
    }

    /**
     * The bar holds no value, so this returns null and setFieldValue ignores its argument.
     */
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
    public void onConfigurationChanged() {
    }
}
