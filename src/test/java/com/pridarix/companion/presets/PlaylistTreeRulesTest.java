/*
 * Builds a streaming account whose container nests playlists in two folders. It signs in by
 * calling the service's login directly, then waits until the container's playlists and the
 * service's presets both name exactly A, B, C and D. The container check keeps order, so the
 * folder markers must be gone and the nested playlists must stay in place. The preset check
 * compares sets, so only which presets exist counts.
 */
package com.pridarix.companion.presets;

import static org.junit.Assert.assertTrue;

import com.pridarix.spotify.Playlist;
import com.pridarix.spotify.PlaylistContainer;
import com.pridarix.spotify.Session;
import com.pridarix.stubs.FakeSpeaker;
import com.pridarix.stubs.spotify.HostSpotify;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playlist tree is built from the container's flat list of playlists and folder markers. */
public class PlaylistTreeRulesTest extends MusicHost {

    @Override
    protected FakeSpeaker.Model speaker() {
        return null;
    }

    @Test
    public void playlistsInFoldersBecomePresetsInContainerOrder() {
        // C sits in Night, which sits inside Road, so the flat list asserted below must come out
        // in the order the playlists were added.
        HostSpotify.account("ann", "tune");
        HostSpotify.playlist("A");
        HostSpotify.startFolder("Road");
        HostSpotify.playlist("B");
        HostSpotify.startFolder("Night");
        HostSpotify.playlist("C");
        HostSpotify.endFolder();
        HostSpotify.endFolder();
        HostSpotify.playlist("D");

        // login is not reached from the test's package, so reflection calls it with its two string
        // parameters instead of going through the sign-in dialog.
        ReflectionHelpers.callInstanceMethod(SpotifyMusicService.instance(), "login",
                ClassParameter.from(String.class, "ann"), ClassParameter.from(String.class, "tune"));
        List<String> tree = Arrays.asList("A", "B", "C", "D");
        assertTrue(host.await(10000, () -> tree.equals(container())));
        assertTrue(host.await(10000, () -> new HashSet<String>(tree).equals(presets())));
    }

    /** The names of the signed-in session's container's playlists, in its order. */
    private static List<String> container() {
        // The session, and then its container, stay null until login has gone through. In that
        // case the helper returns an empty list and host.await keeps polling.
        Session session = ReflectionHelpers.getField(SpotifyMusicService.instance(), "session");
        PlaylistContainer container = session == null ? null : ReflectionHelpers.<PlaylistContainer>getField(session, "container");
        List<String> names = new ArrayList<String>();
        if (container != null) {
            for (Playlist pl : container.getPlaylists()) {
                names.add(pl.name());
            }
        }
        return names;
    }

    private static Set<String> presets() {
        Set<String> names = new HashSet<String>();
        for (Preset p : SpotifyMusicService.instance().getPlaylists()) {
            names.add(p.name());
        }
        return names;
    }
}
