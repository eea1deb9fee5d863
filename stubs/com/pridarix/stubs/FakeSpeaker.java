/*
 * Stand-in for a Pridarix Bluetooth speaker or headset, for tests only. It speaks JCI over the
 * RFCOMM socket the way com.pridarix.jci implements it (request frames, responses echoing tag and
 * type, events, raw ASCII commands; the wire layouts are listed in JciCommands) and answers from a
 * small model of the device: PS keys by address, internal-data values, two files and the
 * registered notifications. It only keeps and returns those values.
 *
 * FakeSpeaker.install(Model.MINI_JAMBOX) turns the Bluetooth adapter on, bonds a 00:21:3C:...
 * device, reports it connected on a HEADSET profile proxy, and makes
 * BluetoothDevice.createInsecureRfcommSocketToServiceRecord (see ShadowSpeakerDevice) hand out a
 * fresh socket wired to this speaker on every call.
 */
package com.pridarix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;

import com.pridarix.jci.JciEvents;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class FakeSpeaker {

    public enum Chip { BC03, BC05, BC07 }

    /** Devices by DSP20 product id and USR8 firmware. */
    public enum Model {
        MINI_JAMBOX(14, 0x8132, Chip.BC07, "Mini Jambox"),
        WATSON(13, 0x8112, Chip.BC07, "Watson"),
        STRAWBERRY(15, 0x8202, Chip.BC07, "Strawberry"),
        JAMBOX(7, 0x8020, Chip.BC05, "Jambox"),
        ERA(6, 0x0120, Chip.BC03, "Era");

        public final int product;
        public final int firmware;
        public final Chip chip;
        public final String name;

        Model(int product, int firmware, Chip chip, String name) {
            this.product = product;
            this.firmware = firmware;
            this.chip = chip;
            this.name = name;
        }
    }

    public static final String ADDRESS = "00:21:3C:12:34:56";

    // PS key addresses
    public static final int FRIENDLY_NAME = 0x108, USR0 = 0x28A, USR8 = 0x292, USR15 = 0x299, USR24 = 0x2A2,
            USR25 = 0x2A3, USR33 = 0x2AB, USR34 = 0x2AC, USR35 = 0x2AD, USR36 = 0x2AE, USR41 = 0x2B3,
            USR42 = 0x2B4, DSP3 = 0x225B, DSP8 = 0x2260, DSP20 = 0x226C, USR141 = 0x2637, USR142 = 0x2638;
    // internal-data type codes
    public static final int BATTERY_MV = 3, BATTERY_TALK = 4, LIVE_AUDIO = 5, NOISE_ASSASSIN = 6, JAWS_MODE = 7,
            WIRED_AUDIO = 8, CUSTOM_EQ = 9, COUNTERS = 10, TIMERS = 11;

    static FakeSpeaker current;

    public final Model model;
    public final BluetoothDevice device;
    /** PS keys by address, as the host reads them (big-endian words). */
    public final Map<Integer, byte[]> psKeys = Collections.synchronizedMap(new HashMap<Integer, byte[]>());
    public final Map<Integer, Integer> internalData = Collections.synchronizedMap(new HashMap<Integer, Integer>());
    public final Map<Integer, short[]> counters = Collections.synchronizedMap(new HashMap<Integer, short[]>());
    public final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    /** Registered notifications: {base, mask, options, tag}. */
    public final List<int[]> registrations = Collections.synchronizedList(new ArrayList<int[]>());
    /** Posted messages: {id, delaySeconds, data words...}. */
    public final List<int[]> postedMessages = Collections.synchronizedList(new ArrayList<int[]>());
    /** Raw ASCII commands, without the '\r'. */
    public final List<String> rawCommands = Collections.synchronizedList(new ArrayList<String>());
    /** Every request frame's type code, in order. */
    public final List<Integer> commands = Collections.synchronizedList(new ArrayList<Integer>());
    public volatile boolean locatorOn;
    /** When true the speaker offers no serial port: every RFCOMM connect to it fails. */
    public volatile boolean refusingSpp;
    /** When true the speaker's A2DP sink never streams: the phone reports it playing nothing. */
    public volatile boolean refusingA2dp;
    /** The JCI version the speaker reports (GetHeadsetVersion); the app needs 2 or more. */
    public volatile int jciVersion = 2;

    private volatile boolean answering = true;
    private volatile int returnCode = 0;

    /** All device-to-host bytes go through this queue and the one writer thread. */
    private final BlockingQueue<Object[]> outgoing = new LinkedBlockingQueue<Object[]>();
    private volatile OutputStream toHost;

    private FakeSpeaker(Model model, BluetoothDevice device) {
        this.model = model;
        this.device = device;
        fillModel();
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Object[] item = outgoing.take();
                        if (item[1] == null) {
                            ((OutputStream) item[0]).close();
                        } else {
                            ((OutputStream) item[0]).write((byte[]) item[1]);
                            ((OutputStream) item[0]).flush();
                        }
                    } catch (InterruptedException e) {
                        return;
                    } catch (IOException e) {
                        // the host end went away; drop the bytes
                    }
                }
            }
        }, "FakeSpeaker-writer");
        writer.setDaemon(true);
        writer.start();
    }

    /** Sets up the Bluetooth shadows for this model and returns the speaker the app will reach. */
    public static FakeSpeaker install(Model model) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(model.name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowAdapter.setBondedDevices(new HashSet<BluetoothDevice>(Collections.singletonList(device)));
        // The phone's HEADSET profile, which the app may already hold, reports the speaker.
        shadowOf(HostBluetoothAdapter.headset()).addConnectedDevice(device);
        current = new FakeSpeaker(model, device);
        return current;
    }

    /** A fresh connected-to-be socket wired to this speaker (ShadowSpeakerDevice calls this). */
    BluetoothSocket newSocket() {
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, device));
        ShadowBluetoothSocket shadow = shadowOf(socket);
        toHost = shadow.getInputStreamFeeder();
        final InputStream fromHost = shadow.getOutputStreamSink();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(fromHost);
            }
        }, "FakeSpeaker-reader");
        reader.setDaemon(true);
        reader.start();
        return socket;
    }

    /** When false the speaker reads commands but answers none. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The return code every following answer carries (0 is success, 9 PS key write failure). */
    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    /** Sends the event if a registration covers it; returns whether it was sent. */
    public boolean sendEvent(int id) {
        synchronized (registrations) {
            for (int[] r : registrations) {
                if ((id & r[1]) == (r[0] & r[1])) {
                    send(new byte[] { (byte) (r[3] >> 8), (byte) r[3], 10, 0, 0, 1, (byte) id, (byte) (id >> 8) });
                    return true;
                }
            }
        }
        return false;
    }

    public boolean sendEvent(JciEvents.HSEvent event) {
        return sendEvent(event.id());
    }

    /** Sends bytes as they are, e.g. line noise. */
    public void sendBytes(byte[] bytes) {
        send(bytes.clone());
    }

    /** Ends the link as a device switching off does: the host reads end of stream. */
    public void dropLink() {
        OutputStream out = toHost;
        if (out != null) {
            outgoing.add(new Object[] { out, null });
        }
    }

    public int word(int address) {
        byte[] v = psKeys.get(address);
        return ((v[0] & 0xFF) << 8) | (v[1] & 0xFF);
    }

    public void setWord(int address, int value) {
        byte[] v = psKeys.get(address);
        v[0] = (byte) (value >> 8);
        v[1] = (byte) value;
    }

    public String bc07Name() {
        byte[] v = psKeys.get(USR41);
        StringBuilder s = new StringBuilder();
        for (int i = 1; i < v.length && v[i] != 0; i += 2) {
            s.append((char) v[i]);
        }
        return s.toString();
    }

    // ---- the model ----

    private void fillModel() {
        psKeys.put(DSP20, new byte[] { (byte) model.product, 1, 2, 0, 0, 0, 0, 0 });
        psKeys.put(USR8, new byte[] { 0, 1, (byte) (model.firmware >> 8), (byte) model.firmware, 7, 0x0E, 0, 0, 0, 0, 0, 0 });
        // multipoint, iPhone, Jaws, WB speech, live-audio feature; BC03 dial mode bit 2 clear
        psKeys.put(USR34, new byte[] { 0x05, (byte) 0x89 });
        psKeys.put(USR35, pad(utf16("5551234567"), 40));
        psKeys.put(USR36, pad("MJ1234567890".getBytes(StandardCharsets.UTF_8), 20));
        // voice announcements, caller id, and unmapped bits
        psKeys.put(DSP3, new byte[] { (byte) 0xC0, (byte) 0xA5 });
        // live audio off, silent mode off, motion bits (11-13) off, other bits set
        psKeys.put(DSP8, new byte[] { 0x05, 0x74 });
        psKeys.put(USR15, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0x11, (byte) 0x80 });
        psKeys.put(USR0, new byte[] { (byte) 190, (byte) 185, (byte) 180, (byte) 175, (byte) 170, (byte) 165, (byte) 160, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        internalData.put(BATTERY_MV, 3900);
        internalData.put(BATTERY_TALK, 80);
        internalData.put(LIVE_AUDIO, 0);
        internalData.put(NOISE_ASSASSIN, 1);
        internalData.put(JAWS_MODE, 0);
        internalData.put(WIRED_AUDIO, 0);
        internalData.put(CUSTOM_EQ, 0);
        if (model.chip == Chip.BC07) {
            byte[] name = new byte[64];
            for (int i = 0; i < model.name.length(); i++) {
                name[2 * i + 1] = (byte) model.name.charAt(i);
            }
            psKeys.put(USR41, name);
            // slot 0 priority 0, slot 1 priority 1, the others empty (0xF)
            psKeys.put(USR141, new byte[] { (byte) 0xFF, 0x10, (byte) 0xFF, (byte) 0xFF });
            byte[] attributes = new byte[32];
            attributes[0] = 0x3A;  // slot 0: HFP, A2DP, HFP volume 10, A2DP volume 5
            attributes[1] = 0x50;
            attributes[4] = 0x10;  // slot 1: HFP only, volume 0
            psKeys.put(USR33, attributes);
            for (int i = 0; i < 2; i++) {
                psKeys.put(USR142 + i, pad(new byte[] { 0x11, 0x22, 0x33, 0x44, 0x55, (byte) (0x60 + i) }, 26));
                psKeys.put(USR42 + i, pad(utf16("Phone " + i), 22));
            }
            psKeys.put(USR24, new byte[] { 0x00, 0x2A, 0x01, 0x02, 0x03, 0x04 });
            psKeys.put(USR25, new byte[] { 0x00, 0x07, 0x05, 0x06 });
            counters.put(COUNTERS, new short[] { 3, 14, 15 });
            counters.put(TIMERS, new short[] { 92, 65 });
            files.put("sf_version.dat", pad("SF 1.3.0".getBytes(StandardCharsets.US_ASCII), 33));
            files.put("partition0.config", pad(new byte[] { 0x01, 0x23 }, 21));
        } else {
            psKeys.put(FRIENDLY_NAME, pad(swab(pad(model.name.getBytes(StandardCharsets.UTF_8), 40)), 40));
            psKeys.put(USR41, new byte[] { 0, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
            byte[] slot0 = new byte[86];
            System.arraycopy(new byte[] { 0x11, 0x22, 0x33, 0x44, 0x55, 0x66 }, 0, slot0, 0, 6);
            System.arraycopy(utf16("Phone 0"), 0, slot0, 44, 14);
            psKeys.put(USR42, slot0);
        }
    }

    // ---- the wire ----

    private void send(byte[] bytes) {
        OutputStream out = toHost;
        if (out != null) {
            outgoing.add(new Object[] { out, bytes });
        }
    }

    private void readLoop(InputStream in) {
        try {
            while (true) {
                int b = read(in);
                if (b < 0) {
                    return;
                }
                if (b == 0xA0) {
                    int[] header = new int[5];
                    for (int i = 0; i < 5; i++) {
                        header[i] = read(in);
                    }
                    byte[] payload = new byte[2 * header[4]];
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] = (byte) read(in);
                    }
                    onRequest(header[0], (header[1] << 8) | header[2], payload);
                } else if (b != 0) {
                    ByteArrayOutputStream line = new ByteArrayOutputStream();
                    while (b != '\r' && b >= 0) {
                        line.write(b);
                        b = read(in);
                    }
                    rawCommands.add(new String(line.toByteArray(), StandardCharsets.US_ASCII));
                }
            }
        } catch (IOException e) {
            // the host closed its end
        }
    }

    /**
     * A byte from the host; a pipe whose last writer thread ended is read again. The host does not
     * flush, and an unflushed pipe wakes its reader only once a second: poll first.
     */
    private static int read(InputStream in) throws IOException {
        while (true) {
            try {
                for (int i = 0; i < 200 && in.available() == 0; i++) {
                    Thread.sleep(1);
                }
                return in.read();
            } catch (InterruptedException e) {
                throw new IOException(e);
            } catch (IOException e) {
                if (!"Write end dead".equals(e.getMessage())) {
                    throw e;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
    }

    private void onRequest(int type, int tag, byte[] p) {
        commands.add(type);
        if (!answering) {
            return;
        }
        byte[] answer = new byte[0];
        int rc = returnCode;
        if (rc == 0) {
            switch (type) {
                case 1: // GetHeadsetVersion
                    answer = new byte[] { (byte) (jciVersion >> 8), (byte) jciVersion };
                    break;
                case 2: { // ReadPSKey
                    byte[] value = psKeys.get(le(p, 0));
                    if (value == null) {
                        rc = 2;
                    } else {
                        answer = Arrays.copyOf(value, 2 * (p[2] & 0xFF));
                    }
                    break;
                }
                case 3: { // WritePSKey
                    int slot = le(p, 0);
                    int address = slot < 50 ? 0x28A + slot : slot < 141 ? 0x2258 + (slot - 50) : 0x2637 + (slot - 141);
                    psKeys.put(address, swab(Arrays.copyOfRange(p, 2, p.length)));
                    break;
                }
                case 5: { // PostMessage
                    int[] message = new int[2 + (p[2] & 0xFF)];
                    message[0] = le(p, 0);
                    message[1] = p[3] & 0xFF;
                    for (int i = 2; i < message.length; i++) {
                        message[i] = le(p, 4 + 2 * (i - 2));
                    }
                    postedMessages.add(message);
                    onMessage(message);
                    break;
                }
                case 7: // RegisterNotification
                    registrations.add(new int[] { le(p, 0), le(p, 2), p[5] & 0xFF, tag });
                    break;
                case 8: // CancelNotification
                    synchronized (registrations) {
                        for (int i = registrations.size() - 1; i >= 0; i--) {
                            if (registrations.get(i)[0] == le(p, 0) && registrations.get(i)[1] == le(p, 2)) {
                                registrations.remove(i);
                            }
                        }
                    }
                    break;
                case 12: // ResetHeadsetJCI
                    registrations.clear();
                    break;
                case 13: { // ReadHeadsetInternalData
                    int code = p[0] & 0xFF;
                    short[] words = counters.get(code);
                    Integer value = internalData.get(code);
                    if (words != null) {
                        answer = new byte[2 * words.length];
                        for (int i = 0; i < words.length; i++) {
                            answer[2 * i] = (byte) (words[i] >> 8);
                            answer[2 * i + 1] = (byte) words[i];
                        }
                    } else if (value == null) {
                        rc = 2;
                    } else if (model.chip == Chip.BC07) {
                        answer = new byte[] { 0, (byte) code, (byte) (value >> 8), (byte) (int) value };
                    } else {
                        answer = new byte[] { (byte) (value >> 8), (byte) (int) value };
                    }
                    break;
                }
                case 16: { // ChangeHeadsetFriendlyName
                    String name = new String(p, 1, (p[0] & 0xFF), StandardCharsets.UTF_8).trim();
                    if (model.chip == Chip.BC07) {
                        byte[] v = new byte[64];
                        for (int i = 0; i < name.length(); i++) {
                            v[2 * i + 1] = (byte) name.charAt(i);
                        }
                        psKeys.put(USR41, v);
                    } else {
                        psKeys.put(FRIENDLY_NAME, swab(pad(name.getBytes(StandardCharsets.UTF_8), 40)));
                    }
                    break;
                }
                case 18: { // ReadFile
                    int nameEnd = 2;
                    while (nameEnd < p.length && p[nameEnd] != 0) {
                        nameEnd++;
                    }
                    byte[] file = files.get(new String(p, 2, nameEnd - 2, StandardCharsets.US_ASCII));
                    if (file == null) {
                        rc = 2;
                    } else {
                        answer = Arrays.copyOf(file, le(p, 0));
                    }
                    break;
                }
                case 19: // SetCustomEQ
                    internalData.put(CUSTOM_EQ, le(p, 0));
                    break;
                case 6: // CancelMessage
                case 17: // ConfigureLED
                    break;
                default:
                    rc = 1;
            }
        }
        byte[] words = swab(pad(answer, answer.length + (answer.length & 1)));
        byte[] frame = new byte[6 + words.length];
        frame[0] = (byte) (tag >> 8);
        frame[1] = (byte) tag;
        frame[2] = (byte) type;
        frame[3] = (byte) rc;
        frame[5] = (byte) (words.length / 2);
        System.arraycopy(words, 0, frame, 6, words.length);
        send(frame);
    }

    /** What the device does on the messages the app posts. */
    private void onMessage(int[] m) {
        int id = m[0];
        int on = model.chip == Chip.BC07 ? 0x607C : model.chip == Chip.BC05 ? 0x60BD : 0x60AA;
        if (id == on - 1 || id == on || id == on + 1) { // toggle, on, off
            boolean live = id == on || (id == on - 1 && (word(DSP8) & 1) == 0);
            setWord(DSP8, (word(DSP8) & ~1) | (live ? 1 : 0));
            internalData.put(LIVE_AUDIO, live ? 1 : 0);
        } else if (id == 0x662E || id == 0x662F) { // silent mode on / off
            setWord(DSP8, (word(DSP8) & 0x7FFF) | (id == 0x662E ? 0x8000 : 0));
        } else if (id == 0x6630 && m.length > 2) { // configure RTL: clear one log
            int[] logs = { COUNTERS, TIMERS, USR24, USR25 };
            int which = logs[m[2] & 3];
            if (which == COUNTERS || which == TIMERS) {
                counters.put(which, new short[counters.get(which).length]);
            } else {
                psKeys.put(which, new byte[psKeys.get(which).length]);
            }
        } else if (id == 0x663A || id == 0x663B) {
            locatorOn = id == 0x663A;
        }
    }

    private static int le(byte[] p, int i) {
        return (p[i] & 0xFF) | ((p[i + 1] & 0xFF) << 8);
    }

    static byte[] swab(byte[] b) {
        byte[] r = b.clone();
        for (int i = 0; i + 1 < b.length; i += 2) {
            r[i] = b[i + 1];
            r[i + 1] = b[i];
        }
        return r;
    }

    private static byte[] pad(byte[] b, int length) {
        return Arrays.copyOf(b, length);
    }

    private static byte[] utf16(String s) {
        return s.getBytes(StandardCharsets.UTF_16BE);
    }
}
