package com.pridarix.jci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the speaker jobs rest on: the per-chip event tables. */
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
}
