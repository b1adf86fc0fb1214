package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.ListViewAction;

/**
 * Form for entering a pharmacy by hand (screen "PharmacyNewManual"), opened from the pharmacy
 * search when that search adds to a saved-pharmacies list. The form is sent by the screen's own
 * action; the list delegate is then reloaded with the response and the modal closes.
 */
public final class NewPharmacyViewController extends BaseViewController {

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        super.actionSuccessCompletion(response);

        // An error was shown by the base completion and keeps the form open.
        if (response.hasError()) {
            return;
        }

        Object delegate = screenData.delegate;
        if (delegate != null && delegate instanceof ListViewAction) {
            ((ListViewAction) delegate).reloadWithData(response.responseJSON);
        }

        mainAct.navigationController.hideModalScreen();
    }
}
