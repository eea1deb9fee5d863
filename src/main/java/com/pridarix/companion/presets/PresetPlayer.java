/*
 * Plays one Preset at a time as an app-wide singleton. It tracks the current track, shuffle and
 * repeat settings, a rough elapsed-time counter and an ongoing media notification. Preset and
 * track are held through WeakReferences, so most methods check for null first. User commands and
 * MusicService events end in setPlayingTrack, which unloads the old track, loads the new one and
 * calls resume; resume and stop set isPlaying and redraw the notification. At the end of a preset,
 * playback either repeats it or moves along the ring of presets that reloadPresets builds.
 */
package com.pridarix.companion.presets;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.pridarix.audiowidgets.PridarixDevice;
import com.pridarix.audiowidgets.PridarixDeviceInfo;
import com.pridarix.companion.CompanionApplication;
import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.HomeFragmentActivity;
import com.pridarix.companion.R;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.companion.presets.MusicService.MusicServiceEvent;
import com.pridarix.util.JBLog;

import java.lang.ref.WeakReference;

public class PresetPlayer implements MusicService.MusicServiceListener, AudioManager.OnAudioFocusChangeListener, PridarixDevice.PridarixDeviceListener {

	public static enum RepeatMode {
		RepeatNone, RepeatAll
	}

	/**
	 * Created lazily by instance and cleared by release. release leaves the MusicService listener
	 * registered, so onMusicServiceEvent compares against this to ignore events reaching a
	 * released player.
	 */
	private static PresetPlayer _instance;

	protected static final String	TAG								= PresetPlayer.class.getSimpleName();

	// Intents for RemoteView
	static final String				MEDIA_PLAY_PAUSE				= PresetPlayer.class.getName() + ".PLAY_PAUSE";
	static final String				MEDIA_NEXT						= PresetPlayer.class.getName() + ".NEXT";
	static final String				MEDIA_PREVIOUS					= PresetPlayer.class.getName() + ".PREVIOUS";
	/**
	 * One fixed id, so each notify replaces the same notification and cancel removes it.
	 */
	private static final int				notifyID						= 4012;

	/**
	 * The player does not keep the preset or track alive, and get() returns null once they are
	 * collected.
	 */
	private WeakReference<Preset>		preset			= new WeakReference<Preset>(null);
	private WeakReference<Track>		playingTrack	= new WeakReference<Track>(null);

	RepeatMode						repeatMode		= RepeatMode.RepeatNone;
	boolean							isShuffleEnabled= false;

	boolean							isStreaming		= false;
	boolean							isPlaying		= false;

	/**
	 * elapsed grows by step every step milliseconds while the timer runs, and progress is elapsed
	 * divided by duration, so duration must use the same unit. With duration 0 the float division
	 * gives Infinity or NaN instead of throwing.
	 */
	private int						duration;
	private int						elapsed;
	private final int						step			= 500;
	private Runnable					timer;
	private final Handler					handler;

	// Used for remote control API
	private final AudioManager				am;
	private final ComponentName				responder;

	// Audio focus helper
	protected final AudioFocusHelper		audioFocus;

	// RemoteView
	private final RemoteViews				remoteViews;

	// @formatter:off

	public static void init() {
		instance();
	}

	public static PresetPlayer instance() {
		if (_instance == null) {
			_instance = new PresetPlayer();
		}
		return _instance;
	}

	/**
	 * Removes the device listener and the pending timer before dropping the instance, so the next
	 * instance call builds a fresh player.
	 */
	public static void release() {
		if (_instance != null) {
			PridarixDevice.instance().removeDeviceListener(_instance);
			_instance.handler.removeCallbacks(_instance.timer);
			_instance = null;
		}
	}

	// @formatter:on
	private PresetPlayer() {
		elapsed = 0;
		// Reschedules itself on each run, so it ticks every step until removeCallbacks. elapsed is
		// reset only in setPlayingTrack, so pausing and resuming keeps counting from where it
		// stopped.
		timer = new Runnable() {
			@Override
			public void run() {
				elapsed += step;
				handler.postDelayed(timer, step);
				if (progressListener != null) {
					progressListener.onPlayerProgress((float) elapsed / (float) duration);
				}
			}
		};
		// Uses the main looper, so timer ticks and progress callbacks run on the main thread.
		handler = new Handler(Looper.getMainLooper());

		am = (AudioManager) CompanionApplication.getApp().getSystemService(Context.AUDIO_SERVICE);
		responder = new ComponentName(CompanionApplication.getApp().getPackageName(),
				RemoteControlReceiver.class.getName());

		audioFocus = new AudioFocusHelper(CompanionApplication.getApp(), this);

		MusicService.addListener(this);

		//@formatter:off
		final Context	context		= CompanionApplication.getApp().getApplicationContext();
		remoteViews	= new RemoteViews(context.getPackageName(), R.layout.music_controls_normal);
		{
			PendingIntent pi;
			Intent intent = new Intent(MEDIA_PLAY_PAUSE);
			// All three PendingIntents use request code 0, but their actions differ. Android
			// therefore keeps them separate instead of one replacing another.
			pi = PendingIntent.getBroadcast(context,	0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.ivPlayPause, pi);

			intent = new Intent(MEDIA_NEXT);
			pi = PendingIntent.getBroadcast(context,	0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.ivNext, pi);

			intent = new Intent(MEDIA_PREVIOUS);
			pi = PendingIntent.getBroadcast(context,	0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.ivPrevious, pi);
		}
		//@formatter:on

		PridarixDevice.instance().addDeviceListener(this);

	}

	public void clear() {
		preset.clear();
		playingTrack.clear();
	}

	interface ProgressListener {
		void onPlayerProgress(float progress);
	}

	private ProgressListener	progressListener;

	void setProgressListener(final ProgressListener listener) {
		progressListener = listener;
	}

	/**
	 * Stops and unloads the current track before switching, and zeroes duration. It does not start
	 * playback, so callers follow with playFirst or playLast.
	 */
	public void setPreset(final Preset preset) {
		if (preset == null) throw new IllegalArgumentException("Preset is null");

		stop();
		final Track prev = playingTrack.get();
		if (prev != null) {
			prev.unload();
		}
		playingTrack.clear();
		duration = 0;
		this.preset.clear();
		this.preset = new WeakReference<Preset>(preset);
	}

	public Preset getPreset() {
		return preset.get();
	}

	public Track getPlayingTrack() {
		return playingTrack.get();
	}

	/**
	 * Returns a 1-based position in the original track order, not the shuffled order. An unknown
	 * track reports 1, and a preset must be set.
	 */
	public int getCurrentTrackPosition() {
		return getPreset().getTrackPosition(playingTrack.get()) + 1;
	}

	public MusicService getService() {
		return MusicService.fromPreset(preset.get());
	}

	public int getCompletion() {
		return 0;
	}

	public void stop() {
		stop(false);
	}

	/**
	 * The track is stopped and the stop event logged only while playing. The timer is cancelled,
	 * isPlaying cleared and the notification redrawn on every call.
	 */
	public void stop(final boolean logAnalyticsData) {
		final Track track = playingTrack.get();
		if (track != null && isPlaying) {
			JBLog.e(TAG, "Stopping ...");
			track.stop();

			if (logAnalyticsData) {
				SystemEvents event = SystemEvents.getTrackStoppedEvent(track.name(), track.artists(), track.album());
				SystemEvents.builder.insert(CompanionProvider.getDatabase(), event);
			}
		}
		handler.removeCallbacks(timer);
		isPlaying = false;
		updateRemoteView();
	}

	/**
	 * Requests audio focus first. With no current track it starts the first one instead: playFirst
	 * goes through setPlayingTrack, which calls resume again with a track loaded.
	 */
	public void resume() {
		audioFocus.requestFocus();

		JBLog.e(TAG, "Resuming ...");
		final Track track = playingTrack.get();
		if (track != null) {
			track.play();
		}
		else {
			playFirst();
			return;
		}
		isPlaying = true;
		updateRemoteView();
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void togglePlayPause() {
		if (isPlaying) {
			stop();
		}
		else {
			resume();
		}
	}

	/**
	 * The flag is set even without a preset, so a preset reached later through playNextPreset or
	 * playPreviousPreset is shuffled too. With a preset, playback restarts at the first track of
	 * the new order.
	 */
	public void shuffle() {
		isShuffleEnabled = true;
		Preset p = preset.get();

		if (p == null) return;

		p.shuffle();
		playFirst();
	}

	/**
	 * Restores the original order and leaves the cursor on the playing track, so next and previous
	 * continue from it. Playback itself is not interrupted.
	 */
	public void unShuffle() {
		isShuffleEnabled = false;
		Preset p = preset.get();

		if (p == null) return;

		p.unshuffle(getPlayingTrack());
	}

	public void setRepeatMode(final RepeatMode mode) {
		repeatMode = mode;
	}

	public boolean isRepeatModeEnabled() {
		return repeatMode == RepeatMode.RepeatAll;
	}

	public boolean isShuffleEnabled() {
		return isShuffleEnabled;
	}

	/**
	 * Order matters: the old track is unloaded before the new one loads, then media buttons are
	 * registered and a start event logged, then resume plays it. A null track stops playback and,
	 * through updateRemoteView, cancels the notification.
	 */
	private void setPlayingTrack(final Track track) {
		elapsed = 0;
		if (track != null) {
			final Track prev = playingTrack.get();
			if (prev != null) {
				prev.unload();
			}
			duration = track.duration();
			playingTrack = new WeakReference<Track>(track);
			track.load();

			MediaButtonHelper.registerMediaButtonEventReceiverCompat(am, responder);

			SystemEvents event = SystemEvents.getTrackStartedEvent(track.name(), track.artists(), track.album());
			SystemEvents.builder.insert(CompanionProvider.getDatabase(), event);

			resume();
		}
		else {
			duration = 0;
			stop();
		}
		updateRemoteView(track);
	}

	public void playFirst() {
		final Preset p = preset.get();
		if (p == null) {
			duration = 0;
			stop();
		}
		else {
			setPlayingTrack(p.firstTrack());
		}
	}

	public void playNext() {
		playNext(true);
	}

	private void playNext(final boolean fromUser) {
		final Preset p = preset.get();
		if (p == null) {
			duration = 0;
			stop();
		}
		else {
			final Track track = p.nextTrack();
			// End of the playlist. With repeat all on, the preset is reshuffled and restarted, or
			// reset and restarted from the first track. With it off, a preset that has a next one
			// moves to it; otherwise setPlayingTrack(null) stops.
			if (track == null && repeatMode == RepeatMode.RepeatAll) {
				JBLog.i(TAG, "reached end of playlist but repeatmode is on, so repeating");

				if (isShuffleEnabled)
					shuffle();
				else {
					p.reset();
					playFirst();
				}
			}
			else if (track == null && p.nextPreset != null) {
				playNextPreset(p);
			}
			else {
				setPlayingTrack(track);
			}
		}
	}

	public void playPrevious() {
		final Preset p = preset.get();
		if (p == null) {
			duration = 0;
			stop();
		}
		else {
			final Track track = p.prevTrack();
			// Mirrors playNext, except that repeat all with shuffle on reshuffles and starts at
			// the first track, not the last.
			if (track == null && repeatMode == RepeatMode.RepeatAll) {
				JBLog.i(TAG, "reached end of playlist but repeatmode is on, so repeating");

				if (isShuffleEnabled)
					shuffle();
				else {
					p.reset();
					playLast();
				}
			}
			else if (track == null && p.previousPreset != null) {
				playPreviousPreset(p);
			}
			else {
				setPlayingTrack(track);
			}
		}
	}

	public void playLast() {
		final Preset p = preset.get();
		if (p == null) {
			duration = 0;
			stop();
		}
		else {
			final Track track = p.lastTrack();
			setPlayingTrack(track);
		}
	}

	public void playNextPreset() {
		final Preset p =	preset.get();
		if (p == null) {
			duration = 0;
			stop();
		}
		else if (p.nextPreset != null) {
			playNextPreset(p);
		}
	}

	/**
	 * The shuffle setting carries over to the new preset. While the player screen is visible, only
	 * a MovedNext event is sent and starting playback is left to its handler; otherwise the first
	 * track plays.
	 */
	public void playNextPreset(final Preset p) {
		JBLog.i(TAG, "Moving to next preset > " + (p.nextPreset == null ? "null" : p.nextPreset.name()));
		setPreset(p.nextPreset);

		if (isShuffleEnabled) getPreset().shuffle();

		if (MusicPlayerActivity.isVisible) {
			MusicService.onMusicServiceEvent(MusicServiceEvent.MovedNext);
		}
		else {
			playFirst();
		}
	}


	public void playPreviousPreset() {
		final Preset p =	preset.get();

		if (p == null) {
			duration = 0;
			stop();
		}
		else if (p.previousPreset != null) {
			playPreviousPreset(p);
		}
	}

	public void playPreviousPreset(final Preset p) {
		JBLog.i(TAG, "Moving to previous preset > " + (p.previousPreset == null ? "null" : p.previousPreset.name()));
		setPreset(p.previousPreset);

		if (isShuffleEnabled) getPreset().shuffle();

		if (MusicPlayerActivity.isVisible) {
			MusicService.onMusicServiceEvent(MusicServiceEvent.MovedPrevious);
		}
		else {
			// Starts from the last track, so stepping back across presets lands where the previous
			// preset ends.
			playLast();
		}
	}


	@Override
	public void onMusicServiceEvent(final MusicServiceEvent e) {
		if (_instance != this) return;
		if (e == MusicServiceEvent.TrackEnded) {
			playNext(false);
		}
		else if (e == MusicServiceEvent.PlaybackStarted) {
			// Removing first keeps a single timer running when PlaybackStarted arrives twice.
			handler.removeCallbacks(timer);
			handler.postDelayed(timer, step);
		}
		else if (e == MusicServiceEvent.PlaybackStopped) {
			handler.removeCallbacks(timer);
		}
		else if (e == MusicServiceEvent.SignedOff) {
			MusicService	service	= getService();
			// Playback stops only if the current preset's service lost authorization, but the
			// preset ring is rebuilt for any sign-off.
			if (service != null && !service.authorized()) {
				stop();
				hideNotification();
			}
			reloadPresets();
		}
		else if (e == MusicServiceEvent.NetworkError) {
			stop();
		}
		else if (e == MusicServiceEvent.ImageLoaded) {
			updateRemoteView();
		}
		else if (	e == MusicServiceEvent.PlaylistUpdated
				||	e == MusicServiceEvent.PlaylistAdded
				||	e == MusicServiceEvent.PlaylistRemoved
				){
			reloadPresets();
		}
	}

	public int duration() {
		return duration;
	}

	public int elapsed() {
		return elapsed;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		// Each inner case returns, so the shared updateRemoteView at the end runs only for the
		// other focus changes. After a transient loss, playback resumes only if it was playing
		// then. After a duckable loss nothing restarts, and after any other earlier state it
		// resumes unconditionally.
		case AudioManager.AUDIOFOCUS_GAIN:
			// was there an audio focus loss before and we can resume playback
			switch (audioFocus.lastKnownAudioFocusState) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// TODO ducking not done
				updateRemoteView();
				return;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (audioFocus.wasPlayingWhenTransientLoss) {
					resume();
				}
				updateRemoteView();
				return;
			default:
				resume();
				updateRemoteView();
				return;
			}
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// Remembered so that regaining focus resumes only if music was playing before the
			// loss.
			audioFocus.wasPlayingWhenTransientLoss	= isPlaying;
			stop();
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			// A permanent loss also releases the media buttons and gives up focus, so playing
			// again needs a new focus request, which resume makes.
			stop();
			MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(am, responder);
			audioFocus.abandonFocus();
			break;
		default:
			break;
		}
		updateRemoteView();
	}


	void updateRemoteView() {
		final Track track = playingTrack.get();
		updateRemoteView(track);
	}

	private void updateRemoteView(Track track) {
		final Context	context		= CompanionApplication.getApp().getApplicationContext();
		if (track == null) {
			hideNotification(context);
		}
		else {
			final Preset	p		= preset.get();
			// Converts 64 dp to pixels for the artwork crop.
			final int		size	= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, context.getResources().getDisplayMetrics());
			remoteViews.setImageViewBitmap(R.id.ivArtwork, MusicPlayerActivity.getCroppedBitmap(track.image(), size, false));
			remoteViews.setTextViewText(R.id.tvPlaylist, (p==null)?track.album():p.name());
			remoteViews.setTextViewText(R.id.tvName, track.name());

			// The text reads preset name, then track name, falling back to the album when no
			// preset is set.
			String content = new String(((p==null)?track.album():p.name()) + ": " + track.name());
			if (isPlaying)
				remoteViews.setImageViewResource(R.id.ivPlayPause, android.R.drawable.ic_media_pause);
			else
				remoteViews.setImageViewResource(R.id.ivPlayPause, android.R.drawable.ic_media_play);

			// The notification shows only while the player screen is hidden and focus is granted;
			// otherwise it is cancelled.
			if (!MusicPlayerActivity.isVisible && audioFocus.audioFocusGranted)
				updateNotification(context, content);
			else
				hideNotification(context);
		}
	}

	private void updateNotification(Context context, String content) {
		final NotificationManager	nm		= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Preset p = preset.get();
		Intent i;
		// Tapping the notification opens the player screen with extras naming the service,
		// playlist id and playlist name. With no preset set it opens the home screen.
		if (p == null) {
			i	= new Intent(context, HomeFragmentActivity.class);
		} else {
			i = new Intent(context, MusicPlayerActivity.class);
			i.putExtra("MUSIC_SERVICE", p.type().toString());
			i.putExtra("PLAYLIST_ID", 	p.id());
			i.putExtra("PLAYLIST_NAME", p.name());
		}

		// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and replaces its extras
		// on each update.
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		//@formatter:off
		nm.notify(notifyID,			new NotificationCompat.Builder(context)
						.setSmallIcon(			isPlaying ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
						.setOngoing(true)
						.setAutoCancel(false)
						.setContentTitle(		"Pridarix Player")
						.setContentIntent(pi)
						.setContentText(content)
						.setWhen(0)
						.setContent(remoteViews)
						.build());
		//@formatter:on
	}

	private void hideNotification() {
		final Context	context		= CompanionApplication.getApp().getApplicationContext();
		hideNotification(context);
	}

	public void hideNotification(final Context context) {
		final NotificationManager	nm		= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notifyID);
	}


    public static class PresetPlayerController extends BroadcastReceiver {
		void register() {
    		// register and unregister must be paired, because unregistering a receiver that was
    		// never registered throws IllegalArgumentException.
    		IntentFilter	filter	= new IntentFilter();
    		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

    		CompanionApplication.getApp().registerReceiver(this, filter);
    	}
    	void unregister() {
    		CompanionApplication.getApp().unregisterReceiver(this);
    	}

		@Override
		public void onReceive(Context context, Intent i) {
			String	action	= i.getAction();
			if (action != null) {
				if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
					// phone state changes are received but not acted upon
				}
			}
		}

    }

	protected void reloadPresets() {
		PresetFactory[] factories = PresetFactory.fromDb();

		// Builds a ring from the rows, which fromDb returns newest first. Each preset's next
		// points at the first one until a later preset replaces it, and first.previous is closed
		// at the end. Example with rows C, B, A: C to B to A, A.next is C and C.previous is A; a
		// single preset links to itself. Rows that load as null are skipped. The new objects link
		// only to each other, and the player's current preset is not replaced.
		Preset last = null, first = null;
		for (int j = 0;j < factories.length; j++) {
			Preset preset = factories[j].load();
			if (preset != null) {
				if (last != null)
					last.nextPreset = preset;
				else
					first = preset;

				preset.previousPreset = last;
				preset.nextPreset = first;

				last = preset;
			}
		}

		if (first != null) {
			first.previousPreset = last;
			first.firstPreset = true;
		}
	}

	/**
	 * Turns repeat off and, only if shuffle was on, restores the original order without moving the
	 * cursor.
	 */
	public void resetShuffleRepeatSettings() {
		repeatMode = RepeatMode.RepeatNone;
		if (isShuffleEnabled) {
			isShuffleEnabled = false;
			Preset p = preset.get();
			if (p != null) {
				p.reset();
			}
		}
	}

	@Override
	public void onDeviceInfo( final PridarixDeviceInfo info ) {
		// A missing or non-connected device stops playback and hides the notification.
		if (info == null || info.status != PridarixDeviceInfo.DeviceStatus.CONNECTED) {
			stop();
			hideNotification();
		}
	}
}
