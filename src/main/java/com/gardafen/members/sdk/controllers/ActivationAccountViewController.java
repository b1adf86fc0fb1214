/*
 * Sign-up form controller that ties the sign-up button's enabled state to the username field's
 * asynchronous availability check. Both views are found by key and by type. When either is
 * missing, or the username field has no async validation, the button is left as the base class set
 * it.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.AsyncValidationListener;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

public final class ActivationAccountViewController extends BaseViewController {
	
	private FormTextFieldContainer fieldUsername;
	private CallToActionButton buttonSignMeUp;

	@Override
	public void setupScreenWithData(Screen screenData) {
		super.setupScreenWithData(screenData);

		// Get username field
		View viewSignUp = fields.get("username");
		if (viewSignUp != null && viewSignUp instanceof FormTextFieldContainer) {
			fieldUsername = (FormTextFieldContainer) viewSignUp;
		}

		View viewSignUpButton = fields.get("signUpButton");
		if (viewSignUpButton != null && viewSignUpButton instanceof CallToActionButton) {
			buttonSignMeUp = (CallToActionButton) viewSignUpButton;
		}

		if (fieldUsername != null && fieldUsername.hasAsyncValidation() && buttonSignMeUp != null) {
			handleUsernameValidation();
		}
	}

	/**
	 * Handle updating signup button enabled state based on username availability status
	 */
	private void handleUsernameValidation() {
		// Default to disabling button
		buttonSignMeUp.setEnabled(false);

		// Update UI as we change availability
		fieldUsername.setOnAcyncValidationListener(new AsyncValidationListener() {
			@Override
			public void onInputChanged() {
				// Disable button when input changes
				buttonSignMeUp.setEnabled(false);
			}

			@Override
			public void onValidationStarted(long seconds, String errorMessage) {
				buttonSignMeUp.setEnabled(false);
				mainAct.hideError();
			}

			@Override
			public void onValidationCompleted(long seconds, String errorMessage) {
				if(errorMessage == null) {
					buttonSignMeUp.setEnabled(true);
				} else {
					// On error the button stays disabled from when the check started, and the
					// message is shown.
					mainAct.showError(errorMessage);
				}
			}
		});
	}
}
