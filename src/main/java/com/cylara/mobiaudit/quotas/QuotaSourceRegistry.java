/*
 * Keeps one QuotaDatabase per profile id in a singleton that is created lazily on first use.
 */
package com.cylara.mobiaudit.quotas;

import android.content.Context;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.model.InboxManager;

import java.util.HashMap;

public class QuotaSourceRegistry {
    private static QuotaSourceRegistry instance; 
    private QuotaSourceRegistry(){}
    
    public static QuotaSourceRegistry getInstance() {
        if (instance == null) instance = new QuotaSourceRegistry();
        return instance;
    }
    
    HashMap<String, QuotaDatabase> entries = new HashMap<>();
    /**
     * On a cache miss, this opens a QuotaDatabase with the application context and the profile's
     * password from InboxManager, then caches it. Later calls for the same id return that same
     * instance.
     */
    public QuotaDatabase getQuotaSource(String profileId) {
        QuotaDatabase result = entries.get(profileId);
        if (result == null) {
            InboxManager manager       = InboxManager.getInstance();
            String       password   = manager.getDbPassResources2(profileId);
            Context      appContext = BaseApplication.getAppContext();
            result = new QuotaDatabase(appContext, profileId, password);
            entries.put(profileId, result);
        }
        return result; 
        
    }

}
