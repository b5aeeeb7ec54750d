/*
 * Queues characteristic writes for one connected device and releases them one at a time, oldest
 * first, each time onStatsAvailable is called. write either appends an entry or merges it into a
 * queued one with the same nonzero key, then calls onQueueReady so the owner can prompt sending. A
 * merge keeps the queued entry's place but takes the new data, flags and token, and reports the
 * replaced token through onWriteComplete. Flag bits on the queued and incoming writes can prevent
 * a merge. All callbacks run synchronously on the caller's thread, with no locking.
 */
package app.ble.devices;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.log.CubbLog;
import ble.gatt.OadStatsListener;

import dk.alnolin.cubb.unity.CUBBNative;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import oad.stats.OadTransferStats;

public class SendQueue implements OadStatsListener {

    /**
     * Mutable so a merge can overwrite an entry in place and keep its position in the queue.
     */
    private class QueuedWrite {
        private BluetoothGattCharacteristic characteristic;
        private byte[] value;
        private int flags;
        private int key;
        /**
         * The caller's identifier, passed back through onWriteComplete and to recordTiming.
         */
        private int token;

        public byte[] getValue() {
            return value;
        }

        public BluetoothGattCharacteristic getCharacteristic() {
            return characteristic;
        }

        public int getKey() {
            return key;
        }

        // flag bit 0: this write must not be merged with later writes
        public boolean isFlagged() {
            return (flags & 1) != 0;
        }

        private QueuedWrite(BluetoothGattCharacteristic characteristic, byte[] value, int key, int flags, int token) {
            this.characteristic = characteristic;
            this.value = value;
            this.key = key;
            this.flags = flags;
            this.token = token;
        }

        public void update(BluetoothGattCharacteristic characteristic, byte[] value, int key, int flags, int token) {
            this.characteristic = characteristic;
            this.value = value;
            this.key = key;
            this.flags = flags;
            this.token = token;
        }
    }

    public interface WriteCallback {
        void writeData(BluetoothGattCharacteristic characteristic, byte[] data);
        void onQueueReady();
        void onWriteComplete(BluetoothGattCharacteristic characteristic, int token);
    }

    /**
     * Oldest write at the front: addLast appends new ones and pollFirst releases them.
     */
    private final Deque<QueuedWrite> pending = new ArrayDeque<>();
    private final WriteCallback callback;
    public SendQueue(WriteCallback callback) {
        CUBBNative.assertSerialAccess();
        CubbLog.info("SendQueue ctor");
        this.callback = callback;
    }

    @Override
    @RequiresApi(api = 26)
    public void onStatsAvailable(OadTransferStats stats) {
        CUBBNative.assertSerialAccess();
        // Releases at most one write per call; on an empty queue nothing happens.
        QueuedWrite write = pending.pollFirst();
        if (null != write) {
            callback.writeData(write.getCharacteristic(), write.getValue());
            // Timing is recorded only while an OAD transfer has stats; a failure to record it is
            // logged and does not undo the write already handed over.
            try{
                if (null != stats) {
                    stats.recordTiming(1, 1, write.token);
                }
            } catch (Exception e) { CubbLog.warn("Error trying to call AddCustomTimingEntry."); }
        }
    }

    private void enqueueOrMerge(BluetoothGattCharacteristic characteristic, byte[] data, int key, int flags, int token) {

        // Example: pending holds X(key 7, token 1) and write(key 7, token 2, flags 0) arrives, so
        // X takes the new data and token 2, and onWriteComplete reports token 1.
        QueuedWrite match = findMergeable(key, flags);

        if (null != match) { // update an existing datapoint
            BluetoothGattCharacteristic oldChar = match.characteristic;
            int oldToken = match.token;
            match.update(characteristic, data, key, flags, token);
            callback.onWriteComplete(oldChar, oldToken); // write can be considered complete as it has been merged with later write
        } else {
            pending.addLast(new QueuedWrite(characteristic, data, key, flags, token));
        }
    }

    @Nullable
    private QueuedWrite findMergeable(int key, int flags) {
        if (key == 0) return null; // keys of 0 should never be merged

        QueuedWrite match = null;
        // Walks from the newest entry, so a merge targets the most recent write with the same key.
        Iterator<QueuedWrite> i = pending.descendingIterator();
        while(i.hasNext()) {
            QueuedWrite qw = i.next();
            if (qw.getKey() == key) {
                match = qw;
                break;
            }
        }

        if (match == null) return null;

        // Only the newest match is checked; an older, unflagged entry with the same key is never
        // merged into.
        if (match.isFlagged())
            return null;

        // flag bit 1: never merge; if the key is queued more than once, drop the newest match and
        // report it complete
        if ((flags & 2) != 0) {
            // Example: pending holds A(key 5) then B(key 5), and C(key 5, flags 2) arrives, so B
            // is removed and reported, and C is appended after A. If only A is queued, C is simply
            // appended.
            while (i.hasNext()) {
                QueuedWrite qw = i.next();
                if (qw.getKey() == key) {
                    // QueuedWrite does not override equals, so this removes this exact entry.
                    pending.removeLastOccurrence(match);
                    callback.onWriteComplete(match.characteristic, match.token);
                    return null;
                }
            }
            return null;
        }

        return match;
    }

    public void write(BluetoothGattCharacteristic characteristic, byte[] data, int key, int flags, int token) {
        CUBBNative.assertSerialAccess();
        enqueueOrMerge(characteristic, data, key, flags, token);
        // Called even when the write was merged, so the owner is prompted after every write.
        callback.onQueueReady();
    }

}
