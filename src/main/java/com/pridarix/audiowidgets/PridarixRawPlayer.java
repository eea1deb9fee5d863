package com.pridarix.audiowidgets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * 
 * PridarixRawPlayer is an AudioPlayer that plays audio through an AudioTrackPlayer.
 *
 */
class PridarixRawPlayer extends PridarixAudioPlayer implements AudioTrackPlayer.OnTrackUpdateListener {

	private static final String TAG = "Pridarix";

	/**
	 * Null after release(). Every use checks it.
	 */
	private AudioTrackPlayer player;
	/**
	 * Set by stop(), so a stopped or released player sends no completion or error callback to its
	 * owner.
	 */
	private boolean stopped = false;
	
	/**
	 * Create from resource identifier
	 * @param context A Context object
	 * @param resID The resource id
	 * @param streamType The stream type for Android
	 * @return A new player, or null on error
	 */
	public static PridarixAudioPlayer create(Context context, int resID, int streamType) {
		return createFromResource(context, resID, streamType);
	}
	
	/**
	 * Create from resouce URI
	 * @param context A Context object
	 * @param uri The URI
	 * @param streamType The stream type for Android
	 * @return A new player, or null on error
	 */
	public static PridarixAudioPlayer create(Context context, Uri uri, int streamType) {
		return createFromUri(context, uri, streamType);
	}
	
    private void init(AssetFileDescriptor afd, int streamType) throws IOException
    {
        player = new AudioTrackPlayer(afd, streamType, this);
    }

    private static void closeQuietly(AssetFileDescriptor afd) {
        if (afd == null) return;
        try { afd.close(); } catch (IOException e) { e.printStackTrace(); }
    }

	/**
	 * Create from resouce URI
	 * @param context A Context object
	 * @param uri The URI
	 * @return A new player, or null on error
	 */
	public static PridarixRawPlayer createFromUri(Context context, Uri uri, int streamType) {
		// Any failure opening the descriptor or building the track player is logged and yields
		// null, so callers must check the result.
		Log.d(TAG, "PridarixRawPlayer >>> create() uri=" + uri);
		PridarixRawPlayer player = new PridarixRawPlayer();
		AssetFileDescriptor afd = null;
		try {
	        afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
	        player.init(afd, streamType);
        } catch (Exception e) {
        	e.printStackTrace();
        	closeQuietly(afd);
        	player = null;
        }
        return player;
	}

	/**
	 * Create from resource identifier
	 * @param context A Context object
	 * @param resID A resource id
	 * @return A new player, or null on error
	 */
	public static PridarixRawPlayer createFromResource(Context context, int resID, int streamType) {
		Log.d(TAG, "PridarixRawPlayer >>> create() resID=" + Integer.toHexString(resID));
		PridarixRawPlayer player = new PridarixRawPlayer();
		AssetFileDescriptor afd = null;
		try {
	        afd = context.getResources().openRawResourceFd(resID);
	        player.init(afd, streamType);
        } catch (Exception e) {
        	e.printStackTrace();
        	closeQuietly(afd);
        	player = null;
        }
        return player;
	}

    @Override
    void start() {
		Log.d(TAG, "PridarixRawPlayer >>> start()");
		// Cleared so callbacks from this run are delivered again after an earlier stop().
		stopped = false;
		if(player != null) {
			player.start();
		}
	}

    @Override
    void stop() {
		Log.d(TAG, "PridarixRawPlayer >>> stop()");
		stopped = true;
		if(player != null) {
			player.stop();
		}
	}

    @Override
    void release() {
		Log.d(TAG, "PridarixRawPlayer >>> release()");
		// Stops first so the release produces no owner callbacks.
		stop();
		if(player != null) {
			player.release();
		}
		player = null;
	}

	/**
	 * Called by the AudioTrackPlayer when playback completes
	 */
	@Override
	public void onCompletion() {
		if (myCompletionListener != null && !stopped) {
			myCompletionListener.onCompletion(this);
		}
	}

	/**
	 * Called by the AudioTrackPlayer when playback fails
	 */
	@Override
	public boolean onError() {
		if (myErrorListener != null && !stopped) {
			myErrorListener.onError(this);
		}
		// Always reports the error as handled, whether or not a listener was told.
		return true;
	}
}
