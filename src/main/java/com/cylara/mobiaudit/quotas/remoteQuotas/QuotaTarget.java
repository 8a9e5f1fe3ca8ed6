/*
 * Gson-mapped entry of quota_targets that ties a cell, a family and a location to a count read
 * from the JSON key cnt.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class QuotaTarget {

    @SerializedName("cell_id")
    public long cellId;

    @SerializedName("cnt")
    public long count;

    @SerializedName("fam_id")
    public long familyId;

    @SerializedName("loc_id")
    public long locationId;
}
