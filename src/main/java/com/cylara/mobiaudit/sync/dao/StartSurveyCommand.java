package com.cylara.mobiaudit.sync.dao;

/**
 * A survey start that waits until the inbox is loaded or a sync has run: which survey of which
 * profile, its parameter, and whether a sync has to run first.
 */
public class StartSurveyCommand {

  private final String profileId;
  private final String surveyId;
  private final String param;
  private final boolean runSync;

  public StartSurveyCommand(String profileId, String surveyId, String param, boolean runSync) {
    this.profileId = profileId;
    this.surveyId = surveyId;
    this.param = param;
    this.runSync = runSync;
  }

  public String getParam() {
    return param;
  }

  public String getProfileId() {
    return profileId;
  }

  public String getSurveyId() {
    return surveyId;
  }

  public boolean isRunSync() {
    return runSync;
  }
}
