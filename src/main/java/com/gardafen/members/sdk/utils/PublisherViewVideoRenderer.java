package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.gardafen.members.sdk.R;
import com.opentok.android.BaseVideoCapturer;
import com.opentok.android.BaseVideoRenderer;

import java.nio.ByteBuffer;

/**
 * Renderer of the member's own camera in a video visit: a round preview that the controller pins
 * to a corner by translation. It first appears small at revealStartLocation (the launch button's
 * spinner) and, once the camera delivers video, grows into the bottom-right corner; at that moment
 * the hide runnable runs (the controller then hides the spinner and reveals the room). The
 * member can drag it; on release it settles against the nearer side edge. It also keeps whether
 * the controller's buttons around it are hidden.
 */
public final class PublisherViewVideoRenderer extends BaseVideoRenderer {

    private static final int VIEW_SIZE_DP = 150;
    private static final int REVEAL_DURATION = 500;
    private static final int HIDE_DURATION = 400;
    private static final int SETTLE_DURATION = 250;
    // The reveal starts without video when no frame arrives in this time.
    private static final int REVEAL_TIMEOUT = 2000;

    /**
     * On-screen point the preview grows from; {0, 0} starts it in its corner.
     */
    public float[] revealStartLocation = new float[]{0, 0};

    /**
     * Runs on the UI thread when the member starts dragging the preview.
     */
    public Runnable onStartDraggingEvent;

    private final Runnable onHideRunnable;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PreviewView view;
    private final int viewSize;
    private boolean controlButtonsHidden;
    private boolean revealed;
    private boolean paused;
    private boolean videoEnabled = true;
    private boolean fitVideo;

    // Latest frame as a bitmap, guarded by frameLock; written on the capturer's thread.
    private final Object frameLock = new Object();
    private Bitmap frameBitmap;
    private int frameRotation;
    private boolean frameMirrored;

    public PublisherViewVideoRenderer(Context context, Runnable onHideRunnable) {
        this.onHideRunnable = onHideRunnable;
        this.viewSize = Math.round(VIEW_SIZE_DP * context.getResources().getDisplayMetrics().density);
        this.view = new PreviewView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(viewSize, viewSize));
    }

    /**
     * Diameter of the preview in pixels.
     */
    public int getViewSize() {
        return viewSize;
    }

    public boolean areControlButtonsHidden() {
        return controlButtonsHidden;
    }

    public void setControlButtonsHidden(boolean hidden) {
        this.controlButtonsHidden = hidden;
    }

    /**
     * Shrinks the preview away at the end of a visit.
     */
    public void hideView() {
        view.animate().cancel();
        view.animate().scaleX(0f).scaleY(0f).alpha(0f)
                .setDuration(HIDE_DURATION)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    // region BaseVideoRenderer

    @Override
    public void onFrame(Frame frame) {
        if (paused || frame == null) {
            return;
        }
        Bitmap bitmap = toBitmap(frame, viewSize);
        if (bitmap == null) {
            return;
        }
        synchronized (frameLock) {
            frameBitmap = bitmap;
            frameRotation = frame.getRotation();
            frameMirrored = frame.isMirroredX();
        }
        view.postInvalidate();
        if (!revealed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reveal();
                }
            });
        }
    }

    @Override
    public void setStyle(String key, String value) {
        if (STYLE_VIDEO_SCALE.equals(key)) {
            fitVideo = STYLE_VIDEO_FIT.equals(value);
            view.postInvalidate();
        }
    }

    @Override
    public void onVideoPropertiesChanged(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
        view.postInvalidate();
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onPause() {
        paused = true;
    }

    @Override
    public void onResume() {
        paused = false;
    }

    // endregion BaseVideoRenderer

    // region Reveal

    /**
     * Puts the small preview on the start point; called once the view is in its container.
     */
    private void placeAtStart() {
        View parent = (View) view.getParent();
        if (parent == null) {
            return;
        }
        float startScale = view.getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size) / (float) viewSize;
        view.setScaleX(startScale);
        view.setScaleY(startScale);

        if (revealStartLocation == null || (revealStartLocation[0] == 0 && revealStartLocation[1] == 0)) {
            view.setTranslationX(parent.getWidth() - viewSize);
            view.setTranslationY(parent.getHeight() - viewSize);
        } else {
            int[] parentLocation = new int[2];
            parent.getLocationOnScreen(parentLocation);
            view.setTranslationX(revealStartLocation[0] - parentLocation[0] - viewSize / 2f);
            view.setTranslationY(revealStartLocation[1] - parentLocation[1] - viewSize / 2f);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reveal();
            }
        }, REVEAL_TIMEOUT);
    }

    private void reveal() {
        if (revealed) {
            return;
        }
        View parent = (View) view.getParent();
        if (parent == null) {
            return;
        }
        revealed = true;

        view.animate().cancel();
        view.animate().translationX(parent.getWidth() - viewSize).translationY(parent.getHeight() - viewSize)
                .scaleX(1f).scaleY(1f)
                .setDuration(REVEAL_DURATION)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        if (onHideRunnable != null) {
            onHideRunnable.run();
        }
    }

    // endregion Reveal

    /**
     * Converts a frame to an upright-agnostic bitmap (rotation and mirroring are applied when
     * drawing), sampling every n-th pixel so the short side is about targetSize.
     */
    private static Bitmap toBitmap(Frame frame, int targetSize) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        ByteBuffer buffer = frame.getBuffer();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);

        int step = Math.max(1, Math.min(width, height) / Math.max(1, targetSize));
        int outWidth = width / step;
        int outHeight = height / step;
        int[] pixels = new int[outWidth * outHeight];

        if (frame.getFormat() == BaseVideoCapturer.ARGB) {
            if (data.length < width * height * 4) {
                return null;
            }
            for (int y = 0; y < outHeight; y++) {
                for (int x = 0; x < outWidth; x++) {
                    int i = ((y * step) * width + x * step) * 4;
                    pixels[y * outWidth + x] = ((data[i] & 0xFF) << 24) | ((data[i + 1] & 0xFF) << 16)
                            | ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
                }
            }
        } else {
            // NV21: a full-size Y plane followed by interleaved V and U at half resolution.
            if (data.length < width * height * 3 / 2) {
                return null;
            }
            int frameSize = width * height;
            for (int y = 0; y < outHeight; y++) {
                int sy = y * step;
                for (int x = 0; x < outWidth; x++) {
                    int sx = x * step;
                    int luma = data[sy * width + sx] & 0xFF;
                    int uvIndex = frameSize + (sy >> 1) * width + (sx & ~1);
                    int v = (data[uvIndex] & 0xFF) - 128;
                    int u = (data[uvIndex + 1] & 0xFF) - 128;
                    int r = clampColor(luma + 1.402f * v);
                    int g = clampColor(luma - 0.344f * u - 0.714f * v);
                    int b = clampColor(luma + 1.772f * u);
                    pixels[y * outWidth + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
            }
        }
        return Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
    }

    private static int clampColor(float value) {
        return value < 0 ? 0 : (value > 255 ? 255 : (int) value);
    }

    /**
     * The round preview. It draws the latest frame cropped to a circle (or fitted inside it), or a
     * dark circle while there is no video.
     */
    private final class PreviewView extends View {

        private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clipPath = new Path();
        private final Matrix matrix = new Matrix();
        private final int touchSlop;

        private float downRawX, downRawY, downTranslationX, downTranslationY;
        private boolean dragging;

        PreviewView(Context context) {
            super(context);
            emptyPaint.setColor(0xFF333333);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (!revealed) {
                // The container has its size once it is laid out.
                post(new Runnable() {
                    @Override
                    public void run() {
                        placeAtStart();
                    }
                });
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float radius = Math.min(getWidth(), getHeight()) / 2f;
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;

            Bitmap bitmap;
            int rotation;
            boolean mirrored;
            synchronized (frameLock) {
                bitmap = frameBitmap;
                rotation = frameRotation;
                mirrored = frameMirrored;
            }

            canvas.drawCircle(centerX, centerY, radius, emptyPaint);
            if (bitmap == null || !videoEnabled) {
                return;
            }

            // Upright size of the frame after rotation.
            boolean sideways = rotation % 180 != 0;
            float frameWidth = sideways ? bitmap.getHeight() : bitmap.getWidth();
            float frameHeight = sideways ? bitmap.getWidth() : bitmap.getHeight();
            float scale = fitVideo ? Math.min(getWidth() / frameWidth, getHeight() / frameHeight)
                    : Math.max(getWidth() / frameWidth, getHeight() / frameHeight);

            matrix.reset();
            matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
            matrix.postRotate(rotation);
            if (mirrored) {
                matrix.postScale(-1f, 1f);
            }
            matrix.postScale(scale, scale);
            matrix.postTranslate(centerX, centerY);

            clipPath.reset();
            clipPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
            int saved = canvas.save();
            canvas.clipPath(clipPath);
            canvas.drawBitmap(bitmap, matrix, framePaint);
            canvas.restoreToCount(saved);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            View parent = (View) getParent();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    downTranslationX = getTranslationX();
                    downTranslationY = getTranslationY();
                    dragging = false;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                        animate().cancel();
                        // Scrolling containers above must not take the drag over.
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        if (onStartDraggingEvent != null) {
                            onStartDraggingEvent.run();
                        }
                    }
                    if (dragging && parent != null) {
                        setTranslationX(clamp(downTranslationX + dx, 0, parent.getWidth() - viewSize));
                        setTranslationY(clamp(downTranslationY + dy, 0, parent.getHeight() - viewSize));
                    }
                    return true;

                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        performClick();
                    } else if (parent != null) {
                        // Settle against the nearer side edge, keeping the height.
                        float targetX = getTranslationX() + viewSize / 2f < parent.getWidth() / 2f ? 0 : parent.getWidth() - viewSize;
                        animate().translationX(targetX).setDuration(SETTLE_DURATION)
                                .setInterpolator(new DecelerateInterpolator()).start();
                    }
                    dragging = false;
                    return true;

                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    return true;

                default:
                    return true;
            }
        }

        private float clamp(float value, float min, float max) {
            return Math.max(min, Math.min(Math.max(min, max), value));
        }
    }
}
