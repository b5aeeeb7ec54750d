/*
 * Process-wide lookup of the services from the latest setServices call. It starts empty and stores
 * the given map itself, not a copy.
 */
package ble.gatt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ServiceRegistry {
    private static Map<UUID, BleService> services = new HashMap<>();

    public static boolean hasCharacteristic(UUID characteristicUuid) {
        // Linear scan over all services; true if any of them holds the characteristic.
        for (Map.Entry<UUID, BleService> entry : services.entrySet()) {
            if (entry.getValue().hasCharacteristic(characteristicUuid)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasService(UUID uuid) {
        return services.containsKey(uuid);
    }

    public static void setServices(Map<UUID, BleService> services) {
        ServiceRegistry.services = services;
    }
}
