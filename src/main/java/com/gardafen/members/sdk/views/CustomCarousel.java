/*
 * A form field that shows a swipeable carousel of text pages with a page indicator beneath it.
 * Each field option becomes one page: its text, formatted as Markdown or HTML when the field asks
 * for it, and its value shown as the author. The carousel and indicator are created only when
 * there is at least one page, so the listener setters and the configuration handler guard against
 * their absence. As a field value handler it carries no value.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;

import java.util.ArrayList;

public final class CustomCarousel extends LinearLayout implements FieldValueHandler {

    /**
     * Exposed page list, built once in the constructor in option order.
     */
    public ArrayList<CarouselPage> pages = new ArrayList<>();
    private Field field;
    private Carousel carousel;
    private PageIndicatorView pageIndicatorView;

    public CustomCarousel(Activity activity, Field field) {
        super(activity);

        this.field = field;
        field.view = this;

        setOrientation(VERTICAL);

        float density = getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(
                Math.round(field.padding.left * density),
                Math.round(field.padding.top * density) + field.topMargin,
                Math.round(field.padding.right * density),
                Math.round(field.padding.bottom * density));

        setLayoutParams(params);

        for (int i = 0; i < field.options.size(); i++) {
            FieldOption option = field.options.get(i);

            CharSequence text = option.text;
            CharSequence author = option.value;

            // Markdown takes precedence over HTML when both params are set.
            if (field.params.contains("TDFieldOptionMarkdown")) {
                text = Misc.setTextWithMarkdown(activity, null, option.text);
            } else if (field.params.contains("TDFieldOptionHTML")) {
                text = Html.fromHtml(option.text);
            }

            int textColor = Color.BLACK;

            // Field text colour applies to every page; black when none is given.
            if (!field.textColor.isEmpty()) {
                textColor = ColorUtils.colorForColorString(activity, field.textColor);
            }

            pages.add(new CarouselPage(text, author, textColor));
        }

        // No options means no carousel or indicator; carousel stays null for the guards below.
        if (pages.size() == 0) {
            return;
        }

        boolean autoScroll = field.params.contains("TDFieldOptionAutoScroll");
        // The auto-scroll param drives both flags passed to the carousel.
        carousel = new Carousel(activity, pages, autoScroll, autoScroll);

        this.addView(carousel);

        pageIndicatorView = new PageIndicatorView(activity);

        LinearLayout.LayoutParams pageIndicatorViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        pageIndicatorViewLayoutParams.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_page_indicator_margin);
        pageIndicatorViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        pageIndicatorView.setLayoutParams(pageIndicatorViewLayoutParams);

        pageIndicatorView.setPagesCount(pages.size());
        this.addView(pageIndicatorView);

        // The carousel reports page changes to the indicator through this link.
        carousel.setPageIndicator(pageIndicatorView);

        // Dots keep their own colour when the field colour is empty or "white".
        if (!field.color.isEmpty() && !field.color.equalsIgnoreCase("white")) {
            pageIndicatorView.setDotColor(ColorUtils.colorForColorString(activity, field.color));
        }
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        if (carousel != null) {
            carousel.setOnPositionChangedListener(listener);
        }
    }

    public void setOnScrollListener(OnScrollListener listener) {
        if (carousel != null) {
            carousel.setOnScrollListener(listener);
        }

    }

    public Field getField() {
        return field;
    }

    public void setFieldValue(Object value) {
    }

    public String getFieldValue() {
        return null;
    }

    public int getBottomMargin() {
        return 0;
    }

    public void onConfigurationChanged() {
        if (this.carousel == null) {
            return;
        }

        this.carousel.onConfigurationChanged();
    }

    public interface OnPositionChangedListener {
        void onPositionChange(float positionOffset);

        void onRelease();
    }

    public interface OnScrollListener {
        void onScroll();
    }

    public class CarouselPage {

        CharSequence text;
        CharSequence author;
        int textColor;

        CarouselPage(CharSequence text, CharSequence author, int textColor) {
            // Null text or author becomes an empty string so pages never hold null.
            this.text = text != null ? text : "";
            this.author = author != null ? author : "";
            this.textColor = textColor;
        }
    }
}
