package com.ralrivo.khoirumah;

import android.app.ActivityManager;

/** Whether this device must not have its wallpaper changed by the app. */
final class DeviceCheck
{
	private DeviceCheck()
	{
	}

	/** True while the device is driven by the monkey test tool. */
	static boolean isBlocked()
	{
		return ActivityManager.isUserAMonkey();
	}
}
