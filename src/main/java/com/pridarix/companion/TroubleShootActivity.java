package com.pridarix.companion;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pridarix.util.Fonts;

/**
 * Connection help, reached by its action from SetupActivity's question mark. Back or OK returns to
 * setup.
 */
public class TroubleShootActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.troubleshoot);
        Fonts.setTypeface(findViewById(android.R.id.content), Fonts.tfGothamBook);
    }

    /** android:onClick of troubleshoot_ok */
    public void onOkClicked(View v) {
        finish();
    }
}
