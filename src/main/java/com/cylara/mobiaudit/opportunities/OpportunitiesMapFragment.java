package com.cylara.mobiaudit.opportunities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.view.MenuItemCompat;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.ErrorCoded;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.common.OptionDialogFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.files.GeoUtils;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.opportunities.dao.MarkerGroup;

public class OpportunitiesMapFragment extends Fragment implements 
com.google.android.gms.maps.GoogleMap.OnCameraChangeListener, OpportunitiesManager.OpportunityListener, ErrorCoded, Labeled,
com.google.android.gms.maps.OnMapReadyCallback {

	private static final String TAG = OpportunitiesMapFragment.class.getName();
	
	/* map camera parameters */
	private float currentZoom = 0f;
	/**
	 * Static, so the last camera and map type outlive this fragment instance for the life of the
	 * process; -1 means no map type cached yet.
	 */
	private static CameraPosition savedCameraPosition; 
	private static int savedMapType = -1;

	/** Saved zoom state */
	private boolean zoomedOut = true;

	/** Saved loading state */
	private OpportunitiesManager loadingState = OpportunitiesManager.getInstance();
	
	private View loadingView;

	/**
	 * Starts at 0,0, so the first location check almost always reloads.
	 */
	private LatLng lastLocation = new LatLng(0, 0);

	/** Badge view of the opportunities list menu item */
	private TextView badgeView;

	/** Action view of the opportunities list menu item, holding the list button and the badge */
	private View listView;

	/** The controller that manages markers and clusters */
	private OpportunityClusterer listController;

  public com.google.android.gms.maps.GoogleMap map;
  
  private LatLng center;
  private boolean tourMode;
  private boolean initialZoomDone;
  private View zoomHint;
  
  private boolean refreshPending;
  
  private void applyZoom(float currentZoom) {
    if (map == null) {
      return;
    }
    boolean oldZoom = zoomedOut;
    // 11 is the zoom at or above which markers are clustered and shown, e.g. 10.9 keeps the hint
    // visible and clustering disabled. Loading only happens past this threshold.
    if (currentZoom >= 11) {
      zoomedOut = false;
      zoomHint.setVisibility(View.GONE);
      listController.setEnabled(true);
      listController.clusterMarkers();
    }
    else {
      zoomedOut = true;
      zoomHint.setVisibility(View.VISIBLE);
      listController.setEnabled(false);
    }
    refreshUi();
    // Only the move from zoomed out to zoomed in checks the location, because nothing was loaded
    // while zoomed out.
    if (oldZoom && !zoomedOut) {
      checkLocationChanged(map.getCameraPosition().target);
    }
  }
	
  /**
   * Set the menu names according to localization
   * @param menu
   */
  private void setMenuTitles(Menu menu) {
    menu.findItem(R.id.menu_oppos_list).setTitle(getMyString("R.string.title_open_opportunities"));
    menu.findItem(R.id.menu_toggle_satellite).setTitle(getMyString("R.string.toggle_satellite_map"));
  }
  
  /**
   * Remember this map position for the next session
   * @param pos
   */
  private void saveCameraPosition(CameraPosition pos) {
    if (pos == null) {
      return;
    }
    // save camera position to preferences
    SharedPreferences settings = getActivity().getSharedPreferences("GEO_LOCATION_PREFERENCES_FILE", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean("HAS_SAVED_GEO_LOCATIONS", true);
    // Coordinates are stored as float, so they keep only about seven significant digits.
    editor.putFloat("LAT", (float) pos.target.latitude);
    editor.putFloat("LNG", (float) pos.target.longitude);
    editor.putFloat("ZOOM", pos.zoom);
    // This reads map, so it must run before onPause sets map to null.
    editor.putInt("MAPTYPE", map.getMapType());
    editor.commit();
  }

  /**
   * Reloads the opportunities when zoomed in and the camera has moved far enough
   * from the last loaded location. If loading is still running, the check is deferred.
   */
  private void checkLocationChanged(LatLng latLng) {
    // Zoomed-out views never load; while tasks are running the check is only flagged, and
    // onProfileUpdated replays it once loading has finished.
    if (zoomedOut) {
      return;
    }
    if (OpportunitiesManager.getInstance().hasRunningTasks()) {
      refreshPending = true;
      return;
    }
    // 75 is in whatever unit GeoUtils.distanceBetween returns; smaller camera moves keep the
    // markers already loaded and avoid a reload on every small pan.
    if (GeoUtils.distanceBetween(latLng, lastLocation) > 75) { 
      refreshAtCameraCenter();
    }
  }

  /**
	 * Load the opportunities for the given location
	 * 
	 * @param location
	 *            the current location
	 */
	private void loadOpportunitiesAt(LatLng location) {
		resetOverlays();
		loadingState.refreshOpportunities(location);
		updateLoadingVisibility();
	}

	private void resetOverlays() {
	}

  private String getMyString(String label) {
    return LocalizationManager.getInstance().lookup(label);
  }

	/**
	 * Disable the loading view
	 */
	private void hideLoadingView() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Read the camera position from default place in shared prefs
	 * @return cameraPosition
	 */
	private CameraPosition readSavedCameraPosition() {
	  CameraPosition result = null;
	  try {
	    SharedPreferences mgr = getActivity().getSharedPreferences("GEO_LOCATION_PREFERENCES_FILE", Context.MODE_PRIVATE);
	    int mapType = mgr.getInt("MAPTYPE", 1);
	    map.setMapType(mapType);

	    float lat = mgr.getFloat("LAT", 0);
	    float lng = mgr.getFloat("LNG", 0);
	    // The default zoom of 11.4 is above the load threshold of 11, so a first start loads
	    // opportunities without further zooming.
	    float zoom = mgr.getFloat("ZOOM", 11.4f);
	    // The defaults are 0, so a stored position of exactly 0,0 counts as none saved and falls
	    // back to the latest known location, then to the fixed coordinates.
	    if (lat == 0 && lng == 0) {
	      Location lastLocation = ((MobiAuditApplication) getActivity().getApplication()).geoBroker.latestLocation;
	      if (lastLocation != null) {
	        lat = (float) lastLocation.getLatitude();
	        lng = (float) lastLocation.getLongitude();
	      }
	      else {    // default view is the Capital Mall
	        lat = 38.88972f;
	        lng = -77.00889f;
	      }
	    }
	    result = CameraPosition.fromLatLngZoom(new LatLng(lat, lng), zoom);
	  }
    catch (Exception e) {
      // Any failure returns null, and setupMap then skips the saved-position branch.
      e.printStackTrace();
    }
	  return result;
	}

  private void setupLayoutStrings(View view) {
    ((TextView) view.findViewById(R.id.zoomin)).setText(
        getMyString("R.string.zoom_to_load"));
    ((TextView) view.findViewById(R.id.oo_tour_mode_message)).setText(
        getMyString("R.string.message_oo_in_tour_mode"));
  }

  private void refreshAtCameraCenter() {
    if (map == null)
      return;
    
    // don't bother if we're on the tour
    if (BaseApplication.isTourShown())
      return;
    
    lastLocation = map.getCameraPosition().target;
    loadOpportunitiesAt(lastLocation);
  }

  private void setupMap() {
    if (map == null) {
      ((MobiAudit) getActivity()).showMapUnavailable();
      return;
    }
    // configure the map
    map.setOnCameraChangeListener(this);
    
    // use saved map type, if it's been set (see onPause)
    if (savedMapType > -1) {
      map.setMapType(savedMapType);
    }
    // read the saved camera position if we haven't remembered it already
    if (savedCameraPosition == null) {
      // Preferences are read only while no position is cached, normally once per process, since
      // onPause refills the cache.
      savedCameraPosition = readSavedCameraPosition();
    }
    // If a center is requested, use this position
    if (getCenter() != null) {
      // To start with, it should zoom in and be enabled as normal
      map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(getCenter(), 11));
      // Then when it's done setting up, zoom in as far as requested
      map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(getCenter(), 14));
      
      // Recording the center before loading stops checkLocationChanged from loading the same area
      // again unless the camera moves more than 75.
      lastLocation = getCenter();
      loadOpportunitiesAt(lastLocation);
    } 
    // Otherwise if an old position is still saved, use it
    else if (savedCameraPosition != null) {
      map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(savedCameraPosition));

      // Tour mode only restores the zoom state and then clears the flag; it does not load
      // opportunities.
      if (isTourMode()) {
        lastLocation = savedCameraPosition.target;
        applyZoom(savedCameraPosition.zoom);
        setTourMode(false);
      } else {
        // ensure the markers are there if we are zoomed in
        if (savedCameraPosition.zoom >= 11 && !initialZoomDone) {
          initialZoomDone = true;
          lastLocation = savedCameraPosition.target;
          loadOpportunitiesAt(lastLocation);
        }
      }
    }

    listController.setMapAdapter(this);
    
    for (Profile profile : ProfileManager.getInstance().getActiveProfiles()) {
      listController.updateRows(profile.getId());
    }
    loadingState.setListener(this);
    refreshUi();
    
    // Runs after every branch so the zoom hint and clustering match the camera, whichever branch
    // was taken.
    applyZoom(map.getCameraPosition().zoom);
    updateLoadingVisibility();
    // check the loading visibility again a second later
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        updateLoadingVisibility();
      }
    }, 1000);
    
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (!"on".equals(prefs.getString("pref_oo_geofencing", getString(R.string.pref_oo_geofencing_default)))  
        && !BaseApplication.offlineMode) {
      // geofencing is off, ask to switch it on now
      BaseApplication.offlineMode = true;  // don't show again until app restart
      OptionDialogFragment.setLastTag("ENABLE_GEOFENCING_DIALOG");
      OptionDialogFragment dialog = OptionDialogFragment.newInstance();
      dialog.setTitle(getMyString("R.string.settings_geofence"));
      dialog.setMessage(getMyString("R.string.message_enable_geofencing"));
      dialog.setOkText(getMyString("R.string.string_yes"));
      dialog.setCancelText(getMyString("R.string.string_no"));
      OptionDialogFragment.setPositiveListener(new DialogInterface.OnClickListener() {
        @Override
        public void onClick (DialogInterface dialog, int which) {
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString("pref_oo_geofencing", "on");
          editor.commit();
        }
      });
      dialog.show(getActivity().getSupportFragmentManager(), "geofencingDialog");
    }
  }

  private void removeMapFragment() {
    try {
      Fragment map = getChildFragmentManager().findFragmentById(R.id.map_container);
      if (map != null) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.remove(map);
        ft.commit();     
      }
    }     
    catch (Exception e) { e.printStackTrace(); }
  }
  
  /** 
   * Configures the map's UI elements
   */
  private void configureMap() {
    map.setOnCameraChangeListener(this);
    map.setMyLocationEnabled(true);

    map.getUiSettings().setMyLocationButtonEnabled(true);
    map.setBuildingsEnabled(true);

    try {
      com.google.android.gms.maps.MapsInitializer.initialize(getActivity());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
	/**
	 * Make the loading view visible or invisible, depending on whether
	 * OpportunitiesManager has running loading tasks. Does nothing while
	 * the loading view has not been created.
	 */
	private void updateLoadingVisibility() {
	  if (loadingView != null) {
	    loadingView.setVisibility(OpportunitiesManager.getInstance().hasRunningTasks() ? View.VISIBLE : View.GONE);
	  }
	}

	/**
	 * Shows the list button with the count of loaded opportunities once there are any.
	 */
	private void refreshUi() {
		if (badgeView == null) {
			return;
		}
		int count = OpportunitiesManager.getInstance().getAllRows().size();
		int visibility = count > 0 ? View.VISIBLE : View.GONE;
		listView.setVisibility(visibility);
		listView.findViewById(R.id.buttonList).setVisibility(visibility);
		badgeView.setText(Integer.toString(count));
		badgeView.setVisibility(visibility);
	}

	/** Adds a marker to the map */
	protected com.google.android.gms.maps.model.Marker addMarker(com.google.android.gms.maps.model.MarkerOptions options) {
		return map.addMarker(options);
	}

	@Override
	public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
	  this.map = googleMap;
	  configureMap();
	  map.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
	    @Override
	    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
	      MarkerGroup group = listController.getGroupForMarker(marker);
	      loadingState.setRows(group.markers);
	      ((MobiAudit) getActivity()).showOpportunitiesList();
	      // Returning false leaves the map's own default marker click handling in place.
	      return false;
	    }
	  });
	}

  @Override
  public void onCameraChange(CameraPosition cameraPosition) {
    if (map == null)
      return;  // the map has already been released
    // Zoom state is reapplied only when the value changes, but the location check runs on every
    // camera callback.
    if (currentZoom != cameraPosition.zoom) {
      currentZoom = cameraPosition.zoom;
      applyZoom(currentZoom);
    }
    checkLocationChanged(cameraPosition.target);
  }

  public void setCenter(LatLng center) {
    this.center = center;
  }

	@Override
	public void onProfileUpdated(Profile profile) {
		listController.updateRows(profile.getId());
		updateLoadingVisibility();
		refreshUi();	
		if (profile.opposRefreshOnLoad) {
		  // Cleared before loading so each such update triggers one load.
		  profile.opposRefreshOnLoad = false;
      loadingState.loadOpportunities(profile, lastLocation);
		}
		if (!OpportunitiesManager.getInstance().hasRunningTasks() && refreshPending) {
			// Without a map the pending refresh stays flagged until a later update finds one.
			if(map != null) {
				refreshPending = false;
				checkLocationChanged(map.getCameraPosition().target);
			}
		}
	}

	@Override
	public void onImageLoaded(String file, Boolean found) {
		if (found) {
			listController.refreshGroups(file);
		}
	}

   public void setTourMode(boolean tourMode) {
          this.tourMode = tourMode;
    }
	
	@Override
	public void onProfileCleared(String id) {
		listController.reloadRows(id);
	}
	
  public boolean isTourMode() {
    return tourMode;
  }

  @Override
  public String getLabel() {
    return getMyString("R.string.title_open_opportunities");
  }

  @Override
  public int getCode() {
    return 20;
  }

  protected void clearMap() {
    map.clear();
    resetOverlays();
  }

  public LatLng getCenter() {
    return center;
  }
  
  protected com.google.android.gms.maps.Projection getProjection() {
    return this.map.getProjection();
  }
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keep track of most recent loading progress
		loadingState.setListener(this);
		listController = new OpportunityClusterer(getActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.oppos_fragment, menu);
		setMenuTitles(menu);
		MenuItem loadingItem = menu.findItem(R.id.menu_oppos_loading);
		loadingView = MenuItemCompat.getActionView(loadingItem);
		// loadingView exists only after the menu is created, so the visibility can be set here.
		updateLoadingVisibility();

		MenuItem listItem = menu.findItem(R.id.menu_oppos_list);
		listView = MenuItemCompat.getActionView(listItem);
		ImageButton button = (ImageButton) listView.findViewById(R.id.buttonList);
		button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	((MobiAudit) getActivity()).buttonOpportunitiesList(null);
        }});
		
		badgeView = (TextView) listView.findViewById(R.id.opportunitiesBadge);
		// The list button and badge start hidden; refreshUi shows them once opportunities are loaded.
		listView.setVisibility(View.GONE);
		button.setVisibility(View.GONE);
    badgeView.setVisibility(View.GONE);

	    refreshUi();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		BaseApplication.getInstance().applyLocaleSetting();
		setHasOptionsMenu(true);
		View view;
		try {
			// Inflated without a parent; any failure, including a missing class, returns no view.
			view = inflater.inflate(R.layout.opportunities, null);
			setupLayoutStrings(view);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} catch (java.lang.NoClassDefFoundError e) {
			e.printStackTrace();
			return null;
		}
		
		zoomHint = view.findViewById(R.id.zoomin);
		if (BaseApplication.isTourShown()) {
			view.findViewById(R.id.oo_tour_mode_message).setVisibility(View.VISIBLE);
		}
		com.google.android.gms.maps.SupportMapFragment mapFragment = new com.google.android.gms.maps.SupportMapFragment();
    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.add(R.id.map_container, mapFragment);
    transaction.commit();
    // The map instance arrives later in the onMapReady(...) callback, which sets map and configures it.
    mapFragment.getMapAsync(this);
    return view;
	}
	
	@Override
	public void onDestroyView() {
	  removeMapFragment();
	  super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_toggle_satellite) {
			// Switches to 4 when the type is 1, and to 1 from any other type.
			map.setMapType(1 == map.getMapType() ? 4 : 1);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
	  if (map == null) {
      loadingState.setListener(null);
      super.onPause();
      return;  // still called when there's no map
	  }
	  // cache camera position for next startup
	  savedCameraPosition = map.getCameraPosition();
	  savedMapType = map.getMapType();
	  // Detached so loading callbacks stop reaching this fragment while paused; setupMap
	  // reattaches it.
	  loadingState.setListener(null);
	  listController.setMapAdapter(null);
	  try {
	    // A failure while writing preferences must not stop the rest of the pause.
	    saveCameraPosition(savedCameraPosition);
	  }
    catch (Exception e) {
      e.printStackTrace();
    }
	  hideLoadingView();
	  // With map null, the callbacks that check it return early until onResume supplies a new map.
	  map = null;
	  super.onPause();
	}

	@Override
	public void onResume() {
    super.onResume();
    // The map is requested again on every resume because onPause drops it.
    com.google.android.gms.maps.SupportMapFragment mapFragment = (com.google.android.gms.maps.SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
    mapFragment.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
      @Override
      public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        map = googleMap;
        setupMap();
      }
    });
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    super.onSaveInstanceState(outState);
  }
}
