/*
 * Loads the button-control preferences from XML, sets a custom layout and, when a device is
 * connected, picks a picture of its buttons by model. ICON and ICONHD share one image, and EAMES
 * and Miniberry share another. Other models keep the image from the layout. listInstalledApps logs
 * every installed package with its launch intent.
 */
package com.pridarix.companion;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.ImageView;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.util.JBLog;

import java.util.List;

/**
 * This is a simple activity which sets up the preference view to look the way we want.
 */
public class ButtonControlActivity extends PreferenceActivity {
    private static final String TAG = ButtonControlActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.button_control);
        setContentView(R.layout.button_control);
        // The checks run in order and the first matching model wins.
        if(PridarixDevice.instance().isConnected())
        {

            ImageView iv = (ImageView)findViewById(R.id.btnControlIcon);
            if(PridarixDevice.instance().isICON()){
                iv.setImageResource(R.drawable.buttoncontrol_icon);
            }
            else if(PridarixDevice.instance().isICONHD()){
                iv.setImageResource(R.drawable.buttoncontrol_icon);
            }
            else if(PridarixDevice.instance().isERA()){
                iv.setImageResource(R.drawable.buttoncontrol_era);
            }
            else if(PridarixDevice.instance().isEAMES()){
                iv.setImageResource(R.drawable.buttoncontrol_jambox);
            }
            else if(PridarixDevice.instance().isJamberry()){
                iv.setImageResource(R.drawable.buttoncontrol_bigjambox);
            }
            else if(PridarixDevice.instance().isMiniberry()){
                iv.setImageResource(R.drawable.buttoncontrol_jambox);
            }
        }
    }
    private void listInstalledApps(){
        PackageManager pm = this.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
 
        for (ApplicationInfo packageInfo : packages) {
            JBLog.d(TAG, "Installed package :" + packageInfo.packageName);
            // getLaunchIntentForPackage returns null for a package with no launcher activity, and
            // that null is logged as "null".
            JBLog.d(TAG, "Launch Activity :"
                    + pm.getLaunchIntentForPackage(packageInfo.packageName));
        }
        
    }
}
