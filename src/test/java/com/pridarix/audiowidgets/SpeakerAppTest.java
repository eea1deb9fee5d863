package com.pridarix.audiowidgets;

import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.pridarix.awv2.PridarixServiceProxy;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Starts the app with a speaker stand-in connected through PridarixService and AudioLink, and
 * makes the app's device calls off the main thread, as the app must.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SpeakerAppTest {

    protected AppHost host;
    protected FakeSpeaker speaker;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Starts the phone with the speaker on, then the app's audio service (through the app's proxy,
     * made off the main thread); returns once the app's link is up and has registered.
     */
    protected PridarixDevice start(FakeSpeaker.Model model) throws Exception {
        host = AppHost.start(model);
        speaker = host.speaker;
        new Thread(() -> new PridarixServiceProxy(host.app)).start();
        awaitConnected();
        return PridarixDevice.instance();
    }

    @After
    public void stopApp() {
        worker.shutdownNow();
        if (host != null) {
            host.stop();
        }
    }

    private void awaitConnected() {
        assertTrue("link up", host.await(20000, () -> PridarixDevice.instance().getDeviceInfo().status == 0
                && !speaker.registrations.isEmpty()));
    }

    /** Runs the call on a worker thread while app time passes; returns its result. */
    protected <T> T bg(Callable<T> call) throws Exception {
        Future<T> f = worker.submit(call);
        assertTrue("call returned", host.await(120000, f::isDone));
        return f.get();
    }

    /**
     * The speaker is switched off and on: its link ends, the phone reports its HEADSET link down
     * and up again, and the app reconnects, reading everything from the speaker anew.
     */
    protected void powerCycle() {
        speaker.dropLink();
        assertTrue(host.await(5000, () -> !PridarixDevice.instance().isConnected()));
        speaker.registrations.clear();
        headset(BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED);
        headset(BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTED);
        awaitConnected();
    }

    private void headset(int previous, int state) {
        Intent i = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, previous)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, speaker.device);
        host.app.sendBroadcast(i);
        host.idle(100);
    }

    /** The notifications registered on the speaker, as "base/mask/options" in hex. */
    protected List<String> registrations() {
        List<String> r = new ArrayList<String>();
        synchronized (speaker.registrations) {
            for (int[] reg : speaker.registrations) {
                r.add(Integer.toHexString(reg[0]) + "/" + Integer.toHexString(reg[1]) + "/" + reg[2]);
            }
        }
        return r;
    }
}
