/*
 * Gson-mapped quota family; orderIdx is a boxed Long, so it stays null when ord_idx is absent or
 * null in the JSON.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class QuotaFamilie {

    public long id;

    @SerializedName("client_id")
    public long clientId;

    public String name;

    @SerializedName("ord_idx")
    public Long orderIdx;
}
