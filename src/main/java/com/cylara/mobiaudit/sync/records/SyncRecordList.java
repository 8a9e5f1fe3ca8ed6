/*
 * Wraps a parsed JSON response and turns the array named by the caller, found under the top-level
 * "data" object, into SyncRecord objects. The records come back either as a list in array order or
 * as a map keyed by each record's "uuid".
 */
package com.cylara.mobiaudit.sync.records;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncRecordList {
    private final JsonElement root;

    public SyncRecordList(JsonElement root) {
        this.root = root;
    }

    public List<SyncRecord> getList(String what) {
        JsonArray list = root.getAsJsonObject().getAsJsonObject("data").getAsJsonArray(what);
        List<SyncRecord> recordList = new ArrayList<>();
        for(JsonElement record : list) {
            recordList.add(new SyncRecord(record));
        }

        return recordList;
    }

    /**
     * Records sharing a uuid collapse into one entry, and the later one in the array replaces the
     * earlier.
     */
    public Map<String, SyncRecord> getMap(String what) {
        JsonArray list = root.getAsJsonObject().getAsJsonObject("data").getAsJsonArray(what);
        Map<String, SyncRecord> recordList = new HashMap<>();
        for(JsonElement record : list) {
            SyncRecord sync = new SyncRecord(record);
            recordList.put(sync.getId(), sync);
        }

        return recordList;
    }
}
