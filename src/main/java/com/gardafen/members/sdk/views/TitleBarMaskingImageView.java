package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;

/**
 * Navigation-bar-high strip over the home screen's top card that shows the part of the card image
 * now under the title bar, cut to the title bar mask (MainActivity.titleBarMask). Its container
 * keeps it pinned to the top of the visible area, and redraw(scrollY) moves the image window
 * along with the scroll position.
 */
public final class TitleBarMaskingImageView extends ImageView {

    private Bitmap bitmap;
    private int scrollY;
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public TitleBarMaskingImageView(Context context) {
        super(context);

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.gardafen_navigation_bar_height)));
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * The card image as drawn on screen, top-left aligned with the card; null shows nothing.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    /**
     * Shows the strip of the image that starts scrollY pixels below its top.
     */
    public void redraw(int scrollY) {
        this.scrollY = scrollY;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (bitmap == null || bitmap.isRecycled() || width == 0 || height == 0) {
            return;
        }

        // The bitmap may have been taken at another width; its rows are scaled the same way. For
        // example, a 540 px bitmap on a 1080 px view reads rows scrollY / 2 to (scrollY + 168) / 2.
        float scale = (float) bitmap.getWidth() / width;
        int top = Math.round(scrollY * scale);
        int bottom = Math.min(bitmap.getHeight(), Math.round((scrollY + height) * scale));
        if (bottom <= top) {
            return;
        }
        srcRect.set(0, top, bitmap.getWidth(), bottom);
        dstRect.set(0, 0, width, Math.round((bottom - top) / scale));

        Bitmap mask = (getContext() instanceof MainActivity) ? ((MainActivity) getContext()).titleBarMask : null;
        if (mask == null || mask.isRecycled()) {
            canvas.drawBitmap(bitmap, srcRect, dstRect, imagePaint);
            return;
        }

        // Draw the image on its own layer, then keep it only where the mask is opaque.
        int layer = canvas.saveLayer(0, 0, width, height, null);
        canvas.drawBitmap(bitmap, srcRect, dstRect, imagePaint);
        dstRect.set(0, 0, width, height);
        canvas.drawBitmap(mask, null, dstRect, maskPaint);
        canvas.restoreToCount(layer);
    }
}
