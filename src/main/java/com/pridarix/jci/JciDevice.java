/*
 * Connects to one Bluetooth headset or speaker over the JCI protocol, identifies its hardware and
 * chip family from PsKey records, and exposes its settings as getters and setters. connect() must
 * run first. It clears the PsKey cache and checks that the DSP20 hardware key and the USR8
 * firmware key can be read. It then picks the BC03, BC05 or BC07 event table, and only after that
 * publishes the socket in m_socket. Most feature methods branch on the chip family or on an exact
 * hardware or firmware check, then either read or write a PsKey or send a JciCommands request over
 * m_socket. Headset events arrive in onEventReceived, which forwards them to the JBEventHandler
 * and disconnects on power-off or reset.
 */
package com.pridarix.jci;

import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pridarix.companion.CompanionApplication;
import com.pridarix.util.JBLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connection state lives in m_socket, deviceAddress, the two BC07 file reads and rebootRequired.
 * Only setEventHandler, connect, disconnect and sendRaw are synchronized on this object. Every
 * other method reads m_socket afresh each time it runs.
 */
public class JciDevice implements JciSocket.HSEventListener, JciFeatures {

    private static final String TAG = JciDevice.class.getSimpleName();

    public static final int MIN_JCI_VERSION = 2;
    /**
     * The FW_ values are compared with USR8.csrVersion. isBC05() masks it with 0x8000 and isBC07()
     * with 0x8002, so a version with bit 15 set and bit 1 clear is BC05, and one with both bits
     * set is BC07. For example, 0x8132 & 0x8002 = 0x8002, which is BC07.
     */
    public static final int FW_BC05 = 0x8000;
    public static final int FW_BC07 = 0x8002;
    /**
     * Exact csrVersion values for single firmware releases, matched together with a hardware check
     * in is_watson_v0(), is_mberry_v1_0() and the like. The Watson and m-berry numbers coincide,
     * so only the hardware test tells them apart.
     */
    public static final int FW_BC07_WATSON_V0       = 0x8102;
    public static final int FW_BC07_WATSON_V1       = 0x8112;
    public static final int FW_BC07_MBERRY_V1_0     = 0x8102;
    public static final int FW_BC07_MBERRY_V1_1     = 0x8112;
    public static final int FW_BC07_MBERRY_V1_2     = 0x8122;
    public static final int FW_BC07_MBERRY_V1_3     = 0x8132;

    /**
     * Compared with DSP20.productionVersion, the high byte of the first hardware word. getType()
     * maps most of these to a Type, and any other number yields Type.Unknown.
     */
    public static final int HW_GAUSS = 5;
    public static final int HW_FARADAY = 6;
    public static final int HW_EAMES = 7;
    public static final int HW_GAUSS_HD = 9;
    public static final int HW_JAMBERRY = 11;
    public static final int HW_MINIBERRY = 14;
    public static final int HW_WATSON = 13;
    public static final int HW_STRAWBERRY = 15;

    public static final String UNSUPPORTED_JCI_MESSAGE = "Unsupported headset software version";
    public static final String CONNECTION_REFUSED_MESSAGE = "Connection refused";
    public static final String DISCOVERY_FAILED_MESSAGE = "Service discovery failed";
    /**
     * connect() throws with these two messages when the DSP20 or USR8 key can't be read, after
     * closing the Bluetooth socket.
     */
    public static final String UNSUPPORTED_HW_VERSION = "Unsupported hardware version";
    public static final String UNSUPPORTED_FW_VERSION = "Unsupported firmware version";

    /**
     * Format for a per-device preference key: String.format puts deviceAddress in place of %s, so
     * each device has its own flag. resetHeadset() stores true under it, and connect() reads it
     * with a default of false.
     */
    public static final String JAWS_AND_WBSPEECH_ENABLED = "JAWS_AND_WBSPEECH_ENABLED_%s";

    /**
     * Values passed to and returned by the BC05 and BC07 button mode helpers through
     * getButtonMode() and setButtonMode().
     */
    public enum ButtonMode {
        NoiseAssassinOrMuteInCall,
        VolumeAdjustment
    }

    private JBEventHandler m_eventHandler;
    /**
     * Non-null only while connected. connect() sets it as its last step, after every check has
     * passed, and disconnect() clears it. isConnected() tests only this field.
     */
    private JciSocket m_socket;
    /**
     * The Bluetooth address given to connect(), used to build the JAWS_AND_WBSPEECH_ENABLED
     * preference key. disconnect() leaves it set.
     */
    private String deviceAddress;
    /**
     * On BC07 devices this is read during connect(); otherwise it is read on first use by
     * getSerialFlashVersion(). disconnect() sets it back to null so the next device is read
     * afresh.
     */
    private byte[] serialFlashVersion;
    /**
     * Same life cycle as serialFlashVersion, filled by readPartition0Config() and reset by
     * disconnect().
     */
    private JciCommands.GetPartition0Response.Partition0 partition0Config;
    /**
     * Set by connect() when it turned Jaws mode and wide band speech on. Cleared by a successful
     * resetHeadset() and by disconnect(). Atomic so rebootRequired() can read it without the lock.
     */
    private AtomicBoolean rebootRequired = new AtomicBoolean();

    /**
     * The handler may be null; connect() and onEventReceived test for that before every
     * notification.
     */
    public synchronized void setEventHandler(JBEventHandler eventHandler) {
        m_eventHandler = eventHandler;
    }

    /**
     * Throws IOException for a null socket or when already connected. Throws Exception with
     * UNSUPPORTED_HW_VERSION or UNSUPPORTED_FW_VERSION when the DSP20 or USR8 key can't be read.
     * On success, the handler's OnConnectionStateChange runs as the final step.
     */
    public synchronized void connect(BluetoothSocket socket, String address) throws Exception {
        if (socket == null) {
            throw new IOException("BluetoothSocket is null.");
        }

        // A second connect() without disconnect() is refused. The new socket passed in is closed,
        // and the existing connection is left as it was.
        if (m_socket != null) {
            socket.close();
            throw new IOException("JciSocket already initialized.");
        }

        // Make sure we re-read PsKeys from scratch
        PsKey.clearCache();

        // Reset client tag counter to zero
        JciCommands.resetClientTag();

        // Until m_socket is set near the end, keys are read through this local jciSocket.
        // isBC05(), isBC07(), isSpeaker() and the other checks below pass the still-null m_socket,
        // so they answer from the PsKey values these reads just loaded.
        JciSocket jciSocket = new JciSocket(this, socket);
        // A null DSP20 means the hardware key couldn't be read (its isValid needs a non-empty
        // hardwareVersion), so the device is rejected before any family is chosen.
        if (PsKey.get(DSP20.class, jciSocket) == null) {
            socket.close();
            throw new Exception(UNSUPPORTED_HW_VERSION);
        }

        if (PsKey.get(USR8.class, jciSocket) == null) {
            socket.close();
            throw new Exception(UNSUPPORTED_FW_VERSION);
        }

        // Chooses the event table for the chip family and preloads that family's keys. isBC05()
        // already excludes BC07, so BC07 firmware never lands in the BC05 branch. A device that is
        // neither falls back to the BC03 table.
        if (isBC05()) {
            JBLog.d(TAG, "ANAND BC05");
            events = new BC05();
            PsKey.get(BC05.USR34.class, jciSocket);
        }
        else if (isBC07()) {
            JBLog.d(TAG, "ANAND BC07");
            events = new BC07(isSpeaker());
            // BC07 only: the serial flash version and partition0 files are read now and kept until
            // disconnect().
            serialFlashVersion = readSerialFlashVersion(jciSocket);
            partition0Config = readPartition0Config(jciSocket);
            PsKey.get(BC07.USR34.class, jciSocket);
            PsKey.get(USR35.class, jciSocket);
            PsKey.get(BC07.USR36.class, jciSocket);
        }
        else {
            JBLog.d(TAG, "ANAND BC03");
            events = new BC03();
            PsKey.get(BC03.USR34.class, jciSocket);
        }

        events.dump();

        getFriendlyName();

        if ( isSpeaker() && hasLiveAudioFeature() ) // force this check early and cache it
            isLiveAudioEnabled();

        // Still before m_socket is published: if anything from here to the assignment throws, the
        // method exits with m_socket null and isConnected() false.
        headsetVersion = JciCommands.getHeadsetVersion(jciSocket);
        m_socket = jciSocket;
        deviceAddress = address;

        /*
         * For m-berry firmware version >= 1.3 only, if Jaws mode and / or
         * wide band speech mode is turned off, then turn them on
         * for the first time only.
         * Because the headset needs to be rebooted after any of the above setting
         * is changed, check for a preference value and only
         * change the settings if the preference is not set, indicating this
         * is the first time this is being done.
         */
        if (is_mberry_v1_3_OrGreater() && isJawsOrWbSpeechDisabled()) {
            JBLog.e(TAG, "JawsOrWbSpeechDisabled");
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CompanionApplication.getApp());
            // The default is false, so a device whose address has no stored flag counts as not yet
            // configured. The bits are written and rebootRequired is set until resetHeadset()
            // stores true for this address.
            if (!sp.getBoolean(String.format(JAWS_AND_WBSPEECH_ENABLED, deviceAddress), false)) {
                JBLog.e(TAG, String.format(JAWS_AND_WBSPEECH_ENABLED, deviceAddress) + " > FALSE");
                setJawsModeBit(true);
                setWbSpeechBit(true);
                /*
                 * If either Jaws or wb speech modes were disabled and now they
                 * are enabled and there was no preference key set indicating that they were
                 * enabled for the first time, then reboot is required. Reboot will set that flag.
                 */
                rebootRequired.set(true);
            }
        }
        if (m_eventHandler != null) {
            m_eventHandler.OnConnectionStateChange();
        }
    }

    /**
     * Can run repeatedly: the cache, the lazily read files and rebootRequired are reset on every
     * call, and the socket is closed only when one is held.
     */
    public synchronized void disconnect() {

        // Make sure we clear PsKeys cache (could be different units)
        PsKey.clearCache();
        serialFlashVersion = null;
        partition0Config = null;
        rebootRequired.set(false);

        if (m_socket != null) {
            // m_socket is cleared before close(), so isConnected() already reports false while the
            // socket shuts down.
            JciSocket jciSocket = m_socket;
            m_socket = null;
            Log.e(TAG, "JciSocket disconnected");
            jciSocket.close();
        }

    }

    public final boolean isConnected() {
        return m_socket != null;
    }

    public final boolean rebootRequired() {
        return rebootRequired.get();
    }

    /**
     * Starts as a plain JciEvents and is replaced in connect() by the BC03, BC05 or BC07 table.
     * onEventReceived compares events against this table with ==, and the postMessage calls take
     * their event codes from it.
     */
    public JciEvents events = new JciEvents();

    @Override
    public void onEventReceived(short eventCode) {
        JciEvents.HSEvent hsEvent = JciEvents.GetHSEventFromID(eventCode);
        // Masking with 0xFFFF logs the code unsigned, e.g. (short) 0x8001 prints as 8001 rather
        // than ffff8001.
        Log.i(TAG, "Received JCI event: 0x" + Integer.toHexString(eventCode & 0xFFFF) + " " + hsEvent.toString());
        // All dispatch happens only when a handler is set, including the disconnect on power-off
        // or reset. OnHeadsetEvent receives every event, and at most one of the specific callbacks
        // follows it.
        if (m_eventHandler != null) {
            m_eventHandler.OnHeadsetEvent(hsEvent, hsEvent.toString());
            // Ring, answered or audio-connect, and end-of-call or audio-disconnect each map to one
            // call callback. Audio connect and disconnect are treated like answering and hanging
            // up.
            if (hsEvent == events.HFP_RING_IND) {
                m_eventHandler.OnIncomingCallRing();
            } else if (hsEvent == events.EventCallAnswered || hsEvent == events.HFP_AUDIO_CONNECT_IND) {
                m_eventHandler.OnIncomingCallStarted();
            } else if (hsEvent == events.EventEndOfCall || hsEvent == events.HFP_AUDIO_DISCONNECT_IND) {
                m_eventHandler.OnCallEnded();
            } else if (hsEvent == events.EventPowerOff ||
                       hsEvent == events.Event2ResetHeadset) {
                // If this is a power off event, disconnect immediately to free up the socket.
                disconnect();
            }
        }
    }

    @Override
    public void onSocketError() {
        disconnect();
    }

    /**
     * Hardware identification key. productionVersion, the high byte of the word at offset 0, is
     * what every hardware test and getType() compare. hardwareVersion supplies the strings for
     * toString() and getFullHardwareVersion().
     */
    static class DSP20 extends PsKey {
        DSP20() {
            super(DSP20.class, 8812, 70, 8);
        }

        @BitField(lsb = 0, msb = 7, offset = 0)
        int hardwareMajorRev;

        @BitField(lsb = 8, msb = 15, offset = 0)
        int productionVersion;

        @BitField(lsb = 0, msb = 7, offset = 2)
        int parallelMemorySize;

        @BitField(lsb = 8, msb = 15, offset = 2)
        int hardwareMinorRev;

        @BitField(lsb = 8, msb = 15, offset = 4)
        int serialMemorySize;

        @BitField
        String[] hardwareVersion;

        @Override
        public String toString() {
            return JBUtils.stringArraytoHex(hardwareVersion, '-');
        }

        /**
         * An empty or missing hardwareVersion marks the key invalid; connect() rejects the device
         * when DSP20 comes back null.
         */
        @Override
        boolean isValid() {
            return hardwareVersion != null && hardwareVersion.length != 0;
        }
    }

    /**
     * Firmware identification key. csrVersion, the 16-bit word at offset 2, feeds isBC05(),
     * isBC07(), the exact firmware checks and isFirmwareEqualOrGreaterThan().
     */
    static class USR8 extends PsKey {
        USR8() {
            super(USR8.class, 658, 8, 12);
        }

        @BitField(lsb = 0, msb = 15, offset = 2)
        int csrVersion;

        @BitField
        String[] firmwareVersion;

        @Override
        public String toString() {
            return JBUtils.stringArraytoHex(firmwareVersion, '-');
        }

        @Override
        boolean isValid() {
            return firmwareVersion != null && firmwareVersion.length != 0;
        }
    }

    /**
     * True only when bit 15 of csrVersion is set and isBC07() is false, e.g. 0x8000 or 0x8100;
     * 0x8002 and 0x8132 are BC07 instead. Without a USR8 key both checks are false, which leads to
     * the BC03 paths elsewhere.
     */
    public boolean isBC05() {
        USR8 usr8 = PsKey.get(USR8.class, m_socket);
        return !isBC07() && usr8 != null && ((usr8.csrVersion & 0x8000) == FW_BC05);
    }

    /**
     * Bits 15 and 1 must both be set. 0x8002 & 0x8002 = 0x8002 is BC07, while 0x0002 gives 0x0002
     * and 0x8000 gives 0x8000, and neither matches.
     */
    public boolean isBC07() {
        USR8 usr8 = PsKey.get(USR8.class, m_socket);
        return (usr8 != null && ((usr8.csrVersion & 0x8002) == FW_BC07));
    }

    /**
     * Returns productionVersion in decimal, e.g. 14 becomes "14", or null when DSP20 is
     * unavailable.
     */
    public String getHardwareVersion() {
        DSP20 dsp20 = PsKey.get(DSP20.class, m_socket);
        return dsp20 == null ? null : Integer.toString(dsp20.productionVersion);
    }

    /**
     * Joins the hardwareVersion strings with spaces instead of the '-' used by DSP20.toString().
     */
    public String getFullHardwareVersion() {
        DSP20 dsp20 = PsKey.get(DSP20.class, m_socket);
        return dsp20 == null ? null : JBUtils.stringArraytoHex(dsp20.hardwareVersion, ' ');
    }

    /**
     * Uses toString below, which trims the trailing space left after the last element.
     */
    public String getFirmwareVersion() {
        USR8 usr8 = PsKey.get(USR8.class, m_socket);
        return usr8 == null ? null : toString(usr8.firmwareVersion, ' ');
    }

    public int getHeadsetVersion() {
        return headsetVersion;
    }
    private int headsetVersion;

    /**
     * Appends each element followed by sep, then trims. trim removes only whitespace, so with ' '
     * the trailing separator goes ({"01","02"} gives "01 02"), but with '-' it stays ("01-02-"). A
     * null array gives an empty string.
     */
    public static String toString(String[] strings, char sep) {
        String string = new String();
        if (strings != null) {
            for (String s : strings)
                string += s + sep;
            string = string.trim();
        }
        return string;
    }

    public boolean isICON() {
        DSP20 dsp20 = PsKey.get(DSP20.class, m_socket);
        return dsp20 != null && dsp20.productionVersion == HW_GAUSS;
    }

    public boolean isERA() {
        DSP20 dsp20 = PsKey.get(DSP20.class, m_socket);
        return dsp20 != null && dsp20.productionVersion == HW_FARADAY;
    }

    public boolean isICONHD() {
        DSP20 dsp20 = PsKey.get(DSP20.class, m_socket);
        return dsp20 != null && dsp20.productionVersion == HW_GAUSS_HD;
    }

    public boolean isEAMES() {
        DSP20 dsp20 = PsKey.get(DSP20.class, m_socket);
        return dsp20 != null && dsp20.productionVersion == HW_EAMES;
    }

    public boolean isJamberry() {
        DSP20 dsp20 = PsKey.get(DSP20.class, m_socket);
        return dsp20 != null && dsp20.productionVersion == HW_JAMBERRY;
    }

    public boolean isMiniberry() {
        DSP20 dsp20 = PsKey.get(DSP20.class, m_socket);
        return dsp20 != null && dsp20.productionVersion == HW_MINIBERRY;
    }

    /**
     * XOR is zero only when both values are equal, so each of these checks needs an exact
     * csrVersion on Miniberry hardware. A later firmware such as 0x8142 matches none of them.
     */
    public boolean is_mberry_v1_0() {
        if (isMiniberry()) {
            USR8 usr8 = PsKey.get(USR8.class, m_socket);
            return usr8 != null && (usr8.csrVersion ^ FW_BC07_MBERRY_V1_0) == 0;
        }
        else {
            return false;
        }
    }

    public boolean is_mberry_v1_1() {
        if (isMiniberry()) {
            USR8 usr8 = PsKey.get(USR8.class, m_socket);
            return usr8 != null && (usr8.csrVersion ^ FW_BC07_MBERRY_V1_1) == 0;
        }
        else {
            return false;
        }
    }

    public boolean is_mberry_v1_2() {
        if (isMiniberry()) {
            USR8 usr8 = PsKey.get(USR8.class, m_socket);
            return usr8 != null && (usr8.csrVersion ^ FW_BC07_MBERRY_V1_2) == 0;
        }
        else {
            return false;
        }
    }

    /**
     * Exact 0x8132 only. The feature methods that rely on this check therefore do nothing on later
     * firmware, unlike is_mberry_v1_3_OrGreater().
     */
    public boolean is_mberry_v1_3() {
        if (isMiniberry()) {
            USR8 usr8 = PsKey.get(USR8.class, m_socket);
            return usr8 != null && (usr8.csrVersion ^ FW_BC07_MBERRY_V1_3) == 0;
        }
        else {
            return false;
        }
    }

    /**
     * Numeric comparison of the whole csrVersion: 0x8132 and 0x8142 pass and 0x8122 does not,
     * still only on Miniberry hardware.
     */
    public boolean is_mberry_v1_3_OrGreater() {
        if (isMiniberry()) {
            USR8 usr8 = PsKey.get(USR8.class, m_socket);
            return usr8 != null && usr8.csrVersion >= FW_BC07_MBERRY_V1_3;
        }
        else {
            return false;
        }
    }

    /**
     * Depends only on the firmware number; the chip family and hardware type are not checked.
     */
    public boolean isEQAvailable(){
        return (isFirmwareEqualOrGreaterThan(1.3f));
    }

    /**
     * Reads bits 4 to 11 of csrVersion as a two-digit hex version, and reads the decimal digits of
     * ten times the required version as hex. For 0x8132, (0x8132 & 0x0FF0) >> 4 = 0x13 = 19. A
     * tenfold product of 13 parses as 0x13 = 19, so it passes, while 0x8122 gives 0x12 = 18 and
     * fails. False when USR8 can't be read.
     */
    public boolean isFirmwareEqualOrGreaterThan(float requiredfw)
    {

        USR8 usr8 = PsKey.get(USR8.class, m_socket);
        if (usr8 != null) {
            int firmwareversion = (usr8.csrVersion & 0x0FF0) >> 4;
            int requiredVersion = Integer.parseInt((Integer.toString((int) (requiredfw*10))), 16);

            if (firmwareversion >= requiredVersion)
                return true;
        }
         return false;
    }

    public boolean isWatson() {
        DSP20 dsp20 = PsKey.get(DSP20.class, m_socket);
        return dsp20 != null && (dsp20.productionVersion == HW_WATSON);
    }

    /**
     * Exact csrVersion match on Watson hardware. setButtonMode() uses is_watson_v0() to refuse
     * BC07 button changes for that firmware.
     */
    public boolean is_watson_v0() {
        if (isWatson()) {
            USR8 usr8 = PsKey.get(USR8.class, m_socket);
            return usr8 != null && (usr8.csrVersion ^ FW_BC07_WATSON_V0) == 0;
        }
        else {
            return false;
        }
    }

    public boolean is_watson_v1() {
        if (isWatson()) {
            USR8 usr8 = PsKey.get(USR8.class, m_socket);
            return usr8 != null && (usr8.csrVersion ^ FW_BC07_WATSON_V1) == 0;
        }
        else {
            return false;
        }
    }

    public boolean isStrawberry() {
            DSP20 dsp20 = PsKey.get(DSP20.class, m_socket);
            return dsp20 != null && (dsp20.productionVersion == HW_STRAWBERRY);
    }


    /**
     * Miniberry and Strawberry count as speakers but not as legacy. isLegacy adds the ERA, ICON
     * and ICONHD types, which are not speakers.
     */
    public boolean isSpeaker() {
        return isEAMES() || isJamberry() || isMiniberry() || isStrawberry();
    }

    public boolean isLegacy() {
        return isEAMES() || isJamberry() || isERA() || isICON() || isICONHD();
    }

    /**
     * HW_STRAWBERRY has no Type member and, like any unlisted productionVersion, maps to Unknown.
     */
    public Type getType() {
        Type type;
        DSP20 dsp20 = PsKey.get(DSP20.class, m_socket);
        switch (dsp20.productionVersion) {
            case HW_GAUSS: type = Type.Icon; break;
            case HW_GAUSS_HD: type = Type.IconHD; break;
            case HW_EAMES: type = Type.Jambox; break;
            case HW_JAMBERRY: type = Type.BigJambox; break;
            case HW_MINIBERRY: type = Type.MiniJambox; break;
            case HW_FARADAY: type = Type.Era; break;
            case HW_WATSON: type = Type.Watson; break;
            default: type = Type.Unknown; break;
        }
        return type;
    }

    /**
     * Only ERA hardware has motion control; the tap and shake methods below return null or false
     * on anything else.
     */
    public boolean hasMotionControl() {
        return isERA();
    }

    /**
     * Returns false when not connected. Holding the lock means disconnect(), also synchronized,
     * can't clear m_socket between the test and the send.
     */
    public synchronized boolean sendRaw(byte[] buffer) {
        return m_socket == null ? false : m_socket.SendRawBytes(buffer);
    }

    /**
     * Plays a sine tone.
     *
     * @param freq
     *            tone frequency
     * @param gain
     *            tone gain
     * @return indicates whether the command was sent
     */
    public boolean playSIN(int freq, int gain) {
        String tone = "SIN=6," + freq + "," + gain + ",6" + "\r";
        byte[] data = null;
        try {
            data = tone.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
        }
        return sendRaw(data);
    }

    /**
     * Sends toneSeq as UTF-8 exactly as given; unlike playSIN(), no carriage return is appended.
     */
    public boolean playTone(String toneSeq) {
        byte[] data = null;
        try {
            data = toneSeq.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
        }
        return sendRaw(data);
    }



    /**
     * Bits 14 and 15 of the first word hold the caller ID and voice announcement flags. The voice
     * and caller ID getters and setters below read and write this key through PsKey.get(), and
     * Watson silent mode drops it from the cache.
     */
    static class DSP3 extends PsKey {
        DSP3() {
            super(DSP3.class, 8795, 53, 2);
        }

        @BitField(lsb = 14, msb = 14, offset = 0)
        boolean enableCallerId;

        @BitField(lsb = 15, msb = 15, offset = 0)
        boolean enableVoiceAnnouncement;
    }

    /*
     * This class represents the bits of interest in DSP Psstore 8.
     *
     * bit0: 1=>enable 3d audio in a2dp mode.
     */
    static class DSP8 extends PsKey {
        DSP8() {
            super(DSP8.class, 8800, 58, 2);
        }

        @BitField(lsb = 0, msb = 0, offset = 0)
        boolean liveAudioEnabled;
    }

    /**
     * enables or disables dsp processing
     *
     * @return indicates whether the command was sent
     */
    protected boolean enableDSP(boolean flag) {
        String tone = "@dsp=" + (flag ? "1" : "0") + "\r";
        byte[] data = null;
        try {
            data = tone.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
        }
        return sendRaw(data);
    }

    /**
     * BC07 keeps the name in USR41; every other family uses the BC03 FRIENDLY_NAME key. Returns
     * null when disconnected or when the key can't be read.
     */
    public String getFriendlyName() {
        String friendlyName = null;
        if (isConnected()) {
            if (isBC07()) {
                BC07.USR41 psFriendlyName = PsKey.get(BC07.USR41.class, m_socket);
                if (psFriendlyName != null) {
                    friendlyName = psFriendlyName.friendlyName;
                }
            } else {
                BC03.FRIENDLY_NAME psFriendlyName = PsKey.get(BC03.FRIENDLY_NAME.class, m_socket);
                if (psFriendlyName != null) {
                    friendlyName = psFriendlyName.name;
                }
            }
        }
        return friendlyName;
    }

    /**
     * Rejects null or empty names. Length is counted in bytes of the platform default charset, and
     * the loop drops two characters per pass until the name fits in 32. For example, a
     * 35-character ASCII name is cut to 33 and then to 31.
     */
    public boolean setFriendlyName(String newFriendlyName) {
        if (newFriendlyName == null || newFriendlyName.length() == 0) {
            return false;
        } else {
            // At most 32 bytes. If the string is bigger, we substring it.
            int length = newFriendlyName.getBytes().length;

            while (length > 32) {
                newFriendlyName = newFriendlyName.substring(0, newFriendlyName.length() - 2);
                length = newFriendlyName.getBytes().length;
            }

            // On success, both cached name keys are dropped and getFriendlyName() reads the one
            // for this chip family again, so later reads return the new name.
            if (JciCommands.changeHeadsetFriendlyName(m_socket, newFriendlyName)) {
                PsKey.clear(BC07.USR41.class);
                PsKey.clear(BC03.FRIENDLY_NAME.class);

                getFriendlyName();

                return true;
            }
        }
        return false;
    }

    public Integer getBatteryMillivolts() {
        return JciCommands.readHeadsetInternalData(m_socket, JciCommands.InternalDataType.BatteryMillivolts,isBC07());
    }

    public Integer getBatteryTalkTimeMinutesOrPercent() {
        return JciCommands.readHeadsetInternalData(m_socket, JciCommands.InternalDataType.BatteryTalkTimeMinutesOrPercent,isBC07());
    }

    /**
     * Non-BC07 devices get an empty array, not null, without a request going out;
     * getTimerCounters() follows the same rule.
     */
    public short[] getOperationalCountersLog() {
        return !isBC07() ? new short[0] : JciCommands.readHeadsetInternalDataCounters(m_socket, JciCommands.InternalDataType.OperationalCountersLog);
    }

    public short[] getTimerCounters() {
        return !isBC07() ? new short[0] : JciCommands.readHeadsetInternalDataCounters(m_socket, JciCommands.InternalDataType.TimerCounters);
    }

    /**
     * Null on non-BC07 devices or when USR21 can't be read; getCounterLogTime() does the same with
     * USR22.
     */
    public String[] getCounterLogOp() {
        String log_op[] = null;
        if (isBC07()) {
            BC07.USR21 psLogOp = PsKey.get(BC07.USR21.class, m_socket);
            if (psLogOp != null) {
                log_op = psLogOp.log_op;
            }
        }
        return log_op;
    }

    public String[] getCounterLogTime() {
        String log_time[] = null;
        if (isBC07()) {
            BC07.USR22 psLogTime = PsKey.get(BC07.USR22.class, m_socket);
            if (psLogTime != null) {
                log_time = psLogTime.log_time;
            }
        }
        return log_time;
    }

    /**
     * Only EAMES and Jamberry have levels. Each stored byte is read unsigned and multiplied by 20
     * mV, e.g. 0xB4 = 180 gives 3600 mV. Jamberry takes entries 0 to 4 in order; EAMES takes 3, 2,
     * 4, 5, 6. If the stored array is too short for the model, the five entries stay 0 rather than
     * the result being null.
     */
    public int[] getBatteryMillivoltLevels() {
        int[] levelsInMilliVolts = null;
        if (isEAMES() || isJamberry()) {
            BC03.USR0 usr0 = PsKey.get(BC03.USR0.class, m_socket);
            if (usr0 != null && usr0.batteryLevels != null) {
                levelsInMilliVolts = new int[5];
                if (isJamberry() && usr0.batteryLevels.length >= 5) {
                    levelsInMilliVolts[0] = (((int) usr0.batteryLevels[0]) & 0xFF) * 20;
                    levelsInMilliVolts[1] = (((int) usr0.batteryLevels[1]) & 0xFF) * 20;
                    levelsInMilliVolts[2] = (((int) usr0.batteryLevels[2]) & 0xFF) * 20;
                    levelsInMilliVolts[3] = (((int) usr0.batteryLevels[3]) & 0xFF) * 20;
                    levelsInMilliVolts[4] = (((int) usr0.batteryLevels[4]) & 0xFF) * 20;
                } else if (isEAMES() && usr0.batteryLevels.length >= 7) {
                    levelsInMilliVolts[0] = (((int) usr0.batteryLevels[3]) & 0xFF) * 20;
                    levelsInMilliVolts[1] = (((int) usr0.batteryLevels[2]) & 0xFF) * 20;
                    levelsInMilliVolts[2] = (((int) usr0.batteryLevels[4]) & 0xFF) * 20;
                    levelsInMilliVolts[3] = (((int) usr0.batteryLevels[5]) & 0xFF) * 20;
                    levelsInMilliVolts[4] = (((int) usr0.batteryLevels[6]) & 0xFF) * 20;
                }
            }

        }
        return levelsInMilliVolts;
    }

    /**** Handling (trusted) paired devices */

    @Override
    public TrustedDevices getPairedDeviceListPriorityOrder() {
        return isBC07() ? BC07.getPairedDeviceListPriorityOrder(m_socket) : BC03.getPairedDeviceListPriorityOrder(m_socket);
    }

    /**
     * Only BC07 applies an order. A new USR141 is read first, and apply() runs only if that read
     * succeeded, so other families and failed reads change nothing.
     */
    public void applyPairedDeviceListPriorityOrder(TrustedDevices devices) {
        if (isBC07()) {
            BC07.USR141 psUSR141 = new BC07.USR141();
            if (psUSR141.read(m_socket))
                psUSR141.apply(devices);
        }
    }

    /**** Motion control *****/

    @Override
    public Boolean getTapTapMode() {
        return hasMotionControl() ? BC03.getTapTapMode(m_socket): null;
    }

    @Override
    public Boolean setTapTapMode(boolean modeBool) {
        return hasMotionControl() ? BC03.setTapTapMode(m_socket, modeBool): false;
    }

    @Override
    public Boolean getShakeShakeMode() {
        return hasMotionControl() ? BC03.getShakeShakeMode(m_socket): null;
    }

    @Override
    public Boolean setShakeShakeMode(boolean modeBool) {
        return hasMotionControl() ? BC03.setShakeShakeMode(m_socket, modeBool): null;
    }

    @Override
    public Boolean getMultiShakeMode() {
        return hasMotionControl() ? BC03.getMultiShakeMode(m_socket): null;
    }

    @Override
    public Boolean setMultiShakeMode(boolean modeBool) {
        return hasMotionControl() ? BC03.setMultiShakeMode(m_socket, modeBool): null;
    }

    /**** 3D Live Audio Feature *****/


    @Override
    public boolean toggleLiveAudio() {
        boolean retVal = false;

        if (JciCommands.postMessage(m_socket, events.EventToggle3dA2dp, null, 0)) {
            PsKey.clear(DSP8.class);
            PsKey.get(DSP8.class, m_socket);
            retVal = true;
        }
        return retVal;
    }

    @Override
    public boolean turnLiveAudioOn() {
        boolean retVal = false;

        if (JciCommands.postMessage(m_socket, events.Event3dA2dpOn, null, 0)) {
            PsKey.clear(DSP8.class);
            PsKey.get(DSP8.class, m_socket);
            retVal = true;
        }
        return retVal;
    }

    @Override
    public boolean turnLiveAudioOff() {
        boolean retVal = false;

        if (JciCommands.postMessage(m_socket, events.Event3dA2dpOff, null, 0)) {
            PsKey.clear(DSP8.class);
            PsKey.get(DSP8.class, m_socket);
            retVal = true;
        }
        return retVal;
    }

    @Override
    public final boolean hasLiveAudioFeature() {
        if (isSpeaker()) {
            USR34 usr34;
            if (isBC07())
                usr34 = PsKey.get(BC07.USR34.class, m_socket);
            else if (isBC05())
                usr34 = PsKey.get(BC05.USR34.class, m_socket);
            else
                usr34 = PsKey.get(BC03.USR34.class, m_socket);
            if (usr34 != null)
                return usr34.hasLiveAudio;
        }
        return false;
    }

    @Override
    public boolean isLiveAudioEnabled() {

        if (isSpeaker()) {
            if(is_mberry_v1_3()){
                JciRequest command = new JciCommands.InternalDataRequest(JciCommands.InternalDataType.LiveAudioMode);
                BC07.InternalDataResponse response = new BC07.InternalDataResponse();
                if (JciCommands.sendCommand(m_socket, command, response)) {
                    return Integer.valueOf(response.value).intValue() != 0 ;
                }
            }
            DSP8 dsp8 = PsKey.get(DSP8.class, m_socket);
            if (dsp8 != null)
                return dsp8.liveAudioEnabled;
        }
        return false;

    }

    /**
     * Tri-state: null unless the device is exactly m-berry 1.3 and the request succeeds; then true
     * for any nonzero value.
     */
    public Boolean isNoiseAssassinEnabled() {
        Boolean value = null;
        if (is_mberry_v1_3()) {
            JciRequest command = new JciCommands.InternalDataRequest(JciCommands.InternalDataType.NoiseAssassin);
            BC07.InternalDataResponse response = new BC07.InternalDataResponse();
            if (JciCommands.sendCommand(m_socket, command, response)) {
                value = Integer.valueOf(response.value).intValue() != 0 ? true : false;
            }
        }
        return value;
    }

    /**
     * Returns the raw JawsMode value, or null on other firmware or on failure;
     * isDeviceInJawsMode() interprets its bits.
     */
    public Integer getJAWSMode() {
        Integer value = null;
        if (is_mberry_v1_3()) {
            JciRequest command = new JciCommands.InternalDataRequest(JciCommands.InternalDataType.JawsMode);
            BC07.InternalDataResponse response = new BC07.InternalDataResponse();
            if (JciCommands.sendCommand(m_socket, command, response)) {
                value = (int) response.value;
            }
        }
        return value;
    }

    /*
     * check jawsmode bits b5 and b6 and return true if either is 1, otherwise return false.
     * the second byte of JawsMode word is not used for anything, ignore it.
     *
     */
    public boolean isDeviceInJawsMode() {
        boolean value = false;
        if (is_mberry_v1_3()) {
            short JawsModeWord = JciCommands.readSpeakerInternalDataJawsMode(m_socket, JciCommands.InternalDataType.JawsMode);
            byte JawsModeByte = (byte) (JawsModeWord & 0xFF);
            byte nextByte = (byte) (JawsModeWord >> 8 & 0xFF);
            JBLog.d(TAG, "jawsmode: 1st byte of JawsMode word, the bits to check are 5th and 6th bits:" + String.format("%8s", Integer.toBinaryString(JawsModeByte & 0xFF)).replace(' ', '0'));
            JBLog.d(TAG, "jawsmode: 2nd byte of JawsMode word, not used for anything:" + String.format("%8s", Integer.toBinaryString(nextByte & 0xFF)).replace(' ', '0'));
            // Counting from one, bit5 and bit6 are masks 0x10 and 0x20 of the low byte. Word
            // 0x0110 has low byte 0x10, so bit5 is 1 and the result is true; 0x3000 has low byte 0
            // and gives false.
            int bit5 = (JawsModeByte >> 4) & 1;
            int bit6 = (JawsModeByte >> 5) & 1;
            if (bit5 == 1 || bit6 == 1) {
                value = true;
            }
            JBLog.d(TAG, "jawsmode: is device in jawsmode? :" + value);
        }
        return value;
    }

    /**
     * Defaults to true, not null, whenever the device is not exactly m-berry 1.3 or the request
     * fails.
     */
    public Boolean isAudioWired() {
        Boolean value = true;
        if (is_mberry_v1_3()) {
            JciRequest command = new JciCommands.InternalDataRequest(JciCommands.InternalDataType.WiredAudio);
            BC07.InternalDataResponse response = new BC07.InternalDataResponse();
            if (JciCommands.sendCommand(m_socket, command, response)) {
                value = Integer.valueOf(response.value).intValue() != 0 ? true : false;
            }
        }
        return value;
    }

    /**
     * Returns the raw numeric setting, not a CustomEQ member; null on other firmware or on
     * failure.
     */
    public Integer getCustomEQ() {
        Integer value = null;
        if (is_mberry_v1_3()) {
            JciRequest command = new JciCommands.InternalDataRequest(JciCommands.InternalDataType.CustomEQ);
            BC07.InternalDataResponse response = new BC07.InternalDataResponse();
            if (JciCommands.sendCommand(m_socket, command, response)) {
                value = (int) response.value;
            }
        }
        return value;
    }

    /**
     * id is the number sent by setCustomEQ() in a SetCustomEQRequest.
     */
    public static enum CustomEQ {
        Normal(0x0),
        Bass(0x01),
        Bright(0x02),
        Maximum(0x03);

        int id;
        private CustomEQ(int id){ this.id = id; }

    }

    /**
     * False for a null preset or for other firmware. True only if the response reports OK, not
     * merely if the request was sent.
     */
    public boolean setCustomEQ(CustomEQ eq) {
        boolean value = false;
        if (is_mberry_v1_3() && eq != null) {
            JciRequest command = new JciCommands.SetCustomEQRequest(eq.id);
            JciResponse response = new JciResponse();
            if (JciCommands.sendCommand(m_socket, command, response)) {
                value = response.isOk();
            }
        }
        return value;
    }

    /***** Other properties *****/

    // Voice Announcement handling

    @Override
    public boolean getVoiceAnnouncementMode() {
        // A missing DSP3 key reads as disabled; getVoiceCallerIDMode() does the same.
        DSP3 psDsp3 = PsKey.get(DSP3.class, m_socket);
        return psDsp3 == null ? false : psDsp3.enableVoiceAnnouncement;
    }

    @Override
    public boolean setVoiceAnnouncementMode(boolean enableVoiceAnnouncement) {
        DSP3 psDsp3 = PsKey.get(DSP3.class, m_socket);
        if (psDsp3 == null) {
            return false;
        } else {
            psDsp3.enableVoiceAnnouncement = enableVoiceAnnouncement;
            return psDsp3.write(m_socket);
        }
    }

    // Caller ID Mode handling

    @Override
    public boolean getVoiceCallerIDMode() {
        DSP3 psDsp3 = PsKey.get(DSP3.class, m_socket);
        return psDsp3 == null ? false : psDsp3.enableCallerId;
    }

    @Override
    public boolean setVoiceCallerIDMode(boolean requestedMode) {
        DSP3 psDsp3 = PsKey.get(DSP3.class, m_socket);
        if (psDsp3 == null) {
            return false;
        } else {
            psDsp3.enableCallerId = requestedMode;
            return psDsp3.write(m_socket);
        }
    }

    /**
     * This property controls and indicates if the device is allowed
     * to support streaming of high-quality audio (A2DP).
     *
     * This is only supported for BC05.
     */
    public Boolean getA2dpEnabled() {
        return isBC05() ? BC05.getA2dpEnabled(m_socket) : null;
    }

    public boolean setA2dpEnabled(boolean requestedMode) {
        return isBC05() ? BC05.setA2dpEnabled(m_socket, requestedMode): false;
    }

    /**
     * BC07-only control for AAC streaming: null or false on other families.
     */
    public Boolean getA2dpAacEnabled() {
        return isBC07() ? BC07.getA2dpAacEnabled(m_socket) : null;
    }

    public boolean setA2dpAacEnabled(boolean enable) {
        return isBC07() ? BC07.setA2dpAacEnabled(m_socket, enable) : false;
    }

    /**
     * BC05 is tested first, then BC07; BC03 devices get null.
     */
    public ButtonMode getButtonMode() {
        return isBC05() ? BC05.getButtonMode(m_socket) : isBC07() ? BC07.getButtonMode(m_socket) : null;
    }

    /**
     * Watson v0 firmware is excluded from the BC07 write, so the method returns false for it, as
     * it does for BC03.
     */
    public boolean setButtonMode(ButtonMode mode) {
        boolean ret = false;
        if (isBC05()) {
            ret = BC05.setButtonMode(m_socket, mode);
        }
        else if(!is_watson_v0() && isBC07()){
            ret = BC07.setButtonMode(m_socket, mode);
        }
        return ret;
    }

    /**
     * connect() calls this on m-berry 1.3 or later firmware and then sets rebootRequired, since
     * the change only takes effect after a reboot.
     */
    public boolean setJawsModeBit(boolean mode) {
        return isBC07() ? BC07.setJawsModeBit(m_socket, mode) : false;
    }

    public boolean getJawsModeBit() {
        return isBC07() ? BC07.getJawsModeBit(m_socket) : false;
    }

    public boolean setWbSpeechBit(boolean mode) {
        return isBC07() ? BC07.setWbSpeechBit(m_socket, mode) : false;
    }

    public boolean getWbSpeechBit() {
        return isBC07() ? BC07.getWbSpeechBit(m_socket) : false;
    }

    /**
     * True unless both bits read true. On non-BC07 devices both getters return false, so this is
     * true there.
     */
    public boolean isJawsOrWbSpeechDisabled() {
        return !(getJawsModeBit() && getWbSpeechBit());
    }

    public BC07.DoublePressMode getDoublePressMode() {
        return !isBC07() ? null : BC07.getDoublePressMode(m_socket);
    }

    public boolean setDoublePressMode(BC07.DoublePressMode mode) {
        return !isBC07() ? false : BC07.setDoublePressMode(m_socket, mode);
    }

    /**
     * The BC03 key is fetched first as the default and replaced by the BC07 or BC05 variant for
     * those families. Every variant keeps multipoint in bit 0; setMultipoint() picks the key the
     * same way.
     */
    public boolean getMultipoint() {
        USR34 psUsr34 = PsKey.get(BC03.USR34.class, m_socket);
        if (isBC07()) psUsr34 = PsKey.get(BC07.USR34.class, m_socket);
        else if (isBC05()) psUsr34 = PsKey.get(BC05.USR34.class, m_socket);
        return psUsr34 == null ? false : psUsr34.enableMultiPoint;
    }

    public boolean setMultipoint(boolean enable) {
        USR34 psUsr34 = PsKey.get(BC03.USR34.class, m_socket);
        if (isBC07()) psUsr34 = PsKey.get(BC07.USR34.class, m_socket);
        else if (isBC05()) psUsr34 = PsKey.get(BC05.USR34.class, m_socket);
        if (psUsr34 == null) {
            return false;
        } else {
            psUsr34.enableMultiPoint = enable;
            return psUsr34.write(m_socket);
        }
    }

    /**
     * Writes the hasLiveAudio bit that hasLiveAudioFeature() reads, on exact m-berry 1.3 only.
     * Returns false elsewhere or when the write fails.
     */
    public boolean activateLiveAudio(boolean activate) {
        boolean ret = false;
        if(is_mberry_v1_3()) {
            USR34 usr34= PsKey.get(BC07.USR34.class, m_socket);
            if (usr34 != null) {
                usr34.hasLiveAudio = activate;
                ret = usr34.write(m_socket);
            }
        }
        return ret;
    }

    /**
     * Null when the device is neither BC07 nor Watson. Watson reports the inverse of its voice
     * mode (voice on means silent off); other BC07 devices ask BC07.isSilentModeEnabled.
     */
    public Boolean isSilentModeEnabled() {
        return !isBC07() && !isWatson() ? null : isWatson() ? BC07.getWatsonVoiceMode(m_socket) ? false : true : BC07.isSilentModeEnabled(m_socket);
    }

    /**
     * Watson turns its voice mode off and drops the DSP3 entry. Other BC07 devices post the enable
     * event and drop the DSP8 entry, so the next read of that key goes to the device.
     * disableSilentMode() mirrors this.
     */
    public boolean enableSilentMode() {
        boolean ret = false;
        if (isBC07() || isWatson()) {
            if(isWatson()){
                // Make sure we update the PsKey cache
                PsKey.clear(DSP3.class);
                ret = BC07.setWatsonVoiceMode(m_socket, false);
            }else{
                // Make sure we update the PsKey cache
                PsKey.clear(DSP8.class);
                ret = JciCommands.postMessage(m_socket, events.Event2EnableSilentMode, null, 0);
            }
        }
        return ret;
    }

    public boolean disableSilentMode() {
        boolean ret = false;
        if (isBC07() || isWatson()) {
            if(isWatson()){
                // Make sure we update the PsKey cache
                PsKey.clear(DSP3.class);
                ret = BC07.setWatsonVoiceMode(m_socket, true);
            }else {
                // Make sure we update the PsKey cache
                PsKey.clear(DSP8.class);
                ret = JciCommands.postMessage(m_socket, events.Event2DisableSilentMode, null, 0);
            }
        }
        return ret;
    }

    /**
     * Serial number from USR36, which connect() preloads on BC07; null on other families.
     */
    public String getDeviceSerialNumber() {
        String serialNumber = null;
        if (isBC07()) {
            BC07.USR36 psUsr36 = PsKey.get(BC07.USR36.class, m_socket);
            if (psUsr36 != null) {
                serialNumber = psUsr36.serialNumber;
            }
        }
        return serialNumber;
    }

    /**
     * BC07 only. The payload is the reason's ordinal as two big-endian bytes, e.g. ordinal 3 gives
     * 00 03. On an OK response, rebootRequired is cleared. If both Jaws mode and wide band speech
     * were on before the send, the per-address preference flag is also stored, so the next
     * connect() does not write them again.
     */
    public boolean resetHeadset(BC07.ResetReason reason, boolean disconnect) {
        boolean success = false;
        if (isBC07()) {
            byte[] payload = { (byte)((reason.ordinal() >> 8) & 0xFF), (byte)reason.ordinal() };
            JciRequest command = new JciCommands.PostMessageRequest(events.Event2ResetHeadset, payload, 1);
            JciResponse response = new JciResponse();

            // The socket is used directly here rather than through JciCommands, so the null test
            // keeps a disconnected device from throwing.
            JciSocket socket = m_socket;
            // Evaluated before the command goes out, while m_socket and the PsKey values still
            // belong to this connection; the reset event makes onEventReceived call disconnect().
            boolean jawsAndWbSpeechEnabled = socket != null && is_mberry_v1_3_OrGreater() && !isJawsOrWbSpeechDisabled();
            String address = deviceAddress;
            if (socket != null && socket.SendCommand(command, response)) {
                if (response.isOk()) {
                    /*
                     * If both Jaws mode and wb speech are enabled, remember that in
                     * the shared prefs, so that connect() does not turn them on again
                     * after the reboot.
                     */
                    if (jawsAndWbSpeechEnabled) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CompanionApplication.getApp());
                        JBLog.e(TAG, String.format(JAWS_AND_WBSPEECH_ENABLED, address) + " > TRUE");
                        // commit() writes to storage synchronously, so the flag is stored by the
                        // time this method returns.
                        sp.edit().putBoolean(String.format(JAWS_AND_WBSPEECH_ENABLED, address), true).commit();
                    }
                    rebootRequired.set(false);
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Watson only; success means the device answered OK.
     */
    public boolean setLocator(boolean turnOn) {
        boolean success = false;
        if (isWatson()) {
            JciRequest command = new JciCommands.SetLocatorRequest(turnOn);
            JciResponse response = new JciResponse();
            if (m_socket != null && m_socket.SendCommand(command, response)) {
                success = response.isOk();
            }
        }

        return success;
    }

    /**
     * BC07 only. The counter type's ordinal fills the first two bytes, big-endian, followed by
     * four fixed bytes; true only on an OK response.
     */
    public boolean resetCounters(BC07.CounterType type) {
        boolean success = false;
        if (isBC07()) {
            byte[] payload = { (byte)((type.ordinal() >> 8) & 0xFF), (byte)type.ordinal(), 0x00, 0x00, 0x00, (byte)0xFF};
            JciRequest command = new JciCommands.PostMessageRequest(events.Event2ConfigureRTL, payload, 0);
            JciResponse response = new JciResponse();
            if (m_socket != null && m_socket.SendCommand(command, response)) {
                success = response.isOk();
            }
        }

        return success;
    }

    /**
     * Filled by getDeviceInfoAndLogs(). log1 and log2 are hex strings with no separator, and
     * counters and timers are the raw BC07 counter arrays, each null if it could not be read.
     */
    public static class DeviceInfoAndLogs {
        // Hex payload
        public String log1;
        public String log2;

        public short[] counters;

        public short[] timers;
    }

    /**
     * Reads, then clears. log2 is read only if log1 was. The failure logs are reset only when both
     * were read, and Failure2 only after Failure1's reset succeeds. The statistics follow the same
     * pattern with LogOp and LogTime. Returns null on non-BC07 devices.
     */
    public DeviceInfoAndLogs getDeviceInfoAndLogs() {
        DeviceInfoAndLogs retVal = null;
        if (isBC07()) {
            retVal = new DeviceInfoAndLogs();

            BC07.FailureLog psFailureLog = getFailureLog1();
            retVal.log1 = (psFailureLog == null) ? null : JBUtils.FormatHex(psFailureLog.payload, "");
            psFailureLog = (psFailureLog == null) ? null : getFailureLog2();
            retVal.log2 = (psFailureLog == null) ? null : JBUtils.FormatHex(psFailureLog.payload, "");

            // clear the log files
            if (retVal.log1 != null && retVal.log2 != null && resetCounters(BC07.CounterType.Failure1)) {
                resetCounters(BC07.CounterType.Failure2);
            }

            retVal.counters = getOperationalCountersLog();
            retVal.timers = retVal.counters == null ? null : getTimerCounters();

            // clear the statistics
            if (retVal.counters != null && retVal.timers != null && resetCounters(BC07.CounterType.LogOp)) {
                resetCounters(BC07.CounterType.LogTime);
            }
        }
        return retVal;
    }

    /**
     * BC07 devices use DialOptions and all others the BC03 DialMode; each pair returns null or
     * false on the other kind of device.
     */
    public BC07.DialOptions getDialOptions() {
        return isBC07() ? BC07.getDialOptions(m_socket) : null;
    }

    public boolean setDialOptions(BC07.DialOptions options) {
        return isBC07() ? BC07.setDialOptions(m_socket, options) : false;
    }

    public BC03.DialMode getDialMode() {
        return isBC07() ? null : BC03.getDialMode(m_socket);
    }

    public boolean setDialMode(BC03.DialMode mode) {
        return isBC07() ? false : BC03.setDialMode(m_socket, mode);
    }

    /**
     * connect() preloads USR35 on BC07; on other families it is read on first use.
     */
    public String getStoredPhoneNumber() {
        USR35 psUsr35 = PsKey.get(USR35.class, m_socket);
        return psUsr35 == null ? null : psUsr35.phoneNumber;
    }

    /**
     * Validation happens in USR35.setPhoneNumber(), which needs 10 to 20 characters after removing
     * spaces, dashes and parentheses. A rejected number or an encoding error returns false without
     * writing.
     */
    public boolean setStoredPhoneNumber(String number) {
        boolean ret = false;
        USR35 psUsr35 = PsKey.get(USR35.class, m_socket);
        if (psUsr35 != null) {
            try {
                if (!psUsr35.setPhoneNumber(number)) {
                    return ret;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return ret;
            }
            ret = psUsr35.writePayload(m_socket);
        }
        return ret;
    }

    /**
     * Strips whitespace, '-', '(' and ')', then allows 1 to 20 of digits, *, #, +, comma and
     * semicolon. This is looser than USR35.setPhoneNumber(): "911" passes here but is refused
     * there, while "(555) 123-4567" becomes 5551234567 and passes both.
     */
    public static boolean isValidPhoneNumber(String number) {
        if (number == null) {
            return false;
        } else {
            number = number.replaceAll("[\\s\\-\\(\\)]", "");
            return number.matches("([0-9\\*\\#\\+\\,\\;]{1,20})");
        }
    }

    /**
     * Sends a CustomRequest carrying data and the given command type; true only on an OK response.
     */
    public boolean postCustomRequest(JciCommands.CommandType cmd, String data) {
        JciRequest command = new JciCommands.CustomRequest(data, cmd);
        JciResponse response = new JciResponse();

        if (JciCommands.sendCommand(m_socket, command, response)) {
            return response.isOk();
        }

        return false;
    }

    /**
     * USR24 and USR25 are returned as FailureLog; null on non-BC07 devices or when the key can't
     * be read.
     */
    public BC07.FailureLog getFailureLog1() {
        BC07.USR24 usr24 = !isBC07() ? null : PsKey.get(BC07.USR24.class, m_socket);
        if (usr24 == null) return null;
        return usr24;
    }

    public BC07.FailureLog getFailureLog2() {
        BC07.USR25 usr25 = !isBC07() ? null : PsKey.get(BC07.USR25.class, m_socket);
        if (usr25 == null) return null;

        return usr25;
    }

    /**
     * Takes the socket as an argument because connect() calls it before m_socket is set. Returns
     * the response payload, or null on non-BC07 devices, a failed send or a non-OK response.
     */
    private byte[] readSerialFlashVersion(JciSocket socket)
    {
        byte[] sfVersion = null;

        if (isBC07()) {

            JciRequest command = new JciCommands.ReadFileRequest("sf_version.dat",33);
            JciResponse response = new JciResponse();

            if (JciCommands.sendCommand(socket, command, response)) {
                if (response.isOk()) {
                    sfVersion = response.payload;
                }
            }
        }

        return sfVersion;
    }

    /**
     * A null result is not stored as a value, so each call retries the read until one succeeds;
     * disconnect() resets the field.
     */
    public byte[] getSerialFlashVersion() {
        if (serialFlashVersion == null) {
            serialFlashVersion = readSerialFlashVersion(m_socket);
        }

        return serialFlashVersion;
    }

    /**
     * Same pattern as readSerialFlashVersion(); the reply is parsed into Partition0 by
     * GetPartition0Response.
     */
    private JciCommands.GetPartition0Response.Partition0 readPartition0Config(JciSocket socket)
    {
        JciCommands.GetPartition0Response.Partition0 partition = null;

        if (isBC07()) {
            JciRequest command = new JciCommands.ReadFileRequest("partition0.config", 21);
            JciCommands.GetPartition0Response response = new JciCommands.GetPartition0Response();

            if (JciCommands.sendCommand(socket, command, response)) {
                if (response.isOk()) {
                    partition = response.partition0;
                }
            }
        }

        return partition;
    }

    public JciCommands.GetPartition0Response.Partition0 getPartition0Config() {
        if (partition0Config == null) {
            partition0Config = readPartition0Config(m_socket);
        }

        return partition0Config;
    }

    /*
     * This will reset the user interface relevant bits.
     *
     * This method will return 'true' if the USR34 key could be read and 'writePayload()' succeeds.
     * Otherwise, it returns 'false'.
     */
    public boolean resetUsr34() {
        USR34 psUsr34 = PsKey.get(BC03.USR34.class, m_socket);
        if (isBC07()) psUsr34 = PsKey.get(BC07.USR34.class, m_socket);
        else if (isBC05()) psUsr34 = PsKey.get(BC05.USR34.class, m_socket);
        if (psUsr34 == null) {
            return false;
        }
        else {
            // Replaces the whole two-byte payload with a fixed value and writes it raw, so every
            // bit of the key changes at once, including multipoint and live audio.
            psUsr34.payload = new byte[] { (byte) 0x99, 0x5b};
            return psUsr34.writePayload(m_socket);
        }
    }

    /**
     * Reset the DSP8 PSKey cache value for A2DPEnabled and 3D mode.
     */
    public void resetDSP8cache() {
        PsKey.clear(DSP8.class);
    }

    /**** Event registation stuff ****/

    public final boolean resetRegistrations() {
        return JciCommands.resetHeadsetJCI(m_socket, true, true);
    }

    public final boolean registerNotification(JciEvents.HSEvent event, short parameter, boolean control) {
        return JciCommands.registerNotification(m_socket, event, parameter, control);
    }

    public final boolean cancelNotification(JciEvents.HSEvent event, short parameter) {
        return JciCommands.cancelNotification(m_socket, event, parameter);
    }

    /**
     * Registers on the current table's EventUserBase with a fixed parameter.
     * cancelUserNotifications() uses the same pair, so the two must stay in step.
     */
    public final boolean registerUserNotifications(boolean control) {
        return registerNotification(events.EventUserBase, (short) 0xFF00, control);
    }

    public final boolean cancelUserNotifications() {
        return cancelNotification(events.EventUserBase, (short) 0xFF00);
    }

    /**
     * Shared layout for the per-family USR34 keys. Each subclass passes its own class to the
     * second constructor, so PsKey.get and PsKey.clear address each variant by its class. Bit 0 is
     * multipoint and bit 10 the live audio flag.
     */
    abstract static class USR34 extends PsKey {
        USR34() {
            this(USR34.class);
        }
        USR34(Class<?> clazz) {
            super(clazz, 684, 34, 2);
        }
        @BitField(lsb = 0, msb = 0, offset = 0)
        boolean enableMultiPoint;
        @BitField(lsb = 10, msb = 10, offset = 0)
        boolean hasLiveAudio;
    }

    /**
     * One paired device. priority orders TrustedDevices, lowest first, and remove() renumbers it
     * from 0.
     */
    public static class TrustedDevice {
        public int index;
        public int priority;
        public String [] address;
        public String name;
        public int a2dp_volume;
        public int hfp_volume;
        public boolean a2dp_support;
        public boolean hfp_support;
    }

    /**
     * A list kept sorted by ascending priority. It is its own Comparator, and add, remove,
     * prioritize and deprioritize each sort again after changing it. Collections.sort is stable,
     * so devices with equal priority keep their insertion order.
     */
    public static class TrustedDevices extends AbstractList<TrustedDevice> implements Comparator<TrustedDevice> {
        private List<TrustedDevice> devices = new ArrayList<TrustedDevice>();

        @Override
        public boolean add(TrustedDevice object) {
            boolean ret = devices.add(object);
            Collections.sort(devices, this);
            return ret;
        }

        @Override
        public TrustedDevice get(int location) {
            return devices.get(location);
        }

        @Override
        public int size() {
            return devices.size();
        }

        /**
         * After removal, priorities are rewritten as consecutive numbers from 0. For example,
         * removing the middle entry of 0, 1, 2 leaves 0, 1.
         */
        @Override
        public TrustedDevice remove(int location) {
            TrustedDevice remove = devices.remove(location);
            Collections.sort(devices, this);

            // Need to fix the priority indexes
            for (int i = 0; i < devices.size(); i++) {
                devices.get(i).priority = i;
            }
            return remove;
        }

        /**
         * Moves an entry up one place by exchanging priorities with its neighbour. With priorities
         * 0, 1, 2, prioritize(2) gives the last entry 1 and the middle entry 2, and the sort swaps
         * them. Index 0 or an index out of range returns false. It acts as a swap only when
         * neighbouring priorities differ by one, as remove() leaves them.
         */
        public boolean prioritize(int location) {
            if (location > 0 && location < size()) {
                // Swap priorities
                devices.get(location).priority--;
                devices.get(location - 1).priority++;

                Collections.sort(devices, this);
                return true;
            }
            return false;
        }

        /**
         * Mirror of prioritize(): the last index or one out of range returns false.
         */
        public boolean deprioritize(int location) {
            if (location >= 0 && location < size() - 1) {
                // Swap priorities
                devices.get(location).priority++;
                devices.get(location + 1).priority--;

                Collections.sort(devices, this);
                return true;
            }
            return false;
        }

        @Override
        public int compare(TrustedDevice o1, TrustedDevice o2) {
            return o1.priority - o2.priority;
        }
    }

    /**
     * Stored phone number held as UTF-16BE text. setPhoneNumber() updates both the field and the
     * raw payload that writePayload() sends.
     */
    static class USR35 extends PsKey {
        USR35() {
            super(USR35.class, 685, 35, 40);
        }

        @BitField(charset = "UTF-16BE")
        String phoneNumber;

        /**
         * Strips spaces, dashes and parentheses, then requires 10 to 20 allowed characters. On
         * success each character becomes two payload bytes, so 20 characters fill 40 bytes.
         */
        boolean setPhoneNumber(String number) throws UnsupportedEncodingException {
            number = number.replaceAll("[\\s\\-\\(\\)]", "");
            if (!number.matches("([0-9\\*\\#\\+\\,\\;]{10,20})") || number.length() > 20) { // Max of 20 characters
                return false;
            } else {
                phoneNumber = number;
                payload = phoneNumber.getBytes("UTF-16BE");
                return true;
            }
        }
    }

    /**
     * Values returned by getType(); none exists for Strawberry hardware, which maps to Unknown.
     */
    public enum Type {
        Unknown,
        Icon,
        Era,
        IconHD,
        Jambox,
        BigJambox,
        MiniJambox,
        Watson
    }

}
