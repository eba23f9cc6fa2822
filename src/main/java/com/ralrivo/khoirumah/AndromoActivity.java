package com.ralrivo.khoirumah;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the layout through the setContentView() hook and, when
 * the toolbar is enabled, makes the layout's R.id.toolbar the action bar, with Up shown when a
 * parent screen is reachable. Up opens the first class of getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets this screen's layout; called by onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	/** Called when ads may be loaded after the screen was created; screens with an ad area override it. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	protected void setToolbarTitle(int titleId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleId);
		else
			setTitle(titleId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			String[] parents = getParentClassNamesArray();
			if (parents != null && parents.length > 0)
			{
				try
				{
					Intent intent = new Intent(this, Class.forName(parents[0]));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					return true;
				}
				catch (ClassNotFoundException e)
				{
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen has a parent to go Up to. */
	public static class ParentChecker
	{
		/**
		 * True when a class named in the activity's getParentClassNamesArray() exists in the app
		 * and is not the activity's own class. The style name does not take part in the check.
		 */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			String[] parents = activity.getParentClassNamesArray();
			if (parents == null)
				return false;
			for (String name : parents)
			{
				if (name == null || name.equals(activity.getClass().getName()))
					continue;
				try
				{
					Class.forName(name, false, activity.getClassLoader());
					return true;
				}
				catch (ClassNotFoundException e)
				{
				}
			}
			return false;
		}
	}
}
