package com.pridarix.companion.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * The sliding up panel of the home screens: the served SlidingUpPanelLayout, with a listener that
 * has no anchored callback and a toggle for the title bar.
 */
public class SlidingUpPanel extends SlidingUpPanelLayout {

	/** Like SlidingUpPanelLayout.PanelSlideListener, without onPanelAnchored. */
	public interface PanelSlideListener {
		public void onPanelSlide(View panel, float slideOffset);

		public void onPanelExpanded(View panel);

		public void onPanelCollapsed(View panel);
	}

	public SlidingUpPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPanelSlideListener(final PanelSlideListener listener) {
		// The panel is never anchored here, so the anchored callback has nothing to pass on.
		super.setPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				listener.onPanelSlide(panel, slideOffset);
			}

			@Override
			public void onPanelExpanded(View panel) {
				listener.onPanelExpanded(panel);
			}

			@Override
			public void onPanelCollapsed(View panel) {
				listener.onPanelCollapsed(panel);
			}
		});
	}

	/**
	 * Expands the panel when it is not expanded, else collapses it.
	 */
	public void toggleSlidingUpPanelDisplay() {
		if (isExpanded()) {
			collapsePane();
		} else {
			expandPane();
		}
	}
}
