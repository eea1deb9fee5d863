/*
 * Goes through the streaming tab on the music services screen. A wrong password leaves the tab
 * signed out, with an error toast and no saved credentials. The right password lists the account's
 * playlist followed by a sign-out row. Choosing the playlist adds it to the home presets, and
 * playing it starts its first track on the streaming side. Signing out from that row stops
 * playback, removes the saved credentials and shows the sign-in view again. Sign-in answers arrive
 * later, so those steps poll with host.await.
 */
package com.pridarix.companion.presets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pridarix.companion.MusicFragment;
import com.pridarix.companion.R;
import com.pridarix.stubs.spotify.HostSpotify;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 2: the streaming service's tab: sign in, its playlists as presets, play, sign out. */
public class StreamingServiceJobTest extends MusicHost {

    @Test
    public void signInSavePlayAndSignOut() {
        HostSpotify.account("ann", "tune");
        int ann = HostSpotify.artist("Ann");
        int album = HostSpotify.album("Road", ann, 0xff0000);
        int first = HostSpotify.track("Mile One", 3000, album, ann);
        // a track whose album has no cover plays with the default picture
        int bare = HostSpotify.album("Bare", ann, null);
        HostSpotify.playlist("Road Trip", first, HostSpotify.track("Mile Two", 3000, bare, ann));

        MusicFragment home = home();
        MusicServicePager pager = addPreset(home);
        ViewGroup tabs = (ViewGroup) pager.findViewById(R.id.tabs);
        // The second child of the tabs is the streaming tab; signIn taps the same child again,
        // which opens the account dialog.
        click(tabs.getChildAt(1));       // to the streaming service's page
        host.idle(500);
        MusicServiceFragment page = page(pager, 1);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.tvSignin).getVisibility());

        signIn(tabs, "ann", "wrong");
        String refused = pager.getString(R.string.spotify_error_bad_username_or_password);
        // The refusal arrives later, so the toast is polled; the page must stay on its sign-in
        // view afterwards.
        assertTrue(host.await(10000, () -> refused.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.tvSignin).getVisibility());
        assertNull(MusicServiceFactory.fromDb(Preset.Type.Spotify));

        signIn(tabs, "ann", "tune");
        ListView list = (ListView) page.getView().findViewById(R.id.lvPlaylists);
        // The rows are the account's playlist names in upper case, followed by a sign-out row
        // whose text comes from signout_of filled with SPOTIFY.
        String listed = "ROAD TRIP\n" + pager.getString(R.string.signout_of, "SPOTIFY") + "\n";
        assertTrue(host.await(10000, () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && listed.equals(rows(list))));
        // The stored credentials contain the user name in quotes, which shows the accepted account
        // was the one saved.
        assertTrue(MusicServiceFactory.fromDb(Preset.Type.Spotify).credentials.contains("\"ann\""));

        tapRow(list, "ROAD TRIP");
        ListView presets = (ListView) home.getView().findViewById(R.id.lvPresets);
        assertEquals("ROAD TRIP\n", rows(presets));

        tapRow(presets, "ROAD TRIP");
        // HostSpotify.playing() must equal the id returned for Mile One, showing the preset began
        // at its first track.
        assertTrue(host.await(10000, () -> host.front() instanceof MusicPlayerActivity && HostSpotify.playing() == first));
        host.front().onBackPressed();
        host.follow();

        pager = addPreset(home);
        click(((ViewGroup) pager.findViewById(R.id.tabs)).getChildAt(1));
        host.idle(500);
        tapRow((ListView) page(pager, 1).getView().findViewById(R.id.lvPlaylists), pager.getString(R.string.signout_of, "SPOTIFY"));
        // Signing out has to stop the streaming track and the preset player as well as end the
        // authorization.
        assertTrue(host.await(10000, () -> !SpotifyMusicService.instance().authorized() && HostSpotify.playing() == 0
                && !PresetPlayer.instance().isPlaying()));
        assertNull(MusicServiceFactory.fromDb(Preset.Type.Spotify));
        assertEquals(View.VISIBLE, page(pager, 1).getView().findViewById(R.id.tvSignin).getVisibility());
        // the hidden list, shown again at the next sign-in, lays out the sign-out row alone, not the
        // signed-out account's playlist
        ListView signedOut = (ListView) page(pager, 1).getView().findViewById(R.id.lvPlaylists);
        assertTrue(host.await(5000, () -> signedOut.getChildCount() == 1
                && signedOut.getChildAt(0).findViewById(R.id.tvSignout) != null));
    }

}
