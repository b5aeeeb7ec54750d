package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer, the host program that loads this plug-in. It holds the
 * members the plug-in calls only: the game's activity, and UnitySendMessage, which here writes
 * each message to the Android log under the tag "Unity" instead of reaching a game object.
 */
public class UnityPlayer {
    /**
     * Stays null here until something assigns it, whereas Unity sets it to the game's activity.
     */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
