/*
 * Drives local music presets end to end. Tracks, albums and playlists put in the media store show
 * up on the music services screen's Local page. Choosing an entry with tracks closes that screen
 * and adds the entry to the home screen's presets. Deleting it from there empties both the list
 * and the saved presets. Each tap goes through MusicHost's helpers, which let app time pass before
 * the next assert.
 */
package com.pridarix.companion.presets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.pridarix.companion.MusicFragment;
import com.pridarix.companion.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 1: local music presets, from the Local tab to MusicFragment and back out. */
public class LocalMusicJobTest extends MusicHost {

    @Test
    public void localPlaylistsAndAlbumsBecomePresets() {
        long blue = media.addAlbum("Blue", "Ann", 0x0000ff);
        long one = media.addTrack("One", "Ann", blue, 1, 3000);
        long two = media.addTrack("Two", "Ann", blue, 2, 3000);
        // The playlist lists Two before One, the reverse of their album track numbers, so the
        // asserts below show the preset keeps the playlist's order rather than the album's.
        long mixId = media.addPlaylist("Mix", two, one);
        media.addPlaylist("Empty");

        MusicFragment home = home();
        ListView presets = (ListView) home.getView().findViewById(R.id.lvPresets);
        assertEquals(0, presets.getAdapter().getCount());

        MusicServicePager pager = addPreset(home);
        ListView local = (ListView) page(pager, 0).getView().findViewById(R.id.lvPlaylists);
        assertEquals("MIX\nEMPTY\nBLUE\n", rows(local)); // playlists first, then albums
        Preset mix = LocalMusicService.instance().getPlaylist(
                android.provider.MediaStore.Audio.Playlists.Members.getContentUri("external", mixId).toString());
        assertEquals("Two", mix.getTrack(0).name());
        assertEquals("One", mix.getTrack(1).name());

        tapRow(local, "EMPTY"); // not chosen: a toast says it has no tracks
        assertEquals(pager.getString(R.string.error_no_tracks), ShadowToast.getTextOfLatestToast());
        assertFalse(pager.isFinishing());
        tapRow(local, "MIX");
        assertTrue(pager.isFinishing());
        assertSame(home, musicFragment());
        assertEquals("MIX\n", rows(presets));

        // getView is called with no view to reuse, so the row is built new and its delete button's
        // visibility reflects the adapter's state after the long press.
        longPressRow(presets, "MIX");
        View x = presets.getAdapter().getView(0, null, presets).findViewById(R.id.ivDeleteRight);
        assertEquals(View.VISIBLE, x.getVisibility());
        click(x);
        assertEquals(0, presets.getAdapter().getCount());
        assertEquals(0, PresetFactory.fromDb().length);
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.presetsCloudLayout).getVisibility());
    }
}
