package com.cylara.mobiaudit.quotas.remoteQuotas;

/**
 * Completion progress of one survey family in the quota report. Field names are the JSON keys;
 * hlTarget and hlCompletes stay null (and out of the JSON) when unknown.
 */
public class QuotaReportProgress {

    public String family;

    public long target;

    public long comp_by_you;

    public long comp_by_you_proj;

    public long comp_sp;

    public long completedMobi;

    public long completedMobiSuspened;

    public Long hlTarget;

    public Long hlCompletes;
}
