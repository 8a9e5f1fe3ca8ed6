package com.cylara.mobiaudit.dao;

/**
 * Reply of the onboarding call ("onboarding", "versionError", "versionWarning", ...), kept in
 * InboxDetails.onboarding.
 */
public class OnboardingResponse {

	private String status;

	/**
	 * App version code at the sync that stored a version status.
	 */
	public int versionAtSync;

	public String getStatus() {
		return status;
	}
}
