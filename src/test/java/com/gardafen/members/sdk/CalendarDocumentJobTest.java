/*
 * Covers two device hand-offs from the dashboard's visit card. For the calendar, a test
 * ContentProvider is registered under the calendar authority, and the member goes through the
 * SDK's prompt and permission request. The test then checks the single stored event and its
 * reminder, and that a second add is refused because the provider's event lookup now finds the
 * event. For the PDF, a viewer activity that accepts application/pdf is registered and storage
 * permission is granted. Tapping the summary must write gardafen.pdf into the SDK's documents
 * directory and then start an ACTION_VIEW intent through the SDK's file provider.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import com.gardafen.members.backend.BackendModel.Consult;
import com.gardafen.members.sdk.utils.Misc;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A visit goes into the device calendar; a visit's PDF is saved and handed to a viewer. */
public class CalendarDocumentJobTest extends JobTestBase {

    /** Stand-in for the device's calendar provider: one primary calendar; keeps the events and reminders inserted. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * The lists are static because Robolectric creates the provider instance, and the test
         * reads the inserted rows through the class.
         */
        static final List<ContentValues> events = new ArrayList<>();
        static final List<ContentValues> reminders = new ArrayList<>();

        /**
         * Clearing on creation makes each setupContentProvider call start with no events or
         * reminders.
         */
        @Override public boolean onCreate() { events.clear(); reminders.clear(); return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // MatrixCursor rejects rows whose length differs from the projection, so a calendars
            // query must ask for exactly five columns; the first value, 1, becomes the event's
            // CALENDAR_ID.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/calendars")) {
                cursor.addRow(new Object[] {1L, "ada@example.com", "Ada", "ada@example.com", "1"});
            } else {
                for (ContentValues event : events) {
                    // Any other query is treated as an event lookup by the first selection
                    // argument, and one row per matching _ID is returned. A non-empty cursor is
                    // what makes the second add report that the visit is already saved.
                    if (event.getAsString(CalendarContract.Events._ID).equals(args[0])) cursor.addRow(new Object[] {args[0]});
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids are 1-based positions in the chosen list, so the first event inserted comes back
            // as its URI with /1 appended.
            List<ContentValues> rows = uri.getPath().startsWith("/reminders") ? reminders : events;
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Consult visit;

    /**
     * The consult is kept in a field so each test can check its id in the calendar event or the
     * PDF text.
     */
    private MainActivity dashboardWithVisit() {
        login("token-ada", "Ada", "Lovelace");
        visit = backend.addConsult(backend.member("token-ada"), "Follow-up", "Requested", "2030-03-04T15:00:00Z");
        return opened(gardafen::dashboard);
    }

    @Test
    public void visitIsPutInTheCalendar() {
        // The provider must be registered before the dashboard opens, so the SDK's calendar
        // queries reach it.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        MainActivity activity = dashboardWithVisit();

        ScreenEngineJobTest.tap(activity, "Add to calendar");
        settle(2);
        assertTrue(shownTexts(activity).contains("Enable calendar access to remind you of your visit"));
        ScreenEngineJobTest.tap(activity, "Okay");
        settle(2);
        // the member grants the calendar permissions that the SDK asks for
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // Two grant results are passed, one for each of the two calendar permissions the SDK is
        // expected to ask for.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        settle(2);

        assertEquals(1, DeviceCalendar.events.size());
        ContentValues event = DeviceCalendar.events.get(0);
        assertEquals("Gardafen Video Visit", event.getAsString(CalendarContract.Events.TITLE));
        // The event id is the visit id followed by the characters "8362", joined as strings.
        assertEquals(visit.id + "8362", event.getAsString(CalendarContract.Events._ID));
        assertEquals(1L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals(15, (int) DeviceCalendar.reminders.get(0).getAsInteger(CalendarContract.Reminders.MINUTES));
        assertTrue(shownTexts(activity).toString(), shownTexts(activity).contains("Visit event was added"));

        // the same visit again is refused
        ScreenEngineJobTest.tap(activity, "Okay");
        settle(2);
        ScreenEngineJobTest.tap(activity, "Add to calendar");
        settle(2);
        // The refused second add leaves the provider with its single event.
        assertEquals(1, DeviceCalendar.events.size());
        assertTrue(shownTexts(activity).toString(), shownTexts(activity).contains("Visit already saved to calendar"));
    }

    @Test
    public void visitSummaryPdfOpensInAViewer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The package manager gets a viewer activity with a DEFAULT-category ACTION_VIEW filter
        // for application/pdf, so the SDK finds a handler for the document.
        ComponentName viewer = new ComponentName("com.example.pdfviewer", "com.example.pdfviewer.ViewActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        MainActivity activity = dashboardWithVisit();

        ScreenEngineJobTest.tap(activity, "Visit summary (PDF)");
        File saved = new File(Misc.getGardafenDocumentsDir(), "gardafen.pdf");
        // The file is written asynchronously, so the test waits for it and then idles three
        // seconds for the viewer intent to start.
        idleUntil(saved::exists);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // ISO_8859_1 turns each byte into one char, so binary parts of the PDF can't break the
        // header and text checks.
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF") && text.contains("Visit #" + visit.id + ": Follow-up"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets a content URI from the SDK's file provider, not a raw file path.
        assertEquals("com.gardafen.members.sdk.gardafenfilesprovider", view.getData().getAuthority());
    }
}
