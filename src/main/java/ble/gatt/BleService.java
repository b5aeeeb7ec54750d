/*
 * Parses a JSON description of GATT services into BleService objects keyed by service UUID; each
 * one holds its characteristic configs keyed by characteristic UUID. parseServices is the lenient
 * entry point: it logs bad input, skips it and never throws. fromJson throws on a missing key or a
 * malformed UUID, so parseServices can drop just that one service and keep the rest.
 */
package ble.gatt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.CubbLog;

public class BleService {
    private final UUID uuid;
    private final Map<UUID, CharacteristicConfig> characteristics = new HashMap<>();

    /**
     * An entry whose characteristic UUID was already seen replaces the earlier one.
     */
    public BleService(UUID uuid, CharacteristicConfig[] characteristics) {
        this.uuid = uuid;
        for (int i = 0; i < characteristics.length; i++) {
            CharacteristicConfig characteristic = characteristics[i];
            this.characteristics.put(characteristic.getUuid(), characteristic);
        }
    }

    public static BleService fromJson(JSONObject jsonObject) throws JSONException {
        UUID uuid = UUID.fromString(jsonObject.getString("Uuid"));
        JSONArray jsonCharacteristics = jsonObject.getJSONArray("Characteristics");
        List<CharacteristicConfig> characteristics = new ArrayList<>();
        for (int i = 0; i < jsonCharacteristics.length(); i++) {
            // An entry missing Uuid or NotifyValue comes back null and is skipped. A malformed
            // characteristic UUID string throws IllegalArgumentException, which fails the whole
            // service.
            CharacteristicConfig characteristic = CharacteristicConfig.fromJson(jsonCharacteristics.getJSONObject(i));
            if (characteristic != null) {
                characteristics.add(characteristic);
            }
        }
        return new BleService(uuid, characteristics.toArray(new CharacteristicConfig[characteristics.size()]));
    }

    /**
     * Expected shape: {"GattServices":[{"Uuid":..., "Characteristics":[{"Uuid":...,
     * "NotifyValue":true}]}]}; any failure along the way yields fewer services or an empty map,
     * never an exception.
     */
    public static Map<UUID, BleService> parseServices(String json) {
        // Starts empty, so if the text cannot be parsed the GattServices lookup fails next and the
        // result is an empty map.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            CubbLog.error("Received an empty array of BLE services");
        }

        JSONArray jsonServices = new JSONArray();
        try {
            jsonServices = jsonObject.getJSONArray("GattServices");
        } catch (JSONException e) {
            CubbLog.error("No BLE services found");
        }

        Map<UUID, BleService> services = new HashMap<>();
        for (int i = 0; i < jsonServices.length(); i++) {
            JSONObject jsonService = null;
            try {
                jsonService = jsonServices.getJSONObject(i);
            } catch (JSONException e) {
                CubbLog.error("Unable to get service as JSON Object on index " + i);
                continue;
            }
            BleService service = null;
            try {
                service = BleService.fromJson(jsonService);
            } catch (JSONException | IllegalArgumentException e) {
                CubbLog.error("Cannot parse some of the BLE services. Source: " + jsonService.toString());
            }
            if (service != null) {
                // A later service with the same UUID replaces the earlier one.
                services.put(service.getUuid(), service);
            }
        }

        return services;
    }

    public boolean hasCharacteristic(UUID characteristicUuid) {
        return this.characteristics.containsKey(characteristicUuid);
    }

    public UUID getUuid() {
        return this.uuid;
    }

    @Override
    public int hashCode() {
        // Hashes by service UUID alone, so services with the same UUID hash alike whatever their
        // characteristics.
        return this.uuid.hashCode();
    }
}
