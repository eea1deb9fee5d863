package com.pridarix.companion.customui;

import android.widget.AbsListView;

/**
 * Callback interface used to notify the application that an item(s) has been
 * dismissed.
 */
public interface OnDismissCallback {

	/**
	 * Called when the items at the given positions have been dismissed.
	 */
	void onDismiss(AbsListView listView, int[] reverseSortedPositions);

}
