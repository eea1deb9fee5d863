/*
 * Exercises the speaker jobs of PridarixDevice for each fake speaker model: identification,
 * settings that must land on the speaker's keys and read back after a power cycle, the headset
 * event sets the app registers in each call state, device logs, failures and concurrent callers.
 * Each test starts the app through SpeakerAppTest and makes device calls through bg(), off the
 * main thread. Assertions read the fake speaker's stored words, keys, registrations and raw
 * commands, so they check what reached the speaker, not only what the app reports. Events are
 * injected from the speaker side and observed through a Recorder placed in front of the app's
 * handler.
 */
package com.pridarix.audiowidgets;

import static com.pridarix.stubs.FakeSpeaker.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pridarix.jci.BC03;
import com.pridarix.jci.BC07;
import com.pridarix.jci.JBEventHandler;
import com.pridarix.jci.JciDevice;
import com.pridarix.jci.JciEvents;
import com.pridarix.stubs.FakeSpeaker;
import com.pridarix.stubs.FakeSpeaker.Model;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/** The speaker jobs, through PridarixDevice.instance() with the app started and connected. */
public class SpeakerJobsTest extends SpeakerAppTest {

    // ---- 1. connect and identify ----

    @Test
    public void connectsAndIdentifiesMiniJambox() throws Exception {
        PridarixDevice d = start(Model.MINI_JAMBOX);
        // The expected string fixes the flags, versions, serial, friendly name and battery value
        // this model must report, in identity()'s order.
        assertEquals("MiniJambox speaker miniberry v1.3 bc07 hw=14 fw=0001 8132 070E 0000 0000 0000 serial=MJ1234567890"
                + " name=Mini Jambox battery=80", bg(() -> identity(d)));
        // The device object is the same one the fake speaker was paired as, not a copy.
        assertSame(speaker.device, d.getBluetoothDevice());
    }

    @Test
    public void identifiesJambox() throws Exception {
        PridarixDevice d = start(Model.JAMBOX);
        // a speaker on BC05: the battery percentage comes from millivolts against the USR0 levels
        assertEquals("Jambox speaker bc05 hw=7 fw=0001 8020 070E 0000 0000 0000 serial=null name=Jambox battery=100",
                bg(() -> identity(d)));
    }

    @Test
    public void identifiesEra() throws Exception {
        PridarixDevice d = start(Model.ERA);
        // Era sets none of the speaker or chip flags, so only its type and values appear.
        assertEquals("Era hw=6 fw=0001 0120 070E 0000 0000 0000 serial=null name=Era battery=80", bg(() -> identity(d)));
    }

    @Test
    public void strawberryConnectsAsASpeaker() throws Exception {
        PridarixDevice d = start(Model.STRAWBERRY);
        // An unrecognised type still connects as a speaker on BC07 with its serial read.
        assertEquals("Unknown speaker bc07 hw=15 fw=0001 8202 070E 0000 0000 0000 serial=MJ1234567890 name=Strawberry battery=80",
                bg(() -> identity(d)));
        // a speaker's single press is play/pause
        assertSame(d.events.EventAvrcpPlayPause, d.events.EventSinglePress);
    }

    /**
     * Status 0 and the address are asserted first, so a half-connected device fails here rather
     * than giving a misleading string.
     */
    private static String identity(PridarixDevice d) {
        PridarixDeviceInfo info = d.getDeviceInfo();
        assertEquals(0, info.status);
        assertEquals(ADDRESS, info.address);
        // Each flag adds its word only when true, so a missing flag simply drops out of the
        // string.
        return d.getType() + (d.isSpeaker() ? " speaker" : "") + (d.isMiniberry() ? " miniberry" : "")
                + (d.isWatson() ? " watson" : "") + (d.is_mberry_v1_3() ? " v1.3" : "") + (d.isBC05() ? " bc05" : "")
                + (d.isBC07() ? " bc07" : "") + " hw=" + d.getHardwareVersion() + " fw=" + d.getFirmwareVersion()
                + " serial=" + d.getDeviceSerialNumber() + " name=" + info.friendlyName + " battery=" + info.batteryMinsOrPercent;
    }

    // ---- 2. read and change settings ----

    @Test
    public void miniJamboxSettingsChangeOnTheSpeakerAndReadBack() throws Exception {
        PridarixDevice d = start(Model.MINI_JAMBOX);
        // Partition 0 config is read from the speaker, and its voice_id must match the fake's
        // value.
        assertEquals(0x0123, bg(d::getPartition0Config).voice_id);
        // Both setters must succeed; && stops at the first failure, so a false here can come from
        // either.
        assertTrue(bg(() -> d.setFriendlyName("Kitchen") && d.setStoredPhoneNumber("(555) 987-6543")));
        assertEquals("Kitchen", speaker.bc07Name());
        // USR34: only the changed bits move
        assertTrue(bg(() -> d.setDialOptions(BC07.DialOptions.SpeedDial) && d.setButtonMode(JciDevice.ButtonMode.VolumeAdjustment)
                && d.setDoublePressMode(BC07.DoublePressMode.Redial) && d.setMultipoint(false)));
        // Expected word traced: 0x0589 with bit 0 cleared is 0x0588, then setting 0x2, 0x800 and
        // 0x200 gives 0x0F8A; any other bit moving fails the test.
        assertEquals(0x0589 & ~1 | 0x2 | 0x800 | 0x200, speaker.word(USR34));
        // DSP3 voice announcements, USR15 AAC, DSP8 silent mode: bits no field maps keep their value
        assertTrue(bg(() -> d.setVoiceAnnouncementMode(false) && d.setA2dpAacEnabled(true) && d.enableSilentMode()));
        assertEquals(0x40A5, speaker.word(DSP3));
        // 0x1180 | 0x40 is 0x11C0, taken from bytes 10 and 11 of USR15.
        assertEquals(0x1180 | 0x40, usr15Word10());
        assertEquals(1, speaker.psKeys.get(USR15)[0]);

        // Reading after a power cycle makes every value below come from the speaker anew, not from
        // anything cached before.
        powerCycle();
        assertEquals("Kitchen", bg(d::getFriendlyName));
        // Formatting characters are dropped when the number is stored, leaving only the digits.
        assertEquals("5559876543", bg(d::getStoredPhoneNumber));
        assertEquals(Arrays.asList(BC07.DialOptions.SpeedDial, JciDevice.ButtonMode.VolumeAdjustment, BC07.DoublePressMode.Redial,
                false, false, true, true, true),
                bg(() -> Arrays.<Object>asList(d.getDialOptions(), d.getButtonMode(), d.getDoublePressMode(), d.getMultipoint(),
                        d.getVoiceAnnouncementMode(), d.getVoiceCallerIDMode(), d.getA2dpAacEnabled(), d.isSilentModeEnabled())));

        // Paired devices are returned in priority order: the first entry carries the name and
        // volumes, the second differs by its last address byte.
        JciDevice.TrustedDevices paired = bg(d::getPairedDeviceListPriorityOrder);
        assertEquals(2, paired.size());
        assertEquals("Phone 0", paired.get(0).name);
        assertArrayEquals(new String[] {"11", "22", "33", "44", "55", "61"}, paired.get(1).address);
        assertTrue(paired.get(0).a2dp_support && paired.get(0).hfp_support);
        assertEquals(10, paired.get(0).hfp_volume);
        assertEquals(5, paired.get(0).a2dp_volume);
    }

    @Test
    public void anotherSpeakerAfterADisconnectHasNoneOfTheFirstOnesFiles() throws Exception {
        PridarixDevice d = start(Model.MINI_JAMBOX);
        assertEquals(0x0123, bg(d::getPartition0Config).voice_id);
        // Both files are read from the first speaker, so a stale copy would be available if the
        // app kept one.
        assertNotNull(bg(d::getSerialFlashVersion));
        speaker.dropLink();
        assertTrue(host.await(5000, () -> !d.isConnected()));
        // A different model takes the same link, and the power cycle makes the app reconnect to
        // it.
        speaker = FakeSpeaker.install(Model.JAMBOX);
        powerCycle();
        assertTrue(bg(d::isBC05));
        // a BC05 speaker has neither file
        assertNull(bg(d::getPartition0Config));
        assertNull(bg(d::getSerialFlashVersion));
    }

    @Test
    public void miniJamboxLiveAudioTogglesAndActivates() throws Exception {
        PridarixDevice d = start(Model.MINI_JAMBOX);
        assertTrue(bg(d::hasLiveAudioFeature));
        assertFalse(bg(d::isLiveAudioEnabled));
        // Broadcasts are cleared first, so the check below sees only the intent sent by this
        // toggle.
        shadowOf(host.app).clearBroadcastIntents();
        assertTrue(bg(d::toggleLiveAudio));
        // The toggle must set bit 0 of DSP8 on the speaker, not only the app's view.
        assertEquals(1, speaker.word(DSP8) & 1);
        assertTrue(bg(d::isLiveAudioEnabled));
        assertTrue(broadcast(PridarixService.LIVEAUDIO_TOGGLE_INTENT));

        assertTrue(bg(() -> d.activateLiveAudio(false)));
        // Deactivating clears 0x400 in USR34, after which the speaker needs activation and live
        // audio reads as off.
        assertEquals(0, speaker.word(USR34) & 0x400);
        assertTrue(bg(d::needActivation));
        assertFalse(bg(d::isLiveAudioEnabled));
        assertTrue(bg(() -> d.activateLiveAudio(true)));
        // Reactivating restores the whole word to 0x0589.
        assertEquals(0x0589, speaker.word(USR34));
    }

    @Test
    public void watsonIdentifiesAndHasLocatorAndSilentMode() throws Exception {
        PridarixDevice d = start(Model.WATSON);
        assertEquals("Watson watson bc07 hw=13 fw=0001 8112 070E 0000 0000 0000 serial=MJ1234567890 name=Watson battery=80",
                bg(() -> identity(d)));
        // The locator event registration must be in place before the locator is set, or the
        // speaker's stop event would not reach the app.
        assertTrue(host.await(5000, () -> registrations().contains("663a/fffe/0")));
        assertTrue(bg(() -> d.setLocator(true)));
        assertTrue(speaker.locatorOn && d.isLocatorOn());
        // the speaker's own stop (its button) reaches the app, which tells the screens
        shadowOf(host.app).clearBroadcastIntents();
        // The event is sent from the speaker side, as its button would.
        assertTrue(speaker.sendEvent(0x663B));
        assertTrue(host.await(5000, () -> !d.isLocatorOn()));
        assertTrue(broadcast(PridarixService.LOCATOR_STOP_INTENT));

        // on Watson silent mode is voice announcements and caller id off (DSP3)
        assertTrue(bg(d::enableSilentMode));
        // Unlike the Mini Jambox, whose DSP3 kept 0x40A5, Watson's word after silent mode is
        // 0x00A5, without the 0x4000 bit.
        assertEquals(0x00A5, speaker.word(DSP3));
        assertTrue(bg(d::isSilentModeEnabled));
    }

    @Test
    public void eraSettingsChangeOnTheSpeakerAndReadBack() throws Exception {
        PridarixDevice d = start(Model.ERA);
        assertTrue(bg(() -> d.setDialMode(BC03.DialMode.SpeedDial) && d.setTapTapMode(true) && d.setShakeShakeMode(true)
                && d.setFriendlyName("Desk")));
        // 0x0589 | 0x4 is 0x058D: only the one extra bit is set in USR34.
        assertEquals(0x0589 | 0x4, speaker.word(USR34));
        // 0x0574 | 0x1800 is 0x1D74 in DSP8.
        assertEquals(0x0574 | 0x1800, speaker.word(DSP8));
        powerCycle();
        assertEquals(Arrays.<Object>asList(BC03.DialMode.SpeedDial, true, true, false, "Desk"),
                bg(() -> Arrays.<Object>asList(d.getDialMode(), d.getTapTapMode(), d.getShakeShakeMode(), d.getMultiShakeMode(),
                        d.getFriendlyName())));
        JciDevice.TrustedDevices paired = bg(d::getPairedDeviceListPriorityOrder);
        assertEquals(1, paired.size());
        assertEquals("Phone 0", paired.get(0).name);
        assertArrayEquals(new String[] {"11", "22", "33", "44", "55", "66"}, paired.get(0).address);
    }

    @Test
    public void jamboxSettingsChangeOnTheSpeakerAndReadBack() throws Exception {
        PridarixDevice d = start(Model.JAMBOX);
        assertTrue(bg(() -> d.setA2dpEnabled(true) && d.setButtonMode(JciDevice.ButtonMode.VolumeAdjustment)));
        // The whole USR15 word 10 must read 0x1181 after enabling A2DP.
        assertEquals(0x1181, usr15Word10());
        // 0x0589 | 0x800 is 0x0D89.
        assertEquals(0x0589 | 0x800, speaker.word(USR34));
        powerCycle();
        assertEquals(Arrays.<Object>asList(true, JciDevice.ButtonMode.VolumeAdjustment),
                bg(() -> Arrays.<Object>asList(d.getA2dpEnabled(), d.getButtonMode())));
    }

    /**
     * Bytes 10 and 11 of USR15 are joined big-endian; with 0x11 and 0x81 the result is 0x1181.
     * Masking with 0xFF keeps a negative byte from sign-extending into the high bits.
     */
    private int usr15Word10() {
        byte[] v = speaker.psKeys.get(USR15);
        return ((v[10] & 0xFF) << 8) | (v[11] & 0xFF);
    }

    /**
     * Polls all broadcasts sent so far for up to 5 s; the callers clear the list first so an older
     * intent cannot match.
     */
    private boolean broadcast(String action) {
        return host.await(5000, () -> {
            for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
                if (action.equals(i.getAction())) {
                    return true;
                }
            }
            return false;
        });
    }

    // ---- 3. headset events ----

    private static final List<String> NORMAL = Arrays.asList("6004/ffff/0", "5a0c/ffff/0", "6018/fffe/0", "607b/ffff/0");
    /**
     * Each entry is "base/mask/options" as registrations() formats it; these sets are compared in
     * order with equals.
     */
    private static final List<String> PLAYING = Arrays.asList("6093/ffff/1", "6004/ffff/1", "6108/ffff/1", "6000/ff00/0");
    private static final List<String> CALL = Arrays.asList("6018/fffc/0");

    @Test
    public void headsetEventsReachTheAppAndItRegistersPerState() throws Exception {
        PridarixDevice d = start(Model.MINI_JAMBOX);
        // The app must first settle on the normal set before any event is injected.
        assertTrue(host.await(5000, () -> registrations().equals(NORMAL)));
        Recorder heard = new Recorder(d);

        assertTrue(speaker.sendEvent(0x5A0C)); // ring: the app takes the call-active set
        assertEquals(Arrays.asList("HFP_RING_IND", "ring"), heard.next(2));
        assertTrue(host.await(5000, () -> registrations().equals(CALL)));
        assertTrue(speaker.sendEvent(0x601B)); // end of call: back to the normal set
        assertEquals(Arrays.asList("EventEndOfCall", "ended"), heard.next(2));
        assertTrue(host.await(5000, () -> registrations().equals(NORMAL)));

        // Called from the test thread to put the app in the playing state without a widget.
        d.registerHeadsetEvent(true); // as AudioLink does while a widget plays
        assertTrue(host.await(5000, () -> registrations().equals(PLAYING)));
        assertTrue(speaker.sendEvent(0x6093)); // single press: the app plays its tone
        assertEquals(Arrays.asList("EventAvrcpPlayPause"), heard.next(1));
        // The app answers the single press by sending its tone command to the speaker.
        assertTrue(host.await(5000, () -> speaker.rawCommands.contains("@play=35")));
        assertTrue(speaker.sendEvent(0x6108)); // long press start (BC07 names it by its tone)
        assertEquals(Arrays.asList("EventPlayButtonLongPressTone"), heard.next(1));
        assertTrue(speaker.sendEvent(0x603E));
        assertEquals(Arrays.asList("EventCallAnswered", "started"), heard.next(2));
        assertTrue(host.await(5000, () -> registrations().equals(CALL)));

        d.registerHeadsetEvent(true);
        assertTrue(host.await(5000, () -> registrations().equals(PLAYING)));
        assertTrue(speaker.sendEvent(0x6002)); // power off
        assertEquals(Arrays.asList("EventPowerOff"), heard.next(1));
        // Power off must leave the device disconnected with a nonzero status.
        assertTrue(host.await(5000, () -> !d.isConnected() && d.getDeviceInfo().status != 0));
    }

    @Test
    public void jamboxCallEventsUseTheIdsBc05InheritsFromBc03() throws Exception {
        PridarixDevice d = start(Model.JAMBOX);
        // Jambox registers its own set of five, with the single press at 0x6064 and options 1.
        assertTrue(host.await(5000, () -> registrations().equals(Arrays.asList("6004/ffff/0", "6018/fffe/0", "6064/ffff/1",
                "605e/ffff/0", "60bc/ffff/0"))));
        Recorder heard = new Recorder(d);
        assertTrue(speaker.sendEvent(0x6064)); // single press (BC05 names it EventEstablishSLCbyUser)
        assertEquals(Arrays.asList("EventEstablishSLCbyUser"), heard.next(1));
        // As on the Mini Jambox, the press makes the app send its tone command.
        assertTrue(host.await(5000, () -> speaker.rawCommands.contains("@play=35")));
        assertTrue(speaker.sendEvent(0x6018)); // SCO opened outside a widget: a call
        assertEquals(Arrays.asList("EventSCOLinkOpen"), heard.next(1));
        assertTrue(host.await(5000, () -> registrations().equals(CALL)));
        assertTrue(speaker.sendEvent(0x601B));
        assertEquals(Arrays.asList("EventEndOfCall", "ended"), heard.next(2));
    }

    /** Records what reaches the handler the app set on PridarixDevice, and passes it on. */
    private class Recorder implements JBEventHandler {
        /**
         * A blocking queue is used because the app calls the handler from its own threads while
         * the test polls.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
        final JBEventHandler app;

        Recorder(PridarixDevice d) {
            // The app's handler is read before this one replaces it, so every event still reaches
            // the app and its registration changes still happen.
            app = ReflectionHelpers.getField(d, "listener");
            d.setEventHandler(this);
        }

        /**
         * Waits up to 5 s, then returns whatever has arrived, possibly fewer than n, so a missing
         * event fails the assertion with what did come rather than blocking.
         */
        List<String> next(int n) {
            host.await(5000, () -> calls.size() >= n);
            String[] r = new String[Math.min(n, calls.size())];
            for (int i = 0; i < r.length; i++) {
                r[i] = calls.poll();
            }
            return Arrays.asList(r);
        }

        @Override public void OnHeadsetEvent(JciEvents.HSEvent event, String name) { calls.add(name); app.OnHeadsetEvent(event, name); }
        @Override public void OnIncomingCallRing() { calls.add("ring"); app.OnIncomingCallRing(); }
        @Override public void OnIncomingCallStarted() { calls.add("started"); app.OnIncomingCallStarted(); }
        @Override public void OnCallEnded() { calls.add("ended"); app.OnCallEnded(); }
        /**
         * Events with no recorded name are passed on unchanged.
         */
        @Override public void OnButton(int whichButton) { app.OnButton(whichButton); }
        @Override public void OnHfpActivity() { app.OnHfpActivity(); }
        @Override public void OnConnectionStateChange() { app.OnConnectionStateChange(); }
        @Override public void OnConnectionAttemptFailed() { app.OnConnectionAttemptFailed(); }
    }

    @Test
    public void linkResynchronizesAfterNoise() throws Exception {
        PridarixDevice d = start(Model.MINI_JAMBOX);
        assertTrue(host.await(5000, () -> registrations().equals(NORMAL)));
        // (bytes that read as an event header would fool any resync: the noise here does not)
        speaker.sendBytes(new byte[] {0x55, 0x13, 0x7F});
        // The event after the noise must still be parsed, shown by the switch to the call set.
        assertTrue(speaker.sendEvent(0x5A0C));
        assertTrue(host.await(5000, () -> registrations().equals(CALL)));
        // A stray byte left on the link must not be taken as the answer to the next command.
        speaker.sendBytes(new byte[] {0x31});
        assertEquals(Integer.valueOf(3900), bg(d::getBatteryMillivolts));
    }

    // ---- 4. device logs ----

    @Test
    public void deviceLogsAreReadThenCleared() throws Exception {
        PridarixDevice d = start(Model.MINI_JAMBOX);
        JciDevice.DeviceInfoAndLogs logs = bg(d::getDeviceInfoAndLogs);
        // Hex case is normalised before comparing, so either case from the app passes.
        assertEquals("002a01020304", logs.log1.toLowerCase());
        assertEquals("00070506", logs.log2.toLowerCase());
        assertArrayEquals(new short[] {3, 14, 15}, logs.counters);
        assertArrayEquals(new short[] {92, 65}, logs.timers);
        // After reading, the speaker's log keys and counters are all zero, so reading the logs
        // also cleared them.
        assertArrayEquals(new byte[6], speaker.psKeys.get(USR24));
        assertArrayEquals(new byte[4], speaker.psKeys.get(USR25));
        assertArrayEquals(new short[3], speaker.counters.get(COUNTERS));
        assertArrayEquals(new short[2], speaker.counters.get(TIMERS));
    }

    // ---- 5. no answer or an error code ----

    @Test
    public void noAnswerOrErrorGivesTheFailureValueAndTheLinkRecovers() throws Exception {
        PridarixDevice d = start(Model.MINI_JAMBOX);
        speaker.setReturnCode(9);
        // A nonzero return code from the speaker makes the setter report false.
        assertFalse(bg(() -> d.setMultipoint(false)));
        speaker.setReturnCode(0);
        speaker.setAnswering(false);
        long start = System.currentTimeMillis();
        assertNull(bg(d::getBatteryMillivolts));
        // With no answer the call returns null only after at least 6 s, so the app waits for the
        // answer before failing.
        assertTrue(System.currentTimeMillis() - start >= 6000);
        speaker.setAnswering(true);
        // Once the speaker answers again, the very next commands succeed and the device status is
        // still 0.
        assertEquals(Integer.valueOf(3900), bg(d::getBatteryMillivolts));
        assertTrue(bg(() -> d.setMultipoint(false)));
        assertEquals(0, speaker.word(USR34) & 1);
        assertEquals(0, bg(d::getDeviceInfo).status);
    }

    @Test
    public void commandsFromSeveralAppThreadsEachGetTheirOwnAnswer() throws Exception {
        PridarixDevice d = start(Model.MINI_JAMBOX);
        List<Callable<Object>> calls = Arrays.<Callable<Object>>asList(d::getBatteryMillivolts,
                d::getBatteryTalkTimeMinutesOrPercent, d::getJAWSMode);
        // The barrier is reused each round, so the three calls go out together five times.
        CyclicBarrier together = new CyclicBarrier(calls.size());
        ExecutorService threads = Executors.newFixedThreadPool(calls.size());
        List<Future<List<Object>>> answers = new ArrayList<Future<List<Object>>>();
        for (Callable<Object> call : calls) {
            answers.add(threads.submit(() -> {
                List<Object> got = new ArrayList<Object>();
                // Each thread keeps its own answers in order, so any answer crossed between
                // threads shows up as a wrong value in some round.
                for (int round = 0; round < 5; round++) {
                    together.await();
                    got.add(call.call());
                }
                return got;
            }));
        }
        // The long wait lets app time run while the threads are blocked on answers.
        assertTrue(host.await(200000, () -> answers.stream().allMatch(Future::isDone)));
        threads.shutdown();
        assertEquals(Collections.nCopies(5, 3900), answers.get(0).get());
        assertEquals(Collections.nCopies(5, 80), answers.get(1).get());
        // Each caller gets its own answer in every round: 3900 millivolts, 80, and JAWS mode 0.
        assertEquals(Collections.nCopies(5, 0), answers.get(2).get());
    }
}
