package com.pridarix.audiowidgets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/** 
 * PridarixAudioPlayer backed by Android's MediaPlayer.
 */
class PridarixMediaPlayer extends PridarixAudioPlayer implements MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener {

	private MediaPlayer myMediaPlayer;

	/**
	 * Helper static method to create a PridarixAudioPlayer from an application resource
	 * @param context The context to use
	 * @param resId The resource number
	 * @param streamType The type of audio stream
	 * @return The PridarixAudioPlayer, null if failed
	 */
	public static PridarixAudioPlayer create(Context context, int resId, int streamType) {
		return createFromResource(context, resId, streamType);
	}

    /**
     * Helper static method to create a PridarixAudioPlayer from a URI
     * @param context The context to use
     * @param uri The URI of the audio
     * @param streamType The type of audio stream
     * @return The PridarixAudioPlayer, null if failed
     */
    public static PridarixAudioPlayer create(Context context, Uri uri, int streamType) {
        return createFromUri(context, uri, streamType);
    }

	/**
	 * Helper static method to create a PridarixAudioPlayer from a URI
	 * @param context The context to use
	 * @param data The URI of the audio
	 * @param streamType The type of audio stream
	 * @return The PridarixMediaPlayer, null if failed
	 */
	public static PridarixMediaPlayer createFromUri(Context context, Uri data, int streamType) {
		PridarixMediaPlayer result = new PridarixMediaPlayer();
		try {
			// Only IOException is caught. Other exceptions from setDataSource or prepare reach the
			// caller. prepare() blocks until the source is ready.
			result.myMediaPlayer = new MediaPlayer();
			result.myMediaPlayer.setAudioStreamType(streamType);
			result.myMediaPlayer.setDataSource(context, data);
			result.myMediaPlayer.setOnErrorListener(result);
			result.myMediaPlayer.setOnCompletionListener(result);
            result.myMediaPlayer.prepare();
		} catch (IOException e) {
			result.myMediaPlayer.release();
			result = null;
		}
        return result;
	}

	/**
	 * Helper static method to create a PridarixAudioPlayer from an application resource
	 * @param context The context to use
	 * @param resId The resource number
	 * @param streamType The type of audio stream
	 * @return The PridarixMediaPlayer, null if failed
	 */
	public static PridarixMediaPlayer createFromResource(Context context, int resId, int streamType) {
		PridarixMediaPlayer result = new PridarixMediaPlayer();
		try {
			result.myMediaPlayer = new MediaPlayer();
			result.myMediaPlayer.setAudioStreamType(streamType);
			// The descriptor points into the package file, so the start offset and declared length
			// limit playback to this resource's bytes.
			AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
			long dataStart = afd.getStartOffset();
			long length = afd.getDeclaredLength();
			try {
				result.myMediaPlayer.setDataSource(
						afd.getFileDescriptor(), dataStart, length);
			} finally {
				afd.close();
			}
			result.myMediaPlayer.setOnErrorListener(result);
			result.myMediaPlayer.setOnCompletionListener(result);
			result.myMediaPlayer.prepare();
		} catch (IOException e) {
			result.myMediaPlayer.release();
			result = null;
		}
		return result;
	}

	@Override
	void start() {
		if (myMediaPlayer != null) {
			myMediaPlayer.start();
		}
	}

	@Override
	void stop() {
		if (myMediaPlayer != null) {
			myMediaPlayer.stop();
		}
	}

	@Override
	void release() {
		if (myMediaPlayer != null) {
			myMediaPlayer.release();
		}
		// Clearing the reference makes later start, stop and release calls no-ops.
		myMediaPlayer = null;
	}

	/*
	 * Let the listener know that we are done playing the audio, after a
	 * 232 ms pause.
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	@Override
	public void onCompletion(MediaPlayer arg0) {
		try {
			// This 232 ms sleep blocks the thread delivering the callback before the listener
			// runs. An interrupt ends the pause early and restores the interrupt flag.
			Thread.sleep(232);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (myCompletionListener != null) {
			myCompletionListener.onCompletion(this);
		}
		return;
	}

	/*
	 * Pass through any errors. If no error listener is registered, or it does
	 * not handle the error, the completion listener is called.
	 * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
	 */
	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		if (myErrorListener != null) {
			// A listener returning false falls through to completion. The error path has no pause.
			if (!myErrorListener.onError(this) && myCompletionListener != null) {
				myCompletionListener.onCompletion(this);
			}
		} else if (myCompletionListener != null) {
			myCompletionListener.onCompletion(this);
		}
		// Returning true tells MediaPlayer the error was handled, so it does not call onCompletion
		// itself as well.
		return true;
	}
}
