/*
 * Shows a screen that indexes photos packaged as app assets, as a grid of thumbnails in a
 * RecyclerView. Tapping a thumbnail opens a detail activity. A long press offers to set the photo
 * as wallpaper or to share it. The wallpaper action first checks the storage permission, keeping
 * selectedPosition for the permission callback. It then either streams the asset straight into
 * WallpaperManager, or copies it into a folder under the shared Pictures directory, resolves a
 * MediaStore URI for the copy and offers it to a "set as" app. Before a direct set,
 * wallpaperPending is raised so that WallpaperReceiver, which is registered in onCreate and
 * unregistered in onDestroy, can show a success toast.
 */
package com.ralrivo.khoirumah;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery182778 extends AndromoActivity implements ItemClickListener
{
	/**
	 * Computed once when the class loads. It controls the wallpaper context-menu entry, whether a
	 * context menu is registered at all, and both wallpaper methods.
	 */
	private static boolean wallpaperEnabled = !DeviceCheck.isBlocked();
	private static boolean shareEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter adapter;
	/**
	 * Set to 2 before asking for the storage permission. The rationale dialog's listener reads it
	 * as its request code, so both request paths reach case 2 of onRequestPermissionsResult.
	 */
	int permissionRequestCode;
	/**
	 * Position saved before the permission request, so that the asynchronous permission callback
	 * knows which image to use.
	 */
	private int selectedPosition;
	/**
	 * Resolved in onCreate only while it still holds -1.
	 */
	int appId = -1;

	private int savedIndex = -1;
	/**
	 * Raised just before WallpaperManager.setStream and lowered on IOException. WallpaperReceiver
	 * shows the success toast only while it is true, then clears it.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Thumbnail edge in pixels and grid column count, both derived from the display size in
	 * onCreate.
	 */
	private int thumbSize = 0;
	private int columns = 0;
	private int layoutMode = 1;						// 0 = list, 1 = grid

	private Uri copyToPictures(int position, boolean isWallpaper)
	{
		String assetPath = getAssetPath(position);
		if (assetPath != "")
		{
			Uri assetFileUri = Uri.parse(assetPath);
			if (assetFileUri != null)
			{
			String assetFileName = assetFileUri.getLastPathSegment();
			// The extension keeps its dot: for ".../sunset.png" this gives ".png".
			String extension = assetFileName.substring(assetFileName.lastIndexOf("."));
			String originalFileName;
			int lastDotIndex = 0;
			if (isWallpaper)
			{
				if (assetFileName == null || "".equals(assetFileName))
				{
					originalFileName = "wallpaper";
					extension = ".jpg";
				}
				else
				{
					lastDotIndex = assetFileName.lastIndexOf(".");
					extension = assetFileName.substring(lastDotIndex);
					originalFileName = "wallpaper";
				}
			}
			else
			{
				if (assetFileName == null || "".equals(assetFileName))
				{
					originalFileName = "image";
					extension = ".jpg";
				}
				else
				{
					lastDotIndex = assetFileName.lastIndexOf(".");
					extension = assetFileName.substring(lastDotIndex);
					originalFileName = assetFileName;
				}
			}

			// copy into the app's folder inside the shared pictures directory
			File outputFile = null;
			File publicDir;
			// From API 8 the public Pictures directory comes from the platform. Older versions
			// build the same path by hand from the storage root.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				publicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Yanbu'a Jilid 1,2,3,4");
			else
				publicDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Yanbu'a Jilid 1,2,3,4");

			// mkdirs also creates any missing parent directories.
			if (!publicDir.exists())
				publicDir.mkdirs();

			String outputFileUriString = publicDir.getAbsolutePath();
			if (outputFileUriString != null)
				outputFileUriString = uniqueFileUri(outputFileUriString, originalFileName, extension);

			Uri outputFileUri = null;
			if (outputFileUriString != null)
			{
				outputFileUri = Uri.parse(outputFileUriString);
				if (outputFileUri != null)
					outputFile = new File(outputFileUri.getPath());
			}

			if (outputFile != null)
			{
				try
				{
					// openFd only works for assets stored uncompressed in the package. Otherwise
					// it throws an IOException; then the partial copy is deleted and no URI is
					// returned.
					copyAsset(getResources().getAssets().openFd(assetPath), outputFile);
					// The scan broadcast lets the MediaStore learn about the new file, which
					// findMediaUri later looks up by path.
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputFileUri);
					sendBroadcast(mediaScanIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					outputFile.delete();
					outputFileUri = null;
				}
			}
			return outputFileUri;
			}
		}
		return null;
	}

	/**
	 * Looks up the MediaStore image row whose DATA column equals the file's absolute path and
	 * returns its content URI. For row id 42, that is EXTERNAL_CONTENT_URI followed by "/42". With
	 * no matching row, it inserts one holding only the path if the file exists; otherwise it
	 * returns null.
	 */
	private static Uri findMediaUri(Context context, File file)
	{
		String filePath = file.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DATA + "=? ", new String[] { filePath }, null);
		if (cursor != null && cursor.moveToFirst())
		{
			// found a media URI for the given file
			int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
			int mediaId = cursor.getInt(columnIndex);
			// The cursor is closed on both the found and the not-found paths before returning.
			cursor.close();
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
		}
		if (cursor != null)
			cursor.close();
		if (file.exists())
		{
			// no media entry yet, add a new one
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, filePath);
			return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Tries the plain name first, then appends a counter starting at 1. If image.jpg and
	 * image1.jpg both exist, the result is image2.jpg. The existence check and the later write are
	 * separate steps.
	 */
	private static String uniqueFileUri(String baseDir, String fileNameOnly, String fileExtension)
	{
		String newName = fileNameOnly + fileExtension;
		int number = 0;
		File outFile = new File(baseDir, newName);
		while (outFile.exists())
		{
			newName = fileNameOnly + (++number) + fileExtension;
			outFile = new File(baseDir, newName);
		}
		return "file://" + baseDir + File.separator + newName;
	}

	/**
	 * Streams the asset into outputFile in 8192-byte chunks until read returns -1. Closing the
	 * buffered output stream flushes its last partial chunk. IOExceptions are printed and
	 * rethrown, so the caller can delete the partial file.
	 */
	private static void copyAsset(AssetFileDescriptor assetFd, File outputFile) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new BufferedInputStream(assetFd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(outputFile));
			int read = 0;
			byte[] buffer = new byte[8192];
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Maps a list position to an asset path inside the gallery folder. The adapter draws its
	 * thumbnails from a different string array, so the two arrays must keep the same order and
	 * length for a position to mean the same photo in both. A position outside this array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String getAssetPath(int position)
	{
		String[] imageFiles = getResources().getStringArray(R.array.Gallery182778_photo_files);
		if (imageFiles[position] != "")
			return "Gallery182778/gallery_3/" + imageFiles[position];
		return "";
	}

	/**
	 * On versions below Gingerbread that have no crop activity, the asset is streamed straight
	 * into WallpaperManager. On every other version, attachAsWallpaper hands the image to another
	 * app. Nothing happens when wallpaperEnabled is false.
	 */
	private void setWallpaper(int position)
	{
		if (wallpaperEnabled)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && WallpaperSupport.isCropperAvailable() == false)
			{
				// set the wallpaper directly on old Android versions without a crop activity
				String assetPath = getAssetPath(position);
				if (assetPath != "")
				{
					try
					{
						// Raised before setStream, so that the wallpaper-changed broadcast caused
						// by this call finds the flag set.
						wallpaperPending = true;
						try (InputStream attachmentStream = getResources().getAssets().open(assetPath))
						{
							WallpaperManager.getInstance(this).setStream(attachmentStream);
						}
						this.getActivityTitleForAnalytics();
					}
					catch (IOException e)
					{
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				// otherwise hand the image to a "set as" app
				attachAsWallpaper(position);
			}
		}
	}

	/**
	 * Copies the asset to shared storage, resolves its MediaStore content URI and starts an
	 * ACTION_ATTACH_DATA chooser, granting read and write access to the URI. If no activity can be
	 * started, it either offers to install a chooser app or falls back to setting the wallpaper
	 * directly from the asset stream.
	 */
	private void attachAsWallpaper(int position)
	{
		if (wallpaperEnabled)
		{
			String assetPath = getAssetPath(position);
			if (assetPath != "")
			{
				// The asset is copied to the shared pictures folder first, because the target app
				// needs a MediaStore content URI rather than an asset path. A failed copy gives no
				// URI and shows the failure toast.
				Uri filePath = copyToPictures(position, wallpaperEnabled);
				Uri attachmentUri = filePath == null ? null : findMediaUri(this, new File(filePath.getPath()));
				if (attachmentUri != null)
				{
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(attachmentUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					// The receiving app gets temporary read and write access to this content URI.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.getActivityTitleForAnalytics();
					try
					{
						startActivity(chooserIntent);
						return;
					}
					catch (ActivityNotFoundException e)
					{
						// WallpaperSupport decides whether the user is offered a chooser install.
						// Only without that support is the wallpaper set directly from the asset.
						if (WallpaperSupport.hasChooserSupport())
							WallpaperSupport.showChooserInstall(this);
						else
						{
							// no app can take the image -> set the wallpaper directly
							try
							{
								if (assetPath != "")
								{
									try
									{
										wallpaperPending = true;
										try (InputStream attachmentStream = getResources().getAssets().open(assetPath))
										{
											WallpaperManager.getInstance(this).setStream(attachmentStream);
										}
										this.getActivityTitleForAnalytics();
									}
									catch (IOException e2)
									{
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							}
							catch (NullPointerException npe)
							{
							}
						}
					}
				}
				else
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Opens the gallery's detail activity, looked up by class name, and passes the tapped position
	 * as the "index_position" extra. FLAG_ACTIVITY_CLEAR_TOP removes any activities above an
	 * existing instance in the task. If the class cannot be found, the tap does nothing.
	 */
	@Override
	public final void onItemClick(int position)
	{
		try
		{
			Class<?> clazz = Class.forName("com.ralrivo.khoirumah.Gallery182778_Content");
			Intent intent = new Intent(this, clazz);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			ActivityLauncher.launch(this, intent);
		}
		catch (ClassNotFoundException e)
		{
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery182778_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo Index";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The item id carries the adapter position and the group id carries the action, both set in
	 * onCreateContextMenu. Group 1 is wallpaper, 3 is share, and 2 is consumed without any action.
	 * An id of -1, and any other group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())		// menu type
			{
				case 1:
				{
					if (wallpaperEnabled)
					{
						permissionRequestCode = 2;
						selectedPosition = position;
						// set wallpaper or send to "crop and set wallpaper" app

						if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
						{
							// Permission is not granted
							// Should we show an explanation?
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
							{
								// Show an explanation to the user; the permission is requested
								// again once the user confirms it.
								String permissionRationale = getString(R.string.file_save_permission_request);
								// Positive and negative buttons share this listener; only the
								// positive button requests the permission, so cancel simply drops
								// the action.
								DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick(DialogInterface dialog, int which)
									{
										if (which == DialogInterface.BUTTON_POSITIVE)
											ActivityCompat.requestPermissions(Gallery182778.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
									}
								};
								(new AlertDialog.Builder(this)).setMessage(permissionRationale).setPositiveButton(android.R.string.ok, rationaleListener).setNegativeButton(android.R.string.cancel, rationaleListener).create().show();
							}
							else
							{
								// No explanation needed, we can request the permission.
								ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
								// permissionRequestCode 2 is handled below
							}
						}
						else
						{
							// Permission is already granted
							setWallpaper(selectedPosition);
						}
					}
					break;
				}
				case 2:
				{
					break;
				}
				case 3:
				{
					if (shareEnabled)
					{
						// share the image with some other app
						Intent intent = null;
						if (shareEnabled)
						{
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("image/jpeg");
							String assetPath = getAssetPath(position);
							if (assetPath != "")
							{
							// The stream is a content URI formed from the provider authority
							// followed by the asset path. The MIME type is always image/jpeg,
							// whatever the file's extension.
							shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.ralrivo.khoirumah.provider.FileAssetProvider/".concat(String.valueOf(assetPath))));
							intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
							}
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// register activity to get notified when setting our app's photo as wallpaper has finished
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);

		if (appId == -1)
			appId = AppIdResolver.resolve(this);

		setToolbarTitle(R.string.Gallery182778_activity_title);
		recyclerView = findViewById(R.id.recycler);
		if (recyclerView != null)
		{
			final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Example: on a 1000x1920 display the start size is min(333, 640) = 333 and columns =
			// 1000 / 333 = 3. Since 3 < 3.003, columns becomes 4 and the final thumbSize is 1000 /
			// 4 = 250. On a 1080-wide display with 1920 height, it stays at 3 columns of 360
			// pixels.
			this.thumbSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			columns = display.getWidth() / this.thumbSize;
			if (columns < ((double)display.getWidth() / this.thumbSize))
				columns++;
			// Recomputed so that the columns fill the display width; any remainder of the integer
			// division is left unused.
			this.thumbSize = display.getWidth() / columns;

			recyclerView.setHasFixedSize(true);			// size of RecyclerView will not change, even when adapter contents change (improves performance)
			switch (layoutMode)
			{
				case 0:
				{
					layoutManager = new LinearLayoutManager(this);
					break;
				}
				case 1:
				{
					layoutManager = new GridLayoutManager(this, columns);
					break;
				}
				default:
					layoutManager = new LinearLayoutManager(this);
			}
			recyclerView.setLayoutManager(layoutManager);

			// The adapter takes the final thumbSize and this activity as its click listener, so
			// taps reach onItemClick.
			adapter = new PhotoAdapter(this, this.thumbSize, this);
			if (layoutMode == 1)
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));		// item padding
			recyclerView.setAdapter(adapter);
		}

		// The ad goes into the content ad layout here and again in onDelayedAdLoad.
		LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentLayout);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 2:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setWallpaper(selectedPosition);		// permission was granted
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_index_main);
	}

	/**
	 * An inner, non-static class, so it reads and clears the activity's wallpaperPending flag. A
	 * wallpaper change while the flag is down, such as one made through another app, shows no
	 * toast.
	 */
	final class WallpaperReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();		// wallpaper changed after our request -> show success toast
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Supplies one cell per entry of the photo index array. It builds square thumbnail holders and
	 * fills them through the shared ThumbnailLoader. Clicks and context menus are routed back
	 * through the ItemClickListener passed in.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter
	{
		private ThumbnailLoader thumbnailLoader = null;
		String[] photoFiles;
		int arrayId = R.array.Gallery182778_photo_index_files;
		Resources resources;
		private final LayoutInflater inflater;
		private ItemClickListener clickListener;
		private int thumbSize;

		public PhotoAdapter(Context context, int thumbSize, ItemClickListener listener)
		{
			this.inflater = LayoutInflater.from(context);
			thumbnailLoader = ThumbnailLoader.getInstance(context);
			resources = context.getResources();
			this.photoFiles = resources.getStringArray(arrayId);
			this.thumbSize = thumbSize;
			this.clickListener = listener;
		}

		@Override
		public final int getItemCount()
		{
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			// The view is tagged with the asset name before loading. If the loader returns a
			// bitmap at once, it is shown and the tag is cleared. Otherwise the tag stays and the
			// image is left to thumbnailTask, which holds the view and the name.
			ThumbnailViewHolder h = (ThumbnailViewHolder) holder;
			if (h != null)
			{
				if (h.thumbnail != null)		// the layout may have no thumbnail view
				{
					String imageFileName = "Gallery182778/gallery_3/" + photoFiles[position];
					ThumbnailTask thumbnailTask = new ThumbnailTask(h.thumbnail, imageFileName);
					h.thumbnail.setTag(imageFileName);
					BitmapDrawable bitmap = thumbnailLoader.load(imageFileName, thumbnailTask);
					if (bitmap != null)
					{
						h.thumbnail.setImageDrawable(bitmap);
						h.thumbnail.setTag(null);
					}
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Inflating with the parent but without attaching it gives the entry the parent's
			// layout parameters; the RecyclerView adds the view itself.
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			final View view = inflater.inflate(R.layout.index_grid_entry, parent, false);
			return new ThumbnailViewHolder(view, this.thumbSize, this.clickListener);
		}

		/**
		 * Each holder forwards taps to the listener with its current adapter position. It
		 * registers as a context-menu creator only when at least one of wallpaper or share is
		 * enabled.
		 */
		public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
		{
			ImageView thumbnail = null;
			private ItemClickListener clickListener;

			public ThumbnailViewHolder(View view, int thumbSize, ItemClickListener clickListener)
			{
				super(view);
				this.clickListener = clickListener;
				view.setOnClickListener(this);
				if (wallpaperEnabled == true || shareEnabled == true)
					view.setOnCreateContextMenuListener(this);
				this.thumbnail = view.findViewById(R.id.thumbnail);
				if (this.thumbnail != null)
					this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
			}

			@Override
			public final void onClick(View view)
			{
				if (this.clickListener != null)
					this.clickListener.onItemClick(this.getAdapterPosition());
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
			{
				// The group id encodes the action (1 wallpaper, 3 share) and the item id encodes
				// this position; onContextItemSelected decodes both.
				final int position = this.getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if(wallpaperEnabled == true)
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				if(shareEnabled == true)
					menu.add(3, position, 0, R.string.photo_context_menu_share);
			}
		}
	}
}
