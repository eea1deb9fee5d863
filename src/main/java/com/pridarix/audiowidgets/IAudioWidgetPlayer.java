/*
 * Base class for players that report playback start, error and timeout to the shared
 * AudioWidgetSink, dropping any report with a null uid. Start and error go to the sink at once. A
 * timeout instead starts a thread that plays a silent clip, waits for the active widget's timeout
 * in milliseconds, stops the clip, and only then notifies the sink.
 */
package com.pridarix.audiowidgets;

import android.content.Context;
import android.media.AudioManager;

import com.pridarix.companion.R;
import com.pridarix.util.JBLog;

/**
 * Base class for audio widget players.
 */
abstract class IAudioWidgetPlayer {
    /**
     * One sink is shared by every player instance, because it comes from the process-wide
     * singleton.
     */
    protected static AudioWidgetSink sink = AudioWidgetSink.instance();

    protected final Context context;

    IAudioWidgetPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public abstract void play(int id) throws Exception;
    public abstract void stop();

    /**
     * A timeout runs on a new thread because OnTimeout sleeps for the whole timeout.
     */
    protected void onTimeout(String uid) {
        if (sink != null && uid != null) {
            Thread t = new Thread(new OnTimeout(uid));
            t.start();
        }
    }

    protected void onError(String uid) {
        if (sink != null && uid != null) {
            sink.onError(uid);
        }
    }

    protected void onStart(String uid) {
        if (sink != null && uid != null) {
            sink.onStart(uid);
        }
    }

    private class OnTimeout implements Runnable {

        private final String uid;

        OnTimeout(String uid) {
            this.uid = uid;
        }

        @Override
        public void run() {
            if (sink != null) {
                int timeout = sink.getTimeout();
                if (timeout > 0) {
                    // Play silence for the duration of the timeout
                    AudioWidgetPlayer p;
                    // A timeout above 2500 ms picks the blank_5 resource, and anything else picks
                    // blank_2half. For example, 4000 selects blank_5 and 2000 selects blank_2half.
                    if (timeout > 2500) {
                        p = AudioWidgetPlayer.playResource(context, R.raw.blank_5, AudioManager.STREAM_MUSIC);
                    } else {
                        p = AudioWidgetPlayer.playResource(context, R.raw.blank_2half, AudioManager.STREAM_MUSIC);
                    }
                    try {
                        JBLog.e("Pridarix", "Sleeping for: " + sink.getTimeout());
                        // The timeout is read again here, so it follows the active widget if that
                        // widget changed since the check above.
                        Thread.sleep(sink.getTimeout());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    p.stop();
                }
                if (sink != null && uid != null) {
                    // The sink acts on this only if uid is still the active uid.
                    sink.onTimeout(uid);
                }
            }
        }
    }
}
