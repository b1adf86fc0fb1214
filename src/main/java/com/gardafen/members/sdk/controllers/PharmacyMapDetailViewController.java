/*
 * Builds a detail screen for one pharmacy. It creates views for the screen's fields, then puts a
 * common list row showing that pharmacy at the top. The Pharmacy object comes from "pharmacy_data"
 * in the screen data, and its raw JSON becomes the data of a new screen action.
 * onConfigurationChanged reapplies fonts to the row's labels and refreshes the tag label.
 */
package com.gardafen.members.sdk.controllers;

import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Pharmacy;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.CallToActionButton;
import com.gardafen.members.sdk.views.TagLabel;
import com.gardafen.members.sdk.views.rows.TableRow;

public final class PharmacyMapDetailViewController extends BaseViewController {

    /**
     * These stay null unless setupScreenWithData finds pharmacy data, which is why
     * onConfigurationChanged checks each one.
     */
    private TextView nameLabel, subLabelTextView, rightLabel;
    private TagLabel tagLabel;
    public CallToActionButton selectButton;

    @Override
    public void setupScreenWithData(Screen screen) {
        this.screenData = screen;
        // Set fields
        for(Field field : screen.fields) {
            // Fields carrying the TDFieldOptionIgnore param get no view.
            if(field.params.contains("TDFieldOptionIgnore")) {
                continue;
            }
            createViewForField(screenItemsContainer, null, field);
        }

        // selectButton is set only when the view made for "selectButton" is a CallToActionButton.
        View selectButtonView = fields.get("selectButton");
        if (selectButtonView != null && selectButtonView instanceof CallToActionButton) {
            selectButton = (CallToActionButton) selectButtonView;
        }

        Object pharmacyObj = screen.data.get("pharmacy_data");
        if (pharmacyObj != null) {
            // The cast expects "pharmacy_data" to hold a Pharmacy; any other type throws
            // ClassCastException.
            Pharmacy pharmacy = (Pharmacy)pharmacyObj;
            // Replaces any action the screen already had.
            screen.action = new Action();
            screen.action.data = pharmacy.rawData;
            // Common row list represents the pharmacy data to choose from.
            View pharmacyRowView = activity.getLayoutInflater().inflate(R.layout.gardafen_row_list_view_common,null);
            nameLabel = ((TextView)pharmacyRowView.findViewById(R.id.common_row_name_label));
            if (nameLabel!= null) {
                nameLabel.setText(pharmacy.storeName);
            }
            subLabelTextView = ((TextView)pharmacyRowView.findViewById(R.id.common_row_sub_label));
            if (subLabelTextView != null) {
                subLabelTextView.setText(pharmacy.addressString);
            }
            rightLabel = ((TextView)pharmacyRowView.findViewById(R.id.common_row_right_label));
            if (rightLabel != null) {
                rightLabel.setText(PharmacySearchViewController.getPharmacyDistanceString(pharmacy.distance));
            }
            View carrotView = pharmacyRowView.findViewById(R.id.common_row_carrot);
            if (carrotView != null) {
                // INVISIBLE hides the arrow but keeps its layout space, so the labels keep the
                // same positions as in list rows.
                carrotView.setVisibility(View.INVISIBLE);
            }

            // Uses the same exact-"Y" rule on the raw JSON as the list parser.
            tagLabel = TableRow.handle24hr(pharmacyRowView, pharmacy.rawData.optString("twenty_four_hour_flg").equals("Y"), screen.barColor);
            // Index 0 puts the pharmacy row above every field view.
            screenItemsContainer.addView(pharmacyRowView, 0);
        }

        // Five density-scaled pixels, for example 10 px at density 2.0, used as negative top
        // padding to pull the content upward.
        int dimPx = Math.round(5 * ApiInstance.density);
        screenItemsContainer.setPadding(0, -dimPx, 0, activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin));
    }

    @Override public void onConfigurationChanged() {
        super.onConfigurationChanged();
        if (nameLabel != null) TDFont.setFont(nameLabel, TDFonts.listCellTitleFont());
        if (subLabelTextView != null) TDFont.setFont(subLabelTextView, TDFonts.fieldBodyFont());
        if (rightLabel != null) TDFont.setFont(rightLabel, TDFonts.listCellSubtitleFont());
        if (tagLabel != null) tagLabel.onConfigurationChanged();
    }
}
