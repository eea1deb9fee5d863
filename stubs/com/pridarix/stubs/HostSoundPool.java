/*
 * Host part (not app code): Robolectric's SoundPool shadow never reports a finished load. A phone's
 * SoundPool does, from its own thread; this shadow does the same shortly after each load. It also
 * lists the raw resources played by any pool (the app makes a new pool per tone), in order, and
 * keeps until when the app sounds on the music stream (a WAV plays as long as its header says) for
 * AppHost's A2DP stream.
 */
package com.pridarix.stubs;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(SoundPool.class)
public class HostSoundPool extends ShadowSoundPool {

    /** The raw resource ids played by any pool, in order. */
    public static final List<Integer> played = Collections.synchronizedList(new ArrayList<Integer>());
    /** Until when (real time, as the app's own waits for its tones) the app sounds on the music stream. */
    static volatile long musicUntil;
    @RealObject
    private SoundPool pool;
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
            if (ReflectionHelpers.<AudioAttributes>getField(pool, "mAttributes").getVolumeControlStream() == AudioManager.STREAM_MUSIC) {
                byte[] header = new byte[44];
                try (DataInputStream in = new DataInputStream(RuntimeEnvironment.getApplication().getResources().openRawResource(resId))) {
                    in.readFully(header);
                } catch (IOException e) {
                    // not a WAV: no length
                }
                sound(wavMillis(header));
            }
        }
        return super._play(soundID, leftVolume, rightVolume, priority, loop, rate);
    }

    /** A sound of ms on the music stream starts now. */
    static synchronized void sound(long ms) {
        musicUntil = Math.max(musicUntil, System.currentTimeMillis() + ms);
    }

    /** How long a WAV plays, from its 44-byte header: data bytes over bytes per second (0 if none). */
    static int wavMillis(byte[] header) {
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        return h.getInt(0) == 0x46464952 && h.getInt(28) > 0 ? (int) (1000L * h.getInt(40) / h.getInt(28)) : 0; // "RIFF"
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
