/*
 * Host part (not app code): Robolectric's SoundPool shadow never reports a finished load. A phone's
 * SoundPool does, from its own thread; this shadow does the same shortly after each load. It also
 * lists the raw resources played by any pool (the app makes a new pool per tone), in order.
 */
package com.pridarix.stubs;

import android.content.Context;
import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(SoundPool.class)
public class HostSoundPool extends ShadowSoundPool {

    /** The raw resource ids played by any pool, in order. */
    public static final List<Integer> played = Collections.synchronizedList(new ArrayList<Integer>());
    private final Map<Integer, Integer> resources = new ConcurrentHashMap<Integer, Integer>();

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

    // Reached through the SDK's play entry point (ShadowSoundPool's _play overloads end here).
    @Override
    protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        Integer resId = resources.get(soundID);
        if (resId != null) {
            played.add(resId);
        }
        return super._play(soundID, leftVolume, rightVolume, priority, loop, rate);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
