/*
 * Shows a form value made of a date, a time or both, as two text fields side by side, each of
 * which opens its own dialog when tapped. The date dialog holds a calendar picker; the time dialog
 * holds a spinner of time strings from calendarUtils, filtered against the picked date. The
 * dialogs write shared state (calendarPickerView, timeSpinner, timesDisplayed, selectedTimeString,
 * selectedTime) that getFieldValue combines into one formatted string, shifted by calendarUtils'
 * zone offset. setFieldValue parses such a string, shifts it back and rebuilds the pickers off
 * screen. A confirmed time becomes the calendar's lower bound through minDate(selectedTime), and
 * each date change refreshes the time options.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.squareup.timessquare.CalendarGridView;
import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.utils.CalendarUtils;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Through FieldValueHandler the form reads and writes the value with getFieldValue and
 * setFieldValue. The two child FormTextFieldContainers only display text; the real selection lives
 * in the picker views and fields below.
 */
public final class FormDateTimePickerContainer extends LinearLayout implements FieldValueHandler {

    /**
     * Time option strings are parsed with this pattern and Locale.US, so the AM/PM marker must be
     * in English for a parse to succeed.
     */
    private static final String TIME_FORMAT = "hh:mm aa"; //12hrs
    /**
     * The 'Z' is a quoted literal, so SimpleDateFormat formats and parses in the device's default
     * zone; any zone shift is applied by hand from calendarUtils' zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Used only when the field shows a date without a time.
     */
    private static final String DATE_ONLY_FORMAT = "EEE MMM dd, yyyy";

    private Field field;
    private ActivityBase activity;
    private BaseViewController controller;
    private Screen screen;
    /**
     * Null until a time dialog or setFieldValue creates it; getFieldValue and
     * getDateTimeFromFields treat null as "no time picked".
     */
    private ObservableNumberPicker timeSpinner;
    /**
     * Null until a calendar dialog or setFieldValue creates it; each showCalendarPicker call
     * replaces it with a new picker.
     */
    private TDCalendarPicker calendarPickerView;

    private FormTextFieldContainer dateView;
    private FormTextFieldContainer timeView;

    /**
     * Kept so showTimePicker can refuse to open a second dialog while this one is showing.
     */
    private Dialog timePickerDialog;
    /**
     * Holds 125 dp converted to pixels; for a density of 2.0 this is 250 px. It is applied to the
     * calendar list when the dialog shows.
     */
    private int divider_height;
    /**
     * Set true by the OK button just before dismiss; the dismiss listener reads it to choose
     * between keeping and clearing the time, then resets it.
     */
    private boolean didDismissTimePickerWithButton = false;
    private float density;
    private GregorianCalendar selectedDate;
    private GregorianCalendar selectedTime; //Time confirmed in the time picker; used as the lower bound for the calendar's min date.
    private String selectedTimeString; //Time string confirmed in the time picker (or restored from a set value).
    /**
     * Labels currently loaded in timeSpinner. The spinner's minimum is 0, so a spinner value is a
     * direct index into this array.
     */
    private String[] timesDisplayed;

    CalendarUtils calendarUtils;
    private ImageView nextMonthBut;
    private ImageView previousMonthBut;
    boolean useTime;
    boolean useDate;

    private boolean bypassIsValid;

    public FormDateTimePickerContainer(ActivityBase activity, BaseViewController controller, Field field) {
        super(activity);

        // Density converts the dp values below into pixels.
        density = getResources().getDisplayMetrics().density;
        divider_height = Math.round(125 * density);
        this.activity = activity;
        this.field = field;
        this.controller = controller;
        screen = controller.getScreen();
        calendarUtils = new CalendarUtils(activity, controller, field);
        // Registers this container as the field's view, so code holding the Field reaches this
        // container rather than a child.
        field.view = this;
        bypassIsValid = false;

        // isOptional
        if (field.params.contains("TDFieldOptionIsOptional")) {
            bypassIsValid = true;
        }

        this.setOrientation(LinearLayout.HORIZONTAL);
        // The option is added unconditionally, so every later HalfSize check in this class is true
        // and both sub-fields are built half-size with split margins.
        this.field.params.add("TDFieldOptionHalfSize");
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

        // Zeroing these paddings leaves only the general margin on the sides and the top padding
        // plus topMargin on top. With margin 16 px, top padding 8 and density 2, the margins are
        // left 16, top 16 + topMargin, right 16, bottom 0.
        field.padding.left = 0;
        field.padding.right = 0;
        field.padding.bottom = 0;

        int leftMarginExtra = 0;
        int rightMarginExtra = 0;

        if (field.params.contains("TDFieldOptionHalfSize")) {
            leftMarginExtra = margin;
            rightMarginExtra = margin;
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(leftMarginExtra   + Math.round(field.padding.left * density), 0  + Math.round(field.padding.top * density) + field.topMargin,
                rightMarginExtra + Math.round(field.padding.right * density), 0 + Math.round(field.padding.bottom * density));

        this.setLayoutParams(layoutParams);


        // Neither picker option gives both fields; only CalendarPicker gives date only; only
        // TimePicker gives time only; both options give both fields.
        useDate = (field.params.contains("TDFieldOptionCalendarPicker") || (!field.params.contains("TDFieldOptionTimePicker")));
        useTime = (field.params.contains("TDFieldOptionTimePicker") || (!field.params.contains("TDFieldOptionCalendarPicker")));
        // set up the date picker view
        if (useDate) {
            String placeHolder = "Date";
            // A placeholder such as "Pick %@" becomes "Pick date" here and "Pick time" for the
            // time field; without one the titles are plain "Date" and "Time".
            if (field.placeholder != null && !field.placeholder.isEmpty()) {
                placeHolder = field.placeholder.replace("%@", "date");
            }
            ArrayList<String> params = new ArrayList<String>();
            params.add("TDFieldOptionCalendarPicker");

            if (field.params.contains("TDFieldOptionHalfSize")) {
                params.add("TDFieldOptionHalfSize");
            }

            if (field.params.contains("TDFieldOptionLocked")) {
                params.add("TDFieldOptionLocked");
            }

            // Synthetic Field for the date sub-field. Its placeholder later becomes the calendar
            // dialog's title, and it inherits only the HalfSize and Locked options.
            Field dateField = new Field();
            dateField.params = params;
            dateField.name = "date";
            dateField.title = placeHolder;
            dateField.placeholder = "Select a date";
            dateField.type = "formTextField";
            dateField.screen = screen;
            dateField.padding.bottom = 0;


            dateView = new FormTextFieldContainer(activity, controller, dateField);
            dateView.setEditTextActionListener(new FormTextFieldContainer.EditTextActionListener() {
                @Override
                public void onEditTextActivated() {
                    // Blocks user interaction app-wide for 500 ms while the dialog opens; the
                    // posted Runnable restores it on the activity handler.
                    ApiInstance.userInteractionEnabled = false;
                    controller.activity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ApiInstance.userInteractionEnabled = true;
                        }
                    }, 500);
                    showCalendarPicker();
                }
            });

            dateView.setOnDeactivatedListener(new FormTextFieldEditText.DeactivationListener() {
                @Override
                public void onDeactivate() {
                    // Ends editing and restores touch focusability of the date field once it loses
                    // its active state.
                    dateView.stopEditing();
                    dateView.setFocusableInTouchMode(true);
                }
            });

            if (field.params.contains("TDFieldOptionHalfSize")) {
                // Each sub-field gets half the margin on its inner side, so the gap between them
                // is about one margin; margin 15 gives round(7.5) = 8 px on each side.
                ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams) dateView.getLayoutParams();
                lparams.rightMargin = Math.round(margin / 2.0f);

            }
            this.addView(dateView);
        }


        // set up the time picker view

        if (useTime) {
            String placeHolder = "Time";
            if (field.placeholder != null && !field.placeholder.isEmpty()) {
                placeHolder = field.placeholder.replace("%@", "time");
            }
            ArrayList<String> params = new ArrayList<String>();
            if (field.params.contains("TDFieldOptionHalfSize")) {
                params.add("TDFieldOptionHalfSize");
            }
            params.add("TDFieldOptionTimePicker");

            if (field.params.contains("TDFieldOptionLocked")) {
                params.add("TDFieldOptionLocked");
            }

            // Synthetic Field for the time sub-field; updateTimeViewOptions later stores the full
            // time option list on it, and its placeholder becomes the time dialog's title.
            Field timeField = new Field();
            timeField.params = params;
            timeField.name = "time";
            timeField.title = placeHolder;
            timeField.placeholder = "Select a time";
            timeField.type = "formTextField";
            timeField.screen = screen;
            timeField.padding.bottom = 0;

            timeView = new FormTextFieldContainer(activity, controller, timeField);
            timeView.setEditTextActionListener(new FormTextFieldContainer.EditTextActionListener() {
                @Override
                public void onEditTextActivated() {
                    // Same 500 ms interaction block as the date field, applied before the time
                    // dialog opens.
                    ApiInstance.userInteractionEnabled = false;
                    controller.activity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ApiInstance.userInteractionEnabled = true;
                        }
                    }, 500);
                    showTimePicker();
                }
            });

            timeView.setOnDeactivatedListener(new FormTextFieldEditText.DeactivationListener() {
                @Override
                public void onDeactivate() {
                    timeView.stopEditing();
                    timeView.setFocusableInTouchMode(true);
                }
            });

            if (field.params.contains("TDFieldOptionHalfSize")) {
                ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams) timeView.getLayoutParams();
                // Mirrors the date field's right margin, so the two halves share the gap.
                lparams.leftMargin = Math.round(margin / 2.0f);
            }
            this.addView(timeView);
        }
    }


    /**
     * Wraps each string from calendarUtils.timesStringArray in a FieldOption whose name, value and
     * text are the same string, keeping the calendarUtils order.
     */
    public ArrayList<FieldOption> getTimeOptions() {
        ArrayList<FieldOption> timeOptions = new ArrayList<>();
        String[] timeStrings = calendarUtils.timesStringArray();
        for (String time :
                timeStrings) {
            FieldOption timeOption = new FieldOption();
            timeOption.name = time;
            timeOption.value = time;
            timeOption.text = time;
            timeOptions.add(timeOption);
        }
        return timeOptions;
    }

    /**
     * Returns null only when there is no picked date and also no usable time; a time needs a
     * string calendarUtils can parse and an existing spinner. Otherwise it starts from the current
     * clock and overlays whichever parts are used.
     */
    @Override
    public Object getFieldValue() {
        GregorianCalendar calendar1 = new GregorianCalendar();

        // if the date view is not set
        if (calendarPickerView == null || calendarPickerView.getSelectedDate() == null) {
            // if the time picker not set
            if (calendarUtils.getTimeFromString(selectedTimeString) == null || timeSpinner == null) {
                return null;
            }
        }

        if (calendarPickerView != null && calendarPickerView.getSelectedDate() != null && useDate) {
            // The date replaces the whole instant, including the picked date's time of day; the
            // time branch below then overwrites hour and minute.
            calendar1.setTimeInMillis(calendarPickerView.getSelectedDate().getTime());
        }

        if (calendarUtils.getTimeFromString(selectedTimeString) != null && timeSpinner != null && useTime) {
            // Converts the picked wall-clock time by the negated raw offset of calendarUtils' zone,
            // in whole hours and the minutes left over. For a raw offset of -18000000 ms,
            // -18000000 * -1 / 1000 / 60 / 60 = 5, so 9 AM becomes 14. For +19800000 ms the shift
            // is -5 hours and -30 minutes, so 9:00 becomes 3:30.
            calendar1.set(GregorianCalendar.HOUR_OF_DAY, calendarUtils.getTimeFromString(selectedTimeString).get(GregorianCalendar.HOUR_OF_DAY) + TimeZone.getTimeZone(calendarUtils.getTimeZone()).getRawOffset() * -1 / 1000 / 60 / 60);
            calendar1.set(GregorianCalendar.MINUTE, calendarUtils.getTimeFromString(selectedTimeString).get(GregorianCalendar.MINUTE) + TimeZone.getTimeZone(calendarUtils.getTimeZone()).getRawOffset() * -1 / 1000 / 60 % 60);

            // For a zone that observes daylight time, one hour is subtracted when the shifted
            // instant falls inside it, since the raw offset leaves out the daylight saving.
            if (TimeZone.getTimeZone(calendarUtils.getTimeZone()).useDaylightTime()) {
                if (TimeZone.getTimeZone(calendarUtils.getTimeZone()).inDaylightTime(calendar1.getTime())) {
                    calendar1.setTimeInMillis(calendar1.getTimeInMillis() - 3600000);
                }
            }
        }
        SimpleDateFormat originalDateFormat = new SimpleDateFormat(DATE_FORMAT);
        SimpleDateFormat dateOnlyFormat = new SimpleDateFormat(DATE_ONLY_FORMAT);
        // A date-only field returns the readable date form; time-only and combined fields use
        // DATE_FORMAT, with today's date when no day was picked. Neither format is given a locale,
        // so the device default applies.
        if (useDate && !useTime) {
            DateFormat df = dateOnlyFormat;
            return df.format(calendar1.getTime());
        }

        DateFormat df = originalDateFormat;
        return df.format(calendar1.getTime());
    }

    @Override
    public void setFieldValue(Object value) {
        // Values that are not Strings, or Strings that do not parse with DATE_FORMAT, are ignored
        // without changing state.
        if (!(value instanceof String)) {
            return;
        }

        if (useTime) {
            // Time options are rebuilt before parsing so the spinner and the matching loop below
            // use the current list; an empty list is retried ignoring appointment conflicts.
            timesDisplayed = updateTimeViewOptions();
            if (timesDisplayed.length == 0)
                timesDisplayed = updateTimeViewOptions(true);
        }

        SimpleDateFormat originalDateFormat = new SimpleDateFormat(DATE_FORMAT);
        Date date = null;
        try {
            date = originalDateFormat.parse((String) value);
            selectedDate = new GregorianCalendar();
            selectedDate.setTimeInMillis(date.getTime());
        } catch (ParseException e) {

        }
        if (date == null) {
            return;
        }

        // The dialog is never shown here; it only inflates a spinner and a calendar picker so
        // later reads find them set. It is still stored as the activity's options dialog.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        activity.optionsDialog = dialog;
        if (useTime) {
            dialog.setContentView(R.layout.gardafen_bh_time_picker_small);
            // The spinner is taken from the first layout before the second setContentView replaces
            // the dialog's content; the field keeps that spinner.
            timeSpinner = (ObservableNumberPicker) dialog.findViewById(R.id.datepicker_hour);
            timeSpinner.setDisplayedValues(timesDisplayed);
            timeSpinner.setMinValue(0);
            timeSpinner.setMaxValue(timesDisplayed.length - 1);
        }

        dialog.setContentView(R.layout.gardafen_calendar_dialog);
        calendarPickerView = (TDCalendarPicker) dialog.findViewById(R.id.dialog_calendar_view);
        // The calendar range uses the previously confirmed time, not the time inside the incoming
        // value, as the lower bound.
        calendarPickerView.init(activity, field, calendarUtils.minDate(selectedTime), calendarUtils.maxDate());

        // Reverses the shift in getFieldValue: subtracting the negated offset hours and minutes
        // adds them back, so 14 becomes 9 for a raw offset of -18000000 ms. The daylight hour
        // below is likewise added instead of subtracted.
        selectedDate.set(GregorianCalendar.HOUR_OF_DAY, selectedDate.get(GregorianCalendar.HOUR_OF_DAY) - TimeZone.getTimeZone(calendarUtils.getTimeZone()).getRawOffset() * -1 / 1000 / 60 / 60);
        selectedDate.set(GregorianCalendar.MINUTE, selectedDate.get(GregorianCalendar.MINUTE) - TimeZone.getTimeZone(calendarUtils.getTimeZone()).getRawOffset() * -1 / 1000 / 60 % 60);

        if (TimeZone.getTimeZone(calendarUtils.getTimeZone()).useDaylightTime()) {
            if (TimeZone.getTimeZone(calendarUtils.getTimeZone()).inDaylightTime(selectedDate.getTime())) {
                long time = selectedDate.getTimeInMillis();
                selectedDate.setTimeInMillis(time + 3600000);
            }
        }

        if (useTime) {
            // "h:mm aa" yields strings like "9:00 AM". Only an exact string match in
            // timesDisplayed moves the spinner; without one its position is left unchanged, but
            // the text and selectedTimeString still take the value.
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aa", Locale.US);
            String time = timeFormat.format(selectedDate.getTime());
            timeView.setTextValue(time);
            for (int i = 0; i < timesDisplayed.length; i++) {
                if (timesDisplayed[i].equals(time)) {
                    timeSpinner.setPosition(i);
                    break;
                }
            }
            selectedTimeString = time;
        }

        // dateSelectionChanged writes the formatted date into the date field and refreshes the
        // time options against that date.
        calendarPickerView.selectDate(selectedDate.getTime());
        if (useDate) {
            dateSelectionChanged();
        }
    }

    @Override
    public Field getField() {
        return field;
    }

    /**
     * Builds a new calendar dialog on each tap, bounded by minDate(selectedTime) and maxDate(),
     * and replaces calendarPickerView with its picker.
     */
    private void showCalendarPicker() {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        dialog.setContentView(R.layout.gardafen_calendar_dialog);
        activity.optionsDialog = dialog;
        calendarPickerView = (TDCalendarPicker) dialog.findViewById(R.id.dialog_calendar_view);
        calendarPickerView.init(activity, field, calendarUtils.minDate(selectedTime), calendarUtils.maxDate());

        TextView okButton = (TextView) dialog.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // selectedDate is reset to now and only takes the picked day when the picker has a
                // selection.
                selectedDate = new GregorianCalendar();
                if (calendarPickerView != null && calendarPickerView.getSelectedDate() != null) {
                    selectedDate.setTimeInMillis(calendarPickerView.getSelectedDate().getTime());
                    dateSelectionChanged();
                }
            }
        });

        final TextView title = (TextView) dialog.findViewById(R.id.datepicker_title);
        title.setText(dateView.getField().placeholder);
        // The title and both month arrows take the screen's bar color.
        title.setTextColor(ColorUtils.colorForColorString(activity, field.screen.barColor));

        nextMonthBut = (ImageView) dialog.findViewById(R.id.calendar_next_button);
        nextMonthBut.setContentDescription("Next month");
        nextMonthBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarPickerView.nextMonth();
                // Each month change disables both arrows for 500 ms through
                // timeOutCalendarButtons.
                timeOutCalendarButtons();
            }
        });

        previousMonthBut = (ImageView) dialog.findViewById(R.id.calendar_previous_button);
        previousMonthBut.setContentDescription("Previous month");
        previousMonthBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarPickerView.previousMonth();
                timeOutCalendarButtons();
            }
        });

        nextMonthBut.setColorFilter(ColorUtils.colorForColorString(activity, field.screen.barColor));
        previousMonthBut.setColorFilter(ColorUtils.colorForColorString(activity, field.screen.barColor));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing without a selection clears the date text; in every case editing stops
                // and the field becomes focusable again.
                if (calendarPickerView.getSelectedDate() == null) {
                    dateView.setTextValue("");
                }
                dateView.stopEditing();
                dateView.setFocusable(true);
                dateView.setFocusableInTouchMode(true);

                // With TalkBack on, focus is announced on the date field 500 ms after the dialog
                // closes.
                if (ApiInstance.isTalkbackEnabled()) {
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dateView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 500);
                }
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Child heights are read here because the views are measured once the dialog
                // shows; the list then scrolls back to its first month.
                setDatePickerHeightToLargestPossibleChild();
                calendarPickerView.setDividerHeight(divider_height);
                calendarPickerView.setSelection(0);

                if (ApiInstance.isTalkbackEnabled()) {
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            title.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 500);
                }
            }
        });

        dialog.show();
    }

    /**
     * Sizes the calendar as seven times the tallest cell found in a month grid and returns that
     * height. A cell 40 px tall gives 280 px. A child is examined only when its measured height
     * exceeds the running result, and children without a CalendarGridView are skipped.
     */
    private int setDatePickerHeightToLargestPossibleChild() {
        int childViewHeight = 0;

        for (int j = 0; j < calendarPickerView.getChildCount(); j++) {
            // if this is the largest child
            if (calendarPickerView.getChildAt(j).getMeasuredHeight() > childViewHeight) {
                // locate the CalendarGridView and use its tallest cell height * 7 rows
                ViewGroup monthViewWrapper = (ViewGroup) calendarPickerView.getChildAt(j);
                CalendarGridView gridView = null;
                for (int k = 0; k < monthViewWrapper.getChildCount(); k++) {
                    if (monthViewWrapper.getChildAt(k) instanceof CalendarGridView) {
                        gridView = (CalendarGridView) monthViewWrapper.getChildAt(k);
                    }
                }
                if (gridView == null) {
                    continue;
                }

                int maxChildHeight = 0;
                for (int k = 0; k < gridView.getChildCount(); k++) {
                    if (gridView.getChildAt(k).getMeasuredHeight() > maxChildHeight) {
                        maxChildHeight = gridView.getChildAt(k).getMeasuredHeight();
                    }
                }
                childViewHeight = 7 * maxChildHeight;
            }
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, childViewHeight);
        calendarPickerView.setLayoutParams(layoutParams);

        return childViewHeight;
    }

    /**
     * Disables both month arrows and re-enables them 500 ms later on the activity handler.
     */
    private void timeOutCalendarButtons() {
        nextMonthBut.setEnabled(false);
        previousMonthBut.setEnabled(false);
        activity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                nextMonthBut.setEnabled(true);
                previousMonthBut.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Opens the time spinner dialog unless one is already showing; OK confirms the spinner value
     * through timeSelectionChanged, and any other dismissal clears the time.
     */
    private void showTimePicker() {
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            return;
        }

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        dialog.setContentView(R.layout.gardafen_bh_time_picker_small);
        timePickerDialog = dialog;
        activity.optionsDialog = timePickerDialog;

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A dismissal not caused by OK clears the text, selectedTime and
                // selectedTimeString, which also removes the time bound from later calendar
                // minDate calls.
                if (!didDismissTimePickerWithButton) {
                    timeView.setTextValue("");
                    selectedTime = null; //Clear out the selected time
                    selectedTimeString = null;
                } else {
                    didDismissTimePickerWithButton = false;
                }

                timeView.stopEditing();
                timeView.setFocusable(true);
                timeView.setFocusableInTouchMode(true);
                // Unlike the calendar path, this focus event is posted whether or not TalkBack is
                // on.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        timeView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }, 500);
            }
        });

        final TextView title = (TextView) dialog.findViewById(R.id.datepicker_title);
        final TextView okButton = (TextView) dialog.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didDismissTimePickerWithButton = true;
                dialog.dismiss();
                timeSelectionChanged();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Resets the flag on each show, so only an OK press during this showing counts.
                didDismissTimePickerWithButton = false;
                title.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        });

        dialog.show();
        // The title is set after show(); the views exist from setContentView, so the order does
        // not matter for findViewById.
        title.setText(timeView.getField().placeholder);
        title.setTextColor(ColorUtils.colorForColorString(activity, field.screen.barColor));
        TDFont.setFont(title, TDFonts.fieldBodyFont());

        timeSpinner = (ObservableNumberPicker) dialog.findViewById(R.id.datepicker_hour);

        Misc.setNumberPickerDividerColor(timeSpinner, -1710619);

        // Options are filtered against the currently picked date; see updateTimeViewOptions.
        timesDisplayed = updateTimeViewOptions();

        if (timesDisplayed.length == 0) //Retry ignoring appointment conflicts
            timesDisplayed = updateTimeViewOptions(true);

        timeSpinner.setDisplayedValues(timesDisplayed);
        timeSpinner.setMinValue(0);
        timeSpinner.setMaxValue(timesDisplayed.length - 1);
        // No wraparound from last to first time; FOCUS_BLOCK_DESCENDANTS keeps the spinner's inner
        // text box from taking focus, so there is no keyboard entry.
        timeSpinner.setWrapSelectorWheel(false);
        timeSpinner.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        timeSpinner.setOnNumberPickerActionListener(new ObservableNumberPicker.NumberPickerActionListener() {
            @Override
            public void onValueSelected() {
                // The text follows the spinner while it moves, but selectedTimeString changes only
                // on OK, and a cancel clears the text again.
                timeView.setTextValue(timesDisplayed[timeSpinner.getValue()]);
            }
        });

        //Select the proper time if set
        if (timeView.getFieldValue() != null && !timeView.getFieldValue().isEmpty() && timesDisplayed != null) {
            // There is no break, so with duplicate labels the last match wins.
            for (int i = 0; i < timesDisplayed.length; i++) {
                if (timesDisplayed[i].equals(timeView.getFieldValue())) {
                    timeSpinner.setPosition(i);
                }
            }
        }
    }

    /**
     * Filters with appointment conflicts taken into account.
     */
    public String[] updateTimeViewOptions() {
        return updateTimeViewOptions(false);
    }

    /**
     * Marks the option equal to selectedTimeString as selected, stores the full list on the time
     * field, then keeps each time calendarUtils.isValidDate accepts on the picked date. With no
     * picked date nothing is excluded, and an option that fails to parse is kept.
     */
    public String[] updateTimeViewOptions(boolean ignoreAppointmentConflicts) {
        ArrayList<FieldOption> timeFieldOptions = getTimeOptions();
        // This local copy shadows the selectedDate field, so setting its seconds below leaves the
        // field unchanged.
        GregorianCalendar selectedDate = getSelectedDate();
        if (selectedTimeString != null && !selectedTimeString.isEmpty()) {
            for (FieldOption fieldOption : timeFieldOptions) {
                if (fieldOption.value != null && fieldOption.value.equals(selectedTimeString)) {
                    fieldOption.selected = true;
                    break;
                }
            }
        }
        timeView.field.options = timeFieldOptions;

        ArrayList<String> applicableOptions = new ArrayList<>();

        for (FieldOption option : timeFieldOptions) {
            boolean shouldExclude = false;
            if (selectedDate != null) {
                selectedDate.set(Calendar.SECOND, 0);
                // getSelectedDate returns a fresh calendar each call, so each option is tested on
                // its own copy: for "02:30 PM" on a picked Mar 3 the check gets Mar 3 14:30:00.
                GregorianCalendar comparisonDate = getSelectedDate();
                SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
                Date time = null;
                try {
                    time = sdf.parse(option.value);
                    GregorianCalendar c = new GregorianCalendar();
                    c.setTimeInMillis(time.getTime());
                    comparisonDate.set(GregorianCalendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
                    comparisonDate.set(GregorianCalendar.MINUTE, c.get(GregorianCalendar.MINUTE));
                    comparisonDate.set(Calendar.SECOND, 0);
                    shouldExclude = !calendarUtils.isValidDate(selectedTime, comparisonDate, ignoreAppointmentConflicts);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (!shouldExclude)
                applicableOptions.add(option.value);
        }
        return applicableOptions.toArray(new String[applicableOptions.size()]);
    }

    /**
     * Confirms the spinner value as the selected time. The date text is cleared only when two
     * conditions both hold: the combined date-time is null or outside the open range from
     * minDate(selectedTime) to maxDate(), and it is also null or not after minDate(null).
     */
    public void timeSelectionChanged() {
        timeView.setTextValue(timesDisplayed[timeSpinner.getValue()]);
        selectedTimeString = timesDisplayed[timeSpinner.getValue()];
        // selectedTime still holds the previously confirmed time here, since it is replaced only
        // at the end of this method.
        if (dateView != null && (getDateTimeFromFields() == null || !getDateTimeFromFields().getTime().after(calendarUtils.minDate(selectedTime)) || !getDateTimeFromFields().getTime().before(calendarUtils.maxDate())) && (getDateTimeFromFields() == null || !getDateTimeFromFields().getTime().after(calendarUtils.minDate(null)))) {
            dateView.setTextValue("");
        }

        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        Date selectedTime = null;
        try {
            // Parsing a time-only string gives that hour and minute on 1 January 1970 in the
            // default zone; only the hour and minute of selectedTime carry meaning.
            selectedTime = sdf.parse(selectedTimeString);
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(selectedTime.getTime());
            calendar.set(GregorianCalendar.SECOND, 0);
            this.selectedTime = calendar;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the refreshed options stored on the time field are used here; timesDisplayed is rebuilt
     * the next time the time dialog opens.
     */
    public void dateSelectionChanged() {
        GregorianCalendar calendar = new GregorianCalendar();
        if (calendarPickerView.getSelectedDate() != null) {
            calendar.setTimeInMillis(calendarPickerView.getSelectedDate().getTime());
            // The abbreviated day name, followed by month, day and year ("EEE": the stand-alone "ccc"
            // reads the same in English, but only Android's SimpleDateFormat knows it).
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd, yyyy");
            // The formatter uses the picked date's calendar, so the text shows that day in the
            // device's default zone.
            dateFormat.setCalendar(calendar);
            String formattedDate = dateFormat.format(calendar.getTime());
            dateView.setTextValue(formattedDate);
            if (useTime) {
                updateTimeViewOptions();
            }
        }
    }

    /**
     * Combines the picked day with the spinner's current label, not selectedTimeString, at zero
     * seconds. Returns null when the picker, its selection, the spinner or the time text is
     * missing, or when the label fails to parse.
     */
    private GregorianCalendar getDateTimeFromFields() {
        GregorianCalendar calendar = new GregorianCalendar();
        if (calendarPickerView == null || calendarPickerView.getSelectedDate() == null || timeSpinner == null || timeView.getFieldValue() == null || timeView.getFieldValue().isEmpty()) {
            return null;
        }
        calendar.setTimeInMillis(calendarPickerView.getSelectedDate().getTime());

        String time = timesDisplayed[timeSpinner.getValue()];
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        Date temp = null;
        try {
            temp = sdf.parse(time);
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTimeInMillis(temp.getTime());
            calendar.set(GregorianCalendar.HOUR_OF_DAY, gc.get(Calendar.HOUR_OF_DAY));
            calendar.set(GregorianCalendar.MINUTE, gc.get(GregorianCalendar.MINUTE));
            calendar.set(Calendar.SECOND, 0);
        } catch (ParseException e) {
            return null;
        }
        return calendar;
    }

    /**
     * Returns a new copy of the picker's selection, or null, so callers may modify it without
     * affecting the picker.
     */
    private GregorianCalendar getSelectedDate() {
        GregorianCalendar calendar = new GregorianCalendar();
        if (calendarPickerView == null || calendarPickerView.getSelectedDate() == null) {
            return null;
        }
        calendar.setTimeInMillis(calendarPickerView.getSelectedDate().getTime());
        return calendar;
    }


    /**
     * Each used sub-field must have either a field value or raw edit text; after that the combined
     * value from getFieldValue decides.
     */
    public boolean isValid() {
        if (useTime && (timeView != null && (timeView.getFieldValue() == null || timeView.getFieldValue().isEmpty()) && (timeView.editTextView.getText() == null || timeView.editTextView.getText().toString().isEmpty()))) {
            return false;
        }


        if (useDate && (dateView != null && (dateView.getFieldValue() == null || dateView.getFieldValue().isEmpty())) && (dateView.editTextView.getText() == null || dateView.editTextView.getText().toString().isEmpty())) {
            return false;
        }

        return getFieldValue() != null;
    }


    /**
     * Flags each empty sub-field on its own, so only the missing part is marked.
     */
    public void setErrorStatus() {
        if (dateView != null && (dateView.getFieldValue() == null || dateView.getFieldValue().isEmpty())) {
            dateView.setErrorStatus();
        }

        if (timeView != null && (timeView.getFieldValue() == null || timeView.getFieldValue().isEmpty())) {
            timeView.setErrorStatus();
        }
    }

    /**
     * Forwards configuration changes to whichever sub-fields exist.
     */
    @Override
    public void onConfigurationChanged() {
        if (dateView != null) {
            dateView.onConfigurationChanged();
        }
        if (timeView != null) {
            timeView.onConfigurationChanged();
        }
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }
}
