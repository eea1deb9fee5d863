package com.pridarix.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Indeterminate progress dialog that the user cannot cancel.
 */
public class ProgressView extends ProgressDialog {

	public ProgressView(Context context) {
		super(context);
	}

	/**
	 * Creates and shows the dialog. Call it on the UI thread.
	 */
	public static ProgressView show(Context context, CharSequence title, CharSequence message) {
		ProgressView pv = new ProgressView(context);
		pv.setTitle(title);
		pv.setMessage(message);
		pv.setIndeterminate(true);
		pv.setCancelable(false);
		pv.show();
		return pv;
	}
}
