/*
 * Runs the preset player screen on a saved album. The screen is opened from the home row. Taps on
 * the disc pause and resume, and swipes skip between tracks. Shuffle reorders the preset's
 * playlist and restores it when turned off. At the last track, repeat decides between wrapping
 * round and moving to the next saved preset. Touches are built as MotionEvents sent to the disc
 * view, and each gesture lets app time pass so the animations and the media player catch up. Every
 * check covers the player's flags, the media player underneath and the screen's texts together.
 */
package com.pridarix.companion.presets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.companion.MusicFragment;
import com.pridarix.companion.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Job 3: the preset player screen. */
public class PresetPlayerJobTest extends MusicHost {

    @Test
    public void playsTapsFlingsShufflesRepeatsAndMovesOn() {
        String blueId = album("Blue", 0x0000ff, "One", "Two", "Three");
        String redId = album("Red", 0xff0000, "Four", "Five");
        LocalMusicService.instance().getPlaylist(blueId).save();
        LocalMusicService.instance().getPlaylist(redId).save(); // newest first: the ring is Red, Blue, Red...

        MusicFragment home = home();
        tapRow((ListView) home.getView().findViewById(R.id.lvPresets), "BLUE");
        MusicPlayerActivity player = (MusicPlayerActivity) host.idle(3000);
        assertPlaying(player, "One", "1 of 3");
        Preset blue = PresetPlayer.instance().getPreset();
        assertEquals(blueId, blue.id());

        View disc = player.findViewById(R.id.imageViewPlaying);
        tap(disc);
        // Both the player's flag and the underlying MediaPlayer are checked, so a pause that only
        // changed the screen would fail.
        assertFalse(PresetPlayer.instance().isPlaying());
        assertFalse(mediaPlayer().isPlaying());
        tap(disc);
        assertPlaying(player, "One", "1 of 3");

        // A negative dx swipes left and moves to the next track; a positive one swipes right and
        // goes back a track.
        fling(disc, -300);
        assertPlaying(player, "Two", "2 of 3");
        fling(disc, 300);
        assertPlaying(player, "One", "1 of 3");

        List<Track> original = new ArrayList<Track>(blue.getPlaylist());
        View shuffle = player.findViewById(R.id.ivShuffle);
        click(shuffle);
        // Shuffle can give back the same order by chance, so it is turned off and on again up to
        // 20 more times. With three tracks, the chance that all 21 tries keep the order is
        // (1/6)^21.
        for (int i = 0; i < 20 && original.equals(blue.getPlaylist()); i++) {
            click(shuffle); // off
            click(shuffle); // on again: a new order (three tracks keep theirs one time in six)
        }
        assertTrue(PresetPlayer.instance().isShuffleEnabled());
        assertNotEquals(original, blue.getPlaylist());
        host.idle(500);
        // After shuffling, the player moves to the new first track; assertSame requires the very
        // same Track object.
        assertSame(blue.getPlaylist().get(0), PresetPlayer.instance().getPlayingTrack());
        click(shuffle);
        assertEquals(original, blue.getPlaylist());

        // From the last track, repeat goes round the same preset; without it the next preset plays.
        click(player.findViewById(R.id.ivRepeat));
        // playLast jumps straight to the final track, so the left swipe that follows goes past the
        // end, where repeat brings back One.
        PresetPlayer.instance().playLast();
        host.idle(500);
        fling(disc, -300);
        assertPlaying(player, "One", "1 of 3");
        click(player.findViewById(R.id.ivRepeat));
        PresetPlayer.instance().playLast();
        host.idle(6000); // "Three" ends (3 s), then Red's intro runs (2.4 s)
        assertEquals(redId, PresetPlayer.instance().getPreset().id());
        assertPlaying(player, "Four", "1 of 2");
    }

    private void assertPlaying(MusicPlayerActivity player, String track, String position) {
        assertTrue(PresetPlayer.instance().isPlaying());
        assertEquals(track, PresetPlayer.instance().getPlayingTrack().name());
        assertTrue(mediaPlayer().isPlaying());
        assertEquals(track, ((TextView) player.findViewById(R.id.tvTrack)).getText().toString());
        assertEquals(position, ((TextView) player.findViewById(R.id.tvTrackNumber)).getText().toString());
    }

    private MediaPlayer mediaPlayer() {
        // playingPlayer is read by reflection so the asserts see the real media player's state,
        // not only the preset player's own flag.
        return ReflectionHelpers.getField(LocalMusicService.instance(), "playingPlayer");
    }

    private void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same x, with no move between them, reads as a tap
        // rather than a swipe.
        touch(v, t, t, MotionEvent.ACTION_DOWN, 200);
        touch(v, t, t + 50, MotionEvent.ACTION_UP, 200);
        host.idle(500);
    }

    /** A quick swipe by dx pixels (negative: to the left), then the slide-out animation. */
    private void fling(View v, int dx) {
        long t = SystemClock.uptimeMillis();
        touch(v, t, t, MotionEvent.ACTION_DOWN, 200);
        for (int i = 1; i <= 3; i++) {
            // Three moves a third of dx apart, 10 ms apart. For dx -300, x goes 200, 100, 0, -100
            // and the up comes at -100 after 40 ms, a fast swipe.
            touch(v, t, t + 10 * i, MotionEvent.ACTION_MOVE, 200 + dx * i / 3);
        }
        touch(v, t, t + 40, MotionEvent.ACTION_UP, 200 + dx);
        host.idle(1000);
    }

    private static void touch(View v, long down, long at, int action, float x) {
        // Every event keeps its gesture's down time and y of 100. Each is recycled after dispatch
        // because obtain takes it from a shared pool.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, 100, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
