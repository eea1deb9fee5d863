/*
 * Root of the playlist tree for a session; it wraps the native container and registers itself in
 * its own pointer cache. When the native side reports the container as loaded, the whole tree is
 * rebuilt from a flat, indexed list in which start and end markers open and close folders.
 * Playlist wrappers are reused through the Playlist cache. Static callbacks map native pointers
 * back to the instance, and a finished load is reported to SpotifyMusicService.
 */
package com.pridarix.spotify;

import com.pridarix.companion.presets.SpotifyMusicService;
import com.pridarix.util.JBLog;

import junit.framework.Assert;

public class PlaylistContainer extends PlaylistFolder
{
    private static final String TAG = PlaylistContainer.class.getSimpleName();

    protected static NativePtrCache<PlaylistContainer> cache = new NativePtrCache<>();

    /**
     * Type codes returned by the native getPlaylistType and matched in onContainerLoaded.
     */
    public static final int SP_PLAYLIST_TYPE_PLAYLIST = 0;
    public static final int SP_PLAYLIST_TYPE_START_FOLDER = 1;
    public static final int SP_PLAYLIST_TYPE_END_FOLDER = 2;
    public static final int SP_PLAYLIST_TYPE_PLACEHOLDER = 3;

    public PlaylistContainer(int pc_ptr, Session session) {
        super(pc_ptr, session);

        init(pc_ptr);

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
     * Reuses the wrapper already cached for the pointer, so a reload keeps each Playlist's tracks.
     * Otherwise it builds one, and the new wrapper adds itself to Playlist.cache. A zero pointer
     * gives null.
     */
    private Playlist getPlaylist(int index)
    {
        int pl_ptr = getPlaylist(native_ptr, index);

        Playlist pl = 0 == pl_ptr ? null : Playlist.cache.get(pl_ptr);

        if (null == pl && 0 != pl_ptr)
            pl = new Playlist(pl_ptr, this);

        return pl;
    }

    private int getPlaylistType(int index) { return getPlaylistType(native_ptr, index); }

    private String getFolderName(int index)
    {
        return getFolderName(native_ptr, index);
    }

    private long getFolderId(int index)
    {
        return getFolderId(native_ptr, index);
    }

    void onContainerLoaded()
    {
        JBLog.d(TAG, "onContainerLoaded");

        // Emptied first so that a second load does not add every entry again.
        clearPlaylists();
        // Cursor for the folder that receives the next entry; start markers move it down a level
        // and end markers move it back up.
        PlaylistFolder pc = this;

        int size = size();

        // For example, the sequence playlist A, start, playlist B, end, playlist C yields root {A,
        // folder {B}, C}, and the cursor is back at the root.
        for (int i = 0; i < size; i++)
        {
            int type = getPlaylistType(i);

            switch(type)
            {
                case SP_PLAYLIST_TYPE_PLAYLIST:
                {
                    JBLog.d(TAG, "SP_PLAYLIST_TYPE_PLAYLIST");
                    Playlist pl = getPlaylist(i);

                    if (null != pl)
                        pc.addPlaylist(pl);
                    break;
                }

                case SP_PLAYLIST_TYPE_START_FOLDER:
                {
                    JBLog.d(TAG, "SP_PLAYLIST_TYPE_START_FOLDER");
                    // Folders have no native pointer of their own; the name and id for this index
                    // are not read here.
                    PlaylistFolder folder = new PlaylistFolder(pc);
                    pc.addFolder(folder);
                    pc = folder;
                    break;
                }

                case SP_PLAYLIST_TYPE_END_FOLDER:
                {
                    JBLog.d(TAG, "SP_PLAYLIST_TYPE_END_FOLDER");
                    pc = pc.parent;
                    break;
                }

                case SP_PLAYLIST_TYPE_PLACEHOLDER:
                {
                    JBLog.d(TAG, "SP_PLAYLIST_TYPE_PLACEHOLDER");
                    break;
                }

                default:
                    JBLog.d(TAG, "OTHER???");
                    break;
            }
        }

        // The start and end markers must balance; if a folder is left open, the cursor is not the
        // root and the assertion fails.
        Assert.assertEquals(this, pc);

        SpotifyMusicService.instance().onContainerLoaded(this);
    }

    /**
     * The position is not used: the playlist goes at the end of the root's children, whatever
     * folder it belongs to.
     */
    public static void onPlaylistAdded(int pc_ptr, int playlist_ptr, int position)
    {
        PlaylistContainer _this = cache.get(pc_ptr);

        if (null != _this)
        {
            Playlist pl = Playlist.cache.get(playlist_ptr);

            if (null == pl)
                pl = new Playlist(playlist_ptr, _this);

            _this.addPlaylist(pl);
        }
    }

    /**
     * Searches the whole tree by identity. If either the container or the playlist has no cached
     * wrapper, nothing happens.
     */
    public static void onPlaylistRemoved(int pc_ptr, int playlist_ptr, int position)
    {
        PlaylistContainer _this = cache.get(pc_ptr);
        Playlist pl = Playlist.cache.get(playlist_ptr);

        if (null != _this && null != pl)
            _this.removePlaylist(pl);
    }

    public static void onPlaylistMoved(int pc_ptr, int playlist_ptr, int position, int new_position)
    {
    }

    public static void onContainerLoaded(int pc_ptr)
    {
        PlaylistContainer _this = cache.get(pc_ptr);

        if (null != _this)
            _this.onContainerLoaded();
    }

    private static native void init(int pc_ptr);

    private static native void release(int pc_ptr);

    private static native boolean isLoaded(int pc_ptr);

    private static native int size(int pc_ptr);

    private static native int getPlaylist(int pc_ptr, int index);

    private static native int getPlaylistType(int pc_ptr, int index);

    private static native String getFolderName(int pc_ptr, int index);

    private static native long getFolderId(int pc_ptr, int index);
}
