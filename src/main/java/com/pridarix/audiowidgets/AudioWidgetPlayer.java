package com.pridarix.audiowidgets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.pridarix.util.JBLog;

import java.io.IOException;

/**
 *
 * implNote - Plays a resource based on the id passed in so that an wave file
 * 				can be played back on the Android Device.
 *
 *
 */
public final class AudioWidgetPlayer extends IAudioWidgetPlayer implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	/**
	 * Static, so every instance shares one MediaPlayer. Any play stops and resets what another
	 * instance started and rebinds the listeners to itself.
	 */
	private static MediaPlayer mp = null;
	private static final String TAG = AudioWidgetPlayer.class.getSimpleName();
	private String uid;
	AudioWidgetPlayer(Context context) {
		super(context);
		this.uid = sink.getUid();
	}
	@Override
	/**
	 * @implNote This overrides the play from IAudioWidgetPlayer to play the
	 *             raw resource given by the sink.
	 */
	public void play(int streamType) throws Exception {
		JBLog.d("Pridarix", "AudioWidgetPlayer >>> play(1)");
		play(sink.getResourceId(), streamType, true);
	}

	private synchronized void play(int id, int stream, boolean listen) {
		JBLog.d("Pridarix", "AudioWidgetPlayer >>> play(2)");
		if (mp == null) mp = new MediaPlayer();
		mp.setOnPreparedListener(this);
		// Without listening, uid is cleared and the completion and error callbacks are removed.
		// The prepared listener stays, so onStart is still called, with a null uid.
		if (listen) {
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);
		} else {
			this.uid = null;
			mp.setOnCompletionListener(null);
		    mp.setOnErrorListener(null);
		}
		try {
			// Errors from stop and reset are ignored so the shared player can be reused from any
			// state.
			if (mp.isPlaying()) {
				mp.stop();
			}
		} catch (IllegalStateException _e) { }
		try {
			mp.reset();
		} catch (IllegalStateException _e) { }
		try {
			
			AssetFileDescriptor afd = this.context.getResources().openRawResourceFd(id);
			if (afd == null) return;
			
			try {
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				afd.close();
			}
			// The stream type takes effect only when set before preparing.
			mp.setAudioStreamType(stream);
			// Playback begins in onPrepared once preparation finishes.
			mp.prepareAsync();
		} catch (IOException e) {
			JBLog.e(TAG, "IOException >>>", e);
			return;
		} catch (IllegalArgumentException e) {
			JBLog.e(TAG, "IllegalArgumentException >>>", e);
			return;
		} catch (SecurityException e) {
			JBLog.e(TAG, "SecurityException >>>", e);
			return;
		} catch (IllegalStateException e) {
			JBLog.e(TAG, "IllegalStateException >>>", e);
		}
	}

	@Override
	public void stop() {
		JBLog.d("Pridarix", "AudioWidgetPlayer >>> stop");
		if (this.uid != null) this.uid = null;
		if (mp != null) try {
			mp.stop();
		} catch (IllegalStateException e) {
			// nothing to do
		}
	}

	@Override
	/**
	 * @implNote Report Error if there is one...
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		JBLog.d("Pridarix", "AudioWidgetPlayer >>> onError");
		onError(uid);
		// Returning false makes MediaPlayer also call onCompletion, which reports onTimeout.
		return false;
	}

	@Override
	/**
	 * @implNote Time out of the media playback...
	 */
	public void onCompletion(MediaPlayer mp) {
		JBLog.d("Pridarix", "AudioWidgetPlayer >>> onCompletion");
		onTimeout(uid);
	}

	@Override
	/**
	 * @implNote Starts the play back of the media.
	 */
	public void onPrepared(MediaPlayer mp) {
		onStart(uid);
		mp.start();
	}

	public static AudioWidgetPlayer playResource(Context ctx, int id, int streamType) {
		AudioWidgetPlayer c = new AudioWidgetPlayer(ctx);
		try {
			c.play(id, streamType, false);
		} catch (Exception e) {
			e.printStackTrace();
			c = null;
		}
		return c;
	}
}
