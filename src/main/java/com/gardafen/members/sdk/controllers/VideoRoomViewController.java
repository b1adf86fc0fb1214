/*
 * Runs a video consultation screen on top of a waiting room. Once permissions are granted, it
 * connects a video session, publishes the local camera as a draggable preview and subscribes to
 * remote streams. It also runs a polling service whose broadcasts update the waiting-room status
 * text and end the call when the consult is completed or cancelled. A fan of circular control
 * buttons (hang up, switch camera, upload, help, mute) is laid out on an arc around the preview
 * and animated in and out. The session, publisher, subscriber collections and `videoLogger` are
 * shared by the listeners. Both `stopOnError` and `disconnectSession` tear them down and clear
 * `activity.videoRoomViewController`, so an instance is not reused after either runs.
 */
package com.gardafen.members.sdk.controllers;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.FlexibleCameraCapturer;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.PublisherViewVideoRenderer;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.utils.VideoLogger;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CustomCarousel;
import com.gardafen.members.sdk.views.ShadowedCircleButton;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lifecycle order: `onStart` resolves the consult and checks permissions, then `startVideoChat`
 * connects. `onConnected` leads to `setUpPublisher`, the renderer's runnable calls
 * `revealVideoChat`, and that builds the buttons and later the waiting room. Fields such as
 * `consultId`, `width`, `height`, `mainAct`, `activity` and `screenData` come from the superclass.
 */
public final class VideoRoomViewController extends UpcomingConsultViewController {

    /**
     * Camera source handed to the publisher. It is kept so the switch button can cycle cameras and
     * the pause/resume hooks can release and re-init it.
     */
    private FlexibleCameraCapturer cameraCapturer;

    private FrameLayout videoRoomContainer;
    private FrameLayout subscribersContainer;
    private FrameLayout mainContainer;
    private LinearLayout waitingRoomContainer;
    private ShadowedCircleButton buttonHangup;
    private ShadowedCircleButton buttonMute;
    /**
     * Custom renderer of the local preview. It owns the preview size, the hidden/shown state of
     * the control buttons, and the drag handling.
     */
    private PublisherViewVideoRenderer publisherViewRenderer;
    /**
     * Set only when a pause released the camera, so that resume re-initialises the camera just in
     * that case.
     */
    private boolean is_activity_paused;
    /**
     * Status label created in `setUpWaitingRoom` from the "consultStateText" field. It stays null
     * until then, and the broadcast receiver skips text updates while it is null.
     */
    private TextView waitingRoomStatus;

    /**
     * Credentials read from the consult's video auth details in `onStart`. The api key, session id
     * and token must all be non-empty or the call stops. The JWT is only passed to `VideoLogger`.
     */
    private String tokboxApiKey;
    private String tokboxSessionId;
    private String tokboxToken;
    private String conferenceJWT;

    /**
     * True from `onStart` until the reveal animation ends or a teardown finishes.
     */
    public boolean isLoading;

    private Session mSession;
    private Publisher mPublisher;
    /**
     * Subscribers in arrival order, plus a map from each stream to its subscriber, so that
     * `onStreamDropped` can find the subscriber to remove.
     */
    private ArrayList<Subscriber> mSubscribers = new ArrayList<>();
    private HashMap<Stream, Subscriber> mSubscriberStreams = new HashMap<>();
    /**
     * Control buttons in the order they are created. Their index drives their angular position on
     * the arc, so hang-up is placed first and mute last.
     */
    private ArrayList<ShadowedCircleButton> buttonsArray = new ArrayList<>();

    /**
     * Current microphone state. It is applied when the publisher is created and flipped together
     * with the publisher by the mute button.
     */
    private boolean publishAudio = true;

    /**
     * Screen point where the publisher reveal starts. It stays {0, 0} unless `sender` is a
     * `CallToActionButton`, whose spinner centre is used instead.
     */
    private float[] launchButtonLocation = new float[]{0, 0};

    /**
     * Radius of the button arc in dp, converted with `ApiInstance.density`. At density 2 it is 240
     * px. `buttonsAddGap` is the extra radius added while buttons animate to hidden: 30 px at
     * density 2.
     */
    private float buttonsDistanceDp = 120;
    private float buttonsAddGap = 15;

    private CustomCarousel waitingRoomCarousel;
    private Screen waitingRoomScreen;
    private Screen screenImageUpload;
    private Screen screenHelp;

    /**
     * Name of the modal screen that caused the SDK header to be shown. Hiding the header on a
     * modal dismissal only proceeds when names match or either side is null.
     */
    private String modalScreenNameShowing;

    /**
     * Colour name used for button icon tints and the confirmation dialog. It is replaced by the
     * waiting-room screen's `barColor` when that is non-empty.
     */
    private String waitingRoomColor = "purple";

    private VideoLogger videoLogger;

    /**
     * Becomes true on the first tap, drag or button press. After that, carousel scrolling no
     * longer auto-hides the control buttons.
     */
    private boolean userStartedInteraction;

    /**
     * View that launched the call. Its activity indicator is started while connecting and stopped
     * on success or error.
     */
    public IndicatorViewActions sender;

    /**
     * Animation lengths in milliseconds: the white fade-in and button fly-in on reveal, show/hide
     * of the buttons, and the fade-out on disconnect.
     */
    public static final int ANIM_DURATION_CHAT_REVEAL = 950;
    public static final int ANIM_DURATION_BUTTONS_STATE_TRANSITIONS = 300;
    public static final int ANIM_DURATION_CHAT_CLOSE = 400;

    /**
     * Receives local broadcasts from the polling service, registered under "consult_status_intent"
     * in `setWaitingRoomPollingService`.
     */
    private BroadcastReceiver consultStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                Bundle bundle = intent.getExtras();
                String caseStatusDescription = bundle.getString("status_text");
                int consultationId = bundle.getInt("consultation_id");
                String caseStatus = bundle.getString("consult_status");

                // Broadcasts for any other consultation are ignored, so a stale poll cannot change
                // this room.
                if (consultationId != consultId) {
                    return;
                }
                // The status preference is saved only together with a text update, so nothing is
                // stored before the waiting room view exists.
                if(caseStatusDescription != null && waitingRoomStatus != null){
                    waitingRoomStatus.setText(caseStatusDescription);
                    waitingRoomStatus.setContentDescription(caseStatusDescription);
                    ApiInstance.setPref("pref_consult_status", caseStatus);
                }

                if(caseStatus != null){
                    // A terminal status, matched case-insensitively, closes the room without a
                    // callback. For example, "completed" leads to `disconnectSession(null)`.
                    if(caseStatus.equalsIgnoreCase("Completed") || caseStatus.equalsIgnoreCase("Cancelled")){
                        disconnectSession(null);
                    }
                }
            }
        }
    };

    /**
     * Runs `onSuccess` once camera and microphone access is available, or `onFailure` once a
     * request is denied. If another permission request is already in progress, neither runnable
     * runs.
     */
    private void checkPermissions(final Runnable onSuccess, final Runnable onFailure) {
        // if it's >= Android M(api 23) make sure user grants required permissions if required
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // if it's < Android M(api 23) doesn't matter if permissions are not granted in the manifest.
            // they are granted by the play store at installation time
            onSuccess.run();
        } else {
            // On API 23 and above, a granted permission means success at once with no dialog.
            if(hasVideoPermission()){
                onSuccess.run();
            }else{
                if(!mainAct.permissionRequestInProgress()){
                    // The callback is replaced for each request. It reacts only to request code
                    // 56789, the same code passed to `requestPermissions` below. Any single denied
                    // entry fails the whole request. An empty result array leaves `allGranted`
                    // true.
                    mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
                        @Override
                        public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
                            // The PIN prompt flag is set for the whole request and is reset here
                            // whatever the result.
                            mainAct.doNotShowPinPrompt = false;
                            if (requestCode == 56789) {
                                boolean allGranted = true;
                                for (int grantResult : grantResults) {
                                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                        allGranted = false;
                                    }
                                }
                                if (allGranted) {
                                    onSuccess.run();
                                } else {
                                    onFailure.run();
                                    // The denial message is shown only outside SDK mode. In SDK
                                    // mode, failure reporting is left to `onFailure`.
                                    if(!Misc.isSdk()){
                                        mainAct.showError("Required permission denied");
                                    }
                                }
                            }
                        }
                    });
                    // The flag is set before the system dialog opens, so the activity's own
                    // pause/resume handling does not show a PIN prompt over it.
                    mainAct.doNotShowPinPrompt = true;
                    mainAct.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 56789);
                }
            }

        }
    }

    /**
     * Resolves the consult id and video credentials, then gates the whole call on permissions.
     * Each missing piece ends in `stopOnError`, which tears down and shows the error message.
     */
    @Override
    public void onStart() {
        super.onStart();

        isLoading = true;

        videoRoomContainer = mainAct.findViewById(R.id.gardafen_video_room_container);
        // An empty listener makes the container clickable, so taps during loading are consumed
        // here instead of reaching views underneath.
        videoRoomContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // A value of -1 means no consult id was found in the hidden fields.
        consultId = getConsultIdFromHiddenFields();
        // to improve accesibility we set the consult status title to unimportant while loading
        Field tipTitleField = screenData.childScreens.get(0).fieldForFieldName("tipTitle");
        if (tipTitleField != null) {
            if (tipTitleField.view != null) {
                // The tip title is hidden from accessibility while loading, and hidden again after
                // the waiting room is built.
                tipTitleField.view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }
        Logger.TDLogI(this,  "consultId: " + consultId);
        if (consultId != -1) {
            if (Misc.isSdk()){
                // In SDK mode the polling service reads the consult id from this static, narrowed
                // to int.
                ApiInstance.pollingConsultId = (int)consultId;
            }
            videoAuthDetails = getVideoAuthDetails(consultId);
            if(videoAuthDetails != null){
                // `optString` returns an empty string for a missing key, so the emptiness checks
                // below also cover absent entries.
                tokboxApiKey = videoAuthDetails.optString("apiKey");
                tokboxSessionId = videoAuthDetails.optString("sessionId");
                tokboxToken = videoAuthDetails.optString("token");
                conferenceJWT = videoAuthDetails.optString("jwt");

                if(tokboxApiKey.isEmpty() || tokboxSessionId.isEmpty() || tokboxToken.isEmpty()){
                    Logger.TDLogE(this,  "Error: videoAuthDetails missing info");
                    stopOnError();
                    return;
                }

                checkPermissions(new Runnable() {
                    @Override
                    public void run() {
                        // Success path. The polling service starts before the video session, app
                        // timers are stopped, and the lockout preference is set to -1 for the
                        // length of the call.
                        setWaitingRoomPollingService();
                        startVideoChat();
                        mainAct.stopAllTimers();
                        ApiInstance.setPref("pref_app_lockout", (long)-1);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        if(sender != null){
                            sender.stopActivityIndicatorView();
                        }
                        // On denial the room is torn down silently: false suppresses the generic
                        // connection error.
                        stopOnError(false);
                    }
                });
            }else{
                Logger.TDLogE(this, "Error: videoAuthDetails not found ");
                stopOnError();
            }
        } else {
            Logger.TDLogE(this, "Error: consultId not found ");
            stopOnError();
        }
    }

    /**
     * Stores the consult id and the polling start time for the service, starts it, and subscribes
     * to its status broadcasts. `unregisterConsultStatusReceiver` is the matching teardown, called
     * from both exit paths.
     */
    private void setWaitingRoomPollingService(){

        // set the service for polling the consult status
        ApiInstance.setPref("pref_consult_id", consultId);
        Intent serviceIntent = new Intent(mainAct, WaitingRoomPollingService.class);
        ApiInstance.setPref("pref_waiting_room_polling_start", System.currentTimeMillis());
        mainAct.startService(serviceIntent);
        LocalBroadcastManager.getInstance(mainAct).registerReceiver(consultStatusReceiver, new IntentFilter("consult_status_intent"));

    }

    private void unregisterConsultStatusReceiver(){
        LocalBroadcastManager.getInstance(mainAct).unregisterReceiver(consultStatusReceiver);
    }

    /**
     * Reacts to container size changes from the layout listener set in `startVideoChat`. It does
     * nothing until the publisher and its renderer exist.
     */
    @Override
    public void onSizeChanged(int width, int height) {

        if(mPublisher != null && publisherViewRenderer != null){
            View renderView = mPublisher.getView();
            if(renderView != null){
                // Pins the preview to the bottom-right corner. For example, width 1080 and preview
                // size 300 give translation X 780.
                renderView.setTranslationX(width-publisherViewRenderer.getViewSize());
                renderView.setTranslationY(height-publisherViewRenderer.getViewSize());

                rearrangeSubscriversViews();

                // Visible buttons are re-laid at full radius around the preview's new position.
                // Hidden ones are left where they are.
                if(!publisherViewRenderer.areControlButtonsHidden()){
                    float currentDistance = buttonsDistanceDp * ApiInstance.density;
                    float angleSpacing = getAngleSpacing();
                    float angleMiddle = getAngleMiddle();
                    float angleStart = getAngleStart(angleMiddle, angleSpacing);
                    setControlButtonsPositions(currentDistance, angleStart, angleSpacing);
                }
            }
        }

    }

    /**
     * Connects to the video session and builds the three layers of the room. The publisher is
     * created only after the session reports a connection.
     */
    private void startVideoChat(){
        if (Misc.isSdk()){
            // SDK mode reports success here, as soon as permissions pass and the session is about
            // to connect, not when video starts.
            if (ApiInstance.sdkOnCompleteListener != null){
                ApiInstance.sdkOnCompleteListener.onSuccess();
            }
        }
        // When launched from a `CallToActionButton`, its spinner shows progress and its centre
        // becomes the reveal origin. User interaction stays disabled until the reveal animation
        // ends.
        if(sender instanceof CallToActionButton){
            sender.startActivityIndicatorView();
            launchButtonLocation = ((CallToActionButton) sender).getSpinnerCenterLocation();
            ApiInstance.userInteractionEnabled = false;
        }
        manageSDKCustomHeader(false);
        videoLogger = new VideoLogger(mainAct, conferenceJWT);
        ApiInstance.videoConsultRunning = true;
        // The keep-screen-on flag is cleared again by both teardown paths.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // These modal screens may be absent from the data. A null screen means its control button
        // is not created.
        screenImageUpload = ApiInstance.data.getScreenByName("ImageUploadInfo");
        screenHelp =  ApiInstance.data.getScreenByName("ConsultationHelpModal");

        videoRoomContainer = mainAct.findViewById(R.id.gardafen_video_room_container);
        // Removes the loading-time empty click listener.
        videoRoomContainer.setOnClickListener(null);

        videoRoomContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // `width` and `height` are inherited fields that hold the last size seen.
                // `onSizeChanged` therefore runs only when the container's size actually changes,
                // not on every layout pass.
                if(videoRoomContainer.getWidth() != width || videoRoomContainer.getHeight() != height){
                    width = videoRoomContainer.getWidth();
                    height = videoRoomContainer.getHeight();
                    onSizeChanged(width, height);
                }
            }
        });

        // Child views are stacked in this order: the white waiting room at the bottom (starting
        // fully transparent), then remote video, then the preview and buttons on top.
        waitingRoomContainer = new LinearLayout(mainAct);
        waitingRoomContainer.setOrientation(LinearLayout.VERTICAL);
        waitingRoomContainer.setBackgroundColor(Color.WHITE);
        waitingRoomContainer.setAlpha(0);
        waitingRoomContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        videoRoomContainer.addView(waitingRoomContainer);

        subscribersContainer = new FrameLayout(mainAct);
        subscribersContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        videoRoomContainer.addView(subscribersContainer);

        mainContainer = new FrameLayout(mainAct);
        mainContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        videoRoomContainer.addView(mainContainer);

        mSession = new Session(mainAct, tokboxApiKey, tokboxSessionId);

        mSession.setSessionListener(new Session.SessionListener () {
            @Override
            public void onConnected(Session session) {
                Logger.TDLogI(this, "Session connected, session_id: "+session.getSessionId() );
                if(videoLogger != null) videoLogger.logSessionConnected();

                // Publishing requires a connected session, so the publisher is created from this
                // callback.
                setUpPublisher();
            }

            @Override
            public void onDisconnected(Session session) {
                Logger.TDLogI(this, "Session disconnected, session_id: "+session.getSessionId() );
                if(videoLogger != null) videoLogger.logSessionDisconnected();
                // Clearing the session makes a later `disconnectSession` run only its callback.
                mSession = null;
            }

            @Override
            public void onStreamReceived(Session session, Stream stream) {
                Logger.TDLogI(this, "Session streamReceived, session_id: "+session.getSessionId() );
                if(videoLogger != null) videoLogger.logSessionStreamCreated();

                // The subscriber's view is not added here; `subscribeToStream` adds it once video
                // data is received.
                Subscriber streamSubscriber = subscribeToStream(stream);
                mSubscribers.add(streamSubscriber);
                mSubscriberStreams.put(stream, streamSubscriber);
            }

            @Override
            public void onStreamDropped(Session session, Stream stream) {
                Logger.TDLogI(this, "Session streamDropped, session_id: "+session.getSessionId() );
                if(videoLogger != null) videoLogger.logSessionStreamDestroyed();

                Subscriber streamSubscriber = mSubscriberStreams.get(stream);
                // Streams that were never subscribed, or were already removed, are ignored.
                if (streamSubscriber == null) {
                    return;
                }
                mSubscribers.remove(streamSubscriber);
                mSubscriberStreams.remove(stream);
                subscribersContainer.removeView(streamSubscriber.getView());
                // Re-lays the remaining subscriber views, for example going from a two-way split
                // back to full screen.
                rearrangeSubscriversViews();
            }

            @Override
            public void onError(Session session, OpentokError opentokError) {
                Logger.TDLogE(this, "Session error code: "+opentokError.getErrorCode()+" ,msg: "+opentokError.getMessage() );
                if(videoLogger != null) videoLogger.logSessionError();
                // Any session error ends the whole call through the error teardown.
                stopOnError();
            }
        });

        mSession.setReconnectionListener(new Session.ReconnectionListener() {
            @Override
            public void onReconnecting(Session session) {
                Logger.TDLogI(this, "Session onReconnecting, session_id: "+session.getSessionId() );
                if(videoLogger != null) videoLogger.logSessionReconnecting();
            }

            @Override
            public void onReconnected(Session session) {
                Logger.TDLogI(this, "Session onReconnected, session_id: "+session.getSessionId() );
                if(videoLogger != null) videoLogger.logSessionReconnected();
            }
        });

        mSession.setArchiveListener(new Session.ArchiveListener() {
            @Override
            public void onArchiveStarted(Session session, String id, String name) {
                Logger.TDLogI(this, "Session onArchiveStarted, session_id: "+session.getSessionId() );
                if(videoLogger != null) videoLogger.logSessionArchiveStarted();
            }

            @Override
            public void onArchiveStopped(Session session, String id) {
                Logger.TDLogI(this, "Session onArchiveStopped, session_id: "+session.getSessionId() );
                if(videoLogger != null) videoLogger.logSessionArchiveStopped();
            }
        });

        mSession.setConnectionListener(new Session.ConnectionListener() {
            @Override
            public void onConnectionCreated(Session session, Connection connection) {
                Logger.TDLogI(this, "Session onConnectionCreated, session_id: "+session.getSessionId() );
                if(videoLogger != null) videoLogger.logSessionConnectionCreated();
            }

            @Override
            public void onConnectionDestroyed(Session session, Connection connection) {
                Logger.TDLogI(this, "Session onConnectionDestroyed, session_id: "+session.getSessionId() );
                if(videoLogger != null) videoLogger.logSessionConnectionDestroyed();
            }
        });

        // Connecting is asynchronous; the outcome arrives through the session listener set above.
        mSession.connect(tokboxToken);

    }

    /**
     * Overload with no causer: hiding always goes ahead.
     */
    private void manageSDKCustomHeader(boolean show){
        manageSDKCustomHeader(show, null);
    }

    /**
     * Showing makes the SDK header visible and pushes the main layout down by the header's height.
     * Hiding reverses both, but is skipped when the given causer differs from the modal that
     * showed the header. That way, closing one modal does not hide a header another modal still
     * needs. It does nothing when no header view is registered.
     */
    private void manageSDKCustomHeader(boolean show, String causerName){
        View headerView = ApiInstance.headerView;
        if(headerView == null)
            return;
        if(show){
            headerView.setVisibility(View.VISIBLE);
            int headerHeight = headerView.getLayoutParams().height;
            ((ViewGroup.MarginLayoutParams) mainAct.mainLayoutContainer.getLayoutParams()).topMargin = headerHeight;
        }else{
            if(causerName != null && modalScreenNameShowing != null && !causerName.equals(modalScreenNameShowing)){
                return;
            }
            headerView.setVisibility(View.GONE);
            ((ViewGroup.MarginLayoutParams) mainAct.mainLayoutContainer.getLayoutParams()).topMargin = 0;
            modalScreenNameShowing = null;
        }
    }

    /**
     * Teardown for errors and permission denial, with the generic error message shown by default.
     */
    private void stopOnError(){
        stopOnError(true);
    }

    /**
     * Tears everything down right away, with no fade. Subscribers are unsubscribed and destroyed,
     * then the publisher is unpublished and destroyed, and only then is the session disconnected.
     * The room views are then cleared and global flags reset.
     */
    private void stopOnError(boolean showMessage){
        if(showMessage)
            mainAct.showError("Error connecting to video call. Please try again later.");
        if(sender != null){
            sender.stopActivityIndicatorView();
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        manageSDKCustomHeader(true);
        // The logger is stopped after a delay, so the error callbacks that call this method can
        // still log right after it returns.
        stopVideoLogger();
        unregisterConsultStatusReceiver();
        if (mSession != null) {
            for (Subscriber subscriber : mSubscribers) {
                if (subscriber != null) {
                    mSession.unsubscribe(subscriber);
                    subscriber.destroy();
                }
            }
            mSubscribers.clear();
            mSubscriberStreams.clear();
            if (mPublisher != null) {
                mSession.unpublish(mPublisher);
                mPublisher.destroy();
                mPublisher = null;
            }
            mSession.disconnect();
        }
        videoRoomContainer.removeAllViews();
        videoRoomContainer.setBackgroundColor(Color.TRANSPARENT);
        videoRoomContainer.setClickable(false);
        mainAct.pinBlock.setVisibility(View.VISIBLE);
        ApiInstance.videoConsultRunning = false;
        mainAct.activityDetected();
        // Detaches this controller from the activity, so an instance is not reused after teardown.
        activity.videoRoomViewController = null;
        isLoading = false;
        ApiInstance.userInteractionEnabled = true;
        // In SDK mode the host activity finishes and failure is reported with code -1 and an empty
        // message.
        if (Misc.isSdk()){
            mainAct.finish();
            if (ApiInstance.sdkOnCompleteListener != null){
                ApiInstance.sdkOnCompleteListener.onFailure(-1, "");
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the call as no longer running and reports activity, without tearing down the
        // session.
        ApiInstance.videoConsultRunning = false;
        mainAct.activityDetected();
    }

    /**
     * Creates and subscribes a subscriber for a remote stream, and attaches listeners that mostly
     * forward events to the video logger. Its view joins the layout only once video data is
     * received.
     */
    private Subscriber subscribeToStream(Stream stream) {
        final Subscriber subscriber = new Subscriber(mainAct, stream);
        subscriber.setVideoListener(new SubscriberKit.VideoListener() {
            @Override
            public void onVideoDataReceived(SubscriberKit subscriberKit) {
                // Video is scaled to fill its frame, cropping rather than letterboxing, before the
                // view is added and the split layout is recomputed.
                subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
                subscribersContainer.addView(subscriber.getView());
                rearrangeSubscriversViews();
            }

            @Override
            public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
                Logger.TDLogI(this, "Subscriber onVideoDisabled, session_id: "+subscriberKit.getSession().getSessionId() );
                if(videoLogger != null) videoLogger.logSubscriberVideoDisabled();
            }

            @Override
            public void onVideoEnabled(SubscriberKit subscriberKit, String s) {
                Logger.TDLogI(this, "Subscriber onVideoEnabled, session_id: "+subscriberKit.getSession().getSessionId() );
                if(videoLogger != null) videoLogger.logSubscriberVideoEnabled();
            }

            @Override
            public void onVideoDisableWarning(SubscriberKit subscriberKit) {
                Logger.TDLogI(this, "Subscriber onVideoDisableWarning, session_id: "+subscriberKit.getSession().getSessionId() );
                if(videoLogger != null) videoLogger.logSubscriberVideoDisableWarning();
            }

            @Override
            public void onVideoDisableWarningLifted(SubscriberKit subscriberKit) {
                Logger.TDLogI(this, "Subscriber onVideoDisableWarningLifted, session_id: "+subscriberKit.getSession().getSessionId() );
                if(videoLogger != null) videoLogger.logSubscriberVideoDisableWarningLifted();
            }
        });
        mSession.subscribe(subscriber);
        subscriber.setSubscriberListener(new SubscriberKit.SubscriberListener() {
            @Override
            public void onConnected(SubscriberKit subscriberKit) {
                Logger.TDLogI(this, "Subscriber connected");
                if(videoLogger != null) videoLogger.logSubscriberConnected();
            }

            @Override
            public void onDisconnected(SubscriberKit subscriberKit) {
                Logger.TDLogI(this, "Subscriber disconnected");
                if(videoLogger != null) videoLogger.logSubscriberDisconnected();
            }

            @Override
            public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
                // Teardown comes before logging; the logger is still set because `stopVideoLogger`
                // only nulls it after its delay.
                stopOnError();
                Logger.TDLogE(this, "Subscriber error code: "+opentokError.getErrorCode()+" ,msg: "+opentokError.getMessage() );
                if(videoLogger != null) videoLogger.logSubscriberError();
            }
        });
        subscriber.setStreamListener(new SubscriberKit.StreamListener() {
            @Override
            public void onReconnected(SubscriberKit subscriberKit) {
                Logger.TDLogI(this, "Subscriber Stream onReconnected, session_id: "+subscriberKit.getSession().getSessionId() );
                if(videoLogger != null) videoLogger.logSubscriberReconnected();
            }

            @Override
            public void onDisconnected(SubscriberKit subscriberKit) {
                // not required
            }
        });
        return subscriber;
    }

    /**
     * Lays out up to two remote views. One view fills the container. Two views split it in half
     * along the longer side. For example, 1080x1920 gives two 1080x960 views with the second at Y
     * 960, and 1920x1080 gives two 960x1080 views with the second at X 960. Any other count leaves
     * the views as they are, and nothing happens while the container has zero size.
     */
    private void rearrangeSubscriversViews(){
        int containerWidth = subscribersContainer.getWidth();
        int containerHeight = subscribersContainer.getHeight();

        if(containerWidth != 0 && containerHeight != 0){
            if (subscribersContainer.getChildCount() == 1){
                View child = subscribersContainer.getChildAt(0);
                child.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                child.setTranslationY(0);
                child.setTranslationX(0);
            }else if(subscribersContainer.getChildCount() == 2){
                View child1 = subscribersContainer.getChildAt(0);
                View child2 = subscribersContainer.getChildAt(1);

                if(containerHeight > containerWidth){
                    int newHeight = Math.round(containerHeight/2f);
                    child1.setLayoutParams(new FrameLayout.LayoutParams(containerWidth,newHeight));
                    child1.setTranslationX(0);
                    child1.setTranslationY(0);
                    child2.setLayoutParams(new FrameLayout.LayoutParams(containerWidth,newHeight));
                    child2.setTranslationX(0);
                    child2.setTranslationY(newHeight);
                }else{
                    int newWidth = Math.round(containerWidth/2f);
                    child1.setLayoutParams(new FrameLayout.LayoutParams(newWidth,containerHeight));
                    child1.setTranslationX(0);
                    child1.setTranslationY(0);
                    child2.setLayoutParams(new FrameLayout.LayoutParams(newWidth,containerHeight));
                    child2.setTranslationX(newWidth);
                    child2.setTranslationY(0);
                }
            }
        }
    }

    /**
     * Builds the local publisher on the custom camera capturer and attaches the draggable preview
     * renderer and its tap handler. It then publishes into the connected session.
     */
    private void setUpPublisher() {
        cameraCapturer = new FlexibleCameraCapturer(mainAct);
        mPublisher = new Publisher(mainAct, "publisher", cameraCapturer);
        // Applies the current mute state, so a publisher created later starts in the same audio
        // state.
        mPublisher.setPublishAudio(publishAudio);
        mPublisher.setPublisherListener(new PublisherKit.PublisherListener() {
            @Override
            public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
                Logger.TDLogI(this, "Publisher streamCreated");
                if(videoLogger != null) videoLogger.logPublisherStreamCreated();
            }

            @Override
            public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
                Logger.TDLogI(this, "Publisher streamDestroyed");
                if(videoLogger != null) videoLogger.logPublisherStreamDestroyed();
            }

            @Override
            public void onError(PublisherKit publisherKit, OpentokError opentokError) {
                // Teardown comes before logging, as in the subscriber error handler.
                stopOnError();
                Logger.TDLogE(this, "Publisher error code: "+opentokError.getErrorCode()+" ,msg: "+opentokError.getMessage() );
                if(videoLogger != null) videoLogger.logPublisherError();
            }
        });

        Runnable onHideRunnable =  new Runnable() {
            @Override
            public void run() {
                // The renderer runs this runnable, which starts the room reveal: the white fade,
                // the buttons, and then the waiting room.
                revealVideoChat();
            }
        };

        publisherViewRenderer = new PublisherViewVideoRenderer(mainAct, onHideRunnable);
        // The preview's reveal starts from the launch button's spinner, or from {0, 0} when there
        // was none.
        publisherViewRenderer.revealStartLocation = launchButtonLocation;
        publisherViewRenderer.onStartDraggingEvent = new Runnable() {
            @Override
            public void run() {
                userStartedInteraction = true;
                // Dragging the preview first hides the visible buttons, so they do not trail
                // behind it.
                if(!publisherViewRenderer.areControlButtonsHidden()){
                    hideControlButtons();
                }
            }
        };

        mPublisher.setRenderer(publisherViewRenderer);

        final View renderView = mPublisher.getView();

        renderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userStartedInteraction = true;
                // A tap on the preview toggles the control buttons and counts as user interaction.
                if(publisherViewRenderer.areControlButtonsHidden()){
                    showControlButtons();
                }else{
                    hideControlButtons();
                }
            }
        });
        renderView.setContentDescription("Video preview, what the provider sees. Double tap to reveal controls.");

        mainContainer.addView(renderView);

        // Publishing comes last, after the render view is in the layout.
        mSession.publish(mPublisher);
    }

    /**
     * Animates the buttons to hidden. The state goes from 0 to 1 with acceleration, so the buttons
     * grow outward, rotate and shrink while fading out. The hidden flag is set first, so button
     * taps during the animation are ignored.
     */
    private void hideControlButtons(){
        publisherViewRenderer.setControlButtonsHidden(true);
        float distance1 = buttonsDistanceDp * ApiInstance.density;
        float distance2 = buttonsAddGap * ApiInstance.density;

        // Angles come from the preview's current position and are fixed for the whole animation.
        float angleSpacing1 = getAngleSpacing();
        float angleStart1 = getAngleStart(getAngleMiddle(), angleSpacing1);

        final ValueAnimator AnimValue = ValueAnimator.ofFloat(0, 1);
        AnimValue.setDuration(ANIM_DURATION_BUTTONS_STATE_TRANSITIONS);
        AnimValue.setInterpolator(new AccelerateInterpolator(1.5f));
        // Hardware layers are used while the alpha and scale are animated.
        setControlButtonsLayerType(View.LAYER_TYPE_HARDWARE);
        AnimValue.start();
        AnimValue.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setControlButtonsAnimatedState((Float) animation.getAnimatedValue(), distance1, distance2, angleSpacing1, angleStart1);
            }
        });
    }

    /**
     * Reverse of `hideControlButtons`: the state goes from 1 back to 0 with deceleration, ending
     * at full radius, alpha and scale. The hidden flag is cleared first, so the buttons respond as
     * soon as they start appearing.
     */
    private void showControlButtons(){
        publisherViewRenderer.setControlButtonsHidden(false);
        float distance1 =  buttonsDistanceDp * ApiInstance.density;
        float distance2 = buttonsAddGap * ApiInstance.density;

        float angleSpacing1 = getAngleSpacing();
        float angleStart1 = getAngleStart(getAngleMiddle(), angleSpacing1);

        final ValueAnimator AnimValue = ValueAnimator.ofFloat(1, 0);
        AnimValue.setDuration(ANIM_DURATION_BUTTONS_STATE_TRANSITIONS);
        AnimValue.setInterpolator(new DecelerateInterpolator(1.5f));
        setControlButtonsLayerType(View.LAYER_TYPE_HARDWARE);
        AnimValue.start();
        AnimValue.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setControlButtonsAnimatedState((Float) animation.getAnimatedValue(), distance1, distance2, angleSpacing1, angleStart1);
            }
        });
        AnimValue.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Layers go back to none at the end. With TalkBack on, focus moves to the hang-up
                // button.
                setControlButtonsLayerType(View.LAYER_TYPE_NONE);
                if(ApiInstance.isTalkbackEnabled() && buttonHangup != null) buttonHangup.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    /**
     * Maps an animation state from 0 (shown) to 1 (hidden) onto the button arc. It adds up to
     * `distance2` to the radius, turns the start angle back by up to 95 degrees, widens spacing by
     * up to 11 degrees, and fades and shrinks the buttons to zero. For example, density 2, 4
     * buttons, state 1 gives radius 270 px, spacing 49, alpha 0 and scale 0.
     */
    private void setControlButtonsAnimatedState(float state,float distance1,float distance2,float angleSpacing1,float angleStart1){
        float newDistance = distance1 + (distance2* state);
        float newAngle = angleStart1 - (95* state);
        float newAngleSpacing = angleSpacing1 + (11* state);
        setControlButtonsPositions(newDistance, newAngle, newAngleSpacing);
        setControlButtonsAlpha(1.0f - state);
        setControlButtonsScale(1.0f - state);
    }

    /**
     * Picks the direction, in degrees, that the button fan points away from the preview, based on
     * which edge or corner the preview centre is near. Corners get 315, 45, 225 or 135. The right
     * and left edges get 270 and 90, bent toward the middle of the screen by half the dp distance
     * the preview sits within one preview size of the top or bottom.
     */
    private float getAngleMiddle(){
        float edgeMargin = ApiInstance.density * 5;
        float viewSize = publisherViewRenderer.getViewSize();
        float halfViewSize = viewSize/2;

        float centerX = mPublisher.getView().getTranslationX() + halfViewSize;
        float centerY = mPublisher.getView().getTranslationY() + halfViewSize;

        float newAngleMiddle;

        // render view its on bottom edge
        if(centerY > videoRoomContainer.getHeight() - halfViewSize - edgeMargin){
            // its on bottom right corner
            if(centerX > videoRoomContainer.getWidth()/2f){
                // With `setControlButtonsPositions` adding 90 degrees, 315 becomes 45 degrees,
                // which fans the buttons up and to the left of a bottom-right preview.
                newAngleMiddle = 315;
            }// its on bottom left corner
            else{
                newAngleMiddle = 45;
            }
        }// render view its on top edge
        else if(centerY < halfViewSize + edgeMargin){
            // its on top right corner
            if(centerX > videoRoomContainer.getWidth()/2f){
                newAngleMiddle = 225;
            }// its on top left corner
            else{
                newAngleMiddle = 135;
            }
        }// render view not on top or bottom edge
        else{
            // its on right edge
            if(centerX > videoRoomContainer.getWidth()/2f){
                newAngleMiddle = 270;
                // not all the way to the top
                if(centerY < viewSize){
                    // For example, preview size 300 px, density 2 and centre Y 200 (below the 160
                    // px top-edge band) give distance 100 and a middle angle of 270 − 25 = 245.
                    float distance = viewSize-centerY;
                    newAngleMiddle -= distance / ApiInstance.density / 2;
                }// not all the way to the bottom
                else if(centerY > videoRoomContainer.getHeight()-viewSize){
                    float distance = centerY-(videoRoomContainer.getHeight()-viewSize);
                    newAngleMiddle += distance / ApiInstance.density / 2;
                }
            }// its on left edge
            else{
                newAngleMiddle = 90;
                // while it still can be above its angleMiddle
                if(centerY < viewSize){
                    float distance = viewSize-centerY;
                    newAngleMiddle += distance / ApiInstance.density / 2;
                }// or somewhere below it
                else if(centerY > videoRoomContainer.getHeight()-viewSize){
                    float distance = centerY-(videoRoomContainer.getHeight()-viewSize);
                    newAngleMiddle -= distance / ApiInstance.density / 2;
                }
            }
        }
        return newAngleMiddle;
    }

    /**
     * Tightens the fan when five buttons exist, which happens only when the switch, upload and
     * help buttons are all present: 34 degrees instead of 38.
     */
    private float getAngleSpacing(){
        float newAngleSpacing;

        if(buttonsArray.size() < 5){
            newAngleSpacing = 38;
        }else{
            newAngleSpacing = 34;
        }

        return newAngleSpacing;
    }

    /**
     * Centres the fan on the middle angle. For example, 4 buttons at 38 degrees around 315 start
     * at 315 − 57 = 258; 5 buttons at 34 degrees start at 247.
     */
    private float getAngleStart(float angleMiddle, float angleSpacing){
        return angleMiddle - (((buttonsArray.size()-1) * angleSpacing) / 2);
    }

    private void setControlButtonsAlpha(float alpha){
        for(int i=0;i<buttonsArray.size();i++){
            buttonsArray.get(i).setAlpha(alpha);
        }
    }

    private void setControlButtonsScale(float scale){
        for(int i=0;i<buttonsArray.size();i++){
            buttonsArray.get(i).setScaleX(scale);
            buttonsArray.get(i).setScaleY(scale);
        }
    }

    private void setControlButtonsLayerType(int layerType){

        for(int i=0;i<buttonsArray.size();i++){
            buttonsArray.get(i).setLayerType(layerType, null);
        }
    }

    /**
     * Places each button on a circle of radius `distance` around the preview centre. Button i sits
     * at angleStart + i·spacing + 90 degrees. Cos and sin are subtracted from the centre, so 90
     * puts a button to the left (cos 1) and 180 puts it above (sin 1). It does nothing before the
     * publisher and renderer exist.
     */
    private void setControlButtonsPositions(float distance, float angleStart, float angleSpacing){

        if (mPublisher == null || publisherViewRenderer == null){
            return;
        }

        float centerX = mPublisher.getView().getTranslationX() + (publisherViewRenderer.getViewSize()/2);
        float centerY = mPublisher.getView().getTranslationY() + (publisherViewRenderer.getViewSize()/2);

        float deltaX;
        float deltaY;

        // Refreshes the shared density from the display before sizes are used.
        ApiInstance.density = mainAct.getResources().getDisplayMetrics().density;

        float buttonSize = ShadowedCircleButton.getButtonSize(mainAct);

        for(int i=0;i<buttonsArray.size();i++){
            float angle = angleStart+90;

            double rad = angle * ((float) Math.PI / 180);
            deltaX = (float) Math.cos(rad) * distance;
            deltaY = (float) Math.sin(rad) * distance;

            FrameLayout currentButton = buttonsArray.get(i);
            currentButton.setTranslationX(centerX - (buttonSize /2) - deltaX);
            currentButton.setTranslationY(centerY - (buttonSize /2) - deltaY);
            // Keeps each button above the preview view inside `mainContainer`.
            currentButton.bringToFront();

            angleStart += angleSpacing;
        }
    }

    /**
     * Starts the room's visible phase. It hides the launch spinner, takes colours from the first
     * child screen, fades the container to white over 950 ms, and flies the buttons in at the same
     * time. The waiting room is built 500 ms after the fade ends.
     */
    private void revealVideoChat(){

        if (sender instanceof CallToActionButton){
            ((CallToActionButton)sender).hideActivityIndicatorView();
        }

        // The waiting room is the first child screen; without child screens `waitingRoomScreen`
        // stays null and `setUpWaitingRoom` adds nothing.
        if(screenData.childScreens.size() > 0){
            waitingRoomScreen = screenData.childScreens.get(0);

            if(!waitingRoomScreen.barColor.isEmpty()){
                waitingRoomColor = waitingRoomScreen.barColor;
            }
        }

        ValueAnimator AnimValue = ValueAnimator.ofInt(0, 255);
        AnimValue.setDuration(ANIM_DURATION_CHAT_REVEAL);
        AnimValue.start();
        AnimValue.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // The alpha goes from 0 to 255 over white, so the container fades from transparent
                // to opaque white.
                int newColor = Color.argb((int)animation.getAnimatedValue(), 255, 255, 255);
                videoRoomContainer.setBackgroundColor(newColor);
            }
        });
        AnimValue.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {

                mainAct.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setUpWaitingRoom();
                    }
                }, 500);

                // Interaction is unblocked only once the fade has finished.
                mainAct.pinBlock.setVisibility(View.GONE);
                isLoading = false;
                ApiInstance.userInteractionEnabled = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        // Buttons are built while the fade runs, not after it, so they animate in alongside it.
        setUpButtonsArray();
    }

    /**
     * Creates the control buttons in arc order and adds each to `mainContainer` and `buttonsArray`
     * at alpha 0. It then animates them in from five times the radius, swinging 135 degrees into
     * place while fading in. Hang-up and mute always exist; switch, upload and help depend on the
     * device and on the screen data.
     */
    private void setUpButtonsArray(){
        buttonHangup = new ShadowedCircleButton(mainAct, R.drawable.icn_midconsult_hangup);
        buttonHangup.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        buttonHangup.setContentDescription("Hang up button. Double tap to activate.");
        buttonHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden buttons remain in the layout at zero alpha and scale, so each handler
                // ignores taps while the renderer reports them hidden.
                if(publisherViewRenderer.areControlButtonsHidden())
                    return;
                userStartedInteraction = true;
                showEndCallConfirmationDialog();
            }
        });
        mainContainer.addView(buttonHangup);
        buttonsArray.add(buttonHangup);
        buttonHangup.setAlpha(0);

        // The switch button is only offered on devices with more than one camera.
        if(Camera.getNumberOfCameras() > 1){
            final ShadowedCircleButton buttonSwitch = new ShadowedCircleButton(mainAct, R.drawable.icn_midconsult_switch);
            buttonSwitch.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            if(cameraCapturer != null){
                if(cameraCapturer.isFrontCamera()){
                    buttonSwitch.setContentDescription("Switch camera button. Front camera displayed. Double tap to activate.");
                }else{
                    buttonSwitch.setContentDescription("Switch camera button. Back camera displayed. Double tap to activate.");
                }
            }else{
                buttonSwitch.setContentDescription("Switch camera button. Double tap to activate.");
            }
            buttonSwitch.setIconTint(ColorUtils.colorForColorString(activity, waitingRoomColor));
            buttonSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(publisherViewRenderer.areControlButtonsHidden())
                        return;
                    userStartedInteraction = true;
                    spinButtonIcon(buttonSwitch);
                    if(mPublisher != null && cameraCapturer != null){
                        // Cycling the camera runs off the UI thread. The content description
                        // update is posted back to the button's thread once the new camera is
                        // active.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                cameraCapturer.cycleCamera();
                                buttonSwitch.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(cameraCapturer.isFrontCamera()){
                                            buttonSwitch.setContentDescription("Switch camera button. Front camera displayed. Double tap to activate.");
                                        }else{
                                            buttonSwitch.setContentDescription("Switch camera button. Back camera displayed. Double tap to activate.");
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
            mainContainer.addView(buttonSwitch);
            buttonsArray.add(buttonSwitch);
            buttonSwitch.setAlpha(0);
        }

        if(screenImageUpload != null){
           ShadowedCircleButton buttonImageUpload = new ShadowedCircleButton(mainAct, R.drawable.icn_midconsult_upload);
           buttonImageUpload.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
           buttonImageUpload.setContentDescription("Upload image button. Double tap to activate.");
           buttonImageUpload.setIconTint(ColorUtils.colorForColorString(activity, waitingRoomColor));
           buttonImageUpload.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   if(publisherViewRenderer.areControlButtonsHidden())
                       return;
                   userStartedInteraction = true;
                   // The member id is copied onto the upload screen's request so the upload
                   // targets the same member.
                   BaseViewController newScreen = Screen.loadScreenByName(activity, screenImageUpload.name);
                   if(urlRequest.params.containsKey("member_id")){
                       newScreen.urlRequest.params.put("member_id", urlRequest.params.get("member_id"));
                   }
                   // Records which modal showed the header, so only its dismissal hides it again.
                   modalScreenNameShowing = screenImageUpload.name;
                   manageSDKCustomHeader(true);
                   mainAct.navigationController.getTopController().navigationController.showModalScreen(newScreen, null);
                   if(mPublisher != null){
                       // Outgoing video is paused while a modal covers the room and resumed in
                       // `onModalDismissed`.
                       mPublisher.setPublishVideo(false);
                   }
               }
           });
           mainContainer.addView(buttonImageUpload);
           buttonsArray.add(buttonImageUpload);
           buttonImageUpload.setAlpha(0);
        }

        if(screenHelp != null){
            ShadowedCircleButton buttonHelp = new ShadowedCircleButton(mainAct, R.drawable.icn_midconsult_help);
            buttonHelp.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            buttonHelp.setContentDescription("Help button. Double tap to activate.");
            buttonHelp.setIconTint(ColorUtils.colorForColorString(activity, waitingRoomColor));
            buttonHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(publisherViewRenderer.areControlButtonsHidden())
                        return;
                    userStartedInteraction = true;
                    // The help controller is chosen by the screen's `osController`; if no
                    // controller matches, the tap does nothing.
                    BaseViewController newScreen = activity.getControllerForName(screenHelp.osController);
                    if(newScreen == null)
                        return;
                    newScreen.screenData = screenHelp;
                    modalScreenNameShowing = screenHelp.name;
                    manageSDKCustomHeader(true);
                    mainAct.navigationController.getTopController().navigationController.showModalScreen(newScreen, null);
                    if(mPublisher != null){
                        mPublisher.setPublishVideo(false);
                    }
                }
            });
            mainContainer.addView(buttonHelp);
            buttonsArray.add(buttonHelp);
            buttonHelp.setAlpha(0);
        }

        int muteIcon;
        if(publishAudio){
            muteIcon = R.drawable.icn_midconsult_sound;
        }else{
            muteIcon = R.drawable.icn_midconsult_mute;
        }

        buttonMute = new ShadowedCircleButton(mainAct, muteIcon);
        buttonMute.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        buttonMute.setContentDescription("Mute button. Double tap to activate.");
        setMuteButtonStyling();
        buttonMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(publisherViewRenderer.areControlButtonsHidden())
                    return;
                userStartedInteraction = true;
                if(mPublisher != null){
                    // The publisher and the flag are flipped together, and styling follows the
                    // flag. Taps before the publisher exists change nothing.
                    mPublisher.setPublishAudio(!publishAudio);
                    publishAudio = !publishAudio;
                    setMuteButtonStyling();
                }
            }
        });
        mainContainer.addView(buttonMute);
        buttonsArray.add(buttonMute);
        buttonMute.setAlpha(0);

        setControlButtonsLayerType(View.LAYER_TYPE_HARDWARE);

        ApiInstance.density = mainAct.getResources().getDisplayMetrics().density;
        float currentDistance = buttonsDistanceDp * ApiInstance.density;

        final float angleSpacing = getAngleSpacing();
        // 315 is the bottom-right case of `getAngleMiddle`, matching where `onSizeChanged` pins
        // the preview.
        final float angleStart = getAngleStart(315, angleSpacing);

        // The radius shrinks from five times the arc radius to the arc radius. For example, at
        // density 2 it goes from 1200 px to 240 px.
        ValueAnimator AnimValue = ValueAnimator.ofFloat(currentDistance * 5, currentDistance);

        AnimValue.setInterpolator(new DecelerateInterpolator(1.1f));

        AnimValue.setDuration(ANIM_DURATION_CHAT_REVEAL);
        setControlButtonsLayerType(View.LAYER_TYPE_HARDWARE);
        AnimValue.start();
        AnimValue.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float newDistance = (float)animation.getAnimatedValue();
                // The fan starts rotated 135 degrees ahead and unwinds to its resting angles as
                // the fraction reaches 1, while alpha follows the fraction.
                float newAngleStart = angleStart + (1.0f - animation.getAnimatedFraction()) * 135;
                setControlButtonsPositions(newDistance, newAngleStart, angleSpacing);
                setControlButtonsAlpha(animation.getAnimatedFraction());
            }
        });
        AnimValue.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                setControlButtonsLayerType(View.LAYER_TYPE_NONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    /**
     * Ends the call with a fade. It hides the buttons, blocks input, removes the remote views and
     * hides the preview, then fades the white background out over 400 ms. Once the fade ends it
     * unpublishes, disconnects, detaches from the activity, and either finishes the activity (SDK
     * mode with a navigation controller) or runs `onComplete`.
     */
    public void disconnectSession(final Runnable onComplete) {
        // Status broadcasts stop first, so a completed-status broadcast during the fade cannot
        // start a second disconnect.
        unregisterConsultStatusReceiver();
        // With no session, for example after `onDisconnected` cleared it, only the callback runs
        // and `isLoading` is cleared.
        if(mSession == null){
            if(onComplete != null){
                onComplete.run();
                isLoading = false;
            }
            return;
        }
        if(publisherViewRenderer != null && !publisherViewRenderer.areControlButtonsHidden()){
            hideControlButtons();
        }
        userStartedInteraction = true;
        mainAct.pinBlock.setVisibility(View.VISIBLE);
        ApiInstance.userInteractionEnabled = false;
        if (mSubscribers.size() > 0) {
            for (Subscriber subscriber : mSubscribers) {
                if (subscriber != null && subscriber.getView() != null) {
                    subscribersContainer.removeView(subscriber.getView());
                    mSession.unsubscribe(subscriber);
                    subscriber.destroy();
                }
            }
        }
        if(publisherViewRenderer != null){
            publisherViewRenderer.hideView();
        }
        manageSDKCustomHeader(true);
        ValueAnimator AnimValue = ValueAnimator.ofInt(255, 0);
        AnimValue.setDuration(ANIM_DURATION_CHAT_CLOSE);
        AnimValue.start();
        AnimValue.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int newColor = Color.argb((int)animation.getAnimatedValue(), 255, 255, 255);
                videoRoomContainer.setBackgroundColor(newColor);
                // The waiting room fades three times faster than the background, so it is fully
                // transparent after the first third (about 133 ms of 400).
                float waitingRoomAlphaValue = 1.0f-animation.getAnimatedFraction()*3;
                if(waitingRoomAlphaValue < 0) waitingRoomAlphaValue = 0;
                waitingRoomContainer.setAlpha(waitingRoomAlphaValue);

            }
        });
        AnimValue.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {

                if (mPublisher != null) {
                    videoRoomContainer.removeAllViews();
                    videoRoomContainer.setBackgroundColor(Color.TRANSPARENT);
                    videoRoomContainer.setClickable(false);
                    // The publisher is unpublished and destroyed only after the fade, so the
                    // preview stays valid while it animates out.
                    mSession.unpublish(mPublisher);
                    mPublisher.destroy();
                    mPublisher = null;
                }
                if (mSession != null) {
                    mSession.disconnect();
                }
                activity.videoRoomViewController = null;
                stopVideoLogger();
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ApiInstance.videoConsultRunning = false;
                mainAct.activityDetected();
                if (Misc.isSdk() && navigationController != null) {
                    mainAct.finish();
                } else {
                    if(onComplete != null) onComplete.run();
                }
                isLoading = false;
                ApiInstance.userInteractionEnabled = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    /**
     * Quits the logger's thread after 5000 ms, so log calls made right after teardown still find a
     * live logger. API 18 and above call `quitSafely`, older ones `quit`. A logger already cleared
     * is skipped.
     */
    private void stopVideoLogger(){
        mainAct.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(videoLogger == null)
                    return;

                if (Build.VERSION.SDK_INT >= 18){
                    videoLogger.quitSafely();
                } else {
                    videoLogger.quit();
                }
                videoLogger = null;
            }
        }, 5000);
    }

    /**
     * Asks for confirmation before leaving. The single "Yes" button, tinted with the waiting-room
     * colour, dismisses the alert and runs `disconnectSession`, and "No" is passed as the cancel
     * title.
     */
    private void showEndCallConfirmationDialog(){

        ArrayList<Field> buttons = new ArrayList<>();
        Field field = new Field();
        field.title = "Yes";
        field.color = waitingRoomColor;
        field.image = "icn-ok";
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);
                disconnectSession(null);
            }
        };
        buttons.add(field);

        mainAct.showAlertView(null, null, "Are you sure you want to leave this Video Visit?", "No", buttons, false, null);
    }

    private void setMuteButtonStyling(){
        // The local int shadows the colour-name field and holds the resolved colour value.
        int waitingRoomColor = ColorUtils.colorForColorString(activity, this.waitingRoomColor);
        // Unmuted shows a tinted sound icon on a transparent button. Muted inverts this to a white
        // mute icon on a button filled with the room colour.
        if(publishAudio){
            buttonMute.icon.setImageResource(R.drawable.icn_midconsult_sound);
            buttonMute.setIconTint(waitingRoomColor);
            buttonMute.setButtonColor(Color.TRANSPARENT);
            buttonMute.setPressedColor(Color.LTGRAY);
            buttonMute.setContentDescription("Mute button. Double tap to activate.");
        }else{
            buttonMute.icon.setImageResource(R.drawable.icn_midconsult_mute);
            buttonMute.setIconTint(Color.WHITE);
            buttonMute.setButtonColor(waitingRoomColor);
            buttonMute.setPressedColor(ColorUtils.getHighlightColor(waitingRoomColor));
            buttonMute.setContentDescription("Mute button, audio is muted. Double tap to activate.");
        }
    }

    /**
     * Rotates the icon from 0 to −180 degrees over 250 ms. The rotation is absolute, so each tap
     * restarts from 0 rather than adding to the previous turn.
     */
    private void spinButtonIcon(final ShadowedCircleButton button){
        ValueAnimator AnimValue = ValueAnimator.ofFloat(0, -180);
        AnimValue.setDuration(250);
        AnimValue.setInterpolator(new LinearInterpolator());
        AnimValue.start();
        AnimValue.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float angle = (float)animation.getAnimatedValue();
                button.icon.setRotation(angle);
            }
        });
    }

    @Override
    public void onActivityPaused() {
        super.onActivityPaused();
        // The camera is released while the activity is paused, and the flag records that resume
        // must re-initialise it.
        if(cameraCapturer != null){
            cameraCapturer.releaseCamera();
            is_activity_paused = true;
        }
        if (mSession != null) {
            mSession.onPause();
        }
    }

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
        // Permissions are re-checked on resume because they can be revoked while the app is in the
        // background; a denial ends the call.
        checkPermissions(new Runnable() {
            @Override
            public void run() {
                if (mSession != null) {
                    mSession.onResume();
                    if(is_activity_paused && cameraCapturer != null){
                        is_activity_paused = false;
                        // Re-initialises the capturer and selects its current camera index, so the
                        // camera in use before pausing stays selected.
                        cameraCapturer.init();
                        cameraCapturer.swapCamera(cameraCapturer.getCameraIndex());
                    }
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                disconnectSession(null);
            }
        });
    }

    /**
     * Builds the waiting-room content from the first child screen's fields into the bottom layer.
     * It wires the status label for broadcasts and accessibility, and hooks the carousel so
     * scrolling can hide the buttons. It then fades the container in after its first layout.
     */
    private void setUpWaitingRoom(){
        if(sender != null)
            sender.stopActivityIndicatorView();

        ApiInstance.density = mainAct.getResources().getDisplayMetrics().density;

        if(waitingRoomScreen == null){
            return;
        }

        for(Field field: waitingRoomScreen.fields){
            // Fields carrying the "TDFieldOptionIgnore" param are not rendered.
            if(field.params.contains("TDFieldOptionIgnore"))
                continue;
            createViewForField(waitingRoomContainer, null, field);
            if(field.view != null && field.view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) field.view.getLayoutParams();
                if(field.name.equals("gardafenLogo")){
                    params.topMargin = Math.round(20*ApiInstance.density);
                }else if(field.name.equals("consultStateText") && field.view instanceof TextView) {
                    waitingRoomStatus = (TextView)field.view;
                    waitingRoomStatus.setGravity(Gravity.CENTER);
                    waitingRoomStatus.setText("Loading your visit status...");
                    waitingRoomStatus.setContentDescription("Loading your visit status...");
                    // Accessibility focus order runs from the status label to the preview, and
                    // left/up keeps focus on the label itself.
                    waitingRoomStatus.setNextFocusForwardId(mPublisher.getView().getId());
                    waitingRoomStatus.setNextFocusDownId(mPublisher.getView().getId());
                    waitingRoomStatus.setNextFocusLeftId(waitingRoomStatus.getId());
                    waitingRoomStatus.setNextFocusUpId(waitingRoomStatus.getId());
                    // After 800 ms the tip title is hidden from accessibility again and focus is
                    // sent to the status label, so TalkBack reads the status first.
                    mainAct.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // keep the tip title out of accessibility and move focus to the consult status
                            Field tipTitleField = screenData.childScreens.get(0).fieldForFieldName("tipTitle");
                            if (tipTitleField != null) {
                                if (tipTitleField.view != null) {
                                    tipTitleField.view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                                }
                            }
                            waitingRoomStatus.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 800);
                    params.topMargin = Math.round(20*ApiInstance.density);
                    params.bottomMargin = 0;
                }else if(field.view instanceof CustomCarousel){
                    waitingRoomCarousel = (CustomCarousel)field.view;
                    waitingRoomCarousel.setOnScrollListener(new CustomCarousel.OnScrollListener() {
                        @Override
                        public void onScroll() {
                            // Until the user interacts, scrolling the carousel hides the buttons
                            // so they do not cover it.
                            if(!userStartedInteraction)
                                hideControlButtons();
                        }
                    });

                }
            }
        }

        // The fade-in waits for the first layout, so the new field views are measured before they
        // appear. The listener removes itself so later layouts do not replay the fade.
        waitingRoomContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                ValueAnimator AnimValue = ValueAnimator.ofFloat(0.0f, 1.0f);
                AnimValue.setDuration(750);
                AnimValue.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation)
                    {
                        float newAlpha = (float)animation.getAnimatedValue();
                        waitingRoomContainer.setAlpha(newAlpha);
                    }
                });
                AnimValue.start();
                waitingRoomContainer.removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * Back first hides visible buttons; only when they are already hidden does it ask whether to
     * leave the call.
     */
    public void onBackPressed() {
        if(publisherViewRenderer != null && !publisherViewRenderer.areControlButtonsHidden()){
            userStartedInteraction = true;
            hideControlButtons();
        }else{
            showEndCallConfirmationDialog();
        }
    }

    /**
     * Video resumes only if no other modal is still showing. The header is hidden only if the
     * dismissed modal is the one that showed it.
     */
    public void onModalDismissed(String modalScreenName){
        if(!mainAct.navigationController.getTopController().navigationController.showingModalScreen()){
            if(mPublisher != null){
                mPublisher.setPublishVideo(true);
            }
        }
        manageSDKCustomHeader(false, modalScreenName);
    }

    /**
     * Forwards configuration changes to the waiting-room children that implement
     * `FieldValueHandler`.
     */
    @Override
    public void onConfigurationChanged() {
        if(waitingRoomContainer != null){
            for(int i=0;i<waitingRoomContainer.getChildCount();i++){
                View child = waitingRoomContainer.getChildAt(i);
                if(child instanceof FieldValueHandler){
                    ((FieldValueHandler) child).onConfigurationChanged();
                }
            }
        }
    }
}
