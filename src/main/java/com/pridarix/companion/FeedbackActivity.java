/*
 * Shows a two-tab screen for sending either a problem report or general feedback by e-mail. Both
 * forms live in one inflated layout, and the tab listener only toggles which scroll view is
 * visible. Three spinner listeners record the chosen text, position and a "selected" flag into
 * fields. Those fields, the typed text and the hide-details checkbox are saved in
 * onSaveInstanceState, read back in onRestoreInstanceState and pushed into the views in onResume.
 * A calendar event id, from the launching intent or from the agenda picker via onActivityResult,
 * drives readCalendarDetails, whose results submitReport may add to the mail body.
 */
package com.pridarix.companion;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.pridarix.companion.calendar.AgendaActivity;
import com.pridarix.companion.calendar.AgendaFragment;
import com.pridarix.companion.calendar.PridarixCalendarService;
import com.pridarix.companion.framework.JCActionBarActivity;
import com.pridarix.logging.MyTalkClient;
import com.pridarix.util.Fonts;
import com.pridarix.util.JBLog;

public class FeedbackActivity
extends
JCActionBarActivity implements ActionBar.TabListener{
	private static final String TAG = FeedbackActivity.class.getSimpleName();
	public static final int TYPE_CALENDAR = 1;
	public static final String EXTRA_ISSUE_TYPE = "issueType";
	public static final String EXTRA_EVENT_ID = "eventUrl";
	/**
	 * Request code that onActivityResult matches to recognise the result of the agenda picker
	 * started in pickCalendarEvent.
	 */
	private static final int REQUEST_PICK_EVENT = 1;

	/**
	 * Kept so onTabSelected can tell the tabs apart by identity.
	 */
	private ActionBar.Tab tab1;
    private ActionBar.Tab tab2;
	/**
	 * Inflated once in onCreate; tab switching looks up both scroll views beneath it.
	 */
	private View root;

	private String jbdeviceType = null;
	private String issueType = null;
	private String evtTitle = null;
	private String evtLocation = null;
	private String evtDescription = null;
	private MySpinner spinnerIssue = null;
	private MySpinner spinnerJBDevice = null;
	private MySpinner spinnerJBDevice2 = null;
	private boolean issueSelected = false;
	private boolean jbdeviceSelected = false;
	private boolean jbdeviceSelected2 = false;
	private String jbdeviceType2 = null;
	/**
	 * A value of -1 means nothing chosen; onRestoreInstanceState derives each selected flag from
	 * pos >= 0, so a saved -1 comes back as unselected.
	 */
	private int issueTypePos = -1;
	private int jbdeviceTypePos = -1;
	private int jbdeviceType2Pos = -1;
	/**
	 * A value of -1 means no event; onResume reads calendar details only when this is zero or
	 * more.
	 */
	private long eventId = -1;
	private String moreInformation = null;
	/**
	 * Starts true, so the checkbox is checked on first display and event details are masked unless
	 * the user unchecks it.
	 */
	private boolean hideEventDetails = true;
	private String feedbackText = null;

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// The first tab shows scrollView1 (the report form) and any other tab shows scrollView2;
		// the hidden form stays in the view tree, so its typed values survive switching.
		if (tab == tab1) {
			root.findViewById(R.id.scrollView1).setVisibility(View.VISIBLE);
			root.findViewById(R.id.scrollView2).setVisibility(View.GONE);
		} else {
			root.findViewById(R.id.scrollView2).setVisibility(View.VISIBLE);
			root.findViewById(R.id.scrollView1).setVisibility(View.GONE);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // root must be set before the tabs are added, because adding the first tab selects it and
	    // calls onTabSelected, which dereferences root.
	    root = LayoutInflater.from(this).inflate(R.layout.feedback, null, false);
	    setContentView(root);
	    Fonts.setTypeface(root, Fonts.tfGothamBook);
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	    actionBar.setTitle(getResources().getString(R.string.title_send_feedback));
	    actionBar.setDisplayHomeAsUpEnabled(true);

	    tab1 = actionBar.newTab().setText(getResources().getString(R.string.report_problem));
	    tab2 = actionBar.newTab().setText(getResources().getString(R.string.submit_feedback));

	    tab1.setTabListener(this);
	    tab2.setTabListener(this);
	    actionBar.addTab(tab1);
	    actionBar.addTab(tab2);

	    // Each spinner is given an adapter over a string-array resource plus a listener that
	    // copies the choice into this activity's fields.
	    spinnerIssue = (MySpinner) findViewById(R.id.issue_type);
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.issuetypes_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
	    spinnerIssue.setAdapter(adapter);
	    spinnerIssue.setOnItemSelectedListener(new IssueTypeOnItemSelectedListener());

	    // Spinner for Pridarix Device selection Report a problem
	    spinnerJBDevice = (MySpinner) findViewById(R.id.jbdevice_type);
	    ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.jbdevices_array, android.R.layout.simple_spinner_item);
	    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerJBDevice.setAdapter(adapter2);
	    spinnerJBDevice.setOnItemSelectedListener(new JBDeviceOnItemSelectedListener());

	    // Spinner for Pridarix Device selection Submit feedback
	    spinnerJBDevice2 = (MySpinner) findViewById(R.id.feedback_jbdevice_type);
	    ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this, R.array.jbdevices_array, android.R.layout.simple_spinner_item);
	    adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinnerJBDevice2.setAdapter(adapter3);
	    spinnerJBDevice2.setOnItemSelectedListener(new JBDevice2OnItemSelectedListener());

	    // This local shadows the String field of the same name. A launch with TYPE_CALENDAR
	    // preselects issue position 1 and takes the event id; onResume applies both.
	    int issueType = getIntent().getIntExtra(EXTRA_ISSUE_TYPE, -1);
	    if (issueType == TYPE_CALENDAR) {
	    	issueSelected = true;
	    	issueTypePos = 1;
	    	eventId = getIntent().getLongExtra(EXTRA_EVENT_ID, -1);
	    }

	    // Applies the font again from the window's root view, reaching views outside the inflated
	    // layout as well.
	    Fonts.setTypeface(findViewById(android.R.id.content).getRootView(), Fonts.tfGothamBook);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = false;
        switch (item.getItemId()) {
            // The Up button simply closes this activity.
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
	}

	@Override
	public void onResume() {
	    JBLog.d(TAG, "onResume()");
	    super.onResume();

	    // onResume runs after onRestoreInstanceState and after onCreate, so the flags set there or
	    // by the launch intent are applied to the views here.
	    if (issueSelected) {
	    	spinnerIssue.setSelection(issueTypePos);
	    	// Event title, location and description are not saved in the bundle, so they are
	    	// reloaded from the provider on every resume.
	    	if (eventId >= 0) {
	    		readCalendarDetails(eventId);
	    		Button btnEvent = (Button) findViewById(R.id.pick_calendar);
    			if (evtTitle != null)
    				btnEvent.setText(evtTitle);
	    	}
	    }
	    if (jbdeviceSelected) {
	    	spinnerJBDevice.setSelection(jbdeviceTypePos);
	    }
	    if (moreInformation != null) {
	    	EditText et = (EditText) findViewById(R.id.problem_more_info);
	    	et.setText(moreInformation);
	    }

	    // Set on every resume from the field, so a saved state or the default true is reapplied.
	    CheckBox checkBoxHide = (CheckBox) findViewById(R.id.hide_details);
	    checkBoxHide.setChecked(hideEventDetails);
	    if (jbdeviceSelected2) {
	    	spinnerJBDevice2.setSelection(jbdeviceType2Pos);
	    }
	    if (feedbackText != null) {
	    	EditText et = (EditText) findViewById(R.id.feedback_more_info);
	    	et.setText(feedbackText);
	    }
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    JBLog.d(TAG, "onRestoreInstanceState()");
	    super.onRestoreInstanceState(savedInstanceState);

	    // Each key was written by onSaveInstanceState; for example, a saved issueTypePos of -1
	    // restores issueSelected as false.
	    issueTypePos = savedInstanceState.getInt("issueTypePos");
	    issueSelected = (issueTypePos >= 0);
	    jbdeviceTypePos = savedInstanceState.getInt("jbdeviceTypePos");
	    jbdeviceSelected = (jbdeviceTypePos >= 0);
	    jbdeviceType2Pos = savedInstanceState.getInt("jbdeviceType2Pos");
	    jbdeviceSelected2 = (jbdeviceType2Pos >= 0);
	    eventId = savedInstanceState.getLong("eventId");
	    // could be null
	    moreInformation = savedInstanceState.getString("moreInfo");
	    feedbackText = savedInstanceState.getString("feedbackText");
	    hideEventDetails = savedInstanceState.getBoolean("hideEventDetails");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    JBLog.d(TAG, "onSaveInstanceState()");
	    outState.putInt("issueTypePos", issueTypePos);
	    outState.putInt("jbdeviceTypePos", jbdeviceTypePos);
	    outState.putInt("jbdeviceType2Pos", jbdeviceType2Pos);
	    outState.putLong("eventId", eventId);
	    // The text fields are copied into fields here as well, so onResume can repopulate them
	    // after the activity is recreated.
	    moreInformation = ((EditText) findViewById(R.id.problem_more_info)).getText().toString();
	    feedbackText = ((EditText) findViewById(R.id.feedback_more_info)).getText().toString();
	    if (moreInformation != null) {
	    	outState.putString("moreInfo", moreInformation);
	    }
	    if (feedbackText != null) {
	    	outState.putString("feedbackText", feedbackText);
	    }
	    // The checkbox is read into the field, so its current state is saved and onResume
	    // reapplies it.
	    hideEventDetails = ((CheckBox) findViewById(R.id.hide_details)).isChecked();
	    outState.putBoolean("hideEventDetails", hideEventDetails);

	    super.onSaveInstanceState(outState);
	}

	/**
	 * Records the issue choice and shows the calendar-event section only for position 1, the same
	 * position submitReport treats as a calendar issue.
	 */
	public class IssueTypeOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			View v = findViewById(R.id.calendar_event_issue);
			if (pos == 1) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}

			// Stores the position as well as the text because the position is what gets saved and
			// later passed to setSelection.
			issueType = parent.getItemAtPosition(pos).toString();
			issueTypePos = pos;
			issueSelected = true;
		}
	
		@Override
		public void onNothingSelected(AdapterView parent) {
		}
	}

	/**
	 * Records the device choice on the report tab; submitReport refuses to send until
	 * jbdeviceSelected is true.
	 */
	public class JBDeviceOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			jbdeviceType = parent.getItemAtPosition(pos).toString();
			jbdeviceTypePos = pos;
			jbdeviceSelected = true;
		}
	
		@Override
		public void onNothingSelected(AdapterView parent) {
		}
	}

	/**
	 * Records the device choice on the feedback tab independently of the report tab's spinner.
	 */
	public class JBDevice2OnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			jbdeviceType2 = parent.getItemAtPosition(pos).toString();
			jbdeviceType2Pos = pos;
			jbdeviceSelected2 = true;
		}
	
		@Override
		public void onNothingSelected(AdapterView parent) {
		}
	}

	/**
	 * Queries a single event row by id and copies its title, description and location into fields.
	 * Column indices 1 to 3 follow the order of PROJECTION. For id 42 the URI is the service's
	 * content URI followed by "/events/42".
	 */
	private void readCalendarDetails(long id) {
		final String[] PROJECTION = {
			"_id",          // 0
			"title",        // 1
			"description",  // 2
			"eventLocation" // 3
		};

		Uri uri = ContentUris.withAppendedId(
				Uri.parse(PridarixCalendarService.getContentUri() + "/events"), id);

		ContentResolver contentResolver = getContentResolver();
		Cursor cursor = contentResolver.query(uri, PROJECTION, null, null, null);
		// With no matching row the three event fields keep whatever values they held before.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			evtTitle = cursor.getString(1);
			evtDescription = cursor.getString(2);
			evtLocation = cursor.getString(3);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	// Validate the fields and send a problem report by e-mail
	public void submitReport(View v) {
		// Validation stops at the first missing choice, issue type before device type, showing one
		// toast.
		if (!issueSelected) {
			Toast.makeText(this, getResources().getString(R.string.type_of_issue), Toast.LENGTH_SHORT).show();
		} else if (!jbdeviceSelected) {
			Toast.makeText(this, getResources().getString(R.string.type_of_device), Toast.LENGTH_SHORT).show();
		} else {
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			 String[] emailList = {"feedback@companion.example"};
			 emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailList);
			 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Problem with Pridarix App");
			 // Each body line is a localized label, a space and the spinner's current item text.
			 String body = getString(R.string.issue_type) + " " + spinnerIssue.getSelectedItem().toString() + "\n";
			 body += getString(R.string.jbdevice_type) + " " + spinnerJBDevice.getSelectedItem().toString() + "\n";
			 body += buildUserInfo();
			 // Event details are added only when position 1 is selected at send time, regardless
			 // of the stored flags.
			 if (spinnerIssue.getSelectedItemPosition() == 1) {
				 body += buildCalendarDetails();
			 }
			 EditText et = (EditText) findViewById(R.id.problem_more_info);
			 String moreInfo = et.getText().toString();
			 if (moreInfo != null) {
				 body += getString(R.string.problem_more_info) + "\n";
				 body += moreInfo;
			 }
			 emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

		     emailIntent.setType("plain/text");
		     // ActivityNotFoundException is raised when no installed app handles ACTION_SEND; the
		     // user is then told there is no mail client.
		     try {
		    	 startActivity(emailIntent);
		     } catch (ActivityNotFoundException e) {
		    	 e.printStackTrace();
		    	 Toast.makeText(this, getString(R.string.no_email_client), Toast.LENGTH_SHORT).show();
		     }
		}
	}

	/**
	 * Builds three lines: the app's version name from MyTalkClient, Build.PRODUCT and the carrier
	 * name from TelephonyManager.
	 */
	private String buildUserInfo() {
		MyTalkClient mtc = MyTalkClient.getInstance(getApplicationContext());
		String s = "Companion version: " + mtc.versionName + "\n";
		s += "Device product: " + Build.PRODUCT + "\n";
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		s += "Carrier network: " + manager.getNetworkOperatorName() + "\n";
		return s;
	}

	/**
	 * Masks text in three stages: each digit becomes "1", the listed lowercase phrases are
	 * rewritten, then each remaining ASCII letter becomes "*". "Room 12B" becomes "**** 11*".
	 * Because the phrase rewrites run before the letter step, "pin: 42" becomes "^^: 11".
	 */
	private String obfuscate(String s) {		
		s = s.replaceAll("[0-9]", "1");
		s = s.replaceAll("code", "#~!@");
		s = s.replaceAll("conference id", "##!!%%");
		s = s.replaceAll("pin:", "^^:");
		s = s.replaceAll("meeting number", "##&&%%$$");
		s = s.replaceAll("[[a-z][A-Z]]", "*");
		return s;
	}

	/**
	 * Reads the checkbox at send time, so the current tick decides masking, not the saved
	 * hideEventDetails field.
	 */
	private String buildCalendarDetails() {
		CheckBox checkBoxHide = (CheckBox) findViewById(R.id.hide_details);
		boolean hide = checkBoxHide.isChecked();

		// The header is always added; each field appears only when it is non-null, so an unloaded
		// event yields just the header.
		String s = "Calendar Event Information:\n";
		if (evtTitle != null) {
			s += "Title: " + (hide ? obfuscate(evtTitle) : evtTitle) + "\n";
		}
		if (evtLocation != null) {
			s += "Location: " + (hide ? obfuscate(evtLocation) : evtLocation) + "\n";
		}
		if (evtDescription != null) {
			s += "Description:\n" + (hide ? obfuscate(evtDescription) : evtDescription) + "\n";
		}
		return s;
	}

	// Send generic feedback
	public void submitFeedback(View v) {
		EditText et = (EditText) findViewById(R.id.feedback_more_info);
		String moreInfo = et.getText().toString();
		if (moreInfo == null || moreInfo.length() == 0) {
			Toast.makeText(this, getResources().getString(R.string.enter_feedback), Toast.LENGTH_SHORT).show();
			return;
		}

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		 String[] emailList = {"feedback@companion.example"};
		 emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailList);
		 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback on Pridarix App");
		 // The feedback tab does not require a device choice; a null selection gives an empty
		 // value after the label.
		 Object jbDevice = spinnerJBDevice2.getSelectedItem();
		 String body = getString(R.string.jbdevice_type) + " " + (jbDevice == null ? "" : jbDevice.toString()) + "\n";
		 body += buildUserInfo();		 
		 body += getString(R.string.feedback_more_info) + "\n";
		 body += moreInfo;
		 emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

	     emailIntent.setType("plain/text");
	     try {
	    	 startActivity(emailIntent);
	     } catch (ActivityNotFoundException e) {
	    	 e.printStackTrace();
	    	 Toast.makeText(this, getString(R.string.no_email_client), Toast.LENGTH_SHORT).show();
	     }
	}

	// Invoke the Activity to show the Calendar
	public void pickCalendarEvent(View v) {
		// Starts the agenda through an intent whose action is AgendaActivity's class name. The
		// launchCMD extra asks AgendaFragment to act as an event picker, whose result returns
		// under REQUEST_PICK_EVENT.
		Intent i = new Intent(AgendaActivity.class.getName());
		i.putExtra("launchCMD", AgendaFragment.CMD_PICK_EVENT);
		startActivityForResult(i, REQUEST_PICK_EVENT);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or unrelated results are ignored, leaving any earlier eventId in place.
		if (requestCode == REQUEST_PICK_EVENT && resultCode == RESULT_OK) {
			if (data.hasExtra("eventId")) {
				// onResume runs after this callback and reloads the same event id, so the button
				// text is set twice with the same title.
				eventId = data.getLongExtra("eventId", -1);
				readCalendarDetails(eventId);
	    		Button btnEvent = (Button) findViewById(R.id.pick_calendar);
	    		if (evtTitle != null)
	    			btnEvent.setText(evtTitle);
			}
	    }
	}
}
