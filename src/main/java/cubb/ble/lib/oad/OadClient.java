/*
 * Drives an OAD firmware transfer as a state machine. start asks for the block size, and the Ready
 * state tells the caller to call sendFirmware. The target's answers arrive as raw bytes through
 * handleNotification, and the current state decides how they are read. Block requests are answered
 * by sendBlock until the target signals the end, and the image is then enabled. finish runs once,
 * on success, rejection, failure or a lost link. It stops the disconnect watch and the stats
 * before the final state is reported.
 */
package cubb.ble.lib.oad;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.RequiresApi;

import app.ble.devices.DeviceDatabase.DeviceEntry;
import app.bluetooth2.BackgroundHandler;
import dk.alnolin.cubb.unity.CUBBNative;
import oad.stats.ByteUtils;
import oad.stats.ByteUtils.OadState;
import oad.stats.OadImageHeader;
import oad.stats.OadTransferStats;

import java.util.UUID;

/**
 * Client side of TI's OAD profile: sends a firmware image to a connected device. Writes go through
 * CUBBNative.sendPacket; the OAD service's notifications arrive through handleNotification with
 * their bytes only, so the current state tells which answer is awaited.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class OadClient {
    private static final UUID IMAGE_IDENTIFY = UUID.fromString("F000FFC1-0451-4000-B000-000000000000");
    private static final UUID IMAGE_BLOCK = UUID.fromString("F000FFC2-0451-4000-B000-000000000000");
    private static final UUID CONTROL = UUID.fromString("F000FFC5-0451-4000-B000-000000000000");

    private static final byte CMD_GET_BLOCK_SIZE = 0x01;
    private static final byte CMD_START_OAD = 0x03;
    private static final byte CMD_ENABLE_IMAGE = 0x04;
    private static final byte RSP_BLOCK_REQUEST = 0x12;
    private static final byte STATUS_SUCCESS = 0;
    private static final byte STATUS_DL_COMPLETE = 14;
    /**
     * A requested block number of all ones means the target wants no more blocks.
     */
    private static final long NO_MORE_BLOCKS = 0xFFFFFFFFL;
    private static final int BLOCK_NUMBER_SIZE = 4;

    public final OadTransferStats stats = new OadTransferStats();

    private final Context context;
    private final CUBBNative cubbNative;
    private DeviceEntry device;
    private OadCallback callback;
    /**
     * Null until start, so notifications that arrive earlier are ignored.
     */
    private OadState state;
    /**
     * Once set, notifications are ignored and finish does nothing.
     */
    private boolean finished;
    private byte[] image;
    private int blockSize;
    private long startTime;

    /**
     * A link lost before the transfer ends fails it; the target's own reset after success comes
     * once the client has finished.
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice lost = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (lost != null && lost.getAddress().equals(device.address)) {
                BackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(OadState.OADClientCompleteDeviceDisconnectedDuringProgramming);
                    }
                });
            }
        }
    };

    public OadClient(Context context, CUBBNative cubbNative) {
        this.context = context;
        this.cubbNative = cubbNative;
    }

    /**
     * Asks the target for its block size, which it derives from the link's MTU. OADClientReady
     * follows when it answers.
     */
    public void start(DeviceEntry device, OadCallback callback) {
        this.device = device;
        this.callback = callback;
        // The receiver is registered before the first write, and only finish unregisters it.
        context.registerReceiver(disconnectReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        setState(OadState.OADClientInitializing);
        write(CONTROL, new byte[]{CMD_GET_BLOCK_SIZE});
    }

    /**
     * Sends the image identify, copied from the image header; the transfer starts once the target
     * accepts it.
     */
    public void sendFirmware(byte[] image) {
        this.image = image;
        OadImageHeader header = new OadImageHeader(image);
        header.parseHeader();

        // The layout is 8 bytes of image id, major and minor version, 4 bytes of uid, the length
        // as 4 bytes with the lowest first, and 4 bytes of signature: 22 bytes in all.
        byte[] identify = new byte[22];
        System.arraycopy(header.imageId, 0, identify, 0, 8);
        identify[8] = header.imageVersionMajor;
        identify[9] = header.imageVersionMinor;
        System.arraycopy(header.imageUid, 0, identify, 10, 4);
        putUInt32(identify, 14, header.imageLength);
        System.arraycopy(header.signature, 0, identify, 18, 4);

        setState(OadState.OADClientCheckingImage);
        write(IMAGE_IDENTIFY, identify);
    }

    public void handleNotification(byte[] data) {
        // Ignored after finish, before start, and when empty.
        if (finished || state == null || data.length == 0) {
            return;
        }
        switch (state) {
            case OADClientInitializing:
                if (data[0] == CMD_GET_BLOCK_SIZE && data.length >= 3) {
                    // The size is in bytes 1 and 2 with the low byte first; for example, 01 F4 00
                    // gives 244, so each block carries 240 image bytes.
                    blockSize = ByteUtils.readUInt16(data[2], data[1]);
                    setState(OadState.OADClientReady);
                }
                break;

            case OADClientCheckingImage:
                // The identify answer is a single status byte.
                if (data[0] != STATUS_SUCCESS) {
                    finish(OadState.OADClientFileIsNotForDevice);
                    break;
                }
                stats.startSession(image.length, blockSize, 16, 4, OadTransferStats.StatsMode.FullCapture);
                startTime = SystemClock.elapsedRealtime();
                setState(OadState.OADClientImageTransfer);
                // The state moves to transfer before the start command, so the block requests that
                // follow are read as such.
                write(CONTROL, new byte[]{CMD_START_OAD});
                break;

            case OADClientImageTransfer:
                if (data[0] == RSP_BLOCK_REQUEST && data.length >= 6) {
                    // The block number is in bytes 2 to 5 with the low byte first; byte 1 carries
                    // the status.
                    long block = ByteUtils.readUInt32(data[5], data[4], data[3], data[2]);
                    if (block != NO_MORE_BLOCKS) {
                        sendBlock((int) block);
                    } else if (data[1] == STATUS_DL_COMPLETE) {
                        setState(OadState.OADClientEnablingImage);
                        write(CONTROL, new byte[]{CMD_ENABLE_IMAGE});
                    } else {
                        finish(OadState.OADClientCompleteFeedbackFailed);
                    }
                }
                break;

            case OADClientEnablingImage:
                if (data[0] == CMD_ENABLE_IMAGE && data.length >= 2) {
                    finish(data[1] == STATUS_SUCCESS ? OadState.OADClientCompleteFeedbackOK : OadState.OADClientCompleteFeedbackFailed);
                }
                break;

            default:
                break;
        }
    }

    /**
     * A block is its number followed by the next blockSize - 4 bytes of the image.
     */
    private void sendBlock(int block) {
        // For example, with blockSize 244 and a 1000-byte image, block 3 starts at offset 720.
        // Block 4 starts at 960 and carries only 40 bytes, which brings progress to 100.
        int payloadSize = blockSize - BLOCK_NUMBER_SIZE;
        int offset = block * payloadSize;
        int length = Math.min(payloadSize, image.length - offset);
        byte[] packet = new byte[BLOCK_NUMBER_SIZE + length];
        putUInt32(packet, 0, block);
        System.arraycopy(image, offset, packet, BLOCK_NUMBER_SIZE, length);
        write(IMAGE_BLOCK, packet);

        stats.recordPacket(block, length);
        // Progress counts up to the end of this block, and the time is in milliseconds since the
        // identify was accepted.
        callback.onProgress(100f * (offset + length) / image.length, (int) (SystemClock.elapsedRealtime() - startTime));
    }

    private void finish(OadState endState) {
        if (finished) {
            return;
        }
        finished = true;
        // The receiver is unregistered first, so a reset by the target after success doesn't
        // trigger finish again.
        context.unregisterReceiver(disconnectReceiver);
        stats.endSession();
        setState(endState);
    }

    private void setState(OadState newState) {
        state = newState;
        // Every change is reported, including Ready, which is the caller's cue to call
        // sendFirmware.
        callback.onStateChanged(newState);
    }

    private void write(UUID characteristic, byte[] data) {
        cubbNative.sendPacket(device.address, ByteUtils.oadServiceUuid, characteristic, data, 0, 0, 0);
    }

    private static void putUInt32(byte[] buffer, int offset, long value) {
        // The lowest byte goes first; for example, 0x01020304 is written as 04 03 02 01.
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
