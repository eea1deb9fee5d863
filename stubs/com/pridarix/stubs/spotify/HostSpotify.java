/*
 * Host stand-in (not app code) for the streaming service. Its native libraries (libspotify and
 * libjnispotify) cannot be had on the host and its servers are not rebuilt, so under Robolectric,
 * with com.pridarix.spotify in instrumentedPackages (System.loadLibrary is a no-op there and its
 * native methods go to shadows), these shadows take the natives' place. They keep one in-memory
 * account with a playlist container, playlists, folders, tracks, albums, artists and covers (small
 * PNGs) under small int handles, and call back as the library does: onNotifyMainThread,
 * onMusicDelivery (a 440 Hz tone, in real time) and onEndOfTrack from the stand-in's own thread;
 * login, container, playlist and image callbacks from processEvents, which Session runs on the
 * main looper.
 */
package com.pridarix.stubs.spotify;

import com.pridarix.spotify.Config;
import com.pridarix.spotify.Image;
import com.pridarix.spotify.Playlist;
import com.pridarix.spotify.PlaylistContainer;
import com.pridarix.spotify.Session;
import com.pridarix.stubs.HostMediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HostSpotify {

    /** A track, album, artist, playlist, folder or image of the account. */
    private static final class Item {
        String kind, name;
        int ms;
        int ref;            // a track's album, an album's artist
        int[] refs = {};    // a track's artists, a playlist's tracks
        byte[] png;         // an album's cover, an image's data
        boolean loaded;
    }

    private static final int RATE = 44100;
    private static final int CHUNK = 4410; // 100 ms of 16-bit stereo
    private static final byte[] TONE = new byte[CHUNK * 4];

    static {
        for (int i = 0; i < CHUNK; i++) {
            short v = (short) (3000 * Math.sin(2 * Math.PI * 440 * i / RATE));
            TONE[4 * i] = TONE[4 * i + 2] = (byte) v;
            TONE[4 * i + 1] = TONE[4 * i + 3] = (byte) (v >> 8);
        }
    }

    // Handles are never reused: the app's wrapper caches outlive one test's account.
    private static int nextHandle = 1;
    private static final Map<Integer, Item> items = new HashMap<>();
    private static final List<int[]> entries = new ArrayList<>(); // {playlist type, playlist or folder}
    private static final Deque<Integer> openFolders = new ArrayDeque<>();
    private static final List<Runnable> pending = new ArrayList<>();
    private static String user, password;
    private static int container = nextHandle++;
    private static boolean loggedIn, wake, playing;
    private static Session session;
    private static Thread thread;
    private static int current;
    private static long framesDone, framesTotal;

    private HostSpotify() {
    }

    /** Empties the account and stops playback; call before each run. */
    public static synchronized void reset() {
        items.clear();
        entries.clear();
        openFolders.clear();
        pending.clear();
        user = password = null;
        container = nextHandle++;
        loggedIn = playing = false;
        current = 0;
        session = null;
    }

    public static synchronized void account(String user, String password) {
        HostSpotify.user = user;
        HostSpotify.password = password;
    }

    public static int artist(String name) {
        return add("artist", name, 0, 0, null, new int[0]);
    }

    /** coverRgb (0xRRGGBB) gives the album a cover; null leaves it without. */
    public static int album(String name, int artist, Integer coverRgb) {
        return add("album", name, 0, artist, coverRgb == null ? null : HostMediaStore.png(coverRgb), new int[0]);
    }

    public static int track(String name, int durationMs, int album, int... artists) {
        return add("track", name, durationMs, album, null, artists);
    }

    /** Appends a playlist to the container (inside the open folder, if any). */
    public static synchronized int playlist(String name, int... tracks) {
        int h = add("playlist", name, 0, 0, null, tracks);
        entries.add(new int[]{PlaylistContainer.SP_PLAYLIST_TYPE_PLAYLIST, h});
        return h;
    }

    public static synchronized void startFolder(String name) {
        int h = add("folder", name, 0, 0, null, new int[0]);
        entries.add(new int[]{PlaylistContainer.SP_PLAYLIST_TYPE_START_FOLDER, h});
        openFolders.push(h);
    }

    public static synchronized void endFolder() {
        entries.add(new int[]{PlaylistContainer.SP_PLAYLIST_TYPE_END_FOLDER, openFolders.pop()});
    }

    /** The track being delivered, or 0 when paused or stopped. */
    public static synchronized int playing() {
        return playing ? current : 0;
    }

    private static synchronized int add(String kind, String name, int ms, int ref, byte[] png, int[] refs) {
        Item item = new Item();
        item.kind = kind;
        item.name = name;
        item.ms = ms;
        item.ref = ref;
        item.png = png;
        item.refs = refs;
        items.put(nextHandle, item);
        return nextHandle++;
    }

    private static synchronized Item item(int h) {
        Item item = items.get(h);
        return item == null ? new Item() : item;
    }

    private static String link(int h) {
        return "spotify:" + item(h).kind + ":" + h;
    }

    /** Queues a callback for the next processEvents and has the stand-in thread ask for it. */
    private static synchronized void post(Runnable event) {
        pending.add(event);
        wake = true;
        wakeThread();
    }

    private static synchronized void wakeThread() {
        HostSpotify.class.notifyAll();
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loop();
                }
            }, "host-spotify");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static void loop() {
        while (true) {
            Session s;
            boolean notify;
            int track;
            byte[] pcm = null;
            synchronized (HostSpotify.class) {
                while (!wake && !playing) {
                    try {
                        HostSpotify.class.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                s = session;
                notify = wake;
                wake = false;
                track = current;
                if (s == null) {
                    playing = false;
                    continue;
                }
                if (playing) {
                    // The stub sends the same 100 ms of 440 Hz tone each round instead of the
                    // track's audio, cut to the frames left. For example, a 250 ms track has 11025
                    // frames, sent as 4410, 4410 and then 2205.
                    pcm = Arrays.copyOf(TONE, 4 * (int) Math.max(0, Math.min(CHUNK, framesTotal - framesDone)));
                }
            }
            if (notify) {
                s.onNotifyMainThread();
            }
            if (pcm == null) {
                continue;
            }
            int taken = pcm.length == 0 ? 0 : s.onMusicDelivery(0, RATE, 2, pcm, pcm.length / 4);
            boolean ended;
            synchronized (HostSpotify.class) {
                if (track != current) {
                    continue;
                }
                framesDone += taken;
                ended = playing && framesDone >= framesTotal;
                if (ended) {
                    playing = false;
                }
            }
            try {
                Thread.sleep(taken == 0 ? 10 : taken * 1000L / RATE);
            } catch (InterruptedException e) {
                return;
            }
            if (ended) {
                s.onEndOfTrack();
            }
        }
    }

    private static synchronized int containerHandle() {
        return loggedIn ? container : 0;
    }

    private static int ref(int[] refs, int i) {
        return i >= 0 && i < refs.length ? refs[i] : 0;
    }

    private static synchronized void stopPlayer() {
        playing = false;
        current = 0;
    }

    @Implements(className = "com.pridarix.spotify.Session")
    public static class ShadowSession {
        @RealObject
        private Session real;

        @Implementation
        protected int create(Config cfg) {
            synchronized (HostSpotify.class) {
                session = real;
                return nextHandle++;
            }
        }

        @Implementation
        protected void release(int ptr) {
            synchronized (HostSpotify.class) {
                stopPlayer();
                session = null;
            }
        }

        @Implementation
        protected int processEvents(int ptr) {
            while (true) {
                Runnable event;
                synchronized (HostSpotify.class) {
                    if (pending.isEmpty()) {
                        // The stub always asks to be called again in 1000 ms. A callback queued
                        // later reaches the main thread through the onNotifyMainThread that post
                        // triggers, not through this timeout.
                        return 1000;
                    }
                    event = pending.remove(0);
                }
                event.run();
            }
        }

        @Implementation
        protected void login(int ptr, final String name, final String pass) {
            synchronized (HostSpotify.class) {
                session = real;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    boolean ok;
                    synchronized (HostSpotify.class) {
                        // Credentials are checked only against the one account set by account(),
                        // where the real library asks its servers. With no account set, user is
                        // null and every login fails.
                        ok = user != null && user.equals(name) && password.equals(pass);
                        loggedIn = ok;
                    }
                    real.onLoggedIn(ok ? com.pridarix.spotify.Error.SP_ERROR_OK
                            : com.pridarix.spotify.Error.SP_ERROR_BAD_USERNAME_OR_PASSWORD);
                    if (ok) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                loaded();
                            }
                        });
                    }
                }
            });
        }

        /** The container is loaded, then each playlist reports an update done. */
        private void loaded() {
            List<int[]> list;
            int pc;
            synchronized (HostSpotify.class) {
                list = new ArrayList<>(entries);
                pc = container;
            }
            PlaylistContainer.onContainerLoaded(pc);
            for (int[] entry : list) {
                if (entry[0] == PlaylistContainer.SP_PLAYLIST_TYPE_PLAYLIST) {
                    for (boolean done : new boolean[]{false, true}) {
                        ReflectionHelpers.callStaticMethod(Playlist.class, "onPlaylistUpdateInProgress",
                                ClassParameter.from(int.class, entry[1]), ClassParameter.from(boolean.class, done));
                    }
                }
            }
        }

        @Implementation
        protected void logout(int ptr) {
            post(new Runnable() {
                @Override
                public void run() {
                    synchronized (HostSpotify.class) {
                        loggedIn = false;
                        stopPlayer();
                    }
                    real.onLoggedOut();
                }
            });
        }

        /**
         * The only states reported are logged in and logged out. The real library also has
         * disconnected, undefined and offline states, which never occur here.
         */
        @Implementation protected int getConnectionState(int ptr) { return containerHandle() != 0 ? 1 : 0; } // LOGGED_IN : LOGGED_OUT

        @Implementation
        protected int playerLoad(int ptr, int track) {
            synchronized (HostSpotify.class) {
                if (!loggedIn || !"track".equals(item(track).kind)) {
                    return com.pridarix.spotify.Error.SP_ERROR_TRACK_NOT_PLAYABLE;
                }
                playing = false;
                current = track;
                framesDone = 0;
                framesTotal = (long) item(track).ms * RATE / 1000;
                return com.pridarix.spotify.Error.SP_ERROR_OK;
            }
        }

        @Implementation protected void playerUnload(int ptr, int track) { stopPlayer(); }

        @Implementation
        protected void playerSeek(int ptr, int offsetMs) {
            synchronized (HostSpotify.class) {
                framesDone = (long) offsetMs * RATE / 1000;
            }
        }

        @Implementation
        protected void playerPlay(int ptr, boolean play) {
            synchronized (HostSpotify.class) {
                playing = play && current != 0;
                wakeThread();
            }
        }

        @Implementation protected int getPlaylistContainer(int ptr) { return containerHandle(); }
    }

    @Implements(className = "com.pridarix.spotify.PlaylistContainer")
    public static class ShadowPlaylistContainer {
        private static int[] entry(int index) {
            synchronized (HostSpotify.class) {
                return index < entries.size() ? entries.get(index) : new int[]{PlaylistContainer.SP_PLAYLIST_TYPE_PLACEHOLDER, 0};
            }
        }

        @Implementation protected static boolean isLoaded(int pc) { return containerHandle() != 0; }
        @Implementation protected static int size(int pc) { synchronized (HostSpotify.class) { return entries.size(); } }
        @Implementation protected static int getPlaylistType(int pc, int i) { return entry(i)[0]; }
        @Implementation protected static int getPlaylist(int pc, int i) { return entry(i)[0] == PlaylistContainer.SP_PLAYLIST_TYPE_PLAYLIST ? entry(i)[1] : 0; }
        @Implementation protected static String getFolderName(int pc, int i) { return entry(i)[0] == PlaylistContainer.SP_PLAYLIST_TYPE_START_FOLDER ? item(entry(i)[1]).name : null; }
        @Implementation protected static long getFolderId(int pc, int i) { return entry(i)[0] == PlaylistContainer.SP_PLAYLIST_TYPE_PLAYLIST ? 0 : entry(i)[1]; }
    }

    @Implements(className = "com.pridarix.spotify.Playlist")
    public static class ShadowPlaylist {
        @Implementation protected static boolean isLoaded(int pl) { return item(pl).kind != null; }
        @Implementation protected static int size(int pl) { return item(pl).refs.length; }
        @Implementation protected static int getTrack(int pl, int i) { return ref(item(pl).refs, i); }
        @Implementation protected static String name(int pl) { return item(pl).name; }
        @Implementation protected static String link(int pl) { return HostSpotify.link(pl); }
    }

    @Implements(className = "com.pridarix.spotify.Track")
    public static class ShadowTrack {
        /**
         * Any handle made here counts as loaded at once, while the real library can answer false
         * until metadata arrives. A handle not in items gives false, because item returns an empty
         * Item whose kind is null.
         */
        @Implementation protected static boolean isLoaded(int t) { return item(t).kind != null; }
        @Implementation protected static int getArtistCount(int t) { return item(t).refs.length; }
        @Implementation protected static int getArtist(int t, int i) { return ref(item(t).refs, i); }
        @Implementation protected static String name(int t) { return item(t).name; }
        @Implementation protected static int duration(int t) { return item(t).ms; }
        @Implementation protected static int getAlbum(int t) { return item(t).ref; }
    }

    @Implements(className = "com.pridarix.spotify.Album")
    public static class ShadowAlbum {
        @Implementation protected static String name(int a) { return item(a).name; }
        @Implementation protected static boolean isLoaded(int a) { return item(a).kind != null; }
        @Implementation protected static String link(int a) { return HostSpotify.link(a); }
        @Implementation protected static int getArtist(int a) { return item(a).ref; }

        /** The image id: the album's handle and the size asked for. */
        @Implementation
        protected static byte[] getCover(int a, int size) {
            // Real album covers have 20-byte image ids from the library. Here the album handle and
            // the requested size fill the first eight bytes and the other twelve stay zero.
            // ShadowImage.create reads back only the handle, so every size gives the same picture.
            return item(a).png == null ? null : ByteBuffer.allocate(20).putInt(a).putInt(size).array();
        }
    }

    @Implements(className = "com.pridarix.spotify.Artist")
    public static class ShadowArtist {
        @Implementation protected static String name(int a) { return item(a).name; }
        @Implementation protected static boolean isLoaded(int a) { return item(a).kind != null; }
        @Implementation protected static String link(int a) { return HostSpotify.link(a); }
    }

    /** An image loads after it is created: onImageLoaded comes from the next processEvents. */
    @Implements(className = "com.pridarix.spotify.Image")
    public static class ShadowImage {
        @Implementation
        protected static int create(int sessionPtr, byte[] coverId) {
            byte[] png = item(ByteBuffer.wrap(coverId).getInt()).png;
            if (png == null) {
                return 0;
            }
            final int h = add("image", null, 0, 0, png, new int[0]);
            post(new Runnable() {
                @Override
                public void run() {
                    synchronized (HostSpotify.class) {
                        item(h).loaded = true;
                    }
                    ReflectionHelpers.callStaticMethod(Image.class, "onImageLoaded", ClassParameter.from(int.class, h));
                }
            });
            return h;
        }

        @Implementation protected static boolean isLoaded(int image) { return item(image).loaded; }
        @Implementation protected static String link(int image) { return HostSpotify.link(image); }
        @Implementation protected static byte[] getData(int image) { return item(image).loaded ? item(image).png.clone() : null; }
    }
}
