/*
 * Shows one shortcut settings page as a padded white ListView without dividers, backed by the
 * adapter passed in at construction.
 */
package com.pridarix.companion;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

public class ShortcutSettingFragment extends Fragment {
    HomeFragmentActivity context;

    ShortcutListAdapter adapter;

    /**
     * Leaves context and adapter null; a fragment the system re-creates through this constructor
     * shows a list with no adapter.
     */
    public ShortcutSettingFragment() {
    }

    public ShortcutSettingFragment(HomeFragmentActivity context, ShortcutListAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ListView listView = new ListView(inflater.getContext());
        listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        listView.setAdapter(adapter);
        listView.setBackgroundColor(Color.WHITE);
        // Matching the cache hint to the white background keeps the list from showing a different
        // colour while it scrolls.
        listView.setCacheColorHint(Color.WHITE);

        // No dividers here; SEPARATOR rows draw their own line.
        listView.setDividerHeight(0);

        Resources resources = getResources();
        // Converts 25 dp to pixels: at 320 dpi the factor is 2.0, giving 50 px; at 240 dpi, 37.5
        // is truncated to 37.
        int margin = (int) (25 * (resources.getDisplayMetrics().densityDpi / 160f));
        listView.setPadding(margin, 0, margin, 0);
        // Puts the scrollbar inside the side padding instead of over row content.
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        return listView;
    }

    public ShortcutListAdapter getAdapter() {
        return adapter;
    }

}
