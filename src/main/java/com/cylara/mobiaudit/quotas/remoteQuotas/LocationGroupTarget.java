/*
 * Gson-mapped entry of location_groups_targets that holds a target count and a completes count,
 * keyed by idx and t_id.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class LocationGroupTarget {

    @SerializedName("comp")
    public long completes;

    @SerializedName("idx")
    public long idx;

    @SerializedName("target")
    public long target;

    @SerializedName("t_id")
    public long targetId;
}
