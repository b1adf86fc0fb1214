/*
 * Builds a tappable footer item from a Field: an optional icon followed by an optional bold label,
 * laid out in a horizontal LinearLayout. The constructor reads the field's params, name, image,
 * colors and title to decide gravity, which drawable to show and how the label looks. Taps on the
 * icon or label go through clickListener to the field's clickActionListener. Touches on the layout
 * itself only change the pressed look and call callOnClick when a clickActionListener exists. The
 * field's view is pointed back at this button so other code can reach it through the Field.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

/**
 * <p/>
 * Custom View for building a Footer Icon Button
 */
public final class FooterIconButton extends LinearLayout implements FieldValueHandler {

	private FormTextLabelTextView labelView;
    private ImageView icon;

    /**
     * Base label color, kept so the pressed state can derive a highlight from it and restore it
     * afterwards; it stays black unless the field gives a text color.
     */
    private int labelColor = Color.BLACK;

	private Field field;

    private Context context;

	// constructor for the footer icon button
	public FooterIconButton(Context context, Field field) {
		super(context);

		this.context = context;
		this.field = field;
		field.view = this;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Center is checked first, then right, then left, so a field with several alignment
		// options takes the first match; with none, the params keep the LinearLayout default
		// gravity.
		if (field.params.contains("TDFieldOptionCenter")) {
			params.gravity = Gravity.CENTER_HORIZONTAL;
		} else if (field.params.contains("TDFieldOptionRight")) {
			params.gravity = Gravity.RIGHT;
		} else if (field.params.contains("TDFieldOptionLeft")) {
			params.gravity = Gravity.LEFT;
		}

		setLayoutParams(params);
		setGravity(Gravity.CENTER_VERTICAL);

        // The two known button names always use bundled icons and ignore field.image.
        if (field.name.equals("activateButton")) {
            addIconWithResource(R.drawable.icn_activate);
        } else if (field.name.equals("loginButton")) {
            addIconWithResource(R.drawable.icn_lock);
        } else {
            // The drawable name is the image string lowercased with hyphens turned into
            // underscores, so "Arrow-Right" looks up arrow_right; getIdentifier gives 0 when no
            // such drawable exists, and then no icon is added.
            int resourceId = context.getResources().getIdentifier(field.image.toLowerCase().replace("-", "_"), "drawable", context.getPackageName());

            if (resourceId != 0) {
                addIconWithResource(resourceId);
            }
        }

		if (!field.textColor.isEmpty()) {
			labelColor = ColorUtils.colorForColorString(context, field.textColor);
		}

        if (!field.title.isEmpty()) {
            // The icon, when present, was added first, so the label sits to its right.
            labelView = new FormTextLabelTextView(context, field);
            labelView.setText(field.title);

            if (ApiInstance.isAutomatedTesting) {
                labelView.setContentDescription("_FooterIconButton|" + field.title);
            }

            // The label must already exist here, because setTextSize returns early while labelView
            // is null.
            setTextSize();

            labelView.setPadding(getResources().getDimensionPixelSize(R.dimen.gardafen_footer_icon_button_label_left_padding), getResources().getDimensionPixelSize(R.dimen.gardafen_footer_icon_button_label_top_padding), 0, 0);
            labelView.setDefaultKerning();

            labelView.setOnClickListener(clickListener);

            addView(labelView);

            labelView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            labelView.setTextColor(labelColor);
        }
	}

    private void addIconWithResource(int resourceId) {
        // The icon is stored in a field so setPressedState can dim it later.
        icon = new ImageView(context);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        icon.setLayoutParams(params);

        icon.setImageResource(resourceId);
        // The icon is hidden from accessibility services, so only the label is announced.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        if (!field.color.isEmpty()) {
            icon.setColorFilter(ColorUtils.colorForColorString(context, field.color));
        }
        icon.setOnClickListener(clickListener);

        addView(icon);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a click action the layout falls back to normal touch handling and shows no
        // pressed state.
        if (field.clickActionListener == null) {
            return super.onTouchEvent(event);
        }

        // Down and move show the pressed look; up, cancel and any other action clear it.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            setPressedState(true);
        } else {
            setPressedState(false);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // callOnClick runs a click listener set on this layout itself; clickListener is
            // attached only to the icon and label.
            callOnClick();
        }

        // Returning true keeps the rest of the gesture coming to this view, so the later up event
        // arrives.
        return true;
    }

    private void setPressedState(boolean pressed) {
        if (pressed) {
            if (icon != null) {
                // Pressed icons drop to 55% opacity; labels switch to a highlight derived from
                // labelColor.
                icon.setAlpha(0.55f);
            }
            if (labelView != null) {
                labelView.setTextColor(ColorUtils.getHighlightColor(labelColor));
            }
        } else {
            if (icon != null) {
                icon.setAlpha(1.0f);
            }
            if (labelView != null) {
                labelView.setTextColor(labelColor);
            }
        }
    }

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (field.clickActionListener != null) {
				field.clickActionListener.onFieldClicked(field);
			}
		}
	};

	private void setTextSize() {
        if (labelView == null) {
            return;
        }
        TDFont font = TDFonts.fieldBodyFont().inBold();
		// When the field limits font scaling, the bold body font is applied with a scale of 1.2.
		if (TDFont.limitFontScale(field)) {
			TDFont.setFont(labelView, font, 1.2f);
		} else {
			TDFont.setFont(labelView, font);
		}
	}

	@Override
	public Object getFieldValue() {
		return null;
	}

	@Override
	public void setFieldValue(Object value) {

	}

	@Override
	public Field getField() {
		return field;
	}

	@Override
	public void onConfigurationChanged() {
		// Reapplies the font so a changed font scale takes effect.
		setTextSize();
	}

	@Override
	public int getBottomMargin() {
		return 0;
	}
}
