/*
 * Prefills the form for editing an existing authorized consenter and reshapes the phone number
 * before the request is sent. setupScreenWithData copies the first name, last name and home phone
 * from screen_data.selectedData into the fields, registers non_member_id as a hidden field, and
 * then runs the base setup. buildURLRequest splits a phone value into area_code and the rest. On
 * success, the screen is popped after the base handling.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A view controller delegated the task of creating and presenting views for the screen in which an
 * existing authorized consenter is edited.
 */
public final class AuthorizedConsenterEditViewController extends BaseViewController
{
    @Override
    public void actionSuccessCompletion(URLResponse serviceResponse)
    {
        super.actionSuccessCompletion(serviceResponse);
        this.mainAct.navigationController.popScreen(true, false, null);
    }

    @Override
    public void setupScreenWithData(Screen screen)
    {
        JSONObject contentDict;
        // contentDict stays null when screen_data is missing or is not a JSONObject, or when it
        // has no selectedData. The fields then keep their own values.
        Object obj = screen.data.get("screen_data");

        if (obj != null && (obj instanceof JSONObject))
        {
            contentDict = ((JSONObject)obj).optJSONObject("selectedData");
        }
        else
        {
            contentDict = null;
        }

        if (contentDict != null)
        {
            for (Field field : screen.fields)
            {
                if (field.name.equals("first_nm"))
                {
                    // optString returns "" for a missing key, so a record without a first name
                    // blanks the field instead of keeping its default.
                    field.text = contentDict.optString("first_nm");
                }

                if (field.name.equals("last_nm"))
                {
                    field.text = contentDict.optString("last_nm");
                }

                if (field.name.equals("phone_number"))
                {
                    // The form field is named phone_number, but the record stores the value under
                    // home_phone.
                    field.text = contentDict.optString("home_phone");
                }
            }

            // Add control fields (non_member_id) to specific screens
            if (contentDict.has("non_member_id"))
            {
                HashMap<String, String> hiddenFieldsDict = new HashMap<String, String>();
                hiddenFieldsDict.put("non_member_id", contentDict.optString("non_member_id"));
                // The hidden field is registered before the base setup below.
                this.addHiddenFields(hiddenFieldsDict);
            }
        }

        super.setupScreenWithData(screen);
    }

    @Override
    public URLRequest buildURLRequest()
    {
        URLRequest req1 = super.buildURLRequest();

        Object postVal = req1.params.get("phone_number");
        // Check if the request has a phone number
        if (postVal != null && postVal instanceof String)
        {
            // Example: a cleaned value of "5551234567" (10 characters) gives area_code "555" and
            // phone_number "1234567". Values under 10 characters are sent unchanged. For longer
            // values everything after the first three characters is kept.
            String phoneNumber = Misc.removeSpecialPhoneNumberCharacters((String) req1.params.get("phone_number"));
            int phoneNumberLen = phoneNumber.length();

            if (phoneNumberLen >= 10)
            {
                String areaCode = phoneNumber.substring(0, 3);
                String number = phoneNumber.substring(3, phoneNumberLen);
                req1.params.put("area_code", areaCode);
                req1.params.put("phone_number", number);
            }
        }

        return req1;
    }
}
