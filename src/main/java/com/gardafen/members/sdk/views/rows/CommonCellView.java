package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.ListViewController;
import com.gardafen.members.sdk.data.rows.TableRowData;

import org.json.JSONException;

/**
 * common Row List View Cell.
 * 
 */
public final class CommonCellView extends TableRow {

	private MainActivity mainActivity;
	private ListViewController listViewController;
	private LinearLayout showMoreViewsContainer;
	/**
	 * This field hides the inherited rowData. The base-class steps below receive it only through
	 * their arguments.
	 */
	private TableRowData rowData;
	private int counter;

	public CommonCellView(final MainActivity activity, TableRowData rowData, final ListViewController listViewController, LinearLayout showMoreViewsContainer, int counter) {
		super(activity);
		this.rowData = rowData;
		this.mainActivity = activity;
		this.listViewController = listViewController;
		this.showMoreViewsContainer = showMoreViewsContainer;
		this.counter = counter;

		initView();

		// set tag
		this.setTag(R.id.table_row_key, this.rowData);

		performSetup();
	}

	private void initView()
	{
		LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.gardafen_row_list_view_common, null);

		this.addView(rowView);

		this.rowView = rowView;
	}

	@Override
	protected void performSetup() {
		// Selectable status is set before the click listener is attached.
		setSelectableStatus(this.rowData);

		// setup handler for row click
		setRowClickListener(listViewController, rowData, this);

		// handle carrot
		handleCarrot(rowData);

		// handle branding
		handleBranding(rowData);

		// handle 24 hours
		tagLabel = handle24hr(this, rowData.is24hr, rowData.brandColor);

		// handle thumbnail
		handleThumbnailGlide(listViewController, rowData);

		// handle right label
		handleRightLabel(rowData);

		// handle link label
		handleLinks(listViewController, rowData);

		// handle name label
		handleNameLabel(rowData);

		// handle sub label
		handleSublabel(rowData);

		// handle background color
		handleBackgroundColor(listViewController, rowData, counter);

		// handle thumbnails
		handleThumbnails(listViewController, rowData);

		// final tasks
		handleViewFinalizingTasks(listViewController, rowData, counter, showMoreViewsContainer);
	}

	@Override
	public void sendAccessibilityEvent(int eventType) {
	    // A non-empty accessibility label takes priority over every other announcement. In this
	    // case super is not called, so the default focus event is replaced.
	    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && !ApiInstance.isAutomatedTesting) {
			if (ApiInstance.isTalkbackEnabled() && rowData != null
			&& rowData.getAccessibilityLabel() != null
			&& !rowData.getAccessibilityLabel().isEmpty()) {
				announceForAccessibility(rowData.accessibilityLabel);
				return;
	    }}
	    // for pharmacy store list labels
		if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
				&& ApiInstance.isTalkbackEnabled()
				&& rowData != null
				&& rowData.rawData != null
			    && rowData.rawData.has("pharmacy_id")) {

			// When the store is open 24 hours, the suffix becomes ". 24 hour location.\nDouble tap
			// to activate."
			String doubleTap = "\nDouble tap to activate.";

	    	// announce if it is 24 hours
			if (rowData.is24hr)
			{
				doubleTap = ". 24 hour location." + doubleTap;
			}

	    	// setup temporary accessibility label
	    	StringBuilder accessibilityLabel = new StringBuilder();

		    // populate accessibility label with location data
			try {
				// getString throws if StoreName is missing. The catch then sends the default
				// accessibility event.
				String storeName = rowData.rawData.getString("StoreName");
				String addrLine1 = rowData.rawData.optString("Address|AddressLine1", "");
				String addrLine2 = rowData.rawData.optString("Address|AddressLine2", "");
				String city = rowData.rawData.optString("Address|City");
				String state = rowData.rawData.optString("Address|State");
				String zip = rowData.rawData.optString("Address|ZipCode");
				// store name
				accessibilityLabel.append(storeName);
				// new line
				accessibilityLabel.append("\n");
				// address
				if (!addrLine1.isEmpty()) {
					// The second address line is added only when the first line is present.
					accessibilityLabel.append(addrLine1);
					accessibilityLabel.append(" ");
					accessibilityLabel.append(addrLine2);
				}
				// city
				if (!city.isEmpty()) {
					accessibilityLabel.append(city);
					accessibilityLabel.append(", ");
				}
				// state
				if (!state.isEmpty()) {
					accessibilityLabel.append(state);
					accessibilityLabel.append(" ");
				}
				// zip
				if (!zip.isEmpty()) {
					accessibilityLabel.append(zip);
				}
				// double tap to activate
				accessibilityLabel.append(doubleTap);

		    	// announce the label for this row
		    	announceForAccessibility(accessibilityLabel.toString());
			} catch (JSONException je) {
				// The default event is sent for this row when its JSON has no store name.
				super.sendAccessibilityEvent(eventType);
			}
	    } else {
	    	if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
	    			&& ApiInstance.isTalkbackEnabled()
	    			&& rowData != null) {
				// Rows that are not pharmacy rows fall back to their content description. Without
				// one, the default event is sent.
				if (getContentDescription() != null) {
					announceForAccessibility(getContentDescription().toString() + ". Double tap to activate;");
					return;
				}
			}
	    	super.sendAccessibilityEvent(eventType);
	    }
	}

}
