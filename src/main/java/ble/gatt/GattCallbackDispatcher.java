/*
 * Receives BluetoothGattCallback events on whatever thread the Bluetooth stack calls them from,
 * and posts each one to the given Handler. The matching GattEventListener method then runs on the
 * Handler's thread. Every event goes through the same Handler, so the listener sees them on one
 * thread in the order they arrived. The overrides are final, so a subclass cannot skip this
 * hand-off and reach the listener on the stack's thread.
 */
package ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

import app.log.CubbLog;

public class GattCallbackDispatcher extends BluetoothGattCallback {
    private final Handler handler;
    private final GattEventListener listener;

    public GattCallbackDispatcher(Handler handler, GattEventListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public final void onCharacteristicChanged(
            final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        // The value is read when the event arrives, not when the posted task runs, so a later
        // notification on the same characteristic cannot change what this one delivers.
        final byte[] value = characteristic.getValue();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCharacteristicChanged(gatt, characteristic, value);
            }
        });
    }

    @Override
    public final void onCharacteristicWrite(
            final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic,
            final int status) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
    }

    @Override
    public final void onConnectionStateChange(
            final BluetoothGatt gatt, final int status, final int newState) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionStateChange(gatt, status, newState);
            }
        });
    }

    @Override
    public final void onDescriptorWrite(
            final BluetoothGatt gatt,
            final BluetoothGattDescriptor descriptor,
            final int status) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDescriptorWrite(gatt, descriptor, status);
            }
        });
    }

    @Override
    public final void onMtuChanged(
            final BluetoothGatt gatt, final int mtu, final int status) {
        // Logged on the callback thread, before the hand-off.
        CubbLog.info("onMtuChanged: " + gatt.toString() + " mtu: " + mtu+" status: "+status);

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onMtuChanged(gatt, mtu, status);
            }
        });
    }

    @Override
    public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onServicesDiscovered(gatt, status);
            }
        });
    }
}
