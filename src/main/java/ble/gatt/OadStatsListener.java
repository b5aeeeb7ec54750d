/*
 * Receives OAD transfer stats; SendThrottler calls it whenever sendIfPossible finds its queue
 * empty.
 */
package ble.gatt;

import oad.stats.OadTransferStats;

public interface OadStatsListener {
    public void onStatsAvailable(OadTransferStats oadTransferStats);
}
