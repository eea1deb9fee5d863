package com.pridarix.companion.presets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.pridarix.companion.SetupActivity;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.Test;

/** Job 3, last part: with no speaker connected the player screen hands over to setup. */
public class NoDevicePlayerJobTest extends MusicHost {

    @Override
    protected FakeSpeaker.Model speaker() {
        return null;
    }

    @Test
    public void playerGoesToSetupWithoutADevice() {
        String blue = album("Blue", 0x0000ff, "One");
        LocalMusicService.instance().getPlaylist(blue).save();

        Activity a = host.open(new Intent(host.app, MusicPlayerActivity.class)
                .putExtra(MusicPlayerActivity.EXTRA_MUSIC_SERVICE, "Local")
                .putExtra(MusicPlayerActivity.EXTRA_PLAYLIST_ID, blue));
        a = host.idle(3000);
        assertTrue(host.screen(a), a instanceof SetupActivity);
        assertFalse(MusicPlayerActivity.isVisible);
        // the intro of the finished screen starts no playback behind setup
        assertFalse(PresetPlayer.instance().isPlaying());
    }
}
