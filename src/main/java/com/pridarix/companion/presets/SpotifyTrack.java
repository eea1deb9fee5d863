package com.pridarix.companion.presets;

import android.graphics.Bitmap;

import com.pridarix.companion.framework.LruCacheManager;
import com.pridarix.spotify.Album;
import com.pridarix.spotify.Artist;
import com.pridarix.spotify.Image;

/**
 * A Spotify track of a SpotifyPreset. load, play, stop and unload go through the
 * SpotifyMusicService's session.
 */
public class SpotifyTrack implements Track {

	private final com.pridarix.spotify.Track track;

	public SpotifyTrack(com.pridarix.spotify.Track track) {
		this.track = track;
	}

	public com.pridarix.spotify.Track getSpotifyTrack() {
		return track;
	}

	/**
	 * Reads the metadata on first use; loadMeta refreshes it later on the spotify thread.
	 */
	private void meta() {
		if (track.name == null) {
			track.loadMeta();
		}
	}

	@Override
	public Preset.Type getType() {
		return Preset.Type.Spotify;
	}

	@Override
	public String name() {
		meta();
		return track.name;
	}

	@Override
	public String artists() {
		meta();
		StringBuilder sb = new StringBuilder();
		for (Artist artist : track.artists) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(artist.name());
		}
		return sb.toString();
	}

	@Override
	public String album() {
		meta();
		return track.album == null ? null : track.album.name();
	}

	@Override
	public Bitmap image() {
		return image(false);
	}

	@Override
	public Bitmap largeImage() {
		return image(true);
	}

	/**
	 * The cache key is the cover link, as in SpotifyImageLoader. Null until the cover is loaded;
	 * the service then sends ImageLoaded. A loaded album with no cover gives the default artwork.
	 */
	private Bitmap image(boolean large) {
		meta();
		Album album = track.album;
		if (album == null) {
			return null;
		}
		if (album.cover == null && album.largeCover == null) {
			album.loadMeta();
		}
		Image cover = large ? album.largeCover : album.cover;
		if (cover == null) {
			return album.isLoaded() ? MusicService.defaultArtwork : null;
		}
		Bitmap bitmap = LruCacheManager.instance().getBitmapFromMemoryCache(cover.link());
		if (bitmap == null) {
			bitmap = Image.getBitmap(cover);
			LruCacheManager.instance().addBitmapToMemoryCache(cover.link(), bitmap);
		}
		return bitmap;
	}

	@Override
	public int duration() {
		meta();
		return track.duration;
	}

	@Override
	public void loadMeta() {
		track.asyncLoadImage(false);
	}

	@Override
	public void load() {
		SpotifyMusicService.instance().load(track);
	}

	@Override
	public void play() {
		SpotifyMusicService.instance().play();
	}

	@Override
	public void stop() {
		SpotifyMusicService.instance().stop();
	}

	@Override
	public void unload() {
		SpotifyMusicService.instance().unload(track);
	}
}
