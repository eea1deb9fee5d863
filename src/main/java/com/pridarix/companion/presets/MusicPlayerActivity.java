/*
 * Shows the current music preset as four round artwork bubbles around a larger artwork for the
 * playing track, with a progress wheel, track texts and toggles for repeat, shuffle and live
 * audio. The intent extras name a music service and a playlist id; updatePreset resolves them to a
 * Preset and hands it to the shared PresetPlayer. updateArtworks waits until the bubble images
 * exist, animates them in and then starts playback. After that, MusicService events, device
 * callbacks and broadcasts keep the screen in step with the player and speaker. Taps and swipes on
 * the playing artwork pause, resume or skip tracks. onResume registers every listener and the
 * receiver, and onPause removes them in reverse, so the two must stay paired.
 */
package com.pridarix.companion.presets;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.audiowidgets.PridarixDevice.PridarixDeviceListener;
import com.pridarix.audiowidgets.PridarixDeviceInfo;
import com.pridarix.audiowidgets.PridarixService;
import com.pridarix.companion.CompanionApplication;
import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.HomeFragmentActivity;
import com.pridarix.companion.R;
import com.pridarix.companion.SetupActivity;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.companion.framework.JCActionBarActivity;
import com.pridarix.companion.presets.PresetPlayer.RepeatMode;
import com.pridarix.util.Fonts;
import com.pridarix.util.JBLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as listener for music service events, device info and playback progress; each registration
 * happens in onResume and is undone in onPause, so callbacks only reach a visible, resumed screen.
 */
public class MusicPlayerActivity extends JCActionBarActivity implements
		MusicService.MusicServiceListener, PridarixDeviceListener, PresetPlayer.ProgressListener {
	private static final String TAG = MusicPlayerActivity.class.getSimpleName();
	public static final String EXTRA_MUSIC_SERVICE = "MUSIC_SERVICE";
	public static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_NAME = "PLAYLIST_NAME";
	/**
	 * Static flag shared across instances, set to true in onResume and false in onPause, each time
	 * just before PresetPlayer.updateRemoteView is called.
	 */
	protected static boolean isVisible = false;

	private TextView tvTitle;
	private ImageView ivServiceLogoInActionBar;

	private ProgressBar progressBar;
	private ProgressWheel progressWheel;
	/**
	 * The four bubble views; index i is always drawn at the diameter bubbleDiameters[i].
	 */
	private ImageView ivArtworks[] = new ImageView[4];
	private ImageView ivPlaying;
	private TextView tvTrackName;
	private TextView tvArtists;
	private TextView tvTrackNumber;
	private ImageView ivPlayBtn;
	/**
	 * Pixel diameters from the bubble1_d to bubble4_d dimensions, in the same order as ivArtworks.
	 */
	private int[] bubbleDiameters;
	private int playingDiameter;
	private GestureDetector gestureDetector;
	private ImageView ivShuffle;

	/**
	 * Picks the artwork size for bubbles and the playing view; onCreate clears it on screens of
	 * 240 dpi or less, so a 240 dpi screen uses Track.image() and a 320 dpi screen uses
	 * Track.largeImage().
	 */
	private boolean useLargeArtworks = true;
	/**
	 * True when updatePreset has just installed a preset whose bubbles were not shown yet;
	 * updateArtworks clears it, so the intro animation and the automatic start of playback run
	 * only once per preset.
	 */
	private boolean newPreset = false;
	private boolean isShuffleOn = false;
	private boolean isRepeatModeOff = true;
	/**
	 * True from onCreate until the first onResume, which then builds the bubbles through
	 * updateArtworks instead of only refreshing the playing track.
	 */
	private boolean fromCreate = false;

	private Preset.Type presetType;
	private ImageView ivRepeat;

	private ImageView ivLiveAudio;
	private TextView placeholder;
	private LinearLayout liveAudioImageLayout;
	private int themeColor;

	/**
	 * Chooses whether the player starts at the first or the last track once the bubble intro ends;
	 * MovedPrevious sets it to false so that going back into a new preset starts at its end.
	 */
	private boolean playFirst = true;
	private boolean isLiveAudioOn = false;
	/**
	 * Decoded on first need in updatePlayingTrack and reused for every track that has no artwork.
	 */
	private Bitmap defaultBitmap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate to take effect; without a connected device
		// the screen uses the no-device theme.
		if (PridarixDevice.instance().isConnected())
			setTheme(HomeFragmentActivity.theme);
		else
			setTheme(R.style.Theme_Pridarix_Hero_NoDevice);

		super.onCreate(savedInstanceState);
		// Portrait is forced because the bubble positions come from fixed dimension resources.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

		// The overlay feature must be requested before setContentView further down, or the window
		// rejects it; it lets content draw under the transparent action bar set below.
		if(Build.VERSION.SDK_INT > 10){
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}

		useLargeArtworks = true;

		fromCreate = true;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screens at or below 240 dpi get the smaller images, which saves memory when cropping.
		if (metrics.densityDpi <= 240)
			useLargeArtworks = false;

		// The action bar shows only the inflated custom view, which holds the title, service logo
		// and close button.
		ActionBar ab = getSupportActionBar();
		LayoutInflater inflator = LayoutInflater.from(this);
		View v = inflator.inflate(R.layout.player_actionbar_layout, null);
		ab.setCustomView(v);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);


		// On API levels above 10 the bar is transparent so the overlaid content shows through;
		// older levels get a solid light grey bar.
		if(Build.VERSION.SDK_INT > 10){
			ab.setBackgroundDrawable(new ColorDrawable(
					getResources().getColor(android.R.color.transparent)));
		}else{
			ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.light_grey)));
		}
		tvTitle = (TextView) v.findViewById(R.id.tvTitle);
		tvTitle.setTypeface(Fonts.tfGothamBold);

		ivServiceLogoInActionBar = (ImageView) v
				.findViewById(R.id.ivServiceLogoInActionBar);
		ImageView ivExit = (ImageView) v.findViewById(R.id.ivActionX);
		ivExit.setImageResource(R.drawable.black_x);
		ivExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close button goes through onBackPressed so the current preset id is stored
				// before finishing.
				onBackPressed();
			}
		});

		setContentView(R.layout.player);

		// Each bubble diameter lines up with the ivArtworks index filled just below.
		bubbleDiameters = new int[] {
				getResources().getDimensionPixelSize(
						R.dimen.bubble1_d),
				getResources().getDimensionPixelSize(
						R.dimen.bubble2_d),
				getResources().getDimensionPixelSize(
						R.dimen.bubble3_d),
				getResources().getDimensionPixelSize(
						R.dimen.bubble4_d) };
		playingDiameter = getResources().getDimensionPixelSize(
				R.dimen.bubble5_d);
		ivArtworks[0] = (ImageView) findViewById(R.id.imageView1);
		ivArtworks[1] = (ImageView) findViewById(R.id.imageView2);
		ivArtworks[2] = (ImageView) findViewById(R.id.imageView3);
		ivArtworks[3] = (ImageView) findViewById(R.id.imageView4);
		// Bubbles, playing artwork and texts start hidden and appear only once updateArtworks or
		// updatePlayingTrack has data for them.
		for (ImageView iv : ivArtworks) {
			 iv.setVisibility(View.INVISIBLE);
		}
		progressWheel = (ProgressWheel) findViewById(R.id.progressWheel);
		progressWheel.setProgress(0);
		progressWheel.setVisibility(View.INVISIBLE);
		ivPlaying = (ImageView) findViewById(R.id.imageViewPlaying);
		ivPlaying.setVisibility(View.INVISIBLE);

		tvTrackName = (TextView) findViewById(R.id.tvTrack);
		tvTrackName.setTypeface(Fonts.tfGothamBold);
		tvTrackName.setVisibility(View.INVISIBLE);

		tvArtists = (TextView) findViewById(R.id.tvArtists);
		tvArtists.setTypeface(Fonts.tfGothamBook);
		tvArtists.setVisibility(View.INVISIBLE);

		tvTrackNumber = (TextView) findViewById(R.id.tvTrackNumber);
		tvTrackNumber.setTypeface(Fonts.tfGothamBook);
		tvTrackNumber.setVisibility(View.INVISIBLE);

		progressBar = (ProgressBar) findViewById(R.id.progress);

		// The intent is the source here, so a preset other than the one already playing stops the
		// player and replaces its preset.
		newPreset = updatePreset(true);

		// Resolves the theme's homeBackground attribute to a resource and reads that resource's
		// android:background colour, with black as the fallback; the colour tints the play circle,
		// the progress wheel and the active live audio toggle.
		int [] attrs = { android.R.attr.background };
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.homeBackground, typedValue, true);
        TypedArray ta = obtainStyledAttributes(typedValue.resourceId, attrs);
		themeColor = ta.getColor(0, Color.BLACK);
        ta.recycle();

        gestureDetector = new GestureDetector(this, new GestureListener());
        // Touches on the playing artwork go to the gesture detector, which turns them into the tap
        // and fling handling of GestureListener.
        ivPlaying.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        ivRepeat = (ImageView) findViewById(R.id.ivRepeat);
		ivRepeat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RepeatMode mode;
                // isRepeatModeOff is read from the player in onResume and then follows the taps
                // made here, and the icon follows it.
                if (isRepeatModeOff) {
                    mode = RepeatMode.RepeatAll;
                    PresetPlayer.instance().setRepeatMode(mode);

                    ivRepeat.setImageResource(R.drawable.player_repeat_on);
                    isRepeatModeOff = false;
                } else {
                    mode = RepeatMode.RepeatNone;
                    PresetPlayer.instance().setRepeatMode(mode);

                    ivRepeat.setImageResource(R.drawable.player_repeat_off);
                    isRepeatModeOff = true;
                }
                // The event records the mode just set, so RepeatAll or RepeatNone goes into the
                // database.
                SystemEvents ev = SystemEvents.getPresetRepeatModeEvent(mode.toString());
                SystemEvents.builder.insert(CompanionProvider.getDatabase(), ev);
            }
        });

		liveAudioImageLayout = (LinearLayout) findViewById(R.id.liveaudioimagelayout);
		ivLiveAudio = (ImageView) findViewById(R.id.ivLiveAudio);
		placeholder = (TextView) findViewById(R.id.placeholder2);
		// only if not in multiplayer-mode and the live audio feature does exist, we'll display the live audio toggle
		if (!PridarixDevice.instance().isDeviceInMultiPlayMode() &&
			PridarixDevice.instance().hasLiveAudioFeature()) {

			// The device query runs on a worker thread and only the view changes are posted back
			// with runOnUiThread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean isLiveAudioEnabled = PridarixDevice.instance().isLiveAudioEnabled();
					if (isLiveAudioEnabled) {
						MusicPlayerActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ivLiveAudio.setImageDrawable(getResources().getDrawable(R.drawable.player_liveaudio_on));
								liveAudioImageLayout.setBackgroundColor(themeColor);
								isLiveAudioOn = true;
							}
						});
					} else {
						MusicPlayerActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ivLiveAudio.setImageDrawable(getResources().getDrawable(R.drawable.player_liveaudio_off));
								liveAudioImageLayout.setBackgroundColor(Color.TRANSPARENT);
								isLiveAudioOn = false;
							}
						});
					}
				}
			}).start();

			// The toggle is shown at once with its layout icon, and the worker thread above swaps
			// in the on or off state when its answer arrives.
			liveAudioImageLayout.setVisibility(View.VISIBLE);
			ivLiveAudio.setVisibility(View.VISIBLE);
			placeholder.setVisibility(View.VISIBLE);

			ivLiveAudio.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggling runs on a worker thread; the local state and icon flip only when
					// toggleLiveAudio returns true, so a failed toggle leaves the display as it
					// was.
					new Thread(new Runnable() {
						@Override
						public void run() {
							boolean isLiveAudioSet = PridarixDevice.instance().toggleLiveAudio();
							if (isLiveAudioSet) {
								isLiveAudioOn = !isLiveAudioOn;
								// The logged state is read back from the device after the toggle
								// instead of using the local flag.
								SystemEvents ev = SystemEvents.getPresetLiveAudioAppToggleEvent(
										PridarixDevice.instance().isLiveAudioEnabled());
								SystemEvents.builder.insert(CompanionProvider.getDatabase(), ev);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// update display
										int liveAudioBgColor = (isLiveAudioOn) ? themeColor : Color.TRANSPARENT;
										MusicPlayerActivity.this.liveAudioImageLayout.setBackgroundColor(liveAudioBgColor);

										Drawable drawable = (isLiveAudioOn) ? getResources().getDrawable(R.drawable.player_liveaudio_on) :
												getResources().getDrawable(R.drawable.player_liveaudio_off);
										ivLiveAudio.setImageDrawable(drawable);
									}
								});
							}
						}
					}).start();
				}
			});
		}

		ivShuffle = (ImageView) findViewById(R.id.ivShuffle);
		ivShuffle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shuffle state is kept locally and synced from the player on each onResume; every
                // tap flips the player, the flag and the icon together and logs the new state.
                if (isShuffleOn) {
                    PresetPlayer.instance().unShuffle();
                    isShuffleOn = false;
                    ivShuffle.setImageResource(R.drawable.player_shuffle_off);
                } else {
                    PresetPlayer.instance().shuffle();
                    isShuffleOn = true;
                    ivShuffle.setImageResource(R.drawable.player_shuffle_on);
                }
                SystemEvents ev = SystemEvents.getPresetShuffleEvent(isShuffleOn);
                SystemEvents.builder.insert(CompanionProvider.getDatabase(), ev);
            }
        });

		ivPlayBtn = (ImageView) findViewById(R.id.imageViewPlayBtn);
        // The play button background is an oval of play_circle_d pixels filled with the theme
        // colour; the progress wheel uses the same colour on a transparent rim.
        ShapeDrawable sd = new ShapeDrawable();
        sd.setShape(new OvalShape());
        int w = Math.round(getResources().getDimension(R.dimen.play_circle_d));
        sd.setBounds(0, 0, w, w);
        Paint paint = sd.getPaint();
        paint.setColor(themeColor);
        progressWheel.setBarColor(themeColor);
        progressWheel.setRimColor(Color.TRANSPARENT);

        // View.setBackground exists only from API 16, so older levels fall back to
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            ivPlayBtn.setBackgroundDrawable(sd);
        } else {
            ivPlayBtn.setBackground(sd);
        }

	}

	/**
	 * Resolves the preset named by the intent extras and returns true only when a different preset
	 * was taken over. With fromBundle true the intent wins: the player is stopped and given that
	 * preset. With fromBundle false the player wins: its preset is written back into the intent
	 * extras, so the next call finds both equal and returns false. A missing bundle or an unknown
	 * service name throws, lands in the catch, finishes the activity and returns false.
	 */
	private boolean updatePreset(boolean fromBundle) {
		boolean presetChanged = false;

		try {
			Bundle bundle = getIntent().getExtras();
			presetType = Preset.Type.valueOf(bundle
					.getString(EXTRA_MUSIC_SERVICE));

			MusicService ms = MusicService.get(presetType);
			String playlist_id = bundle.getString(EXTRA_PLAYLIST_ID);
			Preset preset = ms.getPlaylist(playlist_id);

            // A playlist the service does not know ends the activity, and the method still returns
            // false.
            if (preset == null) {
                JBLog.e(TAG, "updatePreset > Preset is null");
                finish();
            } else if (PresetPlayer.instance().getPreset() == preset) {
                JBLog.i(TAG, "updatePreset > Same preset");
                presetChanged = false;

                setPresetTitleBar(preset);
            } else {
                if (fromBundle) {
                    PresetPlayer.instance().stop();
                    PresetPlayer.instance().setPreset(preset);
                } else {
                    // Replacing the intent keeps later calls, and a relaunch from this intent,
                    // pointing at the preset the player actually holds.
                    preset = PresetPlayer.instance().getPreset();
                    Intent i = new Intent(this, MusicPlayerActivity.class);
                    String presetService = preset.type().toString();
                    String presetId = preset.id();
                    String presetName = preset.name();
                    i.putExtra(EXTRA_MUSIC_SERVICE, presetService);
                    i.putExtra(EXTRA_PLAYLIST_ID, presetId);
                    i.putExtra(EXTRA_PLAYLIST_NAME, presetName);
                    setIntent(i);
                }
                presetChanged = true;
				// Each preset change is logged with the service ordinal, preset name, id and a
				// short device kind from getDeviceType.
				String device = getDeviceType();
				SystemEvents ev = SystemEvents.getPresetPlayedEvent(
						preset.type().ordinal(),
						preset.name(),
						preset.id(),
						device);
				SystemEvents.builder.insert(CompanionProvider.getDatabase(), ev);

				setPresetTitleBar(preset);

                preset.loadMeta();

                // Clearing the tags makes isArtworkVisible false, so the next updateArtworks runs
                // the bubble intro again; the spinner stays up until all bubble images are
                // available.
                for (ImageView iv : ivArtworks) {
                    iv.setVisibility(View.INVISIBLE);
                    iv.setTag(null);
                }
                progressWheel.setVisibility(View.INVISIBLE);
                ivPlaying.setVisibility(View.INVISIBLE);

                tvTrackName.setVisibility(View.INVISIBLE);
                tvArtists.setVisibility(View.INVISIBLE);
                tvTrackNumber.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);

            }

		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		return presetChanged;
	}

	/**
	 * Returns "unknown" unless the device is connected and a session_uid preference exists;
	 * otherwise the first model check that matches picks the label, and a model matching none of
	 * them also stays "unknown".
	 */
	private String getDeviceType() {
		String device = "unknown";
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String uid = sp.getString("session_uid", null);
		PridarixDevice jd = PridarixDevice.instance();
		if (jd.isConnected() && uid != null) {
			if (jd.isERA()) {
				device = "era";
			} else if (jd.isICON()) {
				device = "icon";
			} else if (jd.isICONHD()) {
				device = "iconhd";
			} else if (jd.isJamberry()) {
				device = "bigjambox";
			} else if (jd.isMiniberry()) {
				device = "minijambox";
			} else if (jd.isEAMES()) {
				device = "jambox";
			}
		}
		return device;
	}

	private void setPresetTitleBar(Preset preset) {
		// The name is upper-cased for the title, and a null name leaves the title empty.
		tvTitle.setText(preset.name() == null ? null : preset.name()
				.toUpperCase());
		// Only Spotify and local presets show a service logo; any other preset type hides the logo
		// with GONE so it takes no space.
		if (preset instanceof SpotifyPreset) {
			ivServiceLogoInActionBar
					.setImageResource(R.drawable.spotify_punk_white);
			ivServiceLogoInActionBar.setVisibility(View.VISIBLE);
		} else if (preset instanceof LocalPreset) {
			ivServiceLogoInActionBar
					.setImageResource(R.drawable.music_punk_white);
			ivServiceLogoInActionBar.setVisibility(View.VISIBLE);
		} else {
			ivServiceLogoInActionBar.setVisibility(View.GONE);
		}
	}


	@Override
	public void onBackPressed() {
		// Stores the id of the player's current preset under current_preset_id; commit writes
		// synchronously before the activity finishes.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("current_preset_id", PresetPlayer.instance().getPreset().id());
		editor.commit();

		finish();
		// The dummy enter animation with push_down makes the screen slide away downward.
		overridePendingTransition(R.anim.dummy,R.anim.push_down);
	}


	@Override
	public void onResume() {
		super.onResume();
		// The visibility flag is set before updateRemoteView so that call runs with the screen
		// already marked visible.
		isVisible = true;

		PresetPlayer.instance().updateRemoteView();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PridarixService.LIVEAUDIO_TOGGLE_INTENT);
		intentFilter.addAction(PridarixService.JAWS_MODE_INTENT);
		// The receiver registered here is unregistered in onPause; both must stay in matching
		// lifecycle methods or the second call throws.
		registerReceiver(mBroadcastReceiver, intentFilter);

		// Checks the current device state first. A missing or failed device sends the user to
		// setup and finishes this activity, which then goes no further.
		onDeviceInfo(PridarixDevice.instance().getDeviceInfo());
		if (isFinishing()) {
			return;
		}
		PridarixDevice.instance().addDeviceListener(this);

		MusicService.addListener(this);
		// After onCreate the bubbles still have to be built, so updateArtworks runs; on later
		// resumes the bubbles exist and only the playing track is refreshed, without animation.
		if (!fromCreate) {
			progressBar.setVisibility(View.GONE);
			updatePlayingTrack(false);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			updateArtworks();
		}
		fromCreate = false;

        // Repeat, live audio and shuffle states are read again on every resume because they can
        // change while this screen is in the background.
        isRepeatModeOff = !PresetPlayer.instance().isRepeatModeEnabled();
        if (PresetPlayer.instance().isRepeatModeEnabled())
            ivRepeat.setImageResource(R.drawable.player_repeat_on);
        else
            ivRepeat.setImageResource(R.drawable.player_repeat_off);

		// Unlike onCreate, this check runs on the UI thread and applies the result directly.
		if (PridarixDevice.instance().hasLiveAudioFeature()) {
			if (PridarixDevice.instance().isLiveAudioEnabled()) {
				ivLiveAudio.setImageDrawable(getResources().getDrawable(R.drawable.player_liveaudio_on));
				liveAudioImageLayout.setBackgroundColor(themeColor);
				isLiveAudioOn = true;
			} else {
				ivLiveAudio.setImageDrawable(getResources().getDrawable(R.drawable.player_liveaudio_off));
				liveAudioImageLayout.setBackgroundColor(Color.TRANSPARENT);
				isLiveAudioOn = false;
			}
		}

        isShuffleOn = PresetPlayer.instance().isShuffleEnabled;
        if (PresetPlayer.instance().isShuffleEnabled)
            ivShuffle.setImageResource(R.drawable.player_shuffle_on);
        else
            ivShuffle.setImageResource(R.drawable.player_shuffle_off);

		SystemEvents ev = SystemEvents.getPageViewEvent(TAG);
		SystemEvents.builder.insert(CompanionProvider.getDatabase(), ev);

		// Progress updates are attached last, and onPause detaches them first.
		PresetPlayer.instance().setProgressListener(this);
	}

	@Override
    public void onPause() {
        super.onPause();
        // Listeners are removed before isVisible is cleared and updateRemoteView is called,
        // mirroring the order in onResume.
        PresetPlayer.instance().setProgressListener(null);
        MusicService.removeListener(this);
        PridarixDevice.instance().removeDeviceListener(this);
        isVisible = false;
        PresetPlayer.instance().updateRemoteView();
        unregisterReceiver(mBroadcastReceiver);
    }

	/**
	 * Crops the bitmap into the bubble, tags the view as shown and adds a scale-from-zero
	 * animator; a null bitmap adds nothing, so the list can hold fewer than four animators, which
	 * onAnimationEnd checks before starting playback.
	 */
	private void addArtworkAnimator(int index, Bitmap bitmap, ImageView iv,
			List<Animator> animators) {

		PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX",
				0.0f, 1.0f);
		PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY",
				0.0f, 1.0f);

		if (index >= 0 && index <= 4) {
			if (bitmap != null) {
				JBLog.d(TAG, "Track " + index + " not null, image is "
						+ bitmap);
				setBitmap(iv, bitmap, bubbleDiameters[index]);
				iv.setTag(Boolean.TRUE);
				Animator atmp = ObjectAnimator.ofPropertyValuesHolder(iv, pvhX,
						pvhY);
				animators.add(atmp);
			}
		}
	}

	/**
	 * Fills the track texts and the playing artwork from the player's current track; when either
	 * the track or the preset is null, the texts are hidden and the artwork is left as it was. The
	 * position text comes from R.string.x_of_y with getCurrentTrackPosition and preset.size(), so
	 * position 3 of a 12-track preset formats with 3 and 12.
	 */
	private void updatePlayingTrack(boolean animate) {
		Track track = PresetPlayer.instance().getPlayingTrack();
		Preset preset = PresetPlayer.instance().getPreset();
		if (track != null && preset != null) {
			int numberOfTracks = preset.size();
			int trackNumber = PresetPlayer.instance()
					.getCurrentTrackPosition();
			String strNumber = getString(R.string.x_of_y, trackNumber,
					numberOfTracks);

			JBLog.i(TAG, "updatePlayingTrack >>> Playing track name: "
					+ track.name());
			JBLog.i(TAG, "updatePlayingTrack >>> Playing track artwork "
					+ track.image());
			JBLog.i(TAG, "updatePlayingTrack >>> Playing track large artwork "
					+ track.largeImage());
			JBLog.i(TAG, "updatePlayingTrack >>> Playing track " + strNumber);

			tvTrackName.setVisibility(View.VISIBLE);
			tvTrackName.setText(track.name());
			tvArtists.setVisibility(View.VISIBLE);
			tvArtists.setText(track.artists());
			tvTrackNumber.setVisibility(View.VISIBLE);
			tvTrackNumber.setText(strNumber);

            progressWheel.setVisibility(View.VISIBLE);
			ivPlaying.setVisibility(View.VISIBLE);

            // The play symbol is shown only while the player is not playing.
            if (PresetPlayer.instance().isPlaying())
                ivPlayBtn.setVisibility(View.GONE);
            else
                ivPlayBtn.setVisibility(View.VISIBLE);

			Bitmap bitmap = null;
			if (useLargeArtworks) {
				bitmap = track.largeImage();
			} else {
				bitmap = track.image();
			}
            // A track without artwork gets the default album image, and the pop-in animation is
            // turned off for it.
            if (bitmap == null) {
                if (defaultBitmap == null) {
                    defaultBitmap = BitmapFactory.decodeResource(CompanionApplication.getApp().getResources(),
                            R.drawable.album_art_default);
                }
                bitmap = defaultBitmap;
                animate = false;
            }
			updatePlayingArtwork(bitmap, animate);

		} else {
			JBLog.e(TAG,
					"updatePlayingTrack >>> No playing track!!! or preset is null!!!");
            tvTrackName.setVisibility(View.INVISIBLE);
            tvArtists.setVisibility(View.INVISIBLE);
            tvTrackNumber.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Crops to playingDiameter and then shows the view, animated or not; a null bitmap changes
	 * nothing.
	 */
	private void updatePlayingArtwork(Bitmap bitmap, boolean animate) {
		if (bitmap != null) {
			setBitmap(ivPlaying, bitmap, playingDiameter);
			showPlaying(animate);
		}
	}

	// Check that the tracks shown as bubbles have artwork
	private boolean isArtworkAvailable(Preset preset) {
		// Checks at most the first four tracks: a 2-track preset checks 2 and a 10-track preset
		// checks 4; it is true only when every checked track has an image of the chosen size, and
		// an empty preset gives 0 == 0, so true.
		int numberOfTracks = preset.size();
		int numberOfArtworks = Math.min(numberOfTracks, ivArtworks.length);
		int numberOfImages = 0;
		for (int i = 0; i < numberOfArtworks; i += 1) {
			Track track = preset.getTrack(i);
			if (useLargeArtworks)
				numberOfImages += track.largeImage() != null ? 1 : 0;
			else
				numberOfImages += track.image() != null ? 1 : 0;
		}
		return numberOfImages == numberOfArtworks;
	}

	private boolean isArtworkVisible() {
		// Only the first bubble's tag is read; it is set to TRUE by addArtworkAnimator or the
		// pre-Honeycomb loop and cleared in updatePreset.
		Boolean tag = (Boolean)ivArtworks[0].getTag();
		return tag != null ? tag.booleanValue() : false;
	}

	/**
	 * Runs after create, on ImageLoaded and on a preset change; nothing is drawn until
	 * isArtworkAvailable is true, so the spinner stays while images load. Bubbles already tagged
	 * only refresh the playing track; a new preset runs the intro and starts playback; otherwise
	 * the bubbles are filled without animation.
	 */
	private void updateArtworks() {
		Preset preset = PresetPlayer.instance().getPreset();
        if (preset == null) {
            JBLog.e(TAG, "updateArtworks > Preset is null");
        } else if (isArtworkAvailable(preset)) {
            if (isArtworkVisible()) {
                updatePlayingTrack(true);
            } else {
                progressBar.setVisibility(View.GONE);

                if (newPreset) {
                    newPreset = false;
                    int numberOfTracks = preset.size();
                    int numberOfArtworks = ivArtworks.length;
                    Bitmap[] artworks = new Bitmap[numberOfArtworks];
                    // Tracks repeat by modulo, so a 2-track preset fills the bubbles with tracks
                    // 0, 1, 0, 1; with zero tracks the loop is skipped and every entry stays null.
                    for (int i = 0; i < numberOfArtworks && numberOfTracks > 0; i += 1) {
                        Track track = preset.getTrack(i % numberOfTracks);
                        if (useLargeArtworks) {
                            artworks[i] = track.largeImage();
                        } else {
                            artworks[i] = track.image();
                        }
                    }

                    // Property animators exist only from Honeycomb, so older levels take the plain
                    // branch below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        List<Animator> animators = new ArrayList<Animator>();
                        int i = 0;
                        for (Bitmap bitmap : artworks) {
                            addArtworkAnimator(i, bitmap, ivArtworks[i], animators);
                            i += 1;
                        }

                        if (animators.size() != 0) {
                            AnimatorSet set = new AnimatorSet();
                            // The duration applies to each child animator, and playSequentially
                            // runs them one after another, so four bubbles pop in over about 2.4
                            // seconds.
                            set.setDuration(600);
                            set.setInterpolator(new OvershootInterpolator());
                            set.addListener(new AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator arg0) {
                                    // At the start every bubble is scaled to zero and made
                                    // visible, so each appears only when its own animator runs; a
                                    // bubble without an animator stays at scale zero.
                                    progressWheel.setVisibility(View.INVISIBLE);

                                    int numberOfArtworks = ivArtworks.length;
                                    for (int i = 0; i < numberOfArtworks; i ++) {
                                        ivArtworks[i].setScaleX(0f);
                                        ivArtworks[i].setScaleY(0f);
                                        ivArtworks[i].setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onAnimationRepeat(Animator arg0) {
                                }

                                @Override
                                public void onAnimationEnd(Animator arg0) {
                                    JBLog.d(TAG, "Animation end");

                                    int numberOfArtworks = ivArtworks.length;
                                    // Playback starts only when all four bubbles had artwork and
                                    // an animator; with fewer, the intro ends without starting a
                                    // track.
                                    if (animators.size() >= numberOfArtworks) {
                                        if (playFirst)
                                            PresetPlayer.instance().playFirst();
                                        else
                                            PresetPlayer.instance().playLast();
                                        // The play symbol is hidden in advance because playback
                                        // has just been requested.
                                        ivPlayBtn.setVisibility(View.GONE);
                                        updatePlayingTrack(true);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator arg0) {
                                }
                            });
                            set.playSequentially(animators);
                            set.start();
                        }
                    } else {
                        // Without animators the bubbles are set and tagged at once and playback
                        // starts right away; setBitmap skips null images.
                        int i = 0;
                        for (Bitmap bitmap : artworks) {
                            ImageView iv = ivArtworks[i];

                            setBitmap(iv, bitmap, bubbleDiameters[i]);
                            iv.setTag(Boolean.TRUE);
                            iv.setVisibility(View.VISIBLE);
                            i += 1;
                        }
                        if (playFirst)
                            PresetPlayer.instance().playFirst();
                        else
                            PresetPlayer.instance().playLast();
                        updatePlayingTrack(true);
                    }

                } else {

                    // This branch does not tag the bubbles, so isArtworkVisible stays false and
                    // later calls come back here and redraw them.
                    int numberOfTracks = preset.size();
                    int numberOfArtworks = ivArtworks.length;
                    for (int i = 0; i < numberOfArtworks && numberOfTracks > 0; i += 1) {
                        Track track = preset.getTrack(i % numberOfTracks);
                        Bitmap artwork = null;
                        if (useLargeArtworks)
                            artwork = track.largeImage();
                        else
                            artwork = track.image();
                        ivArtworks[i].setVisibility(View.VISIBLE);
                        setBitmap(ivArtworks[i], artwork, bubbleDiameters[i]);
                    }
                    updatePlayingTrack(false);
                }
            }
        }
    }


    @Override
    public void onMusicServiceEvent(final MusicService.MusicServiceEvent e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (e == MusicService.MusicServiceEvent.TrackUpdated) {
                    JBLog.d(TAG, "OnMusicEvent TrackUpdated");
                    // The player is the source here, so a preset switched elsewhere is taken over
                    // and its bubbles are built; otherwise only the playing track is refreshed.
                    newPreset = updatePreset(false);
                    playFirst = true;
                    if (newPreset) {
                        updateArtworks();
                    } else {
                        updatePlayingTrack(true);
                    }
                } else if (e == MusicService.MusicServiceEvent.MovedNext) {
                    JBLog.d(TAG, "OnMusicEvent MovedNext");
                    newPreset = updatePreset(false);
                    // Moving to another track restarts the progress ring at zero.
                    progressWheel.setProgress(0);
                    playFirst = true;
                    if (newPreset) {
                        updateArtworks();
                    } else {
                        updatePlayingTrack(true);
                    }
                } else if (e == MusicService.MusicServiceEvent.MovedPrevious) {
                    JBLog.d(TAG, "OnMusicEvent MovedPrevious");
                    newPreset = updatePreset(false);
                    progressWheel.setProgress(0);
                    // A move back into a new preset starts at its last track once the intro ends.
                    playFirst = false;
                    if (newPreset) {
                        updateArtworks();
                    } else {
                        updatePlayingTrack(true);
                    }
                } else if (e == MusicService.MusicServiceEvent.ImageLoaded) {
                    JBLog.d(TAG, "OnMusicEvent ImageLoaded");
                    // Each loaded image re-checks availability, so the bubbles appear as soon as
                    // the last missing image arrives.
                    updateArtworks();
                } else if (e == MusicService.MusicServiceEvent.PlaybackStarted) {
                    ivPlayBtn.setVisibility(View.GONE);
                } else if (e == MusicService.MusicServiceEvent.PlaybackStopped) {
                    ivPlayBtn.setVisibility(View.VISIBLE);
                } else if (e == MusicService.MusicServiceEvent.NetworkError) {
                    Toast.makeText(MusicPlayerActivity.this, R.string.network_unavailable,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

	private void setBitmap(ImageView iv, Bitmap bm, int d) {
		// A null bitmap only logs a warning and leaves the view's previous image.
		if (bm == null) {
			JBLog.w(TAG, "setBitmap > bitmap is null");
		} else {
			iv.setImageBitmap(getCroppedBitmap(bm, d, false));
		}
	}

	/**
	 * Crops the centre square of the bitmap into a d by d circle, optionally greyscale, and
	 * returns null for a null bitmap or d <= 0. For a 300x200 image, cx=150, cy=100 and side=200
	 * give the source rectangle (50,0)-(250,200), scaled into the d by d target. With an odd side
	 * such as 201, side/2 is 100, so the rectangle is one pixel narrower than side.
	 */
	public static Bitmap getCroppedBitmap(Bitmap bitmap, int d,
			boolean monochrome) {
		if (bitmap == null || d <= 0) {
			JBLog.e(TAG, "getCroppedBitmap > bitmap == " + bitmap
					+ " || d <= 0");
			return null;
		}

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int cx = width / 2;
		int cy = height / 2;
		int side = Math.min(width, height);
		Rect src = new Rect(cx - side / 2, cy - side / 2, cx + side / 2, cy
				+ side / 2);

		Bitmap output = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Rect dest = new Rect(0, 0, d, d);
		/**
		 * Canvas draws a circle as the round shape.
		 */
		int color = 0xff424242;
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setAntiAlias(true);
		// The output starts fully transparent so only the circle drawn next has alpha.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(d / 2, d / 2, d / 2, paint);
		// SRC_IN keeps bitmap pixels only where the circle was drawn, which produces the round
		// crop; the circle's own grey colour does not show.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		if (monochrome) {
			/**
			 * It produces photo in grayscale.
			 */
			ColorMatrix do_gray_matrix = new ColorMatrix();
			// Saturation 0 reduces each pixel to its luminance.
			do_gray_matrix.setSaturation(0);
			ColorMatrixColorFilter do_gray_filter = new ColorMatrixColorFilter(
					do_gray_matrix);
			paint.setColorFilter(do_gray_filter);
		}

		canvas.drawBitmap(bitmap, src, dest, paint);
		return output;
	}

	/**
	 * On API levels above 10 the view is hidden by scale so showPlaying can grow it back from
	 * zero; older levels use visibility.
	 */
	private void hidePlaying() {
		if (Build.VERSION.SDK_INT > 10) {
			ivPlaying.setScaleX(0.0f);
			ivPlaying.setScaleY(0.0f);
		} else {
			ivPlaying.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Newer levels animate the view's scale from zero to full with an overshoot, or snap to full
	 * size; older levels make it visible and run a 500 ms scale animation around its centre.
	 */
	private void showPlaying(boolean animate) {
		if (Build.VERSION.SDK_INT > 10) {
			if (animate) {
				ivPlaying.setScaleX(0.0f);
				ivPlaying.setScaleY(0.0f);
				ivPlaying.animate().scaleX(1.0f).scaleY(1.0f)
						.setInterpolator(new OvershootInterpolator()).start();
			} else {
				ivPlaying.setScaleX(1.0f);
				ivPlaying.setScaleY(1.0f);
			}
		} else {
			ivPlaying.setVisibility(View.VISIBLE);
            if (animate) {
                ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f,
                        0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(500);
                scaleAnimation.setInterpolator(new OvershootInterpolator());
                ivPlaying.startAnimation(scaleAnimation);
            }
		}
	}

	@Override
	public void onDeviceInfo(PridarixDeviceInfo info) {
        if (info == null || info.status != PridarixDeviceInfo.DeviceStatus.CONNECTED) {
            JBLog.e(TAG, "switchToSetupActivity >>>");

            // The setup screen is started by an action string equal to its class name.
            Intent i = new Intent(SetupActivity.class.getName());
            // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older levels fall back to
            // FLAG_ACTIVITY_CLEAR_TOP.
            if (Build.VERSION.SDK_INT <= 10) {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

            finish();
        }
    }

	/**
	 * Registered only between onResume and onPause. Live audio broadcasts re-read the device
	 * state, and jaws-mode broadcasts show or hide the live audio toggle.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(PridarixService.LIVEAUDIO_TOGGLE_INTENT)) {
				// The device is queried off the UI thread and the result applied on it, as in
				// onCreate.
				new Thread(new Runnable() {
					@Override
					public void run() {
						final boolean isLiveAudioEnabled = PridarixDevice.instance().isLiveAudioEnabled();
						MusicPlayerActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (PridarixDevice.instance().hasLiveAudioFeature()) {
									// The views are looked up again before use, so this path works
									// even when onCreate did not run its live audio setup.
									liveAudioImageLayout = (LinearLayout) findViewById(R.id.liveaudioimagelayout);
									ivLiveAudio = (ImageView) findViewById(R.id.ivLiveAudio);
									isLiveAudioOn = isLiveAudioEnabled;

									if (isLiveAudioEnabled) {
										ivLiveAudio.setImageDrawable(getResources().getDrawable(R.drawable.player_liveaudio_on));
										liveAudioImageLayout.setBackgroundColor(themeColor);
									} else {
										ivLiveAudio.setImageDrawable(getResources().getDrawable(R.drawable.player_liveaudio_off));
										liveAudioImageLayout.setBackgroundColor(Color.TRANSPARENT);
									}
								}
							}
						});
					}
				}).start();
			} else if (action.equals(PridarixService.JAWS_MODE_INTENT)) {
				// if enable jawsmode, then hide the live audio toggle; if disable jawsmode, then display the live audio toggle if the device has the feature
				boolean enableJawsmode = intent.getBooleanExtra("JAWS_MODE", false);
				JBLog.d(TAG, "jawsmode: in music player screen, is jawsmode enabled: " + enableJawsmode + ", if so hide live audio toggle");
				// The JAWS_MODE extra defaults to false, so a broadcast without it shows the
				// toggle again when the device has the feature.
				if (enableJawsmode) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							liveAudioImageLayout.setVisibility(View.GONE);
							ivLiveAudio.setVisibility(View.GONE);
							placeholder.setVisibility(View.GONE);
						}
					});
				} else if (PridarixDevice.instance().hasLiveAudioFeature()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							liveAudioImageLayout.setVisibility(View.VISIBLE);
							ivLiveAudio.setVisibility(View.VISIBLE);
							placeholder.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}
	};

    @Override
    public void onPlayerProgress(float progress) {
        // Progress from 0 to 1 becomes degrees of the ring: 0.25 gives 90 and 1.0 gives 360; the
        // cast truncates, so 0.999 gives 359.
        progressWheel.setProgress((int) (360 * progress));
    }

    /**
     * Handles gestures on the playing artwork: tap to pause or resume, horizontal fling to skip.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true on down is what lets the detector go on to report the tap and fling
            // events.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	Track playingTrack = PresetPlayer.instance().getPlayingTrack();
        	if (playingTrack != null) {
            if (PresetPlayer.instance().isPlaying()) {
                PresetPlayer.instance().stop();
                ivPlayBtn.setVisibility(View.VISIBLE);
            } else {
            	PresetPlayer.instance().resume();
                ivPlayBtn.setVisibility(View.GONE);
            }
        	}
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            JBLog.d(TAG, "onFling");

            boolean disableProgressWheelAnimation = false;

            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                ivPlayBtn.setVisibility(View.GONE);
                progressWheel.setVisibility(View.INVISIBLE);

                Animation anim = AnimationUtils.loadAnimation(MusicPlayerActivity.this,
                        R.anim.slide_out_left);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The artwork is left at zero scale and the ring reset before the skip, so
                        // the new track can pop in when MovedNext is handled in
                        // onMusicServiceEvent.
                        hidePlaying();
                        progressWheel.setProgress(0);

                        PresetPlayer.instance().playNext();
                    }
                });
                ivPlaying.startAnimation(anim);

                disableProgressWheelAnimation = true;

            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                ivPlayBtn.setVisibility(View.GONE);
                progressWheel.setVisibility(View.INVISIBLE);

                Animation anim = AnimationUtils.loadAnimation(MusicPlayerActivity.this,
                        R.anim.slide_out_right);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Same as the left swipe, but playPrevious leads to MovedPrevious, which
                        // also sets playFirst to false.
                        hidePlaying();
                        progressWheel.setProgress(0);

                        PresetPlayer.instance().playPrevious();
                    }
                });
                ivPlaying.startAnimation(anim);

                disableProgressWheelAnimation = true;
            }

            return disableProgressWheelAnimation;
        }
    }
}
