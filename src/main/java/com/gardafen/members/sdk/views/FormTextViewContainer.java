/*
 * Builds one form row for a text field, stacked vertically: an optional title label, a separator,
 * the input area and a closing separator. For an editable field the input area is a six-line
 * EditText with a status box beside it that stays hidden until setErrorStatus runs. When the
 * field's params contain the locked option, the input area is instead a bold read-only label
 * showing the stored text, or nothing if that text is empty. Every edit writes the editor's text
 * back into field.text and clears any error that is showing. isValid, getFieldValue and
 * setFieldValue let the surrounding form read and write the value through the FieldValueHandler
 * interface.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.Locale;

public final class FormTextViewContainer extends LinearLayout implements FieldValueHandler {

    /**
     * Stays null for locked fields, so isValid counts a locked field as valid and setFieldValue
     * ignores it.
     */
    private EditText editTextView;
    private Field field;
    private FrameLayout statusContainer;
    private ImageView errorView;
    /**
     * Set only when the hosting activity is a MainActivity; clearErrorStatus uses it to hide the
     * activity-level error as well.
     */
    private MainActivity mainAct;

    public FormTextViewContainer(Activity ctx, Field field) {
        super(ctx);

        // Field padding is multiplied by this density while topMargin is used unscaled, e.g.
        // padding.left 4 at density 2.5 adds round(10.0) = 10 px.
        float scale = getResources().getDisplayMetrics().density;

        this.field     = field;
        if (ctx instanceof MainActivity) {
            mainAct = (MainActivity) ctx;
        }

        setOrientation(VERTICAL);

        final int hMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Worked example: hMargin 16 px, padding.left 4, density 2.5 gives a left margin of 16 +
        // 10 = 26 px; the bottom margin has no hMargin part.
        layoutParams.setMargins(
                hMargin + Math.round(field.padding.left * scale),
                field.topMargin + Math.round(field.padding.top * scale),
                hMargin + Math.round(field.padding.right * scale),
                Math.round(field.padding.bottom * scale));

        setLayoutParams(layoutParams);

        String title = field.title;
        String obscuredValue = field.text;

        // Only this local copy is upper-cased, and it is shown only in the locked branch;
        // field.text keeps its case. Locale.ENGLISH keeps the result independent of the device
        // locale.
        if (field.params.contains("TDFieldOptionCapitalizeCharacters"))
            obscuredValue = obscuredValue.toUpperCase(Locale.ENGLISH);

        // 8 scaled to pixels, e.g. 24 px at density 3, used as padding for the title bottom, the
        // editor and the locked label.
        int defaultPadding = Math.round(8 * scale);

        if (!title.isEmpty()) {
            FormTextLabelTextView label = new FormTextLabelTextView(ctx);
            label.setText(title);
            label.setPadding(0,0,0,defaultPadding);
            TDFont.setFont(label, TDFonts.fieldTitleLabelFont());
            addView(label);
        }

        addView(getSeparatorView(ctx));

        // Built before the branch so clearErrorStatus can read its visibility for either kind of
        // field, but it is attached to the layout only in the editable branch. Its width is fixed
        // by a resource, and setErrorStatus subtracts that same width from the editor.
        statusContainer = new FrameLayout(ctx);
        statusContainer.setLayoutParams(new LayoutParams(getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_status_box_width), LayoutParams.MATCH_PARENT));
        statusContainer.setVisibility(GONE);
        errorView = new ImageView(ctx);
        FrameLayout.LayoutParams errorViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        errorViewParams.gravity = Gravity.CENTER_VERTICAL;
        // Left inset of 9.5 scaled by density, e.g. round(28.5) = 29 px at density 3.
        errorViewParams.leftMargin = Math.round(9.5f * scale);
        errorView.setLayoutParams(errorViewParams);
        errorView.setVisibility(GONE);
        errorView.setImageResource(R.drawable.icn_error_dot);
        statusContainer.addView(errorView);

        if (!field.params.contains("TDFieldOptionLocked")) {
            LinearLayout inputViewWrapperLayout = new LinearLayout(ctx);
            LayoutParams inputViewWrapperLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            inputViewWrapperLayout.setOrientation(HORIZONTAL);
            inputViewWrapperLayout.setLayoutParams(inputViewWrapperLayoutParams);

            final EditText textFieldView = new EditText(ctx);
            textFieldView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            textFieldView.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);

            textFieldView.setBackgroundColor(getResources().getColor(R.color.textFieldBackgroundColor));
            // Giving the status box the editor's background makes it read as part of the text box
            // once shown.
            statusContainer.setBackgroundColor(getResources().getColor(R.color.textFieldBackgroundColor));

            textFieldView.setLines(6);
            textFieldView.setTextColor(0xFF000000);
            textFieldView.setGravity(Gravity.TOP);

            // The autofill API exists only from API 26, so older devices skip the call; the field
            // opts in only when its params carry the native-autofill option.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (field.params.contains("TDFieldOptionNativeAutofill")) {
                    textFieldView.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_YES);
                } else {
                    textFieldView.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
                }
            }

            TDFont.setFont(textFieldView, TDFonts.fieldBodyFont());
            // Cursor color follows the screen's bar color; null is passed when the field has no
            // screen.
            ColorUtils.setCursorColor(textFieldView, field.screen == null ? null : field.screen.barColor);

            textFieldView.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence sequence, int startCount, int beforeCount, int afterCount) {
                    // Runs before every edit, so the first keystroke after an error hides the
                    // status box.
                    clearErrorStatus();
                }

                @Override
                public void onTextChanged(CharSequence sequence, int startCount, int beforeCount, int afterCount) {
                    // Keeps field.text equal to the editor's content after each change, which is
                    // what the field.text fallback in getFieldValue returns.
                    field.text = sequence.toString();
                }

                @Override
                public void afterTextChanged(Editable sequence) {
                }
            });

            editTextView = textFieldView;
            inputViewWrapperLayout.addView(editTextView);
            inputViewWrapperLayout.addView(statusContainer);

            addView(inputViewWrapperLayout);
            // Only editable fields register this container as field.view.
            field.view  = this;
        } else {
            // A locked field with empty text shows just the title and the two separators.
            if (!obscuredValue.isEmpty())
            {
                FormTextLabelTextView label = new FormTextLabelTextView(ctx);
                label.setBold(true);
                label.setText(obscuredValue);
                label.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
                label.setBackgroundColor(getResources().getColor(R.color.textFieldBackgroundColor));
                addView(label);
            }
        }

        addView(getSeparatorView(ctx));
    }

    private View getSeparatorView(Context ctx) {
        View view = new View(ctx);
        view.setBackgroundColor(getResources().getColor(R.color.text_field_border));
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator)));
        return view;
    }

    /**
     * Examples: optional field always true; required and empty editor false; required and locked
     * true, because editTextView is null.
     */
    public boolean isValid() {
        final boolean valid = (editTextView != null) ? !editTextView.getText().toString().isEmpty() : true;
        return (field.params.contains("TDFieldOptionIsOptional")) ? true : valid;
    }

    @Override
    public Object getFieldValue() {
        // Reads the EditText only when field.view is one; otherwise it returns field.text, which
        // the TextWatcher keeps up to date.
        return (field.view != null && field.view instanceof EditText) ? ((EditText)field.view).getText().toString() : field.text;
    }

    @Override
    public void setFieldValue(Object newValue) {
        // Values that are not Strings are ignored. setText fires the TextWatcher, so field.text is
        // updated and any error is cleared.
        if (editTextView != null && newValue instanceof String) {
            editTextView.setText((String)newValue);
        }
    }

    @Override
    public int getBottomMargin() {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_text_view_bottom_padding);
    }

    @Override
    public Field getField() {
        return field;
    }

    @Override
    public void onConfigurationChanged() {
    }

    /**
     * Needs an editable field, since editTextView is used without a null check, and a container
     * that has already been laid out, since the width comes from getWidth(). Example: width 1000
     * px, status box 48 px gives an editor 952 px wide, leaving room for the box.
     */
    public void setErrorStatus() {
        final int width = getWidth();
        editTextView.setLayoutParams(new LayoutParams(width - getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_status_box_width), LayoutParams.WRAP_CONTENT));
        if (statusContainer != null) {
            statusContainer.setVisibility(VISIBLE);
        }
        if (errorView != null) {
            errorView.setVisibility(VISIBLE);
        }
    }

    public void clearErrorStatus() {
        // Acts only while the box is visible, so later keystrokes do nothing. It restores the
        // editor's full width and tells MainActivity to hide its error.
        if (statusContainer.getVisibility() == VISIBLE) {
            statusContainer.setVisibility(GONE);
            errorView.setVisibility(GONE);
            editTextView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            if (mainAct != null) {
                mainAct.hideError();
            }
        }

    }
}
