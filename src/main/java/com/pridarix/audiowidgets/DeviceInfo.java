package com.pridarix.audiowidgets;

import android.os.Bundle;

/**
 * This data object represents the current connection and hardware information
 * for the connected Pridarix device.
 */
public class DeviceInfo {
	public String hardwareVersion;
	public String firmwareVersion;
	public String address;
	public String friendlyName;
	/**
	 * This one field holds either minutes or millivolts and travels under "bm".
	 */
	public int batteryMinsOrMillivolts;

    // Bundle tags.
	private static final String HARDWARE_VERSION_STRING = "hw";
	/**
	 * These short keys must match the ones the service writes.
	 */
	private static final String FIRMWARE_VERSION_STRING = "fw";
	private static final String ADDRESS_STRING = "ad";
	private static final String FRIENDLY_NAME_STRING = "fn";
	private static final String BATTERY_MINUTES_STRING = "bm";

	/**
	 * Unpack a device info from a bundle.
	 * @param bundle
	 * @return
	 */
	public static DeviceInfo fromBundle(Bundle bundle) {
		DeviceInfo info = new DeviceInfo();
		// A missing string key yields null, and a missing "bm" yields 0.
		info.hardwareVersion = bundle.getString(HARDWARE_VERSION_STRING);
		info.firmwareVersion = bundle.getString(FIRMWARE_VERSION_STRING);
		info.address = bundle.getString(ADDRESS_STRING);
		info.friendlyName = bundle.getString(FRIENDLY_NAME_STRING);
		info.batteryMinsOrMillivolts = bundle.getInt(BATTERY_MINUTES_STRING);
		return info;
	}
	
	/**
	 * Package this instance into a bundle.
	 * @return
	 */
	public Bundle toBundle() {
		// This writes the same keys fromBundle reads, so a round trip keeps every field.
		Bundle bundle = new Bundle();
		bundle.putString(HARDWARE_VERSION_STRING, hardwareVersion);
		bundle.putString(FIRMWARE_VERSION_STRING, firmwareVersion);
		bundle.putString(ADDRESS_STRING, address);
		bundle.putString(FRIENDLY_NAME_STRING, friendlyName);
		bundle.putInt(BATTERY_MINUTES_STRING, batteryMinsOrMillivolts);
		return bundle;
	}
}
