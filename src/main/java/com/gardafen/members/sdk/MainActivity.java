/*
 * Hosts the member app's main screen stack: onCreate chooses the first screen from stored screen
 * data and the saved user, then builds the NavigationController, side menu, location handler,
 * error view and optional host header around it. Lifecycle callbacks drive a pin-lock overlay.
 * onStop and onNewIntent arm it, onResume plays the logo-then-prompt chain, and hidePinPrompt or
 * logOutUser take it down again. These steps share pinTransitionAnimation, pinHandler and the
 * pinPromptShowing, appStopped and doNotShowPinPrompt flags. Shared preferences hold the lockout
 * time and the last screen download times, which checkLockOut, the alarm receivers and
 * backgroundDownload read and reset. Deep links, geofence intents, push payloads and consult
 * status broadcasts become Actions handed to the top view controller.
 */
package com.gardafen.members.sdk;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.KinsaViewController;
import com.gardafen.members.sdk.controllers.MenuViewController;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.controllers.UpcomingConsultViewController;
import com.gardafen.members.sdk.controllers.VideoRoomViewController;
import com.gardafen.members.sdk.controllers.registration.LoginViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.controllers.shared.PinScreenViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.data.geofencing.Notification;
import com.gardafen.members.sdk.utils.BackgroundDownloader;
import com.gardafen.members.sdk.utils.ContentRelativeLayout;
import com.gardafen.members.sdk.utils.Graphics;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.MCIndicatorsHelper;
import com.gardafen.members.sdk.utils.MenuHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.utils.safetynet.SafetyNetHandler;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.TransitionView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityBase {
	
	/**
	 * titleBarMask is built once in setTitleBarMask and sized to the display width by the
	 * navigation bar height. imageToBlur and myGardafenImageId are reset to null and -1 by
	 * logOutUser.
	 */
	public Bitmap titleBarMask, imageToBlur;
	public int myGardafenImageId = -1;
	public FrameLayout mainLayoutContainer;
	/**
	 * Static handle to the live instance. It is set in onCreate before any controller is built and
	 * cleared in onDestroy. Inner runnables and HUDAPIRequest use it as their Context.
	 */
	public static MainActivity mainActivity;
	/**
	 * Released in onDestroy.
	 */
	public SafetyNetHandler safetyNetHandler;
	public MCIndicatorsHelper mcIndicatorsHelper;

    public ContentRelativeLayout pinScreenPlaceholder;
    public View pinScreenBlockingBackground;
    public RelativeLayout pinBlock;
    public ImageView pinScreenGardafenLogo;
    public TransitionView transitionView;
    /**
     * Set to true by both startActivity overrides so that the onStop caused by opening another
     * activity does not arm the pin overlay. onResume clears it again, unless permissionFlag was
     * set, in which case that flag is consumed instead for this one resume.
     */
    public boolean doNotShowPinPrompt;
    /**
     * Starts true so the first onResume of a logged-in pin user runs the pin chain.
     * onStopPinActions sets it back to true, and onResume sets it to false once the chain starts.
     */
    public boolean appStopped = true;
    /**
     * True from showPinPrompt or switchPinPromptToFingerprint until pinPromptPostHideActions runs.
     * It keeps showPinPrompt from building a second prompt and keeps the timeout warning from
     * appearing over the prompt.
     */
    public boolean pinPromptShowing;

    /**
     * Run once after the pin prompt has finished hiding, then set back to null, so each assignment
     * fires at most one time.
     */
    public Runnable postPinRunnable;
    /**
     * Length in milliseconds of every pin fade step. It is also the delay before the logo fade or
     * TransitionView starts when startPinAnimationChain animates.
     */
    public static final int PIN_SCREEN_ANIM_DURATION = 500;
    /**
     * Queues the delayed pin transition steps. removeTransitionView and the fallback fade path
     * call removeCallbacksAndMessages(null), which drops everything pending on this handler, not
     * only pin work.
     */
    private Handler pinHandler;
    /**
     * Holds the one pin animator currently in use. The starters call cancelPinAnimationIfRunning
     * before creating a new animator, so an old animation's end listener is cancelled and does not
     * run stale follow-up steps.
     */
    private ValueAnimator pinTransitionAnimation;

    private PinScreenViewController pinScreenViewController;

    /**
     * These titles double as markers. showPinPrompt compares the visible alert title with both of
     * them, and shouldShowGardafenPinLogo compares alertViewID with the logged-out title.
     */
    protected static final String LOGGED_OUT_ALERT_TITLE = "You were logged out due to inactivity";
    protected static final String TIMEOUT_WARNING_ALERT_TITLE = "Hi! Are you still there?";

    private NotificationManager notificationManager;
    public static boolean isMainActResumed;

    private OnContentWidthChanged contentWidthChangedListener;
    /**
     * Last content width seen by the layout listener. It stays 0 until the first layout, which
     * lets the listener skip the menu redraw on that first pass.
     */
    private int contentWidth;

    /**
     * Callback for the content container's width; it is told the new width in pixels each time the
     * width changes.
     */
    public interface OnContentWidthChanged{
        void onWidthChanged(int contentWidth);
    }

    // Shows the inactivity warning while a lockout date is set
    protected BroadcastReceiver warningAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the no-lockout value. checkLockOut and the timeout receiver both reset the
            // pref to -1, so a warning alarm that fires after either of them shows nothing.
            if (ApiInstance.getPref("pref_app_lockout", -1L) != -1L)
                showInactivityWarning();
        }
    };

    // Runs the timeout tasks while a lockout date is set, then clears the lockout date
    protected BroadcastReceiver timeoutAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The timeout tasks run only while a lockout time is stored. The pref is then cleared
            // even when it was not set, so the next checkLockOut in onResume finds -1 and does not
            // log out a second time.
            if (ApiInstance.getPref("pref_app_lockout", -1L) != -1L)
                timeoutTimerTasks();

            ApiInstance.setPref("pref_app_lockout", -1L);
        }
    };


    /**
     * Order matters here. Window features and flags go first, then the shared statics, then the
     * layout lookups, then the root controller, and last the receivers and helpers that use those
     * views. An early return in SDK mode leaves the activity finishing without a navigation stack.
     */
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // requestFeature must be called before setContentView, or the framework throws, so this
        // step comes ahead of the layout inflation below.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		// FLAG_SECURE in production builds stops screenshots and blanks the task switcher
		// thumbnail of this window.
		if (getResources().getBoolean(R.bool.isProduction))
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

	    ActionBar actionBar = getActionBar();
	    if (actionBar != null) actionBar.hide();

        // Stored statically for other code. scaledDensity is later compared with the new value in
        // onConfigurationChanged to decide whether fonts must be refreshed.
        ApiInstance.density = getResources().getDisplayMetrics().density;
        ApiInstance.scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // Resetting the general retrieval time to -1 makes the first backgroundDownload of this
        // activity fetch screens, because prefData == -1 forces shouldTrigger.
        ApiInstance.setPref("pref_last_screens_retrieval", -1L);

        // A null activityHelper means the shared setup has not run in this process. getInstance is
        // called for its side effect, and initData runs only if that call produced a helper.
        if (ApiInstance.activityHelper == null) {
            Gardafen.getInstance(this);
            if (ApiInstance.activityHelper != null)
                ApiInstance.activityHelper.initData(getApplicationContext());
        }

        if (ApiInstance.activityHelper != null && ApiInstance.activityHelper.useCrashlytics())
            Crashlytics.log(getClass().getSimpleName() + " | onCreate()");

	    // Uses display metrics rather than view sizes, so it can run before the layout exists.
	    setTitleBarMask();

	    // Set before the controllers are created, because the runnables and requests they start
	    // read this static.
	    mainActivity = this;
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);


	    setContentView(R.layout.gardafen_activity_main);
	    activityRoot = (ViewGroup) findViewById(R.id.gardafen_activity_root);

	    mainLayoutContainer = (FrameLayout) findViewById(R.id.gardafen_main_layout_container);

        // Needs activityRoot and mainLayoutContainer, so it must follow their lookups.
        setCustomSDKHeader();

		// Pin screen placeholder
        pinBlock = (RelativeLayout)findViewById(R.id.gardafen_pin_block);
        pinScreenPlaceholder = (ContentRelativeLayout)findViewById(R.id.gardafen_pin_screen_placeholder);
        // Catch all click events before they get to the app below the pin screen
        pinScreenPlaceholder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        pinScreenBlockingBackground = findViewById(R.id.gardafen_pin_screen_blocking_background);

        pinScreenGardafenLogo = (ImageView)findViewById(R.id.gardafen_pin_screen_gardafen_logo);
        // sets the pin screen logo
        int pinLogoResId = getResources().getIdentifier(getPinLogoResourceName(), "drawable", getPackageName());
        if (pinLogoResId != 0) {
            pinScreenGardafenLogo.setImageResource(pinLogoResId);
        }

        // Error layout
	    errorView = (TextView) findViewById(R.id.gardafen_error_view);
        // Tapping the error banner dismisses it.
        errorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideError();
            }
        });

        // refreshErrorView runs again after every layout pass of the error view, including size
        // and text changes.
        errorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                refreshErrorView();
            }
        });

        // Content descriptions are set only under automated testing, so UI tests can locate the
        // view.
        if (ApiInstance.isAutomatedTesting)
            errorView.setContentDescription(getString(R.string.testing_error_view));

        setAlertView();

	    // A saved user with a pin starts on the home screen. A saved user without a pin, or no
	    // user at all, starts on the login screen.
	    String screenName = getDefaultScreenName();

	    // handle default screenName in case user is already logged in
	    User user = ApiInstance.data.currentUser();

	    if(user != null) {

		    if(user.pin != null) {
				onStopPinActions();
			    screenName = getHomeScreenName();
	    	} else {
			    screenName = getDefaultScreenName();
            }
		}

	    // May be null when the stored data lacks this screen; that case is handled below.
	    Screen screenData = ApiInstance.data.getScreenByName(screenName);

        // In SDK mode the first stored screen is always used, whatever name was chosen above. With
        // no stored screens the activity finishes before any controller exists.
        if (Misc.isSdk() && ApiInstance.data.screens.size() == 0) {
            this.finish();
            return;
        }

        if (Misc.isSdk()) screenData = ApiInstance.data.screens.get(0);

	    // Created before setDynamicMenu and the layout listener, which both call into it.
	    navigationController = new NavigationController(this, mainLayoutContainer);
        menuHandler = new MenuHandler(this, activityRoot);
        locationHandler = new LocationHandler(this);

	    // if missing screenData, load default and logout if the user is logged in
	    if (screenData == null) {
            // In app mode a missing screen runs the logout background tasks and falls back to the
            // login screen, which must then exist in the stored data.
            if (Misc.isSdk()) {
                this.finish();
                return;
            }

            User.logOutBackgroundTasks();
		    screenData = ApiInstance.data.getScreenByName(getDefaultScreenName());
        }

	    // Maps the screen's osController string to a new controller instance.
	    BaseViewController vc = getControllerForName(screenData.osController);

		// set root VC
		navigationController.initWithRootViewController(vc);

        // In SDK mode the response the host passed in is handed to the root controller.
        if (Misc.isSdk() && ApiInstance.sdkUrlResponse != null)
            vc.urlResponse = ApiInstance.sdkUrlResponse;

        // An SDK video room gets a transparent activity background and a hidden root content
        // layout, so only the video room's own views show. It skips setupScreenWithData and only
        // receives its screen data and activity references. It is also kept in
        // videoRoomViewController, which onResume, onPause and onBackPressed forward to.
        if (Misc.isSdk() && vc instanceof VideoRoomViewController) {
            findViewById(R.id.gardafen_activity_root).setBackgroundColor(Color.TRANSPARENT);

            final View rootContentFrameLayout = navigationController.getRootView().
                    findViewById(R.id.gardafen_id_root_content_relative_layout);
            rootContentFrameLayout.setVisibility(View.GONE);

            if (ApiInstance.isAutomatedTesting)
                rootContentFrameLayout.
                        setContentDescription(getResources().
                                getString(R.string.testing_root_content_frame_layout));

            vc.screenData = screenData;
            vc.mainAct = this;
            vc.activity = this;
            videoRoomViewController = (VideoRoomViewController)vc;
        } else {
            // Every other root screen is bound to its data, and the navigation bar background and
            // bar are built from that screen.
            vc.screenData = screenData;
            vc.setupScreenWithData(screenData);
            navigationController.setNavigationBarBackground(screenData);
            navigationController.setNavigationBar(vc);
        }

	    // onStart runs after the setup above in both branches.
	    vc.onStart();

        if (vc.rootScrollView != null) {
            // assign menuHandler.currentScrollView so menu gets rendered onto correct background
            menuHandler.currentScrollView = vc.rootScrollView;
            // trigger creation of menu background and assignment to border redraw UI element
            updateMenuBackground();
		}

        // set up broadcast receiver for responding to video consult status change intents
        LocalBroadcastManager.getInstance(this).
                registerReceiver(consultStatusReceiver,
                        new IntentFilter("consult_status_intent"));

        // Installed after navigationController exists, because the callback calls
        // resizeProgressBarIndicatorContainer on it.
        setLayoutResizeListener();

		pinHandler = new Handler();

        // The side menu is built from the stored "MainMenu" screen; setDynamicMenu does nothing if
        // that screen is absent.
        setDynamicMenu(ApiInstance.data.getScreenByName("MainMenu"));

        mcIndicatorsHelper = new MCIndicatorsHelper(mainActivity);

        // the device-integrity check (R.bool.checkForRoot)
        safetyNetHandler = new SafetyNetHandler(this);
	}

    /**
     * Builds a controller for the menu screen and inflates its layout against menuContentContainer
     * without attaching it. It then binds the data and moves the controller's rootScrollView into
     * the menu container, replacing whatever was there. onCreate calls it at startup, and
     * handleMenuScreen calls it when a download returns a new menu.
     */
    private void setDynamicMenu(Screen screen) {
        if (screen == null) return;

        BaseViewController screenVC = getControllerForName(screen.osController);
        screenVC.screenData = screen;

        int layoutID = NavigationController.getScreenResource(screenVC);

        View screenContainer = getLayoutInflater().
                inflate(layoutID, menuHandler.menuContentContainer, false);

        // The sticky-footer layout does not get the test content description.
        if (ApiInstance.isAutomatedTesting && layoutID != R.layout.gardafen_screen_sticky_footer && screenContainer != null)
            screenContainer.setContentDescription(getResources().getString(R.string.testing_root_view));

        screenVC.setNavigationController(navigationController, screenContainer);
        screenVC.setupScreenWithData(screenVC.screenData);

        // Only a MenuViewController is registered with menuHandler. Other controller types still
        // have their views shown, but menuHandler is not told about them.
        if (screenVC instanceof MenuViewController)
            menuHandler.setMenuController((MenuViewController)screenVC);

        // A view can have only one parent, and addView throws IllegalStateException for a child
        // that is still attached. So rootScrollView is detached from wherever
        // setNavigationController placed it first.
        ViewGroup oldParent = (ViewGroup)screenVC.rootScrollView.getParent();
        oldParent.removeView(screenVC.rootScrollView);

        menuHandler.menuContentContainer.removeAllViews();
        menuHandler.menuContentContainer.addView(screenVC.rootScrollView);
    }

    /**
     * Adds the host's header layout above the content when headerResId is set and headerHeight is
     * positive; headerHeight is in dp. For example, headerHeight 56 at density 2.0 gives a header
     * 112 px tall, and the content container gets a 112 px top margin. Any exception silently
     * stops the remaining steps.
     */
    private void setCustomSDKHeader() {
        try {

            if (ApiInstance.headerResId == null || ApiInstance.headerHeight == 0 ||
                    ApiInstance.headerHeight < 0) return;

            ApiInstance.headerView =  getLayoutInflater().
                    inflate(ApiInstance.headerResId, activityRoot, false);

            if (ApiInstance.headerView == null) return;

            activityRoot.addView(ApiInstance.headerView);
            float density = getResources().getDisplayMetrics().density;
            int height = Math.round(ApiInstance.headerHeight * density);
            ApiInstance.headerView.getLayoutParams().height = height;

            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)mainLayoutContainer.getLayoutParams();
            marginLayoutParams.topMargin = height;

            // On Lollipop and later, the status bar takes the host's colorPrimaryDark when that
            // color resource exists. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for
            // setStatusBarColor to have an effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String name = "colorPrimaryDark";
                int resID = getResources().getIdentifier(name, "color", getPackageName());

                if (resID != 0) {
                    Window window = this.getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(this.getResources().getColor(resID));
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Each layout pass of the content container updates screenHeight. A change in width notifies
     * the listener, redraws the menu background when the menu is open, animating or dragged and an
     * earlier width is known, resizes the progress indicator, and then records the width. Example:
     * a width change from 1080 to 1920 with the menu open sends 1920 to the listener and redraws
     * the menu.
     */
    private void setLayoutResizeListener() {
        mainLayoutContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ApiInstance.getApiInstance().screenHeight = mainLayoutContainer.getHeight();
                int newWidth = mainLayoutContainer.getWidth();
                if(newWidth != contentWidth){
                    if(contentWidthChangedListener != null){
                        contentWidthChangedListener.onWidthChanged(newWidth);
                    }

                    if(contentWidth != 0){
                        if(menuHandler.menuIsOpen || menuHandler.menuIsAnimating || menuHandler.menuIsDragged){
                            updateMenuBackground();
                        }
                    }
                    navigationController.resizeProgressBarIndicatorContainer();
                    contentWidth = newWidth;
                }
            }
        });
    }

    public void setOnContentWidthChangedListener(OnContentWidthChanged listener){
        contentWidthChangedListener = listener;
    }

    /**
     * needsRedraw makes the container recompute its border on the next draw, and invalidate
     * schedules that draw.
     */
    public void updateMenuBackground() {
        ContentRelativeLayout cfl = menuHandler.cfl;
        cfl.needsRedraw = true; // redraw border based on current scrollview position
        cfl.invalidate(); // trigger redraw of menu container
    }

    /**
     * Only the first screen named "MainMenu" in the response is used. A response without one
     * leaves the current menu as it is.
     */
    public void handleMenuScreen(URLResponse urlResponse) {

        for (Screen screen : urlResponse.responseScreens) {
            if (screen.name.equals("MainMenu")) {
                setDynamicMenu(screen);
                break;
            }
        }
    }

    /**
     * convertToAlphaMask may return its input. The template is recycled only when a new bitmap
     * came back, so the bitmap held in titleBarMask is never recycled here.
     */
    private void setTitleBarMask() {
        Bitmap maskTemplate = BitmapFactory.decodeResource(getResources(), R.drawable.title_bar_mask);
        titleBarMask = Graphics.convertToAlphaMask(maskTemplate,
                getResources().getDisplayMetrics().widthPixels, pixDimen(R.dimen.gardafen_navigation_bar_height));
        if(titleBarMask != maskTemplate)
            maskTemplate.recycle();
    }


    /**
     * A waiting room action of -1 means nothing is pending. Otherwise the consult is launched and
     * the value is reset to -1, so a later resume does not launch it again.
     */
    private void checkWaitingRoomAction() {
        if (WaitingRoomPollingService.waitingRoomAction == -1)
            return;

        findAndLaunchVideoConsult(WaitingRoomPollingService.waitingRoomAction + "");
        WaitingRoomPollingService.waitingRoomAction = -1;

    }

    /**
     * Walks the stack for MyGardafen controllers, then their UpcomingConsult children, and looks
     * in each child's "screen_data" JSON for a "video_auth_details" object. It needs a key equal
     * to the id. For example, id "123" matches {"123": {...}}, and a VideoRoomViewController is
     * started with that child's screen data. The first match returns. No match, or any exception,
     * leaves everything unchanged.
     */
    public void findAndLaunchVideoConsult(String videoConsultID) {
        Logger.TDLogI(this, "findAndLaunchVideoConsult called, consult_id: " + videoConsultID);

	    try {
	    	for (BaseViewController aNavController : navigationController.controllers) {
	    		if (!(aNavController instanceof MyGardafenViewController)) continue;

	    		// look through childVCs for UpcomingConsultViewControllers
	    		MyGardafenViewController myteladocVC = (MyGardafenViewController)aNavController;
	    		for (BaseViewController myteladocChildVC : myteladocVC.childVC) {
	    			if (!(myteladocChildVC instanceof UpcomingConsultViewController)) continue;

	    			// get auth details if there are any in the screen data
	    			Object result = myteladocChildVC.screenData.data.get("screen_data");
	    			if (result == null || !(result instanceof JSONObject)) continue;

	    			JSONObject resultObject = (JSONObject)result;
	    			JSONObject authDetails = resultObject.optJSONObject("video_auth_details");

	    			if (authDetails == null || authDetails.names() == null) continue;

	    			Logger.TDLogI(this, "findAndLaunchVideoConsult, authDetails: " + authDetails);

	    			// match video consult ID against the keys in authDetails
	    			for (int x = 0; x < authDetails.names().length(); x ++) {
	    				if (!authDetails.names().optString(x).equals(videoConsultID)) continue;

                        // get a video room vc
                        final VideoRoomViewController vrVC = new VideoRoomViewController();

                        vrVC.screenData = myteladocChildVC.screenData;
                        vrVC.mainAct = this;
                        vrVC.activity = this;


                        // if a videoroomvc is running and not loading, disconnect its session
                        // and then start the new one, otherwise set a reference to the newly
                        // created videoroomvc and start it right away
	    				if (videoRoomViewController != null) {
	    					if (!videoRoomViewController.isLoading) {
		    					videoRoomViewController.disconnectSession(new Runnable() {
		    						public void run() {
	    								videoRoomViewController = vrVC;
	    								videoRoomViewController.onStart();
		    						}
		    					});
		    				}
	    				} else {
	    					videoRoomViewController = vrVC;
	    					videoRoomViewController.onStart();
	    				}
	    				return;
	    			}
	    		}
	    	}
	    }
	    catch (Exception e) {
	    	// something went wrong, probably retrieving the screenData
	    }

    }
    
    /**
     * Clears the static handle first, so late callbacks cannot reach this instance through it.
     * Then it releases the helpers, unregisters the consult receiver and deletes the PDFs. The top
     * controller is notified after super.onDestroy.
     */
    protected void onDestroy() {
        mainActivity = null;
        if (safetyNetHandler != null) safetyNetHandler.onDestroy();
        
        // unregister the consult status receiver
        try {
            LocalBroadcastManager.getInstance(this).
                    unregisterReceiver(consultStatusReceiver);
        } catch (Exception e) {

        }

        deleteGardafenPDFs();
        super.onDestroy();
        if (navigationController != null && navigationController.getTopController() != null)
            navigationController.getTopController().onActivityDestroyed();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only the top controller on the stack is told about low memory.
        navigationController.getTopController().onActivityLowMemory();
    }

	/**
	 * checkLockOut runs before the pin decision, so a user it logs out never sees the pin chain.
	 * The pin overlay, downloads, the video room, the navigation stack and the waiting room launch
	 * follow, in that order, before the menu is reset.
	 */
	protected void onResume() {
		super.onResume();
        isMainActResumed = true;
        // Do not allow for a back track if the permission flag is set
        if(!permissionFlag) {
            doNotShowPinPrompt = false;
        } else {
            permissionFlag = false;
        }

		// check lockout date
		checkLockOut();

	 	// Show the pin logo only when the user is logged in and has a pin
	 	if (shouldShowGardafenPinLogo()) {

            // Parsed as (!pinPromptShowing && appStopped) || pinLogoShowing(). The chain starts on
            // a return from the stopped state without a prompt already up, or whenever the logo is
            // still visible, which onStopPinActions leaves it.
            if (!pinPromptShowing && appStopped || pinLogoShowing()) { // coming from background state

                appStopped = false;

                startPinAnimationChain(true);
            }
        } else {
            // Users who need no pin never see the placeholder.
            pinScreenPlaceholder.setVisibility(View.GONE);
        }

        notificationManager.cancel(1);

	 	// backgroundDownload applies its own time limits, so calling it on every resume fetches
	 	// screens only when those limits allow.
	 	backgroundDownload();
	 	
        if(videoRoomViewController != null)
        	videoRoomViewController.onActivityResumed();

	 	navigationController.onActivityResumed();
	    activityDetected();

	    // load a new page if a waiting room video consult has been started
        checkWaitingRoomAction();

        // The menu is kept visible but shifted left by the menu width plus overshoot, so it always
        // starts closed after a resume.
        menuHandler.menuContainer.setVisibility(View.VISIBLE);
        menuHandler.menuContainer.setTranslationX(-getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width_plus_overshoot));

        locationHandler.onActivityResumed();

        // Reads the intent that launched the activity. onNewIntent passes newer intents to the
        // same method directly.
        checkForKinsaData(getIntent());
	 }

    private boolean pinLogoShowing() {
        return pinScreenGardafenLogo.getVisibility() == View.VISIBLE;
    }

    /**
     * True only in app mode, for a logged-in user with a pin, while the logged-out alert is not
     * the current alert and no video consult is running.
     */
    private boolean shouldShowGardafenPinLogo() {
        boolean isLogoutAlertShowing = alertViewID != null &&
                                        alertViewID.equals(LOGGED_OUT_ALERT_TITLE);
        return !Misc.isSdk() && ApiInstance.currentUser != null &&
                ApiInstance.currentUser.pin != null &&
                !isLogoutAlertShowing && !ApiInstance.videoConsultRunning;
    }


    /**
     * The modal screen is closed first, so the action runs on the top controller of the main
     * stack.
     */
    public void handleLinkForAction(Action action) {
        Logger.TDLogI(this, "handleLinkForAction, action: " + (action == null ? "null" :
                " type: " + action.type + " ,value: " + action.value));
		navigationController.hideModalScreen();

        navigationController.getTopController().handleAction(action, null);
    }


    /*
     * Animation methods
	 */
	// This method is the pin screen animation process. First the
	// gardafen logo gets faded out. Then the pin screen prompt
	// gets faded in.
    private void startPinAnimationChain(boolean shouldAnimate) {

        pinScreenPlaceholder.setVisibility(View.VISIBLE);
        pinScreenPlaceholder.setAlpha(1f);
        pinScreenGardafenLogo.setVisibility(View.VISIBLE);
        pinScreenGardafenLogo.setAlpha(1f);
        pinScreenBlockingBackground.setVisibility(View.VISIBLE);
        pinScreenBlockingBackground.setAlpha(1f);

        // The pin screen view controller needs to be initialized for animation

        showPinPrompt(pinActions);

        // On the fingerprint path, the logo and blocking background are raised above the
        // placeholder, so the pin prompt stays covered while the fingerprint prompt runs and no
        // fade happens.
        if (pinScreenViewController.checkFingerprint()) {
            pinScreenGardafenLogo.bringToFront();
            pinScreenBlockingBackground.bringToFront();

            pinScreenViewController.promptFingerprint();

        } else {
            int startDelay = !shouldAnimate ? 0 : PIN_SCREEN_ANIM_DURATION;
            
            // Build the animation
            // If OpenGL ES 2.0 is supported, start a TransitionView as
            // the pin screen transition animation
            if (Graphics.detectGLES20(this) && !Misc.isSdk()) {

                pinScreenPlaceholder.setVisibility(View.VISIBLE);
                pinScreenBlockingBackground.bringToFront();
                pinScreenGardafenLogo.bringToFront();
                removeTransitionView();

                pinHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        transitionView = new TransitionView(mainActivity, getPinLogoResourceName());
                        pinBlock.addView(transitionView);
                        pinScreenPlaceholder.setContentRendererView(transitionView, mainActivity);
                    }}, startDelay);
            }
            // OpenGL ES 2.0 is not supported so fall back to a fade
            // using a ValueAnimator
            else {
                // Fallback path: the running animator and pending posts are cleared. After the
                // delay, the logo fades from 1 to 0 over 500 ms with acceleration, and a normal
                // end reveals the prompt.
                cancelPinAnimationIfRunning();
                pinHandler.removeCallbacksAndMessages(null);

                pinHandler.postDelayed(new Runnable() { @Override
                public void run() {

                    // A final one-element array lets the listener record cancellation.
                    // ValueAnimator calls onAnimationEnd after onAnimationCancel, so without this
                    // flag a cancelled fade would still reveal the prompt.
                    final boolean[] animationCancelled = {false};

                    pinTransitionAnimation = ValueAnimator.ofFloat(1f, 0f);
                    pinTransitionAnimation.setDuration(PIN_SCREEN_ANIM_DURATION);
                    pinTransitionAnimation.setInterpolator(new AccelerateInterpolator());
                    pinTransitionAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            pinScreenGardafenLogo.setAlpha((Float) animation.getAnimatedValue());
                        }
                    });
                    pinTransitionAnimation.start();

                    // Added after start(); only the cancel and end callbacks do any work, and both
                    // arrive later on the animation thread.
                    pinTransitionAnimation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {}
                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            animationCancelled[0] = true;
                        }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (animationCancelled[0]) return;
                            pinPromptRevealAnimation();
                        }}); }}, startDelay);
            }
        } // Finger print not enabled and user pin is present
    }

    /**
     * Clears the reference only when the animator is still running; a finished animator stays
     * referenced until the next one replaces it.
     */
    private void cancelPinAnimationIfRunning() {
        if (pinTransitionAnimation != null && pinTransitionAnimation.isRunning()) {
            pinTransitionAnimation.cancel();
            pinTransitionAnimation = null;
        }
    }

    /**
     * Logs out only when a lockout time is stored and has passed, a user is logged in without a
     * pin, and the login screen is not on top. Pin users are handled by the pin overlay instead.
     * Example: lockout at 10:00 and a resume at 10:05 for a user without a pin calls
     * logOutUser(false). The stored time is always cleared afterwards.
     */
    private void checkLockOut() {
        boolean logoutUser = false;

        long lockOutDate = ApiInstance.getPref("pref_app_lockout", -1L);

        if (lockOutDate != -1 && System.currentTimeMillis() > lockOutDate && ApiInstance.currentUser != null && ApiInstance.currentUser.pin == null
                && !(navigationController.getTopController() instanceof LoginViewController))
            logoutUser = true;

        if (logoutUser) logOutUser(false);
        ApiInstance.setPref("pref_app_lockout", -1L);
    }

    /**
     * The menu is hidden, dialogs are dismissed and the pin overlay is armed before super.onStop.
     */
    @Override
    protected void onStop() {
        menuHandler.setMenuHidden();
        dismissOptionsDialog();
        onStopPinActions();
        super.onStop();
    }

    /**
     * Arms the overlay for the next onResume. The prompt views are cleared and the placeholder
     * hidden, while the blocking background and logo are shown at full opacity so they cover the
     * app content. Any running animation is cancelled first, even when the early return applies.
     */
    private void onStopPinActions() {
        cancelPinAnimationIfRunning();

        User user = ApiInstance.data.currentUser();

        if (Misc.isSdk()) return;

        // User is logged in and has a pin. This should only be done between authenticated states
        if (user == null || user.pin == null || doNotShowPinPrompt ||
                (navigationController != null &&
                        navigationController.getTopController() instanceof PinScreenViewController) || ApiInstance.videoConsultRunning)
            return;

        pinScreenPlaceholder.removeAllViews();
        pinScreenPlaceholder.setVisibility(View.GONE);
        pinScreenBlockingBackground.setVisibility(View.VISIBLE);
        pinScreenGardafenLogo.setVisibility(View.VISIBLE);
        pinScreenBlockingBackground.setAlpha(1f);
        pinScreenGardafenLogo.setAlpha(1f);
        pinPromptShowing = false;
        appStopped = true;
    }

    /**
     * isInMultiWindowMode exists only from API 24; older devices always report false.
     */
    private boolean isInMultiWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return isInMultiWindowMode();
        else
            return false;
    }

	@Override
	protected void onPause() {
		super.onPause();

        isMainActResumed = false;

        // pinPromptShowing survives a pause only in multi-window mode, where the activity pauses
        // while still visible. Otherwise it is cleared, so the next pin chain builds a fresh
        // prompt.
        pinPromptShowing = pinPromptShowing && isInMultiWindow();

        cancelPinAnimationIfRunning();


        // Removes any TransitionView and stops its render thread while the activity is paused.
        removeTransitionView();

        if (pinScreenViewController != null)
            pinScreenViewController.onActivityPaused();

        if (videoRoomViewController != null)
        	videoRoomViewController.onActivityPaused();
        
        // A top controller that is a VideoRoomViewController is not sent onActivityPaused here.
        if (!(navigationController.getTopController() instanceof VideoRoomViewController))
        	navigationController.getTopController().onActivityPaused();

        locationHandler.onActivityPaused();
        ApiInstance.dispatchPiwikEvents();
	}
	
    /**
     * Used on pause and before a new GL transition starts, so only one TransitionView is attached
     * to the pin block.
     */
    public void removeTransitionView() {
        // Cancel pending pin transitions, then stop and remove any TransitionView from the pin block
        pinHandler.removeCallbacksAndMessages(null);

        for(int i = 0; i < pinBlock.getChildCount(); i++) {
            View childView = pinBlock.getChildAt(i);

            if (childView instanceof TransitionView) {
                TransitionView tView = (TransitionView) childView;
                tView.stopRenderThread();

                pinBlock.removeView(childView);
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Marks the coming stop as caused by this activity, so onStopPinActions leaves the overlay
        // unarmed; startActivityForResult below does the same.
        doNotShowPinPrompt = true;
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        doNotShowPinPrompt = true;
        super.startActivityForResult(intent,requestCode);
    }

	/**
	 * Runs two independent throttles. Logged-in screens are fetched when a user is logged in and
	 * at least 30 seconds have passed. General screens are fetched once 30 minutes have passed. A
	 * stored -1 forces either fetch. Example: a general fetch 10 minutes ago gives 10.0 < 30, so
	 * it is skipped. Nothing runs in SDK mode or while a consult is running with a video room
	 * controller.
	 */
	public void backgroundDownload() {

        if (Misc.isSdk()) return;

        boolean shouldDownload = true;

        // Disallow background download if consult is running
        if (ApiInstance.videoConsultRunning && videoRoomViewController != null)
            shouldDownload = false;

        if (!shouldDownload) return;

		Logger.TDLogI(this, "backgroundDownload() called");
		
		long prefLoggedInData = ApiInstance.getPref("pref_last_screens_logged_in__retrieval", -1L);
		// This difference is in seconds, while the general screens check below uses minutes.
		float loggedInDiffInSeconds = (System.currentTimeMillis() - prefLoggedInData) / 1000.0f;
		
		boolean loggedInDownload = prefLoggedInData == -1 || loggedInDiffInSeconds >= 30;
		
		// Call background download for logged in user screens
		if (ApiInstance.currentUser != null && loggedInDownload && ApiInstance.backgroundDownloader != null) {
			
			ApiInstance.backgroundDownloader.callLoggedInBackgroundDownload(new BackgroundDownloader.OnCompleteTask() {
				public void onComplete(URLResponse urlResponse) {
					// Fresh logged-in screens replace matching controllers on the stack, relative
					// to the current top controller.
					navigationController.refreshStack(urlResponse.responseScreens, navigationController.getTopController(), null);
				}
			});
		}
		
		long prefData = ApiInstance.getPref("pref_last_screens_retrieval", -1L);
        float diffInMinutes = (System.currentTimeMillis() - prefData) / 60000.0f;

        boolean shouldTrigger = prefData == -1 || diffInMinutes >= 30;

        // Call background download for screens
        if (shouldTrigger && ApiInstance.backgroundDownloader != null) {
            ApiInstance.backgroundDownloader.callBackgroundDownload(new BackgroundDownloader.OnCompleteTask() {
                public void onComplete(final URLResponse urlResponse) {
                    navigationController.refreshStack(urlResponse.responseScreens, navigationController.getTopController(), null);

                    // When the response asks for screens to be shown, its first screen is shown
                    // over the app as a force-update screen. This step is posted through handler
                    // rather than run inline.
                    if (urlResponse.shouldShowScreens()) {
                        final Screen screen = urlResponse.responseScreens.get(0);

                        if (screen == null) return;

                        handler.post(new Runnable() {
                            public void run() {
                                showForceUpdateScreen(screen);
                            }
                        });
                    }
                }
            });
        }

	}

    /**
     * Builds a separate NavigationController inside the force-update placeholder, so this screen
     * sits over the main stack without replacing it.
     */
    private void showForceUpdateScreen(Screen screen) {
        Logger.TDLogI(this, "showForceUpdateScreen: " + screen.name + " | " + screen.osController);

        BaseViewController forceUpdateVC = getControllerForName(screen.osController);

        FrameLayout forceUpdatePlaceHolder = (FrameLayout) findViewById(R.id.gardafen_force_update_screen_placeholder);
        forceUpdatePlaceHolder.setVisibility(View.VISIBLE);

        NavigationController outdatedApplicationNavigationController = new NavigationController(this,
                forceUpdatePlaceHolder );

        outdatedApplicationNavigationController.initWithRootViewController(forceUpdateVC);

        forceUpdateVC.setupScreenWithData(screen);
        outdatedApplicationNavigationController.setNavigationBarBackground(screen);
        outdatedApplicationNavigationController.setScreenBackground(forceUpdateVC);
        forceUpdateVC.onStart();
    }

	/**
	 * Shows the stored "AuthorizationInvalidSSLPin" screen in the force-update placeholder with
	 * its own NavigationController. The work runs later through handler, and the screen must exist
	 * in the stored data.
	 */
	public void showInvalidSSLPinScreen() {

        handler.post(new Runnable() {
            public void run() {
                String screenName = "AuthorizationInvalidSSLPin";

                Screen screenData = ApiInstance.data.getScreenByName(screenName);
                BaseViewController vc = getControllerForName(screenData.osController);

                FrameLayout placeholder = (FrameLayout) findViewById(R.id.gardafen_force_update_screen_placeholder);
                placeholder.setVisibility(View.VISIBLE);

                NavigationController tempNavigationController = new NavigationController(mainActivity, placeholder );

                tempNavigationController.initWithRootViewController(vc);

                vc.setupScreenWithData(screenData);
                tempNavigationController.setNavigationBarBackground(screenData);
                tempNavigationController.setScreenBackground(vc);
                vc.onStart();
            }
        });
	}


    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (navigationController != null)
            navigationController.onWindowFocusChanged(hasFocus);
    }

    /**
     * Uses an alert holding the text and a Cancel button as a progress display, then posts
     * action.value as the request URL. The action must be non-null.
     */
    public void showHUDView(BaseViewController vc, String text, HashMap<String, Object> params, Action action, Field field) {
        showAlertView(text, null, null, "Cancel", null, true, null);

        new HUDAPIRequest(vc, field, params).execute(action.value);
    }

    /**
     * POSTs params to the URL in the background. On success the JSON is wrapped in a URLResponse.
     * Otherwise makeApiCall's pair is returned as it is, and its second value is later cast to
     * Error. onPostExecute dismisses the alert and calls the controller's success or failure
     * completion 300 ms later.
     */
    public class HUDAPIRequest extends AsyncTask<String, Void, Pair<Boolean, ?>> {
        private BaseViewController vc;
        private Field field;
        private HashMap<String, Object> params;

        public HUDAPIRequest(BaseViewController vc, Field field, HashMap<String, Object> params) {
            super();

            this.vc = vc;
            this.field = field;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner is started only when the triggering field's view is a
            // CallToActionButton.
            if (field != null && field.view != null && field.view instanceof CallToActionButton) {
                final CallToActionButton ctabtn = (CallToActionButton) field.view;

                ctabtn.startActivityIndicatorView();
            }
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(String... urls) {
            String url = urls[0];

            // The thread name carries the URL, so the request can be picked out in thread dumps.
            Thread.currentThread().setName("td__" + "HUDAPIRequest_" + url);

            Pair<Boolean, ?> result = ApiInstance.gardafenAPI.makeApiCall(
                    GardafenAPI.HTTPMethod.POST, url, params, true);

            if (result.first) return new Pair<>(true, new URLResponse(mainActivity, (JSONObject)result.second));
            else return result;
        }

        @Override
        protected void onPostExecute(final Pair<Boolean, ?> response) {
            super.onPostExecute(response);

            dismissAlertView(true);

            handler.postDelayed(new Runnable() {
                public void run() {
                    if (response.first) vc.actionSuccessCompletion((URLResponse)response.second);
                    else vc.actionFailureCompletion((com.gardafen.members.sdk.api.Error) response.second);
                }
            }, 300);
        }
    }

    /**
     * Ignored completely while user interaction is disabled, as during pin fades. Hiding the soft
     * keyboard uses up the press. After that, only the first match acts: alert, error, menu,
     * modal, video room, popping a screen, then finishing in SDK mode. Otherwise the task moves to
     * the back and the activity stays alive.
     */
    public void onBackPressed() {
        if (!ApiInstance.userInteractionEnabled) return;

        activityDetected();

        if (Misc.hideSoftKeyboard(this)) return;
        
        if (alertViewShowing) dismissAlertView(false);

        else if (errorViewShowing) hideError();
        
        else if (menuHandler.menuIsOpen) menuHandler.hideMenu(null);

        else if (navigationController.showingModalScreen()) navigationController.onBackPressed();
        
        else if (videoRoomViewController != null) videoRoomViewController.onBackPressed();
        
        else if (navigationController.getScreensCount() > 1 && navigationController.getTopController().backNavigationAllowed()) {
        	navigationController.popScreen(true, false, null);
        } else if (Misc.isSdk()) {
            this.finish();
        } else {
            moveTaskToBack(true);
        }
    }

    // Called when the inactivity timeout alarm fires
    public void timeoutTimerTasks() {
    	// Both branches do the same work; an open menu is closed first and the work runs in its
    	// callback. The current alert is dismissed and the logged-out alert shown after it. Pin
    	// users get the blocking view faded in, and all other users are logged out.
    	if(menuHandler.menuIsOpen) {
    		menuHandler.hideMenu(new MenuPostAction() {
    			public void run() {
    				dismissAlertView(false, new AlertViewAction() {
                        public void onAlertViewDismissed() {
                            showTimeOutAlert();
                        }
                    });

                    // check for user pin
                    User user = ApiInstance.currentUser;

                    if (user != null && user.pin != null) {
                        showPinBlockingView(true);
                    } else {
                        // logout user
                        logOutUser(false);
                    }
    			}
    		});
    	} else {
            dismissAlertView(false, new AlertViewAction() {
                public void onAlertViewDismissed() {
                    showTimeOutAlert();
                }
            });

            // check for user pin
            User user = ApiInstance.currentUser;

            if (user != null && user.pin != null) {
                showPinBlockingView(true);
            } else {
                // logout user
                logOutUser(false);
            }
		}
    }


    /**
     * Work to run after the side menu finishes hiding.
     */
    public interface MenuPostAction {
        public abstract void run();
    }

    /**
     * The single "LOG IN TO CONTINUE" button only dismisses the alert. The dismissal callback
     * starts the pin chain with no delay for a user who has a pin. Its title is
     * LOGGED_OUT_ALERT_TITLE, which shouldShowGardafenPinLogo checks.
     */
    public void showTimeOutAlert() {

        ArrayList<Field> otherButtons = new ArrayList<Field>();

        Field field = new Field();
        field.title = "LOG IN TO CONTINUE";
        field.color = "lightBlue";
        field.image = "icn-ok";
        field.clickActionListener = new ClickActionListener() {
            public void onFieldClicked(Field field) {
                dismissAlertView(true);
            }
        };
        otherButtons.add(field);

        showAlertView(LOGGED_OUT_ALERT_TITLE, null, "We'll be ready whenever you are. Log in to continue", null, otherButtons, false, new AlertViewAction() {
            public void onAlertViewDismissed() {

                // check for user pin
                ApiInstance.data.currentUser();
                User user = ApiInstance.currentUser;
                if (user != null && user.pin != null)
                    startPinAnimationChain(false);

            }
        });
    }

    /**
     * true closes open dropdowns, then fades the blocking background and logo from 0 to 1 over 500
     * ms; each frame also forces them visible. false shows both at full opacity at once.
     */
    private void showPinBlockingView(boolean shouldShow) {
        if (shouldShow) {

            // dismiss the dropdown if it is selected
            if (navigationController != null) {
                navigationController.closeAllDropDowns();
            }

            // fade in the blocking background and the logo
            cancelPinAnimationIfRunning();

            pinTransitionAnimation = ValueAnimator.ofFloat(0f, 1f);
            pinTransitionAnimation.setDuration(PIN_SCREEN_ANIM_DURATION);
            pinTransitionAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    pinScreenBlockingBackground.setVisibility(View.VISIBLE);
                    pinScreenGardafenLogo.setVisibility(View.VISIBLE);
                    pinScreenBlockingBackground.setAlpha((Float)animation.getAnimatedValue());
                    pinScreenGardafenLogo.setAlpha((Float)animation.getAnimatedValue());
                }});

            pinTransitionAnimation.start();
            
        } else {
            pinScreenBlockingBackground.setVisibility(View.VISIBLE);
            pinScreenGardafenLogo.setVisibility(View.VISIBLE);
            pinScreenBlockingBackground.setAlpha(1f);
            pinScreenGardafenLogo.setAlpha(1f);
        }
    }

    /**
     * The pin prompt is faded out first, then the modal, the error and the message indicators are
     * cleared. The logout tasks run and the default screen is pushed; dismissPinPrompt is passed
     * through to pushViewController.
     */
    public void logOutUser(boolean dismissPinPrompt) {

        if (pinPromptShowing) hidePinPrompt(false); // You must hide pin prompt first

        navigationController.hideModalScreen(false);

        hideError();

        if (mcIndicatorsHelper != null) {
            mcIndicatorsHelper.resetMessageIndicators();
        }

        // run the logout background tasks
        User.logOutBackgroundTasks();

        // get default screen and login
        String screenName = getDefaultScreenName();
        BaseViewController vc = Screen.loadScreenByName(this, screenName);

        // When the pin prompt is not dismissed and MyGardafen is on top before the push, the
        // navigation bar is applied again for the new top controller after the push.
        int currentPeekNavBarFlag = View.VISIBLE;

        // Leaving MyGardafen without dismissing the pin prompt needs the navigation bar set again
        // after the push.
        if(!dismissPinPrompt && navigationController.controllers.peek() instanceof MyGardafenViewController){
            // 1 differs from View.VISIBLE, which is 0, and that difference is all the check below
            // tests.
            currentPeekNavBarFlag = 1;
        }

        navigationController.pushViewController(vc, dismissPinPrompt);

        if(currentPeekNavBarFlag != View.VISIBLE){
            navigationController.setNavigationBar(navigationController.controllers.peek());
        }

        myGardafenImageId = -1;
        imageToBlur = null;
    }

    /**
     * Static, so it works without an activity. The in-memory user is cleared and all User rows are
     * deleted on the calling thread. The server logout and credential removal run on a new thread.
     * The purge and the preference reset below run at once, without waiting for that thread.
     */
    public static void logOutUserInDb() {
        // set current user to null
        ApiInstance.currentUser = null;

        // delete all User records from db
        List<User> allUsers = new Select().
                from(User.class).execute();

        if (allUsers != null) {
            for (User currentUser : allUsers) {
                currentUser.delete();
            }
        }

        // log out on the server and clear the auth credentials off the main thread
        new Thread(new Runnable() {
            public void run() {
                ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.DELETE,
                        "authentication/logout", null, false);

                ApiInstance.data.deleteAuthCredentials();
            }
        }, "td__" + "logOutUserInDb").start();


        ApiInstance.data.purgeOnLogout();

        // set last retrieval to -1 so screens are fetched on next app launch (or resume)
        ApiInstance.setPref("pref_last_screens_retrieval", -1L);
        // Both retrieval times are set to -1, so the next backgroundDownload fetches general and
        // logged-in screens at once.
        ApiInstance.setPref("pref_last_screens_logged_in__retrieval", -1L);
    }

    /**
     * The warning message is shown only to pin users, with the fingerprint part added when
     * fingerprint sign-in is on. The Sign Out button dismisses the alert and calls
     * logOutUser(true).
     */
    public void showLogoutAlertView() {
        String message = null;

        User user = ApiInstance.data.currentUser();
        if(user != null &&  user.pin != null) {
            message = "Due to security reasons, signing out will reset your PIN";
            boolean fingerprint = user.getFingerprintSI();
            if(fingerprint)
                message += " and deactivate fingerprint sign in";
        }

        String title = "Are you sure";
        ArrayList<Field> otherButtons = new ArrayList<Field>();

        Field field = new Field();
        field.title = "Sign Out";
        // Takes the top screen's barColor, which must be non-null. An empty value or "white" falls
        // back to lightBlue, so the button does not disappear on a white alert.
        field.color = navigationController.getTopController().screenData.barColor;
        if (field.color.isEmpty() || field.color.equals("white"))
            field.color = "lightBlue";
        field.clickActionListener = new ClickActionListener() {
            public void onFieldClicked(Field field) {
                dismissAlertView(true);
                logOutUser(true);
            }
        };
        otherButtons.add(field);

        showAlertView(title, null, message, getResources().getString(android.R.string.cancel), otherButtons, false, null);
    }

    /**
     * Fades the pin placeholder out over 500 ms with the blocking background kept fully opaque.
     * When the fade ends normally, the placeholder is hidden and fingerprint sign-in is prompted.
     */
    public void switchPinPromptToFingerprint() {
        pinPromptShowing = true;
        pinScreenBlockingBackground.setVisibility(View.VISIBLE);
        pinScreenBlockingBackground.setAlpha(1f);
        pinScreenPlaceholder.bringToFront();

        final boolean[] animationCancelled = {false};

        // Only the animated fraction is read, so the screen height end value only sets the range;
        // alpha runs from 1 down to 0.
        pinTransitionAnimation = ValueAnimator.ofFloat(0f, getResources().getDisplayMetrics().heightPixels);
        pinTransitionAnimation.setDuration(PIN_SCREEN_ANIM_DURATION);
        pinTransitionAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pinScreenPlaceholder.setAlpha(1f - animation.getAnimatedFraction());
            }
        });

        ApiInstance.userInteractionEnabled = false;
        pinTransitionAnimation.start();

        pinTransitionAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animationCancelled[0] = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animationCancelled[0]) return;
                pinScreenPlaceholder.setVisibility(View.GONE);
                if (pinScreenViewController != null)
                    pinScreenViewController.promptFingerprint();
            }
        });
    }

    /**
     * fingerprintRequested true leaves the alpha values alone, so the views simply disappear when
     * the 500 ms timer ends. Interaction is off during the fade, and a normal end calls
     * pinPromptPostHideActions, which turns it back on. A cancelled fade skips that step.
     */
    public void hidePinPrompt(final boolean fingerprintRequested) {

        cancelPinAnimationIfRunning();


        final boolean[] animationCancelled = {false};

        pinTransitionAnimation = ValueAnimator.ofFloat(1f, 0f);
        pinTransitionAnimation.setDuration(PIN_SCREEN_ANIM_DURATION);
        pinTransitionAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                if (!fingerprintRequested) {
                    float animatedValue = (Float)animation.getAnimatedValue();
                    pinScreenGardafenLogo.setAlpha(animatedValue);
                    pinScreenPlaceholder.setAlpha(animatedValue);
                    pinScreenBlockingBackground.setAlpha(animatedValue);
                }
            }
        });

        ApiInstance.userInteractionEnabled = false;
        pinTransitionAnimation.start();

        pinTransitionAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {
                animationCancelled[0] = true;
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animationCancelled[0]) return;
                pinPromptPostHideActions();
            }
        });
    }

    /**
     * Also called directly by handleNotificationAction. It turns interaction back on, hides all
     * three overlay views, clears the prompt and reports activity. Then it runs postPinRunnable
     * once.
     */
    public void pinPromptPostHideActions() {
        ApiInstance.userInteractionEnabled = true;
        pinScreenBlockingBackground.setVisibility(View.GONE);
        pinScreenPlaceholder.setVisibility(View.GONE);
        pinScreenGardafenLogo.setVisibility(View.GONE);

        pinPromptShowing = false;

        pinScreenPlaceholder.removeAllViews();

        activityDetected();

        if (postPinRunnable != null) {
            postPinRunnable.run();
            postPinRunnable = null;
        }
    }

    /**
     * Fades the placeholder from 0 to 1 with deceleration while interaction is off. When the fade
     * ends normally, the pin controller is started and interaction is turned back on.
     * pinScreenViewController must already be set by showPinPrompt.
     */
    public void pinPromptRevealAnimation() {

        cancelPinAnimationIfRunning();

        final boolean[] animationCancelled = {false};

        pinTransitionAnimation = ValueAnimator.ofFloat(0f, 1f);
        pinTransitionAnimation.setDuration(PIN_SCREEN_ANIM_DURATION);
        pinTransitionAnimation.setInterpolator(new DecelerateInterpolator());
        pinTransitionAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pinScreenPlaceholder.setAlpha((Float)animation.getAnimatedValue());
            }
        });

        ApiInstance.userInteractionEnabled = false;
        pinScreenPlaceholder.setVisibility(View.VISIBLE);
        pinScreenPlaceholder.setAlpha(0f);
        pinTransitionAnimation.start();

        pinTransitionAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationCancel(Animator animation) {
                animationCancelled[0] = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animationCancelled[0]) return;
                pinScreenViewController.onStart();
                ApiInstance.userInteractionEnabled = true;
            }
        });
    }

    /**
     * Delegate passed to the pin screen: a validated pin hides the prompt, cancelling does
     * nothing, and a logout request calls logOutUser(false).
     */
    private PinScreenViewController.PinScreenActions pinActions = new PinScreenViewController.PinScreenActions() {
        @Override
        public void pinScreenValidatedUser() {
            hidePinPrompt(false);
        }

        @Override
        public void pinScreenCanceledByUser() {
            // Do nothing.
        }

        @Override
        public void pinScreenLogOutUser() {
            logOutUser(false);
        }
    };

    /**
     * Dismisses the timeout alerts, the error and the keyboard, then builds a fresh
     * PinScreenViewController. It sits in a temporary NavigationController rooted in the
     * placeholder, and the "AuthorizationPinScreen" screen must exist. The top margin is zeroed
     * and the progress bar made transparent and hidden, so the prompt fills the placeholder.
     */
    public void showPinPrompt(PinScreenViewController.PinScreenActions delegate) {
		
		if (pinPromptShowing) return;  // The pin prompt may already be showing

        if (alertViewShowing && (alertViewTitle.getText().equals(TIMEOUT_WARNING_ALERT_TITLE) ||
                alertViewTitle.getText().equals(LOGGED_OUT_ALERT_TITLE))) {

            dismissAlertView(true);
        }

        hideError();

        Misc.hideSoftKeyboard(this);

        String screenName = "AuthorizationPinScreen";
        Screen screenData = ApiInstance.data.getScreenByName(screenName);
        // The delegate is stored on the shared Screen object from getScreenByName, which the
        // controller reads through screenData.
        screenData.delegate = delegate;

        pinScreenViewController = new PinScreenViewController();
        pinScreenViewController.screenData = screenData;

		
        NavigationController tempNavigationController = new NavigationController(this, pinScreenPlaceholder );

        tempNavigationController.initWithRootViewController(pinScreenViewController);
        pinScreenViewController.setupScreenWithData(screenData);
        ViewGroup.MarginLayoutParams marginLayoutParams = pinScreenViewController.swipeRefresh.getMarginLayoutParams();
        marginLayoutParams.topMargin = 0;
        pinScreenViewController.swipeRefresh.setMarginLayoutParams(marginLayoutParams);
        tempNavigationController.setProgressBarBackground(Color.TRANSPARENT, null);
        tempNavigationController.progressBarShade.setVisibility(View.GONE);
        pinPromptShowing = true;

        activityDetected();

        // With TalkBack on, the header is announced and accessibility set up 900 ms later.
        if (ApiInstance.isTalkbackEnabled()) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pinScreenViewController.announceHeaderForAccessibility();
                    pinScreenViewController.setupAccessibility();
                }
            }, 900);
        }
    }

    public void onKeyboardHidden() {
        navigationController.onKeyboardHidden();
    }

    /**
     * A long back press on a screen whose progress is above 0, with no modal showing, opens the
     * start-over prompt and consumes the event.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && navigationController.getTopController().screenData.progress > 0
				&& !navigationController.showingModalScreen()) {
			navigationController.showStartOverPrompt();
			
			return true;
		}
		
		return super.onKeyLongPress(keyCode, event);
	}

    /**
     * Arms the pin overlay first, so the onResume that follows runs the pin chain. A forgot
     * password link becomes a url action. Example:
     * ".../screens/authentication/forgot_password_token?token=abc" gives the value
     * "screens/authentication/forgot_password_token?token=abc" and the default message. That
     * action goes to the top controller's handleNotificationAction. Geofence and temperature
     * extras are checked afterwards for every intent.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        onStopPinActions();

        // Handle the app being launched via a forgot password link
        Uri data = intent.getData();
        Logger.TDLogW(this, "onNewIntent fired, intent data == null?: " + (data == null));

        if(data != null) {

            if (data.getPath().contains("screens/authentication/forgot_password_token")) {
                String message = data.getQueryParameter("message");
                if(message == null)
                    message = "We are loading your request.";

                String token = data.getQueryParameter("token");
                if(token == null || token.isEmpty())
                    token = "";

                Action action = new Action();
                action.type = "url";
                action.value = "screens/authentication/forgot_password_token?token=" + token;

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("token", token);
                params.put("message", message);
                params.put("value", action.value);

                navigationController.getTopController().handleNotificationAction(action, params);
            }
        }

        checkGeofenceNotificationAction(intent);
        checkForKinsaData(intent);
    }

    /**
     * The notification name extra looks up a stored Notification, and a missing name or
     * notification ends the method. Tracking happens only when a label is present. The
     * notification's action runs through the top controller's three-argument handleAction.
     */
    private void checkGeofenceNotificationAction(Intent intent) {

        String geofenceAction = intent.getStringExtra("intent_geofence_notification_name");
        String geofenceLabel = intent.getStringExtra("intent_geofence_label");

        if (ApiInstance.data == null ||
                geofenceAction == null || geofenceAction.isEmpty()) return;

        Notification notification = ApiInstance.data.getNotificationByName(geofenceAction);

        if (notification == null) return;

        if (ApiInstance.activityHelper != null && geofenceLabel != null && !geofenceLabel.isEmpty()) {
            ApiInstance.activityHelper.trackEvent("Geofence notification opened",
                    geofenceAction, geofenceLabel);
            ApiInstance.dispatchPiwikEvents();
        }

        if (notification.action != null) {
            Logger.TDLogI(this, "executing geofence notification action: " + notification.action);
            navigationController.getTopController().handleAction(notification.action, null, true);
        }
    }

    /**
     * The "temps.list" extra is read only while a user is logged in, and it is removed from the
     * intent so each payload is handed over once. While logged out, the stored data is cleared.
     */
    private void checkForKinsaData(Intent intent) {
        if (intent == null) return;

        if (ApiInstance.currentUser != null) {
            String kinsaData = intent.getStringExtra("temps.list");
            if (kinsaData != null) {
                intent.removeExtra("temps.list");
                Logger.TDLogI(this, "app received Kinsa data: " + kinsaData);
                KinsaViewController.kinsaData = kinsaData;
            }
        } else {
            KinsaViewController.kinsaData = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // remove unused pdfs that were saved using our SDK
        deleteGardafenPDFs();
    }

    /**
     * Deletes the two fixed PDF names in the documents directory. Each deletion has its own try,
     * so a failure on the first does not skip the second.
     */
    public static void deleteGardafenPDFs() {
        try {
            File file = new File(Misc.getGardafenDocumentsDir(), "consult_details.pdf");
            if (file.exists()) file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            File file = new File(Misc.getGardafenDocumentsDir(), "gardafen.pdf");
            if (file.exists()) file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * params must be non-null. A missing "mobile_url" reads as "" and matches no branch. Url
     * actions get showHUD set. The forgot password and retail registration links log out any
     * current user, and several links rewrite "value" and "message". An Action is then built from
     * params and passed to handleLinkForAction. When actionString is null, nothing is dispatched,
     * but the logout side effects still happen.
     */
    public void handleNotificationAction(String actionString, JSONObject params, boolean fromPush) {
        String mobileURLString = params.optString("mobile_url");

        Logger.TDLogI(this, "handleNotificationAction, actionString: " + actionString +
                ", mobileURLString: " + mobileURLString + ", params: " + params.toString() +
                ", from Push: " + fromPush);

        if (actionString != null && actionString.equalsIgnoreCase("url")) {
            try {
                params.put("showHUD", true);
            } catch (Exception e) { }
        }
        

        if (mobileURLString.contains("screens/authentication/forgot_password_token")) {
        	
        	// logout user if necessary
        	ApiInstance.data.currentUser();
        	if (ApiInstance.currentUser != null)
        		logOutUser(false);
        	
        }
        else if (mobileURLString.equals("screens/one_click_video")) {
            // alter the url and add params for a proper message
        	
            try {
                params.put("value", mobileURLString);
                params.put("message", "Loading your video visit.");
            } catch (Exception e) { }
        } else if (mobileURLString.contains("screens/retail_registration/type_selection")) {
            // logout user if necessary
            ApiInstance.data.currentUser();

            if (ApiInstance.currentUser != null) {
                logOutUser(false);
                // The overlay is hidden now and again 2500 ms later, so an overlay shown in
                // between is hidden too.
                pinScreenBlockingBackground.setVisibility(View.GONE);
                pinPromptPostHideActions();

                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pinScreenBlockingBackground.setVisibility(View.GONE);
                        pinPromptPostHideActions();
                    }
                }, 2500);
            }

            // alter the url and add params for a proper message
            try {
                params.put("value", mobileURLString);
                params.put("message", "Loading retail conversion.");
            } catch (JSONException e) { e.printStackTrace(); }

        }
        else if (mobileURLString.equals("demo")) {
        }

        if (actionString != null) {
            // create an action object from the request data
            Action action = new Action(params);

            action.data = params;
            action.type = actionString;

            handleLinkForAction(action);
        }
    }

    /**
     * Shows nothing for an empty body. A decline button, "No" by default, is always present. A
     * Cancelled status puts a call button in front. Otherwise a non-empty main_button_text puts a
     * video button in front. With no token that button calls findAndLaunchVideoConsult; with a
     * token it runs a one_click_video url action. consultationStatus must be non-null.
     */
    public void showConsultStatusAlertView(final int consultation_id, String button_text, String main_button_text,
                                           final String alertTitle, final String consultationStatus, final String textBodyString,
                                           final String tokenForDetails ) {

        if(textBodyString == null || textBodyString.isEmpty()) { return; }
        final ArrayList<Field> otherButtons = new ArrayList<Field>();

        button_text = (button_text == null || button_text.isEmpty()) ? "No" : button_text;
        Field field1 = new Field();
        field1.title = button_text;
        field1.color = "gray";
        field1.image = "icn-close-white";
        field1.clickActionListener = new ClickActionListener() {
            public void onFieldClicked(Field field) {
                dismissAlertView(true);
            }
        };
        otherButtons.add(field1);

        // Call button for cancelled alerts
        if (consultationStatus.equalsIgnoreCase("Cancelled")) {
            Field field2 = new Field();
            field2.title = "Call " + ApiInstance.activityHelper.getDisplayPhone();
            field2.color = "purple";
            field2.image = "icn-phonenumber";
            field2.clickActionListener = new ClickActionListener() {
                public void onFieldClicked(Field field) {
                    dismissAlertView(true);

                    Action action = new Action();
                    action.type = "call";
                    action.value = ApiInstance.activityHelper.getDisplayPhone();

                    navigationController.getTopController().handleAction(action, null);
                }
            };
            otherButtons.add(0, field2);
        } else if (main_button_text != null && !main_button_text.isEmpty()) {
            Field field2 = new Field();
            field2.title = main_button_text;
            field2.color = "purple";
            field2.image = "icn-videocamera";
            field2.clickActionListener = new ClickActionListener() {
                public void onFieldClicked(Field field) {
                    dismissAlertView(true);

                    if (tokenForDetails == null) {
                        findAndLaunchVideoConsult(consultation_id + "");
                    } else {
                        Action action = new Action();
                        action.type = "url";
                        action.value = "screens/one_click_video";
                        JSONObject data = new JSONObject();
                        try {
                            data.putOpt("token", tokenForDetails);
                        } catch (Exception e){ }
                        action.data = data;

                        navigationController.getTopController().handleAction(action, null);
                    }
                }
            };
            otherButtons.add(0, field2);
        }

        // finally show the alert view
        dismissAlertView(false, new ActivityBase.AlertViewAction() {
            public void onAlertViewDismissed() {
                showAlertView(alertTitle, null, textBodyString, null, otherButtons, false, null);
            }
        });
    }


    // This receiver responds to intents sent out when a change is detected
    // in the status of the signed in user's video consults
    private BroadcastReceiver consultStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null || intent.getExtras() == null) return;

            Bundle data = intent.getExtras();
            String textBodyString = data.getString("status_text");
            // An absent id reads as 0, and the stored id defaults to -1, so such a broadcast is
            // dropped unless 0 was stored.
            int consultation_id = data.getInt("consultation_id");
            String mainButtonTitle = data.getString("consult_status");

            if (mainButtonTitle == null || textBodyString == null) return;

            // get the current consult status stored in the shared prefs
            long prefsConsultID = ApiInstance.getPref("pref_consult_id", -1L);
            // When nothing is stored, the status defaults to "Requested", so a first "Requested"
            // broadcast is ignored as unchanged.
            String consultStatus = ApiInstance.getPref("pref_consult_status", "Requested");

            // only continue if we're responding to the current video consult
            if (consultation_id != prefsConsultID) return;

            // only continue if the received consult status is different from the stored status
            if (mainButtonTitle.equalsIgnoreCase(consultStatus)) return;

            // store the latest consult status in the shared prefs
            ApiInstance.setPref("pref_consult_status", mainButtonTitle);

            // don't trigger a new modal if the user is currently on a video consult
            // unless the new consult status is Cancelled
            if (ApiInstance.videoConsultRunning && !mainButtonTitle.equalsIgnoreCase("Cancelled"))
                return;

            // Example: stored id 42 with "Requested" and a broadcast for 42 with "Started" stores
            // "Started" and shows a Start alert. "Completed" forces both downloads and shows no
            // alert. "Cancelled" forces them and alerts with a call button, even during a consult.
            if (mainButtonTitle.equalsIgnoreCase("Completed") || mainButtonTitle.equalsIgnoreCase("Cancelled")) {

                // Force a screens refresh on completed or cancelled consult status
                ApiInstance.setPref("pref_last_screens_retrieval", -1L);
                ApiInstance.getPref("pref_last_screens_logged_in__retrieval", -1L);
                backgroundDownload();

                if (mainButtonTitle.equalsIgnoreCase("Completed")) return;
            }

            showConsultStatusAlertView(consultation_id, "No", "Start", "Video Visit",
                    mainButtonTitle, textBodyString, null);
        }
    };

    /**
     * Both paths end in showTimeOutWarningAlert: an open menu is hidden first, otherwise the
     * current alert is dismissed first.
     */
    private void showInactivityWarning() {

        if (menuHandler.menuIsOpen) {
            menuHandler.hideMenu(new MenuPostAction() {
                public void run() {
                    showTimeOutWarningAlert();
                }
            });

        } else {
            dismissAlertView(false, new AlertViewAction() {
                public void onAlertViewDismissed() {
                    showTimeOutWarningAlert();
                }
            });
        }
    }

    /**
     * Skipped while the pin prompt or the pin screen is showing. The OKAY button uses the top
     * screen's barColor, or lightBlue when that is empty or white.
     */
    private void showTimeOutWarningAlert() {
        if (pinPromptShowing || navigationController.getTopController() instanceof PinScreenViewController)
            return;

        ArrayList<Field> otherButtons = new ArrayList<Field>();

        Field field = new Field();
        field.title = "OKAY";
        field.color = navigationController.getTopController().screenData.barColor;
        if (field.color.isEmpty() || field.color.equals("white"))
            field.color = "lightBlue";
        field.clickActionListener = new ClickActionListener() {
            public void onFieldClicked(Field field) {
               dismissAlertView(true);
            }
        };
        otherButtons.add(field);

        showAlertView(TIMEOUT_WARNING_ALERT_TITLE, null, "Your session is about to time out. Tap here to extend your session.", null, otherButtons, false, null);
    }


    // Refresh the UI when the configuration change alters the font scale
    public void onConfigurationChanged(Configuration newConfig) {
        // density is always updated. The UI is refreshed only when density times the system font
        // scale changes. Example: density 3.0 and font scale 1.15 give 3.45. If the stored value
        // was 3.0, a refresh is posted through handler.
        super.onConfigurationChanged(newConfig);

        //On configuration change a new density will be set
		ApiInstance.density = getResources().getDisplayMetrics().density;
        float newScale   = getResources().getDisplayMetrics().density *
                android.provider.Settings.System.getFloat(getContentResolver(), android.provider.Settings.System.FONT_SCALE , 1.0f);
        boolean changeInScaledDensity = ApiInstance.scaledDensity != newScale;
        ApiInstance.scaledDensity = newScale;
        if(changeInScaledDensity) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    navigationController.onConfigurationChanged();
                    menuHandler.onConfigurationChanged();
                    updateMenuBackground();
                    errorViewConfigurationChanged();
                    alertViewConfigurationChanged();
                    optionsDialogConfigurationChanged();

                    if (pinScreenViewController != null)
                        pinScreenViewController.onConfigurationChanged();

                    if (videoRoomViewController != null)
                        videoRoomViewController.onConfigurationChanged();
                }
            });
        }

    }

    /**
     * Applies the font and padding of the error view again after a font scale change.
     */
    private void errorViewConfigurationChanged() {
        TDFont.setFont(errorView, TDFonts.mediumFont());
        int paddingOther = pixDimen(R.dimen.gardafen_error_view_padding_other);
        int paddingBottom = pixDimen(R.dimen.gardafen_error_view_padding_bottom);
        errorView.setPadding(paddingOther, paddingOther, paddingOther, paddingBottom);
    }

    /**
     * Restyles the title, radio buttons and cancel text of an open options dialog after a font
     * scale change. A dialog without one of these views keeps that part unchanged.
     */
    private void optionsDialogConfigurationChanged() {
        if (optionsDialog == null) return;

        TextView dialogTitle = (TextView) optionsDialog.findViewById(R.id.dialog_title);

        if (dialogTitle != null)
            TDFont.setFont(dialogTitle, TDFonts.fontFromString("medium_font_medium_size"));

        RadioGroup radioGroup = (RadioGroup)optionsDialog.findViewById(R.id.dialog_radio_group);

        if (radioGroup != null) {
            for (int x = 0; x < radioGroup.getChildCount(); x++) {
                View view = radioGroup.getChildAt(x);
                if (view instanceof RadioButton) {
                    TDFont.setFont((RadioButton)view, TDFonts.regularFont().
                            withMediumBodySize(this));
                }
            }
        }

        TextView cancelTextView = (TextView)optionsDialog.findViewById(R.id.dialog_cancel);

        if (cancelTextView != null) {
            TDFont.setFont(cancelTextView, TDFonts.mediumFont());
        }
    }

    /**
     * Name of the first screen for logged-out users and for logout. onCreate also falls back to it
     * when a screen is missing.
     */
    public String getDefaultScreenName() {
        return "AuthorizationLogin";
    }

    public String getHomeScreenName() {
        return "MyGardafen";
    }

    public String getPinLogoResourceName() {
        return "gardafen_logo";
    }


}
