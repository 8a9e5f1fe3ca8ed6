/*
 * Holds one survey record that Gson maps to and from JSON, keeps on the device and refreshes from
 * a server copy through UpdateWithRemoteOnSync. Accessors marked @JavascriptInterface can be
 * called from JavaScript in an Android WebView, so the page reads and writes most of the record's
 * fields. Several getters derive display values (decoded text, parsed dates, inbox date strings, a
 * map point) and cache them in transient fields, which the sync method clears. Two stopwatches add
 * up active and total time from SystemClock.elapsedRealtime between paired start and stop calls.
 * The transient profile must be set before getKey or deleteSurveyFiles, because both read its id.
 */
package com.cylara.mobiaudit.dao;

import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.files.DateFormats;
import com.cylara.mobiaudit.files.PathValidator;
import com.cylara.mobiaudit.files.StringUtils;
import com.cylara.mobiaudit.model.StorageFiles;

import org.apache.commons.lang3.StringEscapeUtils;

import org.apache.commons.lang3.time.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Survey {
    public boolean shouldSubmitOnCompleted = false;
    @SerializedName("loadPredefinedOnly")
    private boolean loadPredefinedOnly = false;
    public String id;
    public String serverID;
    public String location;
    @SerializedName("Address")
    public String address;
    @SerializedName("Address2")
    public String address2;
    @SerializedName("LocationName")
    public String locationName;
    public String state;
    public String zip;
    public String city;
    public String country;
    public String name;
    public String work;
    @SerializedName("protoid")
    public String protoId;
    public String versionid;
    public String parsedXML;
    public Date timestamp;
    public String dueUtc;
    public String dueLocal;
    public String dueInMinutes;
    @SerializedName("IsNotDecline")
    public String isNotDecline;
    public String isReturnedToShopper;
    public String startUtc;
    public String startLocal;
    @SerializedName("PlannedDate")
    public String plannedDate;
    @SerializedName("PayRate")
    public String payRate;
    @SerializedName("PayReimbursement")
    public String payReimbursement;
    @SerializedName("PayCurrency")
    public String payCurrency;
    public String spellerr;
    @SerializedName("SKIPPED")
    public String skipped;
    @SerializedName("HEAD_TIME")
    public String headTime;
    @SerializedName("HEAD_TIMEOUT")
    public String headTimeOut;
    public String lastSaved;
    public String stat;
    public String icon;
    public String progress;
    public String filtered;
    public boolean grayed;
    @SerializedName("HEAD_DATE")
    public String headDate;
    public String locid;
    public String declineReason;
    public boolean drop;
    public boolean saved;
    public boolean sync;
    @SerializedName("imagecount")
    public int imageCount;
    public boolean temp;
    public boolean practice;
    public boolean decline = false;
    public boolean allowAttachments = false;
    public boolean hasAttachments = false;
    @SerializedName("IsTemplate")
    public String isTemplateField;
    @SerializedName("InboxVisibility")
    public String inboxVisibility;
    /**
     * Cache for getUnescapedCity. Unlike the other caches it is not transient, so Gson stores it
     * with the record and it keeps its value after reloading until a sync clears it.
     */
    private String unescapedCity;
    public Long activeTime;
    public Long totalTime;
    /**
     * Not serialized, so it is null after deserialization until setProfile is called; getKey and
     * deleteSurveyFiles dereference it and throw NullPointerException while it is null.
     */
    private transient Profile profile;
    private int suspendCount;
    private String localShopperNote;

    @SerializedName("MystClientID")
    public String clientID;
    @SerializedName("MystClientName")
    public String clientName;
    @SerializedName("MystLocationID")
    private String mystLocationID;
    @SerializedName("LocationLogo")
    private String locationLogo;
    @SerializedName("LocationLogoLocalURL")
    private String locationLogoLocalURL; // set after receiving locationLogo
    @SerializedName("MystClientContactEmail")
    public String clientContactEmail;
    @SerializedName("MystClientContactPhone")
    public String clientContactPhone;

    @SerializedName("CampaignID")
    public String campaignID;
    @SerializedName("CampaignName")
    public String campaignName;
    @SerializedName("PackageID")
    public String packageID;
    @SerializedName("CertIDsCSV")
    private String certIDsCSV;
    @SerializedName("CertificationRequired")
    public String certificationRequired;
    @SerializedName("AcceptanceRequired")
    public String acceptanceRequired;
    @SerializedName("WorkflowStepID")
    private Integer workflowStepID;
    @SerializedName("EvaluationTypeID")
    private Integer evaluationTypeID;
    @SerializedName("AllowSendIncomplete")
    public String allowSendIncomplete;
    @SerializedName("NumberOfRequiredAttachments")
    public String numberOfRequiredAttachments;
    @SerializedName("customProps")
    private List<CustomProperty> customProperties;
    @SerializedName("customPropsMapping")
    private List<CustomPropertyMapping> customPropertyMapping;
    @SerializedName("instanceCustomProps")
    private List<InstanceCustomProperty> instanceCustomProperties;
    @SerializedName("AllowPracticeMode")
    public String allowPracticeMode;
    @SerializedName("familyID")
    private String familyId;
    @SerializedName("familyName")
    private String familyName;
    @SerializedName("GenerationVersion")
    private String generationVersion;
    @SerializedName("IsClosed")
    private String closed;

    private String templeteSurveyId;

    public boolean submitting = false;
    /**
     * Lazily filled caches for the decoded and parsed getters. A null field means "not computed
     * yet", so a getter whose result is itself null repeats the work on every call.
     */
    private transient String unescapedName = null;
    private transient String unescapedLocation = null;
    private transient String unescapedLocationLogo = null;
    private transient LatLng latlng;
    private transient String dueDateInbox;
    private transient String startDateInbox;
    private transient Date dueDate;
    private transient Date startDateDate;
    private transient String plannedDateInbox;
    private transient Date plannedDateDate;


    /**
     * Each set holds one Date per recorded event. Two events added within the same millisecond
     * produce equal Dates, and the set keeps only one of them.
     */
    private HashSet<Date> screenOuts = new HashSet<>();
    private HashSet<Date> discards = new HashSet<>();
    private transient boolean moreVisible;
    /**
     * Null while the stopwatch is stopped; while it runs, holds the elapsedRealtime reading in
     * milliseconds taken when it started.
     */
    public transient Long activeTimeStart;
    public transient Long totalTimeStart;
    private Integer warnings;
    @SerializedName("Geography")
    String geography;
    @SerializedName("Accuracy")
    String accuracy;

    /**
     * Copies server-owned fields from remoteSurvey onto this local record. Fields it does not
     * touch, such as id, serverID, parsedXML, progress, stat, the time totals, the saved and sync
     * flags and the screen-out and discard sets, keep their local values. The caches must be reset
     * first; otherwise getters such as getUnescapedName or getDueForInbox would keep returning
     * values derived from the old name and dates.
     */
    public void UpdateWithRemoteOnSync(Survey remoteSurvey) {
        // clear cached derived values before taking over the server's data
        unescapedName = null;
        unescapedLocation = null;
        unescapedCity = null;
        startDateDate = null;
        latlng = null;
        dueDateInbox = null;
        dueDate = null;
        startDateInbox = null;
        plannedDateInbox = null;
        plannedDateDate = null;

        name = remoteSurvey.name;
        location = remoteSurvey.location;
        address = remoteSurvey.address;
        address2 = remoteSurvey.address2;
        locationName = remoteSurvey.locationName;
        state = remoteSurvey.state;
        zip = remoteSurvey.zip;
        city = remoteSurvey.city;
        country = remoteSurvey.country;
        dueLocal = remoteSurvey.dueLocal;
        dueUtc = remoteSurvey.dueUtc;
        isNotDecline = remoteSurvey.isNotDecline;
        certificationRequired = remoteSurvey.certificationRequired;
        acceptanceRequired = remoteSurvey.acceptanceRequired;
        isReturnedToShopper = remoteSurvey.isReturnedToShopper;
        startUtc = remoteSurvey.startUtc;
        plannedDate = remoteSurvey.plannedDate;
        allowPracticeMode = remoteSurvey.allowPracticeMode;
        isTemplateField = remoteSurvey.isTemplateField;
        customProperties = remoteSurvey.customProperties;
        customPropertyMapping = remoteSurvey.customPropertyMapping;
        instanceCustomProperties = remoteSurvey.instanceCustomProperties;
        workflowStepID = remoteSurvey.workflowStepID;
        evaluationTypeID = remoteSurvey.evaluationTypeID;
        allowSendIncomplete = remoteSurvey.allowSendIncomplete;
        geography = remoteSurvey.geography;
        accuracy = remoteSurvey.accuracy;
        closed = remoteSurvey.closed;
        clientName = remoteSurvey.clientName;
        certIDsCSV = remoteSurvey.certIDsCSV;
        inboxVisibility = remoteSurvey.inboxVisibility;
        setFamilyID(remoteSurvey.getFamilyID());
        setFamilyName(remoteSurvey.getFamilyName());
        setCampaignID(remoteSurvey.getCampaignID());
        setCampaignName(remoteSurvey.getCampaignName());
        setMystLocationID(remoteSurvey.getMystLocationID());
        setPayRate(remoteSurvey.getPayRate());
        setPayReimbursement(remoteSurvey.getPayReimbursement());
        setPayCurrency(remoteSurvey.getPayCurrency());

        // When the local copy is saved, its own image count is kept and the server's figure is
        // ignored; an unsaved record takes the server's count.
        if(!saved) {
            imageCount = remoteSurvey.imageCount;
        }
    }

    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * A record that has never been timed has a null activeTime, which this getter reports as 0 so
     * that callers always receive a number.
     */
    @JavascriptInterface
    public Long getActiveTime() {
        if(activeTime == null) {
            return 0L;
        }
        return activeTime;
    }

    @JavascriptInterface
    public void setActiveTime(Long activeTime) {
        this.activeTime = activeTime;
    }

    /**
     * Percent-decodes the stored text on every call; no cache is kept for addresses.
     */
    public String getAddress() {
        return StringUtils.percentDecode(address);
    }

    public String getAddress2() {
        return StringUtils.percentDecode(address2);
    }

    @JavascriptInterface
    public String getAllowSendIncomplete() {
        return allowSendIncomplete;
    }

    @JavascriptInterface
    public void setAllowSendIncomplete(String allowSendIncomplete) {
        this.allowSendIncomplete = allowSendIncomplete;
    }

    @JavascriptInterface
    public String getCampaignID() {
        return campaignID;
    }

    public void setCampaignID(String campaignID) {
        this.campaignID = campaignID;
    }

    @JavascriptInterface
    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public String getCertIDsCSV() {
        return certIDsCSV;
    }

    public void setCertIDsCSV(String certIDsCSV) {
        this.certIDsCSV = certIDsCSV;
    }

    /**
     * Unescapes HTML entities, for example "St. John&#39;s" becomes "St. John's", and turns a null
     * city into an empty string so the page never receives null.
     */
    @JavascriptInterface
    public String getCity() {
        String city = StringEscapeUtils.unescapeHtml4(this.city);
        return city == null ? "" : city;
    }

    @JavascriptInterface
    public void setCity(String city) {
        this.city = city;
    }

    public String getClientContactEmail() {
        return clientContactEmail;
    }

    public void setClientContactEmail(String clientContactEmail) {
        this.clientContactEmail = clientContactEmail;
    }

    public String getClientContactPhone() {
        return clientContactPhone;
    }

    public void setClientContactPhone(String clientContactPhone) {
        this.clientContactPhone = clientContactPhone;
    }

    @JavascriptInterface
    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    @JavascriptInterface
    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * Percent-decodes the raw client name on each call; getClientName still returns the encoded
     * form.
     */
    @JavascriptInterface
    public String getClientNameUnescaped() {
        return StringUtils.percentDecode(this.getClientName());
    }

    public String getClosed() {
        return closed;
    }

    public void setClosed(String closed) {
        this.closed = closed;
    }

    /**
     * Unlike getCity, getState and getZip, this passes null straight through, because
     * unescapeHtml4 returns null for null input.
     */
    @JavascriptInterface
    public String getCountry() {
        return StringEscapeUtils.unescapeHtml4(country);
    }

    @JavascriptInterface
    public void setCountry(String country) {
        this.country = country;
    }

    public List<CustomProperty> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(List<CustomProperty> customProperties) {
        this.customProperties = customProperties;
    }

    /**
     * Serializes instanceCustomProperties, not the customProperties list, into a JSON array for
     * the page. A null list becomes the text "null".
     */
    @JavascriptInterface
    public String getCustomPropertiesJSON() {
        Gson gson = new Gson();
        return gson.toJson(instanceCustomProperties);
    }

    /**
     * Builds one HTML line per custom property in the form "name: value", with names and values
     * percent-decoded and lines joined by " <br/>". Returns null when the list is null or empty.
     */
    public String getCustomPropertiesString() {
        List<CustomProperty> customProperties = getCustomProperties();
        StringBuilder builder;

        if(customProperties == null) {
            return null;
        }

        builder = new StringBuilder();
        for(CustomProperty property : getCustomProperties()) {
            builder.append(StringUtils.percentDecode(property.getName()) + ": ");
            // A null, empty or whitespace-only value is shown as "-", so an unset property still
            // gets a visible line.
            builder.append( ((property.getValue() != null) && !(property.getValue().trim().equals(""))) ? StringUtils.percentDecode(property.getValue()) : "-");
            builder.append(" <br/>");
        }

        // Cuts the last five characters of the built text; an empty builder, which comes from an
        // empty list, gives null instead.
        return (builder.length() > 0) ? builder.substring(0, builder.length() - 5) : null;
    }

    public List<CustomPropertyMapping> getCustomPropertyMapping() {
        return customPropertyMapping;
    }

    public void setCustomPropertyMapping(List<CustomPropertyMapping> customPropertyMapping) {
        this.customPropertyMapping = customPropertyMapping;
    }

    /**
     * Returns a new list built from the set, so callers can change it without touching the stored
     * dates; the order is whatever the HashSet yields.
     */
    public ArrayList<Date> getDiscards() {
        return new ArrayList<>(discards);
    }

    /**
     * Formats the parsed due date once and caches it. Unlike the start and planned versions, this
     * method does not replace an empty result with "-".
     */
    @JavascriptInterface
    public String getDueForInbox() {
        if(dueDateInbox == null){
            dueDateInbox = DateFormats.formatDate(getDueUtcDate());
        }
        return dueDateInbox;
    }

    @JavascriptInterface
    public String getDueInMinutes() {
        return dueInMinutes;
    }

    @JavascriptInterface
    public void setDueInMinutes(String dueInMinutes) {
        this.dueInMinutes = dueInMinutes;
    }

    @JavascriptInterface
    public String getDueLocal() {
        return dueLocal;
    }

    @JavascriptInterface
    public void setDueLocal(String dueLocal) {
        this.dueLocal = dueLocal;
    }

    @JavascriptInterface
    public String getDueUtc() {
        return dueUtc;
    }

    @JavascriptInterface
    public void setDueUtc(String dueUtc) {
        this.dueUtc = dueUtc;
    }

    /**
     * Parses dueUtc as an ISO timestamp on first use and caches the Date. A null parse result is
     * not cached and is tried again on the next call.
     */
    public Date getDueUtcDate() {
        if(dueDate == null){
            dueDate = DateFormats.parseIso(getDueUtc());
        }
        return dueDate;
    }

    /**
     * Decodes the location with decodePayload and then turns the literal pair "<>" into
     * "&lt;&gt;". The result is cached until a sync clears it.
     */
    @JavascriptInterface
    public String getEscapedLocation() {
        if(unescapedLocation == null) {
            unescapedLocation = StringUtils.decodePayload(getLocation()).replace("<>", "&lt;&gt;");
        }
        return unescapedLocation;
    }

    /**
     * Shares the unescapedName cache with getUnescapedName, so both return the same decoded name,
     * whichever runs first.
     */
    @JavascriptInterface
    public String getEscapedName() {
        if(unescapedName == null) {
            unescapedName = StringUtils.decodePayload(getName());
        }
        return unescapedName;
    }

    public Integer getEvaluationTypeID() {
        return evaluationTypeID;
    }

    /**
     * Gives the page the ID as text, for example 7 becomes "7"; a missing ID stays null rather
     * than becoming "null".
     */
    @JavascriptInterface
    public String getEvaluationTypeIDString() {
        if(evaluationTypeID == null) {
            return null;
        }
        return Integer.toString(evaluationTypeID);
    }

    public void setEvaluationTypeID(Integer evaluationTypeID) {
        this.evaluationTypeID = evaluationTypeID;
    }

    @JavascriptInterface
    public String getFamilyID() {
        return familyId;
    }

    public void setFamilyID(String familyID) {
        this.familyId = familyID;
    }

    @JavascriptInterface
    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    /**
     * Percent-decodes twice, so text encoded two times comes out plain: "%2541" becomes "%41"
     * after the first pass and "A" after the second.
     */
    @JavascriptInterface
    public String getFamilyNameUnescaped() {
        return StringUtils.percentDecode(StringUtils.percentDecode(this.getFamilyName()));
    }

    @JavascriptInterface
    public String getFiltered() {
        return filtered;
    }

    @JavascriptInterface
    public void setFiltered(String filtered) {
        this.filtered = filtered;
    }

    /**
     * A missing generation version is reported as an empty string, so callers can compare or
     * concatenate without a null check.
     */
    public String getGenerationVersion() {
        return generationVersion == null ? "" : generationVersion;
    }

    public void setGenerationVersion(String generationVersion) {
        this.generationVersion = generationVersion;
    }

    @JavascriptInterface
    public String getGeography() {
        return geography;
    }

    @JavascriptInterface
    public void setGeography(String geography) {
        this.geography = geography;
    }

    @JavascriptInterface
    public boolean getGrayed() {
        return grayed;
    }

    @JavascriptInterface
    public void setGrayed(boolean grayed) {
        this.grayed = grayed;
    }

    @JavascriptInterface
    public String getHeadDate() {
        return headDate;
    }

    @JavascriptInterface
    public void setHeadDate(String headDate) {
        this.headDate = headDate;
    }

    @JavascriptInterface
    public String getHeadTime() {
        return headTime;
    }

    @JavascriptInterface
    public void setHeadTime(String headTime) {
        this.headTime = headTime;
    }

    @JavascriptInterface
    public String getHeadTimeOut() {
        return headTimeOut;
    }

    @JavascriptInterface
    public void setHeadTimeOut(String headTimeOut) {
        this.headTimeOut = headTimeOut;
    }

    @JavascriptInterface
    public String getIcon() {
        return icon;
    }

    @JavascriptInterface
    public void setIcon(String icon) {
        this.icon = icon;
    }

    @JavascriptInterface
    public String getId() {
        return id;
    }

    @JavascriptInterface
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Builds the label shown in the inbox. For example, with id "T12", serverID "884" and practice
     * on, wasTemp is true and the result is "884 - PRACTICE - T12"; with no serverID and practice
     * off it is just "T12".
     */
    public String getIdForInbox() {
        return (wasTemp() ? this.getServerID() + " - " : "") +
               (this.isPractice() ? "PRACTICE - " : "") +
                this.getId();
    }

    /**
     * Joins both IDs for log lines, for example id "T12" and serverID "884" give "T12 884"; with
     * no serverID only the id is logged.
     */
    public String getIdForLogs() {
        if(serverID == null) {
            return getId();
        }
        return getId() + " " + serverID;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public String getInboxVisibility() {
        return inboxVisibility;
    }

    public void setInboxVisibility(String inboxVisibility) {
        this.inboxVisibility = inboxVisibility;
    }

    public List<InstanceCustomProperty> getInstanceCustomProperties() {
        return instanceCustomProperties;
    }

    public void setInstanceCustomProperties(List<InstanceCustomProperty> instanceCustomProperties) {
        this.instanceCustomProperties = instanceCustomProperties;
    }

    /**
     * Only the exact text "1" counts as true; null, "0" and any other value give false.
     */
    @JavascriptInterface
    public boolean getIsNotDecline() {
        return "1".equals(isNotDecline);
    }

    @JavascriptInterface
    public String getIsReturnedToShopper() {
        return isReturnedToShopper;
    }

    @JavascriptInterface
    public void setIsReturnedToShopper(String isReturnedToShopper) {
        this.isReturnedToShopper = isReturnedToShopper;
    }

    /**
     * Concatenates the profile id and the survey id with no separator, so the same survey id under
     * different profiles yields different keys. It requires the profile to be set.
     */
    public String getKey() {
        return getProfile().getId() + getId();
    }

    @JavascriptInterface
    public String getLastSaved() {
        return lastSaved;
    }

    @JavascriptInterface
    public void setLastSaved(String lastSaved) {
        this.lastSaved = lastSaved;
    }

    /**
     * Parses a point such as "POINT (-73.98 40.75)" into LatLng(40.75, -73.98) and caches the
     * successful result.
     */
    @JavascriptInterface
    public LatLng getLatLng() {
        if(latlng!= null){
            return latlng;
        }
        String start = "POINT \\(";
        // Matches a signed number with digits on both sides of one character, for example "-73.98"
        // or "+40.75"; a value with no fractional digits, such as "40", does not match.
        String number = "([-+]?[0-9]+.[0-9]+)";
        String separator = " ";
        String end = "\\)";

        Pattern geoPattern = Pattern.compile(start + number + separator + number + end);
        // A null geography returns null before matching, and nothing is cached, so the next call
        // checks again.
        if(getGeography() == null) {
            return null;
        }
        Matcher matcher = geoPattern.matcher(getGeography());
        if(matcher.find()) {
            // the point lists longitude first, then latitude
            String lonStr = matcher.group(1);
            String latStr = matcher.group(2);
            double lon = Double.parseDouble(lonStr);
            double lat =  Double.parseDouble(latStr);
            latlng = new LatLng(lat,lon);
            return latlng;
        } else {
            // A geography string that does not match leaves the cache empty, so the pattern is
            // built and tried again on each later call.
            return null;
        }
    }

    public String getLocalShopperNote() {
        return localShopperNote;
    }

    public void setLocalShopperNote(String localShopperNote) {
        this.localShopperNote = localShopperNote;
    }

    @JavascriptInterface
    public String getLocation() {
        return location;
    }

    @JavascriptInterface
    public void setLocation(String location) {
        this.location = location;
    }

    @JavascriptInterface
    public String getLocationLogo() {
        return locationLogo;
    }

    /**
     * Unescapes HTML entities in the logo reference once. setLocationLogo resets this cache so
     * that the next call sees the new value.
     */
    @JavascriptInterface
    public String getLocationLogoUnescaped() {
        if(unescapedLocationLogo == null) {
            unescapedLocationLogo = StringEscapeUtils.unescapeHtml4(locationLogo);
        }
        return unescapedLocationLogo;
    }

    /**
     * The cache must be cleared before initLocationLogoLocalURL runs, because that method reads
     * getLocationLogoUnescaped; with the old cache still in place the local URL would be built
     * from the previous logo.
     */
    @JavascriptInterface
    public void setLocationLogo(String locationLogo) {
        this.locationLogo = locationLogo;
        unescapedLocationLogo = null;
        initLocationLogoLocalURL();
    }

    @JavascriptInterface
    public String getLocationName() {
        return StringUtils.percentDecode(locationName);
    }

    @JavascriptInterface
    public String getLocid() {
        return locid;
    }

    @JavascriptInterface
    public void setLocid(String locid) {
        this.locid = locid;
    }

    public String getMystLocationID() {
        return mystLocationID;
    }

    public void setMystLocationID(String mystLocationID) {
        this.mystLocationID = mystLocationID;
    }

    @JavascriptInterface
    public String getName() {
        return name;
    }

    @JavascriptInterface
    public void setName(String name) {
        this.name = name;
    }

    @JavascriptInterface
    public String getNumberOfRequiredAttachments() {
        return numberOfRequiredAttachments;
    }

    @JavascriptInterface
    public void setNumberOfRequiredAttachments(String numberOfRequiredAttachments) {
        this.numberOfRequiredAttachments = numberOfRequiredAttachments;
    }

    public String getPackageID() {
        return packageID;
    }

    public void setPackageID(String packageID) {
        this.packageID = packageID;
    }

    @JavascriptInterface
    public String getParsedXML() {
        return parsedXML;
    }

    @JavascriptInterface
    public void setParsedXML(String parsedXML) {
        this.parsedXML = parsedXML;
    }

    public String getPayCurrency() {
        return payCurrency;
    }

    public void setPayCurrency(String payCurrency) {
        this.payCurrency = payCurrency;
    }

    public String getPayRate() {
        return payRate;
    }

    public void setPayRate(String payRate) {
        this.payRate = payRate;
    }

    public String getPayReimbursement() {
        return payReimbursement;
    }

    public void setPayReimbursement(String payReimbursement) {
        this.payReimbursement = payReimbursement;
    }

    /**
     * Parses plannedDate with the local-time ISO parser, unlike the due and start dates, which use
     * the UTC parser, and caches the Date once parsing succeeds.
     */
    public Date getPlannedDate() {
        if(plannedDateDate == null){
            plannedDateDate = DateFormats.parseIsoLocal(plannedDate);
        }
        return plannedDateDate;
    }

    @JavascriptInterface
    public String getPlannedDateString() {
        return plannedDate;
    }

    /**
     * Formats the planned date once and caches it; a null or empty formatting result is stored as
     * "-", so the inbox always shows something.
     */
    @JavascriptInterface
    public String getPlannedForInbox() {
        if(plannedDateInbox == null){
            plannedDateInbox = DateFormats.formatDate(getPlannedDate());
            if(plannedDateInbox == null || "".equals(plannedDateInbox)){
                plannedDateInbox = "-";
            }
        }
        return plannedDateInbox;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    @JavascriptInterface
    public String getProgress() {
        return progress;
    }

    @JavascriptInterface
    public void setProgress(String progress) {
        this.progress = progress;
    }

    @JavascriptInterface
    public String getProtoId() {
        return protoId;
    }

    @JavascriptInterface
    public void setProtoId(String protoId) {
        this.protoId = protoId;
    }

    @JavascriptInterface
    public boolean getSaved() {
        return saved;
    }

    @JavascriptInterface
    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public ArrayList<Date> getScreenOuts() {
        return new ArrayList<>(screenOuts);
    }

    /**
     * Scripts are grouped by family when the survey belongs to one: a non-empty familyID is the
     * key, and otherwise protoId is used. getScriptTitle picks the matching name in the same way.
     */
    public String getScriptKey() {
        if(getFamilyID() == null || "".equals(getFamilyID())) {
            return getProtoId();
        } else {
            return getFamilyID();
        }
    }

    public String getScriptTitle() {
        if(getFamilyID() == null || "".equals(getFamilyID())) {
            return getName();
        } else {
            return getFamilyName();
        }
    }

    /**
     * Falls back to the local id while no server ID has been assigned, so callers always get an
     * identifier when id is set.
     */
    public String getServerID() {
        return this.serverID == null ? this.id : this.serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    @JavascriptInterface
    public String getSkipped() {
        return skipped;
    }

    @JavascriptInterface
    public void setSkipped(String skipped) {
        this.skipped = skipped;
    }

    @JavascriptInterface
    public String getSpellerr() {
        return spellerr;
    }

    @JavascriptInterface
    public void setSpellerr(String spellerr) {
        this.spellerr = spellerr;
    }

    /**
     * Same caching and "-" fallback as getPlannedForInbox, applied to startUtc.
     */
    @JavascriptInterface
    public String getStartDateForInbox() {
        if(startDateInbox == null){
            startDateInbox = DateFormats.formatDate(getStartUtcDate());
            if(startDateInbox == null || "".equals(startDateInbox)){
                startDateInbox = "-";
            }
        }
        return startDateInbox;
    }

    @JavascriptInterface
    public String getStartUtc() {
        return startUtc;
    }

    public void setStartUtc(String startUtc) {
        this.startUtc = startUtc;
    }
    
    public Date getStartUtcDate() {
        if(startDateDate == null){
            startDateDate = DateFormats.parseIso(getStartUtc());
        }
        return startDateDate;
    }

    @JavascriptInterface
    public String getStat() {
        return stat;
    }

    @JavascriptInterface
    public void setStat(String stat) {
        this.stat = stat;
    }

    @JavascriptInterface
    public String getState() {
        // Unescapes HTML entities and turns null into an empty string, like getCity; for example
        // "R&amp;D" becomes "R&D".
        String state = StringEscapeUtils.unescapeHtml4(this.state);
        return  state == null ? "" : state;
    }

    public int getSuspendCount() {
        return suspendCount;
    }

    public void setSuspendCount(int suspendCount) {
        this.suspendCount = suspendCount;
    }

    /**
     * Adds one to the stored count; the value is a plain field and is serialized with the record.
     */
    public void incrementSuspendCount() {
        suspendCount++;
    }

    @JavascriptInterface
    public boolean getSync() {
        return sync;
    }

    @JavascriptInterface
    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getTempleteSurveyId() {
        return templeteSurveyId;
    }

    public void setTempleteSurveyId(String templeteSurveyId) {
        this.templeteSurveyId = templeteSurveyId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimestampString() {
        return DateFormats.formatDateTime(timestamp);
    }

    @JavascriptInterface
    public Long getTotalTime() {
        if(totalTime == null) {
            return 0L;
        }
        return totalTime;
    }

    @JavascriptInterface
    public void setTotalTime(Long totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * Decodes the already entity-unescaped city with decodePayload and caches it; because getCity
     * never returns null, the value passed to decodePayload is never null.
     */
    @JavascriptInterface
    public String getUnescapedCity() {
        if(unescapedCity == null) {
            unescapedCity = StringUtils.decodePayload(getCity());
        }
        return unescapedCity;
    }

    @JavascriptInterface
    public String getUnescapedName() {
        if(unescapedName == null) {
            unescapedName = StringUtils.decodePayload(getName());
        }
        return unescapedName;
    }

    @JavascriptInterface
    public String getVersionid() {
        return versionid;
    }

    @JavascriptInterface
    public void setVersionid(String versionid) {
        this.versionid = versionid;
    }

    @JavascriptInterface
    public Integer getWarnings() {
        return warnings;
    }

    @JavascriptInterface
    public void setWarnings(Integer warnings) {
        this.warnings = warnings;
    }

    @JavascriptInterface
    public String getWork() {
        return work;
    }

    @JavascriptInterface
    public void setWork(String work) {
        this.work = work;
    }

    public Integer getWorkflowStepID() {
        return workflowStepID;
    }

    public void setWorkflowStepID(Integer workflowStepID) {
        this.workflowStepID = workflowStepID;
    }

    @JavascriptInterface
    public String getWorkflowStepIDString() {
        if(workflowStepID == null) {
            return null;
        }
        return Integer.toString(workflowStepID);
    }

    @JavascriptInterface
    public String getZip() {
        String zip = StringEscapeUtils.unescapeHtml4(this.zip);
        return  zip == null ? "" : zip;
    }

    @JavascriptInterface
    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * Only the exact text "1" counts as required; null and every other value mean not required.
     * isAcceptanceRequired uses the same rule.
     */
    @JavascriptInterface
    public boolean isCertificationRequired() {
        return certificationRequired != null && certificationRequired.equals("1");
    }

    @JavascriptInterface
    public boolean isAcceptanceRequired() {
        return acceptanceRequired != null && acceptanceRequired.equals("1");
    }

    public boolean isClosed() {
        return "1".equals(closed);
    }

    @JavascriptInterface
    public boolean isAllowPracticeMode() {
        return "1".equals(allowPracticeMode);
    }

    @JavascriptInterface
    public boolean isAllowAttachments() {
        return allowAttachments;
    }

    @JavascriptInterface
    public void setAllowAttachments(boolean allowAttachments) {
        this.allowAttachments = allowAttachments;
    }

    @JavascriptInterface
    public boolean isHasAttachments() {
        return hasAttachments;
    }

    @JavascriptInterface
    public void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    @JavascriptInterface
    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    /**
     * Stores true as "1" and false as null, which isTemplate reads back as true and false
     * respectively.
     */
    public void setTemplete(boolean isTemplete) {
        this.isTemplateField = isTemplete ? "1" : null;
    }

    @JavascriptInterface
    public boolean isTemplate() {
        return "1".equals(isTemplateField);
    }

    /**
     * If the stopwatch is already running, the span so far is banked first through activeTimeStop,
     * so a second start call never loses time and never counts a span twice.
     */
    @JavascriptInterface
    public void activeTimeStart() {
        if(activeTimeStart != null) {
            activeTimeStop();
        }
        activeTimeStart = SystemClock.elapsedRealtime();
    }

    /**
     * Adds the time since start to activeTime and marks the stopwatch stopped. For example, a
     * start at 1000 ms and a stop at 4500 ms add 3500 ms. A stop without a running start does
     * nothing.
     */
    @JavascriptInterface
    public void activeTimeStop() {
        if(activeTimeStart != null) {
            long currentTime;

            if(activeTime == null) {
                activeTime = 0L;
            }

            currentTime = SystemClock.elapsedRealtime();
            activeTime += (currentTime - activeTimeStart);
            activeTimeStart = null;
        }
    }

    /**
     * Records the current time as one discard event; screen-outs are recorded the same way by
     * addScreenOut.
     */
    public void addDiscard() {
        this.discards.add(new Date());
    }

    public void addScreenOut() {
        this.screenOuts.add(new Date());
    }

    /**
     * The key must equal a Date held in the set, such as one taken from getDiscards; a Date that
     * is not in the set leaves it unchanged.
     */
    public void removeDiscard(Date key) {
        this.discards.remove(key);
    }

    public void removeScreenOut(Date key) {
        this.screenOuts.remove(key);
    }

    /**
     * Copies the other record's getServerID, which falls back to that record's id. For example, if
     * sr has id "884" and no serverID while this record has id "T12", this record's serverID
     * becomes "884" and wasTemp turns true.
     */
    public void copyWasTempAtributesFrom(Survey sr) {
        setServerID(sr.getServerID());
    }

    /**
     * Builds the paths of the stored files for this survey under the profile's folder: a ".txt"
     * file, the view-state file, a "summary.txt" file and the image folder named after the survey
     * id.
     */
    public void deleteSurveyFiles() {
        String selectedLocVersionMapPath = BaseApplication.getPathSeparator() + profile.getId() +  "/Surveys/" + getId() + ".txt";
        String viewStatePath = StorageFiles.viewStatePath(profile.getId(), getId());
        String parsedXMLPath = BaseApplication.getPathSeparator() + profile.getId() +  "/Surveys/" + getId() + "summary.txt";
        String imagesPath = BaseApplication.getPathSeparator() + profile.getId() + "/" + getId();

        // The combined profile and survey path is checked before anything is deleted, so
        // validation always happens first.
        PathValidator.validatePath(profile.getId() + "/" + getId());

        AppFiles.deleteFile(selectedLocVersionMapPath);
        AppFiles.deleteFile(viewStatePath);
        AppFiles.deleteFile(parsedXMLPath);
        // The image folder is removed with all of its contents, not just the folder entry.
        AppFiles.deleteRecursively(imagesPath);
    }

    /**
     * Ignores any change that would make the count negative. For example, with a count of 2,
     * adding -3 would give -1, so the count stays 2, while adding -2 brings it to 0.
     */
    public void addToImageCount(int quantity) {
        if(imageCount + quantity >= 0) {
            imageCount += quantity;
        }
    }

    /**
     * Works like activeTimeStart, but drives totalTime and totalTimeStart, which are separate from
     * the active-time pair.
     */
    @JavascriptInterface
    public void totalTimeStart() {
        if(totalTimeStart != null) {
            totalTimeStop();
        }
        totalTimeStart = SystemClock.elapsedRealtime();
    }

    /**
     * Works like activeTimeStop: it adds the elapsed milliseconds to totalTime, starting from 0
     * when totalTime is null, and clears the start.
     */
    @JavascriptInterface
    public void totalTimeStop() {
        if(totalTimeStart != null) {
            long currentTime;

            if(totalTime == null) {
                totalTime = 0L;
            }

            currentTime = SystemClock.elapsedRealtime();
            totalTime += (currentTime - totalTimeStart);
            totalTimeStart = null;
        }
    }

    /**
     * Sets locationLogoLocalURL to an empty string when there is no logo. Otherwise it joins a
     * fixed prefix with the storage path that StorageFiles.inboxLogoPath derives from the
     * unescaped logo reference.
     */
    public void initLocationLogoLocalURL() {
        String locationLogoUnescaped = getLocationLogoUnescaped();
        if(locationLogoUnescaped == null || "".equals(locationLogoUnescaped)) {
            locationLogoLocalURL = "";
        } else {
            String prefix = "https://logos.example/";
            locationLogoLocalURL = prefix + StorageFiles.inboxLogoPath(locationLogoUnescaped);
        }
    }

    public boolean isDrop() {
        return drop;
    }

    public void setDrop(boolean drop) {
        this.drop = drop;
    }

    /**
     * Counts the comma-separated entries, so "a,b,c" gives 3. String.split drops trailing empty
     * pieces, so "a,b," gives 2, while null or empty text gives 0.
     */
    public int getCertIDsCount() {
        String certIDStr = getCertIDsCSV();
        if (certIDStr == null || "".equals(certIDStr))
        {
            return 0;
        }
        else
        {
            String[] certIDArray = certIDStr.split(",");
            return certIDArray.length;
        }
    }

    public boolean isMoreVisible() {
        return moreVisible;
    }

    public void setMoreVisible(boolean moreVisible) {
        this.moreVisible = moreVisible;
    }

    /**
     * A survey is shown unless the value is exactly "0"; a null value counts as visible.
     */
    public boolean isInboxVisibility() {
        return inboxVisibility == null || !inboxVisibility.equals("0");
    }

    public void clearLocalShopperNote() {
        localShopperNote = null;
    }

    /**
     * Because && binds tighter than ||, the result is true when stat is "complete" or when
     * allowSendIncomplete is "1", whatever the stat.
     */
    public boolean isComplete() {
        return getStat() != null && getStat().equals("complete") || "1".equals(getAllowSendIncomplete());
    }

    /**
     * True only when both IDs are set and differ, for example id "T12" with serverID "884". A
     * record whose serverID equals its id, or is null, was not temporary.
     */
    public boolean wasTemp() {
        return id != null && serverID != null    &&    !serverID.equals(id);
    }

    public boolean isShouldSubmitOnCompleted() {
        return shouldSubmitOnCompleted;
    }

    public void setShouldSubmitOnCompleted(boolean submitAfterComplete) {
        this.shouldSubmitOnCompleted = submitAfterComplete;
    }

    public boolean isPractice() {
        return practice;
    }

    public void setPractice(boolean practice) {
        this.practice = practice;
    }

    public boolean isLoadPredefinedOnly() {
        return loadPredefinedOnly;
    }

    public void setLoadPredefinedOnly(boolean loadPredefinedOnly) {
        this.loadPredefinedOnly = loadPredefinedOnly;
    }

    /**
     * Compares the current time with the planned date after truncation and returns true once that
     * moment is reached. Any exception, including the NullPointerException that Date.compareTo
     * throws when no planned date is set, is caught and treated as passed.
     */
    public boolean isPlannedDatePassed() {
        try {
            Date plannedDate = this.getPlannedDate();
            if(plannedDate != null){
                // DateUtils.truncate clears the fields smaller than the calendar field numbered 5
                // before the comparison.
                plannedDate = DateUtils.truncate(plannedDate, 5);
            }
            return new Date().compareTo(plannedDate) >= 0 ? true : false;
        }catch(Exception ex){
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Returns true once the parsed start time has been reached; a missing start date makes
     * compareTo throw, which the catch block reports as passed.
     */
    public boolean isStartDatePassed() {
        try {
            return new Date().compareTo(this.getStartUtcDate()) >= 0 ? true : false;
        } catch(Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Only "1" means returned. This boolean method shares its name with the String field, while
     * getIsReturnedToShopper exposes the raw text to the page.
     */
    public boolean isReturnedToShopper() {
        return "1".equals(isReturnedToShopper);
    }
}
