/*
 * Wraps the platform Bluetooth LE scanner for an optional ScanListener. At construction it reports
 * the adapter state and then registers a receiver for adapter state broadcasts. It starts an
 * unfiltered low-latency scan and stops it again, and passes each scan result on to the listener.
 * startScan and stopScan each fetch the LE scanner afresh from the adapter and hand it the same
 * callback object, so a stop reaches the scan that was started. Each listener call is guarded by a
 * null check.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bluetooth2.BackgroundHandler;
import app.log.CubbLog;
import ble.gatt.ScanCallbackDispatcher;

import java.util.ArrayList;
import java.util.List;

public class BluetoothScanner implements ScanController {
    private static final String TAG = "ABTAW";

    @Nullable
    private final ScanListener listener;
    /**
     * Null when the device has no Bluetooth adapter; the constructor then reports
     * BluetoothAdapter.ERROR and both scan methods return without doing anything.
     */
    private final BluetoothAdapter adapter;
    /**
     * Application context, so the receiver registered on it is not tied to the lifetime of the
     * caller's component.
     */
    private final Context context;
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener == null) {
                return;
            }

            final String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    // A value of -1 marks a broadcast with no state extra; it is logged but not
                    // forwarded.
                    int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    Log.i(TAG, "broadcastReceiver: new state: " + newState + " / " + adapter.getState());
                    if (newState != -1) {
                        listener.onBluetoothStateChanged(newState);
                    }

                    // Both the off and the turning-off state report scanning as stopped, without
                    // waiting for a stopScan call.
                    if (newState == BluetoothAdapter.STATE_OFF || newState == BluetoothAdapter.STATE_TURNING_OFF) {
                        //  Bluetooth OFF or TURNING_OFF => not scanning
                        if (listener != null) {
                            listener.onScanningChanged(false);
                        }
                    }
                    break;
                }
                default:
                    Log.w(TAG, "Unexpected broadcast: " + action);
                    break;
            }
        }
    };
    /**
     * One callback instance is shared by startScan and stopScan, because the platform matches a
     * stop request to the scan that was started with the same callback.
     */
    private final ScanCallbackDispatcher scanCallback = new ScanCallbackDispatcher(BackgroundHandler.getHandler(), new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            // A scan is already running, so the scanning state is left as is; any
            // other code means no scan runs.
            if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                // scanning already
                Log.i(TAG, "Bluetooth scanning already");
            } else {
                Log.e(TAG, "Bluetooth scanning failed: errorCode=" + errorCode);
                if (listener != null) {
                    listener.onScanningChanged(false);
                }
            }
        }

        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult result) {
            super.onScanResult(callbackType, result);

            // The scan record may be null and is passed on as it is.
            ScanRecord scanRecord = result.getScanRecord();
            if (listener != null) {
                listener.onDeviceFound(result.getDevice(), result.getRssi(), scanRecord);
            } else {
                Log.i(TAG, "onScanResult: No listener.");
            }
        }
    });

    public BluetoothScanner(@NonNull Context context, @Nullable ScanListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;

        // A null service is fatal for construction, but a null adapter is not.
        BluetoothManager systemService = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (systemService == null) {
            throw new IllegalStateException("getSystemService() returned null");
        }
        adapter = systemService.getAdapter();
        Log.i(TAG, "ctor: adapter=" + adapter);

        // initial state upon construction
        if (listener != null) {
            // The second argument is false here because no scan has been started at construction.
            listener.onAdapterState(adapter != null ? adapter.getState() : BluetoothAdapter.ERROR, false);
        }

        // The receiver is registered after the initial report, so the listener sees the
        // constructor's state before any broadcast.
        this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void startScan() {

        // The LE scanner is null while Bluetooth is off or missing; then nothing starts and no
        // listener call is made.
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        // An empty filter list places no filter on results.
        List<ScanFilter> filters = new ArrayList<>();
        // A report delay of 0 delivers each result through onScanResult as it arrives, instead of
        // in batches.
        ScanSettings scanSettings =
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).
                        setReportDelay(0).build();

        // onScanStarting comes first on every path that has a scanner, even when scanning then
        // turns out to be off.
        if (listener != null) {
            listener.onScanStarting();
        }
        if (!adapter.isEnabled()) {
            //  Not scanning while BT disabled
            if (listener != null) {
                listener.onScanningChanged(false);
            }
        } else {
            // Cancel classic Bluetooth discovery
            if (adapter.isDiscovering()) {
                CubbLog.info("Cancelling classic BT discovery");
                // A failure to cancel discovery is logged, and the LE scan still starts.
                try {
                    adapter.cancelDiscovery();
                } catch (Exception e) {
                    CubbLog.errorWithException("Cancelling classic BT discovery failed", e);
                }
            }

            // Scanning is reported as true before the platform call; if the start then fails,
            // onScanFailed reports false unless a scan was already running.
            if (listener != null) {
                listener.onScanningChanged(true);
            }

            scanner.startScan(filters, scanSettings, scanCallback);
        }
    }

    @Override
    public void stopScan() {
        // No scanner means Bluetooth is off or missing, and nothing is reported.
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner != null) {
            // An IllegalStateException here is logged and ignored, and the listener is told that
            // scanning stopped either way.
            try {
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                //  just suppress this
                Log.w(TAG, "[cubb][adapterWrapper] exception in stopScan", e);
            }
            if (listener != null) {
                listener.onScanningChanged(false);
            }
        }
    }
}
