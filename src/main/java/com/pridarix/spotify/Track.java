/*
 * Wraps a native track handle and reads its name, duration, artists and album on demand, keeping
 * one Java object per handle in a shared cache. The constructor runs the native init before
 * caching the object, and finalization releases the handle. The async methods post loadMeta, and
 * for artwork the album's loadMeta, to the session's handler. loadMeta fills the public fields and
 * resolves Artist and Album objects through their own caches, creating one only on a cache miss.
 */
package com.pridarix.spotify;

import com.pridarix.util.JBLog;

import java.util.HashSet;
import java.util.Set;

public class Track extends NativePtr {
	
	protected static final String TAG = Track.class.getName();
	
	/** Registers the new track in the cache */
	protected Track(int track, Session session) {
		super(track, session);
		init(track);
		
		// Registering after init means a later cache lookup by this handle returns an object that
		// is already initialized.
		cache.put(this);
	}
	
    /** Finalizer */
	@Override
    protected void finalize() {
    	release(native_ptr);
    }
	
	protected static NativePtrCache<Track> cache = new NativePtrCache<Track>();
	
	public Album album;
	public String name;
	public int duration;
	/**
	 * Starts empty rather than null, so callers can iterate it before loadMeta has run.
	 */
	public Artist[] artists = new Artist[0];
	
	public int size() { return size(native_ptr); }
	
	public boolean isLoaded() { return isLoaded(native_ptr); }
	
	/**
	 * Loads the metadata on the spotify thread
	 */
	public void asyncLoadMeta() {
		Session session = this.session.get();
		// If session.get() yields null, nothing is posted and the call returns silently.
		if(session != null)
			session.spotifyHandler.post(new Runnable () {
				
				@Override
				public void run() {
					Track.this.loadMeta();
					
				}
			});		
	}

	/**
	 * Loads the metadata and the album artwork on the spotify thread
	 */
	public void asyncLoadImage(final boolean largeArtwork) {
		Session session = this.session.get();
		if(session != null)
			session.spotifyHandler.post(new Runnable () {
				
				@Override
				public void run() {
					// loadMeta must run first because it is what sets album, through loadAlbum;
					// the album's own loadMeta then fills the cover fields checked below.
					Track.this.loadMeta();
					if ( Track.this.album == null ) {
						JBLog.e(TAG, "Cannot load artwork, album is not loaded");
					}
					else {
						Track.this.album.loadMeta();
						if ( largeArtwork && Track.this.album.largeCover != null ) {
							Image.getBitmap(Track.this.album.largeCover);
						}
						else if ( !largeArtwork && Track.this.album.cover != null )  {
							Image.getBitmap(Track.this.album.cover);
						}
						else {
							JBLog.e(TAG, "Cannot load artwork, image is not loaded");
						}
					}
				}
			});		
	}
	
	public void loadMeta() {
		this.name = name();
		this.duration = duration();
		int cnt = getArtistCount();
		
		// The set skips nulls and stores a repeated Artist instance only once, since cache hits
		// return the same object. For example, three slots with one zero pointer give at most two
		// entries, in HashSet order rather than slot order.
		Set<Artist> artists = new HashSet<Artist>();
		for ( int i = 0; i < cnt ; i++ ) {
			Artist a = getArtist(i);
			if ( a != null ) {
				artists.add(a);
			}
		}
		this.artists = artists.toArray(new Artist[artists.size()]);
		loadAlbum();
	}

	public void loadAlbum() {
		// Resolves the album only once; after it is set, later calls never refresh it.
		if ( album == null ) {
			this.album = getAlbum();
		}
	}
	
	private int getArtistCount() { return getArtistCount(native_ptr); }
	private Artist getArtist(int idx) {
		int artist_ptr = getArtist(native_ptr, idx);
		Artist a = null;
		// A zero pointer means there is no artist at that index.
		if(artist_ptr == 0)
			return null;
		
		a = Artist.cache.get(artist_ptr);
		if(a == null)
			a = new Artist(artist_ptr, session.get());
		
		return a;
	}
	
	public String name() { return name(native_ptr); }
	public int duration() { return duration(native_ptr); }
	
	private Album getAlbum() {
		int album_ptr = getAlbum(native_ptr);
		Album a = null;
		if(album_ptr == 0)
			return null;
		
		a = Album.cache.get(album_ptr);
		if(a == null)
			a = new Album(album_ptr, session.get());
		
		return a;
	}

	private native static int size(int ptr);
	private native static boolean isLoaded(int ptr);
	private native static int getArtistCount(int ptr);
	private native static int getArtist(int ptr, int idx);
	private native static void init(int ptr);
	private native static void release(int ptr);
	private native static String name(int ptr);
	private native static int duration(int ptr);
	private native static int getAlbum(int ptr);
	}
