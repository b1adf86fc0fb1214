/*
 * Builds a vertical list of checkbox buttons, one for each option of a form field, with an
 * optional title and divider above them. Each option's button is stored on the option and in a map
 * keyed by option name, and the value, validity and error methods read the buttons from there. The
 * field's params decide the shape of the value: a list of checked option texts, an agreement map,
 * or a map from option name to a yes/no string. setFieldValue takes the map form back and checks
 * the buttons by option name.
 */
package com.gardafen.members.sdk.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class FormCheckboxContainer extends LinearLayout implements FieldValueHandler {

    private Field field;
    /**
     * Overwritten in the option loop, so after construction it holds the button of the last
     * option, or null if there are no options.
     */
    private CheckBoxFieldButton checkbox;
    private MainActivity activity;

    /**
     * Keyed by option name; if two options share a name, only the later button stays in the map.
     */
    public Map<String, CheckBoxFieldButton> optionFields = new HashMap<>();

    private FormTextLabelTextView labelView;
    public FormCheckboxContainer(final MainActivity activity, BaseViewController delegate, final Field field) {
        super(activity);
        this.activity = activity;
        this.field = field;
        // Stores this container on the field so its value methods can reach it through the field.
        field.view = this;

        setOrientation(VERTICAL);

        int margin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        float density = getResources().getDisplayMetrics().density;
        // Each side is the field padding in dp times density plus the general margin; for example
        // padding 8, density 2 and margin 16 give 32 px on the left. The top margin adds
        // field.topMargin without scaling it.
        params.setMargins(
                Math.round(field.padding.left * density) + margin,
                Math.round(field.padding.top * density) + field.topMargin,
                Math.round(field.padding.right * density) + margin,
                Math.round(field.padding.bottom * density));

        setLayoutParams(params);

        // The title appears only if it is non-empty and the params do not ask for it to be hidden.
        if (!field.title.isEmpty() && !field.params.contains("TDFieldOptionHideTitle")) {
            labelView = new FormTextLabelTextView(activity);
            labelView.setText(field.title);
            setTextSize();
            int color = ColorUtils.colorForColorString(activity, "darkGray");
            labelView.setTextColor(color);
            addView(labelView);
            LayoutParams pr = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pr.bottomMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_title_bottom_margin);
            labelView.setLayoutParams(pr);
        }
        if (field.params.contains("TDFieldOptionHasBottomDivider")) {
            View divider = new View(activity);
            LinearLayout.LayoutParams pr = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));
            pr.bottomMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_divider_bottom_margin);

            divider.setLayoutParams(pr);
            divider.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
            addView(divider);
        }

        // Buttons are added in option order, after the title and divider.
        for (FieldOption op : this.field.options) {
            checkbox = new CheckBoxFieldButton(activity, delegate, op);
            addView(checkbox);
            op.view = checkbox;
            optionFields.put(op.name, checkbox);
            checkbox.setLabels();
        }
        // Provide accessibility to the element
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    private void setTextSize() {
        TDFont.setFont(labelView, TDFonts.fieldTitleLabelFont());
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_bottom_padding);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public Object getFieldValue() {
        Map<String, Object> map = new HashMap<>();
        String bullet;
        // With the return-array param, only the texts of checked options are returned, in option
        // order.
        if (this.field.params.contains("TDFieldOptionReturnArray")) {
            ArrayList<String> arrayList = new ArrayList<>();
            for (FieldOption option : this.field.options) {
                if (option.view instanceof CheckBoxFieldButton) {
                    CheckBoxFieldButton btn = (CheckBoxFieldButton) option.view;
                    if (btn.isChecked())
                        arrayList.add(option.text);
                }
            }
            return arrayList;
        }
        else if (this.field.params.contains("TDFieldOptionIsAgreement") && this.field.view instanceof FormCheckboxContainer && this.field.action != null && this.field.action.data != null) {
            Map<String, Object> aId = new HashMap<>();
            aId.put("agreement_id", "" + this.field.action.data.optInt("agreement_id"));
            aId.put("accepted", ((FormCheckboxContainer)this.field.view).checkbox.isChecked());
            Map<String, Object> data = new HashMap<>();
            data.put(this.field.name, aId);
            return data;
        }
        // By default each option maps to "Y" or "N", or to "YES" or "NO" with the full-bool param;
        // for example options a checked and b unchecked give {a: "Y", b: "N"}.
        for (FieldOption option : this.field.options) {
            bullet = "N";
            if (this.field.params.contains("TDFieldOptionReturnFullBool")) {
                bullet = "NO";
            }
            if (((CheckBoxFieldButton) option.view).isChecked())
                if (this.field.params.contains("TDFieldOptionReturnFullBool")) {
                    bullet = "YES";
                }
                else {
                    bullet = "Y";
                }
            map.put(option.name, bullet);
        }
        return map;
    }

    @Override
    public void setFieldValue(Object value) {
        // Only a HashMap is taken; any other value leaves the buttons as they are.
        if (!(value instanceof HashMap)) {
            return;
        }
        HashMap map = (HashMap) value;
        for (Object o : map.keySet()) {
            if (!(o instanceof String)) {
                continue;
            }
            String optionName = (String) o;
            boolean checked = false;
            Object currentValue = map.get(optionName);
            if (currentValue instanceof String) {
                String newValue = (String) currentValue;
                // A string value checks the box only if it equals the same "Y" or "YES" that
                // getFieldValue uses under the current params.
                checked = newValue.equals(field.params.contains("TDFieldOptionReturnFullBool") ? "YES" : "Y");
            }  else if (currentValue instanceof HashMap) {
                // A map value, as in the agreement form, is read through its "accepted" entry; any
                // other value unchecks the option.
                Object accepted = ((HashMap<String, Object>) currentValue).get("accepted");
                if (accepted instanceof Boolean) {
                    checked =  (boolean) accepted;
                }
            }
            setCheckOnForOptionName(checked, optionName);
        }
    }

    @Override
    public void onConfigurationChanged() {
        if (labelView != null) {
            setTextSize();
        }
        for (String key : optionFields.keySet() ) {
            optionFields.get(key).onConfigurationChanged();
        }
    }

    /**
     * Only buttons that report themselves invalid are marked with an error.
     */
    public void setErrorStatus() {
        for (FieldOption op : this.field.options) {
            CheckBoxFieldButton box = (CheckBoxFieldButton) op.view;
            if (!box.isValid()) {
                box.setErrorStatus();
            }
        }
    }

    public void setCheckOnForOptionName(boolean newValue, String optionName) {
        for (FieldOption option : this.field.options) {
            // Every option with this name and a checkbox view is set; a name that matches no
            // option changes nothing.
            if (!option.name.equals(optionName) || !(option.view instanceof CheckBoxFieldButton)) {
                continue;
            }
            CheckBoxFieldButton btn = (CheckBoxFieldButton) option.view;
            btn.setChecked(newValue);
        }
    }

    public CheckBoxFieldButton getCheckbox() {
        return checkbox;
    }

    /**
     * True as soon as one button is checked; with no options it returns false.
     */
    public boolean isValid() {
        for (String key : optionFields.keySet()) {
            if (optionFields.get(key).isChecked()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each button must pass its own isValid check; with no options it returns true.
     */
    public boolean allSelected() {
        for (String key : optionFields.keySet()) {
            if (!optionFields.get(key).isValid()) {
                return false;
            }
        }
        return true;
    }
}
