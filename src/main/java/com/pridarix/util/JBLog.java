/*
 * Thin wrappers over android.util.Log at five levels, each offered in three forms: plain, with
 * String.format arguments, and with a Throwable.
 */
package com.pridarix.util;

import android.util.Log;

/**
 * All output goes under the single PRIDARIX_TAG, and the caller's tag becomes a message prefix. For
 * example, d("Track", "x") logs "Track >>> x".
 */
public class JBLog {
	public static final String PRIDARIX_TAG = "Pridarix"; 
	
	private static final String seperator = " >>> "; 
	
	public static void d(String tag, String msg) {
		Log.d(PRIDARIX_TAG, tag + seperator + msg);
	}
	
	/**
	 * msg is a format pattern here, so a literal percent sign must be written as %%. A pattern
	 * that doesn't match args throws IllegalFormatException.
	 */
	public static void d(String tag, String msg, Object... args) {
		Log.d(PRIDARIX_TAG, tag + seperator + String.format(msg, args));
	}
	
	/**
	 * A lone Throwable argument picks this overload rather than the varargs one, because Java
	 * prefers a fixed-arity match, so the stack trace reaches Log.
	 */
	public static void d(String tag, String msg, Throwable tr) {
		Log.d(PRIDARIX_TAG, tag + seperator + msg, tr);
	}
	
	public static void w(String tag, String msg) {
		Log.w(PRIDARIX_TAG, tag + seperator + msg);
	}

	public static void w(String tag, String msg, Object... args) {
		Log.w(PRIDARIX_TAG, tag + seperator + String.format(msg, args));
	}
	
	public static void w(String tag, String msg, Throwable tr) {
		Log.w(PRIDARIX_TAG, tag + seperator + msg, tr);
	}
	
    /**
     * Unlike the other methods, this one passes the tag as the whole message, with no separator.
     */
    public static void w(String tag, Throwable tr) {
		Log.w(PRIDARIX_TAG, tag, tr);
    }
	
	public static void i(String tag, String msg) {
		Log.i(PRIDARIX_TAG, tag + seperator + msg);
	}
	
	public static void i(String tag, String msg, Object... args) {
		Log.i(PRIDARIX_TAG, tag + seperator + String.format(msg, args));
	}
	
	public static void i(String tag, String msg, Throwable tr) {
		Log.i(PRIDARIX_TAG, tag + seperator + msg, tr);
	}
	
	public static void e(String tag, String msg) {
		Log.e(PRIDARIX_TAG, tag + seperator + msg);
	}
	
	public static void e(String tag, String msg, Object... args) {
		Log.e(PRIDARIX_TAG, tag + seperator + String.format(msg, args));
	}
	
	public static void e(String tag, String msg, Throwable tr) {
		Log.e(PRIDARIX_TAG, tag + seperator + msg, tr);
	}
	
	public static void v(String tag, String msg) {
		Log.v(PRIDARIX_TAG, tag + seperator + msg);
	}
	
	public static void v(String tag, String msg, Object... args) {
		Log.v(PRIDARIX_TAG, tag + seperator + String.format(msg, args));
	}
	
	public static void v(String tag, String msg, Throwable tr) {
		Log.v(PRIDARIX_TAG, tag + seperator + msg, tr);
	}
}
