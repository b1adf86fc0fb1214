package com.gardafen.members.sdk.controllers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.controllers.shared.NavigationController;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.DrawableLinearLayout;
import com.gardafen.members.sdk.views.FormBullet;

/**
 * A view controller delegated the task of creating and presenting views for the case details
 * screen.
 */
public final class CaseDetailsViewController extends BaseViewController
{
    /**
     * The latest transition start point among the bullets in a pop transition.
     */
    private float bulletsSettledPointInPopTransition = 0;

    /**
     * The paint used for the line connecting the bullets.
     */
    private Paint linePaint = new Paint();

    /**
     * The {@code View} of the first bullet.
     */
    private View firstBulletPoint = null;

    /**
     * The {@code View} of the last bullet.
     */
    private View lastBulletPoint = null;

    /**
     * A representation of the visible rectangle of a view.
     */
    private Rect visibleRect = new Rect();

    @Override
    public void setupScreenWithData(Screen screen)
    {
        super.setupScreenWithData(screen);
        // A ViewGroup skips its own drawing by default; this lets the container draw the
        // connecting line.
        screenItemsContainer.setWillNotDraw(false);
        linePaint.setColor(0xAFBBC7);
        linePaint.setStyle(Paint.Style.STROKE);
        // The 2.5dp width is converted to pixels; for example, density 2.0 gives 5px.
        linePaint.setStrokeWidth(2.5f * mainAct.getResources().getDisplayMetrics().density);
        linePaint.setAntiAlias(true);
    }

    @Override
    public void onStartPushTransition()
    {
        // Remember the first and last bullets
        final int screenItemsChildCount = screenItemsContainer.getChildCount();

        // The first bullet is set only once, while the last is overwritten on each match, leaving
        // the final FormBullet child.
        for (int i = 0; i < screenItemsChildCount; i++)
        {
            View child = screenItemsContainer.getChildAt(i);
            if (child instanceof FormBullet)
            {
                if (firstBulletPoint == null)
                {
                    firstBulletPoint = child;
                }
                lastBulletPoint = child;
            }
        }
    }

    @Override
    public void onStartPopTransition()
    {
        final int screenItemsChildCount = screenItemsContainer.getChildCount();

        for (int i = 0; i < screenItemsChildCount; i++)
        {
            View child = screenItemsContainer.getChildAt(i);
            if (child instanceof FormBullet)
            {
                Object tag = child.getTag();
                if (tag instanceof NavigationController.ViewTransition)
                {
                    // The settled point only ever grows and is never reset in this class.
                    float viewAlphaOnEnd = ((NavigationController.ViewTransition) tag).start;
                    // keep the latest start point of any bullet's transition
                    if (viewAlphaOnEnd > bulletsSettledPointInPopTransition)
                    {
                        bulletsSettledPointInPopTransition = viewAlphaOnEnd;
                    }
                }
            }
        }
    }

    @Override
    public void onRefreshViewsInPopTransition(final float progress)
    {
        // before all bullets have settled, the line is fully transparent
        if (progress < bulletsSettledPointInPopTransition)
        {
            screenItemsContainer.drawableLinearLayoutAction = new DrawableLinearLayout.DrawableLinearLayoutAction()
            {
                @Override
                public void draw(Canvas canvas)
                {
                    drawStatusesLine(canvas, 0);
                }
            };
        }
        else
        {
            // map the remaining progress (up to 100) onto the line's alpha
            final float distributedAlphaValue = (100.0f - progress) / (100.0f - bulletsSettledPointInPopTransition);
            screenItemsContainer.drawableLinearLayoutAction = new DrawableLinearLayout.DrawableLinearLayoutAction()
            {
                @Override
                public void draw(Canvas canvas)
                {
                    // Alpha is 0 at the settled point and 1 at 100. For example, with settled 40
                    // and progress 70: (100-70)/(100-40) = 0.5, so alpha is 0.5.
                    drawStatusesLine(canvas, 1 - distributedAlphaValue);
                }
            };
        }
        // Invalidating forces a redraw with the newly installed draw action.
        screenItemsContainer.invalidate();
    }

    /**
     * Draw the line connecting the bullets with the given alpha on DrawableLinearLayout onDraw.
     *
     * @param canvas Canvas to draw the line on
     * @param alimit alpha value to draw the line with
     */
    private void drawStatusesLine(Canvas canvas, float alimit)
    {
        // The 0..1 alpha maps to 0..255; for example, 0.5 gives Math.round(127.5) = 128.
        linePaint.setAlpha(Math.round(255 * alimit));
        // The line runs vertically through the bullet centers: half the bullet height plus the
        // horizontal margin.
        float xPos = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_form_bullet_height) / 2f + mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        float firstBulletYPos = 0;
        float secondBulletYPos = 0;
        // Bullet centers are measured relative to the container's top on screen. visibleRect is
        // reused for each measurement.
        screenItemsContainer.getGlobalVisibleRect(visibleRect);
        float containerLocationY = visibleRect.top;
        // A missing bullet leaves its Y at 0, so the line then starts or ends at the container
        // top.
        if (firstBulletPoint != null)
        {
            firstBulletPoint.getGlobalVisibleRect(visibleRect);
            firstBulletYPos = visibleRect.centerY() - containerLocationY;
        }

        if (lastBulletPoint != null)
        {
            lastBulletPoint.getGlobalVisibleRect(visibleRect);
            secondBulletYPos = visibleRect.centerY() - containerLocationY;
        }

        // Check if the root ScrollView has been scrolled so that when calculating canvas position you take into account the offset
        if (rootScrollView != null)
        {
            firstBulletYPos = firstBulletYPos + rootScrollView.getScrollY();
            secondBulletYPos = secondBulletYPos + rootScrollView.getScrollY();
        }

        canvas.drawLine(xPos, firstBulletYPos, xPos, secondBulletYPos, linePaint);
    }

    @Override
    public void onStart()
    {
        // Outside pop transitions the line is drawn fully opaque.
        screenItemsContainer.drawableLinearLayoutAction = new DrawableLinearLayout.DrawableLinearLayoutAction()
        {
            @Override
            public void draw(Canvas canvas)
            {
                drawStatusesLine(canvas, 1);
            }
        };
        screenItemsContainer.invalidate();
    }
}
