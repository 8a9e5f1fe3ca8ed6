/*
 * Checks localization fallbacks against a local server. A downloaded German file replaces English
 * once the app has launched. A language without its file answers in English. Setup resets the app,
 * clears the updater singleton and writes the German file into the server's globalization folder.
 */
package com.cylara.mobiaudit.model.localization;

import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.model.ShopperSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.SurveyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen fetches new translations and the chosen language takes effect. */
@RunWith(RobolectricTestRunner.class)
public class LanguageJobTest {

	private SurveyServer server;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		// Setting the private static instance to null makes getInstance build a new updater
		// instead of reusing one from an earlier test.
		Field instance = LocalizationUpdater.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server = AppTestSupport.startServer();
		// The file's key is ma_button_ok while the test looks up R.string.button_ok; lookup maps
		// R.string.x to ma_x, as the missing-key case in LocalizationManagerTest shows.
		Files.write(server.getWorkDir().resolve("globalization/de.json"),
				"{\"updated\": \"2026-12-01 00:00:00\", \"strings\": {\"ma_button_ok\": \"Gut\"}}".getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aDownloadedLanguageReplacesTheBundledFallback() {
		// German is bundled-but-missing: English serves until the download arrives.
		ShopperSettings.getInstance().setLanguageOverride("de");
		assertEquals("OK", LocalizationManager.getInstance().lookup("R.string.button_ok"));

		AppTestSupport.launch();
		// Polls for up to 30 seconds for the German text to replace the English fallback.
		AppTestSupport.waitFor(() -> "Gut".equals(LocalizationManager.getInstance().lookup("R.string.button_ok")), 30000);
		assertTrue(LocalizationUpdater.getInstance().getSupportedLocales().contains("de"));
		assertEquals("de", LocalizationManager.getInstance().getCurrentLocale().getCode());
	}

	@Test
	public void aBundledLanguageWithoutItsFileFallsBackToEnglish() {
		assertEquals("OK", LocalizationManager.getInstance().getString("ma_button_ok", "it"));
	}
}
