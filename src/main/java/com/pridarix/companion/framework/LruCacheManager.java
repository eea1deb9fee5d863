package com.pridarix.companion.framework;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide memory cache of bitmaps (artwork, images from the network), keyed by their URI or
 * link. It takes an eighth of the memory the system gives the app.
 */
public class LruCacheManager {
	private static LruCacheManager _instance = null;

	private final LruCache<String, Bitmap> cache;

	private LruCacheManager(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Sizes are in kilobytes.
		int cacheSize = am.getMemoryClass() * 1024 / 8;
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * Only the first call creates the cache.
	 */
	public static void init(Context context) {
		if (_instance == null) {
			_instance = new LruCacheManager(context.getApplicationContext());
		}
	}

	public static LruCacheManager instance() {
		if (_instance == null) {
			throw new RuntimeException("LruCacheManager not initialized");
		}
		return _instance;
	}

	/**
	 * A null key or bitmap is not stored. A key already cached keeps its bitmap.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		if (cache.get(key) == null) {
			cache.put(key, bitmap);
		}
	}

	/**
	 * Returns null when nothing is cached under the key.
	 */
	public Bitmap getBitmapFromMemoryCache(String key) {
		return key == null ? null : cache.get(key);
	}
}
