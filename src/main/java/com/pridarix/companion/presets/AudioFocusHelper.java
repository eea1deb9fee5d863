/*
 * Wraps audio-focus requests for the music stream and records whether focus is currently held and
 * why playback last paused. requestFocus and abandonFocus change the same fields that the
 * focus-change callback updates, because the helper registers itself as that callback. Each focus
 * change is first applied to that state and then forwarded to the optional listener given at
 * construction.
 */
package com.pridarix.companion.presets;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

import com.pridarix.util.JBLog;

public class AudioFocusHelper implements OnAudioFocusChangeListener {
    public enum PlaybackState{
        None,
        Playing,
        Paused
    }

    /**
     * Records why playback last stopped: a successful request or a regained focus sets
     * UserRequest, and every loss sets FocusLoss.
     */
    enum PauseReason{
        UserRequest,  // paused by user request
            FocusLoss,  // paused because of audio focus loss
    }

    int audioFocus = -1;
    PlaybackState playbackState = PlaybackState.None;
    boolean wasPlayingWhenTransientLoss = false;
    AudioManager am;
    OnAudioFocusChangeListener listener;
    /**
     * The listener may be null; the callback checks for that before forwarding to it.
     */
    public AudioFocusHelper(Context ctx, OnAudioFocusChangeListener listener){
        am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    boolean audioFocusGranted;

    PauseReason pauseReason = PauseReason.UserRequest;  // why we last paused
    /**
     * Passes this object as the callback, so every later focus change arrives at
     * onAudioFocusChange. If the request is refused, it returns false and leaves every field
     * unchanged.
     */
    public boolean requestFocus(){
        boolean success = false;
        int res = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == res){
            success = true;
            audioFocusGranted = true;
            pauseReason = PauseReason.UserRequest;
        }
        return success;
    }

    /**
     * audioFocusGranted is cleared only if the manager reports success.
     */
    public boolean abandonFocus(){
        boolean success = false;
        int res = am.abandonAudioFocus(this);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == res){
            success = true;
            audioFocusGranted = false;
        }
        return success;
    }

    /**
     * Starts as a loss, so focus reads as not held before the first callback arrives. It is
     * written last in the callback, so while the listener runs it still holds the previous change.
     */
    int lastKnownAudioFocusState = AudioManager.AUDIOFOCUS_LOSS;
    @Override
    public void onAudioFocusChange(int focusChange) {
        JBLog.i("AudioFocusHelper", "onAudioFocusChange > " + focusChange);
        switch(focusChange){
        case AudioManager.AUDIOFOCUS_GAIN:
            audioFocusGranted = true;
            pauseReason = PauseReason.UserRequest;
            break;

        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            audioFocusGranted = false;
            pauseReason = PauseReason.FocusLoss;
            break;

        // Ducking is recorded just like a transient loss; the helper does not lower any volume
        // itself.
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            audioFocusGranted = false;
            pauseReason = PauseReason.FocusLoss;
            break;

        case AudioManager.AUDIOFOCUS_LOSS:
            // A permanent loss also abandons focus, which removes this callback from the manager.
            this.abandonFocus();
            audioFocusGranted = false;
            pauseReason = PauseReason.FocusLoss;
            break;
        }
        // Forwarded for every value, including ones the switch above does not match.
        if(listener != null){
            listener.onAudioFocusChange(focusChange);
        }
        lastKnownAudioFocusState = focusChange;
    }
}
