/*
 * Holds the BluetoothGatt of the current connection, if there is one, and wraps disconnect, close
 * and service lookup so callers need no null checks. closeGatt releases the connection and forgets
 * it. disconnect keeps the reference, so closeGatt can still run afterwards.
 */
package ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import androidx.annotation.Nullable;

import app.log.CubbLog;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class GattHelper {
    /**
     * The standard Client Characteristic Configuration descriptor UUID (0x2902), which is written
     * to turn notifications or indications on.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @Nullable
    private BluetoothGatt bluetoothGatt;

    public void closeGatt() {
        Log.i(GattHelper.class.getSimpleName(), "closeGatt: bluetoothGatt="+this.bluetoothGatt);

        if (bluetoothGatt == null) {
            return;
        }

        try {
            CubbLog.debug("Closing BluetoothGatt");
            bluetoothGatt.close();
            // Cleared only after close succeeds; if close throws, the reference stays set.
            bluetoothGatt = null;
        } catch (Exception e) {
            CubbLog.error("An exception has occurred while closing BluetoothGatt: " + e.getMessage());
        }
    }

    public void disconnect() {
        Log.i(GattHelper.class.getSimpleName(), "disconnect: bluetoothGatt="+this.bluetoothGatt);

        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    @Nullable
    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public List<BluetoothGattService> getServices() {
        // Gives an empty list while no connection is held.
        return bluetoothGatt != null ?
            bluetoothGatt.getServices() : Collections.emptyList();
    }

    public void setBluetoothGatt(@Nullable BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }
}
