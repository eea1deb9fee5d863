package com.pridarix.companion;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridarix.companion.api.ImageRequest;
import com.pridarix.companion.datamodel.App;
import com.pridarix.util.Fonts;

import java.util.ArrayList;

/**
 * The voices list of the home screen: one row per App with its icon, its title, a mark on the
 * device's current voice and a play control. The play control's tag is the row's App and its click
 * goes to the activity's onPlay listener, which sets App.is_loading and is_playing. Tapping a row
 * of another voice shows the activity's installSoundsLayout; its tvOk hides it again.
 */
public class SoundsAdapter extends BaseAdapter {

	/** the device's voice id from partition 0, -1 while unknown (always for legacy devices) */
	public int currentVoiceId = -1;
	/** the server's audio_app_id for legacy devices, null while unknown */
	public String audioAppId = null;
	/** the voices from the server, in their order */
	public ArrayList<App> apps = new ArrayList<App>();

	private final HomeFragmentActivity activity;
	private final View.OnClickListener onPlay;
	private final boolean legacy;

	private final View.OnClickListener onRowClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.installSoundsLayout.setVisibility(View.VISIBLE);
		}
	};

	public SoundsAdapter(HomeFragmentActivity activity, View.OnClickListener onPlay, boolean legacy) {
		this.activity = activity;
		this.onPlay = onPlay;
		this.legacy = legacy;
		activity.installSoundsLayout.findViewById(R.id.tvOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundsAdapter.this.activity.installSoundsLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Legacy devices name their voice by the server app id (App.id); the others report the device
	 * voice id, which is the app's appId.
	 */
	private boolean isCurrent(App app) {
		if (legacy) {
			return audioAppId != null && audioAppId.equals(app.id);
		}
		return currentVoiceId != -1 && String.valueOf(currentVoiceId).equals(app.appId);
	}

	@Override
	public int getCount() {
		return apps == null ? 0 : apps.size();
	}

	@Override
	public App getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.sounds_item, parent, false);
			Fonts.setTypeface(convertView, Fonts.tfGothamBold);
		}
		App app = getItem(position);
		boolean current = isCurrent(app);

		ImageRequest.setImage(app.icon_image_url, (ImageView) convertView.findViewById(R.id.ivIcon));
		((TextView) convertView.findViewById(R.id.tvTitle)).setText(app.title);
		convertView.findViewById(R.id.ivCheck).setVisibility(current ? View.VISIBLE : View.GONE);
		convertView.setOnClickListener(current ? null : onRowClick);
		convertView.setClickable(!current);

		ImageView ivPlay = (ImageView) convertView.findViewById(R.id.ivPlay);
		ivPlay.setTag(app);
		ivPlay.setOnClickListener(onPlay);
		// While loading the spinner replaces the control; while playing it shows pause, which stops.
		ivPlay.setVisibility(app.is_loading ? View.INVISIBLE : View.VISIBLE);
		ivPlay.setImageResource(app.is_playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		((ProgressBar) convertView.findViewById(R.id.pbLoading)).setVisibility(app.is_loading ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
