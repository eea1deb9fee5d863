/*
 * Checks the preset model directly, without opening any screen. Saved presets link into a ring
 * through nextPreset and previousPreset, and saving is counted per preset and per stored user_xid.
 * Shuffle and unshuffle keep the same tracks and return to the original order. First, next,
 * previous and last step through the track list. TestPreset and NamedTrack make presets and tracks
 * that carry only a name and an id, so no media is loaded. setUp stores one user and empties the
 * streaming service's preset list before each case, so no case sees presets added by an earlier
 * one.
 */
package com.pridarix.companion.presets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.pridarix.companion.CompanionApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The rules the preset jobs rest on: the preset ring, shuffling, and presets saved per user. */
@RunWith(RobolectricTestRunner.class)
public class PresetRulesTest {

    @Before
    public void setUp() {
        signIn("xid-ann");
        SpotifyMusicService.instance().clearPlaylists();
    }

    @Test
    public void savedPresetsFormARingNewestFirst() {
        Preset a = saved("a"), b = saved("b"), c = saved("c");
        PresetPlayer.instance().reloadPresets();
        // Saved in the order a, b, c, the ring runs newest first: c to b to a and back to c, with
        // previousPreset going the other way.
        assertSame(b, c.nextPreset);
        assertSame(a, b.nextPreset);
        assertSame(c, a.nextPreset);
        assertSame(a, c.previousPreset);
        assertSame(c, b.previousPreset);
    }

    @Test
    public void aLonePresetIsItsOwnNextAndPrevious() {
        // With one preset the ring closes on itself, so both links give back that same preset.
        Preset a = saved("a");
        PresetPlayer.instance().reloadPresets();
        assertSame(a, a.nextPreset);
        assertSame(a, a.previousPreset);
    }

    @Test
    public void presetsAreSavedOncePerUser() {
        Preset a = saved("a");
        new PresetFactory(a).save();       // saving again updates the same row
        assertEquals(1, PresetFactory.fromDb().length);
        // A different user_xid does not see ann's row. Saving the same preset under bob adds his
        // own row, and ann still sees exactly one row when she returns. With user_xid null, no
        // rows are listed.
        signIn("xid-bob");
        assertEquals(0, PresetFactory.fromDb().length);
        new PresetFactory(a).save();
        assertEquals(1, PresetFactory.fromDb().length);
        signIn("xid-ann");
        assertEquals(1, PresetFactory.fromDb().length);
        signIn(null);
        assertEquals(0, PresetFactory.fromDb().length);
    }

    @Test
    public void shuffleKeepsTheTracksAndUnshuffleGoesOnInTheOriginalOrder() {
        Preset p = new TestPreset("p", 8);
        List<Track> original = new ArrayList<Track>(p.getPlaylist());
        p.shuffle();
        // Extra shuffles cover the case where a shuffle gives the same order by chance; with 8
        // tracks that is one order in 40320.
        for (int i = 0; i < 20 && original.equals(p.getPlaylist()); i++) {
            p.shuffle();
        }
        assertNotEquals(original, p.getPlaylist());
        assertEquals(new HashSet<Track>(original), new HashSet<Track>(p.getPlaylist()));
        Track current = p.firstTrack();
        // Unshuffling from the current track restores the order. nextTrack then gives the track
        // after it in the original list, or null if it was the last.
        p.unshuffle(current);
        assertEquals(original, p.getPlaylist());
        int at = original.indexOf(current);
        assertSame(at + 1 < original.size() ? original.get(at + 1) : null, p.nextTrack());
    }

    @Test
    public void unshufflingFromATrackNotInThePresetStopsAtTheEnd() throws InterruptedException {
        Preset p = new TestPreset("p", 3);
        List<Track> original = new ArrayList<Track>(p.getPlaylist());
        p.shuffle();
        // on a thread of its own, so a loop that never ends fails the case instead of the build
        Thread unshuffling = new Thread(() -> p.unshuffle(new NamedTrack("elsewhere")));
        unshuffling.setDaemon(true);
        unshuffling.start();
        unshuffling.join(10000);
        assertFalse("unshuffle did not return", unshuffling.isAlive());
        // A track that is not in the preset still restores the order but leaves no position to go
        // on from, so nextTrack gives null.
        assertEquals(original, p.getPlaylist());
        assertNull(p.nextTrack());
    }

    @Test
    public void turningBackGivesThePreviousTrackNotTheSameOne() {
        Preset p = new TestPreset("p", 3);
        Track[] t = p.getPlaylist().toArray(new Track[0]);
        assertSame(t[0], p.firstTrack());
        assertSame(t[1], p.nextTrack());
        // prevTrack after nextTrack goes back to t0 rather than repeating t1. Past the end,
        // nextTrack gives null, and lastTrack puts the position on t2 so that prevTrack gives t1.
        assertSame(t[0], p.prevTrack());
        assertSame(t[1], p.nextTrack());
        assertSame(t[2], p.nextTrack());
        assertNull(p.nextTrack());
        assertSame(t[2], p.lastTrack());
        assertSame(t[1], p.prevTrack());
    }

    private static void signIn(String xid) {
        // Only user_xid is written, and commit writes it before returning, so the next fromDb call
        // already reads the new user.
        PreferenceManager.getDefaultSharedPreferences(CompanionApplication.getApp()).edit()
                .putString("user_xid", xid).commit();
    }

    /** A preset of the streaming service's, saved as MusicServiceFragment saves a chosen one. */
    private static Preset saved(String id) {
        Preset p = new TestPreset(id, 1);
        SpotifyMusicService.instance().addPlaylist(p);
        p.save();
        return p;
    }

    private static class TestPreset extends Preset {
        private final String id;

        TestPreset(String id, int tracks) {
            // Each TestPreset is of the Spotify type and holds tracks named t0, t1 and so on. Its
            // name is its id in upper case, as the lists show it.
            super(Preset.Type.Spotify, tracks(tracks));
            this.id = id;
        }

        @Override
        public String name() {
            return id.toUpperCase();
        }

        @Override
        public String id() {
            return id;
        }
    }

    private static Track[] tracks(int n) {
        Track[] t = new Track[n];
        for (int i = 0; i < n; i++) {
            t[i] = new NamedTrack("t" + i);
        }
        return t;
    }

    /**
     * NamedTrack does not override equals, so tracks compare by identity and two with the same
     * name are different tracks. Each media method does nothing, and each track lasts 1000 ms.
     */
    private static class NamedTrack implements Track {
        private final String name;

        NamedTrack(String name) {
            this.name = name;
        }

        @Override public Preset.Type getType() { return Preset.Type.Spotify; }
        @Override public String name() { return name; }
        @Override public String artists() { return null; }
        @Override public String album() { return null; }
        @Override public Bitmap image() { return null; }
        @Override public Bitmap largeImage() { return null; }
        @Override public int duration() { return 1000; }
        @Override public void loadMeta() { }
        @Override public void load() { }
        @Override public void play() { }
        @Override public void stop() { }
        @Override public void unload() { }
    }
}
