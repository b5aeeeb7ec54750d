/*
 * Plays the game through UnityHost and checks what the static helpers start, send or return. Each
 * test gets its own host, started before it runs.
 */
package com.alnolin.convoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import example.UnityHost;

/**
 * The helpers Unity calls statically, with the Unity host example playing the game.
 */
@RunWith(RobolectricTestRunner.class)
public class EnableBluetoothHelperTest {
    /**
     * A call line prefix with its trailing space, so a method name and arguments can be appended.
     */
    private static final String HELPER = "call com.alnolin.convoy.EnableBluetoothHelper ";
    private final UnityHost host = new UnityHost();

    @Before
    public void startGame() {
        // The startup output is not checked.
        host.start();
    }

    @Test
    public void showEnableBluetoothReportsTheAnswerToTheGameObject() throws Exception {
        // The prompt's launch note comes before the enable request that its onCreate starts.
        assertEquals(List.of("launched com.alnolin.convoy.EnableBluetoothActivity", "started android.bluetooth.adapter.action.REQUEST_ENABLE"),
                host.run(HELPER + "ShowEnableBluetooth Receiver OnResult"));
        Activity prompt = host.launched.get(0);
        assertEquals("Receiver", prompt.getIntent().getStringExtra(EnableBluetoothActivity.UNITY_OBJECT_NAME_KEY));
        assertEquals("OnResult", prompt.getIntent().getStringExtra(EnableBluetoothActivity.UNITY_OBJECT_METHOD_KEY));

        // The answer reaches Unity as "object.method: Enabled", and the prompt finishes.
        assertEquals(List.of("Receiver.OnResult: Enabled"), host.run("result ok"));
        assertTrue(prompt.isFinishing());

        // A second round launches a fresh prompt at index 1, which replaces the awaited activity.
        host.run(HELPER + "ShowEnableBluetooth Receiver OnResult");
        assertEquals(List.of("Receiver.OnResult: Denied"), host.run("result canceled"));
        assertTrue(host.launched.get(1).isFinishing());
    }

    @Test
    public void showEnableLocationServicesOpensTheLocationSettings() throws Exception {
        assertEquals(List.of("started android.settings.LOCATION_SOURCE_SETTINGS"), host.run(HELPER + "ShowEnableLocationServices"));
    }

    @Test
    public void locationServicesAreEnabledOnlyWithTheNetworkProvider() throws Exception {
        // GPS alone is not enough: only the network provider makes the answer true.
        LocationManager locations = (LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(List.of("AreLocationServicesEnabled returned true"), host.run(HELPER + "AreLocationServicesEnabled"));

        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(List.of("AreLocationServicesEnabled returned false"), host.run(HELPER + "AreLocationServicesEnabled"));
    }

    @Test
    public void validateObbFindsTheExpansionFile() throws Exception {
        // The name is main, version 1, then the package name, in the OBB folder.
        File obb = new File(RuntimeEnvironment.getApplication().getObbDir(), "main.1.com.sylebex.obbdownloader.obb");
        // With the file missing the answer is 1; once it exists, the answer is 0.
        assertEquals(List.of("ValidateObb returned 1"), host.run("call com.alnolin.convoy.ObbHelper ValidateObb"));

        assertTrue(obb.createNewFile());
        assertEquals(List.of("ValidateObb returned 0"), host.run("call com.alnolin.convoy.ObbHelper ValidateObb"));
        // Robolectric keeps the external storage folder from test to test.
        obb.delete();
    }
}
