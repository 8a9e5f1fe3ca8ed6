package com.cylara.mobiaudit.sync.records;

import com.google.gson.JsonParser;

public class SyncRecordParser {
    /**
     * Nothing is caught here; whatever JsonParser.parseString throws reaches the caller.
     */
    public static SyncRecordList parse(String response) {
        return new SyncRecordList(JsonParser.parseString(response));
    }
}
