/*
 * Decides where the app goes at launch based on whether the device is connected. On resume it logs
 * a page view and sets a 45 second timeout. A device that is already connected moves on at once.
 * Otherwise a service connection starts on a background thread, and setup opens right away if
 * Bluetooth is off; if not, the activity waits for device-info callbacks. Every path finishes this
 * activity after starting the next screen.
 */
package com.pridarix.companion;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.audiowidgets.PridarixDeviceInfo;
import com.pridarix.awv2.PridarixServiceProxy;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.companion.framework.JCActivity;
import com.pridarix.util.Fonts;

public class WelcomeActivity extends JCActivity implements PridarixDevice.PridarixDeviceListener
{
    private static final String TAG = WelcomeActivity.class.getSimpleName();
    /**
     * A new handler is made in each onResume; onPause removes the pending timeout from it.
     */
    private Handler mHandler;

    @Override 
    public void onCreate(Bundle savedInstanceState) 
    {
    	setTheme(R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome);
                
        View root = findViewById(android.R.id.content).getRootView();
        Fonts.setTypeface(root, Fonts.tfGothamBook);
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        SystemEvents pageView = SystemEvents.getPageViewEvent(TAG);
        SystemEvents.builder.insert(CompanionProvider.getDatabase(),pageView);
        
        mHandler = new Handler();
        // Fallback if no connected status arrives within 45 seconds; onPause removes it, including
        // when goSetup finishes the activity.
        mHandler.postDelayed(deviceInfoTimeout, 45000);
        
        PridarixDeviceInfo devInfo = PridarixDevice.instance().getDeviceInfo();

        // status 0 means the device is connected
        if((devInfo != null) && (devInfo.status == PridarixDeviceInfo.DeviceStatus.CONNECTED)) 
        { 
        	showConnectedLayout();
        }
        else
        {
        	new Thread(new Runnable()
        	{
        		public void run()
        		{
        			// The service proxy connects off the main thread.
        			PridarixServiceProxy serviceProxy = new PridarixServiceProxy(WelcomeActivity.this);
        			serviceProxy.connect();        			
        		}
        	}).start();

        	BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

        	if (!bluetooth.isEnabled()) 
        	{
        		goSetup();

        	} 	
        	else 
        	{
        		// Waits for onDeviceInfo; onPause removes the listener again.
        		PridarixDevice.instance().addDeviceListener(this);
        	}
        
        }
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        mHandler.removeCallbacks(deviceInfoTimeout);
        PridarixDevice.instance().removeDeviceListener(this);        
    }
    
    private Runnable deviceInfoTimeout = new Runnable() 
    {
        @Override
        public void run() 
        {        		
        	PridarixDeviceInfo devInfo = PridarixDevice.instance().getDeviceInfo();
        	// Checks the device again at timeout; any status other than connected sends the user
        	// to setup.
        	if ((devInfo != null) && (devInfo.status == PridarixDeviceInfo.DeviceStatus.CONNECTED))
                showConnectedLayout();
            else
                showNotConnectedLayout();
        }
    };

    private void showConnectedLayout() 
    {
        // check if we should run the tutorial or send them to the call screen
        if (! TutorialActivity.startIfNotDone(this)) 
        {
            Intent intent = new Intent(this, HomeFragmentActivity.class);
            startActivity(intent);
        }
        finish();
    }    
    
    private void showNotConnectedLayout() 
    {
    	goSetup();
    }
    
    private void goSetup()
    {
        Intent intent = new Intent(SetupActivity.class.getName());
        startActivity(intent);
        finish();    	
    }
    
	@Override
    public void onDeviceInfo(PridarixDeviceInfo data) 
    {
        // Do not need it any more
        mHandler.removeCallbacks(deviceInfoTimeout);

    	// A report that is not connected re-arms a shorter 5 second timeout, so a later connected
    	// report can still route onward; if none comes, the timeout sends the user to setup.
    	if ((data != null) && (data.status == PridarixDeviceInfo.DeviceStatus.CONNECTED)) 
            showConnectedLayout();
        else
            mHandler.postDelayed(deviceInfoTimeout, 5000);
    }
}
