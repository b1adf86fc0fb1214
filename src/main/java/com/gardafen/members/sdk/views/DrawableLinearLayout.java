package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout (the screen items container) that lets its controller draw on it. The action
 * draws behind the children, and a new action takes effect on the next invalidate().
 */
public class DrawableLinearLayout extends LinearLayout {

    public interface DrawableLinearLayoutAction {
        void draw(Canvas canvas);
    }

    /**
     * Null draws nothing.
     */
    public DrawableLinearLayoutAction drawableLinearLayoutAction;

    public DrawableLinearLayout(Context context) {
        super(context);
        init();
    }

    public DrawableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // ViewGroups skip onDraw unless told otherwise.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawableLinearLayoutAction != null) {
            drawableLinearLayoutAction.draw(canvas);
        }
    }
}
