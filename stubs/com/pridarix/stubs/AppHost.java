/*
 * Host part (not app code): what a phone does around the app, under Robolectric. It turns
 * Bluetooth on (with a speaker stand-in bonded and connected, or none), runs the account server
 * stand-in and points the app at it, creates each service when the app first starts it and
 * connects the app's binds once their service runs, reports A2DP streaming to the speaker while the
 * app sounds on the music stream, opens the activities the app starts (the launcher one from the
 * manifest's MAIN/LAUNCHER filter), lets time pass (or holds it while the app's threads catch up),
 * and reads what a screen shows. It plays a phone that the app's device whitelist names.
 */
package com.pridarix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridarix.audiowidgets.AudioWidgetPlayer;
import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.awv2.PridarixServiceProxy;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final FakeAccountServer server;
    /** The connected speaker stand-in, or null when no speaker is bonded. */
    public final FakeSpeaker speaker;
    /** Services created so far, by class. */
    public final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /** Activity intents the app started, in order, also those no activity here serves (ACTION_CALL). */
    public final List<Intent> started = new ArrayList<Intent>();
    private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
    /** Activities started by the app: the activity that started each and the intent it used. */
    private final Map<Activity, Object[]> callers = new HashMap<Activity, Object[]>();
    /** Activities covered by a newer one: paused and stopped until they are in front again. */
    private final List<ActivityController<?>> covered = new ArrayList<ActivityController<?>>();
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /** The app's media players. */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    /** Whether the phone streams to the speaker, and since when (real time) the app is silent. */
    private boolean streaming;
    private long silentSince;

    private AppHost(FakeSpeaker.Model model, boolean bluetoothOn, Prepare prepare) throws IOException {
        // A new phone, as for a new app process. What an earlier run's app threads did after that run
        // ended stays with it: a device object they made (holding that phone's HEADSET profile) is
        // dropped (its profile proxy is the earlier phone's, which this phone's adapter does not
        // know), and a widget they play on finds a new widget sink, which ignores its steps.
        ReflectionHelpers.setStaticField(PridarixDevice.class, "_instance", null);
        newWidgetSink();
        PackageManager pm = app.getPackageManager();
        try {
            String[] requested = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(requested);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ShadowBuild.setProduct("hammerhead");
        HostEnvironment.install(app.getApplicationInfo());
        HostSoundPool.musicUntil = 0;
        server = new FakeAccountServer().start();
        speaker = model == null ? null : FakeSpeaker.install(model);
        if (prepare != null) {
            prepare.on(this);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        am.setBluetoothA2dpOn(true);
        // Screen frames come as app time passes (idle), as on a phone: an endless animation (the
        // home screen's shortcut hands) would otherwise keep the looper from ever going idle.
        ShadowChoreographer.setPaused(true);
        // Audio the app streams over HTTP (the server stand-in's clips) plays as a one-second clip,
        // a WAV file (the app's raw sounds) as long as its header says; other sources play only
        // when a run gave their media info.
        final Map<DataSource, ShadowMediaPlayer.MediaInfo> given = ReflectionHelpers.getStaticField(ShadowMediaPlayer.class, "mediaInfoMap");
        final Map<String, Integer> wavs = new ConcurrentHashMap<String, Integer>();
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = fd + "@" + offset;
            ByteBuffer header = ByteBuffer.allocate(44);
            try {
                new FileInputStream(fd).getChannel().read(header, offset);
            } catch (IOException e) {
                return key;
            }
            int ms = HostSoundPool.wavMillis(header.array());
            if (ms > 0) {
                wavs.put(key, ms);
            }
            return key;
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String uri = ReflectionHelpers.getField(source, "dataSource");
                return uri.startsWith("http") ? new ShadowMediaPlayer.MediaInfo(1000, 0)
                        : wavs.containsKey(uri) ? new ShadowMediaPlayer.MediaInfo(wavs.get(uri), 0) : given.get(source);
            }
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            synchronized (players) {
                players.add(shadow);
            }
        });
    }

    /** A phone with Bluetooth on and the given speaker (or none) connected. */
    public static AppHost start(FakeSpeaker.Model model) throws IOException {
        return new AppHost(model, true, null);
    }

    /**
     * As start(model), with prepare run before the app connects to the speaker: it may set the
     * speaker's own values (host.speaker) and the server's records (host.server).
     */
    public static AppHost start(FakeSpeaker.Model model, Prepare prepare) throws IOException {
        return new AppHost(model, true, prepare);
    }

    public interface Prepare {
        void on(AppHost host);
    }

    /** A phone with Bluetooth off. */
    public static AppHost startBluetoothOff() throws IOException {
        return new AppHost(null, false, null);
    }

    /** Opens the launcher activity named by the manifest, then whatever it starts. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        return open(main);
    }

    /** Opens the activity for the intent (explicit, or by its action), then whatever it starts. */
    public Activity open(Intent intent) {
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        if (ri == null) {
            throw new IllegalStateException("No activity for " + intent);
        }
        Class<? extends Activity> cls = classFor(ri.activityInfo.name);
        cover();
        activities.add(run(Robolectric.buildActivity(cls, intent)));
        return follow();
    }

    /**
     * Serves what the app asked for since the last call (services started, activities started)
     * and returns the activity in front.
     */
    public Activity follow() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent s;
            boolean any = false;
            while ((s = shadowOf(app).getNextStartedService()) != null) {
                startService(s);
                any = true;
            }
            any |= connectBinds();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                any = true;
                started.add(next);
                ResolveInfo ri = app.getPackageManager().resolveActivity(next, 0);
                if (ri != null) {
                    cover();
                    Activity caller = front();
                    // a copy: the app's intent stays as sent, so its request code is found and a
                    // result can be returned for it
                    ActivityController<?> c = Robolectric.buildActivity(classFor(ri.activityInfo.name), new Intent(next));
                    callers.put(c.get(), new Object[] { caller, next });
                    activities.add(run(c));
                }
            }
            any |= deliverResults();
            // As on a phone: a finished activity is destroyed, and the one it uncovers is started
            // and resumed again.
            for (ActivityController<?> c : activities) {
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    (covered.remove(c) ? c : c.pause().stop()).destroy();
                }
            }
            ActivityController<?> top = frontController();
            if (top != null && covered.remove(top)) {
                top.restart().resume();
                any = true;
            }
            if (!any) {
                break;
            }
        }
        return front();
    }

    /** The activity in front is paused and stopped as a new one opens over it. */
    private void cover() {
        ActivityController<?> top = frontController();
        if (top != null && !covered.contains(top)) {
            top.pause().stop();
            covered.add(top);
        }
    }

    private ActivityController<?> frontController() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    /** Creates the activity and, unless it finished in onCreate (then destroyed), starts and resumes it, as Android does. */
    private static ActivityController<?> run(ActivityController<?> c) {
        if (c.create().get().isFinishing()) {
            return c.destroy();
        }
        return c.start().postCreate(null).resume().visible().topActivityResumed(true);
    }

    /** The activity comes to the front again (paused, then resumed), as when the one above it ends. */
    public Activity resume(Activity a) {
        for (ActivityController<?> c : activities) {
            // a covered one is resumed by follow() once it is in front again
            if (c.get() == a && !covered.contains(c)) {
                c.pause().resume();
            }
        }
        return follow();
    }

    /**
     * Hands the result of each finished activity that was started for one to the activity that
     * started it (the one in front then), as Android does; returns whether any was handed.
     */
    private boolean deliverResults() {
        boolean any = false;
        for (Activity done : new ArrayList<Activity>(callers.keySet())) {
            if (!done.isFinishing()) {
                continue;
            }
            Object[] from = callers.remove(done);
            if (from[0] == null) {
                continue;
            }
            Object asked = ReflectionHelpers.callInstanceMethod(
                    Shadow.extract(InstrumentationRegistry.getInstrumentation()), "getTargetAndRequestCodeForIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, from[1]));
            if (ReflectionHelpers.<Integer>getField(asked, "requestCode") >= 0) {
                shadowOf((Activity) from[0]).receiveResult((Intent) from[1], shadowOf(done).getResultCode(),
                        shadowOf(done).getResultIntent());
                any = true;
            }
        }
        return any;
    }

    /** The last opened activity that has not finished, or null. */
    public Activity front() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            if (!a.isFinishing()) {
                return a;
            }
        }
        return null;
    }

    /** Lets ms of clock time pass on the main thread while the app's own threads run. */
    public Activity idle(long ms) {
        long step = 100;
        for (long t = 0; t < ms; t += step) {
            pause(step / 4);
            // in frame-sized steps, so that a frame comes about every 16 ms as on a phone
            for (long f = 0; f < step; f += 20) {
                shadowOf(Looper.getMainLooper()).idleFor(Math.min(20, step - f), java.util.concurrent.TimeUnit.MILLISECONDS);
                stream();
            }
            drawFront();
        }
        return follow();
    }

    /**
     * A phone's display draws the front window on each frame, and drawing lets views that scroll
     * on their own (a sliding panel settling) move on. Robolectric draws nothing, so that part of
     * drawing is done here.
     */
    private void drawFront() {
        Activity a = front();
        if (a != null) {
            computeScroll(a.getWindow().getDecorView());
        }
    }

    private static void computeScroll(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        v.computeScroll();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                computeScroll(g.getChildAt(i));
            }
        }
    }

    /**
     * Waits (in app time) until the condition holds, up to ms, then up to a minute more in real
     * time with the app's clock standing, for threads of their own that lag on a busy machine;
     * returns whether it held.
     */
    public boolean await(long ms, Check check) {
        for (long t = 0; t <= ms; t += 100) {
            if (check.holds()) {
                return true;
            }
            idle(100);
        }
        return hold(check);
    }

    /**
     * Waits up to a minute in real time with the app's clock standing, serving what the app asks
     * for, until the condition holds; returns whether it held. On a phone what the app's threads
     * do in real time (a speaker link coming up) keeps pace with its clock; a run that needs it
     * done before the app's clock moves on waits this way.
     */
    public boolean hold(Check check) {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; pause(100)) {
            if (check.holds()) {
                return true;
            }
            stream();
            follow();
        }
        return check.holds();
    }

    public interface Check {
        boolean holds();
    }

    /** Creates the service for a start intent (once) and passes the start on, as Android does. */
    public Service startService(Intent intent) {
        ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
        if (ri == null) {
            return null;
        }
        Class<? extends Service> cls = classFor(ri.serviceInfo.name);
        Service s = services.get(cls);
        if (s == null) {
            ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create();
            s = c.get();
            services.put(cls, s);
        }
        s.onStartCommand(intent, 0, 1);
        return s;
    }

    /**
     * Connects each bind whose service runs, on the main thread, as Android does; returns whether
     * any was connected. A bind creates no service here: the app starts each one before it binds.
     */
    private boolean connectBinds() {
        List<Map.Entry<ServiceConnection, Intent>> binds;
        synchronized (HostContextImpl.binds) {
            binds = new ArrayList<Map.Entry<ServiceConnection, Intent>>(HostContextImpl.binds.entrySet());
        }
        boolean any = false;
        for (Map.Entry<ServiceConnection, Intent> b : binds) {
            ResolveInfo ri = app.getPackageManager().resolveService(b.getValue(), 0);
            Service s = services.get(classFor(ri.serviceInfo.name));
            if (s != null && HostContextImpl.binds.remove(b.getKey()) != null) {
                IBinder binder = s.onBind(b.getValue());
                if (binder != null) {
                    b.getKey().onServiceConnected(new ComponentName(app, s.getClass()), binder);
                }
                any = true;
            }
        }
        return any;
    }

    /**
     * The phone's A2DP stream to the speaker: while the app sounds on the music stream (SoundPool,
     * TextToSpeech, MediaPlayer), music is active and the phone reports the speaker playing; three
     * seconds after the last sound ends, as its audio output stands by, music is inactive and it
     * reports the speaker not playing. In real time, as the app's own waits between its sounds.
     */
    private void stream() {
        long now = System.currentTimeMillis();
        boolean sounding = now < HostSoundPool.musicUntil;
        synchronized (players) {
            for (ShadowMediaPlayer p : players) {
                sounding |= p.isReallyPlaying() && p.getTheAudioStreamType() == AudioManager.STREAM_MUSIC;
            }
        }
        if (sounding) {
            silentSince = now;
        }
        if (sounding == streaming || (!sounding && now - silentSince < 3000)) {
            return;
        }
        streaming = sounding;
        shadowOf(am).setIsMusicActive(sounding);
        if (speaker != null && !speaker.refusingA2dp && am.isBluetoothA2dpOn()) {
            app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED)
                    .putExtra(BluetoothProfile.EXTRA_STATE, sounding ? BluetoothA2dp.STATE_PLAYING : BluetoothA2dp.STATE_NOT_PLAYING)
                    .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, sounding ? BluetoothA2dp.STATE_NOT_PLAYING : BluetoothA2dp.STATE_PLAYING)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, speaker.device));
        }
    }

    /** The activity's name and the texts it shows, with those of an open dialog. */
    public String screen(Activity a) {
        StringBuilder sb = new StringBuilder(a == null ? "(no activity)" : a.getClass().getName());
        if (a != null) {
            texts(a.getWindow().getDecorView(), sb);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            sb.append("\n[dialog]");
            if (d instanceof AlertDialog) {
                CharSequence title = shadowOf((AlertDialog) d).getTitle();
                if (title != null) {
                    sb.append("\n  ").append(title);
                }
            }
            texts(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                sb.append("\n  ").append(t.toString().trim().replace('\n', ' '));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), sb);
            }
        }
    }

    /** Draws the activity's window (or an open dialog's) into a PNG file. */
    public void png(Activity a, File file) throws IOException {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
        // a new window is attached to the screen on its first frame
        for (int f = 0; f < 50 && v.getViewRootImpl() == null; f++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        int w = v.getWidth() > 0 ? v.getWidth() : 480, h = v.getHeight() > 0 ? v.getHeight() : 800;
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /** Ends the run: the phone's parts stop and the app's static links to them are dropped. */
    public void stop() {
        for (ActivityController<?> c : activities) {
            if (covered.contains(c)) {
                c.destroy();
            } else if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        for (Service s : services.values()) {
            s.onDestroy();
        }
        HostContextImpl.binds.clear();
        PridarixDevice.release();
        // A widget step that the ended run's threads still take finds a sink with no widget.
        newWidgetSink();
        ReflectionHelpers.setStaticField(PridarixServiceProxy.class, "service", null);
        // A call the app left waiting on the speaker (a channel that never opened) keeps the old
        // lock; the next run's proxies take a new one, as a new app process would.
        ReflectionHelpers.setStaticField(PridarixServiceProxy.class, "lock", new Object());
        ReflectionHelpers.setStaticField(AudioWidgetPlayer.class, "mp", null);
        // The proxies stay in PridarixServiceProxy.references, as in the app: dropped from it, they
        // are finalized later, and the last one's close() unbinds the shared connection.
        if (speaker != null) {
            speaker.dropLink();
        }
        server.stop();
    }

    /** The app's process-wide widget sink, as a new process has it. */
    private static void newWidgetSink() {
        Class<?> sink = classFor("com.pridarix.audiowidgets.AudioWidgetSink");
        ReflectionHelpers.setStaticField(sink, "sharedInstance", null);
        ReflectionHelpers.setStaticField(classFor("com.pridarix.audiowidgets.IAudioWidgetPlayer"), "sink",
                ReflectionHelpers.callStaticMethod(sink, "instance"));
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classFor(String name) {
        try {
            return (Class<T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
