/*
 * Checks that the feedback screen builds the right e-mail from its spinners, text fields and
 * picked calendar event. setUp binds the audio service to a Mini Jambox and installs a fake
 * calendar with event 42 one hour ahead. The open helper idles so the spinners report their first
 * choice; choose and type then fill the form. send taps the last child of a field's parent and
 * returns the ACTION_SEND intent addressed to the feedback inbox. The tests cover the report form
 * with a picked event, masked and plain, the feedback form, and refusal when no text is entered.
 */
package com.pridarix.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.awv2.PridarixServiceProxy;
import com.pridarix.companion.calendar.AgendaActivity;
import com.pridarix.companion.calendar.EventActivity;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeCalendarProvider;
import com.pridarix.stubs.FakeSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** FeedbackActivity, opened by its action as EventActivity's report menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    AppHost host;
    /**
     * Set by open; the other helpers use it, so they must run after open.
     */
    Activity feedback;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start(FakeSpeaker.Model.MINI_JAMBOX);
        new Thread(() -> new PridarixServiceProxy(host.app)).start(); // the app's proxy starts and binds the audio service
        assertTrue(host.await(10000, () -> PridarixDevice.instance().getDeviceInfo().status == 0));
        long now = System.currentTimeMillis();
        // The title, description and location set here reappear in the mail body, masked or plain
        // depending on the hide box.
        FakeCalendarProvider.install().addEvent(42, "Standup", "pin: 4821", "Room 5",
                now + DateUtils.HOUR_IN_MILLIS, now + 2 * DateUtils.HOUR_IN_MILLIS, false, 0xff3366cc, 1);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void open(Intent intent) {
        feedback = host.open(intent);
        host.idle(300); // frames pass: the spinners report their first choice
    }

    private void choose(int spinner, int position) {
        ((MySpinner) feedback.findViewById(spinner)).setSelection(position);
        host.idle(100); // a frame passes
    }

    private void type(int field, String text) {
        ((EditText) feedback.findViewById(field)).setText(text);
    }

    /** Taps the send button under the field; returns the e-mail the form hands to a mail app. */
    private Intent send(int field) {
        // Assumes the send button is the last child of the field's parent, so changing the form
        // layout breaks this lookup.
        ViewGroup form = (ViewGroup) feedback.findViewById(field).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        // Takes the next started intent off the shadow's queue, so each send can be read only
        // once.
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"feedback@companion.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return mail;
    }

    @Test
    public void reportSendsTheChoicesTextAndPickedEventHidden() throws Exception {
        open(new Intent(FeedbackActivity.class.getName()));
        // Position 1 of the issue spinner and position 2 of the device spinner appear in the body
        // as "Calendar" and "Era".
        choose(R.id.issue_type, 1);
        choose(R.id.jbdevice_type, 2);
        type(R.id.problem_more_info, "Reminder came late");

        // Picking goes from the agenda to the first event and then to that event's pick control.
        // Following back then finishes the agenda and puts the event title on the button.
        feedback.findViewById(R.id.pick_calendar).performClick();
        Activity agenda = host.follow();
        assertTrue(agenda instanceof AgendaActivity);
        shadowOf((ListView) agenda.findViewById(R.id.agenda_list)).performItemClick(0);
        Activity event = host.follow();
        assertTrue(event instanceof EventActivity);
        ((ViewGroup) event.findViewById(R.id.event_pick_event)).getChildAt(0).performClick();
        host.follow();
        assertTrue(agenda.isFinishing());
        assertEquals("Standup", ((Button) feedback.findViewById(R.id.pick_calendar)).getText().toString());

        Intent mail = send(R.id.problem_more_info);
        assertEquals("Problem with Pridarix App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("Issue type: Calendar\nPridarix device: Era\n"));
        // With the hide box left as the screen opens it, title, location and description are sent
        // masked rather than as entered.
        assertTrue(body.contains("Title: *******\nLocation: **** 1\nDescription:\n^^: 1111\n"));
        assertTrue(body.endsWith("More information:\nReminder came late"));
    }

    @Test
    public void feedbackSendsTheDeviceAndText() throws Exception {
        open(new Intent(FeedbackActivity.class.getName()));
        // Position 3 of the feedback device spinner appears in the body as "Icon".
        choose(R.id.feedback_jbdevice_type, 3);
        type(R.id.feedback_more_info, "Love the reminders");
        Intent mail = send(R.id.feedback_more_info);
        assertEquals("Feedback on Pridarix App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("Pridarix device: Icon\n"));
        assertTrue(body.endsWith("Feedback:\nLove the reminders"));
    }

    @Test
    public void reportFromAnEventCarriesItAndShowsItWhenNotHidden() throws Exception {
        // The extras preselect the calendar issue type and load event 42, so its title shows
        // without going through the picker.
        open(new Intent(FeedbackActivity.class.getName())
                .putExtra(FeedbackActivity.EXTRA_ISSUE_TYPE, FeedbackActivity.TYPE_CALENDAR)
                .putExtra(FeedbackActivity.EXTRA_EVENT_ID, 42L));
        assertEquals("Standup", ((Button) feedback.findViewById(R.id.pick_calendar)).getText().toString());
        ((CheckBox) feedback.findViewById(R.id.hide_details)).setChecked(false);
        String body = send(R.id.problem_more_info).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("Issue type: Calendar\n"));
        assertTrue(body.contains("Title: Standup\nLocation: Room 5\nDescription:\npin: 4821\n"));
    }

    @Test
    public void nothingIsSentWithoutFeedbackText() throws Exception {
        open(new Intent(FeedbackActivity.class.getName()));
        ViewGroup form = (ViewGroup) feedback.findViewById(R.id.feedback_more_info).getParent();
        // Tapping send with the feedback field empty must start no intent and show the
        // enter_feedback toast instead.
        form.getChildAt(form.getChildCount() - 1).performClick();
        assertNull(shadowOf(feedback).getNextStartedActivity());
        assertEquals(feedback.getString(R.string.enter_feedback), ShadowToast.getTextOfLatestToast());
    }
}
