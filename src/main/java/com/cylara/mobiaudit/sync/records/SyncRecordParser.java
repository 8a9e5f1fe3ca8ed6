package com.cylara.mobiaudit.sync.records;

import c.b.e.q;

public class SyncRecordParser {
    /**
     * Nothing is caught here; whatever q.b throws reaches the caller.
     */
    public static SyncRecordList parse(String response) {
        return new SyncRecordList(q.b(response));
    }
}
