/*
 * Binds the "request_date" date picker to a delay sent by the server and tags the outgoing request
 * with a scheduling mode. The picker is found during setupScreenWithData and kept in a field that
 * buildURLRequest reads later, so setup must run before the request is built.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

public final class ConsultationScheduleViewController extends BaseViewController {

    private FormTextFieldContainer datePicker;

    @Override
    public void setupScreenWithData(Screen screen) {

        // The parent runs first because field.view is read only after it.
        super.setupScreenWithData(screen);

        Field field = Field.getFieldByName(screen.fields, "request_date");

        if (field != null && field.view != null && field.view instanceof FormTextFieldContainer &&
                field.params.contains("TDFieldOptionDatePicker")) {
            datePicker = (FormTextFieldContainer) field.view;
        }

        // Without a date picker nothing else is configured, and buildURLRequest later adds no
        // mode.
        if (datePicker == null) {
            return;
        }

        Field hiddenField = Field.getFieldByName(screen.hiddenFields, "schedule_delay");

        if (hiddenField != null) {
            String text = hiddenField.text;
            // An unparsable "schedule_delay" leaves the picker's interval unchanged, but
            // setInitialValue still runs.
            try {
                float interval = Float.parseFloat(text);
                datePicker.setTimeInterval(interval);
            } catch (Exception ignored) { }

            datePicker.setInitialValue();
        }

    }

    @Override
    public URLRequest buildURLRequest() {

        URLRequest requestData = super.buildURLRequest();

        if (datePicker != null) {

            // Only this exact picker text selects on-demand mode "OND"; any other value sends
            // "SCH".
            if (datePicker.text.equals("As soon as possible")) {
                requestData.params.put("mode", "OND");
            } else {
                requestData.params.put("mode", "SCH");
            }

            // The "request_date" value is copied under "request_dt" while the original key stays
            // in the params.
            if (requestData.params.containsKey("request_date")) {
                requestData.params.put("request_dt",
                        requestData.params.get("request_date"));
            }
        }

        return requestData;
    }

}
