/*
 * Host stand-in (not app code): Robolectric has no media provider. This in-memory provider for
 * authority "media" serves the playlist, playlist-member, album and audio rows a run adds, for the
 * URIs, selections and sort orders that LocalPreset, LocalTrack and MusicPickerActivity use, and
 * album art as a small PNG. install() registers it, and each added track's media info goes to
 * Robolectric's MediaPlayer shadow so that the track can be played.
 */
package com.pridarix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class HostMediaStore extends ContentProvider {

    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");
    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(!=|=)\\s*(\\?|\\S+)\\s*");

    private final List<Map<String, Object>> playlists = new ArrayList<>();
    private final List<Map<String, Object>> members = new ArrayList<>();
    private final List<Map<String, Object>> albums = new ArrayList<>();
    private final List<Map<String, Object>> media = new ArrayList<>();
    private long nextId = 1;

    /** Registers a new, empty provider for authority "media" and returns it for seeding. */
    public static HostMediaStore install() {
        return Robolectric.setupContentProvider(HostMediaStore.class, "media");
    }

    /** Adds an album; a cover colour (0xRRGGBB) gives it art, null leaves it without. */
    public synchronized long addAlbum(String album, String artist, Integer coverRgb) {
        long id = nextId++;
        albums.add(row(Audio.Albums._ID, id, Audio.Albums.ALBUM, album, Audio.Albums.ARTIST, artist));
        if (coverRgb != null) {
            // served ahead of the provider (openFile would need a file descriptor Java 17 keeps closed)
            final byte[] png = png(coverRgb);
            Shadows.shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(
                    ContentUris.withAppendedId(ALBUM_ART, id), new Supplier<InputStream>() {
                        @Override
                        public InputStream get() {
                            return new ByteArrayInputStream(png);
                        }
                    });
        }
        changed(Audio.Albums.EXTERNAL_CONTENT_URI);
        return id;
    }

    public long addTrack(String title, String artist, long albumId, int trackNo, int durationMs) {
        return addTrack(title, artist, albumId, trackNo, durationMs, true);
    }

    /** Adds an audio row (isMusic false for a ringtone or the like) and makes it playable. */
    public synchronized long addTrack(String title, String artist, long albumId, int trackNo, int durationMs, boolean isMusic) {
        long id = nextId++;
        Map<String, Object> album = find(albums, albumId);
        media.add(row(Audio.Media._ID, id, Audio.Media.TITLE, title, Audio.Media.ARTIST, artist,
                Audio.Media.ALBUM, album == null ? null : album.get(Audio.Albums.ALBUM), Audio.Media.ALBUM_ID, albumId,
                Audio.Media.TRACK, trackNo, Audio.Media.DURATION, durationMs, Audio.Media.IS_MUSIC, isMusic ? 1 : 0,
                Audio.Media.DISPLAY_NAME, title + ".mp3", Audio.Media.DATA, "/sdcard/Music/" + title + ".mp3"));
        Uri uri = ContentUris.withAppendedId(Audio.Media.EXTERNAL_CONTENT_URI, id);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(), uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        changed(Audio.Media.EXTERNAL_CONTENT_URI);
        changed(Audio.Albums.EXTERNAL_CONTENT_URI); // the album's song count changed too
        return id;
    }

    /** Adds a playlist holding the given audio ids in that play order; later playlists are newer. */
    public synchronized long addPlaylist(String name, long... audioIds) {
        long id = nextId++;
        playlists.add(row(Audio.Playlists._ID, id, Audio.Playlists.NAME, name, Audio.Playlists.DATE_ADDED, id));
        for (int i = 0; i < audioIds.length; i++) {
            members.add(row(Audio.Playlists.Members._ID, nextId++, Audio.Playlists.Members.PLAYLIST_ID, id,
                    Audio.Playlists.Members.AUDIO_ID, audioIds[i], Audio.Playlists.Members.PLAY_ORDER, i + 1));
        }
        changed(Audio.Playlists.EXTERNAL_CONTENT_URI);
        return id;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        List<Map<String, Object>> rows = new ArrayList<>();
        if (path.size() == 5 && "members".equals(path.get(4))) {
            // members joined with the audio rows, as MediaStore's members view is
            for (Map<String, Object> m : members) {
                Map<String, Object> audio = find(media, (Long) m.get(Audio.Playlists.Members.AUDIO_ID));
                if (audio != null && m.get(Audio.Playlists.Members.PLAYLIST_ID).toString().equals(path.get(3))) {
                    Map<String, Object> r = new LinkedHashMap<>(audio);
                    r.putAll(m);
                    rows.add(r);
                }
            }
        } else if (path.size() == 3 && "playlists".equals(path.get(2))) {
            rows.addAll(playlists);
        } else if (path.size() == 3 && "albums".equals(path.get(2))) {
            rows.addAll(albums);
        } else if (path.size() == 3 && "media".equals(path.get(2))) {
            rows.addAll(media);
        } else {
            throw new IllegalArgumentException("host MediaStore does not serve " + uri);
        }
        rows = select(rows, selection, args);
        sort(rows, sortOrder);
        if (projection == null) {
            projection = rows.isEmpty() ? new String[0] : rows.get(0).keySet().toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> r : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = r.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Reached for albumart/<id> of an album added without art (the others are served by addAlbum). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        throw new FileNotFoundException("no album art for " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("seed the host MediaStore through addAlbum/addTrack/addPlaylist");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    /** A small solid PNG of the colour 0xRRGGBB (also used by the streaming stand-in for covers). */
    public static byte[] png(int rgb) {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            image.setRGB(i % 8, i / 8, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Only the forms the app uses: terms "column = x" or "column != x" (x a literal or ?), joined by AND. */
    private static List<Map<String, Object>> select(List<Map<String, Object>> rows, String selection, String[] args) {
        if (selection == null) {
            return rows;
        }
        List<Map<String, Object>> kept = new ArrayList<>();
        String[] terms = selection.split("(?i) AND ");
        for (Map<String, Object> r : rows) {
            boolean keep = true;
            int arg = 0;
            for (String term : terms) {
                Matcher m = TERM.matcher(term);
                if (!m.matches()) {
                    throw new IllegalArgumentException("host MediaStore cannot evaluate " + selection);
                }
                String want = "?".equals(m.group(3)) ? args[arg++] : m.group(3);
                keep &= String.valueOf(r.get(m.group(1))).equals(want) == "=".equals(m.group(2));
            }
            if (keep) {
                kept.add(r);
            }
        }
        return kept;
    }

    /** "column [COLLATE LOCALIZED] [ASC|DESC]": numbers by value, text ignoring case. */
    private static void sort(List<Map<String, Object>> rows, String sortOrder) {
        if (sortOrder == null) {
            return;
        }
        final String column = sortOrder.trim().split("\\s+")[0];
        final int sign = sortOrder.toUpperCase().endsWith(" DESC") ? -1 : 1;
        Collections.sort(rows, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                Object x = a.get(column), y = b.get(column);
                if (x instanceof Number && y instanceof Number) {
                    return sign * Long.compare(((Number) x).longValue(), ((Number) y).longValue());
                }
                return sign * String.valueOf(x).compareToIgnoreCase(String.valueOf(y));
            }
        });
    }

    private static Map<String, Object> row(Object... pairs) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            r.put((String) pairs[i], pairs[i + 1] instanceof Integer ? Long.valueOf((Integer) pairs[i + 1]) : pairs[i + 1]);
        }
        return r;
    }

    private static Map<String, Object> find(List<Map<String, Object>> rows, long id) {
        for (Map<String, Object> r : rows) {
            if (((Long) r.get("_id")) == id) {
                return r;
            }
        }
        return null;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
