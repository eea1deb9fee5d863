package com.pridarix.companion.presets;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Registers the receiver of the media buttons (headset and remote control keys).
 */
public class MediaButtonHelper {

	public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
		audioManager.registerMediaButtonEventReceiver(receiver);
	}

	public static void unregisterMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
		audioManager.unregisterMediaButtonEventReceiver(receiver);
	}
}
