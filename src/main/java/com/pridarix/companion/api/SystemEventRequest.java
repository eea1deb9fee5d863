/*
 * Uploads pending system event records from the local database as one JSON POST and deletes them
 * once the request commits. setUp selects events whose needs-sync bit is set, oldest first, and
 * inside a transaction marks each as pending with this request's id before building the body.
 * commit then deletes the events that were sent.
 */
package com.pridarix.companion.api;

import android.content.Context;

import com.pridarix.annotations.Builder;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.util.JBLog;

public class SystemEventRequest extends JCRequest<Boolean> {
	private static final String TAG = SystemEventRequest.class.getSimpleName();
	private final String where = "sync_state & ? != 0";
	private final String[] args = new String[] { Integer.toString(SystemEvents.SystemEventsNeedsSync) };
	private final String order = "time_started ASC"; 
	private SystemEvents[] events = new SystemEvents[0];
	
	public SystemEventRequest(Context context, int delay) {
		super(context, delay, null);
	}

	
	@Override
	protected boolean setUp() {
		if (!super.setUp()) {
			return false;
		}


		db.beginTransaction();
		try {
			events = SystemEvents.builder.query( // Mark events as in use
					db, null, where, args, order, null);
			// Returning here ends the transaction without marking it successful, and no request is
			// sent.
			if (events == null || events.length == 0) {
				JBLog.e(TAG, "SystemEventRequest >>> No system events found");
				return false;
			}
			
			for (SystemEvents ev: events) {
				ev.request_id = request_id;
				// Clears the needs-sync bit and sets the pending bit, so a later query with this
				// where clause does not select the same events again.
				ev.sync_state &= ~SystemEvents.SystemEventsNeedsSync;
				ev.sync_state |= SystemEvents.SystemEventsSyncPending;
				SystemEvents.builder.updateWhereEquals(db, ev, "_id");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		SystemEvents.Array array = 
			new SystemEvents.Array();
		array.events = events;
		uri = MyJbUrl.getSystemEventsUrl();
		request.setUri(uri);
		request.setRequestType("POST");
		request.setJsonData(Builder.generateJson(array));
		return true;
	}

	@Override
	protected boolean commit(String json) {
		// Uses the events array kept from setUp, so only events included in this upload are
		// removed.
		for (SystemEvents ev: events) {
			SystemEvents.builder.delete(db, ev.id);
		}
		setResult(true);
		return true;
	}
	
	/**
	 * Send the necessary request
	 * @param context used to create the request.
	 */
	public static void syncSystemEvents(Context context, int delay) {
		new SystemEventRequest(context, delay).submit();
	}
}
