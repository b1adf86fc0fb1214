/*
 * Builds one tappable menu row for a Field inside a LinearLayout. The row holds a hidden colored
 * bar on the left, an optional tinted icon, a black label, an optional circular new-message
 * indicator and separator lines, all placed with RelativeLayout rules. The constructor stores the
 * row as the field's view and forwards taps to the field's click listener. setActive shows or
 * hides the bar, and the TalkBack announcement reads that same visibility to decide whether to say
 * the row is selected. The row holds no value, so its value accessors do nothing.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

public final class MenuButton extends RelativeLayout implements FieldValueHandler {

    private FormTextLabelTextView newMessageIndicator;
    private int iconViewId = -1;
    private View leftBar;
    private Field field;
    private Context context;
    private TextView label;
    private ImageView icon;
    private int fieldColor;

    public MenuButton(Context context, final Field field) {
        super(context);

        this.context = context;
        this.field = field;
        field.view = this;
        // Resolved before any child view is built because both the left bar and the icon tint read
        // fieldColor.
        fieldColor = ColorUtils.colorForColorString(context, field.color);
        // The row expects a LinearLayout parent: full width, with a fixed height from the menu
        // button dimension.
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                              getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_height)));
        setBackgroundResource(R.drawable.gardafen_menu_button);

        // Order matters: setIcon must run before setLabel, since the label attaches RIGHT_OF the
        // icon only once iconViewId is set; children added later draw above earlier ones.
        setLeftBar();
        setIcon();
        setLabel();
        setNewMessageIndicator();
        addView(getSeparatorView(ALIGN_PARENT_TOP));

        // Every row gets a top separator; only a row whose params carry the last-item option also
        // gets one along its bottom edge.
        if (field.params.contains("TDFieldOptionIsLast")) {
            addView(getSeparatorView(ALIGN_PARENT_BOTTOM));
        }

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A field without a click listener ignores taps.
                if (field.clickActionListener != null) {
                    field.clickActionListener.onFieldClicked(field);
                }
            }
        });
    }
    @Override
    public Field getField() {
        return field;
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void setFieldValue(Object value) {
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @SuppressWarnings("deprecation")
    private void setNewMessageIndicator() {
        // Without this option the indicator is never created and getNewMessageIndicator returns
        // null, so callers must check before using it.
        if (!field.params.contains("TDFieldOptionNewMessageIndicator")) return;

        newMessageIndicator = new FormTextLabelTextView(context);

        // A square of side diameter with a circle background, right aligned and vertically
        // centered; it starts GONE, and nothing in this class makes it visible.
        int diameter = getResources().getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_extra_label_diameter);

        RelativeLayout.LayoutParams indicator_lp = new RelativeLayout.LayoutParams(diameter, diameter);
        indicator_lp.addRule(ALIGN_PARENT_RIGHT);

        indicator_lp.addRule(CENTER_VERTICAL);
        indicator_lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
        newMessageIndicator.setLayoutParams(indicator_lp);

        newMessageIndicator.setBackgroundResource(R.drawable.gardafen_textview_circle_design);
        newMessageIndicator.setVisibility(GONE);
        newMessageIndicator.setGravity(Gravity.CENTER);
        addView(newMessageIndicator);
    }

    public FormTextLabelTextView getNewMessageIndicator() {
        return newMessageIndicator;
    }

    @Override
    public void onConfigurationChanged() {
        // Reapplies the call-to-action font to the label after a configuration change.
        setTextSize();
    }

    private void setIcon() {
        int imgId = Misc.getImageResourceId(context, field.image);
        // A resource id of 0 means no drawable matched field.image; the row then has no icon and
        // iconViewId stays -1, which setLabel checks.
        if (imgId == 0) return;

        icon = new ImageView(context);
        icon.setImageResource(imgId);
        icon.setColorFilter(fieldColor);

        // Icons are shown at 25dp x 25dp
        float px = Math.round(25 * getResources().getDisplayMetrics().density);

        // For example, density 2 gives 50 pixels per side.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) px, (int) px);
        lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_padding);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(CENTER_VERTICAL);
        icon.setLayoutParams(lp);

        // A generated id lets the label's RIGHT_OF rule point at this icon.
        iconViewId = generateViewId();
        icon.setId(iconViewId);

        addView(icon);
    }

    private View getSeparatorView(int position) {
        // Returns a full-width line inset on both sides by the button padding and pinned to the
        // parent edge named by position (ALIGN_PARENT_TOP or ALIGN_PARENT_BOTTOM here).
        View view = new View(context);
        view.setBackgroundColor(getResources().getColor(R.color.menu_separator));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                                         getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator));
        lp.rightMargin = lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_padding);
        lp.addRule(position);
        view.setLayoutParams(lp);
        return view;
    }

    @SuppressLint("NewApi")
    private void setLabel() {
        label = new TextView(context);

        if (field.params.contains("TDFieldOptionCapitalizeCharacters")) {
            label.setText(field.title.toUpperCase());
        } else {
            label.setText(field.title);
        }

        setTextSize();
        label.setTextColor(Color.BLACK);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_VERTICAL);

        if (iconViewId != -1) {  // icon exists
            // A 12dp gap after the icon, e.g. 36 pixels at density 3; without an icon the label
            // starts at the button padding instead.
            lp.leftMargin = Math.round(12 * getResources().getDisplayMetrics().density);
            lp.addRule(RelativeLayout.RIGHT_OF, iconViewId);
        } else {
            lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_padding);
        }

        label.setLayoutParams(lp);

        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            label.setLetterSpacing(Misc.getDefaultLetterSpacing(this.getContext()));
        }

        addView(label);
    }

    private void setTextSize() {
        // Expects label to exist already; setLabel calls this right after creating the TextView.
        TDFont font = TDFonts.callToActionButtonFont();
        TDFont.setFont(label, font);
    }

    private void setLeftBar() {
        leftBar      = new View(context);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.gardafen_menu_button_bar_width),
              ViewGroup.LayoutParams.MATCH_PARENT);

        // Top and bottom margins equal to the separator thickness keep the bar from covering the
        // separator lines.
        lp.topMargin = lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
        lp.addRule(ALIGN_PARENT_LEFT);
        leftBar.setLayoutParams(lp);

        leftBar.setBackgroundColor(fieldColor);
        // INVISIBLE rather than GONE, so the bar keeps its place in the layout while inactive.
        leftBar.setVisibility(INVISIBLE);
        addView(leftBar);
    }

    public void setActive(boolean active) {
        if (active) {
            // sendAccessibilityEvent reads this visibility to decide whether to say Selected.
            leftBar.setVisibility(VISIBLE);
        } else {
            leftBar.setVisibility(INVISIBLE);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void sendAccessibilityEvent(int eventType) {
        // Only the accessibility-focus event, with TalkBack on and outside automated testing, is
        // replaced by a spoken announcement, and super is not called in that case; every other
        // event takes the default path.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
              && ApiInstance.isTalkbackEnabled()
              && !ApiInstance.isAutomatedTesting) {

            if (!ApiInstance.isAutomatedTesting && ApiInstance.isTalkbackEnabled()) {
                String upTitle = field.title.toUpperCase();

                String unreadCount = "";
                // An unread count is spoken only when the indicator exists and its content
                // description mentions unread; its text is then parsed as an integer, so it must
                // hold a plain number.
                if (newMessageIndicator != null && newMessageIndicator.getContentDescription() != null) {
                    if (newMessageIndicator.getContentDescription().toString().contains("unread")) {
                        int count = Integer.parseInt(newMessageIndicator.getText().toString());

                        // Any count below 2 yields the fixed singular text; indicator text 5 gives
                        // a newline followed by 5 unread messages.
                        if (count < 2) {
                            unreadCount = "\n1 unread message. ";
                        } else {
                            unreadCount = "\n" + count + " unread messages. ";
                        }
                    }
                }

                // For example, title Inbox with the bar visible and 5 unread gives INBOX button.
                // Selected., then the unread line, then Double tap to return.
                if (leftBar.getVisibility() == VISIBLE) {
                    announceForAccessibility(upTitle + " button. " + "Selected. " + unreadCount + "Double tap to return.");
                } else {
                    announceForAccessibility(upTitle + " button. " + unreadCount + "Double tap to activate.");
                }
            }

        } else {
            super.sendAccessibilityEvent(eventType);
        }
    }
}
