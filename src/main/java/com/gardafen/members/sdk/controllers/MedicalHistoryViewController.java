/*
 * Turns a server-built medical history form into an editable list where the user can add
 * medications and allergies. Setup counts the medication and allergy rows, works out the name
 * prefix each kind shares, wires the two add links and records a snapshot of field values. An add
 * link opens a search or entry screen. That screen's delegate callback builds a new row, writes
 * its values straight into the request parameters and holds the row until onStart inserts it after
 * its link. The snapshot is later compared with current values to decide whether leaving needs a
 * confirmation alert, and a successful submit closes the screen.
 */
package com.gardafen.members.sdk.controllers;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.FormTextLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Lets the user view and edit their medical history, as delivered by the server.
 * Links on the screen let the user add medications and allergies; each added entry
 * becomes a new row and its values are put into the request parameters.
 */
public final class MedicalHistoryViewController extends BaseViewController {
    /**
     * Delegate handed to the medication search screen; each call becomes one new medication row
     * plus its request parameters.
     */
    public interface MedicationDelegate {
        void medicationModalDidFinishMedication(String medicationName, String ndcCode, String quantity, String freq, boolean isActive);
    }

    /**
     * Delegate handed to both allergy entry screens; isDrug decides whether the drug type code and
     * code parameters are also sent.
     */
    public interface AllergyDelegate {
        void allergyModalDidFinishReactant(String reactantName, String cd, String reaction, boolean isDrug, boolean isActive);
    }

    /**
     * Name prefix shared by medication rows, taken from the first two dot-separated parts of a
     * medication field name; new row names and parameter keys are built on it.
     */
    private String medicationNameString = "";
    /**
     * Same prefix for allergy rows, used the same way by allergyDelegate.
     */
    private String allergyNameString = "";
    private Field addMedicineLink;     //link to add a prescription medicine
    private Field addAllergyLink;      //link to add a new allergy

    private int numberOfAllergies;     //a counter to keep track of the number of allergies; value is assigned when the screen data is set up, and incremented when an allergy is added by the user
    private int numberOfMedications;   //a counter to keep track of the number of prescription medicines; value is assigned when the screen data is set up, and incremented when a medication is added by the user

    /**
     * Row built by a delegate callback and held until onStart inserts it when this screen starts
     * again.
     */
    private Field fieldToAdd;          //field that we will add to the screen
    private Field fieldToAddAfter;     //anchor for next insert

    /**
     * Non-null field values captured at the end of setup, keyed by field name; userDidMakeChanges
     * compares a fresh snapshot against it.
     */
    private HashMap<String, Object> originalSnapshot = new HashMap<>();


    @Override
    public void setupScreenWithData(Screen data) {
        // The loops below read fields and the views of data.fields, so base setup has to run
        // before them.
        super.setupScreenWithData(data);
        // increment "number of medications" and "number of allergies" as they are set up
        for (Map.Entry<String, View> stringViewEntry : fields.entrySet()) {
            // Only FieldValueHandler views expose a Field, so other views cannot be medication or
            // allergy rows.
            if (!(stringViewEntry.getValue() instanceof FieldValueHandler)) {
                continue;
            }
            Field field = ((FieldValueHandler) stringViewEntry.getValue()).getField();
            if (field.params.contains("TDFieldOptionIsMedicine")) {
                numberOfMedications++;
                // Example: a name like meds.list.0.actively_taking_flg splits into four parts and
                // gives the prefix meds.list; a name with no dot gives one part and the fixed
                // fallback. Each matching row overwrites the prefix, so the last row visited
                // decides it.
                String[] pieces = field.name.split("\\.");
                if (pieces.length >= 2) {
                    medicationNameString = pieces[0] + "." + pieces[1];
                } else {
                    medicationNameString = "medication";
                }
            } else if (field.params.contains("TDFieldOptionIsAllergy")) {
                numberOfAllergies++;
                String[] pieces = field.name.split("\\.");
                if (pieces.length >= 2) {
                    allergyNameString = pieces[0] + "." + pieces[1];
                } else {
                    allergyNameString = "allergy";
                }
            }
        }
        // look for add medication and add allergy links
        for (final Field field : data.fields) {
            // Links are found by fixed field names; if a link is missing its field stays null, and
            // onStart then never inserts rows of that kind because the anchor is null.
            if (field.name.equals("addMedicineLink")) {
                addMedicineLink = field;
                if (addMedicineLink.view != null) {
                    if (addMedicineLink.view instanceof FieldValueHandler) {
                        field.accessibilityLabel = "Add new medication";
                        adjustIconInLabel(field);
                        ((FieldValueHandler) addMedicineLink.view).getField().clickActionListener = new ClickActionListener() {
                            @Override
                            public void onFieldClicked(Field field) {
                                // Analytics is optional and is tracked only when a helper is
                                // installed.
                                if(ApiInstance.activityHelper != null){
                                    ApiInstance.activityHelper.trackEvent("Add Medicine", screenData.name, "");
                                }

                                addMedicationTapped();
                            }
                        };
                    }
                }
            } else if (field.name.equals("addAllergyLink")) {
                addAllergyLink = field;
                if (addAllergyLink.view instanceof FieldValueHandler) {
                    addAllergyLink.accessibilityLabel = "Add new allergy";
                    adjustIconInLabel(field);
                    ((FieldValueHandler) addAllergyLink.view).getField().clickActionListener = new ClickActionListener() {
                        @Override
                        public void onFieldClicked(Field field) {
                            if(ApiInstance.activityHelper != null){
                                ApiInstance.activityHelper.trackEvent("Add Allergy",  screenData.name, "");
                            }

                            addAllergyTapped();
                        }
                    };
                }
            }
        }


        //save the snapshot on load so we can compare that it hasn't changed before allowing navigation away
        makeSnapshot(originalSnapshot);
    }

    /**
     * Moves the icon of a FormTextLabel link by this screen's own margins; other view types and
     * labels without an image are left unchanged.
     */
    private void adjustIconInLabel(Field field) {
        if(field.view instanceof FormTextLabel) {
            FormTextLabel label = (FormTextLabel) field.view;
            if(label.image != null) {
                // The cast needs the icon to sit in a LinearLayout; any other layout params type
                // would throw ClassCastException.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) label.image.getLayoutParams();
                params.leftMargin = mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_mh_left_padding);
                params.topMargin= mainAct.getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_mh_top_padding);
                label.image.setLayoutParams(params);
            }
        }

    }

    /**
     * Fills snap with each handler view's current value keyed by field name. Null values are
     * skipped, so a field that goes from null to a value shows up as a new key.
     */
    private void makeSnapshot(HashMap<String, Object> snap) {
        for (String key : fields.keySet()) {
            View v = fields.get(key);
            if (v instanceof FieldValueHandler) {
                FieldValueHandler handler = (FieldValueHandler) v;
                if(handler.getFieldValue() != null) {
                    snap.put(key, handler.getFieldValue());
                }
            }
        }
    }

    /* Display the different add allergy options.  For a drug, a searchable allergy screen is opened.
     * For allergies other than drug allergies, a separate screen is opened for the user to enter their allergy.
     */
    private void addAllergyTapped() {
        final Dialog dialog = mainAct.createOptionsDialog();
        dialog.show();

        TextView title = dialog.findViewById(R.id.dialog_title);
        title.setText("New allergy type");

        TextView cancel = dialog.findViewById(R.id.dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainAct.dismissOptionsDialog();
            }
        });

        // Each option is a radio button in the dialog's group; tapping one loads its screen, gives
        // it allergyDelegate, pushes it and then closes the dialog.
        RadioGroup group = dialog.findViewById(R.id.dialog_radio_group);

        RadioButton button = Misc.createRadioButton(mainAct);
        button.setText("Drug");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseViewController controller = Screen.loadScreenByName(activity, "SearchAllergyModal");
                // If the screen cannot be loaded, the dialog stays open.
                if (controller == null) return;

                controller.screenData.delegate = allergyDelegate;
                navigationController.pushViewController(controller, true);

                mainAct.dismissOptionsDialog();
            }
        });
        group.addView(button);

        button = Misc.createRadioButton(mainAct);
        button.setText("Food/Other");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseViewController controller = Screen.loadScreenByName(activity, "AddAllergyOther");
                if (controller == null) return;

                controller.screenData.delegate = allergyDelegate;
                navigationController.pushViewController(controller, true);

                mainAct.dismissOptionsDialog();
            }
        });
        group.addView(button);
    }

    /* Display a searchable list of drugs
     */
    private void addMedicationTapped() {
        // The cast expects SearchMedicationModal to load as a SearchMedicationViewController; a
        // null result leaves the user on this screen.
        SearchMedicationViewController controller = (SearchMedicationViewController) Screen.loadScreenByName(activity, "SearchMedicationModal");
        if (controller == null) return;
        controller.screenData.delegate = medicationDelegate;

        navigationController.pushViewController(controller, true);
    }


    /* The SearchAllergyModal and SearchMedicationModal need to report back to this view controller
     * with the allergy and medication that the user has selected.  The selection will result in a new
     * "row" that is added to the screen.
     */
    private AllergyDelegate allergyDelegate = new AllergyDelegate() {
        @Override
        public void allergyModalDidFinishReactant(String reactantName, String cd, String reaction, boolean isDrug, boolean isActive) {
            ArrayList<String> myParams = new ArrayList<String>();
            // Inactive entries get an extra marker param ahead of the kind marker.
            if(!isActive) myParams.add("TDFieldOptionIsInactive");

            // A field registered under the bare prefix is removed and replaced by the new row,
            // which is then flagged TDFieldOptionIsLast.
            if (!allergyNameString.isEmpty()) {
                if (fields.containsKey(allergyNameString)) {
                    removeField(allergyNameString);
                    myParams.add("TDFieldOptionIsLast");
                }
            }
            myParams.add("TDFieldOptionIsAllergy");

            // The index is the count before incrementing. With 3 allergies counted at setup and
            // prefix a.b, the row is named a.b.3.current_allergy_flg and its parameters use a.b.3,
            // after which the counter is 4.
            String name = allergyNameString + "." + numberOfAllergies + ".current_allergy_flg";
            Field field = new Field();
            field.params = myParams;
            field.name = name;
            field.title = reactantName;
            field.text = reaction;
            field.type = "cellWithSubtitle";

            // The two options carry the row's Y/N value; exactly one is selected, following
            // isActive.
            FieldOption option = new FieldOption();
            option.text = "Still allergic";
            option.name = "Y";
            option.value = "Y";
            option.selected = isActive;
            field.options.add(option);

            option = new FieldOption();
            option.text = "No longer allergic";
            option.name = "N";
            option.value = "N";
            option.selected = !isActive;
            field.options.add(option);

            // Only drug allergies send the fixed type code and the code chosen in the search.
            if (isDrug) {
                String pTypeCd = allergyNameString + "." + numberOfAllergies + ".allergy_type_cd";
                String pCd = allergyNameString + "." + numberOfAllergies + ".allergy_cd";
                urlRequest.params.put(pTypeCd, "ALLERGY_REMEDY");
                urlRequest.params.put(pCd, cd);
            }

            String pReactant = allergyNameString + "." + numberOfAllergies + ".reactant";
            String pReaction = allergyNameString + "." + numberOfAllergies + ".reaction";
            String pAllergyType = allergyNameString + "." + numberOfAllergies + ".allergy_type";
            urlRequest.params.put(pReactant, reactantName);
            urlRequest.params.put(pReaction, reaction);
            // Any entry that is not a drug is sent as Food.
            urlRequest.params.put(pAllergyType, isDrug ? "Drug" : "Food");

            numberOfAllergies++;
            // The row is not inserted here; onStart adds it after the allergy link.
            fieldToAdd = field;
            fieldToAddAfter = addAllergyLink;
        }
    };

    private MedicationDelegate medicationDelegate = new MedicationDelegate() {
        @Override
        public void medicationModalDidFinishMedication(String medicationName, String ndcCode, String quantity, String freq, boolean isActive) {
            ArrayList<String> myParams = new ArrayList<String>();
            if(!isActive) myParams.add("TDFieldOptionIsInactive");

            if (!medicationNameString.isEmpty()) {
                if (fields.containsKey(medicationNameString)) {
                    removeField(medicationNameString);
                    myParams.add("TDFieldOptionIsLast");
                }
            }
            myParams.add("TDFieldOptionIsMedicine");

            String name = medicationNameString + "." + numberOfMedications + ".actively_taking_flg";
            Field field = new Field();
            field.params = myParams;
            field.name = name;
            field.title = medicationName;
            // freq must be non-null. Locale.ENGLISH keeps lowercasing the same on every device
            // locale, so 1 tablet and Twice Daily give 1 tablet, twice daily.
            field.text = quantity + ", " + freq.toLowerCase(Locale.ENGLISH);
            field.type = "cellWithSubtitle";

            FieldOption option = new FieldOption();
            option.text = "Currently taking";
            option.name = "Y";
            option.value = "Y";
            option.selected = isActive;
            field.options.add(option);

            option = new FieldOption();
            option.text = "Not currently taking";
            option.name = "N";
            option.value = "N";
            option.selected = !isActive;
            field.options.add(option);

            // Keys follow the allergy scheme: prefix, then the current medication count, then the
            // parameter name.
            String pName = medicationNameString + "." + numberOfMedications + ".drug_nm";
            String pQuantity = medicationNameString + "." + numberOfMedications + ".drug_quantity";
            String pFreq = medicationNameString + "." + numberOfMedications + ".drug_frequency";
            String pType = medicationNameString + "." + numberOfMedications + ".drug_type";
            String pCode = medicationNameString + "." + numberOfMedications + ".drug_ndc_code";

            urlRequest.params.put(pName, medicationName);
            urlRequest.params.put(pCode, ndcCode);
            urlRequest.params.put(pQuantity, quantity);
            urlRequest.params.put(pFreq, freq);
            urlRequest.params.put(pType, "medication");

            // The increment comes after the keys are built, so the next medication gets the
            // following index.
            numberOfMedications++;
            fieldToAdd = field;
            fieldToAddAfter = addMedicineLink;
        }
    };

    /* We insert the field here, if we have one and we have an anchor for where we want the field to be inserted
     */
    @Override
    public void onStart() {
        super.onStart();
        // Insertion needs both a pending row and an anchor; without an anchor the row stays
        // pending.
        if (fieldToAdd != null) {
            if (fieldToAddAfter != null) {
                insertField(fieldToAdd, fieldToAddAfter);
                // Clearing the row stops it from being inserted again on a later start.
                fieldToAdd = null;
            }
        }
    }

    @Override
    public void actionSuccessCompletion(URLResponse response) {
        // The stored copy of this screen's data is deleted before the base completion handling
        // runs.
        ApiInstance.data.deleteScreenFromDb(screenData);

        //bubble up call to base
        super.actionSuccessCompletion(response);

        //when shown modally, pass the result on to the controller below if it is ConsultationMembers or MyGardafen
        if (mainAct.navigationController.showingModalScreen()) {
            BaseViewController previousController = mainAct.navigationController.getTopController();
            if (previousController != null) {
                // selectedData goes to the controller underneath whatever its name, but only
                // ConsultationMembers and MyGardafen also receive the response.
                previousController.selectedData = selectedData;
                if(previousController.screenData.name.equals("ConsultationMembers") ||
                        previousController.screenData.name.equals("MyGardafen")) {
                    previousController.actionSuccessCompletion(response);
                }
            }
            // The modal is hidden only after the result has been forwarded.
            mainAct.navigationController.hideModalScreen();
        } else {
            // Shown as a normal screen, it is simply popped.
            mainAct.navigationController.popScreen(true, false, null);
        }
    }

    @Override
    public boolean backNavigationAllowed() {
        boolean allow = true;

        // When values differ from the load snapshot, back navigation is blocked and the alert
        // takes over; its OK button pops the screen itself.
        if (userDidMakeChanges()) {
            allow = false;
            showCloseAlert();
        }

        return allow;
    }

    @Override
    public void onActivityPaused() {
        // Closes any open alert when the activity pauses.
        mainAct.dismissAlertView(false);
    }

    public void showCloseAlert() {
        ArrayList<Field> buttons = new ArrayList<>();
        Field button = new Field();
        button.title = "Ok";
        button.color = "green";

        button.clickActionListener = new ClickActionListener() {
            @Override
            public void onFieldClicked(Field field) {
                mainAct.dismissAlertView(true);         //dismiss alert dialog first
                navigationController.popScreen(true, false, null);
            }
        };
        buttons.add(button);

        // The cancel label comes from the platform's string resources; OK is the only custom
        // button.
        mainAct.showAlertView("Are you sure you want to leave?",
                null,
                "All your changes will be discarded if you don't save",
                mainAct.getResources().getString(android.R.string.cancel),
                buttons,
                false,
                null);

    }

    private boolean userDidMakeChanges() {

        HashMap<String, Object> snapshot = new HashMap<>();
        makeSnapshot(snapshot);

        // Values are compared with equals, so a changed, added or removed non-null value all count
        // as a change.
        return (snapshot.size() != originalSnapshot.size() ||
                !snapshot.entrySet().equals( originalSnapshot.entrySet() ));
    }

}
