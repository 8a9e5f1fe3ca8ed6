/*
 * Holds one inbox as parsed by Gson: surveys, protos, resources, blocks, inbox details and two
 * server flags. Most lookups build a fresh HashMap or HashSet from the lists on every call, keyed
 * by survey id, server id, proto id or resource guid. Changes to the lists therefore show up on
 * the next call, and callers may change the returned collections freely. removeSurvey also saves
 * the inbox through InboxManager and updates SurveyManager, so it needs a survey whose profile is
 * set.
 */
package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;

import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.SurveyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Inbox {
    /**
     * Gson maps these fields to the exact JSON keys in the annotations, which must match the
     * received or stored data character for character.
     */
    @SerializedName("GetInboxReponse")
    public InboxDetails inboxDetails = new InboxDetails();
    @SerializedName("suvey")
    public ArrayList<Survey> surveys = new ArrayList<>();
    public ArrayList<Proto> protos = new ArrayList<>();
    @SerializedName("resources")
    private ArrayList<Resource> resources = new ArrayList<>();
    public ArrayList<Block> blocks = new ArrayList<>();

    /**
     * Gson runs field initializers through the implicit no-argument constructor, so a fresh random
     * UUID string stays in place whenever the JSON has no dbPassResources entry.
     */
    @SerializedName("dbPassResources")
    private String dbPassResources = UUID.randomUUID().toString();
    @SerializedName("quotasSupport")
    private boolean quotasSupport;
    @SerializedName("shouldCheckIfAfterStartDate")
    private boolean shouldCheckIfAfterStartDate;

    public void addResource(Resource resource) {
        resources.add(resource);
    }

    public String getDbPassResources() {
        return dbPassResources;
    }

    public InboxDetails getInboxDetails() {
        return inboxDetails;
    }

    /**
     * A later proto with the same id replaces an earlier one. Unlike getProtoIds, null entries are
     * not skipped here, so the list must not contain null.
     */
    public HashMap<String, Proto> getProtoById() {
        HashMap<String, Proto> protos = new HashMap<>();
        if (this.protos == null) {
            return protos;
        }

        for (Proto proto : this.protos) {
            protos.put(proto.getProtoSurveyID(), proto);
        }

        return protos;
    }

    public Set<String> getProtoIds() {
        Set<String> protoIds = new HashSet<String>();
        if (protos == null) {
            return protoIds;
        }

        for (Proto proto : protos) {
            if (proto == null) continue;
            protoIds.add(proto.getProtoSurveyID());
        }

        return protoIds;
    }

    public ArrayList<Proto> getProtos() {
        return protos;
    }

    /**
     * Matches either the guid or the original filename, and the first match in list order wins; no
     * match returns null. Each resource needs a non-null guid, and also a non-null original
     * filename when its guid does not match.
     */
    public Resource getResource(String guid) {
        for (Resource resource : this.resources) {
            if (resource.getGuid().equals(guid) || resource.getOriginalFilename().equals(guid)) {
                return resource;
            }
        }
        return null;
    }

    public ArrayList<Resource> getResources() {
        return resources;
    }

    /**
     * Only the guids are kept, so duplicates collapse into one key.
     */
    public HashSet<String> getResourcesKeys() {
        HashSet<String> keys = new HashSet<>();
        for (Resource r : resources) {
            keys.add(r.getGuid());
        }
        return keys;
    }

    /**
     * Maps guid to resource. When two resources share a guid, the later one replaces the earlier.
     */
    public HashMap<String, Resource> getResourcesKeysWithDate() {
        HashMap<String, Resource> keys = new HashMap<>();
        for (Resource r : resources) {
            keys.put(r.getGuid(), r);
        }
        return keys;
    }

    public boolean getShouldCheckIfAfterStartDate() {
        return shouldCheckIfAfterStartDate;
    }

    /**
     * Builds the whole map on each call, so a lookup costs time in proportion to the number of
     * surveys. With duplicate ids, the last survey wins.
     */
    public Survey getSurveyById(String id) {
        HashMap<String, Survey> map = getSurveysById();
        return map.get(id);
    }

    public Set<String> getSurveyIds() {
        Set<String> surveyIds = new HashSet<String>();
        if (surveys == null) {
            return surveyIds;
        }

        for (Survey survey : surveys) {
            if (survey == null) continue;
            surveyIds.add(survey.getId());
        }

        return surveyIds;
    }

    public Set<String> getSurveyServerIds() {
        Set<String> surveyServerIds = new HashSet<String>();
        if (surveys == null) {
            return surveyServerIds;
        }

        for (Survey survey : surveys) {
            if (survey == null) continue;
            surveyServerIds.add(survey.getServerID());
        }

        return surveyServerIds;
    }

    public ArrayList<Survey> getSurveys() {
        return surveys;
    }

    public HashMap<String, Survey> getSurveysById() {
        HashMap<String, Survey> surveysMap = new HashMap<>();

        if (surveys == null) {
            return surveysMap;
        }

        for (Survey survey : surveys) {
            surveysMap.put(survey.getId(), survey);
        }

        return surveysMap;
    }

    public HashMap<String, Survey> getSurveysByServerSurveyId() {
        HashMap<String, Survey> surveysMap = new HashMap<>();

        if (surveys == null) {
            return surveysMap;
        }

        for (Survey survey : surveys) {
            surveysMap.put(survey.getServerID(), survey);
        }

        return surveysMap;
    }

    public boolean isQuotasSupport() {
        return quotasSupport;
    }

    public void removeResource(Resource resource) {
        this.resources.remove(resource);
    }

    /**
     * Removes the survey from the list before saving, so the saved inbox no longer holds it.
     * SurveyManager is then told to drop the survey and notify its listeners. survey.getProfile()
     * must be non-null.
     */
    public void removeSurvey(Survey survey) {
        this.surveys.remove(survey);
        InboxManager.getInstance().saveInbox(survey.getProfile().getId());
        SurveyManager.getInstance().removeSurvey(survey);
        SurveyManager.getInstance().notifyUpdated();
    }

    public void setDbPassResources(String dbPassResources) {
        this.dbPassResources = dbPassResources;
    }

    public void setInboxDetails(InboxDetails inboxDetails) {
        this.inboxDetails = inboxDetails;
    }

    public void setProtos(ArrayList<Proto> protos) {
        this.protos = protos;
    }

    /**
     * List order follows the HashMap's iteration order, not the order the entries were added.
     */
    public void setProtos(HashMap<String, Proto> protos) {
        this.protos = new ArrayList<>(protos.values());
    }

    public void setQuotasSupport(boolean quotasSupport) {
        this.quotasSupport = quotasSupport;
    }

    public void setShouldCheckIfAfterStartDate(boolean shouldCheckIfAfterStartDate) {
        this.shouldCheckIfAfterStartDate = shouldCheckIfAfterStartDate;
    }

    public void setSurveys(ArrayList<Survey> surveys) {
        this.surveys = surveys;
    }

    /**
     * As with setProtos, the keys are discarded and the list order follows the map's iteration
     * order.
     */
    public void setSurveys(HashMap<String, Survey> map) {
        this.surveys = new ArrayList<>(map.values());
    }
}
