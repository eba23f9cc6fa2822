package com.ralrivo.khoirumah;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad. The ad area it is
 * handed is hidden, so the screen's content takes the room.
 */
public final class AdLoader
{
	private AdLoader()
	{
	}

	public static void load(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null)
			adLayout.setVisibility(View.GONE);
	}
}
