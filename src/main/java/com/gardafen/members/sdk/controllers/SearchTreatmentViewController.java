/*
 * Drives a search screen for adding or editing a treatment, built on the medication search flow.
 * Setup titles the screen by whether populateDict holds values, wires the footer "nextButton" to
 * pushNextScreen and makes Enter only dismiss the keyboard. In edit mode it loads the follow-up
 * screen named by screenData.action and prefills the search box from populateDict. pushNextScreen
 * validates, copies the typed name into the first field of that follow-up screen, hands over
 * populateDict and the selection as medicationDict, and pushes an AddTreatmentViewController.
 */
package com.gardafen.members.sdk.controllers;

import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.JSON;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.views.ClickActionListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchTreatmentViewController extends SearchMedicationViewController {

    /**
     * Values of an existing treatment keyed by field name; a non-empty map switches the screen
     * into edit mode.
     */
    public HashMap<String, String> populateDict;

    @Override
    public void setupScreenWithData(Screen screen_) {
        // The title is written onto the screen before the parent setup receives it.
        if (populateDict != null && populateDict.size() > 0) {
            screen_.title = "Edit treatment";
        } else {
            screen_.title = "Add new treatment";
        }
        super.setupScreenWithData(screen_);

        Field nextField = Field.getFieldByName(screen_.footerFields, "nextButton");
        if (nextField != null) {
            nextField.setOnActionListener(new ClickActionListener() {
                @Override
                public void onFieldClicked(Field field_) {
                    pushNextScreen();
                }
            });
        }

        if (searchField != null) {
            searchField.editTextView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Only the key-up of Enter is handled, and only when the screen has an action;
                    // it hides the keyboard and consumes the event, while every other key returns
                    // false so normal text entry continues.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                        if (screenData.action != null) {
                            Misc.hideSoftKeyboard(mainAct);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        if (populateDict != null && populateDict.size() > 0) {
            AddTreatmentViewController controller;
            try {
                // populateDict is passed as JSON; if conversion throws, the same screen is loaded
                // with null instead.
                JSONObject obj_ = (JSONObject) JSON.toJSON(populateDict);
                controller = (AddTreatmentViewController) Screen.loadScreenByIdentifier(
                        activity, screenData.action.value, buildURLRequest(), urlResponse, obj_);
            } catch (JSONException e) {
                e.printStackTrace();
                controller = (AddTreatmentViewController) Screen.loadScreenByIdentifier(
                        activity, screenData.action.value, buildURLRequest(), urlResponse, null);
            }
            if (controller != null) {
                // The name of the loaded screen's first field is the key used to read the
                // treatment name back out of populateDict.
                Field nameField = controller.screenData.fields.get(0);
                searchField.setTextValue(populateDict.get(nameField.name));
            }
        }
    }

    @Override
    public void reloadData(String callerId_) {
        // An earlier search that is still running or queued is cancelled before the parent reload
        // starts, so the new reload does not overlap it.
        if (searchTask != null) {
            if (searchTask.getStatus() == AsyncTask.Status.RUNNING || searchTask.getStatus() ==  AsyncTask.Status.PENDING) {
                searchTask.cancel(true);
                // Force the loading state off
                searchField.stopLoading();
            }
        }

        super.reloadData(callerId_);
    }

    @Override
    public String getTextForIndex(int index) {
        try {
            // getString throws when the entry has no "name" key; that case yields an empty string.
            return filteredArray.get(index).getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void pushNextScreen() {

        // validate fields
        Field nextField = Field.getFieldByName(screenData.footerFields, "nextButton");
        // Any validation error ends the push here without moving on.
        String error_ = validateFieldCompletion(nextField);
        if (error_ != null) {
            return;
        }

        JSONObject selectionJSON_ = selectionParams;
        // The follow-up screen comes from the shared screen data by the action's identifier; with
        // no such screen nothing is pushed.
        Screen enterDetailsScreen = ApiInstance.data.getScreenByIdentifier(screenData.action.value);
        if (enterDetailsScreen == null) {
            return;
        }

        // The first field of the follow-up screen is taken as the name field and receives the
        // search box value; an empty field list would throw here.
        Field enterDetailsNameField = enterDetailsScreen.fields.get(0);
        if (enterDetailsNameField != null) {
            enterDetailsNameField.text = searchField.getFieldValue();
        }

        AddTreatmentViewController enterMedicationViewController = new AddTreatmentViewController();

        if (populateDict != null && populateDict.size() > 0) {
            // clone refers to populateDict itself, so the put also updates this controller's map.
            HashMap<String, String> clone = populateDict;
            Field nameField = enterDetailsNameField;
            if (nameField != null) {
                clone.put(nameField.name, nameField.text);
            }

            enterMedicationViewController.populateDict = clone;
        }
        enterMedicationViewController.screenData = enterDetailsScreen;
        try {
            // If the selection cannot be turned into a map, the error is printed and
            // medicationDict is not set.
            enterMedicationViewController.medicationDict = JSON.toMap(selectionJSON_);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The pushed controller shares this screen's modal delegate.
        enterMedicationViewController.screenData.modalDelegate = this.screenData.modalDelegate;
        navigationController.pushViewController(enterMedicationViewController, true);
    }
}
