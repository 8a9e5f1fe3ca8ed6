/*
 * Gson-mapped entry of the comp_targets_def list; id and name carry no annotation, so Gson reads
 * JSON keys of the same names.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

public class CompTargetsDef {

    @SerializedName("client_id")
    public long clientId;

    public long id;

    @SerializedName("fam_id")
    public long familyId;

    public String name;
}
