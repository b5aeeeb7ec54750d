/*
 * Receives GATT events after GattCallbackDispatcher has moved them onto its Handler's thread, with
 * one method for each BluetoothGattCallback event it forwards.
 */
package ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface GattEventListener {
    /**
     * data is the value captured when the notification arrived; it is not read again from
     * characteristic at call time.
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data);
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
    void onServicesDiscovered(BluetoothGatt gatt, int status);
}
