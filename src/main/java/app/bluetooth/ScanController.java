/*
 * Starts and stops Bluetooth LE scanning; BluetoothScanner implements it.
 */
package app.bluetooth;

public interface ScanController {
    void startScan();
    void stopScan();

}
