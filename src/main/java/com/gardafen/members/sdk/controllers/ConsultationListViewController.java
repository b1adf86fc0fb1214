/*
 * Turns the "consultations" array under the screen's "screen_data" object into list rows, each
 * pairing a specialty title with a styled diagnosis and a date. getListData extracts that array,
 * and setDataRows reads recentDataArray into consultsList before rebuilding tableRows in the same
 * order. getConsultFromJson is static and needs a Context only to resolve the highlight color, so
 * it can build a Consult without a list instance.
 */
package com.gardafen.members.sdk.controllers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Consult;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConsultationListViewController extends ListViewController {

    ArrayList<Consult> consultsList = new ArrayList<>();

    @Override
    public void setDataRows() {

        // consultsList is rebuilt first because the rows below mirror it one for one; each row
        // also carries the consult's raw JSON.
        setConsultsList(recentDataArray);

        tableRows.clear();

        for (Consult consult : consultsList) {
            TableRowData row = new TableRowData(consult.specialtyName, consult.diagnosis,
                    consult.rawData, this);
            row.rightLabel = consult.formattedDate;
            tableRows.add(row);
        }

    }

    private void setConsultsList(JSONArray jsonArray) {

        consultsList.clear();

        // A null array leaves consultsList empty, so setDataRows then produces no rows.
        if (jsonArray == null) return;

        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject = jsonArray.optJSONObject(i);
            // Entries that are not objects are skipped, so [ {..}, "x", {..} ] yields two consults
            // and two rows.
            if (jsonObject != null) {
                Consult row = getConsultFromJson(mainAct, jsonObject);
                consultsList.add(row);
            }
        }
    }

    public static Consult getConsultFromJson(Context context, JSONObject jsonData) {

        Consult consult = new Consult();

        consult.rawData = jsonData;

        consult.specialtyName = jsonData.optString("specialty_name");
        consult.hasExcuse = jsonData.optBoolean("excuse_note_present");

        String diagnosis = jsonData.optString("diagnosis_name");
        // optString gives "" for a missing key, so the diagnosis text may start out empty.
        consult.diagnosis.append(diagnosis);

        if (consult.hasExcuse) {

            // The line break is added only after real diagnosis text, so an excuse note alone
            // starts at index 0.
            if (!diagnosis.isEmpty()) {
                consult.diagnosis.append("\n");
            }

            // The start is taken before appending so both spans cover only the note; for "Flu"
            // plus "\n" it is 4, and the spans run from 4 to the end.
            int startIndex = consult.diagnosis.length();
            consult.diagnosis.append("Authorized Excuse Note Available");
            consult.diagnosis.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.lightGreenColor)),
                    startIndex, consult.diagnosis.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Typeface customFont = TDFonts.fieldBodyFont().inBold().getTypeface();
            CustomTypefaceSpan customFontSpan = new CustomTypefaceSpan(customFont);

            consult.diagnosis.setSpan(customFontSpan,
                    startIndex, consult.diagnosis.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Missing name parts become "", so a consult with neither name gives a single space.
        consult.patientName = jsonData.optString("member_first_name") + " " +
                jsonData.optString("member_last_name");

        consult.doctorsName = jsonData.optString("provider_first_name") + " " +
                jsonData.optString("provider_last_name");

        consult.doctorsSpecialty = jsonData.optString("specialty_name");

        // The request date is formatted in the consult's own "time_zone" value rather than a fixed
        // zone.
        consult.formattedDate = Misc.shortStyleDateFormatWithTimeZone(jsonData.optString("time_zone"),
                jsonData.optString("request_date"));

        JSONArray rxArray = jsonData.optJSONArray("prescriptions");

        if (rxArray != null && rxArray.length() > 0) {

            for (int i = 0; i < rxArray.length(); i++) {
                String rxString = rxArray.optString(i);

                // Blank entries are skipped and each kept one is prefixed with "- ", so ["A", "",
                // "B"] becomes "- A\n- B".
                if (!rxString.isEmpty()) {

                    if (!consult.rxPrescribed.isEmpty()) {
                        consult.rxPrescribed += "\n";
                    }

                    consult.rxPrescribed += "- " + rxString;
                }
            }
        }

        return consult;
    }


    @Override
    public String listTitle(boolean search) {

        // Only a screen named "ConsultationList" shows its own title; any other name falls back to
        // the parent's title.
        if (screenData.name.equals("ConsultationList")) {
            return screenData.title;
        }

        return super.listTitle(search);
    }


    @Override
    public String footerAddText() {
        // An empty string is returned for the footer add text.
        return "";
    }


    @Override
    public JSONArray getListData() {

        // Null is returned when "screen_data" is absent or not a JSONObject; a missing
        // "consultations" key also gives null through optJSONArray.
        if (screenData.data.containsKey("screen_data")) {

            Object screenDataObject = screenData.data.get("screen_data");

            if (screenDataObject instanceof JSONObject) {
                return ((JSONObject) screenDataObject).optJSONArray("consultations");
            }
        }

        return null;
    }

}
