package app.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import ble.gatt.GattCallbackDispatcher;
import ble.gatt.GattHelper;
import ble.gatt.GattOptions;
import ble.gatt.SendThrottler;

import java.util.UUID;

/**
 * One GATT link to a device: connecting, service discovery, characteristic lookup and throttled
 * writes.
 */
public interface GattConnection {
    BluetoothGattCharacteristic findCharacteristic(UUID serviceId, UUID characteristicId);

    void discoverServices();


    SendThrottler getGatt();

    void connect(Context context, GattOptions gattOptions, GattCallbackDispatcher gattCallback);

    GattHelper getListener();

    void disconnect();

}
