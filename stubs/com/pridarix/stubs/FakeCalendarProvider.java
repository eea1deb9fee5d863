/*
 * Host stand-in (not app code): the phone's calendar provider, authority com.android.calendar,
 * which Robolectric does not have. It keeps in memory the events and instances a run gives it and
 * answers what the calendar code asks: instances/when/<begin>/<end> (instances overlapping the
 * window, optional "Instances._id=<n>" selection, sorted by startDay then startMinute, worked out
 * from begin in the default time zone, or UTC for all-day events as the provider does), and
 * events/<id>. update() of events/<id> stores the new description, which later instance queries
 * show, and notifies observers of events/<id>.
 *
 * FakeCalendarProvider cal = FakeCalendarProvider.install();
 * cal.addEvent(7, "Standup", "Dial 555-123-4567, code 1234#", "Room 1", begin, end, false, 0xff3366cc, 1);
 * cal.addInstance(7, begin + DateUtils.DAY_IN_MILLIS, end + DateUtils.DAY_IN_MILLIS);  // recurring
 */
package com.pridarix.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FakeCalendarProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.calendar";

    private static final String[] INSTANCE_COLUMNS = {"_id", "event_id", "title", "description",
            "eventLocation", "begin", "end", "startDay", "startMinute", "endDay", "endMinute", "allDay",
            "calendar_color", "color", "displayColor", "eventStatus"};
    private static final String[] EVENT_COLUMNS = {"_id", "title", "description", "eventLocation",
            "dtstart", "dtend", "allDay", "calendar_color", "eventColor", "displayColor", "eventStatus"};
    private static final Pattern ID_SELECTION = Pattern.compile("\\s*(?:Instances\\.)?_id\\s*=\\s*(\\d+)\\s*");
    private static final long DAY = 86400000L;
    private static final int EPOCH_JULIAN_DAY = 2440588;

    private static class Event {
        long id;
        String title, description, location;
        boolean allDay;
        int color, status;
    }

    private static class Occurrence {
        long id, begin, end;
        Event event;
    }

    private final Map<Long, Event> events = new LinkedHashMap<Long, Event>();
    private final List<Occurrence> occurrences = new ArrayList<Occurrence>();
    private long nextInstanceId = 1001; // apart from event ids, so a mix-up of the two shows

    /** Registers a fresh provider for com.android.calendar in the running Robolectric test. */
    public static FakeCalendarProvider install() {
        return Robolectric.setupContentProvider(FakeCalendarProvider.class, AUTHORITY);
    }

    /**
     * Adds an event and its first instance; returns the instance _id (what the agenda's rows and
     * EventActivity's data carry). status: 0 tentative, 1 confirmed, 2 cancelled.
     */
    public synchronized long addEvent(long id, String title, String description, String location,
            long begin, long end, boolean allDay, int color, int status) {
        Event e = new Event();
        e.id = id;
        e.title = title;
        e.description = description;
        e.location = location;
        e.allDay = allDay;
        e.color = color;
        e.status = status;
        events.put(id, e);
        return addInstance(id, begin, end);
    }

    /** Adds another instance of a (recurring) event; returns its _id. */
    public synchronized long addInstance(long eventId, long begin, long end) {
        Occurrence o = new Occurrence();
        o.id = nextInstanceId++;
        o.event = events.get(eventId);
        if (o.event == null) throw new IllegalArgumentException("no event " + eventId);
        o.begin = begin;
        o.end = end;
        occurrences.add(o);
        return o.id;
    }

    /** The event's description as last written (by addEvent or an update). */
    public synchronized String description(long eventId) {
        return events.get(eventId).description;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 4 && path.get(0).equals("instances") && path.get(1).equals("when")) {
            long from = Long.parseLong(path.get(2));
            long to = Long.parseLong(path.get(3));
            Long onlyId = null;
            if (selection != null) {
                Matcher m = ID_SELECTION.matcher(selection);
                if (!m.matches()) throw new UnsupportedOperationException("selection " + selection);
                onlyId = Long.parseLong(m.group(1));
            }
            if (sortOrder != null && !sortOrder.replace(" ", "").equalsIgnoreCase("startDayASC,startMinuteASC")) {
                throw new UnsupportedOperationException("sort order " + sortOrder);
            }
            List<Occurrence> found = new ArrayList<Occurrence>();
            for (Occurrence o : occurrences) {
                if (o.begin <= to && o.end >= from && (onlyId == null || o.id == onlyId)) found.add(o);
            }
            found.sort(Comparator.comparingLong((Occurrence o) -> localMillis(o.begin, o.event.allDay))
                    .thenComparingLong(o -> o.id));
            String[] cols = projection != null ? projection : INSTANCE_COLUMNS;
            MatrixCursor c = new MatrixCursor(cols);
            for (Occurrence o : found) c.addRow(row(cols, INSTANCE_COLUMNS, o.event, o));
            return c;
        }
        if (path.size() == 2 && path.get(0).equals("events")) {
            Event e = events.get(Long.parseLong(path.get(1)));
            String[] cols = projection != null ? projection : EVENT_COLUMNS;
            MatrixCursor c = new MatrixCursor(cols);
            if (e != null) c.addRow(row(cols, EVENT_COLUMNS, e, first(e)));
            return c;
        }
        throw new UnsupportedOperationException("query " + uri);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 2 || !path.get(0).equals("events") || selection != null) {
            throw new UnsupportedOperationException("update " + uri);
        }
        Event e = events.get(Long.parseLong(path.get(1)));
        if (e == null) return 0;
        for (String key : values.keySet()) {
            if (key.equals("description")) e.description = values.getAsString(key);
            else if (key.equals("title")) e.title = values.getAsString(key);
            else if (key.equals("eventLocation")) e.location = values.getAsString(key);
            else throw new UnsupportedOperationException("update of " + key);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("insert " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private Occurrence first(Event e) {
        Occurrence first = null;
        for (Occurrence o : occurrences) {
            if (o.event == e && (first == null || o.begin < first.begin)) first = o;
        }
        return first;
    }

    /** Milliseconds since the epoch on the wall clock: local time, UTC for all-day events. */
    private static long localMillis(long millis, boolean allDay) {
        return millis + (allDay ? 0 : TimeZone.getDefault().getOffset(millis));
    }

    private static Object[] row(String[] cols, String[] known, Event e, Occurrence o) {
        long begin = localMillis(o.begin, e.allDay);
        long end = localMillis(o.end, e.allDay);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i];
            if (!Arrays.asList(known).contains(col)) throw new IllegalArgumentException("no column " + col);
            switch (col) {
                case "_id": row[i] = known == INSTANCE_COLUMNS ? o.id : e.id; break;
                case "event_id": row[i] = e.id; break;
                case "title": row[i] = e.title; break;
                case "description": row[i] = e.description; break;
                case "eventLocation": row[i] = e.location; break;
                case "begin": case "dtstart": row[i] = o.begin; break;
                case "end": case "dtend": row[i] = o.end; break;
                case "startDay": row[i] = Math.floorDiv(begin, DAY) + EPOCH_JULIAN_DAY; break;
                case "startMinute": row[i] = Math.floorMod(begin, DAY) / 60000; break;
                case "endDay": row[i] = Math.floorDiv(end, DAY) + EPOCH_JULIAN_DAY; break;
                case "endMinute": row[i] = Math.floorMod(end, DAY) / 60000; break;
                case "allDay": row[i] = e.allDay ? 1 : 0; break;
                case "eventStatus": row[i] = e.status; break;
                default: row[i] = e.color; // calendar_color, color (before ICS), eventColor, displayColor
            }
        }
        return row;
    }
}
