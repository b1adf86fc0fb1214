/*
 * Builds a form row that shows a field's title on the left and a toggle switch on the right, and
 * keeps the field's options and text in step with the switch. The constructor lays out the row,
 * replaces the switch's thumb, track and minimum width through reflection, and wires the touch,
 * click and checked-change listeners. Every change of the switch goes through one internal
 * listener, which updates the field, announces the new state and then forwards to the listener set
 * from outside. The switch's value is read and written by option name "Y" or "N", and mapped to
 * the matching option's value.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.CustomTypefaceSpan;
import com.gardafen.members.sdk.utils.TDFonts;

public final class FormCellWithSwitch extends FormCellBase {

    private Switch aSwitch;
    /**
     * Outside listener, called only after the internal listener has updated the field; it can stay
     * null.
     */
    private CompoundButton.OnCheckedChangeListener listener;

    public FormCellWithSwitch(final MainActivity activity, final Field field) {

        super(activity, field);

        setLayoutParams();

        addTitleLabel();

        // A title label for accessibility is linked only when the field has a non-empty title.
        if (!field.title.isEmpty()) {
            updateTitleLabel();
            setLabelFor(titleLabel.getId());
        }

        setBackgroundColor(getResources().getColor(R.color.textFieldBackgroundColor));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

        aSwitch = new Switch(activity);
        aSwitch.setId(R.id.cell_check_switch);

        RelativeLayout.LayoutParams dp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        dp.addRule(RelativeLayout.CENTER_VERTICAL);
        aSwitch.setLayoutParams(dp);
        aSwitch.setTextOff("");
        aSwitch.setTextOn("");
        // Right padding is 12 dp, converted to pixels with the screen density.
        aSwitch.setPadding(0, 0, Math.round(density * 12), 0);
        aSwitch.setTextColor(Color.WHITE);
        TDFont.setFont(aSwitch, TDFonts.fieldBodyFont());

        aSwitch.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On release, the checked state is set from where the thumb sits, so a drag that
                // stops part way still settles on one side.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ApiInstance.userInteractionEnabled = false;
                    try {
                        Class<?> c = aSwitch.getClass();
                        java.lang.reflect.Field f = c.getDeclaredField("mThumbPosition");
                        f.setAccessible(true);
                        // The thumb position runs from 0 to 1; for example 0.7 counts as on and
                        // 0.3 as off.
                        if (f.getFloat(aSwitch) < 0.5) {
                            aSwitch.setChecked(false);
                        } else {
                            aSwitch.setChecked(true);
                        }
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    // User interaction is blocked for 200 ms after each release and then turned
                    // back on by the handler.
                    activity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ApiInstance.userInteractionEnabled = true;
                        }
                    }, 200);
                }
                // Returning false leaves the event to the switch's own touch handling.
                return false;
            }

        });
        // Replace the switch's thumb, track and minimum width through reflection
        try {
            Class<?> c = aSwitch.getClass();
            // Green is used when the screen has no bar color or an empty one.
            String screenBarColor = "green";
            if (field.screen != null) {
                if (field.screen.barColor != null && !field.screen.barColor.isEmpty()) {
                    screenBarColor = field.screen.barColor;
                }
            }
            java.lang.reflect.Field f = c.getDeclaredField("mThumbDrawable");
            f.setAccessible(true);


            // Only "purple" and "lightBlue" have their own thumb; any other color gets the green
            // one.
            if (screenBarColor.equals("purple")) {
                f.set(aSwitch, getResources().getDrawable(R.drawable.td_toggle_switch_purple));
            } else if (screenBarColor.equals("lightBlue")) {
                f.set(aSwitch, getResources().getDrawable(R.drawable.td_toggle_switch_light_blue));
            } else {
                f.set(aSwitch, getResources().getDrawable(R.drawable.td_toggle_switch_green));
            }

            f = c.getDeclaredField("mTrackDrawable");
            f.setAccessible(true);
            f.set(aSwitch, getResources().getDrawable(R.drawable.td_toggle_switch_track));

            f = c.getDeclaredField("mSwitchMinWidth");
            f.setAccessible(true);

            // The value 30 is written straight into the field in pixels and is not scaled by
            // density, unlike the padding.
            f.set(aSwitch, 30);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The switch is drawn 20% larger in both directions without changing its layout size.
        aSwitch.setScaleX((float) 1.2);
        aSwitch.setScaleY((float) 1.2);

        addView(aSwitch);
        // if it's not testing I'm overriding some accessibility things
        if (!ApiInstance.isAutomatedTesting) {
            aSwitch.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setLabelFor(aSwitch.getId());
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ApiInstance.isTalkbackEnabled()) {
                        aSwitch.performClick();
                    }
                }
            });
        }
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked maps to "Y" and unchecked to "N", and that letter becomes the field's
                // text.
                String option = isChecked ? "Y" : "N";
                // Turn on or off all options depending on the toggle switch value
                for (FieldOption op : field.options) {
                    op.selected = isChecked;
                }
                field.text = option;
                // The announcement waits 100 ms so it describes the state after the change.
                activity.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        aSwitch.announceForAccessibility(FormCellWithSwitch.this.getContentDescription());
                    }
                }, 100);
                if (listener != null) {
                    listener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });
        // This listener is registered before the initial state is set, so checking the switch here
        // also runs it and sets field.text to "Y". The switch starts on only if an option named
        // "Y" has a value equal to the field's current text.
        for (FieldOption op : field.options) {
            if (op.value.equals(field.text) && op.name.equals("Y")) {
                aSwitch.setChecked(true);
                break;
            }
        }
        // The title fills the space between the left edge and the switch, so long titles do not
        // run under it.
        RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) titleLabel.getLayoutParams());
        lp.addRule(RelativeLayout.LEFT_OF, aSwitch.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        addTopBorder();
        addBottomBorder();
    }

    public void setChecked(boolean checked) {
        aSwitch.setChecked(checked);
    }

    public boolean isChecked() {
        return aSwitch.isChecked();
    }

    /**
     * Only stores the listener; the internal listener calls it on each later change.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
    }
    public CompoundButton.OnCheckedChangeListener getCheckedChangeListener() {
        return this.listener;
    }

    private void updateTitleLabel() {
        if (titleLabel == null) {
            return;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(field.title);
        // The body font is applied as a span over the whole title.
        ssb.setSpan(new CustomTypefaceSpan(TDFonts.fieldBodyFont().getTypeface()),  0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleLabel.setText(ssb);
    }

    public boolean isOn() {
        return aSwitch.isChecked();
    }

    @Override
    public String getFieldValue() {
        String value = "";
        // The switch state is turned into an option name, and that option's value is returned; for
        // example with Y→"1" and N→"0", an on switch gives "1". If no option has that name, the
        // result is "".
        String optionName = aSwitch.isChecked() ? "Y":"N";
        for (FieldOption op : field.options) {
            if (op.name.equals(optionName)) {
                value = op.value;
                break;
            }
        }
        return value;
    }

    @Override
    public void setFieldValue(Object value) {
        // Values that are not strings are ignored.
        if (!(value instanceof String)) {
            return;
        }
        String newValue = (String) value;
        // The first option whose value matches decides the state, and its name "Y" means on. If
        // setChecked changes the state, the internal listener first selects or clears all options
        // and sets the text to "Y" or "N". This option's flag and the field's text are then set
        // again from the option. A value that matches no option changes nothing.
        for (FieldOption op : field.options) {
            if (!op.value.equals(newValue)) {
                continue;
            }
            boolean checked = op.name.equals("Y") ? true : false;
            aSwitch.setChecked(checked);
            op.selected = checked;
            field.text = op.name;
            break;
        }
    }

    @Override
    public void sendAccessibilityEvent(int eventType) {
        // When TalkBack focuses the cell outside automated tests, a spoken label with the switch
        // state replaces the normal event; every other event goes to the parent class.
        if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {
            if (!ApiInstance.isAutomatedTesting && ApiInstance.isTalkbackEnabled()) {
                String label = field.title;
                String s = aSwitch.isChecked() ? label + ", switch, selected. Double tap to activate."
                    : label + ", switch, not selected. Double tap to activate.";
                announceForAccessibility(s);
            }
        }
        else {
            super.sendAccessibilityEvent(eventType);
        }
    }
}
