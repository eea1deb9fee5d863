/*
 * Opens LiveAudioMessageActivity through its static starters, taps the message and checks what it
 * launches. The get-a-speaker message must open the vendor's LiveAudio page with ACTION_VIEW. The
 * firmware message must launch nothing. Every test starts a MINI_JAMBOX host in setUp and stops it
 * in tearDown.
 */
package com.pridarix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LiveAudioMessageActivity, started by its own starters as HomeActivity and the widget start it. */
@RunWith(RobolectricTestRunner.class)
public class LiveAudioMessageActivityTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start(FakeSpeaker.Model.MINI_JAMBOX);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Taps the message; returns what it started. */
    private Intent tap(Activity message) {
        // The message text must be on screen before the tap. Otherwise the rendered screen becomes
        // the failure message.
        assertTrue(host.screen(message), host.screen(message).contains("LiveAudio needs a speaker"));
        ((ViewGroup) message.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // If the tap launched nothing, this returns null.
        return shadowOf(message).getNextStartedActivity();
    }

    @Test
    public void getASpeakerMessageLinksToTheBrowser() {
        // The starter is given the application context, as the widget would use, and host.follow
        // then picks up the started activity.
        LiveAudioMessageActivity.startActivityWithGetJamboxMsg(host.app, true);
        Intent web = tap(host.follow());
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://www.vendor.example/liveaudio"), web.getData());
    }

    @Test
    public void firmwareUpdateMessageLinksNowhere() {
        LiveAudioMessageActivity.startActivityWithUpdateFirmwareMsg(host.app, true);
        assertNull(tap(host.follow()));
    }
}
