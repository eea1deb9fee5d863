/*
 * Shows the setup screen while the device is not reported as connected, and leaves for the
 * tutorial or home screen as soon as it is. onResume reads the current device info, registers as
 * device listener and for Bluetooth state broadcasts, then either launches home or shows an error
 * layout and arms a 5-second timeout; onPause undoes all three. Device callbacks, the timeout and
 * the receiver each end in switchToLayoutWithError, launchHomeScreen or restartConnectionSetup.
 * switchToLayoutWithError picks one of two layouts through switchTo or leaves the activity.
 * Turning Bluetooth on, or returning from the system Bluetooth settings, restarts setup through
 * WelcomeActivity.
 */
package com.pridarix.companion;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.audiowidgets.PridarixDeviceInfo;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.companion.framework.JCActivity;
import com.pridarix.companion.presets.PresetPlayer;
import com.pridarix.util.Fonts;
import com.pridarix.util.JBLog;

/**
 * SetupActivity allows the user to setup the Companion app.
 */
public class SetupActivity extends JCActivity implements
		View.OnClickListener, PridarixDevice.PridarixDeviceListener {

	private static final String TAG = SetupActivity.class.getSimpleName();

	/**
	 * Request code sent with the Bluetooth settings intent and matched in onActivityResult, so
	 * only that return restarts setup.
	 */
	private static final int REQUEST_SCAN_BLUETOOTH = 10;

	private Button mBluetoothSettings;
	private ImageView mTroubleshooting;
	private TextView mUnconnectedText;
	private TextView mFirmwareUpdateText;
	private TextView mOkGotIt;
	private TextView mOkImReady;
	private ImageView mCautionLogo;
	/**
	 * Layout currently shown by switchTo; null until the first switch, which switchTo handles
	 * separately.
	 */
	private View mCurrentLayout;
	private View mUnconnectedLayout;
	private RelativeLayout mFirmwareUpdateLayout;

	/**
	 * Created in onCreate on the main thread, so deviceInfoTimeout runs on the main thread.
	 */
	private Handler mHandler;
	/**
	 * One receiver per activity; its own flag makes repeated register and unregister calls across
	 * resume and pause do nothing extra.
	 */
	private final BluetoothReceiver receiver = new BluetoothReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate and before inflation so the inflated views take
		// its attributes.
		setTheme(R.style.Theme_AppCompat_Light);
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView; Android rejects feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setup);

		// Applied to the root of the inflated hierarchy so the setup layout's text views get this
		// typeface.
		Fonts.setTypeface(findViewById(android.R.id.content).getRootView(),
				Fonts.tfGothamBook);
		mUnconnectedLayout = findViewById(R.id.unconnectedLayout);
		mFirmwareUpdateLayout = (RelativeLayout) findViewById(R.id.pluginToPcFwUpdate);

		// Setup the various setup options
		mBluetoothSettings = (Button) findViewById(R.id.bluetoothSettingsButton);
		mTroubleshooting = (ImageView) findViewById(R.id.questionmarkButton);
		mFirmwareUpdateText = (TextView) findViewById(R.id.tvPlugin);
		mUnconnectedText = (TextView) findViewById(R.id.connectToPridarixDevice);
		mOkGotIt = (TextView) findViewById(R.id.tvOk);
		mCautionLogo = (ImageView) findViewById(R.id.cautionLogo);
		mOkImReady = (TextView) findViewById(R.id.okImReadyLink);
		
		mBluetoothSettings.setOnClickListener(this);
		mTroubleshooting.setOnClickListener(this);
		mOkGotIt.setOnClickListener(this);
		mOkImReady.setOnClickListener(this);
		
		mHandler = new Handler();
	}

	@Override
	protected void onResume() {
		super.onResume();		
		PresetPlayer.instance().hideNotification(this);
		
		SystemEvents pageView = SystemEvents.getPageViewEvent(TAG);
		SystemEvents.builder
				.insert(CompanionProvider.getDatabase(), pageView);
		
	    final PridarixDeviceInfo di = PridarixDevice.instance().getDeviceInfo();
	    // The listener is added here and removed in onPause, so device callbacks reach this screen
	    // only while it is resumed.
	    PridarixDevice.instance().addDeviceListener(this);
	    
		receiver.register();

		if (di != null)
			JBLog.i("Pridarix", "SetupActivity >>> AudioWidgetError: " + di.status);

	    // Already connected: skip setup entirely. Otherwise show the layout that fits the current
	    // info now, and check again after 5 s in case no callback arrives.
	    if (di != null && di.status == PridarixDeviceInfo.DeviceStatus.CONNECTED) {
	    	launchHomeScreen();
	    } else {
	    	// start a 5 second wait for device info which we use to decide whether we have a bt problem
	    	mHandler.postDelayed(deviceInfoTimeout, 5000);
	    	switchToLayoutWithError(PridarixDevice.instance().getDeviceInfo());
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// stop waiting for device info
		mHandler.removeCallbacks(deviceInfoTimeout);

		receiver.unregister();
	    PridarixDevice.instance().removeDeviceListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// ////////////////////////////////
	// VIEW CLICK HANDLING
	// ////////////////////////////////

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Setup Options Items
		case R.id.tvOk:
			finish();
			break;
		case R.id.bluetoothSettingsButton:
			launchBluetoothSettingsScreen();
			break;
		// Sends the user back through WelcomeActivity to retry connection setup.
		case R.id.okImReadyLink:
			restartConnectionSetup();
			finish();
			break;
		case R.id.questionmarkButton:
			launchTroubleshootingScreens(v);
			break;
		default:
			JBLog.d(TAG, "unknown user event in Setup Activity");
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked, so leaving Bluetooth settings in any way, including
		// cancel, restarts setup.
		if (requestCode == REQUEST_SCAN_BLUETOOTH) {
			restartConnectionSetup();
			finish();
		}
	}

	private void restartConnectionSetup() {
		// The class name is used as an action string, so WelcomeActivity has to be reachable
		// through an intent filter with that action; the same holds for the other screens started
		// this way.
		Intent i = new Intent(WelcomeActivity.class.getName());
		startActivity(i);
		finish();
	}

	// Launch the Settings Application screen related to Bluetooth options
	private void launchBluetoothSettingsScreen() {
		startActivityForResult(new Intent(
				android.provider.Settings.ACTION_BLUETOOTH_SETTINGS),
				REQUEST_SCAN_BLUETOOTH);
	}

	// ////////////////////////////////
	// UI LAYOUT HANDLING
	// ////////////////////////////////

	private Runnable deviceInfoTimeout = new Runnable() {
		@Override
		public void run() {
			switchToLayoutWithError(PridarixDevice.instance().getDeviceInfo());
		}
	};
	
	private void switchTo(View layout) {
		// Switching to the layout already shown does nothing, so repeated status updates cause no
		// visibility changes.
		if (mCurrentLayout != layout) {
			if (mCurrentLayout != null) {
				mCurrentLayout.setVisibility(View.GONE);
			} else { // mCurrentLayout is null at the beginning
				if (layout == mFirmwareUpdateLayout) {
					mUnconnectedLayout.setVisibility(View.GONE);
				}
			}
			layout.setVisibility(View.VISIBLE);
			mCurrentLayout = layout;
		}
	}

	/**
	 * Maps a status to a screen. Null info, NOT_PAIRED, NOT_CONNECTED, BLUETOOTH_NOT_ENABLED and
	 * unknown statuses use the unconnected layout with different text. NO_SPP and
	 * UNSUPPORTED_HEADSET_VERSION use the firmware layout, and CONNECTED leaves for home.
	 * Troubleshooting is shown for every non-null status except BLUETOOTH_NOT_ENABLED.
	 */
	private void switchToLayoutWithError(PridarixDeviceInfo info) {
		if (info == null) {
			switchTo(mUnconnectedLayout);
		} else {
			
			mTroubleshooting.setVisibility(View.VISIBLE);
						
			switch (info.status) {
			case PridarixDeviceInfo.DeviceStatus.CONNECTED:
				JBLog.d("Pridarix", "SetupActivity >>> launchHomeScreen()");
				launchHomeScreen();
				break;
			case PridarixDeviceInfo.DeviceStatus.BLUETOOTH_NOT_ENABLED:
				JBLog.d("Pridarix", "SetupActivity >>> BLUETOOTH_NOT_ENABLED");
				mTroubleshooting.setVisibility(View.GONE);
				mUnconnectedText.setText(R.string.companion_requires_bluetooth_turned_on);
				switchTo(mUnconnectedLayout);
				break;
			case PridarixDeviceInfo.DeviceStatus.NO_SPP:
				JBLog.d("Pridarix", "SetupActivity >>> NO_SPP");
				mFirmwareUpdateText.setText(getString(R.string.spp_disabled_message));
				// Only the NO_SPP message sets a 20 sp text size.
				mFirmwareUpdateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				switchTo(mFirmwareUpdateLayout);
				break;
			case PridarixDeviceInfo.DeviceStatus.UNSUPPORTED_HEADSET_VERSION:
				JBLog.d("Pridarix", "SetupActivity >>> UNSUPPORTED_HEADSET_VERSION");
				mFirmwareUpdateText.setText(getString(R.string.need_software_update));
				switchTo(mFirmwareUpdateLayout);
				break;
			case PridarixDeviceInfo.DeviceStatus.NOT_PAIRED:
				JBLog.d("Pridarix", "SetupActivity >>> NOT_PAIRED");
				deviceNotPairedUi();
				switchTo(mUnconnectedLayout);
				break;
			case PridarixDeviceInfo.DeviceStatus.NOT_CONNECTED:
				JBLog.d("Pridarix", "SetupActivity >>> NOT_CONNECTED");
				deviceNotConnectedUi();
				switchTo(mUnconnectedLayout);
				break;
			default:
				JBLog.d("Pridarix", "SetupActivity >>> default:" + info.status);
				deviceNotConnectedUi();
				switchTo(mUnconnectedLayout);
				break;
			}
		}
	}
	
	  /**
	   * Not paired: the caution logo is hidden but still takes space (INVISIBLE), and the retry
	   * link is removed.
	   */
	  private void deviceNotPairedUi()
	  {
        mCautionLogo.setVisibility(View.INVISIBLE);
		mUnconnectedText.setText(R.string.connect_your_pridarix);
		mOkImReady.setVisibility(View.GONE);
	  }

	  /**
	   * Not connected: the caution logo and the retry link are shown, so the user can restart
	   * setup after connecting.
	   */
	  private void deviceNotConnectedUi()
	  {
        mCautionLogo.setVisibility(View.VISIBLE);
		mUnconnectedText.setText(R.string.connect_your_pridarix_device_to_continue);
		mOkImReady.setVisibility(View.VISIBLE);
	  }	
	  
	/**
	 * When startIfNotDone returns false, the home screen is started with the silver hero theme
	 * extra. Either way this activity finishes, so back does not return to setup.
	 */
	private void launchHomeScreen() {
	    // go to home screen
		if (!TutorialActivity.startIfNotDone(this))
		{
			Intent i = new Intent(HomeFragmentActivity.class.getName());
			i.putExtra("Theme_Hero", R.style.Theme_Pridarix_Hero_Silver);
			startActivity(i);
		}
		
		finish();
	}

	/**
	 * Opens troubleshooting without finishing, so back returns to this screen.
	 */
	public void launchTroubleshootingScreens(View view) {
		Intent i = new Intent(TroubleShootActivity.class.getName());
		startActivity(i);
	}

	@Override
	public void onDeviceInfo(final PridarixDeviceInfo info) {
		// Every callback cancels the pending timeout first; null info is then ignored, which
		// leaves no timeout pending.
		mHandler.removeCallbacks(deviceInfoTimeout);
		if (info != null) {
		    if(info == null || info.status != PridarixDeviceInfo.DeviceStatus.CONNECTED) {
		    	// NOT_CONNECTED and NO_SPP do not change the screen at once; they re-arm the 5 s
		    	// timeout, which then shows whatever status is current. Example: NOT_CONNECTED
		    	// followed by CONNECTED 2 s later cancels that timeout and launches home.
		    	if( info!= null && info.status == PridarixDeviceInfo.DeviceStatus.NOT_CONNECTED ) {
					mHandler.postDelayed(deviceInfoTimeout, 5000);
		    	}
		    	else if( info!= null && info.status == PridarixDeviceInfo.DeviceStatus.NO_SPP ) {
					mHandler.postDelayed(deviceInfoTimeout, 5000);
		    	} 
		    	else {
			    	// set ui to error mode if the feed back is not ready
					runOnUiThread(new Runnable() {
						public void run() {
							switchToLayoutWithError(info);
						};
					});
		    	}
		    } else {
		    	launchHomeScreen();
		    }
		}
	}

	/**
	 * Monitors bluetooth enable/disable events
	 */
	private class BluetoothReceiver extends BroadcastReceiver {

		private boolean mRegistered = false;

		/**
		 * Synchronized together with the flag so a second register call does not register the
		 * receiver twice.
		 */
		synchronized void register() {
			if (!mRegistered) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
				registerReceiver(this, filter);
				mRegistered = true;
				JBLog.d(SetupActivity.TAG, "Receiver registered");
			}
		}

		synchronized void unregister() {
			if (mRegistered) {
				// The flag is cleared before unregisterReceiver, so even if that call throws, the
				// receiver stays marked as unregistered.
				mRegistered = false;
				unregisterReceiver(this);
				JBLog.d(SetupActivity.TAG, "Receiver unregistered");
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				Bundle extra = intent.getExtras();
				int valueType = extra.getInt(BluetoothAdapter.EXTRA_STATE);
				// Only the change to STATE_ON restarts setup; other Bluetooth states are ignored
				// here.
				if (valueType == BluetoothAdapter.STATE_ON) {
					JBLog.e(SetupActivity.TAG,
							"WelcomeActivity >>> BluetoothAdapter.STATE_ON ");
					restartConnectionSetup();
				}
			}
		}
	}
}
