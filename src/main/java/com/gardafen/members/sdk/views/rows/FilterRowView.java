/*
 * Builds a collapsible filter section for a list screen: a white header whose label shows the
 * section title plus a summary of the checked options, and under it a column of checkbox rows read
 * from the row data's filter_options JSON. Tapping the header animates the row's own measured
 * height between the collapsed header height and a precomputed expanded height, turning the arrow
 * as it goes. Tapping an option writes its selected flag back into that option's cell_data object,
 * so that JSON is the shared state that the header summary and getSelectedOptions read. While the
 * section is expanded, a scroll listener on the enclosing ScreenScrollView keeps the header pinned
 * to the top of the visible area.
 */
package com.gardafen.members.sdk.views.rows;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.FilterViewController;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.ScrollChangeListener;
import com.gardafen.members.sdk.views.TintableCheckBox;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The row's height always comes from currentHeight, and the children sit at fixed offsets from
 * headerHeight, so the options lie below the measured height until an expand grows it.
 */
@SuppressWarnings("ViewConstructor")
public final class FilterRowView extends TableRow {

    /**
     * Length in milliseconds of both the expand and the collapse animation.
     */
    private static final int ANIM_DURATION = 250;
    /**
     * These sizes are static, so every constructor call rewrites them from the current density and
     * all rows share the latest values.
     */
    private static int init_height; // collapsed height
    private static int option_row_height;
    private static int option_row_v_padding;

    public boolean hasSuperHeader = false;

    /**
     * Starts at the collapsed height and grows in setFilterOptions; at density 2 with three
     * options it is 110 + 2 * 26 + 3 * 90 = 432 px.
     */
    private int expandedHeight;
    private boolean isExpanded;
    /**
     * Set for the length of an animation so that expand and contract ignore taps until
     * onAnimationEnd clears it.
     */
    private boolean isAnimating;
    /**
     * The height forced in onMeasure; the animators step it and request a layout on each frame.
     */
    private int currentHeight;
    /**
     * Width seen at the last layout, 0 until the first one, so onLayout can tell a real width
     * change from the initial pass.
     */
    private int width;
    private Context context;
    private FilterTableRowData rowData;
    private ListViewController listViewController;
    private float density;
    /**
     * Collapsed height plus one separator line; it is used as the options' top margin and in the
     * sticky-header math.
     */
    private int headerHeight;
    /**
     * Titles passed in with the row data; any option whose title is in this list starts checked,
     * whatever its JSON says.
     */
    private ArrayList<String> selectedFilter;
    private RelativeLayout header;
    private LinearLayout optionsContainer;
    private LinearLayout showMoreViewsContainer;
    private int counter;
    /**
     * Nearest ScreenScrollView ancestor, looked up lazily on the first expand and then reused.
     */
    private ScreenScrollView screenScrollView;
    public TextView headerLabel;
    private ImageView arrowImage;
    /**
     * Option rows keyed by title; a repeated title overwrites the earlier entry, and options with
     * no title share the empty-string key.
     */
    public HashMap<String, View> optionsMap = new HashMap<>();

    public FilterRowView(MainActivity activityContext, final FilterTableRowData rowData, final ListViewController listViewController, LinearLayout showMoreViewsContainer, int counter) {
        super(activityContext);
        density = getResources().getDisplayMetrics().density;

        // convert dip to pixels
        init_height = Math.round(55 * density);
        option_row_height = Math.round(45 * density);
        option_row_v_padding = Math.round(13 * density);

        // The row starts collapsed; expandedHeight equals the collapsed height until
        // setFilterOptions adds the option heights.
        currentHeight = init_height;
        expandedHeight = currentHeight;

        // With no row data the view keeps only its sizes: no header, no options and no listeners
        // are created.
        if (rowData == null || rowData.rawData == null) {
            return;
        }

        context = activityContext;
        selectedFilter = rowData.selectedFilter;
        // The header is one separator taller than the collapsed height so that its bottom border
        // fits inside it.
        headerHeight = currentHeight + context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
        this.rowData = rowData;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;
        this.rowView = this;

        // setHeaderView must run before setFilterOptions, because options that start checked call
        // setSecondaryText, which needs headerLabel and header; the header is added after the
        // options container so that it draws on top when it slides over the options.
        setHeaderView(activityContext);
        setFilterOptions();
        addView(header);
        performSetup();

        // Only the presence of the key matters; its value is never read.
        if (rowData.rawData.has("filter_super_header")) {
            hasSuperHeader = true;
        }
    }

    /**
     * Walks up the parent chain recursively and returns the first ScreenScrollView, or null once
     * it runs out of parents.
     */
    private ScreenScrollView getScreenScrollView(ViewParent currentParent) {
        if (currentParent == null) {
            return null;
        } else if (currentParent instanceof ScreenScrollView) {
            return (ScreenScrollView) currentParent;
        } else {
            return getScreenScrollView(currentParent.getParent());
        }
    }

    /**
     * Reapplies the body font to the header label and to each option's title, which is the first
     * child of every FrameLayout row; the plain spacer Views are skipped, and when this runs from
     * setHeaderView there are no options yet.
     */
    private void setTextSize() {

        // set the correct font size for the view
        if (headerLabel != null) {
            TDFont.setFont(headerLabel, TDFonts.fieldBodyFont());
        }

        if (optionsContainer != null) {
            for (int index = 0; index < optionsContainer.getChildCount(); index++) {
                if (optionsContainer.getChildAt(index) instanceof FrameLayout) {
                    FrameLayout optionLayout = (FrameLayout) optionsContainer.getChildAt(index);
                    if (optionLayout.getChildAt(0) instanceof TextView) {
                        TDFont.setFont(((TextView) optionLayout.getChildAt(0)), TDFonts.fieldBodyFont());
                    }
                }

            }
        }
    }

    private void setHeaderView(Context context) {
        header = new RelativeLayout(context);
        header.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
        header.setLayoutParams(params);

        int defaultMargins = context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // The horizontal margins pad the whole row, not just the header, so the header and the
        // options share the same insets.
        setPadding(defaultMargins, 0, defaultMargins, 0);

        headerLabel = new TextView(context);
        setTextSize();
        headerLabel.setMaxLines(3);
        headerLabel.setGravity(Gravity.CENTER_VERTICAL);
        // The wide right padding keeps up to three lines of title text clear of the arrow icon.
        headerLabel.setPadding(Math.round(10 * density), 0, Math.round(70 * density), 0);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, init_height);
        headerLabel.setLayoutParams(params2);
        headerLabel.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(headerLabel);

        // Sets the initial title with no summary, which also gives the header its "Nothing
        // selected ... expand" description; rowData must already be assigned.
        setSecondaryText("", headerLabel);

        arrowImage = new ImageView(context);
        arrowImage.setImageResource(R.drawable.icn_carrot_down);
        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params3.rightMargin = Math.round(20 * density);
        params3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params3.topMargin = Math.round(22 * density);
        arrowImage.setLayoutParams(params3);
        // A rotation of 180 marks the collapsed state; expand animates it to 0 and contract back
        // to 180.
        arrowImage.setRotation(180f);
        arrowImage.setColorFilter(0xFFBBBBBB);
        header.addView(arrowImage);

        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description swap depends on setSecondaryText having written the word
                // "expand" or "collapse"; isExpanded only changes when the animation ends, so a
                // tap during an animation tests the old state.
                if (!isExpanded) {
                    expand();
                    if (!ApiInstance.isAutomatedTesting) {
                        header.setContentDescription(header.getContentDescription().toString().replace("expand", "collapse"));
                    }
                } else {
                    contract();
                    if (!ApiInstance.isAutomatedTesting) {
                        header.setContentDescription(header.getContentDescription().toString().replace("collapse", "expand"));
                    }
                }
            }
        });

        // bottom border
        View header_separator = new View(context);
        header_separator.setBackgroundColor(context.getResources().getColor(R.color.menu_separator));
        RelativeLayout.LayoutParams separator_params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));
        // Placed directly under the label's collapsed height, which is why headerHeight adds one
        // separator.
        separator_params.topMargin = init_height;
        header_separator.setLayoutParams(separator_params);
        header.addView(header_separator);

    }

    /**
     * Rebuilds the header label as the filter_header text in black, followed by the optional
     * summary in the brand color, and writes a matching spoken description that tells whether a
     * double tap will expand or collapse.
     */
    public void setSecondaryText(String secondary_message, TextView label) {
        SpannableStringBuilder title;

        title = new SpannableStringBuilder();

        String main_text = rowData.rawData.optString("filter_header");
        title.append(main_text);
        // The typeface span covers only the main text, while the black color span covers the whole
        // builder, which at this point holds only that text.
        title.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), 0, main_text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String contentDescription = main_text + " filter header. ";

        //puts the text on the label if there is secondary message and adds it to the contentDescription
        if (secondary_message != null && !secondary_message.isEmpty()) {
            // main_text is reused for the summary with a leading space, and the span ranges are
            // counted back from the end of the builder by its length.
            main_text = " " + secondary_message;
            title.append(main_text);

            title.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()), title.length() - main_text.length(), title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setSpan(new ForegroundColorSpan(detailColor()), title.length() - main_text.length(), title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            contentDescription += "Currently selected: " + main_text;
        } else {
            contentDescription += "Nothing selected";
        }

        // Describes the action a tap would take now, based on the current value of isExpanded.
        if (isExpanded) {
            contentDescription += ". Double tap to collapse.";
        } else {
            contentDescription += ". Double tap to expand.";
        }

        // Under automated testing the content descriptions are never set, and the click handlers
        // skip them as well.
        if (!ApiInstance.isAutomatedTesting) {
            header.setContentDescription(contentDescription);
        }
        label.setText(title);
    }

    private int detailColor() {
        return getResources().getColor(R.color.brandPurpleColor);
    }

    /**
     * Creates the options column below the header and adds one FrameLayout per JSON option that is
     * an object, each holding a title and a non-clickable tinted checkbox; every option adds its
     * height to expandedHeight.
     */
    private void setFilterOptions() {
        optionsContainer = new LinearLayout(context);
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = headerHeight;
        optionsContainer.setLayoutParams(params);

        optionsContainer.setBackgroundColor(getResources().getColor(R.color.textFieldBackgroundColor));
        addView(optionsContainer);

        JSONArray options = rowData.rawData.optJSONArray("filter_options");
        // With no options array the container stays empty and expandedHeight stays at the
        // collapsed height, so expanding animates between equal values.
        if (options == null) {
            return; //couldn't find the options
        }
        // Accounts for the top and bottom spacer views added around the option rows.
        expandedHeight += option_row_v_padding * 2;//padding top and bottom of the rows

        //view top of options
        View topOptionsPadding = new View(context);
        topOptionsPadding.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, option_row_v_padding));
        optionsContainer.addView(topOptionsPadding);

        for (int index = 0; index < options.length(); index++) {
            JSONObject cell_holder = options.optJSONObject(index);
            if (cell_holder == null) {
                continue;
            }
            final FrameLayout row = new FrameLayout(context);
            row.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, option_row_height));
            row.setPadding(Math.round(25 * density), 0, 0, 0);
            row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            final JSONObject cellDataJ = cell_holder.optJSONObject("cell_data");

            // An option without cell_data gets an empty title and starts unchecked, unless
            // selectedFilter forces it; a forced check needs a non-empty title, so any checked
            // option always has cell_data.
            final String title = (cellDataJ == null ? "" : cellDataJ.optString("title"));
            String color = (cellDataJ == null ? "" : cellDataJ.optString("checkbox_color"));
            boolean checked = (cellDataJ != null && cellDataJ.optBoolean("selected"));

            if (!title.isEmpty() && selectedFilter != null && selectedFilter.contains(title)) {
                checked = true; //if we pass in the selected filter, we want to override the cell data selected status
            }

            final TextView filterTitle = new TextView(context);
            FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            textParams.gravity = Gravity.CENTER_VERTICAL;
            filterTitle.setLayoutParams(textParams);
            filterTitle.setPadding(Math.round(47.5f * density), 0, Math.round(8 * density), 0);
            filterTitle.setText(title);
            filterTitle.setGravity(Gravity.CENTER_VERTICAL);
            filterTitle.setTextColor(Color.BLACK);
            filterTitle.setLines(2);
            TDFont.setFont(filterTitle, TDFonts.fieldBodyFont());

            filterTitle.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(filterTitle);

            // The checkbox takes no taps of its own; the row's listener drives it, so the whole
            // row is the touch target.
            final TintableCheckBox filterCheckView = new TintableCheckBox(context, color);
            filterCheckView.setClickable(false);

            if (checked) {
                filterCheckView.setChecked(true);
                filterTitle.setTextColor(detailColor());

                // Writes the check back into the JSON so that the header summary and
                // getSelectedOptions count this option.
                updateCellData(cellDataJ, true);

                // Recomputed for every option that starts checked; the call for the last one
                // leaves the final summary.
                setSecondaryText(headerSecondaryTextForSection(), headerLabel);
                if (!ApiInstance.isAutomatedTesting) {
                    row.setContentDescription(title + ", checkbox. Checked. Double tap to activate.");
                }
            }

            if (!ApiInstance.isAutomatedTesting && !filterCheckView.isChecked()) {
                row.setContentDescription(title + ", checkbox. Not checked. Double tap to activate");
            }

            row.addView(filterCheckView);
            // These params were generated by addView, so centering is set on that object in place.
            FrameLayout.LayoutParams checkParams = (FrameLayout.LayoutParams) filterCheckView.getLayoutParams();
            checkParams.gravity = Gravity.CENTER_VERTICAL;

            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox's own click handling sets its new state, which is then read
                    // back to restyle the title and the description.
                    filterCheckView.performClick();
                    boolean checked;
                    if (filterCheckView.isChecked()) {
                        checked = true;
                        filterTitle.setTextColor(detailColor());

                        if (!ApiInstance.isAutomatedTesting) {
                            row.setContentDescription(title + ", checkbox. Checked. Double tap to activate.");
                        }
                    } else {
                        checked = false;
                        filterTitle.setTextColor(Color.BLACK);

                        if (!ApiInstance.isAutomatedTesting) {
                            row.setContentDescription(title + ", checkbox. Not checked. Double tap to activate.");
                        }
                    }

                    // Stores the new state in the option's JSON before the summary is rebuilt,
                    // because headerSecondaryTextForSection reads only that JSON.
                    updateCellData(cellDataJ, checked);

                    setSecondaryText(headerSecondaryTextForSection(), headerLabel);

                    // let the filter controller sync options that appear in more than one section
                    if (listViewController instanceof FilterViewController) {
                        ((FilterViewController) listViewController).checkDuplicateOptions(title, headerLabel);
                    }
                }
            });
            optionsContainer.addView(row);

            // At density 2 each option adds 90 px to the expanded height.
            expandedHeight += option_row_height;

            optionsMap.put(title, row);
        }

        //view bottom of options
        View bottomOptionsPadding = new View(context);
        bottomOptionsPadding.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, option_row_v_padding));
        optionsContainer.addView(bottomOptionsPadding);
    }

    /**
     * Replaces the selected flag in an option's cell_data; any exception is printed and swallowed,
     * leaving the JSON as it was.
     */
    private static void updateCellData(JSONObject cellDataJ, boolean checked) {
        try {
            cellDataJ.remove("selected");
            cellDataJ.put("selected", checked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the selection state of this section's options into the header summary, or an empty
     * string when there is no data.
     */
    private String headerSecondaryTextForSection() {
        if (rowData.rawData == null) {
            return "";
        }

        // build up a message with all of the selected options
        JSONArray options = rowData.rawData.optJSONArray("filter_options");
        if (options == null) {
            return "";
        }

        //check to see if any options are selected, as well as building up the sub message
        Pair<ArrayList<String>, Integer> selectedOptions = getSelectedOptions(options);

        // Equality is checked first, so 4 of 4 selected gives "(All)", one selected "Red" gives
        // "(Red)", 3 of 5 gives "(3)" and none gives ""; a list where no entry has cell_data also
        // gives 0 == 0 and therefore "(All)".
        if (selectedOptions.first.size() == selectedOptions.second) {//all options are selected
            return "(All)";
        } else if (selectedOptions.first.size() == 1) { //only one option is selected
            return "(" + selectedOptions.first.get(0) + ")";
        } else if (selectedOptions.first.size() > 1) { //multiple options are selected
            return "(" + selectedOptions.first.size() + ")";
        }
        return "";
    }

    /**
     * Returns the non-empty titles of the selected options together with the count of all entries
     * that have cell_data; selected options without a title are counted but not listed.
     */
    public static Pair<ArrayList<String>, Integer> getSelectedOptions(JSONArray options) {
        //collect the titles of the selected options and count all options
        ArrayList<String> selectedOptions = new ArrayList<>();
        int optionsInList = 0;
        for (int index = 0; index < options.length(); index++) {
            JSONObject cell_holder = options.optJSONObject(index);
            if (cell_holder == null) {
                continue;
            }

            JSONObject cellData = cell_holder.optJSONObject("cell_data");
            if (cellData == null) {
                continue;
            }
            optionsInList++;
            boolean selected = cellData.optBoolean("selected");
            if (selected) {
                String title = cellData.optString("title");
                if (!title.isEmpty()) {
                    selectedOptions.add(title);
                }
            }
        }

        return new Pair<>(selectedOptions, optionsInList);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is left to the parent, but the height is pinned to currentHeight, which is
        // what lets the animators resize the row.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(currentHeight, MeasureSpec.EXACTLY));
    }

    /**
     * While expanded, moves the header down to stay at the top of the scroll view as the row
     * scrolls past, stopping where the header's bottom meets the row's bottom; in any other case
     * the header sits at offset 0.
     */
    private final ScrollChangeListener scrollChangeListener = new ScrollChangeListener() {
        @Override
        public void onScroll() {
            if (!isExpanded) {
                header.setTranslationY(0);
                return;
            }
            if (screenScrollView == null) {
                return;
            }
            int[] listPosition = new int[] { 0, 0 };
            FilterRowView.this.getLocationOnScreen(listPosition);
            int[] scrollPosition = new int[] { 0, 0 };
            screenScrollView.getLocationOnScreen(scrollPosition);
            // With a scroll top of 300, a row height of 432 and a header of 112: a row top of 100
            // gives 420 >= 300, so the shift is 200; a row top of -50 gives 270 < 300, so the
            // shift is capped at 320; a row top of -200 puts the bottom at 232 < 300, so the shift
            // is 0.
            if (listPosition[1] <= scrollPosition[1] && listPosition[1] + currentHeight >= scrollPosition[1]) {
                if (listPosition[1] + currentHeight - headerHeight >= scrollPosition[1]) {
                    header.setTranslationY(scrollPosition[1] - listPosition[1]);
                } else {
                    header.setTranslationY(currentHeight - headerHeight);
                }
            } else {
                header.setTranslationY(0);
            }
        }
    };

    /**
     * Grows the row from the collapsed height to expandedHeight and starts the sticky-header
     * listener; a tap is ignored while an animation is running or when the row is already
     * expanded.
     */
    private void expand() {
        if (isExpanded || isAnimating) {
            return;
        }

        if (screenScrollView == null) {
            // Looked up only here, because the row has no parent yet inside the constructor.
            screenScrollView = getScreenScrollView(getParent());
        }
        if (screenScrollView != null) {
            screenScrollView.addOnScrollChangeListener(scrollChangeListener);
        }

        // Each frame rounds the animated value into currentHeight and requests a layout, so
        // onMeasure picks up the new height.
        ValueAnimator mAnimator = ValueAnimator.ofFloat(init_height, expandedHeight);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Moves from 180 to 0 degrees as the animated fraction goes from 0 to 1.
                arrowImage.setRotation(180f - (180f * animation.getAnimatedFraction()));
                currentHeight = Math.round((Float) animation.getAnimatedValue());
                requestLayout();
            }
        });
        isAnimating = true;
        mAnimator.start();
        // Added after start(), yet it still receives onAnimationEnd, the only callback it uses,
        // because the animation ends on a later frame.
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                //do nothing
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                //do nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                //do nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isExpanded = true;
                isAnimating = false;
            }
        });
    }

    /**
     * Shrinks the row back to the collapsed height; the scroll listener stays attached until the
     * end, so the header keeps tracking while the row closes.
     */
    private void contract() {
        if (!isExpanded || isAnimating) {
            return;
        }

        ValueAnimator mAnimator = ValueAnimator.ofFloat(expandedHeight, init_height);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Moves from 0 back to 180 degrees over the animation.
                arrowImage.setRotation(180f * animation.getAnimatedFraction());
                currentHeight = Math.round((Float) animation.getAnimatedValue());
                requestLayout();
            }
        });
        isAnimating = true;
        mAnimator.start();
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                //do nothing
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                //do nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                //do nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isExpanded = false;
                isAnimating = false;
                // Resets the pin offset and detaches the listener, since a collapsed row no longer
                // needs the header to follow scrolling.
                header.setTranslationY(0);
                if (screenScrollView != null) {
                    screenScrollView.removeOnScrollChangeListener(scrollChangeListener);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // When the width changes after the first layout, the header's pin offset is recomputed
        // from the new on-screen positions; the first layout only records the width.
        super.onLayout(changed, l, t, r, b);
        int newWidth = getWidth();
        if (newWidth != width) {
            if (width != 0 && header != null) {
                scrollChangeListener.onScroll();
            }
            width = newWidth;
        }
    }

    /**
     * Runs the shared row setup handlers in a fixed order with this row's data, controller,
     * position counter and show-more container.
     */
    @Override
    protected void performSetup() {
        setRowClickListener(listViewController, rowData, this);
        handleCarrot(rowData);
        handleBranding(rowData);
        handleThumbnailGlide(listViewController, rowData);
        handleRightLabel(rowData);
        handleLinks(listViewController, rowData);
        handleNameLabel(rowData);
        handleSenderNameLabel(rowData);
        handleSublabel(rowData);
        handleMessageThreadBadge(rowData);
        handleLowerSublabel(rowData, listViewController);
        handleBackgroundColor(listViewController, rowData, counter);
        handleThumbnails(listViewController, rowData);
        handleEllipsize(rowData);
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }

    /**
     * Reapplies the body font to the header and to each option title after a configuration change.
     */
    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        setTextSize();
    }
}
