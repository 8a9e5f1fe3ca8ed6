package com.cylara.mobiaudit.sync.records;

import c.b.e.l;
import c.b.e.o;

/**
 * Wraps one record. Field values are read on each call from the "fields" member, which is fetched
 * once here.
 */
public class SyncRecord {
    private final l element;
    private final o fields;

    public SyncRecord(l element) {
        this.element = element;
        this.fields = element.b().c("fields");
    }

    public String getUuid() {
        return element.b().d("uuid").d();
    }

    public String getField(String fieldName) {
        l field = fields.a(fieldName);
        // Null is returned both when the field is absent and when field.j() holds, so callers
        // cannot tell the two apart.
        if (field == null || field.j()) {
            return null;
        }

        return field.d();
    }

    public String getFieldId(String fieldName) {
        l field = fields.a(fieldName);
        if (field == null || field.j()) {
            return null;
        }

        // The id, name and uuid getters apply the same rule one level deeper: a missing value or
        // j() gives null.
        l id = field.b().a("id");
        if(id == null || id.j()) {
            return null;
        }

        return id.d();
    }

    public String getFieldName(String fieldName) {
        l field = fields.a(fieldName);
        if (field == null || field.j()) {
            return null;
        }

        l name = field.b().a("name");
        if(name == null || name.j()) {
            return null;
        }

        return name.d();
    }

    public String getFieldUuid(String fieldName) {
        l field = fields.a(fieldName);
        if (field == null || field.j()) {
            return null;
        }

        l uuid = field.b().a("uuid");
        if(uuid == null || uuid.j()) {
            return null;
        }

        return uuid.d();
    }
}
