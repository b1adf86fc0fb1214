package com.gardafen.members.sdk.utils.safetynet;

import com.gardafen.members.sdk.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload of a SafetyNet attestation result: the JSON in the middle part of the JWS, e.g.
 * {"nonce":"R2Rra24...","timestampMs":9860437986543,"apkPackageName":"com.example.app",
 * "apkCertificateDigestSha256":["6a6a1474b5cbbb2b1aa57e0bc3"],"apkDigestSha256":"9vOmbkhS...",
 * "ctsProfileMatch":true,"basicIntegrity":true}.
 */
public final class SafetyNetResponse {

    private String nonce;
    private long timestampMs;
    private String apkPackageName;
    private String[] apkCertificateDigestSha256 = new String[0];
    private String apkDigestSha256;
    private boolean basicIntegrity;

    private SafetyNetResponse() {
    }

    /**
     * Parses the decoded payload JSON. Missing values stay empty: null strings, timestamp 0, no
     * certificate digests and basicIntegrity false. Returns null when the text is not a JSON
     * object.
     */
    public static SafetyNetResponse parse(String decodedJwtPayload) {
        if (decodedJwtPayload == null) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(decodedJwtPayload);
            SafetyNetResponse response = new SafetyNetResponse();
            response.nonce = root.has("nonce") ? root.getString("nonce") : null;
            response.timestampMs = root.optLong("timestampMs");
            response.apkPackageName = root.has("apkPackageName") ? root.getString("apkPackageName") : null;
            response.apkDigestSha256 = root.has("apkDigestSha256") ? root.getString("apkDigestSha256") : null;
            response.basicIntegrity = root.optBoolean("basicIntegrity");

            JSONArray digests = root.optJSONArray("apkCertificateDigestSha256");
            if (digests != null) {
                String[] values = new String[digests.length()];
                for (int i = 0; i < digests.length(); i++) {
                    values[i] = digests.getString(i);
                }
                response.apkCertificateDigestSha256 = values;
            }
            return response;
        } catch (JSONException e) {
            Logger.TDLogE(SafetyNetResponse.class, "failed to parse SafetyNet payload: " + e.getMessage());
            return null;
        }
    }

    /**
     * The nonce of the request, Base64 encoded.
     */
    public String getNonce() {
        return nonce;
    }

    /**
     * When the service produced the result, in milliseconds since the epoch.
     */
    public long getTimestampMs() {
        return timestampMs;
    }

    public String getApkPackageName() {
        return apkPackageName;
    }

    /**
     * The Base64 SHA-256 digests of the certificates that signed the calling app.
     */
    public String[] getApkCertificateDigestSha256() {
        return apkCertificateDigestSha256;
    }

    /**
     * The Base64 SHA-256 digest of the calling app's APK.
     */
    public String getApkDigestSha256() {
        return apkDigestSha256;
    }

    /**
     * False when the device shows signs of tampering, such as root.
     */
    public boolean isBasicIntegrity() {
        return basicIntegrity;
    }
}
