/*
 * Drives CUBBNative through the main Unity commands against a peripheral that echoes each write as
 * ReceivedPacket. Each test runs script lines through the BleTestBase helpers and compares the
 * messages, or the decoded Log lines, that reached Unity. The covered commands are start,
 * Initialize, scanning, adapter switches, connect and disconnect, the send commands and their
 * queue, log levels, NoAck pacing, MTU and OAD statistics. transmitted and notifyPacket build the
 * messages that CubbNativeRulesTest also uses.
 */
package dk.alnolin.cubb.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.UUID;

import ble.gatt.ServiceRegistry;

/**
 * CUBBNative driven as Unity drives it, against an echo peripheral.
 */
public class CubbNativeTest extends BleTestBase {
    private static final String CONNECTED = "DeviceConnectionStateChanged|" + ADDRESS + "|Connected|%";

    @Test
    public void startReportsTheAdapterState() {
        // At start, with no script lines yet, the plug-in reports NotScanning.
        assertEquals(List.of("ScanStateChanged|NotScanning"), started);
    }

    @Test
    public void initializeRegistersTheServicesAndForwardsLogs() throws Exception {
        // Before Initialize no log reaches Unity, although after it GetWriteMTUSize logs an error.
        assertEquals(List.of(), logs("GetWriteMTUSize|" + ADDRESS));

        List<String> logs = logs(INITIALIZE, "SetLogLevel|2");

        assertTrue(ServiceRegistry.hasService(UUID.fromString(SERVICE)));
        assertTrue(ServiceRegistry.hasCharacteristic(UUID.fromString(CHAR)));
        // Level 2 is INFO, and the change is logged at that level.
        assertEquals(List.of("INFO Setting log level to: INFO"), logs);
    }

    @Test
    public void scanReportsDevicesOfTheRegisteredServices() throws Exception {
        // The device is reported Visible once the registered SERVICE is scanned; the name is
        // Base64 and -60 comes from DEVICE.
        assertEquals(List.of("ScanStateChanged|TurningOnScanning", "ScanStateChanged|Scanning",
                        "DeviceStateChanged|" + ADDRESS + "|Visible|" + base64("Cubb-1") + "|" + SERVICE + "|-60|AQI="),
                send(DEVICE, INITIALIZE, "SetScanState|T"));
        assertEquals(List.of("ScanStateChanged|NotScanning"), send("SetScanState|F"));
    }

    @Test
    public void adapterSwitchedOffForgetsDisconnectedDevices() throws Exception {
        discover(DEVICE, INITIALIZE);

        // The device is not connected, so switching off makes it disappear; switching on again
        // does not restart the scan.
        assertEquals(List.of("ScanStateChanged|BluetoothDisabled", "DeviceDisappeared|" + ADDRESS), send("adapter off"));
        assertEquals(List.of("ScanStateChanged|NotScanning"), send("adapter on"));
    }

    @Test
    public void connectReportsConnectingThenConnected() throws Exception {
        // All three options are accepted: only the two state changes come back.
        assertEquals(List.of("DeviceConnectionStateChanged|" + ADDRESS + "|Connecting|%", CONNECTED),
                connect("autoConnect=false;sendStrategy=SoftAck;connectionPriority=high"));
    }

    @Test
    public void disconnectReportsDisconnected() throws Exception {
        connect("");

        assertEquals(List.of("DeviceConnectionStateChanged|" + ADDRESS + "|Disconnected|%"),
                send("DisconnectFromDevice|" + ADDRESS));
    }

    @Test
    public void sendPacketReachesTheDeviceAndMergesQueuedWritesOfOneKey() throws Exception {
        connect("");

        // a is echoed; b and c share key 5, so c takes b's place and b's token 2 is reported
        // dropped.
        assertEquals(List.of("PacketDropped|" + ADDRESS + "|" + SERVICE + "|" + CHAR + "|2", echoed("a"), echoed("c")),
                sendTogether(sendPacket("a", 5, 0, 1), sendPacket("b", 5, 0, 2), sendPacket("c", 5, 0, 3)));
    }

    @Test
    public void sendPacketNotifyOnDataTransmittedReportsTheIndex() throws Exception {
        connect("");

        // The index 3 given is reported back on transmission, before the echo.
        assertEquals(List.of(transmitted(3), echoed("ping")), send(notifyPacket("ping", 3, "F")));
    }

    @Test
    public void notificationsReachUnityExceptTheOadService() throws Exception {
        // An OAD characteristic registered under OAD_SERVICE.
        String control = "F000FFC5-0451-4000-B000-000000000000";
        discover(DEVICE + " oad=CC26x2R1", initialize(service(SERVICE, CHAR), service(OAD_SERVICE, control)));
        send(connectTo(""));

        // The answer on OAD_SERVICE is only logged as received; no message reaches Unity for it.
        List<String> blockSize = received("SendPacket|" + ADDRESS + "|" + OAD_SERVICE + "|" + control + "|AQ==|0|0|1");

        assertTrue(blockSize.contains(log("INFO", "Natively received message")));
        assertEquals(List.of(), withoutLogs(blockSize));
        // Ordinary packets still reach Unity afterwards.
        assertEquals(List.of(echoed("x")), send(sendPacket("x", 0, 0, 1)));
    }

    @Test
    public void logLevelFiltersWhatReachesUnity() throws Exception {
        send(INITIALIZE);

        // Level 4 hides the INFO line of its own change; level 2 shows it.
        assertEquals(List.of("INFO Setting log level to: INFO"), logs("SetLogLevel|4", "SetLogLevel|2"));
        // -2 has no level of its own: a WARN names the value and VERBOSE is used.
        assertEquals(List.of("WARN Reached default case when trying to determine LoggerLevel for value: -2. Level set to VERBOSE",
                "INFO Setting log level to: VERBOSE"), logs("SetLogLevel|-2"));
        send("SetLogLevel|9");
        // At level 9 even the GetWriteMTUSize ERROR is held back.
        assertEquals(List.of(), logs("GetWriteMTUSize|" + ADDRESS));
    }

    @Test
    public void noAckParametersPaceTheSends() throws Exception {
        connect("sendStrategy=NoAck");
        // With 1 and 500, a goes at once and b waits until 500 ms have passed.
        send("SetNoAckParameters|" + ADDRESS + "|1|500");

        assertEquals(List.of(echoed("a")), sendTogether(sendPacket("a", 0, 0, 1), sendPacket("b", 0, 0, 2)));
        // Nothing has arrived by 490 ms.
        assertEquals(List.of(), send("wait 490"));
        // b arrives at 500 ms.
        assertEquals(List.of(echoed("b")), send("wait 10"));
    }

    @Test
    public void requestMtuSizeReportsTheNewMtu() throws Exception {
        connect("");

        // The size asked for, 247, is reported back.
        assertEquals(List.of("MtuSizeChanged|" + ADDRESS + "|247"), send("RequestMtuSize|" + ADDRESS + "|247"));
    }

    @Test
    public void getWriteMtuSizeLogsThatAndroidHasNone() throws Exception {
        send(INITIALIZE);

        assertEquals(List.of("ERROR Not Implemented for Android! Failed getting write MTU Size for device: " + ADDRESS),
                logs("GetWriteMTUSize|" + ADDRESS));
    }

    @Test
    public void oadStatsCommandIsLoggedForAKnownDevice() throws Exception {
        discover(DEVICE, INITIALIZE);

        // For a known device, the entry is found.
        assertEquals(List.of("DEBUG deviceID:" + ADDRESS + " command:1 payload:0", "DEBUG OADStatsCommand received: device entry found"),
                logs("OADStatsCommand|" + ADDRESS + "|1|0"));
        // For an unknown address, the entry is null.
        assertEquals(List.of("DEBUG deviceID:AA:AA:AA:AA:AA:AA command:1 payload:0", "ERROR OADStatsCommand : device entry null"),
                logs("OADStatsCommand|AA:AA:AA:AA:AA:AA|1|0"));
        // Command 9 cannot be decoded.
        assertTrue(logs("OADStatsCommand|" + ADDRESS + "|9|0").contains("ERROR Failed to decode OADStatsCommand call"));
    }

    static String transmitted(int index) {
        // The index is the one given to notifyPacket.
        return "PacketTransmitted|" + ADDRESS + "|" + SERVICE + "|" + CHAR + "|" + index;
    }

    static String notifyPacket(String text, int index, String withoutResponse) {
        // The last field is T or F, passed through as withoutResponse.
        return "SendPacketNotifyOnDataTransmitted|" + ADDRESS + "|" + SERVICE + "|" + CHAR + "|" + base64(text) + "|" + index + "|" + withoutResponse;
    }
}
