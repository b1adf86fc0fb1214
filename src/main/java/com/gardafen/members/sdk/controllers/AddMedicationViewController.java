/*
 * Modal form for adding a medication. The add button validates the form, reads the dosage,
 * frequency and active switch from the views, and reads the name and ID from the screen_data JSON.
 * It passes them to the medical history delegate stored on the screen data, then pops back to the
 * MyMedicalHistory screen after a short delay.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import org.json.JSONObject;

public final class AddMedicationViewController extends BaseViewController {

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
	 * Add medication to Medical History screen
	 */
	private void addButtonTapped() {
		// Hide keyboard
		Misc.hideSoftKeyboard(mainAct);

		// Validate form
		String errorMessage = validateFieldCompletion(null);
		// Validating with null covers the whole form. Any message is shown, and no data is sent to
		// the delegate.
		if (errorMessage != null) {
			mainAct.showError(errorMessage);
			return;
		}

		View dosageTextfield = fields.get("medication_dosage");	
		String dosage = "";
		// Dosage, frequency and the active flag keep their empty or false defaults when the view
		// is missing or of another type.
		if (dosageTextfield != null && dosageTextfield instanceof FormTextFieldContainer) {		
			FormTextFieldContainer tf = (FormTextFieldContainer) dosageTextfield;
			dosage = tf.text;		
		}

		View frequencyTextfield = fields.get("medication_frequency");	
		String frequency = "";
		if (frequencyTextfield != null && frequencyTextfield instanceof FormTextFieldContainer) {		
			FormTextFieldContainer tf = (FormTextFieldContainer) frequencyTextfield;
			frequency = tf.text;		
		}

		View statusSwitch = fields.get("statusQuestion");
		boolean isActive = false;
		if (statusSwitch != null && statusSwitch instanceof FormCellWithSwitch) {
			isActive = ((FormCellWithSwitch) statusSwitch).isOn();
		}

		Object screenDataJson = screenData.data.get("screen_data");
		String medicationName = "";
		String medicationId = "";
		// The name and ID come only from the screen_data JSON. Unlike the allergy form, there is
		// no typed fallback, so without the JSON the delegate receives empty strings.
		if (screenDataJson != null && screenDataJson instanceof JSONObject) {
			JSONObject jsonScreenData = (JSONObject) screenDataJson;
			medicationName = jsonScreenData.optString("name");
			medicationId = jsonScreenData.optString("id");
		}

		// Notify our medical history delegate
		Object delegateObj = screenData.delegate;
		// If the delegate is not the medication type, nothing is notified, but the screen still
		// pops.
		if (delegateObj != null && delegateObj instanceof MedicalHistoryViewController.MedicationDelegate) {
			MedicalHistoryViewController.MedicationDelegate delegate = (MedicalHistoryViewController.MedicationDelegate) delegateObj;
			delegate.medicationModalDidFinishMedication(medicationName, medicationId, dosage, frequency, isActive);
		}

		// The pop runs 100 ms later through the activity's handler and targets the
		// MyMedicalHistory screen.
		mainAct.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				navigationController.popScreen(true, false, "MyMedicalHistory");
			}
		}, 100L);
	}
}
