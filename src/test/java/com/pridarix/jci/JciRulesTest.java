package com.pridarix.jci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pridarix.stubs.FakeSpeaker.Model;

import org.junit.Test;

/** The rules the jobs rest on: framing and resync, per-chip event tables. */
public class JciRulesTest extends SpeakerTestBase {

    @Test
    public void requestFramesCarryTypeTagAndWordCount() {
        JciCommands.resetClientTag();
        assertArrayEquals(new byte[] {(byte) 0xA0, 2, 0, 1, 0, 2, 0x6C, 0x22, 4, 0},
                new JciCommands.ReadPsKeyRequest(new JciDevice.DSP20()).getBytes());
        // ChangeHeadsetFriendlyName "Bob": n = 5 (odd), 6 payload bytes = 3 words
        byte[] name = new JciRequest(JciCommands.CommandType.ChangeHeadsetFriendlyName, new byte[] {5, 'B', 'o', 'b', 0, 0}).getBytes();
        assertArrayEquals(new byte[] {(byte) 0xA0, 16, 0, 2, 0, 3}, java.util.Arrays.copyOf(name, 6));
    }

    @Test
    public void hostResynchronizesAfterNoise() throws Exception {
        connect(Model.MINI_JAMBOX);
        // (bytes that read as an event header would fool any resync: the noise here does not)
        bg(() -> device.resetRegistrations() && device.registerUserNotifications(false));
        handler.calls.clear();
        speaker.sendBytes(new byte[] {0x55, 0x13, 0x7F});
        speaker.sendEvent(0x6004);
        assertEquals("event EventInitateVoiceDial", handler.next());
        speaker.sendBytes(new byte[] {0x31});
        assertEquals(Integer.valueOf(3900), bg(device::getBatteryMillivolts));
    }

    @Test
    public void eachChipHasItsOwnEventTable() throws Exception {
        BC05 bc05 = new BC05();
        // BC05 clears the registry but keeps the events it inherits from BC03
        assertSame(bc05.EventCallAnswered, JciEvents.GetHSEventFromID((short) 0x603E));
        assertSame(bc05.EventPowerOff, JciEvents.GetHSEventFromID((short) 0x6002));
        assertSame(bc05.HFP_RING_IND, JciEvents.GetHSEventFromID((short) 0x5A0C));
        JciEvents.HSEvent unknown = JciEvents.GetHSEventFromID((short) 0x6FFF);
        assertNotNull(unknown);
        assertSame(unknown, JciEvents.GetHSEventFromID((short) 0x6FFF));

        assertEquals(0x6E0F, new BC03().HFP_RING_IND.id());
        BC07 headset = new BC07(false);
        assertSame(headset.EventBatteryNotification, headset.EventSinglePress);

        connect(Model.STRAWBERRY); // a BC07 speaker that is not a Mini Jambox
        assertSame(device.events.EventAvrcpPlayPause, device.events.EventSinglePress);
        assertSame(device.events.EventSinglePress, JciEvents.GetHSEventFromID((short) 0x6093));
        assertTrue(device.isConnected());
    }
}
