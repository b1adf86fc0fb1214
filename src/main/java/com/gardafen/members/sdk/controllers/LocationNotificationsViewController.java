/*
 * Shows a location-alerts switch whose starting state comes from two stored preferences and, on
 * API 23 and up, the live fine-location permission. Turning the switch on hands off to the
 * activity's location handler with failAction as the failure path. The preference is written true
 * only in onLocationPermissionGranted, and written false on switch-off, denial or failure. On
 * resume, a checked switch is rechecked and turned off if the handler runs the fail runnable.
 * saveGeoMonitoringPref writes nothing when Misc.isSdk() is true.
 */
package com.gardafen.members.sdk.controllers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.FormCellWithSwitch;

/**
 * @suppress
 */
public final class LocationNotificationsViewController extends BaseViewController {

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);

        View f = fields.get("locationAlertsSwitch");

        if (f != null && f instanceof FormCellWithSwitch) {

            locationSwitch = ((FormCellWithSwitch) f);

            boolean hasLocationPermission = ApiInstance.getPref("pref_location_allowed", false);
            boolean geoMonitoringPref = ApiInstance.getPref("pref_monitoring_location_enabled", false);

            // Both stored flags must be true. On API 22 and below runtime permissions do not
            // exist, so the stored flag is enough; from 23 the fine-location grant is also checked
            // live.
            if (hasLocationPermission && geoMonitoringPref) {
                if (Build.VERSION.SDK_INT <= 22) {
                    locationSwitch.setChecked(true);
                } else {
                    if (mainAct.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationSwitch.setChecked(true);
                    } else {
                        locationSwitch.setChecked(false);
                    }
                }
            } else {
                locationSwitch.setChecked(false);
            }

            // Attached only after the initial setChecked calls, so restoring the state does not
            // fire locationSwitchDidChange and start permission checks.
            locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    locationSwitchDidChange();
                }
            });
        }
    }

    /**
     * Checked state of the location switch. If it's 'on' then run checks, if not, save setting
     */
    private void locationSwitchDidChange() {
        if (locationSwitch.isChecked()) {
            // Turning the switch on stores nothing yet; only the grant or failure callbacks write
            // the preference.
            mainAct.locationHandler.performLocationChecks(failAction, this);
        } else {
            saveGeoMonitoringPref(false);
        }
    }

    /* FIELDS */

    private FormCellWithSwitch locationSwitch;

    /**
     * Unchecking a checked switch here fires the listener again, so locationSwitchDidChange also
     * saves false a second time.
     */
    private Runnable failAction = new Runnable() {
        @Override
        public void run() {
            locationSwitch.setChecked(false);
            saveGeoMonitoringPref(false);
        }
    };

    /* GEOLOCATION */

    public static void saveGeoMonitoringPref(boolean on) {
        if (Misc.isSdk()) {
            return;
        }

        ApiInstance.setPref("pref_monitoring_location_enabled", on);
    }

    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        saveGeoMonitoringPref(true);
    }

    @Override
    public void onLocationPermissionDenied() {
        super.onLocationPermissionDenied();
        failAction.run();
    }

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();

        // The null check covers screens without a "locationAlertsSwitch" field, where
        // setupScreenWithData never assigns the switch.
        if (locationSwitch != null && locationSwitch.isChecked()) {
            mainAct.locationHandler.isAppReadyToUseLocation(null, new Runnable() {
                @Override
                public void run() {
                    locationSwitch.setChecked(false);
                    saveGeoMonitoringPref(false);
                }
            });
        }
    }
}
