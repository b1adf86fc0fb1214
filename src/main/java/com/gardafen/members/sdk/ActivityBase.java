/*
 * Base Android activity that gives every SDK screen a shared alert panel, a bottom error banner,
 * one-shot permission and activity-result callbacks, push message routing and a factory that
 * builds a controller from its class name. The alert flow runs in order: setAlertView binds the
 * panel views, showAlertView fills the panel and animates it in after the next layout pass, and
 * the dismissAlertView overloads animate it out and fire callbacks in onAlertViewDismissComplete.
 * showError and hideError animate a 0 to 100 phase, and refreshErrorView turns that phase into the
 * banner's vertical translation. Flags such as alertViewShowing, errorViewShowing and
 * errorViewAnimating are shared between these methods and their animator listeners, while
 * ApiInstance statics hold process-wide helpers.
 */
package com.gardafen.members.sdk;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.AccountBillingEditViewController;
import com.gardafen.members.sdk.controllers.AccountContactPreferencesViewController;
import com.gardafen.members.sdk.controllers.AccountEmergencyContactEditViewController;
import com.gardafen.members.sdk.controllers.AccountInvoicesListViewController;
import com.gardafen.members.sdk.controllers.AccountProfileEditViewController;
import com.gardafen.members.sdk.controllers.AccountSecurityEditViewController;
import com.gardafen.members.sdk.controllers.ActivationAccountViewController;
import com.gardafen.members.sdk.controllers.AddAllergyViewController;
import com.gardafen.members.sdk.controllers.AddMedicationViewController;
import com.gardafen.members.sdk.controllers.AddTreatmentViewController;
import com.gardafen.members.sdk.controllers.AuthorizedConsenterEditViewController;
import com.gardafen.members.sdk.controllers.AuthorizedConsenterNewViewController;
import com.gardafen.members.sdk.controllers.AuthorizedConsentersListViewController;
import com.gardafen.members.sdk.controllers.BhIntakeViewController;
import com.gardafen.members.sdk.controllers.CaseDetailsViewController;
import com.gardafen.members.sdk.controllers.ConsultSearchViewController;
import com.gardafen.members.sdk.controllers.ConsultationBhScheduleViewController;
import com.gardafen.members.sdk.controllers.ConsultationConfirmationViewController;
import com.gardafen.members.sdk.controllers.ConsultationContactInfo;
import com.gardafen.members.sdk.controllers.ConsultationDermIntakeViewController;
import com.gardafen.members.sdk.controllers.ConsultationDetailViewController;
import com.gardafen.members.sdk.controllers.ConsultationImagesPcp;
import com.gardafen.members.sdk.controllers.ConsultationListViewController;
import com.gardafen.members.sdk.controllers.ConsultationScheduleViewController;
import com.gardafen.members.sdk.controllers.ConsultationSuccessViewController;
import com.gardafen.members.sdk.controllers.DetailViewController;
import com.gardafen.members.sdk.controllers.DoctorDetailViewController;
import com.gardafen.members.sdk.controllers.DoctorEditViewController;
import com.gardafen.members.sdk.controllers.DoctorNewViewController;
import com.gardafen.members.sdk.controllers.DoctorsListEHRViewController;
import com.gardafen.members.sdk.controllers.DoctorsListViewController;
import com.gardafen.members.sdk.controllers.FilterViewController;
import com.gardafen.members.sdk.controllers.HelpCenterSettingsViewController;
import com.gardafen.members.sdk.controllers.ImageUploadInfoViewController;
import com.gardafen.members.sdk.controllers.ImagesListViewController;
import com.gardafen.members.sdk.controllers.KinsaViewController;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.controllers.LocationNotificationsViewController;
import com.gardafen.members.sdk.controllers.ManualPharmacyViewController;
import com.gardafen.members.sdk.controllers.MapViewController;
import com.gardafen.members.sdk.controllers.MedicalHistoryViewController;
import com.gardafen.members.sdk.controllers.MenuViewController;
import com.gardafen.members.sdk.controllers.MessageCenterDetailViewController;
import com.gardafen.members.sdk.controllers.MessageCenterListViewController;
import com.gardafen.members.sdk.controllers.MessageCenterReplyViewController;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.controllers.NewPharmacyViewController;
import com.gardafen.members.sdk.controllers.NewProviderListViewController;
import com.gardafen.members.sdk.controllers.PharmacyDetailViewController;
import com.gardafen.members.sdk.controllers.PharmacyListViewController;
import com.gardafen.members.sdk.controllers.PharmacyMapDetailViewController;
import com.gardafen.members.sdk.controllers.PharmacyMapViewController;
import com.gardafen.members.sdk.controllers.PharmacySearchViewController;
import com.gardafen.members.sdk.controllers.PhotoModalViewController;
import com.gardafen.members.sdk.controllers.PinTouchIDSettingsViewController;
import com.gardafen.members.sdk.controllers.ProviderListViewController;
import com.gardafen.members.sdk.controllers.SearchAllergyViewController;
import com.gardafen.members.sdk.controllers.SearchMedicationViewController;
import com.gardafen.members.sdk.controllers.SearchTreatmentViewController;
import com.gardafen.members.sdk.controllers.SectionedListViewController;
import com.gardafen.members.sdk.controllers.SettingsLandingViewController;
import com.gardafen.members.sdk.controllers.SwitchServerViewController;
import com.gardafen.members.sdk.controllers.UpcomingConsultViewController;
import com.gardafen.members.sdk.controllers.VideoRoomViewController;
import com.gardafen.members.sdk.controllers.registration.EmployerSearchViewController;
import com.gardafen.members.sdk.controllers.registration.HaveCodeViewController;
import com.gardafen.members.sdk.controllers.registration.LoginViewController;
import com.gardafen.members.sdk.controllers.shared.AllSetViewController;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.CreditCardController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.controllers.shared.PaymentScreenViewController;
import com.gardafen.members.sdk.controllers.shared.PinScreenViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ActivityResultCallback;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.MenuHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.BoldClickableSpan;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, so each screen activity extends it and inherits the alert and banner plumbing;
 * errorView, activityRoot and menuHandler are not assigned in this class and must be set before
 * the alert or banner methods run.
 */
public abstract class ActivityBase extends Activity {

    /**
     * Duration in milliseconds of both the banner's slide-in in showError and its slide-out in
     * hideError.
     */
    private final int ERROR_VIEW_ANIM_DURATION = 250;
    /**
     * Duration in milliseconds of the alert panel's slide-in and slide-out; AlertViewUrlRequest
     * waits the same 300 ms before calling the controller's completion.
     */
    public final int ALERT_VIEW_ANIM_DURATION = 300;
    /**
     * Static, so shared by every ActivityBase instance: true while a touch gesture is under way,
     * false after the last ACTION_UP seen by dispatchTouchEvent.
     */
    public static boolean userIsInteracting;
    public MenuHandler menuHandler;
    public LocationHandler locationHandler;
    public NavigationController navigationController;
    /**
     * Most recent dialog built by createOptionsDialog; showAlertView dismisses it so the two never
     * show together.
     */
    public Dialog optionsDialog;
    public AlarmManager alarmManager;
    /**
     * Alarm intents cancelled through alarmManager by stopAllTimers; alarmManager has to be set
     * whenever either of these is non-null.
     */
    public PendingIntent timeOutIntent;
    public PendingIntent warningIntent;
    public VideoRoomViewController videoRoomViewController;
    /**
     * Optional text that TalkBack reads instead of the visible error; showError consumes it once
     * and hideError clears it.
     */
    public String talkbackError;
    /**
     * Title of the alert currently shown, or null after any non-persistent dismiss, so callers can
     * tell which alert is up.
     */
    public String alertViewID;
    /**
     * When true, every dismissAlertView overload returns at once, including the tap on the outer
     * view; showAlertView reassigns it only after its early-return checks, so while a persistent
     * alert is showing this field must be cleared directly before the alert can be dismissed.
     */
    public boolean alertViewPersistent;
    /**
     * Cleared when the result for request code 67890 arrives in onActivityResult.
     */
    public boolean permissionFlag = false;
    public boolean contextMenuOpen = false;
    /**
     * True while the banner's show or hide animator runs; showError and hideError both refuse to
     * start a new animation meanwhile.
     */
    private boolean errorViewAnimating;
    /**
     * Set as soon as the show animation starts and cleared only when the hide animation ends.
     */
    public boolean errorViewShowing;
    /**
     * Animation phase from 0 (hidden) to 100 (fully shown); the overshoot interpolator in
     * showError briefly pushes it above 100.
     */
    float errorViewCurrentPhase;
    /**
     * Last translation written by refreshErrorView, compared in showError to tell whether the
     * banner still sits where it was last placed.
     */
    float errorViewCurrentTranslation;
    /**
     * Created in onCreate on the thread that runs it, and used to post the delayed completion in
     * AlertViewUrlRequest.
     */
    Handler handler;
    View alertViewShadowWrapper;
    ViewGroup alertViewInnerContainer;
    TextView alertViewTitle;
    TextView alertViewSuperTitle;
    View alertViewSuperTitleDivider;
    TextView alertViewMessage;
    TDProgressSpinner alertViewSpinner;
    View alertViewShade;
    View alertView;
    /**
     * Becomes true when the slide-in animator ends or is cancelled, and false in
     * onAlertViewDismissComplete; showAlertView refuses a new alert while it is true, including
     * during a slide-out.
     */
    boolean alertViewShowing;
    TextView errorView;
    /**
     * Root layout whose height sets the banner's resting position in refreshErrorView; it must be
     * assigned before the first showError or hideError.
     */
    public ViewGroup activityRoot;
    /**
     * Default dismiss callback, stored when the slide-in starts; onAlertViewDismissComplete runs
     * it when the dismisser asks for it, then clears it.
     */
    AlertViewAction onAlertViewDismissedAction;
    /**
     * Same object as this, kept so anonymous inner classes can pass the activity as a Context.
     */
    private ActivityBase activityBase;
    /**
     * One-shot: set by setOnRequestPermissionResultCallback and cleared after its first delivery.
     */
    private RequestPermissionResultCallback requestPermissionResultCallback;
    private ActivityResultCallback activityResultCallback;
    public boolean keyboardOpen;
    /**
     * Animator for the current alert slide-in or slide-out; showAlertView and dismissAlertView
     * both cancel a running one before starting their own.
     */
    private ValueAnimator alertViewAnimator;

    /**
     * Sets up the helpers the SDK shares across activities, then the per-activity handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityBase = this;

        // Get Gardafen instance
        Gardafen.getInstance(this);

        // Create activity helper if needed
        if (ApiInstance.activityHelper == null) {
            // ApiInstance.activityHelper is static, so only the first activity created builds it
            // and later ones reuse it.
            ApiInstance.activityHelper = new ActivityHelper();
        }

        // Let tablet screens rotate with the sensor
        if (getResources().getBoolean(R.bool.isSmallTablet) || getResources().getBoolean(R.bool.isLargeTablet)) {
            // Phones keep whatever orientation the manifest sets; only the two tablet resource
            // flags switch to sensor-driven rotation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // The no-argument Handler binds to the looper of the calling thread, here the main thread
        // that runs onCreate.
        handler = new Handler();
    }

    /**
     * Registers a callback for the next onActivityResult; it is dropped after one delivery, so it
     * must be set again before each new result is expected.
     */
    public void setActivityResultCallback(ActivityResultCallback activityResultCallback) {
        this.activityResultCallback = activityResultCallback;
    }

    public void setOnRequestPermissionResultCallback(RequestPermissionResultCallback callback) {
        requestPermissionResultCallback = callback;
    }

    /**
     * Stays true from registration until onRequestPermissionsResult delivers and clears the
     * callback, so a request whose result never arrives keeps it true.
     */
    public boolean permissionRequestInProgress() {
        return requestPermissionResultCallback != null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results that arrive with no callback registered are ignored.
        if (requestPermissionResultCallback != null) {
            requestPermissionResultCallback.onPermissionRequestResult(requestCode, permissions, grantResults);
            requestPermissionResultCallback = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both branches hand the result to the pending callback once and then clear it; request
        // code 67890 also resets permissionFlag whether or not a callback is set, and hides the
        // soft keyboard only after a callback ran.
        switch (requestCode) {
            case 67890:
                permissionFlag = false;
                if (activityResultCallback != null) {
                    activityResultCallback.onActivityResult(requestCode, resultCode, intent);
                    activityResultCallback = null;
                    Misc.hideSoftKeyboard(this);
                }
                break;
            default:
                if (activityResultCallback != null) {
                    activityResultCallback.onActivityResult(requestCode, resultCode, intent);
                    activityResultCallback = null;
                }
        }
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Cancels the API's HUD task when one exists and is not already cancelled; dismissAlertView
     * calls this on every non-persistent dismissal.
     */
    public void cancelHudTask() {
        // The null and cancelled checks run on the calling thread; the new thread reads
        // ApiInstance.gardafenAPI.hudTask again when it runs.
        if (ApiInstance.gardafenAPI.hudTask != null && !(ApiInstance.gardafenAPI.hudTask.isCanceled())) {
            // Run in new thread in order to allow busy tasks to update the UI
            Thread hudCancelThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ApiInstance.gardafenAPI.hudTask.cancel();
                }
            }, "td__hudTask.cancel");
            hudCancelThread.start();
        }
    }

    /**
     * Reapplies the alert text fonts and lets each call-to-action button in the panel refresh
     * itself; setAlertView must have run first.
     */
    protected void alertViewConfigurationChanged() {
        TDFont.setFont(alertViewTitle, TDFonts.fieldHeaderFont());
        TDFont.setFont(alertViewSuperTitle, TDFonts.mediumFont());
        TDFont.setFont(alertViewMessage, TDFonts.fieldBodyFont());

        for (int i = 0; i < alertViewInnerContainer.getChildCount(); i++) {
            View view = alertViewInnerContainer.getChildAt(i);
            if (view instanceof CallToActionButton) {
                CallToActionButton b = (CallToActionButton)view;
                b.onConfigurationChanged();
            }
        }
    }

    /**
     * Binds the alert panel views by id; it must run after the content view holding them is set
     * and before any showAlertView, dismissAlertView or alertViewConfigurationChanged call.
     */
    protected void setAlertView() {
        alertView = findViewById(R.id.alert_view);
        // Taps on the outer alert view dismiss with actionTaken false, so the panel slides down
        // and the default onDismiss runs, unless the alert is persistent.
        alertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAlertView(false);
            }
        });
        alertViewShadowWrapper = findViewById(R.id.alert_view_shadow_wrapper);
        alertViewInnerContainer = (ViewGroup)findViewById(R.id.alert_view_inner_container);
        alertViewSuperTitle = (TextView)findViewById(R.id.alert_view_super_title);
        alertViewSuperTitleDivider = findViewById(R.id.alert_view_super_title_divider);
        alertViewTitle = (TextView)findViewById(R.id.alert_view_title);
        alertViewMessage = (TextView)findViewById(R.id.alert_view_message);
        alertViewSpinner = (TDProgressSpinner)findViewById(R.id.alert_view_spinner);
        alertViewShade = findViewById(R.id.alert_view_shade);
    }

    /**
     * Overload with no owning controller; clicked field actions then fall back to the navigation
     * controller's top controller.
     */
    public void showAlertView(String title, String superTitle, String message, String btnText, List<Field> fields, boolean shouldIncludeActivityIndicator, AlertViewAction onDismiss) {
        showAlertView(null, title, superTitle, message, btnText, fields, shouldIncludeActivityIndicator, onDismiss, false);
    }

    public void showAlertView(String title, String superTitle, String message, String btnText, List<Field> fields, boolean shouldIncludeActivityIndicator, AlertViewAction onDismiss, boolean persistent) {
        showAlertView(null, title, superTitle, message, btnText, fields, shouldIncludeActivityIndicator, onDismiss, persistent);
    }


    /**
     * Builds the alert panel from the given texts and fields and animates it in. A null or empty
     * superTitle, a null title and a null message hide their views; each field becomes a
     * call-to-action button, and a non-null btnText adds a closing button last. Apart from hiding
     * the error banner, the call does nothing while another alert is showing or the side menu is
     * open, dragged or animating, so alerts cannot be queued through it.
     */
    public void showAlertView(BaseViewController viewController, String title, String superTitle, String message, String btnText, List<Field> fields, boolean shouldIncludeActivityIndicator, AlertViewAction onDismiss, boolean persistent) { // additional logic for errors coming from URLRequests

        // Suppress error view
        hideError();

        // Return if alert view is already showing or the menu is open or moving
        if (alertViewShowing || menuHandler.menuIsDragged || menuHandler.menuIsAnimating || menuHandler.menuIsOpen) {
            return;
        }

        // Save alert view ID (its title) and persistence, for later comparison if needed
        this.alertViewID = title;
        this.alertViewPersistent = persistent;

        // Dismiss options dialog
        dismissOptionsDialog();

        // Kill previous alert view animator job
        if (alertViewAnimator != null && alertViewAnimator.isRunning()) {
            // Cancelling fires the animator's onAnimationEnd, so a slide-in cut short here still
            // marks the old alert as showing before the new content is set up.
            alertViewAnimator.cancel();
            alertViewAnimator = null;
        }

        // Remove any alert view buttons
        for (int i = 0; i < alertViewInnerContainer.getChildCount(); i++) {
            View view = alertViewInnerContainer.getChildAt(i);
            if (view instanceof CallToActionButton) {
                alertViewInnerContainer.removeView(view);
                i--;
            }
        }
        
        // INVISIBLE rather than GONE keeps the panel measured and laid out with its new content,
        // so the slide-in can read its height.
        alertView.setVisibility(View.INVISIBLE);
        if (superTitle != null && !(superTitle.isEmpty())) {
            alertViewSuperTitle.setText(superTitle);
            alertViewSuperTitle.setVisibility(View.VISIBLE);
            alertViewSuperTitleDivider.setVisibility(View.VISIBLE);
            TDFont.setFont(alertViewSuperTitle, TDFonts.fieldBodyFont().inBold());
        } else {
            alertViewSuperTitle.setVisibility(View.GONE);
            alertViewSuperTitleDivider.setVisibility(View.GONE);
        }
        
        if (title != null) {
            alertViewTitle.setText(title);
            alertViewTitle.setVisibility(View.VISIBLE);
            TDFont.setFont(alertViewTitle, TDFonts.fieldHeaderFont());
        } else {
            alertViewTitle.setVisibility(View.GONE);
        }

        if (message != null) {
            alertViewMessage.setText(message);
            alertViewMessage.setVisibility(View.VISIBLE);
            TDFont.setFont(alertViewMessage, TDFonts.fieldBodyFont());
        } else {
            alertViewMessage.setVisibility(View.GONE);
        }

        if (fields != null) {
            for (final Field field : fields) {
                // Each button is added before the field's listener is built, and a listener is
                // built only for fields that have none, so a reused field keeps the listener from
                // its first alert, including the controller captured then.
                alertViewInnerContainer.addView(new CallToActionButton(this, field, true));
                if (field.clickActionListener == null) { // instantiate
                    field.clickActionListener = new ClickActionListener() {
                        @Override
                        public void onFieldClicked(Field clickedField) {
                            // The controller is resolved at click time: the one passed to
                            // showAlertView, else the navigation controller's top controller, else
                            // null.
                            BaseViewController controller = viewController;

                            if (controller == null && navigationController != null) { // if initial viewcontroller is nil and navigationController is not
                                controller = navigationController.getTopController(); // use visible viewcontroller
                            }

                            // An action of type "url" is posted through AlertViewUrlRequest, which
                            // handles the dismissal in its onPostExecute; any other field,
                            // including one with no action, slides the panel up and passes the
                            // action to the controller once the panel is hidden.
                            if (field.action != null && field.action.type.equals("url")) {
                                new AlertViewUrlRequest(controller, field).execute(); // handle as URL request
                            }
                            else { // handle as action
                                final BaseViewController fCompletionVC = controller;
                                // actionTaken true slides the panel upward, and this overload also
                                // applies the stored default onDismiss.
                                dismissAlertView(true, new AlertViewAction() {

                                    @Override
                                    public void onAlertViewDismissed() {
                                        // Runs after onAlertViewDismissComplete has hidden the
                                        // panel; with no action or no controller the click only
                                        // dismisses.
                                        if (field.action != null && fCompletionVC != null) {
                                            fCompletionVC.handleAction(field.action, null);
                                        }
                                    }
                                });
                            }
                        }
                    };
                }
            }
        }

        // Add close button
        if (btnText != null) {
            Field f = new Field();
            f.title = btnText;
            // The closing button's color follows the spinner flag: purple when the alert shows a
            // spinner, gray otherwise.
            if (shouldIncludeActivityIndicator) {
                f.color = "purple";
            } else {
                f.color = "gray";
            }
            f.image = "icn-close-white";

            // dismissAlertView(false) slides the panel down and runs the stored default action at
            // the end of the animation; onDismiss is also called here right away.
            f.clickActionListener = new ClickActionListener() { // instantiate
                @Override
                public void onFieldClicked(Field field) {
                    dismissAlertView(false);
                    if (onDismiss != null) {
                        onDismiss.onAlertViewDismissed();
                    }
                }
            };

            alertViewInnerContainer.addView(new CallToActionButton(this, f, true));
        }

        // Show spinner if needed
        if (shouldIncludeActivityIndicator) {
            alertViewSpinner.setVisibility(View.VISIBLE);
        } else {
            alertViewSpinner.setVisibility(View.GONE);
        }

        // Wait for next layout pass before animating alert view
        alertViewShadowWrapper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                alertViewShadowWrapper.removeOnLayoutChangeListener(this);

                alertView.setVisibility(View.VISIBLE);
                alertViewShade.setVisibility(View.VISIBLE);
                // A hardware layer is used only while animating and is dropped again in
                // onAnimationEnd.
                alertViewShadowWrapper.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // Slides from one panel height below the resting spot up to 0 while the shade
                // fades in with the animation fraction; for a 600 px panel the wrapper starts at
                // translationY 600, and the overshoot interpolator carries it slightly past 0
                // before it settles.
                alertViewAnimator = ValueAnimator.ofFloat(alertView.getHeight(), 0);
                alertViewAnimator.setInterpolator(new OvershootInterpolator(0.75f));
                alertViewAnimator.setDuration(ALERT_VIEW_ANIM_DURATION);
                alertViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        alertViewShadowWrapper.setTranslationY((float)animation.getAnimatedValue());
                        alertViewShade.setAlpha(animation.getAnimatedFraction());
                    }
                });
                alertViewAnimator.start();

                // The default dismiss action is stored only here, when the slide-in starts, and
                // replaces any earlier one.
                onAlertViewDismissedAction = onDismiss;

                alertViewAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {}

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        alertViewShadowWrapper.setLayerType(View.LAYER_TYPE_NONE, null);
                        // Set only here, so dismissAlertView treats the alert as shown once this
                        // slide-in has ended or been cancelled.
                        alertViewShowing = true;

                        // With TalkBack on, focus goes to the title when it is visible, otherwise
                        // to the whole alert view.
                        if (ApiInstance.isTalkbackEnabled()) {
                            if (alertViewTitle != null && alertViewTitle.getVisibility() == View.VISIBLE) {
                                alertViewTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            } else {
                                alertView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {}

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                });
            }
        });
    }

    /**
     * Empty hook called by dispatchTouchEvent on every touch-up; subclasses override it to react
     * to user activity.
     */
    public void activityDetected() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event other than ACTION_UP, including ACTION_DOWN, ACTION_MOVE and ACTION_CANCEL,
        // marks the user as interacting.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            userIsInteracting = false;
            activityDetected();
        } else {
            userIsInteracting = true;
        }

        // When ApiInstance.userInteractionEnabled is false the event reaches no view and is
        // reported as unhandled, but the flag and activityDetected above have already been
        // updated.
        return (ApiInstance.userInteractionEnabled) ? super.dispatchTouchEvent(event) : false;
    }

    /**
     * Every overload calls the four-argument form; this one applies the stored default action,
     * passes no extra action and animates.
     */
    public void dismissAlertView(boolean actionTaken) {
        dismissAlertView(actionTaken, true, null, true); // Default onDismiss application same as outside-tapping
    }

    public void dismissAlertView(boolean actionTaken, boolean shouldApplyDefaultOnDismissedAction) {
        dismissAlertView(actionTaken, shouldApplyDefaultOnDismissedAction, null, true);
    }

    /**
     * Runs actionAction first and then the stored default action, once the panel is hidden.
     */
    public void dismissAlertView(boolean actionTaken, AlertViewAction actionAction) {
        dismissAlertView(actionTaken, true, actionAction, true);
    }

    /**
     * Hides the alert and runs its callbacks. actionTaken sets the direction, upward when true and
     * downward when false; shouldApplyDefaultOnDismissedAction decides whether the onDismiss given
     * to showAlertView runs; action runs before it; shouldAnimate false hides the panel at once. A
     * persistent alert returns before anything is touched; every other call clears alertViewID and
     * cancels a pending HUD task.
     */
    public void dismissAlertView(boolean actionTaken, boolean shouldApplyDefaultOnDismissedAction, AlertViewAction action, boolean shouldAnimate) {
        // Don't dismiss alert view if flagged as persistent
        if (alertViewPersistent) {
            return;
        }

        // Remove tracking data for this alert view
        alertViewID = null;

        // Stop the HUD job if it's running
        cancelHudTask();

        // Kill previous alert view animator job
        if (alertViewAnimator != null && alertViewAnimator.isRunning()) {
            // Cancelling fires the animator's onAnimationEnd: a slide-in cut short marks the alert
            // as showing, so this call goes on to slide it out, and a slide-out cut short finishes
            // its own dismissal first, so this call then only runs its action.
            alertViewAnimator.cancel();
            alertViewAnimator = null;
        }

        // With no alert shown, only the passed action runs; the stored default action is neither
        // run nor cleared.
        if (!alertViewShowing) {
            if (action != null) {
                action.onAlertViewDismissed();
            }
            return;
        }

        alertViewShadowWrapper.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Example: a 500 px panel slides to +500 (down) when no action was taken and to -500 (up)
        // when one was.
        float amount = alertView.getHeight();
        if (actionTaken) {
            amount *= -1;
        }
        // Without animation, onAlertViewDismissComplete drops the hardware layer set above at
        // once.
        if (!shouldAnimate) {
            onAlertViewDismissComplete(action, shouldApplyDefaultOnDismissedAction);
            return;
        }
        alertViewAnimator = ValueAnimator.ofFloat(0, amount);
        // AnticipateInterpolator first pulls the panel slightly the opposite way before it leaves;
        // the shade alpha falls as the fraction rises.
        alertViewAnimator.setInterpolator(new AnticipateInterpolator(0.75f));
        alertViewAnimator.setDuration(ALERT_VIEW_ANIM_DURATION);
        alertViewAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                alertViewShadowWrapper.setTranslationY((float)animation.getAnimatedValue());
                alertViewShade.setAlpha(1 - animation.getAnimatedFraction());
            }
        });
        alertViewAnimator.start();
        alertViewAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                onAlertViewDismissComplete(action, shouldApplyDefaultOnDismissedAction);
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
    }

    /**
     * Final step of each dismissal of a shown alert: resets the layer and visibility, runs the
     * explicit action, then the stored default one if requested, and clears the stored one in
     * every case so it cannot run twice for the same alert.
     */
    private void onAlertViewDismissComplete(AlertViewAction action, boolean shouldApplyDefaultOnDismissedAction) {
        alertViewShadowWrapper.setLayerType(View.LAYER_TYPE_NONE, null);
        alertViewShowing = false;
        alertView.setVisibility(View.GONE);
        alertViewShade.setVisibility(View.GONE);

        if (action != null) {
            action.onAlertViewDismissed();
        }

        if (shouldApplyDefaultOnDismissedAction) {
            if (onAlertViewDismissedAction != null) {
                onAlertViewDismissedAction.onAlertViewDismissed();
            }
        }

        onAlertViewDismissedAction = null;
    }

    /**
     * Reports the message to the SDK error listener and slides the yellow banner up from the
     * bottom of activityRoot.
     */
    public void showError(String s) {
        // The listener hears every call, including the ones the checks below then drop without
        // showing anything.
        if (Gardafen.getErrorEventListener() != null) {
            Gardafen.getErrorEventListener().onError(s, Gardafen.isLoggedIn());
        }

        // Don't allow more than one error view at a time
        if (errorViewAnimating) {
            return;
        }

        // If an error view is already fully showing, don't replace it
        if (errorViewShowing && errorView.getTranslationY() == errorViewCurrentTranslation) {
            return;
        }

        // If string passed in is empty, don't show error view
        if (s.isEmpty()) {
            return;
        }

        // Refresh error view content
        errorView.setText(s);
        errorView.setVisibility(View.VISIBLE);
        errorView.setBackgroundColor(ColorUtils.errorYellowColor(activityBase));

        // Must follow setText above: when the message contains the display phone, the plain text
        // is replaced with a styled, clickable span.
        setPhonesClickableInError(errorView, s);

        // The phase runs from 0 to 100 over 250 ms; OvershootInterpolator with tension 1 passes
        // 100 near the end and then returns to it.
        ValueAnimator animator = ValueAnimator.ofFloat(0, 100);
        animator.setInterpolator(new OvershootInterpolator(1));
        animator.setDuration(ERROR_VIEW_ANIM_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                errorViewCurrentPhase = (float)animator.getAnimatedValue();
                refreshErrorView();
            }
        });
        animator.start();
        // The flags are raised right after start, so any later showError or hideError call is
        // refused until the end listener clears errorViewAnimating.
        errorViewAnimating = true;
        errorViewShowing = true;
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                errorViewAnimating = false;
                // TalkBack focus moves to the banner once it has settled.
                errorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });

        // Content descriptions are skipped during automated testing; otherwise talkbackError, when
        // set, replaces the visible text and is used up.
        if (!ApiInstance.isAutomatedTesting) {
            if (talkbackError != null && !talkbackError.isEmpty()) {
                errorView.setContentDescription("Error " + talkbackError + ". Double tap to dismiss.");
                talkbackError = null;
            } else {
                errorView.setContentDescription("Error " + s + ". Double tap to dismiss.");
            }
        }
    }

    /**
     * Turns errorViewCurrentPhase into a translation measured from the top of activityRoot.
     * Example: root 1000 px, banner 80 px and an overshoot dimension of 12 px give multiplier 0.8;
     * phase 0 yields 1000 - 80 + 12 + 80 = 1012, below the root's bottom, and phase 100 yields
     * 932, which leaves 12 px of the banner below the bottom edge, so a phase up to 115 still
     * keeps the banner's bottom at or below that edge.
     */
    void refreshErrorView() {
        // Offset error view position by the expected position less the distance between the top and bottom (in px)
        float multiplier = (float)errorView.getHeight() / 100;
        errorViewCurrentTranslation = activityRoot.getHeight() - errorView.getHeight() + pixDimen(R.dimen.gardafen_error_view_overshoot) + multiplier * (100 - errorViewCurrentPhase);
        errorView.setTranslationY(errorViewCurrentTranslation);
    }

    /**
     * Slides the banner back down over 250 ms; does nothing while a banner animation runs or when
     * no banner is showing, so a hide requested during the slide-in is ignored.
     */
    public void hideError() {
        if (errorViewAnimating || !errorViewShowing) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(100, 0);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(ERROR_VIEW_ANIM_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                errorViewCurrentPhase = (float)animator.getAnimatedValue();
                refreshErrorView();
            }
        });
        animator.start();
        errorViewAnimating = true;
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                errorViewAnimating = false;
                // Only now is the banner treated as gone, so showError can show a new one.
                errorViewShowing = false;

                talkbackError = null;
                errorView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
    }

    /**
     * Turns the first occurrence of the display phone number in the message into a colored,
     * clickable span that opens a call action through the main activity's top controller. Example:
     * message "Call 1234 today" with phone "1234" gives startPhone 5 and endPhone 9.
     */
    private void setPhonesClickableInError(TextView errorView, String message) {
        if (errorView == null || message == null || message.isEmpty()) {
            return;
        }
        // The phone comes from the shared ApiInstance.activityHelper that onCreate creates when it
        // is missing.
        final String phone = ApiInstance.activityHelper.getDisplayPhone();

        if (message.contains(phone)) {
            final SpannableStringBuilder sb = new SpannableStringBuilder(message);
            // Create a span that will intercept the click
            BoldClickableSpan clickSpan = new BoldClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The click goes through MainActivity.mainActivity, not this activity, so it
                    // needs that static field and its navigation controller in place.
                    MainActivity.mainActivity.navigationController.getTopController().openUrl("http://gardafen/action/call/" + phone);
                }
            };

            int startPhone = -1;
            int endPhone = 0;

            if (message.contains(phone)) {
                // indexOf finds only the first occurrence; later repeats of the number stay plain
                // text.
                startPhone = sb.toString().indexOf(phone);
                endPhone = startPhone + phone.length();
            }
            // Apply spans
            sb.setSpan(clickSpan, startPhone, endPhone, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(getApplicationContext().getResources().getColor(R.color.webview_button_color)), startPhone, endPhone, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            errorView.setText(sb);
            // LinkMovementMethod routes taps on the TextView to the clickable spans in its text.
            errorView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Callback run after the alert panel is hidden, either as the stored default from
     * showAlertView or as the explicit action passed to dismissAlertView.
     */
    public interface AlertViewAction {
        public void onAlertViewDismissed();
    }

    /**
     * Cancels the pending timeout and warning alarms; the intent fields themselves are kept.
     */
    public void stopAllTimers() {
        if (timeOutIntent != null) {
            alarmManager.cancel(timeOutIntent);
        }
        if (warningIntent != null) {
            alarmManager.cancel(warningIntent);
        }
    }

    /**
     * Posts a field's URL action in the background while its button shows a spinner, then
     * dismisses the alert and reports the outcome to the controller. The Pair's first value is the
     * success flag; its second is a URLResponse on success or an Error on failure.
     */
    public class AlertViewUrlRequest extends AsyncTask<String, Void, Pair<Boolean, ?>> {

        private Field field;
        private BaseViewController vc;

        public AlertViewUrlRequest(BaseViewController viewController, Field requestField) {
            field = requestField;
            vc = viewController;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (field.view != null && field.view instanceof CallToActionButton) {
                CallToActionButton b = (CallToActionButton)field.view;
                b.startActivityIndicatorView();
            }
        }

        @Override
        protected Pair<Boolean, ?> doInBackground(String... args) {
            // field.action is non-null here because the click path starts this task only for an
            // action of type url.
            Thread.currentThread().setName("td__AlertViewUrlRequest_" + field.action.value);

            HashMap<String, Object> params = null;
            try {
                // If the logged_in_member_id is not included in the parameters, add it here
                if (ApiInstance.currentUser != null && field.action.data != null && !field.action.data.has("logged_in_member_id")) {
                    field.action.data.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                }

                // If the put or the conversion throws JSONException, params stays null and the
                // call is still made.
                params = JSON.toMap(field.action.data);
            } catch (JSONException e) {}

            Pair<Boolean, ?> result = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, field.action.value, params, true);
            // On success the raw JSONObject is wrapped in a URLResponse bound to this activity; a
            // failure pair is passed through unchanged.
            if (result.first) {
                return new Pair<Boolean, URLResponse>(true, new URLResponse(activityBase, (JSONObject)result.second));
            } else {
                return result;
            }
        }

        @Override
        protected void onPostExecute(final Pair<Boolean, ?> response) {
            super.onPostExecute(response);

            if (field.view != null && field.view instanceof CallToActionButton) {
                CallToActionButton b = (CallToActionButton)field.view;
                b.stopActivityIndicatorView();
            }

            // Success slides the panel up and failure slides it down; both paths run the stored
            // default onDismiss.
            dismissAlertView(response.first);

            if (vc == null) {
                return;
            }

            // The 300 ms delay equals ALERT_VIEW_ANIM_DURATION, so the controller hears the
            // outcome about when the slide-out finishes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (response.first) {
                        vc.actionSuccessCompletion((URLResponse) response.second);
                    } else {
                        vc.actionFailureCompletion((com.gardafen.members.sdk.api.Error) response.second);
                    }
                }
            }, 300);
        }
    }

    /**
     * Converts a dimension resource to whole pixels for the current display density.
     */
    public int pixDimen(int dimenRes) {
        return getResources().getDimensionPixelSize(dimenRes);
    }

    public String getBuildVersionName(Context context) {
        return context.getString(R.string.APP_VERSION);
    }

    public String getBuildVersionCode() {
        return "";
    }

    /**
     * Each call builds a new dialog and replaces optionsDialog, so dismissOptionsDialog can reach
     * only the latest one.
     */
    public Dialog createOptionsDialog() {
        optionsDialog = new Dialog(this, R.style.dialog);
        optionsDialog.setContentView(R.layout.gardafen_dialog_single_choice);
        return optionsDialog;
    }

    public void dismissOptionsDialog() {
        if (optionsDialog != null) {
            optionsDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        new DateTime();
    }

    public void onKeyboardHidden(){}

    /**
     * Routes a push payload to the main activity. A non-zero push_notification_id is marked as
     * opened, the notification text is copied into message_text when that key is absent, and
     * should_show_alert equal to 1 sends the payload as a pushAlert unless mobile_url is
     * screens/one_click_video, which goes straight to its action.
     */
    public void processPushMessage(String content, JSONObject extraData) {
        if (extraData == null) {
            return;
        }
        // optInt returns 0 when the key is missing or not numeric, so 0 means there is nothing to
        // mark.
        int pushNotificationID = extraData.optInt("push_notification_id");
        if (pushNotificationID != 0 && ApiInstance.activityHelper != null) {
            ApiInstance.activityHelper.markPushNotificationOpened(pushNotificationID);
        }

        // The payload object is modified in place before it is passed on.
        if (!extraData.has("message_text")) {
            if (content != null && !content.isEmpty()) {
                try {
                    extraData.put("message_text", content);
                } catch (JSONException e) {}
            }
        }
        String action = extraData.optString("action");

        Logger.TDLogW(this, "processPushMessage, notification id: " + pushNotificationID + ", action: " + action + ", " + extraData.toString());

        String shouldShowAlertViewKey = extraData.optString("should_show_alert");
        // Example: should_show_alert "1" with action "open" is handled as pushAlert; the same
        // payload with mobile_url "screens/one_click_video" is handled as open. Both matches
        // ignore case.
        boolean shouldShowAlertView = (shouldShowAlertViewKey != null && shouldShowAlertViewKey.equalsIgnoreCase("1"));
        String mobileURL = extraData.optString("mobile_url");

        if (shouldShowAlertView && !(mobileURL != null && mobileURL.equalsIgnoreCase("screens/one_click_video"))) {
            MainActivity.mainActivity.handleNotificationAction("pushAlert", extraData, true);
        } else {
            MainActivity.mainActivity.handleNotificationAction(action, extraData, true); // Perform action in main activity
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        contextMenuOpen = false;
    }

    public boolean isAlertViewShowing() {
        return alertViewShowing;
    }

    /**
     * Maps a controller's simple class name to a new instance of that class. Matching is exact and
     * case-sensitive, the first equal name wins, each call creates a new object, and
     * controllerName must not be null because equals is called on it.
     */
    public BaseViewController getControllerForName(String controllerName) {

        // A newly added controller can be reached by name only once a branch for it is added here.
        if (controllerName.equals(LoginViewController.class.getSimpleName())) {
            return (new LoginViewController());
        }
        if (controllerName.equals(HaveCodeViewController.class.getSimpleName())) {
            return (new HaveCodeViewController());
        }
        if (controllerName.equals(EmployerSearchViewController.class.getSimpleName())) {
            return (new EmployerSearchViewController());
        }
        if (controllerName.equals(MedicalHistoryViewController.class.getSimpleName())) {
            return (new MedicalHistoryViewController());
        }
        if (controllerName.equals(AllSetViewController.class.getSimpleName())) {
            return (new AllSetViewController());
        }
        if (controllerName.equals(PinScreenViewController.class.getSimpleName())) {
            return (new PinScreenViewController());
        }
        if (controllerName.equals(ConsultSearchViewController.class.getSimpleName())) {
            return (new ConsultSearchViewController());
        }
        if (controllerName.equals(CreditCardController.class.getSimpleName())) {
            return (new CreditCardController());
        }
        if (controllerName.equals(MyGardafenViewController.class.getSimpleName())) {
            return (new MyGardafenViewController());
        }
        if (controllerName.equals(UpcomingConsultViewController.class.getSimpleName())) {
            return (new UpcomingConsultViewController());
        }
        if (controllerName.equals(SettingsLandingViewController.class.getSimpleName())) {
            return (new SettingsLandingViewController());
        }
        if (controllerName.equals(PaymentScreenViewController.class.getSimpleName())) {
            return (new PaymentScreenViewController());
        }
        if (controllerName.equals(DoctorsListViewController.class.getSimpleName())) {
            return (new DoctorsListViewController());
        }
        if (controllerName.equals(DoctorDetailViewController.class.getSimpleName())) {
            return (new DoctorDetailViewController());
        }
        if (controllerName.equals(DoctorEditViewController.class.getSimpleName())) {
            return (new DoctorEditViewController());
        }
        if (controllerName.equals(PharmacyListViewController.class.getSimpleName())) {
            return (new PharmacyListViewController());
        }
        if (controllerName.equals(PharmacySearchViewController.class.getSimpleName())) {
            return (new PharmacySearchViewController());
        }
        if (controllerName.equals(DoctorNewViewController.class.getSimpleName())) {
            return (new DoctorNewViewController());
        }
        if (controllerName.equals(ConsultationListViewController.class.getSimpleName())) {
            return (new ConsultationListViewController());
        }
        if (controllerName.equals(ConsultationDetailViewController.class.getSimpleName())) {
            return (new ConsultationDetailViewController());
        }
        if (controllerName.equals(PharmacyDetailViewController.class.getSimpleName())) {
            return (new PharmacyDetailViewController());
        }
        if (controllerName.equals(ManualPharmacyViewController.class.getSimpleName())) {
            return (new ManualPharmacyViewController());
        }
        if (controllerName.equals(ConsultationImagesPcp.class.getSimpleName())) {
            return (new ConsultationImagesPcp());
        }
        if (controllerName.equals(PhotoModalViewController.class.getSimpleName())) {
            return (new PhotoModalViewController());
        }
        if (controllerName.equals(ConsultationScheduleViewController.class.getSimpleName())) {
            return (new ConsultationScheduleViewController());
        }
        if (controllerName.equals(ConsultationConfirmationViewController.class.getSimpleName())) {
            return (new ConsultationConfirmationViewController());
        }
        if (controllerName.equals(SearchMedicationViewController.class.getSimpleName())) {
            return (new SearchMedicationViewController());
        }
        if (controllerName.equals(AddMedicationViewController.class.getSimpleName())) {
            return (new AddMedicationViewController());
        }
        if (controllerName.equals(AddAllergyViewController.class.getSimpleName())) {
            return (new AddAllergyViewController());
        }
        if (controllerName.equals(SearchAllergyViewController.class.getSimpleName())) {
            return (new SearchAllergyViewController());
        }
        if (controllerName.equals(ImagesListViewController.class.getSimpleName())) {
            return (new ImagesListViewController());
        }
        if (controllerName.equals(HelpCenterSettingsViewController.class.getSimpleName())) {
            return (new HelpCenterSettingsViewController());
        }
        if (controllerName.equals(AccountBillingEditViewController.class.getSimpleName())) {
            return (new AccountBillingEditViewController());
        }
        if (controllerName.equals(PinTouchIDSettingsViewController.class.getSimpleName())) {
            return (new PinTouchIDSettingsViewController());
        }
        if (controllerName.equals(DoctorsListEHRViewController.class.getSimpleName())) {
            return (new DoctorsListEHRViewController());
        }
        if (controllerName.equals(AccountProfileEditViewController.class.getSimpleName())) {
            return (new AccountProfileEditViewController());
        }
        if (controllerName.equals(AccountSecurityEditViewController.class.getSimpleName())) {
            return (new AccountSecurityEditViewController());
        }
        if (controllerName.equals(AccountContactPreferencesViewController.class.getSimpleName())) {
            return (new AccountContactPreferencesViewController());
        }
        if (controllerName.equals(AccountEmergencyContactEditViewController.class.getSimpleName())) {
            return (new AccountEmergencyContactEditViewController());
        }
        if (controllerName.equals(NewPharmacyViewController.class.getSimpleName())) {
            return (new NewPharmacyViewController());
        }
        if (controllerName.equals(AuthorizedConsentersListViewController.class.getSimpleName())) {
            return (new AuthorizedConsentersListViewController());
        }
        if (controllerName.equals(AuthorizedConsenterEditViewController.class.getSimpleName())) {
            return (new AuthorizedConsenterEditViewController());
        }
        if (controllerName.equals(AuthorizedConsenterNewViewController.class.getSimpleName())) {
            return (new AuthorizedConsenterNewViewController());
        }
        if (controllerName.equals(MessageCenterListViewController.class.getSimpleName())) {
            return (new MessageCenterListViewController());
        }
        if (controllerName.equals(MessageCenterDetailViewController.class.getSimpleName())) {
            return (new MessageCenterDetailViewController());
        }
        if (controllerName.equals(MessageCenterReplyViewController.class.getSimpleName())) {
            return (new MessageCenterReplyViewController());
        }
        if (controllerName.equals(MapViewController.class.getSimpleName())) {
            return (new MapViewController());
        }
        if (controllerName.equals(VideoRoomViewController.class.getSimpleName())) {
            return (new VideoRoomViewController());
        }
        if (controllerName.equals(ConsultationDermIntakeViewController.class.getSimpleName())) {
            return (new ConsultationDermIntakeViewController());
        }
        if (controllerName.equals(SearchTreatmentViewController.class.getSimpleName())) {
            return (new SearchTreatmentViewController());
        }
        if (controllerName.equals(AddTreatmentViewController.class.getSimpleName())) {
            return (new AddTreatmentViewController());
        }
        if (controllerName.equals(ConsultationSuccessViewController.class.getSimpleName())) {
            return (new ConsultationSuccessViewController());
        }
        if (controllerName.equals(ProviderListViewController.class.getSimpleName())) {
            return (new ProviderListViewController());
        }
        if (controllerName.equals(NewProviderListViewController.class.getSimpleName())) {
            return (new NewProviderListViewController());
        }
        if (controllerName.equals(FilterViewController.class.getSimpleName())) {
            return (new FilterViewController());
        }
        if (controllerName.equals(DetailViewController.class.getSimpleName())) {
            return (new DetailViewController());
        }
        if (controllerName.equals(PharmacyMapViewController.class.getSimpleName())) {
            return (new PharmacyMapViewController());
        }
        if (controllerName.equals(PharmacyMapDetailViewController.class.getSimpleName())) {
            return (new PharmacyMapDetailViewController());
        }
        if (controllerName.equals(ConsultationBhScheduleViewController.class.getSimpleName())) {
            return (new ConsultationBhScheduleViewController());
        }
        if (controllerName.equals(ConsultationContactInfo.class.getSimpleName())) {
            return (new ConsultationContactInfo());
        }
        if (controllerName.equals(ListViewController.class.getSimpleName())) {
            return (new ListViewController());
        }
        if (controllerName.equals(ImageUploadInfoViewController.class.getSimpleName())) {
            return (new ImageUploadInfoViewController());
        }
        if (controllerName.equals(KinsaViewController.class.getSimpleName())) {
            return (new KinsaViewController());
        }
        if (controllerName.equals(BhIntakeViewController.class.getSimpleName())) {
            return (new BhIntakeViewController());
        }
        if (controllerName.equals(ActivationAccountViewController.class.getSimpleName())) {
            return (new ActivationAccountViewController());
        }

        if (controllerName.equals(AccountInvoicesListViewController.class.getSimpleName())) {
            return (new AccountInvoicesListViewController());
        }
        if (controllerName.equals(LocationNotificationsViewController.class.getSimpleName())) {
            return (new LocationNotificationsViewController());
        }
        if (controllerName.equals(SwitchServerViewController.class.getSimpleName())) {
            return (new SwitchServerViewController());
        }
        if (controllerName.equals(MenuViewController.class.getSimpleName())) {
            return (new MenuViewController());
        }
        if (controllerName.equals(CaseDetailsViewController.class.getSimpleName())) {
            return (new CaseDetailsViewController());
        }
        if (controllerName.equals(SectionedListViewController.class.getSimpleName())) {
            return (new SectionedListViewController());
        }

        // An unmatched name yields a plain BaseViewController rather than null.
        return (new BaseViewController());
    }
}
