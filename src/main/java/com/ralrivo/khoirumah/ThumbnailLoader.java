/*
 * Keeps one process-wide LruCache of thumbnail drawables, keyed by asset path. load returns a
 * cached drawable, or starts a ThumbnailTask on the thread pool, and that task fills the cache
 * itself, so the next load for the path returns at once.
 */
package com.ralrivo.khoirumah;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/** One shared cache of decoded thumbnails, keyed by asset path. */
public final class ThumbnailLoader
{
	private static ThumbnailLoader instance;

	/**
	 * Package-visible so ThumbnailTask can put its result here and tests can evict it.
	 */
	final LruCache<String, BitmapDrawable> cache;

	private ThumbnailLoader()
	{
		// An eighth of the heap, counted in kilobytes.
		cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8))
		{
			@Override
			protected int sizeOf(String key, BitmapDrawable value)
			{
				// Counted in kilobytes to match the budget: a 360 by 360 ARGB_8888 bitmap is
				// 518,400 bytes, so it counts as 506.
				return value.getBitmap().getByteCount() / 1024;
			}
		};
	}

	public static synchronized ThumbnailLoader getInstance(Context context)
	{
		// The context is never read, so null is accepted.
		if (instance == null)
			instance = new ThumbnailLoader();
		return instance;
	}

	/** Returns the cached thumbnail at once, or starts the task and returns null. */
	public BitmapDrawable load(String assetPath, ThumbnailTask task)
	{
		BitmapDrawable cached = cache.get(assetPath);
		if (cached != null)
			return cached;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		return null;
	}
}
