/*
 * Drives the login screen: it prefills a remembered username before the views are built, then
 * wires the built views for width forcing, vertical centering, a remember-user checkbox and a
 * hidden logo tap gesture. On a successful response it saves the user, optionally remembers the
 * username and navigates to the first returned screen, and in production builds it reports
 * failures to Crashlytics. The remembered username lives in screenData.data under LOGIN_USERNAME,
 * which is read by setup, cleared by the checkbox listener and written on success. Outside SDK
 * builds, buildURLRequest attaches a stored two-factor token to each request.
 */
package com.gardafen.members.sdk.controllers.registration;

import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.KinsaViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.HTTPCredential;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormTextFieldContainer;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public final class LoginViewController extends HaveCodeViewController implements TouchEvent.TouchEventHandler {

    private CallToActionButton loginButton;
    private FormTextFieldContainer usernameField;
    private FormTextFieldContainer passwordField;
    private FormCheckboxContainer rememberUserIDCheckBox;
    private ImageView logoFieldImageView;
    /**
     * Logo taps in the order they happened, oldest first; removeEventsOverLimit drops those older
     * than 1000 ms.
     */
    private LinkedList<TouchEvent> tapTouchEvents = new LinkedList<>();
    /**
     * A reference to this controller for use inside the anonymous touch listener, where `this`
     * means the listener.
     */
    private LoginViewController loginViewController;
    /**
     * Key in screenData.data under which the remembered username is stored and persisted.
     */
    private final String LOGIN_USERNAME = "login_username";

    @Override
    public void setupScreenWithData(Screen screenData){
        int sdkVersion = Build.VERSION.SDK_INT;
        this.screenData = screenData;
        this.loginViewController = this;

        // The field text and the TDFieldOptionPassword option must be set before super builds the
        // views, so that the username view is created with them.
        if (screenData.data.containsKey(LOGIN_USERNAME)) {
            for (Field field : this.screenData.fields) {
                if (field.name.equals("username")) {
                    field.text = (String) this.screenData.data.get(LOGIN_USERNAME);
                    field.params.add("TDFieldOptionPassword");
                }
            }
        }

        // Builds the views into `fields`, after the parent drops the scan button on older APIs;
        // every lookup below depends on this having run.
        super.setupScreenWithData(screenData);

        View usernameField = fields.get("username");
        if(usernameField != null && usernameField instanceof FormTextFieldContainer){
            this.usernameField = (FormTextFieldContainer)usernameField;
        }
        View passwordField = fields.get("password");
        if(passwordField != null && passwordField instanceof FormTextFieldContainer){
            this.passwordField = (FormTextFieldContainer)passwordField;
        }
        View loginButton = fields.get("nextButton");
        if(loginButton != null && loginButton instanceof CallToActionButton){
            this.loginButton = (CallToActionButton)loginButton;
            setRippleButtonWorkaround();
        }
        View logoField = fields.get("gardafenLogo");
        if(logoField != null && logoField instanceof ImageView){
            this.logoFieldImageView = (ImageView)logoField;
            // The tap-to-open server switcher is installed only in non-production builds.
            if (!activity.getResources().getBoolean(R.bool.isProduction)) {
                logoFieldImageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            // Each finger lift records a tap. Once more than three taps are held,
                            // that is on the fourth within the pruning window, the switcher opens.
                            // Returning true consumes the event.
                            tapTouchEvents.add(new TouchEvent(0f, 0f, loginViewController));
                            if (tapTouchEvents.size() > 3) {
                                showServerSwitcher();
                            }
                        }
                        return true;
                    }
                });
            }
        }

        View remember = fields.get("remember_user");
        if (remember != null && remember instanceof FormCheckboxContainer) {
            rememberUserIDCheckBox = (FormCheckboxContainer) remember;

            // The listener is attached only on API 18 (JELLY_BEAN_MR2) and above, the same level
            // at which the checkbox stays visible.
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                rememberUserIDCheckBox.getCheckbox().setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Unchecking forgets the stored username, nulls dbData and persists the
                        // screen, so the next visit starts with an empty field.
                        if (!isChecked && LoginViewController.this.screenData.data.containsKey(LOGIN_USERNAME)) {
                            LoginViewController.this.screenData.data.remove(LOGIN_USERNAME);
                            LoginViewController.this.screenData.dbData = null;
                            ApiInstance.data.saveScreen(LoginViewController.this.screenData);
                        }
                    }
                });
            }
        }

        // Runs after the views are built and prefilled, because the watcher is attached only when
        // the username already has text.
        updateUsernameTextWatcher();
        // Older devices hide the checkbox; otherwise a stored username means the user opted in
        // earlier, so the box starts checked.
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2 && rememberUserIDCheckBox != null) {
            rememberUserIDCheckBox.setVisibility(View.GONE);
        } else if (this.screenData.data.containsKey(LOGIN_USERNAME)) {
            this.rememberUserIDCheckBox.getCheckbox().setChecked(true);
        }
    }


    private void setRippleButtonWorkaround(){
        // Software rendering for the login button so its ripple is drawn
        if(this.loginButton == null){
            return;
        }

        // Renders the button in a software layer so that its ripple is drawn; onStart and
        // onActivityResumed apply this again.
        loginButton.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onStart(){
        setRippleButtonWorkaround();
    }

    @Override
    public void onActivityResumed(){
        setRippleButtonWorkaround();
    }

    @Override
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error){
        super.actionFailureCompletion(error);
        // Failure details are sent only from production builds; other builds rely on the parent's
        // handling alone.
        if (!mainAct.getResources().getBoolean(R.bool.isProduction)) {
            return;
        }
        //report login error, but also log other info that might help identify the problem
        ConnectivityManager connMgr =
                (ConnectivityManager)mainAct.getSystemService(mainAct.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isInternetConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        AudioManager manager = (AudioManager) mainAct.getSystemService(mainAct.AUDIO_SERVICE);
        // networkInfo is null when there is no active network, so getType would throw there; the
        // catch logs that exception rather than letting it escape.
        try {
            Crashlytics.setBool("Active Phone Call",
                    manager.getMode() == AudioManager.MODE_IN_CALL);
            Crashlytics.setBool("Internet Connected", isInternetConnected);
            Crashlytics.setBool("WiFi Connected",networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
            Crashlytics.setBool("Cell Connected", networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
        }
        catch ( Exception e ){
            Crashlytics.logException(e);
        }

        // The login error itself is reported on every production failure, whether or not the
        // network details above were recorded.
        Crashlytics.logException(new Exception("Login Error: "+error.toString()));
    }

    @Override
    public void actionSuccessCompletion(URLResponse urlResponse){
        // Store the logged-in user when credentials are present
        if (ApiInstance.gardafenAPI.hasCredentials()) {
            ApiInstance.setPref("pref_did_log_in", true);
            // Falls back to an empty object when "primary_member" is absent, so the ids below can
            // still be attached.
            JSONObject  userJsonData = urlResponse.responseData.optJSONObject("primary_member");
            if(userJsonData== null){
                userJsonData = new JSONObject();
            }

            // person_id and domain_id come from the authentication block, and domain_id is stored
            // as member_id. A missing or non-integer value is skipped silently.
            try {
                int person_id = urlResponse.responseAuthentication.getInt("person_id");
                userJsonData.put("person_id", person_id);
            } catch (Exception e) {
            }
            try {
                int member_id = urlResponse.responseAuthentication.getInt("domain_id");
                userJsonData.put("member_id", member_id);
            } catch (Exception e) {
            }

            User u = User.createUserWithData(userJsonData);

            ApiInstance.activityHelper.registerDeviceInfoForPush();
            // Resets the static data held by KinsaViewController on each successful login.
            KinsaViewController.kinsaData = null;

            int sdkVersion = Build.VERSION.SDK_INT;
            // The username is remembered only on API 18 or above, and only when the checkbox
            // exists and is checked.
            boolean rememberUser = (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                    rememberUserIDCheckBox != null && rememberUserIDCheckBox.getCheckbox().isChecked());

            if (rememberUser) {
                screenData.data.put(LOGIN_USERNAME, u.getUsername());
                // dbData is re-serialized from the updated map before saving; the uncheck path
                // instead nulls it.
                screenData.dbData = ApiInstance.data.serializeData(screenData.data);
                ApiInstance.data.saveScreen(screenData);
            }

            ApiInstance.data.saveUser(u);
            // On API 22 and below, which predates runtime permissions, location use and monitoring
            // are switched on by default.
            if (sdkVersion <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                ApiInstance.setPref("pref_location_allowed", true);
                ApiInstance.setPref("pref_monitoring_location_enabled", true);
            }
            // The downloader exists only after a token login with location permission.
            if (ApiInstance.backgroundDownloader != null) {
                ApiInstance.backgroundDownloader.retrieveGeoCampaigns();
            }
        }

        // Only the first returned screen is shown. The push is posted to the activity's handler,
        // so it runs after this method returns, and the response is kept on this controller.
        if(urlResponse.shouldShowScreens() && urlResponse.responseScreens.size() > 0) {
            Screen nextScreen = urlResponse.responseScreens.get(0);
            BaseViewController nextController = activity.getControllerForName(nextScreen.osController);
            if(nextController != null) {
                nextController.screenData = nextScreen;
                this.urlResponse = urlResponse;
                final BaseViewController _nextController = nextController;

                mainAct.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        navigationController.pushViewController(_nextController, true);
                    }
                });

            }
        }

        // This runs after the navigation above has been queued, so an error response is reported
        // without cancelling that push.
        if(urlResponse.hasError()){
            actionFailureCompletion(urlResponse.responseErrors.get(0));
            stopActivityIndicatorView(urlResponse);
            return;
        }

        // Does the response have hidden fields?
        if(urlResponse.hasHiddenFields()){
            // Hidden fields from the response are merged into the current request's params for its
            // next submission.
            urlRequest.populateParams(urlResponse.responseHiddenFields);
        }
        mainAct.handleMenuScreen(urlResponse);
    }

    /**
     * Installs a one-shot watcher on a prefilled username. Whatever the first edit is, the
     * remembered text is dropped. Typing one character into "jsmith" gives "jsmithx", which is
     * longer than the old 6 characters, so the field becomes "x". A backspace gives "jsmit", whose
     * length differs, so the field is cleared. A same-length replacement keeps the text. The
     * watcher removes itself before calling setText so it does not fire again, then resets the
     * input type to plain text, adding no-suggestions for TDFieldOptionAutoCorrectNone.
     */
    private  void updateUsernameTextWatcher() {
        View usernameField = fields.get("username");
        if (usernameField != null && usernameField instanceof FormTextFieldContainer) {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                FormTextFieldContainer formTextFieldContainer = (FormTextFieldContainer) usernameField;
                if (!formTextFieldContainer.getFieldValue().isEmpty()) {
                    final EditText editTextView = formTextFieldContainer.editTextView;
                    if (editTextView != null && editTextView.getText().length() > 0) {
                        editTextView.addTextChangedListener(new TextWatcher() {
                            String oldText = "";

                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                // Captures the text before each change so that onTextChanged can
                                // tell insertion from deletion by comparing lengths.
                                oldText = s.toString();
                            }

                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // With one character or fewer left, the text is kept as typed and
                                // only the input type is reset.
                                if (s.length() > 1) {
                                    editTextView.removeTextChangedListener(this);
                                    if (s.length() > oldText.length())
                                        editTextView.setText(s.toString().substring(s.length() - 1));
                                    else if (s.length() != oldText.length())
                                        editTextView.setText("");

                                    editTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                                    if (((FormTextFieldContainer) usernameField).getField().params.contains("TDFieldOptionAutoCorrectNone"))
                                        editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                                    else
                                        editTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                                    try {
                                        // Moves the cursor to the end of the replaced text; an
                                        // out-of-range position is ignored.
                                        Selection.setSelection(editTextView.getText(), editTextView.length());
                                    } catch (IndexOutOfBoundsException iooe) {

                                    }
                                } else {
                                    editTextView.removeTextChangedListener(this);
                                    if (((FormTextFieldContainer) usernameField).getField().params.contains("TDFieldOptionAutoCorrectNone"))
                                        editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                                    else
                                        editTextView.setInputType(InputType.TYPE_CLASS_TEXT);
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Override of the default onSizeChanged handler in order to center the container
     * and force the textfield, checkbox, and button width.
     *
     * @param w width of screen
     * @param h height of screen
     */
    @Override
    public void onSizeChanged(int w, int h) {
        // The forgot-password reset screen keeps its default layout.
        if (screenData.name.equals("AuthorizationForgotPasswordReset") == true)
            return;

        // Converts 300 dp to pixels; for example, a density of 2.0 gives 600 px.
        int FORCED_INPUT_WIDTH = Math.round(ApiInstance.density * 300);

        // Apply our new params to each member
        applyForceSizeParams(usernameField, FORCED_INPUT_WIDTH);
        applyForceSizeParams(passwordField, FORCED_INPUT_WIDTH);
        applyForceSizeParams(rememberUserIDCheckBox, FORCED_INPUT_WIDTH);
        applyForceSizeParams(loginButton, FORCED_INPUT_WIDTH);
        // Centering runs last, after the forced widths have been applied.
        centerContentVertically();
    }

    // Set the visibility of all fields
    private void setAllFieldsVisibility(int visibility){
        for(int i = 0; i < screenItemsContainer.getChildCount(); i++){
            screenItemsContainer.getChildAt(i).setVisibility(visibility);
        }
        for(int i = 0; i < screenItemsContainer.getChildCount(); i++){
            screenItemsContainer.getChildAt(i).setVisibility(visibility);
        }
    }

    /**
     * Sets the preferred width of the input or id element while retaining ordering from the layout
     *
     * @param inView       android.view.View of the input or ID element
     * @param PREFER_WIDTH
     */
    private void applyForceSizeParams(View inView, int PREFER_WIDTH) {
        if (inView == null) {
            return;
        }

        // Each view must sit in a LinearLayout, or this cast throws; null views are skipped above.
        LinearLayout.LayoutParams Params = (LinearLayout.LayoutParams) inView.getLayoutParams();
        Params.gravity = Gravity.CENTER_HORIZONTAL;
        Params.width = PREFER_WIDTH;
        inView.setLayoutParams(Params);
    }

    /**
     * Presents the server switcher as a modal
     */
    private void showServerSwitcher() {
        Action action = new Action();
        action.type = "modal_screen";
        action.value = "ServerSwitcher";
        handleAction(action, null);
    }

    /**
     * Gets the height that the subviews of the content container take
     *
     * @return the calculated height of all form and button elements (including margins and padding)
     */
    public int getContentHeight() {
        int height = 0;
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View child = screenItemsContainer.getChildAt(i);
            // Sums each child's vertical space, including margins and padding as computed by Misc.
            height += Misc.getVerticalSpaceForView(child);
        }

        return height;
    }

    private void centerContentVertically() {
        // Half of the space left under the content becomes top padding. For example, a 1200 px
        // scroll view with a 200 px footer and 600 px of content leaves 400, so the padding is
        // 200.
        int totalHeight = rootScrollView.getMeasuredHeight() - footerItemsContainer.getMeasuredHeight() - getContentHeight();
        screenItemsContainer.setPadding(0, Math.round(totalHeight / 2f), 0, 0);
    }

    /**
     * Removes all TouchEvents from the backlog of LinkedList events which are over 1000ms old
     */
    @Override
    public void removeEventsOverLimit() {
        // Entries are appended in time order, so pruning from the head stops at the first tap from
        // the last 1000 ms or at a null entry.
        long originTime = System.currentTimeMillis() - 1000;
        while (!tapTouchEvents.isEmpty()) {
            if (tapTouchEvents.peekFirst() == null || tapTouchEvents.peekFirst().time >= originTime) {
                break;
            }

            tapTouchEvents.poll();
        }
    }

    @Override
    public URLRequest buildURLRequest() {
        URLRequest urlRequest = super.buildURLRequest();
        // Outside SDK builds, the last HTTPCredential row returned is read, and its two-factor
        // token is sent when it is non-empty.
        if(Misc.isSdk() == false) {
            List<HTTPCredential> credentials = new Select().from(HTTPCredential.class).execute();
            if (credentials != null && credentials.size() > 0 && credentials.get(credentials.size()-1) != null) {
                HTTPCredential credential = credentials.get(credentials.size()-1);
                if(credential != null && credential.twoFactorToken != null && credential.twoFactorToken.isEmpty() == false){
                    urlRequest.params.put("two_factor_token", credential.twoFactorToken);
                }
            }
        }
        return urlRequest;
    }

}
