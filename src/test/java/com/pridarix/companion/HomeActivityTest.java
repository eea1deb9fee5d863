/*
 * Drives the older home screen, HomeActivity, under Robolectric. Each test starts the app host
 * with a speaker model and starts the audio service proxy. It waits for the device to report
 * status 0, then opens the screen by its action name. Tests click views and check shared
 * preferences, service start and stop intents, speaker words, launched activities and the update
 * dialog. The two service helpers drain Robolectric's recorded intent queues, so each check
 * consumes what it reads. tearDown stops the host after every test.
 */
package com.pridarix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.awv2.PridarixServiceProxy;
import com.pridarix.companion.calendar.CalendarActivity;
import com.pridarix.companion.calendar.PridarixCalendarService;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

/** HomeActivity, the older home screen, opened by its action as the host would. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Assigned by open in each test and stopped by tearDown.
     */
    AppHost host;

    /**
     * The screen is opened only after the device reports status 0, so it starts with device info
     * available. The assertTrue fails the test if that takes longer than 10000 ms.
     */
    private Activity open(FakeSpeaker.Model model) throws Exception {
        host = AppHost.start(model);
        // The proxy is built on a separate thread while host.await below polls for the connection
        // on the test thread.
        new Thread(() -> new PridarixServiceProxy(host.app)).start(); // the app's proxy starts and binds the audio service
        assertTrue(host.await(10000, () -> PridarixDevice.instance().getDeviceInfo().status == 0));
        // The intent carries only an action equal to the class name, so the app's own intent
        // filter has to resolve it.
        Activity home = host.open(new Intent(HomeActivity.class.getName()));
        host.idle(100); // a frame passes
        return home;
    }

    /** Whether the app started a service with this action since the last look. */
    private boolean startedService(String action) {
        Intent i;
        // getNextStartedService removes each intent it returns. Non-matching intents are dropped.
        // After a match, the intents behind it stay queued for the next call.
        while ((i = shadowOf(host.app).getNextStartedService()) != null) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the app stopped a service with this action since the last look. */
    private boolean stoppedService(String action) {
        Intent i;
        // Same draining rule as startedService, applied to the stopped-service queue.
        while ((i = shadowOf(host.app).getNextStoppedService()) != null) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void togglesChangeWhatTheyName() throws Exception {
        Activity home = open(FakeSpeaker.Model.MINI_JAMBOX);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        home.findViewById(R.id.battery_meter_toggle).performClick();
        // The lookup default is true, so false here proves the click wrote false to the
        // preference.
        assertFalse(prefs.getBoolean("battery_notifications", true));

        View calendar = home.findViewById(R.id.calendar_notification_toggle);
        // The first click turns calendar alerts off and stops the calendar service. The second
        // click turns them back on and starts it again. Opposite lookup defaults make each assert
        // prove that a value was really stored.
        calendar.performClick();
        assertFalse(prefs.getBoolean("calendar_alerts", true));
        assertTrue(stoppedService(PridarixCalendarService.class.getName()));
        calendar.performClick();
        assertTrue(prefs.getBoolean("calendar_alerts", false));
        assertTrue(startedService(PridarixCalendarService.class.getName()));

        CheckBox live = home.findViewById(R.id.live_audio_toggle);
        assertFalse(live.isChecked());
        live.performClick();
        assertTrue(live.isChecked());
        // Bit 0 of the speaker's DSP8 word must be set by the click, and the device singleton must
        // agree.
        assertEquals(1, host.speaker.word(FakeSpeaker.DSP8) & 1);
        assertTrue(PridarixDevice.instance().isLiveAudioEnabled());
    }

    @Test
    public void rowsMenuAndUpdatePromptOpenTheirScreens() throws Exception {
        // An offered version of 9.0 makes the screen show the update prompt as soon as it opens.
        CompanionUpdateInfo.setUpdateInfo("Version 9.0 is out", "store", "days", "1", "9.0",
                org.robolectric.RuntimeEnvironment.getApplication());
        Activity home = open(FakeSpeaker.Model.JAMBOX);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS); // a frame passes; no browser to follow into
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Config.getStoreUri(), store.getData());

        // The name shown comes from the JAMBOX model.
        assertEquals("Jambox", ((TextView) home.findViewById(R.id.deviceName)).getText().toString());
        home.findViewById(R.id.deviceImage).performClick();
        // Each row's screen is followed, checked by type and finished, so home is in front again
        // for the next tap.
        Activity config = host.follow();
        assertTrue(config instanceof ConfigurationActivity);
        config.finish();
        home.findViewById(R.id.ButtonControlOption).performClick();
        Activity buttons = host.follow();
        assertTrue(buttons instanceof ButtonControlActivity);
        buttons.finish();
        ((View) home.findViewById(R.id.calendar_notification_toggle).getParent()).performClick();
        Activity calendarScreen = host.follow();
        assertTrue(calendarScreen instanceof CalendarActivity);
        calendarScreen.finish();

        shadowOf(home).clickMenuItem(R.id.about);
        Activity about = host.follow();
        assertTrue(about instanceof AboutActivity);
        // Sign-out in About is followed back to home, which must finish with COMPANION_SIGNOUT as
        // its result code.
        about.findViewById(R.id.about_sign_out).performClick();
        host.follow();
        assertTrue(home.isFinishing());
        assertEquals(HomeActivity.COMPANION_SIGNOUT, shadowOf(home).getResultCode());
    }

    @Test
    public void updateOffersWithAFourthPartOrASuffixArePrompted() throws Exception {
        CompanionUpdateInfo.setUpdateInfo("Version 9.0.0.1 is out", "store", "days", "1", "9.0.0.1",
                org.robolectric.RuntimeEnvironment.getApplication());
        Activity home = open(FakeSpeaker.Model.JAMBOX);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // If the prompt is missing, host.screen(home) becomes the failure message.
        assertTrue(host.screen(home), prompt != null && prompt.isShowing());
        assertEquals("Version 9.0.0.1 is out", ((TextView) shadowOf(prompt).getView()).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // skip
        host.idle(100); // a frame passes: the dialog handles the click

        // After skipping, a version with a suffix, 9.0-beta, is stored. Resuming home must prompt
        // again.
        CompanionUpdateInfo.setUpdateInfo("Version 9.0 beta is out", "store", "days", "1", "9.0-beta", home);
        host.resume(home);
        prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(host.screen(home), prompt.isShowing());
        assertEquals("Version 9.0 beta is out", ((TextView) shadowOf(prompt).getView()).getText().toString());
    }
}
