/*
 * Tests the rules of Instance directly, with no calendar provider or speaker. instance() builds an
 * Instance from a one-row cursor in Instance's own projection. The tests then check three things:
 * what Instance finds in the text (dial-ins, passcodes, conference type and telephone URL), which
 * widget createWidget returns for a given time and settings, and when nextCheck asks to be called
 * again. setUp starts a host with no speaker and waits for the thread that creates the audio
 * service proxy, since widgets use that service. Widgets are compared as strings: tones() keeps
 * the part before the first CRLF, and chain() builds the expected string after the leading
 * notification tone.
 */
package com.pridarix.companion.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import com.pridarix.awv2.AudioWidget;
import com.pridarix.awv2.PridarixServiceProxy;
import com.pridarix.companion.R;
import com.pridarix.stubs.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules the calendar alerts rest on: what Instance finds in an event and what it plays when. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

    static final long MIN = 60000;
    /**
     * Reminder periods of 10 and 15 minutes in milliseconds, passed to createWidget and nextCheck.
     */
    static final int PERIOD = 10 * 60000, QUARTER = 15 * 60000;
    AppHost host;
    /**
     * A fixed instant, so rounding and window results do not depend on when the test runs.
     */
    long now = 1800000000000L;

    @Before
    public void setUp() throws Exception {
        // No speaker model: these tests only build widgets and read their strings.
        host = AppHost.start(null);
        // widgets use the audio service: the app's first proxy (off the main thread) starts and binds it
        Thread t = new Thread(() -> new PridarixServiceProxy(host.app));
        t.start();
        // Once the thread has ended, the proxy constructor has returned and the service is bound.
        assertTrue(host.await(30000, () -> !t.isAlive()));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private Instance instance(String title, String description, String location, long begin, long end) {
        MatrixCursor c = new MatrixCursor(Instance.getProjection());
        // Values go in the projection's column order; only title, description, begin, end and
        // location vary, and the rest stay fixed.
        c.addRow(new Object[] {1001, title, description, begin, end, 0, 0, 0xff3366cc, 7, 1, location});
        // Instance reads the current row when it is constructed, so the cursor must be on it
        // first.
        c.moveToFirst();
        return new Instance(host.app, c);
    }

    private static List<String> texts(List<Instance.DialinNumberItem> items) {
        List<String> l = new ArrayList<String>();
        // A null list becomes an empty one, so results compare with listOf() either way.
        if (items != null) for (Instance.DialinNumberItem i : items) l.add(i.text());
        return l;
    }

    @Test
    public void dialInsAndPasscodesAreFoundInTheEvent() {
        // The inputs cover each drop: "Agenda for 2024" is too short to count, "555 123 4567"
        // repeats the local number's digits, and the title's "777-888" returns as passcode 777888
        // without its dash.
        Instance i = instance("Budget (conf code: 777-888)", "Agenda for 2024\n"
                + "Toll free: 1-800-555-0199\n"
                + "International: +44 20 7946 0958 12\n"
                + "Local: (555) 123-4567, or 555 123 4567\n"
                + "Participant code: 246810\n"
                + "Ref 99887766", "Room 5", now, now + 30 * MIN);
        // longest first (parentheses count), over 12 digits last; repeats (by digits) and short runs dropped
        assertEquals(listOf("(555) 123-4567", "1-800-555-0199", "99887766", "+44 20 7946 0958 12"),
                texts(i.scanForDialIns()));
        // The dial-in used is the first one the scan returns.
        assertEquals("(555) 123-4567", i.getDialInNumber().text());
        // "code" lines first, then title and location, then bare runs of 5 or more digits
        assertEquals(listOf("246810", "777888", "99887766"), texts(i.scanForPasscodes()));
        assertTrue(i.bestPasscodeFound());
        // Number, three commas, then the best passcode with '#' encoded as %23.
        assertEquals("tel:(555) 123-4567,,,246810%23", i.telUrl());
    }

    @Test
    public void theCompanionLineAndServiceTypeDecideWhatIsDialled() {
        // The companion line overrides the description: its tel and pass are dialled, and the scan
        // lists its number before the one in the text.
        Instance i = instance("Sync", "Dial 555-123-4567, code 98765\nPridarix Companion:tel=5550001111&pass=4242",
                null, now, now + 30 * MIN);
        assertEquals("5550001111", i.getDialInNumber().text());
        assertEquals("4242", i.getAccessCode().text());
        assertEquals(listOf("5550001111", "555-123-4567"), texts(i.scanForDialIns()));
        assertEquals("tel:5550001111,,,4242%23", i.telUrl());

        // An empty tel= means no dial-in was chosen, so both the number and the URL are null even
        // though the text has one.
        i = instance("Sync", "Dial 555-123-4567, code 98765\nPridarix Companion:tel=&pass=", null, now, now + 30 * MIN);
        assertNull(i.getDialInNumber()); // the user chose no dial-in
        assertNull(i.telUrl());

        i = instance("Sync", "https://example.webex.com/join\nCall +1 555 123 4567, access code 98765", null, now, now + 30 * MIN);
        assertEquals(Instance.ConferenceType.WEBEX, i.conferenceType());
        // For this type the leading '+' is dropped and the URL goes on past the code with further
        // pauses and encoded '#'s.
        assertEquals("tel:1 555 123 4567,,,98765%23,,%23,,,%23", i.telUrl());

        // With usejbc=true the jbc string is dialled as given, with only its '#' encoded.
        i = instance("Sync", "Call 555-123-4567\nJBC:555-222-3333,,,11#\nPridarix Companion:tel=&pass=&jbc=555-222-3333,,,11#&usejbc=true",
                null, now, now + 30 * MIN);
        assertTrue(i.hasDialIn()); // the scan reads the line, as the screens and alerts do first
        assertEquals("tel:555-222-3333,,,11%23", i.telUrl());
    }

    @Test
    public void theAlertDependsOnTheTimeAndTheDialIn() {
        String dial = "Dial 555-123-4567, code 98765";
        // Started 30 s ago: "to call into", the title, "press button", dismiss; notified is set,
        // reminded is not.
        Instance i = instance("Standup", dial, null, now - 30000, now + 30 * MIN);
        assertEquals(chain(R.raw.nt_tocallinto, "Standup", R.raw.nt_pressbutton, R.raw.aw_dismiss), tones(i.createWidget(now, false, true, PERIOD, true)));
        assertTrue(i.notified);
        assertFalse(i.reminded);
        // Five minutes in, the same meeting is announced as a call in progress, followed by how to
        // call.
        i = instance("Standup", dial, null, now - 5 * MIN, now + 30 * MIN);
        assertEquals(chain(R.raw.nt_call, "Standup", R.raw.nt_inprogress, R.raw.nt_tocallpress, R.raw.aw_dismiss),
                tones(i.createWidget(now, false, true, PERIOD, true)));
        i = instance("Review", null, null, now - 5 * MIN, now + 30 * MIN);
        assertEquals(chain(R.raw.nt_meeting, "Review", R.raw.nt_inprogress), tones(i.createWidget(now, true, true, PERIOD, true)));

        // reminders: "in N minutes", N rounded up
        i = instance("Standup", dial, null, now + 9 * MIN, now + 30 * MIN);
        assertEquals(chain(R.raw.nt_call, "Standup", R.raw.nt_in9), tones(i.createWidget(now, true, true, PERIOD, true)));
        assertTrue(i.reminded);
        // Rounding up: 12 min + 1 ms gives 13, exactly 14 min gives 14, and 14 min + 1 ms gives
        // 15, still inside the quarter-hour window.
        assertEquals(chain(R.raw.nt_meeting, "Review", R.raw.nt_in13),
                tones(instance("Review", null, null, now + 12 * MIN + 1, now + 30 * MIN).createWidget(now, true, true, QUARTER, true)));
        assertEquals(chain(R.raw.nt_meeting, "Review", R.raw.nt_in14),
                tones(instance("Review", null, null, now + 14 * MIN, now + 30 * MIN).createWidget(now, true, true, QUARTER, true)));
        assertEquals(chain(R.raw.nt_meeting, "Review", R.raw.nt_in15),
                tones(instance("Review", null, null, now + 14 * MIN + 1, now + 30 * MIN).createWidget(now, true, true, QUARTER, true)));

        // nothing outside the window, with reminders off, or for all-day events; a preview plays as in progress
        assertNull(instance("Review", null, null, now + 11 * MIN, now + 30 * MIN).createWidget(now, true, true, PERIOD, true));
        assertNull(instance("Review", null, null, now + 5 * MIN, now + 30 * MIN).createWidget(now, true, false, PERIOD, true));
        assertNull(instance("Offsite", null, null, now - MIN, now + 1440 * MIN).createWidget(now, true, true, PERIOD, true));
        // An hour ahead and outside any window, yet in preview mode it plays as in progress and
        // leaves notified false.
        i = instance("Review", null, null, now + 60 * MIN, now + 90 * MIN);
        i.setPreviewMode(true);
        assertEquals(chain(R.raw.nt_meeting, "Review", R.raw.nt_inprogress), tones(i.createWidget(now, true, true, PERIOD, false)));
        assertFalse(i.notified);
    }

    @Test
    public void theNextCheckIsTheReminderTheStartOrTheEnd() {
        // Start 30 and end 60 minutes after now; each call below passes a different current time.
        Instance i = instance("Standup", null, null, now + 30 * MIN, now + 60 * MIN);
        assertEquals(now + 20 * MIN, i.nextCheck(now, PERIOD)); // the reminder
        assertEquals(now + 30 * MIN, i.nextCheck(now, 0)); // reminders off: the start
        // 20 min 30 s is inside the window before the start, so the next check rounds up to 21
        // minutes.
        assertEquals(now + 21 * MIN, i.nextCheck(now + 20 * MIN + 30000, PERIOD)); // in the window: on the minute
        assertEquals(now + 60 * MIN, i.nextCheck(now + 40 * MIN, PERIOD)); // in progress: the end
        assertEquals(0, i.nextCheck(now + 61 * MIN, PERIOD)); // over
    }

    private static List<String> listOf(String... s) {
        return java.util.Arrays.asList(s);
    }

    /** The tones a widget plays, after the leading notification tone. */
    private static String tones(AudioWidget w) {
        String s = w.toString();
        int cut = s.indexOf("\r\n");
        // Without a CRLF the whole string is kept.
        return cut < 0 ? s : s.substring(0, cut);
    }

    private static String chain(Object... parts) {
        // Raw ids are written as lowercase hex by Integer.toHexString and strings as tts tags,
        // behind the tone every calendar widget begins with.
        StringBuilder sb = new StringBuilder("<res_id:0x" + Integer.toHexString(R.raw.tone_calendar_notification) + ">");
        for (Object p : parts) {
            sb.append(p instanceof String ? "<tts:" + p + ">" : "<res_id:0x" + Integer.toHexString((Integer) p) + ">");
        }
        return sb.toString();
    }
}
