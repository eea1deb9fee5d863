package com.pridarix.companion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pridarix.companion.api.JCRequest;
import com.pridarix.companion.api.JCTask;
import com.pridarix.companion.api.SignInSignUpRequest;
import com.pridarix.companion.api.TaskHandler;
import com.pridarix.companion.datamodel.Login;
import com.pridarix.companion.datamodel.Response;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.companion.framework.JCActivity;
import com.pridarix.util.Fonts;
import com.pridarix.util.JBLog;
import com.pridarix.util.ProgressView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
*  This class is responsible for signing in, creating a new user account via sign up, and
*  resetting username passwords. This activity does it all!
*/
public class SignInSignUpActivity extends JCActivity implements View.OnClickListener, View.OnFocusChangeListener
{
    //////////////////////////////////////////////////////////////////
    //
    // Member vars
    //
    //////////////////////////////////////////////////////////////////
    private static final String TAG = SignInSignUpActivity.class.getSimpleName();
    /**
     * The local part allows letters, digits, underscore, hyphen and plus in its first segment,
     * then optional dot-led segments without plus. The domain is one or more dot-separated labels,
     * and the last label must be at least two letters, so a domain with no dot fails.
     */
    private static final String EMAIL_VALIDATION_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
    /**
     * The check is inclusive: four characters are rejected and five are accepted.
     */
    private static final int MINIMUM_PASSWORD_LENGTH = 5;

    /**
     * Three screens are encoded in two flags: sign in is (true, false), sign up is (false, false)
     * and password reset is (false, true). Every transition below sets both flags together.
     */
    private boolean isSignInScreen = true;
    private boolean isPasswordResetScreen = false;

    /**
     * Holds the email to write back into the field when returning to sign in. It is filled from
     * preferences, from the forgot-password link and from each sign in/up submission, and it is
     * saved after a successful sign in/up.
     */
    private String usersEmailAddressString = null;

    private TextView signInSignUpTitle;
    private EditText userEmail;
    private EditText userPassword;
    private TextView termsOfService;
    private Button signInSignUpButton;
    private TextView forgotPassword;
    private TextView haveAccountFirstTimeHereText;
    private TextView signInSignUpTextLink;

    private ProgressView loadingDialog;

    private SignInSignUpRequestHandler signInSignUpRequestHandler;


    //////////////////////////////////////////////////////////////////
    //
    // Setup
    //
    //////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        setTheme( com.pridarix.companion.R.style.Theme_AppCompat_Light);

        super.onCreate( savedInstanceState);

        // Removes the title bar for this activity. Needs to occur between the super.onCreate and
        // setContentView calls.
        requestWindowFeature( Window.FEATURE_NO_TITLE);


        ///////////////////////
        // Check if the user is already logged in. If they are then
        // automatically send them to the welcome screen.
        ///////////////////////
        determineUserStatus();



        ///////////////////////
        // Setup UI elements.
        ///////////////////////
        setContentView( com.pridarix.companion.R.layout.signinsignup);

        // Must follow setContentView so the typeface reaches every view in the inflated layout.
        Fonts.setTypeface( findViewById( android.R.id.content).getRootView(), Fonts.tfGothamBook);

        signInSignUpTitle = ( TextView) findViewById( com.pridarix.companion.R.id.signinsignupTitle);
        userEmail = ( EditText) findViewById( com.pridarix.companion.R.id.signinsignupEmail);
        userPassword = ( EditText) findViewById( com.pridarix.companion.R.id.signinsignupPassword);
        termsOfService = ( TextView) findViewById( com.pridarix.companion.R.id.signinsignupTermsOfService);
        signInSignUpButton = ( Button) findViewById( com.pridarix.companion.R.id.signinsignupButton);
        forgotPassword = ( TextView) findViewById( com.pridarix.companion.R.id.signinsignupForgotPassword);
        haveAccountFirstTimeHereText = ( TextView) findViewById( com.pridarix.companion.R.id.signinsignupHaveAccountFirstTimeHere);
        signInSignUpTextLink = ( TextView) findViewById( com.pridarix.companion.R.id.signinsignupScreenLink);

        displaySignInSignUpScreen();


        // Needed to give the password textbox a clean slate when it
        // gains focus. Without this the hint value makes the sign in button
        // appear to be disabled even though it isn't.
        userPassword.setOnFocusChangeListener
        (
            new View.OnFocusChangeListener() {
                public void onFocusChange( View v, boolean hasFocus) {
                    if( hasFocus) {
                        userPassword.setHint( "");
                    }
                    else {
                        userPassword.setHint( com.pridarix.companion.R.string.password);
                    }
                }

            }
        );


        signInSignUpButton.setOnClickListener( this);
        forgotPassword.setOnClickListener( this);
        signInSignUpTextLink.setOnClickListener( this);

        // Allow the user to hit the 'enter' key inside the password textbox to fire off the sign in/whatever button.
        userPassword.setOnEditorActionListener
        (
            new TextView.OnEditorActionListener() {
                public boolean onEditorAction( TextView v, int actionId, KeyEvent event) {
                    // This code checks if the user pressed the 'enter' key of the keyboard. Two
                    // different filters are used. One is to check the keycode of the event and if
                    // is 'enter' then process the event. The second is to check the action being
                    // performed and if it is 'done' then process the event.
                    if
                    (
                        ( event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        ( actionId == EditorInfo.IME_ACTION_DONE)
                    ) {
                        // Just like the the user actually having clicked the button...
                        signInSignUpButton.performClick();
                    }

                    // Returning false leaves the editor's own action handling in place after the
                    // simulated click.
                    return false;
                }

            }
        );

        // Created once and reused for every request submitted from this activity.
        signInSignUpRequestHandler = new SignInSignUpRequestHandler();



        // Reads the email saved by the last successful sign in/up. If none is stored, the field
        // stays empty because the value remains null.
        prepopulateEmailAddress();

        // Populate the email address textbox.
        userEmail.setText( usersEmailAddressString);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Record a page view event for this screen.
        SystemEvents pageView = SystemEvents.getPageViewEvent( TAG);
        // Recorded on every resume, not just on first creation.
        SystemEvents.builder.insert (CompanionProvider.getDatabase(), pageView);
    }

    /**
     * Required by View.OnFocusChangeListener. The password field uses its own anonymous listener
     * instead.
     */
    public void onFocusChange( View v, boolean hasFocus) {

    }


    //////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////
	//
	// Members & types (sort by type)
	//
	//////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////
    public void onClick( View v) {
        switch( v.getId()) {
            case com.pridarix.companion.R.id.signinsignupButton: {
                // Close the virtual keyboard.
                InputMethodManager imm = ( InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow( v.getWindowToken(), 2);


                // Validate user sign in/sign up credentials. If the validation fails
                // the call returns imamediately here. If the validation passes then
                // the user credentials are sent off to the server via a background task.
                // Depending on the result of that call the user either goes to the welcome
                // screen or an error dialog pops up informing them of the failure result.
                int validationErrorDialogTitleId = getValidationErrorTitleId();

                // Check that the user entered a valid email address.
                String email = userEmail.getText().toString();
                if( !isValidEmailAddress( email)) {
                    displayErrorDialog( "invalid_email", validationErrorDialogTitleId);
                    break;
                }

                // Check that the user entered a valid password.
                String password = userPassword.getText().toString();
                // The password rule is skipped on the reset screen because the password field is
                // hidden there. Email is still checked on every screen.
                if( !isValidPassword( password) && !isPasswordResetScreen) {
                    displayErrorDialog( "invalid_password", validationErrorDialogTitleId);
                    break;
                }

                // Password reset screen doesn't use a password so set it to empty string.  Make a copy
                // of the user's email address for later usage in login screen. Note this still has to
                // occur here in order to make sure that when hitting the 'back' button in the sign in
                // screen after doing other account management, like resetting password, it is possible
                // to still have the email address written back into the email address TextView.
                if( isPasswordResetScreen) {
                    // On the reset screen the typed email is not copied into
                    // usersEmailAddressString. The forgot-password link already captured it when
                    // entering this screen.
                    password = "";
                }
                else {
                    // This copy is what gets saved as email_address if the server accepts the
                    // credentials.
                    usersEmailAddressString = email;
                }

                // If everything has made it this far then sign in/create the user's account/...
                signInSignUpUser( email, password);
                break;
            }
            case com.pridarix.companion.R.id.signinsignupForgotPassword: {
                // Keep track of the user's email address so it can be written back into the
                // sign in screen incase they decide to go back there.
                if( userEmail.getText().toString() != null) {
                    usersEmailAddressString = userEmail.getText().toString();
                }


                // Case where clicking of link occurred from sign in screen and the user wants
                // to reset their password.
                if( isSignInScreen) {
                    displayPasswordResetScreen();
                }
                // Case where user decides to abort password reset and instead go back to sign in
                // screen.
                else {
                    usersEmailAddressString = userEmail.getText().toString();
                    goBackToSignInScreen();
                }


                break;
            }
            case com.pridarix.companion.R.id.signinsignupScreenLink: {
                // When the user is in sign in screen a click on the link text at the bottom
                // brings them to the sign up menu. When the user is in the sign up screen a
                // click on the link text at the bottom brings them to the sign in menu.
                isSignInScreen = !isSignInScreen;
                // The link is hidden on the reset screen, so this toggle only ever swaps between
                // sign in and sign up, with the reset flag already false.
                displaySignInSignUpScreen();

                break;
            }
			default: {
				JBLog.d( TAG, "unknown user event in signin/signup screen");
				break;
			}
        }
    }

    @Override
    public void onBackPressed() {
        // If the user happens to be in the sign up screen hitting the back button
        // should take them to the sign in screen, not actually exit this activity.
        if( isSignUpScreen()) {
            isSignInScreen = true;
            isPasswordResetScreen = false;

            displaySignInSignUpScreen();
        }
        else if( isPasswordResetScreen) {
            // Back from the reset screen restores the sign-in layout. Only from the sign-in screen
            // does back exit.
            goBackToSignInScreen();
        }
        else if( isSignInScreen) {
            super.onBackPressed();
        }
    }


    //////////////////////////////////////////////////////////////////
    //
    // Helper functions
    //
    //////////////////////////////////////////////////////////////////
    private boolean isSignUpScreen() {
        // Sign up is the state where neither flag is set.
        return( !isSignInScreen && !isPasswordResetScreen);
    }

    private boolean isValidPassword( String password) {
        return( password.length() >= MINIMUM_PASSWORD_LENGTH);
    }

    private int getValidationErrorTitleId() {
        // Sign in gives login_failed, reset gives password_reset_title, and sign up gives
        // sign_up_failed.
        return( isSignInScreen ? com.pridarix.companion.R.string.login_failed : (
            isPasswordResetScreen ? com.pridarix.companion.R.string.password_reset_title : com.pridarix.companion.R.string.sign_up_failed
        ));
    }

    private boolean isValidEmailAddress( String email) {
        boolean isValid = false;

        // An empty string is rejected without running the pattern. The pattern is compiled again
        // on every call.
        if( email.length() > 0) {
            Pattern pattern = Pattern.compile( EMAIL_VALIDATION_PATTERN);
            Matcher matcher = pattern.matcher( email);
            isValid = matcher.matches();
        }

        return( isValid);
    }

    private void prepopulateEmailAddress() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this);
        String emailAddress = preferences.getString( "email_address", null);

        if( emailAddress != null) {
            usersEmailAddressString = emailAddress;
        }
    }


    /**
    *  Sets up screen to display a sign in or sign up screen depending on the boolean
    *  value of member var isSignInScreen.
    */
    private void displaySignInSignUpScreen() {
        if( isSignInScreen) {
            signInSignUpTitle.setText( com.pridarix.companion.R.string.signin_with_your_pridarix_account);
            termsOfService.setVisibility( View.GONE);
            signInSignUpButton.setText( com.pridarix.companion.R.string.signin);
            forgotPassword.setVisibility( View.VISIBLE);
            haveAccountFirstTimeHereText.setText( com.pridarix.companion.R.string.first_time_here);
            signInSignUpTextLink.setText( com.pridarix.companion.R.string.signup);
        }
        else {
            signInSignUpTitle.setText( com.pridarix.companion.R.string.play_fav_music_on_your_jambox);
            // Parsed as HTML and given a link movement method so links inside the terms text
            // respond to taps.
            termsOfService.setText( Html.fromHtml( getString( com.pridarix.companion.R.string.terms_of_service)));
            termsOfService.setMovementMethod( LinkMovementMethod.getInstance());
            termsOfService.setVisibility( View.VISIBLE);
            signInSignUpButton.setText( com.pridarix.companion.R.string.create_account);
            forgotPassword.setVisibility( View.GONE);
            haveAccountFirstTimeHereText.setText( com.pridarix.companion.R.string.have_an_account);
            signInSignUpTextLink.setText( com.pridarix.companion.R.string.signin);
        }
    }

    /**
     * Undoes everything displayPasswordResetScreen changes, including the smaller title size.
     * Terms-of-service visibility is left alone because the reset screen is reachable only from
     * sign in, where it is already hidden.
     */
    private void goBackToSignInScreen() {
        // Reset to defaults all UI elements which may have been modified during the resetting
        // of a user's password.
        signInSignUpTitle.setText( com.pridarix.companion.R.string.signin_with_your_pridarix_account);
        // 28 restores the size displayPasswordResetScreen shrinks to 26.
        signInSignUpTitle.setTextSize( 28.0f);

        // Alright the user wants to go back to the sign in screen. Set the
        // email address field as per what ever the previous text they have
        // typed into it was (or what was prepopulated there).
        if( usersEmailAddressString == null) {
            // A null saved email clears whatever the reset screen left in the field.
            userEmail.setText( null);
        }
        else {
            userEmail.setText( usersEmailAddressString);
        }

        userEmail.setHint( com.pridarix.companion.R.string.prompt_email);
        userPassword.setVisibility( View.VISIBLE);
        signInSignUpButton.setText( com.pridarix.companion.R.string.signin);
        forgotPassword.setText( com.pridarix.companion.R.string.i_forgot_password);
        haveAccountFirstTimeHereText.setVisibility( View.VISIBLE);
        signInSignUpTextLink.setVisibility( View.VISIBLE);
        signInSignUpTextLink.setText( com.pridarix.companion.R.string.signup);

        // Vars need to be reset here which would normally be handled in other code
        // such as when the user hits the 'back' button.
        isPasswordResetScreen = false;
        isSignInScreen = true;
    }

    /**
     * Sets both flags first so that validation, titles and result handling all see the reset
     * state.
     */
    private void displayPasswordResetScreen() {
        isPasswordResetScreen = true;
        isSignInScreen = false;

        signInSignUpTitle.setText( com.pridarix.companion.R.string.password_reset_text);
        // 26 is undone by goBackToSignInScreen, which sets 28.
        signInSignUpTitle.setTextSize( 26.0f);
        userEmail.setHint( com.pridarix.companion.R.string.prompt_email);
        userPassword.setVisibility( View.GONE);
        signInSignUpButton.setText( com.pridarix.companion.R.string.send);
        forgotPassword.setText( com.pridarix.companion.R.string.wait_i_remember_now);
        haveAccountFirstTimeHereText.setVisibility( View.GONE);
        signInSignUpTextLink.setVisibility( View.GONE);
    }

    /**
    *  -If the user has been previously signed in then the session_uid exists in shared
    *    preferences, the user lands on the welcome screen, and this activity is killed.
    *
    *  -If the session_uid does not exist then the user sees the login screen.
    */
    private void determineUserStatus() {
        // Look for the session id which is only set once a user has logged in via the app.
        // If this exists then the user logs in automatically.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this);
        // Only presence is tested. Any non-null stored session_uid, even empty, skips the sign-in
        // screen.
        String uuid = prefs.getString( "session_uid", null);

        if( uuid != null) {
            // User has logged in previously. Send them directly to the welcome
            // screen and force this activity to die.
            displayWelcomeScreen();
            // finish() does not end onCreate early, so the layout and listener setup below still
            // runs before the activity goes away.
            finish();
        }
    }

    private void signInSignUpUser( String email, String password) {
        // Put up loading screen.
        showLoadingDialog();

        // Force device to sign in via the network using
        // the email address and password entered by user.
        final SignInSignUpRequest req = new SignInSignUpRequest( this, signInSignUpRequestHandler);
        // Both flags go to the request so the server call matches the screen showing when Send was
        // pressed.
        req.setCredentials( "", "", email, password, isSignInScreen, isPasswordResetScreen);
        req.submit();
    }

    /**
     * Only the three known ids produce a dialog. Any other value, including null, is silently
     * ignored.
     */
    public void displayErrorDialog( String errorId, int popUpDialogTitleId) {
        if( "invalid_email".equals( errorId)) {
            AlertDialog.Builder builder = new AlertDialog.Builder( this);
            builder.setTitle( popUpDialogTitleId);
            builder.setMessage( com.pridarix.companion.R.string.email_invalid);
            builder.setCancelable( true);

            builder.setNeutralButton
            (
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
            );

            AlertDialog alert = builder.create();
            alert.show();
        }
        else if( "invalid_password".equals( errorId)) {
            AlertDialog.Builder builder = new AlertDialog.Builder( this);
            builder.setTitle( popUpDialogTitleId);
            builder.setMessage( com.pridarix.companion.R.string.password_invalid);
            builder.setCancelable( true);

            builder.setNeutralButton
            (
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
            );

            AlertDialog alert = builder.create();
            alert.show();
        }
        else if( "auth_fail".equals( errorId)) {
            AlertDialog.Builder builder = new AlertDialog.Builder( this);
            builder.setTitle( popUpDialogTitleId);
            builder.setMessage( com.pridarix.companion.R.string.email_or_password_invalid);
            builder.setCancelable( true);

            builder.setNeutralButton
            (
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
            );

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    void showLoadingDialog() {
        // Dismisses any previous progress view first so that at most one is referenced by
        // loadingDialog.
        hideLoadingDialog();
        // The new view is created on the UI thread, and the field is assigned only when that
        // runnable runs.
        runOnUiThread( new Runnable() {
            public void run() {
                loadingDialog = ProgressView.show( SignInSignUpActivity.this, "", "");
            }
        });
    }

    void hideLoadingDialog() {
        if( loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The intent carries the welcome activity's fully qualified class name as its action string.
     */
    private void displayWelcomeScreen() {
        Intent intent = new Intent( WelcomeActivity.class.getName());
        startActivity( intent);
    }


    //////////////////////////////////////////////////////////////////
    //
    // Member classes
    //
    //////////////////////////////////////////////////////////////////
	private class SignInSignUpRequestHandler extends TaskHandler<Response<Login>> {
		public SignInSignUpRequestHandler() {
			super( SignInSignUpActivity.this);
		}

		/**
		 * The loading view is dismissed before any result dialog so the two never overlap.
		 */
		@Override public void handleResult( final Response<Login> result, final JCTask<Response<Login>> task) {
			hideLoadingDialog();
			// The cast assumes every task given to this handler is a JCRequest, which is true of
			// the request built in signInSignUpUser.
			final JCRequest<Response<Login>> request = ( JCRequest<Response<Login>>) task;

            // The screen flags are read when the result arrives, not when the request was sent, so
            // the reset branch runs only if the user is still on the reset screen at that moment.
            if( isPasswordResetScreen) {
                handledPasswordResetResponse( result, request);
            }
            else {
                handleSignInSignUpNetworkCallResponse( result, request);
            }
        }

        private void handledPasswordResetResponse( final Response<Login> result, final JCRequest<Response<Login>> request) {
            int popUpDialogTitleId = com.pridarix.companion.R.string.generic_error_string;
            if( result != null) {
                if( result.isError()) {
                    String errorId = null;
                    // Only invalid_email and auth_fail are mapped here. Any other error_detail
                    // leaves errorId null, and displayErrorDialog then shows no dialog.
                    if( result.error.error_detail.equals( "invalid_email")) {
                        errorId = "invalid_email";
                    }
                    else if( result.error.error_detail.equals( "auth_fail")) {
                        errorId = "auth_fail";
                    }

                    displayErrorDialog( errorId, popUpDialogTitleId);
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder( SignInSignUpActivity.this);
                    builder.setTitle( com.pridarix.companion.R.string.password_reset_dialog_title);
                    builder.setMessage( String.format( getResources().getString( com.pridarix.companion.R.string.password_reset_dialog_message)));
                    builder.setCancelable( true);

                    builder.setNeutralButton
                    (
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int id) {
                                // goBackToSignInScreen sets these same flags. The OK button also
                                // leaves the dialog open until the screen change.
                                isSignInScreen = true;
                                isPasswordResetScreen = false;

                                goBackToSignInScreen();
                            }
                        }
                    );

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            else if( !request.isValidResponseCode()) {
                handleInvalidResponseCodeError( popUpDialogTitleId);
            }
        }

        private void handleSignInSignUpNetworkCallResponse( final Response<Login> result, final JCRequest<Response<Login>> request) {
            // Determine the proper title to display on any error dialog which pops up.
            int popUpDialogTitleId = ( isSignInScreen ? com.pridarix.companion.R.string.login_failed : com.pridarix.companion.R.string.sign_up_failed);


            if( result != null) {
                if( result.isError()) {
                    // Need to differentiate which type of error occurred.
                    String errorId = "auth_fail";

                    // An error_detail outside these three keeps the auth_fail default, so a
                    // dialog still appears.
                    if( result.error.error_detail.equals( "invalid_email")) {
                        errorId = "invalid_email";
                    }
                    else if( result.error.error_detail.equals( "invalid_password")) {
                        errorId = "invalid_password";
                    }
                    else if( result.error.error_detail.equals( "auth_fail")) {
                        errorId = "auth_fail";
                    }

                    displayErrorDialog( errorId, popUpDialogTitleId);
                }
                else if( result.data.session_uid != null && result.data.session_uid.length() != 0) {
                    // Grab hold of the global shared preferences.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( SignInSignUpActivity.this);
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putString( "session_uid", result.data.session_uid);
                    // The user's xid is stored alongside the session so later screens can identify
                    // the account.
                    editor.putString( "user_xid", result.data.user.xid);

                    // This is why local a copy of the user's email address is made.
                    if( usersEmailAddressString != null) {
                        editor.putString( "email_address", usersEmailAddressString);
                    }


                    // Want the changes flushed to the file system so use commit() rather than apply().
                    editor.commit();

                    // Set an event for the creation of a new user or sign in a current one.
                    if( isSignInScreen) {
                        SystemEvents signInEvent = SystemEvents.getUserSignInEvent();
                        SystemEvents.builder.insert (CompanionProvider.getDatabase(), signInEvent);
                    }
                    else {
                        SystemEvents signUpEvent = SystemEvents.getUserSignUpEvent();
                        SystemEvents.builder.insert (CompanionProvider.getDatabase(), signUpEvent);
                    }

                    // Send user to the welcome screen and force this activity to die.
                    displayWelcomeScreen();
                    // The welcome screen is started before finishing, so the user never sees a
                    // gap.
                    finish();
                }
                else {
                    displayErrorDialog( "auth_fail", popUpDialogTitleId);
                }
            }
            else if( !request.isValidResponseCode()) {
                handleInvalidResponseCodeError( popUpDialogTitleId);
            }
        }

        private void handleInvalidResponseCodeError( int popUpDialogTitleId) {
            // Let the user know that an issue occurred which prevented the sign in/sign up/password reset from occurring.
            AlertDialog.Builder builder = new AlertDialog.Builder( SignInSignUpActivity.this);
            builder.setTitle( popUpDialogTitleId);
            builder.setMessage( com.pridarix.companion.R.string.no_network_error);
            builder.setCancelable( true);
            builder.setNeutralButton
            (
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
            );

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

}
