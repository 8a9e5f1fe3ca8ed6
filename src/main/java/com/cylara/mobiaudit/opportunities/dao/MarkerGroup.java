package com.cylara.mobiaudit.opportunities.dao;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Opportunity rows that lie close together on screen and share one map marker. geoPoint is the
 * running average of the rows' positions and screenPoint its place on screen. key is the logo
 * cache key of a single row, and waitingForImage is set while that logo is still loading.
 */
public class MarkerGroup
{
	public LatLng geoPoint;
	public Point screenPoint;
	public ArrayList<MailboxRow> markers = new ArrayList<MailboxRow>();
	public String key;
	public boolean waitingForImage;
}
