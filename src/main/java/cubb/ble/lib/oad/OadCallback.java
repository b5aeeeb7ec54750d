/*
 * Callbacks from OadClient, which calls them on every state change and after every block it sends.
 */
package cubb.ble.lib.oad;

import oad.stats.ByteUtils.OadState;

/**
 * Receives the progress and state of an OAD firmware transfer.
 */
public interface OadCallback {
    /**
     * @param percent share of the image sent, 0 to 100
     * @param time    milliseconds since the transfer started
     */
    void onProgress(float percent, int time);

    void onStateChanged(OadState state);
}
