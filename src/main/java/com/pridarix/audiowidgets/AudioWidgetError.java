package com.pridarix.audiowidgets;

/**
 * Indentification of error codes for the {@link AudioWidget.OnErrorListener}.
 */
public class AudioWidgetError {
	/**
	 * No error.
	 */
	public static final int NONE = 0;
	/**
	 * The request was malformed in some way.
	 */
	public static final int INVALID_REQUEST = 1;
	/**
	 * Bluetooth is not enabled or supported.
	 */
	public static final int BLUETOOTH_NOT_ENABLED = 2;
	/**
	 * Bluetooth device is not paired.
	 */
	public static final int NOT_PAIRED = 3;
	/**
	 * The target bluetooth device is not connected.
	 */
	public static final int NOT_CONNECTED = 4;
	/**
	 * The target bluetooth device does not support the Serial Port Profile.
	 */
	public static final int NO_SPP = 5;
	/**
	 * The audio service is currently busy.
	 */
	public static final int BUSY = 6;
	/**
	 * The audio request was invalid in some way.
	 */
	public static final int INVALID_AUDIO = 7;
	/**
	 * A2DP is currently off on the Bluetooth device.
	 */
	public static final int A2DP_OFF = 8;
	/**
	 * When the service has a critical failure.
	 */
	public static final int INTERNAL_ERROR = 9;
	/**
	 * The attempt to connect to the target bluetooth device failed.
	 */
	public static final int CONNECTION_REFUSED = 10;
	/**
	 * The target bluetooth device could not be found.
	 */
	public static final int DISCOVERY_FAILED = 11;
	/**
	 * The headset does not support the minimum version required.
	 */
	public static final int UNSUPPORTED_HEADSET_VERSION = 12;
	/**
	 * The audio widget has been expired for play.
	 */
	public static final int EXPIRED = 13;
}
