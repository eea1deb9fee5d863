/*
 * Plays local media-store playlists and albums as a singleton MusicService built on two
 * MediaPlayers. load() prepares a track on loadingPlayer, and play() promotes that player to
 * playingPlayer, releasing the one it replaces; both can point to the same object. The playlist
 * list is built on a background thread at construction and rebuilt whenever the observer sees
 * albums or playlists change. init must run before instance(), and release frees the observer and
 * the players. The player methods and the playlist rebuild lock on the same instance.
 */
package com.pridarix.companion.presets;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.pridarix.companion.R;
import com.pridarix.util.JBLog;

import java.io.IOException;

public class LocalMusicService extends MusicService{
    /**
     * Set by init and cleared by release; instance() throws while it is null.
     */
    private static LocalMusicService _instance = null;
    protected static final String TAG = LocalMusicService.class.getSimpleName();
    /**
     * new Handler() binds to the constructing thread's Looper, so init has to run on a thread that
     * has one, such as the main thread.
     */
    private MediaStoreObserver observer = new MediaStoreObserver(new Handler());
    private final Context context;

    private MediaPlayer loadingPlayer;
    private MediaPlayer playingPlayer;
    /**
     * Keeps the application context rather than the given one, so this long-lived singleton holds
     * no reference to an activity.
     */
    private LocalMusicService(final Context context){
        super(context, Preset.Type.Local);
        this.context = context.getApplicationContext();
        // The first load queries the media store once for each playlist and album and once more
        // for their tracks, so it runs off the caller's thread; its PlaylistUpdated event fires on
        // that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadPlaylists();
            }
        }).start();
    }

    /**
     * Later calls are ignored even with a different context, so the observer is registered only
     * once.
     */
    public static void init(Context ctx){
        if(_instance == null){
            _instance = new LocalMusicService(ctx);
            _instance.observer.register();
        }
    }

    public static LocalMusicService instance(){
        if(_instance == null){
            throw new RuntimeException("LocalMusicService not initialized");
        }
        return _instance;
    }

    /**
     * loadingPlayer is released only if it is a different object from playingPlayer, so the same
     * player is never released twice. Calling this before init just leaves _instance null.
     */
    public static void release(){
        if(_instance != null){
            _instance.observer.unregister();
            if(_instance.loadingPlayer != null && _instance.loadingPlayer != _instance.playingPlayer){
                _instance.loadingPlayer.release();
            }
            if(_instance.playingPlayer != null){
                _instance.playingPlayer.release();
            }
        }
        _instance = null;
    }

    /**
     * onChange runs on the handler's thread, so the full rebuild then runs there synchronously.
     */
    class MediaStoreObserver extends ContentObserver{

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            JBLog.w(TAG, "Local music on external media changed");
            loadPlaylists();
        }

        public MediaStoreObserver(Handler handler) {
            super(handler);
        }

        void register(){
            // notifyForDescendants is false, so only notifications on exactly these two URIs
            // trigger a rebuild.
            context.getContentResolver().registerContentObserver(LocalPreset.albumsUri, false, this);
            context.getContentResolver().registerContentObserver(LocalPreset.playlistsUri, false, this);
        }

        void unregister(){
            context.getContentResolver().unregisterContentObserver(this);
        }
    }
    /**
     * Local playback has no sign-in: signin, signout and clearCredentials do nothing,
     * hasCredentials is false and authorized is true.
     */
    @Override
    public void signin(Activity activity)
    {

    }

    @Override
    public boolean hasCredentials(){
        return false;
    }
    @Override
    public boolean authorized(){
        return true;
    }

    @Override
    public void signout()
    {

    }

    @Override
    public void clearCredentials() {

    }

    /**
     * Throws away the previous loading player and prepares a new one asynchronously. If play()
     * promotes it before preparation ends, onPrepared starts it; if preparation ends first, play()
     * starts it. Example: load(A) then an immediate play() finds playerPrepared false and does not
     * start, and A starts later in onPrepared because it is by then playingPlayer.
     */
    protected synchronized void load(LocalTrack track){
        if(loadingPlayer != null){
            try{
                if(loadingPlayer.isPlaying()){
                    loadingPlayer.stop();
                }
                loadingPlayer.reset();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
            // The player still in use for playback is left alive; play() releases it when it is
            // replaced.
            if(loadingPlayer != playingPlayer){
                loadingPlayer.release();
            }
        }
        loadingPlayer = new MediaPlayer();
        try {
            // One shared flag for the most recent loading player only, cleared before each new
            // preparation.
            playerPrepared = false;
            loadingPlayer.setDataSource(context, track.uri());
            loadingPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            loadingPlayer.prepareAsync();
            loadingPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    JBLog.i(TAG, "Loading player prepared.");
                    playerPrepared = true;
                    if(mp == playingPlayer){
                        if(!mp.isPlaying()){
                            mp.start();

                            onMusicServiceEvent(MusicServiceEvent.PlaybackStarted);
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private boolean playerPrepared = false;
    /**
     * Has three paths: resume when nothing new was loaded, swap in the newly loaded player, or do
     * nothing when no player was ever loaded.
     */
    protected synchronized void play() {
        if(playingPlayer != null){
            if(loadingPlayer == playingPlayer){  // just play, no need to reset
                JBLog.i(TAG, "Resume player.");
                if(!playingPlayer.isPlaying()){
                    playingPlayer.start();
                    onMusicServiceEvent(MusicServiceEvent.PlaybackStarted);
                }
                return;
            }
            // Tears down the old player before the newly loaded one takes its place.
            try{
                if(playingPlayer.isPlaying()){
                    playingPlayer.stop();
                }
                playingPlayer.reset();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
            playingPlayer.release();
        }

        if(loadingPlayer != null){
            // TrackUpdated fires before the new track starts playing.
            playingPlayer = loadingPlayer;
            onMusicServiceEvent(MusicServiceEvent.TrackUpdated);
            playingPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    onMusicServiceEvent(MusicServiceEvent.TrackEnded);
                    // play() releases this player if the event already started the next track
                    if(mp == playingPlayer){
                        mp.reset();
                    }
                }
            });
            // If preparation has not finished, starting is left to the onPrepared callback set in
            // load().
            if(playerPrepared){ // loadingPlayer has already finished preparing
                if(!playingPlayer.isPlaying()){
                    playingPlayer.start();
                    onMusicServiceEvent(MusicServiceEvent.PlaybackStarted);
                }
            }
            // Cleared after promotion, so the flag only ever describes the next load.
            playerPrepared = false;
        }
    }

    @Override
    public void stop() {
        try{
            if(playingPlayer != null && playingPlayer.isPlaying()){
                playingPlayer.pause();
                onMusicServiceEvent(MusicServiceEvent.PlaybackStopped);
            }
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Clears and refills the list under the lock, playlists first and then albums, and fires the
     * event only after the lock is released.
     */
    private void loadPlaylists(){
        synchronized (this) {
            clearPlaylists();
            for(Preset p : LocalPreset.getPlaylistPresets(context))
                addPlaylist(p);
            for(Preset p : LocalPreset.getAlbumPresets(context))
                addPlaylist(p);
        }
        onMusicServiceEvent(MusicServiceEvent.PlaylistUpdated);
    }

    @Override
    public int getImageResource(){
        // Shows the logged-out image while size() is 0.
        return size()==0 ? R.drawable.preset_add_itunes_loggedout : R.drawable.preset_add_itunes;
    }

    @Override
    public synchronized void lowerVolume() {
        if(playingPlayer != null){
            playingPlayer.setVolume(.5f, .5f);
        }
        if(loadingPlayer != null){
            loadingPlayer.setVolume(.5f, .5f);
        }
    }

    @Override
    public synchronized void restoreVolume() {
        if(playingPlayer != null){
            playingPlayer.setVolume(1, 1);
        }
        if(loadingPlayer != null){
            loadingPlayer.setVolume(1, 1);
        }
    }
}
