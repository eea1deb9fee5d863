/*
 * Keeps the widgets current while it runs. onCreate registers a LiveAudioBroadcastReceiver on the
 * application context for the widget's actions and the device toggle intent. onStart subscribes to
 * device updates, and each device info callback redraws every widget. onDestroy undoes both
 * registrations, and onBind returning null makes this a started service only.
 */
package com.pridarix.companion.appwidget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.audiowidgets.PridarixDeviceInfo;
import com.pridarix.audiowidgets.PridarixService;
import com.pridarix.util.JBLog;

public class LiveAudioReceiverService extends Service implements PridarixDevice.PridarixDeviceListener
{
    private static final String TAG = LiveAudioReceiverService.class.getSimpleName(); 
    
    private LiveAudioBroadcastReceiver receiver;
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        JBLog.d(TAG, "onCreate");
        super.onCreate();
        final IntentFilter filter = new IntentFilter();
        receiver = new LiveAudioBroadcastReceiver();
        filter.addAction(PridarixService.LIVEAUDIO_TOGGLE_INTENT);
        filter.addAction(LiveAudioBroadcastReceiver.TOGGLE_LIVEAUDIO_ACTION);
        filter.addAction(LiveAudioBroadcastReceiver.LAUNCH_COMPANION_ACTION);
        filter.addAction(LiveAudioBroadcastReceiver.SHOW_TOAST_NO_LIVEAUDIO);
        filter.addAction(LiveAudioBroadcastReceiver.LAUNCH_MYTALK_LIVEAUDIO);
        // The same receiver instance is kept in the field so that onDestroy can unregister exactly
        // this registration.
        getApplicationContext().registerReceiver(receiver, filter);
    }
    
    @Override
    public void onStart(Intent intent, int startId)
    {
        JBLog.d(TAG, "onStart");
        super.onStart(intent, startId);
        // onStart runs for each start request, and the provider starts the service on every
        // update, so this call can repeat for the same listener.
        PridarixDevice.instance().addDeviceListener(this);
    }

    @Override
    public void onDestroy()
    {
        JBLog.d(TAG, "onDestroy");
        // The null check and reset keep unregisterReceiver from running twice for one
        // registration.
        if(receiver != null) {
            getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
        PridarixDevice.instance().removeDeviceListener(this);
        super.onDestroy();
    }

    @Override
    public void onDeviceInfo(PridarixDeviceInfo di)
    {
        // Redraws every widget from the current device state; an exception is printed and skips
        // the remaining widgets.
        try {
            final AppWidgetManager gm = AppWidgetManager.getInstance(this);
            final int[] ids = gm.getAppWidgetIds(new ComponentName(this, LiveAudioAppWidgetProvider.class));
            final int N = ids.length;
            for(int i = 0; i < N; i++) {
                LiveAudioAppWidgetProvider.updateAppWidget(this, gm, ids[i]);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
