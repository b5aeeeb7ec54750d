/*
 * Restarts the expansion downloader service when its alarm broadcast arrives, passing the pending
 * intent carried in the broadcast extra.
 */
package com.sylebex.obbdownloader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Restarts the download service when the downloader's alarm fires, the way ObbDownloader starts
 * it.
 */
public class GooglePlayAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			PendingIntent pendingIntent = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
			// Whether a start is needed is decided inside DownloaderClientMarshaller.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, GooglePlayDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			// A package lookup failure is only logged; the alarm is dropped.
			Log.e("GooglePlayAlarmReceiver", "Cannot find package name", e);
		}
	}
}
