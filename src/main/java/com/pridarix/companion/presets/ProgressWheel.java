package com.pridarix.companion.presets;

import android.content.Context;
import android.util.AttributeSet;

import com.pridarix.companion.customui.LocatorProgressWheel;

/**
 * The player's progress wheel: the locator wheel (same ProgressWheel attributes and setProgress),
 * with colour setters for the player's theme.
 */
public class ProgressWheel extends LocatorProgressWheel {

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBarColor(int barColor) {
		this.barColor = barColor;
		setupPaints();
		invalidate();
	}

	public void setRimColor(int rimColor) {
		this.rimColor = rimColor;
		setupPaints();
		invalidate();
	}
}
