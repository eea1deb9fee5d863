package com.pridarix.companion;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.util.Fonts;
import com.pridarix.util.JBLog;

/**
 * About screen, reached by its action from the home screens' help icon and HomeActivity's menu.
 * It reopens the tutorial and signs out. Signing out clears the session and returns
 * COMPANION_SIGNOUT; the home screen then goes to sign-in on resume.
 */
public class AboutActivity extends Activity {
    private final static String TAG = AboutActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        Fonts.setTypeface(findViewById(android.R.id.content), Fonts.tfGothamBook);
    }

    /** android:onClick of about_tutorial */
    public void onTutorialClicked(View v) {
        Intent i = new Intent(TutorialActivity.class.getName());
        // TutorialActivity then finishes without starting the home screen, so back returns here.
        i.putExtra("launched_from_about_screen", true);
        startActivity(i);
    }

    /** android:onClick of about_sign_out */
    public void onSignOutClicked(View v) {
        JBLog.i(TAG, "sign out");
        SystemEvents signOutEvent = SystemEvents.getUserSignOutEvent();
        SystemEvents.builder.insert(CompanionProvider.getDatabase(), signOutEvent);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.remove("session_uid");
        editor.remove("user_xid");
        // commit writes synchronously, so the screen resumed next already sees no session.
        editor.commit();
        setResult(HomeActivity.COMPANION_SIGNOUT);
        finish();
    }
}
