/*
 * Callback taking one boolean when an OAuthWebView login attempt ends.
 */
package com.gardafen.members.sdk.utils;

@FunctionalInterface
public interface OnOauthLogin {
    void onCompletion(boolean success);
}
