package app.ble.devices;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

/**
 * onDeviceUpdated fires when a scan result changes a published field, and always for the first
 * result of a new address.
 */
public interface DeviceCallbacks {
    void onDeviceUpdated(@NonNull String address,
                         @NonNull Visibility visibility,
                         String GetName,
                         UUID uuid,
                         int rssi,
                         byte[] GetAdvertisementData);

    void onConnectionStateChanged(@NonNull String address,
                                  @NonNull ConnectionState deviceConnectionState,
                                  @Nullable String message);

    void onDeviceHidden(String address);

    /**
     * Fires while the entry is still in the database; it is removed right after.
     */
    void onDeviceForgotten(@NonNull String address);

    void onScanStateChanged(@NonNull ScanState scanState);

    void onNotification(@NonNull String address,
                        @NonNull UUID serviceUuid,
                        @NonNull UUID charUuid,
                        @NonNull byte[] value);

    void onPairingRequest(@NonNull String address,
                          @NonNull String name);

    void onMtuChanged(@NonNull String address,
                      @NonNull int mtu);

    void onError(@NonNull String address,
                 @NonNull String errorDescription,
                 @NonNull int errorCode);

    void onReadResult(@NonNull String address,
                      @NonNull UUID serviceUuid,
                      @NonNull UUID charUuid,
                      int result);

    /**
     * result is the token given to SendQueue.write; a write merged into a later one reports its
     * token at merge time, before anything is sent.
     */
    void onWriteResult(@NonNull String address,
                       @NonNull UUID serviceUuid,
                       @NonNull UUID charUuid,
                       int result);

    void onRssiChanged(@NonNull String address,
                       @NonNull int rssi);
}
