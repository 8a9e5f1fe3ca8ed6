/*
 * Gson-mapped entry of suspended_targets: an instance id with its comp_state string, target id and
 * location id, which loc_id fills into mystLocationId.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class QuotaSuspendedInstance {

    @SerializedName("comp_state")
    public String state;

    @SerializedName("inst_id")
    public long instanceId;

    @SerializedName("loc_id")
    public long mystLocationId;

    @SerializedName("t_id")
    public long targetId;
}
