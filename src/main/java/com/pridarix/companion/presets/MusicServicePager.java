/*
 * Pages between the local and Spotify playlist screens, each a MusicServiceFragment, under an
 * image tab strip whose images come from each service. Tapping the strip's image asks the current
 * page's fragment to sign its service in, and sign-in or sign-out events notify the pager adapter.
 * While resumed, the activity also listens to the device. Whenever the reported device info is
 * missing or not connected, it starts the setup screen in a new task and finishes.
 */
package com.pridarix.companion.presets;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.audiowidgets.PridarixDeviceInfo;
import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.R;
import com.pridarix.companion.SetupActivity;
import com.pridarix.companion.customui.FragmentPagerImageAdapter;
import com.pridarix.companion.customui.PagerImageStrip;
import com.pridarix.companion.customui.ViewPager;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.companion.framework.JCActionBarActivity;
import com.pridarix.util.Fonts;
import com.pridarix.util.JBLog;

public class MusicServicePager extends JCActionBarActivity implements MusicService.MusicServiceListener, PridarixDevice.PridarixDeviceListener {
	private final static String TAG = MusicServicePager.class.getSimpleName();
	/**
	 * Created when the activity object is made; page 0 is Local and page 1 is Spotify, and getItem
	 * returns these same instances each time.
	 */
	private MusicServiceFragment[] fragments = new MusicServiceFragment[] {
		new MusicServiceFragment( MusicService.get(Preset.Type.Local )),
		new MusicServiceFragment( MusicService.get(Preset.Type.Spotify ))
	};
	private PagerImageStrip tabs;
	private ViewPager pager;
	private MusicServiceAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The pages are this screen's own fragments, built with their service. Saved ones are not
        // made again: a MusicServiceFragment can't be built without its service.
        super.onCreate(null);
    
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView( R.layout.music_services );

		ActionBar b = getSupportActionBar();
		View actionBar = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null);
		b.setCustomView(actionBar);
		b.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setBackgroundColor(Color.WHITE);
		
		ImageView ivX = (ImageView) actionBar.findViewById(R.id.ivActionX);
        ivX.setVisibility(View.VISIBLE);
        ivX.setImageResource(R.drawable.black_x );
        ivX.setOnClickListener( new View.OnClickListener() {
 			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	
        View ivJ = actionBar.findViewById(R.id.ivActionJ);
        ivJ.setVisibility(View.GONE);
    
        TextView tvTitle = (TextView) actionBar.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.new_playlist);
        tvTitle.setTypeface( Fonts.tfGothamBold);
        tvTitle.setTextColor(Color.BLACK);

        tabs = (PagerImageStrip) findViewById( R.id.tabs);
        Fonts.setTypeface(findViewById( R.id.tabs), Fonts.tfGothamBold);
        
        pager = ( ViewPager )findViewById( R.id.pager);
        adapter = new MusicServiceAdapter( getSupportFragmentManager());
        tabs.setNonPrimaryAlpha(0.3f);
        pager.setAdapter( adapter);

        tabs.setOnImageClick( new View.OnClickListener() {
	        @Override
			public void onClick(View v) {
	        	// The adapter returns the existing fragment for the current page, so authorize
	        	// reaches the fragment on screen.
	        	Fragment fragment = adapter.getItem(pager.getCurrentItem());
	        	if ( fragment instanceof MusicServiceFragment )
	        		((MusicServiceFragment)fragment).authorize();
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
		// Called after finish so that the closing screen uses the push_down exit animation.
		overridePendingTransition(R.anim.dummy, R.anim.push_down);
	}

    @Override
    public void onResume() {
        super.onResume();
        MusicService.addListener( this);
        // Checks the current device info at once, so a device that dropped while this screen was
        // away sends the user to setup before any device event arrives.
        onDeviceInfo( PridarixDevice.instance().getDeviceInfo());
        PridarixDevice.instance().addDeviceListener( this);

		// Page View Tracking
		SystemEvents pageEvent = SystemEvents.getPageViewEvent( TAG );
		SystemEvents.builder.insert(CompanionProvider.getDatabase(), pageEvent);

		
    }
    
	@Override
	public void onPause() {
		super.onPause();
		MusicService.removeListener( this);
		PridarixDevice.instance().removeDeviceListener( this);
	}

	@Override
	public void onMusicServiceEvent(MusicService.MusicServiceEvent what) {
		switch( what ){
		case SignedIn:
		case SignedOff:
			// Only sign-in state changes reach the adapter; playlist and playback events are left
			// to the fragments.
			adapter.notifyDataSetChanged();
			break;
		}
	}

	public class MusicServiceAdapter extends FragmentPagerImageAdapter {

		public MusicServiceAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle( int pos) {
			// Pages have no text title; the strip shows the image from getPageImageResource
			// instead.
			return null;
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

		@Override
		public Fragment getItem(int pos) {
			switch( pos ){
			case 0: return MusicServicePager.this.fragments[0];
			case 1: return MusicServicePager.this.fragments[1];
			default:
				// Unreached in normal paging, since getCount is fragments.length, which is 2.
				JBLog.e(TAG, "Fragment not found: " + pos );
				return null;
			}
		}
		
        @Override
        public int getPageImageResource(int position) {
        	// Each tab image is the image resource of that page's music service.
        	return fragments[position].getImageResource();
        }
        
		@Override
		public View getPageImageHeadView(int postion) {
			return null;
		}

	}

	@Override
	public void onDeviceInfo(PridarixDeviceInfo info) {
		
		// Any device status other than 0 sends the user back to setup
		if ( info == null || info.status != PridarixDeviceInfo.DeviceStatus.CONNECTED ){
			JBLog.e(TAG, "switchToSetupActivity >>>");
            // The intent gives SetupActivity's class name as its action string rather than naming
            // an explicit component.
            Intent i = new Intent( SetupActivity.class.getName() );
    		
                // FLAG_ACTIVITY_CLEAR_TASK exists only from API level 11, so older versions use
                // CLEAR_TOP instead.
                if (Build.VERSION.SDK_INT <= 10) {
                	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            
            // CLEAR_TASK takes effect only together with NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    	
            startActivity(i);
            // Closing this screen means that back from setup does not return to a pager whose
            // device is gone.
            finish();
		}
	}
}
