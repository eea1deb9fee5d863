/*
 * Shows the agenda screen: sets up an action bar with an up button and the agenda title, then
 * places a new AgendaFragment into the frame layout.
 */
package com.pridarix.companion.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.pridarix.companion.R;
import com.pridarix.companion.framework.JCActionBarActivity;

public class AgendaActivity extends JCActionBarActivity {

	@SuppressWarnings("unused")
	private static final String TAG = AgendaActivity.class.getSimpleName();
	
	public static final String EXTRA_CMD = "launchCMD";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar b = getSupportActionBar();
		b.setHomeButtonEnabled(true);
		b.setDisplayHomeAsUpEnabled(true);
		b.setTitle(getResources().getString(R.string.agenda));
		
		setContentView(R.layout.frame);
				
		Fragment agendaFragment = new AgendaFragment();
		// Passes the launching intent's extras as fragment arguments; the fragment itself reads
		// the launch command from the activity's intent, not from these arguments.
		agendaFragment.setArguments(getIntent().getExtras());
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.frame, agendaFragment);
        t.commit();
	}
}
