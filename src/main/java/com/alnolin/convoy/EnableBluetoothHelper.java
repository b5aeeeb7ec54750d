/*
 * Static entry points that let Unity code ask for Bluetooth or location to be turned on and check
 * location state, all through Unity's current activity. ShowEnableBluetooth starts
 * EnableBluetoothActivity with the Unity callback names and the current window's system UI
 * visibility, so the answer reaches Unity through that activity.
 */
package com.alnolin.convoy;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.unity3d.player.UnityPlayer;

public class EnableBluetoothHelper {
    /**
     * Fetched on the first check and reused by later calls.
     */
    private static LocationManager _locationManager;

    public static void ShowEnableBluetooth(String unityObjectName, String unityObjectMethod)
    {
        Intent intent = new Intent(UnityPlayer.currentActivity, EnableBluetoothActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(EnableBluetoothActivity.UNITY_OBJECT_NAME_KEY, unityObjectName);
        intent.putExtra(EnableBluetoothActivity.UNITY_OBJECT_METHOD_KEY, unityObjectMethod);
        intent.putExtra(EnableBluetoothActivity.SystemUIVisibility, UnityPlayer.currentActivity.getWindow().getDecorView().getSystemUiVisibility());
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static void ShowEnableLocationServices() {
        Intent intent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static boolean AreLocationServicesEnabled() {
        if (_locationManager == null) {
            _locationManager = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
        }

        boolean locationEnabled = false;
        try {
            // Only the network location provider is checked, and any exception from the check
            // leaves the result false.
            locationEnabled = _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            //Ignore, just return false.
        }

        return locationEnabled;
    }
}
