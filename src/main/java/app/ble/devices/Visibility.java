/*
 * Whether a DeviceEntry counts as currently seen; entries start Invisible and are set Invisible
 * again after a second without a Visible scan result.
 */
package app.ble.devices;

public enum Visibility {
    Invisible,
    Visible
}
