/*
 * Shows the connected headset's settings, diagnostics and maintenance actions as a list, and
 * writes changes back through the PridarixDevice singleton. onCreate shows a progress view and
 * runs fetchConfiguration on a worker thread to copy device values into the activity's fields. It
 * then posts showConfiguration to the UI thread, which builds one OptionItem per row from those
 * fields. The fields are the shared cache that the row listeners read to prefill dialogs and
 * update after a successful write. ToggleListener and DialogListener run each device write on a
 * new thread and post the visible result back to the UI thread.
 */
package com.pridarix.companion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.audiowidgets.PridarixDeviceInfo;
import com.pridarix.jci.BC03;
import com.pridarix.jci.BC07;
import com.pridarix.jci.JBUtils;
import com.pridarix.jci.JciCommands;
import com.pridarix.jci.JciDevice;
import com.pridarix.util.JBLog;
import com.pridarix.util.ProgressView;
import com.pridarix.util.Utils;

/**
 * A plain Activity whose list rows are OptionItems drawn by the inner OptionsAdapter; onResume
 * leaves for the setup screen whenever the device singleton reports no connection.
 */
public class ConfigurationActivity extends Activity{
	
    static private final String TAG = ConfigurationActivity.class.getSimpleName();
	public static String EXTRA_PARAM_DEVICE_NAME = "JBDeviceName";
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);       
        setContentView(R.layout.config);
        
        showIndeterminateProgress();
        
    	// The device reads run off the UI thread. showConfiguration has to run after
    	// fetchConfiguration because it reads the fields that fetchConfiguration fills. It is
    	// posted with runOnUiThread because it creates and attaches views.
    	new Thread( new Runnable(){
	        public void run()
	        {
	        	fetchConfiguration();

	            runOnUiThread( new Runnable(){
	            	public void run()
	            	{
	            		showConfiguration();
	            		hideIndeterminateProgress();
	            	}
	            });
	        }
        }).start();
	}
	  
    @Override
    public void onStart(){
    	super.onStart();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	
    	// Checked on every resume, so losing the connection while another screen was in front also
    	// redirects to setup instead of showing stale values.
    	if ( !PridarixDevice.instance().isConnected() ) {
    		switchToSetupActivity(null);
    	}
    }
    
    @Override
	public void onPause()
	{
    	super.onPause();
	}

    @Override
    public void onBackPressed() {
    	// The confirmation replaces the default back handling, because super.onBackPressed is not
    	// called. The activity finishes only from the OK button, and Cancel just closes the
    	// dialog.
    	AlertDialog d = new AlertDialog.Builder(this)
    		.setTitle("")
    		.setMessage(getResources().getString(R.string.leave_this_page))
    		.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
    	d.show();
    }
    
    private void switchToSetupActivity( PridarixDeviceInfo di ){
		// The setup screen is resolved by an action string equal to SetupActivity's fully
		// qualified class name, so the manifest must declare an intent filter with that action.
		Intent i = new Intent(SetupActivity.class.getName());
		// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so API 10 and below fall back to
		// CLEAR_TOP. Both branches add NEW_TASK, and finish() removes this screen either way.
		if ( Build.VERSION.SDK_INT <= 10 ) {
			i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		} else {
			i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );
		}
		i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		startActivity( i );
		finish();
    }
    
    /**
     * The progress view currently on screen, or null when none is shown; it is shared by the
     * initial load and by every background write.
     */
    protected ProgressView pv;
    
    private void showIndeterminateProgress() {
    	// Hiding first means a repeated call does not stack a second progress view over the first.
    	// Creation is posted to the UI thread so that worker threads can call this method, and pv
    	// is assigned only when that posted runnable runs.
    	hideIndeterminateProgress();
    	runOnUiThread( new Runnable(){
        	public void run()
        	{
        		pv = ProgressView.show(ConfigurationActivity.this, "", "");
        	}
        });
    }

    private void hideIndeterminateProgress() {
    	// The null check lets callers hide unconditionally, even when nothing is showing, and
    	// resetting pv to null makes a second call do nothing.
    	if ( pv != null ){
	    	pv.dismiss();
	    	pv = null;
    	}
    }
    
    private String mFriendlyName;
    BC07.DialOptions dialOptions;
    String[] dialOptionsStrings;
    BC03.DialMode dialMode;
    String[] dialModeStrings;
    JciDevice.ButtonMode buttonMode;
    String[] buttonModeStrings;
    BC07.DoublePressMode doublePressMode;
    String[] doublePressModeStrings;
	/**
	 * These Boolean fields stay null when the device returns no value for the setting.
	 * showConfiguration adds a row only for those it null-checks.
	 */
	Boolean mA2DP;
	Boolean mA2dpAac;
	Boolean mCallerID;
	Boolean mMultipoint;
	Boolean mSilentMode;
	JciDevice.TrustedDevices mConnections;
	Boolean mPridarixLink;
	Boolean mVoiceAnnouncements;
	Boolean mMotionControl;
	Boolean mTapTapMode;
	Boolean mShakeShakeMode;
	Boolean mMultiShakeMode;
	BC07.FailureLog failureLog1;
	BC07.FailureLog failureLog2;
	short[] countersLog;
	short[] timersLog;
	String[] counterLogOp;
	String[] counterLogTime;
	String storedPhoneNumber;
	String serialNumber;

	/**
	 * Runs on the worker thread started in onCreate and only fills fields; it touches no views.
	 */
	private void fetchConfiguration()
	{
        mFriendlyName = PridarixDevice.instance().getFriendlyName();
        JBLog.d( TAG, "Friendly name of device is " + mFriendlyName );
        
        PridarixDevice jb = PridarixDevice.instance();
        
        // A null result means the device reports no value for this option. Each label array is
        // loaded only when its value is non-null, and showConfiguration uses the same null test
        // before indexing that array.
        dialOptions = jb.getDialOptions();
        if ( dialOptions != null ) {
    		dialOptionsStrings = getResources().getStringArray(R.array.dial_mode);
        }

    	dialMode = jb.getDialMode();
    	if ( dialMode != null ) {
    		dialModeStrings = getResources().getStringArray(R.array.dial_mode);
    	}
    	
    	buttonMode = jb.getButtonMode();
    	if ( buttonMode != null ) {
    		buttonModeStrings = getResources().getStringArray(R.array.headset_modes_array);
    	}
    	
    	doublePressMode = jb.getDoublePressMode();
    	if ( doublePressMode != null ) {
    		doublePressModeStrings = getResources().getStringArray(R.array.double_press_mode);
    	}
    	
    	storedPhoneNumber = jb.getStoredPhoneNumber();
    	mConnections = jb.getPairedDeviceListPriorityOrder();
    	
    	
    	mVoiceAnnouncements = jb.getVoiceAnnouncementMode();
    	mCallerID = jb.getVoiceCallerIDMode();
    	mMultipoint = jb.getMultipoint();
    	mSilentMode = jb.isSilentModeEnabled();
    	mA2DP = jb.getA2dpEnabled();
    	mA2dpAac = jb.getA2dpAacEnabled();
    	mMotionControl = jb.hasMotionControl();
    	// The tap, double-tap and shake values are read only when motion control is reported.
    	// Otherwise they stay null, and the motion-controls row is added under the same condition,
    	// so its dialog never unboxes a null.
    	if (mMotionControl) {
    		mTapTapMode = jb.getTapTapMode();
        	mShakeShakeMode = jb.getShakeShakeMode();
        	mMultiShakeMode = jb.getMultiShakeMode();
    	}

    	failureLog1 = jb.getFailureLog1();
    	failureLog2 = jb.getFailureLog2();
    	counterLogOp = jb.getCounterLogOp();
    	counterLogTime = jb.getCounterLogTime();
    	serialNumber = jb.getDeviceSerialNumber();
	}
	
    private LayoutInflater inflater;
    private OptionsAdapter mAdapter;
	/**
	 * Runs on the UI thread after fetchConfiguration. It creates the row listeners, appends rows
	 * in display order, and attaches the adapter to the list, so a row's position is simply its
	 * order of addition here.
	 */
	private void showConfiguration() {
        
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View.OnClickListener editConnectionsListener = new View.OnClickListener() {
			public void onClick(View v) {
	            // Builds the dialog labels from the cached paired-device list in the priority
	            // order it was fetched, so mConnections must be non-null by the time the row is
	            // clicked.
	            String names[] = new String[mConnections.size()];
            	
	            for(int i = 0; i < mConnections.size(); i++)
	                names[i] = mConnections.get(i).name;
	            
	            
	            AlertDialog dialog;
	            AlertDialog.Builder builder = new AlertDialog.Builder(ConfigurationActivity.this)
	            		.setTitle(R.string.connections)
	                    .setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener() {
	                    	@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							 }
	                    })
	                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
	                    })
	        			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int which) {
	        					dialog.dismiss();
	        				}
	        			});
	        			
	                    dialog = builder.create();
	                    dialog.show();
			}
		};
		View.OnClickListener mTogglePridarixLinkListener = new View.OnClickListener() {
            public void onClick(View v) {
            	CheckBox cb = (CheckBox) v;
            	String toast = getResources().getString(R.string.cannot_disable_pridarix_link);
            	cb.setChecked(true);
        		Toast.makeText(ConfigurationActivity.this, 
                    	toast, 
                    	Toast.LENGTH_SHORT).show();
            }
	 	};
	 	// Sends the checkbox's new state straight to the device on the UI thread, with no progress
	 	// view, readback or revert on failure.
	 	View.OnClickListener mToggleLocatorListener = new View.OnClickListener() {
            public void onClick(View v) {
            	CheckBox cb = (CheckBox) v;
            	
            	if (cb.isChecked()) {
            		PridarixDevice.instance().setLocator(true);
            	}
            	else {
            		PridarixDevice.instance().setLocator(false);
            	}
            } 	
	 	};
		View.OnClickListener editMotionControlsListener = new View.OnClickListener() {
			public void onClick(View v) {
	            AlertDialog dialog;
	            View view = LayoutInflater.from(ConfigurationActivity.this).inflate(R.layout.alert_motion_controls, null);
	            final ToggleButton taptapButton = (ToggleButton) view.findViewById(R.id.taptap_toggle);
	            // The dialog opens from the cached values rather than a fresh device read. These
	            // unboxings rely on the three fields being set, which fetchConfiguration
	            // guarantees whenever this row exists.
	            taptapButton.setChecked(mTapTapMode);
	            final ToggleButton shakeshakeButton = (ToggleButton) view.findViewById(R.id.shakeshake_toggle);
	            shakeshakeButton.setChecked(mShakeShakeMode);
	            final ToggleButton doubleshakeButton = (ToggleButton) view.findViewById(R.id.doubleshake_toggle);
	            doubleshakeButton.setChecked(mMultiShakeMode);
	            
	            AlertDialog.Builder builder = new AlertDialog.Builder(ConfigurationActivity.this)
	            		.setTitle(R.string.motion_controls)
	            		.setView(view)
	        			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int whichButton) {
	        					boolean b;
	        					b = taptapButton.isChecked();
	        					// Only toggles that differ from the cache are written. A
	        					// successful write updates the cache, and a failed one shows a
	        					// toast and leaves the cache unchanged. For example, if tap-tap is
	        					// cached false and the user turns it on but setTapTapMode(true)
	        					// fails, mTapTapMode stays false and the next opening shows it
	        					// off.
	        					if(b != mTapTapMode)
	        					{
	        						if(PridarixDevice.instance().setTapTapMode(b))
	        							mTapTapMode = b;
	        						else
                                		Toast.makeText(ConfigurationActivity.this, 
                                				getResources().getString(R.string.failed_to_change_taptap),
                                                Toast.LENGTH_SHORT).show();
	        					}

	        					b = shakeshakeButton.isChecked();
	        					if(b != mShakeShakeMode)
	        					{
	        						if(PridarixDevice.instance().setShakeShakeMode(b))
	        							mShakeShakeMode = b;
	        						else
                                		Toast.makeText(ConfigurationActivity.this, 
                                				getResources().getString(R.string.failed_to_change_shakeshake),
                                                Toast.LENGTH_SHORT).show();
	        					}

	        					b = doubleshakeButton.isChecked();
	        					if(b != mMultiShakeMode)
	        					{
	        						if(PridarixDevice.instance().setMultiShakeMode(b))
	        							mMultiShakeMode = b;
	        						else
                                		Toast.makeText(ConfigurationActivity.this, 
                                				getResources().getString(R.string.failed_to_change_doubeshakeshake),
                                                Toast.LENGTH_SHORT).show();
	
	        					}
	        				}
	        			})
	        			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int which) {
	        				}
	        			});
	            dialog = builder.create();
	            dialog.show();
			}
		};
		
		// Separators and plain text rows carry no listener. Edit rows get a button listener, and
		// toggle rows get a checkbox listener plus their initial checked state.
		mAdapter = new OptionsAdapter(this);
    	mAdapter.add(new OptionItem(OptionItem.TYPE_SEPERATOR, getString(R.string.apps), null, null));
    	mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TEXT, getString(R.string.audio_app), "Be Original", null));
    	mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TEXT, getString(R.string.dial_app), "Voice Dial", null));
    	
        mAdapter.add(new OptionItem(OptionItem.TYPE_SEPERATOR, getString(R.string.settings), null, null));
        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_EDIT, getString(R.string.pridarix_name), mFriendlyName, 
        		new FriendlyNameListener()));
        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TEXT, "Firmware", PridarixDevice.instance().getFirmwareVersion(), null));
        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TEXT, "Hardware", PridarixDevice.instance().getHardwareVersion(), null));
        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TEXT, "SerialNumber", serialNumber, null));
        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_EDIT, getString(R.string.connections), null, editConnectionsListener));
        
        if (storedPhoneNumber != null) {
	        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_EDIT, "Stored Phone Number", storedPhoneNumber,
	        		new PhoneNumberListener()));
        }
        if ( dialOptions != null ) {
	        // Each label is picked by the enum constant's ordinal. For example, ordinal 1 shows
	        // the second string, so each label array must list its strings in the enum's
	        // declaration order and have at least as many entries as the enum has constants.
	        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_EDIT, getString(R.string.dial_options), dialOptionsStrings[dialOptions.ordinal()],
	        		new DialOptionsListener()));
        }
        if ( dialMode != null ) {
	        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_EDIT, getString(R.string.dial_mode), dialModeStrings[dialMode.ordinal()],
	        		new DialModeListener()));
        }
        if ( buttonMode != null ) {
	        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_EDIT, getString(R.string.incall_press_hold), buttonModeStrings[buttonMode.ordinal()],
	        		new ButtonModeListener()));
        }
        if ( doublePressMode != null ) {
	        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_EDIT, getString(R.string.double_press_mode), doublePressModeStrings[doublePressMode.ordinal()],
	        		new DoublePressModeListener()));
        }
        if ( mMotionControl ) {
            mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_EDIT, getString(R.string.motion_controls), null,
            		editMotionControlsListener));
        }
        if (mA2DP != null) {
            mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TOGGLE, getString(R.string.a2dp), null,mA2DP,
            		new A2dpListener()));
        }
        
        if (mA2dpAac != null) {
            mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TOGGLE, getString(R.string.a2dp_aac),null, mA2dpAac,
            		new A2dpAacListener()));
        }
        
        if (mMultipoint != null) {
        	mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TOGGLE, "Multipoint", null,mMultipoint,
            		new MultipointListener()));
        }
        if (mSilentMode != null) {
        	mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TOGGLE, "Silent Mode", null,mSilentMode,
            		new SilentModeListener()));
        }
      	// Unlike the null-checked toggles above, voice announcements and caller ID are always
      	// added with their fetched values.
      	mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TOGGLE, getString(R.string.voice_announcements),null, mVoiceAnnouncements,
    		new VoiceAnnouncementsListener()));
        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TOGGLE, getString(R.string.caller_id),null, mCallerID, 
        		new CallerIdListener()));
        // The Pridarix Link row is always shown checked, and its listener re-checks it on every
        // click.
        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TOGGLE, getString(R.string.pridarix_link),null,true,
        		mTogglePridarixLinkListener));
        // The Locator row always starts unchecked, because no locator state is read from the
        // device.
        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TOGGLE, "Locator",null, false,
        		mToggleLocatorListener));
       
    	if (failureLog1 != null) {
        	// The raw failure info bytes are shown as a hex string through JBUtils.FormatHex with
        	// an empty separator.
        	mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TEXT, "Failure Log 1",JBUtils.FormatHex(failureLog1.failure_info, ""), null));
        }
    	if (failureLog2 != null) {
        	mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TEXT, "Failure Log 2",JBUtils.FormatHex(failureLog2.failure_info, ""), null));
        }
    	if (counterLogOp != null) {
        	mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TEXT, "Counter Log Op",JBUtils.stringArraytoHex(counterLogOp, ' '), null));
        }
    	if (counterLogTime != null) {
        	mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TEXT, "Counter Log Time",JBUtils.stringArraytoHex(counterLogTime,' '), null));
        }
    	if (countersLog != null) {
        	mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TEXT, "Runtime Counters",JBUtils.shortArraytoHex(countersLog, ' '), null));
        }
    	if (timersLog != null) {
        	mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_TEXT, "Runtime Timers",JBUtils.shortArraytoHex(timersLog, ' '), null));
        } 
    	   
        

    	
        // The button text "Send" comes from subText, which edit rows use as the button label.
        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_EDIT, "Custom Request", "Send", new CustomRequestListener()));
        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_EDIT, "Reset USR34","Reset", new View.OnClickListener() {
			public void onClick(View v) {
				// The headset is soft-reset only after resetUsr34 reports success, so a failed
				// reset request leaves the headset running.
				if (PridarixDevice.instance().resetUsr34()) {
					PridarixDevice.instance().resetHeadset(BC07.ResetReason.SoftwareReset, true);
				}
			}
		}));
        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_EDIT, "Read sf_version.dat","Read", new View.OnClickListener() {
			public void onClick(View v) {
				// Shows the returned bytes as hex in a dialog. A null result shows nothing and
				// gives the user no feedback.
				byte[] hash = PridarixDevice.instance().getSerialFlashVersion();
				if (hash != null) {
					AlertDialog dialog = new AlertDialog.Builder(ConfigurationActivity.this)
					.setTitle("")
					.setMessage(JBUtils.FormatHex(hash, ""))
					.setPositiveButton(android.R.string.ok, null)
					.create();
					dialog.show();
				}
			}
		}));
        mAdapter.add(new OptionItem(OptionItem.TYPE_ITEM_EDIT, "Read current voice id","Read", new View.OnClickListener() {
			public void onClick(View v) {
				// The voice id is shown in lowercase hex without padding. For example, a value of
				// 26 is displayed as "1a".
				JciCommands.GetPartition0Response.Partition0 partition0 = PridarixDevice.instance().getPartition0Config();
				if (partition0 != null) {
					AlertDialog dialog = new AlertDialog.Builder(ConfigurationActivity.this)
					.setTitle("")
					.setMessage(Integer.toHexString(partition0.voice_id))
					.setPositiveButton(android.R.string.ok, null)
					.create();
					dialog.show();
				}
			}
		}));
        // This callback casts the clicked view to a CheckBox and calls Utils.setAutoStart only for
        // position 0. The adapter invokes it from its own onClick with a null parent and id 0.
        mAdapter.setToggleListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View checkbox, int position, long id) {
				CheckBox cb = (CheckBox) checkbox;
				if (  cb != null) {
					if ( position == 0 ) {
						Utils.setAutoStart(ConfigurationActivity .this, cb.isChecked() );
					}
				}
			}
		});
        ListView list = (ListView) findViewById(R.id.config_list);
        list.setAdapter(mAdapter);
	}
	
	/**
	 * Holds one list row: the row kind, headline text, optional subtext or button label, optional
	 * checked state, and the click listener for the row's button or checkbox.
	 */
	private class OptionItem
	{
		static final int TYPE_ITEM_TOGGLE = 0;
		static final int TYPE_ITEM_EDIT = 1;
		static final int TYPE_ITEM_TEXT = 2;
		static final int TYPE_SEPERATOR = 3;
		public int type;
		public String text;
		public String subText;
		/**
		 * Left null by the four-argument constructor. For toggle rows, null makes getView hide the
		 * checkbox area instead of drawing a box.
		 */
		public Boolean checkValue;
		public View.OnClickListener listener;
		
		public OptionItem(int type, String text, String subText, Boolean checkValue, View.OnClickListener listener) {
			this.type = type;
			this.text = text;
			this.subText = subText;
			this.checkValue = checkValue;
			this.listener = listener;
		}
		
		public OptionItem(int type, String text, String subText, View.OnClickListener listener) {
			this.type = type;
			this.text = text;
			this.subText = subText;
			this.listener = listener;
		}
	}
	
	/**
	 * Inflates a fresh view for each row instead of reusing convertView, so every row is rebuilt
	 * from its OptionItem whenever the list redraws it.
	 */
	private class OptionsAdapter extends ArrayAdapter<OptionItem> implements View.OnClickListener {
		
		public OptionsAdapter( Context context ) {
			// Passes 0 as the layout resource, which is acceptable only because getView is
			// overridden and inflates its own layout.
			super( context, 0 );
		}
		
	    /**
	     * Callback that onClick forwards toggle clicks to; it stays null until setToggleListener
	     * is called.
	     */
	    private AdapterView.OnItemClickListener mListener = null;

	    public void setToggleListener(AdapterView.OnItemClickListener l) {
	        mListener = l;
	    }
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final OptionItem item = getItem(position);

			JBLog.d(TAG, "GetView >> " + position);

			if(item.type == OptionItem.TYPE_SEPERATOR)
            {
				TextView text = new TextView(ConfigurationActivity.this);
				text.setBackgroundColor(Color.GRAY);
				text.setText(item.text);
				text.setTextColor(Color.WHITE);
				text.setFocusable(false);
				text.setTypeface(null, Typeface.BOLD);
				text.setPadding(10, 0, 0, 0);
				return text;
            }
            
			if ( item.type == OptionItem.TYPE_ITEM_EDIT )
            {
                // Edit rows hide the subtext and show the button, whose label is subText when
                // given and "Edit" otherwise.
                v = inflater.inflate(R.layout.about_entry, null);
                ((TextView) v.findViewById(R.id.headline)).setText(item.text);
                ((TextView) v.findViewById(R.id.subtext)).setVisibility(View.GONE);
                v.findViewById(R.id.divCheck).setVisibility(View.VISIBLE);
                v.findViewById(R.id.toggle).setVisibility(View.GONE);
                Button editB = (Button) v.findViewById(R.id.editButton);
                if ( item.subText != null ) {
                    editB.setText(item.subText);
                } else {
                	editB.setText("Edit");
                }
                editB.setVisibility(View.VISIBLE);
                if ( item.listener != null ) {
                	// The listener receives the Button itself as its view. EditTextListener and
                	// SingleChoiceItemsListener keep it as a TextView and later set its text,
                	// which is how a saved value appears on the button.
                	editB.setOnClickListener(item.listener);
                }
            }
            else if ( item.type == OptionItem.TYPE_ITEM_TEXT ){
                v = inflater.inflate(R.layout.about_entry, null);
                ((TextView) v.findViewById(R.id.headline)).setText(item.text);
                if ( item.subText != null ) {
                    ((TextView) v.findViewById(R.id.subtext)).setText(item.subText);
                } else {
                	((TextView) v.findViewById(R.id.subtext)).setVisibility(View.GONE);
                }
                // INVISIBLE rather than GONE keeps the check area's space, so text rows stay
                // aligned with the rows that show a checkbox.
                v.findViewById(R.id.divCheck).setVisibility(View.INVISIBLE);
            }
            else {
                v = inflater.inflate(R.layout.about_entry, null);
                ((TextView) v.findViewById(R.id.headline)).setText(item.text);
                if ( item.subText != null ) {
                    ((TextView) v.findViewById(R.id.subtext)).setText(item.subText);
                } else {
                	((TextView) v.findViewById(R.id.subtext)).setVisibility(View.GONE);
                }
                
                if ( item.checkValue == null ) {
                    View divCheck = v.findViewById(R.id.divCheck);
                    divCheck.setVisibility(View.INVISIBLE);
                } else { // Get the settings value
                    CheckBox cb = ((CheckBox) v.findViewById(R.id.toggle));
                    cb.setChecked(item.checkValue);
                    // The tag lets onClick recover the OptionItem, and from it the row position,
                    // from the clicked checkbox.
                    cb.setTag(item);
                    if ( item.listener != null ) {
                        cb.setOnClickListener(item.listener);
                    }
                }
            }
	            
            
			return v;
		}
		
		/**
		 * Appends through the activity's mAdapter field, which refers to this adapter once
		 * showConfiguration has assigned it.
		 */
		public void addSeparator(String text) { mAdapter.add( new OptionItem(OptionItem.TYPE_SEPERATOR, text, null, null)); }

		@Override
		public void onClick(View v) {
			// Works only for views tagged with an OptionItem, as toggle checkboxes are.
			// getPosition then finds the row by identity among the added items.
			OptionItem item = (OptionItem) v.getTag();
			int position = getPosition(item);
	        if (mListener != null) {
	            mListener.onItemClick(null, v, position, 0);
	        }
		}
    }
	
	/**
	 * Opens a dialog with a fresh EditText. Its OK button is routed to DialogListener.onClick,
	 * which runs the subclass's doInBackground and onPostExecute.
	 */
	private abstract class EditTextListener extends DialogListener implements View.OnClickListener
	{
		final String title;
		EditText input;
		TextView tv;
		
		EditTextListener(String title, String value)
		{
			this.title = title;
		}
		
		@Override
		public void onClick(View v) {
			// Keeps the clicked button so that onPostExecute can show the saved value on it.
			tv = (TextView) v;
			input = new EditText(ConfigurationActivity.this);
			AlertDialog dialog = new AlertDialog.Builder(ConfigurationActivity.this)
					.setTitle(title)
					.setView(input)
					.setPositiveButton(android.R.string.ok, this)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						} 
					})
					.create();
			dialog.show();
		}
	}
	
	/**
	 * Writes the caller ID setting. onPostExecute then sets the checkbox from the mCallerID cache,
	 * which reverts the box when the write failed.
	 */
	private class CallerIdListener extends ToggleListener
	{
		/**
		 * Carries the outcome from the worker thread to onPostExecute. onPostExecute runs only
		 * after doInBackground has returned, because it is posted from the same thread afterwards.
		 */
		private boolean result;
		
		@Override
		protected boolean doInBackground(CheckBox cb) {
			result = false;
			if ( PridarixDevice.instance().setVoiceCallerIDMode(cb.isChecked()) ) {
				result = true;
				mCallerID = cb.isChecked();
			}
			return result;
		}

		@Override
		protected void onPostExecute(CheckBox cb) {
			if ( !result ) {
				boolean checked = cb.isChecked();
	    		// On failure the toast is built from the box's new state. For example, a failed
	    		// enable reads as the failed_to string, then the enable string, then " Caller ID".
	    		String toast = getResources().getString(R.string.failed_to) +
	    				(checked?getResources().getString(R.string.enable):getResources().getString(R.string.disable) )+ " Caller ID";
        		Toast.makeText(ConfigurationActivity.this, 
	        		toast,
	                Toast.LENGTH_SHORT).show();
			}
            // After a failure mCallerID still holds the old value, so this puts the box back.
            // After a success it matches the box, so nothing visibly changes.
            cb.setChecked(mCallerID);
		}
	}
	
	private class A2dpListener extends ToggleListener
	{
		private boolean result;
		
		@Override
		protected boolean doInBackground(CheckBox cb) {
			result = false;
			if ( PridarixDevice.instance().setA2dpEnabled(cb.isChecked()) ) {
				result = true;
				mA2DP = cb.isChecked();
				// The soft reset is issued only after the write succeeds, which is why a failed
				// A2DP change leaves the headset running.
				PridarixDevice.instance().resetHeadset(BC07.ResetReason.SoftwareReset, true);
			}
			return result;
		}

		@Override
		protected void onPostExecute(CheckBox cb) {
			if ( !result ) {
				boolean checked = cb.isChecked();
				String toast = getResources().getString(R.string.failed_to) +
	    				(checked?getResources().getString(R.string.enable):getResources().getString(R.string.disable) )+ " A2dp";
        		Toast.makeText(ConfigurationActivity.this, 
	                	toast,
	                    Toast.LENGTH_SHORT).show();
			}
            cb.setChecked(mA2DP);
		}
	}
	/**
	 * Same flow as A2dpListener for the AAC setting, including the headset reset after a
	 * successful write.
	 */
	private class A2dpAacListener extends ToggleListener
	{
		private boolean result;
		
		@Override
		protected boolean doInBackground(CheckBox cb) {
			result = false;
			if ( PridarixDevice.instance().setA2dpAacEnabled(cb.isChecked()) ) {
				result = true;
				mA2dpAac = cb.isChecked();
				PridarixDevice.instance().resetHeadset(BC07.ResetReason.SoftwareReset, true);
			}
			return result;
		}

		@Override
		protected void onPostExecute(CheckBox cb) {
			if ( !result ) {
				boolean checked = cb.isChecked();
				String toast = getResources().getString(R.string.failed_to) +
	    				(checked?getResources().getString(R.string.enable):getResources().getString(R.string.disable) )+ " A2dp AAC";
        		Toast.makeText(ConfigurationActivity.this, 
	                	toast,
	                    Toast.LENGTH_SHORT).show();
			}
            cb.setChecked(mA2dpAac);
		}
	}
	
	/**
	 * Writes the multipoint setting, resets the headset after a success, and restores the box from
	 * mMultipoint.
	 */
	private class MultipointListener extends ToggleListener
	{
		private boolean result;
		
		@Override
		protected boolean doInBackground(CheckBox cb) {
			result = false;
			if ( PridarixDevice.instance().setMultipoint(cb.isChecked()) ) {
				result = true;
				mMultipoint = cb.isChecked();
				PridarixDevice.instance().resetHeadset(BC07.ResetReason.SoftwareReset, true);
			}
			return result;
		}

		@Override
		protected void onPostExecute(CheckBox cb) {
			if ( !result ) {
				boolean checked = cb.isChecked();
				String toast = getResources().getString(R.string.failed_to) +
	    				(checked?getResources().getString(R.string.enable):getResources().getString(R.string.disable) )+ " multipoint";
        		Toast.makeText(ConfigurationActivity.this, 
	                	toast,
	                    Toast.LENGTH_SHORT).show();
			}
            cb.setChecked(mMultipoint);
		}
	}
	
	private class SilentModeListener extends ToggleListener
	{
		private boolean result;
		
		@Override
		protected boolean doInBackground(CheckBox cb) {
			result = false;
			// Silent mode has no single setter, so the checkbox state chooses between the enable
			// and disable calls.
			if ( (cb.isChecked() ? 
					PridarixDevice.instance().enableSilentMode() : PridarixDevice.instance().disableSilentMode()) ) {
				mSilentMode = cb.isChecked();
				result = true;
			}
			return result;
		}

		@Override
		protected void onPostExecute(CheckBox cb) {
			if ( !result ) {
				boolean checked = cb.isChecked();
				String toast = getResources().getString(R.string.failed_to) +
	    				(checked?getResources().getString(R.string.enable):getResources().getString(R.string.disable) )+ " silent mode";
        		Toast.makeText(ConfigurationActivity.this, 
	                	toast,
	                    Toast.LENGTH_SHORT).show();
			}
            cb.setChecked(mSilentMode);
		}
	}
	
	/**
	 * Writes the voice announcement setting without a headset reset, and restores the box from
	 * mVoiceAnnouncements.
	 */
	private class VoiceAnnouncementsListener extends ToggleListener
	{
		private boolean result;
		
		@Override
		protected boolean doInBackground(CheckBox cb) {
			result = false;
			if ( PridarixDevice.instance().setVoiceAnnouncementMode(cb.isChecked()) ) {
				result = true;
				mVoiceAnnouncements = cb.isChecked();
			}
			return result;
		}

		@Override
		protected void onPostExecute(CheckBox cb) {
			if ( !result ) {
				boolean checked = cb.isChecked();
	    		String toast = getResources().getString(R.string.failed_to) +
	    				(checked?getResources().getString(R.string.enable):getResources().getString(R.string.disable) )+ " Voice Announcements";
        		Toast.makeText(ConfigurationActivity.this, 
	        		toast,
	                Toast.LENGTH_SHORT).show();
			}
            cb.setChecked(mVoiceAnnouncements);
		}
	}
	
	/**
	 * Base class for checkbox rows. On click it shows progress, runs doInBackground on a new
	 * thread, then posts onPostExecute to the UI thread.
	 */
	private abstract class ToggleListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// The platform toggles a CheckBox before calling its click listener, so isChecked()
			// here already holds the value the user asked for.
			final CheckBox cb = (CheckBox) v;

			showIndeterminateProgress();
	    	new Thread( new Runnable(){
		        public void run()
		        {
		        	// onPostExecute also handles the failure case (toast and revert)
		        	doInBackground(cb);
		        	// onPostExecute is queued only after doInBackground has finished, so it always
		        	// sees the result that doInBackground stored.
		        	runOnUiThread( new Runnable(){
		            	public void run()
		            	{
		            		onPostExecute(cb);
		            	}
	            	});
	        		hideIndeterminateProgress();
		        }
	    	}).start();
		}
		
		protected abstract boolean doInBackground(CheckBox cb);
		protected abstract void onPostExecute(CheckBox cb);
	}
	
	/**
	 * Base class for dialog clicks. The clicked index is passed to doInBackground on a new thread,
	 * and onPostExecute and the dismissal run on the UI thread only when it returns true.
	 */
	abstract protected class DialogListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(final DialogInterface d, final int which) {
			showIndeterminateProgress();
	    	new Thread( new Runnable(){
		        public void run()
		        {
		        	// On failure neither onPostExecute nor the dismissal runs, so a single-choice
		        	// list stays open and the row's label keeps its old text.
		        	if ( doInBackground(which) ) {
		        		runOnUiThread( new Runnable(){
			            	public void run()
			            	{
			            		onPostExecute(which);
			            		d.dismiss();
			            	}
		            	});
		        	}
	        		hideIndeterminateProgress();
		        }
	    	}).start();
		}
		
		protected abstract boolean doInBackground(int which);
		protected abstract void onPostExecute(int which);
	}
	
	/**
	 * Shows a single-choice list whose item taps go to DialogListener.onClick. The tapped index
	 * becomes `which` for the subclass's doInBackground and onPostExecute.
	 */
	protected abstract class SingleChoiceItemsListener extends DialogListener implements View.OnClickListener
	{
		TextView tv;
        final String[] strings;
        final String title;
        final Enum selected;
        
		SingleChoiceItemsListener(String title, String[] strings, Enum selected) {
			this.strings = strings;
			this.title = title;
            this.selected = selected;
		}
		
		@Override
		public void onClick(View v) {
			tv = (TextView) v;
			AlertDialog.Builder ab = new AlertDialog.Builder(ConfigurationActivity.this);
			ab.setTitle( title );
			// The preselected entry is the ordinal of the value captured when the listener was
			// built, so selected must be non-null. showConfiguration ensures this by creating
			// these listeners only for non-null modes.
			ab.setSingleChoiceItems(strings, selected.ordinal(), this);
			ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					d.dismiss();
				}
			});
			ab.show();
		}
	}
	
	private class FriendlyNameListener extends EditTextListener
	{
		FriendlyNameListener() {
			super("Friendly Name", mFriendlyName);
		}
		
		@Override
		public void onClick(View v) {
			super.onClick(v);
			// The EditText is created inside super.onClick, so it can be prefilled only after that
			// call returns.
			input.setText(mFriendlyName);
		}

		@Override
		protected boolean doInBackground(int which) {
			boolean result = false;
			// Reads the typed name on the worker thread. The cached name changes only when the
			// device accepts the new name.
			String value = input.getEditableText().toString();
			if ( value != null ) {
				if ( PridarixDevice.instance().setFriendlyName(value) ) {
					mFriendlyName = value;
					result = true;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(int which) {
			// Shows the accepted name on the row's button, which was kept as tv when the dialog
			// opened.
			tv.setText(mFriendlyName);
		}
	}
	
	/**
	 * Same flow as FriendlyNameListener for the stored phone number, prefilled from
	 * storedPhoneNumber.
	 */
	private class PhoneNumberListener extends EditTextListener
	{
		PhoneNumberListener() {
			super(getResources().getString(R.string.stored_phone_number), storedPhoneNumber);
		}
		
		@Override
		public void onClick(View v) {
			super.onClick(v);
			input.setText(storedPhoneNumber);
		}

		@Override
		protected boolean doInBackground(int which) {
			boolean result = false;
			String value = input.getEditableText().toString();
			if ( value != null ) {
				if ( PridarixDevice.instance().setStoredPhoneNumber(value) ) {
					storedPhoneNumber = value;
					result = true;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(int which) {
			tv.setText(storedPhoneNumber);
		}
	}
	
	/**
	 * The tapped index is mapped back to a BC03.DialMode constant, and the headset is soft-reset
	 * once the device accepts it.
	 */
	private class DialModeListener extends SingleChoiceItemsListener
	{
		DialModeListener() {
			super( getString(R.string.dial_mode), dialModeStrings, dialMode);
		}

		@Override
		protected boolean doInBackground(int which) {
			boolean result;
			// values()[which] relies on the list order matching the enum order. For example,
			// tapping the third entry selects the constant with ordinal 2.
			if ( PridarixDevice.instance().setDialMode(BC03.DialMode.values()[which]) ) {
				PridarixDevice.instance().resetHeadset(BC07.ResetReason.SoftwareReset, true);
				result = true;
			} else {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(int which) {
			tv.setText(dialModeStrings[which]);
		}
	}
	/**
	 * Same flow as DialModeListener for BC07.DialOptions.
	 */
	private class DialOptionsListener extends SingleChoiceItemsListener
	{
		DialOptionsListener() {
			super(getString(R.string.dial_options), dialOptionsStrings, dialOptions);
		}

		@Override
		protected boolean doInBackground(int which) {
			boolean result;
			if ( PridarixDevice.instance().setDialOptions(BC07.DialOptions.values()[which]) ) {
				PridarixDevice.instance().resetHeadset(BC07.ResetReason.SoftwareReset, true);
				result = true;
			} else {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(int which) {
			tv.setText(dialOptionsStrings[which]);
		}
	}
	/**
	 * Sets the in-call press-and-hold action from the tapped index.
	 */
	private class ButtonModeListener extends SingleChoiceItemsListener
	{
		ButtonModeListener() {
			super(getString(R.string.incall_press_hold), buttonModeStrings, buttonMode);
		}

		@Override
		protected boolean doInBackground(int which) {
			boolean result;
			// Only two modes are mapped: index 0 selects NoiseAssassinOrMuteInCall, and any other
			// index selects VolumeAdjustment.
			JciDevice.ButtonMode mode = (which == 0) ?
					JciDevice.ButtonMode.NoiseAssassinOrMuteInCall : JciDevice.ButtonMode.VolumeAdjustment;
			if ( PridarixDevice.instance().setButtonMode( mode ) ) {
				PridarixDevice.instance().resetHeadset(BC07.ResetReason.SoftwareReset, true);
				result = true;
			} else {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(int which) {
			tv.setText(buttonModeStrings[which]);
		}
	}
	/**
	 * Same flow as DialModeListener for BC07.DoublePressMode, mapping the tapped index by enum
	 * order.
	 */
	private class DoublePressModeListener extends SingleChoiceItemsListener
	{
		DoublePressModeListener() {
			super(getString(R.string.double_press_mode), doublePressModeStrings, doublePressMode);
		}

		@Override
		protected boolean doInBackground(int which) {
			boolean result;
			BC07.DoublePressMode mode = BC07.DoublePressMode.values()[which];
			if ( PridarixDevice.instance().setDoublePressMode( mode ) ) {
				PridarixDevice.instance().resetHeadset(BC07.ResetReason.SoftwareReset, true);
				result = true;
			} else {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(int which) {
			tv.setText(doublePressModeStrings[which]);
		}
	}
	
	/**
	 * Lets the user pick a command type and type a value, then posts both to the device with
	 * postCustomRequest on a worker thread.
	 */
	private class CustomRequestListener extends DialogListener implements View.OnClickListener
	{
		/**
		 * Resolved when the listener is constructed, which happens while showConfiguration runs
		 * and resources are available.
		 */
		final String title = getResources().getString(R.string.custom_request);
		EditText input;
		Spinner spinner;
		TextView tv;
		
		@Override
		public void onClick(View v) {
			tv = (TextView) v;
			View view = LayoutInflater.from(ConfigurationActivity.this).inflate(R.layout.custom_request, null);
			input = (EditText) view.findViewById(R.id.editText1);
			spinner = (Spinner) view.findViewById(R.id.spinner1);
			// The spinner lists every CommandType constant in declaration order, so a spinner
			// position equals that constant's ordinal.
			spinner.setAdapter(new CommandTypeAdapter());
			AlertDialog dialog = new AlertDialog.Builder(ConfigurationActivity.this)
					.setTitle(title)
					.setView(view)
					.setPositiveButton(android.R.string.ok, this)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						} 
					})
					.create();
			dialog.show();
		}
		
		/**
		 * Adapter over JciCommands.CommandType.values(). The item id is the position, and both
		 * views are the platform's simple spinner layouts labelled with the constant's toString().
		 */
		public class CommandTypeAdapter extends BaseAdapter implements SpinnerAdapter
    	{
			@Override
			public int getCount() { return JciCommands.CommandType.values().length ; }

			@Override
			public JciCommands.CommandType getItem(int position) { return JciCommands.CommandType.values()[position]; }

			@Override
			public View getDropDownView(int position, View v, ViewGroup parent) {
				v = View.inflate(ConfigurationActivity.this, android.R.layout.simple_spinner_dropdown_item, null);
				((CheckedTextView)v).setText(JciCommands.CommandType.values()[position].toString());
				return v;
			}

			@Override
			public long getItemId(int position) { return position; }

			@Override
			public View getView(int position, View v, ViewGroup parent) {
				v = View.inflate(ConfigurationActivity.this, android.R.layout.simple_spinner_item, null);
				((TextView)v).setText(JciCommands.CommandType.values()[position].toString());
				return v;
			}
    	} 
		
		@Override
		protected boolean doInBackground(int which) {
			boolean result = false;
			String value = input.getEditableText().toString();
			if ( value != null ) {
				int index = spinner.getSelectedItemPosition();
				// Maps the spinner position back to its CommandType constant by ordinal, matching
				// the order the adapter lists them in.
				JciCommands.CommandType type = JciCommands.CommandType.values()[index];
				if ( PridarixDevice.instance().postCustomRequest(type, value) ) {
					result = true;
				}
			}
			return result;
		}

		/**
		 * Nothing is shown after a custom request, and the dialog closes through the standard
		 * positive-button behaviour.
		 */
		@Override
		protected void onPostExecute(int which) {
		}
	}
}
