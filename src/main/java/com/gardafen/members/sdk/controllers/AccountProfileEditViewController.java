/*
 * Edits the member profile. The request has phone formatting stripped for the first two phone or
 * fax entries. The hearing impaired checkbox's current value is also sent under
 * hearing_impaired_orig. After a successful save the screen is popped.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormCheckboxContainer;

public final class AccountProfileEditViewController extends BaseViewController {

	@Override
	public void actionSuccessCompletion(URLResponse inResponse) {
		super.actionSuccessCompletion(inResponse);
		
		mainAct.navigationController.popScreen(true, false, null);
	}
	
	//
	// Overridden methods
	//=====================================================
	
	@Override
	public URLRequest buildURLRequest() {
		URLRequest request = super.buildURLRequest();
		
		// Strip formatting from phone numbers
		request = Misc.formatPhoneForURLRequest(request, "phone_faxes.0.");
		// The prefixes address entries 0 and 1 of phone_faxes; any further entries are sent as
		// submitted.
		request = Misc.formatPhoneForURLRequest(request, "phone_faxes.1.");
		
		// Add original hearing impaired flag if necessary
		final Field hearingImpairedField = Field.getFieldByName(screenData.fields, "hearing_impaired");
		if (hearingImpairedField != null) {
			final View hearingImpairedView = hearingImpairedField.view;
			if (hearingImpairedView != null) {
				// The cast expects the hearing_impaired field to be rendered as a checkbox
				// container. Its value is added only when the checkbox reports a non-null value.
				final FormCheckboxContainer checkboxContainer = (FormCheckboxContainer) hearingImpairedView;
				if (checkboxContainer.getFieldValue() != null) {
					urlRequest.params.put("hearing_impaired_orig", checkboxContainer.getFieldValue());
				}
			}
		}
		
		return request;
	}
}
