package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardafen.members.sdk.R;

/**
 * Blurred copy of the bottom strip of the home screen's top card image, as tall as
 * gardafen_title_bar_blur_start_margin. While the card scrolls under the title bar the controller
 * slides it up and raises the blur level; the companion image view, which takes over once the card
 * has left the screen, gets the strip at the maximum level.
 */
public final class BlurredTitleBarView extends ImageView {

    /**
     * The strip is blurred at 1/DOWNSCALE of its size and stretched back, which also softens it.
     */
    private static final int DOWNSCALE = 4;

    private ImageView source;
    private ImageView companionImageView;
    private int maxBlurLevel;
    private int blurLevel = -1;

    // strip of the source at the reduced size, and the size of the source it was taken from
    private Bitmap strip;
    private int stripSourceWidth;
    private int stripSourceHeight;

    public BlurredTitleBarView(Context context) {
        super(context);

        int stripHeight = context.getResources().getDimensionPixelSize(R.dimen.gardafen_title_bar_blur_start_margin);
        int navBarHeight = context.getResources().getDimensionPixelSize(R.dimen.gardafen_navigation_bar_height);
        float density = context.getResources().getDisplayMetrics().density;
        // The controller raises the level by one for every 3 dp the card's bottom passes the blur
        // start margin, and the bottom stops a nav bar below the top. For example, 120 dp and
        // 56 dp give (120 - 56) / 3 = 21 levels, passed in as 0 to 20.
        maxBlurLevel = Math.max(0, (int) Math.floor((stripHeight - navBarHeight) / density / 3) - 1);

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, stripHeight));
        setScaleType(ScaleType.FIT_XY);
        setVisibility(INVISIBLE);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * The image view whose bottom strip is blurred. It is read when a level is set, once it has
     * been laid out.
     */
    public void setSource(ImageView source) {
        this.source = source;
        strip = null;
        blurLevel = -1;
    }

    public void setCompanionImageView(ImageView companionImageView) {
        this.companionImageView = companionImageView;
        updateCompanion();
    }

    public int getMaxBlurLevel() {
        return maxBlurLevel;
    }

    /**
     * Shows the strip blurred at this level, from 0 (sharp) to getMaxBlurLevel(); other values are
     * clamped.
     */
    public void setBlurLevel(int level) {
        level = Math.max(0, Math.min(maxBlurLevel, level));

        // A new layout of the source (another width, another image height) needs a new strip.
        boolean stripChanged = captureStripIfNeeded();
        if (strip == null || (level == blurLevel && !stripChanged)) {
            return;
        }
        blurLevel = level;
        setImageBitmap(blur(strip, level));

        if (stripChanged) {
            updateCompanion();
        }
    }

    private void updateCompanion() {
        if (companionImageView == null) {
            return;
        }
        captureStripIfNeeded();
        if (strip != null) {
            companionImageView.setImageBitmap(blur(strip, maxBlurLevel));
        }
    }

    /**
     * Returns true when a new strip was taken.
     */
    private boolean captureStripIfNeeded() {
        if (source == null || source.getWidth() == 0 || source.getHeight() == 0) {
            return false;
        }
        if (strip != null && stripSourceWidth == source.getWidth() && stripSourceHeight == source.getHeight()) {
            return false;
        }

        int stripHeight = Math.min(getLayoutParams().height, source.getHeight());
        int width = Math.max(1, source.getWidth() / DOWNSCALE);
        int height = Math.max(1, stripHeight / DOWNSCALE);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale((float) width / source.getWidth(), (float) height / stripHeight);
        // Only the bottom stripHeight pixels of the source land on the bitmap.
        canvas.translate(0, stripHeight - source.getHeight());
        source.draw(canvas);

        strip = bitmap;
        stripSourceWidth = source.getWidth();
        stripSourceHeight = source.getHeight();
        return true;
    }

    /**
     * Two passes of a box blur of the given radius, in reduced pixels, which come close to a
     * Gaussian blur. Radius 0 returns a copy.
     */
    private static Bitmap blur(Bitmap input, int radius) {
        int width = input.getWidth();
        int height = input.getHeight();
        int[] pixels = new int[width * height];
        input.getPixels(pixels, 0, width, 0, 0, width, height);

        if (radius > 0) {
            int[] buffer = new int[pixels.length];
            for (int pass = 0; pass < 2; pass++) {
                boxBlur(pixels, buffer, width, height, radius, true);
                boxBlur(buffer, pixels, width, height, radius, false);
            }
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    /**
     * Averages each pixel with radius neighbours on both sides along rows (horizontal) or columns,
     * repeating the edge pixels beyond the bitmap.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = radius * 2 + 1;

        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int a = 0, r = 0, g = 0, b = 0;

            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24; r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
            }

            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                int leaving = in[start + clamp(i - radius, length) * step];
                int entering = in[start + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
                g += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
                b += (entering & 0xFF) - (leaving & 0xFF);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
