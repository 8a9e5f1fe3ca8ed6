package com.cylara.mobiaudit.sync.records;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Wraps one record. Field values are read on each call from the "fields" member, which is fetched
 * once here.
 */
public class SyncRecord {
    private final JsonElement element;
    private final JsonObject fields;

    public SyncRecord(JsonElement element) {
        this.element = element;
        this.fields = element.getAsJsonObject().getAsJsonObject("fields");
    }

    public String getId() {
        return element.getAsJsonObject().getAsJsonPrimitive("uuid").getAsString();
    }

    public String getString(String fieldName) {
        JsonElement field = fields.get(fieldName);
        // Null is returned both when the field is absent and when field.isJsonNull() holds, so callers
        // cannot tell the two apart.
        if (field == null || field.isJsonNull()) {
            return null;
        }

        return field.getAsString();
    }

    public String getReferenceCode(String fieldName) {
        JsonElement field = fields.get(fieldName);
        if (field == null || field.isJsonNull()) {
            return null;
        }

        // The id, name and uuid getters apply the same rule one level deeper: a missing value or
        // isJsonNull() gives null.
        JsonElement id = field.getAsJsonObject().get("id");
        if(id == null || id.isJsonNull()) {
            return null;
        }

        return id.getAsString();
    }

    public String getDisplayName(String fieldName) {
        JsonElement field = fields.get(fieldName);
        if (field == null || field.isJsonNull()) {
            return null;
        }

        JsonElement name = field.getAsJsonObject().get("name");
        if(name == null || name.isJsonNull()) {
            return null;
        }

        return name.getAsString();
    }

    public String getNaturalKey(String fieldName) {
        JsonElement field = fields.get(fieldName);
        if (field == null || field.isJsonNull()) {
            return null;
        }

        JsonElement uuid = field.getAsJsonObject().get("uuid");
        if(uuid == null || uuid.isJsonNull()) {
            return null;
        }

        return uuid.getAsString();
    }
}
