/*
 * Builds a vertical field with an optional title label and a container of fixed option rows,
 * separated by thin lines. The sortedOptions list holds the current order and is the only state
 * that reordering changes. The constructor seeds it from the options and from field.text, and only
 * then builds one row per position. A tap on an arrow moves an option in sortedOptions, and
 * updateRows rebinds every row to the option now at its index. getFieldValue and setFieldValue
 * read and rewrite the same list.
 */
package com.gardafen.members.sdk.views;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import java.util.List;

/**
 * Field that lets the member put the field's options in order of preference. Each option is a
 * numbered row with buttons that move it one place up or down. The value is the list of option
 * names in the chosen order. The starting order comes from field.text ("|"-separated option
 * names, as setFieldValue takes them) or else is the order of the options.
 */
public final class FormSortedList extends LinearLayout implements FieldValueHandler {

    private final MainActivity mainAct;
    private final Field field;

    private FormTextLabelTextView labelView;
    private final LinearLayout rowsContainer;
    /**
     * Current order of the options. applyOrder and moveOption only rearrange it and never add or
     * drop an option, so its size stays equal to the row count.
     */
    private final ArrayList<FieldOption> sortedOptions = new ArrayList<>();
    /**
     * Index-aligned with sortedOptions. Row i always shows sortedOptions.get(i).
     */
    private final ArrayList<SortedListRow> rows = new ArrayList<>();

    /**
     * vc is the screen's controller, as for the other form fields; this field does not need it.
     */
    public FormSortedList(MainActivity mainAct, Field field, BaseViewController vc) {
        super(mainAct);
        this.mainAct = mainAct;
        this.field = field;
        field.view = this;

        setOrientation(VERTICAL);

        int margin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        float density = getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Padding is in dp; margin and topMargin are pixels, as in the other form fields.
        params.setMargins(
                Math.round(field.padding.left * density) + margin,
                Math.round(field.padding.top * density) + field.topMargin,
                Math.round(field.padding.right * density) + margin,
                Math.round(field.padding.bottom * density));
        setLayoutParams(params);

        // labelView stays null when the title is empty or hidden, which onConfigurationChanged
        // checks before touching it.
        if (!field.title.isEmpty() && !field.params.contains("TDFieldOptionHideTitle")) {
            labelView = new FormTextLabelTextView(mainAct);
            labelView.setText(field.title);
            labelView.setTextColor(ColorUtils.colorForColorString(mainAct, "darkGray"));
            TDFont.setFont(labelView, TDFonts.fieldTitleLabelFont());
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_title_bottom_margin);
            addView(labelView, lp);
        }

        rowsContainer = new LinearLayout(mainAct);
        rowsContainer.setOrientation(VERTICAL);
        addView(rowsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Ordering must finish before buildRows, because binding reads sortedOptions. For example,
        // options A, B, C with field.text "C|A" become C, A, B.
        sortedOptions.addAll(field.options);
        if (field.text != null && !field.text.isEmpty()) {
            applyOrder(splitNames(field.text));
        }
        buildRows();
    }

    // region Ordering

    private static List<String> splitNames(String text) {
        ArrayList<String> names = new ArrayList<>();
        // The pipe is escaped because "|" alone is regex alternation. Empty pieces, as in "A||B"
        // or a leading "|", are dropped.
        for (String name : text.split("\\|")) {
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    private static String optionKey(FieldOption option) {
        // The same key is used for matching names and for the field value. An option with an empty
        // name is matched and reported by its text.
        return option.name.isEmpty() ? option.text : option.name;
    }

    /**
     * Puts the named options first, in the given order; unknown names are skipped and options not
     * named keep their relative order after them.
     */
    private void applyOrder(List<String> names) {
        ArrayList<FieldOption> ordered = new ArrayList<>();
        ArrayList<FieldOption> rest = new ArrayList<>(sortedOptions);
        // Each name takes the first matching option still in rest, so a repeated name matches
        // nothing the second time. For example, names B, X, B over A, B, C give B, then A, C.
        for (String name : names) {
            for (FieldOption option : rest) {
                if (optionKey(option).equals(name)) {
                    ordered.add(option);
                    // The break right after the removal ends the iteration over rest, so the list
                    // is not iterated again after being changed.
                    rest.remove(option);
                    break;
                }
            }
        }
        ordered.addAll(rest);
        sortedOptions.clear();
        sortedOptions.addAll(ordered);
    }

    private void moveOption(int from, int to) {
        // Moves past either end are ignored, for example up from position 0 (to -1) or down from
        // the last position (to size).
        if (from < 0 || to < 0 || from >= sortedOptions.size() || to >= sortedOptions.size()) {
            return;
        }
        // For a move to a neighbouring position, remove-then-insert swaps the two options: [A, B,
        // C] moved 2 to 1 gives [A, B] then [A, C, B].
        FieldOption option = sortedOptions.remove(from);
        sortedOptions.add(to, option);
        updateRows();
        // The spoken position is 1-based, matching the numbers shown in the rows.
        announceForAccessibility(option.text + " moved to position " + (to + 1) + " of " + sortedOptions.size() + ".");
    }

    // endregion Ordering

    // region Rows

    private void buildRows() {
        // Clearing first keeps a repeated call from adding a second set of rows.
        rowsContainer.removeAllViews();
        rows.clear();
        for (int i = 0; i < sortedOptions.size(); i++) {
            // Separators go only between rows, so n options give n - 1 separators.
            if (i > 0) {
                View separator = new View(mainAct);
                separator.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
                rowsContainer.addView(separator, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator)));
            }
            SortedListRow row = new SortedListRow();
            rows.add(row);
            rowsContainer.addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.gardafen_cell_height)));
        }
        // Binding waits until all rows exist, because each row's button state depends on the full
        // option count.
        updateRows();
    }

    /**
     * Rows stay in place; each shows the option now at its position.
     */
    private void updateRows() {
        // Views are not reordered. Only their texts and states change, so the view at each
        // position stays in place while its content moves.
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).bind(i, sortedOptions.get(i));
        }
    }

    /**
     * One position of the list: its number, the option text and the move buttons. The first row
     * cannot move up and the last cannot move down.
     */
    private final class SortedListRow extends LinearLayout {

        private final FormTextLabelTextView positionLabel;
        private final FormTextLabelTextView textLabel;
        private final ImageView upButton;
        private final ImageView downButton;
        /**
         * Set by bind. The click handlers read it at click time, so after a move they act on the
         * row's new option.
         */
        private int position;

        SortedListRow() {
            super(mainAct);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);

            // An empty field.textColor falls back to darkGray.
            int textColor = field.textColor.isEmpty() ? ColorUtils.colorForColorString(mainAct, "darkGray")
                    : ColorUtils.colorForColorString(mainAct, field.textColor);
            int buttonColor = ColorUtils.colorForColorString(mainAct, field.color);
            int buttonSize = getResources().getDimensionPixelSize(R.dimen.gardafen_cell_height);

            positionLabel = new FormTextLabelTextView(mainAct);
            positionLabel.setTextColor(textColor);
            positionLabel.setGravity(Gravity.RIGHT);
            // The labels are hidden from accessibility. The row's content description set in bind
            // reads the number and text as one item.
            positionLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // A fixed number column, 30 dp as in the numbered list, keeps the texts aligned.
            addView(positionLabel, new LayoutParams(Math.round(30 * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT));

            textLabel = new FormTextLabelTextView(mainAct);
            textLabel.setTextColor(textColor);
            textLabel.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LayoutParams textParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            textParams.leftMargin = Math.round(10 * getResources().getDisplayMetrics().density);
            addView(textLabel, textParams);

            upButton = createMoveButton(buttonColor, 0f);
            addView(upButton, new LayoutParams(buttonSize, buttonSize));
            upButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveOption(position, position - 1);
                }
            });

            // Uses the same up-arrow image as the up button, turned 180 degrees.
            downButton = createMoveButton(buttonColor, 180f);
            addView(downButton, new LayoutParams(buttonSize, buttonSize));
            downButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveOption(position, position + 1);
                }
            });

            setFonts();
        }

        private ImageView createMoveButton(int color, float rotation) {
            ImageView button = new ImageView(mainAct);
            button.setImageResource(R.drawable.icn_arrow_up);
            button.setScaleType(ImageView.ScaleType.CENTER);
            button.setColorFilter(color);
            button.setRotation(rotation);
            return button;
        }

        void bind(int position, FieldOption option) {
            this.position = position;
            positionLabel.setText((position + 1) + ".");
            textLabel.setText(option.text);

            // The end buttons are disabled and dimmed to 0.3 alpha. With three options, row 0
            // cannot move up and row 2 cannot move down.
            upButton.setEnabled(position > 0);
            upButton.setAlpha(position > 0 ? 1f : 0.3f);
            downButton.setEnabled(position < sortedOptions.size() - 1);
            downButton.setAlpha(position < sortedOptions.size() - 1 ? 1f : 0.3f);

            upButton.setContentDescription("Move " + option.text + " up");
            downButton.setContentDescription("Move " + option.text + " down");
            setContentDescription((position + 1) + ". " + option.text);
        }

        void setFonts() {
            TDFont.setFont(positionLabel, TDFonts.fieldBodyFont());
            TDFont.setFont(textLabel, TDFonts.fieldBodyFont());
        }
    }

    // endregion Rows

    // region FieldValueHandler

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public int getBottomMargin() {
        // Uses the check box bottom padding dimension.
        return getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_bottom_padding);
    }

    /**
     * The option names (the text of options without a name) in the chosen order.
     */
    @Override
    public Object getFieldValue() {
        // A new list is built on every call, so changing it does not reorder the field.
        ArrayList<String> names = new ArrayList<>();
        for (FieldOption option : sortedOptions) {
            names.add(optionKey(option));
        }
        return names;
    }

    /**
     * Takes a list of option names or a "|"-separated string of them.
     */
    @Override
    public void setFieldValue(Object value) {
        List<String> names;
        // Only a String or a List changes the order. Any other value, including null, leaves the
        // current order as it is.
        if (value instanceof String) {
            names = splitNames((String) value);
        } else if (value instanceof List) {
            names = new ArrayList<>();
            // Null entries are skipped, and the other entries are matched by their toString()
            // text.
            for (Object name : (List<?>) value) {
                if (name != null) {
                    names.add(name.toString());
                }
            }
        } else {
            return;
        }
        applyOrder(names);
        // Rebinding is enough because applyOrder keeps the same options, so the existing rows
        // still fit.
        updateRows();
    }

    @Override
    public void onConfigurationChanged() {
        // Reapplies the fonts to the title and every row.
        if (labelView != null) {
            TDFont.setFont(labelView, TDFonts.fieldTitleLabelFont());
        }
        for (SortedListRow row : rows) {
            row.setFonts();
        }
    }

    // endregion FieldValueHandler
}
