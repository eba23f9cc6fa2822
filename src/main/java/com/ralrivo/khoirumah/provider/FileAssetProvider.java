/*
 * A read-only content provider that maps a URI's path onto an asset of this app. openAssetFile
 * opens the asset's descriptor, and getType guesses the MIME type from the file name. Query,
 * insert, delete and update do nothing.
 */
package com.ralrivo.khoirumah.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Serves the app's assets to other apps: the URI's path names the asset, as in
 * content://com.ralrivo.khoirumah.provider.FileAssetProvider/Gallery182778/gallery_3/photo_1.jpg.
 */
public class FileAssetProvider extends ContentProvider
{
	@Override
	public boolean onCreate()
	{
		// Nothing to set up, because each request opens its asset on its own.
		return true;
	}

	private static String assetPath(Uri uri)
	{
		String path = uri.getPath();
		// Asset paths are relative, so one leading slash is dropped:
		// /Gallery182778/gallery_3/photo_1.jpg becomes Gallery182778/gallery_3/photo_1.jpg. A null
		// path passes through unchanged.
		return path != null && path.startsWith("/") ? path.substring(1) : path;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
	{
		try
		{
			// Assets must be stored uncompressed for openFd.
			return getContext().getAssets().openFd(assetPath(uri));
		}
		catch (IOException e)
		{
			// Rethrown as FileNotFoundException, the checked type this signature allows, with the
			// URI kept in the message.
			throw new FileNotFoundException(uri + ": " + e.getMessage());
		}
	}

	@Override
	public String getType(Uri uri)
	{
		// Taken from the last segment's extension: photo_4.jpg gives image/jpeg, and an unknown
		// extension gives null.
		return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// No rows or writes are supported, so callers always get null or zero.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
