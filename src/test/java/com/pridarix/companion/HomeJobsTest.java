/*
 * Exercises one home-screen job per test. Each test opens home through HomeTestBase with a speaker
 * model, optional speaker preparation and a server record. It then acts on views, the action bar
 * or fragments, and waits for the result on the speaker, the device table, preferences or followed
 * activities. Speaker state is read straight from the host's FakeSpeaker. Private activity fields
 * are read through reflection helpers.
 */
package com.pridarix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.audiowidgets.PridarixService;
import com.pridarix.companion.calendar.AgendaFragment;
import com.pridarix.companion.customui.LocatorProgressWheel;
import com.pridarix.companion.customui.SlidingUpPanel;
import com.pridarix.companion.datamodel.Device;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The home screen's jobs (issue 8), each from the launcher, signed in, with the speaker and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends HomeTestBase {

    @Test
    public void titleShowsTheDeviceNameAndALongPressRenamesIt() throws Exception {
        openHome(FakeSpeaker.Model.MINI_JAMBOX);
        TextView title = bar(R.id.tvTitle);
        assertEquals("Mini Jambox", title.getText().toString());

        // A long press asks for confirmation. The positive button then reveals the rename field in
        // the action bar.
        title.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(200);
        EditText edit = bar(R.id.editText1);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText("Den Box");
        // Sending IME_ACTION_DONE submits the typed name.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // The speaker receives the name upper-cased, "DEN BOX", although "Den Box" was typed. The
        // title and the device table row follow that value.
        assertTrue(await(() -> "DEN BOX".equals(host.speaker.bc07Name())));
        assertTrue(await(() -> "DEN BOX".equals(title.getText().toString())
                && "DEN BOX".equals(Device.query(FakeSpeaker.ADDRESS).name)));
    }

    @Test
    public void batteryFollowsTheDeviceAndTheThemeItsSerialColour() throws Exception {
        openHome(FakeSpeaker.Model.MINI_JAMBOX, s -> {
            s.internalData.put(FakeSpeaker.BATTERY_TALK, 45);
            // The serial is padded with zero bytes to 40 bytes by Arrays.copyOf before it is
            // stored in USR36.
            s.psKeys.put(FakeSpeaker.USR36, Arrays.copyOf("MJ123456789012342600".getBytes(), 40));
        }, record());
        assertEquals("45%", ((TextView) view(R.id.tvBattery)).getText().toString());
        // A battery level of 45 shows as "45%" with the battery40 drawable.
        assertEquals(R.drawable.battery40, shadowOf(((ImageView) view(R.id.ivBattery)).getDrawable()).getCreatedFromResId());
        // The theme is read through the private getThemeResId. Here it must be Hero Blue, derived
        // from the serial.
        assertEquals(R.style.Theme_Pridarix_Hero_Blue, (int) ReflectionHelpers.callInstanceMethod(home, "getThemeResId"));
    }

    @Test
    public void voicesComeFromTheServerWithTheCurrentOneMarkedAndPlayPreviews() throws Exception {
        // The 21-byte partition0.config file decides which voice is current. With these bytes, the
        // second row gets the check.
        openHome(FakeSpeaker.Model.MINI_JAMBOX, s -> s.files.put("partition0.config", Arrays.copyOf(new byte[] { 0, 2 }, 21)),
                record());
        view(R.id.layoutSounds).performClick();
        ListView list = view(R.id.listView);
        assertTrue(await(() -> list.getAdapter() != null));
        SoundsAdapter sounds = (SoundsAdapter) list.getAdapter();
        // Both voices come from the server list, with Classic Voice first.
        assertEquals(2, sounds.getCount());
        assertEquals("Classic Voice", sounds.getItem(0).title);
        View classic = sounds.getView(0, null, list), robot = sounds.getView(1, null, list);
        assertEquals(View.GONE, classic.findViewById(R.id.ivCheck).getVisibility());
        assertEquals(View.VISIBLE, robot.findViewById(R.id.ivCheck).getVisibility());

        classic.findViewById(R.id.ivPlay).performClick();
        host.idle(300);
        // The activity's private player must be started on the first voice's audio_file_url.
        MediaPlayer player = field("player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(home, Uri.parse(sounds.getItem(0).audio_file_url)), shadowOf(player).getDataSource());
        assertTrue(sounds.getItem(0).is_playing);
        // Two more taps stop the preview and start it again; the player must return to STARTED.
        classic.findViewById(R.id.ivPlay).performClick(); // stop
        classic.findViewById(R.id.ivPlay).performClick(); // and play again
        assertTrue(await(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED));
    }

    @Test
    public void watsonLocatorStartsAndStopsOnTheDeviceWithItsWheel() throws Exception {
        openHome(FakeSpeaker.Model.WATSON);
        View overlay = view(R.id.locatorActiveLayout);
        LocatorProgressWheel wheel = view(R.id.locatorActiveProgress);
        // click idles 1500 ms after tapping, giving the locator command time to reach the speaker.
        click(R.id.layoutConnect);
        assertTrue(await(() -> host.speaker.locatorOn));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The wheel's private isSpinning flag must follow the locator state.
        assertTrue(ReflectionHelpers.<Boolean>getField(wheel, "isSpinning"));

        // Tapping the wheel stops the locator and hides the overlay.
        click(R.id.locatorWheelLayout);
        assertTrue(await(() -> !host.speaker.locatorOn));
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(ReflectionHelpers.<Boolean>getField(wheel, "isSpinning"));
    }

    @Test
    public void liveAudioToggleChangesTheDeviceAndFollowsItsBroadcasts() throws Exception {
        openHome(FakeSpeaker.Model.MINI_JAMBOX);
        ImageView toggle = view(R.id.ivLiveAudioToggle);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertEquals(View.GONE, view(R.id.promoLiveAudio).getVisibility());
        assertFalse(toggle.isSelected());

        toggle.performClick();
        assertTrue(await(() -> toggle.isSelected()));
        // The tap must write 1 to the speaker's LIVE_AUDIO value.
        assertEquals(1, (int) host.speaker.internalData.get(FakeSpeaker.LIVE_AUDIO));

        // The speaker's value is changed directly and a broadcast is sent, so the toggle clearing
        // shows that it follows broadcasts and not only taps.
        host.speaker.internalData.put(FakeSpeaker.LIVE_AUDIO, 0);
        PridarixService.broadcastLiveAudioToggle();
        assertTrue(await(() -> !toggle.isSelected()));
    }

    @Test
    public void liveAudioPromoInstallsItOnADeviceThatNeedsActivation() throws Exception {
        // Clearing bit 0x400 of USR34 before launch makes home show the promo instead of the
        // toggle.
        openHome(FakeSpeaker.Model.MINI_JAMBOX, s -> s.setWord(FakeSpeaker.USR34, s.word(FakeSpeaker.USR34) & ~0x400), record());
        assertEquals(View.VISIBLE, view(R.id.promoLiveAudio).getVisibility());
        view(R.id.promoLiveAudio).performClick();
        Activity la = host.follow();
        assertTrue(la instanceof LiveAudioActivity);

        la.findViewById(R.id.install).performClick();
        assertTrue(await(() -> shadowOf(la).getResultCode() == Activity.RESULT_OK));
        // Installing through LiveAudioActivity must set bit 0x400 again.
        assertTrue((host.speaker.word(FakeSpeaker.USR34) & 0x400) != 0);

        // The result is handed to home by hand, using the install screen's own intent. Home then
        // swaps the promo for the toggle.
        shadowOf(home).receiveResult(la.getIntent(), Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, view(R.id.ivLiveAudioToggle).getVisibility());
        assertEquals(View.GONE, view(R.id.promoLiveAudio).getVisibility());
    }

    @Test
    public void firmwareUpdateOverlayOpensThePreInstallTutorial() throws Exception {
        // A server record with update_available set must make the info overlay appear.
        openHome(FakeSpeaker.Model.MINI_JAMBOX, null, record("update_available", true));
        assertTrue(await(() -> view(R.id.overlayInfoLayout).getVisibility() == View.VISIBLE));
        view(R.id.overlayInfoLayout).performClick();
        assertTrue(host.follow() instanceof JawsPreInstallTutorialActivity);
    }

    @Test
    public void jawsTutorialShowsOnceForMiniberry13() throws Exception {
        // Unlike openHome, this does not set has_jaws_shown, so launching must land on
        // JawsTutorialActivity.
        startSignedIn(FakeSpeaker.Model.MINI_JAMBOX, null, record());
        host.launch();
        assertTrue(host.screen(host.front()), host.await(10000, () -> host.front() instanceof JawsTutorialActivity));
        Activity jaws = host.front();
        jaws.onBackPressed();
        // Pressing back marks the tutorial as shown. Home can then be opened and reached directly.
        assertTrue(prefs().getBoolean("has_jaws_shown", false));

        host.open(new Intent(HomeFragmentActivity.class.getName()));
        awaitHome();
    }

    @Test
    public void helpOpensAboutWhoseTutorialReplaysAndSignOutReturnsToSignIn() throws Exception {
        openHome(FakeSpeaker.Model.MINI_JAMBOX);
        // The ivActionJ button in the action bar opens About.
        bar(R.id.ivActionJ).performClick();
        Activity about = host.follow();
        assertTrue(about instanceof AboutActivity);

        about.findViewById(R.id.about_tutorial).performClick();
        Activity tutorial = host.follow();
        assertTrue(tutorial instanceof TutorialActivity);
        // The tutorial must know it was started from About.
        assertTrue(tutorial.getIntent().getBooleanExtra("launched_from_about_screen", false));
        tutorial.finish();

        about.findViewById(R.id.about_sign_out).performClick();
        assertTrue(about.isFinishing());
        // Sign-out must record a sign_out system event tied to the signed-in user's xid.
        assertEquals(host.server.user("ann@example.com").xid, SystemEvents.builder.query(CompanionProvider.getDatabase(),
                "label", "mjb.android.companion.sign_out").user.xid);
        // Resuming home after sign-out must bring up SignInSignUpActivity.
        assertTrue(host.resume(home) instanceof SignInSignUpActivity);
    }

    @Test
    public void slidingPanelPagesShowTheAgendaAndTheMusicPresets() throws Exception {
        openHome(FakeSpeaker.Model.MINI_JAMBOX);
        ViewPager pager = view(R.id.pager);
        // The pager holds two pages, and the agenda page comes first.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(home.getString(R.string.agenda), pager.getAdapter().getPageTitle(0));
        // The fragments are found by type among those the support fragment manager holds.
        Fragment agenda = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AgendaFragment).findFirst().orElse(null);
        Fragment music = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MusicFragment).findFirst().orElse(null);
        assertNotNull(agenda.getView());
        assertNotNull(music.getView().findViewById(R.id.lvPresets));

        SlidingUpPanel panel = view(R.id.sliding_layout);
        // Tapping the title expands the sliding panel, and back collapses it.
        bar(R.id.tvTitle).performClick();
        host.idle(1000);
        assertTrue(await(() -> panel.isExpanded()));
        home.onBackPressed();
        assertTrue(await(() -> !panel.isExpanded()));
    }

    @Test
    public void crashManagerIsRegisteredOnResume() throws Exception {
        openHome(FakeSpeaker.Model.MINI_JAMBOX);
        // Resuming home must install the crash-reporting library's ExceptionHandler as the default
        // uncaught-exception handler, keyed to the app's package.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof net.hockeyapp.android.ExceptionHandler);
        assertEquals(host.app.getPackageName(), net.hockeyapp.android.Constants.APP_PACKAGE);
    }
}
