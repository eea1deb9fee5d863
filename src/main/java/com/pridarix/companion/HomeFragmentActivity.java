/*
 * Runs the home screen for the connected speaker. onCreate picks a style from the device kind and
 * its serial number or stored colour data. It then builds an action bar with an editable title, an
 * Agenda/Music pager in a sliding panel, and a row of Customize, Sounds and Connect controls.
 * Those controls animate the top image and the bottom list between layouts measured into
 * ViewMetrics. The click handlers, back handling and broadcast receivers share fields such as
 * currentMetrics, isPromptsShortcutsDisplayed and isLocateWatsonSearchActive, which decide the
 * current mode. Device calls run on worker threads and post back with runOnUiThread, and
 * measureLayouts must finish before any panel animation reads the metrics.
 */
package com.pridarix.companion;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.annotations.Builder;
import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.audiowidgets.PridarixDeviceInfo;
import com.pridarix.audiowidgets.PridarixService;
import com.pridarix.companion.api.AppsRequests;
import com.pridarix.companion.api.DeviceRequest;
import com.pridarix.companion.api.JCTask;
import com.pridarix.companion.api.TaskHandler;
import com.pridarix.companion.calendar.AgendaFragment;
import com.pridarix.companion.customui.AutoResizeTextView;
import com.pridarix.companion.customui.CustomPagerTabStrip;
import com.pridarix.companion.customui.LocatorProgressWheel;
import com.pridarix.companion.customui.PagerImageStrip;
import com.pridarix.companion.customui.SlidingUpPanel;
import com.pridarix.companion.datamodel.App;
import com.pridarix.companion.datamodel.Device;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.companion.framework.JCActionBarActivity;
import com.pridarix.companion.presets.AudioFocusHelper;
import com.pridarix.jci.BC07;
import com.pridarix.jci.JciCommands;
import com.pridarix.jci.JciDevice;
import com.pridarix.util.Fonts;
import com.pridarix.util.JBLog;
import com.pridarix.util.RefCountedProgress;
import com.pridarix.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import junit.framework.Assert;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

/**
 * the main Home screen containing a 2-pane fragment in a sliding drawer
 */
public class HomeFragmentActivity extends JCActionBarActivity implements AudioManager.OnAudioFocusChangeListener,
        PridarixDevice.PridarixDeviceListener {

    /**
     * Also the page name recorded by the page-view event in onResume.
     */
    private static final String TAG = HomeFragmentActivity.class.getSimpleName();
    /**
     * Static, so a style chosen for one instance stays for later instances in the same process
     * unless onCreate picks another. onCreate applies it with setTheme before the window is built.
     */
    public static int theme = R.style.Theme_Pridarix_Hero_Pink;
    /**
     * Set only by the Miniberry and Watson branches of onCreate; the other branches leave the
     * previous value in place.
     */
    public static int backgroundColor;
    /**
     * Two-digit colour code parsed from a Miniberry serial number and later mapped to a drawable
     * by getMultimodeDisplayImage. The default 36 matches no explicit case there, so it shows the
     * aqua image.
     */
    public static int multimodeDisplayImage = 36;
    private ViewPager pager;
    private CustomSlidingPanelLayoutAdapter adapter;
    private CustomPagerTabStrip tabs;
    private TextView tvTitle;
    private AutoResizeTextView tvCustomize, tvSounds, tvConnect;
    private RelativeLayout locatorOverlayWheelContainer;
    /**
     * Every show in this class is paired with a hide on each path, including worker-thread paths,
     * so the indicator clears once all pending work ends.
     */
    protected RefCountedProgress progress = new RefCountedProgress();
    /**
     * Registered in onResume and unregistered in onPause; it refetches network data when
     * connectivity comes back.
     */
    private NetworkListener networkListener = new NetworkListener();
    /**
     * isConnected tracks network state, not the speaker link. The two got flags stop getDeviceInfo
     * and getVoiceApps from fetching again once they succeed.
     */
    private boolean isConnected = false, gotDeviceInfo = false, gotVoiceApps = false;
    private AudioFocusHelper audioFocusHelper;
    /**
     * One shared player for sound previews. Every path that leaves the Sounds panel, loses audio
     * focus or presses back stops it and resets it to the idle state before reuse.
     */
    private MediaPlayer player = new MediaPlayer();
    /**
     * The App whose preview is loading or playing, or null when idle. Its is_loading and
     * is_playing flags drive how the sounds list draws it.
     */
    private App playingApp;
    /**
     * onCreate creates exactly one of customizeAdapter, shortcutFragmentAdapter and
     * customizeLegacyAdapter, chosen by device kind; the others stay null, and later code branches
     * on which one is non-null.
     */
    private CustomizeAdapter customizeAdapter;
    private ShortcutFragmentAdapter shortcutFragmentAdapter;
    private com.pridarix.companion.customui.ViewPager shortcutSettingPager;
    private PagerImageStrip shortcutSettingTabs;
    private CustomizeLegacyAdapter customizeLegacyAdapter;
    private SoundsAdapter soundsAdapter;
    /**
     * currentMetrics always points at one of the other four instances, and code tells the current
     * mode by comparing references, so these objects are never rebuilt after measureLayouts.
     */
    private ViewMetrics expandedMetrics, customizeMetrics, soundsMetrics, connectMetrics, currentMetrics;
    /**
     * One instance, reused as pager page 1. Several click handlers check its showActionMenu flag
     * and close that menu instead of doing their own action.
     */
    private MusicFragment musicFragment = new MusicFragment();
    private Handler handler;
    private View topLayout, controlsLayout, bottomLayout, layoutCustomize, layoutSounds,
            layoutLiveAudio, batteryLayout, layoutConnect;
    private ImageView ivJamboxFrontExpanded, ivJamboxFront, ivJamboxTop, ivJamboxSide, overlayIcon,
            ivCustomize, ivSounds, ivConnect, ivHelp, ivBattery;
    private TextView overlayText, tvBattery;
    private View overlayInfoLayout;
    /**
     * Height of the root home layout, measured in the first pass of measureLayouts and used by
     * every ViewMetrics constructor to size the bottom area.
     */
    private int parentHeight;
    private ListView listView;
    private String deviceSerialNumber;
    private JciDevice.Type deviceType;
    private Device deviceInfo = null;
    /**
     * isPromptsShortcutsDisplayed is true while the Customize or Sounds panel is open.
     * layoutsMeasured makes measuring happen once. isLocateWatsonSearchActive marks a running
     * locator search. isDeviceFriendlyNameBeingEdited marks title edit mode for onBackPressed.
     */
    private boolean isFirmwareUpdateAvailable, isPromptsShortcutsDisplayed = false, layoutsMeasured = false,
            isLocateWatsonSearchActive = false, isDeviceFriendlyNameBeingEdited = false;
    protected View rebootDeviceLayout, installSoundsLayout, jawsModeLayout;
    private SlidingUpPanel slidingUpPanelLayout;
    private View locatorOverlayFullscreen;
    private LocatorProgressWheel locatorOverlayCustomWheel;
    private EditText editTitle;
    /**
     * Written as a side effect of the expanded-mode ViewMetrics constructor and applied as top
     * padding in the second measuring pass.
     */
    private int batteryLayoutHeight, batteryLayoutOffset;
    /**
     * Smallest text size any control label has shrunk to so far, used as a shared cap so the
     * labels end up the same size.
     */
    private float maxTextSize = Float.MAX_VALUE;

    /**
     * Request code that routes the LiveAudioActivity result in onActivityResult.
     */
    public static final int ACTIVATE_LIVE_AUDIO = 5083;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The session and device are read before super.onCreate because the style must be set with
        // setTheme first.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String sessionUid = sp.getString("session_uid", null);
        PridarixDevice device = PridarixDevice.instance();
        String btAddress = device.getBluetoothAddress();

        // A style is chosen only for a signed-in user with a connected device; in every other case
        // the code below redirects to another screen and returns.
        if (device.isConnected() && sessionUid != null) {
            // The tutorial opens on top of this screen, which still finishes building below it.
            if (!device.rebootRequired() && showJawsTutorialScreen()) {
                Intent i = new Intent(JawsTutorialActivity.class.getName());
                startActivity(i);
            }

            deviceType = device.getType();
            deviceSerialNumber = device.getDeviceSerialNumber();

            // Prefers the stored device row for this Bluetooth address, then the JSON that
            // getDeviceInfo caches in default preferences under the same address, and stays null
            // if neither exists.
            deviceInfo = Device.query(btAddress);
            if (deviceInfo == null) {
                String json = sp.getString(device.getBluetoothAddress(), null);
                deviceInfo = json == null ? null : Device.builder.createFromJson(json);
            }

            if (device.isMiniberry()) {
                // The colour code is the two digits at characters 16 and 17, so the serial must be
                // at least 20 characters long. For example, "26" there gives 26 and the blue
                // style, while "05" gives 5, which hits the default aqua case with image code 36.
                if (deviceSerialNumber != null && deviceSerialNumber.length() >= 20) {
                    int color = Integer.parseInt(deviceSerialNumber.substring(16, 18));
                    JBLog.d(TAG, "serial number = " + deviceSerialNumber + " color = " + color);
                    switch (color) {
                        case 1: //SILVER
                            theme = R.style.Theme_Pridarix_Hero_Silver;
                            backgroundColor = getResources().getColor(R.color.hero_silver_background);
                            multimodeDisplayImage = 1;
                            break;
                        case 2: //RED
                            theme = R.style.Theme_Pridarix_Hero_Red;
                            backgroundColor = getResources().getColor(R.color.hero_red_background);
                            multimodeDisplayImage = 2;
                            break;
                        case 26: //BLUE
                            theme = R.style.Theme_Pridarix_Hero_Blue;
                            backgroundColor = getResources().getColor(R.color.hero_blue_background);
                            multimodeDisplayImage = 26;
                            break;
                        case 9: //ORANGE
                            theme = R.style.Theme_Pridarix_Hero_Orange;
                            backgroundColor = getResources().getColor(R.color.hero_orange_background);
                            multimodeDisplayImage = 9;
                            break;
                        case 10: //PINK
                            theme = R.style.Theme_Pridarix_Hero_Pink;
                            backgroundColor = getResources().getColor(R.color.hero_pink_background);
                            multimodeDisplayImage = 10;
                            break;
                        case 11: //YELLOW
                            theme = R.style.Theme_Pridarix_Hero_Yellow;
                            backgroundColor = getResources().getColor(R.color.hero_yellow_background);
                            multimodeDisplayImage = 11;
                            break;
                        case 8: //GREEN
                            theme = R.style.Theme_Pridarix_Hero_Green;
                            backgroundColor = getResources().getColor(R.color.hero_green_background);
                            multimodeDisplayImage = 8;
                            break;
                        case 13: //BLACK
                            theme = R.style.Theme_Pridarix_Hero_Black;
                            backgroundColor = getResources().getColor(R.color.hero_black_background);
                            multimodeDisplayImage = 13;
                            break;
                        default: //AQUA
                            theme = R.style.Theme_Pridarix_Hero_Aqua;
                            backgroundColor = getResources().getColor(R.color.hero_aqua_background);
                            multimodeDisplayImage = 36;
                            break;
                    }
                }
            } else if (device.isWatson()) {
                // Watson serials carry the colour code at characters 12 and 13 and must be at
                // least 18 characters long. Codes other than 2, 3 and 15 get the silver style,
                // just like code 1.
                if (deviceSerialNumber != null && deviceSerialNumber.length() >= 18) {
                    int color = Integer.parseInt(deviceSerialNumber.substring(12, 14));
                    JBLog.d(TAG, "serial number = " + deviceSerialNumber + " color = " + color);
                    switch (color) {
                        case 1:
                            theme = R.style.Theme_Pridarix_Watson_Silver;
                            backgroundColor = getResources().getColor(R.color.watson_silver_cross_background);
                            break;
                        case 2:
                            theme = R.style.Theme_Pridarix_Watson_Red;
                            backgroundColor = getResources().getColor(R.color.watson_red_line_background);
                            break;
                        case 3:
                            theme = R.style.Theme_Pridarix_Watson_Black;
                            backgroundColor = getResources().getColor(R.color.watson_black_streak_background);
                            break;
                        case 15:
                            theme = R.style.Theme_Pridarix_Watson_Bronze;
                            backgroundColor = getResources().getColor(R.color.watson_bronze_streak_background);
                            break;
                        default:
                            theme = R.style.Theme_Pridarix_Watson_Silver;
                            backgroundColor = getResources().getColor(R.color.watson_silver_cross_background);
                            break;
                    }
                }
            } else if (device.isLegacy()) {
                // Legacy styles come from the colour or texture strings of the stored device
                // record. A missing record, or a value not listed, gives that model's default
                // style.
                if (device.isJamberry()) {
                    if (deviceInfo != null) {
                        if ("white".equals(deviceInfo.color)) {
                            theme = R.style.Theme_Pridarix_Legacy_Big_Jambox_White;
                        } else if ("graphite".equals(deviceInfo.color)) {
                            theme = R.style.Theme_Pridarix_Legacy_Big_Jambox_Graphite;
                        } else {
                            theme = R.style.Theme_Pridarix_Legacy_Big_Jambox_Red;
                        }
                    } else {
                        theme = R.style.Theme_Pridarix_Legacy_Big_Jambox_Red;
                    }
                } else if (device.isEAMES()) {
                    if (deviceInfo != null) {
                        if ("black".equals(deviceInfo.color)) {
                            theme = R.style.Theme_Pridarix_Legacy_Jambox_Black;
                        } else if ("red".equals(deviceInfo.color)) {
                            theme = R.style.Theme_Pridarix_Legacy_Jambox_Red;
                        } else if ("grey".equals(deviceInfo.color)) {
                            theme = R.style.Theme_Pridarix_Legacy_Jambox_Grey;
                        } else {
                            theme = R.style.Theme_Pridarix_Legacy_Jambox_Blue;
                        }
                    } else {
                        theme = R.style.Theme_Pridarix_Legacy_Jambox_Blue;
                    }
                } else if (device.isERA()) {
                    if (deviceInfo != null) {
                        if ("midnight".equals(deviceInfo.texture)) {
                            theme = R.style.Theme_Pridarix_Legacy_Era_Midnight;
                        } else if ("shadowbox".equals(deviceInfo.texture)) {
                            theme = R.style.Theme_Pridarix_Legacy_Era_Shadow;
                        } else if ("smokescreen".equals(deviceInfo.texture)) {
                            theme = R.style.Theme_Pridarix_Legacy_Era_Smokescreen;
                        } else {
                            theme = R.style.Theme_Pridarix_Legacy_Era_Silverlining;
                        }
                    } else {
                        theme = R.style.Theme_Pridarix_Legacy_Era_Silverlining;
                    }
                } else if (device.isICON() || device.isICONHD()) {
                    if (deviceInfo != null) {
                        if ("denim".equals(deviceInfo.texture)) {
                            theme = R.style.Theme_Pridarix_Legacy_Icon_Denim;
                        } else if ("hero".equals(deviceInfo.texture)) {
                            theme = R.style.Theme_Pridarix_Legacy_Icon_Hero;
                        } else {
                            theme = R.style.Theme_Pridarix_Legacy_Icon_Thinker;
                        }
                    } else {
                        theme = R.style.Theme_Pridarix_Legacy_Icon_Thinker;
                    }
                }
            } else {
                // theme passed in by the theme menu
                try {
                    // Used only when the connected device is none of the recognised kinds;
                    // onOptionsItemSelected supplies the extra. If there are no extras the lookup
                    // throws, the catch swallows it, and theme keeps its previous value.
                    theme = getIntent().getExtras().getInt("Theme_Hero", R.style.Theme_Pridarix_Hero_Silver);
                } catch (Exception e) {
                }
            }
        }

        // The style must be set before super.onCreate and setContentView, or the window and
        // inflated views would not pick it up.
        setTheme(theme);
        super.onCreate(savedInstanceState);

        // Returning here skips inflating the layout for an activity that has just been finished.
        if (sessionUid == null) {
            switchToSignInActivity();
            return;
        }
        if (!device.isConnected()) {
            switchToNoDeviceActivity();
            return;
        }

        setContentView(R.layout.home_screen_uicontainer);
        audioFocusHelper = new AudioFocusHelper(this, this);
        installSoundsLayout = findViewById(R.id.installSoundsLayout);
        Fonts.setTypeface(installSoundsLayout.findViewById(R.id.tvPlugin), Fonts.tfGothamBold);
        Fonts.setTypeface(installSoundsLayout.findViewById(R.id.tvOk), Fonts.tfGothamBold);
        rebootDeviceLayout = findViewById(R.id.rebootDeviceLayout);
        Fonts.setTypeface(rebootDeviceLayout, Fonts.tfGothamBold);

        ProgressBar pb = (ProgressBar) rebootDeviceLayout.findViewById(R.id.progressBar1);
        pb.setIndeterminate(true);

        jawsModeLayout = findViewById(R.id.jawsModeLayout);
        Fonts.setTypeface(jawsModeLayout.findViewById(R.id.multiplayText), Fonts.tfGothamBold);

        // Legacy devices get the legacy customize list and a Sounds adapter flagged true. Watson
        // and Miniberry get the paged shortcut settings, and every other device gets the plain
        // customize list.
        if (device.isLegacy()) {
            customizeLegacyAdapter = new CustomizeLegacyAdapter(this);
            soundsAdapter = new SoundsAdapter(this, onPlayClick, true);
        } else if (device.isWatson() || device.isMiniberry()) {
            shortcutFragmentAdapter = new ShortcutFragmentAdapter(this);
            soundsAdapter = new SoundsAdapter(this, onPlayClick, false);
        } else {
            customizeAdapter = new CustomizeAdapter(this);
            soundsAdapter = new SoundsAdapter(this, onPlayClick, false);
        }

        tabs = (CustomPagerTabStrip) findViewById(R.id.tabs);
        Fonts.setTypeface(findViewById(R.id.tabs), Fonts.tfGothamBold);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new CustomSlidingPanelLayoutAdapter(getSupportFragmentManager());
        // A colour of 0 is fully transparent, so no indicator is drawn under the selected tab.
        tabs.setTabIndicatorColor(0); //transparent color (doesn't show)
        tabs.setNonPrimaryAlpha(0.3f); //set alpha to 30%
        tabs.setDrawFullUnderline(false);

        pager.setAdapter(adapter);

        slidingUpPanelLayout = (SlidingUpPanel) findViewById(R.id.sliding_layout);
        slidingUpPanelLayout.setPanelSlideListener(panelSlideListener(slidingUpPanelLayout));

        // Changing page closes the music action menu so it does not carry over to the other page.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                if (musicFragment.showActionMenu) {
                    musicFragment.setShowActionMenu(false);
                    musicFragment.adapter.notifyDataSetChanged();
                }
            }
        });

        // Replaces the standard title with a custom view holding the title text, the hidden edit
        // box and the help and close icons.
        final ActionBar b = getSupportActionBar();
        View actionBar = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null);
        b.setCustomView(actionBar);
        b.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);

        tvTitle = (TextView) actionBar.findViewById(R.id.tvTitle);
        editTitle = (EditText) actionBar.findViewById(R.id.editText1);
        ivHelp = (ImageView) actionBar.findViewById(R.id.ivActionJ);

        String friendlyName = PridarixDevice.instance().getFriendlyName();
        // The friendly name is treated as HTML; a null name falls back to a fixed title string.
        tvTitle.setText(friendlyName != null ? Html.fromHtml(friendlyName) : "Pridarix");

        ViewTreeObserver vto = ((SlidingUpPanel) findViewById(R.id.sliding_layout)).getViewTreeObserver();

        // Runs on every layout pass and is never removed, so the collapsed panel height keeps
        // matching the tab strip height, even after the strip changes size.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                slidingUpPanelLayout.setPanelHeight(tabs.getHeight());
            }
        });

        tvTitle.setTypeface(Fonts.tfGothamBlack);
        tvTitle.setOnClickListener(onPanelToggled);

        // Only Watson and Miniberry devices allow renaming the device by long-pressing the title.
        if (device.isMiniberry() || device.isWatson()) {
            tvTitle.setOnLongClickListener(onTitleChanged);

            editTitle.setText(friendlyName != null ? Html.fromHtml(friendlyName) : "Pridarix");
            editTitle.setTypeface(Fonts.tfGothamBlack);
            editTitle.setBackgroundColor(Color.TRANSPARENT);
            editTitle.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // setOnEditorActionListener replaces any earlier listener, and onTitleChanged installs
            // another listener on this same field when the user confirms the rename dialog.
            editTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        // The new name is upper-cased before comparing, so editing only letter
                        // case still counts as a change if the shown title differs.
                        final String newName = editTitle.getText().toString().toUpperCase();
                        final String oldName = tvTitle.getText().toString();

                        tvTitle.setText(Html.fromHtml(newName));
                        editTitle.setVisibility(View.GONE);
                        tvTitle.setVisibility(View.VISIBLE);
                        ivHelp.setVisibility(View.VISIBLE);

                        ImageView ivX = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ivActionX);
                        ivX.setVisibility(View.GONE);
                        ivX.setOnClickListener(null);

                        layoutCustomize.setClickable(true);
                        layoutSounds.setClickable(true);
                        isDeviceFriendlyNameBeingEdited = false;

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);

                        // The device write runs only when the name changed, and it runs off the UI
                        // thread. The title is then refreshed from the name the device reports,
                        // falling back to the old text if it reports null.
                        if (!newName.equals(oldName)) {
                            progress.show(HomeFragmentActivity.this);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    PridarixDevice.instance().setFriendlyName(newName);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final String friendlyName = PridarixDevice.instance().getFriendlyName();
                                            tvTitle.setText(friendlyName != null ? Html.fromHtml(friendlyName) : oldName);
                                            // btAddress is the address captured when onCreate ran,
                                            // not a fresh read.
                                            Utils.saveFriendlyNameToDeviceTable(btAddress, friendlyName);
                                        }
                                    });
                                    // hide runs on the worker thread right after posting the UI
                                    // refresh, so the indicator can clear before that refresh
                                    // runs.
                                    progress.hide();
                                }
                            }).start();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }

        // A tap first closes an open music action menu and only otherwise opens the About screen.
        // resetViewAfterLocatorStop reinstalls a plain version of this listener.
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicFragment.showActionMenu) {
                    musicFragment.setShowActionMenu(false);
                    musicFragment.adapter.notifyDataSetChanged();
                } else {
                    Intent intent = new Intent(AboutActivity.class.getName());
                    startActivity(intent);
                }
            }
        });

        // Created on the UI thread, so every delayed post through it runs on the main thread.
        handler = new Handler();

        topLayout = findViewById(R.id.topLayout);

        ivJamboxFrontExpanded = (ImageView) findViewById(R.id.ivJamboxFrontExpanded);

        ivJamboxFront = (ImageView) findViewById(R.id.ivJamboxFront);
        ivJamboxTop = (ImageView) findViewById(R.id.ivJamboxTop);
        ivJamboxSide = (ImageView) findViewById(R.id.ivJamboxSide);

        overlayInfoLayout = findViewById(R.id.overlayInfoLayout);
        overlayIcon = (ImageView) findViewById(R.id.ivOverlay);
        overlayText = (TextView) findViewById(R.id.tvOverlay);

        // The overlay is visible only when toggleOverlayLayout finds a firmware update flagged,
        // and tapping it opens the pre-install tutorial.
        overlayInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(JawsPreInstallTutorialActivity.class.getName());
                startActivity(i);
            }
        });

        Fonts.setTypeface(findViewById(R.id.tvOverlay), Fonts.tfGothamBook);

        controlsLayout = findViewById(R.id.controlsLayout);
        bottomLayout = findViewById(R.id.bottomLayout);
        layoutCustomize = controlsLayout.findViewById(R.id.layoutCustomize);
        tvCustomize = (AutoResizeTextView) controlsLayout.findViewById(R.id.tvCustomize);

        if(device.isLegacy()){
            tvCustomize.setText(R.string.customize);
        }

        ivCustomize = (ImageView) controlsLayout.findViewById(R.id.ivCustomize);
        layoutSounds = controlsLayout.findViewById(R.id.layoutSounds);
        tvSounds = (AutoResizeTextView) controlsLayout.findViewById(R.id.tvSounds);
        ivSounds = (ImageView) controlsLayout.findViewById(R.id.ivSounds);

        layoutConnect = controlsLayout.findViewById(R.id.layoutConnect);
        tvConnect = (AutoResizeTextView) controlsLayout.findViewById(R.id.tvConnect);
        ivConnect = (ImageView) controlsLayout.findViewById(R.id.ivConnect);

        // Shares one cap across the labels. If tvCustomize shrinks from 18 to 14 while the cap is
        // still Float.MAX_VALUE, the cap becomes 14 and tvSounds and tvConnect may grow no larger
        // than 14. A later resize to 16 is ignored because it is not below the cap.
        AutoResizeTextView.OnTextResizeListener otrl = new AutoResizeTextView.OnTextResizeListener() {
            @Override
            public void onTextResize(TextView textView, float oldSize, float newSize) {
                if (newSize < maxTextSize) {
                    maxTextSize = newSize;
                    tvSounds.setMaxTextSize(newSize);
                    tvConnect.setMaxTextSize(newSize);
                }
            }
        };

        tvCustomize.setOnResizeListener(otrl);
        tvSounds.setOnResizeListener(otrl);
        tvConnect.setOnResizeListener(otrl);

        locatorOverlayFullscreen = findViewById(R.id.locatorActiveLayout);
        locatorOverlayWheelContainer = (RelativeLayout) locatorOverlayFullscreen.findViewById(R.id.locatorWheelLayout);
        locatorOverlayCustomWheel = (LocatorProgressWheel) locatorOverlayFullscreen.findViewById(R.id.locatorActiveProgress);

        listView = (ListView) bottomLayout.findViewById(R.id.listView);
        shortcutSettingPager = (com.pridarix.companion.customui.ViewPager) bottomLayout.findViewById(R.id.shortcutSettingPagger);
        shortcutSettingTabs = (PagerImageStrip) bottomLayout.findViewById(R.id.shortcutSettingTabs);
        shortcutSettingTabs.setNonPrimaryAlpha(0.3f);
        if (shortcutFragmentAdapter != null) {
            shortcutSettingPager.setAdapter(shortcutFragmentAdapter);
        }
        layoutLiveAudio = bottomLayout.findViewById(R.id.layoutLiveAudio);
        batteryLayout = topLayout.findViewById(R.id.batteryLayout);
        ivBattery = (ImageView) topLayout.findViewById(R.id.ivBattery);
        tvBattery = (TextView) topLayout.findViewById(R.id.tvBattery);
        Fonts.setTypeface(tvBattery, Fonts.tfGothamLight);
        setBatteryIcon();

        Fonts.setTypeface(controlsLayout, Fonts.tfGothamBold);
        // Draws the live audio prompt in the book face, with the substring "LIVE" in bold.
        Fonts.setTypeface(bottomLayout.findViewById(R.id.tvTryLiveAudio),
                Fonts.tfGothamBook,
                new Fonts.CustomSubstringTypeface("LIVE", Fonts.tfGothamBold));
        Fonts.setTypeface(bottomLayout.findViewById(R.id.tvAudioAllAround), Fonts.tfGothamBold);

        //setup listeners
        View.OnClickListener customizeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOverlayLayout(false);
                tvTitle.setOnLongClickListener(null);
                layoutConnect.setClickable(true);
                final TextView tv;
                final ImageView ivX;
                // Three cases. From the expanded home view the layout collapses into Customize.
                // From Sounds it switches across and stops any preview. When Customize is already
                // open it collapses back to the expanded view.
                if (currentMetrics == expandedMetrics) {
                    slidingUpPanelLayout.hidePane();
                    isPromptsShortcutsDisplayed = true;
                    JBLog.d(TAG, "do collapse");
                    // Animation only; currentMetrics is updated right after, and the animation
                    // reads only the two metrics objects passed in.
                    doCollapse(expandedMetrics, customizeMetrics);
                    ivCustomize.setImageResource(R.drawable.shortcuts_icon_active);
                    currentMetrics = customizeMetrics;
                    tv = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
                    if(device.isLegacy()){
                        tv.setText(getResources().getString(R.string.customize));
                    } else {
                        tv.setText(getResources().getString(R.string.shortcuts));
                    }

                    tv.setClickable(false);
                    getSupportActionBar().getCustomView().findViewById(R.id.ivActionJ).setVisibility(View.GONE);
                    ivX = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.ivActionX);
                    ivX.setVisibility(View.VISIBLE);
                    // The close icon is given this same listener, so tapping it re-enters onClick
                    // with Customize current and takes the final branch that collapses the panel.
                    ivX.setOnClickListener(this);
                    layoutCustomize.setClickable(false);
                    layoutSounds.setClickable(true);
                } else if (currentMetrics != customizeMetrics) {
                    slidingUpPanelLayout.hidePane();
                    isPromptsShortcutsDisplayed = true;
                    // Leaving Sounds stops the preview so no audio keeps playing behind the
                    // Customize panel.
                    if (currentMetrics == soundsMetrics) {
                        try {
                            if (player.isPlaying()) {
                                player.stop();
                            }
                            player.reset();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        if (playingApp != null) {
                            playingApp.is_loading = false;
                            playingApp.is_playing = false;
                            playingApp = null;
                            soundsAdapter.notifyDataSetChanged();
                        }
                    }
                    doSwitch(currentMetrics, customizeMetrics);
                    ivCustomize.setImageResource(R.drawable.shortcuts_icon_active);
                    ivSounds.setImageResource(R.drawable.prompts_icon_outline);
                    currentMetrics = customizeMetrics;
                    tv = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
                    if(device.isLegacy()){
                        tv.setText(getResources().getString(R.string.customize));
                    } else {
                        tv.setText(getResources().getString(R.string.shortcuts));
                    }
                    tv.setClickable(false);
                    ivX = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.ivActionX);
                    ivX.setOnClickListener(this);
                    layoutCustomize.setClickable(false);
                    layoutSounds.setClickable(true);
                } else {
                    collapseShortcutsPanel();
                }
            }
        };

        layoutCustomize.setOnClickListener(customizeListener);

        // Mirrors the Customize listener: collapse from the expanded view, switch from Customize,
        // or collapse back when Sounds is already open. Nothing plays under Customize, so there is
        // no player to stop on the switch.
        View.OnClickListener soundsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOverlayLayout(false);
                tvTitle.setOnLongClickListener(null);
                layoutConnect.setClickable(true);
                final TextView tv;
                ImageView ivX;
                if (currentMetrics == expandedMetrics) {
                    slidingUpPanelLayout.hidePane();
                    isPromptsShortcutsDisplayed = true;
                    doCollapse(expandedMetrics, soundsMetrics);
                    ivSounds.setImageResource(R.drawable.prompts_icon_active);
                    currentMetrics = soundsMetrics;
                    tv = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
                    tv.setText(getResources().getString(R.string.sounds));
                    tv.setClickable(false);
                    getSupportActionBar().getCustomView().findViewById(R.id.ivActionJ).setVisibility(View.GONE);
                    ivX = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.ivActionX);
                    ivX.setVisibility(View.VISIBLE);
                    // The close icon reuses this listener, and that tap lands in the collapse
                    // branch because Sounds is then current.
                    ivX.setOnClickListener(this);
                    layoutCustomize.setClickable(true);
                    layoutSounds.setClickable(false);
                } else if (currentMetrics != soundsMetrics) {
                    slidingUpPanelLayout.hidePane();
                    isPromptsShortcutsDisplayed = true;
                    doSwitch(currentMetrics, soundsMetrics);
                    ivCustomize.setImageResource(R.drawable.shortcuts_icon_outline);
                    ivSounds.setImageResource(R.drawable.prompts_icon_active);
                    currentMetrics = soundsMetrics;
                    tv = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
                    tv.setText(getResources().getString(R.string.sounds));
                    tv.setClickable(false);
                    ivX = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.ivActionX);
                    ivX.setOnClickListener(this);
                    layoutCustomize.setClickable(true);
                    layoutSounds.setClickable(false);
                } else {
                    collapsePromptsPanel();
                }
            }
        };

        layoutSounds.setOnClickListener(soundsListener);

        // Only Watson shows the Connect control, which starts the device locator; other devices
        // hide it and drop its listener.
        if (device.isWatson()) {
            layoutConnect.setVisibility(View.VISIBLE);

            layoutConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An open panel is collapsed first, and the locator overlay waits 800 ms,
                    // which is the 500 ms bottom slide-out plus the 300 ms slide-in that the
                    // collapse runs.
                    int delay = 0;
                    if (currentMetrics == customizeMetrics) {
                        collapseShortcutsPanel();
                        delay = 800;
                    } else if (currentMetrics == soundsMetrics) {
                        collapsePromptsPanel();
                        delay = 800;
                    }

                    final int finalDelay = delay;

                    // The worker sleeps through the delay, posts the overlay change to the UI
                    // thread, then logs the event and switches the locator on without blocking the
                    // UI.
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            try {
                                sleep(finalDelay);
                            } catch (Exception e) {
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setViewForLocatorActive();
                                }
                            });

                            SystemEvents locatorEvent = SystemEvents.getLocatorEvent("search_started");
                            SystemEvents.builder.insert(CompanionProvider.getDatabase(), locatorEvent);

                            PridarixDevice.instance().setLocator(true);
                        }
                    };
                    t.start();
                }
            });

            // Tapping the spinning wheel ends the search; the view resets at once while the worker
            // records the event and switches the locator off.
            locatorOverlayWheelContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requires a running search; junit's assertTrue throws AssertionFailedError
                    // when the flag is false.
                    Assert.assertTrue(isLocateWatsonSearchActive);
                    layoutConnect.setClickable(true);
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            SystemEvents locatorEvent = SystemEvents.getLocatorEvent("user_stopped_device_search");
                            SystemEvents.builder.insert(CompanionProvider.getDatabase(), locatorEvent);

                            PridarixDevice.instance().setLocator(false);
                        }
                    };
                    t.start();
                    resetViewAfterLocatorStop();
                }
            });
        } else {
            layoutConnect.setVisibility(View.GONE);
            layoutConnect.setOnClickListener(null);
        }

        // The multiplay query goes to the device, so it runs on a worker thread. In multiplay mode
        // the overlay image is shown and every control is made unclickable; otherwise live audio
        // is set up on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (PridarixDevice.instance().isDeviceInMultiPlayMode()) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            ImageView multimodeImage = (ImageView) jawsModeLayout.findViewById(R.id.multiplayWiredMinijambox);
                            multimodeImage.setImageDrawable(getMultimodeDisplayImage());
                            tvTitle.setText(R.string.multiplay_mode_title);

                            jawsModeLayout.setVisibility(View.VISIBLE);

                            if (layoutCustomize.isClickable()) {
                                layoutCustomize.setClickable(false);
                            }
                            if (layoutSounds.isClickable()) {
                                layoutSounds.setClickable(false);
                            }
                            if (layoutConnect.isClickable()) {
                                layoutConnect.setClickable(false);
                            }
                            if (layoutLiveAudio.isClickable()) {
                                layoutLiveAudio.setClickable(false);
                            }

                            LinearLayout liveAudioPromo = (LinearLayout) findViewById(R.id.promoLiveAudio);
                            liveAudioPromo.setClickable(false);

                            ImageView ivLiveAudio = (ImageView) findViewById(R.id.ivLiveAudioToggle);
                            ivLiveAudio.setClickable(false);

                            disableTitleBarListeners();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setupLiveAudioIfSupported();
                        }
                    });
                }
            }
        }).start();

        // Devices that report this firmware level are asked, 500 ms after creation, to broadcast
        // their mode status.
        if (PridarixDevice.instance().is_mberry_v1_3()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PridarixDevice.instance().broadcastJawsStatus();
                }
            }, 500);
        }

        // -1 and null mean no voice and no audio app are known yet; getCurrentVoiceId and
        // getDeviceInfo fill them in later.
        soundsAdapter.currentVoiceId = -1;
        soundsAdapter.audioAppId = null;

        if (!device.isLegacy()) {
            // Legacy devices skip this read; their audio app id comes from the server in
            // getDeviceInfo instead.
            getCurrentVoiceId(2500);
        }

        // Kept in a field because NetworkListener reads the active network on every connectivity
        // broadcast.
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected())
            isConnected = true;
        else
            isConnected = false;

        // Offline at start, the fetches are left to NetworkListener, which runs them once the
        // network returns.
        if (!isConnected) {
            Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
        } else {
            getDeviceInfo();
            getVoiceApps();
        }

    }

    /**
     * Chooses among three states: devices with the live audio feature get the on/off toggle,
     * speakers without it get a promo that opens LiveAudioActivity, and anything else hides the
     * promo. It does nothing in multiplay mode, and it must run on the UI thread.
     */
    private void setupLiveAudioIfSupported() {
        if (!PridarixDevice.instance().isDeviceInMultiPlayMode()) {
            if (PridarixDevice.instance().hasLiveAudioFeature()) {
                findViewById(R.id.promoLiveAudio).setVisibility(View.GONE);
                final ImageView ivLiveAudio = (ImageView) findViewById(R.id.ivLiveAudioToggle);
                ivLiveAudio.setVisibility(View.VISIBLE);

                // The current live audio state is read from the device off the UI thread, and only
                // the selected state of the toggle is posted back.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if (PridarixDevice.instance().isLiveAudioEnabled()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivLiveAudio.setSelected(true);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivLiveAudio.setSelected(false);
                                }
                            });
                        }
                    }
                }).start();

                ivLiveAudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // After a successful toggle the selected state is read back from the
                        // device rather than assumed; a failed toggle leaves the icon and the
                        // event log unchanged.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean success = PridarixDevice.instance().toggleLiveAudio();
                                if (success) {
                                    SystemEvents liveAudioAppToggleEvent = SystemEvents.getLiveAudioAppToggleEvent(PridarixDevice.instance().isLiveAudioEnabled());
                                    SystemEvents.builder.insert(CompanionProvider.getDatabase(), liveAudioAppToggleEvent);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ivLiveAudio.setSelected(PridarixDevice.instance().isLiveAudioEnabled());
                                        }
                                    });
                                }
                            }
                        }).start();


                    }
                });

            } else if (PridarixDevice.instance().isSpeaker()) {

                // start the live audio activity
                View layoutPromoLiveAudio = findViewById(R.id.promoLiveAudio);
                layoutPromoLiveAudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(HomeFragmentActivity.this, LiveAudioActivity.class);
                        // The result comes back to onActivityResult under ACTIVATE_LIVE_AUDIO,
                        // which swaps the promo for the toggle on success.
                        startActivityForResult(i, ACTIVATE_LIVE_AUDIO);
                        overridePendingTransition(R.anim.pull_up, R.anim.dummy);
                    }
                });

            } else {

                findViewById(R.id.promoLiveAudio).setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a connected Miniberry speaker whose firmware is at least the checked level and
     * whose has_jaws_shown preference is false or absent.
     */
    private boolean showJawsTutorialScreen() {

        boolean showJawsTutorial = false;
        if (PridarixDevice.instance().isConnected() && PridarixDevice.instance().isSpeaker()) {

            if (PridarixDevice.instance().isMiniberry()) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean hasJawsShown = sharedPrefs.getBoolean("has_jaws_shown", false);

                if (!hasJawsShown && PridarixDevice.instance().is_mberry_v1_3_OrGreater()) {
                    showJawsTutorial = true;
                }
            }
        }

        return showJawsTutorial;
    }

    /**
     * Shows the action bar once the panel has slid past 20 percent. While expanded only the tab
     * strip starts a drag; on collapse drag touches stop and any open music action menu closes.
     */
    public SlidingUpPanel.PanelSlideListener panelSlideListener(final SlidingUpPanel layout) {
        return new SlidingUpPanel.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
                if (!(v < 0.2) && !getSupportActionBar().isShowing()) {
                    getSupportActionBar().show();
                }
            }

            @Override
            public void onPanelExpanded(View view) {
                layout.setEnableDragViewTouchEvents(true);
                layout.setDragView(tabs);
            }

            @Override
            public void onPanelCollapsed(View view) {
                layout.setEnableDragViewTouchEvents(false);
                if (musicFragment.showActionMenu) {
                    musicFragment.setShowActionMenu(false);
                    musicFragment.adapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Returns from Sounds to the expanded view. It stops any preview and restores the title, help
     * icon and click targets. The overlay is re-checked only after the animation ends.
     */
    private void collapsePromptsPanel() {
        slidingUpPanelLayout.showPane();
        isPromptsShortcutsDisplayed = false;
        // doSlideIn runs this on a new thread, which is fine because toggleOverlayLayout posts its
        // change to the UI thread itself.
        doExpand(soundsMetrics, expandedMetrics, new Runnable() {
            @Override
            public void run() {
                toggleOverlayLayout(true);
            }
        });
        ivSounds.setImageResource(R.drawable.prompts_icon_outline);
        currentMetrics = expandedMetrics;
        final TextView tv = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        // The name is set as plain text here, unlike onCreate, which passes it through
        // Html.fromHtml.
        tv.setText(PridarixDevice.instance().getFriendlyName());

        tv.setClickable(true);
        getSupportActionBar().getCustomView().findViewById(R.id.ivActionJ).setVisibility(View.VISIBLE);
        ImageView ivX = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.ivActionX);
        ivX.setVisibility(View.GONE);
        ivX.setOnClickListener(null);
        layoutCustomize.setClickable(true);
        layoutSounds.setClickable(true);
        try {
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        }
        if (playingApp != null) {
            playingApp.is_loading = false;
            playingApp.is_playing = false;
            playingApp = null;
            soundsAdapter.notifyDataSetChanged();
        }

        // Long-press renaming was turned off when the panel opened and is re-enabled now that the
        // title shows the device name again.
        tvTitle.setOnLongClickListener(onTitleChanged);
    }

    /**
     * Shortcut counterpart of collapsePromptsPanel; it makes the same view changes but has no
     * player to stop.
     */
    private void collapseShortcutsPanel() {
        JBLog.d(TAG, "do expand");
        slidingUpPanelLayout.showPane();
        isPromptsShortcutsDisplayed = false;
        doExpand(customizeMetrics, expandedMetrics, new Runnable() {
            @Override
            public void run() {
                toggleOverlayLayout(true);
            }
        });
        ivCustomize.setImageResource(R.drawable.shortcuts_icon_outline);
        currentMetrics = expandedMetrics;
        final TextView tv = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        tv.setText(PridarixDevice.instance().getFriendlyName());

        tv.setClickable(true);
        getSupportActionBar().getCustomView().findViewById(R.id.ivActionJ).setVisibility(View.VISIBLE);
        ImageView ivX = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.ivActionX);
        ivX.setVisibility(View.GONE);
        ivX.setOnClickListener(null);
        layoutCustomize.setClickable(true);
        layoutSounds.setClickable(true);

        tvTitle.setOnLongClickListener(onTitleChanged);
    }

    /**
     * Locks the screen into locator mode: the panels become unclickable, the sliding panel hides,
     * the wheel spins, and the help and title listeners are removed so only the wheel or back can
     * end the search.
     */
    private void setViewForLocatorActive() {
        isLocateWatsonSearchActive = true;
        layoutCustomize.setClickable(false);
        layoutSounds.setClickable(false);

        slidingUpPanelLayout.hidePane();

        ivConnect.setImageResource(R.drawable.locator_icon_active);

        locatorOverlayFullscreen.setVisibility(View.VISIBLE);
        locatorOverlayCustomWheel.spin();
        ivHelp.setOnClickListener(null);

        disableTitleBarListeners();

        toggleOverlayLayout(false);
    }

    private void disableTitleBarListeners() {
        tvTitle.setOnLongClickListener(null);
        tvTitle.setOnClickListener(null);
    }

    /**
     * Undoes setViewForLocatorActive. The sliding panel is restored to whatever
     * isPromptsShortcutsDisplayed says, rather than always shown.
     */
    private void resetViewAfterLocatorStop() {
        isLocateWatsonSearchActive = false;
        layoutCustomize.setClickable(true);
        layoutSounds.setClickable(true);

        checkSlidingUpPanelLayoutVisibility();

        ivConnect.setImageResource(R.drawable.locator_icon_outline);

        locatorOverlayCustomWheel.stopSpinning();
        locatorOverlayFullscreen.setVisibility(View.GONE);
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.class.getName());
                startActivity(intent);
            }
        });

        enableTitleBarListeners();

        toggleOverlayLayout(true);
    }

    private void enableTitleBarListeners() {
        tvTitle.setOnLongClickListener(onTitleChanged);
        tvTitle.setOnClickListener(onPanelToggled);
    }

    /**
     * Runs only when the network is up, the record has not yet been fetched, and the device is
     * connected.
     */
    private void getDeviceInfo() {
        if (!gotDeviceInfo && isConnected) {
            PridarixDevice device = PridarixDevice.instance();
            if (device.isConnected()) {
                String btAddress = device.getBluetoothAddress();
                progress.show(this);

                new DeviceRequest.GetDevice(this, btAddress, new TaskHandler<Device.Response>(this) {
                    @Override
                    public void handleResult(Device.Response result, JCTask<Device.Response> task) {
                        JBLog.i(TAG, "getDeviceInfo > handleResult ");
                        try {
                            if (result != null && result.device != null) {
                                // Caches the server record as JSON under the Bluetooth address;
                                // onCreate reads it back when no stored device row exists.
                                PreferenceManager.getDefaultSharedPreferences(HomeFragmentActivity.this).edit().putString(btAddress, Builder.generateJson(result.device)).commit();
                            }
                            // Non-legacy devices count any reply as fetched and only check the
                            // firmware update flag. Legacy devices need a record in the reply.
                            if (!PridarixDevice.instance().isLegacy()) {
                                gotDeviceInfo = true;

                                if (result != null && result.device != null && result.device.update_available == true) {
                                    isFirmwareUpdateAvailable = true;
                                    toggleOverlayLayout(true);
                                }
                            } else if (result != null && result.device != null) {
                                gotDeviceInfo = true;

                                // A missing local record, or a texture or colour that differs from
                                // the server's, restarts the activity so onCreate picks the style
                                // again. For example, a stored colour "white" against a server
                                // colour "graphite" restarts.
                                if (deviceInfo == null
                                        || (deviceInfo.texture != null && !deviceInfo.texture.equals(result.device.texture))
                                        || (deviceInfo.color != null && !deviceInfo.color.equals(result.device.color))
                                        ) {
                                    Intent i = new Intent(HomeFragmentActivity.class.getName());
                                    finish();
                                    startActivity(i);
                                } else if (result.device.audio_app_id != null && result.device.audio_app_id.length() > 0) {
                                    soundsAdapter.audioAppId = result.device.audio_app_id;
                                    soundsAdapter.currentVoiceId = -1;
                                    soundsAdapter.notifyDataSetChanged();
                                }
                            }
                        } finally {
                            // In finally so that an exception in the handling still clears the
                            // indicator.
                            progress.hide();
                        }
                    }
                }).submit();
            }
        }
    }

    /**
     * The overlay shows only when both show is true and a firmware update is flagged. The change
     * is posted to the UI thread, so worker threads such as the post-animation runnables may call
     * this.
     */
    private void toggleOverlayLayout(boolean show) {
        final boolean flag = show;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                int visibility = View.GONE;
                if (isFirmwareUpdateAvailable && flag) {
                    visibility = View.VISIBLE;
                }

                overlayInfoLayout.setVisibility(visibility);
            }
        };

        runOnUiThread(r);
    }

    private void getVoiceApps() {
        if (!gotVoiceApps && isConnected) {
            progress.show(this);
            // Requests the apps of type "audio" for "mberry". A null reply leaves gotVoiceApps
            // false, so the next onResume or reconnect asks again.
            new AppsRequests.GetVoicesOrDialApp(this, "audio", "mberry", new TaskHandler<App[]>(this) {

                @Override
                public void handleResult(App[] apps, JCTask<App[]> task) {
                    JBLog.i(TAG, "getVoiceApps > handleResult");
                    // Locks the adapter while its app list is replaced, so other code that locks
                    // the same adapter never sees a half-set list.
                    synchronized (soundsAdapter) {
                        if (apps != null) {
                            gotVoiceApps = true;
                            soundsAdapter.apps = new ArrayList<App>(Arrays.asList(apps));
                            soundsAdapter.notifyDataSetChanged();
                        }
                    }
                    progress.hide();
                }
            }).submit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Assigned in onCreate and read by NetworkListener.
     */
    private ConnectivityManager cm;

    @Override
    public void onResume() {
        super.onResume();

        // Registers crash reporting on each resume so stored crash reports are looked for every
        // time the screen returns.
        checkForCrashes();

        SystemEvents pageView = SystemEvents.getPageViewEvent(TAG);
        SystemEvents.builder.insert(CompanionProvider.getDatabase(), pageView);

        // Applies the current device status before listening for changes. A status other than
        // CONNECTED switches to the setup screen from here.
        onDeviceInfo(PridarixDevice.instance().getDeviceInfo());
        PridarixDevice.instance().addDeviceListener(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(PridarixService.LIVEAUDIO_TOGGLE_INTENT);
        filter.addAction(PridarixService.LOCATOR_ACTIVE_INTENT);
        filter.addAction(PridarixService.LOCATOR_STOP_INTENT);
        filter.addAction(PridarixService.JAWS_MODE_INTENT);

        // Registered before any early exit below, so the unconditional unregisterReceiver in
        // onPause always has a matching registration.
        registerReceiver(mBroadcastReceiver, filter);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String sessionUid = sp.getString("session_uid", null);

        if (sessionUid == null) {
            switchToSignInActivity();
        } else {
            PridarixDevice device = PridarixDevice.instance();

            if (!device.isConnected()) {
                switchToNoDeviceActivity();
            } else {
                networkListener.register();
                if (!isConnected) {
                    Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
                }

                // Retries whichever fetch has not succeeded yet; each one returns at once when
                // already done or offline.
                getDeviceInfo();
                getVoiceApps();

                // A different device type than the one this instance was built for restarts the
                // activity so onCreate rebuilds the layout and style.
                if (deviceType != device.getType()) {
                    Intent i = new Intent(HomeFragmentActivity.class.getName());
                    finish();
                    startActivity(i);
                } else {
                    if (device.isMiniberry()) {
                        String serialNumber = device.getDeviceSerialNumber();
                        // A null or different Miniberry serial also restarts, because the style
                        // depends on the colour code in the serial; equalsIgnoreCase ignores
                        // letter case.
                        if (serialNumber == null || !serialNumber.equalsIgnoreCase(deviceSerialNumber)) {
                            Intent i = new Intent(HomeFragmentActivity.class.getName());
                            finish();
                            startActivity(i);
                            return;
                        }
                    }

                    if (!PridarixDevice.instance().isDeviceInMultiPlayMode()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (PridarixDevice.instance().hasLiveAudioFeature()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setupLiveAudioIfSupported();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }

                    // Brings the multiplay overlay and control locks in line with the device's
                    // current mode.
                    toggleJawsModeScreens(PridarixDevice.instance().isDeviceInMultiPlayMode());

                    // The first resume measures after a 10 ms post so the layout has been through
                    // a pass and has real sizes; later resumes only re-apply panel visibility.
                    if (!layoutsMeasured) {
                        layoutsMeasured = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                measureLayouts(0);
                                checkSlidingUpPanelLayoutVisibility();
                            }
                        }, 10);
                    } else {
                        checkSlidingUpPanelLayoutVisibility();
                    }

                    // After 500 ms, a Watson's view is synced with whether its locator is
                    // currently on.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (device.isWatson()) {
                                if (PridarixDevice.instance().isLocatorOn()) {
                                    setViewForLocatorActive();
                                } else {
                                    resetViewAfterLocatorStop();
                                }
                            }
                        }
                    }, 500);

                    // When the device needs a reboot, a quiet software reset is requested. If the
                    // request succeeds, the reboot overlay slides in, and onDeviceInfo later
                    // removes it once the device reports CONNECTED.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (device.rebootRequired()) {
                                if (PridarixDevice.instance().resetHeadset(BC07.ResetReason.SoftwareResetQuiet, true)) {
                                    slideInRebootDevice();
                                }
                            }
                        }
                    }, 500);
                }
            }

        }
    }


    /**
     * Called on the UI thread from onResume and from the broadcast receiver. The visibility checks
     * avoid redrawing the overlay and title when they already match the mode.
     */
    private void toggleJawsModeScreens(boolean isJawsMode) {
        if (isJawsMode) {

            if (jawsModeLayout.getVisibility() != View.VISIBLE) {

                ImageView multimodeImage = (ImageView) jawsModeLayout.findViewById(R.id.multiplayWiredMinijambox);
                multimodeImage.setImageDrawable(getMultimodeDisplayImage());
                tvTitle.setText(R.string.multiplay_mode_title);

                jawsModeLayout.setVisibility(View.VISIBLE);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (layoutCustomize.isClickable()) {
                        layoutCustomize.setClickable(false);
                    }
                    if (layoutSounds.isClickable()) {
                        layoutSounds.setClickable(false);
                    }
                    if (layoutConnect.isClickable()) {
                        layoutConnect.setClickable(false);
                    }
                    if (layoutLiveAudio.isClickable()) {
                        layoutLiveAudio.setClickable(false);
                    }

                    LinearLayout liveAudioPromo = (LinearLayout) findViewById(R.id.promoLiveAudio);
                    liveAudioPromo.setClickable(false);

                    ImageView ivLiveAudio = (ImageView) findViewById(R.id.ivLiveAudioToggle);
                    ivLiveAudio.setClickable(false);
                    // The toggle loses its listener in multiplay mode; the other branch reinstalls
                    // it through setupLiveAudioIfSupported.
                    ivLiveAudio.setOnClickListener(null);

                    disableTitleBarListeners();
                }
            });

        } else {
            // Leaving multiplay mode hides the overlay as INVISIBLE, not GONE, and puts the device
            // name back in the title.
            if (jawsModeLayout.getVisibility() != View.INVISIBLE) {
                String friendlyName = PridarixDevice.instance().getFriendlyName();
                tvTitle.setText(friendlyName != null ? Html.fromHtml(friendlyName) : "Pridarix");
                jawsModeLayout.setVisibility(View.INVISIBLE);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!layoutCustomize.isClickable()) {
                        layoutCustomize.setClickable(true);
                    }
                    if (!layoutSounds.isClickable()) {
                        layoutSounds.setClickable(true);
                    }
                    if (!layoutConnect.isClickable()) {
                        // This sets Connect clickable on every device, but outside Watson the
                        // control is GONE and has no listener.
                        layoutConnect.setClickable(true);
                    }
                    if (!layoutLiveAudio.isClickable()) {
                        layoutLiveAudio.setClickable(true);
                    }

                    setupLiveAudioIfSupported();
                    enableTitleBarListeners();
                }
            });
        }
    }

    /**
     * Keeps the sliding panel hidden while a Customize or Sounds panel is open, and shown
     * otherwise.
     */
    public void checkSlidingUpPanelLayoutVisibility() {

        if (isPromptsShortcutsDisplayed) {
            slidingUpPanelLayout.hidePane();
        } else {
            slidingUpPanelLayout.showPane();
        }

    }


    /**
     * Undoes what onResume registered, so no receiver or device listener outlives the visible
     * screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        networkListener.unregister();
        unregisterReceiver(mBroadcastReceiver);
        PridarixDevice.instance().removeDeviceListener(this);

    }

    /**
     * Registers with the crash reporting library. The reports carry the app's own log lines as
     * their description, and finding a crash records a local crash event.
     */
    private void checkForCrashes() {
        String HOCKEYAPP_AppID = "00000000000000000000000000000000"; // placeholder: 32 hex digits
        CrashManager.register(this, HOCKEYAPP_AppID, new CrashManagerListener() {

            @Override
            public String getDescription() {
                String description = "";
                try {
                    // With -d, logcat dumps the buffer and exits, so the read loop ends. The
                    // filter keeps the tag Pridarix at debug level and above and silences every
                    // other tag. An IOException leaves the description empty.
                    Process process = Runtime
                            .getRuntime()
                            .exec(
                                    "logcat -d -v threadtime Pridarix:D *:S");
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));

                    // Lines are joined with the platform line separator, so the description keeps
                    // the log's line breaks.
                    StringBuilder log = new StringBuilder();
                    String line = "";

                    while ((line = bufferedReader.readLine()) != null) {
                        log.append(line);
                        log.append(System.getProperty("line.separator"));
                    }
                    bufferedReader.close();
                    description = log.toString();
                } catch (IOException e) {
                }

                return description;
            }

            @Override
            public boolean onCrashesFound() {
                SystemEvents crashEvent = SystemEvents.getCompanionCrashEvent();
                SystemEvents.builder.insert(CompanionProvider.getDatabase(), crashEvent);
                // Answers true to the crash manager after the event is stored.
                return true;
            }


        });
    }

    /**
     * Reads the device's partition 0 config off the UI thread. A null config only clears the
     * indicator; otherwise the voice id is stored and the list redrawn on the UI thread.
     */
    private void getCurrentVoiceId(final int delay) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                progress.show(HomeFragmentActivity.this);
                JciCommands.GetPartition0Response.Partition0 partition0 = PridarixDevice.instance().getPartition0Config();
                if (partition0 == null) {
                    progress.hide();
                } else {
                    soundsAdapter.currentVoiceId = partition0.voice_id;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            soundsAdapter.notifyDataSetChanged();
                            progress.hide();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Receiver that NetworkListener registers on itself; onResume and onPause drive it.
     */
    private class NetworkListener extends BroadcastReceiver {
        private boolean isRegistered = false;


        /**
         * Guarded by isRegistered, so repeated calls register once, and unregister never calls
         * unregisterReceiver on a receiver that is not registered, which would throw.
         */
        void register() {
            JBLog.d(TAG, "NetworkListener - register");
            if (!isRegistered) {
                registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
            isRegistered = true;
        }

        void unregister() {
            JBLog.d(TAG, "NetworkListener - unregister");
            if (isRegistered) {
                unregisterReceiver(this);
            }
            isRegistered = false;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            JBLog.d(TAG, "NetworkListener - onReceive");
            final String action = intent.getAction();
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                final NetworkInfo ni = cm.getActiveNetworkInfo();
                // Only a change from offline to online starts the fetches, after 2500 ms.
                // Broadcasts that arrive while still online are ignored, and each broadcast that
                // finds no connected network shows the offline toast again.
                if (!isConnected && ni != null && ni.isConnected()) {
                    isConnected = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getDeviceInfo();
                            getVoiceApps();
                        }
                    }, 2500);
                } else if (ni == null || !ni.isConnected()) {
                    isConnected = false;
                    Toast.makeText(HomeFragmentActivity.this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every back press first stops any preview. It then undoes, in priority order: an expanded
     * sliding panel, a running Watson locator search, an open Customize or Sounds panel, and title
     * editing. Only when none applies does it leave the screen.
     */
    @Override
    public void onBackPressed() {
        try {
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        PridarixDevice device = PridarixDevice.instance();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (slidingUpPanelLayout.isExpanded()) {
            slidingUpPanelLayout.collapsePane();
        }  else if (device.isWatson() && isLocateWatsonSearchActive) {
            // The UI resets at once, and the event is logged and the locator switched off on a
            // worker thread.
            resetViewAfterLocatorStop();
            Thread t = new Thread() {
                @Override
                public void run() {
                    SystemEvents locatorEvent = SystemEvents.getLocatorEvent("device_search_cancelled_by_backbuttonpress");
                    SystemEvents.builder.insert(CompanionProvider.getDatabase(), locatorEvent);

                    PridarixDevice.instance().setLocator(false);
                }
            };
            t.start();
        } else if (isPromptsShortcutsDisplayed) {
            if (currentMetrics == soundsMetrics) {
                // The static image for the closing panel is hidden before the collapse animation
                // fades the expanded image back in.
                ivJamboxFront.setVisibility(View.GONE);
                ivSounds.setImageResource(R.drawable.prompts_icon_outline);
                collapsePromptsPanel();
            } else {
                ivJamboxTop.setVisibility(View.GONE);
                ivCustomize.setImageResource(R.drawable.shortcuts_icon_outline);
                collapseShortcutsPanel();
            }
        } else if (isDeviceFriendlyNameBeingEdited) {
            // Leaves title editing without saving, restoring the same views and click targets as
            // the close icon does.
            ImageView ivX = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ivActionX);
            ivX.setVisibility(View.GONE);
            ivX.setOnClickListener(null);

            editTitle.setVisibility(View.GONE);
            tvTitle.setVisibility(View.VISIBLE);
            ivHelp.setVisibility(View.VISIBLE);
            layoutLiveAudio.setVisibility(View.VISIBLE);
            slidingUpPanelLayout.showPane();

            layoutCustomize.setClickable(true);
            layoutSounds.setClickable(true);
            if(PridarixDevice.instance().isWatson()){
                layoutConnect.setClickable(true);
            }
            isDeviceFriendlyNameBeingEdited = false;
            imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Each theme item restarts the activity with a Theme_Hero extra. onCreate reads that extra
     * only when the device is none of the recognised kinds.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent i;

        switch (item.getItemId()) {
            case R.id.theme_blue:
                i = new Intent(HomeFragmentActivity.class.getName());
                finish();
                i.putExtra("Theme_Hero", R.style.Theme_Pridarix_Hero_Blue);
                startActivity(i);
                return true;

            case R.id.theme_silver:
                i = new Intent(HomeFragmentActivity.class.getName());
                finish();
                i.putExtra("Theme_Hero", R.style.Theme_Pridarix_Hero_Silver);
                startActivity(i);
                return true;

            case R.id.theme_aqua:
                i = new Intent(HomeFragmentActivity.class.getName());
                finish();
                i.putExtra("Theme_Hero", R.style.Theme_Pridarix_Hero_Aqua);
                startActivity(i);
                return true;

            case R.id.theme_pink:
                i = new Intent(HomeFragmentActivity.class.getName());
                finish();
                i.putExtra("Theme_Hero", R.style.Theme_Pridarix_Hero_Pink);
                startActivity(i);
                return true;

            case R.id.theme_black:
                i = new Intent(HomeFragmentActivity.class.getName());
                finish();
                i.putExtra("Theme_Hero", R.style.Theme_Pridarix_Hero_Black);
                startActivity(i);
                return true;

            case R.id.theme_red:
                i = new Intent(HomeFragmentActivity.class.getName());
                finish();
                i.putExtra("Theme_Hero", R.style.Theme_Pridarix_Hero_Red);
                startActivity(i);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Maps the colour code from a Miniberry serial to its multiplay image. Code 10 maps to the
     * purple image, and any unlisted code, including the default 36, maps to aqua.
     */
    private Drawable getMultimodeDisplayImage() {
        Drawable drawable;
        switch (multimodeDisplayImage) {
            case 1:
                drawable = getResources().getDrawable(
                        R.drawable.all_in_1_silver);
                break;
            case 2:
                drawable = getResources().getDrawable(
                        R.drawable.all_in_1_red);
                break;
            case 8:
                drawable = getResources().getDrawable(
                        R.drawable.all_in_1_green);
                break;
            case 9:
                drawable = getResources().getDrawable(
                        R.drawable.all_in_1_orange);
                break;
            case 10:
                drawable = getResources().getDrawable(
                        R.drawable.all_in_1_purple);
                break;
            case 11:
                drawable = getResources().getDrawable(
                        R.drawable.all_in_1_yellow);
                break;
            case 13:
                drawable = getResources().getDrawable(
                        R.drawable.all_in_1_black);
                break;
            case 26:
                drawable = getResources().getDrawable(
                        R.drawable.all_in_1_saphire);
                break;
            default:
                drawable = getResources().getDrawable(
                        R.drawable.all_in_1_aqua);
                break;
        }
        return drawable;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older versions fall back to CLEAR_TOP.
     * On newer versions the new task replaces the whole stack, and back cannot return here.
     */
    private void switchToNoDeviceActivity() {
        Intent i = new Intent(SetupActivity.class.getName());
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(i);
        finish();
    }

    /**
     * Uses the same flags as switchToNoDeviceActivity, but finishes before starting the sign-in
     * screen.
     */
    private void switchToSignInActivity() {
        final Intent i = new Intent(this, SignInSignUpActivity.class);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        finish();
        startActivity(i);
    }

    /**
     * Two pages, Agenda and Music. The titles array is built from resources when the adapter is
     * constructed, and its length gives the page count.
     */
    public class CustomSlidingPanelLayoutAdapter extends FragmentPagerAdapter {
        private final String[] TITLES = {getResources().getString(R.string.agenda), getResources().getString(R.string.music_all_caps)};

        public CustomSlidingPanelLayoutAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        /**
         * The pager asks for a fragment only when it holds none for that position. Agenda gets a
         * new instance each time, while Music always returns the shared musicFragment so the
         * activity can reach its menu state.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = AgendaFragment.newInstance();
                    break;
                case 1:
                    fragment = musicFragment;
                    break;
                // Not reachable while getCount returns 2; any other position logs an error and
                // returns null.
                default:
                    JBLog.e(TAG, "HomeFragmentActivity, unknown/unsupported fragment position: " + position);
                    fragment = null;
                    break;
            }
            return fragment;
        }
    }


    /**
     * Toggles the sliding panel from the title. An open music action menu is closed instead, and
     * the panel never toggles while a Customize or Sounds panel is open.
     */
    public View.OnClickListener onPanelToggled = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (musicFragment.showActionMenu) {
                musicFragment.setShowActionMenu(false);
                musicFragment.adapter.notifyDataSetChanged();
            } else {
                // the sliding up panel is not toggled while the prompts/shortcuts panel is open
                if (!isPromptsShortcutsDisplayed) {
                    slidingUpPanelLayout.toggleSlidingUpPanelDisplay();
                }
            }
        }
    };

    /**
     * A long press, unless it only closes the music menu, asks for confirmation and then puts the
     * title into edit mode. It returns true to consume the press either way.
     */
    private View.OnLongClickListener onTitleChanged = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View arg0) {
            if (musicFragment.showActionMenu) {
                musicFragment.setShowActionMenu(false);
                musicFragment.adapter.notifyDataSetChanged();
            } else {
                AlertDialog dialog = new AlertDialog.Builder(HomeFragmentActivity.this)
                .setMessage(R.string.device_name_change_info)
                .setTitle(R.string.information)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Edit mode hides the title, help icon, live audio area and sliding panel,
                        // and shows a close icon that cancels the edit.
                        ivHelp.setVisibility(View.GONE);
                        tvTitle.setVisibility(View.GONE);
                        layoutLiveAudio.setVisibility(View.GONE);
                        slidingUpPanelLayout.hidePane();

                        final ImageView ivX = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.ivActionX);
                        ivX.setVisibility(View.VISIBLE);

                        ivX.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ivX.setVisibility(View.GONE);
                                ivX.setOnClickListener(null);

                                editTitle.setVisibility(View.GONE);
                                tvTitle.setVisibility(View.VISIBLE);
                                ivHelp.setVisibility(View.VISIBLE);
                                layoutLiveAudio.setVisibility(View.VISIBLE);
                                slidingUpPanelLayout.showPane();

                                layoutCustomize.setClickable(true);
                                layoutSounds.setClickable(true);
                                if(PridarixDevice.instance().isWatson()){
                                    layoutConnect.setClickable(true);
                                }

                                isDeviceFriendlyNameBeingEdited = false;

                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);

                            }
                        });

                        editTitle.setText(tvTitle.getText());
                        editTitle.setVisibility(View.VISIBLE);
                        editTitle.setSelection(tvTitle.getText().length());

                        // The cursor goes to the end of the copied title so typing continues after
                        // the current name.
                        editTitle.requestFocus();
                        editTitle.setFocusableInTouchMode(true);

                        // short delay before the keyboard is shown
                        editTitle.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // The controls are locked and the keyboard shown only after a 50
                                // ms delay, so the edit field can take focus first.
                                layoutCustomize.setClickable(false);
                                layoutSounds.setClickable(false);
                                if(PridarixDevice.instance().isWatson()){
                                    layoutConnect.setClickable(false);
                                }

                                isDeviceFriendlyNameBeingEdited = true;

                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(editTitle, 0);
                            }
                        }, 50);

                        editTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // Accepts either a hardware Enter key or the IME Done action;
                                // event is null for plain IME actions, hence the null check.
                                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                                    ivX.setVisibility(View.GONE);
                                    ivX.setOnClickListener(null);

                                    editTitle.setVisibility(View.GONE);
                                    tvTitle.setVisibility(View.VISIBLE);
                                    ivHelp.setVisibility(View.VISIBLE);
                                    layoutLiveAudio.setVisibility(View.VISIBLE);
                                    slidingUpPanelLayout.showPane();

                                    layoutCustomize.setClickable(true);
                                    layoutSounds.setClickable(true);
                                    if(PridarixDevice.instance().isWatson()){
                                        layoutConnect.setClickable(true);
                                    }

                                    isDeviceFriendlyNameBeingEdited = false;

                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);

                                    // Read after the views are restored; the same upper-case
                                    // compare and background write as the onCreate listener
                                    // follow.
                                    final String newName = editTitle.getText().toString().toUpperCase();
                                    final String oldName = tvTitle.getText().toString();

                                    tvTitle.setText(Html.fromHtml(newName));
                                    if (!newName.equals(oldName)) {
                                        progress.show(HomeFragmentActivity.this);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                PridarixDevice.instance().setFriendlyName(newName);

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        final String friendlyName = PridarixDevice.instance().getFriendlyName();
                                                        tvTitle.setText(friendlyName != null ? Html.fromHtml(friendlyName) : oldName);

                                                        // Unlike the onCreate listener, the address is read
                                                        // fresh from the device when the name is saved.
                                                        Utils.saveFriendlyNameToDeviceTable(PridarixDevice.instance().getBluetoothAddress(), friendlyName);
                                                    }
                                                });
                                                progress.hide();
                                            }
                                        }).start();

                                    }
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });
                    }
                })
                .create();

                dialog.show();
            }

            return true;
        }

    };

    /**
     * Any kind of focus loss, transient or not, stops and resets the preview and clears its flags;
     * regaining focus does not resume it.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                try {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.reset();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                if (playingApp != null) {
                    playingApp.is_loading = false;
                    playingApp.is_playing = false;
                    playingApp = null;
                    soundsAdapter.notifyDataSetChanged();
                }
        }

    }

    /**
     * Play buttons carry their App as the view tag. Tapping a different app stops the current one
     * and starts loading the new one; tapping the playing app again just stops it. For example,
     * with A playing, tapping B clears A's flags and sets B loading, and onPrepared marks B
     * playing; tapping B again resets the player and, because playingApp equals B, sets it to
     * null.
     */
    private View.OnClickListener onPlayClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof App) {
                App app = (App)v.getTag();
                Uri uri = Uri.parse(app.audio_file_url);
                audioFocusHelper.requestFocus();
                try {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.reset();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                if (playingApp != null) {
                    // stop currently playing
                    playingApp.is_loading = false;
                    playingApp.is_playing = false;
                    soundsAdapter.notifyDataSetChanged();
                }
                // Reference comparison: the same App object means a second tap on the current row.
                if (playingApp != app) {
                    audioFocusHelper.requestFocus();
                    app.is_loading = true;
                    app.is_playing = false;
                    playingApp = app;
                    soundsAdapter.notifyDataSetChanged();
                    try {
                        player.setDataSource(HomeFragmentActivity.this, uri);
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        player.prepareAsync();
                        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                // Starts playback only if no stop has cleared playingApp in the
                                // meantime.
                                if (playingApp != null) {
                                    playingApp.is_loading = false;
                                    playingApp.is_playing = true;
                                    soundsAdapter.notifyDataSetChanged();
                                    mp.start();
                                }
                            }
                        });
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Natural completion clears the flags and resets the player so the
                                // next tap can set a new data source.
                                if (playingApp != null) {
                                    playingApp.is_loading = false;
                                    playingApp.is_playing = false;
                                }
                                playingApp = null;
                                soundsAdapter.notifyDataSetChanged();
                                mp.reset();
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    playingApp = null;
                }
            }
        }
    };

    /**
     * Handles two requests: a contact picked for a phone shortcut and the result of live audio
     * activation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        JBLog.v(TAG, "onActivityResult request code " + (requestCode == CustomizeAdapter.PICK_NUMBER) + " result code " + (resultCode == RESULT_OK));
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CustomizeAdapter.PICK_NUMBER) {
            JBLog.v(TAG, "onActivityResult result: " + (customizeAdapter == null) + " " + (shortcutFragmentAdapter == null) + " data " + (data == null));
            if (customizeAdapter != null || shortcutFragmentAdapter != null) {
                try {
                    if (data != null) {
                        Uri result = data.getData();
                        JBLog.v(TAG, "Got a contact result: " + result.toString());
                        // Watson and Miniberry screens send the numbers to the last shortcut list
                        // adapter; other devices send them to customizeAdapter.
                        if (shortcutFragmentAdapter != null) {
                            shortcutFragmentAdapter.shortcutListAdapters.get(
                                    shortcutFragmentAdapter.shortcutListAdapters.size() - 1).phoneNumbers = getPhoneNumbers(result);
                        } else {
                            customizeAdapter.phoneNumbers = getPhoneNumbers(result);
                        }
                    }
                } catch (Exception e) {
                    JBLog.e(TAG, "Failed to get phone data", e);
                } finally {
                    // The number dialog opens only for an OK result with data, even after a failed
                    // read.
                    if (resultCode == RESULT_OK && data != null) {
                        if (shortcutFragmentAdapter != null) {
                            shortcutFragmentAdapter.shortcutListAdapters.get(
                                    shortcutFragmentAdapter.shortcutListAdapters.size() - 1).showNumberPickerDialog();
                        } else {
                            customizeAdapter.showNumberPickerDialog();
                        }
                    }
                }
            }
        } else if (requestCode == ACTIVATE_LIVE_AUDIO) {

            // Timestamp pattern for the activation event: abbreviated month, day, year, 24-hour
            // time and zone offset.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ssZ");
            boolean isInstalled = false;
            if (resultCode == RESULT_OK) {
                JBLog.e(TAG, "liveaudioactivation: successfully activated Live Audio from app");
                findViewById(R.id.promoLiveAudio).setVisibility(View.GONE);
                final ImageView ivLiveAudio = (ImageView) findViewById(R.id.ivLiveAudioToggle);
                ivLiveAudio.setVisibility(View.VISIBLE);
                // Activation succeeded, so the promo is replaced by the toggle, shown as off.
                ivLiveAudio.setSelected(false);

                Toast.makeText(this, R.string.liveaudio_successfully_installed, Toast.LENGTH_LONG).show();
                isInstalled = true;
            } else {
                JBLog.d(TAG, "liveaudioactivation: ERROR: failed to activate Live Audio from app");
                Toast.makeText(this, R.string.liveaudio_installation_error, Toast.LENGTH_LONG).show();
            }

            // Logs the activation attempt with the device address, the time and whether it
            // succeeded, on both outcomes.
            SystemEvents liveAudioInstallationEvent = SystemEvents.getLiveAudioActivationEvent(PridarixDevice.instance().getBluetoothAddress(), sdf.format(new Date()).toString(), isInstalled);
            SystemEvents.builder.insert(CompanionProvider.getDatabase(), liveAudioInstallationEvent);

        }
    }

    /**
     * Collects each phone row of the picked contact into a SparseArray keyed by phone type. Two
     * numbers of the same type keep only the later one, and the contact name stored on the adapter
     * is the one from the last row.
     */
    private SparseArray<String> getPhoneNumbers(Uri uri) {
        SparseArray<String> numbers = new SparseArray<String>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            // If query returns null this throws, which the caller's catch logs.
            while (cursor.moveToNext()) {
                String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                if(customizeAdapter!= null){
                    customizeAdapter.selectedContact = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                } else if (shortcutFragmentAdapter != null) {
                    shortcutFragmentAdapter.shortcutListAdapters.get(shortcutFragmentAdapter.shortcutListAdapters.size() - 1).selectedContact = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                }
                int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                numbers.append(type, number);
            }
        } finally {
            // The cursor is closed on every path, including exceptions while reading rows.
            if (cursor != null) {
                cursor.close();
            }
        }
        return numbers;
    }

    /**
     * Layout sizes for one screen mode: the views faded in for that mode, the list adapter shown
     * below, the mode's image, and the heights and offsets used to move the controls and size the
     * bottom area.
     */
    private class ViewMetrics {
        final View[] views;
        final ListAdapter adapter;
        final ImageView iv;
        final int controlsHeight, bottomHeight, ivHeight, ivOffset, controlsOffset;

        /**
         * Used for the collapsed modes. The controls height is the measured controls minus one
         * label and the bottom paddings, placed at a fixed dimension offset. For example, controls
         * 200 px, label 40 px and paddings of 20 px give 140 px; with a 120 px offset the top is
         * 260 px, so a 1200 px parent leaves 940 px for the bottom.
         */
        ViewMetrics(ImageView iv, ListAdapter adapter, View... views) {
            this.iv = iv;
            this.adapter = adapter;
            this.views = views;
            controlsHeight = controlsLayout.getMeasuredHeight() - tvSounds.getMeasuredHeight()
                    - topLayout.getPaddingBottom()
                    - controlsLayout.getPaddingBottom()
                    - layoutCustomize.getPaddingBottom()
                    - ivCustomize.getPaddingBottom();
            controlsOffset = HomeFragmentActivity.this.getResources().getDimensionPixelSize(R.dimen.home_controls_offset);
            ivHeight = this.iv.getMeasuredHeight();
            ivOffset = this.iv.getPaddingTop();
            final int topHeight = controlsOffset + controlsHeight;
            bottomHeight = parentHeight - topHeight;
            JBLog.e(TAG, "ViewMetrics >>> topHeight = " + topHeight + ", controlsHeight = " + controlsHeight + ", bottomHeight = " + bottomHeight);
            JBLog.e(TAG, "ViewMetrics >>> total = " + (bottomHeight + topHeight) + " vs. " + parentHeight);

            JBLog.e(TAG, "ViewMetrics >>> controlsLayout.getTop() = " + controlsLayout.getTop());

        }

        /**
         * Used for the expanded mode. The controls sit at the bottom of the given top height, the
         * image directly above them, and the battery above the image. With topHeight 799, controls
         * 200, image 300 and battery 40, the offsets come out to 599, 299 and 259, and a 1200 px
         * parent leaves 401 px for the bottom.
         */
        ViewMetrics(ImageView iv, int topHeight, ListAdapter adapter, View... views) {
            this.iv = iv;
            this.adapter = adapter;
            this.views = views;
            controlsHeight = controlsLayout.getMeasuredHeight();
            controlsOffset = topHeight - controlsHeight;
            ivHeight = this.iv.getMeasuredHeight();
            ivOffset = controlsOffset - ivHeight;
            // Writes the activity's battery fields as a side effect; the second measuring pass
            // applies batteryLayoutOffset.
            batteryLayoutHeight = batteryLayout.getMeasuredHeight();
            batteryLayoutOffset = ivOffset - batteryLayoutHeight;

            bottomHeight = parentHeight - topHeight;
            JBLog.e(TAG, "ViewMetrics >>> topHeight = " + topHeight + ", controlsHeight = " + controlsHeight + ", bottomHeight = " + bottomHeight);
            JBLog.e(TAG, "ViewMetrics >>> total = " + (bottomHeight + topHeight) + " vs. " + parentHeight);

            JBLog.e(TAG, "ViewMetrics >>> controlsLayout.getTop() = " + controlsLayout.getTop());
        }
    }

    /**
     * Two passes, split by a post so the views shown in pass 0 are laid out before pass 1 measures
     * them. The root stays INVISIBLE in between, so the half-built layout is never seen.
     */
    private void measureLayouts(final int pass) {
        switch (pass) {
            case 0:
                parentHeight = findViewById(R.id.homeNewLayout).getMeasuredHeight();
                JBLog.e(TAG, "parentHeight = " + parentHeight);
                // The top area takes 66.6 percent of the parent, truncated: a 1200 px parent gives
                // 799 px.
                final int topHeight = (int) (parentHeight * 0.666f);
                topLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, topHeight, Gravity.CLIP_VERTICAL | Gravity.TOP));
                // The expanded mode is measured first and becomes the starting mode.
                currentMetrics = expandedMetrics = new ViewMetrics(ivJamboxFrontExpanded, topHeight, null, ivJamboxFrontExpanded, tvCustomize, tvSounds, tvConnect, batteryLayout);
                findViewById(R.id.homeNewLayout).setVisibility(View.INVISIBLE);
                tvCustomize.setVisibility(View.GONE);
                tvSounds.setVisibility(View.GONE);
                tvConnect.setVisibility(View.GONE);
                toggleOverlayLayout(false);

                // The three static images are made visible only so pass 1 can read their measured
                // sizes; pass 1 sets them INVISIBLE again.
                ivJamboxFront.setVisibility(View.VISIBLE);
                ivJamboxTop.setVisibility(View.VISIBLE);
                ivJamboxSide.setVisibility(View.VISIBLE);

                // measure the remaining views on the next layout pass
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        measureLayouts(pass + 1);
                    }
                });
                break;
            case 1:
                soundsMetrics = new ViewMetrics(ivJamboxFront, soundsAdapter, ivJamboxFront);
                // On Watson and Miniberry both customize adapters are null, so this mode's list
                // adapter is null and toggleNewShortcutSetting shows the shortcut pager instead.
                if (customizeAdapter != null) {
                    customizeMetrics = new ViewMetrics(ivJamboxTop, customizeAdapter, ivJamboxTop);
                } else {
                    customizeMetrics = new ViewMetrics(ivJamboxTop, customizeLegacyAdapter, ivJamboxTop);
                }
                connectMetrics = new ViewMetrics(ivJamboxSide, null, ivJamboxSide);

                tvCustomize.setVisibility(View.VISIBLE);
                tvSounds.setVisibility(View.VISIBLE);
                tvConnect.setVisibility(View.VISIBLE);
                toggleOverlayLayout(true);

                ivJamboxFront.setVisibility(View.INVISIBLE);
                ivJamboxTop.setVisibility(View.INVISIBLE);
                ivJamboxSide.setVisibility(View.INVISIBLE);

                // The offsets are applied as top padding, which places the expanded controls,
                // image and battery at the positions computed above.
                controlsLayout.setPadding(0, expandedMetrics.controlsOffset, 0, 0);
                ivJamboxFrontExpanded.setPadding(0, expandedMetrics.ivOffset, 0, 0);
                batteryLayout.setPadding(batteryLayout.getPaddingLeft(), batteryLayoutOffset, 0, 0);

                findViewById(R.id.homeNewLayout).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * doCollapse, doExpand and doSwitch each run the same three steps: move the controls, fade the
     * mode images, and slide the bottom area out and back in. The forms with a Runnable run it
     * about 800 ms later, after the slide-in.
     */
    private void doCollapse(ViewMetrics from, ViewMetrics to) {
        doMoveDown(from, to);
        doFadeOut(from, to);
        doSlideOut(from, to, null);
    }

    private void doExpand(ViewMetrics from, ViewMetrics to) {
        doMoveDown(from, to);
        doFadeOut(from, to);
        doSlideOut(from, to, null);
    }

    private void doSwitch(ViewMetrics from, ViewMetrics to) {
        doMoveDown(from, to);
        doFadeOut(from, to);
        doSlideOut(from, to, null);
    }

    private void doCollapse(ViewMetrics from, ViewMetrics to, Runnable postAnimation) {
        doMoveDown(from, to);
        doFadeOut(from, to);
        doSlideOut(from, to, postAnimation);
    }

    private void doExpand(ViewMetrics from, ViewMetrics to, Runnable postAnimation) {
        doMoveDown(from, to);
        doFadeOut(from, to);
        doSlideOut(from, to, postAnimation);
    }

    private void doSwitch(ViewMetrics from, ViewMetrics to, Runnable postAnimation) {
        doMoveDown(from, to);
        doFadeOut(from, to);
        doSlideOut(from, to, postAnimation);
    }

    /**
     * Views are made visible when the fade-in starts, so they do not show at full opacity before
     * the animation begins.
     */
    private void doFadeIn(final ViewMetrics to) {
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(350);
        fadeIn.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                for (View v : to.views) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        });
        for (View v : to.views) {
            v.clearAnimation();
            v.startAnimation(fadeIn);
        }
    }

    /**
     * Once the old mode's views have faded out they become GONE, and only then does the new mode's
     * fade-in start, so the two fades run one after the other for 700 ms in total.
     */
    private void doFadeOut(final ViewMetrics from, final ViewMetrics to) {
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(350);
        fadeOut.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                for (View v : from.views) {
                    v.setVisibility(View.GONE);
                }
                doFadeIn(to);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        for (View v : from.views) {
            v.clearAnimation();
            v.startAnimation(fadeOut);
        }
    }

    /**
     * The padding jumps to the target at animation start, while the translation starts at the
     * opposite offset, so the controls appear to glide from the old place to the new. From 599 to
     * 120 the delta is -479, so the move starts 479 px below the new position and ends at 0.
     */
    private void doMoveDown(ViewMetrics from, ViewMetrics to) {
        final int toYDelta = to.controlsOffset - from.controlsOffset;
        JBLog.e(TAG, "toYDelta >> " + toYDelta);
        Animation anim = new TranslateAnimation(0, 0, -toYDelta, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                controlsLayout.setPadding(0, to.controlsOffset, 0, 0);
            }
        });
        anim.setDuration(550);
        controlsLayout.clearAnimation();
        controlsLayout.startAnimation(anim);
    }

    /**
     * Same computation and motion as doMoveDown.
     */
    private void doMoveUp(ViewMetrics from, ViewMetrics to) {
        final int toYDelta = to.controlsOffset - from.controlsOffset;
        JBLog.e(TAG, "toYDelta >> " + toYDelta);
        Animation anim = new TranslateAnimation(0, 0, -toYDelta, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new TranslateAnimation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                controlsLayout.setPadding(0, to.controlsOffset, 0, 0);
            }
        });
        anim.setDuration(550);
        controlsLayout.clearAnimation();
        controlsLayout.startAnimation(anim);
    }

    /**
     * Slides the bottom area down by its current height over 500 ms. When that ends it picks the
     * list or the shortcut pager, sets the new adapter while the area is off-screen, and starts
     * the slide-in.
     */
    private void doSlideOut(final ViewMetrics from, final ViewMetrics to, final Runnable postAnimation) {
        JBLog.e(TAG, "doSlideOut >>> from.bottomHeight = " + from.bottomHeight);
        Animation slideOut = new TranslateAnimation(0, 0, 0, from.bottomHeight);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Live audio shows only in the expanded mode: it is hidden when leaving it and
                // shown when returning, and on return no list or pager is shown.
                if (from == expandedMetrics) {
                    layoutLiveAudio.setVisibility(View.GONE);
                    toggleNewShortcutSetting(from, to, true);
                } else if (to == expandedMetrics) {
                    layoutLiveAudio.setVisibility(View.VISIBLE);
                    toggleNewShortcutSetting(from, to, false);
                }else {
                    toggleNewShortcutSetting(from, to, true);
                }
                listView.setAdapter(to.adapter);
                doSlideIn(from, to, postAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        slideOut.setInterpolator(new LinearInterpolator());
        slideOut.setDuration(500);
        bottomLayout.clearAnimation();
        bottomLayout.startAnimation(slideOut);
    }

    /**
     * The bottom area is resized to the new mode's height as the slide-in starts, then rises from
     * the old height's offset over 300 ms.
     */
    private void doSlideIn(final ViewMetrics from, final ViewMetrics to, final Runnable postAnimation) {
        Animation slideIn = new TranslateAnimation(0, 0, from.bottomHeight, 0);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (postAnimation != null) {
                    // The follow-up runs on a new thread, so it must post any view change itself,
                    // as toggleOverlayLayout does.
                    new Thread(postAnimation).start();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                bottomLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, to.bottomHeight, Gravity.CLIP_VERTICAL | Gravity.BOTTOM));
            }
        });
        slideIn.setInterpolator(new DecelerateInterpolator());
        slideIn.setDuration(300);
        bottomLayout.clearAnimation();
        bottomLayout.startAnimation(slideIn);
    }

    /**
     * RELATIVE_TO_SELF 1.0 starts the overlay one full overlay height below its place. The action
     * bar hides as the overlay appears.
     */
    public void slideInRebootDevice() {
        Animation slideIn = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                getSupportActionBar().hide();
                rebootDeviceLayout.setVisibility(View.VISIBLE);
            }
        });
        slideIn.setInterpolator(new LinearInterpolator());
        slideIn.setDuration(300);
        rebootDeviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Absorb the click so it doesn't reach the views underneath
            }
        });
        rebootDeviceLayout.clearAnimation();
        rebootDeviceLayout.startAnimation(slideIn);
    }

    /**
     * Reverse of the slide-in: the action bar returns as the overlay leaves, and the overlay is
     * GONE only when the slide ends.
     */
    private void slideOutRebootDevice() {
        Animation slideOut = new TranslateAnimation(
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                rebootDeviceLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                getSupportActionBar().show();
            }
        });
        slideOut.setInterpolator(new LinearInterpolator());
        slideOut.setDuration(300);
        rebootDeviceLayout.clearAnimation();
        rebootDeviceLayout.startAnimation(slideOut);
    }

    /**
     * Device status callback, also called directly from onResume; all work is posted to the UI
     * thread.
     */
    @Override
    public void onDeviceInfo(final PridarixDeviceInfo info) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While the reboot overlay is up, a CONNECTED status ends the reboot: the tutorial
                // opens if due, the battery refreshes and the overlay slides out.
                if (rebootDeviceLayout.getVisibility() == View.VISIBLE) {
                    if (info != null && info.status == PridarixDeviceInfo.DeviceStatus.CONNECTED) {

                        if (info != null && info.status == PridarixDeviceInfo.DeviceStatus.CONNECTED && showJawsTutorialScreen()) {
                            Intent i = new Intent(JawsTutorialActivity.class.getName());
                            startActivity(i);
                        }
                        setBatteryIcon();
                        slideOutRebootDevice();
                    } else {
                        // give the device 30 seconds to boot back up
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (PridarixDevice.instance().getDeviceInfo().status != PridarixDeviceInfo.DeviceStatus.CONNECTED) {
                                    JBLog.e(TAG, "switchToSetupActivity after 30 sec >>>");
                                    switchToNoDeviceActivity();
                                }
                            }
                        }, 30 * 1000);
                    }
                } else {
                    // Outside a reboot, any status other than CONNECTED, including a null info,
                    // leaves for the setup screen at once.
                    if (info != null && info.status == PridarixDeviceInfo.DeviceStatus.CONNECTED) {
                        setBatteryIcon();
                    } else {
                        JBLog.e(TAG, "switchToSetupActivity >>>");
                        switchToNoDeviceActivity();
                    }
                }
            }
        });
    }

    /**
     * Watson and MiniJambox types count as new devices. All three bottom views are hidden first,
     * then one is shown: the shortcut pager for a non-Sounds mode on a new device, and the list
     * otherwise. A show of false, used on return to the expanded view, leaves all three hidden.
     */
    private void toggleNewShortcutSetting(ViewMetrics from, ViewMetrics to, boolean show) {
        boolean newDevice;
        if (deviceType != JciDevice.Type.Watson && deviceType != JciDevice.Type.MiniJambox) {
            newDevice = false;
        } else {
            newDevice = true;
        }
        shortcutSettingPager.setVisibility(View.GONE);
        shortcutSettingTabs.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        JBLog.d(TAG, "from metrics " + (from == soundsMetrics) + " to metrics " + (to == soundsMetrics));
        if (show) {
            if (to != soundsMetrics && newDevice) {
                shortcutSettingPager.setVisibility(View.VISIBLE);
                shortcutSettingTabs.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps the cached percentage to one of six icons with thresholds at 10, 30, 50, 70 and 90. For
     * example, 45 is below 50 and shows the 40 icon, 90 shows the full icon, and anything below
     * 10, negatives included, shows the empty icon. The text is the number followed by "%".
     */
    private void setBatteryIcon() {
        int percent = PridarixDevice.instance().getCachedBatteryPercentageRemaining();

        int batteryIcon;
        if (percent < 10) {
            batteryIcon = R.drawable.battery00;
        } else if (percent < 30) {
            batteryIcon = R.drawable.battery20;
        } else if (percent < 50) {
            batteryIcon = R.drawable.battery40;
        } else if (percent < 70) {
            batteryIcon = R.drawable.battery60;
        } else if (percent < 90) {
            batteryIcon = R.drawable.battery80;
        } else {
            batteryIcon = R.drawable.battery100;
        }

        ivBattery.setImageResource(batteryIcon);
        tvBattery.setText(new StringBuilder(Integer.toString(percent)).append("%").toString());
    }

    /**
     * Registered in onResume with no handler, so onReceive runs on the main thread. Device reads
     * still go to a worker thread.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The live audio state is re-read from the device instead of trusting the broadcast,
            // and only the toggle's selected state is updated.
            if (action.equals(PridarixService.LIVEAUDIO_TOGGLE_INTENT)) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        final boolean enabled = PridarixDevice.instance().isLiveAudioEnabled();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageView iv = (ImageView) findViewById(R.id.ivLiveAudioToggle);
                                iv.setSelected(enabled);
                            }
                        });
                    }
                }).start();

            } else if (action.equals(PridarixService.LOCATOR_STOP_INTENT)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stopping from the device's button is logged under its own event name
                        // before the view resets.
                        SystemEvents locatorEvent = SystemEvents.getLocatorEvent("device_found_search_stopped_by_mfb_buttonpress");
                        SystemEvents.builder.insert(CompanionProvider.getDatabase(), locatorEvent);
                        resetViewAfterLocatorStop();
                    }
                });

            } else if (action.equals(PridarixService.JAWS_MODE_INTENT)) {
                // A broadcast without the JAWS_MODE extra counts as leaving multiplay mode.
                boolean isJawsMode = intent.getBooleanExtra("JAWS_MODE", false);

                JBLog.d(TAG, "jawsmode: in home screen, is jawsmode enabled: " + isJawsMode + ", if so show multiplay mode screen");
                toggleJawsModeScreens(isJawsMode);
            }
        }
    };

}
