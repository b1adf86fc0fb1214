/*
 * Shows a bitmap fetched over HTTP with Glide, either clipped to a circle through a BitmapShader
 * or drawn through a scale-and-translate matrix, or else a filled circle with centered text. It is
 * built from XML attributes or from a form Field whose text gives the size in dp and whose params
 * choose alignment, shape and edge-to-edge stretching. A finished load stores the bitmap in the
 * shared image field, displayImage rebuilds the shader or matrix from width, height and size, and
 * the inner CircleImageView reads those same fields in onDraw. For edge-to-edge fields the image
 * is shown only once the layout listener has resized the view.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

public final class WebImageView extends FrameLayout implements FieldValueHandler {
    public boolean doesHaveBorder = false;
    public boolean contentModeCenter;
    boolean isCircleShape;
    /**
     * Set once a URL load succeeds; setImageMatrix then changes the portrait and landscape offsets
     * so the image is anchored to an edge rather than center-cropped.
     */
    boolean imageLoadedWithUrl;
    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Bitmap image;
    protected Matrix matrix = new Matrix();
    protected Context context;
    protected int width;
    protected int height;
    /**
     * Smaller of width and height in pixels, set by setSize; it is the circle's diameter and the
     * square that non-edge-to-edge scaling fits.
     */
    protected float size;
    protected TDProgressSpinner spinner;
    protected String text = "";
    private CircleImageView imageView;
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint insidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected ImageLoadingListener listener;
    /**
     * Becomes true after the edge-to-edge listener has applied params sized to the measured width;
     * until then loaded images are stored but not displayed for such fields.
     */
    private boolean layoutSet;
    private Field field;
    private LinearLayout.LayoutParams layoutParams;
    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isCircleShape = true;
        init(context);

        try {
            // Only explicit dimensions give positive pixel values here; match_parent and
            // wrap_content come back as their negative layout constants.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, new int[] { android.R.attr.layout_width, android.R.attr.layout_height }, 0, 0);

            width = a.getLayoutDimension(0, 0);
            height = a.getLayoutDimension(1, 0);

            setSize();
        }
        catch (Exception ignored) { }
    }

    public WebImageView(MainActivity context, Field field) {
        super(context);
        this.field = field;
        // Back-reference so code holding the Field can reach this view.
        field.view = this;
        init(context);

        float dp = getResources().getDisplayMetrics().density;

        try {
            // field text holds the size in dp as "{width,height}"
            String[] dim = field.text.replace("{", "").replace("}", "").split(",");
            // Example: "{120,80}" at density 2 gives 240 by 160 pixels; a malformed string leaves
            // both at 0.
            width = Math.round(Integer.parseInt(dim[0]) * dp);
            height = Math.round(Integer.parseInt(dim[1]) * dp);
            setSize();
        }
        catch (Exception ignored) { }

        int margin = 0;

        int stdMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        if (field.params.contains("TDFieldOptionEdgeToEdge")) {
            // Height 0 is a placeholder; the listener below replaces both dimensions once the real
            // width is known.
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);

            addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Once the measured size is applied, only a change of width needs new params.
                    if (layoutSet && v.getWidth() == width) return;

                    // Ratio is taken from the previous size before width is overwritten; for 600
                    // by 300 it is 2, so a measured width of 1000 gives height 500.
                    float ratio = (float) width / height;

                    width = v.getWidth();
                    height = Math.round(width / ratio);

                    layoutParams.width = width;
                    layoutParams.height = height;

                    // Applying params is deferred rather than done inside the layout callback, and
                    // layoutSet is set only when that deferred step runs.
                    context.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            setLayoutParams(layoutParams);
                            layoutSet = true;
                            // an image that arrived before layoutSet was not drawn
                            displayImage();
                        }
                    });

                    // in case image already loaded
                    displayImage();
                }
             });
        }
        else {
            layoutParams = new LinearLayout.LayoutParams(width, height);
            // The standard margin is added only for fixed-size fields; edge-to-edge fields use the
            // padding alone.
            margin = stdMargin;
        }

        if (field.params.contains("TDFieldOptionLeft")) {
            layoutParams.leftMargin = margin + Math.round(field.padding.left * dp);
            layoutParams.gravity = Gravity.LEFT;
        }
        else if (field.params.contains("TDFieldOptionRight")) {
            layoutParams.rightMargin = margin + Math.round(field.padding.right * dp);
            layoutParams.gravity = Gravity.RIGHT;
        }
        else {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        }

        // Padding is in dp and scaled by density, while field.topMargin is added as-is.
        layoutParams.topMargin = Math.round(field.padding.top * dp) + field.topMargin;
        layoutParams.bottomMargin = Math.round(field.padding.bottom * dp);

        setLayoutParams(layoutParams);

        // The XML constructor always uses a circle; a field-built view uses one only with this
        // option.
        if (field.params.contains("TDFieldOptionIsCircleShape")) isCircleShape = true;

        if (!field.image.isEmpty()) loadImageWithUrl(field.image, field.params.contains("TDFieldOptionIsPublicUrl"));
    }

    private void init(Context context) {
        this.context = context;

        // The inner view draws from this object's image, paints, matrix and size.
        imageView = new CircleImageView(context);

        addView(imageView);

        spinner = new TDProgressSpinner(context);
        spinner.setAlpha(0.5f);

        int size = getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);

        LayoutParams l = new LayoutParams(size, size);
        l.gravity = Gravity.CENTER;

        addView(spinner, l);

        spinner.setVisibility(GONE);
    }

    public void loadImageWithUrl(String urlString, boolean isPublic) {

        Logger.TDLogI(this, " loading image for url: " + urlString + " isPublic:" + isPublic);

        GlideUrl url;

        if (isPublic) {
            url = new GlideUrl(urlString);
        }
        else {
            // Among the auth sources, credentials win, then accessToken, and the JWT token only
            // when both are null and Misc.isSdk() holds; with none the header is sent empty.
            String headerValue = "";

            if (ApiInstance.gardafenAPI != null) {
                if (Misc.isSdk() && ApiInstance.gardafenAPI.jwt != null && ApiInstance.gardafenAPI.jwt.token != null) {
                    headerValue = "Bearer " + ApiInstance.gardafenAPI.jwt.token;
                }
                if (ApiInstance.gardafenAPI.credentials != null) {
                    headerValue = ApiInstance.gardafenAPI.credentials;
                }
                else if (ApiInstance.gardafenAPI.accessToken != null) {
                    headerValue = "Bearer " + ApiInstance.gardafenAPI.accessToken;
                }
            }

            url = new GlideUrl(GardafenAPI.formUrlString(urlString), new LazyHeaders.Builder()
                    .addHeader("Gardafen-API-Request-Token", GardafenAPI.gardafenApiToken)
                    .addHeader("Mobile-APP-Request", Misc.getDeviceInfoForApp(context))
                    .addHeader("Authorization", headerValue)
                    .build());
        }

        spinner.setVisibility(VISIBLE);

        // With DiskCacheStrategy.NONE the result is not written to Glide's disk cache, so each new
        // load goes to the network unless served from memory.
        Glide.with(context).load(url).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap image, GlideAnimation glideAnimation) {
                if (image == null) return;

                WebImageView.this.image = image;

                imageLoadedWithUrl = true;

                // Edge-to-edge fields wait for layoutSet; otherwise the matrix would be built from
                // the placeholder size, and the deferred layout step displays the image later.
                if (field == null || !field.params.contains("TDFieldOptionEdgeToEdge")) {
                    displayImage();
                }
                else {
                    if (layoutSet) {
                        displayImage();
                    }
                }
                // The listener is told before the spinner is hidden.
                if (listener != null) listener.onImageLoaded();
                spinner.setVisibility(GONE);
            }
        });

    }

    public void displayImage() {
        // Nothing happens until a bitmap is set; setImage alone stores one without redrawing, so
        // callers must call this afterwards.
        if (image == null) return;
        if (isCircleShape)
            setCircleShader();
        else
            setImageMatrix();

        imageView.invalidate();
    }

    protected void setCircleShader() {
        // Needs a nonzero size, so a view with unparsed dimensions keeps whatever shader paint
        // already had.
        if (size == 0 || width == 0 || height == 0) return;
        if (image == null) return;

        setImageMatrix();

        Bitmap b = Bitmap.createBitmap(image);
        // CLAMP repeats edge pixels beyond the bitmap, and the local matrix maps the bitmap into
        // view coordinates so the circle drawn in onDraw shows the scaled image.
        BitmapShader shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
    }

    protected void setImageMatrix() {
        float dx = 0;
        float dy = 0;

        float scale = 0;

        // Center mode keeps the native scale and centers the image in the size-by-size square, so
        // larger images are cropped equally on both sides.
        if (contentModeCenter) {
            scale = 1.0f;
            dx = (size - image.getWidth()) / 2;
            dy = (size - image.getHeight()) / 2;
        }
        else if (field != null && field.params.contains("TDFieldOptionEdgeToEdge")) {
            // Fits the width exactly and centers vertically; dx works out to 0.
            scale = (float)width / image.getWidth();
            dx = (width - image.getWidth() * scale) / 2;
            dy = (height - image.getHeight() * scale) / 2;
        }
        else if (image.getHeight() > image.getWidth()) {
            // Portrait: first fit the width to size, then shrink to height if too tall. Example:
            // view 200 by 300, size 200, image 100 by 400 gives scale 2, but 800 exceeds 300, so
            // scale becomes 0.75.
            scale = size / image.getWidth();
            boolean scaleToHeight = false;

            if (image.getHeight() * scale > height) {
                scale = height / (float) image.getHeight();
                scaleToHeight = true;
            }

            // Without a URL load this shifts up by half the overflow, centering the square crop;
            // with a URL load dy is 0 and, in the example above, dx is (200 - 75) / 2 = 62.5.
            dy = -((image.getHeight() - image.getWidth()) / 2.0f) * scale;
            dx = 0;
            if (imageLoadedWithUrl) {
                if (scaleToHeight)
                    dx = (width - image.getWidth() * scale) / 2;
                dy = 0;
            }
        }
        else {
            // Landscape mirrors the portrait case: fit height to size, then shrink to width if too
            // wide, and center horizontally unless the image came from a URL.
            scale = size / image.getHeight();
            boolean scaleToWidth = false;

            if (image.getWidth() * scale > width) {
                scale = width / (float) image.getWidth();
                scaleToWidth = true;
            }

            dx = -((image.getWidth() - image.getHeight()) / 2.0f) * scale;
            dy = 0;
            if (imageLoadedWithUrl) {
                if (scaleToWidth)
                    dy = (height - image.getHeight() * scale) / 2;
                dx = 0;
            }
        }
        // Scale is applied first and the translation afterwards in pixels, so dx and dy are
        // measured in view space.
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
    }

    private void setSize() {
        size = width;
        if (width > height) size = height;
    }

    public void setBorder() {
        doesHaveBorder = true;
        borderPaint.setColor(ColorUtils.colorForColorString(context, "gray"));
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setText(String text, int color) {
        // Text is always white in the initials font; the color argument fills the circle behind
        // it.
        textPaint.setColor(ColorUtils.colorForColorString(context, "white"));
        TDFont.setFont(textPaint, TDFonts.initialsFont());
        textPaint.setTextAlign(Paint.Align.CENTER);

        this.text = text;

        insidePaint.setColor(color);
        insidePaint.setStyle(Paint.Style.FILL);
    }

    public void setOnImageLoadedListener(ImageLoadingListener listener) {
        this.listener = listener;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    @Override
    public void onConfigurationChanged() {

    }

    /**
     * The view holds no editable value: setting is ignored, reading returns null and it reports no
     * extra bottom margin.
     */
    @Override
    public void setFieldValue(Object value) {
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public Field getField() {
        return field;
    }

    public interface ImageLoadingListener {
        void onImageLoaded();
    }

    private class CircleImageView extends View {
        public CircleImageView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Text, when present, takes priority over any image.
            if (image == null && text.isEmpty()) return;

            float borderOffset = 1.0f;
            // The outlined circles are pulled in by one pixel so their stroke stays inside the
            // view.
            float radius = (size / 2.0f) - borderOffset;

            int x = canvas.getWidth() / 2;
            // Ascent is negative and descent positive, so subtracting half their sum moves the
            // baseline to center the glyphs vertically.
            int y = (int) (canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2.0f);

            if (!text.isEmpty()) {
                canvas.drawCircle(width / 2.0f, height / 2.0f, radius, insidePaint);
                canvas.drawCircle(width / 2.0f, height / 2.0f, radius, borderPaint);
                canvas.drawText(text, x, y, textPaint);
            }
            else if (isCircleShape){
                canvas.drawCircle(width / 2.0f, height / 2.0f, (size / 2.0f), paint);
                if (doesHaveBorder)
                    canvas.drawCircle(width / 2.0f, height / 2.0f, radius, borderPaint);
            }
            else {
                // Rectangular mode draws the whole bitmap through the matrix, so the view's bounds
                // do the cropping.
                canvas.drawBitmap(image, matrix, paint);
            }
        }

    }
}
