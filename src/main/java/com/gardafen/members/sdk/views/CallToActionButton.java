/*
 * Builds a full-width action button for a Field as a RelativeLayout. It holds a label, a
 * right-hand icon, a progress spinner that starts hidden, and, for call or fax options, a left
 * image. init creates the children in a fixed order and then, only when a Field is present,
 * applies its title, colours, icon, click forwarding and margins. applyLayoutParams turns the
 * Field's density-independent padding into pixel margins and runs again on configuration changes.
 * The indicator methods swap the icon for the spinner, and TalkBack focus produces a spoken
 * "button" hint in place of the default event.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.IndicatorViewActions;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

public class CallToActionButton extends RelativeLayout implements FieldValueHandler,IndicatorViewActions {
    /**
     * Sentinel written into field.image when params contain TDFieldOptionNoImage. The icon branch
     * in init then sets no drawable.
     */
    public final static String NO_ICON = "no_icon";

    public ImageView icon;
    private RelativeLayout.LayoutParams iconLayoutParams;
    private TDProgressSpinner spinner;
    private RelativeLayout.LayoutParams spinnerLayoutParams;
    private ImageView leftImage;
    private RelativeLayout.LayoutParams labelLayoutParams;

    public TextView label;
    private RelativeLayout.LayoutParams leftImageLayoutParams;
    private int leftImageResourceId;
    /**
     * In an alert, applyLayoutParams drops the side margins and uses a fixed 15dp top margin
     * instead of field.topMargin.
     */
    private boolean isInAlertView;

    protected Context context;
    /**
     * Created only when a Field is present. Until then applyLayoutParams returns without doing
     * anything.
     */
    protected LinearLayout.LayoutParams layoutParams;

    private Field field;

    /**
     * Background colour used by setEnabled. It stays white unless field.color is non-empty.
     */
    private int color = Color.WHITE;

    /**
     * Reapplied by setIconLayoutParams on every layout refresh. It stays 0 when the named drawable
     * isn't found or NO_ICON is requested.
     */
    private int iconResourceId;


    /**
     * Derived from color by ColorUtils.getHighlightColor and passed with it to
     * setButtonBackground.
     */
    private int highlightColor;

    public CallToActionButton(Context context) {
        super(context);
        init(context);
    }

    public CallToActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CallToActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * A button built this way registers itself as field.view, and init styles it from the Field.
     */
    public CallToActionButton(Context context, Field field) {
        super(context);
        this.field = field;
        init(context);
    }

    public CallToActionButton(Context context, Field field, boolean isInAlertView) {
        super(context);
        this.field = field;
        this.isInAlertView = isInAlertView;
        init(context);
    }

    public int getColor() {
        return color;
    }

    /**
     * The icon must exist before the label's rules are built, because the label is placed LEFT_OF
     * the icon's id. Without a Field, setup stops once the spinner has been added.
     */
    private void init(Context context) {
        this.context = context;

        if (this.field != null) {
            this.field.view = this;
        }

        setGravity(Gravity.CENTER_VERTICAL);

        // For name "pay" and title "Pay now\nfees", the description becomes
        // "_CallToActionButton_pay|PAY NOW", using only the first title line in upper case.
        if (ApiInstance.isAutomatedTesting) {
            if (field != null && field.name != null && !field.name.isEmpty()) {
                StringBuilder description = new StringBuilder()
                        .append("_CallToActionButton_").append(field.name);

                if (field.title != null && !field.title.isEmpty()) {
                    description.append("|").append((field.title.split("\n")[0]).toUpperCase());
                }

                setContentDescription(description.toString());
            }
        }

        setIcon();

        label = new TextView(context);


        labelLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        labelLayoutParams.addRule(RelativeLayout.LEFT_OF, icon.getId());
        setLabelLayoutParams();

        label.setTextColor(Color.WHITE);
        setTextSize();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            label.setLetterSpacing(Misc.getDefaultLetterSpacing(this.getContext()));
        }
        setLabelFor(label.getId());
        addView(label);

        spinner = new TDProgressSpinner(context);
        spinnerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setSpinnerLayoutParams();
        spinnerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        spinnerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        spinner.setVisibility(GONE);
        setLabelFor(spinner.getId());
        addView(spinner);

        if (field == null) {
            return;
        }

        layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        applyLayoutParams();

        // field.title, color, params and image are dereferenced with no null check, so a Field
        // passed in must have all four set.
        if (!field.title.isEmpty()) {
            setText(field.title);
        }

        if (!field.color.isEmpty()) {
            color = ColorUtils.colorForColorString(context, field.color);
            highlightColor = ColorUtils.getHighlightColor(color);
            // SettingsButton subclasses get the non-feature background style, and every other
            // button gets the feature style.
            boolean isFeature = true;
            if (this instanceof SettingsButton){
                isFeature = false;
            }
            ColorUtils.setButtonBackground(this, color, highlightColor, isFeature);
        }

        // The click only forwards to the Field's listener. If no listener is set, a tap does
        // nothing.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (field.clickActionListener != null) {
                    field.clickActionListener.onFieldClicked(field);
                }
            }
        });

        if (field.params.contains("TDFieldOptionNoImage")) {
            field.image = CallToActionButton.NO_ICON;
        }

        // An empty name or "icn-arrow-prpl" selects the forward chevron. Otherwise "Icn-Home" is
        // looked up as drawable "icn_home", and a result of 0 (not found) leaves the icon empty.
        if (field.image.isEmpty() || field.image.equalsIgnoreCase("icn-arrow-prpl")) {
            iconResourceId = R.drawable.icn_carrot_fwd_12;
            icon.setImageResource(iconResourceId);
        } else if (!field.image.equals(CallToActionButton.NO_ICON)){
            int resId = context.getResources().getIdentifier(field.image.toLowerCase().replace("-", "_"), "drawable", context.getPackageName());
            if (resId != 0) {
                iconResourceId = resId;
                icon.setImageResource(resId);
            }
        }

        // The text colour tints both the label and the icon, so they stay the same colour.
        if (field.textColor != null && !field.textColor.isEmpty()) {
            label.setTextColor(ColorUtils.colorForColorString(context, field.textColor));
            icon.setColorFilter(ColorUtils.colorForColorString(context, field.textColor));
        } else {
            label.setTextColor(Color.WHITE);
            icon.setColorFilter(Color.WHITE);
        }

        // When both options are present, Call takes precedence over Fax.
        if (this.field.params.contains("TDFieldOptionButtonCall")) {
            setLeftImage(R.drawable.icn_phonenumber);
        } else if (this.field.params.contains("TDFieldOptionButtonFax")) {
            setLeftImage(R.drawable.icn_fax);
        }

        if(icon != null){
            setLabelFor(icon.getId());
        }
    }

    /**
     * Adds an image on the left and puts the label RIGHT_OF it, so the label sits between this
     * image and the right icon. A non-empty field.color tints this image and makes the background
     * transparent, replacing the background set earlier in init.
     */
    private void setLeftImage(int resId) {
        leftImage = new ImageView(context);
        this.leftImageResourceId = resId;
        this.leftImage.setImageResource(leftImageResourceId);

        int idIcon = View.generateViewId();
        leftImage.setId(idIcon);

        labelLayoutParams.addRule(RelativeLayout.RIGHT_OF, idIcon);

        leftImageLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftImageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        setImageLayoutParams();
        addView(leftImage);

        if (!field.color.isEmpty()) {
            leftImage.setColorFilter(ColorUtils.colorForColorString(context, field.color));
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * The spinner is a square of the general spinner size, inset from the right edge. It returns
     * early if called before the spinner or its params exist.
     */
    private void setSpinnerLayoutParams() {
        if (spinner == null || spinnerLayoutParams == null) {
            return;
        }

        int sizePixel = getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);

        spinnerLayoutParams.width = sizePixel;
        spinnerLayoutParams.height = sizePixel;
        spinnerLayoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_spinner_padding), 0);
        spinner.setLayoutParams(spinnerLayoutParams);
    }

    private void setLabelLayoutParams() {
        if (labelLayoutParams == null || label == null) {
            return;
        }

        int horizontal = getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_padding);
        int vertical = getResources().getDimensionPixelSize(R.dimen.gardafen_general_label_vertical_margin);
        labelLayoutParams.setMargins(horizontal, vertical, horizontal, vertical);
        label.setLayoutParams(labelLayoutParams);
    }

    /**
     * The icon gets a fixed resource id so the label's LEFT_OF rule can refer to it.
     */
    private void setIcon() {
        icon = new ImageView(context);
        icon.setColorFilter(Color.WHITE);
        icon.setId(R.id.call_to_action_button_icon);
        iconLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        setIconLayoutParams();
        addView(icon);
    }

    private void setIconLayoutParams() {
        if (icon == null || iconLayoutParams == null) {
            return;
        }

        // Giving the icon the button-height dimension as its minimum height keeps the wrap-content
        // button at least that tall.
        int heightPixel = getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_height);
        icon.setMinimumHeight(heightPixel);
        int rightPadding = getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_padding);
        iconLayoutParams.setMargins(0, 0, rightPadding, 0);
        icon.setLayoutParams(iconLayoutParams);
        icon.setImageResource(iconResourceId);
    }

    private void setImageLayoutParams() {
        if (leftImage != null && leftImageLayoutParams != null) {
            leftImage.setLayoutParams(leftImageLayoutParams);
            leftImage.setImageResource(leftImageResourceId);
        }
    }

    private void setTextSize() {
        // Call and fax buttons use the body font, and all other buttons use the call-to-action
        // font.
        if (field != null && (field.params.contains("TDFieldOptionButtonCall") || field.params.contains("TDFieldOptionButtonFax"))) {
            TDFont.setFont(label, TDFonts.fieldBodyFont());
        } else {
            TDFont.setFont(label, TDFonts.callToActionButtonFont());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button returns false, so it neither consumes touches nor reacts to them.
        if (this.isEnabled()) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    /**
     * With TDFieldOptionSubtitle the text keeps its case. Everything from the first newline onward
     * gets the light typeface: for "Pay\nDue today", the span covers 3 to 13. Without that option
     * the whole text is upper-cased.
     */
    public void setText(String text) {
        SpannableStringBuilder fieldTitle;

        if (field != null && field.params.contains("TDFieldOptionSubtitle")) {
            fieldTitle = new SpannableStringBuilder(text);
            if (text.contains("\n")) {
                int position = text.indexOf("\n");
                CustomTypefaceSpan span = new CustomTypefaceSpan(TDFonts.callToActionButtonFont().inLight().getTypeface());
                fieldTitle.setSpan(span, position, text.length(), 0);
            }
        } else {
            fieldTitle = new SpannableStringBuilder(text.toUpperCase());
        }

        if (field != null && (field.params.contains("TDFieldOptionButtonCall") || field.params.contains("TDFieldOptionButtonFax"))) {
            TDFont.setFont(label, TDFonts.fieldBodyFont());
        }

        label.setText(fieldTitle);;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            setBackgroundColor(color);
        } else {
            // When disabled, the button passes white, the button colour and 0.35 to
            // ColorUtils.blendColor and uses the result as a flat background.
            int blendedColor = ColorUtils.blendColor(Color.WHITE, color, 0.35f);
            setBackgroundColor(blendedColor);
        }
    }

    // region Indicator View

    @Override
    public void startActivityIndicatorView() {
        // INVISIBLE rather than GONE keeps the icon's space, so the label, laid out LEFT_OF the
        // icon, doesn't shift while loading.
        icon.setVisibility(INVISIBLE);
        spinner.setColorScheme(this.field);
        spinner.setVisibility(VISIBLE);

        announceForAccessibility("Loading.");
    }

    @Override
    public void stopActivityIndicatorView() {
        icon.setVisibility(VISIBLE);
        spinner.setVisibility(GONE);
    }

    /**
     * Unlike stopActivityIndicatorView, this leaves the icon hidden.
     */
    public void hideActivityIndicatorView() {
        spinner.setVisibility(GONE);
    }

    public float[] getSpinnerCenterLocation() {
        // With a 40px spinner the radius is 20. x is the spinner's on-screen left plus 20, and y
        // is its top plus 20.
        float diameter = getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);
        float radius = diameter / 2;
        int[] coordinates = {0 , 0};
        spinner.getLocationOnScreen(coordinates);

        return new float[] { coordinates[0] + radius, coordinates[1] + radius};
    }

    // endregion Indicator View

    // region FieldValueHandler Delegate

    @Override
    public String getFieldValue() {
        // The button holds no value, so it reports null and ignores values set on it.
        return null;
    }

    @Override
    public void setFieldValue(Object o) {
    }

    // endregion FieldValueHandler Delegate

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_bottom_padding);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {
        // Reapplies the font and all margins, because dimension resources may resolve differently
        // after the change.
        setTextSize();
        applyLayoutParams();
    }

    /**
     * For example, with density 2 and padding top 4, the top margin is field.topMargin plus 8.
     * field.topMargin is used unscaled, while the alert top margin is 15×2=30. Footers and alerts
     * get no side margin. The bottom margin is only the scaled bottom padding.
     */
    private void applyLayoutParams() {
        if (field == null || layoutParams == null) {
            return;
        }

        int sideMarginPixel = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        if (field.isFooter() || isInAlertView) {
             sideMarginPixel = 0;
        }

        int topMargin;
        if (isInAlertView) {
            topMargin = Math.round(15 * ApiInstance.density);
        } else {
            topMargin = field.topMargin;
        }

        int topPadding = Math.round(field.padding.top * ApiInstance.density);
        int bottomPadding = Math.round(field.padding.bottom * ApiInstance.density);
        int leftPadding = Math.round(field.padding.left * ApiInstance.density);
        int rightPadding = Math.round(field.padding.right * ApiInstance.density);

        layoutParams.setMargins(sideMarginPixel + leftPadding, topMargin + topPadding, sideMarginPixel + rightPadding, bottomPadding);
        setLayoutParams(layoutParams);
        // Child params are refreshed after the button's own margins, so their dimension-based
        // sizes match the current configuration.
        setIconLayoutParams();
        setImageLayoutParams();
        setLabelLayoutParams();
        setSpinnerLayoutParams();
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // On TalkBack focus the default event is not sent. A title "Pay" is spoken as "Pay button.
        // Double tap to activate." using the raw title rather than the upper-cased label.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            String talkbackString = field == null || field.title == null ? label.getText().toString() : field.title;

            talkbackString += " button. Double tap to activate.";
            announceForAccessibility(talkbackString);
        } else {
            super.sendAccessibilityEvent(eventType);
        }
    }
}
