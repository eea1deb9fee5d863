/*
 * Shows a static message layout whose click behavior depends on an integer mode passed in the
 * launching intent; the two static helpers set that mode and start the activity. Only the
 * get-jambox mode acts on a click, opening a web page.
 */
package com.pridarix.companion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class LiveAudioMessageActivity extends Activity {

	public static String EXTRA_PARAM_LIVEAUDIO_MESSAGE = "liveaudio_msg";
	public static int EXTRA_PARAM_VALUE_UPDATEFIRMWARE = 1;
	public static int EXTRA_PARAM_VALUE_GETJAMBOX = 2;
	
	private int mode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.liveaudio_messages);
		
		// A missing extra gives 0, which matches neither mode, so clicks do nothing.
		mode = getIntent().getIntExtra(EXTRA_PARAM_LIVEAUDIO_MESSAGE, 0);	
	}
	
	public static void startActivityWithUpdateFirmwareMsg(Context context, boolean astask) {
		Intent i = new Intent(LiveAudioMessageActivity.class.getName());
		// The new-task flag lets callers start this from a non-Activity context such as a service.
		if (astask) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(EXTRA_PARAM_LIVEAUDIO_MESSAGE, EXTRA_PARAM_VALUE_UPDATEFIRMWARE);
		context.startActivity(i);
	}
	
	public static void startActivityWithGetJamboxMsg(Context context, boolean astask) {
		Intent i = new Intent(LiveAudioMessageActivity.class.getName());
		if (astask) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(EXTRA_PARAM_LIVEAUDIO_MESSAGE, EXTRA_PARAM_VALUE_GETJAMBOX);
		context.startActivity(i);
	}
	
	public void onMessageClicked(View view) {
		if (mode == EXTRA_PARAM_VALUE_GETJAMBOX) {
			// open the live audio page in default browser
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/liveaudio"));
			startActivity(browserIntent);
		}
	}
	
}
