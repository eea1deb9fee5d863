/*
 * Builds analytics events, each stored as a row in the system_events table and written as JSON
 * with null fields left out. Every static factory creates an event with a label, which marks it as
 * needing sync, stamps the start time in seconds and attaches the current user's xid. The factory
 * then fills a private Data object and calls generateData to freeze it into the string column
 * data. getData parses that string back, so the JSON output shows the payload as a nested data
 * object instead of a raw string.
 */
package com.pridarix.companion.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.pridarix.annotations.Builder;
import com.pridarix.annotations.DatabaseField;
import com.pridarix.annotations.DatabaseTable;
import com.pridarix.annotations.DatabaseTableBuilder;
import com.pridarix.annotations.Table;
import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.companion.calendar.Instance;
import com.pridarix.jci.JciDevice;
import com.pridarix.util.Utils;

import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;

@DatabaseTable(name = "system_events")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SystemEvents extends Table {
	
	/**
	 * Values for sync_state; the labelled constructor starts every event at SystemEventsNeedsSync,
	 * while the no-argument constructor leaves it at 0.
	 */
	public static final int SystemEventsNeedsSync = 1;
	public static final int SystemEventsSyncPending = 2;
	/**
	 * These are stored in the table but kept out of JSON by JsonIgnore.
	 */
	@DatabaseField(name="request_id")		  @JsonIgnore public String request_id;
	@DatabaseField(name="sync_state")
	@JsonIgnore public int sync_state;
	
	/**
	 * Holds epoch seconds. It is a boxed Long so that NON_NULL can leave it out when unset.
	 */
	@DatabaseField(name="time_started")
	public Long   time_started;
	@DatabaseField
	public Long   time_completed;
	@DatabaseField
	public String label;
	@DatabaseField
	public String exception;
	/**
	 * The payload as a JSON string. This is the stored form, and it is hidden from JSON because
	 * getData emits it in parsed form.
	 */
	@DatabaseField @JsonIgnore public String data;
	/**
	 * Scratch payload filled by the factories. Only its JSON copy in data is kept, so changes made
	 * after generateData are lost.
	 */
	@JsonIgnore 
	private Data _data = new Data();
	
	/**
	 * Holds the user xid, stored through nested=true and written to JSON as a nested object.
	 */
	@DatabaseField(nested=true)
	public EventUser user;
    /**
     * Every factory starts here. For example, 123456789 ms on the clock becomes time_started
     * 123456 after integer division by 1000.
     */
    public SystemEvents(String label) {
    	this.label      = label;
    	this.sync_state = SystemEventsNeedsSync;
    	this.time_started = Calendar.getInstance().getTimeInMillis() / 1000;
    	this.user = new EventUser();
    }
	
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public static class EventUser {
		@DatabaseField public String xid;
		
		/**
		 * Captures whatever Utils.getUserXid returns at construction, so the event keeps the user
		 * who was current when it was created.
		 */
		public EventUser() {
			xid = Utils.getUserXid();
		}
	}
	/**
	 * Shared by every call to getPageViewEvent; it links each page view to the one before it.
	 */
	private static String previousScreenTitle = null;
	
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public static class Data {
		//page view data
		public String prev_title;
		public String title;
		
		//mBerry Device
		public String device;
		
		//App Launch Event
		public String launch_ts;
		public Integer process_id;
		public String product;
		public String model;
		public String fingerprint;
		
		//device connect event
		public String bt_address;
		public String hw_version;
		public String fw_version;
		public String hs_version;

		public String phone_bt_address;
		public Boolean has_liveaudio;
		public Boolean liveaudio_enabled;
		public String result;

		public String user_action;

        public String user_signed_in;
        public String user_signed_up;
        public String user_signed_out;
		public String app_crashed_occured;
		
	//preset
		public Integer preset_type;
		public String preset_name;
		public String preset_id;
		public String device_type;
		public Boolean preset_shuffle_on;
		public String preset_repeat_mode;
		public Boolean preset_liveaudio_on;

	//track
		public String track_name;
		public String track_artist;
		public String track_album;

	//spotify
		public Integer spotify_error_code;
		public String spotify_signin;
		public String spotify_signout;

	//agenda settings
		public Boolean calendar_alerts;
		public Boolean calendar_reminders;

	//audio_event data
		public Boolean has_dialin;
		public String event;
		public Long event_id;

	//locator event
		public String locator_event_type;

	//phone_state_change
		public String sco_state;
		public String a2dp_state;
		public String call_state;
		
	//shortcuts change
		public String shortcut;
	
	//enabled (shared with various)
		public Boolean enabled;
		
	//mBerry Device
		public short[]  timers;
		public short[]  counters;
		public String   firmware;
		public String   usr24;
		public String   usr25;

	//live audio install
		public Boolean live_audio_installed;
		public String live_audio_activation_timestamp;
		
	}
	
	/**
	 * Parses the stored string on every call and returns an empty Data when nothing was generated;
	 * JsonProperty makes Jackson emit the result under the data key.
	 */
	@JsonProperty("data")	
	public Data getData() {
		return data == null ? new Data() : mapBuilder.createFromJson(data);
	}
	
	public SystemEvents() {
		
	}
	
	/**
	 * Must run after the last _data field is set, because it snapshots _data into the stored
	 * string.
	 */
	private void generateData() {
		data = Builder.generateJson(_data);
	}
	
	/**
	 * Both branches set title the same way; only prev_title differs. For example, calls with A and
	 * then B produce (prev_title "NULL", title A) and then (A, B).
	 */
	public static SystemEvents getPageViewEvent(String screenTitle) {
		SystemEvents e = new SystemEvents("mjb.android.companion.page_view");
		if (previousScreenTitle == null) {
			e._data.prev_title = "NULL";
			e._data.title = screenTitle;
		} else {

			e._data.prev_title = previousScreenTitle;
			e._data.title = screenTitle;
		}
		// Updated after use, so the next call sees this screen as the previous one.
		previousScreenTitle = screenTitle;
		
		e.generateData();
		return e;
	}
	
	/**
	 * Address and firmware come from the current PridarixDevice, not from sI. Only counters and
	 * timers come from sI.
	 */
	public static SystemEvents mBerryDeviceLogs(JciDevice.DeviceInfoAndLogs sI) {
		// Reads the device singleton at call time, so the address and firmware are whatever it
		// holds at that moment.
		String device = PridarixDevice.instance().getBluetoothAddress();
		String firmware = PridarixDevice.instance().getFirmwareVersion();
		SystemEvents e = new SystemEvents("mjb.mberry.runtimelogs");
		e._data.device = device;
		e._data.counters = sI.counters;
		e._data.firmware = firmware;
		e._data.timers = sI.timers;
		
		e.generateData();
		return e ;
	}
	
	/**
	 * Failure logs carry only the two log strings from sI, with no device address or firmware,
	 * unlike the runtime variant.
	 */
	public static SystemEvents mBerryDeviceFailureLogs(JciDevice.DeviceInfoAndLogs sI) {
		SystemEvents e = new SystemEvents("mjb.mberry.failurelogs");
		e._data.usr24 = sI.log1;
		e._data.usr25 = sI.log2;
		
		e.generateData();
		return e ;
	} 
	
	/**
	 * Same payload as mBerryDeviceLogs under the watson label: address and firmware come from
	 * PridarixDevice, and counters and timers come from sI.
	 */
	public static SystemEvents watsonDeviceLogs(JciDevice.DeviceInfoAndLogs sI) {
		String device = PridarixDevice.instance().getBluetoothAddress();
		String firmware = PridarixDevice.instance().getFirmwareVersion();
		SystemEvents e = new SystemEvents("mjb.watson.runtimelogs");
		e._data.device = device;
		e._data.counters = sI.counters;
		e._data.firmware = firmware;
		e._data.timers = sI.timers;
		
		e.generateData();
		return e ;
	}
	
	/**
	 * Mirrors mBerryDeviceFailureLogs under the watson label.
	 */
	public static SystemEvents watsonDeviceFailureLogs(JciDevice.DeviceInfoAndLogs sI) {
		SystemEvents e = new SystemEvents("mjb.watson.failurelogs");
		e._data.usr24 = sI.log1;
		e._data.usr25 = sI.log2;
		
		e.generateData();
		return e ;
	}


	
	/**
	 * Parser for the data string; the TypeReference fixes its target type to Data.
	 */
	private static final Builder<Data> mapBuilder = new Builder<SystemEvents.Data>(new TypeReference<Data>() {});
	
	/**
	 * JSON shape for a batch of events.
	 */
	public static class Array {
		public SystemEvents[] events;
	}
	
	/**
	 * Records the launch timestamp as given, the current process id, and build identifiers added
	 * by addPhoneAttributes.
	 */
	static public SystemEvents getAppLaunchEvent(String launchTimeStamp) {
		SystemEvents e = new SystemEvents("mjb.android.companion.app_launch");
		e._data.launch_ts = launchTimeStamp;
		e._data.process_id = android.os.Process.myPid();
		e = addPhoneAttributes(e);
		
		e.generateData();
		return e;
	}

	static public SystemEvents getDeviceConnectSuccessEvent(String bt_address, String hw_version, String fw_version, int hs_version,
											String phone_bt_address, boolean  has_liveaudio, Boolean liveaudio_enabled) {
		SystemEvents e = new SystemEvents("mjb.android.companion.connect");
		e._data.bt_address = bt_address;
		e._data.hw_version = hw_version;
		e._data.fw_version = fw_version;
		// The int is turned into text, so 3 becomes "3".
		e._data.hs_version = String.valueOf(hs_version);
			
		e._data.phone_bt_address = phone_bt_address;

		// The has_liveaudio field records whether an enabled state was supplied, not the raw
		// argument. With (true, null) the JSON shows has_liveaudio false and no liveaudio_enabled.
		// With (true, FALSE) it shows true and false. With has_liveaudio false, both fields are
		// left out.
		if (has_liveaudio) {
			e._data.has_liveaudio = liveaudio_enabled != null;
			if (liveaudio_enabled != null) {
				e._data.liveaudio_enabled = liveaudio_enabled;
			} 
		}
		// Fixed to OK here; the failure factory uses the same connect label and passes its own
		// result.
		e._data.result = "OK";
		e.generateData();
		return e;
	}
	
	static public SystemEvents getDeviceConnectFailureEvent(String bt_address, String result, String phone_bt_address) {
		SystemEvents e = new SystemEvents("mjb.android.companion.connect");
		e._data.bt_address = bt_address;
		
		e._data.phone_bt_address = phone_bt_address;
	
		e._data.result = result;
		e.generateData();
		return e;
	}
	
	/**
	 * event is always set, but event_id and has_dialin are set only when an Instance is given, so
	 * a null instance gives a payload without them.
	 */
	static public SystemEvents getAudioEvent(Instance instance, String event) {
		SystemEvents e = new SystemEvents("mjb.android.companion.audio_event");
			e._data.event = event;
		if (instance != null) {
			e._data.event_id = instance.event_id;
			e._data.has_dialin = instance.hasDialIn();
		}
		
		e.generateData();
		return e;
	}
	
	/**
	 * Both flags are stored boxed, so they appear even when false.
	 */
	static public SystemEvents getAgendaSettingsChangeEvents(boolean alerts, boolean reminder) {
		SystemEvents e = new SystemEvents("mjb.android.companion.agenda.settings_changed");
		e._data.calendar_alerts = alerts;
		e._data.calendar_reminders = reminder;
		
		e.generateData();
		return e;
		
	}

	/**
	 * The widget, app and sounds toggles all reuse the shared enabled field and differ only in
	 * their label.
	 */
	static public SystemEvents getLiveAudioWidgetToggleEvent(boolean enabled) {
		SystemEvents e = new SystemEvents("mjb.android.companion.liveaudio_widget_toggle");
			e._data.enabled = enabled;
		
		e.generateData();
		return e;
		
	}

	static public SystemEvents getLiveAudioAppToggleEvent(boolean enabled) {
		SystemEvents e = new SystemEvents("mjb.android.companion.liveaudio_app_toggle");
			e._data.enabled = enabled;
		
		e.generateData();
		return e;
		
	}


	static public SystemEvents getShortcutsChangeEvent(String shortcuts) {
		SystemEvents e = new SystemEvents("mjb.android.companion.shortcuts_change");
			e._data.shortcut = shortcuts;
		
		e.generateData();
		return e;
		
	}
	
	static public SystemEvents getSoundsToggleEvent(boolean enabled) {
		SystemEvents e = new SystemEvents("mjb.android.companion.sounds_toggle");
			e._data.enabled = enabled;
		
		e.generateData();
		return e;
		
	}
	
	/**
	 * The three states are passed through as given, and any that are null are left out of the
	 * JSON.
	 */
	static public SystemEvents getPhoneStateChangeEvent(String callState, String a2dpState, String scoState)
	{
	    SystemEvents e = new SystemEvents("mjb.android.companion.phone_state_change");
    	e._data.call_state = callState;
        e._data.a2dp_state = a2dpState;
        e._data.sco_state = scoState;
        
        e.generateData();
        return e;
	    
	}
	
	/**
	 * The sign-in, sign-up, sign-out and crash events each set one flag to the string "true", not
	 * to a Boolean.
	 */
	static public SystemEvents getUserSignInEvent()
	{
	    SystemEvents e = new SystemEvents("mjb.android.companion.sign_in");
    	e._data.user_signed_in = "true";
        e.generateData();
        return e;
	    
	}
	
	static public SystemEvents getUserSignUpEvent()
	{
	    SystemEvents e = new SystemEvents("mjb.android.companion.sign_up");
    	e._data.user_signed_up = "true";
        e.generateData();
        return e;
	}
	
	static public SystemEvents getUserSignOutEvent()
	{
	    SystemEvents e = new SystemEvents("mjb.android.companion.sign_out");
    	e._data.user_signed_out = "true";
        e.generateData();
        return e;
	}
	
	static public SystemEvents getCompanionCrashEvent()
	{
	    SystemEvents e = new SystemEvents("mjb.android.companion.crashlog");
    	e._data.app_crashed_occured = "true";
        e.generateData();
        return e;
	}


	static public SystemEvents getEventDetailsChangeEvent(String userAction) {
		SystemEvents e = new SystemEvents("mjb.android.companion.event_change");
			e._data.user_action = userAction;
		
		e.generateData();
		return e;
		
	}

	
	/**
	 * The created, deleted and played preset events share these fields; only the played event adds
	 * device_type.
	 */
	static public SystemEvents getPresetCreatedEvent(int type, String name, String id) {
		SystemEvents e = new SystemEvents("mjb.android.companion.preset.created");
			e._data.preset_type = type;
			e._data.preset_name = name;
			e._data.preset_id = id;
		
		e.generateData();
		return e;
	}
	
	static public SystemEvents getPresetDeletedEvent(int type, String name, String id) {
		SystemEvents e = new SystemEvents("mjb.android.companion.preset.deleted");
			e._data.preset_type = type;
			e._data.preset_name = name;
			e._data.preset_id = id;
		
		e.generateData();
		return e;
	}
	
	static public SystemEvents getPresetPlayedEvent(int type, String name, String id, String deviceType) {
		SystemEvents e = new SystemEvents("mjb.android.companion.preset.played");
			e._data.preset_type = type;
			e._data.preset_name = name;
			e._data.preset_id = id;
			e._data.device_type = deviceType;
			
		e.generateData();
		return e;
	}
	
	/**
	 * The started and stopped track events differ only in their label.
	 */
	static public SystemEvents getTrackStartedEvent(String name, String artist, String album) {
		SystemEvents e = new SystemEvents("mjb.android.companion.track.started");
			e._data.track_name = name;
			e._data.track_artist = artist;
			e._data.track_album = album;
		
		e.generateData();
		return e;
	}
	
	static public SystemEvents getTrackStoppedEvent(String name, String artist, String album) {
		SystemEvents e = new SystemEvents("mjb.android.companion.track.stopped");
			e._data.track_name = name;
			e._data.track_artist = artist;
			e._data.track_album = album;
		
		e.generateData();
		return e;
	}
	//spotify
	static public SystemEvents getSpotifySignInEvent()
	{
	    // The Spotify sign-in and sign-out events set string flags, while the error event below
	    // stores its code as a boxed Integer.
	    SystemEvents e = new SystemEvents("mjb.android.companion.spotify.sign_in");
    	e._data.spotify_signin = "true";
        e.generateData();
        return e;
	    
	}
	
	static public SystemEvents getSpotifySignOutEvent()
	{
	    SystemEvents e = new SystemEvents("mjb.android.companion.spotify.sign_out");
    	e._data.spotify_signout = "true";
        e.generateData();
        return e;
	    
	}
	
	static public SystemEvents getSpotifyErrorEvent(int errorCode)
	{
	    SystemEvents e = new SystemEvents("mjb.android.companion.spotify.error");
    	e._data.spotify_error_code = errorCode;
        e.generateData();
        return e;
	    
	}
	
	static public SystemEvents getPresetShuffleEvent(boolean shuffleOn) {
		SystemEvents e = new SystemEvents("mjb.android.companion.preset.shuffle_toggle");
			e._data.preset_shuffle_on = shuffleOn;
			
		e.generateData();
		return e;
	}
	
	static public SystemEvents getPresetRepeatModeEvent(String repeatMode) {
		SystemEvents e = new SystemEvents("mjb.android.companion.preset.repeatmode");
			e._data.preset_repeat_mode = repeatMode;
			
		e.generateData();
		return e;
	}
	
	/**
	 * Uses preset_liveaudio_on, which is separate from the enabled field used by the other live
	 * audio toggles.
	 */
	static public SystemEvents getPresetLiveAudioAppToggleEvent(boolean enabled) {
		SystemEvents e = new SystemEvents("mjb.android.companion.liveaudio_preset_toggle");
			e._data.preset_liveaudio_on = enabled;
		
		e.generateData();
		return e;
		
	}
	

	static public SystemEvents getLocatorEvent(String locatorEventType) {
		SystemEvents e = new SystemEvents("mjb.android.companion.locator.event");
			e._data.locator_event_type = locatorEventType;
		
		e.generateData();
		return e;
		
	}

	/**
	 * The boolean is boxed into live_audio_installed, and the timestamp string is stored as given.
	 */
	static public SystemEvents getLiveAudioActivationEvent(String bt_address, String live_audio_activation_timestamp, boolean live_audio_install) {
		SystemEvents e = new SystemEvents("mjb.android.companion.liveaudio_install");
			e._data.bt_address = bt_address;
			e._data.live_audio_activation_timestamp = live_audio_activation_timestamp;
			e._data.live_audio_installed = live_audio_install;
			
			e.generateData();
			return e;
	        
	}

	
	/**
	 * Adds the android.os.Build product, model and fingerprint. It returns the same event, so
	 * reassigning the result in getAppLaunchEvent changes nothing.
	 */
	static private SystemEvents addPhoneAttributes(SystemEvents e) {
		e._data.product = Build.PRODUCT;
		e._data.model = Build.MODEL;
		e._data.fingerprint = Build.FINGERPRINT;
		return e;
		
	}

	
	/**
	 * Any version change drops system_events and creates it again, discarding every stored event
	 * whatever its sync_state.
	 */
	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		builder.dropTable(db);
		builder.createTable(db);
	}
	
	@Override
	public void createTable(SQLiteDatabase db) {
		builder.createTable(db);
	}
	
	
	public static final DatabaseTableBuilder<SystemEvents> builder = new DatabaseTableBuilder<SystemEvents>(SystemEvents.class);
}
