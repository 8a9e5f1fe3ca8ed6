/*
 * Opens the about page and the user guide from the options menu. Through Robolectric's WebView
 * shadow it checks the asset URL loaded and the "MobiAudit" JavaScript object. The first test then
 * calls takeATour from a separate thread, as the page would, waits for it and idles before
 * expecting the inbox, the tour flag and a tour profile. The second test puts the activity in tour
 * mode and expects saving a new profile to be refused with a message.
 */
package com.cylara.mobiaudit.userguides;

import android.webkit.WebView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.activities.SurveyInboxFragment;
import com.cylara.mobiaudit.common.MessageDialogFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.settings.AddProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The guide pages open from the menu with their "MobiAudit" object; takeATour starts the demo. */
@RunWith(RobolectricTestRunner.class)
public class UserGuidesJobTest {

	private MobiAudit activity;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		activity = AppTestSupport.launch().get();
	}

	/**
	 * The menu item queues a UserGuideDialogFragment under the tag "dialog"; executing pending
	 * transactions first lets findFragmentByTag see it.
	 */
	private WebView openGuide(int menuId) {
		activity.onOptionsItemSelected(new RoboMenuItem(menuId));
		activity.getSupportFragmentManager().executePendingTransactions();
		UserGuideDialogFragment guide = (UserGuideDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		return (WebView) guide.getView().findViewById(R.id.webView1);
	}

	@Test
	public void theAboutPageShowsAndTheGuideStartsTheTour() throws Exception {
		assertEquals("file:///android_asset/www/userguide/about-en.html", shadowOf(openGuide(R.id.menu_about)).getLastLoadedUrl());

		WebView guide = openGuide(R.id.menu_user_guide);
		assertEquals("file:///android_asset/www/userguide/userguide-en.html", shadowOf(guide).getLastLoadedUrl());
		// Fetched by the name the page's scripts use; getVersion must give the app's version name.
		UserGuideDialogJSStuff page = (UserGuideDialogJSStuff) shadowOf(guide).getJavascriptInterface("MobiAudit");
		assertEquals(BaseApplication.getVersionName(), page.getVersion());
		// as the page does, from the web view's bridge thread
		Thread bridge = new Thread(page::takeATour);
		bridge.start();
		// join lets the bridge call return before idle runs anything it posted to the main thread.
		bridge.join();
		AppTestSupport.idle();

		assertTrue(AppTestSupport.content(activity) instanceof SurveyInboxFragment);
		assertTrue(BaseApplication.isTourShown());
		assertTrue(ProfileManager.getInstance().getProfiles().stream().anyMatch(Profile::getIsTour));
	}

	@Test
	public void addingAProfileIsRefusedInTourMode() {
		activity.startTour();
		activity.navigateToAddProfile("bob", "https://audit-portal.example");
		activity.getSupportFragmentManager().executePendingTransactions();
		AddProfileFragment add = (AddProfileFragment) AppTestSupport.content(activity);
		add.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
		activity.getSupportFragmentManager().executePendingTransactions();
		// The refusal shows as a MessageDialogFragment under the same "dialog" tag.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof MessageDialogFragment);
		assertFalse(ProfileManager.getInstance().getProfiles().stream().anyMatch(p -> "bob".equals(p.getUsername())));
	}
}
