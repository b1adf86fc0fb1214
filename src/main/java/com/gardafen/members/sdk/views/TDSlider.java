/*
 * Draws a custom stepped slider for a form field, with one stop and one label per field option,
 * and reports the chosen option's value. Releases, programmatic values and accessibility actions
 * all go through animateToSteppedProgress. That method rounds to the nearest multiple of stepSize
 * and animates there. valueInitialized separates "no choice yet" from a real choice: it hides the
 * thumb and makes getFieldValue return null until a touch or a value arrives. errorStatus switches
 * the track to the error color until the next touch starts.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

public final class TDSlider extends SeekBar implements SeekBar.OnSeekBarChangeListener, FieldValueHandler {
	private LinearLayout.LayoutParams layoutParams;

	Context context;
	private int thumbOffset;
	private int seekBarTopMargin;

	/**
	 * Paints shared by onDraw and the label code. setupPaintVariables sets their colors once.
	 */
	Paint paintFilledInGray = new Paint(), paintFilledInYellow = new Paint(), paintFilledInWhite = new Paint(), thumbCenterCircle = new Paint(), thumbOutline = new Paint(), seekbarPaint = new Paint(), paintLabels = new Paint();
	Field field;

	/**
	 * Progress distance between adjacent options. The constructor replaces it once the option
	 * count is known.
	 */
	int stepSize = 100 / 3;
	/**
	 * Milliseconds for a move of half a step; animateToProgress scales longer moves from it.
	 */
	int baseAnimationDuration = 400;

	private int padding;
	boolean errorStatus = false;

	/**
	 * False means no choice has been made, so no thumb is drawn and getFieldValue returns null.
	 */
	boolean valueInitialized;

	public TDSlider(Context context, Field field) {
		super(context);

		this.context = context;
		this.field = field;
		
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		setLayoutParams();
		setPadding();
		setThumbOffset();

		// Fields marked TDFieldOptionDefaultEmpty start with no choice. Others start initialized
		// at the first stop.
		if (field.params.contains("TDFieldOptionDefaultEmpty")) {
			valueInitialized = false;
		} else {
			valueInitialized = true;
		}

		// The division is integer, before rounding. With max 100, 4 options give 33 and 3 give 50.
		// 7 options give 16, so the last stop is 96. A single option uses the whole range as one step.
		stepSize = Math.round(getMax() / Math.max(field.options.size() - 1, 1));

		setKeyProgressIncrement(stepSize);
		setOnSeekBarChangeListener(this);

		// Hides the built-in progress track. onDraw paints its own track and never calls
		// super.onDraw.
		this.getProgressDrawable().setAlpha(0);

		setupPaintVariables();
	}

	private void setThumbOffset() {
		thumbOffset = Math.round(ApiInstance.density * 16);
		setThumbOffset(thumbOffset);
	}

	private void setPadding() {
		padding = Math.round(16 * ApiInstance.density);
		setPadding(padding, 0, padding, 0);
	}

	public void setValue(int o) { 
		animateToSteppedProgress(o);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Any touch counts as a choice and clears an earlier error state.
		if (!valueInitialized) {
			valueInitialized = true;
		}
		errorStatus = false;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Snaps the released position to the nearest option.
		animateToSteppedProgress(this.getProgress());
	}

	/**
	 * Rounds to the nearest multiple of stepSize. With stepSize 33, 49 gives 1.48, which rounds to
	 * 1 and returns 33; 50 gives 1.52, which rounds to 2 and returns 66.
	 */
	private int returnClosestSteppedValue(int startPos) {
		double m = (double)startPos / stepSize;
		int r = (int) Math.round(m);
		return r * stepSize;
	}


	public void animateToProgress(int animatedValue) {
		valueInitialized = true;
		int current = this.getProgress();

		int target = animatedValue;

		// With stepSize 33 the last stop is 99, so it is pushed to 100 to reach the end of the
		// track.
		if (target == 99) {
			target = 100;
		}

		int diff = current - target;

		diff = diff < 0 ? diff * -1 : diff;
		long numberOfSteps = Double.valueOf(diff).longValue();
		// Duration grows with distance counted in half-steps (integer division). With stepSize 33
		// a half-step is 16, so a one-step move of 33 takes 33 / 16 * 400 = 825 ms, and a zero
		// move takes zero time.
		long numberOfPositions = stepSize / 2;
		double relativeDifference = (double) numberOfSteps / numberOfPositions;

		double duration = relativeDifference * baseAnimationDuration;	

		// Each frame sets progress directly, and onDraw redraws the slider.
		ValueAnimator anim = ValueAnimator.ofInt(current, target);
		anim.setDuration((long) duration);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int x = (Integer) animation.getAnimatedValue();
				setProgress(x);
			}
		});
		anim.start();
	}

	public void animateToSteppedProgress(int animatedValue) {
		animateToProgress(returnClosestSteppedValue(animatedValue));
	}

	/**
	 * Labels are centered on each stop, shifted right by leftRightMargin, at the given y. If an
	 * option arrives marked selected while no choice exists, the first draw animates to it and
	 * clears the flag, so this happens once.
	 */
	public void drawSeekbarLabels(Field field, Canvas canvas, int centerYValue) {
		float labelY = centerYValue;

		float drawableWidth = this.getWidth() - (padding * 2);

		for (int i = 0; i < field.options.size(); i++) {
			FieldOption option = field.options.get(i);
			float xValue = thumbOffset + (float)(returnClosestSteppedValue(stepSize * i) / (double)this.getMax() * drawableWidth) + leftRightMargin(); 
			canvas.drawText(option.text, xValue, labelY, paintLabels);
			if (option.selected && !valueInitialized) {
				this.valueInitialized = true;
				animateToSteppedProgress(stepSize * i);
				option.selected = false;
			}
		}
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		float drawableWidth = this.getWidth() - (padding * 2);

		int drawableHeight = this.getHeight();
		int xValueOffset = thumbOffset;

		// X positions are a fraction of the width inside the padding, offset from the left by
		// thumbOffset.
		double percentComplete = (double) getProgress() / (double) getMax();

		float currentValueXValue =  xValueOffset + (int) (percentComplete * drawableWidth);
		float centerYValue = drawableHeight / 2f;
		// Radii scale with view height. At 64 px, the thumb ring is about 21 px, the step dots
		// about 13 px and the center dot about 11 px.
		float xValueToCenterYValueMargin = drawableHeight / 6f;	
		float outerCircleRadius = drawableHeight / 3f;
		float innerCircleRadius = drawableHeight / 5f;

		// Width of the filled track, taking progress out of 100.
		float paintWidth =  getProgress()/ 100f * drawableWidth;


		// In the normal state, a 6 dp filled bar runs up to the thumb, then a 3 dp gray bar runs
		// to the end. In the error state only the thin remainder is drawn, in the error color.
		if (!errorStatus) {
			canvas.drawRect(xValueOffset, centerYValue-(3 * ApiInstance.density), xValueOffset + paintWidth, centerYValue + (3 * ApiInstance.density), seekbarPaint);
			canvas.drawRect(xValueOffset + paintWidth, centerYValue-(1.5f * ApiInstance.density), xValueOffset + drawableWidth, centerYValue + (1.5f * ApiInstance.density), paintFilledInGray);
		} else {
			canvas.drawRect(xValueOffset + paintWidth, centerYValue-(1.5f * ApiInstance.density), xValueOffset + drawableWidth, centerYValue + (1.5f * ApiInstance.density), paintFilledInYellow);
		}

		for (int i = 0; i < field.options.size(); i++) {
			float optionXValue = thumbOffset + (int)((double)(stepSize * i) / (double)this.getMax() * drawableWidth);
			// The stop under the thumb gets a ring with a center dot, passed stops get a filled
			// dot, and stops ahead (or all stops, with no choice) get a small gray dot. In the
			// error state an error-colored dot is drawn on top.
			if (getProgress() == stepSize * i && valueInitialized) {
				canvas.drawCircle(optionXValue, centerYValue, innerCircleRadius, thumbOutline);
				canvas.drawCircle(optionXValue, centerYValue, xValueToCenterYValueMargin, thumbCenterCircle);
			} else if (getProgress() >= stepSize * i && valueInitialized) {
				canvas.drawCircle(optionXValue, centerYValue, innerCircleRadius, thumbCenterCircle);
			} else {
				canvas.drawCircle(optionXValue, centerYValue, xValueToCenterYValueMargin, paintFilledInGray);
			}
			if (errorStatus) {
				canvas.drawCircle(optionXValue, centerYValue, innerCircleRadius, paintFilledInYellow);
			}
		}

		// Draws the thumb only once a choice exists: a colored ring, a white fill, then a colored
		// center dot.
		if (valueInitialized) {
			canvas.drawCircle(currentValueXValue, centerYValue, outerCircleRadius, thumbOutline);
			canvas.drawCircle(currentValueXValue, centerYValue, outerCircleRadius, paintFilledInWhite);
			canvas.drawCircle(currentValueXValue, centerYValue, xValueToCenterYValueMargin, thumbCenterCircle);
		}
	}

	private void setupPaintVariables() {
		// Falls back to lightBlue when the field has no color or an empty one.
		String color = (field.color != null && !field.color.isEmpty()) ? field.color : "lightBlue";
		int completeColor = ColorUtils.colorForColorString(context, color);

		thumbOutline.setStyle(Paint.Style.STROKE);
		setThumbOutlineThickness();
		thumbOutline.setColor(completeColor);
		thumbOutline.setAntiAlias(true);

		thumbCenterCircle.setStyle(Paint.Style.FILL_AND_STROKE);
		thumbCenterCircle.setColor(completeColor);
		thumbCenterCircle.setAntiAlias(true);

		paintFilledInGray.setStyle(Paint.Style.FILL_AND_STROKE);
		paintFilledInGray.setColor(ColorUtils.colorForColorString(context, "gray"));
		paintFilledInGray.setAntiAlias(true);

		paintFilledInYellow.setStyle(Paint.Style.FILL_AND_STROKE);
		paintFilledInYellow.setColor(ColorUtils.errorYellowColor(context));
		paintFilledInYellow.setAntiAlias(true);

		paintFilledInWhite.setStyle(Paint.Style.FILL_AND_STROKE);
		paintFilledInWhite.setColor(ColorUtils.colorForColorString(context, "white"));
		paintFilledInWhite.setAntiAlias(true);

		seekbarPaint.setColor(completeColor);
		seekbarPaint.setAntiAlias(true);

		paintLabels.setColor(completeColor);
		paintLabels.setTextAlign(Paint.Align.CENTER);
		paintLabels.setAntiAlias(true);
		setTextSize();
	}

	@Override
	public Object getFieldValue() {
		if (!valueInitialized) return null;
		if (field.options.size() > 0) {
			// The product is divided as integers before rounding. With 4 options, progress 66
			// gives 264 / 100 = 2, which is option 2. Progress 100 gives 4, which is out of range
			// and falls back to the last option.
			int index = Math.round(field.options.size() * this.getProgress() / this.getMax());
			try {
				return field.options.get(index).value;
			} catch (IndexOutOfBoundsException e) {
				return field.options.get(field.options.size() - 1).value;
			}
		} else {
			// Without options, the raw progress is the value.
			return this.getProgress();
		}
	}

	@Override
	public Field getField() {
		return this.field;
	}
	
	private boolean isValueInitialized() {
		return valueInitialized;
	}

	/**
	 * Needs a choice and no error. setErrorStatus sets an error that lasts until the next touch
	 * starts.
	 */
	public boolean isValid() {
		return (isValueInitialized() && !errorStatus);
	}

	public void setErrorStatus() {
		this.errorStatus = true;
	}

	@Override
	public int getBottomMargin() {
		return 0;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) { } 

	@Override
	public void setFieldValue(Object value) { }

	@Override
	public void onConfigurationChanged() {
		// Recomputes the sizes taken from ApiInstance.density, and the label size, after a
		// configuration change.
		setLayoutParams();
		setPadding();
		setThumbOffset();
		setThumbOutlineThickness();
		setTextSize();
	}

	private void setThumbOutlineThickness() {
		thumbOutline.setStrokeWidth(2 * ApiInstance.density);
	}

	private void setTextSize() {
		TDFont.setFont(paintLabels, TDFonts.sliderOptionFont());

		// Without a parent, the fit check is skipped and the label keeps the font's own size.
		if (getParent() == null) return; 

		float fontSize = TDFonts.sliderOptionFont().getSize();

		// Shrink the label font until the labels no longer overlap, down to a minimum size
		while (!doLabelsFit() && !(fontSize <= 15)) {
			fontSize = fontSize - 1;
			paintLabels.setTextSize(fontSize);
		}

		if (getParent() != null) {
			((View) getParent()).invalidate();
		}
	}

	private boolean doLabelsFit() {
		final int BUFFER_SIZE = 5;

		// Each row holds a label's center x and half its measured width.
		float drawableWidth = this.getWidth() - (padding * 2);
		float[][] labelPoints = new float[field.options.size()][2];

		for (int i = 0; i < field.options.size(); i++) {
			FieldOption option = field.options.get(i);
			float xValue = thumbOffset + (float)(returnClosestSteppedValue(stepSize * i) / (double)this.getMax() * drawableWidth) + leftRightMargin(); 
			labelPoints[i][0] = xValue;
			labelPoints[i][1] = paintLabels.measureText(option.text) / 2;
		}

		// The extra pass at i == size checks the right edge. The other passes check the first
		// label's left edge and a 10 px gap between neighbours, 5 px for each side.
		for (int i = 0; i < field.options.size()+1; i++) {
			if (i == 0) {
				if (labelPoints[i][0] - labelPoints[i][1] - BUFFER_SIZE < 0) {
					return false;
				} 
			} else if (i == field.options.size()) {
				// The right limit is the view width plus both side margins, less the 5 px buffer.
				if (this.getWidth() + leftRightMargin() * 2 - (labelPoints[field.options.size()-1][0] + labelPoints[field.options.size()-1][1]) - BUFFER_SIZE < 0) {
					return false;
				}
			} else {
				if (labelPoints[i][0] - labelPoints[i][1] - (labelPoints[i-1][0] + labelPoints[i-1][1]) - BUFFER_SIZE*2 < 0) {
					return false;
				}
			}
		}
		return true;
	}

	public int leftRightMargin() {
		return (int) Math.round(ApiInstance.density * 15);
	}

	private void setLayoutParams() {
		layoutParams.height = Math.round(32 * ApiInstance.density);
		// The top margin uses scaledDensity, so it follows the user's font scale. Height and side
		// margins use density.
		seekBarTopMargin = (int) Math.round(20f * ApiInstance.scaledDensity);
		layoutParams.setMargins(leftRightMargin(), seekBarTopMargin, leftRightMargin(), 0);
		this.setLayoutParams(layoutParams);
	}

	@Override
	public boolean performAccessibilityAction(int action, Bundle arguments) {
		boolean handled = super.performAccessibilityAction(action, arguments);
		
       // Scrolling forward with no choice selects the first stop. Otherwise each action moves one
       // step from the current progress and snaps.
       if (action==AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
    	   if (!isValueInitialized()) {
    		   animateToSteppedProgress(0);
    	   } else {
    		   animateToSteppedProgress(this.getProgress()+stepSize);
    	   }
       } else if (action==AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
    	   animateToSteppedProgress(this.getProgress()-stepSize);
       }
       
       // Returns the result of the base handling, whatever this method did after it.
       return handled;
    }

	   @Override
	    public void sendAccessibilityEvent(int eventType)
	    {
		   // Selection and accessibility-focus events are replaced by a spoken summary, and all
		   // other events go to the base class.
		   if (eventType != AccessibilityEvent.TYPE_VIEW_SELECTED && eventType != AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
		   super.sendAccessibilityEvent(eventType);
			} else {
				if (isValueInitialized()) {

    		   // With stepSize 33 and progress 66 this reads "Option 3 of 4", where the count is
    		   // 100 / 33 = 3, plus 1.
    		   String optionString = "Option " + (this.getProgress()/stepSize + 1) + " of " + (Math.round(100/stepSize)+1) + ". ";
    		   // Underscores in the option value are read as spaces.
    		   String valueString = "Value: " + getFieldValue().toString().replaceAll("_", " ") + ". ";
    		   String announcementString = "Seekbar. " + valueString + optionString + "Use volume keys to change selection.";
    		   announceForAccessibility(announcementString);
    	   } else {
    		   String announcementString = "Seekbar. No selection. ";
    		   announcementString = announcementString + "Press volume up to make a selection.";
    		   announceForAccessibility(announcementString);
    	   }
		}
	   	}

}
