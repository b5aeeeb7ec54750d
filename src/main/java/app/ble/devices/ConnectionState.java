/*
 * Connection status of a DeviceEntry; only Connected gives it a SendQueue.
 */
package app.ble.devices;

public enum ConnectionState {
    Disconnected,
    Connecting,
    Connected,
}
