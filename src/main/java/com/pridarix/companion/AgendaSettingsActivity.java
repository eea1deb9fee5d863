/*
 * Shows the calendar-alert settings as a list backed by the default SharedPreferences, where each
 * row is either a checkbox or a spinner for the reminder period. onCreate builds the adapter from
 * stored values through setupAdapter. A checkbox click writes its value at once, and notification
 * or reminder clicks rebuild the whole list so the dependent rows appear or disappear. Any
 * checkbox change sets a flag that makes onDestroy store one agenda-settings event, holding the
 * current alert and reminder values, in the database.
 */
package com.pridarix.companion;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pridarix.companion.calendar.PridarixCalendarService;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.companion.framework.JCActionBarActivity;
import com.pridarix.util.Fonts;
import com.pridarix.util.JBLog;

public class AgendaSettingsActivity extends JCActionBarActivity {
	
	private final static String TAG = AgendaSettingsActivity.class.getSimpleName();
	
    private OptionsAdapter mAdapter;
    private LayoutInflater inflater;			//Inflater
    /**
     * Default preferences. Inside getView a local Spinner is also named sp, which is why the
     * spinner listener reaches this field as AgendaSettingsActivity.this.sp.
     */
    private SharedPreferences sp;
    
    /**
     * These are kept as fields so onClick can tell which row was clicked by reference identity.
     * Each setupAdapter call replaces them with new objects.
     */
    private OptionItem
    		optionNotifications,
	    	optionReminders,
	    	optionReminderPeriod,
	    	optionPoliteAlerts,
    		optionDialIn;
    
    /**
     * Only checkbox clicks set this. A change of reminder period through the spinner is saved but
     * does not set it.
     */
    private boolean hasSettingsChanged = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        Resources res = getResources();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(res.getString(R.string.agenda_settings));
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        
        // The adapter has to exist before setupAdapter adds items to it, and sp must already be
        // assigned because setupAdapter reads from it.
        mAdapter = new OptionsAdapter(this);

        setupAdapter();

        ListView list = (ListView) findViewById(R.id.settings_list);
        list.setAdapter(mAdapter);
        
        // The typeface is applied once to the view tree present at this point. Rows built later in
        // getView set their own typeface.
        Fonts.setTypeface(findViewById(android.R.id.content).getRootView(), Fonts.tfGothamBook);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up arrow closes the screen rather than navigating to a parent.
                finish();
                handled = true;
                break;

        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Each call builds new items from the stored preferences and appends them, so the caller must
     * clear the adapter first or rows repeat. The defaults are alerts on, reminders on, period
     * "10", polite alerts on and dial-in off. Example: with alerts on and reminders off, four rows
     * are shown: notifications, reminders, polite alerts and dial-in.
     */
    private void setupAdapter() {

        Resources res = getResources();
        
	    boolean notificationsEnabled = sp.getBoolean("calendar_alerts", true);	    
    	boolean remindersEnabled = sp.getBoolean("calendar_reminders", true);
        
	    optionNotifications = new OptionItem(OptionItem.TYPE_CB, res.getString(R.string.agenda_settings_notifications),
	    		res.getString(R.string.agenda_settings_notifications_subtext), notificationsEnabled);
    	optionReminders = new OptionItem(OptionItem.TYPE_CB, res.getString(R.string.agenda_settings_reminders),
    			res.getString(R.string.agenda_settings_reminders_subtext), remindersEnabled);
    	optionReminderPeriod = new OptionItem(OptionItem.TYPE_LIST, res.getString(R.string.agenda_settings_reminder_period),
    			res.getString(R.string.agenda_settings_reminder_period_subtext), sp.getString("reminder_period", "10"));
    	optionPoliteAlerts = new OptionItem(OptionItem.TYPE_CB, res.getString(R.string.agenda_settings_polite_alerts),
    			res.getString(R.string.agenda_settings_polite_alerts_subtext), sp.getBoolean("polite_alerts", true));
    	optionDialIn = new OptionItem(OptionItem.TYPE_CB, res.getString(R.string.agenda_settings_dialin),
    			res.getString(R.string.agenda_settings_dialin_subtext), sp.getBoolean("dialin_only", false));

		mAdapter.add(optionNotifications);

		// The remaining options only apply while calendar notifications are enabled
		if (notificationsEnabled) {
			mAdapter.add(optionReminders);
			if (remindersEnabled)
				mAdapter.add(optionReminderPeriod);
			mAdapter.add(optionPoliteAlerts);
			mAdapter.add(optionDialIn);
		}

	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// The event records only the alert and reminder values, even when the change was to polite
    	// alerts or dial-in.
    	if (hasSettingsChanged) {
            boolean calendarAlertsValue=sp.getBoolean("calendar_alerts", true);
            boolean calendarRemindersValue=sp.getBoolean("calendar_reminders", true);
            SystemEvents agendaSettings = SystemEvents.getAgendaSettingsChangeEvents(calendarAlertsValue, calendarRemindersValue);
            SystemEvents.builder.insert(CompanionProvider.getDatabase(), agendaSettings);
    	}
    }
    
    /**
     * One settings row. The type decides which value field is filled, and the other stays null.
     */
    private class OptionItem
    {
    	static final int TYPE_CB=0, TYPE_LIST=1;
    	int type;
    	String text;
    	String subText;
    	Boolean checkValue;
    	String arrayVal;
    	
    	public OptionItem(int type, String text, String subText, Object value)
    	{
    		this.type = type;
    		this.text = text;
    		this.subText = subText;
    		// The value is cast by type, so a TYPE_CB item must be given a Boolean and a TYPE_LIST
    		// item a String, or a ClassCastException is thrown.
    		if (type==TYPE_CB)
    			this.checkValue = (Boolean)value;
    		else
    			this.arrayVal = (String)value;
    	}
    }

    /**
     * The adapter also listens for clicks on every checkbox row.
     */
    private class OptionsAdapter extends ArrayAdapter<OptionItem> implements View.OnClickListener
    {
    	public void setToggleListener(AdapterView.OnItemClickListener l)
    	{
    		mListener = l;
    	}
    	
    	private AdapterView.OnItemClickListener mListener = null;

        public OptionsAdapter(Context context) {
            // The resource id is 0 because getView inflates each row itself.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            OptionItem item = getItem(position);
            // A new row is inflated on every call, so tags and listeners are never left over from
            // another item.
            View view = inflater.inflate(R.layout.settings_entry, null);
            ((TextView)view.findViewById(R.id.headline)).setText(item.text);

            // A null subtext hides the line instead of leaving an empty gap.
            if (item.subText != null)
            	((TextView)view.findViewById(R.id.subtext)).setText(item.subText);
            else
            	((TextView)view.findViewById(R.id.subtext)).setVisibility(View.GONE); 

            if (item.type == OptionItem.TYPE_CB)
            {
            	CheckBox cb = (CheckBox)view.findViewById(R.id.toggle);
            	cb.setVisibility(View.VISIBLE);
            	cb.setChecked(item.checkValue);
                // The tag lets onClick recover the item from the clicked view.
                cb.setTag(item);
            	cb.setOnClickListener(this);
            	
            }
            else
            {
            	Spinner sp = ((Spinner)view.findViewById(R.id.spinner));
            	sp.setVisibility(View.VISIBLE);
            	sp.setTag(item);
                
            	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(AgendaSettingsActivity.this,
                        R.array.reminders_values, android.R.layout.simple_spinner_item);
                
            	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp.setAdapter(adapter);
                // Entries are spaced 5 minutes apart, starting at 5
                sp.setSelection((Integer.parseInt(item.arrayVal)/5)-1);
                sp.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
					{
						// This is the inverse mapping: index 2 gives "15". The value is committed
						// at once.
						item.arrayVal = String.format("%d",(pos+1)*5);
						AgendaSettingsActivity.this.sp.edit().putString("reminder_period", item.arrayVal).commit();
					}

					public void onNothingSelected(AdapterView<?> parent) 
					{
					}
                });
            }
            
        	Fonts.setTypeface(view, Fonts.tfGothamBook);

            return view;
        }

    	/**
    	 * The clicked view is the checkbox itself, so findViewById on it returns that same view.
    	 * The new state is written under the matching preference key. Dial-in and polite alerts
    	 * are only saved; notifications and reminders also rebuild the list.
    	 */
    	public void onClick(View view)
    	{
    		JBLog.d(TAG, "onClick checkbox");
    		
    		OptionItem item = (OptionItem)view.getTag();
    		
    		Boolean val = null;
    		
    		if (view!=null)
    		{
    			CheckBox cb = (CheckBox)view.findViewById(R.id.toggle);
    			JBLog.d(TAG, (cb==null)?"cb is null":"cb is not null");
    			
    			if (cb!=null)
    				val = Boolean.valueOf(cb.isChecked());
    		}
    		
    		if (val != null)
    		{
    			item.checkValue = val;
    			if (item == optionDialIn)
    			{
    				hasSettingsChanged = true;
    				sp.edit().putBoolean("dialin_only", val).commit();
    			}
    			else if (item == optionPoliteAlerts)
    			{
    				hasSettingsChanged = true;
    				sp.edit().putBoolean("polite_alerts", val).commit();
    			}
    			else
    			{
    		    	// Any item that is not dial-in or polite alerts reaches this branch and
    		    	// triggers the rebuild below.
    		    	if (item == optionNotifications)
    		    	{
    		    		hasSettingsChanged = true;
    		    		sp.edit().putBoolean("calendar_alerts", val).commit();
    		            // The service is addressed by an intent whose action is the service class
    		            // name. It runs only while notifications are on.
    		            Intent intent = new Intent(PridarixCalendarService.class.getName());
    		            
    		            if (val)// notifications enabled
    		            	startService(intent);
    		            else
    		            	stopService(intent);
    		    	}
    		    	else if (item == optionReminders)
    		    	{
    		    		hasSettingsChanged = true;
    		    		sp.edit().putBoolean("calendar_reminders", val).commit();
    		    	}

	    		//TODO: There must be a less brutal way :)
	    		mAdapter.clear();
	    		// setupAdapter reads the values just committed, so rows are shown or hidden to
	    		// match. The notify call then redraws the list.
	    		setupAdapter();
	    		mAdapter.notifyDataSetChanged();
    			}
    		}

    	}

    }
    

}
