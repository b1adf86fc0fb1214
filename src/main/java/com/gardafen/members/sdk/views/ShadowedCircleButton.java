/*
 * Draws a circular icon button as three layers in a square FrameLayout: a translucent shadow
 * filling the frame, a centered 50dp circle and the centered icon on top. Touches tint the circle
 * with the pressed color during down and move, restore the button color otherwise, and fire the
 * click on up.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gardafen.members.sdk.R;

public final class ShadowedCircleButton extends FrameLayout {

    public ImageView icon;
    private ImageView circle;
    private int buttonColor = Color.TRANSPARENT;
    private int pressedColor = Color.LTGRAY;

    public ShadowedCircleButton(Context context, int iconResource) {
        super(context);

        int buttonSize = getButtonSize(context);
        // The circle sits inside the 100dp square, e.g. 100px inside 200px at density 2, leaving
        // room for the shadow.
        int circleSize = Math.round(50 * context.getResources().getDisplayMetrics().density);

        ViewGroup.LayoutParams mainParams = new
                ViewGroup.LayoutParams(buttonSize, buttonSize);

        setLayoutParams(mainParams);

        /// -
        /// - SHADOW
        /// -

        ImageView shadow = new ImageView(context);
        shadow.setLayoutParams( new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        shadow.setImageResource(R.drawable.icn_shadow_100);
        shadow.setAlpha(0.315f);
        addView(shadow);

        /// -
        /// - CIRCLE
        /// -

        circle = new ImageView(context);
        LayoutParams circleParams = new LayoutParams(circleSize, circleSize);
        circleParams.gravity = Gravity.CENTER;
        circle.setLayoutParams(circleParams);
        circle.setImageResource(R.drawable.gardafen_circle_white);
        addView(circle);

        /// -
        /// - ICON
        /// -

        icon = new ImageView(context);
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.gravity = Gravity.CENTER;
        icon.setLayoutParams(iconParams);
        icon.setImageResource(iconResource);
        addView(icon);
    }

    public void setButtonColor(int color) {
        buttonColor = color;
        // Tints only the circle layer, whose white image takes the filter color.
        circle.setColorFilter(buttonColor);
    }

    public void setPressedColor(int color) {
        // Only stored; it shows on the next touch.
        pressedColor = color;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Up and cancel both fall to the else branch and restore the button color; only up then
        // triggers the click.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            circle.setColorFilter(pressedColor);
        } else circle.setColorFilter(buttonColor);

        if (event.getAction() == MotionEvent.ACTION_UP) {
            callOnClick();
            circle.setColorFilter(buttonColor);
        }

        // Returns true for every event so the view keeps receiving the gesture through to up.
        return true;
    }

    /**
     * Static so callers can know the 100dp size before building a button.
     */
    public static int getButtonSize(Context context) {
        return Math.round(100 * context.getResources().getDisplayMetrics().density);
    }

    public void setIconTint(int color) {
        icon.setColorFilter(color);
    }
}
