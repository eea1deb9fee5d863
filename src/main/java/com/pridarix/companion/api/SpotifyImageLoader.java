/*
 * Loads a cover image for a Spotify track on a background task and delivers it through
 * PresetImageLoader. The static loadImage first tries the LruCacheManager under the image link,
 * then Image.getBitmap without a listener, and only when both give nothing does it submit a
 * loader. execute walks track, album and metadata, asks for the cover with this as listener, and
 * either gets a bitmap at once or blocks on lock until onImageLoaded delivers the image and
 * notifies.
 */
package com.pridarix.companion.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.pridarix.companion.R;
import com.pridarix.companion.framework.LruCacheManager;
import com.pridarix.companion.presets.MusicPlayerActivity;
import com.pridarix.spotify.Image;
import com.pridarix.spotify.Track;
import com.pridarix.util.JBLog;

import java.lang.ref.WeakReference;

public class SpotifyImageLoader extends PresetImageLoader implements Image.ImageLoaderListener {
	public static final String TAG = SpotifyImageLoader.class.getSimpleName();
    /**
     * Weak so a queued task doesn't keep the track alive; execute gives up if it has been
     * collected.
     */
    private final WeakReference<Track> trackReference;
    private final Object lock = new Object();
    
    public SpotifyImageLoader(Context context, Track track, ImageView iv, 
    		boolean largeCover, int diameter, boolean greyscale) {
    	super(context, iv, largeCover, diameter, greyscale);
        trackReference = new WeakReference<Track>(track);
    }

    /** Cache and deliver the loaded image, then wake up the waiting execute()
     */
    @Override
    public void onImageLoaded(Image image) {
        final Bitmap bitmap = Image.getBitmap(image);
        if (bitmap != null) {
        	LruCacheManager.instance().addBitmapToMemoryCache(image.link(), bitmap);
            onResult(bitmap);
        }
        // Notifies even when the bitmap is null, so execute stops waiting whether or not an image
        // arrived.
        synchronized (lock) {
        	lock.notify();
		}
    }

    @Override
    protected boolean execute() {
        Track track = trackReference.get();
        if (track == null || !track.isLoaded()) {
        	JBLog.e(TAG, "Track not loaded.");
        	return false;
        }

        // Each step depends on the one before: album is checked only after loadAlbum and the cover
        // fields are read after loadMeta; a failure at any step ends the task with false.
        track.loadAlbum();
        if (track.album == null || !track.album.isLoaded()) {
        	JBLog.e(TAG, "Album not loaded.");
            return false;
        }

        track.album.loadMeta();
        // The same choice as in the static loadImage, so both use the same link as cache key.
        final Image cover = useLargeCover ? track.album.largeCover : track.album.cover;
        if (cover == null) {
        	JBLog.e(TAG, "Cover failed loading.");
        	return false;
        }
        
        // Passing this as listener means a null return is followed later by a call to
        // onImageLoaded.
        Bitmap bitmap = Image.getBitmap(cover, this);
        if (bitmap != null) {
            onResult(bitmap);
		} else {
			synchronized (lock) {
				try {
					// Blocks the worker thread until onImageLoaded calls notify; an interrupt ends
					// the wait and the task still returns true.
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
        
		return true;
    }

    public static void loadImage(Track track, ImageView iv, int diameter) {
        loadImage(track, iv, false, diameter, true);
    }
    
    public static void loadImage(Track track, ImageView iv, boolean large, int diameter, boolean greyscale) {
        loadImage(track, iv, -1, large, diameter, greyscale);
    }
    
    /**
     * 
     * @param defaultImage image resource shown while loading, or when track is null (-1 for none)
     */
    public static void loadImage(Track track, ImageView iv, int defaultImage, 
    		boolean largeCover,int diameter,boolean greyscale) {
        if (track == null) {
        	if(defaultImage != -1){
        		iv.setImageResource(defaultImage);
        	}else{
        		iv.setImageBitmap(null);
        	}
        } else {
        	Bitmap bitmap = null;
        	if (track.album != null) {
        		Image cover = largeCover ? track.album.largeCover : track.album.cover;
        		if (cover != null) {
        			// The same link key onImageLoaded caches under, so covers fetched by loaders
        			// are found here next time.
        			bitmap = LruCacheManager.instance().getBitmapFromMemoryCache(cover.link());
        			if (bitmap == null) {
        				bitmap = Image.getBitmap(cover);
        				if (bitmap != null) {
        					LruCacheManager.instance().addBitmapToMemoryCache(cover.link(), bitmap);
        				}
        			}
				}
			}
        	if (bitmap != null && !bitmap.isRecycled()) {
				iv.setImageBitmap(MusicPlayerActivity.getCroppedBitmap(bitmap, diameter, greyscale));
				// No loader is needed, so clearing the tag makes any earlier loader for this view
				// drop its result.
				iv.setTag(R.id.image_request_tag, null);
			} else {
				// Unlike LocalImageLoader, no scale type is saved and no animation is started
				// before submitting.
				iv.setImageResource(defaultImage);
				final SpotifyImageLoader loader = 
					new SpotifyImageLoader(iv.getContext(), track, iv, largeCover, diameter, greyscale);
				loader.submit();
			}
        }
    }
};
