/*
 * Host part (not app code): Robolectric's SoundPool shadow never reports a finished load. A phone's
 * SoundPool does, from its own thread; this shadow does the same shortly after each load. It also
 * records, across pools, the raw resources played (pools come and go with each sample).
 */
package com.pridarix.stubs;

import android.content.Context;
import android.media.SoundPool;
import android.util.SparseIntArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(SoundPool.class)
public class HostSoundPool extends ShadowSoundPool {

    /** Every raw resource id played by any pool, in order. */
    public static final List<Integer> played = Collections.synchronizedList(new ArrayList<Integer>());
    private final SparseIntArray resources = new SparseIntArray();

    @Override
    @Implementation
    protected int load(Context context, final int resId, int priority) {
        int id = super.load(context, resId, priority);
        resources.put(id, resId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                pause(20);
                notifyResourceLoaded(resId, true);
            }
        }, "host-soundpool").start();
        return id;
    }

    @Override
    @Implementation(minSdk = 34)
    protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate,
            int playerIId) {
        played.add(resources.get(soundID));
        return super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
