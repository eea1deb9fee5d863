/*
 * Checks what the customize panel offers for each speaker model. STRAWBERRY gets a
 * CustomizeAdapter list, JAMBOX a CustomizeLegacyAdapter, and MINI_JAMBOX four shortcut pages.
 * pickContact and assertStoredOnDevice run in sequence. The first taps a row, checks the pick
 * request and feeds a contact back. The second confirms the number dialog and polls the speaker
 * for the stored number and the speed-dial mode. The last test rotates the phone while the pages
 * show and waits for a new home instance.
 */
package com.pridarix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pridarix.companion.customui.PagerImageStrip;
import com.pridarix.stubs.FakeContactsProvider;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

/** Job 3: the customize panel's adapter for each kind of device, and what its rows set. */
@RunWith(RobolectricTestRunner.class)
public class HomeCustomizeTest extends HomeTestBase {

    /** Taps the row, answers the contact picker with the stand-in contact and returns the number dialog. */
    AlertDialog pickContact(View row, Uri contact) {
        // The row must start an activity for result that picks a phone number from contacts.
        row.performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        // Returning the contact URI as a successful result makes the screen show the number
        // dialog, read back here as the latest dialog.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void assertStoredOnDevice(AlertDialog numberDialog) {
        // The dialog title must be the picked contact's name.
        assertEquals("Alice", shadowOf(numberDialog).getTitle().toString());
        numberDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The key is decoded as UTF-16BE and its NUL characters are removed, so padding in the
        // fixed-size key does not affect the comparison.
        assertTrue(await(() -> new String(host.speaker.psKeys.get(FakeSpeaker.USR35), StandardCharsets.UTF_16BE)
                .replace("\0", "").equals("5550123456")));
        // Shifting right by one and masking with 3 reads bits 1 and 2. A value of 1 means bit 1 is
        // set and bit 2 is clear.
        assertTrue(await(() -> (host.speaker.word(FakeSpeaker.USR34) >> 1 & 3) == 1)); // speed dial
        assertTrue(await(() -> view(R.id.rebootDeviceLayout).getVisibility() == View.VISIBLE));
    }

    @Test
    public void otherDevicesSetSpeedDialToANumberPickedFromContacts() throws Exception {
        openHome(FakeSpeaker.Model.STRAWBERRY);
        Uri alice = FakeContactsProvider.install("Alice", "5550123456");
        // The pager adapter stays null for this model; only the list adapter is used.
        assertNull(field("shortcutFragmentAdapter"));
        view(R.id.layoutCustomize).performClick();
        ListView list = view(R.id.listView);
        assertTrue(await(() -> list.getAdapter() instanceof CustomizeAdapter));

        // Row 5 is the speed-dial row for this adapter.
        assertStoredOnDevice(pickContact(list.getAdapter().getView(5, null, list), alice));
    }

    @Test
    public void legacyDevicesChooseTheButtonOption() throws Exception {
        openHome(FakeSpeaker.Model.JAMBOX, null, record("color", "red"));
        view(R.id.layoutCustomize).performClick();
        ListView list = view(R.id.listView);
        assertTrue(await(() -> list.getAdapter() instanceof CustomizeLegacyAdapter));

        list.getAdapter().getView(2, null, list).performClick();
        // Row 2 stores the button option as the string "1", not as an int.
        assertEquals("1", prefs().getString("button_option", null));
    }

    @Test
    public void watsonAndMiniberryGetFourShortcutPagesThatSetTheDevice() throws Exception {
        openHome(FakeSpeaker.Model.MINI_JAMBOX);
        Uri alice = FakeContactsProvider.install("Alice", "5550123456");
        // For this model the list adapter stays null; the shortcut pager is used instead.
        assertNull(field("customizeAdapter"));
        view(R.id.layoutCustomize).performClick();
        assertTrue(await(() -> view(R.id.shortcutSettingPagger).getVisibility() == View.VISIBLE));
        ShortcutFragmentAdapter pages = field("shortcutFragmentAdapter");
        // Four pages, one tab image for each.
        assertEquals(4, pages.getCount());
        assertEquals(4, ((PagerImageStrip) view(R.id.shortcutSettingTabs)).getChildCount());

        // double press: the redial toggle
        ListView list = new ListView(home);
        // Row 3 of page 1 holds the redial toggle; its first child inside ivToggleFrame receives
        // the click.
        View redial = pages.shortcutListAdapters.get(1).getView(3, null, list);
        View toggle = ((ViewGroup) redial.findViewById(R.id.ivToggleFrame)).getChildAt(0);
        assertNotNull(toggle);
        toggle.performClick();
        // The toggle must set bit 0x200 of the USR34 word.
        assertTrue(await(() -> (host.speaker.word(FakeSpeaker.USR34) & 0x200) != 0));

        // press and hold: dial a contact
        assertStoredOnDevice(pickContact(pages.shortcutListAdapters.get(3).getView(3, null, list), alice));
    }

    @Test
    public void turningThePhoneWhileTheShortcutPagesShowMakesTheHomeAgain() throws Exception {
        openHome(FakeSpeaker.Model.MINI_JAMBOX);
        view(R.id.layoutCustomize).performClick();
        assertTrue(await(() -> view(R.id.shortcutSettingPagger).getVisibility() == View.VISIBLE));
        HomeFragmentActivity before = home;
        // the phone turns: the host's controller of the home screen makes it again from its saved
        // state, the pages' fragments too
        RuntimeEnvironment.setQualifiers("+land");
        // The shadow's private controller field is read by reflection to run configurationChange.
        // That recreates the activity from its saved state, fragments included.
        ReflectionHelpers.<ActivityController<?>>getField(shadowOf(home), "controller").configurationChange();
        awaitHome();
        // Reference inequality shows that a new home instance was built.
        assertTrue(home != before);
    }
}
