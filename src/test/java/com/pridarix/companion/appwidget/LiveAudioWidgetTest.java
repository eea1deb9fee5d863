/*
 * Adds the Live Audio widget through Robolectric's AppWidgetManager shadow and checks its state
 * image and what a tap does with each kind of speaker and with none. With a speaker, add builds
 * the service proxy on its own thread and creates the widget only after the device reports status
 * 0. image reads the resource id behind the state ImageView, and tap clicks the widget root and
 * returns the activity the tap opened.
 */
package com.pridarix.companion.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.awv2.PridarixServiceProxy;
import com.pridarix.companion.LiveAudioMessageActivity;
import com.pridarix.companion.R;
import com.pridarix.companion.SignInSignUpActivity;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The Live Audio home-screen widget, added through the phone's AppWidgetManager. */
@RunWith(RobolectricTestRunner.class)
public class LiveAudioWidgetTest {
    AppHost host;
    ShadowAppWidgetManager widgets;
    /**
     * Id of the widget created in add; image and tap read the widget's view through it.
     */
    int id;

    /** Adds the widget; returns its view. */
    private View add(FakeSpeaker.Model model) throws Exception {
        host = AppHost.start(model);
        if (model != null) {
            new Thread(() -> new PridarixServiceProxy(host.app)).start(); // the app's proxy starts and binds the audio service
            assertTrue(host.await(10000, () -> PridarixDevice.instance().getDeviceInfo().status == 0));
        }
        widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        id = widgets.createWidget(LiveAudioAppWidgetProvider.class, R.layout.widget_liveaudio);
        // Lets anything the widget's creation started come to the front before the view is read.
        host.follow();
        return widgets.getViewFor(id);
    }

    private int image() {
        ImageView state = widgets.getViewFor(id).findViewById(R.id.liveaudio_widget_image_state);
        // none while an update from the app's worker thread is being applied
        return state.getDrawable() == null ? 0 : shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    private Activity tap() {
        widgets.getViewFor(id).findViewById(R.id.liveaudio_widget_root).performClick();
        host.idle(100); // a frame passes
        return host.follow();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void showsLiveAudioAndTogglesItOnTheSpeaker() throws Exception {
        add(FakeSpeaker.Model.STRAWBERRY);
        // Adding the widget has the host running LiveAudioReceiverService.
        assertTrue(host.services.containsKey(LiveAudioReceiverService.class));
        assertEquals(R.drawable.widget_la_off_device_on, image());
        tap();
        // The tap is expected to set bit 0 of the speaker's DSP8 word, and the image then changes
        // to the on state.
        assertTrue(host.await(10000, () -> (host.speaker.word(FakeSpeaker.DSP8) & 1) == 1));
        assertTrue(host.await(10000, () -> image() == R.drawable.widget_la_on_device_on));
    }

    @Test
    public void withoutADeviceItOpensTheApp() throws Exception {
        add(null);
        // With no device the widget shows its device-off image, and a tap opens the app at the
        // sign-in screen, because no session is stored.
        assertEquals(R.drawable.widget_big_la_off_device_off, image());
        assertTrue(tap() instanceof SignInSignUpActivity);
    }

    @Test
    public void withoutLiveAudioItShowsTheGetASpeakerMessage() throws Exception {
        // An ERA lacks live audio, so the tap opens the message screen with the get-a-speaker
        // value in its extra.
        add(FakeSpeaker.Model.ERA);
        Activity message = tap();
        assertTrue(message instanceof LiveAudioMessageActivity);
        assertEquals(LiveAudioMessageActivity.EXTRA_PARAM_VALUE_GETJAMBOX,
                message.getIntent().getIntExtra(LiveAudioMessageActivity.EXTRA_PARAM_LIVEAUDIO_MESSAGE, 0));
    }
}
