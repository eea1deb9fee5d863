/*
 * Holds one headset's address, name, battery value and DeviceStatus code, and can be passed
 * between components as a Parcelable through CREATOR. writeToParcel and readFromParcel must keep
 * the same field order.
 */
package com.pridarix.audiowidgets;

import android.os.Parcel;
import android.os.Parcelable;

public class PridarixDeviceInfo implements Parcelable {
	public String address;
	public String friendlyName;
	public int batteryMinsOrPercent;
	public int status;

	public PridarixDeviceInfo() {
		// A new info with no arguments starts as NOT_CONNECTED.
		this.status = DeviceStatus.NOT_CONNECTED;
	}

	public PridarixDeviceInfo(int status) {
		this.status = status;
	}

	public PridarixDeviceInfo(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(address);
		dest.writeString(friendlyName);
		dest.writeInt(batteryMinsOrPercent);
		dest.writeInt(status);
	}

	public void readFromParcel(Parcel source) {
		// The reads must follow the write order (address, friendlyName, batteryMinsOrPercent,
		// status), or the fields come back shifted.
		address = source.readString();
		friendlyName = source.readString();
		batteryMinsOrPercent = source.readInt();
		status = source.readInt();
	}

	/**
	 * Plain int codes stored in status; the audio manager reports CONNECTING while a connect is
	 * queued.
	 */
	public static class DeviceStatus {
		public static final int CONNECTED = 0;
		public static final int INVALID_REQUEST = 1;
		public static final int BLUETOOTH_NOT_ENABLED = 2;
		public static final int NOT_PAIRED = 3;
		public static final int NOT_CONNECTED = 4;
		public static final int NO_SPP = 5;
		public static final int BUSY = 6;
		public static final int INVALID_AUDIO = 7;
		public static final int A2DP_OFF = 8;
		public static final int INTERNAL_ERROR = 9;
		public static final int CONNECTION_REFUSED = 10;
		public static final int DISCOVERY_FAILED = 11;
		public static final int UNSUPPORTED_HEADSET_VERSION = 12;

		public static final int CONNECTING = 13;
	}

	/**
	 * Rebuilds an instance from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<PridarixDeviceInfo> CREATOR = new Parcelable.Creator<PridarixDeviceInfo>() {
		@Override
		public PridarixDeviceInfo createFromParcel(Parcel source) {
			return new PridarixDeviceInfo(source);
		}

		@Override
		public PridarixDeviceInfo[] newArray(int size) {
			return new PridarixDeviceInfo[size];
		}
	};

}
