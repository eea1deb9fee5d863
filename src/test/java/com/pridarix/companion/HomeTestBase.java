package com.pridarix.companion;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.awv2.PridarixServiceProxy;
import com.pridarix.companion.datamodel.Device;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeAccountServer;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.After;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/** Opens the app from its launcher, signed in, with a speaker stand-in connected, up to the home screen. */
abstract class HomeTestBase {
    AppHost host;
    HomeFragmentActivity home;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    static Map<String, Object> record(Object... keyValues) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    /**
     * Starts the phone with the device's record on the server; the user has accepted the EULA and
     * signed in (as SignInSignUpActivity stores it), and the app's audio service runs.
     */
    void startSignedIn(FakeSpeaker.Model model, Speaker prepare, Map<String, Object> device) throws Exception {
        host = AppHost.start(model, h -> {
            h.server.putDevice(FakeSpeaker.ADDRESS, device);
            if (prepare != null) {
                prepare.on(h.speaker);
            }
        });
        FakeAccountServer.User u = host.server.addUser("ann@example.com", "secret1");
        prefs().edit().putBoolean("eula_accepted", true).putBoolean(TutorialActivity.TUTORIAL_DONE, true)
                .putString("session_uid", u.session_uid).putString("user_xid", u.xid)
                .putString("email_address", u.email).commit();
        new Thread(() -> new PridarixServiceProxy(host.app)).start(); // the app's proxy starts and binds the audio service
        host.await(10000, () -> PridarixDevice.instance().getDeviceInfo().status == 0);
        // On connecting, the service stores the device's server record in the device table.
        if (device.get("color") != null) {
            host.await(10000, () -> Device.query(FakeSpeaker.ADDRESS) != null
                    && device.get("color").equals(Device.query(FakeSpeaker.ADDRESS).color));
        }
    }

    interface Speaker {
        void on(FakeSpeaker speaker);
    }

    /** The home screen reached from the launcher, once its panels are measured. */
    HomeFragmentActivity launchHome() {
        host.launch();
        awaitHome();
        return home;
    }

    HomeFragmentActivity openHome(FakeSpeaker.Model model, Speaker prepare, Map<String, Object> device) throws Exception {
        startSignedIn(model, prepare, device);
        prefs().edit().putBoolean("has_jaws_shown", true).commit();
        return launchHome();
    }

    HomeFragmentActivity openHome(FakeSpeaker.Model model) throws Exception {
        return openHome(model, null, record("name", model.name));
    }

    void awaitHome() {
        boolean ok = host.await(15000, new AppHost.Check() {
            @Override
            public boolean holds() {
                Activity a = host.front();
                return a instanceof HomeFragmentActivity && ReflectionHelpers.getField(a, "soundsMetrics") != null
                        && ReflectionHelpers.<Boolean>getField(a, "gotDeviceInfo");
            }
        });
        if (!ok) {
            throw new AssertionError("no home screen: " + host.screen(host.front()));
        }
        home = (HomeFragmentActivity) host.front();
        host.idle(600);
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    <T extends View> T view(int id) {
        return (T) home.findViewById(id);
    }

    <T extends View> T bar(int id) {
        return (T) home.getSupportActionBar().getCustomView().findViewById(id);
    }

    <T> T field(String name) {
        return ReflectionHelpers.getField(home, name);
    }

    void click(int id) {
        view(id).performClick();
        host.idle(1500);
    }

    boolean await(AppHost.Check check) {
        return host.await(10000, check);
    }
}
