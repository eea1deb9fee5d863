/*
 * Shows a promotional screen for a headset feature: a streamed video sized to the screen width, an
 * install button and a confirmation page held in a ViewFlipper. Pressing install either activates
 * the feature and resets the headset on a worker thread, then slides up a reboot overlay, or flips
 * to the next page. While registered, the activity listens to the shared PridarixDevice instance
 * and jumps to the home activity once the device reports CONNECTED. Playback waits until both
 * video preparation and onResume have happened, which the two share through the canStart flag.
 */
package com.pridarix.companion;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.audiowidgets.PridarixDeviceInfo;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.companion.framework.JCActionBarActivity;
import com.pridarix.jci.BC07;
import com.pridarix.util.Fonts;

public class LiveAudioActivity extends JCActionBarActivity implements PridarixDevice.PridarixDeviceListener {

	private static final String TAG = LiveAudioActivity.class.getSimpleName();
	
	private View rebootDeviceLayout;
	private VideoView videoView;
	/**
	 * Set by whichever of onPrepared and onResume runs first; the second one sees it true and
	 * starts the video, so playback never begins before the player is prepared and the activity is
	 * resumed.
	 */
	private boolean canStart = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_AppCompat_Light);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.liveaudio_flipper);
		
		ActionBar b = getSupportActionBar();
		b.hide();

		// setup typefaces
		final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.liveaudio_flipper);
		Fonts.setTypeface(findViewById(R.id.liveaudio_title), Fonts.tfGothamBook, new Fonts.CustomSubstringTypeface("LIVE", Fonts.tfGothamBold));
		Fonts.setTypeface(findViewById(R.id.liveaudio_desc), Fonts.tfGothamBook);
		Fonts.setTypeface(findViewById(R.id.install), Fonts.tfGothamBook);

		rebootDeviceLayout = findViewById(R.id.rebootDeviceLayout);
		Fonts.setTypeface(rebootDeviceLayout, Fonts.tfGothamBold);
		
		((ProgressBar)rebootDeviceLayout.findViewById(R.id.progressBar1)).setIndeterminate(true);
		
		// build UI
		ImageView ivX = (ImageView) findViewById(R.id.btnX);
		ivX.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
			
		});
		
		this.videoView = (VideoView)findViewById(R.id.videoView1);
		videoView.setDrawingCacheEnabled(true);
		// Black backdrop while the video loads; onResume clears it after one second.
		videoView.setBackgroundColor(0xff000000);
		videoView.setVideoURI(Uri.parse("http://content.vendor.example/static/www/video/3D-audio/liveaudio_tech.mp4"));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				int videoWidth = mp.getVideoWidth();
				int videoHeight = mp.getVideoHeight();
				float videoProportion = (float) videoWidth / (float) videoHeight;

				// Get the width of the screen
				ViewGroup.LayoutParams lp = videoView.getLayoutParams();
				
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int screenWidth = displaymetrics.widthPixels;

				// Set the height of the VideoView to match the aspec ratio of the video 
				lp.height = Math.round(screenWidth / videoProportion);
				lp.width = screenWidth;
				videoView.setLayoutParams(lp);
				
				MediaController mc = new MediaController(LiveAudioActivity.this);
				videoView.setMediaController(mc);

				if(canStart) videoView.start();
				canStart = true;
			}
		});
		
		// button clicked - reboot headphones
		Button btnInstall = (Button)findViewById(R.id.install);
		btnInstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Playback stops before either branch, since the video is about to be covered by
				// the overlay or flipped away.
				videoView.stopPlayback();
				
				if (PridarixDevice.instance().needActivation()) {
					// Activation and headset reset run off the UI thread; the overlay is shown
					// back on the UI thread only when resetHeadset reports success, otherwise
					// nothing visible changes.
					new Thread(new Runnable() {
						@Override public void run() {
							PridarixDevice.instance().activateLiveAudio(true);
							if (PridarixDevice.instance().resetHeadset(BC07.ResetReason.SoftwareResetQuiet, true)) {
								LiveAudioActivity.this.runOnUiThread(new Runnable() {
									@Override public void run() {
										slideInRebootDevice();
									}
								});
							}
						}
					}).start();
					
				}
				else {
					// slide to the next view
					flipper.setInAnimation(LiveAudioActivity.this, R.anim.push_left_in);
					flipper.setOutAnimation(LiveAudioActivity.this, R.anim.push_left_out);
					flipper.showNext();
				}
			}
		});
		
		// ok button clicked - leave activity
		View vOk = flipper.findViewById(R.id.tvOk);
		vOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}

			
		});
	}
		
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// The listener stays registered until onDestroy removes it.
    	PridarixDevice.instance().addDeviceListener(this);

    	// allow fade
    	videoView.postDelayed(new Runnable() {
			@Override
			public void run() {
				videoView.setBackgroundColor(0);
			}
		}, 1000);
    	if(canStart) videoView.start();
    	canStart = true;
    	
    	// track page views
        SystemEvents pageView = SystemEvents.getPageViewEvent(TAG);
    	// Records a page view under the class name each time the activity resumes.
    	SystemEvents.builder.insert(CompanionProvider.getDatabase(), pageView);
    }
    
    @Override
	public void onPause() {
    	super.onPause();
    	videoView.pause();
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	PridarixDevice.instance().removeDeviceListener(this);
    }

    @Override
    public void onBackPressed() {
    	finish();
    	// Must follow finish so the exit uses the push-down animation instead of the default one.
    	overridePendingTransition(R.anim.dummy, R.anim.push_down);
    }
    
	public void slideInRebootDevice() {
		// activate slide to top
		final TranslateAnimation trans = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f,
																TranslateAnimation.ABSOLUTE, 0f,
																TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
																TranslateAnimation.RELATIVE_TO_SELF, 0f);
		trans.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {
				// disable action bar
				getSupportActionBar().hide();
				
				rebootDeviceLayout.setVisibility(View.VISIBLE);
			}
			@Override public void onAnimationEnd(Animation animation) {
				Intent i = new Intent();
			    // Reports RESULT_OK to the caller once the overlay is fully up; the activity
			    // itself stays open.
			    setResult(Activity.RESULT_OK, i);
			}
			
		});
		trans.setInterpolator(new LinearInterpolator());
		trans.setDuration(750);
		
		// An empty click handler makes the overlay consume taps, so the buttons beneath it can no
		// longer be pressed.
		rebootDeviceLayout.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {}
		});
		
		// start it - extend the activity bottom
		rebootDeviceLayout.clearAnimation();
		rebootDeviceLayout.startAnimation(trans);
	}
    
    // PridarixDeviceListener
    // ---------------------------------------------------------------------------------------
	@Override
	public void onDeviceInfo(PridarixDeviceInfo info) {
		
		// A null info or any status other than CONNECTED leaves this screen as it is.
		if (info != null && info.status == PridarixDeviceInfo.DeviceStatus.CONNECTED) {
			// immediately go to home theme+activity
            Intent i = new Intent(HomeFragmentActivity.class.getName());
            i.putExtra("Theme_Hero", R.style.Theme_Pridarix_Hero_Silver);
            startActivity(i);
            finish();
		}
		else if(info != null) {
			int DSD = info.status;
		}
	}
    
    
}
