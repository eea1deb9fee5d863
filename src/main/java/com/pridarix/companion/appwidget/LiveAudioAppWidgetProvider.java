/*
 * Drives the Live Audio home-screen widget. The provider starts LiveAudioReceiverService while
 * widgets exist and stops it when the last one is removed. updateAppWidget reads the device state
 * from the PridarixService and PridarixDevice singletons and picks both the image and the
 * broadcast a tap sends. The image choice is kept in default shared preferences, so the widget
 * still shows the last known state when no device state is available.
 */
package com.pridarix.companion.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.audiowidgets.PridarixService;
import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.R;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.util.JBLog;

import junit.framework.Assert;

public class LiveAudioAppWidgetProvider extends AppWidgetProvider
{
    private static final String TAG = LiveAudioAppWidgetProvider.class.getSimpleName();
    
    /**
     * Keys in default shared preferences that updateJambox writes only when a device state is
     * known; the first holds the isJamberry result, the second whether live audio was on.
     */
    private static final String PREF_LAST_CONNECTED_SPEAKER_DEVICE = "liveaudio_last_connected_speaker";
    private static final String PREF_LAST_CONNECTED_SPEAKER_STATE = "liveaudio_last_connected_speaker_state";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        JBLog.d(TAG, "onReceive intent=" + intent);
        final String action = intent.getAction();
        // A deletion is forwarded as a one-element id array only when the extras carry a valid id;
        // all other actions go to the superclass, which calls onUpdate, onEnabled or onDisabled.
        if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[]{widgetId});
            }
        }
        else {
            super.onReceive(context, intent);
        }
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        JBLog.d(TAG, "onUpdate");
        // Starting the service on each update keeps its receiver and device listener in place, so
        // taps and device changes keep reaching the widgets.
        context.startService(new Intent(context, LiveAudioReceiverService.class));
        final int N = appWidgetIds.length;
        for(int i = 0; i < N; i++ ) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        JBLog.d(TAG, "onDeleted");
    }

    @Override
    public void onEnabled(Context context)
    {
        context.startService(new Intent(context, LiveAudioReceiverService.class));
    }

    @Override
    public void onDisabled(Context context)
    {
        JBLog.d(TAG, "onDisabled");
        context.stopService(new Intent(context, LiveAudioReceiverService.class));
    }
    
    /**
     * Every branch assigns intent, so the tap action matches why the widget looks as it does:
     * launch the app when the service is not running or no device is connected, open a message
     * when the feature is missing, toggle otherwise. In the first three cases onoff stays null,
     * which makes updateJambox fall back to the saved state.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        JBLog.d(TAG, "updateAppWidget appWidgetId=" + appWidgetId);
        Intent intent = null;
        Boolean onoff = null;
        if(!PridarixService.isRunning) {
            JBLog.d(TAG, "Service not running");
            intent = new Intent(LiveAudioBroadcastReceiver.LAUNCH_COMPANION_ACTION);
        }
        else {
            if(!PridarixDevice.instance().isConnected()) {
                JBLog.d(TAG, "Device not connected");
                intent = new Intent(LiveAudioBroadcastReceiver.LAUNCH_COMPANION_ACTION);

            }
            else if(!PridarixDevice.instance().hasLiveAudioFeature()) {
                // Without the feature, a device reporting isSpeaker gets the firmware-update
                // message and any other device gets the get-Jambox message.
                if(!PridarixDevice.instance().isSpeaker()){
                    intent = new Intent(LiveAudioBroadcastReceiver.SHOW_TOAST_NO_LIVEAUDIO);
                } else {
                    intent = new Intent(LiveAudioBroadcastReceiver.LAUNCH_MYTALK_LIVEAUDIO);
                }
            }
            else {
                if(PridarixDevice.instance().isLiveAudioEnabled()) {
                    JBLog.d(TAG, "Live Audio is ON");
                    intent = new Intent(LiveAudioBroadcastReceiver.TOGGLE_LIVEAUDIO_ACTION);
                    onoff = new Boolean(true);
                    // An event row is inserted on every redraw in this state, including redraws
                    // triggered by device info from the service.
                    SystemEvents onEvent = SystemEvents.getLiveAudioWidgetToggleEvent(true);
                    SystemEvents.builder.insert(CompanionProvider.getDatabase(), onEvent);
                }
                else {
                    JBLog.d(TAG, "Live Audio is OFF");
                    intent = new Intent(LiveAudioBroadcastReceiver.TOGGLE_LIVEAUDIO_ACTION);
                    onoff = new Boolean(false);
                    SystemEvents offEvent = SystemEvents.getLiveAudioWidgetToggleEvent(false);
                    SystemEvents.builder.insert(CompanionProvider.getDatabase(), offEvent);
                }
                    
            }
        }
        
        final RemoteViews update = updateJambox(context, onoff);
        // The request code and flags are both 0, and each case uses a different action, so each
        // case gets its own pending broadcast.
        final PendingIntent pending = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, 0);
        update.setOnClickPendingIntent(R.id.liveaudio_widget_root, pending);
        appWidgetManager.updateAppWidget(appWidgetId, update);
    }
    
    /**
     * With onoff null, one of four device_off images is picked from the saved values; the defaults
     * of true and false give widget_big_la_off_device_off before anything is saved. With a known
     * state, a device_on image is picked from isJamberry and onoff, and both values are saved. For
     * example, a Jamberry with live audio on draws widget_big_la_on_device_on and, after a
     * disconnect, widget_big_la_on_device_off.
     */
    private static RemoteViews updateJambox(Context context, Boolean onoff)
    {
        RemoteViews update = new RemoteViews(context.getPackageName(), R.layout.widget_liveaudio); 
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean lastSpeaker = prefs.getBoolean(PREF_LAST_CONNECTED_SPEAKER_DEVICE, true);
        final boolean lastOnOff = prefs.getBoolean(PREF_LAST_CONNECTED_SPEAKER_STATE, false);
        int widgetImage;
        if(onoff == null) {
            if(lastSpeaker) {
                if(lastOnOff)
                    widgetImage = R.drawable.widget_big_la_on_device_off;
                else
                    widgetImage = R.drawable.widget_big_la_off_device_off;
            }
            else {
                if(lastOnOff)
                    widgetImage = R.drawable.widget_la_on_device_off;
                else
                    widgetImage = R.drawable.widget_la_off_device_off;
            }
            
        }
        else {
            if(PridarixDevice.instance().isJamberry()) {
                if(onoff.booleanValue()) { 
                    widgetImage = R.drawable.widget_big_la_on_device_on;
                }
                else { 
                    widgetImage = R.drawable.widget_big_la_off_device_on;
                }
            }
            else {
                if(onoff.booleanValue()) { 
                    widgetImage = R.drawable.widget_la_on_device_on;
                }
                else { 
                    widgetImage = R.drawable.widget_la_off_device_on;
                }
            }
            
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_LAST_CONNECTED_SPEAKER_DEVICE, PridarixDevice.instance().isJamberry());
            editor.putBoolean(PREF_LAST_CONNECTED_SPEAKER_STATE, onoff.booleanValue());
            // commit applies the values synchronously, so the next redraw reads them.
            editor.commit();
        }
        update.setImageViewResource(R.id.liveaudio_widget_image_state, widgetImage);
        return update;
    }
    
    public static boolean toggleLiveAudio()
    {
        JBLog.d(TAG, "toggleLiveAudio");
        // The junit assertion throws AssertionFailedError unless the device is both a speaker and
        // has the feature. Otherwise the device's toggle result is returned, and the receiver
        // treats false as failure.
        Assert.assertTrue(PridarixDevice.instance().isSpeaker() && PridarixDevice.instance().hasLiveAudioFeature());
        return PridarixDevice.instance().toggleLiveAudio();
    }
}
