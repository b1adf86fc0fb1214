/*
 * Shows a tappable cell with an uppercase title, an optional subtitle, and a green dot that marks
 * the entry as active. A tap opens an options dialog with No and Yes choices, whose labels come
 * from the field's options. The choice sets the active flag, redraws the label and dot, and moves
 * the selected mark between the "Y" and "N" options. getFieldValue reports those options, or the
 * action data for treatment fields.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

public final class FormCellWithSubtitle extends FormCellBase {
	public FormCellWithSubtitle(MainActivity activity, Field field) {
		super(activity, field);
		for (FieldOption option : field.options) {
			// The cell starts active unless an option whose value is "N" is already selected.
			if (option.value.equals("N") && option.selected) {
				isActive = false;
			}
		}

		setLayoutParams();
		addTitleLabel();

		updateTitleLabel();

		setBackgroundColor(this.getResources().getColor(R.color.textFieldBackgroundColor));

		greenDot = new ImageView(activity);
		int pixel = getResources().getDimensionPixelSize(R.dimen.gardafen_cell_dot_size);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pixel, pixel);
		params.rightMargin = pixel;
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		greenDot.setLayoutParams(params);

		addView(greenDot);
		updateGreenDot();

		addTopBorder();
		addBottomBorder();

		setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Medicine entries that are inactive ignore taps, so their status cannot be turned
				// back on from here.
				if (!isActive && field.params.contains("TDFieldOptionIsMedicine")) {
					return;
				}
				editStatus();
			}

		});
	}

	private void updateGreenDot() {
		if (isActive && !field.title.isEmpty()) {
			greenDot.setImageResource(R.drawable.gardafen_circle_green);
		} else {
			greenDot.setImageResource(android.R.color.transparent);
		}
	}

	private void updateTitleLabel() {
		if (titleLabel == null) {
			return;
		}
		// Builds the title in the body font and, if there is subtitle text, appends it on a new
		// line in the subtitle font. For example, "Aspirin" with "1 tablet, daily" gives
		// "ASPIRIN\n1 tablet, daily", and the second span covers characters 7 to 23.
		SpannableStringBuilder ssb = new SpannableStringBuilder(field.title.toUpperCase());
		ssb.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), 0, ssb.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		if (!field.text.isEmpty()) {

			int endIndex = ssb.length();
			String lineBreak = "\n" + field.text;
			// With an empty title the newline is dropped, so the subtitle starts at index 0 and
			// the span still covers all of it.
			if (endIndex == 0) {
				lineBreak = lineBreak.replace("\n", "");
			}
			ssb.append(lineBreak);
			ssb.setSpan(new CustomTypefaceSpan(TDFonts.formCellSubtitleFont().getTypeface()), endIndex, endIndex + lineBreak.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.getLayoutParams();
			// A cell without a title is fixed at 40 dp, converted to pixels using density.
			// Otherwise it wraps its content.
			if (field.title.isEmpty()) {
				params.height = Math.round(40 * density);
			} else {
				params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			}
		}

		// The label is dimmed to half opacity when the entry is inactive or has no title.
		if (isActive && !field.title.isEmpty()) {
			titleLabel.setAlpha(1.0f);
		} else {
			titleLabel.setAlpha(0.5f);
		}
		TDFont.setFont(titleLabel, TDFonts.formCellSubtitleFont());
		titleLabel.setText(ssb);
	}

	private void editStatus() {

		if (field.title.isEmpty()) {
			return;
		}

		String yesText = "";
		String noText = "";
		// The option named "Y" supplies the Yes label. Every other option overwrites the No label,
		// so the last non-"Y" option wins.
		for (FieldOption fieldOption : field.options) {
			if (fieldOption.name.equals("Y")) {
				yesText = fieldOption.text;
			} else {
				noText = fieldOption.text;
			}
		}

		// No dialog is shown unless both labels are non-empty.
		if (yesText.isEmpty() || noText.isEmpty()) {
			return;
		}
		Dialog dialog = mainAct.createOptionsDialog();
		dialog.show();

		final TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		dialogTitle.setText(editStatusTitle());
		final TextView dialogCancel = (TextView) dialog.findViewById(R.id.dialog_cancel);

		dialogCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mainAct.dismissOptionsDialog();
			}

		});

		final RadioGroup dialogRadioGroup = (RadioGroup) dialog.findViewById(R.id.dialog_radio_group);

		RadioButton buttonNo = Misc.createRadioButton(mainAct);
		buttonNo.setText(noText);
		buttonNo.setTextColor(this.getResources().getColor(R.color.radio_button_red));
		buttonNo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				isActive = false;
				updateTitleLabel();
				updateGreenDot();
				mainAct.dismissOptionsDialog();

				// Choosing No clears the selected mark on the "Y" option and sets it on the "N"
				// option. Yes does the opposite, so getFieldValue returns the value of the latest
				// choice.
				for (FieldOption fieldOption : field.options) {
					if (fieldOption.name.equals("Y")) {
						fieldOption.selected = false;
					}
					if (fieldOption.name.equals("N")) {
						fieldOption.selected = true;
					}
				}
			}

		});
		dialogRadioGroup.addView(buttonNo);

		RadioButton buttonYes = Misc.createRadioButton(mainAct);
		buttonYes.setText(yesText);
		buttonYes.setTextColor(this.getResources().getColor(R.color.dialog_button_text));
		buttonYes.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				isActive = true;
				updateTitleLabel();
				updateGreenDot();
				mainAct.dismissOptionsDialog();

				for (FieldOption fieldOption : field.options) {
					if (fieldOption.name.equals("Y")) {
						fieldOption.selected = true;
					}
					if (fieldOption.name.equals("N")) {
						fieldOption.selected = false;
					}
				}
			}

		});
		dialogRadioGroup.addView(buttonYes);

		// The radio button that matches the current state is checked in advance.
		if (isActive) {
			buttonYes.setChecked(true);
		} else {
			buttonNo.setChecked(true);
		}
	}

	private String editStatusTitle() {

		String returnValue = "";
		if (field.params.contains("TDFieldOptionIsAllergy")) {
			// For allergies, the subtitle text is shown as the reaction. Otherwise the text must
			// split on ", " into at least two parts, for example "1 tablet, daily" gives quantity
			// "1 tablet" and frequency "daily", and any further parts are ignored. With fewer
			// parts the dialog title is empty.
			returnValue = field.title + "\nReaction: " + field.text;
		} else {
			String[] strings = field.text.split(", ");
			if (strings.length > 1) {
				returnValue = field.title + "\nQuantity: " + strings[0] + "\nFrequency: " + strings[1];
			}
		}
		return returnValue;
	}

	private ImageView greenDot;
	/**
	 * True while the entry is active. It drives the dot, the label opacity and the preset dialog
	 * choice.
	 */
	private boolean isActive = true;

	@Override
	public Object getFieldValue() {

		// Treatment fields that have an action return that action's data instead of an option
		// value.
		if (field.params.contains("TDFieldOptionIsTreatment")) {
			if (field.action != null) {
				return field.action.data;
			}

		}

		/* Value of the selected option, "Y" if none is selected. */
		for (FieldOption fieldOption : field.options) {
			if (fieldOption.selected) {
				return fieldOption.value;
			}
		}
		return "Y";

	}

	@Override
	public void setFieldValue(Object value) {
	}
}
