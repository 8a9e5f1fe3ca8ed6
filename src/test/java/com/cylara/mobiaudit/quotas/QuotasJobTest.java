/*
 * Runs the survey page's quota bridge inside a synced app. setUp starts the server and uses
 * ReportPagesJobTest.launchSynced, and quotas() opens survey 1001 and takes the object registered
 * on its WebView as JSNativeQuotas. Each bridge call takes a callback id first and answers by
 * evaluating RM.CallbackRegistry.execute(id, ok, ...) in the WebView. answer waits for that script
 * and decodes it, so calls and answers are matched by id.
 */
package com.cylara.mobiaudit.quotas;

import android.webkit.WebView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.opportunities.ReportPagesJobTest;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.SurveyServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The survey page's JSNativeQuotas calls, answered from the quotas synced at the app's start. */
@RunWith(RobolectricTestRunner.class)
public class QuotasJobTest {

	private SurveyServer server;
	private MobiAudit activity;
	/**
	 * Set by quotas() and read by answer(), so answer only works after quotas() has run.
	 */
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		server = AppTestSupport.startServer();
		activity = ReportPagesJobTest.launchSynced(server);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aCompletionMatchedInTheSurveyCountsInItsQuotaProgress() {
		QuotasJSStuff quotas = quotas();
		quotas.getQuotaCompleteDefinitionAndProgress(1, true);
		// Progress goes from 2 to 3 once the match for survey 1001 is added, so an unsynced match
		// counts in the progress read back.
		assertTrue(answer(1).contains("\"target\":1,\"progress\":2,"));
		quotas.addToQuotaMatchesNotSynced(2, "1001", true, "[51]");
		assertTrue(answer(2).startsWith("RM.CallbackRegistry.execute(2,true,"));
		quotas.getQuotaCompleteDefinitionAndProgress(3, true);
		assertTrue(answer(3).contains("\"target\":1,\"progress\":3,"));
	}

	/** Each provider path answers the page with success; a family id that is no number fails the callback. */
	@Test
	public void everyQuotaCallOfTheSurveyIsAnsweredThroughTheProvider() {
		QuotasJSStuff q = quotas();
		List<IntConsumer> calls = Arrays.asList(q::getVersion, c -> q.getReportData(c, 77, "501", "11"),
				c -> q.addToComplitionTargetsLocal(c, "1001", true), c -> q.getStructureForSave(c, "77", "11"),
				c -> q.addToQuotaMatchesNotSynced(c, "1001", false, "[51]"), q::getQuotaTables, c -> q.getQuotaTable(c, 0),
				q::getFamilies, c -> q.getQuotaCell(c, "0", "current", true), c -> q.getQuotaCellStatus(c, "0"),
				c -> q.getQuotaStatus(c, "null", "null"), c -> q.getSamplePointStatus(c, true),
				c -> q.getQuotaCompleteDefinitionAndProgress(c, false), q::getQuotaLevel, c -> q.getUpperLevelStatus(c, true));
		// The callback ids are the list positions 0 to 14. answer() reads only the last evaluated
		// script, so each call is checked before the next one is made.
		for (int i = 0; i < calls.size(); i++) {
			calls.get(i).accept(i);
			String answer = answer(i);
			assertTrue(answer, answer.startsWith("RM.CallbackRegistry.execute(" + i + ",true,"));
		}
		// Id 15 sits just past the list's 0 to 14, so its answer cannot be mistaken for an earlier
		// one.
		q.getReportData(15, 77, "501", "x11");
		assertTrue(answer(15).startsWith("RM.CallbackRegistry.execute(15,false,"));
	}

	private QuotasJSStuff quotas() {
		// The survey is opened anew on each call and webView reassigned, so the field always
		// points at the page whose bridge is returned.
		webView = ReportPagesJobTest.openSurvey(activity, "1001").findViewById(R.id.webView1);
		return (QuotasJSStuff) shadowOf(webView).getJavascriptInterface("JSNativeQuotas");
	}

	/** Waits for the page callback with this id and gives its decoded text. */
	private String answer(int callback) {
		String prefix = "RM.CallbackRegistry.execute(" + callback + ",";
		// String.valueOf keeps the poll from failing while no script has been evaluated yet and
		// the shadow gives null.
		AppTestSupport.waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(prefix), 10000);
		return ReportPagesJobTest.decode(shadowOf(webView).getLastEvaluatedJavascript());
	}
}
