package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Consult;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

import org.json.JSONObject;

/**
 * Details of one consultation, opened from a row of the consultation list. The row's consult
 * arrives as "selectedData" in the screen data and fills the fields named after its parts; a field
 * whose part is empty is not shown.
 */
public final class ConsultationDetailViewController extends BaseViewController {

    @Override
    public void setupScreenWithData(Screen screen) {

        JSONObject selectedConsult = null;

        // The action's data is replaced by the whole screen_data object, so the screen's actions
        // (e.g. a document for the visit) carry the consult.
        Object screenDataObject = screen.data.get("screen_data");
        if (screenDataObject instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) screenDataObject;
            selectedConsult = jsonObject.optJSONObject("selectedData");
            if (screen.action != null) {
                screen.action.data = jsonObject;
            }
        }

        if (selectedConsult != null) {
            Consult consult = ConsultationListViewController.getConsultFromJson(mainAct, selectedConsult);

            setFieldText(screen, "consult_specialty", consult.specialtyName);
            setFieldText(screen, "consult_date", consult.formattedDate);
            setFieldText(screen, "consult_patient", consult.patientName);
            setFieldText(screen, "consult_doctor", consult.doctorsName);
            setFieldText(screen, "consult_diagnosis", consult.diagnosis.toString());
            setFieldText(screen, "consult_prescriptions", consult.rxPrescribed);
        }

        // The views are built from the fields filled in above.
        super.setupScreenWithData(screen);
    }

    /**
     * Sets the field's text, or hides the field when the text is blank (names are joined with a
     * space, so a consult without names gives " ").
     */
    private static void setFieldText(Screen screen, String fieldName, String text) {
        Field field = Field.getFieldByName(screen.fields, fieldName);
        if (field == null) {
            return;
        }
        if (text == null || text.trim().isEmpty()) {
            if (!field.params.contains("TDFieldOptionIgnore")) {
                field.params.add("TDFieldOptionIgnore");
            }
        } else {
            field.params.remove("TDFieldOptionIgnore");
            // As in DetailViewController, a "text" field shows its title, the others their text.
            if (field.type.equals("text")) {
                field.title = text;
            } else {
                field.text = text;
            }
        }
    }
}
