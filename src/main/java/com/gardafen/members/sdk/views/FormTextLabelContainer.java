/*
 * Builds a read-only form row from a Field: an optional gray title label above a bold value label,
 * an optional divider, and layout params whose margins, width and weight come from the field's
 * option strings. The constructor does all the work in a fixed order. It registers itself as
 * field.view and converts the raw text (full date, Y/N flag or state lookup, then upper-casing).
 * It then picks a plain or link-capable FormTextLabelTextView for the value and computes margins
 * and size before applying fonts through setTextSize. Values pushed in from outside are ignored,
 * getFieldValue reads field.text directly, and onConfigurationChanged reapplies the fonts.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FormTextLabelContainer extends LinearLayout implements FieldValueHandler
{
	private Field field;
	/**
	 * Kept as a field so the margins chosen in the divider or no-divider branch can be read back
	 * and rewritten by the sizing loop.
	 */
	private LayoutParams rlp;
	private FormTextLabelTextView titleTextField;
	private FormTextLabelTextView valueView;
	private boolean isLocked;

	public void setText(final String text)
	{
		// The title label exists only when the field's title was non-empty, so this is a no-op
		// otherwise.
		if (this.titleTextField == null)
			return;

		this.titleTextField.setText(text);
	}

	public FormTextLabelContainer(final Activity context, final Field field, final BaseViewController vc)
	{
		super(context);
		this.field = field;
		this.field.view = this;
		this.setOrientation(VERTICAL);

		// Right gravity aligns both labels to the right edge of this vertical layout.
		if (this.field.params.contains("TDFieldOptionRight"))
			this.setGravity(Gravity.RIGHT);

		final float density = this.getResources().getDisplayMetrics().density;

		// The title label is created only for a non-empty title, which is why setText and
		// setTextSize check it for null.
		if (!field.title.isEmpty())
		{
			this.titleTextField = new FormTextLabelTextView(context);
			final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = Math.round(1.25f * density);
			this.titleTextField.setLayoutParams(lp);
			this.titleTextField.setText(this.field.title);
			this.titleTextField.setTextColor(ColorUtils.colorForColorString(context, "darkGray"));
			this.addView(this.titleTextField);
		}

		if (!this.field.text.isEmpty())
		{
			String text = this.field.text;

			// The conversions exclude each other: only the first matching option among full date,
			// boolean and state is applied.
			if (this.field.params.contains("TDFieldOptionConvertFullDate"))
			{
				text = Misc.fullDateTimeFormatWithTimeZonePlus(vc.getTimeZone(), text);
			}
			else if (this.field.params.contains("TDFieldOptionConvertBool"))
			{
				// Any value other than exactly "Y" becomes "No", so "y" and "N" both show No.
				if (text.equals("Y"))
					text = "Yes";
				else
					text = "No";
			}
			else if (this.field.params.contains("TDFieldOptionConvertState"))
			{
				// Looks the value up in a JSON array of value/text objects loaded from assets and
				// takes the first match; with no match, or if loading or parsing throws, the text
				// stays as given.
				try
				{
					final JSONArray array = new JSONArray(Misc.loadFileFromAssets(context, "gardafen_sdk/state_strings.txt"));

					for (int i = 0; i < array.length(); i++)
					{
						final JSONObject object = array.getJSONObject(i);

						if (text.equals(object.optString("value")))
						{
							text = object.optString("text");
							break;
						}
					}
				}
				catch (final Exception parseError)
				{
				}
			}

			// Upper-casing runs after conversion, so a converted "Yes" is shown as "YES".
			if (this.field.params.contains("TDFieldOptionCapitalizeCharacters"))
				text = text.toUpperCase();

			// The link variant needs the Field and controller to build clickable spans; its
			// constructor also points field.view at that label, replacing this container.
			if (this.field.params.contains("TDFieldOptionIsLink"))
				this.valueView = new FormTextLabelTextView(context, this.field, vc);
			else
				this.valueView = new FormTextLabelTextView(context);

			// Bold is set before setText because the setText override reapplies appearance, which
			// reads the bold flag.
			this.valueView.setBold(true);
			this.valueView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			this.valueView.setText(text);

			if (!this.field.textColor.isEmpty())
				this.valueView.setTextColor(ColorUtils.colorForColorString(context, this.field.textColor));
			else
				this.valueView.setTextColor(Color.BLACK);

			this.addView(this.valueView);
		}

		// Full width and wrap height; the branches below only set margins, which the sizing loop
		// then adjusts.
		this.rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		if (field.params.contains("TDFieldOptionHasBottomDivider"))
		{
			final View divider = new View(context);
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					this.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));
			// Divider margins add 7.5dp above and 3dp below the field padding, and topMargin is
			// added unscaled; with density 2 and zero padding and topMargin that is 15px on top
			// and 6px below.
			lp.setMargins(Math.round(this.field.padding.left * density),
					Math.round((this.field.padding.top + 7.5f) * density) + this.field.topMargin,
					Math.round(this.field.padding.right * density), Math.round((this.field.padding.bottom + 3.0f) * density));
			divider.setLayoutParams(lp);

			if (!this.field.color.isEmpty())
				divider.setBackgroundColor(ColorUtils.colorForColorString(context, field.color));
			else
				divider.setBackgroundColor(this.getResources().getColor(R.color.secondaryGrayColor));

			this.addView(divider);

			// With a divider, only non-footer fields get side margins on the container, and its
			// top and bottom margins stay zero.
			if (!this.field.isFooter())
			{
				final int margin = this.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
				this.rlp.setMargins(margin, 0, margin, 0);
			}
		}
		else
		{
			final int margin = this.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
			// Without a divider the field padding becomes container margin, plus the standard
			// horizontal margin on each side; padding.left 4 at density 2 with a 16px margin gives
			// 24px.
			this.rlp.setMargins(Math.round(this.field.padding.left * density) + margin, Math.round(this.field.padding.top * density)
					+ this.field.topMargin, Math.round(this.field.padding.right * density) + margin, Math.round(this.field.padding.bottom
					* density));
		}

		// Fractional-size options switch to width 0 with a weight so a horizontal parent shares
		// space by weight, and they drop the side margins; if several appear, the last one in
		// params wins, and top and bottom margins are kept.
		float weight = 0.0f;
		int width = LayoutParams.MATCH_PARENT;
		int lr = this.rlp.leftMargin;
		int rr = this.rlp.rightMargin;
		final int tr = this.rlp.topMargin;
		final int br = this.rlp.bottomMargin;

		for (final String option : this.field.params)
		{
			if (option.equals("TDFieldOptionHalfSize"))
			{
				weight = 0.5f;
				width = LayoutParams.MATCH_PARENT * 0;
				lr = rr = 0;
			}
			else if (option.equals("TDFieldOptionTwoThirdsSize"))
			{
				weight = 2.0f / 3.0f;
				width = LayoutParams.MATCH_PARENT * 0;
				lr = rr = 0;
			}
			else if (option.equals("TDFieldOptionThirdSize"))
			{
				weight = 1.0f / 3.0f;
				width = LayoutParams.MATCH_PARENT * 0;
				lr = rr = 0;
			}

			if (option.equals("TDFieldOptionLocked"))
			{
				this.isLocked = true;
			}
		}

		this.rlp.width = width;
		this.rlp.weight = weight;
		this.rlp.setMargins(lr, tr, rr, br);
		this.setLayoutParams(this.rlp);
		// 8dp of bottom padding, which is 16px at density 2.
		this.setPadding(0, 0, 0, Math.round(density * 8));

		// Fonts are applied last, once both labels exist.
		this.setTextSize();
	}

	/**
	 * The title always gets the title font; for the value, TDFieldOptionFontHeader wins, then Bold
	 * without FontPharmacy, then FontMediumHeader, else the body font.
	 */
	private void setTextSize()
	{
		if (this.titleTextField != null)
			TDFont.setFont(this.titleTextField, TDFonts.fieldTitleLabelFont());

		if (this.valueView != null)
		{
			if (this.field.params.contains("TDFieldOptionFontHeader"))
			{
				TDFont.setFont(this.valueView, TDFonts.fieldHeaderFont());

				final float density = this.getResources().getDisplayMetrics().density;
				// Negative top padding pulls the header-font value up by 6dp, 12px at density 2.
				this.valueView.setPadding(0, -Math.round(density * 6), 0, 0);
			}
			else if (this.field.params.contains("TDFieldOptionBold")
					&& !this.field.params.contains("TDFieldOptionFontPharmacy"))
				TDFont.setFont(this.valueView, TDFonts.fieldBodyFont());
			else if (this.field.params.contains("TDFieldOptionFontMediumHeader"))
				TDFont.setFont(this.valueView, TDFonts.fieldHeaderFont());
			else
				TDFont.setFont(this.valueView, TDFonts.fieldBodyFont());
		}
	}

	@Override
	public void setFieldValue(final Object value)
	{
		// We do nothing. This is non-editable.
	}

	@Override
	public String getFieldValue()
	{
		// Returns null for empty text, otherwise the raw, unconverted text with every "$" removed,
		// so "$1,250" yields "1,250".
		if (this.field.text.isEmpty())
			return null;

		return this.field.text.replace("$", "");
	}

	@Override
	public Field getField()
	{
		return this.field;
	}

	@Override
	public void onConfigurationChanged()
	{
		this.setTextSize();
	}

	@Override
	public int getBottomMargin()
	{
		return 0;
	}
}
