/*
 * Drives geo tracking through Robolectric shadows with the location permissions granted. The first
 * test adds a profile through the add-profile form and finds GeoTrackingService's start intent
 * among the recorded services. It then runs the service by hand, feeds it two fixes and reads the
 * rows back from the profile's SQLCipher database in insertion order. The second test starts
 * tracking with no profile and only creates the service, then expects a foreground notification
 * and a stop by the service itself.
 */
package com.cylara.mobiaudit.tracking;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppSettings;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.sql.GeoTrackingOpenHelper;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding a profile restarts geo tracking (onProfilesChanged stops and starts the service);
 * the service records the first position as "S", later fixes at most every 9 minutes, and the last
 * position as "F" in the profile's own tracking database.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoTrackingJobTest {

	private SurveyServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
		shadowOf(app).grantPermissions(AppSettings.requiredPermissions);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void addedProfileIsTrackedInItsOwnDatabase() {
		MobiAudit activity = AppTestSupport.launch().get();
		Location known = new Location(LocationManager.GPS_PROVIDER);
		known.setLatitude(51.50);
		known.setLongitude(-0.12);
		// Last known position, which becomes the "S" row; 51.50 prints as 51.5 in the expected
		// list.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
		View form = AppTestSupport.content(activity).getView();
		((EditText) form.findViewById(R.id.profileAddUsername)).setText("alice");
		((EditText) form.findViewById(R.id.profileAddPassword)).setText("secret1");
		// The profile is added in the background, hence the wait on the profile count.
		activity.onMenuItemSelected(0, new RoboMenuItem(R.id.menu_save));
		AppTestSupport.waitFor(() -> ProfileManager.getInstance().getProfileCount() == 1, 10000);

		assertEquals(GeoTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent started = null;
		// Takes the first started intent aimed at GeoTrackingService and skips any other; started
		// stays null if none is queued.
		for (Intent i = shadowOf(app).getNextStartedService(); started == null && i != null; i = shadowOf(app).getNextStartedService()) {
			started = GeoTrackingService.class.getName().equals(i.getComponent().getClassName()) ? i : null;
		}
		// onStartCommand gets flags 0 and start id 1.
		ServiceController<GeoTrackingService> service = Robolectric.buildService(GeoTrackingService.class, started).create().startCommand(0, 1);
		// Kept with an empty type: the expected row "51.51" comes from trim() removing the space
		// left before the latitude.
		AppTestSupport.reportLocation(51.51, -0.11);
		AppTestSupport.reportLocation(51.52, -0.10); // within 9 minutes of the last record: dropped
		// Destroying the service writes the last reported position, 51.52, as the "F" row,
		// although that fix was not recorded when it came in.
		service.destroy();

		Profile profile = ProfileManager.getInstance().getProfileAt(0);
		// Each profile has its own tracking database, opened with that profile's password.
		SQLiteDatabase db = new GeoTrackingOpenHelper(app, profile.getId()).getReadableDatabase(profile.getGeoTrackingDBPassword());
		List<String> rows = new ArrayList<>();
		try (Cursor c = db.rawQuery("SELECT type, lat FROM tracking ORDER BY rowid", new String[0])) {
			while (c.moveToNext()) {
				rows.add((c.getString(0) + " " + c.getDouble(1)).trim());
			}
		}
		assertEquals("[S 51.5, 51.51, F 51.52]", rows.toString());
	}

	@Test
	public void withNoProfileToTrackTheServiceGoesToTheForegroundBeforeItStops() {
		AppTestSupport.launch();
		// Empties the started-service queue so the next entry is the intent from startTracking.
		shadowOf(app).clearStartedServices();
		GeoTrackingService.startTracking();
		GeoTrackingService service = Robolectric.buildService(GeoTrackingService.class, shadowOf(app).getNextStartedService()).create().get();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
