/*
 * Builds and animates a scrolling home screen made of stacked child screens, one of which may be
 * flagged as a top card. setupScreenWithData first fills the items container through
 * setupChildScreens, then waits for layout to build two overlays: a shading container inside the
 * top card that holds a masking image, an optional blurred title bar and a copy of the consult
 * button, and a companion container in this controller's root view. The layout listener also
 * derives the scroll positions pos0 and pos1. On every scroll, onRootViewScrolled compares the
 * scroll Y against them to pick one of three bands, then moves and recolours the button copy, sets
 * the blur level and shows or hides the title. Width and configuration changes drop the bitmap
 * shared on the activity and snapshot the top card's background again.
 */
package com.gardafen.members.sdk.controllers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.views.BlurredTitleBarView;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.HomeScreenShadingContainer;
import com.gardafen.members.sdk.views.ScrollChangeListener;
import com.gardafen.members.sdk.views.TitleBarMaskingImageView;

/**
 * Most fields below are filled by the layout listener in setupScreenWithData and read on every
 * scroll by onRootViewScrolled.
 */
public final class MyGardafenViewController extends BaseViewController {    
    /**
     * Sits in the shading container and draws mainAct.imageToBlur or a snapshot of the top card
     * background. It is shown whenever blur is off and is redrawn with the scroll Y after each
     * handled scroll.
     */
    private TitleBarMaskingImageView maskingView;
    
    /**
     * Full width and as tall as the blur start margin. It is shifted up by that margin minus the
     * navigation bar height, so its lower edge lines up with the bottom of the bar. It is handed
     * to the blurred title bar view.
     */
    private ImageView companionImageView;
    /**
     * Added to this controller's root view, not to the top card. That lets it stay on screen once
     * the top card is hidden past pos1, and it takes the button copy in that band.
     */
    public FrameLayout companionContainer;
    private BlurredTitleBarView blurViewBackground;

    /**
     * View of the top card field named "requestConsultButton". It is hidden whenever the copy is
     * shown.
     */
    private CallToActionButton stickyButton;
    private CallToActionButton stickyButtonShadow; // copy of the sticky button that is animated instead of the original
    /**
     * Starting colour for the copy. Its alpha is scaled by one minus progress across the
     * pos0..pos1 band.
     */
    private int stickyButtonColor;
    /**
     * Parsed from the field's textColor string and blended toward white as progress rises.
     */
    private int stickyButtonTextColor;

    /**
     * Height of the top card root once layout gives it a nonzero value. It stays 0 until then.
     */
    private float originalTopCardHeight;
    /**
     * Scroll Y where the button copy starts to move. It is pos1 minus the button height minus the
     * gap between the button's bottom and the card's bottom. Example: pos1 543, button 48, bottom
     * at 560 of a 600 card gives 543 - 48 - 40 = 455.
     */
    private float pos0;
    /**
     * Scroll Y where the card has shrunk under the bar: card height minus navigation bar height
     * minus separator. Example: 600 - 56 - 1 = 543.
     */
    private float pos1;

    /**
     * Recreated on each layout pass and added to the top card root. Its Y translation follows the
     * scroll, so it stays at the top of the visible area.
     */
    private HomeScreenShadingContainer blurViewContainer;

    /**
     * Last blur level applied. 0 means blur is off, so the next pass in the shrinking band always
     * pushes a level to the blurred view.
     */
    private int navBarBlurLevel;

    // Topcard view controller. Active one might not be the first one if there is companion cards
    private BaseViewController topCardVC;

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);

        // With no footer fields, the footer and the items container both lose their padding.
        if (screenData.footerFields.size() == 0) {
            footerItemsContainer.setPadding(0, 0, 0, 0);
            setScreenItemsContainerBottomPadding();
        }

        // Add/remove and setup child screens
        setupChildScreens();

        // Disable overscroll
        rootScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Wait until rootScrollView and others are laid out
        rootScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // Runs on each layout change of the scroll view until it removes itself. Old
            // containers are detached from their parents first, so repeated passes replace the
            // overlays instead of stacking them.
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                if (blurViewContainer != null && blurViewContainer.getParent() != null) ((ViewGroup) blurViewContainer.getParent()).removeView(blurViewContainer);
                if (companionContainer != null && companionContainer.getParent() != null) ((ViewGroup) companionContainer.getParent()).removeView(companionContainer);
                blurViewContainer = new HomeScreenShadingContainer(mainAct);
                blurViewContainer.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                companionContainer = new FrameLayout(mainAct);
                companionContainer.setVisibility(View.INVISIBLE);

                companionImageView = new ImageView(mainAct);
                companionImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                companionImageView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        mainAct.getResources().getDimensionPixelSize(
                                R.dimen.gardafen_title_bar_blur_start_margin)));
                // Equal to the blur start margin minus the bar height. Translating up by this
                // leaves only a bar-height strip of the image below the container top.
                int companionImageViewVerticalOffset = mainAct.getResources().getDimensionPixelSize(
                        R.dimen.gardafen_title_bar_blur_start_margin) -
                        mainAct.getResources().getDimensionPixelSize(
                                R.dimen.gardafen_navigation_bar_height);
                companionImageView.setTranslationY(-companionImageViewVerticalOffset);

                companionContainer.addView(companionImageView);

                // top card
                if (topCardVC != null && topCardVC.rootView != null) {
                    ((ViewGroup) topCardVC.rootView).addView(blurViewContainer);
                }

                // Kept out of the top card so it survives the top card root becoming invisible.
                if (rootView != null) ((ViewGroup) rootView).addView(companionContainer);

                blurViewContainer.removeAllViews();
                // Alpha 0 keeps the overlay hidden until the first scroll sets it to 1.
                blurViewContainer.setAlpha(0);

                // Added first, so the blurred view and button copy added later draw above it.
                maskingView = new TitleBarMaskingImageView(mainAct);
                blurViewContainer.addView(maskingView);

                // With no top card the listener is removed and this returns.
                if (topCardVC == null) {        // screen has no top card
                    // Without a top card there is nothing to track, so no further rebuilds happen
                    // on layout.
                    rootScrollView.removeOnLayoutChangeListener(this);
                    return;
                }

                // A blurred bar is only made when the top card has a background image view.
                if (topCardVC.backgroundImage != null) {
                    // Blur view at the top
                    blurViewBackground = new BlurredTitleBarView(mainAct);
                    blurViewBackground.setSource(topCardVC.backgroundImage);
                    blurViewBackground.setCompanionImageView(companionImageView);
                    // add it to mask container
                    blurViewContainer.addView(blurViewBackground);
                }

                // Top card is laid out once it has a height
                if (topCardVC.rootView.getHeight() != 0) {
                    // Everything below needs real sizes, so it waits for a pass where the card has
                    // height.
                    originalTopCardHeight = topCardVC.rootView.getHeight();

                    // Find sticky button
                    for (Field f : topCardVC.screenData.fields) {
                        // Exact name match. If several fields match, the last one wins.
                        if (f.name.equals("requestConsultButton")) {
                            if (f.view != null && f.view instanceof CallToActionButton) {
                                stickyButton = (CallToActionButton) f.view;
                                // Colour is read from the live button so the copy starts out
                                // identical.
                                stickyButtonColor = stickyButton.getColor();

                                stickyButtonTextColor = ColorUtils.colorForColorString(mainAct,
                                        f.textColor);

                                // Create sticky button's shadow that animates instead of
                                // the actual sticky button
                                stickyButtonShadow = new CallToActionButton(mainAct, f);
                                // The copy is built from the same field and lives in the overlay,
                                // so the original button is never moved.
                                blurViewContainer.addView(stickyButtonShadow);
                                FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        stickyButton.getHeight());

                                // The height passed to the constructor is replaced by the button
                                // height resource. The side margins start at the general
                                // horizontal margin.
                                childParams.rightMargin = childParams.leftMargin = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin);
                                childParams.topMargin = 0;
                                childParams.height = mainAct.pixDimen(R.dimen.gardafen_call_to_action_button_height);

                                stickyButtonShadow.setLayoutParams(childParams);

                                // The label is pinned at the button padding and vertically
                                // centred, giving a fixed origin for the label's X and Y
                                // translations during scrolling.
                                if (stickyButtonShadow.label != null) {
                                    RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    labelParams.leftMargin = mainAct.pixDimen(R.dimen.gardafen_call_to_action_button_padding);
                                    labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                    stickyButtonShadow.label.setLayoutParams(labelParams);
                                }

                                // Hidden until the scroll enters the band at or past pos0.
                                stickyButtonShadow.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    // With a background image the bitmap is snapshotted from it; otherwise the
                    // masking view reuses whatever bitmap the activity already holds.
                    if (topCardVC.backgroundImage != null) {
                        // Convert view to bitmap
                        setUpTitleBarMaskingBitmap();
                    } else {
                        maskingView.setBitmap(mainAct.imageToBlur);
                    }

                    // Removal happens only in this branch. While the card still has zero height,
                    // the listener stays registered and retries on the next layout.
                    rootScrollView.removeOnLayoutChangeListener(this);
                }
                // Computed on every pass, even before the card height is known, when it is
                // negative. pos0 is only set once a button was found.
                pos1 = originalTopCardHeight - mainAct.pixDimen(R.dimen.gardafen_navigation_bar_height) -
                        mainAct.pixDimen(R.dimen.gardafen_general_separator);
                if (stickyButton != null) {
                    // scroll position where the sticky button starts to move
                    pos0 = pos1 - stickyButton.getHeight() -
                            (originalTopCardHeight - stickyButton.getBottom());
                }

            }
        });

        // The title bar is drawn over the transparent progress area, with its shade hidden.
        navigationController.setTitleText(screen.title, screen.barColor);
        navigationController.setProgressBarBackground(Color.TRANSPARENT, null);
        navigationController.progressBarShade.setVisibility(View.INVISIBLE);

        // Every scroll change goes through onRootViewScrolled.
        rootScrollView.setOnScrollChangeListener(new ScrollChangeListener() {
            @Override
            public void onScroll() {
                onRootViewScrolled();
            }
        });

        // A content width change invalidates the snapshot, which was taken at the old size.
        mainAct.setOnContentWidthChangedListener(new MainActivity.OnContentWidthChanged() {
            @Override
            public void onWidthChanged(int width) {
                titleBarSourceChanged();
            }
        });

        addAccessibilityPostPinAction();
    }

    /**
     * Drops every marker of the current snapshot, builds a new one, then returns the scroll to the
     * top, which lies in the band below pos0.
     */
    private void titleBarSourceChanged() {
        if (topCardVC !=  null) {
            // The resource id is cleared here, and setUpTitleBarMaskingBitmap copies it into
            // mainAct.myGardafenImageId, so that id no longer points at the old image.
            topCardVC.backgroundImageResource = 0;
        }
        mainAct.myGardafenImageId = -1;

        // Recycle only a live bitmap. The field is nulled either way so nothing draws from the old
        // one.
        if (mainAct.imageToBlur != null && !mainAct.imageToBlur.isRecycled()) {
            mainAct.imageToBlur.recycle();
        }
        mainAct.imageToBlur = null;

        setUpTitleBarMaskingBitmap();

        // refresh container
        rootScrollView.scrollTo(0, 0);
    }

    /**
     * Snapshots the top card background through the view drawing cache. It does nothing without a
     * top card or background image view.
     */
    private void setUpTitleBarMaskingBitmap() {
        if (topCardVC ==  null || topCardVC.backgroundImage == null) return;

        topCardVC.backgroundImage.setDrawingCacheEnabled(true);
        topCardVC.backgroundImage.buildDrawingCache();
        Bitmap bitmap = topCardVC.backgroundImage.getDrawingCache();
        if (bitmap != null) {
            // The cache bitmap belongs to the view and is released when caching is turned off
            // below, so an immutable copy is kept on the activity instead.
            mainAct.imageToBlur = bitmap.copy(bitmap.getConfig(), false);
            maskingView.setBitmap(mainAct.imageToBlur);
            topCardVC.backgroundImage.setDrawingCacheEnabled(false);    // clear drawing cache

            // The controller and mainAct.myGardafenImageId are reset to 0 and -1 in
            // titleBarSourceChanged, so the cached bitmap is not treated as current after a width
            // or configuration change.
            mainAct.myGardafenImageId = topCardVC.backgroundImageResource;    // Remember which image was used
        }
    }

    /**
     * Pins the overlay, then picks one of three bands by scroll Y: up to pos0 the real button
     * shows; from pos0 to pos1 the copy is interpolated; past pos1 the copy sits in the companion
     * container.
     */
    private void onRootViewScrolled() {
        // prevent the view from being invisible on first render
        blurViewContainer.setAlpha(1);
        blurViewContainer.setVisibility(View.VISIBLE);

        // keep the container pinned to the top of the visible area
        blurViewContainer.setTranslationX(0);
        // The container scrolls with the content, so translating it by the scroll Y keeps it fixed
        // at the top of the screen.
        blurViewContainer.setTranslationY(rootScrollView.getScrollY());
        float progress;

        // Without a button copy the method stops here, so the band logic and the mask redraw run
        // only when a consult button was found.
        if(stickyButtonShadow == null) return;

        // to compute with for labels rearranging as icon moves to left and label to the right
        int textWidth = stickyButtonShadow.label.getWidth() +
                stickyButtonShadow.icon.getWidth() +
                Math.round(10 * ApiInstance.density);
        int moveByX = Math.round((rootScrollView.getWidth()-textWidth) / 2f)
                - mainAct.pixDimen(R.dimen.gardafen_call_to_action_button_padding);

        // Both ends are inclusive, so a scroll exactly at pos0 lands in this band.
        if(rootScrollView.getScrollY() >= pos0 && rootScrollView.getScrollY() <= pos1) {
            // Scrolling into the shrinking area of the card
            companionContainer.setVisibility(View.INVISIBLE);
            if (topCardVC != null && topCardVC.rootView != null) {
                topCardVC.rootView.setVisibility(View.VISIBLE);
            }

            // Brings the copy back from the companion container after scrolling up past pos1.
            if(stickyButtonShadow.getParent() == companionContainer) {
                companionContainer.removeView(stickyButtonShadow);
                blurViewContainer.addView(stickyButtonShadow);
            }
            navigationController.hideTitle(false);
            stickyButton.setVisibility(View.INVISIBLE);
            stickyButtonShadow.setVisibility(View.VISIBLE);

            // Example: pos0 455, pos1 543, scroll 499 gives 44 / 88 = 0.5.
            progress = (rootScrollView.getScrollY() - pos0)/(pos1 - pos0); // 0..1

            // Position of sticky button's shadow
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) stickyButtonShadow.getLayoutParams();

            // Prep for interpolation with scroll position
            int bottomMargin = Math.round(mainAct.pixDimen(R.dimen.gardafen_card_screen_max_bottom_padding) * progress);
            // Each pixel of scroll lowers the top margin by one, so the copy tracks the content.
            // bottomMargin adds up to the card's max bottom padding at progress 1.
            layoutParams.topMargin = -rootScrollView.getScrollY() + (int) pos0 + stickyButton.getHeight() + bottomMargin;

            // horizontal margin shrinking to 0 at the end
            int leftAnimatedMargin = mainAct.pixDimen(R.dimen.gardafen_general_horizontal_margin) - Math.round(mainAct.getResources().getDimension(R.dimen.gardafen_general_horizontal_margin)*progress);
            layoutParams.leftMargin = leftAnimatedMargin;
            layoutParams.rightMargin = leftAnimatedMargin;

            stickyButtonShadow.setLayoutParams(layoutParams);

            // The button animates from its own colour to transparent
            int newColor = Color.argb(
                    Math.round(Color.alpha(stickyButtonColor)*(1-progress)),
                    Color.red(stickyButtonColor),
                    Color.green(stickyButtonColor),
                    Color.blue(stickyButtonColor));

            stickyButtonShadow.setBackgroundColor(newColor);
            // The label slides right and the icon left, each less the remaining margin, and both
            // drop 5dp by progress 1.
            stickyButtonShadow.label.setTranslationX((moveByX - leftAnimatedMargin) * progress);
            stickyButtonShadow.icon.setTranslationX((-moveByX - leftAnimatedMargin) * progress);
            stickyButtonShadow.label.setTranslationY(5f*ApiInstance.density*progress);
            stickyButtonShadow.icon.setTranslationY(5f*ApiInstance.density*progress);

            // The text and icon tint move from the field's text colour to white.
            int newTextColor = ColorUtils.blendColor(stickyButtonTextColor, Color.WHITE, progress);
            stickyButtonShadow.label.setTextColor(newTextColor);
            stickyButtonShadow.icon.setColorFilter(newTextColor);

            // Calculate the minimum distance between top of the shrinking card and top of this scroller view
            int distanceToScreenTop = topCardVC.rootView.getHeight() - rootScrollView.getScrollY();

            // Blur starts once that distance drops under the blur start margin. Each 3dp beyond it
            // adds one level, with a minimum of 1. Example at density 3: margin 168, distance 120
            // gives -48, then floor(48 / 3 / 3) = 5, and setBlurLevel(4).
            if(distanceToScreenTop < mainAct.pixDimen(R.dimen.gardafen_title_bar_blur_start_margin)) {
                float topDiffPt = distanceToScreenTop  - mainAct.pixDimen(R.dimen.gardafen_title_bar_blur_start_margin);
                int blurLevel = (int) Math.floor(-topDiffPt / ApiInstance.density / 3);
                if(blurLevel < 1) blurLevel = 1;
                // The blur is only reapplied when the level changes, not on every scrolled pixel.
                if(navBarBlurLevel != blurLevel) {
                    navBarBlurLevel = blurLevel;
                    if (blurViewBackground != null) blurViewBackground.setBlurLevel(navBarBlurLevel-1);
                    if (blurViewBackground != null) blurViewBackground.setVisibility(View.VISIBLE);
                    maskingView.setVisibility(View.GONE);
                }
                // Applied on every pass so the blurred bar slides up with the card.
                if (blurViewBackground != null) blurViewBackground.setTranslationY(topDiffPt);      // slide this up with scrolling

            } else {
                // Above the blur start there is nothing to blur, so the masking cut-out shows
                // instead.
                if (blurViewBackground != null) blurViewBackground.setVisibility(View.INVISIBLE);   // hide the blur view; nothing to blur
                maskingView.setVisibility(View.VISIBLE);            // show the cut out
                navBarBlurLevel = 0;
            }
        } else if(rootScrollView.getScrollY() <= pos0) {
            // at top of the card while the sticky button is in place
            companionContainer.setVisibility(View.INVISIBLE);

            // Shows the top card again in case it was hidden past pos1.
            if (topCardVC != null && topCardVC.rootView != null) {
                topCardVC.rootView.setVisibility(View.VISIBLE);
            }

            if(stickyButtonShadow.getParent() == companionContainer) {
                companionContainer.removeView(stickyButtonShadow);
                blurViewContainer.addView(stickyButtonShadow);
            }


            // Vertical margins return to 0. The horizontal margins and colours keep whatever the
            // last interpolation left, since the copy is hidden here.
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) stickyButtonShadow.getLayoutParams();

            // Reset vertical margins
            layoutParams.topMargin = 0;
            layoutParams.bottomMargin = 0;
            stickyButtonShadow.setLayoutParams(layoutParams);
            // The real button is back in place, so the title shows and the copy hides.
            navigationController.showTitle(false);
            stickyButton.setVisibility(View.VISIBLE);
            stickyButtonShadow.setVisibility(View.INVISIBLE);
            if (blurViewBackground != null) blurViewBackground.setVisibility(View.INVISIBLE);

            maskingView.setVisibility(View.VISIBLE);
            navBarBlurLevel = 0;
        } else {
            // below end of shrinking area: the sticky button shadow moves to the companion container
            companionContainer.setVisibility(View.VISIBLE);
            // The card is hidden; the companion container in the root view now carries the bar.
            if (topCardVC != null && topCardVC.rootView != null) {
                topCardVC.rootView.setVisibility(View.INVISIBLE);
            }

            // Moves the copy into the companion container so it stays visible while the top card
            // is hidden.
            if(stickyButtonShadow.getParent() == blurViewContainer) {
                blurViewContainer.removeView(stickyButtonShadow);
                companionContainer.addView(stickyButtonShadow);
            }

            navigationController.hideTitle(false);
            stickyButton.setVisibility(View.INVISIBLE);
            stickyButtonShadow.setVisibility(View.VISIBLE);

            // Full blur, with the cut-out hidden.
            if (blurViewBackground != null) blurViewBackground.setBlurLevel(blurViewBackground.getMaxBlurLevel());
            if (blurViewBackground != null) blurViewBackground.setVisibility(View.VISIBLE);
            maskingView.setVisibility(View.GONE);
            navBarBlurLevel = 0;

            // hide blurred view at the old place
            if (blurViewBackground != null) blurViewBackground.setTranslationY(-mainAct.pixDimen(R.dimen.gardafen_title_bar_blur_start_margin) + mainAct.pixDimen(R.dimen.gardafen_navigation_bar_height));
            // Fixed end state: transparent background, a 4dp top margin, no side margins, and
            // label and icon at the full moveByX offsets with no vertical drop, in white.
            stickyButtonShadow.setBackgroundColor(Color.TRANSPARENT);

            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) stickyButtonShadow.getLayoutParams();
            layoutParams.topMargin = Math.round(4 * ApiInstance.density);
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            stickyButtonShadow.setLayoutParams(layoutParams);

            stickyButtonShadow.label.setTranslationX(moveByX);
            stickyButtonShadow.icon.setTranslationX(-moveByX);

            stickyButtonShadow.label.setTranslationY(0);
            stickyButtonShadow.icon.setTranslationY(0);

            stickyButtonShadow.label.setTextColor(Color.WHITE);
            stickyButtonShadow.icon.setColorFilter(Color.WHITE);

        }
        // redraw mask for the current scroll position
        maskingView.redraw(rootScrollView.getScrollY());
    }

    /**
     * Clears out screen items container - container for child screens
     * and creates their view controllers. The first child gets top padding
     * for the navigation bar; additional child screens get a separator.
     */
    public void setupChildScreens() {
        // Start fresh...
        screenItemsContainer.removeAllViews();
        // Child controllers are dropped along with their views, so a second call rebuilds from
        // scratch.
        childVC.clear();

        // Load each child screen in turn
        for (int i = 0; i < screenData.childScreens.size(); i++) {
            Screen childScreen = screenData.childScreens.get(i);

            // Inflated without attaching, then added explicitly on the next lines.
            FrameLayout schild = (FrameLayout) mainAct.getLayoutInflater().inflate(R.layout.gardafen_child_screen, screenItemsContainer, false);

            // Testing these views outside their section (i.e search) should be consistently identifiable
            if (ApiInstance.isAutomatedTesting) schild.setContentDescription(mainAct.getString(R.string.testing_root_view));

            screenItemsContainer.addView(schild);

            // Every child after the first gets a separator inside its own items container.
            if (i != 0) addChildScreenSeparator(schild);

            // The controller is looked up by the child's osController name. It shares this
            // screen's navigation, request and response, and is set up before its background
            // colour is read.
            BaseViewController scrvc = activity.getControllerForName(childScreen.osController);
            childVC.add(scrvc);
            scrvc.setNavigationController(navigationController, schild);
            scrvc.urlRequest = urlRequest;
            scrvc.urlResponse = urlResponse;
            scrvc.setupScreenWithData(childScreen);

            schild.setBackgroundColor(scrvc.backgroundColor);

            // TDScreenOptionIsTopCard
            if (scrvc.screenData.params.contains("TDScreenOptionIsTopCard")) {
                topCardVC = scrvc;

                // link blurViewBackground to imageview
                if (blurViewBackground != null && scrvc.backgroundImage != null) {
                    blurViewBackground.setSource(scrvc.backgroundImage);
                }

                // Remember sticky button.
                for (Field f : topCardVC.screenData.fields) {
                    if (f.name.equals("requestConsultButton")) {
                        if (f.view != null && f.view instanceof CallToActionButton)
                            stickyButton = (CallToActionButton) f.view;
                    }
                }
            }

            // The first child gets 40dp of top padding, plus 50dp when the title is non-empty. At
            // density 3 that is 120 or 270 px. Its bottom padding is kept.
            if (i == 0) {
                // Make room for navigation
                int top = Math.round(40 * ApiInstance.density);
                if (!screenData.title.isEmpty()) {
                    top += Math.round(50 * ApiInstance.density);
                }
                scrvc.screenItemsContainer.setPadding(0, top, 0, scrvc.screenItemsContainer.getPaddingBottom());
            }
        }
    }

    private void addChildScreenSeparator(FrameLayout schild) {
        // Child screen separator
        View v = new View(mainAct);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mainAct.pixDimen(R.dimen.gardafen_general_separator));
        v.setLayoutParams(params);
        v.setBackgroundColor(mainAct.getResources().getColor(R.color.lightGrayColor));

        // The container is inflated with this id... 
        ViewGroup screenContainer = (ViewGroup) schild.findViewById(R.id.gardafen_screen_items_container);
        screenContainer.addView(v);
    }

    public void onStartPopTransition() {
        // Hides the title, with animation, while this screen is popped.
        navigationController.hideTitle(true);
    }

    public void actionSuccessCompletion(URLResponse response) {
        // Stops the refresh spinner before base handling, on success and failure alike.
        swipeRefresh.setRefreshing(false);
        super.actionSuccessCompletion(response);
    }

    public void actionFailureCompletion(com.gardafen.members.sdk.api.Error err) {
        swipeRefresh.setRefreshing(false);
        super.actionFailureCompletion(err);
    }

    /**
     * Title visibility follows the same rule as the scroll bands: shown only at or above pos0.
     */
    public void onStart() {
        super.onStart();

        // show the title only while the sticky button is in place
        if(rootScrollView.getScrollY() <= pos0) {
            navigationController.showTitle(false);
        } else {
            navigationController.hideTitle(false);
        }

        // add refresh function
        if(swipeRefresh != null) {
            swipeRefresh.setRefreshEnabled(true);
            swipeRefresh.setBackgroundDark();

            // A pull runs screenActionRequested, and its completion methods above stop the
            // spinner.
            swipeRefresh.setOnRefreshListener(new Runnable() {
                @Override
                public void run() {
                    screenActionRequested();
                }
            });
        }

        // move accessibility focus to the title
        if(mainAct.pinPromptShowing == false && !ApiInstance.videoConsultRunning) {
            if (navigationController.getTopController() == this && !navigationController.isActionDisallowed()) {
                navigationController.progressBarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                if(!navigationController.progressBarTitle.isFocused()) {
                    navigationController.progressBarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        }
    }

    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        // A configuration change also rebuilds the title bar snapshot.
        titleBarSourceChanged();
    }

    /**
     * Sets a callback, run after the PIN prompt, that moves accessibility
     * focus to the navigation title.
     */
    private void addAccessibilityPostPinAction() {
        // The if guards only the assignment, so under automated testing no callback is set.
        if(!ApiInstance.isAutomatedTesting)
        mainAct.postPinRunnable = new Runnable() {
            public void run() {
                navigationController.progressBarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                if(!navigationController.progressBarTitle.isFocused()) {
                    navigationController.progressBarTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        };
    }

    public void onActivityResumed() {
        super.onActivityResumed();
        // Resuming sets the post-PIN callback again.
        addAccessibilityPostPinAction();
    }
    /**
     * Used from setupScreenWithData when there are no footer fields. It zeroes all four paddings
     * of the items container.
     */
    public void setScreenItemsContainerBottomPadding() {
        screenItemsContainer.setPadding(0, 0, 0, 0);//MTP shouldn't use bottom footer padding
    }
}
