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

import b.i.m.v;

import c.b.b.b.b.e_2;
import c.b.e.l;
import c.b.f.a.e.e.b_2;

import com.NEWmobiAudit.R;
import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.i;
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

/**
 * Exposes a native map to the web page through JavascriptInterface methods. Every method hops to
 * the main thread before touching the map or views, answers its callbackId through sendResult, and
 * reports user actions as "NativeMap.*" events through publishEvent. Groupable markers live in the
 * cluster manager and in markers. Non-groupable markers are placed directly on the map and indexed
 * in markersById.
 */
public class NativeMapBridge extends BridgeApi {

	/**
	 * The map fragment.
	 */
	private i mapFragment;

	/**
	 * The map instance.
	 */
	c_2 map;

	/**
	 * The groupable markers handed to the cluster manager.
	 */
	List<MapMarkerItem> markers = new ArrayList<>();

	/**
	 * Manages the clustering of groupable markers.
	 */
	private c.b.f.a.e.c_2<MapMarkerItem> clusterManager;

	/**
	 * Marker by ID, only used for non-groupable markers.
	 */
	final HashMap<String, com.google.android.gms.maps.model.c_2> markersById = new HashMap<>();

	/**
	 * Wires all map listeners: cluster and item clicks, camera moves, marker drags and map clicks.
	 * It then applies the optional initial zoom.
	 */
	private void initMap(c_2 googleMap, Double initialZoomLevel) {
		map = googleMap;

		Context context = fragment.getActivity();
		clusterManager = new c.b.f.a.e.c_2<>(context, map);
		map.a((c_2.g_2) clusterManager);

		// Local alias of the field assigned just above. The listeners read the field through
		// NativeMapBridge.this.
		c.b.f.a.e.c_2<MapMarkerItem> clusterManager = this.clusterManager;
		clusterManager.a(new ClusterRenderer(context, map, clusterManager));
		clusterManager.a(new c.b.f.a.e.c_2.c_3<MapMarkerItem>() {

			@Override
			public boolean a(c.b.f.a.e.a_2<MapMarkerItem> cluster) {
				// A cluster click reports every member id in a single MarkerClick event. Returning
				// true reports the click as handled.
				MapMarkerItem[] markerItems = new MapMarkerItem[cluster.a().size()];
				cluster.a().toArray(markerItems);
				sendMarkerClick(markerItems);
				return true;
			}
		});

		clusterManager.a(new c.b.f.a.e.c_2.e_2<MapMarkerItem>() {

			@Override
			public boolean a(MapMarkerItem mapMarkerItem) {
				MapMarkerItem[] markerItems = new MapMarkerItem[]{mapMarkerItem};
				sendMarkerClick(markerItems);
				return true;
			}
		});

		c_2.c_3 cameraChangeListener = new c_2.c_3() {
			@Override
			public void U() {
				// The cluster manager is updated before the page is told the move finished.
				NativeMapBridge.this.clusterManager.U();

				publishEvent("NativeMap.CameraMoveFinish", null);
			}
		};

		map.a(cameraChangeListener);

		clusterManager.d().a(new c_2.h_2() {
			@Override
			public void c(com.google.android.gms.maps.model.c_2 marker) {
				// The drag event is published with the marker's dropped position first. The item
				// is then moved and handed back to the cluster manager, so later clustering uses
				// the new position.
				MapMarkerItem markerItem = (MapMarkerItem) ((b_2) NativeMapBridge.this.clusterManager.f()).a(marker);

				c.b.e.o request = new c.b.e.o();
				request.a("id", new c.b.e.r(markerItem.getId()));
				request.a("latitude", new c.b.e.r(marker.b().b));
				request.a("longitude", new c.b.e.r(marker.b().c));
				publishEvent("NativeMap.MarkerDrag", request.toString());

				markerItem.setPosition(marker.b());
				NativeMapBridge.this.clusterManager.a(markerItem);
			}

			@Override
			public void d(com.google.android.gms.maps.model.c_2 marker) {
				marker.a();
			}

			@Override
			public void e(com.google.android.gms.maps.model.c_2 marker) {
				marker.a();
			}
		});

		// The location layer is enabled only when fine location is already granted. Otherwise it
		// is skipped and no permission is requested.
		if (androidx.core.content.a_2.a(fragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
			== PackageManager.PERMISSION_GRANTED) {
			if (map != null) {
				map.b(true);
				map.e().a(false);
			}
		}

		map.a(new c_2.e_2() {
			@Override
			public void b(LatLng latLng) {
				// MapClick and MapLongClick both send {"latitude": .., "longitude": ..}, built by
				// latLngToJson.
				l latLngObject = latLngToJson(latLng);
				publishEvent("NativeMap.MapClick", latLngObject.toString());
			}
		});

		map.a(new c_2.f_2() {
			@Override
			public void a(LatLng latLng) {
				l latLng2 = latLngToJson(latLng);
				publishEvent("NativeMap.MapLongClick", latLng2.toString());
			}
		});

		// Applied only when given and not negative. display() passes -1 when the key is present
		// but not numeric, so that case is skipped as well.
		if (initialZoomLevel != null && initialZoomLevel >= 0) {
			map.b(com.google.android.gms.maps.b_2.a(initialZoomLevel.floatValue()));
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

	public RelativeLayout getContainer() {
		return fragment.getView().findViewById(R.id.nativeMapContainer);
	}

	/**
	 * Builds {"latitude": .., "longitude": ..}. This is used for click events and for the camera
	 * snapshot.
	 */
	c.b.e.o latLngToJson(LatLng latLng) {
		c.b.e.o latLngData = new c.b.e.o();
		latLngData.a("latitude", new c.b.e.r(latLng.b));
		latLngData.a("longitude", new c.b.e.r(latLng.c));
		return latLngData;
	}

	@android.webkit.JavascriptInterface
	public void addActionButtons(final int callbackId, final String json) {
		runInBackgroundWithResult(callbackId, new StringComputation() {
			@Override
			public String compute() {
				c.b.e.i actionButtonsData = c.b.e.q.b(json).a();

				final List<View> actionButtons= new ArrayList<>();
				for (l m : actionButtonsData) {
					c.b.e.o actionButtonData = m.b();
					String url = actionButtonData.d("imageURL").d();
					// A relative imageURL is resolved against the active profile. For example,
					// "img/a.png" becomes profileUrl + "/img/a.png". An empty URL stays empty and
					// yields a button without an icon.
					if (!url.startsWith("http://") && !url.startsWith("https://")
						&& !url.startsWith("data:image/") && url.length() != 0) {
						url = ProfileManager.k().getActiveProfile().getUrl() + "/" + url;
					}
					InputStream is = null;
					if (url.startsWith("data:image/")) {
						// The payload is everything after the first comma. If there is no comma,
						// indexOf gives -1 and the whole string is used. URL-decoding is skipped
						// when a '+' is present, because URLDecoder would turn it into a space and
						// corrupt the base64. If decoding fails, the raw string is used.
						String base64Image = url.substring(url.indexOf(",") + 1);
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
					String id = actionButtonData.d("id").d();

					FloatingActionButton button = new FloatingActionButton(fragment.getContext());

					// The id is stored as the tag. The click handler and removeActionButtons both
					// find the button by this tag.
					button.setTag(id);

					int color = Color.WHITE;
					ColorStateList colorStateList = ColorStateList.valueOf(color);
					v.a(button, colorStateList);

					if (is != null) {
						button.setImageDrawable(Drawable.createFromStream(is, "src name"));
					}

					final float scale = fragment.getResources().getDisplayMetrics().density;

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
					);

					// Margins of 16dp in pixels. At density 2.0 this gives 32px on the left, right
					// and bottom.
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

				// Buttons are built off the main thread but attached on it. If the container view
				// is gone, the error is logged and the buttons are dropped.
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

	@android.webkit.JavascriptInterface
    public void addMarkers(final int callbackId, final String json) {
        runInBackground(callbackId, new StringComputation() {
            @Override
            public String compute() {
                runOnMainThread(() -> {
                    try {
                        // Expects {"markers": [{latitude, longitude, id, draggable?, groupable?,
                        // image?}]}. draggable defaults to false and groupable to true. A parse
                        // error aborts before any marker is added.
                        c.b.e.o data = c.b.e.q.b(json).b();
                        c.b.e.i markersData = data.b("markers");

						List<MapMarkerItem> groupableMarkers = new ArrayList<>();
						List<MapMarkerItem> nonGroupableMarkers = new ArrayList<>();

                        for (l m : markersData) {
                            c.b.e.o markerData = m.b();
                            double lat = markerData.d("latitude").n();
                            double lng = markerData.d("longitude").n();
                            String id = markerData.d("id").d();
                            boolean draggable = false;
                            boolean groupable = true;
                            if (markerData.e("draggable")) {
                                draggable = markerData.d("draggable").m();
                            }
                            if (markerData.e("groupable")) {
                                groupable = markerData.d("groupable").m();
                            }
                            String imageKey = null;
                            if (markerData.e("image")) {
                                imageKey = markerData.d("image").d();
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

                        // Groupable items go to the cluster manager and are tracked in markers, so
                        // removeMarkers can find them by id.
                        clusterManager.a(groupableMarkers);
                        markers.addAll(groupableMarkers);

                        clusterManager.a();

                        for (MapMarkerItem markerItem : nonGroupableMarkers) {
                            com.google.android.gms.maps.model.d_2 markerOptions = new com.google.android.gms.maps.model.d_2();
                            markerOptions.a(markerItem.getPosition());
                            // When no resource matches the image key, the marker keeps the default
                            // icon.
                            Integer resId = ClusterRenderer.getIconResource(markerItem.getImage());
                            if (resId != null) {
                                markerOptions.a(com.google.android.gms.maps.model.b_2.a(resId.intValue()));
                            }
                            com.google.android.gms.maps.model.c_2 marker = map.a(markerOptions);
                            marker.a(markerItem);
                            synchronized (markersById) {
                                // A repeated id replaces the earlier entry in this index.
                                markersById.put(markerItem.getId(), marker);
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

	@JavascriptInterface
	public void addOverlayMessage(final int callbackId, final String json) {
		runInBackgroundWithResult(callbackId, new StringComputation() {
			@Override
			public String compute() {
				runOnMainThread(() -> {
					// type defaults to "info", and unknown types fall back to it. Info uses its
					// own text view. The other types share one view with a type-specific
					// background, and "error" gets the plain background.
					c.b.e.o overlayData = c.b.e.q.b(json).b();
					String message = overlayData.d("message").d();
					String type = "info";
					if (overlayData.e("type")) {
						type = overlayData.d("type").d();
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

	@android.webkit.JavascriptInterface
	public void center(final int callbackId, final String json) {
		runInBackground(callbackId, new StringComputation() {
			@Override
			public String compute() {
				runOnMainThread(() -> {
					try {
						c.b.e.o data = c.b.e.q.b(json).b();
						double lat = data.d("latitude").n();
						double lng = data.d("longitude").n();

						Double zoomLevel = null;

						if (data.e("zoomLevel")) {
							zoomLevel = data.d("zoomLevel").n();
						}

						com.google.android.gms.maps.a_2 update;

						// A missing or negative zoomLevel keeps the current zoom and only moves
						// the target.
						if (zoomLevel == null || zoomLevel.doubleValue() < 0) {
							update = com.google.android.gms.maps.b_2.a(new LatLng(lat, lng));
						} else {
							float zoom = zoomLevel.floatValue();

							update = com.google.android.gms.maps.b_2.a(new LatLng(lat, lng), zoom);
						}
						map.a(update);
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
	public void destroy(final int callbackId) {
		runInBackground(callbackId, new StringComputation() {
			@Override
			public String compute() {
				runOnMainThread(() -> {
					try {
						// mapFragment is reset to null so that the next display() creates and
						// attaches a new map fragment.
						markers.clear();
						getContainer().setVisibility(View.GONE);
						androidx.fragment.app.t fragmentManager = fragment.getFragmentManager().b();
						fragmentManager.a(mapFragment);
						fragmentManager.a();
						mapFragment = null;
						View container = fragment.getView();
						TextView textView = container.findViewById(R.id.nativeMapOverlayMessage);
						textView.setVisibility(View.GONE);
					} catch (Exception e) {
						sendResult(callbackId, e, null);
					}
				});
				return null;
			}
		});
	}

	@android.webkit.JavascriptInterface
	public void display(final int callbackId, final String json) {
		runInBackground(callbackId, new StringComputation() {
			@Override
			public String compute() {
				runOnMainThread(() -> {
					try {
						e_2 api = e_2.a();
						int status = api.c(fragment.getContext());
						// Any non-zero status is reported as PlayServicesException, and nothing is
						// shown.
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
							throw new RuntimeException(e);
						}

						// Margins arrive in dp and are scaled to pixels. For example, top 56 at
						// density 3.0 becomes 168px.
						top = data.optInt("top", 0);
						left = data.optInt("left", 0);
						bottom = data.optInt("bottom", 0);
						right = data.optInt("right", 0);
						boolean shouldAnimate = data.optBoolean("shouldAnimate", false);
						Double initialZoomLevel = null;
						if (data.has("initialZoomLevel")) {
							// An absent key leaves null. A present but non-numeric value becomes
							// -1, which initMap ignores.
							initialZoomLevel = data.optDouble("initialZoomLevel", -1);
						}

						final float scale = fragment.getResources().getDisplayMetrics().density;

						RelativeLayout container = getContainer();
						container.setAlpha(1.0f);
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
						params.setMargins(
							(int) (left * scale),
							(int) (top * scale),
							(int) (right * scale),
							(int) (bottom * scale)
						);
						container.setLayoutParams(params);

						if (shouldAnimate) {
							// Fades in from 0 to 1 over 400 ms.
							container.setAlpha(0.0f);
							container.setVisibility(View.VISIBLE);
							getContainer().animate()
								.alpha(1.0f)
								.setDuration(400)
								.setListener(null);
						} else {
							container.setAlpha(1.0f);
							container.setVisibility(View.VISIBLE);
						}

						// The map fragment is created only once. Later calls only re-lay out and
						// show the container, so their initialZoomLevel is not used.
						if (mapFragment == null) {
							mapFragment = new i();
							androidx.fragment.app.t fragmentManager = fragment.getFragmentManager().b();
							fragmentManager.b(R.id.mapFragmentContainer, mapFragment);
							fragmentManager.a();

							// This call's id and initial zoom are handed to ReadyCallback.
							mapFragment.a(new ReadyCallback(this, initialZoomLevel, callbackId));
						}
					} catch (Exception e) {
						sendResult(callbackId, e, null);
					}
				});

				return null;
			}
		});
	}

	public void sendActionButtonTap(final String id) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				c.b.e.o request = new c.b.e.o();
				request.a("id", new c.b.e.r(id));
				publishEvent("NativeMap.ActionButtonTap", request.toString());
			}
		});
	}

	public void sendMarkerClick(final MapMarkerItem[] markerItems) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				c.b.e.o request = new c.b.e.o();
				c.b.e.i markerIds = new c.b.e.i();
				// Sends {"clicked": [ids]}: one id for a single marker, or every member id for a
				// cluster.
				for (MapMarkerItem markerItem : markerItems) {
					markerIds.a(markerItem.getId());
				}
				request.a("clicked", markerIds);
				publishEvent("NativeMap.MarkerClick", request.toString());
			}
		});
	}

	@JavascriptInterface
	public void getCamera(final int callbackId) {
		runInBackground(callbackId, new CameraCallback(this, callbackId));
	}

	@JavascriptInterface
	public void hide(final int callbackId, final String json) {
		runInBackground(callbackId, new StringComputation() {
			@Override
			public String compute() {
				boolean shouldAnimate = false;
				try {
					// The page passes the literal "undefined" when it gives no options, which
					// means no animation.
					if (!"undefined".equals(json)) {
						c.b.e.o request = c.b.e.q.b(json).b();
						if (request.e("shouldAnimate")) {
							shouldAnimate = request.d("shouldAnimate").m();
						}
					}

					final boolean finalShouldAnimate = shouldAnimate;

					runOnMainThread(() -> {
						if (finalShouldAnimate) {
							// The fade-out takes 400 ms. HideAnimationListener then hides the
							// container and sends the result.
							getContainer().animate()
								.alpha(0.0f)
								.setDuration(400)
								.setListener(new HideAnimationListener(NativeMapBridge.this, callbackId));
						} else {
							getContainer().setVisibility(View.GONE);
						}
					});
				} catch (Exception e) {
					sendResult(callbackId, e, null);
				}
				return null;
			}
		});
	}

	@android.webkit.JavascriptInterface
    public void removeActionButtons(final int callbackId, final String json) {
        runInBackgroundWithResult(callbackId, new StringComputation() {
            @Override
            public String compute() {
                final c.b.e.i actionButtons;
                int count = 0;
                // null, "undefined", "" or an empty array removes every button. Otherwise only
                // buttons whose tag is in the array are removed.
                if (json != null && !json.equals("undefined") && !json.equals("")) {
                    actionButtons = c.b.e.q.b(json).a();
                    count = actionButtons.size();
                } else {
                    actionButtons = null;
                }

                final int count2 = count;
                runOnMainThread(() -> {
                    View container = fragment.getView();

                    LinearLayout linearLayout = container.findViewById(R.id.actionButtonsContainer);

                    if (count2 > 0) {
                        // Matches are collected first because removing views inside the index loop
                        // would shift the children and skip some.
                        List<View> viewsToRemove = new ArrayList<>();

                        int buttonCount = linearLayout.getChildCount();
                        for (int i = 0; i < buttonCount; i++) {
                            View button = linearLayout.getChildAt(i);
                            if (actionButtons.b(new c.b.e.r((String) button.getTag()))) {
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

	@android.webkit.JavascriptInterface
    public void removeMarkers(final int callbackId, final String json) {
        runInBackground(callbackId, new StringComputation() {
            @Override
            public String compute() {
                runOnMainThread(() -> {
                    try {
                        c.b.e.i ids = null;
                        int count = 0;

                        // null, "undefined", "" or an empty array removes all markers of both
                        // kinds. Ids that match nothing are ignored.
                        if (json != null && !json.equals("undefined") && !json.equals("")) {
                            ids = c.b.e.q.b(json).a();
                            count = ids.size();
                        }

                        if (count > 0) {
                            Set<String> keys = new HashSet<>();
                            for (l m : ids) {
                                keys.add(m.d());
                            }
                            List<MapMarkerItem> markersToRemove = new ArrayList<>();
                            // Groupable markers are matched through markers and taken out of the
                            // cluster manager. Non-groupable ones are then removed through
                            // markersById.
                            for (MapMarkerItem markerItem : markers) {
                                String id = markerItem.getId();
                                if (keys.contains(id)) {
                                    markersToRemove.add(markerItem);
                                }
                            }
                            clusterManager.b(markersToRemove);
                            markers.removeAll(markersToRemove);

                            for (l m : ids) {
                                String id = m.d();
                                com.google.android.gms.maps.model.c_2 marker = markersById.get(id);
                                if (marker != null) {
                                    marker.f();
                                    markersById.remove(id);
                                }
                            }
                        } else {
                            clusterManager.b(markers);
                            markers.clear();

                            synchronized (markersById) {
                                for (com.google.android.gms.maps.model.c_2 marker : markersById.values()) {
                                    marker.f();
                                }
                                markersById.clear();
                            }
                        }
                        clusterManager.a();
                        sendResult(callbackId, null, null);
                    } catch (Exception e) {
                        sendResult(callbackId, e, null);
                    }
                });
                return null;
            }
        });
    }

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

	@android.webkit.JavascriptInterface
	public void setMaximumZoomLevel(int callbackId, final float level) {
		runInBackgroundWithResult(callbackId, new StringComputation() {
			@Override
			public String compute() {
				runOnMainThread(() -> map.a(level));
				return null;
			}
		});
	}

	@android.webkit.JavascriptInterface
	public void setMinimumZoomLevel(int callbackId, final float level) {
		runInBackgroundWithResult(callbackId, new StringComputation() {
			@Override
			public String compute() {
				runOnMainThread(() -> map.b(level));
				return null;
			}
		});
	}

	@android.webkit.JavascriptInterface
	public void setZoomLevel(final int callbackId, final float level) {
		runInBackground(callbackId, new StringComputation() {
			@Override
			public String compute() {
				runOnMainThread(() -> {
					try {
						map.a(com.google.android.gms.maps.b_2.a(level));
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
		runInBackground(callbackId, new StringComputation() {
			@Override
			public String compute() {
				runOnMainThread(() -> {
					try {
						map.a(new MapSnapshotCallback(this, callbackId));
					} catch (Exception e) {
						sendResult(callbackId, e, null);
					}
				});

				return null;
			}
		});
	}
}
