package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.TDFonts;

public final class FormTextFieldEditText extends EditText {


    private ActivityBase activity;
    private BaseViewController controller;
    private FormTextFieldContainer formTextFieldContainer;
    public DeactivationListener deactivationListener;

    //region Initialization

    public FormTextFieldEditText(ActivityBase activity, BaseViewController controller, FormTextFieldContainer formTextFieldContainer) {
        super(activity);
        this.activity = activity;
        this.controller = controller;
        this.formTextFieldContainer = formTextFieldContainer;

        // Locked fields offer no IME action, so the keyboard shows no Next.
        if (formTextFieldContainer.field.params.contains("TDFieldOptionLocked")) {
            setImeOptions(EditorInfo.IME_ACTION_NONE);
        } else {
            setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

        // Cursor color follows the screen's bar color when the field belongs to a screen
        if (formTextFieldContainer.getField() != null && formTextFieldContainer.getField().screen != null) {
            ColorUtils.setCursorColor(this, formTextFieldContainer.getField().screen.barColor);
        } else {
            ColorUtils.setCursorColor(this, null);
        }

        // setImportantForAutofill exists from API 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // the fields with TDFieldOptionNativeAutofill param enable the auto fill option for the field
            if (formTextFieldContainer.field.params.contains("TDFieldOptionNativeAutofill")) {
                setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
            } else {
                setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            }
        }

        setTextColor(Color.BLACK);

        TDFont.setFont(this, TDFonts.fieldBodyFont());
    }

    //endregion

    //region Touch Handling
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the up event of a back press matches, so the listener is called once per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            setActivated(false);
            if (deactivationListener != null) {
                deactivationListener.onDeactivate();
            }
            activity.keyboardOpen = false;
        }

        // The default pre-IME handling decides; a true result stops the event from reaching the IME.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnDeactivatedListener(DeactivationListener listener) {
        deactivationListener = listener;
    }

    @Override
    public void onEditorAction(int i) {
        // The controller handles Next before the default editor action runs.
        if(i == EditorInfo.IME_ACTION_NEXT) {
            controller.onFieldNextAction(formTextFieldContainer);
        }
        super.onEditorAction(i);
    }


    //endregion

    //region Accessibility

    @Override
    public void sendAccessibilityEvent(int eventType) {

        // Selection changes are never announced.
        if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
            return;
        }

        // While TalkBack is on, focus is spoken by the custom text below instead of the default
        // event. super is not called on this path.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {

            //region Get title to announce
            String metaDataString;
            String title;
            // 1. First we need to get the title
            // Try to get the regular title
            if (formTextFieldContainer.field.title != null && !formTextFieldContainer.field.title.isEmpty()) {
                title = formTextFieldContainer.field.title;
            } else { // Grab what we can
                if (formTextFieldContainer.field.text != null && !formTextFieldContainer.field.text.isEmpty()) {
                    title = formTextFieldContainer.field.text;
                } else {
                    title = formTextFieldContainer.field.name;
                }
            }
            //endregion

            //region Get hint to say
            //Then grab the hint here. If we get empty or null then set it to ""
            if (getHint() == null || getHint().toString().trim().isEmpty()) {
                metaDataString = "";
            } else {
                String hint = getHint().toString();
                if (hint.contains("MM/DD/YYYY")) {
                    // Spacing the letters makes TalkBack read the format letter by letter rather
                    // than as one word.
                    hint = hint.replace("MM/DD/YYYY", "M M / D D / Y Y Y Y");
                }

                metaDataString = "Expected format " + hint + ". ";
            }

            String actionString;
            if (activity.keyboardOpen && isFocused()) {
                actionString = "Editing.";
            } else {
                actionString = "Double tap to edit.";
            }

            //endregion

            //region Announce Talkback For Accessibility
            // 2. If there is no content we will say the name and blank
            if (getText() == null || getText().length() <= 0) {
                // A title containing an underscore is treated like a missing one and is left out
                // of the announcement.
                if (title == null || title.isEmpty() || title.contains("_")) {
                    announceForAccessibility("Input box. " + metaDataString + "Blank. " + actionString);
                } else {
                    announceForAccessibility(title + ", input box. " + metaDataString + "Blank. " + actionString);
                }
            } else {
                // 3. If there is content and this content is a password field we will provide how many characters there are
                if (formTextFieldContainer.field.params.contains("TDFieldOptionPassword")) {
                    // For password fields, only the character count is spoken, never the text.
                    String value = "Input box. Text masked. Value: " + getText().length() + " characters. ";
                    value = title + ". " + value;
                    value += actionString;

                    announceForAccessibility(value);
                } else if (title == null || title.isEmpty() || title.contains("_")) {
                    // 4. Next we will say the value and the title (this is if the value of the field was already set by say resume form)
                    String value = "Input box. "+metaDataString+"Value: " + getText() + ". " + actionString;
                    announceForAccessibility(value);
                } else {
                    // 5. Next we will say the value and the title (this is if the value of the field was already set by say resume form)
                    String value = title + ". Input box. "+metaDataString+"Value: " + getText() + ". " + actionString;
                    announceForAccessibility(value);
                }
            }

            //endregion

        } else {
            super.sendAccessibilityEvent(eventType);
        }
    }

    //endregion

    //region Inner Interfaces

    public interface DeactivationListener {
        void onDeactivate();
    }

    //endregion
}
