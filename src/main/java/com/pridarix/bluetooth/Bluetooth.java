/*
 * Hides Android API-level differences for Bluetooth audio and RFCOMM connections. A static
 * initializer picks the Gingerbread or ICS implementations of IA2dp and ISco, which supply the
 * broadcast action names, extra keys and state codes that callers match against. The connectSocket
 * overloads create sockets through reflected hidden BluetoothDevice factories where found, fall
 * back to others, and then connect the socket or close it on failure. HeadsetProxy binds the
 * headset profile service asynchronously and stores the delivered proxy under a shared lock,
 * letting isDeviceConnected block until a proxy arrives; it also exposes reflected SCO start and
 * stop calls.
 */
package com.pridarix.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.util.Reflect;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class Bluetooth {
    protected static final String TAG = Bluetooth.class.getSimpleName();

    // a "serial port profile" UUID, used by most bluetooth paired peripherals connecting via a serial interface
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Standard uuid for HFP handsfree profile, i.e., ringtone on the headset and audio to mic/speaker from host
    public static final UUID HANDSFREE_UUID = UUID.fromString("0000111E-0000-1000-8000-00805F9B34FB");

    // The platform doesn't make it easy to create an insecure bluetooth socket, so the
    // hidden socket factory methods are looked up through reflection.
    private static Method mCreateInsecureRfcommSocketToServiceRecord = Reflect.getMethod(BluetoothDevice.class, "createInsecureRfcommSocketToServiceRecord", UUID.class);
    /**
     * Each reflected lookup is null-checked before use, so a lookup that yields null selects the
     * next fallback.
     */
    private static Method mCreateRFcommSocket = Reflect.getMethod(BluetoothDevice.class, "createRfcommSocket", int.class);
    private static Method mCreateInsecureRfcommSocket = Reflect.getMethod(BluetoothDevice.class, "createInsecureRfcommSocket", int.class);

    /**
     * Depending on the sdk version, Android uses different APIs for controlling a2dp.
     * Here we provide an interface that hides the differences between the Sdk's.
     */
    public interface IA2dp {
        /**
         * The broadcast action to listen for. The next two methods give the intent extra keys
         * holding the new and previous sink state.
         */
        String getStateChangedAction();
        String getSinkStateExtra();
        String getPreviousSinkStateExtra();

        /**
         * State codes compared with the values read from those extras; isPlaying tests one value
         * against the playing code.
         */
        int getPlayingState();
        int getDisconnectedState();
        int getConnectedState();

        boolean isPlaying(int state);
    }

    /** Same approach as for a2dp, but for this ugly SCO connection state machine. */
    public interface ISco {
        String getStateChangedAction();
    }

    public static class Gingerbread {
        public static class A2dp implements IA2dp {
            public String getStateChangedAction(){
                return "android.bluetooth.a2dp.action.SINK_STATE_CHANGED";
            }

            public String getSinkStateExtra(){
                return "android.bluetooth.a2dp.extra.SINK_STATE";
            }

            public String getPreviousSinkStateExtra(){
                return "android.bluetooth.a2dp.extra.PREVIOUS_SINK_STATE";
            }

            /**
             * Returns fixed codes for API 10 and below in place of the BluetoothA2dp constants the
             * ICS variant reads: 4 here, and below it 0 for disconnected and 2 for connected.
             */
            public int getPlayingState() {
                return 4;
            }

            public int getDisconnectedState() {
                return 0;
            }

            public int getConnectedState() {
                return 2;
            }

            public boolean isPlaying(int state) {
                return state == this.getPlayingState();
            }
        }

        public static class Sco implements ISco {
            public String getStateChangedAction(){
                return "android.media.SCO_AUDIO_STATE_CHANGED";
            }
        }
    }

    public static class ICS {
        public static class A2dp implements IA2dp {
            public String getStateChangedAction(){
                return "android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED";
            }

            public String getSinkStateExtra(){
                return "android.bluetooth.profile.extra.STATE";
            }

            public String getPreviousSinkStateExtra(){
                return "android.bluetooth.profile.extra.PREVIOUS_STATE";
            }

            public int getPlayingState() {
                return BluetoothA2dp.STATE_PLAYING;
            }

            public int getDisconnectedState() {
                return BluetoothA2dp.STATE_DISCONNECTED;
            }

            public int getConnectedState() {
                return BluetoothA2dp.STATE_CONNECTED;
            }

            public boolean isPlaying(int state) {
                return state == BluetoothA2dp.STATE_PLAYING;
            }
        }

        public static class Sco implements ISco {
            public String getStateChangedAction(){
                return "android.media.ACTION_SCO_AUDIO_STATE_UPDATED";
            }
        }
    }

    public static IA2dp A2dp;
    public static ISco Sco;

    static {
        // Chosen once when the class initializes: SDK 10 or lower gets the Gingerbread names and
        // 11 or higher the ICS ones, so callers use A2dp and Sco without checking the version.
        if (Build.VERSION.SDK_INT <= 10) {
            A2dp = new Gingerbread.A2dp();
            Sco = new Gingerbread.Sco();
        } else {
            A2dp = new ICS.A2dp();
            Sco = new ICS.Sco();
        }
    }

    /**
     * Returns a connected socket and throws if creation or connect fails. It returns null only
     * when the factory produced no socket.
     */
    public static BluetoothSocket connectSocket(BluetoothDevice device, UUID uuid) throws Exception {
        BluetoothSocket socket = null;

        // The insecure factory is tried first. Only when its lookup failed does the public
        // createRfcommSocketToServiceRecord create a secure socket.
        if (null != mCreateInsecureRfcommSocketToServiceRecord) {
            socket = (BluetoothSocket)mCreateInsecureRfcommSocketToServiceRecord.invoke(device, uuid);
        } else {
            socket = device.createRfcommSocketToServiceRecord(uuid);
        }

        if (null != socket) {
            connectOrClose(socket);
        }

        return socket;
    }

    /** Connects, or closes the socket and rethrows when the connect fails. */
    private static void connectOrClose(BluetoothSocket socket) throws IOException {
        try {
            socket.connect();
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    /**
     * Opens an RFCOMM socket on a channel number. If neither reflected factory was found, socket
     * stays null and null is returned without a connect attempt.
     */
    public static BluetoothSocket connectSocket(BluetoothDevice device, int port) throws Exception {
        BluetoothSocket socket = null;

        // Insecure creation has priority over createRfcommSocket. Any failure inside the invoked
        // factory reaches the caller wrapped in an InvocationTargetException.
        if (null != mCreateInsecureRfcommSocket) {
            socket = (BluetoothSocket)mCreateInsecureRfcommSocket.invoke(device, port);
        } else if (null != mCreateRFcommSocket) {
            socket = (BluetoothSocket)mCreateRFcommSocket.invoke(device, port);
        }

        if (null != socket) {
            connectOrClose(socket);
        }

        return socket;
    }

    // Proxy for BluetoothHeadset (or the GingerbreadHeadset version of it)
    public static class HeadsetProxy {
        private static final Method METHOD_startScoUsingVirtualVoiceCall = Reflect.getMethod(BluetoothHeadset.class, "startScoUsingVirtualVoiceCall", BluetoothDevice.class);
        private static final Method METHOD_stopScoUsingVirtualVoiceCall = Reflect.getMethod(BluetoothHeadset.class, "stopScoUsingVirtualVoiceCall", BluetoothDevice.class);

        /**
         * Guards the headset fields and serves as the monitor that the listeners notify and
         * isDeviceConnected waits on.
         */
        private Object lock = new Object();
        private com.pridarix.bluetooth.gingerbread.BluetoothHeadset gingerbreadHeadset = null;
        private BluetoothHeadset bluetoothHeadset = null;

        public void registerHeadsetProfile(Context context) {
            // Unregistering first closes any proxy left from an earlier call, so a repeated call
            // does not keep it open.
            unregisterHeadsetProfile(context);
            // The proxy arrives later, through ProfileListener on API 11 and up or HeadsetListener
            // on API 9 and 10. Below API 9 nothing is bound.
            if (Build.VERSION.SDK_INT >= 11)
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, new ProfileListener(), BluetoothProfile.HEADSET);
            else if (Build.VERSION.SDK_INT >= 9)
                new com.pridarix.bluetooth.gingerbread.BluetoothHeadset(context, new HeadsetListener());
        }

        public void unregisterHeadsetProfile(Context context) {
            if (Build.VERSION.SDK_INT >= 11 && bluetoothHeadset != null)
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
            else if (Build.VERSION.SDK_INT >= 9 && gingerbreadHeadset != null)
                gingerbreadHeadset.close();

            // Both fields are cleared whichever branch ran, so isServiceConnected reports false
            // until a listener supplies a new proxy.
            bluetoothHeadset = null;
            gingerbreadHeadset = null;
        }

        private boolean isServiceConnected() {
            return bluetoothHeadset != null || gingerbreadHeadset != null;
        }

        /**
         * Requires registerHeadsetProfile to have been called, since only its listeners store a
         * proxy and end the wait.
         */
        public boolean isDeviceConnected(BluetoothDevice device) {
            synchronized (lock) {
                // The loop re-checks after every notify or 5 s timeout and doesn't give up on
                // timeout. An interrupt is logged and the call returns false.
                while (!isServiceConnected()) {
                    try {
                        lock.wait(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }

            // Each field is copied to a local once, because the disconnect callbacks can null it
            // between the check and the call.
            BluetoothHeadset headset = bluetoothHeadset;
            com.pridarix.bluetooth.gingerbread.BluetoothHeadset gbHeadset = gingerbreadHeadset;
            if (headset != null)
                return headset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;
            else if (gbHeadset != null)
                return gbHeadset.isConnected(device);
            else
                return false;
        }

        /**
         * Unlike isDeviceConnected this does not wait, and it returns false at once when no proxy
         * is bound.
         */
        public boolean isPridarixDeviceConnected() {
            if (!isServiceConnected())
                return false;

            BluetoothHeadset headset = bluetoothHeadset;
            if (headset != null) {
                // With the API 11 proxy, the result is true as soon as any connected headset's
                // address passes PridarixDevice.isPridarix. A null device is checked as a null
                // address.
                List<BluetoothDevice> connectedDevices = headset.getConnectedDevices();

                for(BluetoothDevice connectedDevice : connectedDevices) {
                    if (PridarixDevice.isPridarix(connectedDevice != null ? connectedDevice.getAddress() : null))
                        return true;
                }
            }

            com.pridarix.bluetooth.gingerbread.BluetoothHeadset gbHeadset = gingerbreadHeadset;
            if (gbHeadset != null) {
                // The Gingerbread wrapper reports a single current headset, which is checked the
                // same way.
                BluetoothDevice currentDevice = gbHeadset.getCurrentHeadset();

                if (PridarixDevice.isPridarix(currentDevice != null ? currentDevice.getAddress() : null))
                    return true;
            }

            return false;
        }

        // Gives access to the platform headset proxy, or null if it isn't connected.
        public BluetoothHeadset getBluetoothHeadset() {
            return bluetoothHeadset;
        }

        @TargetApi(9)
        private class HeadsetListener implements com.pridarix.bluetooth.gingerbread.BluetoothHeadset.ServiceListener {
            @Override
            public void onServiceConnected(com.pridarix.bluetooth.gingerbread.BluetoothHeadset bluetoothHeadset) {
                synchronized (lock) {
                    gingerbreadHeadset = bluetoothHeadset;
                    // notify wakes one waiting thread. Any other waiter sees the proxy when its 5
                    // s wait runs out.
                    lock.notify();
                }
            }

            @Override
            public void onServiceDisconnected() {
                // Cleared without taking the lock, so the next isDeviceConnected call waits again
                // for a new connection.
                gingerbreadHeadset = null;
            }
        }

        @TargetApi(11)
        private class ProfileListener implements BluetoothProfile.ServiceListener {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Other profiles and proxy types are ignored, so only a BluetoothHeadset proxy
                // ends the wait.
                if (profile == BluetoothProfile.HEADSET && proxy instanceof BluetoothHeadset) {
                    synchronized (lock) {
                        bluetoothHeadset = (BluetoothHeadset) proxy;
                        lock.notify();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET)
                    bluetoothHeadset = null;
            }
        }

        /**
         * Invokes the hidden method reflected at class load on the given proxy and unboxes its
         * Boolean result. stopScoUsingVirtualVoiceCall below works the same way.
         */
        public static boolean startScoUsingVirtualVoiceCall(BluetoothHeadset bt, BluetoothDevice device) {
            return (Boolean)Reflect.invoke(bt, false, METHOD_startScoUsingVirtualVoiceCall, device);
        }

        public static boolean stopScoUsingVirtualVoiceCall(BluetoothHeadset bt, BluetoothDevice device) {
            return (Boolean)Reflect.invoke(bt, false, METHOD_stopScoUsingVirtualVoiceCall, device);
        }
    }
}
