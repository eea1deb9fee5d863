/*
 * Holds one media-store audio item: its title, artist, album, duration and the ids needed to play
 * it and to find its album art. The static factories read the music tracks of a playlist or an
 * album into arrays. Artwork is cached in LruCacheManager keyed by the album-art URI string, and a
 * missing image falls back to the shared default artwork. Playback calls go to the
 * LocalMusicService singleton, so load() must come before play() for a new track.
 */
package com.pridarix.companion.presets;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Playlists;

import com.pridarix.companion.CompanionApplication;
import com.pridarix.companion.R;
import com.pridarix.companion.framework.LruCacheManager;
import com.pridarix.util.JBLog;

import java.io.FileNotFoundException;
import java.io.IOException;

public class LocalTrack implements Track {
    private final static String TAG = LocalTrack.class.getSimpleName();

    /**
     * Album art is addressed by appending the album id to this base.
     */
    public static final Uri ARTWORK_URI = Uri.parse("content://media/external/audio/albumart");
    /**
     * Reads AUDIO_ID from playlist member rows, because a member row's own _ID is not the audio
     * item's id.
     */
    final static String[] TRACK_PROJ = new String[] { Audio.Media.TITLE, Audio.Media.ARTIST, Playlists.Members.AUDIO_ID,
        Audio.Media.DURATION, Audio.Media.ALBUM, Audio.Media.ALBUM_ID};

    private final long audio_id;
    private final String title;
    private final String artist;
    private final String album;
    private final int duration;
    private final long album_id;
    
    /**
     * In the parameter list album comes before artist, so callers must keep that order.
     */
    private LocalTrack(String title, String album, String artist, int duration, long audio_id, long album_id){
        this.audio_id = audio_id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.album_id = album_id;
    }

    /**
     * Returns the playlist's music entries in PLAY_ORDER; a null cursor gives an empty array.
     */
    protected static LocalTrack[] getPlaylistTracks(Context context, long playlist_id){
        LocalTrack[] ret = null;
        Uri uri = Playlists.Members.getContentUri("external", playlist_id);

        String[] args = new String[]{"0"};
        String[] projection = TRACK_PROJ;
        // Keeps only rows whose IS_MUSIC flag is not "0", which drops audio not marked as music.
        String selection = Audio.Media.IS_MUSIC+" != ?";
        String sortOn = Playlists.Members.PLAY_ORDER;
        String sortOrder = sortOn + " ASC";
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, args, sortOrder);
        if (cursor == null){
            JBLog.d(TAG, "Playlist > cursor is null");
            return new LocalTrack[0];
        }
        try
        {
            JBLog.d(TAG, "Playlist > Found " + cursor.getCount() + " tracks.");
            ret = new LocalTrack[cursor.getCount()];
            if (cursor.moveToFirst())
            {
                int cnt = 0;

                do {
                    JBLog.d(TAG, "New track");
                    int num = cursor.getColumnCount();
                    String key;
                    String value;
                    for (int i=0;i<num;i++) {
                        key = cursor.getColumnName(i);
                        value = cursor.getString(i);
                        JBLog.d(TAG, "\t" + key + " > " + value); // will break on binary data
                    }

                    int idColumnIndex = cursor.getColumnIndex(Playlists.Members.AUDIO_ID);
                    int titleColumnIndex = cursor.getColumnIndex(Audio.Media.TITLE);
                    int albumColumnIndex = cursor.getColumnIndex(Audio.Media.ALBUM);
                    int durationColumnIndex = cursor.getColumnIndex(Audio.Media.DURATION);
                    int artistColumnIndex = cursor.getColumnIndex(Audio.Media.ARTIST);
                    int albumIDColumnIndex = cursor.getColumnIndex(Audio.Media.ALBUM_ID);

                    // This id later builds the playback URI in uri().
                    long audio_id = cursor.getLong(idColumnIndex);
                    long album_id = cursor.getLong(albumIDColumnIndex);
                    String title = cursor.getString(titleColumnIndex);
                    String artist = cursor.getString(artistColumnIndex);
                    String album = cursor.getString(albumColumnIndex);
                    int duration = cursor.getInt(durationColumnIndex);

                    ret[cnt++] = new LocalTrack(title, album, artist, duration, audio_id, album_id);
                } while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        return ret;
    }

    /**
     * Queries the whole media table filtered to one album and sorted by TRACK number. The
     * projection has no ALBUM_ID, so each track takes album_id from the argument.
     */
    protected static LocalTrack[] getAlbumTracks(Context context, long album_id){
        LocalTrack[] ret = null;
        Uri uri = Audio.Media.EXTERNAL_CONTENT_URI;

        // The order matches the two placeholders: the IS_MUSIC value first, then the album id.
        String[] args = new String[]{"0", Long.toString(album_id)};
        // In the media table itself, _ID is the audio id, unlike in playlist member rows.
        String[] projection = new String[]{ Audio.Media._ID, Audio.Media.ARTIST, Audio.Media.TITLE, Audio.Media.ALBUM, Audio.Media.DURATION };
        String selection = Audio.Media.IS_MUSIC+" != ? AND "+Audio.Media.ALBUM_ID+" = ?";
        String sortOn = Audio.Media.TRACK;
        String sortOrder = sortOn + " ASC";
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, args, sortOrder);
        if (cursor == null){
            JBLog.d(TAG, "Album > cursor is null");
            return new LocalTrack[0];
        }
        try
        {
            JBLog.d(TAG, "Album > Found " + cursor.getCount() + " tracks.");
            ret = new LocalTrack[cursor.getCount()];
            if (cursor.moveToFirst())
            {
                int cnt = 0;

                do {
                    JBLog.d(TAG, "New track");
                    int num = cursor.getColumnCount();
                    String key;
                    String value;
                    for (int i=0;i<num;i++) {
                        key = cursor.getColumnName(i);
                        value = cursor.getString(i);
                        JBLog.d(TAG, "\t" + key + " > " + value); // will break on binary data
                    }

                    int idColumnIndex = cursor.getColumnIndex(Audio.Media._ID);
                    int titleColumnIndex = cursor.getColumnIndex(Audio.Media.TITLE);
                    int albumColumnIndex = cursor.getColumnIndex(Audio.Media.ALBUM);
                    int durationColumnIndex = cursor.getColumnIndex(Audio.Media.DURATION);
                    int artistColumnIndex = cursor.getColumnIndex(Audio.Media.ARTIST);

                    long audio_id = cursor.getLong(idColumnIndex);
                    String title = cursor.getString(titleColumnIndex);
                    String artist = cursor.getString(artistColumnIndex);
                    String album = cursor.getString(albumColumnIndex);
                    int duration = cursor.getInt(durationColumnIndex);

                    ret[cnt++] = new LocalTrack(title, album, artist, duration, audio_id, album_id);
                } while (cursor.moveToNext());
            }
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        return ret;
    }

    /**
     * This is the data source that LocalMusicService.load hands to MediaPlayer.
     */
    protected Uri uri(){
        return ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI, audio_id);
    }

    @Override
    public Preset.Type getType() {
        return Preset.Type.Local;
    }

    @Override
    public String name() {
        return title;
    }

    @Override
    public String artists() {
        return artist;
    }

    @Override
    public String album() {
        return album;
    }

    @Override
    public Bitmap image() {
        Bitmap bitmap;
        Uri narturi = ContentUris.withAppendedId(ARTWORK_URI, album_id);
        bitmap = LruCacheManager.instance().getBitmapFromMemoryCache(narturi.toString());
        if(bitmap == null){
            bitmap = loadArtwork();
        }
        return bitmap;
    }

    @Override
    public Bitmap largeImage() {
        Bitmap bitmap;
        Uri narturi = ContentUris.withAppendedId(ARTWORK_URI, album_id);
        bitmap = LruCacheManager.instance().getBitmapFromMemoryCache(narturi.toString());
        if(bitmap == null){
            bitmap = loadArtwork();
        }
        return bitmap;
    }

    @Override
    public int duration() {
        return duration;
    }

    /**
     * Decodes the album art and caches it. If the album has no art, or decoding fails with an
     * IOException, it caches the shared default under this album's key instead, so later lookups
     * hit the cache without asking the provider again.
     */
    private Bitmap loadArtwork() {
        Bitmap bitmap;
        Uri artworkuri = ContentUris.withAppendedId(ARTWORK_URI, album_id);
        try {
            bitmap = MediaStore.Images.Media.getBitmap(CompanionApplication.getApp().getContentResolver(), artworkuri);
            LruCacheManager.instance().addBitmapToMemoryCache(artworkuri.toString(), bitmap);
            return bitmap;
        } catch (FileNotFoundException ex){
            // no artwork for this album, fall back to the default
            JBLog.w(TAG, ex.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The default is re-decoded if it was recycled, because a recycled bitmap cannot be drawn;
        // the new one replaces the shared static field.
        if(MusicService.defaultArtwork.isRecycled()){
            MusicService.defaultArtwork = BitmapFactory.decodeResource(CompanionApplication.getApp().getResources(), R.drawable.album_art_default);
        }
        LruCacheManager.instance().addBitmapToMemoryCache(artworkuri.toString(), MusicService.defaultArtwork);
        bitmap =  MusicService.defaultArtwork;
        return bitmap;
    }

    @Override
    public void loadMeta() {
        loadArtwork();
    }

    public Uri artworkUri() {
        return ContentUris.withAppendedId(ARTWORK_URI, album_id);
    }

    @Override
    public void load() {
        LocalMusicService.instance().load(this);
    }

    @Override
    public void play() {
        LocalMusicService.instance().play();
    }

    @Override
    public void stop() {
        LocalMusicService.instance().stop();
    }

    @Override
    public void unload() {

    }
}
