package com.pridarix.companion.presets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pridarix.companion.CompanionApplication;
import com.pridarix.companion.R;
import com.pridarix.util.JBLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Base class for music services.
 * 
 * A music service handles sign in and sign out, stored credentials,
 * playback volume and its playlists, and dispatches service events
 * to registered listeners.
 */

public abstract class MusicService {
    private static final String TAG = MusicService.class.getSimpleName();
    private final WifiManager.WifiLock wifiLock;

    /** 
     * Service handler interface
     */
    public static interface MusicServiceListener {
        void onMusicServiceEvent(MusicServiceEvent what);
    }
        
    /**
     * Service events
     */
    public enum MusicServiceEvent {
        PlaylistAdded,
        PlaylistUpdated,
        PlaylistRemoved,
        MovedNext,
        MovedPrevious, 
        TrackAdded, 
        TrackUpdated, 
        TrackRemoved, 
        TrackEnded,
        SignedIn, 
        SignedOff, 
        SigninFailed,
        SigninCancelled,
        ImageLoaded,
        PlaybackStarted,
        PlaybackStopped,
        PlaybackProgress,
        NetworkError
    }

    /**
     * This set is static and shared by every service. A listener gets events from all services,
     * and the event does not say which one sent it.
     */
    private static Set<MusicServiceListener> listeners = new HashSet<MusicServiceListener>();
    private static Object listenersLock = new Object();

    /**
     * Returns null for any type other than Spotify or Local.
     */
    public static MusicService get(Preset.Type type) {
    	return ( type == Preset.Type.Spotify ?
    			SpotifyMusicService.instance() :
    			(type == Preset.Type.Local ? 
    					LocalMusicService.instance() :
    					null ));
    }

    /**
     * Returns null for null or for any other Preset subclass.
     */
    public static MusicService fromPreset( Preset preset ) {
    	return ( preset instanceof SpotifyPreset ?
    			SpotifyMusicService.instance() :
    			(preset instanceof LocalPreset ? 
    					LocalMusicService.instance() :
    					null ));
    }
    
    /**
     * Request to lower the volume for all MusicService players. 
     * MusicService players will only consider this request if they're in playback.
     */
    public static void lowerAllVolume() {
    	SpotifyMusicService.instance().lowerVolume();
        LocalMusicService.instance().lowerVolume();
    }

    /**
     * Request to restore the volume for all MusicService players.
     * MusicService players will only consider this request if they're in playback.
     */
    public static void restoreAllVolume() {
        SpotifyMusicService.instance().restoreVolume();
        LocalMusicService.instance().restoreVolume();
    }

    /**
     * Get music service player name
     * 
     * @return player name
     */
    public String name() {
        // This is the enum constant name. MusicServiceFactory stores it, and Preset.Type.valueOf
        // parses it back.
        return type.name();
    }
    
    /**
     * Get music service player type
     * 
     * @return player type
     */
    public Preset.Type type() {
    	return type;
    }

    
    /**
     * Request to sign in to the music service
     * 
     * @param activity Activity starting the sign in
     */
    public abstract void signin(Activity activity);
    
    /**
     * Request to sign out of the music service
     */
    public abstract void signout();

    /**
     * Indicate if there is an already existing authorization
     * 
     * @return Indication status
     */
    public abstract boolean hasCredentials();
    
    /**
     * Indicate if there is an established a saved authorization or token
     * 
     * @return Indication status
     */
    public abstract boolean authorized();
    
    /**
     * Delete any saved authorization or token
     */
    public abstract void clearCredentials();
    
    /**
     * Request to lower playback volume
     */
    public abstract void lowerVolume();
    
    /**
     * Request to restore playback volume
     */
    public abstract void restoreVolume();
    
    /**
     * Request to stop the music service player
     */
    public abstract void stop();
    
    /**
     * Get the image representing this music service
     * 
     * @return Image resource
     */
    public abstract int getImageResource();
    
    /** Set Wifi lock */
    protected void lockWifi() {
    	JBLog.i(TAG, "Wifilock acquired");
        wifiLock.acquire();
    }


    /** Unset Wifi lock */
    protected void unlockWifi() {
        // Releases and logs only when the lock is held, so calling this without a prior lockWifi
        // does nothing.
        if (wifiLock.isHeld()) {
        	JBLog.i(TAG, "Wifilock released");
        	wifiLock.release();
        }
    }

    /**
     * Add service listener
     * 
     * @param listener
     *            Client's MusicServiceListener instance
     */
    public static void addListener(final MusicServiceListener listener) {
        synchronized (listenersLock) {
            listeners.add(listener);
        }
    }

    /**
     * Remove service listener
     * 
     * @param listener
     *            Client's MusicServiceListener instance
     */
    public static void removeListener(final MusicServiceListener listener) {
        synchronized (listenersLock) {
            listeners.remove(listener);
        }
    }

    /**
     * Dispatch a service event to all service listeners.
     * 
     * @param what
     *            Service event
     */
    protected static void onMusicServiceEvent(MusicServiceEvent what) {
    	// Listeners run on the caller's thread while the lock is held. They must not add or remove
    	// listeners from inside the callback, because the set is being iterated.
    	synchronized (listenersLock) {
			Log.d("MusicService", "onMusicServiceEvent >>> what > " + what.toString());
            Iterator<MusicServiceListener> itr = listeners.iterator();
            while (itr.hasNext()) {
                MusicServiceListener l = itr.next();
    			Log.d("MusicService", "onMusicServiceEvent >>> where > " + l.getClass().getSimpleName());
                l.onMusicServiceEvent(what);
            }
    	}
    }
    
    /**
     * Playlists are keyed by id, so adding a playlist whose id is already present replaces the
     * earlier entry.
     */
    protected synchronized void addPlaylist( Preset playlist ) {
        playlists.put( playlist.id(), playlist );
    }

    protected synchronized void clearPlaylists() {
        playlists.clear();
    }

    protected synchronized void removePlaylist( String playlist_id ) {
        playlists.remove( playlist_id );
    }
    
    /**
     * Returns a new array, so later map changes are not reflected in it. Order follows the
     * HashMap, not insertion.
     */
    public synchronized Preset[] getPlaylists() {
        Collection<Preset> entries = playlists.values();
        return entries.toArray( new Preset[entries.size()] );
    }
    
    public synchronized Preset getPlaylist( String playlistId ) { 
        Preset playlist = playlists.get(playlistId);
        if ( playlist == null )
            JBLog.w(TAG, "Failed to find playlist with id: " + playlistId );
        return playlist;
    }
    
    public int size() {
    	return playlists.size();
    }
    
    private Map<String, Preset> playlists = new HashMap<String, Preset>();
    protected final Preset.Type type;
    /** Default track art work */
    public static Bitmap defaultArtwork;
   
    static {
    	// Runs on first use of the class and needs the application instance to be available.
    	defaultArtwork = BitmapFactory.decodeResource(CompanionApplication.getApp().getResources(), R.drawable.album_art_default);
    }
       
    /** Constructor */
    protected MusicService( Context context, Preset.Type type) {
    	this.type = type;
       	WifiManager wman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wman.createWifiLock(WifiManager.WIFI_MODE_FULL, "preset_player_wifi_lock");
        // With reference counting off, one release drops the lock however many times lockWifi was
        // called, so acquires do not stack.
        wifiLock.setReferenceCounted(false);
    }


}
