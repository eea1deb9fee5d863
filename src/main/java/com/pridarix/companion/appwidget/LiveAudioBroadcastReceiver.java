/*
 * Handles the widget's tap broadcasts and the device's live audio toggle broadcast; the service
 * registers an instance for all five actions. Toggle taps run toggleLiveAudio on a worker thread,
 * guarded by the static switching flag. The toggle broadcast redraws every widget and clears that
 * flag. The launch and message actions open activities.
 */
package com.pridarix.companion.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.pridarix.audiowidgets.PridarixService;
import com.pridarix.companion.LiveAudioMessageActivity;
import com.pridarix.util.JBLog;

public class LiveAudioBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = LiveAudioBroadcastReceiver.class.getSimpleName();

    public static final String TOGGLE_LIVEAUDIO_ACTION = "com.pridarix.companion.appwidget.toggleliveaudioaction";
    public static final String LAUNCH_COMPANION_ACTION = "com.pridarix.companion.appwidget.launchcompanionaction";
    public static final String SHOW_TOAST_NO_LIVEAUDIO = "com.pridarix.companion.appwidget.showtoastnoliveaudio";
    public static final String LAUNCH_MYTALK_LIVEAUDIO = "com.pridarix.companion.appwidget.launchmytalkliveaudio";
    /**
     * Set before a toggle starts and cleared either on failure or after the next
     * LIVEAUDIO_TOGGLE_INTENT has redrawn the widgets, so taps in between are ignored. Being
     * static, it is shared by all receiver instances.
     */
    private static boolean switching = false;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        JBLog.d(TAG, "onReceive intent=" + intent);
        final String action = intent.getAction();
        if(action.equals(PridarixService.LIVEAUDIO_TOGGLE_INTENT))
        {
            // Redrawing queries the device and writes to the database, so it runs on a worker
            // thread; the finally block clears switching even when a redraw throws.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final AppWidgetManager gm = AppWidgetManager.getInstance(context);
                        final int[] ids = gm.getAppWidgetIds(new ComponentName(context, LiveAudioAppWidgetProvider.class));
                        final int N = ids.length;
                        for(int i = 0; i < N; i++) {
                            LiveAudioAppWidgetProvider.updateAppWidget(context, gm, ids[i]);
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        switching = false;
                    }
                }
            }).start();
        }
        else if(action.equals(TOGGLE_LIVEAUDIO_ACTION)) {
            // During a call the toggle is refused with a toast, and switching is left unchanged.
            if(PridarixService.isPridarixDeviceInCall()) {
                // show a toast indicating that setting cannot be changed while on call
                String msg = "LiveAudio\u2122 Setting cannot be changed while on a call."; // Appending the unicode characters for returning the trademark string.
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
            else if (!switching){
                switching = true;
                final Handler handler = new Handler(context.getMainLooper());
                // After a successful toggle, switching stays set until the device's toggle
                // broadcast arrives. On failure it is cleared here, and the toast is posted to the
                // main looper because the worker thread has no Looper.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(!LiveAudioAppWidgetProvider.toggleLiveAudio()) {
                            switching = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String msg = "Failed to toggle LiveAudio\u2122."; // Appending the unicode characters for returning the trademark string.
                                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        }
        else if(action.equals(LAUNCH_COMPANION_ACTION)) {
            final Intent open = new Intent(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is required to start an activity from a receiver's context.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            open.setClassName("com.pridarix.companion", "com.pridarix.companion.SignInSignUpActivity");
            context.startActivity(open);
        }
        else if (action.equals(LAUNCH_MYTALK_LIVEAUDIO)) {
            LiveAudioMessageActivity.startActivityWithUpdateFirmwareMsg(context, true);
        }
        else if (action.equals(SHOW_TOAST_NO_LIVEAUDIO)) {
            LiveAudioMessageActivity.startActivityWithGetJamboxMsg(context, true);
        }
    }
}
