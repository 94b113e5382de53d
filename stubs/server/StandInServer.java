/*
 * Stand-in for the app's server. It is NOT the real server, which can't be had: a small plain-JDK
 * (com.sun.net.httpserver) program on 127.0.0.1 that answers the endpoints the app calls
 * (api.MobiAuditApi, api.SyncTask, auth.oauth.OAuthManager, IdentityService, CookieSyncHelper and
 * the pages of ApplyActivity and WebFragment) in the shapes the app builds and parses. It answers
 * from a data folder and keeps what it is sent there, so a second sync sees the first one's
 * results. The sign-in service is a plain stand-in too: discovery, authorize (a form or
 * username/password parameters, redirecting with a code), token (code with PKCE, refresh) and an
 * unsigned id_token.
 *
 * Run: java stubs/server/StandInServer.java <port> <dataDir> [https]
 * Tests: StandInServer.start(port, dataDir[, https]) ... getPort(), getBaseUrl(), stop(); while it
 * runs, the system property mobiaudit.skipsServer points this JVM's app at it.
 * With https, StandInServer.trustKeystore(dataDir) makes this JVM trust its certificate.
 *
 * Data folder: accounts.json, inboxes/<username>.json, protos/<protoId>.xml,
 * surveys/<instanceId>.xml, datasets/<resourceGuid>.json, resources/..., quotas.json,
 * opportunities.json, skips/ (the skips-and-triggers script and its manifest); written by the
 * server: state.json, attachments.json, attachments/,
 * history.log, deleted.log, geotracking.log, blackbox.log, registrations.json, claims.log,
 * backchecks.log, oauth.json, standin-keystore.p12.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer {

	private static final String AUTH_FAILURE = "<Response stat=\"authenticationFailure\"><Error>Authentication Failure</Error></Response>";
	private static final String BLOCKED = "<Response stat=\"authenticationFailure\" reason=\"AccountBlocked\"><Error>Account blocked</Error></Response>";
	private static final String FORCE_CHANGE = "<Response stat=\"authenticationFailure\" reason=\"AccountBlocked ForcePasswordChange\"><Error>Password change required</Error></Response>";
	private static final String OK_XML = "<Response stat=\"ok\"/>";
	private static final String VS_SEPARATOR = "vsssb0b75eb7-82fe-4f2d-b05c-e466f3f12df0vsss";
	private static final String ROOTS = "/(oauth|mobiaudit|auth|mystservices|mediahub|resources|open)/";
	private static final String PAGES = "/(document\\.asp|loginprocess\\.asp)$";
	private static final String KEYSTORE = "standin-keystore.p12";
	private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
	private static final String RAW_DATASET = "AAAAFF99-B7BE-4E99-B872-F98FD4CEB28F";
	private static final String[] ATTACHMENT_TYPES = { "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "3gp", "3gpp", "amr", "mp3",
			"mp4", "wav", "aac", "m4a", "pdf" };
	private static final long TOKEN_SECONDS = 3600;

	private final File dir;
	private final boolean https;
	private final HttpServer http;
	private final ExecutorService executor;
	private final SecureRandom random = new SecureRandom();
	/** Session cookie value to username. */
	private final Map<String, String> sessions = new HashMap<>();
	/** Upload token (uploadProperties) to its survey, question and received chunks. */
	private final Map<String, Map<String, Object>> uploads = new HashMap<>();
	private volatile boolean stopped;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: java stubs/server/StandInServer.java <port> <dataDir> [https]");
			System.exit(2);
		}
		StandInServer s = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 && "https".equals(args[2]));
		System.out.println("Stand-in server (not the real one) on " + s.getBaseUrl() + ", data " + s.dir.getAbsolutePath());
	}

	public static StandInServer start(int port, File dataDir) throws IOException {
		return start(port, dataDir, false);
	}

	/**
	 * Port 0 picks a free one. With https a certificate for 127.0.0.1/localhost is made in the
	 * data folder on first use.
	 */
	public static StandInServer start(int port, File dataDir, boolean https) throws IOException {
		StandInServer server = new StandInServer(port, dataDir, https);
		// the app asks a host of its own for the skips-and-triggers script: in this JVM, the stand-in
		System.setProperty("mobiaudit.skipsServer", server.getBaseUrl());
		return server;
	}

	/**
	 * Makes this JVM's HTTPS connections (HttpsURLConnection, which AppAuth and the app use) trust
	 * the stand-in's certificate of dataDir, and only it.
	 */
	public static void trustKeystore(File dataDir) throws Exception {
		File ks = keystore(dataDir);
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, KEYSTORE_PASSWORD);
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(ctx);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		System.setProperty("javax.net.ssl.trustStore", ks.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(KEYSTORE_PASSWORD));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	/**
	 * The data folder's keystore, made with the JDK's keytool when missing.
	 */
	public static synchronized File keystore(File dataDir) throws IOException {
		File ks = new File(dataDir, KEYSTORE);
		if (ks.exists()) {
			return ks;
		}
		dataDir.mkdirs();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
				"-keystore", ks.getAbsolutePath(), "-storepass", new String(KEYSTORE_PASSWORD), "-keypass",
				new String(KEYSTORE_PASSWORD)).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed: " + out);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return ks;
	}

	private StandInServer(int port, File dataDir, boolean https) throws IOException {
		this.dir = dataDir;
		this.https = https;
		InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
		if (https) {
			HttpsServer s = HttpsServer.create(address, 0);
			try {
				KeyStore store = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(keystore(dataDir))) {
					store.load(in, KEYSTORE_PASSWORD);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(store, KEYSTORE_PASSWORD);
				SSLContext ctx = SSLContext.getInstance("TLS");
				ctx.init(kmf.getKeyManagers(), null, null);
				s.setHttpsConfigurator(new HttpsConfigurator(ctx));
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
			http = s;
		} else {
			http = HttpServer.create(address, 0);
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getBaseUrl() {
		return (https ? "https" : "http") + "://127.0.0.1:" + getPort();
	}

	public void stop() {
		stopped = true;
		System.clearProperty("mobiaudit.skipsServer");
		http.stop(0);
		executor.shutdownNow();
	}

	// ---------------------------------------------------------------------------------------
	// Requests
	// ---------------------------------------------------------------------------------------

	/** One request: its query and form fields, the account it signs in as, and the reply. */
	private class Call {
		final HttpExchange ex;
		final String path;
		final Map<String, String> query;
		final byte[] body;
		final Map<String, String> form;
		Map<String, Object> account;
		String failure = AUTH_FAILURE;

		Call(HttpExchange ex) throws IOException {
			this.ex = ex;
			// a site URL may carry a path (https://host/site, as the app's URL rule allows): one site is served under any,
			// for every endpoint
			String site = "/[^/.]+(?=" + ROOTS + "|" + PAGES + "|/?$)";
			String stripped = ex.getRequestURI().getPath().replaceFirst("(?i)^(?!" + ROOTS + "|" + PAGES + ")" + site, "");
			path = stripped.isEmpty() ? "/" : stripped;
			query = parseForm(ex.getRequestURI().getRawQuery());
			body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			form = type != null && type.startsWith("multipart/") ? new HashMap<>() : parseForm(new String(body, StandardCharsets.UTF_8));
		}

		String p(String name) {
			String v = form.get(name);
			return v != null ? v : query.get(name);
		}

		String base() {
			return (https ? "https" : "http") + "://" + ex.getRequestHeaders().getFirst("Host");
		}

		String user() {
			return (String) account.get("username");
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Call c = new Call(ex);
			synchronized (this) {
				route(c);
			}
		} catch (Exception e) {
			if (stopped) {
				return;
			}
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private void route(Call c) throws Exception {
		String path = c.path;
		String lower = path.toLowerCase(Locale.US);
		if (lower.startsWith("/oauth/")) {
			oauth(c, lower.substring("/oauth/".length()));
			return;
		}
		if (lower.equals("/mediahub/upload")) {
			mediaHubUpload(c);
			return;
		}
		if (lower.equals("/open/data.asp") || lower.equals("/mobiaudit/skipsandtriggers2execute.js")) {
			skipsScript(c, lower.startsWith("/open/") ? scriptName(c.query.get("post")) : "SkipsAndTriggers2Execute.js");
			return;
		}
		if (lower.equals("/loginprocess.asp")) {
			loginProcess(c);
			return;
		}
		if (lower.equals("/auth/oauth/service.asp")) {
			boolean ok = signIn(c, false);
			json(c, 200, ok ? "{\"status\":\"OK\"}" : "{\"status\":\"InvalidToken\"}");
			return;
		}
		boolean page = lower.equals("/document.asp") || lower.equals("/") || "applyforopp".equals(c.query.get("proxyCommand"));
		if (!signIn(c, page || lower.equals("/mobiaudit/getdataset.asp"))) {
			if (page) {
				html(c, loginPage(path + (c.ex.getRequestURI().getRawQuery() != null ? "?" + c.ex.getRequestURI().getRawQuery() : ""), ""));
			} else if (lower.startsWith("/resources/") || lower.equals("/mobiaudit/proxy.asp")) {
				send(c.ex, 403, "text/plain", new byte[0]);
			} else {
				text(c, c.failure);
			}
			return;
		}
		if (lower.startsWith("/resources/")) {
			File f = safeFile("resources", path.substring("/resources/".length()));
			if (f == null || !f.isFile()) {
				send(c.ex, 404, "text/plain", new byte[0]);
			} else {
				send(c.ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			}
			return;
		}
		switch (lower) {
		case "/":
			html(c, jobBoard(c));
			return;
		case "/document.asp":
			document(c);
			return;
		case "/mystservices/service.asp":
			text(c, mspList(c));
			return;
		case "/mobiaudit/getinbox.asp":
			json(c, 200, write(inboxReply(c.user())));
			return;
		case "/mobiaudit/getprotosurvey.asp": {
			File f = safeFile("protos", c.p("protoid") + ".xml");
			if (f == null || !f.isFile()) {
				send(c.ex, 404, "text/plain", new byte[0]);
			} else {
				send(c.ex, 200, "text/xml; charset=utf-8", Files.readAllBytes(f.toPath()));
			}
			return;
		}
		case "/mobiaudit/getsurveyxml.asp":
			surveyXml(c);
			return;
		case "/mobiaudit/addsurvey.asp":
			text(c, addSurvey(c));
			return;
		case "/mobiaudit/surveypost.asp":
			text(c, postSurvey(c));
			return;
		case "/mobiaudit/surveysendcompleted.asp":
			text(c, submitSurvey(c));
			return;
		case "/mobiaudit/surveyaccept.asp":
			json(c, 200, answerOffer(c, true));
			return;
		case "/mobiaudit/surveydecline.asp":
			json(c, 200, answerOffer(c, false));
			return;
		case "/mobiaudit/deletesurvey.asp":
			text(c, deleteSurvey(c));
			return;
		case "/mobiaudit/addhistoryevent.asp":
			text(c, historyEvent(c));
			return;
		case "/mobiaudit/uploadattachmenttomediahub.asp":
			json(c, 200, uploadToken(c));
			return;
		case "/mobiaudit/deleteattachment.asp":
			text(c, deleteAttachment(c));
			return;
		case "/mobiaudit/proxy.asp":
			proxy(c);
			return;
		case "/mobiaudit/getthumbnail.asp":
			thumbnail(c);
			return;
		case "/mobiaudit/getdataset.asp":
			json(c, 200, dataSet(c));
			return;
		case "/mobiaudit/getquotas.asp":
			json(c, 200, quotas(c));
			return;
		case "/mobiaudit/geotracking.asp":
			append("geotracking.log", c.user(), c.p("data"));
			text(c, "ok");
			return;
		case "/mobiaudit/blackbox.asp":
			append("blackbox.log", c.user() + " device " + c.p("deviceId"), c.p("data"));
			text(c, OK_XML);
			return;
		case "/mobiaudit/registernotification.asp":
		case "/mobiaudit/unregisternotification.asp":
			text(c, registration(c, lower.contains("/register")));
			return;
		case "/mobiaudit/onboarding.asp": {
			Object status = c.account.get("onboarding");
			json(c, 200, "{\"status\":" + write(status != null ? status : "none") + "}");
			return;
		}
		default:
			send(c.ex, 404, "text/plain", ("No such endpoint on the stand-in: " + path).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The skips-and-triggers script or its manifest, from skips/; open to all, as the app asks without signing in. */
	private void skipsScript(Call c, String name) throws IOException {
		File f = name == null ? null : safeFile("skips", name);
		if (f == null || !f.isFile()) {
			send(c.ex, 404, "text/plain", new byte[0]);
		} else {
			send(c.ex, 200, "text/javascript; charset=utf-8", Files.readAllBytes(f.toPath()));
		}
	}

	/** The ScriptName parameter of an open data.asp post. */
	@SuppressWarnings("unchecked")
	private static String scriptName(String post) {
		Object params = post == null ? null : ((Map<String, Object>) parse(post)).get("parameters");
		for (Object p : params instanceof List ? (List<Object>) params : new ArrayList<>()) {
			if (p instanceof Map && "ScriptName".equals(((Map<String, Object>) p).get("name"))) {
				return String.valueOf(((Map<String, Object>) p).get("value"));
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------
	// Accounts and sessions
	// ---------------------------------------------------------------------------------------

	/**
	 * Finds the account: an OAuth access token header (X-SM-AuthorizationToken or Authorization: Bearer), else username/password (login/password on
	 * loginProcess.asp), else the session cookie, else (pages) the IdentityAlias. A successful
	 * sign-in without a session gets a session cookie.
	 */
	@SuppressWarnings("unchecked")
	private boolean signIn(Call c, boolean aliasAllowed) throws IOException {
		String token = c.ex.getRequestHeaders().getFirst("X-SM-AuthorizationToken");
		String bearer = c.ex.getRequestHeaders().getFirst("Authorization");
		if (token == null && bearer != null && bearer.startsWith("Bearer ")) {
			token = bearer.substring("Bearer ".length());
		}
		String username = c.p("username") != null ? c.p("username") : c.form.get("login");
		if (token != null) {
			Map<String, Object> t = map(map((Map<String, Object>) readJson("oauth.json", new LinkedHashMap<>()), "access"), token);
			if (t != null && ((Number) t.get("expires")).longValue() > System.currentTimeMillis()) {
				c.account = findAccount("username", (String) t.get("username"));
			}
			if (c.account == null) {
				return false;
			}
			if (Boolean.TRUE.equals(c.account.get("forcePasswordChange"))) {
				c.failure = FORCE_CHANGE;
				return false;
			}
		} else if (username != null) {
			Map<String, Object> a = findAccount("username", username);
			if (a == null || !String.valueOf(a.get("password")).equals(c.p("password"))) {
				return false;
			}
			if (Boolean.TRUE.equals(a.get("forcePasswordChange"))) {
				c.failure = FORCE_CHANGE;
				return false;
			}
			if (Boolean.TRUE.equals(a.get("blocked"))) {
				c.failure = BLOCKED;
				return false;
			}
			c.account = a;
		} else {
			String session = sessionCookie(c);
			if (session != null) {
				c.account = findAccount("username", sessions.get(session));
			}
			String alias = c.p("IdentityAlias") != null ? c.p("IdentityAlias") : c.p("identityAlias");
			if (c.account == null && aliasAllowed && alias != null) {
				c.account = findAccount("identityAlias", alias);
			}
			if (c.account == null) {
				return false;
			}
		}
		if (sessionCookie(c) == null) {
			String id = newToken();
			sessions.put(id, c.user());
			c.ex.getResponseHeaders().add("Set-Cookie", "SMSESSION=" + id + "; Path=/");
		}
		return true;
	}

	private String sessionCookie(Call c) {
		List<String> headers = c.ex.getRequestHeaders().get("Cookie");
		if (headers == null) {
			return null;
		}
		for (String header : headers) {
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && "SMSESSION".equals(kv[0]) && sessions.containsKey(kv[1])) {
					return kv[1];
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> findAccount(String key, String value) throws IOException {
		if (value == null) {
			return null;
		}
		for (Object o : (List<Object>) readJson("accounts.json", new ArrayList<>())) {
			Map<String, Object> a = (Map<String, Object>) o;
			if (value.equals(a.get(key))) {
				return a;
			}
		}
		return null;
	}

	/**
	 * mode=service signs in and answers JSON; a GET is the change-password page, whose form posts
	 * mode=changepassword.
	 */
	@SuppressWarnings("unchecked")
	private void loginProcess(Call c) throws IOException {
		if ("changepassword".equals(c.form.get("mode"))) {
			List<Object> accounts = (List<Object>) readJson("accounts.json", new ArrayList<>());
			for (Object o : accounts) {
				Map<String, Object> a = (Map<String, Object>) o;
				if (a.get("username").equals(c.form.get("login")) && String.valueOf(a.get("password")).equals(c.form.get("password"))
						&& !Boolean.TRUE.equals(a.get("blocked")) && c.form.get("newpassword") != null && !c.form.get("newpassword").isEmpty()) {
					a.put("password", c.form.get("newpassword"));
					a.remove("forcePasswordChange");
					writeJson("accounts.json", accounts);
					html(c, page("Password changed", "<p>Your password has been changed.</p>"
							+ "<script>if (window.MobiAudit) MobiAudit.closeChangePassword();</script>"));
					return;
				}
			}
			html(c, changePasswordPage(c.form.get("login"), "Wrong user name or password."));
			return;
		}
		if (c.form.containsKey("login")) {
			boolean ok = signIn(c, false);
			String status = ok ? "ok" : c.failure == FORCE_CHANGE ? "ForcePasswordChange" : c.failure == BLOCKED ? "AccountBlocked" : "authenticationFailure";
			if (c.form.get("redirect") != null && !"service".equals(c.form.get("mode"))) {
				if (!ok) {
					html(c, loginPage(c.form.get("redirect"), "Wrong user name or password."));
					return;
				}
				c.ex.getResponseHeaders().add("Location", c.form.get("redirect"));
				send(c.ex, 302, "text/plain", new byte[0]);
				return;
			}
			json(c, 200, "{\"status\":\"" + status + "\"}");
			return;
		}
		// a token of an account that must change its password still names the user
		String login = signIn(c, false) || c.account != null ? c.user() : "";
		html(c, changePasswordPage(login, ""));
	}

	private String mspList(Call c) throws IOException {
		StringBuilder xml = new StringBuilder("<Response stat=\"ok\"");
		if (c.account.get("identityAlias") != null) {
			xml.append(" identityAlias=\"").append(esc(c.account.get("identityAlias"))).append('"');
		}
		xml.append('>');
		Object msps = c.account.get("msps");
		if (msps instanceof List) {
			for (Object o : (List<?>) msps) {
				Map<?, ?> m = (Map<?, ?>) o;
				xml.append("<msp");
				for (String k : new String[] { "id", "name", "url", "email", "phone" }) {
					xml.append(' ').append(k).append("=\"").append(esc(m.get(k) == null ? "" : m.get(k))).append('"');
				}
				xml.append("/>");
			}
		}
		return xml.append("</Response>").toString();
	}

	@SuppressWarnings("unchecked")
	private String registration(Call c, boolean register) throws IOException {
		Map<String, Object> all = (Map<String, Object>) readJson("registrations.json", new LinkedHashMap<>());
		List<Object> mine = all.get(c.user()) instanceof List ? (List<Object>) all.get(c.user()) : new ArrayList<>();
		if (register) {
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("application", c.p("application"));
			r.put("registration", c.p("registration"));
			r.put("profile", c.p("profile"));
			mine.removeIf(o -> c.p("registration").equals(((Map<String, Object>) o).get("registration")));
			mine.add(r);
		} else {
			mine.removeIf(o -> String.valueOf(c.p("application")).equals(((Map<String, Object>) o).get("application")));
		}
		all.put(c.user(), mine);
		writeJson("registrations.json", all);
		return OK_XML;
	}

	// ---------------------------------------------------------------------------------------
	// OAuth / OpenID Connect stand-in
	// ---------------------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	private void oauth(Call c, String what) throws Exception {
		String issuer = c.base() + "/OAuth/";
		Map<String, Object> store = (Map<String, Object>) readJson("oauth.json", new LinkedHashMap<>());
		switch (what) {
		case ".well-known/openid-configuration": {
			Map<String, Object> d = new LinkedHashMap<>();
			d.put("issuer", issuer);
			d.put("authorization_endpoint", issuer + "authorize");
			d.put("token_endpoint", issuer + "token");
			d.put("jwks_uri", issuer + "jwks");
			d.put("response_types_supported", List.of("code"));
			d.put("subject_types_supported", List.of("public"));
			// Only none is listed here, whereas OpenID Connect Discovery requires RS256 among the
			// supported ID token signing algorithms.
			d.put("id_token_signing_alg_values_supported", List.of("none"));
			d.put("scopes_supported", List.of("openid", "RM.API", "offline_access", "RM.SM.APP.SESSION"));
			d.put("grant_types_supported", List.of("authorization_code", "refresh_token"));
			d.put("code_challenge_methods_supported", List.of("S256", "plain"));
			json(c, 200, write(d));
			return;
		}
		case "jwks":
			json(c, 200, "{\"keys\":[]}");
			return;
		case "authorize": {
			String redirect = c.p("redirect_uri");
			Map<String, Object> a = findAccount("username", c.p("username"));
			// A missing redirect_uri or a response_type other than code gets an error page here,
			// while an OAuth server sends an unsupported response_type back to the redirect_uri as
			// an error parameter.
			if (redirect == null || !"code".equals(c.p("response_type"))) {
				html(c, page("Sign-in", "<p>Invalid authorization request.</p>"));
				return;
			}
			if ("deny".equals(c.p("action"))) {
				redirectTo(c, redirect, "error=access_denied&state=" + enc(c.p("state")));
				return;
			}
			if (a == null || !String.valueOf(a.get("password")).equals(c.p("password")) || Boolean.TRUE.equals(a.get("blocked"))) {
				StringBuilder hidden = new StringBuilder();
				for (Map.Entry<String, String> e : c.query.entrySet()) {
					if (!e.getKey().equals("username") && !e.getKey().equals("password")) {
						hidden.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\">");
					}
				}
				html(c, page("Sign-in", (c.p("username") != null ? "<p>Wrong user name or password.</p>" : "")
						+ "<form method=\"get\" action=\"authorize\">" + hidden + "<p>User name <input name=\"username\" value=\""
						+ esc(c.p("login_hint") == null ? "" : c.p("login_hint")) + "\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
						+ "<button>Sign in</button> <button name=\"action\" value=\"deny\">Cancel</button></form>"));
				return;
			}
			String code = newToken();
			Map<String, Object> grant = new LinkedHashMap<>();
			grant.put("username", a.get("username"));
			grant.put("client_id", c.p("client_id"));
			grant.put("redirect_uri", redirect);
			grant.put("nonce", c.p("nonce"));
			grant.put("code_challenge", c.p("code_challenge"));
			grant.put("code_challenge_method", c.p("code_challenge_method"));
			grant.put("expires", System.currentTimeMillis() + 600000L);
			mapIn(store, "codes").put(code, grant);
			writeJson("oauth.json", store);
			redirectTo(c, redirect, "code=" + code + "&state=" + enc(c.p("state")));
			return;
		}
		case "token": {
			String grantType = c.form.get("grant_type");
			String username;
			String nonce = null;
			// The request's client_id is never compared with the one the code was issued to,
			// unlike RFC 6749, which binds an authorization code to the client it was issued to.
			String clientId = c.form.get("client_id");
			String refresh;
			if ("authorization_code".equals(grantType)) {
				Map<String, Object> grant = (Map<String, Object>) mapIn(store, "codes").remove(c.form.get("code"));
				if (grant == null || ((Number) grant.get("expires")).longValue() < System.currentTimeMillis()
						|| !String.valueOf(grant.get("redirect_uri")).equals(c.form.get("redirect_uri")) || !pkceMatches(grant, c.form.get("code_verifier"))) {
					writeJson("oauth.json", store);
					json(c, 400, "{\"error\":\"invalid_grant\"}");
					return;
				}
				username = (String) grant.get("username");
				nonce = (String) grant.get("nonce");
				if (clientId == null) {
					clientId = (String) grant.get("client_id");
				}
				refresh = newToken();
				mapIn(store, "refresh").put(refresh, username);
			} else if ("refresh_token".equals(grantType)) {
				// A refresh token is taken here from any client and is never replaced, and only
				// the account's blocked flag is checked; an OAuth server also checks that the
				// token was issued to the client that sends it.
				refresh = c.form.get("refresh_token");
				username = (String) mapIn(store, "refresh").get(refresh);
				Map<String, Object> a = findAccount("username", username);
				if (a == null || Boolean.TRUE.equals(a.get("blocked"))) {
					json(c, 400, "{\"error\":\"invalid_grant\"}");
					return;
				}
			} else {
				json(c, 400, "{\"error\":\"unsupported_grant_type\"}");
				return;
			}
			String access = newToken();
			Map<String, Object> t = new LinkedHashMap<>();
			t.put("username", username);
			t.put("expires", System.currentTimeMillis() + TOKEN_SECONDS * 1000);
			mapIn(store, "access").put(access, t);
			writeJson("oauth.json", store);
			long now = System.currentTimeMillis() / 1000;
			Map<String, Object> claims = new LinkedHashMap<>();
			claims.put("iss", issuer);
			claims.put("sub", username);
			// An empty aud is written when no client_id is known, whereas OpenID Connect requires
			// aud to hold the client's id.
			claims.put("aud", clientId == null ? "" : clientId);
			claims.put("exp", now + TOKEN_SECONDS);
			claims.put("iat", now);
			if (nonce != null) {
				claims.put("nonce", nonce);
			}
			Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
			String idToken = b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
					+ b64.encodeToString(write(claims).getBytes(StandardCharsets.UTF_8)) + ".";
			Map<String, Object> reply = new LinkedHashMap<>();
			reply.put("access_token", access);
			reply.put("token_type", "Bearer");
			reply.put("expires_in", TOKEN_SECONDS);
			reply.put("refresh_token", refresh);
			reply.put("id_token", idToken);
			// The reply carries no Cache-Control: no-store header, which RFC 6749 requires on
			// token responses.
			json(c, 200, write(reply));
			return;
		}
		default:
			send(c.ex, 404, "text/plain", new byte[0]);
		}
	}

	private static boolean pkceMatches(Map<String, Object> grant, String verifier) throws Exception {
		Object challenge = grant.get("code_challenge");
		if (challenge == null) {
			return true;
		}
		if (verifier == null) {
			return false;
		}
		if ("S256".equals(grant.get("code_challenge_method"))) {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
			return challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
		}
		return challenge.equals(verifier);
	}

	private void redirectTo(Call c, String redirect, String params) throws IOException {
		c.ex.getResponseHeaders().add("Location", redirect + (redirect.contains("?") ? "&" : "?") + params);
		send(c.ex, 302, "text/plain", new byte[0]);
	}

	// ---------------------------------------------------------------------------------------
	// Inbox and surveys
	// ---------------------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	private Map<String, Object> inbox(String username) throws IOException {
		Map<String, Object> inbox = (Map<String, Object>) readJson("inboxes/" + username + ".json", new LinkedHashMap<>());
		if (!(inbox.get("suvey") instanceof List)) {
			inbox.put("suvey", new ArrayList<>());
		}
		return inbox;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> surveys(Map<String, Object> inbox) {
		return (List<Object>) inbox.get("suvey");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> findSurvey(List<Object> surveys, String id) {
		for (Object o : surveys) {
			Map<String, Object> s = (Map<String, Object>) o;
			if (id != null && id.equals(String.valueOf(s.get("id")))) {
				return s;
			}
		}
		return null;
	}

	/**
	 * The inbox as GetInbox.asp answers it: submitted surveys left out, the server time, each
	 * survey's attachment count and each raw data set's modification stamps filled in.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> inboxReply(String username) throws IOException {
		Map<String, Object> inbox = inbox(username);
		Map<String, Object> details = mapIn(inbox, "GetInboxReponse");
		details.put("currentTime", isoNow());
		details.put("login", username);
		List<Object> listed = new ArrayList<>();
		List<Object> attachments = (List<Object>) readJson("attachments.json", new ArrayList<>());
		for (Object o : surveys(inbox)) {
			Map<String, Object> s = (Map<String, Object>) o;
			if (Boolean.TRUE.equals(s.get("submitted"))) {
				continue;
			}
			int count = 0;
			for (Object a : attachments) {
				if (String.valueOf(s.get("id")).equals(((Map<String, Object>) a).get("surveyInstanceID"))) {
					count++;
				}
			}
			s.put("imageCount", count);
			listed.add(s);
		}
		inbox.put("suvey", listed);
		if (inbox.get("resources") instanceof List) {
			for (Object o : (List<Object>) inbox.get("resources")) {
				Map<String, Object> r = (Map<String, Object>) o;
				if (RAW_DATASET.equals(r.get("nodeTypeGUID"))) {
					Map<String, Object> manifest = map((Map<String, Object>) readJson("datasets/" + r.get("guid") + ".json", new LinkedHashMap<>()), "manifest");
					if (manifest != null) {
						r.put("lastDateTimeRawDataSetDataIsModified", manifest.get("LastDateTimeRawDataSetDataIsModified"));
						r.put("lastDateTimeRawDataSetSecurityIsModified", manifest.get("LastDateTimeRawDataSetSecurityIsModified"));
						r.put("lastDateTimeSchemaIsModified", manifest.get("LastDateTimeSchemaIsModified"));
					}
				}
			}
		}
		return inbox;
	}

	private void surveyXml(Call c) throws IOException {
		String id = c.p("SurveyInstanceID");
		if (findSurvey(surveys(inbox(c.user())), id) == null) {
			send(c.ex, 404, "text/plain", new byte[0]);
			return;
		}
		String xml = readText("surveys/" + id + ".xml", "<survey/>");
		String secondary = readText("surveys/" + id + ".summary.xml", null);
		text(c, secondary == null ? xml : xml + VS_SEPARATOR + secondary);
	}

	/**
	 * A new instance of the matrix (a survey of the inbox, usually a template) with a new id and
	 * version. The same rid (the device's key of the survey) gives back the instance made before.
	 */
	@SuppressWarnings("unchecked")
	private String addSurvey(Call c) throws IOException {
		Map<String, Object> inbox = inbox(c.user());
		String rid = c.p("rid");
		for (Object o : surveys(inbox)) {
			Map<String, Object> s = (Map<String, Object>) o;
			if (rid != null && rid.equals(s.get("rid"))) {
				return created(s);
			}
		}
		Map<String, Object> matrix = findSurvey(surveys(inbox), c.p("matrix"));
		if (matrix == null) {
			return "<Response stat=\"error\"><Error>Unknown survey " + esc(c.p("matrix")) + "</Error></Response>";
		}
		Map<String, Object> s = (Map<String, Object>) parse(write(matrix));
		String id = nextId();
		s.put("id", id);
		s.put("versionid", UUID.randomUUID().toString().replace("-", ""));
		s.put("templeteSurveyId", matrix.get("id"));
		s.put("template", false);
		s.put("rid", rid);
		s.put("createdState", c.p("state"));
		s.remove("submitted");
		s.remove("stat");
		surveys(inbox).add(s);
		String xml = readText("surveys/" + matrix.get("id") + ".xml", null);
		if (xml != null) {
			writeText("surveys/" + id + ".xml", xml);
		}
		writeJson("inboxes/" + c.user() + ".json", inbox);
		return created(s);
	}

	/** The version goes out in GUID form; the app keeps it without the dashes, as the inbox has it. */
	private static String created(Map<String, Object> s) {
		String v = String.valueOf(s.get("versionid"));
		if (v.matches("[0-9a-fA-F]{32}")) {
			v = v.substring(0, 8) + "-" + v.substring(8, 12) + "-" + v.substring(12, 16) + "-" + v.substring(16, 20) + "-" + v.substring(20);
		}
		return "<Response stat=\"ok\" instanceId=\"" + esc(s.get("id")) + "\" versionId=\"" + v + "\"/>";
	}

	/**
	 * Keeps the posted answers as the survey's XML (generation 3: the inflated view state; others:
	 * the answer fields) and gives the survey a new version. It is complete when every question of
	 * its form is answered; its first completion counts in the quotas.
	 */
	private String postSurvey(Call c) throws Exception {
		Map<String, Object> inbox = inbox(c.user());
		Map<String, Object> s = findSurvey(surveys(inbox), c.p("INSTANCE"));
		if (s == null || Boolean.TRUE.equals(s.get("submitted"))) {
			return "<Response stat=\"deactivated\"/>";
		}
		String xml;
		if (c.p("ViewState") != null) {
			byte[] packed = Base64.getUrlDecoder().decode(c.p("ViewState").trim());
			try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(packed), new Inflater(true))) {
				xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} else {
			StringBuilder b = new StringBuilder("<survey>");
			List<String> header = List.of("username", "password", "genVersion", "keepalive", "usesession", "INSTANCE", "PROTO", "HEAD_DATE",
					"HEAD_TIME", "useClient", "HEAD_TIMEOUT", "GEOINFO", "SKIPS", "NONSURVEYpostNote", "IN_SURVEY_DURATION", "IN_SURVEY_IDLE",
					"TRACK_VERSION");
			for (Map.Entry<String, String> e : c.form.entrySet()) {
				if (!header.contains(e.getKey())) {
					b.append("<answer id=\"").append(esc(e.getKey())).append("\">").append(esc(e.getValue())).append("</answer>");
				}
			}
			xml = b.append("</survey>").toString();
		}
		String id = String.valueOf(s.get("id"));
		writeText("surveys/" + id + ".xml", xml);
		String version = UUID.randomUUID().toString().replace("-", "");
		s.put("versionid", version);
		if (c.p("NONSURVEYpostNote") != null) {
			s.put("shopperNote", c.p("NONSURVEYpostNote"));
		}
		String protoId = c.p("PROTO") != null && !c.p("PROTO").isEmpty() ? c.p("PROTO") : String.valueOf(s.get("protoId"));
		boolean complete = isComplete(protoId, xml);
		s.put("stat", complete ? "complete" : "incomplete");
		if (complete && !Boolean.TRUE.equals(s.get("quotaCounted"))) {
			s.put("quotaCounted", true);
			countInQuotas(s, xml);
		}
		writeJson("inboxes/" + c.user() + ".json", inbox);
		return "<Response stat=\"ok\" version=\"" + version + "\" completed=\"" + complete + "\"/>";
	}

	private boolean isComplete(String protoId, String surveyXml) throws IOException {
		String proto = readText("protos/" + protoId + ".xml", "");
		Map<String, String> answers = answers(surveyXml);
		Matcher m = Pattern.compile("<question\\s[^>]*?id=\"([^\"]*)\"").matcher(proto);
		boolean any = false;
		while (m.find()) {
			any = true;
			String a = answers.get(unesc(m.group(1)));
			if (a == null || a.trim().isEmpty()) {
				return false;
			}
		}
		return any;
	}

	private static Map<String, String> answers(String surveyXml) {
		Map<String, String> answers = new HashMap<>();
		Matcher m = Pattern.compile("<answer\\s+id=\"([^\"]*)\"\\s*(?:/>|>(.*?)</answer>)", Pattern.DOTALL).matcher(surveyXml);
		while (m.find()) {
			answers.put(unesc(m.group(1)), m.group(2) == null ? "" : unesc(m.group(2)));
		}
		return answers;
	}

	private String submitSurvey(Call c) throws IOException {
		Map<String, Object> inbox = inbox(c.user());
		Map<String, Object> s = findSurvey(surveys(inbox), c.p("SurveyInstanceID"));
		if (s == null || !"complete".equals(s.get("stat"))) {
			return "<Response stat=\"error\"><Error>Survey is not complete</Error></Response>";
		}
		s.put("submitted", true);
		s.put("closed", true);
		s.put("submittedAt", isoNow());
		writeJson("inboxes/" + c.user() + ".json", inbox);
		return "<Response stat=\"ok\" confirmation=\"" + esc(s.get("id")) + "-" + System.currentTimeMillis() + "\"/>";
	}

	private String deleteSurvey(Call c) throws IOException {
		Map<String, Object> inbox = inbox(c.user());
		Map<String, Object> s = findSurvey(surveys(inbox), c.p("instanceid"));
		if (s == null) {
			return "stat=error";
		}
		surveys(inbox).remove(s);
		writeJson("inboxes/" + c.user() + ".json", inbox);
		append("deleted.log", c.user(), write(s));
		return "stat=ok";
	}

	private String historyEvent(Call c) throws IOException {
		if (findSurvey(surveys(inbox(c.user())), c.p("SurveyInstanceID")) == null) {
			return "<Response stat=\"error\"><Error>Unknown survey</Error></Response>";
		}
		Map<String, Object> e = new LinkedHashMap<>();
		for (String k : new String[] { "SurveyInstanceID", "eventType", "description", "intParam1", "intParam2" }) {
			e.put(k, c.p(k));
		}
		e.put("user", c.user());
		e.put("received", isoNow());
		append("history.log", null, write(e));
		return OK_XML;
	}

	/**
	 * Opportunities are offered surveys (opportunities.json). Applying puts one in the account's
	 * inbox waiting for acceptance; accepting clears that, declining gives it back to the offers.
	 */
	@SuppressWarnings("unchecked")
	private String answerOffer(Call c, boolean accept) throws IOException {
		Map<String, Object> inbox = inbox(c.user());
		Map<String, Object> s = findSurvey(surveys(inbox), c.p("SurveyInstanceID"));
		if (s == null) {
			return "{ \"status\": \"error\", \"message\": \"Unknown survey.\" }";
		}
		if (accept) {
			s.put("acceptanceRequired", false);
		} else {
			surveys(inbox).remove(s);
			s.remove("acceptanceRequired");
			s.put("declineReason", c.p("DeclineReason"));
			List<Object> offers = (List<Object>) readJson("opportunities.json", new ArrayList<>());
			offers.add(s);
			writeJson("opportunities.json", offers);
		}
		writeJson("inboxes/" + c.user() + ".json", inbox);
		return accept ? "{ \"status\": \"accepted\", \"message\": \"\" }" : "{ \"status\": \"ok\", \"message\": \"Survey Declined.\" }";
	}

	// ---------------------------------------------------------------------------------------
	// Attachments
	// ---------------------------------------------------------------------------------------

	private String uploadToken(Call c) throws IOException {
		if (findSurvey(surveys(inbox(c.user())), c.p("InstanceID")) == null) {
			return "{\"status\":\"error\",\"error\":{\"source\":\"unknown_instance\"}}";
		}
		String token = newToken();
		Map<String, Object> u = new HashMap<>();
		u.put("user", c.user());
		u.put("instance", c.p("InstanceID"));
		u.put("question", c.p("QuestionID") == null ? "" : c.p("QuestionID"));
		u.put("next", 0L);
		uploads.put(token, u);
		return "{\"uploadUrl\":" + write(c.base() + "/mediahub/upload") + ",\"formData\":{\"uploadProperties\":\"" + token + "\"}}";
	}

	/**
	 * The chunked multipart upload: chunks must come in order; the last one files the attachment
	 * and answers its new id.
	 */
	@SuppressWarnings("unchecked")
	private void mediaHubUpload(Call c) throws Exception {
		Map<String, byte[]> parts = multipart(c.ex.getRequestHeaders().getFirst("Content-Type"), c.body);
		String token = text(parts.get("uploadProperties"));
		Map<String, Object> u = uploads.get(token);
		if (u == null || !String.valueOf(u.get("instance")).equals(text(parts.get("instanceID")))) {
			json(c, 400, "{\"status\":\"error\",\"error\":{\"source\":\"invalid_upload_properties\"}}");
			return;
		}
		String name = text(parts.get("name"));
		String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
		if (!List.of(ATTACHMENT_TYPES).contains(ext)) {
			uploads.remove(token);
			json(c, 200, "{\"status\":\"error\",\"error\":{\"source\":\"file_type_not_supported\"}}");
			return;
		}
		long chunk = Long.parseLong(text(parts.get("chunk")));
		long chunks = Long.parseLong(text(parts.get("chunks")));
		File part = new File(dir, "attachments/" + token + ".part");
		if (chunk != (Long) u.get("next") || parts.get("file") == null) {
			json(c, 200, "{\"status\":\"error\",\"error\":{\"source\":\"chunk_out_of_order\"}}");
			return;
		}
		part.getParentFile().mkdirs();
		Files.write(part.toPath(), parts.get("file"), StandardOpenOption.CREATE, chunk == 0 ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND);
		u.put("next", chunk + 1);
		if (chunk + 1 < chunks) {
			json(c, 200, "{\"status\":\"ok\",\"chunk\":" + chunk + "}");
			return;
		}
		uploads.remove(token);
		String id = nextId();
		File file = new File(dir, "attachments/" + id + ".bin");
		Files.move(part.toPath(), file.toPath());
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("surveyInstanceID", u.get("instance"));
		a.put("attachmentID", id);
		a.put("fileName", name);
		a.put("fileExtension", ext);
		a.put("filePath", name);
		String type = Files.probeContentType(new File(name).toPath());
		a.put("contentType", type != null ? type : "application/octet-stream");
		a.put("password", newToken().substring(0, 12));
		a.put("internalIDFull", u.get("question"));
		a.put("protoQuestionID", u.get("question"));
		a.put("fileSizeInBytes", file.length());
		a.put("dateAttached", isoNow());
		BufferedImage image = readImage(file);
		if (image != null) {
			a.put("surveyImageWidth", (long) image.getWidth());
			a.put("surveyImageHeight", (long) image.getHeight());
		}
		List<Object> all = (List<Object>) readJson("attachments.json", new ArrayList<>());
		all.add(a);
		writeJson("attachments.json", all);
		json(c, 200, "{\"status\":\"ok\",\"attachmentID\":\"" + id + "\"}");
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> attachment(Call c, String id) throws IOException {
		for (Object o : (List<Object>) readJson("attachments.json", new ArrayList<>())) {
			Map<String, Object> a = (Map<String, Object>) o;
			if (String.valueOf(id).equals(a.get("attachmentID"))
					&& findSurvey(surveys(inbox(c.user())), String.valueOf(a.get("surveyInstanceID"))) != null) {
				return a;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private String deleteAttachment(Call c) throws IOException {
		Map<String, Object> a = attachment(c, c.p("ImageID"));
		if (a == null) {
			return "<Response stat=\"error\"><Error>Unknown attachment</Error></Response>";
		}
		List<Object> all = (List<Object>) readJson("attachments.json", new ArrayList<>());
		all.removeIf(o -> a.get("attachmentID").equals(((Map<String, Object>) o).get("attachmentID")));
		writeJson("attachments.json", all);
		new File(dir, "attachments/" + a.get("attachmentID") + ".bin").delete();
		return OK_XML;
	}

	private void proxy(Call c) throws Exception {
		String command = c.p("proxyCommand");
		if ("applyforopp".equals(command)) {
			applyPage(c);
			return;
		}
		Map<String, Object> a = attachment(c, c.p("ID"));
		if (a == null || !String.valueOf(a.get("password")).equals(c.p("password"))) {
			send(c.ex, 404, "text/plain", new byte[0]);
			return;
		}
		File file = new File(dir, "attachments/" + a.get("attachmentID") + ".bin");
		String type = c.p("ImageType");
		if ("getimage".equals(command) && type != null && type.matches("E\\d+")) {
			BufferedImage image = readImage(file);
			if (image != null) {
				send(c.ex, 200, "image/jpeg", scaled(image, Integer.parseInt(type.substring(1)), "jpg"));
				return;
			}
		}
		send(c.ex, 200, String.valueOf(a.get("contentType")), Files.readAllBytes(file.toPath()));
	}

	private void thumbnail(Call c) throws IOException {
		String url = c.p("URL");
		String path = url == null ? "" : url.replaceFirst("^[a-zA-Z]+://[^/]*", "");
		File f = path.startsWith("/resources/") ? safeFile("resources", path.substring("/resources/".length())) : null;
		BufferedImage image = f != null && f.isFile() ? readImage(f) : null;
		if (image == null) {
			send(c.ex, 404, "text/plain", new byte[0]);
			return;
		}
		int size = Math.max(parseInt(c.p("W"), 160), parseInt(c.p("H"), 160));
		send(c.ex, 200, "image/png", scaled(image, size, "png"));
	}

	// ---------------------------------------------------------------------------------------
	// Data sets and quotas
	// ---------------------------------------------------------------------------------------

	/**
	 * getDataSet.asp: the attachments of surveys, the upload of a raw data set's edits, and the
	 * download of a data set named by its resource's originalFilename.
	 */
	@SuppressWarnings("unchecked")
	private String dataSet(Call c) throws Exception {
		Map<String, Object> post = (Map<String, Object>) parse(c.form.get("post"));
		Map<String, Object> ds = map(post, "dataset");
		String name = ds == null ? null : (String) ds.get("datasetname");
		Map<String, String> params = new HashMap<>();
		if (post.get("parameters") instanceof List) {
			for (Object o : (List<Object>) post.get("parameters")) {
				Map<String, Object> p = (Map<String, Object>) o;
				params.put(String.valueOf(p.get("name")), p.get("value") == null ? null : String.valueOf(p.get("value")));
			}
		}
		if ("/Apps/SM/Mailbox/MailboxApiGetSurveysAttachments".equals(name)) {
			List<Object> data = new ArrayList<>();
			for (String id : URLDecoder.decode(String.valueOf(params.get("SurveyInstanceIDs")), StandardCharsets.UTF_8).split(",")) {
				if (findSurvey(surveys(inbox(c.user())), id.trim()) == null) {
					continue;
				}
				for (Object o : (List<Object>) readJson("attachments.json", new ArrayList<>())) {
					if (id.trim().equals(((Map<String, Object>) o).get("surveyInstanceID"))) {
						data.add(o);
					}
				}
			}
			return "{\"dataset\":{\"data\":" + write(data) + "}}";
		}
		if ("/Apps/com.OpenDataPlatform/Data/RawDataCollection/RawDatasets_SyncData".equals(name)) {
			String status = applyChanges(c, params.get("RawDataSetGUID"), params.get("RawDataSetDataString"));
			return "{\"dataset\":{\"data\":[[{\"Status\":" + write(status) + "}]]}}";
		}
		Map<String, Object> resource = resourceByName(c.user(), name);
		if (resource == null) {
			return "{\"dataset\":{\"error\":\"Unknown data set\"}}";
		}
		Map<String, Object> file = (Map<String, Object>) readJson("datasets/" + resource.get("guid") + ".json", new LinkedHashMap<>());
		Map<String, Object> schema = new LinkedHashMap<>();
		schema.put("columns", file.get("columns"));
		schema.put("manifest", file.get("manifest"));
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("schema", schema);
		reply.put("data", file.get("data"));
		return "{\"dataset\":" + write(reply) + "}";
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> resourceByName(String username, String key) throws IOException {
		Object resources = inbox(username).get("resources");
		if (key != null && resources instanceof List) {
			for (Object o : (List<Object>) resources) {
				Map<String, Object> r = (Map<String, Object>) o;
				if (key.equals(r.get("originalFilename")) || key.equals(r.get("guid"))) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * Applies the device's edits ([{action: insert|update|delete, where, data}]) to the data set's
	 * rows. A where condition is "column = value" parts joined by "and".
	 */
	@SuppressWarnings("unchecked")
	private String applyChanges(Call c, String guid, String changes) throws Exception {
		Map<String, Object> resource = resourceByName(c.user(), guid);
		if (resource == null || changes == null) {
			return "Error: unknown data set";
		}
		String path = "datasets/" + resource.get("guid") + ".json";
		Map<String, Object> file = (Map<String, Object>) readJson(path, new LinkedHashMap<>());
		List<Object> columns = (List<Object>) file.get("columns");
		List<Object> data = (List<Object>) file.get("data");
		List<String> names = new ArrayList<>();
		for (Object col : columns) {
			names.add(String.valueOf(((Map<String, Object>) col).get("name")));
		}
		for (Object o : (List<Object>) parse(changes)) {
			Map<String, Object> change = (Map<String, Object>) o;
			String action = String.valueOf(change.get("action"));
			Map<String, Object> values = (Map<String, Object>) change.get("data");
			if ("insert".equals(action)) {
				List<Object> row = new ArrayList<>();
				for (int i = 0; i < names.size(); i++) {
					row.add(typed(columns.get(i), values.get(names.get(i))));
				}
				data.add(row);
				continue;
			}
			List<String[]> where = where((String) change.get("where"));
			if (where == null) {
				return "Error: unsupported condition " + change.get("where");
			}
			for (Iterator<Object> it = data.iterator(); it.hasNext();) {
				List<Object> row = (List<Object>) it.next();
				if (!matches(row, names, where)) {
					continue;
				}
				if ("delete".equals(action)) {
					it.remove();
				} else {
					for (Map.Entry<String, Object> v : values.entrySet()) {
						int i = names.indexOf(v.getKey());
						if (i >= 0) {
							row.set(i, typed(columns.get(i), v.getValue()));
						}
					}
				}
			}
		}
		mapIn(file, "manifest").put("LastDateTimeRawDataSetDataIsModified", isoNow());
		writeJson(path, file);
		return "OK";
	}

	/** A value the device sent as text, as the column's type keeps it. */
	private static Object typed(Object column, Object value) {
		String type = String.valueOf(((Map<?, ?>) column).get("datatype")).toLowerCase(Locale.US);
		try {
			if (value instanceof String && (type.contains("int") || type.contains("bit"))) {
				return Long.valueOf(((String) value).trim());
			}
			if (value instanceof String && (type.contains("float") || type.contains("decimal") || type.contains("real") || type.contains("numeric"))) {
				return Double.valueOf(((String) value).trim());
			}
		} catch (NumberFormatException e) {
			return value;
		}
		return value;
	}

	private static List<String[]> where(String condition) {
		List<String[]> parts = new ArrayList<>();
		if (condition == null || condition.trim().isEmpty()) {
			return parts;
		}
		Pattern p = Pattern.compile("\\s*\\[?\"?(\\w+)\"?\\]?\\s*=\\s*(?:'((?:[^']|'')*)'|\"([^\"]*)\"|(-?[\\d.]+))\\s*");
		for (String part : condition.split("(?i)\\s+and\\s+")) {
			Matcher m = p.matcher(part);
			if (!m.matches()) {
				return null;
			}
			String value = m.group(2) != null ? m.group(2).replace("''", "'") : m.group(3) != null ? m.group(3) : m.group(4);
			parts.add(new String[] { m.group(1), value });
		}
		return parts;
	}

	private static boolean matches(List<Object> row, List<String> names, List<String[]> where) {
		for (String[] w : where) {
			int i = names.indexOf(w[0]);
			if (i < 0) {
				return false;
			}
			Object v = row.get(i);
			String s = v instanceof Double && (Double) v == Math.rint((Double) v) ? String.valueOf(((Double) v).longValue()) : String.valueOf(v);
			if (!s.equals(w[1])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * quotas.json; a request whose t= is its version gets only the version, which the app reads as
	 * nothing changed.
	 */
	@SuppressWarnings("unchecked")
	private String quotas(Call c) throws IOException {
		Map<String, Object> q = (Map<String, Object>) readJson("quotas.json", new LinkedHashMap<>());
		Object version = q.get("version");
		if (version != null && version.equals(c.p("t"))) {
			return "{\"version\":" + write(version) + "}";
		}
		return write(q);
	}

	/**
	 * A completed survey counts once in each quota cell of its client whose definitions its
	 * answers meet, at its location and family; the quotas get a new version.
	 */
	@SuppressWarnings("unchecked")
	private void countInQuotas(Map<String, Object> survey, String xml) throws IOException {
		Map<String, Object> q = (Map<String, Object>) readJson("quotas.json", null);
		if (q == null || !(q.get("structures") instanceof List)) {
			return;
		}
		Map<String, String> answers = answers(xml);
		long location = parseLong(survey.get("locid"));
		long family = parseLong(survey.get("familyID"));
		long client = parseLong(survey.get("clientID"));
		List<Object> progress = q.get("progress") instanceof List ? (List<Object>) q.get("progress") : new ArrayList<>();
		boolean counted = false;
		for (Object so : (List<Object>) q.get("structures")) {
			Map<String, Object> structure = (Map<String, Object>) so;
			if (parseLong(structure.get("clientId")) != client || !(structure.get("cells") instanceof List)) {
				continue;
			}
			for (Object co : (List<Object>) structure.get("cells")) {
				Map<String, Object> cell = (Map<String, Object>) co;
				boolean meets = cell.get("definitions") instanceof List && !((List<Object>) cell.get("definitions")).isEmpty();
				for (Object d : meets ? (List<Object>) cell.get("definitions") : List.of()) {
					Map<String, Object> def = (Map<String, Object>) d;
					meets &= String.valueOf(def.get("answerName")).equals(answers.get(String.valueOf(def.get("questionName"))));
				}
				if (!meets) {
					continue;
				}
				long cellId = parseLong(cell.get("cellId"));
				Map<String, Object> row = null;
				for (Object po : progress) {
					Map<String, Object> p = (Map<String, Object>) po;
					if (parseLong(p.get("locationId")) == location && parseLong(p.get("cellId")) == cellId && parseLong(p.get("familyId")) == family) {
						row = p;
					}
				}
				if (row == null) {
					row = new LinkedHashMap<>();
					row.put("locationId", location);
					row.put("cellId", cellId);
					row.put("familyId", family);
					row.put("count", 0L);
					row.put("origCount", 0L);
					progress.add(row);
				}
				row.put("count", parseLong(row.get("count")) + 1);
				counted = true;
			}
		}
		if (counted) {
			q.put("progress", progress);
			Matcher m = Pattern.compile("^(.*?)(\\d+)$").matcher(String.valueOf(q.get("version")));
			q.put("version", m.matches() ? m.group(1) + (Long.parseLong(m.group(2)) + 1) : q.get("version") + "1");
			writeJson("quotas.json", q);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Pages (ApplyActivity, WebFragment)
	// ---------------------------------------------------------------------------------------

	/**
	 * document.asp: the back-check page (id=12380), the quota structure list, self-assignment and
	 * the pay claims.
	 */
	@SuppressWarnings("unchecked")
	private void document(Call c) throws IOException {
		String alias = c.p("alias");
		if ("12380".equals(c.p("id"))) {
			String client = c.p("MystClientID");
			String store = c.p("MystLocationStoreID");
			if ("POST".equals(c.ex.getRequestMethod())) {
				append("backchecks.log", c.user(), "client " + client + " store " + store + " at " + c.form.get("location") + ": " + c.form.get("note"));
				html(c, page("Back-check", "<p>Back-check saved.</p><script>if (window.BackCheck) BackCheck.close();</script>"));
				return;
			}
			html(c, page("Back-check", "<p>Client " + esc(client) + ", location " + esc(store) + "</p><form method=\"post\">"
					+ "<input type=\"hidden\" name=\"location\" id=\"location\"><p>Note <input name=\"note\"></p>"
					+ "<p id=\"where\"></p><button>Save back-check</button></form><script>"
					+ "var l = window.BackCheck ? BackCheck.getLocation() : null;"
					+ "document.getElementById('location').value = l || '';"
					+ "document.getElementById('where').textContent = l ? 'Location: ' + l : 'No location';</script>"));
			return;
		}
		if ("quota.structure.edit".equals(alias)) {
			html(c, page("Quota structure", quotaList(parseLong(c.p("clientid")), parseLong(c.p("objID")), c.p("fid"))));
			return;
		}
		if ("ifield.clt.self.assign".equals(alias)) {
			offersPage(c, c.p("clientId"), c.p("storeId"), false);
			return;
		}
		if ("pay.claim.bulk.requests".equals(alias)) {
			if ("POST".equals(c.ex.getRequestMethod())) {
				append("claims.log", c.user(), "claim for " + c.form.get("instances"));
				html(c, page("Pay claims", "<p>Claim sent.</p>"));
				return;
			}
			StringBuilder list = new StringBuilder("<form method=\"post\"><ul>");
			for (Object o : surveys(inbox(c.user()))) {
				Map<String, Object> s = (Map<String, Object>) o;
				if (Boolean.TRUE.equals(s.get("submitted"))) {
					list.append("<li><label><input type=\"checkbox\" name=\"instances\" value=\"").append(esc(s.get("id"))).append("\"> ")
							.append(esc(s.get("name"))).append(", ").append(esc(s.get("locationName"))).append("</label></li>");
				}
			}
			html(c, page("Pay claims", list + "</ul><button>Request payment</button></form>"));
			return;
		}
		send(c.ex, 404, "text/html", page("Not found", "<p>No such document.</p>").getBytes(StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	private String quotaList(long client, long location, String family) throws IOException {
		Map<String, Object> q = (Map<String, Object>) readJson("quotas.json", new LinkedHashMap<>());
		StringBuilder b = new StringBuilder("<table><tr><th>Cell</th><th>Family</th><th>Target</th><th>Count</th></tr>");
		for (Object so : q.get("structures") instanceof List ? (List<Object>) q.get("structures") : List.of()) {
			Map<String, Object> structure = (Map<String, Object>) so;
			if (parseLong(structure.get("clientId")) != client) {
				continue;
			}
			for (Object co : (List<Object>) structure.get("cells")) {
				Map<String, Object> cell = (Map<String, Object>) co;
				for (Object to : q.get("targets") instanceof List ? (List<Object>) q.get("targets") : List.of()) {
					Map<String, Object> t = (Map<String, Object>) to;
					if (parseLong(t.get("cellId")) != parseLong(cell.get("cellId")) || parseLong(t.get("locationId")) != location
							|| (family != null && parseLong(t.get("familyId")) != parseLong(family))) {
						continue;
					}
					long count = 0;
					for (Object po : q.get("progress") instanceof List ? (List<Object>) q.get("progress") : List.of()) {
						Map<String, Object> p = (Map<String, Object>) po;
						if (parseLong(p.get("cellId")) == parseLong(cell.get("cellId")) && parseLong(p.get("locationId")) == location
								&& parseLong(p.get("familyId")) == parseLong(t.get("familyId"))) {
							count += parseLong(p.get("count"));
						}
					}
					b.append("<tr><td>").append(esc(cell.get("name"))).append("</td><td>").append(esc(t.get("familyId"))).append("</td><td>")
							.append(esc(t.get("targetMin"))).append('-').append(esc(t.get("targetMax"))).append("</td><td>").append(count).append("</td></tr>");
				}
			}
		}
		return b.append("</table>").toString();
	}

	private void applyPage(Call c) throws IOException {
		offersPage(c, null, null, true);
	}

	/**
	 * The offers: applying (the opportunity page) puts the survey in the inbox waiting for
	 * acceptance; self-assignment puts it there accepted. The page reports to MobiAuditApply.
	 */
	@SuppressWarnings("unchecked")
	private void offersPage(Call c, String client, String store, boolean apply) throws IOException {
		List<Object> offers = (List<Object>) readJson("opportunities.json", new ArrayList<>());
		String wanted = apply ? c.p("InstanceID") : null;
		if ("POST".equals(c.ex.getRequestMethod())) {
			Map<String, Object> offer = findSurvey(offers, c.form.get("instance"));
			boolean ok = offer != null;
			if (ok) {
				offers.remove(offer);
				offer.put("acceptanceRequired", apply);
				Map<String, Object> inbox = inbox(c.user());
				surveys(inbox).add(offer);
				writeJson("inboxes/" + c.user() + ".json", inbox);
				writeJson("opportunities.json", offers);
			}
			html(c, page(apply ? "Apply" : "Self-assign", "<p>" + (ok ? "Done." : "This survey is no longer offered.") + "</p>"
					+ "<script>if (window.MobiAuditApply) MobiAuditApply.applyFinished(" + ok + ");</script>"));
			return;
		}
		StringBuilder list = new StringBuilder("<ul>");
		for (Object o : offers) {
			Map<String, Object> s = (Map<String, Object>) o;
			if ((wanted != null && !wanted.equals(String.valueOf(s.get("id")))) || (client != null && !client.equals(String.valueOf(s.get("clientID"))))
					|| (store != null && !store.equals(String.valueOf(s.get("locid"))))) {
				continue;
			}
			list.append("<li><form method=\"post\">").append(esc(s.get("name"))).append(", ").append(esc(s.get("locationName")))
					.append("<input type=\"hidden\" name=\"instance\" value=\"").append(esc(s.get("id"))).append("\"> <button>")
					.append(apply ? "Apply" : "Assign to me").append("</button></form></li>");
		}
		html(c, page(apply ? "Apply" : "Self-assign", list.append("</ul>").toString()));
	}

	/**
	 * The job board (WebFragment's profile page): the account's surveys and the offers, with the
	 * MobiAuditJobs bridge's date picker and the back/close handlers the fragment calls.
	 */
	@SuppressWarnings("unchecked")
	private String jobBoard(Call c) throws IOException {
		StringBuilder b = new StringBuilder("<h2>My surveys</h2><ul>");
		for (Object o : surveys(inbox(c.user()))) {
			Map<String, Object> s = (Map<String, Object>) o;
			if (!Boolean.TRUE.equals(s.get("submitted"))) {
				b.append("<li>").append(esc(s.get("name"))).append(", ").append(esc(s.get("locationName"))).append("</li>");
			}
		}
		b.append("</ul><h2>Offered</h2><ul>");
		for (Object o : (List<Object>) readJson("opportunities.json", new ArrayList<>())) {
			Map<String, Object> s = (Map<String, Object>) o;
			b.append("<li>").append(esc(s.get("name"))).append(", ").append(esc(s.get("locationName"))).append("</li>");
		}
		return page("Jobs", b + "</ul><p>Available from <input id=\"from\" readonly onclick=\"pickDate()\"></p>"
				+ "<p><input type=\"file\"></p><script>"
				+ "function pickDate() { if (window.MobiAuditJobs) MobiAuditJobs.showDatePicker('dateSet(%d,%d,%d)', 2026, 0, 1); }"
				+ "function dateSet(y, m, d) { if (y < 888888) document.getElementById('from').value = y + '-' + (m + 1) + '-' + d; }"
				+ "var MAJ_DeviceWrapper = { _mobileAppBackBtnHandler: function () { return false; },"
				+ " _mobileAppCloseBtnHandler: function () { if (window.MobiAuditJobs) MobiAuditJobs.backNotHandled(); } };"
				+ "if (window.MobiAuditJobs) MobiAuditJobs.hideLoading();</script>");
	}

	private static String loginPage(String back, String message) {
		return page("Sign in", "<p>" + esc(message) + "</p><form method=\"post\" action=\"/loginProcess.asp\">"
				+ "<input type=\"hidden\" name=\"redirect\" value=\"" + esc(back) + "\"><p>User name <input name=\"login\"></p>"
				+ "<p>Password <input name=\"password\" type=\"password\"></p><button>Sign in</button></form>");
	}

	private static String changePasswordPage(String login, String message) {
		return page("Change password", "<p>" + esc(message) + "</p><form method=\"post\" action=\"/loginProcess.asp\">"
				+ "<input type=\"hidden\" name=\"mode\" value=\"changepassword\"><p>User name <input name=\"login\" value=\"" + esc(login == null ? "" : login)
				+ "\"></p><p>Password <input name=\"password\" type=\"password\"></p><p>New password <input name=\"newpassword\" type=\"password\"></p>"
				+ "<button>Change password</button></form>");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
				+ "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
	}

	// ---------------------------------------------------------------------------------------
	// Files
	// ---------------------------------------------------------------------------------------

	private File safeFile(String folder, String name) throws IOException {
		File base = new File(dir, folder).getCanonicalFile();
		File f = new File(base, name).getCanonicalFile();
		return f.toPath().startsWith(base.toPath()) ? f : null;
	}

	private Object readJson(String name, Object missing) throws IOException {
		String text = readText(name, null);
		return text == null ? missing : parse(text);
	}

	private void writeJson(String name, Object value) throws IOException {
		writeText(name, write(value));
	}

	private String readText(String name, String missing) throws IOException {
		File f = new File(dir, name);
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : missing;
	}

	private void writeText(String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private void append(String name, String user, String text) throws IOException {
		File f = new File(dir, name);
		String entry = "--- " + isoNow() + (user != null ? " " + user : "") + "\n" + (text == null ? "" : text) + "\n";
		Files.write(f.toPath(), entry.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** A new survey or attachment id, kept in state.json. */
	@SuppressWarnings("unchecked")
	private String nextId() throws IOException {
		Map<String, Object> state = (Map<String, Object>) readJson("state.json", new LinkedHashMap<>());
		long next = state.get("nextId") == null ? 100000 : parseLong(state.get("nextId"));
		state.put("nextId", next + 1);
		writeJson("state.json", state);
		return Long.toString(next);
	}

	private String newToken() {
		byte[] b = new byte[18];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	// ---------------------------------------------------------------------------------------
	// HTTP helpers
	// ---------------------------------------------------------------------------------------

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static void text(Call c, String text) throws IOException {
		send(c.ex, 200, "text/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void json(Call c, int status, String text) throws IOException {
		send(c.ex, status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void html(Call c, String text) throws IOException {
		send(c.ex, 200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> form = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) {
			return form;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				form.put(key, value);
			}
		}
		return form;
	}

	/** The parts of a multipart/form-data body by name. */
	private static Map<String, byte[]> multipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
		if (!bm.find()) {
			return parts;
		}
		byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0 || headersEnd > next) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (nm.find()) {
				int end = next - 2;
				byte[] content = new byte[Math.max(0, end - (headersEnd + 4))];
				System.arraycopy(body, headersEnd + 4, content, 0, content.length);
				parts.put(nm.group(1), content);
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String text(byte[] part) {
		return part == null ? "" : new String(part, StandardCharsets.UTF_8);
	}

	private static BufferedImage readImage(File file) {
		try {
			return ImageIO.read(file);
		} catch (Exception e) {
			return null;
		}
	}

	/** The image fitted into size x size, never enlarged. */
	private static byte[] scaled(BufferedImage image, int size, String format) throws IOException {
		double f = Math.min(1.0, size / (double) Math.max(image.getWidth(), image.getHeight()));
		int w = Math.max(1, (int) Math.round(image.getWidth() * f));
		int h = Math.max(1, (int) Math.round(image.getHeight() * f));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		out.createGraphics().drawImage(image, 0, 0, w, h, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, format, bytes);
		return bytes.toByteArray();
	}

	private static String isoNow() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	private static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	private static String esc(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unesc(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return fallback;
		}
	}

	private static long parseLong(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		try {
			return Long.parseLong(String.valueOf(o).trim());
		} catch (Exception e) {
			return Long.MIN_VALUE;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Map<String, Object> m, String key) {
		return m != null && m.get(key) instanceof Map ? (Map<String, Object>) m.get(key) : null;
	}

	/** The object under key, made when missing. */
	private static Map<String, Object> mapIn(Map<String, Object> m, String key) {
		Map<String, Object> inner = map(m, key);
		if (inner == null) {
			inner = new LinkedHashMap<>();
			m.put(key, inner);
		}
		return inner;
	}

	// ---------------------------------------------------------------------------------------
	// JSON (objects are LinkedHashMaps, arrays Lists, numbers Long or Double)
	// ---------------------------------------------------------------------------------------

	static Object parse(String text) {
		int[] pos = { 0 };
		Object value = value(text, pos);
		skip(text, pos);
		if (pos[0] != text.length()) {
			throw new IllegalArgumentException("Trailing text in JSON at " + pos[0]);
		}
		return value;
	}

	private static void skip(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
			pos[0]++;
		}
	}

	private static Object value(String s, int[] pos) {
		skip(s, pos);
		if (pos[0] >= s.length()) {
			throw new IllegalArgumentException("JSON ends early");
		}
		char c = s.charAt(pos[0]);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			pos[0]++;
			skip(s, pos);
			if (s.charAt(pos[0]) == '}') {
				pos[0]++;
				return m;
			}
			while (true) {
				skip(s, pos);
				String key = string(s, pos);
				skip(s, pos);
				expect(s, pos, ':');
				m.put(key, value(s, pos));
				skip(s, pos);
				if (s.charAt(pos[0]) == ',') {
					pos[0]++;
				} else {
					expect(s, pos, '}');
					return m;
				}
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			pos[0]++;
			skip(s, pos);
			if (s.charAt(pos[0]) == ']') {
				pos[0]++;
				return l;
			}
			while (true) {
				l.add(value(s, pos));
				skip(s, pos);
				if (s.charAt(pos[0]) == ',') {
					pos[0]++;
				} else {
					expect(s, pos, ']');
					return l;
				}
			}
		}
		if (c == '"') {
			return string(s, pos);
		}
		for (String word : new String[] { "true", "false", "null" }) {
			if (s.startsWith(word, pos[0])) {
				pos[0] += word.length();
				return "null".equals(word) ? null : Boolean.valueOf(word);
			}
		}
		int start = pos[0];
		while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) >= 0) {
			pos[0]++;
		}
		String n = s.substring(start, pos[0]);
		if (n.isEmpty()) {
			throw new IllegalArgumentException("Unexpected '" + c + "' in JSON at " + start);
		}
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	private static void expect(String s, int[] pos, char c) {
		if (pos[0] >= s.length() || s.charAt(pos[0]) != c) {
			throw new IllegalArgumentException("Expected '" + c + "' in JSON at " + pos[0]);
		}
		pos[0]++;
	}

	private static String string(String s, int[] pos) {
		expect(s, pos, '"');
		StringBuilder b = new StringBuilder();
		while (true) {
			char c = s.charAt(pos[0]++);
			if (c == '"') {
				return b.toString();
			}
			if (c != '\\') {
				b.append(c);
				continue;
			}
			char e = s.charAt(pos[0]++);
			switch (e) {
			case 'n':
				b.append('\n');
				break;
			case 'r':
				b.append('\r');
				break;
			case 't':
				b.append('\t');
				break;
			case 'b':
				b.append('\b');
				break;
			case 'f':
				b.append('\f');
				break;
			case 'u':
				b.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
				pos[0] += 4;
				break;
			default:
				b.append(e);
			}
		}
	}

	static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(v, b);
		return b.toString();
	}

	private static void write(Object v, StringBuilder b) {
		if (v == null || v instanceof Boolean || v instanceof Long || v instanceof Integer) {
			b.append(v);
		} else if (v instanceof Number) {
			double d = ((Number) v).doubleValue();
			b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
		} else if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) {
					b.append(',');
				}
				first = false;
				write(String.valueOf(e.getKey()), b);
				b.append(':');
				write(e.getValue(), b);
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first) {
					b.append(',');
				}
				first = false;
				write(o, b);
			}
			b.append(']');
		} else {
			String s = String.valueOf(v);
			b.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			b.append('"');
		}
	}
}
