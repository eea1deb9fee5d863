/*
 * Checks the rules the home screen relies on. The theme comes from the serial for WATSON, from the
 * server colour for JAMBOX, and from the Theme_Hero extra for other models. Pressing back with the
 * sounds panel open must stop the preview and restore the panel. Themes are read through the
 * private getThemeResId, and panel state through private fields.
 */
package com.pridarix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.companion.datamodel.App;
import com.pridarix.companion.datamodel.Device;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The rules the home screen's jobs rest on: theme choice and panel state. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest extends HomeTestBase {

    static int themeOf(Activity a) {
        // getThemeResId is private, so it is called by reflection.
        return ReflectionHelpers.callInstanceMethod(a, "getThemeResId");
    }

    @Test
    public void watsonThemeComesFromSerialDigits12And13() throws Exception {
        openHome(FakeSpeaker.Model.WATSON, s -> s.psKeys.put(FakeSpeaker.USR36,
                Arrays.copyOf("WA1234567890031234".getBytes(), 40)), record());
        assertEquals(R.style.Theme_Pridarix_Watson_Black, themeOf(home));
    }

    @Test
    public void legacyThemeComesFromTheServerColourWhichIsKeptUnderTheDeviceAddress() throws Exception {
        openHome(FakeSpeaker.Model.JAMBOX, null, record("color", "red"));
        assertEquals(R.style.Theme_Pridarix_Legacy_Jambox_Red, themeOf(home));
        // onCreate falls back to this JSON when the device table has no row for the device
        Device cached = Device.builder.createFromJson(prefs().getString(FakeSpeaker.ADDRESS, null));
        // The server record's colour is kept as JSON in the default preferences under the device
        // address.
        assertEquals("red", cached.color);
    }

    @Test
    public void otherDevicesTakeTheThemeFromTheHeroExtra() throws Exception {
        startSignedIn(FakeSpeaker.Model.STRAWBERRY, null, record());
        // This model's theme is taken from the intent extra, so home is opened directly with
        // Theme_Hero set.
        host.open(new Intent(HomeFragmentActivity.class.getName()).putExtra("Theme_Hero", R.style.Theme_Pridarix_Hero_Green));
        awaitHome();
        assertEquals(R.style.Theme_Pridarix_Hero_Green, themeOf(home));
    }

    @Test
    public void backWithTheSoundsPanelOpenStopsThePreviewAndClosesSounds() throws Exception {
        openHome(FakeSpeaker.Model.MINI_JAMBOX);
        view(R.id.layoutSounds).performClick();
        ListView list = view(R.id.listView);
        assertTrue(await(() -> list.getAdapter() instanceof SoundsAdapter));
        App classic = ((SoundsAdapter) list.getAdapter()).getItem(0);
        list.getAdapter().getView(0, null, list).findViewById(R.id.ivPlay).performClick();
        // The preview must actually start before back is pressed.
        assertTrue(await(() -> classic.is_playing));

        home.onBackPressed();
        // The objects are compared by reference: currentMetrics must become the same object as
        // expandedMetrics.
        assertTrue(await(() -> field("currentMetrics") == field("expandedMetrics")));
        // Both the playing and loading flags must clear, and the activity must forget its playing
        // app.
        assertFalse(classic.is_playing || classic.is_loading);
        assertNull(field("playingApp"));
        assertEquals("Mini Jambox", ((TextView) bar(R.id.tvTitle)).getText().toString());
    }
}
