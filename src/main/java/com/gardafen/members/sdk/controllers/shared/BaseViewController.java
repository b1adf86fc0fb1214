/*
 * Builds one server-described screen out of views and carries out the actions those views trigger.
 * setupScreenWithData turns each Field of the Screen into a view through createViewForField and
 * addFieldWithParams, records it by name in the fields map, and wires conditional fields and the
 * keyboard Go key. handleAction then routes each Action by its type to navigation, alerts, system
 * intents or network requests. Network results return through actionSuccessCompletion or
 * actionFailureCompletion, which refresh the stack, push or present the next controller and run
 * returned actions. urlRequest, urlResponse and selectedData together feed buildURLRequest, and
 * setNavigationController must run before setupScreenWithData.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.DbData;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.AddTreatmentViewController;
import com.gardafen.members.sdk.controllers.AgreementViewController;
import com.gardafen.members.sdk.controllers.ConsultationDermIntakeViewController;
import com.gardafen.members.sdk.controllers.DoctorsListEHRViewController;
import com.gardafen.members.sdk.controllers.LocationNotificationsViewController;
import com.gardafen.members.sdk.controllers.MapViewController;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.controllers.SearchTreatmentViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Conditional;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.FormFields;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.LocationHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.NonNull;
import com.gardafen.members.sdk.utils.OAuthWebView;
import com.gardafen.members.sdk.utils.OnOauthLogin;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.utils.TDCalendarUtility;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.CheckBoxFieldButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.CustomButton;
import com.gardafen.members.sdk.views.CustomCarousel;
import com.gardafen.members.sdk.views.Divider;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.DropDownSelectedListener;
import com.gardafen.members.sdk.views.DropdownOptionsLayout;
import com.gardafen.members.sdk.views.FooterIconButton;
import com.gardafen.members.sdk.views.FormAutoCompleteEditTextView;
import com.gardafen.members.sdk.views.FormBullet;
import com.gardafen.members.sdk.views.FormCellWithCheck;
import com.gardafen.members.sdk.views.FormCellWithCheckMultiple;
import com.gardafen.members.sdk.views.FormCellWithSubtitle;
import com.gardafen.members.sdk.views.FormCellWithSwitch;
import com.gardafen.members.sdk.views.FormCheckboxContainer;
import com.gardafen.members.sdk.views.FormDateTimePickerContainer;
import com.gardafen.members.sdk.views.FormImagePreview;
import com.gardafen.members.sdk.views.FormPhotoPicker;
import com.gardafen.members.sdk.views.FormPhotoTaker;
import com.gardafen.members.sdk.views.FormSlider;
import com.gardafen.members.sdk.views.FormSortedList;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.FormTextLabel;
import com.gardafen.members.sdk.views.FormTextLabelContainer;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.FormTextViewContainer;
import com.gardafen.members.sdk.views.HTMLTextField;
import com.gardafen.members.sdk.views.HeaderLabel;
import com.gardafen.members.sdk.views.IconButton;
import com.gardafen.members.sdk.views.ListView;
import com.gardafen.members.sdk.views.LoveGardafenView;
import com.gardafen.members.sdk.views.MapViewField;
import com.gardafen.members.sdk.views.MenuButton;
import com.gardafen.members.sdk.views.ScreenBackgroundImageView;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.SegmentedControlField;
import com.gardafen.members.sdk.views.SettingsButton;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.TabBar;
import com.gardafen.members.sdk.views.WebImageView;
import com.gardafen.members.sdk.views.spinner.SwipeRefreshActions;

import java.io.File;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for screen controllers. Subclasses override the empty hooks such as handleInput, the
 * transition callbacks, onSizeChanged and the location callbacks, while field building, validation
 * and action dispatch below are shared.
 */
public class BaseViewController {

    public static float DEFAULT_TOP_PADDING = 20f;
    /**
     * Tag value stored under R.id.container_key on the row and single-line wrapper layouts built
     * in addFieldWithParams. Every reader in this class only checks that the tag is non-null, so
     * the number itself is never compared.
     */
    private final int CONTAINER_VALUE = 1100;
    public float backButtonPos;
    public float menuButtonPos;
    public float closeButtonPos;
    public float progressBarIndicator;
    public float progressBar;
    public int progressBarLeft;
    public int progressBarRight;
    /**
     * Maps each field name to the view created for it, filled by createViewForField in creation
     * order. Iteration order drives validation and saving, so errors are reported in the order the
     * fields were built. A second field with the same name replaces the view but keeps the first
     * entry's position, as LinkedHashMap does on a re-put.
     */
    public LinkedHashMap<String, View> fields = new LinkedHashMap<>();
    /**
     * Hidden fields from the last successful response, stored by actionSuccessCompletion and
     * merged into urlRequest before the next url action is sent.
     */
    protected JSONObject responseHiddenFields;
    /**
     * Base request for this screen. buildURLRequest adds params to the value returned by copy(),
     * and url actions store that built request back here, where the inner AsyncTask reads its
     * params.
     */
    public URLRequest urlRequest = new URLRequest();
    /**
     * Response that led to this screen, or the latest one handled by actionSuccessCompletion.
     * addParamsToUrlRequest merges its hidden fields into each request it builds.
     */
    public URLResponse urlResponse;
    public View rootView;
    public ScreenScrollView rootScrollView;
    public ScreenBackgroundImageView backgroundImage;
    public int backgroundImageResource;
    public LinearLayout footerItemsContainer;
    public ImageView stickyFooterShade;
    /**
     * Main vertical body. Its children are either field views or container-tagged wrapper layouts
     * holding one to three fields, which is why several walkers below look one level deep into
     * tagged children.
     */
    public DrawableLinearLayout screenItemsContainer;
    public Screen screenData;
    public ActivityBase activity;
    public int width;
    public int height;
    /**
     * Guards onStart so a screen with TDScreenOptionClearSavedFieldValues clears the navigation
     * controller's saved values only on its first start, not each time it starts again.
     */
    public boolean didClearSavedFieldValues;
    public NavigationController navigationController;
    /**
     * Reused rectangle. A zero height means getOrderedViews has not yet measured the body, and
     * getEnteringPushOrderedViews returns null in that state.
     */
    public Rect scrollBounds = new Rect();
    public TextView header;
    public MainActivity mainAct;
    /**
     * Data sent with this screen's next request. handleAction replaces it with a url_request_data
     * map when a call-to-action button has a name and text, and addParamsToUrlRequest flattens
     * that map into params. Any other content is sent whole under the key selectedData.
     */
    public HashMap<String, Object> selectedData = new HashMap<>();
    public float topMarginOffset = 0;
    public SwipeRefreshActions swipeRefresh;
    /**
     * Text field created with TDFieldOptionFirstResponder. If several fields have the option, the
     * last one built is kept. onStart opens the keyboard on it.
     */
    private FormTextFieldContainer inputOnDemand;
    /**
     * Resolved screen background colour, white when the screen names none.
     */
    public int backgroundColor;
    public int barColor;
    /**
     * Non-null only while an auto refresh is scheduled. stopRefreshTimer cancels it and sets it
     * back to null.
     */
    private Timer refreshTimer;
    /**
     * Kept so that a second setupScreenWithData call, such as the one update makes, removes the
     * previous listener before adding a new one instead of stacking them.
     */
    private View.OnLayoutChangeListener sizeChangeListener;
    /**
     * Horizontal margin in pixels, read from resources in setNavigationController.
     */
    protected int generalMargin;
    /**
     * Nested controllers. onConfigurationChanged forwards the change to each of them.
     */
    public ArrayList<BaseViewController> childVC = new ArrayList<>();
    /**
     * Set at the end of onStart.
     */
    public boolean isStarted;
    /**
     * Set when a requestLocationPermissionAndContinue action starts. The location permission
     * callbacks act only while it is true.
     */
    private boolean shareLocationScreenShowing;

    /**
     * Returns the screen data's title_for_dependent only when the request is for a member other
     * than the signed-in one, otherwise null. Example: a signed-in member ID of 10 with a request
     * param member_id "12" returns the title, while "10" returns null. A missing title, no
     * signed-in user, a member ID of 0, or a member_id param that is not a String all give null
     * too.
     */
    private String getDependentTitle() {
        Object dataObject = screenData.data.get("screen_data");
        String title = null;
        if (dataObject != null && dataObject instanceof JSONObject) {
            JSONObject jsonData = (JSONObject) dataObject;
            title = jsonData.optString("title_for_dependent");
        }
        if (title == null || title.isEmpty()) {return null;}

        String memberStr = null;
        User user = ApiInstance.currentUser;
        if (user != null && user.getMemberID() != 0) {
            memberStr = ApiInstance.currentUser.getMemberID() + "";
        }

        if (memberStr == null) {return null;}

        // Only a String member_id counts. A numeric value leaves paramMember null, so no dependent
        // title is used.
        Object paramObject = urlRequest.params.get("member_id");
        String paramMember = null;
        if (paramObject != null && paramObject instanceof String) {
            paramMember = (String) paramObject;
        }

        if (paramMember == null) {return null;}

        if (memberStr.equalsIgnoreCase(paramMember)) {return null;}

        return title;
    }

    /**
     * Builds the whole screen from screen. It finds the layout's containers, adds a header,
     * creates a view for each body and footer field, wires conditionals and the Go key, then
     * applies background and card styling and registers a size listener. A second call, as update
     * makes, rebuilds into emptied containers, but the fields map is not cleared.
     */
    public void setupScreenWithData(Screen screen) {
        // Without a screen or a navigation controller nothing is built, and screenData keeps its
        // previous value.
        if (screen == null || navigationController == null) {
            return;
        }
        screenData = screen;

        View swipeRefreshView = rootView.findViewById(R.id.gardafen_screen_swipe_refresh);

        if (swipeRefreshView != null) {
            swipeRefresh = (SwipeRefreshActions) swipeRefreshView;
            // Pull to refresh is enabled only by this screen option. Otherwise the gesture is
            // switched off, so pulling does nothing.
            if (screen.params.contains("TDScreenOptionPullToRefresh")) {
                swipeRefresh.setOnRefreshListener(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshActivated();
                    }
                });
            } else {
                swipeRefresh.setRefreshEnabled(false);
            }
            // With the app header hidden, the refresh layout's top margin is zeroed.
            if (Gardafen.hideGardafenHeader()) {
                ViewGroup.MarginLayoutParams swipeLayoutParams = swipeRefresh.getMarginLayoutParams();
                swipeLayoutParams.topMargin = 0;
            }
        }

        View verticalScrollView = rootView.findViewById(R.id.gardafen_screen_root_scroll_view);
        if (verticalScrollView != null) {
            rootScrollView = (ScreenScrollView) verticalScrollView;

            // Content descriptions here and further down are set only in automated-testing mode,
            // giving containers fixed descriptions.
            if (ApiInstance.isAutomatedTesting) {
                View outerContainer = rootView.findViewById(R.id.gardafen_screen_outer_container);
                if (outerContainer != null) {
                    outerContainer.setContentDescription(activity.getResources().getString(R.string.testing_screen_outer_container));
                }
            }
        }

        // These two values only feed the Crashlytics breadcrumb below. A member_id that is empty
        // or "0" counts as not sent, so the log shows "N".
        int urlParamsCount = 0;
        boolean sentMemberId = false;
        if (urlRequest != null) {
            urlParamsCount = urlRequest.params.size();
            Object memberObj = urlRequest.params.get("member_id");
            if (memberObj != null && !memberObj.toString().isEmpty() && !memberObj.toString().equals("0")) {
                sentMemberId = true;
            }
        }

        if (ApiInstance.activityHelper != null && ApiInstance.activityHelper.useCrashlytics()) {
            Crashlytics.log(screen.name + " | " + screen.osController + " | setupScreenWithData " + (sentMemberId ? "Y " : "N ") + urlParamsCount);
        }

        navigationController.setProgressBar(this);

        // The body container is used without a null check from here on, so the layout must contain
        // it. The footer container may be absent and is null-checked in this method.
        screenItemsContainer = (DrawableLinearLayout) rootView.findViewById(R.id.gardafen_screen_items_container);
        footerItemsContainer = (LinearLayout) rootView.findViewById(R.id.gardafen_footer_items_container);
        stickyFooterShade = (ImageView) rootView.findViewById(R.id.gardafen_sticky_footer_shade);
        backgroundImage = (ScreenBackgroundImageView) rootView.findViewById(R.id.gardafen_screen_background);

        if (ApiInstance.isAutomatedTesting) {
            screenItemsContainer.setContentDescription(activity.getResources().getString(R.string.testing_screen_items_container));
            rootView.setContentDescription("_GardafenRootView");
            if (footerItemsContainer != null) {
                footerItemsContainer.setContentDescription(activity.getResources().getString(R.string.testing_footer_items_container));
            }
        }

        // A header label is added only for a non-empty title, and not for the one subclass tested
        // here. A dependent title from getDependentTitle replaces the screen title when there is
        // one.
        boolean isMyGardafenSdk = this instanceof MyGardafenViewController;
        if (!screen.title.isEmpty() && !isMyGardafenSdk) {
            header = new HeaderLabel(activity);
            String fld_text = screen.title;
            String dependentTitle = getDependentTitle();
            if (dependentTitle != null) {fld_text = dependentTitle;}
            header.setText(fld_text);
            // Any named background other than "white" gets white header text; "purple" does, for
            // example. An empty or "white" background keeps the default text colour.
            if (!screen.backgroundColor.isEmpty() && !screen.backgroundColor.equals("white")) {
                header.setTextColor(Color.WHITE);
            }
            screenItemsContainer.addView(header);

            // The margin is set after addView because addView is what gives the header its layout
            // params.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
            lp.topMargin = Misc.getTopPadding(activity);
        }

        // Counts member_id fields with empty text on the ConsultationMembers screen while
        // Crashlytics is in use. A non-zero count is logged after the loop.
        int numLoveTeladocs = 0;
        for (Field field : screen.fields) {
            // Ignored fields get no view and no entry in fields, so conditionals and validation do
            // not see them.
            if (field.params.contains("TDFieldOptionIgnore")) {continue;}
            Logger.TDLogI(this, " creating view for field name: " + field.name + ", type: " + field.type + ", params: " + field.params + ", padding: " + field.padding);
            if (ApiInstance.activityHelper != null && ApiInstance.activityHelper.useCrashlytics() && screenData.name.equals("ConsultationMembers") && field.name.equals("member_id") && field.text.isEmpty()) {
                numLoveTeladocs++;
            }
            createViewForField(screenItemsContainer, null, field);
        }

        setScreenItemsContainerBottomPadding();

        if (numLoveTeladocs > 0) {
            Crashlytics.setString("debug", numLoveTeladocs + " " + Misc.getDebugString());
            Crashlytics.log("setupScreenWithData: member_id field empty text");
        }

        // Runs after all body fields exist, so the scan can find the last editable text field.
        setLastFieldActionGo();

        if (footerItemsContainer != null) {
            for (int i = 0; i < screen.footerFields.size(); i++) {
                Field field = screen.footerFields.get(i);
                if (field.params.contains("TDFieldOptionIgnore")) {continue;}
                Logger.TDLogI(this, " creating footer view for field name: " + field.name + ", type: " + field.type + ", params: " + field.params + ", padding: " + field.padding);
                createViewForField(footerItemsContainer, null, field);
            }
            // A sticky footer and its shade image are tinted with the screen's background colour.
            if (screenData.params.contains("TDScreenOptionStickyFooter")) {
                int colorForFooter = ColorUtils.colorForColorString(activity, screen.backgroundColor);
                footerItemsContainer.setBackgroundColor(colorForFooter);
                stickyFooterShade.setColorFilter(colorForFooter);
            }
        }

        // Listeners are attached first. insertConditionalFields then adds fields for conditionals
        // that already match the initial values, inserting them straight into the body without the
        // temporary dropdown layout.
        observeFieldsWithConditionals(screen);
        insertConditionalFields(screen);

        // An image name that resolves to no drawable (resource ID 0) falls back to the default
        // drawable R.drawable.img_hp_bg_fpo.
        if (!screen.backgroundImage.isEmpty()) {
            backgroundImageResource = Misc.getImageResourceId(activity, screen.backgroundImage);
            if (backgroundImage != null) {
               if (backgroundImageResource != 0) {
                   // This one image name is stretched to match the parent in both directions, and
                   // doNotSetSize is set on the background view.
                   if (screen.backgroundImage.equals("best-doc-carousel-img")) {
                       backgroundImage.doNotSetSize = true;
                       ViewGroup.LayoutParams verticalScrollViewLayoutParams = backgroundImage.getLayoutParams();
                       verticalScrollViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                       verticalScrollViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                       backgroundImage.setLayoutParams(verticalScrollViewLayoutParams);
                   }
                   backgroundImage.setImageResource(backgroundImageResource);
               } else {
                   backgroundImage.setImageResource(R.drawable.img_hp_bg_fpo);
               }
               backgroundImage.setVisibility(View.VISIBLE);
            }

        }

        if (!screen.backgroundColor.isEmpty()) {
            backgroundColor = ColorUtils.colorForColorString(activity, screen.backgroundColor);
        } else {
            backgroundColor = Color.WHITE;
        }

        // Card styling runs after the fields are built because it checks whether the last body
        // child is a call-to-action button.
        if (screenData.params.contains("TDScreenOptionIsCard")) {cardSetupScreenWithData();}

        // Size changes are observed on the scroll view when the layout has one, otherwise on the
        // root view.
        View viewTreeObserverView = rootView;
        if (rootScrollView != null) {viewTreeObserverView = rootScrollView;}

        if (sizeChangeListener != null) {viewTreeObserverView.removeOnLayoutChangeListener(sizeChangeListener);}
        sizeChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A 1080x1920 layout followed by 1920x1080 calls onSizeChanged a second time,
                // while an identical relayout does not.
                if (v.getWidth() != width || v.getHeight() != height) {
                    // size changed or it's first time this listener is called
                    width = v.getWidth();
                    height = v.getHeight();
                    onSizeChanged(width, height);
                }
            }
        };
        viewTreeObserverView.addOnLayoutChangeListener(sizeChangeListener);
    }

    /**
     * Stops the auto-refresh timer first, so the user's pull runs now and refreshWasPulled(true)
     * restarts the timer with a full interval.
     */
    protected void swipeRefreshActivated() {
        stopRefreshTimer();
        refreshWasPulled(true);
    }

    /**
     * Nested screens, those with a parentScreen, keep their padding. Others get only a bottom
     * padding: the dimension plus the container's field top margin. setPadding also sets left, top
     * and right to 0.
     */
    public void setScreenItemsContainerBottomPadding() {
        if (screenData.parentScreen != null) {
            return;
        }
        screenItemsContainer.setPadding(0, 0, 0, mainAct.pixDimen(R.dimen.gardafen_screen_items_container_bottom_padding) + FormFields.getFieldTopMargin(screenItemsContainer));
    }

    /**
     * Work to run after NavigationController.refreshStack. actionSuccessCompletion supplies one
     * that replays the response actions when the screen waits for the refresh.
     */
    public interface PostRefreshStackTask {
        void execute();
    }

    /**
     * Runs the screen's refresh_action when its screen data holds one as a JSON object; otherwise
     * it only stops the spinner. byUser is true for a pull and false for a timer tick. Only a pull
     * reschedules the timer, while ticks leave the fixed-rate schedule running.
     */
    public void refreshWasPulled(boolean byUser) {
        Object actionData = Misc.screenDataObject(screenData, "refresh_action");
        Action action = null;
        if (actionData instanceof JSONObject) {
            JSONObject actionJson = (JSONObject)actionData;
            action = new Action(actionJson);
        }

        Logger.TDLogI(this, "refreshWasPulled called, by user?: " + byUser + " action: " + action);

        if (action != null) {
            handleAction(action, null);
        } else if (swipeRefresh != null && swipeRefresh.isRefreshEnabled()) {
            swipeRefresh.setRefreshing(false);
        }

        if (byUser) {
            activateRefreshTimer();
        }
    }

    /**
     * Styles card screens. The bottom padding depends on whether a call-to-action button ends the
     * body. If the screen has a complete action, the first layout with a non-zero height adds a
     * full-height clickable overlay to the root, with two corner images, and tapping it runs the
     * screen action.
     */
    private void cardSetupScreenWithData() {
        boolean isButtonLastControl = screenItemsContainer.getChildCount() != 0 && screenItemsContainer.getChildAt(screenItemsContainer.getChildCount() - 1) instanceof CallToActionButton;
        screenItemsContainer.setPadding(0, 0, 0, isButtonLastControl ? mainAct.pixDimen(R.dimen.gardafen_card_screen_max_bottom_padding) : mainAct.pixDimen(R.dimen.gardafen_card_screen_max_bottom_padding_no_button));
        // Without a screen action that has both type and value, the card is not clickable and no
        // overlay is added.
        if (screenData.action == null || screenData.action.type.isEmpty() || screenData.action.value.isEmpty()) {return;}

        final View outerContainer = (View)screenItemsContainer.getParent();
        outerContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Zero-height passes are ignored and the listener stays registered, so the overlay
                // waits for a real layout.
                if (v.getHeight() == 0) {return;}
                // Posted so the views are added after the current layout pass rather than from
                // inside the layout callback.
                outerContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        backgroundImage.setVisibility(View.VISIBLE);
                        // The root view must be a FrameLayout. The overlay's height is the root's
                        // pixel height at this moment, not MATCH_PARENT.
                        final FrameLayout rootView = ((FrameLayout)BaseViewController.this.rootView);
                        RelativeLayout actionContainer = new RelativeLayout(activity);
                        actionContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                screenActionRequested();
                            }
                        });
                        actionContainer.setLayoutParams(new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, rootView.getHeight()));
                        rootView.addView(actionContainer);
                        ImageView rd = new ImageView(activity);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        // Corner image at the bottom right, tinted with the screen's bar colour.
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        rd.setLayoutParams(params);
                        rd.setImageResource(R.drawable.corner_arrow_purple);
                        rd.setColorFilter(ColorUtils.colorForColorString(activity, screenData.barColor));
                        actionContainer.addView(rd);
                        rd = new ImageView(activity);
                        params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        // The arrow sits inside the corner, offset in dp scaled by density: at
                        // density 2 it is 25 px from the right and 32 px from the bottom. It is
                        // tinted with the background colour.
                        params.rightMargin = Math.round(12.5f * ApiInstance.density);
                        params.bottomMargin = Math.round(16f * ApiInstance.density);
                        rd.setLayoutParams(params);
                        rd.setImageResource(R.drawable.icn_carrot_fwd_12);
                        rd.setColorFilter(ColorUtils.colorForColorString(activity, screenData.backgroundColor));
                        actionContainer.addView(rd);
                    }
                });
                // Removed after the first real layout, so the overlay is added only once.
                outerContainer.removeOnLayoutChangeListener(this);
            }
        });
    }

    /**
     * Initial pass over the conditionals. For each one whose field exists, it reads the field's
     * current value and inserts the conditional's fields when an "equal" value matches or a
     * "notEqual" value differs. Only String values can match; any other value, or a view that is
     * not a FieldValueHandler, leaves the fields out.
     */
    private void insertConditionalFields(Screen screen) {
        for (Conditional conditional : screen.conditionals) {
            if (fields.containsKey(conditional.fieldName)) {
                Object value = null;
                View targetField = fields.get(conditional.fieldName);
                if (targetField instanceof FieldValueHandler) {
                    value = ((FieldValueHandler)targetField).getFieldValue();
                }
                if (conditional.type.equals("equal")) {
                    if (value instanceof String && value.equals(conditional.value)) {
                        insertDropdownFields(conditional, fields.get(conditional.fieldName), false);
                    }
                } else if (conditional.type.equals("notEqual")) {
                    if (value instanceof String && !value.equals(conditional.value)) {
                        insertDropdownFields(conditional, fields.get(conditional.fieldName), false);
                    }
                }
            }
        }
    }

    /**
     * Attaches change listeners for each conditional whose field has a view. Text fields report
     * dropdown selections and item changes, switches report checked changes, and checkbox
     * containers report the option button named like the conditional's field. Other view types get
     * no listener.
     */
    private void observeFieldsWithConditionals(Screen screen) {
        for (final Conditional conditional : screen.conditionals) {
            View clickableField = fields.get(conditional.fieldName);
            if (clickableField == null) {continue;}
            if (clickableField instanceof FormTextFieldContainer) {
                final FormTextFieldContainer formTextField = formTextFieldForConditional(conditional);
                if (formTextField != null) {
                    formTextField.setDropDownSelectedListener(new DropDownSelectedListener() {
                        @Override
                        public void onItemSelected(int index) {
                            conditionalItemSelected(formTextField);
                        }
                    });
                    formTextField.setItemChangedListener(new FormTextFieldContainer.ItemChangedListener() {
                        @Override
                        public void onItemChanged() {
                            conditionalItemSelected(formTextField);
                        }
                    });
                }
            } else if (clickableField instanceof FormCellWithSwitch) {
                final FormCellWithSwitch formCell = (FormCellWithSwitch)clickableField;
                formCell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        conditionalSwitchItemSelected(formCell);
                    }
                });
            } else if (clickableField instanceof FormCheckboxContainer) {
                final FormCheckboxContainer formCheckboxContainer = (FormCheckboxContainer)clickableField;
                // The option is looked up by the conditional's own field name, so the checkbox
                // option must have the same name the container is registered under.
                CheckBoxFieldButton checkBoxFieldButton = formCheckboxContainer.optionFields.get(conditional.fieldName);
                if (checkBoxFieldButton != null) {
                    checkBoxFieldButton.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            conditionalCheckboxItemSelected(conditional, formCheckboxContainer, isChecked);
                        }
                    });
                }
            }
        }
    }

    /**
     * Rewires keyboard handling on the last editable text field in the body, looking one level
     * into container-tagged rows; each later field replaces an earlier candidate. It is called
     * again after conditional fields are inserted, so a new last field gets the action.
     */
    public void setLastFieldActionGo() {
        // find the last editable text field, its keyboard action triggers the screen action
        FormTextFieldContainer lastFormTextField = null;
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View v = screenItemsContainer.getChildAt(i);
            if (v.getTag(R.id.container_key) != null) {
                // container layout
                ViewGroup containerLayout = (ViewGroup)v;
                for (int k = 0; k < containerLayout.getChildCount(); k++) {
                    View containerField = containerLayout.getChildAt(k);
                    if (containerField instanceof FormTextFieldContainer) {
                        FormTextFieldContainer formTextField = (FormTextFieldContainer)containerField;
                        if (formTextField.isEditable() && formTextField.editTextView != null) {
                            lastFormTextField = formTextField;
                        }
                    }
                }
            } else if (v instanceof FormTextFieldContainer) {
                FormTextFieldContainer formTextField = (FormTextFieldContainer)v;
                if (formTextField.isEditable() && formTextField.editTextView != null) {
                    lastFormTextField = formTextField;
                }
            }
        }
        // With a screen action the keyboard key shows Go; without one it shows no action.
        if (lastFormTextField != null && lastFormTextField.editTextView != null) {
            if (screenData.action == null) {
                lastFormTextField.editTextView.setImeOptions(EditorInfo.IME_ACTION_NONE);
            } else {
                lastFormTextField.editTextView.setImeOptions(EditorInfo.IME_ACTION_GO);
            }
            final FormTextFieldContainer finalLastFormTextField = lastFormTextField;
            lastFormTextField.editTextView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-up of Enter triggers, so one press runs the action once.
                    // Without a screen action the key is left unconsumed.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                        if (screenData.action != null) {
                            // A subclass can consume the input by returning true from handleInput.
                            // The base version only hides the keyboard and returns false, so the
                            // screen action runs.
                            boolean inputHandled = handleInput(finalLastFormTextField);
                            if (!inputHandled) {
                                handleAction(screenData.action, null);
                            }
                            return true;
                        }
                        return false;
                    }
                    return false;
                }
            });

        }
    }

    /**
     * Hook for subclasses. Returning false lets the screen action run once the keyboard is hidden.
     */
    public boolean handleInput(FormTextFieldContainer formTextFieldContainer) {
        Misc.hideSoftKeyboard(mainAct);
        return false;
    }

    public View getRootView() {
        return rootView;
    }

    public void closeButtonPressed() {}

    /**
     * Returns the request to send: urlRequest (created if it is null) passed through copy(), then
     * extended by addParamsToUrlRequest.
     */
    public URLRequest buildURLRequest() {
        if (urlRequest == null) {
            urlRequest = new URLRequest();
        }
        URLRequest copy = urlRequest.copy();
        addParamsToUrlRequest(copy);

        // On the ConsultationMembers screen, an empty member_id in the built request is reported
        // to Crashlytics as a non-fatal exception. The request is still returned.
        if (ApiInstance.activityHelper != null && ApiInstance.activityHelper.useCrashlytics() && screenData.name.equals("ConsultationMembers")) {
            Object memberObj = copy.params.get("member_id");
            if (memberObj != null && memberObj.toString().isEmpty()) {
                Crashlytics.logException(new Exception("ConsultationMembers, member_id empty"));
            }
        }

        return copy;
    }

    /**
     * Adds params in a fixed order, and since HashMap.put overwrites, a later step wins on the
     * same key. The order is: response hidden fields, whatever addParamsFromBaseViewController
     * adds, the signed-in member ID, selectedData, then option-driven flags.
     * TDScreenOptionDontSendParams skips all of it.
     */
    public void addParamsToUrlRequest(URLRequest urlRequest) {
        if (screenData.params.contains("TDScreenOptionDontSendParams")) {
            return;
        }
        // A failed conversion of the hidden fields is swallowed, and the request goes on without
        // them.
        if (urlResponse != null && urlResponse.responseHiddenFields != null) {
            try {
                urlRequest.params.putAll(JSON.toMap(urlResponse.responseHiddenFields));
            } catch (Exception ignored) {}
        }
        urlRequest.addParamsFromBaseViewController(this);
        // The signed-in member's ID is sent as logged_in_member_id unless a Misc check on the
        // activity rules it out.
        if (ApiInstance.currentUser != null && !Misc.isBestDoctors(mainAct)) {
            urlRequest.params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
        }
        // Example: after handleAction stores url_request_data {member_id: "12"}, the request gains
        // member_id="12" directly. A selectedData without that HashMap entry is sent whole under
        // the key selectedData. Non-String keys of the inner map are skipped.
        if (selectedData.size() > 0) {
            if (!selectedData.containsKey("url_request_data") || !(selectedData.get("url_request_data") instanceof HashMap)) {
                urlRequest.params.put("selectedData", selectedData);
            } else {
                HashMap<String, Object> urlRequestData = (HashMap<String, Object>) selectedData.get("url_request_data");
                for (Object key : urlRequestData.keySet()) {
                    if (key instanceof String) {
                        urlRequest.params.put(key.toString(), urlRequestData.get(key));
                    }
                }
            }
        }

        // This flag is sent only with the screen option and when the package named in resources is
        // installed.
        if (screenData.params.contains("TDScreenOptionKinsaAvailability") && Misc.isPackageInstalled(activity, activity.getResources().getString(R.string.kinsa_package_name))) {
            urlRequest.params.put("is_kinsa_app_available", true);
        }

        // Demo mode is forwarded only from non-production builds.
        if (!mainAct.getResources().getBoolean(R.bool.isProduction) && ApiInstance.getPref("demo_mode_enabled", false)) {
            urlRequest.params.put("demo_mode_enabled", "1");
        }

        if (screenData.params.contains("TDScreenOptionIncludeAppEntryParams")) {
            // SDK_INT above LOLLIPOP_MR1 means Android 6.0 or later, where runtime permissions
            // exist. The flag is sent while fine location is not yet granted.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && mainAct.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                urlRequest.params.put("can_ask_for_location_permission", true);
            }
        }
    }

    /**
     * A checked option inserts the conditional's fields through a temporary layout only for an
     * "equal" conditional. Unchecking, or any other conditional type, removes them. The
     * conditional's value is not compared here.
     */
    public void conditionalCheckboxItemSelected(Conditional conditional, FormCheckboxContainer formCheckboxContainer, boolean checked) {
        if (navigationController.isActionDisallowed() || conditional == null) {
            return;
        }
        if (conditional.type.equals("equal") && checked) {
            insertDropdownFields(conditional, formCheckboxContainer, true);
        } else {
            removeDropdownFields(conditional);
        }
    }

    /**
     * Handles a switch toggle. Each conditional on this switch's field name whose field has at
     * least one option inserts its fields when the switch is on and the type is "equal", and
     * removes them otherwise. Conditionals are iterated from an array snapshot.
     */
    public void conditionalSwitchItemSelected(FormCellWithSwitch formCell) {
        if (navigationController.isActionDisallowed()) {
            return;
        }
        Conditional[] conditionals = screenData.conditionals.toArray(new Conditional[screenData.conditionals.size()]);
        if (formCell == null) {return;}
        for (Conditional conditional : conditionals) {
            if (conditional.fieldName.equals(formCell.getField().name) && formCell.getField() != null && formCell.getField().options.size() != 0) {
                if (conditional.type.equals("equal") && formCell.isChecked()) {
                    insertDropdownFields(conditional, formCell, true);
                } else {
                    removeDropdownFields(conditional);
                }
            }
        }
    }

    /**
     * Handles a dropdown choice or text change for conditionals on this field's name. "equal"
     * inserts when the value matches and removes otherwise, and "notEqual" does the reverse.
     * Example: equal "yes" inserts on "yes" and removes on "no". A null value changes nothing.
     */
    public void conditionalItemSelected(FormTextFieldContainer formTextField) {
        if (navigationController.isActionDisallowed()) {
            return;
        }
        Conditional[] conditionals = screenData.conditionals.toArray(new Conditional[screenData.conditionals.size()]);
        for (Conditional conditional : conditionals) {
            FormTextFieldContainer fieldToObserve = formTextFieldForConditional(conditional);
            if (conditional.fieldName.equals(formTextField.getField().name)) {
                String fieldValue = formTextField.getFieldValue();
                // fieldToObserve is the view registered under the conditional's field name, the
                // same name just matched, and it serves as the insertion anchor.
                if (fieldToObserve != null && fieldToObserve.field != null && fieldValue != null) {
                    if (conditional.type.equals("equal")) {
                        if (conditional.value.equals(fieldValue)) {
                            insertDropdownFields(conditional, fieldToObserve, true);
                        } else {
                            removeDropdownFields(conditional);
                        }
                    } else if (conditional.type.equals("notEqual")) {
                        if (!conditional.value.equals(fieldValue)) {
                            insertDropdownFields(conditional, fieldToObserve, true);
                        } else {
                            removeDropdownFields(conditional);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reverses insertDropdownFields. It drops the Field objects from the screen model and their
     * names from fields, then removes each view. A view that is not a direct body child is located
     * inside a wrapper layout, and that whole wrapper is removed.
     */
    private void removeDropdownFields(Conditional conditional) {
        screenData.fields.removeAll(conditional.fields);
        for (Field f : conditional.fields) {
            fields.remove(f.name);
            if (f.view == null) {continue;}
            // indexOfChild returns -1 when the view sits inside a row or single-line wrapper
            // rather than directly in the body.
            if (screenItemsContainer.indexOfChild(f.view) == -1) {
                ViewGroup containerLayout = null;
                for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
                    View v = screenItemsContainer.getChildAt(i);
                    if (v instanceof ViewGroup) {
                        ViewGroup vc = (ViewGroup) v;
                        if (vc.indexOfChild(f.view) != -1) {
                            containerLayout = vc;
                        }
                    }
                }
                if (containerLayout != null) {
                    screenItemsContainer.removeViewInLayout(containerLayout);
                }
                continue;
            }
            screenItemsContainer.removeViewInLayout(f.view);
        }
        // removeViewInLayout skips the layout request for each removal, so one requestLayout is
        // issued after all of them.
        screenItemsContainer.requestLayout();
    }

    /**
     * Creates field's view right after afterField's view, or after its wrapper when afterField
     * sits in a container-tagged row. Example: an anchor at body index 3 places the new view at 4.
     * Nothing happens if a field with that name is already registered or the anchor has no view.
     * The Field is not added to screenData.fields.
     */
    public void insertField(Field field, Field afterField) {
        if (fields.containsKey(field.name)) {return;}

        View fieldView = afterField.view;
        if (fieldView == null) {return;}

        int indexOfChild;
        if (((View)afterField.view.getParent()).getTag(R.id.container_key) != null) {
            indexOfChild = screenItemsContainer.indexOfChild((View)afterField.view.getParent()) + 1;
        } else {
            indexOfChild = screenItemsContainer.indexOfChild(afterField.view) + 1;
        }

        createViewForField(screenItemsContainer, indexOfChild, field);
    }

    /**
     * Unregisters the name first, then removes the view and its Field model when the view is a
     * direct child of the body or footer. A view nested in a wrapper is not a direct child, so
     * only its map entry is removed.
     */
    public void removeField(String fieldName) {
        View fieldView = fields.get(fieldName);
        Field field = null;
        if (fieldView instanceof FieldValueHandler) {
            field = ((FieldValueHandler) fieldView).getField();
        }
        fields.remove(fieldName);
        if (fieldView == null) {return;}

        if (screenItemsContainer.indexOfChild(fieldView) != -1) {
            screenItemsContainer.removeView(fieldView);
            if (field != null && screenData.fields.contains(field)) {
                screenData.fields.remove(field);
            }
        } else if (footerItemsContainer.indexOfChild(fieldView) != -1) {
            footerItemsContainer.removeView(fieldView);
            if (field != null && screenData.footerFields.contains(field)) {
                screenData.footerFields.remove(field);
            }
        }
    }

    /**
     * Inserts a conditional's fields below topView. With createTempDropDownLayout false they go
     * straight into the body after the anchor. With true they are built inside a
     * DropdownOptionsLayout, which is moved below the anchor when measured and emptied into the
     * body when expanded. Does nothing if any of the fields is already in the screen model.
     */
    private void insertDropdownFields(Conditional conditional, final View topView, boolean createTempDropDownLayout) {
        // Position of the anchor in the body: its wrapper's index when it sits in a
        // container-tagged row, its own index otherwise, and 0 when there is no anchor or parent.
        int topViewPos = 0;
        if (topView != null) {
            ViewParent fieldParent = topView.getParent();
            if (fieldParent != null) {
                View fieldParentView = (View)fieldParent;
                if (fieldParentView.getTag(R.id.container_key) != null) {
                    topViewPos = screenItemsContainer.indexOfChild(fieldParentView);
                } else {
                    topViewPos = screenItemsContainer.indexOfChild(topView);
                }
            }
        }
        // A field already present means this conditional was inserted before, so a repeated
        // selection does not duplicate views.
        for (Field field : conditional.fields) {
            if (Field.getFieldByName(screenData.fields, field.name) != null) {
                return;
            }
        }
        final ViewGroup containerLayout;
        final DropdownOptionsLayout tempLayout;
        if (!createTempDropDownLayout) {
            containerLayout = screenItemsContainer;
        } else {
            // The temporary layout starts at the end of the body and receives the new views at
            // indices 0, 1, 2 and so on.
            tempLayout = new DropdownOptionsLayout(mainAct);
            tempLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            screenItemsContainer.addView(tempLayout);
            containerLayout = tempLayout;
            final int fTopViewPos = topViewPos;
            tempLayout.setOnLayoutActionsListener(new DropdownOptionsLayout.LayoutActionsListener() {
                @Override
                public void onMeasured() {
                    screenItemsContainer.removeView(tempLayout);
                    screenItemsContainer.addView(tempLayout, fTopViewPos + 1);
                }

                @Override
                public void onExpanded() {
                    // With no anchor, the fields start at body index 0.
                    int lastConditionalIndex = 0;
                    if (topView != null) {lastConditionalIndex = fTopViewPos + 1;}
                    int j = lastConditionalIndex;
                    int childCount = tempLayout.getChildCount();
                    // Each pass takes child 0 because removing it shifts the rest down, while j
                    // advances. Example: an anchor at 2 with two children places them at 3 and 4.
                    for (int i = 0; i < childCount; j++, i++) {
                        View v = tempLayout.getChildAt(0);
                        tempLayout.removeView(v);
                        screenItemsContainer.addView(v, j);
                    }
                    screenItemsContainer.removeView(tempLayout);
                    setLastFieldActionGo();
                }
            });
        }
        // Direct insertion starts right after the anchor. Inside the temporary layout it starts at
        // 0.
        int indexForDropDownField = 0;
        if (!createTempDropDownLayout && topView != null) {
            indexForDropDownField = topViewPos + 1;
        }
        for (int i = 0; i < conditional.fields.size(); i++) {
            Field field = conditional.fields.get(i);
            Logger.TDLogI(this, " inserting conditional field: " + field.name + ", type: " + field.type + ", params: " + field.params);
            // A lone conditional field is marked as both a single and a dropdown conditional.
            if (conditional.fields.size() == 1) {
                field.params.add("TDFieldOptionSingleConditional");
                field.params.add("TDFieldOptionDropdownConditional");
            }
            boolean insertedField = false;
            // Fields revealed by a switch are marked as dropdown parts (text fields) or dropdown
            // switches, with the first one flagged. They lose their padding and top margin below.
            if (field.type.equals("formTextField")) {
                if (topView != null && topView instanceof FormCellWithSwitch) {
                    field.params.add("TDFieldOptionDropdownConditional");
                    if (i == 0) {
                        field.params.add("TDFieldOptionDropdownFirst");
                    }
                    insertedField = true;
                }
            }
            if (field.type.equals("cellWithSwitch")) {
                if (topView != null && topView instanceof FormCellWithSwitch) {
                    field.params.add("TDFieldOptionDropdownConditionalSwitch");
                    if (i == 0) {
                        field.params.add("TDFieldOptionDropdownFirst");
                    }
                    insertedField = true;
                }
            }
            if (insertedField) {
                field.padding.top = 0;
                field.padding.bottom = 0;
                field.topMargin = 0;
            }
            // The index advances only when the view became a child of its own. A field merged into
            // an existing row leaves the next field at the same index.
            boolean fieldWasAdded = createViewForField(containerLayout, indexForDropDownField, field);
            if (fieldWasAdded) {
                indexForDropDownField++;
            }
        }
        // The duplicate check above reads these fields from the screen model the next time.
        screenData.fields.addAll(conditional.fields);
        // In temporary-layout mode the Go key is rewired in onExpanded instead, once the views are
        // in the body.
        if (!createTempDropDownLayout) {
            setLastFieldActionGo();
        }
    }

    private FormTextFieldContainer formTextFieldForConditional(Conditional conditional) {
        View targetField = fields.get(conditional.fieldName);
        if (targetField == null || !(targetField instanceof FormTextFieldContainer)) {
            return null;
        }
        return (FormTextFieldContainer) targetField;
    }

    public boolean isHome() {
        return screenData.params.contains("TDScreenOptionIsHome");
    }

    /**
     * The bar is hidden for the subclass tested here, or when the screen has TDScreenOptionNoBar.
     */
    public boolean isBarHidden() {
        if (this instanceof MyGardafenViewController || (screenData != null && screenData.params.contains("TDScreenOptionNoBar"))) {
            return true;
        }
        return false;
    }

    public Screen getScreen() {
        return screenData;
    }

    /**
     * Creates the view for one field according to field.type and adds it to view at position; null
     * appends. Most branches set field.topMargin before the view's constructor runs. Returns true
     * when the view became a child of view on its own, and false for an unknown type, a map field
     * without map support, or a field merged into a row or single-line wrapper. Registration and
     * action wiring happen at the end, only when field.view is set.
     */
    protected boolean createViewForField(ViewGroup view, Integer position, Field field) {
        if (field == null) {return false;}
        boolean viewWasCreated = false;
        // -1 is the addView index that appends at the end.
        int index = position != null ? position : -1;
        // Dropdown conditional fields lose their vertical padding here.
        if (field.params.contains("TDFieldOptionDropdownConditional") || field.params.contains("TDFieldOptionDropdownConditionalSwitch")) {
            field.padding.top = 0;
            field.padding.bottom = 0;
            field.topMargin = 0;
        }
        if (field.type.equals("callToActionButton")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            view.addView(new CallToActionButton(activity, field), index);
            viewWasCreated = true;
        } else if (field.type.equals("formTextField")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            FormTextFieldContainer formTextField = new FormTextFieldContainer(activity, this, field);
            // With several first-responder fields, the last one becomes inputOnDemand.
            if (field.params.contains("TDFieldOptionFirstResponder")) {
                inputOnDemand = formTextField;
            }
            viewWasCreated = addFieldWithParams(view, index, formTextField, field);
        } else if (field.type.equals("text")) {
            // Text fields use the image variant only when an image is named. Their top margin is
            // set after adding, then applied through applyPaddingToFieldView, which adds padding
            // and topMargin to the existing margins.
            View textField;
            if (field.image.isEmpty()) {
                textField = new FormTextLabelTextView(activity, field, this);
                viewWasCreated = addFieldWithParams(view, index, textField, field);
            } else {
                textField = new FormTextLabel(activity, field);
                viewWasCreated = addFieldWithParams(view, index, textField, field);
            }
            if (viewWasCreated) {
                // 12 dp scaled by density, for example 36 px at density 3.
                field.topMargin = Math.round(12 * ApiInstance.density);
                // On an untitled body screen the first child gets no top margin. A child count of
                // 1 means this view is the only one.
                if (screenData.title.isEmpty() && !field.isFooter() && screenItemsContainer != null && screenItemsContainer.getChildCount() == 1) {
                    field.topMargin = 0; // if this is the first field, give it 0 top margin
                }
                applyPaddingToFieldView(textField, field);
            }
        } else if (field.type.equals("formTextLabel")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            FormTextLabelContainer formTextLabelContainer = new FormTextLabelContainer(activity, field, this);
            viewWasCreated = addFieldWithParams(view, index, formTextLabelContainer, field);
        } else if (field.type.equals("formCheckboxContainer")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            FormCheckboxContainer formCheckboxContainer = new FormCheckboxContainer(mainAct, this, field);
            viewWasCreated = addFieldWithParams(view, index, formCheckboxContainer, field);
        } else if (field.type.equals("footerIconButton")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            viewWasCreated = addFieldWithParams(view, index, new FooterIconButton(activity, field), field);
        } else if (field.type.equals("formBullet")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            FormBullet formBullet = new FormBullet(mainAct, field);
            viewWasCreated = addFieldWithParams(view, index, formBullet, field);
        } else if (field.type.equals("photoPicker")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            FormPhotoPicker formPhotoPicker = new FormPhotoPicker(mainAct, field, this);
            viewWasCreated = addFieldWithParams(view, index, formPhotoPicker, field);
        } else if (field.type.equals("formTextView")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            FormTextViewContainer formTextViewContainer = new FormTextViewContainer(activity, field);
            viewWasCreated = addFieldWithParams(view, index, formTextViewContainer, field);
        } else if (field.type.equals("formImage")) {
            // This and several later types are added with addView directly, not through
            // addFieldWithParams, so they never join rows or single-line wrappers.
            field.topMargin = FormFields.getFieldTopMargin(view);
            FormImagePreview formImagePreview = new FormImagePreview(activity, field);
            view.addView(formImagePreview, index);
            applyPaddingToFieldView(formImagePreview, field);
            viewWasCreated = true;
        } else if (field.type.equals("cellWithSubtitle")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            FormCellWithSubtitle formCellWithSubtitle = new FormCellWithSubtitle(mainAct, field);
            view.addView(formCellWithSubtitle, index);
            viewWasCreated = true;
        } else if (field.type.equals("cellWithSwitch")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            FormCellWithSwitch formCellWithSwitch = new FormCellWithSwitch(mainAct, field);
            view.addView(formCellWithSwitch, index);
            viewWasCreated = true;
        } else if (field.type.equals("cellWithCheck")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            FormCellWithCheck formCellWithCheck = new FormCellWithCheck(mainAct, field);
            view.addView(formCellWithCheck, index);
            viewWasCreated = true;
        } else if (field.type.equals("cellWithCheckMultiple")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            FormCellWithCheckMultiple formCellWithCheckMultiple = new FormCellWithCheckMultiple(mainAct, field);
            view.addView(formCellWithCheckMultiple, index);
            viewWasCreated = true;
        } else if (field.type.equals("bar")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            view.addView(getBarView(field), index);
            viewWasCreated = true;
        } else if (field.type.equals("button")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            // The button gets a reference to this screen's model.
            field.screen = screenData;
            viewWasCreated = addFieldWithParams(view, index, new CustomButton(activity, field), field);
        } else if (field.type.equals("carousel")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            CustomCarousel carouselField = new CustomCarousel(activity, field);
            view.addView(carouselField, index);
            viewWasCreated = true;
        } else if (field.type.equals("webImage")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            WebImageView webImage = new WebImageView(mainAct, field);
            view.addView(webImage, index);
            viewWasCreated = true;
        } else if (field.type.equals("image")) {
            // Image fields map the image name to a drawable resource. With no name or no matching
            // drawable, an empty ImageView is still added and registered.
            field.topMargin = FormFields.getFieldTopMargin(view);
            ImageView imageView = new ImageView(activity);
            if (!field.image.isEmpty()) {
                // Lowercasing and replacing '-' with '_' matches Android resource naming;
                // "Icn-Arrow" becomes "icn_arrow", for example.
                String normalizedImageName = field.image.toLowerCase();
                normalizedImageName = normalizedImageName.replace("-", "_");
                int id = activity.getResources().getIdentifier(normalizedImageName, "drawable", activity.getPackageName());
                if (id != 0) {
                    imageView.setImageResource(id);
                    if (field.params.contains("TDFieldOptionLeft")) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_START);
                    } else if (field.params.contains("TDFieldOptionRight")) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_END);
                    }
                    int horizontalMargin = 0;
                    // Edge to edge overrides any left or right scale type with FIT_XY and drops
                    // the horizontal margin.
                    if (field.params.contains("TDFieldOptionEdgeToEdge")) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setAdjustViewBounds(true);
                    } else {
                        horizontalMargin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
                    }
                    int width = LinearLayout.LayoutParams.MATCH_PARENT;
                    int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    Rect size;
                    // A size parsed from the field text replaces the match_parent/wrap_content
                    // defaults, scaled to pixels: a parsed 100x50 at density 2 gives 200x100 px.
                    if (!field.text.isEmpty() && (size = Misc.parseImageSize(field.text)) != null) {
                        width = Math.round(size.width() * ApiInstance.density);
                        height = Math.round(size.height() * ApiInstance.density);
                    }
                    LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(width, height);
                    imgLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    imgLayoutParams.rightMargin = horizontalMargin;
                    imgLayoutParams.leftMargin = horizontalMargin;
                    imageView.setLayoutParams(imgLayoutParams);
                    // Accessibility settings are applied only outside automated testing. Without a
                    // label, the image is hidden from screen readers.
                    if (!ApiInstance.isAutomatedTesting) {
                        if (field.accessibilityLabel != null) {
                            imageView.setContentDescription(field.accessibilityLabel);
                            imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                        } else {
                            imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        }
                    }
                }
            }
            // This is the only branch that assigns field.view in this method.
            field.view = imageView;
            view.addView(imageView, index);
            applyPaddingToFieldView(imageView, field);
            viewWasCreated = true;
        } else if (field.type.equals("loveGardafen")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            LoveGardafenView loveGardafenView = new LoveGardafenView(activity, field);
            view.addView(loveGardafenView, index);
            viewWasCreated = true;
        } else if (field.type.equals("settingsButton")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            SettingsButton settingsButton = new SettingsButton(activity, field);
            view.addView(settingsButton, index);
            viewWasCreated = true;
        } else if (field.type.equals("htmlTextField")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            HTMLTextField htmlField = new HTMLTextField(activity, field);
            view.addView(htmlField, index);
            viewWasCreated = true;
        } else if (field.type.equals("mapViewField")) {
            // Without map support nothing is created, and the method returns false.
            if (Misc.doesHaveGoogleMaps()) {
                field.topMargin = FormFields.getFieldTopMargin(view);
                View mapView = new MapViewField(activity, field);
                view.addView(mapView, index);
                viewWasCreated = true;
            }
        } else if (field.type.equals("slider")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            final LinearLayout sliderView = new FormSlider(activity, field);
            view.addView(sliderView, index);
            sliderView.invalidate();
            viewWasCreated = true;
        } else if (field.type.equals("segmentControlField")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            view.addView(new SegmentedControlField(activity, field), index);
            viewWasCreated = true;
        } else if (field.type.equals("formDateTimePicker")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            view.addView(new FormDateTimePickerContainer(activity, this, field), index);
            viewWasCreated = true;
        } else if (field.type.equals("photoTaker")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            view.addView(new FormPhotoTaker(mainAct, this, field), index);
            viewWasCreated = true;
        } else if (field.type.equals("formSortedList")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            FormSortedList sortedList = new FormSortedList(mainAct, field, this);
            view.addView(sortedList, index);
            viewWasCreated = true;
        } else if (field.type.equals("tabBar")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            TabBar tabBar = new TabBar(mainAct, field, this);
            view.addView(tabBar, index);
            viewWasCreated = true;
        } else if (field.type.equals("divider")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            view.addView(new Divider(activity, field), index);
            viewWasCreated = true;
        } else if (field.type.equals("menuButton")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            view.addView(new MenuButton(activity, field), index);
            viewWasCreated = true;
        } else if (field.type.equals("list")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            ListView list = new ListView(activity, field, this);
            view.addView(list, index);
            viewWasCreated = true;
        } else if (field.type.equals("iconButton")) {
            field.topMargin = FormFields.getFieldTopMargin(view);
            IconButton iconButton = new IconButton(activity, field);
            view.addView(iconButton, index);
            viewWasCreated = true;
        }
        // Post-processing for any field whose view is set: it restores a saved value, adds a test
        // description, registers the view under field.name and wires its click action.
        if (field.view != null) {
            applySavedValueToFieldView(field);
            if (ApiInstance.isAutomatedTesting && field.name != null && field.type != null && field.type.length() >= 2) {
                if (!field.type.equals("callToActionButton") && !field.type.contains("settingsButton") && !field.type.contains("footerIconButton") && (!field.type.contains("formTextField") || field.options.size() <= 0)) {
                    // Example: type "formTextField" with name "email" gets "_FormTextField_email".
                    // Call-to-action buttons, settings buttons, footer icon buttons and text
                    // fields with options are skipped.
                    String contentDesc = field.type.substring(0, 1).toUpperCase() + field.type.substring(1);
                    field.view.setContentDescription("_" + contentDesc + "_" + field.name);
                }
            }
            // we set field.view in the create call
            fields.put(field.name, field.view);
            // A field's own action takes priority.
            if (field.action != null && field.action.type != null && !field.action.type.isEmpty()) {
                field.setOnActionListener(new ClickActionListener() {
                    @Override
                    public void onFieldClicked(Field field) {
                        handleAction(field.action, field);
                    }
                });
            } else if (field.type.equals("callToActionButton") && screenData.action != null) {
                Logger.TDLogI(this, " setting screen action, type: " + screenData.action.type + " : " + screenData.action.value + " for button: " + field.name);
                field.setOnActionListener(new ClickActionListener() {
                    @Override
                    public void onFieldClicked(Field field) {
                        handleAction(screenData.action, field);
                    }
                });
            }
        }
        return viewWasCreated;
    }

    /**
     * Adds the field's dp padding, scaled by density, onto the view's existing margins, plus
     * field.topMargin on top. Example at density 2 with padding left 8, top 4, topMargin 24 and
     * zero margins: left 16, top 32. Views without margin layout params are left alone.
     */
    private void applyPaddingToFieldView(View view, Field field) {
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {return;}

        final ViewGroup.MarginLayoutParams textLP = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        textLP.setMargins(
                textLP.leftMargin + Math.round(field.padding.left * ApiInstance.density),
                textLP.topMargin + Math.round(field.padding.top * ApiInstance.density) + field.topMargin,
                textLP.rightMargin + Math.round(field.padding.right * ApiInstance.density),
                textLP.bottomMargin + Math.round(field.padding.bottom * ApiInstance.density)
        );
    }

    /**
     * Builds a bar field. With an image, it is a horizontal row holding the tinted icon and a bar
     * whose vertical margins are zeroed; if no icon view can be made, the row stays empty. Without
     * an image, it is the bar alone, with left, top and right padding added to its margins and a
     * bottom margin of 0.
     */
    private View getBarView(Field field) {
        View barView;
        if (!field.image.isEmpty()) {
            LinearLayout hLayout = new LinearLayout(activity);
            barView = hLayout;

            LinearLayout.LayoutParams hLayoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            hLayout.setLayoutParams(hLayoutParams);
            hLayout.setGravity(Gravity.CENTER_VERTICAL);

            ImageView iconView = FormFields.getBarImageViewForResourceName(activity, field);
            if (iconView != null) {
                final LinearLayout.LayoutParams iconLayoutParams = (LinearLayout.LayoutParams)iconView.getLayoutParams();
                iconLayoutParams.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_bar_side_padding);
                iconView.setColorFilter(ColorUtils.colorForColorString(activity, field.color));
                hLayout.addView(iconView);

                View innerBar = getInnerBarView(field);
                LinearLayout.LayoutParams barLayoutParams = (LinearLayout.LayoutParams)innerBar.getLayoutParams();
                barLayoutParams.bottomMargin = 0;
                barLayoutParams.topMargin = 0; // no margin so we can align
                hLayout.addView(innerBar);
            }
        } else {
            barView = getInnerBarView(field);
            LinearLayout.LayoutParams barLayoutParams = (LinearLayout.LayoutParams)barView.getLayoutParams();

            barLayoutParams.setMargins(
                    barLayoutParams.leftMargin + Math.round(field.padding.left * ApiInstance.density),
                    barLayoutParams.topMargin + Math.round(field.padding.top * ApiInstance.density),
                    barLayoutParams.rightMargin + Math.round(field.padding.right * ApiInstance.density),
                    0);
        }
        return barView;
    }

    /**
     * A full-width view with a fixed height from resources, side margins from resources and
     * field.topMargin on top. It is coloured only when field.color is non-empty.
     */
    private View getInnerBarView(Field field) {
        View barView = new View(activity);
        int barHeight = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_bar_field_height);
        LinearLayout.LayoutParams barLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, barHeight);
        final int barSidePadding = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_bar_side_padding);
        barLayoutParams.setMargins(barSidePadding, field.topMargin, barSidePadding, 0);
        barView.setLayoutParams(barLayoutParams);
        if (!field.color.isEmpty()) {
            barView.setBackgroundColor(ColorUtils.colorForColorString(activity, field.color));
        }
        return barView;
    }

    /**
     * Places a field view according to its size options and returns whether it was added to view
     * as a new child of its own; the result is also stored in field.addedToRoot. Fractional sizes
     * share horizontal rows, and TDFieldOptionSingleLine gets its own RelativeLayout wrapper.
     * Other fields either join an open single-line wrapper or are added at position, where -1
     * appends.
     */
    private boolean addFieldWithParams(ViewGroup view, int position, View fieldView, Field field) {
        int index = position != -1 ? position : -1;
        boolean addedToRoot = true;
        if (field.params.contains("TDFieldOptionHalfSize") || field.params.contains("TDFieldOptionThirdSize") || field.params.contains("TDFieldOptionTwoThirdsSize")) {
            // The row candidate is the child just before the insertion position, or the last child
            // when appending. It counts only if it is a LinearLayout.
            int lastHorizontalContainerIndex = view.getChildCount() - 1;
            if (position != -1) {
                lastHorizontalContainerIndex = position - 1;
            }
            LinearLayout lastHorizontalContainer = null;
            if (view.getChildAt(lastHorizontalContainerIndex) instanceof LinearLayout) {
                lastHorizontalContainer = (LinearLayout) view.getChildAt(lastHorizontalContainerIndex);
            }
            // numberOfChildrenToInsertOn is the row's capacity: once its child count reaches it, a
            // new row is started. A half-size field gives 2. For thirds, the capacity depends on
            // what the row already holds, and -1 forces a new row.
            int numberOfChildrenToInsertOn = 2;
            if (field.params.contains("TDFieldOptionHalfSize")) {
                numberOfChildrenToInsertOn = 2;
            } else if (lastHorizontalContainer == null) {
                numberOfChildrenToInsertOn = -1;
            } else if (lastHorizontalContainer.getChildCount() != 1) {
                // Row with two children: two-thirds plus a third, in either order, is full at
                // capacity 2. Two thirds take a third child only when the new field is also a
                // third (capacity 3). Any other pair keeps 2, so a new row starts. A first child
                // that is not a FieldValueHandler gives -1, and a row with 0 or 3 or more children
                // gets 3.
                if (lastHorizontalContainer.getChildCount() == 2) {
                    if (lastHorizontalContainer.getChildAt(0) instanceof FieldValueHandler) {
                        FieldValueHandler firstField = (FieldValueHandler) lastHorizontalContainer.getChildAt(0);
                        if (lastHorizontalContainer.getChildAt(1) instanceof FieldValueHandler) {
                            FieldValueHandler secondField = (FieldValueHandler) lastHorizontalContainer.getChildAt(1);
                            if (firstField.getField().params.contains("TDFieldOptionTwoThirdsSize") && secondField.getField().params.contains("TDFieldOptionThirdSize")) {
                                numberOfChildrenToInsertOn = 2;
                            } else if (firstField.getField().params.contains("TDFieldOptionThirdSize") && secondField.getField().params.contains("TDFieldOptionTwoThirdsSize")) {
                                numberOfChildrenToInsertOn = 2;
                            } else if (firstField.getField().params.contains("TDFieldOptionThirdSize") && secondField.getField().params.contains("TDFieldOptionThirdSize") && field.params.contains("TDFieldOptionThirdSize")) {
                                numberOfChildrenToInsertOn = 3;
                            }
                        } else {
                            numberOfChildrenToInsertOn = -1;
                        }
                    } else {
                        numberOfChildrenToInsertOn = -1;
                    }
                } else {
                    // we probably have 3
                    numberOfChildrenToInsertOn = 3;
                }
            } else {
                // Row with one child: after a two-thirds field, another two-thirds gets capacity 1
                // and starts a new row, while anything else gets 2 and joins. After any other
                // field the capacity is -1, so a new row starts.
                numberOfChildrenToInsertOn = -1;
                if (lastHorizontalContainer.getChildAt(0) instanceof FieldValueHandler) {
                    FieldValueHandler onlyChild = (FieldValueHandler) lastHorizontalContainer.getChildAt(0);
                    if (onlyChild != null) {
                        boolean containsTwoThirdsParam = false;
                        for (String p : onlyChild.getField().params) {
                            if (p.equals("TDFieldOptionTwoThirdsSize")) {
                                containsTwoThirdsParam = true;
                            }
                        }
                        if (containsTwoThirdsParam) {
                            if (field.params.contains("TDFieldOptionTwoThirdsSize")) {
                                numberOfChildrenToInsertOn = 1;
                            } else {
                                numberOfChildrenToInsertOn = 2;
                            }
                        } else {
                            numberOfChildrenToInsertOn = -1;
                        }
                    } else {
                        numberOfChildrenToInsertOn = -1;
                    }
                }
            }
            // Example with two half fields: the first finds no horizontal row and starts one, and
            // the second sees a row at 1 of 2 and joins it. A third half field sees 2 of 2 and
            // starts a new row.
            if (!isHorizontalContainerAdded(view, position) || lastHorizontalContainer == null || lastHorizontalContainer.getChildCount() >= numberOfChildrenToInsertOn) {
                LinearLayout hLayout = new LinearLayout(activity);
                hLayout.setTag(R.id.container_key, CONTAINER_VALUE);
                LinearLayout.LayoutParams hLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Rows align their children along the bottom. The row carries the top margin from
                // FormFields, and the field's own top margin is zeroed.
                hLayout.setGravity(Gravity.BOTTOM);
                int fieldTopMargin = FormFields.getFieldTopMargin(view, position);
                hLayoutParams.topMargin = fieldTopMargin;
                hLayoutParams.gravity = Gravity.BOTTOM;
                if (fieldView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    final LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)fieldView.getLayoutParams();
                    lParams.topMargin = 0;
                }
                hLayout.setOrientation(LinearLayout.HORIZONTAL);
                hLayout.setLayoutParams(hLayoutParams);
                view.addView(hLayout, index);
                // The first field of a row gets a full left margin and half a right margin. A
                // second field joining a one-child row gets the mirror image, so with a 16 px
                // margin the gap between them is 8 + 8 = 16 px.
                if (field.params.contains("TDFieldOptionHalfSize") || field.params.contains("TDFieldOptionThirdSize") || field.params.contains("TDFieldOptionTwoThirdsSize")) {
                    ViewGroup.MarginLayoutParams containerLP = (ViewGroup.MarginLayoutParams) fieldView.getLayoutParams();
                    containerLP.leftMargin += activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
                    containerLP.rightMargin += Math.round(activity.getResources().getDimension(R.dimen.gardafen_general_horizontal_margin) / 2);
                }
                hLayout.addView(fieldView);
            } else {
                LinearLayout horizontalContainer = (LinearLayout) view.getChildAt(lastHorizontalContainerIndex);
                if (horizontalContainer != null) {
                    if (horizontalContainer.getChildCount() == 1 && (field.params.contains("TDFieldOptionHalfSize") || field.params.contains("TDFieldOptionTwoThirdsSize") || field.params.contains("TDFieldOptionThirdSize"))) {
                        ViewGroup.MarginLayoutParams containerLP = (ViewGroup.MarginLayoutParams) fieldView.getLayoutParams();
                        containerLP.leftMargin += Math.round(activity.getResources().getDimension(R.dimen.gardafen_general_horizontal_margin) / 2);
                        containerLP.rightMargin += activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
                    }
                    if (fieldView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                        final LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)fieldView.getLayoutParams();
                        lParams.topMargin = 0;
                    }
                    horizontalContainer.addView(fieldView);
                }
                // Joining an existing row is reported as not added to root, so callers keep their
                // insertion index.
                addedToRoot = false;
            }

        } else if (field.params.contains("TDFieldOptionSingleLine")) {
            // Each single-line field gets a RelativeLayout wrapper tagged as a container. Body
            // wrappers get horizontal margins and a top margin, while footer wrappers keep default
            // params. The field keeps wrap_content size with a 10 dp right margin. The result is
            // false even though the wrapper itself is a new child.
            RelativeLayout hLayout = new RelativeLayout(activity);
            hLayout.setGravity(Gravity.BOTTOM);
            hLayout.setTag(R.id.container_key, CONTAINER_VALUE);
            if (!field.isFooter()) {
                LinearLayout.LayoutParams hLayoutParams =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                hLayoutParams.leftMargin = hLayoutParams.rightMargin =
                        mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
                hLayoutParams.topMargin = FormFields.getFieldTopMargin(view);
                hLayout.setLayoutParams(hLayoutParams);
            }
            applyPaddingToFieldView(hLayout, field);
            view.addView(hLayout, index);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (fieldView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                lp = (RelativeLayout.LayoutParams) fieldView.getLayoutParams();
            }
            lp.rightMargin = Math.round(10 * ApiInstance.density);
            fieldView.setLayoutParams(lp);
            hLayout.addView(fieldView);
            addedToRoot = false;
        } else {
            // If the last child is an open single-line wrapper (a tagged RelativeLayout with fewer
            // than 2 children), this field joins it to the right of the first view, which gets the
            // ID container_first_view. With TDFieldOptionRight the field keeps its own layout
            // params. This check looks at the last child regardless of position.
            if (view.getChildCount() - 1 != -1 && view.getChildAt(view.getChildCount() - 1).getTag(R.id.container_key) != null &&
                    view.getChildAt(view.getChildCount() - 1) instanceof RelativeLayout &&
                    ((RelativeLayout)view.getChildAt(view.getChildCount() - 1)).getChildCount() < 2) {
                RelativeLayout container = (RelativeLayout)view.getChildAt(view.getChildCount() - 1);
                if (container.getChildCount() != 0 && !field.params.contains("TDFieldOptionRight")) {
                    View firstFieldView = container.getChildAt(0);
                    firstFieldView.setId(R.id.container_first_view);
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.addRule(RelativeLayout.RIGHT_OF, R.id.container_first_view);
                    fieldView.setLayoutParams(lp);
                }
                container.addView(fieldView);
                addedToRoot = false;
            } else {
                // Otherwise the field becomes a plain child at index.
                view.addView(fieldView, index);
            }
        }
        field.addedToRoot = addedToRoot;
        return addedToRoot;
    }

    /**
     * True only when the child before position, or the last child when appending, is a horizontal
     * LinearLayout. An empty parent gives false. Position 0 looks at index -1, where getChildAt
     * returns null, so it gives false too.
     */
    private boolean isHorizontalContainerAdded(ViewGroup view, int position) {
        boolean isAdded = true;
        int horizontalContainerIndex = view.getChildCount() - 1;
        if (position != -1) {
            horizontalContainerIndex = position - 1;
        }
        if (view.getChildCount() == 0) {
            return false;
        }
        if (view.getChildAt(horizontalContainerIndex) instanceof LinearLayout) {
            LinearLayout container = (LinearLayout)view.getChildAt(horizontalContainerIndex);
            if (container.getOrientation() != LinearLayout.HORIZONTAL) {
                isAdded = false;
            }
        } else {
            isAdded = false;
        }
        return isAdded;
    }

    /**
     * Runs after handleAction. It sends the action's tracking key as an event through the activity
     * helper, but only for actions that are not network actions.
     */
    private void handleTrackingAction(Action action) {
        if (action.trackingKey != null
                && !action.trackingKey.isEmpty()) {
            boolean isNetworkAction = action.isNetworkAction();
            if (!isNetworkAction) {
                if (ApiInstance.activityHelper != null) {
                    ApiInstance.activityHelper.trackAppsFlyerEvent(action.trackingKey, "", "AppFlyer");
                }
            }
        }
    }

    /**
     * Handles actions from notifications; only the "url" type does anything. The HUD message is
     * the params' message with its HTML stripped, or a default text. params must contain "value".
     */
    public void handleNotificationAction(Action action, HashMap<String, Object> params) {
        Logger.TDLogI(this, "handleNotificationAction " + action.type + " | " + action.value);
        if (action.type.equals("url")) {
            String message = "";

            try {
                params.get("urlString").toString();
            } catch (NullPointerException e) {
                // not used and no reason to fail if missing
            }

            if (params.containsKey("message")) {
                message = Html.fromHtml(params.get("message").toString()).toString();
            }

            if (message.isEmpty()) {
                message = "We are loading your request.";
            }

            // A forgot-password token link signs the current user out first, passing false to
            // logOutUser, before the request runs.
            String action_val = params.get("value").toString();
            if (action_val.contains("screens/authentication/forgot_password_token")) {
                ApiInstance.data.currentUser();
                if (ApiInstance.currentUser != null) {
                    mainAct.logOutUser(false);
                }
            }

            mainAct.showHUDView(this, message, params, action, null);
        }
    }

    /**
     * Runs an action unless the navigation controller currently disallows actions.
     */
    public void handleAction(Action action, Field field) {
        handleAction(action, field, false);
    }

    /**
     * Dispatches every action type. It returns at once when actions are disallowed, unless
     * alwaysRun is set. It then clears focus and the keyboard, resolves the triggering field and
     * branches on action.type; unknown types do nothing beyond tracking. Several branches call it
     * again, for example update_consult and the oAuth completion action.
     */
    public void handleAction(final Action action, Field field, boolean alwaysRun) {
        if (!alwaysRun && navigationController.isActionDisallowed()) {
            return;
        }
        clearViewsFocus(fields);
        Misc.hideSoftKeyboard(activity);
        navigationController.onWindowFocusChanged(false);

        String actionLogString = "[ no field ]";
        if (field != null) {
            actionLogString = "field: " + field.name;
            if (field.action != null) {
                actionLogString += " " + field.action.type + " : " + field.action.value;
            } else {
                actionLogString += " no field action";
            }
        }
        Logger.TDLogI(this, " handleAction type: " + action.type + ", value: " + action.value + " | " + actionLogString);
        if (ApiInstance.activityHelper != null && ApiInstance.activityHelper.useCrashlytics()) {
            Crashlytics.log(" handleAction type: " + action.type + ", value: " + action.value + " | " + actionLogString);
        }

        Field foundField = field;

        // Without a field, the first call-to-action button whose own action has the same type and
        // value is used as the source. Its field then drives selectedData, validation, the HUD
        // choice and spinners below.
        if (foundField == null) {
            // try to find action in fields
            for (Map.Entry<String, View> entry : fields.entrySet()) {
                if (!(entry.getValue() instanceof CallToActionButton)) {continue;}
                CallToActionButton button = (CallToActionButton)entry.getValue();
                if (button.getField().action == null || action.type == null || action.value == null) {continue;}
                if (button.getField().action.type == null || button.getField().action.value == null) {continue;}
                if (button.getField().action.type.equals(action.type) && button.getField().action.value.equals(action.value)) {
                    foundField = button.getField();
                    break;
                }
            }
            // The tracking option is read from the screen when no field was passed, and from the
            // field otherwise.
            if (screenData.params.contains("TDScreenOptionTrackAction")) {
                if (ApiInstance.activityHelper != null) {
                    ApiInstance.activityHelper.trackEvent(screenData.name, action.type, action.value);
                }
            }
        } else {
            if (foundField.params.contains("TDFieldOptionTrackAction")) {
                if (ApiInstance.activityHelper != null) {
                    ApiInstance.activityHelper.trackEvent(screenData.name, action.type, action.value);
                }
            }
        }

        final Field fieldForAction = foundField;

        // A call-to-action button with a name and text replaces selectedData with url_request_data
        // {name: text}. addParamsToUrlRequest then sends it as a plain param: a button named
        // member_id with text "12" sends member_id="12".
        if (fieldForAction != null && fieldForAction.view instanceof CallToActionButton) {
            if (!fieldForAction.name.isEmpty() && !fieldForAction.text.isEmpty()) {
                selectedData.clear();
                HashMap<String, Object> urlRequestData = new HashMap<>();
                urlRequestData.put(fieldForAction.name, fieldForAction.text);
                selectedData.put("url_request_data", urlRequestData);
                Logger.TDLogI(this, " handleAction set selectedData: " + selectedData);
            } else {
                // An empty-text member_id button on ConsultationMembers is only logged, and
                // selectedData is left unchanged.
                if (fieldForAction.name.equals("member_id") && screenData.name.equals("ConsultationMembers")) {
                    if (ApiInstance.activityHelper != null && ApiInstance.activityHelper.useCrashlytics()) {
                        Crashlytics.setString("debug", Misc.getDebugString());
                        Crashlytics.log("url_request_data: member_id empty text");
                    }
                }

            }

        }

        String screenActionValidationError = null;
        // screen: validation failures are shown as an error. Otherwise the identified screen is
        // loaded with a newly built request and pushed.
        if (action.type.equals("screen")) {
            if (action.needsValidation) {
                screenActionValidationError = validateFieldCompletion(fieldForAction);
            }
            if (screenActionValidationError == null) {
                mainAct.hideError();
                BaseViewController vc = Screen.loadScreenByIdentifier(activity, action.value, buildURLRequest(), urlResponse, action.data);
                if (vc != null) {
                    Logger.TDLogI(this, " found screen for identifier: " + action.value + ", name: " + vc.screenData.name + ", progress: " + vc.screenData.progress + ", controller: " + vc.screenData.osController);
                    // A loaded screen with progress 0 is not pushed while a modal is showing; the
                    // modal is hidden instead.
                    if (vc.screenData.progress != 0 || !mainAct.navigationController.showingModalScreen()) {
                        navigationController.pushViewController(vc, true);
                    } else {
                        mainAct.navigationController.hideModalScreen();
                    }
                } else {
                    Logger.TDLogE(this, " ERROR: no screen found for identifier: " + action.value);
                }
            } else {
                navigationController.showError(screenActionValidationError);
            }
        } else if (action.type.equals("modal_screen")) {
            mainAct.hideError();
            if (action.needsValidation) {
                screenActionValidationError = validateFieldCompletion(fieldForAction);
                if (screenActionValidationError != null) {
                    activity.showError(screenActionValidationError);
                    return;
                }
            }
            BaseViewController vc = Screen.loadScreenByIdentifier(activity, action.value, buildURLRequest(), urlResponse, action.data);
            if (vc != null) {
                vc.screenData.modalDelegate = this;
                vc.screenData.progress = -1;
                if (vc instanceof ConsultationDermIntakeViewController ||
                        vc instanceof AddTreatmentViewController ||
                        vc instanceof SearchTreatmentViewController ||
                        vc instanceof DoctorsListEHRViewController) {
                    vc.screenData.delegate = this;
                }
                navigationController.showModalScreen(vc, null);
            } else {
                Logger.TDLogE(this, " ERROR: no screen found for indentifier: " + action.value);
            }
        } else if (action.type.equals("document")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                handleDocumentAction(action, fieldForAction, null);
            } else if (this.mainAct.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                handleDocumentAction(action, fieldForAction, null);
            } else {
                mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
                    @Override
                    public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
                        // The PIN prompt flag is set before the permission request and cleared
                        // when the result arrives.
                        mainAct.doNotShowPinPrompt = false;
                        if (requestCode == 45678 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            handleDocumentAction(action, fieldForAction, null);
                        } else if (requestCode == 45678) {
                            activity.showError("Unable to open");
                            ApiInstance.userInteractionEnabled = true;
                        }
                    }
                });
                mainAct.doNotShowPinPrompt = true;
                mainAct.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 45678);
            }
        } else if (action.type.equals("call")) {
            String barColor = screenData.barColor;
            String numberCopy = action.value.replace("-", "");
            numberCopy = numberCopy.replace("(", "");
            numberCopy = numberCopy.replace(")", "");
            final String cleanedNumber = numberCopy;
            final ArrayList<Field> otherButtons = new ArrayList<>();
            Field okButton = new Field();
            okButton.title = "Okay";
            okButton.color = barColor;
            if (barColor.isEmpty() || barColor.equalsIgnoreCase("white")) {
                if (!screenData.backgroundColor.equalsIgnoreCase("white") && !screenData.backgroundColor.equalsIgnoreCase("clear")) {
                    okButton.color = screenData.backgroundColor;
                } else {
                    okButton.color = "lightBlue";
                }
            }
            okButton.image = "icn-ok";

            okButton.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + cleanedNumber));
                    intent.setData(Uri.parse("tel:" + cleanedNumber));
                    // On Android 6.0 or later, a missing CALL_PHONE permission is requested first.
                    // On older versions without the permission, nothing happens.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        boolean hasPermission = (mainAct.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
                        if (hasPermission) {
                            makePhoneCall(intent, action);
                        } else {
                            mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
                                @Override
                                public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
                                    // After a granted result, doNotShowPinPrompt stays true; only
                                    // a denial resets it.
                                    mainAct.doNotShowPinPrompt = true;
                                    if (requestCode == 34567) {
                                        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                                        if (granted) {
                                            makePhoneCall(intent, action);
                                        } else {
                                            mainAct.doNotShowPinPrompt = false;
                                            activity.showError("Phone permission denied");
                                        }
                                    }
                                }
                            });
                            mainAct.doNotShowPinPrompt = true;
                            mainAct.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 34567);
                        }
                    } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        makePhoneCall(intent, action);
                    }
                }
            };
            otherButtons.add(okButton);

            // Any open alert is dismissed first, and the Call alert appears once the dismissal
            // finishes.
            mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
                @Override
                public void onAlertViewDismissed() {
                    mainAct.showAlertView("Call", null, action.value, "Cancel", otherButtons, false, null);
                }
            });
        } else if (action.type.equals("webview")) {
            mainAct.hideError();
            navigationController.showWebViewModal(action.value, new NavigationController.WebViewHandler() {
                @Override
                public void onViewInflated(View view) {
                    View cancelButton = view.findViewById(R.id.modal_webview_cancel_button);
                    cancelButton.setVisibility(View.GONE);
                    View doneButton = view.findViewById(R.id.modal_webview_done_button);
                    doneButton.setVisibility(View.VISIBLE);
                    doneButton.findViewById(R.id.modal_webview_done_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            navigationController.hideModalScreen();
                        }
                    });
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    return false;
                }
            });
        } else if (action.type.equals("pushAlert")) {
            Logger.TDLogI(this, " handleAction type: pushAlert, params: " + action.data);
            if (action.data == null) {return;}
            String messageText = action.data.optString("message_text");
            if (messageText.isEmpty()) {return;}
            String alertTitle = action.data.optString("alert_title");
            if (alertTitle.isEmpty()) {
                alertTitle = "Alert";
            }
            String cancelButtonTitle = action.data.optString("cancel_button_title");
            if (cancelButtonTitle.isEmpty()) {
                cancelButtonTitle = "Not now";
            }
            String actionButtonTitle = action.data.optString("action_button_title");
            if (actionButtonTitle.isEmpty()) {
                actionButtonTitle = "Ok";
            }
            String actionButtonImage = action.data.optString("action_button_image");
            String actionButtonAction = action.data.optString("action");
            String actionButtonValue = action.data.optString("value");
            ArrayList<Field> otherButtons = new ArrayList<>();
            if (actionButtonValue.isEmpty() || actionButtonAction.isEmpty()) {
                if (action.data.optString("cancel_button_title").isEmpty()) {
                    cancelButtonTitle = "Ok";
                }
            } else {
                Field button = new Field();
                button.title = actionButtonTitle;
                button.color = "purple";
                button.image = actionButtonImage;
                Action buttonAction = new Action();
                button.action = buttonAction;
                buttonAction.type = actionButtonAction;
                buttonAction.value = actionButtonValue;
                buttonAction.data = action.data;
                otherButtons.add(button);
            }
            mainAct.showAlertView(alertTitle, null, messageText, cancelButtonTitle, otherButtons, false, null);
        } else if (action.type.equals("alert")) {
            String body = action.value;
            String barColor = screenData.barColor;
            if (barColor.isEmpty() || barColor.equals("white")) {
                barColor = "lightBlue";
            }
            ArrayList<Field> fields = new ArrayList<>();
            Field okbtn = new Field();
            okbtn.title = "Okay";
            okbtn.color = barColor;
            okbtn.image = "icn-ok";
            okbtn.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    mainAct.dismissAlertView(true);
                }
            };
            fields.add(okbtn);
            mainAct.showAlertView("We're sorry", null, body, null, fields, false, null);
        } else if (action.type.equals("gardafenHelp")) {
            String body = action.value;
            String barColor = screenData.barColor;
            if (barColor.isEmpty() || barColor.equals("white")) {
                barColor = "lightBlue";
            }
            ArrayList<Field> fields = new ArrayList<>();
            Field okbtn = new Field();
            okbtn.title = "Okay";
            okbtn.color = barColor;
            okbtn.image = "icn-ok";
            okbtn.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    mainAct.dismissAlertView(true);
                }
            };
            fields.add(okbtn);
            Field callbtn = new Field();
            callbtn.title = "Call " + ApiInstance.activityHelper.getDisplayPhone();
            callbtn.color = barColor;
            callbtn.image = "icn-phonenumber";
            callbtn.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    final Action a = new Action();
                    a.type = "call";
                    a.value = ApiInstance.activityHelper.getDisplayPhone();
                    mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
                        @Override
                        public void onAlertViewDismissed() {
                            handleAction(a, null);
                        }
                    });
                }
            };
            fields.add(callbtn);
            mainAct.showAlertView("We're sorry", null, body, null, fields, false, null);
        } else if (action.type.equals("gardafenAppStore")) {
            final String appPackageName = mainAct.getPackageName();

            ArrayList<Field> fields = new ArrayList<>();
            Field okbtn = new Field();
            okbtn.title = "Okay";
            okbtn.color = screenData.barColor;
            okbtn.image = "icn-ok";
            okbtn.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    mainAct.dismissAlertView(true);
                    try {
                        mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            };
            fields.add(okbtn);
            mainAct.showAlertView("Go to Play Store", null, mainAct.getResources().getString(R.string.playstore_redirect_message), "Cancel", fields, false, null);
        } else if (action.type.equals("appStore")) {
            try {
                mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + action.value)));
            } catch (android.content.ActivityNotFoundException anfe) {
                mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + action.value)));
            }
        } else if (action.type.equals("selector")) {
            if (action.needsValidation) {
                screenActionValidationError = validateFieldCompletion(fieldForAction);
            }
            if (screenActionValidationError == null) {
                if (!action.value.isEmpty()) {
                    invokeSelector(action.value);
                }
            } else {
                navigationController.showError(screenActionValidationError);
            }
        } else if (action.type.equals("update_consult")) {
            if (action.data == null) {return;}
            String consultationID = action.data.optString("consultation_id");
            String consultStatus = action.data.optString("consult_status");

            if (consultationID.isEmpty() || consultStatus.isEmpty()) {
                return;
            }
            Logger.TDLogI(this, " handleAction, update_consult, consultation id: " + consultationID + ", status: " + consultStatus);
            if (consultStatus.equalsIgnoreCase("Cancelled")) {
                String message = action.data.optString("status_text");
                if (message.isEmpty()) {message = "Your visit has been cancelled.";}
                Action helpAction = new Action();
                helpAction.type = "gardafenHelp";
                helpAction.value = message;
                handleAction(helpAction, null);
            }
            boolean appLaunchedFromNotification = action.data.optBoolean("push_from_notification");
            Logger.TDLogI(this, " handleAction, appLaunchedFromNotification: " + appLaunchedFromNotification);
            if (appLaunchedFromNotification) {
                if (!consultStatus.equalsIgnoreCase("Cancelled") && !consultStatus.equalsIgnoreCase("Completed")) {
                    // The action is changed in place, so the caller's Action object now has type
                    // url and the new data.
                    action.type = "url";
                    try {
                        JSONObject newParams = new JSONObject(action.data.toString());
                        newParams.put("message", "Loading your video visit");
                        newParams.put("showHUD", true);
                        action.data = newParams;
                    } catch (JSONException e) {}
                    handleAction(action, null);
                }
            } else if (ApiInstance.videoConsultRunning && this.mainAct.videoRoomViewController != null) {
                if (action.data.optInt("consultation_id") != this.mainAct.videoRoomViewController.consultId) {
                    joinVideoAlert(action.data);
                }
            } else {
                joinVideoAlert(action.data);
            }
        } else if (action.type.equals("url")) {

            if (action.needsValidation) {
                screenActionValidationError = validateFieldCompletion(fieldForAction);
            }
            if (screenActionValidationError == null) {
                if (Misc.isNetworkAvailable(activity)) {
                    boolean showHUD = false;
                    // url: a HUD is shown when the source field has a view that cannot show its
                    // own activity indicator, and a field whose view can show one gets none. With
                    // no field, card screens always get a HUD, and other screens only when the
                    // data sets showHUD to true or 1.
                    if (fieldForAction != null && fieldForAction.view != null && !(fieldForAction.view instanceof IndicatorViewActions)) {
                        showHUD = true;
                    }

                    if (!showHUD) {
                        if (fieldForAction == null) {
                            if (screenData.params.contains("TDScreenOptionIsCard")) {
                                showHUD = true;
                            } else {
                                showHUD = action.data != null && (action.data.optBoolean("showHUD") || action.data.optInt("showHUD", 0) == 1);
                            }
                        }
                    }

                    // Hidden fields from the previous response and from urlResponse are merged
                    // into the stored request before it is rebuilt. The action's own data is then
                    // merged on top.
                    if (this.urlRequest != null) {
                        this.urlRequest.populateParams(responseHiddenFields);
                        if (this.urlResponse != null) {
                            this.urlRequest.populateParams(this.urlResponse.responseHiddenFields);
                        }
                    }
                    this.urlRequest = buildURLRequest();
                    if (action.data != null) {
                        this.urlRequest.populateParams(action.data);
                    }

                    // A leading slash is dropped, so "/api/visit" becomes "api/visit".
                    if (action.value.startsWith("/")) {
                        action.value = action.value.replaceFirst("\\/", "");
                    }

                    if (showHUD) {
                        String message = "Loading";
                        if (action.data != null && action.data.has("message")) {
                            message = action.data.optString("message");
                        }
                        Logger.TDLogI(this, " showing HUD view : " + message);
                        // For a modal screen, the HUD completion goes to the controller under the
                        // modal.
                        mainAct.showHUDView(getCompletionController(), message, urlRequest.params, action, fieldForAction);
                    } else {
                        // GardafenAPIRequest posts this.urlRequest.params, so this reassignment is
                        // what gets sent. It copies the request that already holds action.data.
                        urlRequest = buildURLRequest();
                        if (ApiInstance.currentUser != null && !Misc.isBestDoctors(mainAct)) {
                            urlRequest.params.put("logged_in_member_id", ApiInstance.currentUser.getMemberID());
                        }
                        // no hud
                        new GardafenAPIRequest(fieldForAction).execute(action.value);
                    }
                } else {
                    displayNoInternetError();
                }
            } else {
                navigationController.showError(screenActionValidationError);
            }
        } else if (action.type.equals("shareSocial")) {
            mainAct.doNotShowPinPrompt = true;
            Intent is = new Intent(Intent.ACTION_SEND);
            is.setType("text/plain");
            String shareData = mainAct.getResources().getString(R.string.share_story_default_text);
            String displayBrand = ApiInstance.activityHelper.getDisplayBrand();
            shareData = shareData.replace("display_brand", displayBrand);
            is.putExtra(Intent.EXTRA_TEXT, shareData);

            mainAct.startActivity(Intent.createChooser(is, "Share your story!"));
        } else if (action.type.equals("agreement")) {
            final String agreementField = action.value;
            final AgreementViewController agreementVC = new AgreementViewController();
            if (agreementField != null && !agreementField.isEmpty()) {
                agreementVC.agreementField = agreementField;
            }
            agreementVC.presentingVC = this;
            agreementVC.mainAct = mainAct;

            if (getScreen().data != null && getScreen().data.containsKey("agreements_read_required_help_text")) {
                String helpText = (String) getScreen().data.get("agreements_read_required_help_text");
                if (helpText != null && !helpText.isEmpty()) {
                    agreementVC.readRequiredHelpText = helpText;
                }
            }

            if (action.data != null) {
                action.field = fieldForAction;
                try {
                    agreementVC.agreementData = JSON.toMap(action.data);
                    agreementVC.setAgreementData(agreementVC.agreementData);
                    String agreementURL = (String)agreementVC.agreementData.get("file_url");
                    navigationController.showWebViewModalWithController(agreementURL, agreementVC, new NavigationController.WebViewHandler() {
                        @Override
                        public void onViewInflated(View view) {
                            agreementVC.inflatedView = view;
                            agreementVC.setupScreenWithData(agreementVC.getScreen());
                            View cancelButton = view.findViewById(R.id.modal_webview_cancel_button);
                            if (cancelButton != null) {
                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        navigationController.hideModalScreen();
                                    }
                                });

                            }
                            TDTextView doneButton = (TDTextView) view.findViewById(R.id.modal_webview_done_button);
                            if (doneButton != null) {
                                doneButton.setText("Accept");
                                doneButton.setVisibility(View.VISIBLE);
                                doneButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (agreementVC.presentingVC != null && agreementVC.agreementField != null && !agreementVC.agreementField.isEmpty()) {
                                            agreementVC.presentingVC.userDidAcceptAgreementField(agreementVC.agreementField);
                                        }
                                        navigationController.hideModalScreen();
                                    }
                                });
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            return false;
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (action.type.equals("alert_url")) {
            String url = action.value;
            HashMap<String, Object> params = buildURLRequest().params;
            if (action.data != null) {
                for (Iterator<String> iter = action.data.keys(); iter.hasNext();) {
                    String key = iter.next();
                    if (key.equals("alert_title") || key.equals("alert_supertitle") || key.equals("alert_message") || key.equals("cancel_button_title") || key.equals("button_title") || key.equals("button_image") || key.equals("button_color")) continue;
                    params.put(key, action.data.opt(key));
                }
                ArrayList<Field> otherButtons = new ArrayList<>();
                Field button = new Field();
                button.title = action.data.optString("button_title").isEmpty() ? "OK" : action.data.optString("button_title");
                button.image = action.data.optString("button_image");
                // Button colour: the data's button_color, else the bar colour, else purple.
                String fallbackButtonColor = screenData.barColor.isEmpty() ? "purple" : screenData.barColor;
                button.color = action.data.optString("button_color").isEmpty() ? fallbackButtonColor : action.data.optString("button_color");
                Action buttonAction = new Action();
                button.action = buttonAction;
                buttonAction.type = "url";
                buttonAction.value = url;
                try {
                    buttonAction.data = (JSONObject)JSON.toJSON(params);
                } catch (Exception ee) {
                    // do nothing
                }
                otherButtons.add(button);
                mainAct.showAlertView(this, action.data.optString("alert_title"), action.data.optString("alert_supertitle"), action.data.optString("alert_message"), action.data.optString("cancel_button_title"), otherButtons, false, null, false);
            }
        } else if (action.type.equals("pop_screen")) {
            navigationController.popScreen(true, false, null);
        } else if (action.type.equals("pop_flow")) {
            if (navigationController.getParentNavController() != null && navigationController.getParentNavController().showingModalScreen()) {
                navigationController.getParentNavController().hideModalScreen();
            } else {
                if (Misc.isSdk() && navigationController.isTopNavController()) {
                    activity.finish();
                }
            }
        } else if (action.type.equals("calendar")) {
            if (action.data != null) {
                final TDCalendarUtility calendarUtility = new TDCalendarUtility();
                calendarUtility.init(this, new Runnable() {
                    @Override
                    public void run() {
                        if (!TDCalendarUtility.hasFullPermission(mainAct)) {
                            calendarUtility.calendarPromptRejected();
                        } else {
                            calendarUtility.createCalendarEventWithConsultation(action.data);
                        }
                    }
                });
            }
        } else if (action.type.equals("map")) {
            openMapAction(action);
        } else if (action.type.equals("trackEvent")) {
            String category = "N/A";
            if (screenData.name != null && !screenData.name.isEmpty()) {
                category = screenData.name;
            }
            String label = "N/A";
            String name = "N/A";
            if (action.value != null && !action.value.isEmpty()) {
                name = action.value;
            }
            if (action.data != null) {
                String categoryStr = action.data.optString("category");
                if (!categoryStr.isEmpty()) category = categoryStr;
                String labelStr = action.data.optString("label");
                if (!labelStr.isEmpty()) label = labelStr;
            }
            if (ApiInstance.activityHelper != null) {
                ApiInstance.activityHelper.trackEvent(name, category, label);
            }

            if (Gardafen.getTrackingEventListener() != null) {
                HashMap<String, String> params = new HashMap<>();
                params.put("type", "event");
                params.put("name", name);
                Gardafen.getTrackingEventListener().onTrackingEvent(params);
            }
        } else if (action.type.equals("requestLocationPermissionAndContinue")) {
            shareLocationScreenShowing = true;
            mainAct.locationHandler.performLocationChecks(new Runnable() {
                @Override
                public void run() {
                    BaseViewController.this.onLocationPermissionDenied();
                }
            }, this);
        } else if (action.type.equals("oAuthLogin")) {
            String validationErrorString = null;
            if (action.needsValidation) {
                validationErrorString = validateFieldCompletion(fieldForAction);
            }
            if (validationErrorString == null) {
                if (Misc.isNetworkAvailable(activity)) {
                    if (action.data == null) {return;}
                    CallToActionButton button = null;
                    if (fieldForAction != null && fieldForAction.view instanceof CallToActionButton) {
                        button = (CallToActionButton)fieldForAction.view;
                        button.startActivityIndicatorView();
                    }
                    ApiInstance.userInteractionEnabled = false;
                    HashMap<String, Object> params = buildURLRequest().params;
                    try {
                        if (params.containsKey("username")) {
                            action.data.put("username", params.get("username"));
                        }
                        action.data.put("password", params.get("password"));
                    } catch (Exception ignore) {}
                    final boolean useLoader = button != null;
                    Action completionAction = null;
                    if (action.data.has("completion_action")) {
                        completionAction = new Action(action.data.optJSONObject("completion_action"));
                    }
                    final Action finalCompletionAction = completionAction;
                    final CallToActionButton finalCtaButton = button;
                    new OAuthWebView(mainAct, action.value, action.data, (ViewGroup) rootView, useLoader, new OnOauthLogin() {
                        @Override
                        public void onCompletion(boolean success) {
                            // A success with a completion action runs that action for the same
                            // field. A failure, or a success without one, re-enables interaction
                            // and stops the spinner.
                            if (success && finalCompletionAction != null) {
                                handleAction(finalCompletionAction, fieldForAction);
                            } else {
                                ApiInstance.userInteractionEnabled = true;
                                if (finalCtaButton != null) {
                                    finalCtaButton.stopActivityIndicatorView();
                                }
                            }
                        }
                    });
                } else {
                    displayNoInternetError();
                }
            } else {
                navigationController.showError(validationErrorString);
            }
        }
        // Tracking runs after each branch that reaches this line; branches that return early skip
        // it.
        handleTrackingAction(action);
    }

    /**
     * True when the parent navigation controller is showing a modal and this controller is the
     * presented one.
     */
    private boolean isModalScreen() {
        if (navigationController.getParentNavController() != null && navigationController.getParentNavController().showingModalScreen() && navigationController.getParentNavController().presentedViewController == this) {
            return true;
        }
        return false;
    }

    /**
     * Completions for a modal screen go to the parent's top controller, otherwise to this
     * controller.
     */
    private BaseViewController getCompletionController() {
        if (isModalScreen()) {
            return navigationController.getParentNavController().getTopController();
        }
        return this;
    }

    /**
     * Opens an address in the MapScreen modal. action.value holds newline-separated lines: three
     * lines are title, name and city line; two are name and city line; one is the city line only.
     * Example: "Clinic\nTown, ST 12345" gives "Clinic Town, ST 12345", and a leading title line
     * "Main" adds "(Main)" with no space. Parse failures are only logged.
     */
    private void openMapAction(Action action) {
        if (action == null || action.value == null) {return;}
        // Both the installed maps app and map support are required; otherwise an error is shown.
        if (!isGoogleMapsInstalled() || !Misc.doesHaveGoogleMaps()) {
            mainAct.showError("Google Maps Not Found.");
            return;
        }
        StringTokenizer addressTokenizer = new StringTokenizer(action.value, "\n");

        if (ApiInstance.activityHelper != null && ApiInstance.activityHelper.useCrashlytics()) {
            Crashlytics.log("Open map action [" + action.value + "]");
        }

        try {
            if (addressTokenizer.countTokens() > 0) {
                String locationTitle = "";
                if (addressTokenizer.countTokens() == 3) {
                    locationTitle = addressTokenizer.nextToken(); // holds title sometimes
                }
                String locationName = "";
                if (addressTokenizer.countTokens() > 1) {
                    locationName = addressTokenizer.nextToken();
                }
                if (addressTokenizer.hasMoreTokens()) {
                    String cityStateZip = addressTokenizer.nextToken();
                    StringTokenizer cityStateZipTokenizer = new StringTokenizer(cityStateZip, ",");
                    String city = "";
                    if (cityStateZipTokenizer.countTokens() > 1) {
                        city = cityStateZipTokenizer.nextToken();
                        String stateZip = cityStateZipTokenizer.nextToken();
                        // The first character after the comma is dropped, so the city line is
                        // expected as "City, ST ZIP" with one space after the comma.
                        stateZip = stateZip.substring(1); // remove space from beginning
                        StringTokenizer stateZipTokenizer = new StringTokenizer(stateZip, " ");
                        if (stateZipTokenizer.countTokens() > 1) {
                            String state = stateZipTokenizer.nextToken();
                            String zip = stateZipTokenizer.nextToken();
                            StringBuilder sb = new StringBuilder(locationName);
                            sb.append(" ");
                            sb.append(city);
                            sb.append(", ");
                            sb.append(state);
                            sb.append(" ");
                            sb.append(zip);
                            if (!locationTitle.isEmpty()) {
                                sb.append("(");
                                sb.append(locationTitle);
                                sb.append(")");
                            }
                            String searchString = sb.toString();
                            final Screen screen = ApiInstance.data.getScreenByName("MapScreen");
                            if (screen == null) {return;}
                            MapViewController showMapVC = new MapViewController();
                            showMapVC.screenData = screen;
                            ArrayList<String> dictionary = new ArrayList<>();
                            dictionary.add(searchString);
                            showMapVC.setAddressDictionary(dictionary);
                            mainAct.navigationController.showModalScreen(showMapVC, null);
                        } else {
                            if (ApiInstance.activityHelper != null && ApiInstance.activityHelper.useCrashlytics()) {
                                Crashlytics.logException(new Exception("Open map action exception: stateZipTokenizer"));
                            }
                        }
                    } else {
                        if (ApiInstance.activityHelper != null && ApiInstance.activityHelper.useCrashlytics()) {
                            Crashlytics.logException(new Exception("Open map action exception: cityStateZipTokenizer"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (ApiInstance.activityHelper != null && ApiInstance.activityHelper.useCrashlytics()) {
                Crashlytics.logException(new Exception("Open map action: " + e.getMessage()));
            }
        }
    }

    /**
     * Dismisses the alert, sets the permission flag and starts the call intent. A field with
     * TDFieldOptionDismissOnAction also goes back once the alert closes, and in SDK mode the
     * activity finishes.
     */
    private void makePhoneCall(final Intent intent, final Action action) {
        boolean dismissOnAction = action != null && action.field != null && action.field.params.contains("TDFieldOptionDismissOnAction");
        final boolean shouldDismiss = dismissOnAction;
        mainAct.dismissAlertView(true, new ActivityBase.AlertViewAction() {
            @Override
            public void onAlertViewDismissed() {
                if (shouldDismiss) {
                    mainAct.onBackPressed();
                }
            }
        });
        mainAct.permissionFlag = true;
        mainAct.startActivity(intent);
        if (dismissOnAction && Misc.isSdk()) {
            mainAct.finish();
        }
    }

    /**
     * Shows the join-video alert. data must contain value, which becomes the Start button's url
     * action, carrying the whole data object as its params. Titles default to fixed texts. An open
     * menu is hidden first, and the alert shows after that.
     */
    private void joinVideoAlert(JSONObject data) {
        Logger.TDLogI(this, " joinVideoAlert: " + (data == null ? "" : data.toString()));

        if (data == null || !data.has("value")) return;
        String title = data.optString("alert_title");
        if (title.isEmpty()) {
            title = "Your video visit is ready!";
        }
        final String fTitle = title;
        final String message = data.optString("message_text");
        String cancelButtonTitle = data.optString("cancel_button_title");
        if (cancelButtonTitle.isEmpty()) {
            cancelButtonTitle = "No";
        }
        final String fCancelTitle = cancelButtonTitle;
        String startButtonTitle = data.optString("action_button_title");
        if (startButtonTitle.isEmpty()) {
            startButtonTitle = "Start";
        }
        String startButtonImage = "icn-videocamera";

        final ArrayList<Field> otherButtons = new ArrayList<>();
        Field button = new Field();
        button.title = startButtonTitle;
        button.color = "purple";
        button.image = startButtonImage;
        Action buttonAction = new Action();
        button.action = buttonAction;
        buttonAction.type = "url";
        buttonAction.value = data.optString("value");
        button.action.data = data;
        otherButtons.add(button);

        if (mainAct.menuHandler.menuIsOpen) {
            mainAct.menuHandler.hideMenu(new MainActivity.MenuPostAction() {
                @Override
                public void run() {
                    mainAct.showAlertView(fTitle, null, message, fCancelTitle, otherButtons, false, null);
                }
            });
        } else {
            mainAct.showAlertView(title, null, message, fCancelTitle, otherButtons, false, null);
        }
    }

    /**
     * Ticks the checkbox option named fieldName inside the container registered under the same
     * name. Other view types are ignored.
     */
    public void userDidAcceptAgreementField(String fieldName) {
        if (fieldName != null && !fieldName.isEmpty() && fields.containsKey(fieldName)) {
            View field = fields.get(fieldName);
            if (field instanceof FormCheckboxContainer) {
                final FormCheckboxContainer cbox = (FormCheckboxContainer) field;
                cbox.setCheckOnForOptionName(true, fieldName);
            }
        }
    }

    /**
     * Updates hidden fields by name, or adds them. Existing ones get the new text; new ones are
     * appended to screenData.hiddenFields with a back-reference to the screen.
     */
    public void addHiddenFields(HashMap<String, String> hiddenFields) {
        for (Map.Entry<String, String> entry : hiddenFields.entrySet()) {
            Field field = Field.getFieldByName(screenData.hiddenFields, entry.getKey().toString());
            if (field != null) {
                field.text = entry.getValue().toString();
            } else {
                field = new Field();
                field.name = entry.getKey().toString();
                field.text = entry.getValue().toString();
                field.screenHiddenFields = screenData;
                screenData.hiddenFields.add(field);
            }
        }
    }

    /**
     * Clears focus from whichever registered views hold it.
     */
    private static void clearViewsFocus(HashMap<String, View> views) {
        for (Map.Entry<String, View> entry : views.entrySet()) {
            View v = entry.getValue();
            if (v.hasFocus()) {
                v.clearFocus();
            }
        }
    }

    public void screenActionRequested() {
        if (screenData.action != null) {
            handleAction(screenData.action, null);
        }
    }

    /**
     * AsyncTask that POSTs the outer controller's urlRequest.params to the given path.
     * onPreExecute blocks interaction and disables text fields, and doInBackground calls the API
     * and wraps a JSON reply in a URLResponse. onPostExecute re-enables input and passes the
     * result to actionSuccessCompletion or actionFailureCompletion.
     */
    public class GardafenAPIRequest extends AsyncTask<String, Void, Pair<Boolean, ?>> {
        /**
         * Source view that can show an activity indicator; null when the field's view cannot.
         */
        private IndicatorViewActions sender;

        public GardafenAPIRequest(Field field) {
                if (field != null && field.view != null && field.view instanceof IndicatorViewActions) {
                    sender = (IndicatorViewActions)field.view;
                }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ApiInstance.userInteractionEnabled = false;
            navigationController.disableAllFormTextFieldContainers();
            if (sender != null) {
                sender.startActivityIndicatorView();
            }
        }

        /**
         * urlRequest is read from the outer controller when the background work runs, so it posts
         * whatever the last assignment stored there.
         */
        @Override
        protected Pair<Boolean, ?> doInBackground(String... params) {
            String url = params[0];
            Thread.currentThread().setName("td__GardafenAPIRequest_" + screenData.osController + "_" + url);

            Pair response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, url, urlRequest.params, false);
            if ((Boolean) response.first) {
                Object responseObj = response.second;
                // A successful call whose body is not a JSON object becomes a 500 error with a
                // retry message and is reported to Crashlytics.
                if (!(responseObj instanceof JSONObject)) {
                    if (ApiInstance.activityHelper != null && ApiInstance.activityHelper.useCrashlytics()) {
                        Crashlytics.logException(new Exception("Unexpected response in GardafenAPIRequest: " + response.second.getClass().getSimpleName()));
                    }
                    return new Pair<Boolean, Object>(false, new com.gardafen.members.sdk.api.Error(500, "Your request could not be completed. Please try again."));
                }
                URLResponse urlResponse = new URLResponse(mainAct, (JSONObject)responseObj);
                urlResponse.setUrl(params[0]);
                return new Pair<Boolean, Object>(true, urlResponse);
            }
            // Failures are returned as the API produced them, and onPostExecute treats their
            // second element as an Error.
            return response;
        }


        @Override
        protected void onPostExecute(Pair<Boolean, ?> r) {
            super.onPostExecute(r);
            ApiInstance.userInteractionEnabled = true;
            navigationController.enableAllFormTextFieldContainers();
            // On success the sender is attached as a SoftReference, so later completion code can
            // stop its indicator. On failure it is stopped here.
            if (r.first) {
                URLResponse response = (URLResponse)r.second;
                if (sender != null) {
                    response.sender = new SoftReference<IndicatorViewActions>(sender);
                }
                actionSuccessCompletion(response);
            } else {
                actionFailureCompletion((com.gardafen.members.sdk.api.Error)r.second);
                if (sender != null) {
                    sender.stopActivityIndicatorView();
                }
            }
        }
    }

    /**
     * Shows the offline error and stops a running pull-to-refresh spinner.
     */
    protected void displayNoInternetError() {
        activity.showError("The Internet connection appears to be offline");
        if (swipeRefresh != null && swipeRefresh.isRefreshEnabled()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Validates each registered field in creation order and returns the first message, or null
     * when all pass. Field errors are collected without duplicates, and invalid views are marked.
     * Cross-field checks follow: password against username and confirmation, card expiry, and
     * required images. With TalkBack on, talkbackError lists up to five errors.
     */
    public String validateFieldCompletion(Field fieldForAction) {
        final List<String> errors = new ArrayList<>();
        String firstError = null;
        for (Map.Entry<String, View> entry : fields.entrySet()) {
            View field = entry.getValue();

            String error = null;
            if (field == null) {continue;}
            if (field instanceof FormTextFieldContainer) {
                final FormTextFieldContainer formTextField = (FormTextFieldContainer)field;
                if (!formTextField.isValid()) {
                    // An empty value is reported as missing and a non-empty invalid one as
                    // invalid, for example "Email field is invalid". The field's explanation is
                    // appended after a colon when it has one.
                    if (formTextField.getFieldValue() == null || formTextField.getFieldValue().length() == 0) {
                        error = formTextField.getField().title + " field is missing";
                    } else {
                        error = formTextField.getField().title + " field is invalid";
                    }
                    if (formTextField.errorExplanation() != null) {
                        error = error + ": " + formTextField.errorExplanation();
                    }
                    formTextField.setErrorStatus();
                }
            } else if (field instanceof FormTextViewContainer) {
                final FormTextViewContainer formTextView = (FormTextViewContainer)field;
                if (!formTextView.isValid()) {
                    error = formTextView.getField().title + " field is missing";
                    formTextView.setErrorStatus();
                }
            } else if (field instanceof FormDateTimePickerContainer) {
                final FormDateTimePickerContainer formDateTimePicker = (FormDateTimePickerContainer)field;
                if (!formDateTimePicker.isValid()) {
                    error = formDateTimePicker.getField().title + " field is missing";
                    formDateTimePicker.setErrorStatus();
                }
            } else if (field instanceof FormCellWithCheckMultiple) {
                final FormCellWithCheckMultiple formCellSingle = (FormCellWithCheckMultiple)field;
                if (!formCellSingle.isValid()) {
                    error = formCellSingle.getField().title + " field is missing";
                }
            } else if (field instanceof FormSlider) {
                final FormSlider slider = (FormSlider)field;
                if (!slider.isValid()) {
                    error = slider.getField().title + " field is missing";
                    slider.setErrorStatus();
                }
            } else if (field instanceof FormCheckboxContainer) {
                final FormCheckboxContainer formCbox = (FormCheckboxContainer) field;
                // Required agreement checkboxes need every option selected. The message comes from
                // the field's validation_error_string data, or else from the field's name.
                if (formCbox.getField().params.contains("TDFieldOptionIsAgreement") && !formCbox.getField().params.contains("TDFieldOptionIsOptional")) {

                    if (!formCbox.allSelected()) {
                        Object validationErrorStringObj = Misc.fieldDataObject(formCbox.getField(), "validation_error_string");
                        if (validationErrorStringObj instanceof String) {
                            error = (String)validationErrorStringObj;
                        } else {
                            switch (formCbox.getField().name) {
                                case "sharing_phi_disclosure":
                                    error = "Please confirm that you agree to Gardafen's health information release policy in order to continue.";
                                    break;
                                case "termsAndConditions":
                                case "terms_of_service":
                                    error = "Please confirm that you agree to the Terms and Conditions and Privacy Policy in order to continue.";
                                    break;
                                default:
                                    error = "Please accept the required agreements in order to continue.";
                                    break;
                            }
                        }
                        formCbox.setErrorStatus();
                    }
                } else if (!formCbox.getField().params.contains("TDFieldOptionIsOptional")) {
                    if (!formCbox.isValid()) {
                        error = formCbox.getField().title + " must have at least one selected item.";
                    }
                }
            } else if (field instanceof FormAutoCompleteEditTextView) {
                FormAutoCompleteEditTextView formAutoCompleteEditTextView = (FormAutoCompleteEditTextView)field;
                if (formAutoCompleteEditTextView.getFieldValue().toString().isEmpty() && !formAutoCompleteEditTextView.getField().params.contains("TDFieldOptionIsOptional")) {
                    error = formAutoCompleteEditTextView.getField().title + " field is missing";
                    formAutoCompleteEditTextView.setErrorStatus();
                }
                // Option validation runs only when the field has not already failed as empty.
                if (error == null && formAutoCompleteEditTextView.getField().params.contains("TDFieldOptionValidateOptions")) {
                    if (!formAutoCompleteEditTextView.isValidOption()) {
                        formAutoCompleteEditTextView.setErrorStatus();
                        error = "Insurance plan not recognized. Please enter a recognized plan.";
                    }
                }

            }
            // Identical messages are kept once, for example from two fields with the same title.
            if (error != null && !errors.contains(error)) {
                errors.add(error);
            }
        }

        // now password matching
        Field field = Field.getFieldByName(screenData.fields, "password");
        Field passwordConfirmationField = Field.getFieldByName(screenData.fields, "password_confirmation");
        String passwordError = null;
        // Password checks run only when both fields exist, are required and are text containers.
        if (field != null && passwordConfirmationField != null
                && !field.params.contains("TDFieldOptionIsOptional") && !passwordConfirmationField.params.contains("TDFieldOptionIsOptional")
                && field.view != null && passwordConfirmationField.view != null
                && field.view instanceof FormTextFieldContainer && passwordConfirmationField.view instanceof FormTextFieldContainer) {

            FormTextFieldContainer passwordInputContainer = (FormTextFieldContainer)field.view;
            FormTextFieldContainer confirmPasswordInputContainer = (FormTextFieldContainer)passwordConfirmationField.view;

            // The checks are skipped only when both fields allow a bypass.
            boolean passwordBypass = passwordInputContainer.getBypassIsValid() && confirmPasswordInputContainer.getBypassIsValid();
            String passwordString = passwordInputContainer.text;
            String passwordConfirmationString = confirmPasswordInputContainer.text;
            // Password must not contain the username (case sensitive) as a substring
            String usernameString = "";
            if (fields.containsKey("username")) {
                View usernameField = fields.get("username");
                if (usernameField instanceof FormTextFieldContainer) {
                    usernameString = ((FormTextFieldContainer) usernameField).text;
                }
            } else if (urlRequest.params.containsKey("username")) {
                try {
                    usernameString = (String)urlRequest.params.get("username");
                } catch (Exception ignore) { }
            }
            // Pattern.quote makes the username match literally, so characters such as '.' are not
            // wildcards.
            if (!passwordBypass && !usernameString.isEmpty() && Pattern.compile(Pattern.quote(usernameString)).matcher(passwordString).find()) {
                passwordError = "Password cannot contain the word your username";
            } else if (!passwordBypass && !passwordString.equals(passwordConfirmationString)) {
                passwordError = "Password Confirmation does not match Password";
            }

        }

        // The expiry check uses exp_year, else cc_info.exp_year, else billing.exp_year, each
        // paired with its month. Only the first pair present is checked, and only when both are
        // text containers.
        Field expYearField = Field.getFieldByName(screenData.fields, "exp_year");
        Field ccExpYearField = Field.getFieldByName(screenData.fields, "cc_info.exp_year");
        Field billingExpYearField = Field.getFieldByName(screenData.fields, "billing.exp_year");

        if (expYearField != null || ccExpYearField != null || billingExpYearField != null) {
            Field monthField;
            FormTextFieldContainer containerMonth = null;
            FormTextFieldContainer containerYear = null;
            if (expYearField != null) {
                monthField = Field.getFieldByName(screenData.fields, "exp_month");
                if (expYearField.view != null && expYearField.view instanceof FormTextFieldContainer && monthField != null && monthField.view != null && monthField.view instanceof FormTextFieldContainer) {
                    containerYear = (FormTextFieldContainer)expYearField.view;
                    containerMonth = (FormTextFieldContainer)monthField.view;
                }
            } else {
                if (ccExpYearField != null) {
                    monthField = Field.getFieldByName(screenData.fields, "cc_info.exp_month");
                    if (ccExpYearField.view != null && ccExpYearField.view instanceof FormTextFieldContainer && monthField != null && monthField.view != null && monthField.view instanceof FormTextFieldContainer) {
                        containerYear = (FormTextFieldContainer)ccExpYearField.view;
                        containerMonth = (FormTextFieldContainer)monthField.view;
                    }
                } else {
                    monthField = Field.getFieldByName(screenData.fields, "billing.exp_month");
                    if (billingExpYearField.view != null && billingExpYearField.view instanceof FormTextFieldContainer && monthField != null && monthField.view != null && monthField.view instanceof FormTextFieldContainer) {
                        containerYear = (FormTextFieldContainer)billingExpYearField.view;
                        containerMonth = (FormTextFieldContainer)monthField.view;
                    }
                }
            }
            if (containerYear != null) {
                // Calendar months are zero-based, so 1 is added. A card is expired in an earlier
                // year, or in the current year with an earlier month; the current month itself
                // still passes.
                int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
                int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                int month = Misc.parseInt(containerMonth.getFieldValue());
                int year = Misc.parseInt(containerYear.getFieldValue());
                if (year < currentYear || (year == currentYear && month < currentMonth)) {
                    passwordError = "Your credit card is expired.";
                }
            }
        }

        Field attachedImages = Field.getFieldByName(screenData.fields, "attached_images");
        // On ConsultationDermImages the photo picker must hold at least one image.
        if (attachedImages != null && screenData.name != null && screenData.name.equals("ConsultationDermImages")) {
            FormPhotoPicker photoPicker = (FormPhotoPicker)attachedImages.view;
            if (photoPicker != null && (photoPicker.getPhotosArray() == null || photoPicker.getPhotosArray().size() == 0)) {
                passwordError = "In order to request dermatology visit, you are required to upload an image that shows the area of concern. If you have no images to upload please request a General Medical visit.";
            }
        }


        // Password, expiry and image checks share one variable, so a later check's message
        // overwrites an earlier one.
        if (passwordError != null && !errors.contains(passwordError)) {
            errors.add(passwordError);
        }

        if (errors.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // Example with TalkBack and 7 errors: the return value is "1 of 7: A", and
            // talkbackError lists entries 1 to 5 followed by "2 additional errors". Without
            // TalkBack, both hold just the first message.
            if (ApiInstance.isTalkbackEnabled()) {
                sb.append("1 of ");
                sb.append(errors.size());
                sb.append(": ");
            }
            sb.append(errors.get(0));
            firstError = sb.toString();
            int limit = errors.size() < 5 ? errors.size() : 5;
            if (ApiInstance.isTalkbackEnabled()) {
                for (int i = 1; i < limit; i++) {
                    sb.append("\n");
                    sb.append(i + 1);
                    sb.append(" of ");
                    sb.append(errors.size());
                    sb.append(": ");
                    sb.append(errors.get(i));
                }
                if (errors.size() > 5) {
                    sb.append("\n");
                    sb.append(errors.size() - 5);
                    sb.append(" additional errors");
                }
            }
            activity.talkbackError = sb.toString();
        }

        return firstError;
    }

    public void openUrl(String url) {
        if (url == null || url.isEmpty()) {return;}

        URL urlObj = null;
        String urlQuery = null;
        String[] comps = null;
        int index = 0;

        try {
            urlObj = new URL(url);
            // The path "/action/screen/Home" splits into "", "action", "screen", "Home", so index
            // is 1 and the type is at 2.
            comps = urlObj.getPath().split("\\/");
            for (int i = 0; i < comps.length; i++){
                if (comps[i].equals("action")) {
                    index = i;
                    break;
                }
            }
        } catch (Exception e) {
            Logger.TDLogE(this, "openUrl: Error computing url components: " + e.getMessage());
        }

        // Index errors are caught and leave type or value null, which stops the action below.
        int actionType_index = (index + 1);
        String actionType = null;
        String actionValue = null;
        try {
            actionType = comps[actionType_index];
            actionValue = comps[actionType_index + 1];
            urlQuery = urlObj.getQuery();
        } catch (Exception e) {
            Logger.TDLogE(this, "openUrl: Error computing url components: " + e.getMessage());
        }

        if (comps != null && Arrays.asList(comps).contains("action") && url.contains("http://gardafen/action/")) {
            int realIndex = index + 2;
            // At least one segment after the type is required.
            if (comps.length <= realIndex) {return;}
            if (actionType == null || actionValue == null) {return;}

            // For url actions, the value is the rest of the path joined with slashes, so
            // "…/action/url/api/v1/x" gives "/api/v1/x".
            if (actionType.equals("url")) {
                try {
                    actionValue = "";
                    for (int i = realIndex; i < comps.length; i++) {
                        actionValue += "/" + comps[i];
                    }
                } catch (Exception e) {
                    Logger.TDLogE(this, "openUrl: Error formatting \"url\" action type value: " + e.getMessage());
                }
            }

            Action action = new Action();
            action.type = actionType;
            action.value = actionValue;
            if (urlQuery != null) {
                try {
                    action.data = new JSONObject();
                    String[] components = urlQuery.split("&");
                    for (String comp : components) {
                        // Query pairs without '=' are skipped, and for "a=b=c" the key is a and
                        // the value is c. Keys and values are URL-decoded as UTF-8.
                        String[] keyVal = comp.split("=");
                        if (keyVal.length < 2) {
                            continue;
                        }
                        action.data.putOpt(URLDecoder.decode(keyVal[0], "UTF-8"), URLDecoder.decode(keyVal[keyVal.length - 1], "UTF-8"));
                    }
                } catch (Exception e) {
                    Logger.TDLogE(this, "openUrl: Error setting action data: " + e.getMessage());
                }
            }
            mainAct.hideError();
            handleAction(action, null);
        } else if (url.contains("http") && !url.equals("http://bold")) {
            Action action = new Action();
            action.type = "webview";
            action.value = url;
            mainAct.hideError();
            handleAction(action, null);
        }
    }

    /**
     * Moves focus to the next unlocked text field: first later in the current row or wrapper, then
     * in the following body children. If there is none, nothing happens.
     */
    public void onFieldNextAction(FormTextFieldContainer currentFormTextField) {
        // we need to know if we're in a container (parent/screenTopContainer)
        ViewGroup fParent = (ViewGroup)currentFormTextField.getParent();
        int index;
        if (fParent.getTag(R.id.container_key) != null) {
            // we're in a container, find the next and focus it
            if (findNextFocusView(fParent.indexOfChild(currentFormTextField), fParent)) {
                return;
            }
            index = screenItemsContainer.indexOfChild(fParent);
            findNextFocusView(index, screenItemsContainer);
        } else {
            index = screenItemsContainer.indexOfChild(currentFormTextField);
            findNextFocusView(index, screenItemsContainer);
        }
    }

    /**
     * Scans the children after currentIndex, looking one level into tagged wrappers, and focuses
     * the first text field without TDFieldOptionLocked. Returns whether it found one. An index of
     * -1 means the view was not found, and nothing is scanned.
     */
    private boolean findNextFocusView(int currentIndex, ViewGroup parentLayout) {
        if (currentIndex != -1 && currentIndex != parentLayout.getChildCount()) {
            // see if there's another form entry
            int nextIndex = currentIndex + 1;
            for (int i = nextIndex; i < parentLayout.getChildCount(); i++) {
                View v = parentLayout.getChildAt(i);
                if (v.getTag(R.id.container_key) != null) {
                    ViewGroup containerLayout = (ViewGroup)v;
                    for (int k = 0; k < containerLayout.getChildCount(); k++) {
                        View containerField = containerLayout.getChildAt(k);
                        if (containerField instanceof FormTextFieldContainer) {
                            final FormTextFieldContainer formTextField = (FormTextFieldContainer)containerField;
                            if (!formTextField.field.params.contains("TDFieldOptionLocked")) {
                                formTextField.forceFocus();
                                return true;
                            }
                        }
                    }
                }
                if (v instanceof FormTextFieldContainer) {
                    final FormTextFieldContainer formTextField = (FormTextFieldContainer)v;
                    if (!formTextField.field.params.contains("TDFieldOptionLocked")) {
                        formTextField.forceFocus();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void didPressTakePhotoButton(FormPhotoTaker photoTaker) {}

    public void dropDownItemSelected(FormTextFieldContainer formTextFieldContainer, String value) {}

    /**
     * Downloads a document and opens it as a PDF. Params are built in order: member_id, consult_id
     * from the screen's selectedData, replaced by the request's consultation_id, then each key of
     * action.data on top. The POST runs on a new thread, and the result is handled on the main
     * thread. finalCallback runs only when the call fails or no PDF viewer exists.
     */
    public void handleDocumentAction(final Action action, final Field field, final Runnable finalCallback) {
        final String url = action.value;
        if (field != null && field.view != null && field.view instanceof CallToActionButton) {
            CallToActionButton button = (CallToActionButton)field.view;
            button.startActivityIndicatorView();
        }
        final HashMap<String, Object> params = new HashMap<>();
        ApiInstance.data.currentUser();
        if (ApiInstance.currentUser != null) {
            params.put("member_id", ApiInstance.currentUser.getMemberID());
        }

        Object dataObj = screenData.data.get("screen_data");
        if (dataObj != null && dataObj instanceof JSONObject) {
            JSONObject dataJson = (JSONObject)dataObj;
            JSONObject selectedDataObj = dataJson.optJSONObject("selectedData");
            if (selectedDataObj != null) {
                int consultationID = selectedDataObj.optInt("consultation_id");
                // A consultation ID of 0 counts as absent.
                if (consultationID != 0) {
                    params.put("consult_id", consultationID);
                }
            }
        }
        if (urlRequest.params.containsKey("consultation_id")) {
            params.put("consult_id", urlRequest.params.get("consultation_id"));
        }

        try {
            if (action.data != null) {
                HashMap<String, Object> results = JSON.toMap(action.data);
                if (results != null && results.keySet().size() > 0) {
                    for (String key : results.keySet()) {
                        params.put(key, results.get(key));
                    }
                }
            }
        } catch (JSONException e) {
            Logger.TDLogE(this, "handleDocumentAction: Error setting action.data params: " + e.getMessage());
        }

        Thread apiCall = new Thread(new Runnable() {
            @Override
            public void run() {
                // Interaction is blocked only while the API call runs.
                ApiInstance.userInteractionEnabled = false;
                final Pair responseRaw = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, url, params, false);
                ApiInstance.userInteractionEnabled = true;
                mainAct.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (field != null && field.view != null && field.view instanceof CallToActionButton) {
                            CallToActionButton button = (CallToActionButton)field.view;
                            button.stopActivityIndicatorView();
                        }
                        // On success, the response's second element is the downloaded File.
                        if ((Boolean) responseRaw.first) {
                            final Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // API 24 and later need a content URI from FileProvider. Its authority
                            // is the package name plus a fixed suffix and must match the provider
                            // declared for the app. Older versions use a file URI.
                            if (Build.VERSION.SDK_INT >= 24) {
                                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".gardafenfilesprovider", (File)responseRaw.second);
                                intent.setDataAndType(uri, "application/pdf");
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } else {
                                intent.setDataAndType(Uri.fromFile((File)responseRaw.second), "application/pdf");
                            }
                            PackageManager packageManager = mainAct.getPackageManager();
                            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                            if (list.size() > 0) {
                                // Each app able to open the PDF is granted read and write access
                                // to the URI, then the viewer is started after a 3000 ms delay.
                                List<ResolveInfo> resInfoList = mainAct.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                for (ResolveInfo resolveInfo : resInfoList) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    mainAct.grantUriPermission(packageName, intent.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                }
                                mainAct.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainAct.startActivity(intent);
                                    }
                                }, 3000);
                            } else {
                                activity.showError("Error: No PDF Viewers Available");
                                if (finalCallback != null) {
                                    mainAct.getHandler().post(finalCallback);
                                }
                            }
                        } else {
                            activity.showError(((com.gardafen.members.sdk.api.Error)responseRaw.second).errorString);
                            if (finalCallback != null) {
                                mainAct.getHandler().post(finalCallback);
                            }
                        }
                    }
                });
            }
        });
        apiCall.setName("td__" + screenData.osController + "_handleDocumentAction_" + url);
        apiCall.start();
    }

    /**
     * Default location prompt texts, returned as fixed strings.
     */
    public String locationAlertMessage() {
        final String body = "Allow location services to\n" +
                "automatically connect you to our\n" +
                "network of providers";
        return body;
    }

    public String locationAlertTitle() {
        return "You can make\n" +
                "setup easier.";
    }

    /**
     * True when the parent navigation controller's presented controller is this one. Unlike
     * isModalScreen, it does not check that a modal is showing.
     */
    public boolean isThisAModalScreen() {
        if (navigationController.getParentNavController() == null) {
            return false;
        }
        if (navigationController.getParentNavController().presentedViewController == null) {
            return false;
        }
        if (navigationController.getParentNavController().presentedViewController == this) {
            return true;
        }
        return false;
    }

    public void actionSuccessCompletion(URLResponse responseHandler) {
        actionSuccessCompletion(responseHandler, null);
    }

    /**
     * Stops the indicator of the response's sender if the SoftReference still holds it.
     */
    public static void stopActivityIndicatorView(URLResponse responseHandler) {
        IndicatorViewActions sender = (IndicatorViewActions)(responseHandler.sender.get());
        if (sender != null) {
            sender.stopActivityIndicatorView();
        }
    }

    /**
     * Handles a successful response. Errors in the body become a failure; screens refresh the
     * stack and may push or present the first one. Returned actions run, member data updates the
     * stored user, and urlResponse is replaced. postRefreshStackTask may be replaced when the
     * screen waits for the refresh.
     */
    public void actionSuccessCompletion(final URLResponse responseHandler, PostRefreshStackTask postRefreshStackTask) {
        mainAct.hideError();
        if (responseHandler.hasError()) {
            actionFailureCompletion(responseHandler.responseErrors.get(0));
            stopActivityIndicatorView(responseHandler);
            return;
        }
        // Stored for the next url action, which merges them into urlRequest.
        responseHiddenFields = responseHandler.responseHiddenFields;
        if (responseHandler.hasScreens()) {
            // With TDScreenOptionWaitForRefresh, the response actions run after refreshStack
            // finishes instead of right away.
            if (screenData.params.contains("TDScreenOptionWaitForRefresh") && responseHandler.hasActions()) {
                postRefreshStackTask = new PostRefreshStackTask() {
                    @Override
                    public void execute() {
                        mainAct.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                for (Action action : responseHandler.responseActions) {
                                    handleAction(action, null);
                                }
                            }
                        });
                    }
                };
            }
            navigationController.refreshStack(responseHandler.responseScreens, this, postRefreshStackTask);
        }
        Logger.TDLogI(this, " # of screens in response: " + responseHandler.responseScreens.size());
        // TDScreenOptionActionDismiss: a modal screen passes its selectedData to the controller
        // below, then the modal closes.
        if (screenData.params.contains("TDScreenOptionActionDismiss")) {
            if (isThisAModalScreen()) {
                BaseViewController controller = navigationController.getParentNavController().getTopController();
                controller.selectedData = selectedData;
                Logger.TDLogI(this, "TDScreenOptionActionDismiss setting selected data for: " + controller.screenData.name + " | " + controller.screenData.osController + ", data: " + controller.selectedData);
            }
            mainAct.navigationController.hideModalScreen();
            stopActivityIndicatorView(responseHandler);
        } else {
            if (responseHandler.shouldShowScreens()) {
                final Screen responseScreen = responseHandler.responseScreens.get(0);
                // A pull to refresh that returns this same screen only stops the spinners and
                // returns, so actions, user data and urlResponse are not processed.
                if (screenData.params.contains("TDScreenOptionPullToRefresh") && responseScreen.name.equals(screenData.name)) {
                    stopActivityIndicatorView(responseHandler);
                    if (swipeRefresh != null && swipeRefresh.isRefreshEnabled()) {
                        swipeRefresh.setRefreshing(false);
                    }
                    return;
                }
                final BaseViewController newVC = activity.getControllerForName(responseScreen.osController);
                if (newVC != null) {
                    // The new controller gets a request built from this screen, so its next
                    // requests carry this screen's values.
                    newVC.urlRequest = buildURLRequest();
                    newVC.urlResponse = responseHandler;
                    newVC.screenData = responseScreen;
                    final NavigationController nc = navigationController;
                    // Progress -1 marks a modal. A modal answered from a modal gets progress 100
                    // and is pushed. A modal answered from a normal screen without
                    // TDScreenOptionStartNewFlow is presented, replacing any modal already
                    // showing. Everything else is pushed.
                    if (responseScreen.progress == -1 && screenData.progress == -1) {
                        responseScreen.progress = 100;
                    }
                    if (responseScreen.progress == -1 && !screenData.params.contains("TDScreenOptionStartNewFlow")) {
                        if (navigationController.showingModalScreen()) {
                            navigationController.hideModalScreenAnimated(new Runnable() {
                                @Override
                                public void run() {
                                    mainAct.getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            nc.showModalScreen(newVC, responseHandler);
                                        }
                                    });
                                }
                            });
                        } else {
                            mainAct.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    nc.showModalScreen(newVC, responseHandler);
                                }
                            });
                        }
                    } else {
                        // Navigation is posted to the handler, so it runs after this method
                        // returns.
                        mainAct.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                nc.pushViewController(newVC, true);
                            }
                        });
                    }
                } else {
                    stopActivityIndicatorView(responseHandler);
                }
            } else {
                stopActivityIndicatorView(responseHandler);
            }
        }

        // Response actions run here unless they were deferred until after the refresh.
        if (responseHandler.hasActions() && (!responseHandler.hasScreens() || !screenData.params.contains("TDScreenOptionWaitForRefresh"))) {
            for (Action action : responseHandler.responseActions) {
                handleAction(action, null);
            }
        }
        // Member data is merged into the authentication JSON, saved as the current user and moved
        // to memory. Geofences are prepared when location permission is already granted.
        if (responseHandler.hasMember() && responseHandler.hasAuthentication()) {
            JSONObject userJsonData = null;
            try {
                userJsonData = new JSONObject(responseHandler.responseAuthentication.toString());
            } catch (Exception ignore) { }
            if (userJsonData != null && responseHandler.responseMember != null) {
                Misc.addEntriesFromJson(userJsonData, responseHandler.responseMember);
            }
            User user = User.createUserWithData(userJsonData);
            ApiInstance.data.saveUser(user);
            ApiInstance.dataManager.migrateToMemory();
            if (LocationHandler.locationPermissionGranted(ApiInstance.appContext)) {
                ApiInstance.activityHelper.prepareGeofences();
            }
        }
        urlResponse = responseHandler;

        // The menu handler receives each response that reaches this point.
        mainAct.handleMenuScreen(responseHandler);

    }

    public void setTag(Object tag) {}

    /**
     * Shows the error; a 401 also logs the user out.
     */
    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error error) {
        activity.showError(error.errorString);
        if (error.code == 401) {
            mainAct.logOutUser(true);
        }
    }

    /**
     * Maps a selector name to a method; unknown names are ignored.
     */
    public void invokeSelector(String selectorString) {
        if (selectorString.equals("promptToStartOver")) {
            promptToStartOver();
        } else if (selectorString.equals("screenActionRequested")) {
            screenActionRequested();
        } else if (selectorString.equals("openSettings")) {
            openAppSettings();
        } else if (selectorString.equals("logout")) {
            mainAct.showLogoutAlertView();
        }
    }

    public void openAppSettings() {
        // Open Application Settings
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", mainAct.getPackageName(), null));
        mainAct.startActivity(i);
    }

    /**
     * Links this controller to its navigation controller and root view, and takes both activities
     * and the general margin from them.
     */
    public void setNavigationController(NavigationController navigationController, View rootView) {
        this.navigationController = navigationController;
        this.rootView = rootView;
        mainAct = navigationController.getMainAct();
        activity = navigationController.activity;
        generalMargin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
    }

    /**
     * Views that take part in a push animation: body children whose top lies within the
     * placeholder height, plus the footer container when there are footer fields. Returns null
     * until getOrderedViews has measured the body into scrollBounds.
     */
    public ArrayList<View> getEnteringPushOrderedViews() {
        ArrayList<View> viewsArr = new ArrayList<>();

        if (scrollBounds.height() == 0) {return null;} // no views

        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            if (screenItemsContainer.getChildAt(i).getTop() <= navigationController.getScreenPlaceholderHeight()) {
                viewsArr.add(screenItemsContainer.getChildAt(i));
            }
        }

        if (screenData.footerFields.size() > 0) {
            viewsArr.add(footerItemsContainer);
        }

        return viewsArr;
    }

    /**
     * Body children currently visible on screen, plus the footer container when there are footer
     * fields. Returns null if the body has no height.
     */
    public ArrayList<View> getOrderedViews() {
        ArrayList<View> viewsArr = new ArrayList<>();
        if (scrollBounds.height() == 0) {
            screenItemsContainer.getHitRect(scrollBounds);
            if (scrollBounds.height() == 0) {return null;} // no views
        }

        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            // getGlobalVisibleRect writes each child's visible area into scrollBounds; only its
            // boolean result decides whether the child is selected.
            if (screenItemsContainer.getChildAt(i).getGlobalVisibleRect(scrollBounds)) {
                viewsArr.add(screenItemsContainer.getChildAt(i));
            }
        }

        if (screenData.footerFields.size() > 0) {
            viewsArr.add(footerItemsContainer);
        }

        return viewsArr;
    }

    /**
     * Empty transition hooks for subclasses.
     */
    public void onRefreshViewsInPopTransition(float rate) {}

    public void onRefreshViewsInPushTransition(float rate) {}

    public void onCancelTransition() {}

    public ScreenScrollView getRootScrollView() {
        return rootScrollView;
    }

    public void onStartPopTransition() {}

    public void onStartPushTransition() {}

    public void onKeyboardHidden() {}

    public void onSizeChanged(int width, int height) {}

    /**
     * Shows a help alert asking the user to retry, with its call button.
     */
    public void showNoVideoAuthError() {
        Action showNoApointmentErrorTryAgain = new Action();
        showNoApointmentErrorTryAgain.type = "gardafenHelp";
        showNoApointmentErrorTryAgain.value = "Your doctor might not be ready yet. Please try loading this screen again. Call customer service if the problem persists";
        handleAction(showNoApointmentErrorTryAgain, null);
    }

    /**
     * The tint is the bar colour, or light blue when the screen has none.
     */
    public int fieldTintColor() {
        if (!screenData.barColor.isEmpty()) {
            return ColorUtils.colorForColorString(activity, screenData.barColor);
        } else {
            return activity.getResources().getColor(R.color.lightBlueColor);
        }
    }

    /**
     * Modal screens (progress -1) block back navigation.
     */
    public boolean backNavigationAllowed() {
        return screenData.progress != -1;
    }

    /**
     * Rebuilds in place with new screen data; the footer container must exist. Entries in fields
     * are overwritten by name, not cleared, so a field absent from the new screen keeps its old
     * entry.
     */
    public void update(final Screen screen) {
        screenData = screen;
        screenItemsContainer.removeAllViews();
        footerItemsContainer.removeAllViews();
        setupScreenWithData(screen);
    }

    /**
     * Requires Play services to be available and the maps package to be installed.
     */
    public boolean isGoogleMapsInstalled() {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mainAct) == ConnectionResult.SUCCESS) {
            try {
                mainAct.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
                return true;
            } catch(PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public void onActivityPaused() {
        stopRefreshTimer();
    }

    /**
     * Resuming tracks the screen again and restarts the auto refresh that pausing stopped.
     */
    public void onActivityResumed() {
        if (ApiInstance.activityHelper != null) {
            ApiInstance.activityHelper.trackScreen(screenData.name);
        }
        activateRefreshTimer();
    }

    public void onActivityDestroyed() {}

    public void onActivityLowMemory() {}

    public void setScreenData(Screen screenData) {}

    /**
     * Snapshot of field values keyed by name, for saving. Views that are not FieldValueHandlers
     * and fields with TDFieldOptionAvoidSavingFieldValue are left out. Photo pickers are saved
     * with getFieldValue(true).
     */
    public HashMap getFieldValues() {
        HashMap<String, Object> fieldsForSaving = new HashMap<>();
        for (String key : fields.keySet()) {
            View field = fields.get(key);
            if (!(field instanceof FieldValueHandler)) {continue;}
            FieldValueHandler fieldHandler = (FieldValueHandler)field;
            Field fld = fieldHandler.getField();
            if (fld == null || fld.params.contains("TDFieldOptionAvoidSavingFieldValue")) {continue;}
            if (field instanceof FormPhotoPicker) {
                FormPhotoPicker photoPicker = (FormPhotoPicker) field;
                fieldsForSaving.put(key, photoPicker.getFieldValue(true));
            } else {
                fieldsForSaving.put(key, fieldHandler.getFieldValue());
            }
        }
        return fieldsForSaving;
    }

    /**
     * Restores a value saved for this screen name and field name, if the view accepts values.
     */
    public void applySavedValueToFieldView(Field field) {
        if (navigationController == null) {return;}
        Object value = savedFieldValueForFieldName(field.name, screenData.name);
        if (value != null && field.view != null && field.view instanceof FieldValueHandler) {
            FieldValueHandler viewHandler = ((FieldValueHandler) field.view);
            viewHandler.setFieldValue(value);
        }
    }

    /**
     * Saved values are grouped by screen name, then field name; a missing entry at either level
     * gives null.
     */
    public Object savedFieldValueForFieldName(String fieldName, String screenName) {
        HashMap<String, Object> fieldValues;
        if ((fieldValues = navigationController.savedFieldValues.get(screenName)) == null) {
            return null;
        }
        return fieldValues.get(fieldName);
    }

    private void containerConfigChange(View view) {
        ViewGroup containerLayout = (ViewGroup)view;
        for (int k = 0; k < containerLayout.getChildCount(); k++) {
            View containerField = containerLayout.getChildAt(k);
            if (containerField instanceof FieldValueHandler) {
                ((FieldValueHandler)containerField).onConfigurationChanged();
            }
        }
    }

    /**
     * Re-applies layout after a configuration change. The refresh layout's top margin is set to
     * the navigation bar height and the bottom padding is recomputed. Every field view, wrapper
     * child, footer view, the header and the child controllers are then notified.
     */
    public void onConfigurationChanged() {
        if (swipeRefresh != null && !(this instanceof MyGardafenViewController)) {
            ViewGroup.MarginLayoutParams swipeLayoutParams = swipeRefresh.getMarginLayoutParams();
            int margin = mainAct.pixDimen(R.dimen.gardafen_navigation_bar_height);
            swipeLayoutParams.topMargin = margin;
            swipeRefresh.setMarginLayoutParams(swipeLayoutParams);
        }
        setScreenItemsContainerBottomPadding();
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View v = screenItemsContainer.getChildAt(i);
            if (v instanceof FieldValueHandler) {
                ((FieldValueHandler)v).onConfigurationChanged();
            } else if (v.getTag(R.id.container_key) != null) {
                containerConfigChange(v);
            }
        }
        if (footerItemsContainer != null) {
            for (int i = 0; i < footerItemsContainer.getChildCount(); i++) {
                View v = footerItemsContainer.getChildAt(i);
                if (v instanceof FieldValueHandler) {
                    ((FieldValueHandler)v).onConfigurationChanged();
                } else if (v.getTag(R.id.container_key) != null) {
                    containerConfigChange(v);
                }
            }
        }
        if (header != null) {
            ((FieldValueHandler)header).onConfigurationChanged();
        }
        for (BaseViewController vc : childVC) {
            vc.onConfigurationChanged();
        }
    }


    public void onLocationReceived(@NonNull Location location) {}

    /**
     * Runs the screen action even after a denial, when the location prompt came from this screen.
     */
    public void onLocationPermissionDenied() {
        if (shareLocationScreenShowing) {
            if (screenData.action != null) {
                screenActionRequested();
            }
        }
    }

    /**
     * After a grant, the screen action runs, geo monitoring is saved as on and geofences are
     * prepared.
     */
    public void onLocationPermissionGranted() {
        if (shareLocationScreenShowing) {
            if (screenData.action != null) {
                screenActionRequested();
                LocationNotificationsViewController.saveGeoMonitoringPref(true);
                ApiInstance.activityHelper.prepareGeofences();
            }
        }
    }

    private void stopRefreshTimer() {
        if (refreshTimer != null) {
            Logger.TDLogI(this, "Cancelling refresh timer from " + Misc.getCallingMethodName());
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Schedules refreshWasPulled(false) on the main thread at each interval when the screen has
     * TDScreenOptionAutoRefresh, replacing any earlier timer. The interval defaults to 30 s, so
     * the first refresh comes after 30000 ms. An Integer refresh_interval overrides it and other
     * types are ignored. Timer needs a positive period.
     */
    protected void activateRefreshTimer() {
        if (!screenData.params.contains("TDScreenOptionAutoRefresh")) {return;}
        stopRefreshTimer();
        int interval = 30;
        Object intervalObj = Misc.screenDataObject(screenData, "refresh_interval");
        if (intervalObj instanceof Integer) {interval = (Integer)intervalObj;}
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                mainAct.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshWasPulled(false);
                    }
                });
            }
        };
        Logger.TDLogI(this, "Scheduling refresh timer with " + interval + " seconds interval");
        refreshTimer = new Timer();
        int millis = interval * 1000;
        // With 45 seconds, the first refresh runs after 45000 ms and then every 45000 ms. The
        // Timer's own thread posts each refresh to the main thread.
        refreshTimer.scheduleAtFixedRate(task, millis, millis);
    }

    /**
     * Runs when the screen starts. It focuses the first-responder field, refreshes the home
     * screen's actions, clears saved values once and tracks the screen. It also starts auto
     * refresh, marks the controller as started, announces the header and may show the rating
     * prompt.
     */
    public void onStart() {
        Logger.TDLogW(this, "ON START " + screenData.name + " | " + screenData.identifier + " | " + screenData.osController);

        if (inputOnDemand != null) {
            if (!ApiInstance.isTalkbackEnabled()) {// if talkback is enabled let's not engage the keyboard
                Misc.showSoftKeyboard(mainAct, inputOnDemand.editTextView);
                inputOnDemand.setInEditMode();
            }
        }

        // Outside SDK mode, a home screen purges the flow and applies actions from the current
        // data at once. It then loads the newest stored copy of the same screen on a low-priority
        // thread and, if that copy's hash differs, applies its actions on the main thread.
        if (!Misc.isSdk() && screenData.params.contains("TDScreenOptionIsHome")) {
            ApiInstance.data.purgeFlow();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // ActiveAndroid query ordered oldest first, so the last row is the newest
                    // copy.
                    List<Screen> sameScreens = new Select().from(Screen.class).where("name = ?", screenData.name).orderBy("timestamp ASC").execute();
                    if (sameScreens == null || sameScreens.size() == 0) {return;}

                    final Screen screenCopy = sameScreens.get(sameScreens.size() - 1);
                    if (screenCopy.hashCode == screenData.hashCode) {return;}
                    if (screenCopy.action != null && screenCopy.action.dbData != null) {
                        DbData.deSerializeActionData(screenCopy.action);
                    }

                    screenCopy.fields = screenCopy.dbFields();
                    ApiInstance.data.prepareDbFields(screenCopy.fields);
                    // Conditional fields are dropped, and i is stepped back after each removal so
                    // the next field is not skipped.
                    for (int i = 0; i < screenCopy.fields.size(); i++) {
                        Field field = screenCopy.fields.get(i);
                        if (field.conditional != null) {
                            screenCopy.fields.remove(field);
                            i--;
                        }
                    }

                    mainAct.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            setHomeScreenAction(screenCopy);
                        }
                    });
                }
            }, "td__" + screenData.osController + "_onStart");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            setHomeScreenAction(screenData);
        }

        if (screenData.params.contains("TDScreenOptionClearSavedFieldValues") && !didClearSavedFieldValues) {
            navigationController.savedFieldValues.clear();
            didClearSavedFieldValues = true;
        }

        if (ApiInstance.activityHelper != null) {
            // Card screens are not tracked as screens and do not dispatch analytics.
            boolean isCard = screenData.params.contains("TDScreenOptionIsCard");
            if (!isCard) {
                ApiInstance.activityHelper.trackScreen(screenData.name);
                if (screenData.params.contains("TDScreenOptionDispatchAnalyticsData")) {
                    ApiInstance.dispatchPiwikEvents();
                }
            }
        }
        activateRefreshTimer();
        isStarted = true;
        announceHeaderForAccessibility();

        if (screenData.params.contains("TDScreenOptionRequestReview")) {
            requestReview();
        }
    }

    /**
     * With TalkBack on and no alert showing, focuses the header for the screen reader after 150
     * ms, sending the event a second time if focus did not land. PIN screens without a header get
     * the same treatment on their instructions field.
     */
    public void announceHeaderForAccessibility() {
        if (ApiInstance.isTalkbackEnabled() && header != null && !mainAct.isAlertViewShowing()) {
            mainAct.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    header.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    if (!header.isFocused()) {
                        header.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            }, 150);
        } else if (ApiInstance.isTalkbackEnabled() && this instanceof PinScreenViewController) {
            final PinScreenViewController psvc = (PinScreenViewController)this;
            if (psvc.pinInstructionsField != null) {
                mainAct.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (psvc.pinInstructionsField.view != null) {
                            psvc.pinInstructionsField.view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            if (!psvc.pinInstructionsField.view.isFocused()) {
                                psvc.pinInstructionsField.view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        }

                    }
                }, 150);
            }
        }
    }

    /**
     * On a home screen, each call-to-action button takes the root screen's screen action. Its own
     * action comes from the root field with the same name and text, and falls back to the screen
     * action when still empty. A null rootScreen keeps the current actions.
     */
    private void setHomeScreenAction(Screen rootScreen) {
        if (screenData.params.contains("TDScreenOptionIsHome")) {
            for (Field field : screenData.fields) {
                if (field.view != null && field.view instanceof CallToActionButton) {
                    if (rootScreen != null) {
                        screenData.action = rootScreen.action;
                        Field rootField = Field.getFieldByName(rootScreen.fields, field.name);
                        if (rootField != null && rootField.text.equals(field.text)) {
                            field.action = rootField.action;
                        }
                    }
                    if (field.action == null || field.action.type == null || field.action.type.isEmpty()) {
                        field.action = screenData.action;
                    }
                }
            }
        }
    }

    public void onPause() {
        Logger.TDLogI(this, "ON PAUSE " + screenData.name + " | " + screenData.identifier + " | " + screenData.osController);
        stopRefreshTimer();
    }

    public void onStop() {
        Logger.TDLogI(this, "ON STOP " + screenData.name + " | " + screenData.identifier + " | " + screenData.osController);
    }

    /**
     * checkSelfPermission needs API 23, hence the lint suppression. Both camera and microphone
     * must be granted.
     */
    @SuppressLint("NewApi")
    public boolean hasVideoPermission() {
        int cameraPermission = mainAct.checkSelfPermission(Manifest.permission.CAMERA);
        boolean hasCameraPermission = cameraPermission == PackageManager.PERMISSION_GRANTED;
        int microphonePermission = mainAct.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        boolean hasMicrophonePermission = microphonePermission == PackageManager.PERMISSION_GRANTED;
        return hasCameraPermission && hasMicrophonePermission;
    }

    /**
     * Time zone precedence: a visible time_zone field comes first, giving null when it has no
     * value view or a non-String value. Next is the request's String time_zone param, then the
     * hidden field's text. Example: with no visible field and no param, a hidden text of "UTC"
     * gives "UTC".
     */
    public String getTimeZone() {
        Field tzField = Field.getFieldByName(screenData.fields, "time_zone");
        Field tzHiddenField = Field.getFieldByName(screenData.hiddenFields, "time_zone");
        String tzString = null;
        if (urlRequest.params.containsKey("time_zone") && (urlRequest.params.get("time_zone") instanceof String)) {
            tzString = (String)urlRequest.params.get("time_zone");
        }
        if (tzField != null) {
            if (tzField.view != null && (tzField.view instanceof FieldValueHandler)) {
                FieldValueHandler tzFieldHandler = (FieldValueHandler)tzField.view;
                Object value = tzFieldHandler.getFieldValue();
                if (value != null && (value instanceof String)) {
                    tzString = (String)value;
                } else {
                    tzString = null;
                }
            } else {
                tzString = null;
            }
        } else if (tzString == null) {
            if (tzHiddenField != null) {
                tzString = tzHiddenField.text;
            }
        }
        return tzString;
    }

    /**
     * Start-over confirmation, whose OK button pops back with popScreen(true, true, null). Its
     * colour comes from the top controller's bar colour, or purple when that is empty or white.
     */
    private void promptToStartOver() {
        ArrayList<Field> otherButtons = new ArrayList<>();
        Field button = new Field();
        button.title = "OKAY";
        button.color = navigationController.getTopController().screenData.barColor;
        if (button.color.isEmpty() || button.color.equals("white")) {
            button.color = "purple";
        }
        button.image = "icn-ok";
        button.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);
                mainAct.navigationController.popScreen(true, true, null);
            }
        };
        otherButtons.add(button);
        String message = "You will be sent all the way back to the start and all your changes  will be discarded";
        mainAct.showAlertView("Start over?", null, message, mainAct.getResources().getString(android.R.string.cancel), otherButtons, false, null);
    }

    /**
     * Logs to Crashlytics when enabled and hands the card scan to the activity helper. Without a
     * helper, nothing happens.
     */
    protected void runCardIOIntent() {
        if (ApiInstance.activityHelper != null) {
            if (ApiInstance.activityHelper.useCrashlytics()) {
                Crashlytics.log(screenData.name + " | " + screenData.osController + " | runCardIOIntent()");
            }
            ApiInstance.activityHelper.runCardIOIntent(mainAct);
        }
    }

    /**
     * Rating prompt, skipped in automated testing and with TalkBack. "Sure!" opens the store page
     * for a fixed package, falling back to the web page when no app handles the market link.
     */
    private void requestReview() {
        if (ApiInstance.isAutomatedTesting || ApiInstance.isTalkbackEnabled()) {return;}

        ArrayList<Field> otherButtons = new ArrayList<>();
        Field button = new Field();
        button.title = "Sure!";
        button.color = "purple";
        button.image = "icn-ok";
        button.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);
                try {
                    mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.gardafen.members")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    mainAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.gardafen.members")));
                }

            }
        };
        otherButtons.add(button);
        String message = "You will be redirected to Google Play Store";
        mainAct.showAlertView("Want to rate your app experience?", null, message, "No Thanks", otherButtons, false, null);

    }
}
