package com.cylara.mobiaudit.dao;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Content of a profile's inbox data file: the inbox and the stored geolocations of its surveys
 * (keyed by survey).
 */
public class InboxFile {

	private Inbox inboxJSONLocal;
	private HashMap<String, ArrayList<GeoLocation>> geoLocations;

	public HashMap<String, ArrayList<GeoLocation>> getGeoLocations() {
		return geoLocations;
	}

	public Inbox getInboxJSONLocal() {
		return inboxJSONLocal;
	}

	public void setGeoLocations(HashMap<String, ArrayList<GeoLocation>> geoLocations) {
		this.geoLocations = geoLocations;
	}

	public void setInboxJSONLocal(Inbox inboxJSONLocal) {
		this.inboxJSONLocal = inboxJSONLocal;
	}
}
