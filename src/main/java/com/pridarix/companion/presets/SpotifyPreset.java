package com.pridarix.companion.presets;

import com.pridarix.spotify.Playlist;

import java.util.ArrayList;
import java.util.List;

/**
 * A Spotify playlist used as a preset. Its tracks are read when it is constructed, so the service
 * builds a new preset when the playlist changes. id() is the playlist's link.
 */
public class SpotifyPreset extends Preset {
	private final Playlist playlist;

	public SpotifyPreset(Playlist playlist) {
		super(Preset.Type.Spotify, getTracks(playlist));
		this.playlist = playlist;
	}

	/**
	 * Positions that have no track yet are left out.
	 */
	private static SpotifyTrack[] getTracks(Playlist playlist) {
		List<SpotifyTrack> tracks = new ArrayList<SpotifyTrack>();
		int size = playlist.size();
		for (int i = 0; i < size; i++) {
			com.pridarix.spotify.Track track = playlist.getTrack(i);
			if (track != null) {
				tracks.add(new SpotifyTrack(track));
			}
		}
		return tracks.toArray(new SpotifyTrack[tracks.size()]);
	}

	@Override
	public String name() {
		return playlist.name();
	}

	@Override
	public String id() {
		return playlist.link();
	}
}
