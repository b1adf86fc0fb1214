package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.TransitionView;

/**
 * RelativeLayout that works with pictures of screen content, in two roles:
 * <ul>
 * <li>As a background: with a content source set (the side menu's background), it draws the
 * source view as it is on screen behind its children, softened and dimmed, aligned with where the
 * source really is, so the menu seems to lie over the screen. The picture is taken again on the
 * next draw after needsRedraw is set, for example after the screen scrolled.</li>
 * <li>As content for a renderer (the PIN screen placeholder): setContentRendererView hands a
 * picture of this layout and its children to a TransitionView, which shows it during the PIN
 * transition.</li>
 * </ul>
 */
public class ContentRelativeLayout extends RelativeLayout {

    /**
     * Supplies the view whose picture is drawn behind the children; it may change over time.
     */
    public interface ContentSource {
        View getContentView();
    }

    // The background picture is taken at 1/BACKGROUND_DOWNSCALE size and stretched back, which
    // softens it.
    private static final int BACKGROUND_DOWNSCALE = 8;
    private static final int BACKGROUND_DIM_COLOR = 0xB3000000;

    /**
     * Set to have the next draw take a new picture of the content.
     */
    public boolean needsRedraw = true;

    private ContentSource contentSource;
    private Bitmap contentBitmap;
    // where the source was on screen when its picture was taken
    private final int[] contentLocation = new int[2];
    private final int[] ownLocation = new int[2];
    private final Rect dstRect = new Rect();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private TransitionView contentRendererView;
    private MainActivity mainActivity;

    public ContentRelativeLayout(Context context) {
        super(context);
        init();
    }

    public ContentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContentRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // ViewGroups skip onDraw unless told otherwise.
        setWillNotDraw(false);
    }

    public void setContentSource(ContentSource contentSource) {
        this.contentSource = contentSource;
        needsRedraw = true;
        invalidate();
    }

    /**
     * Hands a picture of this layout to the renderer, now or as soon as the layout has a size.
     * The picture is renewed on later draws that follow needsRedraw, for as long as the renderer
     * is the activity's current transition view.
     */
    public void setContentRendererView(TransitionView rendererView, MainActivity mainActivity) {
        this.contentRendererView = rendererView;
        this.mainActivity = mainActivity;
        post(new Runnable() {
            @Override
            public void run() {
                renderContentForRenderer();
            }
        });
    }

    private void renderContentForRenderer() {
        if (contentRendererView == null) {
            return;
        }
        // A renderer the activity has removed gets no more pictures.
        if (mainActivity != null && mainActivity.transitionView != contentRendererView) {
            contentRendererView = null;
            mainActivity = null;
            return;
        }
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The picture is of the layout itself and its children, not of the background it borrows.
        ContentSource source = contentSource;
        contentSource = null;
        needsRedraw = false;
        draw(canvas);
        contentSource = source;

        getLocationOnScreen(ownLocation);
        contentRendererView.setContentBitmap(bitmap, new Rect(ownLocation[0], ownLocation[1],
                ownLocation[0] + getWidth(), ownLocation[1] + getHeight()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (contentSource != null) {
            View source = contentSource.getContentView();
            if (source != null && source.getWidth() > 0 && source.getHeight() > 0) {
                if (needsRedraw || contentBitmap == null) {
                    captureSource(source);
                }
                // Drawn where the source is, so the picture stays in place while this layout
                // slides. For example, with the source at x 0 and this layout at x -200, the
                // picture is drawn 200 px to the right.
                getLocationOnScreen(ownLocation);
                int left = contentLocation[0] - ownLocation[0];
                int top = contentLocation[1] - ownLocation[1];
                dstRect.set(left, top, left + source.getWidth(), top + source.getHeight());
                canvas.drawBitmap(contentBitmap, null, dstRect, bitmapPaint);
                canvas.drawColor(BACKGROUND_DIM_COLOR);
            }
        }

        if (needsRedraw && contentRendererView != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    renderContentForRenderer();
                }
            });
        }
        needsRedraw = false;
    }

    /**
     * Takes a reduced picture of the visible part of the source, scrolled as it is on screen.
     */
    private void captureSource(View source) {
        int width = Math.max(1, source.getWidth() / BACKGROUND_DOWNSCALE);
        int height = Math.max(1, source.getHeight() / BACKGROUND_DOWNSCALE);
        if (contentBitmap == null || contentBitmap.getWidth() != width || contentBitmap.getHeight() != height) {
            contentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        contentBitmap.eraseColor(0);
        Canvas canvas = new Canvas(contentBitmap);
        canvas.scale((float) width / source.getWidth(), (float) height / source.getHeight());
        // A view's own scroll is applied by its parent when it draws it, so it is applied here.
        canvas.translate(-source.getScrollX(), -source.getScrollY());
        source.draw(canvas);
        source.getLocationOnScreen(contentLocation);
    }
}
