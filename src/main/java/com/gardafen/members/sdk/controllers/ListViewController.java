/*
 * Builds a scrolling list screen from the "list_data" array inside the screen's "screen_data"
 * JSON, turning each entry into a TableRowData and then into row views inside
 * screenItemsContainer. Setup or new response data flows through setDataRows, which rebuilds
 * tableRows, and then reloadTable, which clears old rows and builds at most maxRows of them,
 * adding separators, an empty-list message and a footer. A "Show more results" button raises
 * maxRows and calls reloadTable in append mode, which builds only the new rows in a temporary
 * container, slides them in and then moves them into the main container. Row taps copy the row's
 * raw data into selectedData and the screen action before requesting that action, and the public
 * no-op methods are hooks for the footer and title behaviour.
 */
package com.gardafen.members.sdk.controllers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.ProviderTableRowData;
import com.gardafen.members.sdk.data.rows.SectionTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.ListViewAction;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FooterIconButton;
import com.gardafen.members.sdk.views.FormTextLabelTextView;
import com.gardafen.members.sdk.views.TableRowSeparator;
import com.gardafen.members.sdk.views.rows.BHProviderCellView;
import com.gardafen.members.sdk.views.rows.CommonCellView;
import com.gardafen.members.sdk.views.rows.FilterHeaderCellView;
import com.gardafen.members.sdk.views.rows.FilterRowView;
import com.gardafen.members.sdk.views.rows.MessageCenterInboxCellView;
import com.gardafen.members.sdk.views.rows.MessageDetailGenericCellView;
import com.gardafen.members.sdk.views.rows.MessageHeaderExtraOptionsCellView;
import com.gardafen.members.sdk.views.rows.SectionRowView;
import com.gardafen.members.sdk.views.rows.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewController extends BaseViewController implements ListViewAction {

    /**
     * Rows added to maxRows on each show-more tap; for example 20 shown rows become 40 after one
     * tap.
     */
    public static final int SHOW_MORE_INCREMENT = 20;
    /**
     * Starting value of maxRows; nothing in this class lowers maxRows again once a show-more tap
     * has raised it.
     */
    public static final int DEFAULT_MAX_ROWS = 20;

    /**
     * The footer layout built by tableFooterView, kept so onConfigurationChanged can reach its
     * children.
     */
    private LinearLayout footerView;

    // maximum number of rows currently shown
    int maxRows = DEFAULT_MAX_ROWS;

    /**
     * Nothing in this class assigns it; if it is set before setupScreenWithData runs, it is placed
     * first in the container, followed by a separator.
     */
    View tableHeaderView;
    /**
     * Cached footer, so repeated calls to tableFooterView return the same view instead of building
     * a new one.
     */
    View tableFooterView;

    // the data
    JSONArray dataArray;
    /**
     * Entries of the current response; setDataRows reads it, and totalCount and hasMoreResults
     * count it.
     */
    JSONArray recentDataArray;
    /**
     * One entry per list row, in display order; reloadTable builds views from indexes below
     * numberOfRows.
     */
    ArrayList<TableRowData> tableRows = new ArrayList<>();
    /**
     * Filter rows built during the latest reload pass, each linked back to its FilterRowView.
     */
    public ArrayList<FilterTableRowData> filterRows = new ArrayList<>();

    /**
     * Rows shown after the latest reload, that is min(tableRows.size(), maxRows); for example 45
     * rows with maxRows 20 gives 20.
     */
    int numberOfRows;

    /**
     * The last tapped row, kept so its progress indicator can be stopped when the screen pops
     * back.
     */
    TableRow selectedRow;

    /**
     * Returns null when "screen_data" is missing or is not a JSON object, and also when
     * "list_data" is missing or not an array, since optJSONArray gives null in those cases.
     */
    public JSONArray getListData() {
        Object data = screenData.data.get("screen_data");
        if (data != null && data instanceof JSONObject) {
            return ((JSONObject) data).optJSONArray("list_data");
        }
        return null;
    }

    @Override
    public void setupScreenWithData(Screen screen) {
        // Assigned before anything reads getListData, which reads screenData.
        screenData = screen;

        /** Parse the data from response **/
        recentDataArray = getListData();
        // Runs the base setup after recentDataArray is set, so anything the base setup triggers
        // already sees the new list data.
        super.setupScreenWithData(screen);

        // An empty list gets the alternate title from listTitle when the screen data provides one.
        if (header != null) {
            if (totalCount() == 0) {
                header.setText(listTitle(true));
            } else {
                header.setText(listTitle(false));
            }
        }

        // Add table header (if present)
        if (tableHeaderView != null) {
            // Header first, then its separator at index 1; numberOfRows is still 0 on a first
            // setup, so that separator is drawn transparent.
            screenItemsContainer.addView(tableHeaderView, 0);
            screenItemsContainer.addView(getSeparatorView(false, false), 1);
        }

        // Add table footer
        screenItemsContainer.addView(tableFooterView());

        // Rows must be parsed before reloadTable, which only renders what tableRows already holds.
        setDataRows();
        reloadTable();
    }

    /**
     * Rebuilds tableRows from recentDataArray; a null array returns before the clear, so the
     * previous rows are kept.
     */
    public void setDataRows() {
        if (recentDataArray == null) {
            return;
        }
        tableRows.clear();

        // Entries that are not objects, or that have no "cell_data" object, are skipped, so
        // tableRows can be shorter than the array; a missing title or subtitle reaches the row as
        // an empty string through optString.
        for (int i = 0; i < recentDataArray.length(); i++) {
            JSONObject dataJson = recentDataArray.optJSONObject(i);
            if (dataJson != null) {
                JSONObject cellData = dataJson.optJSONObject("cell_data");
                if (cellData != null) {
                    // Each row gets the whole entry, not only cell_data, together with this
                    // controller.
                    TableRowData tableRow = new TableRowData(cellData.optString("title"),
                            cellData.optString("subtitle"), dataJson, ListViewController.this);
                    tableRows.add(tableRow);
                }
            }
        }
    }

    /**
     * The count comes from the JSON entries, capped at the size of tableRows. For example, 45
     * entries with 20 shown gives true.
     */
    public boolean hasMoreResults() {
        // This counts recentDataArray whenever it is set, because isRecentData returns true in
        // this class.
        int count;
        if (isRecentData() && recentDataArray != null) {
            count = recentDataArray.length();
        } else {
            count = dataArray != null ? dataArray.length() : 0;
        }
        return Math.min(count, tableRows.size()) > numberOfRows;
    }

    /**
     * Lets reloadTable add a separator above the first row; always true here.
     */
    public boolean hasHeaderSeparator() {
        return true;
    }

    /**
     * Hides the row's arrow and shows its progress bar; each view is looked up by id and skipped
     * if the row layout lacks it.
     */
    public static void startRowActivityIndicatorView(TableRow selectedRow) {
        View carrotImgView = selectedRow.findViewById(R.id.common_row_carrot);
        if (carrotImgView != null) {
            carrotImgView.setVisibility(View.INVISIBLE);
        }
        View progressBar = selectedRow.findViewById(R.id.common_row_progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses startRowActivityIndicatorView; it uses INVISIBLE rather than GONE, so the row keeps
     * its layout while the spinner is hidden.
     */
    public static void stopRowActivityIndicatorView(TableRow selectedRow) {
        View carrotImgView = selectedRow.findViewById(R.id.common_row_carrot);
        if (carrotImgView != null) {
            carrotImgView.setVisibility(View.VISIBLE);
        }
        View progressBar = selectedRow.findViewById(R.id.common_row_progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The show-more row is recognised only by the tag getMoreButtonView sets on it.
     */
    private boolean isShowMoreButton(View view) {
        return view.getTag(R.id.more_results_button_key) != null;
    }

    public void reloadTable() {
        reloadTable(false, null);
    }

    /**
     * showMore true appends the rows between the current count and maxRows instead of rebuilding
     * the list.
     */
    private void reloadTable(boolean showMore) {
        reloadTable(showMore, null);
    }

    public void reloadTable(Runnable task) {
        reloadTable(false, task);
    }

    /**
     * Builds row views for tableRows. On a full reload it clears old rows and starts at index 0.
     * In show-more mode it starts after the rows already on screen and builds into a hidden
     * container that is animated in. If completionTask is given, it is posted to the main handler
     * on every path that ends the method.
     */
    private void reloadTable(boolean showMore, final Runnable completionTask) {
        // The root is made visible while rows are built, and re-hidden later if it was GONE on
        // entry.
        boolean hideRoot = rootView.getVisibility() == View.GONE;
        rootView.setVisibility(View.VISIBLE);

        int currViewIndex = 0;

        final LinearLayout fShowMoreViewsContainer;
        if (!showMore) {
            clearTable();
            fShowMoreViewsContainer = null;
        } else { // Show more button was pressed, get the last index
            // Counts the TableRow children already on screen, ignoring the show-more row, so
            // building resumes there; for example 20 shown rows make the loop start at tableRows
            // index 20.
            for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
                if (screenItemsContainer.getChildAt(i) instanceof TableRow
                        && !isShowMoreButton(screenItemsContainer.getChildAt(i))) {
                    currViewIndex++;
                }
            }
            // New rows go into this hidden container first, so they can be revealed and animated
            // together.
            fShowMoreViewsContainer = new LinearLayout(activity);
            fShowMoreViewsContainer.setOrientation(LinearLayout.VERTICAL);
            fShowMoreViewsContainer.setVisibility(View.INVISIBLE);

            for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
                View v = screenItemsContainer.getChildAt(i);
                if (v.getTag(R.id.more_results_button_key) != null) {
                    screenItemsContainer.removeView(v);
                }
            }
        }

        // if nothing to show, just return
        if (screenItemsContainer.getChildCount() == 0) {
            if (completionTask !=null)
                mainAct.getHandler().post(completionTask);
            return;
        }

        // Both run before the rows are built, so the footer hook and the empty-list message
        // reflect the current tableRows.
        updateTableFooter();
        setEmptyListMessageField();

        // show rows
        numberOfRows = tableRows.size();
        if (numberOfRows > maxRows) {
            numberOfRows = maxRows;
        }

        // Add the header separator
        if (numberOfRows > 0 && !tableRows.get(0).useMessageCell && !tableRows.get(0).useMessageHeaderExtraCell && hasHeaderSeparator() && !showMore) {
            screenItemsContainer.addView(getSeparatorView(true, false), screenItemsContainer.getChildCount() - 1);
        }

        // Cleared on every pass; this loop refills it with the filter rows built in this pass.
        filterRows.clear();

        if (numberOfRows == 0) {
            if (completionTask !=null)
                mainAct.getHandler().post(completionTask);
            return;
        }

        // add rows from array
        for (; currViewIndex < numberOfRows; currViewIndex++) {
            TableRowData rowData = tableRows.get(currViewIndex);

            TableRow row = null;
            if (rowData != null) {
                if (rowData instanceof SectionTableRowData) {
                    SectionTableRowData sectionHeader = (SectionTableRowData) rowData;
                    row = new SectionRowView(mainAct, sectionHeader, this, fShowMoreViewsContainer, currViewIndex);
                    checkExpandOrCollapseRow(row, rowData);
                } else if (rowData instanceof FilterTableRowData) {
                    FilterTableRowData checkboxRow = (FilterTableRowData) rowData;
                    // The data keeps a reference to its view and the view is listed in filterRows,
                    // so filter rows can be reached from either side.
                    FilterRowView filterRow = new FilterRowView(mainAct, checkboxRow, this, fShowMoreViewsContainer, currViewIndex);
                    row = filterRow;
                    checkboxRow.filterRowView = filterRow;
                    filterRows.add(checkboxRow);
                    // A filter row that reports a super header also gets a FilterHeaderCellView
                    // built for the same data and index.
                    if (filterRow.hasSuperHeader) {
                        new FilterHeaderCellView(mainAct, checkboxRow, this, fShowMoreViewsContainer, currViewIndex);
                    }
                } else if (rowData instanceof ProviderTableRowData) {
                    row = new BHProviderCellView(mainAct, rowData, this, fShowMoreViewsContainer, currViewIndex);
                } else if (rowData.useMessageCell) {
                    // Message cells depend on the subclass: detail screens get generic cells that
                    // honour expansion, and list screens get inbox cells. Other subclasses build
                    // no view for a message cell, so row stays null.
                    if (this instanceof MessageCenterDetailViewController) {
                        row = new MessageDetailGenericCellView(mainAct, rowData, this, fShowMoreViewsContainer, currViewIndex);
                        checkExpandOrCollapseRow(row, rowData);
                    } else if (this instanceof MessageCenterListViewController) {
                        // Only before the first inbox row, and only when its message id is present
                        // and is not the literal string "null", a full-width separator is
                        // inserted.
                        if (currViewIndex == 0) {
                            String id = rowData.tdMessage.messageID;
                            if (id != null && !id.equals("null")) {
                                screenItemsContainer.addView(getSeparatorView(true, true), screenItemsContainer.getChildCount() - 1);
                            }
                        }
                        row = new MessageCenterInboxCellView(mainAct, rowData, this, fShowMoreViewsContainer, currViewIndex);
                    }
                } else {
                    // A row counts as an extra-options cell when it uses the message header extra
                    // cell or has non-empty lower sub-label text, the same test isExtraOptionsCell
                    // applies.
                    if (rowData.useMessageHeaderExtraCell || (rowData.subLabelLower != null && !rowData.subLabelLower.toString().isEmpty())) {
                        TableRowData nextRowData = null;
                        // The next row tells the cell whether another extra-options cell follows;
                        // on the last row get throws, which leaves nextRowData null, and
                        // isExtraOptionsCell then returns false.
                        try {
                            nextRowData = tableRows.get(currViewIndex + 1);
                        } catch (IndexOutOfBoundsException e) {
                        }
                        row = new MessageHeaderExtraOptionsCellView(mainAct, rowData, this, fShowMoreViewsContainer, currViewIndex, isExtraOptionsCell(nextRowData));
                        checkExpandOrCollapseRow(row, rowData);
                    } else {
                        row = new CommonCellView(mainAct, rowData, this, fShowMoreViewsContainer, currViewIndex);
                        checkExpandOrCollapseRow(row, rowData);
                    }
                }
            } else {
                new CommonCellView(mainAct, rowData, this, fShowMoreViewsContainer, currViewIndex);
            }
            if (row != null) {
                // Adding row debugging
                Logger.TDLogI(this, "Adding row of type: " + row.getClass().getSimpleName());
            }
        }

        // Only in show-more mode: reveals and animates the rows built into the temporary
        // container.
        if (fShowMoreViewsContainer != null) {
            displayMoreRows(fShowMoreViewsContainer);
        }

        // The button is added back whenever rows remain; in show-more mode it was removed earlier
        // in this pass.
        if (hasMoreResults()) {
            screenItemsContainer.addView(getMoreButtonView(), screenItemsContainer.getChildCount() - 1);
        }

        // After layout has completed, tell the root scroll view to check the brand impressions.
        rootScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                rootScrollView.checkBrandedImpressions();
                // remember to remove the listener so it's not constantly invoked
                rootScrollView.removeOnLayoutChangeListener(this);
            }
        });

        // The root is set back to GONE in a posted task, after this pass has finished, and only
        // then is the completion task posted, so it runs after the root has been hidden again.
        if (hideRoot) {
            mainAct.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    rootView.setVisibility(View.GONE);
                    if (completionTask !=null)
                        mainAct.getHandler().post(completionTask);
                }
            });
        } else {
            if (completionTask !=null)
                mainAct.getHandler().post(completionTask);
        }
    }


    /**
     * Method used to check and see whether or not to make a row visible or not
     *
     * @param row     The row that may or may not be visible
     * @param rowData The associated row data
     */
    public void checkExpandOrCollapseRow(TableRow row, TableRowData rowData) {
        // A row without data is always collapsed.
        if (rowData == null) {
            row.collapseRow();
            return;
        }
        if (rowData.expanded) {
            row.expandRow();
        } else {
            row.collapseRow();
        }
    }


    /**
     * Method used to display more rows dynamically to the user
     *
     * @param fShowMoreViewsContainer The container holding all the new views to be shown
     */
    private void displayMoreRows(final LinearLayout fShowMoreViewsContainer) {

        // Add a list designated for animating rows
        screenItemsContainer.addView(fShowMoreViewsContainer, screenItemsContainer.getChildCount() - 1);

        // Layout change listener, if layout detected, perform animation
        fShowMoreViewsContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The first layout means the container has been measured, so it can be shown and
                // its rows slid down into place.
                fShowMoreViewsContainer.setVisibility(View.VISIBLE);

                // Create animator
                ValueAnimator valueAnimator =
                        ValueAnimator.ofFloat(-ApiInstance.density * 175, 0f);
                valueAnimator.setDuration(150);
                valueAnimator.setInterpolator(new DecelerateInterpolator());
                valueAnimator.start();
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Only the first few children are translated; at most 3, or fewer when the
                        // container holds fewer.
                        int childCountLimit = 3; // Animate at most the first 3 children
                        if (fShowMoreViewsContainer.getChildCount() < childCountLimit) {
                            childCountLimit = fShowMoreViewsContainer.getChildCount();
                        }
                        for (int i = 0; i < childCountLimit; i++) {
                            View child = fShowMoreViewsContainer.getChildAt(i);
                            child.setTranslationY((float) animation.getAnimatedValue());
                        }
                    }
                });
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        // Unwraps the container: its children are copied out first, because
                        // removeAllViews empties it, and are then added one by one at the
                        // container's former index, in the same order.
                        int index = screenItemsContainer.indexOfChild(fShowMoreViewsContainer);
                        // Add the rows individually to the body now
                        List<View> children = new ArrayList<>();
                        for (int i = 0; i < fShowMoreViewsContainer.getChildCount(); i++) {
                            children.add(fShowMoreViewsContainer.getChildAt(i));
                        }
                        fShowMoreViewsContainer.removeAllViews();
                        screenItemsContainer.removeView(fShowMoreViewsContainer);
                        for (View child : children) {
                            screenItemsContainer.addView(child, index);
                            index++;
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                // Remove listener if child added
                if (fShowMoreViewsContainer.getHeight() != 0) {
                    fShowMoreViewsContainer.removeOnLayoutChangeListener(this);
                }
            }
        });

    }

    /***********************************
     * Row Clicked *
     ***********************************/
    public void onListRowClicked(TableRow row) {

        // Clears spinners left from an earlier tap before this row's action starts.
        stopActivityIndicatorViewForAllRows();

        selectedRow = row;

        // Implicitly set the "selectedData"!
        TableRowData rowData = (TableRowData) row.getTag(R.id.table_row_key);
        Logger.TDLogI(this, "row clicked: " + rowData.rawData);

        if (rowData.rawData != null) {
            try {
                // selectedData is cleared before conversion, so if JSON.toMap throws it stays
                // empty and the error alert below is shown.
                selectedData.clear();
                selectedData = JSON.toMap(rowData.rawData);
            } catch (Exception exception) {
                // TODO fail gracefully
            }
        }

        // Puts the tapped row's raw JSON into a fresh action data object under "selectedData"
        // before requesting the screen action.
        if (selectedData.size() > 0) {
            try {
                screenData.action.data = new JSONObject();
                screenData.action.data.put("selectedData", rowData.rawData);

                // give a visual indicator to the user that the click performed an action
                if (isAsyncRowAction(screenData.action)) {
                    startRowActivityIndicatorView(row);
                }
            } catch (Exception e) {
            }
            screenActionRequested();
        } else {
            activity.showAlertView("Error", null, "Something went wrong, please try again or reload this screen.", "Ok", null, false, null);
        }
    }

    /**
     * True only for action types "url" and "document".
     */
    public static boolean isAsyncRowAction(Action action) {
        return action.type.equals("url") || action.type.equals("document");
    }

    @Override
    public void onStartPopTransition() {
        if (selectedRow != null) {
            stopRowActivityIndicatorView(selectedRow);
        }
    }

    /**
     * Creates and returns the row for showing more results
     */
    private View getMoreButtonView() {
        // The more-results row is a TableRow tagged with R.id.more_results_button_key, which is
        // how isShowMoreButton and reloadTable find and remove it.
        TableRow row = new TableRow(mainAct);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int horizontalMargins = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        rowLayoutParams.setMargins(horizontalMargins, 0, horizontalMargins, 0);
        row.setLayoutParams(rowLayoutParams);
        row.setTag(R.id.more_results_button_key, 0);
        row.setPadding(0, Math.round(ApiInstance.density * 20), 0, 0);

        // Set up the field
        Field field = new Field();
        field.title = "Show more results";
        field.color = screenData.barColor;
        field.image = "icn-show-more";
        field.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                // Each tap raises the cap by SHOW_MORE_INCREMENT and appends the extra rows rather
                // than rebuilding the list.
                maxRows += SHOW_MORE_INCREMENT;
                reloadTable(true);
            }
        };
        CallToActionButton callToActionButton = new CallToActionButton(mainAct, field);
        row.addView(callToActionButton);
        return row;
    }

    /**
     * Creates a horizontal thin line between rows
     *
     * @param margins Adds extra margins to the separator view if desired
     */
    public View getSeparatorView(boolean margins, boolean removeSidePadding) {
        // Drawn transparent while no rows are shown, using numberOfRows from the latest reload;
        // otherwise the secondary gray colour.
        View view = new TableRowSeparator(mainAct);
        if (numberOfRows == 0) {
            view.setBackgroundColor(Color.TRANSPARENT);
        } else {
            view.setBackgroundColor(mainAct.getResources().getColor(R.color.secondaryGrayColor));
        }
        int thickness = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thickness);
        int horizontalMargins = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        // margins adds 25 dp above the line; removeSidePadding drops the standard horizontal
        // margins so the line spans the full width.
        int marginTop = margins ? Math.round(25 * ApiInstance.density) : 0;
        if (removeSidePadding) {
            horizontalMargins = 0;
        }
        layoutParams.setMargins(horizontalMargins, marginTop, horizontalMargins, 0);
        view.setLayoutParams(layoutParams);

        // Set the row not to print tag
        view.setTag(R.id.gardafen_separator_no_print, true);

        return view;
    }

    /**
     * Creates a horizontal thin line between rows with color specified
     *
     * @param margins Adds extra margins to the separator view if desired
     * @param color   The color of the separator view
     */
    public View getSeparatorView(boolean margins, int color, boolean removeSidePadding) {
        // Same layout as the two-flag version; only the colour is replaced afterwards.
        View view = getSeparatorView(margins, removeSidePadding);
        view.setBackgroundColor(color);
        return view;
    }


    /**
     * Removes row and separator views but keeps other children such as the footer and field views.
     * Also resets dataArray.
     */
    public void clearTable() {
        // Clear out all the existing table rows and separators
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View currView = screenItemsContainer.getChildAt(i);
            if (currView instanceof TableRow || currView instanceof TableRowSeparator) {
                screenItemsContainer.removeView(currView);
                // Steps the index back because removing a child shifts the following children down
                // by one.
                i--;
            }
        }
        dataArray = null;
    }


    private void setEmptyListMessageField() {

        // Only screens that define an "empty_list_message" field get this handling.
        Field emptyListMessage = Field.getFieldByName(screenData.fields, "empty_list_message");
        if (emptyListMessage == null) {
            return;
        }

        // With rows present the field is marked with "TDFieldOptionIgnore" and hidden. With no
        // rows the option is removed and the field shown. The contains checks keep the option from
        // being added twice.
        final boolean hasData = tableRows.size() > 0;
        if (hasData) {
            if (!emptyListMessage.params.contains("TDFieldOptionIgnore"))
                emptyListMessage.params.add("TDFieldOptionIgnore");
        } else {
            if (emptyListMessage.params.contains("TDFieldOptionIgnore"))
                emptyListMessage.params.remove("TDFieldOptionIgnore");
        }
        // The field's view is created once, on first use, inside screenItemsContainer.
        if (emptyListMessage.view == null) {
            this.createViewForField(screenItemsContainer, null, emptyListMessage);
        }
        if (hasData) {
            emptyListMessage.view.setVisibility(View.GONE);
        } else {
            emptyListMessage.view.setVisibility(View.VISIBLE);
        }
    }


    /********************************
     * Total Count *
     ********************************/
    public int totalCount() {
        // Counts the raw response entries, not tableRows, so entries without "cell_data" still
        // count here.
        if (isRecentData() && recentDataArray != null) {
            return recentDataArray.length();
        } else {
            return dataArray != null ? dataArray.length() : 0;
        }
    }

    public String listTitle(boolean showEmtpyListTitle) {
        // The key is read exactly as spelled; the alternate title is used only when it holds a
        // String and the list is empty, and otherwise the screen title is used.
        Object emptyListTitle = screenData.data.get("emtpy_state_screen_title");
        if (showEmtpyListTitle && emptyListTitle instanceof String) {
            return (String) emptyListTitle;
        }else {
            return screenData.title;
        }
    }

    /**
     * Hook that selects recentDataArray as the source for totalCount and hasMoreResults; returns
     * true here.
     */
    public boolean isRecentData() {
        return true;
    }

    /********************************
     * TABLE FOOTER OVERRIDES *
     ********************************/
    public void updateTableFooter() {
    }

    private View tableFooterView() {
        if (tableFooterView != null) {
            return tableFooterView;
        }

        footerView = new LinearLayout(mainAct);
        LinearLayout.LayoutParams footerLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The message-center detail screen gets a 5 dp top margin and no horizontal padding; other
        // screens get 20 dp and the standard margin.
        if (getScreen() != null && getScreen().name != null && !getScreen().name.isEmpty() && (getScreen().name.equals("MessageCenterDetail"))) {
            footerLayoutParams.setMargins(0, Math.round(ApiInstance.density * 5), 0, 0);

        } else {
            footerLayoutParams.setMargins(0, Math.round(ApiInstance.density * 20), 0, 0);
        }
        footerView.setLayoutParams(footerLayoutParams);
        footerView.setOrientation(LinearLayout.VERTICAL);
        int margins = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        if (getScreen().name.equals("MessageCenterDetail")) {
            margins = 0;
        }
        footerView.setPadding(margins, 0, margins, 0);

        // The label and the add button are created only when their hook strings are non-empty;
        // with the defaults here, the footer is an empty layout.
        if (!footerHeaderText().isEmpty()) {
            FormTextLabelTextView headerView = new FormTextLabelTextView(mainAct);
            headerView.setText(footerHeaderText());
            TDFont.setFont(headerView, TDFonts.fieldBodyFont());
            headerView.setDefaultKerning();
            headerView.setOnClickListener(footerClickListener);
            footerView.addView(headerView);
        }

        if (!footerAddText().isEmpty()) {
            Field field = new Field();
            field.title = footerAddText();
            field.color = "black";
            field.image = "cta-add-manually";
            // The add button and the header label both route to onFooterButtonTapped.
            field.clickActionListener = new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field) {
                    onFooterButtonTapped();
                }
            };
            FooterIconButton addButton = new FooterIconButton(mainAct, field);
            footerView.addView(addButton);
        }

        tableFooterView = footerView;

        return tableFooterView;
    }


    public void onFooterButtonTapped() {
    }

    private View.OnClickListener footerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onFooterButtonTapped();
        }
    };

    public String footerHeaderText() {
        return "";
    }

    public String footerAddText() {
        return "";
    }

    public void openDetailView(JSONObject rowData) {
    }

    /**
     * Replaces the response entries, updates the title for empty or non-empty data, rebuilds
     * tableRows and fully reloads the list; unlike setupScreenWithData, it does not check header
     * for null first.
     */
    public void setResponseData(JSONArray responseDataArray) {
        recentDataArray = responseDataArray;
        if (totalCount() == 0) {
            header.setText(listTitle(true));
        } else {
            header.setText(listTitle(false));
        }
        setDataRows();
        reloadTable();
    }

    @Override
    public void reloadWithData(JSONObject responseData) {

        // A null response is ignored and the current list stays on screen.
        if (null == responseData) {
            return;
        }

        // Stored under "screen_data" so getListData reads "list_data" out of the new response.
        screenData.data.put("screen_data", responseData);
        setResponseData(getListData());
    }


    /**
     * A helper method for determining whether the given row is shown as an extra options cell,
     * i.e. it uses the message header extra cell or has a non-empty lower sub label.
     *
     * @param rowData - the row data to be checked.
     * @return boolean - true if the row is an extra options cell, false otherwise.
     */
    public boolean isExtraOptionsCell(TableRowData rowData) {
        // Filter, provider and message rows are never extra-options cells, even when they have a
        // lower sub label.
        if ((rowData == null) || (rowData instanceof FilterTableRowData) ||
                (rowData instanceof ProviderTableRowData) || rowData.useMessageCell) {
            return false;
        } else if (rowData.useMessageHeaderExtraCell || (rowData.subLabelLower != null && !rowData.subLabelLower.toString().isEmpty())) {
            return true;
        }
        return false;
    }

    public void stopActivityIndicatorViewForAllRows() {

        // Walks every direct TableRow child, including the show-more row, where both lookups find
        // nothing to change.
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View curView = screenItemsContainer.getChildAt(i);
            if (curView instanceof TableRow) {
                TableRow currentRow = (TableRow) curView;
                ListViewController.stopRowActivityIndicatorView(currentRow);
            }
        }
    }

    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();

        // propagate to children views
        for (int i = 0; i < screenItemsContainer.getChildCount(); i++) {
            View view = screenItemsContainer.getChildAt(i);
            if (view instanceof TableRow) {
                TableRow tableRow = (TableRow) view;
                tableRow.onConfigurationChanged();
            }
        }
        if (footerView != null) {
            for (int i = 0; i < footerView.getChildCount(); i++) {
                View child = footerView.getChildAt(i);
                if (child instanceof FieldValueHandler) {
                    ((FieldValueHandler) child).onConfigurationChanged();
                }
            }
        }
    }
}
