/*
 * Replaces BC03's event table with BC05 codes and adds settings keys for BC05 devices. The
 * constructor runs after BC03's and rebuilds the HFP and user event codes from its own HS and HFP
 * constants. Event fields it leaves unassigned keep the objects BC03 created. The static helpers
 * follow BC03's fetch, check and write pattern for the A2DP enable bit and the in-call button
 * mode.
 */
package com.pridarix.jci;

public class BC05 extends BC03 {
	BC05() {
		/* HFP Connect/Disconnect */
		HSEvent.events.clear();
		HFP_RING_IND = new HSEvent("HFP_RING_IND", HFP+0xC);
		HFP_AUDIO_CONNECT_IND = new HSEvent("HFP_AUDIO_CONNECT_IND", HFP+0x6);
		HFP_AUDIO_DISCONNECT_IND = new HSEvent("HFP_AUDIO_DISCONNECT_IND", HFP+0x7);
		
		/* User Events */
		EventUserBase = new HSEvent("EventUserBase", HS);
		EventToggle3dA2dp = new HSEvent("EventToggle3dA2dp", HS+0x0BC);
		Event3dA2dpOn = new HSEvent("Event3dA2dpOn", HS+0x0BD);
		Event3dA2dpOff = new HSEvent("Event3dA2dpOff", HS+0x0BE);
		EventSinglePress = new HSEvent("EventEstablishSLCbyUser", HS+0x064);
		EventLongPressStart = new HSEvent("EventPlayButtonLongPressTone", HS+0x05E);
		EventLongPressEnd = new HSEvent("EventInitateVoiceDial", HS+0x004);
		EventVLongTimer = new HSEvent("EventVLongTimer", HS+0x037);
		EventRingInd = new HSEvent("EventRingInd", HS+0x06B);
		EventDialProvidedNumber = new HSEvent("EventDialProvidedNumber", HS+0x0B8);
		EventDialProvidedNumber_AG2 = new HSEvent("EventDialProvidedNumber_AG2", HS+0x0B9);

		EventAvrcpPlay = new HSEvent("EventAvrcpPlay", HS+0x09D);
		EventAvrcpPause = new HSEvent("EventAvrcpPause", HS+0x09E);
		EventAudioSwitch = new HSEvent("EventAudioSwitch", HS+0x0BA);
		Event2A2dpStartStreamAwaiting0SuspendTimeout = new HSEvent("EventA2dpStartStreamAwaitingSuspendTimeout", HS+0x09B);
	}
	
	/**
	 * Same value as BC03.HS, redeclared here alongside HFP.
	 */
	static final int HS = 0x6000;
	/**
	 * Hides BC03.HFP, so HFP codes built in this constructor use 0x5A00, e.g. ring is 0x5A0C
	 * rather than BC03's 0x6E0F.
	 */
	static final int HFP = 0x5A00;
	
	static class USR15 extends PsKey {
		USR15() {
			super(USR15.class, 0x299, 15, 16-4);
		}
		
		@BitField(lsb=0, msb=0, offset=10)
		boolean a2dpEnabled;
	}
	
	/**
	 * Hides BC03.USR34 inside BC05, so USR34.class in this file's helpers names this subclass with
	 * its extra bit. BC03's getDialMode still uses BC03.USR34.
	 */
	static class USR34 extends BC03.USR34 {
		USR34() {
			super(USR34.class);
		}
		
		@BitField(lsb=11, msb=11, offset=0)
		boolean enableInCallVolumeAdjustment;
	}

    /**
     * Returns false both when the bit is clear and when USR15 cannot be read.
     */
    static boolean getA2dpEnabled(JciSocket socket)
    {
        USR15 usr15 = PsKey.get(USR15.class, socket);
        return usr15 == null? false : usr15.a2dpEnabled;
    }

    static boolean setA2dpEnabled(JciSocket socket, boolean requestedMode)
    {
        USR15 usr15 = PsKey.get(USR15.class, socket);
        if (usr15 == null) return false;

        usr15.a2dpEnabled = requestedMode;
        return usr15.write(socket);
    }

    static JciDevice.ButtonMode getButtonMode(JciSocket socket)
    {
        USR34 usr34 = PsKey.get(USR34.class, socket);
        if (usr34 == null) return null;

        // A set bit gives VolumeAdjustment and a clear bit gives NoiseAssassinOrMuteInCall.
        // Returns null when the key cannot be read.
        JciDevice.ButtonMode buttonMode =
                usr34.enableInCallVolumeAdjustment?
                        JciDevice.ButtonMode.VolumeAdjustment : JciDevice.ButtonMode.NoiseAssassinOrMuteInCall;
        return buttonMode;
    }

    static boolean setButtonMode(JciSocket socket, JciDevice.ButtonMode mode)
    {
        USR34 usr34 = PsKey.get(USR34.class, socket);
        if (usr34 == null) return false;

        // Any other mode, including null, clears the bit.
        if (mode == JciDevice.ButtonMode.VolumeAdjustment) {
            usr34.enableInCallVolumeAdjustment = true;
        } else {
            usr34.enableInCallVolumeAdjustment = false;
        }

        return usr34.write(socket);
    }
}
