/*
 * Tracks whether the device has an active network connection and refreshes that state on each
 * connectivity broadcast. refresh queries ConnectivityManager under a shared lock and stores the
 * result for isConnected. When connected, it uses the last analytics sync time to decide whether
 * to start an analytics sync thread, schedule the repeating alarm through Utils, or do nothing.
 */
package com.pridarix.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.pridarix.util.JBLog;
import com.pridarix.util.Utils;

public class ConnectionListener extends BroadcastReceiver {

    private static final String TAG = ConnectionListener.class.getSimpleName();
    private static boolean is_connected = false;
    private static Object lock = new Object();

    public static boolean isConnected() {
        synchronized (lock) {
            return is_connected;
        }
    }

    public static void refresh(Context context) {
        // launchAnalytics runs while the lock is held, so isConnected callers wait until it
        // returns.
        synchronized (lock) {

            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetInfo = connectivityManager
                    .getActiveNetworkInfo();

            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                launchAnalytics(context);
                JBLog.i("ConnectionListener", "Connected");
                is_connected = true;
            } else {
                JBLog.i("ConnectionListener", "Disconnected");
                is_connected = false;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        refresh(context);
    }

    private static void launchAnalytics(Context context) {
        // Time of the last sync, read from the default preferences; 0 means no sync has been
        // recorded yet.
        long lastServerSyncTime = PreferenceManager.
                getDefaultSharedPreferences(context).getLong("analytics_sync_time", 0);

        long currentTime = System.currentTimeMillis();
        // Elapsed time in milliseconds, since System.currentTimeMillis is used; it is compared
        // against Utils.ANALYTICS_SYNC_DELAY.
        long delay = currentTime - lastServerSyncTime;

        boolean moreThanOneDayInterval = false;
        boolean initialAppInstall = false;
        if (initialAppInstall(lastServerSyncTime)) {
            initialAppInstall = true;
        } else {
            moreThanOneDayInterval = moreThanOneDay(delay);
        }

        // A never-synced app gets no action here; a stale sync starts a new analytics thread;
        // otherwise only the repeating alarm is set.
        if (initialAppInstall) {
            JBLog.d(TAG,
                            "do nothing as PridarixService will start the Analytics sync call...");
        } else if (moreThanOneDayInterval) {
            JBLog.d(TAG,
                            "more than a day since analytics sync, do this again..");
            AnalyticsSyncManager.instance().launchNewThreadForAnalytics();
        } else {
            Utils.setRepeatingAlarm(context);
        }
    }

    private static boolean initialAppInstall(long lastServerSyncTime) {
        return lastServerSyncTime == 0;
    }

    private static boolean moreThanOneDay(long delay) {
        return delay > Utils.ANALYTICS_SYNC_DELAY;
    }

}
