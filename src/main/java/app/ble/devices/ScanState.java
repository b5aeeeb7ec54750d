/*
 * Scan status reported through onScanStateChanged, derived by BleScanner from adapter state and
 * scan request.
 */
package app.ble.devices;

public enum ScanState {
    NotScanning,
    TurningOnScanning,
    Scanning,
    BluetoothDisabled,
    BluetoothUnavailable,
}
