/*
 * Builds one form field from a Field description: a title, separators, and a row holding a left
 * icon, one input widget and a status box of overlapping icons. The constructor reads the flags in
 * field.params to pick sizing and the widget: a dropdown when options exist, a date text that
 * opens a wheel dialog, an edit text, or an autocomplete view. Every value change runs through
 * setText into the shared text field, which notifies listeners and, for async-validated fields,
 * schedules a server check 750 ms later on a background thread. One TextWatcher reformats typed
 * input per flag, and isValid, errorExplanation, getFieldValue and setFieldValue all read that
 * text.
 */
package com.gardafen.members.sdk.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.GardafenAPI;
import com.gardafen.members.sdk.controllers.shared.BaseViewController;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.TDFont;
import com.gardafen.members.sdk.data.User;
import com.gardafen.members.sdk.utils.AsyncValidationListener;
import com.gardafen.members.sdk.utils.ColorUtils;
import com.gardafen.members.sdk.utils.FieldValueHandler;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.TDFonts;
import com.gardafen.members.sdk.views.spinner.TDProgressSpinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as a FieldValueHandler, so form code reads and writes the value through getFieldValue and
 * setFieldValue without knowing which widget the field uses.
 */
public final class FormTextFieldContainer extends LinearLayout implements FieldValueHandler {

	/**
	 * Called from setInEditMode each time the field enters edit mode, including the calendar and
	 * time-picker path that returns early.
	 */
	public interface EditTextActionListener {
		void onEditTextActivated();
	}

	/**
	 * Fired from setText, so it also runs for changes made in code, and it can fire more than once
	 * per keystroke because beforeTextChanged and onTextChanged both call setText.
	 */
	public interface ItemChangedListener {
		void onItemChanged();
	}

	/**
	 * The Field this view renders; the constructor points field.view back at this container, so
	 * code that holds only the data can reach the view.
	 */
	public Field field;

	/**
	 * Lets the anonymous dropdown listener pass this container to controller.dropDownItemSelected.
	 */
	private FormTextFieldContainer thisFormTextFieldContainer;

	// Views
	public FormTextLabelTextView labelView;

	private View topLine;                    // The top separator
	/**
	 * Fixed-width FrameLayout at the right end of the input row; the close button, async icons,
	 * error dot, down arrow, calendar, clock and card icons and the progress spinner all stack
	 * inside it and are shown or hidden in turn. setCCImage widens it and clearCCImage restores
	 * the normal width.
	 */
	public FrameLayout statusContainer;
	private ImageView closeButton;            // The clear button
	/**
	 * Shown by setErrorStatus, and hidden again when the field enters edit mode, when the dropdown
	 * opens, or when async validation succeeds.
	 */
	public ImageView errorView;            // The error dot.
	private View bottomLine;                // The bottom separator
	public ImageView leftIcon;
	private ImageView calenderIcon;
	private ImageView timePickerIcon;
	private ImageView creditCardIcon;

	/**
	 * These two icons exist only when the field has the async-validation flag; otherwise they stay
	 * null, so each use of them sits behind a hasAsyncValidation check.
	 */
	private ImageView iconAsyncValidationError;
	private DoneIcon iconDone;
	private FormTextLabelTextView datePickerTextView;
	private TextView datePickerOkButton;
	private TextView datePickerTitle;

	/**
	 * At most one of editTextView, autoCompleteEditTextView, dropDown and the date-picker text is
	 * created for a field; the others stay null, and most methods choose their behaviour by
	 * testing which one is non-null.
	 */
	public FormTextFieldEditText editTextView;
	public FormAutoCompleteEditTextView autoCompleteEditTextView;
	/**
	 * The four wheels stay null until showDatePicker first opens the dialog, and each later
	 * opening replaces them with the new dialog's views.
	 */
	private ObservableNumberPicker daySpinner;
	private ObservableNumberPicker hourSpinner;
	private ObservableNumberPicker minuteSpinner;
	private ObservableNumberPicker amPmSpinner;
	public ObservableSpinner dropDown;
	public ImageView downArrow;
	private TDProgressSpinner spinner;

	/**
	 * Filled by setDatePickerOptions. With the next-available flag every array gains a leading
	 * slot ("ASAP" or a blank), so each real choice sits one index later, which is why the date
	 * code keeps adding hasNextAvailable ? 1 : 0 to indices.
	 */
	private String[] dayChoices;
	private String[] hourChoices;
	private String[] minuteChoices;
	private String[] amPmChoices;
	/**
	 * Seconds that getAllowedDateTime adds to the current time to get the earliest bookable
	 * moment; 3600 means one hour ahead.
	 */
	private float timeInterval;                    // Used when adding time in seconds
	private String instructionString;            // This will become the title of the date picker modal.

	private DropDownSelectedListener dropDownSelectedListener;
	private ItemChangedListener itemChangedListener;

	/**
	 * Option texts in option order, so a spinner position is also an index into field.options; the
	 * dropdown adapter is built over this list, and setAutocompleteFieldData swaps in another
	 * list.
	 */
	public ArrayList<String> dropDownItems = new ArrayList<String>();

	/**
	 * Exposes the shared watcher, assigned only when an input widget is unlocked, so outside code
	 * can detach it while writing into the widget.
	 */
	public TextWatcher editTextViewTextWatcher;

	// Modes
	boolean inEditMode;
	/**
	 * Set by the field above through highlightTopBorder, so onDraw adds an active-colour line
	 * along this field's top edge while the two stacked fields share it.
	 */
	boolean highlightTopBorder;

	// Text
	public String text = "";
	/**
	 * Raw date string for the date picker, taken from field.text or setFieldValue and turned into
	 * wheel positions by setInitialValue.
	 */
	private String initialValue;
	/**
	 * Index into field.options, or -1 when nothing is selected; getFieldValue returns that
	 * option's value when it is non-empty.
	 */
	private int selectedOption = -1;
	/**
	 * Last wheel positions, kept between dialog openings; -1 means nothing chosen yet, which
	 * refreshDateDisplayText shows as the first choice.
	 */
	private int daySpinnerSelectedIndex = -1;
	private int hourSpinnerSelectedIndex = -1;
	private int minuteSpinnerSelectedIndex = -1;
	private int amPmSpinnerSelectedIndex = -1;

	/**
	 * Also used to colour parts of the phone-number hint so they blend into the background.
	 */
	private int textFieldBackgroundColor;

	// References to other objects
	private BaseViewController controller;
	/**
	 * True with the next-available flag; it enables the ASAP day and the blank slots on the other
	 * wheels.
	 */
	private boolean hasNextAvailable;
	/**
	 * Screen density that turns dp constants into pixels, e.g. 12 dp at density 2.0 gives 24 px.
	 */
	private float density;
	/**
	 * The hosting activity, used for dialogs, error display, its main-thread handler and its
	 * keyboardOpen flag.
	 */
	private ActivityBase mainAct;
	private EditTextActionListener editTextActionListener;

	// Are we using RoundCorners?
	private boolean removeTopCorners;
	/**
	 * Set on a stacked field so its border drops the bottom corners, as removeTopCorners does for
	 * the top.
	 */
	private boolean removeBotCorners;
	/**
	 * Cached border outlines for the passive and active states; null means buildPaths runs on the
	 * next onDraw.
	 */
	private Path pathPassive;
	private Path pathActive;
	private Paint borderPaintPassive;
	private Paint borderPaintActive;
	/**
	 * Side length of the square each corner arc is drawn in, so the visible corner radius is half
	 * this value.
	 */
	private float cornerRadius;
	private boolean isCalendar = false;
	private boolean isTimePicker = false;

	/**
	 * Inclusive 24-hour bounds for scheduled times, read from action data or set to 7 and 21 by
	 * default.
	 */
	private int minHour;
	private int maxHour;

	private static final int SECONDARY_GRAY_COLOR = 0xFF979797;
	private static final int CORNER_RADIUS = 8; // DP
	/**
	 * Value sent in the newest request. It is read on the background thread, and setText clears it
	 * so a reply for an older value no longer matches and is dropped.
	 */
	private volatile String asyncValidationValue = ""; // Used to see if the latest async validation matches the field value.
	private AsyncValidationListener asyncValidationListener;
	/**
	 * Incremented for each request; a reply is applied only while its taskId still equals this
	 * count, so only the newest request can change the icons.
	 */
	private volatile long asyncValidationCount;
	/**
	 * Null when the last check passed or none has run; otherwise the message shown when the error
	 * icon is tapped and returned by errorExplanation.
	 */
	private String asyncValidationError;
	/**
	 * Created in the constructor for async fields only, on the thread that builds the view;
	 * setText uses it to restart the 750 ms delay.
	 */
	private Handler asyncValidationHandler;

	/**
	 * Set by the locked flag; locked inputs get no text watcher or listeners, so their text never
	 * changes from typing.
	 */
	private boolean isLocked;

	/**
	 * Last measured size, compared in onMeasure to tell when the border paths must be rebuilt;
	 * onLayout also writes width when it resizes the field.
	 */
	private int height;
	private int width;
	/**
	 * Starts true for fields with the optional flag; while true, an empty field counts as valid.
	 */
	private boolean bypassIsValid;

	/*
	 * Field named additionalValue with the given text and title.
	 */
	public FormTextFieldContainer(ActivityBase aContext, String key, String title) {
		// Passes a null controller, so a field built this way has no view controller to notify or
		// to ask for a time zone.
		this(aContext, null, getNewFieldData(key, title));
	}

	private static Field getNewFieldData(String key, String title) {
		Field field = new Field();
		field.name = "additionalValue";
		field.type = "formTextField";
		// An empty or null title falls back to "Please Describe", and the key becomes the starting
		// text.
		field.title = (title == null || title.isEmpty())? "Please Describe" : title;
		field.text = key;

		return field;
	}

	/**
	 * Builds the child views in display order: label, top separator, input row and bottom
	 * separator, and inside the row the left icon, then the widget, then the status box, so the
	 * order of the addView calls sets the layout.
	 */
	public FormTextFieldContainer(ActivityBase aContext, BaseViewController aController, Field aField) {
		super(aContext);

		// Read first because almost every size below is a dp value multiplied by it.
		density = aContext.getResources().getDisplayMetrics().density;

		thisFormTextFieldContainer = this;

		mainAct = aContext;
		controller = aController;
		field = aField;
		// Points the data back at this view before any helper runs, so helpers that look up
		// neighbouring fields can already find it.
		field.view = this;

		bypassIsValid = false;
		if ( field.params.contains("TDFieldOptionIsOptional") == true )
			bypassIsValid = true;

		setOrientation(LinearLayout.VERTICAL);

		// Full width with no weight by default; the size flags switch to zero width plus a weight
		// so a horizontal parent shares its space, e.g. two half-size fields each take 0.5.
		int tWidth = LinearLayout.LayoutParams.MATCH_PARENT;
		float tWeight = 0.0f;

		int vert_margin = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);
		int top = 0;
		int bot = 0;
		int left = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
		int right = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);

		// Flags apply in list order: a size flag sets both side margins to zero and indent doubles
		// whatever margin is there at that point, so indent after a half-size flag still leaves
		// zero.
		for (String param : aField.params) {
			if ( param.equals("TDFieldOptionHalfSize") == true ) {
				tWidth = 0;
				tWeight = 0.5f;
				left = 0;
				right = 0;
			} else if ( param.equals("TDFieldOptionTwoThirdsSize") == true ) {
				tWidth = 0;
				tWeight = (2.0f / 3.0f);
				left = 0;
				right = 0;
			} else if ( param.equals("TDFieldOptionThirdSize") == true ) {
				tWidth = 0;
				tWeight = (1.0f / 3.0f);
				left = 0;
				right = 0;
			} else if ( param.equals("TDFieldOptionIndent") == true ) {
				left *= 2;
				right *= 2;
			}

			if ( param.equals("TDFieldOptionLocked") == true )
				isLocked = true;

			// A conditional dropdown field sits flush with the one above unless it is also marked
			// as first; the single-conditional flag adds extra spacing tweaks for the two named
			// screens.
			if ( param.equals("TDFieldOptionDropdownConditional") == true ) {
				if ( !aField.params.contains("TDFieldOptionDropdownFirst") == true ) {
					aField.topMargin = 0;
				} else {
					aField.topMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_vertical_margin);
				}

				if ( aField.params.contains("TDFieldOptionSingleConditional") == true && aField.screen.name.equals("ConsultationDermIntake") == true )
					vert_margin = 0;

				if ( aField.params.contains("TDFieldOptionSingleConditional") == true && aField.screen.name.equals("AccountProfileEdit") == true )
					aField.topMargin = 0;
			}
		}   // for params

		LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(tWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		mainParams.weight = tWeight;
		// Each margin adds the field's own dp padding to the base margin; e.g. with a 16 px
		// horizontal margin, padding.left of 4 dp and density 2, the left margin is 24 px, and the
		// bottom margin also adds vert_margin.
		mainParams.setMargins(left + Math.round(aField.padding.left * density), top + Math.round(aField.padding.top * density) + aField.topMargin, right + Math.round(aField.padding.right * density), bot + vert_margin + Math.round(aField.padding.bottom * density));
		setLayoutParams(mainParams);

		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

		// The label appears only for a non-empty title that is not hidden, so labelView can stay
		// null and later code checks it.
		if ( aField.title.isEmpty() == false &&
			 aField.params.contains("TDFieldOptionHideTitle") == false ) {
			// Label view
			labelView = new FormTextLabelTextView(aContext);
			labelView.setText(aField.title);

			int bottomMargin = 0;
			// Round-corner fields place the label inside their border through margins instead, so
			// they get no padding under the label.
			if ( aField.params.contains("TDFieldOptionRoundCorners") == false )
				bottomMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_form_text_field_padding);

			labelView.setPadding(0, 0, 0, bottomMargin);

			labelView.setTextColor(ColorUtils.colorForColorString(aContext, "darkGray"));
			setTextSize();
			addView(labelView);

			setLabelFor(labelView.getId());

			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if ( aField.params.contains("TDFieldOptionRoundCorners") == true ) {
				labelParams.topMargin = Math.round(12 * density);
				labelParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
			}

			labelView.setLayoutParams(labelParams);
		}

		// Top line
		topLine = getSeparatorView(aContext);
		addView(topLine);

		topLine.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

		// Main layout
		int heightNums = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_height);
		// Round-corner fields use a white row only 32 dp tall; the others use the text-field
		// background colour and the standard height.
		if ( aField.params.contains("TDFieldOptionRoundCorners") == true ) {
			textFieldBackgroundColor = 0xFFFFFFFF;
			heightNums = Math.round(32 * density);
		} else {
			textFieldBackgroundColor = getResources().getColor(R.color.text_field_background);
		}

		LinearLayout mainLayout = new LinearLayout(aContext);
		mainLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightNums);
		// Insets the row inside the drawn border: the horizontal margin on the left and 2.5 dp on
		// the right and bottom, so the stroke stays visible around it.
		if ( aField.params.contains("TDFieldOptionRoundCorners") == true ) {
			mainLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin);
			mainLayoutParams.rightMargin = Math.round(2.5f * density);
			mainLayoutParams.bottomMargin = Math.round(2.5f * density);
		}

		mainLayout.setLayoutParams(mainLayoutParams);
		mainLayout.setBackgroundColor(textFieldBackgroundColor);
		addView(mainLayout);

		setLabelFor(mainLayout.getId());

		// Status container (Right side)
		statusContainer = new FrameLayout(aContext);
		// The normal status-box width, which clearCCImage restores after a card logo has widened
		// the box.
		int containerWidth = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_status_box_width);
		LinearLayout.LayoutParams statusContainerParams = new LinearLayout.LayoutParams(containerWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		statusContainer.setLayoutParams(statusContainerParams);

		// Close button.
		closeButton = new ImageView(aContext);
		FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		closeButtonParams.gravity = Gravity.CENTER_VERTICAL;
		closeButtonParams.leftMargin = Math.round(7.5f * density);
		closeButton.setLayoutParams(closeButtonParams);
		// Starts hidden; only setCloseButtonVisible shows it, and only for fields without async
		// validation.
		closeButton.setVisibility(View.GONE);
		closeButton.setColorFilter(0xFFC8C8C8);
		closeButton.setImageResource(R.drawable.ic_edit_text_close);

		// Under automated testing no description is set here; test labels are put on the input
		// widgets further down instead.
		if (ApiInstance.isAutomatedTesting==false){
			closeButton.setContentDescription("Clear field. Double tap to activate.");
			closeButton.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		}

		statusContainer.addView(closeButton);
		setLabelFor(statusContainer.getId());

		// Clears whichever text widget exists, then the stored text; the widget reset runs through
		// the text watcher, which also calls setText, and the final setText empties the value even
		// for a dropdown field.
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( editTextView != null )
					editTextView.setText("");

				if ( autoCompleteEditTextView != null )
					autoCompleteEditTextView.setText("");

				setText("");
			}
		});

		// The done and error icons share the status box with the close button, which is why
		// setCloseButtonVisible never shows the close button on these fields.
		if ( hasAsyncValidation() == true ) {
			// Done Icon for Async Validation.
			iconDone = new DoneIcon(aContext);
			iconDone.setVisibility(View.GONE);
			statusContainer.addView(iconDone);
			setLabelFor(iconDone.getId());
			// Adjusted in place after addView, so the icon keeps the params object it was given
			// when it was added.
			FrameLayout.LayoutParams iconDoneParams = (FrameLayout.LayoutParams)iconDone.getLayoutParams();
			iconDoneParams.gravity = Gravity.CENTER_VERTICAL;
			iconDoneParams.leftMargin = Math.round(7.5f * density);

			iconAsyncValidationError = new ImageView(aContext);
			FrameLayout.LayoutParams iconAsyncValidationErrorParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			iconAsyncValidationErrorParams.gravity = Gravity.CENTER_VERTICAL;
			iconAsyncValidationErrorParams.leftMargin = Math.round(7.0f * density);
			iconAsyncValidationError.setLayoutParams(iconAsyncValidationErrorParams);
			iconAsyncValidationError.setVisibility(View.GONE);
			iconAsyncValidationError.setImageResource(R.drawable.icn_error);
			statusContainer.addView(iconAsyncValidationError);
			setLabelFor(iconAsyncValidationError.getId());

			// Clicking the icon error should display the error dialog.
			iconAsyncValidationError.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A message is available only after a reply or a failed call has stored one.
					if ( asyncValidationError != null ) {
						aContext.showError(asyncValidationError);
					}
				}
			});
		}   // hasAsyncValidation

		// Error Dot
		errorView = new ImageView(aContext);
		FrameLayout.LayoutParams FL_Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		FL_Params.gravity = Gravity.CENTER_VERTICAL;
		FL_Params.leftMargin = Math.round(9.5f * density);
		errorView.setLayoutParams(FL_Params);
		errorView.setVisibility(View.GONE);
		errorView.setImageResource(R.drawable.icn_error_dot);
		errorView.setColorFilter(ColorUtils.errorYellowColor(aContext));
		statusContainer.addView(errorView);
		setLabelFor(errorView.getId());

		// If we have a locked text field, set the background white.
		if ( aField.params.contains("TDFieldOptionLocked") == true ) {
			// Locked fields show a white row, and the status box is made to match.
			statusContainer.setBackgroundColor(0xFFFFFFFF);
			setBackgroundColor(0xFFFFFFFF);
		}

		// Left icon
		setLeftIcon(mainLayout);

		// Setup the view relative to whether it's a spinner, editlayout and then any of the special cases.
		if (aField.options.size() > 0) {
			// Dropdown selector
			setDropdownSelector(mainLayout);

			// Down Arrow
			setDownArrow(statusContainer);
		} else if ( aField.params.contains("TDFieldOptionDatePicker") == true ) {
			// Date Picker
			setDatePicker(mainLayout);

			// Down Arrow
			setDownArrow(statusContainer);
		} else if ( aField.params.contains("TDFieldOptionCalendarPicker") == true ) {
			// Calendar fields use a normal edit text with a calendar icon; a field with options
			// never gets here because that branch is tested first.
			setEditTextView(mainLayout, statusContainer);

			// Calendar Icon
			setCalendarView();
		} else if ( aField.params.contains("TDFieldOptionTimePicker") == true ) {
			// Time-picker fields use a normal edit text with a clock icon.
			setEditTextView(mainLayout, statusContainer);

			// Time Picker Icon
			setTimePickerView();
		} else if ( aField.params.contains("TDFieldOptionAutocomplete") == true ) {
			// Autocomplete fields have no editTextView, so methods that only touch editTextView do
			// nothing for them.
			setAutocompleteView(mainLayout, statusContainer);
		} else {
			// Any field that matched none of the flags above becomes a plain edit text.
			setEditTextView(mainLayout, statusContainer);
		}

		// Under automated testing each widget is labelled "_FormTextField_" plus the field name,
		// and the edit text also gets "|" plus its hint, e.g. name email with hint Email gives
		// "_FormTextField_email|Email".
		if (ApiInstance.isAutomatedTesting==true){
			if ( editTextView!=null && aField.name !=null) {

				String hint = "";
				if (editTextView.getHint()!=null && editTextView.getHint().length()>0) {
					hint = "|"+editTextView.getHint();
				}

				editTextView.setContentDescription("_FormTextField_"+ aField.name+hint);
			}

			if ( dropDown!=null && aField.name !=null) {
				dropDown.setContentDescription("_FormTextField_"+ aField.name);
			}

			if ( autoCompleteEditTextView!=null && aField.name !=null) {
				autoCompleteEditTextView.setContentDescription("_FormTextField_" + aField.name);
			}
		}

		// Added last to the status box, so the progress spinner draws over every icon added before
		// it.
		spinner = new TDProgressSpinner(aContext);
		int spinner_size = aContext.getResources().getDimensionPixelSize(R.dimen.gardafen_general_spinner_size);
		FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(spinner_size, spinner_size);
		spinnerParams.gravity = Gravity.CENTER_VERTICAL;
		spinner.setLayoutParams(spinnerParams);
		spinner.setVisibility(View.GONE);
		statusContainer.addView(spinner);

		setLabelFor(spinner.getId());

		// Added after the widget so the status box sits at the right end of the row.
		mainLayout.addView(statusContainer);

		// Bottom line
		bottomLine = getSeparatorView(aContext);
		bottomLine.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		addView(bottomLine);

		if ( hasAsyncValidation() == true ) {
			asyncValidationHandler = new Handler();

			// A field that starts with text is checked 750 ms after construction, the same delay
			// setText applies after edits.
			if ( !aField.text.isEmpty() ) {
				asyncValidationHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						validateFieldIfNeeded();
					}
				}, 750);
			}
		}   // hasAsyncValidation

		if ( aField.params.contains("TDFieldOptionRoundCorners") == true ) {
			// ViewGroups skip onDraw by default; this lets onDraw stroke the border.
			setWillNotDraw(false); // Tell the view group we want to be called on onDraw()

			cornerRadius = CORNER_RADIUS * density; // The Corner radius of this container. The container has the border, white fill and rounded corners.
			borderPaintActive = new Paint();
			borderPaintActive.setAntiAlias(true);
			borderPaintActive.setStyle(Paint.Style.STROKE);
			borderPaintActive.setStrokeWidth(density);
			// The later width call wins, so the active stroke is 2 × density, 4 px at density 2,
			// while the passive one is 1 × density.
			borderPaintActive.setColor(getColor());
			borderPaintActive.setStrokeWidth(2 * density);
			borderPaintPassive = new Paint();
			borderPaintPassive.setAntiAlias(true);
			borderPaintPassive.setStyle(Paint.Style.STROKE);
			borderPaintPassive.setStrokeWidth(density);
			borderPaintPassive.setColor(SECONDARY_GRAY_COLOR);
			borderPaintPassive.setStrokeWidth(density);
			// When using rounded corners, we don't want to show the top and bottom line.
			topLine.setVisibility(View.GONE);
			bottomLine.setVisibility(View.GONE);

			// We need to see which field came before this one and if it matches the criteria for stacking it should only have rounded corners at its top and bottom.
			// Get the field and view for the field before this one.
			Pair<Field, View> prevField = Misc.getPreviousField(aField);

			// When this field and the one above are both full-width round-corner fields, the one
			// above loses its bottom corners and gets a negative bottom margin of one density
			// pixel so the two borders overlap into one edge, and this field loses its top
			// corners.
			if ( shouldStackBelowView(prevField.first, prevField.second) ) {
				if ( prevField.second instanceof FormTextFieldContainer ) {
					((FormTextFieldContainer) prevField.second).removeBotCorners();

					if ( prevField.second.getLayoutParams() instanceof MarginLayoutParams )
						((MarginLayoutParams) prevField.second.getLayoutParams()).bottomMargin = Math.round(-density);
				}

				removeTopCorners(); // This one is after so it should remove the top
			}
		}   // RoundCorners

		// The status icons are left out of accessibility; the field speaks for itself through
		// sendAccessibilityEvent.
		statusContainer.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	/**
	 * Clearing the cached paths makes the next onDraw rebuild them without top corners; no redraw
	 * is requested here.
	 */
	public void removeTopCorners() {
		removeTopCorners = true;
		pathPassive = null;
		pathActive = null;
	}

	/**
	 * Same as removeTopCorners, for the bottom corners.
	 */
	public void removeBotCorners() {
		removeBotCorners = true;
		pathPassive = null;
		pathActive = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The paths are built from getWidth and getHeight, so they are dropped only when the
		// measured size changes and rebuilt on the next draw.
		if ( width != getMeasuredWidth() || height != getMeasuredHeight() ) {
			width = getMeasuredWidth();
			height = getMeasuredHeight();

			pathPassive = null;
			pathActive = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if ( field.params.contains("TDFieldOptionRoundCorners") == true ) {
			if ( pathPassive == null || pathActive == null )
				buildPaths();

			// onDraw runs before the children draw, so the row and label paint over the inside and
			// the stroke shows in the margins around them; edit mode switches to the thicker
			// active path and paint.
			canvas.drawPath(inEditMode ? pathActive : pathPassive, inEditMode ? borderPaintActive : borderPaintPassive);

			// The line at y = 0 marks this field's top edge while the field above is being edited.
			if ( highlightTopBorder )
				canvas.drawLine(0, 0, getWidth(), 0, borderPaintActive);
		}
	}

	/**
	 * Each path is inset by half its stroke width so the centred stroke stays inside the view: at
	 * density 2 the passive path is inset 1 px for a 2 px stroke and the active path 2 px for a 4
	 * px stroke.
	 */
	private void buildPaths() {
		if ( removeTopCorners && removeBotCorners ) {
			pathPassive = buildPathNoCorners(density / 2.0f);
			pathActive = buildPathNoCorners(density);
		} else if ( removeTopCorners ) {
			pathPassive = buildPathNoTopCorners(density / 2.0f);
			pathActive = buildPathNoTopCorners(density);
		} else if ( removeBotCorners ) {
			pathPassive = buildPathNoBotCorners(density / 2.0f);
			pathActive = buildPathNoBotCorners(density);
		} else {
			pathPassive = buildPath(density / 2.0f);
			pathActive = buildPath(density);
		}
	}

	/**
	 * Starts on the top edge and adds each corner as a 90° arc clockwise from the top right; arcTo
	 * joins each arc to the previous point with a straight side. Each corner box is cornerRadius
	 * wide, e.g. 16 px at density 2, which gives an 8 px radius.
	 */
	private Path buildPath(float inset) {
		Path path = new Path();
		path.moveTo(cornerRadius / 2, inset);

		path.arcTo(new RectF(getWidth() - inset - cornerRadius, inset, getWidth() - inset, inset + cornerRadius), 270.0f, 90.0f);
		path.arcTo(new RectF(getWidth() - inset - cornerRadius, getHeight() - inset - cornerRadius, getWidth() - inset, getHeight() - inset), 360.0f, 90.0f);
		path.arcTo(new RectF(inset, getHeight() - inset - cornerRadius, inset + cornerRadius, getHeight() - inset), 90.0f, 90.0f);
		path.arcTo(new RectF(inset, inset, inset + cornerRadius, inset + cornerRadius), 180.0f, 90.0f);

		return path;
	}

	/**
	 * Square top, rounded bottom, for a field stacked under another so their shared edge is
	 * straight.
	 */
	private Path buildPathNoTopCorners(float inset) {
		Path path = new Path();
		path.moveTo(inset, inset); // Top left
		path.lineTo(getWidth() - inset, inset); // Top right
		path.arcTo(new RectF(getWidth() - inset - cornerRadius, getHeight() - inset - cornerRadius, getWidth() - inset, getHeight() - inset), 360.0f, 90.0f);
		path.arcTo(new RectF(inset, getHeight() - inset - cornerRadius, inset + cornerRadius, getHeight() - inset), 90.0f, 90.0f);
		path.lineTo(inset, 0); // Top left

		return path;
	}

	/**
	 * Rounded top, square bottom, for a field that has another stacked under it.
	 */
	private Path buildPathNoBotCorners(float inset) {
		Path path = new Path();
		path.moveTo(cornerRadius / 2, inset); // Top left
		path.arcTo(new RectF(getWidth() - inset - cornerRadius, inset, getWidth() - inset, inset + cornerRadius), 270.0f, 90.0f); // Top right
		path.lineTo(getWidth() - inset, getHeight() - inset); // Bottom right
		path.lineTo(inset, getHeight() - inset); // Bottom left
		path.arcTo(new RectF(inset, inset, inset + cornerRadius, inset + cornerRadius), 180.0f, 90.0f);

		return path;
	}

	/**
	 * Plain rectangle for a field stacked between two others.
	 */
	private Path buildPathNoCorners(float inset) {
		Path path = new Path();
		path.moveTo(inset, inset); // Top left
		path.lineTo(getWidth() - inset, inset); // Top right
		path.lineTo(getWidth() - inset, getHeight() - inset); // Bottom right
		path.lineTo(inset, getHeight() - inset); // Bottom left
		path.close();

		return path;
	}

	/**
	 * The single place that writes text; typing, dropdown picks, the date wheels and setFieldValue
	 * all end here, so listeners and async validation see every change.
	 */
	private void setText(String aText) {
		text = aText;

		if ( itemChangedListener != null )
			itemChangedListener.onItemChanged();

		if ( hasAsyncValidation() == true && asyncValidationHandler != null ) {
			// Cleared first so a reply still in flight no longer matches and is ignored, and so
			// validateFieldIfNeeded sends the value again even if it equals the last one checked.
			asyncValidationValue = ""; // Clear value so we can decide if our async validation call is still valid when it returns.

			// An empty value cancels any pending check and hides the spinner without starting a
			// new request.
			if ( getFieldValue() == null || getFieldValue().isEmpty() ) {
				asyncValidationHandler.removeCallbacksAndMessages(null);
				stopLoadingOnly();
				return;
			}

			// Cancelling before posting restarts the 750 ms wait on every change, so a request
			// goes out only once the value has stayed unchanged for 750 ms.
			asyncValidationHandler.removeCallbacksAndMessages(null);
			asyncValidationHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					validateFieldIfNeeded();
				}
			}, 750);
		}
	}

	/**
	 * Returns the controller's zone name, or null when it is missing or empty.
	 */
	public String getTimeZone() {
		if ( controller.getTimeZone() != null && !controller.getTimeZone().isEmpty() )
			return controller.getTimeZone();

		return null;
	}

	/**************************************************************************************************/
	/* Begin date picker methods .                                                                    */
	/**************************************************************************************************/

	private void refreshDateDisplayText() {

		// The wheels exist only after the dialog has opened; before that the stored indices are
		// used, which setInitialValue may have set.
		if ( daySpinner != null ) {
			daySpinnerSelectedIndex = daySpinner.getValue();
		}

		String day;
		// Each wheel falls back to its first choice for -1 or an index past the end of its array,
		// so the text is always built from real entries.
		if (daySpinnerSelectedIndex == -1) {
			day = dayChoices[0];
		} else {
			try {
				day = dayChoices[daySpinnerSelectedIndex];
			} catch (ArrayIndexOutOfBoundsException e) {
				day = dayChoices[0];
			}
		}

		if ( hourSpinner != null ) {
			hourSpinnerSelectedIndex = hourSpinner.getValue();
		}

		String hour;
		if (hourSpinnerSelectedIndex == -1) {
			hour = hourChoices[0];
		} else {
			try {
				hour = hourChoices[hourSpinnerSelectedIndex];
			} catch (ArrayIndexOutOfBoundsException e) {
				hour = hourChoices[0];
			}
		}

		if ( minuteSpinner != null ) {
			minuteSpinnerSelectedIndex = minuteSpinner.getValue();
		}

		String minute;
		if (minuteSpinnerSelectedIndex == -1) {
			minute = minuteChoices[0];
		} else {
			try {
				minute = minuteChoices[minuteSpinnerSelectedIndex];
			} catch (ArrayIndexOutOfBoundsException e) {
				minute = minuteChoices[0];
			}
		}

		if ( amPmSpinner != null ) {
			amPmSpinnerSelectedIndex = amPmSpinner.getValue();
		}

		String ampm;
		if (amPmSpinnerSelectedIndex == -1) {
			ampm = amPmChoices[0];
		} else {
			try {
				ampm = amPmChoices[amPmSpinnerSelectedIndex];
			} catch (ArrayIndexOutOfBoundsException e) {
				ampm = amPmChoices[0];
			}
		}

		// In the next-available layout the first day is ASAP, which ignores the time wheels.
		// Otherwise, e.g. day 0, hour 8, minute 1 and am/pm 0 without next-available give "Today,
		// 9:15 AM".
		if (hasNextAvailable && day.equals(dayChoices[0])) {
			setText("As soon as possible");
		} else {
			setText(day + ", " + hour + ":" + minute + " " + ampm);
		}

		// The visible label always mirrors the stored value.
		datePickerTextView.setText(text);
	}

	/*
	 Showing the date picker text view as a text view and when the just select day/time select it show modal dialog.
	 */
	private void setDatePicker(LinearLayout aLayout) {
		// The next-available flag must be read before setDatePickerOptions, which sizes the arrays
		// from it.
		if ( field.params.contains("TDFieldOptionNextAvailable") == true)
			hasNextAvailable = true;

		// Read the picker limits from the action data.
		if ( field.action != null && field.action.data != null ) {
			// optInt and optString return 0 and "" for missing keys, so partial action data gives
			// a 0 bound, no delay or an empty dialog title rather than the defaults below.
			minHour = field.action.data.optInt("minHour");
			maxHour = field.action.data.optInt("maxHour");
			timeInterval = (float) field.action.data.optInt("schedule_delay");
			instructionString = field.action.data.optString("instruction_text");
		} else {
			// Defaults when there is no action data: hours 7 to 21 and a one-hour delay, with an
			// instruction text to match.
			minHour = 7;
			maxHour = 21;
			timeInterval = 1 * 3600; // 1 hour
			instructionString = (hasNextAvailable ? "ASAP visits are 24/7. " : "") + "Scheduled visits are available between 7AM and 9PM, today or tomorrow, but no earlier than 1 hour from now.";
		}

		Logger.TDLogI(this, "FormDatePicker, minHour: " + minHour + ", maxHour: " + maxHour + ", timeInterval: " + timeInterval);

		// Kept for setInitialValue; this method only shows the first-choice text.
		if ( !field.text.isEmpty() )
			initialValue = field.text;

		datePickerTextView = new FormTextLabelTextView(mainAct);
		datePickerTextView.setGravity(Gravity.CENTER_VERTICAL);

		// Must run before refreshDateDisplayText, which indexes the choice arrays.
		setDatePickerOptions();

		refreshDateDisplayText();

		datePickerTextView.setPadding(Math.round(12 * density), 0, 0, 0);
		// Tapping the text opens the wheel dialog through fieldClicker.
		datePickerTextView.setOnClickListener(fieldClicker);
		LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		params.weight = 1.0f;
		datePickerTextView.setLayoutParams(params);
		aLayout.addView(datePickerTextView);

		setLabelFor(datePickerTextView.getId());
	}

	/**
	 * The two layouts differ only by the leading ASAP or blank entries, so index math elsewhere
	 * adds one when hasNextAvailable is true.
	 */
	private void setDatePickerOptions() {
		if ( hasNextAvailable == true ) {
			dayChoices = new String[] { "ASAP", "Today", "Tomorrow" };
			hourChoices = new String[] { " ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12" };
			minuteChoices = new String[] { " ", "00", "15", "30", "45" };
			amPmChoices = new String[] { " ", "AM", "PM" };
		} else {
			dayChoices = new String[] { "Today", "Tomorrow" };
			hourChoices = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12" };
			minuteChoices = new String[] { "00", "15", "30", "45" };
			amPmChoices = new String[] { "AM", "PM" };
		}
	}

	public void setDropDownSelectedListener(DropDownSelectedListener listener) {
		dropDownSelectedListener = listener;
	}

	public void setItemChangedListener(ItemChangedListener listener) {
		itemChangedListener = listener;
	}

	/**
	 * Hidden until setLeftIconDrawable gives it an image; the dropdown listener retints it while
	 * the list is open.
	 */
	private void setLeftIcon(LinearLayout aLayout) {
		leftIcon = new ImageView(mainAct);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		leftIcon.setVisibility(View.GONE);
		leftIcon.setLayoutParams(params);
		leftIcon.setColorFilter(0xFF000000); // Default color is black
		aLayout.addView(leftIcon);

		setLabelFor(leftIcon.getId());

		leftIcon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	/**
	 * Takes the arrow out of the status box; the downArrow field keeps referring to it.
	 */
	public void removeDownArrow(){
		if (downArrow!=null) {
			statusContainer.removeView(downArrow);
		}
	}

	/**
	 * The status box itself becomes clickable for dropdown and date fields unless locked, so
	 * tapping the arrow area opens the list or the dialog.
	 */
	private void setDownArrow(FrameLayout aLayout) {
		downArrow = new ImageView(mainAct);
		FrameLayout.LayoutParams FL_Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		FL_Params.gravity = Gravity.CENTER_VERTICAL;
		FL_Params.leftMargin = Math.round(7.5f * density);
		downArrow.setLayoutParams(FL_Params);
		downArrow.setColorFilter(getResources().getColor(R.color.text_field_border));
		downArrow.setImageResource(R.drawable.icn_carrot_down);
		aLayout.addView(downArrow);

		setLabelFor(downArrow.getId());

		downArrow.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

		if ( field.params.contains("TDFieldOptionLocked") == false )
			aLayout.setOnClickListener(fieldClicker);
	}

	private OnClickListener fieldClicker = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Date-picker fields open the wheel dialog; the only other fields given this listener
			// are dropdown fields.
			if ( field.params.contains("TDFieldOptionDatePicker") == true ) {
				showDatePicker();
			} else {
				dropDown.performClick();
			}
		}
	};

	/**
	 * Only later calls to getAllowedDateTime see the new delay; the current wheel positions are
	 * not recomputed.
	 */
	public void setTimeInterval(float time) {
		timeInterval = time;
	}

	/**
	 * Turns initialValue, or the current time when there is none, into the four wheel positions
	 * and refreshes the text.
	 */
	public void setInitialValue() {
		if ( initialValue != null && !initialValue.isEmpty() ) {
			// "As soon as possible" keeps the current positions, which in the next-available
			// layout start on ASAP.
			if ( !initialValue.equals("As soon as possible") ) {
				try {
					DateTime initialDate = Misc.dateFromRawFormat(initialValue);

					DateTimeZone dtz;
					// A null zone name gives the default zone in Joda-Time, and an unknown one
					// throws, which also falls back to the default zone.
					try {
						dtz = DateTimeZone.forID(controller.getTimeZone());
					} catch (Exception e) {
						dtz = DateTimeZone.getDefault();
					}

					DateTime dt = initialDate.withZone(dtz);

					// The day index is the number of calendar days from today, shifted by one for
					// the ASAP slot. Day 101 against today 100 gives 1, or 2 with ASAP, which is
					// "Tomorrow" in both arrays.
					DateTime today = new DateTime(System.currentTimeMillis());

					// The ASAP slot takes the first day index when it is offered.
					int dayIndex = Days.daysBetween(today.toLocalDate(), dt.toLocalDate()).getDays() + (hasNextAvailable ? 1 : 0);

					// Whole hours select "00"; other minutes are looked up by value, e.g. 30 gives
					// "30". A minute off the quarter-hour grid gives -1, which
					// refreshDateDisplayText shows as the first choice.
					int minIndex = getIndexOfArrayObject("00", minuteChoices);
					if ( dt.getMinuteOfHour() != 0 )
						minIndex = getIndexOfArrayObject(dt.getMinuteOfHour(), minuteChoices);

					// 24-hour to 12-hour: 0 becomes 12 AM, 12 stays 12 PM and 15 becomes 3 PM.
					int hour = dt.getHourOfDay();
					String amPm = (hour < 12) ? "AM" : "PM";
					hour = hour % 12;
					if ( hour == 0 )
						hour = 12;

					int hourIndex = getIndexOfArrayObject(hour, hourChoices);
					int ampmIndex = getIndexOfArrayObject(amPm, amPmChoices);

					daySpinnerSelectedIndex = dayIndex;
					hourSpinnerSelectedIndex = hourIndex;
					minuteSpinnerSelectedIndex = minIndex;
					amPmSpinnerSelectedIndex = ampmIndex;
				} catch (Exception e) {
					// Keep the current selection.
				}
			}

			// Runs for a parsed date and for ASAP alike, so the text always reflects the stored
			// positions.
			refreshDateDisplayText();
		} else if ( hasNextAvailable ) {
			// With next-available and no initial value the positions stay as they are, -1 at
			// first, so the text starts on ASAP.
			refreshDateDisplayText();
		} else {
			// Without an initial value the default is the earliest bookable time: now plus the
			// delay, in the controller's zone.
			DateTime allowed_date = getAllowedDateTime(new DateTime(System.currentTimeMillis()));

			int hourOfDay = allowed_date.getHourOfDay();
			int minute = allowed_date.getMinuteOfHour();

			// Never earlier than the first schedulable hour.
			if ( hourOfDay < minHour ) {
				// Before opening time, e.g. 05:40 with minHour 7, the default becomes 7:00.
				hourOfDay = minHour;
				minute = 0;
			}

			// AM below 12 and PM from 12 on, then to the 12-hour clock as in the branch above.
			String amPm = (hourOfDay >= 12) ? "PM" : "AM";
			int hour = hourOfDay % 12;
			if ( hour == 0 )
				hour = 12;

			int hourIndex = getIndexOfArrayObject(hour, hourChoices);

			// Round up to the next quarter hour slot.
			int minIndex = (int) Math.ceil(minute / 15.0f);

			// In this layout AM is index 0 and PM index 1.
			int ampmIndex = 0;
			if ( amPm.equals("AM") == false )
				ampmIndex = 1;

			// Latest schedulable hour of the day.
			String maxAmPm = (maxHour >= 12) ? "PM" : "AM";
			// The last bookable hour in 12-hour form, e.g. 21 gives 9 PM.
			int maxHour12 = maxHour % 12;

			if ( maxHour12 == 0 )
				maxHour12 = 12;

			int maxHourIndex = getIndexOfArrayObject(maxHour12, hourChoices);

			int maxAmPmIndex = 0;
			if ( maxAmPm.equals("AM") == false )
				maxAmPmIndex = 1;

			// Not enough time left today: use the first slot tomorrow.
			if ( maxAmPmIndex == ampmIndex && hour != 12 && ((hourIndex == maxHourIndex && minute != 0) || maxHourIndex < hourIndex) ) {
				// e.g. with maxHour 21 and an earliest time of 22:10, the PM hour "10" sits after
				// "9", so the default moves to tomorrow at minHour, here 7 AM with minute "00".
				String minAmPm = (minHour < 12) ? "AM" : "PM";
				int minHour12 = minHour % 12;

				if ( minHour12 == 0 )
					minHour12 = 12;

				daySpinnerSelectedIndex = getIndexOfArrayObject("Tomorrow", dayChoices);
				hourIndex = getIndexOfArrayObject(minHour12, hourChoices);

				ampmIndex = 0;
				if ( minAmPm.equals("AM") == false )
					ampmIndex = 1;

				minute = 0;
				minIndex = 0;
			}   // We can't make it within one day.

			// From :45 on, the earliest slot is the next full hour.
			if ( minute >= 45 ) {
				// e.g. 10:50 AM moves to 11:00 AM, 11:50 AM moves to 12:00 PM, and 11:50 PM moves
				// to 12:00 AM with the day set to tomorrow.
				hourIndex++;

				// Past the end of the hour wheel the hour wraps from 12 to 1, e.g. 12:50 PM
				// becomes 1:00 PM.
				if ( hourIndex == hourChoices.length )
					hourIndex = getIndexOfArrayObject(1, hourChoices);

				if ( hour == 11 ) {
					if ( amPm.equals("AM") == false ) {
						ampmIndex = 0;
						daySpinnerSelectedIndex = getIndexOfArrayObject("Tomorrow", dayChoices);
					} else {
						ampmIndex = 1;
					}
				}

				minIndex = 0;
			}

			// Stored only; the wheels pick these up when showDatePicker opens the dialog.
			hourSpinnerSelectedIndex = hourIndex;
			minuteSpinnerSelectedIndex = minIndex;
			amPmSpinnerSelectedIndex = ampmIndex;

			refreshDateDisplayText();
		}   // Next Available = false
	}

	/**
	 * Converts to the controller's zone when it names a valid one, otherwise keeps the given zone,
	 * then adds the delay truncated to whole seconds, e.g. 14:20 plus 3600 s gives 15:20.
	 */
	private DateTime getAllowedDateTime(DateTime dateTime) {
		DateTime retValue = dateTime;
		DateTimeZone dtz = null;

		String timeZone = controller.getTimeZone();
		if ( timeZone != null ) {
			try {
				dtz = DateTimeZone.forID(timeZone);
			} catch (Exception e) {
				// Nothing to do.
			}

			if ( dtz != null )
				retValue = retValue.withZone(dtz);
		}

		// Push the time forward by the scheduling delay.
		retValue = retValue.plusSeconds((int) timeInterval);

		return retValue;
	}

	// Keeps the wheels within the allowed scheduling window after a wheel changed.
	private void dateWasSelected() {
		// Runs after every wheel change and pushes the wheels forward to the earliest allowed slot
		// for the chosen day, working in wheel positions that include the leading blank slot when
		// next-available is on. Choosing ASAP moves each time wheel to its blank slot.
		if ( hasNextAvailable && daySpinner.getValue() == 0 ) {
			// ASAP clears the time wheels.
			if ( hourSpinner.getValue() != 0 ) hourSpinner.setPosition(0);
			if ( minuteSpinner.getValue() != 0 ) minuteSpinner.setPosition(0);
			if ( amPmSpinner.getValue() != 0 ) amPmSpinner.setPosition(0);
		} else {
			int hourOfDay;
			int minuteOfHour;
			int day;

			// Day position 1 with next-available, or 0 without, is Today.
			if ( (hasNextAvailable && daySpinner.getValue() == 1) || (!hasNextAvailable && daySpinner.getValue() == 0) ) {
				// Today: the earliest slot is now plus the scheduling delay.
				DateTime today = new DateTime(System.currentTimeMillis());
				DateTime allowedDate = getAllowedDateTime(today);

				// Taken from now plus the delay; if that lands on another day of the week, e.g.
				// 23:30 plus one hour, the day floor becomes Tomorrow.
				hourOfDay = allowedDate.getHourOfDay();
				minuteOfHour = allowedDate.getMinuteOfHour();

				// Never earlier than the first schedulable hour.
				if ( hourOfDay < minHour ) {
					hourOfDay = minHour;
					minuteOfHour = 0;
				}

				// The delay may push the earliest slot into tomorrow.
				if ( allowedDate.getDayOfWeek() != today.getDayOfWeek() )
					day = getIndexOfArrayObject("Tomorrow", dayChoices);
				else
					day = 0;
			} else {
				// Tomorrow starts at minHour with minute 0, and its day floor is 0 so the chosen
				// day is kept.
				if ( (hasNextAvailable && daySpinner.getValue() == 2) || (!hasNextAvailable && daySpinner.getValue() == 1) ) {
					// Tomorrow starts at the first schedulable hour.
					hourOfDay = minHour;
				} else {
					hourOfDay = 0;
				}

				day = 0;
				minuteOfHour = 0;
			}

			// The floor hour in 12-hour form, then its position on the hour wheel.
			String amPm = (hourOfDay >= 12) ? "PM" : "AM";
			int hour = hourOfDay % 12;

			if ( hour == 0 )
				hour = 12;

			// Hour positions come from the real array, so they already include the blank slot when
			// it is present.
			int hourIndex = getIndexOfArrayObject(hour, hourChoices);

			// Round up to the next quarter hour slot.
			int minuteIndex = (int) Math.ceil(minuteOfHour / 15.0f);

			// Minute and am/pm floors here are still in the layout without blanks; one is added
			// further down before they are compared with wheel positions.
			int amPmIndex = 0;
			if ( amPm.equals("AM") == false )
				amPmIndex = 1;

			// Latest schedulable hour of the day.
			String maxAmPm = (maxHour >= 12) ? "PM" : "AM";
			// The last bookable hour as a position on the hour wheel, e.g. 21 gives the position
			// of "9".
			int maxHour12 = maxHour % 12;

			if ( maxHour12 == 0 )
				maxHour12 = 12;

			int maxHourIndex = getIndexOfArrayObject(maxHour12, hourChoices);

			// maxAmPmIndex is compared with am/pm wheel positions, which is why it gains one for
			// the blank slot just below.
			int maxAmPmIndex = 0;
			if ( maxAmPm.equals("AM") == false )
				maxAmPmIndex = 1;

			// If hasNextAvailable, add one to the maxAmPmIndex as well.
			if ( hasNextAvailable )
				maxAmPmIndex++;

			// From :45 on, the earliest slot is the next full hour.
			if ( minuteOfHour >= 45 ) {
				// As in setInitialValue, from minute 45 on the floor becomes the next full hour.
				hourIndex++;

				if ( hourIndex == hourChoices.length )
					hourIndex = getIndexOfArrayObject(1, hourChoices);

				// At 11:45 AM or later the floor becomes 12 PM; at 11:45 PM or later the day wheel
				// moves to Tomorrow and the floor becomes minHour, treated as AM.
				if ( hour == 11 ) {
					// Rolling past 11 moves to noon or to the next day.
					if ( amPm.equals("AM") ) {
						amPm = "PM";
						hourOfDay = 12;
					} else {
						daySpinner.setPosition(getIndexOfArrayObject("Tomorrow", dayChoices));
						hourOfDay = minHour;

						if ( hourOfDay > 0 ) {
							amPm = "AM";
						} else {
							amPm = "AM";
							hourOfDay = 0;
						}
					}   // not AM

					hour = hourOfDay % 12;
					if ( hour == 0 )
						hour = 12;

					hourIndex = getIndexOfArrayObject(hour, hourChoices);
					minuteIndex = 0;

					amPmIndex = 0;
					if ( amPm.equals("AM") == false )
						amPmIndex = 1;

					minuteOfHour = 0;
				} else {
					minuteIndex = 0;
				}
			}   // rounding up the minute slot

			// Choosing PM while the earliest slot is AM lifts the hour and minute limits.
			if ( amPmSpinner.getValue() == (hasNextAvailable ? 2 : 1) && amPmIndex == 0 ) {
				// The first real hour is position 1 with the blank slot and 0 without it.
				hourIndex = hasNextAvailable ? 1 : 0;
				minuteIndex = 0;
			}

			// The 12 entry is last on the hour wheel, so a floor of 12 would make every other hour
			// look earlier. When the floor is midnight with the am/pm wheel on AM, or noon with it
			// on PM, the hours after 12 in that half are later, so the hour floor drops to the
			// first real hour. The all-blank ASAP state is left alone.
			if ( hour == 12 ) {
				if ( hourSpinner.getValue() != 0 || minuteSpinner.getValue() != 0 || amPmSpinner.getValue() != 0 || !hasNextAvailable ) {
					if ( hourOfDay == 0 ) {
						if ( amPmSpinner.getValue() != getIndexOfArrayObject("PM", amPmChoices) )
							hourIndex = hasNextAvailable ? 1 : 0;
					} else if ( hourOfDay == 12 && amPmSpinner.getValue() != getIndexOfArrayObject("AM", amPmChoices) ) {
						hourIndex = hasNextAvailable ? 1 : 0;
					}
				}

				// The minute floor is kept only when the hour wheel is on 12 itself, when all
				// wheels sit on their blank slots, or when the floor is PM while the am/pm wheel
				// shows AM.
				if ( hourSpinner.getValue() != getIndexOfArrayObject(12, hourChoices) &&
					 (hourSpinner.getValue() != 0 || minuteSpinner.getValue() != 0 || amPmSpinner.getValue() != 0 || !hasNextAvailable) &&
					 (!amPm.equals("PM") || amPmSpinner.getValue() != getIndexOfArrayObject("AM", amPmChoices)) )
					minuteIndex = 0;
			} else if ( hourSpinner.getValue() > hourIndex ) {
				// A later hour allows any minute.
				minuteIndex = 0;
			}

			// Converts the floors to wheel positions, e.g. a minute floor of 2 ("30") is position
			// 3 when the blank slot is present.
			int minMinuteIndex = minuteIndex + (hasNextAvailable ? 1 : 0);
			int minAmPmIndex = amPmIndex + (hasNextAvailable ? 1 : 0);

			// Not enough time left today: jump to the first slot tomorrow.
			if ( maxAmPmIndex == minAmPmIndex && hour != 12 && ((hourIndex == maxHourIndex && minuteOfHour != 0) || maxHourIndex < hourIndex) ) {
				// e.g. maxHour 21 and a floor of 21:15 are in the same half of day, at the last
				// hour with minutes past zero, so all four wheels jump to tomorrow at minHour with
				// minute "00" and the method returns after refreshing.
				String minAmPm = (minHour < 12) ? "AM" : "PM";
				int minHour12 = minHour % 12;

				if ( minHour12 == 0 )
					minHour12 = 12;

				daySpinner.setPosition(getIndexOfArrayObject("Tomorrow", dayChoices));
				hourSpinner.setPosition(getIndexOfArrayObject(minHour12, hourChoices));
				minuteSpinner.setPosition(hasNextAvailable ? 1 : 0);
				amPmSpinner.setPosition((minAmPm.equals("AM") ? 0 : 1) + (hasNextAvailable ? 1 : 0));

				refreshDateDisplayText();
				return;
			}

			// An hour below the floor snaps up to it with minute "00", and the minute floor below
			// may raise the minute further.
			if ( hourSpinner.getValue() < hourIndex ) {
				hourSpinner.setPosition(hourIndex);
				minuteSpinner.setPosition(hasNextAvailable ? 1 : 0);
			} else if ( hourSpinner.getValue() == hourChoices.length - 1 ) {
				// The 12 slot is selected.
				if ( amPm.equals("AM") ) {
					// With 12 chosen and a morning floor other than midnight, 12 AM comes before
					// the floor, so the am/pm wheel moves from AM to PM. With a PM floor after
					// 12:00, the hour wheel moves to the last bookable hour.
					if ( (hourOfDay != 0 || minuteOfHour >= 45) && amPmSpinner.getValue() == getIndexOfArrayObject("AM", amPmChoices) )
						amPmSpinner.setPosition(getIndexOfArrayObject("PM", amPmChoices));
				} else if ( amPm.equals("PM") && (hourOfDay != 12 || minuteOfHour >= 45) ) {
					hourSpinner.setPosition(maxHourIndex);
					minuteSpinner.setPosition(hasNextAvailable ? 1 : 0);
				}
			} else if ( hourSpinner.getValue() >= maxHourIndex && amPmSpinner.getValue() == maxAmPmIndex ) {
				// Never later than the last schedulable hour.
				hourSpinner.setPosition(maxHourIndex);
				minuteSpinner.setPosition(hasNextAvailable ? 1 : 0);
			}   // On the maxHour Slot

			// Enforce the min minute slot value.
			if ( minuteSpinner.getValue() < minMinuteIndex )
				minuteSpinner.setPosition(minMinuteIndex);

			// Enforce the min am/pm value.
			if ( amPmSpinner.getValue() < minAmPmIndex )
				amPmSpinner.setPosition(minAmPmIndex);

			// Enforce the min day value.
			if ( daySpinner.getValue() < day )
				daySpinner.setPosition(day);
		}

		// Every path except the jump to tomorrow ends at this refresh, so the text follows the
		// wheels after each change.
		refreshDateDisplayText();
	}

	private void showDatePicker() {
		// A new dialog each time; wheel positions are restored from the stored indices at the end.
		final Dialog dialog = new Dialog(mainAct, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		dialog.setContentView(R.layout.gardafen_time_picker);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// This announces the dialog for accessibility.
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Half a second after the dialog shows, an accessibility event is sent
						// from its title view.
						dialog.findViewById(R.id.datepicker_title).sendAccessibilityEvent(8);
					}
				}, 500);
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Announce the controller header for accessibility.
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Half a second after the dialog closes, the controller announces its
						// header.
						controller.announceHeaderForAccessibility();
					}
				}, 500);
			}
		});

		dialog.show();

		// OK only dismisses: each wheel change has already updated text through dateWasSelected
		// and refreshDateDisplayText.
		datePickerOkButton = (TextView) dialog.findViewById(R.id.dialog_ok);
		datePickerOkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		datePickerTitle = (TextView) dialog.findViewById(R.id.datepicker_title);
		datePickerTitle.setText(instructionString);

		daySpinner = (ObservableNumberPicker) dialog.findViewById(R.id.datepicker_day);
		Misc.setNumberPickerDividerColor(daySpinner, 0xFFE5E5E5);
		// Each wheel spans its own choices with no wrap-around, and blocking descendant focus
		// keeps the wheel's child views from taking focus.
		daySpinner.setMinValue(0);
		daySpinner.setDisplayedValues(dayChoices);
		daySpinner.setMaxValue(dayChoices.length - 1);
		daySpinner.setWrapSelectorWheel(false);
		daySpinner.setDescendantFocusability(ObservableNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// Every wheel runs the same clamping after a change, whichever wheel moved.
		daySpinner.setOnNumberPickerActionListener(new ObservableNumberPicker.NumberPickerActionListener() {
			@Override
			public void onValueSelected() {
				dateWasSelected();
			}
		});

		// Positions are restored only when set, so a fresh field opens on the first choices.
		if ( daySpinnerSelectedIndex != -1 )
			daySpinner.setPosition(daySpinnerSelectedIndex);

		hourSpinner = (ObservableNumberPicker) dialog.findViewById(R.id.datepicker_hour);
		Misc.setNumberPickerDividerColor(hourSpinner, 0xFFE5E5E5);
		hourSpinner.setMinValue(0);
		hourSpinner.setMaxValue(hourChoices.length - 1);
		hourSpinner.setDisplayedValues(hourChoices);
		hourSpinner.setWrapSelectorWheel(false);
		hourSpinner.setDescendantFocusability(ObservableNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		hourSpinner.setOnNumberPickerActionListener(new ObservableNumberPicker.NumberPickerActionListener() {
			@Override
			public void onValueSelected() {
				dateWasSelected();
			}
		});

		if ( hourSpinnerSelectedIndex != -1 )
			hourSpinner.setPosition(hourSpinnerSelectedIndex);

		minuteSpinner = (ObservableNumberPicker) dialog.findViewById(R.id.datepicker_minute);
		Misc.setNumberPickerDividerColor(minuteSpinner, 0xFFE5E5E5);
		minuteSpinner.setMinValue(0);
		minuteSpinner.setMaxValue(minuteChoices.length - 1);
		minuteSpinner.setDisplayedValues(minuteChoices);
		minuteSpinner.setWrapSelectorWheel(false);
		minuteSpinner.setDescendantFocusability(ObservableNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		minuteSpinner.setOnNumberPickerActionListener(new ObservableNumberPicker.NumberPickerActionListener() {
			@Override
			public void onValueSelected() {
				dateWasSelected();
			}
		});

		if ( minuteSpinnerSelectedIndex != -1 )
			minuteSpinner.setPosition(minuteSpinnerSelectedIndex);

		amPmSpinner = (ObservableNumberPicker) dialog.findViewById(R.id.datepicker_amPm);
		Misc.setNumberPickerDividerColor(amPmSpinner, 0xFFE5E5E5);
		amPmSpinner.setMinValue(0);
		amPmSpinner.setMaxValue(amPmChoices.length - 1);
		amPmSpinner.setDisplayedValues(amPmChoices);
		amPmSpinner.setWrapSelectorWheel(false);
		amPmSpinner.setDescendantFocusability(ObservableNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		amPmSpinner.setOnNumberPickerActionListener(new ObservableNumberPicker.NumberPickerActionListener() {
			@Override
			public void onValueSelected() {
				dateWasSelected();
			}
		});

		if ( amPmSpinnerSelectedIndex != -1 )
			amPmSpinner.setPosition(amPmSpinnerSelectedIndex);
	}

	/**
	 * Returns the first entry whose Misc.parseInt value equals number, or -1; e.g. 9 in the hour
	 * array without a blank slot gives 8.
	 */
	private int getIndexOfArrayObject(int number, String[] array) {
		int retValue = -1;

		for (int i = 0; i < array.length; i++) {
			if ( Misc.parseInt(array[i]) == number ) {
				retValue = i;
				break;
			}
		}   // iterating through the array

		return retValue;
	}

	/**
	 * Exact string match that skips null entries; -1 when absent, e.g. "Tomorrow" gives 1, or 2 in
	 * the next-available layout.
	 */
	private int getIndexOfArrayObject(String string, String[] array) {
		int retValue = -1;

		for (int i = 0; i < array.length; i++) {
			if ( array[i] != null && array[i].equals(string) ) {
				retValue = i;
				break;
			}
		}   // iterating through the array

		return retValue;
	}

	/**************************************************************************************************/
	/* End date picker methods .                                                                      */
	/**************************************************************************************************/

	/**************************************************************************************************/
	/* Begin dropDown methods                                                                         */
	/**************************************************************************************************/

	private void setDropdownSelector(LinearLayout mainLayout) {
		// Builds the item list and picks the initial option, then creates the spinner and its
		// listeners.
		boolean setSelected = false;

		// Add the option texts to the items and select the option marked as selected.
		for (int i = 0; i < field.options.size(); i++) {
			FieldOption option = field.options.get(i);
			dropDownItems.add(option.text);

			// A later option with selected set overrides an earlier one, so the last flagged
			// option wins.
			if ( option.selected ) {
				selectedOption = i;
				setText(option.text);
				setSelected = true;
			}
		}

		// A single option is chosen whenever its text is non-empty, and with several options and
		// none flagged the first is chosen, so a multi-option dropdown always starts with a
		// selection.
		if ( field.options.size() == 1 ) {
			FieldOption option = field.options.get(0);

			if ( !option.text.isEmpty() ) {
				selectedOption = 0;
				setText(option.text);
			}
		} else if ( field.options.size() > 1 ) {
			if ( setSelected == false ) {
				selectedOption = 0;
				setText(field.options.get(0).text);
			}
		}   // Only one option

		dropDown = new ObservableSpinner(mainAct, Spinner.MODE_DROPDOWN, field);
		
		// Autofill importance exists from API 26 on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			dropDown.setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
		}

		if ( field.params.contains("TDFieldOptionLocked") == true ) {
			dropDown.setBackgroundColor(0xFFFFFFFF);
		} else {
			dropDown.setBackgroundColor(0x0);
		}

		dropDown.setSpinnerEventsListener(new ObservableSpinner.OnSpinnerEventsListener() {
			@Override
			public void onSpinnerOpened() {
				// Opening tints the separators, arrow and left icon with the field colour, clears
				// the error dot, hides the keyboard and announces the list.
				int color = getColor();
				topLine.setBackgroundColor(color);
				bottomLine.setBackgroundColor(color);

				// Make the error go away
				if ( errorView.getVisibility() == View.VISIBLE ) {
					errorView.setVisibility(View.GONE);
					downArrow.setVisibility(View.VISIBLE);
				}

				downArrow.setColorFilter(color);
				leftIcon.setColorFilter(color);

				Misc.hideSoftKeyboard(mainAct);

				dropDown.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				dropDown.announceForAccessibility("Dropdown Open");

			}
			@Override
			public void onSpinnerClosed() {
				// Closing restores the border colours and the black icon, then after 100 ms
				// announces whether text holds a selection.
				int currentColor = getResources().getColor(R.color.text_field_border);
				topLine.setBackgroundColor(currentColor);
				bottomLine.setBackgroundColor(currentColor);
				downArrow.setColorFilter(currentColor);
				leftIcon.setColorFilter(0xFF000000);

				mainAct.getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {

				if (text.isEmpty()){
					dropDown.announceForAccessibility("Nothing selected. Dropdown Closed.");
				}else{
					dropDown.announceForAccessibility("Option selected. Dropdown Closed.");
				}

					}
				}, 100);
			}
		});

		LayoutParams spinnerParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		spinnerParams.weight = 1;
		dropDown.setLayoutParams(spinnerParams);

		// The adapter is built over dropDownItems, in option order, with separate layouts for the
		// closed view and the open list.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainAct, R.layout.gardafen_spinner_item, dropDownItems);
		adapter.setDropDownViewResource(R.layout.gardafen_spinner_dropdown_item);

		dropDown.setAdapter(adapter);

		// The initial pick is applied before the selection listener is attached.
		if ( selectedOption != -1 )
			dropDown.setSelection(selectedOption);

		if ( field.options.size() > 0 ) {
			dropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// position indexes both dropDownItems and field.options because both were
					// filled in the same order.
					selectedOption = position;
					// setTextValue stores the text and keeps the spinner on the matching item; the
					// listener and the controller are told afterwards.
					String selection = dropDownItems.get(position);
					setTextValue(selection);

					if ( dropDownSelectedListener != null )
					    dropDownSelectedListener.onItemSelected(position);

					// Notify the view controller
					if ( controller != null )
						controller.dropDownItemSelected(thisFormTextFieldContainer, selection);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}

		// Locked dropdowns stay visible but cannot be opened.
		if ( field.params.contains("TDFieldOptionLocked") == true ) {
			dropDown.setEnabled(false);
		}

		mainLayout.addView(dropDown);
		if ( labelView != null ) {
			labelView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		}

		if ( dropDown != null )
			dropDown.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

		// For these two field names, tapping the container opens the list, but only while TalkBack
		// is on.
		if(field.name.equalsIgnoreCase("alternative_to_gardafen") || field.name.equalsIgnoreCase("caseType")){
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(ApiInstance.isTalkbackEnabled()) {
						dropDown.performClick();
					}
				}
			});
		}

		// Left padding of 10 dp, e.g. 20 px at density 2.
		dropDown.setPadding(Math.round(10 * density), 0,0,0);
	}
	/**************************************************************************************************/
	/* End dropDown methods                                                                           */
	/**************************************************************************************************/

	public boolean isEditable() {
		// True only when an input widget exists and the field is neither ignored nor locked;
		// date-picker fields have none of these widgets and report false.
		boolean retValue = false;

		if ( (dropDown != null || editTextView != null || autoCompleteEditTextView != null) && field != null ) {
			if ( field.params.contains("TDFieldOptionIgnore") == false && field.params.contains("TDFieldOptionLocked") == false )
				retValue = true;
		}

		return retValue;
	}

	private void setEditTextView(LinearLayout aLayout, FrameLayout statusLayout) {
		// Shared by the plain, calendar and time-picker branches; the flags below pick hint, input
		// type and formatting.
		editTextView = new FormTextFieldEditText(mainAct, controller, this);
		editTextView.setHint(field.placeholder);

		if ( field.params.contains("TDFieldOptionCalendarPicker") == true || field.params.contains("TDFieldOptionTimePicker") == true )
			editTextView.setHintTextColor(ColorUtils.colorForColorString(mainAct, "gray"));

		// The cursor stays hidden until setInEditMode shows it.
		editTextView.setCursorVisible(false);
		editTextView.setSingleLine(true);

		if ( field.params.contains("TDFieldOptionRoundCorners") == true || field.params.contains("TDFieldOptionLocked") == true ) {
			editTextView.setBackgroundColor(0xFFFFFFFF);
		} else {
			editTextView.setBackgroundColor(getResources().getColor(R.color.text_field_background));
		}

		// The watcher is not attached yet, so these writes skip formatting; a nine-digit zip such
		// as 123456789 is shown as 12345-6789 directly.
		if ( field.params.contains("TDFieldOptionCapitalizeCharacters") == true ) {
			editTextView.setText(field.text.toUpperCase());
		} else if ( field.params.contains("TDFieldOptionZipCode") == true ) {
			if ( field.text.length() == 9 )
				editTextView.setText(field.text.substring(0, 5) + "-" + field.text.substring(5));
			else
				editTextView.setText(field.text);
		} else {
			editTextView.setText(field.text);
		}

		// Plain text with no suggestions; a flag-specific input type below replaces it when one
		// matches.
		if ( field.params.contains("TDFieldOptionAutoCorrectNone") == true )
			editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// Stores field.text as given, which can differ from the uppercased or hyphenated form
		// shown in the view.
		setText(field.text);

		LayoutParams editParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		editParams.weight = 1.0f;
		editTextView.setLayoutParams(editParams);
		int totalPadding = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_padding);

		if ( field.params.contains("TDFieldOptionRoundCorners") == true ) {
			int leftPadding = Math.round(2 * density);
			editTextView.setPadding(leftPadding, 0, totalPadding, 0);
		} else {
			editTextView.setPadding(totalPadding, 0, totalPadding, 0);
		}

		// Locked fields get no watcher or listeners, so typing never reaches text.
		if ( isLocked ) {
			// No change.
			editTextView.setActivated(false);
		} else {
			editTextView.addTextChangedListener(textWatcher);
			editTextViewTextWatcher = textWatcher;
			// Touches go to the container's own onTouchEvent; a finger lifted while the edit text
			// has focus enters edit mode.
			editTextView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if ( field != null && field.params.contains("TDFieldOptionLocked") == true )
						return false;

					boolean onTouchEvent = FormTextFieldContainer.this.onTouchEvent(event);

					if (event.getAction() == MotionEvent.ACTION_UP && editTextView.hasFocus()) {
						setInEditMode();
					}

					return onTouchEvent;
				}
			});

			// Losing focus and the edit text's own deactivation both reset the visuals and, for
			// async fields, send the value for checking.
			editTextView.setOnDeactivatedListener(new FormTextFieldEditText.DeactivationListener() {
				@Override
				public void onDeactivate() {
					resetEditTextView();

					if ( hasAsyncValidation() == true )
						validateFieldIfNeeded();
				}
			});

			editTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if ( !hasFocus ) {
						resetEditTextView();

						if ( hasAsyncValidation() )
							validateFieldIfNeeded();
					} else {
						setInEditMode();
					}
				}
			});

			// Only the first matching flag sets an input type; the month, year and date-of-birth
			// hints replace the placeholder.
			if ( field.params.contains("TDFieldOptionDateOfBirth") == true ) {
				editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
				editTextView.setHint("MM/DD/YYYY");
			} else if ( field.params.contains("TDFieldOptionPassword") == true ) {
				editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else if ( field.params.contains("TDFieldOptionEmail") == true ) {
				editTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			} else if ( field.params.contains("TDFieldOptionPhoneNumber") == true ) {
				editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
				// The hint text is "(000) 000-"; the spans over positions 1 to 3 and 6 to 8 colour
				// the zeros like the background, so only the brackets, space and dash show.
				String phoneMask = "(000) 000-";
				SpannableStringBuilder ssb = new SpannableStringBuilder(phoneMask);
				ssb.setSpan(new ForegroundColorSpan(textFieldBackgroundColor), 1, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new ForegroundColorSpan(textFieldBackgroundColor), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				editTextView.setHint(ssb);
			} else if ( field.params.contains("TDFieldOptionZipCode") == true ) {
				editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
			} else if ( field.params.contains("TDFieldOptionMonth") == true ) {
				editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
				editTextView.setHint("MM");
			} else if ( field.params.contains("TDFieldOptionYear") == true ) {
				editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
				editTextView.setHint("YYYY");
			} else if ( field.params.contains("TDFieldOptionCreditCard") == true ) {
				// Card numbers get a number keyboard and a hidden card-logo box in the status
				// area.
				editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);

				// Create the box to the right that will display the card type
				setCreditCardView();
			} else if ( field.params.contains("TDFieldOptionNumber") == true ) {
				editTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
		}

		// Added after the left icon so it fills the row between that icon and the status box.
		aLayout.addView(editTextView);

		editTextView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

	}

	private void validateFieldIfNeeded() {
		// Skips empty values and any value equal to the one already sent, so repeated triggers do
		// not resend it.
		String val = getFieldValue();

		// Should we validate the field value?
		if ( val != null && val.isEmpty() == false && asyncValidationValue.equals(val) == false )
			validateFieldAsync(val);
	}

	/**
	 * True only for a non-null field with the async-validation flag.
	 */
	public boolean hasAsyncValidation() {
		return field != null && field.params.contains("TDFieldOptionAsyncValidation");
	}

	private void validateFieldAsync(final String value) {
		// Runs on the UI thread: hides the done icon and shows the spinner before the background
		// work starts.
		iconDone.setVisibility(View.GONE);
		startLoading();
		// Numbers this request; its reply is kept only if no later request has been started.
		final long taskId = ++asyncValidationCount;

		// Let's keep track of what we are validating in case things are taking so long, we need to toss old results.
		asyncValidationValue = value;

		// The listener learns the id and value before the request goes out.
		if ( asyncValidationListener != null )
			asyncValidationListener.onValidationStarted(taskId, value);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Build the validation request.
				HashMap<String, Object> params = new HashMap<String, Object>();
				// Request body: field name, value and type, plus the screen name, the logged-in
				// member id and a member id from the controller's request when present; entries
				// from the action data are merged in last.
				params.put("field_name", field.name);
				params.put("value", value);
				params.put("type", field.type);

				if ( field.screen != null )
					params.put("screen_name", field.screen.name);

				User user = ApiInstance.currentUser;
				if ( user != null )
					params.put("logged_in_member_id", user.getMemberID());

				if ( controller != null && controller.urlRequest.params.containsKey("member_id") ) {
					params.put("member_id", controller.urlRequest.params.get("member_id"));
				}

				if ( field.action != null && field.action.data != null )
					Misc.addEntriesFromJson(params, field.action.data);

				// A url action overrides the default endpoint.
				String apiEndpoint = "/field_validation";
				// A url action replaces the default endpoint with its value.
				if ( field.action != null && field.action.type.equals("url") )
					apiEndpoint = field.action.value;

				// Call the validation endpoint.
				Pair<Boolean, JSONObject> response = ApiInstance.gardafenAPI.makeApiCall(GardafenAPI.HTTPMethod.POST, apiEndpoint, params, false);

				// Let's see if we should wait around for the answer or we already know we are on another screen.
				if ( controller != null && controller.navigationController != null ) {
					// We need to see if the current view controller is the one that kicked off request, if it's not it's not worth evaluating the response.
					if ( controller.navigationController.getTopController() != null && controller.navigationController.getTopController() != controller )
						return;
				}

				// A reply is used only if the value is still current and no newer request was
				// started; otherwise it is dropped without touching the UI.
				if ( !asyncValidationValue.isEmpty() && asyncValidationValue.equals(value) && asyncValidationCount == taskId ) {
					// Let's stop the spinner as at this point what we do will either be to show the done branch or the error branch.
					mainAct.getHandler().post(new Runnable() {
						@Override
						public void run() {
							// UI changes are posted to the activity's handler because this code
							// runs on the background thread.
							stopLoading();
						}
					});

					// Success shows the done icon, hides the error dot and tells the listener with
					// a null error.
					Runnable decodeResponseSuccess = new Runnable() {
						@Override
						public void run() {
							// Show the done icon
							iconDone.reveal();

							// Make sure to hide the dot.
							errorView.setVisibility(View.GONE);

							if ( asyncValidationListener != null ) {
								asyncValidationListener.onValidationCompleted(taskId, null);

								announceForAccessibility("Validated Successfully.");
							}
						}
					};

					// A rejected value shows the error icon; its message was stored in
					// asyncValidationError before this runs.
					Runnable decodeSyntaxError = new Runnable() {
						@Override
						public void run() {
							// Show the error.
							iconAsyncValidationError.setVisibility(View.VISIBLE);

							if ( asyncValidationListener != null ) {
								asyncValidationListener.onValidationCompleted(taskId, asyncValidationError);

								announceForAccessibility("Validation Failed");
							}
						}
					};

					// A failed call stores a generic retry message, so isValid treats the field as
					// invalid until a later check succeeds.
					Runnable connectionError = new Runnable() {
						@Override
						public void run() {
							// Show the error icon
							iconAsyncValidationError.setVisibility(View.VISIBLE);

							// Set the error to an error showing that we couldn't connect to the server.
							asyncValidationError = "Your request could not be completed. Please try again.";

							if ( asyncValidationListener != null ) {
								asyncValidationListener.onValidationCompleted(taskId, asyncValidationError);

								announceForAccessibility("Validation Failed.");
							}
						}
					};

					// Decode the response
					if ( response.first ) {
						// Decoded response correctly, lets see if we got a success code or an error.
						asyncValidationError = GardafenAPI.getResponseErrorString(response);

						// A decoded reply with no error string counts as success.
						if ( asyncValidationError != null ) {
							// The value was rejected.
							mainAct.getHandler().post(decodeSyntaxError);
						} else {
							// Success!
							mainAct.getHandler().post(decodeResponseSuccess);
						}
					} else {
						// Connection failed. Show the error message and the error icon.
						mainAct.getHandler().post(connectionError);
					}
				}   // Event was valid.
			}
		}).start();
	}

	/**
	 * Only one listener is kept; each call replaces the previous one.
	 */
	public void setOnAcyncValidationListener(AsyncValidationListener listener) {
		asyncValidationListener = listener;
	}

	/**************************************************************************************************/
	/* Begin Autocomplete methods                                                                     */
	/**************************************************************************************************/

	private void setAutocompleteView(LinearLayout aLayout, FrameLayout statusLayout) {
		// Fills the same place in the row as the edit text, with its own listeners and no
		// flag-specific input types.
		autoCompleteEditTextView = new FormAutoCompleteEditTextView(mainAct, controller, field, this);

		if ( field.params.contains("TDFieldOptionCalendarPicker") == true || field.params.contains("TDFieldOptionTimePicker") == true )
			autoCompleteEditTextView.setHintTextColor(ColorUtils.colorForColorString(mainAct, "darkGray"));

		// The cursor stays hidden until setInEditMode shows it.
		autoCompleteEditTextView.setCursorVisible(false);
		autoCompleteEditTextView.setSingleLine(true);

		if ( field.params.contains("TDFieldOptionLocked") == true || field.params.contains("TDFieldOptionRoundCorners") == true ) {
			autoCompleteEditTextView.setBackgroundColor(0xFFFFFFFF);
		} else {
			autoCompleteEditTextView.setBackgroundColor(getResources().getColor(R.color.text_field_background));
		}

		if ( field.params.contains("TDFieldOptionAutoCorrectNone") == true ) {
			autoCompleteEditTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}   // AutoCorrect None

		LayoutParams editParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		editParams.weight = 1.0f;

		int totalPadding = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_padding);
		autoCompleteEditTextView.setPadding(totalPadding, 0, totalPadding, 0);

		autoCompleteEditTextView.setLayoutParams(editParams);

		// Locked autocomplete fields get no watcher or listeners.
		if ( isLocked ) {
			// No change.
			autoCompleteEditTextView.setActivated(false);
		} else {
			autoCompleteEditTextView.addTextChangedListener(textWatcher);
			editTextViewTextWatcher = textWatcher;
			autoCompleteEditTextView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Finger up enters edit mode; returning false lets the view handle the touch
					// as usual.
					final int evAction = event.getAction() & MotionEvent.ACTION_MASK;

					switch (evAction) {
						case MotionEvent.ACTION_UP:
							setInEditMode();
							break;
					} // switch

					return false;
				}
			});

			// Unlike the edit text, deactivation here only resets the visuals and starts no async
			// validation.
			autoCompleteEditTextView.setOnDeactivatedListener(new FormAutoCompleteEditTextView.DeactivationListener() {
				@Override
				public void onDeactivate() {
					resetEditTextView();
				}
			});

			autoCompleteEditTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if ( !hasFocus ) {
						resetEditTextView();
					} else {
						setInEditMode();
					}
				}
			});
		}

		// The placeholder is set as real text rather than a hint, and on an unlocked field it runs
		// through textWatcher like typed input.
		if ( field.placeholder != null && !field.placeholder.isEmpty() )
			autoCompleteEditTextView.setText(field.placeholder);

		aLayout.addView(autoCompleteEditTextView);

		setLabelFor(autoCompleteEditTextView.getId());
	}

	/**************************************************************************************************/
	/* End Autocomplete methods                                                                       */
	/**************************************************************************************************/

	private boolean shouldStackBelowView(Field field, View view) {
		// Stacking needs the view above to be a container whose field is full width, has round
		// corners and is not marked last, and this field to be full width with round corners too;
		// the parameter field is the one above, this.field is this one.
		boolean retValue = false;

		if (    view instanceof FormTextFieldContainer                                  &&
				field.params.contains("TDFieldOptionIsLast") == false                   &&
				field.params.contains("TDFieldOptionHalfSize") == false                 &&
				field.params.contains("TDFieldOptionThirdSize") == false                &&
				field.params.contains("TDFieldOptionTwoThirdsSize") == false            &&
				field.params.contains("TDFieldOptionRoundCorners") == true              &&
				this.field.params.contains("TDFieldOptionHalfSize") == false            &&
				this.field.params.contains("TDFieldOptionThirdSize") == false           &&
				this.field.params.contains("TDFieldOptionTwoThirdsSize") == false       &&
				this.field.params.contains("TDFieldOptionRoundCorners") == true         )
				retValue = true;

		return retValue;
	}

	/**************************************************************************************************/
	/* Begin Calendar methods                                                                         */
	/**************************************************************************************************/

	private void setCalendarView() {

		// Makes stopEditing fully reset this field.
		isCalendar = true;

		calenderIcon = new ImageView(mainAct);
		// Fills the status box with an opaque background, covering the close button and error dot
		// until setErrorStatus hides it.
		FrameLayout.LayoutParams FL_Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		FL_Params.gravity = Gravity.CENTER_VERTICAL;
		calenderIcon.setLayoutParams(FL_Params);
		calenderIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		calenderIcon.setVisibility(View.VISIBLE);

		if ( field.params.contains("TDFieldOptionRoundCorners") == true ) {
			calenderIcon.setBackgroundColor(0xFFFFFFFF);
		} else {
			calenderIcon.setBackgroundColor(getResources().getColor(R.color.text_field_background));
		}

		calenderIcon.setImageResource(R.drawable.icn_calendar);
		calenderIcon.setColorFilter(ColorUtils.colorForColorString(mainAct, "gray"));
		// Touching the icon enters edit mode; returning false lets the touch continue.
		calenderIcon.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				setInEditMode();

				return false;
			}
		});

		statusContainer.addView(calenderIcon);

		setLabelFor(calenderIcon.getId());
	}

	/**************************************************************************************************/
	/* End Calendar methods                                                                           */
	/**************************************************************************************************/

	/**************************************************************************************************/
	/* Begin Time picker methods                                                                      */
	/**************************************************************************************************/

	private void setTimePickerView() {

		// Makes stopEditing fully reset this field; the clock icon covers the status box the same
		// way the calendar icon does.
		isTimePicker = true;
		timePickerIcon = new ImageView(mainAct);
		FrameLayout.LayoutParams FL_Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		FL_Params.gravity = Gravity.CENTER_VERTICAL;
		timePickerIcon.setLayoutParams(FL_Params);
		timePickerIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		timePickerIcon.setVisibility(View.VISIBLE);

		if ( field.params.contains("TDFieldOptionRoundCorners") == true ) {
			timePickerIcon.setBackgroundColor(0xFFFFFFFF);
		} else {
			timePickerIcon.setBackgroundColor(getResources().getColor(R.color.text_field_background));
		}

		timePickerIcon.setImageResource(R.drawable.icn_clock);
		timePickerIcon.setColorFilter(ColorUtils.colorForColorString(mainAct, "gray"));
		timePickerIcon.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				setInEditMode();

				return false;
			}
		});

		statusContainer.addView(timePickerIcon);

		setLabelFor(timePickerIcon.getId());
	}

	/**************************************************************************************************/
	/* End Time picker methods                                                                        */
	/**************************************************************************************************/

	/**************************************************************************************************/
	/* Begin Credt Card view methods                                                                  */
	/**************************************************************************************************/

	/* This creates the box that will hold an ImageView of the credit card type image.
	 */
	private void setCreditCardView() {
		// Hidden until checkCCType recognises a prefix; it fills the status box like the calendar
		// icon.
		creditCardIcon = new ImageView(mainAct);
		FrameLayout.LayoutParams FL_Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		FL_Params.gravity = Gravity.CENTER_VERTICAL;
		creditCardIcon.setLayoutParams(FL_Params);
		creditCardIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		creditCardIcon.setVisibility(View.GONE);

		if ( field.params.contains("TDFieldOptionRoundCorners") == true ) {
			creditCardIcon.setBackgroundColor(0xFFFFFFFF);
		} else {
			creditCardIcon.setBackgroundColor(getResources().getColor(R.color.text_field_background));
		}

		statusContainer.addView(creditCardIcon);

		setLabelFor(creditCardIcon.getId());
	}

	/**
	 * Widens the status box to the card-box width and pads the logo from the left by left_pad dp.
	 */
	private void setCCImage(int imageName, float left_pad) {
		LinearLayout.LayoutParams col_params = (LinearLayout.LayoutParams) statusContainer.getLayoutParams();
		col_params.width = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_credit_card_box_width);

		creditCardIcon.setVisibility(View.VISIBLE);
		creditCardIcon.setPadding(Math.round(left_pad * density), 0, 0, 0);
		creditCardIcon.setImageResource(imageName);
	}

	public String checkCCType(String string) {
		// Each call starts from a hidden logo and the normal box width, so only the current prefix
		// decides what shows.
		clearCCImage();

		// Fewer than two characters are returned unchanged and show no logo.
		if ( string.length() >= 2 ) {
			boolean isAmex = false;
			boolean unknownType = false;

			// Extract the leading substring
			String sub2 = string.substring(0, 2);

			// The first digit and the first two digits decide most types: a leading 4, a two-digit
			// prefix of 51 to 55, 34 or 37, and 65 each pick a logo, and 34 or 37 also sets
			// isAmex.
			int leadingNum = Misc.parseInt(sub2.substring(0, 1));
			int leadingNum2 = Misc.parseInt(sub2);

			if ( leadingNum == 4 ) {
				setCCImage(R.drawable.cardlogo_visa, 9.5f);
			} else if ( leadingNum2 >= 51 && leadingNum2 <= 55 ) {
				setCCImage(R.drawable.cardlogo_master, 11.0f);
			} else if ( leadingNum2 == 34 || leadingNum2 == 37 ) {
				// American express
				setCCImage(R.drawable.cardlogo_amex, 11.0f);
				isAmex = true;
			} else if ( leadingNum2 == 65 ) {
				// Discover
				setCCImage(R.drawable.cardlogo_discover, 8.0f);
			} else if ( string.length() >= 3 ) {
				// Three-digit prefixes from 644 to 649 also pick the logo used for 65, e.g.
				// "6445".
				sub2 = string.substring(0, 3);
				leadingNum2 = Misc.parseInt(sub2);

				if ( leadingNum2 >= 644 && leadingNum2 <= 649 ) {
					// Discover
					setCCImage(R.drawable.cardlogo_discover, 8.0f);
				} else if ( string.length() >= 4 ) {
					sub2 = string.substring(0, 4);
					leadingNum2 = Misc.parseInt(sub2);

					// The four-digit prefix 6011, or a six-digit prefix from 622126 to 622925,
					// picks the same logo; e.g. "1234" matches nothing and comes back without
					// spaces.
					if ( leadingNum2 == 6011 ) {
						// Discover
						setCCImage(R.drawable.cardlogo_discover, 8.0f);
					} else if ( string.length() >= 6 && Misc.parseInt(string.substring(0, 6)) >= 622126 && Misc.parseInt(string.substring(0, 6)) <= 622925 ) {
						// Discover
						setCCImage(R.drawable.cardlogo_discover, 8.0f);
					} else {
						// Only a prefix of four or more digits can stay unknown.
						unknownType = true;
					}
				}
			}

			// Two- or three-digit prefixes that match nothing are not marked unknown and still get
			// the 4-4-4 grouping.
			string = formatCreditCardNum(string, isAmex, unknownType);
		}   // at least two characters

		return string;
	}

	/**
	 * Strips spaces, then regroups by type: isAmex numbers as 4-6-5 capped at 17 characters, other
	 * recognised numbers as 4-4-4-rest capped at 19, and unknown ones without spaces.
	 */
	private String formatCreditCardNum(String string, boolean isAmex, boolean unknownType) {
		String retValue = string;

		string = string.replaceAll(" ", "");
		int len = string.length();

		// e.g. "378282246310005" becomes "3782 822463 10005", 17 characters.
		if ( isAmex ) {
			if ( len > 10 ) {
				String start = string.substring(0, 4);
				String mid = string.substring(4, 10);
				String end = string.substring(10);
				retValue = start + " " + mid + " " + end;
			} else if ( len > 4 ) {
				String start = string.substring(0, 4);
				String end = string.substring(4);
				retValue = start + " " + end;
			}

			if ( retValue.length() > 17 )
				retValue = retValue.substring(0, 17);
		} else if ( unknownType ) {
			// We want the user to be able to type what they want.
			retValue = string;
		} else {
			// e.g. "4111111111111111" becomes "4111 1111 1111 1111", 19 characters; longer input
			// is cut by the cap.
			if ( len > 12 ) {
				String group1 = string.substring(0, 4);
				String group2 = string.substring(4, 8);
				String group3 = string.substring(8, 12);
				String group4 = string.substring(12);

				retValue = group1 + " " + group2 + " " + group3 + " " + group4;
			} else if ( len > 8 ) {
				String group1 = string.substring(0, 4);
				String group2 = string.substring(4, 8);
				String group3 = string.substring(8);

				retValue = group1 + " " + group2 + " " + group3;
			} else if ( len > 4 ) {
				String group1 = string.substring(0, 4);
				String group2 = string.substring(4);

				retValue = group1 + " " + group2;
			}

			if ( retValue.length() > 19 )
				retValue = retValue.substring(0, 19);
		}   // We know the type of card it is.

		return retValue;
	}

	/**
	 * Undoes setCCImage: hides the logo and restores the normal status-box width.
	 */
	private void clearCCImage() {
		creditCardIcon.setVisibility(View.GONE);
		LinearLayout.LayoutParams col_params = (LinearLayout.LayoutParams) statusContainer.getLayoutParams();
		col_params.width = getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_status_box_width);
	}

	/**************************************************************************************************/
	/* End Credt Card view methods                                                                     */
	/**************************************************************************************************/

	private void setCloseButtonVisible() {
		// Fields with async validation keep the status box for their icons and never show the
		// close button.
		if ( hasAsyncValidation() == false )
			closeButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Puts the field into edit mode: hides the error dot and spinner, shows the cursor, tints the
	 * separators, highlights a round-corner border and informs the activity.
	 */
	public void setInEditMode() {
		inEditMode = true;

		errorView.setVisibility(View.GONE);
		spinner.setVisibility(View.GONE);

		if ( editTextView != null ) {
			editTextView.setCursorVisible(true);

			// Calendar and time fields switch focusability off while their icon is activated and
			// back on afterwards, then return before the separator tint, border highlight and
			// keyboardOpen flag below.
			if ( field.params.contains("TDFieldOptionCalendarPicker") == true || field.params.contains("TDFieldOptionTimePicker") == true ) {
				setFocusable(false);
				activateCalendarTimeView();

				if ( editTextActionListener != null )
					editTextActionListener.onEditTextActivated();

				mainAct.hideError();

				setFocusable(true);
				return;
			}

			// The close button only appears when there is text; card fields recompute their logo,
			// which setErrorStatus may have cleared.
			if ( editTextView.getText().toString().length() > 0 ) {
				setCloseButtonVisible();

				if ( field.params.contains("TDFieldOptionCreditCard") == true )
					checkCCType(editTextView.getText().toString());
			}   // There was text in the edittext
		} else if ( autoCompleteEditTextView != null ) {
			autoCompleteEditTextView.setCursorVisible(true);

			if ( autoCompleteEditTextView.getText().toString().length() > 0 )
				setCloseButtonVisible();
		}

		if ( getResources().getConfiguration().keyboardHidden != Configuration.KEYBOARDHIDDEN_YES ) {
			int color = getColor();
			topLine.setBackgroundColor(color);
			bottomLine.setBackgroundColor(color);
		}

		// The redraw switches to the active border, and the field below highlights its top edge,
		// since a stacked pair shares that edge.
		if ( field.params.contains("TDFieldOptionRoundCorners") == true ) {
			invalidate();
			highlightViewBelow(true);
		}

		if ( editTextActionListener != null )
			editTextActionListener.onEditTextActivated();

		// Tells the activity the keyboard is open and clears its error display.
		mainAct.keyboardOpen = true;
		mainAct.hideError();
	}

	private void highlightViewBelow(boolean active) {
		// Looks only at the next sibling in the same parent; a missing sibling or one that is not
		// a container ends the call.
		ViewParent parent = getParent();

		if ( (parent instanceof ViewGroup) == false )
			return;

		ViewGroup vp = (ViewGroup)parent;
		int index = vp.indexOfChild(this);

		if ( index == -1 )
			return;

		View view = vp.getChildAt(index + 1);

		if ( (view instanceof FormTextFieldContainer) == false )
			return;

		((FormTextFieldContainer)view).highlightTopBorder(active);
	}

	private void highlightTopBorder(boolean active) {
		// Fields without round corners never draw the line, so the flag is left unchanged for
		// them.
		if ( field.params.contains("TDFieldOptionRoundCorners") == false )
			return;

		highlightTopBorder = active;
		invalidate();
	}

	private int getColor() {
		// The colour comes from the screen's bar colour first, then the controller's tint, then a
		// fixed resource colour.
		if ( field != null && field.screen != null )
			return ColorUtils.colorForColorString(mainAct, field.screen.barColor);

		if ( controller != null )
			return controller.fieldTintColor();

		return getResources().getColor(R.color.lightGreenColor);
	}

	public void activateCalendarTimeView() {
		// Tints the separators and the matching icon with the screen's bar colour; this path reads
		// field.screen directly.
		int color = ColorUtils.colorForColorString(mainAct, field.screen.barColor);
		topLine.setBackgroundColor(color);
		bottomLine.setBackgroundColor(color);

		if ( field.params.contains("TDFieldOptionTimePicker") == true && timePickerIcon != null ) {
			timePickerIcon.setColorFilter(ColorUtils.colorForColorString(mainAct, field.screen.barColor));
			timePickerIcon.setVisibility(View.VISIBLE);
		} else if ( field.params.contains("TDFieldOptionCalendarPicker") == true && calenderIcon != null ) {
			calenderIcon.setColorFilter(ColorUtils.colorForColorString(mainAct, field.screen.barColor));
			calenderIcon.setVisibility(View.VISIBLE);
		}

		mainAct.hideError();
	}

	private String creditCardTextField(CharSequence s, int start, int count) {
		// Detaches the watcher while writing the formatted number back so the write does not fire
		// onTextChanged again, then puts the cursor at the end and reattaches it.
		String formattedNum = checkCCType(editTextView.getText().toString());
		editTextView.removeTextChangedListener(textWatcher);
		editTextView.setText(formattedNum);
		setText(formattedNum);
		editTextView.setSelection(formattedNum.length());
		editTextView.addTextChangedListener(textWatcher);

		return text;
	}

	private String yearTextField(CharSequence s, int start, int count) {
		// count is the number of characters just inserted, so zero means a deletion.
		boolean deleting = (count == 0);
		int previousLength = getLength(text);

		int currentTextLength = 0;

		String original = editTextView.getText().toString();
		currentTextLength = getLength(original);

		// Year format YYYY
		boolean formatting = (previousLength != 4) || deleting;
		// Same detach, write and reattach pattern as the card handler: with four digits already
		// stored, further typing is undone, e.g. "2024" plus "5" stays "2024".
		editTextView.removeTextChangedListener(textWatcher);

		if ( formatting ) {
			String formatted = original;
			editTextView.setText(formatted);
			setText(formatted);
			editTextView.setSelection(formatted.length());
		} else {
			editTextView.setText(text);
			editTextView.setSelection(text.length());
		}

		editTextView.addTextChangedListener(textWatcher);

		return text;
	}

	private String monthTextField(CharSequence s, int start, int count) {
		// As for the year, zero inserted characters means a deletion.
		boolean deleting = (count == 0);
		int previousLength = getLength(text);

		int currentTextLength = 0;

		String original = editTextView.getText().toString();
		currentTextLength = getLength(original);

		// With two digits stored and no deletion, the previous text is put back, so input stops at
		// two digits.
		boolean formatting = (previousLength != 2) || deleting;
		editTextView.removeTextChangedListener(textWatcher);

		if ( formatting ) {
			String formatted = formatNumber(original);
			// A first digit above 1 gets a leading zero, e.g. "3" becomes "03", while "1" waits
			// for a second digit.
			if ( currentTextLength == 1) {
				int valueOf = Misc.parseInt(formatted);
				if ( valueOf > 1 )
					formatted = "0" + formatted;
			} else {
				int valueOf = Misc.parseInt(formatted);

				// Two digits above 12 fall back to the previous text, e.g. "1" then "5" gives
				// "15", which reverts to "1".
				if ( valueOf > 12 ) // Nothing to add.
					formatted = text;
			}

			editTextView.setText(formatted);
			setText(formatted);
			editTextView.setSelection(formatted.length());
		} else {
			editTextView.setText(text);
			editTextView.setSelection(text.length());
		}

		editTextView.addTextChangedListener(textWatcher);

		return text;
	}

	private String zipCodeTextField(CharSequence s, int start, int count) {
		boolean deleting = (count == 0);
		int previousLength = getLength(text);

		int currentTextLength = 0;
		String original = editTextView.getText().toString();
		currentTextLength = getLength(original);

		// With nine digits stored and no deletion, input stops.
		boolean formatting = (previousLength != 9) || deleting;
		editTextView.removeTextChangedListener(textWatcher);

		if ( formatting ) {
			String formatted = formatNumber(original);

			// From six digits on, a dash goes after the fifth, e.g. "123456" becomes "12345-6".
			if ( currentTextLength >= 6 ) {
				String first5 = formatted.substring(0, 5);
				String last4 = formatted.substring(5, formatted.length());
				formatted = first5 + "-" + last4;
			}

			editTextView.setText(formatted);
			setText(formatted);
			editTextView.setSelection(formatted.length());
		} else {
			editTextView.setText(text);
			editTextView.setSelection(text.length());
		}

		editTextView.addTextChangedListener(textWatcher);

		return text;
	}

	private String phoneTextField(CharSequence s, int start, int count) {
		boolean deleting = (count == 0);
		int previousLength = getLength(text);

		int currentTextLength = 0;
		String original = editTextView.getText().toString();
		currentTextLength = getLength(original);

		// With ten digits stored and no deletion, input stops.
		boolean formatting = (previousLength != 10) || deleting;
		editTextView.removeTextChangedListener(textWatcher);

		if ( formatting ) {
			String formatted = formatNumber(original);

			// e.g. "5" becomes "(5", "5551" becomes "(555) 1" and "5551234" becomes "(555) 123-4".
			if ( currentTextLength == 0 ) {
				formatted = "";
			} else if ( currentTextLength < 4 ) {
				formatted = "(" + formatted;
			} else if ( currentTextLength < 7 ) {
				String firstThree = formatted.substring(0, 3);
				String rest = formatted.substring(3, formatted.length());
				formatted = "(" + firstThree + ") " + rest;
			} else {
				String areaCode = formatted.substring(0, 3);
				String prefix = formatted.substring(3, 6);
				String line = formatted.substring(6, formatted.length());
				formatted = "(" + areaCode + ") " + prefix + "-" + line;
			}

			editTextView.setText(formatted);
			setText(formatted);
			editTextView.setSelection(formatted.length());
		} else {
			editTextView.setText(text);
			editTextView.setSelection(text.length());
		}

		editTextView.addTextChangedListener(textWatcher);

		return text;
	}

	/*
	 This function will return the length of the string without formatting.
	 */
	private int getLength(String original) {
		// Counts characters after removing brackets, spaces, dashes and plus signs, e.g. "(555)
		// 123-4567" gives 10.
		String formatted = original;

		// Strip out the phone formatting text
		formatted = formatted.replace("(", "").replace(")", "");
		formatted = formatted.replace(" ", "").replace("-", "");
		formatted = formatted.replace("+", "");

		int retValue = formatted.length();

		return retValue;
	}

	private String formatNumber(String original) {
		// Removes the same formatting characters as getLength, leaving the raw digits that the
		// formatters regroup.
		String formatted = original;

		// Strip out the phone formatting text
		formatted = formatted.replace("(", "").replace(")", "");
		formatted = formatted.replace(" ", "").replace("-", "");
		formatted = formatted.replace("+", "");

		int length = formatted.length();

		if ( length > 10 )
			formatted.substring(0, 9);

		return formatted;
	}

	/*
	This checks the value currently typed before adding the next digit to make sure the format will fit.
	 */
	private String dobTextField(String s, int start, int count) {
		// The characters just inserted; empty for a deletion.
		String inserted = s.substring(start, start + count);

		StringBuilder original = new StringBuilder(editTextView.getText().toString());

		// Deleting a trailing slash also removes the digit before it, e.g. "12/" backspaced to
		// "12" becomes "1"; an insertion that brings the text to 2 or 5 characters gets a slash
		// appended, e.g. "12" becomes "12/".
		if ( inserted.isEmpty() ) {
			if ( this.text.substring(start).equals("/") && original.length() > 0 )
				original.deleteCharAt(original.length() - 1);
		} else if ( original.length() == 2 || original.length() == 5 ) {
			original.append("/");
		}

		// Each part is checked while typed: the month's first digit at most 1 and the full month 1
		// to 12, the day's first digit at most 3 and the full day 1 to 31, and the year no larger
		// than the matching prefix of the current year.
		String[] esplit = original.toString().split("/");

		boolean match = true;
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);

		if ( esplit.length >= 1 ) {
			String e1 = esplit[0].trim();

			if ( e1.length() == 1 ) {
				int eVal = Misc.parseInt(e1);

				if ( eVal > 1 )
					match = false;
			} else if ( e1.length() > 2 ||
					(e1.length() == 2 && ((Misc.parseInt(e1) > 12) || (Misc.parseInt(e1) < 1))) )
					match = false;
		}

		if ( esplit.length >= 2 ) {
			String e2 = esplit[1].trim();

			if ( !e2.isEmpty() ) {
				if ( e2.length() == 1 ) {
					int eVal = Misc.parseInt(e2);

					if ( eVal > 3 )
						match = false;
				} else if ( e2.length() > 2 || (Misc.parseInt(e2) > 31) || (Misc.parseInt(e2) < 1) )
					match = false;
			}
		}

		if ( esplit.length >= 3 ) {
			String e3 = esplit[2].trim();

			if ( !e3.isEmpty() ) {
				// Year digits are compared with the same number of leading digits of the current
				// year, so a first digit of 3 fails while the current year starts with 2.
				if ( e3.length() > 4 || Misc.parseInt(e3) > Misc.parseInt(("" + year).substring(0, e3.length())) ||
					 Misc.parseInt(e3) < 1 )
					match = false;
			}
		}

		editTextView.removeTextChangedListener(textWatcher);

		// A valid result replaces the text; an invalid one puts the previous text back, so the bad
		// keystroke disappears.
		if ( match ) {
			editTextView.setText(original);
			setText(original.toString());
			editTextView.setSelection(original.length());
		} else {
			editTextView.setText(this.text);
			editTextView.setSelection(this.text.length());
		}

		editTextView.addTextChangedListener(textWatcher);

		return text;
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// While user interaction is disabled this handler does nothing, so text is not
			// reformatted.
			if ( !ApiInstance.userInteractionEnabled )
				return;

			// The first matching flag picks the formatter; each formatter returns text, so the
			// outer setText stores the value the formatter left.
			if ( field.params.contains("TDFieldOptionDateOfBirth") == true ) {
				setText(dobTextField(s.toString(), start, count));
			} else if ( field.params.contains("TDFieldOptionPhoneNumber") == true ) {
				setText(phoneTextField(s, start, count));
			} else if ( field.params.contains("TDFieldOptionZipCode") == true ) {
				setText(zipCodeTextField(s, start, count));
			} else if ( field.params.contains("TDFieldOptionMonth") == true ) {
				setText(monthTextField(s, start, count));
			} else if ( field.params.contains("TDFieldOptionYear") == true ) {
				setText(yearTextField(s, start, count));
			} else if ( field.params.contains("TDFieldOptionCreditCard") == true ) {
				setText(creditCardTextField(s, start, count));
			} else {
				setText(s.toString());
			}

			// Only set the close button visible if there is text present.
			if ( text.length() == 0 )
				closeButton.setVisibility(View.GONE);
			else
				setCloseButtonVisible();

			// Any edit hides the previous validation icons until a new check finishes and tells
			// the listener the input changed.
			if ( hasAsyncValidation() == true ) {
				// Make sure the validation icons are hidden.
				iconDone.setVisibility(View.GONE);
				iconAsyncValidationError.setVisibility(View.GONE);

				if ( asyncValidationListener != null )
					asyncValidationListener.onInputChanged();
			}
		}   // onTextChanged

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Syncs text with the widget's content before the change, so the formatters' previous
			// length reflects what was there before the keystroke.
			String current = "";

			// Refresh the text field's text value.
			if ( editTextView != null ) {
				current = editTextView.getText().toString();
				setText(current);
			} else if ( autoCompleteEditTextView != null ) {
                current = autoCompleteEditTextView.getText().toString();
                setText(current);
            }
		}

		@Override
		public void afterTextChanged(Editable aValue) {
			// Each change refilters the autocomplete suggestions.
			if ( autoCompleteEditTextView != null )
				autoCompleteEditTextView.filterField();
		}
	};

	/**
	 * Leaves edit mode: restores border colours, hides the close button and cursor, greys the
	 * calendar or clock icon, and removes the round-corner highlight on this field and the one
	 * below.
	 */
	private void resetEditTextView() {
		inEditMode = false;

		int color = getResources().getColor(R.color.text_field_border);
		topLine.setBackgroundColor(color);
		bottomLine.setBackgroundColor(color);

		closeButton.setVisibility(View.GONE);

		if ( editTextView != null ) {
			editTextView.setCursorVisible(false);
		} else if ( autoCompleteEditTextView != null ) {
			autoCompleteEditTextView.setCursorVisible(false);
		}

		// The calendar or clock icon returns to gray.
		if ( field.params.contains("TDFieldOptionCalendarPicker") == true ) {
			calenderIcon.setColorFilter(ColorUtils.colorForColorString(mainAct, "gray"));
		} else if ( field.params.contains("TDFieldOptionTimePicker") == true ) {
			timePickerIcon.setColorFilter(ColorUtils.colorForColorString(mainAct, "gray"));
		}

		if ( field.params.contains("TDFieldOptionRoundCorners") == true ) {
			invalidate();
			highlightViewBelow(false);
		}
	}

	/**
	 * Assigns the edit text's deactivationListener field directly, so it needs an edit-text field.
	 */
	public void setOnDeactivatedListener(FormTextFieldEditText.DeactivationListener listener) {
		editTextView.deactivationListener = listener;
	}

	public void setEditTextActionListener(EditTextActionListener listener) {
		editTextActionListener = listener;
	}

	/**
	 * Hides the close button and cursor; only calendar and time fields also run the full reset.
	 * Needs an edit-text field.
	 */
	public void stopEditing() {
		closeButton.setVisibility(View.GONE);
		editTextView.setCursorVisible(false);

		if ( isCalendar || isTimePicker )
			resetEditTextView();
	}

	public void onRootWindowFocusChanged(boolean hasWindowFocus) {
		// When the window regains focus after the dropdown list was opened, the dropdown's closed
		// event is fired so colours are restored; edit-text fields leave edit mode instead.
		if ( dropDown != null && dropDown.hasBeenOpened() && hasWindowFocus ) {
			dropDown.performClosedEvent();
		} else if ( editTextView != null ) {
			resetEditTextView();
		}
	}

	/**
	 * Closes the list only if it has been opened.
	 */
	public void forceCloseDropDown() {
		if ( dropDown != null && dropDown.hasBeenOpened() )
			dropDown.forceCloseDropdown();
	}

	/**
	 * Sets the value from code: stores the text, moves the spinner to a matching item, copies a
	 * matching item into the autocomplete view, and rewrites the edit text with the watcher
	 * detached so no formatting runs.
	 */
	public void setTextValue(String textValue) {
		setText(textValue);

		if ( dropDown != null && dropDownItems.contains(textValue) )
			dropDown.setSelection(dropDownItems.indexOf(textValue));

		if ( autoCompleteEditTextView != null ) {
			if ( dropDownItems.contains(textValue) )
				autoCompleteEditTextView.setText(textValue);
		}

		if ( editTextView != null ) {
			editTextView.removeTextChangedListener(textWatcher);
			editTextView.setText(text);
			editTextView.addTextChangedListener(textWatcher);

			closeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the edit text is enabled or disabled; dropdown and date fields and the container's own
	 * enabled state stay as they are.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if ( editTextView == null )
			return;

		if ( enabled )
			editTextView.setEnabled(true);
		else
			editTextView.setEnabled(false);
	}

	/**
	 * Shows the spinner in the status box and hides the close button and down arrow.
	 */
	public void startLoading() {
		closeButton.setVisibility(View.GONE);

		if ( downArrow != null )
			downArrow.setVisibility(View.GONE);

		spinner.setVisibility(View.VISIBLE);
	}

	/**
	 * True while the spinner is visible.
	 */
	public boolean isLoading() {
		boolean retVal = false;

		if ( spinner == null )
			return false;

		if ( spinner.getVisibility() == View.VISIBLE )
			retVal = true;

		return retVal;
	}

	/**
	 * Hides the spinner and brings back the close button if this field is allowed to show it.
	 */
	public void stopLoading() {
		setCloseButtonVisible();
		spinner.setVisibility(View.GONE);
	}

	/**
	 * Hides the spinner only; setText uses this when the value is emptied.
	 */
	public void stopLoadingOnly() {
		spinner.setVisibility(View.GONE);
	}

	/**
	 * Hides the spinner and shows the down arrow again, for dropdown and date fields.
	 */
	public void stopLoadingDownArrow() {
		downArrow.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.GONE);
	}

	/**
	 * A full-width strip one separator dimension tall in the border colour.
	 */
	private View getSeparatorView(Context context) {
		View separatorView = new View(context);
		int h_color = getResources().getColor(R.color.text_field_border);
		separatorView.setBackgroundColor(h_color);

		int pix = getResources().getDimensionPixelSize(R.dimen.gardafen_general_separator);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, pix);
		separatorView.setLayoutParams(params);

		return separatorView;
	}

	/**
	 * Overrides the optional flag read in the constructor.
	 */
	public void setBypassIsValid(boolean bypass){
		bypassIsValid = bypass;
	}

	public boolean getBypassIsValid(){
		return bypassIsValid;
	}

	/**
	 * Every enabled check must pass; an empty field is invalid unless bypassIsValid allows it.
	 */
	public boolean isValid() {
		boolean retVal = true;

		// With bypass on, only an empty value skips the checks; a non-empty one is checked like
		// any other.
		if ( bypassIsValid == true && text.equals("") == true ) {
			return true;
		} else {

            if ( field.params.contains("TDFieldOptionCreditCard") == true ) {
				if ( isValidCreditCard() == false )
				    retVal = false;
            }

			if ( field.params.contains("TDFieldOptionYear") == true ) {
				if ( retVal == true && isValidYear() == true )
					retVal = true;
				else
					retVal = false;
			}

			if ( field.params.contains("TDFieldOptionMonth") == true ) {
				if ( retVal == true && isValidMonth() == true )
					retVal = true;
				else
					retVal = false;
			}

			if ( field.params.contains("TDFieldOptionEmail") == true ) {
				if ( retVal == true && isValidEmail() == true )
					retVal = true;
				else
					retVal = false;
			}

			if ( field.params.contains("TDFieldOptionZipCode") == true ) {
				if ( retVal == true && isValidZipCode() == true )
					retVal = true;
				else
					retVal = false;
			}

			if ( field.params.contains("TDFieldOptionDateOfBirth") == true ) {
				if ( retVal == true && isValidDOB() == true )
					retVal = true;
				else
					retVal = false;
			}

			if ( field.params.contains("TDFieldOptionPhoneNumber") == true ) {
				if ( retVal == true && isValidPhoneNumber() == true )
					retVal = true;
				else
					retVal = false;
			}

			// Uses the last stored async error, which a check still in flight has not updated yet.
			if ( field.params.contains("TDFieldOptionAsyncValidation") == true ) {
				if ( retVal == true && asyncValidationStatus() == true )
					retVal = true;
				else
					retVal = false;
			}   // hasAsyncValidation

			// validateRegex runs on every call, and errorExplanation runs it again to fetch its
			// message.
			if ( field.params.contains("TDFieldOptionRegexValidation") == true ) {
				Pair<Boolean, String> response = validateRegex();

				if ( retVal == true && response.first == true )
					retVal = true;
				else
					retVal = false;
			}   // Regex Validation

			if ( field.params.contains("TDFieldOptionDateRangeValidation") == true ) {
				Pair<Boolean, String> response = validateDateRange();

				if ( retVal == true && response.first )
					retVal = true;
				else
					retVal = false;
			}   // Date Range Validation
		}   // Set to does not ignore validaiton

		// An empty value fails even when every check passed.
		return !text.isEmpty() ? retVal : false;
	}

	private Pair<Boolean, String> validateDateRange() {
		// Days from the entered date to today: positive for past dates and negative for future
		// ones, e.g. a date 10 days ago gives 10.
		int daysDifference = 0;

		// The text must be in MM/dd/yyyy form; anything else fails below with no message.
		DateTimeFormatter format = DateTimeFormat.forPattern("MM/dd/yyyy");

		try {
			daysDifference = Days.daysBetween(format.parseDateTime(text).toLocalDate(), new DateTime().toLocalDate()).getDays();
		} catch (Exception e) {
			return new Pair<Boolean, String>(false, null);
		}

		// At this point we have the difference of days.

		Object fieldData = field.data.get("field_data");

		if ( fieldData != null && fieldData instanceof JSONObject ) {
			JSONObject object = (JSONObject)fieldData;
			JSONObject dateRangeValidation = object.optJSONObject("date_range_validation");

			if ( dateRangeValidation != null ) {
				// lower requires at least that many days in the past, e.g. lower 18 with a date 10
				// days ago fails with lower_error.
				if ( dateRangeValidation.has("lower") == true && daysDifference < dateRangeValidation.optInt("lower") )
					return new Pair<Boolean, String>(false, dateRangeValidation.optString("lower_error"));

				// upper caps how far ahead the date may be, e.g. upper 30 with a date 40 days
				// ahead gives -40 < -30 and fails with upper_error.
				if ( dateRangeValidation.has("upper") == true && daysDifference < -dateRangeValidation.optInt("upper") )
					return new Pair<Boolean, String>(false, dateRangeValidation.optString("upper_error"));
			}
		}   // The field data field has been set.

		return new Pair<Boolean, String>(true, null);
	}

	private Pair<Boolean, String> validateRegex() {
		Pair<Boolean, String> retValue = new Pair<Boolean, String>(false, null);

		// An empty value fails with no message.
		if ( text == null || text.isEmpty() )
			return retValue;

		Object fieldData = field.data.get("field_data");

		if ( fieldData != null && fieldData instanceof JSONObject ) {
			JSONObject object = (JSONObject)fieldData;
			JSONArray regexValidation = object.optJSONArray("regex_validation");

			if ( regexValidation != null ) {
				// Rules run in order and the first failing one decides the result, with its error
				// text.
				for (int i = 0; i < regexValidation.length(); i++) {
					JSONObject regexObject = regexValidation.optJSONObject(i);

					if ( regexObject != null ) {
						String errorMsg = null;
						// A rule whose type is neither find nor inverse_find stays failed.
						boolean failed = true; // Default to failed.
						String type = regexObject.optString("type");
						String patternString = regexObject.optString("pattern");

						// Rules with an empty or invalid pattern are skipped.
						if ( !patternString.isEmpty() ) {
							Pattern p = null;
							try {
								p = Pattern.compile(patternString);
							} catch (PatternSyntaxException pse) {
								continue;
							}

							if ( p == null )
								continue;

							// find needs a match somewhere in the text; inverse_find needs none.
							if ( type.equals("inverse_find") ) {
								// Succeeds if the .find() returns false.
								failed = p.matcher(text).find() == true;
							} else if ( type.equals("find") ) {
								// Succeeds if the .find() returns true.
								failed = p.matcher(text).find() == false;
							}

							// optString returns "" for a missing error key, so a failing rule
							// still leaves a non-null message and the result stays failed.
							if ( failed ) {
								errorMsg = regexObject.optString("error");
								retValue = new Pair<Boolean, String>(false, errorMsg);
								break;
							}
						}
					}
				}
			}
		}

		// If we don't have failed then we know it should be set to succeeded.
		if ( retValue.second == null )
			retValue = new Pair<Boolean, String>(true, null);

		return retValue;
	}

	/**
	 * True when the last check left no error, including before any check has run.
	 */
	private boolean asyncValidationStatus() {
		return asyncValidationError == null;
	}

	private boolean isValidDOB() {
		boolean retValue = false;
		// MM/DD/YYYY with -, space, / or . as separators, months 01 to 12, days 01 to 31 and years
		// from 1900 to 2099.
		String dateFormatRegex = "^(0[1-9]|1[012])[- \\/.](0[1-9]|[12][0-9]|3[01])[- \\/.](19|20)\\d\\d$";

		Pattern dateFormatPattern =  Pattern.compile(dateFormatRegex);

		if ( dateFormatPattern != null ) {
			Matcher dateFormatMatcher = dateFormatPattern.matcher(text);

			if ( dateFormatMatcher != null && dateFormatMatcher.matches() == true ) {
				retValue = true;
			}
		}

		return retValue;
	}

	private boolean isValidPhoneNumber() {
		boolean retValue = false;
		// Accepts "(555) 123-4567"; the area code may not start with 0.
		String dateFormatRegex = "^\\([1-9][0-9]{2}\\)\\s[0-9]{3}-[0-9]{4}$";

		Pattern dateFormatPattern =  Pattern.compile(dateFormatRegex);

		if ( dateFormatPattern != null ) {
			Matcher dateFormatMatcher = dateFormatPattern.matcher(text);

			if ( dateFormatMatcher != null && dateFormatMatcher.matches() == true ) {
				retValue = true;
			}
		}

		return retValue;
	}

	/* Zip code format #: #####
	Zip code format # + 4: #####-####
	 */
	private boolean isValidZipCode() {
		boolean retValue = false;
		// Five digits, or five digits, a dash and four digits, with nothing else around them.
		String dateFormatRegex = "^\\d{5}$|^\\d{5}-\\d{4}$";

		Pattern dateFormatPattern =  Pattern.compile(dateFormatRegex);

		if ( dateFormatPattern != null ) {
			Matcher dateFormatMatcher = dateFormatPattern.matcher(text);

			if ( dateFormatMatcher != null && dateFormatMatcher.matches() == true ) {
				retValue = true;
			}
		}

		return retValue;
	}

	private boolean isValidEmail() {
		// Uses the platform's email pattern; empty text fails.
		return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}

	private boolean isValidMonth() {
		boolean retVal = false;

		// Months 01 to 12.
		Pattern p = Pattern.compile("^(01|02|03|04|05|06|07|08|09|10|11|12)$");
		// Exactly two digits from 01 to 12, the form monthTextField produces.
		Matcher m = p.matcher(text);

		if ( m != null && m.matches() == true ) {
			retVal = true;
		}

		return retVal;
	}

	private boolean isValidYear() {
		boolean retVal = false;

		// Four digits starting with 2, so 2000 to 2999.
		Pattern p = Pattern.compile("^2[0-9]{3}$");
		Matcher m = p.matcher(text);

		if ( m != null && m.matches() == true ) {
			retVal = true;
		}

		return retVal;
	}

	private boolean isValidCreditCard() {
		// Removes the grouping spaces before passing the digits to Misc.validateCreditCard.
		String non_digits = text.replaceAll(" ", "");

		return Misc.validateCreditCard(non_digits);
	}

	public void setErrorStatus() {
		// Drops the card logo and the wider box first so the error dot shows in the normal box.
		if ( creditCardIcon != null && creditCardIcon.getVisibility() == View.VISIBLE )
			clearCCImage();

		// The dot shares the status box with the icons hidden below, so they are cleared to leave
		// it visible.
		errorView.setVisibility(View.VISIBLE);

		// Hide the close button, calendar/clock icons and down arrow.
		closeButton.setVisibility(View.GONE);

		if ( calenderIcon != null )
			calenderIcon.setVisibility(View.GONE);

		if ( timePickerIcon != null )
			timePickerIcon.setVisibility(View.GONE);

		if ( downArrow != null )
			downArrow.setVisibility(View.GONE);
	}

	public String errorExplanation() {
		// Returns null for a valid field; otherwise the first message found: regex, async, a
		// missing or short birth year, then date range.
		String retValue = null;

		if ( isValid() == false ) {

			if ( field.params.contains("TDFieldOptionRegexValidation") == true )
				return validateRegex().second;

			if ( hasAsyncValidation() == true ) {
				return asyncValidationError;
			}

			String value = getFieldValue();

			if ( field.params.contains("TDFieldOptionDateOfBirth") == true ) {
				// Check to see if we are missing the year.
				// Only need to check if there are the right number of slashes
				if ( Misc.countStringMatches(value, "/") == 2 ) {
					// Checked only with both slashes typed: text ending in a slash gives "Year is
					// missing", and a two-digit year part gives "Year must have 4 digits".
					String year = value.substring(value.lastIndexOf("/") + 1);

					if ( year == null || year.isEmpty() ) {
						return "Year is missing";
					} else if ( year.trim().length() != 4 ) {
						return "Year must have 4 digits";
					}
				}
			}   // TDFieldOptionDateOfBirth

			// Date-range messages come from the field data and can be empty.
			if ( field.params.contains("TDFieldOptionDateRangeValidation") )
				return validateDateRange().second;
		}

		return retValue;
	}   // errorExplanation

	@Override
	public String getFieldValue() {
		// An option with a non-empty value wins, so dropdowns return option values rather than
		// display text.
		if ( selectedOption != -1 && field.options.size() > 0 && field.options.size() >= selectedOption && !field.options.get(selectedOption).value.isEmpty() )
			return field.options.get(selectedOption).value;

		if ( field.params.contains("TDFieldOptionDatePicker") == true ) {
			// Date fields turn the displayed text, such as "Today, 9:15 AM", into the raw format
			// in the controller's zone through Misc.
			return Misc.rawFormatFromReadableFormat(text, controller.getTimeZone());
		} else if ( editTextView != null ) {
			// Card numbers are returned without their grouping spaces.
			if ( field.params.contains("TDFieldOptionCreditCard") == true )
				return editTextView.getText().toString().replaceAll(" ", "");

			return editTextView.getText().toString();
		} else if ( dropDown != null ) {
			return text;
		}

		return null;
	}

	@Override
	public void setFieldValue(Object obj) {
		// Only strings are accepted; other objects are ignored.
		if ( obj instanceof String == false )
			return;

		// Date fields treat the string as an initial value and recompute the wheels and text.
		if ( field.params.contains("TDFieldOptionDatePicker") == true ) {
			initialValue = (String) obj;
			setInitialValue();
		} else if ( dropDown != null && field.options != null ) {
			// Determine whether we have a "value" or "text" param
			for (int i = 0; i < field.options.size(); i++) {
				FieldOption option = field.options.get(i);

				// Matches either value or text; the last matching option wins, and with no match
				// the earlier selection stays.
				if ( option.value != null && !option.value.isEmpty() && option.value.equals(obj) )
					selectedOption = i;
				else if ( option.text != null && !option.text.isEmpty() && option.text.equals(obj) )
					selectedOption = i;
			}   // iterating over the field value options.

			if ( selectedOption != -1 )
				setDropdownSelection(selectedOption);
		} else if ( editTextView != null ) {
			String val = (String)obj;

			// Card numbers are regrouped and the logo updated before being written back.
			if ( field.params.contains("TDFieldOptionCreditCard") )
				val = checkCCType(val);

			// With the watcher detached, the value is stored as given without the per-flag
			// formatters.
			editTextView.removeTextChangedListener(textWatcher);
			editTextView.setText(val);
			setText(val);
			editTextView.setSelection(val.length());
			editTextView.addTextChangedListener(textWatcher);
		}
	}

	/* Set the left icon of a formTextField.
	@param aDrawable The drawable resource id.
	 */
	public void setLeftIconDrawable(int aDrawable, int leftMargin, int rightMargin) {
		// Shows the icon; the margins are in pixels.
		leftIcon.setVisibility(View.VISIBLE);
		leftIcon.setImageResource(aDrawable);
		LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) leftIcon.getLayoutParams();
		leftParams.leftMargin = leftMargin;
		leftParams.rightMargin = rightMargin;
		leftIcon.setLayoutParams(leftParams);
	}

	@Override
	public Field getField() {
		return field;
	}

	public void setDropdownSelection(int idx) {
		// Indices past the end of the option list are ignored.
		if ( dropDown != null && field.options != null && idx < field.options.size() ) {
			FieldOption option = field.options.get(idx);

			if ( option != null ) {
				// Exactly one option ends up flagged as selected, so the Field data matches the
				// spinner.
				for (int i = 0; i < field.options.size(); i++) {
					FieldOption currentOption = field.options.get(i);

					if ( i == idx ) {
						currentOption.selected = true;
						selectedOption = idx;
						setText(option.text);
					} else {
						currentOption.selected = false;
					}
				}

				// Animates the spinner to the new item.
				dropDown.setSelection(idx, true);
			}   // There was a field option.
		}   // We have a spinner to adjust.
	}

	public void setDropdownCurrentLocation() {
		if ( dropDown != null ) {
			int foundIdx = -1;

			for (int i = 0; i < field.options.size(); i++) {
				FieldOption option = field.options.get(i);

				// String.matches treats the text as a pattern; "Current Location" has no special
				// characters, so this is an exact match, and the last match wins.
				if ( option.text.matches("Current Location") )
					foundIdx = i;
			}   // iterating over the field options

			if ( foundIdx > -1 )
				setDropdownSelection(foundIdx);
		}   // We have a drop down.
	}

	public ImageView getCloseButton(){
		return closeButton;
	}

	@Override
	public boolean hasFocus() {
		// Focus is read from the input widget rather than the container.
		if ( editTextView != null )
			return editTextView.hasFocus();

		if ( dropDown != null )
			return dropDown.hasFocus();

		return super.hasFocus();
	}

	@Override
	public void clearFocus() {

		// Clears the inner widgets first, then the container.
		if ( editTextView != null )
			editTextView.clearFocus();

		if ( dropDown != null )
			dropDown.clearFocus();

		super.clearFocus();
	}

	@Override
	public void setFocusable(boolean focusable) {

		// A locked field can be made unfocusable but never focusable.
		if ( focusable && field.params.contains("TDFieldOptionLocked") == true ) {
			return;
		}

		if ( editTextView != null )
			editTextView.setFocusable(focusable);

		if ( dropDown != null )
			dropDown.setFocusable(focusable);

		super.setFocusable(focusable);
	}

	@Override
	public void setFocusableInTouchMode(boolean focusableInTouchMode) {

		if ( focusableInTouchMode && field.params.contains("TDFieldOptionLocked") == true ) {
			return;
		}

		if ( editTextView != null )
			editTextView.setFocusableInTouchMode(focusableInTouchMode);

		// The dropdown receives the touch-mode value through setFocusable.
		if ( dropDown != null )
			dropDown.setFocusable(focusableInTouchMode);

		super.setFocusableInTouchMode(focusableInTouchMode);
	}

	public void forceFocus() {
		// Locked fields are never focused.
		if ( field.params.contains("TDFieldOptionLocked") == true ) {
			return;
		}

		if ( editTextView != null ) {
			// Posted to run on a later pass of the message loop; the cursor goes to the end of
			// text.
			editTextView.post(new Runnable() {
				@Override
				public void run() {
					editTextView.requestFocus();

					editTextView.setSelection(text.length());
				}
			});
		} else if ( dropDown != null ) {
			// Dropdown fields open their list instead.
			dropDown.performClick();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Only fields laid out in a RelativeLayout are resized here; the weights set in the
		// constructor do not apply there.
		if ( getParent() == null || getLayoutParams() == null || !(getLayoutParams() instanceof RelativeLayout.LayoutParams) || field == null )
			return;

		int parentWidth = ((View) getParent()).getWidth();
		// Width is the parent's share minus 1.5 horizontal margins, e.g. a 1080 px parent with a
		// 32 px margin gives 540 − 48 = 492 px for a half-size field.
		int guess_mar = Math.round(1.5f * getResources().getDimension(R.dimen.gardafen_general_horizontal_margin));

		if ( field.params.contains("TDFieldOptionThirdSize") == true ) {
			int proper_width = Math.round(((float)parentWidth / 3)) - guess_mar;

			// The width is written only when it changes and takes effect on a later layout pass.
			if ( proper_width != width ) {
				getLayoutParams().width = proper_width;
				width = proper_width;
			}
		} else if ( field.params.contains("TDFieldOptionTwoThirdsSize") == true ) {
			int proper_width = Math.round(((float)parentWidth / 1.5f)) - guess_mar;

			if ( proper_width != width ) {
				getLayoutParams().width = proper_width;
				width = proper_width;
			}
		} else if ( field.params.contains("TDFieldOptionHalfSize") == true ) {
			int proper_width = Math.round(((float)parentWidth/2)) - guess_mar;

			if ( proper_width != width ) {
				getLayoutParams().width = proper_width;
				width = proper_width;
			}
		}
	}

	public String getAsyncValidationError() {
		return asyncValidationError;
	}

	public void setAutocompleteFieldData(ArrayList<String> array) {
		// A null list becomes an empty one.
		if ( array == null )
			array = new ArrayList<String>();

		dropDownItems = array;
	}

	/*********************************************************************************************/
	/* Text size                                                                                 */
	/*********************************************************************************************/

	@Override
	public void onConfigurationChanged() {
		// Reapplies fonts after a configuration change.
		setTextSize();
	}

	private void setTextSize() {
		// Round-corner fields use their own title font; the dialog views and wheels are updated
		// only once the dialog has been opened.
		if ( labelView != null ) {
			if ( field.params.contains("TDFieldOptionRoundCorners") )
				TDFont.setFont(labelView, TDFonts.roundTextFieldTitleFont());
			else
				TDFont.setFont(labelView, TDFonts.fieldTitleLabelFont());
		}

		if ( datePickerOkButton != null )
			TDFont.setFont(datePickerOkButton, TDFonts.mediumFont());

		if ( datePickerTitle != null ) {
			TDFont.setFont(datePickerTitle, TDFonts.lightFont());
		}

		if ( daySpinner != null ) {
			daySpinner.onConfigurationChanged();
		}

		if ( hourSpinner != null ) {
			hourSpinner.onConfigurationChanged();
		}

		if ( minuteSpinner != null ) {
			minuteSpinner.onConfigurationChanged();
		}

		if ( amPmSpinner != null ) {
			amPmSpinner.onConfigurationChanged();
		}
	}

	/*********************************************************************************************/
	/* Accessibility                                                                             */
	/*********************************************************************************************/

	@Override
	public void sendAccessibilityEvent(int eventType) {

		// Custom TalkBack announcement when the container gains accessibility focus.
		if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting) {

			// The spoken name falls back from title to text to field name.
			String titleText = "";

			if (field.title != null && !field.title.isEmpty()) {
				titleText = field.title;
			} else if (field.text != null && !field.text.isEmpty()) {
				titleText = field.text;
			} else {
				titleText = field.name;
			}

			// Spell out MM DD YYYY
			String formatHint = "";

			// The MM/DD/YYYY hint is spaced out so TalkBack reads each letter.
			if (editTextView != null && editTextView.getHint() != null && editTextView.getHint().toString().trim().isEmpty() == false) {
				String textHint = editTextView.getHint().toString();

				if(textHint.contains("MM/DD/YYYY")){
					textHint = textHint.replace("MM/DD/YYYY","M M / D D / Y Y Y Y");
				}

				formatHint = "Expected format " + textHint + ". ";
			}

			// Dropdown and date fields are announced as dropdowns with their selected text, others
			// as fields with their format hint; a visible error dot adds "Invalid entry".
			if (errorView.getVisibility() == View.VISIBLE) {
				if (field.options.size() > 0) {
					announceForAccessibility(titleText + " field. " + formatHint + "Invalid entry. Double tap to activate.");
				} else {
					announceForAccessibility(titleText + " field. " + formatHint + "Invalid entry. Swipe right for input.");
				}
			} else {
				if (field.options.size() > 0 || field.params.contains("TDFieldOptionDatePicker")) {
					if (text.isEmpty()) {
						announceForAccessibility(titleText + ". Dropdown. Double tap to activate.");
					} else {
						announceForAccessibility(titleText + ". Dropdown. " + text + " selected. Double tap to change selection.");
					}
				} else {
					announceForAccessibility(titleText + " field. " + formatHint + "Swipe right for input.");
				}
			}
		} else {
			// Every other event, and every event while TalkBack is off or testing is on, goes to
			// the standard handling.
			super.sendAccessibilityEvent(eventType);
		}
	}

	@Override
	public int getBottomMargin(){
		// Always 0 for this view.
		return 0;
	}
}
