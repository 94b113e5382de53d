/*
 * Sends one HTTP request through HttpURLConnection. execute, postMultipart and downloadTo all go
 * through run, which resets the status fields, connects with retries, keeps the error body for
 * non-200 replies and copies a 200 body to an output stream. connect sets headers and cookies,
 * writes the multipart or form body, reads the status and stores reply cookies. One instance holds
 * the result state of its last call only, so it serves one call at a time.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.cookie.RFC6265LaxSpec;
import org.apache.http.message.BasicHeader;

import progress.ByteProgressListener;

/**
 * One HTTP request. With a body it is a form POST, otherwise a GET. A cookie store, when set,
 * sends its matching cookies and keeps those the reply sets. The calls that return the body give
 * null when the status is not 200 or no reply came; the status, its message and the error body
 * stay readable afterwards. A request that can't connect is tried again retryCount times.
 */
public class HttpRequest {
	/** The cause given to sync errors raised when a request got no usable reply. */
	public static final Throwable DEFAULT_CAUSE = new IOException("No usable reply from the server");

	private static final int DEFAULT_TIMEOUT = 60000;
	/**
	 * Lax RFC 6265 rules, used both to match cookies to send and to parse and validate Set-Cookie
	 * replies.
	 */
	private static final CookieSpec COOKIES = new RFC6265LaxSpec();

	private String url;
	private String body;
	private CookieStore cookieStore;
	private Map<String, String> headers = new HashMap<>();
	/**
	 * Number of extra connection attempts: the default 1 allows two tries in total.
	 */
	private int retryCount = 1;
	private int timeout = DEFAULT_TIMEOUT;
	private ByteProgressListener progressListener;
	/**
	 * Controls both the HttpURLConnection cache and whether downloadTo keeps a file that already
	 * exists.
	 */
	private boolean useCache = true;
	private boolean overwrite;

	/**
	 * Reset at the start of every run, so it describes only the last call; 0 means no reply came.
	 */
	private int statusCode;
	private String statusMessage;
	private String errorBody;

	public HttpRequest setUrl(String url) {
		this.url = url;
		return this;
	}

	public HttpRequest setBody(String body) {
		this.body = body;
		return this;
	}

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * Replaces all headers set so far; null leaves none.
	 */
	public void setRequestHeaders(Map<String, String> headers) {
		this.headers = headers != null ? headers : new HashMap<String, String>();
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * Connect and read timeout in milliseconds.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void clearTimeout() {
		timeout = DEFAULT_TIMEOUT;
	}

	public void setProgressListener(ByteProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * With the cache, a download whose file is already there keeps that file.
	 */
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	/**
	 * Overwriting downloads the file even when it is already there.
	 */
	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	/**
	 * The body of a reply whose status was not 200, or null.
	 */
	public String getErrorBody() {
		return errorBody;
	}

	public String execute() {
		return send(null);
	}

	public String postMultipart(MultipartEntity entity) {
		return send(entity);
	}

	/**
	 * Saves the reply to FileStore.getFile(internal, path). The file is only replaced once the whole
	 * reply has come.
	 */
	public boolean downloadTo(boolean internal, String path) {
		File file = FileStore.prepareFile(internal, path);
		// Returns without any request, leaving the status fields as they were.
		if (file.exists() && useCache && !overwrite) {
			return true;
		}
		// The reply goes to a side file first, so a failed or cut-off transfer never replaces the
		// existing file.
		File part = new File(file.getPath() + ".part");
		boolean ok;
		try (OutputStream out = new FileOutputStream(part)) {
			ok = run(null, out);
		} catch (IOException e) {
			ok = false;
		}
		// The short-circuit skips the rename on failure. The delete then removes a leftover part
		// file and does nothing after a successful rename.
		ok = ok && part.renameTo(file);
		part.delete();
		return ok;
	}

	private String send(MultipartEntity entity) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The body is decoded as UTF-8 whatever charset the server declares.
		return run(entity, out) ? new String(out.toByteArray(), StandardCharsets.UTF_8) : null;
	}

	private boolean run(MultipartEntity entity, OutputStream out) {
		statusCode = 0;
		statusMessage = null;
		errorBody = null;
		HttpURLConnection conn = null;
		try {
			// An IOException from connecting or sending the body triggers another attempt until
			// attempt reaches retryCount. For example, with retryCount 1, attempt 0 fails and
			// loops, and attempt 1 fails and throws.
			for (int attempt = 0; conn == null; attempt++) {
				try {
					conn = connect(entity);
				} catch (IOException e) {
					if (attempt >= retryCount) {
						throw e;
					}
				}
			}
			// statusCode was set by connect. Any status other than 200, including other 2xx codes,
			// counts as failure.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				InputStream err = conn.getErrorStream();
				if (err != null) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// The progress listener also sees these error bytes, with max -1.
					copy(err, bytes, -1);
					errorBody = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
				}
				return false;
			}
			// getContentLengthLong gives -1 when the length is unknown, matching the listener's
			// max convention.
			copy(conn.getInputStream(), out, conn.getContentLengthLong());
			return true;
		} catch (IOException e) {
			// The exception text replaces any status message, so callers can tell why no reply was
			// read.
			statusMessage = e.toString();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private HttpURLConnection connect(MultipartEntity entity) throws IOException {
		URL u = new URL(url);
		// The origin used for cookie matching. A URL without a port takes its protocol's default,
		// for example 443 for https, and an empty path becomes "/".
		CookieOrigin origin = new CookieOrigin(u.getHost(), u.getPort() < 0 ? u.getDefaultPort() : u.getPort(),
				u.getPath().isEmpty() ? "/" : u.getPath(), "https".equals(u.getProtocol()));
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		// Headers set through setHeader or setRequestHeaders are applied before the cookie and
		// Content-Type headers.
		conn.setUseCaches(useCache);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
		if (cookieStore != null) {
			List<Cookie> matching = new ArrayList<>();
			for (Cookie cookie : cookieStore.getCookies()) {
				if (COOKIES.match(cookie, origin)) {
					matching.add(cookie);
				}
			}
			if (!matching.isEmpty()) {
				// Only cookies that match this origin's host, port, path and security are sent.
				for (Header header : COOKIES.formatCookies(matching)) {
					conn.setRequestProperty(header.getName(), header.getValue());
				}
			}
		}
		if (entity != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			// Streams with a fixed length when the entity knows it; otherwise HttpURLConnection's
			// default handling applies.
			if (entity.getContentLength() >= 0) {
				conn.setFixedLengthStreamingMode(entity.getContentLength());
			}
			try (OutputStream os = conn.getOutputStream()) {
				entity.writeTo(os);
			}
		} else if (body != null) {
			// A plain body is sent as a UTF-8 form post whose length comes from the encoded bytes,
			// not the string.
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(bytes.length);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(bytes);
			}
		}
		// getResponseCode sends the request and waits for the reply, so run's checks depend on it.
		statusCode = conn.getResponseCode();
		statusMessage = conn.getResponseMessage();
		if (cookieStore != null) {
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				// The status line's entry has a null key, and this test skips it.
				if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
					continue;
				}
				for (String value : header.getValue()) {
					try {
						for (Cookie cookie : COOKIES.parse(new BasicHeader("Set-Cookie", value), origin)) {
							// A cookie that fails validation throws, which skips the rest of that
							// header value; other values still go through.
							COOKIES.validate(cookie, origin);
							cookieStore.addCookie(cookie);
						}
					} catch (MalformedCookieException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return conn;
	}

	private void copy(InputStream in, OutputStream out, long total) throws IOException {
		// Closes the input stream in every case, which matters because run reuses this for the
		// error stream.
		try (InputStream input = in) {
			byte[] buffer = new byte[8192];
			long done = 0;
			int count;
			// read gives -1 at the end of the stream. A 0-byte read writes nothing but still
			// reports progress.
			while ((count = input.read(buffer)) > -1) {
				out.write(buffer, 0, count);
				done += count;
				if (progressListener != null) {
					progressListener.onProgress(done, total);
				}
			}
		}
	}
}
