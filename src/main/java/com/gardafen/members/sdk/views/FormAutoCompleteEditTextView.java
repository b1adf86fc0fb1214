/*
 * Provides an autocomplete text field whose options come from the controller's screen data: the
 * first element of the "screen_data" array holds, under the field's name, a list of objects with
 * "text" and "value". processAutocompleteData turns that list into display strings and a
 * text-to-value map, and SortedArrayAdapter filters those strings as the user types. getFieldValue
 * and isValidOption compare the typed text against the map. Opening and closing the dropdown
 * changes where focus moves next, and several overrides send custom spoken messages for TalkBack
 * users. Activation and deactivation listeners let the owner react when the field is touched while
 * focused or when back closes the keyboard.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FormAutoCompleteEditTextView extends AutoCompleteTextView implements FieldValueHandler {
    /**
     * Next-forward focus id saved before the dropdown redirects focus; -1 means nothing has been
     * saved yet.
     */
    int oldFocusId = -1;
    BaseViewController vc;
    Field field;
    Filter filter;
    /**
     * Maps each option's display text to its submitted value; it stays null until options are
     * loaded.
     */
    HashMap<String, String> optionValuesMap;
    FormTextFieldContainer parentView;

    public interface ActivationListener {
        void onActivate();
    }

    public interface DeactivationListener {
        void onDeactivate();
    }

    public ActivationListener activationListener;
    public DeactivationListener deactivationListener;

    ActivityBase activity;
    /**
     * Row for the first dropdown item, recorded in getView and used as the focus target while the
     * popup is open.
     */
    View dropdownList;

    /**
     * Constructor to build the autocomplete view
     *
     * @param activity        current activity
     * @param viewController  current view controller
     * @param field           associated field
     * @param viewContainer   field container
     */
    public FormAutoCompleteEditTextView(ActivityBase activity, BaseViewController viewController, Field field, FormTextFieldContainer viewContainer) {
        super(activity);
        this.activity = activity;
        vc = viewController;
        this.field = field;
        parentView = viewContainer;

        this.field.view = this;

        boolean locked = field.params.contains("TDFieldOptionLocked");

        if (locked) {
            // A locked field shows no action key on the keyboard; others offer "next".
            setImeOptions(EditorInfo.IME_ACTION_NONE);
        } else {
            setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

        if (field.screen != null) {
            ColorUtils.setCursorColor(this, field.screen.barColor);
        } else {
            ColorUtils.setCursorColor(this, null);
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }

        setTextColor(Color.BLACK);
        TDFont.setFont(this, TDFonts.fieldBodyFont());

        Action action = field.action;
        // A "threshold" action with an integer value sets how many characters start filtering, so
        // "2" gives 2; any non-number, a different action or no action gives 3.
        if (action != null && action.type.equals("threshold") && !action.value.isEmpty()) {
            try {
                int threshold = Integer.parseInt(action.value);
                setThreshold(threshold);
            } catch (NumberFormatException nfe) {
                setThreshold(3);
            }
        } else {
            setThreshold(3);
        }

        try {
            // Options load only when the first screen_data entry has a key named like this field;
            // if not, no adapter is set and filter stays null.
            JSONObject dataObject = (JSONObject) ((JSONArray) viewController.screenData.data.get("screen_data")).get(0);
            if (dataObject.has(field.name)) {
                boolean sort = field.params.contains("TDFieldOptionSortAlphabetically");
                ArrayList<String> data = processAutocompleteData(sort);
                parentView.setAutocompleteFieldData(data);
                SortedArrayAdapter adapter = new SortedArrayAdapter(activity, R.layout.gardafen_spinner_dropdown_item, data);
                setAdapter(adapter);
                adapter.notifyDataSetChanged();
                filter = adapter.getFilter();
                // Runs the filter once against any text already in the field.
                filter.filter(getText(), this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                reselectField();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                reselectField();
            }

            void reselectField() {
                if (ApiInstance.isTalkbackEnabled()) {
                    // With TalkBack on, after 500 ms the field.view, set to this view above,
                    // reports focus again so attention returns to the field after a selection.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            field.view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * Reruns filtering with the current text and, only the first time, records the next-forward
     * focus id so dismissDropDown can restore it later.
     */
    public void filterField(){
        if(filter!=null){
            filter.filter(getText(),this);
        }
        if(oldFocusId==-1){
            oldFocusId = getNextFocusForwardId();
        }
    }

    @Override
    public Object getFieldValue() {
        // If the text exactly matches an option's text, that option's value is returned, so with
        // text "Ohio" mapped to "OH" the result is "OH"; otherwise the Editable itself is
        // returned, not a String.
        if (optionValuesMap != null && optionValuesMap.size() > 0 && optionValuesMap.containsKey(getText().toString())) {
            return optionValuesMap.get(getText().toString());
        } else {
            return getText();
        }
    }

    @Override
    public void setFieldValue(Object value) {
        // Not applicable
    }

    @Override
    public void onConfigurationChanged() {
        // Don't do anything
    }

    @Override
    public int getBottomMargin() {
        return field.topMargin;
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only dismiss on the "back" key, once per press
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            setActivated(false);
            if (deactivationListener != null) {
                deactivationListener.onDeactivate();
            }
            activity.keyboardOpen = false;
        }
        // The event still goes to super, so the keyboard closes as usual.
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
        // When accessibility focus leaves the field while the popup is open, the first row claims
        // focus after 500 ms, and the original event is not sent on.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED && isPopupShowing() && dropdownList != null) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dropdownList.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }, 500);
        } else {
            super.sendAccessibilityEventUnchecked(event);
        }
    }

    @Override
    public boolean onTouchEvent( MotionEvent motionEvent ) {
        // Locked fields return false, so touches are not consumed and do not start editing.
        if (field.params.contains("TDFieldOptionLocked")) {
            return false;
        }

        if (activationListener != null) {
            // The activation listener runs only for touches on a field that already has focus.
            if (isFocused()) {
                activationListener.onActivate();
            }
        }
        return super.onTouchEvent(motionEvent);
    }

    public void setOnActivatedListener(ActivationListener listener) {
        activationListener = listener;
    }

    public void setOnDeactivatedListener(DeactivationListener listener) {
        deactivationListener = listener;
    }

    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode == EditorInfo.IME_ACTION_NEXT) {
            // Lets the controller move to the next field before the default editor action runs.
            vc.onFieldNextAction(parentView);
        }
        super.onEditorAction(actionCode);
    }

    /**
     * Reads the field's option list, skipping any entry whose text matches an earlier one exactly,
     * so the first value for a repeated text wins. Sorting, when asked, ignores case. A
     * JSONException stops reading and returns the texts gathered so far.
     */
    public ArrayList<String> processAutocompleteData(boolean sort) {
        ArrayList<String> data = new ArrayList<>();
        try {
            JSONArray json = (JSONArray) vc.screenData.data.get("screen_data");
            JSONArray jsonArray = ((JSONObject) json.get(0)).getJSONArray(field.name);
            // The map is replaced on each call so stale options do not survive a reload.
            optionValuesMap = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject innerJSON = jsonArray.getJSONObject(i);
                String text = innerJSON.getString("text");
                if (!data.contains(text)) {
                    data.add(text);
                    optionValuesMap.put(text, innerJSON.getString("value"));
                }
            }
            if (sort) {
                Collections.sort(data, new Comparator< String >() {
                    @Override
                    public int compare(String e1, String e2) {
                        return e1.compareToIgnoreCase(e2);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        parentView.setAutocompleteFieldData(data);

        return data;
    }

    public boolean isValidOption() {
        // With no options loaded any text passes; otherwise the text must match an option exactly,
        // case included.
        if (optionValuesMap == null || optionValuesMap.keySet().size() < 1) {
            return true;
        }
        return optionValuesMap.containsKey(getText().toString());
    }

    public void setErrorStatus() {
        parentView.setErrorStatus();
    }

    @Override
    public void dismissDropDown() {
        super.dismissDropDown();
        // Closing the dropdown restores the saved focus target; if none was saved, -1 is
        // View.NO_ID, so the default focus order is used.
        setNextFocus(oldFocusId);
    }

    @Override
    public void showDropDown() {
        super.showDropDown();
        // Only when the popup actually appears does next focus move to its first row, so keyboard
        // and TalkBack navigation enter the list.
        if(isPopupShowing()){
            if(dropdownList!=null) {
                setNextFocus(dropdownList.getId());
            }
        }

    }

    private void setNextFocus(int nextId){
        setNextFocusDownId(nextId);
        setNextFocusRightId(nextId);
        setNextFocusForwardId(nextId);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Keyboard cluster navigation is only available from Android O.
            setNextClusterForwardId(nextId);
        }
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // The event is not passed to super; with TalkBack on, the field speaks its own message
        // instead. With title "City" and no text it says "City. Autocomplete. Current value:
        // Blank. Double tap to activate."
        if (ApiInstance.isTalkbackEnabled()) {
            String fieldText = "Current value: Blank. ";
            if (getText() != null && getText().toString() != null && !getText().toString().isEmpty()) {
                fieldText = "Current value: " + getText().toString() + ". ";
            }
            if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
                if (field != null && field.title != null) {
                    announceForAccessibility(field.title + ". Autocomplete. " + fieldText + "Double tap to activate.");
                } else {
                    announceForAccessibility("Autocomplete. " + fieldText + "Double tap to activate.");
                }
            } else if (eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED){
                announceForAccessibility("Autocomplete. " + fieldText + "Editing. Type to filter by text.");
            }
        }
    }

    /**
     * A custom ArrayAdapter used by the AutoCompleteTextView. Filters the
     * options by the current text and inflates the dropdown rows.
     *
     */
    private class SortedArrayAdapter extends ArrayAdapter< String > {

        /**
         * originalList is the full option list that each filter pass searches; list is the
         * filtered copy the dropdown shows.
         */
        List< String > originalList;
        List< String > list;
        int layoutResourceId;
        Context context;

        public SortedArrayAdapter(Context context, int layoutResourceId, List< String > list) {
            super(context, layoutResourceId, list);
            this.list = new ArrayList<>(list);
            this.originalList = list;
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Filtering reads the field's current text rather than the constraint
                    // argument.
                    String filterString = getText().toString().toLowerCase();
                    FilterResults filterResults = new FilterResults();
                    List< String > tempList = new ArrayList<>();
                    List<String> duplicateCheckList = new ArrayList<>();
                    // Below the threshold no values are set, so publishResults makes list null and
                    // getCount returns 0. With threshold 3, "sa" shows nothing, while "san" shows
                    // every option containing "san" in any case.
                    if(filterString.length()>=getThreshold()) {
                        for (String data: originalList) {
                            // Duplicates are judged on lowercased, trimmed text, so "Paris" and
                            // "paris " keep only the first.
                            if (data.toLowerCase().contains(filterString) && !duplicateCheckList.contains(data.toLowerCase().trim())) {
                                tempList.add(data);
                                duplicateCheckList.add(data.toLowerCase().trim());
                            }
                        }

                        filterResults.count = tempList.size();
                        filterResults.values = tempList;
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    list = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // The context must be an Activity for this cast; a new row is inflated on every call.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            View row = inflater.inflate(layoutResourceId, parent, false);

            // The row layout's text1 view has to be a TDCheckedTextView.
            TDCheckedTextView item = row.findViewById(android.R.id.text1);

            item.setText(list.get(position));

            if (position == 0) {
                dropdownList = row;
            }

            return row;
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public String getItem(int position) {
            return list.get(position);
        }
    }
}
