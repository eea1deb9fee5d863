/*
 * Touch listener that can also report whether a swipe is currently in progress.
 */
package com.pridarix.companion.customui;

import android.view.View;

public interface SwipeOnTouchListener extends View.OnTouchListener {

	boolean isSwiping();

}
