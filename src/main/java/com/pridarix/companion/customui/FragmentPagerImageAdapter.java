package com.pridarix.companion.customui;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

/**
 * Pager adapter that, for each page position, also supplies an indicator image resource and a
 * header view.
 */
public abstract class FragmentPagerImageAdapter extends FragmentPagerAdapter {

	public FragmentPagerImageAdapter(FragmentManager fm) {
		super(fm);
	}

	/** for showing the top indicator image **/
	public abstract int getPageImageResource (int position);
	
	/** for show the top indicator textView **/
	public abstract View getPageImageHeadView (int position);
	
}
