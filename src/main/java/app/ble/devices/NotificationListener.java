/*
 * Single callback for a value notified by a device, identified by address, service and
 * characteristic UUIDs.
 */
package app.ble.devices;

import androidx.annotation.NonNull;

import java.util.UUID;

public interface NotificationListener {
    void onNotification(@NonNull String address,
                        @NonNull UUID serviceUuid,
                        @NonNull UUID charUuid,
                        @NonNull byte[] value);
}
