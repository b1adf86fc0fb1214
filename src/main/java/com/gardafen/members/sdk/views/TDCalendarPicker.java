/*
 * Shows a scrolling list of month grids from the times-square picker, restyled so the chosen day
 * sits in a brand-colored circle and the header takes the field's screen bar color. init must run
 * first, because it stores the activity whose handler and brand color the other code uses.
 * nextMonth and previousMonth move one month at a time with timed smooth scrolls. Each forward
 * distance is pushed onto a stack, and going back pops it. While such a scroll runs, the touch
 * overrides swallow every event, and a delayed task clears that state afterwards.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.squareup.timessquare.CalendarCellDecorator;
import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public final class TDCalendarPicker extends CalendarPickerView {
	/**
	 * True only while a scroll started by nextMonth or previousMonth is running. Despite the name,
	 * it blocks touches rather than allowing them.
	 */
	boolean scrollEnabled = false;
	int animationDuration = 500;
	Field field;
	/**
	 * Zero-based index of the month at the top. It moves in step with scrollAmountsStack, so
	 * previousMonth cannot go above the first month.
	 */
	int monthVisible;
	ActivityBase mainAct;
	/**
	 * Pixel distance of each forward step not yet undone, so previousMonth scrolls back by exactly
	 * what nextMonth moved even when months differ in height.
	 */
	Stack<Integer> scrollAmountsStack;

	public TDCalendarPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		final Context context1 = context;

		this.setTypeface(TDFonts.mediumFont().getTypeface());

		monthVisible = 0;
		scrollAmountsStack = new Stack<Integer>();

		setVerticalScrollBarEnabled(false); 

		// Runs for every day cell. The selected day of the current month gets a brand-colored
		// circle inset 2 px, and every other cell gets a plain white background. It reads mainAct,
		// which init assigns.
		CalendarCellDecorator decorator = new CalendarCellDecorator() {
			@Override
			public void decorate(CalendarCellView cellView, final Date date) {
				if (date.equals(TDCalendarPicker.this.getSelectedDate()) && cellView.isCurrentMonth()) {
					Drawable d = context1.getResources().getDrawable(R.drawable.gardafen_circle_white);
					d.setColorFilter(ColorUtils.brandPurpleColor(mainAct), PorterDuff.Mode.SRC_OVER); 
					InsetDrawable insetD = new InsetDrawable(d, 2);
					cellView.setBackgroundDrawable(insetD);
				} else {
					cellView.setBackgroundColor(Color.WHITE);
				}

				// Today, unselectable and drawn white, is turned gray. Unselected selectable days
				// are black and other unselectable days of the month are gray. Selected days and
				// unselectable days outside the month are white.
				if (cellView.isCurrentMonth() && cellView.isToday() && !cellView.isSelectable() && cellView.getCurrentTextColor() == Color.WHITE) {
					cellView.setTextColor(context1.getResources().getColor(R.color.spinner_rows_text_color));
				} else if (!cellView.isSelected() && cellView.isSelectable()) {
					cellView.setTextColor(Color.BLACK);
				} else if (cellView.isCurrentMonth() && !cellView.isSelectable()) {
					cellView.setTextColor(context1.getResources().getColor(R.color.spinner_rows_text_color));
				} else {
					cellView.setTextColor(Color.WHITE);
				}
			}
		};
		List<CalendarCellDecorator>  decors = new ArrayList<CalendarCellDecorator>();
		decors.add(decorator);
		this.setDecorators(decors);

		// Replaces the library's handling of taps on dates outside the allowed range with a no-op.
		setOnInvalidDateSelectedListener(new OnInvalidDateSelectedListener() {
			@Override
			public void onInvalidDateSelected(Date date) {}
		});
	}

	public FluentInitializer init(ActivityBase main, Field f, Date minDate, Date maxDate) {
		mainAct = main;
		field = f;

		// titleTextColor is private in CalendarPickerView, so it is set through reflection
		try {
			// Failures are ignored, which leaves the library's own title color in place.
			java.lang.reflect.Field titleTextColorField = Class.forName("com.squareup.timessquare.CalendarPickerView").getDeclaredField("titleTextColor");
			titleTextColorField.setAccessible(true);
			titleTextColorField.setInt(this, ColorUtils.colorForColorString(main, field.screen.barColor));
		} catch (NoSuchFieldException e) { 
		} catch (ClassNotFoundException e) {
		} catch (IllegalAccessException e) { 
		}
		return super.init(minDate, maxDate);
	}

	// Touches are blocked while a month scroll animation runs, and scrolling gestures are blocked otherwise
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false for ACTION_UP, ACTION_MOVE and ACTION_HOVER_MOVE keeps the list from
		// dragging. Other actions still reach CalendarPickerView.
		if (scrollEnabled || (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_HOVER_MOVE)) {
			return false;
		} 
		
		return super.onTouchEvent(ev);
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
		// Returning false means the list never takes these actions over from its children. Other
		// actions go through the library's own intercept logic.
		if (scrollEnabled || (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_HOVER_MOVE)) {
			return false;
		} 
        return super.onInterceptTouchEvent(ev);
    }

	private void disableScroll() {
		scrollEnabled = false;
	}

	private void enableScroll() {
		scrollEnabled = true;
	}

	public void previousMonth() {
		enableScroll();
		// Does nothing at the first month or when no forward step has been recorded.
		if (monthVisible-1 >= 0) {
			if (scrollAmountsStack.size() > 0) {
				monthVisible--;
				// The flag is cleared 600 ms after the start (500 ms of animation plus 100 ms), so
				// touches stay blocked a little past the end of the scroll.
				mainAct.getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						disableScroll();
					}
				}, animationDuration + 100);
				// Scrolls up by the distance the matching nextMonth call pushed.
				int scrollAmount = scrollAmountsStack.pop();
				smoothScrollBy(-scrollAmount, animationDuration);
			}
		}
	}

	public void nextMonth() {		
		enableScroll();
		// Stops one month short of the last adapter item. With 12 months, monthVisible can reach
		// 10 but not 11.
		if (monthVisible+2 < this.getAdapter().getCount()) {
			monthVisible++;

			// Measures the top month, so the scroll moves by exactly one month view plus the
			// divider.
			View currentView = getViewByPosition(this.getFirstVisiblePosition(), this);
			if (currentView != null) {
				mainAct.getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						disableScroll();
					}
				}, animationDuration + 100);
				int scrollAmount = currentView.getHeight() + getDividerHeight();
				this.smoothScrollBy(scrollAmount, animationDuration);
				// Pushed only when a scroll actually happened, for previousMonth to pop.
				scrollAmountsStack.add(scrollAmount);
			}
		}
	}

	/**
	 * Returns the attached child when pos is on screen; for example, pos 4 with the first visible
	 * item at 3 gives child 1. Otherwise it asks the adapter for a new, unattached view.
	 */
	private View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition ) {
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}
}
