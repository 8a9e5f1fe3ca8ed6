/*
 * Holds one opportunity read from JSON by Gson, whose SerializedName keys fill the string fields.
 * Transient fields, such as the parsed location, the profile and the apply state, are skipped by
 * Gson and set by app code. Getters return the raw strings, and helper methods parse the distance,
 * the location and the pay-rate flag.
 */
package com.cylara.mobiaudit.opportunities.dao;

import com.google.gson.annotations.SerializedName;

import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.dao.Profile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailboxRow
{
	@SerializedName("Currency")
	String currency;

	@SerializedName("DistanceInMiles")
	String distanceInMiles;

	@SerializedName("DistanceUnit")
	String distanceUnit;

	@SerializedName("DueDateLocal")
	String dueDateLocal;

	@SerializedName("Geography")
	String geography;

	@SerializedName("LocationLogo")
	String locationLogo;

	@SerializedName("MystLocationCity")
	String locationCity;

	@SerializedName("MystLocationName")
	String locationName;

	@SerializedName("PayRate")
	String payRate;

	@SerializedName("ProtoSurveyID")
	String ProtoSurveyID;

	@SerializedName("IsShowAuditorPayRate")
	String isShowAuditorPayRate;

	@SerializedName("SurveyInstanceID")
	String surveyInstanceId;

	@SerializedName("Title")
	String title;

	private transient LatLng latlng;
	private transient Profile profile;

	private transient String applyComment = null;
	/**
	 * Starts as false rather than null.
	 */
	private transient Boolean applyed = false;

	/**
	 * Not transient, so Gson includes it when serializing and reading.
	 */
	private Double distanceCalced = null;

	public String getApplyComment() {
		return applyComment;
	}

	public Boolean getApplyed() {
		return applyed;
	}

	public String getCurrency()
	{
		return currency;
	}

	public Double getDistanceCalced() {
		return distanceCalced;
	}

	public String getDistanceInMiles()
	{
		return distanceInMiles;
	}

	/**
	 * Returns null when the distance is null or not a number, because parseDouble's exceptions are
	 * caught.
	 */
	public Double getDistanceInMilesDouble()
	{
		try
		{
			return Double.parseDouble(distanceInMiles);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public String getDistanceUnit()
	{
		return distanceUnit;
	}

	public String getDueDateLocal()
	{
		return dueDateLocal;
	}

	public String getGeography()
	{
		return geography;
	}

	// Parses a "POINT (x y)" geography string; the first value goes to the LatLng's second argument
	public LatLng getLatLng()
	{
		// The result is cached after the first successful parse; a failed parse returns null and
		// is retried on the next call. Example: "POINT (-0.12 51.5)" gives LatLng(51.5, -0.12).
		// Each number needs a digit before any decimal point and has no exponent, so ".5" or "1e3"
		// do not match.
		if(latlng != null) return latlng;
		Pattern pattern = Pattern.compile("POINT \\(([-+]?[0-9]+\\.?[0-9]*) ([-+]?[0-9]+\\.?[0-9]*)\\)");

		if(getGeography()==null) return null;
		Matcher matcher = pattern.matcher(getGeography());
		if(matcher.find())
		{
			String lngStr = matcher.group(1);
			String latStr = matcher.group(2);
			double lng = Double.parseDouble(lngStr);
			double lat = Double.parseDouble(latStr);
			latlng = new LatLng(lat, lng);
			return latlng;
		}
		return null;
	}

	public String getLocationCity()
	{
		return locationCity;
	}

	public String getLocationLogo()
	{
		return locationLogo;
	}

	public String getLocationName()
	{
		return locationName;
	}

	public String getPayRate()
	{
		return payRate;
	}

	public Profile getProfile()
	{
		return profile;
	}

	/**
	 * Requires the profile to be set; a row without one throws here.
	 */
	public String getProfileId()
	{
		return profile.getId();
	}

	public String getProtoSurveyID()
	{
		return ProtoSurveyID;
	}

	public String getSurveyInstanceId()
	{
		return surveyInstanceId;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * Only the exact string "0" hides the pay rate; null or any other value shows it.
	 */
	public boolean isShowAuditorPayRate() {
		return !"0".equals(isShowAuditorPayRate);
	}

	public void setApplyComment(String applyComment) {
		this.applyComment = applyComment;
	}

	public void setApplyed(Boolean applyed) {
		this.applyed = applyed;
	}

	public void setCurrency(String currency)
	{
		this.currency = currency;
	}

	public void setDistanceCalced(Double distanceCalced) {
		this.distanceCalced = distanceCalced;
	}

	public void setDistanceInMiles(String distanceInMiles)
	{
		this.distanceInMiles = distanceInMiles;
	}

	public void setDueDateLocal(String dueDateLocal)
	{
		this.dueDateLocal = dueDateLocal;
	}

	public void setGeography(String geography)
	{
		this.geography = geography;
	}

	public void setLocationCity(String locationCity)
	{
		this.locationCity = locationCity;
	}

	public void setLocationLogo(String locationLogo)
	{
		this.locationLogo = locationLogo;
	}

	public void setLocationName(String locationName)
	{
		this.locationName = locationName;
	}

	public void setPayRate(String payRate)
	{
		this.payRate = payRate;
	}

	public void setProfile(Profile profile)
	{
		this.profile = profile;
	}

	public void setProtoSurveyID(String ProtoSurveyID)
	{
		this.ProtoSurveyID = ProtoSurveyID;
	}

	public void setSurveyInstanceId(String surveyInstanceId)
	{
		this.surveyInstanceId = surveyInstanceId;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
}
