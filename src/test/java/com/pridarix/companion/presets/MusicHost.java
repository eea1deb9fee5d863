package com.pridarix.companion.presets;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pridarix.companion.HomeFragmentActivity;
import com.pridarix.companion.MusicFragment;
import com.pridarix.companion.R;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeAccountServer;
import com.pridarix.stubs.FakeSpeaker;
import com.pridarix.stubs.HostMediaStore;
import com.pridarix.stubs.spotify.HostSpotify;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The music jobs' common start: a phone with the speaker stand-in connected, the MediaStore and
 * streaming stand-ins, and a user signed in (session_uid and user_xid stored as
 * SignInSignUpActivity stores them). Each job is its own class: the app's music singletons live
 * for a whole JVM, and surefire gives each class its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MusicHost {
    protected AppHost host;
    protected HostMediaStore media;
    protected FakeAccountServer.User user;

    @Before
    public void setUp() throws Exception {
        // Screen frames come only as app time passes (host.idle), as on a phone: the home screen
        // lays itself out again on every frame, which would keep the looper from going idle.
        ShadowChoreographer.setPaused(true);
        media = HostMediaStore.install();
        HostSpotify.reset();
        host = AppHost.start(speaker());
        user = host.server.addUser("ann@example.com", "secret");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(host.app.getString(R.string.eula_accepted), true)
                .putBoolean("has_jaws_shown", true)
                .putString("session_uid", user.session_uid)
                .putString("user_xid", user.xid).commit();
    }

    /** The speaker stand-in connected at the start. */
    protected FakeSpeaker.Model speaker() {
        return FakeSpeaker.Model.MINI_JAMBOX;
    }

    /** Adds an album with covered tracks of 3 s and returns its preset id once the app has it. */
    protected String album(String name, int rgb, String... titles) {
        long id = media.addAlbum(name, "Ann", rgb);
        for (int i = 0; i < titles.length; i++) {
            media.addTrack(titles[i], "Ann", id, i + 1, 3000);
        }
        String presetId = android.content.ContentUris.withAppendedId(
                android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, id).toString();
        assertTrue(host.await(5000, () -> LocalMusicService.instance().getPlaylist(presetId) != null
                && LocalMusicService.instance().getPlaylist(presetId).size() == titles.length));
        return presetId;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Starts the app from its launcher and returns the home screen's music presets page. */
    protected MusicFragment home() {
        host.launch();
        assertTrue(host.screen(host.front()), host.await(60000, () -> host.front() instanceof HomeFragmentActivity));
        host.idle(1000);
        return musicFragment();
    }

    protected MusicFragment musicFragment() {
        MusicFragment f = ReflectionHelpers.getField(host.front(), "musicFragment");
        assertNotNull(f.getView());
        return f;
    }

    /** Taps MusicFragment's add button and returns the music services screen. */
    protected MusicServicePager addPreset(MusicFragment f) {
        click(f.getView().findViewById(R.id.tvAddPreset));
        return (MusicServicePager) host.idle(500);
    }

    protected MusicServiceFragment page(MusicServicePager pager, int i) {
        MusicServiceFragment[] pages = ReflectionHelpers.getField(pager, "fragments");
        return pages[i];
    }

    /** Taps the row of the list whose text is the given one (adapter order, as on screen). */
    protected void tapRow(ListView lv, String text) {
        int i = row(lv, text);
        assertTrue(text + " not listed", i >= 0);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
        host.follow();
    }

    protected void longPressRow(ListView lv, String text) {
        int i = row(lv, text);
        assertTrue(text + " not listed", i >= 0);
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
        host.follow();
    }

    protected int row(ListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (texts(lv.getAdapter().getView(i, null, lv)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The texts a list shows, row by row, as its adapter makes them. */
    protected String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            sb.append(texts(lv.getAdapter().getView(i, null, lv))).append('\n');
        }
        return sb.toString();
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.widget.TextView) {
            sb.append(((android.widget.TextView) v).getText()).append(' ');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString().trim();
    }

    protected Activity click(View v) {
        assertTrue(v.performClick());
        return host.follow();
    }

    /** Opens the player for a saved preset as MusicFragment's row does, and lets the intro run. */
    protected MusicPlayerActivity play(Preset p) {
        host.open(new Intent(host.app, MusicPlayerActivity.class)
                .putExtra(MusicPlayerActivity.EXTRA_MUSIC_SERVICE, p.type().toString())
                .putExtra(MusicPlayerActivity.EXTRA_PLAYLIST_ID, p.id()));
        return (MusicPlayerActivity) host.idle(3000);
    }

    /** Taps the current tab's image, which asks for the account, and answers the dialog (the answer comes later). */
    protected void signIn(ViewGroup tabs, String name, String password) {
        click(tabs.getChildAt(1));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        EditText[] fields = editTexts(d.getWindow().getDecorView());
        fields[0].setText(name);
        fields[1].setText(password);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.follow();
    }

    private static EditText[] editTexts(View root) {
        java.util.List<EditText> found = new java.util.ArrayList<EditText>();
        collect(root, found);
        return found.toArray(new EditText[0]);
    }

    private static void collect(View v, java.util.List<EditText> found) {
        if (v instanceof EditText) {
            found.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), found);
            }
        }
    }
}
