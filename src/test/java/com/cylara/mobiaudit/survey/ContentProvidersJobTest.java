/*
 * Checks the two content providers that the survey page relies on. The first test syncs from a
 * local SurveyServer, opens survey 1001, and uses the page's MobiAudit bridge. It reads an
 * attachment through the localfiles authority and views a resource whose intent carries a
 * FileProvider uri, and both byte streams must equal the server's files. The second test writes
 * one file under the files folder and one beside it, then asks for each through the localfiles
 * authority.
 */
package com.cylara.mobiaudit.survey;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AppTestSupport;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.files.AppFiles;
import com.cylara.mobiaudit.opportunities.ReportPagesJobTest;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import standin.server.SurveyServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The survey page reads attachments through LocalFileContentProvider and views resources
 * through the FileProvider; the local file provider serves only files under the app's files folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentProvidersJobTest {

	/**
	 * Base uri of the local file provider; attachment uris append /attachment/, then the profile,
	 * the survey and the attachment key.
	 */
	private static final String AUTHORITY = "content://com.NEWmobiAudit.localfiles";
	/**
	 * Guid of the resource that is viewed; the server keeps its bytes in the resources folder
	 * under this guid plus .bin.
	 */
	private static final String BRIEFING = "9A8B7C6D-5E4F-4A3B-8C2D-1E0F9A8B7C6D";

	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetApp();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@Test
	public void theSurveyPageReadsItsAttachmentAndViewsAResource() throws Exception {
		SurveyServer server = AppTestSupport.startServer();
		try {
			MobiAudit activity = ReportPagesJobTest.launchSynced(server);
			SurveyActivity survey = ReportPagesJobTest.openSurvey(activity, "1001");
			WebView webView = survey.findViewById(R.id.webView1);
			MobiAuditJSStuff page = (MobiAuditJSStuff) shadowOf(webView).getJavascriptInterface("MobiAudit");

			JSONObject attachments = new JSONObject(page.getAttachmentKeysJSON());
			// Passing the JSON as the message shows the actual keys if the count is not 1.
			assertEquals(attachments.toString(), 1, attachments.length());
			String key = attachments.keys().next();
			// The uri names profile p1, survey 1001 and the page's only key, and the bytes must
			// equal the server's attachment 2001.
			assertArrayEquals(server.getAttachmentBytes("2001"), read(AUTHORITY + "/attachment/p1/1001/" + key));

			// As on a device, the app's external folder lies inside external storage (the provider's root),
			// and the provider reads its roots afresh.
			ShadowEnvironment.setExternalStorageDirectory(AppFiles.getFilesDir().toPath().getParent().getParent().getParent());
			// FileProvider keeps the roots it has resolved in this private static map; clearing it
			// makes the next lookup use the external storage directory set just above, which sits
			// three levels above the files folder.
			Field roots = FileProvider.class.getDeclaredField("sCache");
			roots.setAccessible(true);
			((Map<?, ?>) roots.get(null)).clear();
			// The intent this starts carries a content uri of the FileProvider authority, which is
			// checked and read next.
			assertTrue(page.viewResource(BRIEFING));
			Intent view = shadowOf(survey).getNextStartedActivity();
			assertEquals("com.NEWmobiAudit.provider", view.getData().getAuthority());
			assertArrayEquals(Files.readAllBytes(Paths.get(AppTestSupport.SERVER_DATA, "resources", BRIEFING + ".bin")),
					read(view.getData().toString()));
		} finally {
			server.stop();
		}
	}

	@Test
	public void localFilesAreServedOnlyFromUnderTheFilesFolder() throws Exception {
		File base = AppFiles.getFilesDir();
		new File(base, "www").mkdirs();
		Files.write(new File(base, "www/theme.css").toPath(), "body{}".getBytes(StandardCharsets.UTF_8));
		// secret.txt sits in the parent of the files folder, one step outside the tree that the
		// provider serves.
		Files.write(new File(base.getParentFile(), "secret.txt").toPath(), "no".getBytes(StandardCharsets.UTF_8));

		assertEquals("body{}", new String(read(AUTHORITY + "/www/theme.css"), StandardCharsets.UTF_8));
		// A path that climbs out with .. yields no descriptor, while the www file read just above
		// is served.
		assertNull(resolver.openFileDescriptor(Uri.parse(AUTHORITY + "/../secret.txt"), "r"));
	}

	/** Left open: closing a descriptor under Robolectric needs java.io opened to it, which the test JVM does not. */
	private byte[] read(String uri) throws Exception {
		InputStream in = resolver.openInputStream(Uri.parse(uri));
		return IOUtils.toByteArray(in);
	}
}
