/*
 * Lists calendar instances from now to two weeks ahead, read through the calendar service's
 * instances URI and shown with AgendaAdapter. Tapping a row opens EventActivity; when the host
 * intent carries CMD_PICK_EVENT it is started for a result, and a returned event is passed back to
 * the host before it finishes. A receiver registered between onStart and onStop refreshes the list
 * on a headline broadcast. It also offers speech output, creating the engine on first use.
 */
package com.pridarix.companion.calendar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.R;
import com.pridarix.companion.datamodel.SystemEvents;

import java.util.Date;

/**
 * Creating a fragment with newInstance() is preferred. However, when
 * the UI framework re-creates the fragment because the user has switched
 * screens, the fragment gets constructed via its default constructor. In order
 * to work around this issue, we need our fragment class to provide a public
 * no-arg constructor. Creating the fragment via a constructor with parameters
 * will throw an exception when the UI framework re-creates the fragment.
 * 
 */
public class AgendaFragment extends Fragment implements TextToSpeech.OnInitListener {

    private static final String TAG = AgendaFragment.class.getSimpleName();

    public AgendaFragment() {
	}

    public static AgendaFragment newInstance() {
        AgendaFragment f = new AgendaFragment();
        return f;
    }

    private View agendaFragmentView;
    public static final int CMD_PICK_EVENT = 1;
	public static final String EXTRA_CMD = "launchCMD";
    /**
     * -1 means normal browsing; set from the host intent in onCreateView.
     */
    private int launchCmd = -1;
	/**
	 * Passed to registerReceiver so onReceive runs on the looper of the thread that built the
	 * fragment.
	 */
	private final Handler mHandler = new Handler();
	
	/**
	 * Text requested before the engine finished starting; spoken and cleared in onInit.
	 */
	private String mSaveText;
	private TextToSpeech tts;
	
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only rebinds rows from the current cursor through notifyDataSetChanged; it does not
			// query again.
			if (intent.getAction().equals(
					"com.pridarix.companion.CALENDAR_HEADLINE")) {
				ListView lv = (ListView) agendaFragmentView.findViewById(R.id.agenda_list);
				((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// With no container nothing is inflated and agendaFragmentView stays null.
		if (container == null) {
			return null;
		}

		agendaFragmentView = inflater.inflate(R.layout.list_example,
				container, false);
		Cursor cursor = readCalendar(getActivity());
		
		// Lets the activity manage the cursor through its own lifecycle.
		getActivity().startManagingCursor(cursor);
		String[] columns = new String[] { "title", "description" };

		AgendaAdapter aa = new AgendaAdapter(getActivity(),
				R.layout.list_example_entry, cursor, columns, new int[] {
						R.id.title, R.id.when });

		ListView lv = (ListView)agendaFragmentView.findViewById(R.id.agenda_list);
		lv.setAdapter(aa);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), EventActivity.class);
				// The row id appended to the instances URI identifies the tapped event for
				// EventActivity.
				intent.setData(ContentUris.withAppendedId(Uri.parse(PridarixCalendarService.getContentUri()
						+ "/instances/when"), id));
				// Read at click time, so the value assigned later in onCreateView applies.
				if (launchCmd == CMD_PICK_EVENT) {
					intent.putExtra(EXTRA_CMD, CMD_PICK_EVENT);
				    startActivityForResult(intent, CMD_PICK_EVENT);
				} else {
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.pull_up, R.anim.dummy);
				}
			}
		});
		
		// Read from the activity's intent, not from the fragment arguments.
		launchCmd = getActivity().getIntent().getIntExtra(EXTRA_CMD, -1);
		
		if (launchCmd == CMD_PICK_EVENT) {
			View v = agendaFragmentView.findViewById(R.id.agenda_pick_event);
			v.setVisibility(View.VISIBLE);
		}

		return agendaFragmentView;
	}

	public static Cursor readCalendar(Context context) {
		ContentResolver contentResolver = context.getContentResolver();
		// The two appended ids are the window start and end in epoch milliseconds: now and now
		// plus 14 days.
		Uri.Builder builder = Uri.parse(PridarixCalendarService.getContentUri() + "/instances/when")
														.buildUpon();
		long now = new Date().getTime();
		ContentUris.appendId(builder, now);
		ContentUris.appendId(builder, now + DateUtils.WEEK_IN_MILLIS * 2);
		Cursor eventCursor = contentResolver.query(builder.build(), Instance
				.getProjection(), null, null, "startDay ASC, startMinute ASC");
		return eventCursor;
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CMD_PICK_EVENT) {
            if (resultCode == Activity.RESULT_OK) {
               // if we selected a calendar event, pass it back to activity that launched us.
                if (data.hasExtra("eventId")) {
                    // Without an eventId extra no result is set, yet the host still finishes.
                    getActivity().setResult(Activity.RESULT_OK, data);
                }
                getActivity().finish();
            }
        }
    }

	@Override
	public void onInit(int status) {
		// Speaks text that speak held while the engine was starting.
		if (mSaveText != null) {
			speak(mSaveText);
			mSaveText = null;
		}
	}
	
	/**
	 * The first call creates the engine and defers the text; later calls flush anything still
	 * playing.
	 */
	public void speak(String text) {
		if (tts == null) {
			mSaveText = text;
			tts = new TextToSpeech(getActivity(), this);
		} else {
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}
	
	@Override 
	public void onStart() {
		super.onStart();
		// Repeats onCreateView's visibility choice and also hides the pick banner in normal mode.
		View v = agendaFragmentView.findViewById(R.id.agenda_pick_event);
		if (launchCmd == CMD_PICK_EVENT) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}

        IntentFilter intentToReceiveFilter = new IntentFilter();

        intentToReceiveFilter
                .addAction("com.pridarix.companion.CALENDAR_HEADLINE");
        
        getActivity().registerReceiver(mIntentReceiver, intentToReceiveFilter,
        			   null, mHandler);    
	}
	
    @Override
    public void onResume() {
        super.onResume();
        
        SystemEvents activity = SystemEvents.getPageViewEvent( TAG );        
        SystemEvents.builder.insert( CompanionProvider.getDatabase(), activity );
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        getActivity().unregisterReceiver(mIntentReceiver);
    }	
}
