package com.pridarix.companion.presets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.pridarix.companion.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The music services screen made again from its saved state. */
public class MusicServicePagerTest extends MusicHost {

    @Test
    public void madeAgainFromItsSavedStateItListsThePlaylists() {
        media.addTrack("One", "Ann", media.addAlbum("Blue", "Ann", 0x0000ff), 1, 3000);
        MusicServicePager pager = addPreset(home());
        // the phone turns to its night theme: the screen is made again from its saved state
        RuntimeEnvironment.setQualifiers("+night");
        ActivityController<?> c = ReflectionHelpers.getField(shadowOf(pager), "controller");
        c.configurationChange().visible();
        MusicServicePager again = (MusicServicePager) host.idle(500);
        assertTrue(again != pager);
        assertTrue(rows((ListView) page(again, 0).getView().findViewById(R.id.lvPlaylists)).contains("BLUE\n"));
    }
}
