/*
 * Contract for one GATT link: connect, discover services, look up characteristics by service and
 * characteristic UUID, and reach the helper and send throttler that belong to it.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import ble.gatt.GattCallbackDispatcher;
import ble.gatt.GattHelper;
import ble.gatt.GattOptions;
import ble.gatt.SendThrottler;

import java.util.UUID;

public interface GattConnection {
    BluetoothGattCharacteristic findCharacteristic(UUID serviceId, UUID characteristicId);

    void discoverServices();


    SendThrottler getSendThrottler();

    void connect(Context context, GattOptions gattOptions, GattCallbackDispatcher gattCallback);

    GattHelper getGattHelper();

    void disconnect();

}
