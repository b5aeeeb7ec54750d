/*
 * Checks the rules under CUBBNative's BLE jobs and its error paths: commands for unknown devices,
 * characteristics or UUIDs; failed discovery; how queued writes merge by key and flags; how each
 * send strategy reports transmissions; the timeouts for unseen devices; adapter switches; and bad
 * connect options or GattServices JSON. Each test works through the BleTestBase helpers and
 * compares exactly what reached Unity, or the decoded Log lines. notifyPacket and transmitted come
 * from CubbNativeTest.
 */
package dk.alnolin.cubb.unity;

import static dk.alnolin.cubb.unity.CubbNativeTest.notifyPacket;
import static dk.alnolin.cubb.unity.CubbNativeTest.transmitted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;

import app.bluetooth.BluetoothScanner;
import app.bluetooth.GattConnectionImpl;
import ble.gatt.GattHelper;
import ble.gatt.ServiceRegistry;

/**
 * The rules and error paths that the BLE jobs rest on.
 */
public class CubbNativeRulesTest extends BleTestBase {
    /**
     * An address that no device line ever registers.
     */
    private static final String OTHER = "AA:AA:AA:AA:AA:AA";

    @Test
    public void commandsForUnknownDevicesOrBadUuidsReportErrors() throws Exception {
        // Each script line answers with exactly one Error, in the order sent; the bad service UUID
        // shows as null.
        assertEquals(List.of(error("Cannot send packet to unknown device: " + OTHER),
                        error("Cannot send packet to unknown device: " + OTHER),
                        error("Connect requested for unknown device: " + OTHER),
                        error("Disconnect requested for unknown device: " + OTHER),
                        error("Attempt to setNoAckParameters on unknown device: " + OTHER),
                        error("SendPacket: bad UUID: null / " + CHAR)),
                send(sendPacket("a", 0, 0, 1).replace(ADDRESS, OTHER),
                        notifyPacket("a", 1, "T").replace(ADDRESS, OTHER),
                        connectTo("").replace(ADDRESS, OTHER),
                        "DisconnectFromDevice|" + OTHER,
                        "SetNoAckParameters|" + OTHER + "|1|10",
                        sendPacket("a", 0, 0, 1).replace(SERVICE, "not-a-uuid")));
    }

    @Test
    public void sendsNeedAConnectionAndAKnownCharacteristic() throws Exception {
        discover(DEVICE, INITIALIZE);
        // Found but not connected: both kinds of send give the same error.
        String notConnected = error("Cannot send packet: device " + ADDRESS + " is not connected.");
        assertEquals(List.of(notConnected, notConnected), send(sendPacket("a", 0, 0, 1), notifyPacket("a", 1, "T")));

        send(connectTo(""));
        // A characteristic not in INITIALIZE, so the connected device rejects it.
        String unknown = "0000ffe9-0000-1000-8000-00805f9b34fb";
        assertEquals(List.of(error("Cannot send packet: unknown characteristic " + SERVICE + " / " + unknown + " for device " + ADDRESS)),
                send(sendPacket("a", 0, 0, 1).replace(CHAR, unknown)));
    }

    @Test
    public void failedServiceDiscoveryDisconnects() throws Exception {
        discover(DEVICE, INITIALIZE);
        // With this discovery status, the connect reports the failure and then Disconnected, never
        // Connected.
        host.peripherals.get(ADDRESS).discoveryStatus = 129;

        assertEquals(List.of("DeviceConnectionStateChanged|" + ADDRESS + "|Connecting|%",
                        error("Gatt discoverServices failed on device " + ADDRESS + "; disconnecting"),
                        "DeviceConnectionStateChanged|" + ADDRESS + "|Disconnected|%"),
                send(connectTo("")));
    }

    @Test
    public void queuedWritesMergeOnlyUnderTheirRules() throws Exception {
        // connect gives a connection with default options to the echoing peripheral.
        connect("");

        // Key 0 never merges.
        assertEquals(List.of(echoed("a"), echoed("b"), echoed("c")),
                sendTogether(sendPacket("a", 0, 0, 1), sendPacket("b", 0, 0, 2), sendPacket("c", 0, 0, 3)));
        // Flag bit 0 keeps a queued write from being merged into.
        assertEquals(List.of(echoed("d"), echoed("e"), echoed("f")),
                sendTogether(sendPacket("d", 5, 0, 4), sendPacket("e", 5, 1, 5), sendPacket("f", 5, 0, 6)));
        // Flag bit 1 never merges, and drops the newest of a key queued twice, reporting it.
        assertEquals(List.of("PacketDropped|" + ADDRESS + "|" + SERVICE + "|" + CHAR + "|9", echoed("g"), echoed("h"), echoed("j")),
                sendTogether(sendPacket("g", 7, 0, 7), sendPacket("h", 7, 1, 8), sendPacket("i", 7, 0, 9), sendPacket("j", 7, 2, 10)));
    }

    @Test
    public void aWriteTheStackRefusesLeavesTheQueueSending() throws Exception {
        connect("");
        // The last BluetoothGatt made for ADDRESS belongs to the current connection; its shadow
        // sets what writeCharacteristic returns.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        ShadowBluetoothGatt gatt = shadowOf(gatts.get(gatts.size() - 1));

        // With a busy result, a is neither echoed nor reported as an error.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        assertEquals(List.of(), send(sendPacket("a", 0, 0, 1)));
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // After SUCCESS the next write goes through, so the refused one did not block the queue.
        assertEquals(List.of(echoed("b")), send(sendPacket("b", 0, 0, 2)));
    }

    @Test
    public void scannerAndConnectionRunWithoutAListenerOrAConnection() {
        // A null listener: the scan must start and stop without one.
        BluetoothScanner scanner = new BluetoothScanner(RuntimeEnvironment.getApplication(), null);
        scanner.startScan();
        scanner.stopScan();

        // A disconnect with no connection opened must not throw.
        new GattConnectionImpl(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS), new GattHelper(), null).disconnect();
    }

    @Test
    public void softAckAsksForAResponseAtEveryFourthWrite() throws Exception {
        connect("sendStrategy=SoftAck");

        // The subscription's descriptor write was the first of four.
        assertEquals(List.of(echoed("1")), send(notifyPacket("1", 1, "T")));
        // 2 is the third write, still unreported.
        assertEquals(List.of(echoed("2")), send(notifyPacket("2", 2, "T")));
        // 3 is the fourth write counting the descriptor write, so it asks for a response and
        // reports 1, 2 and 3 together.
        assertEquals(List.of(transmitted(1), transmitted(2), transmitted(3), echoed("3")), send(notifyPacket("3", 3, "T")));
        // Writes five to seven since the last response, all unreported.
        send(notifyPacket("4", 4, "T"), notifyPacket("5", 5, "T"), notifyPacket("6", 6, "T"));
        // 7 is the fourth write since 3, so indexes 4 to 7 are reported together.
        assertEquals(List.of(transmitted(4), transmitted(5), transmitted(6), transmitted(7), echoed("7")),
                send(notifyPacket("7", 7, "T")));
    }

    @Test
    public void hardAckAndNoAckReportEachWrite() throws Exception {
        connect("sendStrategy=HardAck");
        // HardAck reports each write's index right away.
        assertEquals(List.of(transmitted(1), echoed("1")), send(notifyPacket("1", 1, "T")));

        // Reconnecting with NoAck also reports each write at once.
        send("DisconnectFromDevice|" + ADDRESS, connectTo("sendStrategy=NoAck"));
        assertEquals(List.of(transmitted(2), echoed("2")), send(notifyPacket("2", 2, "T")));
    }

    @Test
    public void unseenDevicesTurnInvisibleThenDisappearUnlessConnected() throws Exception {
        discover(DEVICE, INITIALIZE);

        // 3 s unseen after the scan stops makes the device Invisible, sent with its name, service,
        // signal and data.
        assertEquals(List.of("DeviceStateChanged|" + ADDRESS + "|Invisible|" + base64("Cubb-1") + "|" + SERVICE + "|-60|AQI="),
                send("wait 3000"));
        // 62 s in total, and the device is still known.
        assertEquals(List.of(), send("wait 59000"));
        // By 63 s it disappears.
        assertEquals(List.of("DeviceDisappeared|" + ADDRESS), send("wait 1000"));

        connect("");
        // Connected, 120 s pass with no DeviceDisappeared; only state messages are filtered out.
        assertEquals(List.of(), withoutState(send("wait 120000")));
    }

    @Test
    public void adapterOffStopsScanningAndKeepsConnectedDevices() throws Exception {
        connect("");
        send("SetScanState|T");

        // Switching off while connected reports only BluetoothDisabled; the connected device is
        // not reported gone, unlike in adapterSwitchedOffForgetsDisconnectedDevices.
        assertEquals(List.of("ScanStateChanged|BluetoothDisabled"), send("adapter off"));
        // Scanning asked for while the adapter is off falls back to BluetoothDisabled.
        assertEquals(List.of("ScanStateChanged|TurningOnScanning", "ScanStateChanged|BluetoothDisabled"), send("SetScanState|T"));
        // Switching on does not resume the scan.
        assertEquals(List.of("ScanStateChanged|NotScanning"), send("adapter on"));
        // The connection from before the adapter went off still echoes.
        assertEquals(List.of(echoed("a")), send(sendPacket("a", 0, 0, 1)));
    }

    @Test
    public void badConnectOptionsAreLoggedAndLeaveTheDefaults() throws Exception {
        discover(DEVICE, INITIALIZE);

        // Each option is checked on its own: a bad one is logged, and the connect still completes.
        List<String> connecting = received(connectTo("sendStrategy=Bogus;connectionPriority=max;colour=red"));

        assertTrue(connecting.contains(log("ERROR", "Unknown send strategy: 'Bogus'")));
        assertTrue(connecting.contains(log("ERROR", "Unknown connection priority 'max'; use one of (low|medium|high).")));
        assertTrue(connecting.contains(log("WARN", "Unknown option: colour")));
        // The bad priority sets no priority.
        assertFalse(logsOf(connecting).stream().anyMatch(l -> l.startsWith("INFO Setting priority")));
        assertTrue(connecting.contains("DeviceConnectionStateChanged|" + ADDRESS + "|Connected|%"));
        // SoftAck stays: an unacknowledged write is not reported at once.
        assertEquals(List.of(echoed("1")), send(notifyPacket("1", 1, "T")));

        send("DisconnectFromDevice|" + ADDRESS);
        // Options without = get empty values; the empty strategy is refused too.
        List<String> withoutValues = received(connectTo("sendStrategy;connectionPriority"));
        assertTrue(withoutValues.contains(log("ERROR", "Unknown send strategy: ''")));
        assertTrue(withoutValues.contains("DeviceConnectionStateChanged|" + ADDRESS + "|Connected|%"));
    }

    @Test
    public void badGattServicesJsonRegistersNothingItCannotRead() throws Exception {
        // Registers SERVICE first, so the next Initialize shows what bad JSON leaves behind.
        send(INITIALIZE);

        // Unreadable JSON is logged as an empty array and as no services.
        assertEquals(List.of("ERROR Received an empty array of BLE services", "ERROR No BLE services found"),
                logs("Initialize|not json"));
        // The scan now reports no device, so SERVICE no longer matches.
        assertEquals(List.of("ScanStateChanged|TurningOnScanning", "ScanStateChanged|Scanning"), send(DEVICE, "SetScanState|T"));

        String badUuid = "{\"Uuid\":\"not-a-uuid\",\"Characteristics\":[]}";
        // The entry with a bad UUID is logged and skipped, and SERVICE after it still registers.
        assertTrue(logs("Initialize|{\"GattServices\":[" + badUuid + "," + service(SERVICE, CHAR) + "]}")
                .contains("ERROR Cannot parse some of the BLE services. Source: " + badUuid));
        assertTrue(ServiceRegistry.hasService(UUID.fromString(SERVICE)));

        String noCharacteristics = "{\"Uuid\":\"" + SERVICE + "\"}";
        // A service with no Characteristics is refused.
        assertTrue(logs("Initialize|{\"GattServices\":[" + noCharacteristics + "]}")
                .contains("ERROR Cannot parse some of the BLE services. Source: " + noCharacteristics));

        String noNotifyValue = "{\"Uuid\":\"" + CHAR + "\"}";
        // A characteristic lacks NotifyValue; the rescan finds the device again, but connecting
        // finds none of its characteristics known.
        send(initialize("{\"Uuid\":\"" + SERVICE + "\",\"Characteristics\":[" + noNotifyValue + "]}"), "SetScanState|F", "SetScanState|T");
        assertTrue(logs(connectTo("")).contains("ERROR Device has no known GATT characteristics: " + ADDRESS));
    }

    private static List<String> withoutState(List<String> messages) {
        // removeIf changes the given list in place.
        messages.removeIf(m -> m.startsWith("DeviceStateChanged") || m.startsWith("DeviceConnectionStateChanged"));
        return messages;
    }
}
