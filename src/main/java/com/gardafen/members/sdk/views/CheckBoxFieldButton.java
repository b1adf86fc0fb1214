/*
 * A checkbox row for one form option: a tinted checkbox beside a text label, where link substrings
 * in the label become clickable spans that open a URL or run the field's agreement action. A tap
 * on the row, the box or a span is routed through the click listeners set up in the constructor.
 * Check changes go through one internal listener that fans out to registered listeners and clears
 * any error state. For agreements that must be read first, the box is locked and checking it runs
 * the agreement action instead. TalkBack users get spoken state and a long-press links menu.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Link;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.LinkTouchMovementMethod;
import com.gardafen.members.sdk.utils.TDFonts;

import java.util.ArrayList;
import java.util.List;

public final class CheckBoxFieldButton extends LinearLayout {

    /**
     * Raised only around programmatic setChecked so the internal listener returns early, skipping
     * registered listeners and error clearing.
     */
    boolean disableCheckedChangeListener;
    private MainActivity mainActivity;
    /**
     * Gates click forwarding and touch highlighting; also cleared when a read-required agreement
     * locks the box.
     */
    private boolean enabled = true;
    /**
     * Every registered listener is called from the single listener set on the checkbox;
     * setCheckedChangeListener keeps each instance once.
     */
    private List<CompoundButton.OnCheckedChangeListener> checkedChangeListeners = new ArrayList<>();
    private FieldOption fieldOption;
    private TintableCheckBox checkBox;
    private TextView label;
    private int labelColor = Color.BLACK;
    private BaseViewController vc;

    public CheckBoxFieldButton(final MainActivity mainAct, final BaseViewController vc, final FieldOption option) {
        super(mainAct);

        this.fieldOption = option;
        mainActivity = mainAct;
        this.vc = vc;

        final CheckBoxFieldButton thisButton = this;

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_checkbox_field_padding);
        setLayoutParams(params);

        checkBox = new TintableCheckBox(mainAct, option.field.color);
        setLabelFor(checkBox.getId());
        addView(checkBox);

        if (ApiInstance.isAutomatedTesting) {
            checkBox.setContentDescription("_CheckBoxFieldButton_FieldOption|" + option.text);
        }

        // Runs before the internal listener is attached at the end of the constructor, so a
        // preselected option fires no callbacks.
        if (option.selected) {
            checkBox.setChecked(true);
        }

        label = new TextView(mainAct);
        LayoutParams labelParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        label.setLayoutParams(labelParams);
        label.setTextColor(labelColor);
        setTextSize();
        addView(label);
        setLabelFor(label.getId());

        if (option.links.size() > 0) {

            SpannableStringBuilder spannable = new SpannableStringBuilder(option.text);

            for (final Link link : option.links) {

                // Empty link strings and strings absent from the text get no span.
                if (link.string.isEmpty()) {
                } else if (!option.text.contains(link.string)) {
                } else {

                    // indexOf means only the first occurrence of a repeated link string is made
                    // clickable.
                    int startIndex = option.text.indexOf(link.string);

                    BoldClickableSpan clickableSpan = new BoldClickableSpan(labelColor) {
                        public void onClick(final View textView) {
                            // Span taps are ignored while the TalkBack links menu is open, or when
                            // TalkBack is on and there are several links (the menu is used
                            // instead); otherwise agreements run their action and anything else
                            // opens the link URL.
                            if (mainAct.contextMenuOpen) {
                            } else if (ApiInstance.isTalkbackEnabled() && option.links.size() > 1) {
                            } else if (option.field == null || option.field.action == null || !option.field.params.contains("TDFieldOptionIsAgreement")) {
                                vc.openUrl(link.url);
                            } else {
                                vc.handleAction(option.field.action, option.field);
                            }
                        }
                    };

                    // The agreement must be opened before the box can be checked
                    if (option.field.params.contains("TDFieldOptionIsAgreement") && option.field.params.contains("TDFieldOptionReadRequired")) {
                        // Clearing enabled here means only the first qualifying link installs the
                        // lock listener; later links see enabled false and skip it.
                        if (enabled && option.field != null && option.field.action != null) {
                            enabled = false;

                            setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                    // While the lock holds, any attempt to check is reverted to
                                    // unchecked and the agreement action runs instead; the box
                                    // stays checkable only after setEnabled(true).
                                    if (enabled && isChecked) {
                                        buttonView.setChecked(true);
                                    } else {
                                        buttonView.setChecked(false);

                                        if (!enabled && isChecked) {
                                            if (option != null && option.field != null && option.field.action != null &&
                                                    option.field.action.type != null) {
                                                vc.handleAction(option.field.action, option.field);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }

                    // Exclusive-exclusive bounds keep the span from growing if text is inserted at
                    // its edges.
                    spannable.setSpan(clickableSpan, startIndex, startIndex + link.string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            label.setText(spannable);
            label.setMovementMethod(new LinkTouchMovementMethod());
            setLabelFor(label.getId());
            setLabelFor(checkBox.getId());

            // With links the row itself has no toggle handler; the checkbox still toggles on its
            // own click and, when enabled, also passes the click to any listener set on this row.
            checkBox.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (enabled) {
                        thisButton.callOnClick();
                    }
                }
            });

        } else {
            label.setText(option.text);

            // Without links a tap anywhere on the row clicks the box, which toggles it.
            setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (enabled) {
                        checkBox.performClick();
                    }
                }
            });
        }

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (disableCheckedChangeListener) {
                    return;
                }

                for (CompoundButton.OnCheckedChangeListener listener : checkedChangeListeners) {
                    // The state check stops later listeners once an earlier one has changed the
                    // box, e.g. after the lock listener reverts a check to false.
                    if (listener != null && buttonView.isChecked() == isChecked) {
                        listener.onCheckedChanged(buttonView, isChecked);
                    }
                }

                // Any change by the user clears a shown validation error, both on the box and at
                // the activity level.
                if (checkBox.getErrorStatus()) {
                    checkBox.setErrorStatus(false);
                    mainAct.hideError();
                }
            }
        });

        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    private void setTextSize() {
        TDFont.setFont(label, TDFonts.fieldBodyFont());
    }

    /**
     * Agreement options outside automated testing get spoken descriptions; a single link covering
     * the whole text hints at a plain double tap, anything else at the long-press links menu.
     */
    public void setLabels() {

        if (ApiInstance.isAutomatedTesting) {
        } else if (!fieldOption.field.params.contains("TDFieldOptionIsAgreement")) {
        } else {

            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            checkBox.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

            String contentDescription = fieldOption.text;

            if (contentDescription != null && fieldOption.links != null && fieldOption.links.size() > 0) {
                if (fieldOption.links.size() == 1 && fieldOption.links.get(0).string.equalsIgnoreCase(fieldOption.text)) {
                    contentDescription += ". Double tap to activate.";
                } else {
                    contentDescription += ". Double tap and hold for links menu.";
                }
            }

            label.setContentDescription(contentDescription);
            checkBox.setContentDescription(label.getText() + " Agreement. Double tap to activate.");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {

        // Disabled rows and rows with links skip the press highlight but still click on ACTION_UP
        // before the default handling.
        if (!enabled || fieldOption.links.size() > 0) {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                callOnClick();
            }

            return super.onTouchEvent(event);
        }

        // Label is tinted with the highlight colour while pressed or moving and restored on any
        // other action; returning true keeps the gesture stream coming here.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            label.setTextColor(ColorUtils.getHighlightColor(labelColor));
        } else {
            label.setTextColor(labelColor);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            callOnClick();
        }

        return true;
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        if (!checkedChangeListeners.contains(listener)) {
            checkedChangeListeners.add(listener);
        }
    }

    public void setEnabled(boolean enabled) {
        checkBox.setEnabled(enabled);
        this.enabled = enabled;
    }

    /**
     * The flag is raised only for the duration of the call so that programmatic changes do not
     * notify listeners or clear errors.
     */
    public void setChecked(boolean checked) {
        disableCheckedChangeListener = true;
        checkBox.setChecked(checked);
        disableCheckedChangeListener = false;
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public void setErrorStatus() {
        checkBox.setErrorStatus(true);
    }

    /**
     * An unchecked box is the only invalid state.
     */
    public boolean isValid() {
        return isChecked();
    }

    public void onConfigurationChanged() {
        setTextSize();
        setLabels();
    }

    public void sendAccessibilityEvent(int eventType) {

        // On accessibility focus with TalkBack on, a custom announcement with the checked state
        // replaces the default event.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            if (isChecked()) {
                announceForAccessibility(label.getText() + ", checkbox. Checked. Double tap to activate.");
            } else {
                announceForAccessibility(label.getText() + ", checkbox. Not checked. Double tap to activate.");
            }
        } else {
            super.sendAccessibilityEvent(eventType);
        }
    }

    protected void onCreateContextMenu(ContextMenu menu) {

        // Only with TalkBack on and links present is the menu rebuilt: contextMenuOpen makes span
        // taps ignored, and the menu is cleared so it holds just the links submenu.
        if (ApiInstance.isTalkbackEnabled() && fieldOption.links.size() > 0) {

            mainActivity.contextMenuOpen = true;

            menu.clear();

            SubMenu linksMenu = menu.addSubMenu("Links");

            for (final Link link : fieldOption.links) {

                // Entries whose url equals this fixed marker string get no menu item.
                if (link.url.equals("http://bold")) {
                } else {
                    MenuItem linkItem = linksMenu.add(link.string);
                    linkItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem arg0) {
                            vc.openUrl(link.url);
                            // Returning false leaves the click unconsumed after the URL is opened.
                            return false;
                        }
                    });
                }
            }
        }

        super.onCreateContextMenu(menu);
        announceForAccessibility("Menu Open");
    }
}
