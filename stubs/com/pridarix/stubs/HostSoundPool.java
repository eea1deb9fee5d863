/*
 * Host part (not app code): Robolectric's SoundPool shadow never reports a finished load. A phone's
 * SoundPool does, from its own thread; this shadow does the same shortly after each load.
 */
package com.pridarix.stubs;

import android.content.Context;
import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class HostSoundPool extends ShadowSoundPool {

    @Override
    @Implementation
    protected int load(Context context, final int resId, int priority) {
        int id = super.load(context, resId, priority);
        new Thread(new Runnable() {
            @Override
            public void run() {
                pause(20);
                notifyResourceLoaded(resId, true);
            }
        }, "host-soundpool").start();
        return id;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
