/*
 * Gson-mapped target bounds for one cell, family and location; targetMax is a boxed Long that may
 * be null, while targetMin becomes 0 when absent.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class QuotaTargetDefnition {

    @SerializedName("cell_id")
    public long cellId;

    @SerializedName("fam_id")
    public long familyId;

    @SerializedName("loc_id")
    public long locationId;

    @SerializedName("t_max")
    public Long targetMax;

    @SerializedName("t_min")
    public long targetMin;
}
