/*
 * Drives the no-device home activity, opened by its action string, in three states: no speaker
 * with a stored session, no session at all, and a connected MINI_JAMBOX with a session. Each test
 * assigns a fresh AppHost to host before anything can fail, because tearDown stops it
 * unconditionally. The session uid goes into default shared preferences before the activity opens,
 * and whether it is there decides which screen the open returns.
 */
package com.pridarix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.awv2.PridarixServiceProxy;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeCalendarProvider;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NoDeviceFragmentActivity, opened by its action as the host would open it. */
@RunWith(RobolectricTestRunner.class)
public class NoDeviceFragmentActivityTest {
    AppHost host;

    /**
     * Starts the host with the given speaker model (null for none), writes the session uid with
     * commit so it is stored before the open, then opens the activity by its class-name action. A
     * null session removes the key, because SharedPreferences treats putString with null as a
     * removal.
     */
    private Activity open(FakeSpeaker.Model model, String session) throws Exception {
        host = AppHost.start(model);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("session_uid", session).commit();
        return host.open(new Intent(NoDeviceFragmentActivity.class.getName()));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void withoutADeviceTheAgendaAndMusicPagesAndOutputButtonWork() throws Exception {
        long now = System.currentTimeMillis();
        // Event 42 starts one hour from now and ends an hour later, so it is still upcoming and is
        // expected on the agenda page.
        FakeCalendarProvider.install().addEvent(42, "Standup", "pin: 4821", "Room 5",
                now + DateUtils.HOUR_IN_MILLIS, now + 2 * DateUtils.HOUR_IN_MILLIS, false, 0xff3366cc, 1);
        Activity home = open(null, "S1");
        // Tapping the output button and idling a second lets the pager settle; the assertion below
        // expects page index 1.
        home.findViewById(R.id.ivOutput).performClick();
        host.idle(1000);
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        String screen = host.screen(home);
        // The screen dump puts the tab titles on consecutive lines, with MUSIC indented under
        // AGENDA.
        assertTrue(screen, screen.contains("AGENDA\n  MUSIC"));
        assertTrue(screen, screen.contains("Standup"));
        assertTrue(screen, screen.contains("No playlists yet"));
    }

    @Test
    public void signedOutGoesToSignIn() throws Exception {
        // With no session, the open lands on the sign-in screen instead of this activity.
        assertTrue(open(null, null) instanceof SignInSignUpActivity);
    }

    @Test
    public void connectedGoesToTheHomeScreen() throws Exception {
        host = AppHost.start(FakeSpeaker.Model.MINI_JAMBOX);
        // The test then polls until the device info reports status 0, the value these tests wait
        // for before treating the speaker as connected.
        new Thread(() -> new PridarixServiceProxy(host.app)).start(); // the app's proxy starts and binds the audio service
        assertTrue(host.await(10000, () -> PridarixDevice.instance().getDeviceInfo().status == 0));
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("session_uid", "S1")
                .putBoolean("has_jaws_shown", true).commit(); // no Jaws tutorial over the home screen
        // A connected device with a session sends the open on to the home activity.
        assertTrue(host.open(new Intent(NoDeviceFragmentActivity.class.getName())) instanceof HomeFragmentActivity);
    }
}
