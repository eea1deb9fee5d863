/*
 * Builds ordered lists of display entries that describe the play-button shortcut pages for a
 * device. Each add method creates a ShortcutItem, sets its type constant and only the fields that
 * type uses, appends it to the public items list and returns it so the caller can adjust it
 * further. getSettingItems picks a branch by device family, then by page index, and calls the add
 * methods in display order. Page 3 of each family also sets tabResourceId. A device matching
 * neither family yields an empty list, and a page outside 0–3 yields only the title entry.
 */
package com.pridarix.companion;

import android.graphics.Color;
import android.graphics.Typeface;

import com.pridarix.audiowidgets.PridarixDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds entries in insertion order, plus an optional tab image id that stays 0 unless
 * getSettingItems builds page 3.
 */
public class ShortcutItemList {
    /**
     * These are the values ShortcutItem.type holds, each one distinct. The field defaults to 0,
     * which equals TITLE, so an item made with the no-argument constructor and left unchanged
     * reads as a title.
     */
    public static final int TITLE = 0;
    public static final int TITLE_SMALL = 1;
    public static final int SEPARATOR = 2;
    public static final int SECTION_SEPARATOR = 3;
    public static final int BIG_ICON = 4;
    public static final int ITEM = 5;
    public static final int ICON_ITEM = 6;
    public static final int BOTTOM_CENTER = 7;
    public static final int SPACE = 8;

    /**
     * The list is public and mutable, and its order is the display order, so each add call appends
     * after the previous one.
     */
    public List<ShortcutItem> items = new ArrayList<ShortcutItemList.ShortcutItem>();

    public int tabResourceId;

    /**
     * The add methods attach an Action only to ITEM and ICON_ITEM entries, and null means the
     * entry carries no action.
     */
    enum Action {
        VOICE_SEARCH,
        DIAL_CONTACT,
        ADJUST_VOLUME,
        MUTE_MICROPHONE,
        REDIAL,
        NEXT_TRACK,
        PREVIOUS_TRACK,
    }

    public static class ShortcutItem {
        public ShortcutItem() {}

        /**
         * Sets styling and layout fields that none of the add methods touch. iconResourceId,
         * bigIconResourceId and action keep their Java defaults (0 and null). The padding array
         * reference is stored as given, not copied.
         */
        ShortcutItem(int type, Typeface typeface,
                int color, int[] padding,
                int titleResourceId, int subtitleResourceId, int layoutResourceId,
                boolean showToggle) {
            this.type = type;
            this.typeface = typeface;
            this.color = color;
            this.padding = padding;
            this.titleResourceId = titleResourceId;
            this.subtitleResourceId = subtitleResourceId;
            this.layoutResourceId = layoutResourceId;
            this.showToggle = showToggle;
        }
        /**
         * Unset fields keep Java defaults (0, null, false), and each add method assigns only what
         * its entry type needs, so a reader of an entry must go by type to know which fields hold
         * meaning.
         */
        public int type = 0;
        Typeface typeface;
        int color;
        int[] padding;
        int layoutResourceId;
        int titleResourceId;
        int subtitleResourceId;
        int iconResourceId;
        int bigIconResourceId;
        boolean showToggle;
        Action action;
    }

    /**
     * Sets only type and title, and leaves color at 0.
     */
    public ShortcutItem addTitleItem(int titleResourceId) {
        final ShortcutItem item = new ShortcutItem();

        item.type = TITLE;
        item.titleResourceId = titleResourceId;

        items.add(item);

        return item;
    }

    /**
     * Here color holds the background color passed in, not a text color.
     */
    public ShortcutItem addBigIconItem(int bigIconResourceId, int backgroundColor,
            int titleResourceId) {
        final ShortcutItem item = new ShortcutItem();

        item.type = BIG_ICON;
        item.bigIconResourceId = bigIconResourceId;
        item.titleResourceId = titleResourceId;
        item.color = backgroundColor;

        items.add(item);

        return item;
    }

    /**
     * Carries a title, for example the press-count heading on each settings page.
     */
    public ShortcutItem addSeperatorItem(int titleResourceId) {
        final ShortcutItem item = new ShortcutItem();

        item.type = SEPARATOR;
        item.titleResourceId = titleResourceId;

        items.add(item);

        return item;
    }

    /**
     * Used to head a group of ITEM entries, such as the "when idle" group on page 3.
     */
    public ShortcutItem addSectionSeperatorItem(int titleResourceId) {
        final ShortcutItem item = new ShortcutItem();

        item.type = SECTION_SEPARATOR;
        item.titleResourceId = titleResourceId;

        items.add(item);

        return item;
    }

    /**
     * Stores the toggle flag and the action as passed. Action may be null, which the four-argument
     * overload relies on.
     */
    public ShortcutItem addIconItem(int iconResourceId,
            int titleResourceId, int subtitleResourceId, boolean showToggle,
            Action action) {
        final ShortcutItem item = new ShortcutItem();

        item.type = ICON_ITEM;
        item.iconResourceId = iconResourceId;
        item.titleResourceId = titleResourceId;
        item.subtitleResourceId = subtitleResourceId;
        item.showToggle = showToggle;
        item.action = action;

        items.add(item);

        return item;
    }

    /**
     * Delegates with a null action, so entries built this way carry no Action.
     */
    public ShortcutItem addIconItem(int iconResourceId,
            int titleResourceId, int subtitleResourceId, boolean showToggle) {
        return addIconItem(iconResourceId, titleResourceId, subtitleResourceId, showToggle, null);
    }

    /**
     * Unlike the other add methods, this one sets color to Color.BLACK, while the other entry
     * types leave color at 0 unless set.
     */
    public ShortcutItem addItem(int titleResourceId, Action action) {
        final ShortcutItem item = new ShortcutItem();

        item.type = ITEM;
        item.titleResourceId = titleResourceId;
        item.color = Color.BLACK;
        item.action = action;

        items.add(item);

        return item;
    }

    /**
     * Adds a closing footnote line, placed last on each press-and-hold page.
     */
    public ShortcutItem addCenteredText(int titleResourceId) {
        final ShortcutItem item = new ShortcutItem();

        item.type = BOTTOM_CENTER;
        item.titleResourceId = titleResourceId;

        items.add(item);

        return item;
    }

    /**
     * Carries only its type and serves as a gap before a new section.
     */
    public ShortcutItem addSpace() {
        final ShortcutItem item = new ShortcutItem();

        item.type = SPACE;

        items.add(item);

        return item;
    }

    /**
     * Page index maps to the kind of press: 0 one press, 1 double press, 2 triple press, 3 press
     * and hold. isWatson is tested first, so a device reporting both families gets the Watson
     * pages.
     */
    static ShortcutItemList getSettingItems(PridarixDevice pridarixDevice, int page) {
        ShortcutItemList items;

        items = new ShortcutItemList();

        if (pridarixDevice.isWatson()) {
            // Added before the switch, so any page value for this family gets the title, even one
            // no case matches.
            items.addTitleItem(R.string.shortcut_features_of_the_play_button);

            switch (page) {
                case 0:
                    items.addSeperatorItem(
                            R.string.shortcut_one_press_will);

                    items.addIconItem(R.drawable.answerend,
                            R.string.shortcut_answer_or_end,
                            R.string.shortcut_for_phone_calls,
                            false);

                    items.addIconItem(R.drawable.switch_icon,
                            R.string.shortcut_switch_calls,
                            R.string.shortcut_toggle_between_two_active_calls,
                            false);
                    break;

                case 1:
                    items.addSeperatorItem(
                            R.string.shortcut_double_press_will);

                    items.addIconItem(R.drawable.redial,
                            R.string.shortcut_redial,
                            R.string.shortcut_for_phone_calls,
                            false);
                    break;
                case 2:
                    items.addSeperatorItem(
                            R.string.shortcut_triple_press_will);

                    items.addIconItem(R.drawable.play,
                            R.string.shortcut_start_playing_music,
                            R.string.shortcut_when_idle,
                            false);
                    break;
                case 3:
                    // Only page 3 sets a tab image. Pages 0 to 2 leave it at 0.
                    items.tabResourceId = R.drawable.era_no_circle;

                    items.addSeperatorItem(
                            R.string.shortcut_press_and_hold_will);

                    items.addSectionSeperatorItem(R.string.shortcut_when_idle);

                    items.addItem(R.string.voice_search, Action.VOICE_SEARCH);

                    items.addItem(R.string.dial_a_contact, Action.DIAL_CONTACT);

                    // This check reads PridarixDevice.instance(), not the pridarixDevice argument.
                    // The "when on a call" section, with its leading space, appears only when it
                    // is true.
                    if (PridarixDevice.instance().is_watson_v1()) {
                        items.addSpace();

                        items.addSectionSeperatorItem(R.string.shortcut_when_on_a_call);

                        items.addItem(R.string.shortcut_adjust_volume, Action.ADJUST_VOLUME);

                        items.addItem(R.string.shortcut_mute_microphone, Action.MUTE_MICROPHONE);
                    }

                    // This music section is always added. Without the call section, page 3 reads:
                    // title, separator, idle section, two items, space, music section, one item,
                    // centered text.
                    items.addSpace();

                    items.addSectionSeperatorItem(R.string.shortcut_when_playing_music);

                    // A null action gives this entry no Action, while the same label in the call
                    // section carries ADJUST_VOLUME.
                    items.addItem(R.string.shortcut_adjust_volume, null);

                    items.addCenteredText(R.string.shortcut_press_and_hold_also_declines_an_incoming_call);
                    break;
            }
        } else if (pridarixDevice.isMiniberry()) {
            // Same title as the Watson branch, added before the switch for the same reason.
            items.addTitleItem(R.string.shortcut_features_of_the_play_button);

            switch (page) {
                case 0:
                    items.addSeperatorItem(
                            R.string.shortcut_one_press_will);

                    items.addIconItem(R.drawable.playpause,
                            R.string.shortcut_play_or_pause,
                            R.string.shortcut_while_listening_to_music,
                            false);

                    items.addIconItem(R.drawable.answerend,
                            R.string.shortcut_answer_or_end,
                            R.string.shortcut_for_phone_calls,
                            false);
                    break;
                case 1:
                    items.addSeperatorItem(
                            R.string.shortcut_double_press_will);

                    items.addIconItem(R.drawable.nexttrack,
                            R.string.shortcut_next_track,
                            R.string.shortcut_while_listening_to_music,
                            false,
                            Action.NEXT_TRACK);

                    items.addIconItem(R.drawable.redial,
                            R.string.shortcut_redial,
                            R.string.shortcut_for_phone_calls,
                            PridarixDevice.instance().is_mberry_v1_0() ? false : true,
                            Action.REDIAL);
                    break;
                case 2:
                    items.addSeperatorItem(
                            R.string.shortcut_triple_press_will);

                    items.addIconItem(R.drawable.previoustrack,
                            R.string.shortcut_previous_track,
                            R.string.shortcut_while_listening_to_music,
                            false,
                            Action.PREVIOUS_TRACK);
                    break;
                case 3:
                    // Unlike the Watson page 3, this page has no section separators, spaces or
                    // call entries between the separator and the footnote.
                    items.tabResourceId = R.drawable.mberry_no_circle;

                    items.addSeperatorItem(
                            R.string.shortcut_press_and_hold_will);

                    items.addItem(R.string.voice_search, Action.VOICE_SEARCH);

                    items.addItem(R.string.dial_a_contact, Action.DIAL_CONTACT);

                    items.addCenteredText(R.string.shortcut_press_and_hold_also_declines_an_incoming_call);
                    break;
            }
        }

        // Always a new, non-null list, possibly empty when neither device branch matches.
        return items;
    }
}
