/*
 * Downloads the app's main OBB expansion file through the Play downloader library while showing a
 * progress bar, and also checks for an existing readable file. startDownloader stores the public
 * key and salt in static fields, clears the status flags and opens this activity with the caller's
 * class name. GooglePlayDownloaderService reads the key and salt from those fields. onCreate asks
 * the library to start the service if a download is required; if so, a client stub receives
 * progress and state callbacks, and otherwise the activity finishes at once. Callers poll
 * isDownloadStarted and isDownloadFinished.
 */
package com.sylebex.obbdownloader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.Set;

public class ObbDownloader extends Activity implements IDownloaderClient {
	private static final String LOG_TAG = "OBBDownloader";

	private static final String ActivityLaunchKey = "callingActivity";
	private static final String SystemUIVisibility = "systemUIVisibility";

	private static final int VALID_OBB = 0;
	private static final int NO_OBB = 1;
	private static final int NO_READ_PERMISSIONS = 2;

	/**
	 * Static so callers can still read status after this activity has finished; each
	 * startDownloader call resets both flags.
	 */
	private static boolean IsDownloadFinished = false;
	private static boolean IsDownloadStarted = false;

	/**
	 * Set only between startDownloader and finishDownload, so the service's getters return null
	 * after finishing.
	 */
	private static byte[] SALT;
	private static String PublicKey;

	private IStub _downloaderClientStub;
	private IDownloaderService _remoteService;

	private ProgressBar _progressBar;

	/**
	 * Uses the name from getObbFileName. NO_OBB also covers a missing OBB directory or a failed
	 * listing, and a reader that cannot be opened gives NO_READ_PERMISSIONS.
	 */
	public static int ValidateObb(final Activity activity) {
		final String fileName;

		try {
			Context context = activity.getApplicationContext();
			File externalFilesDir = context.getObbDir();

			if (externalFilesDir == null || !externalFilesDir.exists()) {
				return NO_OBB;
			}

			fileName = getObbFileName(activity);
			Log.i(LOG_TAG, "Obb Filename: " + fileName);
			File[] files = externalFilesDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().equals(fileName);
				}
			});

			if (files == null || files.length != 1) {
				return NO_OBB;
			}

			// Opening the file checks that it can be read
			BufferedReader reader = new BufferedReader(new FileReader(files[0]));
			reader.close();

		} catch (final IOException e) {
			Log.e(LOG_TAG, "No read permissions", e);
			return NO_READ_PERMISSIONS;

		} catch (final PackageManager.NameNotFoundException e) {
			return VALID_OBB;
		}

		return VALID_OBB;
	}

	private void createUI() {
		setContentView(R.layout.obbdownloader);
		_progressBar = findViewById(R.id.progressBar);
	}

	/**
	 * Called from onCreate and on download completion; clearing the key and salt means a later
	 * download needs a fresh startDownloader call.
	 */
	private void finishDownload() {
		PublicKey = null;
		SALT = null;

		finish();
		overridePendingTransition(0, 0);
	}

	private static String getObbFileName(final Activity activity) throws PackageManager.NameNotFoundException {
		Context context = activity.getApplicationContext();

		String packageName = activity.getPackageName();
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

		return "main." + versionCode + "." + packageName + ".obb";
	}

	public static String getPublicKey() {
		return PublicKey;
	}

	public static byte[] getSALT() {
		return SALT;
	}

	public static boolean isDownloadFinished() {
		return IsDownloadFinished;
	}

	public static boolean isDownloadStarted() {
		return IsDownloadStarted;
	}

	private static void resetDownloadingFlags() {
		IsDownloadStarted = false;
		IsDownloadFinished = false;
	}

	/**
	 * The key and salt must be stored before the activity starts, because the service reads them
	 * later. The caller's class name lets onCreate build an intent that leads back to it.
	 */
	public static void startDownloader(final Activity activity, final String publicKey, final byte[] salt) {
		resetDownloadingFlags();
		PublicKey = publicKey;
		SALT = salt;

		Intent intent = new Intent(activity, ObbDownloader.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(ActivityLaunchKey, activity.getClass().getName());
		intent.putExtra(SystemUIVisibility, activity.getWindow().getDecorView().getSystemUiVisibility());
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		try {
			Intent intent = getIntent();
			int systemVisibility = intent.getIntExtra(SystemUIVisibility, View.SYSTEM_UI_FLAG_FULLSCREEN);
			getWindow().getDecorView().setSystemUiVisibility(systemVisibility);

			String launchActivityName = intent.getStringExtra(ActivityLaunchKey);
			if( launchActivityName == null ) {
				throw new NullPointerException("launchActivityName is null");
			}

			Class<?> launchActivity = Class.forName(launchActivityName);
			Intent launchIntent = new Intent(this, launchActivity);

			// Targets the calling activity as a main launcher entry, and adds any categories this
			// activity was started with.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory( Intent.CATEGORY_LAUNCHER);

			Set<String> categories = intent.getCategories();
			if(categories != null) {
				for (String category : categories) {
					launchIntent.addCategory(category);
				}
			}

			// With request code 0 and FLAG_UPDATE_CURRENT, one pending intent is reused and its
			// extras are replaced on each launch.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, GooglePlayDownloaderService.class);

	        // Only a required download keeps the activity open. It creates the OBB directory if
	        // missing, sets the started flag, creates the stub and shows the UI, and the return
	        // skips finishDownload.
	        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				File destDir = getObbDir();
				if (!destDir.exists()) {
					destDir.mkdir();
				}

				IsDownloadStarted = true;
				_downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GooglePlayDownloaderService.class);
				createUI();
				return;
	        }

		} catch (final PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Cannot find package name");
			e.printStackTrace();

		} catch (final ClassNotFoundException e) {
			Log.e(LOG_TAG, "Cannot find launching activity");
			e.printStackTrace();
		}

		// Reached when no download is needed or the package or launching class cannot be found.
		finishDownload();
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		// Both values are shifted right by 8 bits before the ratio is scaled to a percentage. For
		// example, a total of 1024 and progress of 512 give 4 and 2, so the bar shows 50.
		int totalMb = (int)(progress.mOverallTotal >> 8);
		int downloadedMb = (int)(progress.mOverallProgress >> 8);
		_progressBar.setProgress((int)((downloadedMb / (float)totalMb) * 100));
	}

	@Override
	public void onDownloadStateChanged(int newState)
	{
		// Other states are ignored; only completion sets the finished flag and closes the
		// activity.
		if (newState == IDownloaderClient.STATE_COMPLETED) {
			IsDownloadFinished = true;
			finishDownload();
		}
	}

	@Override
	protected void onResume()
	{
		if (null != _downloaderClientStub) {
			// Connected here and disconnected in onStop, so callbacks arrive only between resume
			// and stop.
			_downloaderClientStub.connect(this);
		}

		super.onResume();
	}

	@Override
	public void onServiceConnected(Messenger m) {
		// Hands the service this client's messenger so that progress and state updates come back
		// to the stub.
		_remoteService = DownloaderServiceMarshaller.CreateProxy(m);
		_remoteService.onClientUpdated(_downloaderClientStub.getMessenger());
	}

	@Override
	protected void onStop()
	{
		if (null != _downloaderClientStub) {
			_downloaderClientStub.disconnect(this);
		}

		super.onStop();
	}
}
