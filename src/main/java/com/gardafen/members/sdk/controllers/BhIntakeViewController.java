/*
 * Before the base setup runs, the title of last_completed_field is replaced with "Last Completed
 * Date: " plus the formatted completed_at_date from that field's field_data. If the field is
 * absent, its data is not a JSONObject, or the date is empty, the title is left unchanged.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;

import org.json.JSONObject;

/**
 * The view controller to which a user is navigated when beginning the completion of his behavioral
 * health intake.
 */
public final class BhIntakeViewController extends BaseViewController
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void setupScreenWithData(Screen screen)
    {
        String completeDate;
        JSONObject emuField;

        Field bhField = Field.getFieldByName(screen.fields, "last_completed_field");

        if (bhField != null)
        {
            Object dataObj = bhField.data.get("field_data");

            if (dataObj != null && (dataObj instanceof JSONObject))
            {
                emuField = (JSONObject)dataObj;
                completeDate = emuField.optString("completed_at_date");
                if (completeDate != null && !completeDate.isEmpty())
                {
                    // The raw date string is reformatted through
                    // Misc.shortStyleDateFormatWithTimeZone, with null passed as the first
                    // argument.
                    completeDate = Misc.shortStyleDateFormatWithTimeZone(null, completeDate);
                    bhField.title = "Last Completed Date: " + completeDate;
                }
            }
        }

        super.setupScreenWithData(screen);
    }
}
