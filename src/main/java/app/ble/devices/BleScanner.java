/*
 * Turns the Bluetooth adapter state and a scan-requested flag into a ScanState. It reports that
 * state through DeviceCallbacks and forwards scan results and connection changes to a
 * DeviceDatabase it owns. setAdapterState, setScanRequested and setState store their inputs and
 * recompute the state through mapAdapterState, while markTurningOn sets a state directly until the
 * next recompute. When the state is BluetoothDisabled or BluetoothUnavailable, disconnected
 * entries are dropped from the database. A PeriodicChecker started in the constructor calls
 * checkDevices about every three seconds on the background handler and keeps rescheduling itself.
 */
package app.ble.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bluetooth2.BackgroundHandler;
import app.log.CubbLog;

import dk.alnolin.cubb.unity.CUBBNative;

import java.util.UUID;

public class BleScanner {
    private final DeviceDatabase deviceDatabase;

    private final DeviceCallbacks callbacks;

    private int adapterState = BluetoothAdapter.STATE_OFF;
    private boolean scanRequested = false;

    /**
     * Null until the first refresh, so the first call to setScanState always reports a state,
     * whatever it is.
     */
    private ScanState scanState = null;

    public BleScanner(DeviceCallbacks callbacks, NotificationListener notificationCallback) {
        this.callbacks = callbacks;
        deviceDatabase = new DeviceDatabase(callbacks);

        // The first check runs 3000 ms after construction; after that run() reposts itself.
        PeriodicChecker checker = new PeriodicChecker();
        checker.schedule(BackgroundHandler.getHandler());
    }

    private void setScanState(@NonNull ScanState scanState) {

        // Only a change notifies, so markTurningOn followed by setScanRequested(true) with the
        // adapter on reports TurningOnScanning and then Scanning.
        if (scanState != this.scanState) {
            callbacks.onScanStateChanged(scanState);
            this.scanState = scanState;
        }

        // Disconnected entries are dropped on every call in these two states, not only when the
        // state changes, so repeated refreshes while Bluetooth is off keep the database free of
        // them.
        switch (scanState) {
            case BluetoothUnavailable:
            case BluetoothDisabled:
                deviceDatabase.removeDisconnected();
                break;
        }
    }

    @NonNull
    private ScanState mapAdapterState(int adapterState, boolean scanRequested) {
        switch (adapterState) {
            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_OFF:
            // TURNING_ON still counts as disabled; only STATE_ON looks at scanRequested, for
            // example STATE_ON with scanRequested false gives NotScanning.
            case BluetoothAdapter.STATE_TURNING_ON:
                return ScanState.BluetoothDisabled;
            case BluetoothAdapter.STATE_ON:
                return scanRequested ? ScanState.Scanning : ScanState.NotScanning;
            case BluetoothAdapter.ERROR:
                return ScanState.BluetoothUnavailable;
            default:
                return ScanState.BluetoothUnavailable;
        }
    }

    private void refreshScanState() {
        setScanState(mapAdapterState(adapterState, scanRequested));
    }

    /**
     * Leaves adapterState and scanRequested untouched, so the next setAdapterState,
     * setScanRequested or setState replaces TurningOnScanning with the mapped state.
     */
    public void markTurningOn() {
        setScanState(ScanState.TurningOnScanning);
    }

    public void setAdapterState(int adapterState) {
        this.adapterState = adapterState;
        refreshScanState();
    }

    public void setScanRequested(boolean scanRequested) {
        this.scanRequested = scanRequested;
        refreshScanState();
    }

    public DeviceDatabase.DeviceEntry getDevice(@NonNull String address) {
        CUBBNative.assertSerialAccess();
        return deviceDatabase.getDevice(address);
    }

    public void setState(int adapterState, boolean scanRequested) {
        this.adapterState = adapterState;
        this.scanRequested = scanRequested;
        refreshScanState();
    }

    public void updateConnectionState(@NonNull DeviceDatabase.DeviceEntry device, @NonNull ConnectionState deviceConnectionState, @Nullable String message) {
        CUBBNative.assertSerialAccess();
        // Notifies when the state actually changed, or when a message is given even if the state
        // is unchanged, for example Connected to Connected with an error text.
        if (device.setConnectionState(deviceConnectionState) || message != null) {
            callbacks.onConnectionStateChanged(device.address, deviceConnectionState, message);
        }
    }

    public void onScanResult(@NonNull BluetoothDevice remoteDevice,
                             @NonNull Visibility visibility,
                             UUID uuid,
                             int rssi,
                             byte[] advertisementData) {
        CUBBNative.assertSerialAccess();
        deviceDatabase.onScanResult(remoteDevice, Visibility.Visible, uuid, rssi, advertisementData);
    }

    private class PeriodicChecker implements Runnable {
        private void checkDatabase() {
            deviceDatabase.checkDevices();
        }

        public void schedule (Handler handler) {
            handler.postDelayed(this, 3000);
        }

        @Override
        public void run() {
                try {
                    checkDatabase();
                } catch (Exception e) {
                    CubbLog.errorWithException("PeriodicChecker encountered an error", e);
                }
                // Reposting happens after the try block, so a failing check is logged and the
                // three-second cycle still continues.
                BackgroundHandler.postDelayed(this, 3000);
        }
    }
}
