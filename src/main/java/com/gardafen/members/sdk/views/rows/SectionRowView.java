/*
 * Builds the header row of one section in a sectioned list by inflating the common row layout and
 * filling it from a SectionTableRowData. The constructor stores its arguments, inflates the
 * layout, tags the row with its data and then runs performSetup. performSetup fills the title and
 * an optional subtitle, hides the carrot, paints the band and sets the spoken description. It then
 * hands the stored controller, data, counter and container to the shared finalizing step.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.SectionTableRowData;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.TDFonts;

/**
 * Header row of a section in a sectioned list: the section title with its subtitle below, on a
 * light gray band. Section rows are not clickable (TableRow.setRowClickListener skips them) and
 * have no carrot.
 */
public final class SectionRowView extends TableRow {

    /**
     * The activity, controller, container and counter are kept only so performSetup can pass them
     * on to handleViewFinalizingTasks.
     */
    private MainActivity mainActivity;
    private ListViewController listViewController;
    private LinearLayout showMoreViewsContainer;
    private int counter;

    public SectionRowView(MainActivity activity, SectionTableRowData rowData, ListViewController listViewController, LinearLayout showMoreViewsContainer, int counter) {
        super(activity);
        this.rowData = rowData;
        this.mainActivity = activity;
        this.listViewController = listViewController;
        this.showMoreViewsContainer = showMoreViewsContainer;
        this.counter = counter;

        // The layout must be inflated before performSetup, because performSetup looks up the
        // labels and the carrot by id and paints rowView.
        initView();

        // Stores the row data on the view under table_row_key, so code that holds only the view
        // can get back to its data.
        setTag(R.id.table_row_key, this.rowData);

        performSetup();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated with no parent and then added as this row's only child.
        View rowView = inflater.inflate(R.layout.gardafen_row_list_view_common, null);

        this.addView(rowView);

        this.rowView = rowView;
    }

    @Override
    protected void performSetup() {
        // The title is shown as given; unlike handleNameLabel, an empty title stays empty.
        nameLabel = (TextView) findViewById(R.id.common_row_name_label);
        if (nameLabel != null) {
            nameLabel.setText(rowData.nameLabel);
            TDFont.setFont(nameLabel, TDFonts.listCellTitleFont());
        }

        subLabelTextView = (TextView) findViewById(R.id.common_row_sub_label);
        if (subLabelTextView != null) {
            // A missing or empty subtitle is hidden with GONE so it takes no space and the title
            // sits alone in the band.
            if (rowData.subLabel == null || rowData.subLabel.toString().isEmpty()) {
                subLabelTextView.setVisibility(GONE);
            } else {
                subLabelTextView.setText(rowData.subLabel);
                TDFont.setFont(subLabelTextView, TDFonts.fieldBodyFont());
            }
        }

        View carrot = findViewById(R.id.common_row_carrot);
        if (carrot != null) {
            carrot.setVisibility(GONE);
        }

        rowView.setBackgroundColor(ColorUtils.colorForColorString(mainActivity, "lighterGray"));

        // TalkBack reads the title and subtitle as one header.
        String subtitle = rowData.subLabel == null ? "" : rowData.subLabel.toString();
        // For a title "Visits" and a subtitle "Past", the description becomes "Visits. Past"; with
        // no subtitle it is just "Visits".
        setContentDescription(subtitle.isEmpty() ? rowData.nameLabel : rowData.nameLabel + ". " + subtitle);

        // This runs last, after the labels, carrot and background are set.
        handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
    }
}
