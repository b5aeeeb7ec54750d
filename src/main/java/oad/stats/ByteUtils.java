/*
 * Holds the OAD service UUID, the states an OAD client reports, unsigned readers that take bytes
 * highest first, and a text for each state.
 */
package oad.stats;

import java.util.UUID;

/**
 * Byte helpers and states of the OAD (over-the-air download) firmware transfer.
 */
public class ByteUtils {
    /**
     * The OAD service; its notifications go to the OAD client instead of Unity.
     */
    public static final UUID oadServiceUuid = UUID.fromString("F000FFC0-0451-4000-B000-000000000000");

    /**
     * States an OAD client passes through, from preparing the target to the end of the transfer.
     */
    public enum OadState {
        OADClientInitializing,
        OADClientReady,
        OADClientCheckingImage,
        OADClientImageTransfer,
        OADClientEnablingImage,
        OADClientFileIsNotForDevice,
        OADClientCompleteFeedbackOK,
        OADClientCompleteFeedbackFailed,
        OADClientCompleteDeviceDisconnectedDuringProgramming
    }

    /**
     * Unsigned 32-bit value from four bytes, highest byte first.
     */
    public static long readUInt32(byte b3, byte b2, byte b1, byte b0) {
        // Only the top byte is widened to long before its shift, so 0xFF << 24 does not go
        // negative. For example, FF FF FF FF gives 4294967295.
        return ((b3 & 0xFFL) << 24) | ((b2 & 0xFF) << 16) | ((b1 & 0xFF) << 8) | (b0 & 0xFF);
    }

    /**
     * Unsigned 16-bit value from two bytes, highest byte first.
     */
    public static int readUInt16(byte b1, byte b0) {
        // For example, 0x01 and 0xF4 give 500.
        return ((b1 & 0xFF) << 8) | (b0 & 0xFF);
    }

    public static String describeState(OadState state) {
        switch (state) {
            case OADClientInitializing: return "Initializing: asking the device for its block size";
            case OADClientReady: return "Ready to send the image";
            case OADClientCheckingImage: return "Device is checking the image header";
            case OADClientImageTransfer: return "Sending the image";
            case OADClientEnablingImage: return "Image sent, enabling it on the device";
            case OADClientFileIsNotForDevice: return "The image is not for this device";
            case OADClientCompleteFeedbackOK: return "Complete, the device accepted the image";
            case OADClientCompleteFeedbackFailed: return "The device reported a failed transfer";
            case OADClientCompleteDeviceDisconnectedDuringProgramming: return "The device disconnected during programming";
            // Reached only by a constant without its own case, which then shows its name.
            default: return state.name();
        }
    }
}
