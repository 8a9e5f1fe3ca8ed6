/*
 * A write-only holder: its five strings are set one by one and have no getters, so they are read
 * back only as fields, for example when Gson turns the object into JSON using the field names as
 * keys.
 */
package com.cylara.mobiaudit.model.surveyNotClosedDetection;

/**
 * What SurveyNotClosedStore keeps (as JSON) about the survey that is open.
 */
public class OpenSurveyDetails {

    /**
     * Each field stays null until its setter runs, and Gson leaves null fields out of the JSON by
     * default.
     */
    private String clientName;
    private String familyName;
    private String locationId;
    private String surveyName;
    private String param;

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setSurveyName(String surveyName) {
        this.surveyName = surveyName;
    }
}
