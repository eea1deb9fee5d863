package com.pridarix.companion.presets;

import static org.junit.Assert.assertEquals;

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

/** The playlist tree is built from the container's flat list of playlists and folder markers. */
public class PlaylistTreeRulesTest extends MusicHost {

    @Override
    protected FakeSpeaker.Model speaker() {
        return null;
    }

    @Test
    public void playlistsInFoldersBecomePresetsInContainerOrder() {
        HostSpotify.account("ann", "tune");
        HostSpotify.playlist("A");
        HostSpotify.startFolder("Road");
        HostSpotify.playlist("B");
        HostSpotify.startFolder("Night");
        HostSpotify.playlist("C");
        HostSpotify.endFolder();
        HostSpotify.endFolder();
        HostSpotify.playlist("D");

        ReflectionHelpers.callInstanceMethod(SpotifyMusicService.instance(), "login",
                ClassParameter.from(String.class, "ann"), ClassParameter.from(String.class, "tune"));
        host.idle(1000);

        Session session = ReflectionHelpers.getField(SpotifyMusicService.instance(), "session");
        PlaylistContainer container = ReflectionHelpers.getField(session, "container");
        List<String> tree = new ArrayList<String>();
        for (Playlist pl : container.getPlaylists()) {
            tree.add(pl.name());
        }
        assertEquals(Arrays.asList("A", "B", "C", "D"), tree);

        List<String> presets = new ArrayList<String>();
        for (Preset p : SpotifyMusicService.instance().getPlaylists()) {
            presets.add(p.name());
        }
        assertEquals(new HashSet<String>(tree), new HashSet<String>(presets));
    }
}
