/*
 * Refreshes the API token on an IntentService worker thread when started by JWTRefreshReceiver. It
 * posts to the token refresh endpoint only when an API instance with a token exists and a request
 * was made within the last six hours. The new JWT is stored in the shared ApiInstance and the
 * refresh timer is re-armed; on failure the token is cleared. Each path releases the receiver's
 * wake lock.
 */
package com.gardafen.members.sdk.utils;

import android.app.IntentService;
import android.content.Intent;
import android.util.Pair;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.api.JWT;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.data.User;

import org.json.JSONObject;

public final class JWTRefreshService extends IntentService {

    public JWTRefreshService() {
        super("JWTRefreshService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GardafenAPI api = ApiInstance.gardafenAPI;
        if (api != null && api.jwt != null) {
            // check if last request time is valid
            if (ApiInstance.lastRequestTime == -1) {
                // A lastRequestTime of -1 is treated as no recorded request, so no refresh is
                // attempted.
                JWTRefreshReceiver.completeWakefulIntent(intent);
                return;
            }

            // check if 6 hour threshold has been exceeded
            if (System.currentTimeMillis() - ApiInstance.lastRequestTime > 21600000) {
                // 21600000 ms is 6 × 60 × 60 × 1000, six hours. If the last request is older than
                // that, the token is not refreshed and the timer is not re-armed.
                JWTRefreshReceiver.completeWakefulIntent(intent);
                return;
            }

            Pair<Boolean, Object> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, "authentication/token_refresh", null, false);
            if (response.first) {
                try {
                    // response.second is cast to JSONObject; a failed cast or a missing
                    // "authentication" key lands in the catch and clears the token.
                    JSONObject header_json = ((JSONObject)response.second).getJSONObject("authentication");
                    ApiInstance.gardafenAPI.jwt = new JWT(header_json);

                    // set current user if domain is Member
                    if (ApiInstance.gardafenAPI.jwt.domain.equals("Member")) {
                        // For the Member domain, currentUser is replaced by a new User that
                        // carries only the member id taken from the token.
                        ApiInstance.currentUser = new User();
                        ApiInstance.currentUser.setMemberID(ApiInstance.gardafenAPI.jwt.domainId);
                    }
                    Logger.TDLogI(this, "successfully refreshed JDT");
                    // The timer is re-armed only after a successful refresh, so any failure path
                    // ends the cycle.
                    Gardafen.getInstance(this.getApplicationContext()).setJDTRefreshTimer();
                } catch (Exception e) {
                    ApiInstance.gardafenAPI.jwt = null;
                    Logger.TDLogE(this, "tokenRefresh: Error: " + e.getMessage());
                }
            } else {
                ApiInstance.gardafenAPI.jwt = null;
                Logger.TDLogE(this, "tokenRefresh: Error: " + response.second);
            }
            // Release the wake lock provided by the BroadcastReceiver.
            JWTRefreshReceiver.completeWakefulIntent(intent);
        } else {
            JWTRefreshReceiver.completeWakefulIntent(intent);
        }
    }
}
