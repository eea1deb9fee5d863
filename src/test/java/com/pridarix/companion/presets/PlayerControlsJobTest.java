/*
 * Plays a saved local album from the home screen, then steers playback only through the
 * notification's controls and through media button broadcasts, checking the play state and the
 * playing track after each press. The notification is looked up only after back leaves the player
 * screen, so the steps must keep that order. Each press lets 300 ms of app time pass so the player
 * can react before the asserts run.
 */
package com.pridarix.companion.presets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pridarix.companion.MusicFragment;
import com.pridarix.companion.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Job 4: the notification's buttons and the media buttons drive the player off its screen. */
public class PlayerControlsJobTest extends MusicHost {

    @Test
    public void notificationAndMediaButtonsPlayPauseAndSkip() {
        // With three tracks, skipping forward from One lands on Two and skipping back returns to
        // One without reaching either end of the album.
        String blue = album("Blue", 0x0000ff, "One", "Two", "Three");
        LocalMusicService.instance().getPlaylist(blue).save();
        MusicFragment home = home();
        tapRow((ListView) home.getView().findViewById(R.id.lvPresets), "BLUE");
        host.idle(3000);
        assertEquals("One", PresetPlayer.instance().getPlayingTrack().name());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(4012)); // none while the player screen shows

        host.front().onBackPressed();
        host.follow();
        Notification n = shadowOf(nm).getNotification(4012);
        assertNotNull(n);
        // The notification's remote views are inflated into a real view tree so their buttons'
        // click handlers can be fired as a tap would fire them.
        View controls = n.contentView.apply(host.app, new FrameLayout(host.app));
        press(controls, R.id.ivPlayPause);
        assertFalse(PresetPlayer.instance().isPlaying());
        press(controls, R.id.ivPlayPause);
        assertTrue(PresetPlayer.instance().isPlaying());
        press(controls, R.id.ivNext);
        assertEquals("Two", PresetPlayer.instance().getPlayingTrack().name());
        press(controls, R.id.ivPrevious);
        assertEquals("One", PresetPlayer.instance().getPlayingTrack().name());

        // the receiver the player registered for the media buttons
        ComponentName receiver = ReflectionHelpers.getField(PresetPlayer.instance(), "responder");
        // The keys start from the state the notification presses left: playing on One. So
        // play/pause pauses, the headset hook resumes, and next and previous move to Two and back.
        key(receiver, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(PresetPlayer.instance().isPlaying());
        key(receiver, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(PresetPlayer.instance().isPlaying());
        key(receiver, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Two", PresetPlayer.instance().getPlayingTrack().name());
        key(receiver, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("One", PresetPlayer.instance().getPlayingTrack().name());
        assertTrue(PresetPlayer.instance().isPlaying());
    }

    /**
     * performClick returns true only when a click listener ran, so a button with no handler fails
     * the case here.
     */
    private void press(View controls, int id) {
        assertTrue(controls.findViewById(id).performClick());
        host.idle(300);
    }

    /** A press as the phone sends it: a down and an up key event to the registered receiver. */
    private void key(ComponentName receiver, int code) {
        // Setting the component makes each broadcast explicit, so it goes to the player's
        // registered receiver by name.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(receiver)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        }
        host.idle(300);
    }
}
