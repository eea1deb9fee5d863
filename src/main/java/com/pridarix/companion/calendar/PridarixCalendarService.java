package com.pridarix.companion.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.awv2.AudioMenu;
import com.pridarix.awv2.AudioTone;
import com.pridarix.awv2.AudioWidget;
import com.pridarix.awv2.WidgetActions;
import com.pridarix.companion.R;
import com.pridarix.util.JBLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PridarixCalendarService extends Service {

	public static final String CALENDAR_HEADLINE = "com.pridarix.companion.CALENDAR_HEADLINE";
	public static final String INSTRUCTIONS_PREF = "give_instructions";
	public static final String NB_INSTRUCTIONS_GIVEN = "nb_instructions_given";

	private static final String PROP_PUSH_MODE = "push-mode";
	private static final String PROP_ITERATOR = "iterator";
	private static final String PROP_INSTANCE = "instance";
	private static final String PROPERTIES_IN_PROGRESS_ONLY = "in-progress";
	
	public static final String TIME_FORMAT = "EEE MMMM d y HH:mm:ss.SSSZ";
	private static final String TAG = PridarixCalendarService.class.getSimpleName();

	/**
	 * Static, so events survive service restarts within the process. Keyed by instance (Id()), so
	 * each instance of a recurring event is kept.
	 */
	private static Map<String, Instance> events = new ConcurrentHashMap<String, Instance>();
	private static Queue<OnCalendarEventListener> eventListeners = new ConcurrentLinkedQueue<OnCalendarEventListener>();

	private HandlerThread handlerThread = new HandlerThread("calendar_check");
	private Handler handler;
	private PendingIntent mPendingIntent;
	private ContentObserver contentObserver;
	private boolean observerRegistered;
	private SharedPreferences defaultPrefs;
	private Object lock = new Object();
	private boolean running = false;
	private final int runDelay = 5 * 1000; // 5 seconds.
	private static final int MAX_INSTRUCTIONS = 3;

	public interface OnCalendarEventListener {
		public void OnEventUpdate();
	}
	
	public static String getContentUri() {
		// SDK 7 and older use the older calendar provider authority.
		return 	 (Build.VERSION.SDK_INT <= 7)?"content://calendar":"content://com.android.calendar";
	}

	@Override
	public void onCreate() {
		super.onCreate();

		JBLog.d(TAG, "onCreate()");
		
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		observerRegistered = false;
		contentObserver = new ContentObserver(handler) {
			@Override
			public void onChange(boolean b) {
				kick();
			}
		};
		startService(new Intent("com.pridarix.audiowidgets.PridarixService"));
		
		/*
		 * Register a content observer to track any updates to the calendar.
		 * The registration is delayed by 4 seconds.
		 */
		handler.postDelayed(
			new Runnable() {
				@Override
				public void run() {
					// Holding the lock against onDestroy means a service destroyed before this
					// delayed run finds contentObserver null and registers nothing.
					synchronized(lock) {
						kick();
						if (contentObserver != null) {
							getContentResolver().registerContentObserver(
								Uri.parse(getContentUri()+"/events"), true, contentObserver
							);
							observerRegistered = true;						
						}
					}
				}
			},
			4000
		);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null; // we don't care to bind to this
	}

	/*
	 * onDestroy() -- the service is being stopped.
	 */
	@Override
	public void onDestroy() {

		JBLog.d(TAG, "onDestroy()");

		if (mPendingIntent != null) {
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.cancel(mPendingIntent);
		}
		
		synchronized(lock) {
			if(observerRegistered && contentObserver != null) getContentResolver().unregisterContentObserver(contentObserver);
			// Clearing the observer under the lock stops the delayed registration in onCreate from
			// running after destruction.
			contentObserver = null;
			observerRegistered = false;
		}
		
		Looper looper = handler.getLooper();
		// Quitting the looper discards pending checks and the delayed observer registration.
		if (looper != null) looper.quit();
		
		// With handler null, later kick() calls do nothing.
		handler = null;
	}

	/**
	 * Counts events that were notified and not cancelled.
	 */
	public static int pendingNotifications() {
		int pending = 0;
				
		Iterator<Map.Entry<String, Instance>> itr = events.entrySet().iterator(); 
		while (itr.hasNext()) {
			Instance i = itr.next().getValue();
			if ( i.notified && !i.cancelled ) pending++;			
		}
		return pending;
	}
	
	public static void addCalendarEventListener(OnCalendarEventListener listener) {
		eventListeners.add(listener);
	}

	public static void removeCalendarEventListener(OnCalendarEventListener listener) {
		eventListeners.remove(listener);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// The 10 second wake lock outlasts the 5 second delay in kick(), so the check can run
		// before the device sleeps again.
		pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG).acquire(10000); // we will stay up awake for ten seconds
		
		kick();
		return START_STICKY_COMPATIBILITY; 
	}

	/**
	 * Posts a delayed calendar check unless one is already pending. The check
	 * looks for calendar changes as well as any pending reminders and reschedules
	 * a run for the next upcoming relevant time from the calendar.
	 */
	private synchronized void kick() {
		
		// The running flag collapses every kick() made within the 5 second delay (observer
		// changes, alarms, start commands) into a single checkCalendar() run; it is cleared only
		// after that run completes.
		if (handler == null || running) return; 
		
		Log.e(TAG,"kick() posted >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"); 
		
		running = true;
		
		handler.postDelayed(
			new Runnable() {
				public void run() {
					Log.e(TAG,"kick() running >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
					checkCalendar();
					running = false;
				}
			},
			runDelay
		);
	}

	/**
	 * Current reminder period.
	 */
	public static int getReminderPeriod(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		int i=0; // defaults to zero if reminders are disabled
		
		if (sp.getBoolean("calendar_reminders", true)) {
			String s = sp.getString("reminder_period", "10");
			// The stored value is in minutes; the default "10" gives 600,000 ms. A value that is
			// not a decimal integer makes parseInt throw.
			i = Integer.parseInt(s) * 60000;
		}
		return i;
	}
	
	/**
	 * Main logic which determines what tones to play and what time to 
	 * reschedule the service to run next.
	 */
	private void checkCalendar() {
		
		SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(this);
			
		/*
		 * The user's dial-in only UI preference. If true, we will only
		 * display meetings that have dial-in numbers.
		 */
		boolean dialinOnly = dsp.getBoolean("dialin_only", false);
		
		/*
		 * Whether the user enabled various alerts via the UI.
		 */
		boolean calendarAlerts = dsp.getBoolean("calendar_alerts", true);
		boolean calendarReminder = dsp.getBoolean("calendar_reminders", true);
		boolean politeAlerts = dsp.getBoolean("polite_alerts", true);
		boolean useInstructions = dsp.getBoolean("give_instructions", true);
				
		/*
		 * Pull the meeting reminder time, if it is enabled via the UI.
		 */
		int reminderPeriod = getReminderPeriod(this);
		
		long now = new Date().getTime();

		ContentResolver contentResolver = getContentResolver();
		
		Uri calendarURI = Uri.parse(getContentUri()+"/instances/when");
		Uri.Builder builder = calendarURI.buildUpon();
		
		/*
		 * Query all events between 3 hours ago and 2 days from now.
		 * The start time are offsets added to the current time in GMT.
		 */
		ContentUris.appendId(builder, now - 3 * 3600 * 1000); 
		// The window is now minus 10,800,000 ms to now plus 172,800,000 ms. Both products fit in
		// an int before widening to long.
		ContentUris.appendId(builder, now + 48 * 3600 * 1000); 
		
		/*
		 * Used to track the next time the service should run.
		 */
		long soonestNextCheck = 0;
		
		/*
		 * Mark all the events from earlier as expired. When we add new
		 * (and old or modified) events from the query, those that are to
		 * be preserved are unflagged. 
		 */
		Iterator<Instance> itr = events.values().iterator();
		while(itr.hasNext()) itr.next().expired = true;			
		
		new AudioMenu(this, calendarMenuListener).bind();

		Cursor cursor = null;
		try {

			cursor = contentResolver.query(builder.build(), 
					Instance.getProjection(),
					null,
					null, 
					"startDay ASC, startMinute ASC");
			
			if (cursor != null && cursor.moveToFirst()) {
				
				do {
					Instance i = new Instance(this, cursor);
				
					Instance cur = events.get(i.Id());
					// Cancelled events are kept with their cancelled state by clearing expired, so
					// they are not re-added as new and not alerted again.
					if ( cur != null && cur.cancelled ) {					
						// this was cancelled so keep it but leave it alone
						cur.expired = false;
						continue;						
					}
										
					if ( cur == null ) i.addAnalytics("new"); 
										
					/*
					 * If the begin time is unchanged, keep the existing instance
					 * while it hasn't ended; otherwise store the new instance.
					 */
					if ( cur != null && cur.begin == i.begin ) {
						// With the same begin time the existing instance, and its
						// notified/reminded flags, is kept only until it ends. After that it stays
						// expired and is dropped below.
						if ( now < cur.end ) {
							cur.expired = false; // preserve it
						}
					}											
					else {
						events.put(i.Id(), i); // add it, we'll decide how to use it later						
					}
					
					/*
					 * Schedule the service to next run at the earliest interesting event.
					 */
					long nextCheck = i.nextCheck(now, reminderPeriod);
					String next = getTimeStringFromGMTMillis(nextCheck);
					// Zero from nextCheck means the instance needs no further check, so it never
					// becomes the soonest time.
					if (nextCheck != 0 && (soonestNextCheck == 0 || nextCheck < soonestNextCheck)) {
						JBLog.d(TAG, i.title + " is sooner >>> " + next);
						soonestNextCheck = nextCheck;
					}										
				} while (cursor.moveToNext());				
			}
			else {
				JBLog.e(TAG, "Failed to query calendar, all pending events will be considered expired");				
				// Returning here still runs the finally block. Every event stays flagged expired,
				// so all of them are removed and listeners are told. No reschedule happens on this
				// path.
				return;	
			}
			
		} catch (Exception e) {
			// A failure while reading the cursor is swallowed. Events not yet visited stay flagged
			// expired and are removed in the finally block, and the soonest check found so far is
			// still scheduled.
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
						
			/*
			 * Remove those still flagged expired.
			 */
			itr = events.values().iterator();
			while (itr.hasNext()) if (itr.next().expired) itr.remove();
			
			// update listeners with our events (may be stale)
			Iterator<OnCalendarEventListener> itrListener = eventListeners.iterator();
			while (itrListener.hasNext()) itrListener.next().OnEventUpdate();
		}
		
		// With no check time found, the previously set alarm is left as it was.
		if (soonestNextCheck != 0) reschedule(soonestNextCheck);
		
		/*
		 * See if not disabled by the user's UI preference.
		 */		
		if (calendarAlerts) {
		
			List<AudioWidget> needNotify = new ArrayList<AudioWidget>(), // those that need notification
				needReminder = new ArrayList<AudioWidget>(); // those that need reminders

			/*
			 * Iterate through the events as sorted by event time and determine
			 * if any should be notified or reminded.
			 */
			itr = getSortedEvents().iterator();
			while (itr.hasNext()) {
				
				Instance i = itr.next();
				
				/*
				 * If user-defined UI preference enabled for dial-in meetings only,
				 * ignore events without dial-in numbers.
				 */
				if (dialinOnly && !i.hasDialIn()) continue;
				
				/*
				 * Don't notify or remind events cancelled or removed by the user from
				 * the calendar.
				 */
				if (i.cancelled) continue;

				/*
				 * Flags whether the instance was already notified or reminded. If the
				 * flags change as a result of the createWidget() call, a notification
				 * or reminder may be required.
				 */
				boolean reminded = i.reminded;
				boolean notified = i.notified;
										
				AudioWidget w = i.createWidget(now, useInstructions, calendarReminder, reminderPeriod, true);
				
				// A changed widget is notified only while the event is in progress; otherwise it
				// is reminded only inside the reminder window.
				if (w != null && needNotif(notified,reminded,i.notified,i.reminded)) {
					if ( i.inProgress(now) ) {
						JBLog.e(TAG, i.title + " will be notified");
						needNotify.add(w);
					}			
					else if (i.inReminderWindow(now, reminderPeriod)) {
						JBLog.e(TAG, i.title + " will be reminded");
						needReminder.add(w);
					}
				}
			}
			
			/*
			 * If there is nothing to notify or remind, then return. Otherwise, notification
			 * or reminder tones will play.
			 */
			if (needNotify.size() == 0 && needReminder.size() == 0) return;
			
			/*
			 * If there are multiple events in progress, play a prompt that leads to
			 * the menu of events in progress.
			 */
			if (needNotify.size() > 1) {
				AudioTone tone = new AudioTone(R.raw.tone_calendar_notification,0);
				tone.setNextTone(new AudioTone(R.raw.nt_multiple_now, 5 * 1000));
				// Push mode with in-progress only, so the menu behind the prompt lists only
				// running meetings.
				AudioWidget root = getRootWidget(true,true);
				if (root != null) {
					AudioWidget prompt = new AudioWidget(this, tone);
					prompt.setSinglePressAction(new WidgetActions.PlayWidget(root));
					prompt.setTimeoutAction(WidgetActions.terminalStub);
					prompt.setToastText(getString(R.string.multiple_meetings_in_progress));
					prompt.enqueue();
				}
			}
			/*
			 * For a single meeting notification, polite alerts play a tone first and
			 * a single press plays the meeting details; otherwise the details play directly.
			 */
			else if (needNotify.size() == 1) {
				AudioWidget prompt = needNotify.get(0);
				if (politeAlerts) {
					// A polite alert wraps the details widget in a tone, and a single press plays
					// the details.
					AudioTone tone = useInstructions() ? new AudioTone(R.raw.tone_plus_instructions,5000) : 
						new AudioTone(R.raw.tone_calendar_notification,5000);
					AudioWidget w = prompt;
					prompt = new AudioWidget(this, tone);
					prompt.setSinglePressAction(new WidgetActions.PlayWidget(w));
				}
				prompt.enqueue();					
			}
			
			for (AudioWidget w:needReminder) {
				if (politeAlerts) {
					AudioTone tone = useInstructions() ? new AudioTone(R.raw.tone_plus_instructions,5000) : 
						new AudioTone(R.raw.tone_calendar_notification,5000);
					AudioWidget prompt = w;
					w = new AudioWidget(this, tone);
					w.setSinglePressAction(new WidgetActions.PlayWidget(prompt));
				}
				w.enqueue();
			}
		}
	}
	
	public static String getTimeStringFromGMTMillis(long msec) {
		Date date = new Date(msec);
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
		return sdf.format(date);
	}
		
	private boolean useInstructions() {
		SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean useInstructionalPrompting = dsp.getBoolean(INSTRUCTIONS_PREF, true);				
		if (useInstructionalPrompting) {
			int instructionsGiven = dsp.getInt(NB_INSTRUCTIONS_GIVEN,0);
			SharedPreferences.Editor editor = dsp.edit();			
			// Every call counts, including one per reminder in the same pass. With
			// MAX_INSTRUCTIONS of 3, calls one to three return true and the fourth returns false
			// and turns the preference off for good.
			if (++instructionsGiven > MAX_INSTRUCTIONS) {
				useInstructionalPrompting = false;
				editor.putBoolean(INSTRUCTIONS_PREF, useInstructionalPrompting);
			}
			editor.putInt(NB_INSTRUCTIONS_GIVEN, instructionsGiven);
			editor.commit();
		}
		return useInstructionalPrompting;
	}

	private boolean needNotif(boolean n1, boolean r1, boolean n2, boolean r2) {
		// True when this pass set notified for the first time, or set reminded for the first time
		// without the event being notified. For example, (false,false,true,false) notifies,
		// (false,false,false,true) reminds, and (false,true,false,true) plays nothing again.
		return ( !n1 && n2 ) || ( !n2 && !r1 && r2 );
	}
	
	private AudioMenu.IAudioMenuListener calendarMenuListener = new AudioMenu.IAudioMenuListener() {

		@Override
		public boolean onSinglePress() {
			
			AudioWidget w = getRootWidget();
			if (w != null) {
				w.play();
				return true;
			}
			return false;
		}
		
	};
	
	public AudioWidget getRootWidget() {	
		return getRootWidget(false,false);
	}
	
	/**
	 * Returns the root widget for the first applicable event in time order. The
	 * widget carries the event iterator so that the following events can be played
	 * next. Cancelled events are skipped, as are events without dial-in numbers when
	 * the dial-in only preference is set. The pushMode flag marks a call made in
	 * response to an active notification rather than a user-initiated one.
	 */
	public AudioWidget getRootWidget(boolean pushMode, boolean inProgressOnly) {
		
		boolean dialinOnly = defaultPrefs.getBoolean("dialin_only", false);
		Iterator<Instance> itr = getSortedEvents().iterator();
		while (itr.hasNext()) {
			Instance i = itr.next();
			if(i.isCancelled()) continue;
			if ( dialinOnly && !i.hasDialIn()) continue;
			if ( inProgressOnly && !i.inProgress()) continue;
			AudioWidget w = i.createWidget();
			if (w == null ) continue;
			w.setProperty(PROP_PUSH_MODE, pushMode);
			w.setProperty(PROPERTIES_IN_PROGRESS_ONLY, inProgressOnly);
			w.setProperty(PROP_ITERATOR, itr);
			w.setProperty(PROP_INSTANCE, i);
			w.setTimeoutAction(playNext);
			w.setPlayNextAction(playNext);
			return w;
		}
		return null;
	}
	
	private AudioWidget.IWidgetAction playNext		= new AudioWidget.IWidgetAction() {

		@Override
		public void execute(AudioWidget w) {
			
			// The widget is stopped without cleanup because another widget may follow.
			w.stop(false); // false = don't cleanup yet we're still going to play another widget
			
			/*
			 * We use analytics to track what the user does with this calendar meeting
			 */
			Instance prev = (Instance) w.getProperty(PROP_INSTANCE, null);
			if ( prev != null ) prev.addAnalytics("timeout");
			
			/*								
			 * Find the next widget based off current iterator or create one.
			 */
			Iterator<Instance> itr = getSortedEvents().iterator();
			Object obj = w.getProperty(PROP_ITERATOR, null);
			
			// Resumes the iterator stored by getRootWidget so playback continues with the
			// following event. Without one it starts from the earliest event.
			if (itr.getClass().isInstance(obj)) {
				itr = (Iterator<Instance>)obj;
			}
			
			boolean dialinOnly = defaultPrefs.getBoolean("dialin_only", false);
			while (itr.hasNext()) {
				Instance i = itr.next();
				
				if (i.cancelled || i.expired) continue;
				
				if (dialinOnly && !i.hasDialIn()) continue;
				
				// Read from the widget's properties; a widget without the property counts as not
				// filtered.
				boolean inProgressOnly = (Boolean) w.getProperty(PROPERTIES_IN_PROGRESS_ONLY, false);
				
				if (inProgressOnly && !i.inProgress()) {
					continue;
				}
				
				AudioWidget widget = i.createWidget();
				
				if (widget == null) {
					continue;
				}
				
				// Copying the properties carries the shared iterator, push mode and in-progress
				// filter to the next widget.
				widget.setProperties(w.getProperties());
				widget.setTimeoutAction(playNext);
				widget.setPlayNextAction(playNext);
				widget.play();

				return;
			}
			// Reached once no event is left to play.
			if (PridarixDevice.instance().isLegacy() && !(Boolean) w.getProperty(PROP_PUSH_MODE, true)) {
				w.playTimeAndBattery();
			}
			else 
				w.stop(true); // cleanup			 	
		}
	};

	/*
	 * Schedules an alarm that starts this service again at the given time.
	 */
	private void reschedule(long when) {

		String dayString = getTimeStringFromGMTMillis(when);
		
		JBLog.d(TAG, "Rescheduling at "+dayString);
		
		Intent next = new Intent(getClass().getName());

		// The same request code and intent are always used, so FLAG_UPDATE_CURRENT and
		// AlarmManager.set replace the earlier alarm, leaving only one pending at a time.
		mPendingIntent = PendingIntent.getService(this, 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, when, mPendingIntent);
	}
	
	private List<Instance> getSortedEvents(){
		List<Instance> l = new ArrayList<Instance>(events.values());
		Collections.sort(l,new Comparator<Instance>() {
			@Override
			public int compare(Instance i1, Instance i2) {
				return (int)(i1.begin - i2.begin);
			}				
		});
		return l;
	} 
}
