package com.pridarix.audiowidgets;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pridarix.awv2.AudioMenu;
import com.pridarix.awv2.AudioTone;
import com.pridarix.awv2.AudioWidget;
import com.pridarix.awv2.PridarixServiceProxy;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeSpeaker;
import com.pridarix.stubs.HostSoundPool;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/** Starts the app with a speaker and drives widgets the way the app does: from worker threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioTestBase {

    protected AppHost host;
    /** What the test's widget actions did, in order. */
    protected final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final TimeZone zone = TimeZone.getDefault();

    /** Starts the phone, then the app's audio service, which connects the speaker. */
    protected void start(FakeSpeaker.Model model) throws Exception {
        start(model, null);
    }

    /** As start(model), with prepare run on the phone (the speaker's values) before the app runs. */
    protected void start(FakeSpeaker.Model model, AppHost.Prepare prepare) throws Exception {
        if (System.getProperty("audio.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        HostSoundPool.played.clear();
        AudioMenu.boundMenu = null;
        host = AppHost.start(model, prepare);
        bind();
        assertTrue(host.await(30000, () -> PridarixDevice.instance().getDeviceInfo().status == 0));
    }

    /** The app's first proxy (off the main thread, as the app makes it) starts and binds the audio service. */
    protected void bind() {
        Thread t = new Thread(() -> new PridarixServiceProxy(app()), "test-worker");
        t.start();
        assertTrue(host.await(30000, () -> !t.isAlive()));
    }

    @After
    public void stopHost() {
        TimeZone.setDefault(zone);
        if (host != null) {
            host.stop();
        }
    }

    protected void onWorker(Runnable r) {
        new Thread(r, "test-worker").start();
    }

    protected boolean await(AppHost.Check check) {
        return host.await(60000, check);
    }

    /** A widget playing the given raw tones; its start and timeout actions are logged. */
    protected AudioWidget widget(final String name, int timeout, int... tones) {
        AudioTone first = new AudioTone(tones[0], timeout);
        AudioTone t = first;
        for (int i = 1; i < tones.length; i++) {
            t = t.setNextTone(new AudioTone(tones[i], timeout));
        }
        AudioWidget w = new AudioWidget(host.app, first);
        w.setStartAction(logging(name + " start", false));
        w.setTimeoutAction(logging(name + " timeout", true));
        return w;
    }

    protected AudioWidget.IWidgetAction logging(final String entry, final boolean stop) {
        return new AudioWidget.IWidgetAction() {
            @Override
            public void execute(AudioWidget widget) {
                log.add(entry);
                if (stop) {
                    widget.stop(true);
                }
            }
        };
    }

    /** The names of the raw sounds played so far. */
    protected List<String> played() {
        List<String> names = new ArrayList<String>();
        synchronized (HostSoundPool.played) {
            for (int id : HostSoundPool.played) {
                names.add(host.app.getResources().getResourceEntryName(id));
            }
        }
        return names;
    }

    protected List<String> names(String... names) {
        List<String> l = new ArrayList<String>();
        Collections.addAll(l, names);
        return l;
    }

    /** The class name of the audio link's current state. */
    protected String linkState() {
        Object manager = ReflectionHelpers.getField(host.services.get(PridarixService.class), "audioManager");
        Object link = ReflectionHelpers.getField(manager, "audioLink");
        return ReflectionHelpers.getField(link, "state").getClass().getSimpleName();
    }

    /** Sets the default time zone so that the local time is now hour:minute. */
    protected void setClock(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (utc.get(Calendar.SECOND) > 30) {
            // keep clear of a minute's end, so the widget sees the same minute
            try {
                Thread.sleep((61 - utc.get(Calendar.SECOND)) * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }
        int offset = ((hour * 60 + minute) - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)) + 2880) % 1440;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
    }

    protected Context app() {
        return host.app;
    }
}
