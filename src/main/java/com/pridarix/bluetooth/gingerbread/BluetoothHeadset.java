package com.pridarix.bluetooth.gingerbread;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The headset profile as Android 2.3 (SDK 9 and 10) offered it, where it was not public API.
 * Bluetooth.HeadsetProxy uses it only on those versions, so it keeps to what they have: the
 * connected headset is the one that the system's headset state broadcast last reported connected.
 * The listener is told at once that the service is connected.
 */
public class BluetoothHeadset {

    public interface ServiceListener {
        void onServiceConnected(BluetoothHeadset bluetoothHeadset);

        void onServiceDisconnected();
    }

    /** The headset state broadcast of those versions, its state extra and connected state. */
    private static final String ACTION_STATE_CHANGED = "android.bluetooth.headset.action.STATE_CHANGED";
    private static final String EXTRA_STATE = "android.bluetooth.headset.extra.STATE";
    private static final int STATE_CONNECTED = 2;

    private ServiceListener listener;
    private Context context;
    private volatile BluetoothDevice headset;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStateChanged(intent);
        }
    };

    public BluetoothHeadset(Context context, ServiceListener listener) {
        this.context = context.getApplicationContext();
        // A sticky last state, where the system keeps one, tells of a headset connected before.
        onStateChanged(this.context.registerReceiver(receiver, new IntentFilter(ACTION_STATE_CHANGED)));
        this.listener = listener;
        if (listener != null) {
            listener.onServiceConnected(this);
        }
    }

    private void onStateChanged(Intent intent) {
        if (intent == null) {
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (intent.getIntExtra(EXTRA_STATE, -1) == STATE_CONNECTED) {
            headset = device;
        } else if (device != null && device.equals(headset)) {
            headset = null;
        }
    }

    public void close() {
        if (context != null) {
            context.unregisterReceiver(receiver);
            context = null;
        }
        if (listener != null) {
            listener.onServiceDisconnected();
            listener = null;
        }
    }

    /** True when the device is the connected headset. */
    public boolean isConnected(BluetoothDevice device) {
        return device != null && device.equals(headset);
    }

    /** The connected headset, or null. */
    public BluetoothDevice getCurrentHeadset() {
        return headset;
    }
}
