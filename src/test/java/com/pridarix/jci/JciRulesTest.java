package com.pridarix.jci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the speaker jobs rest on: the per-chip event tables, and PS keys read into their fields. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JciRulesTest {

    @Test
    public void eachChipHasItsOwnEventTable() {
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
        BC07 speaker = new BC07(true);
        assertSame(speaker.EventAvrcpPlayPause, speaker.EventSinglePress);
        assertSame(speaker.EventSinglePress, JciEvents.GetHSEventFromID((short) 0x6093));
    }

    @Test
    public void aShortPsKeyLeavesTheFieldsPastItsEndUnread() {
        // a paired-device slot (BC03/BC05 USR42) answered with only its address and link key
        byte[] payload = new byte[24];
        System.arraycopy(new byte[] {0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, 0, payload, 0, 6);
        payload[8] = 0x7A;
        BC03.USR4X slot = new BC03.USR4X(0);
        slot.readFields(payload);
        assertArrayEquals(new String[] {"11", "22", "33", "44", "55", "66"}, slot.bd_addr);
        assertEquals(0x7A, slot.link_key[0]);
        assertNull(slot.name);
    }
}
