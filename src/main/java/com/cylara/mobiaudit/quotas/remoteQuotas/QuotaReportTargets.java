package com.cylara.mobiaudit.quotas.remoteQuotas;

/**
 * One quota cell of the quota report: its target range and completes. Field names are the JSON
 * keys.
 */
public class QuotaReportTargets {

    public long cell_id;

    public long completedMobi;

    public long completed;

    public long t_min;

    public long t_max;
}
