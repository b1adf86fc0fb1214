/*
 * Builds a fixed-height header row that shows the "filter_super_header" text from the row's raw
 * JSON and attaches itself to the list as soon as it is constructed. The constructor inflates the
 * layout, and performSetup then fills the label and calls handleViewFinalizingTasks. That method
 * adds the row, then its bottom divider, either to the given scroll container or to the
 * controller's screenItemsContainer.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.controllers.MessageCenterDetailViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.rows.FilterTableRowData;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.TDTextView;

/**
 * Cell for displaying filter header information
 */
public final class FilterHeaderCellView extends TableRow {

	private TDTextView superHeader;
	private MainActivity mainActivity;
	private ListViewController listViewController;
	private int counter;
	private LinearLayout showMoreViewsContainer;

	public FilterHeaderCellView(final MainActivity activity, FilterTableRowData filterTableRowData, final ListViewController listViewController, LinearLayout showMoreViewsContainer, int counter) {
		super(activity);
		this.rowData = filterTableRowData;
		this.mainActivity = activity;
		this.listViewController = listViewController;
		this.counter = counter;
		this.showMoreViewsContainer = showMoreViewsContainer;

		// The layout must be inflated before performSetup, because performSetup looks up the
		// header label with findViewById.
		initView();

		performSetup();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.gardafen_row_list_filter_header, null);

		// Converts 55 dp to pixels; at density 2.0 this gives 110 px.
		int fifty_five_dp = Math.round(55 * ApiInstance.density);
		ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, fifty_five_dp);

		this.setLayoutParams(layoutParams);

		this.addView(rowView);

		this.rowView = rowView;
	}

	@Override
	protected void handleViewFinalizingTasks(ListViewController referenceController, TableRowData newRowData, int counter, LinearLayout scrollContainer)
	{
		if (scrollContainer != null) {
			scrollContainer.addView(this);
		} else {
			// add views to view container
			referenceController.screenItemsContainer.addView(this, referenceController.screenItemsContainer.getChildCount()-3);
		}

		// add bottom divider
		handleBottomDivider(referenceController, newRowData, scrollContainer);
	}

	@Override
	protected void handleBottomDivider(ListViewController referenceController, TableRowData newRowData, LinearLayout scrollContainer)
	{
		// if there is no row data or it is calling for invisible divider, skip this part
		if (newRowData == null || newRowData.hideBottomDivider) {
			// No divider is added when there is no row data or when the row asks for its divider
			// to be hidden.
			return;
		}

		// ...get separator
		View separator;
		// Message center detail screens request their separator with a different second flag than
		// other controllers.
		if (referenceController instanceof MessageCenterDetailViewController) {
			separator = referenceController.getSeparatorView(false, true);
		} else {
			separator = referenceController.getSeparatorView(false, false);
		}
		// ...add separator
		if (scrollContainer != null) {
			scrollContainer.addView(separator);
		} else {
			// The same childCount-3 offset puts the divider directly after this row: with the row
			// at index 7 of 11 children, the separator goes to index 8.
			referenceController.screenItemsContainer.addView(separator, referenceController.screenItemsContainer.getChildCount()-3);
		}

	}

	@Override
	protected void performSetup() {

		// set super-header
		superHeader = (TDTextView)findViewById(R.id.filter_header_label_textview);
		if (superHeader != null) {
			// populate text view
			superHeader.setText(rowData.rawData.optString("filter_super_header"));

			// align bottom
			RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}

		handleViewFinalizingTasks(listViewController, this.rowData, counter, showMoreViewsContainer);
	}

	@Override
	public void onConfigurationChanged() {
		// do base tasks
		super.onConfigurationChanged();

		// reset fonts for header
		if (superHeader != null) {
			// Reapplies the light font to the header after the base configuration-change tasks.
			TDFont.setFont(superHeader, TDFonts.lightFont());
		}
	}
}
