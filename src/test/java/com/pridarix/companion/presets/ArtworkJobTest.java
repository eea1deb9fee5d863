/*
 * Checks that preset rows and the player show album art, or the default picture when an album has
 * none. Three sources are set up: a local album with art, a local album without art, and an online
 * playlist whose album has art. The local playlists are saved as presets, and the online one is
 * reached through the pager's second tab after signing in. Expected pictures are decoded from the
 * PNGs HostMediaStore makes for each colour. assertShows waits until a view's bitmap equals that
 * picture cut by MusicPlayerActivity.getCroppedBitmap at the shown size: grey in preset rows, in
 * colour in the player.
 */
package com.pridarix.companion.presets;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.pridarix.companion.MusicFragment;
import com.pridarix.companion.R;
import com.pridarix.stubs.HostMediaStore;
import com.pridarix.stubs.spotify.HostSpotify;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Job 5: preset rows and the player's bubbles show the album art, else the default picture. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtworkJobTest extends MusicHost {

    @Test
    public void rowsAndBubblesShowAlbumArtElseTheDefault() {
        HostSpotify.account("ann", "tune");
        int ann = HostSpotify.artist("Ann");
        // The online album's art is red; the local album "Blue" gets blue art, and "Plain" gets
        // none, so it should show the default.
        int road = HostSpotify.album("Road", ann, 0xff0000);
        HostSpotify.playlist("Road Trip", HostSpotify.track("Mile One", 3000, road, ann));
        String blue = album("Blue", 0x0000ff, "One");
        long plain = media.addAlbum("Plain", "Ann", null);
        media.addTrack("Two", "Ann", plain, 1, 3000);
        // Lets the local music service take in the new albums before its playlists are listed and
        // saved.
        host.idle(500);
        for (Preset p : LocalMusicService.instance().getPlaylists()) {
            p.save();
        }

        MusicFragment home = home();
        MusicServicePager pager = addPreset(home);
        ViewGroup tabs = (ViewGroup) pager.findViewById(R.id.tabs);
        // Tab 1 is the online service; its playlists appear only after signing in.
        click(tabs.getChildAt(1));
        signIn(tabs, "ann", "tune");
        ListView playlists = (ListView) page(pager, 1).getView().findViewById(R.id.lvPlaylists);
        assertTrue(host.await(10000, () -> playlists.getAdapter() != null && row(playlists, "ROAD TRIP") >= 0));
        tapRow(playlists, "ROAD TRIP");

        Bitmap blueArt = picture(0x0000ff);
        Bitmap redArt = picture(0xff0000);
        ListView presets = (ListView) home.getView().findViewById(R.id.lvPresets);
        // Preset rows are not playing, so each expects the grey cut.
        assertShows(blueArt, true, firstBubble(presets, "BLUE"));
        assertShows(redArt, true, firstBubble(presets, "ROAD TRIP"));
        assertShows(MusicService.defaultArtwork, true, firstBubble(presets, "PLAIN"));

        // Playing the Blue preset: both player images show its art in colour.
        MusicPlayerActivity player = play(LocalMusicService.instance().getPlaylist(blue));
        assertShows(blueArt, false, (ImageView) player.findViewById(R.id.imageView1));
        assertShows(blueArt, false, (ImageView) player.findViewById(R.id.imageViewPlaying));
    }

    private static Bitmap picture(int rgb) {
        byte[] png = HostMediaStore.png(rgb);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /** The row's first bubble. */
    private ImageView firstBubble(ListView list, String name) {
        // getView with a null convertView builds a fresh row for the named preset.
        View row = list.getAdapter().getView(row(list, name), null, list);
        ImageView iv = null;
        // Every bubble layout is checked and the last visible one wins; the result is null if none
        // is visible.
        for (int id : new int[] {R.id.layoutBubbles0, R.id.layoutBubbles1, R.id.layoutBubbles2, R.id.layoutBubbles3, R.id.layoutBubbles4}) {
            View bubbles = row.findViewById(id);
            if (bubbles.getVisibility() == View.VISIBLE) {
                iv = (ImageView) bubbles.findViewById(R.id.ivBubble1);
            }
        }
        return iv;
    }

    /** The view comes to show the picture cut round as the app cuts it (grey for rows not playing). */
    private void assertShows(Bitmap picture, boolean grey, ImageView iv) {
        // Returns false until a BitmapDrawable is set, so the await covers art that loads late.
        assertTrue(host.await(5000, () -> {
            Drawable d = iv.getDrawable();
            if (!(d instanceof BitmapDrawable)) {
                return false;
            }
            Bitmap shown = ((BitmapDrawable) d).getBitmap();
            // The expected picture is cut at the shown bitmap's width, so it is compared at the
            // size the app chose.
            return MusicPlayerActivity.getCroppedBitmap(picture, shown.getWidth(), grey).sameAs(shown);
        }));
    }
}
