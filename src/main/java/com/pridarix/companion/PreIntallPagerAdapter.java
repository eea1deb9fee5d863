/*
 * Supplies the preinstall instruction pages to a ViewPager, with the page count fixed by the
 * constructor. With a count of 2, position 0 shows page 1 and position 1 shows page 2. With a
 * count of 1, the only page is page 2. Each instantiateItem inflates a fresh view and adds it to
 * the container, destroyItem removes it again, and the view itself serves as the page key.
 */
package com.pridarix.companion;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridarix.util.Fonts;

class PreIntallPagerAdapter extends PagerAdapter {
	Activity activity;
	View[] views;
	int pageCount;

	public PreIntallPagerAdapter(Activity context,int count) {
		activity = context;
		pageCount = count;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = null;
		switch (position) {
		case 0:
			// With a single page, show only the second page
			if(pageCount == 1){
				v = getPreinstallPage2();
			}else{
				v = getPreinstallPage1();
			}
			break;
		case 1:
			v = getPreinstallPage2();
			break;
		default:
			break;
		}
		// No view is built for positions above 1, so nothing is added to the container for them.
		if(v != null){
			Fonts.setTypeface(v, Fonts.tfGothamBook);
			container.addView(v);
		}
		return v;
	}

	private View getPreinstallPage1(){
		return LayoutInflater.from(activity).inflate(R.layout.jaws_preisntall_page1, null);
	}

	private View getPreinstallPage2(){
		View v = LayoutInflater.from(activity).inflate(R.layout.jaws_preisntall_page2, null);
		View ivOkLayout = v.findViewById(R.id.tvOKIllDo);
		// Tapping OK finishes the hosting activity, which closes the whole pager.
		ivOkLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		return v;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so a plain identity check
		// matches a view to its page.
		return view == object;
	}
}
