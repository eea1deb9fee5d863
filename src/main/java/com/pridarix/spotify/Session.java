/*
 * Owns the native session and connects its callbacks to the app. Loading the class loads both
 * native libraries. The constructor creates the session and starts a player thread and a second
 * worker thread. Native events arrive through the public on* methods and are passed to the
 * listener. Audio frames go from onMusicDelivery to a Sample queued on the player thread, which
 * writes them to SpotifyPlayer. Two volatile flags are shared across these threads: one tells
 * delivery to refuse frames while a write runs, and one tells the next Sample to start playback.
 */
package com.pridarix.spotify;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.pridarix.util.JBLog;

public class Session
{
    private final static String TAG = Session.class.getSimpleName();

    /**
     * Runs before any native method of this class can be called.
     */
    static
    {
        System.loadLibrary("spotify");
        System.loadLibrary("jnispotify");
    }

    public interface SpotifyListener
            extends Image.ImageLoaderListener
    {
        public void onEndOfTrack();
        public void onPlaybackStopped();

        public void onLoggedIn(int error);
        public void onLoggedOut();

        public void onConnectionError(int reason);
        public void onStreamingError(int error);

        public void onContainerLoaded(PlaylistContainer pc);
        public void onPlaylistUpdated(Playlist pl);
    }

    /**
     * The player thread runs every audio write in order; the Handlers below are bound to the
     * loopers of these threads.
     */
    private final HandlerThread playerThread = new HandlerThread("jnispotify_player");
    private final HandlerThread spotifyThread = new HandlerThread("jnispotify_thread");
    private final Handler playerHandler;
    protected final Handler spotifyHandler;

    /**
     * Set by Sample on the player thread and read by onMusicDelivery on the delivering thread;
     * volatile makes each write visible to the other thread.
     */
    private volatile boolean isWriting;
    /**
     * Set by playerPlay and reset by the first Sample that acts on it.
     */
    private volatile boolean shouldPlay;

    private final SpotifyListener listener;
    /**
     * Built lazily after login and cleared on logout and release.
     */
    private PlaylistContainer container;
    private SpotifyPlayer audioStream = new SpotifyPlayer();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Becomes 0 after release().
     */
    protected int native_ptr;

    public Session(final Config cfg, SpotifyListener listener)
    {
        native_ptr = create(cfg);

        // Throws before any thread is started, so a failed session owns no threads.
        if (native_ptr == 0)
            throw new RuntimeException("Failed to create Spotify session");

        playerThread.start();
        playerHandler = new Handler(playerThread.getLooper());

        spotifyThread.start();
        spotifyHandler = new Handler(spotifyThread.getLooper());

        this.listener = listener;
    }

    /**
     * Pending main-thread posts are dropped so that no processEvents call runs with the zeroed
     * pointer. The audio release is queued on the player thread, so it runs there after any queued
     * samples, and that thread then quits itself.
     */
    public void release()
    {
        release(native_ptr);
        container = null;
        native_ptr = 0;
        mainHandler.removeCallbacksAndMessages(null);
        playerHandler.post(new Runnable() {
            @Override
            public void run() {
                audioStream.release();
                playerThread.quit();
            }
        });
        spotifyThread.quit();
    }

    public int processEvents()
    {
        return processEvents(native_ptr);
    }

    public void login(String username, String password)
    {
        login(native_ptr, username, password);
    }

    public void logout()
    {
        logout(native_ptr);
    }

    public int getConnectionState()
    {
        return getConnectionState(native_ptr);
    }

    public int playerLoad(Track track)
    {
        return playerLoad(native_ptr, track.native_ptr);
    }

    public void playerUnload(Track track)
    {
        playerUnload(native_ptr, track.native_ptr);
    }

    public void playerSeek(int offset)
    {
        playerSeek(native_ptr, offset);
    }

    /**
     * playerPlay(true) makes the next written sample start the AudioTrack; false clears the flag
     * but does not pause audio already playing.
     */
    public void playerPlay(boolean play)
    {
        playerPlay(native_ptr, play);
        shouldPlay = play;
    }

    public boolean hasPlaylist(Playlist pl)
    {
        return (null == container) ? false : container.hasPlaylist(pl, true);
    }

    public int playerPreFetch(Track track)
    {
        return playerPreFetch(native_ptr, track.native_ptr);
    }

    /**
     * A zero native pointer leaves the field null, so the next call tries again.
     */
    private PlaylistContainer getPlaylistContainer()
    {
        PlaylistContainer _container = null;

        if (null != container)
            _container = container;
        else
        {
            int pc_ptr = getPlaylistContainer(native_ptr);

            _container = 0 == pc_ptr ? null : new PlaylistContainer(pc_ptr, this);

            container = _container;
        }

        return _container;
    }

    public void setPreferredBitrate(int bitrate)
    {
        setPreferredBitrate(native_ptr, bitrate);
    }

    public void onLoggedIn(int error)
    {
        JBLog.d(TAG, "onLoggedIn - error[%d]", error);

        // Built before the listener is told, so the container is in its cache by then.
        if (error == 0)
            getPlaylistContainer();

        if (null != listener)
            listener.onLoggedIn(error);
    }

    public void onLoggedOut()
    {
        JBLog.d(TAG, "onLoggedOut");

        // After this, hasPlaylist returns false until a new login builds the container again.
        container = null;

        if (null != listener)
            listener.onLoggedOut();
    }

    public void onMetadataUpdated()
    {
        JBLog.d(TAG, "onMetadataUpdated");
    }

    public void onConnectionError(int error)
    {
        JBLog.e(TAG, "onConnectionError [%d]", error);

        if (null != listener)
            listener.onConnectionError(error);
    }

    public void onUserMessage(String message)
    {
        JBLog.d(TAG, "onUserMessage [%s]", message);
    }

    /**
     * Native processing is moved onto the main looper instead of running on the calling thread.
     */
    public void onNotifyMainThread()
    {
        JBLog.e(TAG, "onNotifyMainThread");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                processEvents();
            }
        });
    }

    /**
     * Returns the number of frames accepted: 0 while a Sample is writing, otherwise all of them,
     * with the frames array passed to the Sample by reference. For example, 2048 frames delivered
     * while idle return 2048 and queue one Sample. The sample type is not used.
     */
    public int onMusicDelivery(int sampleType, int sampleRate, int channels, byte[] frames, int numFrames)
    {
        if (isWriting)
            numFrames = 0;
        else {
            playerHandler.post(new Sample(sampleRate, channels, frames));
        }

        return numFrames;
    }

    private class Sample implements Runnable
    {
        int rate;
        int channels;
        byte[] frames;

        Sample(int sampleRate, int channels, byte[] frames)
        {
            this.rate = sampleRate;
            this.channels = channels;
            this.frames = frames;
        }

        @Override
        public void run()
        {
            // Stays true for the whole write, which in streaming mode can block until the
            // AudioTrack has room.
            isWriting = true;

            // Rebuilds the track only when the rate or channel count changes.
            audioStream.createAudioTrack(rate, channels);

            if (shouldPlay)
            {
                shouldPlay = false;
                audioStream.play();
            }

            audioStream.write(frames);

            // Drops the buffer reference once written.
            frames = null;
            isWriting = false;
        }
    }

    private native int create(Config cfg);

    private native void release(int native_ptr);

    private native int processEvents(int native_ptr);

    private native void login(int native_ptr, String user_name, String password);

    private native void logout(int native_ptr);

    private native int getConnectionState(int native_ptr);

    private native int playerLoad(int native_ptr, int track_ptr);

    private native void playerUnload(int native_ptr, int track_ptr);

    private native void playerSeek(int native_ptr, int offset);

    private native void playerPlay(int native_ptr, boolean play);

    private native int playerPreFetch(int native_ptr, int track_ptr);

    private native int getPlaylistContainer(int native_ptr);

    private native void setPreferredBitrate(int native_ptr, int bitrate);

    public void onPlayTokenLost()
    {
        JBLog.w(TAG, "onPlayTokenLost");

        // A lost play token is reported to the listener as playback stopped.
        if (null != listener)
            listener.onPlaybackStopped();
    }

    public void onLogMessage(String message)
    {
        JBLog.d(TAG, "onLogMessage [%s]", message);
    }

    public void onEndOfTrack()
    {
        JBLog.d(TAG, "onEndOfTrack");

        if (null != listener)
            listener.onEndOfTrack();
    }

    public void onStreamingError(int error)
    {
        JBLog.e(TAG, "onStreamingError");

        if (null != listener)
            listener.onStreamingError(error);
    }

    public void onUserInfoUpdated()
    {
        JBLog.d(TAG, "onUserInfoUpdated");
    }

    public void onStartPlayback()
    {
        JBLog.d(TAG, "onStartPlayback");
    }

    public void onStopPlayback()
    {
        JBLog.d(TAG, "onStopPlayback");
    }

    public SpotifyPlayer getAudioStream()
    {
        return audioStream;
    }

    public void lowerVolume()
    {
        audioStream.lowerVolume();
    }

    public void restoreVolume()
    {
        audioStream.restoreVolume();
    }
}
