package com.pridarix.audiowidgets;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.pridarix.audiowidgets.message.MessageId;

/**
 * A widget that queries the connected Pridarix device for its information.
 * The result is delivered to an {@link OnResultListener}.
 */
public class DeviceInfoWidget extends AudioWidget {

	/**
	 * This interface defines a class that handles results from a device 
	 * information query.
	 */
	public interface OnResultListener {
		/**
		 * A notification that the device information has been received.
		 * @param audioWidget The widget that made the query.
		 * @param deviceInfo The result.
		 */
		public void onResult(DeviceInfoWidget audioWidget, DeviceInfo deviceInfo);
	}

	private OnResultListener mOnResultListener;
	/**
	 * Only reply 2 is handled here; every other code returns false. Reply 6 is consumed by the
	 * base class first.
	 */
	@Override
	protected boolean handleMessage(Message message) {
		boolean result = true;
		switch (message.what) {
		case MessageId.WIDGET_RESULT:
			/* Device information reply from the service. */
			Bundle bundle = message.getData();
			DeviceInfo info = DeviceInfo.fromBundle(bundle);
			handleResult(info);
			break;
		default:
            result = false;
		}
		return result;
	}

	/**
	 * Register the listener for the result notification.
	 * @param resultListener
	 */
	public void setOnResultListener(OnResultListener resultListener) {
		mOnResultListener = resultListener;
	}

	/**
	 * Constructor for a DeviceInfo request.
	 * @param context
	 */
	public DeviceInfoWidget(Context context) {
		super(context);
	}

	/**
	 * Constructor with a Bluetooth address to specify which device to request
	 * details from
	 * @param context
	 * @param address
	 */
	public DeviceInfoWidget(Context context, String address) {
		super(context);
        // The address is sent as "bluetooth_address". Without it that key is left out of the
        // bundle.
        mBluetoothDeviceAddress = address;
	}

	/* (non-Javadoc)
	 * @see com.pridarix.audiowidgets.AudioWidget#doPlay()
	 */
	@Override
	protected void doPlay() {
		// If the service is not bound yet, this is sent again from onServiceConnected.
		sendPlayMessage(MessageId.DEVICE_INFO);
	}

	/*
	 * The query's job is complete, notify the listener and cleanly shutdown 
	 * the instance.
	 */
	protected void handleResult(DeviceInfo deviceInfo) {
		// finish() runs before the listener, so the widget is already DONE and deregistered when
		// onResult runs, and later replies for it are dropped.
		finish();
		if (mOnResultListener != null) {
			mOnResultListener.onResult(this, deviceInfo);
		}
	}	
}
