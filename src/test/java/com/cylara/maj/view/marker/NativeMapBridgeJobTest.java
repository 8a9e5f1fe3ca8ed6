/*
 * Drives the native map bridge that the job board page registers as "NativeMapBridgeAPI", call by
 * call, and checks each answer the host sends back. A shadow WebView records every evaluated
 * script in a shared list cleared in setUp. That lets result() and script() find a given call's
 * callback or an event even after later scripts have been sent. The test first shows display
 * failing without Play services, then installs them and runs the calls in order, since later calls
 * use the map, markers and buttons that earlier ones created.
 */
package com.cylara.maj.view.marker;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The job board page drives the native map through "NativeMapBridgeAPI"; every call answers
 * its callback and the user's actions on the map reach the page as NativeMap.* events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeMapBridgeJobTest.RecordingWebView.class)
public class NativeMapBridgeJobTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private SurveyServer server;
	private WebView webView;
	private NativeMapBridge bridge;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		RecordingWebView.scripts.clear();
		server = AppTestSupport.startServer();
		// Location permission is granted before launch so the map can be shown without a
		// permission request.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AppTestSupport.storeProfile("jobs", "secret5", "p1");
		MobiAudit activity = AppTestSupport.launch().get();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_job_board));
		AppTestSupport.idle();
		webView = AppTestSupport.content(activity).getView().findViewById(R.id.webView);
		bridge = (NativeMapBridge) shadowOf(webView).getJavascriptInterface("NativeMapBridgeAPI");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void pageShowsAndDrivesTheMap() throws Exception {
		bridge.display(1, "{}");
		// The failure answer starts with false and names Play services as the reason.
		assertTrue(result(1), result(1).startsWith("false") && result(1).contains("PlayServices"));

		installPlayServices();
		bridge.display(2, "{\"top\":56,\"initialZoomLevel\":5}");
		// Success answers take the form "true," followed by the call's value, null for calls with
		// nothing to return.
		assertEquals("true,null", result(2));
		assertEquals(View.VISIBLE, bridge.getContainer().getVisibility());
		bridge.center(3, "{\"latitude\":51.5,\"longitude\":-0.1,\"zoomLevel\":12}");
		assertEquals("true,null", result(3));
		// A maximum of 11, below the zoom of 12 set by center, must pull the camera down to 11.0,
		// as getCamera then reports.
		bridge.setMaximumZoomLevel(4, 11);
		result(4);
		bridge.getCamera(5);
		assertTrue(result(5), result(5).contains("\"target\":{\"latitude\":51.5,\"longitude\":-0.1},\"zoom\":11.0"));

		bridge.addMarkers(6, "{\"markers\":[{\"id\":\"a\",\"latitude\":51.5,\"longitude\":-0.1},"
				+ "{\"id\":\"b\",\"latitude\":51.6,\"longitude\":-0.2,\"groupable\":false}]}");
		assertEquals("true,null", result(6));
		// Tapping marker "a"'s position must send a MarkerClick event listing only "a".
		tap(new LatLng(51.5, -0.1));
		script("NativeMap.MarkerClick", "{\"clicked\":[\"a\"]}");
		bridge.removeMarkers(7, "[\"a\",\"b\"]");
		assertEquals("true,null", result(7));

		bridge.addActionButtons(8, "[{\"id\":\"go\",\"imageURL\":\"\"}]");
		result(8);
		ViewGroup buttons = webView.getRootView().findViewById(R.id.actionButtonsContainer);
		// The container's first child is the button added with id "go".
		buttons.getChildAt(0).performClick();
		AppTestSupport.idle();
		script("NativeMap.ActionButtonTap", "{\"id\":\"go\"}");
		bridge.addOverlayMessage(9, "{\"message\":\"Closed today\",\"type\":\"warning\"}");
		result(9);
		assertEquals("Closed today", ((TextView) webView.getRootView().findViewById(R.id.nativeMapOverlayMessage)).getText().toString());

		bridge.takeSnapshot(10);
		assertTrue(result(10), result(10).startsWith("true,\"data:image/png;base64,"));

		// Instant hide, a second display and destroy answer too.
		bridge.hide(11, "undefined");
		// The "undefined" argument asks for an instant hide; the container must then be gone.
		assertEquals("true,null", result(11));
		assertEquals(View.GONE, bridge.getContainer().getVisibility());
		bridge.display(12, "{}");
		assertEquals("true,null", result(12));
		bridge.destroy(13);
		assertEquals("true,null", result(13));
	}

	/** Waits for the page's callback of the given call; its arguments, decoded. */
	private String result(int id) {
		// Strips the prefix and the final ")", unwraps unescape('...') to its inner text, and
		// URL-decodes; "execute(5,true,unescape('%7B%7D'))" gives "true,{}".
		String prefix = "RM.CallbackRegistry.execute(" + id + ",";
		String js = script(prefix);
		String args = js.substring(prefix.length(), js.length() - 1).replaceAll("unescape\\('([^']*)'\\)", "$1");
		// Plus signs become %2B first, because URLDecoder would otherwise turn a literal "+" into
		// a space.
		return URLDecoder.decode(args.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/** Waits for a script sent to the page that contains all the parts. */
	private String script(String... parts) {
		// A one-slot array carries the match out of the lambda.
		String[] found = new String[1];
		AppTestSupport.waitFor(() -> {
			// Scans every recorded script and returns the first that contains all parts; the
			// copy-on-write list lets the scan run while new scripts are added.
			for (String js : RecordingWebView.scripts) {
				if (java.util.Arrays.stream(parts).allMatch(js::contains)) {
					found[0] = js;
					return true;
				}
			}
			return false;
		}, 10000);
		return found[0];
	}

	/** Keeps every script the app evaluates in the page, not only the last. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static so the list outlives each shadow instance; setUp clears it per test.
		 */
		static final List<String> scripts = new CopyOnWriteArrayList<>();

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			// Calling super keeps ShadowWebView's own record of the last evaluated script.
			super.evaluateJavascript(script, callback);
		}
	}

	private void tap(LatLng position) {
		// Converts the marker's position to a screen point on the map; the touch lands 10 pixels
		// above it, as a down and an up 50 ms apart, then idles to deliver them.
		Point point = bridge.map.getProjection().toScreenLocation(position);
		View surface = bridge.mapFragment.getView();
		long now = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y - 10, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y - 10, 0));
		AppTestSupport.idle();
	}

	/**
	 * The device gets up-to-date Play services and Play Store packages, signed with the certificate
	 * the library itself accepts.
	 */
	private void installPlayServices() throws Exception {
		// Reads the first certificate from a static array in the Play services library, and its
		// bytes through a private method, by reflection.
		Field certs = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
		certs.setAccessible(true);
		Object cert = Array.get(certs.get(null), 0);
		Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
		bytes.setAccessible(true);
		for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			// The version code equals the library's required version, so the packages count as up
			// to date.
			info.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
			info.signatures = new Signature[]{new Signature((byte[]) bytes.invoke(cert))};
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			info.applicationInfo.enabled = true;
			// Enabled system packages carrying that signature pass the library's availability
			// check.
			info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
	}
}
