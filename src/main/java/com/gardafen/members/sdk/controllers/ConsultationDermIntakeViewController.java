package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Dermatology intake screen ("ConsultationDermIntake"). A link on it opens the treatment search
 * as a modal with this controller as its delegate; each treatment the member then enters comes
 * back through updateScreenWithTreatmentData and becomes a treatment row on this screen. A
 * treatment row (TDFieldOptionIsTreatment) sends the entered values as its field value.
 */
public final class ConsultationDermIntakeViewController extends BaseViewController {

    /**
     * First dot-separated part of the existing treatment row names, e.g. "treatments.2" gives
     * "treatments". New rows are named "<prefix>.<n>".
     */
    private String treatmentNameString = "treatments";

    /** Number of treatment rows; set up from the screen and incremented for each added treatment. */
    private int numberOfTreatments;

    /** The field whose modal action opens the treatment search. */
    private Field addTreatmentField;

    /** New treatment rows are inserted after this field: the last treatment row, or the link. */
    private Field lastTreatmentField;

    @Override
    public void setupScreenWithData(Screen screen) {
        super.setupScreenWithData(screen);

        numberOfTreatments = 0;
        addTreatmentField = null;
        lastTreatmentField = null;

        for (Field field : screen.fields) {
            if (field.params.contains("TDFieldOptionIsTreatment")) {
                numberOfTreatments++;
                lastTreatmentField = field;
                String[] pieces = field.name.split("\\.");
                if (pieces.length >= 2) {
                    treatmentNameString = pieces[0];
                }
            } else if (addTreatmentField == null && opensTreatmentSearch(field)) {
                addTreatmentField = field;
            }
        }

        if (lastTreatmentField == null) {
            lastTreatmentField = addTreatmentField;
        }
    }

    /**
     * True when the field's action opens, as a modal, a screen shown by
     * SearchTreatmentViewController.
     */
    private static boolean opensTreatmentSearch(Field field) {
        if (field.action == null || field.action.type == null || !field.action.type.equals("modal_screen")) {
            return false;
        }
        Screen screen = ApiInstance.data.getScreenByIdentifier(field.action.value);
        return screen != null && SearchTreatmentViewController.class.getSimpleName().equals(screen.osController);
    }

    /**
     * Fields of the treatment details screen, in screen order: the screen that the treatment
     * search's action opens. Empty when it can't be found.
     */
    private List<Field> treatmentDetailsFields() {
        if (addTreatmentField == null) {
            return new ArrayList<>();
        }
        Screen searchScreen = ApiInstance.data.getScreenByIdentifier(addTreatmentField.action.value);
        if (searchScreen == null || searchScreen.action == null) {
            return new ArrayList<>();
        }
        Screen detailsScreen = ApiInstance.data.getScreenByIdentifier(searchScreen.action.value);
        if (detailsScreen == null) {
            return new ArrayList<>();
        }
        return detailsScreen.fields;
    }

    /**
     * Adds a treatment row for the values entered on the treatment details screen, keyed by that
     * screen's field names. The row's title is the value of the details screen's first field (the
     * treatment name, as in the treatment search); the other non-empty text values form its
     * subtitle. The values themselves are sent as the row's field value.
     *
     * @param treatmentData field name to value, as AddTreatmentViewController collects them
     */
    public void updateScreenWithTreatmentData(HashMap<String, String> treatmentData) {
        // Without an anchor there is no place for the row on this screen.
        if (treatmentData == null || treatmentData.isEmpty() || lastTreatmentField == null) {
            return;
        }

        String title = "";
        StringBuilder subtitle = new StringBuilder();
        List<Field> detailsFields = treatmentDetailsFields();
        for (int i = 0; i < detailsFields.size(); i++) {
            Field detailsField = detailsFields.get(i);
            String value = treatmentData.get(detailsField.name);
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (i == 0) {
                title = value;
            } else if (!detailsField.type.equals("cellWithSwitch")) {
                // Switch values are "Y"/"N" and are not shown.
                if (subtitle.length() > 0) {
                    subtitle.append(", ");
                }
                subtitle.append(value);
            }
        }
        // Without the details screen, any value names the row.
        if (title.isEmpty()) {
            title = treatmentData.values().iterator().next();
        }

        Field field = new Field();
        field.name = treatmentNameString + "." + numberOfTreatments;
        field.type = "cellWithSubtitle";
        field.title = title;
        field.text = subtitle.toString();
        field.params.add("TDFieldOptionIsTreatment");

        // A treatment row's value is its action's data.
        field.action = new Action();
        field.action.data = new JSONObject(treatmentData);

        insertField(field, lastTreatmentField);

        lastTreatmentField = field;
        numberOfTreatments++;
    }
}
