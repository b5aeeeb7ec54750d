/*
 * Receives the events the device layer reports: device updates and removals, scan and connection
 * state, notifications, logs, transfer progress, packet results and MTU changes. In this code,
 * DeviceDatabase calls onDeviceUpdated, onDeviceForgotten and onPacketDropped, and BleScanner
 * calls onScanStateChanged and onConnectionStateChanged. The same object is also passed to each
 * GattConnectionImpl.
 */
package app.ble.devices;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

public interface DeviceCallbacks {
    void onDeviceUpdated(@NonNull String address,
                         @NonNull Visibility visibility,
                         String name,
                         UUID uuid,
                         int rssi,
                         byte[] advertisementData);

    /**
     * Sent when the state really changed or a message accompanies it.
     */
    void onConnectionStateChanged(@NonNull String address,
                                  @NonNull ConnectionState deviceConnectionState,
                                  @Nullable String message);

    void onError(String message);

    /**
     * Called just before the entry leaves the database, after which a lookup of that address
     * returns null.
     */
    void onDeviceForgotten(@NonNull String address);

    /**
     * Sent only when the state differs from the last one reported.
     */
    void onScanStateChanged(@NonNull ScanState scanState);

    void onNotification(@NonNull String address,
                        @NonNull UUID serviceUuid,
                        @NonNull UUID charUuid,
                        @NonNull byte[] value);

    void onLog(@NonNull String message,
               @NonNull String level);

    void onTransferProgress(@NonNull String address,
                            int percent);

    void onLogCoded(@NonNull String message,
                    @NonNull String level,
                    int code);

    void onPacketTransmitted(@NonNull String address,
                             @NonNull UUID serviceUuid,
                             @NonNull UUID charUuid,
                             int index);

    /**
     * token is the one given to SendQueue.write; a write merged into a later one reports its
     * token at merge time, before anything is sent.
     */
    void onPacketDropped(@NonNull String address,
                         @NonNull UUID serviceUuid,
                         @NonNull UUID charUuid,
                         int token);

    void onMtuChanged(@NonNull String address,
                      int mtu);
}
