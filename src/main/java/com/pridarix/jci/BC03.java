/*
 * Defines BC03 event codes and the PsKey layouts used to read and change device settings over a
 * JciSocket. The constructor fills the inherited event fields with HSEvent objects whose codes are
 * a base constant plus an offset. The static helpers share one pattern: fetch a key with
 * PsKey.get, return a default when that fails, otherwise read or change an annotated bit field,
 * and for setters write the whole key back. getPairedDeviceListPriorityOrder joins the USR41
 * priority table with one USR4X key per device slot.
 */
package com.pridarix.jci;

public class BC03 extends JciEvents {
	BC03() {
		/* HFP Connect/Disconnect */
		HFP_RING_IND = new HSEvent("HFP_RING_IND", HFP+0x0F);
		HFP_AUDIO_CONNECT_IND = new HSEvent("HFP_AUDIO_CONNECT_IND", HFP+0x6);
		HFP_AUDIO_DISCONNECT_IND = new HSEvent("HFP_AUDIO_DISCONNECT_IND", HFP+0x7);

		/* User Events */
		EventUserBase = new HSEvent("EventUserBase", HS);
		
		EventToggle3dA2dp = new HSEvent("EventToggle3dA2dp", HS+0x0A9);
		Event3dA2dpOn = new HSEvent("Event3dA2dpOn", HS+0x0AA);
		Event3dA2dpOff = new HSEvent("Event3dA2dpOff", HS+0x0AB);
		EventCallAnswered = new HSEvent("EventCallAnswered", HS+0x03E);
		EventEndOfCall = new HSEvent("EventEndOfCall", HS+0x01B);
		EventPowerOff = new HSEvent("EventPowerOff", HS+0x002);
		// The field names and labels differ for the press events; for example, the field
		// EventSinglePress carries the label EventEstablishSLCbyUser.
		EventSinglePress = new HSEvent("EventEstablishSLCbyUser", HS+0x074);
		EventLongPressStart = new HSEvent("EventTone1", HS+0x05E);
		EventLongPressEnd = new HSEvent("EventInitateVoiceDial", HS+0x004);
		EventSCOLinkOpen = new HSEvent("EventSCOLinkOpen", HS+0x018);
		EventSCOLinkClose = new HSEvent("EventSCOLinkClose", HS+0x019);
		
		EventDialProvidedNumber = new HSEvent("EventDialProvidedNumber", HS+0x076);
		EventDialProvidedNumber_AG2 = new HSEvent("EventDialProvidedNumber_AG2", HS+0x077);
		EventReconnectFailed = new HSEvent("EventReconnectFailed", HS+0x040);
	}
	
	static final int HS = 0x6000;
	static final int HFP = 0x6E00;
	
	/**
	 * Number of device slots, matching the eight nibble fields and the getPriority cases in USR41.
	 */
	static final int trustedDevices = 8;

    /**
     * Returns an empty list when USR41 cannot be read. Slots 0 to 7 are scanned, and a device is
     * added only if its priority is non-zero and its USR4X key reads. Entries are added in slot
     * order with their priority attached. Example: priorities 2,0,1 in slots 0 to 2 yield slot 0
     * (priority 2) and then slot 2 (priority 1).
     */
    static JciDevice.TrustedDevices getPairedDeviceListPriorityOrder(JciSocket socket)
    {
        JciDevice.TrustedDevices devices = new JciDevice.TrustedDevices();
        USR41 priorityList = PsKey.get(USR41.class, socket);

        if (priorityList != null) {
            for (int i = 0; i < trustedDevices; ++i) {
                if (priorityList.getPriority(i) != 0) {
                    USR4X usr4x = new USR4X(i);
                    // A failed read skips this slot rather than ending the scan.
                    if (usr4x.read(socket)) {
                        JciDevice.TrustedDevice pd = new JciDevice.TrustedDevice();
                        pd.address = usr4x.bd_addr;
                        pd.name = usr4x.name;
                        pd.index = i;
                        pd.priority = priorityList.getPriority(i);
                        devices.add(pd);
                    }
                }
            }
        }
        return devices;
    }
	
	/**
	 * Eight 4-bit priorities, each 0 to 15, where 0 marks an empty slot. Slot 0 sits in bits 4-7
	 * and slot 1 in bits 0-3, slot 2 in bits 12-15 and slot 3 in bits 8-11. Slots 4-7 repeat this
	 * layout at offset 2.
	 */
	static class USR41 extends PsKey {
		@BitField(lsb=4, msb=7, offset=0)
		int device0;
		@BitField(lsb=0, msb=3, offset=0)
		int device1;
		@BitField(lsb=12, msb=15, offset=0)
		int device2;
		@BitField(lsb=8, msb=11, offset=0)
		int device3;
		@BitField(lsb=4, msb=7, offset=2)
		int device4;
		@BitField(lsb=0, msb=3, offset=2)
		int device5;
		@BitField(lsb=12, msb=15, offset=2)
		int device6;
		@BitField(lsb=8, msb=11, offset=2)
		int device7;
		
		USR41() {
			super(USR41.class, 0x2B3, 41, 2*8);
		}
		
		/**
		 * Any index outside 0-7 returns 0, which callers read as an empty slot.
		 */
		int getPriority(int index) {
			switch (index) {
			case 0: return device0;
			case 1: return device1;
			case 2: return device2;
			case 3: return device3;
			case 4: return device4;
			case 5: return device5;
			case 6: return device6;
			case 7: return device7;
			default: return 0;
			}
		}
		
		/**
		 * Indexes outside 0-7 are ignored.
		 */
		void setPriority(int index, int priority) {
			switch (index) {
			case 0: device0 = priority; break;
			case 1: device1 = priority; break;
			case 2: device2 = priority; break;
			case 3: device3 = priority; break;
			case 4: device4 = priority; break;
			case 5: device5 = priority; break;
			case 6: device6 = priority; break;
			case 7: device7 = priority; break;
			}
		}
		
		/**
		 * Removes a slot and closes the gap: every priority above the removed one drops by one,
		 * then the slot is zeroed. Example: slots 0-2 at priorities 1,2,3; untrust(1) leaves
		 * 1,0,2. Only the fields change, so the caller must write the key. On a slot already at 0,
		 * every non-zero priority drops by one.
		 */
		void untrust(int index) {
			int priority = getPriority(index);
			for (int i = 0; i < trustedDevices; ++i)
			{
				int p = getPriority(i);
				if (p > priority)
				{
					setPriority(i, p - 1);
				}
			}
			setPriority(index, 0);
		}
	}
	
	/**
	 * Per-slot device record. Slot i uses 0x2B4+i and 42+i, so slot 0 gives 0x2B4 and 42, and slot
	 * 7 gives 0x2BB and 49.
	 */
	static class USR4X extends PsKey {
		@BitField(len=6, offset=0, word=false)
		String[] bd_addr;
		@BitField(lsb=0, msb=8, offset=41)
		int trusted;
		@BitField(lsb=0, msb=8, offset=43)
		int link_type;
		@BitField(charset="UTF-16", len=40, offset=44)
		String name;
		@BitField(len=16, offset=8)
		byte[] link_key;
		
		USR4X(int idx) {
			super(USR4X.class, 0x2B4+idx, 41+1+idx, 86);
		}
	}

	static class InternalDataResponse extends JciResponse {
		InternalDataResponse() {
			super(InternalDataResponse.class);
		}
		
		@BitField(offset=6, swap=true)
		short value;
	}
	
	static class FRIENDLY_NAME extends PsKey {
		FRIENDLY_NAME() {
			super(FRIENDLY_NAME.class, 0x108, 0, 40);
		}
		
		@BitField(swap=true)
		String name;
	}
	
	static class USR0 extends PsKey {
		USR0() {
			super(USR0.class, 0x28A, 0, 18);
		}
		
		@BitField
		byte[] batteryLevels;
	}
	
	static class USR34 extends JciDevice.USR34 {
		USR34() {
			super(USR34.class);
		}
		
		/**
		 * Lets a subclass such as BC05.USR34 pass its own class to the JciDevice.USR34
		 * constructor.
		 */
		USR34(Class<?> klass) {
			super(klass);
		}
	
		@BitField(lsb=14, msb=14, offset=0)
		boolean autoEnumMode;
		/**
		 * A single bit, so 0 or 1, which getDialMode maps to DialMode by ordinal.
		 */
		@BitField(lsb=2, msb=2, offset=0)
		int dialMode;
	}

    static class USR8 extends JciDevice.USR8
    {
        @BitField(lsb=8, msb=15, offset=4)
        int day;
        @BitField(lsb=0, msb=7, offset=3)
        int month;
        @BitField(lsb=0, msb=7, offset=4)
        int year;

    }

    static class DSP8 extends JciDevice.DSP8
    {
        @BitField(lsb=13, msb=13, offset=0)
        boolean multiShakeMode;
        @BitField(lsb=12, msb=12, offset=0)
        boolean shakeShakeMode;
        @BitField(lsb=11, msb=11, offset=0)
        boolean tapTapMode;
    }

    /**
     * Returns false both when tap-tap is off and when DSP8 cannot be read.
     */
    static boolean getTapTapMode(JciSocket socket)
    {
        DSP8 dsp8 = PsKey.get(DSP8.class, socket);  // BC03
        return dsp8 == null ? false : dsp8.tapTapMode;
    }

    /**
     * Read-modify-write: the whole DSP8 key is fetched, one bit is changed, and the key is written
     * back, so the other fields read with it are kept. Returns false if the key cannot be read,
     * and otherwise returns the result of the write.
     */
    static boolean setTapTapMode(JciSocket socket, boolean modeBool)
    {
        DSP8 dsp8 = PsKey.get(DSP8.class, socket);  // BC03
        if (dsp8 == null) return false;

        dsp8.tapTapMode = modeBool;
        return dsp8.write(socket);
    }

    static boolean getShakeShakeMode(JciSocket socket)
    {
        DSP8 dsp8 = PsKey.get(DSP8.class, socket);  // BC03
        return dsp8 == null ? false : dsp8.shakeShakeMode;
    }

    static boolean setShakeShakeMode(JciSocket socket, boolean modeBool)
    {
        DSP8 dsp8 = PsKey.get(DSP8.class, socket);  // BC03
        if (dsp8 == null) return false;

        dsp8.shakeShakeMode = modeBool;
        return dsp8.write(socket);
    }

    static boolean getMultiShakeMode(JciSocket socket)
    {
        DSP8 dsp8 = PsKey.get(DSP8.class, socket);  // BC03
        return dsp8 == null ? false : dsp8.multiShakeMode;
    }

    static boolean setMultiShakeMode(JciSocket socket, boolean modeBool)
    {
        DSP8 dsp8 = PsKey.get(DSP8.class, socket);  // BC03
        if (dsp8 == null) return false;

        dsp8.multiShakeMode = modeBool;
        return dsp8.write(socket);
    }

    /**
     * Declaration order matters: ordinals 0 and 1 are the raw dialMode bit values.
     */
    static public enum DialMode
    {
        VoiceDial,
        SpeedDial
    }

    /**
     * Returns null when USR34 cannot be read; an out-of-range value is caught and also gives null.
     */
    static DialMode getDialMode(JciSocket socket)
    {
        DialMode rv = null;
        USR34 usr34 = PsKey.get(USR34.class, socket);
        if (usr34 != null) {
            try {
                rv = DialMode.values()[usr34.dialMode];
            } catch (java.lang.IndexOutOfBoundsException e) { }
        }
        return rv;
    }

    static boolean setDialMode(JciSocket socket, DialMode mode)
    {
        USR34 usr34 = PsKey.get(USR34.class, socket);
        if (usr34 == null) return false;
        // A null mode throws NullPointerException here, before anything is written.
        usr34.dialMode = mode.ordinal();
        return usr34.write(socket);
    }

}
