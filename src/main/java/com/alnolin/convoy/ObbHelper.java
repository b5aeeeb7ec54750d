/*
 * Checks whether the app's main OBB expansion file is present and readable, and returns 0 when it
 * is valid, 1 when it is absent and 2 when it cannot be opened. It builds the expected name from
 * the installed version code and package name, then looks for exactly that name in the app's OBB
 * directory. It then opens and closes a reader on the match to test read access.
 */
package com.alnolin.convoy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;

public class ObbHelper {
	private static final String TAG = "ObbHelper";
	
	private static final int ValidObb = 0;
	private static final int NoObb = 1;
	private static final int NoReadPermissions = 2;
	
    public static int ValidateObb() {
        final File externalFilesDir;
		final String fileName;
    	
    	try {
			Activity activity = UnityPlayer.currentActivity;
			String packageName = activity.getPackageName();
			Log.i(TAG, "Package Name: " + packageName);
			
			Context context = activity.getApplicationContext();
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			Log.i(TAG, "Version Code: " + versionCode);
			
			// For version code 7 and package com.example.game this gives
			// main.7.com.example.game.obb.
			fileName = "main." + versionCode + "." + packageName + ".obb";
			Log.i(TAG, "Filename: " + fileName);
			
			externalFilesDir = context.getObbDir();	
			
			if (externalFilesDir == null) {
				return NoObb;
			}
			
			File[] files = externalFilesDir.listFiles(new FileFilter() {                
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().equals( fileName );
				}
			});
			
			// An exact-name filter matches at most one entry, so this catches a failed listing or
			// a missing file.
			if (files == null || files.length != 1) {
				return NoObb;
			}

			// Opening the file checks that it can be read
			BufferedReader reader = new BufferedReader(new FileReader(files[0]));
			reader.close();

		} catch (final IOException e) {
			Log.e(TAG, "No read permissions", e);
			return NoReadPermissions;
			
		} catch (final PackageManager.NameNotFoundException e) {
			return ValidObb;
		}

    	return ValidObb;
    }
}
