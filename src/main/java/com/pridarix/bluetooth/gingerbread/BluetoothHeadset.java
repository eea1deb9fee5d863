package com.pridarix.bluetooth.gingerbread;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * The headset profile as Android 2.3 (SDK 9 and 10) offered it, where it was not public API.
 * Bluetooth.HeadsetProxy uses it only on those versions. This one answers from the adapter's
 * headset connection state: the listener is told at once that the service is connected.
 */
public class BluetoothHeadset {

    public interface ServiceListener {
        void onServiceConnected(BluetoothHeadset bluetoothHeadset);

        void onServiceDisconnected();
    }

    private ServiceListener listener;

    public BluetoothHeadset(Context context, ServiceListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onServiceConnected(this);
        }
    }

    public void close() {
        if (listener != null) {
            listener.onServiceDisconnected();
            listener = null;
        }
    }

    /** True when the device is bonded and the adapter has a headset connected. */
    public boolean isConnected(BluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return device != null && adapter != null && device.getBondState() == BluetoothDevice.BOND_BONDED
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    /** The first bonded device, when the adapter has a headset connected; else null. */
    public BluetoothDevice getCurrentHeadset() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || adapter.getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_CONNECTED) {
            return null;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            return device;
        }
        return null;
    }
}
