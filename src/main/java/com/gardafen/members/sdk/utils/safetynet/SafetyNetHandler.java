/*
 * Runs a one-time SafetyNet device attestation for the main activity and, when the signed verdict
 * fails any check, flags the device as rooted and shows a warning alert built from the
 * "RootedDeviceWarning" screen. The constructor decides whether to start, then calls
 * sendSafetyNetRequest either at once or from a connectivity receiver once the network comes up.
 * sendSafetyNetRequest stores the nonce, the APK and signing-certificate digests and the request
 * time in fields, and the success listener later compares the response against those same fields.
 * Each validator records a text reason in validationFailureReason, which onDeviceVerificationFail
 * appends to the tracked description.
 */
package com.gardafen.members.sdk.utils.safetynet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

/**
 * This class handles the app integrity check (root detection) via the SafetyNet API.
 * In case the device fails the test (root detected) a warning will be shown.
 */
public final class SafetyNetHandler {

    /*
    ===============================
    Private Static Fields
    ===============================
     */

    private static final DefaultHostnameVerifier HOSTNAME_VERIFIER = new DefaultHostnameVerifier();
    /**
     * Upper bound in milliseconds on how far the response timestamp may be after the request
     * timestamp: 2 * 60 * 1000 = 120000, so two minutes.
     */
    private static int MAX_TIMESTAMP_DURATION = 2 * 60 * 1000;
    /**
     * Read chunk size in bytes used while hashing the APK file.
     */
    private static final int BUFFER_SIZE = 2048;

    /*
    ===============================
    Public Static Methods
    ===============================
     */

    public static String getDeviceDescription() {
        // Builds a comma-separated string of manufacturer, model, "Android " plus release, and
        // build ID, which is appended to the tracking paths for every root-check outcome.
        return Build.MANUFACTURER + ", " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ", " + Build.ID;
    }

    /*
    ===============================
    Private Member Variables
    ===============================
     */

    private MainActivity mainAct;
    /**
     * SecureRandom supplies the 24 unpredictable leading bytes of each request nonce.
     */
    private final Random mRandom = new SecureRandom();
    private BroadcastReceiver connectivityReceiver;
    /**
     * The fields from requestTimestamp through apkDigest are written by sendSafetyNetRequest and
     * must stay unchanged until the response is validated against them.
     */
    private long requestTimestamp;
    private byte[] requestNonce;
    private List<String> apkCertificateDigests;
    private String apkDigest;
    /**
     * Set by whichever validator rejects the response, then read only when the failure is
     * reported.
     */
    private String validationFailureReason;

    /*
    ===============================
    Methods
    ===============================
     */

    public SafetyNetHandler(MainActivity mainActivity) {

        /*
        Start the process, by checking if we have network connectivity.
         If network is currently not available, we register for connectivity changes and
         continue with the process once a connectivity event reports the network as available.
         */

        mainAct = mainActivity;
        // The check runs only when the checkForRoot resource is true and automated testing is off;
        // otherwise nothing is registered or sent. The success and failure listener fields are set
        // up before this constructor body runs, so an immediate request already has both
        // callbacks.
        if (mainAct.getResources().getBoolean(R.bool.checkForRoot) && !ApiInstance.isAutomatedTesting) {
            final boolean playServicesAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mainAct)==ConnectionResult.SUCCESS);
            // Without Play Services the attestation cannot run, so the outcome is only tracked and
            // the device is not flagged.
            if (!playServicesAvailable) {
                Logger.TDLogE(this,"Error: SafetyNet Attestation API is not available");
                ApiInstance.activityHelper.trackScreen("notifications/root_check_not_available/" + getGooglePlayServicesVersion() + "/" + getDeviceDescription());
                ApiInstance.dispatchPiwikEvents();
                return;
            }

            boolean isNetworkAvailable = Misc.isNetworkAvailable(mainAct);
            Logger.TDLogI(this,"initializing, isNetworkAvailable " + isNetworkAvailable);

            if (isNetworkAvailable) {
                sendSafetyNetRequest();
            }
            else {
                // The first connectivity event that reports the network as available removes this
                // receiver and sends the request, so only one nonce, digest set and timestamp is
                // in use.
                connectivityReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Called for each connectivity broadcast; while the network stays
                        // unavailable the receiver keeps waiting.
                        final boolean isNetworkAvailable = Misc.isNetworkAvailable(context);
                        Logger.TDLogI(this,"connectivity change event, isNetworkAvailable " + isNetworkAvailable);
                        if (isNetworkAvailable) {
                            // Unregistering before sending keeps a later connectivity broadcast
                            // from starting a second request.
                            unregisterConnectivityReceiver();
                            sendSafetyNetRequest();
                        }
                    }

                };
                // The receiver is tied to the activity and is removed when it sends the request, by
                // onDestroy or by either attestation callback.
                mainActivity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }

        }
    }

    /**
     * Returns the installed Play Services versionName for the tracking paths, or a fixed text when
     * the package manager or the package is missing.
     */
    private String getGooglePlayServicesVersion() {
        PackageManager pm = mainAct.getPackageManager();
        if (pm==null) {
            return "no package manager";
        }

        try {
            GoogleApiAvailability.getInstance();
            PackageInfo info = pm.getPackageInfo(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE, 0 );
            return info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }

        return "play services package not found";
    }

    /**
     * Create a nonce for the SafetyNet attestation request.
     * The nonce consists of a random byte array (24 bytes) followed by the bytes of the given data.<br>
     *
     * @return the nonce
     */
    private byte[] getRequestNonce(@NonNull String data) {
        // For example, 24 random bytes plus a 13-character millisecond string plus a 36-character
        // UUID string gives 73 bytes, assuming a one-byte-per-character default charset.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] randomBytes = new byte[24];
        mRandom.nextBytes(randomBytes);
        // ByteArrayOutputStream writes into memory; the IOException catch exists because
        // write(byte[]) declares it.
        try {
            bytes.write(randomBytes);
            bytes.write(data.getBytes());
        } catch (IOException e) {
            return null;
        }

        return bytes.toByteArray();
    }

    /**
     * This method calls the SafetyNet attestation API.
     */
    private void sendSafetyNetRequest() {
        Logger.TDLogI(this,"sending SafetyNet attestation request...");
        // The nonce is kept in a field because the response payload must echo it back in Base64
        // form.
        requestNonce = getRequestNonce(String.valueOf(System.currentTimeMillis()) + UUID.randomUUID().toString());
        // Both digest sets are computed before the call so they describe the running install and
        // can be compared with what the attestation reports.
        apkCertificateDigests = calcApkCertificateDigests(mainAct, mainAct.getPackageName());
        apkDigest = calcApkDigest(mainAct);
        SafetyNetClient client = SafetyNet.getClient(mainAct);

        // The request time is taken just before attest so the two-minute window is measured from
        // the moment of sending.
        requestTimestamp = System.currentTimeMillis();
        String key = mainAct.getResources().getString(R.string.button_param);


        // The attest call takes the nonce and a key read from the button_param string resource;
        // its result arrives through one of the two listeners.
        Task<SafetyNetApi.AttestationResponse> task = client.attest(requestNonce, key);
        task.addOnSuccessListener(successListener);
        task.addOnFailureListener(failureListener);
    }

    /**
     * This method is called when the SafetyNet attestation API is successfully called and returns a response.
     */
    private void verifyResponse(SafetyNetApi.AttestationResponse response) {
        // A missing response or missing JWS is only tracked; the device is not flagged as rooted
        // in these two cases.
        if (response == null) {
            Logger.TDLogE(this,"Error: SafetyNet response null");
            ApiInstance.activityHelper.trackScreen("notifications/root_check_response_null/" + getGooglePlayServicesVersion() + "/" + getDeviceDescription());
            ApiInstance.dispatchPiwikEvents();
            return;
        }

        final String jwsString = response.getJwsResult();
        if (jwsString == null) {
            Logger.TDLogE(this,"Error: SafetyNet getJwsResult() null");
            ApiInstance.activityHelper.trackScreen("notifications/root_check_jws_result_null/" + getGooglePlayServicesVersion() + "/" + getDeviceDescription());
            ApiInstance.dispatchPiwikEvents();
            return;
        }

        // first: validate certificate
        if (!validateCertificateAndHostname(jwsString)) {
            Logger.TDLogE(this,"Error: response validation failed");
            onDeviceVerificationFail();
            return;
        }

        // second: validate payload
        final SafetyNetResponse responsePayload = parseJsonWebSignature(jwsString);
        if (!validateSafetyNetResponsePayload(responsePayload)) {
            Logger.TDLogE(this,"Error: payload validation failed");
            onDeviceVerificationFail();
            return;
        }

        // third: validate device integrity
        if (!responsePayload.isBasicIntegrity()) {
            onDeviceVerificationFail();
            return;
        }

    }

    /**
     * We have been notified, that device did not pass the SafetyNet test and therefore
     * is considered unsafe now. The device is flagged as rooted and a warning is presented.
     */
    private void onDeviceVerificationFail() {
        // The rooted flag is set before any screen lookup, so it holds even when no alert is
        // shown.
        ApiInstance.isRootedDevice = true;

        // log it (piwik tracking)
        String description = getDeviceDescription();
        // The reason is present only when a validator rejected the response; a failed
        // basicIntegrity verdict leaves it null, so the description stays bare.
        if (validationFailureReason!=null) {
            description += ", " + validationFailureReason;
        }
        ApiInstance.activityHelper.trackScreen("notifications/rooted_device/" + description);
        ApiInstance.dispatchPiwikEvents();

        Screen screen = ApiInstance.data.getScreenByName("RootedDeviceWarning");
        // Without the warning screen in the loaded data the failure is tracked but no alert
        // appears.
        if (screen == null) {
            ApiInstance.activityHelper.trackScreen("notifications/root_check_no_warning_screen/RootedDeviceWarning screen not found");
            ApiInstance.dispatchPiwikEvents();
            return;
        }

        // determine alert view data from screen
        String title = "";
        String bodyText = "";
        // optString returns an empty string for a missing key, so the title and body default to
        // empty when screen_data lacks them.
        if (screen.data.containsKey("screen_data")) {
            Object screenDataObj = screen.data.get("screen_data");
            if (screenDataObj instanceof JSONObject) {
                JSONObject screenData = (JSONObject)screenDataObj;
                title = screenData.optString("alert_title");
                bodyText = screenData.optString("alert_message");

                // do_not_show suppresses the alert after tracking and flagging, and before any
                // button listeners are attached.
                if (screenData.optBoolean("do_not_show")) {
                    return;
                }
            }
        }

        // handle alert view fields
        for (Field field : screen.fields) {
            // Button behaviour is attached by field name; fields with any other name keep whatever
            // listener they already have.
            if (field.name.equals("continueButton")) {
                field.clickActionListener = new ClickActionListener() {
                    @Override
                    public void onFieldClicked(Field field) {
                        ApiInstance.activityHelper.trackEvent("Continue Button Pressed","rooted_device_notification","");
                        ApiInstance.dispatchPiwikEvents();
                        // Clearing alertViewPersistent first lets dismissAlertView close an alert
                        // that was shown as persistent.
                        mainAct.alertViewPersistent = false;
                        mainAct.dismissAlertView(true);
                    }
                };
            }
            else if (field.name.equals("exitButton")) {
                field.clickActionListener = new ClickActionListener() {
                    @Override
                    public void onFieldClicked(Field field) {
                        ApiInstance.activityHelper.trackEvent("Exit Button Pressed","rooted_device_notification","");
                        ApiInstance.dispatchPiwikEvents();
                        // Exit closes the activity instead of only the alert, so the user cannot
                        // continue past the warning this way.
                        mainAct.finish();
                    }
                };
            }
        }


        // finally present alert
        mainAct.showAlertView(null, title, screen.title, bodyText, null, screen.fields, false, null, true);

    }

    /**
     * Validate the payload of the SafetyNet response
     */
    private boolean validateSafetyNetResponsePayload(SafetyNetResponse payload) {
        // The checks run in a fixed order and stop at the first mismatch, so
        // validationFailureReason names only the first failing check.
        if (payload == null)
            return false;
        // The stored nonce bytes are encoded with NO_WRAP to match the single-line Base64 form in
        // the payload.
        if (!Base64.encodeToString(requestNonce, Base64.NO_WRAP).trim().equals(payload.getNonce())) {
            validationFailureReason = "nonce did not match";
            return  false;
        }
        // The package name comparison ignores case.
        if (!mainAct.getPackageName().equalsIgnoreCase(payload.getApkPackageName())) {
            validationFailureReason = "package name in response: " + payload.getApkPackageName() + " does not match application package name";
            return false;
        }

        // Only the upper bound is checked: request at 1000 and response at 125000 give 124000,
        // which exceeds 120000 and fails, while a response timestamp earlier than the request
        // gives a negative duration and passes.
        long duration = payload.getTimestampMs() - requestTimestamp;
        if (duration > MAX_TIMESTAMP_DURATION) {
            validationFailureReason = "duration response " + duration + " exceeds permitted duration of " + MAX_TIMESTAMP_DURATION;
            return  false;
        }
        // Arrays.equals compares element by element in order, so the locally computed list must
        // match the payload's digest array in both content and order.
        if (!Arrays.equals(apkCertificateDigests.toArray(), payload.getApkCertificateDigestSha256())) {
            validationFailureReason = "invalid apkCertificateDigest";
            return false;
        }
        // The expected value is the Base64 SHA-256 of the installed APK file, computed by
        // calcApkDigest.
        if (!apkDigest.equals(payload.getApkDigestSha256())) {
            validationFailureReason = "invalid ApkDigest";
            return false;
        }
        return true;
    }

    /**
     * Produces one Base64 (NO_WRAP) SHA-256 digest per signing signature, in the order the package
     * manager returns them; if the package is not found the list is empty.
     */
    private static List<String> calcApkCertificateDigests(@NonNull Context context, String packageName) {
        final List<String> digests = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return digests;
        }

        for (Signature signature : packageInfo.signatures) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(signature.toByteArray());
                final byte[] digest = md.digest();
                String base64Digest = Base64.encodeToString(digest, android.util.Base64.NO_WRAP);
                digests.add(base64Digest);
            } catch (NoSuchAlgorithmException e) {
                // A signature whose digest cannot be computed is left out, which shortens the list
                // and makes the later comparison fail.
                e.printStackTrace();
            }
        }

        return digests;

    }

    /**
     * Encodes the raw APK hash as single-line Base64 so it can be compared as a string with the
     * payload's apkDigestSha256.
     */
    private static String calcApkDigest(Context context) {
        byte[] apkDigest = getApkFileDigest(context);
        return Base64.encodeToString(apkDigest, Base64.NO_WRAP);
    }

    private static byte[] getApkFileDigest(Context context) {
        // getPackageCodePath gives the path of the installed APK, whose bytes are hashed as a
        // whole.
        String apkFileName = context.getPackageCodePath();
        try {
            return getDigest(new FileInputStream(apkFileName), "SHA-256");
        } catch (Throwable e) {
            e.printStackTrace();
            // Any error while opening or reading the file yields null instead of a digest.
            return null;
        }
    }

    /**
     * Reads the stream to the end in BUFFER_SIZE chunks; the DigestInputStream feeds every byte
     * read into the digest, so the empty loop body is enough, and the finally block closes the
     * underlying stream even when reading throws.
     */
    private static byte[] getDigest(InputStream inputStream, String algorithm) throws Throwable {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try {
            DigestInputStream dis =  new DigestInputStream(inputStream, digest);
            byte[] buffer = new byte[BUFFER_SIZE];
            while (dis.read(buffer) != -1) {};
            dis.close();
        } finally {
            inputStream.close();
        }
        return digest.digest();
    }

    @Nullable
    private SafetyNetResponse parseJsonWebSignature(String jwsResult) {
        if (jwsResult == null) {
            return null;
        }
        // A compact JWS has the form header.payload.signature, so exactly three dot-separated
        // parts are required and only the middle part is decoded; any other count yields null,
        // which the payload validator rejects.
        final String[] jwtParts = jwsResult.split("\\.");
        if (jwtParts.length == 3) {
            final String decodedPayload = new String(Base64.decode(jwtParts[1], Base64.DEFAULT));
            return SafetyNetResponse.parse(decodedPayload);
        } else {
            return null;
        }
    }

    /**
     * Lets the activity remove a receiver that is still waiting for connectivity when it is
     * destroyed.
     */
    public void onDestroy() {
        if (connectivityReceiver != null) {
            unregisterConnectivityReceiver();
        }
    }

    private void unregisterConnectivityReceiver() {
        // Exceptions are ignored, so this can be called when the receiver was never registered or
        // has already been removed, which happens from several paths.
        try {
            mainAct.unregisterReceiver(connectivityReceiver);
        }
        catch (Exception e) {
        }
    }

    private boolean validateCertificateAndHostname(String jwsResult) {
        // Parse JSON Web Signature
        JsonWebSignature jsonWebSignature;
        try {
            // Parsing uses the google-api-client JsonWebSignature with the Jackson JSON factory;
            // text that cannot be parsed is reported as a validation failure.
            jsonWebSignature = JsonWebSignature.parser(JacksonFactory.getDefaultInstance()).parse(jwsResult);
        } catch (IOException e) {
            validationFailureReason = "Failure: " + jwsResult + " is not valid JWS format.";
            return false;
        }

        try {
            // Verify signature
            X509Certificate cert = jsonWebSignature.verifySignature();
            if(cert == null) {
                validationFailureReason = "Failure: Signature verification failed.";
                return false;
            }

            // Check whether certificate is valid
            try {
                // checkValidity tests the certificate's validity period against the current time;
                // each of the two exceptions gets its own reason text.
                cert.checkValidity();
            } catch(CertificateExpiredException e) {
                validationFailureReason = "CertificateExpiredException: " + e.getMessage();
                return false;
            } catch(CertificateNotYetValidException e) {
                validationFailureReason = "CertificateNotYetValidException: " + e.getMessage();
                return false;
            }

            // Check whether hostname matches
            if(!HOSTNAME_VERIFIER.verify("attest.android.com", cert)) {
                validationFailureReason = "Hostname validation failed";
                return false;
            }
        }
        catch (GeneralSecurityException e) {
            // If signature verification fails, GeneralSecuritException will be thrown
            validationFailureReason = "Failure: Error during cryptographic verification of the JWS signature.";
            return false;
        }
        return true;
    }

    /*
    ===============================
    SafetyNet API callbacks
    ===============================
     */

    private OnSuccessListener<SafetyNetApi.AttestationResponse> successListener = new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse result) {
            Logger.TDLogI(this,"onSuccess");
            // Removes the connectivity receiver before validation so no further request can start
            // once a response has arrived.
            unregisterConnectivityReceiver();
            verifyResponse(result);
        }
    };

    private OnFailureListener failureListener = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            Logger.TDLogE(this,"onFailure");
            String errorMessage;
            // ApiException carries a status code, which is turned into its readable name together
            // with the status message for tracking; any other exception contributes only its
            // message.
            if (e instanceof ApiException) {
                // An error occurred while communicating with the service.
                ApiException apiException = (ApiException) e;
                errorMessage = CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + ": " + apiException.getStatusMessage();
                Logger.TDLogE(this,"Root check ApiException: " + errorMessage);
            } else {
                // A different, unknown type of error occurred.
                errorMessage = e.getMessage();
                Logger.TDLogE(this,"Root check Exception: " + errorMessage);
            }
            ApiInstance.activityHelper.trackScreen("notifications/root_check_failure/" + getGooglePlayServicesVersion() + "/" + getDeviceDescription() + "/" + errorMessage);
            ApiInstance.dispatchPiwikEvents();

            // A failed call ends the check: the receiver is removed, no retry is scheduled and the
            // device is not flagged.
            unregisterConnectivityReceiver();
        }
    };
}
