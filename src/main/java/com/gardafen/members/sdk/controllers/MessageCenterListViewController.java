package com.gardafen.members.sdk.controllers;

import android.text.SpannableString;

import com.gardafen.members.sdk.data.TDMessage;
import com.gardafen.members.sdk.data.rows.TableRowData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message center inbox. Each entry of the screen's list data is one message thread, shown as a
 * message cell: subject, date, latest message and an unread marker. MessageCenterDetailViewController
 * builds on it for the messages of one thread.
 */
public class MessageCenterListViewController extends ListViewController {

    /**
     * Name of the row shown when the inbox is empty. The inbox cell and the table rows recognise
     * this exact text.
     */
    static final String NO_MESSAGES_ROW_TITLE = "YOU HAVE NO MESSAGES";

    @Override
    public void setDataRows() {
        // A null array leaves the previous rows in place, as in ListViewController.
        if (recentDataArray == null) {
            return;
        }
        tableRows.clear();

        for (int i = 0; i < recentDataArray.length(); i++) {
            JSONObject threadJson = recentDataArray.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (threadJson == null) {
                continue;
            }
            TDMessage message = new TDMessage(threadJson);

            // A date that could not be parsed leaves updatedAtCleanStr null; the row then shows no
            // date.
            String dateString = message.updatedAtCleanStr != null ? message.updatedAtCleanStr : "";

            TableRowData rowData = new TableRowData(message.subject, new SpannableString(dateString),
                    new SpannableString(message.latestMessage), message, true, this);
            tableRows.add(rowData);
        }

        // An empty inbox shows one placeholder row that can't be clicked.
        if (tableRows.isEmpty()) {
            tableRows.add(noMessagesRow());
        }
    }

    /**
     * The placeholder row. Its message ID is the text "null", like a thread without an ID, so no
     * separator is drawn above it. It counts as viewed, so it gets no unread marker, and has no
     * sender name.
     */
    private TableRowData noMessagesRow() {
        JSONObject placeholderJson = new JSONObject();
        try {
            placeholderJson.put("viewed", true);
            placeholderJson.put("latest_message_sender", "");
        } catch (JSONException ignored) {
        }
        TDMessage placeholder = new TDMessage(null);
        placeholder.rawData = placeholderJson;
        placeholder.messageID = "null";
        placeholder.viewed = true;

        TableRowData rowData = new TableRowData(NO_MESSAGES_ROW_TITLE, new SpannableString(""),
                new SpannableString(""), placeholder, true, this);
        rowData.enabled = false;
        rowData.showCarrot = false;
        return rowData;
    }

    /**
     * Rebuilds the rows from the current screen data, for instance after a refresh replaced it,
     * and stops the pull-to-refresh spinner.
     */
    public void screenDataWasUpdated() {
        recentDataArray = getListData();

        if (header != null) {
            header.setText(listTitle(totalCount() == 0));
        }

        setDataRows();
        reloadTable();

        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }
}
