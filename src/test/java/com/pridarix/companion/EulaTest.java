/*
 * Covers the first-launch licence gate and the unsupported-device dialog that can come before it.
 * Each test starts a fresh host with a Mini Jambox speaker and launches the app, which opens
 * EULAActivity. A dialog helper returns only a dialog that is showing, so tests can also assert
 * that none is shown. Accepting stores "eula_accepted", starts WelcomeActivity and lets the
 * services register the speaker; declining finishes with nothing started. With an unlisted
 * product, the unsupported dialog comes first; its Continue button leads on to the licence and its
 * other button exits.
 */
package com.pridarix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the EULA gate on first launch, and the unsupported-device dialog before it. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {

    /**
     * Replaced for every test by setUp and stopped by tearDown.
     */
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start(FakeSpeaker.Model.MINI_JAMBOX);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private static AlertDialog dialog() {
        // Returns null both when no dialog exists and when the latest one has been dismissed.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    private static String title(AlertDialog d) {
        return String.valueOf(shadowOf(d).getTitle());
    }

    @Test
    public void firstLaunchShowsEulaAcceptGoesOnAndLaterLaunchSkipsIt() {
        Activity eula = host.launch();
        assertTrue(eula instanceof EULAActivity);
        assertEquals("License Agreement", title(dialog()));
        // Three seconds pass with the licence unanswered, to show that nothing starts in the
        // background meanwhile.
        host.idle(3000);
        assertTrue(host.services.isEmpty()); // until the answer the app's services wait, and the speaker's record
        assertNull(host.server.device(FakeSpeaker.ADDRESS));

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
        assertTrue(eula.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("eula_accepted", false));
        assertEquals(WelcomeActivity.class.getName(), host.started.get(0).getAction());
        // Services start only after acceptance, and registering the speaker can take up to thirty
        // seconds.
        assertTrue(host.await(30000, () -> host.server.device(FakeSpeaker.ADDRESS) != null));

        // Clears the recorded dialogs so that the check below only sees what the second launch
        // shows.
        ShadowDialog.reset();
        // Intents started from here on are appended, so index before holds the first one from the
        // second launch.
        int before = host.started.size();
        host.launch();
        assertEquals(null, dialog());
        assertEquals(WelcomeActivity.class.getName(), host.started.get(before).getAction());
    }

    @Test
    public void declineCloses() {
        Activity eula = host.launch();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle(100);
        assertTrue(eula.isFinishing());
        assertTrue(host.started.isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("eula_accepted", false));
    }

    @Test
    public void unlistedProductGetsUnsupportedDialogWhoseContinueLeadsToEula() {
        // A product name outside the supported list makes the unsupported-device dialog appear
        // before the licence.
        ShadowBuild.setProduct("unlisted_phone");
        Activity eula = host.launch();
        assertEquals("Unsupported device", title(dialog()));
        AlertDialog unsupported = dialog();
        // Continue is the negative button here, while the positive button exits, as the next test
        // shows.
        assertEquals("Continue", unsupported.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        unsupported.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle(100);
        assertFalse(unsupported.isShowing());
        assertEquals("License Agreement", title(dialog()));
        assertFalse(eula.isFinishing());
    }

    @Test
    public void unsupportedDialogExitCloses() {
        ShadowBuild.setProduct("unlisted_phone");
        Activity eula = host.launch();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
        assertTrue(eula.isFinishing());
        assertTrue(host.started.isEmpty());
    }

    @Test
    public void listedProductWithoutMinimumSdkIsSupported() {
        // "occam" is a listed product with no minimum SDK, so the supported-device check passes
        // regardless of version.
        ShadowBuild.setProduct("occam");
        assertTrue(EULAActivity.deviceInWhitelist(host.app));
    }
}
