/*
 * Opens the battery meter by its action in three situations: with the service proxy already
 * connected to a MINI_JAMBOX, before any proxy exists, and with Bluetooth off. The meter shows
 * batteryStatusLayout once the device reports status 0 and warmingLayout before that. With
 * Bluetooth off it asks to turn Bluetooth on by starting ACTION_REQUEST_ENABLE for a result.
 */
package com.pridarix.companion.batterymeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.awv2.PridarixServiceProxy;
import com.pridarix.companion.R;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PridarixBatteryMeter, opened by its action as the host would open it. */
@RunWith(RobolectricTestRunner.class)
public class PridarixBatteryMeterTest {
    AppHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void showsTheBatteryLevelAndStatusText() throws Exception {
        host = AppHost.start(FakeSpeaker.Model.MINI_JAMBOX);
        // The proxy is built off the main thread, and the test waits for status 0 before opening,
        // so the meter opens onto a connected device.
        new Thread(() -> new PridarixServiceProxy(host.app)).start(); // the app's proxy starts and binds the audio service
        assertTrue(host.await(10000, () -> PridarixDevice.instance().getDeviceInfo().status == 0));
        Activity meter = host.open(new Intent(PridarixBatteryMeter.class.getName()));
        assertEquals(View.VISIBLE, meter.findViewById(R.id.batteryStatusLayout).getVisibility());
        assertEquals("Mini Jambox", ((TextView) meter.findViewById(R.id.headsetName)).getText().toString());
        // The level icon, name, talk time, address and firmware text all come from what the
        // MINI_JAMBOX model reports.
        assertEquals(R.drawable.battery_80, shadowOf(((ImageView) meter.findViewById(R.id.battery_level_icon)).getDrawable()).getCreatedFromResId());
        String status = ((TextView) meter.findViewById(R.id.statusText)).getText().toString();
        assertTrue(status, status.startsWith("Mini Jambox has 1:20 talk time remaining.\nBluetooth Address = " + FakeSpeaker.ADDRESS));
        assertTrue(status, status.endsWith("Firmware Version = 0001 8132 070E 0000 0000 0000"));
    }

    /**
     * The 120-second timeout is what would interrupt a hung open; the 60-second check below tells
     * that case apart from a normal open.
     */
    @Test(timeout = 120000)
    public void openedBeforeTheServiceRunsItShowsTheMeterOnceConnected() throws Exception {
        long start = System.currentTimeMillis();
        host = AppHost.start(FakeSpeaker.Model.MINI_JAMBOX);
        // no proxy yet: onResume makes the app's first one, on the main thread, where its bind connects
        Activity meter = host.open(new Intent(PridarixBatteryMeter.class.getName()));
        // a hang ends only by the timeout's interrupt, which the proxy's wait swallows: it shows here
        assertTrue("opening waited for the timeout's interrupt", System.currentTimeMillis() - start < 60000);
        // Right after opening, before the device reports status 0, only the warming layout is
        // expected.
        assertEquals(View.VISIBLE, meter.findViewById(R.id.warmingLayout).getVisibility());
        assertTrue(host.await(10000, () -> PridarixDevice.instance().getDeviceInfo().status == 0));
        // Resuming again after the connection lets the meter switch to the battery layout.
        meter = host.resume(meter);
        assertEquals(View.VISIBLE, meter.findViewById(R.id.batteryStatusLayout).getVisibility());
    }

    @Test
    public void withBluetoothOffItAsksToTurnItOn() throws Exception {
        host = AppHost.startBluetoothOff();
        Activity meter = host.open(new Intent(PridarixBatteryMeter.class.getName()));
        // With Bluetooth off the meter starts the enable request for a result and keeps the
        // warming layout showing.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(meter).getNextStartedActivityForResult().intent.getAction());
        assertEquals(View.VISIBLE, meter.findViewById(R.id.warmingLayout).getVisibility());
    }
}
