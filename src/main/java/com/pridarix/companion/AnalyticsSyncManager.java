/*
 * A singleton that, when asked, waits 60 seconds on its own background thread and then syncs
 * analytics. If a supported device is connected, it first stores that device's logs as system
 * events, then sends the system events and records the sync time. A partial wake lock is taken
 * before the delayed post and released in the runnable's finally block, which also reschedules the
 * repeating alarm. init must run before instance(), and release stops the thread and drops the
 * instance.
 */
package com.pridarix.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.companion.api.SystemEventRequest;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.jci.JciDevice;
import com.pridarix.util.JBLog;
import com.pridarix.util.Utils;

/**
 * Singleton which manages the sync of analytics information
 */
public class AnalyticsSyncManager {

	/**
	 * Set by init and cleared by release.
	 */
	private static AnalyticsSyncManager _instance;
	private static final String TAG =AnalyticsSyncManager.class.getSimpleName();
	private HandlerThread databaseSyncHandler = new HandlerThread("database_sync_service");
	
	/**
	 * The lock is reference counted, so each acquire needs its own release. acquireWakeLock only
	 * acquires when the lock is not held.
	 */
	private volatile PowerManager.WakeLock wakeLock=null;
	private Handler handler;
	private Context context;
	
	private AnalyticsSyncManager(Context ctx)
	{
	    PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
	    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
	    wakeLock.setReferenceCounted(true);	    
	    // The thread has to be started first, because HandlerThread.getLooper() returns null for a
	    // thread that is not alive.
	    databaseSyncHandler.start();		    
	    handler = new Handler(databaseSyncHandler.getLooper());
	    context = ctx;
	}
	
	public static void init(Context context)
	{
		JBLog.d(TAG, "AnalyticsSynchManager initialized");
		// Later calls keep the first instance and its context.
		if (_instance==null)
			_instance = new AnalyticsSyncManager(context);			
	}
	
	public static void release()
	{
		if (_instance != null) {
			// Quitting the looper drops any sync still waiting out its delay, so the lock is
			// released here instead of by the runnable.
			_instance.databaseSyncHandler.quit();
			_instance.releaseWakeLock();
		}
		_instance = null;
	}
	
	/**
	 * Throws if init was never called or release has run since.
	 */
	public static AnalyticsSyncManager instance() throws RuntimeException {
		if (_instance==null)
			throw new RuntimeException("AnalyticsSyncManager not initialized");
		return _instance;
	}
	
    public void launchNewThreadForAnalytics() {
		JBLog.d(TAG, "Analytics sync server call starting after a delay of 60 secs");
		acquireWakeLock();
		// 60000 ms is 60 seconds. The work then runs on the handler thread, not on the caller's
		// thread.
		handler.postDelayed(syncLocalDatabase, 60000);
    }

    /*
     * Acquires a CPU wakelock if it has not already been acquired.
     */
    private synchronized void acquireWakeLock() {
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
            JBLog.d(TAG, "Analytics sync wakelock acquired");
        }
    }

    /*
     * Releases the wakelock, if it is currently held.
     */
    private synchronized void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
            JBLog.d(TAG, "Analytics sync wakelock released");
        }
    }

    private Runnable syncLocalDatabase = new Runnable() {        
        @Override
        public void run() 
        {
            try {
            	// The early returns still pass through the finally block, so the alarm is reset
            	// and the lock released.
            	if (!ConnectionListener.isConnected()) {
            		JBLog.e(TAG, "Cannot sync analytics data while disconnected");
            		return;
            	}

            	String user_xid = Utils.getUserXid();
                if (user_xid == null || Utils.getSessionUid() == null || user_xid.length() == 0) {
                    JBLog.e(TAG, "Cannot sync analytics data while logged out");
                    return;
                }
            	SystemEvents mBerryDeviceFailureLog;
            	SystemEvents mBerryDeviceLog;
            	
            	PridarixDevice device = PridarixDevice.instance();
                // Device logs are collected only for a connected device that is not legacy. Only
                // the Miniberry and Watson models add entries, each one failure log and one
                // general log.
                if (device.isConnected() && !device.isLegacy()) {
                    JciDevice.DeviceInfoAndLogs deviceInfoLogs = device.getDeviceInfoAndLogs();
                    if(deviceInfoLogs != null) {
                        if(device.isMiniberry()) {
                            mBerryDeviceFailureLog = SystemEvents.mBerryDeviceFailureLogs(deviceInfoLogs);
                            SystemEvents.builder.insert(CompanionProvider.getDatabase(), mBerryDeviceFailureLog);
                            mBerryDeviceLog = SystemEvents.mBerryDeviceLogs(deviceInfoLogs);
                            SystemEvents.builder.insert(CompanionProvider.getDatabase(), mBerryDeviceLog);
                        }
                        else if(device.isWatson()){
                            mBerryDeviceFailureLog = SystemEvents.watsonDeviceFailureLogs(deviceInfoLogs);
                            SystemEvents.builder.insert(CompanionProvider.getDatabase(), mBerryDeviceFailureLog);
                            mBerryDeviceLog = SystemEvents.watsonDeviceLogs(deviceInfoLogs);
                            SystemEvents.builder.insert(CompanionProvider.getDatabase(), mBerryDeviceLog);
                        }
                    }
                }
                
                SystemEventRequest.syncSystemEvents(context, 0);
                
                SharedPreferences sp;
                sp = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sp.edit();
                // Milliseconds since the epoch, stored only when no exception occurred before this
                // point.
                editor.putLong("analytics_sync_time", System.currentTimeMillis());
                editor.commit();
            } catch (Exception e) {
				// Any failure is logged and not rethrown; the finally block still runs.
				JBLog.e(TAG, "Analytics sync server call failure: " + e);
            } finally {
                Utils.setRepeatingAlarm(context);
                releaseWakeLock();
    			JBLog.d(TAG, "Analytics sync server call done");
            }
        }
    };    
}
