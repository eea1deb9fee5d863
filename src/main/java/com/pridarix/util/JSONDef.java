package com.pridarix.util;

/*
 * 
 * Just a convenience file to share some keys
 *
 */
public interface JSONDef
{
	/**
	 * Shared key names. Changing a value changes the key for every reader and writer using it.
	 */
	String TAG_TIME_STARTED = "time_started";
	String TAG_SUB_TYPE ="sub_type";
	String TAG_XID = "xid";
}
