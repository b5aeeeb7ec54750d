/*
 * Makes a separate BluetoothGattCharacteristic object copied from an existing one. If the runtime
 * object implements Parcelable, it is written into a Parcel and read back. Otherwise a new
 * instance is built from the UUID, properties and permissions, and its instance id and service are
 * set through non-public methods found by reflection. Either path then reattaches the original's
 * service if the copy has none.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import app.log.CubbLog;

import java.lang.reflect.Method;

public class GattCharacteristicCloner {
    @NonNull
    public static BluetoothGattCharacteristic cloneCharacteristic(BluetoothGattCharacteristic characteristic) {
        CubbLog.debug("addCharacteristic: Creating clone of characteristic " + characteristic.getUuid());
        
        BluetoothGattCharacteristic clone;
        
        if (characteristic instanceof Parcelable) {
            // method A: round-trip through a Parcel
            CubbLog.debug("BTDeviceWrapper: cloning characteristic using method A.");
            
            try {
                Parcel parcel = Parcel.obtain();
                try {
                    // writeValue stores a type tag ahead of the object so readValue can pick the
                    // matching creator. Rewinding to position 0 is needed or the read would start
                    // past the written data.
                    parcel.writeValue(characteristic);
                    parcel.setDataPosition(0);
                    clone = (BluetoothGattCharacteristic) parcel.readValue(BluetoothGattCharacteristic.class.getClassLoader());
                } finally {
                    // Recycling in finally returns the parcel to the pool even when the read or
                    // the cast throws.
                    parcel.recycle();
                }
            } catch (Throwable throwable) {
                CubbLog.error("cloneGattCharacteristicForWriting: could not clone characteristic: " + throwable);
                // A failure in method A ends the call with a RuntimeException wrapping the cause,
                // never a partial copy.
                throw new RuntimeException("Could not clone characteristic", throwable);
            }
        } else {
            // method B: construct a new instance and copy hidden fields via reflection
            CubbLog.debug("BTDeviceWrapper: cloning characteristic using method B.");
            
            // The constructor takes only UUID, properties and permissions, so nothing else of the
            // original is set at this step.
            clone = new BluetoothGattCharacteristic(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());

            try {
                Method method = BluetoothGattCharacteristic.class.getDeclaredMethod("setInstanceId", int.class);
                method.setAccessible(true);
                method.invoke(clone, characteristic.getInstanceId());
            } catch (Throwable throwable) {
                // Reflection failures are only logged, so the copy keeps its default instance id
                // and is still returned.
                CubbLog.warn("cloneGattCharacteristicForWriting: Could not find or invoke setInstanceId(): " + throwable);
            }

            try {
                Method method = BluetoothGattCharacteristic.class.getDeclaredMethod("setService", BluetoothGattService.class);
                method.setAccessible(true);
                method.invoke(clone, characteristic.getService());
            } catch (Throwable throwable) {
                CubbLog.warn("cloneGattCharacteristicForWriting: Could not find or invoke setService(): " + throwable);
            }
        }
        
        // Reattach the original's service if the clone ended up without one
        if (clone.getService() == null) {
            // After method B this repeats the same setService call that left the service null. A
            // second failure is again only logged, so the result may still lack a service.
            CubbLog.debug("cloneGattCharacteristicForWriting: Fixing up clone's service...");
            
            try {
                Method method = BluetoothGattCharacteristic.class.getDeclaredMethod("setService", BluetoothGattService.class);
                method.setAccessible(true);
                method.invoke(clone, characteristic.getService());
            } catch (Throwable throwable) {
                CubbLog.warn("addCharacteristic: Could not find or invoke setService(): " + throwable);
            }
        }
        
        CubbLog.debug("cloneGattCharacteristicForWriting: Original properties: service=" + characteristic.getService() + " instanceId: " + characteristic.getInstanceId());
        // distinct compares references, showing whether a new object rather than the original is
        // returned.
        CubbLog.debug("cloneGattCharacteristicForWriting: Clone properties: service=" + clone.getService() + " instanceId: " + clone.getInstanceId() + " distinct: " + (clone != characteristic));
        
        return clone;
    }
}
