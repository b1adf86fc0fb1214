/*
 * Wraps one shared OkHttp client that sends JSON requests to a base URL chosen at construction
 * from resources, a stored preference and the production flag. Each request built here carries the
 * API token header, a device-info header and whatever auth the instance currently holds: HTTP
 * basic credentials, an OAuth bearer with refresh token, or a JWT bearer. makeApiCall and
 * makeMultiPartApiCall run the call synchronously on the caller's thread and return a Pair whose
 * first element reports success and whose second is a JSONObject, JSONArray, downloaded File or
 * Error. The search helpers cancel their previous in-flight call before issuing a new one, and
 * handleResponse turns the server's error codes into user-facing text. saveCredential replaces the
 * held auth and, when Misc.isSdk() is false, stores it so the next construction reloads it.
 */
package com.gardafen.members.sdk.api;

import android.content.Context;
import android.util.Pair;

import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.gardafen.members.sdk.ActivityHelper;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.CertificatePinner;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.gardafen.members.sdk.data.HTTPCredential;
import com.gardafen.members.sdk.data.ImageUploadRequestBody;
import com.gardafen.members.sdk.data.OauthParams;
import com.gardafen.members.sdk.data.Photo;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GardafenAPI {

    public static final String TOKEN_REFRESH_URL = "authentication/token_refresh";

    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");

    public static final String DEFAULT_NETWORK_ERROR = "Your request could not be completed. Please try again.";

    /**
     * Static and overwritten by the constructor; because getInstance constructs only once, a token
     * passed to later getInstance calls never reaches this field.
     */
    public static String gardafenApiToken = null;

    /**
     * Prefix that formUrlString puts before relative paths; the constructor also derives the
     * pinned host name from it.
     */
    public static String tasBaseUrl;

    /**
     * Assigned to the call of the latest request made with showHud true; nothing in this class
     * clears it.
     */
    public Call hudTask;

    /**
     * Read only in the constructor, so it must be set before the first getInstance call to take
     * effect.
     */
    public static boolean useProductionEndpoint = false;

    private static GardafenAPI instance;

    /**
     * Replaced in the constructor by a client with timeouts and, when enabled, certificate
     * pinning; getClient hands out that configured client.
     */
    private OkHttpClient client = new OkHttpClient();

    public JWT jwt;

    // http auth credentials (base64 encoded username/password)
    public String credentials = null;

    public String accessToken = null;
    public String refreshToken = null;

    /**
     * The last call issued for each search path, kept so the next search of the same kind can
     * cancel it before starting.
     */
    private Call lastCompanyLookupRequest;
    private Call lastMedicatonLookupRequest;
    private Call lastAllergyLookupRequest;

    private Context context;

    public static final String HEADER_NAME_API_TOKEN = "Gardafen-API-Request-Token";

    public static final String HEADER_NAME_AUTH = "Authorization";

    public static final String HEADER_NAME_DEVICE_INFO = "Mobile-APP-Request";

    public enum HTTPMethod {
        GET, POST, HEAD, DELETE;
    }

    /**
     * The first call creates the instance and fixes its context and token; later arguments are
     * ignored. Synchronization keeps two concurrent first calls from building two instances.
     */
    public static synchronized GardafenAPI getInstance(Context context, String member_app_api_token) {
        if (instance == null) {
            instance = new GardafenAPI(context, member_app_api_token);
        }

        return instance;
    }

    private GardafenAPI(Context ctx, String memberApiToken) {
        context = ctx;

        gardafenApiToken = memberApiToken;

        // In production the resource URL always wins; otherwise a tasBaseUrl assigned before
        // construction is kept and the resource is only a fallback.
        if (useProductionEndpoint) {
            tasBaseUrl = ctx.getResources().getString(R.string.production_tas_base_url);
        } else {
            if (GardafenAPI.tasBaseUrl == null) {
                tasBaseUrl = ctx.getResources().getString(R.string.tas_base_url);
            }
        }

        // allow server to be set via preference
        String overrideBase = ApiInstance.getPref("pref_server", null);
        // A stored "pref_server" value overrides both resource choices.
        if (overrideBase != null) {
            tasBaseUrl = overrideBase;
        }

        boolean production = ctx.getResources().getBoolean(R.bool.isProduction);

        // Connect, read and write timeouts are each 60 seconds in a production build and 120
        // seconds otherwise.
        client = client.newBuilder()
                .connectTimeout(production ? 60:120, TimeUnit.SECONDS)
                .readTimeout(production ? 60:120, TimeUnit.SECONDS)
                .writeTimeout(production ? 60:120, TimeUnit.SECONDS)
                .build();

        if (ctx.getResources().getBoolean(R.bool.enableSSLPinning)) {
            try {
                OkHttpClient.Builder builder = client.newBuilder();

                final CertificatePinner.Builder builder2 = new CertificatePinner.Builder();

                String server = tasBaseUrl.replace("https://", "");

                String pin1 = "sha1/ZAfqfLHw70BDP4Ins1L56vsbyzI=";
                String pin2 = "sha1/tFVQFINFH+6MoKEM9a/eOkxeEVk=";
                String pin3 = "sha1/IQ8siffEzV0bgl441sZZO6aTda4=";
                String pin4 = "sha1/7uWfHiqlRMPLJUOmmlvUaiW8u44=";

                // All four pins are registered for the same host; OkHttp accepts a connection when
                // any one of them matches the certificate chain, and a mismatch surfaces as
                // SSLPeerUnverifiedException when a call executes.
                builder2.add(server, pin1);
                builder2.add(server, pin2);
                builder2.add(server, pin3);
                builder2.add(server, pin4);

                builder.certificatePinner(builder2.build());
                client = builder.build();

            } catch (Exception e) {
                // keep the client without pinning if the pins can't be set up
            }
        }

        // retrieve credentials from db
        if (!Misc.isSdk()) {
            // Stored basic credentials take precedence: the OAuth row is only read when no
            // HTTPCredential row with both user and password exists.
            HTTPCredential cred = new Select().from(HTTPCredential.class).executeSingle();
            if (cred != null && cred.user != null && cred.password != null) {
                credentials = Credentials.basic(cred.user, cred.password);
            } else {
                OauthParams params = new Select().from(OauthParams.class).executeSingle();
                if (params != null) {
                    accessToken = params.accessToken;
                    refreshToken = params.refreshToken;
                }
            }
        }
    }

    /**
     * POSTs {"consultation_id": id} to the base URL plus "/consult_status" and returns the parsed
     * body only on HTTP 200. Any other code, an I/O failure or a non-JSON body yields null.
     * consultId must not be null, since isEmpty runs before the try block.
     */
    public JSONObject getConsultStatus(String consultId) {
        Logger.TDLogI(this, " getConsultStatus: " + consultId);

        if (consultId.isEmpty()) {
            return null;
        }

        try {
            Request.Builder request = buildRequest();
            JSONObject reqBody = new JSONObject();
            reqBody.put("consultation_id",consultId);
            request.post(RequestBody.create(JSON_MEDIA_TYPE, reqBody.toString()));
            request.addHeader("Content-Type", "application/json");

            String url = tasBaseUrl + "/consult_status";
            request.url(url);

            Request req = request.build();
            final Call call = client.newCall(req);
            Response resp = call.execute();
            // string() reads the whole body and closes the response, so only the non-200 path
            // closes it explicitly.
            if (resp.code() == 200) {
                return new JSONObject(resp.body().string());
            }

            resp.close();
            Logger.TDLogE(this, " getConsultStatus Code: " + resp.code());

        } catch (Exception e) {
            Logger.TDLogE(this, " getConsultStatus Exception: " + e.getMessage());
        }

        return null;
    }

    /**
     * Relative paths gain the base URL, with a slash added when missing: "consult/list" and
     * "/consult/list" both become tasBaseUrl + "/consult/list". Paths starting with http or https
     * in any letter case are returned unchanged.
     */
    public static String formUrlString(String path) {
        if (!(path.toLowerCase().startsWith("https"))
            && !(path.toLowerCase().startsWith("http"))) {

            if (path.startsWith("/")) {
                path = tasBaseUrl + path;
            } else {
                path = tasBaseUrl + "/" + path;
            }
        }
        return path;
    }

    /**
     * The cast is unchecked, so the caller's T must match what actually comes back: a JSONObject
     * or JSONArray on success, a File for a PDF, or an Error on failure. A wrong T fails with
     * ClassCastException at the caller's use, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> Pair<Boolean, T> makeApiCall(final HTTPMethod method, String path, HashMap<String, ?> additionalParams, final boolean showHud) {
        return (Pair<Boolean, T>) makeApiCallUntyped(method, path, additionalParams, showHud);
    }

    private Pair<Boolean, ?> makeApiCallUntyped(final HTTPMethod method,
                                        String path,
                                        HashMap<String, ?> additionalParams,
                                        final boolean showHud) {
        Response response;

        // Token refresh calls do not update lastRequestTime, so they do not count as activity.
        if (!path.equals(GardafenAPI.TOKEN_REFRESH_URL)) {
            ApiInstance.lastRequestTime = System.currentTimeMillis();
        }

        ActivityHelper activityHelper = ApiInstance.activityHelper;
        if (activityHelper != null && activityHelper.useCrashlytics()) {

            // Only records a Crashlytics report when a consult request lacks or has an empty
            // member_id; the request is still sent.
            if (path.contains("screens/request_consult/new") && additionalParams != null) {
                Object memberId = additionalParams.get("member_id");
                if (memberId == null) {
                    Crashlytics.setString("debug", Misc.getDebugString());
                    Crashlytics.logException(new Exception("makeApiCall: no member_id"));

                } else if (memberId.toString().isEmpty()) {
                    Crashlytics.setString("debug", Misc.getDebugString());
                    Crashlytics.logException(new Exception("makeApiCall, member_id empty"));
                }
            }
        }

        Call call = null;

        try {
            final Request.Builder request = buildRequest();
            String urlString = formUrlString(path);

            // POST needs nothing here because its body is attached below; the switch only sets the
            // verb for the other methods.
            switch (method) {
                case GET:
                    request.get();
                    break;

                case HEAD:
                    request.head();
                    break;

                case DELETE:
                    request.delete();
                    break;

                case POST:
                    break;
            }

            // For GET, HEAD and DELETE the parameters go into the query string. POST sends them as
            // a JSON body, and a POST with null parameters sends "{}".
            if (method == HTTPMethod.GET || method == HTTPMethod.HEAD || method == HTTPMethod.DELETE) {

                if (additionalParams != null) {
                    String getParams = serializeParams(additionalParams);
                    urlString += "?" + getParams;
                }

            } else { // POST call

                String params = "{}";
                if (additionalParams != null) {
                    params = JSON.toJSON(additionalParams).toString();
                }

                final RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, params);
                Logger.TDLogI(this, " POST body length: " + params.length());

                request.post(body);
                request.addHeader("Content-Type", "application/json");
            }

            Logger.TDLogI(this, " url: " + urlString);
            request.url(urlString);

            Request req = request.build();

            Logger.TDLogI(this, "headers: " + req.headers().names());
            call = client.newCall(req);

            // Paths are compared exactly, so searches are only tracked for cancellation when
            // passed in these exact forms, including the leading slash on the allergy path.
            if (path.equals("registrations_search")) {
                lastCompanyLookupRequest = call;

            } else if (path.equals("ehr/drug_search")) {
                lastMedicatonLookupRequest = call;

            } else if (path.equals("/ehr/allergy_search_v2")) {
                lastAllergyLookupRequest = call;
            }

            if (showHud) {
                hudTask = call;
            }

            // execute() blocks until the response arrives, so this method must run off the Android
            // main thread.
            response = call.execute();

            Logger.TDLogI(this, " code: " + response.code());

            if (response.code() == 200) {
                try {
                    // A missing content type throws NullPointerException here, which the catch
                    // below turns into the generic 500 Error.
                    String contentType = response.body().contentType().toString();

                    // Any content type containing "pdf" is saved to disk under the fixed name
                    // gardafen.pdf. Each download replaces the previous file.
                    if (contentType.contains("pdf")) {

                        File docsDir = Misc.getGardafenDocumentsDir();
                        if(docsDir != null){
                            try {
                                File file = new File(docsDir, "gardafen.pdf");
                                // The sink is closed in finally so the file handle is released
                                // even when writing fails; an empty result file is reported as a
                                // failed download.
                                BufferedSink sink = Okio.buffer(Okio.sink(file));
                                try {
                                    sink.writeAll(response.body().source());
                                } finally {
                                    sink.close();
                                }

                                // return response file
                                if (file.exists() && file.length() != 0) {
                                    return new Pair<>(true, file);
                                }
                                else{
                                    Error error = new Error(500, "Failed to download file");
                                    return new Pair<>(false, error);
                                }
                            }
                            catch (Exception e) {
                                Error error = new Error(500, "Failed to write file to disk");
                                return new Pair<>(false, error);
                            }
                        }
                       else{
                            Error error = new Error(500, "Failed to write file to disk");
                            return new Pair<>(false, error);
                        }
                    }
                    else{
                        final String result = response.body().string();
                        Logger.TDLogI(this, " response length: " + result.length());
                        JSONObject json_response;

                        // The body is tried first as an object and then as an array; if it is
                        // neither, the JSONException from JSONArray falls to the outer catch and
                        // becomes the generic 500 Error.
                        try {
                            json_response = new JSONObject(result);
                            return new Pair<>(true, json_response);
                        }
                        catch (JSONException e){
                            JSONArray jsonArrayResponse = new JSONArray(result);
                            return new Pair<>(true, jsonArrayResponse);
                        }
                    }
                }
                catch (Exception e) {
                    Logger.TDLogE(this, " response exception: " + e.getMessage());
                    Error error = new Error(500, DEFAULT_NETWORK_ERROR);
                    return new Pair<>(false, error);
                }
            }

            // non-200 response
            String errorMessage = DEFAULT_NETWORK_ERROR;
            try {
                final String result = response.body().string();
                Logger.TDLogI(this, " response: " + result);

                ActivityHelper helper = ApiInstance.activityHelper;
                if (helper != null && helper.useCrashlytics()) {
                    Crashlytics.log("makeApiCall for url: " + path + " error code: " + response.code()
                            + ", response: " + result);
                }

                JSONObject object = new JSONObject(result);
                errorMessage = object.optString("error", errorMessage);
            } catch (Exception e) {
                // ignore
            }

            Error error = new Error(response.code(), errorMessage);
            return new Pair<>(false, error);

        } catch (SSLPeerUnverifiedException e) {
            if (MainActivity.mainActivity != null) {
                MainActivity.mainActivity.showInvalidSSLPinScreen();
            }

            Logger.TDLogE(this, " api call exception: " + e.getClass() + " : " + e.getMessage());
            Error error = new Error(500, DEFAULT_NETWORK_ERROR);
            return new Pair<>(false, error);

        } catch (Exception e) {
            Logger.TDLogE(this, " api call exception: " + e.getClass() + " : " + e.getMessage());

            // return empty string for error message if it is a call cancel
            boolean cancelled = (call != null && call.isCanceled());
            String netError = cancelled ? "" : DEFAULT_NETWORK_ERROR;
            Error error = new Error(500, netError);
            return new Pair<>(false, error);
        }
    }

    /**
     * FORCE_NETWORK makes every request built here skip OkHttp's response cache.
     */
    private Request.Builder buildRequest() {
        Request.Builder request = new Request.Builder();
        request.cacheControl(CacheControl.FORCE_NETWORK);
        request.addHeader("Accept", "application/json");
        request.addHeader(HEADER_NAME_API_TOKEN, gardafenApiToken);
        request.addHeader(HEADER_NAME_DEVICE_INFO, Misc.getDeviceInfoForApp(context));
        addAuthInfoToHeader(request);

        return request;
    }

    public boolean hasCredentials() {
        return (credentials != null || ((jwt != null && jwt.token != null) || accessToken != null));
    }

    /**
     * addHeader appends rather than replaces, so each held auth kind adds its own Authorization
     * header in the order basic, OAuth, JWT. The saveCredential paths clear all three before
     * setting one.
     */
    private void addAuthInfoToHeader(Request.Builder request) {
        if (credentials != null) {
            Logger.TDLogI(this, " http auth");
            request.addHeader(HEADER_NAME_AUTH, credentials);
        }

        if (accessToken != null) {
            Logger.TDLogI(this, " oauth access token");
            Logger.TDLogI(this, " oauth refresh token: " + (refreshToken != null));
            request.addHeader(HEADER_NAME_AUTH, "Bearer " + accessToken);
            if(refreshToken!=null) {
                request.addHeader("oauth-refresh-token", refreshToken);
            }
        }

        if (jwt != null && jwt.token != null){
            Logger.TDLogI(this, " jwt auth");
            request.addHeader(HEADER_NAME_AUTH, "Bearer " + jwt.token );
        }
    }

    /**
     * Uploads the photo file as the single form part, reporting progress through the callback, and
     * tags the request with the photo's uuid. Of additionalParams only member_id is sent, appended
     * inside the Content-Disposition after the file name, and ":nopm:" is removed from the file
     * name. Failures map to Error the same way as in makeApiCallUntyped.
     */
    public Pair<Boolean, ?> makeMultiPartApiCall(String path, final Photo photo,
                                                final HashMap<String, ?> additionalParams,
                                                final ImageUploadRequestBody.ProgressListener callback) {
        try {
            final Request.Builder request;
            Response response;

            String urlString = formUrlString(path);

            Logger.TDLogI(this, " makeMultiPartApiCall, url: " + path + " ,params: " + additionalParams);

            UploadData uploadData = new UploadData();
            uploadData.imagePath = photo.image;
            uploadData.progressValue = 0;

            File sourceFile = new File(photo.image);

            MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder(
                    "GardafenMultiPartBoundary").setType(MultipartBody.FORM);

            if (additionalParams != null && additionalParams.containsKey("member_id")) {

                requestBodyBuilder.addPart(Headers.of("Content-Disposition",
                        "form-data; name=" + photo.title + "; filename="
                                + sourceFile.getName().replace(":nopm:", "")
                                + " member_id=" + additionalParams.get("member_id")), new ImageUploadRequestBody(photo.image, callback));

            } else {
                requestBodyBuilder.addPart(Headers.of("Content-Disposition",
                        "form-data; name=" + photo.title + "; filename="
                                + sourceFile.getName().replace(":nopm:", "")), new ImageUploadRequestBody(photo.image, callback));
            }

            // Headers are set directly instead of through buildRequest, so this request carries no
            // FORCE_NETWORK cache control.
            request = new Request.Builder().addHeader("Accept",
                    "application/json,text/plain").addHeader(
                    "Accept-Language", "en-us").addHeader(
                    "Proxy-Connection", "keep-alive")
                    .addHeader(HEADER_NAME_API_TOKEN, gardafenApiToken)
                    .addHeader(HEADER_NAME_DEVICE_INFO, Misc.getDeviceInfoForApp(context))
                    .tag(photo.uuid).url(urlString).post(requestBodyBuilder.build());

            addAuthInfoToHeader(request);

            Request req = request.build();
            Logger.TDLogI(this, " url: " + urlString);

            final Call call = client.newCall(req);
            response = call.execute();

            Logger.TDLogI(this, " code: " + response.code());

            if (response.code() == 200) {
                try {
                    final String result = response.body().string();
                    Logger.TDLogI(this, " response: " + result);

                    return new Pair<>(true, new JSONObject(result));

                } catch (Exception e) {
                    Logger.TDLogE(this, " response exception: " + e.getMessage());
                    Error error = new Error(500, DEFAULT_NETWORK_ERROR);
                    return new Pair<>(false, error);
                }
            }

            String errorMessage = DEFAULT_NETWORK_ERROR;
            try {
                final String result = response.body().string();
                Logger.TDLogI(this, " response: " + result);

                JSONObject object = new JSONObject(result);
                errorMessage = object.optString("error", errorMessage);
            } catch (Exception e) {
                // ignore
            }

            Error error = new Error(response.code(), errorMessage);
            return new Pair<>(false, error);

        } catch (Exception e) {
            e.printStackTrace();
            Logger.TDLogE(this, " api call exception: " + e.getClass() + " : " + e.getMessage());
            Error error = new Error(500, DEFAULT_NETWORK_ERROR);
            return new Pair<>(false, error);
        }
    }

    /**
     * Iterates over a copy, so it.remove() never touches the caller's map. Keys are used as given
     * and values are URL-encoded as UTF-8, so {"term":"a b"} becomes "term=a+b". Pair order
     * follows HashMap iteration, an empty map gives "" and a null value throws
     * NullPointerException.
     */
    private String serializeParams(HashMap<String, ?> additionalParams) throws Exception {
        String getParams = "";

        Iterator<?> it = new HashMap<String, Object>(additionalParams).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();

            String param = entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "UTF-8");
            if (getParams.isEmpty()) {
                getParams += param;
            } else {
                getParams += ("&" + param);
            }

            it.remove();
        }

        return getParams;
    }

    /**
     * Cancelling the previous lookup makes that earlier call return an Error with an empty message
     * on its own thread. Any error code in the body is shown on the UI thread, user interaction is
     * re-enabled, and the method returns (false, null).
     */
    public Pair<Boolean, JSONObject> lookupCompanyByTag(final MainActivity mainAct, final String tag) {
        if (lastCompanyLookupRequest != null && !lastCompanyLookupRequest.isCanceled()) {
            lastCompanyLookupRequest.cancel();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("term", tag);
        Pair<Boolean, ?> response = makeApiCall(HTTPMethod.GET, "registrations_search", params, false);

        if (response.first) {
            final Pair<Integer, String> errorMsg = handleResponse((JSONObject) response.second);
            if (errorMsg.first != -1) {
                mainAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainAct.showError(errorMsg.second);
                        ApiInstance.userInteractionEnabled = true;
                    }
                });

                return new Pair<Boolean, JSONObject>(false, null);
            }

            return new Pair<Boolean, JSONObject>(true, (JSONObject) response.second);
        }

        return new Pair<Boolean, JSONObject>(false, null);
    }

    /**
     * Returns the search term together with the result so the caller can match a response to its
     * query; failure or an error code gives (null, null). Only the allergy and drug paths cancel a
     * previous call.
     */
    public Pair<String, JSONObject> searchEHRItem(final MainActivity mainAct, String term, String path) {
        if (path.equals("/ehr/allergy_search_v2") && lastAllergyLookupRequest != null && !lastAllergyLookupRequest.isCanceled()) {
            lastAllergyLookupRequest.cancel();

        } else if (path.equals("ehr/drug_search") && lastMedicatonLookupRequest != null && !lastMedicatonLookupRequest.isCanceled()) {
            lastMedicatonLookupRequest.cancel();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("term", term);
        Pair<Boolean, ?> response = makeApiCall(HTTPMethod.GET, path, params, false);

        if (response.first) {
            final Pair<Integer, String> errorMsg = handleResponse((JSONObject) response.second);
            if (errorMsg.first != -1) {
                mainAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mainAct.showError(errorMsg.second);
                    }
                });

                return new Pair<String, JSONObject>(null, null);
            }

            return new Pair<String, JSONObject>(term, (JSONObject) response.second);
        }

        return new Pair<String, JSONObject>(null, null);
    }

    /**
     * The code comes from "error_code", else "response_code", else 0. For example,
     * {"error_code":2,"message":"Email missing"} gives (2, "Email missing"), and a body with
     * neither field gives (-1, ""). An unlisted code such as 99 gives (99, "No Response"). Codes
     * 6, 23 and 24 need ApiInstance.activityHelper to be set.
     */
    public static Pair<Integer, String> handleResponse(JSONObject response) {
        String errorMsg = "No Response";

        int errorCode = 0;
        try {
            errorCode = response.getInt("error_code");
        } catch (JSONException e) {
            try {
                errorCode = response.getInt("response_code");
            } catch (Exception e1) {
                // ignore
            }
        }

        switch (errorCode) {
            case -1:
            case 0:
                errorMsg = "";
                break;

            case 1:
                errorMsg = "The authentication token passed is not valid.";
                break;

            case 2:
                errorMsg = "Some required fields were not passed.";

                try {
                    // customized error msg, pass from server
                    errorMsg = response.getString("message");
                } catch (Exception e) {
                    // ignore
                }
                break;

            case 3:
                // Invalid username/password
                errorMsg = "Invalid username and/or password.";
                break;

            case 4:
                errorMsg = "Can't Register Minor.";
                break;

            case 5:
                errorMsg = "Record not found.";
                break;

            case 6:
                // Account locked
                errorMsg = "Account Locked.\n\n Maximum login attempts exceeded. Your account has been locked for 30 minutes.\n\n If you need your account unlocked, please call "
                        + ApiInstance.activityHelper.getDisplayPhone() + ".";
                break;

            case 7:
                // one more failed attempt before the account is locked
                errorMsg = "WARNING.\n\n Invalid username and/or password."+
                        "You will have one more chance to log in before account is locked." +
                        " \n\n If you have forgotten your password, use the Reset Password button.";
                break;

            case 500:
                errorMsg = "Uncaught Exception - internal error.";
                break;


            case 20:
                errorMsg = "Access Denied.";
                break;

            case 21:
                // expired user session
                errorMsg = "Login Expired.";
                break;

            case 22:
                errorMsg = "Not Eligible for Registration.";

                try {
                    // customized error msg, pass from server
                    errorMsg = response.getString("message");
                } catch (Exception e) {
                    // ignore
                }

                break;

            case 23:
                errorMsg = "We were unable to process your registration. Please contact the Call Center at "
                        + ApiInstance.activityHelper.getDisplayPhone() + ".";
                break;

            case 24:
                errorMsg = "We were unable to process your unregister request. Please contact the Call Center at "
                        + ApiInstance.activityHelper.getDisplayPhone() + ".";
                break;

            // Falls through to default, which only breaks, so "Action Failed." is kept.
            case 25:
                errorMsg = "Action Failed.";

            default:
                break;
        }

        // -1 marks a response without an error
        if (errorMsg.isEmpty()) {
            errorCode = -1;
        }

        return new Pair<Integer, String>(errorCode, errorMsg);
    }

    /**
     * Chooses the auth kind from the fields present: jwt_token with refresh_token gives OAuth,
     * jwt_token alone gives JWT, and anything else gives basic auth built from person_id and
     * authentication_token.
     */
    public void saveCredential(JSONObject response) {
        if (response.has("jwt_token") && response.has("refresh_token")) {
            saveCredentialWithOauth(response);

        }
        else if (response.has("jwt_token")){
            saveCredentialWithJWT(response);
        }
        else {
            saveCredentialWithAuth(response); // http auth

        }
    }

    /**
     * The jwt_token value is kept as the OAuth access token and stored as an OauthParams row,
     * which the constructor reloads when no basic credentials are stored.
     */
    public void saveCredentialWithOauth(JSONObject response) {
        deleteExistingCredentials();
        accessToken = response.optString("jwt_token");
        refreshToken = response.optString("refresh_token");

        OauthParams params = new OauthParams();
        params.accessToken = accessToken;
        params.refreshToken = refreshToken;

        if (!Misc.isSdk()) {
            ApiInstance.data.deleteAuthCredentials();
            params.save();
        }
    }

    /**
     * Clears every in-memory auth field, so after any saveCredential path only the newly saved
     * kind is sent.
     */
    private void deleteExistingCredentials() {
        jwt = null;
        accessToken = null;
        refreshToken = null;
        credentials = null;
        if (!Misc.isSdk()) {
            ApiInstance.data.deleteAuthCredentials();
        }
    }

    /**
     * The JWT is held only in memory here; nothing in this class reloads it at construction.
     */
    private void saveCredentialWithJWT(JSONObject response) {
        deleteExistingCredentials();
        jwt = new JWT(response);
    }

    /**
     * Reuses the first stored HTTPCredential row or creates one. The in-memory header is set
     * whether or not Misc.isSdk() is true, while the row is only updated and saved when it is
     * false. A stored two-factor token is overwritten only when the response carries a non-empty
     * one.
     */
    public void saveCredentialWithAuth(JSONObject response) {
        deleteExistingCredentials();
        String user = response.optString("person_id");
        String password = response.optString("authentication_token");
        String twoFactorToken = response.optString("two_factor_token");

        HTTPCredential credential = null;
        List<HTTPCredential> list = new Select().from(HTTPCredential.class).execute();
        if (list == null || list.size() == 0) {
            credential = new HTTPCredential();
        } else {
            credential = list.get(0);
        }

        credentials = Credentials.basic(user, password);

        if (!Misc.isSdk()) {
            credential.user = user;
            credential.password = password;
            if (!twoFactorToken.isEmpty()) {
                credential.twoFactorToken = twoFactorToken;
            }
            credential.save();
        }
    }

    public OkHttpClient getClient() {
        return client;
    }

    /** helper class */
    private static class UploadData {
        String imagePath;
        int progressValue = -1;
    }

    /**
     * Returns the non-empty "error" string when the result is a JSONObject; an Error result, an
     * empty field or a null second gives null.
     */
    public static String getResponseErrorString(Pair<Boolean, ?> response) {
        if (response.second != null && response.second instanceof JSONObject) {
            JSONObject object = (JSONObject) response.second;
            String error = object.optString("error");
            if (!error.isEmpty()) {
                return error;
            }
        }

        return null;
    }
}
