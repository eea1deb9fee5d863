package com.pridarix.jci;

import static com.pridarix.stubs.FakeSpeaker.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pridarix.stubs.FakeSpeaker;

import org.junit.Test;

import java.util.Arrays;

/** The device jobs, through JciDevice against the speaker stand-in. */
public class JciDeviceJobsTest extends SpeakerTestBase {

    @Test
    public void connectsAndIdentifiesMiniJambox() throws Exception {
        connect(Model.MINI_JAMBOX);
        assertEquals("state", handler.next());
        assertTrue(device.isConnected());
        assertTrue(bg(() -> device.isBC07() && device.isMiniberry() && device.isSpeaker() && device.is_mberry_v1_3()));
        assertEquals(JciDevice.Type.MiniJambox, bg(device::getType));
        assertEquals("14", bg(device::getHardwareVersion));
        assertEquals("0001 8132 070E 0000 0000 0000", bg(device::getFirmwareVersion));
        assertEquals("MJ1234567890", bg(device::getDeviceSerialNumber));
        assertEquals("Mini Jambox", bg(device::getFriendlyName));
        assertEquals(Integer.valueOf(80), bg(device::getBatteryTalkTimeMinutesOrPercent));
        assertEquals(2, device.getHeadsetVersion());
        assertEquals(0x0123, bg(device::getPartition0Config).voice_id);
    }

    @Test
    public void identifiesBc03AndBc05Devices() throws Exception {
        connect(Model.ERA);
        assertTrue(bg(() -> !device.isBC05() && !device.isBC07() && device.isERA() && !device.isSpeaker()));
        assertEquals("Era", bg(device::getFriendlyName));
        assertEquals(Integer.valueOf(3900), bg(device::getBatteryMillivolts));
        device.disconnect();

        connect(Model.JAMBOX);
        assertTrue(bg(() -> device.isBC05() && device.isEAMES() && device.isSpeaker()));
        assertEquals("Jambox", bg(device::getFriendlyName));
        assertArrayEquals(new int[] {3500, 3600, 3400, 3300, 3200}, bg(device::getBatteryMillivoltLevels));
    }

    @Test
    public void settingsChangeOnTheSpeakerAndReadBack() throws Exception {
        connect(Model.MINI_JAMBOX);
        assertTrue(bg(() -> device.setFriendlyName("Kitchen")));
        assertEquals("Kitchen", speaker.bc07Name());
        assertTrue(bg(() -> device.setStoredPhoneNumber("(555) 987-6543")));
        assertTrue(bg(() -> device.setDialOptions(BC07.DialOptions.SpeedDial)));
        assertTrue(bg(() -> device.setButtonMode(JciDevice.ButtonMode.VolumeAdjustment)));
        assertTrue(bg(() -> device.setDoublePressMode(BC07.DoublePressMode.Redial)));
        assertTrue(bg(() -> device.setMultipoint(false)));
        assertTrue(bg(() -> device.setVoiceAnnouncementMode(false)));
        assertTrue(bg(() -> device.setA2dpAacEnabled(true)));
        assertTrue(bg(device::enableSilentMode));
        assertTrue(bg(device::toggleLiveAudio));
        assertTrue(bg(() -> device.setCustomEQ(JciDevice.CustomEQ.Bass)));
        // only the changed bits move; bits no field maps keep their value
        assertEquals(0x0589 & ~1 | 0x2 | 0x800 | 0x200, speaker.word(USR34));
        assertEquals(0x40A5, speaker.word(DSP3));
        assertEquals(0x1180 | 0x40, usr15Word10());
        assertEquals(1, speaker.psKeys.get(USR15)[0]);
        assertEquals(0x8575, speaker.word(DSP8));
        assertEquals(Integer.valueOf(1), speaker.internalData.get(CUSTOM_EQ));

        device.disconnect();
        reconnect();
        assertEquals("Kitchen", bg(device::getFriendlyName));
        assertEquals("5559876543", bg(device::getStoredPhoneNumber));
        assertEquals(BC07.DialOptions.SpeedDial, bg(device::getDialOptions));
        assertEquals(JciDevice.ButtonMode.VolumeAdjustment, bg(device::getButtonMode));
        assertEquals(BC07.DoublePressMode.Redial, bg(device::getDoublePressMode));
        assertFalse(bg(device::getMultipoint));
        assertFalse(bg(device::getVoiceAnnouncementMode));
        assertTrue(bg(device::getVoiceCallerIDMode));
        assertTrue(bg(device::getA2dpAacEnabled));
        assertTrue(bg(device::isSilentModeEnabled));
        assertTrue(bg(device::isLiveAudioEnabled));
        assertEquals(Integer.valueOf(1), bg(device::getCustomEQ));

        JciDevice.TrustedDevices paired = bg(device::getPairedDeviceListPriorityOrder);
        assertEquals(2, paired.size());
        assertEquals("Phone 0", paired.get(0).name);
        assertArrayEquals(new String[] {"11", "22", "33", "44", "55", "61"}, paired.get(1).address);
        assertTrue(paired.get(0).a2dp_support && paired.get(0).hfp_support);
        assertEquals(10, paired.get(0).hfp_volume);
        assertEquals(5, paired.get(0).a2dp_volume);
    }

    @Test
    public void bc03AndBc05SettingsChangeOnTheSpeaker() throws Exception {
        connect(Model.ERA);
        assertTrue(bg(() -> device.setDialMode(BC03.DialMode.SpeedDial)));
        assertTrue(bg(() -> device.setTapTapMode(true)));
        assertEquals(0x0589 | 0x4, speaker.word(USR34));
        assertEquals(0x0574 | 0x800, speaker.word(DSP8));
        assertTrue(bg(() -> device.setFriendlyName("Desk")));
        JciDevice.TrustedDevices paired = bg(device::getPairedDeviceListPriorityOrder);
        assertEquals(1, paired.size());
        assertEquals("Phone 0", paired.get(0).name);
        device.disconnect();
        reconnect();
        assertEquals(BC03.DialMode.SpeedDial, bg(device::getDialMode));
        assertTrue(bg(device::getTapTapMode));
        assertEquals("Desk", bg(device::getFriendlyName));
        device.disconnect();

        connect(Model.JAMBOX);
        assertTrue(bg(() -> device.setA2dpEnabled(true)));
        assertTrue(bg(() -> device.setButtonMode(JciDevice.ButtonMode.VolumeAdjustment)));
        assertEquals(0x1181, usr15Word10());
        assertEquals(0x0589 | 0x800, speaker.word(USR34));
    }

    @Test
    public void watsonLocatorReachesTheSpeaker() throws Exception {
        connect(Model.WATSON);
        assertTrue(bg(() -> device.setLocator(true)));
        assertTrue(speaker.locatorOn);
        assertTrue(bg(() -> device.setLocator(false)));
        assertFalse(speaker.locatorOn);
    }

    @Test
    public void headsetEventsAreRegisteredAndDelivered() throws Exception {
        connect(Model.MINI_JAMBOX);
        handler.calls.clear();
        assertTrue(bg(() -> device.resetRegistrations()
                && device.registerNotification(device.events.HFP_RING_IND, (short) 0xFFFF, false)
                && device.registerUserNotifications(false)));
        assertEquals(2, speaker.registrations.size());
        assertFalse(speaker.sendEvent(0x5A06)); // not registered, not sent

        assertTrue(speaker.sendEvent(device.events.EventSinglePress));
        assertEquals("event EventAvrcpPlayPause", handler.next());
        speaker.sendEvent(0x5A0C);
        assertEquals(Arrays.asList("event HFP_RING_IND", "ring"), Arrays.asList(handler.next(), handler.next()));
        speaker.sendEvent(0x603E);
        assertEquals(Arrays.asList("event EventCallAnswered", "started"), Arrays.asList(handler.next(), handler.next()));
        speaker.sendEvent(0x601B);
        assertEquals(Arrays.asList("event EventEndOfCall", "ended"), Arrays.asList(handler.next(), handler.next()));
        speaker.sendEvent(0x6002);
        assertEquals("event EventPowerOff", handler.next());
        for (int i = 0; i < 50 && device.isConnected(); i++) Thread.sleep(20);
        assertFalse(device.isConnected());
    }

    @Test
    public void bc05AndBc03CallEventsReachTheHandler() throws Exception {
        connect(Model.JAMBOX);
        bg(() -> device.registerUserNotifications(false));
        handler.calls.clear();
        speaker.sendEvent(0x603E); // inherited from BC03
        assertEquals(Arrays.asList("event EventCallAnswered", "started"), Arrays.asList(handler.next(), handler.next()));
        device.disconnect();

        connect(Model.ERA);
        bg(() -> device.registerNotification(device.events.HFP_RING_IND, (short) 0xFFFF, false));
        handler.calls.clear();
        speaker.sendEvent(0x6E0F);
        assertEquals(Arrays.asList("event HFP_RING_IND", "ring"), Arrays.asList(handler.next(), handler.next()));
    }

    @Test
    public void deviceLogsAreReadThenCleared() throws Exception {
        connect(Model.MINI_JAMBOX);
        JciDevice.DeviceInfoAndLogs logs = bg(device::getDeviceInfoAndLogs);
        assertEquals("002a01020304", logs.log1.toLowerCase());
        assertEquals("00070506", logs.log2.toLowerCase());
        assertArrayEquals(new short[] {3, 14, 15}, logs.counters);
        assertArrayEquals(new short[] {92, 65}, logs.timers);
        assertArrayEquals(new byte[6], speaker.psKeys.get(USR24));
        assertArrayEquals(new byte[4], speaker.psKeys.get(USR25));
        assertArrayEquals(new short[3], speaker.counters.get(COUNTERS));
        assertArrayEquals(new short[2], speaker.counters.get(TIMERS));
    }

    @Test
    public void noAnswerOrErrorGivesTheFailureValueAndTheLinkRecovers() throws Exception {
        connect(Model.MINI_JAMBOX);
        speaker.setReturnCode(9);
        assertFalse(bg(() -> device.setMultipoint(false)));
        speaker.setReturnCode(0);
        speaker.setAnswering(false);
        long start = System.currentTimeMillis();
        assertNull(bg(device::getBatteryMillivolts));
        assertTrue(System.currentTimeMillis() - start >= 6000);
        speaker.setAnswering(true);
        assertEquals(Integer.valueOf(3900), bg(device::getBatteryMillivolts));
        assertTrue(bg(() -> device.setMultipoint(false)));
        assertTrue(device.isConnected());
    }

    private int usr15Word10() {
        byte[] v = speaker.psKeys.get(USR15);
        return ((v[10] & 0xFF) << 8) | (v[11] & 0xFF);
    }
}
