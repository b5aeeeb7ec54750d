package ble.gatt;

import app.log.CubbLog;

// Ring buffer of the last send times: a new send is allowed once the oldest one is older than the interval.
class TimerThrottler {
    private final long[] sendTimes;
    private int index;
    private int intervalMs;

    public TimerThrottler(int maxCount, int intervalMs) {
        this.index = 0;
        CubbLog.info("DEBUG TimerThrottler ctor: timerThrottler="+maxCount+" per "+intervalMs);
        this.intervalMs = intervalMs;
        this.sendTimes = new long[maxCount];
    }

    /**
     * Until maxCount sends have been made the slot still holds 0, so the delay is negative and the
     * send goes ahead.
     */
    public long remainingDelay(long now) {
        return sendTimes[index] + intervalMs - now;
    }

    /**
     * Must follow every send that is let through, or the window stops moving.
     */
    public void registerSend(long now) {
        CubbLog.debug("Registering send time: " + now + "ms");
        sendTimes[index] = now;
        index += 1;
        if (index >= sendTimes.length) {
            index = 0;
        }
    }
}
