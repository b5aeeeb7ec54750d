/*
 * Keeps one DeviceEntry per Bluetooth address, built from scan results, and publishes changes
 * through DeviceCallbacks. onScanResult creates or updates an entry and publishes it when it is
 * new or a field changed. checkDevices, run periodically by BleScanner, hides entries not seen as
 * Visible within the last second and forgets disconnected entries not seen for a minute. Each
 * DeviceEntry also owns the GattConnection for its BluetoothDevice and, while Connected, a
 * SendQueue whose writes go to that connection's SendThrottler. There is no locking; onScanResult,
 * applyScanResult and setConnectionState first call CUBBNative.assertSerialAccess.
 */
package app.ble.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

import app.bluetooth.GattConnection;
import app.bluetooth.GattConnectionImpl;
import app.log.CubbLog;
import ble.gatt.GattHelper;
import ble.gatt.SendThrottler;

import dk.alnolin.cubb.unity.CUBBNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class DeviceDatabase {
    /**
     * Keyed by BluetoothDevice.getAddress(); entries are added only in onScanResult and removed
     * only in forgetDevices.
     */
    private final HashMap<String, DeviceEntry> devicesByAddress = new HashMap<>();

    @NonNull
    private final DeviceCallbacks callbacks;

    public DeviceDatabase(@NonNull DeviceCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    private void tickDevice(ArrayList<DeviceEntry> toBeRemoved, DeviceEntry device) {
        // With checks every three seconds, a device last seen 1.5 s ago fails isVisibleNow, is
        // hidden and published once; hide returns false on later ticks, so it is not published
        // again.
        if (device.getVisibility() == Visibility.Visible && !device.isVisibleNow()) {
            CubbLog.debug("[cubb][deviceDatabase] tick: -> invisible");
            if (device.hide()) {
                publishDevice(device);
            }
        }
        // Connecting and Connected entries are kept however old. Removal is deferred to a list
        // because removing from the HashMap while iterating its values would throw
        // ConcurrentModificationException.
        if (device.getConnectionState() == ConnectionState.Disconnected && !device.isSeenRecently()) {
            CubbLog.debug("[cubb][deviceDatabase] tick: -> disappeared");
            toBeRemoved.add(device);
        }
    }

    private void forgetDevices(Collection<DeviceEntry> deviceEntries) {
        if (deviceEntries.size() > 0) {
            CubbLog.debug("[deviceDatabase] Forgetting about " + deviceEntries.size() + " devices");
        }

        for (DeviceEntry device : deviceEntries) {
            // The callback for each entry comes before its removal from the map.
            callbacks.onDeviceForgotten(device.address);
            devicesByAddress.remove(device.address);
        }
    }

    private Collection<DeviceEntry> findDisconnected() {
        // Copies matching entries into a separate list so forgetDevices can remove them without
        // iterating the map.
        ArrayList<DeviceEntry> disconnectedDevices = new ArrayList<>(devicesByAddress.size());
        for (DeviceEntry device : devicesByAddress.values()) {
            if (device.getConnectionState() == ConnectionState.Disconnected) {
                disconnectedDevices.add(device);
            }
        }
        return disconnectedDevices;
    }

    private void publishDevice(@NonNull DeviceEntry device) {
        callbacks.onDeviceUpdated(device.address, device.getVisibility(), device.getName(), device.getUuid(), device.getRssi(), device.getAdvertisementData());
    }

    void removeDisconnected() {
        forgetDevices(findDisconnected());
    }

    DeviceEntry getDevice(@NonNull String address) {
        return devicesByAddress.get(address);
    }

    void checkDevices() {
        final ArrayList<DeviceEntry> toBeRemoved = new ArrayList<>();

        for(DeviceEntry device : devicesByAddress.values()) {
            tickDevice(toBeRemoved, device);
        }

        forgetDevices(toBeRemoved);
    }

    public void onScanResult(@NonNull BluetoothDevice remoteDevice,
                             @NonNull Visibility visibility,
                             UUID uuid,
                             int rssi,
                             byte[] advertisementData) {
        CUBBNative.assertSerialAccess();

        final String address = remoteDevice.getAddress();
        final String name = remoteDevice.getName();

        DeviceEntry device = devicesByAddress.get(address);
        // A new entry starts Disconnected and Invisible with lastSeen 0 and no device; isNewDevice
        // makes sure it is published at least once.
        final boolean isNewDevice = device == null;
        if (isNewDevice) {
            device = new DeviceEntry(address);
            devicesByAddress.put(address, device);
        }

        // The name comes from remoteDevice.getName(); a null name leaves the stored one in place.
        if (device.applyScanResult(remoteDevice, name, uuid, visibility, rssi, advertisementData) | isNewDevice) {
            publishDevice(device);
        }
    }

    public class DeviceEntry {
        /**
         * One handler per entry, shared by every SendQueue created for it across reconnections.
         */
        private final SendQueue.WriteCallback writeCallback;
        public final String address;
        private BluetoothDevice device;
        public BluetoothDevice getDevice() {
            return device;
        }
        @NonNull
        private ConnectionState connectionState;
        private byte[] advertisementData;

        byte[] getAdvertisementData() {
            return advertisementData;
        }


        private String name;

        String getName() {
            return name;
        }

        public SendQueue getSendQueue() {
            return sendQueue;
        }

        public SendThrottler getSendThrottler() {
            return gattConnection.getSendThrottler();
        }

        private int rssi;

        int getRssi() {
            return rssi;
        }

        private UUID uuid;

        UUID getUuid() {
            return uuid;
        }

        @NonNull
        private Visibility visibility;

        @NonNull
        Visibility getVisibility() {
            return visibility;
        }

        /**
         * Milliseconds from System.currentTimeMillis, set only by Visible scan results; 0 means
         * never seen.
         */
        private long lastSeen;

        private GattConnection gattConnection;
        private SendQueue sendQueue;

        private DeviceEntry(String address) {
            this.address = address;
            this.writeCallback = new SendQueueHandler();
            connectionState = ConnectionState.Disconnected;
            visibility = Visibility.Invisible;
            lastSeen = 0;
            sendQueue = null;
        }

        /**
         * Returns true only on an actual switch to Invisible, which is what lets tickDevice
         * publish once.
         */
        private boolean hide() {
            if (visibility != Visibility.Invisible) {
                visibility = Visibility.Invisible;
                return true;
            }

            return false;
        }

        public GattConnection getGattConnection() {
            return gattConnection;
        }

        public void updateGattParams(int count, int durationInMs) {
            getSendThrottler().setThrottle(count, durationInMs);
        }

        boolean applyScanResult(BluetoothDevice newDevice,
                                String newName,
                                UUID newUuid,
                                Visibility newVisibility,
                                int newRssi,
                                byte[] newAdvertisementData) {
            CUBBNative.assertSerialAccess();

            // Only Visible results keep the entry alive; an Invisible result can change fields but
            // not lastSeen.
            if (newVisibility == Visibility.Visible) {
                lastSeen = System.currentTimeMillis();
            }

            boolean changed = false;

            // A different BluetoothDevice, by equals, resets the entry to Disconnected, which also
            // clears sendQueue, and builds a new GattConnectionImpl for it.
            if (newDevice != null && !Objects.equals(newDevice, device)) {
                device = newDevice;
                setConnectionState(ConnectionState.Disconnected);
                gattConnection = new GattConnectionImpl(newDevice, new GattHelper(), callbacks);
                changed = true;
            }

            // Null name, uuid or advertisement data mean no new value and keep the stored one,
            // while visibility and rssi are always compared and overwritten.
            if (newName != null && !Objects.equals(newName, name)) {
                name = newName;
                changed = true;
            }

            if (newUuid != null && !Objects.equals(newUuid, uuid)) {
                uuid = newUuid;
                changed = true;
            }

            if (newVisibility != visibility) {
                visibility = newVisibility;
                changed = true;
            }

            if (newRssi != rssi) {
                rssi = newRssi;
                changed = true;
            }

            if ((newAdvertisementData != null) && (!Arrays.equals(newAdvertisementData, advertisementData))) {
                advertisementData = newAdvertisementData;
                changed = true;
            }

            return changed;
        }

        /**
         * Switching to Connected needs gattConnection, which exists only after a scan result with a
         * non-null device. Returns true only on an actual change.
         */
        boolean setConnectionState(@NonNull ConnectionState connectionState) {
            CUBBNative.assertSerialAccess();
            boolean changed = false;
            if (connectionState != this.connectionState) {
                this.connectionState = connectionState;
                changed = true;
            }
            if (changed) {
                switch (this.connectionState) {
                    case Connected: {
                        // Each switch to Connected creates a fresh SendQueue and makes it the
                        // throttler's listener, so nothing queued in an earlier one carries over.
                        sendQueue = new SendQueue(writeCallback);
                        gattConnection.getSendThrottler().setListener(sendQueue);
                        break;
                    }
                    default:
                        // Disconnected and Connecting clear the queue, so getSendQueue returns
                        // null outside Connected.
                        sendQueue = null;
                }
            }
            return changed;
        }

        public boolean isSeenRecently() {
            CUBBNative.assertSerialAccess();
            // For example, with now at 100000 and lastSeen at 40000, 40000 >= 40000 is true;
            // lastSeen 0 is false for any current clock.
            return lastSeen >= System.currentTimeMillis() - 60*1000;
        }

        public boolean isVisibleNow() {
            CUBBNative.assertSerialAccess();
            // Same test with a 1000 ms window; tickDevice uses it to decide when a Visible entry
            // becomes Invisible.
            return lastSeen >= System.currentTimeMillis() - 1000;
        }


        @NonNull
        ConnectionState getConnectionState() {
            return connectionState;
        }

        private class SendQueueHandler implements SendQueue.WriteCallback {
            @Override
            public void writeData(BluetoothGattCharacteristic characteristic, byte[] data) {
                CUBBNative.assertSerialAccess();
                CubbLog.debug("DeviceEntry: Sending " + data.length + " bytes");
                // Every write released by SendQueue goes to the throttler as a non-indexed write.
                getGattConnection().getSendThrottler().queueNonIndexedWrite(characteristic, data);
            }
            @Override
            public void onQueueReady() {
                CUBBNative.assertSerialAccess();
                SendThrottler sendThrottler = gattConnection.getSendThrottler();
                // Called after each SendQueue.write, merged or not, to tell the throttler there is
                // something to send.
                if (null != sendThrottler)
                    sendThrottler.onContentAvailable();

            }
            @Override
            public void onWriteComplete(BluetoothGattCharacteristic characteristic, int token) {
                CUBBNative.assertSerialAccess();
                // SendQueue calls this for writes merged into later ones or removed from the
                // queue; it is forwarded as onPacketDropped with the service and characteristic
                // UUIDs.
                callbacks.onPacketDropped(address, characteristic.getService().getUuid(), characteristic.getUuid(), token);
            }
        }

    }
}
