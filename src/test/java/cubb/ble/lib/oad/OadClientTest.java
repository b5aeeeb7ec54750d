/*
 * Runs an OAD firmware transfer through CUBBNative against a peripheral whose OAD target reports
 * an image ID, and checks progress messages, logs, the bytes the target received and the transfer
 * statistics. connectOadTarget registers and connects the device. image builds a little-endian
 * image with a chosen ID, and startOad wraps it in a StartOADTransfer message. Later tests drive
 * OadTransferStats, OadImageHeader and ByteUtils directly. The statistics exist only while a
 * transfer runs: success, a wrong image and a dropped link all clear them.
 */
package cubb.ble.lib.oad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import dk.alnolin.cubb.unity.BleTestBase;
import dk.alnolin.cubb.unity.CUBBNative;
import oad.stats.ByteUtils;
import oad.stats.OadImageHeader;
import oad.stats.OadTransferStats;
import peripheral.BlePeripheral;

/**
 * OAD firmware update through CUBBNative, against the peripheral's OAD target.
 */
public class OadClientTest extends BleTestBase {
    private static final String IMAGE_ID = "CC26x2R1";
    /**
     * The header, the segment and the data all fit in these 200 bytes; the progress steps of 8
     * below come from 16 image bytes per block out of 200.
     */
    private static final int IMAGE_LENGTH = 200;

    /** Connected to a device whose OAD target has IMAGE_ID. */
    private BlePeripheral connectOadTarget() throws Exception {
        // The oad= part gives the peripheral an OAD target reporting IMAGE_ID. The OAD service
        // registers its identify, block and control characteristics, all with notifications on.
        discover(DEVICE + " oad=" + IMAGE_ID, initialize(service(SERVICE, CHAR), service(OAD_SERVICE,
                BlePeripheral.OAD_IDENTIFY.toString(), BlePeripheral.OAD_BLOCK.toString(), BlePeripheral.OAD_CONTROL.toString())));
        send(connectTo(""));
        return host.peripherals.get(ADDRESS);
    }

    /** An OAD image: the 44-byte header, one contiguous segment, then data. */
    private static byte[] image(String imageId) {
        // Little-endian, so each putInt stores its lowest byte first; the absolute puts leave the
        // position alone, so only the ID bytes move it.
        ByteBuffer image = ByteBuffer.allocate(IMAGE_LENGTH).order(ByteOrder.LITTLE_ENDIAN);
        image.put(imageId.getBytes(StandardCharsets.US_ASCII));
        // Bytes 12 and 13 and the ints at 16, 24 and 32 fill header fields; the int at 24 holds
        // the whole length, 200.
        image.put(12, (byte) 3).put(13, (byte) 1).putInt(16, 0xFFFFFEFF).putInt(24, IMAGE_LENGTH).putInt(32, 0x01000102);
        // The segment entry starts at 44, right after the header; its int at 48 is 200 - 44 = 156.
        image.put(44, (byte) 1).putInt(48, IMAGE_LENGTH - 44);
        // Data byte i holds the low byte of i, so a block written at the wrong offset would change
        // the image the target received.
        for (int i = 56; i < IMAGE_LENGTH; i++) {
            image.put(i, (byte) i);
        }
        return image.array();
    }

    private static String startOad(byte[] image) {
        // NO_WRAP keeps the Base64 image on one line, so it cannot break the pipe-separated
        // message.
        return "StartOADTransfer|" + ADDRESS + "|" + OAD_SERVICE + "|" + BlePeripheral.OAD_BLOCK + "|" + Base64.encodeToString(image, Base64.NO_WRAP);
    }

    @Test
    public void firmwareTransferReachesOneHundredPercentAndTheTarget() throws Exception {
        BlePeripheral target = connectOadTarget();
        byte[] image = image(IMAGE_ID);

        List<String> received = received(startOad(image));

        // Each 16-byte block adds 8% of 200. Twelve blocks reach 192 bytes and 96%, and the
        // thirteenth carries the last 8 bytes to 100.
        List<String> progress = new ArrayList<>();
        for (String message : received) {
            // Only progress lines for ADDRESS count; their last field is the percentage.
            if (message.startsWith("NativeTransferProgressUpdate|" + ADDRESS + "|")) {
                progress.add(message.substring(message.lastIndexOf('|') + 1));
            }
        }
        // A block of the default MTU's 20 bytes carries 16 bytes of the image.
        assertEquals(List.of("8", "16", "24", "32", "40", "48", "56", "64", "72", "80", "88", "96", "100"), progress);
        assertTrue(received.contains(log("INFO", "OAD Upgrade complete, device is now resetting")));
        assertTrue(logsOf(received).stream().anyMatch(l -> l.contains("BlockSizeBytes: 20 AssetSizeBytes: " + IMAGE_LENGTH + " BytesSent: " + IMAGE_LENGTH)));
        assertArrayEquals(image, target.receivedImage());
        // The statistics are dropped once the transfer ends.
        assertNull(CUBBNative.getInstance().GetOADTransferStats());
    }

    @Test
    public void imageForAnotherDeviceEndsTheTransferAndSendsQueueAgain() throws Exception {
        connectOadTarget();

        // Image ID CC13x2R1 does not match the target's CC26x2R1, so the transfer stops at the ID
        // check.
        assertTrue(logs(startOad(image("CC13x2R1"))).contains("ERROR OAD Error : The image is not for this device"));

        // With no transfer running, a SendPacket goes through the SendQueue again and is echoed.
        List<String> sent = received(sendPacket("a", 0, 0, 1));
        assertFalse(sent.contains(log("DEBUG", "Circumventing the SendQueue and sending packet immidiately.")));
        assertTrue(sent.contains(echoed("a")));
    }

    @Test
    public void linkLostDuringTheTransferEndsItAndItsStatistics() throws Exception {
        BlePeripheral target = connectOadTarget();
        // Stalling at block 5 keeps the transfer open, so the statistics and the queue bypass can
        // be seen mid-transfer.
        target.stallAtBlock = 5;

        send(startOad(image(IMAGE_ID)));
        assertNotNull(CUBBNative.getInstance().GetOADTransferStats());
        // While a transfer runs, an ordinary SendPacket skips the SendQueue, as the DEBUG line
        // shows.
        assertTrue(received(sendPacket("a", 0, 0, 1)).contains(log("DEBUG", "Circumventing the SendQueue and sending packet immidiately.")));

        // drop cuts the link; the OAD client reports it and clears its statistics.
        assertTrue(logs("drop " + ADDRESS).contains("ERROR OAD Error : The device disconnected during programming"));
        assertNull(CUBBNative.getInstance().GetOADTransferStats());
    }

    @Test
    public void captureModeZeroCapturesWindowsOnly() {
        OadTransferStats stats = new OadTransferStats();
        // Capture mode 0 is not FullCapture, so the timing table has nothing to print.
        stats.handleCommand(OadTransferStats.OadCommand.CAPTUREMODE, 0);

        stats.printTimingTable();

        assertTrue(ShadowLog.getLogsForTag("CUBB-Native").stream().anyMatch(l -> l.msg.contains("StatsMode was not fullcapture - no data")));
    }

    @Test
    public void imageHeaderKeepsTheTypedFirstEntry() {
        byte[] image = image(IMAGE_ID);
        // Writes 0x2000 at offset 52, inside the segment entry at 44, so parseHeader must read the
        // type-1 entry's start address from there.
        ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN).putInt(52, 0x2000);
        OadImageHeader header = new OadImageHeader(image);

        assertTrue(header.parseHeader());

        assertEquals(0x2000, ((OadImageHeader.OadEntryType1) header.blocks.get(0)).startAddress);
    }

    @Test
    public void summaryRatesTheWholeTransferAndCountsRepeatsPerSession() throws Exception {
        OadTransferStats stats = new OadTransferStats();
        // Both sessions use the same arguments and FullCapture.
        stats.startSession(400, 100, 2, 4, OadTransferStats.StatsMode.FullCapture);
        stats.recordPacket(0, 100);
        stats.recordPacket(1, 100);
        // 300 bytes are recorded over at least 100 ms, so the rate is at most 3 bytes per ms.
        Thread.sleep(100);
        stats.recordPacket(2, 100);
        stats.printSummary();
        // Takes the number after "Bytes Per Ms:" from the last summary; (?s) lets .* cross line
        // breaks.
        float bytesPerMs = Float.parseFloat(lastSummary().replaceAll("(?s).*Bytes Per Ms: (\\S+) .*", "$1"));
        assertTrue(bytesPerMs > 0 && bytesPerMs <= 3);

        // A new session starts its repeat count again, so one packet shows Repeats 0.
        stats.startSession(400, 100, 2, 4, OadTransferStats.StatsMode.FullCapture);
        stats.recordPacket(0, 100);
        stats.printSummary();
        assertTrue(lastSummary().contains("Repeats 0"));
    }

    /**
     * Summaries are logged under CUBB-Native, and the newest entry is the one just printed.
     */
    private static String lastSummary() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CUBB-Native");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void byteUtilsReadUnsignedValuesHighestByteFirst() {
        // The first byte is the highest: 0xFF, 0xFE, 0x80, 0x01 reads as 0xFFFE8001, kept positive
        // in a long.
        assertEquals(0xFFFE8001L, ByteUtils.readUInt32((byte) 0xFF, (byte) 0xFE, (byte) 0x80, (byte) 0x01));
        // 0x80 is negative as a signed byte, yet the result is 0x80FF, so the bytes are read
        // unsigned.
        assertEquals(0x80FF, ByteUtils.readUInt16((byte) 0x80, (byte) 0xFF));
    }
}
