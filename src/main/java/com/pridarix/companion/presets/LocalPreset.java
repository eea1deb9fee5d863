/*
 * Represents one media-store playlist or album as a preset that holds its tracks. The two static
 * factories each query the content resolver and build one preset per row, and each constructor
 * reads that row's tracks through LocalTrack right away. A preset's id is a content URI string:
 * the album URI with the album id appended, or the playlist's members URI.
 */
package com.pridarix.companion.presets;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Playlists;

import com.pridarix.util.JBLog;

public class LocalPreset extends Preset {
    private final String name;
    private final String uri;

    private static final String TAG = LocalPreset.class.getSimpleName();

    final static Uri playlistsUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    final static Uri albumsUri = Audio.Albums.EXTERNAL_CONTENT_URI;
    static Uri playMusicUri = Uri.parse("content://com.google.android.music.MusicContent/playlists");

    /**
     * Reads the tracks synchronously, so building a list costs one extra query per playlist or
     * album.
     */
    private LocalPreset(Context context, String name, long _id, boolean fromAlbum){
        super(Preset.Type.Local, fromAlbum ? LocalTrack.getAlbumTracks(context,_id) : LocalTrack.getPlaylistTracks(context, _id));
        // For example, album 42 gives the albums URI followed by "/42", while playlist 7 gives the
        // members URI of playlist 7 on the "external" volume.
        Uri uri = fromAlbum ? ContentUris.withAppendedId(albumsUri, _id) : Playlists.Members.getContentUri("external", _id);
        this.uri = uri.toString();
        this.name = name;
    }

    /**
     * Returns playlists newest first by DATE_ADDED, in cursor order.
     */
    protected static LocalPreset[] getPlaylistPresets(Context context){
        String[] projection = new String[]{ Playlists._ID, Playlists.NAME };
        String sortOn = Playlists.DATE_ADDED;
        String sortOrder = sortOn + " DESC";
        LocalPreset[] ret = null;

        Cursor cursor = context.getContentResolver().query(playlistsUri, projection, null, null, sortOrder);
        // A null result from query is treated as having no playlists.
        if (cursor == null)
        {
            ret = new LocalPreset[0];
        }
        else
        {
            try
            {
                JBLog.e(TAG, "Media Store > Found " + cursor.getCount() + " playlists.");
                // Sized from the row count, so with zero rows moveToFirst fails and an empty array
                // is returned.
                ret = new LocalPreset[cursor.getCount()];
                if (cursor.moveToFirst())
                {
                    int cnt = 0;

                    do {
                        JBLog.d(TAG, "New playlist");
                        int num = cursor.getColumnCount();
                        String key;
                        String value;
                        for (int i=0;i<num;i++) {
                            key = cursor.getColumnName(i);
                            value = cursor.getString(i);
                            JBLog.d(TAG, "\t" + key + " > " + value); // will break on binary data
                        }

                        // The column indexes are looked up again on each row; they do not change
                        // between rows.
                        int columnIndex = cursor.getColumnIndex(Playlists._ID);
                        int nameColumnIndex = cursor.getColumnIndex(Playlists.NAME);
                        ret[cnt++] = new LocalPreset(context, cursor.getString(nameColumnIndex), cursor.getLong(columnIndex), false);
                    } while (cursor.moveToNext());
                }
            }
            finally
            {
                // Also runs if a track query in the constructor throws, so the cursor is always
                // closed.
                if (cursor != null) cursor.close();
            }
        }
        return ret;
    }

    /**
     * Same flow as getPlaylistPresets, but over albums sorted by ARTIST ascending, and each preset
     * reads its album's tracks.
     */
    protected static LocalPreset[] getAlbumPresets(Context context){
        String[] projection = new String[]{ Audio.Albums._ID, Audio.Albums.ALBUM };
        String sortOn = Audio.Albums.ARTIST;
        String sortOrder = sortOn + " ASC";
        LocalPreset[] ret = null;

        Cursor cursor = context.getContentResolver().query(albumsUri, projection, null, null, sortOrder);
        if (cursor == null)
        {
            ret = new LocalPreset[0];
        }
        else
        {
            try
            {
                JBLog.e(TAG, "Album > Found " + cursor.getCount());
                ret = new LocalPreset[cursor.getCount()];
                if (cursor.moveToFirst())
                {
                    int cnt = 0;

                    do {
                        JBLog.d(TAG, "New album");
                        int num = cursor.getColumnCount();
                        String key;
                        String value;
                        for (int i=0;i<num;i++) {
                            key = cursor.getColumnName(i);
                            value = cursor.getString(i);
                            JBLog.d(TAG, "\t" + key + " > " + value); // will break on binary data
                        }

                        int columnIndex = cursor.getColumnIndex(Audio.Albums._ID);
                        int nameColumnIndex = cursor.getColumnIndex(Audio.Albums.ALBUM);
                        ret[cnt++] = new LocalPreset(context, cursor.getString(nameColumnIndex), cursor.getLong(columnIndex), true);
                    } while (cursor.moveToNext());
                }
            }
            finally
            {
                if (cursor != null) cursor.close();
            }
        }
        return ret;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String id() {
        return uri;
    }
}
