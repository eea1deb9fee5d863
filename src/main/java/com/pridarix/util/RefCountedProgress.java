/*
 * Shows one shared progress view while any show call still lacks a matching hide.
 */
package com.pridarix.util;

import android.app.Activity;

public class RefCountedProgress {

	private int count = 0;
	private ProgressView pv;
	
	public synchronized void show( final Activity activity ) {
		if ( count++ == 0 ) {
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					synchronized ( RefCountedProgress.this ) {
						// Rechecks under the lock because hide may bring count to zero before this
						// runs.
						if ( count > 0 && pv == null ) {
							pv = ProgressView.show(activity, "", "");
						}
					}
				}} );
		
		}
	}

	public synchronized void hide() {
		if ( --count == 0 && pv != null ) {
			pv.dismiss();
			pv = null;
		}
	}
	
}
