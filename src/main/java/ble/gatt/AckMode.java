/*
 * Selects which characteristic writes ask for a response. fromString accepts only the exact,
 * case-sensitive names and returns null for anything else.
 */
package ble.gatt;

import androidx.annotation.Nullable;

enum AckMode {
    NoAck,
    SoftAck,
    HardAck;

    @Nullable
    public static AckMode fromString(String value) {
        switch (value) {
            case "NoAck": return NoAck;
            case "SoftAck": return SoftAck;
            case "HardAck": return HardAck;
            default: return null;
        }
    }
}
