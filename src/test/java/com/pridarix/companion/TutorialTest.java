/*
 * Checks the first-run tutorial that a WATSON model reaches after launch with the EULA accepted:
 * paging through its three pages, playing the demo tone, and both ways out, DONE on the last page
 * and SKIP on the first. Pages change through a synthetic left swipe on the page flipper, played
 * reads the app's SoundPool through reflection, and startedServices passes each service the app
 * asked for to the host so it runs. Every exit must set tutorial_completed, start the calendar
 * service and open the home activity.
 */
package com.pridarix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pridarix.audiowidgets.SoundPoolPlayer;
import com.pridarix.companion.calendar.PridarixCalendarService;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Job 5: the first-run tutorial on a connected headset. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    AppHost host;
    TutorialActivity tutorial;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start(FakeSpeaker.Model.WATSON);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("eula_accepted", true).commit();
        host.launch();
        // Launch can take a while, so the wait allows up to 60 seconds for the tutorial to reach
        // the front.
        assertTrue(host.screen(host.front()), host.await(60000, () -> host.front() instanceof TutorialActivity));
        tutorial = (TutorialActivity) host.front();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void swipeLeft() {
        View flipper = tutorial.findViewById(R.id.tutorialPageFlipper);
        long t = SystemClock.uptimeMillis();
        // A touch down at x 400 and up at x 100 on the same row, 100 ms apart, makes a 300-pixel
        // leftward swipe; the 500 ms idle lets the page change finish.
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        host.idle(500);
    }

    /**
     * The same visibility rule as in the setup tests: the view and every ancestor must be VISIBLE,
     * and a missing view counts as shown.
     */
    private boolean shown(int id) {
        View v = tutorial.findViewById(id);
        while (v != null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return true;
    }

    /** Whether the app's sound pool (alive while a tone plays) has played the raw resource. */
    private static boolean played(int resId) {
        // A null player or pool yields false instead of throwing, so a poll on this keeps waiting
        // until a tone starts.
        Object player = ReflectionHelpers.getStaticField(SoundPoolPlayer.class, "sInstance");
        SoundPool pool = player == null ? null : ReflectionHelpers.<SoundPool>getField(player, "soundPool");
        return pool != null && shadowOf(pool).wasResourcePlayed(resId);
    }

    /** Serves the services the app started; returns their actions. */
    private List<String> startedServices() {
        List<String> actions = new ArrayList<String>();
        Intent s;
        // Drains the queue of started services, and each one is passed to the host so it actually
        // runs; the loop ends once the queue is empty.
        while ((s = shadowOf(host.app).getNextStartedService()) != null) {
            actions.add(s.getAction());
            host.startService(s);
        }
        return actions;
    }

    @Test
    public void threePagesShowMeHowPlaysOnTheHeadsetAndDoneFinishes() {
        assertTrue(shown(R.id.batteryLifeHeader));
        assertEquals("SKIP", ((TextView) tutorial.findViewById(R.id.batteryLifeSkipLink)).getText().toString());
        swipeLeft();
        assertTrue(host.screen(tutorial), shown(R.id.calendarReminderHeader));
        swipeLeft();
        assertTrue(host.screen(tutorial), shown(R.id.oneTouchConfCallHeader));

        tutorial.findViewById(R.id.oneTouchConfCallButton).performClick();
        // While the tone plays, the button reads "Stop now".
        assertEquals("Stop now", ((TextView) tutorial.findViewById(R.id.oneTouchConfCallButton)).getText().toString());
        assertTrue(host.await(10000, () -> played(R.raw.tutorial_introduction)));

        // After the tone, the link shown on the first page reads DONE rather than SKIP.
        assertTrue(host.screen(tutorial), shown(R.id.batteryLifeSkipLink));
        assertEquals("DONE", ((TextView) tutorial.findViewById(R.id.batteryLifeSkipLink)).getText().toString());
        // Clearing first leaves only the services started by the exit click for startedServices to
        // drain.
        shadowOf(host.app).clearStartedServices();
        tutorial.findViewById(R.id.batteryLifeSkipLink).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("tutorial_completed", false));
        assertTrue(startedServices().contains(PridarixCalendarService.class.getName()));
        assertTrue(tutorial.isFinishing());
        assertEquals(HomeFragmentActivity.class.getName(), shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skipRecordsTheTutorialDoneAndStartsTheCalendarService() {
        shadowOf(host.app).clearStartedServices();
        tutorial.findViewById(R.id.batteryLifeSkipLink).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("tutorial_completed", false));
        assertTrue(startedServices().contains(PridarixCalendarService.class.getName()));
        assertTrue(tutorial.isFinishing());
        assertEquals(HomeFragmentActivity.class.getName(), shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
    }
}
