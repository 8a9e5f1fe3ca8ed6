/*
 * Gson-mapped quota report with lists of targets, progress entries and cell structures. Only
 * typeId is renamed, so the other JSON keys match field names such as sp_id and ihl.
 */
package com.cylara.mobiaudit.quotas.remoteQuotas;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuotaReportResult {

    @SerializedName("type_id")
    public String typeId;

    public String sp_id;

    public String sp_name;

    public Boolean ihl;

    public List<QuotaReportTargets> targets;

    public List<QuotaReportProgress> progress;

    public List<CellStructure> structure;

    public String project;
}
