/*
 * Runs the system enable-Bluetooth request for Unity code and reports the outcome back to it.
 * onCreate reads the Unity object name, method name and a system UI visibility from its intent,
 * applies the visibility and starts the request at once. onActivityResult maps the result code to
 * "Enabled" or "Denied", sends it to the named Unity object and closes without animation.
 */
package com.alnolin.convoy;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public class EnableBluetoothActivity extends Activity {
    public static final String UNITY_OBJECT_NAME_KEY = "UNITY_OBJECT_NAME";
    public static final String UNITY_OBJECT_METHOD_KEY = "UNITY_OBJECT_METHOD";

    public static final String RESULT_ENABLED = "Enabled";
    public static final String RESULT_DENIED = "Denied";

    private String unityObjectName;
    private String unityObjectMethod;

    private static final int REQUEST_CODE_ENABLE_BLUETOOTH = 1;
    public static final String SystemUIVisibility = "systemUIVisibility";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        unityObjectName = getIntent().getStringExtra(UNITY_OBJECT_NAME_KEY);
        unityObjectMethod = getIntent().getStringExtra(UNITY_OBJECT_METHOD_KEY);
        // Falls back to fullscreen when the launcher set no visibility extra.
        int systemVisibility = getIntent().getIntExtra(SystemUIVisibility, View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(systemVisibility);

        // Ask the user to enable Bluetooth
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, REQUEST_CODE_ENABLE_BLUETOOTH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored, and the activity stays open.
        if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH) {
            String result = (resultCode == Activity.RESULT_OK) ? RESULT_ENABLED : RESULT_DENIED;
            // No message is sent unless both names were supplied, but the activity still finishes.
            if (unityObjectName != null && unityObjectMethod != null) {
                UnityPlayer.UnitySendMessage(unityObjectName, unityObjectMethod, result);
            }

            finish();
            overridePendingTransition(0, 0);
        }
    }
}
