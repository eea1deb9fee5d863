/*
 * Checks where the welcome screen sends the app at launch: a WATSON model goes to the tutorial the
 * first time and home once tutorial_completed is set, a MINI_JAMBOX goes home with no tutorial,
 * and with Bluetooth off the app lands on setup. launch waits until more than one activity has
 * been started, and the tests read index 1 of the started list as the welcome screen's choice.
 */
package com.pridarix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 2: the welcome screen routes by the device's state. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    AppHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    /** Launches the app with the EULA accepted; returns the screen the welcome screen goes on to. */
    private Activity launch(AppHost h) {
        host = h;
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("eula_accepted", true).commit();
        host.launch();
        // Waits up to 60 seconds for a second started activity, then returns whichever activity is
        // in front.
        assertTrue(host.screen(host.front()), host.await(60000, () -> host.started.size() > 1));
        return host.front();
    }

    /** Names of the activities the app started, by class or action. */
    private List<String> started() {
        List<String> names = new ArrayList<String>();
        for (Intent i : host.started) {
            // Explicit intents are named by their component's class and action-launched ones by
            // their action, so both forms can be compared with class names.
            names.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return names;
    }

    @Test
    public void connectedHeadsetGoesToTutorialTheFirstTime() throws Exception {
        Activity front = launch(AppHost.start(FakeSpeaker.Model.WATSON));
        assertTrue(host.screen(front), front instanceof TutorialActivity);
        assertTrue(started().contains(WelcomeActivity.class.getName()));
    }

    @Test
    public void connectedHeadsetWithTutorialDoneGoesHome() throws Exception {
        AppHost h = AppHost.start(FakeSpeaker.Model.WATSON);
        // Written before launch, so the welcome screen reads the tutorial as already done.
        PreferenceManager.getDefaultSharedPreferences(h.app).edit().putBoolean("tutorial_completed", true).commit();
        launch(h);
        List<String> names = started();
        assertEquals(names.toString(), HomeFragmentActivity.class.getName(), names.get(1));
    }

    @Test
    public void connectedSpeakerGoesHomeWithoutTutorial() throws Exception {
        launch(AppHost.start(FakeSpeaker.Model.MINI_JAMBOX));
        List<String> names = started();
        assertEquals(names.toString(), HomeFragmentActivity.class.getName(), names.get(1));
        // A speaker model never passes through the tutorial on its way home.
        assertTrue(!names.contains(TutorialActivity.class.getName()));
    }

    @Test
    public void bluetoothOffGoesToSetup() throws Exception {
        Activity front = launch(AppHost.startBluetoothOff());
        assertTrue(host.screen(front), front instanceof SetupActivity);
    }
}
