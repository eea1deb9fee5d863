/*
 * Drives the calendar screens through a host with a JAMBOX speaker and a fake calendar of three
 * events: Standup an hour ahead with two dial-ins and a code, Planning ten days ahead and Offsite
 * twenty days ahead. Tests open activities by intent, click rows or labelled views, and take the
 * activity or intent each click starts from host.follow(). Results pass between activities by hand
 * through receiveResult. Besides what the screens show, tests check what they write: event 7's
 * description in the fake calendar, the shared preferences, and which services are started or
 * stopped.
 */
package com.pridarix.companion.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pridarix.awv2.PridarixServiceProxy;
import com.pridarix.companion.AgendaSettingsActivity;
import com.pridarix.companion.FeedbackActivity;
import com.pridarix.companion.R;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeCalendarProvider;
import com.pridarix.stubs.FakeSpeaker;
import com.pridarix.stubs.HostSoundPool;
import com.pridarix.stubs.HostTextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The agenda, event details, alert settings and calendar router screens. */
@RunWith(RobolectricTestRunner.class)
public class CalendarScreensTest {

    /**
     * A minute and a day in milliseconds, for placing events relative to now.
     */
    static final long MIN = 60000, DAY = 1440 * MIN;
    AppHost host;
    FakeCalendarProvider cal;
    /**
     * standup holds the value addEvent returns for Standup, which the event screen's data URI
     * carries.
     */
    long now, standup;

    @Before
    public void setUp() throws Exception {
        cal = FakeCalendarProvider.install();
        HostSoundPool.played.clear();
        HostTextToSpeech.spoken.clear();
        host = AppHost.start(FakeSpeaker.Model.JAMBOX);
        new Thread(() -> new PridarixServiceProxy(host.app)).start(); // the app's proxy starts and binds the audio service
        // these screens have no endless animation: frames come whenever the looper runs
        org.robolectric.shadows.ShadowChoreographer.setPaused(false);
        now = System.currentTimeMillis();
        // An hour ahead, so the meeting is listed but not in progress; its text gives two dial-ins
        // and one code.
        standup = cal.addEvent(7, "Standup", "Dial 555-123-4567 or 1-800-555-0199\nCode 98765", "Room 1",
                now + 60 * MIN, now + 90 * MIN, false, 0xff3366cc, 1);
        // Planning, at ten days, falls inside the two-week agenda, and Offsite, at twenty days,
        // falls outside; the agenda test relies on both.
        cal.addEvent(8, "Planning", null, null, now + 10 * DAY, now + 10 * DAY + 60 * MIN, false, 0xff33cc66, 1);
        cal.addEvent(9, "Offsite", null, null, now + 20 * DAY, now + 20 * DAY + 60 * MIN, false, 0xff33cc66, 1);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void agendaListsTheNextTwoWeeksAndARowOpensTheEvent() {
        Activity agenda = host.open(new Intent(AgendaActivity.class.getName()));
        String screen = host.screen(agenda);
        // The whole screen text is the failure message, so a miss shows what was listed.
        assertTrue(screen, screen.contains("Standup") && screen.contains("Planning") && !screen.contains("Offsite"));
        ListView list = (ListView) agenda.findViewById(R.id.agenda_list);
        // Row 0 is Standup, the earliest event.
        shadowOf(list).performItemClick(0);
        Activity event = host.follow();
        assertTrue(event instanceof EventActivity);
        assertEquals("Standup", ((TextView) event.findViewById(R.id.title)).getText().toString());

    }

    @Test
    public void eventDetailsShowChangePreviewAndCall() {
        Activity a = host.open(new Intent(host.app, EventActivity.class)
                .setData(Uri.parse("content://com.android.calendar/instances/when/" + standup)));
        Spinner dialin = (Spinner) a.findViewById(R.id.dialin), passcode = (Spinner) a.findViewById(R.id.passcode);
        // The longer toll-free number comes first; items() leaves out the spinner's extra rows,
        // which hold no number.
        assertEquals("1-800-555-0199 | 555-123-4567", items(dialin));
        assertEquals("98765", items(passcode));

        // Choosing 555-123-4567 writes a companion line into the description with that number and
        // the passcode; idle lets the write finish.
        dialin.setSelection(1);
        host.idle(500);
        // The original text stays in place, followed by a blank line and the companion line.
        assertTrue(cal.description(7), cal.description(7).endsWith(
                "\nCode 98765\n\nPridarix Companion:tel=555-123-4567&pass=98765\n"));

        // The preview plays the alert although the meeting is an hour away; nt_call shows the
        // dial-in was found.
        a.findViewById(R.id.previewAudio).performClick();
        assertTrue(host.await(60000, () -> HostTextToSpeech.spoken.contains("Standup")));
        assertTrue(HostSoundPool.played.contains(R.raw.nt_call));

        click(a, "Call now");
        Intent call = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call uses the number chosen above, not the first one found.
        assertEquals("tel:555-123-4567,,,98765%23", call.getDataString());
        click(a, "Open in calendar");
        Intent view = host.started.get(host.started.size() - 1);
        // The calendar view intent names event 7 and carries the instance's start as beginTime.
        assertEquals("content://com.android.calendar/events/7", view.getDataString());
        assertEquals(now + 60 * MIN, view.getLongExtra("beginTime", 0));

        // The second-to-last spinner row is the no-dial-in choice.
        dialin.setSelection(dialin.getCount() - 2); // no dial-in number: no passcode either
        host.idle(500);
        assertTrue(cal.description(7), cal.description(7).endsWith("Pridarix Companion:tel=&pass=\n"));
        assertFalse(passcode.isEnabled());
    }

    @Test
    public void feedbackPicksAnEventThroughTheAgenda() {
        Activity feedback = host.open(new Intent(FeedbackActivity.class.getName()).putExtra("issueType", 1));
        click(feedback, "Pick a calendar event");
        Activity agenda = host.follow();
        // Kept so the agenda's result can be delivered against the intent that opened it.
        Intent toAgenda = host.started.get(host.started.size() - 1);
        assertTrue(agenda instanceof AgendaActivity);
        // Row 1 is Planning, event 8.
        shadowOf((ListView) agenda.findViewById(R.id.agenda_list)).performItemClick(1);
        Activity event = host.follow();
        Intent toEvent = host.started.get(host.started.size() - 1);
        click(event, "Pick this event");
        // Picking sets the event screen's result and finishes it.
        assertTrue(event.isFinishing());
        // The event screen's result is handed to the agenda by hand; the agenda then passes
        // eventId 8 on and finishes.
        shadowOf(agenda).receiveResult(toEvent, shadowOf(event).getResultCode(), shadowOf(event).getResultIntent());
        assertTrue(agenda.isFinishing());
        assertEquals(8, shadowOf(agenda).getResultIntent().getLongExtra("eventId", -1));
        shadowOf(feedback).receiveResult(toAgenda, shadowOf(agenda).getResultCode(), shadowOf(agenda).getResultIntent());
        // The feedback screen shows the picked event's title.
        assertEquals("Planning", ((TextView) feedback.findViewById(R.id.pick_calendar)).getText().toString());
    }

    @Test
    public void alertSettingsAreStoredAndStartOrStopTheService() {
        // The router is opened by its action name; its rows 0 and 1 lead to the agenda and to the
        // settings.
        Activity router = host.open(new Intent("com.pridarix.companion.calendar.CalendarActivity"));
        ListView routes = (ListView) router.findViewById(android.R.id.list);
        shadowOf(routes).performItemClick(0);
        assertTrue(host.follow() instanceof AgendaActivity);
        shadowOf(routes).performItemClick(1);
        Activity settings = host.follow();
        assertTrue(settings instanceof AgendaSettingsActivity);

        ListView rows = (ListView) settings.findViewById(R.id.settings_list);
        View[] row = rows(rows);
        // With alerts and reminders on, the rows are: alerts, reminders, period, polite alerts and
        // dial-in only.
        assertEquals(5, row.length);
        row[3].findViewById(R.id.toggle).performClick(); // polite alerts off
        row[4].findViewById(R.id.toggle).performClick(); // dial-in only
        assertEquals(3, ((Spinner) row[2].findViewById(R.id.spinner)).getCount()); // 5, 10, 15: periods the alerts can speak
        ((Spinner) row[2].findViewById(R.id.spinner)).setSelection(2, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((ArrayAdapter<?>) rows.getAdapter()).notifyDataSetChanged(); // rows drawn again
        row = rows(rows);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(((CheckBox) row[3].findViewById(R.id.toggle)).isChecked());
        // Turning reminders off removes the period row: five rows become four.
        row[1].findViewById(R.id.toggle).performClick(); // reminders off: no period row
        assertEquals(4, rows.getAdapter().getCount());
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(host.app);
        assertFalse(sp.getBoolean("polite_alerts", true));
        assertTrue(sp.getBoolean("dialin_only", false));
        assertEquals("15", sp.getString("reminder_period", "10"));
        assertFalse(sp.getBoolean("calendar_reminders", true));

        // Cleared so the next started or stopped service read below is the one the toggle caused.
        shadowOf(host.app).clearStartedServices();
        // With alerts off only the alerts row remains and the service is stopped; turning them on
        // starts it again.
        rows(rows)[0].findViewById(R.id.toggle).performClick(); // alerts off
        assertFalse(sp.getBoolean("calendar_alerts", true));
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(PridarixCalendarService.class.getName(), shadowOf(host.app).getNextStoppedService().getAction());
        rows(rows)[0].findViewById(R.id.toggle).performClick(); // and on again
        assertEquals(PridarixCalendarService.class.getName(), shadowOf(host.app).getNextStartedService().getAction());
    }

    /** The row views the list shows, laid out afresh. */
    private static View[] rows(ListView list) {
        // Laying the list out at 480 by 2000 makes it create row views; only rows that fit in that
        // height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        View[] rows = new View[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = list.getChildAt(i);
        return rows;
    }

    /** The numbers a spinner offers (not its extra rows). */
    private static String items(AdapterView<?> s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            Object o = s.getAdapter().getItem(i);
            // Null items are the extra rows; the others are joined with " | ".
            if (o != null) sb.append(sb.length() > 0 ? " | " : "").append(((Instance.DialinNumberItem) o).text());
        }
        return sb.toString();
    }

    /** Clicks the view showing the text. */
    private void click(Activity a, String text) {
        // Searches depth-first from the decor view and takes the first TextView whose text matches
        // exactly; buttons count, being TextViews.
        View v = find(a.getWindow().getDecorView(), text);
        // Fails, with the text as message, if no view matches or the click is not handled.
        assertTrue(text, v != null && v.performClick());
        // The follow lets any activity or intent the click started be handled before the test goes
        // on.
        host.follow();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
