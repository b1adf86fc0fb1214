/*
 * Maps color names and hex strings to ARGB ints, and builds derived colors and button backgrounds.
 * Named colors resolve to fixed constants, to app resources or, for lightBlue, purple and green,
 * to overrides held in ApiInstance static fields with resource fallbacks. Unknown names containing
 * 0x go to colorFromHex. getHighlightColor and blendColor compute new colors from existing ones.
 * setCursorColor swaps a TextView's cursor drawable through reflection, and setButtonBackground
 * installs a pressed-state background: a ripple on Lollipop and later, a state list before it.
 */
package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;

import java.lang.reflect.Field;

public final class ColorUtils {

	/**
	 * Null or empty input, an unknown name without 0x, and a failed hex parse all return the plain
	 * lightBlueColor resource, not the ApiInstance override that the "lightBlue" name returns.
	 */
	public static int colorForColorString(Context context, String color) {

        int ret = context.getResources().getColor(R.color.lightBlueColor);

        if (color == null || color.isEmpty() || context == null) {

            return ret;
        }

        if (color.equals("lightBlue")) { ret = lightBlueColor(context); }
        else if (color.equals("gray")) { ret = context.getResources().getColor(R.color.secondaryGrayColor); }
        else if (color.equals("lightGray")) { ret = context.getResources().getColor(R.color.lightGrayColor); }
        else if (color.equals("lighterGray")) { ret = context.getResources().getColor(R.color.lighterGrayColor); }
        else if (color.equals("darkGray")) { ret = context.getResources().getColor(R.color.darkGrayColor); }
        else if (color.equals("messageCellGray")) { ret = context.getResources().getColor(R.color.messageCellGrayColor); }
        else if (color.equals("semiTransparentWhite")) { ret = 0x33FFFFFF; }
        else if (color.equals("purple")) { ret = brandPurpleColor(context); }
        else if (color.equals("green")) { ret = lightGreenColor(context); }
        else if (color.equals("white")) { ret = 0xFFFFFFFF; }
        else if (color.equals("black")) { ret = 0xFF000000; }
        else if (color.equals("clear")) { ret = 0x00FFFFFF; }
        else if (color.equals("cvsRed")) { ret = context.getResources().getColor(R.color.cvs_red); }
        else if (color.equals("red")) { ret = 0xFFFF0000; }
        else if (color.equals("partner_healthiestyou_orange")) { ret = 0xFFF57C00; }
        else if (color.equals("fieldTitleLabelTextColor")) { ret = context.getResources().getColor(R.color.fieldTitleLabelTextColor); }
        else {
            // The 0x may appear anywhere, but colorFromHex reads fixed positions 2 to 7, so only a
            // leading prefix parses correctly; "0x3366CC" gives r=0x33, g=0x66, b=0xCC.
            if (color.contains("0x")) {
                ret = colorFromHex(color, ret);
            }
        }

        return ret;
	}


	/**
	 * Uses ApiInstance.tertiaryColor when it is non-null, otherwise the bundled lightBlueColor
	 * resource.
	 */
	public static int lightBlueColor(Context context) {
		Integer color = ApiInstance.tertiaryColor;

		return color==null ? context.getResources().getColor(R.color.lightBlueColor) : color;
	}


	/**
	 * Uses ApiInstance.secondaryColor when it is non-null, otherwise the lightGreenColor resource.
	 */
	public static int lightGreenColor(Context context) {
		Integer color = ApiInstance.secondaryColor;

		return color==null ? context.getResources().getColor(R.color.lightGreenColor) : color.intValue();
	}


	/**
	 * Uses ApiInstance.primaryColor when it is non-null, otherwise the brandPurpleColor resource.
	 */
	public static int brandPurpleColor(Context context) {
		Integer color = ApiInstance.primaryColor;

		return color==null ? context.getResources().getColor(R.color.brandPurpleColor) : color;
	}


	/**
	 * Uses ApiInstance.errorColor when it is non-null, otherwise the errorYellowColor resource.
	 */
	public static int errorYellowColor(Context context) {
		Integer color = ApiInstance.errorColor;

		return color==null ? context.getResources().getColor(R.color.errorYellowColor) : color;
	}


	/**
	 * Reads only three two-digit pairs after a two-character prefix and ignores anything past
	 * index 8, and Color.rgb makes the result opaque. "0xFF8800" becomes r=255, g=136, b=0, giving
	 * 0xFFFF8800. A string shorter than 8 characters, or one with non-hex digits, throws inside
	 * the try; the error is logged and defValue comes back.
	 */
	public static int colorFromHex(String colorHex, int defValue) {

		int color = defValue;
		try {
			int r = Integer.valueOf(colorHex.substring(2, 4), 16);
			int g = Integer.valueOf(colorHex.substring(4, 6), 16);
			int b = Integer.valueOf(colorHex.substring(6, 8), 16);

			color = Color.rgb(r, g, b);
		} catch(Exception e) {
			String oe = e.getMessage();
			Logger.TDLogE(ColorUtils.class, "error parsing HEX color: " + oe);
		}

		return color;
	}


	/**
	 * Only lightness changes; hue and saturation stay. Above 0.5 it is halved (0.8 to 0.4), above
	 * 0.25 it gains 0.35 (0.4 to 0.75), otherwise it gains 0.65 (0.1 to 0.75). The largest result
	 * is 0.9, so it stays within 0..1.
	 */
	public static int getHighlightColor(int rgbColor){
		float[] hsl = new float[3];
		android.support.v4.graphics.ColorUtils.colorToHSL(rgbColor, hsl);

		if (hsl[2] > 0.5f) {
			hsl[2] *= 0.5f;
		} else if (hsl[2] > 0.25f) {
			hsl[2] += 0.35f;
		} else {
			hsl[2] += 0.65f;
		}
		rgbColor = android.support.v4.graphics.ColorUtils.HSLToColor(hsl);
		return rgbColor;
	}


	/**
	 * Linear mix per channel: ratio 0 yields color1 and ratio 1 yields color2. Red 200 and 100 at
	 * ratio 0.25 give 200*0.75+100*0.25 = 175. The casts truncate, and alpha is dropped, so the
	 * result is opaque.
	 */
	public static int blendColor(int color1, int color2, float ratio) {
		final float inverseRatio = 1f - ratio;
		final float r = (Color.red(color1) * inverseRatio) + (Color.red(color2) * ratio);
		final float g = (Color.green(color1) * inverseRatio) + (Color.green(color2) * ratio);
		final float b = (Color.blue(color1) * inverseRatio) + (Color.blue(color2) * ratio);
		return Color.rgb((int) r, (int) g, (int) b);
	}


	/**
	 * Writes the private TextView field mCursorDrawableRes by reflection, so editField must be a
	 * TextView instance. Any colorStr other than purple or green, including null or empty, gets
	 * the blue cursor drawable.
	 */
	public static void setCursorColor(Object editField, String colorStr) {
		try {

			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);

			if (colorStr == null || colorStr.isEmpty()) {
				colorStr = "lightBlue";
			}

			if (colorStr.equals("purple")) {
				f.set(editField, R.drawable.gardafen_cursor_purple);
			} else if (colorStr.equals("green")) {
				f.set(editField, R.drawable.gardafen_cursor_green);
			} else {
				// default is light blue
				f.set(editField, R.drawable.gardafen_cursor_blue);
			}

		} catch (NoSuchFieldException | IllegalAccessException exception) {

			// silently ignore errors - nothing we can do anyway
			// we're prepared not to change cursor color if these errors appear
		}
	}


	/**
	 * Both branches give a 4dp corner radius (2*2*density; at density 3 that is 12 px) when
	 * rounding is asked for.
	 */
	public static void setButtonBackground(View view, int mainColor, int pressedColor, boolean shouldRoundCorners) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			StateListDrawable states = new StateListDrawable();

			GradientDrawable gradientDrawableEnabled = new GradientDrawable();
			gradientDrawableEnabled.setColor(mainColor);

			if (shouldRoundCorners) {
				gradientDrawableEnabled.setCornerRadius(2 * 2 * view.getResources().getDisplayMetrics().density);
			}

			states.addState(new int[] {android.R.attr.state_enabled}, gradientDrawableEnabled);

			// The single empty state set matches every state, so pressedColor is the ripple color
			// at all times; the content layer only has an entry for the enabled state.
			RippleDrawable rippleDrawable = new RippleDrawable(new ColorStateList(
					new int[][] { new int[]{} }, new int[]{ pressedColor }
			), states, null);

			view.setBackground(rippleDrawable);

		} else {

			StateListDrawable states = new StateListDrawable();

			GradientDrawable gradientDrawableEnabled = new GradientDrawable();
			gradientDrawableEnabled.setColor(mainColor);

			GradientDrawable gradientDrawablePressed = new GradientDrawable();
			gradientDrawablePressed.setColor(pressedColor);

			if (shouldRoundCorners) {
				gradientDrawableEnabled.setCornerRadius(2 * 2 * view.getResources().getDisplayMetrics().density);
				gradientDrawablePressed.setCornerRadius(2 * 2 * view.getResources().getDisplayMetrics().density);
			}

			// StateListDrawable uses the first matching entry. A pressed, enabled view matches
			// both, so the pressed entry must be added first or pressedColor never shows.
			states.addState(new int[] {android.R.attr.state_pressed}, gradientDrawablePressed);
			states.addState(new int[] {android.R.attr.state_enabled}, gradientDrawableEnabled);

			view.setBackground(states);
		}
	}
}
