/*
 * Checks the rules the audio jobs rest on, against the app running under Robolectric with a fake
 * speaker. The tone tests build time-and-battery widgets directly and read the raw sound ids back
 * out of the widget's text form. The other tests start the app through AudioTestBase, play widgets
 * from worker threads and watch the sound pool's played list, the action log, the audio link's
 * state class and the notification manager. AudioTestBase's @After stops the host and restores the
 * time zone after each test.
 */
package com.pridarix.audiowidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import com.pridarix.awv2.AudioMenu;
import com.pridarix.awv2.AudioWidget;
import com.pridarix.companion.R;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeSpeaker;
import com.pridarix.stubs.HostBluetoothAdapter;
import com.pridarix.stubs.HostSoundPool;
import com.pridarix.stubs.HostTextToSpeech;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The rules the audio jobs rest on: tone choice, widget chains, the link's channel states. */
public class AudioRulesTest extends AudioTestBase {

    /** The raw sounds a time-and-battery widget would play, in order. */
    private List<String> tones(int option, int minutes, int percent) {
        // The 24-hour flag is read on every call, so a settings change made between two calls
        // applies to the next widget.
        boolean is24 = android.text.format.DateFormat.is24HourFormat(app());
        AudioWidget w = AudioWidget.createTimeAndBattery(app(), option, minutes, percent, is24);
        List<String> names = new ArrayList<String>();
        // The widget's toString lists each tone's raw resource id in hex; scanning it gives the
        // tones in the order the widget would play them.
        Matcher m = Pattern.compile("res_id:0x([0-9a-f]+)").matcher(w.toString());
        while (m.find()) {
            // The hex is parsed as a long and narrowed, because Integer.parseInt would overflow on
            // any id above 7fffffff.
            names.add(app().getResources().getResourceEntryName((int) Long.parseLong(m.group(1), 16)));
        }
        return names;
    }

    /**
     * Option 1 yields the battery tone alone, which the size check confirms.
     */
    private String battery(int minutes, int percent) {
        List<String> t = tones(1, minutes, percent);
        assertEquals(1, t.size());
        // Stripping "_v2" lets the tables below name each tone by its base name, whatever wording
        // option 1 picks.
        return t.get(0).replace("_v2", "");
    }

    @Test
    public void batteryToneComesFromTalkTimeMinutesElsePercent() throws Exception {
        host = AppHost.start(null);
        bind();
        // Boundaries to note: 4 minutes asks for a recharge, 22 to 44 is half an hour, 45 to 89
        // one hour, 90 to 149 two hours, and 270 and more stays at five hours.
        String[][] byMinutes = { {"4", "nt_battery_recharge"}, {"5", "nt_battery_5mins"}, {"10", "nt_battery_10mins"},
                {"15", "nt_battery_15mins"}, {"22", "nt_battery_halfhour"}, {"44", "nt_battery_halfhour"},
                {"45", "nt_battery_1hour"}, {"89", "nt_battery_1hour"}, {"90", "nt_battery_2hours"},
                {"149", "nt_battery_2hours"}, {"150", "nt_battery_3hours"}, {"210", "nt_battery_4hours"},
                {"270", "nt_battery_5hours"}, {"400", "nt_battery_5hours"} };
        for (String[] c : byMinutes) {
            // Percent is held at 100 here, so any nonzero minute count is shown to win over
            // percent.
            assertEquals(c[0] + " min", c[1], battery(Integer.parseInt(c[0]), 100));
        }
        // With minutes at 0 the percent decides: above 90 full, 71 to 90 three quarters, 41 to 70
        // half, 11 to 40 one quarter, 10 and below recharge.
        String[][] byPercent = { {"91", "nt_jambox_full"}, {"90", "nt_jambox_3quarters"}, {"71", "nt_jambox_3quarters"},
                {"70", "nt_jambox_halffull"}, {"41", "nt_jambox_halffull"}, {"40", "nt_jambox_1quarter"},
                {"11", "nt_jambox_1quarter"}, {"10", "nt_jambox_recharge"}, {"0", "nt_jambox_recharge"} };
        for (String[] c : byPercent) {
            assertEquals(c[0] + " %", c[1], battery(0, Integer.parseInt(c[0])));
        }
        assertEquals(names("nt_battery_1hour_v2"), tones(1, 45, 0));  // battery only, in its own wording
    }

    @Test
    public void timeToneFollowsTheClockAndThe24HourSetting() throws Exception {
        host = AppHost.start(null);
        bind();
        setClock(13, 0);
        assertEquals(names("nt_time1", "nt_oclock"), tones(2, 0, 50));
        // Option 3 appends the battery tone after the time; 50 percent falls in the 41 to 70 band,
        // so the half-full tone.
        assertEquals(names("nt_time1", "nt_oclock", "nt_jambox_halffull"), tones(3, 0, 50));
        setClock(0, 5);
        assertEquals(names("nt_time12", "nt_min5_end"), tones(2, 0, 50));
        // After this change, 13:00 is spoken as thirteen rather than one.
        Settings.System.putString(app().getContentResolver(), Settings.System.TIME_12_24, "24");
        setClock(13, 0);
        assertEquals(names("nt_time13", "nt_oclock"), tones(2, 0, 50));
        setClock(23, 59);
        assertEquals(names("nt_time23", "nt_min59_end"), tones(2, 0, 50));
        setClock(0, 1);
        assertEquals(names("nt_time12", "nt_min1_end"), tones(2, 0, 50));  // midnight is said as 12
    }

    @Test
    public void waveHeaderArrivingInSmallReadsIsReadWhole() throws Exception {
        // a raw sound the app ships (8 kHz mono 8-bit, 1600 data bytes), handed out 8 bytes a read as a pipe may
        InputStream in = new FilterInputStream(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.aw_action_v5)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Each read is capped at 8 bytes, so the 44-byte header arrives over several reads
                // and a parser that trusts one read would get a short header.
                return super.read(b, off, Math.min(len, 8));
            }
        };
        WaveHeader h = new WaveHeader(in);
        assertEquals(8000, h.getSampleRate());
        // For 8-bit mono the byte rate equals the sample rate: 8000 × 1 channel × 1 byte; the 1600
        // data bytes are therefore 0.2 s of sound.
        assertEquals(8000, h.getByteRate());
        assertEquals(1600, h.getSubchunk2Size());
        assertEquals(0x80, in.read());  // the stream is left at the first sample
        in.close();
    }

    @Test
    public void menuWidgetFromJsonPlaysItsTonesAndPressGoesToTheNamedWidget() throws Exception {
        start(FakeSpeaker.Model.JAMBOX);
        HostTextToSpeech.spoken.clear();
        final JSONObject json = new JSONObject("{\"root\":{\"tones\":[{\"res\":\"aw_action_v5\"},{\"tts\":\"Standup\",\"timeout\":4000}],"
                + "\"onSinglePress\":\"next\"},\"next\":{\"tones\":[{\"res\":\"aw_dismiss\"}]}}");
        // start() sets boundMenu to null, so this waits until the app has bound a menu of its own
        // before the test binds its own.
        assertTrue(await(() -> AudioMenu.boundMenu != null));
        final AudioMenu[] menu = new AudioMenu[1];
        onWorker(() -> {
            menu[0] = AudioMenu.load(app(), json);
            menu[0].bind();
        });
        // The press is sent only after this test's menu is bound, because && stops at the first
        // false.
        assertTrue(await(() -> AudioMenu.boundMenu == menu[0]
                && host.speaker.sendEvent(PridarixDevice.instance().events.EventSinglePress)));
        // The second press waits until the spoken step has been reached, so it moves the menu to
        // "next" rather than landing on the first tone.
        assertTrue(await(() -> HostTextToSpeech.spoken.contains("Standup")
                && host.speaker.sendEvent(PridarixDevice.instance().events.EventSinglePress)));
        assertTrue(await(() -> played().contains("aw_dismiss")));
        // The spoken step goes through text-to-speech and never reaches the sound pool, so only
        // the two raw tones appear.
        assertEquals(names("aw_action_v5", "aw_dismiss"), played());
    }

    @Test
    public void widgetInMultiPlayModeIsNotPlayed() throws Exception {
        // Jaws mode on, no line-in: the speaker plays several sources
        start(FakeSpeaker.Model.MINI_JAMBOX, h -> h.speaker.internalData.put(FakeSpeaker.JAWS_MODE, 0x10));
        final AudioWidget w = widget("w", 0, R.raw.aw_action_v5);
        w.setErrorAction(logging("w error", false));
        onWorker(() -> {
            w.play();
            log.add("returned");
        });
        assertTrue(await(() -> log.contains("returned")));
        // Two seconds of app time pass with no start, timeout or error action logged, showing the
        // widget was dropped rather than merely late.
        host.idle(2000);
        assertEquals(names("returned"), log);
        assertTrue(played().isEmpty());
        assertEquals("LinkConnected", linkState());
    }

    @Test
    public void withNoBluetoothChannelTheWidgetGetsItsError() throws Exception {
        start(FakeSpeaker.Model.STRAWBERRY);
        AudioManager am = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        am.setBluetoothA2dpOn(false);
        // With A2DP off and SCO unavailable outside a call, the link has no channel to open.
        shadowOf(am).setIsBluetoothScoAvailableOffCall(false);
        final AudioWidget w = widget("w", 0, R.raw.aw_action_v5);
        w.setErrorAction(logging("w error", false));
        onWorker(w::play);
        assertTrue(await(() -> log.contains("w error")));
        assertTrue(played().isEmpty());
        assertEquals("LinkConnected", linkState());
    }

    @Test
    public void a2dpChannelThatNeverStreamsFailsTheWidgetAfterFiveSeconds() throws Exception {
        start(FakeSpeaker.Model.STRAWBERRY, h -> h.speaker.refusingA2dp = true);
        final AudioWidget w = widget("w", 0, R.raw.aw_action_v5);
        w.setErrorAction(logging("w error", false));
        onWorker(w::play);
        assertTrue(await(() -> linkState().equals("A2dpLinkClosed")));
        // Three seconds in, the channel wait has not yet run out.
        host.idle(3000);
        assertFalse(log.contains("w error"));
        assertTrue(await(() -> log.contains("w error")));  // the 5 s channel wait ran out
        assertTrue(played().isEmpty());
        assertEquals("LinkConnected", linkState());
    }

    @Test
    public void scoChannelPlaysOnceTheHeadsetReportsScoAudioAndClosesAfterwards() throws Exception {
        start(FakeSpeaker.Model.STRAWBERRY);
        AudioManager am = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        am.setBluetoothA2dpOn(false);
        shadowOf(am).setIsBluetoothScoAvailableOffCall(true);
        final AudioWidget w = widget("w", 0, R.raw.aw_action_v5);
        onWorker(w::play);
        // the link asks for communication mode and the headset's audio, which the headset brings up
        assertTrue(await(() -> am.getMode() == AudioManager.MODE_IN_COMMUNICATION
                && HostBluetoothAdapter.headset().isAudioConnected(host.speaker.device)));
        // The widget's timeout is 0, so its logged timeout action follows the single tone and
        // stops the widget.
        assertTrue(await(() -> log.contains("w timeout")));
        assertEquals(names("aw_action_v5"), played());
        assertTrue(await(() -> linkState().equals("ScoLinkOpened")));
        host.idle(4000);
        assertEquals("ScoLinkOpened", linkState());  // kept a while for a following widget,
        assertTrue(await(() -> linkState().equals("LinkConnected")));  // let go after 5 s
    }

    @Test
    public void headsetNotificationShowsTalkTime() throws Exception {
        start(FakeSpeaker.Model.ERA);  // a headset: 80 minutes of talk time
        final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(await(() -> shadowOf(nm).getNotification(2) != null
                && "Era 1 hour of talk time remaining".equals(shadowOf(shadowOf(nm).getNotification(2)).getContentText())));
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals(app().getString(R.string.pridarix_battery_meter), shadowOf(n).getContentTitle());
        // Small icon is the quarter level, checked by resource id.
        assertEquals(R.drawable.bt_battery_25, n.getSmallIcon().getResId());  // 80 of 330 minutes
    }
}
