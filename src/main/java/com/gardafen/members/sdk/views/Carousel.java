/*
 * Shows a horizontal carousel of text pages that the user can swipe, with optional wrap-around and
 * timed auto-advance. Only three page views are attached at a time: view1 sits one width to the
 * left, view2 is the page on screen and view3 sits one width to the right, each with a rest offset
 * in its matching InitPos field. Once the width is known, layout inflates every page; touch moves
 * then feed dragDistance into dragPages, and on release a short ValueAnimator settles the pages
 * forward, backward or back in place. When a forward or backward settle ends, the slots rotate and
 * currentPage moves, wrapping if infinite. The page that left is then detached and the new
 * neighbour is attached. Touches are refused while any settle or auto-scroll animation is running.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.utils.TouchEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This public class deals with the movement of the pages (with touch and slide animations)
 * as well as adapting the pages as the user scrolls the pages.
 * This public class will have up to 3 pages (views) displayed at a time.
 * We need this to allow for touch interaction and to give the pages some inertia/momentum
 * when released, we also need to adapt the content as the user scrolls forward or backward.
 */
public final class Carousel extends FrameLayout implements TouchEvent.TouchEventHandler {

    /**
     * Duration in milliseconds of each settle animation started by the justify methods.
     */
    private static final int PAGE_JUSTIFY_DURATION = 100;
    /**
     * Delay before each auto-advance. It is re-armed on attach, on a width change and on touch
     * release, and cancelled on touch down.
     */
    private static final int AUTOSCROLL_INIT_DELAY = 5000; // 5 seconds

    /**
     * One inflated view per entry of pagesData, in the same order, so an index here matches
     * currentPage; at most three of them are attached as children at once.
     */
    private List<View> pages = new ArrayList<>();
    private ArrayList<CustomCarousel.CarouselPage> pagesData;
    /**
     * Index into pages of the view held in view2; it changes only when a forward or backward
     * settle finishes.
     */
    private int currentPage;
    /**
     * width is the last laid-out width and serves as the page stride; height is the tallest
     * measured page and becomes the carousel's height.
     */
    private int width, height;
    private Activity activity;
    /**
     * Non-null while the matching animation runs; onTouchEvent checks this to ignore touches until
     * it is cleared.
     */
    private ValueAnimator justifyAnim, autoScrollAnim;
    /**
     * Slots for the previous page (left), the current page and the next page (right); a side slot
     * is null when there is no neighbour on that side.
     */
    private View view1, view2, view3;
    /**
     * Translation of each slot with no drag applied; dragPages adds dragDistance to these.
     */
    private float view1InitPos, view2InitPos, view3InitPos;
    private CustomCarousel.OnPositionChangedListener onPositionChangedListener;
    private PageIndicatorView pageIndicatorView;
    /**
     * Fired once on the first drag or auto-advance, then cleared.
     */
    private CustomCarousel.OnScrollListener onScrollListener;
    private Handler autoscrollHandler;
    private Runnable autoscrollRunnable;
    private boolean isAutoScroll;
    private boolean isInfiniteScrolling;

    /**
     * isAutoScroll forces infinite scrolling because auto-advance only moves forward and must wrap
     * from the last page back to the first.
     */
    public Carousel(Activity activity, ArrayList<CustomCarousel.CarouselPage> pages, boolean isInfiniteScrolling, boolean isAutoScroll) {
        super(activity);
        this.pagesData = pages;
        autoscrollHandler = new Handler();
        this.activity = activity;
        this.isInfiniteScrolling = isInfiniteScrolling;
        this.isAutoScroll = isAutoScroll;
        if (isAutoScroll) {
            this.isInfiniteScrolling = true;
        }

        // Neither the carousel nor its pages are exposed to accessibility services.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /**
     * Advances one page without a touch by animating dragDistance from 0 to -width over 500 ms,
     * through the same dragPages path a finger drag uses.
     */
    private void runAutoScrollAnim() {
        if (onScrollListener != null) {
            onScrollListener.onScroll();
            onScrollListener = null;
        }

        autoScrollAnim = ValueAnimator.ofFloat(0, -width);
        autoScrollAnim.setDuration(500);

        autoScrollAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                dragDistance = (float) animation.getAnimatedValue();
                dragPages();
            }
        });

        autoScrollAnim.start();

        autoScrollAnim.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                autoScrollAnim = null;
                if (!isDragging) {
                    postForwardScrollTasks();
                    if (isAttachedToWindow())
                        scheduleAutoScrollAnim();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Queues one auto-advance AUTOSCROLL_INIT_DELAY ms from now and first removes any runnable
     * queued by an earlier call. With fewer than two pages there is nothing to advance to.
     */
    private void scheduleAutoScrollAnim() {
        if (pages.size() < 2)
            return;

        autoscrollHandler.removeCallbacks(autoscrollRunnable);

        autoscrollRunnable = new Runnable() {
            public void run() {
                runAutoScrollAnim();
            }
        };

        autoscrollHandler.postDelayed(autoscrollRunnable, AUTOSCROLL_INIT_DELAY);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isAutoScroll)
            scheduleAutoScrollAnim();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops every pending auto-advance so none fires after the view leaves the window.
        autoscrollHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * Inflates one view per page entry, sets its text and optional author line, and measures it so
     * height grows to the tallest page. Must run after width is set, since measurePage measures at
     * that exact width.
     */
    private void createPages(ArrayList<CustomCarousel.CarouselPage> pages) {
        for (CustomCarousel.CarouselPage p : pages) {
            View page = activity.getLayoutInflater().inflate(R.layout.gardafen_carousel_page, null);
            TextView textView = (TextView) page.findViewById(R.id.carousel_text);
            textView.setText(p.text);
            textView.setTextColor(p.textColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textView.setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));
            }

            // An empty author hides the author line with GONE so it takes no space; otherwise the
            // line shows the author with a leading dash, e.g. "X" becomes "-X".
            if (p.author.length() != 0) {
                TextView author = (TextView) page.findViewById(R.id.carousel_author);
                String dashAuthor = "-" + p.author;
                author.setText(dashAuthor);
                author.setTextColor(p.textColor);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    author.setLetterSpacing(Misc.getDefaultLetterSpacing(getContext()));
                }
            } else {
                page.findViewById(R.id.carousel_author).setVisibility(View.GONE);
            }

            measurePage(page);

            // Render the page view in a hardware layer.
            page.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            this.pages.add(page);
        }

        setLayouParams();
    }

    /**
     * Applied through a post, so it runs on a later message-loop turn after the layout pass that
     * called createPages has returned; it sets full width and the tallest page height.
     */
    private void setLayouParams() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                Carousel.this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
            }
        });
    }

    /**
     * Measures at exactly width with unbounded height, so the result is the height the wrapped
     * text needs at that width. height only grows here, so callers reset it to 0 before
     * re-measuring all pages.
     */
    private void measurePage(View page) {
        page.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (page.getMeasuredHeight() > height) {
            height = page.getMeasuredHeight();
        }
    }

    /**
     * Attaches the starting slots for page 0: page 0 as view2 at 0 and page 1 as view3 at +width.
     * With infinite scrolling and more than two pages, the last page becomes view1 at -width. With
     * exactly two infinite pages view1 stays null and view3 serves both sides in dragPages.
     */
    private void positionInitialPages() {
        if (pages.size() == 0)
            return;

        this.addView(pages.get(0));
        view2 = pages.get(0);

        if (pages.size() > 1) {
            this.addView(pages.get(1));
            pages.get(1).setTranslationX(width);
            view3 = pages.get(1);
            view3InitPos = width;
        }

        if (isInfiniteScrolling && pages.size() > 2) {
            View lastPage = pages.get(pages.size() - 1);
            this.addView(lastPage);
            lastPage.setTranslationX(-width);
            view1 = lastPage;
            view1InitPos = -width;
        }
    }

    /**
     * Recent touch samples from which TouchEvent computes fling velocity; trimmed through
     * removeEventsOverLimit.
     */
    private LinkedList<TouchEvent> touchEvents = new LinkedList<>();
    /**
     * X position of the ACTION_DOWN that started the current drag.
     */
    private float startPos;
    /**
     * Last non-null gesture velocity; releaseTouch treats values above 80 as a backward fling and
     * below -80 as a forward one.
     */
    private float velocity;
    /**
     * Offset added to every slot's rest position; negative moves pages left toward the next page,
     * positive toward the previous one.
     */
    private float dragDistance;
    private float halfWidth;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; the auto-advance end handler checks
     * it.
     */
    boolean isDragging;
    boolean hasResistance = true; // if false the dragging shall not extend the initial/last page boundaries.
    private float density;

    {
        // Instance initializers run right after the FrameLayout constructor, so getResources
        // already has the activity's context here.
        density = getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A finger down cancels the pending auto-advance; releaseTouch schedules a new one.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            autoscrollHandler.removeCallbacks(autoscrollRunnable);
        }
        if (justifyAnim != null || autoScrollAnim != null) {
            // block the touch of the user until the page is justified to interact with it.
            return false;
        }

        // The helper returns null when it produces no new velocity, so the last value is kept for
        // releaseTouch.
        Float velocity = TouchEvent.calculateGestureVelocity(event, touchEvents, this, density);

        if (velocity != null) {
            this.velocity = velocity;
        }

        // The mask keeps only the action code; extra-finger pointer-down and pointer-up actions
        // match no case and only refresh velocity.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                grabTouch(event);
                break;

            case MotionEvent.ACTION_MOVE:
                calcDragDistance(event);
                break;

            case MotionEvent.ACTION_UP:
                isDragging = false;
                releaseTouch();
                break;

            // A cancel is settled like a release from the last position, then returns without
            // changing the parent's intercept flag.
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                calcDragDistance(event);
                releaseTouch();
                return true;
        }

        if (dragDistance != 0) {
            requestDisallowInterceptTouchEvent(true); // we have a slide going, disable the parent scroll if it's scrolling.
        } else {
            requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }

    private void grabTouch(MotionEvent event) {
        isDragging = true;
        dragDistance = 0;
        startPos = event.getX();
        if (onScrollListener != null) {
            onScrollListener.onScroll();
            onScrollListener = null;
        }
    }

    /**
     * Converts the finger offset into dragDistance. With one page nothing moves. In a finite
     * carousel, pulling right on the first page or left on the last goes through the rubber-band
     * curve in dp, or is blocked when hasResistance is false.
     */
    private void calcDragDistance(MotionEvent event) {
        if (pages.size() < 2) {
            dragDistance = 0;
        } else if (!isInfiniteScrolling && currentPage == 0 && event.getX() - startPos >= 0 ||
                !isInfiniteScrolling && currentPage == pages.size() - 1 && event.getX() - startPos <= 0) {
            if (hasResistance) {
                // Example: with density 2, a finger 60 px to the right is 30 dp;
                // calcResistance(30) is about 14.6 dp, so the drag is about 29.2 px.
                float x = Math.abs(event.getX() - startPos) / density;
                x = calcResistance(x) * density;
                dragDistance = (event.getX() - startPos > 0) ? x : (-x);
            } else {
                dragDistance = 0;
            }
        } else {
            dragDistance = event.getX() - startPos;
        }

        dragPages();
    }

    // move the pages with the touch
    private void dragPages() {
        // Each slot moves from its rest position by the same dragDistance, so the three pages stay
        // one width apart.
        if (view2 != null) {
            view2.setTranslationX(view2InitPos + dragDistance);
        }

        if (view3 != null) {
            // With exactly two pages in infinite mode, the one neighbour must appear on whichever
            // side the drag reveals, so a rightward drag moves it from -width instead of +width.
            if (isInfiniteScrolling && pages.size() == 2 && dragDistance > 0) {
                view3.setTranslationX(-width + dragDistance);
            } else {
                view3.setTranslationX(view3InitPos + dragDistance);
            }
        }

        if (view1 != null) {
            view1.setTranslationX(view1InitPos + dragDistance);
        }

        refreshPageIndicator();
    }

    /**
     * Builds one visibility fraction per page: the current page gets how much of view2 is on
     * screen, and the neighbour in the drag direction gets the rest. In infinite mode that
     * neighbour wraps across the ends. Example: width 1000 with view2 at -250 in a left drag gives
     * the current page 0.75 and the next 0.25, and the position listener gets -0.25. The listener
     * is called only when an indicator is set.
     */
    private void refreshPageIndicator() {
        if (pageIndicatorView == null)
            return;

        if (onPositionChangedListener != null) {
            onPositionChangedListener.onPositionChange((view2.getTranslationX() / width));
        }

        float drag = getTranslationFraction(view2);
        float arr[] = new float[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            arr[i] = 0;

            if (i == currentPage) {
                arr[i] = drag;
            } else if (i == currentPage + 1 && dragDistance < 0) {
                arr[i] = 1f - drag;
            } else if (i == currentPage - 1 && dragDistance > 0) {
                arr[i] = 1f - drag;
            } else if (isInfiniteScrolling && dragDistance < 0 && currentPage == pages.size() - 1) {
                arr[0] = 1f - drag;
            } else if (isInfiniteScrolling && dragDistance > 0 && currentPage == 0) {
                arr[pages.size() - 1] = 1f - drag;
            }
        }

        pageIndicatorView.onPageScrolled(arr);
    }

    /**
     * Returns 1 for a view at rest and 0 for one a full width away; returns 0 while width is 0,
     * before the first layout.
     */
    private float getTranslationFraction(View view) {
        if (width == 0)
            return 0;
        return 1f - Math.abs(view.getTranslationX()) / width;
    }

    /**
     * Re-arms auto-advance, then picks the settle. A fling above 80 or below -80 wins if that
     * direction has a page; otherwise a drag past half the width turns the page, and anything
     * shorter springs back. Example: width 1000 and velocity 10: dragDistance -600 goes forward,
     * 400 stays in place.
     */
    private void releaseTouch() {
        if (isAutoScroll)
            scheduleAutoScrollAnim();

        // if the dragDistance is 0 there's no need to justify the pages.
        if (dragDistance == 0)
            return;

        if (velocity > 80 && (isInfiniteScrolling || currentPage != 0)) {
            justifyPageBackward();
        } else if (velocity < -80 && (isInfiniteScrolling || currentPage != (pages.size() - 1))) {
            justifyPageForward();
        } else if (dragDistance < -halfWidth) {
            justifyPageForward();
        } else if (-dragDistance < -halfWidth) {
            justifyPageBackward();
        } else {
            justifyPageInPlace();
        }
    }

    /**
     * Slides view2 to +width and view1 in to 0 from wherever the drag left them. view3 moves only
     * in two-page infinite mode, where it is the page entering from the left. Slot rotation waits
     * for postBackwardScrollTasks at the end of the animation.
     */
    private void justifyPageBackward() {
        justifyAnim = ValueAnimator.ofFloat(dragDistance, width);
        justifyAnim.setDuration(PAGE_JUSTIFY_DURATION);

        justifyAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                view2.setTranslationX(val);
                if (view1 != null)
                    view1.setTranslationX(val - width);

                if (isInfiniteScrolling && pages.size() == 2)
                    view3.setTranslationX(val - width);
                refreshPageIndicator();
            }
        });

        justifyAnim.start();
        justifyAnim.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                postBackwardScrollTasks();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Rotates the slots one step back. The page pushed off to the right is detached; view2 becomes
     * view3 and view1 becomes view2. The page before the new current one, or the last page when
     * wrapping, is attached at -width as view1. For a finite carousel on page 0, view1 becomes
     * null.
     */
    private void postBackwardScrollTasks() {
        if (currentPage > 0) {
            currentPage--;
        } else if (isInfiniteScrolling) {
            currentPage = pages.size() - 1;
        }

        if (view3 != null)
            removeView(view3);
        view3 = view2;
        view3InitPos = view3.getTranslationX();
        view2 = view1;

        // view1 is null in two-page infinite mode, so the new current page is fetched from pages
        // and re-attached after its removal as view3; the animation left it at 0. This branch ends
        // before the view1 setup and the onRelease call.
        if (isInfiniteScrolling && pages.size() == 2) {
            View view = pages.get(currentPage);
            view2 = view;
            addView(view2);
        }

        view2InitPos = view2.getTranslationX();

        if (isInfiniteScrolling && pages.size() == 2) {
            justifyAnim = null;
            return;
        }

        if (currentPage > 0) {
            View view = pages.get(currentPage - 1);
            view1 = view;
            addView(view1);
            view1.setTranslationX(-width);
            view1InitPos = -width;
        } else if (isInfiniteScrolling) {
            View view = pages.get(pages.size() - 1);
            view1 = view;
            addView(view1);
            view1.setTranslationX(-width);
            view1InitPos = -width;
        } else {
            view1 = null;
        }

        justifyAnim = null;

        if (onPositionChangedListener != null) {
            onPositionChangedListener.onRelease();
        }
    }

    /**
     * Slides view2 to -width and view3 in to 0; view1 stays off to the left and is detached in
     * postForwardScrollTasks.
     */
    private void justifyPageForward() {
        justifyAnim = ValueAnimator.ofFloat(dragDistance, -width);
        justifyAnim.setDuration(PAGE_JUSTIFY_DURATION);
        justifyAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                view2.setTranslationX(val);
                view3.setTranslationX(val + width);
                refreshPageIndicator();
            }
        });

        justifyAnim.start();
        justifyAnim.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                postForwardScrollTasks();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Rotates the slots one step forward, also at the end of each auto-advance. The page that was
     * on the left is detached; view2 becomes view1 and view3 becomes view2. The page after the new
     * current one, or page 0 when wrapping, is attached at +width as view3.
     */
    private void postForwardScrollTasks() {
        if (currentPage + 1 < pages.size()) {
            currentPage++;
        } else if (isInfiniteScrolling) {
            currentPage = 0;
        }

        if (view1 != null)
            removeView(view1);
        view1 = view2;
        view1InitPos = view1.getTranslationX();
        // With two infinite pages, the page that just left is also the next page, so it is
        // detached here; addView below would reject a view that still has a parent.
        if (isInfiniteScrolling && pages.size() == 2) {
            removeView(view1);
            view1 = null;
        }

        view2 = view3;
        view2InitPos = view2.getTranslationX();
        if (pages.size() > currentPage + 1) {
            view3 = pages.get(currentPage + 1);
            addView(view3);
            view3.setTranslationX(width);
            view3InitPos = width;
        } else if (isInfiniteScrolling) {
            view3 = pages.get(0);
            addView(view3);
            view3.setTranslationX(width);
            view3InitPos = width;
        } else {
            view3 = null;
        }

        justifyAnim = null;

        if (onPositionChangedListener != null) {
            onPositionChangedListener.onRelease();
        }
    }

    /**
     * Springs every slot back to its rest offset (-width, 0, +width); currentPage and the slot
     * assignments stay the same.
     */
    private void justifyPageInPlace() {
        justifyAnim = ValueAnimator.ofFloat(dragDistance, 0);
        justifyAnim.setDuration(PAGE_JUSTIFY_DURATION);

        justifyAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                view2.setTranslationX(val);
                if (view1 != null)
                    view1.setTranslationX(val - width);
                if (view3 != null)
                    view3.setTranslationX(val + width);
                refreshPageIndicator();
            }
        });

        justifyAnim.start();
        justifyAnim.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                justifyAnim = null;
                if (onPositionChangedListener != null) {
                    onPositionChangedListener.onRelease();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    public void setPageIndicator(PageIndicatorView pageIndicatorView) {
        this.pageIndicatorView = pageIndicatorView;
    }

    @Override
    public void removeEventsOverLimit() {
        TouchEvent.removeEventsOverLimit(touchEvents);
    }

    public void setOnScrollListener(CustomCarousel.OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    public void setOnPositionChangedListener(CustomCarousel.OnPositionChangedListener onPositionChangedListener) {
        this.onPositionChangedListener = onPositionChangedListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getWidth() != width) {
            height = 0;
            width = getWidth();
            halfWidth = width / 2.0f;
            removeAllViews();
            pages.clear();
            currentPage = 0;
            autoscrollHandler.removeCallbacksAndMessages(null);
            createPages(pagesData);
            positionInitialPages();
            refreshPageIndicator();
            if (isAutoScroll)
                scheduleAutoScrollAnim();
        }
    }

    /**
     * Re-applies the text font and re-measures every page starting from height 0, so the carousel
     * can shrink as well as grow, then posts the new height.
     */
    public void onConfigurationChanged() {
        height = 0;
        for (View page : pages) {
            TextView textView = (TextView) page.findViewById(R.id.carousel_text);
            TDFont.setFont(textView, TDFonts.mediumFont());
            measurePage(page);
        }
        setLayouParams();
    }

    /**
     * Rubber-band curve in dp: 30 × (1 − 1/(0.95 × val/30 + 1)). It starts with slope 0.95 and
     * approaches but never reaches 30, e.g. val 30 gives about 14.6 and val 300 about 27.1.
     */
    private float calcResistance(float val) {
        float gMaxRubberHeight = 30;
        double uk = 0.95;
        return (float) ((gMaxRubberHeight) *
                (1 - 1 / (((val * uk) / gMaxRubberHeight) + 1.0f)));
    }

}
