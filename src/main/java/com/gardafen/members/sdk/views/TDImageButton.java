/*
 * Image button tinted with one color that switches to a highlight tint from ColorUtils while
 * pressed. For the menu button, its spoken description also includes the unread message count.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.utils.ColorUtils;

public final class TDImageButton extends ImageView {
	/**
	 * Null until setButtonColor is called. While it is null, touches leave the tint alone.
	 */
	private Integer color;
	private int highlightColor;

	public TDImageButton(Context context) {
		super(context);
	}

	public TDImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TDImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setButtonColor(int buttonColor) {
		color = buttonColor;
		setColorFilter(buttonColor);
		highlightColor = ColorUtils.getHighlightColor(buttonColor);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (color != null) {
			// DOWN and MOVE show the highlight, and UP, CANCEL or any other action restores the
			// base tint.
			if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE ) {
				this.setColorFilter(highlightColor);
			} else {
				this.setColorFilter(color.intValue());
			}
		}
		return super.onTouchEvent(event);
	}

	@SuppressLint("GetContentDescriptionOverride")
	@Override
	public CharSequence getContentDescription() {
		// Applies only to the menu button, with TalkBack on and the new-message indicator showing.
		// For example, "Menu" with 3 unread becomes "Menu 3 unread messages."
		if (this.getId() == R.id.progress_bar_menu_button && ApiInstance.isTalkbackEnabled() && MainActivity.mainActivity.mcIndicatorsHelper.isNewMessageIndicatorShowing()) {
			return super.getContentDescription().toString() + " " + MainActivity.mainActivity.mcIndicatorsHelper.getCurrentUnreadMessages() + " unread messages.";
		} else {
			return super.getContentDescription();
		}
	}
}
