/*
 * Shows one consultation's message thread as a list of table rows, built on the message center
 * list controller. setupScreenWithData removes the print button below API 19, lets the parent
 * build the screen (the parent then calls setDataRows), and inserts a header view with separators
 * at the top of the container. setDataRows adds one tappable row per action in the header field's
 * data, then one read-only row per message with formatted dates. Pull to refresh requests the
 * thread details URL, and a successful response during a refresh replaces screenData and rebuilds
 * the header. The "printData" selector asks for confirmation and storage permission, renders the
 * container into a one-page PDF and opens a viewer five seconds later. selectedRow is shared by
 * the click, failure and lifecycle handlers so the row's activity indicator is stopped however the
 * flow ends.
 */
package com.gardafen.members.sdk.controllers;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.R;
import com.gardafen.members.sdk.api.URLResponse;
import com.gardafen.members.sdk.data.Action;
import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.data.FieldData;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.data.rows.TableRowData;
import com.gardafen.members.sdk.utils.Logger;
import com.gardafen.members.sdk.utils.Misc;
import com.gardafen.members.sdk.utils.RequestPermissionResultCallback;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.TDTextView;
import com.gardafen.members.sdk.views.rows.MessageHeaderView;
import com.gardafen.members.sdk.views.rows.TableRow;
import com.gardafen.members.sdk.views.spinner.SwipeRefreshActions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageCenterDetailViewController extends MessageCenterListViewController
{
	// This is the main date format coming from the backend. We will use this to parse their string.
	private static final String messageCenterDateInputFormat = "YYYY-MM-dd'T'HH:mm:ssZ";
	// Date format for use in the message details header.
	private static final String messageCenterFullOutputFormat = "hh:mm a z 'on' MM/dd/yy";
	// Date format for use in the "short dates" shown in the table rows.
	private static final String messageCenterShortOutputFormat = "MM/dd/yy";

	/**
	 * Set from the header's consultNameTV in setupHeaderView and given Talkback focus in onStart;
	 * stays null when the screen has no "messageHeaderView" field.
	 */
	TDTextView subjectHeader;

	@Override
	public void setupScreenWithData(Screen screen)
	{
		// Set the max rows to a very large num, as we will want to show all of the messages.
		maxRows = 9999;

		// The footer field is removed before super.setupScreenWithData, so the parent never builds
		// the button on devices that cannot print.
		Field emailPrintButton = Field.getFieldByName(screen.footerFields, "emailPrintButton");

		if(emailPrintButton != null && Build.VERSION.SDK_INT < 19) {
			// Printing needs API 19+, so hide the button on older devices
			screen.footerFields.remove(emailPrintButton);
		}

		// Set up the screen details so that everything is in place for the parent to
		// call our setDataRows method implementation to pass in the table row data
		super.setupScreenWithData(screen);

		// Runs after the parent has filled screenItemsContainer, because the header views are
		// inserted at index 0 above the rows already there.
		setupHeaderView(screen);

		if(swipeRefresh != null) {
			swipeRefresh.setRefreshEnabled(true);
		}
	}

	private void setupHeaderView(Screen screen)
	{
		// First just check that the project has the field defined in the screen; so that it won't crash on us.
		Field messageInfoHeaderField = Field.getFieldByName(screen.fields, "messageHeaderView");
		if(messageInfoHeaderField != null) {
			MessageHeaderView messageHeader = new MessageHeaderView(mainAct, messageInfoHeaderField, this);
			View headerSeparator = getSeparatorView(false, true);
			// Each addView at index 0 pushes the earlier views down, so the final top-to-bottom
			// order is the top-margin separator, the header, this separator, then the existing
			// items.
			screenItemsContainer.addView(headerSeparator, 0);
			screenItemsContainer.addView(messageHeader, 0);

			// Add a small separator view with a top margin above the header.
			View separatorView = getSeparatorView(false, true);
			LinearLayout.LayoutParams headerSeparatorLayoutParams = (LinearLayout.LayoutParams)separatorView.getLayoutParams();
			// 8.0f / 2 gives 4 dp, converted to pixels by density; with a density of 2.0 the top
			// margin is 8 px.
			headerSeparatorLayoutParams.topMargin = Math.round(8.0f / 2 * ApiInstance.density);
			screenItemsContainer.addView(separatorView, 0);

			// Kept so onStart can move Talkback focus to the subject text.
			subjectHeader = messageHeader.consultNameTV;
		}
	}

	@Override
	public void setDataRows()
	{
		// Flush all of the existing data rows.
		tableRows.clear();
		// Each element is expected to be a message object with sender_name, body, updated_at and
		// html keys.
		JSONArray items = getListData();

		// Handle any action buttons for this view.
		handleHeaderActionButtons();

		// Add table row data for each message in the list.
		for(int i = 0; i < items.length(); i++) {
			JSONObject aListItemDictionary = items.optJSONObject(i);
			// The returned row is ignored; the method adds it to tableRows itself.
			decideMessageTypeV2(aListItemDictionary);
		}
	}

	/**
	 * Builds a non-clickable row: sender as title, full date as subtitle, body as detail text and
	 * the short date as the right label.
	 */
	private TableRowData decideMessageTypeV2(JSONObject aListItemDictionary)
	{
		TableRowData newRowData = null;

		String messageSender = aListItemDictionary.optString("sender_name");
		String messageBody = aListItemDictionary.optString("body");
		// optString returns the text "null" for a JSON null value, so both that and a missing body
		// become a single space, keeping the body text non-empty.
		if(messageBody.isEmpty() || messageBody.equals("null")) {
			messageBody = " ";
		}

		String dateString;
		dateString = aListItemDictionary.optString("updated_at", "");
		// For "2015-09-16T14:50:00Z" on a device set to UTC this yields "02:50 PM UTC on
		// 09/16/15"; an empty updated_at gives "".
		dateString = formatDateForMessageDetailHeader(dateString);

		newRowData = new TableRowData(messageSender, new SpannableString(dateString), new SpannableString(messageBody), aListItemDictionary, true, this);
		newRowData.showCarrot = false;
		// Disabled and marked viewed, so message rows show no chevron and cannot be tapped; only
		// action rows respond to clicks.
		newRowData.enabled = false;
		newRowData.viewed = true;

		// Don't try to ellipsize this text.
		newRowData.disableEllipsize = true;

		// Set the date text, which shows on the right side
		String shortDateString = aListItemDictionary.optString("updated_at", "");
		// The same timestamp as above becomes "09/16/15" for the right-hand label.
		shortDateString = shortDateForMessageDetail(shortDateString);
		newRowData.rightLabel = shortDateString;

		// Store the boolean that tells us if this message body needs html formatting or not.
		newRowData.useHTMLBody = aListItemDictionary.optBoolean("html", false);
		tableRows.add(newRowData);

		return newRowData;
	}

	/**
	 * Adds a table row for each of the header's action buttons.
	 */
	private void handleHeaderActionButtons()
	{
		Field messageHeaderField = Field.getFieldByName(screenData.fields, "messageHeaderView");
		if(messageHeaderField != null) {
			// Only a JSONObject under "field_data" is parsed; any other value or a missing key
			// adds no action rows.
			Object messageFieldData = messageHeaderField.data.get("field_data");

			if(messageFieldData != null && messageFieldData instanceof JSONObject) {
				FieldData parsedMessageHeaderData = new FieldData((JSONObject)messageFieldData, messageHeaderField);

				if(parsedMessageHeaderData.actions != null && parsedMessageHeaderData.actions.size() > 0) {
					for(FieldData.ConsultationAction aConsultationAction : parsedMessageHeaderData.actions) {

						String actionTitle = aConsultationAction.getTitle();

						// The action's JSON becomes the row's rawData, which onListRowClicked
						// requires to be non-null before acting.
						TableRowData actionTableRowData = new TableRowData(actionTitle, "", aConsultationAction.getJsonObject(), this);

						actionTableRowData.showCarrot = true;
						actionTableRowData.enabled = true;
						actionTableRowData.useMessageHeaderExtraCell = true;
						// Action rows are hidden from printing, so the PDF holds only the header
						// and messages.
						actionTableRowData.hideFromPrinting = true;

						if(aConsultationAction.getLeftImage() != null && !aConsultationAction.getLeftImage().isEmpty()) {
							// The image name is lowercased and hyphens become underscores to match
							// drawable resource names, e.g. "icn-ok" becomes "icn_ok";
							// getIdentifier returns 0 when no such drawable exists.
							int idOfImg = activity.getResources().getIdentifier(aConsultationAction.getLeftImage().toLowerCase().replace("-", "_"), "drawable", activity.getPackageName());
							actionTableRowData.storedImageID = idOfImg;
						}

						// A non-null cellAction sends clicks on this row to handleAction instead
						// of the parent's handler.
						actionTableRowData.cellAction = aConsultationAction.getAction();
						tableRows.add(actionTableRowData);
					}
				}
			}
		}
	}

	@Override
	public void onListRowClicked(final TableRow aTableRow)
	{
		// Don't allow the user to click any rows if currently we have a background
		// task as indicated by this flag. Just return in this case.
		if(!ApiInstance.userInteractionEnabled)
			return;

		// Stop the current activity indicator view if any, as we need to move on without
		// waiting any further.
		stopActivityIndicatorViewForAllRows();
		// Stored before the action starts so the failure, document and lifecycle handlers can stop
		// this row's indicator later.
		selectedRow = aTableRow;

		// Get the tag from the TableRowData object stored in the view.
		TableRowData backendrowData = (TableRowData)aTableRow.getTag(R.id.table_row_key);

		// Check to make sure we have some data available... if not then we will not move on further...
		if(!(backendrowData.rawData != null))
			return;

		if(backendrowData.cellAction != null) {

			// Async actions disable user interaction and show a spinner on the tapped row while
			// the request runs.
			if(ListViewController.isAsyncRowAction(backendrowData.cellAction)) {
				ApiInstance.userInteractionEnabled = false;
				ListViewController.startRowActivityIndicatorView(aTableRow);
			}

			handleAction(backendrowData.cellAction, null);

		} else {

			// Rows without a cellAction fall back to the parent's click handling.
			super.onListRowClicked(aTableRow);

		}
	}

	/**
	 * Called by the Pull to refresh library when a drag pull action is completed
	 */
	@Override
	public void refreshWasPulled(boolean pinEntered) {
		Action aPullToRefreshAction = new Action();

		aPullToRefreshAction.type = "url";
		// A refresh re-requests this thread's details; the response arrives in
		// actionSuccessCompletion while swipeRefresh is still refreshing.
		aPullToRefreshAction.value = "/screens/message_center/thread_details_for_consult";

		handleAction(aPullToRefreshAction, null);

		// The refresh timer starts only when the pull came with the PIN entered.
		if(pinEntered)
			activateRefreshTimer();
	}

	@Override
	public void actionSuccessCompletion(URLResponse aResponse)
	{
		// The refreshing state tells a pull-to-refresh response apart from responses to other
		// actions, which go to the parent.
		if(swipeRefresh != null && swipeRefresh.isRefreshing()) {
			for (Screen aNewScreen : aResponse.responseScreens) {
				// If several screens share this name the last one wins; if none match, screenData
				// stays as it was but is still redrawn.
				if (aNewScreen.name.equals("MessageCenterDetail")) {
					screenData = aNewScreen;
				}
			}
			screenDataWasUpdated();
			// The header is added again after the redraw so it sits at the top of the rebuilt
			// container.
			setupHeaderView(screenData);
		} else {
			super.actionSuccessCompletion(aResponse);
		}
	}

	@Override
	public void handleDocumentAction(Action documentAction, Field aField, Runnable runWhenFinished) {
		// The parent receives a runnable that stops the selected row's activity indicator once the
		// document action completes.
		super.handleDocumentAction(documentAction, aField, new Runnable() {
			@Override
			public void run() {
				if (selectedRow != null)
					ListViewController.stopRowActivityIndicatorView(selectedRow);
			}
		});
	}

	@Override
	public void actionFailureCompletion(com.gardafen.members.sdk.api.Error anError) {
		// Stops the spinner before the parent reports the error, so a failed row action does not
		// leave the row spinning.
		if (selectedRow != null)
			ListViewController.stopRowActivityIndicatorView(selectedRow);
		super.actionFailureCompletion(anError);
	}

	@Override
	public void onActivityPaused() {
		// A paused activity would otherwise keep the row spinner running when the user returns.
		if (selectedRow != null)
			ListViewController.stopRowActivityIndicatorView(selectedRow);
		super.onActivityPaused();
	}

    @Override
    public void onPause() {
        if (selectedRow != null)
            ListViewController.stopRowActivityIndicatorView(selectedRow);
        super.onPause();
    }

	@Override
	public void onStart() {
		super.onStart();
		if(swipeRefresh != null) {
			swipeRefresh.setRefreshEnabled(true);
		}
		if (selectedRow != null)
			ListViewController.stopRowActivityIndicatorView(selectedRow);
		// Clears PDFs written by earlier prints whenever the screen starts.
		MainActivity.deleteGardafenPDFs();	/// Delete any PDF's in the directory to keep it clean
		// Move Talkback focus to the subjectHeader.
		if(!ApiInstance.isAutomatedTesting) {
			if(ApiInstance.isTalkbackEnabled()) {
				if(subjectHeader != null) {
					subjectHeader.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				}
			}
		}
	}

	/**
	 * Shows a confirmation alert whose "Okay" button checks storage permission and then prints;
	 * "Cancel" closes it without printing.
	 */
	private void checkPermissionsForPrint() {
		ArrayList<Field> btnsArr = new ArrayList<Field>();
		String color = screenData.barColor;
		Field closeButtonField = new Field();
		closeButtonField.title = "Okay";
		closeButtonField.color = color;
		// An empty or white bar color would make the button invisible, so the background color is
		// used instead, or "lightBlue" when that is also white or clear; e.g. bar "white" with
		// background "clear" gives "lightBlue".
		if(color.isEmpty() || color.equalsIgnoreCase("white")) {
			if(screenData.backgroundColor.equalsIgnoreCase("white") || screenData.backgroundColor.equalsIgnoreCase("clear")) {
				closeButtonField.color = "lightBlue";
			} else {
				closeButtonField.color = screenData.backgroundColor;
			}
		}
		closeButtonField.image = "icn-ok";
		closeButtonField.clickActionListener = new ClickActionListener() {
			@Override
			public void onFieldClicked(Field field) {
				boolean permGranted = false;
				// Runtime permissions apply only above API 22; older devices print directly.
				if (Build.VERSION.SDK_INT > 22) {
					permGranted = mainAct.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
					if (permGranted) {
						printData();
					} else {
						// Suppresses the PIN prompt while the system permission dialog is shown;
						// the callback turns it back on.
						mainAct.doNotShowPinPrompt = true;
						mainAct.setOnRequestPermissionResultCallback(new RequestPermissionResultCallback() {
							@Override
							public void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults) {
								mainAct.doNotShowPinPrompt = false;
								// 67890 must match the request code passed to requestPermissions
								// below, or the result is ignored.
								if(requestCode == 67890) {
									// The result arrays are empty when the request was interrupted
									if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
										printData();
									}
								}
							}
						});
						mainAct.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 67890);
					}
				} else {
					printData();
				}

				// Dismisses the alert right after printing starts or the permission request is
				// sent, without waiting for the result.
				mainAct.dismissAlertView(true);
			}
		};
		btnsArr.add(closeButtonField);
		mainAct.showAlertView("Print Page", null, "This page will be written to the Downloads folder", "Cancel", btnsArr, false, null);
	}

	@TargetApi(19)
	private void printData() {
        FileOutputStream fos = null;
        try{
            // getGardafenDocumentsDir checks to see if the directory exists... if not it will create it.
            if(Misc.getGardafenDocumentsDir() != null) {
                // A fixed file name means every print overwrites the previous PDF.
                final File file = new File(Misc.getGardafenDocumentsDir(), "consult_details.pdf");
                if (file.exists()) {
                    file.delete();
                }
                fos = new FileOutputStream(file);
                // US Letter page in color at 600 dpi with small margins; the resolution labels are
                // only identifiers.
                PrintAttributes printAttrs = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                        .setMinMargins(new PrintAttributes.Margins(5, 5, 5, 5))
                        .setResolution(new PrintAttributes.Resolution("blank", "blank", 600, 600))
                        .build();

                int screenItemsCount = screenItemsContainer.getChildCount();
                PrintedPdfDocument document = new PrintedPdfDocument(mainAct, printAttrs);
                ArrayList<View> viewsToRemove = new ArrayList<View>();
                for (int i = 0; i < screenItemsCount; i++) {
                    View childView = screenItemsContainer.getChildAt(i);
                    // Views tagged with gardafen_separator_no_print are left out of the drawing;
                    // only visible ones are collected, so only those are made visible again
                    // afterwards.
                    Object obj = childView.getTag(R.id.gardafen_separator_no_print);
                    boolean deleteView = (obj != null && (Boolean) obj);
                    if (deleteView && childView.getVisibility() == View.VISIBLE) {
                        viewsToRemove.add(childView);
                    }
                }

                for (View hiddenView : viewsToRemove) {
                    // INVISIBLE keeps each view's layout space, so the other items keep their
                    // positions while drawn.
                    hiddenView.setVisibility(View.INVISIBLE);
                }
                try {
                // Exactly one page is produced; the whole container is scaled onto it.
                for (int p = 0; p < 1; p++) {
                    PdfDocument.Page page = document.startPage(p);
                    page.getCanvas().setDensity(page.getCanvas().getDensity() * 4);
                    // Scale the container so that it fits the page
                    View printContainer = screenItemsContainer;
                    // The smaller of the height and width ratios is used so the container fits
                    // both ways; e.g. a 612x792 page and a 1080x3000 container give 0.264 and
                    // 0.567, so 0.264.
                    float scale = (float) (page.getCanvas().getHeight()) / printContainer.getHeight();
                    float scale2 = (float) page.getCanvas().getWidth() / printContainer.getWidth();
                    if (scale > scale2) {
                        scale = scale2;
                    }
                    Canvas canvas = page.getCanvas();
                    canvas.scale(scale, scale);
                    printContainer.draw(canvas);
                    document.finishPage(page);
                }
                } finally {
                    for (View hiddenView : viewsToRemove) {
                        hiddenView.setVisibility(View.VISIBLE);
                    }
                }

                // The document must be written before close; fos itself is closed in the outer
                // finally.
                document.writeTo(fos);
                document.close();
                // Launch a PDF viewer after 5 seconds
                mainAct.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent iViewPDF;
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".gardafenfilesprovider", file);
                            iViewPDF = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, "application/pdf");
                            iViewPDF.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } else {
                            uri = Uri.fromFile(file);
                            iViewPDF = new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, "application/pdf");
                        }
                        // Grant every matching viewer access to the file
                        List<ResolveInfo> resInfoList = mainAct.getPackageManager().queryIntentActivities(iViewPDF, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            mainAct.grantUriPermission(packageName, iViewPDF.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        List<ResolveInfo> list = mainAct.getPackageManager().queryIntentActivities(iViewPDF, 0);
                        // Shows an error instead of starting the intent when no app can open a
                        // PDF.
                        if (list.size() > 0) {
                            mainAct.startActivity(iViewPDF);
                        } else {
                            mainAct.showError("Error: No PDF Viewers Available");
                        }
                    }
                }, 5000);
            }
        }catch(Exception ex){
            // Any failure while writing is only logged, and no viewer is scheduled.
            Logger.TDLogE(this,"Error creating message PDF");
        }finally{
            // Runs on success and failure alike so the output stream is not left open.
            if(fos != null){
                try{
                    fos.close();
                }catch(IOException e){
                    Logger.TDLogE(this,"Error closing message PDF");
                }
            }
        }
	}

	@Override
	public void invokeSelector(String aSelectorString) {

		// "printData" is handled here; all other selectors go to the parent.
		if (aSelectorString.equals("printData")) {
			checkPermissionsForPrint();
		} else {
			super.invokeSelector(aSelectorString);
		}
	}

	@Override
	public void onActivityResumed()
	{
		super.onActivityResumed();

		// Delete any PDF files written for printing.
		MainActivity.deleteGardafenPDFs();
	}

	private static String formatDateForMessageDetailHeader(String aDateString)
	{
		String newStr = "";

		// Null or empty input returns "" without attempting to parse.
		if(aDateString != null && aDateString.isEmpty() == false) {
			newStr = fullDateTimeFormatStringWithTimeZoneMCV2(aDateString, messageCenterFullOutputFormat);
		}

		return newStr;
	}

	private static String shortDateForMessageDetail(String aDateString)
	{
		String newStr = "";

		// Same guard as the header format; only the output pattern differs.
		if(aDateString != null && aDateString.isEmpty() == false) {
			newStr = fullDateTimeFormatStringWithTimeZoneMCV2(aDateString, messageCenterShortOutputFormat);
		}

		return newStr;
	}

	/**
	 * Returns true only when geocoding finds a first result that has both a latitude and a
	 * longitude; Geocoder.getFromLocationName blocks while it looks up the address.
	 */
	private boolean canFindPharmacyOnMap(String aPharmAddress)
	{
		if(aPharmAddress != null && aPharmAddress.isEmpty() == false && Geocoder.isPresent()) {
			Geocoder mapGeoCoder = new Geocoder(activity, Locale.ENGLISH);
			try {
				// At most one result is requested, since only the first one is checked.
				List<Address> addresses = mapGeoCoder.getFromLocationName(aPharmAddress, 1);

				if(addresses.size() > 0) {

					Address firstAddressFound = addresses.get(0);

					if(firstAddressFound.hasLatitude() && firstAddressFound.hasLongitude()) {
						return true;
					}
				}

			} catch (IOException anIOException) {

				// A lookup IOException is printed and the method falls through to false.
				anIOException.printStackTrace();
			}
		}

		return false;
	}

	private static String fullDateTimeFormatStringWithTimeZoneMCV2(String aString, String dateOutputFormat)
	{
		// The device's default zone decides the zone shown in the output.
		final String defaultTimeZoneIdString = TimeZone.getDefault().getID();
		String formatted = aString;

		try {
			// A sample date before we can format it is: 2015-09-16T14:50:00Z
			DateTimeFormatter formatterRead = DateTimeFormat.forPattern(messageCenterDateInputFormat).withZoneUTC();
			DateTime dateRepresenation = formatterRead.parseDateTime(aString);

			// An ID of null or the text "null" falls back to UTC output.
			boolean timeZoneIdValid = defaultTimeZoneIdString != null && !defaultTimeZoneIdString.toLowerCase().equals("null");
			DateTimeFormatter formatterWrite = DateTimeFormat.forPattern(dateOutputFormat).withZone( (timeZoneIdValid) ? DateTimeZone.forID(defaultTimeZoneIdString) : DateTimeZone.UTC );

			// If parsing fails, or forID throws for an unknown zone ID, the input string is
			// returned unchanged instead of a formatted date.
			formatted = dateRepresenation.toString(formatterWrite);
		} catch(Exception anException) {
			Logger.TDLogE(MessageCenterDetailViewController.class, "Failed to parse MCV2 date.");
		}

		return formatted;
	}
}
