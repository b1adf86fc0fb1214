/*
 * Draws one row of a bullet list: a filled colored circle on the left with a short title centered
 * in it, body text to its right, and an optional status-change date beneath the body. The
 * constructor reads the Field and its optional "field_data" JSON object, builds the child views in
 * a fixed order and prepares the paint. onDraw paints the circle itself, behind the children. A
 * field image, when it names an existing drawable, replaces the circle's title with a white-tinted
 * icon, and a sub-status row draws a fixed smaller circle without the title.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

import org.json.JSONObject;

/**
 * <p/>
 * Custom Form View to display a bullet row
 */
public final class FormBullet extends RelativeLayout implements FieldValueHandler {

	/**
	 * Horizontal margin added on both sides, on top of the field's own left and right padding.
	 */
	private final int hMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

	private TextView circleLabel = new TextView(getContext());
	private TextView subLabel = new TextView(getContext());
	private Paint circlePaint = new Paint();
	/**
	 * Width and height of the bullet area in pixels, used for the circle, its title, the icon and
	 * the text indent.
	 */
	private int size;
	private JSONObject fieldData = null;
	private Field tdField;
	private boolean isSubStatus;

	public FormBullet(Context context, Field field) {
		super(context);

		tdField = field;
		field.view = this;
		size = getResources().getDimensionPixelSize(R.dimen.gardafen_form_bullet_height);

		Object data = field.data.get("field_data");

		// fieldData stays null when "field_data" is missing or not a JSON object; isSubStatus is
		// false when the key is absent.
		if (data != null && data instanceof JSONObject) {
			fieldData = (JSONObject) data;
			isSubStatus = fieldData.optBoolean("isSubStatus");
		}

		// ViewGroups skip onDraw by default; without this the circle would never be painted.
		setWillNotDraw(false);

		final float scale = getResources().getDisplayMetrics().density;
		// LinearLayout params assume the row is placed in a LinearLayout.
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Field padding is in dp and is scaled to pixels; with padding.left 8, density 2 and
		// hMargin 16 px the left margin is 32 px.
		mParams.setMargins(hMargin + Math.round(field.padding.left * scale),
				Math.round(field.padding.top * scale),
				hMargin + Math.round(field.padding.right * scale),
				Math.round(field.padding.bottom * scale));

		setLayoutParams(mParams);

		// The order matters: setUpdatedLabel gives subLabel its id, so it must come after
		// setSubLabel, and the icon is added last so it draws above the circle title.
		setCircleLabel();
		setSubLabel();
		setUpdatedLabel();
		setCheckMark();

		int color = ColorUtils.colorForColorString(context, field.color);

		circlePaint.setAntiAlias(true);
		circlePaint.setColor(color);
	}

	private void setCheckMark() {
		if (tdField.image.isEmpty()) {
			return;
		}

		// Uses the same drawable naming as the image field elsewhere: lowercase, hyphens as
		// underscores; 0 means no match and the title is kept.
		int mResourceId = getResources().getIdentifier(tdField.image.toLowerCase().replace("-", "_"), "drawable", getContext().getPackageName());

		if (mResourceId == 0) {
			return;
		}

		circleLabel.setVisibility(View.GONE);

		ImageView checkView = new ImageView(getContext());


		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(size, size);
		imageParams.addRule(CENTER_VERTICAL);
		// CENTER scaling shows the image at its own size inside the size-by-size box.
		checkView.setScaleType(ImageView.ScaleType.CENTER);
		checkView.setLayoutParams(imageParams);
		checkView.setImageResource(mResourceId);
		checkView.setColorFilter(Color.WHITE);

		addView(checkView);
	}

	private void setUpdatedLabel() {
		// The date line appears only when field_data has a non-empty "formattedStatusChangeDate".
		if (fieldData == null) {
			return;
		}

		String title = fieldData.optString("formattedStatusChangeDate");

		if (title.isEmpty()) {
			return;
		}

		TextView titleLabel = new TextView(getContext());
		titleLabel.setText(title);
		titleLabel.setTextColor(Color.BLACK);

		TDFont.setFont(titleLabel, TDFonts.lightFont());

		RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Giving subLabel a generated id lets this label be placed below it.
		subLabel.setId(View.generateViewId());
		mParams.addRule(RelativeLayout.BELOW, subLabel.getId());
		// The indent is the bullet width plus 12 dp, so with size 40 px and density 2 the text
		// starts at 64 px, matching the body text.
		mParams.leftMargin = size + Math.round(12 * getResources().getDisplayMetrics().density);
		mParams.topMargin = Math.round(5 * getResources().getDisplayMetrics().density);
		titleLabel.setLayoutParams(mParams);

		addView(titleLabel);
	}

	private void setSubLabel() {
		RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mParams.leftMargin = size + Math.round(12 * getResources().getDisplayMetrics().density);
		mParams.topMargin = Math.round(5 * getResources().getDisplayMetrics().density);
		subLabel.setLayoutParams(mParams);
		subLabel.setTextColor(Color.BLACK);

		TDFont.setFont(subLabel, TDFonts.fieldBodyFont());

		if (!tdField.text.isEmpty()) {
			subLabel.setText(tdField.text);
		}

		addView(subLabel);
	}

	private void setCircleLabel() {
		RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(size, size);
		circleLabel.setLayoutParams(mParams);
		circleLabel.setTextColor(Color.WHITE);
		circleLabel.setGravity(Gravity.CENTER);

		TDFont.setFont(circleLabel, TDFonts.fieldHeaderFont());

		if (!tdField.title.isEmpty()) {
			circleLabel.setText(tdField.title);
		}
		addView(circleLabel);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float radius = size / 2.0f;

		if (isSubStatus) {
			// Sub-status rows use an 18 dp radius, for example 54 px at density 3, and hide the
			// title.
			radius = 18 * getResources().getDisplayMetrics().density;
			circleLabel.setVisibility(View.GONE);
		}
		// The circle is centered on the bullet column horizontally and on the row's full height
		// vertically, so with a 40 px bullet the default radius is 20 px and it touches the column
		// edges.
		canvas.drawCircle(size / 2.0f, getHeight() / 2.0f, radius, circlePaint);
	}

	@Override
	public Field getField() {
		return tdField;
	}

	@Override
	public void onConfigurationChanged() {
		//do nothing
	}

	@Override
	public int getBottomMargin() {
		return 0;
	}

	@Override
	public Object getFieldValue() {
		return null;
	}

	@Override
	public void setFieldValue(Object value) {

	}
}
