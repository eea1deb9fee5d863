/*
 * Wraps one headset connection as a process-wide singleton built on JciDevice.
 * connect(BluetoothDevice) opens a socket for the SPP UUID, checks the headset protocol version,
 * primes the battery caches, records a connect event in the local database and submits a PutDevice
 * request with the hardware and firmware versions. Callbacks from the base class arrive at the
 * JBEventHandler methods and are forwarded to whatever handler setEventHandler last stored, while
 * onHeadsetEvent maps decoded events onto an AudioLink.LinkState. Notification registration runs
 * on a dedicated HandlerThread: the register* methods post one message, and its callback resets
 * and re-registers events on that thread. Battery values are read from the headset only by the
 * update* methods and are served from cached fields afterwards; release() tears everything down so
 * the next instance() call builds a fresh object.
 */
package com.pridarix.audiowidgets;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.pridarix.bluetooth.Bluetooth;
import com.pridarix.companion.CompanionApplication;
import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.api.DeviceRequest;
import com.pridarix.companion.datamodel.Device;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.jci.JBEventHandler;
import com.pridarix.jci.JciDevice;
import com.pridarix.jci.JciEvents;
import com.pridarix.util.JBLog;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * <p>User facing interface of Pridarix device</p>
 * 
 * <p>PridarixDevice class wraps basic Pridarix criteria such as: hardware version, firmware version,
 * device state, and battery level. Logic is being set to handle basic recognition and identifying
 * of Pridarix headsets. A handler thread registers headset event notifications with the device. \n
 * Following methods are suggested being used for most common pridarix interactions:
 * -getDeviceInfo()
 * -updateBatteryLevel()
 * -playTone()
 * -enableLiveAudio()
 * -disableLiveAudio()
 * -connect()
 * -disconnect()
 * </p>
 */
public class PridarixDevice extends JciDevice implements
		JBEventHandler {
	
	/**
	 * Address prefixes tested by isPridarix with startsWith, so each one matches the start of an
	 * address string exactly as written here, case included.
	 */
	public static final String PRIDARIX_BDADDR_PREFIX_1 = "00:21:3C:";
	public static final String PRIDARIX_BDADDR_PREFIX_2 = "E0:D1:E6";
	
	private final String TAG = PridarixDevice.class.getSimpleName();
	
	/**
	 * Message codes for the registration handler. Each register* method removes all three codes
	 * before it posts, so at most one registration request is pending at a time.
	 */
	public static final int MESSAGE_REGISTRATION_NORMAL = 1;
	public static final int MESSAGE_REGISTRATION_OFFHOOK = MESSAGE_REGISTRATION_NORMAL + 1;
	public static final int MESSAGE_REGISTRATION_DIALING = MESSAGE_REGISTRATION_OFFHOOK + 1;
	
	/**
	 * These caches are filled only by the update* methods. They hold -1 until the first update,
	 * after which those methods store 0 rather than -1 when the headset is disconnected or returns
	 * nothing.
	 */
	private int cachedBatteryTalkTimeMinutes = -1;			// -1 means invalid
	private int cachedBatteryMillivolts = -1;				// -1 means invalid
	/**
	 * Five thresholds, indexed 0 to 4. The percentage methods compare the cached millivolts
	 * against them from index 4 downward.
	 */
	private int[] cachedBatteryMillivoltLevels = null;	// null means invalid
		
	/**
	 * Started in the constructor and quit in release(). The handler runs on this thread's looper,
	 * so headset registration commands run off the caller's thread.
	 */
	private HandlerThread handlerThread = new HandlerThread("jci_events_registrar");
	private Handler handler;
	
	
	// static instance members
	private static PridarixDevice _instance = null;
	/**
	 * Guards creation and teardown of _instance.
	 */
	private static Object lock = new Object();

	/**
	 * A HashSet, so adding the same listener twice keeps one entry. Iteration order is
	 * unspecified.
	 */
	private Set<PridarixDeviceListener> deviceListeners = new HashSet<PridarixDeviceListener>();
	private Object listenersLock = new Object();
	
	/**
	 * Outside receiver for the forwarded JBEventHandler callbacks. disconnect() clears it, so it
	 * must be set again after each new connection.
	 */
	private JBEventHandler listener;
	
    /**
     * Set by the find-my-headset events and by a successful setLocator. Reset to false at every
     * connect attempt that gets past the busy and null checks.
     */
    private boolean isLocatorOn = false;
	
    /**
     * Kept after a failed connect; getDeviceInfo uses it to report a status while not connected.
     */
    private String deviceAddress;
    private BluetoothDevice btDevice;
    private PridarixDeviceInfo.DeviceStatus deviceStatus;
    

	private final Bluetooth.HeadsetProxy headsetProxy = new Bluetooth.HeadsetProxy();
	
	// protection
	private PridarixDevice() {
		// The base class gets this object as its event handler through super, because the override
		// below stores only the forwarding target. The thread must be started before its looper is
		// handed to the Handler, and the handler must exist before any register* call posts to it.
		super.setEventHandler(this);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper(), registerHeadsetEventsCallback);
		headsetProxy.registerHeadsetProfile(CompanionApplication.getApp());
	}
	
	// protection
	public static PridarixDevice instance() {
		// Lazily creates the singleton under lock. Every caller between two release() calls gets
		// the same object.
		synchronized(lock) {
			if (_instance == null) {
				_instance = new PridarixDevice();
			}
			return _instance;
		}
	}
	
	public static void release() {
		// Teardown order: unregister the profile proxy, then disconnect (which also drops the
		// forwarding listener), then quit the thread. _instance is set to null even when it was
		// already null.
		synchronized(lock) {
			if (_instance != null) {
				_instance.headsetProxy.unregisterHeadsetProfile(CompanionApplication.getApp());
				_instance.disconnect();
				_instance.handlerThread.quit();
			}
						
			_instance = null;
		}
	}
	
	static public boolean isPridarix(String bt_addr)
	{
		// A null address returns false. The comparison is case-sensitive, so an address in
		// lower-case hex does not match.
		return (null != bt_addr) && (bt_addr.startsWith(PRIDARIX_BDADDR_PREFIX_1) || bt_addr.startsWith(PRIDARIX_BDADDR_PREFIX_2));
	}
	
	public boolean isDeviceConnected(BluetoothDevice d) {
		return headsetProxy.isDeviceConnected(d);
	}

	
	/**
	 * Check whether Pridarix device is connected
	 * @return true if connected, otherwise false 
	 */
	public boolean isPridarixDeviceConnected() {
		return headsetProxy.isPridarixDeviceConnected();
	}
	
	public BluetoothHeadset getBluetoothHeadset() {
		return headsetProxy.getBluetoothHeadset();
	}
	
		
	/**
	 * Receives device snapshots pushed through onDeviceInfo.
	 */
	public interface PridarixDeviceListener {
		public void onDeviceInfo(PridarixDeviceInfo di);
	}
	
	public void addDeviceListener(PridarixDeviceListener listener) {
		synchronized(listenersLock) {
			deviceListeners.add(listener);
		}
	}

	public void removeDeviceListener(PridarixDeviceListener listener) {
		synchronized(listenersLock) {
			deviceListeners.remove(listener);
		}
		
	}
	
    void onDeviceInfo(PridarixDeviceInfo di) {
    	// Logs at error level. Listeners are called while listenersLock is held, so
    	// add/removeDeviceListener from another thread waits until the loop ends. A listener must
    	// not add or remove listeners from inside its callback: the lock is reentrant, so that
    	// change would hit the live iterator.
    	JBLog.e(TAG, "onDeviceInfo > what = " + di.status);
    	synchronized(listenersLock) {
	    	for(Iterator<PridarixDeviceListener> itr = deviceListeners.iterator(); itr.hasNext();) {
	    		PridarixDeviceListener l = itr.next();
	    		JBLog.e(TAG, "onDeviceInfo > where = " + l.getClass().getName());
	        	l.onDeviceInfo(di);
	    	}
    	}
    }

    void onDeviceInfo() {
    	// Takes a fresh snapshot through getDeviceInfo and fans it out to all listeners.
    	onDeviceInfo(getDeviceInfo());
    }
    
	@Override
	public void setEventHandler(JBEventHandler listener) {
		this.listener = listener;
	}
	
	public boolean needActivation() {
		// True only for the is_mberry_v1_3() kind when it lacks the live audio feature.
		return is_mberry_v1_3() && !hasLiveAudioFeature();
	}
	
	@Override
	public boolean isLiveAudioEnabled() {
		// Returns false without asking the base class when the feature is absent.
		return hasLiveAudioFeature() ? super.isLiveAudioEnabled() : false;
	}
	
	public boolean enableLiveAudio() {
		// Returns true whenever the feature exists and the command was sent; the broadcast lets
		// listeners refresh their live audio state.
		boolean ret = false;
		
		if (hasLiveAudioFeature()) {
			super.turnLiveAudioOn();
			ret = true;
			PridarixService.broadcastLiveAudioToggle();
		}
		
		return ret;
	}

	public boolean disableLiveAudio() {
		// Mirrors enableLiveAudio, including the broadcast.
		boolean ret = false;
		
		if (hasLiveAudioFeature()) {
			super.turnLiveAudioOff();
			ret = true;
			PridarixService.broadcastLiveAudioToggle();
		}
		
		return ret;
	}
	
	@Override
	public boolean toggleLiveAudio() {
		// Unlike enable and disable, this refuses to toggle while the service reports the headset
		// in a call.
		boolean ret = false;
		
		if (hasLiveAudioFeature() && !PridarixService.isPridarixDeviceInCall()) {
			super.toggleLiveAudio();
			ret = true;			
			PridarixService.broadcastLiveAudioToggle();
		}
		
		return ret;
	}
			
	BluetoothDevice getBluetoothDevice()
	{
		// Null until the first connect attempt with a non-null device.
		return btDevice;
	}
	
	/**
	 * Connect headset to pridarix
	 * @param device
	 * @return instance of the PridarixDeviceInfo populated with device information data 
	 */
	PridarixDeviceInfo connect(BluetoothDevice device)
	{
	    // On success the method returns getDeviceInfo() directly, so ret is used only for the
	    // failure statuses.
	    PridarixDeviceInfo ret = null;
	    
		// do/while(false) lets each failure break to the single return. An exception path that
		// does not break falls through to the Device lookup after the catch blocks.
		do {
			// A live connection is never replaced; the caller gets BUSY and must disconnect first.
			if (isConnected()) {
				ret = new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.BUSY);
				break;
			}
			
			if (null == device) {
				ret = new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.INTERNAL_ERROR);
				break;
			}
			// The locator flag, address and device are stored before the socket attempt so that
			// the failure paths and later getDeviceInfo calls can use them.
			isLocatorOn = false;
			deviceAddress = device.getAddress();
			btDevice = device;
			
			try {
                // Discovery is cancelled before the socket connect on every model except the one
                // Build.MODEL value named here.
                if(!Build.MODEL.equals("SGH-I997")){
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                }
                // Any IOException raised in this try block is only printed and leads to the Device
                // lookup after the catch blocks.
                BluetoothSocket socket = Bluetooth.connectSocket(device, Bluetooth.SPP_UUID);
				super.connect(socket, deviceAddress);
				
				// check connected components versions
				int headSetVersion = getHeadsetVersion();
				// This message text is matched in the catch block below and mapped to
				// UNSUPPORTED_HEADSET_VERSION.
				if (headSetVersion < MIN_JCI_VERSION)
					throw new Exception("Unsupported headset software version");
				boolean isSpeaker = false;
				boolean hasLiveAudio = false;
				boolean isLiveAudioEnabled = false;
				// Speakers for which isMiniberry() and isStrawberry() are both false read the
				// thresholds first and then the current millivolts, the two values the percentage
				// methods compare. All other headsets read talk time only.
				if (isSpeaker()) {
					isSpeaker = true;
					if (!isMiniberry() && !isStrawberry()) {
						updateBatteryMillivoltLevels();
						updateBatteryMillivolts();
					}
					else
						updateBatteryTalkTimeMinutes();
					if (hasLiveAudioFeature()) {
						hasLiveAudio = true;
						// Captured only when the feature exists. Without it the event below
						// receives null for this field rather than false.
						isLiveAudioEnabled = isLiveAudioEnabled();
						PridarixService.broadcastLiveAudioToggle();
					}
				} else {
					updateBatteryTalkTimeMinutes();
				}
				
				SystemEvents pridarixDeviceAttributes = SystemEvents.getDeviceConnectSuccessEvent(deviceAddress, getHardwareVersion(), getFirmwareVersion(), getHeadsetVersion(), BluetoothAdapter.getDefaultAdapter().getAddress(), isSpeaker, hasLiveAudio ? new Boolean(isLiveAudioEnabled) : null);
				// The event is written to the local database before the analog line check and the
				// device update.
				SystemEvents.builder.insert(CompanionProvider.getDatabase(), pridarixDeviceAttributes);
				
				// isAnalogLinePluggedIn() is false only for the is_mberry_v1_3() kind with no
				// wired audio, so only that case broadcasts the jaws mode state here.
				if(!isAnalogLinePluggedIn())
					{
						JBLog.d(TAG,"jawsmode: app reconnecting after user enables jawsmode, so checking to update UI..");
						broadcastJawsStatus();
						
					}

                // Update the device object

                DeviceRequest.PutDeviceRequestBody d = new DeviceRequest.PutDeviceRequestBody();
                // The server update uses getFullHardwareVersion(), while the connect event above
                // uses getHardwareVersion().
                d.hw_version = getFullHardwareVersion();
                d.firmware_version = getFirmwareVersion();

                // Submitted with null as the last argument. The success result is whatever status
                // the getDeviceInfo snapshot carries, not a fixed value.
                new DeviceRequest.PutDevice(CompanionApplication.getApp().getApplicationContext(), deviceAddress, d, null).submit();

                return getDeviceInfo();

            } catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				// Only exceptions with a message are classified. For example, "Connection refused"
				// gives CONNECTION_REFUSED, and all three version messages give
				// UNSUPPORTED_HEADSET_VERSION. A message matching none of the five strings leaves
				// ret and errorType null, and the break below then makes connect return null.
				if (e.getMessage() != null) {
					String errorType = null;
					if (e.getMessage().equals("Connection refused")) {
						ret = new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.CONNECTION_REFUSED);
						errorType = new String("CONNECTION_REFUSED");
					} else if (e.getMessage().equals("Service discovery failed")){
						ret = new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.DISCOVERY_FAILED);
						errorType = new String("DISCOVERY_FAILED");
					} else if (e.getMessage().equals("Unsupported headset software version")){
						ret = new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.UNSUPPORTED_HEADSET_VERSION);
						errorType = new String("UNSUPPORTED_HEADSET_VERSION");
					} else if (e.getMessage().equals("Unsupported hardware version")){
						ret = new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.UNSUPPORTED_HEADSET_VERSION);
						errorType = new String("UNSUPPORTED_HEADSET_VERSION");
					} else if (e.getMessage().equals("Unsupported firmware version")){
						ret = new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.UNSUPPORTED_HEADSET_VERSION);
						errorType = new String("UNSUPPORTED_HEADSET_VERSION");
					}
					
					// The failure event is recorded for each exception that has a message, matched
					// or not.
					SystemEvents pridarixDeviceErrorAttributes = SystemEvents.getDeviceConnectFailureEvent(device.getAddress(), errorType, BluetoothAdapter.getDefaultAdapter().getAddress());
					SystemEvents.builder.insert(CompanionProvider.getDatabase(), pridarixDeviceErrorAttributes);
					// Skips the Device lookup below, so a classified status is returned unchanged.
					break;
				}
			}
			
			// default code when got exception
			Device d = Device.query(deviceAddress);
			if(null == d || d.spp)
				ret = new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.CONNECTION_REFUSED);
			else
				ret = new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.NO_SPP);
		} while (false);
		
		return ret;
	}
	
	public boolean isAnalogLinePluggedIn()
	{
		// Defaults to true, so every kind other than is_mberry_v1_3() counts as plugged in; only
		// that kind asks isAudioWired().
		boolean status = true;
		if(is_mberry_v1_3())
			{
			JBLog.d(TAG,"jawsmode: and also custom eq, checking if analog line is plugged in: ");
			status = isAudioWired();
			}
		return status;
	}
	
	public void broadcastJawsStatus()
	{
		// Broadcasts only for the is_mberry_v1_3() kind.
		if(is_mberry_v1_3())
			{
			PridarixService.broadcastJawsModeChange(isDeviceInJawsMode());
			}
	}
	
	public boolean isDeviceInMultiPlayMode()
	{
		// Example: an is_mberry_v1_3() headset with isAudioWired() false returns
		// isDeviceInJawsMode(); every other headset, or a wired one, returns false.
		boolean b = false;
		
		if(!isAnalogLinePluggedIn())
		{
		b = isDeviceInJawsMode();
		}
	
		
		return b;
	}
	
	@Override
	public void disconnect() {
		// Clears the forwarding target, so callbacks after a disconnect are only logged.
		super.disconnect();
		listener = null;
	}
	

	/**
	 * Register Bluetooth Headset state change.
	 * @param playService
	 */
	 protected void registerHeadsetEvent(boolean playService) {
		// Dropping all pending registration messages means only the latest request runs. arg1
		// carries playService as 1 or 0, and arg2 starts at 1; the callback sets it to 0 when
		// registration fails.
		handler.removeMessages(MESSAGE_REGISTRATION_NORMAL);
		handler.removeMessages(MESSAGE_REGISTRATION_OFFHOOK);
		handler.removeMessages(MESSAGE_REGISTRATION_DIALING);
		Message msg = handler.obtainMessage(MESSAGE_REGISTRATION_NORMAL);
		msg.arg1 = (playService ? 1 : 0);
		msg.arg2 = 1;
		handler.sendMessage(msg);
	}
	
	 protected void registerCallActiveNotifications() {
		// Same replace-and-post pattern, with the OFFHOOK code and no playService flag.
		handler.removeMessages(MESSAGE_REGISTRATION_NORMAL);
		handler.removeMessages(MESSAGE_REGISTRATION_OFFHOOK);
		handler.removeMessages(MESSAGE_REGISTRATION_DIALING);
		Message msg = handler.obtainMessage(MESSAGE_REGISTRATION_OFFHOOK);
		msg.arg2 = 1;
		handler.sendMessage(msg);
	}
	
	protected void registerSpeedDialNotifications() {
		// Same pattern, with the DIALING code.
		handler.removeMessages(MESSAGE_REGISTRATION_NORMAL);
		handler.removeMessages(MESSAGE_REGISTRATION_OFFHOOK);
		handler.removeMessages(MESSAGE_REGISTRATION_DIALING);
		Message msg = handler.obtainMessage(MESSAGE_REGISTRATION_DIALING);
		msg.arg2 = 1;
		handler.sendMessage(msg);
	}
	
	/**
	 * Registration of headset events handling
	 */
	private android.os.Handler.Callback registerHeadsetEventsCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// Runs on the handler thread. A message that arrives while disconnected is dropped,
			// not retried. All registrations are reset first, so each message replaces the
			// registered set rather than adding to it, and true marks the message as handled
			// either way.
			if (isConnected()) {
				try {
					resetNotificationsOrThrow();
					if (msg.what == MESSAGE_REGISTRATION_NORMAL) {
						registerHeadsetEventOrThrow(msg.arg1 != 0);
					} else if (msg.what == MESSAGE_REGISTRATION_OFFHOOK) {
						// OFFHOOK and DIALING both register EventSCOLinkOpen; they differ only in
						// the mask passed, -4 versus -2.
						registerNotificationOrThrow(events.EventSCOLinkOpen, (short) -4, false);
					} else if (msg.what == MESSAGE_REGISTRATION_DIALING) {
						registerNotificationOrThrow(events.EventSCOLinkOpen, (short) -2, false);
					}
				} catch (PridarixDeviceException e) {
					// Failure is only logged. Events registered before the failing call stay
					// registered, and later ones in the sequence are skipped.
					JBLog.e(TAG, "PridarixDeviceException >>> " + e.getMessage());
					msg.arg2 = 0;
				}
			}
			return true;
		}
	};
	
	 private void registerHeadsetEventOrThrow(boolean playService) throws PridarixDeviceException {
		// The first matching kind check wins, in this chain order, and a headset matching none
		// registers nothing after the reset. In play mode the button events pass ccRepeat true;
		// outside it most pass false.
		if (isMiniberry() || isStrawberry()) {
			if (!playService) {
				registerNotificationOrThrow(events.EventLongPressEnd, (short) -1, false);
				registerNotificationOrThrow(events.HFP_RING_IND, (short) -1, false);
				registerNotificationOrThrow(events.EventSCOLinkOpen, (short) -2, false);
				registerNotificationOrThrow(events.EventToggle3dA2dp, (short) -1, false);
			} else {
				registerNotificationOrThrow(events.EventSinglePress, (short) -1, true);
				registerNotificationOrThrow(events.EventLongPressEnd, (short) -1, true);
				registerNotificationOrThrow(events.EventLongPressStart, (short) -1, true);
				registerUserNotificationsOrThrow(false);
			}
		} else if (isJamberry()) {
			// Outside play mode, isJamberry() adds EventSinglePress and EventToggle3dA2dp. In play
			// mode it keeps EventToggle3dA2dp alongside the button events.
			if (!playService) {
				registerNotificationOrThrow(events.EventLongPressEnd, (short) -1, false);
				registerNotificationOrThrow(events.HFP_RING_IND, (short) -1, false);
				registerNotificationOrThrow(events.EventSCOLinkOpen, (short) -2, false);
				registerNotificationOrThrow(events.EventSinglePress, (short) -1, true);
				registerNotificationOrThrow(events.EventToggle3dA2dp, (short) -1, false);
			} else {
				registerNotificationOrThrow(events.EventLongPressEnd, (short) -1, true);
				registerNotificationOrThrow(events.EventSinglePress, (short) -1, true);
				registerNotificationOrThrow(events.EventLongPressStart, (short) -1, true);
				registerNotificationOrThrow(events.EventToggle3dA2dp, (short) -1, false);
				registerUserNotificationsOrThrow(false);
			}
		} else if (isICONHD()) {
			if (!playService) {
				registerNotificationOrThrow(events.EventLongPressEnd, (short) -1, false);
				registerNotificationOrThrow(events.HFP_RING_IND, (short) -1, false);
				registerNotificationOrThrow(events.EventSCOLinkOpen, (short) -2, false);
				registerNotificationOrThrow(events.EventSinglePress, (short) -1, true);
			} else {			
				registerNotificationOrThrow(events.EventLongPressEnd, (short) -1, true);
				registerNotificationOrThrow(events.EventAvrcpPause, (short) -1, true);
				registerNotificationOrThrow(events.EventLongPressStart, (short) -1, true);
				registerUserNotificationsOrThrow(false);
			}
		} else if (isICON()){
			if (!playService) {					
				registerNotificationOrThrow(events.EventLongPressEnd, (short) -1, false);
				registerNotificationOrThrow(events.EventSinglePress, (short) -1, true);
				registerNotificationOrThrow(events.EventSCOLinkOpen, (short) -2, false);
				registerNotificationOrThrow(events.HFP_RING_IND, (short) -1, false);
			} else {
				registerNotificationOrThrow(events.EventLongPressEnd, (short) -1, true);
				registerNotificationOrThrow(events.EventSinglePress, (short) -1, true);
				registerNotificationOrThrow(events.EventLongPressStart, (short) -1, true);
				registerUserNotificationsOrThrow(false);
			}
		} else if (isEAMES()){
			// EventSCOLinkOpen is registered in both modes here, and EventToggle3dA2dp only when
			// the live audio feature exists.
			if (!playService) {
				registerNotificationOrThrow(events.EventLongPressEnd, (short) -1, false);
				registerNotificationOrThrow(events.EventSCOLinkOpen, (short) -2, false);
				registerNotificationOrThrow(events.EventSinglePress, (short) -1, true);
				registerNotificationOrThrow(events.EventLongPressStart, (short) -1, false);
				if (hasLiveAudioFeature()) {
					registerNotificationOrThrow(events.EventToggle3dA2dp, (short) -1, false);
				}
			} else {
				registerNotificationOrThrow(events.EventLongPressEnd, (short) -1, true);
				registerNotificationOrThrow(events.EventSCOLinkOpen, (short) -2, false);
				registerNotificationOrThrow(events.EventSinglePress, (short) -1, true);
				registerNotificationOrThrow(events.EventLongPressStart, (short) -1, true);
				if (hasLiveAudioFeature()) {
					registerNotificationOrThrow(events.EventToggle3dA2dp, (short) -1, false);
				}
			}
		} else if (isERA()){
			// Same as the previous branch, without the live audio toggle and without user
			// notifications.
			if (!playService) {
				registerNotificationOrThrow(events.EventLongPressEnd, (short) -1, false);
				registerNotificationOrThrow(events.EventSCOLinkOpen, (short) -2, false);
				registerNotificationOrThrow(events.EventSinglePress, (short) -1, true);
				registerNotificationOrThrow(events.EventLongPressStart, (short) -1, false);
			} else {
				registerNotificationOrThrow(events.EventLongPressEnd, (short) -1, true);
				registerNotificationOrThrow(events.EventSCOLinkOpen, (short) -2, false);
				registerNotificationOrThrow(events.EventSinglePress, (short) -1, true);
				registerNotificationOrThrow(events.EventLongPressStart, (short) -1, true);
			}
		} else if (isWatson()){
			if (!playService) {
				registerNotificationOrThrow(events.EventLongPressEnd, (short) -1, false);
				registerNotificationOrThrow(events.HFP_RING_IND, (short) -1, false);
				registerNotificationOrThrow(events.EventSCOLinkOpen, (short) -2, false);
				// Outside play mode, isWatson() registers the find-my-headset start event, which
				// onHeadsetEvent turns into a locator broadcast.
				registerNotificationOrThrow(events.Event2FindMyHeadset, (short) -2, false);
			} else {
				registerNotificationOrThrow(events.EventSinglePress, (short) -1, true);
				registerNotificationOrThrow(events.EventLongPressEnd, (short) -1, true);
				registerNotificationOrThrow(events.EventLongPressStart, (short) -1, true);
				registerUserNotificationsOrThrow(false);				
			}
		}
	}
	
	/**
	 * Handler for all accepted Bluetooth headset events
	 * @param event
	 * @param state
	 */
	protected void onHeadsetEvent(JciEvents.HSEvent event, AudioLink.LinkState state) {
		// Events are compared by reference against the events table, and any event not listed is
		// ignored. Ring, answered and HFP ring indications all map to onPhoneCall; AvrcpPlay is
		// always ignored, and AvrcpPause is ignored on isJamberry() headsets.
		JBLog.d(TAG, "onHeasetEvent " + event.toString());
		
		if (events.EventLongPressEnd == event) {
			state.onLongPressEnd();
		} else if (events.EventSCOLinkClose == event) {
			state.onScoLinkClose();
		} else if (events.EventSCOLinkOpen == event) {
			state.onScoLinkOpen();
		} else if (events.EventSinglePress == event) {
			state.onSinglePress();
		} else if (events.EventAvrcpPause == event) {
			if (isJamberry() == false) state.onAvrcpPause();
		} else if (events.EventAvrcpPlay == event) {
			// ignored 
		} else if (events.EventLongPressStart == event) {
			state.onLongPressStart();
		} else if (events.HFP_RING_IND == event) {
			state.onPhoneCall();
		} else if (events.EventRingInd == event) {
			state.onPhoneCall();
		} else if (events.Event2A2dpStartStreamAwaiting0SuspendTimeout == event) {
			state.onA2dpStartStreamAwaitingSuspendTimeout();
		} else if (events.EventCallAnswered == event) {
			state.onPhoneCall();
		} else if (events.EventEndOfCall == event) {
			state.onPhoneIdle();
		} else if (events.EventToggle3dA2dp == event) {
			// The cache is cleared at once, while the broadcast runs on a new thread after 1500 ms
			// so the caller is not blocked. An interrupt during the sleep skips the broadcast.
			resetDSP8cache();
			
			// give the headset firmware time to handle this event before broadcasting
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1500);
						PridarixService.broadcastLiveAudioToggle();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			
			t.start();
		} else if (events.Event2EnableSilentMode == event){
			// Both silent mode events send the same toggle broadcast without a state value.
			PridarixService.broadcastSilentModeToggle();
        } else if (events.Event2DisableSilentMode == event){
        	PridarixService.broadcastSilentModeToggle();
        } else if (events.Event2FindMyHeadset == event) {
        	// Start and stop events keep the field and the broadcast in step.
        	isLocatorOn = true;
        	PridarixService.broadcastLocatorChange(true);
        } else if(events.Event2FindMyHeadsetStop == event) {
        	isLocatorOn = false;
        	PridarixService.broadcastLocatorChange(false);
        }
	}

	public boolean isLocatorOn() {
		// Reflects the last event, successful setLocator call or connect reset. It does not query
		// the headset.
		return isLocatorOn;
	}
	
    @Override
    public boolean setLocator(boolean isLoactorOn) {
    	// The field changes only when the base class reports success; on failure the old value is
    	// kept and false is returned.
    	boolean ret = false;
    	
    	if (super.setLocator(isLoactorOn)) {
            this.isLocatorOn = isLoactorOn;
            ret = true;
    	}
    	
        return ret;
    }

	void playTone() {
		// Does nothing while disconnected. isICON(), isICONHD() and isJamberry() headsets get one
		// command string, and all others get the other.
		if (isConnected()) {
			String toneString;
			if (isICON() || isICONHD()) {
				toneString = "@tone=d\r";			
			} else {
				if (isJamberry()) {
					toneString = "@tone=d\r";
				} else {
					toneString = "@play=35\r";
				}
			}
			playTone(toneString);
		}
	}
	
	/**
	 * @param isSco whether the tone is played over SCO
	 * @return tone duration in milliseconds
	 */
	int getToneDuration(boolean isSco) {		
		// Example: an isICON() headset gets 1500 either way; any other headset gets 1000 when
		// isSco is false and 1500 over SCO.
		int ret = 1500;
		
		if (!isICON() && !isSco) {
			ret = 1000;
		}
		
		return ret;
	}
	
	/**
	 * 
	 * @return Pridarix device information
	 */
	public PridarixDeviceInfo getDeviceInfo() {
		
		// Checks run in order, and the first match wins: Bluetooth off gives BLUETOOTH_NOT_ENABLED
		// even while connected. When not connected: no stored address gives NOT_CONNECTED, and a
		// missing or spp Device record gives NOT_CONNECTED. A bonded device with that address that
		// the headset proxy reports as connected gives NO_SPP; anything else gives NOT_CONNECTED.
		PridarixDeviceInfo ret = null;
		
		do {
			
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				ret = new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.BLUETOOTH_NOT_ENABLED);
				break;
			}
						
			if (!isConnected()) {
				if (null == deviceAddress || deviceAddress.length() == 0) {
					ret = new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.NOT_CONNECTED);
					break;
				}
				
				Device d = Device.query( deviceAddress);
				if(null == d || d.spp)
				{
					ret = new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.NOT_CONNECTED);
					break;
				}
				
				Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
				for (Iterator<BluetoothDevice> itr = pairedDevices.iterator(); itr.hasNext();) {
					BluetoothDevice dev = itr.next();
					String address = dev.getAddress();
					if (deviceAddress.equalsIgnoreCase(address)) {
						// paired
						
						if(instance().isDeviceConnected(dev))
							{
							ret = new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.NO_SPP);
							break;
							}
					}
				}
				
				
				// no paired and connected device matches the address
				if (null == ret) {
					ret = new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.NOT_CONNECTED);
				}
				
				break;
			}
			
			// Connected snapshot. batteryMinsOrPercent holds the threshold percentage for speakers
			// not matching isMiniberry() or isStrawberry(), and the talk time field otherwise.
			ret = new PridarixDeviceInfo();
			ret.friendlyName = getFriendlyName();
			ret.address = deviceAddress;
			ret.status = PridarixDeviceInfo.DeviceStatus.CONNECTED;
			if (!isMiniberry() && !isStrawberry()) {
				if (isSpeaker()) {
					ret.batteryMinsOrPercent = getCachedBatteryPercentageRemaining();
				} else {
					ret.batteryMinsOrPercent = getCachedBatteryTalkTimeMinutes();
				}
			} else {
				ret.batteryMinsOrPercent = getCachedBatteryTalkTimeMinutes();
			}
		} while (false);
		
		
		return ret;
	}
	
	/**
	 * 
	 * @return Bluetooth Address of the Pridarix device
	 */
	public String getBluetoothAddress() {
		// Still set after a disconnect or a failed connect.
		return deviceAddress;
	}
	
	/**
	 * Refreshes the cached battery level
	 */
	void updateBatteryLevel()
	{
		
		// For speakers, only the millivolts are refreshed; the thresholds stay as read at connect.
		if (!isMiniberry() && !isStrawberry()) {
			if (isSpeaker()) {
				updateBatteryMillivolts();
			} else  {
				updateBatteryTalkTimeMinutes();
			}
		} else {
			updateBatteryTalkTimeMinutes();
		}
	}
	
	/**
	 * Get Battery [talkTime,percentage] tuple
	 * @return 	Array of battery details [talkTime,percentage] - {[0],[1]} consequently 
	 */
	int[] getCachedBattery() {
	    // hardware, resp. device information is displayed in a way which is dependent to the
		// hardware specie
		int[] battery = new int[2];	
		
		if (!isMiniberry() && !isStrawberry()) {
		    if (isSpeaker()) {
		        if (null != cachedBatteryMillivoltLevels) {
		            if (cachedBatteryMillivolts > cachedBatteryMillivoltLevels[4]) {
		                battery[1] = 100;
		            } else if (cachedBatteryMillivolts > cachedBatteryMillivoltLevels[3]) {
		                battery[1] = 75;
		            } else if (cachedBatteryMillivolts > cachedBatteryMillivoltLevels[2]) {
		                battery[1] = 50;
		            } else if (cachedBatteryMillivolts > cachedBatteryMillivoltLevels[1]) {
		                battery[1] = 25;
		            } else if (cachedBatteryMillivolts > cachedBatteryMillivoltLevels[0]) {
		                battery[1] = 25;
		            }
		        }
		    } else  {
				battery[0] = cachedBatteryTalkTimeMinutes;
		    }
		} else {
			battery[1] = cachedBatteryTalkTimeMinutes;
		}

		JBLog.d(TAG,"getCachedBattery " + battery[0] + ":" + battery[1]);
		return battery;
	}

	
	
	/**
	 * Pridarix device talk time in minutes
	 */
	public int getCachedBatteryTalkTimeMinutes() {
		return cachedBatteryTalkTimeMinutes;
	}
	
	private void updateBatteryTalkTimeMinutes() {
		// Stores 0, not -1, when disconnected or when the headset returns null.
		if (!isConnected()) {
			cachedBatteryTalkTimeMinutes = 0;
		} else {
			Integer i = getBatteryTalkTimeMinutesOrPercent();
			if (null == i) {
				cachedBatteryTalkTimeMinutes = 0;
			} else {
				cachedBatteryTalkTimeMinutes = i;
			}
		}
	}
	
	/**
	 * Get Battery millolts [0.,4.]
	 * @return Array of battery millivots [0.,4.]
	 */
	int[] getCachedBatteryMillivoltLevels() {
		return cachedBatteryMillivoltLevels;
	}
	
	private void updateBatteryMillivoltLevels()	{
		// Cleared first, so stale thresholds never survive a disconnected or failed read. The log
		// line reads five entries.
		cachedBatteryMillivoltLevels = null;
		if (isConnected()) {
			cachedBatteryMillivoltLevels = getBatteryMillivoltLevels();
			if (null != cachedBatteryMillivoltLevels) {
				JBLog.d(TAG,"Battery thresholds are - [" + cachedBatteryMillivoltLevels[0] + "," +
						cachedBatteryMillivoltLevels[1] + 
						"," + cachedBatteryMillivoltLevels[2] +
						"," + cachedBatteryMillivoltLevels[3] +
						"," + cachedBatteryMillivoltLevels[4] + "]");
				
			} else {
				JBLog.d(TAG,"Battery thresholds are empty");
			}
		}
	}
	
	/**
	 * Battery charge level in millivots at the instance call of method
	 * @return Battery level in millivots
	 */
	int getCachedBatteryMillivolts() {
		return cachedBatteryMillivolts;
	}
	
	private void updateBatteryMillivolts() {
		// Stores 0 when disconnected.
		cachedBatteryMillivolts = 0;
		if (isConnected()) {
			cachedBatteryMillivolts = getBatteryMillivolts();
		}
	}	
	
	/**
	 * Remaining battery percentage		
	 */
	public int getCachedBatteryPercentageRemaining() {
		// Unlike getCachedBattery, isWatson() is excluded here, so it returns the talk time field
		// directly. For non-speakers, integer division: 135 minutes gives 13500/270 = 50 (330 for
		// isERA(), so 165 gives 50). The result is not clamped, so 300 minutes gives 111, and the
		// initial -1 gives -100/270 = 0.
		int percentageRemaining = 0;	// default value

		if (!isMiniberry() && !isStrawberry() && !isWatson()) {
			if (isSpeaker()) {
				if (null != cachedBatteryMillivoltLevels) {
					if (cachedBatteryMillivolts > cachedBatteryMillivoltLevels[4]) {
						percentageRemaining = 100;
					} else if (cachedBatteryMillivolts > cachedBatteryMillivoltLevels[3]) {
						percentageRemaining = 75;
					} else if (cachedBatteryMillivolts > cachedBatteryMillivoltLevels[2]) {
						percentageRemaining = 50;
					} else if (cachedBatteryMillivolts > cachedBatteryMillivoltLevels[1]) {
						percentageRemaining = 25;
					} else if (cachedBatteryMillivolts > cachedBatteryMillivoltLevels[0]) {
						percentageRemaining = 25;
					}					
				}
			} else {
				int maxTalkTime = 270;
				if (isERA())
					maxTalkTime = 330;
				percentageRemaining = cachedBatteryTalkTimeMinutes * 100 / maxTalkTime;
			}
		} else {
			percentageRemaining = cachedBatteryTalkTimeMinutes;
		}
		return percentageRemaining;

	} 

    /**
     * Send user-noti-reg command
     * @param exclusive
     */
	void registerUserNotificationsOrThrow(boolean exclusive) throws PridarixDeviceException {
		// Silently does nothing while disconnected; it throws only when the headset call returns
		// false.
		if (isConnected()) {
			JBLog.d(TAG, "registerUserNotifications()");
			if (!registerUserNotifications(exclusive)) {
				throw new PridarixDeviceException("Failed to register user notifications");
			}	
		}
	}
	
    /**
     * Cancel user notification
     */
	void internalCancelUserNotifications() throws PridarixDeviceException {
		// Same rule as registration: skipped while disconnected, and it throws on a false result.
		if (isConnected()) {
			JBLog.d(TAG, "cancelUserNotifications()");
			if (!cancelUserNotifications()) {
				throw new PridarixDeviceException("Failed to cancel user notifications");
			}
		}
	}
	
    /**
     * Send not-reg comment
     * @param event
     * @param messageIDmask
     * @param ccRepeat
     * @throws PridarixDeviceException
     */
	void registerNotificationOrThrow(JciEvents.HSEvent event, short messageIDmask, boolean ccRepeat) throws PridarixDeviceException {
		// A null event or a disconnected headset is skipped silently. The mask is sign-extended to
		// int before formatting, so (short) -1 logs as ffffffff and -2 as fffffffe.
		if (isConnected() && event != null) {
			JBLog.d(TAG, "registerNotification >>> messageIDbase: 0x" + Integer.toHexString(event.id()) + ", messageIDmask: 0x" + Integer.toHexString(messageIDmask));
			if (!registerNotification(event,messageIDmask,ccRepeat)) {
				throw new PridarixDeviceException("Failed to register notification: " + event.id());
			}	
		}
	}
	
    /**
     * Cancel notification
     * @param event
     * @param messageIDmask
     */
	void internalCancelNotification(JciEvents.HSEvent event, short messageIDmask) throws PridarixDeviceException {
		// Skipped silently under the same two conditions as registration.
		if (isConnected() && event != null) {
			if (!cancelNotification(event, messageIDmask)) {
				throw new PridarixDeviceException("Failed to cancel notification: " + event.id());
			}
		}
	}
	
   /**
    * Reset the notification
    */
	void resetNotificationsOrThrow() throws PridarixDeviceException {
		// Called by the handler callback before each re-registration, so a failure here aborts the
		// whole registration message.
		if (isConnected()) {
			JBLog.d(TAG, "resetNotifications >>>");
			if (!resetRegistrations()) {
				throw new PridarixDeviceException("Failed to reset notifications");
			}
		}
	}

	@Override
	public void OnHeadsetEvent(JciEvents.HSEvent event, String messageLogName) {
		// Each of the forwarders below logs, then passes the call on only if a listener is set, so
		// between disconnect() and the next setEventHandler call they only log.
		JBLog.i(TAG, "OnHeadsetEvent >> " + messageLogName + ", ID: 0x" + Integer.toHexString(event.id()));

		if (null != listener)
			listener.OnHeadsetEvent(event, messageLogName);
	}

	@Override
	public void OnButton(int buttonID) {
		JBLog.i(TAG, "OnButton >> buttonID: " + buttonID);
		
		if (null != listener)
			listener.OnButton(buttonID);
	}

	@Override
	public void OnHfpActivity() {
		JBLog.i(TAG, "OnHfpActivity >>");

		if (null != listener)
			listener.OnHfpActivity();
	}

	@Override
	public void OnIncomingCallRing() {
		JBLog.i(TAG, "OnIncomingCallRing >>");

		if (null != listener)
			listener.OnIncomingCallRing();
	}

	@Override
	public void OnIncomingCallStarted() {
		JBLog.i(TAG, "OnIncomingCallStarted >>");

		if (null != listener)
			listener.OnIncomingCallStarted();
	}

	@Override
	public void OnCallEnded() {
		JBLog.i(TAG, "OnCallEnded >>");

		if (null != listener)
			listener.OnCallEnded();
	}

	@Override
	public void OnConnectionStateChange() {
		JBLog.i(TAG, "OnConnectionStateChange >>");

		if (null != listener)
			listener.OnConnectionStateChange();
	}
	
	
	@Override
	public void OnConnectionAttemptFailed() {
		JBLog.i(TAG, "OnConnectionAttemptFailed >>");

		if (null != listener)
			listener.OnConnectionAttemptFailed();
	}
	
	
	/**
	 * An inner, non-static class, so each instance is tied to the enclosing device object.
	 */
	class PridarixDeviceException extends Exception {
		private static final long serialVersionUID = 1295208635677922901L;

		PridarixDeviceException(String msg) {
			super(msg);
		}
	}
	
}
