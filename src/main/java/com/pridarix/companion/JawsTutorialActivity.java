/*
 * Shows a four-page tutorial in a ViewPager, highlighting one breadcrumb per page and running the
 * adapter's hand animation only while the third page is selected. Leaving through Back, or through
 * the last page's link, which calls onBackPressed, stores has_jaws_shown in the default
 * preferences before finishing. Each resume logs a page-view event.
 */
package com.pridarix.companion;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.util.Fonts;

public class JawsTutorialActivity extends Activity {
    
    /**
     * The page count is shared with JawsTutorialPagerAdapter.getCount and sizes the breadcrumb
     * array, so it must match the four breadcrumb views looked up in onCreate.
     */
    public static final int TOTAL_PAGES = 4;

    public interface AnimatableTutorialView {
        public void startAnimation();
        public void stopAnimation();
    }

    ImageView breadCrunmbs[];

    JawsTutorialPagerAdapter adapter;

    private static final String TAG = JawsTutorialActivity.class.getSimpleName();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(HomeFragmentActivity.theme);
        super.onCreate(savedInstanceState);        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.jaws_tutorial);
        
        View rootView = findViewById(android.R.id.content).getRootView();
        // Applies the typeface to the whole view tree, starting from the window root.
        Fonts.setTypeface(rootView, Fonts.tfGothamBook);
        
        breadCrunmbs = new ImageView[TOTAL_PAGES];

        breadCrunmbs[0] = (ImageView) findViewById(R.id.jawsBreadcrumbImage1);
        breadCrunmbs[1] = (ImageView) findViewById(R.id.jawsBreadcrumbImage2);
        breadCrunmbs[2] = (ImageView) findViewById(R.id.jawsBreadcrumbImage3);
        breadCrunmbs[3] = (ImageView) findViewById(R.id.jawsBreadcrumbImage4);
        
        final ViewPager vp = (ViewPager)findViewById(R.id.jawsTutorialPager);
        adapter = new JawsTutorialPagerAdapter(this);
        vp.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        vp.setOnPageChangeListener(new OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int page) {
                changePageBreadScrumb(page);
                // Index 2 is the third page, whose hand views the adapter keeps; every other
                // selection stops the animation, so it runs only while that page is selected.
                if(page == 2) {
                    adapter.startHandsAnimation();
                } else {
                    adapter.stopHandsAnimation();
                }
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                
            }
            
            @Override
            public void onPageScrollStateChanged(int arg0) {
                
            }
        });
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        com.pridarix.companion.datamodel.SystemEvents pageView = SystemEvents.getPageViewEvent(
                TAG);
        SystemEvents.builder.insert(CompanionProvider.getDatabase(), pageView);
    }
    
    /**
     * super.onBackPressed is not called; finish closes the screen only after commit has written
     * the flag, so the tutorial is marked as shown first.
     */
    @Override
    public void onBackPressed() {

        final SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this.getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("has_jaws_shown", true);
        editor.commit();
        finish();
    }
    
    public void changePageBreadScrumb(int page) {
    	// An index past the array is ignored. Otherwise exactly the matching crumb gets
    	// current_tab and the rest get inactive_tab; for example, page 1 highlights the second
    	// crumb.
    	if(page < breadCrunmbs.length) {
    		for(int i = 0; i < breadCrunmbs.length; i++) {
    			ImageView crumb = breadCrunmbs[i];
    			if(page == i) {
					crumb.setImageResource(R.drawable.current_tab);					
				} else {
					crumb.setImageResource(R.drawable.inactive_tab);
				}
    		}
    	}
    }
    
}
