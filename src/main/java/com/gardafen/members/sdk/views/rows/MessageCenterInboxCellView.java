/*
 * Builds one message-center inbox row: it inflates the inbox row layout, adds an unread marker for
 * unviewed messages, tags itself with its row data and then runs the inherited setup helpers in a
 * fixed order. The name label is restyled when it holds the empty-inbox placeholder text. Fonts
 * are reapplied on configuration change. When TalkBack is on and automated testing is off, an
 * accessibility-focus event is replaced by one spoken summary of the sender, time, title, body
 * start and thread count.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.TDFonts;

public final class MessageCenterInboxCellView extends TableRow {

    /**
     * Row position passed on to the background-color and finalizing helpers.
     */
    private int counter;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    private MainActivity mainActivity;


    public MessageCenterInboxCellView(MainActivity mainActivity, TableRowData rowData,
                                      ListViewController listViewController,
                                      LinearLayout showMoreViewsContainer,
                                      int counter) {

        super(mainActivity);

        this.rowData = rowData;
        this.mainActivity = mainActivity;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;

        initView();

        // The unread marker is added after inflation, so rowView already exists, and before setup
        // runs.
        if (!rowData.viewed) {
            addUnreadMarker(listViewController);
        }

        // The row data is stored under table_row_key so code that holds only this view can get its
        // data back.
        setTag(R.id.table_row_key, this.rowData);

        performSetup();
    }

    private void initView() {

        LayoutInflater layoutInflater = (LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A null parent makes the inflater ignore the root's layout attributes, and the
            // inflated view is kept in the inherited rowView.
            addView(rowView = layoutInflater.inflate(R.layout.gardafen_row_list_view_message_center_inbox, null));
    }

    @Override
    protected void performSetup() {
        // Each helper reads the rowData and views already set by the constructor, so performSetup
        // must run after initView.
        setRowClickListener(listViewController, rowData, this);
        handleRightLabel(rowData);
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

    protected TextView handleNameLabel(TableRowData rowData){

        // The base method creates and fills the label; this override only restyles it afterward.
        TextView tv = super.handleNameLabel(rowData);

        // Only this exact placeholder string triggers the centered, full-size gray style, and
        // nameLabel must not be null here.
        if (rowData.nameLabel.equals("YOU HAVE NO MESSAGES")){

            TDFont.setFont(tv, TDFonts.regularFont());
            tv.setTextColor(Color.GRAY);
            tv.setGravity(Gravity.CENTER);
            tv.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            tv.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        return tv;
    }

    @Override
    public void onConfigurationChanged() {

        // Each label is checked for null because a helper may not have created it for this row.
        if (nameLabel != null) {
            TDFont.setFont(nameLabel, TDFonts.messageThreadNameFont());
        }

        if (senderNameLabel != null) {
            TDFont.setFont(senderNameLabel, TDFonts.messageThreadSubLabelFont());
        }

        if (lowerSubLabelTV != null){
            TDFont.setFont(lowerSubLabelTV, TDFonts.messageThreadSubLabelFont());
        }

        if (messageThreadNumTextView != null){
            TDFont.setFont(messageThreadNumTextView, TDFonts.messageThreadSubLabelFont());
        }

        if (subLabelTextView != null){
            TDFont.setFont(subLabelTextView, TDFonts.messageThreadSubLabelFont());
        }
    }


    @Override
    public void sendAccessibilityEvent(int eventType) {

        // Every other event type, and focus events while TalkBack is off or tests are running,
        // goes through the normal path unchanged.
        if (ApiInstance.isAutomatedTesting ||!ApiInstance.isTalkbackEnabled() || eventType != AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            super.sendAccessibilityEvent(eventType);
            return;
        }

        StringBuilder talkbackTextBuilder = new StringBuilder();

        // Speak the 'unread' status of this message first, if it's unread
        if (!rowData.viewed) {
            talkbackTextBuilder.append("Unread message. ");
        }

        // Speak the beginning of the message text - however, limit to ~150 characters, and break at the first word break that is found after that.
        int endIndex = rowData.subLabelLower.length();
        if (endIndex > 150){
            endIndex = rowData.subLabelLower.toString().indexOf(((int)' '), 150);
            if (endIndex == -1){
                endIndex = rowData.subLabelLower.length();
            }
        }

        talkbackTextBuilder.append("Message from ");
        talkbackTextBuilder.append(rowData.messageSenderLabel);

        // Labels shorter than 9 characters are read with "at" and longer ones with "on", so a
        // 5-character label reads "at" and a 12-character one reads "on".
        if (rowData.subLabel.length() < 9){
            talkbackTextBuilder.append(" at ");
        } else {
            talkbackTextBuilder.append(" on ");
        }
        talkbackTextBuilder.append(rowData.subLabel); talkbackTextBuilder.append(". ");
        talkbackTextBuilder.append(rowData.nameLabel); talkbackTextBuilder.append(". ");


        talkbackTextBuilder.append(rowData.subLabelLower.subSequence(0, endIndex));

        // endIndex differs from the length only when the body was cut at a space, and only then is
        // truncation announced.
        if (endIndex != rowData.subLabelLower.length()){
            talkbackTextBuilder.append(". Content truncated.");
        } else {
            talkbackTextBuilder.append(".");
        }

        // A thread count of 0 or 1 is read as "1 thread".
        if (rowData.tdMessage.numThreads > 1){
            talkbackTextBuilder.append(" "); talkbackTextBuilder.append(rowData.tdMessage.numThreads); talkbackTextBuilder.append(" threads.");
        } else {
            talkbackTextBuilder.append(" 1 thread.");
        }

        talkbackTextBuilder.append(" Double tap to open message");

        // The summary is announced in place of the default event, since super is not called on
        // this path.
        announceForAccessibility(talkbackTextBuilder.toString());
    }

}
