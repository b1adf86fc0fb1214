package com.gardafen.members.sdk.api;

import org.json.JSONObject;

/**
 * The bearer token of a session, built from the "authentication" object of token_login and
 * token_refresh, or from a login reply that carries "jwt_token". It is held in memory only.
 * domain names the kind of account the token belongs to ("Member" for a member) and domainId
 * that account's id; a missing domain stays null.
 */
public final class JWT {

    public String token;

    public String domain;

    public int domainId;

    public JWT(JSONObject json) {
        // optString with a null fallback keeps absent values null, so a reply without a token
        // gives no Authorization header.
        this.token = json.optString("jwt_token", null);
        this.domain = json.optString("domain", null);
        // optInt yields 0 for a missing id, as Gardafen reads domain_id from the same object.
        this.domainId = json.optInt("domain_id");
    }
}
