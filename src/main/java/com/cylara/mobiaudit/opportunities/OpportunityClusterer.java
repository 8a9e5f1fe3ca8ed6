/*
 * Groups mailbox rows that lie close together on screen into clusters and shows one pin marker per
 * cluster. updateRows keeps allRows in step with per-profile row lists and then calls
 * clusterMarkers. clusterMarkers groups a snapshot of the rows on a background thread, then on the
 * UI thread clears the map and adds a marker per group through addGroupMarker. createIcon renders
 * each pin as a bitmap holding a count badge, a logo or a placeholder, and caches the icons by
 * key. Markers still waiting for a logo are indexed by that logo's key so refreshGroups can redraw
 * them once it loads.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.files.StringHolder;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.opportunities.dao.MarkerGroup;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OpportunityClusterer
{
	private Drawable pinDrawable;
	private boolean enabled;
	private boolean clustering;
	/**
	 * Set when a recluster or refresh is requested while a clustering pass is running. The
	 * finishing pass then calls clusterMarkers once, so several requests collapse into a single
	 * rerun.
	 */
	private boolean pendingRecluster;
	private Context context;

	Map<String, ArrayList<MailboxRow>> rowsByKey = new HashMap<String, ArrayList<MailboxRow>>();
	ArrayList<MailboxRow> allRows = new ArrayList<MailboxRow>();
	private OpportunitiesMapFragment mapAdapter = null;
	OpportunitiesManager imageCache = OpportunitiesManager.getInstance();
	/**
	 * Maps each marker on the map to the group it shows; getGroupForMarker reads it and clear
	 * removes every marker listed here.
	 */
	private HashMap<Marker, MarkerGroup> groupsByMarker = new HashMap<Marker, MarkerGroup>();
	/**
	 * Markers whose icon is a placeholder, keyed by the logo key they are waiting for.
	 */
	private HashMap<String, ArrayList<Marker>> markersByKey = new HashMap<String, ArrayList<Marker>>();
	/**
	 * softValues lets cached descriptors be reclaimed under memory pressure, after which
	 * createIcon rebuilds them. Keys are the member count for clusters, "no_image_cache_key",
	 * "..." or the profile id plus logo.
	 */
	Cache<String, BitmapDescriptor> iconCache;
	/**
	 * Computed once from the pin size by getScaleBounds and then shared by all instances.
	 */
	static Rect scaleBounds;

	public OpportunityClusterer(Context context)
	{
		CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
		builder.softValues();
		this.iconCache = builder.build();
		this.context = context;
	}

	/**
	 * Weighted mean giving x1 a weight of sampleSize and x2 a weight of one, which makes it a
	 * running average: a group of 3 at latitude 10 plus a row at 14 gives (30 + 14) / 4 = 11.
	 */
	private double interpolate(double x1, double x2, int sampleSize)
	{
		return (x1 * sampleSize + x2) / (sampleSize + 1);
	}

	/**
	 * Euclidean pixel distance, truncated toward zero by the int cast.
	 */
	private int screenDistance(Point p1, Point p2)
	{
		return (int) Math.sqrt(Math.pow((p1.x - p2.x), 2) + Math.pow((p1.y - p2.y), 2));
	}

	/**
	 * A BitmapDrawable returns its own bitmap whatever the bounds; any other drawable is drawn
	 * into a new ARGB_8888 bitmap sized to bounds.
	 */
	public static Bitmap toBitmap(Drawable drawable, Rect bounds)
	{
		if(drawable instanceof BitmapDrawable)
		{
			return ((BitmapDrawable)drawable).getBitmap();
		}

		Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * Scales the drawable's minimum size to fit the logo area while keeping its aspect ratio, then
	 * insets the area equally to center it. For a 42x42 area and a 100x50 drawable, the ratio is
	 * min(0.42, 0.84) = 0.42. That leaves 0 spare width and 42 - 21 = 21 spare height, halved to
	 * 10, so the result is 42 wide and 22 tall. A spare amount of exactly 1 is not halved and is
	 * taken from both sides.
	 */
	private Rect fitBounds(Drawable d)
	{
		scaleBounds = getScaleBounds();

		float widthRatio = (float)scaleBounds.width() / d.getMinimumWidth();
		float heightRatio = (float)scaleBounds.height() / d.getMinimumHeight();
		float scaleRatio = Math.min(widthRatio, heightRatio);

		int adjustedWidth = scaleBounds.width() - (int)(d.getMinimumWidth() * scaleRatio);
		int adjustedHeight = scaleBounds.height() - (int)(d.getMinimumHeight() * scaleRatio);

		if(adjustedWidth > 1) adjustedWidth /= 2;
		if(adjustedHeight > 1) adjustedHeight /= 2;

		return new Rect(scaleBounds.left + adjustedWidth, scaleBounds.top + adjustedHeight, scaleBounds.right - adjustedWidth, scaleBounds.bottom - adjustedHeight);
	}

	private LatLng interpolateLatLng(LatLng p1, LatLng p2, int sampleSize)
	{
		return new LatLng(interpolate(p1.latitude, p2.latitude, sampleSize), interpolate(p1.longitude, p2.longitude, sampleSize));
	}

	/**
	 * Needs a map adapter. createIcon fills key only when the icon is a placeholder for a logo
	 * that is still loading.
	 */
	private void addGroupMarker(MarkerGroup group)
	{
		if(mapAdapter == null) return;

		StringHolder key = new StringHolder();
		BitmapDescriptor icon = createIcon(group, key);

		OpportunitiesMapFragment mapFragment = mapAdapter;
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(group.geoPoint);
		// Anchor values are fractions of the icon's width and height: centered horizontally and
		// near the bottom, so the pin's tip sits on the position.
		markerOptions.anchor(0.5f, 0.8965517f);
		markerOptions.icon(icon);
		Marker marker = mapFragment.addMarker(markerOptions);

		groupsByMarker.put(marker, group);
		// Remember markers still waiting for their logo so they can be redrawn later
		if(key.value != null)
		{
			indexMarker(key.value, marker);
		}
	}

	/**
	 * Appends the marker to the list for key, creating the list on first use.
	 */
	private void indexMarker(String key, Marker marker)
	{
		ArrayList<Marker> markerList = markersByKey.get(key);

		if(markerList == null)
		{
			markerList = new ArrayList<Marker>();
			markerList.add(marker);
			markersByKey.put(key, markerList);
		}
		else
		{
			markerList.add(marker);
		}
	}

	/**
	 * Loaded only once, but its bounds are reset to the intrinsic size on every call, so callers
	 * always get bounds starting at 0,0.
	 */
	private Drawable getPinDrawable()
	{
		if(pinDrawable==null) pinDrawable = BaseApplication.getAppContext().getResources().getDrawable(R.drawable.oo_pin);

		pinDrawable.setBounds(0, 0, pinDrawable.getIntrinsicWidth(), pinDrawable.getIntrinsicHeight());

		return pinDrawable;
	}

	// Square area inside the pin used for the logo, scaled from a 58-unit wide pin
	private Rect getScaleBounds()
	{
		if(scaleBounds==null)
		{
			// Example: a pin 116 wide gives scale 2, left 16, top 4 and an 84-pixel square.
			Rect pinBounds = getPinDrawable().getBounds();
			double scale = pinBounds.width() / 58d;
			int left = pinBounds.left + (int) Math.ceil(8 * scale);
			int top = pinBounds.top + (int) Math.ceil(2 * scale);
			int size = (int) Math.floor(42 * scale);
			int right = left + size;
			int bottom = size + top;

			scaleBounds = new Rect(left, top, right, bottom);
		}
		return scaleBounds;
	}

	/**
	 * A group with more than one row shows its count, and groups of equal size share one cached
	 * icon. A single row shows a no-image drawable, its loaded logo, or a "..." badge while the
	 * logo is requested. The group must hold at least one row, and a single row must have its
	 * profile set, because getProfileId reads it. key is an output parameter, set only in the
	 * waiting case.
	 */
	public BitmapDescriptor createIcon(MarkerGroup group, StringHolder key)
	{
		String cacheKey = Integer.toString(group.markers.size());
		Drawable pinDrawable = getPinDrawable();
		Rect pinBounds = pinDrawable.getBounds();
		Drawable content = null;

		if(group.markers.size() > 1)
		{
			BitmapDescriptor icon = iconCache.getIfPresent(cacheKey);

			if(icon != null)
			{
				return icon;
			}

			content = new CountBadgeDrawable(context, cacheKey, pinBounds);
		}
		else
		{
			MailboxRow row = group.markers.get(0);

			// An empty logo string is handled the same as a missing one.
			if(row.getLocationLogo() == null || row.getLocationLogo().equals(""))
			{
				cacheKey = "no_image_cache_key";
				BitmapDescriptor icon = iconCache.getIfPresent(cacheKey);

				if(icon != null)
				{
					return icon;
				}
				content = BaseApplication.getAppContext().getResources().getDrawable(R.drawable.noimage_oo);
				content.setBounds(getScaleBounds());
			}
			else
			{
				// Combining the profile id with the logo value caches the same logo separately for
				// each profile.
				group.key = row.getProfileId() + row.getLocationLogo();

				content = imageCache.getCachedDrawable(group.key);

				if(content == null)
				{
					// Logo not loaded yet: request it and show a placeholder meanwhile
					imageCache.loadLogo(row);

					// Tells addGroupMarker to index this marker under the logo key, so
					// refreshGroups can replace the placeholder later.
					key.value = group.key;
					group.waitingForImage = true;

					BitmapDescriptor icon = iconCache.getIfPresent("...");
					if(icon != null)
					{
						return icon;
					}
					content = new CountBadgeDrawable(context, "...", pinBounds);
					cacheKey = "...";
				}
				else
				{
					cacheKey = group.key;
					BitmapDescriptor icon = iconCache.getIfPresent(cacheKey);

					if(icon != null)
					{
						return icon;
					}
					content.setBounds(fitBounds(content));
				}
			}
		}
		// Layers draw in array order, so the content is painted over the pin using the bounds set
		// above: fitted logo bounds, the scale bounds, or the pin bounds for badges.
		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { pinDrawable, content });
		Bitmap bitmap = toBitmap(layerDrawable, getPinDrawable().getBounds());
		BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
		iconCache.put(cacheKey, icon);
		return icon;
	}

	public MarkerGroup getGroupForMarker(Marker marker)
	{
		return groupsByMarker.get(marker);
	}

	/**
	 * Does nothing without a map adapter. Otherwise it removes every marker, clears the map and
	 * both marker indexes, and leaves the row data untouched.
	 */
	void clear()
	{
		if(mapAdapter==null) return;

		for(Marker existingMarker : groupsByMarker.keySet())
		{
			existingMarker.remove();
		}
		groupsByMarker.clear();
		mapAdapter.clearMap();
		markersByKey.clear();
	}

	public void setMapAdapter(OpportunitiesMapFragment adapter)
	{
		mapAdapter = adapter;
	}

	/**
	 * Called with a logo key. During a clustering pass it only defers, because the rerun rebuilds
	 * all markers anyway. Otherwise each waiting marker is removed and its group re-added, so
	 * createIcon now finds the cached logo. The loop walks the list it fetched, while a marker
	 * that is still waiting is re-indexed into a fresh list under the same key.
	 */
	public void refreshGroups(String key)
	{
		if(clustering)
		{
			pendingRecluster = true;
			return;
		}
		ArrayList<Marker> markerList = markersByKey.get(key);

		if(markerList!=null)
		{
			for(Marker marker : markerList)
			{
				if(marker==null) continue;
				MarkerGroup group = groupsByMarker.remove(marker);
				marker.remove();
				markersByKey.remove(key);
				addGroupMarker(group);
			}
		}
	}

	/**
	 * Acts only on a change: enabling runs a clustering pass and disabling removes all markers.
	 */
	public void setEnabled(boolean isEnabled)
	{
		boolean changed = this.enabled != isEnabled;
		this.enabled = isEnabled;
		if(changed)
		{
			if(isEnabled)
			{
				clusterMarkers();
			}
			else
			{
				clear();
			}
		}
	}

	/**
	 * Same as updateRows.
	 */
	public void reloadRows(String key)
	{
		updateRows(key);
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Without a map adapter, or while disabled, it does nothing; during a running pass it only
	 * sets pendingRecluster.
	 */
	public void clusterMarkers()
	{
		if(mapAdapter == null) return;

		if(clustering)
		{
			pendingRecluster = true;
			return;
		}

		if(!isEnabled()) return;

		clustering = true;
		new AsyncTask<Void, Void, String>()
		{
			// These field initializers run when the task is constructed, on the calling thread.
			// The projection and a copy of allRows are therefore captured first, and later changes
			// to allRows do not affect this pass.
			ArrayList<MarkerGroup> groups = new ArrayList<MarkerGroup>();
			Projection projection = mapAdapter.getProjection();
			ArrayList<MailboxRow> rows = new ArrayList<MailboxRow>(allRows);

			@Override
			protected String doInBackground(Void... params)
			{
				// Merge rows lying closer than 90px on screen into one group
				for(MailboxRow row : rows)
				{
					boolean close = false;
					LatLng loc = row.getLatLng();
					// Rows whose geography does not parse are left off the map.
					if(loc == null) continue;
					Point testPoint = projection.toScreenLocation(loc);
					// Each row joins the first group whose current center lies within 90 pixels.
					// That center then moves to the running average and is re-projected, so the
					// result depends on row order. Example: rows at x = 0, 50 and 200 on one line
					// form a group centered near 25 and a separate group at 200.
					for(MarkerGroup group: groups)
					{
						if(screenDistance(group.screenPoint, testPoint) < 90)
						{
							close = true;
							group.geoPoint = interpolateLatLng(group.geoPoint, row.getLatLng(), group.markers.size());
							group.screenPoint = projection.toScreenLocation(group.geoPoint);
							group.markers.add(row);
							break;
						}
					}

					if(!close)
					{
						MarkerGroup group = new MarkerGroup();
						group.geoPoint = row.getLatLng();
						group.screenPoint = testPoint;
						group.markers.add(row);
						groups.add(group);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(String no)
			{
				// Runs on the UI thread. clustering is reset first so that the rerun below is not
				// deferred again; if the clusterer was disabled meanwhile, the results are
				// dropped.
				clustering = false;
				if(!isEnabled()) return;

				clear();

				for(MarkerGroup group: groups)
				{
					addGroupMarker(group);
				}

				if(pendingRecluster)
				{
					pendingRecluster = false;
					clusterMarkers();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Replaces one profile key's rows inside allRows, then reclusters. The old list is removed
	 * from allRows, matching by identity since MailboxRow does not override equals. The manager's
	 * new list is added, or the key is dropped when the manager returns null.
	 */
	public void updateRows(String key)
	{
		ArrayList<MailboxRow> oldRows = rowsByKey.get(key);

		if(oldRows != null)
		{
			allRows.removeAll(oldRows);
		}

		ArrayList<MailboxRow> newRows = OpportunitiesManager.getInstance().getRowsForProfile(key);

		if(newRows != null)
		{
			rowsByKey.put(key, newRows);
			allRows.addAll(newRows);
		}
		else
		{
			rowsByKey.remove(key);
		}
		clusterMarkers();
	}
}
