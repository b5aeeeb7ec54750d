/*
 * Holds one characteristic's UUID, read from a JSON object with Uuid and NotifyValue keys.
 * fromJson logs and returns null when either key is missing or its value cannot be read as the
 * needed type.
 */
package ble.gatt;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.CubbLog;

public class CharacteristicConfig {
    private final UUID uuid;

    public CharacteristicConfig(UUID uuid, boolean notifyValue) {
        this.uuid = uuid;
    }

    public static CharacteristicConfig fromJson(JSONObject jsonObject) {
        UUID uuid;
        boolean notifyValue;
        try {
            // A malformed UUID string makes UUID.fromString throw IllegalArgumentException; it is
            // not caught here and reaches the caller.
            uuid = UUID.fromString(jsonObject.getString("Uuid"));
        } catch (JSONException e) {
            CubbLog.error("Unable to find UUID value for jsonObject: " + jsonObject.toString());
            return null;
        }
        try {
            notifyValue = jsonObject.getBoolean("NotifyValue");
        } catch (JSONException e) {
            CubbLog.error("Unable to find NotifyValue value for jsonObject: " + jsonObject.toString());
            return null;
        }

        return new CharacteristicConfig(uuid, notifyValue);
    }

    public UUID getUuid() {
        return this.uuid;
    }
}
