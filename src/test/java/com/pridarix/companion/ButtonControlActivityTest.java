/*
 * Checks that choosing a button-press option on the button-control screen is saved to the app's
 * default preferences. The test starts a fake host with a Jambox speaker and binds the audio
 * service through the proxy on its own thread. It waits for the device status to read 0, then
 * opens the screen by its action. It taps the first list row and the first item of the dialog that
 * opens, then reads back the "button_option" preference.
 */
package com.pridarix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.awv2.PridarixServiceProxy;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** ButtonControlActivity, opened by its action as HomeActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class ButtonControlActivityTest {
    /**
     * Created inside the test rather than in a setup method, so the test must assign it before
     * tearDown stops it.
     */
    AppHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void buttonPressChoiceIsStored() throws Exception {
        host = AppHost.start(FakeSpeaker.Model.JAMBOX);
        new Thread(() -> new PridarixServiceProxy(host.app)).start(); // the app's proxy starts and binds the audio service
        // Waits up to ten seconds for the device to report status 0, because the proxy binds on
        // another thread and the screen reads device info once it opens.
        assertTrue(host.await(10000, () -> PridarixDevice.instance().getDeviceInfo().status == 0));
        Activity buttons = host.open(new Intent(ButtonControlActivity.class.getName()));
        host.idle(100); // a frame passes
        shadowOf((ListView) buttons.findViewById(android.R.id.list)).performItemClick(0);
        host.idle(100); // a frame passes
        // The dialog only exists after the row click and a frame, so its first item is clicked
        // here and must be stored as the string "1".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.idle(100); // a frame passes
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(buttons).getString("button_option", null));
    }
}
