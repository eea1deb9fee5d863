/*
 * Drives a headset over a serial link by building byte payloads for JCI commands and for
 * plain-text native commands. Each JCI method packs its 16-bit fields low byte first and tags the
 * command with the next value of a shared client-tag counter. It passes the command to
 * SendCommandSerial and turns the response into a boolean, a number or null; as SendCommandSerial
 * is written here it returns null, so these methods take their failure branch. Native text
 * commands go as raw bytes through the connection thread instead, and both send paths lock the
 * same mutex. Higher-level helpers (battery and volume reads, dialing, power cycling and two
 * self-tests) are built only from these lower methods, and the PsKey read and write methods
 * override those of JBDevicePSKeyRW.
 */
package com.pridarix.jci.old;

import com.pridarix.jci.JBDebug;
import com.pridarix.jci.JBEventHandler;
import com.pridarix.jci.JBUtils;

import java.io.UnsupportedEncodingException;

public class JBSerialConnection extends JBDevicePSKeyRW {
    
    protected String m_hsVersion; // headset version passed to JBDeviceIds.GetHSEventID()
    
    /**
     * Shared lock so that a JCI command and a raw-byte write never overlap on the connection;
     * SendCommandSerial and SendRawBytesSerial both synchronize on it.
     */
    protected Object m_sendCommandSerialMutex = new Object(); // for SendCommandSerial()
    
    /**
     * Set once in the constructor and read without locking by IsConnected and both send methods.
     */
    protected JBSerialConnectionThread m_connectionThread; // Serial Port connection components; if this is non-null then the PsKey serial connection is active
    /**
     * Starting at -275 makes the first tag handed out -274; see GetNextClientTag for how the value
     * wraps.
     */
    protected short m_clientTag = -275; // incrementing ID sent with each JCI request to the HS
    
    /**
     * Stays false until InitHeadsetRegistrations runs; it also becomes true when that method is
     * called with registerAll false, since no registration is then attempted.
     */
    protected boolean m_headsetRegistrationsInited = false; // result of InitHeadsetRegistrations()
    
    /**
     * Starts the connection thread at once when a port is given, so IsConnected is true from
     * construction on; with a null port the send paths below return null or false.
     */
    protected JBSerialConnection(JBEventHandler eventHandler, JBSerialPort serialPort, boolean registerAll) {
        if (null == serialPort) {
            m_connectionThread = null;
        } else {
            m_connectionThread = new JBSerialConnectionThread(eventHandler, serialPort);
            m_connectionThread.start();
        }
    }
    
    /**
     * Reports only whether a port was given at construction; it does not ask the thread whether it
     * is still running.
     */
    protected boolean IsConnected() { return (null != m_connectionThread); }
    
    /**
     * Moves the tag on by one for each command. At -1 both branches give 0, and a Java short
     * increment wraps 32767 to -32768, so the sequence runs -274, -273 … 32767, -32768 … -1, 0
     * without error.
     */
    protected short GetNextClientTag() {
        if (m_clientTag == -1) {
            m_clientTag = 0;
        } else {
            m_clientTag++;
        }
        return m_clientTag;
    }
    
    // commands are not sent over this connection, so no response is ever returned
    protected JciResponse SendCommandSerial(JciCommand command) {
        // Holding the mutex keeps a command from overlapping a raw-byte write made by
        // SendRawBytesSerial.
        synchronized (m_sendCommandSerialMutex) {
            if (m_connectionThread == null || command == null) return null;
            return null;
        }
    }
    
    /**
     * The null checks run before the lock is taken, so a missing connection or a null array
     * returns false without waiting on a command that is in progress.
     */
    protected boolean SendRawBytesSerial(byte[] bytesToSend) {
        if (m_connectionThread == null || bytesToSend == null) return false;
        synchronized (m_sendCommandSerialMutex) {
            // Returns whatever the connection thread reports for the write; the lock keeps this
            // write from overlapping a JCI command.
            return m_connectionThread.SendRawBytes(bytesToSend);
        }
    }
    
    /**
     * Sends a GetHeadsetVersion command with no payload and decodes the answer. A missing, failed
     * or unrecognised response leaves the result at 0, which RunTestReadHSInternalData treats as a
     * failure.
     */
    protected int GetHeadsetVersion() // returns 0 if the version is unknown
    {
        JBDebug.print("GetHeadsetVersion");
        int result = 0;
        JciCommand command = new JciCommand(JciCommand.CommandType.GetHeadsetVersion, GetNextClientTag(), null);
        JciResponse response = this.SendCommandSerial(command);
        if (null != response && response.IsOK()) {
            byte[] payloadBytes = response.GetPayloadBytes();
            if (payloadBytes != null) {
                try {
                    if (payloadBytes.length == 2) {
                        // a two byte payload is the version number itself
                        result = JBUtils.ShortFromBytes(payloadBytes);
                    } else {
                        // otherwise the payload is a version string
                        payloadBytes = JBUtils.swab(payloadBytes);
                        // The swapped payload is decoded as UTF-8 and compared exactly with the
                        // literal. A match gives 1; any other string keeps 0, and so does the
                        // encoding exception path.
                        if (new String(payloadBytes, "UTF8").equals("JciVersionString")) {
                            result = 1;
                        }
                    }
                } catch (UnsupportedEncodingException e) { } // no headset version info available
            }
        } else {
            JBDebug.print("GetHeadsetVersion SendCommandSerial failed: " + (response == null ? "null" : response.GetLogString()));
        }
        
        return result;
    }
    
    /**
     * Writes valueBytes at the relative address. When retry is true and the device reports
     * PSKeyWriteFailure, it power-cycles the device and tries once more with retry false, so the
     * recursion is never more than one level deep. A null value array fails at once without
     * sending anything.
     */
    @Override
    protected boolean WritePSKeyBytes(
        int psKeyAddressRelative, // relative address is used in JCI commands on the PsKey interface
        int psKeyAddressBase, // only passed on to the retry
        byte[] valueBytes,
        boolean retry
    ) {
        if (valueBytes == null) return false;
        // build the command payload bytes, pad last word with a zero byte if short
        int numPayloadBytes = 2 + (((valueBytes == null ? 0 : valueBytes.length) + 1) & 0xfffffffe);
        // Payload length is the two address bytes plus the value length rounded up to an even
        // count: 3 value bytes give 2 + 4 = 6, 4 value bytes also give 6, and 0 give 2.
        byte[] commandPayloadBytes = new byte[numPayloadBytes];
        // The relative address goes low byte first, and only its low 16 bits are kept.
        commandPayloadBytes[0] = (byte) ((psKeyAddressRelative >> 0) & 0xff);
        commandPayloadBytes[1] = (byte) ((psKeyAddressRelative >> 8) & 0xff);
        // The value bytes are written from offset 2 by JBUtils.SwapBytesWithWordZeroPadding, into
        // the even-sized area computed above.
        JBUtils.SwapBytesWithWordZeroPadding(commandPayloadBytes, 2, valueBytes);
        // construct and send the command
        JBDebug.print("WritePSKeyBytes");
        JciCommand command = new JciCommand(JciCommand.CommandType.WritePSKey, GetNextClientTag(), commandPayloadBytes);
        JciResponse response = this.SendCommandSerial(command);
        if (null != response && response.IsOK()) {
            return true;
        } else {
            JBDebug.print("WritePSKeyBytes SendCommandSerial failed: " + (response == null ? "null" : response.GetLogString()));
            // Only a response carrying PSKeyWriteFailure leads to a power cycle; a null response
            // or any other return code fails without a restart.
            if (!retry) return false;
            if (response == null || response.GetReturnCode() != JciResponse.ReturnCode.PSKeyWriteFailure) return false;
            JBDebug.print("write psKey failed, will attempt to restart now");
            // PowerCycle blocks for about ten seconds after posting the power-off event, so a
            // retried write is slow.
            boolean restartedOK = PowerCycle();
            // If posting the power-off event failed, the write is abandoned; otherwise the nested
            // call passes retry false and so cannot restart the device again.
            if (!restartedOK) return false;
            // after the device restarts, try the write operation again (once)
            return WritePSKeyBytes(psKeyAddressRelative, psKeyAddressBase, valueBytes, false);
        }
    }
    
    /**
     * Asks for whole words and returns the payload exactly as the response carries it, without
     * trimming it to numBytes. It returns null when there is no response or a failed one.
     */
    @Override
    protected byte[] ReadPSKeyBytes(
        int psKeyAddress, // relative address is used in JCI commands on the PsKey interface
        int numBytes
    ) {
        // build the command payload
        final int numPayloadBytes = 4;
        byte[] commandPayloadBytes = new byte[numPayloadBytes];
        commandPayloadBytes[0] = (byte) ((psKeyAddress >> 0) & 0xff);
        commandPayloadBytes[1] = (byte) ((psKeyAddress >> 8) & 0xff);
        // Example: numBytes 5 gives (5 + 1) / 2 = 3 words. The count is cast to a byte, so 510
        // bytes give 255 words, but 512 bytes give 256, which wraps to 0.
        commandPayloadBytes[2] = (byte) ((numBytes + 1) / 2); // number of words to return, rounding up
        commandPayloadBytes[3] = 0x00;
        // construct and send the command
        JBDebug.print("ReadPSKeyBytes");
        JciCommand command = new JciCommand(JciCommand.CommandType.ReadPSKey, GetNextClientTag(), commandPayloadBytes);
        JciResponse response = this.SendCommandSerial(command);
        if (null != response && response.IsOK()) {
            return response.GetPayloadBytes();
        } else {
            JBDebug.print("ReadPSKeyBytes SendCommandSerial failed: " + (response == null ? "null" : response.GetLogString()));
            return null;
        }
    }
    
    // sends the raw bytes to the headset; only reports whether they were sent
    protected boolean HSNativeCommand(byte[] nativeCommand) {
        // Logs the bytes in hex before sending; the result only says whether SendRawBytesSerial
        // accepted them, which is false for a null array or no connection.
        JBDebug.print("HSNativeCommand " + JBUtils.FormatHex(nativeCommand, " "));
        return SendRawBytesSerial(nativeCommand);
    }
    
    /**
     * Posts a headset event as one PostMessage command, optionally with an even-length message and
     * a delay. It fails without sending when the delay exceeds 255, when the looked-up event ID is
     * negative or above 0xffff, or when the message has an odd length; a null message counts as
     * length 0.
     */
    protected boolean PostMessage(JBDeviceIds.HSEvent HSEvent, byte[] message, int delaySeconds) {
        if (delaySeconds > 255) return false;
        int messageID = JBDeviceIds.GetHSEventID(m_hsVersion, HSEvent);
        if (messageID < 0 || messageID > 0xffff) return false;
        int numMessageBytes = (message == null ? 0 : message.length);
        if (numMessageBytes % 2 != 0) return false; // odd length messages are not supported
        // build the command payload bytes, pad last word with a zero byte if short
        int numPayloadBytes = 4 + (numMessageBytes + (numMessageBytes & 1));
        // Odd lengths were already rejected, so the padding term is always 0 here: a 6-byte
        // message gives a 4 + 6 = 10 byte payload and a word count of 3 in byte 2.
        byte[] commandPayloadBytes = new byte[numPayloadBytes];
        commandPayloadBytes[0] = (byte) ((messageID >> 0) & 0xff);
        commandPayloadBytes[1] = (byte) ((messageID >> 8) & 0xff);
        commandPayloadBytes[2] = (byte) ((numMessageBytes / 2) & 0xff);
        // The delay is cast straight to a byte, so a delay of 200 is sent as the bit pattern 0xC8.
        commandPayloadBytes[3] = (byte) delaySeconds;
        // The message, if there is one, is written from offset 4, after the four header bytes.
        JBUtils.SwapBytesWithWordZeroPadding(commandPayloadBytes, 4, message);
        // construct and send the command
        JBDebug.print("PostMessage");
        JciCommand command = new JciCommand(JciCommand.CommandType.PostMessage, GetNextClientTag(), commandPayloadBytes);
        JciResponse response = this.SendCommandSerial(command);
        if (null != response && response.IsOK()) {
            return true;
        } else {
            JBDebug.print("PostMessage SendCommandSerial failed: " + (response == null ? "null" : response.GetLogString()));
            return false;
        }
    }
    
    /**
     * Cancels a posted event by sending only its 16-bit ID, low byte first. The ID comes from
     * m_hsVersion and the event, and the same range check as in PostMessage applies.
     */
    protected boolean CancelMessage(JBDeviceIds.HSEvent HSEvent) {
        int messageID = JBDeviceIds.GetHSEventID(m_hsVersion, HSEvent);
        if (messageID < 0 || messageID > 0xffff) return false;
        // build the command payload bytes
        final int numPayloadBytes = 2;
        byte[] commandPayloadBytes = new byte[numPayloadBytes];
        commandPayloadBytes[0] = (byte) ((messageID >> 0) & 0xff);
        commandPayloadBytes[1] = (byte) ((messageID >> 8) & 0xff);
        // construct and send the command
        JBDebug.print("CancelMessage");
        JciCommand command = new JciCommand(JciCommand.CommandType.CancelMessage, GetNextClientTag(), commandPayloadBytes);
        JciResponse response = this.SendCommandSerial(command);
        if (null != response && response.IsOK()) {
            return true;
        } else {
            JBDebug.print("CancelMessage SendCommandSerial failed: " + (response == null ? "null" : response.GetLogString()));
            return false;
        }
    }
    
    /**
     * Sends the base and mask low byte first in a six-byte payload. Byte 4 is always zero and byte
     * 5 holds the flags, whose bit 0 carries the exclusive choice.
     */
    public boolean RegisterNotification(short messageIDbase, short messageIDmask, boolean exclusive) {
        // build the command payload bytes
        final byte flags = (exclusive ? (byte) (1 << 0) : 0x00);
        final int numPayloadBytes = 6;
        byte[] commandPayloadBytes = new byte[numPayloadBytes];
        commandPayloadBytes[0] = (byte) ((messageIDbase >> 0) & 0xff);
        commandPayloadBytes[1] = (byte) ((messageIDbase >> 8) & 0xff);
        commandPayloadBytes[2] = (byte) ((messageIDmask >> 0) & 0xff);
        commandPayloadBytes[3] = (byte) ((messageIDmask >> 8) & 0xff);
        commandPayloadBytes[4] = (byte) 0x00;
        commandPayloadBytes[5] = flags;
        // construct and send the command
        JBDebug.print("RegisterNotification");
        JciCommand command = new JciCommand(JciCommand.CommandType.RegisterNotification, GetNextClientTag(), commandPayloadBytes);
        JciResponse response = this.SendCommandSerial(command);
        if (null != response && response.IsOK()) {
            return true;
        } else {
            JBDebug.print("RegisterNotification SendCommandSerial failed: " + (response == null ? "null" : response.GetLogString()));
            return false;
        }
    }
    
    /**
     * Sends the same four base and mask bytes as RegisterNotification, without the flags word.
     */
    public boolean CancelNotification(short messageIDbase, short messageIDmask) {
        // build the command payload bytes
        final int numPayloadBytes = 4;
        byte[] commandPayloadBytes = new byte[numPayloadBytes];
        commandPayloadBytes[0] = (byte) ((messageIDbase >> 0) & 0xff);
        commandPayloadBytes[1] = (byte) ((messageIDbase >> 8) & 0xff);
        commandPayloadBytes[2] = (byte) ((messageIDmask >> 0) & 0xff);
        commandPayloadBytes[3] = (byte) ((messageIDmask >> 8) & 0xff);
        // construct and send the command
        JBDebug.print("CancelNotification");
        JciCommand command = new JciCommand(JciCommand.CommandType.CancelNotification, GetNextClientTag(), commandPayloadBytes);
        JciResponse response = this.SendCommandSerial(command);
        if (null != response && response.IsOK()) {
            return true;
        } else {
            JBDebug.print("CancelNotification SendCommandSerial failed: " + (response == null ? "null" : response.GetLogString()));
            return false;
        }
    }
    
    /**
     * Combines the two choices into a 16-bit flag word, with bit 0 for this client and bit 1 for
     * all clients.
     */
    protected boolean ResetHeadsetJCI(boolean resetThisClient, boolean resetAllClients) {
        // build the command payload bytes
        short resetFlags = (short) (((((short) (resetAllClients ? 1 : 0)) << 1) & 0xfffe) | ((short) (resetThisClient ? 1 : 0)));
        final int numPayloadBytes = 2;
        byte[] commandPayloadBytes = new byte[numPayloadBytes];
        // Both true give binary 11 = 3, sent as bytes 03 00; resetAllClients alone gives 2, and
        // neither gives 0.
        commandPayloadBytes[0] = (byte) ((resetFlags >> 0) & 0xff);
        commandPayloadBytes[1] = (byte) ((resetFlags >> 8) & 0xff);
        // construct and send the command
        JBDebug.print("ResetHeadsetJCI");
        JciCommand command = new JciCommand(JciCommand.CommandType.ResetHeadsetJCI, GetNextClientTag(), commandPayloadBytes);
        JciResponse response = this.SendCommandSerial(command);
        if (null != response && response.IsOK()) {
            return true;
        } else {
            JBDebug.print("ResetHeadsetJCI SendCommandSerial failed: " + (response == null ? "null" : response.GetLogString()));
            return false;
        }
    }
    
    /**
     * Closed set of four data kinds. The private constructor stops any other instances from being
     * made, so comparing by identity is enough to tell them apart.
     */
    protected static class HeadsetInternalDataType extends JBUtils.Enum {
        public static final HeadsetInternalDataType volume = new HeadsetInternalDataType("volume");
        public static final HeadsetInternalDataType hfpState = new HeadsetInternalDataType("hfpState");
        public static final HeadsetInternalDataType batteryMillivolts = new HeadsetInternalDataType("batteryMillivolts");
        public static final HeadsetInternalDataType batteryTalkTimeMinutes = new HeadsetInternalDataType("batteryTalkTimeMinutes");
        private HeadsetInternalDataType(String name) { m_name = name; }
    }
    
    /**
     * Maps each of the four kinds to codes 1 through 4 by identity. Null or any unmatched value
     * yields -1, which ReadHeadsetInternalData would send unchanged.
     */
    protected static byte GetHeadsetInternalDataTypeCode(HeadsetInternalDataType type) {
        byte result = -1;
        if (type == HeadsetInternalDataType.volume) result = 1;
        else if (type == HeadsetInternalDataType.hfpState) result = 2;
        else if (type == HeadsetInternalDataType.batteryMillivolts) result = 3;
        else if (type == HeadsetInternalDataType.batteryTalkTimeMinutes) result = 4;
        return result;
    }
    
    /**
     * Requests one data kind and builds a short from the first two response bytes, high byte
     * first, unlike the low-byte-first request fields. Example: payload bytes 0x0E, 0x10 give
     * 0x0E10 = 3600. A response shorter than two bytes, a failed response or no response gives
     * null.
     */
    protected Short ReadHeadsetInternalData(HeadsetInternalDataType dataType) {
        // build the command payload bytes
        final int numPayloadBytes = 2;
        byte[] commandPayloadBytes = new byte[numPayloadBytes];
        commandPayloadBytes[0] = GetHeadsetInternalDataTypeCode(dataType);
        commandPayloadBytes[1] = (byte) 0x00;
        // construct and send the command
        Short result = null;
        JBDebug.print("ReadHeadsetInternalData");
        JciCommand command = new JciCommand(JciCommand.CommandType.ReadHeadsetInternalData, GetNextClientTag(), commandPayloadBytes);
        JciResponse response = this.SendCommandSerial(command);
        if (null != response && response.IsOK()) {
            if (response.GetNumPayloadBytes() >= 2) {
                byte[] payloadBytes = response.GetPayloadBytes();
                // The masks stop sign extension of payloadBytes[1]: without the 0x00ff mask, a
                // byte such as 0x90 would set all the high bits and wipe out the first byte.
                if (payloadBytes != null) result = (short) (((((short) payloadBytes[0]) << 8) & 0xff00) | (((short) payloadBytes[1]) & 0x00ff));
            }
        } else {
            JBDebug.print("ReadHeadsetInternalData SendCommandSerial failed: " + (response == null ? "null" : response.GetLogString()));
        }
        return result;
    }
    
    // a null name is sent as an empty name
    protected boolean ChangeHeadsetFriendlyName(String name) {
        // build the command payload bytes
        final int maxBufferLength = 32; // including the null terminator
        // A null name becomes the empty string, which is sent as a lone terminator.
        if (name == null) name = new String();
        byte[] nameUTF8 = new byte[0];
        try {
            nameUTF8 = name.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            // do nothing; the name bytes stay empty
        }
        // Only names of at most 31 UTF-8 bytes are sent, which leaves room for the terminator
        // within 32; longer names fall through to return false without sending.
        if (nameUTF8.length < maxBufferLength) {
            int numNameBytes = nameUTF8.length + 1; // this will always be NULL terminated
            // Example: "abc" is 3 bytes, 4 with the terminator, bumped to 5, so the payload is 6
            // bytes: length 5, 'a', 'b', 'c', then two zero bytes. A 31-byte name goes from 32 to
            // 33, giving a 34-byte payload.
            if (numNameBytes % 2 == 0) numNameBytes++; // pad the payload, including the length byte, to a two byte boundary
            final int numPayloadBytes = numNameBytes + 1;
            byte[] commandPayloadBytes = new byte[numPayloadBytes];
            commandPayloadBytes[0] = (byte) numNameBytes;
            // The bytes after the name are left at the array's zero value, which supplies the
            // terminator and the padding.
            System.arraycopy(nameUTF8, 0, commandPayloadBytes, 1, nameUTF8.length);
            // construct and send the command
            JBDebug.print("ChangeHeadsetFriendlyName");
            JciCommand command = new JciCommand(JciCommand.CommandType.ChangeHeadsetFriendlyName, GetNextClientTag(), commandPayloadBytes);
            JciResponse response = this.SendCommandSerial(command);
            if (null != response && response.IsOK()) {
                return true;
            } else {
                JBDebug.print("ChangeHeadsetFriendlyName SendCommandSerial failed: " + (response == null ? "null" : response.GetLogString()));
                return false;
            }
        }
        return false;
    }
    
    /**
     * Packs the six 16-bit settings, three per set, low byte first and in parameter order, into a
     * 12-byte payload.
     */
    protected boolean ConfigureLED(short dimDutyCycle0, short dimPeriod0, short flashRate0, short dimDutyCycle1, short dimPeriod1, short flashRate1) {
        final int numPayloadBytes = 12;
        byte[] commandPayloadBytes = new byte[numPayloadBytes];
        commandPayloadBytes[0] = (byte) ((dimDutyCycle0 >> 0) & 0xff);
        commandPayloadBytes[1] = (byte) ((dimDutyCycle0 >> 8) & 0xff);
        commandPayloadBytes[2] = (byte) ((dimPeriod0 >> 0) & 0xff);
        commandPayloadBytes[3] = (byte) ((dimPeriod0 >> 8) & 0xff);
        commandPayloadBytes[4] = (byte) ((flashRate0 >> 0) & 0xff);
        commandPayloadBytes[5] = (byte) ((flashRate0 >> 8) & 0xff);
        commandPayloadBytes[6] = (byte) ((dimDutyCycle1 >> 0) & 0xff);
        commandPayloadBytes[7] = (byte) ((dimDutyCycle1 >> 8) & 0xff);
        commandPayloadBytes[8] = (byte) ((dimPeriod1 >> 0) & 0xff);
        commandPayloadBytes[9] = (byte) ((dimPeriod1 >> 8) & 0xff);
        commandPayloadBytes[10] = (byte) ((flashRate1 >> 0) & 0xff);
        commandPayloadBytes[11] = (byte) ((flashRate1 >> 8) & 0xff);
        // construct and send the command
        JBDebug.print("ConfigureLED");
        JciCommand command = new JciCommand(JciCommand.CommandType.ConfigureLED, GetNextClientTag(), commandPayloadBytes);
        JciResponse response = this.SendCommandSerial(command);
        if (null != response && response.IsOK()) {
            return true;
        } else {
            JBDebug.print("ConfigureLED SendCommandSerial failed: " + (response == null ? "null" : response.GetLogString()));
            return false;
        }
    }
    
    /**
     * Resets the headset's JCI state for this client and all clients through ResetHeadsetJCI(true,
     * true).
     */
    public boolean ResetRegistrations() {
        boolean resetAllClients = true;
        return ResetHeadsetJCI(true, resetAllClients);
    }
    
    /**
     * Registers the user range and then the HFP range, both non-exclusive, stopping at the first
     * failure, and records the result. With registerAll false nothing is sent and the result is
     * true.
     */
    protected boolean InitHeadsetRegistrations(boolean registerAll) {
        boolean test = true;
        if (registerAll && test) test = RegisterUserNotifications(false);
        if (registerAll && test) test = RegisterHfpNotifications(false);
        m_headsetRegistrationsInited = test;
        return test;
    }
    
    /**
     * Uses base 0x6000 with mask 0xff00; CancelUserNotifications sends the same pair.
     */
    public boolean RegisterUserNotifications(boolean exclusive) {
        short messageIDbase = (short) 0x6000;
        short messageIDmask = (short) 0xff00;
        return RegisterNotification(messageIDbase, messageIDmask, exclusive);
    }
    
    public boolean CancelUserNotifications() {
        short messageIDbase = (short) 0x6000;
        short messageIDmask = (short) 0xff00;
        return CancelNotification(messageIDbase, messageIDmask);
    }
    
    /**
     * Works like RegisterUserNotifications but with base 0x6e00; CancelHfpNotifications sends the
     * same pair.
     */
    public boolean RegisterHfpNotifications(boolean exclusive) {
        short messageIDbase = (short) 0x6e00;
        short messageIDmask = (short) 0xff00;
        return RegisterNotification(messageIDbase, messageIDmask, exclusive);
    }
    
    public boolean CancelHfpNotifications() {
        short messageIDbase = (short) 0x6e00;
        short messageIDmask = (short) 0xff00;
        return CancelNotification(messageIDbase, messageIDmask);
    }
    
    /**
     * Widens the reading as unsigned, so a raw short of -1 (0xffff) becomes 65535; null when the
     * read fails.
     */
    protected Integer GetBatteryMillivolts() {
        Integer result = null;
        Short s = ReadHeadsetInternalData(HeadsetInternalDataType.batteryMillivolts);
        if (s != null) result = new Integer((int) 0xffff & s.shortValue());
        return result;
    }
    
    /**
     * Applies the same unsigned widening as GetBatteryMillivolts to the talk-time reading.
     */
    protected Integer GetBatteryTalkTimeMinutes() {
        Integer result = null;
        Short s = ReadHeadsetInternalData(HeadsetInternalDataType.batteryTalkTimeMinutes);
        if (s != null) result = new Integer((int) 0xffff & s.shortValue());
        return result;
    }
    
    // returns 2 int array with results for primary and secondary AG
    protected int[] GetVolumeLevel() {
        // The high byte becomes element 0 and the low byte element 1, each from 0 to 255; a
        // reading of 0x0507 gives {5, 7}. Returns null when the read fails.
        Short internalResult = ReadHeadsetInternalData(HeadsetInternalDataType.volume);
        if (null == internalResult) {
            return null;
        } else {
            return new int[] {
                (internalResult.shortValue() & 0xff00) >> 8,
                (internalResult.shortValue() & 0x00ff)
            };
        }
    }
    
    // returns 2 element array with results for primary and secondary AG
    protected JBDeviceIds.HSState[] GetHfpStates() {
        // Splits the reading as GetVolumeLevel does, with the high byte for element 0, and maps
        // each byte to a state through JBDeviceIds.GetHSStateFromCode.
        Short internalResult = ReadHeadsetInternalData(HeadsetInternalDataType.hfpState);
        if (null == internalResult) {
            return null;
        } else {
            return new JBDeviceIds.HSState[] {
                JBDeviceIds.GetHSStateFromCode((byte) ((internalResult.shortValue() & 0xff00) >> 8)),
                JBDeviceIds.GetHSStateFromCode((byte) (internalResult.shortValue() & 0x00ff))
            };
        }
    }
    
    /**
     * Counts a call as in progress unless both states are Limbo; a failed read returns false, the
     * same answer as no call.
     */
    protected boolean IsHeadsetCallInProgress() {
        boolean inProgress = false;
        JBDeviceIds.HSState[] hsStates = GetHfpStates();
        if (hsStates != null) {
            JBDebug.print("HFP state for primary AG: " + hsStates[0]);
            JBDebug.print("HFP state for secondary AG: " + hsStates[1]);
            // For example, primary Limbo with the secondary in any other state gives true.
            if (!(hsStates[0] == JBDeviceIds.HSState.Limbo && hsStates[1] == JBDeviceIds.HSState.Limbo)) inProgress = true;
        }
        return inProgress;
    }
    
    /**
     * True means only that the power-off event was posted; the method then sleeps ten seconds and
     * does not check that the device came back. An interrupt ends the wait early, and the result
     * is still true.
     */
    protected boolean PowerCycle() {
        boolean result = true;

        if (!PostMessage(JBDeviceIds.HSEvent.EventPowerOff, null, 0)) {
            JBDebug.print("PowerCycle(): attempt to send EventPowerOff failed");
            result = false;
        } else {
            // give the device some time to power off and come back on
            try {
                final int seconds = 10;
                Thread.sleep(1000 * seconds);
            } catch (InterruptedException e) { }
        }
        
        return result;
    }
    
    /**
     * Sends three native text commands in a fixed order, with 50 ms pauses between them. Each
     * command is sent even if an earlier one failed, and the result is true only if all three were
     * accepted.
     */
    protected boolean SetLocateOn() {
        byte[] dspCommand = null;
        try {
            dspCommand = "@dsp=1\r".getBytes("UTF8");
        } catch (UnsupportedEncodingException e) { }
        boolean dspOK = HSNativeCommand(dspCommand);
        try { Thread.sleep(50); } catch (InterruptedException e) { }

        byte[] rmpCommand = null;
        try {
            rmpCommand = "rmp=7,6,-30,0,10,6\r".getBytes("UTF8");
        } catch (UnsupportedEncodingException e) { }
        boolean rmpOK = HSNativeCommand(rmpCommand);
        try { Thread.sleep(50); } catch (InterruptedException e) { }

        byte[] swpCommand = null;
        try {
            swpCommand = "swp=6,1500,3500,1,-10,6\r".getBytes("UTF8");
        } catch (UnsupportedEncodingException e) { }
        boolean swpOK = HSNativeCommand(swpCommand);

        return dspOK && rmpOK && swpOK;
    }

    /**
     * Sends a single native text command and reports whether it was accepted.
     */
    protected boolean SetLocateOff() {
        byte[] nativeCommand = null;
        try {
            nativeCommand = "nop=6\r".getBytes("UTF8");
        } catch (UnsupportedEncodingException e) { }
        return HSNativeCommand(nativeCommand);
    }

    /**
     * Builds the text from the decimal forms of freq and gain, so freq 1000 and gain -10 give
     * "SIN=6,1000,-10,6\r".
     */
    protected boolean PlaySIN(int freq, int gain) {
        String command = "SIN=6," + freq + "," + gain + ",6\r";
        byte[] nativeCommand = null;
        try {
            nativeCommand = command.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) { }
        return HSNativeCommand(nativeCommand);
    }

    /**
     * Sends the tone string unchanged, with no carriage return appended, unlike the other native
     * commands; a null tone throws NullPointerException at getBytes.
     */
    protected boolean PlayTone(String tone) {
        byte[] nativeCommand = null;
        try {
            nativeCommand = tone.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) { }
        return HSNativeCommand(nativeCommand);
    }
    
    protected boolean EnableDSP(boolean enable) {
        String command = "@dsp=" + (enable ? "1" : "0") + "\r";
        byte[] nativeCommand = null;
        try {
            nativeCommand = command.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) { }
        return HSNativeCommand(nativeCommand);
    }

    /**
     * Posts a dial event carrying the digits, using the first dial event for priority 0 and the
     * _AG2 event for priorities 1 to 7. Null digits or a priority outside 0 to 7 fail without
     * sending.
     */
    protected boolean DialPhoneNumber(byte[] phoneNumber, int pairedDevicePriority) {
        if (phoneNumber == null || pairedDevicePriority < 0 || pairedDevicePriority > 7) return false;
        
        // Example: three digits give 2 + 2 * 4 = 10 bytes. The length is always even, so
        // PostMessage's odd-length check passes.
        int numMessageBytes = 2 + 2 * (1 + phoneNumber.length); // length word + one word per character, plus the null terminator word
        byte[] messageBytes = new byte[numMessageBytes];
        // Unlike the command fields, this length word is high byte first; for three digits, bytes
        // 0 and 1 are 0 and 4.
        messageBytes[0] = (byte) ((1 + phoneNumber.length) >> 8 & 0xff); // number of characters (plus null terminator), high byte
        messageBytes[1] = (byte) ((1 + phoneNumber.length) & 0xff); // number of characters (plus null terminator), low byte
        // Byte 2, every other even index and the final terminator word stay zero, so "123" gives
        // 0, 4, 0, '1', 0, '2', 0, '3', 0, 0.
        for (int phoneNumberCharIndex = 0; phoneNumberCharIndex < phoneNumber.length; phoneNumberCharIndex++) messageBytes[3 + phoneNumberCharIndex * 2] = (byte) phoneNumber[phoneNumberCharIndex]; // each character goes in the low byte of its own word
        
        return PostMessage(
            pairedDevicePriority == 0 ?
            JBDeviceIds.HSEvent.EventDialProvidedNumber :
            JBDeviceIds.HSEvent.EventDialProvidedNumber_AG2,
            messageBytes,
            0
        );
    }

    /**
     * Posts the event with no message and no delay, and reports only whether the post succeeded.
     */
    protected boolean EstablishConnection() {
         return PostMessage(JBDeviceIds.HSEvent.EventEstablishSLCbyUser, null, 0);
    }

    /**
     * Posts the event with no message and no delay, just as EstablishConnection does.
     */
    protected boolean InitiateVoiceDial() {
         return PostMessage(JBDeviceIds.HSEvent.EventInitateVoiceDial, null, 0);
    }
    
    /**
     * Steps through six LED settings with a one-second pause after each, stopping at the first
     * ConfigureLED failure; the last step sets all six values to zero. It passes only if every
     * step succeeds, and an interrupt propagates to the caller.
     */
    protected boolean RunTestLED() throws InterruptedException {
        boolean passed = false;
        boolean test = true;
        test = ConfigureLED((short) 0x0fff, (short) 1, (short) 0, (short) 0, (short) 0, (short) 0);
        if (test) {
            Thread.sleep(1000);
            test = ConfigureLED((short) 0x0fff, (short) 1, (short) 0, (short) 0x0fff, (short) 1, (short) 0);
            if (test) {
                Thread.sleep(1000);
                test = ConfigureLED((short) 0, (short) 0, (short) 0, (short) 0x0fff, (short) 1, (short) 0);
                if (test) {
                    Thread.sleep(1000);
                    test = ConfigureLED((short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
                    if (test) {
                        Thread.sleep(1000);
                        test = ConfigureLED((short) 0xff, (short) 4, (short) 4, (short) 0x0f, (short) 2, (short) 2);
                        if (test) {
                            Thread.sleep(1000);
                            test = ConfigureLED((short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
                            if (test) {
                                Thread.sleep(1000);
                                passed = true;
                            }}}}}}
        return passed;
    }
    
    /**
     * Runs five reads in turn, logging each value, and stops at the first one that yields null. A
     * headset version of 0 also counts as a failure.
     */
    protected boolean RunTestReadHSInternalData() {
        boolean passed = false;
        boolean test = true;
        Integer internalResult;
        if (test) {
            internalResult = GetBatteryTalkTimeMinutes();
            if (null == internalResult) test = false; else { JBDebug.print("talk time in minutes is " + internalResult); }
        }
        if (test) {
            internalResult = GetBatteryMillivolts();
            if (null == internalResult) test = false; else { JBDebug.print("batteryMillivolts is " + internalResult); }
        }
        if (test) {
            JBDeviceIds.HSState[] hfpStates = GetHfpStates();
            if (null == hfpStates) test = false; else { JBDebug.print("hfpStates are " + hfpStates[0] + " and " + hfpStates[1]); }
        }
        if (test) {
            int[] volumeLevels = GetVolumeLevel();
            if (null == volumeLevels) test = false; else { JBDebug.print("volumeLevels are " + volumeLevels[0] + " and " + volumeLevels[1]); }
        }
        if (test) {
            int headsetVersion = GetHeadsetVersion();
            if (0 == headsetVersion) test = false; else { JBDebug.print("headsetVersion is " + headsetVersion); }
        }
        if (test) passed = true;
        return passed;
    }

}
