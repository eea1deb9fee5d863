/*
 * Plays short sound resources through one shared SoundPool and tells a listener when each playback
 * should have ended. load blocks the caller until the pool's load callback marks the sample ready.
 * It also parses the resource's WAV header to get the playing time in milliseconds. play starts
 * the sample and posts its Sample object to a background handler thread, so the listener's
 * onCompletion runs a fixed margin after that time. The listeners map, keyed by sample id, is
 * shared by load, play, stop and onLoadComplete; stopping the last sample releases the whole
 * singleton, so instance must be called again before the next load.
 */
package com.pridarix.audiowidgets;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple wrapper for Google's SoundPool class.
 */
public class SoundPoolPlayer implements SoundPool.OnLoadCompleteListener {
    
    private static final String TAG = SoundPoolPlayer.class.getSimpleName();
    
    /**
     * Maximum number of streams the pool may play at the same time.
     */
    private static final int NUMBER_OF_CHANNELS = 20;

    /**
     * Monitor shared by load and onLoadComplete: load waits on it and the load callback notifies
     * it.
     */
    private static Object lock = new Object();
    
    private static SoundPoolPlayer sInstance = null;
    
    public interface OnUpdateListener {
        void onCompletion();
        boolean onError();
    }
    
    /**
     * Per-sample state, and also the Runnable posted by play, so removing it from the handler
     * cancels the pending completion callback.
     */
    private class Sample implements Runnable {
        /**
         * Set only by onLoadComplete, and only when the pool reports status 0 for this sample id.
         */
        boolean ready = false;
        int sample_id;
        int stream_id;
        long duration;
        /**
         * Replaced on each play call, so only the latest caller hears about completion.
         */
        OnUpdateListener listener;
        
        @Override
        public void run() {
            if (listener != null) {
                listener.onCompletion();
            }
        }
    }
    
    private SoundPool soundPool;

    private Handler handler;

    /**
     * Loaded samples keyed by pool sample id; an entry lives from load until stop, a failed load,
     * or releaseAll.
     */
    private Map<Integer,Sample> listeners;

    /**
     * Builds the shared player on the first call; later calls return it unchanged and ignore
     * streamType until release clears it.
     */
    static SoundPoolPlayer instance(int streamType) {
        if (sInstance == null) {
            sInstance = new SoundPoolPlayer(streamType);
        }

        return sInstance;
    }
    
    /**
     * Stops and unloads every sample, frees the pool, and quits the handler thread's looper;
     * clearing sInstance makes the next instance call build a fresh player.
     */
    static void release() {
        if (sInstance != null) {
            sInstance.releaseAll();
            sInstance.soundPool.release();
            sInstance.soundPool = null;
            sInstance.handler.getLooper().quit();
            sInstance.handler = null;
            sInstance = null;
        }
    }
    
    private SoundPoolPlayer(int streamType) {

        listeners = new ConcurrentHashMap<Integer,Sample>();

        // Dedicated thread whose looper runs the delayed completion callbacks posted by play.
        HandlerThread thread = new HandlerThread("soundpool_thread");
        thread.start();

        handler = new Handler(thread.getLooper());

        soundPool = new SoundPool(NUMBER_OF_CHANNELS, streamType, 0);
        soundPool.setOnLoadCompleteListener(this);
    }
    
    /**
     * Returns the pool's sample id, blocking up to four seconds for the load callback. The
     * resource is opened a second time to read its WAV header; if the header fails to parse, the
     * exception leaves before the sample is added to the map.
     */
    int load(Context context, int res_id) throws Exception {
        synchronized (lock) {
            
            int sample_id = soundPool.load(context, res_id, 1);
            Sample s = new Sample();
            s.sample_id = sample_id;

            InputStream inputStream = context.getResources().openRawResource(res_id);
            WaveHeader header;
            try {
                header = new WaveHeader(inputStream);
            } finally {
                inputStream.close();
            }
            // Milliseconds equal data bytes divided by bytes per second; for example, 88200 data
            // bytes at 44100 bytes/s gives 2.0 s, so the result is 2000.
            s.duration = (long)(1000 * (((float)header.getSubchunk2Size() / (float)header.getByteRate())));

            // Registered before waiting so that onLoadComplete can find the entry and set ready.
            listeners.put(sample_id, s);

            // wait at most 4 seconds for the load to complete
            long deadline = System.currentTimeMillis() + 4000;
            while (!s.ready) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    break;
                }
                try {
                    // The wait releases lock so onLoadComplete can enter. The loop rechecks ready
                    // because the wait can also end by timeout, by interrupt, or by a notify for
                    // another sample.
                    lock.wait(remaining);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            // Reached on timeout or when the pool reported a non-zero load status.
            if (!s.ready) {
                listeners.remove(sample_id);
                soundPool.unload(sample_id);
                throw new RuntimeException("SoundPool sample failed to load");
            }
            
            return sample_id;
        }
    }

    /**
     * Does nothing for an id that is not loaded. Plays at full volume on both channels, priority
     * 1, no loop and normal rate; with a 2000 ms duration the listener is called about 2250 ms
     * after the start.
     */
    void play(int sample_id, OnUpdateListener listener) {
        Sample s = listeners.get(sample_id);
        if (s != null) {
            s.listener = listener;
            // The stream id is kept so stop can halt this playback.
            s.stream_id = soundPool.play(sample_id, 1, 1, 1, 0, 1);

            // report completion a little after the sample's duration
            handler.postDelayed(s, s.duration + 250);
        }
    }

    /**
     * Cancels the pending completion callback, stops the stream and unloads the sample; once no
     * samples remain, it releases the shared player.
     */
    synchronized void stop(int sample_id) {

        Sample s = listeners.get(sample_id);
        if (s != null) {
            handler.removeCallbacks(s);
            soundPool.stop(s.stream_id);
            soundPool.unload(sample_id);
            listeners.remove(sample_id);
        }
        
        if (listeners.size() == 0) {
            release();
        }
    }
    
    /**
     * Stops and unloads every registered sample and empties the map; release calls this before
     * freeing the pool.
     */
    void releaseAll() {
        
        for (Map.Entry<Integer,Sample> entry : listeners.entrySet()) {
            Sample s = entry.getValue();
            if (s != null) {
                soundPool.stop(s.stream_id);
                soundPool.unload(s.sample_id);
            }
        }
        
        listeners.clear();
    }
    
    
    /**
     * Marks the matching sample ready only on status 0, but notifies a waiter in every case so
     * load can recheck.
     */
    @Override
    public void onLoadComplete(SoundPool soundPool, int sample_id, int status) {
        synchronized (lock) {
            Sample s = listeners.get(sample_id);
            if (s != null) {
                if (status == 0) {
                    s.ready = true;
                }
            }
            lock.notify();
        }
    }

}
