/*
 * Turns each broadcast into one PresetPlayer call: a media-button intent is dispatched by its key
 * code, while the PresetPlayer's own action strings map straight to toggle, next and previous.
 * Actions or keys that match no branch do nothing.
 */
package com.pridarix.companion.presets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.pridarix.util.JBLog;

/**
 * Drives the PresetPlayer from the media buttons and from the buttons of its notification.
 */
public class RemoteControlReceiver extends BroadcastReceiver {
	private static final String TAG = RemoteControlReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		JBLog.d(TAG, "onReceive > " + action);

		if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// Each press sends a down and an up event; only the down event acts.
			if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
				return;
			}
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			// The headset button sends the hook key, so it toggles just like play-pause.
			case KeyEvent.KEYCODE_HEADSETHOOK:
				PresetPlayer.instance().togglePlayPause();
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				PresetPlayer.instance().resume();
				break;
			// Pause and stop both call stop, so the two keys behave the same.
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_STOP:
				PresetPlayer.instance().stop();
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				PresetPlayer.instance().playNext();
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				PresetPlayer.instance().playPrevious();
				break;
			// Keys with no case, such as fast forward, are ignored.
			default:
				break;
			}
		}
		else if (PresetPlayer.MEDIA_PLAY_PAUSE.equals(action)) {
			// These action strings carry no key event, so they skip the down-press filter.
			PresetPlayer.instance().togglePlayPause();
		}
		else if (PresetPlayer.MEDIA_NEXT.equals(action)) {
			PresetPlayer.instance().playNext();
		}
		else if (PresetPlayer.MEDIA_PREVIOUS.equals(action)) {
			PresetPlayer.instance().playPrevious();
		}
	}
}
