package com.cylara.mobiaudit.sync.records;

import c.b.e.i;
import c.b.e.l;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncRecordList {
    private final l root;

    public SyncRecordList(l root) {
        this.root = root;
    }

    /**
     * Records sit under data.<what>. Each call walks the list again and keeps its order.
     */
    public List<SyncRecord> getRecords(String what) {
        i list = root.b().c("data").b(what);
        List<SyncRecord> recordList = new ArrayList<>();
        for(l record : list) {
            recordList.add(new SyncRecord(record));
        }

        return recordList;
    }

    public Map<String, SyncRecord> getRecordMap(String what) {
        i list = root.b().c("data").b(what);
        Map<String, SyncRecord> recordList = new HashMap<>();
        for(l record : list) {
            SyncRecord sync = new SyncRecord(record);
            // Records sharing a uuid collapse into one entry: the later record replaces the
            // earlier one.
            recordList.put(sync.getUuid(), sync);
        }

        return recordList;
    }
}
