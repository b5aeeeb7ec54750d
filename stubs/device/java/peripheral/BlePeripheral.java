/*
 * Every characteristic built here accepts writes and can notify, whatever a real device offering
 * the same services would support. A write is answered by echoing its value back as a notification
 * rather than by any device logic.
 */
package peripheral;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for a BLE peripheral, the device the plug-in talks to, played through Robolectric's
 * Bluetooth shadows. It advertises its first service with its name, RSSI and manufacturer data
 * (company 919), answers connectGatt with a connection and its services, notifies each write to
 * one of its characteristics back once that characteristic's CCCD is on (an echo device), and can
 * lose the link as a device going out of range does. With an OAD image id it also offers TI's
 * OAD service and plays the OAD target for images with that id.
 */
public class BlePeripheral {
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID OAD_SERVICE = oadUuid(0xFFC0);
    public static final UUID OAD_IDENTIFY = oadUuid(0xFFC1);
    public static final UUID OAD_BLOCK = oadUuid(0xFFC2);
    public static final UUID OAD_CONTROL = oadUuid(0xFFC5);
    private static final int MANUFACTURER_ID = 919;
    private static final int GATT_CONN_TIMEOUT = 8;

    public final String address;
    private final String name;
    private final int rssi;
    private final byte[] manufacturerData;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Context context;
    private final byte[] oadImageId;
    /** The OAD target goes quiet instead of asking for this block; -1 never. */
    public int stallAtBlock = -1;
    /** The status the device's service discovery ends with. */
    public int discoveryStatus = BluetoothGatt.GATT_SUCCESS;

    private final Set<ShadowBluetoothLeScanner.ScanParams> scansServed = Collections.newSetFromMap(new IdentityHashMap<>());
    private BluetoothLeScanner scanner;
    private ScanResult advertisement;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int mtu = 23;
    private int blockSize;
    private long imageLength;
    private ByteArrayOutputStream image = new ByteArrayOutputStream();

    /**
     * @param gattServices each service with its characteristics, the first one advertised
     * @param oadImageId   image id of the OAD target, or null for none
     */
    public BlePeripheral(Context context, String address, String name, int rssi, byte[] manufacturerData,
                         Map<UUID, List<UUID>> gattServices, String oadImageId) {
        this.context = context.getApplicationContext();
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        this.manufacturerData = manufacturerData;
        this.oadImageId = oadImageId == null ? null : oadImageId.getBytes(StandardCharsets.US_ASCII);
        Map<UUID, List<UUID>> all = new LinkedHashMap<>(gattServices);
        if (oadImageId != null) {
            all.put(OAD_SERVICE, Arrays.asList(OAD_IDENTIFY, OAD_BLOCK, OAD_CONTROL));
        }
        for (Map.Entry<UUID, List<UUID>> entry : all.entrySet()) {
            BluetoothGattService service = new BluetoothGattService(entry.getKey(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID uuid : entry.getValue()) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(characteristic);
            }
            services.add(service);
        }
    }

    /** Starts advertising; each scan started afterwards finds this device once. */
    public void advertise(BluetoothAdapter adapter) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        scanner = adapter.getBluetoothLeScanner();
        // Every scan gets this same ScanResult, with the RSSI and timestamp fixed when advertise
        // is called. A real scanner reports a fresh reading each time it hears the device.
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos());
        deliverAdvertisement();
    }

    /**
     * Reports the advertisement to each scan started since the last call, and tells whether there
     * was one. Robolectric's own scan results reach no scan with an empty filter list, which
     * Android treats as matching all.
     */
    public boolean deliverAdvertisement() {
        boolean delivered = false;
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            // A scan is served at most once here. A real scan with all-matches callbacks keeps
            // reporting the device for as long as it is heard.
            if (scan.scanCallback() != null && scansServed.add(scan)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                delivered = true;
            }
        }
        return delivered;
    }

    /** The image the OAD target received so far. */
    public byte[] receivedImage() {
        return image.toByteArray();
    }

    /** Drops the link as a device going out of range does; Android also broadcasts ACL_DISCONNECTED. */
    public void loseLink() {
        if (gatt == null) {
            return;
        }
        app.onConnectionStateChange(gatt, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
        gatt = null;
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        int dataLength = manufacturerData == null ? 0 : 4 + manufacturerData.length;
        ByteBuffer ad = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        ad.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        UUID first = services.get(0).getUuid();
        ad.put((byte) 17).put((byte) 0x07)
                .putLong(first.getLeastSignificantBits()).putLong(first.getMostSignificantBits());
        ad.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes);
        if (manufacturerData != null) {
            ad.put((byte) (3 + manufacturerData.length)).put((byte) 0xFF).putShort((short) MANUFACTURER_ID).put(manufacturerData);
        }
        return ad.array();
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link());
        for (BluetoothGattService service : services) {
            shadowOf(newGatt).addDiscoverableService(service);
        }
        newGatt.connect();
    }

    private BluetoothGattCharacteristic find(UUID service, UUID characteristic) {
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(service)) {
                return s.getCharacteristic(characteristic);
            }
        }
        return null;
    }

    private void sendNotification(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic live = find(service, characteristic);
        if (live != null && Arrays.equals(live.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            live.setValue(value);
            app.onCharacteristicChanged(gatt, live, value);
        }
    }

    /**
     * The OAD target: block size from the MTU, image identify, block requests, download complete
     * and enable, after which it resets and drops the link.
     */
    private void oadWrite(UUID characteristic, byte[] value) {
        ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        if (characteristic.equals(OAD_IDENTIFY)) {
            boolean ours = Arrays.equals(Arrays.copyOf(value, 8), Arrays.copyOf(oadImageId, 8));
            imageLength = in.getInt(14) & 0xFFFFFFFFL;
            image = new ByteArrayOutputStream();
            sendNotification(OAD_SERVICE, OAD_IDENTIFY, new byte[]{(byte) (ours ? 0 : 10)});
        } else if (characteristic.equals(OAD_BLOCK)) {
            image.write(value, 4, value.length - 4);
            requestBlock(in.getInt(0) + 1);
        } else if (value[0] == 0x01) {
            blockSize = Math.max(20, Math.min(244, (mtu - 3) / 4 * 4));
            sendNotification(OAD_SERVICE, OAD_CONTROL, new byte[]{0x01, (byte) blockSize, (byte) (blockSize >> 8)});
        } else if (value[0] == 0x03) {
            requestBlock(0);
        } else if (value[0] == 0x04) {
            sendNotification(OAD_SERVICE, OAD_CONTROL, new byte[]{0x04, 0});
            new Handler(Looper.getMainLooper()).post(this::loseLink);
        }
    }

    private void requestBlock(int block) {
        if (block == stallAtBlock) {
            return;
        }
        boolean done = (long) block * (blockSize - 4) >= imageLength;
        ByteBuffer request = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
        request.put((byte) 0x12).put((byte) (done ? 14 : 0)).putInt(done ? -1 : block);
        sendNotification(OAD_SERVICE, OAD_CONTROL, request.array());
    }

    private static UUID oadUuid(int shortId) {
        return UUID.fromString(String.format("F000%04X-0451-4000-B000-000000000000", shortId));
    }

    /** Sits between the stack and the app's callback to play the peripheral's side of the link. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // The status the stack reported is dropped and discoveryStatus goes to the app
            // instead, whereas Android hands the app the stack's own status.
            app.onServicesDiscovered(g, discoveryStatus);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = newMtu;
            app.onMtuChanged(g, newMtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            UUID service = characteristic.getService().getUuid();
            app.onCharacteristicWrite(g, characteristic, status);
            if (service.equals(OAD_SERVICE) && oadImageId != null) {
                oadWrite(characteristic.getUuid(), value);
            } else {
                sendNotification(service, characteristic.getUuid(), value);
            }
        }
    }
}
