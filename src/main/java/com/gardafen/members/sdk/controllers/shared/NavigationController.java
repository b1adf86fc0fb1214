/*
 * Keeps a stack of screen controllers in one placeholder view. It animates push and pop
 * transitions, a swipe-back gesture, a drag-open side menu on home screens, the header progress
 * bar with its buttons, and modal screens that slide up from the bottom. Each controller owns one
 * child of screenPlaceholder, kept in stack order, and a modal screen gets its own child
 * NavigationController linked through parentNavController. Push, pop and drag all share
 * transitionAnimValue on a 0–100 scale: setExitingViews and setEnteringViews tag each view with a
 * window, and the refresh methods map the value to translation, alpha, colors and bar geometry.
 */
package com.gardafen.members.sdk.controllers.shared;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.AgreementViewController;
import com.gardafen.members.sdk.controllers.MessageCenterDetailViewController;
import com.gardafen.members.sdk.controllers.MessageCenterListViewController;
import com.gardafen.members.sdk.controllers.MyGardafenViewController;
import com.gardafen.members.sdk.controllers.VideoRoomViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDAccessibilityDelegate;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.TouchEvent;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextFieldContainer;
import com.gardafen.members.sdk.views.TDImageButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Stack;

/**
 * One instance serves the main screen stack, and each modal shown by showModalScreen creates
 * another whose parentNavController points back here. Several methods therefore recurse down into
 * presentedViewController's controller or up to the parent.
 */
@SuppressWarnings({ "ResourceType", "ConstantConditions" })
public final class NavigationController implements TouchEvent.TouchEventHandler
{
	// Alias of this, used where inner listener classes need the outer instance as a value.
	private NavigationController thisNavController = this;
	// Hex form of the identity hash code, set in the constructor and put in front of log lines so
	// instances can be told apart.
	public String id_2;
	// Set only when the activity passed to the constructor is a MainActivity; menu, alert, error
	// and pin-prompt handling all go through it.
	private MainActivity mainAct;
	public ActivityBase activity;
	// Back stack of screens, bottom first; the top is the visible screen, and each entry's root
	// view is the child of screenPlaceholder at the same index.
	public Stack<BaseViewController> controllers = new Stack<>();
	// Controller shown as a modal over this stack, or null; while non-null the shade blocks
	// touches underneath, the gesture overlay ignores swipes and showModalScreen refuses a second
	// modal.
	public BaseViewController presentedViewController;

	// Largest screenPlaceholder height seen so far, see getScreenPlaceholderHeight.
	private int screenPlaceholderHeight;
	private int menuWidth;
	private float menuWidthPlusOvershoot;
	// Touch x at the start of a menu drag, compared with menuWidth to decide whether the drag
	// began inside the closed menu's width.
	private float menuDragStartPos;
	// Last gesture velocity from TouchEvent.calculateGestureVelocity; on release, values above 10
	// or below -10 settle the menu without looking at its position.
	private float velocity;

	private View rootView;
	private FrameLayout screenPlaceholder;
	private FrameLayout modalScreenPlaceholder;
	private View contentShade;
	private RelativeLayout progressBar;
	public ImageView progressBarShade;
	private TDImageButton backButton;
	private TDImageButton closeButton;
	private TDImageButton menuButton;
	private View progressBarIndicator;
	private LinearLayout progressBarIndicatorContainer;
	public TextView progressBarTitle;
	public ImageView menuButtonNewMessagesIndicator;

	// Touch strip that starts drags; contractGestureOverlay narrows it to a dimension width and
	// expandGestureOverlay widens it to the full parent.
	public View gestureOverlay;
	// Set only on controllers created by showModalScreen; null marks the top-level stack.
	private NavigationController parentNavController;

	private float animDistance;
	private int normalHorizontalMargin;
	private int progressBarActiveMargin;
	// Becomes negative in setDimensionValues; setProgressBar uses it as the x offset of a hidden
	// back or menu button, and its negation as the close button's offset.
	private int buttonOffScreenTranslateDistance;

	// True from the start of a push, pop or released drag until its animator ends; push, pop and
	// the gesture overlay refuse to start while it is set.
	public boolean isAnimating;
	// True while a finger drags a pop transition, and through the release animation until it ends.
	private boolean isDragged;
	// Keeps refreshViewsInPushTransition from hiding the previous screen's rows more than once per
	// push.
	private boolean exitingTransitionsCompleted;
	// Frame budget of the current transition from calcTransitionDuration; per-view delays and
	// durations are divided by it to become fractions of the 0–100 scale.
	private int totalFrames;
	// Handoff from setExitingViews to setEnteringViews giving the fraction where entering windows
	// may begin, so setExitingViews must run first.
	private float lastDelayPlusDuration;
	// Tag end of the last exiting view; once transitionAnimValue passes it, all rows of the
	// previous screen are hidden.
	private float lastExitingViewTransitionEnd;

	/* each transition has two types of views - those that enter and those that exit. The enteringViews :
	 * translate and fade in on each item of the entering screen */
	ArrayList<View> enteringViews;
	/* translate and disappear on each item of the exiting screen */
	ArrayList<View> exitingViews;
	/* this collection holds both entering & exiting views, in the order they are animated, making it easy to refresh both arrays in one pass. */
	private ArrayList<View> viewsInTransition;

	// Field values of screens carrying the save-field-values option, keyed by screen name and
	// stored as those screens leave the stack.
	public HashMap<String, HashMap> savedFieldValues;

	// Shared transition position: 0 shows the lower screen fully and 100 the upper one; pushes
	// animate it up, pops and drags move it down.
	float transitionAnimValue = 100.0f;
	// Total transition time in ms; calcTransitionDuration always sets 1300, and drag completion
	// scales it by the distance left.
	long transitionDuration;
	private Interpolator decelerateInterpolator = new DecelerateInterpolator();
	private Interpolator accelerateInterpolator = new AccelerateInterpolator();
	private Interpolator progressBarInterpolator = new AccelerateDecelerateInterpolator();
	// Recent touch events used to compute velocity; trimmed through removeEventsOverLimit.
	private LinkedList<TouchEvent> touchEvents = new LinkedList<>();

	// Running title fade, kept so a new hideTitle or showTitle call can cancel it first.
	private ValueAnimator progressBarTitleAnim;
	// Indicator weight last applied by refreshProgressBar, reported to the progress status
	// listener.
	private float progressBarIndicatorWeight;

	private static final int PROGRESS_BAR_TITLE_ANIM_DURATION = 250;
	private static final int MODAL_SCREEN_ANIM_DURATION = 250;


	// Inflates the navigation layout into displayRoot, looks up header and placeholder views,
	// wires the gesture overlay, reads dimensions and attaches handlers for the back, close and
	// menu buttons. A root screen must then be added through initWithRootViewController before
	// anything is pushed.
	public NavigationController(final ActivityBase act, ViewGroup displayRoot)
	{
		if (act instanceof MainActivity)
			mainAct = (MainActivity) act;

		activity = act;
		this.id_2 = Integer.toHexString(hashCode());

		viewsInTransition = new ArrayList<>();
		savedFieldValues = new HashMap<>();

		// inflating the navigationController view
		rootView = activity.getLayoutInflater().inflate(R.layout.gardafen_navigation_controller, displayRoot, false);

		// In automated testing the root layout gets a fixed content description so tests can
		// locate it.
		if (ApiInstance.isAutomatedTesting)
			if(rootView.findViewById(R.id.gardafen_id_root_content_relative_layout)!= null)
				rootView.findViewById(R.id.gardafen_id_root_content_relative_layout).setContentDescription(mainAct.getResources().getString(R.string.testing_root_content_frame_layout));

		screenPlaceholder = rootView.findViewById(R.id.screen_placeholder);
		modalScreenPlaceholder = rootView.findViewById(R.id.modal_screen_placeholder);
		contentShade = rootView.findViewById(R.id.content_shade);
		// The shade returns true from every touch, so while it is visible nothing under a modal
		// screen receives input.
		contentShade.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		contentShade.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				/* no op */
			}
		});
		// The shade is only a touch barrier, so accessibility services skip it.
		contentShade.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

		progressBar = rootView.findViewById(R.id.progress_bar);

		// When the header is hidden, the bar gets zero height and is removed from layout.
		if(Gardafen.hideGardafenHeader()){
			progressBar.getLayoutParams().height = 0;
			progressBar.setVisibility(View.GONE);
		}

		if (ApiInstance.isAutomatedTesting)
			progressBar.setContentDescription(mainAct.getString(R.string.testing_progress_bar));

		progressBarShade = rootView.findViewById(R.id.progress_bar_shade);
		backButton = rootView.findViewById(R.id.progress_bar_back_button);
		closeButton = rootView.findViewById(R.id.progress_bar_close_button);
		menuButton = rootView.findViewById(R.id.progress_bar_menu_button);
		progressBarIndicator = rootView.findViewById(R.id.progress_bar_indicator);
		progressBarIndicatorContainer = rootView.findViewById(R.id.progress_bar_indicator_container);
		menuButtonNewMessagesIndicator = rootView.findViewById(R.id.menu_button_new_message_indicator);
		progressBarTitle = (TextView) rootView.findViewById(R.id.progress_bar_title);
		// Letter spacing on TextView exists only from API 21.
		if(Build.VERSION.SDK_INT >= 21)
			progressBarTitle.setLetterSpacing(Misc.getDefaultLetterSpacing(act));

		// Attached before setGestureOverlay and setDimensionValues run, which read from rootView
		// and the resources.
		displayRoot.addView(rootView);
		setGestureOverlay();
		setDimensionValues();

		// back button
		if (ApiInstance.isAutomatedTesting)
		{
			if(backButton != null)
				backButton.setContentDescription("_button_back");
		}
		else
		{
			if(backButton != null) {
				backButton.setContentDescription("Back Button. Double tap to go back. Double tap and hold to return to start.");
			}
		}
		// Back tap stops if it only closed the soft keyboard. Otherwise it acts when the stack has
		// at most one screen, where popScreen returns at once, or when the top screen allows going
		// back. Outside SDK mode it shows the long-press tip until that tip's button sets the
		// preference.
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (Misc.hideSoftKeyboard(mainAct))
					return;

				if (controllers.size() <= 1 || controllers.peek().backNavigationAllowed())
				{
					if(mainAct.errorViewShowing) {
						mainAct.hideError();
					}

					// show prompt that explains how to start over via long press if it hasn't been shown
					if (!Misc.isSdk() && !(ApiInstance.getPref("pref_alert_view", false)))
					   promptBackButtonTip();
					else
						popScreen(true, false, null);
				}
			}
		});
		// Long press clears any error view and offers to pop to the root; returning the prompt's
		// result leaves the press unconsumed when it only closed the keyboard.
		backButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				if(mainAct.errorViewShowing) {
					mainAct.hideError();
				}
				return showStartOverPrompt();
			}
		});

		// close button
		if(ApiInstance.isAutomatedTesting)
		{
			if(closeButton != null)
				closeButton.setContentDescription("_button_close");
		}
		else
		{
			if(closeButton != null)
				closeButton.setContentDescription("Close Button. Double tap to dismiss current screen.");
		}
		// Close tap: a modal stack dismisses itself through its parent; otherwise SDK mode
		// finishes the activity with a fade, and the app passes the event to the activity's back
		// handling.
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.TDLogI(this, " " + id_2 + " close button tapped");

				if (parentNavController != null && parentNavController.showingModalScreen())
				{
					parentNavController.hideModalScreen();
				}
				else
				{
					if (Misc.isSdk())
					{
						activity.finish();
						activity.overridePendingTransition(R.anim.gardafen_fade_in, R.anim.gardafen_still);
					}
					else
					{
						activity.onBackPressed();
					}
				}
			}
		});

		// menu button
		if(ApiInstance.isAutomatedTesting)
		{
			if (menuButton != null)
				menuButton.setContentDescription("_button_menu");
		}
		else
		{
			if (menuButton != null)
			{
				menuButton.setContentDescription("Menu Button. Double tap to open menu.");
				menuButton.setAccessibilityDelegate(new TDAccessibilityDelegate());
			}
		}

		// SDK mode has no side menu, so the button is removed from layout and gets no listener.
		if (Misc.isSdk())
		{
			menuButton.setVisibility(View.GONE);
		}
		else
		{
			// Menu tap toggles the side menu and is ignored while the menu is being dragged; the
			// background is refreshed only when showMenu reports it opened.
			menuButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mainAct.menuHandler.menuIsDragged)
						return;
					if (mainAct.menuHandler.menuIsOpen)
						mainAct.menuHandler.hideMenu(null);
					else
					{
						if (mainAct.menuHandler.showMenu())
							mainAct.updateMenuBackground();
					}
				}
			});
		}
	}

	// Reads pixel sizes for the menu, transitions and header margins; applyLayoutParams calls it
	// again after a configuration change so later geometry uses the new values.
	private void setDimensionValues()
	{
		menuWidth = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_menu_width);
		menuWidthPlusOvershoot = activity.getResources().getDimension(R.dimen.gardafen_menu_width_plus_overshoot);
		animDistance = activity.getResources().getDimension(R.dimen.gardafen_transition_distance);
		normalHorizontalMargin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
		progressBarActiveMargin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_progress_bar_active_margin);
		buttonOffScreenTranslateDistance = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_button_off_screen_translate_distance);
		/* make the translationX a negative value */
		buttonOffScreenTranslateDistance = -buttonOffScreenTranslateDistance;
	}

	public View getRootView()
	{
		return rootView;
	}

	public void setTitleText(String title, String color)
	{
		progressBarTitle.setText(title);
		progressBarTitle.setTextColor(ColorUtils.colorForColorString(activity, color));
	}

	// Shows a confirm dialog whose Okay button pops straight to the root screen. Its color follows
	// the top screen's bar color, falling back to lightBlue when that is empty or white. Returns
	// false without a dialog when the call only dismissed the soft keyboard.
	public boolean showStartOverPrompt()
	{

		if(Misc.hideSoftKeyboard(mainAct))
			return false;


		ArrayList<Field> fields = new ArrayList<>();
		Field startOverField = new Field();
		startOverField.title = "Okay";
		// Needs a non-empty stack, since Stack.peek throws on an empty one.
		startOverField.color = controllers.peek().screenData.barColor;
		if(startOverField.color.isEmpty() || startOverField.color.equals("white")) {
			startOverField.color = "lightBlue";
		}
		startOverField.image = "icn-ok";
		startOverField.clickActionListener = new ClickActionListener()
		{
			@Override
			public void onFieldClicked(Field field)
			{
				mainAct.dismissAlertView(true);
				popScreen(true, true, null);
			}
		};
		fields.add(startOverField);
		mainAct.showAlertView("Start over?", null, "You will be sent all the way back to the start and all your changes will be discarded", "Cancel", fields, false, null);

		return true;
	}

	// Explains the long-press shortcut once: its Okay button stores the preference that keeps the
	// back button from calling this again, then performs the single pop the tap asked for.
	private void promptBackButtonTip()
	{
		ArrayList<Field> fields = new ArrayList<>();
		Field startOverField = new Field();
		startOverField.title = "Okay";
		startOverField.color = controllers.peek().screenData.barColor;
		if(startOverField.color.isEmpty() || startOverField.color.equals("white")) {
			startOverField.color = "lightBlue";
		}
		startOverField.image = "icn-ok";
		startOverField.clickActionListener = new ClickActionListener()
		{
			@Override
			public void onFieldClicked(Field field)
			{
				mainAct.dismissAlertView(true);
				ApiInstance.setPref("pref_alert_view", true);
				popScreen(true, false, null);
			}
		};
		fields.add(startOverField);
		mainAct.showAlertView("Hold down the back button to start over", "HERE'S A TIP:", "It\u2019s just that simple.", null, fields, false, null);
	}

	// Returns the tallest placeholder height seen across calls, so a later smaller measurement
	// does not lower it; before the first layout both are 0.
	public int getScreenPlaceholderHeight()
	{
		if (screenPlaceholder.getHeight() > screenPlaceholderHeight)
			screenPlaceholderHeight = screenPlaceholder.getHeight();

		return screenPlaceholderHeight;
	}

	// True while a screen drag, a transition or a menu drag is in progress.
	public boolean isActionDisallowed()
	{
		return isDragged || isAnimating || mainAct.menuHandler.menuIsDragged;
	}

	// True for the activity's main controller, false for modal stacks.
	public boolean isTopNavController()
	{
		return (this == mainAct.navigationController);
	}

	public BaseViewController getTopController()
	{
		return controllers.isEmpty() ? null : controllers.peek();
	}

	// Wires the gesture strip in two modes. On a home screen outside the SDK, horizontal drags
	// move the side menu, and release settles it by velocity or position. Elsewhere, with two or
	// more screens and no modal, a drag scrubs a pop transition in real time. Returning false
	// passes the touch on to the views below.
	private void setGestureOverlay()
	{
		gestureOverlay = rootView.findViewById(R.id.gesture_overlay);

		gestureOverlay.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// While a video consult runs with a room present, the overlay steps aside
				// entirely.
				if(ApiInstance.videoConsultRunning && mainAct.videoRoomViewController != null)
					return false;

				if (isHome() && !Misc.isSdk())
				{
					if (mainAct.menuHandler.menuIsAnimating || presentedViewController != null || isAnimating)
						return false;

					// Velocity is updated on every event, so the value read at ACTION_UP reflects
					// the end of the drag.
					Float calcVelocity = TouchEvent.calculateGestureVelocity(event, touchEvents, NavigationController.this.thisNavController, ApiInstance.density);
					if (calcVelocity != null)
						velocity = calcVelocity;

					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						menuDragStartPos = event.getX();

						if (!mainAct.menuHandler.menuIsOpen)
							mainAct.updateMenuBackground();

						// Stops any fling of the home screen's scroll view so it does not move
						// under the menu drag.
						controllers.peek().getRootScrollView().stopScroll();
					}
					else if (event.getAction() == MotionEvent.ACTION_MOVE)
					{
						// pushViewController sets menuWasReset; moves are ignored until ACTION_UP
						// or completePushScreen clears it.
						if (mainAct.menuHandler.menuWasReset)
							return false;

						/* offset the menu drag distance by the menu width while the menu is closed */
						if (menuDragStartPos < menuWidth && !mainAct.menuHandler.menuIsOpen)
						{
							// A drag that starts inside menuWidth while the menu is closed is
							// offset by -menuWidth; for example menuWidth 300, start 100 and raw x
							// 250 give dragMenu(-150).
							float dist = event.getRawX() - menuDragStartPos;
							mainAct.menuHandler.dragMenu(dist - menuWidth);
						}
						else
						{
							float dist = event.getRawX() - menuDragStartPos;
							mainAct.menuHandler.dragMenu(dist);
						}

						controllers.peek().getRootScrollView().stopScroll();
					}
					else if (event.getAction() == MotionEvent.ACTION_UP)
					{
						if (mainAct.menuHandler.menuWasReset)
						{
							mainAct.menuHandler.menuWasReset = false;
							return false;
						}

						// A fast flick decides the outcome: above 10 opens the menu, below -10
						// closes it.
						if (velocity > 10)
						{
							mainAct.menuHandler.showMenu();
						}
						else if (velocity < -10)
						{
							mainAct.menuHandler.hideMenu(null);
						}
						else
						{
							// hide the menu if it was dragged past half of its width
							float touchdUpDraggedDist = mainAct.menuHandler.getDraggedMenuPos();
							// Otherwise position decides: with menuWidthPlusOvershoot 320 the
							// threshold is 160, so a dragged position of -200 closes the menu and
							// -100 opens it.
							if (-touchdUpDraggedDist > Math.round(menuWidthPlusOvershoot / 2))
							{
								mainAct.menuHandler.hideMenu(null);
							}
							else
							{
								mainAct.menuHandler.showMenu();
							}
						}
						// Cleared on every release so menu taps and isActionDisallowed work again.
						mainAct.menuHandler.menuIsDragged = false;
					}
					else
						return false;

					return true;
				}
				// A back swipe needs a lower screen to reveal, no running animation and no modal
				// on top.
				if (isAnimating || controllers.size() <= 1 || presentedViewController != null)
					return false;
				// The screen below the top is the one the swipe reveals.
				BaseViewController prevContoller = controllers.get(controllers.size() - 2);
				BaseViewController curController = controllers.peek();

				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Returns false so a touch that only closed the keyboard does not start a
					// swipe.
					if (Misc.hideSoftKeyboard(activity))
						return false;

					// Sets up a pop in the drag direction: tags are built with firstTime false, so
					// windows run on the mirrored 100-to-0 scale, and both screens' views are
					// collected before the first refresh.
					isDragged = true;
					enteringViews = prevContoller.getOrderedViews();
					exitingViews = curController.getOrderedViews();
					calcTransitionDuration();

					setExitingViews(false);
					setEnteringViews(false);

					setViewsInTransition(curController, prevContoller);
					// disable scrolling for both entering & exiting viewcontrollers
					prevContoller.getRootScrollView().disableScroll();
					curController.getRootScrollView().disableScroll();
					// completePushScreen left the lower screen GONE, and it must be visible to be
					// revealed.
					prevContoller.getRootView().setVisibility(View.VISIBLE);
					// The scrub starts from the finger's position; x 0 maps to 100, so a touch at
					// the left edge leaves the screens where they are.
					transitionAnimValue = getAnimValueFromTouch(event.getRawX());

					// set navigation bar color.
					setNavigationBarColor(prevContoller);

					refreshViewsInPopTransition();

					// we want to make sure the prev screen shows everything we need to show, and the cur fade out.
					curController.rootView.setBackgroundColor(Color.TRANSPARENT);

					// The lower root is painted with the blended background while the top root
					// stays transparent, so the blend is what shows.
					refreshScreenBackgroundInTransition(prevContoller, curController);

					// Lets the top screen react to the pop starting;
					// releaseDraggedPopTransitionEnd later calls onCancelTransition if the drag
					// springs back.
					curController.onStartPopTransition();

				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					// Moves scrub only while the top screen still allows going back; otherwise the
					// value stays where ACTION_DOWN put it.
					if (controllers.size() > 1 && controllers.peek().backNavigationAllowed())
					{
						isDragged = true;
						transitionAnimValue = getAnimValueFromTouch(event.getRawX());

						// Any error view is hidden on each move of the drag.
						activity.hideError();

						refreshViewsInPopTransition();

						refreshScreenBackgroundInTransition(prevContoller, curController);
					}
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					// Below the midpoint the pop completes, otherwise it springs back: released at
					// 40 it completes, at 60 it returns to 100.
					if (transitionAnimValue < 50)
						completeDraggedPopTransition();
					else
						releaseDraggedPopTransition();
				}
				else
					return false;

				return true;
			}
		});
	}

	// Animates transitionAnimValue from where the finger left it down to 0 at the drag's pace,
	// then removes the top screen. The placeholder child is dropped, field values are saved, the
	// stack is popped and the revealed screen restarts. Duration scales with distance left, e.g.
	// 1300 ms at 40 gives 520 ms.
	private void completeDraggedPopTransition()
	{
		// A finger released beyond the root's width gives a negative value, which would also give
		// a negative duration.
		if (transitionAnimValue < 0)
			transitionAnimValue = 0;

		final long animDuration = (long) ((transitionDuration / 100f) * transitionAnimValue);

		final BaseViewController prevController = controllers.get(controllers.size() - 2);
		final BaseViewController curController = controllers.peek();
		// The leaving screen is stopped as soon as completion starts.
		curController.onStop();

		ValueAnimator anim = ValueAnimator.ofFloat(transitionAnimValue, 0.0f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(animDuration);

		// update the transition anim value while the animation runs
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				transitionAnimValue = (float) animation.getAnimatedValue();
				refreshViewsInPopTransition();
				refreshScreenBackgroundInTransition(prevController, curController);
			}
		});
		anim.start();
		// Pushes and new gestures are refused from here until the end callback clears the flag.
		isAnimating = true;
		anim.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				isAnimating = false;
				// Hardware layers set during tagging are released now that the views no longer
				// animate.
				for (View enteringView : enteringViews)
					enteringView.setLayerType(View.LAYER_TYPE_NONE, null);
				for (View exitingView : exitingViews)
					exitingView.setLayerType(View.LAYER_TYPE_NONE, null);

				// remove the screen from the screens stack
				View rootView = screenPlaceholder.getChildAt(getScreensCount() - 1);
				screenPlaceholder.removeView(rootView);

				checkAndSaveFieldValues(curController);
				controllers.pop();

				// Runs after the pop, so it resets rows of the revealed screen left faded or
				// shifted by the transition.
				setDefaultViewsState();

				// set forms on the home screen to be focusable
				setViewsFocusable(controllers.peek().fields, true);

				// back in business
				controllers.peek().onStart();
				controllers.peek().getRootScrollView().enableScroll();

				// Only the top-level stack hands its scroll view to the side menu.
				if (parentNavController == null)
				{
					if (controllers.peek().rootScrollView != null)
					{
						mainAct.menuHandler.currentScrollView = controllers.peek().rootScrollView;
						mainAct.updateMenuBackground();
					}
				}

				// Cleared last, so new drags wait until the stack is consistent again.
				isDragged = false;
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}

			@Override
			public void onAnimationStart(Animator animation)
			{
			}
		});
	}

	// Restores alpha 1 and zero x translation on every row and footer row of the top screen;
	// vertical translation is left as it is.
	private void setDefaultViewsState()
	{
		// reset all views in current screen
		for (int i = 0; i < controllers.peek().screenItemsContainer.getChildCount(); i++)
		{
			View rowView = controllers.peek().screenItemsContainer.getChildAt(i);
			rowView.setAlpha(1.0f);
			rowView.setTranslationX(0.0f);
		}

		// restore views of the footer
		for (int i = 0; i < controllers.peek().footerItemsContainer.getChildCount(); i++)
		{
			View rowView = controllers.peek().footerItemsContainer.getChildAt(i);
			rowView.setAlpha(1.0f);
			rowView.setTranslationX(0.0f);
		}
	}

	// Animates the scrub back up to 100 and restores the top screen. Duration covers the distance
	// left, e.g. released at 70 it runs 390 ms; at 100 or above there is nothing to animate and
	// the end state is applied directly.
	private void releaseDraggedPopTransition()
	{
		final long animDuration = (long) ((transitionDuration / 100f) * (100.0f - transitionAnimValue));

		if (animDuration <= 0)
		{
			releaseDraggedPopTransitionEnd();
			return;
		}
		final BaseViewController prevController = controllers.get(controllers.size() - 2);
		final BaseViewController curController = controllers.peek();

		ValueAnimator anim = ValueAnimator.ofFloat(transitionAnimValue, 100);
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(animDuration);

		// update the transition anim value while the animation runs
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				transitionAnimValue = (float) animation.getAnimatedValue();

				refreshViewsInPopTransition();
				refreshScreenBackgroundInTransition(prevController, curController);
			}
		});
		anim.start();
		isAnimating = true;

		anim.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				releaseDraggedPopTransitionEnd();
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}

			@Override
			public void onAnimationStart(Animator animation)
			{
			}
		});
	}

	// Shared end of a released drag: restores scrolling, background color and image of the top
	// screen, tells it the transition was cancelled, and hides the lower screen again.
	private void releaseDraggedPopTransitionEnd()
	{
		isAnimating = false;
		for (View enteringView : enteringViews)
			enteringView.setLayerType(View.LAYER_TYPE_NONE, null);
		for (View exitingView : exitingViews)
			exitingView.setLayerType(View.LAYER_TYPE_NONE, null);

		// restore the current viewcontroller
		BaseViewController curController = controllers.peek();
		curController.getRootScrollView().enableScroll();
		curController.onCancelTransition();
		curController.rootView.setBackgroundColor(curController.backgroundColor);
		if(curController.backgroundImage != null) {
			curController.backgroundImage.setVisibility(View.VISIBLE);
		}

		isDragged = false;

		// reset prev controller
		BaseViewController prevController = controllers.get(controllers.size() - 2);
		// Returns the lower screen to the GONE state completePushScreen gives lower screens.
		prevController.getRootView().setVisibility(View.GONE);
	}

	// Maps a raw x to the transition scale: x 0 gives 100 and the full width gives 0, so on a 1080
	// px root x 270 gives 75.
	private float getAnimValueFromTouch(float x)
	{
		return 100.0f - x / (rootView.getWidth() / 100f);
	}

	// Callback from TouchEvent that keeps the velocity buffer bounded.
	@Override
	public void removeEventsOverLimit()
	{
		TouchEvent.removeEventsOverLimit(touchEvents);
	}

	// Lets the gesture strip cover the whole width; contractGestureOverlay returns it to the
	// dimension width.
	public void expandGestureOverlay()
	{
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gestureOverlay.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		gestureOverlay.setLayoutParams(params);
	}

	public void contractGestureOverlay()
	{
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) gestureOverlay.getLayoutParams();
		int width = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_gesture_overlay_width);
		params.width = width;
		gestureOverlay.setLayoutParams(params);
	}

	// Forwards to the top screen; expects a non-empty stack.
	public void onKeyboardHidden()
	{
		controllers.peek().onKeyboardHidden();
	}

	// Routes window focus changes to the deepest visible stack: a modal with its own navigation
	// controller forwards down, otherwise each form text field of the top screen is told. A modal
	// without its own controller receives nothing.
	public void onWindowFocusChanged(boolean hasFocus)
	{

		if(presentedViewController != null)
		{
			if(presentedViewController.navigationController!= null)
				presentedViewController.navigationController.onWindowFocusChanged(hasFocus);
		}
		else
		{
			if(controllers.size() == 0)
				return;

			for (Field field : controllers.peek().screenData.fields)
				if (field.view != null && field.view instanceof FormTextFieldContainer)
				{
					((FormTextFieldContainer) field.view).onRootWindowFocusChanged(hasFocus);
				}
		}
	}

	// Same routing as onWindowFocusChanged, but forces any open drop-down of the form text fields
	// closed.
	public void closeAllDropDowns()
	{
		if(presentedViewController != null)
		{
			if(presentedViewController.navigationController!= null)
				presentedViewController.navigationController.closeAllDropDowns();
		}
		else
		{
			if(controllers.size() == 0)
				return;

			for (Field field : controllers.peek().screenData.fields)
				if (field.view != null && field.view instanceof FormTextFieldContainer)
				{
					((FormTextFieldContainer) field.view).forceCloseDropDown();
				}
		}
	}

	// Disables the form text field containers of the top screen; expects a non-empty stack.
	public void disableAllFormTextFieldContainers()
	{
		for (Field field : controllers.peek().screenData.fields) {
			if (field.view != null && field.view instanceof FormTextFieldContainer) {
				field.view.setEnabled(false);
			}
		}
	}

	// Re-enables the form text field containers of the top screen; expects a non-empty stack.
	public void enableAllFormTextFieldContainers()
	{
		for (Field field : controllers.peek().screenData.fields) {
			if (field.view != null && field.view instanceof FormTextFieldContainer) {
				field.view.setEnabled(true);
			}
		}
	}

	// Returns the shade of the deepest modal stack, so callers dim the layer that is really on
	// top.
	public View getContentShade()
	{
		if(showingModalScreen() && (presentedViewController.navigationController != null))
			return presentedViewController.navigationController.getContentShade();
		else
			return contentShade;
	}

	// Fades the title out over 250 ms and sets it GONE at the end; without animation it goes GONE
	// at once. A fade already running is cancelled first so two animators do not drive alpha
	// together.
	public void hideTitle(boolean animate)
	{
		if (!animate)
		{
			progressBarTitle.setVisibility(View.GONE);
			return;
		}

		// cancel animation if any running.
		if (progressBarTitleAnim != null && progressBarTitleAnim.isRunning())
			progressBarTitleAnim.cancel();

		progressBarTitleAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
		progressBarTitleAnim.setDuration(PROGRESS_BAR_TITLE_ANIM_DURATION);
		progressBarTitleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				progressBarTitle.setAlpha((float) animation.getAnimatedValue());
			}
		});
		progressBarTitleAnim.start();

		progressBarTitleAnim.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				progressBarTitle.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animator animation)
			{
			}

			@Override
			public void onAnimationStart(Animator animation)
			{
			}
		});
	}

	// Makes the title visible at full alpha, then, when animated, fades it in from 0 over 250 ms.
	public void showTitle(boolean animate)
	{
		progressBarTitle.setVisibility(View.VISIBLE);
		progressBarTitle.setAlpha(1.0f);

		if (!animate)
			return;

		// cancel animation if any running.
		if (progressBarTitleAnim != null && progressBarTitleAnim.isRunning())
			progressBarTitleAnim.cancel();

		progressBarTitleAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
		progressBarTitleAnim.setDuration(PROGRESS_BAR_TITLE_ANIM_DURATION);
		progressBarTitleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				progressBarTitle.setAlpha((float) animation.getAnimatedValue());
			}
		});

		progressBarTitleAnim.start();
	}

	// Colors the header from the screen's background color, or white when that is empty; the image
	// name only decides whether the color is applied, see setProgressBarBackground.
	public void setNavigationBarBackground(Screen screen)
	{
		if (!screen.backgroundColor.isEmpty())
			setProgressBarBackground(ColorUtils.colorForColorString(activity, screen.backgroundColor), screen.backgroundImage);
		else
			setProgressBarBackground(Color.WHITE, screen.backgroundImage);
	}

	// Handles back while a modal is shown and expects presentedViewController to be non-null. A
	// modal with its own stack recurses into a nested modal, pops within itself when it has more
	// than one screen, or else is told it closed and is hidden. A modal without a stack is simply
	// hidden.
	public void onBackPressed()
	{
		/* if exist navigation controller */
		NavigationController navController = presentedViewController.navigationController;
		if (navController != null)
		{
			// check if the nav controller also shows a modal screen
			if (navController.presentedViewController != null)
				navController.onBackPressed();
			else
				if (navController.getScreensCount() > 1)
				{
					presentedViewController.navigationController.popScreen(true, false, null);
				}
				else
				{
					presentedViewController.closeButtonPressed();
					hideModalScreen();
				}
		}
		else
			hideModalScreen();
	}

	// Installs the bottom screen: inflates its layout, adds it as a placeholder child and pushes
	// it onto the stack with no animation or transition state.
	public void initWithRootViewController(BaseViewController bvc)
	{
		int layout = getScreenResource(bvc);
		View rootView = activity.getLayoutInflater().inflate(layout, null);
		screenPlaceholder.addView(rootView);

		bvc.setNavigationController(NavigationController.this, rootView);

		if (ApiInstance.isAutomatedTesting)
		{
			// the sticky footer layout gets no description
			if(layout != R.layout.gardafen_screen_sticky_footer)
			{
				if (rootView != null)
					rootView.setContentDescription(activity.getResources().getString(R.string.testing_root_view));
			}
		}

		controllers.add(bvc);
	}

	// Picks the screen layout: the sticky-footer option wins over the SDK or app layout, and a
	// controller without screen data gets the plain one.
	public static int getScreenResource(BaseViewController bvc)
	{
		boolean stickyFooter = false;

		if(bvc.screenData != null)
		{
			if(bvc.screenData.params.contains("TDScreenOptionStickyFooter"))
				stickyFooter = true;
		}


		int layout = Misc.isSdk() ? R.layout.gardafen_sdk_screen : R.layout.gardafen_screen;
		if(stickyFooter)
			layout = R.layout.gardafen_screen_sticky_footer;



		return layout;
	}

	// Stops a running pull-to-refresh on the screen being covered and disables it.
	private void resetSwipeRefreshIfNeeded(BaseViewController vc)
	{
		if(vc.swipeRefresh != null)
		{
			if(vc.swipeRefresh.isRefreshing())
				vc.swipeRefresh.setRefreshing(false);

			vc.swipeRefresh.setRefreshEnabled(false);
		}

	}

	// Pushes a controller over the current top. It inflates and attaches the new root, builds the
	// screen, copies request, response and hidden fields from the previous top, and adds it to the
	// stack before animating. A progress-0 screen starts a new flow: its request is fresh, its
	// response dropped unless either screen is a PIN screen, and completePushScreen later makes it
	// the only entry. Ignored while animating or dragging, or for null.
	public void pushViewController(final BaseViewController nextController, boolean animated)
	{
		if (isAnimating || isDragged || nextController == null)
			return;

		// The side menu is closed first, and menuWasReset makes the gesture overlay ignore moves
		// until the push completes or a release clears it.
		mainAct.menuHandler.setMenuHidden();
		mainAct.menuHandler.menuWasReset = true;

		Logger.TDLogI(this, " " + id_2 + " pushViewController: " + nextController.screenData.name + " | " + nextController.screenData.osController + " | " + controllers.size());

		isAnimating = true;
		// Global input stays blocked for the transition and is restored in completePushScreen.
		ApiInstance.userInteractionEnabled = false;
		IndicatorViewActions sender = null;
		// The view that started the request, if its reference still holds it, has its activity
		// indicator stopped once the push finishes.
		if(nextController.urlResponse != null)
			sender = (IndicatorViewActions) nextController.urlResponse.sender.get();

		if (mainAct != null)
			mainAct.menuHandler.handleMenuButtons(nextController.screenData.name);

		final BaseViewController prevController = controllers.peek();

		int layout = getScreenResource(nextController);
		View rootView = activity.getLayoutInflater().inflate(layout, screenPlaceholder, false);

		if (ApiInstance.isAutomatedTesting)
			if (layout != R.layout.gardafen_screen_sticky_footer)
				if (rootView != null)
					rootView.setContentDescription(activity.getResources().getString(R.string.testing_root_view));

		screenPlaceholder.addView(rootView);

		// The covered screen's pull-to-refresh is reset before the new screen is built.
		resetSwipeRefreshIfNeeded(prevController);

		nextController.setNavigationController(thisNavController, rootView);
		nextController.setupScreenWithData(nextController.screenData);
		// The new screen's request is built from the previous screen before the stack changes.
		nextController.urlRequest = prevController.buildURLRequest();
		nextController.urlResponse = prevController.urlResponse;

		// controllers.peek() is still the previous controller here, since the new one is added
		// further down.
		if (prevController.responseHiddenFields != null)
			nextController.urlRequest.populateParams(controllers.peek().responseHiddenFields);

		// If the next controller we are pushing has a progress bar value of 0
		// We reset the nextController urlRequest so that the next transaction does not
		// persist any un-necessary information
		if (nextController.screenData.progress == 0)
		{
			nextController.urlRequest = new URLRequest();
		
			//if youre going from a PIN to PIN (pin error) then we need to keep it around.
			if(!(nextController instanceof PinScreenViewController)
					&& !(prevController instanceof PinScreenViewController))
				nextController.urlResponse = null;
		}

		// Added before the animation so refresh code sees the new screen as the top and the
		// previous one at size minus 2.
		controllers.add(nextController);

		if (mainAct != null)
			mainAct.doNotShowPinPrompt = false;

		// Reset so the previous screen's rows are hidden exactly once during this push.
		exitingTransitionsCompleted = false;

		// An animated push waits for the new root's first layout so ordered views have sizes
		// before they are tagged; the listener removes itself to run once.
		if (animated)
		{
			final IndicatorViewActions finalSender = sender;
			rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
			{
				@Override
				public void onLayoutChange(View v,
										   int left, int top, int right, int bottom,
										   int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					// listener should only run once
					v.removeOnLayoutChangeListener(this);

					// Order matters: views are gathered, calcTransitionDuration sets totalFrames,
					// exiting tags set lastDelayPlusDuration, and only then can entering tags be
					// built.
					enteringViews = nextController.getOrderedViews();
					exitingViews = prevController.getOrderedViews();
					calcTransitionDuration();

					setExitingViews(true);
					setEnteringViews(true);

					setViewsInTransition(prevController, nextController);

					// disable scrolling for both entering & exiting viewcontrollers
					prevController.getRootScrollView().disableScroll();
					nextController.getRootScrollView().disableScroll();

					prevController.onStartPopTransition();
					nextController.onStartPushTransition();

					// Linear 0 to 100 over transitionDuration; per-view easing is applied inside
					// refreshViewsInPushTransition.
					ValueAnimator anim = ValueAnimator.ofFloat(0f, 100f);
					anim.setInterpolator(new LinearInterpolator());
					anim.setDuration(transitionDuration);

					// update the transition anim value while the animation runs
					anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
					{
						@Override
						public void onAnimationUpdate(ValueAnimator animation)
						{
							transitionAnimValue = (float) animation.getAnimatedValue();
							refreshViewsInPushTransition();
							refreshScreenBackgroundInTransition(prevController, nextController);
						}
					});

					anim.addListener(new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationStart(Animator animation)
						{
						}

						@Override
						public void onAnimationRepeat(Animator animation)
						{
						}

						@Override
						public void onAnimationEnd(Animator animation)
						{
							completePushScreen(prevController);

							if (finalSender != null)
								finalSender.stopActivityIndicatorView();
						}

						@Override
						public void onAnimationCancel(Animator animation)
						{
						}
					});
					anim.start();
				}
			});
		}
		else
		{
			// An instant push applies the end position in one refresh and completes synchronously.
			transitionAnimValue = 100.0f;
			refreshViewsInPushTransition();
			prevController.onStartPopTransition();
			nextController.onStartPushTransition();
			completePushScreen(prevController);

			if (sender != null)
				sender.stopActivityIndicatorView();
		}
	}

	/**
	 * Refreshes the background image and color of the screens in the transition.
	 */
	final void refreshScreenBackgroundInTransition(BaseViewController prevController, BaseViewController curController)
	{
		// Images cross-fade only when at least one screen has one and their names differ ignoring
		// case; the first argument is always the lower screen. Its image gets a white filter whose
		// alpha rises with the value, e.g. 20 gives round(20 × 5.6) = 112, and is solid white from
		// 45 up. The upper screen's image is hidden at or below 55 and shown with a filter above
		// it.
		String prevStr = prevController.screenData.backgroundImage;
		String curStr = curController.screenData.backgroundImage;

		if ((!prevStr.isEmpty() || !curStr.isEmpty()) && !curStr.equalsIgnoreCase( prevStr ))
		{
			//// FADING OUT
			if(prevController.backgroundImage != null)
			{
				if(prevStr.isEmpty()){
					prevController.backgroundImage.setColorFilter(Color.WHITE);
				}
				else
				{
					if(transitionAnimValue < 45) {
						int v = Math.round(transitionAnimValue * 5.6f);
						int color = Color.argb(v, 255, 255, 255);
						prevController.backgroundImage.setColorFilter(color);
					}
					else {
						prevController.backgroundImage.setColorFilter(Color.WHITE);
					}
				}
			}
			//// FADING IN
			if(curController.backgroundImage != null)
			{
				if(curStr.isEmpty()){
					curController.backgroundImage.setVisibility(View.INVISIBLE);
				}
				else
				{
					if(transitionAnimValue > 55){
						int v = Math.round((55f - transitionAnimValue) * 5.6f);
						int color = Color.argb(v, 255, 255, 255);
						curController.backgroundImage.setColorFilter(color);

						// if the next controller was previously set to hide.
						if(curController.backgroundImage.getVisibility() != View.VISIBLE)
						{
							// Visibility is set in a posted runnable, after the current update has
							// finished.
							curController.backgroundImage.post(new Runnable() {
								@Override
								public void run() {
									curController.backgroundImage.setVisibility(View.VISIBLE);
								}
							});
						}
					}
					else {
						curController.backgroundImage.setVisibility(View.INVISIBLE);
					}
				}
			}
		}

		// When colors differ, the lower root takes ColorUtils.blendColor of both colors with value
		// / 100, from 0.0 to 1.0, as the blend argument.
		if(curController.backgroundColor != prevController.backgroundColor)
		{
			int color = ColorUtils.blendColor(prevController.backgroundColor, curController.backgroundColor, transitionAnimValue / 100);
			prevController.rootView.setBackgroundColor(color);
		}
	}

	// Finishes a push: unlocks input, clears transforms and layers on entering views, and for a
	// progress-0 screen collapses the stack so that screen is the only entry and child. It then
	// restores the top screen's background and starts it. Unless the new screen is the video
	// consult room, the covered screen's form fields lose focusability; that screen is paused, and
	// every placeholder child below the top is hidden.
	final void completePushScreen(BaseViewController prevController)
	{
		isAnimating = false;

		ApiInstance.userInteractionEnabled = true;

		// restore views after animation
		if (enteringViews != null)
		{
			for (View enteringView : enteringViews)
			{
				enteringView.setTranslationX(0);
				enteringView.setTranslationY(0);
				enteringView.setAlpha(1);
				enteringView.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		}

		// disable layers for exiting too.
		if (exitingViews != null)
		{
			for (View exitingView : exitingViews)
				exitingView.setLayerType(View.LAYER_TYPE_NONE, null);
		}

		BaseViewController curController = controllers.peek();

		if (curController.screenData.progress == 0)
		{
			// reset the urlRequest parameters
			curController.urlRequest = new URLRequest();

			if(!(prevController instanceof PinScreenViewController)
					&& !(curController instanceof PinScreenViewController) )
				curController.urlResponse = null;

			// drop all controllers below the current one
			controllers.clear();

			// add back the cur controller once.
			controllers.add(curController);

			// next remove all screens but the front
			if (screenPlaceholder.getChildCount() > 1)
				screenPlaceholder.removeViews(0, screenPlaceholder.getChildCount() - 1);
		}

		// set the background of the root view to be the root view of the screen.
		setScreenBackground(curController);

		curController.onStart();

		// disable prev controller fields so they are not accidently focusable
		if(curController.screenData != null && curController.screenData.name != null && !curController.screenData.name.equals("VideoConsultRoom"))
			setViewsFocusable(prevController.fields, false);

		prevController.onPause();

		curController.getRootScrollView().enableScroll();
		prevController.getRootScrollView().enableScroll();

		if (parentNavController == null && curController.rootScrollView != null)
		{
			mainAct.menuHandler.currentScrollView = curController.rootScrollView;
			mainAct.updateMenuBackground();
		}
		// Lower screens stay attached but GONE; a pop or drag makes the revealed one visible
		// again.
		for (int i = 0; i < screenPlaceholder.getChildCount() - 1; i++)
			screenPlaceholder.getChildAt(i).setVisibility(View.GONE);

		// Ends the menu-move suppression started by pushViewController.
		mainAct.menuHandler.menuWasReset = false;
	}

	// Shows the screen's own color and image, clearing any filter left by the cross-fade.
	public void setScreenBackground(BaseViewController curController)
	{
		curController.rootView.setBackgroundColor(curController.backgroundColor);

		if(curController.backgroundImage != null) {
			curController.backgroundImage.setVisibility(View.VISIBLE);
		}

		if(curController.backgroundImage != null)
			curController.backgroundImage.setColorFilter(Color.TRANSPARENT);
	}

	// Changes focus only on form text field containers, so fields of a covered screen cannot take
	// focus through the layer above.
	private void setViewsFocusable(HashMap<String, View> fields, boolean shouldBeFocusable)
	{
		for (Map.Entry<String, View> entry : fields.entrySet())
		{
			if(!(entry.getValue() instanceof FormTextFieldContainer))
				continue;

			entry.getValue().setFocusable(shouldBeFocusable);
			entry.getValue().setFocusableInTouchMode(shouldBeFocusable);
		}
	}

	// Recomputes a fixed container width as root width minus margins times the top screen's bar
	// fraction, e.g. (1080 − 48 − 32) × 0.5 = 500; match-parent or zero widths are left alone. A
	// modal stack is resized too.
	public void resizeProgressBarIndicatorContainer()
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBarIndicatorContainer.getLayoutParams();

		if (params.width != RelativeLayout.LayoutParams.MATCH_PARENT && params.width != 0)
		{
			params.width = Math.round((rootView.getWidth() - params.leftMargin - params.rightMargin) * controllers.peek().progressBar);
			progressBarIndicatorContainer.getParent().requestLayout();
		}

		// if we are presenting a modal screen, also resize its progress bar
		if (presentedViewController != null && presentedViewController.navigationController != null)
		{
			presentedViewController.navigationController.resizeProgressBarIndicatorContainer();
		}
	}

	// Forwards resume to the modal if it has screen data, else to the top screen; video room
	// controllers are skipped either way.
	public void onActivityResumed()
	{
		if(presentedViewController!= null && presentedViewController.screenData != null && !(presentedViewController instanceof VideoRoomViewController))
		{
			presentedViewController.onActivityResumed();
		}
		else if(getTopController() != null && !(getTopController() instanceof VideoRoomViewController))
		{
			getTopController().onActivityResumed();
		}
	}

	// Gives each entering view a ViewTransition window and a start pose: alpha 0 and a hardware
	// layer, and on a push an animDistance offset from below for progress-0 screens or from the
	// right. Windows are 5 frames apart, 12 frames long, starting two delays after
	// lastDelayPlusDuration. With 3 exiting and 4 entering views, totalFrames is 44; push windows
	// run from 50–77.27 to 84.09–111.36, then all shift back 11.36 so the last ends at 100.
	final void setEnteringViews(boolean firstTime)
	{
		// hide the scroll view's content until the first entering view starts to animate
		if (firstTime)
			controllers.peek().getRootScrollView().getChildAt(0).setVisibility(View.INVISIBLE);

		float start = lastDelayPlusDuration;
		// each view delay is 5 frames
		float viewDelay = 5 / (float) totalFrames;

		// each view animates for 12 frames
		float viewDuration = 12 / (float) totalFrames;
		float viewOffset = start + (viewDelay * 2);
		float currentTransitionEnd = 0f;

		for (int i = 0; i < enteringViews.size(); i++)
		{
			View curView = enteringViews.get(i);
			curView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			curView.setAlpha(0f);
			// On a pop only alpha is reset here; refreshViewsInPopTransition sets the offset.
			if (firstTime)

				//ANIM_FROM_BOTTOM VS ANIM_FROM_RIGHT
				if (controllers.peek().getScreen().progress == 0)
					curView.setTranslationY(animDistance);
				else
					curView.setTranslationX(animDistance);

			// The window lives in the view's tag, which the refresh methods read back, so these
			// views cannot use their tag for anything else during a transition.
			float transStart = viewOffset * 100;
			currentTransitionEnd = transStart + (viewDuration * 100);

			if(firstTime)
			{
				if(controllers.peek().getScreen().progress == 0)
					curView.setTag(new ViewTransition(transStart, currentTransitionEnd, NavigationController.TransitionDirection.ANIM_FROM_BOTTOM));
				else
					curView.setTag(new ViewTransition(transStart, currentTransitionEnd, NavigationController.TransitionDirection.ANIM_FROM_RIGHT));
			}
			else
				curView.setTag(new ViewTransition(100 - transStart, 100 - currentTransitionEnd, NavigationController.TransitionDirection.ANIM_FROM_LEFT));

			viewOffset += viewDelay;
		}

		// if the last view ends its animation after 100, shift all the views back by the overflow
		if(firstTime)
		{
			float negVal = currentTransitionEnd - 100;
			if (negVal > 0)
			{
				for (int i = 0; i < enteringViews.size(); i++)
				{
					ViewTransition transTag = (ViewTransition) (enteringViews.get(i)).getTag();
					transTag.start -= negVal;
					transTag.end -= negVal;
				}
			}
		}
		else
		{
			// On a pop the last window can end below 0; negating the distance to 100 gives that
			// shortfall, and every window moves up by it, e.g. −11.36 becomes 0.
			float negVal = -(100 - currentTransitionEnd);

			if (negVal > 0)
			{
				for (int i = 0; i < enteringViews.size(); i++)
				{
					ViewTransition transTag = (ViewTransition) (enteringViews.get(i)).getTag();
					transTag.start += negVal;
					transTag.end += negVal;
				}
			}
		}
	}

	// Tags exiting views with windows 2 frames apart and 6 frames long, starting after two delays;
	// with totalFrames 44 the first push window is 9.09 to 22.73. On a pop they are mirrored, e.g.
	// 90.91 down to 77.27. When the top screen has progress 0 the list is reversed so the last
	// view leaves first. The last window's end and the entering start point are recorded.
	final void setExitingViews(boolean firstTime)
	{
		if (controllers.peek().getScreen().progress == 0)
			Collections.reverse(exitingViews);

		// each view delay is 2 frames
		float viewDelay = 2 / (float) totalFrames;
		// each view animates for 6 frames
		float viewDuration = 6 / (float) totalFrames;
		float viewOffset = viewDelay * 2;
		float currentTransitionEnd = 0f;
		// stagger the start of each view's transition by viewDelay
		for (int i = 0; i < exitingViews.size(); i++)
		{
			View curView = exitingViews.get(i);

			if (firstTime)
			{
				//ANIM_TO_BOTTOM VS ANIM_TO_LEFT
				if (controllers.peek().getScreen().progress == 0)
				{
					float transStart = viewOffset * 100;
					currentTransitionEnd = transStart + (viewDuration * 100);
					curView.setTag(new ViewTransition(transStart, currentTransitionEnd, NavigationController.TransitionDirection.ANIM_TO_BOTTOM));
				}
				else
				{
					float transStart = viewOffset * 100;
					currentTransitionEnd = transStart + (viewDuration * 100);
					curView.setTag(new ViewTransition(transStart, currentTransitionEnd, NavigationController.TransitionDirection.ANIM_TO_LEFT));
				}
			}
			else
			{
				float transStart = viewOffset * 100;
				currentTransitionEnd = 100 - (transStart + (viewDuration * 100));
				curView.setTag(new ViewTransition(100 - transStart, currentTransitionEnd, NavigationController.TransitionDirection.ANIM_TO_RIGHT));
			}
			viewOffset += viewDelay;
		}

		// used by refreshViewsInPushTransition
		lastExitingViewTransitionEnd = currentTransitionEnd;

		// used by setEnteringViews
		lastDelayPlusDuration = (viewOffset + viewDuration) - (viewDelay * 2);
	}

	// Rebuilds the list the refresh methods walk: companion containers of either screen join their
	// lists first, then all entering and all exiting views are added. Must follow the tagging
	// calls, since companions copy a row's tag.
	final void setViewsInTransition(BaseViewController curController, BaseViewController prevController)
	{
		viewsInTransition.clear();

		if (prevController instanceof MyGardafenViewController)
			addHomeScreenCompanionView(prevController.screenItemsContainer, ((MyGardafenViewController) prevController).companionContainer);

		if (curController instanceof MyGardafenViewController)
			addHomeScreenCompanionView(curController.screenItemsContainer, ((MyGardafenViewController) curController).companionContainer);

		viewsInTransition.addAll(enteringViews);
		viewsInTransition.addAll(exitingViews);
	}

	// Adds a home screen's companion container to the list holding the first row found in either
	// list, with that row's tag, so both share one window; returns unchanged for a null or empty
	// container.
	private void addHomeScreenCompanionView(ViewGroup viewsContainer, View companionContainer)
	{
		if (companionContainer == null || viewsContainer == null || viewsContainer.getChildCount() == 0)
			return;
		for (int i = 0; i < viewsContainer.getChildCount(); i++)
		{
			View row = viewsContainer.getChildAt(i);
			Object tag = row.getTag();
			// check if this row is contains in any of the collections
			if ((tag != null && enteringViews.contains(row)) || (exitingViews.contains(row)))
			{
				companionContainer.setTag(tag);
				if (enteringViews.contains(row))
					enteringViews.add(companionContainer);
				else if (exitingViews.contains(row))
				{
					exitingViews.add(companionContainer);
				}
				break;
			}
		}
	}

	// Applies transitionAnimValue to a push frame. Each view inside its window, widened by 1.5 on
	// each side, gets progress = (value − start) / (end − start) × 100, eased by its direction's
	// interpolator; exiting views past their window are hidden. For a window of 50 to 77.27 and
	// value 63.6, progress is about 50, decelerated to 75, giving x translation 0.25 ×
	// animDistance and alpha 0.75.
	final void refreshViewsInPushTransition()
	{
		// Needs both screens on the stack; the top is the entering screen.
		if (controllers.size() < 2)
			return;
		BaseViewController nextController = controllers.peek();
		refreshProgressBar();
		// The header switches to the new screen once per frame, at the first entering view inside
		// its window.
		boolean navSet = false;

		for (int i = 0; i < viewsInTransition.size(); i++)
		{
			View view = viewsInTransition.get(i);
			ViewTransition trans = (ViewTransition) view.getTag();

			if (transitionAnimValue < trans.start - 1.5f || transitionAnimValue > trans.end + 1.5f)
			{
				if (exitingViews.contains(view) && (transitionAnimValue >= trans.end))
					view.setAlpha(0f);

				continue;
			}

			if (!navSet)
			{
				if (enteringViews.contains(view))
				{
					setNavigationBar(nextController);
					navSet = true;
				}
			}

			float progress = ((transitionAnimValue - trans.start) / (trans.end - trans.start)) * 100f;

			// Values in the 1.5 margin before start give negative progress and are pinned to 0;
			// getInterpolatedValue caps the top at 100.
			if (progress < 0f)
				progress = 0f;

			switch (trans.direction)
			{
			case ANIM_FROM_RIGHT:
			{
				// map progress through the interpolator
				progress = decelerateInterpolator.getInterpolation((progress / 100.0f)) * 100.0f;
				view.setTranslationX(animDistance - NavigationController.getInterpolatedValue(0, animDistance, progress));
				view.setAlpha(NavigationController.getInterpolatedValue(0f, 1f, progress));
				break;
			}

			case ANIM_FROM_BOTTOM: {
				// map progress through the interpolator
				progress = decelerateInterpolator.getInterpolation((progress / 100.0f)) * 100.0f;
				// Progress-0 screens rise from below by animDistance plus the top margin
				// setNavigationBar gave the screen.
				float topChildOffset = nextController.topMarginOffset;
				view.setTranslationY(animDistance + topChildOffset - NavigationController.getInterpolatedValue(0, animDistance + topChildOffset, progress));
				view.setAlpha(NavigationController.getInterpolatedValue(0f, 1f, progress));
				break;
			}
			case ANIM_TO_LEFT:
			{
				// map progress through the interpolator
				progress = accelerateInterpolator.getInterpolation((progress / 100.0f)) * 100.0f;
				// Exiting views accelerate: progress 50 becomes 25, so they move slowly at first
				// and leave fast.
				view.setTranslationX(-NavigationController.getInterpolatedValue(0, animDistance, progress));
				view.setAlpha(NavigationController.getInterpolatedValue(1f, 0f, progress));
				break;
			}

			case ANIM_TO_BOTTOM:
			{
				// map progress through the interpolator
				progress = accelerateInterpolator.getInterpolation((progress / 100.0f)) * 100.0f;
				view.setTranslationY(NavigationController.getInterpolatedValue(0, animDistance, progress));
				view.setAlpha(NavigationController.getInterpolatedValue(1f, 0f, progress));
				break;
			}
			}
		}

		// shows the rootScrollView as soon as the first view starts to animate
		if (enteringViews != null && enteringViews.size() > 0)
		{
			// The first entering view has the earliest window start, so it decides when the hidden
			// scroll content appears.
			float progress = ((ViewTransition) enteringViews.get(0).getTag()).start;
			if (transitionAnimValue > progress)
				if (nextController.getRootScrollView().getChildAt(0).getVisibility() == View.INVISIBLE)
					nextController.getRootScrollView().getChildAt(0).setVisibility(View.VISIBLE);
		}

		// Once past the last exiting window, every row of the previous screen is set to alpha 0 in
		// one pass, including rows not in the ordered views.
		if (transitionAnimValue > lastExitingViewTransitionEnd && !exitingTransitionsCompleted)
		{
			// when the last exiting view animation is completed hide all rows of the previous screen
			BaseViewController prevViewController = controllers.get(controllers.size() - 2);
			for (int i = 0; i < prevViewController.screenItemsContainer.getChildCount(); i++)
				prevViewController.screenItemsContainer.getChildAt(i).setAlpha(0f);

			exitingTransitionsCompleted = true;
		}

		// Passes the value to the screen's own push hook after the shared views are placed.
		nextController.onRefreshViewsInPushTransition(transitionAnimValue);
	}

	// Colors the header for the screen and sets its swipe-refresh top margin. Screens without a
	// bar, home-type controllers or the no-bar option, get a margin shrinking with the transition,
	// e.g. a 168 px bar at value 75 gives 42 px, kept in topMarginOffset for the rise from below.
	// Other screens sit below the full bar height. With the header hidden, only the color is
	// applied.
	public void setNavigationBar(BaseViewController nextVc)
	{
		int navHeight = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_navigation_bar_height);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) nextVc.swipeRefresh.getMarginLayoutParams();
		setNavigationBarColor(nextVc);

		if(Gardafen.hideGardafenHeader())
			return;

		/// screens without a bar get a top margin that follows the transition
		if(nextVc instanceof MyGardafenViewController || nextVc.screenData.params.contains("TDScreenOptionNoBar"))
		{
			float factor = (100 - transitionAnimValue) / 100.f;

			nextVc.topMarginOffset = factor * navHeight;
			params.topMargin = Math.round(nextVc.topMarginOffset);

		}
		else
		{
			nextVc.topMarginOffset = 0;
			params.topMargin = navHeight;
		}

		nextVc.swipeRefresh.setMarginLayoutParams(params);
	}

	// Bar-less and background-image screens get a transparent header without shade; others get
	// their background color with the shade shown.
	public void setNavigationBarColor(BaseViewController nextVc)
	{
		if(nextVc instanceof MyGardafenViewController || nextVc.screenData.params.contains("TDScreenOptionNoBar"))
		{
			progressBarShade.setVisibility(View.INVISIBLE);
			setProgressBarBackground(Color.TRANSPARENT, null);
		}
		else if(nextVc.backgroundImageResource != 0)
		{
			setProgressBarBackground(Color.TRANSPARENT, null);
			progressBarShade.setVisibility(View.INVISIBLE);
		}
		else
		{
			setProgressBarBackground(nextVc.backgroundColor, null);
			progressBarShade.setVisibility(View.VISIBLE);
		}
	}

	// Positions the header for the current state. With one screen it sets the top screen's button
	// offsets, indicator weight, margins and container width, match parent or 0, directly. During
	// a transition it eases each value between lower and upper screens on an accelerate-decelerate
	// curve, where 25 becomes about 14.6 and 50 stays 50, and blends the bar color likewise. It
	// always ends by notifying the progress status listener.
	private void refreshProgressBar()
	{
		BaseViewController nextController = controllers.peek();
		// update progressBar transition
		LinearLayout.LayoutParams progressIndicatorParams = (LinearLayout.LayoutParams) progressBarIndicator.getLayoutParams();

		// these will be our transition from and to values.
		float backButtonStart;
		float backButtonEnd;
		float closeButtonStart;
		float closeButtonEnd;
		float menuButtonStart;
		float menuButtonEnd;
		float progressBarIndicatorStart;
		float progressBarIndicatorEnd;
		float progressBarLeftMarginStart;
		float progressBarLeftMarginEnd;
		float progressBarRightMarginStart;
		float progressBarRightMarginEnd;
		float progressBarStart;
		float progressBarEnd;

		if (controllers.size() < 2)
		{
			// no transition needed now the values are hard set.
			backButton.setTranslationX(nextController.backButtonPos);
			closeButton.setTranslationX(nextController.closeButtonPos);
			menuButton.setTranslationX(nextController.menuButtonPos);
			if (mainAct != null && mainAct.mcIndicatorsHelper != null)
				menuButtonNewMessagesIndicator.setTranslationX(nextController.menuButtonPos);
			progressBarIndicatorWeight = nextController.progressBarIndicator;
			progressIndicatorParams.weight = progressBarIndicatorWeight;
			progressBarIndicator.setLayoutParams(progressIndicatorParams);
			RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) progressBarIndicatorContainer.getLayoutParams();
			containerParams.setMargins(nextController.progressBarLeft, 0, nextController.progressBarRight, 0);
			if (nextController.progressBar == 0)
			{
				containerParams.width = 0;
			}
			else
			{
				containerParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			}
			progressBarIndicatorContainer.setLayoutParams(containerParams);
			setProgressBarColor(nextController.barColor);
		}
		else
		{
			BaseViewController prevController = controllers.get(controllers.size() - 2);
			// refresh based on current transition value. the progress bar interpolator is based on AccelerateDecelerateInterpolator
			float progressBarInterpolatedValue = progressBarInterpolator.getInterpolation((transitionAnimValue / 100.0f)) * 100.0f;

			backButtonStart = prevController.backButtonPos;
			backButtonEnd = nextController.backButtonPos;
			backButton.setTranslationX(NavigationController.getInterpolatedValue(backButtonStart, backButtonEnd, progressBarInterpolatedValue));

			closeButtonStart = prevController.closeButtonPos;
			closeButtonEnd = nextController.closeButtonPos;
			closeButton.setTranslationX(NavigationController.getInterpolatedValue(closeButtonStart, closeButtonEnd, progressBarInterpolatedValue));

			menuButtonStart = prevController.menuButtonPos;
			menuButtonEnd = nextController.menuButtonPos;
			menuButton.setTranslationX(NavigationController.getInterpolatedValue(menuButtonStart, menuButtonEnd, progressBarInterpolatedValue));
			if (mainAct != null && mainAct.mcIndicatorsHelper != null)
				menuButtonNewMessagesIndicator.setTranslationX(NavigationController.getInterpolatedValue(menuButtonStart, menuButtonEnd, progressBarInterpolatedValue));

			progressBarIndicatorStart = prevController.progressBarIndicator;
			progressBarIndicatorEnd = nextController.progressBarIndicator;
			progressIndicatorParams.weight = NavigationController.getInterpolatedValue(progressBarIndicatorStart, progressBarIndicatorEnd, progressBarInterpolatedValue);
			progressBarIndicatorWeight = progressIndicatorParams.weight;
			progressBarIndicator.setLayoutParams(progressIndicatorParams);

			RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) progressBarIndicatorContainer.getLayoutParams();

			// left
			progressBarLeftMarginStart = prevController.progressBarLeft;
			progressBarLeftMarginEnd = nextController.progressBarLeft;
			int leftMargin = Math.round(getInterpolatedValue(progressBarLeftMarginStart, progressBarLeftMarginEnd, progressBarInterpolatedValue));

			// right
			progressBarRightMarginStart = prevController.progressBarRight;
			progressBarRightMarginEnd = nextController.progressBarRight;
			int rightMargin = Math.round(getInterpolatedValue(progressBarRightMarginStart, progressBarRightMarginEnd, progressBarInterpolatedValue));

			// use a controlled/defined width
			float controlledWidth = rootView.getWidth() - leftMargin - rightMargin;

			// Width is eased between each screen's fraction of the space left by the eased
			// margins; with 1000 px available, fractions 0 and 1 at 50 give 500 px.
			progressBarStart = prevController.progressBar;
			progressBarEnd = nextController.progressBar;
			containerParams.width = Math.round(getInterpolatedValue(progressBarStart * controlledWidth, progressBarEnd * controlledWidth, progressBarInterpolatedValue));

			containerParams.setMargins(leftMargin, 0, rightMargin, 0);
			progressBarIndicatorContainer.getParent().requestLayout();

			int newColor = ColorUtils.blendColor(prevController.barColor, nextController.barColor, progressBarInterpolatedValue / 100);
			setProgressBarColor(newColor);
		}

		updateSDKProgressStatusListener();
	}

	// Last values sent to the status listener; -1 makes the first call report.
	private float lastProgressBarIndicatorWeight = -1;
	private float lastBackButtonPosition = -1;
	private float lastCloseButtonPosition = -1;
	// Listener payload: navigation level, bar fill as 1 − indicator weight, back button fraction
	// and close button fraction, each clamped to 0..1.
	private float[] status = new float[4];

	// Reports header state to the progress status listener only when some value changed. Back maps
	// to 1 − x / offscreenDistance, so 0 gives 1 and the offscreen distance gives 0. Close maps to
	// 1 + x / offscreenDistance, so 0 gives 1 and the opposite distance gives 0. The level is
	// compared with a value shared through ApiInstance, and clamping caps it at 1.
	private void updateSDKProgressStatusListener()
	{
		if(Gardafen.getProgressStatusListener() == null)
			return;

		boolean changed = false;
		float nav = getNavigationLevel(0);

		if(nav != ApiInstance.lastNavLevel)
		{
			ApiInstance.lastNavLevel = nav;
			status[0] = nav;
			changed = true;
		}

		if(progressBarIndicatorWeight != lastProgressBarIndicatorWeight)
		{
			lastProgressBarIndicatorWeight = progressBarIndicatorWeight;
			status[1] = 1-progressBarIndicatorWeight;
			changed = true;
		}

		if(backButton.getTranslationX() != lastBackButtonPosition)
		{
			lastBackButtonPosition = backButton.getTranslationX();
			status[2] = 1-(lastBackButtonPosition/buttonOffScreenTranslateDistance);
			changed = true;
		}

		if(closeButton.getTranslationX() != lastCloseButtonPosition)
		{
			lastCloseButtonPosition = closeButton.getTranslationX();
			status[3] = 1+(lastCloseButtonPosition/buttonOffScreenTranslateDistance);
			changed = true;
		}


		if(changed)
		{
			for(int i = 0; i < status.length; i++)
			{
				if(status[i] > 1)
					status[i] = 1;
				else if(status[i] < 0)
					status[i] = 0;
			}

			Gardafen.getProgressStatusListener().onChange(ApiInstance.headerView, status);
		}
	}

	// Counts parent links: 0 for the top-level stack, 1 for a modal, 2 for a modal inside a modal.
	private int getNavigationLevel(int level)
	{
		if(parentNavController == null)
			return level;

		return parentNavController.getNavigationLevel(level+1);
	}

	// Linear interpolation with the position clamped to 0..100: (10, 30, 25) gives 15, and 150 is
	// treated as 100.
	public static float getInterpolatedValue(float value1, float value2, float interpolationValue)
	{
		if (interpolationValue > 100)
			interpolationValue = 100;
		else if (interpolationValue < 0)
			interpolationValue = 0;
		float range = value2 - value1;
		return (range / 100.0f) * interpolationValue + value1;
	}

	// Applies transitionAnimValue to a pop frame, which runs from 100 down to 0 on mirrored
	// windows. Inside its window a view gets progress (start − value) / (start − end) × 100:
	// leaving views slide right and fade with acceleration, revealed views come in from
	// −animDistance with deceleration. Outside its window each view is set to its before or after
	// state, which lets a drag scrub in both directions.
	private void refreshViewsInPopTransition()
	{
		if (controllers.size() < 2)
			return;
		BaseViewController curController = controllers.peek();

		refreshProgressBar();
		for (int i = 0; i < viewsInTransition.size(); i++)
		{
			View view = viewsInTransition.get(i);
			ViewTransition trans = (ViewTransition) view.getTag();

			// render views within their transition range
			if (transitionAnimValue <= trans.start && transitionAnimValue >= trans.end)
			{
				// For a window of 61.36 to 34.09 at value 47.7, progress is about 50.
				float progress = ((trans.start - transitionAnimValue) / (trans.start - trans.end)) * 100.0f;
				if (progress < 0f)
					progress = 0f;

				switch (trans.direction)
				{
				case ANIM_TO_RIGHT:
				{
					// map progress to an accelerated interpolator
					progress = accelerateInterpolator.getInterpolation((progress / 100.0f)) * 100.0f;
					view.setTranslationX(NavigationController.getInterpolatedValue(0, animDistance, progress));
					view.setAlpha(NavigationController.getInterpolatedValue(1f, 0f, progress));
					break;
				}
				case ANIM_FROM_LEFT:
				{
					progress = decelerateInterpolator.getInterpolation((progress / 100.0f)) * 100.0f;
					// progress is transform to translation X value
					view.setTranslationX(-animDistance + NavigationController.getInterpolatedValue(0, animDistance, progress));
					view.setAlpha(NavigationController.getInterpolatedValue(0f, 1f, progress));
					break;
				}
				}
			}
			// exiting views which ended their animation but now needs to be reset.
			else if ((exitingViews.contains(view) && transitionAnimValue < trans.start))
				view.setAlpha(0f);
			// reset the entering views
			else if ((enteringViews.contains(view) && transitionAnimValue > trans.end))
				view.setAlpha(0f);
			// reset the entering views
			else if ((enteringViews.contains(view) && transitionAnimValue <= trans.end))
			{
				view.setTranslationX(0f);
				view.setAlpha(1f);
			}
			// reset the exiting views
			else if ((exitingViews.contains(view) && transitionAnimValue >= trans.start))
			{
				view.setAlpha(1f);
				view.setTranslationX(0f);
			}
		}

		// The last exiting window's end decides when the top screen's scroll content is hidden;
		// with no exiting views it is 100, so the content is hidden for the whole pop.
		float matchedEndValue = 100f;
		if (exitingViews.size() > 0)
			matchedEndValue = ((ViewTransition) exitingViews.get(exitingViews.size() - 1).getTag()).end;

		if (transitionAnimValue < matchedEndValue)
			curController.getRootScrollView().getChildAt(0).setVisibility(View.INVISIBLE);
		else
			curController.getRootScrollView().getChildAt(0).setVisibility(View.VISIBLE);

		controllers.peek().onRefreshViewsInPopTransition(transitionAnimValue);
	}

	// True when the top screen carries the home option; expects a non-empty stack.
	public boolean isHome()
	{
		return controllers.peek().screenData.params.contains("TDScreenOptionIsHome");
	}

	// Stores on the controller where its header parts rest: button offsets, indicator weight,
	// margins and bar fraction. Progress −1, or an SDK home screen, hides back and menu. Progress
	// 0 moves back offscreen and close by the opposite distance; a home screen keeps the menu at
	// 0. Positive progress shows back and uses 1 − progress/100 as weight, so 30 gives 0.7.
	// Applied at once only with fewer than two screens, since transitions read these values.
	public void setProgressBar(BaseViewController controller)
	{
		controller.barColor = ColorUtils.colorForColorString(activity, controller.screenData.barColor);

		if (!controller.isHome())
			controller.menuButtonPos = buttonOffScreenTranslateDistance;

		progressBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

		// Gardafen SDK setting for the close/back button
		if (controller.screenData.progress == -1 || (Misc.isSdk() && controller.screenData.params.contains("TDScreenOptionIsHome")))
		{
			controller.backButtonPos = buttonOffScreenTranslateDistance;
			controller.menuButtonPos = buttonOffScreenTranslateDistance;
			controller.closeButtonPos = 0f;
			controller.progressBarLeft = normalHorizontalMargin;
			controller.progressBarRight = progressBarActiveMargin;
			controller.progressBarIndicator = 0f;
			controller.progressBar = 1f;
		}
		else if (controller.screenData.progress == 0)
		{
			controller.backButtonPos = buttonOffScreenTranslateDistance;
			controller.closeButtonPos = -buttonOffScreenTranslateDistance;
			controller.progressBarIndicator = 0;
			if (controller.isHome())
			{
				controller.menuButtonPos = 0;
				if (controller.isBarHidden())
				{
					controller.progressBarLeft = progressBarActiveMargin;
					controller.progressBarRight = normalHorizontalMargin;
					controller.progressBarIndicator = 0f;
					controller.progressBar = 0f;
				}
				else
				{
					controller.progressBarLeft = progressBarActiveMargin;
					controller.progressBarRight = normalHorizontalMargin;
					controller.progressBarIndicator = 0f;
					controller.progressBar = 1f;
				}
			}
			else
			{
				if (controller.isBarHidden())
				{
					controller.progressBarLeft = normalHorizontalMargin;
					controller.progressBarRight = normalHorizontalMargin;
					controller.progressBar = 0f;
				}
				else
				{
					controller.progressBarLeft = normalHorizontalMargin;
					controller.progressBarRight = normalHorizontalMargin;
					controller.progressBar = 1f;
				}
			}
		}
		else if (controller.screenData.progress > 0)
		{
			// Only screens inside a flow make the bar announce its percentage to accessibility.
			progressBar.setContentDescription("Flow Progress: " + controller.screenData.progress + " percent");
			progressBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

			controller.backButtonPos = 0f;
			controller.closeButtonPos = -buttonOffScreenTranslateDistance; // Show the close button
			controller.progressBarLeft = progressBarActiveMargin;
			controller.progressBarRight = normalHorizontalMargin;
			controller.progressBarIndicator = 1 - (controller.getScreen().progress / 100f);
			controller.progressBar = 1f;
		}

		if (controllers.size() < 2)
			refreshProgressBar();
	}

	// Tints all three header buttons and the indicator container with one color.
	public void setProgressBarColor(int barColor)
	{
		closeButton.setButtonColor(barColor);
		menuButton.setButtonColor(barColor);
		backButton.setButtonColor(barColor);
		progressBarIndicatorContainer.setBackgroundColor(barColor);
	}

	// The bar color is applied only when the image name maps to no resource; the shade is tinted
	// either way.
	public void setProgressBarBackground(int color, String imageName)
	{
		int resId = Misc.getImageResourceId(activity, imageName);

		if (resId == 0)
			progressBar.setBackgroundColor(color);

		progressBarShade.setColorFilter(color);
	}

	public int getScreensCount()
	{
		return controllers.size();
	}

	public boolean showingModalScreen()
	{
		return (presentedViewController != null);
	}

	// The short overloads default to animated with no completion callback.
	public void hideModalScreen()
	{
		hideModalScreen(true);
	}

	public void hideModalScreenAnimated(Runnable done)
	{
		hideModalScreen(true, done);
	}

	public void hideModalScreen(boolean animate)
	{
		hideModalScreen(animate, null);
	}

	// Dismisses the modal. presentedViewController is cleared first, so showingModalScreen is
	// false while it slides down. Animated, the placeholder moves from 0 to its height in 250 ms
	// as the shade fades, then its views are removed and either focus is restored and the top
	// screen restarted or, with a video room present, the closed screen name is reported to it.
	// Input stays blocked until then, and done runs last on both paths.
	public void hideModalScreen(boolean animate, final Runnable done)
	{
		if (presentedViewController == null)
			return;

		Logger.TDLogI(this, " " + id_2 + " hideModalScreen | " + controllers.size());

		String screenName = null;

		if(presentedViewController.screenData != null)
			screenName = presentedViewController.screenData.name;

		presentedViewController.onStartPopTransition();
		presentedViewController = null;

		if (mainAct != null)
			mainAct.doNotShowPinPrompt = false;

		if (animate)
		{
			modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			ValueAnimator anim = ValueAnimator.ofFloat(0f, modalScreenPlaceholder.getHeight());
			anim.setDuration(MODAL_SCREEN_ANIM_DURATION);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					modalScreenPlaceholder.setTranslationY((float) animation.getAnimatedValue());
					contentShade.setAlpha(1.0f - animation.getAnimatedFraction());
				}
			});
			anim.start();

			ApiInstance.userInteractionEnabled = false;

			final String finalScreenName = screenName;
			anim.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					modalScreenPlaceholder.removeAllViews();
					contentShade.setVisibility(View.GONE);
					modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_NONE, null);

					if (!ApiInstance.videoConsultRunning && mainAct.videoRoomViewController == null)
					{
						// set forms on the home screen to be focusable
						setViewsFocusable(controllers.peek().fields, true);

						controllers.peek().onStart();
					}
					else if (mainAct.videoRoomViewController != null)
					{
						mainAct.videoRoomViewController.onModalDismissed(finalScreenName);
					}

					updateSDKProgressStatusListener();
					ApiInstance.userInteractionEnabled = true;

					if (done != null)
						done.run();
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
				}
			});
		}
		else
		{
			// Without animation the modal views go at once and the top screen restarts.
			modalScreenPlaceholder.setTranslationY(modalScreenPlaceholder.getHeight());
			modalScreenPlaceholder.removeAllViews();
			contentShade.setVisibility(View.GONE);
			controllers.peek().onStart();
			if (done != null)
				done.run();
		}

		// Removes the click catcher installed when the modal was shown with TalkBack on.
		if(ApiInstance.isTalkbackEnabled())
		{
			toggleModalScreenListener(false);
		}
	}

	// Shows a web page in a slide-up modal bound to toController. The handler receives the
	// inflated view and decides each URL load; JavaScript is enabled. On page finish the progress
	// view hides, an empty title takes the page title, and an agreement controller is told loading
	// finished. Does nothing for a null or empty URL, and skips the slide-in when a modal is
	// already presented.
	public void showWebViewModalWithController(String url, final BaseViewController toController, final WebViewHandler wvHandler)
	{
		if (url != null && !url.isEmpty())
		{
			Logger.TDLogI(this, " " + id_2 + " showWebViewModal | " + controllers.size());

			mainAct.doNotShowPinPrompt = false;

			View modalView = activity.getLayoutInflater().inflate(R.layout.gardafen_webview_modal, modalScreenPlaceholder);
			wvHandler.onViewInflated(modalView);
			WebView wv = (WebView) modalView.findViewById(R.id.modal_webview);
	 		final TextView wvTv = (TextView) modalView.findViewById(R.id.modal_webview_title);
			final View wvProg = modalView.findViewById(R.id.modal_webview_progress);
			wv.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView webView, String s)
				{
					wvProg.setVisibility(View.GONE);
					if (wvTv.getText().toString().isEmpty())
						wvTv.setText(webView.getTitle());

					if(toController instanceof AgreementViewController)
					{
						((AgreementViewController)toController).setDidFinishLoading(true);
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView wv, String url)
				{
					Logger.TDLogI(this, " webView loading url: " + url);
					return wvHandler.shouldOverrideUrlLoading(wv, url);
				}
			});

			wv.getSettings().setJavaScriptEnabled(true);
			wv.loadUrl(url);

			if (presentedViewController != null)
				return;

			presentedViewController = toController;// we also have to turn the content shade on otherwise you can press the buttons while the modal screen is shown
			contentShade.setVisibility(View.VISIBLE);
			modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);

			// Slides in after the placeholder's next layout, when its height is known, then
			// removes itself so it runs once.
			View.OnLayoutChangeListener ocl = new View.OnLayoutChangeListener()
			{
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					ValueAnimator anim = ValueAnimator.ofFloat(modalScreenPlaceholder.getHeight(), 0);
					anim.setDuration(MODAL_SCREEN_ANIM_DURATION);
					anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
					{
						@Override
						public void onAnimationUpdate(ValueAnimator animation)
						{
							modalScreenPlaceholder.setTranslationY((float) animation.getAnimatedValue());
							contentShade.setAlpha(animation.getAnimatedFraction());
						}
					});
					ApiInstance.userInteractionEnabled = false;
					// no call to onStartPushTransition as it's more like an overlay screen
					anim.start();

					anim.addListener(new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationStart(Animator animation)
						{
						}

						@Override
						public void onAnimationRepeat(Animator animation)
						{
						}

						@Override
						public void onAnimationEnd(Animator animation)
						{
							modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_NONE, null);
							ApiInstance.userInteractionEnabled = true;
							// no call to onStart as it's more like an overlay screen
						}

						@Override
						public void onAnimationCancel(Animator animation)
						{
						}
					});

					modalScreenPlaceholder.removeOnLayoutChangeListener(this);// listener should only run once
				}
			};
			modalScreenPlaceholder.addOnLayoutChangeListener(ocl);
		}
	}

	// Same as showWebViewModalWithController, but a bare BaseViewController is the presented
	// marker, so showingModalScreen and hideModalScreen treat the page as a modal.
	public void showWebViewModal(String url, final WebViewHandler wvHandler)
	{
		if (url != null && !url.isEmpty())
		{
			Logger.TDLogI(this, " " + id_2 + " showWebViewModal | " + controllers.size());

			mainAct.doNotShowPinPrompt = false;

			View modalView = activity.getLayoutInflater().inflate(R.layout.gardafen_webview_modal, modalScreenPlaceholder);
			wvHandler.onViewInflated(modalView);
	 		WebView wv = (WebView) modalView.findViewById(R.id.modal_webview);
	 		final TextView wvTv = (TextView) modalView.findViewById(R.id.modal_webview_title);
			final View wvProg = modalView.findViewById(R.id.modal_webview_progress);
			wv.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView webView, String s)
				{
					wvProg.setVisibility(View.GONE);
					if (wvTv.getText().toString().isEmpty())
						wvTv.setText(webView.getTitle());
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView wv, String url)
				{
					Logger.TDLogI(this, " webView loading url: " + url);
					return wvHandler.shouldOverrideUrlLoading(wv, url);
				}
			});

			wv.getSettings().setJavaScriptEnabled(true);
			wv.loadUrl(url);

			if (presentedViewController != null)
				return;

			presentedViewController = new BaseViewController();// we also have to turn the content shade on otherwise you can press the buttons while the modal screen is shown
			contentShade.setVisibility(View.VISIBLE);
			modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);

			View.OnLayoutChangeListener ocl = new View.OnLayoutChangeListener()
			{
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					ValueAnimator anim = ValueAnimator.ofFloat(modalScreenPlaceholder.getHeight(), 0);
					anim.setDuration(MODAL_SCREEN_ANIM_DURATION);
					anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
					{
						@Override
						public void onAnimationUpdate(ValueAnimator animation)
						{
							modalScreenPlaceholder.setTranslationY((float) animation.getAnimatedValue());
							contentShade.setAlpha(animation.getAnimatedFraction());
						}
					});
					ApiInstance.userInteractionEnabled = false;
					// no call to onStartPushTransition as it's more like an overlay screen
					anim.start();

					anim.addListener(new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationStart(Animator animation)
						{
						}

						@Override
						public void onAnimationRepeat(Animator animation)
						{
						}

						@Override
						public void onAnimationEnd(Animator animation)
						{
							modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_NONE, null);
							ApiInstance.userInteractionEnabled = true;
							// no call to onStart as it's more like an overlay screen
						}

						@Override
						public void onAnimationCancel(Animator animation)
						{
						}
					});

					modalScreenPlaceholder.removeOnLayoutChangeListener(this);// listener should only run once
				}
			};
			modalScreenPlaceholder.addOnLayoutChangeListener(ocl);
		}
	}

	// Presents a controller as a modal with its own NavigationController in
	// modalScreenPlaceholder. A video room controller becomes the activity's video room: an idle
	// existing room disconnects first, and a loading one causes the request to be ignored.
	// Otherwise the child stack is built, the shade turned on and the placeholder slides up in 250
	// ms; at the end the screens below lose focusability, unless it is the video consult room, and
	// the modal starts. Ignored for null or when a modal shows.
	public void showModalScreen(final BaseViewController toController, URLResponse response)
	{
		if (toController == null || presentedViewController != null)
			return;

		Logger.TDLogI(this, " " + id_2 + " showModalScreen: " + toController.screenData.name + " | " + toController.screenData.osController + " | " + controllers.size());

		IndicatorViewActions sender = null;
		if(toController.urlResponse != null)
			sender = (IndicatorViewActions) toController.urlResponse.sender.get();

		if(toController instanceof VideoRoomViewController)
		{
			VideoRoomViewController videoVC = (VideoRoomViewController)toController;
			videoVC.activity = videoVC.mainAct = mainAct;
			videoVC.sender = sender;
			if(activity.videoRoomViewController != null) {
				if(!activity.videoRoomViewController.isLoading)
				{
					final VideoRoomViewController videoRoomViewController = videoVC;
					activity.videoRoomViewController.disconnectSession(new Runnable()
					{
						@Override
						public void run() {
							activity.videoRoomViewController = videoRoomViewController;
							toController.onStart();
						}
					});
				}
				return;
			}
			else {
				activity.videoRoomViewController = videoVC;
				toController.onStart();
			}

			return;
		}


		// create a new navigation controller for the modal screen.
		NavigationController modalNavController = new NavigationController(activity, modalScreenPlaceholder);
		// This link lets the child's close button dismiss through this controller and raises its
		// navigation level.
		modalNavController.parentNavController = NavigationController.this;
		modalNavController.initWithRootViewController(toController);

		if (response != null)
		{
			toController.responseHiddenFields = response.responseHiddenFields;
			toController.urlResponse = response;
		}

		toController.setupScreenWithData(toController.screenData);

		modalNavController.setNavigationBarBackground(toController.screenData);
		modalNavController.setScreenBackground(toController);
		modalNavController.setNavigationBar(toController);

		// Set before the animation so touches, back handling and further modal requests see the
		// modal at once.
		presentedViewController = toController;
		contentShade.setVisibility(View.VISIBLE);
		modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		if (mainAct != null)
			mainAct.doNotShowPinPrompt = false;

		final IndicatorViewActions finalSender = sender;
		View.OnLayoutChangeListener ocl = new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				ValueAnimator anim = ValueAnimator.ofFloat(modalScreenPlaceholder.getHeight(), 0);
				anim.setDuration(MODAL_SCREEN_ANIM_DURATION);
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						modalScreenPlaceholder.setTranslationY((float) animation.getAnimatedValue());
						contentShade.setAlpha(animation.getAnimatedFraction());
					}
				});
				ApiInstance.userInteractionEnabled = false;
				toController.onStartPushTransition();
				anim.start();

				anim.addListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{

						if(toController.screenData != null && toController.screenData.name != null && !toController.screenData.name.equals("VideoConsultRoom"))
						{
							// make forms under the modal screen unfocusable
							setViewsFocusable(controllers.peek().fields, false);
						}

						modalScreenPlaceholder.setLayerType(View.LAYER_TYPE_NONE, null);
						toController.onStart();
						if(finalSender != null)
							finalSender.stopActivityIndicatorView();
						ApiInstance.userInteractionEnabled = true;

						if(ApiInstance.isTalkbackEnabled())
							toggleModalScreenListener(true);
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}
				});

				modalScreenPlaceholder.removeOnLayoutChangeListener(this);// listener should only run once
			}
		};
		modalScreenPlaceholder.addOnLayoutChangeListener(ocl);
	}

	public MainActivity getMainAct()
	{
		return mainAct;
	}

	public Activity getActivity()
	{
		return activity;
	}

	// Pops one screen, to the root, or to a named screen. toRoot drops everything between root and
	// top, saving field values; a name drops entries after the target. A missing target unlocks
	// and returns. When the 100-to-0 animation ends, the top's field values are saved, it leaves
	// placeholder and stack, and the revealed screen restarts. Ignored while animating or
	// dragging, or with fewer than two screens.
	public void popScreen(boolean animated, boolean toRoot, String screenName)
	{
		if (isAnimating || isDragged)
			return;

		if(controllers.size() < 2)
			return;

		Misc.hideSoftKeyboard(activity);

		Logger.TDLogI(this, " " + id_2 + " popScreen, tooRoot: " + toRoot + " ,target: " + screenName + " | " + controllers.size());

		isAnimating = true;
		ApiInstance.userInteractionEnabled = false;

		if (mainAct != null)
			mainAct.doNotShowPinPrompt = false;

		if (animated)
		{
			BaseViewController nextController = null;
			final BaseViewController curController;

			if(screenName != null)
			{
				boolean foundTargetVC = false;

				Iterator<BaseViewController> iterator = controllers.iterator();
				while (iterator.hasNext())
				{
					BaseViewController bvc = iterator.next();

					// remove all screens after the target screen except the top one
					if(foundTargetVC)
					{
						// After the target, every entry whose screen name differs from the top's
						// is removed from the stack and the placeholder, which keeps the top for
						// the animation.
						if(!controllers.peek().screenData.name.equals(bvc.screenData.name))
						{
							iterator.remove();
							screenPlaceholder.removeView(bvc.getRootView());
						}

						continue;
					}

					if(bvc.screenData.name.equals(screenName))
					{
						nextController	= bvc;
						foundTargetVC	= true;
					}
				}
			}
			else
			{
				if(toRoot){
					nextController = controllers.get(0);

					// Removing index 1 repeatedly leaves only root and top, e.g. five screens
					// shrink to two after three passes.
					while(controllers.size() > 2){
						screenPlaceholder.removeView(controllers.get(1).getRootView());
						checkAndSaveFieldValues(controllers.get(1));
						controllers.removeElementAt(1);
					}
				}
				else
					nextController = controllers.get(controllers.size() - 2);
			}

			if(nextController == null) {
				isAnimating = false;
				ApiInstance.userInteractionEnabled = true;
				return;
			}

			setNavigationBarColor(nextController);
			// The revealed screen has been GONE since its push and must be visible before the
			// first frame.
			nextController.getRootView().setVisibility(View.VISIBLE);

			setViewsFocusable(nextController.fields, true);

			final BaseViewController nextControllerFinal = nextController;
			curController = controllers.peek();
			enteringViews = nextControllerFinal.getOrderedViews();
			exitingViews = curController.getOrderedViews();
			controllers.peek().onStop();

			calcTransitionDuration();
			setExitingViews(false);
			setEnteringViews(false);
			setViewsInTransition(curController, nextControllerFinal);

			// disable scrolling for both entering & exiting viewcontrollers
			nextControllerFinal.getRootScrollView().disableScroll();
			curController.getRootScrollView().disableScroll();

			// we want to make sure the prev screen shows everything we need to show, and the cur fade out.
			curController.rootView.setBackgroundColor(Color.TRANSPARENT);

			ValueAnimator anim = ValueAnimator.ofFloat(100f, 0);
			anim.setInterpolator(new LinearInterpolator());
			anim.setDuration(transitionDuration);

			// update the transition anim value while the animation runs
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					transitionAnimValue = (float) animation.getAnimatedValue();
					refreshViewsInPopTransition();
					refreshScreenBackgroundInTransition(nextControllerFinal, curController);
				}
			});

			anim.start();
			anim.addListener(new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					isAnimating = false;

					ApiInstance.userInteractionEnabled = true;

					for (View enteringView : enteringViews)
						enteringView.setLayerType(View.LAYER_TYPE_NONE, null);
					for (View exitingView : exitingViews)
						exitingView.setLayerType(View.LAYER_TYPE_NONE, null);

					// Index of the top's view, relying on placeholder children mirroring the
					// stack; read before the pop.
					int lastScreenIndex = getScreensCount() - 1;
					// remove the previous screen from the placeholder
					View view = screenPlaceholder.getChildAt(lastScreenIndex);
					screenPlaceholder.removeView(view);

					checkAndSaveFieldValues(curController);
					controllers.pop();

					setDefaultViewsState();
					nextControllerFinal.getRootScrollView().enableScroll();
					nextControllerFinal.onStart();
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}

				@Override
				public void onAnimationStart(Animator animation)
				{
				}
			});
		}
	}

	// Frame budget for staggering: 6 frames plus 2 per exiting view and 12 plus 5 per entering
	// view, so 3 and 4 views give 44. Duration is always 1300 ms, so more views only shrink each
	// view's share.
	public void calcTransitionDuration()
	{
		/* determine the total number of frames for the transition */
		totalFrames = (6 + (exitingViews.size() * 2)) + (12 + (enteringViews.size() * 5));
		transitionDuration = 1300;
	}

	public void showError(String error)
	{
		activity.showError(error);
	}

	// Posts a refresh of stacked screens whose data changed, after first refreshing the parent
	// stack. Each stacked controller is matched by screen name and rebuilt, always in SDK mode and
	// otherwise only when the hashCode field differs. Home and message-list controllers get a
	// fresh controller pushed when on top; a home below the top rebuilds its child screens, and
	// others are rebuilt in place. task then runs after the last refreshed root lays out.
	public void refreshStack(final ArrayList<Screen> screens, final BaseViewController topVC, final BaseViewController.PostRefreshStackTask task)
	{
		activity.getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (parentNavController != null)
					parentNavController.refreshStack(screens, topVC, task);
				BaseViewController lastFoundVC = null;
				for (int i = 0; i < controllers.size(); i++)
				{
					final BaseViewController controller = controllers.get(i);
					Iterator<Screen> itr = screens.iterator();
					while (itr.hasNext())
					{
						Screen screen = itr.next();
						if (!screen.name.equals(controller.screenData.name))
							continue;

						// In SDK mode always reload the screen in the stack, otherwise only when it changed
						if (!Misc.isSdk())
						{
							if (screen.hashCode == controller.screenData.hashCode)
								continue;
						}

						Logger.TDLogI(this, " " + id_2 + " refreshing screen on stack: " + controller.screenData.name + " | " + controller.screenData.osController);

						// Uses the in-memory copy when the data manager holds one, looked up by
						// identifier.
						if (ApiInstance.dataManager.dataInMemory)
							screen = ApiInstance.data.getScreenByIdentifier(screen.identifier);

						// The new controller keeps the old request and selection; it is only used
						// where a push is chosen below.
						BaseViewController newVC = activity.getControllerForName(screen.osController);
						newVC.urlRequest = controller.urlRequest;
						newVC.selectedData = controller.selectedData;
						newVC.screenData = screen;

						// the home screen is pushed again when on top, otherwise its child screens are rebuilt
						if(controller instanceof MyGardafenViewController && controller.screenData != null)
						{
							if(controller == topVC)
								pushViewController(newVC, true);
							else
							{
								controller.screenData = screen;
								((MyGardafenViewController)controller).setupChildScreens();
							}
						}
						// the message center list is pushed again only when on top
						else if (controller instanceof MessageCenterListViewController && !(controller instanceof MessageCenterDetailViewController) && controller.screenData != null)
						{
							if(controller == topVC)
								pushViewController(newVC, true);
						}
						else
						{
							// Rebuilding needs the view visible; a screen hidden below the top is
							// set GONE again in a posted runnable.
							boolean isHidden = controller.getRootView().getVisibility() == View.GONE;

							controller.getRootView().setVisibility(View.VISIBLE);

							// update the current screen data
							controller.screenData = screen;
							controller.screenItemsContainer.removeAllViews();
							controller.footerItemsContainer.removeAllViews();
							controller.setupScreenWithData(screen);

							// if this controller was previously hidden hide it again
							if (isHidden)
							{
								final BaseViewController finalController = controller;
								controller.getRootView().post(new Runnable()
								{
									@Override
									public void run()
									{
										finalController.getRootView().setVisibility(View.GONE);
									}
								});
							}
						}

						// Re-sends the controller's stored size in a posted runnable, after this
						// loop has finished.
						mainAct.getHandler().post(new Runnable()
						{
							@Override
							public void run()
							{
								controller.onSizeChanged(controller.width, controller.height);
							}
						});

						lastFoundVC = controller;
					}
				}

				if (lastFoundVC != null && task != null)
				{
					final BaseViewController finalLastFoundVC = lastFoundVC;
					lastFoundVC.getRootView().addOnLayoutChangeListener(new View.OnLayoutChangeListener()
					{
						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
						{
							// A zero-width pass is skipped; the listener stays until a real
							// layout, then posts task and removes itself.
							if (v.getWidth() == 0)
								return;

							activity.getHandler().post(new Runnable()
							{
								@Override
								public void run()
								{
									task.execute();
								}
							});

							finalLastFoundVC.getRootView().removeOnLayoutChangeListener(this);
						}
					});
				}
			}
		});
	}

	public NavigationController getParentNavController()
	{
		return parentNavController;
	}

	// Stores field values by screen name only for screens with the save option; a later exit of
	// the same name overwrites them.
	private void checkAndSaveFieldValues(BaseViewController currentScreen)
	{
		if (currentScreen.screenData.params.contains("TDScreenOptionSaveFieldValues"))
		{
			savedFieldValues.put(currentScreen.screenData.name, currentScreen.getFieldValues());
		}
	}

	// Reapplies fonts and sizes after a configuration change: the title font, each stacked screen,
	// the modal's stack or else the web view modal's bar, and finally header layout and progress
	// state.
	public void onConfigurationChanged()
	{
		TDFont.setFont(progressBarTitle, TDFonts.mediumFont());

		for(BaseViewController bvc : controllers)
			bvc.onConfigurationChanged();

		if (presentedViewController != null) {
			if (presentedViewController.navigationController != null)
				presentedViewController.navigationController.onConfigurationChanged();
			else
				webViewModalConfigurationChanged();
		}

		applyLayoutParams();
	}

	// Looks up views of the web view modal layout and reapplies their fonts and the bar height.
	private void webViewModalConfigurationChanged()
	{
		TextView wvCancelBtn = (TextView) modalScreenPlaceholder.findViewById(R.id.modal_webview_cancel_button);
		TDFont.setFont(wvCancelBtn, TDFonts.lightFont().inMedium());

		TextView wvDoneBtn = (TextView) modalScreenPlaceholder.findViewById(R.id.modal_webview_done_button);
		TDFont.setFont(wvDoneBtn,  TDFonts.mediumFont().inMedium());

		TextView wvTitle = (TextView) modalScreenPlaceholder.findViewById(R.id.modal_webview_title);
		TDFont.setFont(wvTitle, TDFonts.mediumFont().inMedium());

		View wvNavBar = modalScreenPlaceholder.findViewById(R.id.modal_webview_navbar);
		ViewGroup.LayoutParams wvNavBarParams = wvNavBar.getLayoutParams();
		wvNavBarParams.height = mainAct.pixDimen(R.dimen.gardafen_webview_modal_navbar_height);
		wvNavBar.setLayoutParams(wvNavBarParams);
	}

	// Rereads dimensions first, so setProgressBar below stores positions from the new offscreen
	// distance and margins; then resizes header parts and reapplies the top screen's progress
	// state.
	private void applyLayoutParams()
	{
		setDimensionValues();

		ViewGroup.LayoutParams params;

		params = progressBar.getLayoutParams();
		params.height = mainAct.pixDimen(R.dimen.gardafen_navigation_bar_height);
		progressBar.setLayoutParams(params);

		progressBarIndicatorContainer.setTranslationY(mainAct.pixDimen(R.dimen.gardafen_progress_bar_indicator_container_y_translation));
		params = progressBarIndicatorContainer.getLayoutParams();
		((ViewGroup.MarginLayoutParams) params).height = mainAct.pixDimen(R.dimen.gardafen_progress_bar_height);
		progressBarIndicatorContainer.setLayoutParams(params);

		// progress bar shade
		params = progressBarShade.getLayoutParams();
		params.height = mainAct.pixDimen(R.dimen.gardafen_navigation_bar_shade);
		progressBarShade.setLayoutParams(params);

		params = gestureOverlay.getLayoutParams();
		params.width = mainAct.pixDimen(R.dimen.gardafen_gesture_overlay_width);
		gestureOverlay.setLayoutParams(params);

		// back button
		backButton.setImageResource(R.drawable.ic_back);

		params = backButton.getLayoutParams();
		((ViewGroup.MarginLayoutParams) params).leftMargin = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
		((ViewGroup.MarginLayoutParams) params).topMargin = mainAct.pixDimen(R.dimen.gardafen_navigation_buttons_margin_top);

		backButton.setLayoutParams(params);

		// close button
		closeButton.setImageResource(R.drawable.ic_close);

		params = closeButton.getLayoutParams();
		((ViewGroup.MarginLayoutParams) params).rightMargin = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
		((ViewGroup.MarginLayoutParams) params).topMargin = mainAct.pixDimen(R.dimen.gardafen_navigation_buttons_margin_top);

		closeButton.setLayoutParams(params);

		// menu button
		menuButton.setImageResource(R.drawable.icn_menu);
		params = menuButton.getLayoutParams();
		((ViewGroup.MarginLayoutParams) params).width = mainAct.pixDimen(R.dimen.gardafen_navigation_menu_button_width);
		((ViewGroup.MarginLayoutParams) params).height = mainAct.pixDimen(R.dimen.gardafen_navigation_menu_button_height);
		((ViewGroup.MarginLayoutParams) params).leftMargin = mainAct.pixDimen(R.dimen.gardafen_navigation_menu_button_margin_left);
		((ViewGroup.MarginLayoutParams) params).topMargin = mainAct.pixDimen(R.dimen.gardafen_navigation_menu_button_margin_top);

		menuButton.setLayoutParams(params);

		setProgressBar(controllers.peek());
		refreshProgressBar();
	}

	// With TalkBack on, a no-op click listener makes the placeholder consume clicks while the
	// modal is up; false removes it.
	private void toggleModalScreenListener(boolean showModal)
	{
		if(showModal)
		{
			modalScreenPlaceholder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					/* consumes clicks while a modal screen is showing */
				}
			});
		}
		else
		{
			modalScreenPlaceholder.setOnClickListener(null);
		}
	}

	// Direction of each view's move: FROM_RIGHT and TO_LEFT for ordinary pushes, FROM_BOTTOM and
	// TO_BOTTOM for progress-0 pushes, FROM_LEFT and TO_RIGHT for pops.
	enum TransitionDirection
	{
		ANIM_FROM_RIGHT, ANIM_TO_LEFT, ANIM_TO_RIGHT, ANIM_FROM_LEFT, ANIM_TO_BOTTOM, ANIM_FROM_BOTTOM
	}

	// Window of one view on the 0–100 transition scale, stored as the view's tag. Push windows run
	// upward with start below end; pop windows are mirrored with start above end. Fields are
	// mutable so the shift loops can move a whole set.
	public class ViewTransition
	{
		public float start, end;
		TransitionDirection direction;

		private ViewTransition(float start, float end, TransitionDirection direction)
		{
			this.start = start;
			this.end = end;
			this.direction = direction;
		}
	}

	// Callbacks for web view modals: onViewInflated runs right after the modal layout is inflated,
	// and shouldOverrideUrlLoading's result is returned by the web view client for every
	// navigation.
	public interface WebViewHandler
	{
		boolean shouldOverrideUrlLoading(WebView wv, String url);
		void onViewInflated(View v);
	}
}
