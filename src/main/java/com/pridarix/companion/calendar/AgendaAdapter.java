/*
 * Binds each calendar instance row to an agenda list item: title, calendar colour, time range, an
 * in-progress marker, a dial-in or location line and a day banner. Each row is parsed into an
 * Instance, and the banner logic peeks at the previous row, so the cursor must arrive sorted by
 * start day.
 */
package com.pridarix.companion.calendar;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pridarix.companion.R;
import com.pridarix.util.Fonts;

import java.util.Date;

public class AgendaAdapter extends SimpleCursorAdapter {
	
	@SuppressWarnings("unused")
	private static final String TAG = AgendaAdapter.class.getSimpleName();
	
	/**
	 * Layout resource kept for newView, which inflates it itself instead of relying on the
	 * superclass.
	 */
	int layout;

	public AgendaAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.layout = layout;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(layout, parent, false);
		// Fonts are applied once at inflation; recycled views keep them.
		Fonts.setTypeface(v, Fonts.tfGothamBook);
		return v;

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Instance instance = new Instance(context, cursor);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView when = (TextView) view.findViewById(R.id.when);
		title.setText(instance.title);
		
		View vCalColor = view.findViewById(R.id.vCalColor);
		vCalColor.setBackgroundColor(instance.color);
		
		when.setText(instance.getEventRange(context));
		TextView inProgressText = (TextView) view.findViewById(R.id.inprogress);
		// Compared with the clock at bind time, so the marker changes only when the row is
		// rebound.
		if (instance.inProgress(new Date().getTime())) {
			inProgressText.setVisibility(View.VISIBLE);
		} else {
			inProgressText.setVisibility(View.GONE);
		}
		
		TextView conf = (TextView) view.findViewById(R.id.conf);
		View layout = view.findViewById(R.id.conf_layout);
        Instance.DialinNumberItem dialIns = instance.getDialInNumber();
        Instance.DialinNumberItem passcodes = instance.getAccessCode();
        String dialInInfo = new String();
        
        // Dial-in text is chosen in this order: custom dialer string, phone number with access
        // code, phone number alone; the location is shown only when all of these are empty.
        if (instance.useJbcDialer()) {
            String custom = instance.jbcDialer();
            if (custom != null && custom.length() > 0) {
                // Each run of '#' and ',' becomes two spaces, so "555#,1234" shows as "custom: 555
                // 1234".
                dialInInfo = "custom: " + custom.replaceAll("[#,]+", "  ");
            }
        } else if (dialIns != null) {
            // The access code is appended only when the dial-in number is not itself of the
            // JBCDIALER type.
            if(passcodes != null && dialIns.type() != Instance.NumberType.JBCDIALER) {
                dialInInfo = "tel: " + dialIns.text() + " code: " + passcodes.text();
            } else {
                dialInInfo = "tel: " + dialIns.text();
            }
        }
        
		if (dialInInfo.length() > 0) {
			view.findViewById(R.id.call_icon).setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			conf.setText(dialInInfo);
		} else if (instance.location != null && instance.location.length()>0) {
			conf.setText(instance.location);
			view.findViewById(R.id.call_icon).setVisibility(View.GONE);
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}
		
		TextView banner = (TextView) view.findViewById(R.id.day_banner);
		// Stays 0 for the first row, so that row gets a banner unless its start day is also 0.
		int previousDay = 0;
		int currentPosition = cursor.getPosition();
		if (cursor.moveToPrevious()) {
			previousDay = cursor.getInt(Instance.INDEX_START_DAY);
			// Restores the position so the cursor is left on the row being bound.
			cursor.moveToPosition(currentPosition);
		}
		// Only the first row of each start day shows the banner; three events on one day show it
		// once, above the first.
		if (instance.startDay == previousDay) {
			banner.setVisibility(View.GONE);
		} else {
			banner.setVisibility(View.VISIBLE);
			Time t = new Time();
			// startDay is a Julian day number; setJulianDay returns the matching milliseconds for
			// date formatting.
			long millis = t.setJulianDay(instance.startDay);
			String dayString = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_DATE).toString();
			banner.setText(dayString);
		}
	}

}
