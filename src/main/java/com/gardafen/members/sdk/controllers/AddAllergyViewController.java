/*
 * Modal form for adding an allergy. The add button validates the form and collects the reactant
 * name and code, the reaction text and the active switch. It passes them to the medical history
 * delegate stored on the screen data, then pops back to the MyMedicalHistory screen after a short
 * delay. The reactant comes from the screen_data JSON when that is present, and from the typed
 * text otherwise.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.json.JSONObject;

public final class AddAllergyViewController extends BaseViewController {

	@Override
	public void setupScreenWithData(Screen inScreenData) {
		super.setupScreenWithData(inScreenData);

		// Add event handler
		View addButton = fields.get("addButton");
		if (addButton != null) {
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addButtonTapped();
				}
			});
		}
	}

	/**
	 * Add reactant to Medical History screen
	 */
	private void addButtonTapped() {
		// Hide keyboard
		Misc.hideSoftKeyboard(mainAct);

		// Validate form
		String errorMessage = validateFieldCompletion(null);
		// Passing null validates the whole form. A non-null result is an error message, which is
		// shown, and the add stops there.
		if (errorMessage != null) {
			mainAct.showError(errorMessage);
			return;
		}

		View reactantNameView = fields.get("allergy_reactantName");		// could be dropdown or text field
		Object screenDataObject = screenData.data.get("screen_data");
		String reactantName = "";
		String reactantId = "";
		String reaction = "";
		boolean isActive = false;

		boolean bFoundScreenData = false;

		// When screen_data is a JSON object, the name and code come from it, and bFoundScreenData
		// tells the delegate the reactant came from data. Otherwise the typed text is used with an
		// empty ID.
		if (screenDataObject != null && screenDataObject instanceof JSONObject) {
			JSONObject screenData = (JSONObject) screenDataObject;
			reactantName = screenData.optString("name");
			reactantId = screenData.optString("code");
			bFoundScreenData = true;
		} else {
			if (reactantNameView != null && reactantNameView instanceof FormTextFieldContainer) {
				FormTextFieldContainer tf = (FormTextFieldContainer) reactantNameView;
				reactantName = tf.text;			// FormTextFieldContainer has "text" variable
				reactantId = "";
			}
		}

		// The reaction and the active flag stay as an empty string and false when their views are
		// missing or of another type.
		View reactionView = fields.get("allergy_reaction");
		if (reactionView != null && reactionView instanceof FormTextFieldContainer) {
			FormTextFieldContainer tf = (FormTextFieldContainer) reactionView;
			reaction = tf.text;			// FormTextFieldContainer has "text" variable
		}

		View statusSwitch = fields.get("statusQuestion");
		if (statusSwitch != null && statusSwitch instanceof FormCellWithSwitch) {
			isActive = ((FormCellWithSwitch) statusSwitch).isOn();
		}

		// Notify our medical history delegate
		Object delegateObj = screenData.delegate;
		// Without a delegate of the allergy type, the values are collected but nothing receives
		// them, and the pop still happens.
		if (delegateObj != null && delegateObj instanceof MedicalHistoryViewController.AllergyDelegate) {
			MedicalHistoryViewController.AllergyDelegate delegate = (MedicalHistoryViewController.AllergyDelegate) delegateObj;
			delegate.allergyModalDidFinishReactant(reactantName, reactantId, reaction, bFoundScreenData, isActive);
		}

		// The pop is posted 100 ms later on the activity's handler instead of running inline. It
		// returns to the MyMedicalHistory screen.
		mainAct.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				navigationController.popScreen(true, false, "MyMedicalHistory");
			}
		}, 100L);
	}
}
