/*
 * Prepares a consultation scheduling screen. Before the superclass builds the views, the
 * communication_method options are forced to phone and locked when the request's phone_only param
 * is Boolean true; otherwise video is preselected and the field stays unlocked. After the views
 * exist, a locked field loses its down arrow. Validation needs exactly three distinct requested
 * date values. The built request copies the chosen method into method_of_delivery and sets
 * mode_of_delivery to "Scheduled".
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormDateTimePickerContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.HashSet;
import java.util.Set;

public final class ConsultationBhScheduleViewController extends BaseViewController {
    private String alternativeTimeErrorString = "";

    @Override
    public void setupScreenWithData(final Screen data) {
        // If phone only:
        for (Field field : data.fields) {
            // The lock is removed first, so a lock from an earlier setup does not carry over when
            // phone_only is now absent or false.
            if (field.name.equals("communication_method")) {
                // Reset the lock first.
                if (field.params != null && field.params.contains("TDFieldOptionLocked")) {
                    field.params.remove("TDFieldOptionLocked");
                }

                // Lock to phone if defined.
                if (urlRequest.params.containsKey("phone_only") && urlRequest.params.get("phone_only") instanceof Boolean && (boolean) urlRequest.params.get("phone_only")) {
                    for (FieldOption option : field.options) {
                        if (option.name.toUpperCase().equals("VIDEO")) {
                            option.selected = false;
                        } else if (option.name.toUpperCase().equals("PHONE")) {
                            option.selected = true;
                        }
                    }

                    field.params.add("TDFieldOptionLocked");
                }
                // Otherwise select video without locking.
                else {
                    for (FieldOption option : field.options) {
                        if (option.name.toUpperCase().equals("VIDEO")) {
                            option.selected = true;
                        } else if (option.name.toUpperCase().equals("PHONE")) {
                            option.selected = false;
                        }
                    }
                }
            }
        }

        // The selections are changed before super so the views are built with them; removing the
        // arrow needs field.view, so that loop comes after.
        super.setupScreenWithData(data);

        for (Field field : data.fields) {
            if (field.name.equals("communication_method") && field.params.contains("TDFieldOptionLocked")) {
                FormTextFieldContainer container = ((FormTextFieldContainer) field.view);

                // Remove the normal down arrow.
                container.removeDownArrow();
            }
        }
    }

    @Override
    public void actionSuccessCompletion(URLResponse successInfo) {
        // Close a modal screen if one is showing.
        if (mainAct.navigationController.showingModalScreen()) {
            // The modal is hidden before the superclass success handling runs.
            mainAct.navigationController.hideModalScreen();
        }
        super.actionSuccessCompletion(successInfo);
    }

    @Override
    public String validateFieldCompletion(Field field) {
        String errorStr;

        // The date check runs only after the superclass validation passes.
        if ((errorStr = super.validateFieldCompletion(field)) != null) {
            return errorStr;
        }

        // The three requested dates must all be distinct.
        Set<String> numberOfDates = new HashSet<>();
        // Values are read from the picker views registered in fields. Each is added only if it is
        // a String, and the set drops duplicates. For example, picks A, B, A give a size of 2 and
        // an error; a missing or non-String value also lowers the count.
        for (Field dateField : screenData.fields) {

            if (dateField.name.contains("requested_dates.")) {

                if (fields.containsKey(dateField.name)) {
                    Object view = fields.get(dateField.name);

                    if (view instanceof FormDateTimePickerContainer) {
                        FormDateTimePickerContainer container = (FormDateTimePickerContainer) view;
                        Object contValue = container.getFieldValue();
                        if (contValue instanceof String) {
                            numberOfDates.add((String) contValue);
                        }
                    }
                }
            }
        }

        // Exactly three distinct values pass, so both fewer and more fail.
        if (numberOfDates.size() != 3) {
            return alternativeTimeErrorString();
        }

        return null;
    }

    private String alternativeTimeErrorString() {
        // The screen's text is cached on first use; if it is missing or empty, a default message
        // is used instead.
        if (alternativeTimeErrorString.isEmpty() && screenData.data.containsKey("alternative_time_error_text") && !screenData.data.get("alternative_time_error_text").toString().isEmpty()) {
            alternativeTimeErrorString = (String) screenData.data.get("alternative_time_error_text");
        }
        if (alternativeTimeErrorString.isEmpty()) {
            alternativeTimeErrorString = "Selected appointment times must be unique";
        }
        return "1 of 1: " + alternativeTimeErrorString;
    }

    @Override
    public URLRequest buildURLRequest() {
        URLRequest req = super.buildURLRequest();

        // Set the modality of delivery.
        if (req.params.containsKey("communication_method") && !req.params.get("communication_method").toString().isEmpty()) {
            // Set only when communication_method has a non-empty value; otherwise neither delivery
            // param is added.
            req.params.put("mode_of_delivery", "Scheduled");

            req.params.put("method_of_delivery", req.params.get("communication_method").toString());
        }

        return req;
    }

    @Override
    public void applySavedValueToFieldView(final Field field) {
        // A date picker gets its saved value only when it reports itself valid; other field types
        // always do.
        if (field.type.equals("formDateTimePicker")) {
            if (((FormDateTimePickerContainer) field.view).isValid()) {
                super.applySavedValueToFieldView(field);
            }
        } else {
            super.applySavedValueToFieldView(field);
        }
    }
}
