/*
 * Connects the app's headset audio link to Android Bluetooth, telephony and power services, and
 * receives the headset's button events as the device's event handler. Connect, reconnect,
 * disconnect, battery-level and caller-posted tasks all run one after another on a single private
 * HandlerThread. Each connect or disconnect task takes a partial wake lock when it is queued and
 * releases it after it runs, which keeps the CPU awake until the queued work is done. A
 * BroadcastReceiver turns Bluetooth and phone-state broadcasts into delayed connects, posted
 * disconnects, or link callbacks run on new short-lived threads. initialize starts the receiver
 * and the first connect, and uninitialize undoes both.
 */
package com.pridarix.audiowidgets;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.pridarix.bluetooth.Bluetooth;
import com.pridarix.companion.calendar.PridarixCalendarService;
import com.pridarix.jci.JciEvents;
import com.pridarix.util.JBLog;

class PridarixAudioManager implements IPridarixAudioManager {
	/**
	 * Serves both as the log tag and as the wake lock's tag.
	 */
	private final String TAG = PridarixAudioManager.class.getSimpleName();

	private PridarixService service;
	private AudioLink audioLink;

	/**
	 * Started in the constructor; its looper backs handler, so every posted Runnable in this class
	 * runs on this one thread in post order.
	 */
	private HandlerThread thread = new HandlerThread("PridarixAudioManager");
	private Handler handler;

	private BluetoothReceiver receiver = new BluetoothReceiver();
	private PowerManager.WakeLock wakeLock;
	/**
	 * Counts acquires minus successful releases, and is used only in log output; the wake lock
	 * keeps its own count, so each acquire needs a matching release.
	 */
	private int wakeLockCount = 0;
	/**
	 * Delay in ms of the last scheduled battery update, and the time the last update ran (or,
	 * before any has run, the time of first scheduling); both are guarded by this object's
	 * monitor.
	 */
	long lastBatteryDelay = 0;
	long lastBatteryUpdate = 0;
	private Runnable runBatteryLevel = new UpdateBatteryLevel();

	PridarixAudioManager(PridarixService service) {
		this.service = service;
		audioLink = new AudioLink(service, this);

		PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

		thread.start();
		Thread.yield();
		// HandlerThread.getLooper waits until the started thread has created its looper, so the
		// handler is never built without one.
		handler = new Handler(thread.getLooper());
	}

	@Override
	public void acquireWakeLock() {
		wakeLockCount++;
		wakeLock.acquire();

		try {
			// Logs the frame at index 3 of the stack trace to show where the lock was taken from;
			// a failure here only logs, and the lock stays held.
			StackTraceElement s[] = Thread.currentThread().getStackTrace();
			JBLog.e(TAG, "acquireWakeLock >>> (" + wakeLockCount + ") > " + s[3].toString());
		} catch (Exception e) {
			JBLog.e(TAG, "acquireWakeLock >>> Exception: " + e.getMessage());
		}
	}

	@Override
	public void releaseWakeLock() {
		try {
			// The decrement comes after release, so if release throws, the count is left
			// unchanged.
			wakeLock.release();
			wakeLockCount--;
		} catch (Exception e) {
			JBLog.e(TAG, "releaseWakeLock >>> Exception: " + e.getMessage());
		}

		try {
			StackTraceElement s[] = Thread.currentThread().getStackTrace();
			JBLog.e(TAG, "releaseWakeLock >>> (" + wakeLockCount + ") > " + s[3].toString());
		} catch (Exception e) {
			JBLog.e(TAG, "releaseWakeLock >>> Exception: " + e.getMessage());
		}
	}

	void initialize() {
		// The receiver is registered before this object becomes the event handler and before the
		// first connect is posted.
		receiver.register();

		PridarixDevice.instance().setEventHandler(this);
		connect();
	}

	/**
	 * The event handler is cleared first so no headset events reach this object while the link is
	 * torn down. After the looper quits, posted tasks no longer run, so the wake locks that queued
	 * tasks were to release are released here.
	 */
	void uninitialize() {
		PridarixDevice.instance().setEventHandler(null);
		thread.getLooper().quit();
		audioLink.disconnect();
		receiver.unregister();
		// One release per outstanding acquire, repeated until the wake lock reports it is no
		// longer held.
		while (wakeLock.isHeld())
			releaseWakeLock();
	}

	void bindMenu(IAudioMenu menu) {
		if (audioLink != null)
			audioLink.bindMenu(menu);
	}

	void play(IAudioWidget w) {
		if (audioLink != null) {
			// The link is opened before each play request.
			audioLink.open();
			audioLink.play(w);
		}
	}

	void enqueue(IAudioWidget w) {
		if (audioLink != null)
			audioLink.enqueue(w);
	}

	void stop(boolean stopWidgets) {
		if (audioLink != null)
			audioLink.stop(stopWidgets);
	}

	Boolean isPridarixDeviceInCall() {
		// Returns null rather than false when there is no link, so callers can tell "unknown" from
		// "not in a call".
		return (audioLink == null) ? null : audioLink.isPridarixDeviceInCall();
	}

	public void connect() {
		postConnect(0);
	}

	private void postConnect(int delayMillis) {
		// The lock taken here is released by Connect after audioLink.connect returns; until then
		// the device is shown as CONNECTING unless it already reports connected.
		acquireWakeLock();

		if (!PridarixDevice.instance().isConnected()) {
			PridarixDevice.instance().onDeviceInfo(new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.CONNECTING));
		}

		handler.postDelayed(new Connect(), delayMillis);
	}

	@Override
	public void postReconnect() {
		// Reconnects always wait a fixed 5000 ms.
		JBLog.d(TAG, "PridarixAudioManager >>> Reconnecting in 5 sec ...");
		acquireWakeLock();

		// postDelayed returns false once the looper is quitting; Connect then never releases the lock.
		if (!handler.postDelayed(new Connect(), 5000)) {
			JBLog.e(TAG, "PridarixAudioManager >>> Reconnecting failed!!");
			releaseWakeLock();
		}
	}

	// disconnects directly when already on the handler thread, otherwise posts the disconnect to it
	void postDisconnect() {
		// In both branches the lock taken here is released only after the disconnect has run.
		acquireWakeLock();

		if (Thread.currentThread().getId() == thread.getId()) {
			if (audioLink != null)
				audioLink.disconnect();
			releaseWakeLock();
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (audioLink != null)
						audioLink.disconnect();

					releaseWakeLock();
				}
			});
		}
	}

	@Override
	public void postTask(Runnable task, int delay) {
		// Caller tasks share the connect thread, so they never run at the same time as a connect
		// or disconnect; cancelTask removes only pending posts of that same Runnable instance.
		handler.postDelayed(task, delay);
	}

	@Override
	public void cancelTask(Runnable task) {
		handler.removeCallbacks(task);
	}

	String getNotificationText() {
		// With a connected link, 1 pending gives "1 notification waiting" and 3 gives "3
		// notifications waiting"; 0 pending or a disconnected link gives null.
		int pending = PridarixCalendarService.pendingNotifications();
		return audioLink.isConnected() && pending > 0 ? (pending == 1) ? new String(
				"1 notification waiting") : new String(Integer.toString(pending) + " notifications waiting")
				: null;
	}

	/**
	 * A new request is dropped when an update is still pending and due no later than the requested
	 * time. Example: at first scheduling, t=1,000,000 and delay 600,000, so the update is due at
	 * 1,600,000. A call at t=1,200,000 with delay 600,000 asks for 1,800,000; since 1,600,000 <=
	 * 1,800,000 and 400,000 ms remain, the request is dropped with a log of 6.667 minutes. The
	 * same call with delay 100,000 asks for 1,300,000, so the update is rescheduled.
	 */
	void updateBatteryLevel(long delay) {
		synchronized (this) {
			long current = System.currentTimeMillis();
			if (lastBatteryDelay != 0
					&& lastBatteryDelay + lastBatteryUpdate <= delay + current
					&& (lastBatteryDelay - (current - lastBatteryUpdate)) > 0) {
				float minutes = (lastBatteryUpdate == 0) ? lastBatteryDelay
						: (lastBatteryDelay - (current - lastBatteryUpdate));
				JBLog.w(TAG, String.format("Battery level update already scheduled in %.3f minutes", minutes / 60000));
			} else {
				// Removing first keeps at most one battery update queued, and the fields are
				// changed only if the handler accepted the post.
				handler.removeCallbacks(runBatteryLevel);
				if (handler.postDelayed(runBatteryLevel, delay)) {
					lastBatteryDelay = delay;
					if (lastBatteryUpdate == 0)
						lastBatteryUpdate = current;
				}
			}
		}
	}

	/**
	 * Refreshes the battery level, pushes device info and the notification, then records the run
	 * time under the same monitor that updateBatteryLevel uses to work out the remaining delay.
	 */
	private class UpdateBatteryLevel implements Runnable {
		@Override
		public void run() {
			JBLog.e(TAG, "UpdateBatteryLevel >>> !!");
			PridarixDevice.instance().updateBatteryLevel();
			PridarixDevice.instance().onDeviceInfo();
			service.updateNotification();
			synchronized (PridarixAudioManager.this) {
				lastBatteryUpdate = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Releases the wake lock taken by whichever of postConnect or postReconnect queued it.
	 */
	private class Connect implements Runnable {
		@Override
		public void run() {
			audioLink.connect();
			releaseWakeLock();
		}
	}

	/**
	 * Takes its wake lock at construction, so the lock is held from posting until run finishes.
	 */
	private class OnDeviceDisconnected implements Runnable {
		private BluetoothDevice device;

		OnDeviceDisconnected(BluetoothDevice device) {
			this.device = device;
			acquireWakeLock();
		}

		@Override
		public void run() {
			audioLink.onDeviceDisconnected(device);
			releaseWakeLock();
		}
	}

	private void postOnDeviceDisconnected(BluetoothDevice device) {
		handler.post(new OnDeviceDisconnected(device));
	}

	private class BluetoothReceiver extends BroadcastReceiver {
		void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_BUTTON);
			filter.addAction(Bluetooth.A2dp.getStateChangedAction());
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(Bluetooth.Sco.getStateChangedAction());
			filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

			filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
			filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
			filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");

			filter.addAction("android.bluetooth.headset.action.AUDIO_STATE_CHANGED");
			filter.addAction("android.bluetooth.headset.action.STATE_CHANGED");

			filter.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
			filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
			filter.addAction("android.bluetooth.device.action.UUID");

			service.registerReceiver(this, filter);
		}

		void unregister() {
			service.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Media button broadcasts are in the filter but are ignored here, as are intents with
			// no action.
			if (action == null || Intent.ACTION_MEDIA_BUTTON.equals(action))
				return;

			if (Bluetooth.A2dp.getStateChangedAction().equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				final int state = intent.getExtras().getInt(Bluetooth.A2dp.getSinkStateExtra());
				JBLog.i(TAG, "PridarixAudioManager >>> A2DP sink state changed: " + device.getName() + ", state: "
						+ state);

				// Broadcasts for non-Pridarix devices are ignored.
				if (!PridarixDevice.isPridarix(device.getAddress()))
					return;

				// For a Pridarix device, a connected sink shows the notification and queues a
				// connect after 500 ms.
				if (state == Bluetooth.A2dp.getConnectedState()) {
					service.updateNotification(true);
					postConnect(500);
				}

				// Every sink state of a Pridarix device reaches the link, on a new thread rather
				// than on the thread that delivers broadcasts.
				new Thread(new Runnable() {
					@Override
					public void run() {
						audioLink.onA2dpSinkStateChange(state);
					}
				}).start();

			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				int bondState = intent.getExtras().getInt(BluetoothDevice.EXTRA_BOND_STATE);
				int prevBondState = intent.getExtras().getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
				JBLog.i(TAG, "PridarixAudioManager >>> Bond state changed: " + device.getName() + ", previous: "
						+ prevBondState + ", current: " + bondState);
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				JBLog.i(TAG, "PridarixAudioManager >>> ACL connected: " + device.getName());
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				JBLog.i(TAG, "PridarixAudioManager >>> ACL disconnected: " + device.getName());
			} else if (Bluetooth.Sco.getStateChangedAction().equals(action)) {
				final int state = intent.getExtras().getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
				JBLog.i(TAG, "PridarixAudioManager >>> SCO state changed: " + state);

				new Thread(new Runnable() {
					@Override
					public void run() {
						audioLink.onScoAudioStateChange(state);
					}
				}).start();
			} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
				final String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
				JBLog.i(TAG, "PridarixAudioManager >>> Phone state changed: " + state);

				new Thread(new Runnable() {
					@Override
					public void run() {
						audioLink.onPhonseStateChange(state);
					}
				}).start();
			} else if ("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED".equals(action)) {
				final int state = intent.getExtras().getInt(BluetoothProfile.EXTRA_STATE);

				JBLog.i(TAG, "PridarixAudioManager >>> ICS > BluetoothHeadset state changed: " + state);

				// map headset audio states to SCO audio states
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Connected and connecting map to the matching SCO states; any other
						// value, including disconnected, is reported as SCO disconnected.
						if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED)
							audioLink.onScoAudioStateChange(AudioManager.SCO_AUDIO_STATE_CONNECTED);
						else if (state == BluetoothHeadset.STATE_AUDIO_CONNECTING)
							audioLink.onScoAudioStateChange(AudioManager.SCO_AUDIO_STATE_CONNECTING);
						else
							audioLink.onScoAudioStateChange(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
					}
				}).start();
			} else if ("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
				final int state = intent.getExtras().getInt(BluetoothProfile.EXTRA_STATE);
				int previousState = intent.getExtras().getInt(BluetoothProfile.EXTRA_PREVIOUS_STATE);
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				JBLog.i(TAG, "PridarixAudioManager >>> ICS > BluetoothHeadset ACTION_CONNECTION_STATE_CHANGED, current:"
						+ state + ", previous:" + previousState);
				if (!PridarixDevice.isPridarix(device.getAddress())) {
					return;
				}

				// A disconnect is posted only on a change from a non-disconnected state, so a
				// repeated DISCONNECTED broadcast posts nothing; a headset connect waits 8000 ms,
				// longer than the 500 ms used for A2DP.
				if (previousState != BluetoothProfile.STATE_DISCONNECTED && state == BluetoothProfile.STATE_DISCONNECTED) {
					service.updateNotification(false);
					postOnDeviceDisconnected(device);
				} else if (state == BluetoothProfile.STATE_CONNECTED) {
					service.updateNotification(true);
					postConnect(8000);
				}
			} else if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
				final int state = intent.getExtras().getInt(BluetoothProfile.EXTRA_STATE);

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				JBLog.e(TAG, "PridarixAudioManager >>> ICS > BluetoothA2dp ACTION_CONNECTION_STATE_CHANGED: " + state);
				// This branch acts on a connected state from any device, showing the notification
				// and queuing a connect after 500 ms.
				if (state == BluetoothProfile.STATE_CONNECTED) {
					service.updateNotification(true);
					postConnect(500);
				}

			}

			// BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED
			else if ("android.bluetooth.headset.action.AUDIO_STATE_CHANGED".equals(action)) {
				final int state = intent.getExtras().getInt("android.bluetooth.headset.extra.STATE");

				JBLog.i(TAG, "PridarixAudioManager >>> GB > BluetoothHeadset ACTION_AUDIO_STATE_CHANGED: " + state);
			} // BluetoothHeadset.ACTION_STATE_CHANGED
			else if ("android.bluetooth.headset.action.STATE_CHANGED".equals(action)) {
				final int state = intent.getExtras().getInt("android.bluetooth.headset.extra.STATE");
				int previousState = intent.getExtras().getInt(
						"android.bluetooth.headset.extra.PREVIOUS_STATE");

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				JBLog.i(TAG, "PridarixAudioManager >>> GB > BluetoothHeadset ACTION_STATE_CHANGED, current:" + state
						+ ", previous:" + previousState);
				if (!PridarixDevice.isPridarix(device.getAddress())) {
					return;
				}

				// Uses the same transition rule and delays as the headset profile branch, for the
				// older headset action and extra names.
				if (previousState != BluetoothProfile.STATE_DISCONNECTED
						&& state == BluetoothProfile.STATE_DISCONNECTED) {
					service.updateNotification(false);
					postOnDeviceDisconnected(device);
				} else if (state == BluetoothProfile.STATE_CONNECTED) {
					service.updateNotification(true);
					postConnect(8000);
				}
			} // BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED
			else if ("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED".equals(action)) {
				final int state = intent.getExtras().getInt("android.bluetooth.adapter.extra.CONNECTION_STATE");

				JBLog.i(TAG, "PridarixAudioManager >>> BluetoothAdapter ACTION_CONNECTION_STATE_CHANGED: " + state);
			} // BluetoothAdapter.ACTION_STATE_CHANGED
			else if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
				final int state = intent.getExtras().getInt("android.bluetooth.adapter.extra.STATE");

				JBLog.i(TAG, "PridarixAudioManager >>> BluetoothAdapter ACTION_STATE_CHANGED: " + state);
				// Turning the adapter off hides the notification; device info is refreshed on
				// every adapter state change.
				if (state == BluetoothAdapter.STATE_OFF)
					service.updateNotification(false);

				PridarixDevice.instance().onDeviceInfo();

			} // BluetoothDevice.ACTION_UUID
			else if ("android.bluetooth.device.action.UUID".equals(action)) {
				Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
				if (uuids != null) {
					for (Parcelable parcel : uuids) {
						JBLog.i(TAG, "PridarixAudioManager >>> BluetoothDevice.ACTION_UUID: " + parcel.toString());
						// UUIDs are compared as strings; each SPP entry in the array queues its
						// own connect, each with its own wake lock.
						if (Bluetooth.SPP_UUID.toString().equals(parcel.toString()))
							postConnect(500);
					}
				}
			}
		}
	}

	@Override
	public void startVoiceDialer() {
		Intent voiceCmd = new Intent(Intent.ACTION_VOICE_COMMAND);
		voiceCmd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(voiceCmd);
	}

	@Override
	public void dial(String number) {
		// ACTION_CALL places the call directly instead of opening the dialer, which needs the
		// CALL_PHONE permission.
		Intent dialer = new Intent(Intent.ACTION_CALL);
		dialer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dialer.setData(Uri.parse("tel:" + number));
		service.startActivity(dialer);
	}

	@Override
	public void OnHeadsetEvent(JciEvents.HSEvent event, String messageLogName) {

		// A tone plays on a single press only when no calendar notifications are pending; every
		// event is still passed on to the link afterwards.
		if (PridarixCalendarService.pendingNotifications() == 0) {
			if (PridarixDevice.instance().events.EventSinglePress == event)
				audioLink.playTone();
		}

		audioLink.onHeadsetEvent(event);
	}

	@Override
	public void updateNotification() {
		service.updateNotification();
	}

	/**
	 * These headset callbacks are part of the interface, and this class ignores them.
	 */
	@Override
	public void OnButton(int buttonID) {
	}

	@Override
	public void OnHfpActivity() {
	}

	@Override
	public void OnIncomingCallRing() {
	}

	@Override
	public void OnIncomingCallStarted() {
	}

	@Override
	public void OnCallEnded() {
	}

	@Override
	public void OnConnectionStateChange() {
	}

	@Override
	public void OnConnectionAttemptFailed() {
	}

}
