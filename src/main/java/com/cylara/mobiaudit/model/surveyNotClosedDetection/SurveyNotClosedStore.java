/*
 * Persists at most one in-progress survey in a private SharedPreferences file. saveOpenSurvey
 * writes the profile id, the survey id and a Gson JSON snapshot of the survey's display fields
 * plus a parameter string. hasOpenSurvey and the getters read these back, and clearOpenSurvey
 * removes all three. Each save overwrites the previous record, so only the latest survey is
 * remembered.
 */
package com.cylara.mobiaudit.model.surveyNotClosedDetection;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.GsonBuilder;

import com.cylara.mobiaudit.dao.Survey;

public class SurveyNotClosedStore {

    Context context;

    public SurveyNotClosedStore(
            Context context) {

        this.context = context;
    }

    private static final String KEY_PROFILE_ID = "PROFILE_ID";
    private static final String KEY_SURVEY_ID = "SURVEY_ID";
    private static final String KEY_SURVEY_DETAILS = "SURVEY_DETAILS";

    /**
     * Name of the SharedPreferences file; changing it makes records saved under the old name
     * invisible.
     */
    private static final String STORAGE_VERSION_ID = "SurveyNotClosedDetection";

    private SharedPreferences getPreferences() {

        return context.getSharedPreferences(STORAGE_VERSION_ID, Context.MODE_PRIVATE);
    }

    public void saveOpenSurvey(
            String profileId,
            String surveyId,
            Survey survey,
            String parametersString) {

        OpenSurveyDetails details = new OpenSurveyDetails();
        details.setClientName(survey.getClientNameUnescaped());
        details.setFamilyName(survey.getFamilyNameUnescaped());
        details.setLocationId(survey.getLocid());
        details.setSurveyName(survey.getUnescapedName());
        details.setParam(parametersString);
        String details_json = new GsonBuilder().create().toJson(details);

        // commit() writes synchronously, so the record is already stored when this method returns.
        getPreferences().edit()
                .putString(KEY_PROFILE_ID, profileId)
                .putString(KEY_SURVEY_ID, surveyId)
                .putString(KEY_SURVEY_DETAILS, details_json)
                .commit();
    }

    public boolean hasOpenSurvey() {

        SharedPreferences preferences = getPreferences();
        String storedProfileId = preferences.getString(KEY_PROFILE_ID, null);
        String storedSurveyId = preferences.getString(KEY_SURVEY_ID, null);
        // True if either id is present, so a record that has only one of the ids still counts as
        // open.
        return storedProfileId != null || storedSurveyId != null;
    }

    public void clearOpenSurvey() {

        // Putting null is the same as removing the key, so the getters fall back to their null
        // defaults afterwards.
        getPreferences().edit()
                .putString(KEY_PROFILE_ID, null)
                .putString(KEY_SURVEY_ID, null)
                .putString(KEY_SURVEY_DETAILS, null)
                .commit();
    }

    public String getProfileId() {

        return getPreferences().getString(KEY_PROFILE_ID, null);
    }

    public OpenSurveyDetails getSurveyDetails() {

        String details_jsn = getPreferences().getString(KEY_SURVEY_DETAILS, null);
        // Null when nothing is saved; otherwise the JSON written by saveOpenSurvey is parsed back.
        if (details_jsn == null)
            return null;
        return new GsonBuilder().create().fromJson(details_jsn, OpenSurveyDetails.class);
    }

    public String getSurveyId() {

        return getPreferences().getString(KEY_SURVEY_ID, null);
    }
}
