package com.pridarix.jci;

import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * The JCI commands: their wire codes, the request classes that build their payloads, and static
 * helpers that send one request and read its response. Every helper accepts a null socket (not
 * connected) and then returns its failure value: false, null, 0 or an empty answer, as stated.
 *
 * Wire layouts. Multi-byte numbers in request payloads go low byte first; data words (PS key
 * values, message data) go word-swapped, low byte first, like the response payload words.
 * <pre>
 * code name                       request payload                          response payload
 *  1   GetHeadsetVersion          -                                        version word
 *  2   ReadPSKey                  addrLo addrHi words 00                   the key, 'words' words
 *  3   WritePSKey                 slotLo slotHi + value words              -
 *  5   PostMessage                idLo idHi msgWords delaySeconds + words  -
 *  6   CancelMessage              idLo idHi                                -
 *  7   RegisterNotification       baseLo baseHi maskLo maskHi 00 options   -   (options bit0: control)
 *  8   CancelNotification         baseLo baseHi maskLo maskHi              -
 * 10   EventNotification          (device to host only: id word first)
 * 12   ResetHeadsetJCI            flags word (bit0 this client, bit1 all)  -
 * 13   ReadHeadsetInternalData    typeCode 00                              BC03/BC05: value word;
 *                                                                          BC07: typeCode word, value word;
 *                                                                          counters/timers: the words
 * 16   ChangeHeadsetFriendlyName  n + UTF-8 name + 00 pad (n = len+1, odd) -
 * 17   ConfigureLED               6 shorts                                 -
 * 18   ReadFile                   sizeLo sizeHi + ASCII name + 00 pad      the file, ceil(size/2) words
 * 19   SetCustomEQ                idLo idHi (JciDevice.CustomEQ.id)        -
 * </pre>
 * WritePSKey addresses the key by its slot (PsKey.offset): USR keys 0-49 are address 0x28A+slot,
 * DSP keys (slot 50-140) 0x2258+(slot-50), USR141-149 0x2637+(slot-141).
 * InternalDataType codes: BatteryMillivolts 3, BatteryTalkTimeMinutesOrPercent 4 (as the older
 * code), LiveAudioMode 5, NoiseAssassin 6, JawsMode 7, WiredAudio 8, CustomEQ 9,
 * OperationalCountersLog 10, TimerCounters 11.
 * SetLocator is a PostMessage of Event2FindMyHeadset (0x663A, on) or Event2FindMyHeadsetStop
 * (0x663B, off) with no data. File partition0.config: the first word is the voice id.
 */
public class JciCommands {

    private static final String TAG = JciCommands.class.getSimpleName();

    public enum CommandType {
        GetHeadsetVersion(1),
        ReadPSKey(2),
        WritePSKey(3),
        PostMessage(5),
        CancelMessage(6),
        RegisterNotification(7),
        CancelNotification(8),
        EventNotification(10),
        ResetHeadsetJCI(12),
        ReadHeadsetInternalData(13),
        ChangeHeadsetFriendlyName(16),
        ConfigureLED(17),
        ReadFile(18),
        SetCustomEQ(19);

        final int code;

        CommandType(int code) {
            this.code = code;
        }
    }

    public enum InternalDataType {
        BatteryMillivolts(3),
        BatteryTalkTimeMinutesOrPercent(4),
        LiveAudioMode(5),
        NoiseAssassin(6),
        JawsMode(7),
        WiredAudio(8),
        CustomEQ(9),
        OperationalCountersLog(10),
        TimerCounters(11);

        final int code;

        InternalDataType(int code) {
            this.code = code;
        }
    }

    private static short clientTag;

    /** Restarts the client tags; the first request after this gets tag 1. */
    static synchronized void resetClientTag() {
        clientTag = 0;
    }

    static synchronized short nextClientTag() {
        return ++clientTag;
    }

    /** Two bytes, low byte first. */
    private static byte[] le(int value) {
        return new byte[] { (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF) };
    }

    /** prefix followed by data word-swapped and zero-padded to whole words. */
    private static byte[] withWords(byte[] prefix, byte[] data) {
        int n = (data == null) ? 0 : data.length + (data.length & 1);
        byte[] result = new byte[prefix.length + n];
        System.arraycopy(prefix, 0, result, 0, prefix.length);
        JBUtils.SwapBytesWithWordZeroPadding(result, prefix.length, data);
        return result;
    }

    static class ReadPsKeyRequest extends JciRequest {
        ReadPsKeyRequest(PsKey key) {
            super(CommandType.ReadPSKey, new byte[] {
                    (byte) (key.address & 0xFF), (byte) ((key.address >> 8) & 0xFF), (byte) ((key.length + 1) / 2), 0 });
        }
    }

    static class WritePsKeyRequest extends JciRequest {
        WritePsKeyRequest(PsKey key, byte[] payload) {
            super(CommandType.WritePSKey, withWords(le(key.offset), payload == null ? new byte[0] : payload));
        }
    }

    static class PostMessageRequest extends JciRequest {
        PostMessageRequest(JciEvents.HSEvent event, byte[] msg, int delaySeconds) {
            super(CommandType.PostMessage, withWords(new byte[] {
                    (byte) (event.id() & 0xFF), (byte) ((event.id() >> 8) & 0xFF),
                    (byte) (msg == null ? 0 : (msg.length + 1) / 2), (byte) delaySeconds }, msg));
        }
    }

    static class InternalDataRequest extends JciRequest {
        InternalDataRequest(InternalDataType type) {
            super(CommandType.ReadHeadsetInternalData, new byte[] { (byte) type.code, 0 });
        }
    }

    static class ReadFileRequest extends JciRequest {
        ReadFileRequest(String name, int size) {
            super(CommandType.ReadFile, fileRequestPayload(name, size));
        }

        private static byte[] fileRequestPayload(String name, int size) {
            byte[] nameBytes = name.getBytes();
            // size word, the name, at least one 00, padded to whole words
            byte[] payload = new byte[2 + ((nameBytes.length + 2) & ~1)];
            System.arraycopy(le(size), 0, payload, 0, 2);
            System.arraycopy(nameBytes, 0, payload, 2, nameBytes.length);
            return payload;
        }
    }

    static class SetCustomEQRequest extends JciRequest {
        SetCustomEQRequest(int id) {
            super(CommandType.SetCustomEQ, le(id));
        }
    }

    static class SetLocatorRequest extends JciRequest {
        SetLocatorRequest(boolean turnOn) {
            super(CommandType.PostMessage, new byte[] {
                    (byte) (turnOn ? 0x3A : 0x3B), (byte) (BC07.HS2 >> 8), 0, 0 });
        }
    }

    /** Sends the hex string data as the payload of the given command (debug screen). */
    static class CustomRequest extends JciRequest {
        CustomRequest(String data, CommandType type) {
            super(type, JBUtils.hexStringToByteArray(data));
        }
    }

    public static class GetPartition0Response extends JciResponse {
        public static class Partition0 {
            public int voice_id;
        }

        /** Null until a response with at least one word was read. */
        Partition0 partition0;

        public GetPartition0Response() {
            super(GetPartition0Response.class);
        }

        @Override
        void read(byte[] buffer) {
            super.read(buffer);
            partition0 = null;
            if (payload != null && payload.length >= 2) {
                partition0 = new Partition0();
                partition0.voice_id = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
            }
        }
    }

    static boolean sendCommand(JciSocket socket, JciRequest request, JciResponse response) {
        return socket != null && socket.SendCommand(request, response);
    }

    /** Sends the request and tells whether the device answered it with success. */
    private static boolean sendOk(JciSocket socket, JciRequest request) {
        JciResponse response = new JciResponse();
        boolean ok = sendCommand(socket, request, response) && response.isOk();
        if (!ok) {
            Log.w(TAG, request.type + " failed: " + response);
        }
        return ok;
    }

    /** The device's JCI version, or 0 when it can't be read. */
    static int getHeadsetVersion(JciSocket socket) {
        JciResponse response = new JciResponse();
        if (sendCommand(socket, new JciRequest(CommandType.GetHeadsetVersion, null), response)
                && response.isOk() && response.payload != null && response.payload.length >= 2) {
            return JBUtils.ShortFromBytes(response.payload);
        }
        return 0;
    }

    static boolean postMessage(JciSocket socket, JciEvents.HSEvent event, byte[] msg, int delaySeconds) {
        return event != null && socket != null && sendOk(socket, new PostMessageRequest(event, msg, delaySeconds));
    }

    /** Names of 32 UTF-8 bytes or more are refused. */
    static boolean changeHeadsetFriendlyName(JciSocket socket, String name) {
        if (socket == null) {
            return false;
        }
        byte[] nameBytes;
        try {
            nameBytes = (name == null ? "" : name).getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        if (nameBytes.length >= 32) {
            return false;
        }
        int n = nameBytes.length + 1;
        if ((n % 2) == 0) {
            n++;
        }
        byte[] payload = new byte[1 + n];
        payload[0] = (byte) n;
        System.arraycopy(nameBytes, 0, payload, 1, nameBytes.length);
        return sendOk(socket, new JciRequest(CommandType.ChangeHeadsetFriendlyName, payload));
    }

    /** The value, unsigned, or null when it can't be read. */
    static Integer readHeadsetInternalData(JciSocket socket, InternalDataType type, boolean isBC07) {
        JciRequest request = new InternalDataRequest(type);
        if (isBC07) {
            BC07.InternalDataResponse response = new BC07.InternalDataResponse();
            if (sendCommand(socket, request, response) && response.isOk()) {
                return response.value & 0xFFFF;
            }
        } else {
            BC03.InternalDataResponse response = new BC03.InternalDataResponse();
            if (sendCommand(socket, request, response) && response.isOk()) {
                return response.value & 0xFFFF;
            }
        }
        return null;
    }

    /** All payload words, or null when they can't be read. */
    static short[] readHeadsetInternalDataCounters(JciSocket socket, InternalDataType type) {
        JciResponse response = new JciResponse();
        if (sendCommand(socket, new InternalDataRequest(type), response) && response.isOk()) {
            return JBUtils.bytesToShortArray(response.payload);
        }
        return null;
    }

    /** The BC07 value word, or 0 when it can't be read. */
    static short readSpeakerInternalDataJawsMode(JciSocket socket, InternalDataType type) {
        BC07.InternalDataResponse response = new BC07.InternalDataResponse();
        if (sendCommand(socket, new InternalDataRequest(type), response) && response.isOk()) {
            return response.value;
        }
        return 0;
    }

    static boolean resetHeadsetJCI(JciSocket socket, boolean cancelThisClient, boolean all) {
        int flags = (cancelThisClient ? 1 : 0) | (all ? 2 : 0);
        return socket != null && sendOk(socket, new JciRequest(CommandType.ResetHeadsetJCI, le(flags)));
    }

    static boolean registerNotification(JciSocket socket, JciEvents.HSEvent event, short mask, boolean control) {
        if (socket == null || event == null) {
            return false;
        }
        byte[] payload = { (byte) (event.id() & 0xFF), (byte) ((event.id() >> 8) & 0xFF),
                (byte) (mask & 0xFF), (byte) ((mask >> 8) & 0xFF), 0, (byte) (control ? 1 : 0) };
        return sendOk(socket, new JciRequest(CommandType.RegisterNotification, payload));
    }

    static boolean cancelNotification(JciSocket socket, JciEvents.HSEvent event, short mask) {
        if (socket == null || event == null) {
            return false;
        }
        byte[] payload = { (byte) (event.id() & 0xFF), (byte) ((event.id() >> 8) & 0xFF),
                (byte) (mask & 0xFF), (byte) ((mask >> 8) & 0xFF) };
        return sendOk(socket, new JciRequest(CommandType.CancelNotification, payload));
    }
}
