/*
 * Shows the home screen for a signed-in user with no device connected, and leaves it as soon as
 * the user is signed out or a device connects. onCreate redirects to sign-in when no session uid
 * is stored. Otherwise it builds a sliding-up panel holding a two-page pager, a custom action bar,
 * an audio-route icon and an initial connectivity check. Each onResume pushes the current device
 * info through onDeviceInfo, registers this activity as a device listener and starts
 * NetworkListener, and onPause undoes all three. The activity and NetworkListener share
 * isConnected, ivAudioRoute and the progress view pv, and all of them are touched on the UI
 * thread.
 */
package com.pridarix.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.audiowidgets.PridarixDeviceInfo;
import com.pridarix.companion.calendar.AgendaFragment;
import com.pridarix.companion.customui.CustomPagerTabStrip;
import com.pridarix.companion.customui.SlidingUpPanel;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.companion.framework.JCActionBarActivity;
import com.pridarix.companion.presets.MusicPlayerActivity;
import com.pridarix.companion.presets.Preset;
import com.pridarix.companion.presets.PresetPlayer;
import com.pridarix.util.Fonts;
import com.pridarix.util.JBLog;
import com.pridarix.util.ProgressView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class NoDeviceFragmentActivity extends JCActionBarActivity implements PridarixDevice.PridarixDeviceListener {
   
	private static final String TAG = NoDeviceFragmentActivity.class.getSimpleName();
	
	public static final int theme = R.style.Theme_Pridarix_Hero_NoDevice; 
	
	private SlidingUpPanel slidingUpPanelLayout;
	private CustomSlidingPanelLayoutAdapter adapter;
		
	private CustomPagerTabStrip tabs;
	private ViewPager pager;
	
	private ImageView ivHelp;
	private ImageView ivAudioRoute;
	private TextView tvTitle;
	
	private ProgressView pv;
	private Handler handler;

	private AudioManager am;
	
	// Listens for network connectivity and headset plug events
	private NetworkListener networkListener = new NetworkListener();
	private ConnectivityManager cm;
	private boolean isConnected = false;
	
	private MusicFragment musicFragment = new MusicFragment();
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The session uid is read before super.onCreate; a null value means the user is not signed
    	// in.
    	String sessionUid = PreferenceManager.getDefaultSharedPreferences(this).getString("session_uid", null);
    	// If not signed in, redirect to the signin activity
    	setTheme(theme);
        super.onCreate(savedInstanceState);
        // Without a session the layout is never inflated, and the activity finishes inside
        // switchToSignInActivity.
        if (sessionUid == null) {
        	switchToSignInActivity();
        } else {
        	setContentView(R.layout.home_frame_no_device);

        	// Used to pick the audio route icon (headphone or speaker)
        	am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        	this.tabs = (CustomPagerTabStrip) this.findViewById(R.id.tabs);
		       
		    Fonts.setTypeface(this.findViewById(R.id.tabs), Fonts.tfGothamBold);
		
	       	this.pager = (ViewPager) this.findViewById(R.id.pager);
	       	this.adapter = new CustomSlidingPanelLayoutAdapter(getSupportFragmentManager());
	
			// Custom tab view setup
	       	tabs.setTabIndicatorColor(Color.TRANSPARENT);
	       	// Tabs other than the current one are drawn at 30% opacity.
	       	tabs.setNonPrimaryAlpha(0.3f);
	       	tabs.setDrawFullUnderline(false);
	       	
	       	pager.setAdapter(adapter);

	       	slidingUpPanelLayout = (SlidingUpPanel) this.findViewById(R.id.sliding_layout);
	
	       	// The listener from panelSlideListener keeps a reference to this layout, so it can
	       	// change drag handling on expand and collapse.
	       	slidingUpPanelLayout.setPanelSlideListener(panelSlideListener(slidingUpPanelLayout));
	       	
	       	ActionBar actionBar = getSupportActionBar();
			LayoutInflater inflater = LayoutInflater.from(this);
		    // Inflate custom layout on top
			View v = inflater.inflate(R.layout.actionbar_layout, null);
	        actionBar.setCustomView(v);
	        // With only DISPLAY_SHOW_CUSTOM set, the inflated actionbar_layout replaces the
	        // default title and home areas.
	        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	       
        	tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        	ivHelp = (ImageView) v.findViewById(R.id.ivActionJ);
        	 
        	PridarixDevice pridarixDevice = PridarixDevice.instance();
        	String nameBT = pridarixDevice.getFriendlyName();
        	// The friendly name is rendered as HTML markup. A null name falls back to "Pridarix".
        	tvTitle.setText(nameBT != null ? Html.fromHtml(nameBT) : "Pridarix");
	       
        	ivAudioRoute = (ImageView) this.findViewById(R.id.ivOutput);
        	ivAudioRoute.setOnClickListener(new View.OnClickListener() {

        		@Override
        		public void onClick(View arg0) {
        			// If a preset is loaded, the player opens with that preset's service type, id
        			// and name as extras. Otherwise the panel is toggled and the pager moves to
        			// page 1 (music) after 350 ms, once the panel animation is under way.
        			Preset preset = PresetPlayer.instance().getPreset();
        			if(preset != null) {
        				Intent i = new Intent(NoDeviceFragmentActivity.this, MusicPlayerActivity.class);
        				i.putExtra("MUSIC_SERVICE", preset.type().toString());
        				i.putExtra("PLAYLIST_ID", preset.id());
        				i.putExtra("PLAYLIST_NAME", preset.name());
        				startActivity(i);
        				overridePendingTransition(R.anim.pull_up, R.anim.dummy);
        			} else {
        				slidingUpPanelLayout.toggleSlidingUpPanelDisplay();
    					pager.postDelayed(new Runnable() {

							@Override
							public void run() {
								pager.setCurrentItem(1, true);
							}
    					}, 350);
    				}
        		}
        	});
	 		    
    	   	// Customizing for the no-device home experience
    	   	SlidingUpPanel layout = (SlidingUpPanel) NoDeviceFragmentActivity.this.findViewById(R.id.sliding_layout);
    	   	ViewTreeObserver vto = layout.getViewTreeObserver();
    	   	// This runs after every layout pass and is never removed, so the collapsed panel
    	   	// height keeps matching the tab strip's height and only the tabs show when the panel
    	   	// is collapsed.
    	   	vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    	     
    	   		@Override
    	   		public void onGlobalLayout() {
    	   			slidingUpPanelLayout.setPanelHeight(tabs.getHeight());
    	   		}
    	   	});

    	   	tvTitle.setTypeface(Fonts.tfGothamBold);

    	   	tvTitle.setOnClickListener(onPanelToggled);
    	   	ivHelp.setOnClickListener(new View.OnClickListener() {
	
    	   		@Override
    			public void onClick(View v) {
    	   			// This is an implicit intent whose action string is AboutActivity's class
    	   			// name, so it only starts an activity that declares that action.
    	   			Intent intent = new Intent(AboutActivity.class.getName());
    	   			startActivity(intent);				
    			}
    	   	});

    	   	handler = new Handler();
    	   	cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        	// This is only an initial snapshot; NetworkListener updates isConnected while it is
        	// registered.
        	NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        	if (networkInfo != null && networkInfo.isConnected()) {
        		isConnected = true;
        	} else {
        		isConnected = false;
        	}
        	if (!isConnected) {
        		Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
        	}
        }
   	}
    
	@Override
	public void onStart() {
		super.onStart();
	}
	
    @Override
    public void onResume() {
    	super.onResume();

		// Crash reporting is registered again on every resume.
		checkForCrashes();

	    // Send a page view event to the system events table
		SystemEvents pageViewEvent = SystemEvents.getPageViewEvent(TAG);
		SystemEvents.builder.insert(CompanionProvider.getDatabase(), pageViewEvent);
  
    	// This sets the icon for the route at resume time; later plug and unplug events update it
    	// through NetworkListener.
    	if (am.isWiredHeadsetOn()) { 
    		ivAudioRoute.setImageResource(R.drawable.headphone);
    	} else {
        	ivAudioRoute.setImageResource(R.drawable.speaker);
        }

    	// The current info goes through onDeviceInfo right away, so a device that is already
    	// connected or connecting is handled without waiting for a callback. Later changes arrive
    	// through the listener added next.
    	PridarixDeviceInfo info = PridarixDevice.instance().getDeviceInfo();
    	onDeviceInfo(info);
    	PridarixDevice.instance().addDeviceListener(this);
    	
    	// Sign-in is checked again on every resume, because the session may have ended while this
    	// activity was in the background.
    	String sessionUid = PreferenceManager.getDefaultSharedPreferences(this).getString("session_uid", null);
    	// If not signed in, redirect to the signin activity
    	if (sessionUid == null) {
        	switchToSignInActivity();
    	} else {
        	PridarixDevice pridarixDevice =  PridarixDevice.instance();
	    	if (pridarixDevice.isConnected()) {
	    		// Device was connected.  Go to home activity.
	    		switchToHomeActivity();
	    	} else {
	    		// Check for network connection.
        		networkListener.register();
        		if (!isConnected) {
        			Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
        		}
	    	}
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();

		// This pairs with the register in onResume; unregister does nothing if the receiver was
		// never registered.
		networkListener.unregister();
		
    	PridarixDevice.instance().removeDeviceListener(this);

    	// The progress view is hidden and cleared so that the pending 20-second runnable from
    	// onDeviceInfo finds null and does nothing.
    	if (pv != null) {
    		pv.hide();
    		pv = null;
    	}
    }

    /**
     * Check for the occurrence of any recent crashes using the HockeyApp framework.
	 */
	private void checkForCrashes() {
		// The listener attaches this app's filtered logcat output as the crash description and
		// records a crash event in the local database when pending crashes are found.
		CrashManager.register(this,"00000000000000000000000000000000", new CrashManagerListener() { // placeholder app id (32 hex digits)
			@Override
			public String getDescription() {
		        // If exec or reading fails, the IOException is swallowed and an empty description
		        // is returned.
		        String description = "";
		        try {
		            // -d dumps the buffer and exits, so readLine reaches end of stream. The filter
		            // keeps tag Pridarix at Debug and above, and *:S silences all other tags.
		            Process process = Runtime.getRuntime().exec("logcat -d -v threadtime Pridarix:D *:S");
		            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

		            StringBuilder logcat = new StringBuilder();
		            String line;

		            while ((line = bufferedReader.readLine()) != null) {
		                logcat.append(line);
		                logcat.append(System.getProperty("line.separator"));
		            }

		            bufferedReader.close();
		            description = logcat.toString();
		            
		        } catch (IOException e) {

		        }
		        return description;
			}
			
			// Record a crash event when pending crashes are found
			@Override
			public boolean onCrashesFound() {
		   		SystemEvents event = SystemEvents.getCompanionCrashEvent();
		    	SystemEvents.builder.insert(CompanionProvider.getDatabase(), event);
			    return true;
			}
		});    
    }   
    
    @Override
    public void onBackPressed() {
    	// Collapse the sliding panel first if it is expanded
    	if (slidingUpPanelLayout.isExpanded()) {
    		slidingUpPanelLayout.collapsePane();
    	} else {
    		super.onBackPressed();
    	}
    }
    
    /**
     * The title click toggles the panel open or closed.
     */
    public View.OnClickListener onPanelToggled = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		slidingUpPanelLayout.toggleSlidingUpPanelDisplay();
    	}
    };
    
	private void switchToSignInActivity() {
		Intent i = new Intent(this, SignInSignUpActivity.class);
		// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11. API 10 and below fall back to
		// CLEAR_TOP, while newer versions start sign-in in a fresh task that clears the back
		// stack.
		if (Build.VERSION.SDK_INT <= 10) { 
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); 
		}
		// This activity finishes before the new one starts, so back never returns here.
		finish();
		startActivity(i);
	}
	
	private void switchToHomeActivity() {
		Intent i = new Intent(this, HomeFragmentActivity.class);
		if (Build.VERSION.SDK_INT <= 10) { 
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); 
		}
		finish();
		// The transition is overridden after finish, so this screen leaves with the push_down
		// animation.
		this.overridePendingTransition(R.anim.dummy, R.anim.push_down);
		startActivity(i);
	}
    
    public SlidingUpPanel.PanelSlideListener panelSlideListener(final SlidingUpPanel layout) {

    	return new SlidingUpPanel.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				// The action bar is shown again once the offset reaches 0.2. For example, 0.1 does
				// nothing and 0.25 shows it. This listener never hides it.
				if (!(slideOffset < 0.2) && !getSupportActionBar().isShowing()) {
					getSupportActionBar().show();
				}
			}

			@Override
			public void onPanelExpanded(View panel) {
				// While the panel is expanded, the tab strip becomes the drag handle and receives
				// touches; collapsing turns those touch events off again.
				layout.setEnableDragViewTouchEvents(true);
				layout.setDragView(tabs);
			}

			@Override
			public void onPanelCollapsed(View panel) {
				layout.setEnableDragViewTouchEvents(false);
			}
    	};
    }
    
    public class CustomSlidingPanelLayoutAdapter
    extends FragmentPagerAdapter {
    	/**
    	 * The titles are resolved through the enclosing activity's resources when the adapter is
    	 * constructed, and their count (two) sets the page count.
    	 */
    	private final String[] TITLES = {
    			getResources().getString(R.string.agenda), 
    			getResources().getString(R.string.music_all_caps)
    	};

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
   	
    	@Override
    	public Fragment getItem(int position) {
       	  // FragmentPagerAdapter calls getItem only when it has no fragment for a position. Page 0
       	  // gets a fresh AgendaFragment, and page 1 reuses the single musicFragment field.
       	  Fragment fragment = null;        
       	  switch (position) {
       	  	case 0:
       	  		fragment = AgendaFragment.newInstance();
       	  		break;
       	  	case 1:
        	   fragment = musicFragment;
        	   break;
       	  	default:
       	  		JBLog.e(TAG, "Fragment not found: " + position); 
       	  }
       	  return fragment;
        }    	
    }

	@Override
	public void onDeviceInfo(final PridarixDeviceInfo info ) {
		// The work is posted to the UI thread because it touches views and pv.
		runOnUiThread(new Runnable() {

			public void run() {
				// Any existing progress view is dismissed first, so a repeated CONNECTING status
				// replaces the spinner instead of stacking another one.
				if (pv != null) {
					pv.dismiss();
					pv = null;
				}
				
				// Statuses other than CONNECTED and CONNECTING only clear the progress view.
				switch(info.status) {
				case PridarixDeviceInfo.DeviceStatus.CONNECTED:
					// Go to the standard home activity
					switchToHomeActivity();
					break;
				case PridarixDeviceInfo.DeviceStatus.CONNECTING:
					pv = ProgressView.show(NoDeviceFragmentActivity.this, "", "");
					// After 20 seconds the spinner is hidden if pv is still set; onPause and later
					// status updates clear pv earlier.
					handler.postDelayed(new Runnable() {

						public void run() {
							if (pv != null) {
								pv.hide();
								pv = null;
							}
						}
					}, 20000);
					break;
				}
			}
		});
	}

	/**
	 * Listen for network connection and headset plugged events.  Shows a message when the network
	 * is unavailable and updates the audio route icon when the headset is plugged or unplugged.
	 */
	private class NetworkListener extends BroadcastReceiver {

		/**
		 * This flag keeps register and unregister balanced, because unregistering a receiver that
		 * is not registered throws IllegalArgumentException.
		 */
		private boolean isRegistered = false;

		void register() {
			JBLog.d(TAG, "NetworkListener - register");
			if (!isRegistered) {
				IntentFilter networkFilter;
				networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				networkFilter.addAction(Intent.ACTION_HEADSET_PLUG);
				registerReceiver(this, networkFilter);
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
		public void onReceive(Context context, Intent intent) {
			JBLog.d(TAG, "NetworkListener - onReceive");

			String action = intent.getAction();
			if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				// When going from offline to online, the flag is set without a message. Any
				// broadcast with no active connection sets it to false and shows the toast, even
				// if the flag was already false.
				if (!isConnected && ni != null && ni.isConnected()) {
		    		isConnected = true;
		    	} else if (ni == null || !ni.isConnected()) {
		    		isConnected = false;
		    		Toast.makeText(NoDeviceFragmentActivity.this, R.string.network_unavailable, Toast.LENGTH_LONG).show();
					
		     	}
			} else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				// The state extra is 0 for unplugged and 1 for plugged; -1 is the default when the
				// extra is absent.
				int state = intent.getIntExtra("state", -1);
				switch (state) {
				case 0:
					JBLog.d(TAG, "Headset is unplugged");
					ivAudioRoute.setImageResource(R.drawable.speaker);
					break;
				case 1:
					JBLog.d(TAG, "Headset is plugged");
					ivAudioRoute.setImageResource(R.drawable.headphone);
					break;
				default:
					JBLog.d(TAG, "No idea what the headset state is");
				}
			}
		}
	};
};
