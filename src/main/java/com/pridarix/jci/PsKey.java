package com.pridarix.jci;

import android.os.Looper;
import android.util.Log;

import com.pridarix.util.JBLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * abstract superclass for Artemis general purpose configuration key storage. Functionally
 * like EEPROM, designed for stable device configuration persistence. Data is nested
 * structured, but accessed and modified as a byte array.
 */
class PsKey extends JciMeta {

    private static final String TAG = PsKey.class.getSimpleName();
    
    /**
     * Holds one instance per PsKey subclass, so all callers share the same payload and fields.
     */
    static private Map<Class<?>, PsKey> pskCache = Collections.synchronizedMap(new HashMap<Class<?>, PsKey>());
    // Declarative PsKey sub-classes details
    /** Address of the PS key */
    protected final int address;
    /** offset into the PS key where the structure starts */
    protected final int offset;
    /** length of the PS key */
    protected final int length;

    // Current PsKey cached payload contents
    /** local cache of PS key payload */
    protected byte[] payload;
    
    PsKey(Class<?> c, int address, int offset, int length) {
        super(c);
        this.address = address;
        this.offset = offset;
        this.length = length;

        payload = null;
    }

    /**
     * Shares psk's payload array rather than copying it, and decodes this class's fields from it.
     */
    PsKey(Class<?> c, PsKey psk) {
        super(c);
        this.address = psk.address;
        this.offset = psk.offset;
        this.length = psk.length;

        this.payload = psk.payload;
        readFields(payload);
    }

    final void readPayload(JciSocket socket) {
        // Cleared first so a failed read leaves payload null, which read() and get() treat as not
        // loaded.
        payload = null;
        if (socket != null) {
            JciRequest command = new JciCommands.ReadPsKeyRequest(this);
            JciResponse response = new JciResponse();
            if (socket.SendCommand(command, response)) {
                payload = response.payload;
                Log.d(TAG, meta_name + " payload >>> " + JBUtils.FormatHex(payload, " "));
            }
        }
    }

    /**
     * Sends payload as it stands. Returns true only when the command completed and the device
     * reported ok.
     */
    final boolean writePayload(JciSocket socket) {
        boolean success = false;
        if (socket != null) {
            JciRequest command = new JciCommands.WritePsKeyRequest(this, payload);
            JciResponse response = new JciResponse();
            if (socket.SendCommand(command, response)) {
                success = response.isOk();
            }
        }
        return success;
    }

    /**
     * read the PS data from a Pridarix Artemis device
     * 
     * @param socket opened communication socket to enable communication with the device
     * @return true if the read completed without error
     */
    boolean read(JciSocket socket) {
        boolean success = false;
        readPayload(socket);
        if (payload != null) {
            readFields(payload);
           Log.d(TAG, "READ >>>");
            for (BitFieldMeta f : fields) {
                Log.d(TAG, f.toString(this));
            }
            success = true;
        }
        return success;
    }

    /**
     * write the configuration data held in this PS key to a Pridarix Artemis device
     * 
     * @param socket opened communication socket to enable communication with the device
     * @return true if the write completed without error
     */ 
    boolean write(JciSocket socket) {
        boolean success = false;
        if (socket != null) {

            Log.d(TAG, "WRITE >>>");
            for (BitFieldMeta f : fields) {
                Log.d(TAG, f.toString(this));
            }

            // start from the key's current value, so bits no field maps are written back as read
            payload = payload == null ? new byte[length] : Arrays.copyOf(payload, length);

            writeFields(payload);
            success = writePayload(socket);
        }
        return success;
    }

    @Override
    public String toString() {
        return JBUtils.FormatHex(payload, " ");
    }

    boolean isValid() {
        return payload != null && payload.length != 0;
    }

    /**
     * Factory method for cached PS Keys
     * 
     * Cache PS key data instances once created. This gives us both a minor performance
     * improvement, but more importantly a consistency improvement. PS key read/write
     * operations are little hazelnuts of potential consistency problems. Maintaining 
     * a single in-memory instance helps preclude problems with updating and reading
     * the runtime.
     * 
     * @param pskClass the PS key to query from the device
     * @param socket opened communication socket to enable communication with the device
     * @return the requested PsKey sub-class, or null if request was not successful
     */
    static public <T extends PsKey> T get(Class<T> pskClass, JciSocket socket) {
        PsKey psk;
        synchronized (pskCache) {
            psk = pskCache.get(pskClass);
            if (psk == null) {
                try {
                    psk = pskClass.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    return null;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return null;
                }
                // Cached even if the read below fails. The null payload makes the next get() retry the
                // read.
                pskCache.put(pskClass, psk);
            }
        }
        if (psk.payload == null) {
            // SendCommand can block for the full command timeout, so reads are refused on the main
            // thread.
            if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
                Log.w(TAG, "PsKey Cache > Cannot read " + pskClass.getSimpleName() + " from bluetooth socket on main thread."); 
                return null;
            }
            if (!psk.read(socket)) {
                return null;
            }
        }
        T key = null;
        try {
            // Returns null instead of throwing if the cached instance is not of the requested
            // type.
            key = pskClass.cast(psk);
        } catch (ClassCastException e) {
            
        }
        return key;
    }
    
    /**
     * Clears the entire PsKey cache.
     */
    static public void clearCache() {
        pskCache.clear();
        Log.i(TAG, "PsKeys cache cleared.");
    }
    
    /**
     * Clears a single PsKey from the cache.
     * @param pskClass the PsKey type cache to clear. 
     */
    static public <T extends PsKey> void clear(Class<T> pskClass) {
        JBLog.d(TAG, "PsKey clear cache " + pskClass.getSimpleName());
        // Logs the removed instance, or null if none was cached.
        JBLog.d(TAG, "PsKey clear " + pskCache.remove(pskClass));
    }
    

}
