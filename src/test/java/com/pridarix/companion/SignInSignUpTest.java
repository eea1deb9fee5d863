/*
 * Exercises sign-in, sign-up and password reset on SignInSignUpActivity against the account server
 * held by AppHost, which setUp seeds with one user before opening the screen. submit fills both
 * fields and presses the main button; the same button signs in, signs up or requests a reset
 * depending on which link was pressed beforehand. A test judges success by wentOn and the
 * preferences written, and failure by the dialog title and message that message() returns.
 */
package com.pridarix.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.stubs.AppHost;
import com.pridarix.stubs.FakeAccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: sign up, sign in and password reset against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInSignUpTest {

    AppHost host;
    Activity screen;

    @Before
    public void setUp() throws Exception {
        host = AppHost.start(null);
        // This user backs the sign-in tests as well as the wrong-password and taken-email cases.
        host.server.addUser("ann@example.com", "secret1");
        // opened by class name, as the home screen and the widget open it
        screen = host.open(new Intent(host.app, SignInSignUpActivity.class));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /**
     * Only sets the fields and clicks; callers wait afterwards through wentOn or message.
     */
    private void submit(String email, String password) {
        ((EditText) screen.findViewById(R.id.signinsignupEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.signinsignupPassword)).setText(password);
        screen.findViewById(R.id.signinsignupButton).performClick();
    }

    /** Waits for the screen to go on to the welcome screen; returns whether it did. */
    private boolean wentOn() {
        // Only the last started intent is checked, so the screen must finish with the welcome
        // screen as its most recent start, all within 10 seconds.
        return host.await(10000, () -> screen.isFinishing()
                && !host.started.isEmpty()
                && WelcomeActivity.class.getName().equals(host.started.get(host.started.size() - 1).getAction()));
    }

    /** Waits for a message dialog (titled, unlike the loading one) and returns its title and message. */
    private String message() {
        // The title test skips the untitled loading dialog. The boolean from await is ignored; if
        // no dialog ever appears, the assertNotNull below reports it with a screen dump.
        host.await(10000, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getTitle() != null
                    && shadowOf((AlertDialog) d).getTitle().length() > 0;
        });
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog on " + host.screen(screen), d);
        // Joins title and message with ": ", so each test compares one string such as "Sign in
        // failed: Invalid email or password."
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    @Test
    public void signInStoresTheSessionAndGoesOn() {
        submit("ann@example.com", "secret1");
        assertTrue(host.screen(host.front()), wentOn());
        FakeAccountServer.User ann = host.server.user("ann@example.com");
        // A successful sign-in stores the server's session uid, the user's xid and the email in
        // default preferences.
        assertEquals(ann.session_uid, prefs().getString("session_uid", null));
        assertEquals(ann.xid, prefs().getString("user_xid", null));
        assertEquals("ann@example.com", prefs().getString("email_address", null));
        // the sign-in event carries the user it signed in
        assertEquals(ann.xid, SystemEvents.builder.query(CompanionProvider.getDatabase(), "label", "mjb.android.companion.sign_in").user.xid);
    }

    @Test
    public void signUpCreatesTheAccountStoresTheSessionAndGoesOn() {
        // This link switches the screen to sign-up mode before the submit.
        screen.findViewById(R.id.signinsignupScreenLink).performClick();
        submit("bob@example.com", "hunter22");
        assertTrue(host.screen(host.front()), wentOn());
        FakeAccountServer.User bob = host.server.user("bob@example.com");
        assertNotNull(bob);
        assertEquals(bob.session_uid, prefs().getString("session_uid", null));
        assertEquals(bob.xid, prefs().getString("user_xid", null));
        assertEquals("bob@example.com", prefs().getString("email_address", null));
    }

    @Test
    public void signUpWithAHyphenInALaterDomainLabelGoesOn() {
        screen.findViewById(R.id.signinsignupScreenLink).performClick();
        // The hyphen sits in the second domain label, my-host, which the email check must accept.
        submit("ann@mail.my-host.com", "hunter22");
        assertTrue(host.screen(host.front()), wentOn());
        assertEquals(host.server.user("ann@mail.my-host.com").session_uid, prefs().getString("session_uid", null));
    }

    @Test
    public void resetPasswordAsksTheServerAndSaysToCheckEmail() {
        // The forgot-password link switches the button to reset mode; only the email field is
        // filled.
        screen.findViewById(R.id.signinsignupForgotPassword).performClick();
        ((EditText) screen.findViewById(R.id.signinsignupEmail)).setText("ann@example.com");
        screen.findViewById(R.id.signinsignupButton).performClick();
        assertEquals("Check your email: We sent you an email with a link to reset your password.", message());
        assertTrue(host.server.resets().contains("ann@example.com"));
    }

    @Test
    public void badEmailShowsItsMessage() {
        submit("ann@example", "secret1");
        assertEquals("Sign in failed: Please enter a valid email address.", message());
        // A malformed email is rejected before any request, so the server records no events and
        // the screen stays open.
        assertTrue(host.server.events().isEmpty() && !screen.isFinishing());
    }

    @Test
    public void shortPasswordShowsItsMessage() {
        screen.findViewById(R.id.signinsignupScreenLink).performClick();
        // A four-character password is refused, and no account is created on the server.
        submit("bob@example.com", "abcd");
        assertEquals("Sign up failed: Please enter a valid password.", message());
        assertNull(host.server.user("bob@example.com"));
    }

    @Test
    public void wrongPasswordShowsItsMessage() {
        submit("ann@example.com", "secret2");
        assertEquals("Sign in failed: Invalid email or password.", message());
        assertNull(prefs().getString("session_uid", null));
    }

    @Test
    public void signUpWithATakenEmailShowsTheEmailMessage() {
        screen.findViewById(R.id.signinsignupScreenLink).performClick();
        submit("ann@example.com", "secret9");
        // An email already taken on sign-up is reported with the invalid-email message.
        assertEquals("Sign up failed: Please enter a valid email address.", message());
    }

    @Test
    public void noNetworkShowsItsMessage() {
        // With the server stopped, the request fails and no session is stored.
        host.server.stop();
        submit("ann@example.com", "secret1");
        assertEquals("Sign in failed: No network connection. Please try again later.", message());
        assertNull(prefs().getString("session_uid", null));
    }

    @Test
    public void resetForAnUnknownEmailShowsItsMessage() {
        screen.findViewById(R.id.signinsignupForgotPassword).performClick();
        ((EditText) screen.findViewById(R.id.signinsignupEmail)).setText("nobody@example.com");
        screen.findViewById(R.id.signinsignupButton).performClick();
        // A reset for an unknown email gets its own title, and the server records no reset.
        assertEquals("Something went wrong: Invalid email or password.", message());
        assertTrue(host.server.resets().isEmpty());
    }

    @Test
    public void aSignedInUserGoesStraightOn() {
        // With a session already stored, reopening the screen goes straight on to the welcome
        // screen, so the open returns some other activity.
        prefs().edit().putString("session_uid", "S1").commit();
        Activity again = host.open(new Intent(host.app, SignInSignUpActivity.class));
        assertTrue(host.screen(again), host.started.size() > 0
                && WelcomeActivity.class.getName().equals(host.started.get(host.started.size() - 1).getAction()));
        assertTrue(!(again instanceof SignInSignUpActivity));
    }
}
