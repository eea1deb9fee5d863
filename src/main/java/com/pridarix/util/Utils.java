/*
 * Static helpers for app settings and device bookkeeping. They keep an autostart flag and user ids
 * in the default shared preferences, set a daily repeating alarm aimed at a service, and hash
 * phone identifiers into a device UUID. They also rename a device row inside a database
 * transaction and dim views shown as disabled.
 */
package com.pridarix.util;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.pridarix.audiowidgets.PridarixService;
import com.pridarix.companion.CompanionApplication;
import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.datamodel.Device;

import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class Utils {

	public static final String AUTO_START_COMPANION = "auto_start_companion";
	/**
	 * These codes store an explicit choice; an absent key reads as -1 and falls back to the SDK
	 * check.
	 */
	private static final int AUTO_START_ENABLED = 1;
	private static final int AUTO_START_DISABLED = 2;

	private static final String USER_XID = "user_xid";

	public static final String START_ALARM = "START_ALARM";

	/**
	 * One day, or 86,400,000 ms; used both as the first delay and as the repeat interval.
	 */
	public static final long ANALYTICS_SYNC_DELAY = TimeUnit.DAYS.toMillis(1);
	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * Returns whether or not this app is allowed to 
	 * start automatically, by default its based on 
	 * SDK version.
	 */
	public static boolean canAutoStart(Context c) {
		// By default only allowed above Froyo
		boolean result = true;
		int autostart = PreferenceManager.getDefaultSharedPreferences(c).getInt(AUTO_START_COMPANION, -1);
		if (autostart == -1) {
			// With no stored choice, only API levels above 8 (Froyo) allow autostart: API 8 gives
			// false, API 9 gives true.
			result = Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO;;
		}
		else {
			result = (autostart == AUTO_START_ENABLED);
		}
		return result;
	}

	/**
	 * Overrides default autostart settings based on SDK
	 */
	public static void setAutoStart(Context c, boolean enable) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = sp.edit();
		if(enable)
			editor.putInt(AUTO_START_COMPANION, AUTO_START_ENABLED);
		else
			editor.putInt(AUTO_START_COMPANION, AUTO_START_DISABLED);
		editor.commit();
	}

	public static void setUserXid(String xid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CompanionApplication.getApp().getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(USER_XID, xid);
		editor.commit();
	}

	public static String getUserXid() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CompanionApplication.getApp().getApplicationContext());		
		// Returns null until setUserXid has stored a value.
		return sp.getString(USER_XID, null);
	}

	public static String getSessionUid() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CompanionApplication.getApp().getApplicationContext());		
		// Reads the session_uid key, returning null if nothing is stored under it.
		return sp.getString("session_uid", null);
	}

	public static void setRepeatingAlarm(Context context) {
		// Set the alarm here.
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Set the alarm to start one sync interval from now.
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(System.currentTimeMillis() + ANALYTICS_SYNC_DELAY);

		Intent i = new Intent(PridarixService.class.getName());
		i.putExtra(START_ALARM, START_ALARM);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		JBLog.d(TAG, "Analytics sync alarm being set with interval as " + ANALYTICS_SYNC_DELAY / 1000L + " seconds.");

		// Cancelling the matching PendingIntent first means repeated calls keep a single alarm.
		// FLAG_UPDATE_CURRENT with request code 0 reuses that intent with the current extras.
		alarmManager.cancel(pendingIntent);
		// RTC_WAKEUP fires at wall-clock time and wakes the device; the first run is one day from
		// now, then daily.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), ANALYTICS_SYNC_DELAY, pendingIntent);
	}
	
	public static String getDeviceUuid() {
		// Builds a UUID from the device id, SIM serial and Android ID
		Application app = CompanionApplication.getApp();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE); 
		 
		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null id into the string "null", so absent identifiers
		// still hash without a NullPointerException.
		tmDevice = "" + tm.getDeviceId(); 
		tmSerial = "" + tm.getSimSerialNumber(); 

		androidId = "" + Settings.Secure.getString(app.getContentResolver(), 
		                      Settings.Secure.ANDROID_ID); 

		// The Android ID hash forms the high 64 bits. The low 64 bits are the device id hash
		// shifted left 32 and ORed with the SIM serial hash. String.hashCode is deterministic, so
		// the same identifiers give the same UUID.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}

	public static void saveFriendlyNameToDeviceTable(String bt_address, String name) {
		SQLiteDatabase db = CompanionProvider.getDatabase();
        db.beginTransaction();
        try {
            Device device = Device.query(bt_address);
            // If no row has this address, the transaction ends without being marked successful and
            // nothing is written.
            if (device != null) {
                device.name = name;
                device.bt_address = bt_address;
                
                if (Device.builder.updateWhereEquals(db, device, "bt_address")) {
                    JBLog.e(TAG, "device name updated in the device table");
                } else {
                    JBLog.e(TAG, "update failed on device table with new name");
                }
                
                db.setTransactionSuccessful();
            }
        } catch (SQLiteException e) {
            JBLog.e(TAG, "error updating device table with new name: " + Log.getStackTraceString(e));
            // The return still runs the finally block, so endTransaction is called on every path.
            return;
        } finally {
            db.endTransaction();
        }	
	}
	
	/**
	 * Dims the view to 50% alpha when disabled
	 */
	public static void setDisabled(View view, boolean disabled) {
		// setAlpha exists from Honeycomb (API 11); older versions fake the alpha with an
		// animation.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			view.setAlpha(disabled ? 0.5f : 1.0f);
		else
			setDisabledOld(view, disabled);
	}
	
	public static void setDisabledOld(View view, boolean disabled) {
	    float alpha = disabled ? 0.5f : 1.0f;
	    AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
	    animation.setDuration(0);
	    // The start and end values are equal, so a zero-length animation with fillAfter holds the
	    // view at the given alpha after it ends.
	    animation.setFillAfter(true);
	    view.startAnimation(animation);
	}
}
