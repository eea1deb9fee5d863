/*
 * Checks that the device configuration screen shows values from the fake speaker and writes each
 * edit back to it. The open helper starts the host and binds the audio service. It waits for
 * device status 0, opens the screen, and waits until the settings list has an adapter. The row,
 * subtext, dialog and find helpers then locate views by headline and within dialogs. The tests
 * edit the name, dial option, multipoint, a custom request and a register reset, and switch the
 * Watson locator. Each change is asserted against the speaker's stored words and data.
 */
package com.pridarix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.awv2.PridarixServiceProxy;
import com.pridarix.jci.JciCommands;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** ConfigurationActivity, opened by its action as HomeActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {
    AppHost host;
    /**
     * Set by open and read by row, so row can only be called after open has returned.
     */
    ListView list;

    /**
     * Returns the opened screen once both the device and its settings list are ready, since rows
     * are filled in after the activity starts.
     */
    private Activity open(FakeSpeaker.Model model) throws Exception {
        host = AppHost.start(model);
        new Thread(() -> new PridarixServiceProxy(host.app)).start(); // the app's proxy starts and binds the audio service
        assertTrue(host.await(10000, () -> PridarixDevice.instance().getDeviceInfo().status == 0));
        Activity config = host.open(new Intent(ConfigurationActivity.class.getName()));
        list = config.findViewById(R.id.config_list);
        assertTrue(host.await(10000, () -> list.getAdapter() != null));
        return config;
    }

    /** The row whose headline is the text. */
    private View row(String headline) {
        // Builds every row afresh with a null convert view and returns the first whose headline
        // text matches. Rows without a headline view are skipped, and an AssertionError is thrown
        // when none match.
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View v = rows.getView(i, null, list);
            TextView h = v.findViewById(R.id.headline);
            if (h != null && headline.contentEquals(h.getText())) {
                return v;
            }
        }
        throw new AssertionError("no row " + headline);
    }

    /**
     * Assumes the row has a subtext view, so calling it on a row without one fails with a null
     * pointer.
     */
    private static String subtext(View row) {
        return ((TextView) row.findViewById(R.id.subtext)).getText().toString();
    }

    /**
     * Idles a frame first so that the dialog opened by the preceding click is the latest one
     * recorded.
     */
    private AlertDialog dialog() {
        host.idle(100); // a frame passes
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The first view of the type in the dialog. */
    private static <T extends View> T find(View v, Class<T> type) {
        // Searches depth first and returns the first match in preorder, checking the view itself
        // before its children; returns null if nothing matches.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void showsTheDeviceSettingsAndChangesThemOnTheDevice() throws Exception {
        open(FakeSpeaker.Model.MINI_JAMBOX);
        final FakeSpeaker speaker = host.speaker;
        // These strings come from the Mini Jambox model of the fake speaker, so a different model
        // would change them.
        assertEquals("0001 8132 070E 0000 0000 0000", subtext(row("Firmware")));
        assertEquals("MJ1234567890", subtext(row("SerialNumber")));
        assertEquals("01020304", subtext(row("Failure Log 1")));

        final TextView name = row("Pridarix name").findViewById(R.id.editButton);
        assertEquals("Mini Jambox", name.getText().toString());
        name.performClick();
        AlertDialog d = dialog();
        find(d.getWindow().getDecorView(), EditText.class).setText("Kitchen");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The speaker's name changes first and the screen's text later, so both waits are needed
        // before the next edit.
        assertTrue(host.await(5000, () -> "Kitchen".equals(speaker.bc07Name())));
        assertTrue(host.await(5000, () -> "Kitchen".contentEquals(name.getText())));

        final TextView dial = row("Dial options").findViewById(R.id.editButton);
        dial.performClick();
        shadowOf(dialog()).clickOnItem(1);
        assertTrue(host.await(5000, () -> "Speed dial".contentEquals(dial.getText())));
        // Dial option item 1 shows as "Speed dial" and sets bit 1 of USR34, so masking with 2
        // yields 2.
        assertEquals(2, speaker.word(FakeSpeaker.USR34) & 2);

        row("Multipoint").findViewById(R.id.toggle).performClick();
        // The Multipoint toggle clears bit 0 of USR34; the test waits because the write is not
        // immediate.
        assertTrue(host.await(5000, () -> (speaker.word(FakeSpeaker.USR34) & 1) == 0));

        row("Custom Request").findViewById(R.id.editButton).performClick();
        d = dialog();
        ((Spinner) d.findViewById(R.id.spinner1)).setSelection(JciCommands.CommandType.SetCustomEQ.ordinal());
        ((EditText) d.findViewById(R.id.editText1)).setText("0200");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sends a SetCustomEQ command with payload "0200" and waits until the speaker's CUSTOM_EQ
        // entry becomes nonzero.
        assertTrue(host.await(5000, () -> speaker.internalData.get(FakeSpeaker.CUSTOM_EQ) != 0));

        // Earlier edits may have posted messages, so the list is cleared to count only what the
        // reset sends.
        speaker.postedMessages.clear();
        row("Reset USR34").findViewById(R.id.editButton).performClick();
        // Read without a wait, so the reset must already have written 0x995B to USR34 by the time
        // the click returns.
        assertEquals(0x995B, speaker.word(FakeSpeaker.USR34));
        assertEquals(1, speaker.postedMessages.size()); // the soft reset that follows
    }

    @Test
    public void locatorBoxTurnsTheWatsonLocatorOnAndOff() throws Exception {
        // Only this model is opened with a Locator row, and each toggle click flips the speaker's
        // locator flag at once.
        open(FakeSpeaker.Model.WATSON);
        View locator = row("Locator").findViewById(R.id.toggle);
        locator.performClick();
        assertTrue(host.speaker.locatorOn);
        locator.performClick();
        assertFalse(host.speaker.locatorOn);
    }
}
