/*
 * Builds a message header row: an inflated subject row on top, then one block per message detail,
 * each a gray caption label above a value label, with a hidden separator after every block that is
 * not full line. Children are added in a fixed order (subject row, then caption, value and
 * optional separator per detail), and onMeasure finds blocks by child index on that basis.
 * onMeasure computes an absolute rectangle for every child and stores it in a
 * MessageHeaderLayoutParams tag, and onLayout only copies those rectangles onto the children. A
 * non-full-line block is placed beside the previous block when that block also has a separator and
 * the width allows it; otherwise it starts a new line below.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldData;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.MessageDetail;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.TDTextView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class MessageHeaderView extends TableRow {

    /**
     * Pixel size of the general horizontal margin, used as the left and right margin of every
     * label and added twice when testing whether a block fits beside the previous one.
     */
    private final int MARGIN_GENERAL;
    /**
     * Half the general margin, rounded: 15 px gives 7.5 and so 8. Used as the top margin of each
     * caption label.
     */
    private final int MARGIN_TOP;
    private final int SEPARATOR_WIDTH;

    private MainActivity mainActivity;

    public TDTextView consultNameTV;
    private ListViewController listViewController;
    private Field field;

    public MessageHeaderView(MainActivity ta, Field field, ListViewController listViewController) {
        super(ta);

        MARGIN_GENERAL = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        MARGIN_TOP = Math.round((float) MARGIN_GENERAL / 2);
        SEPARATOR_WIDTH = getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);

        this.mainActivity = ta;
        this.field = field;
        // Gives the field a reference back to this row.
        field.view = this;
        this.listViewController = listViewController;
        // initView must run first, because performSetup looks up the subject view inside the
        // rowView that initView sets.
        initView();
        performSetup();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableRow newView = (TableRow) inflater.inflate(R.layout.gardafen_row_list_view_message_detail_header, null);
        // The inflated row becomes child 0 and keeps no bottom padding.
        newView.setPadding(newView.getPaddingLeft(), newView.getPaddingTop(), newView.getPaddingRight(), 0);
        int viewColor = ColorUtils.colorForColorString(mainActivity, "messageCellGray");
        newView.setBackgroundColor(viewColor);
        // Both the inflated row and this view get the same gray, so the area around the detail
        // labels matches the subject row.
        this.setBackgroundColor(viewColor);
        rowView = newView;
        setLayoutParamsTag(newView);
        addView(newView);
    }

    @Override
    protected void performSetup() {

        consultNameTV = (TDTextView) rowView.findViewById(R.id.message_detail_header_subject);
        Object fieldData = field.data.get("field_data");

        // Without a JSON object here the subject text stays unset and no detail views are added,
        // so onMeasure finds only the subject row.
        if (fieldData == null || !(fieldData instanceof JSONObject))
            return;

        FieldData fData = new FieldData((JSONObject) fieldData, field);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(fData.headerTitle).append(" ").append(fData.headerSubtitle);

        // Example: title "Visit" and subtitle "Notes" give "Visit Notes", length 11; indexOf
        // returns 6, so the title typeface covers 0 to 6 (with the space) and the gray covers 6 to
        // 11. With an empty subtitle the typeface covers the whole text.
        int titleEnd = fData.headerSubtitle.isEmpty() ? builder.length() : builder.toString().indexOf(fData.headerSubtitle);
        builder.setSpan(new CustomTypefaceSpan(TDFonts.messageHeaderTitleFont().getTypeface()), 0, titleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!fData.headerSubtitle.isEmpty()) {
            builder.setSpan(new ForegroundColorSpan(mainActivity.getResources().getColor(R.color.message_gray_text)), builder.toString().indexOf(fData.headerSubtitle), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        consultNameTV.setText(builder);

        // setup the details labels and separator views.
        setupDetailViews(fData);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int rowViewBottom = rowView.getMeasuredHeight();
        // The subject row sits at the origin, and its bottom is where the first block starts.
        setLayoutParams(rowView, 0, 0, rowView.getMeasuredWidth(), rowViewBottom);

        int currentBottom = rowViewBottom;
        View currentLabel = null, nextLabel = null;
        // i always points at a caption label: the step of 2 reaches the next caption when no
        // separator follows, and the extra step in the separator branch skips one.
        for (int i = 1; i < getChildCount(); i = i + 2) {

            currentLabel = getChildAt(i);
            nextLabel = getChildAt(i + 1);
            RelativeLayout.LayoutParams firstParams = (RelativeLayout.LayoutParams) currentLabel.getLayoutParams();

            Object fullLineObject = currentLabel.getTag(R.id.gardafen_message_center_detail_is_full_line);
            // Only a caption tagged with a false full-line flag has a separator after it, matching
            // the views added by setupDetailViews.
            boolean separatorNeeded = (fullLineObject != null) && !((Boolean) fullLineObject) && getChildCount() - 3 >= 0;
            // The first block never stacks, since there is no block before it. A block only stacks
            // beside a previous block that owns a separator.
            boolean stackedLabels = separatorNeeded && i != 1 && getChildAt(i - 1).getTag(R.id.gardafen_separator_no_print) != null;
            if (stackedLabels) {
                int stackedWidth = (currentLabel.getMeasuredWidth() > nextLabel.getMeasuredWidth()) ? currentLabel.getMeasuredWidth() : nextLabel.getMeasuredWidth();

                // fall back to a new line when the block doesn't fit next to the previous one
                int stackedRight = getBlockRight(i) + stackedWidth + (2 * MARGIN_GENERAL);
                // Example: previous block right edge 256, labels 150 and 180 wide, margin 16: 256
                // + 180 + 32 = 468, which stacks when availableWidth is 1080.
                if (stackedRight > availableWidth)
                    stackedLabels = false;
            }

            if (stackedLabels) {

                // place this block beside the previous one, aligned with its top label
                int top = getLayoutParamsTop(getChildAt(i - 3));
                int bottom = currentLabel.getMeasuredHeight() + top;
                // With the numbers above, the caption starts at 256 + 16 = 272.
                int left = getBlockRight(i) + firstParams.leftMargin;
                setLayoutParams(currentLabel, left, top, left + currentLabel.getMeasuredWidth(), bottom);

                top = top + currentLabel.getMeasuredHeight();
                RelativeLayout.LayoutParams secondParams = (RelativeLayout.LayoutParams) nextLabel.getLayoutParams();
                top = top + secondParams.topMargin;
                bottom = top + nextLabel.getMeasuredHeight();
                setLayoutParams(nextLabel, left, top, left + nextLabel.getMeasuredWidth(), bottom);

                // Each separator is set invisible when its own block is placed, so only separators
                // with a block placed beside them end up shown.
                getChildAt(i - 1).setVisibility(VISIBLE);

                // The next unstacked block starts below this block's value label.
                currentBottom = top + nextLabel.getMeasuredHeight();

            } else {
                // A new line: the caption starts MARGIN_TOP below the current bottom, at its left
                // margin.
                int top = currentBottom + firstParams.topMargin;
                int bottom = top + currentLabel.getMeasuredHeight();
                int left = firstParams.leftMargin;
                setLayoutParams(currentLabel, left, top, left + currentLabel.getMeasuredWidth(), bottom);

                // The value label starts at the caption's bottom plus its own top margin.
                top = currentBottom + currentLabel.getMeasuredHeight() + firstParams.topMargin;
                RelativeLayout.LayoutParams secondParams = (RelativeLayout.LayoutParams) nextLabel.getLayoutParams();
                top = top + secondParams.topMargin;
                bottom = top + nextLabel.getMeasuredHeight();
                left = secondParams.leftMargin;
                setLayoutParams(nextLabel, left, top, left + nextLabel.getMeasuredWidth(), bottom);
                currentBottom = top + nextLabel.getMeasuredHeight();
            }

            if (separatorNeeded) {
                View currentSeperator = getChildAt(i + 2);
                currentSeperator.setVisibility(INVISIBLE);
                // getBlockRight(i + 3) reads children i + 1 and i, the current block, so the
                // separator sits at that block's right edge and spans from its caption top to its
                // value bottom.
                int left = getBlockRight(i + 3);

                setLayoutParams(currentSeperator, left, getLayoutParamsTop(getChildAt(i)), left + SEPARATOR_WIDTH, getLayoutParamsBottom(getChildAt(i + 1)));
                // skip over the separator view
                i = i + 1;
            }

        }

        // nextLabel stays null only when there are no detail views, and then the size set by
        // super.onMeasure is kept.
        if (nextLabel != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height is the last value label's bottom plus one general margin, for example 400 +
            // 16 = 416.
            int height = getLayoutParamsBottom(nextLabel) + MARGIN_GENERAL;
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are repositioned on every layout pass. The positions come solely
        // from the tags filled in onMeasure.
        for (int i = 0; i < getChildCount(); i++) {
            applyLayoutParams(getChildAt(i));
        }
    }

    /**
     * Takes the block whose labels are children currentIndex - 3 and currentIndex - 2 and returns
     * the larger of their stored right edges, each plus its right margin. Labels without a
     * rectangle tag count as right edge 0.
     */
    private int getBlockRight(int currentIndex) {
        View leftmostLabelOnBlock = getChildAt(currentIndex - 2);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftmostLabelOnBlock.getLayoutParams();
        int leftRight = getLayoutParamsRight(leftmostLabelOnBlock) + params.rightMargin;

        View rightmostLabelOnBlock = getChildAt(currentIndex - 3);
        params = (RelativeLayout.LayoutParams) rightmostLabelOnBlock.getLayoutParams();
        int rightRight = getLayoutParamsRight(rightmostLabelOnBlock) + params.rightMargin;

        return rightRight > leftRight ? rightRight : leftRight;
    }

    private void setupDetailViews(FieldData feData) {

        // With no details, the subject label gets no bottom padding and only the subject row is
        // shown.
        if (feData == null || feData.details == null || !(feData.details.size() > 0))
            consultNameTV.setPadding(consultNameTV.getPaddingLeft(), consultNameTV.getPaddingTop(), consultNameTV.getPaddingRight(), 0);

        else {
            for (int i = 0; i < feData.details.size(); i++) {
                MessageDetail data = feData.details.get(i);
                addTopLabel(data, i);
                addBottomLabel(data);

                // Full-line details get no separator, so a following block never stacks beside
                // them.
                if (!data.isFullLine) {
                    addSeparatorView();
                }
            }
        }
    }

    private void addSeparatorView() {
        // Starts invisible; onMeasure shows it only when a later block stacks to its right.
        View sepView = new View(mainActivity);
        sepView.setVisibility(View.INVISIBLE);
        sepView.setBackgroundColor(getResources().getColor(R.color.menu_separator));
        sepView.setLayoutParams(new RelativeLayout.LayoutParams(SEPARATOR_WIDTH, RelativeLayout.LayoutParams.MATCH_PARENT));
        // sepView is marked with gardafen_separator_no_print.
        sepView.setTag(R.id.gardafen_separator_no_print, true);
        setLayoutParamsTag(sepView);
        addView(sepView);
    }

    private void addBottomLabel(MessageDetail data) {

        // Each value label gets its own Field carrying the detail's value and links.
        Field field = new Field();
        field.links = data.links;
        field.title = data.value;
        field.params = new ArrayList<>();

        if (data.links.size() > 0) {
            // Each link is pointed at the new Field that owns the label.
            for (Link l : field.links) {
                l.field = field;
            }
        }

        field.topMargin = 1;

        FormTextLabelTextView bottomlabel = new FormTextLabelTextView(listViewController.activity, field, listViewController);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = params.leftMargin = MARGIN_GENERAL;
        bottomlabel.setLayoutParams(params);
        bottomlabel.setTypeface(TDFonts.regularFont().getTypeface());

        // Values that share a line are held to one line; full-line values may wrap up to 500
        // lines.
        if (!data.isFullLine())
            bottomlabel.setMaxLines(1);
        else
            bottomlabel.setMaxLines(500);

        setLayoutParamsTag(bottomlabel);
        addView(bottomlabel);
    }

    private void addTopLabel(MessageDetail data, int order) {
        TextView bottomlabel = new FormTextLabelTextView(listViewController.activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = params.leftMargin = MARGIN_GENERAL;
        params.topMargin = MARGIN_TOP;
        bottomlabel.setLayoutParams(params);
        bottomlabel.setText(data.title);
        bottomlabel.setTypeface(TDFonts.regularFont().getTypeface());
        bottomlabel.setTextColor(ColorUtils.colorForColorString(mainActivity, "darkGray"));
        bottomlabel.setMaxLines(1);
        // onMeasure reads this flag to decide whether a separator follows this block.
        bottomlabel.setTag(R.id.gardafen_message_center_detail_is_full_line, data.isFullLine);
        setLayoutParamsTag(bottomlabel);
        addView(bottomlabel);
    }

    private void setLayoutParamsTag(View view) {
        // Every child gets its own rectangle holder, all zero until onMeasure fills it.
        view.setTag(R.id.gardafen_message_header_layout_params, new MessageHeaderLayoutParams());
    }

    /**
     * Views without a rectangle tag are not repositioned.
     */
    private static void applyLayoutParams(View view) {
        Object tag = view.getTag(R.id.gardafen_message_header_layout_params);
        if (!(tag instanceof MessageHeaderLayoutParams)) {
            return;
        }
        MessageHeaderLayoutParams params = (MessageHeaderLayoutParams) tag;
        view.layout(params.left, params.top, params.right, params.bottom);
    }

    /**
     * A view without a rectangle tag is skipped, so nothing is stored for it.
     */
    private static void setLayoutParams(View view, int l, int t, int r, int b) {
        Object tag = view.getTag(R.id.gardafen_message_header_layout_params);
        if (!(tag instanceof MessageHeaderLayoutParams)) {
            return;
        }
        MessageHeaderLayoutParams params = (MessageHeaderLayoutParams) tag;
        params.setDimens(l, t, r, b);
    }

    /**
     * These getters return 0 for a view without a rectangle tag.
     */
    private static int getLayoutParamsRight(View view) {
        Object tag = view.getTag(R.id.gardafen_message_header_layout_params);
        if (!(tag instanceof MessageHeaderLayoutParams)) {
            return 0;
        }
        MessageHeaderLayoutParams params = (MessageHeaderLayoutParams) tag;
        return params.right;
    }

    private static int getLayoutParamsTop(View view) {
        Object tag = view.getTag(R.id.gardafen_message_header_layout_params);
        if (!(tag instanceof MessageHeaderLayoutParams)) {
            return 0;
        }
        MessageHeaderLayoutParams params = (MessageHeaderLayoutParams) tag;
        return params.top;
    }

    private static int getLayoutParamsBottom(View view) {
        Object tag = view.getTag(R.id.gardafen_message_header_layout_params);
        if (!(tag instanceof MessageHeaderLayoutParams)) {
            return 0;
        }
        MessageHeaderLayoutParams params = (MessageHeaderLayoutParams) tag;
        return params.bottom;
    }

    @Override
    public void onConfigurationChanged() {
        // consultNameTV is set only once performSetup has run.
        if (consultNameTV != null) {
            TDFont.setFont(consultNameTV, TDFonts.messageHeaderTitleFont());
        }
        // Only direct children are checked, so views nested inside them are not notified here.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof FieldValueHandler) {
                ((FieldValueHandler) view).onConfigurationChanged();
            }
        }
    }

    /**
     * Absolute rectangle of one child in this view's coordinates, written during onMeasure and
     * applied during onLayout.
     */
    class MessageHeaderLayoutParams {
        int left;
        int top;
        int right;
        int bottom;

        public void setDimens(int l, int t, int r, int b) {
            left = l;
            top = t;
            right = r;
            bottom = b;
        }
    }
}
