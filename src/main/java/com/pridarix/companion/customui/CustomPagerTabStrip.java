/*
 * Pager tab strip whose own painting in onDraw is suppressed by an empty override; its child views
 * are still drawn.
 */
package com.pridarix.companion.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.PagerTabStrip;
import android.util.AttributeSet;

public class CustomPagerTabStrip extends PagerTabStrip {

	public CustomPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * disable  the default gradient
	 */
	@Override
	protected void onDraw(Canvas canvas) {

	}

}
