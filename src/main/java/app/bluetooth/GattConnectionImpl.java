/*
 * Manages one GATT connection to a BluetoothDevice. connect opens the link and builds a fresh
 * SendThrottler over the new BluetoothGatt. discoverServices keeps only the services and
 * characteristics that ServiceRegistry lists and caches each kept characteristic in two maps. It
 * subscribes to those that can notify by queuing descriptor writes on the throttler, so connect
 * must come before discoverServices. findCharacteristic answers from the map that holds
 * GattCharacteristicCloner results. Several entry points call CUBBNative.assertSerialAccess first.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.ArrayMap;

import androidx.annotation.NonNull;

import app.ble.devices.DeviceCallbacks;
import app.bluetooth2.GattCharacteristicCloner;
import app.log.CubbLog;
import ble.gatt.GattCallbackDispatcher;
import ble.gatt.GattHelper;
import ble.gatt.GattOptions;
import ble.gatt.SendThrottler;
import ble.gatt.ServiceRegistry;

import dk.alnolin.cubb.unity.CUBBNative;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class GattConnectionImpl implements GattConnection {
    private final BluetoothDevice device;
    private final GattHelper gattHelper;
    /**
     * Maps service UUID to characteristic UUID to the platform's own characteristic objects;
     * filled by cacheCharacteristic.
     */
    private final ArrayMap<UUID, ArrayMap<UUID, BluetoothGattCharacteristic>> characteristicsByService = new ArrayMap<>();
    /**
     * Has the same keys as characteristicsByService but holds the GattCharacteristicCloner
     * results; this is the map findCharacteristic reads.
     */
    private final ArrayMap<UUID, ArrayMap<UUID, BluetoothGattCharacteristic>> copiedCharacteristics = new ArrayMap<>();
    /**
     * Null until connect, and replaced by a new instance on every connect.
     */
    private SendThrottler sendThrottler;


    private final DeviceCallbacks deviceCallbacks;

    public GattConnectionImpl(BluetoothDevice bluetoothDevice, GattHelper helper, DeviceCallbacks deviceCallbacks) {
        CUBBNative.assertSerialAccess();

        device = bluetoothDevice;
        gattHelper = helper;
        this.deviceCallbacks = deviceCallbacks;
    }

    /**
     * Creates the inner map for a service on first use; a repeated characteristic UUID within a
     * service overwrites the earlier entry in both maps.
     */
    private void cacheCharacteristic(UUID serviceUUID, BluetoothGattCharacteristic characteristic) {
        ArrayMap<UUID, BluetoothGattCharacteristic> serviceMap = characteristicsByService.get(serviceUUID);
        if (serviceMap == null) {
            serviceMap = new ArrayMap<>();
            characteristicsByService.put(serviceUUID, serviceMap);
        }
        serviceMap.put(characteristic.getUuid(), characteristic);

        BluetoothGattCharacteristic clone = GattCharacteristicCloner.cloneCharacteristic(characteristic);

        ArrayMap<UUID, BluetoothGattCharacteristic> clonedServiceMap = copiedCharacteristics.get(serviceUUID);
        if (clonedServiceMap == null) {
            clonedServiceMap = new ArrayMap<>();
            copiedCharacteristics.put(serviceUUID, clonedServiceMap);
        }
        clonedServiceMap.put(characteristic.getUuid(), clone);
    }

    private void enableNotifications(BluetoothGattCharacteristic characteristic) {
        setNotification(characteristic, true);
        CubbLog.info("Enabled notifications on characteristic " + characteristic.getUuid());
    }

    private boolean isIgnoredCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) {
        // Characteristics with these two UUIDs are still cached, but their notification state and
        // descriptor are never changed.
        List<UUID> ignoredCharacteristicUUIDs = Arrays.asList(
                UUID.fromString("F000FFC3-0451-4000-B000-000000000000"),
                UUID.fromString("F000FFC4-0451-4000-B000-000000000000")
        );
        return ignoredCharacteristicUUIDs.contains(characteristic.getUuid());
    }

    private void setNotification(@NonNull BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGatt bluetoothGatt = gattHelper.getBluetoothGatt();
        if (bluetoothGatt != null) {
            if (isIgnoredCharacteristic(characteristic)) {
                CubbLog.debug(String.format(Locale.getDefault(), "Notifications for characteristic %s will not be set", characteristic.getUuid()));
            } else {
                CubbLog.debug(String.format(Locale.getDefault(), "Notifications for characteristic %s set to %b", characteristic.getUuid(), enable));
                bluetoothGatt.setCharacteristicNotification(characteristic, enable);

                // The Client Characteristic Configuration descriptor; its write is queued on the
                // throttler rather than issued at once.
                BluetoothGattDescriptor cccd = characteristic.getDescriptor(GattHelper.CLIENT_CONFIG_UUID);
                byte[] descValToSet = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : new byte[]{0, 0};
                // Descriptor values
                // Notifications and indications disabled	 0x0000
                // Notifications enabled	                 0x0001
                // Indications enabled	                     0x0002
                sendThrottler.queueDescriptorWrite(cccd, descValToSet);
            }
        } else {
            CubbLog.error("Could not set CharacteristicNotification since BluetoothGatt was null!");
        }
    }

    @Override
    public BluetoothGattCharacteristic findCharacteristic(UUID serviceId, UUID characteristicId) {
        CUBBNative.assertSerialAccess();
        // An unknown service or an unknown characteristic both give null; entries exist only after
        // discoverServices has cached them.
        ArrayMap<UUID, BluetoothGattCharacteristic> serviceMap = copiedCharacteristics.get(serviceId);
        if (serviceMap == null) {
            return null;
        } else {
            return serviceMap.get(characteristicId);
        }
    }

    @Override
    public void discoverServices() {
        CUBBNative.assertSerialAccess();
        List<BluetoothGattService> services = gattHelper.getServices();

        // With no services, nothing is cached or subscribed, and lookups keep returning null.
        if (services.size() == 0) {
            CubbLog.error("Device has no services: " + getAddress());
            return;
        }

        int nSubscribed = 0;

        for (BluetoothGattService service : services) {
            if (!ServiceRegistry.hasService(service.getUuid())) {
                continue;
            }

            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (!ServiceRegistry.hasCharacteristic(characteristic.getUuid())) {
                    continue;
                }
                cacheCharacteristic(service.getUuid(), characteristic);
                // Only characteristics with the notify property are subscribed; indicate-only ones
                // are cached but not subscribed.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    enableNotifications(characteristic);
                    ++nSubscribed;
                }
            }
        }
        CubbLog.info("Subscribed to " + nSubscribed + " GATT characteristics on " + getAddress());

        // Zero subscriptions are logged as an error, but discovery still returns normally.
        if (nSubscribed == 0) {
            CubbLog.error("Device has no known GATT characteristics: " + getAddress());
        }
    }

    @Override
    public SendThrottler getSendThrottler() {
        CUBBNative.assertSerialAccess();
        return sendThrottler;
    }

    @Override
    public void connect(Context context, GattOptions gattOptions, GattCallbackDispatcher gattCallback) {
        CUBBNative.assertSerialAccess();
        // A second connect only logs a warning; the helper's gatt and the throttler are both
        // replaced by the new ones.
        if (gattHelper.getBluetoothGatt() != null) {
            CubbLog.warn("connectGatt: already connected - gatt != null");
        }
        BluetoothGatt gatt = device.connectGatt(context, gattOptions.autoConnect, gattCallback);
        gattHelper.setBluetoothGatt(gatt);
        sendThrottler = new SendThrottler(gatt, gattOptions, deviceCallbacks);
        // The throttler is marked connected as soon as connectGatt returns, before any connection
        // callback arrives.
        sendThrottler.setConnected(true);
    }

    @Override
    public GattHelper getGattHelper() {
        return gattHelper;
    }

    @Override
    public void disconnect() {
        // Closing goes through the helper; the cached characteristic maps are kept, so
        // findCharacteristic still answers after disconnect.
        if (gattHelper != null) {
            gattHelper.closeGatt();
        }
        // The throttler, made by connect, is marked disconnected after the gatt is closed.
        if (sendThrottler != null) {
            sendThrottler.setConnected(false);
        }
    }

    public String getAddress() {
        return device.getAddress();
    }
}
