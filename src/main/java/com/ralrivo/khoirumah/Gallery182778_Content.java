package com.ralrivo.khoirumah;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** The detail screen of Gallery182778: one photo, chosen by the extra index_position. */
public class Gallery182778_Content extends AndromoActivity
{
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery182778_activity_title);
		int position = getIntent().getIntExtra("index_position", 0);
		String[] imageFiles = getResources().getStringArray(R.array.Gallery182778_photo_files);
		ImageView photo = findViewById(R.id.photo);
		if (photo != null && position >= 0 && position < imageFiles.length)
		{
			try
			{
				InputStream in = getAssets().open("Gallery182778/gallery_3/" + imageFiles[position]);
				try
				{
					photo.setImageBitmap(BitmapFactory.decodeStream(in));
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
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
		return "Photo";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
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
	protected void setContentView()
	{
		setContentView(R.layout.photo_content);
	}
}
