/*
 * Host part (not app code): Robolectric's TextToSpeech shadow never initialises and never reports
 * an utterance. A phone's engine does both from its own thread; this shadow does the same, and
 * records what was spoken. An utterance sounds for 20 ms on its stream (music unless the app asks
 * for another).
 */
package com.pridarix.stubs;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(TextToSpeech.class)
public class HostTextToSpeech extends ShadowTextToSpeech {

    /** Every text spoken by any engine, in order. */
    public static final List<String> spoken = Collections.synchronizedList(new ArrayList<String>());

    @Override
    @Implementation
    protected void __constructor__(Context context, final TextToSpeech.OnInitListener listener,
            String engine, String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HostSoundPool.pause(20);
                listener.onInit(TextToSpeech.SUCCESS);
            }
        }, "host-tts-init").start();
    }

    // The older speak(String, int, HashMap) runs the framework's own code, which comes here.
    @Override
    @Implementation
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        super.speak(text, queueMode, params, utteranceId);
        utter(text.toString(), utteranceId, params == null ? AudioManager.STREAM_MUSIC
                : params.getInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC));
        return TextToSpeech.SUCCESS;
    }

    private void utter(String text, final String uid, final int stream) {
        spoken.add(text);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HostSoundPool.pause(20);
                if (stream == AudioManager.STREAM_MUSIC) {
                    HostSoundPool.sound(20);
                }
                UtteranceProgressListener l = getUtteranceProgressListener();
                if (l != null) {
                    l.onStart(uid);
                    HostSoundPool.pause(20);
                    l.onDone(uid);
                }
            }
        }, "host-tts-speak").start();
    }
}
