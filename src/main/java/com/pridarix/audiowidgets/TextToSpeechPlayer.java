/*
 * Speaks a sink's text through one shared TextToSpeech engine, using the sink's uid as the
 * utterance id. Engine start, done and error events go to the base player's onStart, onTimeout and
 * onError. The constructor blocks on the static lock until the engine's init callback stores its
 * status, and throws if that status is not SUCCESS. From API 15 an UtteranceProgressListener
 * supplies all three events. Older versions report only completion, so play starts an OnStart
 * thread that polls isSpeaking to stand in for the start event. The volatile pendingStart token
 * ties each such thread to one play call; replacing or clearing the token ends the poll without a
 * report.
 */
package com.pridarix.audiowidgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.pridarix.util.JBLog;

import java.io.IOException;
import java.util.HashMap;

/**
 * Simple wrapper for Google's TextToSpeech class.
 */
public class TextToSpeechPlayer extends IAudioWidgetPlayer {

    private static final String TAG = TextToSpeechPlayer.class.getSimpleName();

    private static TextToSpeechPlayer sInstance;

    private static Object lock = new Object();

    /**
     * Returns a single instance.
     * 
     * @throws IOException if the TextToSpeech engine could not be created
     */
    public static TextToSpeechPlayer instance(Context context) throws IOException {

        // Creation happens under the lock, so concurrent first callers share one engine; a
        // throwing constructor leaves sInstance null, so a later call tries again.
        synchronized (lock) {
            if (sInstance == null) {
                sInstance = new TextToSpeechPlayer(context);
                JBLog.w(TAG, "New instance");
            }
        }

        return sInstance;
    }

    /**
     * Releases the current instance.
     */
    public static void release() {

        // Shuts the engine down and clears the singleton; the next instance call creates a new
        // engine.
        synchronized (lock) {
            if (sInstance != null) {
                JBLog.w(TAG, "Shutting down ...");
                sInstance.shutdown();
                sInstance = null;
                JBLog.w(TAG, "Released");
            }
        }
    }

    /**
     * Set by the init callback; the constructor waits until it becomes true.
     */
    private boolean ttsReady;

    private TextToSpeech tts;

    /**
     * Status passed to onInit, or ERROR when the constructor's wait is interrupted.
     */
    private int ttsStatus;

    /**
     * Identifies the utterance whose start OnStart is waiting for. Cleared when that utterance
     * can no longer start.
     */
    private volatile Object pendingStart;

    private TextToSpeech.OnInitListener ttsOnInit = new TextToSpeech.OnInitListener() {
        /*
         * (non-Javadoc)
         * @see android.speech.tts.TextToSpeech.OnInitListener#onInit(int)
         */
        @Override
        public void onInit(int status) {
            // Takes the same static lock the constructor waits on; notifyAll wakes that waiter.
            synchronized (TextToSpeechPlayer.lock) {
                ttsReady = true;
                ttsStatus = status;
                TextToSpeechPlayer.lock.notifyAll();
            }
        }
    };

    /**
     * Private constructor to enforce a single instance.
     * 
     * @throws IOException if the TextToSpeech engine could not be created
     */
    private TextToSpeechPlayer(Context context) throws IOException {

        super(context);

        synchronized (lock) {

            if (tts != null && ttsStatus == TextToSpeech.SUCCESS) {
                return;
            }
            else if (tts == null) {
                // Created while holding the lock; onInit needs that lock, so it cannot record the
                // status until wait releases it.
                tts = new TextToSpeech(context, ttsOnInit);
            }

            // block until the engine reports its init status
            while (!ttsReady) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt abandons the wait and counts as a failed init.
                    ttsStatus = TextToSpeech.ERROR;
                    break;
                }
            }
        }

        // Any status other than SUCCESS frees the engine before throwing, so instance never stores
        // a half-built player.
        if (ttsStatus != TextToSpeech.SUCCESS) {
            shutdown();
            throw new IOException("TextToSpeechPlayer failed to create TextToSpeech engine");
        }

        // API 15 adds UtteranceProgressListener with start and error events; earlier versions get
        // only the completion listener.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            tts.setOnUtteranceProgressListener(new OnProgress());
        }
        else {
            tts.setOnUtteranceCompletedListener(new OnComplete());
        }
    }

    /**
     * Speaks the sink's text and flushes anything queued. The stream is the caller's streamType on
     * a speaker device, and the voice-call stream otherwise.
     */
    @Override
    public void play(int streamType) throws RemoteException {

        /*
         * TTS requires the utterance ID to identify the speech. We reuse the
         * sink's UID here.
         */

        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, sink.getUid());

        if(PridarixDevice.instance().isSpeaker()) {
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                       String.valueOf(streamType));
        }
        else {
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                       String.valueOf(AudioManager.STREAM_VOICE_CALL));
        }

        /*
         * Before API 15 there is no onStart callback. Emulate it here.
         */
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // A fresh token for each call. It must be set before OnStart is built, because OnStart
            // copies it at construction; an earlier polling thread now sees a different token and
            // exits quietly.
            pendingStart = new Object();
            Thread thread = new Thread(new OnStart(sink.getUid()));
            thread.start();
        }

        try {
            // A speak error or an IllegalArgumentException clears the token, so the polling thread
            // stops without reporting a start.
            if (tts.speak(sink.getSpeech(), TextToSpeech.QUEUE_FLUSH, params) == TextToSpeech.ERROR) {
                pendingStart = null;
            }
        }
        catch(IllegalArgumentException e) {
            pendingStart = null;
            JBLog.e(TAG, "Play >>> " + e.getMessage());
        }
    }

    /**
     * Replaces any pending speech with silence of the given milliseconds; clearing the token stops
     * a start poll for the replaced utterance.
     */
    public void playSilence(int streamType, int duration) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.toString(streamType));        
        pendingStart = null;
        tts.playSilence(duration, TextToSpeech.QUEUE_FLUSH, params);
    }

    /**
     * Clears the token before halting the engine, so no start is reported for the stopped speech.
     */
    @Override
    public void stop() {

        if (sink != null) {
            JBLog.w(TAG, "Stopping >>> " + sink.getSpeech());
        }

        pendingStart = null;
        try {
            tts.stop();
        } catch (IllegalArgumentException e) {
            JBLog.e(TAG, "Stop >>> " + e.getMessage());
        }
    }

    /**
     * Clears the token and frees the engine under the lock; the null tts then tells a running poll
     * there is no engine to check.
     */
    private void shutdown() {
        synchronized (lock) {
            pendingStart = null;
            if (tts != null) {
                try {
                    tts.shutdown();
                } catch (IllegalArgumentException e) {
                    JBLog.e(TAG, "Shutdown >>> " + e.getMessage());
                }
                tts = null;
            }
        }
    }

    /**
     * Start detector used before API 15; token is captured when the object is built and is
     * compared against pendingStart on every loop pass.
     */
    private class OnStart implements Runnable {
        private final String uid;
        /**
         * Construction time, used only to log how long speech took to start.
         */
        private long now = System.nanoTime();
        private final Object token = pendingStart;

        OnStart(String uid) {
            this.uid = uid;
        }

        @Override
        public void run() {
            // poll until the engine starts speaking or the utterance can no longer start
            boolean started = false;
            try {
                // Polls every 50 ms. A new play call, stop, playSilence, a speak failure or
                // shutdown changes pendingStart and ends the loop.
                while(token == pendingStart) {
                    // Read once into a local because shutdown can set the field to null between
                    // the check and the isSpeaking call.
                    TextToSpeech engine = tts;
                    if (engine != null && engine.isSpeaking()) {
                        started = true;
                        break;
                    }
                    Thread.sleep(50);
                }
            }
            catch(InterruptedException e) {
                e.printStackTrace();
                // After an interrupt, a start is still reported if this call's token is still
                // current.
                started = token == pendingStart;
            }

            if (!started) {
                return;
            }

            JBLog.e("TextToSpeechPlayer",
                    "onStart latency: " + (System.nanoTime() - now));

            onStart(uid);
        }
    }

    /*
     * This is the callback for API 15 and later.
     */
    @TargetApi(15)
    private class OnProgress extends UtteranceProgressListener {

        /*
         * (non-Javadoc)
         * @see android.speech.tts.UtteranceProgressListener#onDone(java.lang.String)
         */
        @Override
        public void onDone(String uid) {
            JBLog.d(TAG, "UtteranceProgressListener > onDone");
            // Normal completion is reported through onTimeout, as on older versions.
            onTimeout(uid);
        }

        /*
         * (non-Javadoc)
         * @see android.speech.tts.UtteranceProgressListener#onError(java.lang.String)
         */
        @Override
        public void onError(String uid) {
            JBLog.d(TAG, "UtteranceProgressListener > onError");
            // Qualified with the outer instance because an unqualified call would resolve to this
            // listener's own onError.
            TextToSpeechPlayer.this.onError(uid);
        }

        /*
         * (non-Javadoc)
         * @see android.speech.tts.UtteranceProgressListener#onStart(java.lang.String)
         */
        @Override
        public void onStart(String uid) {
            JBLog.d(TAG, "UtteranceProgressListener > onStart");
            // Qualified for the same reason; on API 15 and later the engine sends this event
            // itself, so play starts no polling thread.
            TextToSpeechPlayer.this.onStart(uid);
        }
    }

    /*
     * This is the callback for versions prior to API 15.
     */
    @SuppressWarnings("deprecation")
    private class OnComplete implements TextToSpeech.OnUtteranceCompletedListener {

        /*
         * (non-Javadoc)
         * @see android.speech.tts.TextToSpeech.OnUtteranceCompletedListener#onUtteranceCompleted(java.lang.String)
         */
        @Override
        public void onUtteranceCompleted(String uid) {
            JBLog.d(TAG, "OnUtteranceCompletedListener > onUtteranceCompleted");
            // Completion before API 15, handled the same way as onDone.
            onTimeout(uid);
        }
    }
}
