/*
 * Doctors list variant whose behavior depends on whether a "DoctorNew" screen is defined: with it,
 * row taps act as in the parent list; without it, the tapped row is handed to a delegate
 * implementing DoctorsSearchListActions and the modal closes. The footer opens DoctorNew using
 * this controller's request, and buildURLRequest merges the selected row's raw JSON into the
 * params.
 */
package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLRequest;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.views.rows.TableRow;

public final class DoctorsListEHRViewController extends DoctorsListViewController {

    /**
     * Callback for a delegate that receives the chosen row instead of opening another screen.
     */
    public interface DoctorsSearchListActions {
        void didSelectDoctorWithData(TableRowData rowData);
    }

    @Override
    public void onListRowClicked(TableRow view) {
        if (ApiInstance.data.getScreenByName("DoctorNew") != null) {
            // open add doc page
            super.onListRowClicked(view);
        } else {
            // inform the requester with the row data
            Object delegate = screenData.delegate;
            // If the delegate does not implement the interface, the tap does nothing.
            if (delegate != null && delegate instanceof DoctorsSearchListActions) {
                TableRowData rowData = (TableRowData) view.getTag(R.id.table_row_key);
                ((DoctorsSearchListActions) delegate).didSelectDoctorWithData(rowData);
                mainAct.navigationController.hideModalScreen();
            }
        }
    }

    @Override
    public void onFooterButtonTapped() {
        DoctorNewViewController controller = (DoctorNewViewController) Screen.loadScreenByName(
                activity, "DoctorNew");
        if (controller != null) {
            // The new controller gets a reference to this controller's request object rather than
            // a copy.
            controller.urlRequest = urlRequest;
            navigationController.pushViewController(controller, true);
        }
    }

    @Override
    public URLRequest buildURLRequest() {

        URLRequest request = super.buildURLRequest();

        if (selectedRow != null) {
            try {
                TableRowData rowData = (TableRowData) selectedRow.getTag(R.id.table_row_key);
                // Keys from the row's JSON overwrite same-named params from the parent; any
                // failure leaves the request as the parent built it.
                request.params.putAll(JSON.toMap(rowData.rawData));
            } catch (Exception ignored) { }
        }

        return request;

    }

}
