/*
 * Runs calendar alerts end to end on a simulated phone and speaker. Each test fills
 * FakeCalendarProvider, and start() then brings up the host, the audio service proxy and the
 * speaker link, after which the calendar service checks events and plays its widgets. Tests press
 * or long-press the speaker button through send() and watch four things: the sounds in
 * HostSoundPool, the titles in HostTextToSpeech, the call intents the host started and the alarm
 * the service schedules. They can also change preferences and force another check with recheck().
 * The recorded lists and the service's static event map outlive a test, so setUp clears the lists
 * and tearDown clears the map.
 */
package com.pridarix.companion.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.awv2.PridarixServiceProxy;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Calendar alerts on the speaker: PridarixCalendarService as PridarixService starts it. */
@RunWith(RobolectricTestRunner.class)
public class CalendarAlertsTest {

    /**
     * One minute in milliseconds; every event time below is an offset of whole or part minutes
     * from now.
     */
    static final long MIN = 60000;
    /**
     * A readable dial-in with a trailing '#'; the call asserted later keeps the number, adds three
     * commas of pause and encodes the code's '#' as %23.
     */
    static final String DIAL = "Dial 555-123-4567, code 98765#";
    AppHost host;
    FakeCalendarProvider cal;
    /**
     * Taken from the real clock, because the service checks events against the current time rather
     * than a fixed one.
     */
    long now;

    @Before
    public void setUp() {
        // Installed before start() so the service's first check already reads this provider.
        cal = FakeCalendarProvider.install();
        // The recorded sounds and speech are static lists shared by all tests; clearing them lets
        // a test compare whole sequences, as longPressDismisses does.
        HostSoundPool.played.clear();
        HostTextToSpeech.spoken.clear();
        now = System.currentTimeMillis();
    }

    /** The phone with the calendar as set up so far, and the app's audio service started. */
    private void start() throws Exception {
        host = AppHost.start(FakeSpeaker.Model.JAMBOX);
        new Thread(() -> new PridarixServiceProxy(host.app)).start(); // the app's proxy starts and binds the audio service
        // the speaker link is up before the app's clock reaches the first check, as on a phone (else the link drops the alert)
        assertTrue(host.hold(() -> PridarixDevice.instance().getDeviceInfo() != null
                && PridarixDevice.instance().getDeviceInfo().status == 0));
        host.follow(); // PridarixService started the calendar service
    }

    @After
    public void tearDown() {
        host.stop();
        // The service keeps its events in a static map that survives host.stop(); left full, a
        // later test would see this test's events, for example in pendingNotifications().
        ReflectionHelpers.<Map<?, ?>>getStaticField(PridarixCalendarService.class, "events").clear();
    }

    @Test
    public void meetingInProgressIsAnnouncedAndPressesDialIn() throws Exception {
        // Started ten minutes ago and ending in fifty, so it is in progress at the first check;
        // polite alerts are left at their default, so the first sound is the instructions tone,
        // not the full announcement.
        cal.addEvent(7, "Standup", DIAL, "Room 1", now - 10 * MIN, now + 50 * MIN, false, 0xff3366cc, 1);
        cal.addInstance(7, now + 1440 * MIN, now + 1500 * MIN); // tomorrow's does not hide today's
        start();
        assertTrue(host.await(60000, () -> played(R.raw.tone_plus_instructions)));
        assertEquals(now + 50 * MIN, calendarAlarm()); // next check when the meeting ends

        press(); // the polite tone leads to the meeting
        assertTrue(host.await(60000, () -> HostTextToSpeech.spoken.contains("Standup")));
        press(); // join
        assertTrue(host.await(60000, () -> call() != null));
        // From DIAL: the number, three commas, then 98765 with its '#' written as %23.
        assertEquals("tel:555-123-4567,,,98765%23", call().getData().toString());
        List<Integer> played = HostSoundPool.played;
        assertEquals(Arrays.asList(R.raw.tone_plus_instructions, R.raw.tone_calendar_notification, R.raw.nt_call),
                played.subList(0, 3)); // then in progress, how to join, as far as it got
        // The last two sounds come from the join press: the action tone and then the joining
        // notice.
        assertEquals(Arrays.asList(R.raw.aw_action_v5, R.raw.nt_joining), played.subList(played.size() - 2, played.size()));
        // Across the whole flow the title is spoken exactly once.
        assertEquals(Arrays.asList("Standup"), HostTextToSpeech.spoken);
    }

    @Test
    public void longPressDismisses() throws Exception {
        // With polite alerts off the full announcement plays at once: notification tone, meeting,
        // in progress.
        pref("polite_alerts", false);
        // No dial-in in the description, so the alert says meeting rather than call.
        cal.addEvent(8, "Design review", "Room 4", null, now - 10 * MIN, now + 50 * MIN, false, 0xff3366cc, 1);
        start();
        assertTrue(host.await(60000, () -> played(R.raw.nt_inprogress)));
        // One alert stays pending until the user acts on it.
        assertEquals(1, PridarixCalendarService.pendingNotifications());
        // Starting a long press dismisses: aw_dismiss is added to the sounds and the pending count
        // falls to 0.
        send(PridarixDevice.instance().events.EventLongPressStart);
        assertTrue(host.await(30000, () -> played(R.raw.aw_dismiss)));
        assertEquals(Arrays.asList(R.raw.tone_calendar_notification, R.raw.nt_meeting, R.raw.nt_inprogress,
                R.raw.aw_dismiss), HostSoundPool.played);
        assertEquals(Arrays.asList("Design review"), HostTextToSpeech.spoken);
        assertEquals(0, PridarixCalendarService.pendingNotifications());
    }

    @Test
    public void severalMeetingsGiveTheMultipleMeetingsAlert() throws Exception {
        // Two meetings in progress at once, begun 10 and 5 minutes ago.
        cal.addEvent(7, "Standup", DIAL, null, now - 10 * MIN, now + 50 * MIN, false, 0xff3366cc, 1);
        cal.addEvent(8, "Design review", null, null, now - 5 * MIN, now + 25 * MIN, false, 0xff3366cc, 1);
        start();
        assertTrue(host.await(60000, () -> played(R.raw.nt_multiple_now)));
        // Neither meeting's own announcement plays; only the tone and the multiple-meetings notice
        // do.
        assertEquals(Arrays.asList(R.raw.tone_calendar_notification, R.raw.nt_multiple_now), HostSoundPool.played);
        assertTrue(host.await(30000, () -> host.app.getString(R.string.multiple_meetings_in_progress)
                .equals(ShadowToast.getTextOfLatestToast())));
        // Standup began five minutes earlier than Design review, so its title is the one read out
        // first.
        press(); // the menu of meetings in progress, the earliest first
        assertTrue(host.await(30000, () -> HostTextToSpeech.spoken.contains("Standup")));
    }

    @Test
    public void preferencesChooseWhatIsPlayed() throws Exception {
        // Dial-in only: Design review, in progress but without a dial-in, raises nothing.
        pref("dialin_only", true);
        pref("polite_alerts", false);
        // The period is stored as a string, as the settings screen stores it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("reminder_period", "15").commit();
        cal.addEvent(8, "Design review", null, null, now - 10 * MIN, now + 50 * MIN, false, 0xff3366cc, 1);
        start();
        now = System.currentTimeMillis(); // the reminder's minutes count from the check, after the start
        // 12 min 50 s after the check is inside the 15-minute window; 770000 ms is 12.83 minutes,
        // rounded up to "in 13".
        cal.addEvent(7, "Standup", DIAL, null, now + 12 * MIN + 50000, now + 40 * MIN, false, 0xff3366cc, 1);
        recheck();
        assertTrue(host.await(60000, () -> played(R.raw.nt_in13)));
        // Only Standup's reminder plays, with "call" because it has a dial-in; Design review stays
        // silent.
        assertEquals(Arrays.asList(R.raw.tone_calendar_notification, R.raw.nt_call, R.raw.nt_in13), HostSoundPool.played);
        assertEquals(Arrays.asList("Standup"), HostTextToSpeech.spoken);
    }

    @Test
    public void alertsAndRemindersCanBeTurnedOff() throws Exception {
        pref("calendar_reminders", false);
        // Five and a half minutes ahead, inside the default ten-minute reminder window.
        long begin = now + 5 * MIN + 30000;
        cal.addEvent(7, "Standup", DIAL, null, begin, now + 40 * MIN, false, 0xff3366cc, 1);
        start();
        // An alarm equal to begin proves the check ran and scheduled nothing earlier, as reminders
        // are off.
        assertTrue(host.await(60000, () -> calendarAlarm() == begin)); // checked; no reminder window
        pref("calendar_reminders", true);
        pref("calendar_alerts", false);
        recheck();
        // Reminders on but alerts off: the alarm moves inside the window, yet the sound list stays
        // empty, as the final assertion shows.
        assertTrue(host.await(60000, () -> calendarAlarm() < begin)); // checked: a reminder is due
        pref("calendar_alerts", true);
        recheck();
        assertTrue(host.await(60000, () -> played(R.raw.tone_plus_instructions)));
        // The list holds only this sound, so neither earlier check played anything.
        assertEquals(Arrays.asList(R.raw.tone_plus_instructions), HostSoundPool.played);
    }

    /**
     * An explicit start by the service's action name makes it check again with the current
     * preferences.
     */
    private void recheck() {
        host.startService(new Intent(PridarixCalendarService.class.getName()));
    }

    /** A single press, past the 1 s (real time) in which a press still goes to the widget played before. */
    private void press() {
        send(PridarixDevice.instance().events.EventSinglePress);
    }

    /**
     * Every event, long presses included, waits 1.5 s of real time before the speaker sends it.
     */
    private void send(com.pridarix.jci.JciEvents.HSEvent event) {
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        host.speaker.sendEvent(event);
    }

    /**
     * commit() writes synchronously, so the value is in place before the next check reads it.
     */
    private void pref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    private static boolean played(int raw) {
        return HostSoundPool.played.contains(raw);
    }

    /**
     * The first ACTION_CALL intent the host started, or null; await() polls it until a call
     * appears.
     */
    private Intent call() {
        for (Intent i : host.started) {
            if (Intent.ACTION_CALL.equals(i.getAction())) return i;
        }
        return null;
    }

    /** When the calendar service's alarm is set for (0 if none). */
    private long calendarAlarm() {
        // Only alarms whose PendingIntent carries the calendar service's action count; when
        // several match, the last in the list wins.
        ShadowAlarmManager am = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        long at = 0;
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped rather than read.
            Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (i != null && PridarixCalendarService.class.getName().equals(i.getAction())) at = a.triggerAtTime;
        }
        return at;
    }
}
