/*
 * Version checks for the system's wallpaper cropper, plus a fallback that opens the store's search
 * for a wallpaper app and shows a failure toast when nothing can handle that link.
 */
package com.ralrivo.khoirumah;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** What the platform offers for setting a photo as wallpaper. */
final class WallpaperSupport
{
	private WallpaperSupport()
	{
	}

	/** Whether the system's crop-and-set-wallpaper screen exists (API 19 on). */
	static boolean isCropperAvailable()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/** Whether an installed "set as" app would have the crop screen to hand the photo to. */
	static boolean hasChooserSupport()
	{
		// Returns exactly isCropperAvailable's result; both rest on the same API 19 check.
		return isCropperAvailable();
	}

	/** Opens the store's search for an app that can set a photo as wallpaper. */
	static void showChooserInstall(Activity activity)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=set%20as%20wallpaper"));
		try
		{
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// Reached when no installed app handles the market: link.
			Toast.makeText(activity, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
		}
	}
}
