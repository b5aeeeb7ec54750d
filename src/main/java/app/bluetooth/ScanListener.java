/*
 * Callbacks a scanner makes about adapter state, scan start and stop, and each device found with
 * its signal strength and advertisement.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

public interface ScanListener {
    void onAdapterState(int state, boolean scanRequested);

    void onScanStarting();

    void onDeviceFound(BluetoothDevice device, int rssi, ScanRecord advertisement);

    void onScanningChanged(boolean isScanning);

    void onBluetoothStateChanged(int newState);
}
