/*
 * Host part (not app code): a phone always has the Bluetooth HEADSET profile, and the app asks for
 * it while the Application starts, before a run can set Robolectric's adapter up. This shadow hands
 * out the phone's HEADSET proxy whenever the app asks; speakers connect to it later.
 */
package com.pridarix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@Implements(BluetoothAdapter.class)
public class HostBluetoothAdapter extends ShadowBluetoothAdapter {

    @Override
    @Implementation
    protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        if (profile == BluetoothProfile.HEADSET) {
            headset();
        }
        return super.getProfileProxy(context, listener, profile);
    }

    /** The phone's HEADSET profile proxy, made on first use. */
    public static BluetoothHeadset headset() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        Map<Integer, BluetoothProfile> proxies = ReflectionHelpers.getField(adapter, "profileProxies");
        BluetoothHeadset headset = (BluetoothHeadset) proxies.get(BluetoothProfile.HEADSET);
        if (headset == null) {
            headset = Shadow.newInstanceOf(BluetoothHeadset.class);
            adapter.setProfileProxy(BluetoothProfile.HEADSET, headset);
        }
        return headset;
    }
}
