/*
 * Gson-mapped entry of the comp_targets list: three completion counts and a target value for one
 * target id at one location.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class CompletionTarget {

    @SerializedName("comp_me_proj")
    public long countCompletedByMeProject;

    @SerializedName("comp_me")
    public long countCompletedMe;

    @SerializedName("comp_o")
    public long countCompletedOveral;

    @SerializedName("loc_id")
    public long locationId;

    public long target;

    @SerializedName("t_id")
    public long targetId;
}
