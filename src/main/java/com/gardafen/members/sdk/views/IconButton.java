/*
 * Builds a tappable row for a Field, with a tinted icon on the left, the title label in the middle
 * and a caret on the right that a progress spinner replaces while loading. The constructor reads
 * the optional "field_data" overrides first, because hPadding, height and the colors feed every
 * child's layout. It then creates the icon, spinner and caret before the label, since the label is
 * placed relative to the icon and caret ids. applyLayoutParams recomputes the row's margins and
 * every child's params, both at construction and on configuration change. Taps go to the field's
 * clickActionListener if one is set.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

import org.json.JSONObject;

public class IconButton extends RelativeLayout implements FieldValueHandler, IndicatorViewActions {
    /**
     * Made INVISIBLE by startActivityIndicatorView and VISIBLE again by stopActivityIndicatorView.
     */
    public ImageView caret;

    private ImageView icon;
    private RelativeLayout.LayoutParams iconLayoutParams;
    private RelativeLayout.LayoutParams caretLayoutParams;
    private TextView label;
    private RelativeLayout.LayoutParams labelLayoutParams;
    private TDProgressSpinner spinner;
    private RelativeLayout.LayoutParams spinnerLayoutParams;

    private Context context;
    private Field field;
    private LinearLayout.LayoutParams layoutParams;
    /**
     * Measured in dp: setIconLayoutParams uses it as the icon's minimum height, scaled by density,
     * and that minimum sets the row height.
     */
    private final int DEFAULT_HEIGHT = 80;
    private int height = DEFAULT_HEIGHT;
    /**
     * Measured in dp and converted to pixels by getHorizontalPadding.
     */
    private final int DEFAULT_H_PADDING = 10;
    private int hPadding = DEFAULT_H_PADDING;
    private int iconColor = 0xff000000;
    /**
     * -1 means no size override, and setTextSize then keeps the bold font's own size.
     */
    private float fontSize = -1;
    /**
     * As an int, 0xffffffff equals -1, so setCaret takes the brand purple branch unless caretColor
     * is set in field_data to a color other than opaque white.
     */
    private int caretColor = 0xffffffff;
    private String fontWeight = null;
    /**
     * Stays 0 when the field names no image or no drawable matches the name.
     */
    private int iconResourceId;

    public IconButton(final ActivityBase context, final Field field) {
        super(context);
        this.context = context;
        this.field = field;
        // Links the field back to this view.
        field.view = this;

        // Margins are filled in later by applyLayoutParams.
        this.layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The order matters: the overrides must be read before any child is built, and the caret
        // must exist before setLabel reads caret.getId().
        setValues();
        setIcon();
        setProgressSpinner();
        setCaret();
        setLabel();

        setColor();

        applyLayoutParams();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so one set after construction still receives
                // taps, and a null listener makes the tap do nothing.
                ClickActionListener listener = field.clickActionListener;

                if (listener != null) {
                    listener.onFieldClicked(field);
                }
            }
        });
    }

    private void setValues() {
        // read optional size, padding, font and color overrides
        Object fieldDataObj = field.data.get("field_data");
        if (fieldDataObj != null && fieldDataObj instanceof JSONObject) {
            JSONObject fieldDataJSON = ((JSONObject) fieldDataObj);
            // optInt falls back to the default when the key is missing or cannot be read as a
            // number.
            this.height = fieldDataJSON.optInt("height", DEFAULT_HEIGHT);
            this.hPadding = fieldDataJSON.optInt("hPadding", DEFAULT_H_PADDING);
            // A null fallback leaves fontWeight null when the key is absent, and setTextSize
            // treats that like an empty weight.
            this.fontWeight = fieldDataJSON.optString("fontWeight", null);

            // The colors change only when their key is present, so the defaults set on the fields
            // survive otherwise.
            if (fieldDataJSON.has("iconColor")) {
                this.iconColor = ColorUtils.colorForColorString(
                    this.context,
                    fieldDataJSON.optString("iconColor")
                );
            }

            if (fieldDataJSON.has("caretColor")) {
                this.caretColor = ColorUtils.colorForColorString(
                    this.context,
                    fieldDataJSON.optString("caretColor")
                );
            }

            if (fieldDataJSON.has("fontSize")) {
                this.fontSize = (float) fieldDataJSON.optDouble("fontSize");
            }
        }
    }

    private void setColor() {
        // Determine the color and highlight color of the field
        int color = Color.WHITE;
        // An empty field color gives a white background.
        if (!this.field.color.isEmpty()) {
            color = ColorUtils.colorForColorString(this.context, this.field.color);
        }

        // The highlight color is derived from the base color, and both go to setButtonBackground.
        int highlightColor = ColorUtils.getHighlightColor(color);

        ColorUtils.setButtonBackground(this, color, highlightColor, false);
    }

    private void setCaret() {
        this.caret = new ImageView(this.context);
        this.caret.setId(View.generateViewId());
        this.caret.setImageResource(R.drawable.icn_carrot_fwd_12);

        if (this.caretColor != -1) {
            this.caret.setColorFilter(this.caretColor);
        } else {
            this.caret.setColorFilter(ColorUtils.brandPurpleColor(this.context));
        }

        int width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        this.caretLayoutParams = new RelativeLayout.LayoutParams(width, height);
        // The spinner uses the same centered, right-aligned rules, so it takes the caret's spot.
        this.caretLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        this.caretLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        setCaretLayoutParams();

        addView(this.caret);
    }

    private void setProgressSpinner() {
        this.spinner = new TDProgressSpinner(this.context);
        this.spinner.setId(View.generateViewId());

        int width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        this.spinnerLayoutParams = new RelativeLayout.LayoutParams(width, height);
        this.spinnerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.spinnerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        // Stays GONE until startActivityIndicatorView shows it.
        this.spinner.setVisibility(GONE);
        setSpinnerLayoutParams();
        addView(this.spinner);
    }

    private void setSpinnerLayoutParams() {
        // The spinner is a fixed square from the dimen, inset from the right by the horizontal
        // padding: hPadding 10 at density 2 gives 20px.
        int spinnerSize = this.getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);
        this.spinnerLayoutParams.width = spinnerSize;
        this.spinnerLayoutParams.height = spinnerSize;
        this.spinnerLayoutParams.setMargins(0, 0, this.getHorizontalPadding(), 0);
        this.spinner.setLayoutParams(this.spinnerLayoutParams);
    }

    private void setIcon() {
        this.icon = new ImageView(this.context);
        this.icon.setId(View.generateViewId());
        this.icon.setColorFilter(this.iconColor);

        // The image name is lowercased and its dashes become underscores, so "Arrow-Right" is
        // looked up as the drawable "arrow_right". A result of 0 means no match, and the icon then
        // gets no image here.
        if (!this.field.image.isEmpty()) {
            String imageString = this.field.image;
            imageString = imageString.toLowerCase();
            imageString = imageString.replace("-", "_");

            int resourceId = this.context.getResources().getIdentifier(imageString, "drawable", this.context.getPackageName());
            if (resourceId != 0) {
                this.iconResourceId = resourceId;
                this.icon.setImageResource(resourceId);
            }
        }

        int width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        this.iconLayoutParams = new RelativeLayout.LayoutParams(width, height);
        this.iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        setIconLayoutParams();
        addView(this.icon);
    }

    private int getHorizontalPadding() {
        // Converts dp to pixels: hPadding 10 at density 2.75 gives 27.5, which rounds to 28.
        return Math.round(this.hPadding * ApiInstance.density);
    }

    private void setLabel() {
        this.label = new TextView(this.context);

        int width = RelativeLayout.LayoutParams.MATCH_PARENT;
        int height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        this.labelLayoutParams = new RelativeLayout.LayoutParams(width, height);
        this.labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The MATCH_PARENT width is bounded by RIGHT_OF the icon and LEFT_OF the caret, so the
        // label fills only the space between them.
        this.labelLayoutParams.addRule(RelativeLayout.RIGHT_OF, this.icon.getId());
        this.labelLayoutParams.addRule(RelativeLayout.LEFT_OF, caret.getId());

        // An empty text color falls back to black.
        if (this.field.textColor.isEmpty()) {
            this.label.setTextColor(Color.BLACK);
        } else {
            this.label.setTextColor(ColorUtils.colorForColorString(this.context, this.field.textColor));
        }

        setLabelLayoutParams();

        this.label.setText(this.field.title);
        this.label.setId(View.generateViewId());
        // The id must be generated before it is passed to setLabelFor.
        setLabelFor(this.label.getId());

        setTextSize();

        addView(this.label);
    }

    @Override
    public Field getField() {
        return this.field;
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void onConfigurationChanged() {
        // Updates the font first, then recomputes all margins and child params for the new
        // configuration.
        setTextSize();
        applyLayoutParams();
    }

    private void applyLayoutParams() {
        if (this.layoutParams == null) {
            return;
        }

        // Footer and edge-to-edge fields get no horizontal margin
        int horizontalMargin = this.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        if ( this.field.isFooter() || this.field.params.contains("TDFieldOptionEdgeToEdge") ) {
            horizontalMargin = 0;
        }
        // Side margins add the shared margin to the field padding scaled by density: a 16px
        // margin, padding.left 8 and density 2 give 32px on the left. field.topMargin is added
        // unscaled, and the bottom margin gets no shared margin.
        this.layoutParams.setMargins(
            horizontalMargin + Math.round(this.field.padding.left * ApiInstance.density),
            this.field.topMargin + Math.round(this.field.padding.top * ApiInstance.density),
            horizontalMargin + Math.round(this.field.padding.right * ApiInstance.density),
            Math.round(this.field.padding.bottom * ApiInstance.density));

        this.setLayoutParams(this.layoutParams);

        // The child params also depend on density-scaled values, so they are rebuilt together with
        // the row's own params.
        setIconLayoutParams();
        setLabelLayoutParams();
        setSpinnerLayoutParams();
        setCaretLayoutParams();
    }

    private void setCaretLayoutParams() {
        // The caret's left margin is the horizontal padding, and its right margin is a fixed 15dp,
        // which is 30px at density 2.
        int half = this.getHorizontalPadding();

        this.caretLayoutParams.setMargins(
            half,
            0,
            Math.round(15 * ApiInstance.density),
            0);

        this.caret.setLayoutParams(this.caretLayoutParams);
    }

    private void setIconLayoutParams() {
        // At 80dp and density 2 the minimum height is 160px, which sets the height of the
        // WRAP_CONTENT row.
        this.icon.setMinimumHeight(Math.round(this.height * ApiInstance.density));
        // Re-applies the stored drawable id each time the layout is applied.
        this.icon.setImageResource(this.iconResourceId);

        int horizontalPadding = this.getHorizontalPadding();

        this.iconLayoutParams.setMargins(
                horizontalPadding,
                0,
                horizontalPadding,
                0);

        this.icon.setLayoutParams(this.iconLayoutParams);
    }

    private void setLabelLayoutParams() {
        int verticalMargin = this.getResources().getDimensionPixelSize(R.dimen.gardafen_general_label_vertical_margin);
        // Only vertical margins are set; the horizontal placement comes from the RIGHT_OF and
        // LEFT_OF rules.
        this.labelLayoutParams.setMargins(0, verticalMargin, 0, verticalMargin);

        this.label.setLayoutParams(this.labelLayoutParams);
    }

    private void setTextSize() {
        // The font starts as bold. A size override is multiplied by scaledDensity, so 16 at 3.0
        // gives 48. Any weight other than "light" or "medium" keeps the bold font.
        TDFont font = TDFonts.boldFont();

        if (this.fontSize != -1) {
            font.setSize(this.fontSize * ApiInstance.scaledDensity);
        }

        if (this.fontWeight != null && !this.fontWeight.isEmpty()) {
            switch (this.fontWeight) {
                case "light":
                    font.inLight();
                    break;
                case "medium":
                    font.inMedium();
                    break;
                default:
                    break;
            }
        }

        TDFont.setFont(this.label, font);
    }

    @Override
    public void startActivityIndicatorView() {
        // INVISIBLE rather than GONE keeps the caret's space, so the label, which sits LEFT_OF the
        // caret, does not shift while loading.
        this.caret.setVisibility(INVISIBLE);
        this.spinner.setColorScheme(this.field);
        this.spinner.setVisibility(VISIBLE);
        announceForAccessibility("Loading.");
    }

    @Override
    public void stopActivityIndicatorView() {
        this.caret.setVisibility(VISIBLE);
        this.spinner.setVisibility(GONE);
    }

    @Override
    public Object getFieldValue() {
        // The button holds no value, so the value is always null and setFieldValue ignores its
        // input.
        return null;
    }

    @Override
    public void setFieldValue(Object fieldValue) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A disabled row returns false without calling super, so the event is left unhandled and
        // no click fires.
        if (this.isEnabled()) {
            return super.onTouchEvent(ev);
        }

        return false;
    }
}
