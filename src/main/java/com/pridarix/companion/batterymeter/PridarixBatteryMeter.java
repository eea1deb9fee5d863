/*
 * Shows the connected headset's name, remaining talk time, battery icon and a swipeable product
 * image, switching from a warming layout to the status layout once the service proxy returns
 * device info. onResume either asks the system to turn Bluetooth on or refreshes the display, then
 * records a page-view event. updateBatteryDisplay reads the hardware version first, because
 * updateProductImage and saveShieldChoice use it as the key for the chosen image index in the
 * "shields" preferences. Horizontal swipes on the status layout flip the image and store the new
 * index under that key.
 */
package com.pridarix.companion.batterymeter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.audiowidgets.PridarixDeviceInfo;
import com.pridarix.audiowidgets.PridarixService;
import com.pridarix.awv2.PridarixServiceProxy;
import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.R;
import com.pridarix.companion.datamodel.SystemEvents;

public class PridarixBatteryMeter extends Activity  implements View.OnTouchListener
{
    private static final String TAG = PridarixBatteryMeter.class.getSimpleName();

    private View mBatteryStatusLayout;
    private View mWarmingLayout;

    /**
     * X position from the last ACTION_DOWN, compared in onTouch with the lift position to pick the
     * swipe direction.
     */
    private float downXValue;

    /**
     * Layout now visible; switchTo hides it before showing another, so it must always point at one
     * of the two layouts.
     */
    private View mCurrentLayout;

    /**
     * Hardware version read in updateBatteryDisplay and used as the preferences key for the stored
     * image index.
     */
    private String mCurrentHW;
    
    private static final int REQUEST_ENABLE_BLUETOOTH = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.battery);

        mWarmingLayout = findViewById(R.id.warmingLayout);
        mBatteryStatusLayout = findViewById(R.id.batteryStatusLayout);
        mBatteryStatusLayout.setOnTouchListener(this);
        mWarmingLayout.setVisibility(View.VISIBLE);
        // Starting on the warming layout keeps switchTo's invariant; the status layout appears
        // only after device info arrives.
        mCurrentLayout = mWarmingLayout;
    }

    private void updateBatteryDisplay()
    {
        PridarixServiceProxy jbs = new PridarixServiceProxy(this);
        PridarixDeviceInfo deviceInfo = jbs.getDeviceInfo();

        // With no device info nothing changes and the warming layout stays up.
        if( deviceInfo != null ) {

            mCurrentHW = PridarixDevice.instance().getHardwareVersion();
            
            setupShieldImages();
            updateProductImage();

            // Treated as minutes for the talk-time text: 135 gives "2:15" via 135 / 60 and 135 %
            // 60 with %02d padding.
            int talkMinutes = deviceInfo.batteryMinsOrPercent;
            
            TextView tv = (TextView)findViewById(R.id.statusText);
            int talkPercent = PridarixService.getPercentageRemaining(deviceInfo);
            
            int color;
            // The colour threshold is inclusive while the icon ladder below is exclusive, so at
            // exactly 10 percent the text is blue and the icon is battery_10.
            if( talkPercent >= 10) {
                color = Color.rgb(0,152,203);
            }
            else {
                color = Color.rgb(255,69,0);
            }
            tv.setTextColor(color);
        
            setViewText(R.id.headsetName, deviceInfo.friendlyName);
            message( String.format("%s has %d:%02d talk time remaining.\nBluetooth Address = %s\n"
                                         + "Hardware Version = %s\nFirmware Version = %s", 
                                    deviceInfo.friendlyName, talkMinutes / 60, talkMinutes % 60, 
                                    deviceInfo.address,
                                    mCurrentHW, PridarixDevice.instance().getFirmwareVersion()) );
            
            ImageView iv = (ImageView)findViewById(R.id.battery_level_icon);

            int battery_level_id = 0;

            // Each step covers a ten-point band with an exclusive lower bound: 85 and 81 pick
            // battery_90, 80 falls to battery_80, and at 0 or below the id stays 0.
            if( talkPercent > 90 ) {
                battery_level_id = R.drawable.battery_100;
            }
            else if( talkPercent > 80 ) {
                battery_level_id = R.drawable.battery_90;
            }
            else if( talkPercent > 70 ) {
                battery_level_id = R.drawable.battery_80;
            }
            else if( talkPercent > 60 ) {
                battery_level_id = R.drawable.battery_70;
            }
            else if( talkPercent > 50 ) {
                battery_level_id = R.drawable.battery_60;
            }
            else if( talkPercent > 40 ) {
                battery_level_id = R.drawable.battery_50;
            }
            else if( talkPercent > 30 ) {
                battery_level_id = R.drawable.battery_40;
            }
            else if( talkPercent > 20 ) {
                battery_level_id = R.drawable.battery_30;
            }
            else if( talkPercent > 10 ) {
                battery_level_id = R.drawable.battery_20;
            }
            else if( talkPercent > 0 ) {
                battery_level_id = R.drawable.battery_10;
            }

            iv.setImageResource( battery_level_id );
            
            switchTo(mBatteryStatusLayout);            
        }

    }

    private void setupShieldImages()
    {
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The result of the enable request is not handled here; returning from the system prompt
        // resumes this activity, so the display refreshes on that onResume if Bluetooth is then
        // on.
        if (!mBluetoothAdapter.isEnabled()) {        	  
        	  enableBluetooth(null);
        	}
        else {
            updateBatteryDisplay();        	
        }
        
        // Logged on every resume, whether or not Bluetooth was on.
        SystemEvents activity;
        activity = SystemEvents.getPageViewEvent( TAG );
        SystemEvents.builder.insert( CompanionProvider.getDatabase(), activity );

    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Takes a View so its signature fits an XML onClick handler; onResume calls it with null.
     */
    public void enableBluetooth(View view) {
  	  Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
  	  startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);		
  	}

    private void setViewText(int viewID, String value)
    {
        TextView v = (TextView)findViewById(viewID);
        v.setText(value);
    }

    private void updateProductImage()
    {
        SharedPreferences pref = getSharedPreferences("shields", MODE_PRIVATE);
        // Defaults to index 0, the first child, when no choice has been saved for this hardware
        // version.
        int whichShield = pref.getInt(mCurrentHW, 0);
                
        ViewFlipper vf = (ViewFlipper) findViewById(R.id.shield_images);
        vf.setDisplayedChild(whichShield);
        switchTo(mBatteryStatusLayout);        
    }

    private void switchTo(View layout)
    {
        // Skips the swap when the target is already current, so repeated calls leave visibility
        // unchanged.
        if( mCurrentLayout != layout ) {
            mCurrentLayout.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            mCurrentLayout = layout;
        }
    }

    private void message(String text)
    {
        TextView view = (TextView)findViewById(R.id.statusText);
        view.setText(text);
    }

    private void saveShieldChoice(int choice)
    {
        SharedPreferences preferences = getSharedPreferences("shields", 
                                         MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(mCurrentHW, choice);        
        // commit writes synchronously, so the choice is stored before the next swipe is handled.
        editor.commit();
    }

	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		float currentX;

		// Returning true for every action, including ACTION_DOWN, keeps the view receiving the
		// rest of the gesture, so ACTION_UP reaches this method.
		switch (event.getAction()) {
		// Get the X value when the user touches on the screen
		case MotionEvent.ACTION_DOWN:
			downXValue = event.getX();
			break;

		case MotionEvent.ACTION_CANCEL:
		// A cancelled gesture is handled like a lift and can still flip the image; equal down and
		// up X values flip nothing.
		case MotionEvent.ACTION_UP: {
			currentX = event.getX();

			// If the user moved the finger left/right
			if (downXValue < currentX) {

				// A rightward swipe moves to the previous image with the right-push animations,
				// then saves the resulting index.
				ViewFlipper vf = (ViewFlipper) findViewById(R.id.shield_images);
				vf.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_right_in));
				vf.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_right_out));
				vf.showPrevious();
				saveShieldChoice(vf.getDisplayedChild());
			}

			if (downXValue > currentX) {

				// A leftward swipe shows the next image with the left-push animations and saves
				// that index.
				ViewFlipper vf = (ViewFlipper) findViewById(R.id.shield_images);
				vf.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_left_in));
				vf.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_left_out));
				vf.showNext();
				saveShieldChoice(vf.getDisplayedChild());
			}
			break;
		}
		default:
			break;
		}
		return true;
	}

}
