/*
 * Holds a sample point's id, location text and instance count, ordered by locID.
 * getLocationUnescaped decodes the location and then strips a leading "locID - " prefix.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.files.StringUtils;

public class SamplePoint implements Comparable<SamplePoint> {
	int instances=0;
	String locID;
	String location;
	
	@Override
	public int compareTo(SamplePoint another) {
		return getLocID().compareTo(another.getLocID());
	}

	/**
	 * amount of instances for this sample point
	 * @return
	 */
	public int getInstances() {
		return instances;
	}
	
	public String getLocID() {
		return locID;
	}
	
	public String getLocation() {
		return location;
	}
	
	public String getLocationUnescaped() {
		String result = StringUtils.decodePayload(getLocation());
		String stringToRemove = locID + " - ";
		// For example, locID "7" and decoded text "7 - North Gate" give "North Gate"; without that
		// exact prefix, the decoded text is returned whole.
		if (result.startsWith(stringToRemove)) {
			result = result.substring(stringToRemove.length());
		}
		return result;
	}
	
	public void setInstances(int instances) {
		this.instances = instances;
	}
	
	public void setLocID(String locID) {
		this.locID = locID;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}
	
}
