/*
 * Edits account security, where the form either changes the password or changes the security
 * question. Tapping one of the two buttons marks the other group's fields as bypassing validation
 * before base validation runs. buildURLRequest reads the password field's bypass flag to decide
 * which kind of update to send. On failure, all four fields lose the bypass so the next attempt
 * validates them again. On success the screen is popped.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.List;

public final class AccountSecurityEditViewController extends BaseViewController {

	private FormTextFieldContainer oldPasswordField;
	private FormTextFieldContainer passwordField;
	private FormTextFieldContainer confirmPasswordField;
	private FormTextFieldContainer securityAnswerField;
	
	@Override
	public void setupScreenWithData(Screen screenData) {
		
		List<Field> list = screenData.fields;
		
		if (list != null && !list.isEmpty()) {
			// Before the base setup builds the views, the first field's top padding is raised by
			// the default amount when it is zero.
			if (screenData.fields.get(0).padding == null || screenData.fields.get(0).padding.top == 0) {
				screenData.fields.get(0).padding.top += DEFAULT_TOP_PADDING;
			}
		}
		
		super.setupScreenWithData(screenData);
		
		// All four lookups must succeed, because the methods below use these fields without null
		// checks.
		oldPasswordField = (FormTextFieldContainer) fields.get("old_password");
		passwordField = (FormTextFieldContainer) fields.get("password");
		confirmPasswordField = (FormTextFieldContainer) fields.get("password_confirmation");
		securityAnswerField = (FormTextFieldContainer) fields.get("verification_response");
	}
	
	@Override
	public void actionSuccessCompletion(URLResponse inResponse) {
		super.actionSuccessCompletion(inResponse);
		
		mainAct.navigationController.popScreen(true, false, null);
	}

	@Override
	public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
		super.actionFailureCompletion(error);
		
		// Mark updated fields as invalid
		oldPasswordField.setBypassIsValid(false);
		passwordField.setBypassIsValid(false);
		confirmPasswordField.setBypassIsValid(false);
		securityAnswerField.setBypassIsValid(false);
	}
	
	//
	// Overridden methods
	//=====================================================
	
	@Override
	public URLRequest buildURLRequest() {
		URLRequest request = super.buildURLRequest();

		// If we're updating the security question, clear out password details
		if (passwordField.getBypassIsValid()) {
			// Set our username in the request
			User currentUser = ApiInstance.currentUser;
			if (currentUser != null) {
				request.params.put("user_nm", currentUser.getUsername());
			}
			
			// Clear out password details
			request.params.remove("old_password");
			request.params.remove("password");
			request.params.remove("password_confirmation");
		}

		return request;
	}
	
	@Override
	public String validateFieldCompletion(Field field) {
		
		if (field != null && field.name != null) {
			// The password button bypasses the security answer, and the question button bypasses
			// the three password fields. This way, base validation checks only the group being
			// submitted.
			if (field.name.equals("passwordButton")) {
				securityAnswerField.setBypassIsValid(true);
			} else if (field.name.equals("questionButton")) {
				oldPasswordField.setBypassIsValid(true);
				passwordField.setBypassIsValid(true);
				confirmPasswordField.setBypassIsValid(true);
			}
		}
		
		return super.validateFieldCompletion(field);
	}
}
