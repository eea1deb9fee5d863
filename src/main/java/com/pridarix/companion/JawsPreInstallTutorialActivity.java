/*
 * Shows the pre-install tutorial in a pager with one page, or two for Miniberry devices, and keeps
 * the breadcrumb images in step with the selected page through the pager's page-change listener.
 */
package com.pridarix.companion;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.pridarix.audiowidgets.PridarixDevice;

public class JawsPreInstallTutorialActivity extends Activity {

    ImageView breadScrumb1;

    ImageView breadScrumb2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window, and the
        // no-title feature must be requested before setContentView.
        setTheme(HomeFragmentActivity.theme);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.jaws_preinstall);
        breadScrumb1 = (ImageView) findViewById(R.id.jawsBreadcrumbImage1);
        breadScrumb2 = (ImageView) findViewById(R.id.jawsBreadcrumbImage2);
        final ViewPager vp = (ViewPager)findViewById(R.id.jawsPreinstallPager);

        int numPages = 1;
        if(PridarixDevice.instance().isMiniberry()) {
            numPages = 2;
        }

        // With a single page, the second breadcrumb is hidden because no page can ever select it.
        if (numPages == 1) {
            breadScrumb2.setVisibility(View.GONE);
        }
        PreIntallPagerAdapter adapter = new PreIntallPagerAdapter(this, numPages);

        vp.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        vp.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                changePageBreadScrumb(page);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

    }

    /**
     * Handles pages 0 and 1 only; any other index leaves both images as they are.
     */
    public void changePageBreadScrumb(int page) {
        if (page == 0) {
            breadScrumb1.setImageResource(R.drawable.current_tab);
            breadScrumb2.setImageResource(R.drawable.inactive_tab);
        } else if (page == 1) {
            breadScrumb1.setImageResource(R.drawable.inactive_tab);
            breadScrumb2.setImageResource(R.drawable.current_tab);
        }

    }
}
