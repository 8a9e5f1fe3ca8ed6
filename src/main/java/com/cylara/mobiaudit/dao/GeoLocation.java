/*
 * Holds one location fix for a question and formats it as a delimited record.
 */
package com.cylara.mobiaudit.dao;

public class GeoLocation {
	public String instance;
	public String question;
	public Float lat;
	public Float lon;
	public Integer acc;
	public Long time;

	/**
	 * Example: question q1, lat 1.5, lon 2.0, acc null and time 100 give "q1;1.5;2.0;;100|". A
	 * null question or time prints as "null".
	 */
	public String getGeoString() {
		String returnValue = "";
		returnValue += question + ";";
		if (lat != null && !lat.equals("")) {
			returnValue += lat;
		}
		returnValue += ";";
		if (lon != null && !lon.equals("")) {
			returnValue += lon;
		}
		returnValue += ";";
		if (acc != null && !acc.equals("")) {
			returnValue += acc;
		}
		returnValue += ";" + time + "|";

		return returnValue;
	}

}
