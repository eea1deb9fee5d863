/*
 * Describes this device model's persistent-store keys as PsKey subclasses whose @BitField
 * annotations map Java fields onto bit ranges inside each key's payload, plus static helpers that
 * read and change settings over a JciSocket. Each helper fetches a key with PsKey.get and returns
 * a fixed fallback (false, null, true or an empty list) when that yields null. Setters change one
 * field and write the whole key back. getPairedDeviceListPriorityOrder joins four sources per
 * slot: USR141 priorities, USR33 attributes, and per-slot address and name keys. The constructor
 * fills the inherited event table with codes built from the HFP, HS and HS2 bases.
 */
package com.pridarix.jci;

import java.util.Iterator;

public class BC07 extends JciEvents {
    /**
     * Base codes that the constructor adds offsets to, e.g. HS + 0x3e gives 0x603e for
     * EventCallAnswered.
     */
    static final int HFP = 0x5a00;
    static final int HS = 0x6000;
    static final int HS2 = 0x6600;

    public static final String kSFFileName = "partition0.config";
    public static final String ConfigFileName = "sf_version.dat";
    public static final int ConfigFileSize = 33;
    public static final int kSFExpectedLength = 21;

    /**
     * Adds date fields to the inherited key: month is the low byte of the word at offset 3, while
     * day and year share the word at offset 4, day in bits 8–15 and year in bits 0–7.
     */
    static class USR8 extends JciDevice.USR8 {
        @BitField(offset = 3, lsb = 0, msb = 7)
        int month;

        @BitField(offset = 4, lsb = 8, msb = 15)
        int day;

        @BitField(offset = 4, lsb = 0, msb = 7)
        int year;
    }

    static class USR14X extends PsKey {
        /**
         * Six entries read one byte each (word = false) starting at offset 0.
         */
        @BitField(offset = 0, word = false, len = 6)
        String[] bd_addr;

        /**
         * Each trusted-device slot has its own key, since the index is added to both the address
         * and the argument slot: index 3 gives 0x263b and 0x91.
         */
        USR14X(int index) {
            super(USR14X.class, 0x2638 + index, 0x8e + index, 26);
        }

        /**
         * Joins the six address entries with ':' separators through JBUtils.stringArraytoHex.
         */
        String bluetoothAddress() {
            return JBUtils.stringArraytoHex(bd_addr, ':');
        }
    }

    static class USR15 extends PsKey {
        /**
         * Single bit 6 of the 16-bit word at byte offset 10 of a 12-byte key; setA2dpAacEnabled
         * changes only this field before writing the key back.
         */
        @BitField(offset = 10, lsb = 6, msb = 6)
        boolean aacEnabled;

        USR15() {
            super(USR15.class, 0x299, 0x0f, 12);
        }
    }

    static class USR21 extends PsKey {
        @BitField
        String[] log_op;

        USR21() {
            super(USR21.class, 0x29f, 0x15, 80);
        }
    }

    static class USR22 extends PsKey {
        @BitField
        String[] log_time;

        USR22() {
            super(USR22.class, 0x2a0, 0x16, 24);
        }
    }

    static class USR24 extends FailureLog {
        USR24() {
            super(USR24.class, 0x2a2, 0x18, 6);
        }
    }

    static class USR25 extends FailureLog {
        USR25() {
            super(USR25.class, 0x2a3, 0x19, 4);
        }
    }

    /**
     * Plain int codes 0, 1 and 2 rather than an enum.
     */
    public static class CounterAction {
        public final static int Reset = 0;
        public final static int Stop = 1;
        public final static int Disable = 2;
    }

    public enum CounterType {
        LogOp, LogTime, Failure1, Failure2
    }

    /**
     * Shared layout for USR24 and USR25: a 16-bit total_time at offset 0, then failure_info bytes
     * from offset 2. The subclasses differ only in address, slot and size (6 and 4 bytes).
     */
    public abstract static class FailureLog extends PsKey {
        @BitField(offset = 0, lsb = 0, msb = 15)
        public int total_time;

        @BitField(offset = 2)
        public byte[] failure_info;

        /**
         * Passes all four values straight to PsKey, so each subclass picks its own key.
         */
        protected FailureLog(Class<?> type, int address, int argumentSlot, int size) {
            super(type, address, argumentSlot, size);
        }
    }

    static class USR33 extends PsKey {
        /**
         * Bytes per trusted device in the payload; with trustedDevices = 8 the key is 32 bytes.
         */
        static final int attr_size = 4;
        /**
         * One entry per slot; entries stay null until read fills them.
         */
        TrustedDeviceAttributes[] attributes = new TrustedDeviceAttributes[trustedDevices];

        USR33() {
            super(USR33.class, 0x2ab, 0x21, trustedDevices * attr_size);
        }

        @Override
        boolean read(JciSocket socket) {
            readPayload(socket);
            if (payload == null) return false;
            for (int i = 0; i < attributes.length; ++i) {
                byte[] fields = new byte[attr_size];
                System.arraycopy(payload, i * attr_size, fields, 0, attr_size);
                attributes[i] = new TrustedDeviceAttributes();
                attributes[i].readFields(fields);
            }
            return true;
        }

        @Override
        boolean write(JciSocket socket) {
            payload = new byte[attributes.length * attr_size];
            for (int i = 0; i < attributes.length; ++i) {
                byte[] fields = new byte[attr_size];
                attributes[i].writeFields(fields);
                System.arraycopy(fields, 0, payload, i * attr_size, attr_size);
            }
            return writePayload(socket);
        }

        /**
         * One device's 16-bit word at chunk offset 0 holds a2dp_volume in bits 4–7, hfp_volume in
         * bits 8–11, hfp_support at bit 12 and a2dp_support at bit 13. For the word 0x3A50 that
         * gives a2dp_volume 5, hfp_volume 10, and both support flags set.
         */
        static class TrustedDeviceAttributes extends JciMeta {
            @BitField(offset = 0, lsb = 12, msb = 12)
            boolean hfp_support;

            @BitField(offset = 0, lsb = 8, msb = 11)
            int hfp_volume;

            @BitField(offset = 0, lsb = 13, msb = 13)
            boolean a2dp_support;

            @BitField(offset = 0, lsb = 4, msb = 7)
            int a2dp_volume;

            TrustedDeviceAttributes() {
                super(TrustedDeviceAttributes.class);
            }
        }
    }

    /**
     * All fields share the one 16-bit word at offset 0, the annotation default. Each flag is a
     * single bit from bit 0 to bit 15, except dialOptions, which spans bits 1–2 and so can hold
     * 0–3.
     */
    static class USR34 extends JciDevice.USR34 {
        @BitField(lsb = 0, msb = 0)
        boolean enableMultiPoint;

        @BitField(lsb = 1, msb = 2)
        int dialOptions;

        @BitField(lsb = 3, msb = 3)
        boolean enableIPhoneSupportedFeatures;

        @BitField(lsb = 4, msb = 4)
        boolean enableAdvancePaging;

        @BitField(lsb = 5, msb = 5)
        boolean enableRssiPair;

        @BitField(lsb = 6, msb = 6)
        boolean enableCallStreamingWithoutPaging;

        @BitField(lsb = 7, msb = 7)
        boolean enableJaws;

        @BitField(lsb = 8, msb = 8)
        boolean enableWBSpeech;

        /**
         * Backs DoublePressMode: set means Redial, clear means NextPrevTrack.
         */
        @BitField(lsb = 9, msb = 9)
        boolean enableRedialNoNextPrevTrack;

        @BitField(lsb = 10, msb = 10)
        boolean enableAudio3dEnhancement;

        /**
         * Backs getButtonMode and setButtonMode.
         */
        @BitField(lsb = 11, msb = 11)
        boolean enableInCallVolumeAdjustment;

        @BitField(lsb = 12, msb = 12)
        boolean enableA2dpVolumeSync;

        @BitField(lsb = 13, msb = 13)
        boolean enableDoublePressApps;

        @BitField(lsb = 14, msb = 14)
        boolean enableNormalModeATCommand;

        @BitField(lsb = 15, msb = 15)
        boolean enableATCommand;

        USR34() {
            super(USR34.class);
        }
    }

    static class USR41 extends PsKey {
        /**
         * 64-byte key at 0x2b3 with slot 0x29, just below USR4X(0) at 0x2b4 with slot 0x2a.
         */
        @BitField(utf8 = true)
        String friendlyName;

        USR41() {
            super(USR41.class, 0x2b3, 0x29, 64);
        }
    }

    /**
     * Colour ids are sparse (0x01, 0x02, 0x08 and up), unlike the pattern enums below, whose ids
     * are their ordinals.
     */
    public class MberryColor {
        public static final int Silver = 0x01;
        public static final int Red = 0x02;
        public static final int Green = 0x08;
        public static final int Orange = 0x09;
        public static final int Purple = 0x0A;
        public static final int Yellow = 0x0B;
        public static final int Graphite = 0x0D;
        public static final int DarkBlue = 0x1A;
        public static final int Aqua = 0x24;
    }

    public class WatsonColor {
        public static final int silver = 0x01;
        public static final int red = 0x02;
        public static final int black = 0x03;
        public static final int bronze = 0x0f;
    }

    public enum MberryPattern {
        None,
        Diamond,
        Hex,
        Prism,
        Snowflake,
        Dimple,
        Escher,
        Facet;

        /**
         * Id is the ordinal as a byte: None 0, Diamond 1, up to Facet 7.
         */
        byte id() {
            return (byte)(ordinal() & 0xff);
        }
    }

    public enum WatsonPattern {
        None,
        streak,
        cross,
        line;

        byte id() {
            return (byte)(ordinal() & 0xff);
        }
    }

    static class USR36 extends PsKey {
        @BitField
        String serialNumber;

        USR36() {
            super(USR36.class, 0x2ae, 0x24, 20);
        }
    }

    static class USR4X extends PsKey {
        /**
         * Per-slot name stored as UTF-16 in a 21-byte key; the index is added to 0x2b4 and 0x2a,
         * so index 7 gives 0x2bb and 0x31.
         */
        @BitField(charset = "UTF-16")
        String name;

        USR4X(int index) {
            super(USR4X.class, 0x2b4 + index, 0x2a + index, 21);
        }
    }

    /**
     * One 16-bit word: enable3dStereo at bit 0, jawsChannelConfig in bits 2–3,
     * max3dAnalogVolumeLevel in bits 4–7 (0–15), max3dVolumeLevel in bits 8–14 (0–127) and
     * enableSilentMode at bit 15; bit 1 is not mapped.
     */
    static class DSP8 extends PsKey {
        @BitField(lsb = 0, msb = 0, offset = 0)
        boolean enable3dStereo;

        @BitField(lsb = 8, msb = 14, offset = 0)
        int max3dVolumeLevel;

        @BitField(lsb = 4, msb = 7, offset = 0)
        int max3dAnalogVolumeLevel;

        @BitField(lsb = 2, msb = 3, offset = 0)
        int jawsChannelConfig;

        @BitField(lsb = 15, msb = 15, offset = 0)
        boolean enableSilentMode;

        DSP8() {
            super(DSP8.class, 0x2260, 0x3a, 2);
        }
    }

    /**
     * One 16-bit word split into two 4-bit fields (0–15) in bits 0–7 and an 8-bit toneVolumeLevel
     * (0–255) in bits 8–15.
     */
    static class DSP22 extends PsKey {
        @BitField(lsb = 0, msb = 3, offset = 0)
        int wireCurrent;

        @BitField(lsb = 4, msb = 7, offset = 0)
        int wireDefault;

        @BitField(lsb = 8, msb = 15, offset = 0)
        int toneVolumeLevel;

        DSP22() {
            super(DSP22.class, 0x226e, 0x48, 2);
        }
    }

    public enum DoublePressMode {
        NextPrevTrack, Redial
    }

    public enum DialOptions {
        VoiceDial, SpeedDial
    }

    /**
     * Eight 4-bit priorities, one per trusted-device slot, lowest nibble first: slots 0–3 in the
     * word at offset 0 and slots 4–7 in the word at offset 2. A value of 0x0f makes
     * getPairedDeviceListPriorityOrder skip the slot.
     */
    static class USR141 extends PsKey {
        @BitField(offset = 0, lsb = 0, msb = 3)
        int device0;
        @BitField(offset = 0, lsb = 4, msb = 7)
        int device1;
        @BitField(offset = 0, lsb = 8, msb = 11)
        int device2;
        @BitField(offset = 0, lsb = 12, msb = 15)
        int device3;

        @BitField(offset = 2, lsb = 0, msb = 3)
        int device4;
        @BitField(offset = 2, lsb = 4, msb = 7)
        int device5;
        @BitField(offset = 2, lsb = 8, msb = 11)
        int device6;
        @BitField(offset = 2, lsb = 12, msb = 15)
        int device7;

        USR141() {
            super(USR141.class, 0x2637, 0x8d, 4);
        }

        /**
         * Any index outside 0..7 returns 0.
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
            }
            return 0;
        }

        /**
         * An index outside 0..7 leaves every field unchanged.
         */
        private void setPriority(int index, int priority) {
            switch (index) {
                case 0:
                    device0 = priority;
                    break;
                case 1:
                    device1 = priority;
                    break;
                case 2:
                    device2 = priority;
                    break;
                case 3:
                    device3 = priority;
                    break;
                case 4:
                    device4 = priority;
                    break;
                case 5:
                    device5 = priority;
                    break;
                case 6:
                    device6 = priority;
                    break;
                case 7:
                    device7 = priority;
            }
        }

        /**
         * Copies each listed device's priority into its slot, and slots with no device in the list
         * keep their current values. This only changes the object; nothing is written to the
         * device here.
         */
        void apply(JciDevice.TrustedDevices deviceList) {
            Iterator<JciDevice.TrustedDevice> itr = deviceList.iterator();
            while (itr.hasNext()) {
                JciDevice.TrustedDevice device = itr.next();
                setPriority(device.index, device.priority);
            }
        }
    }

    static class InternalDataResponse extends JciResponse
    {
        /**
         * 16-bit value at byte offset 8 of the response, read with the swap flag set.
         */
        @BitField(offset = 8, swap = true)
        short value;

        InternalDataResponse() {
            super(InternalDataResponse.class);
        }
    }

    /**
     * Ordinals run from PairingNone 0 to SoftwareResetQuiet 6.
     */
    public enum ResetReason {
        PairingNone,
        PairingNormal,
        PairingJaws,
        PairingJawsDirected,
        SoftwareReset,
        FactoryReset,
        SoftwareResetQuiet
    }

    /**
     * Slot count shared by USR33's array and payload size, the loop in
     * getPairedDeviceListPriorityOrder, and the eight nibbles of USR141.
     */
    static final int trustedDevices = 8;

    /**
     * Returns false both when AAC is off and when USR15 can't be read.
     */
    static boolean getA2dpAacEnabled(JciSocket socket) {
        USR15 psKey = PsKey.get(USR15.class, socket);
        return psKey == null ? false : psKey.aacEnabled;
    }

    /**
     * Read-modify-write: a failed read returns false without writing; otherwise only aacEnabled
     * changes and the write's result is returned.
     */
    static boolean setA2dpAacEnabled(JciSocket socket, boolean state) {
        USR15 psKey = PsKey.get(USR15.class, socket);
        if (psKey == null)
            return false;
        psKey.aacEnabled = state;
        return psKey.write(socket);
    }

    /**
     * Fills the list only when both USR141 and USR33 read; otherwise it comes back empty, never
     * null. Devices appear in slot order 0..7.
     */
    static JciDevice.TrustedDevices getPairedDeviceListPriorityOrder(JciSocket socket) {
        JciDevice.TrustedDevices list = new JciDevice.TrustedDevices();
        USR141 connectionManagerService = PsKey.get(USR141.class, socket);
        if (connectionManagerService != null) {
            USR33 trustedDeviceService = PsKey.get(USR33.class, socket);
            if (trustedDeviceService != null) {
                for (int i = 0; i < BC07.trustedDevices; ++i) {
                    int connectionManagerPriority = connectionManagerService.getPriority(i);
                    // Priority 0x0f, the largest 4-bit value, excludes the slot; priorities 2,
                    // 0x0f and 0 in slots 0–2 include slots 0 and 2.
                    if (connectionManagerPriority < 0x0f) {
                        USR14X trustedDeviceAddress = new USR14X(i);
                        // A slot is dropped when its address key fails to read.
                        if (trustedDeviceAddress.read(socket)) {
                            USR4X trustedDeviceName = new USR4X(i);
                            // The result of this read is ignored; the device is added whether or
                            // not it succeeds.
                            trustedDeviceName.read(socket);
                            JciDevice.TrustedDevice device = new JciDevice.TrustedDevice();
                            device.address = trustedDeviceAddress.bd_addr;
                            device.name = trustedDeviceName.name;
                            device.index = i;
                            device.priority = connectionManagerService.getPriority(i);
                            // Attributes come from the USR33 entry with the same slot index.
                            device.hfp_support = trustedDeviceService.attributes[i].hfp_support;
                            device.a2dp_support = trustedDeviceService.attributes[i].a2dp_support;
                            device.hfp_volume = trustedDeviceService.attributes[i].hfp_volume;
                            device.a2dp_volume = trustedDeviceService.attributes[i].a2dp_volume;
                            list.add(device);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Null when USR34 can't be read; otherwise maps the single redial bit.
     */
    static DoublePressMode getDoublePressMode(JciSocket socket) {
        USR34 psKey = PsKey.get(USR34.class, socket);
        return psKey == null ? null :
                psKey.enableRedialNoNextPrevTrack ? DoublePressMode.Redial : DoublePressMode.NextPrevTrack;
    }

    /**
     * False if the read fails, else the write's result. Any mode other than Redial, null included,
     * clears the bit.
     */
    static boolean setDoublePressMode(JciSocket socket, DoublePressMode mode) {
        boolean rc = false;
        USR34 psKey = PsKey.get(USR34.class, socket);
        if (psKey != null) {
            if (mode == DoublePressMode.Redial)
                psKey.enableRedialNoNextPrevTrack = true;
            else
                psKey.enableRedialNoNextPrevTrack = false;
            rc = psKey.write(socket);
        }
        return rc;
    }

    /**
     * One flag drives both settings: enableVoiceAnnouncement and enableCallerId always get the
     * same value.
     */
    static boolean setWatsonVoiceMode(JciSocket socket, boolean enabled) {
        JciDevice.DSP3 psKey = PsKey.get(JciDevice.DSP3.class, socket);
        if (psKey == null)
            return false;
        psKey.enableVoiceAnnouncement = enabled;
        psKey.enableCallerId = enabled;
        return psKey.write(socket);
    }

    static boolean getWatsonVoiceMode(JciSocket socket) {

        // PsKey.clear runs before the get here and in isSilentModeEnabled, unlike in the USR34
        // getters.
        PsKey.clear(JciDevice.DSP3.class);
        JciDevice.DSP3 psKey = PsKey.get(JciDevice.DSP3.class, socket);
        // Defaults to true when DSP3 can't be read; once read, both flags must be set to give
        // true.
        return psKey == null ? true :
                psKey.enableCallerId && psKey.enableVoiceAnnouncement;
    }

    static boolean isSilentModeEnabled(JciSocket socket) {

        PsKey.clear(DSP8.class);
        DSP8 psKey = PsKey.get(DSP8.class, socket);
        return psKey == null ? false : psKey.enableSilentMode;
    }

    /**
     * Maps dialOptions (bits 1–2) by ordinal: 0 is VoiceDial and 1 is SpeedDial. Values 2 and 3
     * hit the caught IndexOutOfBoundsException and give null, as does a failed read.
     */
    static DialOptions getDialOptions(JciSocket socket) {
        USR34 psKey = PsKey.get(USR34.class, socket);
        DialOptions opt = null;
        if (psKey != null) {
            try {
                opt = DialOptions.values()[psKey.dialOptions];
            } catch (IndexOutOfBoundsException e) {
            }
        }
        return opt;
    }

    static boolean setDialOptions(JciSocket socket, DialOptions option) {
        USR34 psKey = PsKey.get(USR34.class, socket);
        if (psKey == null)
            return false;
        // Stores the ordinal, so VoiceDial writes 0 and SpeedDial writes 1 into bits 1–2.
        psKey.dialOptions = option.ordinal();
        return psKey.write(socket);
    }

    /**
     * A set enableInCallVolumeAdjustment gives VolumeAdjustment and a clear one gives
     * NoiseAssassinOrMuteInCall; null if the key can't be read.
     */
    static JciDevice.ButtonMode getButtonMode(JciSocket socket) {
        USR34 psKey = PsKey.get(USR34.class, socket);
        return psKey == null ? null :
                psKey.enableInCallVolumeAdjustment ? JciDevice.ButtonMode.VolumeAdjustment : JciDevice.ButtonMode.NoiseAssassinOrMuteInCall;
    }

    static boolean setButtonMode(JciSocket socket, JciDevice.ButtonMode mode) {
        boolean rc = false;
        USR34 psKey = PsKey.get(USR34.class, socket);
        if (psKey != null) {
            if (mode == JciDevice.ButtonMode.VolumeAdjustment)
                psKey.enableInCallVolumeAdjustment = true;
            else
                psKey.enableInCallVolumeAdjustment = false;
            rc = psKey.write(socket);
        }
        return rc;
    }

    /**
     * The Jaws and WB speech accessors follow one pattern on single USR34 bits: getters return
     * false on a failed read, and setters return false without writing.
     */
    static boolean setJawsModeBit(JciSocket socket, boolean enabled) {
        USR34 psKey = PsKey.get(USR34.class, socket);
        if (psKey == null)
            return false;
        psKey.enableJaws = enabled;
        return psKey.write(socket);
    }

    static boolean getJawsModeBit(JciSocket socket) {
        USR34 psKey = PsKey.get(USR34.class, socket);
        return psKey == null ? false : psKey.enableJaws;
    }

    static boolean setWbSpeechBit(JciSocket socket, boolean enabled) {
        USR34 psKey = PsKey.get(USR34.class, socket);
        if (psKey == null)
            return false;
        psKey.enableWBSpeech = enabled;
        return psKey.write(socket);
    }

    static boolean getWbSpeechBit(JciSocket socket) {
        USR34 psKey = PsKey.get(USR34.class, socket);
        return psKey == null ? false : psKey.enableWBSpeech;
    }

    /**
     * Assigns the event fields inherited from JciEvents; each HSEvent pairs a name with a base
     * plus offset, e.g. HFP + 0x0c = 0x5a0c, HS + 0x108 = 0x6108, HS2 + 0x2e = 0x662e.
     */
    BC07(boolean isSpeaker) {
        HFP_RING_IND = new HSEvent("HFP_RING_IND", HFP + 0x0c);
        HFP_AUDIO_CONNECT_IND = new HSEvent("HFP_AUDIO_CONNECT_IND", HFP + 0x06);
        HFP_AUDIO_DISCONNECT_IND = new HSEvent("HFP_AUDIO_DISCONNECT_IND", HFP + 0x07);

        EventUserBase = new HSEvent("EventUserBase", HS);
        EventCallAnswered = new HSEvent("EventCallAnswered", HS + 0x3e);
        EventEndOfCall = new HSEvent("EventEndOfCall", HS + 0x1b);
        EventPowerOff = new HSEvent("EventPowerOff", HS + 0x02);
        EventVLongTimer = new HSEvent("EventVLongTimer", HS + 0x37);
        EventLongTimer = new HSEvent("EventLongTimer", HS + 0x36);
        EventPlayButtonLongPressTone = new HSEvent("EventPlayButtonLongPressTone", HS + 0x108);
        EventEstablishSLCbyUser = new HSEvent("EventEstablishSLCbyUser", HS + 0xe0);
        EventAvrcpPlayPause = new HSEvent("EventAvrcpPlayPause", HS + 0x93);
        EventBatteryNotification = new HSEvent("BatteryNotification", HS + 0x25);

        // A single press maps to play/pause on a speaker and to the battery notification
        // otherwise.
        EventSinglePress = isSpeaker ? EventAvrcpPlayPause : EventBatteryNotification;
        // Reuses the same HSEvent object as EventPlayButtonLongPressTone, so both fields refer to
        // one instance.
        EventLongPressStart = EventPlayButtonLongPressTone;
        // The long-press end event is named EventInitateVoiceDial, with code HS + 0x04 = 0x6004.
        EventLongPressEnd = new HSEvent("EventInitateVoiceDial", HS + 0x04);

        EventSCOLinkOpen = new HSEvent("EventSCOLinkOpen", HS + 0x18);
        EventSCOLinkClose = new HSEvent("EventSCOLinkClose", HS + 0x19);

        EventDialProvidedNumber = new HSEvent("EventDialProvidedNumber", HS + 0xf3);
        EventDialProvidedNumber_AG2 = new HSEvent("EventDialProvidedNumber_AG2", HS + 0xf4);
        EventAvrcpPlay = new HSEvent("EventAvrcpPlay", HS + 0xf6);
        EventAvrcpPause = new HSEvent("EventAvrcpPause", HS + 0xf7);
        EventAudioSwitch = new HSEvent("EventAudioSwitch", HS + 0xf5);
        EventReconnectFailed = new HSEvent("EventReconnectFailed", HS + 0x40);

        EventJawsPairOrDisable = new HSEvent("EventJawsPairOrDisable", HS + 0x4c);
        EventJawsDisable = new HSEvent("EventJawsDisable", HS + 0x4d);
        EventJawsToggleRouting = new HSEvent("EventJawsToggleRouting", HS + 0x80);

        Event2A2dpStartStreamAwaiting0SuspendTimeout = new HSEvent("Event2A2dpStartStreamAwaiting0SuspendTimeout", HS2 + 0x12);
        Event2A2dpStartStreamAwaiting1SuspendTimeout = new HSEvent("Event2A2dpStartStreamAwaiting1SuspendTimeout", HS2 + 0x13);
        Event2PairConnectJaws = new HSEvent("Event2PairConnectJaws", HS2 + 0x26);

        // These three events carry names that differ from their field names.
        EventToggle3dA2dp = new HSEvent("Event3DEnhancementEnableDisableToggle", HS + 0x7b);
        Event3dA2dpOn = new HSEvent("Event3DEnhancementOn", HS + 0x7c);
        Event3dA2dpOff = new HSEvent("Event3DEnhancementOff", HS + 0x7d);
        Event2EnableSilentMode = new HSEvent("Event2EnableSilentMode", HS2 + 0x2e);
        Event2DisableSilentMode = new HSEvent("Event2DisableSilentMode", HS2 + 0x2f);
        Event2ResetHeadset = new HSEvent("Event2ResetHeadset", HS2 + 0x27);

        Event2ConfigureRTL = new HSEvent("Event2ConfigureRTL", HS2 + 0x30);

        Event2FindMyHeadset = new HSEvent("Event2FindMyHeadset", HS2 + 0x3a);
        Event2FindMyHeadsetStop = new HSEvent("Event2FindMyHeadsetStop", HS2 + 0x3b);
    }
}
