/*
 * Serializes writes to one connected GATT device. Callers queue descriptor and characteristic
 * writes, and at most one action is handed to the stack at a time. Sending is gated by the
 * connected flag, by an optional timer that limits how many sends fall in a time window, and by
 * writeInProgress, which stays set until onGattActionPerformed reports completion. The AckMode
 * decides which characteristic writes ask for a response. Indices of indexed writes are collected
 * in ThrottleState and reported through DeviceCallbacks once an acknowledged write completes, or
 * under NoAck once any action completes. Every public method except setConnected and setThrottle
 * first calls CUBBNative.assertSerialAccess.
 */
package ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.devices.DeviceCallbacks;
import app.bluetooth2.BackgroundHandler;
import app.log.CubbLog;
import dk.alnolin.cubb.unity.CUBBNative;
import oad.stats.OadTransferStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SendThrottler {
    private final AckMode ackStrategy;
    /**
     * First-in, first-out list of pending actions; only sendIfPossible removes from it, one at a
     * time.
     */
    private final Queue<WriteAction> queue = new LinkedList<>();
    private final DeviceCallbacks ackSender;
    private final BluetoothGatt gatt;

    /**
     * setThrottle replaces this whole object, so pending indices and counters belong to the
     * throttle that is in force.
     */
    private ThrottleState throttleState;

    /**
     * True from a started execute until onGattActionPerformed. It blocks further sends, so only
     * one action is outstanding at a time.
     */
    private boolean writeInProgress = false;
    /**
     * Starts true. While it is false, sendIfPossible returns at once and queued actions stay
     * queued.
     */
    private boolean connected = true;
    /**
     * Set while throttleRunnable is scheduled, so repeated sendIfPossible calls do not post it
     * again.
     */
    private boolean throttled = false;
    private OadStatsListener listener;

    /**
     * Runs after the delay the timer asked for. throttled must be cleared before retrying, or
     * sendIfPossible would stop at its throttle check again.
     */
    private final Runnable throttleRunnable = new Runnable() {
        @Override
        public void run() {
            CubbLog.verbose("Send throttler timer triggered");
            CUBBNative.assertSerialAccess();

            throttled = false;
            sendIfPossible();
        }
    };

    public SendThrottler(BluetoothGatt gatt, GattOptions options, DeviceCallbacks ackSender) {
        CubbLog.debug("SendThrottler ctor");
        CUBBNative.assertSerialAccess();

        this.gatt = gatt;
        this.ackSender = ackSender;
        // Fixed for the life of the throttler; setThrottle keeps it.
        this.ackStrategy = options.sendStrategy;

        TimerThrottler timerThrottler = null;
        // Only NoAck gets a timer by default, allowing 4 sends per 80 ms. Other modes are paced
        // only by write completions until setThrottle installs a timer.
        if (this.ackStrategy == AckMode.NoAck) {
            timerThrottler = new TimerThrottler(4, 80);
        }

        CubbLog.info("DEBUG SendThrottler ctor: timerThrottler="+timerThrottler);
        this.throttleState = new ThrottleState(ackStrategy, timerThrottler);
    }

    private void enqueue(@NonNull WriteAction queueElement) {
        // @NonNull is not checked at run time, so the check is done here.
        if (queueElement == null) throw new NullPointerException("queueElement");

        queue.add(queueElement);
        // Tries to send at once; if an action is in flight or the timer blocks, the new one waits
        // for a later trigger.
        sendIfPossible();
    }

    /**
     * Starts at most one action per call. It calls itself again right away only when the stack
     * refuses an action. Otherwise the next attempt comes from onGattActionPerformed,
     * throttleRunnable, onContentAvailable or a new enqueue.
     */
    private void sendIfPossible() {
        // Checked before the serial-access assertion, so a disconnected throttler returns without
        // making it.
        if (!connected) {
            CubbLog.verbose("sendSomethingIfPossible - short circuited - not connected");
            return;
        }

        CUBBNative.assertSerialAccess();
        CubbLog.verbose("sendSomethingIfPossible |q|=" + queue.size());

        if (throttled) {
            CubbLog.verbose("Send action blocked by throttle (timer is active)");
            return;
        }

        if (writeInProgress) {
            CubbLog.verbose("Send action blocked by write being in progress)");
            return;
        }
        if (!queue.isEmpty()) {
            // Wall-clock milliseconds, the same clock used when the timer records send times.
            long now = System.currentTimeMillis();
            long remainingDelay = -1;

            TimerThrottler timerThrottler = throttleState.timer;
            if (timerThrottler != null) {
                // The timer keeps the last N send times in a ring, and the delay is the oldest
                // time plus the interval minus now. With 4 per 80 ms and sends at 1000, 1010, 1020
                // and 1030, a send at 1040 gets 1000 + 80 - 1040 = 40 and waits 40 ms. Unused
                // slots start at zero, so the first N sends never wait.
                remainingDelay = timerThrottler.remainingDelay(now);
            }

            // -1 means the send may go now; otherwise this is the delay in milliseconds.
            int customTimingEntry = remainingDelay <= 0 ? -1 : Math.min(Integer.MAX_VALUE, (int) remainingDelay);
            try {
                final OadTransferStats transferStats = CUBBNative.getInstance().GetOADTransferStats();
                if (null != transferStats) {
                    transferStats.recordTiming(1,2, customTimingEntry);
                }
            } catch (Exception ex) {
                CubbLog.warn("Error trying to call AddCustomTimingEntry.");
            }
            CubbLog.verbose("VERBOSE SendThrottler: delayAmount=" + remainingDelay);

            if (remainingDelay <= 0) {
                CubbLog.verbose("Performing a send action");
                // Removed before execute, so a refused action is dropped, not retried.
                WriteAction queueElement = queue.remove();

                if (timerThrottler != null) {
                    // Recorded before execute, so a refused write still uses up a slot in the
                    // window.
                    timerThrottler.registerSend(now);
                }
                // Set for every action the stack starts, including descriptor writes and writes
                // without response, so the next send waits for onGattActionPerformed. A refused
                // action gets no callback, so the next one is tried at once.
                writeInProgress = queueElement.execute(gatt, throttleState);
                if (!writeInProgress) {
                    sendIfPossible();
                }
            } else {
                CubbLog.debug("Send action blocked by throttle");
                throttled = true;
                // The delay is positive here; throttleRunnable clears throttled and retries.
                BackgroundHandler.postDelayed(throttleRunnable, remainingDelay);
            }
        } else {
            CubbLog.verbose("SSIP: queue is empty");
            // Every trigger that finds the queue empty passes the current stats to the listener;
            // the value can be null.
            if (null != this.listener) {
                this.listener.onStatsAvailable(CUBBNative.getInstance().GetOADTransferStats());
            }
            CubbLog.verbose("SSIP: after notifying");
        }
    }

    /**
     * Does not start a send. After reconnecting, queued actions wait for the next enqueue,
     * onContentAvailable or completion.
     */
    public void setConnected(boolean connected) {
        CubbLog.debug("Connected : " + connected);
        this.connected = connected;
    }

    /**
     * Lets a caller retry the queue, for example after setConnected(true), which never sends on
     * its own.
     */
    public void onContentAvailable() {
        CUBBNative.assertSerialAccess();
        CubbLog.debug("onContentAvailable");
        this.sendIfPossible();
    }

    /**
     * Completion hook for every started action: it reports collected indices when due, then starts
     * the next action.
     */
    public void onGattActionPerformed() {
        CUBBNative.assertSerialAccess();
        CubbLog.debug("onGattActionPerformed");
        // Cleared before the connection check, so a completion that arrives while disconnected
        // still unblocks sending after a reconnect.
        writeInProgress = false;

        if (!connected) {
            CubbLog.debug("onGattActionPerformed - short circuited - not connected");
            return;
        }

        // Under SoftAck and HardAck, indices build up until an acknowledged write completes; under
        // NoAck, every completion reports them. SoftAck example: unacknowledged writes with
        // indices 5, 6 and 7 complete and nothing is reported. The fourth write goes with a
        // response and sets awaitingAck, and its completion reports 5, 6, 7 and 8.
        if (throttleState.awaitingAck || ackStrategy == AckMode.NoAck) {
            CubbLog.debug("onGattActionPerformed: sending PacketTransmitted acks for "
                    + throttleState.pendingAcks.size() + " packets");

            for (IndexedCharacteristicWrite write : throttleState.pendingAcks) {
                // Each report carries the device address, the service and characteristic UUIDs,
                // and the index that was given as transId.
                ackSender.onPacketTransmitted(gatt.getDevice().getAddress(),
                        write.characteristic.getService().getUuid(),
                        write.characteristic.getUuid(),
                        write.index);
            }

            throttleState.pendingAcks.clear();
            throttleState.awaitingAck = false;
        }

        sendIfPossible();
    }

    public void queueDescriptorWrite(@NonNull BluetoothGattDescriptor descriptor,
                                     @NonNull byte[] data) {
        CUBBNative.assertSerialAccess();

        if (data == null) throw new NullPointerException("data");

        enqueue(new DescriptorWrite(descriptor, data));
    }

    public void queueCharacteristicWrite(@NonNull BluetoothGattCharacteristic characteristic,
                                         @NonNull byte[] data,
                                         int transId,
                                         boolean isWriteNoResp) {
        CUBBNative.assertSerialAccess();

        if (data == null) throw new NullPointerException("data");

        // With isWriteNoResp, the write follows the ack strategy. Without it, the write always
        // asks for a response, whatever the strategy.
        enqueue(isWriteNoResp
                ? new UnackedCharacteristicWrite(characteristic, data, transId)
                : new AckedCharacteristicWrite(characteristic, data, transId));
    }

    public void queueNonIndexedWrite(@NonNull BluetoothGattCharacteristic characteristic,
                                     @NonNull byte[] data) {
        CUBBNative.assertSerialAccess();

        if (data == null) throw new NullPointerException("data");

        // Follows the ack strategy like an unacknowledged write, but it has no index, so it is
        // never reported.
        enqueue(new NonIndexedCharacteristicWrite(characteristic, data));
    }

    public void setListener(OadStatsListener oadStatsListener) {
        CUBBNative.assertSerialAccess();
        listener = oadStatsListener;
    }

    /**
     * count is the number of sends allowed per durationInMs window. A new ThrottleState is built,
     * so counters, awaitingAck and any indices not yet reported are dropped; the ack strategy is
     * kept.
     */
    public void setThrottle(int count, int durationInMs) {
        TimerThrottler timerThrottler = new TimerThrottler(count, durationInMs);
        this.throttleState = new ThrottleState(ackStrategy, timerThrottler);
    }

    abstract static class WriteAction {
        /**
         * Answers whether the stack started the operation, so that its completion will be reported.
         */
        public abstract boolean execute(BluetoothGatt gatt, ThrottleState state);
    }

    /**
     * Uses the descriptor write path. It counts toward SoftAck's run of writes, but never sets
     * awaitingAck or adds an index.
     */
    private static class DescriptorWrite extends WriteAction {
        public final BluetoothGattDescriptor descriptor;
        protected final byte[] value;

        private DescriptorWrite(
                BluetoothGattDescriptor descriptor,
                byte[] value) {
            this.descriptor = descriptor;
            this.value = value;
        }

        @Override
        public boolean execute(BluetoothGatt gatt, ThrottleState state) {
            CUBBNative.assertSerialAccess();
            this.descriptor.setValue(this.value);
            boolean started = gatt.writeDescriptor(this.descriptor);
            // Counted even when the stack refused the write.
            state.recordWrite();
            return started;
        }
    }

    /**
     * Follows the ack strategy; its index is reported if it is not negative.
     */
    private static class UnackedCharacteristicWrite
            extends IndexedCharacteristicWrite {
        private UnackedCharacteristicWrite(
                BluetoothGattCharacteristic characteristic,
                byte[] value,
                int index) {
            super(characteristic, value, index);
        }

        @Override
        protected boolean requiresAck() {
            return false;
        }
    }

    /**
     * Always sent with a response. It skips the strategy check and resets the SoftAck counter.
     */
    private static class AckedCharacteristicWrite
            extends IndexedCharacteristicWrite {
        private AckedCharacteristicWrite(
                BluetoothGattCharacteristic characteristic,
                byte[] value,
                int index) {
            super(characteristic, value, index);
        }

        @Override
        protected boolean requiresAck() {
            return true;
        }
    }

    private static class NonIndexedCharacteristicWrite
            extends CharacteristicWrite {
        private NonIndexedCharacteristicWrite(
                BluetoothGattCharacteristic characteristic,
                byte[] value) {
            super(characteristic, value);
        }

        @Override
        protected boolean requiresAck() {
            return false;
        }
    }

    /**
     * Bookkeeping shared by all write actions under one throttle: the indices waiting to be
     * reported, the writes since the last acknowledged one, and whether an acknowledged write was
     * sent since the last report.
     */
    static class ThrottleState {
        List<IndexedCharacteristicWrite> pendingAcks;
        int consecutiveWrites;
        boolean awaitingAck;
        private final AckMode ackStrategy;
        @Nullable
        private final TimerThrottler timer;

        ThrottleState(AckMode ackStrategy, @Nullable TimerThrottler timer) {
            this.pendingAcks = new ArrayList<>();
            this.consecutiveWrites = 0;
            this.awaitingAck = false;

            this.ackStrategy = ackStrategy;
            this.timer = timer;
        }

        public void recordWrite() {
            CUBBNative.assertSerialAccess();
            // Stops at the maximum instead of wrapping to a negative count.
            if (consecutiveWrites < Integer.MAX_VALUE) {
                consecutiveWrites += 1;
            }
        }

        /**
         * Called after recordWrite, so the count includes the current write.
         */
        public boolean shouldAck() {
            CUBBNative.assertSerialAccess();

            switch (ackStrategy) {
                case NoAck: return false;
                case HardAck: return true;
            }

            // SoftAck: request an acknowledged write after every few unacknowledged ones
            int ackEvery = 4;
            // Example: three unacknowledged writes bring the counter to 1, 2 and 3 and return
            // false. The fourth brings it to 4 and returns true, and execute then resets it to 0.
            // Descriptor writes count too.
            return this.consecutiveWrites >= ackEvery;
        }

        public void reset() {
            CUBBNative.assertSerialAccess();
            consecutiveWrites = 0;
        }
    }

    private abstract static class CharacteristicWrite extends WriteAction {
        public final BluetoothGattCharacteristic characteristic;
        protected final byte[] value;

        public CharacteristicWrite(
                BluetoothGattCharacteristic characteristic,
                byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }

        /**
         * Only writes that do not demand an ack are counted and checked against the strategy. A
         * write that demands one goes straight out as a write with response.
         */
        @Override
        public final boolean execute(BluetoothGatt gatt, ThrottleState state) {
            CUBBNative.assertSerialAccess();
            boolean shouldAck = requiresAck();
            if (!shouldAck) {
                state.recordWrite();
                shouldAck = state.shouldAck();
            }

            int writeType
                    = shouldAck
                    ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;

            characteristic.setValue(value);
            // writeCharacteristic takes the value and write type from the characteristic object
            // itself, so both are set right before the call.
            characteristic.setWriteType(writeType);

            // A false result is logged and returned, so the throttler waits for no completion; the
            // index is still queued for an ack.
            boolean success = gatt.writeCharacteristic(characteristic);

            CubbLog.debug("CUBB-ST: Written to characteristic: "
                    + Arrays.toString(value)
                    + " - result: " + success);

            // The OR keeps awaitingAck set across later unacknowledged writes until
            // onGattActionPerformed clears it.
            state.awaitingAck |= shouldAck;

            // Only an acknowledged write restarts the SoftAck count.
            if (shouldAck) {
                state.reset();
            }

            // Non-indexed writes and negative indices yield null and are never reported.
            IndexedCharacteristicWrite indexed = toIndexed();
            if (indexed != null) {
                state.pendingAcks.add(indexed);
            }
            return success;
        }

        protected abstract boolean requiresAck();

        protected IndexedCharacteristicWrite toIndexed() { return null; }
    }

    private abstract static class IndexedCharacteristicWrite
            extends CharacteristicWrite {

        public final int index;

        public IndexedCharacteristicWrite(
                BluetoothGattCharacteristic characteristic,
                byte[] value,
                int index) {
            super(characteristic, value);
            this.index = index;
        }

        @Override
        protected IndexedCharacteristicWrite toIndexed() {
            // A negative index opts the write out of reporting.
            return (this.index >= 0) ? this : null;
        }
    }

}
