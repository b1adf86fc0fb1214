/*
 * Lists account invoices. It reads the invoices array from the screen's JSON data and builds one
 * table row per usable invoice. Each row's title is the first invoice item's description, and its
 * value is that item's creation time, formatted in the screen's time zone or the device's default
 * zone. When the activity pauses, the activity indicators on all rows are stopped.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Misc;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountInvoicesListViewController extends ListViewController {
	@Override
	public void onActivityPaused() {
		super.onActivityPaused();
		stopActivityIndicatorViewForAllRows();
	}

	@Override
	public JSONArray getListData() {
		// Returns null when screen_data is missing, is not a JSON object, or has no invoices
		// array.
		JSONArray arrInvoices = null;
		
		if (screenData.data.containsKey("screen_data")) {
			Object obj = screenData.data.get("screen_data");
			
			if (obj instanceof JSONObject) {
				// Inside this block, this local JSON object shadows the screenData field.
				JSONObject screenData = (JSONObject)obj;
				arrInvoices = screenData.optJSONArray("invoices");
			}
		}

		return arrInvoices;
	}

	@Override
	public void setDataRows() {
		// With no data, the existing rows are kept as they are; otherwise the list is rebuilt from
		// scratch.
		if (recentDataArray == null) {
			return;
		}

		tableRows.clear();

		for (int index = 0; index < recentDataArray.length(); index++) {
			JSONObject invoice = recentDataArray.optJSONObject(index);
			
			// An entry that is not an object, has no items, or whose first item is not an object
			// produces no row. So the row count can be lower than the invoice count.
			if (invoice == null) {
				continue;
			}

			// Invoices can contain multiple items. We will list the details of only the FIRST item.
			// If there are multiple items, we will not bother to parse them.
			JSONArray arrInvoiceItems = invoice.optJSONArray("invoice_items");
			if (arrInvoiceItems == null || arrInvoiceItems.length() == 0) {
				continue;
			}

			JSONObject invoiceItem = arrInvoiceItems.optJSONObject(0);
			if (invoiceItem == null) {
				continue;
			}

			String title = invoiceItem.optString("description");
			String value = invoiceItem.optString("created_at");
			
			// Format time zone correctly
			String timeZone = getTimeZone();
			// When the screen supplies no time zone, the device's default zone ID is used.
			if (timeZone == null) {
				TimeZone zone = new GregorianCalendar().getTimeZone(); 
				timeZone = zone.getID();
			}
			
			// Format date
			value = Misc.fullDateTimeFormatWithTimeZonePlus(timeZone, value);
			
			// Setup required data
			TableRowData rowData = new TableRowData(title, value, invoice, this);

			tableRows.add(rowData);
		}
	}
}
