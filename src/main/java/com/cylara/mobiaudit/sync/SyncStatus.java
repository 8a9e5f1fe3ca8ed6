/*
 * Mutable status update passed from a sync run to SyncManager, which also keeps one as the merge
 * of the latest values. Every field is optional: null means the field is not part of this update,
 * and SyncManager copies only non-null fields. Setters return this so updates chain, e.g. new
 * SyncStatus().setLine1(a).setLine2(b).
 */
package com.cylara.mobiaudit.sync;

import com.cylara.mobiaudit.dao.Survey;

public class SyncStatus {
	String line1;
	String line2;
	/**
	 * Boxed Longs so absence (null) differs from zero; SyncManager uses the counts only when both
	 * are set.
	 */
	Long currentProgress;
	Long totalProgress;
	Survey localSurvey;
	/**
	 * A non-null remote survey turns the update into a conflict prompt together with localSurvey,
	 * and its text and progress are then not broadcast.
	 */
	Survey remoteSurvey;
	String profiles;

	public SyncStatus() {
	}

	public SyncStatus(String profiles) {
		this.profiles = profiles;
	}

	public SyncStatus setRemoteSurvey(Survey remoteSurvey) {
		this.remoteSurvey = remoteSurvey;
		return this;
	}

	public SyncStatus setCurrentProgress(Long currentProgress) {
		this.currentProgress = currentProgress;
		return this;
	}

	public SyncStatus setLine1(String line1) {
		this.line1 = line1;
		return this;
	}

	public Long getCurrentProgress() {
		return currentProgress;
	}

	public SyncStatus setLocalSurvey(Survey localSurvey) {
		this.localSurvey = localSurvey;
		return this;
	}

	public SyncStatus setTotalProgress(Long totalProgress) {
		this.totalProgress = totalProgress;
		return this;
	}

	public SyncStatus setLine2(String line2) {
		this.line2 = line2;
		return this;
	}

	public String getLine1() {
		return line1;
	}

	public String getLine2() {
		return line2;
	}

	public SyncStatus setProfiles(String profiles) {
		this.profiles = profiles;
		return this;
	}

	public String getProfiles() {
		return profiles;
	}

	public Survey getRemoteSurvey() {
		return remoteSurvey;
	}

	public Survey getLocalSurvey() {
		return localSurvey;
	}

	public Long getTotalProgress() {
		return totalProgress;
	}
}
