/*
 * Loads album artwork from a content URI into an ImageView, serving cached bitmaps at once and
 * otherwise decoding on a background task. The static loadImage entry points check the shared
 * LruCacheManager, keyed by the URI string. On a miss they show a placeholder and submit a loader
 * whose execute decodes a downsampled bitmap, caches it and passes it to the base class's onResult
 * for cropping and delivery to the view.
 */
package com.pridarix.companion.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.pridarix.companion.CompanionApplication;
import com.pridarix.companion.R;
import com.pridarix.companion.framework.LruCacheManager;
import com.pridarix.companion.presets.MusicPlayerActivity;
import com.pridarix.companion.presets.MusicService;
import com.pridarix.util.JBLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LocalImageLoader extends PresetImageLoader {
	public static final String TAG = LocalImageLoader.class.getName();
    private final Uri uri;

    /**
     * The base constructor tags iv with this loader, so only this most recent request may later
     * write to the view.
     */
    protected LocalImageLoader(Context context, Uri uri, ImageView iv, boolean largeCover, int diameter, boolean greyscale) {
        super(context, iv, largeCover, diameter, greyscale);
        this.uri = uri;
    }

    /**
     * Runs on the task's worker thread. Returns true once a decoded or default bitmap has been
     * handed to onResult, and false only on an I/O error other than a missing file.
     */
    @Override
    protected boolean execute() {
        try {
			JBLog.e(TAG, "uri > " + uri.toString());
			InputStream is = context.getContentResolver().openInputStream(uri);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds the first pass only fills outWidth/outHeight in options; the
			// returned bitmap is null and no pixels are allocated.
			options.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();

			is = context.getContentResolver().openInputStream(uri);
			// The first pass consumed its stream, so a fresh one is opened first. The sample size
			// is computed against a square whose side is diameter.
			options.inSampleSize = calculateInSampleSize(options, diameter, diameter);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
			// Cached under the same key loadImage looks up, so later requests for this URI skip
			// decoding.
			LruCacheManager.instance().addBitmapToMemoryCache(uri.toString(), bitmap);
			onResult(bitmap);
        } catch (FileNotFoundException e) {
        	JBLog.w(TAG, e.getMessage());
        	// The shared default artwork may have been recycled elsewhere, so it is decoded again
        	// from resources before reuse.
        	if(MusicService.defaultArtwork.isRecycled()){
        		MusicService.defaultArtwork = BitmapFactory.decodeResource(CompanionApplication.getApp().getResources(), R.drawable.album_art_default);
        	}
        	// Caching the default under this URI means a missing file is not opened again on later
        	// loads of the same URI.
        	LruCacheManager.instance().addBitmapToMemoryCache(uri.toString(), MusicService.defaultArtwork);
            onResult(MusicService.defaultArtwork);
        } catch (IOException e) {
			e.printStackTrace();
			
			return false;
		}
        return true;
    }

    /**
     * load image from uri or cache
     */
    public static void loadImage(Uri uri, ImageView iv, int diameter) {
        loadImage(uri, iv, false, diameter, true);
    }

    public static void loadImage(Uri uri, ImageView iv, boolean large, int diameter, boolean greyscale) {
        loadImage(uri, iv, -1, large, diameter, greyscale);
    }

    /**
     * 
     * @param defaultImage image resource shown while loading, or when uri is null (-1 for none)
     */
    public static void loadImage(Uri uri, ImageView iv, int defaultImage, boolean largeCover,
            											int diameter,boolean greyscale) {
        if (uri == null) {
            if (defaultImage != -1) {
                iv.setImageResource(defaultImage);
            } else {
                iv.setImageBitmap(null);
            }
        } else {
            Bitmap bitmap = LruCacheManager.instance().getBitmapFromMemoryCache(uri.toString());
            // A recycled bitmap can still sit in the cache, so it is treated as a miss.
            if (bitmap != null && !bitmap.isRecycled()) {
                stopAnimation(iv);
                restoreScaleType(iv);
                iv.setImageBitmap(MusicPlayerActivity.getCroppedBitmap(bitmap, diameter, greyscale));
                // Clearing the request tag makes any loader still running for this view drop its
                // result, because the handler only writes when the tag is that loader.
                iv.setTag(R.id.image_request_tag, null);
            } else {
                iv.setImageResource(defaultImage);
                // Saved before startAnimation, which switches the view to CENTER, so the original
                // scale type can be restored when the result arrives.
                saveScaleType(iv);
                startAnimation(iv);
                final LocalImageLoader loader = new LocalImageLoader(iv.getContext(), uri, iv, largeCover, diameter,greyscale);
                loader.submit();
            }
        }
    }

    /**
     * sample size for scaling the bitmap down if too big
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			// Divides the shorter side by the request: for 800x600 and a 200x200 request, width >
			// height gives round(600/200) = 3; for 300x300 it gives round(1.5) = 2.
			if (width > height) {
				inSampleSize = Math.round((float)height / reqHeight);
			} else {
				inSampleSize = Math.round((float)width / reqWidth);
			}
		}
		return inSampleSize;
	}
}
