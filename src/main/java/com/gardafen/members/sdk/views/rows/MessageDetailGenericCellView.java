/*
 * Builds an expandable message-detail row. A click toggles between expanded and collapsed using
 * the inherited collapse state. Expanding shows the second sub label in full, shows the full sub
 * label and the action buttons, and hides the right label. Collapsing reverses this and shows the
 * lower sub label with tag-like text stripped. Both transitions clear the global
 * ApiInstance.userInteractionEnabled flag and set it again after 250 ms on the activity handler,
 * then move accessibility focus. Action buttons are built during setup from the row's message
 * action fields and stacked below the second sub label.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.TDTextView;

import java.util.ArrayList;

public final class MessageDetailGenericCellView extends TableRow {

    private int counter;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    /**
     * Filled by handleMessageActionFields and read by expandRow, collapseRow and
     * onConfigurationChanged, so setup must run before any of them.
     */
    ArrayList<CallToActionButton> actionButtons = new ArrayList<>();
    private View thisView;
    private MainActivity mainActivity;


    public MessageDetailGenericCellView(MainActivity mainActivity, TableRowData rowData,
                                        ListViewController listViewController,
                                        LinearLayout showMoreViewsContainer,
                                        int counter) {

        super(mainActivity);

        this.rowData = rowData;
        this.mainActivity = mainActivity;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;

        // The delayed runnable in collapseRow uses this field to reach the row, because inside an
        // anonymous Runnable the keyword this means the Runnable.
        this.thisView = this;

        initView();

        setTag(R.id.table_row_key, this.rowData);

        performSetup();
    }

    private void initView() {

        LayoutInflater layoutInflater = (LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            addView(rowView = layoutInflater.inflate(R.layout.gardafen_row_list_view_message_detail_generic, null));
    }


    @Override
    protected void setRowClickListener(final ListViewController listViewController, TableRowData rowData, TableRow row)
    {
        // This override ignores its controller and row-data parameters, so a click only toggles
        // expansion and does not run a row action.
        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                //toggle the "expanded" property, then update the UI of the row to show all text views and such or not.
                if (isCollapsed()) {
                    expandRow();
                }
                else{
                    collapseRow();
                }
            }
        });
    }


    @Override
    protected void performSetup() {
        setRowClickListener(listViewController, rowData, this);
        handleCarrot(rowData);
        handleRightLabel(rowData);
        handleLinksV2(listViewController, rowData);
        handleNameLabel(rowData);
        handleMessageSenderThumbnail(listViewController, rowData);
        handleSublabel(rowData);
        handleLowerSublabel(rowData, listViewController);
        handleBackgroundColor(listViewController, rowData, counter);
        handleEllipsize(rowData);
        handleMessageActionFields(rowData);
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }


    public void expandRow(){

        super.expandRow();

        ApiInstance.userInteractionEnabled = false;

        // Each lookup can return null when the inflated layout lacks that id, and each cast
        // requires the view to be a TDTextView.
        TextView subLabelTwoView = (TDTextView)findViewById(R.id.common_row_sub_label_two);
        if (subLabelTwoView != null){
            subLabelTwoView.setVisibility(View.VISIBLE);
            // 999 lines with no ellipsize lifts the collapsed truncation so the full text shows.
            subLabelTwoView.setMaxLines(999);
            subLabelTwoView.setEllipsize(null);
            subLabelTwoView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }


        TextView subLabelView = (TDTextView)findViewById(R.id.common_row_sub_label);
        if (subLabelView != null){
            subLabelView.setText(rowData.subLabel);
            subLabelView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The sub label is hidden from accessibility, so its text is folded into the name
            // label's description, which requires nameLabel to be non-null.
            nameLabel.setContentDescription(rowData.nameLabel + ". " + rowData.subLabel);
        }


        TextView rightLabelView = (TDTextView)findViewById(R.id.common_row_right_label);
        if (rightLabelView != null){
            rightLabelView.setVisibility(View.GONE);
            rightLabelView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }


        if (actionButtons.size() > 0){
            for (CallToActionButton button : actionButtons){
                button.setVisibility(View.VISIBLE);
                button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }

        // The row itself is hidden from accessibility while expanded so focus lands on its
        // children. The collapse runnable turns this back on.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Turn the userInteractionEnabled flag back on and focus the nameLabel after 250ms
        listViewController.activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiInstance.userInteractionEnabled = true;
                // Focus goes to the name label, whose description now carries the full sub label.
                nameLabel.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 250);
    }

    public void collapseRow(){

        super.collapseRow();

        // The flag stays cleared until the runnable below runs 250 ms later.
        ApiInstance.userInteractionEnabled = false;

        TextView subLabelTwoView = (TDTextView)findViewById(R.id.common_row_sub_label_two);
        if (subLabelTwoView != null){
            subLabelTwoView.setVisibility(View.GONE);
            subLabelTwoView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        TextView subLabelView = (TDTextView)findViewById(R.id.common_row_sub_label);
        if (subLabelView != null){
            // The non-greedy pattern strips each tag-like segment from "<" to the nearest ">", so
            // "<b>Hi</b> there" becomes "Hi there".
            subLabelView.setText(rowData.subLabelLower.toString().replaceAll("\\<.*?>",""));
            subLabelView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }


        TextView rightLabelView = (TDTextView)findViewById(R.id.common_row_right_label);
        if (rightLabelView != null){
            rightLabelView.setVisibility(View.VISIBLE);
            rightLabelView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        if (actionButtons.size() > 0){
            for (CallToActionButton button : actionButtons){
                button.setVisibility(View.GONE);
                button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }


        // Turn the userInteractionEnabled flag back on and focus this row after 250ms
        listViewController.activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ApiInstance.userInteractionEnabled = true;
                // Accessibility importance is restored before the focus event is sent, so the
                // event comes from an accessible view.
                setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                thisView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 250);
    }

    private void handleMessageActionFields(TableRowData rowData){
        // The list is emptied on each call, so a repeated setup does not keep button references
        // from an earlier run.
        actionButtons.clear();
        if (rowData.messageActionFields.size() > 0){

            // The params cast below requires this container to give its children RelativeLayout
            // params.
            TableRow copyTR = (TableRow)findViewById(R.id.row_internal_container);
            int anchorPoint = R.id.common_row_sub_label_two;

            for (Field field : rowData.messageActionFields){
                // Each field's click is forwarded to the controller with that field's own action.
                field.clickActionListener = new ClickActionListener() {
                    @Override
                    public void onFieldClicked(Field f) {
                        listViewController.handleAction(f.action, f);
                    }
                };

                CallToActionButton button = new CallToActionButton(listViewController.activity, field);
                copyTR.addView(button);
                actionButtons.add(button);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
                // The first button sits below the second sub label, and each later one sits below
                // the previous button through anchorPoint.
                params.addRule(RelativeLayout.BELOW, anchorPoint);

                // Only the top and right margins are set from dimensions, while left and bottom
                // stay 0.
                params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.gardafen_field_vertical_margin), getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin), 0);
                anchorPoint = button.getId();
            }
        }
    }

    @Override
    public void onConfigurationChanged() {

        // The base fonts are applied first, so the message-specific fonts below take precedence.
        super.onConfigurationChanged();

        if (rightLabel != null) {
            TDFont.setFont(rightLabel, TDFonts.messageThreadDateFont());
        }

        if (nameLabel != null) {
            TDFont.setFont(nameLabel, TDFonts.messageTitleFont());
        }

        // Buttons refresh their own styling, and the list is empty when the row has no action
        // fields.
        for (CallToActionButton button : actionButtons){
            button.onConfigurationChanged();
        }

        if (lowerSubLabelTV != null) {
            TDFont.setFont(lowerSubLabelTV, TDFonts.messageBodyFont());
        }
    }


    @Override
    public void sendAccessibilityEvent(int eventType) {

        // On accessibility focus with TalkBack on outside tests, the name and sub label are spoken
        // and the default event is not sent.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            announceForAccessibility("Collapsed row. " + rowData.nameLabel + ". " + rowData.subLabel + ". Double tap to expand.");
            return;
        }
        super.sendAccessibilityEvent(eventType);
    }

}
