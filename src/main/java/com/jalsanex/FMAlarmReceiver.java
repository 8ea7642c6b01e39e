package com.jalsanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * The download service's alarm: starts the service again while the expansion files still need
 * downloading.
 */
public class FMAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, FMDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("obb", "Cannot find own package!", e);
		}
	}
}
