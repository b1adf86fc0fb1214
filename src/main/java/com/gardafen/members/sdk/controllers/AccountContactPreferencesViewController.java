/*
 * Shows the contact preferences form with its push notification labels hidden and pops back after
 * a successful save. It handles the gotoPhoneSettings selector itself by opening this app's system
 * details page, and passes every other selector to the base class.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;

public final class AccountContactPreferencesViewController extends BaseViewController {
	
	@Override
	public void setupScreenWithData(Screen screenData) {
		super.setupScreenWithData(screenData);
		
		// Each lookup returns null when the screen data lacks that field, so each one is checked
		// before it is hidden.
		final View gotoSettingsLabel = fields.get("gotoSettingsLabel");
		final View notificationsLabel = fields.get("notificationsLabel");
		final View descriptionText = fields.get("descriptionText");
		
		// Hide the push notification fields from the user
		if (gotoSettingsLabel != null) gotoSettingsLabel.setVisibility(View.GONE);
		if (notificationsLabel != null) notificationsLabel.setVisibility(View.GONE);
		if (descriptionText != null) descriptionText.setVisibility(View.GONE);
	}

	@Override
	public void actionSuccessCompletion(URLResponse inResponse) {
		super.actionSuccessCompletion(inResponse);
		
		mainAct.navigationController.popScreen(true, false, null);
	}
	
	@Override
	public void invokeSelector(String selectorString) {
		// Only gotoPhoneSettings is handled here; any other selector falls through to the base
		// dispatch.
		if(selectorString.equals("gotoPhoneSettings")) {
			startGardafenAppDetailsActivity();
		} else {
			super.invokeSelector(selectorString);
		}
	}
	
	public void startGardafenAppDetailsActivity() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI built from the app's own package name picks which app's details page
        // the settings screen opens.
        intent.setData(Uri.parse("package:" + mainAct.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      	
        try{
        	// If the settings activity cannot start, the exception is caught and the current
        	// screen stays as it was.
        	mainAct.startActivityForResult(intent, 0);
        } catch(Exception e) {
            // Settings screen could not be opened; ignore
        }
    }
}
