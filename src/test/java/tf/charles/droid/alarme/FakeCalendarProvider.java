/*
 * Answers the two kinds of calendar query the app makes. Any URI whose path starts with /calendars
 * gets every added calendar. Every other URI is treated as an instance query, filtered by calendar
 * id only. Tests fill it with addCalendar and addEvent after registering it, and its write methods
 * change nothing.
 */
package tf.charles.droid.alarme;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the device's calendar provider: visible calendars and event instances.
 */
public class FakeCalendarProvider extends ContentProvider {
    /**
     * Each row holds six values, in the order of the calendars cursor's columns.
     */
    public final List<Object[]> calendars = new ArrayList<>();
    public final List<long[]> instances = new ArrayList<>();

    public void addCalendar(int id, String accountType, String accountName, String displayName) {
        // The display name fills both NAME and CALENDAR_DISPLAY_NAME.
        calendars.add(new Object[]{accountType, accountName, id, displayName, displayName, 0xFF0000FF});
    }

    /** An event of the calendar from begin to end (ms). */
    public void addEvent(int calendarId, long begin, long end) {
        instances.add(new long[]{calendarId, begin, end});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (uri.getPath().startsWith("/calendars")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{
                CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.CALENDAR_COLOR});
            calendars.forEach(cursor::addRow);
            return cursor;
        }
        // Uses the caller's projection, which must be begin then end as in evenementEnCours; the
        // time range in the URI is ignored, so that method's begin <= moment < end test does all
        // the filtering.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (long[] instance : instances) {
            // Compares the id as text with the first selection argument, the form in which
            // evenementEnCours passes it.
            if (String.valueOf(instance[0]).equals(args[0])) {
                cursor.addRow(new Object[]{instance[1], instance[2]});
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
