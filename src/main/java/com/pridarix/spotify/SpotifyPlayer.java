/*
 * Wraps one streaming 16-bit PCM AudioTrack for Session's player thread. createAudioTrack builds
 * the track again only when the sample rate or channel layout changes, releasing the old one
 * first. write() pushes the PCM bytes. play, pause and stop check the track's state first and
 * return whether they acted. createAudioTrack and release synchronize on the player.
 */
package com.pridarix.spotify;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.pridarix.util.JBLog;

public class SpotifyPlayer
        implements AudioTrack.OnPlaybackPositionUpdateListener
{
    private static final String TAG = SpotifyPlayer.class.getSimpleName();

    /**
     * Both start at 0, so the first call with a nonzero rate builds a track.
     */
    private int sampleRateInHz;
    private int channelConfig;
    private int bufferSize;
    private AudioTrack track;

    synchronized public void createAudioTrack(int sampleRate, int channels)
    {
        // Any channel count other than 2 is treated as mono.
        int channelConfig = (channels == 2) ?
                AudioFormat.CHANNEL_OUT_STEREO :
                AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        if (sampleRateInHz != sampleRate ||
            this.channelConfig != channelConfig)
        {
            sampleRateInHz = sampleRate;
            this.channelConfig = channelConfig;

            release();

            // Twice the platform minimum; for example, a minimum of 4096 bytes gives an 8192-byte
            // buffer.
            bufferSize = 2 * AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            track = new AudioTrack(AudioManager.STREAM_MUSIC,
                                   sampleRate,
                                   channelConfig,
                                   audioFormat,
                                   bufferSize,
                                   AudioTrack.MODE_STREAM);
            track.setPlaybackPositionUpdateListener(this);
        }
    }

    /**
     * stop() runs only on an initialised track that is not already stopped, and a failure there is
     * logged so that release() still follows.
     */
    synchronized void release()
    {
        if (track != null)
        {
            if (track.getState() != AudioTrack.STATE_UNINITIALIZED &&
                track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
            {
                try {
                    track.stop(); // need to stop it first
                } catch (IllegalStateException e) {
                    JBLog.e(TAG, "IllegalStateException: " + e.getMessage());
                }
            }
            track.release();
            track = null;
        }
    }

    /**
     * Returns 0 when there is no usable track; this differs from the AudioTrack play-state
     * constants.
     */
    public int getPlayState()
    {
        int state = 0;

        if (track == null)
        {
            JBLog.e(TAG, "Track is null");
        }
        else if (track.getState() != AudioTrack.STATE_INITIALIZED)
        {
            JBLog.e(TAG, "Track not initialized");
        }
        else
        {
            state = track.getPlayState();
        }

        return state;
    }

    public boolean play()
    {
        boolean played = false;

        if (track == null)
        {
            JBLog.e(TAG, "Track is null");
        }
        else if (track.getState() != AudioTrack.STATE_INITIALIZED)
        {
            JBLog.e(TAG, "Track not initialized");
        }
        else if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
        {
            JBLog.e(TAG, "Track is already playing");
        }
        else
        {
            try {
                track.play();
                played = true;
            } catch (IllegalStateException e) {
                JBLog.e(TAG, "IllegalStateException: " + e.getMessage());
            }
        }

        return played;
    }

    /**
     * Uses pause and flush instead of AudioTrack.stop, which drops the buffered audio and keeps
     * the track ready to play again. The play state is then paused rather than stopped, so a
     * second call flushes again.
     */
    public boolean stop()
    {
        boolean stopped = false;

        if (track == null)
        {
            JBLog.e(TAG, "Track is null");
        }
        else if (track.getState() != AudioTrack.STATE_INITIALIZED)
        {
            JBLog.e(TAG, "Track not initialized");
        }
        else if (track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)
        {
            JBLog.e(TAG, "Track is already stopped");
        }
        else
        {
            try {
                track.pause();
                track.flush();
                stopped = true;
            } catch (IllegalStateException e) {
                JBLog.e(TAG, "IllegalStateException: " + e.getMessage());
            }
        }

        return stopped;
    }

    /**
     * Unlike stop(), this keeps the buffered audio.
     */
    public boolean pause()
    {
        boolean paused = false;

        if (track == null)
        {
            JBLog.e(TAG, "Track is null");
        }
        else if (track.getState() != AudioTrack.STATE_INITIALIZED)
        {
            JBLog.e(TAG, "Track not initialized");
        }
        else if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
        {
            JBLog.e(TAG, "Track is not playing");
        }
        else
        {
            try {
                track.pause();
                paused = true;
            } catch (IllegalStateException e) {
                JBLog.e(TAG, "IllegalStateException: " + e.getMessage());
            }
        }

        return paused;
    }

    /**
     * Needs a track; Session builds one with createAudioTrack in the same Sample before each
     * write.
     */
    public void write(byte[] data)
    {
        track.write(data, 0, data.length);
    }

    //for the AudioTrack
    @Override
    public void onMarkerReached(AudioTrack track) {
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
    }

    /**
     * Halves both channels; restoreVolume sets full gain. A track rebuilt after a format change
     * starts at the default volume.
     */
    public void lowerVolume()
    {
        if (null != track)
            track.setStereoVolume(0.5f, 0.5f);
    }

    public void restoreVolume()
    {
        if (null != track)
            track.setStereoVolume(1.0f, 1.0f);
    }

}
