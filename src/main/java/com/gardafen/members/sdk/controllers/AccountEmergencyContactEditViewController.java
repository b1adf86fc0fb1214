/*
 * Edits an emergency contact and strips phone formatting from the outgoing request. After a
 * successful save, the pop is not done right away; it runs inside the task handed to the base
 * completion.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.utils.Misc;

public final class AccountEmergencyContactEditViewController extends BaseViewController {

	@Override
	public void actionSuccessCompletion(URLResponse inResponse) {
		super.actionSuccessCompletion(inResponse, new PostRefreshStackTask() {
			@Override
			public void execute() {
				navigationController.popScreen(true, false, null);
			}
		});
	}
	
	//
	// Overridden methods
	//=====================================================
	
	@Override
	public URLRequest buildURLRequest() {
		URLRequest request = super.buildURLRequest();
		
		// Strip formatting from phone numbers
		request = Misc.formatPhoneForURLRequest(request, null);
		
		return request;
	}
}
