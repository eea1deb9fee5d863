/*
 * Keeps a preset's tracks twice: a fixed array in original order, and a playlist list that can be
 * shuffled or rebuilt. A cursor steps through that playlist. firstTrack and lastTrack create a new
 * PresetIterator over the current playlist, and nextTrack and prevTrack return null until one of
 * them has run. reset replaces the playlist with a fresh list, so a cursor taken before it keeps
 * walking the old list; unshuffle takes a new cursor itself. Callers set previousPreset and
 * nextPreset to chain presets, and save stores the preset and logs a creation event.
 */
package com.pridarix.companion.presets;

import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.datamodel.SystemEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public abstract class Preset {

	private static final String TAG = Preset.class.getSimpleName();

	public enum Type {
		None, Local, Rdio, Spotify, Deezer
	}

	private final Type type;
	private final Track[] tracks;
	private List<Track> playlist = new ArrayList<Track>();
	private boolean repeatedOnce = false;
	public boolean firstPreset = false;

	public Preset previousPreset;
	public Preset nextPreset;

	/**
	 * A null array is rejected but an empty one is accepted. The playlist is a LinkedList copy in
	 * array order, so reordering it leaves the array untouched.
	 */
	public Preset(Type type, Track[] tracks) {
		this.type = type;

		if (tracks == null)
			throw new RuntimeException("Preset contains no track");

		this.tracks = tracks;
		playlist = new LinkedList<Track>(Arrays.asList(tracks));
	}

	public abstract String name();

	public abstract String id();

	/**
	 * PresetFactory.save updates or inserts this preset's database row. The preset-created event
	 * then records the type by its ordinal, so reordering the Type constants changes what stored
	 * events mean.
	 */
	public void save() {
		PresetFactory factory = new PresetFactory(this);
		factory.save();
		SystemEvents event = SystemEvents.getPresetCreatedEvent(type.ordinal(), name(), id());
		SystemEvents.builder.insert(CompanionProvider.getDatabase(), event);
	}

	public Type type() {
		return type;
	}

	public void shuffle() {
		if (playlist == null)
			reset();

		Collections.shuffle(playlist);
	}

	/**
	 * firstTrack runs in the condition in every case, so even when current is null or is the first
	 * track, the cursor ends just past the first track.
	 */
	public void unshuffle(final Track current) {
		reset();
		// Compares by identity. The loop stops when nextTrack returns current, which leaves
		// the iterator on it so playback continues in the original order. A track that is not
		// found stops the loop at the end of the list.
		if (firstTrack() != current && current != null) {
			for (Track t = nextTrack(); t != null && t != current; t = nextTrack());
		}
	}

	public void reset() {
		playlist = new LinkedList<Track>(Arrays.asList(tracks));
	}

	/**
	 * Returns the index the cursor would read next. After firstTrack on a non-empty list it is 1,
	 * and before any cursor exists it is 0.
	 */
	public int index() {
		return itr == null ? 0 : itr.index();
	}

	/**
	 * Matches by identity in the original array order, not the shuffled playlist. An unknown track
	 * gives 0, the same as the first one.
	 */
	public int getTrackPosition(final Track track) {
		int result = 0;
		for (int i = 0; i < tracks.length; ++i) {
			if (track == tracks[i]) {
				result = i;
				break;
			}
		}
		return result;
	}

	// position starts from 0
	public Track getTrack(final int index) {
		// size() is the array length, which equals the playlist length because the playlist is
		// only reordered or rebuilt from the same array.
		return index >= 0 && playlist != null && index < size() ? playlist.get(index) : null;
	}

	private PresetIterator itr;

	public Track firstTrack() {
		itr = new PresetIterator(playlist.listIterator());
		return itr.next();
	}

	public Track prevTrack() {
		return itr == null ? null : itr.previous();
	}

	public Track nextTrack() {
		return itr == null ? null : itr.next();
	}

	/**
	 * Example with A, B: next returns A, then B, then null, and the null clears both direction
	 * flags, so previous returns B without skipping. An empty playlist gives null.
	 */
	public Track lastTrack() {
		itr = new PresetIterator(playlist.listIterator());
		while (itr.next() != null);
		return itr.previous();
	}

	public void loadMeta() {
		for (Track track : tracks) {
			track.loadMeta();
		}
	}

	public int size() {
		return tracks.length;
	}

	public List<Track> getPlaylist() {
		return playlist;
	}

	// Custom Iterator so we can toggle back and forth without getting the same item twice
	public static class PresetIterator {
		private final ListIterator<Track> listIterator;
		/**
		 * A plain ListIterator hands back the same element when direction changes: next gives B,
		 * then previous gives B again. These flags record the last direction so one extra step is
		 * taken first. Example with A, B, C: next A, next B, then previous steps back over B and
		 * returns A.
		 */
		private boolean nextWasCalled = false;
		private boolean previousWasCalled = false;

		public PresetIterator(ListIterator<Track> li) {
			listIterator = li;
		}

		public Track next() {
			if (previousWasCalled) {
				previousWasCalled = false;
				if (listIterator.hasNext()) {
					listIterator.next();
				}
			}
			Track item = null;

			if (listIterator.hasNext()) {
				nextWasCalled = true;
				item = listIterator.next();
			}
			else {
				// to reset iterator on failure
				nextWasCalled = false;
				previousWasCalled = false;
			}
			return item;
		}

		public Track previous() {
			if (nextWasCalled) {
				nextWasCalled = false;
				if (listIterator.hasPrevious()) {
					listIterator.previous();
				}
			}
			Track item = null;

			if (listIterator.hasPrevious()) {
				previousWasCalled = true;
				item = listIterator.previous();
			}
			else {
				// to reset iterator on failure
				nextWasCalled = false;
				previousWasCalled = false;
			}
			return item;
		}

		/**
		 * Delegates to nextIndex, so the value is the position of the element next() would return.
		 */
		public int index() {
			return listIterator.nextIndex();
		}
	}
}
