/*
 * Static helpers that read the current resources: whether the orientation is portrait, and the
 * display width in pixels.
 */
package com.ralrivo.khoirumah;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils
{
	private ScreenUtils()
	{
	}

	static boolean isPortrait(Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/** The screen's width in pixels. */
	static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
