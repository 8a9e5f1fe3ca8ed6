/*
 * Gson-mapped block under quota_structures that holds numeric structure ids, the quota
 * definitions, and the last_synced value as an unparsed string.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuotaStructures {

    @SerializedName("all_structures")
    public List<Long> allStructures;

    @SerializedName("definitions")
    public List<QuotaDefinition> quotaDefinitions;

    @SerializedName("last_synced")
    public String lastSynced;
}
