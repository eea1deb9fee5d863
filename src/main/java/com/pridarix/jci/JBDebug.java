/*
 * Writes debug messages to the Android log only while the global ENABLED flag is true.
 */
package com.pridarix.jci;

import android.util.Log;

public final class JBDebug {
	
	public static boolean ENABLED=false;
	
	private static final String TAG=JBDebug.class.getSimpleName();
	
	public static void print(String msg) {
		if(ENABLED) {
			Log.d(TAG, msg);
		}
	}

}
