package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

/**
 * Contact step of a visit request: where the member can be reached ("phone_number", optionally an
 * additional participant's "additional_participants.0.phone_number") and the email for visit
 * notifications ("email", "email_notification_other"). Email notifications are for scheduled
 * visits only, so for an on-demand visit (request parameter "mode" is "OND", set by the schedule
 * step) the email fields are not shown, as on the confirmation screen.
 */
public final class ConsultationContactInfo extends BaseViewController {

    @Override
    public void setupScreenWithData(Screen screen) {
        boolean isOnDemand = urlRequest != null && "OND".equals(urlRequest.params.get("mode"));

        for (Field field : screen.fields) {
            if (field.name.equals("email") || field.name.equals("email_notification_other")) {
                if (isOnDemand) {
                    if (!field.params.contains("TDFieldOptionIgnore")) {
                        field.params.add("TDFieldOptionIgnore");
                    }
                } else {
                    field.params.remove("TDFieldOptionIgnore");
                }
            }
        }

        // The views are built after the fields are marked.
        super.setupScreenWithData(screen);
    }
}
