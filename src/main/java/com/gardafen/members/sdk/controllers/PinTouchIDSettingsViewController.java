package com.gardafen.members.sdk.controllers;

import android.view.View;
import android.widget.CompoundButton;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.PinScreenViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormCellWithSwitch;

/**
 * PIN and fingerprint settings, opened from the settings button "pinTouchIdButton". The switch
 * "pinSwitch" turns the PIN on (setting a new one) or off (after entering it); the button
 * "changePinButton" changes it (entering the old one first); the switch "fingerprintSwitch", shown
 * only when the device can use fingerprint sign-in, turns that on or off once the PIN has been
 * entered. The PIN is entered on the cached "SettingsPinScreen", shown as a modal with this
 * controller as its delegate.
 */
public final class PinTouchIDSettingsViewController extends BaseViewController implements PinScreenViewController.PinScreenActions {

    private FormCellWithSwitch pinSwitch;
    private FormCellWithSwitch fingerprintSwitch;

    /** Runs once the PIN screen has validated the member's PIN. */
    private Runnable afterPinValidation;

    /** Set while the switches are brought in line with the stored settings. */
    private boolean updatingSwitches;

    @Override
    public void setupScreenWithData(Screen screen) {
        // The fingerprint switch is built only when the device can use fingerprint sign-in.
        Field fingerprintField = Field.getFieldByName(screen.fields, "fingerprintSwitch");
        if (fingerprintField != null) {
            if (Misc.canUseFingerprintSI(activity)) {
                fingerprintField.params.remove("TDFieldOptionIgnore");
            } else if (!fingerprintField.params.contains("TDFieldOptionIgnore")) {
                fingerprintField.params.add("TDFieldOptionIgnore");
            }
        }

        super.setupScreenWithData(screen);

        View pinView = fields.get("pinSwitch");
        if (pinView instanceof FormCellWithSwitch) {
            pinSwitch = (FormCellWithSwitch) pinView;
            pinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!updatingSwitches) {
                        pinSwitchDidChange(isChecked);
                    }
                }
            });
        }

        View fingerprintView = fields.get("fingerprintSwitch");
        if (fingerprintView instanceof FormCellWithSwitch) {
            fingerprintSwitch = (FormCellWithSwitch) fingerprintView;
            fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!updatingSwitches) {
                        fingerprintSwitchDidChange(isChecked);
                    }
                }
            });
        }

        Field changePinField = Field.getFieldByName(screen.fields, "changePinButton");
        if (changePinField != null) {
            changePinField.setOnActionListener(new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    changePinTapped();
                }
            });
        }

        updateSwitches();
    }

    /**
     * Brings the switches in line with the stored settings without reacting to the change.
     */
    private void updateSwitches() {
        User user = ApiInstance.data.currentUser();
        boolean hasPin = user != null && user.pin != null;

        updatingSwitches = true;
        if (pinSwitch != null) {
            pinSwitch.setChecked(hasPin);
        }
        if (fingerprintSwitch != null) {
            fingerprintSwitch.setChecked(hasPin && user.getFingerprintSI());
        }
        updatingSwitches = false;
    }

    private void pinSwitchDidChange(boolean isOn) {
        if (isOn) {
            // The PIN screen stores the new PIN itself.
            showPinScreen(true, false, false, null);
        } else {
            showPinScreen(false, false, true, new Runnable() {
                @Override
                public void run() {
                    // Without a PIN there is no fingerprint sign-in either.
                    User user = ApiInstance.data.currentUser();
                    if (user != null) {
                        user.pin = null;
                        user.setFingerprintSI(false);
                        ApiInstance.data.saveUser(user);
                    }
                }
            });
        }
    }

    private void fingerprintSwitchDidChange(final boolean isOn) {
        User user = ApiInstance.data.currentUser();
        // Fingerprint sign-in stands in for a PIN, so it needs one.
        if (user == null || user.pin == null) {
            updateSwitches();
            mainAct.showError("Please set a PIN first");
            return;
        }

        showPinScreen(false, false, true, new Runnable() {
            @Override
            public void run() {
                User user = ApiInstance.data.currentUser();
                if (user != null) {
                    user.setFingerprintSI(isOn);
                    user.save();
                }
            }
        });
    }

    private void changePinTapped() {
        User user = ApiInstance.data.currentUser();
        boolean hasPin = user != null && user.pin != null;

        // With a PIN, the old one is entered before the new one; without, a new one is set.
        showPinScreen(!hasPin, hasPin, false, null);
    }

    /**
     * Shows the PIN screen in the given mode. afterValidation runs when it validates the member.
     */
    private void showPinScreen(boolean isSettingNew, boolean isChangingPin, boolean isVerifying, Runnable afterValidation) {
        Screen screen = ApiInstance.data.getScreenByName("SettingsPinScreen");
        if (screen == null) {
            updateSwitches();
            return;
        }
        screen.delegate = this;
        afterPinValidation = afterValidation;

        PinScreenViewController pinScreenViewController = new PinScreenViewController();
        pinScreenViewController.screenData = screen;
        pinScreenViewController.isSettingNew = isSettingNew;
        pinScreenViewController.isChangingPin = isChangingPin;
        pinScreenViewController.isVerifying = isVerifying;
        navigationController.showModalScreen(pinScreenViewController, null);
    }

    @Override
    public void pinScreenValidatedUser() {
        Runnable task = afterPinValidation;
        afterPinValidation = null;
        if (task != null) {
            task.run();
        }
        updateSwitches();
    }

    /**
     * Also called when the PIN screen closes after a validation, so it only brings the switches
     * back in line with what is stored.
     */
    @Override
    public void pinScreenCanceledByUser() {
        afterPinValidation = null;
        updateSwitches();
    }

    @Override
    public void pinScreenLogOutUser() {
        mainAct.logOutUser(false);
    }
}
