/*
 * Wraps a ScanCallback so that each scan result, batch and failure is posted to the given Handler
 * and delivered to the wrapped callback there, in the order it arrived. Arguments pass through
 * unchanged.
 */
package ble.gatt;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

import java.util.List;

public class ScanCallbackDispatcher extends ScanCallback {
    private final Handler handler;
    private final ScanCallback callback;

    public ScanCallbackDispatcher(Handler handler, ScanCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void onBatchScanResults(final List<ScanResult> results) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onBatchScanResults(results);
            }
        });
    }

    @Override
    public void onScanFailed(final int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onScanFailed(errorCode);
            }
        });
    }

    @Override
    public void onScanResult(final int callbackType, final ScanResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onScanResult(callbackType, result);
            }
        });
    }
}
