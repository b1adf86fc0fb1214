/*
 * Runs an automated login in a zero-sized WebView. The constructor reads credentials, form element
 * ids, a redirect limit and URL condition lists from JSON, wipes stored web state, attaches itself
 * to the root and loads the login URL. Each finished page goes through onPageFinished and then
 * onJSEvaluated, which fails, fills and submits the form by script, or, once every condition
 * string is in the URL, saves the tokens from the fragment. A Handler timeout is rearmed on each
 * page and is cleared by success and by onFailure, which also removes the view and reports to the
 * callback.
 */
package com.gardafen.members.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public final class OAuthWebView extends WebView {

    /**
     * Receives true after tokens are saved and on every failure except an error text shown by the
     * page, which passes false.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private OnOauthLogin completionFunc;
    private MainActivity mainAct;
    private ViewGroup rootView;
    /**
     * Counts finished pages and is incremented after the error check starts. On API 19+ that check
     * answers asynchronously, so onJSEvaluated sees the new count; below 19 it sees the old one.
     * With max_redirects 2 on API 19+, the second page already reaches the limit.
     */
    private int redirectsCount;
    @SuppressWarnings("CanBeFinal")
    private boolean showErrors = true;

    /**
     * Holds the pending timeout; clearing it with a null token drops every message this Handler
     * has queued.
     */
    private Handler hl;

    public OAuthWebView(Context c) {
        super(c);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public OAuthWebView(final MainActivity mainActivity, String oauthURL, JSONObject oauthParamsJSON, ViewGroup root, boolean showErr, final OnOauthLogin completionF) {
        super(mainActivity);
        rootView = root;
        completionFunc = completionF;
        mainAct = mainActivity;
        showErrors = showErr;
        hl = new Handler();
        // A 0x0 size keeps the view out of sight while it still loads pages inside the root.
        setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        // optString yields an empty string for missing keys, which the check below treats as
        // absent.
        username = oauthParamsJSON.optString("username");
        password = oauthParamsJSON.optString("password");
        formElementUsername = oauthParamsJSON.optString("form_element_username");
        formElementPassword = oauthParamsJSON.optString("form_element_password");
        formElementLoginButton = oauthParamsJSON.optString("form_element_login_button");
        formElementError = oauthParamsJSON.optString("form_element_error");
        // -1 doubles as the missing marker for max_redirects.
        maxRedirects = oauthParamsJSON.optInt("max_redirects", -1);
        stopConditions = oauthParamsJSON.optJSONArray("stop_conditions");
        conditions = oauthParamsJSON.optJSONArray("conditions");
        //check oauth params
        if (username.isEmpty() || password.isEmpty() || formElementUsername.isEmpty() || formElementPassword.isEmpty() || formElementLoginButton.isEmpty() || conditions == null || conditions.length() == 0  || stopConditions == null || maxRedirects == -1) {
            // Reached when a credential or form id is empty, conditions are missing or empty,
            // stop_conditions is missing (an empty array passes) or max_redirects is missing; the
            // view is not added to the root and no page loads.
            onFailure("error processing oauth params", true);
        } else {
            //setup web view & add it to root view
            setWebChromeClient(new WebChromeClient());
            clearSslPreferences();
            clearCache(true);
            clearFormData();
            getSettings().setJavaScriptEnabled(true);
            getSettings().setDomStorageEnabled(true);
            getSettings().setAppCacheEnabled(false);
            getSettings().setLoadsImagesAutomatically(false); //don't load images
            getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            clearCookies(mainActivity);
            setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning false lets the WebView follow every navigation itself, so each
                    // redirect ends in onPageFinished.
                    return false;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // This overload also reports failed subresources, so any failing request of
                    // the page ends the attempt.
                    onFailure("web resource error", true);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The default handler cancels the load on a certificate error, and the attempt
                    // is then ended.
                    super.onReceivedSslError(view, handler, error);
                    onFailure("ssl error", true);
                }

                @Override
                public void onPageFinished(WebView view, final String url) {
                    super.onPageFinished(view, url);
                    if (url == null) {
                        return;
                    }
                    // Each finished page restarts the 20 second window.
                    setTimeOutAction();
                    // Only the part before '#' is logged, keeping the fragment tokens out of the
                    // log.
                    Logger.TDLogI(this, "oauth redirect, url: " + url.split("#", 2)[0]);
                    if (Build.VERSION.SDK_INT >= 19) {
                        // The result arrives JSON-encoded, so page text Bad login comes back
                        // wrapped in double quotes and an empty text as a bare pair of quotes.
                        evaluateJavascript("document.getElementById('" + formElementError + "').textContent;", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                onJSEvaluated(s, url);
                            }
                        });
                    } else {
                        // Below API 19 there is no error check; null counts as no error.
                        onJSEvaluated(null, url);
                    }
                    redirectsCount++;
                }
            });
            root.addView(this);
            loadUrl(oauthURL);
            setTimeOutAction();
        }
    }

    private String username = "";
    private String password = "";
    private String formElementUsername = "";
    private String formElementPassword = "";
    private String formElementLoginButton = "";
    private JSONArray conditions;
    private String formElementError = "";
    private int maxRedirects = -1;
    private JSONArray stopConditions;

    private Runnable timeoutAction = new Runnable() {
        @Override
        public void run() {
            stopLoading();
            onFailure("webview loading timeout", true);
        }
    };

    /**
     * Removing all queued messages first keeps at most one timeout pending; 20000 is in
     * milliseconds.
     */
    private void setTimeOutAction() {
        //stop everything after 20 sec if nothing happens
        hl.removeCallbacksAndMessages(null);
        hl.postDelayed(timeoutAction, 20000);
    }

    @SuppressWarnings("deprecation")
    private void clearCookies(Context context) {
        // API 22+ clears cookies through CookieManager directly; older versions go through
        // CookieSyncManager to push the removal to storage.
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Checks run in a fixed order: shown error text, redirect limit, stop conditions, then the
     * success conditions. For conditions callback and access_token and a URL ending
     * /callback#access_token=a&refresh_token=b, both match and the tokens a and b are saved.
     */
    private void onJSEvaluated(String errorHtml, String url) {
        //error detected
        if (errorHtml != null && !errorHtml.equals("null") && !errorHtml.equals("\"\"")) {
            if (showErrors) {
                mainAct.showError("Incorrect Username or Password");
            }
            onFailure(errorHtml, false);
        } else {
            //handle max redirects
            if (redirectsCount >= maxRedirects) {
                onFailure("oauth max redirects count reached", true);
            } else if (anyConditionMet(url, stopConditions)) {
                onFailure("oauth stop condition detected", true);
            }  else if (!allConditionsMet(url, conditions)) {
                //fill in the username & password and submit the form
                loadUrl("javascript:var eUsername = document.getElementById('" + formElementUsername + "').value=" + JSONObject.quote(username) + "; var ePassword = document.getElementById('" + formElementPassword + "').value=" + JSONObject.quote(password) + "; var eLoginButton = document.getElementById('" + formElementLoginButton + "').click();");
            } else {
                //stop timer
                hl.removeCallbacksAndMessages(null);
                try {
                    String refreshToken;
                    String accessToken;
                    //tokens are read from the url fragment
                    URI uri = new URI(url);
                    // getFragment returns the decoded fragment or null; a URL without one throws
                    // here and lands in the catch. If a key repeats, its last pair wins.
                    String[] tokens = uri.getFragment().split("&");
                    refreshToken = "";
                    accessToken = "";
                    for (String t : tokens) {
                        if (t.startsWith("refresh_token=")) {
                            refreshToken = t.replace("refresh_token=", "");
                        } else if (t.startsWith("access_token=")) {
                            accessToken = t.replace("access_token=", "");
                        }
                    }
                    if (accessToken.isEmpty() || refreshToken.isEmpty()) {
                        onFailure("error retrieving oauth tokens", true);
                    } else {
                        ApiInstance.setPref("pref_did_log_in", true);
                        Logger.TDLogI(this, "oauth login success");
                        JSONObject obj = new JSONObject();
                        obj.put("jwt_token", accessToken);
                        obj.put("refresh_token", refreshToken);
                        ApiInstance.gardafenAPI.saveCredentialWithOauth(obj);
                        completionFunc.onCompletion(true);
                    }
                } catch (Exception ignored) {
                    // Covers a malformed URI, a missing fragment and JSON errors.
                    onFailure("error parsing oauth response", true);
                }
            }
        }
    }

    /**
     * Every call logs, tracks the reason when a helper is set, and calls back with completed.
     */
    private void onFailure(String reason, boolean completed) {
        Logger.TDLogE(this, "oauthFallback, reason: " + reason);
        //stop timer
        hl.removeCallbacksAndMessages(null);
        if (ApiInstance.activityHelper != null) {
            ApiInstance.activityHelper.trackEvent("Oauth login fallback", reason, "");
        }
        //remove web view from root
        for (int i = 0; i < rootView.getChildCount(); i++) {
            if (rootView.getChildAt(i) instanceof OAuthWebView) {
                rootView.removeViewAt(i);
                break;
            }
        }
        if (completionFunc != null) {
            completionFunc.onCompletion(completed);
        }
    }

    /**
     * Plain substring matching; an empty array yields true and an empty string entry matches any
     * URL.
     */
    private boolean allConditionsMet(String url, JSONArray conditionsArray) {
        for (int i = 0; i < conditionsArray.length(); i++) {
            if (!url.contains(conditionsArray.optString(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty array yields false, so empty stop_conditions never stop the flow; an empty string
     * entry stops it on every page.
     */
    private boolean anyConditionMet(String url, JSONArray conditionsArray) {
        for (int i = 0; i < conditionsArray.length(); i++) {
            if (url.contains(conditionsArray.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
