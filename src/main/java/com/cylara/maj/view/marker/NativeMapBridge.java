/*
 * Exposes a native map, drawn in a container over the web fragment, to page script through
 * JavaScript-interface methods that each take a callbackId. Each method hands a StringComputation
 * to runInBackground or runInBackgroundWithResult, and posts work on views or the map with
 * runOnMainThread. Answers go back through sendResult, while taps, drags and camera moves become
 * events sent with publishEvent. display must come first: it creates the SupportMapFragment, and
 * map, clusterManager and the listeners exist only after initMap runs. Groupable markers live in
 * markers and the cluster manager, non-groupable ones in markersById.
 */
package com.cylara.maj.view.marker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonElement;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cylara.maj.view.WebFragment;
import com.cylara.maj.view.bridge.BridgeApi;
import com.cylara.maj.view.bridge.ScriptDispatcher;
import com.cylara.maj.view.bridge.StringComputation;
import com.cylara.mobiaudit.model.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeMapBridge extends BridgeApi {

	/**
	 * The map fragment.
	 */
	SupportMapFragment mapFragment;

	/**
	 * The map instance.
	 */
	GoogleMap map;

	/**
	 * The groupable markers handed to the cluster manager.
	 */
	List<MapMarkerItem> markers = new ArrayList<>();

	/**
	 * Manages the clustering of groupable markers.
	 */
	private com.google.maps.android.clustering.ClusterManager<MapMarkerItem> clusterManager;

	/**
	 * Marker by ID, only used for non-groupable markers.
	 */
	final HashMap<String, com.google.android.gms.maps.model.Marker> markersById = new HashMap<>();

	/**
	 * map and clusterManager are set only here, so every method that uses them works only after
	 * this has run. The cluster manager becomes the map's marker click listener so taps reach the
	 * cluster and item listeners below. An initialZoomLevel that is null or negative leaves the
	 * zoom as it is, while 12.5 becomes zoomTo(12.5f).
	 */
	void initMap(GoogleMap googleMap, Double initialZoomLevel) {
		map = googleMap;

		Context context = fragment.getActivity();
		clusterManager = new com.google.maps.android.clustering.ClusterManager<>(context, map);
		map.setOnMarkerClickListener(clusterManager);

		com.google.maps.android.clustering.ClusterManager<MapMarkerItem> clusterManager = this.clusterManager;
		clusterManager.setRenderer(new ClusterRenderer(context, map, clusterManager));
		clusterManager.setOnClusterClickListener(new com.google.maps.android.clustering.ClusterManager.OnClusterClickListener<MapMarkerItem>() {

			@Override
			public boolean onClusterClick(com.google.maps.android.clustering.Cluster<MapMarkerItem> cluster) {
				// Reports every item in the tapped cluster in one MarkerClick event; returning
				// true consumes the tap so the map does no default handling of it.
				MapMarkerItem[] markerItems = new MapMarkerItem[cluster.getItems().size()];
				cluster.getItems().toArray(markerItems);
				sendMarkerClick(markerItems);
				return true;
			}
		});

		clusterManager.setOnClusterItemClickListener(new com.google.maps.android.clustering.ClusterManager.OnClusterItemClickListener<MapMarkerItem>() {

			@Override
			public boolean onClusterItemClick(MapMarkerItem mapMarkerItem) {
				// A single item is wrapped in a one-element array so the event has the same shape
				// as a cluster tap.
				MapMarkerItem[] markerItems = new MapMarkerItem[]{mapMarkerItem};
				sendMarkerClick(markerItems);
				return true;
			}
		});

		GoogleMap.OnCameraIdleListener cameraChangeListener = new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				// The cluster manager must hear camera idle to recompute clusters for the new zoom
				// and viewport before the page is told the move finished.
				NativeMapBridge.this.clusterManager.onCameraIdle();

				publishEvent("NativeMap.CameraMoveFinish", null);
			}
		};

		map.setOnCameraIdleListener(cameraChangeListener);

		// Registered on the cluster manager's marker collection, so it covers the markers that
		// manager renders, not the plain ones in markersById.
		clusterManager.getMarkerCollection().setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDragEnd(com.google.android.gms.maps.model.Marker marker) {
				// Maps the dragged map marker back to its item through the renderer; the item's
				// title is sent as the id, the same id used by MarkerClick and removeMarkers.
				MapMarkerItem markerItem = ((DefaultClusterRenderer<MapMarkerItem>) NativeMapBridge.this.clusterManager.getRenderer()).getClusterItem(marker);

				com.google.gson.JsonObject request = new com.google.gson.JsonObject();
				request.add("id", new com.google.gson.JsonPrimitive(markerItem.getTitle()));
				request.add("latitude", new com.google.gson.JsonPrimitive(marker.getPosition().latitude));
				request.add("longitude", new com.google.gson.JsonPrimitive(marker.getPosition().longitude));
				publishEvent("NativeMap.MarkerDrag", request.toString());

				// Storing the dropped position in the item and calling updateItem makes the
				// cluster manager work from the new position rather than the one given to
				// addMarkers.
				markerItem.setPosition(marker.getPosition());
				NativeMapBridge.this.clusterManager.updateItem(markerItem);
			}

			@Override
			public void onMarkerDragStart(com.google.android.gms.maps.model.Marker marker) {
				marker.getId();
			}

			@Override
			public void onMarkerDrag(com.google.android.gms.maps.model.Marker marker) {
				marker.getId();
			}
		});

		// The my-location layer is turned on only when fine location permission is already
		// granted, since nothing here asks for it; the built-in button that recenters on it stays
		// hidden.
		if (androidx.core.content.ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
			== PackageManager.PERMISSION_GRANTED) {
			if (map != null) {
				map.setMyLocationEnabled(true);
				map.getUiSettings().setMyLocationButtonEnabled(false);
			}
		}

		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				// The payload is the latitude/longitude object from latLngToJson; the long click
				// below sends the same shape under its own event name.
				JsonElement latLngObject = latLngToJson(latLng);
				publishEvent("NativeMap.MapClick", latLngObject.toString());
			}
		});

		map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng latLng) {
				JsonElement latLng2 = latLngToJson(latLng);
				publishEvent("NativeMap.MapLongClick", latLng2.toString());
			}
		});

		if (initialZoomLevel != null && initialZoomLevel >= 0) {
			map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(initialZoomLevel.floatValue()));
		}
	}

	/**
	 * The web fragment associated with this bridge.
	 */
	final WebFragment fragment;

	public NativeMapBridge(ScriptDispatcher dispatcher, WebFragment fragment) {
		super(dispatcher);
		this.fragment = fragment;
	}

	@Override
	public String getName() {
		return "NativeMapBridgeAPI";
	}

	@Override
	public String getVersion() {
		return "1.0.0";
	}

	@Override
	public int getVersionCode() {
		return 10000;
	}

	/**
	 * Looks the container up in the fragment's current view on each call, so the fragment's view
	 * must exist; display, hide and destroy all reach the container through here.
	 */
	public RelativeLayout getContainer() {
		return fragment.getView().findViewById(R.id.nativeMapContainer);
	}

	/**
	 * Builds {"latitude": lat, "longitude": lng}, the position shape used by the click events and
	 * by CameraSnapshotTask.
	 */
	com.google.gson.JsonObject latLngToJson(LatLng latLng) {
		com.google.gson.JsonObject latLngData = new com.google.gson.JsonObject();
		latLngData.add("latitude", new com.google.gson.JsonPrimitive(latLng.latitude));
		latLngData.add("longitude", new com.google.gson.JsonPrimitive(latLng.longitude));
		return latLngData;
	}

	/**
	 * Builds one floating button per entry of a JSON array of objects with id and imageURL, then
	 * adds them all to actionButtonsContainer in one main-thread step. compute returns null and
	 * never calls sendResult, so what the caller gets back is left to runInBackgroundWithResult.
	 */
	@android.webkit.JavascriptInterface
	public void addActionButtons(final int callbackId, final String json) {
		runInBackgroundWithResult(callbackId, new StringComputation() {
			@Override
			public String compute() {
				com.google.gson.JsonArray actionButtonsData = com.google.gson.JsonParser.parseString(json).getAsJsonArray();

				final List<View> actionButtons= new ArrayList<>();
				for (JsonElement m : actionButtonsData) {
					com.google.gson.JsonObject actionButtonData = m.getAsJsonObject();
					String url = actionButtonData.getAsJsonPrimitive("imageURL").getAsString();
					// A URL that is not absolute http(s), not a data image and not empty is taken
					// as relative to the active profile's URL: "icons/a.png" becomes the profile
					// URL plus "/icons/a.png".
					if (!url.startsWith("http://") && !url.startsWith("https://")
						&& !url.startsWith("data:image/") && url.length() != 0) {
						url = ProfileManager.getInstance().getActiveProfile().getUrl() + "/" + url;
					}
					InputStream is = null;
					if (url.startsWith("data:image/")) {
						// Keeps the text after the first comma; with no comma indexOf gives -1, so
						// the whole string is used.
						String base64Image = url.substring(url.indexOf(",") + 1);
						// Percent-decoding turns each '+' into a space and would corrupt the
						// Base64, so only payloads without '+' are decoded; this undoes escapes
						// such as %2F back to '/'. A decode failure is printed and the text is
						// used as it was.
						if (!base64Image.contains("+")) {
							try {
								base64Image = URLDecoder.decode(base64Image, "UTF-8");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						byte[] decodedString = Base64.decode(base64Image, Base64.DEFAULT);
						is = new ByteArrayInputStream(decodedString);
					} else if (url.length() != 0) {
						try {
							is = (InputStream) new URL(url).getContent();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					String id = actionButtonData.getAsJsonPrimitive("id").getAsString();

					FloatingActionButton button = new FloatingActionButton(fragment.getContext());

					// The tag carries the id; the click listener and removeActionButtons both read
					// it back as a String.
					button.setTag(id);

					int color = Color.WHITE;
					ColorStateList colorStateList = ColorStateList.valueOf(color);
					ViewCompat.setBackgroundTintList(button, colorStateList);

					// The stream is closed in finally whether or not the drawable is created from
					// it.
					if (is != null) {
						try {
							button.setImageDrawable(Drawable.createFromStream(is, "src name"));
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					final float scale = fragment.getResources().getDisplayMetrics().density;

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
					);

					// 16 dp in whole pixels: at density 2.75 this is 44. Left, right and bottom
					// get this margin, top gets none.
					int sixteenDp = (int) (16 * scale);

					params.setMargins(sixteenDp, 0, sixteenDp, sixteenDp);

					button.setLayoutParams(params);

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String id = (String) view.getTag();
							sendActionButtonTap(id);
						}
					});

					actionButtons.add(button);
				}

				// The buttons are collected first and attached together on the main thread; errors
				// there, such as a missing fragment view, are only printed.
				runOnMainThread(() -> {
					try {
						View container = fragment.getView();
						LinearLayout linearLayout = container.findViewById(R.id.actionButtonsContainer);
						for (View actionButton : actionButtons) {
							linearLayout.addView(actionButton);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				});

				return null;
			}
		});
	}

	/**
	 * Parses {"markers": [...]} whose entries carry id, latitude, longitude and optional
	 * draggable, groupable and image. On the main thread, groupable markers go through the cluster
	 * manager and the others become plain map markers. Parsing and adding share one try, so any
	 * failure, such as an entry with no id, is reported through sendResult.
	 */
	@android.webkit.JavascriptInterface
    public void addMarkers(final int callbackId, final String json) {
        runInBackground(callbackId, new StringComputation() {
            @Override
            public String compute() {
                runOnMainThread(() -> {
                    try {
                        com.google.gson.JsonObject data = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
                        com.google.gson.JsonArray markersData = data.getAsJsonArray("markers");

						List<MapMarkerItem> groupableMarkers = new ArrayList<>();
						List<MapMarkerItem> nonGroupableMarkers = new ArrayList<>();

                        for (JsonElement m : markersData) {
                            com.google.gson.JsonObject markerData = m.getAsJsonObject();
                            double lat = markerData.getAsJsonPrimitive("latitude").getAsDouble();
                            double lng = markerData.getAsJsonPrimitive("longitude").getAsDouble();
                            String id = markerData.getAsJsonPrimitive("id").getAsString();
                            // Defaults when a key is absent: not draggable, and groupable.
                            boolean draggable = false;
                            boolean groupable = true;
                            if (markerData.has("draggable")) {
                                draggable = markerData.getAsJsonPrimitive("draggable").getAsBoolean();
                            }
                            if (markerData.has("groupable")) {
                                groupable = markerData.getAsJsonPrimitive("groupable").getAsBoolean();
                            }
                            String imageKey = null;
                            if (markerData.has("image")) {
                                imageKey = markerData.getAsJsonPrimitive("image").getAsString();
                            }

                            MapMarkerItem markerItem = new MapMarkerItem(
                                new LatLng(lat, lng), id, imageKey, draggable, groupable
                            );

							if (markerItem.isGroupable()) {
								groupableMarkers.add(markerItem);
							} else {
								nonGroupableMarkers.add(markerItem);
							}
                        }

                        // Groupable items go both to the cluster manager and to markers, the list
                        // removeMarkers searches by title; cluster() then re-renders so the new
                        // items appear.
                        clusterManager.addItems(groupableMarkers);
                        markers.addAll(groupableMarkers);

                        clusterManager.cluster();

                        // Non-groupable markers bypass clustering: each is drawn on its own, and
                        // after this they can only be found by title in markersById.
                        for (MapMarkerItem markerItem : nonGroupableMarkers) {
                            com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
                            markerOptions.position(markerItem.getPosition());
                            // A null icon id leaves the map's default marker icon.
                            Integer resId = ClusterRenderer.getIconResId(markerItem.getSnippet());
                            if (resId != null) {
                                markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(resId.intValue()));
                            }
                            com.google.android.gms.maps.model.Marker marker = map.addMarker(markerOptions);
                            // The item is kept as the marker's tag.
                            marker.setTag(markerItem);
                            synchronized (markersById) {
                                // A repeated id replaces the earlier entry, so only the latest
                                // marker with that id can be found here.
                                markersById.put(markerItem.getTitle(), marker);
                            }
                        }

                        sendResult(callbackId, null, null);
                    } catch (Exception e) {
                        sendResult(callbackId, e, null);
                    }
                });

                return null;
            }
        });
    }

	/**
	 * Shows a message of type info (the default), success, warning or error; any other type falls
	 * back to info, so "notice" is shown as info.
	 */
	@JavascriptInterface
	public void addOverlayMessage(final int callbackId, final String json) {
		runInBackgroundWithResult(callbackId, new StringComputation() {
			@Override
			public String compute() {
				runOnMainThread(() -> {
					com.google.gson.JsonObject overlayData = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
					String message = overlayData.getAsJsonPrimitive("message").getAsString();
					String type = "info";
					if (overlayData.has("type")) {
						type = overlayData.getAsJsonPrimitive("type").getAsString();
					}

					Set<String> validTypes = new HashSet<>();
					validTypes.add("info");
					validTypes.add("success");
					validTypes.add("warning");
					validTypes.add("error");

					if (!validTypes.contains(type)) {
						type = "info";
					}

					View container = fragment.getView();
					TextView textView = container.findViewById(R.id.nativeMapOverlayMessage);
					TextView infoMessage = container.findViewById(R.id.nativeMapOverlayMessageInfo);
					// Info uses its own TextView, while the other three types share
					// nativeMapOverlayMessage with a background per type; exactly one of the two
					// views is left visible.
					if ("info".equals(type)) {
						infoMessage.setText(message);
						textView.setVisibility(View.GONE);
						infoMessage.setVisibility(View.VISIBLE);
					} else {
						int backgroundId;
						if ("success".equals(type)) {
							backgroundId = R.drawable.zoom_to_load_bg_success_bottom;
						} else if ("warning".equals(type)) {
							backgroundId = R.drawable.zoom_to_load_bg_warning_bottom;
						} else {
							// Reached only for "error", because unknown types were turned into
							// info above.
							backgroundId = R.drawable.zoom_to_load_bg_bottom;
						}

						textView.setBackgroundResource(backgroundId);
						textView.setText(message);
						infoMessage.setVisibility(View.GONE);
						textView.setVisibility(View.VISIBLE);
					}
				});
				return null;
			}
		});
	}

	/**
	 * Moves the camera to latitude and longitude with animation, and also changes the zoom when
	 * zoomLevel is present and not negative: {"latitude":1,"longitude":2,"zoomLevel":-1} keeps the
	 * current zoom. The answer is sent as soon as the animation starts, not when it ends.
	 */
	@android.webkit.JavascriptInterface
	public void center(final int callbackId, final String json) {
		runInBackground(callbackId, new StringComputation() {
			@Override
			public String compute() {
				runOnMainThread(() -> {
					try {
						com.google.gson.JsonObject data = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
						double lat = data.getAsJsonPrimitive("latitude").getAsDouble();
						double lng = data.getAsJsonPrimitive("longitude").getAsDouble();

						Double zoomLevel = null;

						if (data.has("zoomLevel")) {
							zoomLevel = data.getAsJsonPrimitive("zoomLevel").getAsDouble();
						}

						com.google.android.gms.maps.CameraUpdate update;

						if (zoomLevel == null || zoomLevel.doubleValue() < 0) {
							update = com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(lat, lng));
						} else {
							float zoom = zoomLevel.floatValue();

							update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom);
						}
						map.animateCamera(update);
						sendResult(callbackId, null, null);
					} catch (Exception e) {
						sendResult(callbackId, e, null);
					}
				});

				return null;
			}
		});
	}

	/**
	 * Hides the container and removes the map fragment on the main thread, also clearing markers
	 * and hiding the non-info overlay message.
	 */
	@android.webkit.JavascriptInterface
	public void destroy(final int callbackId) {
		runInBackground(callbackId, new StringComputation() {
			@Override
			public String compute() {
				runOnMainThread(() -> {
					try {
						markers.clear();
						getContainer().setVisibility(View.GONE);
						androidx.fragment.app.FragmentTransaction fragmentManager = fragment.getFragmentManager().beginTransaction();
						fragmentManager.remove(mapFragment);
						fragmentManager.commit();
						// With mapFragment null, the next display creates a new fragment and waits
						// for a new ready map instead of only showing the container.
						mapFragment = null;
						View container = fragment.getView();
						TextView textView = container.findViewById(R.id.nativeMapOverlayMessage);
						textView.setVisibility(View.GONE);
						sendResult(callbackId, null, null);
					} catch (Exception e) {
						sendResult(callbackId, e, null);
					}
				});
				return null;
			}
		});
	}

	/**
	 * The display() task. ReadyCallback reaches this bridge through nativeMap once the map is
	 * ready.
	 */
	abstract class MapInitTask extends StringComputation {
		final NativeMapBridge nativeMap = NativeMapBridge.this;
	}

	/**
	 * Shows the map container inset by top, left, bottom and right margins given in dp, optionally
	 * fading it in, and creates the map fragment on the first call. Play services must be
	 * available; otherwise a PlayServicesException carrying the status code is the answer.
	 */
	@android.webkit.JavascriptInterface
	public void display(final int callbackId, final String json) {
		runInBackground(callbackId, new MapInitTask() {
			@Override
			public String compute() {
				runOnMainThread(() -> {
					try {
						GoogleApiAvailability api = GoogleApiAvailability.getInstance();
						int status = api.isGooglePlayServicesAvailable(fragment.getContext());
						// 0 is the success status returned by isGooglePlayServicesAvailable.
						if (status != 0) {
							Exception e = new PlayServicesException(status);
							sendResult(callbackId, e, null);
							return;
						}
						int top = 0;
						int left = 0;
						int bottom = 0;
						int right = 0;
						JSONObject data;
						try {
							data = new JSONObject(json);
						} catch (JSONException e) {
							// Rethrown so the outer catch reports the parse failure through
							// sendResult.
							throw new RuntimeException(e);
						}

						top = data.optInt("top", 0);
						left = data.optInt("left", 0);
						bottom = data.optInt("bottom", 0);
						right = data.optInt("right", 0);
						boolean shouldAnimate = data.optBoolean("shouldAnimate", false);
						Double initialZoomLevel = null;
						if (data.has("initialZoomLevel")) {
							// A key that is present but not a number yields -1, which initMap
							// skips because it is negative; an absent key leaves null.
							initialZoomLevel = data.optDouble("initialZoomLevel", -1);
						}

						final float scale = fragment.getResources().getDisplayMetrics().density;

						RelativeLayout container = getContainer();
						container.setAlpha(1.0f);
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
						// Margins are dp times density, truncated to whole pixels: left 10 at
						// density 2.75 gives 27.
						params.setMargins(
							(int) (left * scale),
							(int) (top * scale),
							(int) (right * scale),
							(int) (bottom * scale)
						);
						container.setLayoutParams(params);

						if (shouldAnimate) {
							container.setAlpha(0.0f);
							container.setVisibility(View.VISIBLE);
							// setListener(null) drops a HideAnimationListener that an earlier
							// animated hide may have left on this view's animator; otherwise its
							// onAnimationEnd would hide the container again and resend an old
							// callbackId when this fade-in ends.
							getContainer().animate()
								.alpha(1.0f)
								.setDuration(400)
								.setListener(null);
						} else {
							container.setAlpha(1.0f);
							container.setVisibility(View.VISIBLE);
						}

						// The map fragment is created only once. Later calls only re-lay out and
						// show the container (and answer at once), so their initialZoomLevel is not used.
						if (mapFragment == null) {
							mapFragment = new SupportMapFragment();
							androidx.fragment.app.FragmentTransaction fragmentManager = fragment.getFragmentManager().beginTransaction();
							fragmentManager.replace(R.id.mapFragmentContainer, mapFragment);
							fragmentManager.commit();

							// The first call is not answered here. Inside the lambda, this is the
							// MapInitTask, which ReadyCallback receives together with the zoom
							// level and callbackId for when the map is ready.
							mapFragment.getMapAsync(new ReadyCallback(this, initialZoomLevel, callbackId));
						} else {
							sendResult(callbackId, null, null);
						}
					} catch (Exception e) {
						sendResult(callbackId, e, null);
					}
				});

				return null;
			}
		});
	}

	/**
	 * Publishes an ActionButtonTap event with {"id": tag} for the button that was tapped.
	 */
	public void sendActionButtonTap(final String id) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				com.google.gson.JsonObject request = new com.google.gson.JsonObject();
				request.add("id", new com.google.gson.JsonPrimitive(id));
				publishEvent("NativeMap.ActionButtonTap", request.toString());
			}
		});
	}

	/**
	 * Publishes one MarkerClick event whose "clicked" array holds each item's title in the order
	 * given; a single tapped item still arrives as a one-element array.
	 */
	public void sendMarkerClick(final MapMarkerItem[] markerItems) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				com.google.gson.JsonObject request = new com.google.gson.JsonObject();
				com.google.gson.JsonArray markerIds = new com.google.gson.JsonArray();
				for (MapMarkerItem markerItem : markerItems) {
					markerIds.add(markerItem.getTitle());
				}
				request.add("clicked", markerIds);
				publishEvent("NativeMap.MarkerClick", request.toString());
			}
		});
	}

	@JavascriptInterface
	public void getCamera(final int callbackId) {
		// CameraCallback answers through CameraSnapshotTask, not through the value its compute
		// returns.
		runInBackground(callbackId, new CameraCallback(this, callbackId));
	}

	/**
	 * Hides the container, fading alpha to 0 over 400 ms when shouldAnimate is true. The literal
	 * string "undefined" is treated as no options, and a parse error is reported at once.
	 */
	@JavascriptInterface
	public void hide(final int callbackId, final String json) {
		runInBackground(callbackId, new StringComputation() {
			@Override
			public String compute() {
				boolean shouldAnimate = false;
				try {
					if (!"undefined".equals(json)) {
						com.google.gson.JsonObject request = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
						if (request.has("shouldAnimate")) {
							shouldAnimate = request.getAsJsonPrimitive("shouldAnimate").getAsBoolean();
						}
					}

					final boolean finalShouldAnimate = shouldAnimate;

					runOnMainThread(() -> {
						// An animated hide answers only when HideAnimationListener sees the fade
						// end, while the plain hide answers right away. The fade leaves alpha at
						// 0, which display sets back to 1.
						if (finalShouldAnimate) {
							getContainer().animate()
								.alpha(0.0f)
								.setDuration(400)
								.setListener(new HideAnimationListener(NativeMapBridge.this, callbackId));
						} else {
							getContainer().setVisibility(View.GONE);
							sendResult(callbackId, null, null);
						}
					});
				} catch (Exception e) {
					sendResult(callbackId, e, null);
				}
				return null;
			}
		});
	}

	/**
	 * Removes the action buttons whose tags appear in a JSON array of ids, so ["a"] removes only
	 * the button tagged "a". Null, "", "undefined" or an empty array removes every button in the
	 * container.
	 */
	@android.webkit.JavascriptInterface
    public void removeActionButtons(final int callbackId, final String json) {
        runInBackgroundWithResult(callbackId, new StringComputation() {
            @Override
            public String compute() {
                final com.google.gson.JsonArray actionButtons;
                int count = 0;
                if (json != null && !json.equals("undefined") && !json.equals("")) {
                    actionButtons = com.google.gson.JsonParser.parseString(json).getAsJsonArray();
                    count = actionButtons.size();
                } else {
                    actionButtons = null;
                }

                final int count2 = count;
                runOnMainThread(() -> {
                    View container = fragment.getView();

                    LinearLayout linearLayout = container.findViewById(R.id.actionButtonsContainer);

                    if (count2 > 0) {
                        // Matches are collected first and removed afterwards, because removing
                        // children while walking them by index would shift the later ones and skip
                        // some.
                        List<View> viewsToRemove = new ArrayList<>();

                        int buttonCount = linearLayout.getChildCount();
                        for (int i = 0; i < buttonCount; i++) {
                            View button = linearLayout.getChildAt(i);
                            // JsonPrimitive equality compares the string value, so a tag matches
                            // an id with the same text; every child's tag is read as a String.
                            if (actionButtons.contains(new com.google.gson.JsonPrimitive((String) button.getTag()))) {
                                viewsToRemove.add(button);
                            }
                        }

                        for (View view : viewsToRemove) {
                            linearLayout.removeView(view);
                        }
                    } else {
                        linearLayout.removeAllViews();
                    }
                });

                return null;
            }
        });
    }

	/**
	 * Removes markers by id from both stores: groupable items matched by title in markers and the
	 * cluster manager, and plain markers in markersById. Empty input (null, "", "undefined" or [])
	 * removes all of them, and ids found in neither store are ignored.
	 */
	@android.webkit.JavascriptInterface
    public void removeMarkers(final int callbackId, final String json) {
        runInBackground(callbackId, new StringComputation() {
            @Override
            public String compute() {
                runOnMainThread(() -> {
                    try {
                        com.google.gson.JsonArray ids = null;
                        int count = 0;

                        if (json != null && !json.equals("undefined") && !json.equals("")) {
                            ids = com.google.gson.JsonParser.parseString(json).getAsJsonArray();
                            count = ids.size();
                        }

                        if (count > 0) {
                            Set<String> keys = new HashSet<>();
                            for (JsonElement m : ids) {
                                keys.add(m.getAsString());
                            }
                            List<MapMarkerItem> markersToRemove = new ArrayList<>();
                            for (MapMarkerItem markerItem : markers) {
                                String id = markerItem.getTitle();
                                if (keys.contains(id)) {
                                    markersToRemove.add(markerItem);
                                }
                            }
                            clusterManager.removeItems(markersToRemove);
                            markers.removeAll(markersToRemove);

                            for (JsonElement m : ids) {
                                String id = m.getAsString();
                                com.google.android.gms.maps.model.Marker marker = markersById.get(id);
                                if (marker != null) {
                                    marker.remove();
                                    markersById.remove(id);
                                }
                            }
                        } else {
                            // Every groupable item is taken out of the cluster manager before the
                            // list is cleared, then every plain marker is removed from the map.
                            clusterManager.removeItems(markers);
                            markers.clear();

                            synchronized (markersById) {
                                for (com.google.android.gms.maps.model.Marker marker : markersById.values()) {
                                    marker.remove();
                                }
                                markersById.clear();
                            }
                        }
                        // Reclusters after either branch so removed items disappear from the map
                        // before the answer is sent.
                        clusterManager.cluster();
                        sendResult(callbackId, null, null);
                    } catch (Exception e) {
                        sendResult(callbackId, e, null);
                    }
                });
                return null;
            }
        });
    }

	/**
	 * Hides both overlay views, whichever one addOverlayMessage left visible.
	 */
	@JavascriptInterface
	public void removeOverlayMessage(final int callbackId) {
		runInBackgroundWithResult(callbackId, new StringComputation() {
			@Override
			public String compute() {
				runOnMainThread(() -> {
					View container = fragment.getView();
					TextView warning = container.findViewById(R.id.nativeMapOverlayMessage);
					TextView info = container.findViewById(R.id.nativeMapOverlayMessageInfo);
					warning.setVisibility(View.GONE);
					info.setVisibility(View.GONE);
				});

				return null;
			}
		});
	}

	/**
	 * Sets the upper zoom limit on the map, which initMap must already have set. Like the minimum
	 * setter below, it sends no result itself and leaves the answer to runInBackgroundWithResult.
	 */
	@android.webkit.JavascriptInterface
	public void setMaximumZoomLevel(int callbackId, final float level) {
		runInBackgroundWithResult(callbackId, new StringComputation() {
			@Override
			public String compute() {
				runOnMainThread(() -> map.setMaxZoomPreference(level));
				return null;
			}
		});
	}

	@android.webkit.JavascriptInterface
	public void setMinimumZoomLevel(int callbackId, final float level) {
		runInBackgroundWithResult(callbackId, new StringComputation() {
			@Override
			public String compute() {
				runOnMainThread(() -> map.setMinZoomPreference(level));
				return null;
			}
		});
	}

	/**
	 * Animates to the given zoom level and answers as soon as the animation starts.
	 */
	@android.webkit.JavascriptInterface
	public void setZoomLevel(final int callbackId, final float level) {
		runInBackground(callbackId, new StringComputation() {
			@Override
			public String compute() {
				runOnMainThread(() -> {
					try {
						map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(level));
						sendResult(callbackId, null, null);
					} catch (Exception e) {
						sendResult(callbackId, e, null);
					}
				});

				return null;
			}
		});
	}

	@android.webkit.JavascriptInterface
	public void takeSnapshot(final int callbackId) {
		runInBackground(callbackId, new SnapshotRequest(this) {
			@Override
			public String compute() {
				runOnMainThread(() -> {
					try {
						// Inside the lambda, this is the SnapshotRequest instance;
						// MapSnapshotCallback gets it with callbackId and sends the answer for a
						// snapshot that starts, so only a failure to start one is reported here.
						map.snapshot(new MapSnapshotCallback(this, callbackId));
					} catch (Exception e) {
						sendResult(callbackId, e, null);
					}
				});

				return null;
			}
		});
	}
}
