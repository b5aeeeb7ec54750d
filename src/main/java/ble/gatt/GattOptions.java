/*
 * Parses a semicolon-separated list of name=value pairs into connection options, starting from the
 * defaults: no autoConnect, SoftAck and balanced priority. For example,
 * "autoConnect=TRUE;sendStrategy=NoAck" gives autoConnect true, NoAck and balanced priority. Names
 * are case-sensitive, unknown names are logged and ignored, and a name given twice keeps its last
 * value.
 */
package ble.gatt;

import android.bluetooth.BluetoothGatt;

import androidx.annotation.Nullable;

import app.log.CubbLog;

public class GattOptions {
    public boolean autoConnect;
    @Nullable
    public AckMode sendStrategy;
    @Nullable
    public Integer connectionPriority;

    public GattOptions(@Nullable String options) {
        autoConnect = false;
        sendStrategy = AckMode.SoftAck;
        connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;

        // A null string keeps every default. An empty string yields one empty name, which is
        // logged as unknown.
        if (options == null) {
            return;
        }

        for (String optionPair : options.split(";")) {
            // The limit of 2 keeps any further '=' inside the value; a pair without '=' gets an
            // empty value.
            String[] parts = optionPair.split("=", 2);
            String optionName = parts[0];
            String optionValue = parts.length > 1 ? parts[1] : "";

            switch (optionName) {
                case "autoConnect":
                    // Any value other than true, in any letter case, sets false.
                    autoConnect = "true".equalsIgnoreCase(optionValue);
                    break;
                case "sendStrategy":
                    AckMode ackMode = AckMode.fromString(optionValue);
                    if (ackMode != null) {
                        sendStrategy = ackMode;
                    } else {
                        CubbLog.error("Unknown send strategy: '" + optionValue + "'");
                    }
                    break;
                case "connectionPriority":
                    // Unlike sendStrategy, an unrecognized value replaces the priority with null.
                    connectionPriority = parseConnectionPriority(optionValue);
                    break;
                default:
                    CubbLog.warn("Unknown option: " + optionName);
                    break;
            }
        }
    }

    private static @Nullable Integer parseConnectionPriority(String connectionPriority) {
        // Matched case-sensitively; "default" is handled like any unknown value.
        switch (connectionPriority) {
            case "high": return BluetoothGatt.CONNECTION_PRIORITY_HIGH;
            case "medium": return BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
            case "low": return BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
            case "default":
            default:
                CubbLog.error("Unknown connection priority '" + connectionPriority + "'; use one of (low|medium|high).");
                return null;
        }
    }
}
