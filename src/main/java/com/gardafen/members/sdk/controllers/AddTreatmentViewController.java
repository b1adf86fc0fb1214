/*
 * Builds a treatment-entry form shown as a modal, optionally prefilled, and hands the entered
 * values back to the dermatology intake screen that opened it. setupScreenWithData first gives
 * each switch field a "Y" default and option, then runs the base setup, wires the footer
 * "addButton" to addButtonTapped, and, when populateDict has entries, pushes those values into the
 * built views and retitles the button. addButtonTapped validates, gathers each view's value into a
 * map, passes the map to the modal delegate when it is a ConsultationDermIntakeViewController,
 * hides the modal and empties populateDict.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.HashMap;

/**
 * The view controller to which a user is presented when adding treatments during a dermatology
 * intake.
 */
public final class AddTreatmentViewController extends BaseViewController
{
    /**
     * A reference to the field that a user clicks to save the information it contains.
     */
    Field addButtonField;

    /**
     * A reference to a data structure holding values that are auto-populated into the form.
     */
    public HashMap<String, String> populateDict;

    /**
     * A reference to a data structure holding medication data.
     */
    public HashMap<String, Object> medicationDict;

    /**
     * {@inheritDoc}
     */
    @Override
    public void setupScreenWithData(Screen screen)
    {
        // Field data is changed here, before the base setup runs; the prefill step further down
        // works on field.view instead.
        for (int i = 0; i < screen.fields.size(); i++)
        {
            Field field = screen.fields.get(i);
            
            // Switch cells default to "Y" and get a matching "Y" option.
            if (field.type.equals("cellWithSwitch"))
            {
                field.text = "Y";

                FieldOption afOption = new FieldOption();
                afOption.field = field;
                afOption.name = "Y";
                afOption.value = "Y";
                afOption.text = "Y";

                field.options.add(afOption);
            }
        }
        
        super.setupScreenWithData(screen);

        // The button is looked up among the footer fields, not the body fields. If it is absent,
        // no click listener is attached, the title is never changed and addButtonTapped skips
        // validation.
        this.addButtonField = Field.getFieldByName(screen.footerFields, "addButton");

        if (this.addButtonField != null)
        {
            this.addButtonField.setOnActionListener(new ClickActionListener()
            {
                @Override
                public void onFieldClicked(Field field)
                {
                    addButtonTapped();
                }
            });
        }

        // Handle auto-population of fields if necessary.
        if (this.populateDict != null && this.populateDict.size() > 0)
        {
            // Only keys that match a field name are applied. Views that are neither text
            // containers nor switch cells are left as they are.
            for (Field field : screen.fields)
            {
                if (this.populateDict.containsKey(field.name))
                {
                    if (field.view instanceof FormTextFieldContainer)
                    {
                        ((FormTextFieldContainer) field.view).setTextValue(this.populateDict.get(field.name));
                    }
                    else if (field.view instanceof FormCellWithSwitch)
                    {
                        // Only the exact strings "YES" or "Y" turn the switch on. Any other value,
                        // such as "N" or "yes", turns it off.
                        if (this.populateDict.get(field.name).equals("YES") || this.populateDict.get(field.name).equals("Y"))
                        {
                            ((FormCellWithSwitch) field.view).setChecked(true);
                        }
                        else
                        {
                            ((FormCellWithSwitch) field.view).setChecked(false);
                        }
                    }
                }
            }

            if (this.addButtonField != null)
            {
                // The title changes only when populateDict held at least one entry.
                this.addButtonField.title = "Save Treatment";
            }
        }
    }

    /**
     * Performs validation on the form and, on its success, passes the data to the presenting view
     * controller.
     */
    @SuppressWarnings("unchecked")
    public void addButtonTapped()
    {
        if (this.addButtonField != null)
        {
            // A non-null result is an error message. It is shown and the method returns, so the
            // modal stays open and no data is sent.
            String errorString = validateFieldCompletion(this.addButtonField);

            if (errorString != null)
            {
                mainAct.showError(errorString);
                return;
            }
        }
        
        // Only views that implement FieldValueHandler and return a non-null value add an entry,
        // keyed by field name.
        HashMap paramsDict = new HashMap<>();
        for (Field field : this.screenData.fields)
        {
            if (field.view instanceof FieldValueHandler)
            {
                FieldValueHandler contenerView = (FieldValueHandler) field.view;
                if (contenerView.getFieldValue() != null)
                {
                    paramsDict.put(field.name, (String) contenerView.getFieldValue());
                }
            }
        }

        // If the delegate is missing or of another type, the collected values are dropped, but the
        // modal is still hidden below.
        Object presentingVC = this.screenData.modalDelegate;

        if (presentingVC != null && presentingVC instanceof ConsultationDermIntakeViewController)
        {
            ((ConsultationDermIntakeViewController) presentingVC).updateScreenWithTreatmentData(paramsDict);
        }

        mainAct.navigationController.hideModalScreen(true);
        
        // Clearing empties the same map object the caller assigned, so a later setup on this
        // controller does no prefill.
        if (this.populateDict != null)
        {
            this.populateDict.clear();
        }
    }
}
