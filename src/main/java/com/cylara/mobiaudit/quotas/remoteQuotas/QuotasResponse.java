/*
 * Root object Gson fills from the quotas payload: nine lists of this package's record types under
 * snake_case keys, and one nested QuotaStructures that carries the definitions and their cell
 * structures.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuotasResponse {

    /**
     * A list whose key is missing from the JSON stays null rather than empty, so callers must
     * check before iterating.
     */
    @SerializedName("comp_targets_def")
    public List<CompTargetsDef> compTargetsDefs;

    @SerializedName("comp_targets")
    public List<CompletionTarget> completionTargets;

    @SerializedName("location_groups")
    public List<LocationGroup> locationGroups;

    @SerializedName("location_groups_targets")
    public List<LocationGroupTarget> locationGroupsTargets;

    @SerializedName("objects_full_text")
    public List<ObjectsFullText> objectsFullText;

    @SerializedName("quota_families")
    public List<QuotaFamilie> quotaFamilies;

    /**
     * This is the only member that is not a list; QuotaDefinition and CellStructure records are
     * reached through it.
     */
    @SerializedName("quota_structures")
    public QuotaStructures quotaStructures;

    @SerializedName("quota_targets")
    public List<QuotaTarget> quotaTargets;

    @SerializedName("quota_targets_def")
    public List<QuotaTargetDefnition> quotaTargetsDef;

    @SerializedName("suspended_targets")
    public List<QuotaSuspendedInstance> suspendedTargets;
}
