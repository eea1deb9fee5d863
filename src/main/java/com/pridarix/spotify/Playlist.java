/*
 * Wraps one native playlist handle and keeps a sparse list of Track wrappers that is filled by
 * index on demand. Each instance puts itself in a static cache keyed by its native pointer, so the
 * static callbacks further down can find the Java object for a pointer. Those callbacks update the
 * track list and then call the matching instance hook. A finished update is the one event passed
 * on to SpotifyMusicService.
 */
package com.pridarix.spotify;

import com.pridarix.companion.presets.SpotifyMusicService;

import java.util.ArrayList;
import java.util.Arrays;

public class Playlist extends PlaylistElement
{
    private final static String TAG = Playlist.class.getName();

    /**
     * Shared by every Playlist; PlaylistContainer also looks up wrappers here, so the same pointer
     * maps to the same Playlist object and its cached tracks.
     */
    protected static NativePtrCache<Playlist> cache = new NativePtrCache<>();

    /**
     * Index in this list matches the track index in the native playlist; slots not yet fetched
     * hold null.
     */
    private ArrayList<Track> tracks = new ArrayList<>();

    public Playlist(int playlist_ptr, PlaylistFolder parent)
    {
        super(playlist_ptr, parent);

        // The native side is set up before the instance is registered, so the callbacks never see
        // an uninitialised wrapper.
        init(playlist_ptr);

        cache.put(this);
    }

    @Override
    protected void finalize()
    {
        release(native_ptr);
    }

    public int size()
    {
        return size(native_ptr);
    }

    public boolean isLoaded()
    {
        return isLoaded(native_ptr);
    }

    /**
     * Serves a cached slot when there is one; otherwise it asks the native playlist. For example,
     * with two cached tracks, index 5 fetches the native track, pads slots 2 to 5 with null and
     * stores it at 5. A native pointer of 0 returns null and stores nothing.
     */
    public Track getTrack(int index)
    {
        Track track = null;

        if (0 <= index && index < tracks.size())
            track = tracks.get(index);

        if (null == track)
            track = addTrackFromIndex(index);

        return track;
    }

    public String name()
    {
        return name(native_ptr);
    }

    public String link()
    {
        return link(native_ptr);
    }

    private Track addTrackFromIndex(int index)
    {
        int track_ptr = getTrack(native_ptr, index);

        return track_ptr == 0 ? null : addTrackFromPtr(track_ptr, index);
    }

    private Track addTrackFromPtr(int track_ptr, int index)
    {
        Track track = new Track(track_ptr, session.get());
        // Pads with nulls so that set() has a slot to write into.
        ensureSize(index + 1);
        tracks.set(index, track);

        return track;
    }

    private void ensureSize(int size)
    {
        tracks.ensureCapacity(size);

        while (tracks.size() < size)
            tracks.add(null);
    }

    private Track removeTrackFromIndex(int index)
    {
        return 0 <= index && index < tracks.size() ? tracks.remove(index) : null;
    }

    void onTracksAdded()
    {
    }

    void onTracksRemoved()
    {
    }

    void onTracksMoved()
    {
    }

    void onPlaylistRenamed()
    {
    }

    void onPlaylistStateChanged()
    {
    }

    /**
     * Only the final call, with done true, reaches the music service; calls made while the update
     * is still running are ignored.
     */
    void onPlaylistUpdateInProgress(boolean done)
    {
        if (done)
            SpotifyMusicService.instance().onPlaylistUpdated(this);
    }

    void onPlaylistMetadataUpdated()
    {
    }

    static void onTracksAdded(int pl_ptr, int[] tracks_ptr, int position)
    {
        Playlist _this = cache.get(pl_ptr);

        if (null != _this)
        {
            // Each added track is inserted at position + i. Existing entries from that slot on are
            // shifted up by one.
            for (int i = 0; i < tracks_ptr.length; i++)
            {
                // When the position is at or beyond the end, nothing is shifted and
                // addTrackFromPtr pads the list instead. For example, with three cached tracks,
                // inserting two at position 1 puts them at 1 and 2 and moves the old entries 1 and
                // 2 to 3 and 4.
                if (position + i < _this.tracks.size())
                    _this.tracks.add(position + i, null);
                _this.addTrackFromPtr(tracks_ptr[i], position + i);
            }

            _this.onTracksAdded();
        }
    }

    static void onTracksRemoved(int pl_ptr, int[] tracks_indexes)
    {
        Playlist _this = cache.get(pl_ptr);

        if (null != _this)
        {
            // Indexes are applied from highest to lowest, so each removal leaves lower indexes valid.
            int[] indexes = tracks_indexes.clone();
            Arrays.sort(indexes);
            for (int i = indexes.length - 1; i >= 0; i--)
                _this.removeTrackFromIndex(indexes[i]);

            _this.onTracksRemoved();
        }
    }

    static void onTracksMoved(int pl_ptr, int[] tracks_indexes, int new_position)
    {
        Playlist _this = cache.get(pl_ptr);

        if (null != _this)
        {
            // Positions have changed, so cached slots are dropped and fetched again on demand.
            _this.tracks.clear();
            _this.onTracksMoved();
        }
    }

    static void onPlaylistRenamed(int pl_ptr)
    {
        Playlist _this = cache.get(pl_ptr);

        if (null != _this)
            _this.onPlaylistRenamed();
    }

    static void onPlaylistStateChanged(int pl_ptr)
    {
        Playlist _this = cache.get(pl_ptr);

        if (null != _this)
            _this.onPlaylistStateChanged();
    }

    static void onPlaylistUpdateInProgress(int pl_ptr, boolean done)
    {
        Playlist _this = cache.get(pl_ptr);

        if (null != _this)
            _this.onPlaylistUpdateInProgress(done);
    }

    static void onPlaylistMetadataUpdated(int pl_ptr)
    {
        Playlist _this = cache.get(pl_ptr);

        if (null != _this)
            _this.onPlaylistMetadataUpdated();
    }

    private static native void init(int native_ptr);

    private static native void release(int native_ptr);

    private static native boolean isLoaded(int native_ptr);

    private static native int size(int native_ptr);

    private static native int getTrack(int native_ptr, int index);

    private static native String name(int native_ptr);

    private static native String link(int native_ptr);
}
