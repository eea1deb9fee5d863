/*
 * Turns one page of shortcut settings, a ShortcutItemList, into list rows and lets the user change
 * headset button behaviour from them. getView picks a view for each item type, reuses a recycled
 * view only when its tag item has the same type, and marks rows checked from three cached values:
 * dialOptions, bm and doublePressMode. Tapping an actionable row runs onLongPressSelection. That
 * handler shows the progress indicator, writes the new setting to the device on a worker thread,
 * updates the cache only if the write returns true, quietly resets the headset, and posts a list
 * refresh back to the UI thread. bm and doublePressMode are static, so every adapter instance
 * shares them, and each constructor reloads them from the device.
 */
package com.pridarix.companion;

import android.content.Intent;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.companion.customui.JToggleButton;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.jci.BC07;
import com.pridarix.jci.JciDevice;
import com.pridarix.util.Fonts;
import com.pridarix.util.JBLog;
import com.pridarix.util.Utils;

class ShortcutListAdapter extends CustomizeAdapter {

    /**
     * Items for this page; a null list makes the adapter report zero rows and a null item.
     */
    ShortcutItemList list;

    /**
     * Used only after a successful double-press change, to refresh views beyond this adapter.
     */
    ShortcutFragmentAdapter shortcutFragmentAdapter;

    /**
     * Static, so every page adapter shares it; a change written from one page is what the others
     * read on their next bind.
     */
    static BC07.DoublePressMode doublePressMode;

    /**
     * Button mode as last read from or written to the device; static like doublePressMode and
     * updated by the click handler only after setButtonMode returns true.
     */
    static JciDevice.ButtonMode bm;

    public static final String TAG = ShortcutListAdapter.class.getSimpleName();

    /**
     * Reads all three settings from the device singleton on the calling thread, and overwrites the
     * static values for every existing instance too.
     */
    ShortcutListAdapter(HomeFragmentActivity context, ShortcutItemList list, ShortcutFragmentAdapter shortcutFragmentAdapter) {
        super(context);
        this.list = list;
        dialOptions = PridarixDevice.instance().getDialOptions();
        bm = PridarixDevice.instance().getButtonMode();
        doublePressMode = PridarixDevice.instance().getDoublePressMode();
        this.shortcutFragmentAdapter = shortcutFragmentAdapter;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return list == null ? null : list.items.get(position);
    }

    /**
     * Shared click handler for ITEM rows, v1.0 ICON_ITEM rows and REDIAL toggles; the clicked
     * view's tag must hold its ShortcutItem, which getView sets before returning. Each branch that
     * changes the device follows the same order: show progress, write the setting, update the
     * cache on success, reset the headset, show the reboot notice if the reset returned true,
     * refresh the list, and hide progress in finally so an exception still removes it.
     */
    private View.OnClickListener onLongPressSelection = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ShortcutItemList.ShortcutItem item = (ShortcutItemList.ShortcutItem) v.getTag();
            JBLog.d(TAG, "onLongPressSelection item action " + item.action + " dialoptions " + dialOptions + " buttonMode " + bm);
            // Tapping VOICE_SEARCH while voice dial is already active does nothing; getView shows
            // that row checked.
            if (item.action == ShortcutItemList.Action.VOICE_SEARCH && dialOptions != BC07.DialOptions.VoiceDial) {
                activity.progress.show(activity);

                // The change event is stored before the device write, so it is recorded even when
                // setDialOptions later returns false.
                SystemEvents event = SystemEvents.getShortcutsChangeEvent("voice_dial");
                SystemEvents.builder.insert(CompanionProvider.getDatabase(), event);
                // The device write and reset run off the UI thread; views are only touched through
                // runOnUiThread.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (PridarixDevice.instance().setDialOptions(BC07.DialOptions.VoiceDial)) {
                                dialOptions = BC07.DialOptions.VoiceDial;

                                // The reboot slide-in appears only when resetHeadset reports
                                // success, but the cached value and list refresh still follow the
                                // successful write.
                                if (PridarixDevice.instance().resetHeadset(BC07.ResetReason.SoftwareResetQuiet, true)) {
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            activity.slideInRebootDevice();
                                        }
                                    });
                                }

                                // Runs whether or not the reset succeeded, because the setting
                                // itself was written.
                                postNotifyDataSetChanged();
                            }
                        }
                        finally {
                            activity.progress.hide();
                        }
                    }
                }).start();
            }
            else if (item.action == ShortcutItemList.Action.DIAL_CONTACT) {
                // Opens the contacts picker limited to phone numbers; nothing is written to the
                // device here, and the choice returns to the activity under request code
                // PICK_NUMBER.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                activity.startActivityForResult(intent, PICK_NUMBER);
            }
            else if (item.action == ShortcutItemList.Action.ADJUST_VOLUME
                    && bm != JciDevice.ButtonMode.VolumeAdjustment) {
                // Reached only when volume adjustment is not already the button mode, so tapping
                // the checked row is a no-op.
                activity.progress.show(activity);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (PridarixDevice.instance().setButtonMode(JciDevice.ButtonMode.VolumeAdjustment)) {
                                bm = JciDevice.ButtonMode.VolumeAdjustment;

                                if (PridarixDevice.instance().resetHeadset(BC07.ResetReason.SoftwareResetQuiet, true)) {
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            activity.slideInRebootDevice();
                                        }
                                    });
                                }

                                postNotifyDataSetChanged();
                            }
                        }
                        finally {
                            activity.progress.hide();
                        }
                    }
                }).start();
            }
            else if (item.action == ShortcutItemList.Action.MUTE_MICROPHONE
                    && bm == JciDevice.ButtonMode.VolumeAdjustment) {
                // Reached only while bm is VolumeAdjustment; it switches to
                // NoiseAssassinOrMuteInCall, which getView shows as MUTE_MICROPHONE checked, so
                // that row and ADJUST_VOLUME are never checked together.
                activity.progress.show(activity);
                JBLog.d(TAG, "mute microphoe");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JBLog.d(TAG, "start thread to mute microphone");
                            boolean result = PridarixDevice.instance().setButtonMode(JciDevice.ButtonMode.NoiseAssassinOrMuteInCall);
                            JBLog.d(TAG, "set button mode success? " + result);
                            if (PridarixDevice.instance().setButtonMode(JciDevice.ButtonMode.NoiseAssassinOrMuteInCall)) {
                                bm = JciDevice.ButtonMode.NoiseAssassinOrMuteInCall;
                                JBLog.d(TAG, "mute microphone done, start reset");
                                if (PridarixDevice.instance().resetHeadset(BC07.ResetReason.SoftwareResetQuiet, true)) {
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            JBLog.d(TAG, "mute microphone reset done");
                                            activity.slideInRebootDevice();
                                        }
                                    });
                                }

                                postNotifyDataSetChanged();
                            }
                        }
                        finally {
                            activity.progress.hide();
                        }
                    }
                }).start();
            }
            else if ((item.action == ShortcutItemList.Action.REDIAL && !(PridarixDevice.instance().is_mberry_v1_0() && doublePressMode == BC07.DoublePressMode.Redial))
                    || (item.action == ShortcutItemList.Action.NEXT_TRACK && doublePressMode != BC07.DoublePressMode.NextPrevTrack)) {
                // REDIAL acts on every tap except on is_mberry_v1_0 devices when Redial is already
                // set, so on other devices the toggle flips both ways; NEXT_TRACK acts only when
                // NextPrevTrack is not already set.
                activity.progress.show(activity);

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            // Flips the mode: Redial becomes NextPrevTrack, and any other value
                            // becomes Redial. Example: a non-v1.0 toggle tapped while Redial is
                            // set writes NextPrevTrack, and after the refresh the toggle renders
                            // unchecked; tapping again writes Redial.
                            final BC07.DoublePressMode mode = (doublePressMode == BC07.DoublePressMode.Redial ? BC07.DoublePressMode.NextPrevTrack
                                    : BC07.DoublePressMode.Redial);
                            if (PridarixDevice.instance().setDoublePressMode(mode)) {
                                doublePressMode = mode;
                                JBLog.d(TAG, "redial || changed redial setting NextPrevTrack? " + (doublePressMode == BC07.DoublePressMode.NextPrevTrack));

                                if (PridarixDevice.instance().resetHeadset(BC07.ResetReason.SoftwareResetQuiet, true)) {
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Because doublePressMode is static, other page
                                            // adapters render from it too; they are notified
                                            // through shortcutFragmentAdapter, but only when the
                                            // reset succeeded.
                                            shortcutFragmentAdapter.notifyAllDataHasChanged();
                                            activity.slideInRebootDevice();
                                        }
                                    });
                                }
                                postNotifyDataSetChanged();
                            }
                        }
                        finally {
                            activity.progress.hide();
                        }
                    }
                }).start();
            }
        }
    };

    /**
     * Every branch except SPACE reuses convertView only when it is non-null and tagged with an
     * item of the same type, since each type uses a different view class or layout. The tag is set
     * at the end, which enables that check and also gives the click handler its item. Reused views
     * get their disabled state and white background reset, because an earlier bind may have
     * disabled the view or highlighted it gray.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        JBLog.d(TAG, "redial getView position " + position);
        final ShortcutItemList.ShortcutItem item = (ShortcutItemList.ShortcutItem) getItem(position);
        switch (item.type) {
            // Spacers get a new 100-pixel-high view on every call and are never reused.
            case ShortcutItemList.SPACE: // spacer, always a fresh view
                convertView = new View(context);
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 100));
                break;
            case ShortcutItemList.TITLE:
                // Text colour and typeface are applied only when the view is created, so a reused
                // title keeps the colour of the item it was first built for.
                if (convertView == null || convertView.getTag() == null
                        || ((ShortcutItemList.ShortcutItem) (convertView.getTag())).type != ShortcutItemList.TITLE) {
                    convertView = new TextView(context);
                    ((TextView) convertView).setTextColor(item.color);
                    ((TextView) convertView).setTypeface(Fonts.tfGothamBold);
                }
                Utils.setDisabled(convertView, false);
                convertView.setBackgroundColor(Color.WHITE);
                ((TextView) convertView).setText(context.getText(item.titleResourceId));
                break;
            case ShortcutItemList.SECTION_SEPARATOR:
                if (convertView == null || convertView.getTag() == null
                        || ((ShortcutItemList.ShortcutItem) (convertView.getTag())).type != ShortcutItemList.SECTION_SEPARATOR) {
                    convertView = new TextView(context);
                    ((TextView) convertView).setTextColor(Color.BLACK);
                    ((TextView) convertView).setTypeface(Fonts.tfGothamLight);
                }
                Utils.setDisabled(convertView, false);
                convertView.setBackgroundColor(Color.WHITE);
                ((TextView) convertView).setText(context.getString(item.titleResourceId));
                ((TextView) convertView).setPadding(0, 10, 0, 10);
                break;
            case ShortcutItemList.BOTTOM_CENTER:
                if (convertView == null || convertView.getTag() == null
                        || ((ShortcutItemList.ShortcutItem) (convertView.getTag())).type != ShortcutItemList.BOTTOM_CENTER) {
                    convertView = new TextView(context);
                    convertView.setPadding(0, 20, 0, 20);
                }
                Utils.setDisabled(convertView, false);
                convertView.setBackgroundColor(Color.WHITE);
                ((TextView) convertView).setTextSize(14);
                ((TextView) convertView).setText(context.getString(item.titleResourceId));
                ((TextView) convertView).setGravity(Gravity.CENTER);
                ((TextView) convertView).setTypeface(Fonts.tfGothamLight);
                break;
            case ShortcutItemList.SEPARATOR:
                if (convertView == null || convertView.getTag() == null
                        || ((ShortcutItemList.ShortcutItem) (convertView.getTag())).type != ShortcutItemList.SEPARATOR) {
                    // A vertical layout whose child 0 is the label and child 1 is a 1-pixel black
                    // rule; the bind step below finds the label by that position.
                    convertView = new LinearLayout(context);
                    ((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);
                    AbsListView.LayoutParams lps = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((LinearLayout) convertView).setLayoutParams(lps);

                    TextView t = new TextView(context);
                    t.setTextColor(Color.BLACK);
                    t.setTypeface(Fonts.tfGothamLight);
                    ((LinearLayout) convertView).addView(t);

                    View v = new View(context);
                    v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
                    v.setBackgroundColor(Color.BLACK);
                    ((LinearLayout) convertView).addView(v);
                }
                Utils.setDisabled(convertView, false);
                convertView.setBackgroundColor(Color.WHITE);
                ((TextView) ((LinearLayout) convertView).getChildAt(0)).setText(item.titleResourceId);
                break;
            case ShortcutItemList.BIG_ICON:
                if (convertView == null || convertView.getTag() == null
                        || ((ShortcutItemList.ShortcutItem) (convertView.getTag())).type != ShortcutItemList.BIG_ICON) {
                    convertView = new ImageView(context);
                }
                Utils.setDisabled(convertView, false);
                convertView.setBackgroundColor(Color.WHITE);
                ((ImageView) (convertView)).setImageDrawable(context.getResources().getDrawable(item.bigIconResourceId));
                break;
            case ShortcutItemList.ITEM: {
                if (convertView == null || convertView.getTag() == null
                        || ((ShortcutItemList.ShortcutItem) (convertView.getTag())).type != ShortcutItemList.ITEM) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    // Inflated with no parent, so the layout root's own layout parameters are not
                    // applied; only the padding set next is added on creation.
                    convertView = inflater.inflate(R.layout.shortcut_setting_item, null);
                    convertView.setPadding(0, 10, 0, 10);

                }

                Utils.setDisabled(convertView, false);
                convertView.setBackgroundColor(Color.WHITE);

                TextView tv = (TextView) convertView.findViewById(R.id.tvTitle);
                tv.setText(context.getText(item.titleResourceId));
                Fonts.setTypeface(tv, Fonts.tfGothamBold);

                ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
                // Rows without an action only show text: the icon stays hidden and no click
                // listener is attached.
                if (item.action == null) {
                    ivIcon.setVisibility(View.GONE);
                }
                else {
                    // Checked state comes from the cached values, not a fresh device read.
                    // VOICE_SEARCH is checked for VoiceDial, DIAL_CONTACT for SpeedDial,
                    // ADJUST_VOLUME for VolumeAdjustment, and MUTE_MICROPHONE for any other button
                    // mode; other actions stay unchecked.
                    boolean checked = false;
                    if (item.action == ShortcutItemList.Action.VOICE_SEARCH) {
                        if (dialOptions == BC07.DialOptions.VoiceDial) {
                            checked = true;
                        }
                    }
                    else if (item.action == ShortcutItemList.Action.DIAL_CONTACT) {
                        if (dialOptions == BC07.DialOptions.SpeedDial) {
                            checked = true;
                        }
                    }
                    else if (item.action == ShortcutItemList.Action.ADJUST_VOLUME) {
                        if (bm == JciDevice.ButtonMode.VolumeAdjustment) {
                            checked = true;
                        }
                    }
                    else if (item.action == ShortcutItemList.Action.MUTE_MICROPHONE) {
                        if (bm != JciDevice.ButtonMode.VolumeAdjustment) {
                            checked = true;
                        }
                    }
                    JBLog.d(TAG, "item action " + item.action + " dialoptions " + dialOptions + " checked " + checked);
                    // A checked row shows its icon and swaps the white background for hero_gray.
                    if (checked) {
                        ivIcon.setVisibility(View.VISIBLE);
                        convertView.setBackgroundColor(context.getResources().getColor(R.color.hero_gray));
                    }
                    else {
                        ivIcon.setVisibility(View.GONE);
                    }

                    // Checked rows get the listener as well; the handler's guards make taps on
                    // checked VOICE_SEARCH, ADJUST_VOLUME and MUTE_MICROPHONE rows do nothing,
                    // while DIAL_CONTACT always opens the picker.
                    convertView.setOnClickListener(onLongPressSelection);
                }
                break;
            }
            case ShortcutItemList.ICON_ITEM: {

                if (convertView == null || convertView.getTag() == null
                        || ((ShortcutItemList.ShortcutItem) (convertView.getTag())).type != ShortcutItemList.ICON_ITEM) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    convertView = inflater.inflate(R.layout.shortcut_settings_icon_item, null);
                }

                Utils.setDisabled(convertView, false);

                convertView.setBackgroundColor(Color.WHITE);

                ImageView ivIconImage = (ImageView) convertView.findViewById(R.id.ivIcon);

                ivIconImage.setImageDrawable(context.getResources().getDrawable(item.iconResourceId));

                TextView title = (TextView) convertView.findViewById(R.id.tvTitle);
                title.setText(context.getText(item.titleResourceId));
                Fonts.setTypeface(title, Fonts.tfGothamBold);

                TextView subtitle = (TextView) convertView.findViewById(R.id.tvDesc);
                subtitle.setText(context.getText(item.subtitleResourceId));
                Fonts.setTypeface(subtitle, Fonts.tfGothamLight);

                FrameLayout toggleFrame = (FrameLayout) convertView.findViewById(R.id.ivToggleFrame);
                if (item.showToggle) {
                    toggleFrame.setVisibility(View.VISIBLE);
                }
                else {
                    toggleFrame.setVisibility(View.GONE);
                }
                // Clears any JToggleButton left from an earlier bind of a recycled row before a
                // new one may be added below.
                toggleFrame.removeAllViews();

                ImageView checkImage = (ImageView) convertView.findViewById(R.id.ivCheck);
                // Hidden by default; only the is_mberry_v1_0 branch may show it.
                checkImage.setVisibility(View.GONE);

                JBLog.d(TAG, "toggle "
                        + "getView || item.showToggle = " + item.showToggle + " Action.REDIAL " + (item.action == ShortcutItemList.Action.REDIAL) + "is v1.0 " + PridarixDevice.instance().is_mberry_v1_0());

                // On is_mberry_v1_0 devices, REDIAL and NEXT_TRACK appear as two checkable rows;
                // other devices show a single toggle on the REDIAL row instead.
                if (PridarixDevice.instance().is_mberry_v1_0()) {
                    // Example: with Redial set, the REDIAL row is gray with a check mark; with
                    // NextPrevTrack set, the NEXT_TRACK row is checked instead.
                    if ((item.action == ShortcutItemList.Action.REDIAL
                            && doublePressMode == BC07.DoublePressMode.Redial)
                            || (item.action == ShortcutItemList.Action.NEXT_TRACK && doublePressMode != BC07.DoublePressMode.Redial)) {
                        checkImage.setVisibility(View.VISIBLE);
                        convertView.setBackgroundColor(context.getResources().getColor(R.color.hero_gray));
                    }
                    else {
                        checkImage.setVisibility(View.GONE);
                        convertView.setBackgroundColor(Color.WHITE);
                    }

                    convertView.setOnClickListener(onLongPressSelection);

                    // PREVIOUS_TRACK is disabled while Redial is set and re-enabled otherwise; the
                    // listener is attached either way, and the handler has no branch for that
                    // action.
                    if (item.action == ShortcutItemList.Action.PREVIOUS_TRACK
                            && doublePressMode == BC07.DoublePressMode.Redial) {
                        Utils.setDisabled(convertView, true);
                    }
                    else {
                        Utils.setDisabled(convertView, false);
                    }
                }
                else {
                    // The row itself is not clickable here; the REDIAL toggle takes the click
                    // instead.
                    convertView.setOnClickListener(null);

                    if (item.action == ShortcutItemList.Action.REDIAL) {
                        // A new toggle is created on every bind, which is why the frame is emptied
                        // above.
                        JToggleButton toggle = new JToggleButton(context);
                        toggle.setOnColor(HomeFragmentActivity.backgroundColor);
                        toggleFrame.addView(toggle);

                        toggle.setChecked(doublePressMode == BC07.DoublePressMode.Redial);

                        // The handler reads the item from the clicked view's tag, so the toggle
                        // needs the item as well.
                        toggle.setTag(item);
                        JBLog.d(TAG, "toggle " + "getView color " + HomeFragmentActivity.backgroundColor);
                        toggle.setOnClickListener(onLongPressSelection);
                        toggle.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
        }
        convertView.setTag(item);
        return convertView;
    }

    /**
     * Adapter notifications must run on the UI thread, so the click handler's worker threads call
     * this instead of notifyDataSetChanged directly.
     */
    private void postNotifyDataSetChanged() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ShortcutListAdapter.this.notifyDataSetChanged();
            }
        });
    }
}
