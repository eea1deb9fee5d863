/*
 * Test-only shadow of BluetoothDevice (registered in robolectric.properties): Robolectric does not
 * shadow createInsecureRfcommSocketToServiceRecord, which Bluetooth.connectSocket calls. Here it
 * hands out a fresh socket wired to the installed FakeSpeaker.
 */
package com.pridarix.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowSpeakerDevice extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        FakeSpeaker speaker = FakeSpeaker.current;
        if (speaker == null) {
            throw new IOException("No speaker installed");
        }
        if (speaker.refusingSpp) {
            throw new IOException("Service discovery failed");
        }
        return speaker.newSocket();
    }
}
