// Stand-in for the SDK's backend, which can't be had here: issues and checks the signed JSON web tokens of the local backend.
package com.gardafen.members.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HS256 tokens signed with a key made for each backend instance, so only tokens this instance
 * issued pass verify().
 */
final class BackendTokens {

    private static final String HEADER = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";

    private final byte[] key = new byte[32];
    private final Set<String> revoked = new HashSet<>();
    private long counter;
    /** Tokens with a jti up to this one are no longer honoured. */
    private long expiredUpTo;

    BackendTokens() {
        new SecureRandom().nextBytes(key);
    }

    /** Signs the claims, adding iat, exp (lifetimeSeconds from now) and a unique jti. */
    String issue(JSONObject claims, long lifetimeSeconds) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        claims.put("iat", now);
        claims.put("exp", now + lifetimeSeconds);
        claims.put("jti", ++counter);
        String unsigned = encode(HEADER.getBytes(StandardCharsets.UTF_8)) + "."
                + encode(claims.toString().getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + encode(sign(unsigned));
    }

    /** The claims of a token this instance issued that is neither expired nor revoked, else null. */
    JSONObject verify(String token) {
        if (token == null || revoked.contains(token)) {
            return null;
        }
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        byte[] expected = encode(sign(parts[0] + "." + parts[1])).getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected, parts[2].getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            if (claims.optLong("exp") * 1000 < System.currentTimeMillis() || claims.optLong("jti") <= expiredUpTo) {
                return null;
            }
            return claims;
        } catch (Exception e) {
            return null;
        }
    }

    void revoke(String token) {
        revoked.add(token);
    }

    /** Every token issued so far expires now. */
    void expireAll() {
        expiredUpTo = counter;
    }

    /** A keyed digest of the text, for opaque tokens such as the video session token. */
    String digest(String text) {
        return encode(sign(text));
    }

    private byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
