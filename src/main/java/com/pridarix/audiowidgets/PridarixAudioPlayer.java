package com.pridarix.audiowidgets;

import android.content.Context;
import android.net.Uri;

/**
 * Base class for the audio players, decoupling their users from Android's
 * MediaPlayer so that other audio sources can be supported.
 */
abstract class PridarixAudioPlayer {

	/**
	 * Interface definition for a callback to be invoked when the end of the
	 * media source has been reached
	 */
	public interface OnCompletionListener {
		/** 
		 * Called when the end of a media source has been reached during playback
		 * @param player The player that has reached the end of the file
		 */
		void onCompletion(PridarixAudioPlayer player); 
	}

	/**
	 * Interface definition for a callback to be invoked when there has been an
	 * error during an asynchronous operation (other errors will throw exceptions)
	 */
	public interface OnErrorListener {
		/**
		 * Called to indicate an error
		 * @param player The AudioPlayer that encountered an error
		 * @return True if the method handled the error, false if it didn't. Returning false, or
		 * not having an OnErrorListener at all, will cause the OnCompletionListener to be called.
		 */
		boolean onError(PridarixAudioPlayer player);
	}

	/**
	 * Listener to call when the audio is complete.
	 */
	protected OnCompletionListener myCompletionListener;
	/**
	 * Listener to call when the audio has an error.
	 */
	protected OnErrorListener myErrorListener;

	/**
	 * The uri and resource factories always return a PridarixMediaPlayer, or null when preparing it
	 * throws IOException.
	 */
	static PridarixAudioPlayer createAudioPlayer(Context context, Uri uri, int streamType) {
		android.util.Log.d ( "createAudioPlayer", "Creating mediaplayer" + android.os.Build.MODEL );
		return PridarixMediaPlayer.createFromUri(context, uri, streamType);
	}

	static PridarixAudioPlayer createAudioPlayer(Context context, int resID, int streamType) {
		android.util.Log.d ( "createAudioPlayer", "Creating mediaplayer" + android.os.Build.MODEL );
		return PridarixMediaPlayer.createFromResource(context, resID, streamType);
	}

	/**
	 * Create a player for a uri; "tts" uris get a mixed media player.
	 */
    public static PridarixAudioPlayer create(Context context, Uri uri, int streamType) {
        PridarixAudioPlayer result;

        // The uri must carry a scheme. The match ignores case, so "TTS" also selects the mixed
        // player.
        if (uri.getScheme().equalsIgnoreCase("tts"))
            result = new PridarixMixedMediaPlayer(context, uri, streamType);
        else
            result = createAudioPlayer(context, uri, streamType);

        // This may be null when the media player could not be prepared.
        return result;
    }

    public static PridarixAudioPlayer create(Context context, int resID, int streamType) {
    	return createAudioPlayer(context, resID, streamType);
    }

	/**
	 * Sets the listener that should be executed when there is an error.
	 * @param listener The error listener.
	 */
	public void setOnErrorListener (OnErrorListener listener) {
		myErrorListener = listener;
	}

	/**
	 * Sets the listener that should be executed when the file is complete.
	 * @param listener The completion listener.
	 */
	public void setOnCompletionListener(OnCompletionListener listener) {
		myCompletionListener = listener;
	}

	/*
	 * Required methods.
	 */
	abstract void start();
	/**
	 * Every player must support stop and release. After release the instance is not meant to be
	 * started again.
	 */
	abstract void stop();
	abstract void release();
}
