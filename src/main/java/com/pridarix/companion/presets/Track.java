package com.pridarix.companion.presets;

import android.graphics.Bitmap;

/**
 * One playable track of a preset, from whichever music service holds it.
 */
public interface Track {

	Preset.Type getType();

	String name();

	String artists();

	String album();

	/** Album artwork, or null while it is not loaded. */
	Bitmap image();

	/** Large album artwork, or null while it is not loaded. */
	Bitmap largeImage();

	/** Duration in milliseconds. */
	int duration();

	/** Loads the metadata and the artwork. */
	void loadMeta();

	/** Loads the track into its service's player. */
	void load();

	void play();

	void stop();

	/** Releases the track from its service's player. */
	void unload();
}
