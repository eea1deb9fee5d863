/*
 * Runs the Bluetooth audio link to a headset as a state machine. Each AudioLink method forwards to
 * the current LinkState object, and states replace themselves through changeState. A connect moves
 * LinkDisconnected to LinkConnected, and open picks an SCO or A2DP channel: ScoLinkClosed or
 * A2dpLinkClosed waits on an AudioChannelVerifier, then ScoLinkOpened or A2dpLinkOpened is
 * entered, and play moves on to AudioPlaying. Phone calls and long presses divert to CallActive
 * and SpeedDialing, which later fall back to LinkConnected. States built on EnqueueLink pause the
 * shared widgetQueue when created, and entering LinkConnected resumes it.
 */
package com.pridarix.audiowidgets;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.pridarix.bluetooth.Bluetooth;
import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.R;
import com.pridarix.companion.api.DeviceRequest;
import com.pridarix.companion.datamodel.Device;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.jci.JciEvents;
import com.pridarix.util.JBLog;

import java.io.IOException;
import java.util.Set;

/**
 * Implements the focus listener so that the same object is passed to every requestAudioFocus and
 * abandonAudioFocus call in the states.
 */
class AudioLink implements AudioManager.OnAudioFocusChangeListener {

	private final static String TAG = AudioLink.class.getSimpleName();
	
	private Context context;
	/**
	 * Every outer call reads this field afresh, so when a step changes state partway through a
	 * method, later steps of that method reach the new state.
	 */
	private LinkState state = null;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Used to update the notification, as the device event handler, and to post and cancel the
	 * delayed Runnables of ScoLinkOpened, SpeedDialing, CallActive and AudioPlaying.
	 */
	private IPridarixAudioManager anm = null;
	private IAudioMenu menu;
	private AudioWidgetQueue widgetQueue;
	private AudioManager am;
	private TelephonyManager tm;
	/**
	 * Wall-clock time in milliseconds when the headset's tone ends, set by OpLink.playTone, or 0
	 * when no tone was played; AudioPlaying's constructor sleeps until it passes.
	 */
	private long toneEndTime;
	/**
	 * Last A2DP sink state passed to onA2dpSinkStateChange; A2dpLinkClosed.open and
	 * AudioPlaying.stop read it to tell whether the sink is already streaming.
	 */
	private int lastA2dpState = Bluetooth.A2dp.getDisconnectedState();

	AudioLink(Context context, IPridarixAudioManager anm) {
		this.context = context;
		this.anm = anm;
		this.am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		this.tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Constructing LinkDisconnected has side effects: it disconnects PridarixDevice and reports
		// device info.
		this.state = new LinkDisconnected();
		// The queue is assigned only after the initial state exists, so LinkDisconnected's
		// constructor must not touch widgetQueue.
		this.widgetQueue = new AudioWidgetQueue(this);
	}

	/**
	 * bind menu
	 * @param m
	 */
	void bindMenu(IAudioMenu m) {
		// Until a menu is bound, OpLink.onSinglePress ignores presses, so the background menu call
		// never runs against a null menu.
		this.menu = m;
	}

	/**
	 * state change
	 * @param s
	 */
	private void changeState(LinkState s) {
		// Only the reference changes here; nothing is called on the state being replaced.
		this.state = s;
		// Entering LinkConnected lets queued widgets flow again, once it is the state they meet.
		if (s instanceof DequeueLink) {
			widgetQueue.resume();
		}
	}

	Boolean isPridarixDeviceInCall() {
		// True only in CallActive, not while SpeedDialing or while playing.
		if (this.state instanceof CallActive) {
			return true;
		} else {
			return false;
		}
	}


	/******************************** Link State Handling ****************************************/
	synchronized void connect() {
		JBLog.i(TAG, "AudioLink >>> Connecting ...");

		// Only LinkDisconnected overrides connect, where it scans bonded devices and may move to
		// LinkConnected; every other state inherits NoopLink.connect and only logs.
		this.state.connect();
		this.anm.updateNotification();
		// The jaws status is re-broadcast only when the analog line is not plugged in.
		if (PridarixDevice.instance().isAnalogLinePluggedIn() == false) {
			JBLog.d(TAG, "jawsmode: user enables jawsmode while streaming audio so checking..");
			PridarixDevice.instance().broadcastJawsStatus();
		}
	}

	void disconnect() {
		JBLog.i(TAG, "AudioLink >>> Disconnecting ...");

		// The device is disconnected first, so ScoLinkOpened.run, reached through close(true),
		// finds it gone and goes to LinkDisconnected rather than LinkConnected.
		if (PridarixDevice.instance().isConnected()) {
			PridarixDevice.instance().disconnect();
		}
		// Each of the three calls reads the state anew. From AudioPlaying on SCO with an empty
		// queue, stop(true) moves to ScoLinkOpened and schedules a delayed close. close(true) then
		// cancels that close and runs it at once, which reaches LinkDisconnected, and disconnect
		// afterwards only logs.
		this.state.stop(true);
		this.state.close(true);
		this.state.disconnect();
	}

	synchronized void open() {
		JBLog.i(TAG, "AudioLink >>> Openning ...");

		// connect comes first so that a call made in LinkDisconnected can reach LinkConnected
		// before open picks a channel; if connecting fails the state stays LinkDisconnected and
		// open only logs.
		this.state.connect();
		this.state.open();
	}

	synchronized void close() {
		JBLog.i(TAG, "AudioLink >>> Closing ...");

		// A non-forced close: ScoLinkOpened delays it 5 seconds, A2dpLinkOpened ignores it, and
		// the two Closed states act on it at once because they ignore force.
		this.state.close(false);
	}

	synchronized void play(IAudioWidget w) {
		JBLog.i(TAG, "AudioLink >>> Playing ...");

		if (w == null) {
			JBLog.e(TAG, "AudioLink >>> Aborting ... IAudioWidget is null");
			return;
		}
		this.state.play(w);
	}

	void enqueue(IAudioWidget w) {
		JBLog.i(TAG, "AudioLink >>> Queuing ...");

		// Not synchronized. DequeueLink pushes the widget and resumes the queue; EnqueueLink,
		// SpeedDialing and CallActive only push it; LinkDisconnected drops it.
		this.state.enqueue(w);
	}

	synchronized void stop(boolean force) {
		JBLog.i(TAG, "AudioLink >>> Stopping ...");

		this.state.stop(force);
		this.anm.updateNotification();
	}

	void onScoAudioStateChange(int state) {
		// Not synchronized, so an SCO event can reach a ScoLinkClosed whose open is parked inside
		// the synchronized open() and release it.
		this.state.onScoAudioStateChange(state);
	}

	boolean onScoLinkOpen() {
		// Only a ScoLinkClosed state is notified; in any other state the event is not forwarded
		// and false tells the caller so.
		if (this.state instanceof ScoLinkClosed) {
			this.state.onScoLinkOpen();
			return true;
		}
		return false;
	}
	
	void onA2dpSinkStateChange(int state) {
		// Stored before forwarding, so the state handling the event and later checks in
		// AudioPlaying.stop see the newest value; being unsynchronized, it can also release an
		// A2dpLinkClosed.open parked under the AudioLink lock.
		lastA2dpState = state;
		this.state.onA2dpSinkStateChange(state);
	}


	/*****************************************************************************************
	 * Audio Focus Listener
	 *****************************************************************************************/
	/*
	 * (non-Javadoc)
	 * @see android.media.AudioManager.OnAudioFocusChangeListener#onAudioFocusChange(int)
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {

		JBLog.i(TAG, "AudioLink >>> onAudioFocusChange: " + focusChange);

		// Only permanent loss stops playback, and it does so forcibly; transient losses and focus
		// gains are ignored.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			this.stop(true);
		}
	}

	
	/******************************************************************************************
	 * Media Listeners
	 *****************************************************************************************/
	void onPhonseStateChange(String state) {
		// Every state other than idle counts as a call, so offhook and ringing are handled alike.
		if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			this.state.onPhoneIdle();
		} else {
			this.state.onPhoneCall();
		}

		String eventString = null;
		if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			eventString = "idle";
		} else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			eventString = "offhook";
		} else {
			eventString = "ringing";
		}

		// The event records whether A2DP and SCO routing were on at the moment of the change.
		SystemEvents e = SystemEvents.getPhoneStateChangeEvent(eventString, String.valueOf(this.am.isBluetoothA2dpOn()), String.valueOf(this.am.isBluetoothScoOn()));
		SystemEvents.builder.insert(CompanionProvider.getDatabase(), e);
	}

	void onDeviceDisconnected(BluetoothDevice d) {
		// If PridarixDevice is already disconnected, the loss of any device tears the link down;
		// otherwise only a device whose address matches the current device info does, and nothing
		// happens when that info is null.
		if (!PridarixDevice.instance().isConnected()) {
			this.disconnect();
		} else {
			PridarixDeviceInfo di = PridarixDevice.instance().getDeviceInfo();

			if (di != null && d.getAddress().equals(di.address)) {
				this.disconnect();
			}
		}
	}

	boolean isConnected() {
		// Every state except LinkDisconnected counts as connected, including CallActive and
		// SpeedDialing.
		return !(state instanceof LinkDisconnected);
	}
	
	
	/****************************************************************************************
	 * PridarixDevice entry points
	 ***************************************************************************************/
	private void registerHeadsetEvent() {
		this.registerHeadsetEvent(false);
	}

	private void registerHeadsetEvent(boolean playing) {
		// Both overloads do nothing unless PridarixDevice is connected; the flag is true only when
		// AudioPlaying's constructor calls it.
		if (PridarixDevice.instance().isConnected()) {
			PridarixDevice.instance().registerHeadsetEvent(playing);
		}
	}

	void onHeadsetEvent(JciEvents.HSEvent event) {
		if (PridarixDevice.instance().isConnected()) {
			PridarixDevice.instance().onHeadsetEvent(event, this.state);
		}
	}

	
	/****************************************************************************************
	 * Audio Interface
	 ***************************************************************************************/
	int getCallState() {
		return tm.getCallState();
	}

	int getStreamType() {
		// Voice-call stream for ICON devices, when A2DP routing is off, or while in a call; music
		// stream only for A2DP outside a call. Example: a non-ICON device with A2DP on in
		// MODE_NORMAL gets STREAM_MUSIC.
		return (PridarixDevice.instance().isICON() || this.am.isBluetoothA2dpOn() == false || this.am.getMode() == AudioManager.MODE_IN_CALL) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
	}

	void playTone() {
		this.state.playTone();
	}
	
	
	/*****************************************************************************************
	 * Audio Link User Interface
	 ****************************************************************************************/
	private void initTts() {
		// Builds the shared TTS instance on a separate thread so that open() does not wait for it.
		// An IOException is only printed, and AudioPlaying.play calls instance again for speech
		// widgets.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					TextToSpeechPlayer.instance(context);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	private void onSinglePress() {
		// Calls the bound menu on a new thread so the caller is not held; a RemoteException is
		// only printed.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					menu.onSinglePress();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	
	/*****************************************************************************************
	 * LinkState Interface 
	 ****************************************************************************************/
	abstract class LinkState {

		abstract void connect();

		abstract void disconnect();

		abstract void open();

		abstract void close(boolean force);

		abstract void play(IAudioWidget w);

		abstract void enqueue(IAudioWidget w);

		abstract void stop(boolean force);

		abstract void onA2dpStartStreamAwaitingSuspendTimeout();

		abstract void onPhoneCall();

		abstract void onPhoneIdle();

		 /**
		  * The SCO Link was opened and ready for streams
		  */
		 abstract void onScoLinkOpen();

		abstract void onScoLinkClose();

		abstract void onSinglePress();

		abstract void onAvrcpPause();

		abstract void onLongPressStart();

		abstract void onLongPressEnd();

		abstract void onScoAudioStateChange(int state);

		abstract void onA2dpSinkStateChange(int state);

		abstract void playTone();

		/**
		 * Routed to the outer changeState so that its queue-resume rule applies to every
		 * transition.
		 */
		protected void changeState(LinkState s) {
			AudioLink.this.changeState(s);
		}
	}


	/*****************************************************************************************
	 * LinkState Classes 
	 ****************************************************************************************/
	/**
	 * LinkState 
	 * AudioLink not connected, an A2DP SINK not connected
	 * Audio channel not available
	 * User interface not available
	 */
	private class LinkDisconnected extends NoopLink {

		/**
		 * Runs on every entry, including the one from AudioLink's constructor, so each fall to
		 * LinkDisconnected disconnects PridarixDevice again and reports its device info.
		 */
		LinkDisconnected() {
			JBLog.d(TAG, "<<<<<<<<<<<<<<<<<< LinkDisconnected >>>>>>>>>>>>>>>>>>>");

			PridarixDevice.instance().disconnect();
			PridarixDevice.instance().onDeviceInfo();
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#connect()
		 */
		void connect() {
			JBLog.d(TAG, "LinkDisconnected >>> connect");

			// With Bluetooth off, BLUETOOTH_NOT_ENABLED is reported and the bonded list is not
			// read; the finally below is not reached because its try has not begun.
			if (!adapter.isEnabled()) {
				PridarixDevice.instance().onDeviceInfo(new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.BLUETOOTH_NOT_ENABLED));
				return;
			}

			// Status 3 is reported if no bonded device passes PridarixDevice.isPridarix. It is
			// replaced by 4 for a matching device that is not connected, or by the result of
			// connect().
			PridarixDeviceInfo di = new PridarixDeviceInfo(PridarixDeviceInfo.DeviceStatus.NOT_PAIRED);
			// The finally reports di however the loop ends: after a break on success, when the
			// list runs out, or when an exception is thrown.
			try {
				Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
				for (BluetoothDevice dev : pairedDevices) {
					String address = dev.getAddress();
					if (!PridarixDevice.isPridarix(address)) {
						continue;
					}

					// A matching bonded device that is not connected has its record fetched only
					// if none is stored yet, and sets NOT_CONNECTED; the loop then goes on looking
					// for a connected one.
					if (!PridarixDevice.instance().isDeviceConnected(dev)) {
						if (Device.query(address) == null) {
							new DeviceRequest.GetDevice(context, address, null).submit();
						}
						di.status = PridarixDeviceInfo.DeviceStatus.NOT_CONNECTED;
						continue;
					}

					// A connected device always has its record refetched before connecting, and
					// from here di is whatever connect returns.
					new DeviceRequest.GetDevice(context, address, null).submit();
					
					PridarixDevice d = PridarixDevice.instance();
					d.setEventHandler(anm);
					di = d.connect(dev);
					if (di.status == PridarixDeviceInfo.DeviceStatus.CONNECTED) {
						// The device row is created if missing and marked spp = true inside one
						// transaction, so the insert and the flag update are written together.
						SQLiteDatabase db = CompanionProvider.getDatabase();
						db.beginTransaction();
						try {
							Device lDevice = Device.query(address);
							if ( lDevice == null ) {
								lDevice = new Device();
								lDevice.bt_address = address;
							}
							lDevice.spp = true;
							lDevice.save();
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}

						// The loop stops at the first device that connects, so later bonded
						// devices are not tried.
						changeState(new LinkConnected());
						registerHeadsetEvent();
						break;
					} else {
						// we report error because connection failed
						Device lDevice = Device.query(address);
						// A failed connect becomes NO_SPP only when a stored row already has spp
						// false. Otherwise the status from connect stands, unless a later
						// unconnected match overwrites it with NOT_CONNECTED.
						if (lDevice != null && lDevice.spp == false) {
							di.status = PridarixDeviceInfo.DeviceStatus.NO_SPP;
						}
						// Each failed device is disconnected before the next bonded device is
						// tried.
						d.disconnect();
					}
				}
			} finally {
				PridarixDevice.instance().onDeviceInfo(di);
			}
		}
	}


	/**
	 * LinkState 
	 * AudioLink connected
	 * Audio channel not available
	 * User interface not available
	 */
	private class LinkConnected extends DequeueLink {

		/**
		 * sco mirrors the channel open() would pick and keeps OpLink's default of false when no
		 * channel is available. TTS is released on each entry and rebuilt by initTts when a
		 * channel is opened.
		 */
		LinkConnected() {
			JBLog.d(TAG, "<<<<<<<<<<<<<<<<<< LinkConnected >>>>>>>>>>>>>>>>>>>");

			if (PridarixDevice.instance().isICON()) {
				this.sco = true;
			} else if (am.isBluetoothA2dpOn()) {
				this.sco = false;
			} else if (am.isBluetoothScoAvailableOffCall()) {
				this.sco = true;
			}
			TextToSpeechPlayer.release();
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#disconnect()
		 */
		void disconnect() {
			JBLog.d(TAG, "LinkConnected >>> disconnect");

			changeState(new LinkDisconnected());
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#open()
		 */
		void open() {
			JBLog.d(TAG, "LinkConnected >>> open");

			LinkState newState = null;

			// Priority order: ICON devices always use SCO, then A2DP if it is routed, then SCO if
			// it is usable outside a call.
			if (PridarixDevice.instance().isICON()) {
				newState = new ScoLinkClosed();
			} else if (am.isBluetoothA2dpOn()) {
				newState = new A2dpLinkClosed();
			} else if (am.isBluetoothScoAvailableOffCall()) {
				newState = new ScoLinkClosed();
			}

			// With no channel the state stays LinkConnected, and nothing is reported to the caller
			// beyond the log.
			if (newState == null) {
				JBLog.e(TAG,
						"AudioLink >>> !!! ERROR !!! No bluetooth channel available");
				return;
			}
			initTts();
			// changeState must come before newState.open(), because open may switch state itself,
			// for example straight to ScoLinkOpened, and a switch made afterwards would overwrite
			// that.
			changeState(newState);
			newState.open();
		}
	}


	/**
	 * LinkState
	 * AudioLink open on SCO
	 * User interface NOT applicable
	 */
	private class ScoLinkOpened extends EnqueueLink implements Runnable {
		/**
		 * Set once the SCO channel has been released; from then on play and further SCO disconnect
		 * events are ignored.
		 */
		private boolean closing = false;

		/**
		 * isMusicActive is carried over from ScoLinkClosed, so AudioPlaying and the states after
		 * it still know whether other music was playing when the link opened.
		 */
		ScoLinkOpened(boolean isMusicActive) {
			JBLog.d(TAG, "<<<<<<<<<<<<<<<<<< ScoLinkOpened >>>>>>>>>>>>>>>>>>>");
			
			this.sco = true;
			this.isMusicActive = isMusicActive;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Reached either 5 seconds after close(false) or directly from close(true). If the
			// device has dropped, the state goes straight to LinkDisconnected without releasing
			// SCO here; otherwise SCO and focus are released before returning to LinkConnected.
			JBLog.d(TAG, "ScoLinkOpened.run() >>> close");
			if (!PridarixDevice.instance().isConnected()) {
				changeState(new LinkDisconnected());
			} else {
				this.close();
				changeState(new LinkConnected());
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#open()
		 */
		void open() {
			// Opening again within the grace period cancels the pending delayed close, so the SCO
			// channel is reused.
			anm.cancelTask(this);
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#close(boolean)
		 */
		void close(boolean force) {
			// Any earlier delayed close is cancelled first, so at most one is pending.
			anm.cancelTask(this);
			if (force) {
				this.run();
			} else {
				// Plays the blank clip on the voice stream and closes 5 seconds later unless an
				// open() in that window cancels it.
				AudioWidgetPlayer.playResource(context, R.raw.blank_5, AudioManager.STREAM_VOICE_CALL);
				anm.postTask(this, 5000);
				JBLog.d(TAG, "ScoLinkOpened >>> closing in 5 sec ... ");
			}
		}

		/**
		 * Releases the SCO channel and audio focus once
		 */
		private synchronized void close() {
			// The closing flag makes the release happen only once, even if run is reached twice.
			if (closing == false) {
				closing = true;
				BluetoothHeadset btHeadset = PridarixDevice.instance().getBluetoothHeadset();
				// When the headset profile and device are both known, SCO is released by ending
				// voice recognition; otherwise it is released through AudioManager.
				if ( btHeadset != null && PridarixDevice.instance().isConnected() && PridarixDevice.instance().getBluetoothDevice() != null ) {
					btHeadset.stopVoiceRecognition(PridarixDevice.instance().getBluetoothDevice());
				} else {
					am.stopBluetoothSco();
				}
				am.abandonAudioFocus(AudioLink.this);
			}
		}


		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onScoLinkOpen()
		 */
		void onScoLinkOpen() {
			JBLog.d(TAG, "ScoLinkOpened >>> onScoLinkOpen");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#play(com.pridarix.audiowidgets.IAudioWidget)
		 */
		void play(IAudioWidget w) {
			JBLog.d(TAG, "ScoLinkOpened >>> play");
			// Once the channel has been released, a play request does nothing at all.
			if (!this.closing) {
				// Takes transient focus on the voice stream, then AudioPlaying with sco = true
				// starts the widget inside its constructor.
				am.requestAudioFocus(AudioLink.this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				changeState(new AudioPlaying(w, true, this.isMusicActive));
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onLongPressEnd()
		 */
		void onLongPressEnd() {
			JBLog.d(TAG, "ScoLinkOpened >>> onLongPressEnd");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onScoAudioStateChange(int)
		 */
		void onScoAudioStateChange(int state) {
			JBLog.d(TAG, "ScoLinkOpened >>> onScoAudioStateChange");
			// An SCO drop while the link is open schedules the usual 5-second close instead of
			// releasing at once.
			if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && !closing) {
				this.close(false);
			}
		}
	}


	/**
	 * LinkState
	 * AudioLink open on A2DP
	 * User interface NOT applicable
	 */
	private class A2dpLinkOpened extends EnqueueLink {

		A2dpLinkOpened(boolean isMusicActive) {
			JBLog.d(TAG, "<<<<<<<<<<<<<<<<<< A2dpLinkOpened >>>>>>>>>>>>>>>>>>>");

			this.sco = false;
			this.isMusicActive = isMusicActive;
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#open()
		 */
		void open() {
            // Plays the blank clip on the music stream; unlike ScoLinkOpened, there is no pending
            // close to cancel.
            AudioWidgetPlayer.playResource(context, R.raw.blank_5, AudioManager.STREAM_MUSIC);
        }

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#close(boolean)
		 */
		void close(boolean force) {
			// Only a forced close takes effect; non-forced closes, such as the one
			// AudioPlaying.stop sends, leave the A2DP link open.
			if (force) {
				JBLog.d(TAG, "A2dpLinkOpened >>> closing now ...");
				registerHeadsetEvent(false);
				am.abandonAudioFocus(AudioLink.this);
				changeState(new LinkConnected());
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#play(com.pridarix.audiowidgets.IAudioWidget)
		 */
		void play(IAudioWidget w) {
			JBLog.d(TAG, "A2dpLinkOpened >>> play");
			am.requestAudioFocus(AudioLink.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			changeState(new AudioPlaying(w, false, this.isMusicActive));
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onAvrcpPause()
		 */
		void onAvrcpPause() {
			JBLog.d(TAG, "A2dpLinkOpened >>> onAvrcpPause");
			// With no other music active, an AVRCP pause acts as the single press that opens the
			// menu; when music was active, the pause is ignored.
			if (!isMusicActive) {
				this.onSinglePress();
			}
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onA2dpSinkStateChange(int)
		 */
		void onA2dpSinkStateChange(int state) {
			JBLog.d(TAG, "A2dpLinkOpened >>> onA2dpSinkStateChange");
			// Any sink state other than playing closes the link at once.
			if (state != Bluetooth.A2dp.getPlayingState()) {
				this.close(true);
			}
		}
	}

	
	/**
	 * LinkState
	 * An A2DP SINK connected
	 * Audio channel not available
	 * User interface not available
	 */
	private class A2dpLinkClosed extends EnqueueLink {
		/**
		 * Each instance owns a verifier and its looper thread, which open() uses once.
		 */
		private AudioChannelVerifier verifier = new AudioChannelVerifier();
		
		A2dpLinkClosed() {
			JBLog.d(TAG, "<<<<<<<<<<<<<<<<<< A2dpLinkClosed >>>>>>>>>>>>>>>>>>>");

			this.sco = false;
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#disconnect()
		 */
		void disconnect() {
			JBLog.d(TAG, "A2dpLinkClosed >>> disconnect");

			changeState(new LinkDisconnected());
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#open()
		 */
		void open() {
			JBLog.d(TAG, "A2dpLinkClosed >>> open");

			// When A2DP routing is off, nothing happens and the state stays A2dpLinkClosed.
			if (am.isBluetoothA2dpOn()) {
				isMusicActive = am.isMusicActive();
				// Voice-call stream during a call, music stream otherwise; for example,
				// MODE_IN_CALL gives STREAM_VOICE_CALL. A refused focus request is only logged.
				int streamType = (am.getMode()==AudioManager.MODE_IN_CALL)?AudioManager.STREAM_VOICE_CALL:AudioManager.STREAM_MUSIC;
				int status = am.requestAudioFocus(AudioLink.this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				if (status != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					JBLog.w(TAG, "Failed to gain audio focus");
				}

				// The 5-second timeout starts before the blank clip, so it covers the time the
				// sink needs to begin streaming.
				verifier.start(streamType);
				AudioWidgetPlayer.playResource(context, R.raw.blank_5, streamType);
				// If the sink is not playing yet and no other music keeps it busy, the calling
				// thread parks until onA2dpSinkStateChange reports playing and stops the verifier,
				// or until the timeout expires.
				if (!Bluetooth.A2dp.isPlaying(lastA2dpState) && !isMusicActive) {
					verifier.park();
					verifier.stop();
					// On timeout, focus is abandoned and the link drops back to LinkConnected; on
					// success the state has already become A2dpLinkOpened.
					if (verifier.isExpired()) {
						JBLog.e(TAG, "A2dpLinkClosed >>> Failed to open audio channel");
						close(true);
					}
				} else {
					// When the sink is already streaming or other music is active, the link opens
					// at once, and stop only quits the unused verifier thread.
					changeState(new A2dpLinkOpened(isMusicActive));
					verifier.stop();
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#close(boolean)
		 */
		void close(boolean force) {
			// force is ignored: any close abandons focus and returns to LinkConnected.
			am.abandonAudioFocus(AudioLink.this);
			changeState(new LinkConnected());
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onA2dpSinkStateChange(int)
		 */
		void onA2dpSinkStateChange(int state) {
			JBLog.d(TAG, "A2dpLinkClosed >>> onA2dpSinkStateChange");
			// Playing means the channel is open, and stopping the verifier releases an open()
			// parked on it.
			if (Bluetooth.A2dp.isPlaying(state)) {
				changeState(new A2dpLinkOpened(this.isMusicActive));
				verifier.stop();
			}
		}
	}

	
	/**
	 * LinkState
	 * An SCO LINK connected
	 * Audio channel not available
	 * User interface not available
	 */
	private class ScoLinkClosed extends EnqueueLink {
		private AudioChannelVerifier verifier = new AudioChannelVerifier();

		ScoLinkClosed() {
			JBLog.d(TAG, "<<<<<<<<<<<<<<<<<< ScoLinkClosed >>>>>>>>>>>>>>>>>>>");

			this.sco = true;
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#disconnect()
		 */
		void disconnect() {
			JBLog.d(TAG, "ScoLinkClosed >>> disconnect");

			// Stops SCO through AudioManager, whether or not voice recognition was used, before
			// dropping to LinkDisconnected.
			am.stopBluetoothSco();
			changeState(new LinkDisconnected());
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#open()
		 */
		void open() {
			JBLog.d(TAG, "ScoLinkClosed >>> open");

			// MODE_IN_COMMUNICATION is set only from API level 11 on, where the constant exists.
			isMusicActive = am.isMusicActive();
			if (Build.VERSION.SDK_INT >= 11) {
				am.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
			am.requestAudioFocus(AudioLink.this,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			// start ignores its stream argument; the 5-second timeout begins here.
			verifier.start(0);
			BluetoothHeadset btHeadset = PridarixDevice.instance().getBluetoothHeadset();
			BluetoothDevice btDevice = PridarixDevice.instance().getBluetoothDevice();
			// With the headset profile and device both known, an audio path that is already
			// connected opens at once; otherwise SCO is requested through voice recognition.
			// Without them, SCO is requested through AudioManager.
			if ( btHeadset != null && btDevice != null ) {
				if ( btHeadset.isAudioConnected(btDevice) ) {
					changeState(new ScoLinkOpened(this.isMusicActive));
					verifier.stop();
					return;
				} else {
					btHeadset.startVoiceRecognition(PridarixDevice.instance().getBluetoothDevice());
				}
			} else {
				am.startBluetoothSco();
			}
			// This check only logs; success is decided by the verifier below.
			if (am.isBluetoothScoOn()) {
				JBLog.d(TAG, "ScoLinkClosed >>> SCO is On");
			} 
			// Parks until onScoAudioStateChange(CONNECTED) or onScoLinkOpen switches to
			// ScoLinkOpened and stops the verifier, or until 5 seconds pass.
			verifier.park();
			verifier.stop();

			if (verifier.isExpired()) {
				JBLog.e(TAG, "ScoLinkClosed >>> Failed to open audio channel");
				close(true);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#close(boolean)
		 */
		void close(boolean force) {
			// force is ignored: SCO is released the same way as in ScoLinkOpened, focus is
			// abandoned and the state returns to LinkConnected.
			BluetoothHeadset btHeadset = PridarixDevice.instance().getBluetoothHeadset();
			if ( btHeadset != null && PridarixDevice.instance().isConnected() && PridarixDevice.instance().getBluetoothDevice() != null ) {
				btHeadset.stopVoiceRecognition(PridarixDevice.instance().getBluetoothDevice());
			} else {
				am.stopBluetoothSco();
			}

			am.abandonAudioFocus(AudioLink.this);
			changeState(new LinkConnected());
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onScoLinkOpen()
		 */
		void onScoLinkOpen() {
			JBLog.d(TAG, "ScoLinkClosed >>> onScoLinkOpen");

			changeState(new ScoLinkOpened(this.isMusicActive));
			verifier.stop();
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onScoAudioStateChange(int)
		 */
		void onScoAudioStateChange(int state) {
			JBLog.d(TAG, "ScoLinkClosed >>> onScoAudioStateChange");

			// Only CONNECTED matters; other SCO states leave open() waiting on the verifier.
			if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
				changeState(new ScoLinkOpened(this.isMusicActive));
				verifier.stop();
			}
		}
	}


	/**
	 * LinkState
	 * Speed dialing in progress; widgets are queued until the link is re-activated
	 */
	private class SpeedDialing extends NoopLink implements Runnable {

		/**
		 * Entering starts a 5-second fallback to LinkConnected and pauses the queue; widgets
		 * pushed meanwhile wait until LinkConnected resumes it.
		 */
		SpeedDialing() {
			JBLog.d(TAG, "<<<<<<<<<<<<<<<<<< SpeedDialing >>>>>>>>>>>>>>>>>>>");

			PridarixDevice.instance().registerSpeedDialNotifications();
			anm.postTask(this, 5000);
			widgetQueue.pauseAsync();
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#enqueue(com.pridarix.audiowidgets.IAudioWidget)
		 */
		void enqueue(IAudioWidget w) {
			JBLog.d(TAG, "SpeedDialing >>> enqueue");

			widgetQueue.push(w);
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Returning to LinkConnected resumes the queue through changeState.
			registerHeadsetEvent();
			changeState(new LinkConnected());
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onPhoneCall()
		 */
		void onPhoneCall() {
			JBLog.d(TAG, "SpeedDialing >>> onPhoneCall");

			anm.cancelTask(this);
			
			// The current state is this SpeedDialing, so stop and close only log; the important
			// step is cancelling the pending timer above.
			AudioLink.this.state.stop(true);
			AudioLink.this.state.close(true);

			changeState(new CallActive());
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onScoLinkClose()
		 */
		void onScoLinkClose() {
			// The first SCO close replaces the pending 5-second timer with a 2-second one, and
			// activating keeps later closes from pushing it back.
			if (this.activating == false) {
				anm.cancelTask(this);
				JBLog.d(TAG, "SpeedDialing >>> Audio link re-activation in 2 sec ...");
				this.activating = true;
				anm.postTask(this, 2000);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onScoLinkOpen()
		 */
		void onScoLinkOpen() {
			JBLog.d(TAG, "SpeedDialing >>> onScoLinkOpen");

			// Cancels the pending return, so SpeedDialing stays until an SCO close, a call or a
			// disconnect.
			anm.cancelTask(this);
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#disconnect()
		 */
		void disconnect() {
			JBLog.d(TAG, "SpeedDialing >>> disconnect");

			// Cancelled so that the timer cannot later move a disconnected link back to
			// LinkConnected.
			anm.cancelTask(this);
			changeState(new LinkDisconnected());
		}
	}


	/**
	 * LinkState
	 * Phone call active; widgets are queued until the call ends
	 */
	private class CallActive extends NoopLink implements Runnable {

		/**
		 * Unlike SpeedDialing, no timer is started: the state is left only through onPhoneIdle,
		 * onScoLinkClose or disconnect.
		 */
		CallActive() {
			JBLog.d(TAG, "<<<<<<<<<<<<<<<<<< CallActive >>>>>>>>>>>>>>>>>>>");

			PridarixDevice.instance().registerCallActiveNotifications();
			widgetQueue.pauseAsync();
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#enqueue(com.pridarix.audiowidgets.IAudioWidget)
		 */
		void enqueue(IAudioWidget w) {
			JBLog.d(TAG, "CallActive >>> enqueue");

			widgetQueue.push(w);
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			registerHeadsetEvent();
			changeState(new LinkConnected());
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onPhoneIdle()
		 */
		void onPhoneIdle() {
			if (this.activating == false) {
				JBLog.d(TAG, "CallActive >>> Audio link re-activation in 2 sec ...");
				this.activating = true;
				// Returns to LinkConnected after 1000 ms; activating keeps repeated idle reports
				// from scheduling it twice.
				anm.postTask(this, 1000);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onPhoneCall()
		 */
		void onPhoneCall() {
			// A new call before the timer fires cancels it and clears activating, so the next idle
			// schedules again. Example: idle, call, idle leaves one pending task, started by the
			// second idle.
			anm.cancelTask(this);
			this.activating = false;
		}

		/* 
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onScoLinkOpen()
		 */
		void onScoLinkOpen() {
			JBLog.d(TAG, "CallActive >>> onScoLinkOpen");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onScoLinkClose()
		 */
		void onScoLinkClose() {
			JBLog.d(TAG, "CallActive >>> onScoLinkClose");

			// An SCO close is treated as the call going idle.
			this.onPhoneIdle();
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#disconnect()
		 */
		void disconnect() {
			JBLog.d(TAG, "CallActive >>> disconnect");

			anm.cancelTask(this);
			changeState(new LinkDisconnected());
		}
	}

	
	/**
	 * LinkState
	 * An audio widget is playing; widget errors are reported to the widget
	 */
	private class AudioPlaying extends EnqueueLink implements Runnable {

		/**
		 * Each AudioPlaying instance starts a Toaster thread, which is quit in stop(true) once the
		 * queue is empty, or in onPhoneCall.
		 */
		private Toaster toaster = new Toaster(context);
		private IAudioWidget widget;
		private IAudioWidgetPlayer player;
		/**
		 * Shared sink: the widget is attached to it while playing, so button events reach the
		 * widget, and detached on stop.
		 */
		private AudioWidgetSink sink = AudioWidgetSink.instance();

		/**
		 * Java runs EnqueueLink's constructor, which pauses the queue, and then the field
		 * initializers, including the new Toaster thread, before this body. Playback starts here
		 * on the caller's thread, before changeState installs the state.
		 */
		AudioPlaying(IAudioWidget w, boolean sco, boolean isMusicActive) {
			JBLog.d(TAG, "<<<<<<<<<<<<<<<<<< AudioPlaying >>>>>>>>>>>>>>>>>>>");
			
			this.sco = sco;
			this.isMusicActive = isMusicActive;
			this.widget = w;
			// Waits for a headset tone to end. For example, toneEndTime 300 ms ahead makes this
			// sleep 300 ms, while 0 or a past time skips the wait; an interrupt only ends it
			// early.
			if (toneEndTime > 0) {
				long delay = toneEndTime - System.currentTimeMillis();
				JBLog.d(TAG, "AudioPlaying >>> Embedded tone delay: " + delay);
				if (delay > 0) {
					JBLog.w(TAG, "AudioPlaying >>> Embedded tone not finished, sleeping ...");
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) { }
				}
			}
			this.play(w);
			registerHeadsetEvent(true);
		}


		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Replays the current widget when posted as a task;
			// onA2dpStartStreamAwaitingSuspendTimeout cancels any such pending replay.
			JBLog.d(TAG, "AudioPlaying() >>> run");

			this.play(this.widget);
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onA2dpStartStreamAwaitingSuspendTimeout()
		 */
		void onA2dpStartStreamAwaitingSuspendTimeout() {
			JBLog.d(TAG, "AudioPlaying >>> onA2dpStartStreamAwaitingSuspendTimeout");
			
			anm.cancelTask(this);

			// Replays only when no other music was active when the link opened.
			if (isMusicActive == false) {
				this.play(this.widget);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#play(com.pridarix.audiowidgets.IAudioWidget)
		 */
		void play(IAudioWidget w) {
			// The widget is attached before the player is chosen, so it stays attached even if the
			// player fails below.
			sink.attach(w);

			try {
				// Speech uses the shared TTS instance, while other widgets get a new
				// PridarixSoundPool. Any exception goes to the widget's onError, and the state
				// stays AudioPlaying.
				if (w.isSpeech()) {
					player = TextToSpeechPlayer.instance(context);
				} else {
					player = new PridarixSoundPool(context);
				}
				// getStreamType is read at play time, so a mode or routing change between widgets
				// changes the stream used.
				player.play(getStreamType());
				this.toaster.show(w.getToastText());
			} catch (Exception e) {
				e.printStackTrace();
				try {
					w.onError();
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#stop(boolean)
		 */
		void stop(boolean force) {
			JBLog.d(TAG, "AudioPlaying >>> stop");

			// player is null only if no play got as far as assigning it, and in that case the sink
			// is left attached.
			if (player != null) {
				sink.detach();
				player.stop();
			}

			if (force) {
				// With more widgets queued, the queue resumes and the state stays AudioPlaying,
				// keeping focus and the channel for the next widget.
				if (widgetQueue.size() > 0) {
					widgetQueue.resume();
				} else {
					// Focus is kept only for A2DP playback with no other music while the sink
					// still streams; for example, sco false, isMusicActive false and lastA2dpState
					// playing keeps focus.
					if (this.isMusicActive || this.sco || !Bluetooth.A2dp.isPlaying(lastA2dpState)) {
						registerHeadsetEvent(false);
						am.abandonAudioFocus(AudioLink.this);
					}

					// Falls back to the matching open state, then issues a non-forced close: SCO
					// closes 5 seconds later, while A2DP stays open.
					if (sco) {
						changeState(new ScoLinkOpened(this.isMusicActive));
					} else {
						changeState(new A2dpLinkOpened(this.isMusicActive));
					}

					AudioLink.this.close();

					// The Toaster thread is quit only on this path; the resume branch above keeps
					// it for the next widget.
					this.toaster.destroy();
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onPhoneCall()
		 */
		void onPhoneCall() {
			// OpLink stops this state forcibly, closes whatever state that leaves, and enters
			// CallActive. The Toaster is destroyed here as well, because with a non-empty queue
			// stop keeps it alive.
			super.onPhoneCall();
			this.toaster.destroy();
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onScoLinkOpen()
		 */
		void onScoLinkOpen() {
			JBLog.d(TAG, "AudioPlaying >>> onScoLinkOpen");

			// An SCO link opening during A2DP playback ends the playback and closes the link;
			// during SCO playback it is ignored.
			if (!this.sco) {
				this.stop(true);
				AudioLink.this.close();
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onScoLinkClose()
		 */
		void onScoLinkClose() {
			JBLog.d(TAG, "AudioPlaying >>> onScoLinkClose");

			// Only SCO playback reacts to the SCO link closing.
			if (this.sco) {
				this.stop(true);
				AudioLink.this.close();
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onSinglePress()
		 */
		void onSinglePress() {
			JBLog.d(TAG, "AudioPlaying >>> onSinglePress");

			// Presses go to the widget through the sink; these overrides replace OpLink's, so
			// during playback no menu opens and a long press does not start speed dialing.
			this.sink.onSinglePress();
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onLongPressStart()
		 */
		void onLongPressStart() {
			JBLog.d(TAG, "AudioPlaying >>> onLongPressStart");

			sink.onLongPressStart();
		}


		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onLongPressEnd()
		 */
		void onLongPressEnd() {
			JBLog.d(TAG, "AudioPlaying >>> onLongPressEnd");

			sink.onLongPressEnd();
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onAvrcpPause()
		 */
		void onAvrcpPause() {
			JBLog.d(TAG, "AudioPlaying >>> onAvrcpPause");
			
			// An AVRCP pause is passed to the widget as a single press.
			this.sink.onSinglePress();
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onScoAudioStateChange(int)
		 */
		void onScoAudioStateChange(int state) {
			if (this.sco) {
                if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
					JBLog.d(TAG, "AudioPlaying >>> onScoAudioStateChange");
					// With an empty queue, stop(true) leaves ScoLinkOpened with a delayed close
					// pending, and close(true) on that new state releases SCO at once and returns
					// to LinkConnected.
					this.stop(true);
					AudioLink.this.state.close(true);
                }
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onA2dpSinkStateChange(int)
		 */
		void onA2dpSinkStateChange(int state) {
			if (!this.sco) {
				if (!Bluetooth.A2dp.isPlaying(state)) {
					JBLog.d(TAG, "AudioPlaying >>> onA2dpSinkStateChange");
					// With an empty queue, stop(true) leaves A2dpLinkOpened, whose forced close
					// abandons focus and returns to LinkConnected.
					this.stop(true);
					AudioLink.this.state.close(true);
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#playTone()
		 */
		void playTone() {
			// No tone is played while a widget is playing.
			JBLog.d(TAG, "AudioPlaying >>> playTone");
		}
	}

	
	/*****************************************************************************************
	 * Base LinkState Classes 
	 ****************************************************************************************/
	private abstract class NoopLink extends LinkState {
		/**
		 * Lets SpeedDialing and CallActive schedule their return to LinkConnected only once.
		 */
		protected boolean activating = false;

		private NoopLink() {
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#connect()
		 */
		void connect() {
			JBLog.d(TAG, "NoopLink >>> connect");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#disconnect()
		 */
		void disconnect() {
			JBLog.d(TAG, "NoopLink >>> disconnect");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#open()
		 */
		void open() {
			JBLog.d(TAG, "NoopLink >>> open");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#close(boolean)
		 */
		void close(boolean force) {
			JBLog.d(TAG, "NoopLink >>> close");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#play(com.pridarix.audiowidgets.IAudioWidget)
		 */
		void play(IAudioWidget w) {
			JBLog.d(TAG, "NoopLink >>> play");
			try {
				// A widget sent to a state that cannot play is answered with onError at once.
				w.onError();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#enqueue(com.pridarix.audiowidgets.IAudioWidget)
		 */
		void enqueue(IAudioWidget w) {
			// The widget is dropped; LinkDisconnected, the only state using this default, keeps no
			// widgets.
			JBLog.d(TAG, "NoopLink >>> enqueue");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#stop(boolean)
		 */
		void stop(boolean force) {
			JBLog.d(TAG, "NoopLink >>> stop");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onA2dpStartStreamAwaitingSuspendTimeout()
		 */
		void onA2dpStartStreamAwaitingSuspendTimeout() {
			JBLog.d(TAG, "NoopLink >>> onA2dpStartStreamAwaitingSuspendTimeout");
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onPhoneCall()
		 */
		void onPhoneCall() {
			JBLog.d(TAG, "NoopLink >>> onPhoneActive");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onPhoneIdle()
		 */
		void onPhoneIdle() {
			JBLog.d(TAG, "NoopLink >>> onPhoneIdle");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onScoLinkOpen()
		 */
		void onScoLinkOpen() {
			JBLog.d(TAG, "NoopLink >>> onScoLinkOpen");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onScoLinkClose()
		 */
		void onScoLinkClose() {
			JBLog.d(TAG, "NoopLink >>> onScoLinkClose");
		}


		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onSinglePress()
		 */
		void onSinglePress() {
			JBLog.d(TAG, "NoopLink >>> onSinglePress");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onLongPressStart()
		 */
		void onLongPressStart() {
			JBLog.d(TAG, "NoopLink >>> onLongPressStart");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onLongPressEnd()
		 */
		void onLongPressEnd() {
			JBLog.d(TAG, "NoopLink >>> onLongPressEnd");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onAvrcpPause()
		 */
		void onAvrcpPause() {
			JBLog.d(TAG, "NoopLink >>> onAvrcpPause");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onScoAudioStateChange(int)
		 */
		void onScoAudioStateChange(int state) {
			JBLog.d(TAG, "NoopLink >>> onScoAudioStateChange");
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onA2dpSinkStateChange(int)
		 */
		void onA2dpSinkStateChange(int state) {
			JBLog.d(TAG, "NoopLink >>> onA2dpSinkStateChange");
		}


		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#playTone()
		 */
		void playTone() {
			JBLog.d(TAG, "NoopLink >>> playTone");
		}
	}

	
	private abstract class OpLink extends NoopLink {
		/**
		 * sco tells which channel the state uses; isMusicActive records whether other music was
		 * playing when the channel opened and is passed from state to state.
		 */
		protected boolean sco = false;
		protected boolean isMusicActive = false;

		private OpLink() {
		}

		void onPhoneCall() {
			JBLog.d(TAG, this.getClass().getSimpleName() + " >>> onPhoneCall");

			// Stops and then closes the current state, each call reading the state anew, before
			// entering CallActive, which pauses the queue.
			AudioLink.this.state.stop(true);
			AudioLink.this.state.close(true);

			changeState(new CallActive());
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onScoLinkOpen()
		 */
		void onScoLinkOpen() {
			JBLog.d(TAG, this.getClass().getSimpleName() + " >>> onScoLinkOpen");

			// In states that do not override it, an SCO link opening is handled as an incoming
			// call.
			this.onPhoneCall();
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#onSinglePress()
		 */
		void onSinglePress() {
			JBLog.d(TAG, this.getClass().getSimpleName() + " >>> onSinglePress");

			// The queue is paused before the menu is called on its own thread; with no menu bound,
			// the press is ignored and the queue is left as it is.
			if (menu != null) {
				widgetQueue.pauseAsync();
				AudioLink.this.onSinglePress();
			}
		}

		void onLongPressEnd() {
			JBLog.d(TAG, this.getClass().getSimpleName() + " >>> onLongPressEnd");

			// A long press ends playback and the channel, then enters SpeedDialing.
			AudioLink.this.state.stop(true);
			AudioLink.this.state.close(true);

			changeState(new SpeedDialing());
		}

		/*
		 * (non-Javadoc)
		 * @see com.pridarix.audiowidgets.AudioLink.LinkState#playTone()
		 */
		void playTone() {
			JBLog.d(TAG, this.getClass().getSimpleName() + " >>> playTone");

			// Reset first, so a disconnected device leaves AudioPlaying nothing to wait for.
			// Otherwise the end time is now plus the tone length for the current channel, for
			// example now + 400 for a 400 ms SCO tone.
			toneEndTime = 0;
			if (PridarixDevice.instance().isConnected()) {
				PridarixDevice.instance().playTone();
				if (sco) {
					toneEndTime = System.currentTimeMillis() + PridarixDevice.instance().getToneDuration(true);
				} else {
					toneEndTime = System.currentTimeMillis() + PridarixDevice.instance().getToneDuration(false);
				}
			}
		}
	}


	/**
	 * Link state that resumes the widget queue
	 */
	private class DequeueLink extends OpLink {

		void enqueue(IAudioWidget w) {
			JBLog.d(TAG, this.getClass().getSimpleName() + " >>> enqueue");

			// Pushes the widget, then resumes the queue.
			widgetQueue.push(w);
			widgetQueue.resume();
		}
	}


	/**
	 * Link state that pauses the widget queue
	 */
	private class EnqueueLink extends OpLink {

		EnqueueLink() {
			// Every EnqueueLink state pauses the queue when built, so a chain such as
			// ScoLinkClosed, ScoLinkOpened, AudioPlaying keeps it paused until LinkConnected or
			// AudioPlaying.stop resumes it.
			widgetQueue.pauseAsync();
		}

		void enqueue(IAudioWidget w) {
			JBLog.d(TAG, this.getClass().getSimpleName() + " >>> enqueue");

			widgetQueue.push(w);
		}
	}


	/*****************************************************************************************
	 * Audio Helper Classes 
	 ****************************************************************************************/
	private static class Toaster implements Runnable {

		/**
		 * Guards toastText, toast, thread and handler between callers and the toast thread.
		 */
		private Object lock = new Object();
		private String toastText;
		private Toast toast;
		private final Context context;
		/**
		 * Toasts are built and shown on this thread's looper, which lives from construction until
		 * destroy.
		 */
		private HandlerThread thread = new HandlerThread("audio_toaster");
		private Handler handler;

		Toaster(Context context) {
			this.context = context;
			thread.start();
			this.handler = new Handler(thread.getLooper());
		}

		void show(String text) {
			synchronized(lock) {
				// Posts only while the thread is alive and only for non-empty text that differs
				// from the last text; for example, show A, show A, show B posts twice.
				if (thread!=null && handler != null && text != null && text.length()!=0 && (toastText==null || !toastText.equals(text))) {
					toastText = text;
					handler.post(this);
				} 
			}
		}

		/**
		 * After the first call thread is null, so a later show posts nothing and a second destroy
		 * only clears the text.
		 */
		void destroy() {
			synchronized(lock) {
				if (toast != null) {
					toast.cancel();
				}
				toast = null;
				toastText = null;
				if (thread != null) {
					thread.quit();
					this.thread = null;
					this.handler = null;
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			synchronized(lock) {
				// Cancels the previous toast so that only the latest text is on screen.
				if (toast != null) {
					toast.cancel();
				}
				if (toastText != null) {
					toast = Toast.makeText(context, toastText,Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}


	/**
	 * Waits until the audio channel opens or the verification times out
	 */
	private class AudioChannelVerifier implements Runnable {

		private Handler handler;
		/**
		 * Set only by the timeout and read after park to tell a timeout from success.
		 */
		private Boolean expired = false;
		/**
		 * Set once the looper has been told to quit, by timeout or by stop; park waits on this
		 * condition.
		 */
		private Boolean quiting = false;

		/**
		 * Each verifier starts its own looper thread. Because run and stop both quit it, a
		 * verifier serves one start and park cycle, and a later postDelayed would not run.
		 */
		AudioChannelVerifier() {
			HandlerThread thread = new HandlerThread("audiochannel_looper");
			thread.start();

			this.handler = new Handler(thread.getLooper());
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Runs on the looper thread 5 seconds after start unless stop has already quit the
			// looper; it wakes a parked caller and quits its own looper.
			synchronized(this) {
				JBLog.w(TAG,"Audio channel verification expired");
				this.expired = true;
				this.notify();
				if (!this.quiting) {
					Looper.myLooper().quit();
					this.quiting = true;
				}
			}
		}

		boolean isExpired() {
			return this.expired;
		}

		void start(int streamType) {
			JBLog.i(TAG,"Audio channel verification started");
			// streamType is not used; only the 5-second timeout is posted.
			handler.postDelayed(this, 5000);
		}

		/**
		 * Blocks the caller until quiting is set; if stop has already run because the channel
		 * opened before park, it returns at once.
		 */
		synchronized void park() {
			try {
				while (!this.quiting) this.wait(); // stop or run may have come first
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Called from the event handlers and again after park; a second call only notifies, since
		 * the looper has already been told to quit.
		 */
		void stop() {
			synchronized(this) {
				this.notify();
				if (!this.quiting) {
					handler.getLooper().quit();
					this.quiting = true;
				}
			}
		}
	}
}
