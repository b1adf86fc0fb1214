/*
 * Builds one extra-option row for a message header: it inflates its layout, tags itself with its
 * row data and runs the inherited setup helpers, including thumbnail and link handling. It also
 * stores whether the following row is another extra option. When TalkBack is on and automated
 * testing is off, every accessibility event, of any type, is replaced by spoken text: the name
 * alone, or the name plus a double-tap hint when the row has a cell action.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.rows.TableRowData;

public final class MessageHeaderExtraOptionsCellView extends TableRow {

    /**
     * Set only from the constructor argument and public so other code can read it.
     */
    public boolean isNextCellAlsoExtraOption;
    private int counter;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    private MainActivity mainActivity;


    public MessageHeaderExtraOptionsCellView(MainActivity mainActivity, TableRowData rowData,
                                             ListViewController listViewController,
                                             LinearLayout showMoreViewsContainer,
                                             int counter,
                                             boolean isNextCellAlsoExtraOption) {

        super(mainActivity);

        this.rowData = rowData;
        this.mainActivity = mainActivity;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;
        this.isNextCellAlsoExtraOption = isNextCellAlsoExtraOption;

        initView();

        setTag(R.id.table_row_key, this.rowData);

        // Setup runs last because the helpers depend on rowView and rowData set just above.
        performSetup();
    }

    private void initView() {

        LayoutInflater layoutInflater = (LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            addView(rowView = layoutInflater.inflate(R.layout.gardafen_row_list_view_message_detail_header_extra_option, null));
    }

    @Override
    protected void performSetup() {
        setRowClickListener(listViewController, rowData, this);
        handleCarrot(rowData);
        handleThumbnailGlide(listViewController, rowData);
        handleRightLabel(rowData);
        handleLinks(listViewController, rowData);
        handleNameLabel(rowData);
        handleSublabel(rowData);
        handleLowerSublabel(rowData, listViewController);
        handleBackgroundColor(listViewController, rowData, counter);
        handleThumbnails(listViewController, rowData);
        handleEllipsize(rowData);
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {

        // Unlike the other rows, this check does not filter by event type, so all events are
        // intercepted while TalkBack is on.
        if (!ApiInstance.isTalkbackEnabled() || ApiInstance.isAutomatedTesting) {
            super.sendAccessibilityEvent(eventType);
            return;
        }

        // The double-tap hint is spoken only when a cell action exists to run.
        if (rowData.cellAction != null) {
            announceForAccessibility(rowData.nameLabel + ". Double tap to activate.");
        } else {
            announceForAccessibility(rowData.nameLabel);
        }
    }

}
