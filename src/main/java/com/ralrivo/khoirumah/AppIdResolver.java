package com.ralrivo.khoirumah;

import android.content.Context;

/** The app's id, as Android derives it from the app's uid. */
final class AppIdResolver
{
	/** Uids of one user span this range; the app id is the uid without the user part. */
	private static final int PER_USER_RANGE = 100000;

	private AppIdResolver()
	{
	}

	static int resolve(Context context)
	{
		return context.getApplicationInfo().uid % PER_USER_RANGE;
	}
}
