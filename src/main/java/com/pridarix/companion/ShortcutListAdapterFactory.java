/*
 * Builds one ShortcutListAdapter per shortcut settings page on first use and returns the same
 * cached list on later calls.
 */
package com.pridarix.companion;

import com.pridarix.audiowidgets.PridarixDevice;

import java.util.ArrayList;
import java.util.List;

class ShortcutListAdapterFactory {

    /**
     * Both device families use four pages, indexed 0 to 3.
     */
    static final int WASTON_SETTING_PAGE_NUM = 4;
    static final int MINI_BERRY_SETTING_PAGE_NUM = 4;


    List<ShortcutListAdapter> adapters;

    /**
     * Later calls return the cached list and ignore their arguments. If isWatson and isMiniberry
     * are both false, pageNum stays 0, nothing is cached and null is returned, so the next call
     * checks the device again. Example: a Miniberry device gets four adapters built from
     * getSettingItems(device, 0) through getSettingItems(device, 3), all sharing one
     * shortcutFragmentAdapter.
     */
    public List<ShortcutListAdapter> getAdapters(HomeFragmentActivity context, ShortcutFragmentAdapter shortcutFragmentAdapter) {

        if (adapters != null) {
            return adapters;
        }

        PridarixDevice pridarixDevice = PridarixDevice.instance();
        int pageNum = 0;
        if (pridarixDevice.isWatson()) {
            pageNum = WASTON_SETTING_PAGE_NUM;
        }
        else if (pridarixDevice.isMiniberry()) {
            pageNum = MINI_BERRY_SETTING_PAGE_NUM;
        }

        if (pageNum > 0) {
            adapters = new ArrayList<>();
            for (int i = 0; i < pageNum; i++) {
                ShortcutItemList list = ShortcutItemList.getSettingItems(pridarixDevice, i);
                adapters.add(new ShortcutListAdapter(context, list, shortcutFragmentAdapter));
            }
        }

        return adapters;
    }
}
