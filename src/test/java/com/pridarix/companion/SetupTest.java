/*
 * Walks the setup screen through each connection problem by changing Bluetooth state through
 * Robolectric shadows and system broadcasts, never by calling the activity, then checks the text
 * shown and where each button leads. toSetup launches with the EULA already accepted and waits up
 * to a minute for SetupActivity to reach the front. A speaker, when a test needs one, is installed
 * before toSetup, so the app finds it paired at launch. awaitShown polls shown and text together,
 * and tearDown drops the speaker's link before stopping the host.
 */
package com.pridarix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.pridarix.companion.datamodel.Device;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeSpeaker;
import com.pridarix.stubs.HostBluetoothAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.HashSet;

/** Job 3: the setup screen shows each connection problem, produced through the phone's state, and its buttons work. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    AppHost host;
    /**
     * Set only by pairedSpeakerSwitchedOff and null in the other tests, which is why tearDown
     * checks it.
     */
    FakeSpeaker speaker;

    @After
    public void tearDown() {
        if (speaker != null) {
            speaker.dropLink();
        }
        host.stop();
    }

    /** Launches the app (EULA accepted before) and waits for it to reach the setup screen. */
    private SetupActivity toSetup(AppHost h) {
        host = h;
        // Stored with commit before launch, so the app starts with the EULA already accepted.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("eula_accepted", true).commit();
        host.launch();
        assertTrue(host.await(60000, () -> host.front() instanceof SetupActivity));
        return (SetupActivity) host.front();
    }

    /** A speaker paired with the phone but switched off (not connected). */
    private FakeSpeaker pairedSpeakerSwitchedOff(FakeSpeaker.Model model) {
        speaker = FakeSpeaker.install(model);
        // Taking the device out of the headset shadow's connected list leaves it paired but not
        // connected.
        shadowOf(HostBluetoothAdapter.headset()).removeDevice(speaker.device);
        return speaker;
    }

    /** The speaker switches on: the phone's headset profile connects it and says so. */
    private void speakerConnects() {
        // The shadow is updated before the broadcast, so any receiver that queries the headset
        // profile already finds the device connected.
        shadowOf(HostBluetoothAdapter.headset()).addConnectedDevice(speaker.device);
        // The extras describe a DISCONNECTED to CONNECTED transition, matching the shadow state
        // set just above.
        host.app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, speaker.device));
    }

    private static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        // A view counts as shown only if it and every ancestor up to the root are VISIBLE. An id
        // that finds no view skips the loop and returns true, so callers check the text as well.
        while (v != null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return true;
    }

    private static String text(Activity a, int id) {
        // Assumes the id names a TextView that exists; otherwise the cast or the call throws.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the screen shows the text in the view, visible. */
    private void awaitShown(final Activity a, final int id, final int string) {
        // Polls for up to 20 seconds; on a timeout the assertion message is a dump of the screen.
        boolean ok = host.await(20000, () -> shown(a, id) && text(a, id).equals(a.getString(string)));
        assertTrue(host.screen(a), ok);
    }

    @Test
    public void bluetoothOffShowsStatus2AndBluetoothOnRestartsWelcome() throws Exception {
        SetupActivity setup = toSetup(AppHost.startBluetoothOff());
        awaitShown(setup, R.id.connectToPridarixDevice, R.string.companion_requires_bluetooth_turned_on);
        assertTrue(!shown(setup, R.id.questionmarkButton));

        // The size before the change is the index of the next started intent, the one the
        // Bluetooth-on reaction starts.
        int before = host.started.size();
        // The adapter shadow is enabled first, so anything the STATE_ON broadcast triggers reads
        // Bluetooth as on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        host.idle(100);
        assertTrue(setup.isFinishing());
        // Setup restarts the flow by starting an intent whose action is WelcomeActivity's class
        // name.
        assertEquals(WelcomeActivity.class.getName(), host.started.get(before).getAction());
    }

    @Test
    public void bluetoothSettingsButtonOpensSettingsAndItsReturnRestartsWelcome() throws Exception {
        SetupActivity setup = toSetup(AppHost.startBluetoothOff());
        setup.findViewById(R.id.bluetoothSettingsButton).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.intent.getAction());

        // Even a cancelled result from Bluetooth settings finishes setup and restarts the welcome
        // screen.
        shadowOf(setup).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(setup.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(host.app).peekNextStartedActivity().getAction());
    }

    @Test
    public void noPridarixPairedShowsStatus3() throws Exception {
        SetupActivity setup = toSetup(AppHost.start(null));
        // another Bluetooth speaker is paired and connects over A2DP; the app looks for a Pridarix one
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        // The only bonded device is this other speaker, so the A2DP connection below brings no
        // Pridarix device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singletonList(other)));
        host.app.sendBroadcast(new Intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        awaitShown(setup, R.id.connectToPridarixDevice, R.string.connect_your_pridarix);
        // The ready link stays hidden while the help button shows.
        assertTrue(!shown(setup, R.id.okImReadyLink));
        assertTrue(shown(setup, R.id.questionmarkButton));
    }

    @Test
    public void pairedSpeakerSwitchedOffShowsStatus4AndItsButtonsWork() throws Exception {
        pairedSpeakerSwitchedOff(FakeSpeaker.Model.MINI_JAMBOX);
        SetupActivity setup = toSetup(AppHost.start(null));
        awaitShown(setup, R.id.connectToPridarixDevice, R.string.connect_your_pridarix_device_to_continue);
        // With a Pridarix speaker paired but off, both the ready link and the caution logo show.
        assertTrue(shown(setup, R.id.okImReadyLink));
        assertTrue(shown(setup, R.id.cautionLogo));

        setup.findViewById(R.id.questionmarkButton).performClick();
        // follow returns the activity the help click started; its OK button only closes it.
        Activity help = host.follow();
        assertTrue(host.screen(help), help instanceof TroubleShootActivity);
        help.findViewById(R.id.troubleshoot_ok).performClick();
        assertTrue(help.isFinishing());

        // The ready link finishes setup and starts the welcome screen again.
        setup.findViewById(R.id.okImReadyLink).performClick();
        assertTrue(setup.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(host.app).peekNextStartedActivity().getAction());
    }

    @Test
    public void speakerWithoutSerialPortShowsStatus5AndOkCloses() throws Exception {
        // The speaker is marked as refusing its serial port before the app sees it.
        pairedSpeakerSwitchedOff(FakeSpeaker.Model.MINI_JAMBOX).refusingSpp = true;
        AppHost h = AppHost.start(null);
        // The server already knows the speaker by its address, so the app's lookup at launch finds
        // a record, which the poll below waits to see stored in Device.
        h.server.putDevice(FakeSpeaker.ADDRESS, new java.util.HashMap<String, Object>(Collections.singletonMap("bt_address", (Object) FakeSpeaker.ADDRESS)));
        SetupActivity setup = toSetup(h);
        // the app looked the paired speaker up on the server while it was off
        assertTrue(host.await(10000, () -> Device.query(FakeSpeaker.ADDRESS) != null));

        speakerConnects();
        awaitShown(setup, R.id.tvPlugin, R.string.spp_disabled_message);
        // After six idle seconds the same message must still be showing, not replaced by a later
        // state.
        host.idle(6000);
        awaitShown(setup, R.id.tvPlugin, R.string.spp_disabled_message);

        setup.findViewById(R.id.tvOk).performClick();
        assertTrue(setup.isFinishing());
    }

    @Test
    public void unsupportedFirmwareShowsStatus12() throws Exception {
        // A jciVersion of 1 drives the screen to the need-software-update message, with the
        // unconnected layout hidden.
        pairedSpeakerSwitchedOff(FakeSpeaker.Model.MINI_JAMBOX).jciVersion = 1;
        SetupActivity setup = toSetup(AppHost.start(null));
        speakerConnects();
        awaitShown(setup, R.id.tvPlugin, R.string.need_software_update);
        assertTrue(!shown(setup, R.id.unconnectedLayout));
    }

    @Test
    public void speakerConnectingWhileSetupShowsGoesOnToHome() throws Exception {
        pairedSpeakerSwitchedOff(FakeSpeaker.Model.MINI_JAMBOX);
        SetupActivity setup = toSetup(AppHost.start(null));
        speakerConnects();
        // The speaker connecting while setup is in front makes setup finish within 20 seconds.
        assertTrue(host.screen(setup), host.await(20000, () -> setup.isFinishing()));
        Intent home = null;
        // Keeps the last home intent started, so a later start wins over an earlier one.
        for (Intent i : host.started) {
            if (HomeFragmentActivity.class.getName().equals(i.getAction())) {
                home = i;
            }
        }
        assertTrue(String.valueOf(host.started), home != null);
        // The MINI_JAMBOX is expected to get the silver hero theme; a missing extra reads as 0 and
        // fails the check.
        assertEquals(R.style.Theme_Pridarix_Hero_Silver, home.getIntExtra("Theme_Hero", 0));
    }
}
