/*
 * Runs the headset audio service against a fake speaker under Robolectric, each test starting from
 * a chosen speaker model. Widget calls go through onWorker. await waits for a condition over the
 * played tone names, the link state, the action log or the host's fake server, so a side effect
 * such as sending a speaker event can sit at the end of an && and run only once the earlier parts
 * hold. The tests cover widget playback, queueing and button actions, the single-press menu,
 * battery and calendar notifications, stopping without Bluetooth, the wake lock, the server record
 * and events, and the metrics files.
 */
package com.pridarix.audiowidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.pridarix.awv2.AudioMenu;
import com.pridarix.awv2.AudioWidget;
import com.pridarix.awv2.PridarixServiceProxy;
import com.pridarix.awv2.WidgetActions;
import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.HomeFragmentActivity;
import com.pridarix.companion.R;
import com.pridarix.companion.calendar.AgendaActivity;
import com.pridarix.companion.datamodel.Device;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeCalendarProvider;
import com.pridarix.stubs.FakeSpeaker;
import com.pridarix.stubs.HostSoundPool;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** The jobs of the headset audio service, each from the start with the speaker connected. */
public class AudioJobsTest extends AudioTestBase {

    @Test
    public void widgetPlaysItsTonesInOrderThenTheQueuedOneAndStopsWhenAsked() throws Exception {
        start(FakeSpeaker.Model.STRAWBERRY);
        // The second argument is the widget's timeout in ms (10000 is called 10 s further down); a
        // gets two tones and queued gets one.
        final AudioWidget a = widget("a", 2000, R.raw.aw_action_v5, R.raw.aw_last);
        final AudioWidget queued = widget("queued", 0, R.raw.tutorial_accept);
        // a starts playing at once while queued waits behind it, so queued's tone comes third.
        onWorker(() -> { a.play(); queued.enqueue(); });
        assertTrue(await(() -> played().size() == 3 && linkState().equals("A2dpLinkOpened")));
        assertEquals(names("aw_action_v5", "aw_last", "tutorial_accept"), played());
        // each tone starts the widget; its timeout action runs when the last one ends
        assertEquals(names("a start", "a start", "a timeout", "queued start"), log.subList(0, 4));

        // Cleared so that the checks below see only the stopped widget's tones.
        HostSoundPool.played.clear();
        final AudioWidget stopped = widget("stopped", 0, R.raw.aw_action_v5, R.raw.aw_last);
        // The start action stops the widget with true through onWorker, right after its first tone
        // starts, so aw_last must never play and no timeout action may run.
        stopped.setStartAction(new AudioWidget.IWidgetAction() {
            @Override
            public void execute(AudioWidget widget) {
                log.add("stopped start");
                onWorker(() -> widget.stop(true));
            }
        });
        onWorker(stopped::play);
        assertTrue(await(() -> linkState().equals("A2dpLinkOpened") && log.contains("stopped start")));
        // The host runs for 3000 ms, so a late aw_last or a late timeout would have shown up by
        // now.
        host.idle(3000);
        assertFalse(played().contains("aw_last"));
        assertFalse(log.contains("stopped timeout"));
    }

    @Test
    public void widgetEnqueuedAfterTheLastHasEndedPlaysToo() throws Exception {
        start(FakeSpeaker.Model.STRAWBERRY);
        assertTrue(await(() -> linkState().equals("LinkConnected"))); // before, the link drops what is queued
        final AudioWidget first = widget("first", 0, R.raw.aw_action_v5);
        // first goes into an empty queue; second is enqueued only after first's timeout action has
        // run, so the queue has drained in between.
        onWorker(first::enqueue);
        assertTrue(await(() -> log.contains("first timeout")));
        final AudioWidget second = widget("second", 0, R.raw.tutorial_accept);
        onWorker(second::enqueue);
        assertTrue(await(() -> log.contains("second timeout")));
        assertEquals(names("aw_action_v5", "tutorial_accept"), played());
    }

    @Test
    public void widgetEndsWhenThePhoneReportsTheSpeakerNoLongerPlaying() throws Exception {
        start(FakeSpeaker.Model.STRAWBERRY);
        // The 10000 ms timeout is far longer than the test waits, so only the broadcast below can
        // end the widget.
        onWorker(widget("w", 10000, R.raw.aw_action_v5)::play);
        assertTrue(await(() -> log.contains("w start") && linkState().equals("AudioPlaying")));
        // This is the phone's A2DP broadcast for the speaker, going from playing to not playing.
        app().sendBroadcast(new Intent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothA2dp.STATE_PLAYING)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, host.speaker.device));
        assertTrue(await(() -> !linkState().equals("AudioPlaying")));
        assertFalse(log.contains("w timeout")); // ended by the report, not by waiting out its 10 s
    }

    @Test
    public void speakerPressesRunTheWidgetsActions() throws Exception {
        start(FakeSpeaker.Model.STRAWBERRY);
        final AudioWidget next = widget("next", 4000, R.raw.aw_action_1b_v4);
        // On a long-press end, next dismisses; on a single press, first plays next.
        next.setLongPressEndAction(WidgetActions.getDismissAction(app()));
        final AudioWidget first = widget("first", 4000, R.raw.aw_action_v5);
        first.setSinglePressAction(new WidgetActions.PlayWidget(next));
        onWorker(first::play);
        // && skips sendEvent until the log holds "first start", so the press is sent only to a
        // started widget, and sendEvent must also return true.
        assertTrue(await(() -> log.contains("first start")
                && host.speaker.sendEvent(PridarixDevice.instance().events.EventSinglePress)));
        assertTrue(await(() -> log.contains("next start")
                && host.speaker.sendEvent(PridarixDevice.instance().events.EventLongPressEnd)));
        // The dismiss tone plays and the link drops back to A2dpLinkOpened.
        assertTrue(await(() -> played().contains("aw_dismiss") && linkState().equals("A2dpLinkOpened")));
        assertEquals(names("aw_action_v5", "aw_action_1b_v4", "aw_dismiss"), played());
        // Neither widget's timeout action ran, because the presses moved on before the 4000 ms ran
        // out.
        assertFalse(log.contains("first timeout"));
        assertFalse(log.contains("next timeout"));
    }

    @Test
    public void singlePressWithNothingPendingAnnouncesTimeAndBatteryByTheButtonOption() throws Exception {
        start(FakeSpeaker.Model.JAMBOX);  // 100 % (millivolts above the top level)
        assertTrue(await(() -> AudioMenu.boundMenu != null));
        // Button option 1 announces only the battery level.
        assertEquals(names("nt_jambox_full_v2"), press("1", 15, 7));
        assertEquals("@play=35", host.speaker.rawCommands.get(0));  // the speaker's own beep first
        // Option 2 announces only the time: 15:07 on a 12-hour clock gives nt_time3 and
        // nt_min7_end.
        assertEquals(names("nt_time3", "nt_min7_end"), press("2", 15, 7));
        // Option 3 gives the time and then the battery; at minute 0 the time ends with nt_oclock.
        assertEquals(names("nt_time3", "nt_oclock", "nt_jambox_full"), press("3", 15, 0));
        // With the 24-hour setting the hour is spoken as 15, and minute 59 gives nt_min59_end.
        Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals(names("nt_time15", "nt_min59_end", "nt_jambox_full"), press("3", 15, 59));
    }

    /**
     * Sets the button option and lets the host run 200 ms. It then clears the tone record, sets
     * the clock and presses once, and returns the tone names that were played.
     */
    private java.util.List<String> press(String option, int hour, int minute) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("button_option", option).commit();
        host.idle(200);
        HostSoundPool.played.clear();
        setClock(hour, minute);
        assertTrue(await(() -> host.speaker.sendEvent(PridarixDevice.instance().events.EventSinglePress)));
        // the widget has ended once the phone has stopped streaming to the speaker
        assertTrue(await(() -> !played().isEmpty() && linkState().equals("LinkConnected")));
        return played();
    }

    @Test
    public void menuBoundThroughTheBinderGetsTheSinglePress() throws Exception {
        start(FakeSpeaker.Model.JAMBOX);
        assertTrue(await(() -> AudioMenu.boundMenu != null));
        final AudioMenu[] menu = new AudioMenu[1];
        onWorker(() -> {
            // The menu's handler logs the press and returns true.
            menu[0] = new AudioMenu(app(), () -> {
                log.add("menu press");
                return true;
            });
            // Binding makes this menu AudioMenu.boundMenu, in place of the menu already bound when
            // the service started.
            menu[0].bind();
        });
        // The press is sent only once the new menu is the bound one.
        assertTrue(await(() -> menu[0] != null && AudioMenu.boundMenu == menu[0]
                && host.speaker.sendEvent(PridarixDevice.instance().events.EventSinglePress)));
        assertTrue(await(() -> log.contains("menu press")));
        host.idle(2000);
        assertTrue(played().isEmpty());  // the menu took the press: no time and battery
    }

    @Test
    public void notificationShowsTheBatteryFollowsItsPreferenceAndOpensHome() throws Exception {
        start(FakeSpeaker.Model.MINI_JAMBOX);
        final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 2 carries the battery text; the Mini Jambox fake reports 80%.
        assertTrue(await(() -> shadowOf(nm).getNotification(2) != null
                && "Mini Jambox battery: 80% remaining".equals(shadowOf(shadowOf(nm).getNotification(2)).getContentText())));
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals(app().getString(R.string.pridarix_battery_meter), shadowOf(n).getContentTitle());
        assertEquals(HomeFragmentActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Turning battery_notifications off removes notification 2, and turning it back on
        // restores it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("battery_notifications", false).commit();
        assertTrue(await(() -> shadowOf(nm).getNotification(2) == null));
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("battery_notifications", true).commit();
        assertTrue(await(() -> shadowOf(nm).getNotification(2) != null));
    }

    @Test
    public void notificationShowsTheCalendarsWaitingCountAndOpensTheAgenda() throws Exception {
        FakeCalendarProvider calendar = FakeCalendarProvider.install();
        long now = System.currentTimeMillis();
        // The single event runs from 5 minutes ago to 25 minutes ahead, so it spans the time the
        // service starts.
        calendar.addEvent(7, "Standup", "", "Room 1", now - 5 * 60000, now + 25 * 60000, false, 0xff3366cc, 1);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("battery_notifications", false).commit();  // the calendar's part stays
        start(FakeSpeaker.Model.ERA);
        final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        final String title = app().getString(R.string.pridarix_calendar);
        assertTrue(await(() -> shadowOf(nm).getNotification(2) != null
                && title.equals(shadowOf(shadowOf(nm).getNotification(2)).getContentTitle())));
        Notification n = shadowOf(nm).getNotification(2);
        // The one calendar event is counted as one waiting notification.
        assertEquals("1 notification waiting", shadowOf(n).getContentText());
        assertEquals(AgendaActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void onAPhoneWithoutBluetoothTheServiceStopsItselfWhenStarted() throws Exception {
        // The host starts with no speaker.
        host = AppHost.start(null);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);  // BluetoothAdapter.getDefaultAdapter() is null
        bind();
        // The service stops itself and posts no notification.
        assertTrue(shadowOf(host.services.get(PridarixService.class)).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void serviceEndedWhileAReconnectWaitsLetsThePhoneSleep() throws Exception {
        start(FakeSpeaker.Model.STRAWBERRY);
        // The private audioManager and its wakeLock field are read by reflection.
        Object manager = ReflectionHelpers.getField(host.services.get(PridarixService.class), "audioManager");
        PowerManager.WakeLock lock = ReflectionHelpers.getField(manager, "wakeLock");
        // Once start-up settles, the wake lock is released.
        assertTrue(await(() -> !lock.isHeld()));
        // the phone reports the headset link up again: the app connects to it 8 s later
        app().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_CONNECTING)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, host.speaker.device));
        // The wake lock is held while the 8 s reconnect wait runs.
        assertTrue(await(lock::isHeld));
        host.services.remove(PridarixService.class).onDestroy(); // the system ends the service before
        // Destroying the service releases the lock even though the reconnect never ran.
        assertFalse(lock.isHeld());
    }

    @Test
    public void deviceRecordGoesToTheServerAndAnalyticsAreSent() throws Exception {
        start(FakeSpeaker.Model.MINI_JAMBOX);
        final String address = FakeSpeaker.ADDRESS;
        // The fake server holds a record for the speaker's address once the service has sent it.
        assertTrue(await(() -> host.server.device(address) != null));
        Map<String, Object> record = host.server.device(address);
        // The firmware version is six space-separated hex words.
        assertEquals("0001 8132 070E 0000 0000 0000", record.get("firmware_version"));
        assertNotNull(record.get("hw_version"));

        // reconnecting reads the record back into the app's database
        onWorker(() -> {
            // Disconnecting and then connecting makes the app read the record back from the server
            // into Device.
            PridarixServiceProxy proxy = new PridarixServiceProxy(app());
            proxy.disconnect();
            proxy.connect();
        });
        assertTrue(await(() -> Device.query(address) != null && Device.query(address).firmware_version != null));
        assertEquals("0001 8132 070E 0000 0000 0000", Device.query(address).firmware_version);

        // a logged-in user's recorded events go out a minute after the service starts
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("user_xid", "xid-1").putString("session_uid", "sess-1").commit();
        SystemEvents.builder.insert(CompanionProvider.getDatabase(), SystemEvents.getAudioEvent(null, "battery"));
        // 61000 ms is just past the one minute after start.
        host.idle(61000);
        assertTrue(await(() -> !host.server.events().isEmpty()));
        assertTrue(host.server.events().toString().contains("battery"));
        // Once the events are sent, no row matches sync_state & 1 != 0, so the query returns none.
        assertTrue(await(() -> SystemEvents.builder.query(CompanionProvider.getDatabase(), null,
                "sync_state & 1 != 0", null, null, null).length == 0));
    }

    @Test
    public void metricsCountersAreStoredInTheAppsFiles() throws Exception {
        start(FakeSpeaker.Model.MINI_JAMBOX);
        // Launching the app counts "First time launched".
        host.launch();
        // Both files are in the app's files directory: metrics.json holds the counter name, and
        // metrics.log holds the text "inc First time launched".
        File json = new File(app().getFilesDir(), "metrics.json");
        File text = new File(app().getFilesDir(), "metrics.log");
        assertTrue(await(() -> json.exists() && text.exists()));
        String stored = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
        assertTrue(stored, stored.contains("\"First time launched\""));
        assertTrue(new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8).contains("inc First time launched"));
    }
}
