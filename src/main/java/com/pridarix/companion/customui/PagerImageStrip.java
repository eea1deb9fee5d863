package com.pridarix.companion.customui;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Image tabs for a ViewPager whose adapter is a FragmentPagerImageAdapter. Like PagerTabStrip it
 * must be a direct child of the pager. Each page shows its image resource, or its head view when it
 * has none. Pages other than the current one are drawn with the non-primary alpha, and only the
 * current page's AnimatableView is animated.
 */
@ViewPager.DecorView
public class PagerImageStrip extends LinearLayout {

	/**
	 * A head view with an animation that runs while its page is the current one.
	 */
	public static abstract class AnimatableView extends FrameLayout {

		public AnimatableView(Context context) {
			super(context);
			onCreate(context);
		}

		/** Builds the view's content; called from the constructor. */
		public abstract void onCreate(Context context);

		public abstract void startAnimation();

		public abstract void stopAnimation();
	}

	private ViewPager mPager;
	private PagerAdapter mAdapter;
	/* one entry per page, null for a page without image or head view */
	private final ArrayList<View> mImages = new ArrayList<View>();
	private float mNonPrimaryAlpha = 0.6f;
	private View.OnClickListener mOnImageClick;
	private final PageListener mPageListener = new PageListener();

	public PagerImageStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	/**
	 * Alpha (0 to 1) of the images of the pages that are not the current one.
	 */
	public void setNonPrimaryAlpha(float alpha) {
		mNonPrimaryAlpha = alpha;
		if (mPager != null) {
			updateCurrent(mPager.getCurrentItem());
		}
	}

	/**
	 * Called when the current page's image is tapped. Tapping another page's image moves the
	 * pager to that page.
	 */
	public void setOnImageClick(View.OnClickListener listener) {
		mOnImageClick = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mPager = (ViewPager) getParent();
		mPager.addOnPageChangeListener(mPageListener);
		mPager.addOnAdapterChangeListener(mPageListener);
		updateAdapter(mPager.getAdapter());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mPager != null) {
			mPager.removeOnPageChangeListener(mPageListener);
			mPager.removeOnAdapterChangeListener(mPageListener);
			updateAdapter(null);
			mPager = null;
		}
	}

	private void updateAdapter(PagerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mPageListener);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mPageListener);
		}
		updateImages();
	}

	private void updateImages() {
		for (View v : mImages) {
			if (v instanceof AnimatableView) {
				((AnimatableView) v).stopAnimation();
			}
		}
		mImages.clear();
		removeAllViews();
		if (!(mAdapter instanceof FragmentPagerImageAdapter)) {
			return;
		}
		FragmentPagerImageAdapter adapter = (FragmentPagerImageAdapter) mAdapter;
		for (int i = 0; i < adapter.getCount(); i++) {
			View v;
			int resId = adapter.getPageImageResource(i);
			if (resId >= 0) {
				ImageView iv = new ImageView(getContext());
				iv.setImageResource(resId);
				iv.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				v = iv;
			} else {
				v = adapter.getPageImageHeadView(i);
			}
			mImages.add(v);
			if (v != null) {
				v.setOnClickListener(mImageClick);
				addView(v);
			}
		}
		if (mPager != null) {
			updateCurrent(mPager.getCurrentItem());
		}
	}

	private void updateCurrent(int current) {
		for (int i = 0; i < mImages.size(); i++) {
			View v = mImages.get(i);
			if (v == null) {
				continue;
			}
			v.setAlpha(i == current ? 1f : mNonPrimaryAlpha);
			if (v instanceof AnimatableView) {
				if (i == current) {
					((AnimatableView) v).startAnimation();
				} else {
					((AnimatableView) v).stopAnimation();
				}
			}
		}
	}

	private final View.OnClickListener mImageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = mImages.indexOf(v);
			if (position == mPager.getCurrentItem()) {
				if (mOnImageClick != null) {
					mOnImageClick.onClick(v);
				}
			} else {
				mPager.setCurrentItem(position);
			}
		}
	};

	private class PageListener extends DataSetObserver implements ViewPager.OnPageChangeListener,
			ViewPager.OnAdapterChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			updateCurrent(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
			updateAdapter(newAdapter);
		}

		@Override
		public void onChanged() {
			updateImages();
		}
	}
}
