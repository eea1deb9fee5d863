package com.pridarix.jci;

import android.app.Application;
import android.bluetooth.BluetoothSocket;

import com.pridarix.bluetooth.Bluetooth;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Connects a JciDevice to a FakeSpeaker the way the app does (Bluetooth.connectSocket) and runs
 * its calls off the main thread, as the app must.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class SpeakerTestBase {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    protected FakeSpeaker speaker;
    protected JciDevice device;
    protected final Events handler = new Events();

    protected JciDevice connect(FakeSpeaker.Model model) throws Exception {
        speaker = FakeSpeaker.install(model);
        device = new JciDevice();
        device.setEventHandler(handler);
        reconnect();
        return device;
    }

    protected void reconnect() throws Exception {
        final BluetoothSocket socket = Bluetooth.connectSocket(speaker.device, Bluetooth.SPP_UUID);
        bg(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                device.connect(socket, speaker.device.getAddress());
                return null;
            }
        });
    }

    /** Runs the call on a worker thread and returns its result. */
    protected <T> T bg(Callable<T> call) throws Exception {
        return worker.submit(call).get(30, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        if (device != null) {
            device.disconnect();
        }
        if (speaker != null) {
            speaker.dropLink();
        }
        worker.shutdownNow();
    }

    /** Records the handler calls as strings. */
    protected static class Events implements JBEventHandler {
        final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

        String next() throws InterruptedException {
            return calls.poll(5, TimeUnit.SECONDS);
        }

        @Override public void OnConnectionAttemptFailed() { calls.add("attemptFailed"); }
        @Override public void OnHfpActivity() { calls.add("hfp"); }
        @Override public void OnConnectionStateChange() { calls.add("state"); }
        @Override public void OnHeadsetEvent(JciEvents.HSEvent event, String argument) { calls.add("event " + argument); }
        @Override public void OnButton(int whichButton) { calls.add("button"); }
        @Override public void OnCallEnded() { calls.add("ended"); }
        @Override public void OnIncomingCallRing() { calls.add("ring"); }
        @Override public void OnIncomingCallStarted() { calls.add("started"); }
    }
}
