// Stand-in server for the app's survey backend: answers the app's calls over TLS on loopback from a data folder.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.Inflater;

/**
 * The stand-in survey server. Everything it knows lives as files in its work folder (a copy of the data folder it
 * was started with, see README.md); every call reads and writes those files, so a test may also change them while
 * the server runs. What the app sends is also logged per endpoint in {@code received/<endpoint>.jsonl}.
 *
 * Command line: {@code SurveyServer --data <dir> [--port 443] [--state <dir> | --in-place] [--keystore <p12>]}.
 * In-process: {@code SurveyServer s = SurveyServer.start(dataDir, port); ... s.stop();}
 */
public class SurveyServer {

	public static final String SESSION_COOKIE = "ASPSESSIONID";
	public static final String STORE_PASSWORD = "changeit";
	public static final String AUTH_FAILURE = "<Response stat=\"authenticationFailure\"><Error>Authentication Failure</Error></Response>";
	public static final String VIEWSTATE_SEPARATOR = "vsssb0b75eb7-82fe-4f2d-b05c-e466f3f12df0vsss";
	static final String OPPORTUNITIES_DATASET = "/Apps/SM/Users/MystShopperGetOpenOppsV2";
	static final String ATTACHMENTS_DATASET = "/Apps/SM/Mailbox/MailboxApiGetSurveysAttachments";
	static final String RAW_SYNC_DATASET = "/Apps/com.OpenDataPlatform/Data/RawDataCollection/RawDatasets_SyncData";

	private final Path dir;
	private final Object lock = new Object();
	private final Map<String, String> sessions = new java.util.concurrent.ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private HttpsServer server;
	private ExecutorService executor;

	/** A server working on the given folder in place (nothing is copied). */
	public SurveyServer(Path workDir) {
		this.dir = workDir.toAbsolutePath();
	}

	/** Copies dataDir to a fresh temporary work folder and serves it on 127.0.0.1:port (0 = any free port). */
	public static SurveyServer start(Path dataDir, int port) throws IOException {
		Path work = Files.createTempDirectory("standin-server");
		copyTree(dataDir, work);
		SurveyServer s = new SurveyServer(work);
		s.start(port, defaultKeystore());
		return s;
	}

	public static void main(String[] args) throws Exception {
		Path data = null;
		Path state = null;
		boolean inPlace = false;
		int port = 443;
		Path keystore = defaultKeystore();
		for (int k = 0; k < args.length; k++) {
			switch (args[k]) {
				case "--data": data = Paths.get(args[++k]); break;
				case "--state": state = Paths.get(args[++k]); break;
				case "--in-place": inPlace = true; break;
				case "--port": port = Integer.parseInt(args[++k]); break;
				case "--keystore": keystore = Paths.get(args[++k]); break;
				default:
					System.err.println("usage: SurveyServer --data <dir> [--port 443] [--state <dir> | --in-place] [--keystore <p12>]");
					System.exit(2);
			}
		}
		if (data == null) {
			data = Paths.get("stubs/server/data");
		}
		Path work;
		if (inPlace) {
			work = data;
		} else {
			work = state != null ? state : Files.createTempDirectory("standin-server");
			Files.createDirectories(work);
			copyTree(data, work);
		}
		SurveyServer s = new SurveyServer(work);
		s.start(port, keystore);
		System.out.println("stand-in survey server on https://127.0.0.1:" + s.getPort() + "  work folder " + work);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		Thread.currentThread().join();
	}

	/** stubs/server/tls/server.p12 under the working directory, or the system property standin.keystore. */
	public static Path defaultKeystore() {
		String p = System.getProperty("standin.keystore");
		return p != null ? Paths.get(p) : Paths.get("stubs/server/tls/server.p12");
	}

	public void start(int port, Path keystore) throws IOException {
		try {
			Path tls = keystore.toAbsolutePath().getParent();
			if (!Files.exists(keystore)) {
				makeCertificate(tls, hostsFileNames(tls.resolveSibling("hosts")));
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(keystore)) {
				ks.load(in, STORE_PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, STORE_PASSWORD.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			// -Dstandin.bind picks another loopback address (127.x.y.z), so several test runs can each use port 443.
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("standin.bind", "127.0.0.1")), port), 50);
			server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		executor = Executors.newFixedThreadPool(8);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The folder the server reads and writes (users.json, surveys/, received/ ...). */
	public Path getWorkDir() {
		return dir;
	}

	// ---------------------------------------------------------------- getters for tests

	/** Every request the app made to an endpoint (e.g. "SurveyPost", "addHistoryEvent"), as its decoded fields. */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getReceived(String endpoint) {
		List<Map<String, Object>> out = new ArrayList<>();
		Path f = dir.resolve("received").resolve(endpoint + ".jsonl");
		synchronized (lock) {
			if (Files.exists(f)) {
				for (String line : readLines(f)) {
					if (!line.isBlank()) {
						out.add((Map<String, Object>) Json.parse(line));
					}
				}
			}
		}
		return out;
	}

	/** The stored instance (as in surveys/<id>.json), or null. */
	public Map<String, Object> getSurvey(String instanceId) {
		synchronized (lock) {
			return survey(instanceId);
		}
	}

	/** Changes one field of a stored instance, as the server side would (e.g. a new versionid for a conflict). */
	public void setSurveyField(String instanceId, String field, Object value) {
		synchronized (lock) {
			Map<String, Object> s = survey(instanceId);
			if (s == null) {
				throw new IllegalArgumentException("no survey " + instanceId);
			}
			s.put(field, value);
			writeSurvey(s);
		}
	}

	/** The survey data text stored for an instance (seeded, or the answer pairs of the last post). */
	public String getSurveyData(String instanceId) {
		return readText(dir.resolve("surveys").resolve(safe(instanceId) + ".txt"));
	}

	/** The plain view state stored for a generation-3 instance. */
	public String getViewState(String instanceId) {
		return readText(dir.resolve("surveys").resolve(safe(instanceId) + ".viewstate.txt"));
	}

	/** Attachments stored for an instance (metadata as listed to the app), deleted ones excluded. */
	public List<Map<String, Object>> getAttachments(String instanceId) {
		synchronized (lock) {
			return attachmentsOf(instanceId);
		}
	}

	public byte[] getAttachmentBytes(String attachmentId) {
		try {
			return Files.readAllBytes(dir.resolve("attachments").resolve(safe(attachmentId) + ".bin"));
		} catch (IOException e) {
			return null;
		}
	}

	/** Push registrations: local profile UUID → {login, registration, application}. */
	public Map<String, Object> getPushRegistrations() {
		synchronized (lock) {
			return readObject(dir.resolve("push.json"));
		}
	}

	/** The decoded BlackBox log text the app sent for a login. */
	public String getBlackBox(String login) {
		return readText(dir.resolve("blackbox").resolve(safe(login) + ".log"));
	}

	/** A dataset file (datasets/<GUID>.json) as currently held. */
	public Map<String, Object> getDataset(String guid) {
		synchronized (lock) {
			return readObject(dir.resolve("datasets").resolve(safe(guid) + ".json"));
		}
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange ex) throws IOException {
		try {
			Http r = new Http(ex);
			synchronized (lock) {
				dispatch(r);
			}
		} catch (IOException e) {
			// mostly a client that went away before the reply was written
			System.err.println("stand-in server: " + ex.getRequestURI() + ": " + e);
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				send(ex, 500, "text/plain; charset=utf-8", ("stand-in error: " + t).getBytes(StandardCharsets.UTF_8), null);
			} catch (IOException ignored) {
				// the reply was already started
			}
		} finally {
			ex.close();
		}
	}

	private void dispatch(Http r) throws IOException {
		String p = r.lowerPath;
		switch (p) {
			case "/mobiaudit/getinbox.asp": getInbox(r); return;
			case "/mobiaudit/addsurvey.asp": addSurvey(r); return;
			case "/mobiaudit/surveypost.asp": surveyPost(r); return;
			case "/mobiaudit/uploadattachmenttomediahub.asp": uploadStep1(r); return;
			case "/mediahub/upload": uploadChunk(r); return;
			case "/mobiaudit/deleteattachment.asp": deleteAttachment(r); return;
			case "/mobiaudit/addhistoryevent.asp": addHistoryEvent(r); return;
			case "/mobiaudit/deletesurvey.asp": deleteSurvey(r); return;
			case "/mobiaudit/getprotosurvey.asp": getProto(r); return;
			case "/mobiaudit/getsurveyxml.asp": getSurveyXml(r); return;
			case "/mobiaudit/getdataset.asp": getDataSet(r); return;
			case "/mobiaudit/proxy.asp": proxy(r); return;
			case "/mobiaudit/getthumbnail.asp": thumbnail(r); return;
			case "/mobiaudit/getquotas.asp": quotas(r); return;
			case "/mobiaudit/registernotification.asp": register(r); return;
			case "/mobiaudit/unregisternotification.asp": unregister(r); return;
			case "/mobiaudit/blackbox.asp": blackBox(r); return;
			case "/mobiaudit/onboarding.asp": onboarding(r); return;
			case "/mystservices/service.asp": mspList(r); return;
			case "/mobiaudit/surveyaccept.asp": accept(r); return;
			case "/mobiaudit/surveydecline.asp": decline(r); return;
			case "/mobiaudit/surveysendcompleted.asp": sendCompleted(r); return;
			case "/loginprocess.asp": loginProcess(r); return;
			case "/api/v2/query": entityQuery(r); return;
			case "/oauth/token": token(r); return;
			case "/document.asp": document(r); return;
			case "/open/data.asp": rulesManifestQuery(r); return;
			case "/mobiaudit/skipsandtriggers2execute.js": rulesFile(r, "SkipsAndTriggers2Execute.js"); return;
			case "/audit/skipsandtriggers2execute_manifest.js": rulesFile(r, "SkipsAndTriggers2Execute_manifest.js"); return;
			case "/mobiaudit/getglobalization.asp": globalization(r); return;
			default:
				if (p.startsWith("/mobiaudit/resources/")) {
					resourceFile(r);
				} else if (p.startsWith("/maj/") && p.endsWith(".asp")) {
					majPage(r);
				} else {
					staticFile(r);
				}
		}
	}

	// ---------------------------------------------------------------- authentication

	/** The result of checking a request's credentials. */
	private static final class Auth {
		String login;
		String failure;
		String cookie;
	}

	/**
	 * Checks username (or login) + password against users.json; without credentials, the session cookie.
	 * On success a session cookie is issued for credentialed calls.
	 */
	private Auth auth(Http r) {
		Auth a = new Auth();
		String login = r.param("username");
		if (login == null) {
			login = r.param("login");
		}
		String password = r.param("password");
		if (login != null && password != null) {
			Map<String, Object> u = user(login);
			if (u == null || !password.equals(u.get("password"))) {
				a.failure = AUTH_FAILURE;
			} else if (Boolean.TRUE.equals(u.get("blocked"))) {
				a.failure = "<Response stat=\"authenticationFailure\"><Error>AccountBlocked</Error></Response>";
			} else if (Boolean.TRUE.equals(u.get("forcePasswordChange"))) {
				a.failure = "<Response stat=\"authenticationFailure\"><Error>ForcePasswordChange</Error></Response>";
			} else {
				a.login = login;
				String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
				sessions.put(sid, login);
				a.cookie = SESSION_COOKIE + "=" + sid + "; Path=/";
			}
			return a;
		}
		String sid = r.cookies.get(SESSION_COOKIE);
		String who = sid == null ? null : sessions.get(sid);
		if (who == null || user(who) == null) {
			a.failure = AUTH_FAILURE;
		} else {
			a.login = who;
		}
		return a;
	}

	/** Authenticates and logs the request; on failure sends the failure body (HTTP 200) and returns null. */
	private Auth require(Http r, String endpoint) throws IOException {
		Auth a = auth(r);
		log(endpoint, r, a);
		if (a.login == null) {
			sendText(r, 200, a.failure, null);
			return null;
		}
		return a;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> user(String login) {
		Object u = readObject(dir.resolve("users.json")).get(login);
		return u instanceof Map ? (Map<String, Object>) u : null;
	}

	// ---------------------------------------------------------------- E1 inbox

	private void getInbox(Http r) throws IOException {
		Auth a = require(r, "GetInbox");
		if (a == null) {
			return;
		}
		Map<String, Object> u = user(a.login);
		Map<String, Object> settings = settings();
		Map<String, Object> details = new LinkedHashMap<>();
		Object d = u.get("details");
		if (d instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) d).entrySet()) {
				details.put(String.valueOf(e.getKey()), e.getValue());
			}
		}
		details.put("login", a.login);
		long offset = num(settings.get("clockOffsetMinutes")) * 60000L;
		details.put("currentTime", utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Date(System.currentTimeMillis() + offset)));
		if (Files.exists(dir.resolve("quotas").resolve(safe(a.login) + ".json"))) {
			details.put("quotasSupport", "True");
		}
		long versionInt = parseLong(r.param("versionInt"), Long.MAX_VALUE);
		String check = versionCheck(versionInt, settings);
		if (check != null) {
			details.put("versionCheckResult", check);
			details.put("versionCheckMessage", urlEncode(String.valueOf(settings.getOrDefault("versionCheckMessage", ""))));
		}

		List<Object> surveys = new ArrayList<>();
		Set<String> protoIds = new LinkedHashSet<>();
		for (Map<String, Object> s : surveysOf(a.login)) {
			Map<String, Object> out = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : s.entrySet()) {
				if (!e.getKey().startsWith("_")) {
					out.put(e.getKey(), e.getValue());
				}
			}
			int images = attachmentsOf(String.valueOf(s.get("id"))).size();
			out.put("imagecount", images);
			surveys.add(out);
			if (s.get("protoid") != null) {
				protoIds.add(String.valueOf(s.get("protoid")));
			}
		}
		List<Object> protos = new ArrayList<>();
		for (String pid : protoIds) {
			Map<String, Object> pm = readObject(dir.resolve("protos").resolve(safe(pid) + ".json"));
			if (!pm.isEmpty()) {
				protos.add(pm);
			}
		}
		List<Object> resources = new ArrayList<>();
		for (Object g : list(u.get("resources"))) {
			Map<String, Object> res = resource(String.valueOf(g));
			if (res != null) {
				resources.add(res);
			}
		}
		Map<String, Object> inbox = new LinkedHashMap<>();
		inbox.put("GetInboxReponse", details);
		inbox.put("suvey", surveys);
		inbox.put("protos", protos);
		inbox.put("resources", resources);
		inbox.put("blocks", list(u.get("blocks")));
		sendJson(r, inbox, a.cookie);
	}

	/** "versionError" below minVersionInt, "versionWarning" below warnVersionInt, else null. */
	private static String versionCheck(long versionInt, Map<String, Object> settings) {
		if (versionInt < num(settings.get("minVersionInt"))) {
			return "versionError";
		}
		if (versionInt < num(settings.get("warnVersionInt"))) {
			return "versionWarning";
		}
		return null;
	}

	/** The user's live instances: owned, not declined, submitted or deleted. */
	private List<Map<String, Object>> surveysOf(String login) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Path f : list(dir.resolve("surveys"), ".json")) {
			Map<String, Object> s = readObject(f);
			if (login.equals(s.get("_owner")) && !flag(s, "_declined") && !flag(s, "_submitted") && !flag(s, "_deleted")) {
				out.add(s);
			}
		}
		out.sort((x, y) -> compareIds(String.valueOf(x.get("id")), String.valueOf(y.get("id"))));
		return out;
	}

	/** A resource as the inbox lists it: the stored fields, dataset dates from its dataset, size and path. */
	private Map<String, Object> resource(String guid) {
		Map<String, Object> res = readObject(dir.resolve("resources").resolve(safe(guid) + ".json"));
		if (res.isEmpty()) {
			return null;
		}
		res.put("GUID", guid);
		if ("dataset".equals(res.get("ContentType"))) {
			Map<String, Object> ds = readObject(dir.resolve("datasets").resolve(safe(guid) + ".json"));
			Object manifest = path(ds, "schema", "manifest");
			if (manifest instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) manifest).entrySet()) {
					res.put(String.valueOf(e.getKey()), e.getValue());
				}
			}
		} else {
			Path f = dir.resolve("resources").resolve(safe(guid) + ".bin");
			if (Files.exists(f)) {
				res.put("SizeinBytes", size(f));
			}
			res.putIfAbsent("downloadPath", "mobiaudit/resources/" + guid);
		}
		return res;
	}

	// ---------------------------------------------------------------- E2 addSurvey, E8 deleteSurvey

	private void addSurvey(Http r) throws IOException {
		Auth a = require(r, "addSurvey");
		if (a == null) {
			return;
		}
		Map<String, Object> from = survey(r.param("matrix"));
		if (from == null || !a.login.equals(from.get("_owner"))) {
			sendText(r, 200, "<Response stat=\"error\"><Error>Unknown survey " + xml(r.param("matrix")) + "</Error></Response>", a.cookie);
			return;
		}
		String id = nextId("surveys", ".json");
		Map<String, Object> s = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : from.entrySet()) {
			if (!e.getKey().startsWith("_")) {
				s.put(e.getKey(), e.getValue());
			}
		}
		s.remove("IsTemplate");
		s.remove("serverID");
		s.put("id", id);
		s.put("versionid", "1");
		s.put("_owner", a.login);
		s.put("_createdFrom", r.param("matrix"));
		s.put("_rid", r.param("rid"));
		s.put("_submitOnComplete", "1".equals(r.param("state")));
		if (from.get("_requiredAnswers") != null) {
			s.put("_requiredAnswers", from.get("_requiredAnswers"));
		}
		writeSurvey(s);
		copyIfExists(dir.resolve("surveys").resolve(safe(r.param("matrix")) + ".txt"), dir.resolve("surveys").resolve(id + ".txt"));
		copyIfExists(dir.resolve("surveys").resolve(safe(r.param("matrix")) + ".viewstate.txt"), dir.resolve("surveys").resolve(id + ".viewstate.txt"));
		sendText(r, 200, "<Response stat=\"ok\" instanceId=\"" + id + "\" versionId=\"1\"/>", a.cookie);
	}

	private void deleteSurvey(Http r) throws IOException {
		Auth a = require(r, "deleteSurvey");
		if (a == null) {
			return;
		}
		Map<String, Object> s = survey(r.param("instanceid"));
		if (s == null || !a.login.equals(s.get("_owner")) || s.get("_createdFrom") == null) {
			sendText(r, 200, "<Response stat=\"error\"><Error>Instance cannot be deleted</Error></Response>", a.cookie);
			return;
		}
		s.put("_deleted", true);
		writeSurvey(s);
		sendText(r, 200, "<Response stat=\"ok\"/>", a.cookie);
	}

	// ---------------------------------------------------------------- E3 SurveyPost

	private void surveyPost(Http r) throws IOException {
		Auth a = require(r, "SurveyPost");
		if (a == null) {
			return;
		}
		String id = r.param("INSTANCE");
		Map<String, Object> s = survey(id);
		if (s == null || !a.login.equals(s.get("_owner"))) {
			sendText(r, 500, "<Response stat=\"error\"><Error>Unknown instance " + xml(id) + "</Error></Response>", a.cookie);
			return;
		}
		if (flag(s, "_deactivated") || flag(s, "_declined") || flag(s, "_submitted") || flag(s, "_deleted")) {
			sendText(r, 200, "<Response stat=\"deactivated\"/>", a.cookie);
			return;
		}
		String answers;
		String vs = r.rawForm.get("ViewState");
		if (vs != null) {
			byte[] packed = Base64.getUrlDecoder().decode(vs);
			String plain;
			if ("true".equals(r.param("vscompressed"))) {
				plain = new String(inflateRaw(packed), StandardCharsets.UTF_8);
			} else {
				plain = new String(packed, StandardCharsets.UTF_8);
			}
			writeText(dir.resolve("surveys").resolve(safe(id) + ".viewstate.txt"), plain);
			answers = plain;
		} else {
			StringBuilder pairs = new StringBuilder();
			for (Map.Entry<String, String> e : r.form.entrySet()) {
				if (!POST_CONTROL_FIELDS.contains(e.getKey())) {
					pairs.append('&').append(urlEncode(e.getKey())).append('=').append(urlEncode(e.getValue()));
				}
			}
			answers = pairs.toString();
			writeText(dir.resolve("surveys").resolve(safe(id) + ".txt"), answers);
			if (r.param("GEOINFO") != null) {
				s.put("_geoinfo", r.param("GEOINFO"));
			}
			if (r.param("SKIPS") != null) {
				s.put("SKIPPED", r.param("SKIPS"));
			}
		}
		for (String k : new String[] { "HEAD_DATE", "HEAD_TIME", "HEAD_TIMEOUT" }) {
			if (r.param(k) != null) {
				s.put(k, r.param(k));
			}
		}
		if (r.param("NONSURVEYpostNote") != null) {
			s.put("_postNote", r.param("NONSURVEYpostNote"));
		}
		s.put("_inSurveyDuration", r.param("IN_SURVEY_DURATION"));
		s.put("_inSurveyIdle", r.param("IN_SURVEY_IDLE"));
		s.put("_usedClientVersion", "1".equals(r.param("useClient")));
		boolean complete = true;
		for (Object q : list(s.get("_requiredAnswers"))) {
			String key = String.valueOf(q);
			if (vs != null ? !answers.contains(key) : (r.param(key) == null || r.param(key).isEmpty())) {
				complete = false;
			}
		}
		if (attachmentsOf(id).size() < num(s.get("NumberOfRequiredAttachments"))) {
			complete = false;
		}
		s.put("stat", complete ? "complete" : "incomplete");
		String version = Long.toString(parseLong(String.valueOf(s.get("versionid")), 0) + 1);
		s.put("versionid", version);
		s.put("lastSaved", utc("yyyy-MM-dd'T'HH:mm:ss", new Date()));
		writeSurvey(s);
		sendText(r, 200, "<Response stat=\"ok\" version=\"" + version + "\" completed=\"" + complete + "\"/>", a.cookie);
	}

	private static final Set<String> POST_CONTROL_FIELDS = Set.of("username", "password", "genVersion", "keepalive",
			"usesession", "INSTANCE", "PROTO", "HEAD_DATE", "HEAD_TIME", "HEAD_TIMEOUT", "useClient", "vscompressed",
			"ViewState", "GEOINFO", "SKIPS", "NONSURVEYpostNote", "IN_SURVEY_DURATION", "IN_SURVEY_IDLE", "TRACK_VERSION");

	private static byte[] inflateRaw(byte[] packed) throws IOException {
		Inflater inf = new Inflater(true);
		inf.setInput(packed);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			while (!inf.finished()) {
				int n = inf.inflate(buf);
				if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
					break;
				}
				out.write(buf, 0, n);
			}
		} catch (java.util.zip.DataFormatException e) {
			throw new IOException("bad view state", e);
		} finally {
			inf.end();
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- E4/E5 attachments, E6 delete

	private void uploadStep1(Http r) throws IOException {
		Auth a = require(r, "UploadAttachmentToMediaHub");
		if (a == null) {
			return;
		}
		String id = r.param("InstanceID");
		Map<String, Object> s = survey(id);
		if (s == null || !a.login.equals(s.get("_owner"))) {
			sendText(r, 500, "<Response stat=\"error\"><Error>Unknown instance</Error></Response>", a.cookie);
			return;
		}
		String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		Map<String, Object> pending = new LinkedHashMap<>();
		pending.put("login", a.login);
		pending.put("instanceId", id);
		pending.put("questionId", r.param("QuestionID"));
		writeJson(dir.resolve("uploads").resolve(token + ".json"), pending);
		String host = r.ex.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = "localhost:" + getPort();
		}
		Map<String, Object> formData = new LinkedHashMap<>();
		formData.put("uploadProperties", token);
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("uploadUrl", "https://" + host + "/mediahub/upload");
		reply.put("formData", formData);
		sendJson(r, reply, a.cookie);
	}

	@SuppressWarnings("unchecked")
	private void uploadChunk(Http r) throws IOException {
		Map<String, Object> fields = new LinkedHashMap<>();
		for (Http.Part p : r.parts) {
			fields.put(p.name, p.fileName != null ? ("<" + p.data.length + " bytes>") : p.text());
		}
		logFields("MediaHubUpload", fields);
		Http.Part props = r.part("uploadProperties");
		Http.Part file = r.part("file");
		Http.Part name = r.part("name");
		Map<String, Object> pending = props == null ? Map.of() : readObject(dir.resolve("uploads").resolve(safe(props.text()) + ".json"));
		if (pending.isEmpty() || file == null || name == null) {
			sendJson(r, 400, mediaError("invalid_request"));
			return;
		}
		String fileName = name.text();
		int dot = fileName.lastIndexOf('.');
		String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
		List<Object> allowed = list(settings().getOrDefault("allowedAttachmentExtensions", DEFAULT_EXTENSIONS));
		if (!allowed.contains(ext)) {
			sendJson(r, 200, mediaError("file_type_not_supported"));
			return;
		}
		int chunk = (int) parseLong(partText(r, "chunk"), 0);
		int chunks = (int) parseLong(partText(r, "chunks"), 1);
		Path partial = dir.resolve("uploads").resolve(safe(props.text()) + "-" + safe(fileName) + ".part");
		if (chunk == 0) {
			Files.write(partial, file.data);
		} else {
			Files.write(partial, file.data, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		if (chunk + 1 < chunks) {
			reply.put("status", "ok");
			sendJson(r, reply, null);
			return;
		}
		byte[] all = Files.readAllBytes(partial);
		Files.delete(partial);
		String virus = String.valueOf(settings().getOrDefault("virusSignature", "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR"));
		if (!virus.isEmpty() && new String(all, StandardCharsets.ISO_8859_1).contains(virus)) {
			sendJson(r, 200, mediaError("file_contains_a_virus"));
			return;
		}
		String instanceId = String.valueOf(pending.get("instanceId"));
		String attId = nextId("attachments", ".json");
		Map<String, Object> s = survey(instanceId);
		String qid = pending.get("questionId") == null ? "" : String.valueOf(pending.get("questionId"));
		Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("AttachmentID", attId);
		meta.put("AttachmentPosition", attachmentsOf(instanceId).size() + 1);
		meta.put("ContentType", contentType(ext));
		meta.put("DateAttached", utc("yyyy-MM-dd HH:mm:ss", new Date()));
		meta.put("FileExtension", ext);
		meta.put("FileName", fileName);
		meta.put("FilePath", "attachments/" + attId + "." + ext);
		meta.put("FileSizeInBytes", (long) all.length);
		if (s != null && "3".equals(String.valueOf(s.get("GenerationVersion")))) {
			meta.put("InternalIDFull", qid);
		} else {
			meta.put("ProtoQuestionID", qid);
		}
		meta.put("Password", Long.toHexString(random.nextLong() & Long.MAX_VALUE));
		meta.put("SurveyInstanceID", instanceId);
		meta.put("_silentAudio", partText(r, "processErrorsOnServer") != null);
		Files.createDirectories(dir.resolve("attachments"));
		Files.write(dir.resolve("attachments").resolve(attId + ".bin"), all);
		writeJson(dir.resolve("attachments").resolve(attId + ".json"), meta);
		reply.put("status", "ok");
		reply.put("AttachmentID", attId);
		sendJson(r, reply, null);
	}

	private static final List<Object> DEFAULT_EXTENSIONS = List.of("png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff",
			"3gp", "3gpp", "amr", "mp3", "mpeg", "wav", "aac", "mp4", "pdf", "txt");

	private static Map<String, Object> mediaError(String source) {
		Map<String, Object> err = new LinkedHashMap<>();
		err.put("source", source);
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("status", "error");
		reply.put("error", err);
		return reply;
	}

	private static String partText(Http r, String name) {
		Http.Part p = r.part(name);
		return p == null ? null : p.text();
	}

	private static String contentType(String ext) {
		switch (ext) {
			case "png": return "image/png";
			case "jpg": case "jpeg": return "image/jpeg";
			case "gif": return "image/gif";
			case "bmp": return "image/bmp";
			case "tif": case "tiff": return "image/tiff";
			case "mp4": return "video/mp4";
			case "3gp": case "3gpp": return "video/3gpp";
			case "amr": return "audio/amr";
			case "mp3": case "mpeg": return "audio/mpeg";
			case "wav": return "audio/wav";
			case "aac": return "audio/aac";
			default: return "application/octet-stream";
		}
	}

	private void deleteAttachment(Http r) throws IOException {
		Auth a = require(r, "DeleteAttachment");
		if (a == null) {
			return;
		}
		Path f = dir.resolve("attachments").resolve(safe(r.param("ImageID")) + ".json");
		Map<String, Object> meta = readObject(f);
		Map<String, Object> s = meta.isEmpty() ? null : survey(String.valueOf(meta.get("SurveyInstanceID")));
		if (s == null || !a.login.equals(s.get("_owner")) || flag(meta, "_deleted")) {
			sendText(r, 200, "<Response stat=\"error\"><Error>Unknown attachment</Error></Response>", a.cookie);
			return;
		}
		meta.put("_deleted", true);
		writeJson(f, meta);
		sendText(r, 200, "<Response stat=\"ok\"/>", a.cookie);
	}

	/** Live attachments of an instance, as listed to the app (fields starting with '_' dropped). */
	private List<Map<String, Object>> attachmentsOf(String instanceId) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Path f : list(dir.resolve("attachments"), ".json")) {
			Map<String, Object> m = readObject(f);
			if (String.valueOf(instanceId).equals(String.valueOf(m.get("SurveyInstanceID"))) && !flag(m, "_deleted")) {
				m.keySet().removeIf(k -> k.startsWith("_"));
				out.add(m);
			}
		}
		out.sort((x, y) -> compareIds(String.valueOf(x.get("AttachmentID")), String.valueOf(y.get("AttachmentID"))));
		return out;
	}

	// ---------------------------------------------------------------- E7 history events

	@SuppressWarnings("unchecked")
	private void addHistoryEvent(Http r) throws IOException {
		Auth a = require(r, "addHistoryEvent");
		if (a == null) {
			return;
		}
		Map<String, Object> s = survey(r.param("SurveyInstanceID"));
		if (s == null || !a.login.equals(s.get("_owner"))) {
			sendText(r, 200, "<Response stat=\"error\"><Error>Unknown instance</Error></Response>", a.cookie);
			return;
		}
		Map<String, Object> ev = new LinkedHashMap<>();
		ev.put("eventType", r.param("eventType"));
		ev.put("description", r.param("description"));
		ev.put("intParam1", r.param("intParam1"));
		ev.put("intParam2", r.param("intParam2"));
		ev.put("received", utc("yyyy-MM-dd HH:mm:ss", new Date()));
		List<Object> history = new ArrayList<>(list(s.get("_history")));
		history.add(ev);
		s.put("_history", history);
		writeSurvey(s);
		sendText(r, 200, "<Response stat=\"ok\"/>", a.cookie);
	}

	// ---------------------------------------------------------------- E9 proto, E10 survey data

	private void getProto(Http r) throws IOException {
		Auth a = require(r, "GetProtoSurvey");
		if (a == null) {
			return;
		}
		String pid = r.query.get("protoid");
		boolean mine = false;
		for (Map<String, Object> s : surveysOf(a.login)) {
			mine |= String.valueOf(s.get("protoid")).equals(pid);
		}
		Path f = dir.resolve("protos").resolve(safe(pid) + ".txt");
		if (!mine || !Files.exists(f)) {
			sendText(r, 404, "<Response stat=\"error\"><Error>Unknown proto</Error></Response>", a.cookie);
			return;
		}
		send(r.ex, 200, "text/plain; charset=utf-8", Files.readAllBytes(f), a.cookie);
	}

	private void getSurveyXml(Http r) throws IOException {
		Auth a = require(r, "GetSurveyXML");
		if (a == null) {
			return;
		}
		String id = r.query.get("SurveyInstanceID");
		Map<String, Object> s = survey(id);
		boolean summary = "true".equals(r.param("onlysummary"));
		// an open opportunity (no owner yet) shows its summary to anyone signed in
		if (s == null || !(a.login.equals(s.get("_owner")) || (summary && s.get("_owner") == null))) {
			sendText(r, 404, "<Response stat=\"error\"><Error>Unknown instance</Error></Response>", a.cookie);
			return;
		}
		Path surveys = dir.resolve("surveys");
		if (summary) {
			sendText(r, 200, readText(surveys.resolve(safe(id) + ".summary.txt")), a.cookie);
			return;
		}
		String data = readText(surveys.resolve(safe(id) + ".txt"));
		if ("3".equals(String.valueOf(s.get("GenerationVersion")))) {
			data = data + VIEWSTATE_SEPARATOR + readText(surveys.resolve(safe(id) + ".viewstate.txt"));
		}
		sendText(r, 200, data, a.cookie);
	}

	// ---------------------------------------------------------------- E11 getDataSet

	@SuppressWarnings("unchecked")
	private void getDataSet(Http r) throws IOException {
		String post = r.rawForm.get("post") == null ? null : Http.percentDecodeUtf8OrLatin1(r.rawForm.get("post"));
		Map<String, Object> q;
		try {
			q = Json.parseObject(post == null ? "" : post);
		} catch (RuntimeException e) {
			log("getDataSet", r, null);
			sendText(r, 400, "bad post", null);
			return;
		}
		String name = String.valueOf(path(q, "dataset", "datasetname"));
		Map<String, Object> params = new LinkedHashMap<>();
		for (Object p : list(q.get("parameters"))) {
			if (p instanceof Map) {
				params.put(String.valueOf(((Map<?, ?>) p).get("name")), ((Map<?, ?>) p).get("value"));
			}
		}
		Auth a;
		if (OPPORTUNITIES_DATASET.equals(name)) {
			a = new Auth();
			a.login = loginForAlias(r.query.get("IdentityAlias"));
			log("getDataSet", r, a);
			if (a.login == null) {
				sendText(r, 200, AUTH_FAILURE, null);
				return;
			}
		} else {
			a = require(r, "getDataSet");
			if (a == null) {
				return;
			}
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		Map<String, Object> dataset = new LinkedHashMap<>();
		reply.put("dataset", dataset);
		if (ATTACHMENTS_DATASET.equals(name)) {
			String ids = String.valueOf(params.get("SurveyInstanceIDs"));
			ids = Http.percentDecode(ids, StandardCharsets.UTF_8);
			List<Object> rows = new ArrayList<>();
			for (String id : ids.split(",")) {
				Map<String, Object> s = survey(id.trim());
				if (s != null && a.login.equals(s.get("_owner"))) {
					rows.addAll(attachmentsOf(id.trim()));
				}
			}
			dataset.put("data", rows);
		} else if (RAW_SYNC_DATASET.equals(name)) {
			String status = applyRawChanges(a.login, params);
			Map<String, Object> st = new LinkedHashMap<>();
			st.put("Status", status);
			dataset.put("data", List.of(List.of(st)));
		} else if (OPPORTUNITIES_DATASET.equals(name)) {
			dataset.put("data", opportunities(params));
		} else {
			String guid = datasetGuid(a.login, name);
			if (guid == null) {
				sendText(r, 200, "{\"dataset\":{\"error\":\"Unknown dataset\"}}", a.cookie);
				return;
			}
			Map<String, Object> ds = readObject(dir.resolve("datasets").resolve(guid + ".json"));
			dataset.put("schema", ds.get("schema"));
			dataset.put("data", ds.get("data"));
		}
		sendJson(r, reply, a.cookie);
	}

	/** The GUID of a dataset resource the user holds whose (percent-decoded) Name is the given one. */
	private String datasetGuid(String login, String name) {
		for (Object g : list(user(login).get("resources"))) {
			Map<String, Object> res = readObject(dir.resolve("resources").resolve(safe(String.valueOf(g)) + ".json"));
			Object n = res.get("Name");
			if (n != null && name.equals(Http.percentDecode(String.valueOf(n), StandardCharsets.UTF_8))
					&& Files.exists(dir.resolve("datasets").resolve(safe(String.valueOf(g)) + ".json"))) {
				return safe(String.valueOf(g));
			}
		}
		return null;
	}

	/**
	 * Applies a raw-dataset upload: records split by U+001E, fields by U+001F; the signature names the columns by
	 * ColumnID (then their _DM timestamps). I appends, U replaces the row with the same first column, D removes it.
	 */
	@SuppressWarnings("unchecked")
	private String applyRawChanges(String login, Map<String, Object> params) {
		String guid = safe(String.valueOf(params.get("RawDataSetGUID")));
		if (!list(user(login).get("resources")).contains(guid)) {
			return "Error: unknown dataset";
		}
		Path f = dir.resolve("datasets").resolve(guid + ".json");
		Map<String, Object> ds = readObject(f);
		if (ds.isEmpty()) {
			return "Error: unknown dataset";
		}
		List<Object> columns = list(path(ds, "schema", "columns"));
		String[] sig = String.valueOf(params.get("RawDataSetDataColumnIDsString")).split("\u001f", -1);
		List<Object> data = new ArrayList<>(list(ds.get("data")));
		String rows = String.valueOf(params.get("RawDataSetDataString"));
		for (String rec : rows.split("\u001e")) {
			if (rec.isEmpty()) {
				continue;
			}
			String[] v = rec.split("\u001f", -1);
			String mode = v[0];
			String key = v.length > 1 ? v[1] : "";
			int at = -1;
			for (int k = 0; k < data.size(); k++) {
				List<Object> row = (List<Object>) data.get(k);
				if (!row.isEmpty() && key.equals(String.valueOf(row.get(0)))) {
					at = k;
				}
			}
			if ("D".equals(mode)) {
				if (at >= 0) {
					data.remove(at);
				}
				continue;
			}
			List<Object> row = new ArrayList<>();
			for (Object c : columns) {
				String colId = String.valueOf(((Map<?, ?>) c).get("ColumnID"));
				Object value = null;
				for (int k = 1; k < sig.length && k < v.length; k++) {
					if (sig[k].equals(colId)) {
						value = v[k].isEmpty() ? null : v[k];
					}
				}
				row.add(typed(value, String.valueOf(((Map<?, ?>) c).get("datatype"))));
			}
			if ("U".equals(mode) && at >= 0) {
				data.set(at, row);
			} else if ("I".equals(mode) || "U".equals(mode)) {
				if ("I".equals(mode) && (row.get(0) == null || at >= 0)) {
					row.set(0, typed(nextRecordId(data), String.valueOf(((Map<?, ?>) columns.get(0)).get("datatype"))));
				}
				data.add(row);
			} else {
				return "Error: bad mode " + mode;
			}
		}
		ds.put("data", data);
		Object manifest = path(ds, "schema", "manifest");
		if (manifest instanceof Map) {
			((Map<String, Object>) manifest).put("LastDateTimeRawDataSetDataIsModified", utc("yyyy-MM-dd HH:mm:ss", new Date()));
		}
		writeJson(f, ds);
		return "OK";
	}

	/** A sent field as the column's type: INTEGER columns hold numbers, REAL columns decimals, others text. */
	private static Object typed(Object value, String datatype) {
		if (value == null) {
			return null;
		}
		String t = datatype.toUpperCase(Locale.ROOT);
		try {
			if (t.contains("INT")) {
				return Long.parseLong(String.valueOf(value));
			}
			if (t.contains("REAL") || t.contains("FLOA") || t.contains("DOUB") || t.contains("NUM")) {
				return Double.parseDouble(String.valueOf(value));
			}
		} catch (NumberFormatException e) {
			return value;
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static String nextRecordId(List<Object> data) {
		long max = 0;
		for (Object o : data) {
			List<Object> row = (List<Object>) o;
			max = Math.max(max, parseLong(String.valueOf(row.get(0)), 0));
		}
		return Long.toString(max + 1);
	}

	/** Rows of the opportunities dataset within Distance miles of the given point, with DistanceInMiles set. */
	private List<Object> opportunities(Map<String, Object> params) {
		Map<String, Object> ds = readObject(dir.resolve("datasets").resolve("opportunities.json"));
		double lat = parseDouble(params.get("ShopperLocationLatitude"));
		double lon = parseDouble(params.get("ShopperLocationLongitude"));
		double max = parseDouble(params.get("Distance"));
		List<Object> out = new ArrayList<>();
		for (Object o : list(ds.get("data"))) {
			Map<String, Object> row = new LinkedHashMap<>(castMap(o));
			String geo = String.valueOf(row.get("Geography"));
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("POINT \\(([-0-9.]+) ([-0-9.]+)\\)").matcher(geo);
			if (!m.find() || Double.isNaN(lat) || Double.isNaN(lon)) {
				continue;
			}
			double miles = miles(lat, lon, Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1)));
			if (Double.isNaN(max) || miles <= max) {
				row.put("DistanceInMiles", String.format(Locale.US, "%.1f", miles));
				row.putIfAbsent("DistanceUnit", "mi");
				out.add(row);
			}
		}
		return out;
	}

	private static double miles(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	// ---------------------------------------------------------------- E12/E13/E14 Proxy, E29 applyforopp

	private void proxy(Http r) throws IOException {
		String cmd = String.valueOf(r.query.get("proxyCommand"));
		switch (cmd) {
			case "getimage":
			case "getattachment": {
				log("Proxy-" + cmd, r, null);
				Path f = dir.resolve("attachments").resolve(safe(r.query.get("ID")) + ".json");
				Map<String, Object> meta = readObject(f);
				if (meta.isEmpty() || flag(meta, "_deleted") || !String.valueOf(meta.get("Password")).equals(r.query.get("password"))) {
					sendText(r, 404, "Not found", null);
					return;
				}
				Path bin = dir.resolve("attachments").resolve(safe(r.query.get("ID")) + ".bin");
				send(r.ex, 200, String.valueOf(meta.getOrDefault("ContentType", "application/octet-stream")), Files.readAllBytes(bin), null);
				return;
			}
			case "getidalias": {
				Auth a = auth(r);
				log("Proxy-getidalias", r, a);
				if (a.login == null) {
					sendText(r, 401, a.failure, null);
					return;
				}
				Object alias = user(a.login).get("identityAlias");
				sendText(r, 200, alias == null ? "" : String.valueOf(alias), null);
				return;
			}
			case "applyforopp": {
				Auth a = new Auth();
				a.login = loginForAlias(r.query.get("IdentityAlias"));
				log("Proxy-applyforopp", r, a);
				if (a.login == null) {
					sendHtml(r, 200, "<html><body><script>MobiAuditApply.fail('{\"message\":\"Not signed in\"}');</script></body></html>");
					return;
				}
				Map<String, Object> s = survey(r.query.get("InstanceID"));
				if (s == null || s.get("_owner") != null) {
					sendHtml(r, 200, "<html><body><script>MobiAuditApply.fail('{\"message\":\"This opportunity is no longer available\"}');</script></body></html>");
					return;
				}
				List<Object> applicants = new ArrayList<>(list(s.get("_applicants")));
				if (!applicants.contains(a.login)) {
					applicants.add(a.login);
				}
				s.put("_applicants", applicants);
				writeSurvey(s);
				sendHtml(r, 200, "<html><body><p>Application received.</p><script>MobiAuditApply.success();</script></body></html>");
				return;
			}
			default:
				log("Proxy", r, null);
				sendText(r, 400, "Unknown proxyCommand", null);
		}
	}

	private String loginForAlias(String alias) {
		if (alias == null || alias.isEmpty()) {
			return null;
		}
		for (Map.Entry<String, Object> e : readObject(dir.resolve("users.json")).entrySet()) {
			if (e.getValue() instanceof Map && alias.equals(((Map<?, ?>) e.getValue()).get("identityAlias"))) {
				return e.getKey();
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- E15 resources, E16 static files, E17 thumbnails

	private void resourceFile(Http r) throws IOException {
		Auth a = auth(r);
		log("resource", r, a);
		String guid = r.path.substring("/mobiaudit/resources/".length());
		Path f = dir.resolve("resources").resolve(safe(guid) + ".bin");
		if (a.login == null || !list(user(a.login).get("resources")).contains(guid) || !Files.exists(f)) {
			sendText(r, 404, "Not found", null);
			return;
		}
		send(r.ex, 200, "application/octet-stream", Files.readAllBytes(f), null);
	}

	/** Any other GET: a file under files/ (logos, pages); nothing outside that folder. */
	private void staticFile(Http r) throws IOException {
		log("files", r, null);
		Path base = dir.resolve("files").normalize();
		Path f = base.resolve(Http.percentDecode(r.path.substring(1), StandardCharsets.UTF_8)).normalize();
		if (!f.startsWith(base) || !Files.isRegularFile(f)) {
			sendText(r, 404, "Not found", null);
			return;
		}
		String type = Files.probeContentType(f);
		send(r.ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f), null);
	}

	private void thumbnail(Http r) throws IOException {
		Auth a = require(r, "GetThumbnail");
		if (a == null) {
			return;
		}
		String url = String.valueOf(r.param("URL"));
		String p = url.replaceFirst("^https?://[^/]+", "");
		Path base = dir.resolve("files").normalize();
		Path f = base.resolve(p.startsWith("/") ? p.substring(1) : p).normalize();
		if (!f.startsWith(base) || !Files.isRegularFile(f)) {
			sendText(r, 404, "Not found", a.cookie);
			return;
		}
		send(r.ex, 200, "image/png", Files.readAllBytes(f), a.cookie);
	}

	// ---------------------------------------------------------------- E18 quotas

	@SuppressWarnings("unchecked")
	private void quotas(Http r) throws IOException {
		Auth a = require(r, "GetQuotas");
		if (a == null) {
			return;
		}
		Map<String, Object> q = readObject(dir.resolve("quotas").resolve(safe(a.login) + ".json"));
		if (q.isEmpty()) {
			sendText(r, 404, "No quotas", null);
			return;
		}
		Object marker = path(q, "quota_structures", "last_synced");
		String t = r.query.get("t");
		if (t != null && marker != null && t.equals(String.valueOf(marker))) {
			// the app already holds this state: send only the marker
			Map<String, Object> structures = new LinkedHashMap<>();
			structures.put("last_synced", marker);
			Map<String, Object> reply = new LinkedHashMap<>();
			reply.put("quota_structures", structures);
			sendJson(r, reply, null);
			return;
		}
		sendJson(r, q, null);
	}

	// ---------------------------------------------------------------- E19/E20 push, E21 BlackBox, E22 onboarding

	private void register(Http r) throws IOException {
		Auth a = require(r, "RegisterNotification");
		if (a == null) {
			return;
		}
		Map<String, Object> push = readObject(dir.resolve("push.json"));
		Map<String, Object> reg = new LinkedHashMap<>();
		reg.put("login", a.login);
		reg.put("registration", r.param("registration"));
		reg.put("application", r.param("application"));
		reg.put("host", r.ex.getRequestHeaders().getFirst("Host"));
		push.put(String.valueOf(r.param("profile")), reg);
		writeJson(dir.resolve("push.json"), push);
		sendText(r, 200, "<Response stat=\"ok\"/>", a.cookie);
	}

	private void unregister(Http r) throws IOException {
		Auth a = require(r, "UnregisterNotification");
		if (a == null) {
			return;
		}
		Map<String, Object> push = readObject(dir.resolve("push.json"));
		String app = r.param("application");
		int before = push.size();
		push.values().removeIf(v -> v instanceof Map && a.login.equals(((Map<?, ?>) v).get("login"))
				&& (app == null || app.equals(((Map<?, ?>) v).get("application"))));
		writeJson(dir.resolve("push.json"), push);
		sendText(r, 200, "<Response stat=\"ok\" removed=\"" + (before - push.size()) + "\"/>", a.cookie);
	}

	private void blackBox(Http r) throws IOException {
		Auth a = require(r, "BlackBox");
		if (a == null) {
			return;
		}
		String raw = r.rawForm.get("data");
		String text = raw == null ? "" : Http.jsUnescape(raw);
		Path f = dir.resolve("blackbox").resolve(safe(a.login) + ".log");
		Files.createDirectories(f.getParent());
		Files.write(f, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		sendText(r, 200, "<Response stat=\"ok\"/>", a.cookie);
	}

	private void onboarding(Http r) throws IOException {
		Auth a = require(r, "Onboarding");
		if (a == null) {
			return;
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		String check = versionCheck(parseLong(r.param("versionInt"), Long.MAX_VALUE), settings());
		Object pending = user(a.login).get("onboarding");
		if (check != null) {
			reply.put("status", check);
			reply.put("message", settings().getOrDefault("versionCheckMessage", ""));
		} else if (pending != null) {
			reply.put("status", "onboarding");
			reply.put("step", pending);
		} else {
			reply.put("status", "ok");
		}
		sendJson(r, reply, a.cookie);
	}

	// ---------------------------------------------------------------- E23 MSP list, E27 loginProcess

	private void mspList(Http r) throws IOException {
		if (!"maj.aggregator.mobiaudit.msplist.get".equals(r.query.get("action"))) {
			log("service", r, null);
			sendText(r, 404, "Unknown action", null);
			return;
		}
		Auth a = require(r, "msplist");
		if (a == null) {
			return;
		}
		Map<String, Object> u = user(a.login);
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("identityAlias", u.get("identityAlias"));
		reply.put("profiles", list(u.get("msp")));
		sendJson(r, reply, a.cookie);
	}

	private void loginProcess(Http r) throws IOException {
		Auth a = auth(r);
		log("loginProcess", r, a);
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("status", a.login != null ? "ok" : "error");
		if (a.login == null) {
			reply.put("message", a.failure.contains("AccountBlocked") ? "AccountBlocked" : "Authentication Failure");
		}
		sendJson(r, 200, reply, a.cookie);
	}

	// ---------------------------------------------------------------- E24/E25/E26 accept, decline, send completed

	private void accept(Http r) throws IOException {
		Auth a = require(r, "SurveyAccept");
		if (a == null) {
			return;
		}
		Map<String, Object> s = ownedSurvey(r, a, "_declined", "{ \"status\": \"error\", \"message\": \"Unknown survey\" }");
		if (s == null) {
			return;
		}
		s.put("AcceptanceRequired", "0");
		s.put("_accepted", utc("yyyy-MM-dd HH:mm:ss", new Date()));
		writeSurvey(s);
		sendText(r, 200, "{ \"status\": \"accepted\", \"message\": \"\" }", a.cookie);
	}

	/** The request's survey when the user owns it and it is not flagged; otherwise answers the error and gives null. */
	private Map<String, Object> ownedSurvey(Http r, Auth a, String doneFlag, String error) throws IOException {
		Map<String, Object> s = survey(r.param("SurveyInstanceID"));
		if (s == null || !a.login.equals(s.get("_owner")) || flag(s, doneFlag)) {
			sendText(r, 200, error, a.cookie);
			return null;
		}
		return s;
	}

	private void decline(Http r) throws IOException {
		Auth a = require(r, "SurveyDecline");
		if (a == null) {
			return;
		}
		Map<String, Object> s = ownedSurvey(r, a, "_declined", "{ \"status\": \"error\", \"message\": \"Unknown survey\" }");
		if (s == null) {
			return;
		}
		if ("1".equals(s.get("IsNotDecline"))) {
			sendText(r, 200, "{ \"status\": \"error\", \"message\": \"This survey cannot be declined.\" }", a.cookie);
			return;
		}
		s.put("_declined", true);
		s.put("_declineReason", r.param("DeclineReason"));
		writeSurvey(s);
		sendText(r, 200, "{ \"status\": \"ok\", \"message\": \"Survey Declined.\" }", a.cookie);
	}

	private void sendCompleted(Http r) throws IOException {
		Auth a = require(r, "SurveySendCompleted");
		if (a == null) {
			return;
		}
		Map<String, Object> s = ownedSurvey(r, a, "_submitted", "<Response stat=\"error\"><Error>Unknown survey</Error></Response>");
		if (s == null) {
			return;
		}
		if (!"complete".equals(s.get("stat")) && !"1".equals(s.get("AllowSendIncomplete"))) {
			sendText(r, 200, "<Response stat=\"error\"><Error>Survey is not complete</Error></Response>", a.cookie);
			return;
		}
		String confirmation = "C" + s.get("id") + "-" + s.get("versionid");
		s.put("_submitted", true);
		s.put("_confirmation", confirmation);
		writeSurvey(s);
		sendText(r, 200, "<Response stat=\"ok\" confirmation=\"" + confirmation + "\"/>", a.cookie);
	}

	// ---------------------------------------------------------------- E28 OAuth token + entity query

	/** OAuth2 token endpoint: grant_type=refresh_token (refresh tokens in oauth/oauth.json) or password. */
	@SuppressWarnings("unchecked")
	private void token(Http r) throws IOException {
		log("oauth-token", r, null);
		Map<String, Object> oauth = readObject(dir.resolve("oauth").resolve("oauth.json"));
		Map<String, Object> refresh = castMap(oauth.computeIfAbsent("refreshTokens", k -> new LinkedHashMap<>()));
		String grant = String.valueOf(r.param("grant_type"));
		String login = null;
		if ("refresh_token".equals(grant)) {
			Object l = refresh.get(String.valueOf(r.param("refresh_token")));
			login = l == null ? null : String.valueOf(l);
		} else if ("password".equals(grant)) {
			Map<String, Object> u = user(String.valueOf(r.param("username")));
			if (u != null && String.valueOf(r.param("password")).equals(u.get("password"))) {
				login = r.param("username");
			}
		}
		// Every failed grant answers invalid_grant here, including an unknown grant_type, whereas
		// RFC 6749 gives unsupported_grant_type for a grant type the server does not support.
		if (login == null) {
			Map<String, Object> err = new LinkedHashMap<>();
			err.put("error", "invalid_grant");
			sendJson(r, 400, err);
			return;
		}
		String access = "at-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		String newRefresh = "rt-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		Map<String, Object> tokens = castMap(oauth.computeIfAbsent("accessTokens", k -> new LinkedHashMap<>()));
		tokens.put(access, login);
		refresh.put(newRefresh, login);
		writeJson(dir.resolve("oauth").resolve("oauth.json"), oauth);
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("access_token", access);
		reply.put("token_type", "Bearer");
		reply.put("expires_in", 3600L);
		reply.put("refresh_token", newRefresh);
		sendJson(r, 200, reply, null);
	}

	private void entityQuery(Http r) throws IOException {
		String authz = r.ex.getRequestHeaders().getFirst("Authorization");
		Map<String, Object> tokens = castMap(readObject(dir.resolve("oauth").resolve("oauth.json")).get("accessTokens"));
		String token = authz != null && authz.startsWith("Bearer ") ? authz.substring(7).trim() : null;
		Auth a = new Auth();
		a.login = token == null || tokens.get(token) == null ? null : String.valueOf(tokens.get(token));
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("_login", a.login);
		fields.put("_body", r.bodyText());
		logFields("query", fields);
		if (a.login == null) {
			sendText(r, 401, "{\"error\":\"invalid_token\"}", null);
			return;
		}
		Map<String, Object> q;
		try {
			q = Json.parseObject(r.bodyText());
		} catch (RuntimeException e) {
			sendText(r, 400, "{\"error\":\"" + e.getMessage().replace("\"", "'") + "\"}", null);
			return;
		}
		String entity = safe(String.valueOf(q.get("entity")));
		List<Object> matched = new ArrayList<>();
		for (Object rec : list(readJsonValue(dir.resolve("oauth").resolve(entity + ".json")))) {
			boolean all = true;
			for (Object cond : list(q.get("filter"))) {
				all &= matches(castMap(rec), castMap(cond));
			}
			if (all) {
				matched.add(rec);
			}
		}
		Map<String, Object> data = new LinkedHashMap<>();
		data.put(String.valueOf(q.get("entity")), matched);
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("data", data);
		sendJson(r, 200, reply, null);
	}

	/** Filter conditions: {"Equals":{F:v}}, {"Contains":{F:v}}, {"OR":[...]}, {"AND":[...]}; F may be "uuid". */
	private static boolean matches(Map<String, Object> rec, Map<String, Object> cond) {
		for (Map.Entry<String, Object> c : cond.entrySet()) {
			String op = c.getKey();
			if ("OR".equalsIgnoreCase(op) || "AND".equalsIgnoreCase(op)) {
				boolean or = "OR".equalsIgnoreCase(op);
				boolean result = !or;
				for (Object sub : list(c.getValue())) {
					boolean m = matches(rec, castMap(sub));
					result = or ? (result || m) : (result && m);
				}
				if (!result) {
					return false;
				}
				continue;
			}
			for (Map.Entry<String, Object> f : castMap(c.getValue()).entrySet()) {
				String want = String.valueOf(f.getValue());
				List<String> have = new ArrayList<>();
				if ("uuid".equals(f.getKey())) {
					have.add(String.valueOf(rec.get("uuid")));
				} else {
					Object v = castMap(rec.get("fields")).get(f.getKey());
					if (v instanceof Map) {
						for (String k : new String[] { "uuid", "id", "name" }) {
							if (((Map<?, ?>) v).get(k) != null) {
								have.add(String.valueOf(((Map<?, ?>) v).get(k)));
							}
						}
					} else if (v != null) {
						have.add(String.valueOf(v));
					}
				}
				boolean ok = false;
				for (String h : have) {
					ok |= "Contains".equalsIgnoreCase(op) ? h.toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT)) : h.equals(want);
				}
				if (!ok) {
					return false;
				}
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- E29 pages, E30 rules and globalization

	private void document(Http r) throws IOException {
		Auth a = new Auth();
		String alias = r.paramIgnoreCase("IdentityAlias");
		a.login = loginForAlias(alias);
		log("document", r, a);
		String key = r.query.get("alias") != null ? r.query.get("alias") : ("id-" + r.query.get("id"));
		Path f = dir.resolve("pages").resolve(safe(key) + ".html");
		if (a.login == null || !Files.exists(f)) {
			sendText(r, 404, "Not found", null);
			return;
		}
		sendHtml(r, 200, readText(f).replace("%login%", a.login));
	}

	/** Job-board web screens (/maj/<name>.asp): pages/maj/<name>.html for the session's user, else 401. */
	private void majPage(Http r) throws IOException {
		Auth a = auth(r);
		log("maj", r, a);
		String name = r.lowerPath.substring("/maj/".length(), r.lowerPath.length() - ".asp".length());
		Path f = dir.resolve("pages").resolve("maj").resolve(safe(name) + ".html");
		if (a.login == null) {
			sendText(r, 401, "Unauthorized", null);
			return;
		}
		if (!Files.exists(f)) {
			sendText(r, 404, "Not found", a.cookie);
			return;
		}
		send(r.ex, 200, "text/html; charset=utf-8", readText(f).replace("%login%", a.login).getBytes(StandardCharsets.UTF_8), a.cookie);
	}

	/** E30a: the rules manifest query; replies with the manifest held in rules/. */
	private void rulesManifestQuery(Http r) throws IOException {
		log("rules", r, null);
		String post = r.query.get("post");
		Map<String, Object> q = Json.parseObject(post == null ? "{}" : post);
		String script = null;
		for (Object p : list(q.get("parameters"))) {
			if ("ScriptName".equals(castMap(p).get("name"))) {
				script = String.valueOf(castMap(p).get("value"));
			}
		}
		Path f = dir.resolve("rules").resolve(safe(script));
		if (script == null || !Files.exists(f)) {
			sendText(r, 404, "Not found", null);
			return;
		}
		sendText(r, 200, readText(f), null);
	}

	private void rulesFile(Http r, String name) throws IOException {
		log("rules", r, null);
		Path f = dir.resolve("rules").resolve(name);
		if (!Files.exists(f)) {
			sendText(r, 404, "Not found", null);
			return;
		}
		send(r.ex, 200, "application/javascript; charset=utf-8", Files.readAllBytes(f), null);
	}

	/** E30d: locales of globalization/ whose "updated" is after the given version date. */
	private void globalization(Http r) throws IOException {
		log("getGlobalization", r, null);
		String since = r.query.get("version") == null ? "" : r.query.get("version");
		Map<String, Object> locales = new LinkedHashMap<>();
		for (Path f : list(dir.resolve("globalization"), ".json")) {
			Map<String, Object> m = readObject(f);
			String updated = String.valueOf(m.get("updated"));
			if (updated.compareTo(since) > 0) {
				String name = f.getFileName().toString();
				locales.put(name.substring(0, name.length() - 5), m.get("strings"));
			}
		}
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("globalization", locales);
		sendJson(r, 200, reply, null);
	}

	// ---------------------------------------------------------------- storage helpers

	private Map<String, Object> settings() {
		return readObject(dir.resolve("settings.json"));
	}

	private Map<String, Object> survey(String id) {
		if (id == null) {
			return null;
		}
		Map<String, Object> s = readObject(dir.resolve("surveys").resolve(safe(id) + ".json"));
		return s.isEmpty() ? null : s;
	}

	private void writeSurvey(Map<String, Object> s) {
		writeJson(dir.resolve("surveys").resolve(safe(String.valueOf(s.get("id"))) + ".json"), s);
	}

	/** The next free numeric id among the files of a folder (largest numeric name + 1, at least 1001). */
	private String nextId(String folder, String ext) {
		long max = 1000;
		for (Path f : list(dir.resolve(folder), ext)) {
			String n = f.getFileName().toString();
			max = Math.max(max, parseLong(n.substring(0, n.length() - ext.length()), 0));
		}
		return Long.toString(max + 1);
	}

	private void log(String endpoint, Http r, Auth a) {
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("_method", r.method);
		fields.put("_host", r.ex.getRequestHeaders().getFirst("Host"));
		fields.put("_path", r.path);
		fields.put("_login", a == null ? null : a.login);
		fields.put("_cookie", r.cookies.get(SESSION_COOKIE) != null);
		fields.putAll(r.query);
		for (Map.Entry<String, String> e : r.form.entrySet()) {
			fields.put(e.getKey(), "password".equals(e.getKey()) ? "***" : e.getValue());
		}
		logFields(endpoint, fields);
	}

	private void logFields(String endpoint, Map<String, Object> fields) {
		fields.put("_time", utc("yyyy-MM-dd HH:mm:ss", new Date()));
		Path f = dir.resolve("received").resolve(endpoint + ".jsonl");
		try {
			Files.createDirectories(f.getParent());
			Files.write(f, (Json.write(fields) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	static Map<String, Object> readObject(Path f) {
		Object v = readJsonValue(f);
		return v instanceof Map ? castMap(v) : new LinkedHashMap<>();
	}

	private static Object readJsonValue(Path f) {
		if (!Files.exists(f)) {
			return null;
		}
		return Json.parse(readText(f));
	}

	private static void writeJson(Path f, Object v) {
		writeText(f, Json.write(v));
	}

	private static String readText(Path f) {
		try {
			return Files.exists(f) ? new String(Files.readAllBytes(f), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	private static List<String> readLines(Path f) {
		try {
			return Files.readAllLines(f, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	private static void writeText(Path f, String text) {
		try {
			Files.createDirectories(f.getParent());
			Files.write(f, text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	private static void copyIfExists(Path from, Path to) throws IOException {
		if (Files.exists(from)) {
			Files.copy(from, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static List<Path> list(Path folder, String ext) {
		List<Path> out = new ArrayList<>();
		if (!Files.isDirectory(folder)) {
			return out;
		}
		try (java.util.stream.Stream<Path> st = Files.list(folder)) {
			st.filter(p -> p.getFileName().toString().endsWith(ext)).forEach(out::add);
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		return out;
	}

	private static long size(Path f) {
		try {
			return Files.size(f);
		} catch (IOException e) {
			return 0;
		}
	}

	static void copyTree(Path from, Path to) throws IOException {
		Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) throws IOException {
				Files.createDirectories(to.resolve(from.relativize(d).toString()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path f, BasicFileAttributes attrs) throws IOException {
				Files.copy(f, to.resolve(from.relativize(f).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	// ---------------------------------------------------------------- small helpers

	/** Keeps ids usable as file names: only letters, digits, '.', '_' and '-' (and no leading dot). */
	static String safe(String id) {
		String s = String.valueOf(id).replaceAll("[^A-Za-z0-9._-]", "_");
		return s.startsWith(".") ? "_" + s.substring(1) : s;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	private static Object path(Map<String, Object> m, String... keys) {
		Object cur = m;
		for (String k : keys) {
			if (!(cur instanceof Map)) {
				return null;
			}
			cur = ((Map<?, ?>) cur).get(k);
		}
		return cur;
	}

	private static boolean flag(Map<String, Object> m, String key) {
		return Boolean.TRUE.equals(m.get(key));
	}

	private static long num(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		return o == null ? 0 : parseLong(String.valueOf(o), 0);
	}

	private static long parseLong(String s, long dflt) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	private static double parseDouble(Object o) {
		try {
			return Double.parseDouble(String.valueOf(o));
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	private static int compareIds(String a, String b) {
		long x = parseLong(a, Long.MIN_VALUE), y = parseLong(b, Long.MIN_VALUE);
		return x != y ? Long.compare(x, y) : a.compareTo(b);
	}

	private static String utc(String pattern, Date d) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	private static String urlEncode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static String xml(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- replies

	private void sendText(Http r, int status, String text, String cookie) throws IOException {
		send(r.ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), cookie);
	}

	private void sendHtml(Http r, int status, String html) throws IOException {
		send(r.ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null);
	}

	private void sendJson(Http r, Object v, String cookie) throws IOException {
		sendJson(r, 200, v, cookie);
	}

	private void sendJson(Http r, int status, Object v) throws IOException {
		sendJson(r, status, v, null);
	}

	private void sendJson(Http r, int status, Object v, String cookie) throws IOException {
		send(r.ex, status, "application/json; charset=utf-8", Json.write(v).getBytes(StandardCharsets.UTF_8), cookie);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body, String cookie) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (cookie != null) {
			ex.getResponseHeaders().add("Set-Cookie", cookie);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	// ---------------------------------------------------------------- certificate

	/** Names of the hosts file (every name mapped to 127.0.0.1), used as the certificate's DNS names. */
	static List<String> hostsFileNames(Path hostsFile) throws IOException {
		List<String> names = new ArrayList<>();
		if (Files.exists(hostsFile)) {
			for (String line : Files.readAllLines(hostsFile)) {
				String l = line.replaceAll("#.*", "").trim();
				if (l.isEmpty()) {
					continue;
				}
				String[] f = l.split("\\s+");
				for (int k = 1; k < f.length; k++) {
					names.add(f[k]);
				}
			}
		}
		if (!names.contains("localhost")) {
			names.add("localhost");
		}
		return names;
	}

	/** Makes server.p12 (key + self-signed certificate), server.crt and truststore.jks in tlsDir with keytool. */
	static void makeCertificate(Path tlsDir, List<String> names) throws IOException {
		Files.createDirectories(tlsDir);
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		StringBuilder san = new StringBuilder();
		for (String n : names) {
			san.append("dns:").append(n).append(',');
		}
		san.append("dns:*.vendorhost.example,ip:127.0.0.1");
		Path p12 = tlsDir.resolve("server.p12"), crt = tlsDir.resolve("server.crt"), jks = tlsDir.resolve("truststore.jks");
		Files.deleteIfExists(p12);
		Files.deleteIfExists(crt);
		Files.deleteIfExists(jks);
		run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=" + names.get(0) + ", O=Stand-in survey server", "-ext", "SAN=" + san,
				"-keystore", p12.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
		run(keytool, "-exportcert", "-rfc", "-alias", "standin", "-keystore", p12.toString(), "-storepass", STORE_PASSWORD,
				"-file", crt.toString());
		run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", crt.toString(), "-keystore", jks.toString(),
				"-storetype", "JKS", "-storepass", STORE_PASSWORD);
	}

	private static void run(String... cmd) throws IOException {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed: " + out);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
