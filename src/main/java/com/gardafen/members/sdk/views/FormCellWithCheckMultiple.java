/*
 * Shows a check cell that, once checked, lists one or more free-text responses stacked under the
 * cell's bottom border, with an "Add new" label below the last response and a remove label on each
 * response while more than one exists. Responses are placed by hand-computed top margins, using
 * each response's measured height, rather than by chaining layout rules, so adding or removing a
 * response must shift the margins of the others. When the field has the family-history option,
 * each response gets a relationship dropdown that sits at the same height and is linked to it by a
 * view tag. Field text is parsed into responses when the cell is built, and getFieldValue turns
 * the responses back into text.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FormCellWithCheckMultiple extends
        FormCellWithCheck {

    /** The list of added response fields. */
    private List<FormTextFieldContainer> addedFields;

    /** The horizontal margin for text fields. */
    private int horizontalMargin;

    /** The view button to add a new response field. */
    private FormTextLabel addButton;

    /** The last view border. */
    private View lastViewBorder;

    /**
     * Instantiates a new form cell with check multiple.
     * 
     * @param activity
     *            The main activity
     * @param field
     *            The field object
     */
    public FormCellWithCheckMultiple(final MainActivity activity,
            final Field field) {
        // The add label and its border are added before any response is built, so
        // handleAddNewButton can later position the label below the last response.
        super(activity, field);
        addedFields = new ArrayList<FormTextFieldContainer>();
        horizontalMargin = activity.pixDimen(R.dimen.gardafen_general_horizontal_margin);

        /* Add new response button. */
        Field addNewResponseField = new Field();
        addNewResponseField.params.add("TDFieldOptionBold");
        addNewResponseField.params.add("TDFieldOptionAdjustIcon");
        addNewResponseField.name = "addNewResponse";
        addNewResponseField.title = "Add new";
        addNewResponseField.type = "text";
        addNewResponseField.color = "green";
        addNewResponseField.image = "icn-add-white";
        addNewResponseField.clickActionListener = new ClickActionListener() {
            /** {@inheritDoc} */
            @Override
            public void onFieldClicked(final Field f) {
                addResponseField();
            }
        };
        addButton = new FormTextLabel(activity, addNewResponseField);
        addButton.setVisibility(View.GONE);
        addView(addButton);

        // Needs addButton to exist already, because it gives the label the id that the border's
        // layout rule refers to.
        addLastViewBorder();

        /* Add fields with the text values if any. */
        setUpResponseFields(field.text);
        // After field.text has been parsed into response views, it is emptied, so from then on the
        // responses live only in those views.
        field.text = "";

        updateTitleLabel();

        checkButton
                .setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Adds the last view border.
     */
    private void addLastViewBorder() {
        // The id lets the separator's BELOW rule refer to the add label.
        addButton.setId(R.id.cell_multi_add_button_key);
        RelativeLayout.LayoutParams params = null;
        lastViewBorder = new View(mainAct);
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen.gardafen_general_separator));
        params.addRule(RelativeLayout.BELOW, addButton.getId());
        lastViewBorder.setLayoutParams(params);
        lastViewBorder
                .setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        lastViewBorder.setVisibility(View.INVISIBLE);
        addView(lastViewBorder);
    }

    /**
     * Adds the response field.
     */
    private void addResponseField() {
        // A new response is refused while any current response or its relationship field is
        // invalid; isValid also marks those fields with an error.
        if (!isValid()) {
            return;
        }
        /* Add a remove button if its the second text field added. */
        if (addedFields.size() == 1) {
            removeButtonForField(addedFields.get(0));
        }
        FormTextFieldContainer textField = addResponseFieldWithValue("");
        // Focuses the new empty response and asks for the soft keyboard, so the user can type
        // straight away.
        textField.editTextView.requestFocus();
        ((InputMethodManager) mainAct.getSystemService(
                Context.INPUT_METHOD_SERVICE))
                .showSoftInput(textField.editTextView, InputMethodManager.SHOW_IMPLICIT);
        handleAddNewButton();
    }

    /**
     * Adds the remove button for field.
     * 
     * @param field
     *            the field
     */
    private void removeButtonForField(final FormTextFieldContainer field) {
        // The remove label is kept in a view tag. If the field already has one, it is only made
        // visible again, so repeated calls never stack duplicate rows.
        if (field.getTag(R.id.cell_multi_remove_button_key) != null) {
            ((View) field.getTag(R.id.cell_multi_remove_button_key))
                    .setVisibility(View.VISIBLE);
        } else {

            /* Remove response button. */
            Field removeButtonField = new Field();
            removeButtonField.params.add("TDFieldOptionBold");
            removeButtonField.params.add("TDFieldOptionAdjustIcon");
            removeButtonField.name = "remove_field";
            removeButtonField.title = "Remove";
            removeButtonField.type = "text";
            removeButtonField.color = "red";
            removeButtonField.image = "icn-close-white";
            removeButtonField.clickActionListener = new ClickActionListener() {
                /** {@inheritDoc} */
                @Override
                public void onFieldClicked(final Field f) {
                    removeResponseField(field);
                }
            };
            FormTextLabel remove = new FormTextLabel(mainAct, removeButtonField);

            // Builds a full-width row with the remove label aligned right, inserts it as the first
            // child of the response container, and moves the container's label into that row so
            // both share one line.
            RelativeLayout container = new RelativeLayout(mainAct);
            container.setId(R.id.gardafen_cell_multiple_relative_layout);
            container.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            RelativeLayout.LayoutParams removeViewPrams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            removeViewPrams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            remove.setLayoutParams(removeViewPrams);
            container.addView(remove);
            field.addView(container, 0);

            // Storing the label in the tag lets the early branch above, and removeResponseField,
            // find it again.
            field.setTag(R.id.cell_multi_remove_button_key, remove);

            FormTextLabelTextView child = field.labelView;
            if (child != null) {
                field.removeView(child);
                container.addView(field.labelView);
            }
        }
    }

    /**
     * Removes the response field.
     * 
     * @param field the field
     */
    private void removeResponseField(final FormTextFieldContainer field) {
        Misc.hideSoftKeyboard(mainAct);
        // index is -1 when the container is no longer a child, and then no views are touched. The
        // container is still dropped from addedFields below.
        int index = indexOfChild(field);
        if (index != -1) {
            
            // Counts the children from this field to the end. When the field is the last child, no
            // other child needs moving.
            int childCount = getChildCount() - index;
            if (childCount != 1) {
                for (int i = index + 1; i < getChildCount(); i++) {
                    // Each later child moves up by the removed field's measured height plus one
                    // padding, the same amount addResponseFieldWithValue added per field. For
                    // example, with 8 px padding and 40 px fields, a margin of 104 becomes 56.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                            getChildAt(i).getLayoutParams();
                    params.topMargin = params.topMargin
                            - mainAct.pixDimen(R.dimen.gardafen_text_field_bottom_padding)
                            - field.getMeasuredHeight();
                }
            }
            removeView(field);
            // The relationship dropdown linked to this response is a separate child of the cell,
            // so it has to be removed as well.
            removeFamilyField(field);
        }

        if (addedFields.contains(field)) {
            addedFields.remove(field);
        }

        // Back down to a single response, its remove label is hidden, so the last response can
        // only be cleared through the check button.
        if (addedFields.size() == 1) {
            FormTextFieldContainer textField = addedFields.get(0);
            View view = (FormTextLabel) textField
                    .getTag(R.id.cell_multi_remove_button_key);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes the family field.
     * 
     * @param field
     *            the field
     */
    private void removeFamilyField(final FormTextFieldContainer field) {
        /* Remove family field as well. */
        Object tagObj = field
                .getTag(R.id.cell_multi_family_field_key);
        // Does nothing when no relationship field is linked, or when it has already been removed
        // from the cell.
        if (tagObj != null && tagObj instanceof FormTextFieldContainer) {
            FormTextFieldContainer textField = (FormTextFieldContainer) tagObj;
            if (indexOfChild(textField) != -1) {
                removeView(textField);
            }
        }
    }

    /**
     * Validates all response fields and their family fields, flagging every
     * invalid one.
     *
     * @return true if all fields are valid
     */
    public boolean isValid() {
        checkButton.isSelected();
        boolean valid = true;
        for (FormTextFieldContainer field : addedFields) {
            if (!field.isValid()) {
                field.setErrorStatus();
                valid = false;
            }
            Object tagObj = field
                    .getTag(R.id.cell_multi_family_field_key);
            if (tagObj != null && tagObj instanceof FormTextFieldContainer) {
                FormTextFieldContainer textField = (FormTextFieldContainer) tagObj;
                if (!textField.isValid()) {
                    textField.setErrorStatus();
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * Sets up response/family fields from an input string. Separates responses
     * by '|' and family fields by '/'.
     * 
     * @param text
     *            the text
     */
    private void setUpResponseFields(final String text) {
        String[] strings;
        // With empty text the cell stays unchecked and no response is created.
        if (text.isEmpty()) {
            return;
        }
        checkButton.setSelected(true);
        checkButton.setImageResource(R.drawable.icn_ok);
        // Each '|'-separated piece becomes one response. For example, "A|B" gives two responses,
        // and each piece is split further on '/' when the family option is set.
        strings = text.split("\\|");
        for (int i = 0; i < strings.length; i++) {
            addResponseFieldWithValue(strings[i]);
        }
        handleAddNewButton();
        // Responses after the first get their remove label while being created. The first only
        // gets one here, once it is known that more than one exists.
        if (addedFields.size() > 1) {
            removeButtonForField(addedFields.get(0));
        }
    }

    /**
     * Helper method that updates the margin for add new button and handles
     * hiding or showing it.
     */
    private void handleAddNewButton() {
        if (addedFields.size() == 0) {
            addButton.setVisibility(View.GONE);
            // The separator is shown or hidden only for fields with the is-last option. Otherwise
            // its initial INVISIBLE state is left as it is.
            if (field.params.contains("TDFieldOptionIsLast")) {
                lastViewBorder.setVisibility(View.INVISIBLE);
            }
        } else {
            addButton.setVisibility(View.VISIBLE);
            if (field.params.contains("TDFieldOptionIsLast")) {
                lastViewBorder.setVisibility(View.VISIBLE);
            }
            FormTextFieldContainer lastField = addedFields
                    .get(addedFields.size() - 1);
            // Gives the current last response a known id, so the add label can be anchored BELOW
            // it, with padding above and below and right alignment.
            lastField.setId(R.id.cell_multi_row_last);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    addButton.getLayoutParams();
            params.topMargin = mainAct
                    .pixDimen(R.dimen.gardafen_text_field_bottom_padding);
            params.rightMargin = horizontalMargin;
            params.bottomMargin = mainAct
                    .pixDimen(R.dimen.gardafen_text_field_bottom_padding);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.BELOW, lastField.getId());
        }
    }

    /**
     * Adds the response field with a text value.
     * 
     * @param value
     *            the text value
     * @return the added field
     */
    private FormTextFieldContainer addResponseFieldWithValue(final String value) {
        String responseText = value;
        String familyFieldText = "";
        FormTextFieldContainer textField;
        if (field.params.contains("TDFieldOptionIsFamilyHistory")
                && !responseText.isEmpty()) {

            // With the family option, the value is split on '/', keeping empty parts because of
            // the -1 limit. For example, "Asthma/Mother" gives response "Asthma" and relationship
            // "Mother". Any other count of parts, such as plain "Asthma", moves the first part
            // into the relationship and leaves the response empty.
            String[] strings = responseText.split("\\/", -1);
            if (strings.length == 2) {
                responseText = strings[0];
                familyFieldText = strings[1];
            } else if (strings.length > 0) {
                familyFieldText = strings[0];
                responseText = "";
            }

        }
        textField = new FormTextFieldContainer(mainAct, responseText,
                field.placeholder);
        textField.setImportantForAccessibility(
                IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
            // The response is sized to two thirds, leaving room for the one-third relationship
            // dropdown on the same line.
            textField.field.params.add("TDFieldOptionTwoThirdsSize");
        }

        // Stacks the new field below the existing ones: one padding, plus each existing field's
        // measured height and one more padding. With 8 px padding and 40 px fields, this gives
        // margins of 8, then 56, then 104.
        int topMargin = mainAct.pixDimen(R.dimen.gardafen_text_field_bottom_padding);
        if (addedFields.size() > 0) {
            for (View field : addedFields) {
                topMargin += field.getMeasuredHeight()
                        + mainAct.pixDimen(R.dimen.gardafen_text_field_bottom_padding);
            }
        }

        addView(textField);

        LinearLayout familyField = null;

        if (field.params.contains("TDFieldOptionIsFamilyHistory")) {
            familyField = familyTextFieldWithValue(familyFieldText);
            familyField.setImportantForAccessibility(
                    IMPORTANT_FOR_ACCESSIBILITY_YES);
            addView(familyField);
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) familyField
                            .getLayoutParams();
            // The relationship field gets the same top margin as its response and a left margin,
            // while the response is aligned right, so the two share one row.
            params.topMargin = topMargin;
            params.leftMargin = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
            if (bottomBorder != null) {
                params.addRule(RelativeLayout.BELOW, bottomBorder.getId());
            }
            textField.setTag(R.id.cell_multi_family_field_key,
                    familyField);
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textField
                .getLayoutParams();
        params.topMargin = topMargin;
        params.leftMargin = params.rightMargin = horizontalMargin;
        if (bottomBorder != null) {
            params.addRule(RelativeLayout.BELOW, bottomBorder.getId());
        }
        if (familyField != null) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        // The field is measured right away at full screen width with unlimited height. Later calls
        // read getMeasuredHeight before a layout pass has run, and this measurement is what they
        // read.
        textField.measure(MeasureSpec.makeMeasureSpec(
                (getResources().getDisplayMetrics().widthPixels),
                MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Every response after the first gets a remove label as soon as it is created.
        if (addedFields.size() != 0) {
            removeButtonForField(textField);
        }

        // The keyboard shows a Done action for every response.
        textField.editTextView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        addedFields.add(textField);
        return textField;
    }

    /**
     * Creates a family response field with a text value.
     * 
     * @param value
     *            the text value
     * @return the form text field container
     */
    private FormTextFieldContainer familyTextFieldWithValue(
            final String value) {
        Field familyField = new Field();
        familyField.name = "additionalRelationship";
        familyField.type = "formTextField";
        familyField.title = "Relationship";
        familyField.params.add("TDFieldOptionThirdSize");
        // The dropdown offers the cell's own options, and selection below matches on their text.
        familyField.options = field.options;
        FormTextFieldContainer textField = new FormTextFieldContainer(mainAct, null,
                familyField);
        // Only when all four child views exist: takes away the down arrow's left margin, moves the
        // error view left by the same amount, narrows the status container to match, and clears
        // the dropdown's padding.
        if (textField.downArrow != null && textField.statusContainer != null
                && textField.dropDown != null && textField.errorView != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textField.downArrow
                    .getLayoutParams();
            int leftMargin = params.leftMargin;
            params.leftMargin = 0;
            params = (FrameLayout.LayoutParams) textField.errorView
                    .getLayoutParams();
            params.leftMargin = params.leftMargin - leftMargin;
            LinearLayout.LayoutParams linParams = (LinearLayout.LayoutParams)
                    textField.statusContainer.getLayoutParams();
            linParams.width = linParams.width - leftMargin;
            textField.dropDown.setPadding(0, 0, 0, 0);
        }
        // Selects the first option whose text equals the value. When nothing matches, for example
        // an empty value, nothing is selected.
        for (int i = 0; i < field.options.size(); i++) {
            if (field.options.get(i).text.equals(value)) {
                textField.setDropdownSelection(i);
                break;
            }
        }
        return textField;
    }

    /** {@inheritDoc} */
    @Override
    protected void toggleButtonSelection() {
        super.toggleButtonSelection();
        // Checking an empty cell opens a first response (isValid passes when the list is empty).
        // Unchecking a cell that has responses removes all of them.
        if (addedFields.size() == 0) {
            addResponseField();
        } else {
            removeAllResponseFields();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void toggleButtonSelectionWithOptions() {
        // When responses exist, they are cleared and the check button is reset by hand, without
        // calling the parent's toggle.
        if (addedFields.size() == 0) {
            toggleButtonSelection();
        } else {
            removeAllResponseFields();
            checkButton.setImageResource(android.R.color.transparent);
            checkButton.setSelected(false);
        }
    }

    /**
     * Removes all the response fields.
     */
    private void removeAllResponseFields() {
        Misc.hideSoftKeyboard(mainAct);
        // Each response's relationship field is removed too, and removal is skipped for any
        // container that is no longer a child.
        for (FormTextFieldContainer field : addedFields) {
            removeFamilyField(field);
            if (indexOfChild(field) != -1) {
                removeView(field);
            }
        }
        // With the list empty, handleAddNewButton keeps the add label gone and hides the separator
        // for last fields.
        addedFields.clear();
        addButton.setVisibility(View.GONE);
        handleAddNewButton();
    }

    /** {@inheritDoc} */
    @Override
    public HashMap<String, Object> getFieldValue() {

        /*
         * Check if this field has any options If it does, mark the
         * correspondent option selected if the cell is checked, Or mark the
         * None option as selected. If not, just perform as a simple check
         * cell
         */
        for (FieldOption option : field.options) {
            // Only ever sets selected to true. When checked, the first option with non-empty text
            // is marked and the loop stops. When unchecked, every option with empty text is
            // marked.
            if (!option.text.isEmpty()) {
                if (checkButton.isSelected()) {
                    option.selected = true;
                    break;
                }
            } else if (!checkButton.isSelected()) {
                option.selected = true;
            }
        }

        HashMap<String, Object> fieldvalues = super.getFieldValue();
        String responses = "";
        // Joins the responses with '|' and appends "/relationship" to each response when the
        // family option is set. For example, two responses give "Asthma/Mother|Diabetes/Father",
        // which setUpResponseFields can parse back.
        for (int i = 0; i < addedFields.size(); i++) {
            FormTextFieldContainer textField = addedFields.get(i);
            if (i != 0) {
                responses += "|";
            }

            String familyResponse = "";
            Object tagObj;
            if (field.params
                    .contains("TDFieldOptionIsFamilyHistory")
                    && (tagObj = textField
                            .getTag(R.id.cell_multi_family_field_key)) != null
                    && tagObj instanceof FormTextFieldContainer) {
                FormTextFieldContainer family = (FormTextFieldContainer) tagObj;
                familyResponse = "/" + family.text;
            }
            responses += textField.getFieldValue() + familyResponse;
        }
        // The key is the field name with "_ids" replaced by "s". For example, "condition_ids"
        // becomes "conditions".
        fieldvalues.put(field.name.replace("_ids", "s"), responses);
        return fieldvalues;
    }

    /**
     * Passes the configuration change on to child field handlers.
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        // Passes the change on to any direct child that handles field values, such as the response
        // containers.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof FieldValueHandler) {
                FieldValueHandler view = (FieldValueHandler) child;
                view.onConfigurationChanged();
            }
        }
    }
}
