/*
 * Holds inbox session and user details as public fields that callers read and write directly,
 * since there are no methods. Nearly all fields are strings: versionAtSync is an int that defaults
 * to 0, and onboarding nests an OnboardingResponse.
 */
package com.cylara.mobiaudit.dao;

public class InboxDetails {

	public String country;
	public String currentTime;
	public String dateReasonablyPastCriteria;
	public String email; 
	public String fName;
	public String lName;
	public String language;	
	public String lat;
	public String login;
	public String lon;
	public String quotasSupport;
	public String shouldCheckIfAfterStartDate;
	public String speedKeysVer;
	
	public String timeDiff;
	public String timeZone;
	public String verliteral;
	public int versionAtSync;
	public String versionCheckMessage;
	public String versionCheckResult;
	
	public OnboardingResponse onboarding;

}
