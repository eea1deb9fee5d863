/*
 * Keeps a foreground notification that shows battery or calendar text for the Pridarix device, and
 * gives bound clients audio playback through a binder. It only does so when a Bluetooth adapter
 * exists. onCreate builds the PridarixAudioManager and registers for preference and device-info
 * changes. onStartCommand registers the calendar listener and calls handleCommand. That call
 * either starts the foreground notification or cancels it. Later preference, calendar and
 * device-info changes all lead to updateNotification, which rebuilds the notification through
 * getNotification; that rebuild also schedules the next battery poll. onDestroy cancels the
 * notification and detaches the binder, so later client calls fail in checkService.
 */
package com.pridarix.audiowidgets;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;

import com.pridarix.awv2.AudioWidget;
import com.pridarix.companion.AnalyticsSyncManager;
import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.CompanionUpdateInfo;
import com.pridarix.companion.HomeFragmentActivity;
import com.pridarix.companion.R;
import com.pridarix.companion.SetupActivity;
import com.pridarix.companion.calendar.AgendaActivity;
import com.pridarix.companion.calendar.PridarixCalendarService;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.util.JBLog;
import com.pridarix.util.Utils;

/**
 * Foreground service that keeps the battery or calendar notification for the Pridarix device
 * current, serves the IAudioWidgetService binder, and refreshes the notification on preference,
 * calendar and device-info changes.
 */
public class PridarixService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, PridarixDevice.PridarixDeviceListener {
    private static final String TAG = PridarixService.class.getSimpleName();

    /**
     * Each action is the fully qualified class name plus a suffix, for example
     * com.pridarix.audiowidgets.PridarixService.LIVEAUDIO_TOGGLE; the static broadcast helpers
     * further down send these.
     */
    public static final String LIVEAUDIO_TOGGLE_INTENT = PridarixService.class.getName() + ".LIVEAUDIO_TOGGLE";
    public static final String SILENT_MODE_TOGGLE_INTENT = PridarixService.class.getName() + ".SILENT_MODE_TOGGLE";
    public static final String LOCATOR_ACTIVE_INTENT = PridarixService.class.getName() + ".LOCATOR_ACTIVE_INTENT";
    public static final String LOCATOR_STOP_INTENT = PridarixService.class.getName() + ".LOCATOR_STOP_INTENT";
    public static final String JAWS_MODE_INTENT = PridarixService.class.getName() + ".JAWS_MODE_INTENT";
    /**
     * startForeground, notify and cancel all use this one ID, so each of them acts on the same
     * status notification.
     */
    private static final int PRIDARIX_SERVICE_STATUS_ID = 2;
    /**
     * onSharedPreferenceChanged compares changed keys against these three names; the battery key
     * is read with a default of true in getNotification.
     */
    public static final String ALERTS_ONCALL_OPTION = "alerts_on_call";
    public static final String CALENDAR_ALERTS_OPTION = "calendar_alerts";
    public static final String PREFERENCE_BATTERY_NOTIFICATIONS = "battery_notifications";

    /**
     * Set only in onCreate, and only when an adapter exists; cleared in onDestroy. The static
     * broadcast helpers dereference it directly.
     */
    private static PridarixService _instance = null;

    public static boolean isRunning = false;

    /**
     * Null before onCreate, when there is no adapter, and after onDestroy; updateNotification does
     * nothing while it is null.
     */
    private NotificationManager notificationManager;
    /**
     * A null value marks either a missing Bluetooth adapter or a destroyed service; handleCommand
     * and onDestroy test it for that reason.
     */
    private PridarixAudioManager audioManager;

    @Override
    public IBinder onBind(Intent intent) {
        JBLog.d(TAG, "PridarixService >>> onBind");
        // Only a bind intent whose action is the interface's class name gets the binder; any other
        // action gets null, so no binding is made.
        if (IAudioWidgetService.class.getName().equals(intent.getAction())) {
            return binder;
        } else {
            JBLog.w(TAG, "PridarixService >>> Messenger is null");
            return null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        JBLog.d(TAG, "ArmstrongService >>> onUnbind");
        return super.onUnbind(intent);
    }


    /**
     * Unlike onStartCommand, this path neither checks the alarm extra nor registers the calendar
     * listener.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service; any non-null START_ALARM
        // extra starts an analytics sync right away.
        String alarmExtra = (intent == null ? null : intent.getStringExtra("START_ALARM"));
        if (alarmExtra != null) {
            JBLog.d(TAG, "Analytics sync alarm expired, start server call...");

            AnalyticsSyncManager.instance().launchNewThreadForAnalytics();
        }

        // Registered on each start command; onDestroy removes it.
        PridarixCalendarService.addCalendarEventListener(onCalendarEventListener);

        return handleCommand();
    }

    /**
     * Returns START_NOT_STICKY when setup failed, so the system does not bring the service back;
     * otherwise returns START_STICKY, so the system recreates it after killing it.
     */
    private int handleCommand() {
        if (audioManager == null) {
            // onCreate found no Bluetooth adapter and has already called stopSelf.
            return START_NOT_STICKY;
        }
        // Passing true lets the device's own connection state choose between the battery text and
        // the "touch to connect" text.
        Notification notification = getNotification(true);
        if(notification == null){
            // isForeground records whether startForeground was called; updateNotification reads it
            // to choose between startForeground, a plain notify, and a restart.
            isForeground = false;
            notificationManager.cancel(PRIDARIX_SERVICE_STATUS_ID);
        }else {
            isForeground = true;
            startForeground(PRIDARIX_SERVICE_STATUS_ID, notification);
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        JBLog.d(TAG, "PridarixService >>> onCreate");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            JBLog.e(TAG, "PridarixService >>> No Bluetooth adapter, stopping");
            stopSelf();
        } else {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Read once here; after that, onSharedPreferenceChanged keeps it current.
            buttonOption = getButtonPref(prefs);

            prefs.registerOnSharedPreferenceChangeListener(this);

            // Created before the device listener is added below, because onDeviceInfo leads to
            // getNotification, which dereferences audioManager.
            audioManager = new PridarixAudioManager(this);
            audioManager.initialize();

            _instance = this;

            CompanionUpdateInfo.override(this);
            isRunning = true;
            PridarixDevice.instance().addDeviceListener(this);

            startService(new Intent("com.pridarix.companion.calendar.PridarixCalendarService"));

            launchAnalyticsDatabaseSync();
        }
    }

    /**
     * A stored time of 0 (never synced) or a gap above Utils.ANALYTICS_SYNC_DELAY runs the sync
     * now. Any shorter gap only sets the repeating alarm. For example, a sync one minute ago sets
     * the alarm whenever the delay constant is longer than a minute.
     */
    private void launchAnalyticsDatabaseSync() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long lastServerSyncTime = prefs.getLong("analytics_sync_time", 0);
        long currentTime = System.currentTimeMillis();
        long delay = currentTime - lastServerSyncTime;
        boolean initialAppInstall = false;
        boolean moreThanOneDayInterval = false;

        if(initialAppInstall(lastServerSyncTime)) {
            JBLog.d(TAG, "Analytics sync server call after initial install");

            initialAppInstall = true;
        } else {
            moreThanOneDayInterval = moreThanOneDay(delay);
        }

        if (initialAppInstall || moreThanOneDayInterval) {
            AnalyticsSyncManager.instance().launchNewThreadForAnalytics();
        } else {
            // getContext returns _instance, which onCreate assigned just before calling this
            // method.
            Utils.setRepeatingAlarm(getContext());
        }
    }

    private boolean initialAppInstall(long lastServerSyncTime) {
        // 0 is the default that getLong returns for a missing key, so a first run counts as an
        // initial install.
        return lastServerSyncTime == 0;
    }

    private boolean moreThanOneDay(long delay) {
        return delay > Utils.ANALYTICS_SYNC_DELAY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        JBLog.d(TAG, "PridarixService >>> onDestroy");
        // Removed whether or not an adapter was found, matching the registration in
        // onStartCommand, which also runs either way.
        PridarixCalendarService.removeCalendarEventListener(onCalendarEventListener);
        // Without an adapter onCreate added no listener, and a new device would need the adapter.
        if (audioManager != null)
            PridarixDevice.instance().removeDeviceListener(this);
        isRunning = false;
        _instance = null;
        // Uses the same monitor as the synchronized updateNotification and getNotification. Once
        // notificationManager is null, updateNotification does nothing.
        synchronized (this) {
            if (notificationManager != null) {
                notificationManager.cancel(PRIDARIX_SERVICE_STATUS_ID);
                notificationManager = null;
            }
        }
        // Outside the monitor: uninitialize waits for the audio link, whose stop and connect call
        // updateNotification while holding the link.
        if (audioManager != null) {
            audioManager.uninitialize();
            audioManager = null;
        }
        // After detaching, every binder method throws RemoteException in checkService; clients may
        // still hold the proxy after the field is cleared.
        binder.detachFromService();
        binder = null;
    }

    @Override
    public void onLowMemory() {

    }

    /**
     * Null before a successful onCreate and after onDestroy, so callers must check it.
     */
    public static Context getContext() {
        return _instance != null ? _instance : null;
    }

    /**
     * Callers here are the preference, calendar and device-info callbacks; all of them assume a
     * connected device.
     */
    void updateNotification() {
        updateNotification(true);
    }

    /**
     * Synchronized on the service, like getNotification and the block in onDestroy, so a rebuild
     * cannot run while teardown clears notificationManager. A null notification while foreground
     * leads to a restart; a non-null one while not foreground calls startForeground; otherwise the
     * existing notification is updated in place.
     */
    synchronized void updateNotification(boolean connected) {

        if(notificationManager != null) {
            Notification notification = getNotification(connected);

            if(notification == null) {
                if(isForeground) {
                    //if this service was foreground already, but now we no longer show a notification, we want to
                    // make sure it goes away. But also we'd like to come back. These two contradictory ends can only be reconciled
                    // by stopping this service, and starting up... again.
                    Intent i = new Intent(PridarixService.class.getName());
                    this.stopService(i);
                    this.startService(i);
                }
            }else {
                if(!isForeground) {// if this service is not yet foreground, make it so
                    isForeground = true;
                    startForeground(PRIDARIX_SERVICE_STATUS_ID, notification);
                }else {//otherwise, just get the Android notification manager update the notification
                    notificationManager.notify(PRIDARIX_SERVICE_STATUS_ID, notification);
                }
            }
        }
    }

    /**
     * One of the BUTTON_OPTION_* values, parsed from the string preference; the binder's
     * playTimeAndBattery reads it.
     */
    private int buttonOption;
    private boolean isForeground = false;

    /* fix deprecation warning */
    @SuppressWarnings("deprecation")
    private synchronized Notification getNotification(boolean connected) {
        Notification notification = null;
        CharSequence contentTitle = getString(R.string.ac_app_name);
        CharSequence contentText = null;
        int icon = R.drawable.bt_battery_disconnect;
        Intent notificationIntent = null;

        // Non-empty calendar text from the audio manager takes the place of the battery text as
        // the notification body.
        String callTime = audioManager.getNotificationText();
        PridarixDevice dev = (connected ? PridarixDevice.instance() : null);
        JBLog.d(TAG, "getNotification >>> connected = " + connected);

        if (!PridarixDevice.instance().isPridarixDeviceConnected()) {
            // no Pridarix device: no notification at all
            return null;
        } else if (dev == null || !dev.isConnected()) {
            contentText = getString(R.string.touch_to_connect);
            icon = R.drawable.bt_battery_disconnect;
            notificationIntent = new Intent(this, SetupActivity.class);
        } else {
            // Cached values are used, so the notification shows the last reading rather than
            // triggering a query.
            int totalMins = dev.getCachedBatteryTalkTimeMinutes();
            int voltage = dev.getCachedBatteryMillivolts();
            int percent = dev.getCachedBatteryPercentageRemaining();
            String name = dev.getFriendlyName();
            boolean isSpeaker = dev.isSpeaker();
            boolean isArmstrong = dev.isWatson();

            JBLog.d(TAG, String.format("updateBatteryMeter(%d, %d, %d, %s)", percent, totalMins, voltage, name));

            StringBuilder sb = new StringBuilder();

            // Miniberry, Strawberry and Watson devices show the name with an exact percent. Other
            // speakers show a coarse phrase from getEstimatedPercent. Everything else shows
            // quantized talk time.
            if (isSpeaker || isArmstrong) {
                if (dev.isMiniberry() || dev.isStrawberry() || isArmstrong) {
                    sb.append(getString(R.string.device_battery_remaining, name, percent));
                } else {
                    sb.append(getEstimatedPercent(this, percent));
                }
            } else {
                String ctt = getEstimatedTT(this, totalMins);
                sb.append(getString(R.string.device_talk_time_remaining, name, ctt));
            }
            // The icon always comes from the percentage, even for devices whose text shows talk
            // time.
            icon = getIconForPercent(percent,isSpeaker);
            // Calendar text wins over battery text; battery text is shown only when the preference
            // allows it, which it does by default.
            if (callTime != null && callTime.length() > 0) {
                contentText = callTime;
                contentTitle = getString(R.string.pridarix_calendar);
                notificationIntent = new Intent(this, AgendaActivity.class);
            } else if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREFERENCE_BATTERY_NOTIFICATIONS, true)) {
                contentText = sb.toString();
                contentTitle = getString(R.string.pridarix_battery_meter);
                notificationIntent = new Intent(this, HomeFragmentActivity.class);
            }



            // schedule next update
            if (isSpeaker || isArmstrong ) {
                reschedule(percent, true);
            } else {
                reschedule(totalMins, false);
            }
            if (contentText == null) {
                return null; // battery notifications off and no calendar text
            }
        }
        PendingIntent contentIntent = null;
        if (notificationIntent != null) {
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }
        // API 10 and below use the support builder; newer versions use the framework builder,
        // whose getNotification is deprecated, hence the suppression above.
        if (Build.VERSION.SDK_INT <= 10 ) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(icon)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), icon))
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentTitle(contentTitle)
                    .setContentIntent(contentIntent)
                    .setContentText(contentText);
            notification = builder.build();
        } else {
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(icon)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), icon))
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentIntent(contentIntent)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText);
            notification = builder.getNotification();
        }
        // FLAG_NO_CLEAR keeps "clear all" from removing the notification, on top of setOngoing.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;

    }

    int getButtonOption() {
        return buttonOption;
    }

    /**
     * These values are stored as strings under BUTTON_OPTION; when the key is missing, the default
     * is 3 (time and battery).
     */
    public final static int BUTTON_OPTION_BATTERY = 1;
    public final static int BUTTON_OPTION_TIME = 2;
    public final static int BUTTON_OPTION_TIME_AND_BATTERY = 3;
    public final static int BUTTON_OPTION_DEFAULT = BUTTON_OPTION_TIME_AND_BATTERY;
    public static final String BUTTON_OPTION = "button_option";

    private int getButtonPref(SharedPreferences prefs) {
        // A stored string that is not an integer makes parseInt throw NumberFormatException.
        return Integer.parseInt(prefs.getString(BUTTON_OPTION, String.valueOf(BUTTON_OPTION_DEFAULT)));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(BUTTON_OPTION)) {
            buttonOption = getButtonPref(sharedPreferences);
            JBLog.d(TAG, "PridarixService >>> New button option: " + buttonOption);
        } else if (key.equals(ALERTS_ONCALL_OPTION)) {
            // on-call alerts need no notification refresh
        } else if (key.equals(CALENDAR_ALERTS_OPTION) || key.equals(PREFERENCE_BATTERY_NOTIFICATIONS)) {
            updateNotification();
        }
    }

    /**
     * Holds its own reference to the service so that detaching can cut off clients. Every method
     * calls checkService before touching the service.
     */
    private class ServiceBinder extends IAudioWidgetService.Stub {

        private PridarixService service;

        public ServiceBinder(PridarixService service) {
            this.service = service;
        }

        /**
         * Clearing the attached interface means local queryLocalInterface lookups no longer return
         * this object.
         */
        public void detachFromService() {
            this.service = null;
            this.attachInterface(null, null);
        }

        private void checkService() throws RemoteException {
            if (service == null) {
                // RemoteException gained its message constructor in API 15, so older versions get
                // the no-argument form.
                if (Build.VERSION.SDK_INT <= 14) {
                    throw new RemoteException();
                } else {
                    throw new RemoteException("The service is not running!");
                }
            }
        }

        @Override
        public boolean play(IAudioWidget sink) throws RemoteException {
            checkService();
            service.audioManager.play(sink);
            return true;
        }

        @Override
        public boolean enqueue(IAudioWidget sink) throws RemoteException {
            checkService();
            service.audioManager.enqueue(sink);
            return true;
        }

        /**
         * Always returns false after forwarding, while play and enqueue always return true.
         */
        @Override
        public boolean stop(boolean flush) throws RemoteException {
            checkService();
            service.audioManager.stop(flush);
            return false;
        }

        @Override
        public void bindMenu(IAudioMenu menu) throws RemoteException {
            checkService();
            service.audioManager.bindMenu(menu);
        }

        @Override
        public void unbindMenu() throws RemoteException {
            checkService();
            // Unbinding is done by binding a null menu.
            service.audioManager.bindMenu(null);
        }


        /**
         * When the device is disconnected, minutes and percent stay 0. Index 0 of the cached
         * battery array goes to minutes, index 1 to percent. The event label follows the button
         * option; an unknown option records no event but still builds the widget with that option.
         * The widget is then played through this binder's play, which checks the service again.
         */
        @Override
        public void playTimeAndBattery() throws RemoteException {
            checkService();
            PridarixDevice dev = PridarixDevice.instance();

            int totalMins = 0;
            int percent = 0;
            if (dev.isConnected()) {
                totalMins = dev.getCachedBattery()[0];
                percent = dev.getCachedBattery()[1];
            }

            String text = null;
            switch (getButtonOption()) {
                case BUTTON_OPTION_BATTERY:
                    text = "battery";
                    break;
                case BUTTON_OPTION_TIME:
                    text = "time";
                    break;
                case BUTTON_OPTION_TIME_AND_BATTERY:
                    text = "time_and_battery";
                    break;
                default:
            }

            if (text != null) {
                SystemEvents event = SystemEvents.getAudioEvent(null, text);
                if (event != null) {
                    SystemEvents.builder.insert(CompanionProvider.getDatabase(), event);
                }
            }

            // The time format follows the system's 24-hour setting.
            AudioWidget audioWidget = AudioWidget.createTimeAndBattery(service, getButtonOption(), totalMins, percent, DateFormat.is24HourFormat(service));
            play(audioWidget);
        }

        @Override
        public PridarixDeviceInfo getDeviceInfo() throws RemoteException {
            checkService();
            return PridarixDevice.instance().getDeviceInfo();
        }

        @Override
        public void connect() throws RemoteException {
            checkService();
            service.audioManager.connect();
        }

        @Override
        public void disconnect() throws RemoteException {
            checkService();
            service.audioManager.postDisconnect();
        }

    }

    /**
     * For devices that are neither speakers nor Watson, the value is talk minutes scaled against a
     * maximum of 270, or 330 for ERA. For example, 135 minutes gives 135*100/270 = 50, and 100
     * minutes truncates to 37. Nothing caps the result, so 300 minutes gives 111. For speakers and
     * Watson, the value is already a percentage. The device type comes from the PridarixDevice
     * singleton, not from info.
     */
    public static int getPercentageRemaining(PridarixDeviceInfo info) {
        int percentageRemaining = 0;

        if (!PridarixDevice.instance().isSpeaker() && !PridarixDevice.instance().isWatson()) {
            int maxTalkTime = 270;
            if(PridarixDevice.instance().isERA()) {
                maxTalkTime = 330;
            }
            percentageRemaining = info.batteryMinsOrPercent * 100 / maxTalkTime;
        } else {
            percentageRemaining = info.batteryMinsOrPercent;
        }

        return percentageRemaining;
    }

    /**
     * The field initializer runs at construction, so onBind can hand this binder out before
     * onCreate runs.
     */
    private ServiceBinder binder = new ServiceBinder(this);

    /**
     * Values above 75, 50, 25, 10 and 0 step down through the icons; for example, 60 gives
     * bt_battery_75, 10 gives bt_battery_10, and 0 or less keeps the disconnect icon.
     */
    private int getIconForPercent(int currentMinsOrPercent,boolean isSpeaker){
        int icon = R.drawable.bt_battery_disconnect;

        if (currentMinsOrPercent > 75) {
            icon = R.drawable.bt_battery_100;
        } else if (currentMinsOrPercent > 50) {
            icon = R.drawable.bt_battery_75;
        } else if (currentMinsOrPercent > 25) {
            icon = R.drawable.bt_battery_50;
        } else if (currentMinsOrPercent > 10) {
            icon = R.drawable.bt_battery_25;
        } else if (currentMinsOrPercent > 0) {
            icon = R.drawable.bt_battery_10;
        }
        return icon;
    }

    /**
     * For headsets, more than 60 minutes polls every 30 minutes, more than 30 every 15, and
     * otherwise every 5. For speakers, 50 percent or more polls every 30 minutes, 25 or more every
     * 15, and otherwise every 5. The interval goes out in milliseconds; for example, 30 becomes
     * 1,800,000. It runs inside getNotification's lock, which Java reentrancy allows.
     */
    private synchronized void reschedule(int currentMinsOrPercent, boolean isSpeaker) {
        int update = 5;
        if (!isSpeaker) {
            if (currentMinsOrPercent > 60) {
                update = 5 * 6; // every 30 mins
            } else if (currentMinsOrPercent > 30) {
                update = 5 * 3; // every 15 mins
            } else {
                update = 5; // every 5 mins
            }
        } else {
            if (currentMinsOrPercent >= 50) {
                update = 5 * 6; // every 30 mins
            } else if (currentMinsOrPercent >= 25) {
                update = 5 * 3; // every 15 mins
            } else {
                update = 5; // every 5 mins

            }
        }

        JBLog.d(TAG, String.format("reschedule() in %s minutes", update));
        audioManager.updateBatteryLevel(update * 60 * 1000);
    }

    /**
     * These are ordered level codes from 2 to 11, not minute counts; getEstimatedTT maps each code
     * to a string.
     */
    public final static int BML_2_MINS = 2;
    public final static int BML_5_MINS = 3;
    public final static int BML_10_MINS = 4;
    public final static int BML_15_MINS = 5;
    public final static int BML_30_MINS = 6;
    public final static int BML_60_MINS = 7;
    public final static int BML_120_MINS = 8;
    public final static int BML_180_MINS = 9;
    public final static int BML_240_MINS = 10;
    public final static int BML_300_MINS = 11;

    /**
     * At 90 minutes or more, the level is 6 plus the minutes rounded to the nearest hour. For
     * example, 90 gives 6+2 = 8 (two hours), 270 gives 11 (five hours), and 330 gives 12, which is
     * above the five-hour code. Lower ranges map to fixed codes: 45–89 to one hour, 22–44 to 30
     * minutes, and so on. Anything below 5 stays at BML_2_MINS.
     */
    public static int getQuantizedTalkTimeRemaininginMinutes(int nTimeinMin) {
        int nTimeLevel = BML_2_MINS;
        if (nTimeinMin >= 90) {
            nTimeLevel = 6;
            nTimeLevel += (nTimeinMin + 30) / 60;
        } else if (nTimeinMin >= 45)
            nTimeLevel = BML_60_MINS;
        else if (nTimeinMin >= 22)
            nTimeLevel = BML_30_MINS;
        else if (nTimeinMin >= 15)
            nTimeLevel = BML_15_MINS;
        else if (nTimeinMin >= 10)
            nTimeLevel = BML_10_MINS;
        else if (nTimeinMin >= 5)
            nTimeLevel = BML_5_MINS;
        return nTimeLevel;
    }


    /**
     * Codes above BML_300_MINS read as "over 5 hours", and codes below BML_5_MINS, meaning under 5
     * minutes of talk time, read as "less than 5 minutes"; each code between gets its own string.
     */
    public static String getEstimatedTT(final Context context, final int nTimeinMin) {

        String szTTMsg;

        int tt = getQuantizedTalkTimeRemaininginMinutes(nTimeinMin);
        if (tt > BML_300_MINS) {
            szTTMsg = context.getString(R.string.battery_over_5_hours);
        } else if (tt < BML_5_MINS) {
            szTTMsg = context.getString(R.string.battery_less_than_5_minutes);
        } else {
            switch (tt) {
                case BML_5_MINS:
                    szTTMsg = context.getString(R.string.battery_5_minutes);
                    break;
                case BML_10_MINS:
                    szTTMsg = context.getString(R.string.battery_10_minutes);
                    break;
                case BML_15_MINS:
                    szTTMsg = context.getString(R.string.battery_15_minutes);
                    break;
                case BML_30_MINS:
                    szTTMsg = context.getString(R.string.battery_30_minutes);
                    break;
                case BML_60_MINS:
                    szTTMsg = context.getString(R.string.battery_1_hour);
                    break;
                case BML_120_MINS:
                    szTTMsg = context.getString(R.string.battery_2_hours);
                    break;
                case BML_180_MINS:
                    szTTMsg = context.getString(R.string.battery_3_hours);
                    break;
                case BML_240_MINS:
                    szTTMsg = context.getString(R.string.battery_4_hours);
                    break;
                case BML_300_MINS:
                    szTTMsg = context.getString(R.string.battery_5_hours);
                    break;
                default:
                    szTTMsg = "";
                    break;
            }
        }

        return szTTMsg;
    }

    /**
     * Only the exact values 25, 50, 75 and 100 get level phrases; any other percent, such as 60,
     * reads as "recharge now".
     */
    public static String getEstimatedPercent(final Context context, final int percent) {

        String estimatedPercent;
        switch (percent) {

            case 25:
                estimatedPercent = context.getString(R.string.battery_under_quarter_full);
                break;
            case 50:
                estimatedPercent = context.getString(R.string.battery_half_full);
                break;
            case 75:
                estimatedPercent = context.getString(R.string.battery_3_quarters_full);
                break;
            case 100:
                estimatedPercent = context.getString(R.string.battery_full);
                break;
            default:
                estimatedPercent = context.getString(R.string.battery_recharge_now);
                break;
        }

        return estimatedPercent;
    }

    /**
     * This and the other broadcast helpers dereference _instance, so they throw
     * NullPointerException unless the service was created with an adapter and not yet destroyed.
     */
    public static void broadcastLiveAudioToggle() {
        Intent intent = new Intent();
        intent.setAction(LIVEAUDIO_TOGGLE_INTENT);
        _instance.sendBroadcast(intent);

    }

    public static void broadcastSilentModeToggle() {
        Intent intent = new Intent();
        intent.setAction(SILENT_MODE_TOGGLE_INTENT);
        _instance.sendBroadcast(intent);

    }

    public static void broadcastLocatorChange(boolean on) {
        Intent intent = new Intent();
        intent.setAction(on ? LOCATOR_ACTIVE_INTENT : LOCATOR_STOP_INTENT);
        _instance.sendBroadcast(intent);

    }

    public static void broadcastJawsModeChange(boolean jawsMode) {
        Intent intent = new Intent();
        // Receivers read the new mode from the boolean extra JAWS_MODE.
        intent.putExtra("JAWS_MODE", jawsMode);
        intent.setAction(JAWS_MODE_INTENT);
        _instance.sendBroadcast(intent);

    }


    /**
     * Each calendar update rebuilds the notification, so the calendar text replaces or clears the
     * battery text.
     */
    private PridarixCalendarService.OnCalendarEventListener onCalendarEventListener = new PridarixCalendarService.OnCalendarEventListener() {
        @Override
        public void OnEventUpdate() { updateNotification(); }
    };

    public static Boolean isPridarixDeviceInCall() {
       // Returns null, not false, when there is no running service or audio manager, so unboxing
       // the result without a check would throw.
       return _instance != null && _instance.audioManager != null ? _instance.audioManager.isPridarixDeviceInCall() : null;
    }

    @Override
    public void onDeviceInfo(PridarixDeviceInfo deviceInfo) {
        updateNotification();
    }
}
