package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

/**
 * Confirmation screen. It fills fields from the previous request before building views and strips
 * placeholder values when submitting.
 */
public final class ConsultationConfirmationViewController extends BaseViewController {

    @Override
    public void setupScreenWithData(final Screen newData) {

        // Get cost as float
        Field costField = Field.getFieldByName(newData.hiddenFields, "cost");
        // A missing or unparseable cost counts as 0, which hides the card title.
        float cost = 0;
        if (costField != null && !costField.text.isEmpty()) {
            try {
                cost = Float.parseFloat(costField.text);
            } catch (Exception ignored) {

            }
        }

        // Walk through fields and attempt populate them with current data
        for (Field field : newData.fields) {
            // Set value from request if exists
            Object contValue = urlRequest.params.get(field.name);
            // A field renamed to tmp_card_number by an earlier setup is mapped back so the
            // masked-card branch matches again.
            if (field.name.equals("tmp_card_number")) {
                field.name = "cc_info.masked_card_number";
            }

            // Handle field for individual and phone
            if (field.name.equals("number")) {
                if (urlRequest.params.containsKey("phone_number") && urlRequest.params.containsKey("additional_participants.0.phone_number")) {
                    // When both numbers exist, both are shown, joined with " & ".
                    contValue = urlRequest.params.get("phone_number") + " & " + urlRequest.params.get("additional_participants.0.phone_number");
                } else if (!urlRequest.params.containsKey("phone_number") && urlRequest.params.containsKey("additional_participants.0.phone_number")) {
                    contValue = urlRequest.params.get("additional_participants.0.phone_number");
                } else if (urlRequest.params.containsKey("phone_number")) {
                    contValue = urlRequest.params.get("phone_number");
                }
            }

            // For OND mode show request_date as "As soon as possible"
            if (field.name.equals("request_date")) {
                if (urlRequest.params.containsKey("mode") && urlRequest.params.get("mode").equals("OND")) {
                    field.text = "As soon as possible";
                }
            }

            // If email and mode is OND ignore the field
            if (field.name.equals("email")) {
                if (urlRequest.params.containsKey("mode") && urlRequest.params.get("mode").equals("OND")) {
                    field.params.add("TDFieldOptionIgnore");
                } else if (field.params.contains("TDFieldOptionIgnore")) {
                    field.params.remove("TDFieldOptionIgnore");
                }

                if (urlRequest.params.containsKey("email_notification_other") && urlRequest.params.get("email_notification_other") instanceof String) {
                    field.text = (String) urlRequest.params.get("email_notification_other");
                }
            }

            // If masked_card_number is set and cost > 0 then show field
            if (field.name.contains("masked_card_number")) {
                if (cost > 0) {
                    // Check if paying with paypal, show Paypal if so
                    if (urlRequest.params.containsKey("paypal_token") && !urlRequest.params.get("paypal_token").toString().isEmpty()) {
                        contValue = "Paypal";
                    } else if (contValue != null && !contValue.toString().contains("XX") && contValue.toString().length() > 4) {
                        // Just show the last four digits
                        int len = contValue.toString().length();
                        contValue = "XXXX" + contValue.toString().substring(len-4, len);
                        // The rename is reversed at the start of the next setup.
                        field.name = "tmp_card_number";
                    }
                } else {
                    // Remove the title if no cost
                    field.title = "";
                }
            }

            // Only string values replace the field text. Text set above from other sources is
            // overwritten when a string value exists.
            if (contValue != null && contValue instanceof String) {
                field.text = (String)contValue;
            }
        }

        super.setupScreenWithData(newData);
    }

    /***
     * Remove placeholder values from the request before returning it.
     * @return the request to send
     */
    @Override
    public URLRequest buildURLRequest() {
        URLRequest req = super.buildURLRequest();

        // Handle request as soon as possible
        if (req.params.containsKey("request_date") && req.params.get("request_date").toString().equals("As soon as possible")) {
            req.params.remove("request_date");
        }

        // Drop the "Next Available" provider placeholder
        if (req.params.containsKey("provider_id") && req.params.get("provider_id").toString().equals("Next Available")) {
            req.params.remove("provider_id");
        }

        return req;
    }

}
