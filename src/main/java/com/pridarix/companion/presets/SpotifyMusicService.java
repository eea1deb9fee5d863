package com.pridarix.companion.presets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pridarix.companion.CompanionProvider;
import com.pridarix.companion.R;
import com.pridarix.companion.datamodel.SystemEvents;
import com.pridarix.spotify.Config;
import com.pridarix.spotify.Image;
import com.pridarix.spotify.Playlist;
import com.pridarix.spotify.PlaylistContainer;
import com.pridarix.spotify.Session;
import com.pridarix.util.JBLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton over the libspotify Session. The session is created on first use, so the
 * service works without the native libraries; sign in then fails. Its playlists are the
 * playlists of the signed-in user's container. The credentials of the last sign in are kept in
 * the music_services table and used again at start.
 */
public class SpotifyMusicService extends MusicService implements Session.SpotifyListener {
	private static final String TAG = SpotifyMusicService.class.getSimpleName();
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";

	private static SpotifyMusicService _instance = null;

	private final Context context;
	/**
	 * Session calls and service events run on the main thread, where listeners touch views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private Session session;
	private boolean sessionFailed = false;
	private boolean loggedIn = false;
	/**
	 * Credentials of the login in progress, saved once it succeeds.
	 */
	private String pendingCredentials;

	private final Runnable eventsTask = new Runnable() {
		@Override
		public void run() {
			if (session != null) {
				session.processEvents();
			}
		}
	};

	private SpotifyMusicService(Context context) {
		super(context, Preset.Type.Spotify);
		this.context = context.getApplicationContext();
	}

	/**
	 * Only the first call creates the instance. It signs in again with the kept credentials, if
	 * any.
	 */
	public static void init(Context ctx) {
		if (_instance == null) {
			_instance = new SpotifyMusicService(ctx);
			_instance.relogin();
		}
	}

	public static SpotifyMusicService instance() {
		if (_instance == null) {
			throw new RuntimeException("SpotifyMusicService not initialized");
		}
		return _instance;
	}

	/**
	 * Creates the session on first use. Returns null when it cannot be created, for example when
	 * the native libraries are missing; it is not tried again.
	 */
	private synchronized Session session() {
		if (session == null && !sessionFailed) {
			try {
				session = new Session(new Config(context), this) {
					/**
					 * libspotify asks to be called again after the returned time, or earlier through
					 * onNotifyMainThread, which calls this too. Either way the next call is
					 * scheduled here.
					 */
					@Override
					public int processEvents() {
						int next = super.processEvents();
						handler.removeCallbacks(eventsTask);
						handler.postDelayed(eventsTask, next);
						return next;
					}
				};
				handler.post(eventsTask);
			}
			catch (Throwable t) {
				sessionFailed = true;
				JBLog.e(TAG, "Spotify session not available: " + t);
			}
		}
		return session;
	}

	private void post(final MusicServiceEvent what) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onMusicServiceEvent(what);
			}
		});
	}

	private void insert(SystemEvents event) {
		SystemEvents.builder.insert(CompanionProvider.getDatabase(), event);
	}

	private void login(String username, String password) {
		Session s = session();
		if (s == null) {
			post(MusicServiceEvent.SigninFailed);
			return;
		}
		try {
			JSONObject credentials = new JSONObject();
			credentials.put(USERNAME, username);
			credentials.put(PASSWORD, password);
			pendingCredentials = credentials.toString();
		}
		catch (JSONException e) {
			JBLog.e(TAG, "JSONException: " + e.getMessage());
		}
		s.login(username, password);
	}

	private void relogin() {
		MusicServiceFactory msf = MusicServiceFactory.fromDb(Preset.Type.Spotify);
		if (msf == null || msf.credentials == null) {
			return;
		}
		try {
			JSONObject credentials = new JSONObject(msf.credentials);
			login(credentials.getString(USERNAME), credentials.getString(PASSWORD));
		}
		catch (JSONException e) {
			JBLog.e(TAG, "JSONException: " + e.getMessage());
		}
	}

	/**
	 * Asks for user name and password, then logs in. Cancelling sends SigninCancelled.
	 */
	@Override
	public void signin(final Activity activity) {
		if (session() == null) {
			Toast.makeText(activity, com.pridarix.spotify.Error.toString(activity, com.pridarix.spotify.Error.SP_ERROR_API_INITIALIZATION_FAILED), Toast.LENGTH_LONG).show();
			post(MusicServiceEvent.SigninFailed);
			return;
		}

		final EditText username = new EditText(activity);
		username.setHint("Username");
		username.setSingleLine(true);
		final EditText password = new EditText(activity);
		password.setHint("Password");
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(username);
		layout.addView(password);

		new AlertDialog.Builder(activity)
			.setTitle(name())
			.setView(layout)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					login(username.getText().toString(), password.getText().toString());
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					post(MusicServiceEvent.SigninCancelled);
				}
			})
			.show();
	}

	/**
	 * The kept credentials are dropped, so the next start does not sign in again.
	 */
	@Override
	public void signout() {
		clearCredentials();
		if (session != null && loggedIn) {
			session.logout();
		}
	}

	@Override
	public boolean hasCredentials() {
		return MusicServiceFactory.fromDb(Preset.Type.Spotify) != null;
	}

	@Override
	public boolean authorized() {
		return loggedIn;
	}

	@Override
	public void clearCredentials() {
		MusicServiceFactory msf = MusicServiceFactory.fromDb(Preset.Type.Spotify);
		if (msf != null) {
			MusicServiceFactory.builder.delete(CompanionProvider.getDatabase(), msf.id);
		}
	}

	@Override
	public void lowerVolume() {
		if (session != null) {
			session.lowerVolume();
		}
	}

	@Override
	public void restoreVolume() {
		if (session != null) {
			session.restoreVolume();
		}
	}

	protected void load(com.pridarix.spotify.Track track) {
		if (session != null) {
			int error = session.playerLoad(track);
			if (error != com.pridarix.spotify.Error.SP_ERROR_OK) {
				JBLog.e(TAG, "Failed to load track: " + error);
			}
		}
	}

	protected void unload(com.pridarix.spotify.Track track) {
		if (session != null) {
			session.playerUnload(track);
		}
	}

	/**
	 * Plays the loaded track. Wifi stays locked while it streams.
	 */
	protected void play() {
		if (session != null) {
			lockWifi();
			session.playerPlay(true);
			post(MusicServiceEvent.PlaybackStarted);
		}
	}

	@Override
	public void stop() {
		if (session != null) {
			session.playerPlay(false);
			session.getAudioStream().pause();
			unlockWifi();
			post(MusicServiceEvent.PlaybackStopped);
		}
	}

	@Override
	public int getImageResource() {
		return R.drawable.spotify_punk_white;
	}

	@Override
	public void onLoggedIn(int error) {
		if (error == com.pridarix.spotify.Error.SP_ERROR_OK) {
			loggedIn = true;
			if (pendingCredentials != null) {
				new MusicServiceFactory(Preset.Type.Spotify, pendingCredentials).save();
			}
			pendingCredentials = null;
			insert(SystemEvents.getSpotifySignInEvent());
			post(MusicServiceEvent.SignedIn);
		}
		else {
			loggedIn = false;
			pendingCredentials = null;
			insert(SystemEvents.getSpotifyErrorEvent(error));
			final String message = com.pridarix.spotify.Error.toString(context, error);
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
			});
			post(MusicServiceEvent.SigninFailed);
		}
	}

	@Override
	public void onLoggedOut() {
		loggedIn = false;
		clearPlaylists();
		insert(SystemEvents.getSpotifySignOutEvent());
		post(MusicServiceEvent.SignedOff);
	}

	@Override
	public void onContainerLoaded(PlaylistContainer pc) {
		clearPlaylists();
		for (Playlist pl : pc.getPlaylists()) {
			addPlaylist(new SpotifyPreset(pl));
		}
		post(MusicServiceEvent.PlaylistUpdated);
	}

	/**
	 * The preset is built again, replacing the one with the same id. Playlists outside the
	 * container are ignored.
	 */
	@Override
	public void onPlaylistUpdated(Playlist pl) {
		if (session != null && session.hasPlaylist(pl)) {
			addPlaylist(new SpotifyPreset(pl));
			post(MusicServiceEvent.PlaylistUpdated);
		}
	}

	@Override
	public void onImageLoaded(Image image) {
		post(MusicServiceEvent.ImageLoaded);
	}

	@Override
	public void onEndOfTrack() {
		post(MusicServiceEvent.TrackEnded);
	}

	/**
	 * The play token was lost: the account plays elsewhere.
	 */
	@Override
	public void onPlaybackStopped() {
		post(MusicServiceEvent.PlaybackStopped);
	}

	@Override
	public void onConnectionError(int reason) {
		post(MusicServiceEvent.NetworkError);
	}

	@Override
	public void onStreamingError(int error) {
		post(MusicServiceEvent.NetworkError);
	}
}
