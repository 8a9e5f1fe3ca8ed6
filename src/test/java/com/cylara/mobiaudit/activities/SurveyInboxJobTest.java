/*
 * Runs the survey inbox screens against the local survey server with two profiles, alice and erin,
 * whose surveys come from different data. setUp merges erin's user entry into the server's
 * users.json, copies erin's four survey files, adjusts survey fields, stores both profiles, resets
 * and launches the app, then waits for a sync that yields at least seven surveys. Tests read the
 * current content fragment's list adapter for shown ids and card views, and use reflection for
 * private fields with no accessor. They cover card contents and buttons, the levels from projects
 * down to instances, pull to refresh, filtering and the inbox view preference.
 */
package com.cylara.mobiaudit.activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.NEWmobiAudit.R;
import com.cylara.maj.view.MAJWebJSStuff;
import com.cylara.maj.view.WebFragment;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.FilterFragment;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.AmazingListView;
import com.cylara.mobiaudit.common.SectionAdapter;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.parts.CityInboxAdapter;
import com.cylara.mobiaudit.inbox.parts.HiddenLocationInboxAdapter;
import com.cylara.mobiaudit.inbox.parts.InboxAdapter;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.localization.LocalizationManager;
import com.cylara.mobiaudit.sync.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browse the survey inbox (flat list and levels) and filter / sort it, from the
 * app's start with the surveys of two profiles (alice of the sample data, erin of the inbox test data) synced
 * from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyInboxJobTest {

	/**
	 * Relative to the working directory: erin.json is the user entry and surveys/ holds 3001 to
	 * 3004.
	 */
	private static final Path DATA = Paths.get("src/test/resources/com/cylara/mobiaudit/activities/inbox");

	private SurveyServer server;
	private MobiAudit activity;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
		Path work = server.getWorkDir();
		Path users = work.resolve("users.json");
		String erin = new String(Files.readAllBytes(DATA.resolve("erin.json")), "UTF-8");
		// Inserts "erin": followed by the entry and a comma right after the first opening brace,
		// making erin the first key of the top-level object and keeping the rest of the file; this
		// needs the file's first brace to open that object.
		Files.write(users, new String(Files.readAllBytes(users), "UTF-8").replaceFirst("\\{", "{\"erin\": " + erin + ",").getBytes("UTF-8"));
		for (String id : new String[]{"3001", "3002", "3003", "3004"}) {
			// REPLACE_EXISTING lets the copy overwrite survey files of the same name already in
			// the work dir.
			Files.copy(DATA.resolve("surveys/" + id + ".json"), work.resolve("surveys/" + id + ".json"), StandardCopyOption.REPLACE_EXISTING);
		}
		// due later today, in the device's time zone
		Calendar endOfDay = Calendar.getInstance();
		// 23:59:58 local keeps the due moment later today unless the test runs in the day's last
		// two seconds, so 3002 gets the today label rather than overdue.
		endOfDay.set(Calendar.HOUR_OF_DAY, 23);
		endOfDay.set(Calendar.MINUTE, 59);
		endOfDay.set(Calendar.SECOND, 58);
		// Both fields name the same moment: dueUtc in UTC, PlannedDate in the default zone's wall
		// clock; at UTC+2, for example, 23:59:58 local goes out as 21:59:58 in dueUtc.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		server.setSurveyField("3002", "dueUtc", utc.format(endOfDay.getTime()));
		server.setSurveyField("3002", "PlannedDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(endOfDay.getTime()));
		// the projects level orders projects by client name, which the server always sends
		for (String id : new String[]{"1002", "1003"}) {
			server.setSurveyField(id, "MystClientName", "Example Retail");
		}

		// Profiles go straight into ProfileManager with ids pa and pe; erin's phone and email are
		// what her cards' call and mail buttons use later.
		ProfileManager.getInstance().loadProfiles();
		Profile alice = new Profile("alice", "secret1", "https://audit-portal.example");
		alice.setId("pa");
		ProfileManager.getInstance().addProfile(alice);
		Profile erinProfile = new Profile("erin", "secret6", "https://audit-portal.example");
		erinProfile.setId("pe");
		erinProfile.setMspPhone("0113 496 0000");
		erinProfile.setMspEmail("jobs@acme.example");
		ProfileManager.getInstance().addProfile(erinProfile);
		// The seven surveys waited for need both profiles, so the profiles must outlast this
		// reset.
		AppTestSupport.resetApp();

		activity = AppTestSupport.launch().get();
		waitForSync();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void waitForSync() {
		// Seven is alice's three surveys plus erin's four; checking the count as well as the flag
		// keeps the wait from ending before any sync has run.
		AppTestSupport.waitFor(() -> !SyncManager.getInstance().running
				&& SurveyManager.getInstance().getAllSurveys().size() >= 7, 60000);
		AppTestSupport.idle();
	}

	private ListFragment screen() {
		// The inbox and every level are ListFragments, so tests read rows through getListAdapter.
		return (ListFragment) AppTestSupport.content(activity);
	}

	private List<String> shownIds() {
		ListAdapter adapter = screen().getListAdapter();
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(((Survey) adapter.getItem(i)).getId());
		}
		return ids;
	}

	private View card(String id) {
		// The id must be shown, since indexOf gives -1 otherwise.
		return screen().getListAdapter().getView(shownIds().indexOf(id), null, screen().getListView());
	}

	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	private static String lookup(String key) {
		return LocalizationManager.getInstance().lookup(key);
	}

	private void click(int position) {
		ListView list = screen().getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppTestSupport.idle();
	}

	private static Object field(Class<?> owner, Object target, String name) throws Exception {
		// getDeclaredField only finds fields declared on owner itself, so owner must be the
		// declaring class, not a subclass.
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	/** What the pull gesture ends in: the layout's refresh listener is called. */
	private void pullToRefresh() throws Exception {
		// Calls the listener SwipeRefreshLayout keeps in its private mListener field.
		View refresh = screen().getView().findViewById(R.id.inbox_refresh);
		((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, refresh, "mListener")).onRefresh();
	}

	@Test
	public void browseTheInboxAndItsLevels() throws Exception {
		SurveyInboxFragment inbox = (SurveyInboxFragment) screen();
		// The default view preference gives the plain InboxAdapter with all seven surveys, so the
		// empty view is hidden.
		assertEquals(InboxAdapter.class, inbox.getListAdapter().getClass());
		assertEquals(7, shownIds().size());
		assertEquals(View.GONE, activity.findViewById(R.id.main_empty).getVisibility());

		// 3001 is past due, shows its custom property and a GBP compensation; 3002 starts and is
		// due today, per the setUp times.
		View overdue = card("3001");
		assertEquals(lookup("ma_label_overdue"), text(overdue, R.id.surveyDueDate));
		assertEquals("Floor: 2", text(overdue, R.id.customProperties).trim());
		assertTrue(text(overdue, R.id.compensation).endsWith("GBP"));
		View today = card("3002");
		assertEquals(lookup("ma_label_today"), text(today, R.id.surveyDueDate));
		assertEquals(lookup("ma_label_today"), text(today, R.id.surveyStartDate));
		View alices = card("1001");
		// alice's profile was stored without phone or email, and her card shows the location logo
		// but hides the company phone button.
		assertEquals(View.VISIBLE, alices.findViewById(R.id.locationLogo).getVisibility());
		assertEquals(View.GONE, alices.findViewById(R.id.companyPhone).getVisibility());

		// erin's phone dials with ACTION_DIAL; the email button starts an intent that carries, in
		// EXTRA_INTENT, a mailto intent for her address.
		overdue.findViewById(R.id.companyPhone).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0113 496 0000", dial.getData().toString());
		overdue.findViewById(R.id.companyEmail).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:jobs@acme.example", mail.getData().toString());
		// The more button expands the card's extra area.
		overdue.findViewById(R.id.inboxMore).performClick();
		assertEquals(View.VISIBLE, overdue.findViewById(R.id.moreArea).getVisibility());

		// long press: the ids, and decline
		ListView list = inbox.getListView();
		// Calls the long-click listener directly to pick the row the context menu acts on, then
		// selects two context items.
		int position = shownIds().indexOf("3001");
		list.getOnItemLongClickListener().onItemLongClick(list, overdue, position, position);
		inbox.onContextItemSelected(new RoboMenuItem(R.id.contextmenu_showid));
		AppTestSupport.idle();
		Fragment ids = activity.getSupportFragmentManager().findFragmentByTag("SURVEY_ID_DIALOG");
		String message = (String) field(ids.getClass(), ids, "message");
		// The id dialog's private message must contain " 3001<br>" and " P100<br>" and end with "
		// 601", lines joined by <br>.
		assertTrue(message, message.contains(" 3001<br>") && message.contains(" P100<br>") && message.endsWith(" 601"));
		inbox.onContextItemSelected(new RoboMenuItem(R.id.contextmenu_decline));
		AppTestSupport.idle();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DECLINE_REASON"));

		// levels: projects → sample points → scripts → instances
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_projects));
		assertTrue(screen() instanceof ProjectsFragment);
		// Rows are found by project name rather than position; tapping Old Client keeps the
		// projects screen, while Acme Foods opens a level with one sample point.
		int closed = -1;
		int acme = -1;
		for (int i = 0; i < screen().getListAdapter().getCount(); i++) {
			String name = ((com.cylara.mobiaudit.dao.Project) screen().getListAdapter().getItem(i)).getName();
			closed = "Old Client".equals(name) ? i : closed;
			acme = "Acme Foods".equals(name) ? i : acme;
		}
		click(closed);
		assertTrue(screen() instanceof ProjectsFragment);
		click(acme);
		assertTrue(screen() instanceof SamplePointsFragment);
		assertEquals(1, screen().getListAdapter().getCount());
		click(0);
		assertTrue(screen() instanceof ScriptsFragment);
		assertEquals(2, screen().getListAdapter().getCount());
		// Of the two scripts, Shelf count opens the START_SURVEY dialog, while the other opens an
		// instances level listing 3001 and 3002.
		int single = "Shelf count".equals(((com.cylara.mobiaudit.dao.Script) screen().getListAdapter().getItem(0)).getName()) ? 0 : 1;
		click(single);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("START_SURVEY"));
		click(1 - single);
		assertTrue(screen() instanceof InstancesFragment);
		assertEquals(Arrays.asList("3001", "3002"), shownIds());

		// pull to refresh syncs; the project's surveys are gone, so the emptied level goes back
		activity.onBackPressed();
		activity.onBackPressed();
		// Two backs lead from instances through scripts to sample points.
		assertTrue(screen() instanceof SamplePointsFragment);
		// Marking 3001 to 3003 deleted on the server empties this project for the next sync.
		for (String id : new String[]{"3001", "3002", "3003"}) {
			server.setSurveyField(id, "_deleted", true);
		}
		// One pull must cause exactly two GetInbox requests.
		int inboxCalls = server.getReceived("GetInbox").size();
		pullToRefresh();
		AppTestSupport.waitFor(() -> screen() instanceof ProjectsFragment, 60000);
		assertEquals(inboxCalls + 2, server.getReceived("GetInbox").size());
	}

	/** The filter item's title as the main menu shows it now. */
	private String filterTitle() {
		// A fresh RoboMenu each call makes the title reflect the filter state at that moment.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.menu_filter).getTitle().toString();
	}

	@Test
	public void filterAndSortTheInbox() {
		// The unfiltered default order, mixing both profiles' surveys.
		assertEquals(Arrays.asList("3001", "1001", "1003", "1002", "3002", "3003", "3004"), shownIds());

		FilterFragment filter = openFilter();
		ListAdapter rows = filter.getListAdapter();
		// Checking Leeds and applying puts " (1)" in the menu title; after going back only 3001 to
		// 3003 remain.
		int leeds = row(rows, "Leeds");
		filter.getListView().performItemClick(rows.getView(leeds, null, filter.getListView()), leeds, leeds);
		filter.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
		assertTrue(filterTitle().endsWith(" (1)"));
		activity.onBackPressed();
		AppTestSupport.waitFor(() -> shownIds().equals(Arrays.asList("3001", "3002", "3003")), 10000);

		// Reopening keeps Leeds checked; clear brings back all seven surveys and drops the count
		// from the title.
		filter = openFilter();
		assertTrue(((FilterFragment.FilterItem) filter.getListAdapter().getItem(leeds)).checked);
		filter.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear));
		AppTestSupport.waitFor(() -> SurveyManager.getInstance().getSize() == 7, 10000);
		assertFalse(filterTitle().contains("("));
	}

	private FilterFragment openFilter() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
		return (FilterFragment) AppTestSupport.content(activity);
	}

	/**
	 * First row with this value, or -1 if none.
	 */
	private static int row(ListAdapter rows, String value) {
		for (int i = 0; i < rows.getCount(); i++) {
			if (value.equals(((FilterFragment.FilterItem) rows.getItem(i)).value)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void filterSectionsAndTheirRule() throws Exception {
		FilterFragment filter = openFilter();
		SectionAdapter rows = (SectionAdapter) filter.getListAdapter();
		// City: Leeds, London, York; Location: five; Survey name: six
		assertEquals(14, rows.getCount());
		// Section starts follow the counts: 0, then 0 + 3 = 3, then 3 + 5 = 8.
		assertEquals(Arrays.asList(0, 3, 8), Arrays.asList(rows.getPositionForSection(0), rows.getPositionForSection(1), rows.getPositionForSection(2)));
		// Anywhere is the first location value, right after the three cities.
		assertEquals(Arrays.asList("Leeds", "London", "York", "Anywhere"), Arrays.asList(((FilterFragment.FilterItem) rows.getItem(0)).value,
				((FilterFragment.FilterItem) rows.getItem(1)).value, ((FilterFragment.FilterItem) rows.getItem(2)).value,
				((FilterFragment.FilterItem) rows.getItem(3)).value));
		// Only a section's first row shows its header; row 4, the second location, hides it.
		View firstLocation = rows.getView(3, null, filter.getListView());
		assertEquals(View.VISIBLE, firstLocation.findViewById(R.id.header_container).getVisibility());
		assertEquals(lookup("R.string.title_filter_location"), text(firstLocation, R.id.header));
		assertEquals(View.GONE, rows.getView(4, null, filter.getListView()).findViewById(R.id.header_container).getVisibility());
		// the pinned header follows the first visible row
		AmazingListView list = (AmazingListView) filter.getListView();
		View pinned = (View) field(AmazingListView.class, list, "headerView");
		// Row 8 is the first name row, so the pinned header takes the name section's title.
		list.updateHeaderView(8);
		assertEquals(lookup("R.string.title_filter_name"), text(pinned, R.id.header));

		// values of one section are OR'd, sections are AND'd
		for (String value : new String[]{"Leeds", "London", "Price check"}) {
			int i = row(rows, value);
			filter.getListView().performItemClick(rows.getView(i, null, filter.getListView()), i, i);
		}
		filter.onOptionsItemSelected(new RoboMenuItem(R.id.menu_apply));
		assertTrue(filterTitle().endsWith(" (2)"));
		activity.onBackPressed();
		AppTestSupport.waitFor(() -> shownIds().equals(Arrays.asList("3001", "3002")), 10000);
	}

	@Test
	public void cardStates() {
		// Fields are edited in memory on SurveyManager's objects with no sync, and each card is
		// built after the edits so it reads them.
		SurveyManager surveys = SurveyManager.getInstance();
		for (Survey survey : surveys.getAllSurveys()) {
			if ("3003".equals(survey.getId())) {
				survey.certificationRequired = "1";
				survey.setCertIDsCSV("C7,C9");
				survey.acceptanceRequired = "1";
			} else if ("1002".equals(survey.getId())) {
				survey.isReturnedToShopper = "1";
			} else if ("3002".equals(survey.getId())) {
				survey.stat = "complete";
				survey.work = "1";
			}
		}
		// A certification-required survey shows the certification box and hides both the
		// acceptance box and the open button, even though acceptance is also required.
		View cert = card("3003");
		assertEquals(View.VISIBLE, cert.findViewById(R.id.surveyCertificationRequiredContainer).getVisibility());
		assertEquals(View.GONE, cert.findViewById(R.id.acceptanceRequiredContainer).getVisibility());
		assertEquals(View.GONE, cert.findViewById(R.id.surveyOpen).getVisibility());
		// From the synced data, 1001 needs acceptance and 1003 offers create-new; 1002 shows
		// returned from the edit above.
		assertEquals(View.VISIBLE, card("1001").findViewById(R.id.acceptanceRequiredContainer).getVisibility());
		assertEquals(View.VISIBLE, card("1003").findViewById(R.id.createNewContainer).getVisibility());
		assertEquals(View.VISIBLE, card("1002").findViewById(R.id.returnedContainer).getVisibility());
		View done = card("3002");
		// A complete survey with work shows submit and labels its open button resume; 3004 has no
		// due date and shows a dash.
		assertEquals(View.VISIBLE, done.findViewById(R.id.surveySubmit).getVisibility());
		assertEquals(lookup("ma_button_resume"), text(done, R.id.surveyOpen));
		View plain = card("3004");
		assertEquals(View.VISIBLE, plain.findViewById(R.id.surveyOpen).getVisibility());
		assertEquals("-", text(plain, R.id.surveyDueDate));

		// the certification button opens the page with the survey's required certifications
		cert.findViewById(R.id.buttonCertOpen).performClick();
		AppTestSupport.idle();
		WebFragment page = (WebFragment) AppTestSupport.content(activity);
		// The page's WebView exposes a MAJWebJSStuff under the name MobiAuditJobs; its
		// certification JSON must carry the ids C7,C9 set above.
		MAJWebJSStuff jobs = (MAJWebJSStuff) shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.webView)).getJavascriptInterface("MobiAuditJobs");
		assertTrue(jobs.getCertificationIds("YOUR_APP_GUID").contains("\"getInboxCertificationsRequired\":\"C7,C9\""));
	}

	@Test
	public void inboxViewPreferencePicksTheAdapter() {
		// commit writes synchronously, so the inbox item selected next rebuilds the screen with
		// the new value: basic gives HiddenLocationInboxAdapter, which hides the location.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_inbox_view", "basic").commit();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_inbox));
		assertEquals(HiddenLocationInboxAdapter.class, screen().getListAdapter().getClass());
		assertEquals(View.GONE, card("3001").findViewById(R.id.surveyLocation).getVisibility());
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_inbox_view", "city").commit();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_inbox));
		// city gives CityInboxAdapter, which shows 3001's city in the location field.
		assertEquals(CityInboxAdapter.class, screen().getListAdapter().getClass());
		assertEquals("Leeds", text(card("3001"), R.id.surveyLocation));
	}
}
