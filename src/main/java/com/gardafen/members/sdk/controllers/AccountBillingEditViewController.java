/*
 * Sets up a billing edit form on top of the shared credit card controller. After the base class
 * builds the field views, it looks up each form field by key and may add a camera scan button
 * beside the card number field. It also registers an activity result handler that copies scanned
 * card details into the number and expiry fields. Clicking the scan button first checks the
 * runtime camera permission, then either starts the scan directly or requests permission and
 * starts it from the permission callback. After a successful save the screen is popped off the
 * navigation stack.
 */
package com.gardafen.members.sdk.controllers;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.CreditCardController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ActivityResultCallback;
import com.gardafen.members.sdk.utils.CreditCardScanInfo;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.FormTextLabel;

public final class AccountBillingEditViewController extends CreditCardController {

	/**
	 * These form views are read from the base class's fields map after setup. Any of them is null
	 * when the screen data has no field with that key, so later code checks before using them.
	 */
	private FormTextFieldContainer firstName;
	private FormTextFieldContainer lastName;
	private FormTextFieldContainer creditCardNumber;
	private FormTextFieldContainer creditCardMonth;
	private FormTextFieldContainer creditCardYear;
	private FormTextFieldContainer address1;
	private FormTextFieldContainer address2;
	private FormTextFieldContainer city;
	private FormTextFieldContainer state;
	private FormTextFieldContainer postal;
	
	@Override
	public void actionSuccessCompletion(URLResponse response) {
		super.actionSuccessCompletion(response);
		// The base completion runs first, and then this screen is popped so the user returns to
		// the previous screen.
		mainAct.navigationController.popScreen(true, false, null);
	}
		
	@Override
	public void setupScreenWithData(Screen screenData) {
		// The base setup must run first because it fills the fields map read below.
		super.setupScreenWithData(screenData);
		
		firstName = (FormTextFieldContainer) fields.get("first_nm");
		lastName = (FormTextFieldContainer) fields.get("last_nm");
		creditCardNumber = (FormTextFieldContainer) fields.get("masked_card_number");
		creditCardMonth = (FormTextFieldContainer) fields.get("exp_month");
		creditCardYear = (FormTextFieldContainer) fields.get("exp_year");
		address1 = (FormTextFieldContainer) fields.get("address1");
		address2 = (FormTextFieldContainer) fields.get("address2");
		city = (FormTextFieldContainer) fields.get("city");
		state = (FormTextFieldContainer) fields.get("state");
		postal = (FormTextFieldContainer) fields.get("zip");

		// The scan button is added only when the card scanning library is present. Below API 23 it
		// also needs the helper to report that it can read cards and a card number field to exist.
		if(Misc.doesHaveCardIO()) {
			boolean showScanButton = ApiInstance.activityHelper != null && ApiInstance.activityHelper.canReadCardWithCardIO() && creditCardNumber != null;
			// If running on API >= 23, always show scan button (we can prompt user for camera permission)
			if(showScanButton || (Build.VERSION.SDK_INT > 22)) {
				Field scanCardButton = new Field();
				scanCardButton.params.add("TDFieldOptionBold");
				scanCardButton.name = "scanCardButton";
				scanCardButton.title = "SCAN CARD";
				// The button uses the screen's bar color when one is set, and a fixed named color
				// otherwise.
				if (!screenData.barColor.isEmpty()) {
					scanCardButton.color = screenData.barColor;
				} else {
					scanCardButton.color = "lightBlue";
				}
				scanCardButton.image = "icn-camera";
				scanCardButton.clickActionListener = new ClickActionListener() {
					@Override
					public void onFieldClicked(Field field) {

						if (ApiInstance.activityHelper != null) {
							ApiInstance.activityHelper.trackEvent("Scan Credit Card", AccountBillingEditViewController.this.screenData.name, "");
						}

						// From API 23 on, the camera permission is checked at runtime. Below that
						// the scan starts at once.
						if (Build.VERSION.SDK_INT > 22) {
							int permissionRequest = mainAct.checkSelfPermission(Manifest.permission.CAMERA);

							if (permissionRequest == PackageManager.PERMISSION_GRANTED) {
								runCardIOIntent();
							} else {
								// The result callback is registered before the request is made, so
								// it is in place when the answer arrives.
								mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
									@Override
									public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
										// The PIN prompt suppression flag is cleared on any
										// result. It is set again only when the camera was
										// granted, just before the scan activity launches.
										mainAct.doNotShowPinPrompt = false;
										// 23456 is the camera permission request code
										if(requestCode == 23456 && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
											// Permission was granted
											mainAct.doNotShowPinPrompt = true;
											mainAct.permissionFlag = true;
											runCardIOIntent();
										}
									}
								});

								// Do not show PIN prompt permission dialog
								mainAct.doNotShowPinPrompt = true;

								// Ask for permission
								mainAct.requestPermissions(new String[]{Manifest.permission.CAMERA}, 23456);
							}
						} else {
							runCardIOIntent();
						}
					}
				};
				// The label view renders the button field. Its image, when present, gets an 8dp
				// left margin scaled by screen density; for example, 8 × 2.0 = 16 px at density 2.
				FormTextLabel creditCardButton = new FormTextLabel(mainAct, scanCardButton);

				if (creditCardButton.image != null) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.leftMargin = Math.round(8f * ApiInstance.density);
					creditCardButton.image.setLayoutParams(params);
				}

				// Place the creditCardButton on the right side of the credit card text field
				if (creditCardNumber != null) {
					// A full-width RelativeLayout holds the button pinned to its right edge. It is
					// inserted at index 0 of the card number container, and the field's label is
					// moved into the same row, so the label and the button share one line above
					// the input.
					RelativeLayout relativeLayout = new RelativeLayout(mainAct);
					LinearLayout.LayoutParams relativeParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					relativeLayout.setLayoutParams(relativeParams);

					RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					creditCardButton.setLayoutParams(relParams);

					relativeLayout.addView(creditCardButton);


					// Set credit card button at "left" position which is actually RIGHT
					creditCardNumber.addView(relativeLayout, 0);

					if (creditCardNumber.labelView != null) {
						// A view can have only one parent, so the label must be removed from the
						// container before it is added to the row.
						creditCardNumber.removeView(creditCardNumber.labelView);
						relativeLayout.addView(creditCardNumber.labelView);
					}
				}
			}
		}

		// Set activity result callback
		mainAct.setActivityResultCallback(new ActivityResultCallback() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {

				// The keyboard is hidden on every activity result, not only after a card scan.
				Misc.hideSoftKeyboard(mainAct);

				// 67890 is the card scan request code
				if((requestCode == 67890) && (ApiInstance.activityHelper != null) && (creditCardNumber != null)) {
					CreditCardScanInfo scanResult = ApiInstance.activityHelper.getCreditCardInfo(data);

					// A null scan result leaves all fields unchanged.
					if(scanResult == null) {
						return;
					}

					// Populate fields with information
					creditCardNumber.setTextValue(creditCardNumber.checkCCType(scanResult.formattedCardNumber));

					// Expiry is written only when the scan marks it valid and both expiry fields
					// exist. The month is zero-padded to two digits, so 3 becomes "03", while the
					// year is written as given.
					if(scanResult.isExpiryValid && (creditCardMonth != null) && (creditCardYear != null)) {
						creditCardMonth.setTextValue(String.format("%02d", scanResult.expiryMonth));
						creditCardYear.setTextValue("" + scanResult.expiryYear);
					}
				}
			}
		});
	}
}
