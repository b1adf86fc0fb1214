/*
 * Creates a new doctor: buildURLRequest formats the phone and fax params, and on success the
 * response is passed to the screen's delegate when it is a ListViewAction, then the modal is
 * closed.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.ListViewAction;
import com.gardafen.members.sdk.utils.Misc;

public final class DoctorNewViewController extends BaseViewController {

    @Override
    public URLRequest buildURLRequest() {

        URLRequest urlRequest = super.buildURLRequest();

        // The phone is always formatted, with the flag set to false; the fax goes through the
        // two-argument overload and only when it is non-empty.
        urlRequest = Misc.formatPhoneForURLRequest(urlRequest, "phone_faxes.0.", false);

        if (urlRequest.params.get("phone_faxes.1.phone_number") != null
                && !((String)urlRequest.params.get("phone_faxes.1.phone_number")).isEmpty()) {
            urlRequest = Misc.formatPhoneForURLRequest(urlRequest, "phone_faxes.1.");
        }

        return urlRequest;
    }

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);

        Object delegate = screenData.delegate;
        if (delegate != null && delegate instanceof ListViewAction) {
            ListViewAction listViewObject = (ListViewAction)delegate;
            listViewObject.reloadWithData(response.responseJSON);
        }

        // The modal is closed whether or not a delegate received the data.
        mainAct.navigationController.hideModalScreen();
    }

}
