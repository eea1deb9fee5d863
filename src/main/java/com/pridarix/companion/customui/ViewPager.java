package com.pridarix.companion.customui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support ViewPager under the name the layouts use; a PagerImageStrip is its direct child.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
