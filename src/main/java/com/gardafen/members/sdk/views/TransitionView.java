package com.gardafen.members.sdk.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * OpenGL transition from the PIN screen logo to the PIN prompt. It starts with the logo exactly
 * where the activity's logo image is; the logo then grows and fades while the prompt (the picture
 * the PIN placeholder hands over through setContentBitmap) shows through its shape and finally
 * fills the view. Then, as at the end of the plain fade, the activity reveals the prompt below,
 * and this view is removed once that reveal is done. Without a picture of the prompt only the
 * logo animates.
 */
public final class TransitionView extends GLTextureView {

    private static final long DURATION = MainActivity.PIN_SCREEN_ANIM_DURATION;
    // how many times its size the logo has grown at the end
    private static final float LOGO_END_SCALE = 30f;

    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "uniform vec2 uViewSize;\n" +
            "varying vec2 vPos;\n" +
            "void main() {\n" +
            "  gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "  vPos = vec2((aPosition.x + 1.0) * 0.5 * uViewSize.x, (1.0 - aPosition.y) * 0.5 * uViewSize.y);\n" +
            "}\n";

    // Textures hold premultiplied colors; the logo is drawn over the prompt, which shows where
    // the logo is opaque or, towards the end, everywhere (uFill).
    private static final String FRAGMENT_SHADER =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "varying vec2 vPos;\n" +
            "uniform sampler2D uLogo;\n" +
            "uniform sampler2D uContent;\n" +
            "uniform vec4 uLogoRect;\n" +
            "uniform vec4 uContentRect;\n" +
            "uniform float uLogoAlpha;\n" +
            "uniform float uFill;\n" +
            "uniform float uHasLogo;\n" +
            "uniform float uHasContent;\n" +
            "vec4 sampleRect(sampler2D tex, vec4 r) {\n" +
            "  vec2 uv = (vPos - r.xy) / (r.zw - r.xy);\n" +
            "  if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) return vec4(0.0);\n" +
            "  return texture2D(tex, uv);\n" +
            "}\n" +
            "void main() {\n" +
            "  vec4 logo = sampleRect(uLogo, uLogoRect) * uHasLogo;\n" +
            "  vec4 content = sampleRect(uContent, uContentRect) * uHasContent;\n" +
            "  vec4 shownContent = content * max(logo.a, uFill);\n" +
            "  vec4 shownLogo = logo * uLogoAlpha;\n" +
            "  gl_FragColor = shownLogo + shownContent * (1.0 - shownLogo.a);\n" +
            "}\n";

    private final MainActivity mainActivity;
    private final Bitmap logoBitmap;

    // Set on the UI thread, read on the render thread.
    private final Object lock = new Object();
    private final RectF logoRect = new RectF();
    private Bitmap contentBitmap;
    private final RectF contentRect = new RectF();
    private boolean contentChanged;

    // Render thread state
    private int program;
    private int logoTexture;
    private int contentTexture;
    private boolean hasContentTexture;
    private FloatBuffer quad;
    private long startTime = -1;
    private final AtomicBoolean finished = new AtomicBoolean(false);

    public TransitionView(MainActivity mainActivity, String logoResourceName) {
        super(mainActivity);
        this.mainActivity = mainActivity;
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        int logoId = getResources().getIdentifier(logoResourceName, "drawable", mainActivity.getPackageName());
        logoBitmap = logoId != 0 ? drawableToBitmap(getResources().getDrawable(logoId)) : null;
    }

    /**
     * The picture of the PIN prompt and where it is on screen. It may come before or after the
     * transition has started.
     */
    public void setContentBitmap(Bitmap bitmap, Rect screenRect) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        synchronized (lock) {
            contentBitmap = bitmap;
            contentRect.set(screenRect.left - location[0], screenRect.top - location[1],
                    screenRect.right - location[0], screenRect.bottom - location[1]);
            contentChanged = true;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without a hardware-accelerated window the surface never comes, and no frame is drawn;
        // the prompt is then revealed after a while all the same.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finished.compareAndSet(false, true)) {
                    mainActivity.pinScreenGardafenLogo.setAlpha(0f);
                    onTransitionFinished();
                }
            }
        }, DURATION * 4);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        findLogoRect();
        super.onSurfaceTextureAvailable(surfaceTexture, width, height);
    }

    /**
     * Where the activity's logo image draws the logo, relative to this view.
     */
    private void findLogoRect() {
        ImageView logoView = mainActivity.pinScreenGardafenLogo;
        if (logoView == null || logoView.getDrawable() == null) {
            return;
        }
        Drawable drawable = logoView.getDrawable();
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Matrix imageMatrix = new Matrix(logoView.getImageMatrix());
        imageMatrix.mapRect(rect);

        int[] logoLocation = new int[2];
        int[] ownLocation = new int[2];
        logoView.getLocationOnScreen(logoLocation);
        getLocationOnScreen(ownLocation);
        rect.offset(logoLocation[0] - ownLocation[0] + logoView.getPaddingLeft(),
                logoLocation[1] - ownLocation[1] + logoView.getPaddingTop());
        synchronized (lock) {
            logoRect.set(rect);
        }
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    // region Render thread

    @Override
    protected void prepareGL() {
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);

        float[] vertices = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
        quad = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(vertices).position(0);

        int[] textures = new int[2];
        GLES20.glGenTextures(2, textures, 0);
        logoTexture = textures[0];
        contentTexture = textures[1];
        if (logoBitmap != null) {
            uploadTexture(logoTexture, logoBitmap);
        }
    }

    @Override
    void drawGLContent() {
        long now = SystemClock.uptimeMillis();
        if (startTime < 0) {
            startTime = now;
            // From the first frame on the logo is drawn here, so the image below is cleared, as
            // the plain fade leaves it at the end.
            post(new Runnable() {
                @Override
                public void run() {
                    mainActivity.pinScreenGardafenLogo.setAlpha(0f);
                }
            });
        }
        float t = Math.min(1f, (now - startTime) / (float) DURATION);

        RectF logo = new RectF();
        RectF content = new RectF();
        synchronized (lock) {
            logo.set(logoRect);
            content.set(contentRect);
            if (contentChanged && contentBitmap != null) {
                uploadTexture(contentTexture, contentBitmap);
                hasContentTexture = true;
                contentChanged = false;
            }
        }

        // The logo grows about its center ever faster (t cubed) and fades as it grows.
        float scale = 1f + (LOGO_END_SCALE - 1f) * t * t * t;
        float halfWidth = logo.width() * scale / 2f;
        float halfHeight = logo.height() * scale / 2f;
        float logoAlpha = 1f - t * t;
        // The prompt fills the whole view over the last 40 percent.
        float fill = t < 0.6f ? 0f : (t - 0.6f) / 0.4f;

        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);

        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uViewSize"), width, height);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uLogoRect"),
                logo.centerX() - halfWidth, logo.centerY() - halfHeight, logo.centerX() + halfWidth, logo.centerY() + halfHeight);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uContentRect"), content.left, content.top, content.right, content.bottom);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uLogoAlpha"), logoAlpha);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uFill"), fill);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uHasLogo"), logoBitmap != null && !logo.isEmpty() ? 1f : 0f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uHasContent"), hasContentTexture && !content.isEmpty() ? 1f : 0f);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, logoTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uLogo"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, contentTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uContent"), 1);

        int position = GLES20.glGetAttribLocation(program, "aPosition");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);

        if (t >= 1f && finished.compareAndSet(false, true)) {
            post(new Runnable() {
                @Override
                public void run() {
                    onTransitionFinished();
                }
            });
        }
    }

    @Override
    protected void cleanUp() {
        GLES20.glDeleteTextures(2, new int[]{logoTexture, contentTexture}, 0);
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
    }

    private static void uploadTexture(int texture, Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders it needs.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    // endregion Render thread

    /**
     * As at the end of the plain logo fade: the prompt is revealed below this view, which stays
     * on top, showing the same prompt, until the reveal is done.
     */
    private void onTransitionFinished() {
        if (mainActivity.transitionView != this || getParent() == null) {
            return;
        }
        mainActivity.pinPromptRevealAnimation();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getParent() != null) {
                    mainActivity.removeTransitionView();
                }
            }
        }, MainActivity.PIN_SCREEN_ANIM_DURATION);
    }
}
