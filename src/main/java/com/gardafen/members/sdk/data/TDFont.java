package com.gardafen.members.sdk.data;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;

/**
 * Custom class to represent a font with a size.
 * Use it to manage font changes/sizes
 */
public final class TDFont {

    /**
     * With a ratio of 1.2, text is allowed at most 20% above its unscaled pixel size when passed
     * to the limiting setFont.
     */
    public static final float MAX_FONT_SCALE_RATIO = 1.2f;

    private Typeface typeface;
    private float size;

    /**
     * Italic state is kept apart from the typeface. The weight setters read it to choose the
     * italic or upright variant, so it must stay in step with the typeface.
     */
    private boolean isItalic = false;

    /**
     * Creates a TDFont based on a typeface and defaults it size to 10
     *
     * @param typeface The type face to use
     */
    public TDFont(Typeface typeface)
    {
        this.typeface = typeface;
        size = 10f;
    }

    /**
     * Creates a TDFont based on a typeface with a specific size
     * @param typeface the typeface to use
     * @param size the size of the font
     */
    public TDFont(Typeface typeface, float size)
    {
        this.typeface = typeface;
        this.size = size;
    }

    /**
     * Gets the typeface of this font
     * @return the typeface of the font
     */
    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * Gets the size of the font
     * @return the size of the font
     */
    public float getSize() {
        return size;
    }

    /**
     * Sets the size
     * @param size the new size of the font
     * @return the modified TDFont
     */
    public TDFont setSize(float size)
    {
        this.size = size;
        return this;
    }

    /**
     * Sets a new typeface
     * @param typeface the new typeface
     * @return the modified TDFont
     */
    public TDFont setTypeface(Typeface typeface)
    {
        this.typeface = typeface;
        return this;
    }

    public boolean isItalic() {
        return isItalic;
    }

    public TDFont setItalic(boolean italic) {
        isItalic = italic;
        return this;
    }

    /**
     * Sets a small body valued size
     * @param  context the current application context
     * @return the modified TDFont
     */
    public TDFont withSmallBodySize(Context context)
    {
        // getDimensionPixelSize returns whole pixels, so the stored size is in px. The setFont
        // methods therefore apply it with COMPLEX_UNIT_PX.
        return setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_small_body_size));
    }

    /**
     * Sets a regular body valued size
     * @param  context the current application context
     * @return the modified TDFont
     */
    public TDFont withRegularBodySize(Context context)
    {
        return setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_regular_body_size));
    }

    /**
     * Sets a medium body valued size
     * @param  context the current application context
     * @return the modified TDFont
     */
    public TDFont withMediumBodySize(Context context)
    {
        return setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_medium_body_size));
    }

    /**
     * Sets a higher header valued size
     * @param  context the current application context
     * @return the modified TDFont
     */
    public TDFont withHeaderSize(Context context) {
        if (context.getResources().getDisplayMetrics().density >= 3f)
            return setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_header_size_3x));
        return setSize(context.getResources().getDimensionPixelSize(R.dimen.tdfont_header_size));
    }

    /**
     * Sets the font to be italic. Makes sure the current family stays the same
     * @return the modified TDFont
     */
    public TDFont inItalics() {
        // Maps each upright weight to its italic twin. Any other typeface, including one that is
        // already italic, falls back to regular italic. The typeface must not be null, since
        // equals is called on it.
        if (getTypeface().equals(ApiInstance.EFFRA_LIGHT))
            setTypeface(ApiInstance.EFFRA_LIGHT_ITALIC);
        else if (getTypeface().equals(ApiInstance.EFFRA_BOLD))
            setTypeface(ApiInstance.EFFRA_BOLD_ITALIC);
        else if (getTypeface().equals(ApiInstance.EFFRA_REGULAR))
            setTypeface(ApiInstance.EFFRA_REGULAR_ITALIC);
        else if (getTypeface().equals(ApiInstance.EFFRA_MEDIUM))
            setTypeface(ApiInstance.EFFRA_MEDIUM_ITALIC);
        else
            setTypeface(ApiInstance.EFFRA_REGULAR_ITALIC);
        // The flag is set whichever branch ran.
        setItalic(true);
        return this;
    }

    /**
     * Sets the font as not italic. Makes sure the current family stays the same
     * @return the modified TDFont
     */
    public TDFont notItalics() {
        // Maps each italic weight back to its upright twin. Any other typeface, including an
        // upright one, falls back to regular.
        if (getTypeface().equals(ApiInstance.EFFRA_LIGHT_ITALIC))
            setTypeface(ApiInstance.EFFRA_LIGHT);
        else if (getTypeface().equals(ApiInstance.EFFRA_BOLD_ITALIC))
            setTypeface(ApiInstance.EFFRA_BOLD);
        else if (getTypeface().equals(ApiInstance.EFFRA_REGULAR_ITALIC))
            setTypeface(ApiInstance.EFFRA_REGULAR);
        else if (getTypeface().equals(ApiInstance.EFFRA_MEDIUM_ITALIC))
            setTypeface(ApiInstance.EFFRA_MEDIUM);
        else
            setTypeface(ApiInstance.EFFRA_REGULAR);
        setItalic(false);
        return this;
    }

    /**
     * @brief Sets the typeface family to effra bold
     * @return The modified TDFont
     */
    public TDFont inBold()
    {
        if (isItalic)
            return setTypeface(ApiInstance.EFFRA_BOLD_ITALIC);
        return setTypeface(ApiInstance.EFFRA_BOLD);

    }

    /**
     * @brief Sets the typeface family to effra medium
     * @return The modified TDFont
     */
    public TDFont inMedium()
    {
        if (isItalic)
            return setTypeface(ApiInstance.EFFRA_MEDIUM_ITALIC);
        return setTypeface(ApiInstance.EFFRA_MEDIUM);
    }

    /**
     * @brief Sets the typeface family to effra light
     * @return The modified TDFont
     */
    public TDFont inLight()
    {
        if (isItalic)
            return setTypeface(ApiInstance.EFFRA_LIGHT_ITALIC);
        return setTypeface(ApiInstance.EFFRA_LIGHT);
    }

    /**
     * @brief Sets the typeface family to effra regular
     * @return The modified TDFont
     */
    public static TDFont inRegular(TDFont font)
    {
        // Keeps the italic flag and only swaps the typeface, like the instance setters inBold,
        // inMedium and inLight.
        if (font.isItalic())
            return font.setTypeface(ApiInstance.EFFRA_REGULAR_ITALIC);
        return font.setTypeface(ApiInstance.EFFRA_REGULAR);
    }

    /**
     * Sets the size to the one given in resources
     * @param  context The current context
     * @param  id The id for the size dimensions in pixel
     * @return the modified font
     */
    public TDFont fontWithSize(Context context, int id)
    {
        return setSize(context.getResources().getDimensionPixelSize(id));
    }

    /**
     * Applies a font to a textview
     * @param textView the textview this is for
     * @param font the font to apply
     */
    public static void setFont(TextView textView, TDFont font)
    {
        // The size is taken as raw pixels, so no further density scaling happens here.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.getSize());
        textView.setTypeface(font.getTypeface());
    }

    /**
     * Works like setFont, except when the system font scale (scaledDensity / density) is above
     * maxFontRation. In that case the size is rescaled as if the font scale were exactly that
     * limit. At or below the limit the size is applied unchanged.
     */
    public static void setFont(TextView tv, TDFont font, float maxFontRation) {
        float processedSize = font.getSize();
        float textViewScaledDensity = ApiInstance.scaledDensity;
        // Example: density 2 and scaledDensity 3 give a ratio of 1.5, above a limit of 1.2, so 48
        // px becomes 48 / 3 = 16 and then 16 × (1.2 × 2) = 38.4 px. The size is assumed to have
        // been scaled by scaledDensity when it was resolved.
        if ((textViewScaledDensity / ApiInstance.density) > maxFontRation) {
            // Find how was the processedSize initially scaled
            processedSize = font.getSize() / textViewScaledDensity;

            // Calculate by how much it should be scaled to still maintain the same scale but with a max allowed size
            processedSize = processedSize * (maxFontRation * ApiInstance.density);

        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, processedSize);
        tv.setTypeface(font.getTypeface());
    }

    /**
     * Applies a font to a paint
     * @param textPaint the paint this is for
     * @param font the font to apply
     */
    public static void setFont(Paint textPaint, TDFont font)
    {
        textPaint.setTextSize(font.getSize());
        textPaint.setTypeface(font.getTypeface());
    }

    /**
     * Returns true when font growth should be limited for this field. That is the case when it
     * follows a previous field not yet added to the root, so both share a line. It is also the
     * case when the field carries one of the partial-width options. A null field gives false.
     */
    public static boolean limitFontScale(Field dataField) {
        if (dataField == null) {
            return false;
        }

        boolean theFieldIsFirstInLine = true;

        // Check whether the field shares its line with the previous field
        if (dataField.isFooter() && dataField.screenFooter != null) {
            // Footer fields are looked up in the footer list and other fields in the screen list.
            // An index of -1 (not found) or 0 means there is no previous field, so the field
            // counts as first in its line.
            int indexOfField = dataField.screenFooter.footerFields.indexOf(dataField);
            if (indexOfField > 0) {

                Field previousField = dataField.screenFooter.footerFields.get(indexOfField - 1);

                // If we have a previous model and its not added to the root yet then it means that we made a line and its time to add this one
                if (previousField != null && !previousField.addedToRoot) {
                    theFieldIsFirstInLine = false;
                }
            }
        } else if (dataField.screen != null) {
            int indexOfField = dataField.screen.fields.indexOf(dataField);
            if (indexOfField > 0) {

                Field previousField = dataField.screen.fields.get(indexOfField - 1);

                // If we have a previous model and its not added to the root yet then it means that we made a line and its time to add this one
                if (previousField != null && !previousField.addedToRoot) {
                    theFieldIsFirstInLine = false;
                }
            }
        }

        // If is not the first field in the line then we are good to go
        if (!theFieldIsFirstInLine) {
            return true;
        }

        // Fields sized to share a line also get a limit
        if (dataField.params.contains("TDFieldOptionSingleLine") ||
                dataField.params.contains("TDFieldOptionThirdSize") ||
                dataField.params.contains("TDFieldOptionHalfSize") ||
                dataField.params.contains("TDFieldOptionTwoThirdsSize")) {
            return true;
        }

        return false;
    }
}
