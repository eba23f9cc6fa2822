/*
 * Decodes an asset thumbnail in two passes, first reading only the bounds and then picking a
 * power-of-two sample size for the real decode. It caches the result in the loader passed to
 * execute, and hands it to the view on the main thread. Only a weak reference to the view is kept,
 * so a task outliving its view holds nothing alive.
 */
package com.ralrivo.khoirumah;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes an asset in the background, scaled down to the view's thumbnail size, and caches it.
 * The result is set on the view only while the view's tag still names that file.
 */
public class ThumbnailTask extends AsyncTask<ThumbnailLoader, Void, BitmapDrawable>
{
	private final WeakReference<ImageView> viewRef;
	private final String assetPath;
	private final Resources resources;
	private final int targetSize;

	public ThumbnailTask(ImageView imageView, String assetPath)
	{
		this.viewRef = new WeakReference<ImageView>(imageView);
		this.assetPath = assetPath;
		this.resources = imageView.getResources();
		// MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to a third of the screen,
		// as does a missing layout: a 1080 px wide screen gives 360.
		int size = imageView.getLayoutParams() != null ? imageView.getLayoutParams().width : 0;
		this.targetSize = size > 0 ? size : resources.getDisplayMetrics().widthPixels / 3;
	}

	@Override
	protected BitmapDrawable doInBackground(ThumbnailLoader... loaders)
	{
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The bounds pass only fills outWidth and outHeight; each decode opens a fresh stream,
			// because the first pass consumes it.
			decode(options);
			options.inSampleSize = 1;
			// Doubles while both halved sides stay at or above the target: for 2000 by 1500 with
			// target 360 it goes to 2 (1000, 750), then 4 (500, 375), and stops because 2000 / 8 =
			// 250 is too small.
			while (options.outWidth / (options.inSampleSize * 2) >= targetSize && options.outHeight / (options.inSampleSize * 2) >= targetSize)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			Bitmap bitmap = decode(options);
			if (bitmap == null)
				return null;
			BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
			// Cached even if the view has moved on, so a later load for this path hits.
			loaders[0].cache.put(assetPath, drawable);
			return drawable;
		}
		catch (IOException e)
		{
			// A missing or unreadable asset gives null, which onPostExecute ignores.
			return null;
		}
	}

	private Bitmap decode(BitmapFactory.Options options) throws IOException
	{
		InputStream in = resources.getAssets().open(assetPath);
		try
		{
			return BitmapFactory.decodeStream(in, null, options);
		}
		finally
		{
			in.close();
		}
	}

	@Override
	protected void onPostExecute(BitmapDrawable drawable)
	{
		ImageView view = viewRef.get();
		// The view may be gone or reused for another file; the tag check keeps a late result off
		// the wrong view.
		if (drawable != null && view != null && assetPath.equals(view.getTag()))
		{
			view.setImageDrawable(drawable);
			// Cleared so that any further task for the same path no longer matches.
			view.setTag(null);
		}
	}
}
