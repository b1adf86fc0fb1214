/*
 * Walks a MainActivity through the checks needed before the app reads the device location, then
 * fetches the location. performLocationChecks stores the caller's fail action and controller in
 * fields that the chained private steps read. Each step either calls the next or runs the fail
 * action, and the asynchronous steps continue from Play Services task listeners or from callbacks
 * registered on the activity. getLastLocation later hands a cached or freshly requested location
 * to the controller, and isAppReadyToUseLocation repeats the checks without showing any prompt.
 * While a system prompt is up, the activity's doNotShowPinPrompt flag is held true.
 */
package com.gardafen.members.sdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.util.ArrayList;

/**
 * Runs through steps:
 * 1st step shows the first time location alert (if not yet accepted); if dismissed, the fail action runs
 * 2nd step checks that google play services are available, otherwise the fail action runs and a prompt is shown
 * 3rd step checks the location settings and, if needed, asks the user to enable them; if denied, the fail action runs
 * 4th step checks the "location permission" and requests it if not granted, reporting the result to the controller
 */
public class LocationHandler {

    /**
     * Set by each performLocationChecks call and run by whichever step fails; a new call replaces
     * the previous action.
     */
    private Runnable failAction;
    private MainActivity mainAct;
    /**
     * Created on the constructing thread. Only the location-update timeout is posted to it, so
     * clearing all of its callbacks cancels just that timeout.
     */
    private Handler handler;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * The most recent location handed to a controller, kept for getLastFetchedLocation; it stays
     * null until one arrives.
     */
    private Location lastLocation;
    /**
     * Kept so onActivityPaused can dismiss the Play Services prompt when the activity goes to the
     * background.
     */
    private Dialog playServicesPromptDialog;
    /**
     * Set by performLocationChecks and supplies the alert text; it also receives the permission
     * outcome.
     */
    private BaseViewController controller;
    /**
     * Milliseconds that getLastLocation waits for a fresh fix, i.e. five seconds.
     */
    private final int LOCATION_UPDATE_REQUEST_TIMEOUT = 5000;
    /**
     * Title of the first-time alert, also used as its view ID, so onActivityPaused closes only
     * this alert.
     */
    private String locationAlertID;

    public LocationHandler(final MainActivity mainAct) {
        this.mainAct = mainAct;
        handler = new Handler();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this.mainAct);
    }

    /**
     * The first-time alert appears only outside SDK mode and while the consent pref is unset. On
     * API 22 and below, userAcceptedLocationFirstTimePrompt returns true, so the flow goes
     * straight to the Play Services check.
     */
    public void performLocationChecks(@NonNull final Runnable failAction, final BaseViewController controller) {
        this.failAction = failAction;
        this.controller = controller;
        // 1st step check if user has accepted location or not on consent form (show alert if they havent)
        boolean shouldDisplayLocationSelectedFirstTimeAlert = !Misc.isSdk() && !userAcceptedLocationFirstTimePrompt();
        Logger.TDLogI(LocationHandler.this, " step1 shouldDisplayLocationSelectedFirstTimeAlert: " + shouldDisplayLocationSelectedFirstTimeAlert);
        if (shouldDisplayLocationSelectedFirstTimeAlert) {
            showLocationSelectedFirstTimePrompt();
        } else {
            locationSelectedFirstTimePromptAccepted();
        }
    }

    private void locationSelectedFirstTimePromptAccepted() {
        checkGooglePlayServicesEnabled();
    }

    private void locationSelectedFirstTimePromptDenied() {
        this.failAction.run();
    }

    /**
     * When Play Services are missing, the fail action runs first and the install prompt is shown
     * after it; the settings and permission steps are not reached.
     */
    private void checkGooglePlayServicesEnabled() {
        // check if has google play services or not
        boolean hasPlayServices = doesHavePlayServices();
        Logger.TDLogI(LocationHandler.this, " step3 hasPlayServices: " + hasPlayServices);

        // if not then show dialog asking to download google play services then run fail action
        if (hasPlayServices) {
            checkLocationServicesEnabled();
        } else {
            this.failAction.run();
            showNoGooglePlayServicesPrompt(mainAct);
        }
    }

    /**
     * Asks the settings client whether the device's location settings can serve a request with a
     * zero update interval. Success moves on to the permission step; failure either opens the
     * system resolution dialog or runs the fail action.
     */
    private void checkLocationServicesEnabled() {
        // check if location services are enabled, otherwise ask the user to enable them
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(0);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this.mainAct);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // Listeners registered with an activity are removed when that activity stops, so a result
        // that arrives afterwards is not delivered.
        task.addOnSuccessListener(mainAct, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Logger.TDLogI(LocationHandler.this, " step3 LocationSettingsResponse SUCCESS!");
                locationServicesPromptAccepted();
                // All location settings are satisfied.
            }
        });

        task.addOnFailureListener(mainAct, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (e instanceof ResolvableApiException) {
                    // User interaction stays off while the system dialog is pending. It is turned
                    // back on in the result callback, or right away if the dialog cannot be
                    // launched.
                    ApiInstance.userInteractionEnabled = false;
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    Logger.TDLogE(LocationHandler.this, " step3 LocationSettingsResponse NOT satisfied: " + e.getMessage());
                    // The result callback is registered before startResolutionForResult so the
                    // activity holds it when the dialog returns.
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        mainAct.setActivityResultCallback(new ActivityResultCallback() {
                            @Override
                            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                ApiInstance.userInteractionEnabled = true;
                                // reset the do not show prompt global flag
                                mainAct.doNotShowPinPrompt = false;
                                // 357418 matches the request code given to
                                // startResolutionForResult. Any other code, or a result other than
                                // RESULT_OK, counts as a denial and runs the fail action.
                                if (requestCode == 357418 && resultCode == Activity.RESULT_OK) {
                                    Logger.TDLogI(LocationHandler.this, " step3 User ACCEPTED location setting prompt");
                                    locationServicesPromptAccepted();
                                } else {
                                    Logger.TDLogE(LocationHandler.this, " step3 User DENIED location setting prompt");
                                    locationServicesPromptDenied();
                                }
                            }
                        });
                        // set global flag saying activity is about to show an alert so pin prompt doesnt show onResume.
                        mainAct.doNotShowPinPrompt = true;
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(mainAct, 357418);

                    } catch (IntentSender.SendIntentException sendEx) {
                        // If the resolution intent cannot be sent, interaction is restored and the
                        // flow ends as a denial.
                        ApiInstance.userInteractionEnabled = true;
                        locationServicesPromptDenied();
                    }
                } else {
                    // A failure that no dialog can resolve runs the fail action directly.
                    Logger.TDLogE(LocationHandler.this, " step3 LocationSettingsResponse NOT resolvable: " + e.getMessage());
                    locationServicesPromptDenied();
                }
            }
        });
    }

    private void locationServicesPromptAccepted() {
        checkLocationPermission();
    }

    private void locationServicesPromptDenied() {
        this.failAction.run();
    }

    /**
     * This step ends the chain. The controller either hears of a grant at once, or
     * showLocationPermissionPrompt asks the user and reports later.
     */
    private void checkLocationPermission() {
        // check if "location permission" is granted, otherwise request it
        boolean shouldDisplayLocationPermissionsPrompt = !locationPermissionGranted(this.mainAct);
        Logger.TDLogI(LocationHandler.this, " step4 shouldDisplayLocationPermissionsPrompt: " + shouldDisplayLocationPermissionsPrompt);
        if (shouldDisplayLocationPermissionsPrompt) {
            showLocationPermissionPrompt();
        } else {
            controller.onLocationPermissionGranted();
        }
    }

    /**
     * The lint suppression covers requestPermissions, which is reached only after
     * locationPermissionGranted returned false, and that happens only on API 23 or above.
     */
    @SuppressLint("NewApi")
    private void showLocationPermissionPrompt() {
        // request "location permissions"
        mainAct.doNotShowPinPrompt = true;
        // permissionFlag is raised together with the PIN flag, and both are cleared when the
        // permission result arrives.
        mainAct.permissionFlag = true;
        mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
            @Override
            public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
                // reset global flag that prevents prompt from being shown on return from permission prompt
                mainAct.doNotShowPinPrompt = false;
                mainAct.permissionFlag = false;
                switch (requestCode) {
                    // 12345 matches the request code passed to requestPermissions below. Only fine
                    // location is requested, so grantResults[0] is its result. An empty
                    // grantResults, as when the request is interrupted, calls neither controller
                    // method.
                    case 12345:
                        if (grantResults != null && grantResults.length > 0) {
                            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                // "location permissions" granted
                                controller.onLocationPermissionGranted();
                            } else {
                                controller.onLocationPermissionDenied();
                            }
                        }
                }
            }
        });
        mainAct.requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 12345);
    }

    /**
     * Permissions below API 23 are granted at install time, so levels 22 and lower report true
     * without a check.
     */
    public static boolean locationPermissionGranted(Context context) {
        // is api level above 22?
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }
        
        int locationPermission = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        return locationPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the same API cutoff as above. From API 23 it reads the pref that the first-time alert's
     * "Okay" stores, and returns false when the pref is absent.
     */
    public static boolean userAcceptedLocationFirstTimePrompt() {
        // is api level above 22?
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }
        return (boolean) ApiInstance.getPref("pref_location_allowed", false);
    }

    /**
     * The alert offers one "Okay" field plus a "Not now" dismissal. "Okay" stores consent outside
     * SDK mode and continues to the Play Services step; any dismissal reported through
     * onAlertViewDismissed runs the fail action.
     */
    private void showLocationSelectedFirstTimePrompt() {
        ArrayList<Field> fields = new ArrayList<>();
        Field okayField = new Field();
        okayField.title = "Okay";
        okayField.color = "purple";
        okayField.image = "icn-ok";
        okayField.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true, false);
                // if user confirms the prompt then store in preferences that user has accepted location sharing
                if (!Misc.isSdk()) {
                    ApiInstance.setPref("pref_location_allowed", true);
                }
                locationSelectedFirstTimePromptAccepted();
            }
        };
        fields.add(okayField);
        // The title is stored so onActivityPaused can compare it with mainAct.alertViewID.
        locationAlertID = controller.locationAlertTitle();
        mainAct.showAlertView(locationAlertID, "HERE'S A TIP:", controller.locationAlertMessage(), "Not now", fields, false, new ActivityBase.AlertViewAction() {
            @Override
            public void onAlertViewDismissed() {
                locationSelectedFirstTimePromptDenied();
            }
        });
    }

    /**
     * Returns null until getLastLocation has delivered a location.
     */
    public Location getLastFetchedLocation() {
        return lastLocation;
    }

    /**
     * Invocation of this method assumes that both the location services are on and the app has location permissions
     */
    public void getLastLocation(@NonNull final BaseViewController controller, @NonNull final Runnable failAction, final Runnable loadingAction) {
        // Uses the provider's cached last location when there is one. Otherwise it requests
        // updates with a zero interval, turns off user interaction, runs loadingAction and posts a
        // five-second timeout. A fix cancels the timeout and stops updates; the timeout stops
        // updates and runs failAction. For example, a fix after 1200 ms logs "time: 1200 millis",
        // and the 5000 ms timeout is removed.
        fusedLocationClient.getLastLocation().addOnSuccessListener(mainAct, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                Logger.TDLogI(LocationHandler.this, " getLastLocation: " + location);
                // Got location.
                if (location != null) {
                    // The location goes to activityHelper first and then to the controller.
                    lastLocation = location;
                    ApiInstance.activityHelper.onLastLocationReceived(lastLocation);
                    controller.onLocationReceived(lastLocation);
                } else {
                    // no last known location, request a fresh location update
                    final long start = System.currentTimeMillis();
                    Logger.TDLogI(LocationHandler.this, " requesting location update");

                    LocationRequest locationRequest = new LocationRequest();
                    locationRequest.setInterval(0);

                    ApiInstance.userInteractionEnabled = false;

                    final LocationCallback locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            ApiInstance.userInteractionEnabled = true;
                            Logger.TDLogI(LocationHandler.this, " time: " + (System.currentTimeMillis() - start) + " millis, " +  "locationResult: " + locationResult);
                            // A result with no locations, or with a null first location, runs
                            // failAction.
                            if (locationResult == null || locationResult.getLocations().size() == 0) {
                                failAction.run();
                            } else {
                                Location newLocation = locationResult.getLocations().get(0);
                                if (newLocation == null) {
                                    failAction.run();
                                } else {
                                    // stop the timeout handler timers
                                    handler.removeCallbacksAndMessages(null);
                                    // The timeout was removed just above by clearing every pending
                                    // callback on handler, which holds nothing else. Updates then
                                    // stop, so one location is delivered per call.
                                    lastLocation = newLocation;
                                    LocationServices.getFusedLocationProviderClient(mainAct).removeLocationUpdates(this);
                                    ApiInstance.activityHelper.onLastLocationReceived(lastLocation);
                                    controller.onLocationReceived(lastLocation);
                                }
                            }
                        }
                    };

                    // A null looper makes the callback run on the calling thread's looper, the
                    // same thread as this success listener.
                    LocationServices.getFusedLocationProviderClient(mainAct).requestLocationUpdates(locationRequest, locationCallback, null);
                    loadingAction.run();
                    // Runs only if no fix has cleared the handler within
                    // LOCATION_UPDATE_REQUEST_TIMEOUT milliseconds.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ApiInstance.userInteractionEnabled = true;
                            LocationServices.getFusedLocationProviderClient(mainAct).removeLocationUpdates(locationCallback);
                            failAction.run();
                            Logger.TDLogE(LocationHandler.this, " location request timed out");
                        }
                    }, LOCATION_UPDATE_REQUEST_TIMEOUT);
                }
            }
        });
    }

    public void onActivityResumed() {
    }

    public void onActivityPaused() {
        // Dismiss the location first time prompt if activity goes into background
        if (mainAct.isAlertViewShowing() && mainAct.alertViewID != null && locationAlertID != null && mainAct.alertViewID.equals(locationAlertID)) {
            // The alert view is dismissed only when the one showing carries the first-time alert's
            // title as its ID, so other alerts stay open.
            Logger.TDLogI(LocationHandler.this, " activity PAUSED, dismissing location alert with title: " + locationAlertID);
            mainAct.dismissAlertView(false, true, null, false);
        }

        // if the google play services alert dialog is showing dismiss it
        if (this.playServicesPromptDialog != null && this.playServicesPromptDialog.isShowing()) {
            // The field is cleared after dismissal; showNoGooglePlayServicesPrompt builds a new
            // dialog each time it runs.
            this.playServicesPromptDialog.dismiss();
            playServicesPromptDialog = null;
        }
    }

    /**
     * getErrorDialog gives the library's dialog for the current availability status. When it
     * yields none, a plain dialog with an OK button is built instead. Either dialog is kept in the
     * field for onActivityPaused.
     */
    private void showNoGooglePlayServicesPrompt(Activity parent) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();

        if (api != null) {
            this.playServicesPromptDialog = api.getErrorDialog(parent, api.isGooglePlayServicesAvailable(parent), 0);
        }
        if (this.playServicesPromptDialog != null) {
            this.playServicesPromptDialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(parent);
            builder.setTitle("GOOGLE PLAY SERVICES UNAVAILABLE");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setMessage("Google Play Services are unavailable. Please install Google Play Services and try again.");
            this.playServicesPromptDialog = builder.create();
            this.playServicesPromptDialog.show();
        }
    }

    /**
     * Only ConnectionResult.SUCCESS counts; any other status, such as one requiring an update,
     * yields false.
     */
    private boolean doesHavePlayServices() {
        boolean hasPlayServices = false;
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        if (api != null) {
            hasPlayServices = api.isGooglePlayServicesAvailable(mainAct) == ConnectionResult.SUCCESS;
        }
        return hasPlayServices;
    }

    /**
     * A silent form of the checks. SDK mode must be off, and consent, permission and Play Services
     * must all pass, or neither action runs. Only the settings check is asynchronous; its
     * listeners are not tied to the activity, and a null action skips its listener.
     */
    public void isAppReadyToUseLocation(final Runnable successAction, Runnable failAction) {
        boolean shouldAutoEnableCurrentLocation = !Misc.isSdk() && userAcceptedLocationFirstTimePrompt() && locationPermissionGranted(mainAct) && doesHavePlayServices();
        Logger.TDLogI(LocationHandler.this, " isAppReadyToUseLocation, shouldAutoEnableCurrentLocation: " + shouldAutoEnableCurrentLocation);
        if (shouldAutoEnableCurrentLocation) {
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(0);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

            SettingsClient client = LocationServices.getSettingsClient(mainAct);
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
            if (successAction != null) {
                task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        successAction.run();
                    }
                });
            }

            if (failAction != null) {
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        failAction.run();
                    }
                });
            }
        }
    }
}
