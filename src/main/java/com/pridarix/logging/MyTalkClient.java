package com.pridarix.logging;

import android.content.Context;
import android.content.pm.PackageManager;

import com.pridarix.util.JBLog;

/**
 * Client of the MyTalk server. It knows the app's version.
 */
public class MyTalkClient {
    private static final String TAG = MyTalkClient.class.getSimpleName();

    private static MyTalkClient _instance = null;

    /**
     * The app's version name, null if the package cannot be read.
     */
    public String versionName;

    private MyTalkClient(Context context) {
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            JBLog.e(TAG, "NameNotFoundException: " + e.getMessage());
        }
    }

    public static synchronized MyTalkClient getInstance(Context context) {
        if (_instance == null) {
            _instance = new MyTalkClient(context.getApplicationContext());
        }
        return _instance;
    }
}
