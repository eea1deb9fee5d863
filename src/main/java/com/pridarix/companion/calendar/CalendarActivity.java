/*
 * Presents a two-row menu for the calendar features and starts the agenda or agenda-settings
 * screen for the tapped row, logging a page view on each resume. Rows come from fixed headline and
 * subtext maps bound by a SimpleAdapter.
 */
package com.pridarix.companion.calendar;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pridarix.companion.AgendaSettingsActivity;
import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.R;
import com.pridarix.companion.datamodel.SystemEvents;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Create the UI activity corresponding to the Agenda Service group of calendar
 * features. It acts as a router to the agenda view and the notification
 * settings.
 */

public class CalendarActivity extends ListActivity implements SimpleAdapter.ViewBinder {
    /**
     * the standard Android logging tag
     */
	private final static String TAG = CalendarActivity.class.getSimpleName();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		
		// Row order here defines the positions handled in onListItemClick: 0 is the agenda, 1 the
		// settings.
		ArrayList<HashMap<String, String>> al = new ArrayList<HashMap<String, String>>();
		
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("headline", "View Agenda");
		hm.put("subtext", "View upcoming events in your calendar");
		al.add(hm);
		
		hm = new HashMap<String, String>();
		hm.put("headline", "Notification Settings");
		hm.put("subtext", "Play notifications, play reminders, hear full message prompt");
		al.add(hm);
		
		SimpleAdapter sa = new SimpleAdapter(this, al, R.layout.calendar_home_entry, 
				new String[] {"headline", "subtext"}, new int[] {R.id.headline, R.id.subtext});
		// setViewValue returns false for every view, so the adapter's default text binding fills
		// both fields.
		sa.setViewBinder(this);
		setListAdapter(sa);
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		
		SystemEvents pageview = SystemEvents.getPageViewEvent( TAG );
        SystemEvents.builder.insert( CompanionProvider.getDatabase(), pageview );
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        switch (position) {
        case 0:
            // The intent action is the activity's full class name, so it resolves only if that
            // activity declares this action in its intent filter.
            Intent i = new Intent(AgendaActivity.class.getName());
            startActivity(i);
            break;
        case 1:
            i = new Intent(AgendaSettingsActivity.class.getName());
            startActivity(i);
            break;
        }
    }

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		return false;
	}
}
