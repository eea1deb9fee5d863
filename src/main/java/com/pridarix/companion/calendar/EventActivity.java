/*
 * Shows one calendar instance's details and lets the user choose the dial-in number and passcode
 * for it, or switch to a companion dialer. The instance is loaded by id from the calendar
 * service's instances query for the next fourteen days. Choices are written back through
 * Instance.setDescription as one "Pridarix Companion:" tag line built by updateDescription. Both
 * spinners use NumberChangeSpinner, which adds two rows after the numbers: a "no selection" row
 * and an add-number button. Both extra rows map to null items, and the other methods read null as
 * "none". When launched with EXTRA_CMD set to CMD_PICK_EVENT, the screen shows a pick control
 * instead of the actions, and pickEvent returns the event id as the activity result.
 */
package com.pridarix.companion.calendar;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pridarix.awv2.AudioWidget;
import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.FeedbackActivity;
import com.pridarix.companion.R;
import com.pridarix.companion.calendar.Instance.DialinNumberItem;
import com.pridarix.companion.calendar.Instance.NumberType;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.util.Fonts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventActivity extends ActionBarActivity implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener
{
	static final String TAG = EventActivity.class.getSimpleName();

   public static final String EXTRA_CMD = "launchCMD";  // Extra that provides explicit command to launch this activity
   public static final String EXTRA_RESULT_EVENTID = "eventId";  // Extra in completion Intent that holds event id to add
   public static final int CMD_PICK_EVENT = 1; // Explicit command for picking events

	private Instance		mInstance = null;
	private Spinner		dialinSpinner = null;
	private Spinner		passcodeSpinner = null;
	private Spinner		conferenceTypeSpinner = null;
	/**
	 * The first two onItemSelected callbacks only increment this counter and change nothing. Only
	 * later callbacks enforce the passcode rule and rewrite the description.
	 */
	private int				spinnerUpdates = 0;
	/**
	 * Stays -1 when no instance loads. The feedback report and pickEvent then send -1.
	 */
	private long				mEventId = -1;
	private int launchCmd = 0;	  // Explicit command holder - defaults to 0

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get command from calling intent - default is None (-1)
      launchCmd = getIntent().getIntExtra(EXTRA_CMD, -1);

      // If explicit pick command - set action bar title to "Event Details"
      if (launchCmd == CMD_PICK_EVENT) {
         ActionBar actionbar = getSupportActionBar();
         actionbar.setHomeButtonEnabled(true);
         actionbar.setDisplayHomeAsUpEnabled(true);
         actionbar.setTitle(getResources().getString(R.string.event_details));
      } else {
			// requestFeature must run before setContentView below, or Android throws. The overlay
			// lets content show through the transparent bar set further down; older versions get a
			// light grey bar instead.
			if (Build.VERSION.SDK_INT > 10) {
				getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			}
			ActionBar actionbar = getSupportActionBar();
			View actionBarView = LayoutInflater.from(this).inflate(R.layout.event_actionbar, null);
			actionbar.setCustomView(actionBarView);
			actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			if (Build.VERSION.SDK_INT > 10) {
				actionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
			} else {
				actionbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.light_grey)));
			}
			TextView tvTitle = (TextView)actionBarView.findViewById(R.id.tvTitle);
			tvTitle.setText(R.string.event_details);
			actionBarView.findViewById(R.id.ivActionX).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWithAnimation();
				}
			});
		}

		setContentView(R.layout.event);
		Intent intent = getIntent();
		Uri mUri = intent.getData(); // Passes base instance URL to read from

		if (mUri != null) {
         ContentResolver cr = getContentResolver();
			// The instance id is the trailing numeric segment of the data URI.
			long id = ContentUris.parseId(mUri);
			// Builds .../instances/when/<now>/<now + 14 days>. The window is 14 × 86,400,000 =
			// 1,209,600,000 ms wide. An id outside this window yields no row, so mInstance stays
			// null and the detail views stay unfilled.
			Uri.Builder builder = Uri.parse(PridarixCalendarService.getContentUri() + "/instances/when").buildUpon();
			long now = (new Date()).getTime();
			ContentUris.appendId(builder, now);
			ContentUris.appendId(builder, now + DateUtils.DAY_IN_MILLIS * 14);
			Cursor cursor = cr.query(builder.build(), Instance.getProjection(), "Instances._id=" + id, null, null);
			// Only the first matching row is used.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				mInstance = new Instance(this, cursor);
				mEventId = mInstance.getEventId();  // Get active event id into state location

				TextView tv = (TextView) findViewById(R.id.title);
				tv.setText(mInstance.title);

				View colorBar = findViewById(R.id.vCalColor);
				colorBar.setBackgroundColor(mInstance.color);

				// A null or empty location leaves the layout's own text in place.
				if (!(mInstance.location == null || mInstance.location.isEmpty())) {
					tv = (TextView) findViewById(R.id.tvLocation);
					tv.setText(mInstance.location);
				}

				tv = (TextView) findViewById(R.id.when);
				tv.setText(mInstance.getEventRange(this));

				dialinSpinner = (Spinner) findViewById(R.id.dialin);
				NumberChangeSpinner dialinAdapter = new NumberChangeSpinner(getResources().getString(R.string.event_details_no_dial_in),
																getResources().getString(R.string.event_details_new_dial_in),
																getResources().getString(R.string.event_details_add_new_dial_in), dialinSpinner);
				ArrayList<DialinNumberItem> dialins = mInstance.scanForDialIns();
				if (dialins != null) {
					for (int i=0; i < dialins.size(); i++) {
						dialinAdapter.addNumber(dialins.get(i));
					}
				}
				dialinSpinner.setAdapter(dialinAdapter);
				dialinSpinner.setOnItemSelectedListener(this);

				passcodeSpinner = (Spinner) findViewById(R.id.passcode);
				dialinAdapter = new NumberChangeSpinner(getResources().getString(R.string.event_details_no_passcode),
																getResources().getString(R.string.event_details_new_passcode),
																getResources().getString(R.string.event_details_add_new_passcode), passcodeSpinner);
				ArrayList<DialinNumberItem> passcodes = mInstance.scanForPasscodes();
				if (passcodes != null) {
					for (int i=0; i < passcodes.size(); i++) {
						dialinAdapter.addNumber(passcodes.get(i));
					}
				}
				passcodeSpinner.setAdapter(dialinAdapter);


				// getCount() - 2 is the "no selection" row. For example, three numbers give a
				// count of 5, and index 3 is that row. The passcode is disabled because
				// updateDescription writes a passcode only when a dial-in is selected.
				if (mInstance.preferredDialinEmpty()) {
					dialinSpinner.setSelection(dialinSpinner.getCount()-2);
					passcodeSpinner.setEnabled(false);
				}
				if (mInstance.preferredPasscodeEmpty()) {
					passcodeSpinner.setSelection(passcodeSpinner.getCount()-2);
				}
				// This listener is attached after the passcode selection is set, while the dial-in
				// listener was attached before its own setSelection.
				passcodeSpinner.setOnItemSelectedListener(this);

				TextView jbcStr = (TextView)findViewById(R.id.jbc);
				CheckBox jbc = (CheckBox)findViewById(R.id.jbcCheck);
				LinearLayout jbcLayout = (LinearLayout)findViewById(R.id.jbcLayout);
				// The checkbox starts checked when a non-custom companion dialer exists, or when
				// the instance is flagged to use one. In that state both spinners are greyed out.
				if ((mInstance.hasJBCDialer() && !mInstance.hasCustomJbcDialer()) || mInstance.useJbcDialer()) {
					jbc.setChecked(true);
					jbcLayout.setVisibility(View.VISIBLE);
					jbcStr.setText(mInstance.jbcDialer());
					enableDisableSpinner(passcodeSpinner, false);
					enableDisableSpinner(dialinSpinner, false);
				} else {
					jbc.setChecked(false);
					jbcLayout.setVisibility(View.GONE);
				}
				// The listener is attached only after setChecked, so the initial state does not
				// call onCheckedChanged and rewrite the description.
				jbc.setOnCheckedChangeListener(this);

				ImageView v = (ImageView)findViewById(R.id.previewAudio);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v)
					{
						testNow(v);
					}
				});
			}
			// The cursor is closed whether or not it returned rows.
			if (cursor != null) {
				cursor.close();
			}
		}

		View callDeets = findViewById(R.id.callDeets);
		// Pick mode swaps the action buttons for the pick control. Otherwise the actions are
		// hidden when nothing loaded or the instance has no dial-in.
		if (launchCmd == CMD_PICK_EVENT) {
         View eventActions = findViewById(R.id.event_actions);
         eventActions.setVisibility(View.GONE);
         View eventPick = findViewById(R.id.event_pick_event);
         eventPick.setVisibility(View.VISIBLE);
         // Selecting details for export - make not clickable
         callDeets.setClickable(false);
		} else if (mInstance == null || !mInstance.hasDialIn()) {
         View eventActions = findViewById(R.id.event_actions);
         eventActions.setVisibility(View.GONE);
		}
      // Applies the font to the whole view tree, including the custom action bar contents.
      Fonts.setTypeface(findViewById(android.R.id.content).getRootView(), Fonts.tfGothamBook);

	}


	@Override
	public void onResume()
	{
		super.onResume();

		// Write an event
		SystemEvents se = SystemEvents.getPageViewEvent(TAG);
		// A page-view event is logged on every resume, not only on first creation.
		SystemEvents.builder.insert(CompanionProvider.getDatabase(), se);
	}

	/**
	 * Shared by the close icon, Back and Up. overridePendingTransition must follow finish() to
	 * affect the exit animation.
	 */
	private void finishWithAnimation() {
		finish();
		if (launchCmd != CMD_PICK_EVENT) {
			overridePendingTransition(R.anim.dummy, R.anim.push_down);	// Use push down animation if not explicit pick-event activation
		}
	}


	@Override
	public void onBackPressed()
	{
		finishWithAnimation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.calendar_report, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
					finishWithAnimation();
				break;
			case R.id.calendar_report: {
				// The feedback screen is started by an action string equal to its class name, with
				// the event id (a long) in "eventUrl".
				Intent launchIntent = new Intent(FeedbackActivity.class.getName());
				launchIntent.putExtra("issueType", FeedbackActivity.TYPE_CALENDAR);
				launchIntent.putExtra("eventUrl", mEventId);
				startActivity(launchIntent);
			}   break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

   /**
    * Invoked by the pick control in pick mode. The result carries mEventId, which is -1 if no
    * instance loaded.
    */
   public void pickEvent(View v) {
      Intent intent = new Intent();
      intent.putExtra(EXTRA_RESULT_EVENTID, mEventId);
      setResult(RESULT_OK, intent);
      finishWithAnimation();
   }

	/**
	 * Playback runs on a new thread each tap, off the UI thread. It sets preview mode on the
	 * shared mInstance before creating the widget.
	 */
	public void testNow(View v)
	{
		if (mInstance != null) {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run()
				{
					mInstance.setPreviewMode(true);
					AudioWidget myWidget = mInstance.createWidget();
					myWidget.play();
				}
			});
			t.start();
		}
	}

	/**
	 * Edits the companion dialer. "Use default" clears the stored dialer and shows defaultJbc().
	 * "Save" stores the edited text as typed, even if empty, and logs a change event. Both buttons
	 * rewrite the description, so the tag line's jbc value follows the new dialer.
	 */
	public void editJBCDialog(View v)
	{
		 LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		 View dialerView = li.inflate(R.layout.jbceditdialog, (ViewGroup)findViewById(R.id.root_layout));
		 final TextView jbcText = (TextView)findViewById(R.id.jbc);
		 final TextView jbcEdit = (TextView)dialerView.findViewById(R.id.jbcEditText);
		 jbcEdit.setText(jbcText.getText());
		 final AlertDialog dialog;
	    AlertDialog.Builder adb = new AlertDialog.Builder(this);
	    adb.setView(dialerView);
	    adb.setTitle(getResources().getString(R.string.edit_companion_dialer));
	    adb.setPositiveButton(R.string.use_default,new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	 mInstance.setJbcDialer(null);
	        	 jbcText.setText(mInstance.defaultJbc());
				 mInstance.setDescription(updateDescription());
	        }
	    });
	    	  adb.setNegativeButton(R.string.save, new DialogInterface.OnClickListener() {

			@Override
	        public void onClick(DialogInterface dialog, int which) {
				String newNumber = jbcEdit.getText().toString();
				mInstance.setJbcDialer(newNumber);
				jbcText.setText(newNumber);
				mInstance.setDescription(updateDescription());

				// Write an event
				SystemEvents se = SystemEvents.getEventDetailsChangeEvent("edit_pridarix_dialer");
				SystemEvents.builder.insert(CompanionProvider.getDatabase(), se);
	        }});
	    dialog = adb.create();
	    dialog.show();

	}
	/**
	 * Places a call with the instance's tel URL. Nothing happens when no instance loaded or
	 * telUrl() returns null. The call event is logged before the call starts.
	 */
	public void callNow(View v)
	{
		if (mInstance != null) {
			String url = mInstance.telUrl();
			if (url != null) {
				// Write an event
				SystemEvents se = SystemEvents.getEventDetailsChangeEvent("call_number");
				SystemEvents.builder.insert(CompanionProvider.getDatabase(), se);

				Intent callIntent = new Intent(Intent.ACTION_CALL);
				Uri numberUri = Uri.parse(url);
				callIntent.setData(numberUri);
				startActivity(callIntent);
			}
		}

	}

	/**
	 * Opens the event in a calendar viewer at events/<event_id>, with begin and end times as
	 * extras. It reads mInstance directly, so it needs a loaded instance.
	 */
	public void goCal(View v)
	{
      Intent callIntent = new Intent(Intent.ACTION_VIEW);
      callIntent.putExtra("beginTime", mInstance.begin);
      callIntent.putExtra("endTime", mInstance.end);

      Uri url = ContentUris.withAppendedId(Uri.parse(PridarixCalendarService.getContentUri() + "/events"), mInstance.event_id);
      callIntent.setData(url);

      startActivity(callIntent);

	}

   /**
    * Shared by both spinners. After the first two callbacks, a null dial-in (the "no selection" or
    * button row) forces the passcode to its own "no selection" row and disables it. For example,
    * with one passcode its count is 3, so index 1 is chosen.
    */
   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      if (spinnerUpdates < 2) {
         spinnerUpdates++;
      } else {
         // Ensure that an empty dialin number enforces use of the NONE PIN and user cannot change it
         DialinNumberItem did = (DialinNumberItem) dialinSpinner.getSelectedItem();
         if (did == null) {
            SpinnerAdapter sa = passcodeSpinner.getAdapter();
            passcodeSpinner.setSelection(sa.getCount() - 2);
            enableDisableSpinner(passcodeSpinner, false);
         } else {
            enableDisableSpinner(passcodeSpinner, true);
         }
         updateEvent();
      }
   }

   /**
    * An empty selection still rewrites the description.
    */
   @Override
   public void onNothingSelected(AdapterView<?> parent) {
      updateEvent();
   }
   
   /**
    * Rewrites the description from the current spinner choices. It re-enables the passcode when a
    * dial-in is present; it never disables it, because onItemSelected does that.
    */
   private void updateEvent()
   {
	   mInstance.setDescription(updateDescription());
	   
	// if the dialin is empty, that will enforce use of the NONE PIN and user cannot change it
	   DialinNumberItem did = (DialinNumberItem) dialinSpinner.getSelectedItem();
	   if (did != null) {
	    enableDisableSpinner(passcodeSpinner, true);
	   }
	   
   }

   /**
    * Rebuilds the description with a single tag line. For example, dial "5551234", pass "999" and
    * no companion dialer give "Pridarix Companion:tel=5551234&pass=999\n". The passcode is written
    * only when a dialin is selected.
    */
   private String updateDescription() {
      DialinNumberItem dial = (DialinNumberItem) dialinSpinner.getSelectedItem();
      DialinNumberItem pass = (DialinNumberItem) passcodeSpinner.getSelectedItem();
      String dialtone = "";
      String passcode = "";
		// When a companion dialer is set, the line gains its number and a flag. For example, jbc
		// "5550000" in use gives "Pridarix
		// Companion:tel=5551234&pass=999&jbc=5550000&usejbc=true\n".
		String jbcTag = mInstance.jbcDialer();
      if (dial != null) {
         dialtone = dial.text();
         if (pass != null) {
            passcode = pass.text();
         }
      }
      String newTags = "Pridarix Companion:" + "tel=" + dialtone + "&pass=" + passcode;
		if (jbcTag != null) {
			newTags += "&jbc=" + jbcTag;
			if (mInstance.useJbcDialer()) {
				newTags += "&usejbc=true";
			} else {
				newTags += "&usejbc=false";
			}
		}
		newTags += "\n";
      String desc = mInstance.description();
      if (desc == null) {
         desc = "";
      }
      // Break the description into lines to process it
      String[] newLines = desc.split("\\r?\\n");
      // The match is anchored at the start of the line, so a tag line with leading spaces is kept
      // as ordinary text.
      final String patternStr = "^Pridarix Companion:";
      Pattern pat = Pattern.compile(patternStr);
      // Loop through all lines, throwing out all JB lines but inserting the newTag at the first point where a JB tag was
      // If it turns out there was no JB tag, append the new tags to end of description
      desc = "";
      boolean jaFound = false;
      for (String line : newLines) {
         Matcher m = pat.matcher(line);
         boolean found = m.find();
         if (found) {
            // Insert the new JB tag
            if (!jaFound) {
               desc += newTags;
            }
            jaFound = true;
         } else {
            desc += line + "\n";
         }
      }
      // Without an existing tag, a blank line separates the tags from the text. "Agenda" becomes
      // "Agenda\n\nPridarix Companion:...\n". An empty description splits into one empty line, so
      // the result starts with "\n\n".
      if (!jaFound) {
         // Need to append the new tags
         desc += "\n" + newTags;
      }
      return desc;
   }

   /**
    * Checking the box shows the dialer row and greys out both spinners. If the instance has no
    * companion dialer, the default is stored and shown. Unchecking re-enables the dial-in, and the
    * passcode only when a dial-in is selected. The stored dialer is kept, so the tag line still
    * carries jbc with usejbc=false when jbcDialer() is non-null.
    */
   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      LinearLayout ll = (LinearLayout)findViewById(R.id.jbcLayout);
      if (isChecked) {
         // Disable the dial in spinner and show the JBC view
         ll.setVisibility(View.VISIBLE);
	      enableDisableSpinner(dialinSpinner, false);
	      enableDisableSpinner(passcodeSpinner, false);
         TextView jbcText = (TextView)findViewById(R.id.jbc);
			if (mInstance.hasJBCDialer()) {
	         jbcText.setText(mInstance.jbcDialer());
			} else {
				jbcText.setText(mInstance.defaultJbc());
				mInstance.setJbcDialer(mInstance.defaultJbc());
			}
      } else {
         ll.setVisibility(View.GONE);
         // Enable the dial in spinner and hide the JBC view
	      enableDisableSpinner(dialinSpinner,true);
	      if (dialinSpinner.getSelectedItem() != null) {
	       enableDisableSpinner(passcodeSpinner, true);
         }
      }
      // The flag is set before updateDescription so the usejbc value written matches the checkbox.
      mInstance.setUseJbcDialer(isChecked);
      mInstance.setDescription(updateDescription());
   }
   
   /**
    * Disabling the Spinner does not grey the view it shows, so that view is updated separately.
    * getSelectedView() is null until the spinner has been laid out.
    */
   private void enableDisableSpinner(Spinner s, Boolean enable) {
	   s.setEnabled(enable);
	      TextView tv = (TextView)s.getSelectedView();
	      if (tv != null) { // Spinner may not be populated yet
	       tv.setEnabled(enable);
	      }
   }

	/**
	 * Positions 0..n-1 are the numbers, n is the "no selection" row, and n+1 is the add-number
	 * button. The spinner field lets the dialog move the selection and mirror the enabled state.
	 */
	private class NumberChangeSpinner extends BaseAdapter implements SpinnerAdapter
	{
		private List<DialinNumberItem> numberList = new ArrayList<Instance.DialinNumberItem>();
		/**
		 * The constructor overwrites these three defaults with the labels passed in.
		 */
		private String noSelection = getResources().getString(R.string.event_details_no_selection);
		private String dialogLabel = getResources().getString(R.string.event_details_new_number);
		private String buttonLabel = getResources().getString(R.string.event_details_add_new_number);
      private Spinner spinner;

      public NumberChangeSpinner(String noSelection, String dialogLabel, String buttonLabel, Spinner spinner) {
			this.noSelection = noSelection;
			this.dialogLabel = dialogLabel;
			this.buttonLabel = buttonLabel;
         this.spinner = spinner;
      }

		public void addNumber(DialinNumberItem number)
		{
			numberList.add(number);
		}

		/**
		 * Inflates a new view on each call; convertView is never reused.
		 */
		private View getCheckedTextView(String text)
		{
			CheckedTextView tv = (CheckedTextView) View.inflate(EventActivity.this, android.R.layout.simple_spinner_dropdown_item, null);
			tv.setText(text);
			tv.setTextSize(12);
			Fonts.setTypeface(tv, Fonts.tfGothamBook);
			return tv;
		}

		private View getButtonView()
		{
			Button button = new Button(EventActivity.this);
			button.setText(buttonLabel);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Input is limited to 16 characters with a phone keypad.
					InputFilter lengthFilter = new InputFilter.LengthFilter(16);
					InputFilter[] myFilter = {lengthFilter};
					final EditText customType = new EditText(EventActivity.this);
					customType.setInputType(InputType.TYPE_CLASS_PHONE);
					customType.setSingleLine();
					customType.setFilters(myFilter);
					customType.requestFocus();
					AlertDialog.Builder adb = new AlertDialog.Builder(EventActivity.this);
					adb.setTitle(dialogLabel);
					adb.setView(customType);
					adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							String newNumber = customType.getText().toString().trim();
							// Blank or whitespace-only input adds nothing and leaves the selection
							// unchanged.
							if (newNumber.length() != 0) {
                        // Hide the soft keyboard because otherwise the new addition to list might be hidden until you dismiss.
                        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(customType.getWindowToken(), 0);
                        // The new number goes in at index n as PREFERRED, which pushes the two
                        // extra rows down by one. The new number is therefore at after - 1.
                        addNumber(mInstance.new DialinNumberItem(newNumber, NumberType.PREFERRED));
                        int after = numberList.size();
								notifyDataSetChanged();
                        // Make the spinner gain focus before changing its selection
                        spinner.requestFocus();
                        int prior = spinner.getSelectedItemPosition();
                        spinner.setSelection(after - 1, true);
                        // For example, with two numbers and the "no selection" row (index 2)
                        // selected, adding one gives after = 3. The new item sits at index 2, the
                        // same as the prior selection, so setSelection fires no callback and the
                        // description is rewritten here instead.
                        if (prior == after - 1) {
                           // Prior selection was same -- so a reselection will not result in the call-back method being invoked
                           EventActivity.this.updateEvent();
                        }
                     }
						}
					});

					adb.setNegativeButton(android.R.string.cancel, null);
					AlertDialog ad = adb.create();
					ad.show();
					// Focus is requested again once the dialog is shown.
					customType.requestFocus();
				}
			});
			Fonts.setTypeface(button, Fonts.tfGothamBook);
			return button;
		}

		private TextView getTextView(String text)
		{
			TextView tv = (TextView) View.inflate(EventActivity.this, android.R.layout.simple_spinner_item, null);
			tv.setText(text);
			tv.setTextSize(12);
			Fonts.setTypeface(tv, Fonts.tfGothamBook);
			// Mirror the spinner's enabled state on the shown item
			tv.setEnabled(spinner.isEnabled());
			return tv;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			// Index n gives the "no selection" row. Every other out-of-range position, including
			// n+1, gives the add button.
			if (position < 0 || position >= numberList.size()) {
				if (position == numberList.size()) {
					return getCheckedTextView(noSelection);
				} else {
					return getButtonView();
				}
			}
			return getCheckedTextView(numberList.get(position).text());
		}

		@Override
		public int getCount()
		{
			return numberList.size()+2;
		}

		/**
		 * Returns null for both trailing rows, which callers read as "no number chosen".
		 */
		@Override
		public Object getItem(int position)
		{
			if (position < 0 || position >= numberList.size()) {
				return null;
			}
			return numberList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * In the closed spinner the button row shows as empty text, since a button there would not
		 * be usable.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (position < 0 || position >= numberList.size()) {
				if (position == numberList.size()) {
					return getTextView(noSelection);
				} else {
					return getTextView("");
				}
			}
			return getTextView(numberList.get(position).text());
		}
	}

}
