/*
 * Shows a field as a titled row with a square check button on the right, a thin separator between
 * the two, and borders above and below. The field's params choose one of three modes. In plain
 * mode the button toggles between the "Y" option and the rest. In the family-history and
 * includes-options modes, checking opens a dialog of radio buttons, and the chosen option's text
 * becomes field.text and is shown under the title. Selection lives in the FieldOption.selected
 * flags. getFieldValue reads the first selected option into a map, and setFieldValue finds an
 * option by value and restores the flags, field.text and the button icon. The cell itself is the
 * accessibility target and passes TalkBack taps on to the button.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FormCellWithCheck extends FormCellBase {

    /**
     * Set by the family-history option. It selects the dialog mode with a fixed question and a
     * "Relationship:" line under the title.
     */
    private boolean isFamilyHistory;
    /**
     * Set by the includes-options option. It selects the dialog mode, where the field placeholder
     * is used as the dialog title.
     */
    private boolean hasOptions = false;

    public FormCellWithCheck(MainActivity mainAct, Field field) {
        super(mainAct, field);

        if (field.params.contains("TDFieldOptionIsFamilyHistory") ) {
            isFamilyHistory = true;
        }
        if (field.params.contains("TDFieldOptionIncludesOptions") ) {
            hasOptions = true;
        }
        // Layout parameters
        setLayoutParams();

        // Check button
        checkButton = new CheckButtonImageView(mainAct);
        // The button is created before addTitleLabel so that the title can be placed to its left
        // by this id.
        checkButton.setId(R.id.cell_check_button);

        // Cleared here and turned back on further down, once the children are hidden from
        // accessibility.
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        addTitleLabel();
        // Only a non-empty title is restyled through updateTitleLabel; an empty title keeps the
        // plain label built by addTitleLabel.
        if (getField().title.isEmpty() == false ) {
            updateTitleLabel();
            if ( isFamilyHistory || hasOptions ) {
                titleLabel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }

        // Layout parameters
        final int buttonWidth = getResources().getDimensionPixelSize(R.dimen.gardafen_cell_height);

        RelativeLayout.LayoutParams params;
        params = new RelativeLayout.LayoutParams(buttonWidth, buttonWidth);
        checkButton.setBackgroundColor(getResources().getColor(R.color.textFieldBackgroundColor));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The button's top and bottom follow the title label, so the button grows when a second
        // line appears under the title.
        if (titleLabel != null) {
            params.addRule(RelativeLayout.ALIGN_TOP, titleLabel.getId());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, titleLabel.getId());
            if (!ApiInstance.isAutomatedTesting)
                checkButton.setContentDescription(titleLabel.getText());
        }
        checkButton.setLayoutParams(params);
        checkButton.setColorFilter(Color.BLACK);
        checkButton.setScaleType(ImageView.ScaleType.CENTER);
        addView(checkButton);

        // draw a separator between checkbox button and title label
        final View separator = new View(mainAct);
        // A separator of cell height, drawn on the button's left edge.
        params = new RelativeLayout.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.gardafen_general_separator), mainAct.pixDimen(R.dimen.gardafen_cell_height));
        params.addRule(RelativeLayout.ALIGN_LEFT, checkButton.getId());
        if (titleLabel != null) {
            params.addRule(RelativeLayout.ALIGN_TOP, titleLabel.getId());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, titleLabel.getId());
        }
        separator.setLayoutParams(params);
        separator.setBackgroundColor(getResources().getColor(R.color.secondaryGrayColor));
        addView(separator);

        // Both borders are added after the title label because the bottom border aligns to its id.
        addTopBorder();
        addBottomBorder();

        //check the current state
        for (final FieldOption fo:field.options) {
            // The cell starts checked only if an option named "Y" has text equal to field.text;
            // otherwise the button stays blank and unselected.
            if (fo.text.equals(field.text) && fo.name.equals("Y")) {
                checkButton.setImageResource(R.drawable.icn_ok);
                checkButton.setSelected(true);
            }
        }

        // The option modes open the dialog when checked, while plain mode flips the state
        // directly.
        if ( isFamilyHistory || hasOptions ) {
            checkButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    toggleButtonSelectionWithOptions();
                }
            });
        } else  {
            // Set listener for check button
            checkButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    toggleButtonSelection();
                }
            });
        }

        // Hiding the children from accessibility makes the whole cell read and activate as a
        // single item.
        checkButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        titleLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        checkButton.setLabelFor(this.getId());


        // Taps on the cell body act on the button only while TalkBack runs; otherwise only a tap
        // on the button toggles it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApiInstance.isTalkbackEnabled()) {
                    checkButton.callOnClick();
                }
            }
        });
    }

    /**
     * Opens the activity's options dialog, sets its title for the current mode, and fills its
     * radio group with one button per option. A choice is committed inside the radio click, so
     * cancelling leaves field.text, the flags and the button unchanged.
     */
    protected void showOptions() {
        final Dialog dialog = mainAct.createOptionsDialog();

        dialog.show();
        TextView tv = (TextView) dialog.findViewById(R.id.dialog_title); {
            if ( isFamilyHistory)
                tv.setText("Who has " + getField().title + " history in your family?");
            else if ( hasOptions) {
                // The placeholder may contain %@ slots for the lower-cased title. For example,
                // "Choose %@ type" with the title "Diet" gives "Choose diet type". Without a
                // placeholder the dialog keeps its default title.
                if (getField().placeholder != null && getField().placeholder.isEmpty() == false ) {
                    tv.setText((getField().placeholder.contains("%@"))
                            ? getField().placeholder.replace("%@", getField().title.toLowerCase(Locale.ENGLISH)) : getField().placeholder);
                }
            }
        }


        TextView cancel = (TextView) dialog.findViewById(R.id.dialog_cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mainAct.dismissOptionsDialog();
            }
        });
        final RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.dialog_radio_group);

        for (final FieldOption fo:field.options) {
            // Options with empty text are left out; toggleButtonSelectionWithOptions marks such
            // options as selected when the button is unchecked.
            if (fo.text.equals(""))
                continue;
            final RadioButton rb = Misc.createRadioButton(mainAct);
            rb.setText(fo.text);
            rb.setTextColor(getResources().getColor(R.color.dialog_button_text));

            rb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing an option stores its text, redraws the title with it, checks the
                    // button and leaves this option as the only selected one before the dialog
                    // closes.
                    field.text = fo.text;
                    updateTitleLabel();
                    rb.setChecked(true);
                    checkButton.setImageResource(R.drawable.icn_ok);
                    checkButton.setSelected(true);
                    for (final FieldOption fo:field.options) {
                        fo.selected = false;
                    }

                    fo.selected = true;
                    mainAct.dismissOptionsDialog();
                }
            });
            rg.addView(rb);
            // Options that are already selected show as checked when the dialog opens.
            if (fo.selected)
                rb.setChecked(true);
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
              // Nothing happens under automated testing. With TalkBack on, the button's
              // description is refreshed from the new title and focus is announced.
              if (ApiInstance.isAutomatedTesting) {
               } else if (ApiInstance.isTalkbackEnabled()) {
                    checkButton.setContentDescription(titleLabel.getText());
                    checkButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    checkButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        });

    }

    /**
     * If the button is unchecked, this opens the dialog and leaves the checking to the radio
     * click. If it is checked, it clears field.text and the icon and marks only the options with
     * empty text as selected, so getFieldValue then reports that option's value.
     */
    protected void toggleButtonSelectionWithOptions() {
        if (!checkButton.isSelected()) {
                showOptions();

        } else {
            field.text = "";
            // change icon + selected state
            checkButton.setImageResource(android.R.color.transparent);
            checkButton.setSelected(false);
         // Update "selected" state for each field
            for (final FieldOption fo : field.options) {
                if (fo.text.equals("")) {
                    fo.selected = true;
                } else {
                    fo.selected = false;
                }
            }
            updateTitleLabel();
        }
    }

    /**
     * Builds the title as upper-case text in the body typeface. When field.text is set in an
     * option mode, a second, lighter line follows. For example, the title "Asthma" with the text
     * "Mother" in family-history mode shows "ASTHMA" over "Relationship: Mother".
     */
    protected void updateTitleLabel() {
        if (titleLabel == null) {
            return;
        }

        // toUpperCase here uses the device's default locale.
        final SpannableStringBuilder builder = new SpannableStringBuilder(field.title.toUpperCase());
         builder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!field.text.isEmpty() &&  isFamilyHistory) {
            final int length = builder.length();
            final String span = "\nRelationship: " + field.text;
             builder.append(span);
            builder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inLight().getTypeface()), length, length + span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else if (!field.text.isEmpty() &&  hasOptions) {
            final int length = builder.length();
            final String span = "\n" +  field.text;
            builder.append(span);
            builder.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().inLight().getTypeface()), length, length + span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        TDFont.setFont(titleLabel, TDFonts.formCellSubtitleFont());
        titleLabel.setText(builder);

    }

    /**
     * Toggles the button in plain mode. Checking selects only the "Y" option, and unchecking
     * selects every other option, of which getFieldValue then reports the first. Each change is
     * spoken to accessibility services.
     */
    protected void toggleButtonSelection() {

        // Check
        if (!checkButton.isSelected()) {

            // change icon + selected state
            checkButton.setImageResource(R.drawable.icn_ok);
            checkButton.setSelected(true);
            // Update "selected" state for each field
            for (final FieldOption fo:field.options) {
                if (fo.name.equals("Y"))
                    fo.selected = true;
                else
                    fo.selected = false;
            }

            this.announceForAccessibility(field.title + " checked");
            // Uncheck
        } else {

            // change icon and selected state
            checkButton.setImageResource(android.R.color.transparent);
            checkButton.setSelected(false);
            // Update selected state for each field
            for (final FieldOption fo:field.options) {
                if (fo.name.equals("Y"))
                    fo.selected = false;
                else
                    fo.selected = true;

            }
            this.announceForAccessibility(field.title + " not checked");

        }

    }

    /**
     * @return the first selected option's value, keyed by the field name and by the
     * field name with "_ids" replaced by "s"
     */
    @Override
    public HashMap <String, Object> getFieldValue() {

        // Only the first selected option is reported; if no option is selected, the map is empty.
        final HashMap <String, Object> hm = new HashMap <String, Object>();

        for (final FieldOption fo : field.options) {
            if (fo.selected) {
                // For example, "relative_ids" becomes "relatives". If the name has no "_ids", both
                // keys are the same, and the key keeps the option value.
                String fieldName = field.name.replace("_ids", "s");
                hm.put(field.name, fo.value);
                // A bracketed value is split at its first comma into a two-item list that replaces
                // the plain string. For example, "[12,34]" gives ["12","34"], and "[1,2,3]" gives
                // ["1","2,3"].
                if (fo.value.contains("[")) {
                    final ArrayList <String> optFields = new ArrayList <String>();
                    optFields.add(fo.value.substring(1, fo.value.indexOf(",")));
                    optFields.add(fo.value.substring(fo.value.indexOf(",") + 1, fo.value.length() - 1));
                    hm.put(field.name, optFields);
                }

                // In includes-options mode the derived key carries the same value or list. In
                // other modes, a name containing "_ids" gives the derived key the option text
                // instead.
                if (field.params.contains("TDFieldOptionIncludesOptions")) {
                    hm.put(fieldName, fo.value);
                    if (fo.value.contains("[")) {
                        final ArrayList <String> optFields = new ArrayList <String>();
                        optFields.add(fo.value.substring(1, fo.value.indexOf(",")));
                        optFields.add(fo.value.substring(fo.value.indexOf(",") + 1, fo.value.length() - 1));
                        hm.put(fieldName, optFields);
                    }
                } else if (!fieldName.equals(field.name))
                    hm.put(fieldName, fo.text);
                break;
            }
        }

        return hm;
    }

    @Override
    public void setFieldValue(final Object fieldValueObject) {
        // Anything other than a map, or a map without this field's name, leaves the cell
        // unchanged.
        if (!(fieldValueObject instanceof HashMap))
            return;

        final HashMap <String, Object> fieldValueMap = (HashMap <String, Object>) fieldValueObject;
        final Object fieldValue = fieldValueMap.get(field.name);
        if (fieldValue == null) {
            return;
        }

        String value = "";

        // A list is joined back into the bracketed form that getFieldValue splits, so ["12","34"]
        // becomes "[12,34]"; items that are not strings are skipped.
        if (fieldValue instanceof ArrayList<?>) {
            final ArrayList<Object> list = (ArrayList<Object>) fieldValue;
            value = "[";
            for (int i = 0; i < list.size(); i++) {
                final Object fieldObject = list.get(i);
                if (fieldObject instanceof String) {
                    final String fieldString = (String) fieldObject;
                    value += fieldString;
                    if (i != list.size() - 1) {
                        value += ",";
                    }
                }
            }
            value += "]";
        } else if (fieldValue instanceof String) {
            value = (String) fieldValue;
        } else
            return;

        // The first option whose value matches is applied; if no option matches, nothing changes.
        for (final FieldOption fo : field.options) {

            if (fo.value.equals(value)) {
                // In the option modes, the matched option's text becomes field.text and is shown
                // under the title.
                if (field.params.contains("TDFieldOptionIncludesOptions") || field.params.contains("TDFieldOptionIsFamilyHistory") )  {
                    field.text = fo.text;
                    if (field.params.contains("TDFieldOptionIsFamilyHistory") )
                        updateTitleLabel();
                    else if (field.params.contains("TDFieldOptionIncludesOptions"))
                        updateTitleLabel();
                }
                // The checked state follows field.text. In plain mode, text is not set here, so
                // the state follows whether the matched option is the "Y" option.
                boolean checked = (isFamilyHistory || hasOptions) ? field.text.length() > 0 : fo.name.equals("Y");
                checkButton.setSelected(checked);
                if (checked) {
                    checkButton.setImageResource(R.drawable.icn_ok);
                    checkButton.setSelected(true);
                } else {
                    checkButton.setImageResource(android.R.color.transparent);
                    checkButton.setSelected(false);
                }

                for (final FieldOption fo1 : field.options) {
                    // With options or family history, selection is by text equality, so options
                    // with equal text are all selected.
                    fo1.selected = (isFamilyHistory || hasOptions) ? field.text.equals(fo1.text) : fo1 == fo;
                }
                break;
            }
        }

    }
}
